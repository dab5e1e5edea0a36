/*
 * Runs the MIDlet lifecycle. The first startApp reads the application properties into static
 * fields, creates the canvas, shows it full screen and runs it on its own thread. Later startApp
 * calls only notify the canvas again. pauseApp and destroyApp pass control on to GameCanvas static
 * methods.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. Its settings come from the application properties of the same names, where set.
 */
public final class Sim extends MIDlet {
    public static final int carrierDefault = 0;
    public static final int carrierNoExit = 1;
    public static int carrier;
    public static String updateUrl;
    public static boolean cheatsEnabled;
    public static int stringSet;
    public static boolean helpEnabled;
    public static boolean welcomeEnabled;
    public static boolean hasExtraSplash;
    public static boolean extendedSettings;
    public static int profile;
    public static int startCount;
    public static boolean active;
    private GameCanvas canvas;

    protected void startApp() {
        active = true;
        // startApp runs again after a pause, so the existing canvas is reused instead of being
        // built again.
        if (canvas != null) {
            canvas.showNotify();
            return;
        }
        carrier = intProperty("carrier", carrierDefault);
        updateUrl = getAppProperty("updateUrl");
        cheatsEnabled = booleanProperty("cheatsEnabled", false);
        stringSet = intProperty("stringSet", 0);
        helpEnabled = booleanProperty("helpEnabled", false);
        welcomeEnabled = booleanProperty("welcomeEnabled", true);
        hasExtraSplash = booleanProperty("hasExtraSplash", false);
        extendedSettings = booleanProperty("extendedSettings", false);
        profile = intProperty("profile", 0);
        startCount = intProperty("startCount", 0);
        canvas = new GameCanvas(this);
        canvas.setFullScreenMode(true);
        Display.getDisplay(this).setCurrent(canvas);
        // The flag is set before the thread starts, and destroyApp clears it.
        GameCanvas.loopRunning = true;
        new Thread(canvas).start();
    }

    protected void pauseApp() {
        active = false;
        GameCanvas.pauseGame();
    }

    protected void destroyApp(boolean unconditional) {
        // The game is saved before the destroy request and before the loop flag is cleared.
        GameCanvas.saveIfPlaying();
        GameCanvas.requestDestroy();
        GameCanvas.loopRunning = false;
    }

    private int intProperty(String name, int value) {
        String s = getAppProperty(name);
        // A value that is not a number throws NumberFormatException out of startApp.
        return s == null ? value : Integer.parseInt(s.trim());
    }

    private boolean booleanProperty(String name, boolean value) {
        String s = getAppProperty(name);
        // Anything other than the exact trimmed "true" reads as false, including "TRUE".
        return s == null ? value : "true".equals(s.trim());
    }
}
