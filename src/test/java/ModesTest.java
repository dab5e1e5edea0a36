/*
 * Plays the two other game modes. Free play must give a random map built from one of the listed
 * maps with all its buildings removed. The tutorial is left once and then replayed step by step to
 * its end. gameMode and tutorialPhase are read by name, and next ties each finished step to the
 * popups that follow it.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Jobs 4 and 5: free play on a random map, and the tutorial. */
public class ModesTest {
    @Before
    public void clear() {
        Game.clearStores();
    }

    @Test
    public void freePlayBuildsARandomMapFromAListedOne() throws Exception {
        Game game = Game.atMainMenu();
        game.tutorialOff();
        // Entry 167 starts free play: briefing string 238, then the map in mode 1, with a loading
        // total of 493 and 30000 in money.
        game.choose(167);
        game.waitFor(() -> game.screen() == 3);
        assertEquals(game.string(238), game.get("briefingText"));
        game.key(Game.LEFT_SOFT);
        game.waitFor(game::onMap);
        assertEquals(1, game.get("gameMode"));
        assertEquals(493, game.get("progressTotal"));
        int[] board = (int[]) game.get("mapInfo");
        assertTrue("from a listed map", board[0] >= 1 && board[0] <= 6);
        assertEquals(30000, game.cityState()[7]);
        byte[][] kinds = (byte[][]) game.get("cellKinds");
        // board[16] and board[17] bound the loops as width and height. Any kind of 32 or more
        // would be a building kept from the listed map.
        for (int y = 0; y < board[17]; y++)
            for (int x = 0; x < board[16]; x++)
                assertTrue("no building of the listed map is left", kinds[y][x] < 32);
        game.stop();
    }

    @Test
    public void tutorialGuidesOneToolPerStepAndThenGoesOnToTheGame() throws Exception {
        Game game = Game.atMainMenu();
        // Entry 168 starts the tutorial. The two left soft presses on the map close its opening
        // popups, and entry 23 of menu 1 then leaves it.
        game.choose(168);
        game.waitFor(() -> game.screen() == 3);
        game.key(Game.LEFT_SOFT);
        game.waitFor(game::onMap);
        game.key(Game.LEFT_SOFT);
        game.key(Game.LEFT_SOFT);
        game.menu(1);
        game.choose(23);
        assertEquals("leaving it gives back the chosen mode", 0, game.get("gameMode"));
        // Leaving gives back mode 0, with the disasters in personal slot 4 still at 0.
        assertEquals("and the disasters that the tutorial's map turns off", 0, game.personalData()[4]);
        game.choose(168);
        game.waitFor(() -> game.screen() == 3);
        // The tutorial is not yet finished, so 168 starts it again, in mode 2 on a map 12 cells
        // wide.
        assertEquals("the tutorial comes first", 2, game.get("gameMode"));
        game.key(Game.LEFT_SOFT);
        game.waitFor(game::onMap);
        assertEquals(12, ((int[]) game.get("mapInfo"))[16]);
        assertEquals(1, game.get("tutorialPhase"));
        game.key(Game.LEFT_SOFT);
        game.key(Game.LEFT_SOFT);
        assertEquals(0, game.get("tutorialPhase"));
        // A * here removes nothing and costs nothing, so the tutorial's 10000 stays.
        game.key(MapTest.STAR);
        assertEquals("only the road is allowed", 10000, game.cityState()[7]);

        game.build(1, 0, 0, 0);   // step 0: four road tiles
        for (int i = 0; i < 3; i++) {
            game.key(game.right);
            game.key(game.fire);
        }
        next(game, 1);
        game.build(3, 0, -5, -4); // steps 1 to 3: the three zones
        next(game, 2);
        game.build(3, 1, 3, 0);
        next(game, 3);
        game.build(3, 2, 3, 0);
        next(game, 4);
        game.build(2, 2, -10, 5); // step 4: coal power plant
        next(game, 5);
        game.build(2, 0, 3, 0);   // step 5: three power lines
        // The build call places the first line, and two rights with fire add the other two.
        for (int i = 0; i < 2; i++) {
            game.key(game.right);
            game.key(game.fire);
        }
        next(game, 6);
        game.build(4, 0, 1, 2);   // step 6: water pump
        next(game, 7);
        game.build(5, 0, 2, 0);   // step 7: police station
        // Step 7 is the last. Once it is done, the popups move to phase 5 and then to the level
        // list, with slot 12 set to 1 and mode 0 given back.
        game.waitFor(() -> (Integer) game.get("tutorialPhase") == 4);
        game.key(Game.LEFT_SOFT);
        assertEquals("the closing popup", 5, game.get("tutorialPhase"));
        game.key(Game.LEFT_SOFT);
        game.waitFor(() -> game.screen() == 2);
        assertEquals(1, game.personalData()[12]);
        assertEquals(0, game.get("gameMode"));
        game.stop();
    }

    /** Waits for the step to be done, then reads the next one and goes back to the map. */
    static void next(Game game, int step) throws Exception {
        // Phase 4 is the popup shown once a step is done. The first left soft shows the next
        // step's text, and the second returns to the map in phase 0.
        game.waitFor(() -> (Integer) game.get("tutorialPhase") == 4);
        game.key(Game.LEFT_SOFT);
        assertEquals(step, game.get("tutorialStep"));
        game.key(Game.LEFT_SOFT);
        assertEquals(0, game.get("tutorialPhase"));
    }
}
