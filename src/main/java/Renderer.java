import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;

/** Sound and vibration; a device without them is not an error. */
public final class Renderer {
    /** Plays sound n as a short tone. */
    public static void trigger(int n) {
        try {
            // Sound n plays note 60 + 2n, e.g. n = 3 is note 66, for 120 ms at volume 80.
            Manager.playTone(60 + 2 * n, 120, 80);
        } catch (Throwable e) {
        }
    }

    /** Vibrates for the given milliseconds. */
    public static void alert(int duration) {
        try {
            Display.getDisplay(GameCanvas.midlet).vibrate(duration);
        } catch (Throwable e) {
        }
    }
}
