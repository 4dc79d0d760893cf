/** Screen layout rectangles and frame drawing helpers. */
public final class ScreenLayout {
    /**
     * One row of colour stops per bar style, passed whole to LayoutUtil.interpolate;
     * drawProgressBar uses row 5 when b3 is set and otherwise the row numbered by
     * ProgressStore.getMainCounter(), so that counter must stay in 0 to 5.
     */
    private static final int[][] gradientColors =
    {
        {
            0xFF00, 0xFF00, 0xFFFF00, 0xFF0000
        }
        ,
        {
            0xFF00, 0xFF00, 0xFFFF00
        }
        ,
        {
            0xFF00, 0xFF00, 0xFFFF00, 0xFF0000
        }
        ,
        {
            0xFF00, 0xFF00, 0xFF0000
        }
        ,
        {
            0xFF00, 0xFF00, 0xFFFF00, 0xFF0000
        }
        ,
        {
            0, 0
        }
    };

    public static int padding;
    public static int buttonImage;
    public static int selectedButtonImage;
    public static int gap;
    public static int halfGap;
    /**
     * Screen area divided by 4000, e.g. 240 x 320 gives 19; layoutScreen sets both gap and halfGap
     * to this shifted right by one, here 9.
     */
    public static int baseUnit;
    public static int[] screenRect = new int[4];
    public static int[] centerRect = new int[4];
    public static int[] softkeyRect = new int[4];
    private static int[] innerRect = new int[4];
    public static int[] headerRect = new int[4];
    /**
     * Cell tables for the tiled frames; the three 3 x 3 tables get their corner sizes in
     * layoutScreen and their middle sizes and origin on each draw.
     */
    private static int[][] roundedFrame = LayoutUtil.newLayout(1, 3);
    private static int[][] smallFrame = LayoutUtil.newLayout(3, 3);
    private static int[][] mediumFrame = LayoutUtil.newLayout(3, 3);
    private static int[][] largeFrame = LayoutUtil.newLayout(3, 3);
    /**
     * Scratch box that every drawing method overwrites, so nothing in it outlives a call.
     */
    private static int[] scratchRect = new int[4];
    public static int barWidth;
    public static int backgroundColor;
    /**
     * Counts down by 327 per updateBlink call while positive; ScreenStateController sets it to
     * 8192.
     */
    public static int blinkTimer;
    public static int scrollOffset;

