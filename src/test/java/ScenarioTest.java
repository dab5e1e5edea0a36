/*
 * Takes scenario levels through choosing, briefing, loading, finishing and saving. It covers the
 * level list, the goal and its reward, a save continued after a restart, and a save whose write
 * fails. A new Game reads what the previous one left in the stores. The continue test relies on
 * that, running two games one after the other within a single test.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Jobs 3, 9 and 11: a scenario level from the list to its end, and saving and continuing it. */
public class ScenarioTest {
    @Before
    public void clear() {
        Game.clearStores();
    }

    @Test
    public void newScenarioListsUnlockedLevelsThenBriefsAndLoadsTheChosenOne() throws Exception {
        Game game = Game.atMainMenu();
        game.tutorialOff();
        // With the tutorial turned off, 168 opens the level list instead of the tutorial.
        game.choose(168);
        game.waitFor(() -> game.screen() == 2);
        assertArrayEquals("five of the six levels before any is finished", new int[] {174, 175, 176, 177, 178}, game.currentList());
        // One down picks the second level, with briefing string 115; the map's slot 0 later reads
        // 2.
        game.key(game.down);
        game.key(Game.LEFT_SOFT);
        game.waitFor(() -> game.screen() == 3);
        assertEquals(game.string(115), game.get("briefingText"));
        game.key(Game.LEFT_SOFT);
        game.waitFor(game::onMap);
        // progressDone equals progressTotal at 313, so loading finished.
        assertEquals("the loading bar ran to its end", 313, game.get("progressDone"));
        assertEquals(313, game.get("progressTotal"));
        int[] board = (int[]) game.get("mapInfo");
        assertEquals(2, board[0]);
        assertEquals(20000, game.cityState()[7]);
        game.stop();
    }

    @Test
    public void reachingTheGoalEndsTheLevelWithItsRewardAndUnlocksTheNext() throws Exception {
        Game game = Game.atMainMenu();
        game.tutorialOff();
        game.startLevel(0);
        game.build(2, 2, -8, 0);   // coal power plant
        game.build(4, 0, 0, -6);   // water pump
        game.build(5, 1, 4, 0);    // fire station
        // Option 25 is the speed: one left soft sets fast, 3, and two right soft presses return to
        // the map.
        game.menu(3);
        game.choose(25);
        game.key(Game.LEFT_SOFT);
        assertEquals("fast", 3, game.cityState()[4]);
        game.key(Game.RIGHT_SOFT);
        game.key(Game.RIGHT_SOFT);
        // zones go in once the first census has replaced the level's starting population
        game.waitFor(() -> game.cityState()[6] == 0);
        // The first zone goes 4 cells to the right of the fire station, and each of the next three
        // goes 2 cells further.
        for (int i = 0; i < 4; i++) game.build(3, 0, i == 0 ? 4 : 2, 0);   // residential zones
        // 20000 - 3000 - 400 - 500 - 4 * 100 = 15700: the coal plant, the pump, the fire station,
        // then 100 for each zone.
        assertEquals(20000 - 3000 - 400 - 500 - 4 * 100, game.cityState()[7]);
        // Allows up to a minute at fast speed for the population to reach 300.
        game.waitFor(() -> game.screen() == 12, 60000);

        assertTrue("the goal was reached", game.cityState()[6] >= 300);
        assertEquals("completion bit of level 1", 1, game.personalData()[10] & 1);
        assertEquals("reward item of level 1", 101, game.personalData()[16]);
        String results = ((String[]) game.get("menuLabels"))[0];
        // Only the first eight characters of string 142 are compared with the results text.
        assertTrue(results, results.startsWith(game.string(142).substring(0, 8)));
        game.key(Game.LEFT_SOFT);
        game.waitFor(() -> game.screen() == 2);
        assertEquals("the sixth level is unlocked", 6, game.currentList().length);
        game.stop();
    }

    @Test
    public void savedGameContinuesWithItsCityAndWarnsBeforeANewOneOverwritesIt() throws Exception {
        Game game = Game.atMainMenu();
        game.tutorialOff();
        game.startLevel(0);
        game.build(3, 0, 0, 0);
        // Keeps the kind the zone left at 18, 18, to compare after the restart.
        byte zone = ((byte[][]) game.get("cellKinds"))[18][18];
        game.menu(1);
        // Entry 20 saves and returns to the map. Entry 21, saving and leaving, lists 21 again as a
        // confirmation once a save exists.
        game.choose(20);
        game.waitFor(game::onMap);
        assertNotNull(game.record("scenario"));
        int[] kept = game.cityState().clone();
        game.menu(1);
        game.choose(21);
        assertEquals("a save exists, so it asks first", 21, game.currentList()[game.currentList().length - 1]);
        game.choose(21);
        game.waitFor(() -> game.screen() == 1);
        game.stop();

        // A second game on the same stores continues the save through 172. Money, date, population
        // and the zone must be as they were.
        Game again = Game.atMainMenu();
        again.choose(172);
        again.waitFor(again::onMap);
        assertEquals(1, ((int[]) again.get("mapInfo"))[0]);
        assertEquals("money", kept[7], again.cityState()[7]);
        assertEquals("date", kept[5], again.cityState()[5]);
        assertEquals("population", kept[6], again.cityState()[6]);
        assertEquals("the zone built before saving", zone, ((byte[][]) again.get("cellKinds"))[18][18]);
        again.menu(1);
        again.choose(21);
        again.choose(21);
        again.waitFor(() -> again.screen() == 1);
        // After saving and leaving, 168 meets screen 5, the warning that a save exists, and 171
        // goes on to the level list.
        again.choose(168);
        again.waitFor(() -> again.screen() == 5);
        again.choose(171);
        again.waitFor(() -> again.screen() == 2);
        again.stop();
    }

    @Test
    public void aSaveThatCannotBeWrittenLeavesTheSlotEmpty() throws Exception {
        Game game = Game.atMainMenu();
        game.tutorialOff();
        game.startLevel(0);
        // a folder in place of the store's file makes every write to it fail
        new java.io.File(Game.RMS, ".microemulator/suite-null/scenario.rs").mkdirs();
        game.menu(1);
        game.choose(20);
        game.waitFor(game::onMap);
        // The failed write leaves no scenario record.
        assertNull(game.record("scenario"));
        game.menu(1);
        game.choose(21);
        // nothing was saved, so it does not ask before saving and leaving
        game.waitFor(() -> game.screen() == 1);
        game.stop();
    }
}
