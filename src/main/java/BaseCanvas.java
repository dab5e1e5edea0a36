import javax.microedition.lcdui.Canvas;

/** The canvas the game draws on, with the tables of its game, options and preferences menus. */
public abstract class BaseCanvas extends Canvas {
    // game menu: save and quit, save and continue, the personalData[13] toggle, quit
    public static final int[] MAP_MENU_IDS = {21, 20, 27, 22};
    /**
     * Label i names command i of MAP_MENU_IDS, so both arrays keep the same order.
     */
    public static final short[] MAP_MENU_TEXTS = {57, 58, 234, 59};
    // in-game options: briefing, items, speed, sound, vibration, rank
    public static final int[] OPTIONS_IDS = {31, 32, 25, 30, 29, 28};
    public static final short[] OPTIONS_TEXTS = {159, 162, 148, 160, 161, 191};
    // preferences: sound, vibration, tutorial, the personalData[13] toggle, language, rank, erase
    public static final int[] PREFS_IDS = {30, 29, 26, 27, 216, 207, 208};
    /**
     * Parallel to PREFS_IDS entry by entry.
     */
    public static final short[] PREFS_TEXTS = {160, 161, 259, 234, 79, 191, 80};
}