    public static void layoutScreen() {
        final int n = GraphicsUtil.getWidth() * GraphicsUtil.getHeight();
        int sk = 0;
        baseUnit = n / 4000;
        gap = baseUnit >> 1;
        halfGap = baseUnit >> 1;
        final int fontPadding = LayoutUtil.max(GraphicsUtil.getFontHeight(1) + 2, 15);
        padding = fontPadding;
        final int n2 = (fontPadding << 1) + 6;
        final int n3 = fontPadding * 3 + 6;
        final int n4;
        // Soft-key height is a quarter of the screen height clamped to the range 2 * padding + 6
        // to 3 * padding + 6; padding 15 gives 36 to 51, so a 320-pixel screen (quarter 80) gets
        // 51.
        if ((n4 = GraphicsUtil.getHeight() >> 2) > n3) {
            sk = n3;
        } else if (n4 < n2) {
            sk = n2;
        } else {
            sk = n4;
        }
        screenRect[2] = GraphicsUtil.getWidth();
        screenRect[3] = GraphicsUtil.getHeight();
        headerRect[0] = 0;
        headerRect[2] = GraphicsUtil.getWidth();
        headerRect[1] = 0;
        headerRect[3] = LayoutUtil.max(GraphicsUtil.getFontHeight(2), 15);
        softkeyRect[0] = 0;
        softkeyRect[1] = GraphicsUtil.getHeight() - sk - GameFlow.getScreenOffset();
        softkeyRect[2] = GraphicsUtil.getWidth();
        softkeyRect[3] = sk;

        innerRect[2] = 16;
        // The side strip is 16 wide and sits halfGap in from the right edge, running from halfGap
        // below the header to halfGap above the soft keys.
        innerRect[3] = softkeyRect[1] - (halfGap << 1) - headerRect[3];
        innerRect[0] = GraphicsUtil.getWidth() - innerRect[2] - halfGap;
        innerRect[1] = (halfGap) + headerRect[3];
        LayoutUtil.setCell(roundedFrame, 0, 0, 16);
        LayoutUtil.setCell(roundedFrame, 1, 0, 16);
        LayoutUtil.setCell(roundedFrame, 1, 1, innerRect[3] - 16 - 16);
        LayoutUtil.setCell(roundedFrame, 1, 2, 16);
        LayoutUtil.setOrigin(roundedFrame, innerRect[0], innerRect[1]);
        LayoutUtil.computeOffsets(roundedFrame);

        // Square centred in the area left of the side bar, below the header
        final int areaWidth = innerRect[0];
        final int areaHeight = softkeyRect[1] - headerRect[3];
        // Side is the smaller free dimension less 4 * halfGap, capped at 440; with 240 x 320,
        // header 15, halfGap 9 and no screen offset, innerRect[0] = 215 and areaHeight = 254, so
        // the side is 179 at x = (215 - 179) >> 1 = 18 and y = 15 + 37 = 52.
        barWidth = LayoutUtil.min(LayoutUtil.min(areaWidth, areaHeight) - (halfGap << 2), 440);
        centerRect[2] = barWidth;
        centerRect[3] = barWidth;
        centerRect[0] = areaWidth - centerRect[2] >> 1;
        centerRect[1] = headerRect[3] + (areaHeight - centerRect[3] >> 1);
        LayoutUtil.setCell(smallFrame, 0, 0, 36);
        LayoutUtil.setCell(smallFrame, 0, 2, 36);
        LayoutUtil.setCell(smallFrame, 1, 0, 36);
        LayoutUtil.setCell(smallFrame, 1, 2, 36);
        LayoutUtil.setCell(mediumFrame, 0, 0, 10);
        LayoutUtil.setCell(mediumFrame, 0, 2, 10);
        LayoutUtil.setCell(mediumFrame, 1, 0, 10);
        LayoutUtil.setCell(mediumFrame, 1, 2, 10);
        LayoutUtil.setCell(largeFrame, 0, 0, 11);
        LayoutUtil.setCell(largeFrame, 0, 2, 11);
        LayoutUtil.setCell(largeFrame, 1, 0, 11);
        LayoutUtil.setCell(largeFrame, 1, 2, 11);
        LayoutUtil.computeOffsets(largeFrame);
    }

    /**
     * scrollOffset grows by 20 on every call. While blinkTimer is positive the background blends
     * the theme colour towards 0xFF0000 by a weight taken from blinkTimer; starting from 8192 this
     * lasts 26 calls, since 8192 - 25 * 327 = 17 is still positive.
     */
    public static void updateBlink() {
        scrollOffset += 20;
        if (blinkTimer > 0) {
            backgroundColor = LayoutUtil.blendColor(LevelConfig.themeColor, 0xFF0000, LayoutUtil.shiftDown13(blinkTimer << 8));
            blinkTimer -= 327;
            return;
        }
        backgroundColor = LevelConfig.themeColor;
    }

    public static void resetScroll() {
        scrollOffset = 0;
    }

    public static void setButtonTheme(final int theme) {
        // Ids run 18 apart per theme, with the selected image 9 after the plain one: theme 0 gives
        // 21 and 30, theme 1 gives 39 and 48.
        buttonImage = 21 + theme * 18;
        selectedButtonImage = 30 + theme * 18;
    }

    public static void clearScreen(final int color) {
        GraphicsUtil.setColor(color);
        GraphicsUtil.clearScreen();
    }

