/**
 * Provides array-backed building blocks for a small game UI: bit sets, a byte buffer with a
 * position and a limit, a grid layout, a growable int list, a scrolling view table, list cursors
 * and a word-wrapping text holder. Each is a plain int[], int[][] or Object[] whose slots these
 * static methods read and write. Around them sit 13-bit fixed-point arithmetic, in-place
 * quicksorts, placeholder substitution and drawing helpers that pass their work to GraphicsUtil.
 * The fixed-point helpers drive the motion code, where approach and approachValue ease the view
 * table and the index accumulator toward their goals. The clip helpers share the static tileStack
 * and tileDepth, so each pushClip must be matched by one popClip. checkFit, drawScrolling and
 * tileArea build their intersected clip in the slot just above the top of that stack.
 */
public final class LayoutUtil {
    // Bit sets keep the bit count at index 0, followed by 32-bit words.
    public static int countBits(int[] arr) {
        int len = arr[0];
        int result = 0;
        // (len - 1 >> 5) + 1 parses as ((len - 1) >> 5) + 1, which is len/32 rounded up: 32 bits
        // need one word, 33 need two, and a size of 0 gives (-1 >> 5) + 1 = 0 words, so an empty
        // set counts 0.
        int words = (len - 1 >> 5) + 1;
        for (int i = 1; i <= words; i++) {
            // Words start at index 1, so the loop runs 1..words inclusive to skip the size slot;
            // unused high bits of the last word are expected to stay clear, because they are
            // counted too.
            result += bitCount(arr[i]);
        }
        return result;
    }

    public static int testBit(int[] arr, int idx) {
        // The word index is idx / 32 plus one for the size slot, and the bit is idx mod 32; for
        // idx 37 this reads bit 5 of arr[2] and returns 0 or 1. idx is not checked against arr[0].
        return arr[(idx >> 5) + 1] >> (idx & 31) & 1;
    }

    public static int[] newBitSet(int size) {
        // One extra element holds the size, and the words start at zero, so the new set is empty;
        // newBitSet(33) allocates 3 ints.
        int[] bits = new int[((size - 1 >> 5) + 1) + 1];
        bits[0] = size;
        return bits;
    }

    /**
     * Returns the lowest set bit index in the whole set, or -1 when every word is zero.
     */
    public static int nextSetBit(int[] arr) {
        int len = arr[0];
        int words = (len - 1 >> 5) + 1;
        for (int wi = 0; wi < words; wi++) {
            // Skips whole zero words first, so only the first non-zero word is scanned bit by bit.
            if (arr[wi + 1] != 0) {
                int base = wi << 5;
                int word = arr[wi + 1];
                int pos = 0;
                while (word != 0) {
                    if ((word & 1) != 0) {
                        // pos is below 32, so OR-ing it with base (wi * 32) equals adding; bit 2
                        // of the second word gives 32 | 2 = 34.
                        return base | pos;
                    }
                    // The unsigned shift feeds in zeros, so a word with bit 31 set still reaches
                    // zero instead of staying negative.
                    word >>>= 1;
                    pos++;
                }
                return -1;
            }
        }
        return -1;
    }

    public static void clearBit(int[] arr, int idx) {
        // Uses the same word and bit addressing as testBit; the size in arr[0] is left unchanged.
        arr[(idx >> 5) + 1] &= ~(1 << (idx & 31));
    }

    public static void setBitRange(int[] arr, int start, int count) {
        // Bits are set one at a time, so a range may cross a word boundary: start 30 with count 4
        // sets bits 30 and 31 of arr[1] and bits 0 and 1 of arr[2]. A count of zero or less sets
        // nothing.
        for (int i = 0; i < count; i++) {
            arr[((start + i) >> 5) + 1] |= 1 << ((start + i) & 31);
        }
    }

    public static void clearAllBits(int[] arr) {
        int len = arr[0];
        // Zeroes only the data words and keeps the size in arr[0], so the set stays usable at the
        // same length.
        int words = (len - 1 >> 5) + 1;
        for (int idx = 1; idx <= words; idx++) {
            arr[idx] = 0;
        }
    }

    public static Object[] newByteBuffer(int capacity) {
        // A buffer is {int[]{position, limit}, byte[] data}; it starts at position 0 with the
        // limit at full capacity, ready for writing.
        return new Object[]{new int[]{0, capacity}, new byte[capacity]};
    }

    public static void setPosition(Object[] buf, int pos) {
        ((int[]) buf[0])[0] = pos;
    }

    private static void setLimit(Object[] buf, int limit) {
        ((int[]) buf[0])[1] = limit;
    }

    /**
     * Returns a flipped or partly read buffer to writing mode: position 0 and limit at the full
     * array length.
     */
    public static void resetBuffer(Object[] buf) {
        setPosition(buf, 0);
        setLimit(buf, ((byte[]) buf[1]).length);
    }

    public static int getPosition(Object[] buf) {
        return ((int[]) buf[0])[0];
    }

    public static void writeBytes(Object[] buf, byte[] data, int count) {
        // Copies from index 0 of data into the backing array at the current position, then moves
        // the position past the copied bytes; the limit is not consulted.
        GameFlow.copyArray(data, 0, (byte[]) buf[1], getPosition(buf), count);
        setPosition(buf, getPosition(buf) + count);
    }

    public static void flipBuffer(Object[] buf) {
        // After writing, the limit becomes the number of bytes written and the position goes back
        // to 0, so reads see exactly that data: write 6 bytes, flip, and remaining() reports 6.
        setLimit(buf, getPosition(buf));
        setPosition(buf, 0);
    }

    public static int remaining(Object[] buf) {
        // Bytes left between the position and the limit; it goes negative if reads run past the
        // limit, since nothing stops them.
        return ((int[]) buf[0])[1] - getPosition(buf);
    }

    private static int advancePosition(Object[] buf) {
        // Post-increment hands back the old position, so readByte and writeByte use the current
        // slot and leave the position on the next one.
        return ((int[]) buf[0])[0]++;
    }

    public static byte readByte(Object[] buf) {
        return ((byte[]) buf[1])[advancePosition(buf)];
    }

    public static void writeByte(Object[] buf, int value) {
        ((byte[]) buf[1])[advancePosition(buf)] = (byte) value;
    }

    public static void readBytes(Object[] buf, byte[] data, int offset, int count) {
        // Reads from the current position and advances it by count, mirroring writeBytes.
        GameFlow.copyArray((byte[]) buf[1], getPosition(buf), data, 0, count);
        setPosition(buf, getPosition(buf) + count);
    }

    public static Object[] newReader(byte[] data) {
        // Wraps the given array itself as the backing store, with position 0 and limit at its
        // length, so the bytes can be read without copying them.
        return new Object[]{new int[]{0, data.length}, data};
    }

    public static short readShort(Object[] buf) {
        // Java evaluates the left operand first, so the first byte read is the high byte
        // (big-endian): 0x12, 0x34 gives 0x1234. Masking with 255 stops sign extension, and the
        // cast back to short keeps the sign, so 0xFF, 0xFE gives -2.
        return (short) (((readByte(buf) & 255) << 8) | (readByte(buf) & 255));
    }

    public static int readInt(Object[] buf) {
        // The top byte needs no mask because shifting it left by 24 pushes any sign-extended bits
        // out of the int.
        return (readByte(buf) << 24) | ((readByte(buf) & 255) << 16) | ((readByte(buf) & 255) << 8) | (readByte(buf) & 255);
    }

    private static byte byteAt(Object[] buf, int pos) {
        return ((byte[]) buf[1])[pos];
    }

    public static short shortAt(Object[] buf, int pos) {
        // Reads at an absolute index and leaves the buffer position unchanged; pos++ only moves
        // the local copy to the low byte.
        return (short) (((byteAt(buf, pos++) & 255) << 8) | (byteAt(buf, pos) & 255));
    }

    public static void writeShort(Object[] buf, int value) {
        // writeByte keeps the low 8 bits of its argument, so value >> 8 stores bits 8 to 15:
        // 0x1234 writes 0x12 and then 0x34, the order readShort expects.
        writeByte(buf, value >> 8);
        writeByte(buf, value);
    }

