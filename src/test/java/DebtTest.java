/*
 * Plays two debts to the end through the game's own screens. First, rent larger than the player's
 * cash becomes a debt to the owner; the player mortgages a square to raise cash and then pays.
 * Second, a debt larger than everything ends in bankruptcy: the cash goes to the creditor and the
 * squares are auctioned. A later bankruptcy to the bank then ends the game. Owners, houses and
 * cash are set directly on the game's fields after TradeTest starts each game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 13, Debt, and how a bankruptcy hands on the assets. */
public class DebtTest extends EmulatorTest {

    @BeforeClass
    public static void start() throws Exception {
        startMidlet();
        // Leaves the key-help screen that startMidlet waits for.
        press(FIRE);
    }

    @Test
    public void rentBeyondCashIsRaisedThenPaidToTheOwner() throws Exception {
        TradeTest.newGame(50, "Ann", "Bob");
        Unit me = TradeTest.humanTurn();
        Unit owner = TradeTest.other(me);
        Square[] squares = GameCanvas.squares;
        squares[9].owner = owner;
        squares[1].owner = me;
        me.money = 5;
        TradeTest.rollNine(20);
        // The rent of 8 is more than the 5 in cash, so the whole rent becomes a debt owed to the
        // square's owner.
        assertEquals(8, me.debt);
        assertSame(owner, me.creditor);
        press(FIRE);
        waitFor("told to raise capital or trade", () -> GameCanvas.currentState == 64);
        press(FIRE);
        TradeTest.waitForMenu(12);
        assertTrue(TradeTest.menuHas(3) && TradeTest.menuHas(4));
        // Item 9 pays the debt and is left out while cash is short. It appears once mortgaging
        // square 1 has added £30.
        assertFalse(TradeTest.menuHas(9));
        choose(3);
        TradeTest.waitForMenu(21);
        choose(11);
        waitFor("mortgaged", () -> GameCanvas.currentState == 26);
        press(FIRE);
        TradeTest.waitForMenu(21);
        choose(10);
        TradeTest.waitForMenu(12);
        choose(9);
        waitFor("debt paid", () -> GameCanvas.currentState == 4);
        // 5 + 30 - 8 = 27: the mortgage money covers the debt, and the owner receives exactly the
        // rent.
        assertEquals(5 + 30 - 8, me.money);
        assertEquals(1500 + 8, owner.money);
        assertEquals(0, me.debt);
        assertNotSame(me, GameCanvas.currentUnit);
        press(FIRE);
        TradeTest.quitToTitle();
    }

    @Test
    public void bankruptcyHandsTheCashToTheCreditorAndAuctionsTheProperties() throws Exception {
        TradeTest.newGame(50, "Ann", "Bob", "Cy");
        Unit me = TradeTest.humanTurn();
        Unit owner = TradeTest.other(me);
        Unit third = TradeTest.other(me, owner);
        Square[] squares = GameCanvas.squares;
        squares[9].owner = owner;
        squares[9].houses = 4;
        squares[1].owner = me;
        me.money = 5;
        GameCanvas.instance.chanceDeck.holder = me;

        // owing more than everything: trade with the creditor, who can be handed the debt, or Make Bankrupt
        TradeTest.rollNine(20);
        // With four houses on square 9 the debt is 450, far beyond the 5 in cash plus the £30
        // mortgage of square 1.
        assertEquals(450, me.debt);
        press(FIRE);
        waitFor("told to raise capital or trade", () -> GameCanvas.currentState == 64);
        press(FIRE);
        TradeTest.waitForMenu(12);
        choose(4);
        TradeTest.waitForMenu(43);
        choose(29);
        TradeTest.waitForMenu(44);
        assertSame(owner, GameCanvas.tradePartner);
        assertEquals("4:450", TradeTest.half(64));
        press(56, 56);
        choose(60);
        waitFor("bankrupt", () -> GameCanvas.currentState == 40);
        assertTrue(me.bankrupt);
        assertEquals(0, me.money);
        // Bankruptcy hands the 5 in cash to the creditor, and the Chance deck no longer names the
        // bankrupt player as holder.
        assertEquals(1500 + 5, owner.money);
        assertNull(GameCanvas.instance.chanceDeck.holder);
        press(FIRE);
        auction(owner);
        assertSame(owner, squares[1].owner);
        // The creditor wins square 1 at the opening bid of £1, so 1505 - 1 = 1504.
        assertEquals(1500 + 5 - 1, owner.money);

        // owing the bank with nothing to sell: bankrupt at once, and no one receives the cash
        Unit next = GameCanvas.currentUnit;
        assertTrue(next == owner || next == third);
        Unit other = next == owner ? third : owner;
        next.money = 50;
        next.position = 29;
        next.trackPosition = GameCanvas.squareOffset(29);
        // Clearing this player's squares leaves nothing to sell, so the tax cannot be raised.
        for (Square square : squares) {
            if (square.owner == next) {
                square.owner = null;
            }
        }
        int otherMoney = other.money;
        TradeTest.rollNine(20);
        press(FIRE);
        waitFor("bankrupt", () -> GameCanvas.currentState == 40);
        assertTrue(next.bankrupt);
        assertNull(next.creditor);
        // A debt to the bank has no creditor, so the other player's cash is unchanged.
        assertEquals(otherMoney, other.money);
        press(FIRE);
        waitFor("game over", () -> GameCanvas.currentState == 42);
        press(FIRE);
        waitFor("final list", () -> GameCanvas.currentState == 71);
        press(FIRE);
        TradeTest.waitForMenu(66);
    }

    /** Runs the auction of the bankrupt player's squares: the bidder bids 1, everyone else leaves. */
    static void auction(Unit bidder) throws InterruptedException {
        waitFor("auction", () -> GameCanvas.currentState == 36);
        while (GameCanvas.currentState != 4) {
            int state = GameCanvas.currentState;
            // selectedItem() is -1 until a menu is up, so a choice is made only once the auction
            // menu is ready.
            if (state == 36 && GameCanvas.engine.selectedItem() != -1) {
                if (GameCanvas.currentUnit == bidder) {
                    choose(26);
                    TradeTest.waitForMenu(38);
                    press(FIRE);
                } else {
                    // Every other player declines to open (27) while nobody has bid, and leaves
                    // (28) once there is a high bidder, so the £1 bid wins.
                    choose(GameCanvas.highBidder == null ? 27 : 28);
                }
            } else if (state == 16) {
                press(FIRE);
            }
            Thread.sleep(100);
        }
        assertNotNull(GameCanvas.currentUnit);
    }
}
