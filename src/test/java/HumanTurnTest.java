import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A game of Ann and a computer player, played up to Ann's turn menu; Ann's squares, cash and the
 * bank's stock are then set through the game's own fields.
 */
public abstract class HumanTurnTest extends EmulatorTest {

    static Unit ann;

    static void startAtAnnsTurn() throws Exception {
        startMidlet();
        press(FIRE);
        waitFor("title", () -> GameCanvas.currentState == 66);
        choose(54);
        choose(50);
        choose(40);
        enterName("Ann");
        Thread.sleep(500);
        choose(100);
        Thread.sleep(500);
        press(FIRE);
        Thread.sleep(500);
        choose(44);
        Thread.sleep(500);
        press(FIRE);
        Thread.sleep(500);
        choose(41);
        long end = System.currentTimeMillis() + 60000;
        while (!(GameCanvas.currentState == 3 && GameCanvas.currentUnit.isHuman())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Ann's turn menu never came (state " + GameCanvas.currentState + ")");
            }
            Thread.sleep(300);
            if (GameCanvas.currentUnit != null && GameCanvas.currentUnit.isHuman() && GameCanvas.currentState != 3) {
                press(FIRE);
            }
        }
        ann = GameCanvas.currentUnit;
    }

    /** Gives Ann just these squares, unbuilt and unmortgaged, with the cash and the bank's stock given. */
    static void own(int money, int houses, int hotels, int... squares) {
        for (Square square : GameCanvas.squares) {
            if (square.owner == ann) {
                square.owner = null;
            }
        }
        for (int index : squares) {
            GameCanvas.squares[index].owner = ann;
            GameCanvas.squares[index].houses = 0;
            GameCanvas.squares[index].mortgaged = false;
        }
        ann.money = money;
        GameCanvas.instance.housesLeft = houses;
        GameCanvas.instance.hotelsLeft = hotels;
    }

    static void build(int... housesBySquare) {
        for (int i = 0; i < housesBySquare.length; i += 2) {
            GameCanvas.squares[housesBySquare[i]].houses = housesBySquare[i + 1];
        }
    }

    /** Goes to the overview and back, so the turn menu is set up again for what Ann now owns. */
    static void reenterTurnMenu() throws InterruptedException {
        choose(6);
        waitFor("overview", () -> GameCanvas.currentState == 34);
        choose(10);
        waitFor("turn menu", () -> GameCanvas.currentState == 3);
    }

    static List<Integer> menu() {
        List<Integer> items = new ArrayList<Integer>();
        for (int i = 0; i < GameCanvas.engine.messageCount; i++) {
            items.add(GameCanvas.engine.messageKinds[i]);
        }
        return items;
    }

    static void assertMenu(Integer... items) throws InterruptedException {
        List<Integer> expected = Arrays.asList(items);
        long end = System.currentTimeMillis() + 5000;
        while (!menu().equals(expected) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals("menu in state " + GameCanvas.currentState, expected, menu());
    }

    /** The square whose deed the deed list of the given mode shows (read twice, as the painter shares its counters). */
    static int shownDeed(int mode) throws InterruptedException {
        int shown = 40;
        for (int i = 0; i < 100; i++) {
            int first = GameCanvas.engine.selectedProperty(ann, mode);
            Thread.sleep(50);
            if (first != 40 && first == (shown = GameCanvas.engine.selectedProperty(ann, mode))) {
                break;
            }
        }
        return shown;
    }

    /** Shows the deed of the given square in the deed list of the given mode (key 8 steps through a group). */
    static void showDeed(int mode, int index) throws InterruptedException {
        for (int i = 0; i < 5 && shownDeed(mode) != index; i++) {
            press(56);
        }
        assertEquals(index, shownDeed(mode));
    }

    /** Chooses a menu item of a deed list, checks the message it shows and reads it. */
    static void act(int item, String message) throws InterruptedException {
        choose(item);
        waitFor("message", () -> GameCanvas.currentState == 26);
        StringBuilder text = new StringBuilder();
        for (String line : GameCanvas.engine.menuLines) {
            if (line != null) {
                text.append(text.length() == 0 ? "" : " ").append(line);
            }
        }
        assertEquals(message, text.toString());
        press(FIRE);
        waitFor("message read", () -> GameCanvas.currentState != 26);
    }
}
