import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Starts the MIDlet Sim in MicroEmulator's headless host, in a class loader of its own so that
 * every start begins with fresh static state, and sends it keys through GameCanvas.keyPressed /
 * keyReleased. Record stores are files under target/rms, kept across the starts of one test.
 */
final class Game {
    /**
     * Key codes of the left and right soft keys.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final File RMS = new File("target/rms");

    final ClassLoader loader;
    final Class<?> canvasClass;
    final Object canvas;
    final int up, down, left, right, fire;

    /** Removes the record stores of earlier tests. */
    static void clearStores() {
        delete(RMS);
    }

    /** Starts the MIDlet with the properties of target/program.jad and any extra ones. */
    Game(String... properties) throws Exception {
        File jad = new File("target/program.jad");
        if (properties.length > 0) {
            StringBuilder text = new StringBuilder(new String(java.nio.file.Files.readAllBytes(jad.toPath())));
            for (String p : properties) text.append(p).append('\n');
            jad = new File("target/test.jad");
            java.nio.file.Files.write(jad.toPath(), text.toString().getBytes());
        }
        // The emulator's file record stores go under user.home, so they land in target/rms.
        System.setProperty("user.home", RMS.getAbsolutePath());
        String emulator = org.microemu.app.Headless.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        // A null parent means nothing comes from the test's own class path, so the game's statics
        // start fresh in each Game.
        loader = new URLClassLoader(new URL[] {new File(emulator).toURI().toURL(), new File("target/classes").toURI().toURL(),
                new File("src/device").toURI().toURL()}, null);
        Method main = loader.loadClass("org.microemu.app.Headless").getMethod("main", String[].class);
        main.invoke(null, (Object) new String[] {"--rms", "file", "--appclassloader", "system", "--propertiesjad",
                jad.getPath(), "--resizableDevice", "240", "320", "--device", "program/device.xml", "Sim"});
        canvasClass = loader.loadClass("GameCanvas");
        // The statics midlet and screenPainter are set by the game once it is running.
        waitFor(() -> get("midlet") != null && get("screenPainter") != null);
        Class<?> display = loader.loadClass("javax.microedition.lcdui.Display");
        Object d = display.getMethod("getDisplay", loader.loadClass("javax.microedition.midlet.MIDlet")).invoke(null, get("midlet"));
        Method current = display.getMethod("getCurrent");
        waitFor(() -> current.invoke(d) != null);
        canvas = current.invoke(d);
        Method code = loader.loadClass("javax.microedition.lcdui.Canvas").getMethod("getKeyCode", int.class);
        // MIDP game actions: 1 UP, 6 DOWN, 2 LEFT, 5 RIGHT, 8 FIRE.
        up = (Integer) code.invoke(canvas, 1);
        down = (Integer) code.invoke(canvas, 6);
        left = (Integer) code.invoke(canvas, 2);
        right = (Integer) code.invoke(canvas, 5);
        fire = (Integer) code.invoke(canvas, 8);
    }

    /** Starts and goes past the loading bar and both splash screens. */
    static Game started(String... properties) throws Exception {
        Game game = new Game(properties);
        // Screens 17 and 18 are the splashes; 30 is the language choice of a first start, 1 the
        // main menu.
        game.waitFor(() -> game.screen() == 17);
        game.key(game.fire);
        game.waitFor(() -> game.screen() == 18);
        game.key(game.fire);
        game.waitFor(() -> game.screen() == 1 || game.screen() == 30);
        return game;
    }

    /** Starts, picks English on a first start and reaches the main menu. */
    static Game atMainMenu(String... properties) throws Exception {
        Game game = started(properties);
        if (game.screen() == 30) {
            game.key(LEFT_SOFT);
            game.waitFor(() -> game.screen() == 1);
        }
        return game;
    }

    /** Presses and releases a key, and waits until the game has taken it. */
    void key(int code) throws Exception {
        Method pressed = canvasClass.getMethod("keyPressed", int.class);
        Method released = canvasClass.getMethod("keyReleased", int.class);
        send(() -> pressed.invoke(canvas, code), () -> released.invoke(canvas, code));
    }

    /**
     * Types a key as MicroEmulator's window reports it, through the device's input method: a
     * shifted key, such as # (Shift+3), comes back released under the key without shift.
     */
    void typed(char key, char releasedAs) throws Exception {
        Object device = loader.loadClass("org.microemu.device.DeviceFactory").getMethod("getDevice").invoke(null);
        Object input = device.getClass().getMethod("getInputMethod").invoke(device);
        Class<?> button = loader.loadClass("org.microemu.device.j2se.J2SEButton");
        Method pressed = input.getClass().getMethod("buttonPressed", button, char.class);
        Method released = input.getClass().getMethod("buttonReleased", button, char.class);
        send(() -> pressed.invoke(input, null, key), () -> released.invoke(input, null, releasedAs));
    }

