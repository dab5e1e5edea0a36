/*
 * Runs the city at its speeds and checks what the simulation does over time. It covers the date,
 * growth, news, yearly money, road decay with no funding, a fire left to burn, and the costs and
 * refusals of water cells. Long waits run at speed 3, which setSpeed sets through the in-game
 * options.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Job 8 and the rules under it: time, money, growth, news, road decay, fires and building rules. */
public class SimulationTest {
    @Before
    public void clear() {
        Game.clearStores();
    }

    @Test
    public void dateRunsAtTheChosenSpeedAndTheCityGrowsPaysTaxesAndMakesNews() throws Exception {
        Game game = Game.atMainMenu();
        game.tutorialOff();
        game.startLevel(0);
        int[] os = game.cityState();
        int date = os[5];
        Thread.sleep(2000);
        // slow is how many days the date moves in two seconds at the starting speed. Fast must
        // beat four times that.
        int slow = os[5] - date;
        int phase = (Integer) game.get("animPhase");
        // animPhase counts 0, 1, 2 and round again, so reaching (phase + 2) % 3 shows two steps
        // taken. For example, from 2 it waits for 1.
        game.waitFor(() -> (Integer) game.get("animPhase") == (phase + 2) % 3, 5000);   // a step each second, turn after turn
        game.build(2, 2, -8, 0);   // coal power plant
        game.build(4, 0, 0, -6);   // water pump
        game.build(5, 1, 4, 0);    // fire station
        setSpeed(game, 3);
        date = os[5];
        Thread.sleep(2000);
        assertTrue("fast runs several times as fast as slow", os[5] - date > 4 * slow);
        // Waits for the first census to set the population to 0. The two residential zones then
        // grow to the 200 that news string 153 reports.
        game.waitFor(() -> os[6] == 0);
        game.build(3, 0, 4, 0);
        game.build(3, 0, 2, 0);
        game.waitFor(() -> String.valueOf(game.get("newsText")).contains(game.string(153)), 60000);
        assertEquals("the news of September when 200 live here", 200, os[6]);
        // A year is 360 days of slot 5. Waiting for the next year lets taxes and upkeep change the
        // money.
        int year = os[5] / 360, money = os[7];
        game.waitFor(() -> os[5] / 360 > year, 40000);
        assertNotEquals("taxes and upkeep", money, os[7]);
        // A white pixel at x 206 and a black one at 194 mark a population drawn with three digits.
        assertEquals("three digits of population in the status bar", 0xffffff, game.pixel(206, 10));
        assertEquals(0, game.pixel(194, 10));
        game.stop();
    }

    @Test
    public void roadsDecayWithoutFunding() throws Exception {
        Game game = Game.atMainMenu();
        game.tutorialOff();
        game.startLevel(0);
        game.build(1, 0, 0, 0);
        for (int i = 0; i < 7; i++) {
            game.key(game.right);
            game.key(game.fire);
        }
        game.menu(0);
        // Three downs reach the fourth budget entry, road funding in slot 12, and a hundred downs
        // take it to 0.
        game.keys(game.down, 3);
        game.key(Game.LEFT_SOFT);
        game.keys(game.down, 100);
        assertEquals(0, game.cityState()[12]);
        game.key(Game.RIGHT_SOFT);
        game.key(Game.RIGHT_SOFT);
        setSpeed(game, 3);
        game.waitFor(() -> {
            // The road covers x 18 to 25 on row 18, and any one of those cells back at kind 0 ends
            // the wait.
            for (int x = 18; x < 26; x++) if (game.kindAt(x, 18) == 0) return true;
            return false;
        }, 40000);
        game.stop();
    }

    @Test
    public void aBurningBuildingBurnsDownToRubble() throws Exception {
        Game game = Game.atMainMenu();
        game.tutorialOff();
        game.startLevel(0);
        game.build(5, 1, 0, 0);    // fire station
        game.build(3, 1, 2, 0);    // commercial zone at 20, 18
        setSpeed(game, 3);
        // damageArea is called by name on the 1 by 1 area at 20, 18. Slot 4 of simStats then reads
        // 1.
        game.call("damageArea", 20, 18, 1, 1);
        assertEquals("on fire", 1, ((int[]) game.get("simStats"))[4]);
        // Both 20, 18 and 21, 19, opposite corners of the 2 x 2 zone, must become kind 1.
        game.waitFor(() -> game.kindAt(20, 18) == 1 && game.kindAt(21, 19) == 1, 40000);
        game.stop();
    }

    @Test
    public void waterRefusesZonesAndDoublesRoadCostsAndBulldozingABlockCostsItsArea() throws Exception {
        Game game = Game.atMainMenu();
        game.tutorialOff();
        game.startLevel(1);
        int[] os = game.cityState();
        assertEquals(13, game.kindAt(18, 18));
        game.build(3, 0, 0, 0);
        assertEquals("no zone on water", 20000, os[7]);
        game.build(1, 0, 0, 0);
        // 20000 - 21: the road's 10 is doubled to 20 on water, plus 1 for the cell.
        assertEquals("a bridge costs double, and 1 for the cell taken", 19979, os[7]);
        assertEquals(23, game.kindAt(18, 18));
        game.build(3, 1, 6, 0);
        assertEquals(34, game.kindAt(24, 18));
        // Right and down put the cursor on 25, 19, inside the zone whose top-left cell is 24, 18.
        game.key(game.right);
        game.key(game.down);
        int money = os[7];
        game.key(MapTest.STAR);
        assertEquals("a 2 x 2 block costs 4", money - 4, os[7]);
        assertEquals(1, game.kindAt(24, 18));
        assertEquals("the cell under the cursor is cleared", 0, game.kindAt(25, 19));
        game.stop();
    }

    /** From the map: the speed in the in-game options, then back to the map. */
    static void setSpeed(Game game, int speed) throws Exception {
        game.menu(3);
        game.choose(25);
        while (game.cityState()[4] != speed) game.key(Game.LEFT_SOFT);
        game.key(Game.RIGHT_SOFT);
        game.key(Game.RIGHT_SOFT);
        game.waitFor(game::onMap);
    }
}
