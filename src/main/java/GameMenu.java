/*
 * Drives the game's front-end screens. Each tick a host calls update with a screen number and the
 * elapsed time, paint to draw that screen, handleAction for key events and changeState on every
 * switch. Callbacks such as setOption, setImageItem, setListItem and setSlider fill MenuList
 * instances, and handleSoftKey acts on the items the player chooses. Screen 19 steps through link
 * panels kept in LinkMenu's static fields. Screens 20 to 25 defer to the controller from
 * MainCanvas, screen 18 to SmsMenuScreen, and screens 17 and 23 to GameFlow. Language, volume and
 * vibration live in MainCanvas and persist as a three-byte "settings" record that saveSettings
 * writes and the constructor reads back.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The same screen numbers select matching cases in update, paint and handleAction, so one screen's
 * behaviour is spread across all three switches.
 */
public final class GameMenu {
    /**
     * Menu passed to the latest changeState; handleSoftKey reads its item selections for volume
     * and vibration.
     */
    private MenuList                menu;
    /**
     * Screen left in the latest changeState; updateMusic checks it against 19.
     */
    private int                 lastCommand;

    private DCDraw              drawer;
    /**
     * Starts from the controller's enabled flag and is later set by whether processFrame returned
     * 4; getLabel uses it to swap the label of item 0 in menu 3.
     */
    private boolean             useAltLabels        = false;
    /**
     * Controller taken from MainCanvas; it runs screens 20 to 25, supplies the URL label and
     * answers the key checks in canHandle and handleEvent.
     */
    private DemoController          status;

    /**
     * Language list of menu 9, captured by setItemData with action 1; soft key 13 reads its focus.
     */
    private MenuList                selectedItem;
    /**
     * Circular buffer of the last seven mapped keys on screen 0, allocated on the first key.
     */
    private int[]               recentKeys;
    /**
     * Number of keys recorded; modulo 7 gives the slot for the next key, so the slot after the
     * newest one holds the oldest key.
     */
    private int                 keyIndex;

    /** Menu shown temporarily after the key sequence has been entered. */
    private MenuList                overlay;
    /**
     * Time left before the overlay is cleared; it counts down by update's elapsed value.
     */
    private int                 overlayTimer;

    /**
     * Loaded on event 5 with id 0, drawn on screen 16 and dropped again in onHide(5).
     */
    private Image               logo;
    /**
     * Set by requestRedraw; makes the next update return 0 without doing anything else.
     */
    private boolean             skipNextKey;
    /**
     * Set by onResume; the next update restarts the music for whatever screen it is given.
     */
    private boolean             pendingInput;
    /**
     * Chosen language index, -1 while none has been chosen; stored as the first settings byte.
     */
    private int                 selectedIndex       = -1;
    /**
     * Unlock sequence compared with recentKeys in order, oldest key first.
     */
    private static final int[]  keySequence         = { '7', '4', '2', '8', '6', '9', '3' };
    /**
     * Time left on screen 16 before update returns -2: 3000 at start, 5000 after changeState to
     * 17, and 0 when a select key is pressed there.
     */
    private int                 idleTimeout         = 3000;
    /**
     * True when config value 5 exists; only then is item 3 of menu 0 visible.
     */
    private boolean             hasOptionB;
    /**
     * True when config value 6 exists; only then is item 4 of menu 0 visible.
     */
    private boolean             hasOptionA;
    /**
     * Set once a link has been opened from screen 19; while it holds, music is left unchanged when
     * moving to or from that screen.
     */
    private boolean             inMenuMode;
    /**
     * Result of controller key 2 on event 3; canHandle(27) returns it.
     */
    private boolean             hasRewards;
    /**
     * Language list of menu 8, captured by setItemData; soft key 17 clears it after applying the
     * choice.
     */
    private MenuList                pendingItem;

    /**
     * Reads config flags and the starting language, then lets a saved settings record override
     * language, volume and vibration.
     */
    public GameMenu(DCDraw drawer) {
        this.drawer = drawer;

        // Check what configuration exists
        hasOptionA = MainCanvas.getConfigValue(6) != null;
        hasOptionB = MainCanvas.getConfigValue(5) != null;

        status = MainCanvas.getController();
        useAltLabels = status.enabled;

        // Apply language from config
        if (MainCanvas.getConfigValue(7) != null) {
            // With config 7 present the current language counts as chosen, so canHandle(26) no
            // longer offers the language menu.
            selectedIndex = MainCanvas.getLanguage();
        } else if (MainCanvas.getLanguageTable().length == 1) {
            // Only one language exists, so it is chosen; in every other case selectedIndex stays
            // -1.
            selectedIndex = 0;
        }

        // Restore saved settings
        byte[] saved;
        if ((saved = MainCanvas.readRecord("settings")) != null) {
            // Byte order matches saveSettings: language, volume, vibrate flag. A saved -1 comes
            // back as -1 because the byte is signed.
            selectedIndex = saved[0];
            this.drawer.setLanguage(selectedIndex);
            MainCanvas.setVolume(saved[1]);
            MainCanvas.setVibrateEnabled(saved[2] == 1);
        }

        GameFlow.resetView();
    }

