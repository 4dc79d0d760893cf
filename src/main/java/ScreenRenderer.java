/**
 * Lays out and draws screens chosen by an int mode: 6 is a four-row slot menu, 7, 9, 13 and 18
 * show a title over wrapped or listed text, 12 is a result footer and 14 an icon grid in the
 * softkey area. showMode fills the text buffer and pendingText and then calls layoutForMode, which
 * sizes the grid layouts that the draw methods later read, so a mode must be laid out before it is
 * drawn. updateState applies key input for the current mode, and updateScroll moves the scroll
 * view between frames. Nearly every method writes into the shared rowValues rect as scratch, so
 * its contents never outlive a call.
 */
public final class ScreenRenderer {
    /**
     * Set to 19 by initialize; used as a menu column width and as each icon-grid cell size.
     */
    private static int margin;
    /**
     * Cursor over the four menu rows; its value is the selected row index.
     */
    private static int[] selectedFlags = LayoutUtil.newCursor(4);
    /**
     * Scrollable content view: layoutHeader or fillBox sets its view rect, setExtents its content
     * size, and the draw methods clip to it.
     */
    private static int[][] mainCanvas = LayoutUtil.newTable();
    /**
     * One shared digit text, reformatted before each number is drawn, so each number must be drawn
     * before the next format call.
     */
    public static final Object[] zeroDigits = LayoutUtil.newText("00000000");

    /**
     * Scratch rect of x, y, width and height; measureText leaves its width and height in slots 2
     * and 3, which layoutForMode then reads.
     */
    private static int[] rowValues = new int[4];
    /**
     * Grids are built as across-by-down cells: axis 0 is sized from screen widths and axis 1 from
     * heights.
     */
    private static int[][] headerCanvas = LayoutUtil.newLayout(1, 4);
    private static int[][] footerCanvas = LayoutUtil.newLayout(3, 8);
    private static int[][] menuCanvas = LayoutUtil.newLayout(4, 4);
    private static int[][] listCanvas = LayoutUtil.newLayout(9, 4);
    private static int[][] bodyCanvas = LayoutUtil.newLayout(5, 8);
    /**
     * Slot indices in display order, filled by sortItems; mode 18 treats the first two as the top
     * pair.
     */
    private static int[] itemOrder = new int[4];
    private static int[] itemOffsets = new int[4];
    /**
     * Indexed by slot, not display position; null marks a slot with no row value, which drawFrame
     * skips.
     */
    private static String[] itemLabels = new String[4];
    /**
     * Row height for menu and list rows, recomputed at the start of every layoutForMode.
     */
    private static int baseY;
    private static String[] slotNames = new String[4];

    private static int[][] iconCanvas = LayoutUtil.newLayout(7, 5);
    /**
     * Icon ids by slot or lane, allocated with 11 entries by initialize.
     */
    public static int[] itemIds;

    /**
     * Text writer whose buffer showMode fills and layoutForMode wraps; drawMode draws its lines.
     */
    private static Object[] buffer = LayoutUtil.newStringWriter();
    /**
     * Title drawn in the header by drawCurrent and drawFrame; modes that showMode does not handle
     * leave it unchanged.
     */
    private static String pendingText;

    /**
     * Must run before any draw that reads itemIds, since the array is allocated here.
     */
    public static void initialize() {
        itemIds = new int[11];
        margin = 19;

        for (int i = 0; i < 4; i++) {
            // Each slot's name is string 108 formatted with that slot's key label.
            slotNames[i] = LayoutUtil.formatString(108, LevelConfig.keyLabels[i]);
        }
    }

