/*
 * Ends a Standard, a Quick and a Timed game through real play and checks the announced winner.
 * goBankrupt sets a player up to fail on a tax it can't pay. backToTitle walks from the end screen
 * through the final list to the title menu. Each test forces cash and ownership, so the expected
 * winner is known in advance.
 */
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 14, the end of a Standard, Quick and Timed game, and the winner by net worth. */
public class GameEndTest extends EmulatorTest {

    @BeforeClass
    public static void start() throws Exception {
        startMidlet();
        press(FIRE);
    }

    /** From the turn message: the player lands on Super Tax (£100) with £50 and nothing to sell. */
    static void goBankrupt(Unit me) throws InterruptedException {
        me.money = 50;
        me.position = 29;
        me.trackPosition = GameCanvas.squareOffset(29);
        TradeTest.rollNine(20);
        press(FIRE);
        waitFor("bankrupt", () -> GameCanvas.currentState == 40);
        press(FIRE);
    }

    /**
     * Called on the game-over or time-up screen: fire leads to the final list (71) and then to the
     * title menu (66).
     */
    static void backToTitle() throws InterruptedException {
        press(FIRE);
        waitFor("final list", () -> GameCanvas.currentState == 71);
        press(FIRE);
        TradeTest.waitForMenu(66);
    }

    @Test
    public void standardGameEndsWhenOnePlayerIsLeft() throws Exception {
        TradeTest.newGame(50, "Ann", "Bob");
        Unit me = TradeTest.humanTurn();
        Unit last = TradeTest.other(me);
        goBankrupt(me);
        waitFor("game over", () -> GameCanvas.currentState == 42);
        assertTrue(TradeTest.shownText().startsWith(last.getName() + " (the "));
        assertTrue(TradeTest.shownText().contains("You are the winner!"));
        // The winner is expected at the head of GameCanvas.units.
        assertSame(last, GameCanvas.units[0]);
        backToTitle();
        // The end deletes the save; the next game's save is offered on the next start.
        TradeTest.newGame(50, "Ann", "Bob");
        // The restart waits until the first turn is saved, so that there is a save to offer on the
        // next start.
        waitFor("the first turn saved", () -> GameCanvas.currentState == 4 && GameCanvas.instance.nextState == 1);
        SaveResumeTest.restart();
        choose(49);
        TradeTest.waitForMenu(66);
    }

    @Test
    public void quickGameEndsAtTheSecondBankruptcyWithTheRichestPlayerAsWinner() throws Exception {
        TradeTest.newGame(51, "Ann", "Bob", "Cy", "Dee");
        Unit first = TradeTest.humanTurn();
        goBankrupt(first);
        // One bankruptcy among four players does not end a Quick game; play passes to another
        // player.
        waitFor("the game goes on", () -> GameCanvas.currentState == 4 && GameCanvas.currentUnit != first);
        Unit me = TradeTest.humanTurn();
        Unit moreCash = TradeTest.other(me, first);
        Unit richest = TradeTest.other(me, first, moreCash);
        moreCash.money = 600;
        richest.money = 500;
        // richest has £100 less cash than moreCash, so owning square 39 is what must put it ahead
        // on net worth.
        GameCanvas.squares[39].owner = richest;
        goBankrupt(me);
        waitFor("game over", () -> GameCanvas.currentState == 42);
        assertTrue(TradeTest.shownText().startsWith("Quick game over! " + richest.getName() + " (the "));
        assertSame(richest, GameCanvas.units[0]);
        backToTitle();
    }

    @Test
    public void timedGameEndsWhenTimeIsUpWithTheRichestPlayerAsWinner() throws Exception {
        TradeTest.newGame(52, "Ann", "Bob");
        Unit me = TradeTest.humanTurn();
        Unit richest = TradeTest.other(me);
        me.money = 900;
        richest.money = 800;
        GameCanvas.squares[39].owner = richest;
        // A zero timeout makes time run out at once, which ends the game in the time-up state 72.
        GameCanvas.instance.timeoutMillis = 0;
        waitFor("time up", () -> GameCanvas.currentState == 72);
        assertTrue(TradeTest.shownText().startsWith("Time Up! " + richest.getName() + " (the "));
        assertSame(richest, GameCanvas.units[0]);
        backToTitle();
    }
}
