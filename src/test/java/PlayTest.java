import java.util.Random;

/**
 * Plays turns of a standard game of human players: fixes the dice, puts tokens on squares and
 * answers the messages a turn shows.
 */
public abstract class PlayTest extends EmulatorTest {

    /** From the key help to the first turn menu of a standard game of the named human players. */
    static void newGame(String... names) throws Exception {
        startMidlet();
        press(FIRE);
        waitFor("title", () -> GameCanvas.currentState == 66);
        choose(54);
        choose(50);
        for (int i = 0; i < names.length; i++) {
            choose(40);
            enterName(names[i]);
            choose(100 + i);
            press(FIRE);
        }
        choose(41);
        until(3);
    }

    /** Every roll from now on throws a and b: the dice and their painting take the values in pairs. */
    static void dice(final int a, final int b) {
        GameCanvas.engine.random = new Random() {
            boolean first;

            public int nextInt() {
                first = !first;
                return (first ? a : b) - 1;
            }
        };
    }

    static void put(Unit unit, int square) {
        unit.setInJail(false);
        unit.position = square;
        unit.trackPosition = GameCanvas.squareOffset(square);
    }

    /** In the turn menu: Roll Dice, then stop the dice. */
    static void roll(int a, int b) throws InterruptedException {
        waitFor("turn menu", () -> GameCanvas.currentState == 3);
        dice(a, b);
        while (GameCanvas.engine.selectedItem() != 0) {
            press(RIGHT);
        }
        hold(3);
        hold(5);
    }

    /** Keeps '2' down until the game leaves the state: a key let go is dropped at the end of a frame. */
    static void hold(int state) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (GameCanvas.currentState == state && System.currentTimeMillis() < end) {
            GameCanvas.instance.keyPressed(FIRE);
            Thread.sleep(100);
        }
        GameCanvas.instance.keyReleased(FIRE);
    }

    /** Presses '2' on every message until the game is in the given state. */
    static void until(int state) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (GameCanvas.currentState != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for state " + state + " (state " + GameCanvas.currentState + ")");
            }
            switch (GameCanvas.currentState) {
                case 4: case 13: case 14: case 15: case 16: case 17: case 18: case 20: case 22: case 23: case 25: case 29:
                    press(FIRE);
                    break;
                default:
                    Thread.sleep(20);
            }
        }
    }

    static Unit other(Unit unit) {
        for (Unit u : GameCanvas.units) {
            if (u != null && u != unit) {
                return u;
            }
        }
        return null;
    }

    /** The text on screen, its lines joined by spaces. */
    static String shown() {
        StringBuilder text = new StringBuilder();
        for (String line : GameCanvas.engine.menuLines) {
            if (line != null) {
                text.append(line).append(' ');
            }
        }
        return text.toString();
    }
}