    /**
     * Only sets a flag; the work happens in the next update, which knows the current screen.
     */
    public final void onResume() {
        pendingInput = true;
    }

    /**
     * Advances a screen.
     *
     * @param keyCode screen index
     * @param action elapsed time
     *
     * @return result code, or -1 to stay on the screen
     */
    public final int update(int keyCode, int action) {
        // requestRedraw's flag swallows exactly one update, returning 0 before any timer advances.
        if (skipNextKey) {
            skipNextKey = false;
            return 0;
        }

        // On the first update after onResume, screen 23 with a pause key returns 3 at once; any
        // other screen restarts its music.
        if (pendingInput) {
            pendingInput = false;

            if (keyCode == 23 && GameFlow.hasPauseKey()) {
                return 3;
            }

            updateMusic(keyCode);
            GameFlow.playMusic();
        }

        // Screen 23 with a pause key is the only case that leaves skipNextTick untouched.
        if (!(keyCode == 23 && GameFlow.hasPauseKey())) {
            GameMidlet.skipNextTick = true;
        }

        switch (keyCode) {
        case 18:
            // A nonzero result from the SMS flow leaves the screen with -3.
            if (SmsMenuScreen.updateSmsFlow(action) != 0) {
                return -3;
            }

            break;

        case 19: {
            GameMidlet.skipNextTick = true;
            // Accumulated time drives the arrow movement in paint.
            LinkMenu.scrollOffset += action;
            int refresh = 0;
            // With no links at all the screen ends with refresh 2, and the panels are not touched.
            if (LinkMenu.itemLabels.length == 0) {
                refresh = 2;
            } else {
	            MenuList currentItem = null;
	            // selectedIndex picks the panel: 0 and up is an item panel, -1 the footer, -2 the
	            // command panel.
	            if (LinkMenu.selectedIndex >= 0) {
	                currentItem = LinkMenu.itemPanels[LinkMenu.selectedIndex];
	            } else if (LinkMenu.selectedIndex == -1) {
	                currentItem = LinkMenu.footerPanel;
	            } else if (LinkMenu.selectedIndex == -2) {
	                currentItem = LinkMenu.commandPanel;
	            }
	            
	            // Only the panel already shown is advanced. When handleAction has moved
	            // selectedIndex, the else branch makes the new panel current and resets it, and it
	            // starts advancing on the next update.
	            if (LinkMenu.headerPanel != null && LinkMenu.headerPanel == currentItem) {
	                int[] status;
	                // A non-null result means a soft key fired on the panel; its element 1 is
	                // compared with openKey.
	                if ((status = currentItem.advance(action)) != null) {
	                    // the shown panel fired a soft key
	                    if (LinkMenu.focusIndex < 0) {
	                        // Focus -2 is the command panel, which returns to the remembered item;
	                        // -1, the footer, ends the screen with refresh 2.
	                        if (LinkMenu.focusIndex == -2) {
	                            // command selected, return to the remembered item
	                            LinkMenu.selectedIndex = LinkMenu.returnIndex;
	                        } else {
	                            refresh = 2;
	                        }
	                    } else {
	                        if (status[1] == LinkMenu.openKey) {
	                            // "Get it": open the focused item's link
	                            if ((LinkMenu.currentUrl = LinkMenu.itemLabels[LinkMenu.focusIndex]).equals("nolink")) {
	                                // no link
	                                LinkMenu.returnIndex = LinkMenu.focusIndex;
	                                LinkMenu.selectedIndex = -2;
	                            } else {
	                                // open URL
	                                if (GameMidlet.openUrl(LinkMenu.currentUrl)) {
	                                    refresh = 1;
	                                } else {
	                                    LinkMenu.selectedIndex = -1;
	                                }
	                            }
	                        } else {
	                            refresh = 2;
	                        }
	                    }
	                }
	            } else {
	                // switch focus
	                LinkMenu.focusIndex = LinkMenu.selectedIndex;
	                LinkMenu.headerPanel = currentItem;
	                currentItem.reset();
	            }
	
	            // On leaving, the indices go back to 0 and every panel and arrow image held in
	            // LinkMenu's static fields is dropped.
	            if (refresh != 0) {
	                LinkMenu.focusIndex = 0;
	                LinkMenu.selectedIndex = 0;
	                MainCanvas.clearSoftKeys();
	                LinkMenu.headerPanel = null;
	                LinkMenu.itemPanels = null;
	                LinkMenu.footerPanel = null;
	                LinkMenu.commandPanel = null;
	                LinkMenu.arrowLeftImage = null;
	                LinkMenu.arrowRightImage = null;
	            }
            }
            
            if (refresh != 0) {
                // Refresh 1 (a link was opened) sets inMenuMode and refresh 2 clears it; both
                // return -3.
                inMenuMode = refresh == 1;
                return -3;
            }
            break;
        }

        case 20:
        case 21:
        case 22:
        case 24:
        case 25: {
            int status;
            // A nonzero result ends the screen, and a result of 4 switches to the alternative
            // labels. Screen 22 returns -3, the others -2.
            if ((status = this.status.processFrame(action)) != 0) {
                useAltLabels = status == 4;
                if (keyCode == 22) {
                    return -3;
                }
                return -2;
            }
            break;
        }

        case 17:
            // A consumeTick result of 2 ends the screen with -2.
            if (GameFlow.consumeTick(action) == 2) {
                return -2;
            }
            break;

        case 16:
            // For example, from 3000 with ticks of 100 the value first drops below 0 on the 31st
            // tick, at -100.
            idleTimeout -= action;
            if (idleTimeout < 0) {
                return -2;
            }
            break;

        case 23: {
            int tick;
            // consumeTick result 1 maps to 3 and 2 maps to 4; any other value keeps the screen.
            if ((tick = GameFlow.consumeTick(action)) == 1) {
                return 3;
            } else if (tick == 2) {
                return 4;
            }
            break;
        }
        }

        // hide timed items
        if (overlayTimer > 0) {
            if ((overlayTimer -= action) <= 0) {
                if (overlay != null) {
                    overlay.clearItems();
                    overlay = null;
                }
            }
        }

        return -1;
    }

