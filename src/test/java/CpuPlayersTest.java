import static org.junit.Assert.assertTrue;

import java.util.ArrayDeque;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

/** In a game of one human and computer players, the computer players play their turns by themselves. */
public class CpuPlayersTest extends EmulatorTest {

    @BeforeClass
    public static void start() throws Exception {
        startMidlet();
    }

    @Test
    public void computerPlayersTakeWholeTurnsByThemselves() throws Exception {
        newGame(50, 2);
        Unit first = cpu(0), second = cpu(1);
        // Neither computer player can buy and keep 200 to spare, so the squares the first three rolls
        // reach are auctioned.
        first.money = second.money = 250;
        Dice dice = new Dice();
        for (int face : new int[] {1, 2, 2, 3, 2, 4}) {
            dice.faces.add(face);
        }
        GameCanvas.engine.random = dice;
        int[] turns = new int[1];
        Unit[] last = new Unit[1];
        playUntil(150000, () -> {
            if (GameCanvas.currentState == 4 && GameCanvas.currentUnit != last[0]) {
                last[0] = GameCanvas.currentUnit;
                if (!last[0].isHuman()) {
                    turns[0]++;
                }
            }
            return turns[0] > 2;
        });
        assertTrue("computer players won auctions", GameCanvas.countOwnedBy(first) + GameCanvas.countOwnedBy(second) > 0);
    }

    /**
     * Dice faces for the next rolls, and a fixed draw (or -1) for the computer players' plans; every
     * other use of the renderer's random stays random.
     */
    static final class Dice extends Random {
        final ArrayDeque<Integer> faces = new ArrayDeque<>();
        int plan = -1;

        public int nextInt() {
            String caller = new Throwable().getStackTrace()[1].getMethodName();
            if (!faces.isEmpty() && caller.equals("update")) {
                return faces.poll() - 1;
            }
            if (plan >= 0 && caller.equals("onEvent")) {
                return plan;
            }
            return super.nextInt();
        }
    }

    /** From the title menu: a game of the given type with the human Ann and the given number of computer players. */
    static void newGame(int type, int cpus) throws InterruptedException {
        press(FIRE);
        waitFor("title menu", () -> GameCanvas.currentState == 66);
        choose(54);
        choose(type);
        if (type == 52) {
            press(FIRE);
        }
        waitFor("setup menu", () -> GameCanvas.currentState == 51);
        choose(40);
        enterName("Ann");
        choose(100);
        for (int i = 0; i <= cpus; i++) {
            waitFor("player added", () -> GameCanvas.currentState == 53);
            press(FIRE);
            waitFor("setup menu", () -> GameCanvas.currentState == 51);
            choose(i < cpus ? 44 : 41);
        }
        waitFor("first turn", () -> GameCanvas.currentState == 3 || GameCanvas.currentState == 4);
    }

    static Unit cpu(int n) {
        for (Unit u : GameCanvas.units) {
            if (u != null && !u.isHuman() && n-- == 0) {
                return u;
            }
        }
        return null;
    }

    /** Puts a player on a square without walking it there. */
    static void place(Unit u, int square) {
        u.position = square;
        u.trackPosition = GameCanvas.squareOffset(square);
    }

    static boolean offered(int item) {
        for (int i = 0; i < GameCanvas.engine.messageCount; i++) {
            if (GameCanvas.engine.messageKinds[i] == item) {
                return true;
            }
        }
        return false;
    }

    /**
     * Plays the human's turns by keys (roll, buy what it can afford, stay out of auctions and trades)
     * until the condition holds; computer players get no key.
     */
    static void playUntil(long millis, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        int state = -1;
        long since = 0;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end || System.currentTimeMillis() - since > 30000 && state == GameCanvas.currentState) {
                throw new AssertionError("game stalled in state " + GameCanvas.currentState + " of " + GameCanvas.currentUnit.getName());
            }
            if (GameCanvas.currentState != state) {
                state = GameCanvas.currentState;
                since = System.currentTimeMillis();
            } else if (GameCanvas.currentUnit.isHuman() && System.currentTimeMillis() - since > 400) {
                switch (state) {
                    case 3: choose(0); break;
                    case 11: choose(offered(7) ? 7 : 8); break;
                    case 36: choose(offered(28) ? 28 : 27); break;
                    case 44: case 46: case 47: choose(10); break;
                    default: press(FIRE); break;
                }
                state = -1;
            }
            Thread.sleep(20);
        }
    }
}