    public static void showMode(int i) {
        String text;
        switch(i) {
        case 6:
            // Menu mode starts with the cursor on row 0 and all four rows emptied.
            LayoutUtil.setValue(selectedFlags, 0);
            for (int j = 0; j < 4; j++) {
                LayoutUtil.setValue(ProgressStore.tableRows[j], 0);
            }
        break;
        case 9:
            LayoutUtil.resetFont(buffer);
            LayoutUtil.clearBuffer(buffer);
            // Picks between strings 103 and 104 below and between title strings 52 and 53.
            boolean c = LevelConfig.answerMode != 1;

            StringBuffer s = LayoutUtil.getBuffer(buffer);
            // A negative stage type omits the stage text; otherwise stage types 0, 1 and 2 select
            // strings 97 to 99.
            if (LevelConfig.stageType >= 0) {
                s.append(ResourceTables.getString(97 + LevelConfig.stageType));
                s.append(' ');
            }
            s.append(ResourceTables.getString(c ? 103 : 104));
            s.append(' ');
            s.append(ResourceTables.getString(LevelConfig.scoreEnabled ? 106 : 105));
            // Resource strings hold a backslash and n as two characters; these become real line
            // breaks before wrapping.
            LayoutUtil.replaceAll(s, "\\n", "\n");
            LayoutUtil.replaceWithInt(s, "%0U", LevelConfig.targetValue);
            // Time values are divided by 1000 before display: 30000 shows as 30.
            LayoutUtil.replaceWithInt(s, "%1U", LevelConfig.timeAllowance / 1000);
            LayoutUtil.replaceWithInt(s, "%2U", LevelConfig.timeLimit / 1000);
            text = ResourceTables.getString(c ? 52 : 53);
            pendingText = text;
        break;
        case 7:
            LayoutUtil.resetFont(buffer);
            LayoutUtil.clearBuffer(buffer);

            int main = ProgressStore.getMainCounter();
            s = LayoutUtil.getBuffer(buffer);
            // Counters 0 and 1 use strings 46 and 47; from 2 up, counter 3 gives prefix string 81
            // in challenge mode and then string 101.
            if (main < 2) {
                s.append(ResourceTables.getString(46 + ProgressStore.getMainCounter()));
            } else {
                if (LevelConfig.isChallengeMode(ProgressStore.getSubCounter())) {
                    s.append(ResourceTables.getString(main + 82 - 2));
                    s.append(' ');
                }
                s.append(ResourceTables.getString(main + 100 - 2));
            }
            LayoutUtil.replaceAll(s, "\\n", "\n");
            LayoutUtil.replaceWithInt(s, "%0U", LevelConfig.targetValue);
            text = LevelConfig.getLevelLabel(ProgressStore.getMainCounter(), ProgressStore.getSubCounter());
            pendingText = text;
        break;
        case 18:
            // Needs sortItems to have run: equal scores for the top two slots give string 10,
            // otherwise string 11 formatted with the leader's name.
            text = GameState.laneScores[itemOrder[0]] == GameState.laneScores[itemOrder[1]] ? ResourceTables.getString(10) :
                    LayoutUtil.formatString(11, itemNames[itemOrder[0]]);
            pendingText = text;
        break;
        case 13:
            text = ResourceTables.getString(1);
            pendingText = text;
        }
        // Every mode is laid out again, whether or not showMode built text for it.
        layoutForMode(i);
    }

