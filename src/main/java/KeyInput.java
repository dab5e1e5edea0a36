import javax.microedition.lcdui.Canvas;

/** A key event queued by the canvas for its game thread. */
public final class KeyInput {
    /** The game key code (GameCanvas.mapKey). */
    public final int keyIndex;
    /** 0 press, 1 release. */
    public final int action;

    /**
     * The canvas argument is not kept.
     */
    public KeyInput(Canvas canvas, int keyIndex, int action) {
        this.keyIndex = keyIndex;
        this.action = action;
    }
}
