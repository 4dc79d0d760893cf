/*
 * Keeps the resource offset tables and caches strings and images loaded from numbered resources on
 * demand. initTables reads a 30-int header and the offset tables 0 to 3, and creates one
 * pending-bit set per table. A load cycle runs resetTables, then loadBlock for each wanted block,
 * then clearEntries to drop cached strings and images that no block marked, then repeated
 * flushTables calls that load the marked entries in batches; countEntries tells how many of those
 * calls remain. loadDrawingTables builds per-group answer rows from two resource entries, and
 * pickAnswers samples them using value-minus-109 indexing into 400-entry arrays.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class ResourceTables {
    /**
     * Per table, the most pending entries one flushTables call loads; countEntries divides by the
     * same numbers.
     */
    private static final int[] scaleFactors = new int[] { 1, 100, 10, 10, 1 };
    /**
     * Entry count of each table, used as both offset-table length and bit-set size; strings is
     * sized 509 to match table 1.
     */
    private static final int[] entryCounts = new int[] { 288, 509, 210, 11, 0 };
    /**
     * Resource numbers from which ensureTable reads each table's int offsets.
     */
    private static final int[] dataOffsets = new int[] { 131126, 131125, 131127, 131128, 0 };

    /**
     * Block ranges: header[id*5 + t] is where block id starts in table t and header[(id+1)*5 + t]
     * is where it ends, so 30 ints cover blocks 0 to 4.
     */
    private static int[] header;
    /**
     * Pending bits per table, set by loadBlock and cleared by resetTables and by flushTables as it
     * loads; clearEntries keeps only cached entries whose bit is set.
     */
    private static int[][] tables = new int[5][];
    private static int[][] tableData = new int[5][];
    private static String[] strings;

    /**
     * True from resetTables until clearEntries; clearEntries evicts only while it is set.
     */
    private static boolean loaded;

    private static final int[] drawingCounts = new int[] {100, 11, 12, 10};
    private static short[][][] answerTables = new short[4][][];
    private static byte[][] slotCounts = new byte[4][];
    private static byte[] usageCounts = new byte[400];
    private static byte[] answerFlags = new byte[400];
    private static int[] drawingBases = new int[4];

    public static void resetTables() {
        for (int i = 0; i < 5; i++) LayoutUtil.clearAllBits(tables[i]);
        loaded = true;
    }

    public static void loadBlock(int id) {
        // Example: id 1 marks, in table t, entries header[5 + t] up to but not including header[10
        // + t]; only tables 1 and 2 are marked.
        int base = id * 5;
        for (int i = 0; i < 5; i++) {
            if (isCachedTable(i)) {
                int start = header[base + i];
                int end =   header[base + i + 5];
                LayoutUtil.setBitRange(tables[i], start, end - start);
            }
        }
    }

    public static String getString(int i) {
        String s;
        int offset;
        // A cached string wins; an uncached one with offset -1 yields null, and any other is read
        // from the resource on every call without being cached.
        return (s = strings[i]) == null &&
            (offset = tableData[1][i]) != -1 ?
            MainCanvas.readString(offset) : s;
    }

    public static byte[] getBytes(int i) {
        return MainCanvas.readResource(tableData[0][i]);
    }

    public static short[] getShortTable(int i) {
        // Always decodes table 0 entry 286, two bytes per value with the high byte first: bytes
        // 0x01 0x2C give 300; an odd final byte is dropped.
        byte[] b = MainCanvas.readResource(tableData[0][286]);
        short[] s = new short[b.length >> 1];

        int j = 0;
        int n = s.length;
        for (int i2 = 0; i2 < n; i2++) {
            s[i2] = (short) (((b[j++] & 0xff) << 8) | (b[j++] & 0xff));
        }
        return s;
    }

    private static void ensureTable(int i) {
        if (tableData[i] == null) {
            tableData[i] = new int[entryCounts[i]];
            readInts(tableData[i], dataOffsets[i]);
        }
    }

    public static void initTables() {
        header = new int[30];
        readInts(header, 65764);

        for (int i = 0; i < 5; i++) {
            tables[i] = LayoutUtil.newBitSet(entryCounts[i]);
        }

        strings = new String[509];
        // Table 4 has zero entries and is not loaded here.
        ensureTable(0);
        ensureTable(1);
        ensureTable(2);
        ensureTable(3);
    }

    public static int countEntries() {
        int count = 0;
        for (int id = 0; id < 5; id++) {
            int n;
            if ((n = LayoutUtil.countBits(tables[id])) > 0) {
                // Ceiling of n over the batch size, which is how many flushTables calls clear the
                // table: 250 pending strings at 100 per call need (249 / 100) + 1 = 3.
                count += ((n - 1) / scaleFactors[id]) + 1;
            }
        }
        return count;
    }

    public static void flushTables() {
        for (int id = 0; id < 5; id++) {
            // Only the first table with pending bits is worked on, and the call returns after one
            // batch, so draining takes countEntries calls.
            if (LayoutUtil.countBits(tables[id]) > 0) {
                int n = scaleFactors[id];
                while (true) {
                    int i;
                    // the whole pass ends once a table's quota is used up or it has no pending entry left
                    if (n-- <= 0 || (i = LayoutUtil.nextSetBit(tables[id])) < 0) return;

                    LayoutUtil.clearBit(tables[id], i);
                    switch (id) {
                    case 1:
                        strings[i] = MainCanvas.readString(tableData[1][i]);
                    break;
                    case 2:
                        GraphicsUtil.setImage(i, MainCanvas.loadImage(tableData[2][i]));
                    }
                }
            }
        }
    }

    private static boolean isCachedTable(int id) {
        return id == 2 || id == 1;
    }

    public static int getDataAt(int i) {
        return tableData[3][i];
    }

    private static void readInts(int[] t, int x) {
        try {
            // On an IOException the array keeps what was read so far and zeros elsewhere, and a
            // redraw is requested instead of rethrowing.
            DataInputStream in = MainCanvas.openResourceStream(x);
            int n = t.length;
            for (int i = 0; i < n; i++) {
                t[i] = in.readInt();
            }
            in.close();
        } catch (IOException e) {
            GameFlow.requestRedraw();
        }
    }

    /**
     * Must run after loadBlock and before flushTables: flushing clears the bits that protect
     * entries here, so calling this afterwards would evict what was just loaded.
     */
    public static void clearEntries() {
        if (loaded) {
            for (int i = 0; i < 5; i++) {
                if (isCachedTable(i)) {
                    int n = entryCounts[i];
                    for (int j = 0; j < n; j++) {
                        boolean p;
                        switch (i) {
                        case 1:
                            p = strings[j] != null;
                        break;
                        case 2:
                            p = GraphicsUtil.getImage(j) != null;
                        break;
                        default:
                            p = false;
                        }

                        if (p) {
                            if (LayoutUtil.testBit(tables[i], j) == 0) {
                                switch (i) {
                                case 1:
                                    strings[j] = null;
                                break;
                                case 2:
                                    GraphicsUtil.releaseImage(j);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Cleared even when nothing was evicted, so a second call without resetTables evicts
        // nothing.
        loaded = false;
    }

    public static void loadDrawingTables() {
        // The first two shorts of entry 285 are skipped; each of the 4 groups then gives a count c
        // followed by c + 1 row lengths, one byte each.
        Object[] os = LayoutUtil.newReader(getBytes(285));
        LayoutUtil.readShort(os);
        LayoutUtil.readShort(os);
        int i = 3;
        for (int j = 0; j < 4; j++) {
            short c = LayoutUtil.readShort(os);
            answerTables[j] = new short[c + 1][];
            slotCounts[j] = new byte[c + 1];
            for (int k = 0; k < c + 1; k++) {
                answerTables[j][k] = new short[LayoutUtil.readByte(os)];
            }

            // Drawing ids run on from 3 across groups: with counts 100 and 11 the first two bases
            // are 3 and 103.
            drawingBases[j] = i;
            i += c;
        }

        // Row values come as one flat list in group, row and slot order, so index must walk the
        // rows exactly as they were allocated above.
        short[] ss = getShortTable(286);
        int index = 0;
        GameFlow.clearBytes(usageCounts, 0, usageCounts.length);
        for (int k1 = 0; k1 < 4; k1++) {
            int l = answerTables[k1].length;
            for (int k2 = 0; k2 < l; k2++) {
                int i3 = answerTables[k1][k2].length;
                for (int l4 = 0; l4 < i3; l4++) {
                    short c = ss[index++];
                    answerTables[k1][k2][l4] = c;
                    // Each value must lie in 109 to 508 to index the 400-entry array; usageCounts
                    // tallies how often each occurs.
                    usageCounts[c - 109]++;
                }
            }
        }
    }

    public static void pickAnswers(int[] outArr, int group, int drawing, int count) {
        // Drawing is shifted by one, so row 0 is never the answer row, but its values can still be
        // picked as extras.
        short[] answers = answerTables[group][drawing + 1];
        outArr[0] = answers[GameFlow.randomInt(answers.length)];
        LayoutUtil.clearFlagBytes(answerFlags, (byte)0);
        int i2 = answerTables[group].length - 1;
        // mark every entry of the group, then unmark the chosen row's entries
        for(int k1 = 0; k1 < i2 + 1; k1++) {
            int l1 = answerTables[group][k1].length;
            for(int m = 0; m < l1; m++) {
                answerFlags[answerTables[group][k1][m] - 109] |= 16;
            }

        }

        for(int j1 = 0; j1 < answers.length; j1++) {
            answerFlags[answers[j1] - 109] &= -17;
        }

        // Each extra slot takes a flagged value and unflags it, so the extras never repeat and
        // never come from the chosen row; count - 1 must not exceed the values still flagged.
        for(int l2 = 1; l2 < count; l2++) {
            int j3 = LayoutUtil.findFlagged(answerFlags, 16, 16);
            outArr[l2] = j3 + 109;
            answerFlags[j3] &= -17;
        }

    }

    public static int getDrawingCount(int group) {
        return drawingCounts[group];
    }

    public static int getDrawingId(int group, int drawing) {
        // Plain sum, so drawing must stay below the group's count for the id to stay inside that
        // group's range.
        return drawingBases[group] + drawing;
    }
}