    public static void layoutForMode(int mode) {
        // Taller than both font 3 and the 19-pixel minimum, plus a half gap.
        baseY = LayoutUtil.max(GraphicsUtil.getFontHeight(3), 19) + ScreenLayout.halfGap;

        if (mode == 7) {
            layoutHeader();
            LayoutUtil.wrapText(buffer, LayoutUtil.getFirstSize(headerCanvas));
            LayoutUtil.setExtents(mainCanvas, LayoutUtil.getMaxWidth(buffer), LayoutUtil.getLineHeight(buffer));
        } else if (mode == 9 || mode == 13 || mode == 18) {
            layoutHeader();

            if (ProgressStore.isModeActive()) {
                // With the list active, only the round count plus one is measured; otherwise the
                // shown number is the allowance for stage type 2 and the limit for the others, in
                // seconds, with the target below it.
                measureText(rowValues, 0, GameState.getRoundCount() + 1, -1);
            } else {
                int level = LevelConfig.stageType == 2 ? LevelConfig.timeAllowance : LevelConfig.timeLimit;
                measureText(rowValues, level / 1000, LevelConfig.targetValue, -1);
            }

            // Side inset equals the gap plus 4 on each side.
            int gap = (ScreenLayout.gap + 4) << 1;
            int w = GraphicsUtil.getWidth() - gap;
            // Column 1 is a fixed 68 pixels and column 3 fits the numbers; weights 1,0,1,0,1 share
            // the spare width among columns 0, 2 and 4.
            LayoutUtil.setCell(bodyCanvas, 0, 1, 68);
            LayoutUtil.setCell(bodyCanvas, 0, 3, rowValues[2]);
            LayoutUtil.distributeSpace(bodyCanvas, 0, w, new int[] { 1, 0, 1, 0, 1 });
            LayoutUtil.setOrigin(bodyCanvas, gap >> 1, gap >> 1);

            int rowHeight = rowValues[3];
            // The number row is at least 78 pixels minus the screen offset tall.
            int minHeight = 78 - GameFlow.getScreenOffset();
            if (rowHeight < minHeight) {
                rowHeight = minHeight;
            }
            // Rows: gap, title line, 8, content (zero until measured), 8, gap, number row, screen
            // offset.
            int s = GraphicsUtil.getFontHeight(4);
            LayoutUtil.setCell(bodyCanvas, 1, 0, ScreenLayout.gap);
            LayoutUtil.setCell(bodyCanvas, 1, 1, s);
            LayoutUtil.setCell(bodyCanvas, 1, 2, 8);
            LayoutUtil.setCell(bodyCanvas, 1, 3, 0);
            LayoutUtil.setCell(bodyCanvas, 1, 4, 8);
            LayoutUtil.setCell(bodyCanvas, 1, 5, ScreenLayout.gap);
            LayoutUtil.setCell(bodyCanvas, 1, 6, rowHeight);
            LayoutUtil.setCell(bodyCanvas, 1, 7, GameFlow.getScreenOffset());
            // Computed with the content row still zero, so the height read below is everything
            // except the content.
            LayoutUtil.computeOffsets(bodyCanvas);

            int h;
            if (!ProgressStore.isModeActive()) {
                LayoutUtil.wrapText(buffer, w - (ScreenLayout.gap << 1));
                h = LayoutUtil.getLineHeight(buffer);
            } else {
                // Rows follow the sorted order; unused slots get a zero-height row and a null
                // label.
                for (int i = 0; i < 4; i++) {
                    int s2 = itemOrder[i];
                    boolean used = ProgressStore.getRowValue(s2) > 0;
                    itemLabels[s2] = used ? LayoutUtil.formatString(88, LevelConfig.keyLabels[s2]) : null;
                    LayoutUtil.setCell(listCanvas, 1, i, used ? baseY : 0);
                }

                int w2 = LayoutUtil.maxWidth(1, itemLabels);

                LayoutUtil.clearColumn(listCanvas, 0, 0);
                LayoutUtil.setCell(listCanvas, 0, 1, w2);
                LayoutUtil.setCell(listCanvas, 0, 3, 19);
                // List columns 1, 5 and 7 fit the widest label, name and description; column 3 is
                // a 19-pixel icon.
                LayoutUtil.setCell(listCanvas, 0, 5, LayoutUtil.maxWidth(1, itemNames));
                LayoutUtil.setCell(listCanvas, 0, 7, LayoutUtil.maxWidth(1, itemDescriptions));
                LayoutUtil.distributeSpace(listCanvas, 0, w, new int[]{ 1, 0, 1, 0, 1, 0, 1, 0, 1 });
                LayoutUtil.computeOffsets(listCanvas);

                h = LayoutUtil.getSecondSize(listCanvas);
            }
            int free;
            // free is the screen height left for content. Example: screen 320, other rows 200,
            // content 300: free is 120, the content row gets 120 and the remaining text scrolls.
            if ((free = GraphicsUtil.getHeight() - LayoutUtil.getSecondSize(bodyCanvas)) < h) {
                LayoutUtil.setCell(bodyCanvas, 1, 3, free);
            } else {
                LayoutUtil.setCell(bodyCanvas, 1, 3, h);
                // When content fits, spare height goes equally to the top gap row and the gap row
                // above the numbers, centring the block.
                LayoutUtil.distributeSpace(bodyCanvas, 1, GraphicsUtil.getHeight(), new int[] { 1, 0, 0, 0, 0, 1, 0, 0 });
            }

            // The content cell becomes the scroll view, and the full text size becomes the scroll
            // extent.
            LayoutUtil.fillBox(bodyCanvas, LayoutUtil.getViewRect(mainCanvas), 3);
            LayoutUtil.setExtents(mainCanvas, w, h);
            // Recomputed because the content row height changed after the view was placed.
            LayoutUtil.computeOffsets(bodyCanvas);
        } else if (mode == 6) {
            layoutHeader();
            int w = LayoutUtil.getFirstSize(headerCanvas);

            // Menu columns: key icon (margin plus gap), left arrow, label, right arrow.
            LayoutUtil.setCell(menuCanvas, 0, 0, margin + ScreenLayout.gap);

            // Arrow columns are 13 pixels plus gap.
            int s = LayoutUtil.max(8, 13) + ScreenLayout.gap;
            LayoutUtil.setCell(menuCanvas, 0, 1, s);
            LayoutUtil.setCell(menuCanvas, 0, 2, 0);
            LayoutUtil.setCell(menuCanvas, 0, 3, s);
            // Computed first with the label column at zero, so getFirstSize gives only the fixed
            // columns.
            LayoutUtil.computeOffsets(menuCanvas);
            s = LayoutUtil.max(LayoutUtil.maxLength(1, 28, 11), LayoutUtil.maxWidth(1, slotNames)) + ScreenLayout.gap;

            // The label column is as wide as the longest label but no wider than the header width
            // left after the fixed columns.
            s = LayoutUtil.min(w - LayoutUtil.getFirstSize(menuCanvas), s);

            LayoutUtil.setCell(menuCanvas, 0, 2, s);
            for (int i = 0; i < 4; i++) {
                LayoutUtil.setCell(menuCanvas, 1, i, baseY + ScreenLayout.gap);
            }
            LayoutUtil.computeOffsets(menuCanvas);
            LayoutUtil.setExtents(mainCanvas, LayoutUtil.getFirstSize(menuCanvas), LayoutUtil.getSecondSize(menuCanvas));
        } else if (mode == 12) {
            int total = GameState.getRoundCount();
            int i = GameState.getDisplayedScore();
            measureText(rowValues, 0, total, i);
            LayoutUtil.setCell(footerCanvas, 0, 1, rowValues[2]);
            // Footer columns 0 and 2 split the spare width; column 1 fits the numbers.
            LayoutUtil.distributeSpace(footerCanvas, 0, GraphicsUtil.getWidth() - (ScreenLayout.gap << 1), new int[] { 1, 0, 1 });

            LayoutUtil.setCell(footerCanvas, 1, 1, GraphicsUtil.getFontHeight(2));
            // Row 3 carries the won label and is zero tall when the level was lost.
            LayoutUtil.setCell(footerCanvas, 1, 3, GameState.isLevelWon() ? GraphicsUtil.getFontHeight(1) : 0);
            LayoutUtil.setCell(footerCanvas, 1, 5, rowValues[3]);
            LayoutUtil.setCell(footerCanvas, 1, 7, 78);
            // Rows 0 and 6 take 2 parts of spare height each and rows 2 and 4 take 1 part each.
            LayoutUtil.distributeSpace(footerCanvas, 1, GraphicsUtil.getHeight(), new int[] { 2, 0, 1, 0, 1, 0, 2, 0 });

            LayoutUtil.setOrigin(footerCanvas, ScreenLayout.gap, 0);
        } else if (mode == 14) {
            // Columns 1, 2, 4 and 5 are margin wide, forming two pairs of label and icon cells;
            // column 3 gets the spare width between them at a lower weight than the edge columns 0
            // and 6.
            LayoutUtil.setCell(iconCanvas, 0, 1, margin);
            LayoutUtil.setCell(iconCanvas, 0, 2, margin);
            LayoutUtil.setCell(iconCanvas, 0, 4, margin);
            LayoutUtil.setCell(iconCanvas, 0, 5, margin);
            LayoutUtil.distributeSpace(iconCanvas, 0, ScreenLayout.softkeyRect[2], new int[] { 3, 0, 0, 1, 0, 0, 3 });
            LayoutUtil.setCell(iconCanvas, 1, 1, margin);
            LayoutUtil.setCell(iconCanvas, 1, 3, margin);
            // Rows 1 and 3 hold the icons; rows 0, 2 and 4 share the spare height equally.
            LayoutUtil.distributeSpace(iconCanvas, 1, ScreenLayout.softkeyRect[3], new int[] { 1, 0, 1, 0, 1 });
            LayoutUtil.setOrigin(iconCanvas, ScreenLayout.softkeyRect[0], ScreenLayout.softkeyRect[1]);
            LayoutUtil.computeOffsets(iconCanvas);
        }
    }