    private static void setByteAt(Object[] buf, int idx, int value) {
        ((byte[]) buf[1])[idx] = (byte) value;
    }

    public static void setShortAt(Object[] buf, int pos, int value) {
        // The absolute-index counterpart of writeShort, for patching a value into bytes already
        // written, such as a length field, without moving the position.
        setByteAt(buf, pos++, value >> 8);
        setByteAt(buf, pos, value);
    }

    public static void writeInt(Object[] buf, int value) {
        // Big-endian like writeShort, so readInt restores the value.
        writeByte(buf, value >> 24);
        writeByte(buf, value >> 16);
        writeByte(buf, value >> 8);
        writeByte(buf, value);
    }

    public static int[][] newLayout(int numCols, int numRows) {
        // Slots: [0] {column count, row count}; [1] {origin x, origin y, total width, total
        // height}; [2] column widths; [3] row heights; [4] column offsets; [5] row offsets. The
        // offsets and totals are only valid after computeOffsets.
        int[][] layout = new int[6][];
        layout[0] = new int[]{numCols, numRows};
        layout[1] = new int[4];
        layout[2] = new int[numCols];
        layout[3] = new int[numRows];
        layout[4] = new int[numCols];
        layout[5] = new int[numRows];
        return layout;
    }

    public static void setOrigin(int[][] layout, int x, int y) {
        layout[1][0] = x;
        layout[1][1] = y;
    }

    public static void getPlacement(int[][] layout, int[] out, int col, int row) {
        // Gives the cell as {x, y, width, height}, using offsets from the last computeOffsets, so
        // sizes changed since then are not reflected in x and y.
        out[0] = layout[1][0] + layout[4][col];
        out[1] = layout[1][1] + layout[5][row];
        out[2] = layout[2][col];
        out[3] = layout[3][row];
    }

    public static void expandExtent(int[][] layout, int sizeIdx, int idx, int newWidth, int newHeight) {
        // Sizes only grow here, so repeated calls keep the largest width for column 0 and the
        // largest height seen for row idx.
        if (layout[2][0] < newWidth) {
            layout[2][0] = newWidth;
        }
        if (layout[3][idx] < newHeight) {
            layout[3][idx] = newHeight;
        }
    }

    public static void addText(int[][] layout, int idx, String text) {
        // A null text leaves the layout unchanged; otherwise row idx is sized to font 4's height
        // and column 0 to the text's width.
        if (text != null) {
            expandExtent(layout, 0, idx, GraphicsUtil.stringWidth(4, text), GraphicsUtil.fontHeight(4));
        }
    }

    public static void limitWidth(int[][] layout, int maxWidth) {
        // A negative maxWidth means no limit.
        if (maxWidth >= 0 && layout[2][0] > maxWidth) {
            layout[2][0] = maxWidth;
        }
    }

    public static void computeOffsets(int[][] layout) {
        // Pass 0 fills the column offsets from the widths and pass 1 fills the row offsets from
        // the heights; a count of 0 would index -1 and throw.
        for (int i = 0; i < 2; i++) {
            int count = layout[0][i];
            layout[i + 4][0] = 0;
            for (int j = 1; j < count; j++) {
                // Running prefix sums: widths {10, 20, 5} give offsets {0, 10, 30}.
                layout[i + 4][j] = layout[i + 4][j - 1] + layout[i + 2][j - 1];
            }
            // The total is the last offset plus the last size, 30 + 5 = 35 in the example, stored
            // in layout[1][2] or [3].
            layout[1][i + 2] = layout[i + 4][count - 1] + layout[i + 2][count - 1];
        }
    }

    public static int getFirstSize(int[][] layout) {
        return layout[1][2];
    }

    public static int getSecondSize(int[][] layout) {
        return layout[1][3];
    }

    public static void fillBox(int[][] layout, int[] out, int idx) {
        // The box spans the full layout width at row idx: origin x, row y, total width from
        // computeOffsets, and that row's height.
        out[0] = layout[1][0];
        out[1] = layout[1][1] + layout[5][idx];
        out[2] = layout[1][2];
        out[3] = layout[3][idx];
    }

    public static void copyBox(int[][] layout, int[] out) {
        GameFlow.copyArray(layout[1], 0, out, 0, 4);
    }

    public static void layoutSpan(int[][] layout, int[] out, int colStart, int colCount, int rowStart, int rowCount) {
        // Rect covering colCount columns from colStart and rowCount rows from rowStart; counts of
        // 1 or less give just the start cell. With widths {10, 20, 5}, colStart 1 and colCount 2
        // give width 25.
        out[0] = layout[1][0] + layout[4][colStart];
        out[1] = layout[1][1] + layout[5][rowStart];
        out[2] = layout[2][colStart];
        for (int i = 1; i < colCount; i++) {
            out[2] += layout[2][colStart + i];
        }
        out[3] = layout[3][rowStart];
        for (int i = 1; i < rowCount; i++) {
            out[3] += layout[3][rowStart + i];
        }
    }

    public static void setCell(int[][] layout, int direction, int index, int value) {
        // direction 0 sets a column width and 1 a row height; offsets stay stale until
        // computeOffsets runs.
        layout[direction + 2][index] = value;
    }

    public static void distributeSpace(int[][] layout, int direction, int available, int[] weights) {
        // Entries with weight 0 keep their size, and that size is taken off the available space;
        // the other entries share what is left in proportion to their weights.
        int count = layout[0][direction];
        int remaining = available;
        int totalWeight = 0;
        for (int i = 0; i < count; i++) {
            if (weights[i] == 0) {
                remaining -= layout[direction + 2][i];
            } else {
                totalWeight += weights[i];
            }
        }
        for (int i = 0; i < count; i++) {
            if (weights[i] > 0) {
                // Dividing by the weight still unassigned, and taking each portion from remaining,
                // gives the last weighted entry all that is left, so rounding loss never builds
                // up. Example: available 100, a fixed entry of 10, weights {0, 1, 2}: remaining
                // 90, the first gets 90 * 1 / 3 = 30, the second 2 * 60 / 2 = 60, total 100.
                int portion = weights[i] * remaining / totalWeight;
                totalWeight -= weights[i];
                remaining -= portion;
                layout[direction + 2][i] = portion;
            }
        }
        // Sizes changed, so offsets and totals are recomputed at once.
        computeOffsets(layout);
    }

    public static void clearColumn(int[][] layout, int column, int stride) {
        int count = layout[0][0];
        // Sets every column width to zero.
        for (int i = 0; i < count; i++) {
            layout[2][i] = 0;
        }
    }

    public static void distributeExtra(int[][] layout, int numRows, int[] rowWeights, int available) {
        // Spreads spare height over the rows: positive weights share it in proportion, a negative
        // weight adds its magnitude as a fixed amount, and weight 0 adds nothing.
        int count = layout[0][1];
        int totalWeight = 0;
        int usedHeight = 0;
        for (int i = 0; i < count; i++) {
            totalWeight += rowWeights[i];
            usedHeight += layout[3][i];
        }
        int space = available - usedHeight;
        // When the rows already fill or overflow the space, nothing changes and the offsets are
        // not recomputed.
        if (space <= 0) {
            return;
        }
        for (int i = 0; i < count; i++) {
            int add;
            if (rowWeights[i] > 0) {
                // Same shrinking-denominator split as distributeSpace: with 30 spare and weights
                // {1, 0, 2}, row 0 gets 10, row 1 gets 0 and row 2 gets the last 20.
                add = space * rowWeights[i] / totalWeight;
                totalWeight -= rowWeights[i];
            } else {
                add = -rowWeights[i];
            }
            layout[3][i] += add;
            space -= add;
        }
        computeOffsets(layout);
    }

    public static int[][] newStore() {
        // A store is {{count}, items}, starting empty with room for 4 items.
        return new int[][]{{0}, new int[4]};
    }

    private static void extendCount(int[][] store, int delta) {
        // The count moves first; only growth can reallocate, and shrinking keeps the array.
        store[0][0] += delta;
        if (delta > 0) {
            int len = store[0][0];
            int cap = store[1].length;
            if (len > cap) {
                int newCap = cap;
                // Capacity doubles until it holds the new count: 4 grows to 8 for 5 items and to
                // 32 for 17.
                while (newCap < len) {
                    newCap <<= 1;
                }
                int[] grown = new int[newCap];
                GameFlow.copyArray(store[1], 0, grown, 0, store[1].length);
                store[1] = grown;
            }
        }
    }

