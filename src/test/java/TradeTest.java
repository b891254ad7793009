/*
 * Plays trades between players and checks what moves when a trade is accepted. A game is built
 * through the menus, then the board and cards are set by hand at the start of a human's turn, with
 * the dice fixed. From there openTrade leads to the trade screen. Each side of the offer sits in
 * tradeOffer as (kind, value) pairs, Ann's from index 0 and the partner's from 64, and half reads
 * them back. Each test quits to the title, so the next test can start a new game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 11, Trade Assets, and the transfer of a trade; also holds the game helpers of DebtTest and GameEndTest. */
public class TradeTest extends EmulatorTest {

    @BeforeClass
    public static void start() throws Exception {
        startMidlet();
        press(FIRE);
    }

    static void waitForMenu(int state) throws InterruptedException {
        // The wait checks both the state and a selected item, so a key is never pressed before the
        // menu is ready.
        waitFor("menu of state " + state, () -> GameCanvas.currentState == state && GameCanvas.engine.selectedItem() != -1);
    }

    static boolean menuHas(int item) {
        for (int i = 0; i < GameCanvas.engine.messageCount; i++) {
            if (GameCanvas.engine.messageKinds[i] == item) {
                return true;
            }
        }
        return false;
    }

    /** The text on screen, its lines joined by spaces. */
    static String shownText() {
        StringBuilder text = new StringBuilder();
        // Only the first itemCount lines are joined. Any lines after that are left over from
        // earlier screens.
        for (int i = 0; i < GameCanvas.engine.itemCount; i++) {
            text.append(GameCanvas.engine.menuLines[i]).append(' ');
        }
        return text.toString();
    }

    /** From the title menu: game type 50, 51 or 52, then a name for each human and null for each computer player. */
    static void newGame(int type, String... names) throws InterruptedException {
        waitForMenu(66);
        choose(54);
        waitForMenu(61);
        choose(type);
        // Only type 52 adds the game time screen, and FIRE accepts the time it shows.
        if (type == 52) {
            waitForMenu(62);
            press(FIRE);
        }
        int token = 100;
        for (String name : names) {
            waitForMenu(51);
            if (name == null) {
                choose(44);
            } else {
                choose(40);
                enterName(name);
                waitForMenu(52);
                // Human tokens are taken in order from 100, so no two humans ask for the same
                // token.
                choose(token++);
            }
            waitFor("player added", () -> GameCanvas.currentState == 53);
            press(FIRE);
        }
        waitForMenu(51);
        choose(41);
    }

    /**
     * Waits for a human's turn message, clears what a computer player may have bought before it,
     * and makes every roll a 4 and a 5 (the shown dice draw in pairs too).
     */
    static Unit humanTurn() throws InterruptedException {
        waitFor("a human's turn", () -> GameCanvas.currentState == 4 && GameCanvas.currentUnit.isHuman());
        for (Square square : GameCanvas.squares) {
            // Owners are cleared so each test sets every owner itself, whatever a computer player
            // bought before.
            square.owner = null;
        }
        GameCanvas.engine.random = new Random() {
            int calls;

            public int nextInt() {
                // nextInt alternates 3 and 4. Like the dice in PlayTest, the game adds 1 to each,
                // so every roll is 4 and 5, a total of 9.
                return 3 + (calls++ & 1);
            }
        };
        return GameCanvas.currentUnit;
    }

    /** From the turn message: rolls nine and waits for the landing. */
    static void rollNine(int landingState) throws InterruptedException {
        press(FIRE);
        waitForMenu(3);
        choose(0);
        waitFor("dice", () -> GameCanvas.currentState == 5);
        // FIRE stops the dice. The test waits for the given state, because where nine squares
        // leads depends on the board.
        press(FIRE);
        waitFor("landing", () -> GameCanvas.currentState == landingState);
    }

    static Unit other(Unit... not) {
        for (Unit unit : GameCanvas.units) {
            // Returns the first human player not in the list, or null if there is none.
            if (unit != null && unit.isHuman() && !java.util.Arrays.asList(not).contains(unit)) {
                return unit;
            }
        }
        return null;
    }

    static Unit computer() {
        for (Unit unit : GameCanvas.units) {
            if (unit != null && !unit.isHuman()) {
                return unit;
            }
        }
        return null;
    }

    static void quitToTitle() throws InterruptedException {
        waitForMenu(3);
        choose(56);
        waitForMenu(67);
        choose(57);
        waitForMenu(66);
    }

