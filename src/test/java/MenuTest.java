/*
 * Exercises the in-game menu, pausing, preferences, help, about, update and quitting. Entries are
 * chosen by their string numbers and keys are pressed, then the screen number, the current list,
 * the strings shown and the saved records are checked. Fields such as zoneCounts, inHelp,
 * titleText and menuLabels are read by name through the Game helper. The midlet's lifecycle
 * methods are called by reflection. The quit test ends by waiting for the midlet to be destroyed
 * instead of calling stop.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import org.junit.Before;
import org.junit.Test;

/** Jobs 10, 12, 13, 14 and 17: the in-game menu, pausing, preferences, help and about, quitting. */
public class MenuTest {
    @Before
    public void clear() {
        Game.clearStores();
    }

    @Test
    public void budgetTaxAndFundingAreEditedWithTheArrows() throws Exception {
        Game game = Game.atMainMenu();
        game.tutorialOff();
        game.startLevel(0);
        int[] os = game.cityState();
        // Menu 0 is the budget, with entries 10 to 13. Left soft opens the first of them, the tax
        // rate in slot 9.
        game.menu(0);
        assertArrayEquals(new int[] {10, 11, 12, 13}, game.currentList());
        game.key(Game.LEFT_SOFT);
        game.key(game.right);
        // Tax starts at 7, and right adds 5 to make 12. A second right would give 17 but stops at
        // 14, and down then takes 1 off to give 13.
        assertEquals("tax + 5", 12, os[9]);
        game.key(game.right);
        assertEquals("at most 14", 14, os[9]);
        game.key(game.down);
        assertEquals("down - 1", 13, os[9]);
        // Left soft goes back, down moves to the police entry and left soft opens it. Two lefts
        // lower slot 10 to 90 while the tax stays at 13.
        game.key(Game.LEFT_SOFT);
        game.key(game.down);
        game.key(Game.LEFT_SOFT);
        game.key(game.left);
        game.key(game.left);
        assertEquals("police funding", 90, os[10]);
        assertEquals(13, os[9]);
        game.stop();
    }

    @Test
    public void inGameMenuShowsStatisticsHelpMapViewsBriefingRankAndDiscardsItems() throws Exception {
        Game game = Game.atMainMenu("cheatsEnabled: true");
        game.tutorialOff();
        game.startLevel(0);
        // The ** 5 cheat ends level 1, so that its reward item is held on the next level and can
        // be discarded there.
        game.key(MapTest.STAR);
        game.key(MapTest.STAR);
        game.key('5');
        game.waitFor(() -> game.screen() == 12);
        game.key(Game.LEFT_SOFT);
        game.waitFor(() -> game.screen() == 2);
        game.key(Game.LEFT_SOFT);
        game.waitFor(() -> game.screen() == 3);
        game.key(Game.LEFT_SOFT);
        game.waitFor(game::onMap);
        // A single commercial zone is counted in slot 1 of zoneCounts.
        game.build(3, 1, 0, 0);

        game.menu(2);
        assertEquals("statistics: one commercial zone", 1, ((int[]) game.get("zoneCounts"))[1]);
        game.key(Game.RIGHT_SOFT);
        game.key(Game.RIGHT_SOFT);
        // Menu 4 is help: topic 211 opens inline under title string 97, and right soft returns to
        // the topic list that starts at 209.
        game.menu(4);
        game.choose(211);
        assertTrue("help inline", (Boolean) game.get("inHelp"));
        assertEquals(game.string(97), game.get("titleText"));
        game.key(Game.RIGHT_SOFT);
        assertEquals(209, game.currentList()[0]);
        game.key(Game.RIGHT_SOFT);
        game.key(Game.RIGHT_SOFT);
        // Menu 5 holds the map views. View 83 has a cursor that right moves by one in x, and right
        // soft then gives the list that starts at 80.
        game.menu(5);
        game.choose(83);
        assertEquals(game.string(183), game.get("mapViewCaption"));
        int x = game.cityState()[2];
        game.key(game.right);
        assertEquals("the map view's cursor", x + 1, game.cityState()[2]);
        game.key(Game.RIGHT_SOFT);
        assertEquals(80, game.currentList()[0]);
        game.key(Game.RIGHT_SOFT);
        game.key(Game.RIGHT_SOFT);

        game.build(7, 0, 4, 0);
        game.menu(3);
        // Option 31 shows the briefing, and right soft returns to the options list. Option 28 then
        // shows the rank under title string 191.
        game.choose(31);
        assertTrue(((String[]) game.get("menuLabels"))[0].startsWith("A quiet valley"));
        game.key(Game.RIGHT_SOFT);
        assertEquals("back to the options", 31, game.currentList()[0]);
        game.choose(28);
        assertEquals(game.string(191), game.get("titleText"));
        game.key(Game.RIGHT_SOFT);
        // Option 32 lists the held item 101 as entry 33, followed by -2. Choosing it sets the
        // cursor to 4, and entry 49, reached with up, discards the item and returns to the map.
        game.choose(32);
        assertEquals(101, ((int[]) game.get("workingData"))[16]);
        assertArrayEquals(new int[] {33, -2}, game.currentList());
        game.choose(33);
        assertEquals(4, game.get("cursor"));
        game.key(game.up);
        game.choose(49);
        game.waitFor(game::onMap);
        assertEquals("the item is discarded", 0, ((int[]) game.get("workingData"))[16]);
        // Four rights and fire try to place the item again. The cell under the cursor must not
        // become kind 54, the kind the reward item takes in MapTest.
        game.keys(game.right, 4);
        game.key(game.fire);
        assertNotEquals("nor is it still held", 54, game.kindAt(game.cityState()[2], game.cityState()[3]));
        game.stop();
    }