    public static void sortItems() {
        for (int i = 0; i < 4; i++) {
            boolean used = ProgressStore.getRowValue(i) > 0;
            itemOrder[i] = i;
            // Sort key: 4 points per score, with the slot index breaking ties; unused slots get 1.
            // Example: scores 2 and 1 on slots 0 and 1 give -8 and -3.
            itemOffsets[i] = used ? i - (GameState.laneScores[i] << 2) : 1;
        }
        // Reorders itemOrder along with the keys across entries 0 to 3.
        LayoutUtil.sortInts(itemOffsets, itemOrder, 0, 3);
    }

    private static void layoutHeader() {
        // One column spanning the screen minus a base unit on each side.
        LayoutUtil.setCell(headerCanvas, 0, 0, GraphicsUtil.getWidth() - 2 * ScreenLayout.baseUnit);
        LayoutUtil.setCell(headerCanvas, 1, 0, GraphicsUtil.getFontHeight(4));
        LayoutUtil.setCell(headerCanvas, 1, 1, 8);
        LayoutUtil.setCell(headerCanvas, 1, 2, 0);
        LayoutUtil.setCell(headerCanvas, 1, 3, 8);
        // Header rows: title line, 8, content, 8; the content row takes the screen height left
        // above the larger of four base units and the screen offset.
        LayoutUtil.distributeExtra(headerCanvas, 1, new int[] { 0, 0, 1, 0 }, GraphicsUtil.getHeight() - LayoutUtil.max(4 * ScreenLayout.baseUnit, GameFlow.getScreenOffset()));
        LayoutUtil.setOrigin(headerCanvas, ScreenLayout.baseUnit, ScreenLayout.baseUnit);
        LayoutUtil.computeOffsets(headerCanvas);

        // The header's content cell becomes the scroll view of the main canvas.
        LayoutUtil.getPlacement(headerCanvas, LayoutUtil.getViewRect(mainCanvas), 0, 2);
    }

