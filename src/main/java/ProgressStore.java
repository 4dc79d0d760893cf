/**
 * Holds saved player progress and the current menu selections in static state. Per resource it
 * keeps a level cap and 11 hit/miss counters, plus a bitmask of unlock events. load and save
 * stream these values in one fixed order, and markUnlock or callers setting dirty let flushIfDirty
 * save only when something changed. The counters in mainCounts, subCounts and tableRows are cursor
 * objects whose current values select the resource and level that GameState starts.
 */
public final class ProgressStore {

    public static int[] mainCounts;
    public static int[] subCounts;
    private static int unlockMask;
    public static boolean dirty;
    public static int[][] tableRows;
    public static final int[][] hitMatrix = new int[5][11];
    public static final int[][] missMatrix = new int[5][11];
    public static final int[] levelCaps = new int[5];

    static {
        // The main cursor ranges over 5 resources, the sub cursor over 11 levels (0 to 10), and
        // each of the four table rows over 12 values.
        mainCounts = LayoutUtil.newCursor(5);
        subCounts = LayoutUtil.newCursor(11);
        tableRows = new int[4][];
        for (int i = 0; i < 4; i++) {
            tableRows[i] = LayoutUtil.newCursor(12);
        }
    }

    public static final void reset() {
        unlockMask = 0;
        for (int res = 0; res < 5; res++) {
            // Resources 2 to 4 start with cap 1, and the others with cap 0.
            levelCaps[res] = res >= 2 ? 1 : 0;
            for (int diff = 0; diff <= 10; diff++) {
                hitMatrix[res][diff] = 0;
                missMatrix[res][diff] = 0;
            }
        }
        dirty = false;
    }

    public static final void load(Object[] source) {
        // The read order must match save exactly: the mask, then for each resource its cap and 11
        // hit/miss pairs. That is 1 + 5 × 23 = 116 ints.
        unlockMask = LayoutUtil.readInt(source);
        for (int r = 0; r < 5; r++) {
            levelCaps[r] = LayoutUtil.readInt(source);
            for (int d = 0; d <= 10; d++) {
                hitMatrix[r][d] = LayoutUtil.readInt(source);
                missMatrix[r][d] = LayoutUtil.readInt(source);
            }
        }
        dirty = false;
    }

    public static final void save(Object[] dest) {
        LayoutUtil.writeInt(dest, unlockMask);
        for (int r = 0; r < 5; r++) {
            LayoutUtil.writeInt(dest, levelCaps[r]);
            for (int d = 0; d <= 10; d++) {
                LayoutUtil.writeInt(dest, hitMatrix[r][d]);
                LayoutUtil.writeInt(dest, missMatrix[r][d]);
            }
        }
        // Saving clears dirty, so flushIfDirty will not write again until something changes.
        dirty = false;
    }

    public static final int getMainCounter() {
        return LayoutUtil.getValue(mainCounts);
    }

    public static final int getSubCounter() {
        return LayoutUtil.getValue(subCounts);
    }

    public static final boolean isModeActive() {
        return LayoutUtil.getValue(mainCounts) == 1;
    }

    public static final int getRowValue(int q) {
        return LayoutUtil.getValue(tableRows[q]);
    }

    public static final void raiseCap(int level, int difficulty) {
        // Caps only rise. The sub cursor is clamped to the cap of the currently selected resource,
        // not necessarily to `level`.
        if (levelCaps[level] < difficulty) {
            levelCaps[level] = difficulty;
            if (difficulty <= 10) {
                int value = LayoutUtil.min(levelCaps[LayoutUtil.getValue(mainCounts)], 10);
                LayoutUtil.setValue(subCounts, value);
            }
        }
    }

    public static final boolean canAdvance(int resource, int target) {
        return GameFlow.isCheatOn() || target <= levelCaps[resource];
    }

    public static final boolean markUnlock(int type, int idx) {
        // Each type owns two bits: one for index 10 and one for any other index. For example, type
        // 2 with index 10 sets bit 5 (value 32).
        int bit = 1 << (type << 1 | (idx == 10 ? 1 : 0));
        boolean changed = (unlockMask & bit) == 0;
        unlockMask |= bit;
        dirty |= changed;
        return changed;
    }

    public static final void flushIfDirty() {
        if (dirty) {
            // Cleared before saving so that a save which marks new changes is not lost.
            dirty = false;
            GameFlow.saveState();
        }
    }

    public static final boolean isAtCap(int resource, int target) {
        // Only resources 2 and above report being at their cap.
        return resource >= 2 && target == levelCaps[resource];
    }
}
