/*
 * Parses a menu-navigation table from a resource and moves between its states on input. load reads
 * big-endian tables: an input-to-state map, flag bytes, an offset table and the starting state. It
 * then decodes slot rows and pair rows at their offsets. handleInput maps an input to a target
 * state and keeps a back-history when recording is on. It also saves the focus of the menu being
 * left and forwards the input to the host GameMenu.
 */
import javax.microedition.lcdui.Image;

public final class TileMap {

    GameMenu host;
    byte[] data;
    private short[] indexMap;
    short[] offsets;
    byte[] flagBytes;
    int currentIndex;
    int nextState;
    MenuList activeMenu;
    short[] links;
    short[] buffer;
    MenuList[] menus;
    short[][] cellSlots;
    short[][] slotRows;
    short[][] pairRows;
    int baseCount;
    int fixedCount;
    int extraCount;
    int totalCount;
    boolean active;
    boolean recording;
    short[] history;
    int historyLen;
    boolean flagC;
    int cursorX;
    int cursorY;
    int frameWidth;
    int frameHeight;
    int frameCount;
    boolean dirty;
    short[] spans;
    byte[] savedFocus;

    public TileMap(int id, GameMenu host2) {
        // Both start at -1. load then overwrites nextState from the data, while currentIndex stays
        // -1.
        this.currentIndex = -1;
        this.nextState = -1;
        load(id, host2);
    }

    private void load(int resId, GameMenu host2) {
        this.host = host2;
        byte[] bs = MainCanvas.readResource(resId);
        this.data = bs;
        // Byte 0 holds the entry count and byte 1 is skipped. Entries are big-endian shorts, so
        // the bytes 1 and 2 give 258.
        int i = bs[0] & 255;
        int offset = 2;
        this.indexMap = new short[i];
        for(int j = 0; j < i; j++) {
            this.indexMap[j] = (short)((bs[offset++] & 255) << 8 | bs[offset++] & 255);
        }

        // Skips one byte before the three section counts.
        offset++;
        this.baseCount = bs[offset++] & 255;
        this.fixedCount = this.baseCount;
        this.extraCount = bs[offset++] & 255;
        this.totalCount = this.fixedCount + this.extraCount;
        int k = bs[offset++] & 255;
        // flagBytes and offsets have one entry per menu state, slot row and pair row, in that
        // order.
        int totalFlags = this.baseCount + this.extraCount + k;
        this.flagBytes = new byte[totalFlags];
        for(int l = 0; l < totalFlags; l++) {
            this.flagBytes[l] = bs[offset++];
        }

        this.offsets = new short[totalFlags];
        for(int i1 = 0; i1 < totalFlags; i1++) {
            this.offsets[i1] = (short)((bs[offset++] & 255) << 8 | bs[offset++] & 255);
        }

        // The final byte is the starting state; offset is not advanced past it.
        this.nextState = bs[offset] & 255;
        this.menus = new MenuList[this.baseCount];
        this.cellSlots = new short[this.baseCount][];
        this.slotRows = new short[this.extraCount][];
        this.pairRows = new short[k][];
        this.savedFocus = new byte[this.baseCount];
        // Slot rows take state indices baseCount..totalCount-1 and pair rows take the indices
        // after them, which matches the offset layout.
        int row = this.baseCount;
        for(int k1 = 0; k1 < this.extraCount; k1++) {
            readRow(row++);
        }

        for(int i2 = 0; i2 < k; i2++) {
            readPairRow(row++);
        }

        // Sized for one entry per state.
        this.history = new short[this.baseCount + k + this.extraCount];
        this.historyLen = 0;
        this.recording = false;
    }

    final boolean isMenuState(int i) {
        if(i >= 0 && i < this.baseCount) {
            return true;
        }
        return false;
    }

