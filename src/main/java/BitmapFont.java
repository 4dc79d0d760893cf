/*
 * Measures and draws text either from a glyph atlas image, whose metrics are read from a binary
 * stream, or, when no image is given, with a platform Font in a fixed color. The constructor fills
 * parallel per-glyph arrays and records each character's glyph index in a hash table. The measure
 * and draw methods look glyphs up through glyphIndex, which falls back to the space glyph. Drawing
 * clips the graphics to one glyph's box, draws the whole atlas shifted so that glyph lands at the
 * pen, then restores the caller's clip.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

    /**
     * A non-null image selects atlas mode in every method; otherwise font and color are used.
     */
    Image image;
    private Font font;
    private int color;
    private int lastCharIndex;
    boolean ready;
    private int spacing;
    private byte ascent, descent;
    private boolean drawSpaces;
    private byte[] xOffsets;
    private short[] yOffsets;
    private byte[] advances;
    private byte[] heights;
    private byte[] bearings;
    private int[] charTable;

    public BitmapFont(Image image, DataInputStream stream, Font font, int color, boolean drawSpaces) throws IOException {
        if (image != null) {
            this.image = image;
            this.drawSpaces = drawSpaces;
            int glyphCount = stream.readShort();
            spacing = stream.readByte();
            ascent = stream.readByte();
            descent = stream.readByte();
            int cap;
            // Picks the smallest power of two not below four thirds of the glyph count, e.g. 100
            // glyphs gives 133 and a capacity of 256. A power of two is needed because lookups
            // mask with length minus one.
            for (cap = 1; cap < (glyphCount << 2) / 3; cap <<= 1) {
            }
            int tableSize = cap;
            Object tmpTable = null;
            charTable = new int[tableSize];
            xOffsets = new byte[glyphCount];
            yOffsets = new short[glyphCount];
            advances = new byte[glyphCount];
            heights = new byte[glyphCount];
            bearings = new byte[glyphCount];
            // Glyphs arrive in runs: an unsigned count, a starting char code, then one record per
            // consecutive code. Indices count down, so the first record read gets index glyphCount
            // - 1.
            while (glyphCount > 0) {
                int runLength = stream.read();
                char code = stream.readChar();
                while (runLength-- > 0) {
                    glyphCount--;
                    xOffsets[glyphCount] = stream.readByte();
                    yOffsets[glyphCount] = stream.readShort();
                    advances[glyphCount] = stream.readByte();
                    heights[glyphCount] = stream.readByte();
                    bearings[glyphCount] = stream.readByte();
                    putGlyph(code, (short) glyphCount);
                    code++;
                }
            }
        } else {
            this.font = font;
            this.color = color;
            lastCharIndex = -1;
            ready = false;
        }
    }

    /**
     * Unknown characters resolve to the space glyph, so the atlas needs a space for them to
     * resolve at all.
     */
    private int glyphIndex(char ch) {
        int index;
        if ((index = findSlot(ch)) == -1) {
            index = findSlot(' ');
        }
        return index;
    }

    public final int measureString(String s) {
        if (image != null) {
            int width = 0;
            for (int i = 0; i < s.length(); i++) {
                int idx = glyphIndex(s.charAt(i));
                width += (int) advances[idx] + (int) spacing;
            }
            // Spacing is added after every character, so a negative trailing spacing is taken
            // back. For "ab" with advances 5 and 6 and spacing -1: 4 + 5 = 9, then 10.
            if (spacing < 0) {
                width -= spacing;
            }
            return width;
        } else {
            return font.stringWidth(s);
        }
    }

    public final int measureChar(char ch) {
        if (image != null) {
            int idx = glyphIndex(ch);
            return advances[idx] + spacing;
        } else {
            return font.charWidth(ch);
        }
    }

    public final int getLineHeight() {
        if (image != null) {
            return ascent + descent;
        } else {
            return font.getHeight();
        }
    }

    public final void drawText(Graphics g, String text, int x, int y, int flags) {
        if (image != null) {
            // y is the top of the line, so glyphs are placed relative to a baseline one ascent
            // below it.
            int baseline = y + ascent;
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();
            for (int k = 0; k < text.length(); k++) {
                char ch = text.charAt(k);
                int idx = glyphIndex(ch);
                byte adv = advances[idx];
                // Undrawn spaces still advance the pen below.
                if (drawSpaces || ch != ' ') {
                    byte bearing = bearings[idx];
                    byte height = heights[idx];
                    int clipRight = clipX + clipW;
                    int clipBottom = clipY + clipH;
                    // Intersects the caller's clip with the glyph cell, x to x + adv and baseline
                    // - bearing down by height. The outer Math.max keeps the width and height at
                    // zero, not negative, when they don't overlap.
                    int max = Math.max(clipX, x);
                    int maxY = Math.max(clipY, baseline - bearing);
                    g.setClip(max, maxY, Math.max(max, Math.min(clipRight, x + adv)) - max, Math.max(maxY, Math.min(clipBottom, baseline - bearing + height)) - maxY);
                    // The unsigned x offset, 0 to 255, and the y offset locate the glyph in the
                    // atlas. Anchor 20 is TOP | LEFT.
                    MainCanvas.drawAnchored(g, image, x - (xOffsets[idx] & 0xFF), baseline - yOffsets[idx] - bearing, 20);
                }
                x += adv + spacing;
            }
            // Restores the clip that the per-glyph setClip calls overwrote.
            g.setClip(clipX, clipY, clipW, clipH);
        } else {
            g.setFont(font);
            // The previous color is saved and put back so the font color does not leak to later
            // drawing.
            int oldColor = g.getColor();
            g.setColor(color);
            g.drawString(text, x, y, 20);
            g.setColor(oldColor);
        }
    }

    public final void drawChar(Graphics g, char ch, int x, int y, int flags) {
        if (image != null) {
            int baseline = y + ascent;
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();
            int idx = glyphIndex(ch);
            byte adv = advances[idx];
            if (drawSpaces || ch != ' ') {
                byte bearing = bearings[idx];
                byte height = heights[idx];
                int clipRight = clipX + clipW;
                int clipBottom = clipY + clipH;
                int max = Math.max(clipX, x);
                int maxY = Math.max(clipY, baseline - bearing);
                g.setClip(max, maxY, Math.max(max, Math.min(clipRight, x + adv)) - max, Math.max(maxY, Math.min(clipBottom, baseline - bearing + height)) - maxY);
                MainCanvas.drawAnchored(g, image, x - (xOffsets[idx] & 0xFF), baseline - yOffsets[idx] - bearing, 20);
            }
            g.setClip(clipX, clipY, clipW, clipH);
        } else {
            g.setFont(font);
            int oldColor = g.getColor();
            g.setColor(color);
            g.drawChar(ch, x, y, 20);
            g.setColor(oldColor);
        }
    }

    // open-addressing table: char code in the high 16 bits, glyph index in the low 16 bits
    private void putGlyph(char ch, short value) {
        // Linear probing from the hash, wrapped by the mask. A zero slot counts as empty.
        int slot = hash(ch);
        for (int n = 0; n < charTable.length; n++) {
            if (charTable[slot & charTable.length - 1] == 0) {
                charTable[slot & charTable.length - 1] = ch << 16 | (value & 0xFFFF);
                return;
            }
            slot++;
        }
    }

    private int findSlot(char ch) {
        int slot = hash(ch);
        int entry;
        // Stops at the first empty slot or after visiting every slot, and returns the low 16 bits
        // of the entry whose high 16 bits match.
        for (int probes = 0; probes < charTable.length && (entry = charTable[slot & charTable.length - 1]) != 0; probes++) {
            if (entry >>> 16 == ch) {
                return entry & 0xFFFF;
            }
            slot++;
        }
        return -1;
    }

    private static int hash(char ch) {
        // The product may overflow, but only its low bits survive the mask: for ch 0 it is
        // 80082100, which lands in slot 180 of a 256-slot table.
        return (ch + 4660) * (ch + 17185);
    }
}