    /** From the turn menu of `me`: Trade Assets with `with`. */
    static void openTrade(Unit me, Unit with) throws InterruptedException {
        waitForMenu(3);
        choose(4);
        waitForMenu(43);
        // The partner list is stepped with DOWN, at most eight times, until the row read by
        // selectedUnit(me, 4) is the wanted partner.
        for (int i = 0; i < 8 && GameCanvas.engine.selectedUnit(me, 4) != with; i++) {
            press(DOWN);
        }
        choose(29);
        waitForMenu(44);
        assertSame(with, GameCanvas.tradePartner);
    }

    static String half(int start) {
        StringBuilder items = new StringBuilder();
        // Pairs are read from start until a kind of 0, so a trailing 0 ends the list. For example,
        // {3, 200, 1, 1, 2, 0, 0} reads as "3:200 1:1 2:0".
        for (int i = start; GameCanvas.instance.tradeOffer[i] != 0; i += 2) {
            items.append(GameCanvas.instance.tradeOffer[i]).append(':').append(GameCanvas.instance.tradeOffer[i + 1]).append(' ');
        }
        return items.toString().trim();
    }

    @Test
    public void tradeAssetsWithAHumanAndAComputerPlayer() throws Exception {
        newGame(50, "Ann", "Bob", null);
        Unit me = humanTurn();
        Unit bob = other(me);
        Unit cpu = computer();
        Square[] squares = GameCanvas.squares;
        squares[1].owner = me;
        squares[8].owner = bob;
        squares[8].mortgaged = true;
        squares[11].owner = cpu;
        GameCanvas.instance.chanceDeck.holder = me;
        GameCanvas.instance.chestDeck.holder = bob;
        press(FIRE);

        // cash (9 and 7), property and card on both sides, added and removed; Bob rejects
        openTrade(me, bob);
        choose(34);
        waitForMenu(45);
        press(57, 57, 57);
        int raised = GameCanvas.instance.tradeOffer[1];
        press(55);
        // Three presses of 57 raise the cash offered, and one press of 55 lowers it again.
        assertTrue(raised > 0 && GameCanvas.instance.tradeOffer[1] < raised);
        press(FIRE);
        waitForMenu(44);
        choose(35);
        waitForMenu(46);
        choose(39);
        waitForMenu(44);
        choose(37);
        choose(38);
        choose(36);
        waitForMenu(47);
        choose(39);
        waitForMenu(44);
        // The property and card that were added and then removed no longer appear. Ann's half now
        // holds only the cash pair.
        assertEquals("3:" + GameCanvas.instance.tradeOffer[1], half(0));
        choose(35);
        waitForMenu(46);
        choose(39);
        waitForMenu(44);
        choose(37);
        press(56);
        choose(35);
        waitForMenu(46);
        choose(39);
        waitForMenu(44);
        choose(37);
        // Bob's half holds square 8 (kind 1) and card 1 (kind 2).
        assertEquals("1:8 2:1", half(64));
        choose(39);
        waitFor("Bob sees the offer", () -> GameCanvas.currentState == 48 && GameCanvas.currentUnit == bob);
        press(FIRE);
        waitForMenu(44);
        // Bob's menu has item 39 and item 10. Item 10 rejects the offer and sends him back to Ann.
        assertTrue(menuHas(39) && menuHas(10));
        choose(10);
        waitFor("rejected", () -> GameCanvas.currentState == 49);
        assertTrue(shownText().contains("has rejected your offer"));
        press(FIRE);
        waitForMenu(43);
        assertSame(me, squares[1].owner);
        // A rejected offer moves nothing. Ann still owns square 1 and still holds the chance card.
        assertSame(me, GameCanvas.instance.chanceDeck.holder);

        // Old Kent Road for the mortgaged Euston Road; Bob accepts and Ann pays the 10% transfer fee
        int money = me.money;
        choose(10);
        openTrade(me, bob);
        choose(35);
        waitForMenu(46);
        choose(39);
        waitForMenu(44);
        press(56);
        choose(35);
        waitForMenu(46);
        choose(39);
        waitForMenu(44);
        choose(39);
        waitFor("Bob sees the offer", () -> GameCanvas.currentState == 48);
        press(FIRE);
        waitForMenu(44);
        choose(39);
        waitFor("accepted", () -> GameCanvas.currentState == 50);
        assertSame(bob, squares[1].owner);
        assertSame(me, squares[8].owner);
        // Ann receives the mortgaged square 8 and pays a fee of 5, which is 10% of a mortgage
        // value of 50.
        assertEquals(money - 5, me.money);
        press(FIRE);
        waitForMenu(56);
        assertTrue(shownText().contains("Euston Road"));
        // Item 47 passes on lifting the mortgage, so square 8 is still mortgaged back at the turn
        // menu.
        choose(47);
        waitForMenu(3);
        assertTrue(squares[8].mortgaged);

        // all her cash for the computer's Pall Mall: it decides by itself
        openTrade(me, cpu);
        choose(34);
        waitForMenu(45);
        // Holding 57 for three seconds keeps raising the offer until it reaches all of Ann's cash
        // and stays there.
        GameCanvas.instance.keyPressed(57);
        Thread.sleep(3000);
        GameCanvas.instance.keyReleased(57);
        assertEquals(me.money, GameCanvas.instance.tradeOffer[1]);
        press(FIRE);
        waitForMenu(44);
        press(56);
        choose(35);
        waitForMenu(46);
        choose(39);
        waitForMenu(44);
        choose(39);
        // The computer player answers by itself, and state 50 shows an accepted trade.
        waitFor("the computer's answer", () -> GameCanvas.currentState == 50);
        assertSame(me, squares[11].owner);
        // All of Ann's cash went in the offer and square 11 is not mortgaged, so she ends with
        // exactly 0.
        assertEquals(0, me.money);
        press(FIRE);
        quitToTitle();
    }

