/*
 * Drives whole games through key presses and checks the map cursor, the build tools, the build
 * menu, the out-of-money prompt and the cheats. It reads back screen numbers, city-state slots,
 * cell kinds and pixel colours to do so. Each test starts from cleared stores, reaches a level
 * through the Game helper and stops the game at its end. Cheats are keyed as * then * then a
 * digit, in games started with cheatsEnabled.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Jobs 6, 7, 15 and 16: the cursor and tools of the map, the build menu, money running out, cheats. */
public class MapTest {
    /**
     * 42 is the character code of '*'. The other three are 0xRRGGBB colours compared with what
     * game.pixel reads: the query panel, a usable icon and a greyed one.
     */
    static final int STAR = 42, PANEL = 0x2400aa, ICON = 0x808080, GREYED = 0x404040;

    @Before
    public void clear() {
        Game.clearStores();
    }

    @Test
    public void cursorMovesAndTheToolsBuildRefuseBulldozeAndNameTheCell() throws Exception {
        Game game = Game.atMainMenu();
        game.tutorialOff();
        game.startLevel(0);
        // os is read again after later keys without calling cityState anew, so the asserts need it
        // to be the live array. Slots 2 and 3 hold the cursor's x and y.
        int[] os = game.cityState();
        assertEquals(18, os[2]);
        assertEquals(18, os[3]);
        game.key(game.right);
        game.key('4');
        // From 18, 18, right gives 19, 18, and keypad 4 then steps one left and one down to 18,
        // 19.
        assertEquals("keypad 4 moves down-left", 18, os[2]);
        assertEquals(19, os[3]);
        game.key('0');
        game.key(game.right);
        // With fast moves on, one right goes from 18 to 24. The second 0 turns them off again for
        // the rest of the test.
        assertEquals("0 toggles fast moves of 6", 24, os[2]);
        game.key('0');

        // The offset of -6 takes the cursor from 24 back to 18, so the road lands at 18, 19 as
        // kind 20. Money in slot 7 drops from 20000 to 19990.
        game.build(1, 0, -6, 0);
        assertEquals("a road costs 10", 19990, os[7]);
        assertEquals(20, game.kindAt(18, 19));
        game.build(3, 0, 0, 0);
        assertEquals("no zone on a road", 19990, os[7]);
        assertEquals(20, game.kindAt(18, 19));
        game.key(STAR);
        // No cheats are enabled in this game, so a single * bulldozes: 19990 - 1 = 19989, and the
        // cell goes back to kind 0.
        assertEquals("* bulldozes for 1", 19989, os[7]);
        assertEquals(0, game.kindAt(18, 19));

        // The popup's top is 168 when the cursor's x plus y minus slot 1 is under 16, and 72
        // otherwise. The panel colour is sampled 60 pixels below whichever top is used.
        int popupY = os[2] + os[3] - os[1] < 16 ? 168 : 72;
        assertNotEquals(PANEL, game.pixel(120, popupY + 60));
        game.typed('#', '3');
        assertTrue((Boolean) game.get("queryMode"));
        assertEquals("the query popup is up", PANEL, game.pixel(120, popupY + 60));
        game.typed('#', '3');
        assertFalse("the second # is a press, not a repeat", (Boolean) game.get("queryMode"));
        game.stop();
    }

