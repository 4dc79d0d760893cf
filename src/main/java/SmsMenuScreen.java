/*
 * Runs a send-a-text flow over the game canvas through repeated updateSmsFlow calls, which return
 * 0 while the flow continues, 1 once a successful send is acknowledged, and 2 when it is declined,
 * fails or is cancelled. The static state picks which of six MenuList screens is shown, except
 * state 1, which swaps in an LCDUI Form for the phone number. commandAction, called by the
 * platform, moves state to 2 on OK or to -1 otherwise. State 2 sends the message from setMessage
 * through the Wireless Messaging API, and reset clears every static field whenever a result is
 * returned.
 */
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsMenuScreen implements Runnable, CommandListener {
    private static final String EMPTY_STRING = "";
    private static MenuList[] menuItems;
    private static MenuList currentItem;
    private static String phoneNumber;
    private static String message;
    private static String title;
    /**
     * -1 is cancelled, 0 the first screen, 1 the number form, 2 sending, 3 sent, 4 send failed and
     * 5 an empty number.
     */
    private static int state = 0;
    private static Form form;
    private static TextField numberField;
    private static Command okCommand;
    private static Command cancelCommand;
    private static SmsMenuScreen instance;
    private static MessageConnection connection;

    public static void setMessage(String text) {
        message = text;
    }

    public static int updateSmsFlow(int action) {
        GameMidlet.skipNextTick = true;
        int result = 0;

        // Cancelling from the form ends the flow with 2.
        if (state == -1) {
            reset();
            return 2;
        }

        if (menuItems == null) {
            initMenu();
        }

        // A screen is acted on only once it is already current. After commandAction sets state 2,
        // the next call just shows menuItems[2], and the call after that sends, calling
        // MainCanvas.renderFrame first.
        if (currentItem != null && currentItem == menuItems[state]) {
            if (state == 2) {
                try {
                    phoneNumber = numberField.getString();
                    if (phoneNumber != null && !phoneNumber.equals(EMPTY_STRING)) {
                        MainCanvas.renderFrame();
                        try {
                            // Any exception from opening, building or sending leads to state 4;
                            // the connection is closed and nulled whatever happens.
                            connection = (MessageConnection) Connector.open("sms://" + phoneNumber);
                            TextMessage textMessage = (TextMessage) connection.newMessage("text");
                            textMessage.setAddress("sms://" + phoneNumber);
                            textMessage.setPayloadText(message);
                            connection.send(textMessage);
                            state = 3;
                        } catch (Exception e) {
                            state = 4;
                        } finally {
                            try {
                                connection.close();
                                connection = null;
                            } catch (Exception e2) {
                                // ignore
                            }
                        }
                    } else {
                        state = 5;
                    }
                } catch (Exception e3) {
                    // ignore
                }
            } else {
                int[] selection = currentItem.advance(action);
                if (selection != null) {
                    if (state == 0) {
                        // On screen 0, a selection whose second value is 5, the code initMenu
                        // gives that screen's second soft key, ends the flow with 2; any other
                        // selection opens the form.
                        if (selection[1] == 5) {
                            result = 2;
                        } else {
                            state = 1;
                        }
                    }
                    if (state == 3) {
                        result = 1;
                    }
                    if (state == 4) {
                        result = 2;
                    }
                    // Acknowledging the empty-number screen goes back to state 1, so the form is
                    // built again.
                    if (state == 5) {
                        state = 1;
                    }
                }
            }

            if (result != 0) {
                reset();
            }
            return result;
        }

        // The form is built once, on the call that still finds a screen current. currentItem is
        // then cleared, so later calls return 0 and do nothing until commandAction runs. The field
        // takes up to 15 characters with constraint 3, TextField.PHONENUMBER.
        if (state == 1) {
            if (currentItem != null) {
                currentItem = null;
                MainCanvas.clearSoftKeys();
                MainCanvas.setCanvasShown(false);
                numberField = new TextField(MainCanvas.readString(567), EMPTY_STRING, 15, 3);
                form = new Form(MainCanvas.readString(43));
                form.append(numberField);
                form.append(message);
                okCommand = new Command(MainCanvas.readString(568), 1, 0);
                cancelCommand = new Command(MainCanvas.readString(11), 2, 0);
                form.addCommand(okCommand);
                form.addCommand(cancelCommand);
                if (instance == null) {
                    instance = new SmsMenuScreen();
                }
                form.setCommandListener(instance);
                GameMidlet.setDisplay(form);
            }
        } else {
            currentItem = menuItems[state];
            currentItem.reset();
        }
        return 0;
    }

    public static void initMenu() {
        if (title == null) {
            title = MainCanvas.readString(562);
        }

        menuItems = new MenuList[6];
        final String menuTitle = MainCanvas.readString(43);

        // Each screen has one item and the same header. Screens 0, 3, 4 and 5 get first soft key
        // 1, screen 0 gets second soft key 5, and screen 1 keeps a null name.
        for (int i = 0; i < 6; i++) {
            String name = null;
            int leftKey = -1;
            int rightKey = -1;

            if (i == 0) {
                name = title;
                leftKey = 1;
                rightKey = 5;
            }
            if (i == 2) {
                name = MainCanvas.readString(563);
            }
            if (i == 3) {
                name = MainCanvas.readString(564);
                leftKey = 1;
            }
            if (i == 4) {
                name = MainCanvas.readString(565);
                leftKey = 1;
            }
            if (i == 5) {
                name = MainCanvas.readString(566);
                leftKey = 1;
            }

            menuItems[i] = new MenuList();
            menuItems[i].init(1, 1, 3);
            menuItems[i].setTitle(menuTitle, null, 1);
            menuItems[i].setItem(0, 1, name, null, 0);
            menuItems[i].layout(MainCanvas.getScreenWidth(), MainCanvas.getScreenHeight());

            if (leftKey != -1) {
                menuItems[i].softKeyCodes[0] = leftKey;
            }
            if (rightKey != -1) {
                menuItems[i].softKeyCodes[1] = rightKey;
            }
        }
    }

    public static void paintCurrent(Graphics graphics) {
        if (currentItem != null) {
            currentItem.paint(graphics, 0, 0);
        }
    }

    public static void handleInput(int key, int type) {
        if (currentItem != null) {
            currentItem.onInput(key, type);
        }
    }

    /**
     * Also drops the message, so the next flow needs setMessage again.
     */
    private static void reset() {
        MainCanvas.clearSoftKeys();
        state = 0;
        menuItems = null;
        currentItem = null;
        message = null;
        title = null;
        okCommand = null;
        cancelCommand = null;
        form = null;
        numberField = null;
        instance = null;
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Commands count only while the form is up. Any command other than OK cancels, and the
        // canvas is shown again either way.
        if (state == 1) {
            if (command == okCommand) {
                state = 2;
            } else {
                state = -1;
            }
            MainCanvas.setCanvasShown(true);
        }
    }

    public final void run() {
    }
}