    public static void drawProgressBar(final int n, final int b, final boolean b2, final boolean b3) {
        int n2;
        // With b2 set, an n above b / 2 becomes b - b * b / (4 * n), which meets n near b / 2 and
        // reaches 3/4 of b at n = b; b = 100 and n = 80 give 69. b must be non-zero because it is
        // also a divisor below.
        if (b2 && n > b >> 1) {
            n2 = b - b * b / (n << 2);
        } else {
            n2 = n;
        }
        final int n3 = LayoutUtil.clamp(b - n2, b);
        int n4 = 0;
        while (n4 < 3) {
            LayoutUtil.getPlacement(roundedFrame, scratchRect, 0, n4);
            LayoutUtil.tileArea(n4 + 163, scratchRect);
            ++n4;
        }
        LayoutUtil.copyBox(roundedFrame, scratchRect);
        LayoutUtil.shiftEdge(scratchRect, -5, 0);
        LayoutUtil.shiftEdge(scratchRect, -6, 1);
        // The fill covers the inset box from n5 = height * n3 / b down to the bottom, so a larger
        // n3 leaves a shorter fill.
        final int n5 = scratchRect[3] * n3 / b;
        if (b3) {
            n4 = 5;
        } else {
            n4 = ProgressStore.getMainCounter();
        }
        GraphicsUtil.setColor(LayoutUtil.interpolate(gradientColors[n4], n3, b));
        GraphicsUtil.fillArea(scratchRect[0], scratchRect[1] + n5, scratchRect[2], scratchRect[3] - n5);
    }

    public static void drawHighlight(final int[] array, final int n) {
        // Grows the box by 4 pixels on each side, then draws the frame from images 169 to 177.
        final int n2 = array[0] - 4;
        final int n3 = array[1] - 4;
        final int n4 = array[2] + 8;
        final int n5 = array[3] + 8;
        drawFrameAt(smallFrame, 169, 36, n2, n3, n4, n5);
    }

    /**
     * Draws a nine-part frame of size n4 x n5 at (t, n3). The middle column and row get the space
     * the two n2-sized corners leave. Each tile uses image n + row * 3 + column, so n = 195 uses
     * images 195 to 203.
     */
    private static void drawFrameAt(final int[][] array, final int n, final int n2, final int t, final int n3, final int n4, final int n5) {
        LayoutUtil.setOrigin(array, t, n3);
        LayoutUtil.setCell(array, 0, 1, n4 - (n2 << 1));
        LayoutUtil.setCell(array, 1, 1, n5 - (n2 << 1));
        LayoutUtil.computeOffsets(array);
        int i = 0;
        while (i < 3) {
            for (int j = 0; j < 3; ++j) {
                LayoutUtil.getPlacement(array, scratchRect, j, i);
                LayoutUtil.tileArea(n + i * 3 + j, scratchRect);
            }
            ++i;
        }
    }

    public static void drawFrame(final int[] array) {
        drawFrameAt(mediumFrame, 195, 10, array[0], array[1], array[2], array[3]);
        final int[] array2 = array;
        LayoutUtil.drawAt(194, array2, 0, 7, 2730, 8192);
    }

    public static void drawLabel(final int icon, final boolean b, final int align, final String s, final int[] array, final int n, final int color) {
        GameFlow.copyArray(array, 0, scratchRect, 0, 4);
        final int mw = measureIcon(icon, align);
        final int stringWidth = GraphicsUtil.measureString(align, s);
        // Spare width n2 shrinks the box to fit its content and shifts it right by (n2 * 4096) >>
        // 13 = n2 / 2, which centres it; a box of 100 with icon 20 and text 50 gives width 70 at x
        // + 15.
        final int n2 = scratchRect[2] - mw - stringWidth;
        if (n2 > 0) {
            scratchRect[2] -= n2;
            scratchRect[0] += (n2 * 4096) >> 13;
        }
        drawIcon(icon, b, color, scratchRect);
        scratchRect[0] += mw;
        scratchRect[2] -= mw;
        GraphicsUtil.setColor(color);
        LayoutUtil.drawScrolling(align, s, scratchRect, 0, 0, 4096, 4096, scrollOffset);
    }

    private static void drawIcon(final int n, final boolean b, final int color, final int[] array) {
        if (n > 0) {
            if (b && color != 0xFFFFFF) {
                // The icon is centred vertically by (height - 1 - image height) >> 1; with b set
                // and a colour other than white, it is drawn through LayoutUtil.fillRect with that
                // colour.
                LayoutUtil.fillRect(n, array[0], array[1] + (array[3] - 1 - GraphicsUtil.imageHeight(n) >> 1), color);
            } else {
                GraphicsUtil.drawImage(n, array[0], array[1] + (array[3] - 1 - GraphicsUtil.imageHeight(n) >> 1));
            }
        }
    }