    public static void fillSequence(int[][] store, int count) {
        // Resets the count, then appends 0..count-1, so the store holds that sequence in order.
        store[0][0] = 0;
        for (int i = 0; i < count; i++) {
            extendCount(store, 1);
            store[1][store[0][0] - 1] = i;
        }
    }

    public static void shuffleItems(int[][] store) {
        int[] items = store[1];
        int count = store[0][0];
        for (int i = 0; i < count - 1; i++) {
            // Each position i swaps with itself or a later position picked by
            // GameFlow.randomInt(count - i), the forward Fisher–Yates pattern; the last item has
            // no later partner, so the loop stops one short.
            int j = i + GameFlow.randomInt(count - i);
            int temp = items[i];
            items[i] = items[j];
            items[j] = temp;
        }
    }

    /**
     * A positive count opens count slots at start by moving the tail right; a negative count
     * closes -count slots at start by moving the tail left.
     */
    private static void removeRange(int[][] store, int start, int count) {
        int oldLen = store[0][0];
        // The count, and the capacity when needed, grow before the copy so that the shifted tail
        // fits: {a, b, c} with start 1 and count 1 becomes {a, b, b, c}, and the caller overwrites
        // slot 1.
        extendCount(store, count);
        if (count >= 0) {
            GameFlow.copyArray(store[1], start, store[1], start + count, oldLen - start);
        } else {
            GameFlow.copyArray(store[1], start - count, store[1], start, oldLen - start + count);
        }
    }

    public static int removeAt(int[][] store, int idx) {
        // Takes the first item, then closes its slot so the rest move down one.
        int value = store[1][0];
        removeRange(store, 0, -1);
        return value;
    }

    public static int storeSize(int[][] store) {
        return store[0][0];
    }

    public static void insertAt(int[][] store, int pos, int value) {
        // A negative pos counts from the end: -1 with 3 items becomes 2, placing the value before
        // the last item.
        if (pos < 0) {
            pos = store[0][0] + pos;
        }
        removeRange(store, pos, 1);
        store[1][pos] = value;
    }

    private static int getLength(Object[] buf) {
        // Reads the int count in slot 0 of buf[0]; wrapText uses it for its list of lines.
        return ((int[]) buf[0])[0];
    }

    public static char[] getChars(Object[] buf) {
        // A text holder is {String template, char[] working copy, Character fill}.
        return (char[]) buf[1];
    }

    private static char getFillChar(Object[] buf) {
        return ((Character) buf[2]).charValue();
    }

    public static void formatNumber(Object[] buf, char fill, int value) {
        // Digits go into the working copy wherever the template holds '0'; the places left of the
        // number get the holder's stored fill character.
        writeNumber((char[]) buf[1], (String) buf[0], '0', value, getFillChar(buf));
    }

    public static Object[] newText(String text) {
        // toCharArray makes a separate array, so writes into it leave the template unchanged and
        // later formatNumber calls can check the placeholder positions against the original. The
        // fill starts as a space.
        return new Object[]{text, text.toCharArray(), new Character(' ')};
    }

    public static int indexOfFill(Object[] buf) {
        char[] text = (char[]) buf[1];
        char fill = getFillChar(buf);
        int i = 0;
        // The loop has no end check, so at least one character must differ from the fill
        // character.
        while (text[i] == fill) {
            i++;
        }
        return i;
    }

    public static int measureFrom(Object[] buf, int startOffset) {
        char[] text = (char[]) buf[1];
        // Measures from the first non-fill character to the end, so leading padding does not count
        // toward the width.
        return GraphicsUtil.charsWidth(startOffset, text, indexOfFill(buf), text.length);
    }

    public static int[][] newTable() {
        // Slots: [0] the shown position, which approachTarget moves toward [1] the goal; [2] the
        // allowed range {min x, min y, span x, span y}; [3] the view rect; [4] the content size.
        // [0], [1] and [2] are in 13-bit fixed point.
        int[][] table = new int[5][];
        table[0] = new int[2];
        table[1] = new int[2];
        table[2] = new int[4];
        table[3] = new int[4];
        table[4] = new int[2];
        return table;
    }

    public static void centerOn(int[][] table, int[] rect) {
        int midX = rect[0] + (rect[2] >> 1);
        int midY = rect[1] + (rect[3] >> 1);
        // The goal puts the rect's centre at the middle of the view: rect {100, 40, 20, 10} has
        // centre (110, 45), and an 80x60 view gives the goal (70, 15).
        table[1][0] = midX - (table[3][2] >> 1);
        table[1][1] = midY - (table[3][3] >> 1);
        // Converted to fixed point before clamping because the range in table[2] is stored shifted
        // by 13 too.
        table[1][0] <<= 13;
        table[1][1] <<= 13;
        clampToRange(table[1], table[2]);
    }

    public static void stepPosition(int[][] table, int speed) {
        // speed is in whole pixels and only the goal's y moves; the clamp keeps it within the
        // range.
        table[1][1] += toFixed(speed);
        clampToRange(table[1], table[2]);
    }

    public static int getDirectionFlags(int[][] table) {
        int flags = 0;
        for (int i = 0; i < 2; i++) {
            if (table[1][i] > table[2][i]) {
                // Per axis i, bit 2i is set when the goal is above its minimum and bit 2i + 1 when
                // it is below its maximum, so x uses values 1 and 2 and y uses 4 and 8. A goal at
                // the x minimum and mid y gives 2 | 4 | 8 = 14.
                flags |= 1 << (i << 1);
            }
            if (table[1][i] < table[2][i] + table[2][i + 2]) {
                flags |= 2 << (i << 1);
            }
        }
        return flags;
    }

    public static void setExtents(int[][] table, int maxX, int maxY) {
        table[4][0] = maxX;
        table[4][1] = maxY;
        for (int i = 0; i < 2; i++) {
            // span is the content size minus the view size along that axis.
            int span = table[4][i] - table[3][i + 2];
            if (span < 0) {
                // Content smaller than the view collapses the range to the single point span / 2,
                // a negative offset: content 60 in a view 100 gives -20, and getBounds then places
                // the content 20 pixels in, centred.
                table[2][i] = span >> 1;
                table[2][i + 2] = 0;
            } else {
                table[2][i] = 0;
                table[2][i + 2] = span;
            }
            table[2][i] <<= 13;
            table[2][i + 2] <<= 13;
            // The goal starts at the range minimum.
            table[1][i] = table[2][i];
        }
        // The shown position is copied from the goal so that setting extents jumps there instead
        // of animating.
        table[0][0] = table[1][0];
        table[0][1] = table[1][1];
    }

    public static int[] getViewRect(int[][] table) {
        // Returns the table's own array, so writes into it change the view rect.
        return table[3];
    }

    public static int[] getBounds(int[][] table, int[] outRect) {
        // The content's screen rect is the view origin minus the whole-pixel part of the shown
        // position, and its size is the content size.
        outRect[0] = table[3][0] - shiftDown13(table[0][0]);
        outRect[1] = table[3][1] - shiftDown13(table[0][1]);
        outRect[2] = table[4][0];
        outRect[3] = table[4][1];
        return outRect;
    }

    public static void approachTarget(int[][] table, int factor) {
        // Passing 8192 (1.0) as dec makes the largest axis move at least about one whole pixel per
        // call on top of the factor fraction; see approach.
        approach(table[0], table[1], factor, 8192);
    }

    public static int getValue(int[] acc) {
        // The accumulator array is {count, index, fixed-point index}; slot 2 trails slot 1 for
        // smooth animation.
        return acc[1];
    }

    public static void setValue(int[] acc, int value) {
        acc[1] = value;
        // Sets both slots together, so no easing follows a direct set.
        acc[2] = value << 13;
    }

    public static boolean moveBy(int[] acc, int direction) {
        if (direction == 0) {
            return false;
        }
        int newVal = acc[1] + direction;
        // Moves that would leave [0, count) return false and leave the index as it was; direction
        // 0 returns false too.
        if (newVal < 0 || newVal >= acc[0]) {
            return false;
        }
        acc[1] = newVal;
        return true;
    }

