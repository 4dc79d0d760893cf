public final class ScreenRenderer {
    private static int margin;
    private static int[] selectedFlags = Util.newCursor(4);
    private static int[][] mainCanvas = Util.newTable();
    public static final Object[] zeroDigits = Util.newText("00000000");

    private static int[] rowValues = new int[4];
    private static int[][] headerCanvas = Util.newLayout(1, 4);
    private static int[][] footerCanvas = Util.newLayout(3, 8);
    private static int[][] menuCanvas = Util.newLayout(4, 4);
    private static int[][] listCanvas = Util.newLayout(9, 4);
    private static int[][] bodyCanvas = Util.newLayout(5, 8);
    private static int[] itemOrder = new int[4];
    private static int[] itemOffsets = new int[4];
    private static String[] itemLabels = new String[4];
    private static int baseY;
    private static String[] slotNames = new String[4];

    private static int[][] iconCanvas = Util.newLayout(7, 5);
    public static int[] itemIds;

    private static Object[] buffer = Util.newStringWriter();
    private static String pendingText;

    static {
        int[] values = { 52, 54, 50, 56 };
    }

    public static void initialize() {
        itemIds = new int[11];
        margin = Util.max(19, 19);

        for (int i = 0; i < 4; i++) {
            slotNames[i] = Util.formatString(108, Game.playerNames[i]);
        }
    }

    public static void showMode(int i) {
        String text;
        switch(i) {
        case 6:
            Util.setValue(selectedFlags, 0);
            for (int j = 0; j < 4; j++) {
                Util.setValue(Session.tableRows[j], 0);
            }
        break;
        case 9:
            Util.resetCounter(buffer);
            Util.clearBuffer(buffer);
            boolean c = Game.gameType != 1;

            StringBuffer s = Util.getBuffer(buffer);
            if (Game.resultType >= 0) {
                s.append(ResourceTables.getString(97 + Game.resultType));
                s.append(' ');
            }
            s.append(ResourceTables.getString(c ? 103 : 104));
            s.append(' ');
            s.append(ResourceTables.getString(Game.resultFlag ? 106 : 105));
            Util.replaceAll(s, "\\n", "\n");
            Util.replaceWithInt(s, "%0U", Game.scoreValue);
            Util.replaceWithInt(s, "%1U", Game.elapsedMillis / 1000);
            Util.replaceWithInt(s, "%2U", Game.limitMillis / 1000);
            text = ResourceTables.getString(c ? 52 : 53);
            pendingText = text;
        break;
        case 7:
            Util.resetCounter(buffer);
            Util.clearBuffer(buffer);

            int main = Session.getMainCounter();
            s = Util.getBuffer(buffer);
            if (main < 2) {
                s.append(ResourceTables.getString(46 + Session.getMainCounter()));
            } else {
                if (Game.isChallengeMode(Session.getSubCounter())) {
                    s.append(ResourceTables.getString(main + 82 - 2));
                    s.append(' ');
                }
                s.append(ResourceTables.getString(main + 100 - 2));
            }
            Util.replaceAll(s, "\\n", "\n");
            Util.replaceWithInt(s, "%0U", Game.scoreValue);
            text = Game.getLevelLabel(Session.getMainCounter(), Session.getSubCounter());
            pendingText = text;
        break;
        case 18:
            text = Round.ranks[itemOrder[0]] == Round.ranks[itemOrder[1]] ? ResourceTables.getString(10) :
                    Util.formatString(11, itemNames[itemOrder[0]]);
            pendingText = text;
        break;
        case 13:
            text = ResourceTables.getString(1);
            pendingText = text;
        }
        layoutForMode(i);
    }

    public static void layoutForMode(int mode) {
        baseY = Util.max(Screen.getFontHeight(3), 19) + Painter.halfGap;

        if (mode == 7) {
            layoutHeader();
            Util.wrapText(buffer, Util.getFirstSize(headerCanvas));
            Util.setExtents(mainCanvas, Util.getTextWidth(buffer), Util.getLineHeight(buffer));
        } else if (mode == 9 || mode == 13 || mode == 18) {
            layoutHeader();

            if (Session.isModeActive()) {
                measureText(rowValues, 0, Round.getRoundCount() + 1, -1);
            } else {
                int level = Game.resultType == 2 ? Game.elapsedMillis : Game.limitMillis;
                measureText(rowValues, level / 1000, Game.scoreValue, -1);
            }

            int gap = (Painter.inset + 4) << 1;
            int w = Screen.getWidth() - gap;
            Util.setCell(bodyCanvas, 0, 1, 68);
            Util.setCell(bodyCanvas, 0, 3, rowValues[2]);
            Util.distributeSpace(bodyCanvas, 0, w, new int[] { 1, 0, 1, 0, 1 });
            Util.setSize(bodyCanvas, gap >> 1, gap >> 1);

            int rowHeight = rowValues[3];
            int minHeight = 78 - App.getBarHeight();
            if (rowHeight < minHeight) {
                rowHeight = minHeight;
            }
            int s = Screen.getFontHeight(4);
            Util.setCell(bodyCanvas, 1, 0, Painter.inset);
            Util.setCell(bodyCanvas, 1, 1, s);
            Util.setCell(bodyCanvas, 1, 2, 8);
            Util.setCell(bodyCanvas, 1, 3, 0);
            Util.setCell(bodyCanvas, 1, 4, 8);
            Util.setCell(bodyCanvas, 1, 5, Painter.inset);
            Util.setCell(bodyCanvas, 1, 6, rowHeight);
            Util.setCell(bodyCanvas, 1, 7, App.getBarHeight());
            Util.computeOffsets(bodyCanvas);

            int h;
            if (!Session.isModeActive()) {
                Util.wrapText(buffer, w - (Painter.inset << 1));
                h = Util.getLineHeight(buffer);
            } else {
                for (int i = 0; i < 4; i++) {
                    int s2 = itemOrder[i];
                    boolean used = Session.getRowValue(s2) > 0;
                    itemLabels[s2] = used ? Util.formatString(88, Game.playerNames[s2]) : null;
                    Util.setCell(listCanvas, 1, i, used ? baseY : 0);
                }

                int w2 = Util.maxWidth(1, itemLabels);

                Util.clearColumn(listCanvas, 0, 0);
                Util.setCell(listCanvas, 0, 1, w2);
                Util.setCell(listCanvas, 0, 3, 19);
                Util.setCell(listCanvas, 0, 5, Util.maxWidth(1, itemNames));
                Util.setCell(listCanvas, 0, 7, Util.maxWidth(1, itemDescriptions));
                Util.distributeSpace(listCanvas, 0, w, new int[]{ 1, 0, 1, 0, 1, 0, 1, 0, 1 });
                Util.computeOffsets(listCanvas);

                h = Util.getSecondSize(listCanvas);
            }
            int free;
            if ((free = Screen.getHeight() - Util.getSecondSize(bodyCanvas)) < h) {
                Util.setCell(bodyCanvas, 1, 3, free);
            } else {
                Util.setCell(bodyCanvas, 1, 3, h);
                Util.distributeSpace(bodyCanvas, 1, Screen.getHeight(), new int[] { 1, 0, 0, 0, 0, 1, 0, 0 });
            }

            Util.setSize(bodyCanvas, Util.getSlack(mainCanvas), 3);
            Util.setExtents(mainCanvas, w, h);
            Util.computeOffsets(bodyCanvas);
        } else if (mode == 6) {
            layoutHeader();
            int w = Util.getFirstSize(headerCanvas);

            Util.setCell(menuCanvas, 0, 0, margin + Painter.inset);

            int s = Util.max(8, 13) + Painter.inset;
            Util.setCell(menuCanvas, 0, 1, s);
            Util.setCell(menuCanvas, 0, 2, 0);
            Util.setCell(menuCanvas, 0, 3, s);
            Util.computeOffsets(menuCanvas);
            s = Util.max(Util.maxLength(1, 28, 11), Util.maxWidth(1, slotNames)) + Painter.inset;

            s = Util.min(w - Util.getFirstSize(menuCanvas), s);

            Util.setCell(menuCanvas, 0, 2, s);
            for (int i = 0; i < 4; i++) {
                Util.setCell(menuCanvas, 1, i, baseY + Painter.inset);
            }
            Util.computeOffsets(menuCanvas);
            Util.setExtents(mainCanvas, Util.getFirstSize(menuCanvas), Util.getSecondSize(menuCanvas));
        } else if (mode == 12) {
            int total = Round.getRoundCount();
            int i = Round.getCurrentLaneIndex();
            measureText(rowValues, 0, total, i);
            Util.setCell(footerCanvas, 0, 1, rowValues[2]);
            Util.distributeSpace(footerCanvas, 0, Screen.getWidth() - (Painter.inset << 1), new int[] { 1, 0, 1 });

            Util.setCell(footerCanvas, 1, 1, Screen.getFontHeight(2));
            Util.setCell(footerCanvas, 1, 3, Round.isGameOver() ? Screen.getFontHeight(1) : 0);
            Util.setCell(footerCanvas, 1, 5, rowValues[3]);
            Util.setCell(footerCanvas, 1, 7, 78);
            Util.distributeSpace(footerCanvas, 1, Screen.getHeight(), new int[] { 2, 0, 1, 0, 1, 0, 2, 0 });

            Util.setSize(footerCanvas, Painter.inset, 0);
        } else if (mode == 14) {
            Util.setCell(iconCanvas, 0, 1, margin);
            Util.setCell(iconCanvas, 0, 2, margin);
            Util.setCell(iconCanvas, 0, 4, margin);
            Util.setCell(iconCanvas, 0, 5, margin);
            Util.distributeSpace(iconCanvas, 0, Painter.contentRect[2], new int[] { 3, 0, 0, 1, 0, 0, 3 });
            Util.setCell(iconCanvas, 1, 1, margin);
            Util.setCell(iconCanvas, 1, 3, margin);
            Util.distributeSpace(iconCanvas, 1, Painter.contentRect[3], new int[] { 1, 0, 1, 0, 1 });
            Util.setSize(iconCanvas, Painter.contentRect[0], Painter.contentRect[1]);
            Util.computeOffsets(iconCanvas);
        }
    }

    public static void sortItems() {
        for (int i = 0; i < 4; i++) {
            boolean used = Session.getRowValue(i) > 0;
            itemOrder[i] = i;
            itemOffsets[i] = used ? i - (Round.ranks[i] << 2) : 1;
        }
        Util.sortByKey(itemOffsets, itemOrder, 0, 3);
    }

    private static void layoutHeader() {
        Util.setCell(headerCanvas, 0, 0, Screen.getWidth() - 2 * Painter.border);
        Util.setCell(headerCanvas, 1, 0, Screen.getFontHeight(4));
        Util.setCell(headerCanvas, 1, 1, 8);
        Util.setCell(headerCanvas, 1, 2, 0);
        Util.setCell(headerCanvas, 1, 3, 8);
        Util.distributeExtra(headerCanvas, 1, new int[] { 0, 0, 1, 0 }, Screen.getHeight() - Util.max(4 * Painter.border, App.getBarHeight()));
        Util.setSize(headerCanvas, Painter.border, Painter.border);
        Util.computeOffsets(headerCanvas);

        Util.setCell(headerCanvas, Util.getSlack(mainCanvas), 0, 2);
    }

    public static void updateState(int sel, int keyCount, int keyCode) {
        boolean moveKey = Util.isSpecialMode(keyCount);
        boolean confirmKey = keyCount == 3 && keyCode == 8;

        if (sel == 6) {
            sel = Util.getValue(selectedFlags);
            if (confirmKey) {
                Util.setValue(Session.tableRows[sel], 0);
                Controller.refreshState();
            }
            if (moveKey) {
                int d = Util.keyDirectionY(keyCode);
                if (d != 0) {
                    Util.moveBy(selectedFlags, d);

                    Util.setSize(menuCanvas, 0, 0);
                    Util.fillBox(menuCanvas, rowValues, Util.getValue(selectedFlags));
                    Util.setRect(mainCanvas, rowValues);

                    d = Util.getValue(selectedFlags);
                    Util.clearFlags(Session.tableRows[d]);

                    for (int i = 0; i < 4; i++) {
                        if (i != d) {
                            int v;
                            if ((v = Util.getValue(Session.tableRows[i])) > 0) {
                                Util.setFlag(Session.tableRows[d], v);
                            }
                        }
                    }
                } else {
                    Util.seekNextFree(Session.tableRows[sel], Util.keyDirectionX(keyCode));
                }

                Painter.idleTicks = 0;
                Controller.refreshState();
            }
        } else if (sel == 7 ||
                sel == 9 ||
                sel == 13 ||
                sel == 18) {
            if (moveKey) Util.stepPosition(mainCanvas, Util.keyDirectionY(keyCode) * Screen.getFontHeight(1));
        }
    }

    public static void clearMainCanvas() {
        Util.scaleTo(mainCanvas, 512);
    }

    public static void drawCurrent() {
        int theme = Game.theme[Session.getMainCounter()];
        Painter.setClipRegion(theme);

        Util.copyBox(headerCanvas, rowValues);
        Painter.drawHighlight(rowValues, 4);

        if (pendingText != null) {
            Util.getPlacement(headerCanvas, rowValues, 0, 0);
            Painter.drawText(4, pendingText, rowValues, 4096, theme, true);
        }

        drawMode(theme);
    }

    private static void drawAt(int[] rect) {
        Util.popState();
        Util.restoreState(Util.getSlack(mainCanvas));
        Util.getBounds(mainCanvas, rect);
    }

    private static void drawAt(int x, int y) {
        Util.pushState();
        Painter.drawScrollMarks(Util.getSlack(mainCanvas), y, x);
    }

    private static void drawMode(int shift) {
        drawAt(rowValues);
        Painter.drawLines(3, buffer, rowValues, 4096, shift);
        int shiftedY = Util.getDirectionFlags(mainCanvas);
        drawAt(shift, shiftedY);
    }

    public static void drawItems() {
        int theme = Game.theme[Session.getMainCounter()];
        Painter.setClipRegion(theme);

        Util.copyBox(headerCanvas, rowValues);
        Painter.drawHighlight(rowValues, 4);

        Util.getPlacement(headerCanvas, rowValues, 0, 0);
        Painter.drawText(4, ResourceTables.getString(20), rowValues, 4096, theme, true);

        drawAt(rowValues);

        int w0 = rowValues[0];
        int h0 = rowValues[1];
        int c = theme;

        Util.setSize(menuCanvas, w0, h0);

        int n = 4;
        for (int i = 0; i < n; i++) {
            int fg;
            boolean sel;
            int bg;
            int iconId, itemIconId;
            if (sel = Util.getValue(selectedFlags) == i) {
                fg = -1;
                Util.fillBox(menuCanvas, rowValues, i);
                Screen.setColor(c);
                Util.setClip(rowValues);

                bg = 1;
                itemIconId = 178;
            } else {
                fg = c;
                bg = 3;
                itemIconId = 186;
            }

            int itemIdx;
            String s;

            if ((itemIdx = Session.getRowValue(i) - 1) < 0) {
                iconId = 0;
                s = sel ? slotNames[i] : ResourceTables.getString(21);
            } else {
                s = ResourceTables.getString(itemIdx + 28);
                iconId = itemIdx + 134;
            }

            Util.getPlacement(menuCanvas, rowValues, 0, i);
            if (iconId > 0) {
                Util.drawAt(iconId, rowValues, 0, 0, 4096, 4096);
            } else {
                Painter.drawText(bg, Game.playerNames[i], rowValues, 4096, fg, sel);
            }

            Util.getPlacement(menuCanvas, rowValues, 2, i);
            Painter.drawText(bg, s, rowValues, 4096, fg, sel);

            if (sel) {
                int f;
                if (((f = Util.edgeFlags(Session.tableRows[i])) & 1) == 1) {
                    Util.getPlacement(menuCanvas, rowValues, 1, i);
                    Util.drawTransformed(itemIconId, rowValues, 0, 0, 4096, 4096, fg);
                }

                if ((f & 2) == 2) {
                    Util.getPlacement(menuCanvas, rowValues, 3, i);
                    Util.drawTransformed(itemIconId + 1, rowValues, 0, 0, 4096, 4096, fg);
                }
            }
        }
        drawAt(theme, Util.edgeFlags(selectedFlags) & 12);
    }

    public static int countItems() {
        int count = 0;
        for (int i = 0; i < 4; i++) {
            if (Session.getRowValue(i) > 0) count++;
        }
        return count;
    }

    public static boolean isCurrentSelected() {
        return Session.getRowValue(Util.getValue(selectedFlags)) > 0;
    }

    public static void drawFrame(int i, int i2, int shift) {
        Painter.setClipRegion(0);

        Util.layoutSpan(bodyCanvas, rowValues, 0, 1, 5, 4);
        Painter.drawPanel(rowValues);

        Util.fillBox(bodyCanvas, rowValues, 1);
        Painter.drawText(4, pendingText, rowValues, 0, 0, true);
        if (Session.isModeActive()) {
            drawAt(rowValues);
            int w0 = rowValues[0];
            int h0 = rowValues[1];
            Util.setSize(listCanvas, w0, h0);

            int n = 4;
            for (int i3 = 0; i3 < n; i3++) {
                int s = itemOrder[i3];
                String c;

                if ((c = itemLabels[s]) != null) {
                    Util.getPlacement(listCanvas, rowValues, 1, i3);
                    Painter.drawText(3, c, rowValues, 4096, 0, true);
                    Util.getPlacement(listCanvas, rowValues, 3, i3);
                    Util.drawAt(itemIds[s], rowValues, 0, 0, 4096, 4096);
                    Util.getPlacement(listCanvas, rowValues, 5, i3);
                    Painter.drawText(3, itemNames[s], rowValues, 4096, 0, true);
                    Util.getPlacement(listCanvas, rowValues, 7, i3);
                    Painter.drawText(3, itemDescriptions[s], rowValues, 4096, 0, true);
                }
            }
            drawAt(0, Util.getDirectionFlags(mainCanvas));
        } else {
            drawMode(0);
        }
        Util.layoutSpan(bodyCanvas, rowValues, 1, 6, 1, 2);
        int m, c;
        if ((m = Session.getMainCounter()) < 2) {
            c = 156;
        } else {
            c = m + 156 - 2;
        }
        Util.drawAt(c, rowValues, 0, 0, 4096, 8192);
        Util.getPlacement(bodyCanvas, rowValues, 3, 6);
        drawNumbers(rowValues, 16777215, i, i2, -1);
    }

    public static void drawStatusLine() {
        Painter.setClipRegion(0);
        boolean c;
        String s = ResourceTables.getString((c = Round.isGameOver()) ? 9 : 8);
        Util.fillBox(footerCanvas, rowValues, 1);
        Util.adjustLeft(rowValues, 0, Screen.getWidth());
        Painter.drawText(2, s, rowValues, 4096, 16777215, true);

        if (c && Session.isAtCap(Session.getMainCounter(), Session.getSubCounter())) {
            Util.fillBox(footerCanvas, rowValues, 3);
            String label;
            if (Game.isChallengeMode(Session.getSubCounter())) {
                label = ResourceTables.getString(76 + Session.getMainCounter() - 2);
            } else {
                label = ResourceTables.getString(27);
            }
            Painter.drawLabel(121, true, 1, label, rowValues, 4096, 16777215);
        }

        Util.getPlacement(footerCanvas, rowValues, 1, 5);
        int total = Round.getRoundCount();
        int i = Round.getCurrentLaneIndex();
        drawNumbers(rowValues, 16777215, 0, total, i);

        Util.fillBox(footerCanvas, rowValues, 7);
        Util.drawAt(c ? 156 : 159, rowValues, 0, 0, 4096, 8192);
    }

    private static void measureText(int[] rect, int total, int value, int i) {
        rect[3] = 0;
        rect[2] = Screen.getTextWidth(2, Integer.toString(i));

        if (total > 0) {
            rect[2] = Util.max(rect[2], Screen.getTextWidth(2, Integer.toString(total)));
            rect[3] += Painter.padding;
        }
        if (value > 0) {
            rect[2] = Util.max(rect[2], Screen.getTextWidth(2, Integer.toString(value)));
            rect[3] += Painter.padding;
        }
        if (i >= 0) {
            rect[2] = Util.max(rect[2], Screen.getTextWidth(2, Integer.toString(i)));
            rect[3] += Painter.padding;
        }
        rect[2] += Painter.measureText(120, 2);
    }

    private static void drawNumbers(int[] rect, int color, int total, int ss, int i) {
        rowValues[0] = rect[0];
        rowValues[1] = rect[1];
        rowValues[2] = rect[2];
        rowValues[3] = Painter.padding;

        if (total > 0) {
            Util.formatNumber(zeroDigits, '0', total);
            Painter.drawRichText(123, true, 2, zeroDigits, rowValues, 8192, color, false);
            rowValues[1] += Painter.padding;
        }
        if (ss > 0) {
            Util.formatNumber(zeroDigits, '0', ss);
            Painter.drawRichText(124, true, 2, zeroDigits, rowValues, 8192, color, false);
            rowValues[1] += Painter.padding;
        }
        if (i >= 0) {
            Util.formatNumber(zeroDigits, '0', i);
            Painter.drawRichText(122, true, 2, zeroDigits, rowValues, 8192, color, false);
        }
    }

    public static void setPendingText(String s) {
        pendingText = s;
    }

    public static void drawPending(int shift) {
        drawLabelWithCount(0, pendingText, shift);
    }

    public static void drawIcons() {
        int n = 2;
        for (int j = 0; j < n; j++) {
            for (int i = 0; i < n; i++) {
                int gx = (j << 1) + i;
                int tx = 1 + (i * 3);
                int ty = 1 + (j << 1);

                if ((Round.stageIndex & (1 << gx)) != 0) {
                    Util.layoutSpan(iconCanvas, rowValues, tx, ty, 2, 1);
                    Painter.drawFrame(Painter.rowBottom, rowValues);

                    Util.getPlacement(iconCanvas, rowValues, tx, ty);
                    Painter.drawText(3, Game.playerNames[gx], rowValues, 4096, 0, true);

                    Util.getPlacement(iconCanvas, rowValues, tx + 1, ty);
                    Util.drawAt(itemIds[gx], rowValues, 0, 0, 4096, 4096);
                }
            }
        }
    }

    public static void drawSelectedTitle() {
        drawLabelWithCount(itemIds[Round.currentLane], itemNames[Round.currentLane], -1);
    }

    private static void drawLabelWithCount(int iconId, String label, int ss) {
        App.copyArray(Painter.contentRect, 0, rowValues, 0, 4);
        Util.adjustRect(rowValues, -4 - Painter.inset, -6 - Painter.inset);

        Painter.drawFrame(Painter.rowBottom, rowValues);
        // the count line is only shown when there is room for two text lines
        int x = ss >= 0 && rowValues[3] >= Screen.getFontHeight(4) << 1 ? 1 : 0;
        if (x != 0) {
            rowValues[3] -= Painter.padding;
        }
        Painter.drawLabel(iconId, false, 4, label, rowValues, 4096, Game.textColor);
        if (x != 0) {
            Util.formatNumber(zeroDigits, '0', ss);
            rowValues[1] += Painter.padding;
            Painter.drawRichText(128, true, 4, zeroDigits, rowValues, 4096, Game.textColor, true);
        }
    }

    public static void setTitle(String s) {
        title = s;
    }

    public static void drawTitle() {
        if (title != null) {
            App.copyArray(Painter.titleRect, 0, rowValues, 0, 4);
            Util.adjustLeft(rowValues, 0, Screen.getTextWidth(3, title));
            Painter.drawFrame(Painter.rowBottom, rowValues);

            Painter.drawText(3, title, rowValues, 0, Game.textColor, true);
        }
    }

    public static String title;
    public static String[] itemNames = new String[11];
    public static String[] itemDescriptions = new String[11];

    public static void drawCenteredChars(int i, char[] chars) {
        int w = 0;
        if (i > 0) {
            w += 15 + Painter.halfGap;
        }
        w += Util.measureChars(2, chars, 0, chars.length, ' ');
        int x = (Screen.getWidth() - w) >> 1;
        if (i > 0) {
            Screen.drawImage(i, x, 0);
            x += 15 + Painter.halfGap;
        }
        Screen.setColor(16777215);
        Util.drawChars(2, chars, 0, chars.length, x);
    }
}