    public static int measureIcon(final int ch, final int n) {
        if (ch > 0) {
            return GraphicsUtil.imageWidth(ch) + GraphicsUtil.measureChar(n, ' ');
        }
        return 0;
    }

    public static void drawText(final int n, final String s, final int[] array, final int color, final int n2, final boolean b) {
        // n2 is the colour that gets set; color goes to drawScrolling in the slot where drawLabel
        // passes 4096, and the text scrolls only when b is true.
        GraphicsUtil.setColor(n2);
        LayoutUtil.drawScrolling(n, s, array, 0, 0, 4096, color, b ? scrollOffset : 0);
    }

    public static void drawRichText(final int n, final boolean b, final int n2, final Object[] array, final int[] array2, final int n3, final int color, final boolean b2) {
        final int iconWidth = measureIcon(n, n2);
        final char[] chars = LayoutUtil.getChars(array);
        final int measureFrom = LayoutUtil.measureFrom(array, n2);
        final int fontHeight = GraphicsUtil.getFontHeight(n2);
        GameFlow.copyArray(array2, 0, scratchRect, 0, 4);
        // With b2, the box is sized for icon plus text before the icon is placed; otherwise only
        // the space left after the icon is sized to the text.
        if (b2) {
            LayoutUtil.scaleBox(scratchRect, measureFrom + iconWidth, fontHeight, n3);
        }
        if (n > 0) {
            drawIcon(n, true, color, scratchRect);
            scratchRect[0] += iconWidth;
            scratchRect[2] -= iconWidth;
        }
        if (!b2) {
            LayoutUtil.scaleBox(scratchRect, measureFrom, fontHeight, n3);
        }
        GraphicsUtil.setColor(color);
        GraphicsUtil.drawChars(n2, chars, LayoutUtil.indexOfFill(array), chars.length, scratchRect[0], scratchRect[1]);
    }

    public static void drawLines(final int n, final Object[] array, final int[] array2, final int n2, final int n3) {
        final int charWidth = LayoutUtil.getFontHeight(array);
        int n4 = array2[1];
        int n5 = 0;
        String s;
        // Stops at the first null line; each line moves down by the height
        // LayoutUtil.getFontHeight gives for the block.
        while ((s = LayoutUtil.getLine(array, n5++)) != null) {
            GraphicsUtil.setColor(n3);
            GraphicsUtil.drawString(3, s, array2[0] + LayoutUtil.measureString(s, 3, array2[2], 4096), n4);
            n4 += charWidth;
        }
    }

    public static void drawScrollArrows(final int[] array, final int n, final int n2) {
        // Each bit of n draws one image: 1 draws image 186 offset 12 left, 2 draws 187 offset 12
        // right, 4 draws 190 offset 8 up, and 8 draws 191 offset 8 down; n = 5 draws 186 and 190.
        if ((n & 0x1) != 0x0) {
            LayoutUtil.drawTransformed(186, array, -12, 0, 0, 4096, n2);
        }
        if ((n & 0x2) != 0x0) {
            LayoutUtil.drawTransformed(187, array, 12, 0, 8192, 4096, n2);
        }
        if ((n & 0x4) != 0x0) {
            LayoutUtil.drawTransformed(190, array, 0, -8, 4096, 0, n2);
        }
        if ((n & 0x8) != 0x0) {
            LayoutUtil.drawTransformed(191, array, 0, 8, 4096, 8192, n2);
            return;
        }
    }

    public static void drawButtonFrame(final int n, final int[] array) {
        // With 11-pixel corners, middle cells of w - 12 and h - 16, and the origin 4 left and 2
        // up, the frame spans w + 10 by h + 6: it extends 4 left, 6 right, 2 above and 4 below the
        // box, with tiles n + column + row * 3.
        LayoutUtil.setCell(largeFrame, 0, 1, array[2] - 22 + 4 + 6);
        LayoutUtil.setCell(largeFrame, 1, 1, array[3] - 22 + 2 + 4);
        LayoutUtil.computeOffsets(largeFrame);
        LayoutUtil.setOrigin(largeFrame, array[0] - 4, array[1] - 2);
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 3; ++j) {
                LayoutUtil.getPlacement(largeFrame, scratchRect, j, i);
                LayoutUtil.tileArea(n + j + i * 3, scratchRect);
            }
        }
    }
}