    public static int getAccumulator(int[] acc) {
        return acc[2];
    }

    public static void updateAccumulator(int[] acc) {
        // Eases the fixed-point value toward the index by about a sixteenth of the gap plus 512
        // per call, snapping once that step reaches the index.
        acc[2] = approachValue(acc[2], toFixed(acc[1]), 512, 512);
    }

    public static int[] newCursor(int limit) {
        // A cursor is {limit, position, fixed-point scroll offset, bit mask of blocked positions},
        // all starting at 0 except the limit.
        int[] cursor = new int[4];
        cursor[0] = limit;
        return cursor;
    }

    public static int getCapacity(int[] cursor) {
        return cursor[0];
    }

    public static void setCapacity(int[] cursor, int limit) {
        cursor[0] = limit;
    }

    public static void clearFlags(int[] cursor) {
        cursor[3] = 0;
    }

    public static void setFlag(int[] cursor, int bit) {
        // The mask is one int and Java shifts take bit mod 32, so only positions 0 to 31 can be
        // marked separately.
        cursor[3] |= 1 << bit;
    }

    public static boolean seekNextFree(int[] cursor, int direction) {
        if (direction == 0) {
            return false;
        }
        int limit = cursor[0];
        int pos = cursor[1];
        // Starts one step from the current position and keeps stepping over blocked positions.
        // From 1 going +1 with position 2 blocked and limit 5, it lands on 3. If it leaves the
        // range, it returns false and the position is kept.
        pos += direction;
        while (pos >= 0 && pos < limit) {
            if ((cursor[3] & (1 << pos)) == 0) {
                cursor[1] = pos;
                return true;
            }
            pos += direction;
        }
        return false;
    }

    public static int edgeFlags(int[] cursor) {
        int pos = cursor[1];
        // 5 sets bits 0 and 2 when the cursor is not on the first entry, and 10 sets bits 1 and 3
        // when it is not on the last, the bit positions getDirectionFlags uses for its two axes.
        int up = pos > 0 ? 5 : 0;
        int down = pos < cursor[0] - 1 ? 10 : 0;
        return up | down;
    }

    public static boolean advanceWrapping(int[] cursor, int direction) {
        if (direction == 0) {
            return false;
        }
        int limit = cursor[0];
        // Only one wrap is handled, so the step must not exceed the limit.
        int next = cursor[1] + direction;
        if (next < 0) {
            next += limit;
            // When the index wraps, the scroll offset shifts by the whole list length the other
            // way, so an animation easing toward the new index stays continuous: limit 5 going
            // back from 0 gives index 4 and adds 5 << 13.
            cursor[2] += limit << 13;
        } else if (next >= limit) {
            next -= limit;
            cursor[2] -= limit << 13;
        }
        cursor[1] = next;
        return true;
    }

    public static void clearFlagBytes(byte[] arr, byte value) {
        for (int i = arr.length; --i >= 0;) {
            // -17 is ~16, so each byte loses only the bit with value 16 and keeps its other bits.
            arr[i] = (byte) (arr[i] & -17);
        }
    }

    public static int indexOfShort(short[] arr, int value, int start) {
        int len = arr.length;
        // Linear scan from start; -1 when no match follows.
        for (int i = start; i < len; i++) {
            if (arr[i] == value) {
                return i;
            }
        }
        return -1;
    }

    public static int indexOfInt(int[] arr, int count, int value, int start) {
        int len = arr.length;
        for (int i = 0; i < len; i++) {
            if (arr[i] == count) {
                return i;
            }
        }
        return -1;
    }

    public static int bitCount(int value) {
        int count = 0;
        // The unsigned shift makes negative values terminate; -1 counts 32.
        while (value != 0) {
            if ((value & 1) != 0) {
                count++;
            }
            value >>>= 1;
        }
        return count;
    }

    public static int blendColor(int color1, int color2, int ratio) {
        int inv = 256 - ratio;
        // Red and blue share one multiply because their 8-bit fields are 16 bits apart, leaving
        // room for each 16-bit product, and green is done separately. Masking keeps each product's
        // high byte, and >> 8 puts them back in place. ratio is color2's weight out of 256, so
        // 0x000000 and 0xFF00FF at 128 give 0x7F007F.
        return (((color1 & 0xff00ff) * inv + (color2 & 0xff00ff) * ratio) & ~0xff00ff | (((color1 & 0xff00) * inv + (color2 & 0xff00) * ratio) & 0xff0000)) >> 8;
    }

    public static int interpolate(int[] arr, int position, int total) {
        int last = arr.length - 1;
        // At or past the end it returns the last stop, which also keeps i + 1 below the length.
        if (position >= total) {
            return arr[last];
        }
        // The position is scaled to stop units with 8 fractional bits: 3 stops (last 2), position
        // 3 of 4 gives 1536 / 4 = 384, so i = 1 with fraction 128, halfway between stops 1 and 2.
        int scaled = (position * last << 8) / total;
        int i = scaled >> 8;
        return blendColor(arr[i], arr[i + 1], scaled & 255);
    }

    private static void loadDefaults(int[] out) {
        out[0] = GraphicsUtil.getClipX();
        out[1] = GraphicsUtil.getClipY();
        out[2] = GraphicsUtil.getClipWidth();
        out[3] = GraphicsUtil.getClipHeight();
    }

    public static boolean checkFit(int[] rect) {
        // Intersects the current clip with rect in the slot above the top of the stack, without
        // pushing. The result stays there for a later applyClip, and false means it is empty on
        // some axis.
        int[] bounds = tileStack[tileDepth];
        loadDefaults(bounds);
        for (int i = 0; i < 2; i++) {
            int left = rect[i];
            int width = rect[i + 2];
            // right is the amount the clip extends past rect's far edge, trimmed off the size;
            // shrink is the amount rect starts after the clip, moved into the start. With clip x 0
            // width 100 and rect x 80 width 50, the result is x 80 width 20.
            int right = bounds[i] + bounds[i + 2] - (left + width);
            if (right > 0) {
                bounds[i + 2] -= right;
            }
            int shrink = left - bounds[i];
            if (shrink > 0) {
                bounds[i] += shrink;
                bounds[i + 2] -= shrink;
            }
            if (bounds[i + 2] <= 0) {
                return false;
            }
        }
        return true;
    }

    public static void drawAt(int id, int[] src, int x, int y, int w, int h) {
        int dstW;
        int dstH;
        if (src == null) {
            dstW = GraphicsUtil.getScreenWidth();
            dstH = GraphicsUtil.getScreenHeight();
        } else {
            x += src[0];
            y += src[1];
            dstW = src[2];
            dstH = src[3];
        }
        // w and h are 13-bit fractions of the spare room: 0 aligns left or top, 4096 centres and
        // 8192 aligns right or bottom. Area width 100 with image width 20 at 4096 offsets by 80 *
        // 4096 >> 13 = 40.
        int ox = x + ((dstW - GraphicsUtil.getImageWidth(id)) * w >> 13);
        int oy = y + ((dstH - GraphicsUtil.getImageHeight(id)) * h >> 13);
        GraphicsUtil.drawImage(id, ox, oy);
    }

    public static void fillArea(int[] rect) {
        GraphicsUtil.fillArea(rect[0], rect[1], rect[2], rect[3]);
    }

