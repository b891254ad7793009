/*
 * Exercises selling buildings, mortgaging and unmortgaging for Ann through the raise-capital list
 * (state 21) and the unmortgage list (state 28). Each test sets her squares, buildings, cash and
 * the bank's stock directly. It then checks the items each deed offers, and the exact message and
 * totals after each sale. open and leave reenter the turn menu around each list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Raise Capital and Unmortgage Prop. from Ann's turn menu. */
public class CapitalTest extends HumanTurnTest {

    @BeforeClass
    public static void start() throws Exception {
        startAtAnnsTurn();
    }

    @Test
    public void raiseCapitalThenUnmortgage() throws Exception {
        own(1000, 28, 9, 1, 3, 5, 6, 8, 9);
        build(1, 2, 3, 2, 6, 5, 8, 5, 9, 5);
        reenterTurnMenu();
        choose(3);
        waitFor("raise capital", () -> GameCanvas.currentState == 21);
        showDeed(1, 1);
        act(12, "You've sold 1 house for £25. You now have £1,025.");
        // Squares 1 and 3 start with 2 houses each. After one house goes, the next item sells the
        // remaining 3 at £25 each.
        act(13, "You've sold 3 houses for £75. You now have £1,100.");
        assertEquals(0, GameCanvas.squares[1].houses + GameCanvas.squares[3].houses);
        press(57);
        showDeed(1, 6);
        act(14, "You've sold 1 hotel for £25. You now have £1,125.");
        assertEquals(4, GameCanvas.squares[6].houses);
        // Breaking a hotel down takes four houses from the bank: 32 less 4 gives 28. The hotel
        // goes back to the bank, making 10.
        assertEquals(28, GameCanvas.instance.housesLeft);
        assertEquals(10, GameCanvas.instance.hotelsLeft);
        // Clearing the group counts each hotel plus the four houses it breaks into: 2 + 12 = 14
        // buildings at £25 is £350.
        act(16, "You've sold 2 hotels and 12 houses for £350. You now have £1,475.");
        assertEquals(0, GameCanvas.squares[6].houses + GameCanvas.squares[8].houses + GameCanvas.squares[9].houses);
        assertEquals(32, GameCanvas.instance.housesLeft);
        assertEquals(12, GameCanvas.instance.hotelsLeft);
        press(57);
        showDeed(1, 5);
        act(11, "You've mortgaged this property for £100. You now have £1,575.");
        assertTrue(GameCanvas.squares[5].mortgaged);
        choose(10);
        waitFor("turn menu", () -> GameCanvas.currentState == 3);
        choose(23);
        waitFor("unmortgage list", () -> GameCanvas.currentState == 28);
        // The repayment is the £100 mortgage plus 10%, so 1575 - 110 = 1465. With nothing else
        // mortgaged, the list closes by itself.
        act(17, "You've unmortgaged this property for £110. You now have £1,465.");
        assertFalse(GameCanvas.squares[5].mortgaged);
        waitFor("turn menu once nothing is mortgaged", () -> GameCanvas.currentState == 3);
    }

    static void open(int item, int list) throws InterruptedException {
        reenterTurnMenu();
        choose(item);
        waitFor("deed list", () -> GameCanvas.currentState == list);
    }

    static void leave() throws InterruptedException {
        choose(10);
        waitFor("turn menu", () -> GameCanvas.currentState == 3);
    }

    @Test
    public void sellingIsEvenAndNeedsTheBank() throws Exception {
        own(0, 21, 12, 5, 6, 8, 9);
        build(6, 3, 8, 4, 9, 4);
        open(3, 21);
        showDeed(1, 6);
        // Square 6 holds the fewest houses, so the single-house sale (12) is offered only on the
        // fuller squares.
        assertMenu(10, 13, 16);
        showDeed(1, 8);
        assertMenu(10, 12, 13, 16);
        press(57);
        showDeed(1, 5);
        assertMenu(10, 11);
        leave();
        // Houses go only once the hotels are sold, and a hotel sold needs 4 houses from the bank.
        own(0, 3, 11, 6, 8, 9);
        build(6, 5, 8, 4, 9, 4);
        open(3, 21);
        showDeed(1, 6);
        assertMenu(10, 16);
        leave();
        // Four houses in the bank, one more than before, is just enough to break the hotel down.
        GameCanvas.instance.housesLeft = 4;
        open(3, 21);
        showDeed(1, 6);
        assertMenu(10, 14, 15, 16);
        leave();
    }

    @Test
    public void mortgageAndRepaymentValues() throws Exception {
        // The mortgage is half the price; paying it off costs 10% more.
        int[][] squares = {{1, 30, 33}, {12, 75, 82}, {39, 200, 220}};
        for (int[] square : squares) {
            assertEquals(square[1], GameCanvas.squares[square[0]].getValue(8));
            assertEquals(square[2], GameCanvas.squares[square[0]].getValue(9));
        }
        // With £32 against a £33 repayment, the list offers only leaving; at exactly £33 it also
        // offers item 17.
        own(32, 32, 12, 1);
        GameCanvas.squares[1].mortgaged = true;
        open(23, 28);
        assertMenu(10);
        leave();
        ann.money = 33;
        open(23, 28);
        assertMenu(10, 17);
        leave();
    }
}