    /**
     * paint screen.
     *
     * @param screen screen index
     * @param graphics drawing state
     */
    public final void paint(int screen, Graphics graphics) {
        // Screen numbers match update's cases; screens not listed draw nothing.
        switch (screen) {
        case 18:
            clearScreen(graphics);
            SmsMenuScreen.paintCurrent(graphics);
            break;

        case 19:

            clearScreen(graphics);

            // paint top-level items
            if (LinkMenu.focusIndex < 0) {
                if (LinkMenu.focusIndex == -1) {
                    LinkMenu.footerPanel.paint(graphics, 0, 0);
                }
                if (LinkMenu.focusIndex == -2) {
                    LinkMenu.commandPanel.paint(graphics, 0, 0);
                }
                break;
            }

            // paint current item
            if (LinkMenu.headerPanel != null) {
                int offset = 0;
                // With more than one valid item the panel shifts right by an arrow's width plus 5,
                // leaving room for the left arrow.
                if (LinkMenu.validItemCount > 1) {
                    offset = LinkMenu.arrowRightImage.getWidth() + 5;
                }
                LinkMenu.headerPanel.paint(graphics, offset, 0);
                if (LinkMenu.focusIndex > -1 && LinkMenu.validItemCount > 1) {
                    // The arrows move outward by 0 to 4 pixels, one step per 120 units of
                    // scrollOffset. For example, 360 gives 3, so the left arrow sits at x 2 and
                    // the right arrow at the width minus 2.
                    int xpos = (LinkMenu.scrollOffset / 120) % 5;
                    MainCanvas.drawAnchored(graphics, LinkMenu.arrowLeftImage, 5 - xpos, MainCanvas.getScreenHeight() / 2, 6);
                    MainCanvas.drawAnchored(graphics, LinkMenu.arrowRightImage, MainCanvas.getScreenWidth() - 5 + xpos, MainCanvas.getScreenHeight() / 2, 10);
                }
            }
            break;

        case 17:
            // sprite animation
            GameFlow.render(graphics);
            break;

        case 16:

            // Splash screen: a white fill with the logo at the screen's centre point.
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, MainCanvas.getScreenWidth(), MainCanvas.getScreenHeight());
            MainCanvas.drawAnchored(graphics, logo, MainCanvas.getScreenWidth() >> 1, MainCanvas.getScreenHeight() >> 1, 3);
            break;

        case 23:
            // sprite animation
            GameFlow.render(graphics);
            break;

        case 20:
        case 21:
        case 22:
        case 24:
        case 25:
            clearScreen(graphics);
            // Controller screens draw its current menu only while it is enabled and not exiting;
            // otherwise only the background shows.
            if (status.enabled && !status.exiting) {
                if (status.currentMenu != null) {
                    status.currentMenu.paint(graphics, 0, 0);
                }
                break;
            }
            break;
        }
    }

    public final void changeState(int fromState, int toState, MenuList menu) {
        // Setup for the target screen runs first; then the source screen is recorded and the music
        // is chosen.
        switch (toState) {
        case 17:
            // animation
            idleTimeout = 5000;
            break;

        case 0:
            // Returning to screen 0 from screen 4 writes the settings record, so changes made on
            // screen 4 persist.
            if (fromState == 4) {
                saveSettings();
            }
            break;

        case 23:
            GameFlow.reset();
            break;
        }

        lastCommand = fromState;

        // After a link was opened, leaving screen 19 keeps the current music and updateMusic is
        // skipped.
        if (inMenuMode && fromState == 19) {
            // do nothing, continue online content
            this.menu = menu;
            lastCommand = fromState;
            return;
        }

        updateMusic(toState);
        this.menu = menu;
    }

    /**
     * handle soft keys or keypad navigation.
     *
     * @param keyCode screen index
     * @param action key code
     * @param type key event type
     */
    public final void handleAction(int keyCode, int action, int type) {
        // Mapped key, reused by the cases for screens 16, 0 and 8; screen 19 recomputes it.
        int index = MainCanvas.mapKeyCode(action);

        // select key or left soft key
        boolean pressed = type == 0 && index == Canvas.KEY_NUM5
                 || (type == 3 && MainCanvas.getKeyPriority(action) == 0);
        // pressed is true for a type 0 event with the 5 key, or a type 3 event whose key priority
        // is 0; only screen 16 uses it.
        switch (keyCode) {

        case 16:
            if (pressed) {
                // Zero makes the next update with a positive elapsed time leave the splash screen
                // with -2.
                idleTimeout = 0;
                return;
            }
            break;

        case 17:
            GameFlow.queueOp(action, type);
            return;

        case 23:
            GameFlow.queueOp(action, type);
            return;

        case 20:
        case 21:
        case 22:
        case 24:
        case 25:
            if (status.enabled && !status.exiting) {
                if (status.currentMenu != null) {
                    status.currentMenu.onInput(action, type);
                }
                return;
            }
            return;

        case 18:

            SmsMenuScreen.handleInput(action, type);
            return;

        case 19:

            // Navigation happens only while a panel is shown, and key events go to that panel
            // either way.
            if (LinkMenu.headerPanel != null) {
                if (LinkMenu.itemPanels != null) {
	                // Events other than type 0 get index 0, so they never navigate.
	                index = 0;
	                if (type == 0) {
	                    index = MainCanvas.mapKeyCode(action);
	                }
	
	                // Keys 4 and 6 step selectedIndex cyclically. For example, with 3 panels,
	                // index 0 goes to 2 on key 4. The next update(19) then switches the shown
	                // panel.
	                if (LinkMenu.focusIndex >= 0) {
	                    if (index == Canvas.KEY_NUM4) {
	                        // previous
	                        if (--LinkMenu.selectedIndex < 0) {
	                            LinkMenu.selectedIndex = LinkMenu.itemPanels.length - 1;
	                        }
	                    } else if (index == Canvas.KEY_NUM6) {
		                    // next
	                        if (++LinkMenu.selectedIndex > LinkMenu.itemPanels.length - 1) {
	                            LinkMenu.selectedIndex = 0;
	                        }
	                    }
	                }
                }

                LinkMenu.headerPanel.onInput(action, type);
            }
            return;

        case 0:

            if (type == 0) {
                // secret key sequence
                if (MainCanvas.getConfigValue(16) != null) {
	                if (recentKeys == null) {
	                    recentKeys = new int[keySequence.length];
	                }
	
	                // Stores the newest key, then compares the seven slots starting after it,
	                // oldest first. For example, after seven keys keyIndex is 6: slot 6 gets the
	                // key and slots 0 to 6 are compared. Unfilled slots hold 0, which matches no
	                // entry, so fewer than seven keys never match.
	                recentKeys[keyIndex % keySequence.length] = index;
	                boolean mismatch = false;
	                for (int i = 0; i < keySequence.length && !mismatch; i++) {
	                    if (recentKeys[(keyIndex + i + 1) % keySequence.length] != keySequence[i]) {
	                        mismatch = true;
	                    }
	                }
	
	                if (!mismatch) {
	                    // On a match, enable the cheat and show a one-item overlay for 2000 units
	                    // of update time.
	                    GameFlow.enableCheat();

	                    // The overlay is three quarters of the screen, less one row in height, and
	                    // centred. For example, 240x320 with a row of 20 gives 180x220 at (30,50).
	                    int w = MainCanvas.getScreenWidth() - (MainCanvas.getScreenWidth() >> 2);
	                    int h = MainCanvas.getScreenHeight() - (MainCanvas.getScreenHeight() >> 2) - MainCanvas.getRowHeight();
	                    int x = (MainCanvas.getScreenWidth() - w) >> 1;
	                    int y = (MainCanvas.getScreenHeight() - h) >> 1;
	                    overlayTimer = 2 * 1000;
	                    overlay = new MenuList();
	                    overlay.init(1, 1, 3);
	                    overlay.setItem(0, 1, MainCanvas.readString(18), null, -1);
	                    overlay.softKeyCodes[0] = 1;
	                    overlay.applyStyle(4);
	                    overlay.layoutAt(x, y, w, h);
	                }
	                // Advances on every key press once the buffer exists, whether or not it
	                // matched.
	                ++keyIndex;
                }
            }
            break;

        case 8:

            if (type == 0) {
                // Up or down on menu 8 sets the select key label to the second column of the
                // focused language's row.
                if (index == Canvas.KEY_NUM2 || index == Canvas.KEY_NUM8) {
	                // update label
                    int focus = pendingItem.focusedIndex;
	                MainCanvas.setSelectKeyLabel(MainCanvas.getLanguageTable()[focus][1]);
                    return;
                }
            }
            break;
        }
    }

    public final boolean canHandle(int itemType) {
        // Only item types 26 to 30 can be handled; every other type returns false.
        switch (itemType) {

        case 26:
            // The language choice is offered only while no language is set.
            return selectedIndex == -1;

        case 27:
            return hasRewards;

        case 28:
            return true;

        case 29:
            return status.handleKey(3);

        case 30:
            return status.handleKey(5);

        default:
            return false;
        }
    }

    /**
     * paint a menu item.
     *
     * @param type item type
     * @param g drawing state
     * @param menu menu instance
     */
    public final void paintItem(int type, Graphics g, MenuList menu) {
        // The overlay is drawn over screen 0's menu only, until overlayTimer clears it.
        clearScreen(g);
        menu.paint(g);

        if (type == 0 && overlay != null) {
            overlay.paint(g);
        }
    }

    /**
     * clear a screen.
     *
     * @param g drawing state
     */
    private static void clearScreen(Graphics g) {
        // Fixed background colour used by the SMS, link and controller screens and by paintItem.
        g.setColor(0x73C521);
        g.fillRect(0, 0, MainCanvas.getScreenWidth(), MainCanvas.getScreenHeight());
    }

    public final void handleSoftKey(int softKeyIndex) {

        switch (softKeyIndex) {

        case 1:
            GameFlow.setMode(2);
            return;

        case 2:
            // Sets the midlet's destroyed flag.
            GameMidlet.instance.destroyed = true;
            return;

        case 5:
            GameFlow.setMode(5);
            return;

        case 6:

        case 7:

        case 10:

        case 11:
            // Cases 6, 7, 10 and 11 share this code. Case 11 reads item 1, which matches menu 4 as
            // filled by setItemData; the others read item 2, which matches menu 10. A sound is
            // played after the new level is set.
            MainCanvas.setVolume(menu.itemSelections[softKeyIndex == 11 ? 1 : 2]);
            MainCanvas.playSound(65758, 1);
            return;

        case 8:

        case 12:
            // Case 12 reads item 2 (menu 4's layout) and case 8 reads item 3 (menu 10's layout);
            // any nonzero selection enables vibration.
            MainCanvas.setVibrateEnabled(menu.itemSelections[softKeyIndex == 12 ? 2 : 3] != 0);
            MainCanvas.vibrate(200);
            return;

        case 9:
            GameFlow.setMode(6);
            break;

        case 13:
            // The language from menu 9 is applied and saved only when it differs from MainCanvas's
            // current language; otherwise nothing happens.
            selectedIndex = selectedItem.focusedIndex;
            if (selectedIndex != MainCanvas.getLanguage()) {
            // update
            drawer.setLanguage(selectedIndex);
            saveSettings();
            return;
            }
            break;

        case 14:
            GameFlow.clearSavedData();
            return;

        case 15:
            setSoundOn(true);
            return;

        case 16:
            // turn off
            setSoundOn(false);
            return;

        case 17:
            // Menu 8's choice is always applied and saved, and then the menu reference is dropped.
            selectedIndex = pendingItem.focusedIndex;
            drawer.setLanguage(selectedIndex);
            saveSettings();
            pendingItem = null;
            return;

        }
    }

    public final String getLabel(int id, int index, int itemId) {
        // Labels normally come from the string table by index; the cases below are the exceptions.
        switch (id) {
        case 3:

            // With alternative labels on, item 0 of menu 3 reads string 17 instead.
            if (itemId == 0 && useAltLabels) {
                index = 17;
            }
            break;

        case 0:
            // Item 0 of menu 0 shows the controller's URL rather than a string, and item 7 has no
            // label.
            switch (itemId) {
                case 0:
                    // url
                    return status.getUrl();
                case 7:
                    return null;
            }
            break;
        }
        
        return MainCanvas.readString(index);
    }

    public final void setItemData(int id, MenuList menu, int action) {
        // Action 0 does nothing, action 1 captures the language menus, and action 2 loads the
        // current volume and vibration into the audio menus.
        if (action == 0) {
            return;
        }

        if (action == 1) {
            switch (id) {
            case 8:
                pendingItem = menu;
                return;

            case 9:
                selectedItem = menu;
                break;
            }
            return;
        }

        if (action == 2) {
            int set = MainCanvas.getVolume();
            switch (id) {
            case 4:
                // show level
                menu.itemSelections[1] = set;
                menu.itemSelections[2] = (MainCanvas.isVibrateEnabled() ? 1 : 0);
                break;

            case 10:
                // show level
                menu.itemSelections[2] = set;
                menu.itemSelections[3] = (MainCanvas.isVibrateEnabled() ? 1 : 0);
                return;

            default:
                break;
            }
        }
    }

    public final boolean isMenuEnabled(int id) {
        // The language menus are disabled when only one language exists; menu 8 is also disabled
        // once a language is chosen.
        if (id == 8 || id == 9) {
            if (id == 8 && selectedIndex != -1) {
                return false;
            }
            if (MainCanvas.getLanguageTable().length == 1) {
                return false;
            }
        }
        return true;
    }

    public static boolean checkPair(int type, int dest) {
        // Only the pair (0, 1) returns true.
        switch(type) {
            case 0:
                if (dest == 1) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    public static int getCount(int type) {
        // Types 0 and 3 count 1, type 2 counts the resource table entries, type 5 counts 20, and
        // all others count 0.
        switch(type) {
        case 0:
            return 1;
        case 2:
            return ResourceTables.countEntries();
        case 3:
            return 1;
        case 5:
            return 20;
        default:
            return 0;
        }
    }

    public final void handleEvent(int eventType, int id) {
        // Event 0 saves the settings, event 2 flushes the resource tables, event 3 checks for
        // rewards, and event 5 loads the logo or restarts the flow.
        switch(eventType) {
        case 0:
            saveSettings();
            return;
        case 2:
            ResourceTables.flushTables();
            break;
        case 3:
            if (id == 0) {
                // Rewards depend on controller key 2; when they are present, the controller builds
                // its menus.
                hasRewards = status.handleKey(2);
                if (hasRewards) {
                    status.buildMenus();
                    return;
                }
            }
            break;
        case 5:
            if (id == 0) {
                logo = MainCanvas.loadImage(65538);
                return;
            }
            if (id == 1) {
                // Flushes the resource tables once per counted entry, then resets GameFlow.
                GameFlow.setMode(1);
                int roundCount = ResourceTables.countEntries();
                for (int i = 0; i < roundCount; ++i) {
                    ResourceTables.flushTables();
                }
                GameFlow.reset();
                return;
            }
            break;
        }
    }

    public final void requestRedraw() {
        // Makes the next update return 0 without advancing anything.
        skipNextKey = true;
    }

    private boolean isVisibleItem(int type, int id) {
        // Decides which items the fill callbacks add; any menu and item pair not listed is
        // visible.
        switch (type) {
        case 0:
            if (id == 4) {
                return hasOptionA;
            }
            if (id == 3) {
                return hasOptionB;
            }
            if (id == 0) {
                // url
                boolean fields = status.getUrl() != null;
                return fields;
            }
            if (id == 7) {
                return false;
            }
            break;


        case 2:
            if (id == 3) {
                return true;
            }
            break;


        case 4:
            if (id == 0) {
                return false;
            }
            if (id == 1) {
                return true;
            }
            if (id == 2) {
                return true;
            }
            if (id == 3) {
                // The language item is shown only when more than one language exists.
                return MainCanvas.getLanguageTable().length > 1;
            }
            break;


        case 10:
            if (id == 1) {
                return false;
            }
            if (id == 2) {
                return true;
            }
            if (id == 3) {
                return true;
            }
            break;

        }
        return true;
    }

    public final void setOption(int itemId, MenuList menu, int index, int count, int variant) {
        // Menus 0 and 2 always use variant 0. Language menus 8 and 9 get one entry per language
        // table row, named from column 0; choosing an entry fires soft key 17 or 13.
        if (itemId != 8 && itemId != 9) {
            if (itemId == 0 || itemId == 2)
                variant = 0;
            menu.init(index, count, variant);
        } else {
            String[][] table = MainCanvas.getLanguageTable();
            menu.init(index, table.length, variant);
            int i, soft = itemId == 8
                    ? 17 : 13;

            for (i = 0; i < table.length; ++i) {
                menu.setItem(i, 0, table[i][0], null, soft);
            }
        }
    }

    public static void setLabel(int itemId, MenuList item, String label, Image image, int type) {
        // Menu 0's title is an image. Whenever an image is present, the text is passed as null.
        if (itemId == 0) {
            image = MainCanvas.loadImage(65551);
        }
        item.setTitle(image == null ? label : null, image, type);
    }

    public final void setValue(MenuList menu, int value, int index) {
        menu.softKeyCodes[index] = value;
    }

    public final void setImageItem(int id, MenuList item, int itemId, int type, String label, Image[] image, int style) {
        // Hidden items are not added. Each menu 0 item gets an icon by item id, and every menu 2
        // item gets the same icon. The loaded image fills all three slots of the array passed to
        // setItem.
        if (!isVisibleItem(id, itemId)) {
            return;
        }
        // left icon
        int imageId = -1;
        if (id == 0) {
            if (itemId == 6) {
                imageId = 65553;
            } else if (itemId == 3) {
                imageId = 65556;
            } else if (itemId == 5) {
                imageId = 65557;
            } else if (itemId == 1) {
                imageId = 65562;
            } else if (itemId == 2) {
                imageId = 65564;
            } else if (itemId == 4) {
                imageId = 65567;
            } else if (itemId == 0) {
                imageId = 65556;
            }

        } else if (id == 2) {
            imageId = 65557;
        }

        if (imageId != -1) {
            Image cached = MainCanvas.loadImage(imageId);
            image = new Image[] { cached, cached, cached };
        }
        item.setItem(itemId, type, label, image, style);
    }

    public final void setListItem(int menuId, MenuList menu, int itemId, String label, Image[] thumb, String[] options, Image[] icon, int type) {
        if (!isVisibleItem(menuId, itemId)) {
            return;
        }

        // Item type 5 with options. The per-item arrays are sized by itemCount, allocated on first
        // use and shared by later items.
        menu.setItem(itemId, 5, label, thumb, type);

            // allocate per-item state on first use
            if (menu.itemSelections == null) {
                menu.itemSelections = new int[menu.itemCount];
                menu.itemOptionCounts = new int[menu.itemCount];
            }
            menu.itemSelections[itemId] = 0;
            menu.itemOptionCounts[itemId] = options.length;
            if (menu.itemBadgeTexts == null) {
                menu.itemBadgeTexts = new String[menu.itemCount][];
            }
            menu.itemBadgeTexts[itemId] = options;
            // The option count covers whichever list is longer, texts or icons. For example, 3
            // texts and 4 icons give 4.
            menu.itemOptionCounts[itemId] = Math.max(menu.itemOptionCounts[itemId], icon != null ? icon.length : 0);
            if (menu.itemBadgeImages == null) {
                menu.itemBadgeImages = new Image[menu.itemCount][];
            }
            menu.itemBadgeImages[itemId] = icon;
    }

    public final void setSlider(int id, MenuList menu, int itemId, String text, Image[] icon, int type, int max, int range) {
        if (!isVisibleItem(id, itemId)) {
            return;
        }
        // Item type 4; range is passed as setItem's last argument.
        menu.setItem(itemId, 4, text, icon, range);
        // allocate per-item state on first use
        if (menu.itemSelections == null) {
            menu.itemSelections = new int[menu.itemCount];
            menu.itemOptionCounts = new int[menu.itemCount];
        }
        // type is the starting position, and there are max+1 positions. For example, max 3 gives
        // positions 0 to 3.
        menu.itemSelections[itemId] = type;
        menu.itemOptionCounts[itemId] = max + 1;
    }

    public static void applyStyle(MenuList menu, int style) {
        menu.applyStyle(style);
    }

    public final void layoutMenu(MenuList menu) {
        menu.layoutAt(0, 0, MainCanvas.getScreenWidth(), MainCanvas.getScreenHeight());
    }

    public static boolean isRecordedInHistory(int state) {
        // Screens 7, 8, 16 and 17 are left out of the history; every other state returns true.
        switch (state) {
        default:
            return true;
        case 7:
        case 8:
        case 16:
        case 17:
            return false;
        }
    }

    /**
     * draw a framed progress bar.
     *
     * @param g drawing state
     * @param caret progress in percent
     */
    public final void drawWipe(Graphics g, int caret) {
        /** tmp coords. */
        int x = 0, y = 0, width = MainCanvas.getScreenWidth(), height = MainCanvas.getScreenHeight();
        /** frame thickness. */
        int steps = Math.max(width >> 6, 1);
        // Draws four rectangles alternating black and white, each inset inside the one before, and
        // the last is cut to caret percent. For example, on 240x320, steps is 3 and the first fill
        // is black at 0,0,240,320. The next three fills are 30,140,180,40 in white, then
        // 33,143,174,34 in black. The last is white at 36,146 with height 28 and width 168*50/100
        // = 84 for a caret of 50.
        for (int i = 0; i < 4; ++i) {
            g.setColor((i & 1) == 0 ? 0x000000 : 0xFFFFFF);
            if (i == 3) {
                // progress bar
                width = width * caret / 100;
            }
            g.fillRect(x, y, width, height);


            int dx, dy;
            // The first inset removes an eighth of the width on each side and leaves a centred
            // band about 2*max(height/16, 3*steps) tall; later insets are one frame thickness.
            dx = i > 0 ? steps : width >> 3;
            dy = i > 0 ? steps : (height >> 1) - Math.max(height >> 4, steps * 3);
            x += dx;
            y += dy;
            width -= dx << 1;
            height -= dy << 1;
        }
    }

    public static void setLoading(boolean loading) {
        // Loading silences the music with setMusic(0); finishing resets the midlet's timing.
        if (loading) GameFlow.setMusic(0);
        else GameMidlet.instance.resetTiming();
    }

    public final void onLoad(int id, int imageId) {
        switch (id) {
        case 18:

            // The SMS screen with imageId 1 gets string 39 as its message and builds its menu.
            if (imageId == 1) {
                SmsMenuScreen.setMessage(MainCanvas.readString(39));
                SmsMenuScreen.initMenu();
                return;
            }

            break;

        case 19:

            if (imageId == 1) {
                /** resources. */
                byte[] data = MainCanvas.readResource(131120);
                ByteArrayInputStream bytes = new ByteArrayInputStream(data);
                DataInputStream stream = new DataInputStream(bytes);
                try {
                    byte count = stream.readByte();
                    LinkMenu.itemImageCodes = new int[4][count];
                    for (int i = 0; i < count; ++i) {
                        for (int x = 0; x < 4; ++x) {
                            LinkMenu.itemImageCodes[x][i] = stream.readInt();
                        }
                    }
                    stream.close();
                    bytes.close();
                } catch (IOException err) {
                    // ignore
                }
                MainCanvas.putSoftKey(34, 549, null, 0);
                String[] names = LinkMenu.buildLinkList();
                // The four code arrays are passed in the order 1, 3, 0, 2, together with the link
                // names and soft key 34.
                LinkMenu.buildMenu(LinkMenu.itemImageCodes[1], LinkMenu.itemImageCodes[3], LinkMenu.itemImageCodes[0], LinkMenu.itemImageCodes[2], names, 34, 5);
                return;
            }
            break;

        case 22:
            if (imageId == 1) {
                // Controller key 4 runs first, then the controller rebuilds its menus.
                status.handleKey(4);

                status.buildMenus();
            }
            break;
        }
    }

    public final void onHide(int i) {
        // When screen 5 hides, the logo and the scene buffer are dropped.
        switch (i) {
        case 5:
            logo = null;
            GameScene.releaseBuffer();
            break;
        }
    }

    public static int getDelay(int i) {
        // Returns 100 for screens 18, 19 and 22, and 0 for every other screen.
        switch (i) {

        case 18:

        case 19:

        case 22:

            return 100;

        case 23:

            return 0;

        default:
            return 0;
        }
    }

    /**
     * turn the volume on or off.
     *
     * @param on on
     */
    private static void setSoundOn(boolean on) {
        int level = MainCanvas.getVolume();
        // Turning sound on keeps a nonzero level and raises 0 to 3; for example, a level of 2
        // stays 2. Turning it off sets 0.
        if (on) {
            level = level == 0 ? 3 : level;
        } else {
            level = 0;
        }

        MainCanvas.setVolume(level);
    }

    /**
     * start the menu music on menu screens, silence elsewhere.
     *
     * @param state screen index
     */
    private void updateMusic(int state) {
        // Returns without touching the music for screen 23, and for moves to or from the link
        // screen after a link was opened.
        if (inMenuMode && (state == 19 || lastCommand == 19)
                || state == 23) {
            return;
        }

        // Music is on (1) for screens 0, 1, 2, 3, 5, 13, 15 and 17, and off (0) for every other
        // screen.
        int sign = 0;
        switch (state) {
        case 5:
        case 17:
        case 3:
        case 1:
        case 2:

        case 13:

        case 15:

        case 0:
            sign = 1;
            break;

        }
        GameFlow.setMusic(sign);
    }

    private void saveSettings() {
        // Writes three bytes in the order the constructor reads them. The byte cast keeps -1
        // intact, but values outside -128 to 127 would wrap.
        byte[] settings = new byte[3];
        settings[0] = (byte) selectedIndex;
        settings[1] = (byte) MainCanvas.getVolume();
        settings[2] = MainCanvas.isVibrateEnabled() ? (byte) 1 : (byte) 0;
        MainCanvas.writeRecord("settings", settings, 1);
    }
}