    public static void updateState(int sel, int keyCount, int keyCode) {
        boolean moveKey = LayoutUtil.isSpecialMode(keyCount);
        // The confirm key is keyCount 3 with keyCode 8.
        boolean confirmKey = keyCount == 3 && keyCode == 8;

        if (sel == 6) {
            sel = LayoutUtil.getValue(selectedFlags);
            // Confirm in the menu empties the selected row.
            if (confirmKey) {
                LayoutUtil.setValue(ProgressStore.tableRows[sel], 0);
                StateStack.refreshSoftKeys();
            }
            if (moveKey) {
                int d = LayoutUtil.keyDirectionY(keyCode);
                if (d != 0) {
                    LayoutUtil.moveBy(selectedFlags, d);

                    // Origin 0,0 gives the new row's rect in content coordinates, which centerOn
                    // uses to scroll the menu to that row.
                    LayoutUtil.setOrigin(menuCanvas, 0, 0);
                    LayoutUtil.fillBox(menuCanvas, rowValues, LayoutUtil.getValue(selectedFlags));
                    LayoutUtil.centerOn(mainCanvas, rowValues);

                    // The new row's flags are rebuilt from the values the other three rows hold;
                    // horizontal keys pass them to seekNextFree.
                    d = LayoutUtil.getValue(selectedFlags);
                    LayoutUtil.clearFlags(ProgressStore.tableRows[d]);

                    for (int i = 0; i < 4; i++) {
                        if (i != d) {
                            int v;
                            if ((v = LayoutUtil.getValue(ProgressStore.tableRows[i])) > 0) {
                                LayoutUtil.setFlag(ProgressStore.tableRows[d], v);
                            }
                        }
                    }
                } else {
                    // A key with no vertical part moves the selected row's value horizontally.
                    LayoutUtil.seekNextFree(ProgressStore.tableRows[sel], LayoutUtil.keyDirectionX(keyCode));
                }

                // Any menu move resets ScreenLayout's scrollOffset and refreshes the soft keys.
                ScreenLayout.scrollOffset = 0;
                StateStack.refreshSoftKeys();
            }
        } else if (sel == 7 ||
                sel == 9 ||
                sel == 13 ||
                sel == 18) {
            // Text modes scroll by one line of font 1 per vertical key.
            if (moveKey) LayoutUtil.stepPosition(mainCanvas, LayoutUtil.keyDirectionY(keyCode) * GraphicsUtil.getFontHeight(1));
        }
    }

    public static void updateScroll() {
        LayoutUtil.approachTarget(mainCanvas, 512);
    }

    public static void drawCurrent() {
        // The theme colour is chosen by the main counter.
        int theme = LevelConfig.palette[ProgressStore.getMainCounter()];
        ScreenLayout.clearScreen(theme);

        LayoutUtil.copyBox(headerCanvas, rowValues);
        ScreenLayout.drawHighlight(rowValues, 4);

        // A null title leaves the header highlight empty.
        if (pendingText != null) {
            LayoutUtil.getPlacement(headerCanvas, rowValues, 0, 0);
            ScreenLayout.drawText(4, pendingText, rowValues, 4096, theme, true);
        }

        drawMode(theme);
    }

    /**
     * Pairs with drawAt(int, int): pushes a clip to the scroll view and writes the content bounds
     * into rect; the pop must follow or the clip stack grows.
     */
    private static void drawAt(int[] rect) {
        LayoutUtil.pushClip();
        LayoutUtil.applyClip(LayoutUtil.getViewRect(mainCanvas));
        LayoutUtil.getBounds(mainCanvas, rect);
    }

    /**
     * Arguments reach drawScrollArrows in swapped order: y first, then x.
     */
    private static void drawAt(int x, int y) {
        LayoutUtil.popClip();
        ScreenLayout.drawScrollArrows(LayoutUtil.getViewRect(mainCanvas), y, x);
    }

    private static void drawMode(int shift) {
        drawAt(rowValues);
        ScreenLayout.drawLines(3, buffer, rowValues, 4096, shift);
        // Direction flags of the main canvas tell drawScrollArrows which arrows to show.
        int shiftedY = LayoutUtil.getDirectionFlags(mainCanvas);
        drawAt(shift, shiftedY);
    }

