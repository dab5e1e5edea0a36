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
        String english = game.string(67);
        game.key(game.down);
        game.key(game.down);
        game.key(Game.LEFT_SOFT);
        game.waitFor(() -> game.screen() == 1);
        String german = game.string(67);
        assertNotEquals(english, german);
        assertEquals(3, game.settings()[9]);
        game.stop();

        Game again = Game.started();
        assertEquals("a later start goes to the main menu", 1, again.screen());
        assertEquals(german, again.string(67));
        assertEquals(german, ((String[]) again.get("menuLabels"))[0]);
        again.stop();
    }
}
