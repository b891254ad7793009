/*
 * Plays one shared two-player game through the PlayTest helpers. Each check places the current
 * unit with put, fixes the dice with roll, calls until, then asserts on position, money, ownership
 * and turn in the static GameCanvas state. Because the game is started once for the class, each
 * test begins wherever the test run before it left off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class TurnTest extends PlayTest {

    @BeforeClass
    public static void start() throws Exception {
        newGame("Ann", "Bob");
    }

    @Test
    public void rollBuyPayRentAndDoubles() throws Exception {
        Unit ann = GameCanvas.currentUnit;
        Unit bob = other(ann);
        Square whitechapel = GameCanvas.squares[3];
        // 36 plus 7 is 43, which wraps to square 3 and passes GO.
        put(ann, 36);
        roll(3, 4);
        until(11);
        assertEquals("walked past GO", 3, ann.getPosition());
        assertEquals("GO salary", 1700, ann.money);
        choose(7);
        until(3);
        assertSame(ann, whitechapel.owner);
        // Buying square 3 cost 60 (1700 minus 1640).
        assertEquals(1640, ann.money);

        assertSame(bob, GameCanvas.currentUnit);
        put(bob, 0);
        roll(1, 2);
        until(3);
        // Bob moves 0 plus 3 onto Ann's square 3 and pays her 4 rent.
        assertEquals("rent", 1496, bob.money);
        assertEquals(1644, ann.money);

        assertSame(ann, GameCanvas.currentUnit);
        put(ann, 8);
        // 8 plus 2 reaches 10, and the double keeps Ann's turn.
        roll(1, 1);
        until(3);
        assertSame("a double plays again", ann, GameCanvas.currentUnit);
        assertEquals(10, ann.getPosition());
        put(ann, 16);
        roll(2, 2);
        until(3);
        assertSame(ann, GameCanvas.currentUnit);
        assertEquals(20, ann.getPosition());
        // The third double in a row sends Ann to jail at 10 instead of moving her on to 26.
        roll(3, 3);
        until(3);
        assertTrue("three doubles go to jail", ann.inJail);
        assertEquals(10, ann.position);
        assertSame(bob, GameCanvas.currentUnit);
    }

    @Test
    public void goSalaryOnLandingOnGoAndOnACardPastIt() throws Exception {
        until(3);
        Unit unit = GameCanvas.currentUnit;
        int money = unit.money;
        put(unit, 37);
        // 37 plus 3 is 40, which wraps exactly onto GO at 0.
        roll(1, 2);
        until(4);
        assertEquals(0, unit.getPosition());
        assertEquals(money + 200, unit.money);

        until(3);
        unit = GameCanvas.currentUnit;
        money = unit.money;
        // Owning square 24 means landing there charges no rent, so the only money change is the GO
        // salary.
        GameCanvas.squares[24].owner = unit;
        // The card is put on top of the pile so that landing on 36 (33 plus 3) draws it.
        GameCanvas.instance.chanceDeck.deckOrder[0] = 10;
        put(unit, 33);
        roll(1, 2);
        until(4);
        assertEquals("advanced to Trafalgar Square", 24, unit.getPosition());
        assertEquals(money + 200, unit.money);
    }

    /** Chance squares draw from chanceDeck, Community Chest squares from chestDeck. */
    @Test
    public void cardsDoWhatTheySay() throws Exception {
        GameCanvas game = GameCanvas.instance;
        int[][] draws = {
            // square before, pile (0 Chance, 1 Community Chest), card, position after, money change
            {14, 1, 1, 17, 200},     // Bank error in your favour, collect 200
            {4, 0, 3, 7, -150},      // Pay school fees of 150
            {4, 0, 11, 4, -200},     // Go back three spaces: onto Income Tax
            {14, 1, 10, 17, 10},     // birthday: 10 from the other player
            {4, 0, 6, 7, -195},      // street repairs: 2 houses at 40 and a hotel at 115
        };
        for (int[] draw : draws) {
            until(3);
            Unit unit = GameCanvas.currentUnit;
            Unit rival = other(unit);
            int money = unit.money;
            int rivalMoney = rival.money;
            // Both streets carry buildings for the street repairs row, where 5 houses count as the
            // hotel.
            GameCanvas.squares[1].owner = unit;
            GameCanvas.squares[1].houses = 2;
            GameCanvas.squares[3].owner = unit;
            GameCanvas.squares[3].houses = 5;
            (draw[1] == 0 ? game.chanceDeck : game.chestDeck).deckOrder[0] = draw[2];
            put(unit, draw[0]);
            roll(1, 2);
            until(4);
            assertEquals(draw[3], unit.getPosition());
            assertEquals(money + draw[4], unit.money);
            // Card 10, the birthday card, is the only card in the table that takes money from the
            // rival.
            assertEquals(rivalMoney - (draw[2] == 10 ? 10 : 0), rival.money);
        }
        until(3);
        Unit unit = GameCanvas.currentUnit;
        // 14 plus 3 lands on 17, which draws this card from the Community Chest pile.
        game.chestDeck.deckOrder[0] = 15;
        put(unit, 14);
        roll(1, 2);
        until(4);
        assertTrue("keeps the Get out of Jail Free card", game.chestDeck.isHeldBy(unit));
    }
}
