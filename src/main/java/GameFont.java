import java.util.Vector;

/**
 * A bitmap font whose glyphs stand side by side in one sprite, in the order of its charset.
 */
public final class GameFont {
    public byte attr;
    private final short sprite;
    private final byte[] widths;
    private final byte height;
    private final char[] charset;
    private final short[] offsets;

    public GameFont(short sprite, byte[] widths, byte height, char[] charset) {
        this.sprite = sprite;
        this.widths = widths;
        this.height = height;
        this.charset = charset;
        // Each glyph starts at the sum of the widths before it: widths 3, 4, 5 give offsets 0, 3,
        // 7.
        offsets = new short[widths.length];
        for (int i = 1; i < widths.length; i++) {
            offsets[i] = (short) (offsets[i - 1] + widths[i - 1]);
        }
    }

    /**
     * The glyph index of c, or -1 where the charset lacks it (nothing is drawn for it).
     */
    private int glyph(char c) {
        // With a repeated character, the first match wins.
        for (int i = 0; i < charset.length; i++) {
            if (charset[i] == c) {
                return i;
            }
        }
        return -1;
    }

    private int width(char c) {
        int i = glyph(c);
        return i < 0 ? 0 : widths[i];
    }

    public void draw(Canvas2D g, int x, int y, String s) {
        for (int i = 0; i < s.length(); i++) {
            int glyph = glyph(s.charAt(i));
            if (glyph >= 0) {
                g.drawSpriteRegion(sprite, x, y, widths[glyph], height, offsets[glyph], 0);
                x += widths[glyph];
            }
        }
    }

    /**
     * anchor 1 centres the text on x, 2 ends it at x.
     */
    public void draw(Canvas2D g, int x, int y, String s, byte anchor) {
        draw(g, anchor == 1 ? x - measure(s) / 2 : anchor == 2 ? x - measure(s) : x, y, s);
    }

    public int measure(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            w += width(s.charAt(i));
        }
        return w;
    }

    /**
     * Breaks text into lines no wider than width, after a space or at \n. A line keeps the space
     * it breaks at, so the lengths of the lines add up to the characters they took; \n is dropped,
     * and an empty line stays as a blank one.
     */
    public String[] wrap(char[] text, int width) {
        Vector lines = new Vector();
        int start = 0;
        int lineWidth = 0;
        int lastSpace = -1;
        for (int i = 0; i < text.length; i++) {
            if (text[i] == '\n') {
                lines.addElement(new String(text, start, i - start));
                start = i + 1;
                lineWidth = 0;
                lastSpace = -1;
                continue;
            }
            lineWidth += width(text[i]);
            if (text[i] == ' ') {
                lastSpace = i;
            }
            // Checking i > start keeps at least one character on each line, even a glyph wider
            // than width.
            if (lineWidth > width && i > start) {
                // The break goes after the last space on this line. Without one, character i
                // starts the next line.
                int end = lastSpace >= start ? lastSpace + 1 : i;
                lines.addElement(new String(text, start, end - start));
                start = end;
                // The new line already holds start through i, so its width is measured again.
                lineWidth = measure(new String(text, start, i + 1 - start));
                lastSpace = -1;
            }
        }
        // Text ending in \n gets no empty final line.
        if (start < text.length) {
            lines.addElement(new String(text, start, text.length - start));
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
