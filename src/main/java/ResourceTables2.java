public final class ResourceTables2 {

    private static final int[] tableValues = new int[] {100, 11, 12, 10};
    private static short[][][] slotTables = new short[4][][];
    private static byte[][] slotCounts = new byte[4][];
    private static byte[] usageCounts = new byte[400];
    private static byte[] flags = new byte[400];
    private static int[] slotBases = new int[4];

    public static void initTables() {
        Object[] os = LayoutUtil.newReader(ResourceTables.getBytes(285));
        LayoutUtil.readShort(os);
        LayoutUtil.readShort(os);
        int i = 3;
        for (int j = 0; j < 4; j++) {
            short c = LayoutUtil.readShort(os);
            slotTables[j] = new short[c + 1][];
            slotCounts[j] = new byte[c + 1];
            for (int k = 0; k < c + 1; k++) {
                slotTables[j][k] = new short[LayoutUtil.readByte(os)];
            }

            slotBases[j] = i;
            i += c;
        }

        short[] ss = ResourceTables.getShortTable(286);
        int index = 0;
        GameFlow.clearBytes(usageCounts, 0, usageCounts.length);
        for (int k1 = 0; k1 < 4; k1++) {
            int l = slotTables[k1].length;
            for (int k2 = 0; k2 < l; k2++) {
                int i3 = slotTables[k1][k2].length;
                for (int l4 = 0; l4 < i3; l4++) {
                    short c = ss[index++];
                    slotTables[k1][k2][l4] = c;
                    usageCounts[c - 109]++;
                }
            }
        }
    }

    public static void decodeTrack(int[] outArr, int i, int j, int count) {
        short[] ss;
        int randomIndex = GameFlow.randomInt((ss = slotTables[i][j + 1]).length);
        outArr[0] = ss[randomIndex];
        byte[] bs = ResourceTables2.flags;
        int k = j;
        int l = i;
        bs = flags;
        LayoutUtil.clearFlagBytes(flags, (byte)0);
        int i2 = slotTables[l].length - 1;
        short[] ss1 = slotTables[l][k + 1];
        // mark every entry of the group, then unmark the chosen row's entries
        for(int k1 = 0; k1 < i2 + 1; k1++) {
            int l1 = slotTables[l][k1].length;
            for(int m = 0; m < l1; m++) {
                bs[slotTables[l][k1][m] - 109] |= 16;
            }

        }

        for(int j1 = 0; j1 < ss1.length; j1++) {
            bs[ss1[j1] - 109] &= -17;
        }

        for(int l2 = 1; l2 < count; l2++) {
            int j3 = LayoutUtil.findFlagged(flags, 16, 16);
            outArr[l2] = j3 + 109;
            flags[j3] &= -17;
        }

    }

    public static int getTableValue(int i) {
        return tableValues[i];
    }

    public static int getOffset(int i, int offset) {
        return slotBases[i] + offset;
    }
}