    @Test
    public void acceptedTradeMovesEveryItemAndOffersToLiftTheMortgages() throws Exception {
        newGame(50, "Ann", "Bob");
        Unit me = humanTurn();
        Unit bob = other(me);
        Square[] squares = GameCanvas.squares;
        squares[1].owner = me;
        squares[1].mortgaged = true;
        squares[8].owner = bob;
        squares[8].mortgaged = true;
        GameCanvas.instance.chanceDeck.holder = me;
        GameCanvas.instance.chestDeck.holder = bob;
        press(FIRE);
        openTrade(me, bob);
        int[] offer = {3, 200, 1, 1, 2, 0, 0};
        // The offer is written straight into tradeOffer. Ann gives 200 cash, square 1 and card 0;
        // Bob gives 50 cash, square 8 and card 1. The 0 at the end of each part ends that list.
        System.arraycopy(offer, 0, GameCanvas.instance.tradeOffer, 0, offer.length);
        offer = new int[] {3, 50, 1, 8, 2, 1, 0};
        System.arraycopy(offer, 0, GameCanvas.instance.tradeOffer, 64, offer.length);
        press(56, 56, 57);
        assertTrue("scrolling the trade view hides the menu", BoardView.menuHidden);
        choose(39);
        assertFalse("choosing from the menu shows it again", BoardView.menuHidden);
        waitFor("Bob sees the offer", () -> GameCanvas.currentState == 48);
        press(FIRE);
        waitForMenu(44);
        choose(39);
        waitFor("accepted", () -> GameCanvas.currentState == 50);
        // cash both ways; each mortgaged property costs its receiver 10% of its mortgage value
        assertEquals(1500 - 200 + 50 - 5, me.money);
        assertEquals(1500 + 200 - 50 - 3, bob.money);
        assertSame(bob, squares[1].owner);
        assertSame(me, squares[8].owner);
        assertSame(bob, GameCanvas.instance.chanceDeck.holder);
        assertSame(me, GameCanvas.instance.chestDeck.holder);

        // each receiver may lift the mortgage now at its plain value
        press(FIRE);
        waitForMenu(56);
        assertSame(me, GameCanvas.currentUnit);
        // Item 46 lifts Ann's mortgage for its plain value of 50, with no second fee, and the
        // offer passes to Bob.
        choose(46);
        waitForMenu(57);
        assertSame(bob, GameCanvas.currentUnit);
        assertFalse(squares[8].mortgaged);
        assertEquals(1500 - 200 + 50 - 5 - 50, me.money);
        // Bob picks item 47 and keeps square 1 mortgaged. His cash is unchanged, and play returns
        // to Ann's turn menu.
        choose(47);
        waitForMenu(3);
        assertSame(me, GameCanvas.currentUnit);
        assertTrue(squares[1].mortgaged);
        assertEquals(1500 + 200 - 50 - 3, bob.money);
        quitToTitle();
    }
}