    @Test
    public void pausingMovesTheMapToTheGameMenuAndSavesAndResumingGoesOn() throws Exception {
        Game game = Game.atMainMenu();
        game.tutorialOff();
        game.startLevel(0);
        Object midlet = game.get("midlet");
        // pauseApp and startApp are protected in the MIDlet class. They are looked up on the
        // midlet's own class and made accessible before being invoked.
        Method pause = midlet.getClass().getDeclaredMethod("pauseApp");
        Method start = midlet.getClass().getDeclaredMethod("startApp");
        pause.setAccessible(true);
        start.setAccessible(true);
        pause.invoke(midlet);
        // Pausing sends the game to screen 11, whose list starts at 21, and writes the scenario
        // record.
        assertEquals(11, game.screen());
        assertEquals("the game menu", 21, game.currentList()[0]);
        assertNotNull(game.record("scenario"));
        start.invoke(midlet);
        // After resuming, two right soft presses return to the map. Calling hideNotify on the
        // canvas must then lead to the same screen 11.
        game.key(Game.RIGHT_SOFT);
        game.key(Game.RIGHT_SOFT);
        game.waitFor(game::onMap);
        game.canvasClass.getMethod("hideNotify").invoke(game.canvas);
        assertEquals(11, game.screen());
        game.stop();
    }

    @Test
    public void preferencesToggleSettingsShowRankAndEraseAllData() throws Exception {
        Game game = Game.atMainMenu();
        // Entry 204 opens the preferences. s is read again after the toggles, so each change shows
        // in it as soon as it is chosen.
        game.choose(204);
        int[] s = game.personalData();
        game.choose(30);
        game.choose(29);
        game.choose(26);
        game.choose(27);
        assertArrayEquals("sound, vibration, tutorial, auto-save", new int[] {1, 1, 1, 1}, new int[] {s[1], s[2], s[12], s[13]});
        assertEquals(game.string(160) + game.string(178), ((String[]) game.get("menuLabels"))[0]);
        byte[] data = game.record("personal_data");
        // Slot 13, stored as four bytes, starts at index 52, so index 55 is its last byte. That
        // byte carries the 1 when the ints are written high byte first.
        assertEquals("saved", 1, data[4 * 13 + 3]);
        // Entry 216 opens the language list on screen 30, and right soft returns to the
        // preferences on screen 4. Entry 207 shows the rank text, which starts with string 185 and
        // rank 1.
        game.choose(216);
        assertEquals(30, game.screen());
        game.key(Game.RIGHT_SOFT);
        assertEquals(4, game.screen());
        game.choose(207);
        assertEquals(28, game.screen());
        assertTrue(((String) game.get("messageText")).startsWith(game.string(185) + "1."));
        game.key(Game.RIGHT_SOFT);
        // Entry 208 asks first on screen 27, and left soft confirms. The game returns to the main
        // menu with slots 10 and 5 at zero and the language in slot 9 kept.
        game.choose(208);
        assertEquals(27, game.screen());
        game.key(Game.LEFT_SOFT);
        game.waitFor(() -> game.screen() == 1);
        assertEquals("erased", 0, s[10] + s[5]);
        assertEquals("the language stays", 1, s[9]);
        // With nothing saved, continue (172) leaves the main menu on screen.
        game.choose(172);
        assertEquals("nothing is left to continue", 1, game.screen());
        game.stop();
    }

    @Test
    public void helpAboutAndUpdateShowTheirTexts() throws Exception {
        Game game = Game.atMainMenu();
        // Entry 205 is help, on screen 14, and its topic 209 opens on screen 20. Entry 206 is
        // about, on screen 15, and shows the version. Entry 166 is update, on screen 31, and its
        // first label equals string 254 once its | marks are removed.
        game.choose(205);
        assertEquals(14, game.screen());
        game.choose(209);
        assertEquals(20, game.screen());
        game.key(Game.RIGHT_SOFT);
        assertEquals("back to the topics", 14, game.screen());
        game.key(Game.RIGHT_SOFT);
        game.choose(206);
        assertEquals(15, game.screen());
        assertTrue(((String[]) game.get("menuLabels"))[0].contains("1.0.0"));
        game.key(Game.RIGHT_SOFT);
        game.choose(166);
        assertEquals(31, game.screen());
        assertEquals(game.string(254), ((String[]) game.get("menuLabels"))[0].replace("|", ""));
        game.stop();
    }

    @Test
    public void quitAsksThenDestroysTheMidlet() throws Exception {
        Game game = Game.atMainMenu();
        // Right soft on the main menu asks to quit with string 195, and left soft confirms.
        game.key(Game.RIGHT_SOFT);
        assertEquals(16, game.screen());
        assertEquals(game.string(195), game.get("messageText"));
        game.key(Game.LEFT_SOFT);
        // The destroyed field is looked up on the MIDlet class through game.loader, then polled on
        // the game's midlet until it reads true.
        java.lang.reflect.Field destroyed = game.loader.loadClass("javax.microedition.midlet.MIDlet").getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        game.waitFor(() -> (Boolean) destroyed.get(game.get("midlet")));
    }
}
