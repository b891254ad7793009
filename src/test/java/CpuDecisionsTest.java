import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A computer player decides by its own cash, assets, bid limit and debt, and picks any item of a menu. Runs in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CpuDecisionsTest extends EmulatorTest {

    static Unit cpu, ann;
    static final CpuPlayersTest.Dice dice = new CpuPlayersTest.Dice();

    @BeforeClass
    public static void start() throws Exception {
        startMidlet();
        CpuPlayersTest.newGame(50, 1);
        cpu = CpuPlayersTest.cpu(0);
        for (Unit u : GameCanvas.units) {
            if (u != null && u.isHuman()) {
                ann = u;
            }
        }
        // No trade, building or unmortgaging planned before a roll
        dice.plan = 99;
        GameCanvas.engine.random = dice;
    }

    /** Waits for the computer player's next turn, puts it on a square with the given cash and sets its roll. */
    static void nextTurn(int square, int cash, int die1, int die2) throws InterruptedException {
        CpuPlayersTest.playUntil(60000, () -> GameCanvas.currentState == 3 && GameCanvas.currentUnit.isHuman());
        CpuPlayersTest.playUntil(60000, () -> GameCanvas.currentState == 4 && GameCanvas.currentUnit == cpu);
        CpuPlayersTest.place(cpu, square);
        cpu.money = cash;
        dice.faces.add(die1);
        dice.faces.add(die2);
    }

    @Test
    public void buildsThreeStepsInATurn() throws Exception {
        // Owning two whole groups it plans to build; each step puts a house on every square of the
        // last group that qualifies, the light blue one.
        int[] squares = {1, 3, 6, 8, 9};
        nextTurn(0, 3000, 1, 2);
        for (Square square : GameCanvas.squares) {
            square.owner = null;
        }
        for (int square : squares) {
            GameCanvas.squares[square].owner = cpu;
        }
        dice.plan = 20;
        CpuPlayersTest.playUntil(60000, () -> GameCanvas.currentState == 4 && GameCanvas.currentUnit != cpu);
        dice.plan = 99;
        int houses = 0;
        for (int square : squares) {
            houses += GameCanvas.squares[square].houses;
            GameCanvas.squares[square].houses = 0;
            GameCanvas.squares[square].owner = null;
        }
        GameCanvas.instance.housesLeft = 32;
        assertEquals(9, houses);
    }

    @Test
    public void clearsTheHousesOfAGroupToOfferOneOfItsSquares() throws Exception {
        // Short of cash for the last light blue square, it offers the human a brown square and
        // first sells the two brown houses, at half their price, for itself.
        nextTurn(0, 10, 1, 2);
        for (Square square : GameCanvas.squares) {
            square.owner = null;
        }
        int[] squares = {1, 3, 6, 8, 9};
        for (int square : squares) {
            GameCanvas.squares[square].owner = square == 9 ? ann : cpu;
        }
        GameCanvas.squares[1].houses = GameCanvas.squares[3].houses = 1;
        GameCanvas.instance.housesLeft = 30;
        int annCash = ann.money;
        dice.plan = 5;
        CpuPlayersTest.playUntil(60000, () -> GameCanvas.currentState == 48);
        dice.plan = 99;
        assertEquals(0, GameCanvas.squares[1].houses + GameCanvas.squares[3].houses);
        assertEquals(60, cpu.money);
        assertEquals(annCash, ann.money);
        for (int square : squares) {
            GameCanvas.squares[square].owner = null;
        }
        GameCanvas.instance.housesLeft = 32;
    }

    @Test
    public void decidesByItsOwnCashAssetsAndDebt() throws Exception {
        // With 250 it does not buy a 200 station (200 must be left over): the station is auctioned
        // and it wins with one raise of 50 over the human, who leaves the bidding.
        boolean[] auctioned = new boolean[1];
        nextTurn(0, 250, 2, 3);
        for (int station = 5; station < 40; station += 10) {
            GameCanvas.squares[station].owner = null;
        }
        CpuPlayersTest.playUntil(60000, () -> {
            auctioned[0] |= GameCanvas.currentState == 36 && GameCanvas.squares[5].owner == null;
            return GameCanvas.squares[5].owner != null && GameCanvas.currentState == 4;
        });
        assertTrue("the station was auctioned", auctioned[0]);
        assertEquals(cpu, GameCanvas.squares[5].owner);
        assertEquals(200, cpu.money);

        // Short of cash for the 100 super tax, it mortgages the station (half of 200) and pays.
        nextTurn(35, 10, 1, 2);
        CpuPlayersTest.playUntil(60000, () -> GameCanvas.currentState == 4 && GameCanvas.currentUnit != cpu);
        assertTrue(GameCanvas.squares[5].mortgaged);
        assertEquals(10, cpu.money);
        assertEquals(0, cpu.debt);

        // Owing the human more rent than all it has, it offers its creditor a trade.
        GameCanvas.squares[39].owner = ann;
        GameCanvas.squares[37].owner = ann;
        GameCanvas.squares[39].houses = 5;
        GameCanvas.squares[1].owner = cpu;
        nextTurn(32, 10, 3, 4);
        CpuPlayersTest.playUntil(60000, () -> GameCanvas.currentState == 43 && GameCanvas.currentUnit == cpu && cpu.debt > 0);
        assertEquals(ann, cpu.creditor);
        assertEquals(2000, cpu.debt);
    }
}
