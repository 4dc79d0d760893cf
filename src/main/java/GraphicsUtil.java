// Static drawing layer: keeps the frame's Graphics, the screen size, the image table (ids 0..209)
// and fonts 1..5; every draw anchors TOP|LEFT in the current colour.
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil {

    /**
     * Set by fillBackground; every drawing and clip call uses it, so fillBackground must run first
     * each frame.
     */
    private static Graphics g;
    /**
     * targetX is where the last drawDot or drawLine ended, read with getTargetX.
     */
    private static int width, height, targetX;
    /**
     * Ids 0..209: image() answers null outside them, while setImage and releaseImage index the
     * array directly.
     */
    private static Image[] images = new Image[210];
    /**
     * Index 0 is never set; font() sends any id outside 1..5 to font 1.
     */
    private static Font[] fonts = new Font[6];

    public static void setScreenSize(int w, int h) {
        width = w;
        height = h;
        // MIDP constants: face 64 proportional, style 0 plain and 1 bold, size 8 small, 0 medium,
        // 16 large; font 5 is medium below 176 pixels wide, large otherwise.
        fonts[1] = fonts[3] = Font.getFont(64, 0, 8);
        fonts[2] = fonts[4] = Font.getFont(64, 1, 8);
        fonts[5] = Font.getFont(64, 1, w < 176 ? 0 : 16);
    }

    public static void fillBackground(Graphics gr, int w, int h) {
        g = gr;
        // Removes any translation left on the Graphics, so later coordinates are screen
        // coordinates.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, w, h);
        g.setColor(0);
        g.fillRect(0, 0, w, h);
    }

    public static int getWidth() { return width; }
    public static int getScreenWidth() { return width; }
    public static int availableWidth() { return width; }
    public static int getHeight() { return height; }
    public static int getScreenHeight() { return height; }

    /**
     * Keeps only the RGB bits; the top byte is dropped.
     */
    public static void setColor(int rgb) { g.setColor(rgb & 0xFFFFFF); }
    public static void fillScreen() { g.fillRect(0, 0, width, height); }
    public static void fillArea(int x, int y, int w, int h) { g.fillRect(x, y, w, h); }

    public static void clearScreen() {
        g.setClip(0, 0, width, height);
        g.fillRect(0, 0, width, height);
    }

    public static void setClip(int x, int y, int w, int h) { g.setClip(x, y, w, h); }
    public static void applyClip(int x, int y, int w, int h) { g.setClip(x, y, w, h); }
    public static int getClipX() { return g.getClipX(); }
    public static int getClipY() { return g.getClipY(); }
    public static int getClipWidth() { return g.getClipWidth(); }
    public static int getClipHeight() { return g.getClipHeight(); }

    public static void drawDot(int x, int y, int w) {
        g.fillRect(x, y, w, 1);
        targetX = x + w;
    }

    public static void drawLine(int x1, int y1, int x2, int y2, int t) {
        // Thickness t draws t*t copies shifted by 0..t-1 right and down: t = 2 draws offsets
        // (0,0), (0,1), (1,0), (1,1); t = 0 draws nothing yet still sets targetX.
        for (int i = 0; i < t; i++)
            for (int j = 0; j < t; j++)
                g.drawLine(x1 + i, y1 + j, x2 + i, y2 + j);
        targetX = x2;
    }

    public static int getTargetX() { return targetX; }

    /**
     * The range check makes unknown ids draw nothing and measure 0 wide and high.
     */
    private static Image image(int id) { return id >= 0 && id < images.length ? images[id] : null; }
    public static void setImage(int id, Image img) { images[id] = img; }
    public static Image getImage(int id) { return image(id); }
    public static void releaseImage(int id) { images[id] = null; }

    public static void drawImage(int id, int x, int y) {
        Image img = image(id);
        if (img != null) g.drawImage(img, x, y, 20);
    }

    public static void drawSprite(int id, int x, int y) { drawImage(id, x, y); }

    public static int getImageWidth(int id) {
        Image img = image(id);
        return img == null ? 0 : img.getWidth();
    }

    public static int getImageHeight(int id) {
        Image img = image(id);
        return img == null ? 0 : img.getHeight();
    }

    public static int imageWidth(int id) { return getImageWidth(id); }
    public static int imageHeight(int id) { return getImageHeight(id); }

    private static Font font(int id) { return fonts[id > 0 && id < 6 ? id : 1]; }
    public static int fontHeight(int id) { return font(id).getHeight(); }
    public static int getFontHeight(int id) { return fontHeight(id); }
    public static int getLineHeight(int id) { return fontHeight(id); }
    public static int stringWidth(int id, String s) { return s == null ? 0 : font(id).stringWidth(s); }
    public static int textWidth(int id, String s) { return stringWidth(id, s); }
    public static int measureString(int id, String s) { return stringWidth(id, s); }
    public static int getTextWidth(int id, String s) { return stringWidth(id, s); }
    public static int charWidth(int id, char ch) { return font(id).charWidth(ch); }
    public static int measureChar(int id, char ch) { return charWidth(id, ch); }

    public static int charsWidth(int id, char[] c, int start, int end) {
        // end is an exclusive index clamped to the array length: length 5, start 2, end 9 measures
        // 3 characters.
        return font(id).charsWidth(c, start, Math.min(end, c.length) - start);
    }

    public static void drawString(int id, String s, int x, int y) {
        // A null string is skipped here and measures 0 in stringWidth; drawChar and drawChars have
        // no such case.
        if (s != null) {
            g.setFont(font(id));
            g.drawString(s, x, y, 20);
        }
    }

    public static void drawChar(int id, char ch, int x, int y) {
        g.setFont(font(id));
        g.drawChar(ch, x, y, 20);
    }

    public static void drawChars(int id, char[] c, int start, int end, int x, int y) {
        g.setFont(font(id));
        g.drawChars(c, start, Math.min(end, c.length) - start, x, y, 20);
    }
}