    /**
     * Reads i1 records of a big-endian int and a type byte, five bytes each, so 3 records advance
     * offset by 15. Images are built only if some int is not -1 and no type is 2 or 3. In that
     * case type-0 entries are loaded and the rest stay null. outLinks[0] is always left null.
     */
    static int decodeImages(byte[] data, int offset, int i1, Image[][] outImages, Link[] outLinks) {
        outImages[0] = null;
        outLinks[0] = null;
        int[] ints = new int[i1];
        byte[] bytes = new byte[i1];
        boolean byteFlag = false;
        boolean containsIndefinite = false;
        for(int i = 0; i < i1; i++) {
            ints[i] = (data[offset++] & 255) << 24
                | (data[offset++] & 255) << 16
                | (data[offset++] & 255) << 8
                | (data[offset++] & 255);
            containsIndefinite = containsIndefinite | (ints[i] != -1);
            bytes[i] = data[offset++];
            byteFlag = byteFlag | ((bytes[i] == 2) || (bytes[i] == 3));
        }

        if(containsIndefinite && !byteFlag) {
            outImages[0] = new Image[i1];
            for(int j = 0; j < i1; j++) {
                Image img = null;
                if(bytes[j] == 0) {
                    img = MainCanvas.loadImage(ints[j]);
                }
                outImages[0][j] = img;
            }
        }

        return offset;
    }

    final void readRow(int index) {
        byte[] bs = this.data;
        // fixedCount equals baseCount, so state baseCount maps to offsets[baseCount], the first
        // slot row.
        int off = this.offsets[this.baseCount + (index - this.fixedCount)];
        int count = bs[off++] & 255;
        short[] slots = new short[count];
        for(int i = 0; i < count; i++) {
            slots[i] = (short)(bs[off++] & 255);
            // A byte of 255 marks an empty slot and is stored as -1.
            if(slots[i] == 255) {
                slots[i] = -1;
            }
        }

        this.slotRows[index - this.fixedCount] = slots;
    }

    final void readPairRow(int index) {
        byte[] bs = this.data;
        int off = this.offsets[this.baseCount + this.extraCount + (index - this.totalCount)];
        short[] pair = new short[2];
        pair[0] = (short)(bs[off++] & 255);
        pair[1] = (short)(bs[off] & 255);
        if(pair[0] == 255) {
            pair[0] = -1;
        }
        if(pair[1] == 255) {
            pair[1] = -1;
        }
        this.pairRows[index - this.totalCount] = pair;
    }

    /**
     * An input of -1 is ignored and -2 replays the first link. -3 returns to the state on top of
     * the history and pops it. A non-negative value is looked up in indexMap.
     */
    final void handleInput(int i) {
        short s = -1;
        if(this.historyLen > 0) {
            s = this.history[this.historyLen - 1];
        }
        if(i != -1) {
            short s1;
            if(i == -2) {
                if(this.links != null && this.links.length > 0) {
                    handleInput(this.links[0]);
                }
            } else
            if(i == -3) {
                this.active = false;
                this.nextState = s;
                this.historyLen--;
            } else
            if(i >= 0) {
                if((s1 = this.indexMap[i]) != -1) {
                    this.active = true;
                    this.nextState = s1;
                    // Remembers, as a byte, which item was focused in the menu being left.
                    if(this.isMenuState(this.currentIndex)) {
                        this.savedFocus[this.currentIndex] = (byte)this.activeMenu.focusedIndex;
                    }
                    // Moving to the state on top of the history counts as going back, so the
                    // history is popped instead of pushed.
                    if(s == s1) {
                        this.active = false;
                        this.historyLen--;
                    } else
                    if(this.recording) {
                        this.history[this.historyLen++] = (short)this.currentIndex;
                    }
                }
                // The host is told of every non-negative input, even when indexMap maps it to -1.
                this.host.handleSoftKey(i);
            }
        }
    }

    final void releaseMenu(int i) {
        // Does nothing when menu i is not loaded.
        if(this.menus[i] != null) {
            this.menus[i].clearItems();
            this.menus[i] = null;
        }
    }
}
