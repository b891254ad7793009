/*
 * Checks the rent a square computes from its owner, the group, the houses and the dice, on a fresh
 * board of 40 squares built before each test. One unit owns the squares under test, and nothing
 * else in the game runs.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** The rent a square asks of a player who lands on it, as the landing passes it no fixed sum. */
public class RentTest {

    private final Unit owner = new Unit();

    @Before
    public void board() {
        // The board is rebuilt for each test, so owners set in one test never carry over to
        // another.
        GameCanvas.squares = new Square[40];
        for (int i = 0; i < 40; i++) {
            GameCanvas.squares[i] = new Square(i);
        }
    }

    private static int rent(int square, int dice) {
        // The first argument passed is always 0; only the dice total changes between calls.
        return GameCanvas.squares[square].getRent(0, dice);
    }

    @Test
    public void siteDoublesForTheWholeGroupThenFollowsItsHouses() {
        Square oldKentRoad = GameCanvas.squares[1];
        oldKentRoad.owner = owner;
        assertEquals(2, rent(1, 7));
        GameCanvas.squares[3].owner = owner;
        // Squares 1 and 3 form a group here. Owning both doubles the bare rent from 2 to 4.
        assertEquals(4, rent(1, 7));
        int[] withHouses = {10, 30, 90, 160, 250};
        for (int houses = 1; houses <= 5; houses++) {
            oldKentRoad.houses = houses;
            assertEquals(withHouses[houses - 1], rent(1, 7));
        }
    }

    @Test
    public void stationsFollowHowManyTheOwnerHas() {
        int[] stations = {5, 15, 25, 35};
        int[] rents = {25, 50, 100, 200};
        for (int i = 0; i < 4; i++) {
            GameCanvas.squares[stations[i]].owner = owner;
            // Each pass adds one more station, so the rent of square 5 doubles: 25, 50, 100, then
            // 200.
            assertEquals(rents[i], rent(5, 7));
        }
    }

    @Test
    public void utilitiesMultiplyTheDice() {
        GameCanvas.squares[12].owner = owner;
        assertEquals(4 * 9, rent(12, 9));
        GameCanvas.squares[28].owner = owner;
        // With one utility the rent is 4 × 9 = 36. With both it is 10 × 9 = 90.
        assertEquals(10 * 9, rent(12, 9));
    }
}
