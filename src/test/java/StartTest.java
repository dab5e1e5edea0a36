/*
 * Checks the first start and the choice of language. It covers the screen order up to the language
 * list, the saved personal data, a language kept across restarts, and midlet properties that set
 * the string set and trim the menus.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;

/** Jobs 1 and 2: the start-up sequence and the choice of language. */
public class StartTest {
    @Before
    public void clear() {
        Game.clearStores();
    }

    @Test
    public void firstStartShowsLoadingSplashesThenLanguagesAndSavesPersonalData() throws Exception {
        Game game = new Game();
        List<Integer> seen = new ArrayList<>();
        // Samples the screen every 10 ms for up to 20 seconds and records each change once.
        // Sampling stops at the language list, 30.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && !seen.contains(30)) {
            int s = game.screen();
            if (seen.isEmpty() || seen.get(seen.size() - 1) != s) seen.add(s);
            Thread.sleep(10);
        }
        assertEquals("loading, splash, splash, languages", java.util.Arrays.asList(0, 17, 18, 30), seen);
        assertEquals(217, game.currentList()[0]);
        assertNotNull(game.record("personal_data"));
        game.stop();
    }

    @Test
    public void chosenLanguageIsLoadedAndKeptAcrossRestarts() throws Exception {
        Game game = Game.started();
        assertEquals(30, game.screen());
        // Two downs pick the third language, stored as 3 in slot 9, whose string 67 is Fortsetzen.
        game.key(game.down);
        game.key(game.down);
        game.key(Game.LEFT_SOFT);
        game.waitFor(() -> game.screen() == 1);
        String german = game.string(67);
        assertEquals("Fortsetzen", german);
        assertTrue("the whole set is read in step", game.string(190).contains("1.0.0"));
        assertEquals(3, game.personalData()[9]);
        game.stop();

        // A second start skips the language list, and its labels use the kept strings.
        Game again = Game.started();
        assertEquals("a later start goes to the main menu", 1, again.screen());
        assertEquals(german, again.string(67));
        assertEquals(german, ((String[]) again.get("menuLabels"))[0]);
        again.stop();
    }

    @Test
    public void propertiesOfTheMidletChooseTheStringSetTheMainMenuAndThePreferences() throws Exception {
        Game game = Game.atMainMenu("stringSet: 2", "carrier: 1", "profile: 1");
        // stringSet 2 gives the French text although English was picked. carrier 1 leaves update,
        // 166, off the main menu, and profile 1 leaves erasing, 208, off the preferences.
        assertEquals("English was picked, set 2 is used", "Continuer", game.string(67));
        assertArrayEquals("no update entry", new int[] {172, 168, 167, 204, 205, 206}, game.currentList());
        game.choose(204);
        assertArrayEquals("no erasing", new int[] {30, 29, 26, 27, 216, 207}, game.currentList());
        game.stop();
    }
}