    public static void drawItems() {
        int theme = LevelConfig.palette[ProgressStore.getMainCounter()];
        ScreenLayout.clearScreen(theme);

        LayoutUtil.copyBox(headerCanvas, rowValues);
        ScreenLayout.drawHighlight(rowValues, 4);

        LayoutUtil.getPlacement(headerCanvas, rowValues, 0, 0);
        ScreenLayout.drawText(4, ResourceTables.getString(20), rowValues, 4096, theme, true);

        // From here on, drawing is clipped to the scroll view, and rowValues holds the content
        // origin.
        drawAt(rowValues);

        int w0 = rowValues[0];
        int h0 = rowValues[1];
        int c = theme;

        // Resets the menu origin on every draw, since updateState moves it to 0,0.
        LayoutUtil.setOrigin(menuCanvas, w0, h0);

        int n = 4;
        for (int i = 0; i < n; i++) {
            int fg;
            boolean sel;
            int bg;
            int iconId, itemIconId;
            // The selected row gets a filled background in the theme colour, with foreground -1
            // and style 1.
            if (sel = LayoutUtil.getValue(selectedFlags) == i) {
                fg = -1;
                LayoutUtil.fillBox(menuCanvas, rowValues, i);
                GraphicsUtil.setColor(c);
                LayoutUtil.fillArea(rowValues);

                bg = 1;
                itemIconId = 178;
            } else {
                fg = c;
                bg = 3;
                itemIconId = 186;
            }

            int itemIdx;
            String s;

            // Row values are 1-based: 0 means empty and shows the key label, and 3 shows string 30
            // with icon 136.
            if ((itemIdx = ProgressStore.getRowValue(i) - 1) < 0) {
                iconId = 0;
                s = sel ? slotNames[i] : ResourceTables.getString(21);
            } else {
                s = ResourceTables.getString(itemIdx + 28);
                iconId = itemIdx + 134;
            }

            LayoutUtil.getPlacement(menuCanvas, rowValues, 0, i);
            if (iconId > 0) {
                LayoutUtil.drawAt(iconId, rowValues, 0, 0, 4096, 4096);
            } else {
                ScreenLayout.drawText(bg, LevelConfig.keyLabels[i], rowValues, 4096, fg, sel);
            }

            LayoutUtil.getPlacement(menuCanvas, rowValues, 2, i);
            ScreenLayout.drawText(bg, s, rowValues, 4096, fg, sel);

            if (sel) {
                int f;
                // Edge flag 1 draws the left arrow and flag 2 the right one, each only on the
                // selected row.
                if (((f = LayoutUtil.edgeFlags(ProgressStore.tableRows[i])) & 1) == 1) {
                    LayoutUtil.getPlacement(menuCanvas, rowValues, 1, i);
                    LayoutUtil.drawTransformed(itemIconId, rowValues, 0, 0, 4096, 4096, fg);
                }

                if ((f & 2) == 2) {
                    LayoutUtil.getPlacement(menuCanvas, rowValues, 3, i);
                    LayoutUtil.drawTransformed(itemIconId + 1, rowValues, 0, 0, 4096, 4096, fg);
                }
            }
        }
        // Scroll arrows use only flags 4 and 8 of the cursor's edge flags.
        drawAt(theme, LayoutUtil.edgeFlags(selectedFlags) & 12);
    }

    public static int countItems() {
        int count = 0;
        for (int i = 0; i < 4; i++) {
            if (ProgressStore.getRowValue(i) > 0) count++;
        }
        return count;
    }

    public static boolean isCurrentSelected() {
        return ProgressStore.getRowValue(LayoutUtil.getValue(selectedFlags)) > 0;
    }

    /**
     * Needs a layout from modes 9, 13 or 18; draws the frame, title, list or text, a badge image
     * and the numbers.
     */
    public static void drawFrame(int i, int i2, int shift) {
        ScreenLayout.clearScreen(0);

        // Frame spans columns 0 to 4 and rows 1 to 4.
        LayoutUtil.layoutSpan(bodyCanvas, rowValues, 0, 5, 1, 4);
        ScreenLayout.drawFrame(rowValues);

        LayoutUtil.fillBox(bodyCanvas, rowValues, 1);
        ScreenLayout.drawText(4, pendingText, rowValues, 0, 0, true);
        if (ProgressStore.isModeActive()) {
            drawAt(rowValues);
            int w0 = rowValues[0];
            int h0 = rowValues[1];
            LayoutUtil.setOrigin(listCanvas, w0, h0);

            int n = 4;
            for (int i3 = 0; i3 < n; i3++) {
                // Rows follow sortItems order, and a slot with a null label leaves its row blank.
                int s = itemOrder[i3];
                String c;

                if ((c = itemLabels[s]) != null) {
                    LayoutUtil.getPlacement(listCanvas, rowValues, 1, i3);
                    ScreenLayout.drawText(3, c, rowValues, 4096, 0, true);
                    LayoutUtil.getPlacement(listCanvas, rowValues, 3, i3);
                    LayoutUtil.drawAt(itemIds[s], rowValues, 0, 0, 4096, 4096);
                    LayoutUtil.getPlacement(listCanvas, rowValues, 5, i3);
                    ScreenLayout.drawText(3, itemNames[s], rowValues, 4096, 0, true);
                    LayoutUtil.getPlacement(listCanvas, rowValues, 7, i3);
                    ScreenLayout.drawText(3, itemDescriptions[s], rowValues, 4096, 0, true);
                }
            }
            drawAt(0, LayoutUtil.getDirectionFlags(mainCanvas));
        } else {
            drawMode(0);
        }
        // The badge fills column 1 across rows 6 and 7: image 156 for counters 0 and 1, and
        // counter + 154 from 2 up.
        LayoutUtil.layoutSpan(bodyCanvas, rowValues, 1, 1, 6, 2);
        int m, c;
        if ((m = ProgressStore.getMainCounter()) < 2) {
            c = 156;
        } else {
            c = m + 156 - 2;
        }
        LayoutUtil.drawAt(c, rowValues, 0, 0, 4096, 8192);
        // The numbers start in column 3 of the number row.
        LayoutUtil.getPlacement(bodyCanvas, rowValues, 3, 6);
        drawNumbers(rowValues, 16777215, i, i2, -1);
    }

