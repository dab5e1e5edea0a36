import javax.microedition.lcdui.Font;

/**
 * A game font. Its glyph art is not part of the program, so it measures and draws with the
 * device font; the highlight font (a name ending in "_HL") draws in yellow, the plain one in
 * white, with the same metrics so that a highlight covers the plain text drawn under it. '|'
 * starts a new line.
 */
public final class GameState {
    public static int wrapWidth;
    public static GameSceneState defaultContext;

    public int lineHeight;
    final Font font;
    final int color;

    public GameState(String name, String charset, int height, int style) {
        // Every game font is the same device font; only the colour and line height differ.
        font = Font.getFont(Font.FACE_PROPORTIONAL, style, Font.SIZE_MEDIUM);
        color = name.endsWith("_HL") ? 0xffff00 : 0xffffff;
        // A height of zero or less takes the device font's height.
        lineHeight = height > 0 ? height : font.getHeight();
    }

    public int textWidth(String s) {
        return font.stringWidth(s);
    }

    public int textHeight(char[] text) {
        // Counts '|', so a wrapped text's height is its line count times lineHeight.
        int lines = 1;
        for (int i = 0; i < text.length; i++)
            if (text[i] == '|') lines++;
        return lines * lineHeight;
    }

    /**
     * Where the line that starts at start has to break to fit width: after the last space that
     * fits, else at the first character that does not; end when all of it fits.
     */
    public int lineBreak(String s, int start, int end, int width) {
        int w = 0;
        int space = -1;
        for (int i = start; i < end; i++) {
            char c = s.charAt(i);
            w += font.charWidth(c);
            // i > start keeps at least one character per line, so wrapText always advances. A
            // space stays at the end of its line: "ab cd" three wide gives "ab " and "cd".
            if (w > width && i > start) return space > start ? space : i;
            if (c == ' ') space = i + 1;
        }
        return end;
    }

    /** The text with '|' where a line breaks; the '|' already in it stay. */
    public char[] wrapText(String s, int width) {
        StringBuffer out = new StringBuffer();
        int start = 0;
        while (true) {
            int end = s.indexOf('|', start);
            if (end < 0) end = s.length();
            int brk;
            // Each break lies past start, so this loop ends.
            while ((brk = lineBreak(s, start, end, width)) < end) {
                out.append(s.substring(start, brk)).append('|');
                start = brk;
            }
            out.append(s.substring(start, end));
            if (end == s.length()) break;
            out.append('|');
            start = end + 1;
        }
        char[] chars = new char[out.length()];
        out.getChars(0, chars.length, chars, 0);
        return chars;
    }
}
