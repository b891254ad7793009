/*
 * Plays one auction through the real canvas with three players. The player whose turn it is
 * declines to buy Whitechapel Road, so the square is auctioned. The test reads each prompt the
 * game shows, bids with number keys, and then checks who owns the square and what each player
 * paid.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class AuctionTest extends PlayTest {

    @BeforeClass
    public static void start() throws Exception {
        newGame("Ann", "Bob", "Cat");
    }

    private static void assertShown(String text) {
        assertTrue(shown(), shown().contains(text));
    }

    private static String bidder() {
        Unit unit = GameCanvas.currentUnit;
        // Builds the name prefix that the game puts before each bidder's prompt, so assertShown
        // can match the whole sentence.
        return unit.getName() + " (the " + GameStrings.texts[14 + unit.token] + ")";
    }

    @Test
    public void skipStartRaiseLeaveAndTheHighestBidderBuys() throws Exception {
        Unit owner = GameCanvas.currentUnit;
        put(owner, 0);
        roll(1, 2);
        until(11);
        choose(8);
        until(36);
        Unit first = GameCanvas.currentUnit;
        assertShown(bidder() + " Whitechapel Road {£60} is up for auction. Do you want to start the bidding?");
        choose(27);
        waitFor("the next bidder", () -> GameCanvas.currentUnit != first);
        Unit buyer = GameCanvas.currentUnit;
        String name = bidder();
        choose(26);
        waitFor("the bid", () -> GameCanvas.currentState == 38);
        assertShown(name + " {Whitechapel Road} £1 Use 9 and 7");
        // 57 and 55 are the MIDP key codes of the 9 and 7 named in the prompt. Three raises from
        // £1 and then one cut leave a bid between £1 and the raised amount.
        press(57, 57, 57);
        int raised = GameCanvas.instance.amount;
        assertTrue(raised > 1);
        press(55);
        int bid = GameCanvas.instance.amount;
        assertTrue(bid < raised && bid >= 1);
        assertShown("{Whitechapel Road} " + Square.formatMoney(bid) + " Use");
        press(FIRE);
        waitFor("the third bidder", () -> GameCanvas.currentState == 36 && GameCanvas.currentUnit != buyer);
        assertShown(bidder() + " Whitechapel Road {£60} is up for auction. " + name + " has the highest bid of " + Square.formatMoney(bid) + ".");
        choose(28);
        waitFor("the last bidder", () -> GameCanvas.currentUnit == first);
        choose(28);
        until(3);
        assertSame(buyer, GameCanvas.squares[3].owner);
        // Only the buyer paid; the player who declined to buy still has the starting 1500.
        assertEquals(1500 - bid, buyer.money);
        assertEquals(1500, owner.money);
    }
}
