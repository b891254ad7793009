/*
 * Checks the build list for Ann's light blue group against the bank's stock, her cash and the
 * even-building rule. Each step first sets ownership, cash and the bank's houses and hotels
 * through own(). It then reenters the turn menu, so the build item reflects the new state.
 * openBuild and leave open and close the list around each check.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.Test;

/** Build Houses on Ann's complete light blue group (6, 8, 9: houses and hotels cost £50). */
public class BuildTest extends HumanTurnTest {

    @BeforeClass
    public static void start() throws Exception {
        startAtAnnsTurn();
    }

    static void openBuild() throws InterruptedException {
        reenterTurnMenu();
        choose(5);
        waitFor("build list", () -> GameCanvas.currentState == 27);
    }

    static void leave() throws InterruptedException {
        choose(10);
        waitFor("turn menu", () -> GameCanvas.currentState == 3);
    }

    @Test
    public void buildHousesAndHotels() throws Exception {
        own(2000, 32, 12, 6, 8, 9);
        openBuild();
        showDeed(2, 6);
        act(18, "You've bought 1 house for £50. You now have £1,950.");
        act(19, "You've bought 3 houses for £150. You now have £1,800.");
        // 32 houses less 1 and then 3 leaves 28. The 8 that follow bring every square to four
        // houses and leave 20 in the bank.
        assertEquals(28, GameCanvas.instance.housesLeft);
        act(20, "You've bought 8 houses for £400. You now have £1,400.");
        assertEquals(20, GameCanvas.instance.housesLeft);
        act(21, "You've bought 1 hotel for £50. You now have £1,350.");
        // A hotel returns its square's four houses to the bank (20 + 4 = 24) and takes one of the
        // 12 hotels.
        assertEquals(24, GameCanvas.instance.housesLeft);
        assertEquals(11, GameCanvas.instance.hotelsLeft);
        act(22, "You've bought 2 hotels for £100. You now have £1,250.");
        // Each hotel counts as five houses, so three hotels sum to 15, and all 32 houses are back
        // in the bank.
        assertEquals(15, GameCanvas.squares[6].houses + GameCanvas.squares[8].houses + GameCanvas.squares[9].houses);
        assertEquals(32, GameCanvas.instance.housesLeft);
        assertEquals(9, GameCanvas.instance.hotelsLeft);
        assertMenu(10);
        leave();
    }

    @Test
    public void buildingIsEven() throws Exception {
        own(2000, 31, 12, 6, 8, 9);
        build(6, 1);
        openBuild();
        showDeed(2, 6);
        // Square 6 is already a house ahead, so the single-house item 18 is left out there but
        // offered on square 8.
        assertMenu(10, 19, 20, 22);
        showDeed(2, 8);
        assertMenu(10, 18, 19, 20, 22);
        leave();
        // A hotel only once every square of the group has four houses.
        own(2000, 21, 12, 6, 8, 9);
        build(6, 4, 8, 4, 9, 3);
        openBuild();
        showDeed(2, 6);
        assertMenu(10, 20, 22);
        showDeed(2, 9);
        assertMenu(10, 18, 20, 22);
        leave();
    }

    @Test
    public void theBankAndTheRulesRefuseBuilding() throws Exception {
        own(2000, 32, 12, 6, 8);
        reenterTurnMenu();
        assertFalse("build on an incomplete group", menu().contains(5));
        own(2000, 0, 0, 6, 8, 9);
        reenterTurnMenu();
        assertFalse("build with the bank empty", menu().contains(5));
        own(2000, 2, 0, 6, 8, 9);
        openBuild();
        showDeed(2, 6);
        assertMenu(10, 18);
        leave();
        own(2000, 20, 1, 6, 8, 9);
        build(6, 4, 8, 4, 9, 4);
        openBuild();
        showDeed(2, 6);
        assertMenu(10, 21);
        leave();
        own(49, 32, 12, 6, 8, 9);
        openBuild();
        showDeed(2, 6);
        assertMenu(10);
        leave();
        own(2000, 32, 12, 6, 8, 9);
        // One mortgaged square blocks building on the whole group. Its own deed offers only item
        // 17, which CapitalTest's act shows unmortgaging.
        GameCanvas.squares[8].mortgaged = true;
        openBuild();
        showDeed(2, 6);
        assertMenu(10);
        showDeed(2, 8);
        assertMenu(10, 17);
        leave();
    }
}