    private void send(Action press, Action release) throws Exception {
        // a key that comes while the game changes screens is dropped
        waitFor(() -> (Integer) get("lastScreen") == screen() && !(Boolean) get("screenDirty"));
        // Each half waits for the queue to empty, then the pause gives the game thread time to act
        // on the key.
        press.run();
        waitFor(() -> ((java.util.Vector<?>) get("eventQueue")).isEmpty());
        release.run();
        waitFor(() -> ((java.util.Vector<?>) get("eventQueue")).isEmpty());
        Thread.sleep(120);
    }

    void keys(int code, int times) throws Exception {
        for (int i = 0; i < times; i++) key(code);
    }

    /** Moves the cursor of a menu to the entry that runs command and selects it. */
    void choose(int command) throws Exception {
        // After 40 presses it selects whatever entry the cursor is on.
        for (int i = 0; i < 40 && currentList()[(Integer) get("cursor")] != command; i++) key(down);
        key(LEFT_SOFT);
    }

    /** From the main menu: turns the tutorial off in the preferences and comes back. */
    void tutorialOff() throws Exception {
        choose(204);
        choose(26);
        key(RIGHT_SOFT);
        waitFor(() -> screen() == 1);
    }

    /** From the main menu: new scenario, level n of the list, its briefing, then the map. */
    void startLevel(int n) throws Exception {
        choose(168);
        waitFor(() -> screen() == 2);
        keys(down, n);
        key(LEFT_SOFT);
        waitFor(() -> screen() == 3);
        key(LEFT_SOFT);
        waitFor(this::onMap);
    }

    boolean onMap() {
        return screen() == 7 && (Integer) get("lastScreen") == 7;
    }

    /** On the map: picks entry index of build group group, moves the cursor by dx, dy and builds. */
    void build(int group, int index, int dx, int dy) throws Exception {
        key(LEFT_SOFT);
        // There are eight groups. Screen 9 is the item list of a group; a one-item group goes
        // straight to placing.
        for (int i = 0; i < 8 && (Integer) get("groupCursor") != group; i++) key(down);
        key(fire);
        if (screen() == 9) {
            keys(down, index);
            key(fire);
        }
        keys(dx > 0 ? right : left, Math.abs(dx));
        keys(dy > 0 ? down : up, Math.abs(dy));
        key(fire);
    }

    /** On the map: opens entry n of the in-game menu. */
    void menu(int n) throws Exception {
        key(RIGHT_SOFT);
        while ((Integer) get("menuCursor") != n) key(down);
        key(fire);
    }

    int screen() {
        return (Integer) get("screenState");
    }

    int[] currentList() {
        return (int[]) get("currentList");
    }

    int[] cityState() {
        return (int[]) get("cityState");
    }

    int[] personalData() {
        return (int[]) get("personalData");
    }

    String string(int index) {
        return ((String[]) get("strings"))[index];
    }

    /** The colour of a pixel of the game screen. */
    int pixel(int x, int y) throws Exception {
        Object image = get("screenImage");
        int[] rgb = new int[1];
        loader.loadClass("javax.microedition.lcdui.Image").getMethod("getRGB", int[].class, int.class, int.class, int.class,
                int.class, int.class, int.class).invoke(image, rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte.
        return rgb[0] & 0xffffff;
    }

    byte kindAt(int x, int y) {
        // Cells are indexed [y][x].
        return ((byte[][]) get("cellKinds"))[y][x];
    }

    Object get(String name) {
        try {
            Field f = canvasClass.getDeclaredField(name);
            f.setAccessible(true);
            // Reads static fields only.
            return f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    Object call(String name, Object... args) throws Exception {
        // Takes the first declared static method with that name and argument count.
        for (Method m : canvasClass.getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        throw new NoSuchMethodException(name);
    }

    /** A record of one of the game's stores, or null when there is none. */
    byte[] record(String store) throws Exception {
        Class<?> rs = loader.loadClass("javax.microedition.rms.RecordStore");
        try {
            // Opening without create throws when the store is missing, and that gives null. Only
            // record 1 is read.
            Object s = rs.getMethod("openRecordStore", String.class, boolean.class).invoke(null, store, false);
            byte[] data = (byte[]) rs.getMethod("getRecord", int.class).invoke(s, 1);
            rs.getMethod("closeRecordStore").invoke(s);
            return data;
        } catch (java.lang.reflect.InvocationTargetException e) {
            return null;
        }
    }

    /** Ends the MIDlet as the host does, and waits for its thread to stop. */
    void stop() throws Exception {
        Object midlet = get("midlet");
        Method destroy = loader.loadClass("Sim").getDeclaredMethod("destroyApp", boolean.class);
        destroy.setAccessible(true);
        destroy.invoke(midlet, true);
        // The pause is a fixed wait, not a check that the thread has stopped.
        Thread.sleep(300);
    }

    interface Action {
        void run() throws Exception;
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    void waitFor(Condition c) throws Exception {
        waitFor(c, 20000);
    }

    void waitFor(Condition c, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            // By default the wait is 20 seconds, polled every 20 ms.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        // listFiles is null for a plain or missing file, which ends the recursion.
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }
}
