import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenu {
    private Menu                menu;
    private int                 lastCommand;

    private DCDraw              drawer;
    private boolean             useAltLabels        = false;
    private WebContent          status;

    private Menu                selectedItem;
    private int[]               recentKeys;
    private int                 keyIndex;

    /** Menu shown temporarily after the key sequence has been entered. */
    private Menu                overlay;
    private int                 overlayTimer;

    private Image               logo;
    private boolean             skipNextKey;
    private boolean             pendingInput;
    private int                 selectedIndex       = -1;
    private static final int[]  keySequence         = { '7', '4', '2', '8', '6', '9', '3' };
    private int                 idleTimeout         = 3000;
    private boolean             hasOptionB;
    private boolean             hasOptionA;
    private boolean             inMenuMode;
    private boolean             hasRewards;
    private Menu                pendingItem;

    public GameMenu(DCDraw drawer) {
        this.drawer = drawer;

        // Check what configuration exists
        hasOptionA = Platform.getConfigValue(6) != null;
        hasOptionB = Platform.getConfigValue(5) != null;

        status = Platform.getController();
        useAltLabels = status.finished;

        // Apply language from config
        if (Platform.getConfigValue(7) != null) {
            selectedIndex = Platform.getLanguage();
        } else if (Platform.getLanguageTable().length == 1) {
            selectedIndex = 0;
        }

        // Restore saved settings
        byte[] saved;
        if ((saved = Platform.readRecord("settings")) != null) {
            selectedIndex = saved[0];
            this.drawer.setLanguage(selectedIndex);
            Platform.setVolume(saved[1]);
            Platform.setVibrateEnabled(saved[2] == 1);
        }

        Scene.resetView();
    }

    public final void markInput() {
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
    public final int handleKey(int keyCode, int action) {
        if (skipNextKey) {
            skipNextKey = false;
            return 0;
        }

        if (pendingInput) {
            pendingInput = false;

            if (keyCode == 23 && Scene.hasPressed9()) {
                return 3;
            }

            notifyScreen(keyCode);
            Scene.applyStage();
        }

        if (!(keyCode == 23 && Scene.hasPressed9())) {
            App.skipNextTick = true;
        }

        switch (keyCode) {
        case 18:
            if (SmsScreen.updateSmsFlow(action) != 0) {
                return -3;
            }

            break;

        case 19: {
            App.skipNextTick = true;
            LinkScreen.scrollOffset += action;
            int refresh = 0;
            if (LinkScreen.itemLabels.length == 0) {
                refresh = 2;
            } else {
	            Menu currentItem = null;
	            if (LinkScreen.selectedIndex >= 0) {
	                currentItem = LinkScreen.itemPanels[LinkScreen.selectedIndex];
	            } else if (LinkScreen.selectedIndex == -1) {
	                currentItem = LinkScreen.footerPanel;
	            } else if (LinkScreen.selectedIndex == -2) {
	                currentItem = LinkScreen.commandPanel;
	            }
	            
	            if (LinkScreen.headerPanel != null && LinkScreen.headerPanel == currentItem) {
	                int[] status;
	                if ((status = currentItem.advance(action)) != null) {
	                    // item scrolling
	                    if (LinkScreen.focusIndex < 0) {
	                        if (LinkScreen.focusIndex == -2) {
	                            // command selected, return to the remembered item
	                            LinkScreen.selectedIndex = LinkScreen.returnIndex;
	                        } else {
	                            refresh = 2;
	                        }
	                    } else {
	                        // check pos
	                        if (status[1] == LinkScreen.itemHeight) {
	                            // end of item, "select"
	                            if ((LinkScreen.currentUrl = LinkScreen.itemLabels[LinkScreen.focusIndex]).equals("nolink")) {
	                                // no link
	                                LinkScreen.returnIndex = LinkScreen.focusIndex;
	                                LinkScreen.selectedIndex = -2;
	                            } else {
	                                // open URL
	                                if (App.openUrl(LinkScreen.currentUrl)) {
	                                    refresh = 1;
	                                } else {
	                                    LinkScreen.selectedIndex = -1;
	                                }
	                            }
	                        } else {
	                            refresh = 2;
	                        }
	                    }
	                }
	            } else {
	                // switch focus
	                LinkScreen.focusIndex = LinkScreen.selectedIndex;
	                LinkScreen.headerPanel = currentItem;
	                currentItem.reset();
	            }
	
	            if (refresh != 0) {
	                LinkScreen.focusIndex = 0;
	                LinkScreen.selectedIndex = 0;
	                Platform.clearSoftKeys();
	                LinkScreen.headerPanel = null;
	                LinkScreen.itemPanels = null;
	                LinkScreen.footerPanel = null;
	                LinkScreen.commandPanel = null;
	                LinkScreen.arrowLeftImage = null;
	                LinkScreen.arrowRightImage = null;
	            }
            }
            
            if (refresh != 0) {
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
            if (Scene.consumeTick(action) == 2) {
                return -2;
            }
            break;

        case 16:
            idleTimeout -= action;
            if (idleTimeout < 0) {
                return -2;
            }
            break;

        case 23: {
            int tick;
            if ((tick = Scene.consumeTick(action)) == 1) {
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
                    overlay.clearAll();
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
        switch (screen) {
        case 18:
            clearScreen(graphics);
            SmsScreen.paintCurrent(graphics);
            break;

        case 19:

            clearScreen(graphics);

            // paint top-level items
            if (LinkScreen.focusIndex < 0) {
                if (LinkScreen.focusIndex == -1) {
                    LinkScreen.footerPanel.paintAt(graphics, 0, 0);
                }
                if (LinkScreen.focusIndex == -2) {
                    LinkScreen.commandPanel.paintAt(graphics, 0, 0);
                }
                break;
            }

            // paint current item
            if (LinkScreen.headerPanel != null) {
                int offset = 0;
                if (LinkScreen.validItemCount > 1) {
                    offset = LinkScreen.arrowRightImage.getWidth() + 5;
                }
                LinkScreen.headerPanel.paintAt(graphics, offset, 0);
                if (LinkScreen.focusIndex > -1 && LinkScreen.validItemCount > 1) {
                    int xpos = (LinkScreen.scrollOffset / 120) % 5;
                    Platform.drawAnchored(graphics, LinkScreen.arrowLeftImage, 5 - xpos, Platform.getScreenHeight() / 2, 6);
                    Platform.drawAnchored(graphics, LinkScreen.arrowRightImage, Platform.getScreenWidth() - 5 + xpos, Platform.getScreenHeight() / 2, 10);
                }
            }
            break;

        case 17:
            // sprite animation
            Scene.render(graphics);
            break;

        case 16:

            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, Platform.getScreenWidth(), Platform.getScreenHeight());
            Platform.drawAnchored(graphics, logo, Platform.getScreenWidth() >> 1, Platform.getScreenHeight() >> 1, 3);
            break;

        case 23:
            // sprite animation
            Scene.render(graphics);
            break;

        case 20:
        case 21:
        case 22:
        case 24:
        case 25:
            clearScreen(graphics);
            if (status.finished && !status.stopped) {
                if (status.menu != null) {
                    status.menu.paintAt(graphics, 0, 0);
                }
                break;
            }
            break;
        }
    }

    public final void changeState(int fromState, int toState, Menu menu) {
        switch (toState) {
        case 17:
            // animation
            idleTimeout = 5000;
            break;

        case 0:
            if (fromState == 4) {
                saveSettings();
            }
            break;

        case 23:
            Scene.reset();
            break;
        }

        lastCommand = fromState;

        if (inMenuMode && fromState == 19) {
            // do nothing, continue online content
            this.menu = menu;
            lastCommand = fromState;
            return;
        }

        notifyScreen(toState);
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
        int index = Platform.mapKeyCode(action);

        // select key or left soft key
        boolean pressed = type == 0 && index == Canvas.KEY_NUM5
                 || (type == 3 && Platform.getKeyPriority(action) == 0);
        switch (keyCode) {

        case 16:
            if (pressed) {
                idleTimeout = 0;
                return;
            }
            break;

        case 17:
            Scene.queueOp(action, type);
            return;

        case 23:
            Scene.queueOp(action, type);
            return;

        case 20:
        case 21:
        case 22:
        case 24:
        case 25:
            if (status.finished && !status.stopped) {
                if (status.menu != null) {
                    status.menu.onInput(action, type);
                }
                return;
            }
            return;

        case 18:

            SmsScreen.handlePointer(action, type);
            return;

        case 19:

            if (LinkScreen.headerPanel != null) {
                if (LinkScreen.itemPanels != null) {
	                index = 0;
	                if (type == 0) {
	                    index = Platform.mapKeyCode(action);
	                }
	
	                if (LinkScreen.focusIndex >= 0) {
	                    if (index == Canvas.KEY_NUM4) {
	                        // previous
	                        if (--LinkScreen.selectedIndex < 0) {
	                            LinkScreen.selectedIndex = LinkScreen.itemPanels.length - 1;
	                        }
	                    } else if (index == Canvas.KEY_NUM6) {
		                    // next
	                        if (++LinkScreen.selectedIndex > LinkScreen.itemPanels.length - 1) {
	                            LinkScreen.selectedIndex = 0;
	                        }
	                    }
	                }
                }

                LinkScreen.headerPanel.onInput(action, type);
            }
            return;

        case 0:

            if (type == 0) {
                // secret key sequence
                if (Platform.getConfigValue(16) != null) {
	                if (recentKeys == null) {
	                    recentKeys = new int[keySequence.length];
	                }
	
	                recentKeys[keyIndex % keySequence.length] = index;
	                boolean mismatch = false;
	                for (int i = 0; i < keySequence.length && !mismatch; i++) {
	                    if (recentKeys[(keyIndex + i + 1) % keySequence.length] != keySequence[i]) {
	                        mismatch = true;
	                    }
	                }
	
	                if (!mismatch) {
	                    Scene.requestQuit();

	                    int w = Platform.getScreenWidth() - (Platform.getScreenWidth() >> 2);
	                    int h = Platform.getScreenHeight() - (Platform.getScreenHeight() >> 2) - Platform.getRowHeight();
	                    int x = (Platform.getScreenWidth() - w) >> 1;
	                    int y = (Platform.getScreenHeight() - h) >> 1;
	                    overlayTimer = 2 * 1000;
	                    overlay = new Menu();
	                    overlay.init(1, 1, 3);
	                    overlay.setItem(0, 1, Platform.readString(18), null, -1);
	                    overlay.softKeyCodes[0] = 1;
	                    overlay.applyStyle(4);
	                    overlay.layoutAt(x, y, w, h);
	                }
	                ++keyIndex;
                }
            }
            break;

        case 8:

            if (type == 0) {
                if (index == Canvas.KEY_NUM2 || index == Canvas.KEY_NUM8) {
	                // update label
                    int focus = pendingItem.focusedIndex;
	                Platform.setStatusText(Platform.getLanguageTable()[focus][1]);
                    return;
                }
            }
            break;
        }
    }

    public final boolean canHandle(int itemType) {
        switch (itemType) {

        case 26:
            return selectedIndex == -1
                    ? true: false;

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
    public final void paintItem(int type, Graphics g, Menu menu) {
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
        g.setColor(0x73C521);
        g.fillRect(0, 0, Platform.getScreenWidth(), Platform.getScreenHeight());
    }

    public final void handleSoftKey(int softKeyIndex) {

        switch (softKeyIndex) {

        case 1:
            Scene.setMode(2);
            return;

        case 2:
            App.instance.destroyed = true;
            return;

        case 5:
            Scene.setMode(5);
            return;

        case 6:

        case 7:

        case 10:

        case 11:
            Platform.setVolume(menu.itemSelections[softKeyIndex == 11 ? 1 : 2]);
            Platform.playResource(65758, 1);
            return;

        case 8:

        case 12:
            Platform.setVibrateEnabled(menu.itemSelections[softKeyIndex == 12 ? 2 : 3] != 0);
            Platform.vibrate2(200);
            return;

        case 9:
            Scene.setMode(6);
            break;

        case 13:
            selectedIndex = selectedItem.focusedIndex;
            if (selectedIndex != Platform.getLanguage()) {
            // update
            drawer.setLanguage(selectedIndex);
            saveSettings();
            return;
            }
            break;

        case 14:
            Scene.clearSavedData();
            return;

        case 15:
            setVibrate(true);
            return;

        case 16:
            // turn off
            setVibrate(false);
            return;

        case 17:
            selectedIndex = pendingItem.focusedIndex;
            drawer.setLanguage(selectedIndex);
            saveSettings();
            pendingItem = null;
            return;

        }
    }

    public final String getLabel(int id, int index, int itemId) {
        switch (id) {
        case 3:

            if (itemId == 0 && useAltLabels) {
                index = 17;
            }
            break;

        case 0:
            switch (itemId) {
                case 0:
                    // url
                    return status.getUrl();
                case 7:
                    return null;
            }
            break;
        }
        
        return Platform.readString(index);
    }

    public final void setItemData(int id, Menu menu, int action) {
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
            int set = Platform.getVolume();
            switch (id) {
            case 4:
                // show level
                menu.itemSelections[1] = set;
                menu.itemSelections[2] = (Platform.isVibrateEnabled() ? 1 : 0);
                break;

            case 10:
                // show level
                menu.itemSelections[2] = set;
                menu.itemSelections[3] = (Platform.isVibrateEnabled() ? 1 : 0);
                return;

            default:
                break;
            }
        }
    }

    public final boolean isMenuEnabled(int id) {
        if (id == 8 || id == 9) {
            if (id == 8 && selectedIndex != -1) {
                return false;
            }
            if (Platform.getLanguageTable().length == 1) {
                return false;
            }
        }
        return true;
    }

    public static boolean checkPair(int type, int dest) {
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
        switch(type) {
        case 0:
            return 1;
        case 2:
            return EntryStore.countEntries();
        case 3:
            return 1;
        case 5:
            return 20;
        default:
            return 0;
        }
    }

    public final void handleEvent(int eventType, int id) {
        switch(eventType) {
        case 0:
            saveSettings();
            return;
        case 2:
            EntryStore.flushTables();
            break;
        case 3:
            if (id == 0) {
                hasRewards = status.handleKey(2);
                if (hasRewards) {
                    status.buildMenus();
                    return;
                }
            }
            break;
        case 5:
            if (id == 0) {
                logo = Platform.loadImage(65538);
                return;
            }
            if (id == 1) {
                Scene.setMode(1);
                int roundCount = EntryStore.countEntries();
                for (int i = 0; i < roundCount; ++i) {
                    EntryStore.flushTables();
                }
                Scene.reset();
                return;
            }
            break;
        }
    }

    public final void requestRedraw() {
        skipNextKey = true;
    }

    private boolean isVisibleItem(int type, int id) {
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
                return Platform.getLanguageTable().length > 1
                        ? true : false;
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

    public final void setOption(int itemId, Menu menu, int index, int count, int variant) {
        if (itemId != 8 && itemId != 9) {
            if (itemId == 0 || itemId == 2)
                variant = 0;
            menu.init(index, count, variant);
        } else {
            String[][] table = Platform.getLanguageTable();
            menu.init(index, table.length, variant);
            int i, soft = itemId == 8
                    ? 17 : 13;

            for (i = 0; i < table.length; ++i) {
                menu.setItem(i, 0, table[i][0], null, soft);
            }
        }
    }

    public static void setLabel(int itemId, Menu item, String label, Image image, int type) {
        if (itemId == 0) {
            image = Platform.loadImage(65551);
        }
        item.setTitle(image == null ? label : null, image, type);
    }

    public final void setValue(Menu menu, int value, int index) {
        menu.softKeyCodes[index] = value;
    }

    public final void setImageItem(int id, Menu item, int itemId, int type, String label, Image[] image, int style) {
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
            Image cached = Platform.loadImage(imageId);
            image = new Image[] { cached, cached, cached };
        }
        item.setItem(itemId, type, label, image, style);
    }

    public final void setListItem(int menuId, Menu menu, int itemId, String label, Image[] thumb, String[] options, Image[] icon, int type) {
        if (!isVisibleItem(menuId, itemId)) {
            return;
        }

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
            menu.itemOptionCounts[itemId] = Math.max(menu.itemOptionCounts[itemId], icon != null ? icon.length : 0);
            if (menu.itemBadgeImages == null) {
                menu.itemBadgeImages = new Image[menu.itemCount][];
            }
            menu.itemBadgeImages[itemId] = icon;
    }

    public final void setSlider(int id, Menu menu, int itemId, String text, Image[] icon, int type, int max, int range) {
        if (!isVisibleItem(id, itemId)) {
            return;
        }
        menu.setItem(itemId, 4, text, icon, range);
        // allocate per-item state on first use
        if (menu.itemSelections == null) {
            menu.itemSelections = new int[menu.itemCount];
            menu.itemOptionCounts = new int[menu.itemCount];
        }
        menu.itemSelections[itemId] = type;
        menu.itemOptionCounts[itemId] = max + 1;
    }

    public static void selectItem(Menu menu, int itemId) {
        menu.applyStyle(itemId);
    }

    public final void drawItem(Menu menu) {
        menu.layoutAt(0, 0, Platform.getScreenWidth(), Platform.getScreenHeight());
    }

    public static boolean isAllowedKey(int keyCode) {
        switch (keyCode) {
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
        int x = 0, y = 0, width = Platform.getScreenWidth(), height = Platform.getScreenHeight();
        /** frame thickness. */
        int steps = Math.max(width >> 6, 1);
        for (int i = 0; i < 4; ++i) {
            g.setColor((i & 1) == 0 ? 0x000000 : 0xFFFFFF);
            if (i == 3) {
                // progress bar
                width = width * caret / 100;
            }
            g.fillRect(x, y, width, height);


            int dx, dy;
            dx = i > 0 ? steps : width >> 3;
            dy = i > 0 ? steps : (height >> 1) - Math.max(height >> 4, steps * 3);
            x += dx;
            y += dy;
            width -= dx << 1;
            height -= dy << 1;
        }
    }

    public static void playSound(boolean on) {
        if (on) Scene.setStage(0);
        else App.instance.resetTiming();
    }

    public final void onLoad(int id, int imageId) {
        switch (id) {
        case 18:

            if (imageId == 1) {
                SmsScreen.setMessage(Platform.readString(39));
                SmsScreen.initMenu();
                return;
            }

            break;

        case 19:

            if (imageId == 1) {
                /** resources. */
                byte[] data = Platform.readResource(131120);
                ByteArrayInputStream bytes = new ByteArrayInputStream(data);
                DataInputStream stream = new DataInputStream(bytes);
                try {
                    byte count = stream.readByte();
                    LinkScreen.itemImageCodes = new int[4][count];
                    for (int i = 0; i < count; ++i) {
                        for (int x = 0; x < 4; ++x) {
                            LinkScreen.itemImageCodes[x][i] = stream.readInt();
                        }
                    }
                    stream.close();
                    bytes.close();
                } catch (IOException err) {
                    // ignore
                }
                Platform.putSoftKey(34, 549, null, 0);
                String[] names = LinkScreen.buildLinkList();
                LinkScreen.buildMenu(LinkScreen.itemImageCodes[1], LinkScreen.itemImageCodes[3], LinkScreen.itemImageCodes[0], LinkScreen.itemImageCodes[2], names, 34, 5);
                return;
            }
            break;

        case 22:
            if (imageId == 1) {
                status.handleKey(4);

                status.buildMenus();
            }
            break;
        }
    }

    public final void onHide(int i) {
        switch (i) {
        case 5:
            logo = null;
            Buffers.releaseBuffer();
            break;
        }
    }

    public static int getDelay(int i) {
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
    private static void setVibrate(boolean on) {
        int level = Platform.getVolume();
        if (on) {
            level = level == 0 ? 3 : level;
        } else {
            level = 0;
        }

        Platform.setVolume(level);
    }

    /**
     * manage game app hint.
     *
     * @param state screen index
     */
    private void notifyScreen(int state) {
        if (inMenuMode && (state == 19 || lastCommand == 19)
                || state == 23) {
            return;
        }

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
        Scene.setStage(sign);
    }

    private void saveSettings() {
        byte[] settings = new byte[3];
        settings[0] = (byte) selectedIndex;
        settings[1] = (byte) Platform.getVolume();
        settings[2] = Platform.isVibrateEnabled() ? (byte) 1 : (byte) 0;
        Platform.writeRecord("settings", settings, 1);
    }
}