    public static void drawLine(int x1, int y1, int x2, int y2, int thickness) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        // A zero-length line draws nothing, and this check also keeps steps, the divisor,
        // non-zero.
        if (dx == 0 && dy == 0) {
            return;
        }
        // Stepping along the longer axis moves each axis at most one pixel per step, and steps + 1
        // stamps cover both end points: (0,0) to (4,2) takes 5 stamps with y rising half a pixel
        // each.
        int steps = max(abs(dx), abs(dy));
        int stepX = (dx << 13) / steps;
        int stepY = (dy << 13) / steps;
        // Parsed as (x1 - thickness / 2) << 13, which centres each square stamp on the line in
        // fixed point.
        int curX = x1 - (thickness >> 1) << 13;
        int curY = y1 - (thickness >> 1) << 13;
        for (int i = steps; i >= 0; i--) {
            GraphicsUtil.fillArea(curX >> 13, curY >> 13, thickness, thickness);
            curX += stepX;
            curY += stepY;
        }
    }

    public static int maxWidth(int sizeIdx, String[] labels) {
        int max = 0;
        // Widest non-null label in font 1; an empty or all-null array gives 0.
        for (int i = labels.length; --i >= 0;) {
            if (labels[i] != null) {
                int width = GraphicsUtil.stringWidth(1, labels[i]);
                if (max < width) {
                    max = width;
                }
            }
        }
        return max;
    }

    public static void fillRect(int id, int x, int y, int color) {
        // a fully opaque colour means no background is filled
        if ((color & -16777216) != -16777216) {
            GraphicsUtil.setColor(color);
            GraphicsUtil.fillArea(x, y, GraphicsUtil.getImageWidth(id), GraphicsUtil.getImageHeight(id));
        }
        // The image is drawn whether or not the background was filled.
        GraphicsUtil.drawImage(id, x, y);
    }

    public static void drawTransformed(int id, int[] src, int x, int y, int w, int h, int color) {
        int dstW;
        int dstH;
        if (src == null) {
            dstW = GraphicsUtil.getScreenWidth();
            dstH = GraphicsUtil.getScreenHeight();
        } else {
            x += src[0];
            y += src[1];
            dstW = src[2];
            dstH = src[3];
        }
        // Same alignment rule as drawAt, then the image is drawn with an optional background fill.
        int ox = x + ((dstW - GraphicsUtil.getImageWidth(id)) * w >> 13);
        int oy = y + ((dstH - GraphicsUtil.getImageHeight(id)) * h >> 13);
        fillRect(id, ox, oy, color);
    }

    public static int measureChars(int id, char[] text, int color, int height, char start) {
        int width = 0;
        // Sums the font-2 widths of text[color] through text[height - 1]; spaces add nothing.
        while (color < height) {
            char ch = text[color++];
            if (ch != ' ') {
                width += GraphicsUtil.charWidth(2, ch);
            }
        }
        return width;
    }

    public static void drawChars(int target, char[] ref, int start, int end, int y) {
        while (start < end) {
            // Spaces are neither drawn nor counted; each drawn character adds its width to the
            // running y passed to GraphicsUtil.drawChar.
            char ch = ref[start++];
            if (ch != ' ') {
                GraphicsUtil.drawChar(2, ch, y, 0);
                y += GraphicsUtil.charWidth(2, ch);
            }
        }
    }

    public static void applyClip(int[] rect) {
        GraphicsUtil.applyClip(rect[0], rect[1], rect[2], rect[3]);
    }

    public static void popClip() {
        // Restores the clip saved by the matching pushClip; popping more often than pushing drives
        // the depth below zero and throws.
        applyClip(tileStack[--tileDepth]);
    }

    public static int[] pushClip() {
        // The stack holds four rectangles; a fifth push, or scratch use of the slot above a full
        // stack, throws ArrayIndexOutOfBoundsException.
        int[] saved = tileStack[tileDepth++];
        loadDefaults(saved);
        return saved;
    }

    public static void drawScrolling(int id, String text, int[] bounds, int startPos, int color, int centerY, int scrollSpeed, int frame) {
        int width = bounds[2];
        int height = bounds[3];
        int x = 0 + bounds[0];
        // scrollSpeed is a 13-bit fraction that sets the text's vertical place in bounds, as in
        // drawAt: 4096 centres it.
        int y = 0 + bounds[1] + ((height - GraphicsUtil.fontHeight(id)) * scrollSpeed >> 13);
        int textLen = GraphicsUtil.stringWidth(id, text);
        // Text wider than bounds is clipped and scrolled; narrower text is centred with no clip
        // change.
        if (textLen > width) {
            int[] saved = pushClip();
            int[] state = tileStack[tileDepth];
            // The saved clip is copied into the next slot and narrowed there to the bounds, the
            // same trim as checkFit.
            GameFlow.copyArray(saved, 0, state, 0, 4);
            int diff = state[0] + state[2] - (x + width);
            if (diff > 0) {
                state[2] -= diff;
            }
            int diff2 = x - state[0];
            if (diff2 > 0) {
                state[0] += diff2;
                state[2] -= diff2;
            }
            boolean fits = state[2] > 0;
            if (fits) {
                applyClip(state);
            } else {
                // When the intersection is empty, dropping the depth undoes the push; the clip was
                // never changed, so nothing is restored and nothing is drawn.
                tileDepth--;
            }
            if (fits) {
                // text scrolls back and forth, pausing 1000 ms at each end
                int total = 3000 * (textLen - width) / GraphicsUtil.getScreenWidth() + 1000;
                // The cycle lasts 2 * total, and its second half is folded back so the text
                // returns. Overflow 60 on a 240-wide screen gives total 1750: frame 1375 shifts 60
                // * 375 / 750 = 30 pixels, and frames 1750 to 2750 fold to at least 1750 and clamp
                // to total, holding the full 60-pixel shift.
                int wrap = frame % (total << 1);
                if (wrap > total) {
                    wrap = (total << 1) + 1000 - wrap;
                }
                if (wrap > 1000) {
                    if (wrap > total) {
                        wrap = total;
                    }
                    x -= (textLen - width) * (wrap - 1000) / (total - 1000);
                }
                GraphicsUtil.drawString(id, text, x, y);
                popClip();
            }
        } else {
            // (spare << 12) >> 13 is half the spare width, which centres the text.
            GraphicsUtil.drawString(id, text, x + (((width - textLen) << 12) >> 13), y);
        }
    }

    public static int measureString(String text, int value, int height, int maxChars) {
        // Returns half of height minus the font-3 width of text, the offset that centres it: 100
        // and 40 give 30.
        return (height - GraphicsUtil.stringWidth(3, text) << 12) >> 13;
    }

    public static void tileArea(int id, int[] dst) {
        int dstTileW = GraphicsUtil.getImageWidth(id);
        int dstTileH = GraphicsUtil.getImageHeight(id);
        int left = dst[0];
        int top = dst[1];
        int width = dst[2];
        int height = dst[3];
        int[] saved = pushClip();
        int[] state = tileStack[tileDepth];
        GameFlow.copyArray(saved, 0, state, 0, 4);
        boolean fits = true;
        // Each axis goes through the same clip trim as checkFit, on the slot above the saved clip.
        for (int i = 0; i < 2; i++) {
            int pos = i == 0 ? left : top;
            int size = i == 0 ? width : height;
            int right = state[i] + state[i + 2] - (pos + size);
            if (right > 0) {
                state[i + 2] -= right;
            }
            int shrink = pos - state[i];
            if (shrink > 0) {
                state[i] += shrink;
                state[i + 2] -= shrink;
            }
            if (state[i + 2] <= 0) {
                fits = false;
                // An empty intersection undoes the push and skips drawing without touching the
                // clip.
                tileDepth--;
                break;
            }
        }
        if (fits) {
            applyClip(state);
            int rowEnd = dst[1] + dst[3];
            int colEnd = dst[0] + dst[2];
            // Tiles start at dst's top-left corner, and the last row and column may overhang,
            // which the clip applied above cuts off.
            for (int row = dst[1]; row < rowEnd; row += dstTileH) {
                for (int col = dst[0]; col < colEnd; col += dstTileW) {
                    GraphicsUtil.drawImage(id, col, row);
                }
            }
            popClip();
        }
    }

    public static int keyDirectionX(int key) {
        // Maps one key code to -1, one to 1 and any other to 0.
        if (key == 52) {
            return -1;
        }
        return key == 54 ? 1 : 0;
    }

    public static int keyDirectionY(int key) {
        if (key == 50) {
            return -1;
        }
        return key == 56 ? 1 : 0;
    }

    public static boolean isSpecialMode(int mode) {
        return mode == 0 || mode == 2;
    }

    public static final int max(int a, int b) {
        return a > b ? a : b;
    }

    public static final int min(int a, int b) {
        return a < b ? a : b;
    }

    private static int abs(int value) {
        return value < 0 ? -value : value;
    }

    public static final int sign(int value) {
        if (value == 0) {
            return 0;
        }
        return value < 0 ? -1 : 1;
    }

    public static int isqrt(int value) {
        if (value == 0) {
            return 0;
        }
        // Newton's method for the integer square root, starting at (value + 1) / 2 and stopping as
        // soon as a new guess stops decreasing. For 16 the guesses are 8, 5, 4 and it returns 4;
        // for 10 they are 5, 3 and it returns 3.
        int guess = value + 1 >> 1;
        while (true) {
            int next = guess + (value + 1) / guess >> 1;
            if (next >= guess) {
                return guess;
            }
            guess = next;
        }
    }

    public static final int clamp(int value, int hi) {
        // Limits value to [0, hi].
        if (value < 0) {
            return 0;
        }
        return value > hi ? hi : value;
    }

    public static final int mod(int a, int b) {
        int m = a % b;
        // Java's % keeps the sign of a, so a positive b is added back: mod(-3, 5) gives 2 where -3
        // % 5 gives -3.
        if (m < 0) {
            return m + b;
        }
        return m;
    }

    public static final int clampRange(int value, int lo, int hi) {
        // lo is checked first, so if lo exceeds hi, values below lo still return lo.
        if (value < lo) {
            return lo;
        }
        return value > hi ? hi : value;
    }

    public static int findFlagged(byte[] arr, int sizeIdx, int mask) {
        int count = 0;
        // Two passes over the first 400 entries: count those with the bit of value 16 set, then
        // return the one in the place GameFlow.randomInt chose, so each flagged entry can be
        // picked; arr needs at least 400 elements.
        for (int i = 0; i < 400; i++) {
            if ((arr[i] & 16) == 16) {
                count++;
            }
        }
        int pick = GameFlow.randomInt(count);
        for (int i = 0; i < 400; i++) {
            if ((arr[i] & 16) == 16) {
                if (pick == 0) {
                    return i;
                }
                pick--;
            }
        }
        return -1;
    }

    public static String formatUnsigned(int sizeIdx, int value) {
        // Every "%0U" in resource string 89 becomes the decimal value.
        StringBuffer sb = new StringBuffer(ResourceTables.getString(89));
        replaceWithInt(sb, "%0U", value);
        return sb.toString();
    }

    public static String formatTwoValues(int sizeIdx, int a, int b) {
        // "%0U" gets a and "%1U" gets b, each at every place it occurs.
        StringBuffer sb = new StringBuffer(ResourceTables.getString(87));
        replaceWithInt(sb, "%0U", a);
        replaceWithInt(sb, "%1U", b);
        return sb.toString();
    }

    public static String formatString(int id, String value) {
        StringBuffer sb = new StringBuffer(ResourceTables.getString(id));
        // Every "%0U" in resource string id becomes value.
        replaceAll(sb, "%0U", value);
        return sb.toString();
    }

    public static int maxLength(int id, int limit, int count) {
        int max = 0;
        // Widest of the 11 resource strings 28 to 38 in font 1.
        for (int i = 0; i < 11; i++) {
            int w = GraphicsUtil.stringWidth(1, ResourceTables.getString(i + 28));
            if (w > max) {
                max = w;
            }
        }
        return max;
    }

    public static final void sortShorts(short[] arr, int lo, int hi) {
        // Quicksort of arr[lo..hi] inclusive, using arr[lo] as the pivot: i skips values no
        // greater than the pivot, j skips greater ones, and out-of-place pairs are swapped. Then
        // the pivot goes to j, the last slot holding a value no greater than it. {3, 1, 4, 2}
        // becomes {2, 1, 3, 4} before the two halves are sorted.
        if (lo < hi) {
            int i = lo + 1;
            int j = hi;
            short pivot = arr[lo];
            while (true) {
                while (i <= hi && arr[i] <= pivot) {
                    i++;
                }
                while (j > lo && arr[j] > pivot) {
                    j--;
                }
                if (i >= j) {
                    break;
                }
                short temp = arr[i];
                arr[i] = arr[j];
                arr[j] = temp;
            }
            arr[lo] = arr[j];
            arr[j] = pivot;
            sortShorts(arr, lo, j - 1);
            sortShorts(arr, j + 1, hi);
        }
    }

    public static final void sortInts(int[] arr, int[] data, int lo, int hi) {
        if (lo < hi) {
            int i = lo + 1;
            int j = hi;
            int pivot = arr[lo];
            while (true) {
                while (i <= hi && arr[i] <= pivot) {
                    i++;
                }
                while (j > lo && arr[j] > pivot) {
                    j--;
                }
                if (i >= j) {
                    break;
                }
                int temp = arr[i];
                arr[i] = arr[j];
                arr[j] = temp;
                // data, when present, gets the same swaps as arr, so a parallel array follows its
                // keys; null sorts the keys alone.
                if (data != null) {
                    int tempData = data[i];
                    data[i] = data[j];
                    data[j] = tempData;
                }
            }
            arr[lo] = arr[j];
            arr[j] = pivot;
            if (data != null) {
                int tempData = data[lo];
                data[lo] = data[j];
                data[j] = tempData;
            }
            sortInts(arr, data, lo, j - 1);
            sortInts(arr, data, j + 1, hi);
        }
    }

    public static void sortRows(int[] arr, int[] scratch, int lo, int hi) {
        if (lo < hi) {
            // arr holds rows of scratch.length ints, sorted by each row's first int; lo and hi are
            // row indices, and scratch holds one row during each three-copy swap. With stride 2,
            // {5, x, 3, y} becomes {3, y, 5, x}.
            int stride = scratch.length;
            int i = lo + 1;
            int j = hi;
            int pivot = arr[lo * stride];
            while (true) {
                while (i <= hi && arr[i * stride] <= pivot) {
                    i++;
                }
                while (j > lo && arr[j * stride] > pivot) {
                    j--;
                }
                if (i >= j) {
                    break;
                }
                GameFlow.copyArray(arr, i * stride, scratch, 0, stride);
                GameFlow.copyArray(arr, j * stride, arr, i * stride, stride);
                GameFlow.copyArray(scratch, 0, arr, j * stride, stride);
            }
            GameFlow.copyArray(arr, lo * stride, scratch, 0, stride);
            GameFlow.copyArray(arr, j * stride, arr, lo * stride, stride);
            GameFlow.copyArray(scratch, 0, arr, j * stride, stride);
            sortRows(arr, scratch, lo, j - 1);
            sortRows(arr, scratch, j + 1, hi);
        }
    }

    public static void replaceAll(StringBuffer sb, String search, String replace) {
        while (true) {
            String text = search;
            int tl = text.length();
            int found = -1;
            // Each pass searches again from the start by direct character comparison; max is the
            // last place a full match can begin, so a search longer than the text finds nothing.
            int max = sb.length() - tl + 1;
            int i = 0;
            while (true) {
                if (i < max) {
                    int j = 0;
                    while (j < tl && sb.charAt(i + j) == text.charAt(j)) {
                        j++;
                    }
                    if (j != tl) {
                        i++;
                    } else {
                        found = i;
                        break;
                    }
                } else {
                    break;
                }
            }
            int idx = found;
            if (idx >= 0) {
                // Replaces the first match, then loops to look for the next; "a%0Ub%0U" with "7"
                // becomes "a7b7" after two passes.
                sb.delete(idx, idx + search.length());
                sb.insert(idx, replace);
            } else {
                return;
            }
        }
    }

    public static void replaceWithInt(StringBuffer sb, String search, int value) {
        replaceAll(sb, search, Integer.toString(value));
    }

    public static void writeNumber(char[] ref, String src, char placeholder, int value, char fill) {
        int len = src.length();
        int i = len - 1;
        // Walks the template right to left, giving each placeholder the next lowest digit; other
        // characters in ref are left as they are.
        while (i >= 0) {
            if (src.charAt(i) == placeholder) {
                ref[i] = (char) (48 + (value % 10));
                value /= 10;
                // The test comes after the digit is written, so a value of 0 still shows one '0'.
                // The i-- here is needed because break skips the one at the end of the loop.
                if (value == 0) {
                    i--;
                    break;
                }
            }
            i--;
        }
        // The placeholders left of the number get the fill: template "000" with 42 and a space
        // fill gives " 42". Digits beyond the placeholders are dropped.
        while (i >= 0) {
            if (src.charAt(i) == placeholder) {
                ref[i] = fill;
            }
            i--;
        }
    }

    public static void adjustLeft(int[] rect, int extra, int newWidth) {
        // Narrows the rect to newWidth around its centre, only when it is wider.
        int diff = rect[2] - newWidth;
        if (diff > 0) {
            rect[2] -= diff;
            rect[0] += diff >> 1;
        }
    }

    public static void adjustRect(int[] rect, int h, int v) {
        // Widens the rect by h on the left and v on the right, moves its top down 2 and takes 6
        // off its height.
        rect[0] -= h;
        rect[2] += h + v;
        rect[1] -= -2;
        rect[3] -= 6;
    }

    public static void shiftEdge(int[] rect, int amount, int edge) {
        // edge 0 works on x and width, 1 on y and height; the rect grows by amount on both sides
        // and keeps its centre: x 10 width 20 with amount 3 becomes x 7 width 26.
        rect[edge] -= amount;
        rect[edge + 2] += amount << 1;
    }

    public static void scaleBox(int[] rect, int extraW, int extraH, int speed) {
        // Width and height become extraW and extraH. x moves by the change times the fraction
        // speed, and y by half the change: width 100 to 60 at speed 4096 moves x right by 20.
        int hDiff = rect[2] - extraW;
        rect[2] -= hDiff;
        rect[0] += hDiff * speed >> 13;
        int vDiff = rect[3] - extraH;
        rect[3] -= vDiff;
        rect[1] += (vDiff << 12) >> 13;
    }

    public static int squaredDistance(int[] a, int[] b) {
        int dx = a[0] - b[0];
        int dy = a[1] - b[1];
        // Squared, so distances can be compared without a square root.
        return dx * dx + dy * dy;
    }

    public static void copyPoint(int[] dst, int[] src) {
        dst[0] = src[0];
        dst[1] = src[1];
    }

    public static void subtractFrom(int[] dst, int[] src) {
        // Subtracts element by element over dst's length, so src must be at least as long.
        int i = dst.length;
        while (true) {
            i--;
            if (i < 0) {
                return;
            }
            dst[i] = dst[i] - src[i];
        }
    }

    public static final int maxOf(int[] arr) {
        // An empty array returns Integer.MIN_VALUE.
        int max = Integer.MIN_VALUE;
        for (int i = arr.length; --i >= 0;) {
            if (arr[i] > max) {
                max = arr[i];
            }
        }
        return max;
    }

    public static final void approach(int[] target, int[] source, int inc, int dec) {
        int absDelta;
        int maxDelta = 0;
        int len = target.length;
        for (int i = 0; i < len; i++) {
            int diff = source[i] - target[i];
            if ((absDelta = abs(diff)) > maxDelta) {
                maxDelta = absDelta;
            }
        }
        // factor is inc plus dec over the largest gap, in 13-bit fixed point, so the largest
        // component moves by its gap times inc plus about dec; every component moves by the same
        // fraction, so all arrive together. With inc 1024 and dec 8192 across a 10-pixel gap
        // (81920), factor is about 1843 and the step about 2.25 pixels.
        int factor = inc + divideFixed(dec, maxDelta);
        // A factor of 1.0 or more would reach or pass the goal, so the values are copied over
        // instead.
        if (factor >= 8192) {
            for (int i = 0; i < len; i++) {
                target[i] = source[i];
            }
            return;
        }
        for (int i = 0; i < len; i++) {
            target[i] = target[i] + multiplyFixed(factor, source[i] - target[i]);
        }
    }

    public static final int approachValue(int current, int target, int inc, int dec) {
        int diff = target - current;
        int s = sign(diff);
        // The step is one sixteenth of the gap (512 / 8192) plus dec, and it snaps to the goal
        // once the step reaches the gap: 0 toward 81920 with dec 512 moves 5120 + 512 = 5632.
        int adjust = multiplyFixed(512, s * diff) + dec;
        if (adjust >= s * diff) {
            return target;
        }
        return current + s * adjust;
    }

    public static final void mergeRanges(int[] a, int[] b, int[] c, int maxSize) {
        // a and b keep positions in the first half and sizes in the second; c holds a size limit
        // per axis.
        int count = a.length >> 1;
        for (int i = 0; i < count; i++) {
            if (b == null) {
                // With no b, each axis of a is resized to its limit around its centre.
                a[i] += a[i + count] - c[i] >> 1;
                a[i + count] = c[i];
            } else {
                if (a[i + count] != 0) {
                    if (a[i + count] >= c[i]) {
                        continue;
                    }
                } else {
                    // An empty axis starts at b's centre before the growing below.
                    a[i] = b[i] + (b[i + count] >> 1);
                }
                // a grows to the union of itself and b widened by 13 on each side: a empty, b at
                // 50 size 10 and limit 100 give a at 37 size 36, covering 50..60 with the margin.
                int newA = min(a[i], b[i] - 13);
                int newSize = max(a[i] + a[i + count], b[i] + b[i + count] + 13) - newA;
                if (newSize > c[i]) {
                    a[i] += a[i + count] - c[i] >> 1;
                    a[i + count] = c[i];
                    // When the union is over the limit, a takes the limit size around its old
                    // centre and is slid back so it starts no earlier than the union and ends no
                    // later.
                    if (newA > a[i]) {
                        a[i] = newA;
                    } else if (newA + newSize < a[i] + a[i + count]) {
                        a[i] = newA + newSize - a[i + count];
                    }
                } else {
                    a[i] = newA;
                    a[i + count] = newSize;
                }
            }
        }
    }

    private static void clampToRange(int[] pos, int[] range) {
        // range is {min x, min y, span x, span y}; each axis is held inside [min, min + span].
        for (int i = 0; i < 2; i++) {
            int lo = range[i];
            if (pos[i] < lo) {
                pos[i] = lo;
            } else {
                int hi = range[i] + range[i + 2];
                if (pos[i] > hi) {
                    pos[i] = hi;
                }
            }
        }
    }

    public static Object[] newStringWriter() {
        // A text writer is {int[]{font, line count, widest line, total height}, StringBuffer,
        // String[] lines}; lines stays null until wrapText runs, so getLine needs wrapText first.
        return new Object[]{new int[4], new StringBuffer(), null};
    }

    public static void resetFont(Object[] buf) {
        ((int[]) buf[0])[0] = 1;
    }

    public static void clearBuffer(Object[] buf) {
        StringBuffer sb = (StringBuffer) buf[1];
        sb.delete(0, sb.length());
    }

    public static StringBuffer getBuffer(Object[] buf) {
        return (StringBuffer) buf[1];
    }

    public static void wrapText(Object[] buf, int fontSize) {
        int[] state = (int[]) buf[0];
        String text = getBuffer(buf).toString();
        // The fontSize argument serves as the maximum line width in pixels, and the font is taken
        // from state[0].
        int maxWidth = fontSize;
        int limit = state[0];
        // growable list of lines: [count], [items]
        Object[] parts = {new int[1], new Object[8]};
        int len = text.length();
        int i = 0;
        while (i < len) {
            int seg = 0;
            int lastSpace = 0;
            int j = i;
            char ch;
            while (j < len && (ch = text.charAt(j)) != '\n') {
                if (ch == ' ') {
                    lastSpace = j;
                }
                seg += GraphicsUtil.charWidth(limit, ch);
                // A line takes characters while its width fits. The first one that overflows ends
                // it there, or back at the last space if one was seen, so a word wider than a line
                // is split mid-word.
                if (seg <= maxWidth) {
                    j++;
                    continue;
                }
                if (lastSpace > 0) {
                    j = lastSpace;
                }
                break;
            }
            String segment = text.substring(i, j);
            // The line list doubles when full, starting from 8 slots.
            if (getLength(parts) == ((Object[]) parts[1]).length) {
                Object[] grown = new Object[getLength(parts) << 1];
                GameFlow.copyArray((Object[]) parts[1], 0, grown, 0, getLength(parts));
                parts[1] = grown;
            }
            ((Object[]) parts[1])[getLength(parts)] = segment;
            ((int[]) parts[0])[0]++;
            // skip the separators before the next line
            for (i = j; i < len && ((ch = text.charAt(i)) == ' ' || ch == '\n'); i++) {
            }
        }
        int count = getLength(parts);
        String[] lines = new String[count];
        for (int m = 0; m < count; m++) {
            lines[m] = (String) ((Object[]) parts[1])[m];
        }
        buf[2] = lines;
        state[1] = lines.length;
        // Total height is the line count times the font's height.
        state[3] = lines.length * GraphicsUtil.fontHeight(state[0]);
        int maxLine = 0;
        for (int n = 0; n < lines.length; n++) {
            int w = GraphicsUtil.stringWidth(state[0], lines[n]);
            if (maxLine < w) {
                maxLine = w;
            }
        }
        // The widest line is measured again from the finished lines, so this width includes spaces
        // kept inside each line.
        state[2] = maxLine;
    }

    public static int getMaxWidth(Object[] buf) {
        return ((int[]) buf[0])[2];
    }

    public static int getLineHeight(Object[] buf) {
        return ((int[]) buf[0])[3];
    }

    public static int getFontHeight(Object[] buf) {
        return GraphicsUtil.fontHeight(((int[]) buf[0])[0]);
    }

    public static String getLine(Object[] buf, int idx) {
        String[] lines = (String[]) buf[2];
        // Indices past the last line give null, so callers can read lines until null.
        if (idx >= lines.length) {
            return null;
        }
        return lines[idx];
    }

    // Fixed-point values use 13 fractional bits (8192 == 1.0).
    public static final int shiftDown13(int value) {
        // Rounds toward zero for negative values, unlike a plain >> 13 which floors: -1 gives 0
        // where -1 >> 13 gives -1.
        return value < 0 ? -(-value >> 13) : value >> 13;
    }

    public static final int multiplyFixed(int a, int b) {
        // The long product cannot overflow before the shift: 12288 (1.5) times 16384 (2.0) gives
        // 24576 (3.0).
        return (int) (((long) a * (long) b) >> 13);
    }

    private static int divideFixed(int numerator, int denominator) {
        if (numerator == 0) {
            return 0;
        }
        if (denominator == 0) {
            // Division by zero saturates to plus or minus Integer.MAX_VALUE, with the numerator's
            // sign.
            return numerator < 0 ? -2147483647 : 2147483647;
        }
        boolean isNumNeg = false;
        boolean isDenNeg = false;
        if (numerator < 0) {
            isNumNeg = true;
            numerator = -numerator;
        }
        if (denominator < 0) {
            isDenNeg = true;
            denominator = -denominator;
        }
        int numBit = 0;
        int denBit = 0;
        // Shifts the numerator up until bit 30 is set and strips the denominator's trailing zero
        // bits, so the int division keeps as many bits as it can without a long.
        while ((numerator & (1 << (30 - numBit))) == 0) {
            numBit++;
        }
        while ((denominator & (1 << denBit)) == 0) {
            denBit++;
        }
        // The net shift restores the scale with 13 fractional bits: 8192 / 16384 gives numBit 17
        // and denBit 14, so 2^30 / 1 is shifted right 18 to 4096 (0.5).
        int shiftOffset = 13 - (numBit + denBit);
        int quotient = (numerator << numBit) / (denominator >> denBit);
        int result = shiftOffset > 0 ? quotient << shiftOffset : quotient >> (-shiftOffset);
        if (isNumNeg ^ isDenNeg) {
            result = -result;
        }
        return result;
    }

    // base^exp computed as exp(exp * ln(base)) with series approximations.
    public static final int fixedPow(int base, int exp) {
        if (exp == 0) {
            return 8192;
        }
        // exp 0 returns 1.0 before this, even for base 0; a negative base gives 0.
        if (base < 0) {
            return 0;
        }
        int logBase = base;
        if (base < 0) {
            logBase = 0;
        } else if (logBase == 0) {
            // A zero base takes a very large negative log in place of an undefined one.
            logBase = -2147483647;
        } else {
            int exponent10 = 0;
            int norm = logBase;
            // Bases of 2.0 (16384) or more are halved until below 2.0, with the halvings counted
            // in exponent10 and added back at the end as multiples of the constant 5678.
            while (norm >= 16384) {
                norm >>= 1;
                exponent10++;
            }
            norm -= 8192;
            int num = norm;
            int den = norm + 16384;
            // ratio is (norm - 1) / (norm + 1), and series1 and series2 are two Horner chains in
            // ratio^4 over the odd and even logCoefs entries.
            int ratio = divideFixed(num, den);
            int ratioSq = multiplyFixed(ratio, ratio);
            int quartic = multiplyFixed(ratioSq, ratioSq);
            int series1 = multiplyFixed(quartic, logCoefs[1] + multiplyFixed(quartic, logCoefs[3] + multiplyFixed(quartic, logCoefs[5])));
            int series2 = multiplyFixed(ratioSq, logCoefs[0] + multiplyFixed(quartic, logCoefs[2] + multiplyFixed(quartic, logCoefs[4] + multiplyFixed(quartic, logCoefs[6]))));
            int combined = num - multiplyFixed(ratio, num - (series2 + series1));
            logBase = combined + multiplyFixed(5678, exponent10 << 13);
        }
        int product = multiplyFixed(logBase, exp);
        if (product == 0) {
            return 8192;
        }
        // Adding 4096 (0.5) and clearing the fraction rounds |product| times 11818 to a whole
        // number kept in fixed point; this becomes the power of two applied by scale below.
        int exponent2 = multiplyFixed(product < 0 ? -product : product, 11818) + 4096 & (-1 << 13);
        if (product < 0) {
            exponent2 = -exponent2;
        }
        // frac is what that power leaves of the product, small enough for the rational series in
        // expFrac.
        int frac = product - multiplyFixed(exponent2, 5678);
        int fracSq = multiplyFixed(frac, frac);
        int expPoly = 16384 + multiplyFixed(fracSq, expCoefs[0] + multiplyFixed(fracSq, expCoefs[1] + multiplyFixed(fracSq, expCoefs[2])));
        int expFrac = 8192 + divideFixed(multiplyFixed(16384, frac), expPoly - frac);
        // The whole power of two is applied as a shift of 1.0, right for negative counts and left
        // for positive ones.
        int scale = exponent2 < 0 ? 8192 >> (-exponent2 >> 13) : 8192 << (exponent2 >> 13);
        return multiplyFixed(scale, expFrac);
    }

    public static final int toFixed(int value) {
        // Whole number to 13-bit fixed point: 3 gives 24576.
        return value < 0 ? -(-value << 13) : value << 13;
    }

    public static final int fixedSin(int angle) {
        int mult = 1;
        // % keeps the sign of angle, so negative angles are moved up by one period of 51470.
        int t = angle % 51470;
        if (t < 0) {
            t += 51470;
        }
        // Folds the angle into [0, 12867] and keeps the sign in mult: the second quarter is
        // mirrored, the third shifted down with the sign flipped, the fourth mirrored with the
        // sign flipped.
        if (t > 12867 && t <= 25735) {
            t = 25735 - t;
        } else if (t > 25735 && t <= 25735 + 12867) {
            t -= 25735;
            mult = -1;
        } else if (t > 25735 + 12867) {
            t = 51470 - t;
            mult = -1;
        }
        int t2 = multiplyFixed(t, t);
        int sign = mult;
        // Odd polynomial t * (1 - 1360 t² / 8192 + 62 t⁴ / 8192) in 13-bit fixed point; an angle
        // of 0 gives 0.
        return sign * multiplyFixed(multiplyFixed(multiplyFixed(62, t2) - 1360, t2) + 8192, t);
    }

    public static final int fixedCos(int angle) {
        // Shifts by 12867, the quarter boundary fixedSin folds around.
        return fixedSin(12867 - angle);
    }

    // Clip rectangles saved by pushClip and restored by popClip.
    private static int[][] tileStack = new int[4][4];
    /**
     * Index of the next free slot: pushClip writes there and then increments, and popClip
     * decrements before reading.
     */
    private static int tileDepth = 0;
    /**
     * Coefficients for fixedPow's exp series, in 13-bit fixed point.
     */
    private static final int[] expCoefs = {1365, -23, 0};
    /**
     * Coefficients for fixedPow's log series: the even entries feed series2 and the odd ones
     * series1.
     */
    private static final int[] logCoefs = {5461, 3276, 2340, 1820, 1489, 1254, 1212};
}
