import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** The game saved at the start of a turn is offered in the next start of the program and comes back whole. */
public class SaveResumeTest extends EmulatorTest {

    @BeforeClass
    public static void start() throws Exception {
        startMidlet();
    }

    @Test
    public void resumeGameBringsBackTheSavedGame() throws Exception {
        CpuPlayersTest.newGame(52, 1);
        CpuPlayersTest.playUntil(60000, () -> GameCanvas.currentState == 3 && GameCanvas.currentUnit.isHuman());
        GameCanvas game = GameCanvas.instance;
        Unit ann = GameCanvas.currentUnit, cpu = CpuPlayersTest.cpu(0);
        // Owners, houses, a hotel, a mortgage, both jail cards and a player in jail
        GameCanvas.squares[1].owner = GameCanvas.squares[3].owner = ann;
        GameCanvas.squares[1].houses = 3;
        GameCanvas.squares[3].houses = 5;
        game.housesLeft = 29;
        game.hotelsLeft = 11;
        GameCanvas.squares[5].owner = cpu;
        GameCanvas.squares[5].mortgaged = true;
        game.chestDeck.holder = ann;
        game.chanceDeck.holder = cpu;
        ann.setInJail(true);
        // Ann rolls no double and stays in jail; the start of her next turn saves the game.
        CpuPlayersTest.Dice dice = new CpuPlayersTest.Dice();
        dice.faces.add(1);
        dice.faces.add(2);
        GameCanvas.engine.random = dice;
        choose(0);
        CpuPlayersTest.playUntil(60000, () -> GameCanvas.currentState == 4 && game.nextState == 1 && GameCanvas.currentUnit == cpu);
        CpuPlayersTest.playUntil(60000, () -> GameCanvas.currentState == 4 && game.nextState == 1 && GameCanvas.currentUnit == ann);
        String saved = describe();
        long timeLeft = game.timeoutMillis;

        restart();
        choose(48);
        waitFor("the resumed turn", () -> GameCanvas.currentState == 4);
        assertEquals(saved, describe());
        assertTrue(Math.abs(timeLeft - GameCanvas.instance.timeoutMillis) < 5000);

        // New Game leaves the saved game and goes to the title menu.
        restart();
        choose(49);
        waitFor("title menu", () -> GameCanvas.currentState == 66);
    }

    /** Stops the running program as closing the emulator does, and starts the MIDlet anew. */
    static void restart() throws InterruptedException {
        GameCanvas old = GameCanvas.instance;
        old.running = false;
        Thread.sleep(500);
        GameCanvas.currentUnit = null;
        CcMain.canvas = null;
        // a new start looks for the records under their first ids
        CcMain.soundRecordId = 1;
        CcMain.recordId = 2;
        CcMain.instance.startApp();
        waitFor("key help", () -> GameCanvas.instance != old && GameCanvas.instance.initialized && GameCanvas.currentState == 59);
        press(FIRE);
        waitFor("saved game offer", () -> GameCanvas.currentState == 60);
    }

    static int slot(Unit unit) {
        return Arrays.asList(GameCanvas.units).indexOf(unit);
    }

    /** Every player, square and deck, the player to move and the game type and bank stock, as text. */
    static String describe() {
        GameCanvas game = GameCanvas.instance;
        StringBuilder text = new StringBuilder();
        for (Unit u : GameCanvas.units) {
            text.append(u == null ? "-" : u.getName() + " " + u.token + " " + u.money + " " + u.position + " " + u.getTrackPosition()
                + " " + u.inJail + " " + u.jailTurns + " " + u.bankrupt + " " + u.debt).append('\n');
        }
        for (Square s : GameCanvas.squares) {
            text.append(slot(s.owner)).append(s.houses).append(s.mortgaged ? 'm' : ' ');
        }
        text.append('\n').append(slot(game.chestDeck.holder)).append(Arrays.toString(game.chestDeck.deckOrder));
        text.append(slot(game.chanceDeck.holder)).append(Arrays.toString(game.chanceDeck.deckOrder));
        return text.append('\n').append(slot(GameCanvas.currentUnit)).append(' ').append(game.currentIndex).append(' ').append(game.gameMode)
            .append(' ').append(game.housesLeft).append(' ').append(game.hotelsLeft).toString();
    }
}
