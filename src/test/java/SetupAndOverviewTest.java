/*
 * Builds one two-player timed game through the setup screens, then uses it for the overview
 * screens, the cash and debt notices, pausing, and quitting. The test methods share that game, so
 * they depend on the fixed name order: each one starts where the one before it stopped. The last
 * test builds its own three-player game and goes back to the title. The helpers wait on both the
 * state and a selected item, so a key is never pressed before a menu is ready.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 5, 12, 17 and Quit Game (4) in one two-player timed game. Runs in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SetupAndOverviewTest extends EmulatorTest {

    @BeforeClass
    public static void start() throws Exception {
        startMidlet();
        press(FIRE);
        waitFor("title menu", () -> GameCanvas.currentState == 66);
    }

    static void waitForState(int state) throws InterruptedException {
        // The state alone is not enough. The selected item is -1 until the menu of that state is
        // ready to take keys.
        waitFor("state " + state, () -> GameCanvas.currentState == state && GameCanvas.engine.selectedItem() != -1);
    }

    static void addHuman(String name, int tokenItem) throws InterruptedException {
        choose(40);
        enterName(name);
        // After the name, the game shows the token menu. Once a token is chosen, state 53 confirms
        // the player, and FIRE returns to the players menu in state 51.
        waitForState(52);
        choose(tokenItem);
        waitFor("player added", () -> GameCanvas.currentState == 53);
        press(FIRE);
        waitForState(51);
    }

    @Test
    public void a_setupBuildsATimedGameAndStartsIt() throws Exception {
        choose(54);
        waitForState(61);
        choose(52);
        waitFor("game time", () -> GameCanvas.currentState == 62);
        // One press of 57 raises the game time above 15. The twenty presses of 55 that follow are
        // expected to leave it at 15, not below.
        press(57);
        assertTrue(GameCanvas.instance.amount > 15);
        for (int i = 0; i < 20; i++) {
            press(55);
        }
        assertEquals(15, GameCanvas.instance.amount);
        press(FIRE);
        waitForState(51);
        choose(40);
        // An empty name adds nobody, so the player count stays at 0.
        enterName("");
        waitForState(51);
        assertEquals(0, GameCanvas.instance.players);
        addHuman("Ann", 102);
        assertFalse("one player cannot start", StartAndMenusTest.menuHas(41));
        choose(44);
        waitFor("computer player added", () -> GameCanvas.currentState == 53);
        press(FIRE);
        waitForState(51);
        assertEquals(2, GameCanvas.instance.players);
        choose(42);
        waitForState(54);
        press(48);
        // Key 48 moves the selection, and the wait holds until the row shown second is the
        // computer player. That is the row the delete then acts on.
        waitFor("second row", () -> { Unit u = GameCanvas.engine.selectedUnit(GameCanvas.units[0], 6); return u != null && !u.isHuman(); });
        choose(45);
        waitFor("player deleted", () -> GameCanvas.currentState == 55);
        press(FIRE);
        waitForState(54);
        choose(10);
        waitForState(51);
        assertEquals(1, GameCanvas.instance.players);
        choose(40);
        enterName("Bob");
        waitForState(52);
        // Ann took token 102 above, so Bob's token menu must not list it.
        assertFalse("a taken token is not offered", StartAndMenusTest.menuHas(102));
        choose(100);
        waitFor("player added", () -> GameCanvas.currentState == 53);
        press(FIRE);
        waitForState(51);
        choose(41);
        waitFor("first turn", () -> GameCanvas.currentState == 4);
        assertEquals(52, GameCanvas.instance.gameMode);
        // The time set was 15 minutes. It is already counting down once the first turn shows, so
        // it lies between 14 and 15 minutes.
        assertTrue(GameCanvas.instance.timeoutMillis > 14 * 60000L && GameCanvas.instance.timeoutMillis <= 15 * 60000L);
        assertEquals(2, Arrays.stream(GameCanvas.units).filter(u -> u != null && u.isHuman()).count());
        press(FIRE);
        waitForState(3);
    }

    @Test
    public void b_overviewShowsPlayersDetailsAndOwnedProperties() throws Exception {
        Unit me = GameCanvas.currentUnit;
        // The properties are given directly: two houses on square 1, five on square 3 (shown as
        // one hotel), and square 6 mortgaged. The details counts below come from these.
        GameCanvas.squares[1].owner = me;
        GameCanvas.squares[1].houses = 2;
        GameCanvas.squares[3].owner = me;
        GameCanvas.squares[3].houses = 5;
        GameCanvas.squares[6].owner = me;
        GameCanvas.squares[6].mortgaged = true;
        choose(6);
        waitForState(34);
        choose(31);
        // net worth: cash, half the price of each unmortgaged property, half the cost of each building
        String[] details = {"Cash: £1,500", "Net Worth: £1,735", "Number of properties: 3", "(mortgaged: 1)",
            "Number of houses: 2", "Number of hotels: 1"};
        // Only the first six lines are compared, as one list, so the wait ends only when every
        // detail line matches.
        waitFor("player details", () -> Arrays.asList(GameCanvas.engine.menuLines).subList(0, 6).equals(Arrays.asList(details)));
        choose(59);
        waitFor("owned properties", () -> GameCanvas.instance.choice == 7);
        assertSame(me, GameCanvas.listedPlayer);
        choose(25);
        waitFor("board", () -> GameCanvas.instance.choice == 1);
        choose(10);
        waitForState(3);
        // keys 4 and 6 show the key help and do not reach the game
        GameCanvas.instance.keyPressed(52);
        // The key is held and then released, so the game sees a full key press. The state stays 3
        // even so.
        assertTrue(GameCanvas.instance.keyHeld);
        GameCanvas.instance.keyReleased(52);
        assertEquals(3, GameCanvas.currentState);
    }

    @Test
    public void c_starShowsCashAndHashShowsDebt() throws Exception {
        Unit me = GameCanvas.currentUnit;
        press(42);
        waitFor("cash notice", () -> "You have £1,500".equals(GameCanvas.engine.toastText));
        // the notice takes the highlighted menu row, drawn in blue
        javax.microedition.lcdui.Image shot = javax.microedition.lcdui.Image.createImage(240, 320);
        // The menu is painted into an off-screen 240×320 image, so its pixels can be read without
        // the device screen.
        GameCanvas.engine.drawMenu(shot.getGraphics());
        int[] rgb = new int[240 * 320];
        shot.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        int left = 240, right = -1;
        for (int i = 0; i < rgb.length; i++) {
            // A pixel counts as the highlight if its blue part is over 200 and its red and green
            // parts, read together as one 16-bit value, are under 0x6060. The loop keeps the
            // leftmost and rightmost such columns, found by taking i modulo 240.
            if ((rgb[i] & 0xff) > 200 && (rgb[i] >> 8 & 0xffff) < 0x6060) {
                left = Math.min(left, i % 240);
                right = Math.max(right, i % 240);
            }
        }
        // The blue band must span the whole notice text. The 2 makes up for counting from the
        // first column to the last, inclusive.
        assertTrue(right - left + 2 >= BoardView.boldFont.stringWidth("You have £1,500"));
        me.debt = 120;
        press(35);
        waitFor("debt notice", () -> "You owe £120".equals(GameCanvas.engine.toastText));
        me.debt = 0;
        // Debt is cleared before the notice ends, so the second press of # is made with nothing
        // owed.
        waitFor("notice gone", () -> GameCanvas.engine.toastText == null);
        press(35);
        assertNull("no debt, no notice", GameCanvas.engine.toastText);
    }

    @Test
    public void d_hidingTheCanvasPausesUntilKey2() throws Exception {
        GameCanvas.instance.hideNotify();
        GameCanvas.instance.showNotify();
        assertTrue(GameCanvas.instance.paused);
        long timeLeft = GameCanvas.instance.timeoutMillis;
        // Key 53 is not the resume key. The game stays paused, and the time left does not change.
        press(53);
        Thread.sleep(300);
        assertTrue(GameCanvas.instance.paused);
        assertEquals("the game time stands still", timeLeft, GameCanvas.instance.timeoutMillis);
        press(FIRE);
        assertFalse(GameCanvas.instance.paused);
        Thread.sleep(300);
        assertEquals("key 2 only resumes", 3, GameCanvas.currentState);
        // FIRE only resumes play. It does not also pick a menu item, so the turn menu keeps item 0
        // selected.
        assertEquals(0, GameCanvas.engine.selectedItem());
    }

    @Test
    public void e_quitGameAsksThenEndsTheGame() throws Exception {
        choose(56);
        waitForState(67);
        // Item 58 backs out of the question and returns to the turn menu unchanged. Item 57 then
        // ends the game.
        choose(58);
        waitForState(3);
        choose(56);
        waitForState(67);
        choose(57);
        waitForState(66);
        // Quitting clears every player slot and the current player.
        assertTrue(Arrays.stream(GameCanvas.units).allMatch(u -> u == null));
        assertNull(GameCanvas.currentUnit);
    }

    @Test
    public void f_playerDetailsPagesSkipABankruptPlayer() throws Exception {
        TradeTest.newGame(50, "Ann", "Bob", "Cy");
        Unit me = TradeTest.humanTurn();
        Unit[] ring = Arrays.stream(GameCanvas.units).filter(u -> u != null).toArray(Unit[]::new);
        int seat = Arrays.asList(ring).indexOf(me);
        // The seats are taken in slot order from the current player. The next seat goes bankrupt,
        // and the one after it is the only other player the details can show.
        Unit out = ring[(seat + 1) % 3], last = ring[(seat + 2) % 3];
        out.setBankrupt(true);
        press(FIRE);
        waitForState(3);
        choose(6);
        waitForState(34);
        choose(31);
        // With one of three players bankrupt, the wait holds until the details have two pages
        // instead of three.
        waitFor("two pages", () -> GameCanvas.instance.choice == 2 && GameCanvas.engine.stage == 1 && GameCanvas.engine.scratch[70] == 2);
        press(57);
        // Key 57 slides to the next page. The check waits for the slide to end at offset 252
        // before reading the player shown.
        waitFor("second page", () -> !GameCanvas.engine.sliding && GameCanvas.engine.boardOffset == 252);
        assertSame(last, GameCanvas.engine.selectedUnit(me, 2));
        choose(10);
        waitForState(3);
        TradeTest.quitToTitle();
    }
}
