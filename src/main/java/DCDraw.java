// DCDraw: the MIDlet the host starts; its screen-flow engine runs the flow resource (r3/0, TileMap)
// through the GameMenu callbacks. Menu records: see src/main/res/FORMAT.md ("Flow resource").
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Slot ids follow KEYS' triples; putKeys registers one MainCanvas.putSoftKey per triple, which it
 * also runs again on every language change.
 */
public class DCDraw extends GameMidlet {

    // soft keys: id, text id, priority (0 select, 1 left, 2 right)
    private static final int[] KEYS = { 0, 3, 0, 1, 44, 1, 5, 45, 2, 6, 46, 2, 8, 47, 2, 9, 48, 2, 13, 49, 2, 19, 50, 1 };

    private GameMenu menu;
    TileMap map;
    /**
     * group, step, steps and delay carry a state change over several frames: group is the
     * flagBytes group last loaded, step the loading calls done (-1 when no change runs, which
     * paint reads), steps the calls the group needs, delay the milliseconds left, -1 until
     * onLoad(st, 0) has run.
     */
    private int group = -1;
    private int step = -1;
    private int steps;
    private int delay;

    public DCDraw() {
    }

    /**
     * Event 2 creates menu and map, so it has to come before update, which reads map unchecked;
     * paint and onKeyEvent return while map is null.
     */
    public void handleEvent(int event) {
        if (event == 2) {
            try {
                MenuList.defaultTitleFont = new BitmapFont(null, null, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE), 0x000080, false);
                MenuList.defaultTextFont = new BitmapFont(null, null, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), 0x000000, false);
                MenuList.defaultLabelFont = new BitmapFont(null, null, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0x000000, false);
            } catch (IOException e) {
            }
            // scroll arrow: up in the top half, down in the bottom half
            int[] px = new int[11 * 12];
            // Row y fills columns 5-y..5+y in rows y and 11-y: y = 0 sets column 5 in rows 0 and
            // 11, y = 5 fills all 11 columns in rows 5 and 6.
            for (int y = 0; y < 6; y++) {
                for (int x = 5 - y; x <= 5 + y; x++) {
                    px[y * 11 + x] = px[(11 - y) * 11 + x] = 0xFF000000;
                }
            }
            MenuList.scrollArrow = Image.createRGBImage(px, 11, 12, true);
            MenuList.topMargin = MenuList.bottomMargin = 10;
            putKeys();
            menu = new GameMenu(this);
            map = new TileMap(196608, menu);
        } else if (event == 1) {
            menu.onResume();
        } else if (event == 5) {
            menu.requestRedraw();
        }
    }

    private static void putKeys() {
        for (int i = 0; i < KEYS.length; i += 3) {
            MainCanvas.putSoftKey(KEYS[i], KEYS[i + 1], null, KEYS[i + 2]);
        }
    }

    /**
     * releaseMenu runs on every menu state below baseCount, so enter's build is reached again for
     * a state whose menus slot is null; before map exists only the keys are set.
     */
    public void setLanguage(int index) {
        MainCanvas.setLanguage(index);
        putKeys();
        if (map != null) {
            for (int i = 0; i < map.baseCount; i++) {
                map.releaseMenu(i);
            }
        }
    }

    public void update(int dt) {
        TileMap m = map;
        int st = m.currentIndex;
        try { // frame pace (flushGraphics need not wait for the display)
            Thread.sleep(20);
        } catch (InterruptedException e) {
        }
        // The screen's own update goes first; the list's advance is asked only if that input
        // queued no state, and its pair is a direct event when e[0] is 1, else a soft key that
        // keyEvent maps through the record.
        if (m.nextState == -1) {
            m.handleInput(menu.update(st, dt));
            MenuList l = m.activeMenu;
            int[] e;
            if (m.nextState == -1 && l != null && (e = l.advance(dt)) != null) {
                m.handleInput(e[0] == 1 ? e[1] : keyEvent(st, e[1]));
            }
        }
        // A change runs over several frames: each return keeps step and delay so the next update
        // resumes here, while paint draws the wipe.
        while ((st = m.nextState) != -1) {
            if (step < 0) {
                int g = m.flagBytes[st];
                step = steps = 0;
                delay = -1;
                // A state in the same group loads nothing (steps stays 0); a new group hides the
                // old one unless checkPair pairs them, and sets loading only when it has calls to
                // run.
                if (g != group) {
                    if (group >= 0 && !GameMenu.checkPair(group, g)) {
                        menu.onHide(group);
                    }
                    group = g;
                    if ((steps = GameMenu.getCount(g)) > 0) {
                        GameMenu.setLoading(true);
                    }
                }
            }
            if (step < steps) {
                // One loading call per frame: steps 4 runs handleEvent(group, 0..3) over four
                // updates and clears loading with the last.
                menu.handleEvent(group, step++);
                if (step == steps) {
                    GameMenu.setLoading(false);
                }
                return;
            }
            // Only states from baseCount to below totalCount wait: with a delay of 500 and dt 50,
            // onLoad(st, 1) comes ten frames after onLoad(st, 0).
            if (st >= m.baseCount && st < m.totalCount) {
                if (delay < 0) {
                    menu.onLoad(st, 0);
                    delay = GameMenu.getDelay(st);
                }
                if ((delay -= dt) > 0) {
                    return;
                }
                menu.onLoad(st, 1);
            }
            // Cleared before enter, whose handleInput may queue another state that this loop then
            // takes up.
            step = -1;
            m.nextState = -1;
            enter(st);
        }
    }

    // the event a menu record gives soft key k; slot 1's event also passes over a disabled menu
    private int keyEvent(int st, int k) {
        byte[] d = map.data;
        // Bytes 4..7 are two key/event pairs: with 1, 12, 2, 13 there, k = 2 gives 13 and a key
        // other than 1 or 2 gives -1.
        int o = map.offsets[st] + 4;
        return d[o] == k ? d[o + 1] : d[o + 2] == k ? d[o + 3] : -1;
    }

    private void enter(int st) {
        TileMap m = map;
        // A branch state enters nothing: it passes on the first or second event of its pairRows
        // row, as canHandle decides, and currentIndex stays as it was.
        if (st >= m.totalCount) {
            short[] p = m.pairRows[st - m.totalCount];
            m.handleInput(p[menu.canHandle(st) ? 0 : 1]);
            return;
        }
        MenuList l = null;
        if (st < m.baseCount) {
            if (!menu.isMenuEnabled(st)) {
                m.handleInput(m.data[m.offsets[st] + 7]);
                return;
            }
            // A list is built once per state and kept; setItemData(.., 2) refreshes it on each
            // entry, after build's setItemData(.., 1).
            if ((l = m.menus[st]) == null) {
                l = m.menus[st] = build(st);
            }
            menu.setItemData(st, l, 2);
            if (m.savedFocus[st] >= 0) {
                l.setFocus(m.savedFocus[st]);
            }
            if (st == 0) {
                m.historyLen = 0;
            }
        } else {
            // States from baseCount to below totalCount have no list, so activeMenu becomes null
            // and paint uses menu.paint.
            m.links = m.slotRows[st - m.baseCount];
        }
        MainCanvas.clearSoftKeys();
        // Called before currentIndex changes, so it gets the outgoing state first.
        menu.changeState(m.currentIndex, st, l);
        m.currentIndex = st;
        m.activeMenu = l;
        m.recording = GameMenu.isRecordedInHistory(st);
        if (l != null) {
            l.reset();
        }
    }

    private MenuList build(int st) {
        byte[] d = map.data;
        int o = map.offsets[st];
        // One-slot out-arrays reused by every decodeImages call; a result kept past the next
        // decode must be copied out first, as thumb is.
        Image[][] im = new Image[1][];
        Link[] k = new Link[1];
        MenuList l = new MenuList();
        menu.setOption(st, l, d[o], d[o + 1], d[o + 2]);
        menu.setValue(l, d[o + 4], 0);
        menu.setValue(l, d[o + 6], 1);
        int n = d[o + 1], style = d[o + 3], align = d[o + 2];
        // Header: byte 1 is the item count, 2 the alignment, 3 the style, 4 and 6 the keys
        // keyEvent matches, 8..11 the label id, 12 the title image count, images from 13.
        String s = menu.getLabel(st, readInt(d, o + 8), -1);
        o = TileMap.decodeImages(d, o + 13, d[o + 12], im, k);
        GameMenu.setLabel(st, l, s, im[0] == null ? null : im[0][0], align);
        for (int i = 0; i < n; i++) {
            // Each item: kind, 4-byte label id, event, image count, images; a slider adds one
            // byte, a list its options.
            int kind = d[o], ev = d[o + 5];
            s = menu.getLabel(st, readInt(d, o + 1), i);
            o = TileMap.decodeImages(d, o + 7, d[o + 6], im, k);
            if (kind == 4) {
                menu.setSlider(st, l, i, s, im[0], 0, d[o++], ev);
            } else if (kind == 5) {
                Image[] thumb = im[0];
                String[] opts = new String[d[o++]];
                for (int j = 0; j < opts.length; j++, o += 4) {
                    opts[j] = menu.getLabel(st, readInt(d, o), i);
                }
                // With two options and the count byte at p, labels sit at p+1 and p+5 and the
                // option image count at p+9.
                o = TileMap.decodeImages(d, o + 1, d[o], im, k);
                menu.setListItem(st, l, i, s, thumb, opts, im[0], ev);
            } else {
                menu.setImageItem(st, l, i, kind, s, im[0], ev);
            }
        }
        GameMenu.applyStyle(l, style);
        menu.layoutMenu(l);
        menu.setItemData(st, l, 1);
        return l;
    }

    private static int readInt(byte[] d, int o) {
        // Big-endian; only the first byte keeps its sign: bytes 0, 0, 1, 44 give 300.
        return d[o] << 24 | (d[o + 1] & 255) << 16 | (d[o + 2] & 255) << 8 | d[o + 3] & 255;
    }

    public void paint(Graphics g) {
        TileMap m = map;
        if (m == null) {
            return;
        }
        if (step >= 0) {
            // 3 of 4 loading calls gives 75; a change with no calls draws 100 and never divides by
            // zero.
            menu.drawWipe(g, steps == 0 ? 100 : step * 100 / steps);
        } else if (m.activeMenu != null) {
            menu.paintItem(m.currentIndex, g, m.activeMenu);
        } else if (m.currentIndex >= 0) {
            menu.paint(m.currentIndex, g);
        }
    }

    public void onKeyEvent(int key, int type) {
        TileMap m = map;
        // Keys are dropped while a change is pending or before any state is entered; the list sees
        // each key before handleAction.
        if (m == null || m.nextState != -1 || m.currentIndex < 0) {
            return;
        }
        if (m.activeMenu != null) {
            m.activeMenu.onInput(key, type);
        }
        menu.handleAction(m.currentIndex, key, type);
    }
}
