/*
 * Measures and draws game text with the platform's small plain system font, and loads a
 * per-character width table from a font data resource. initFonts builds two instances held in
 * static fields, which other code reaches through those fields. The two-argument constructor only
 * sets the font and line height; the three-argument one also fills glyphWidths and glyphStarts
 * from the data bytes. Every method first compares a check seed with an entry of Integrity.values
 * and returns early, or returns 0, when they differ. drawGradientText draws the same text many
 * times through a series of clip bands, each in a color stepped between two RGB values.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont {
    public Image[] glyphImages;
    public int[] glyphRegions;
    /**
     * Indexed by character code 0 to 255; only entries from firstChar to lastChar are filled, and
     * the rest stay 0.
     */
    public int[] glyphWidths;
    public int[] glyphStarts;
    public int firstChar;
    public int lastChar;
    public int spacing;
    public int lineHeight;
    public int textPhase;
    public int textScale;

    /**
     * Set by initFonts; they stay null until it runs with a matching check seed.
     */
    public static BitmapFont largeFont, mainFont;
    public static BitmapFont uiFont, hudFont, smallFont;
    public Font font;

    // Values compared against Integrity.values before each method runs
    public static int checkSeedG = 13025;
    public static int checkSeedH = 23152;

    /**
     * lineHeight is the system font height plus heightPadding pixels; no glyph tables are built.
     */
    public BitmapFont(int fontId, int heightPadding) {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        lineHeight = font.getHeight() + heightPadding;
    }

    public static void initFonts() {
        if (checkSeedH != Integrity.values[19]) {
            return;
        }
        // largeFont and mainFont share one instance, and hud, ui and small share another.
        largeFont = mainFont = new BitmapFont(73, 0);
        // Font data 37 with letter spacing 8 and no extra line height; the glyph tables are filled
        // from the data bytes.
        BitmapFont shared = new BitmapFont(37, 8, 0);
        hudFont = shared;
        uiFont = shared;
        smallFont = shared;
    }

    public final int measureString(String str) {
        if (checkSeedH != Integrity.values[19]) {
            return 0;
        }
        return font.stringWidth(str);
    }

    public final int getLineHeight() {
        if (checkSeedG != Integrity.values[18]) {
            return 0;
        }
        return lineHeight;
    }

    public final int charWidth(char c) {
        if (checkSeedG != Integrity.values[18]) {
            return 0;
        }
        return font.charWidth(c);
    }

    /**
     * The text always goes through Graphics.drawString with the system font, not through the glyph
     * tables.
     */
    public final void drawText(Graphics g, String text, int x, int y, int anchor) {
        if (checkSeedH != Integrity.values[19]) {
            return;
        }
        // Vertical alignment
        if ((anchor & Graphics.VCENTER) != 0) {
            // Example: with lineHeight 14 and y 100 the text is drawn from y 93. The mask keeps
            // the horizontal bits and replaces every vertical bit with TOP, because MIDP
            // drawString does not accept VCENTER.
            y -= lineHeight / 2;
            anchor = anchor & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT) | Graphics.TOP;
        }
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString(text, x, y, anchor);
    }

    public final void drawGradientText(Graphics g, String text, int x, int y, int gradientFrom, int gradientTo, int anchor) {
        if (checkSeedG != Integrity.values[18]) {
            return;
        }
        // Color interpolation
        int r1 = (gradientFrom >> 16) & 0xFF;
        int g1 = (gradientFrom >> 8) & 0xFF;
        int b1 = gradientFrom & 0xFF;
        int r2 = (gradientTo >> 16) & 0xFF;
        int g2 = (gradientTo >> 8) & 0xFF;
        int b2 = gradientTo & 0xFF;
        int dr = r2 - r1;
        int dg = g2 - g1;
        int db = b2 - b1;
        int margin = 2;
        // Example: lineHeight 16 gives 7 slices. If lineHeight is 3 or less, or getLineHeight
        // returns 0, slices is 0 or less and the loop never runs, so nothing is drawn and no
        // division by zero happens.
        int slices = (getLineHeight() - margin) / 2;

        Game.saveClip(g);
        for (int i = 0; i < slices; i++) {
            // Slice i gets start + delta * i / slices, so it moves from gradientFrom toward
            // gradientTo but never reaches gradientTo exactly.
            int r = r1 + (dr * i) / slices;
            int gr = g1 + (dg * i) / slices;
            int b = b1 + (db * i) / slices;
            g.setColor(r, gr, b);
            // clipRect intersects with the current clip, so the clip Game.restoreClip sets comes
            // first; otherwise each band would be cut down further by the one before it.
            Game.restoreClip(g);
            // With 7 slices, pass i clips rows y+2+i up to y+16-i. Pass 0 covers the whole band,
            // and each later pass is one row smaller at each edge and is drawn over the earlier
            // ones. The rows nearest the middle therefore end up with the last color.
            g.clipRect(0, y + margin + i, GameCanvas.screenWidth, slices * 2 - i * 2);
            drawText(g, text, x, y, anchor);
        }
        Game.endClip(g);
    }

    /**
     * Byte 0 of the data is the first character code and byte 1 the last. Widths for these codes
     * start at byte 3, one signed byte each.
     */
    public BitmapFont(int fontDataId, int letterSpacing, int heightPadding) {
        this.spacing = letterSpacing;
        textPhase = 0;
        textScale = 1;
        glyphImages = new Image[5];
        glyphRegions = new int[5];
        glyphWidths = new int[256];
        glyphStarts = new int[256];
        byte[] data = Game.loadBytes(fontDataId);
        firstChar = data[0] & 0xff;
        lastChar = data[1] & 0xff;

        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        lineHeight = font.getHeight() + heightPadding;

        // Calculate glyph start positions
        int pos = 0;
        for (int c = firstChar; c <= lastChar; c++) {
            glyphWidths[c] = data[3 + c - firstChar];
            glyphStarts[c] = pos;
            // glyphStarts holds the running sum of the widths before each character. Example:
            // widths 4, 5 and 3 give starts 0, 4 and 9.
            pos += glyphWidths[c];
        }
    }

    public final void resetScroll() {
        if (checkSeedG != Integrity.values[18]) {
            return;
        }
        textPhase = 0;
    }
}
