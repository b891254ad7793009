/*
 * Runs a property-trading board game on a MIDP Canvas as one state machine keyed by the integer
 * currentState. setState enters a state: it builds that screen's menu, message arguments and game
 * data, and it may chain straight into another state. update runs once per frame on the background
 * thread started by start. It reads the current player's key or readiness and moves on through
 * gotoState or setState. nextState carries the follow-on state, while savedState,
 * auctionReturnState and bankruptReturnState keep return points across nested flows such as the
 * overview, auctions and bankruptcy. Most game data lives in static fields shared with the other
 * classes, and paint draws the active state through the engine.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas
    implements Runnable, CommandListener, BoardLayout {

    /**
     * Set in start from the MIDlet and used to switch the screen between this canvas and the
     * name-entry TextBox.
     */
    private Display display;

    /**
     * Exists only while the name-entry box is shown: showNameInput creates it, and commandAction
     * reads its text and then drops it.
     */
    private static TextBox inputBox;

    /**
     * Holds the mode item chosen on the menu, which is 50, 51 or 52. With 52, state 4 ends the
     * game when timeoutMillis runs out. With 51, state 40 ends it after the second bankruptcy.
     * State 42 picks its closing message from the value.
     */
    public int gameMode;

    /**
     * selectListedPlayer sets this to the number of active seats between currentUnit and the
     * chosen player, counted forward. It is reset to 0 whenever the overview or trade list opens.
     */
    public int playerOffset;

    /**
     * Counts held-key steps for stepSize. setState keeps the count only when entering states 38,
     * 45 and 62, the three amount editors, so speed-up carries across their redraws. keyReleased
     * resets it.
     */
    public int repeatCount;

    /**
     * -1 means empty. Before opening the overview (state 34) from the list or trade screen, update
     * stores nextState here, because gotoState overwrites it. States 43, 44, 56 and 57 copy it
     * back and empty it again.
     */
    private int savedState;

    /**
     * Key code for screens that run without a current player, such as setup, title and menus.
     * keyPressed writes it only while currentUnit is null. setState clears it on entry to every
     * state except 62.
     */
    public int pressedKey;

    // Trade offer as (type, value) pairs ended by 0: first side from 0, second side from 64.
    // Types: 1 property, 2 jail card, 3 money, 4 debt.
    public int[] tradeOffer;

    /**
     * currentIndex as it was when an auction opened. Bidding moves currentIndex from seat to seat,
     * so state 39 restores this value.
     */
    private int auctionReturnIndex;

    /**
     * Shared number edited by several screens. It is the bid being entered in state 38 and the
     * game length in minutes in state 62 (15 to 600, turned into timeoutMillis at start). In state
     * 63 it is the debt as it stood when payment began.
     */
    public int amount;

    /**
     * Sum each other player owes the payee during a collection; state 31 takes it from nextState.
     */
    private int payAmount;

    /**
     * Bank stock of houses, 32 at the start of a game. Building takes from it and selling gives
     * back. Building a hotel returns the four houses it replaces, and breaking a hotel takes four
     * out again.
     */
    public int housesLeft;

    /**
     * Bank stock of hotels, 12 at the start of a game; hotel building and selling move it by one
     * per hotel.
     */
    public int hotelsLeft;

    /**
     * Reused per state. It holds the walk direction bit in states 7 and 19, the drawn card in 13
     * and 14, and the list filter in 34, 43 and 54. It also holds the landing square in 16, the
     * message flag in 20, and the return state carried through state 26.
     */
    public int choice;

    /**
     * Seat in units of the player whose turn it is, -1 before the first game. During an auction it
     * walks through the bidders and is then restored from auctionReturnIndex.
     */
    public int currentIndex;

    /**
     * First die, -1 while state 5 waits for the roll. After doubles in jail, state 18 puts the
     * total here and zeroes die2, so the move length stays the same but state 10 no longer sees a
     * double.
     */
    private int die1;

    private int die2;

    /**
     * Follow-on or return state set by gotoState. Some states read it as a plain value. State 4
     * treats 0 as advance to the next seat and 1 as keep the current one. State 53 reads a seat
     * index, state 20 a rent argument, and -1 marks a redraw for which setState skips resetIdle.
     */
    public int nextState;

    /**
     * Doubles rolled this turn; reset in state 4, and the third one sends the player to state 15.
     */
    private int doublesCount;

    /**
     * Bit set of indexes already taken, read and extended by pickUnused. During setup it records
     * the names given to computer players, and removing one clears its bit. State 2 rebuilds it
     * from scratch for tokens.
     */
    private int usedMask;

    /**
     * Count of human players during setup. While a trade is open, state 46 reuses it and players
     * for the totals of the two sides.
     */
    public int humans;

    /**
     * Count of all seated players during setup. State 51 allows starting with two or more and
     * adding a player below eight.
     */
    public int players;

    /**
     * State resumed when an auction finishes through state 39: 10 after a declined purchase, 58
     * while a bankrupt player's squares are being sold.
     */
    private int auctionReturnState;

    /**
     * nextState at the moment a player went bankrupt; state 58 returns to it once that player owns
     * nothing more.
     */
    private int bankruptReturnState;

    /**
     * In an auction this is the best bid so far, 0 before any bid. In the post-trade states 56 and
     * 57 it is the index of the square being offered for release from mortgage.
     */
    private int pendingValue;

    /**
     * Remaining time of a timed game in milliseconds. run lowers it by the elapsed time of each
     * shown, unpaused frame, so time spent hidden or paused is not counted.
     */
    public long timeoutMillis;

    /**
     * Static so other classes can see which screen is active. setState sets it, and a few places
     * assign it directly to switch state without the entry work.
     */
    public static int currentState;

    /**
     * Set by repaintNow and cleared at the end of paint. run sleeps after a frame only when no
     * paint is still due.
     */
    public static boolean repaintPending;

    /**
     * Set by hideNotify. While it is set, run does no game work and paint draws the pause box
     * instead of the frame. keyPressed clears it only for key code 50.
     */
    public boolean paused;

    /**
     * True while key code 54 or 52 is down. keyPressed keeps those codes away from the game logic
     * and only passes this flag to renderFrame; keyReleased clears it.
     */
    public boolean keyHeld;

    /**
     * Set in state 16 when a newly taken square of type 9 completes its owner's group; other
     * square types leave it unchanged.
     */
    public boolean hasMonopoly;

    /**
     * Stops the Go payment during the walk in states 7 and 19. It is set when a move starts on Go,
     * after paying in state 8, and for backward moves in state 19. State 9 clears it on arrival.
     */
    public boolean passedGo;

    /**
     * True only while init builds the decks and squares.
     */
    public boolean loading;

    /**
     * init does its work only while this is false. Until then paint shows the splash and
     * hideNotify does not pause.
     */
    public boolean initialized;

    /**
     * Loop flag of run; cleared only by the quit choice in state 83.
     */
    public boolean running;

    /**
     * Two-step agreement. The first confirm on the trade screen hands it to the other side and
     * sets this flag. The second confirm applies the trade. Every edit of either half clears it.
     */
    public boolean tradeConfirmed;

    /**
     * Created in init. It draws every screen, keeps menus and lists, turns keys into actions and
     * supplies the random source.
     */
    public static BoardView engine;

    public CardDeck chestDeck;

    public CardDeck chanceDeck;

    /**
     * The 40 board squares in board order, created once in init; resetGame resets them in place.
     */
    public static Square[] squares;

    /**
     * Name typed in the name box. State 55 also puts a removed player's name here for its message.
     */
    public static String playerName = "";

    /**
     * Twelve argument slots filled just before CcMain.showMessage, so what each slot means depends
     * on the message.
     */
    public static String[] messageArgs;

    private static Thread gameThread;

    /**
     * Player the list choice resolved to in selectListedPlayer.
     */
    public static Unit listedPlayer;

    /**
     * Non-null only during an auction, when it is the player whose position marks the square being
     * sold. getPlayer returns it for a negative index, and state 39 clears it.
     */
    private static Unit auctionOwner;

    /**
     * Player who opened the trade; owns the first half of tradeOffer, starting at 0.
     */
    public static Unit trader;

    /**
     * Player chosen as trading partner; owns the second half of tradeOffer, starting at 64.
     */
    public static Unit tradePartner;

    /**
     * Player holding the best bid in the running auction, or null before any bid.
     */
    public static Unit highBidder;

    /**
     * Player collecting from everyone in states 31 to 33; cleared when the collection comes back
     * round to them.
     */
    private static Unit payee;

    /**
     * Player whose bankruptcy is being wound up in states 40 and 58.
     */
    private static Unit bankruptUnit;

    /**
     * Player whose keys and readiness drive update; keyPressed sends keys to it. Null during setup
     * and after the game ends.
     */
    public static Unit currentUnit;

    /**
     * Eight seats. Empty seats stay null, and the walks over the players skip them.
     */
    public static Unit[] units;

    public static GameCanvas instance;

    /**
     * Image shown by paint before initialization; init drops it when loading ends.
     */
    private Image splashImage;

    public static int screenWidth = 0;

    public static int screenHeight = 0;

    /**
     * Read from the application property in start and shown by state 65.
     */
    private String version;

    public GameCanvas() {
        setFullScreenMode(true);
        instance = this;
        screenHeight = getHeight();
        screenWidth = getWidth();
        // Runs while currentUnit is still null. State 0 has no entry work, so the arrays allocated
        // on the next lines are not touched yet.
        setState(0);
        tradeOffer = new int[128];
        messageArgs = new String[12];
        // -1 marks that no return state is saved.
        savedState = -1;
        currentIndex = -1;
    }

    /**
     * Resolves the player chosen in a list and counts how far it sits from the current player. It
     * relies on currentUnit being in units and on the target being an active player.
     */
    private void selectListedPlayer() {
        Unit target;
        // Choices 1 to 3 are lists whose highlighted player the engine returns; any other choice
        // means the current player itself.
        switch (choice) {
            case 1:
            case 2:
            case 3:
                target = engine.selectedUnit(currentUnit, choice);
                break;
            default:
                target = currentUnit;
                break;
        }
        int index;
        for (index = 0; units[index] != currentUnit; index++) {}
        playerOffset = 0;
        // Counts forward over active seats only, wrapping at 8. Example: with seats [A, empty, B,
        // C], current A and target C, the walk visits B (offset 1) and then C (offset 2), so
        // playerOffset ends at 2.
        while (units[index] != target) {
            playerOffset++;
            do {
                index = (index + 1) % 8;
            } while (units[index] == null || units[index].bankrupt);
        }
        // listedPlayer holds the player the listed choice resolved to.
        listedPlayer = units[index];
    }

    /**
     * The trade's first side is always trader and the second is tradePartner, matching the offer
     * halves at 0 and 64.
     */
    public static Unit selectUnit(boolean first) {
        if (first) {
            return trader;
        }
        return tradePartner;
    }

    public static Unit getCurrentPlayer() {
        return currentUnit;
    }

    public static Unit getPlayer(int index) {
        // A negative index stands for the auction lot holder rather than a seat.
        if (index >= 0) {
            return units[index];
        }
        return auctionOwner;
    }

    // Picks a random index whose bit is still clear in usedMask and marks it used.
    private int pickUnused(int available) {
        // target is a random rank among the free bits, and the loop stops on the free bit with
        // that rank. Example: usedMask 0b0101 and target 1 skips bit 0, counts bit 1, skips bit 2,
        // and stops on bit 3, which is returned and marked used. available must not exceed the
        // number of free bits.
        int target = Math.abs(engine.random.nextInt()) % available;
        int found = 0;
        int index = -1;
        while (found <= target) {
            index++;
            if ((usedMask & 1 << index) == 0) {
                found++;
            }
        }
        usedMask |= 1 << index;
        return index;
    }

    public static Square getSquare(int index) {
        return squares[index];
    }

    /**
     * Despite its name, walks to lower seat indexes, wrapping from 0 to 7, and returns the first
     * non-null seat. Example: for the player in seat 0 it checks seat 7, then 6, and so on.
     * Bankrupt players are not skipped.
     */
    public static Unit nextPlayer(Unit unit) {
        int index;
        for (index = 0; index < 8 && units[index] != unit; index++) {}
        do {
            if (index == 0) {
                index = 8;
            }
        } while (units[--index] == null);
        return units[index];
    }

    /**
     * Returns the board and bank to a fresh game and opens the main menu. It clears every shared
     * player reference, owners, buildings, mortgages and card holders. It deletes the save only
     * when clearSave is set.
     */
    private void resetGame(boolean clearSave) {
        housesLeft = 32;
        hotelsLeft = 12;
        players = 0;
        humans = 0;
        currentUnit = null;
        bankruptUnit = null;
        payee = null;
        highBidder = null;
        tradePartner = null;
        trader = null;
        auctionOwner = null;
        chanceDeck.holder = null;
        chestDeck.holder = null;
        for (int i = 0; i < 40; i++) {
            squares[i].owner = null;
            // Passing the negative of the current count removes every building on the square.
            squares[i].addHouses(-squares[i].houses);
            squares[i].mortgaged = false;
        }
        for (int i = 0; i < 8; i++) {
            units[i] = null;
        }
        if (clearSave) {
            CcMain.clearSave();
        }
        // State 66 is the main menu.
        setState(66);
    }

    // Step for held keys: grows with repeats, never above the limit.
    private int stepSize(int limit) {
        // Example: calls 1 to 10 step by 1, calls 11 to 20 by 10, later calls by 100. With limit 7
        // on call 25 the step is 7, so the value lands exactly on its bound.
        int step = 1;
        if (repeatCount < 20) {
            if (++repeatCount > 10) {
                step = 10;
            }
        } else {
            step = 100;
        }
        return Math.min(step, limit);
    }

    /**
     * Moves every item in one half of tradeOffer, from index start up to its 0 marker, from `from`
     * to `to`. State 44 calls it once per half when the second confirm arrives.
     */
    private void applyOffer(int start, Unit from, Unit to) {
        for (int i = start; tradeOffer[i] != 0; i += 2) {
            switch (tradeOffer[i]) {
                case 1:
                    {
                        Square square = squares[tradeOffer[i + 1]];
                        square.owner = to;
                        // A mortgaged square is flagged as transferred and costs its receiver
                        // getValue(10). States 56 and 57 then look for the flag to offer release
                        // from the mortgage.
                        if (square.mortgaged) {
                            square.transferred = true;
                            to.addFunds(-square.getValue(10));
                        }
                        break;
                    }
                case 2:
                    // A jail card value of 0 names chanceDeck and any other value names chestDeck.
                    // No check is made that `from` actually holds it.
                    if (tradeOffer[i + 1] == 0) {
                        chanceDeck.holder = to;
                        break;
                    }
                    chestDeck.holder = to;
                    break;
                case 3:
                    from.addFunds(-tradeOffer[i + 1]);
                    to.addFunds(tradeOffer[i + 1]);
                    break;
                case 4:
                    // A debt item clears the receiver's debt. The caller only adds it to the
                    // second half, when the partner is the creditor of the trader.
                    to.setDebt(null, 0);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Decides whether currentUnit cannot meet its debt. It is bankrupt when cash is below the debt
     * and it has no unmortgaged square left. It is also bankrupt when the debt is owed to the bank
     * and total assets do not exceed it.
     */
    private static boolean mustGoBankrupt() {
        boolean bankrupt = currentUnit.money < currentUnit.debt;
        if (bankrupt) {
            for (int i = 0; i < 40; i++) {
                if (squares[i].owner == currentUnit && !squares[i].mortgaged) {
                    bankrupt = false;
                    break;
                }
            }
        }
        // Example: money 50, debt 100 and one unmortgaged square pass the first test. If the
        // creditor is null and getAssets() is 80, 80 <= 100 makes the player bankrupt anyway.
        // Assets exactly equal to a bank debt also count as bankrupt.
        if (!bankrupt && currentUnit.creditor == null && currentUnit.getAssets() <= currentUnit.debt) {
            bankrupt = true;
        }
        return bankrupt;
    }

    /**
     * Squares owned by unit that are not mortgaged. A non-zero count is what makes the menus offer
     * the mortgage list.
     */
    private static int countUnmortgagedBy(Unit unit) {
        int count = 0;
        for (int i = 0; i < 40; i++) {
            if (squares[i].owner == unit && !squares[i].mortgaged) {
                count++;
            }
        }
        return count;
    }

    /**
     * With null it counts unowned squares, so countOwnedBy(null) < 40 in the menus means at least
     * one square has an owner and a trade is possible.
     */
    public static int countOwnedBy(Unit unit) {
        int count = 0;
        for (int i = 0; i < 40; i++) {
            if (squares[i].owner == unit) {
                count++;
            }
        }
        return count;
    }

    public static int countOwnedSquares() {
        int count = 0;
        for (int i = 0; i < 40; i++) {
            if (squares[i].owner != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * Asks whether the square's current owner holds every square of its group.
     */
    public final boolean ownsGroup(Square square) {
        return ownsAllOfGroup(square.getGroup(), square.owner);
    }

    public static boolean ownsAllOfGroup(int group, Unit unit) {
        // Counts every square sharing the group number, whoever owns it. Example: a group of three
        // with two owned by unit gives 3 against 2, so false.
        int inGroup = 0;
        int owned = 0;
        for (int i = 0; i < 40; i++) {
            if (squares[i].getGroup() == group) {
                inGroup++;
                if (squares[i].owner == unit) {
                    owned++;
                }
            }
        }
        if (inGroup == owned) {
            return true;
        }
        return false;
    }

    /**
     * True when unit owns at least one square of a group numbered below 8 and holds that whole
     * group. Mortgages and existing buildings are not checked here.
     */
    private boolean canBuild(Unit unit) {
        boolean result = false;
        for (int i = 0; i < 40; i++) {
            if (squares[i].owner == unit && squares[i].getGroup() < 8 && ownsGroup(squares[i])) {
                result = true;
                break;
            }
        }
        return result;
    }

    private void showSplash() {
        // Shows three images in turn with blocking pauses of 2, 1.5 and 1.5 seconds on the game
        // thread. A failure to load any of them logs once and skips the rest.
        try {
            splashImage = Image.createImage("/ifone.png");
            repaintNow();
            Thread.sleep(2000L);
            splashImage = Image.createImage("/hasbro.png");
            repaintNow();
            Thread.sleep(1500L);
            splashImage = Image.createImage("/atari.png");
            repaintNow();
            Thread.sleep(1500L);
            return;
        } catch (Exception e) {
            System.err.println("error loading splash");
            return;
        }
    }

    // Scroll offset of a board square's centre.
    public static int squareOffset(int index) {
        // Each square spans 76 units, so its centre lies at index*76+38. Example: square 0 gives
        // 38, the offset the walk treats as Go, and square 5 gives 418.
        int offset = index * 76 + (index + 9) / 10 * 0;
        if (index % 10 == 0) {}
        return offset + 38;
    }

    /**
     * Re-enters a state with a temporary nextState and then restores the old one, so a redraw
     * keeps the real return point. State 45 calls it with -1, which also stops setState from
     * resetting the idle timer.
     */
    private void redrawState(int state, int next) {
        int saved = this.nextState;
        this.nextState = next;
        setState(state);
        this.nextState = saved;
    }

    /**
     * Unlike redrawState, the new nextState stays set after the state is entered.
     */
    private void gotoState(int state, int next) {
        this.nextState = next;
        setState(state);
    }

    /**
     * Enters a state by doing its one-time work: menus, messages and game changes. It may recurse
     * into another state. The last lines then tell the current player which state it is in.
     */
    private void setState(int state) {
        Square square = null;
        Unit owner = null;
        if (currentUnit != null) {
            // nextState -1 marks a pure redraw, which must not count as player activity.
            if (nextState != -1) {
                currentUnit.resetIdle();
            }
            int position;
            // Only positions below 40 index a board square; otherwise square and owner stay null
            // for this entry.
            if ((position = currentUnit.getPosition()) < 40) {
                square = squares[position];
                owner = square.owner;
            }
        }
        if (state != 62) {
            this.pressedKey = 0;
        }
        if (state != 38 && state != 45 && state != 62) {
            repeatCount = 0;
        }
        // previous lets states 20, 21, 27 and 28 act differently depending on where they were
        // entered from.
        int previous = currentState;
        currentState = state;
        // Cases leave through one of two labels. `break done` skips the collection code. State 33
        // uses `break collect` to skip choosing a new payer. States 31 and 32 plain-break into the
        // payer walk below.
        done: {
            collect: {
                switch (state) {
                    case 2:
                        {
                            // Sets up a new game's tokens and seat order. Tokens already chosen by
                            // humans are marked used first. Each computer player, whose token is
                            // negative, then draws a free one of the 10.
                            currentIndex = 0;
                            usedMask = 0;
                            int taken = 0;
                            for (int i = 0; i < 8; i++) {
                                int token;
                                if (units[i] != null && (token = units[i].token) >= 0) {
                                    usedMask |= 1 << token;
                                    taken++;
                                }
                            }
                            for (int i = 0; i < 8; i++) {
                                if (units[i] != null && units[i].token < 0) {
                                    // taken grows with every token given out, so the count of free
                                    // tokens passed on stays right. Example: humans holding tokens
                                    // 3 and 7 leave 8 choices for the first computer.
                                    int token = pickUnused(10 - taken);
                                    taken++;
                                    units[i].token = token;
                                }
                            }
                            // 100 passes of random adjacent swaps over all eight seats shuffle the
                            // turn order, empty seats included.
                            for (int i = 0; i < 100; i++) {
                                for (int j = 0; j < 7; j++) {
                                    if ((engine.random.nextInt() & 1) == 0) {
                                        Unit swap = units[j];
                                        units[j] = units[j + 1];
                                        units[j + 1] = swap;
                                    }
                                }
                            }
                            break done;
                        }
                    case 3:
                        // Builds the turn menu, showing each choice only when it applies. update
                        // maps the results: 0 to the roll, 1 to the jail card, 2 to jail payment,
                        // 3 to state 21, 4 to trade, 5 to build, 6 to overview, 23 to state 28, 56
                        // to state 67, and 60 toggles sound.
                        engine.resetScroll(0);
                        engine.addMenuItem(-26, 0);
                        if (currentUnit.inJail) {
                            // Jail payment is offered only when cash covers the amount parsed from
                            // texts[78].
                            if (currentUnit.money >= Integer.parseInt(GameStrings.texts[78])) {
                                engine.addMenuItem(32, 2);
                            }
                            if (chestDeck.isHeldBy(currentUnit) || this.chanceDeck.isHeldBy(currentUnit)) {
                                engine.addMenuItem(31, 1);
                            }
                        }
                        // Owned and unmortgaged counts differ only when at least one owned square
                        // is mortgaged, which is when the unmortgage list is useful.
                        if (countOwnedBy(currentUnit) != countUnmortgagedBy(currentUnit)) {
                            engine.addMenuItem(148, 23);
                        }
                        if (countUnmortgagedBy(currentUnit) > 0) {
                            engine.addMenuItem(27, 3);
                        }
                        if (countOwnedBy(null) < 40) {
                            engine.addMenuItem(28, 4);
                        }
                        if (canBuild(currentUnit) && (housesLeft > 0 || hotelsLeft > 0)) {
                            engine.addMenuItem(29, 5);
                        }
                        engine.addMenuItem(169, 56);
                        engine.addMenuItem(CcMain.soundOn ? 188 : 187, 60);
                        engine.addMenuItem(30, 6);
                        // Drops any key pressed before the menu appeared.
                        currentUnit.setKey(0);
                        break done;
                    case 4:
                        {
                            // nextState 0 means a new turn, so the seat moves forward, skipping
                            // empty and bankrupt seats. Any other value, such as 1 after loading a
                            // save, keeps the same player.
                            if (nextState == 0) {
                                do {
                                    currentIndex++;
                                    if (currentIndex == 8) {
                                        currentIndex = 0;
                                    }
                                } while (units[currentIndex] == null || units[currentIndex].bankrupt);
                            }
                            currentUnit = units[currentIndex];
                            doublesCount = 0;
                            messageArgs[0] = currentUnit.getName();
                            messageArgs[1] = GameStrings.texts[14 + currentUnit.token];
                            messageArgs[2] = Square.cashText();
                            CcMain.showMessage(71);
                            // The transferred flags only matter for the trade just settled, so
                            // every turn starts with them cleared.
                            for (int i = 0; i < 40; i++) {
                                squares[i].transferred = false;
                            }
                            engine.resetScroll(0);
                            break done;
                        }
                    case 5:
                        // Entering state 5 marks the dice as not yet rolled; update rolls once the
                        // player is ready.
                        die1 = -1;
                        break done;
                    case 6:
                        // Moves the player's square by the dice total; states 7 and 19 then
                        // animate the token along the track.
                        currentUnit.advance(die1 + die2);
                        break done;
                    case 7:
                        // An offset of exactly 38 means the move started on Go, so passing Go is
                        // not paid again at the start.
                        passedGo = currentUnit.getTrackPosition() == 38;
                        choice = 0;
                        engine.clearMenu();
                        break done;
                    case 8:
                        {
                            engine.clearMenu();
                            CcMain.showMessage(84);
                            currentUnit.addMoney(Integer.parseInt(GameStrings.texts[62]));
                            // Set so the walk does not pay a second time this lap; update case 8
                            // returns to state 7 directly to keep it.
                            passedGo = true;
                            break done;
                        }
                    case 9:
                        // Cleared on arrival so the next move can pay again.
                        passedGo = false;
                        break done;
                    case 11:
                        {
                            // Offers the square just landed on. With enough cash the menu is buy
                            // (7) or decline (8), and declining starts an auction. Otherwise it
                            // offers ways to raise cash plus decline.
                            engine.clearMenu();
                            boolean hasOptions = false;
                            if (currentUnit.money >= square.getPrice()) {
                                hasOptions = true;
                                engine.addMenuItem(10, 7);
                                engine.addMenuItem(11, 8);
                            } else {
                                if (countUnmortgagedBy(currentUnit) > 0) {
                                    hasOptions = true;
                                    engine.addMenuItem(27, 3);
                                }
                                if (countOwnedBy(null) < 40) {
                                    hasOptions = true;
                                    engine.addMenuItem(28, 4);
                                }
                                if (hasOptions) {
                                    engine.addMenuItem(11, 8);
                                }
                            }
                            if (hasOptions) {
                                Square first = null;
                                Square second = null;
                                Square third = null;
                                Unit firstOwner = null;
                                Unit secondOwner = null;
                                Unit thirdOwner = null;
                                // The message depends on how many other squares of the group
                                // already have owners. With none it is 63; with one, two or three
                                // it is 149, 150 or 151, naming each owner found.
                                int message = 63;
                                int found = 0;
                                String empty = "";
                                for (int i = 0; i < 40; i++) {
                                    Square other;
                                    if ((other = squares[i]) != square && other.getGroup() == square.getGroup() && other.owner != null) {
                                        switch (found++) {
                                            case 0:
                                                first = other;
                                                firstOwner = other.owner;
                                                message = 149;
                                                break;
                                            case 1:
                                                second = other;
                                                secondOwner = other.owner;
                                                message = 150;
                                                break;
                                            case 2:
                                                third = other;
                                                thirdOwner = other.owner;
                                                message = 151;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                                messageArgs[0] = square.getLabel(currentUnit);
                                messageArgs[1] = Square.formatMoney(square.getPrice());
                                messageArgs[2] = Square.cashText();
                                messageArgs[3] = firstOwner != null ? firstOwner.getName() : empty;
                                messageArgs[4] = firstOwner != null ? GameStrings.texts[14 + firstOwner.token] : empty;
                                messageArgs[5] = first != null ? first.getLabel(currentUnit) : empty;
                                messageArgs[6] = secondOwner != null ? secondOwner.getName() : empty;
                                messageArgs[7] = secondOwner != null ? GameStrings.texts[14 + secondOwner.token] : empty;
                                messageArgs[8] = second != null ? second.getLabel(currentUnit) : empty;
                                messageArgs[9] = thirdOwner != null ? thirdOwner.getName() : empty;
                                messageArgs[10] = thirdOwner != null ? GameStrings.texts[14 + thirdOwner.token] : empty;
                                messageArgs[11] = third != null ? third.getLabel(currentUnit) : empty;
                                CcMain.showMessage(message);
                                break done;
                            }
                            messageArgs[0] = currentUnit.getName();
                            messageArgs[1] = GameStrings.texts[14 + currentUnit.token];
                            messageArgs[2] = square.getLabel(currentUnit);
                            CcMain.showMessage(122);
                            // With nothing to offer, the player only sees message 122. The direct
                            // assignment moves to state 41, whose update starts the auction once
                            // the player is ready. Because currentState no longer equals state,
                            // the onEvent call at the end is skipped.
                            currentState = 41;
                            break done;
                        }
                    case 12:
                    case 24:
                        // States 12 and 24 are the debt menus. With no debt left they move on at
                        // once, 12 to the end of the turn and 24 to the move in state 6. Item 9
                        // pays through state 63.
                        if (currentUnit.debt == 0) {
                            setState(currentState == 12 ? 10 : 6);
                            break done;
                        }
                        engine.clearMenu();
                        if (currentUnit.money >= currentUnit.debt) {
                            engine.addMenuItem(33, 9);
                        }
                        if (countUnmortgagedBy(currentUnit) > 0) {
                            engine.addMenuItem(27, 3);
                        }
                        if (countOwnedBy(null) < 40) {
                            engine.addMenuItem(28, 4);
                        }
                        engine.addMenuItem(169, 56);
                        engine.addMenuItem(30, 6);
                        currentUnit.setKey(0);
                        break done;
                    case 13:
                        {
                            // choice keeps the drawn card so update can apply it after the player
                            // has read it.
                            choice = this.chanceDeck.draw();
                            CcMain.layoutText(this.chanceDeck.getMessage(choice));
                            break done;
                        }
                    case 14:
                        {
                            choice = chestDeck.draw();
                            CcMain.layoutText(chestDeck.getMessage(choice));
                            // Some chest cards take effect on entry; applyCard returns the next
                            // state, and cashAmount becomes its nextState.
                            if (chestDeck.isFineOrChance(choice)) {
                                gotoState(chestDeck.applyCard(currentUnit, choice), chestDeck.cashAmount);
                            }
                            break done;
                        }
                    case 15:
                        {
                            engine.clearMenu();
                            // nextState 0 here means three doubles, the route from state 5; other
                            // routes show message 75.
                            CcMain.showMessage(nextState == 0 ? 74 : 75);
                            BoardView.playSound(8);
                            break done;
                        }
                    case 16:
                        {
                            BoardView.playSound(11);
                            engine.clearMenu();
                            // During an auction the lot is at the auction holder's position,
                            // because the winner stands elsewhere. Otherwise it is the buyer's own
                            // square.
                            choice = (auctionOwner != null ? auctionOwner : currentUnit).getPosition();
                            Square bought = squares[choice];
                            messageArgs[0] = currentUnit.getName();
                            messageArgs[1] = GameStrings.texts[14 + currentUnit.token];
                            messageArgs[2] = bought.getLabel(currentUnit);
                            // For type 9 squares, completing the group appends texts[69] to
                            // message 64 with a '#' between them.
                            if (bought.getType() == 9 && (hasMonopoly = ownsGroup(squares[choice]))) {
                                CcMain.layoutText(new StringBuffer().append(GameStrings.texts[64]).append("#").append(GameStrings.texts[69]).toString());
                                break done;
                            }
                            CcMain.showMessage(64);
                            break done;
                        }
                    case 17:
                        {
                            messageArgs[0] = currentUnit.getName();
                            messageArgs[1] = GameStrings.texts[14 + currentUnit.token];
                            CcMain.showMessage(65);
                            break done;
                        }
                    case 18:
                        {
                            engine.clearMenu();
                            // A failed roll on the third jail turn goes to state 25, which charges
                            // the fee and frees the player.
                            if (die1 != die2 && currentUnit.nextJailTurn() == 3) {
                                setState(25);
                                break done;
                            }
                            CcMain.showMessage(die1 == die2 ? 81 : 82);
                            break done;
                        }
                    case 19:
                        // Backward moves never pay at Go; choice 1 sets the walk direction to
                        // backward.
                        passedGo = true;
                        choice = 1;
                        engine.clearMenu();
                        break done;
                    case 20:
                        // Sets the debt to the rent for the dice total, with nextState passed on
                        // as the landing value. No debt means nothing is owed, so the turn ends in
                        // state 10.
                        currentUnit.setDebt(owner, square.getRent(nextState, die1 + die2));
                        if (currentUnit.debt != 0) {
                            choice = 0;
                            messageArgs[0] = currentUnit.getName();
                            messageArgs[1] = GameStrings.texts[14 + currentUnit.token];
                            // A debt to the bank is announced only after an ordinary landing
                            // (previous state 9), and only then is choice set to 1. With choice 0,
                            // update case 20 does not wait for the player to be ready.
                            if (owner == null) {
                                if (previous == 9) {
                                    messageArgs[2] = Square.formatMoney(currentUnit.debt);
                                    CcMain.showMessage(72);
                                    choice = 1;
                                }
                                break done;
                            }
                            messageArgs[2] = owner.getName();
                            messageArgs[3] = GameStrings.texts[14 + owner.token];
                            messageArgs[4] = Square.formatMoney(currentUnit.debt);
                            CcMain.showMessage(73);
                            break done;
                        }
                        setState(10);
                        break done;
                    case 21:
                        // Returning from the result message in state 26 keeps the list where it
                        // was; any other entry starts at the top.
                        if (previous != 26) {
                            engine.resetScroll(0);
                        }
                        Square.addPropertyMenu();
                        break done;
                    case 22:
                        {
                            engine.clearMenu();
                            CcMain.showMessage(83);
                            break done;
                        }
                    case 23:
                        {
                            messageArgs[0] = owner.getName();
                            messageArgs[1] = GameStrings.texts[14 + owner.token];
                            CcMain.showMessage(76);
                            break done;
                        }
                    case 25:
                        {
                            // Charges the amount parsed from texts[78] as a bank debt and frees
                            // the player; update case 25 then pays or raises funds.
                            currentUnit.setDebt(null, Integer.parseInt(GameStrings.texts[78]));
                            currentUnit.setInJail(false);
                            CcMain.showMessage(77);
                            break done;
                        }
                    case 27:
                        if (previous != 26) {
                            engine.resetScroll(0);
                        }
                        Square.addPropertyMenu();
                        break done;
                    case 28:
                        {
                            int i;
                            Square mortgaged;
                            // Looks for any square the player owns and has mortgaged. With none,
                            // the list would be empty, so the state falls straight back to
                            // nextState.
                            for (i = 0; i < 40 && ((mortgaged = squares[i]).owner != currentUnit || !mortgaged.mortgaged); i++) {}
                            if (i < 40) {
                                if (previous != 26) {
                                    engine.resetScroll(0);
                                }
                                Square.addPropertyMenu();
                                break done;
                            }
                            engine.resetScroll(0);
                            setState(nextState);
                            break done;
                        }
                    case 30:
                        {
                            // Shows chest card 11 with two routes: item 24 draws from the chance
                            // deck through state 13, or the player pays. Paying needs cash to
                            // cover the debt. Otherwise only mortgage (3) and trade (4) are
                            // offered, and trade is offered only if the player owns something.
                            CcMain.layoutText(chestDeck.getMessage(11));
                            engine.addMenuItem(-109, 24);
                            if (currentUnit.money >= currentUnit.debt) {
                                engine.addMenuItem(184, 2);
                                break done;
                            }
                            if (countUnmortgagedBy(currentUnit) > 0) {
                                engine.addMenuItem(27, 3);
                            }
                            if (countOwnedBy(currentUnit) > 0) {
                                engine.addMenuItem(28, 4);
                                break done;
                            }
                            break done;
                        }
                    case 31:
                        // Starts a collection in which every other player owes currentUnit the
                        // amount in nextState. The payer walk below then picks the first payer.
                        payAmount = nextState;
                        payee = currentUnit;
                        break;
                    case 32:
                        break;
                    // State 33 re-checks the same payer after it returns from the mortgage list or
                    // a trade.
                    case 33:
                        break collect;
                    case 34:
                        choice = 3;
                        engine.resetScroll(0);
                        playerOffset = 0;
                        Square.addOverviewMenu();
                        break done;
                    case 35:
                        // Opens an auction for the square under currentUnit. The seat and state to
                        // come back to are saved, and the bid and bidder are cleared. Each seated
                        // player's limit is then adjusted by minus their assets. From then on
                        // adjustLimit(0) is read as the ceiling a player may bid up to.
                        auctionOwner = currentUnit;
                        auctionReturnIndex = currentIndex;
                        pendingValue = 0;
                        amount = 0;
                        highBidder = null;
                        for (int i = 0; i < 8; i++) {
                            if (units[i] != null) {
                                units[i].adjustLimit(-units[i].getAssets());
                            }
                        }
                        setState(36);
                        break done;
                    case 36:
                        {
                            // A bidder is an active player whose limit is above the current bid
                            // and who does not already hold it. When none is left the auction
                            // closes in state 37.
                            int bidders = 0;
                            for (int i = 0; i < 8; i++) {
                                if (units[i] != null && !units[i].bankrupt && units[i].adjustLimit(0) > pendingValue && units[i] != highBidder) {
                                    bidders++;
                                }
                            }
                            if (bidders == 0) {
                                setState(37);
                                break done;
                            }
                            // Moves to the next eligible bidder, wrapping at 8.
                            do {
                                currentIndex++;
                                if (currentIndex == 8) {
                                    currentIndex = 0;
                                }
                            } while (units[currentIndex] == null || units[currentIndex].bankrupt || units[currentIndex].adjustLimit(0) <= pendingValue || units[currentIndex] == highBidder);
                            if (currentIndex == -1) {
                                currentIndex = 7;
                            }
                            currentUnit = units[currentIndex];
                            currentUnit.resetIdle();
                            messageArgs[0] = currentUnit.getName();
                            messageArgs[1] = GameStrings.texts[14 + currentUnit.token];
                            messageArgs[2] = squares[auctionOwner.getPosition()].getLabel(currentUnit);
                            messageArgs[3] = Square.formatMoney(squares[auctionOwner.getPosition()].getPrice());
                            // Once a bid exists the menu is raise (26), pass (27, only with more
                            // than two bidders) and 28. Without one it is raise and 27. update
                            // sends 27 and 28 back here for the next bidder.
                            if (highBidder != null) {
                                engine.addMenuItem(-114, 26);
                                if (bidders > 2) {
                                    engine.addMenuItem(115, 27);
                                }
                                engine.addMenuItem(116, 28);
                                messageArgs[4] = highBidder.getName();
                                messageArgs[5] = GameStrings.texts[14 + highBidder.token];
                                messageArgs[6] = Square.formatMoney(pendingValue);
                                CcMain.showMessage(118);
                                break done;
                            }
                            engine.addMenuItem(-113, 26);
                            engine.addMenuItem(115, 27);
                            CcMain.showMessage(117);
                            break done;
                        }
                    case 37:
                        // The winner pays at once if cash allows; gotoState(16, 39) shows the
                        // purchase and then restores the turn. Otherwise the bid becomes a bank
                        // debt and the menu leads to the mortgage list through state 37.
                        if (highBidder != null) {
                            currentUnit = highBidder;
                            Square lot = squares[auctionOwner.getPosition()];
                            if (currentUnit.money >= pendingValue) {
                                currentUnit.addMoney(-pendingValue);
                                currentUnit.setDebt(null, 0);
                                lot.owner = currentUnit;
                                gotoState(16, 39);
                            } else {
                                currentUnit.resetIdle();
                                currentUnit.setDebt(null, pendingValue);
                                engine.addMenuItem(-27, 3);
                                messageArgs[0] = currentUnit.getName();
                                messageArgs[1] = GameStrings.texts[14 + currentUnit.token];
                                messageArgs[2] = Square.formatMoney(pendingValue);
                                messageArgs[3] = lot.getLabel(currentUnit);
                                CcMain.showMessage(120);
                            }
                        } else {
                            // No bids at all: the square stays with the bank and the turn ends.
                            setState(10);
                        }
                        amount = 0;
                        break done;
                    case 38:
                        {
                            engine.addMenuItem(-35, 26);
                            messageArgs[0] = currentUnit.getName();
                            messageArgs[1] = GameStrings.texts[14 + currentUnit.token];
                            // %3 is still the lot that state 36 named.
                            messageArgs[3] = Square.formatMoney(amount);
                            CcMain.showMessage(119);
                            break done;
                        }
                    case 39:
                        // Ends an auction by giving the turn, seat and pending state back to the
                        // player who was active before it.
                        currentUnit = auctionOwner;
                        currentIndex = auctionReturnIndex;
                        auctionOwner = null;
                        setState(auctionReturnState);
                        break done;
                    case 40:
                        {
                            // Winds up a bankrupt player. Any creditor receives all its cash, and
                            // held jail cards go back to their decks. update case 40 then ends the
                            // game or sells its squares through state 58.
                            bankruptReturnState = nextState;
                            bankruptUnit = currentUnit;
                            if (currentUnit.creditor != null) {
                                currentUnit.creditor.addMoney(currentUnit.money);
                                currentUnit.addMoney(-currentUnit.money);
                            }
                            currentUnit.setBankrupt(true);
                            if (this.chanceDeck.isHeldBy(currentUnit)) {
                                this.chanceDeck.returnCard();
                            }
                            if (chestDeck.isHeldBy(currentUnit)) {
                                chestDeck.returnCard();
                            }
                            messageArgs[0] = currentUnit.getName();
                            messageArgs[1] = GameStrings.texts[14 + currentUnit.token];
                            CcMain.showMessage(121);
                            break done;
                        }
                    case 42:
                        {
                            // Ends the game. Scores are set up, seats are sorted best first, and
                            // the winner in seat 0 is announced with a message chosen by gameMode.
                            this.pressedKey = 0;
                            CcMain.clearSave();
                            engine.clearMenu();
                            for (int i = 0; i < 8; i++) {
                                Unit unit;
                                if ((unit = units[i]) != null) {
                                    unit.resetWorth();
                                    // A bankrupt player's value is adjusted by bankruptOrder - 100
                                    // and its cash zeroed. Every other player's assets are added
                                    // and the result is kept in money for display.
                                    if (unit.bankrupt) {
                                        unit.adjustLimit(unit.bankruptOrder - 100);
                                        unit.money = 0;
                                        unit.setBankrupt(false);
                                    } else {
                                        unit.money = unit.adjustLimit(unit.getAssets());
                                    }
                                }
                            }
                            // Sort players by final worth, empty slots last.
                            for (int i = 0; i < 7; i++) {
                                for (int j = i + 1; j < 8; j++) {
                                    if (units[i] != null && units[j] != null && units[j].adjustLimit(0) > units[i].adjustLimit(0)
                                            || units[i] == null && units[j] != null) {
                                        Unit swap = units[j];
                                        units[j] = units[i];
                                        units[i] = swap;
                                    }
                                }
                            }
                            int message = 0;
                            switch (gameMode) {
                                case 50:
                                    message = 123;
                                    break;
                                case 51:
                                    message = 162;
                                    break;
                                case 52:
                                    message = 161;
                                    break;
                                default:
                                    break;
                            }
                            messageArgs[0] = units[0].getName();
                            messageArgs[1] = GameStrings.texts[14 + units[0].token];
                            CcMain.showMessage(message);
                            currentUnit = null;
                            BoardView.playSound(12);
                            break done;
                        }
                    case 43:
                        {
                            // Opens the player list for a trade with both halves of tradeOffer
                            // emptied, writing 0 at each half's start, and list filter 4.
                            engine.resetSelection();
                            if (savedState >= 0) {
                                nextState = savedState;
                                savedState = -1;
                            }
                            engine.resetScroll(0);
                            tradeConfirmed = false;
                            this.tradeOffer[64] = 0;
                            this.tradeOffer[0] = 0;
                            choice = 4;
                            playerOffset = 0;
                            Square.addOverviewMenu();
                            engine.resetTradeList(false, true);
                            engine.resetTradeList(true, true);
                            break done;
                        }
                    case 44:
                        if (savedState >= 0) {
                            nextState = savedState;
                            savedState = -1;
                        }
                        engine.resetScroll(0);
                        engine.resetTradeList(engine.isFirstSide(), true);
                        Square.setTradeMenu(engine.isFirstSide());
                        // When the partner is the trader's creditor, a debt item for the full debt
                        // is added once to the second half, so the partner can write the debt off
                        // in the trade.
                        if (tradePartner == trader.creditor) {
                            int i;
                            for (i = 64; this.tradeOffer[i] != 0 && this.tradeOffer[i] != 4; i += 2) {}
                            if (this.tradeOffer[i] == 0) {
                                this.tradeOffer[i] = 4;
                                this.tradeOffer[i + 1] = trader.debt;
                                this.tradeOffer[i + 2] = 0;
                            }
                        }
                        break done;
                    case 45:
                        {
                            // Makes sure the current side's half has a money item, appended with
                            // value 0 if missing, and shows its amount for editing.
                            engine.resetScroll(0);
                            engine.addMenuItem(-35, 39);
                            int i;
                            for (i = engine.isFirstSide() ? 0 : 64; this.tradeOffer[i] != 0 && this.tradeOffer[i] != 3; i += 2) {}
                            if (this.tradeOffer[i] == 0) {
                                this.tradeOffer[i] = 3;
                                this.tradeOffer[i + 1] = 0;
                                this.tradeOffer[i + 2] = 0;
                            }
                            messageArgs[0] = Square.formatMoney(this.tradeOffer[i + 1]);
                            CcMain.showMessage(135);
                            break done;
                        }
                    case 46:
                        // Counts the side-one and side-two totals in humans and players before the
                        // offer is applied.
                        engine.resetScroll(0);
                        engine.addMenuItem(-130, 39);
                        engine.addMenuItem(57, 10);
                        // The player counters hold both sides' totals while a trade is open.
                        humans = trader.getAssets();
                        players = tradePartner.getAssets();
                        // The first half leaves trader, so money moves from humans to players.
                        // A mortgaged property costs its receiver, the partner, getValue(10).
                        for (int i = 0; this.tradeOffer[i] != 0; i += 2) {
                            if (this.tradeOffer[i] == 3) {
                                humans -= this.tradeOffer[i + 1];
                                players += this.tradeOffer[i + 1];
                            }
                            if (this.tradeOffer[i] == 1 && squares[this.tradeOffer[i + 1]].mortgaged) {
                                players -= squares[this.tradeOffer[i + 1]].getValue(10);
                            }
                        }
                        for (int i = 64; this.tradeOffer[i] != 0; i += 2) {
                            if (this.tradeOffer[i] == 3) {
                                humans += this.tradeOffer[i + 1];
                                players -= this.tradeOffer[i + 1];
                            }
                            if (this.tradeOffer[i] == 1 && squares[this.tradeOffer[i + 1]].mortgaged) {
                                humans -= squares[this.tradeOffer[i + 1]].getValue(10);
                            }
                        }
                        break done;
                    case 47:
                        engine.resetScroll(0);
                        // Opens the removal list for the current side's offered properties.
                        engine.addMenuItem(-131, 39);
                        engine.addMenuItem(57, 10);
                        break done;
                    case 48:
                        {
                            // Whichever side is active, message 139 names the player now taking
                            // over the screen first.
                            if (currentUnit == trader) {
                                messageArgs[0] = trader.getName();
                                messageArgs[1] = GameStrings.texts[14 + trader.token];
                                messageArgs[2] = tradePartner.getName();
                                messageArgs[3] = GameStrings.texts[14 + tradePartner.token];
                                CcMain.showMessage(139);
                                break done;
                            }
                            messageArgs[0] = tradePartner.getName();
                            messageArgs[1] = GameStrings.texts[14 + tradePartner.token];
                            messageArgs[2] = trader.getName();
                            messageArgs[3] = GameStrings.texts[14 + trader.token];
                            CcMain.showMessage(139);
                            break done;
                        }
                    case 49:
                    case 50:
                        {
                            messageArgs[0] = trader.getName();
                            messageArgs[1] = GameStrings.texts[14 + trader.token];
                            messageArgs[2] = tradePartner.getName();
                            messageArgs[3] = GameStrings.texts[14 + tradePartner.token];
                            // 49 announces a declined trade and 50 an accepted one, both with the
                            // same four arguments.
                            CcMain.showMessage(currentState == 49 ? 140 : 141);
                            break done;
                        }
                    case 51:
                        {
                            // Builds the setup menu and its help text together. Start (41) needs
                            // at least two players and one human. Add human (40) needs a free
                            // seat. Add computer (44) needs a free seat and at least one human.
                            // Remove (42) needs any player. Text pieces are joined with "##".
                            messageArgs[0] = "";
                            currentUnit = null;
                            engine.clearMenu();
                            if (players >= 2 && humans > 0) {
                                engine.addMenuItem(24, 41);
                                messageArgs[0] = new StringBuffer().append(messageArgs[0]).append(GameStrings.texts[175]).toString();
                            }
                            if (players < 8) {
                                if (humans > 0) {
                                    engine.addMenuItem(9, 44);
                                    if (messageArgs[0] != "") {
                                        messageArgs[0] = new StringBuffer().append(messageArgs[0]).append("##").toString();
                                    }
                                    messageArgs[0] = new StringBuffer().append(messageArgs[0]).append(GameStrings.texts[177]).toString();
                                }
                                if (messageArgs[0] != "") {
                                    messageArgs[0] = new StringBuffer().append(messageArgs[0]).append("##").toString();
                                }
                                engine.addMenuItem(25, 40);
                                messageArgs[0] = new StringBuffer().append(messageArgs[0]).append(GameStrings.texts[176]).toString();
                            }
                            if (players > 0) {
                                engine.addMenuItem(36, 42);
                                messageArgs[0] = new StringBuffer().append(messageArgs[0]).append("##").append(GameStrings.texts[178]).toString();
                            }
                            CcMain.layoutText(messageArgs[0]);
                            break done;
                        }
                    case 52:
                        {
                            messageArgs[0] = playerName;
                            CcMain.showMessage(13);
                            engine.clearMenu();
                            // Only tokens no seated player has are offered, as items 100 plus the
                            // token number.
                            for (int token = 0; token < 10; token++) {
                                boolean free = true;
                                for (int i = 0; i < 8; i++) {
                                    if (units[i] != null && units[i].token == token) {
                                        free = false;
                                        break;
                                    }
                                }
                                if (free) {
                                    engine.addMenuItem(14 + token, 100 + token);
                                }
                            }
                            engine.addMenuItem(34, 10);
                            break done;
                        }
                    case 53:
                        {
                            engine.clearMenu();
                            // nextState holds the seat just filled; humans get a message naming
                            // their token too.
                            messageArgs[0] = units[nextState].getName();
                            if (units[nextState].isHuman()) {
                                messageArgs[1] = GameStrings.texts[14 + units[nextState].token];
                                CcMain.showMessage(143);
                                break done;
                            }
                            CcMain.showMessage(144);
                            break done;
                        }
                    case 54:
                        engine.resetSelection();
                        choice = 6;
                        engine.addMenuItem(-57, 10);
                        engine.addMenuItem(58, 45);
                        break done;
                    case 55:
                        {
                            engine.clearMenu();
                            messageArgs[0] = playerName;
                            CcMain.showMessage(59);
                            break done;
                        }
                    case 56:
                        {
                            if (savedState >= 0) {
                                nextState = savedState;
                                savedState = -1;
                            }
                            // After a trade, negative cash on the trader's side becomes a bank
                            // debt with the mortgage menu. Then each square the trader received
                            // mortgaged is offered in turn. Item 46 pays getValue(8) to release
                            // it, item 47 keeps it mortgaged, and state 57 then does the same for
                            // the partner.
                            if (trader.money < 0) {
                                currentUnit = trader;
                                engine.addMenuItem(-27, 3);
                                messageArgs[0] = currentUnit.getName();
                                messageArgs[1] = GameStrings.texts[14 + currentUnit.token];
                                messageArgs[2] = Square.formatMoney(-trader.money);
                                CcMain.showMessage(147);
                                trader.setDebt(null, -trader.money);
                                break done;
                            }
                            int i;
                            for (i = 0; i < 40 && ((square = squares[i]).owner != trader || !square.transferred); i++) {}
                            if (i == 40) {
                                setState(57);
                                break done;
                            }
                            // Keeps the square index for update, which clears its transferred flag
                            // and re-enters this state until none is left.
                            pendingValue = i;
                            currentUnit = trader;
                            messageArgs[0] = trader.getName();
                            messageArgs[1] = GameStrings.texts[14 + trader.token];
                            messageArgs[2] = square.getLabel(currentUnit);
                            messageArgs[3] = Square.formatMoney(square.getValue(8));
                            CcMain.showMessage(145);
                            if (trader.money >= square.getValue(8)) {
                                engine.addMenuItem(-10, 46);
                            } else {
                                engine.addMenuItem(-27, 3);
                            }
                            engine.addMenuItem(11, 47);
                            break done;
                        }
                    case 57:
                        {
                            if (savedState >= 0) {
                                nextState = savedState;
                                savedState = -1;
                            }
                            if (tradePartner.money < 0) {
                                currentUnit = tradePartner;
                                engine.addMenuItem(-27, 3);
                                messageArgs[0] = currentUnit.getName();
                                messageArgs[1] = GameStrings.texts[14 + currentUnit.token];
                                messageArgs[2] = Square.formatMoney(-tradePartner.money);
                                CcMain.showMessage(147);
                                tradePartner.setDebt(null, -tradePartner.money);
                                break done;
                            }
                            int i;
                            for (i = 0; i < 40 && ((square = squares[i]).owner != tradePartner || !square.transferred); i++) {}
                            if (i == 40) {
                                // When both sides are settled, play returns to trader and to
                                // the state the trade started from.
                                currentUnit = trader;
                                setState(nextState);
                                break done;
                            }
                            pendingValue = i;
                            currentUnit = tradePartner;
                            messageArgs[0] = tradePartner.getName();
                            messageArgs[1] = GameStrings.texts[14 + tradePartner.token];
                            messageArgs[2] = square.getLabel(currentUnit);
                            messageArgs[3] = Square.formatMoney(square.getValue(8));
                            CcMain.showMessage(145);
                            if (tradePartner.money >= square.getValue(8)) {
                                engine.addMenuItem(-10, 46);
                            } else {
                                engine.addMenuItem(-27, 3);
                            }
                            engine.addMenuItem(11, 47);
                            break done;
                        }
                    case 58:
                        {
                            // Sells the bankrupt player's squares one by one. The next owned
                            // square is unmortgaged, and the player is moved onto it so the
                            // auction finds the lot by position. Each auction returns here through
                            // auctionReturnState 58.
                            int i = 0;
                            while (i < 40) {
                                Square lot;
                                if ((lot = squares[i]).owner != bankruptUnit) {
                                    i++;
                                    continue;
                                }
                                lot.mortgaged = false;
                                currentUnit = bankruptUnit;
                                currentUnit.advance(i - currentUnit.getPosition());
                                auctionReturnState = 58;
                                setState(35);
                                break;
                            }
                            // No squares left: play goes on from where the bankruptcy started.
                            if (i == 40) {
                                currentUnit = bankruptUnit;
                                setState(bankruptReturnState);
                            }
                            break done;
                        }
                    case 59:
                        {
                            CcMain.showMessage(152);
                            // Paints the title message at once, since this state is entered during
                            // init before the frame loop runs.
                            repaintNow();
                            break done;
                        }
                    case 60:
                        {
                            CcMain.showMessage(153);
                            // Menu offering the saved game: item 48 loads it through state 69,
                            // item 49 goes to the main menu.
                            engine.addMenuItem(-154, 48);
                            engine.addMenuItem(155, 49);
                            break done;
                        }
                    case 61:
                        {
                            // Mode choice. Items 50 and 51 go to setup, and 52 first asks for a
                            // time limit in state 62.
                            CcMain.showMessage(156);
                            engine.addMenuItem(-157, 50);
                            engine.addMenuItem(158, 51);
                            engine.addMenuItem(159, 52);
                            break done;
                        }
                    case 62:
                        {
                            engine.addMenuItem(-35, 26);
                            // Shows the minutes being set; state 62 keeps its key code and repeat
                            // count so held steps go on.
                            messageArgs[0] = String.valueOf(amount);
                            CcMain.showMessage(160);
                            break done;
                        }
                    case 63:
                        // Keeps the starting debt so update case 63 can pause on the first frame
                        // of payment.
                        amount = currentUnit.debt;
                        break done;
                    case 64:
                        {
                            CcMain.showMessage(164);
                            break done;
                        }
                    case 65:
                        {
                            engine.clearMenu();
                            messageArgs[0] = version;
                            CcMain.showMessage(166);
                            break done;
                        }
                    case 66:
                        // Main menu items: 54 mode, 53 about, sound toggle (60) and 55 exit
                        // confirmation.
                        engine.addMenuItem(-167, 54);
                        engine.addMenuItem(165, 53);
                        engine.addMenuItem(CcMain.soundOn ? 188 : 187, 60);
                        engine.addMenuItem(168, 55);
                        break done;
                    case 67:
                        {
                            CcMain.showMessage(170);
                            // In-game confirmation reached from the turn and debt menus: 58
                            // returns to nextState, 57 abandons the game.
                            engine.addMenuItem(-11, 58);
                            engine.addMenuItem(10, 57);
                            break done;
                        }
                    case 68:
                        {
                            CcMain.showMessage(173);
                            break done;
                        }
                    case 69:
                        {
                            CcMain.showMessage(174);
                            engine.clearMenu();
                            break done;
                        }
                    case 71:
                        BoardView.requestRedraw();
                        this.pressedKey = 0;
                        break done;
                    case 83:
                        {
                            // Exit confirmation: 63 quits the application and 10 returns to the
                            // main menu.
                            CcMain.showMessage(170);
                            engine.addMenuItem(-11, 10);
                            engine.addMenuItem(10, 63);
                            break done;
                        }
                    default:
                        break done;
                }
                // Every other player in turn owes the payee.
                engine.clearMenu();
                // Walks forward from the last payer, wrapping at 8, to the next active seat and
                // charges it. The payee is active, so the walk always stops somewhere.
                while (true) {
                    currentIndex++;
                    if (currentIndex == 8) {
                        currentIndex = 0;
                    }
                    if (units[currentIndex] != null && !units[currentIndex].bankrupt) {
                        currentUnit = units[currentIndex];
                        currentUnit.setDebt(payee, payAmount);
                        break;
                    }
                }
            }
            // Reaching the payee again means everyone has paid, so the collection ends and so does
            // the turn.
            if (currentUnit == payee) {
                payee = null;
                setState(10);
                break done;
            }
            // A payer who cannot meet the debt goes bankrupt, and the collection resumes at the
            // next payer through state 32.
            if (mustGoBankrupt()) {
                gotoState(40, 32);
                break done;
            }
            // Short of cash but not bankrupt: the payer gets the mortgage and trade choices, which
            // come back through state 33.
            if (currentUnit.money < payAmount) {
                if (countUnmortgagedBy(currentUnit) > 0) {
                    engine.addMenuItem(27, 3);
                }
                if (countOwnedBy(null) < 40) {
                    engine.addMenuItem(28, 4);
                }
                messageArgs[0] = currentUnit.getName();
                messageArgs[1] = GameStrings.texts[14 + currentUnit.token];
                messageArgs[2] = payee.getName();
                messageArgs[3] = GameStrings.texts[14 + payee.token];
                CcMain.showMessage(110);
                break done;
            }
            // The payer can pay, so state 63 counts the money over and then continues with state
            // 32.
            gotoState(63, 32);
        }
        // Only when no nested setState replaced this state is the current player told about the
        // entry. If that player turned out bankrupt, bankruptcy is wound up instead. States 40 and
        // 10 are excluded.
        if (state == currentState && currentUnit != null && currentState != 40 && currentState != 10) {
            if (currentUnit.bankrupt) {
                gotoState(40, 10);
                return;
            }
            currentUnit.onEvent(state);
        }
    }

    /**
     * Forces a paint now. serviceRepaints blocks until paint has run, and paint clears
     * repaintPending.
     */
    private void repaintNow() {
        repaintPending = true;
        repaint();
        serviceRepaints();
    }

    public final void start(MIDlet midlet) {
        // All game setup happens later in init on the new thread, so start returns quickly.
        display = Display.getDisplay(midlet);
        version = midlet.getAppProperty("MIDlet-Version");
        display.setCurrent(this);
        gameThread = new Thread(this);
        running = true;
        paused = false;
        gameThread.start();
    }

    /**
     * Builds the game objects once, on the game thread. engine and units must exist before the
     * splash, because paint uses engine. The decks and squares must exist before any state runs.
     */
    private void init() {
        if (!initialized) {
            engine = new BoardView();
            units = new Unit[8];
            showSplash();
            loading = true;
            chestDeck = new CardDeck(false, engine);
            chanceDeck = new CardDeck(true, engine);
            squares = new Square[40];
            for (int i = 0; i < 40; i++) {
                squares[i] = new Square(i);
            }
            BoardView.playSound(0);
            repaintNow();
            splashImage = null;
            loading = false;
            // Title screen; it is entered before initialized is set, so its paint still takes the
            // splash branch.
            setState(59);
            initialized = true;
            housesLeft = 32;
            hotelsLeft = 12;
        }
    }

    private void showNameInput() {
        // The box accepts up to 8 characters with no input constraint, and this canvas handles its
        // commands.
        inputBox = new TextBox(GameStrings.texts[12], "", 8, 0);
        inputBox.addCommand(new Command(GameStrings.texts[35], Command.OK, 0));
        inputBox.addCommand(new Command(GameStrings.texts[34], Command.CANCEL, 0));
        display.setCurrent(inputBox);
        inputBox.setCommandListener(this);
    }

    /**
     * Handles the name box on the UI thread. A non-empty name leads to token choice in state 52.
     * An empty name or cancel goes back to the setup menu. The canvas is shown again either way.
     */
    public final void commandAction(Command command, Displayable displayable) {
        int next;
        switch (command.getCommandType()) {
            case Command.OK:
                BoardView.playSound(6);
                playerName = inputBox.getString();
                if (playerName.length() != 0) {
                    next = 52;
                    break;
                }
                next = 51;
                break;
            default:
                BoardView.playSound(6);
                next = 51;
                break;
        }
        setState(next);
        paused = false;
        display.setCurrent(this);
        inputBox = null;
    }

    public final void showNotify() {
        if (engine != null) {
            BoardView.requestRedraw();
            repaintNow();
        }
    }

    /**
     * Stops sound whenever the canvas is hidden.
     */
    public final void hideNotify() {
        if (CcMain.soundOn) {
            BoardView.stopSound();
        }
        // Sound stops whenever the canvas is hidden. Pausing applies once initialized, outside
        // state 59.
        if (currentState != 59 && initialized) {
            paused = true;
        }
    }

    public final void run() {
        // Frame loop. init runs first, then each frame updates timers, runs update once, repaints
        // and sleeps toward a 50 ms frame.
        init();
        long lastTime = System.currentTimeMillis();
        while (running) {
            try {
                // While hidden or paused only painting happens. lastTime is reset afterwards so
                // the time away is not charged to timeoutMillis.
                if (isShown() && !this.paused) {
                    long now = System.currentTimeMillis();
                    long elapsed = now - lastTime;
                    lastTime = now;
                    if (timeoutMillis > 0L) {
                        timeoutMillis -= elapsed;
                    }
                    if (currentUnit != null && currentUnit.isHuman()) {
                        // Two key codes only show a notice for a human player: 35 shows the
                        // outstanding debt if any, and 42 shows the current cash.
                        switch (currentUnit.getKey()) {
                            case 35:
                                if (currentUnit.debt != 0) {
                                    engine.showNotice(new StringBuffer().append(GameStrings.texts[80]).append(" ").append(Square.formatMoney(currentUnit.debt)).toString());
                                    currentUnit.resetIdle();
                                }
                                break;
                            case 42:
                                engine.showNotice(new StringBuffer().append(GameStrings.texts[79]).append(" ").append(Square.cashText()).toString());
                                currentUnit.resetIdle();
                                break;
                            default:
                                break;
                        }
                    }
                    long frameEnd = System.currentTimeMillis() + 50L;
                    int result = update();
                    if (running) {
                        // Any menu result counts as activity for every seated player, not only the
                        // current one.
                        if (result != -1) {
                            for (int i = 0; i < 8; i++) {
                                if (units[i] != null) {
                                    units[i].resetIdle();
                                }
                            }
                        }
                        if (currentState != 19 && currentState != 7 || choice >> 8 == (choice & 0xff) / 2) {
                            repaintNow();
                        }
                        if (currentUnit != null) {
                            currentUnit.clearPending();
                        }
                        if (!repaintPending) {
                            synchronized (this) {
                                // Sleeps for the rest of the 50 ms frame, but never less than 20
                                // ms, and only when no paint is outstanding.
                                Thread.sleep(Math.max(frameEnd - System.currentTimeMillis(), 20L));
                            }
                        }
                    }
                } else {
                    repaintNow();
                    Thread.sleep(100L);
                    lastTime = System.currentTimeMillis();
                }
            } catch (Exception e) {}
            // Exceptions from a frame are dropped, so one failing step does not stop the loop.
            Thread.yield();
        }
    }

    // Runs one step of the current state; returns the chosen menu item or -1.
    private int update() throws InterruptedException {
        int result = -1;
        // side and sideStart pick the half of tradeOffer the trade screens edit, following the
        // engine's active side.
        Unit side = engine.isFirstSide() ? trader : tradePartner;
        int sideStart = engine.isFirstSide() ? 0 : 64;
        switch (currentState) {
            case 2:
                {
                    // Drops a cached image, finds the first occupied seat after the shuffle, and
                    // starts turn play with nextState 0.
                    BoardView.imageCache[26] = null;
                    currentIndex = 0;
                    while (units[currentIndex] == null) {
                        currentIndex++;
                    }
                    currentUnit = units[currentIndex];
                    gotoState(4, 0);
                    return result;
                }
            case 3:
                {
                    int key = engine.handleMenuKey(currentUnit.getKey());
                    int action;
                    // Throughout update, only actions 50 and 8 count as a selection; any other
                    // action just moves the menu.
                    if ((action = engine.scrollBoard(key)) != 50 && action != 8) {
                        return result;
                    }
                    if ((result = engine.selectedItem()) != 0) {
                        BoardView.playSound(6);
                    }
                    switch (result) {
                        case 0:
                            // Rolling leads to state 18 for a jailed player and to the move in
                            // state 6 otherwise.
                            gotoState(5, currentUnit.inJail ? 18 : 6);
                            BoardView.playSound(5);
                            return result;
                        case 1:
                            (this.chanceDeck.isHeldBy(currentUnit) ? this.chanceDeck : chestDeck).returnCard();
                            currentUnit.setInJail(false);
                            setState(22);
                            return result;
                        case 2:
                            currentUnit.setInJail(false);
                            currentUnit.setDebt(null, Integer.parseInt(GameStrings.texts[78]));
                            gotoState(63, 22);
                            return result;
                        case 3:
                            gotoState(21, 3);
                            return result;
                        case 4:
                            gotoState(43, 3);
                            return result;
                        case 5:
                            gotoState(27, 3);
                            return result;
                        case 6:
                            gotoState(34, 3);
                            return result;
                        case 23:
                            gotoState(28, 3);
                            return result;
                        case 56:
                            gotoState(67, currentState);
                            return result;
                        case 60:
                            CcMain.soundOn = !CcMain.soundOn;
                            CcMain.saveSound();
                            setState(currentState);
                            engine.refreshItem(60);
                            return result;
                        default:
                            return result;
                    }
                }
            case 4:
                // A timed game ends at the start of a turn once its time has run out.
                if (gameMode == 52 && timeoutMillis <= 0L) {
                    setState(42);
                    return result;
                }
                // Saves once per new turn. Setting nextState to 1 stops a second save, and a game
                // loaded from that save keeps the same player.
                if (this.nextState == 0) {
                    this.nextState = 1;
                    CcMain.saveGame(this);
                }
                break;
            case 5:
                // The roll happens only once the player is ready. The next frame holds the dice on
                // screen for 2 seconds before acting on them.
                if (die1 == -1) {
                    if (currentUnit.isReady()) {
                        die1 = Math.abs(engine.random.nextInt()) % 6 + 1;
                        die2 = Math.abs(engine.random.nextInt()) % 6 + 1;
                    }
                    return result;
                }
                Thread.sleep(2000L);
                // The third double this turn sends the player to jail instead of moving.
                if (die1 == die2 && ++doublesCount == 3) {
                    gotoState(15, 0);
                    return result;
                }
                gotoState(this.nextState, 0);
                return result;
            case 6:
                setState(7);
                return result;
            case 7:
            case 19:
                // When the token has reached the centre of its target square, the walk stops and
                // state 9 resolves the landing.
                if (currentUnit.getTrackPosition() == squareOffset(currentUnit.getPosition())) {
                    BoardView.stopSound();
                    Thread.sleep(2000L);
                    setState(9);
                    return result;
                }
                // Moves at most 38 steps, half a square, per frame. Direction comes from choice's
                // low bit, so state 19 with choice 1 moves backwards.
                for (int i = 0; i < 38; i++) {
                    currentUnit.step((this.choice & 1) == 0 ? 1 : -1);
                    // Reaching offset 38, Go's centre, pays once; passedGo blocks repeat pay this
                    // lap.
                    if (!passedGo && currentUnit.getTrackPosition() == 38) {
                        BoardView.stopSound();
                        setState(8);
                        BoardView.playSound(7);
                        return result;
                    }
                    if (currentUnit.getTrackPosition() == squareOffset(currentUnit.getPosition())) {
                        return result;
                    }
                }
                return result;
            case 8:
                Thread.sleep(2000L);
                // Returns to the walk without calling setState, so passedGo and the walk state are
                // kept.
                currentState = 7;
                return result;
            case 9:
                {
                    Square here = squares[currentUnit.getPosition()];
                    // The square chooses the landing state, and its pending value goes along as
                    // nextState.
                    gotoState(here.getLandAction(currentUnit), here.pending);
                    return result;
                }
            case 10:
                // Doubles earn another roll through state 17 unless the player went bankrupt.
                // After doubles in jail die2 is 0, so this test fails.
                if (die1 == die2 && !currentUnit.bankrupt) {
                    setState(17);
                    return result;
                }
                gotoState(4, 0);
                return result;
            case 11:
                {
                    int key = engine.scrollByPlayerKey(currentUnit);
                    int action;
                    if ((action = engine.handleMenuKey(key)) != 50 && action != 8) {
                        return result;
                    }
                    // Buying (7) plays no click here. Declining (8) sends the square to auction
                    // and then ends the turn.
                    if ((result = engine.selectedItem()) != 7) {
                        BoardView.playSound(6);
                    }
                    switch (result) {
                        case 3:
                            gotoState(21, 11);
                            return result;
                        case 4:
                            gotoState(43, 11);
                            return result;
                        case 7:
                            // Pays the price and takes the square; state 16 shows it and then
                            // continues with state 10.
                            currentUnit.addMoney(-squares[currentUnit.getPosition()].getPrice());
                            squares[currentUnit.getPosition()].owner = currentUnit;
                            gotoState(16, 10);
                            return result;
                        case 8:
                            auctionReturnState = 10;
                            setState(35);
                            return result;
                        default:
                            return result;
                    }
                }
            case 12:
            case 24:
                {
                    int key = engine.handleMenuKey(currentUnit.getKey());
                    int action;
                    if ((action = engine.scrollBoard(key)) != 50 && action != 8) {
                        return result;
                    }
                    BoardView.playSound(6);
                    switch (result = engine.selectedItem()) {
                        case 3:
                            gotoState(21, currentState);
                            return result;
                        case 4:
                            gotoState(43, currentState);
                            return result;
                        case 6:
                            gotoState(34, currentState);
                            return result;
                        case 9:
                            // Pays the debt in state 63, then continues where the debt menu leads:
                            // 10 for state 12, 6 for state 24.
                            gotoState(63, currentState == 12 ? 10 : 6);
                            return result;
                        case 56:
                            gotoState(67, currentState);
                            return result;
                        default:
                            return result;
                    }
                }
            case 13:
                {
                    engine.scrollByPlayerKey(currentUnit);
                    if (currentUnit.isReady()) {
                        // The card acts once the player has read it. applyCard returns the next
                        // state, and its cash amount becomes nextState.
                        gotoState(this.chanceDeck.applyCard(currentUnit, this.choice), this.chanceDeck.cashAmount);
                    }
                    return result;
                }
            case 14:
                {
                    engine.scrollByPlayerKey(currentUnit);
                    if (currentUnit.isReady()) {
                        gotoState(chestDeck.applyCard(currentUnit, this.choice), chestDeck.cashAmount);
                    }
                    return result;
                }
            case 15:
                Thread.sleep(2000L);
                // After the 2-second pause the player is jailed and the turn passes on.
                currentUnit.setInJail(true);
                gotoState(4, 0);
                return result;
            case 16:
                {
                    engine.scrollByPlayerKey(currentUnit);
                    if (currentUnit.isReady()) {
                        setState(this.nextState);
                    }
                    return result;
                }
            case 17:
                break;
            case 18:
                Thread.sleep(2000L);
                // Example: 4 and 4 in jail free the player, store 8 in die1 and 0 in die2. State 6
                // then moves 8 squares, and state 10 ends the turn because 8 and 0 differ.
                if (die1 == die2) {
                    currentUnit.setInJail(false);
                    die1 += die2;
                    die2 = 0;
                    setState(6);
                    return result;
                }
                setState(10);
                return result;
            case 20:
            case 25:
                {
                    engine.scrollByPlayerKey(currentUnit);
                    // Waits for the player unless this is a silent bank charge in state 20, with
                    // choice 0 and no creditor.
                    if (!currentUnit.isReady() && (currentState != 20 || this.choice != 0 || currentUnit.creditor != null)) {
                        return result;
                    }
                    if (mustGoBankrupt()) {
                        gotoState(40, 10);
                        return result;
                    }
                    // Cash covers the debt, so state 63 pays it. Otherwise message 64 leads to a
                    // debt menu: 12 after rent, 24 after the jail fee.
                    if (currentUnit.money >= currentUnit.debt) {
                        gotoState(63, currentState == 20 ? 10 : 6);
                        return result;
                    }
                    gotoState(64, currentState == 20 ? 12 : 24);
                    return result;
                }
            case 21:
                {
                    int key = engine.handleMenuKey(currentUnit.getKey());
                    int action;
                    if ((action = engine.handlePropertyList(key, currentUnit, 1)) != 50 && action != 8) {
                        return result;
                    }
                    BoardView.playSound(6);
                    result = engine.selectedItem();
                    int moneyBefore = currentUnit.money;
                    // Each sale is read from the list the engine keeps for this player. The result
                    // message reports the money gained as money after minus money before.
                    int index = engine.selectedProperty(currentUnit, 1);
                    int houseCount = 0;
                    int hotelCount = 0;
                    Square lot = squares[index];
                    switch (result) {
                        case 10:
                            engine.resetScroll(0);
                            setState(this.nextState);
                            break;
                        case 11:
                            // Mortgaging pays half the price.
                            lot.mortgaged = true;
                            currentUnit.addMoney(lot.getPrice() / 2);
                            break;
                        case 12:
                            lot.addHouses(-1);
                            housesLeft++;
                            houseCount++;
                            // Each house sells back for half of getValue(6).
                            currentUnit.addMoney(lot.getValue(6) / 2);
                            break;
                        case 13:
                            for (int i = 0; i < 40; i++) {
                                if (squares[i].getGroup() == lot.getGroup()) {
                                    currentUnit.addMoney(squares[i].getValue(6) / 2 * squares[i].houses);
                                    housesLeft += squares[i].houses;
                                    houseCount += squares[i].houses;
                                    squares[i].addHouses(-squares[i].houses);
                                }
                            }
                            break;
                        case 14:
                            // Selling a hotel leaves four houses on the square. Example: 5 goes to
                            // 4, hotelsLeft goes up by 1, housesLeft goes down by 4, and half of
                            // getValue(7) is paid.
                            lot.addHouses(-1);
                            hotelsLeft++;
                            hotelCount++;
                            housesLeft -= 4;
                            currentUnit.addMoney(lot.getValue(7) / 2);
                            break;
                        case 15:
                            for (int i = 0; i < 40; i++) {
                                if (squares[i].getGroup() == lot.getGroup() && squares[i].houses == 5) {
                                    currentUnit.addMoney(squares[i].getValue(7) / 2);
                                    squares[i].addHouses(-1);
                                    hotelsLeft++;
                                    hotelCount++;
                                    housesLeft -= 4;
                                }
                            }
                            break;
                        case 16:
                            // Clears a whole group, hotels first and then every house. Each
                            // building pays its half value, and the house stock gets back all
                            // houses, including the four left by each broken hotel.
                            for (int i = 0; i < 40; i++) {
                                if (squares[i].getGroup() == lot.getGroup()) {
                                    if (squares[i].houses == 5) {
                                        currentUnit.addMoney(squares[i].getValue(7) / 2);
                                        squares[i].addHouses(-1);
                                        hotelsLeft++;
                                        hotelCount++;
                                        housesLeft -= 4;
                                    }
                                    currentUnit.addMoney(squares[i].getValue(6) / 2 * squares[i].houses);
                                    housesLeft += squares[i].houses;
                                    houseCount += squares[i].houses;
                                    squares[i].addHouses(-squares[i].houses);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    if (result != -1 && result != 10) {
                        Square.addPropertyMenu();
                        engine.updateCounts(lot, currentUnit, 1);
                        if (hotelCount != 0) {
                            messageArgs[0] = String.valueOf(hotelCount);
                            messageArgs[1] = GameStrings.texts[hotelCount == 1 ? 88 : 89];
                            if (houseCount != 0) {
                                messageArgs[2] = String.valueOf(houseCount);
                                messageArgs[3] = GameStrings.texts[houseCount == 1 ? 86 : 87];
                                messageArgs[4] = Square.formatMoney(currentUnit.money - moneyBefore);
                                messageArgs[5] = Square.cashText();
                                CcMain.showMessage(90);
                            } else {
                                messageArgs[2] = Square.formatMoney(currentUnit.money - moneyBefore);
                                messageArgs[3] = Square.cashText();
                                CcMain.showMessage(85);
                            }
                        } else if (houseCount != 0) {
                            messageArgs[0] = String.valueOf(houseCount);
                            messageArgs[1] = GameStrings.texts[houseCount == 1 ? 86 : 87];
                            messageArgs[2] = Square.formatMoney(currentUnit.money - moneyBefore);
                            messageArgs[3] = Square.cashText();
                            CcMain.showMessage(85);
                        } else {
                            messageArgs[0] = Square.formatMoney(currentUnit.money - moneyBefore);
                            messageArgs[1] = Square.cashText();
                            CcMain.showMessage(106);
                        }
                        // State 26 reads choice as its nextState. Storing the list's own return
                        // state in choice and the list as nextState sends the player back to the
                        // list after the message, with the original return point intact.
                        this.choice = this.nextState;
                        gotoState(26, currentState);
                    }
                    return result;
                }
            case 22:
                Thread.sleep(2000L);
                setState(3);
                return result;
            case 23:
                {
                    engine.scrollByPlayerKey(currentUnit);
                    if (currentUnit.isReady()) {
                        setState(10);
                    }
                    return result;
                }
            case 26:
                {
                    engine.scrollByPlayerKey(currentUnit);
                    if (currentUnit.isReady()) {
                        gotoState(this.nextState, this.choice);
                    }
                    return result;
                }
            case 27:
                {
                    int key = engine.handleMenuKey(currentUnit.getKey());
                    int action;
                    if ((action = engine.handlePropertyList(key, currentUnit, 2)) != 50 && action != 8) {
                        return result;
                    }
                    BoardView.playSound(6);
                    result = engine.selectedItem();
                    int moneyBefore = currentUnit.money;
                    int index = engine.selectedProperty(currentUnit, 2);
                    int houseCount = 0;
                    int hotelCount = 0;
                    Square lot = squares[index];
                    switch (result) {
                        case 10:
                            engine.resetScroll(0);
                            setState(this.nextState);
                            break;
                        case 17:
                            lot.mortgaged = false;
                            // Lifting a mortgage costs getValue(9).
                            currentUnit.addMoney(-lot.getValue(9));
                            break;
                        case 18:
                            lot.addHouses(1);
                            housesLeft--;
                            houseCount++;
                            currentUnit.addMoney(-lot.getValue(6));
                            break;
                        case 19:
                            for (int i = 0; i < 40; i++) {
                                // Adds one house to each square of the group that has fewer than
                                // four, paying getValue(6) for each.
                                if (squares[i].getGroup() == lot.getGroup() && squares[i].houses < 4) {
                                    squares[i].addHouses(1);
                                    housesLeft--;
                                    houseCount++;
                                    currentUnit.addMoney(-squares[i].getValue(6));
                                }
                            }
                            break;
                        case 20:
                            for (int i = 0; i < 40; i++) {
                                if (squares[i].getGroup() == lot.getGroup()) {
                                    while (squares[i].houses < 4) {
                                        squares[i].addHouses(1);
                                        housesLeft--;
                                        houseCount++;
                                        currentUnit.addMoney(-squares[i].getValue(6));
                                    }
                                }
                            }
                            break;
                        case 21:
                            // A hotel replaces the four houses, so they go back to the stock.
                            lot.addHouses(1);
                            hotelsLeft--;
                            housesLeft += 4;
                            hotelCount++;
                            currentUnit.addMoney(-lot.getValue(7));
                            break;
                        case 22:
                            for (int i = 0; i < 40; i++) {
                                // Brings every square of the group without a hotel up to a hotel.
                                // Example: a square with 2 houses builds 2 more (housesLeft -2)
                                // and then the hotel (hotelsLeft -1, housesLeft +4), leaving the
                                // house stock 2 higher.
                                if (squares[i].getGroup() == lot.getGroup() && squares[i].houses < 5) {
                                    while (squares[i].houses < 4) {
                                        squares[i].addHouses(1);
                                        housesLeft--;
                                        houseCount++;
                                        currentUnit.addMoney(-squares[i].getValue(6));
                                    }
                                    squares[i].addHouses(1);
                                    hotelsLeft--;
                                    housesLeft += 4;
                                    hotelCount++;
                                    currentUnit.addMoney(-squares[i].getValue(7));
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    if (result != -1 && result != 10) {
                        Square.addPropertyMenu();
                        engine.updateCounts(lot, currentUnit, 1);
                        if (hotelCount != 0) {
                            messageArgs[0] = String.valueOf(hotelCount);
                            messageArgs[1] = GameStrings.texts[hotelCount == 1 ? 88 : 89];
                            if (houseCount != 0) {
                                messageArgs[2] = String.valueOf(houseCount);
                                messageArgs[3] = GameStrings.texts[houseCount == 1 ? 86 : 87];
                                messageArgs[4] = Square.formatMoney(moneyBefore - currentUnit.money);
                                messageArgs[5] = Square.cashText();
                                CcMain.showMessage(104);
                            } else {
                                messageArgs[2] = Square.formatMoney(moneyBefore - currentUnit.money);
                                messageArgs[3] = Square.cashText();
                                CcMain.showMessage(103);
                            }
                        } else if (houseCount != 0) {
                            messageArgs[0] = String.valueOf(houseCount);
                            messageArgs[1] = GameStrings.texts[houseCount == 1 ? 86 : 87];
                            messageArgs[2] = Square.formatMoney(moneyBefore - currentUnit.money);
                            messageArgs[3] = Square.cashText();
                            CcMain.showMessage(103);
                        } else {
                            messageArgs[0] = Square.formatMoney(moneyBefore - currentUnit.money);
                            messageArgs[1] = Square.cashText();
                            CcMain.showMessage(105);
                        }
                        this.choice = this.nextState;
                        gotoState(26, currentState);
                    }
                    return result;
                }
            case 28:
                {
                    int key = engine.handleMenuKey(currentUnit.getKey());
                    int action;
                    if ((action = engine.handlePropertyList(key, currentUnit, 6)) != 50 && action != 8) {
                        return result;
                    }
                    BoardView.playSound(6);
                    result = engine.selectedItem();
                    int moneyBefore = currentUnit.money;
                    int index = engine.selectedProperty(currentUnit, 6);
                    Square lot = squares[index];
                    switch (result) {
                        case 10:
                            engine.resetScroll(0);
                            setState(this.nextState);
                            break;
                        case 17:
                            {
                                // Unmortgaging from this list also reports through state 26 and
                                // comes back to the list.
                                lot.mortgaged = false;
                                currentUnit.addMoney(-lot.getValue(9));
                                messageArgs[0] = Square.formatMoney(moneyBefore - currentUnit.money);
                                messageArgs[1] = Square.cashText();
                                CcMain.showMessage(-105);
                                this.choice = this.nextState;
                                gotoState(26, currentState);
                                break;
                            }
                        default:
                            break;
                    }
                    if (result != -1 && result != 10) {
                        Square.addPropertyMenu();
                        engine.updateCounts(lot, currentUnit, 1);
                    }
                    return result;
                }
            case 29:
                {
                    engine.scrollByPlayerKey(currentUnit);
                    if (currentUnit.isReady()) {
                        // After the message, the rent state runs with the same nextState.
                        gotoState(20, this.nextState);
                    }
                    return result;
                }
            case 30:
                {
                    int key = engine.scrollByPlayerKey(currentUnit);
                    int action;
                    if ((action = engine.handleMenuKey(key)) != 50 && action != 8) {
                        return result;
                    }
                    BoardView.playSound(6);
                    switch (result = engine.selectedItem()) {
                        case 2:
                            // Paying goes through state 63 and ends the turn; item 24 draws a
                            // chance card instead.
                            gotoState(63, 10);
                            return result;
                        case 3:
                            gotoState(21, 30);
                            return result;
                        case 4:
                            gotoState(43, 30);
                            return result;
                        case 24:
                            setState(13);
                            return result;
                        default:
                            return result;
                    }
                }
            case 31:
            case 32:
            case 33:
                {
                    int action;
                    // Mortgaging or trading during a collection comes back through state 33, which
                    // keeps the same payer.
                    if ((action = engine.handleMenuKey(currentUnit.getKey())) != 50 && action != 8) {
                        return result;
                    }
                    BoardView.playSound(6);
                    switch (result = engine.selectedItem()) {
                        case 3:
                            gotoState(21, 33);
                            return result;
                        case 4:
                            gotoState(43, 33);
                            return result;
                        default:
                            return result;
                    }
                }
            case 34:
            case 43:
                {
                    int key = engine.handleMenuKey(currentUnit.getKey());
                    int action;
                    // In the trade list, action 56 picks the highlighted partner at once, without
                    // going through the menu.
                    if ((action = engine.handlePlayerList(key, this.choice, currentUnit)) == 56 && currentState == 43) {
                        trader = currentUnit;
                        tradePartner = engine.selectedUnit(currentUnit, this.choice);
                        setState(44);
                        return result;
                    }
                    if (action != 50 && action != 8) {
                        return result;
                    }
                    BoardView.playSound(6);
                    result = engine.selectedItem();
                    // Resolves the highlighted player before the chosen item is acted on.
                    selectListedPlayer();
                    switch (result) {
                        case 6:
                            // The overview overwrites nextState through gotoState, so the way back
                            // is kept in savedState.
                            savedState = this.nextState;
                            gotoState(34, currentState);
                            return result;
                        case 10:
                            setState(this.nextState);
                            return result;
                        case 23:
                            this.choice = 5;
                            Square.addOverviewMenu();
                            return result;
                        case 25:
                            this.choice = 1;
                            Square.addOverviewMenu();
                            return result;
                        case 29:
                            trader = currentUnit;
                            tradePartner = engine.selectedUnit(currentUnit, this.choice);
                            setState(44);
                            return result;
                        case 30:
                            this.choice = 3;
                            Square.addOverviewMenu();
                            return result;
                        case 31:
                            this.choice = 2;
                            Square.addOverviewMenu();
                            return result;
                        case 32:
                            this.choice = 4;
                            Square.addOverviewMenu();
                            return result;
                        case 33:
                            this.choice = 0;
                            Square.addOverviewMenu();
                            return result;
                        case 59:
                            this.choice = 7;
                            Square.addOverviewMenu();
                            return result;
                        default:
                            return result;
                    }
                }
            case 35:
            case 36:
                {
                    int key = engine.scrollByPlayerKey(currentUnit);
                    int action;
                    if ((action = engine.handleMenuKey(key)) != 50 && action != 8) {
                        return result;
                    }
                    BoardView.playSound(6);
                    switch (result = engine.selectedItem()) {
                        case 26:
                            // A raise starts at one above the best bid.
                            amount = pendingValue + 1;
                            setState(38);
                            currentUnit.resetIdle();
                            return result;
                        case 27:
                            setState(36);
                            return result;
                        case 28:
                            // Item 28 calls resetWorth on the player before the next bidder is
                            // asked.
                            currentUnit.resetWorth();
                            setState(36);
                            return result;
                        default:
                            return result;
                    }
                }
            case 37:
                {
                    int key = engine.scrollByPlayerKey(currentUnit);
                    switch (engine.handleMenuKey(key)) {
                        case 8:
                        case 50:
                            BoardView.playSound(6);
                            // The winner could not pay, so the mortgage list opens and returns to
                            // state 37, which checks the cash again.
                            gotoState(21, 37);
                            return result;
                        default:
                            return result;
                    }
                }
            case 38:
                {
                    int key = engine.scrollByPlayerKey(currentUnit);
                    switch (engine.handleMenuKey(key)) {
                        case 8:
                        case 50:
                            BoardView.playSound(6);
                            // Confirming stores the entered amount as the new best bid and moves
                            // to the next bidder.
                            pendingValue = amount;
                            highBidder = currentUnit;
                            setState(36);
                            return result;
                        case 55:
                            // The bid stays between one above the best bid and the player's limit;
                            // stepSize never jumps past either bound.
                            if (amount > pendingValue + 1) {
                                amount -= stepSize(amount - (pendingValue + 1));
                                break;
                            }
                            return result;
                        case 57:
                            if (amount < currentUnit.adjustLimit(0)) {
                                amount += stepSize(currentUnit.adjustLimit(0) - amount);
                                break;
                            }
                            return result;
                        case 256:
                            break;
                        default:
                            return result;
                    }
                    // Redraws the bid screen. setState skips resetIdle because nextState is -1.
                    gotoState(38, -1);
                    return result;
                }
            case 40:
                {
                    engine.scrollByPlayerKey(currentUnit);
                    if (currentUnit.isReady()) {
                        // remaining counts active players and out counts bankrupt ones.
                        int remaining = 0;
                        int out = 0;
                        for (int i = 0; i < 8; i++) {
                            if (units[i] != null && !units[i].bankrupt) {
                                remaining++;
                            } else if (units[i] != null) {
                                out++;
                            }
                        }
                        // A quick game ends after the second bankruptcy.
                        if (remaining == 1 || gameMode == 51 && out == 2) {
                            setState(42);
                            return result;
                        }
                        // Otherwise the bankrupt player's squares go to auction one by one.
                        setState(58);
                    }
                    return result;
                }
            case 41:
                {
                    engine.scrollByPlayerKey(currentUnit);
                    if (currentUnit.isReady()) {
                        auctionReturnState = 10;
                        setState(35);
                    }
                    return result;
                }
            case 42:
                {
                    engine.handleKey(this.pressedKey);
                    if (this.pressedKey != 50 && this.pressedKey != 8) {
                        // In a timed game a key other than confirm goes to state 72. Confirm goes
                        // to the results list in state 71.
                        if (gameMode == 52) {
                            BoardView.playSound(6);
                            this.pressedKey = 0;
                            setState(72);
                        }
                        return result;
                    }
                    BoardView.playSound(6);
                    this.pressedKey = 0;
                    setState(71);
                    return result;
                }
            case 44:
                {
                    int key = engine.handleMenuKey(currentUnit.getKey());
                    engine.handleTabKey(key, currentUnit);
                    if (key != 50 && key != 8) {
                        return result;
                    }
                    BoardView.playSound(6);
                    switch (result = engine.selectedItem()) {
                        case 6:
                            savedState = this.nextState;
                            gotoState(34, currentState);
                            return result;
                        case 10:
                            // Backing out returns the trader to the list. A partner backing out
                            // declines the trade in state 49 and hands the turn back to the
                            // trader.
                            if (currentUnit == trader) {
                                setState(43);
                                return result;
                            }
                            setState(49);
                            currentUnit = trader;
                            currentUnit.resetIdle();
                            return result;
                        case 34:
                            setState(45);
                            return result;
                        case 35:
                            setState(46);
                            return result;
                        case 36:
                            setState(47);
                            return result;
                        case 37:
                            {
                                // Adds a jail-card item. By default it names the chance card if
                                // this side holds it, else the chest card. If the half already
                                // offers a jail card, the other deck is named. Example: an
                                // existing item (2, 0) gives a new item (2, 1).
                                int deck = this.chanceDeck.isHeldBy(side) ? 0 : 1;
                                int i;
                                for (i = sideStart; this.tradeOffer[i] != 0; i += 2) {
                                    if (this.tradeOffer[i] == 2) {
                                        deck = 1 - this.tradeOffer[i + 1];
                                    }
                                }
                                this.tradeOffer[i] = 2;
                                this.tradeOffer[i + 1] = deck;
                                this.tradeOffer[i + 2] = 0;
                                tradeConfirmed = false;
                                setState(44);
                                return result;
                            }
                        case 38:
                            {
                                int i;
                                // Removes the first jail-card item by shifting every later pair,
                                // and the end marker, two places left.
                                for (i = sideStart; this.tradeOffer[i] != 0 && this.tradeOffer[i] != 2; i += 2) {}
                                do {
                                    this.tradeOffer[i] = this.tradeOffer[i + 2];
                                    this.tradeOffer[i + 1] = this.tradeOffer[i + 3];
                                    i += 2;
                                } while (this.tradeOffer[i] != 0);
                                tradeConfirmed = false;
                                setState(44);
                                return result;
                            }
                        case 39:
                            // A repeated confirm applies both halves. Otherwise the other side
                            // takes the screen to agree, with message 139 shown first.
                            if (tradeConfirmed) {
                                currentUnit = trader;
                                applyOffer(0, trader, tradePartner);
                                applyOffer(64, tradePartner, trader);
                                setState(50);
                                return result;
                            }
                            currentUnit = currentUnit == trader ? tradePartner : trader;
                            setState(48);
                            tradeConfirmed = true;
                            return result;
                        case 60:
                            // Make Bankrupt: the debtor goes bankrupt to the creditor; a collection
                            // goes on with the next payer.
                            currentUnit = trader;
                            // When the trade came from a collection (nextState 33), play goes on
                            // with the next payer through state 32; otherwise the turn ends.
                            gotoState(40, nextState == 33 ? 32 : 10);
                            return result;
                        default:
                            return result;
                    }
                }
            case 45:
                {
                    int key = engine.scrollByPlayerKey(currentUnit);
                    switch (engine.handleMenuKey(key)) {
                        case 8:
                        case 50:
                            {
                                BoardView.playSound(6);
                                int i = sideStart;
                                // A money item left at 0 is removed from the half on confirm, so
                                // no empty payment is applied.
                                while (this.tradeOffer[i] != 0) {
                                    if (this.tradeOffer[i] != 3) {
                                        i += 2;
                                        continue;
                                    }
                                    if (this.tradeOffer[i + 1] == 0) {
                                        do {
                                            this.tradeOffer[i] = this.tradeOffer[i + 2];
                                            this.tradeOffer[i + 1] = this.tradeOffer[i + 3];
                                            i += 2;
                                        } while (this.tradeOffer[i] != 0);
                                    }
                                    break;
                                }
                                setState(44);
                                return result;
                            }
                        case 55:
                            tradeConfirmed = false;
                            for (int i = sideStart; this.tradeOffer[i] != 0; i += 2) {
                                if (this.tradeOffer[i] == 3) {
                                    if (this.tradeOffer[i + 1] > 0) {
                                        // Lowers the money item by the held-key step, never below
                                        // 0.
                                        this.tradeOffer[i + 1] -= stepSize(this.tradeOffer[i + 1]);
                                        redrawState(45, -1);
                                    }
                                    return result;
                                }
                            }
                            return result;
                        case 57:
                            tradeConfirmed = false;
                            for (int i = sideStart; this.tradeOffer[i] != 0; i += 2) {
                                if (this.tradeOffer[i] == 3) {
                                    // Raises the money item by the held-key step, up to the side's
                                    // cash.
                                    if (side.money > this.tradeOffer[i + 1]) {
                                        this.tradeOffer[i + 1] += stepSize(side.money - this.tradeOffer[i + 1]);
                                        redrawState(45, -1);
                                    }
                                    return result;
                                }
                            }
                            return result;
                        case 256:
                            tradeConfirmed = false;
                            redrawState(45, -1);
                            return result;
                        default:
                            return result;
                    }
                }
            case 46:
                {
                    int key = engine.handlePropertyList(currentUnit.getKey(), side, 4);
                    int action;
                    if ((action = engine.handleMenuKey(key)) == 56) {
                        currentUnit.resetIdle();
                    }
                    if (action != 50 && action != 8) {
                        return result;
                    }
                    BoardView.playSound(6);
                    switch (result = engine.selectedItem()) {
                        case 10:
                            break;
                        case 39:
                            {
                                tradeConfirmed = false;
                                int i;
                                // Appends the chosen property at the end of the side's half and
                                // moves the end marker.
                                for (i = sideStart; this.tradeOffer[i] != 0; i += 2) {}
                                this.tradeOffer[i + 1] = engine.selectedProperty(side, 4);
                                this.tradeOffer[i] = 1;
                                this.tradeOffer[i + 2] = 0;
                                break;
                            }
                        default:
                            return result;
                    }
                    setState(44);
                    return result;
                }
            case 47:
                {
                    int key = engine.handlePropertyList(currentUnit.getKey(), side, 5);
                    int action;
                    if ((action = engine.handleMenuKey(key)) == 56) {
                        currentUnit.resetIdle();
                    }
                    if (action != 50 && action != 8) {
                        return result;
                    }
                    BoardView.playSound(6);
                    result = engine.selectedItem();
                    int index = engine.selectedProperty(side, 5);
                    switch (result) {
                        case 10:
                            break;
                        case 39:
                            {
                                tradeConfirmed = false;
                                int i;
                                // Finds the pair naming this square and closes the gap by shifting
                                // the rest of the half left.
                                for (i = sideStart; this.tradeOffer[i] != 0 && (this.tradeOffer[i] != 1 || this.tradeOffer[i + 1] != index); i += 2) {}
                                do {
                                    this.tradeOffer[i] = this.tradeOffer[i + 2];
                                    this.tradeOffer[i + 1] = this.tradeOffer[i + 3];
                                    i += 2;
                                } while (this.tradeOffer[i] != 0);
                                break;
                            }
                        default:
                            return result;
                    }
                    setState(44);
                    return result;
                }
            case 48:
                {
                    engine.scrollByPlayerKey(currentUnit);
                    if (currentUnit.isReady()) {
                        setState(44);
                    }
                    return result;
                }
            case 49:
            case 50:
                {
                    engine.scrollByPlayerKey(currentUnit);
                    if (currentUnit.isReady()) {
                        // An accepted trade goes on to the post-trade checks in state 56; a
                        // declined one goes back to the trade list.
                        setState(currentState == 50 ? 56 : 43);
                    }
                    return result;
                }
            case 51:
                {
                    int key = engine.handleMenuKey(this.pressedKey);
                    int action;
                    if ((action = engine.handleKey(key)) != 50 && action != 8) {
                        return result;
                    }
                    BoardView.playSound(6);
                    switch (result = engine.selectedItem()) {
                        case 40:
                            showNameInput();
                            return result;
                        case 41:
                            // amount holds the minutes set in state 62, or its last value when no
                            // time was set.
                            timeoutMillis = amount * 60L * 1000L;
                            setState(2);
                            return result;
                        case 42:
                            setState(54);
                            return result;
                        case 44:
                            for (int i = 0; i < 8; i++) {
                                if (units[i] == null) {
                                    int name;
                                    // 20 - players + humans is the number of names not yet used by
                                    // a computer player. Indexes beyond 19 are drawn again. The
                                    // negative token -1 - name records the name, so removal can
                                    // free its bit.
                                    while ((name = pickUnused(20 - players + this.humans)) > 19 || name < 0) {}
                                    units[i] = new Unit(GameStrings.texts[name + 37], -1 - name, true);
                                    players++;
                                    gotoState(53, i);
                                    return result;
                                }
                            }
                            return result;
                        default:
                            return result;
                    }
                }
            case 52:
                {
                    int action = engine.handleMenuKey(this.pressedKey);
                    this.pressedKey = 0;
                    if (action != 50 && action != 8) {
                        return result;
                    }
                    BoardView.playSound(6);
                    if ((result = engine.selectedItem()) != -1) {
                        if (result != 10) {
                            int i;
                            for (i = 0; i < 8; i++) {
                                if (units[i] == null) {
                                    // The chosen item is 100 plus the token number, so subtracting
                                    // 100 gives the token.
                                    units[i] = new Unit(playerName, result - 100, false);
                                    break;
                                }
                            }
                            this.humans++;
                            players++;
                            gotoState(53, i);
                            return result;
                        }
                        setState(51);
                    }
                    return result;
                }
            case 53:
                if (engine.handleKey(this.pressedKey) != 50 && engine.handleKey(this.pressedKey) != 8) {
                    return result;
                }
                BoardView.playSound(6);
                setState(51);
                return result;
            case 54:
                {
                    int first;
                    // The list is drawn relative to the first occupied seat, so there must be at
                    // least one player here.
                    for (first = 0; units[first] == null; first++) {}
                    int key = engine.handlePlayerList(this.pressedKey, this.choice, units[first]);
                    int action = engine.handleMenuKey(key);
                    this.pressedKey = 0;
                    if (action != 50 && action != 8) {
                        return result;
                    }
                    BoardView.playSound(6);
                    switch (result = engine.selectedItem()) {
                        case 10:
                            setState(51);
                            return result;
                        case 45:
                            {
                                Unit removed;
                                if ((removed = engine.selectedUnit(units[first], this.choice)).isHuman()) {
                                    this.humans--;
                                } else {
                                    int token = removed.token;
                                    // A computer's token is still -1 - name during setup, which
                                    // gives back the name's bit in usedMask.
                                    usedMask &= ~(1 << -1 - token);
                                }
                                players--;
                                int i;
                                for (i = 0; units[i] != removed; i++) {}
                                playerName = removed.getName();
                                units[i] = null;
                                setState(55);
                                return result;
                            }
                        default:
                            return result;
                    }
                }
            case 55:
                if (engine.handleKey(this.pressedKey) != 50 && engine.handleKey(this.pressedKey) != 8) {
                    return result;
                }
                BoardView.playSound(6);
                // With players left, the removal list opens again; otherwise setup shows its menu.
                setState(players > 0 ? 54 : 51);
                return result;
            case 56:
            case 57:
                {
                    int key = engine.scrollByPlayerKey(currentUnit);
                    int action;
                    if ((action = engine.handleMenuKey(key)) != 50 && action != 8) {
                        return result;
                    }
                    BoardView.playSound(6);
                    switch (result = engine.selectedItem()) {
                        case 3:
                            savedState = this.nextState;
                            gotoState(21, currentState);
                            return result;
                        case 46:
                            // Paying getValue(8) releases the mortgage. Either way the flag is
                            // cleared and the state re-entered, so the next transferred square is
                            // offered.
                            currentUnit.addFunds(-squares[pendingValue].getValue(8));
                            squares[pendingValue].mortgaged = false;
                            break;
                        case 47:
                            break;
                        default:
                            return result;
                    }
                    squares[pendingValue].transferred = false;
                    setState(currentState);
                    return result;
                }
            case 59:
            case 65:
                {
                    int action = engine.handleKey(this.pressedKey);
                    // Key codes 53 and 48 are not cleared and are not treated as a confirm here.
                    if (this.pressedKey != 53 && this.pressedKey != 48) {
                        this.pressedKey = 0;
                        if (action != 50 && action != 8) {
                            return result;
                        }
                        // About returns to its nextState. The title goes to the saved-game menu if
                        // a save exists, else to the main menu.
                        if (currentState == 65) {
                            setState(this.nextState);
                            return result;
                        }
                        if (CcMain.hasSavedState()) {
                            setState(60);
                            return result;
                        }
                        setState(66);
                    }
                    return result;
                }
            case 60:
            case 61:
            case 66:
                {
                    int key = engine.handleKey(this.pressedKey);
                    int action = engine.handleMenuKey(key);
                    if (this.pressedKey != 53 && this.pressedKey != 48) {
                        this.pressedKey = 0;
                    }
                    if (action != 50 && action != 8) {
                        return result;
                    }
                    BoardView.stopSound();
                    switch (result = engine.selectedItem()) {
                        case 48:
                            setState(69);
                            break;
                        case 49:
                            setState(66);
                            break;
                        case 50:
                        case 51:
                            // The item number itself becomes gameMode. Mode 52 presets 15 minutes
                            // before the time screen.
                            gameMode = result;
                            setState(51);
                            break;
                        case 52:
                            gameMode = result;
                            amount = 15;
                            setState(62);
                            break;
                        case 53:
                            gotoState(65, currentState);
                            break;
                        case 54:
                            setState(61);
                            break;
                        case 55:
                            setState(83);
                            break;
                        case 60:
                            CcMain.soundOn = !CcMain.soundOn;
                            CcMain.saveSound();
                            setState(currentState);
                            engine.refreshItem(60);
                            break;
                        default:
                            break;
                    }
                    BoardView.playSound(6);
                    return result;
                }
            case 62:
                {
                    int key = engine.handleKey(this.pressedKey);
                    switch (engine.handleMenuKey(key)) {
                        case 8:
                        case 50:
                            BoardView.playSound(6);
                            setState(51);
                            break;
                        case 55:
                            // Minutes range from 15 to 600; every change redraws the screen with
                            // nextState -1.
                            if (amount > 15) {
                                amount -= stepSize(amount - 15);
                                gotoState(62, -1);
                            }
                            break;
                        case 57:
                            if (amount < 600) {
                                amount += stepSize(600 - amount);
                                gotoState(62, -1);
                            }
                            break;
                        default:
                            break;
                    }
                    if (this.pressedKey != 53 && this.pressedKey != 48 && this.pressedKey != 57 && this.pressedKey != 55) {
                        this.pressedKey = 0;
                    }
                    return result;
                }
            case 63:
                {
                    // The first frame, when nothing has been paid yet, pauses 1.5 seconds; so does
                    // the frame after the debt reaches 0, before moving on.
                    if (amount == currentUnit.debt) {
                        Thread.sleep(1500L);
                    }
                    if (currentUnit.debt == 0) {
                        Thread.sleep(1500L);
                        currentUnit.setDebt(null, 0);
                        setState(this.nextState);
                        return result;
                    }
                    // Pay off the debt in steps sized to what is left.
                    int step = 1;
                    int debt;
                    // Example: a debt of 250 moves 100, 100, then 10 at a time from 50 down to 20,
                    // and then 1 at a time. Each step passes to the creditor when there is one.
                    if ((debt = currentUnit.debt) > 20) {
                        step = 10;
                        if (debt > 200) {
                            step = 100;
                        }
                    }
                    if (currentUnit.creditor != null) {
                        currentUnit.creditor.addMoney(step);
                    }
                    currentUnit.addMoney(-step);
                    currentUnit.setDebt(currentUnit.creditor, currentUnit.debt - step);
                    return result;
                }
            case 64:
                {
                    engine.scrollByPlayerKey(currentUnit);
                    if (currentUnit.isReady()) {
                        setState(this.nextState);
                    }
                    return result;
                }
            case 67:
                {
                    int key = engine.scrollByPlayerKey(currentUnit);
                    int action;
                    if ((action = engine.handleMenuKey(key)) != 50 && action != 8) {
                        return result;
                    }
                    BoardView.playSound(6);
                    switch (result = engine.selectedItem()) {
                        case 57:
                            resetGame(false);
                            return result;
                        case 58:
                            setState(this.nextState);
                            return result;
                        default:
                            return result;
                    }
                }
            case 68:
                {
                    int action = engine.handleMenuKey(this.pressedKey);
                    this.pressedKey = 0;
                    // Any action on the load error screen starts over at the main menu without
                    // deleting the save.
                    if (action != 0) {
                        resetGame(false);
                        return result;
                    }
                    return result;
                }
            case 69:
                // Paints the loading screen before the blocking load.
                repaint();
                serviceRepaints();
                // A save that cannot be read back shows the error screen, whose key starts over.
                if (!CcMain.loadGame(this)) {
                    setState(68);
                    return result;
                }
                repaint();
                serviceRepaints();
                // nextState 1 keeps the loaded current player rather than advancing the turn.
                gotoState(4, 1);
                return result;
            case 71:
                {
                    engine.handlePlayerList(this.pressedKey, 3, units[0]);
                    if (this.pressedKey != 50 && this.pressedKey != 8) {
                        return result;
                    }
                    BoardView.playSound(6);
                    // Leaving the results list resets everything and deletes the save.
                    resetGame(true);
                    return result;
                }
            case 72:
                {
                    engine.handleKey(this.pressedKey);
                    if (this.pressedKey != 50 && this.pressedKey != 8) {
                        return result;
                    }
                    BoardView.playSound(6);
                    this.pressedKey = 0;
                    setState(71);
                    return result;
                }
            case 83:
                {
                    int key = engine.handleMenuKey(this.pressedKey);
                    int action;
                    if ((action = engine.handleKey(key)) != 50 && action != 8) {
                        return result;
                    }
                    BoardView.playSound(6);
                    switch (result = engine.selectedItem()) {
                        case 63:
                            running = false;
                            CcMain.quit();
                            break;
                        default:
                            break;
                    }
                    setState(66);
                    return result;
                }
            default:
                return result;
        }
        // States 4 and 17 end here: once the player has seen the message, the turn menu opens.
        engine.scrollByPlayerKey(currentUnit);
        if (currentUnit.isReady()) {
            setState(3);
        }
        return result;
    }

    public final void keyPressed(int keyCode) {
        // While paused, only key code 50 resumes play and clears the pause.
        if (paused) {
            if (keyCode == 50) {
                if (engine != null) {
                    BoardView.requestRedraw();
                }
                paused = false;
                BoardView.playSound(6);
                return;
            }
        } else {
            // Game-action keys are folded into fixed codes, unless the device already sent the
            // matching code, so the game logic sees the same codes from any keypad.
            switch (getGameAction(keyCode)) {
                case Canvas.UP:
                    if (keyCode != 50) {
                        keyCode = 53;
                    }
                    break;
                case Canvas.LEFT:
                    if (keyCode != 52) {
                        keyCode = 49;
                    }
                    break;
                case Canvas.RIGHT:
                    if (keyCode != 54) {
                        keyCode = 51;
                    }
                    break;
                case Canvas.DOWN:
                    if (keyCode != 56) {
                        keyCode = 48;
                    }
                    break;
                case Canvas.FIRE:
                    if (keyCode != 53) {
                        keyCode = 50;
                    }
                    break;
                default:
                    break;
            }
            // Codes 54 and 52 only set the held flag for the frame renderer and never reach the
            // game logic.
            if (keyCode == 54 || keyCode == 52) {
                keyHeld = true;
                return;
            }
            // Keys go to the current player when there is one, otherwise to pressedKey for screens
            // without a player.
            if (currentUnit != null) {
                currentUnit.setKey(keyCode);
                return;
            }
            this.pressedKey = keyCode;
        }
    }

    public final void keyReleased(int keyCode) {
        if (currentUnit != null) {
            // Releasing a key tells the current player, and clears the key, repeat count and held
            // flag.
            currentUnit.markPending();
        }
        repeatCount = 0;
        pressedKey = 0;
        keyHeld = false;
    }

    /**
     * Draws the active state through the engine, then either the pause box or the engine's frame
     * overlay. Before initialization it only draws the splash or version.
     */
    public final void paint(Graphics graphics) {
        if (isShown() && engine != null) {
            // Clears one redraw flag bit before drawing.
            engine.redrawFlags &= ~0x400;
            BoardView.loadFonts(graphics);
            graphics.setColor(0);
            if (initialized) {
                switch (currentState) {
                    case 0:
                        engine.drawVersion(graphics, true);
                        break;
                    case 3:
                    case 12:
                    case 24:
                        BoardView.requestRedraw();
                        engine.paintScreen(graphics, currentUnit);
                        BoardView.requestRedraw();
                        engine.drawMenu(graphics);
                        break;
                    case 4:
                        BoardView.requestRedraw();
                        engine.paintScreen(graphics, currentUnit);
                        BoardView.requestRedraw();
                        engine.drawPanel(graphics);
                        engine.drawLocalizedText(graphics, 61, 1, (currentUnit == null || currentUnit.isHuman()) && nextState != 0, false);
                        BoardView.requestRedraw();
                        break;
                    case 5:
                        // While state 5 waits for the roll, random faces are drawn every frame;
                        // after the roll the real dice are shown.
                        if (die1 == -1) {
                            engine.drawDice(graphics, Math.abs(engine.random.nextInt()) % 6 + 1, Math.abs(engine.random.nextInt()) % 6 + 1,
                                    currentUnit.isHuman(), false);
                            break;
                        }
                        engine.drawDice(graphics, die1, die2, false, true);
                        break;
                    case 7:
                    case 19:
                        engine.resetScroll(0);
                        engine.paintScreen(graphics, currentUnit);
                        BoardView.requestRedraw();
                        engine.drawMenu(graphics);
                        break;
                    case 8:
                    case 11:
                    case 15:
                    case 18:
                    case 22:
                    case 30:
                    case 31:
                    case 32:
                    case 33:
                    case 35:
                    case 36:
                    case 37:
                    case 38:
                    case 52:
                    case 56:
                    case 57:
                    case 60:
                    case 61:
                    case 62:
                    case 67:
                    case 69:
                        if (currentUnit != null) {
                            engine.resetScroll(0);
                            BoardView.requestRedraw();
                            engine.paintScreen(graphics, currentUnit);
                            BoardView.requestRedraw();
                        }
                        engine.drawPanel(graphics);
                        engine.drawMenu(graphics);
                        break;
                    case 13:
                    case 14:
                    case 20:
                    case 23:
                    case 25:
                    case 26:
                    case 29:
                    case 40:
                    case 41:
                    case 42:
                    case 48:
                    case 49:
                    case 50:
                    case 53:
                    case 55:
                    case 59:
                    case 64:
                    case 65:
                    case 68:
                    case 70:
                    case 72:
                        engine.drawPanel(graphics);
                        engine.drawLocalizedText(graphics, 61, 1, currentUnit == null || currentUnit.isHuman(), false);
                        break;
                    case 16:
                        engine.drawPanel(graphics);
                        engine.drawMenu(graphics);
                        engine.drawLocalizedText(graphics, 61, 1, currentUnit == null || currentUnit.isHuman(), false);
                        break;
                    case 17:
                        engine.paintScreen(graphics, currentUnit);
                        BoardView.requestRedraw();
                        engine.drawPanel(graphics);
                        engine.drawLocalizedText(graphics, 61, 1, currentUnit == null || currentUnit.isHuman(), false);
                        break;
                    case 21:
                        engine.drawPropertyList(graphics, currentUnit, 1);
                        engine.drawMenu(graphics);
                        break;
                    case 27:
                        engine.drawPropertyList(graphics, currentUnit, 2);
                        engine.drawMenu(graphics);
                        break;
                    case 28:
                        engine.drawPropertyList(graphics, currentUnit, 6);
                        engine.drawMenu(graphics);
                        break;
                    case 34:
                    case 43:
                        engine.drawPlayerList(graphics, this.choice, currentUnit);
                        engine.drawMenu(graphics);
                        break;
                    case 44:
                        engine.paintTwoPlayers(graphics, trader, tradePartner, tradeOffer);
                        engine.drawFooter(graphics, currentUnit);
                        break;
                    case 45:
                        engine.drawPanel(graphics);
                        engine.drawFooter(graphics, currentUnit);
                        break;
                    case 46:
                        engine.drawPropertyList(graphics, engine.isFirstSide() ? trader : tradePartner, 4);
                        engine.drawFooter(graphics, currentUnit);
                        break;
                    case 47:
                        engine.drawPropertyList(graphics, engine.isFirstSide() ? trader : tradePartner, 5);
                        engine.drawFooter(graphics, currentUnit);
                        break;
                    case 51:
                        engine.drawPanel(graphics);
                        engine.drawMenu(graphics);
                        break;
                    case 54:
                        {
                            int first;
                            for (first = 0; units[first] == null; first++) {}
                            engine.drawPlayerList(graphics, this.choice, units[first]);
                            engine.drawMenu(graphics);
                            break;
                        }
                    case 63:
                        engine.drawDebtScreen(graphics, currentUnit);
                        break;
                    case 66:
                        engine.drawVersion(graphics, false);
                        engine.drawMenu(graphics);
                        break;
                    case 71:
                        engine.drawPlayerList(graphics, 3, units[0]);
                        engine.drawLocalizedText(graphics, 61, 1, currentUnit == null || currentUnit.isHuman(), false);
                        break;
                    case 83:
                        engine.drawPanel(graphics);
                        engine.drawMenu(graphics);
                        break;
                    default:
                        break;
                }
                // The pause box is a white band a quarter of the height down, with the two lines
                // of text from texts[185] and texts[186] around its middle.
                if (paused) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, BoardLayout.height >> 2, BoardLayout.width, BoardLayout.centerY);
                    graphics.setColor(0);
                    graphics.drawRect(0, BoardLayout.height >> 2, BoardLayout.width - 1, BoardLayout.centerY);
                    graphics.drawString(GameStrings.texts[185], BoardLayout.centerX, BoardLayout.centerY - 1, 33);
                    graphics.drawString(GameStrings.texts[186], BoardLayout.centerX, BoardLayout.centerY + 1, 17);
                } else {
                    engine.renderFrame(graphics, keyHeld);
                }
            } else {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, BoardLayout.width, BoardLayout.height);
                if (splashImage != null) {
                    graphics.drawImage(splashImage, 0, 0, 20);
                } else if (engine != null) {
                    engine.drawVersion(graphics, true);
                }
            }
            BoardView.loadFonts(graphics);
        }
        // Cleared even when nothing was drawn, so run never waits on a paint that did not happen.
        repaintPending = false;
    }
}