    public static void drawStatusLine() {
        ScreenLayout.clearScreen(0);
        boolean c;
        String s = ResourceTables.getString((c = GameState.isLevelWon()) ? 9 : 8);
        // Needs a mode 12 layout; row 1 holds string 9 if won and 8 if lost, across the full
        // screen width.
        LayoutUtil.fillBox(footerCanvas, rowValues, 1);
        LayoutUtil.adjustLeft(rowValues, 0, GraphicsUtil.getWidth());
        ScreenLayout.drawText(2, s, rowValues, 4096, 16777215, true);

        // The extra label appears only on a win while the counters are at their cap; in challenge
        // mode it is string 74 plus the main counter.
        if (c && ProgressStore.isAtCap(ProgressStore.getMainCounter(), ProgressStore.getSubCounter())) {
            LayoutUtil.fillBox(footerCanvas, rowValues, 3);
            String label;
            if (LevelConfig.isChallengeMode(ProgressStore.getSubCounter())) {
                label = ResourceTables.getString(76 + ProgressStore.getMainCounter() - 2);
            } else {
                label = ResourceTables.getString(27);
            }
            ScreenLayout.drawLabel(121, true, 1, label, rowValues, 4096, 16777215);
        }

        // Numbers sit in column 1, row 5, which measureText sized for the same count and score.
        LayoutUtil.getPlacement(footerCanvas, rowValues, 1, 5);
        int total = GameState.getRoundCount();
        int i = GameState.getDisplayedScore();
        drawNumbers(rowValues, 16777215, 0, total, i);

        LayoutUtil.fillBox(footerCanvas, rowValues, 7);
        // Row 7 shows image 156 on a win and 159 on a loss.
        LayoutUtil.drawAt(c ? 156 : 159, rowValues, 0, 0, 4096, 8192);
    }

    /**
     * Width is the widest number in font 2 plus an icon; height is one padding line per number
     * that drawNumbers will show, so the conditions here must match it.
     */
    private static void measureText(int[] rect, int total, int value, int i) {
        rect[3] = 0;
        // Starts from the width of i's own text, even when i is -1.
        rect[2] = GraphicsUtil.getTextWidth(2, Integer.toString(i));

        if (total > 0) {
            rect[2] = LayoutUtil.max(rect[2], GraphicsUtil.getTextWidth(2, Integer.toString(total)));
            rect[3] += ScreenLayout.padding;
        }
        if (value > 0) {
            rect[2] = LayoutUtil.max(rect[2], GraphicsUtil.getTextWidth(2, Integer.toString(value)));
            rect[3] += ScreenLayout.padding;
        }
        if (i >= 0) {
            rect[2] = LayoutUtil.max(rect[2], GraphicsUtil.getTextWidth(2, Integer.toString(i)));
            rect[3] += ScreenLayout.padding;
        }
        // Icon 120 in font 2 adds its width to every layout.
        rect[2] += ScreenLayout.measureIcon(120, 2);
    }

    /**
     * Draws up to three numbers, each padded with '0', moving down one padding line after each; i
     * of -1 hides the last line.
     */
    private static void drawNumbers(int[] rect, int color, int total, int ss, int i) {
        // Copied first because rect may be rowValues itself; the height is one line.
        rowValues[0] = rect[0];
        rowValues[1] = rect[1];
        rowValues[2] = rect[2];
        rowValues[3] = ScreenLayout.padding;

        // measureText guards its second line with value > 0, and ss here uses the same test.
        if (total > 0) {
            LayoutUtil.formatNumber(zeroDigits, '0', total);
            ScreenLayout.drawRichText(123, true, 2, zeroDigits, rowValues, 8192, color, false);
            rowValues[1] += ScreenLayout.padding;
        }
        if (ss > 0) {
            LayoutUtil.formatNumber(zeroDigits, '0', ss);
            ScreenLayout.drawRichText(124, true, 2, zeroDigits, rowValues, 8192, color, false);
            rowValues[1] += ScreenLayout.padding;
        }
        if (i >= 0) {
            LayoutUtil.formatNumber(zeroDigits, '0', i);
            ScreenLayout.drawRichText(122, true, 2, zeroDigits, rowValues, 8192, color, false);
        }
    }

