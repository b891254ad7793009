/*
 * Drives a two-player game through jail: going in from square 30, paying the fine, using a held
 * card, rolling doubles, and being forced to pay on the third go. The helpers pin the dice and the
 * squares so every landing is known. Each test starts from the state the previous one left,
 * waiting at a turn menu. The only shared state is the running game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class JailTest extends PlayTest {

    @BeforeClass
    public static void start() throws Exception {
        // Both players are human, so every choice in the tests is made through the menus.
        newGame("Ann", "Bob");
    }

    /** A turn from 16 to Free Parking. */
    private static void passTurn() throws InterruptedException {
        // From the turn menu, the current player rolls 1 and 3 to go from 16 to 20. Nothing
        // happens there, so the next state 4 reached is the following player's turn message.
        until(3);
        put(GameCanvas.currentUnit, 16);
        roll(1, 3);
        until(4);
    }

    /** Passes a turn and starts the next one in jail, holding the card of the given deck if any. */
    private static Unit nextInJail(CardDeck card) throws InterruptedException {
        passTurn();
        Unit unit = GameCanvas.currentUnit;
        // The jail flag and the card are set while the turn message waits, before FIRE, so the
        // turn that follows starts in jail.
        unit.setInJail(true);
        if (card != null) {
            card.holder = unit;
        }
        press(FIRE);
        until(3);
        return unit;
    }

    private static boolean offered(int item) throws InterruptedException {
        // The loop is capped at twelve RIGHT presses so that an item that is never offered ends in
        // false instead of looping forever.
        for (int i = 0; i < 12; i++) {
            if (GameCanvas.engine.selectedItem() == item) {
                return true;
            }
            press(RIGHT);
        }
        return false;
    }

    @Test
    public void goToJailThenPayTheFine() throws Exception {
        until(3);
        Unit unit = GameCanvas.currentUnit;
        // Rolling 1 and 3 from square 26 lands on square 30, which the next assertions show sends
        // the player to square 10 in jail.
        put(unit, 26);
        roll(1, 3);
        until(4);
        assertTrue(unit.inJail);
        assertEquals(10, unit.position);
        passTurn();
        until(3);
        assertSame(unit, GameCanvas.currentUnit);
        assertFalse("no card to use", offered(1));
        int money = unit.money;
        choose(2);
        until(3);
        assertFalse(unit.inJail);
        assertEquals(money - 50, unit.money);
        // A total of 10 from square 10 lands on 20, so the fine let the roll move the player on.
        roll(4, 6);
        until(4);
        assertEquals(20, unit.getPosition());
    }

    @Test
    public void leaveJailWithACardOrByDoubles() throws Exception {
        GameCanvas game = GameCanvas.instance;
        Unit unit = nextInJail(game.chanceDeck);
        int money = unit.money;
        choose(1);
        until(3);
        assertFalse(unit.inJail);
        assertEquals(money, unit.money);
        assertNull("the card goes back to the deck", game.chanceDeck.holder);
        roll(4, 6);
        until(4);

        // The second player's turn is passed, so the next turn in jail is this same player's
        // again.
        assertSame(unit, nextInJail(null));
        // Rolling 5 and 5 is a double, and it frees the player and moves them 10 squares to 20.
        roll(5, 5);
        until(4);
        assertFalse(unit.inJail);
        assertEquals(20, unit.getPosition());
        assertSame("doubles out of jail do not play again", other(unit), GameCanvas.currentUnit);
    }

    @Test
    public void theThirdGoForcesTheFine() throws Exception {
        Unit unit = nextInJail(null);
        // The go counter is set to 1, so this roll counts as the second go, and the one after it
        // as the third.
        unit.jailTurns = 1;
        int money = unit.money;
        roll(4, 6);
        until(4);
        assertTrue("the second go fails", unit.inJail);
        assertEquals(money, unit.money);
        passTurn();
        until(3);
        roll(4, 6);
        until(4);
        assertFalse(unit.inJail);
        assertEquals(money - 50, unit.money);
        assertEquals(20, unit.getPosition());
    }
}
