/**
 * Lays out, animates and draws a level-selection board. There are five rows: rows 0 and 1 hold a
 * single cell, and rows 2 to 4 hold eleven stacked cells each. The selection lives in
 * ProgressStore's main and sub counters. handleKey moves it or confirms it, and updateCursor turns
 * it into a target camera position. updateBoard eases the camera and every cell toward its target,
 * and drawCells paints the cells, their labels, hit counts and arrow hints from those eased
 * coordinates. initLabels and initLayout must run before the others, since they build the label
 * strings, the text layout and the row spacing. markCell records results back into ProgressStore.
 */
public final class PuzzleView {

    /**
     * Arrows left, right, up and down; entry k matches bit k of the arrow mask in drawCells.
     */
    private static final int[][] directions = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};

    /**
     * Slots match what drawCells places: 0 the level label, 1 string 45, 2 a tile or number, 3 a
     * status label, 4 the hit count.
     */
    private static int[][] buffer = LayoutUtil.newLayout(1, 5);
    private static int cellSize;
    private static int rowHeight, colWidth;
    private static int[] position = new int[2];
    private static int[] offset = new int[2];
    private static int[] cursorPixels = new int[2];
    private static int[] sizes = new int[4];
    private static int[] scratchPos = new int[4];
    private static int[] scratchCell = new int[2];
    /**
     * Fixed-point x and y per row and column; rows 0 and 1 only use column 0.
     */
    private static int[][][] cellCoords = new int[5][11][2];
    private static String[] percentLabels = new String[11];
    private static String[] numberLabels = new String[10];

    /**
     * percentLabels are built from 0, 10 and so on up to 100. numberLabels fill indices 1 to 9, so
     * drawCells never reads index 0.
     */
    public static void initLabels() {
        for (int i = 0; i <= 10; i++) {
            percentLabels[i] = LayoutUtil.formatUnsigned(89, i * 100 / 10);
        }
        for (int i = 1; i <= 9; i++) {
            numberLabels[i] = LayoutUtil.formatTwoValues(87, i, 9);
        }
    }

    /**
     * Sizes each layout slot from the strings later drawn in it, then derives the spacing used by
     * every position below. This must run after initLabels and before updateBoard or drawCells.
     */
    public static void initLayout() {
        cellSize = 22;
        for (int i = 0; i < 3; i++) {
            LayoutUtil.addText(buffer, 0, ResourceTables.getString(i + 79));
        }
        for (int i = 0; i < 5; i++) {
            LayoutUtil.addText(buffer, 0, ResourceTables.getString(i + 40));
        }
        LayoutUtil.addText(buffer, 1, ResourceTables.getString(45));
        // Slot 2 is grown to at least 41 by 57 and to the font-5 line height, which fits both
        // tiles and number labels.
        LayoutUtil.expandExtent(buffer, 0, 2, 41, 57);
        LayoutUtil.expandExtent(buffer, 0, 2, 0, GraphicsUtil.getLineHeight(5));
        LayoutUtil.addText(buffer, 3, ResourceTables.getString(15));
        LayoutUtil.addText(buffer, 3, ResourceTables.getString(16));
        LayoutUtil.addText(buffer, 4, "");
        LayoutUtil.expandExtent(buffer, 0, 3, 0, 15);
        LayoutUtil.expandExtent(buffer, 0, 4, 0, 15);
        LayoutUtil.limitWidth(buffer, GraphicsUtil.getScreenWidth());
        LayoutUtil.computeOffsets(buffer);
        sizes[2] = LayoutUtil.getFirstSize(buffer);
        sizes[3] = LayoutUtil.getSecondSize(buffer);
        // With sizes[2]=100 and cellSize 22, rows are spaced 130 pixels apart along x.
        rowHeight = sizes[2] + 8 + cellSize;
        colWidth = sizes[3] + 8 + cellSize;
        // Only x is set here; y starts at 0, and rows 2 to 4 get their real targets in
        // updateBoard.
        for (int i = 0; i < 5; i++) {
            for (int col = 0; col <= 10; col++) {
                cellCoords[i][col][0] = LayoutUtil.toFixed(i * rowHeight);
            }
        }
        updateCursor();
        // Starting the eased offset at the target prevents the first frames from sliding in.
        GameFlow.copyArray(position, 0, offset, 0, 2);
        cursorPixels[0] = position[0] >> 13;
        cursorPixels[1] = position[1] >> 13;
    }

    /**
     * Returns true only when a confirm key is accepted, which happens for rows 0 and 1, or for a
     * column above 0 that canAdvance allows. A rejected confirm moves the column to the row's cap,
     * at most 10, and returns false.
     */
    public static boolean handleKey(int kind, int key) {
        boolean isZero = kind == 0;
        if (isZero && key == 53 || kind == 3 && (key == 1 || key == 0 || key == 19)) {
            int mainIdx = LayoutUtil.getValue(ProgressStore.mainCounts);
            int subIdx = LayoutUtil.getValue(ProgressStore.subCounts);
            int cap = ProgressStore.levelCaps[mainIdx];
            if (mainIdx < 2 || subIdx > 0 && ProgressStore.canAdvance(mainIdx, subIdx)) {
                return true;
            }
            LayoutUtil.setValue(ProgressStore.subCounts, LayoutUtil.min(cap, 10));
            updateCursor();
        } else if (isZero) {
            int dx = LayoutUtil.keyDirectionX(key);
            int dy = LayoutUtil.keyDirectionY(key);
            // Horizontal keys change row and reset the column to 0. Vertical keys move the column
            // only in rows 2 and up, the rows that have several cells.
            if (dx != 0) {
                LayoutUtil.moveBy(ProgressStore.mainCounts, dx);
                LayoutUtil.setValue(ProgressStore.subCounts, 0);
                updateCursor();
            } else if (dy != 0 && ProgressStore.getMainCounter() >= 2) {
                LayoutUtil.moveBy(ProgressStore.subCounts, dy);
                updateCursor();
            }
        }
        return false;
    }

    private static void updateCursor() {
        loadCell(position, ProgressStore.getMainCounter(), ProgressStore.getSubCounter());
        // Centres the selected row on screen. With rowHeight 130, sizes[2]=100 and a screen width
        // of 240, row 2 gives 260 + (-140>>1) = 190.
        position[0] = LayoutUtil.toFixed(ProgressStore.getMainCounter() * rowHeight + (sizes[2] - GraphicsUtil.getScreenWidth() >> 1));
        position[1] = LayoutUtil.toFixed(sizes[3] - GraphicsUtil.getScreenHeight() >> 1);
    }

    private static void loadCell(int[] out, int row, int col) {
        out[0] = LayoutUtil.shiftDown13(cellCoords[row][col][0]);
        out[1] = LayoutUtil.shiftDown13(cellCoords[row][col][1]);
    }

    /**
     * Eases the camera offset toward position and each cell of rows 2 to 4 toward a stacked
     * target. It also advances the accumulator that drawCells uses for its background tint.
     */
    public static void updateBoard() {
        LayoutUtil.approach(offset, position, 1024, sizes[2] << 5);
        cursorPixels[0] = offset[0] >> 13;
        cursorPixels[1] = offset[1] >> 13;
        LayoutUtil.updateAccumulator(ProgressStore.mainCounts);
        for (int row = 2; row < 5; row++) {
            int activeSub = row == ProgressStore.getMainCounter() ? ProgressStore.getSubCounter() : 0;
            for (int col = 0; col < 11; col++) {
                int[] pos;
                (pos = scratchPos)[0] = row * rowHeight;
                pos[1] = 0;
                // Cells at or after the selected column pile at y 0, and cells before it pile
                // colWidth lower. Each pile steps back by up to 6 pixels. With the selection at
                // column 3, column 10 sits at 0, columns 3 to 7 at -6, and columns 2, 1 and 0 at
                // colWidth, colWidth-2 and colWidth-4.
                if (activeSub <= col) {
                    int shift = LayoutUtil.max(-3, col - 10);
                    pos[0] += shift << 1;
                    pos[1] += shift << 1;
                } else {
                    int shift = LayoutUtil.max(-3, col + 1 - activeSub);
                    pos[0] += shift << 1;
                    pos[1] += colWidth + (shift << 1);
                }
                pos[0] = LayoutUtil.toFixed(pos[0]);
                pos[1] = LayoutUtil.toFixed(pos[1]);
                LayoutUtil.approach(cellCoords[row][col], pos, 512, LayoutUtil.toFixed(sizes[3]) >> 4);
            }
        }
    }

    public static void drawCells() {
        // Background colour is interpolated along the palette by the eased row accumulator.
        int tint = LayoutUtil.interpolate(LevelConfig.palette, LayoutUtil.getAccumulator(ProgressStore.mainCounts), 32768);
        ScreenLayout.clearScreen(tint);
        for (int row = 0; row < 5; row++) {
            // Rows 0 and 1 draw only column 0, while rows 2 to 4 draw columns 10 down to 0.
            int col = row >= 2 ? 11 : 1;
            while (--col >= 0) {
                boolean inRange = col <= ProgressStore.levelCaps[row];
                loadCell(scratchCell, row, col);
                if (col > 0) {
                    loadCell(scratchPos, row, col - 1);
                    // A cell lying exactly on the next lower column is hidden, so it is skipped.
                    if (scratchPos[0] == scratchCell[0] && scratchPos[1] == scratchCell[1]) {
                        continue;
                    }
                }
                // sizes[0] and sizes[1] hold the cell's screen position relative to the camera.
                sizes[0] = scratchCell[0] - cursorPixels[0];
                sizes[1] = scratchCell[1] - cursorPixels[1];
                LayoutUtil.setOrigin(buffer, sizes[0], sizes[1]);
                if (LayoutUtil.checkFit(sizes)) {
                    ScreenLayout.drawHighlight(sizes, 4);
                    if (col > 0) {
                        loadCell(scratchCell, row, col - 1);
                        LayoutUtil.subtractFrom(scratchCell, cursorPixels);
                        LayoutUtil.subtractFrom(scratchCell, sizes);
                        // If the next lower cell lies less than 12 pixels further along, this cell
                        // shows only its frame.
                        if (LayoutUtil.maxOf(scratchCell) < 12) {
                            continue;
                        }
                    }
                    // Out-of-range cells use tile 119, challenge columns use 116 plus row minus 2,
                    // and column 0 uses 111 plus the row.
                    if (col == 0 || !inRange || LevelConfig.isChallengeMode(col)) {
                        int tileId;
                        if (!inRange) {
                            tileId = 119;
                        } else if (LevelConfig.isChallengeMode(col)) {
                            tileId = row - 2 + 116;
                        } else {
                            tileId = row + 111;
                        }
                        if (tileId > 0) {
                            LayoutUtil.getPlacement(buffer, scratchPos, 0, 2);
                            LayoutUtil.drawAt(tileId, scratchPos, 0, 0, 4096, 4096);
                        }
                    }
                    int lineStep = GraphicsUtil.getLineHeight(4);
                    String label = LevelConfig.getLevelLabel(row, col);
                    GraphicsUtil.setColor(0);
                    int fill = inRange ? LevelConfig.palette[row] : 14803425;
                    LayoutUtil.getPlacement(buffer, scratchPos, 0, 0);
                    ScreenLayout.drawText(4, label, scratchPos, 4096, fill, true);
                    if (row >= 2) {
                        if (col < 10) {
                            LayoutUtil.getPlacement(buffer, scratchPos, 0, 1);
                            ScreenLayout.drawText(4, ResourceTables.getString(45), scratchPos, 4096, fill, true);
                        }
                        if (inRange) {
                            if (col == 0) {
                                String altLabel;
                                {
                                    // A cap of 4 selects percentLabels[3], built from the value
                                    // 30.
                                    int labelIndex = LayoutUtil.min(ProgressStore.levelCaps[row], 11) - 1;
                                    altLabel = percentLabels[labelIndex];
                                }
                                LayoutUtil.getPlacement(buffer, scratchPos, 0, 3);
                                ScreenLayout.drawText(4, altLabel, scratchPos, 4096, fill, true);
                            } else {
                                if (col != 10) {
                                    LayoutUtil.getPlacement(buffer, scratchPos, 0, 2);
                                    {
                                        String altLabel;
                                        altLabel = numberLabels[col];
                                        ScreenLayout.drawText(5, altLabel, scratchPos, 4096, fill, true);
                                    }
                                }
                                String altLabel;
                                int altTile;
                                // The cell at the row's cap gets string 16 and tile 126; earlier
                                // cells get string 15 and tile 127.
                                if (col == ProgressStore.levelCaps[row]) {
                                    altLabel = ResourceTables.getString(16);
                                    altTile = 126;
                                } else {
                                    altLabel = ResourceTables.getString(15);
                                    altTile = 127;
                                }
                                LayoutUtil.getPlacement(buffer, scratchPos, 0, 3);
                                ScreenLayout.drawLabel(altTile, true, 4, altLabel, scratchPos, 4096, fill);
                            }
                        }
                    }
                    // Hit counts are drawn for every cell except column 0 of rows 1 to 4.
                    if (row != 0 && col <= 0) {
                        continue;
                    }
                    int hits = ProgressStore.hitMatrix[row][col];
                    LayoutUtil.formatNumber(ScreenRenderer.zeroDigits, '0', hits);
                    LayoutUtil.getPlacement(buffer, scratchPos, 0, 4);
                    ScreenLayout.drawRichText(128, true, 4, ScreenRenderer.zeroDigits, scratchPos, 4096, fill, true);
                    sizes[1] -= lineStep;
                }
            }
        }
        int mainCount = ProgressStore.getMainCounter();
        int subCount = ProgressStore.getSubCounter();
        int[] out = ScreenLayout.screenRect;
        boolean showA = mainCount >= 2 && subCount < 10 && (subCount < 10);
        boolean showB = subCount > 0;
        boolean showC = mainCount < 4;
        boolean showD = mainCount > 0;
        // one bit per arrow, in the order of directions
        int mask = (showD ? 1 : 0) ^ (showC ? 2 : 0) ^ (showB ? 4 : 0) ^ (showA ? 8 : 0);
        for (int k = 0; k < 4; k++) {
            // Gives tiles 178, 179, 182 and 183 for left, right, up and down.
            int tile = 178 + (k & 1) + ((k & 2) << 1);
            int dx = directions[k][0];
            int dy = directions[k][1];
            if ((mask & 1) != 0) {
                // Each arrow is pushed halfGap inward from its side. The last two arguments are 0,
                // 4096 or 8192 for direction -1, 0 or 1.
                LayoutUtil.drawAt(tile, out, -dx * ScreenLayout.halfGap, (-dy) * ScreenLayout.halfGap, dx + 1 << 12, dy + 1 << 12);
            }
            mask >>= 1;
        }
    }

    /**
     * Keeps the best hit count per cell and raises the stored miss value to misses-1. Any change,
     * and every advance, sets ProgressStore.dirty.
     */
    public static void markCell(int row, int col, int hits, int misses, boolean advance) {
        if (ProgressStore.hitMatrix[row][col] < hits) {
            ProgressStore.hitMatrix[row][col] = hits;
            ProgressStore.dirty = true;
        }
        // A negative miss entry is never overwritten. For a stored 2 and misses 5, the entry
        // becomes 4.
        if (ProgressStore.missMatrix[row][col] >= 0 && ProgressStore.missMatrix[row][col] < misses - 1) {
            ProgressStore.missMatrix[row][col] = misses - 1;
            ProgressStore.dirty = true;
        }
        if (advance) {
            ProgressStore.raiseCap(row, col + 1);
            ProgressStore.dirty = true;
        }
    }
}