    public static void setPendingText(String s) {
        pendingText = s;
    }

    /**
     * Passes shift as the count, so a negative value hides the count line.
     */
    public static void drawPending(int shift) {
        drawLabelWithCount(0, pendingText, shift);
    }

    public static void drawIcons() {
        int n = 2;
        for (int j = 0; j < n; j++) {
            for (int i = 0; i < n; i++) {
                // Bit gx of stageIndex turns on an icon. Example: j 1 and i 0 give gx 2 at column
                // 1, row 3; column 4 is used when i is 1.
                int gx = (j << 1) + i;
                int tx = 1 + (i * 3);
                int ty = 1 + (j << 1);

                // Each icon spans two columns: the key label, then the item icon.
                if ((GameState.stageIndex & (1 << gx)) != 0) {
                    LayoutUtil.layoutSpan(iconCanvas, rowValues, tx, 2, ty, 1);
                    ScreenLayout.drawButtonFrame(ScreenLayout.selectedButtonImage, rowValues);

                    LayoutUtil.getPlacement(iconCanvas, rowValues, tx, ty);
                    ScreenLayout.drawText(3, LevelConfig.keyLabels[gx], rowValues, 4096, 0, true);

                    LayoutUtil.getPlacement(iconCanvas, rowValues, tx + 1, ty);
                    LayoutUtil.drawAt(itemIds[gx], rowValues, 0, 0, 4096, 4096);
                }
            }
        }
    }

    /**
     * Shows the current lane's icon and name with no count line.
     */
    public static void drawSelectedTitle() {
        drawLabelWithCount(itemIds[GameState.currentLane], itemNames[GameState.currentLane], -1);
    }

    private static void drawLabelWithCount(int iconId, String label, int ss) {
        GameFlow.copyArray(ScreenLayout.softkeyRect, 0, rowValues, 0, 4);
        // Shrinks the softkey rect by 4 plus gap and 6 plus gap.
        LayoutUtil.adjustRect(rowValues, -4 - ScreenLayout.gap, -6 - ScreenLayout.gap);

        ScreenLayout.drawButtonFrame(ScreenLayout.selectedButtonImage, rowValues);
        // the count line is only shown when there is room for two text lines
        int x = ss >= 0 && rowValues[3] >= GraphicsUtil.getFontHeight(4) << 1 ? 1 : 0;
        if (x != 0) {
            // The label gives up one padding line so the count fits below it.
            rowValues[3] -= ScreenLayout.padding;
        }
        ScreenLayout.drawLabel(iconId, false, 4, label, rowValues, 4096, LevelConfig.darkThemeColor);
        if (x != 0) {
            LayoutUtil.formatNumber(zeroDigits, '0', ss);
            rowValues[1] += ScreenLayout.padding;
            ScreenLayout.drawRichText(128, true, 4, zeroDigits, rowValues, 4096, LevelConfig.darkThemeColor, true);
        }
    }

    /**
     * A null title turns drawTitle off.
     */
    public static void setTitle(String s) {
        title = s;
    }

    public static void drawTitle() {
        if (title != null) {
            GameFlow.copyArray(ScreenLayout.headerRect, 0, rowValues, 0, 4);
            // The header rect is cut to the title's width in font 3 before the frame is drawn.
            LayoutUtil.adjustLeft(rowValues, 0, GraphicsUtil.getTextWidth(3, title));
            ScreenLayout.drawButtonFrame(ScreenLayout.selectedButtonImage, rowValues);

            ScreenLayout.drawText(3, title, rowValues, 0, LevelConfig.darkThemeColor, true);
        }
    }

    public static String title;
    public static String[] itemNames = new String[11];
    public static String[] itemDescriptions = new String[11];

    /**
     * Centres the chars on the top line, preceded by image i when i is positive. Example: screen
     * 240 and text 100 with an image give width 115 plus halfGap, starting at half of what
     * remains.
     */
    public static void drawCenteredChars(int i, char[] chars) {
        int w = 0;
        // The image takes 15 pixels plus a half gap.
        if (i > 0) {
            w += 15 + ScreenLayout.halfGap;
        }
        w += LayoutUtil.measureChars(2, chars, 0, chars.length, ' ');
        int x = (GraphicsUtil.getWidth() - w) >> 1;
        if (i > 0) {
            GraphicsUtil.drawImage(i, x, 0);
            x += 15 + ScreenLayout.halfGap;
        }
        GraphicsUtil.setColor(16777215);
        LayoutUtil.drawChars(2, chars, 0, chars.length, x);
    }
}