    @Test
    public void buildMenuHasEightGroupsGreysWhatIsUnavailableAndOffersRewardItems() throws Exception {
        Game game = Game.atMainMenu("cheatsEnabled: true");
        game.tutorialOff();
        game.startLevel(0);
        game.key(Game.LEFT_SOFT);
        assertEquals(8, game.screen());
        // Eight downs from group 0 wrap back to group 0. Seven more reach the last group, whose
        // reward entry is still empty.
        game.keys(game.down, 8);
        assertEquals("eight groups, then round again", 0, game.get("groupCursor"));
        game.keys(game.down, 7);
        game.key(game.fire);
        assertEquals("no reward item yet", 8, game.screen());
        // Two downs from the last group wrap round to group 1, which lists items 1 and 3.
        game.keys(game.down, 2);
        game.key(game.fire);
        assertEquals(9, game.screen());
        assertArrayEquals(new int[] {1, 3}, game.currentList());
        assertEquals("rail needs education points", GREYED, game.pixel(10, 103));
        game.key(game.down);
        assertEquals("road", ICON, game.pixel(10, 82));
        // Fire on the greyed entry keeps the list on screen 9 instead of returning to the map.
        game.key(game.fire);
        assertEquals("rail is refused", 9, game.screen());
        game.key(Game.LEFT_SOFT);
        game.key(Game.LEFT_SOFT);
        assertTrue(game.onMap());

        // The ** 5 cheat ends level 1, and its reward item, 101 in personal slot 16, is later
        // built from group 7 of the next level.
        game.key(STAR);
        game.key(STAR);
        game.key('5');
        game.waitFor(() -> game.screen() == 12);
        assertEquals("level 1 gives its reward item", 101, game.personalData()[16]);
        // Left soft moves from the results to the level list, then to the briefing, then to the
        // map. Each step is waited for before the next key.
        game.key(Game.LEFT_SOFT);
        game.waitFor(() -> game.screen() == 2);
        game.key(Game.LEFT_SOFT);
        game.waitFor(() -> game.screen() == 3);
        game.key(Game.LEFT_SOFT);
        game.waitFor(game::onMap);
        game.build(7, 0, 0, 0);
        assertEquals(40, game.get("selectedItem"));
        assertEquals("the reward item is placed", 54, game.kindAt(18, 18));
        // Placing the reward item takes 200 from the new level's 20000.
        assertEquals(20000 - 200, game.cityState()[7]);
        game.stop();
    }

    @Test
    public void runningOutOfMoneyAsksOnceWhetherToGoOnOrLeave() throws Exception {
        Game game = Game.atMainMenu();
        game.tutorialOff();
        game.startLevel(0);
        // First the prompt's right soft key returns to the main menu, screen 1. After a restart,
        // its left soft key goes on playing.
        spendAll(game);
        game.waitFor(() -> game.screen() == 29);
        game.key(Game.RIGHT_SOFT);
        game.waitFor(() -> game.screen() == 1);

        game.startLevel(0);
        spendAll(game);
        game.waitFor(() -> game.screen() == 29);
        game.key(Game.LEFT_SOFT);
        game.waitFor(game::onMap);
        // The half second gives the game time to raise the prompt again. Screen 7 still showing
        // means it did not.
        Thread.sleep(500);
        assertEquals("asked once per game", 7, game.screen());
        assertEquals(0, game.cityState()[7]);
        game.stop();
    }

    /** Builds two nuclear plants, a coal plant and two police stations: 20000. */
    static void spendAll(Game game) throws Exception {
        // Each call picks a group and item and moves the cursor by the offsets from where the last
        // call left it. This keeps the five buildings apart while their costs add up to the
        // starting 20000.
        game.build(2, 3, 0, 0);
        game.build(2, 3, 3, 0);
        game.build(2, 2, 3, 0);
        game.build(5, 0, -6, 3);
        game.build(5, 0, 2, 0);
    }

    @Test
    public void cheatsAddMoneyStartADisasterAndEndTheLevel() throws Exception {
        Game game = Game.atMainMenu("cheatsEnabled: true");
        game.tutorialOff();
        game.startLevel(0);
        int[] os = game.cityState();
        game.key(STAR);
        game.key(STAR);
        // ** 6 adds 100000 to the starting 20000.
        game.key('6');
        assertEquals(120000, os[7]);
        game.key('6');
        assertEquals("one cheat per arming", 120000, os[7]);
        game.key(STAR);
        game.key(STAR);
        game.key('1');
        // Waits until slot 33 of the city state turns positive after the ** 1 disaster cheat.
        game.waitFor(() -> os[33] > 0);
        game.key(STAR);
        game.key(STAR);
        game.key('5');
        game.waitFor(() -> game.screen() == 12);
        assertFalse((Boolean) game.get("forceSweep"));
        game.stop();
    }
}
