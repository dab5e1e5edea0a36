/*
 * Wraps one Graphics for the game's drawing and keeps a single saved clip. Text is drawn with
 * activeFont, while the static wrap and textHeight use the font of GameState.defaultContext
 * instead.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing over an Image's Graphics. Anchors: 0 left, 2 right, 4 centred, 12 centred both ways.
 * Text is drawn with activeFont in that font's colour, '|' starting a new line.
 */
public final class GameSceneState {
    public GameState activeFont;
    private final Canvas canvas;
    private final Graphics g;
    private int clipX, clipY, clipW, clipH;

    public GameSceneState(Canvas canvas, Graphics g) {
        this.canvas = canvas;
        this.g = g;
        // Until the first setClip, restoreClip returns to a clip at 0, 0 with the starting size.
        clipW = g.getClipWidth();
        clipH = g.getClipHeight();
    }

    public static char[] wrap(String s, int width) {
        return GameState.defaultContext.activeFont.wrapText(s, width);
    }

    public static int textHeight(char[] text) {
        return GameState.defaultContext.activeFont.textHeight(text);
    }

    public void setColor(int rgb) {
        g.setColor(rgb);
    }

    /** Sets the clip; restoreClip goes back to the one before. */
    public void setClip(int x, int y, int w, int h) {
        // Only one clip is saved, so nested setClip calls lose the outer one.
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipW = g.getClipWidth();
        clipH = g.getClipHeight();
        g.setClip(x, y, w, h);
    }

    public void restoreClip() {
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /** Moves the origin to x, y. */
    public void translate(int x, int y) {
        // Graphics.translate is relative, so the offset is taken from the current origin. If the
        // origin is at 10, asking for 30 translates by 20.
        g.translate(x - g.getTranslateX(), y - g.getTranslateY());
    }

    public void fillRect(int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    public void drawRect(int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    public void drawImage(Image img, int x, int y) {
        g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawRegion(Image img, int x, int y, int srcX, int srcY, int w, int h) {
        g.drawRegion(img, srcX, srcY, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawText(String s, int x, int y) {
        drawString(s, x, y, 0);
    }

    public void drawString(String s, int x, int y, int anchor) {
        GameState f = activeFont;
        // The caller's colour is restored at the end; the font is left set.
        int color = g.getColor();
        g.setColor(f.color);
        g.setFont(f.font);
        if (anchor == 12) {
            // With anchor 12 the whole block moves up by half its height: three lines of height 12
            // raise it by 18.
            y -= f.textHeight(s.toCharArray()) / 2;
        }
        int start = 0;
        while (true) {
            int end = s.indexOf('|', start);
            if (end < 0) end = s.length();
            String line = s.substring(start, end);
            int lx = x;
            // Each line is aligned on its own width, not the width of the longest line.
            if (anchor == 2) lx -= f.textWidth(line);
            else if (anchor == 4 || anchor == 12) lx -= f.textWidth(line) / 2;
            g.drawString(line, lx, y, Graphics.TOP | Graphics.LEFT);
            if (end == s.length()) break;
            start = end + 1;
            y += f.lineHeight;
        }
        g.setColor(color);
    }

    /** Shows what was drawn: repaints the canvas, and waits for the paint when asked to. */
    public void present(boolean wait) {
        // Without a canvas, drawing happens but nothing is shown.
        if (canvas == null) return;
        canvas.repaint();
        if (wait) canvas.serviceRepaints();
    }
}
