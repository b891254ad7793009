/*
 * Runs the game as a MIDlet: the first startApp builds one MonopolyCanvas, and later lifecycle
 * calls only toggle its paused flag. Every game transition goes through handleState. It writes the
 * new state into MonopolyCanvas.state, then does that state's setup on shared canvas fields,
 * players and the CardView engine. It then lets the current player act on the state, unless a
 * nested transition replaced it. Text reaches the screen through showText, showScreenText and
 * wrapText, which fill %-arguments from messageArgs into static buffers that exist only between
 * construction and destroyApp. The remaining helpers keep challenges and a language byte as record
 * 1 of small RecordStores.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * MIDlet entry point.
 * Manages the single {@link MonopolyCanvas} instance, provides
 * application-lifecycle callbacks, the game state machine,
 * text wrapping and record storage helpers.
 */
public class GameMidlet extends MIDlet {
    /**
     * Set by the constructor and used only by quit to reach the running MIDlet. quit clears it, so
     * a repeated quit fails inside its try block and does nothing.
     */
    public static GameMidlet instance;
    /**
     * Null until the first startApp and again after destroyApp. startApp uses that null to decide
     * between building a new game and resuming the paused one.
     */
    public MonopolyCanvas state;
    /**
     * Characters of the message being wrapped, with arguments already substituted and separating
     * spaces left out. Each segment is a run of these characters, and the layout pass cuts line
     * text straight out of this array.
     */
    public static char[] charBuffer;
    /**
     * Pixel width of each segment, indexed like lineOffsets. Layout adds 4 pixels per segment on
     * top of these widths as word spacing, and a '#' segment is given width 0.
     */
    public static int[] charWidths;
    /**
     * Start index in charBuffer of each segment. Segment i spans from lineOffsets[i] up to
     * lineOffsets[i + 1], so wrapText always writes one more entry than there are segments.
     */
    public static int[] lineOffsets;
    /**
     * Compared with "USA" in handleState, and only for that value do three things happen. The
     * outgoing state and the dice are saved before a transition, and state 20 puts the saved dice
     * back. In state 40, a player whose parent is itself keeps its money.
     */
    public static String m_language = "ENGLISH";
    /**
     * Read cursor into the byte array decoded by ReadChallenge. GetChallenges sets it to 0 before
     * each decode, and each decoded entry advances it by 1 + name length + 4.
     */
    private static int m_challenge_record_index = 0;

    /** Initialize static references and allocate shared font-measurement buffers. */
    public GameMidlet() {
        // Published before startApp is called, so quit can find the MIDlet as soon as it exists.
        instance = this;
        // A new set of buffers is made on each construction, and destroyApp sets all three to
        // null. wrapText writes into them directly, so text can only be laid out between
        // construction and destroyApp. Capacity is 1024 characters and 256 segments per message.
        charBuffer = new char[1024];
        charWidths = new int[256];
        lineOffsets = new int[256];
    }

    /** Called when the platform is shutting down the application. */
    public void destroyApp(final boolean unconditional) throws MIDletStateChangeException {
        // The unconditional flag is not consulted and nothing is thrown. Dropping the canvas means
        // a later startApp would build a fresh game rather than resume.
        state = null;
        charBuffer = null;
        charWidths = null;
        lineOffsets = null;
    }

    /** Called when the application is being paused (e.g. incoming interrupt). */
    public void pauseApp() {
        // Pausing only raises the canvas's paused flag. With no canvas, as before the first start
        // or after destroyApp, the call does nothing.
        if (state != null) {
            state.paused = true;
        }
    }

    /** Called when the application should activate or resume. */
    public void startApp() throws MIDletStateChangeException {
        // The first activation creates the canvas and calls startGame with this MIDlet. Every
        // later activation is a resume after pauseApp and only clears paused, so the game in
        // progress continues unchanged.
        if (state == null) {
            state = new MonopolyCanvas();
            state.startGame(this);
        } else {
            state.paused = false;
        }
    }

    /** Destroy the application and tell the platform it has ended. */
    public static void quit() {
        // destroyApp runs before notifyDestroyed, so the canvas and text buffers are released
        // first. Any exception is discarded, including the one raised when instance is already
        // null.
        try {
            instance.destroyApp(true);
            instance.notifyDestroyed();
            instance = null;
        } catch (final Exception e) {}
    }

    /** Route state handling with a temporary return-state override. */
    public static void runInMode(final int newState, final int mode, final boolean unused) {
        // The third parameter is not read. Example: with returnState 5, runInMode(20, 3, false)
        // runs state 20 while returnState is 3, which state 20 passes to computeValue. Afterwards
        // returnState is 5 again, and this restore overwrites any change the nested states made to
        // returnState.
        final MonopolyCanvas canvas = MonopolyCanvas.instance;
        final int previousReturnState = canvas.returnState;
        canvas.returnState = mode;
        handleState(newState);
        canvas.returnState = previousReturnState;
    }

    /** Transition to a new state with a specific return destination. */
    public static void runAt(final int newState, final int mode) {
        // Unlike runInMode, the new return state stays in place after the call. States entered
        // later that read returnState therefore see mode, such as 28 jumping to it or 40 copying
        // it into menuReturnState.
        MonopolyCanvas.instance.returnState = mode;
        handleState(newState);
    }

    /** Central state machine dispatch. Resolves the current player and selected square, applies side-effect setup for the given state, and issues the corresponding player command. */
    public static void handleState(final int newState) {
        // The canvas is reached through MonopolyCanvas.instance, not the MIDlet's state field, so
        // any code can drive transitions once the canvas exists.
        final MonopolyCanvas canvas = MonopolyCanvas.instance;
        Unit unit = null;
        Player2 player = MonopolyCanvas.currentPlayer;
        Player2 owner = null;
        // The current player's pending command is cleared unless returnState is -1. unit and owner
        // describe the square under the current player, and several cases below read them. They
        // stay null when there is no current player or its position is 40 or more.
        if (MonopolyCanvas.currentPlayer != null) {
            if (canvas.returnState != -1) {
                MonopolyCanvas.currentPlayer.resetCommand();
            }
            final int position = MonopolyCanvas.currentPlayer.getPosition();
            if (position < 40) {
                unit = MonopolyCanvas.squares[position];
                owner = unit.getOwner();
            }
        }
        // State 62 keeps the pending key, so input survives re-entering it. States 38, 45 and 62
        // also keep throttleCount, and every other state resets both.
        if (newState != 62) {
            canvas.pendingKey = 0;
        }
        if (newState != 38 && newState != 45 && newState != 62) {
            canvas.throttleCount = 0;
        }
        // Cases 20, 21, 27, 28 and 58 read previousState or related saved fields. The new state is
        // stored before the switch, so a case that calls handleState again overwrites it. The
        // check after the switch uses that to tell whether a nested transition happened.
        final int previousState = MonopolyCanvas.state;
        if (GameMidlet.m_language.equals("USA")) {
            MonopolyCanvas.savedState = MonopolyCanvas.state;
        }
        MonopolyCanvas.state = newState;
        switch (newState) {
            // Collects the ranks already taken into tokenMask, one bit per rank, then gives every
            // player without a rank a free one. Example: players holding ranks 2 and 5 give
            // tokenMask 36 and count 2. The first unranked player then gets claimFreeToken(8), and
            // count becomes 3 before the next one.
            case 2: {
                canvas.turnPlayerIndex = 0;
                canvas.tokenMask = 0;
                int count = 0;
                for (int idx = 0; idx < 8; ++idx) {
                    if (MonopolyCanvas.players[idx] != null) {
                        final int rank = MonopolyCanvas.players[idx].getRank();
                        if (rank >= 0) {
                            canvas.tokenMask |= 1 << rank;
                            ++count;
                        }
                    }
                }
                for (int idx = 0; idx < 8; ++idx) {
                    if (MonopolyCanvas.players[idx] != null && MonopolyCanvas.players[idx].getRank() < 0) {
                        final int rank = canvas.claimFreeToken(10 - count);
                        ++count;
                        MonopolyCanvas.players[idx].setRank(rank);
                    }
                }
                // The order is shuffled by 100 passes of seven adjacent swaps, each decided by the
                // low bit of nextRandom. Empty slots are shuffled too, which is why every turn
                // loop below skips null entries.
                for (int idx = 0; idx < 100; ++idx) {
                    for (int swap = 0; swap < 7; ++swap) {
                        if ((MonopolyCanvas.engine.nextRandom() & 0x1) == 0x0) {
                            final Player2 temp = MonopolyCanvas.players[swap];
                            MonopolyCanvas.players[swap] = MonopolyCanvas.players[swap + 1];
                            MonopolyCanvas.players[swap + 1] = temp;
                        }
                    }
                }
                break;
            }
            // Builds the turn menu on the engine, starting from position 0. Entries 32 and 31
            // appear only for a flying player who can pay strings[78] or holds a card from either
            // deck. 148, 27, 28 and 29 each depend on square counts, a full group, or houses or
            // hotels left. 207, 169 and 30 are always added, and setCommand(0) resets the player's
            // choice.
            case 3: {
                MonopolyCanvas.engine.resetPosition(0);
                MonopolyCanvas.engine.addMessage(-26, 0);
                if (MonopolyCanvas.currentPlayer.isFlying()) {
                    if (MonopolyCanvas.currentPlayer.getBudget() >= Integer.parseInt(MonopolyCanvas.strings[78])) {
                        MonopolyCanvas.engine.addMessage(32, 2);
                    }
                    if (canvas.chanceDeck.isOwner(MonopolyCanvas.currentPlayer) || canvas.communityDeck.isOwner(MonopolyCanvas.currentPlayer)) {
                        MonopolyCanvas.engine.addMessage(31, 1);
                    }
                }
                if (canvas.countSquaresOwnedBy(MonopolyCanvas.currentPlayer) != canvas.countActiveSquares(MonopolyCanvas.currentPlayer)) {
                    MonopolyCanvas.engine.addMessage(148, 23);
                }
                if (canvas.countActiveSquares(MonopolyCanvas.currentPlayer) > 0) {
                    MonopolyCanvas.engine.addMessage(27, 3);
                }
                if (canvas.countSquaresOwnedBy(null) < 40) {
                    MonopolyCanvas.engine.addMessage(28, 4);
                }
                if (canvas.ownsFullGroup(MonopolyCanvas.currentPlayer) && (canvas.houses > 0 || canvas.hotels > 0)) {
                    MonopolyCanvas.engine.addMessage(29, 5);
                }
                MonopolyCanvas.engine.addMessage(207, 68);
                MonopolyCanvas.engine.addMessage(169, 56);
                MonopolyCanvas.engine.addMessage(30, 6);
                MonopolyCanvas.currentPlayer.setCommand(0);
                break;
            }
            // With returnState 0 the turn passes on: the index wraps from 7 to 0 and skips empty
            // and selected slots, so at least one active player must exist. Example: index 6, slot
            // 7 empty, slot 0 selected and slot 1 active give index 1. Any other returnState keeps
            // the same player for another turn.
            case 4: {
                if (canvas.returnState == 0) {
                    do {
                        ++canvas.turnPlayerIndex;
                        if (canvas.turnPlayerIndex == 8) {
                            canvas.turnPlayerIndex = 0;
                        }
                    } while (MonopolyCanvas.players[canvas.turnPlayerIndex] == null || MonopolyCanvas.players[canvas.turnPlayerIndex].isSelected());
                }
                MonopolyCanvas.currentPlayer = MonopolyCanvas.players[canvas.turnPlayerIndex];
                // doublesCount restarts for the new turn. messageArgs 0 to 2 feed %1 to %3 of
                // message 71, and every square's highlight is cleared.
                canvas.doublesCount = 0;
                MonopolyCanvas.messageArgs[0] = MonopolyCanvas.currentPlayer.describe();
                MonopolyCanvas.messageArgs[1] = MonopolyCanvas.strings[14 + MonopolyCanvas.currentPlayer.getRank()];
                MonopolyCanvas.messageArgs[2] = Unit.formatMoney();
                showText(71);
                for (int idx = 0; idx < 40; ++idx) {
                    MonopolyCanvas.squares[idx].setHighlighted(false);
                }
                MonopolyCanvas.engine.resetPosition(0);
                break;
            }
            case 76:
            case 5: {
                // die1 = -1 marks the dice as not yet rolled. Under "USA" the previous roll is
                // kept in savedDie1 and savedDie2 so state 20 can put it back.
                if (GameMidlet.m_language.equals("USA")) {
                    MonopolyCanvas.savedDie1 = canvas.die1;
                    MonopolyCanvas.savedDie2 = canvas.die2;
                }
                canvas.die1 = -1;
                break;
            }
            case 6: {
                // Moves by the sum of both dice, so both must hold a roll before this state is
                // entered.
                MonopolyCanvas.currentPlayer.advancePosition(canvas.die1 + canvas.die2);
                break;
            }
            case 7:
            case 72:
            case 74: {
                // promptShown becomes true only when getAngle returns 38. subState 0 and an
                // emptied engine give these states a fresh start.
                canvas.promptShown = (MonopolyCanvas.currentPlayer.getAngle() == 38);
                canvas.subState = 0;
                MonopolyCanvas.engine.reset();
                break;
            }
            case 9:
            case 73: {
                canvas.promptShown = false;
                break;
            }
            case 8: {
                // Arms a deadline 3000 ms ahead, then credits the integer parsed from strings[62].
                // parseInt throws if that string is not a number.
                canvas.timerDeadline = System.currentTimeMillis() + 3000L;
                showText(84);
                MonopolyCanvas.currentPlayer.addBudget(Integer.parseInt(MonopolyCanvas.strings[62]));
                canvas.promptShown = true;
                break;
            }
            case 11: {
                // count only flags whether any menu entry was added. If the budget covers the
                // square's cost, the entries are 10 and 11; otherwise 27 and 28 when possible,
                // then 11. With no entry at all, message 122 is shown and the state is overwritten
                // with 41. The closing check then finds a changed state, and no command is issued
                // for 11.
                MonopolyCanvas.engine.reset();
                int count = 0;
                if (MonopolyCanvas.currentPlayer.getBudget() >= unit.getCost()) {
                    count = 1;
                    MonopolyCanvas.engine.addMessage(10, 7);
                    MonopolyCanvas.engine.addMessage(11, 8);
                } else {
                    if (canvas.countActiveSquares(MonopolyCanvas.currentPlayer) > 0) {
                        count = 1;
                        MonopolyCanvas.engine.addMessage(27, 3);
                    }
                    if (canvas.countSquaresOwnedBy(null) < 40) {
                        count = 1;
                        MonopolyCanvas.engine.addMessage(28, 4);
                    }
                    if (count != 0) {
                        MonopolyCanvas.engine.addMessage(11, 8);
                    }
                }
                if (count != 0) {
                    Unit unit2 = null;
                    Unit unit3 = null;
                    Unit unit4 = null;
                    Player2 owner2 = null;
                    Player2 owner3 = null;
                    Player2 owner4 = null;
                    int messageId = 63;
                    int matches = 0;
                    // Unused argument slots are set to this empty string, so %-codes never pick up
                    // text left over from an earlier message.
                    final String s = "";
                    // Other owned squares in the same group are recorded in order, up to three,
                    // and each match moves messageId from 63 to 149, 150 or 151. Example: two
                    // owned partners fill unit2/owner2 and unit3/owner3, messageId becomes 150,
                    // and arguments 9 to 11 get the empty string. A fourth match still increments
                    // matches, but no branch stores it, so messageId stays 151.
                    for (int idx = 0; idx < 40; ++idx) {
                        final Unit candidate = MonopolyCanvas.squares[idx];
                        if (candidate != unit && candidate.getGroup() == unit.getGroup() && candidate.getOwner() != null) {
                            switch (matches++) {
                                case 0: {
                                    unit2 = candidate;
                                    owner2 = candidate.getOwner();
                                    messageId = 149;
                                    break;
                                }
                                case 1: {
                                    unit3 = candidate;
                                    owner3 = candidate.getOwner();
                                    messageId = 150;
                                    break;
                                }
                                case 2: {
                                    unit4 = candidate;
                                    owner4 = candidate.getOwner();
                                    messageId = 151;
                                    break;
                                }
                            }
                        }
                    }
                    MonopolyCanvas.messageArgs[0] = unit.getLabel(MonopolyCanvas.currentPlayer);
                    MonopolyCanvas.messageArgs[1] = Unit.formatMoney(unit.getCost());
                    MonopolyCanvas.messageArgs[2] = Unit.formatMoney();
                    MonopolyCanvas.messageArgs[3] = ((owner2 != null) ? owner2.describe() : s);
                    MonopolyCanvas.messageArgs[4] = ((owner2 != null) ? MonopolyCanvas.strings[14 + owner2.getRank()] : s);
                    MonopolyCanvas.messageArgs[5] = ((unit2 != null) ? unit2.getLabel(MonopolyCanvas.currentPlayer) : s);
                    MonopolyCanvas.messageArgs[6] = ((owner3 != null) ? owner3.describe() : s);
                    MonopolyCanvas.messageArgs[7] = ((owner3 != null) ? MonopolyCanvas.strings[14 + owner3.getRank()] : s);
                    MonopolyCanvas.messageArgs[8] = ((unit3 != null) ? unit3.getLabel(MonopolyCanvas.currentPlayer) : s);
                    MonopolyCanvas.messageArgs[9] = ((owner4 != null) ? owner4.describe() : s);
                    MonopolyCanvas.messageArgs[10] = ((owner4 != null) ? MonopolyCanvas.strings[14 + owner4.getRank()] : s);
                    MonopolyCanvas.messageArgs[11] = ((unit4 != null) ? unit4.getLabel(MonopolyCanvas.currentPlayer) : s);
                    showText(messageId);
                    break;
                }
                MonopolyCanvas.messageArgs[0] = MonopolyCanvas.currentPlayer.describe();
                MonopolyCanvas.messageArgs[1] = MonopolyCanvas.strings[14 + MonopolyCanvas.currentPlayer.getRank()];
                MonopolyCanvas.messageArgs[2] = unit.getLabel(MonopolyCanvas.currentPlayer);
                showText(122);
                MonopolyCanvas.state = 41;
                break;
            }
            case 24:
            case 12: {
                // MonopolyCanvas.state already holds newState here, so it tells the two labels
                // apart: with no steps owed, 12 goes to 10 and 24 goes to 6. Otherwise the menu
                // offers 33 when the budget covers getSteps, then 27 and 28 under their own
                // conditions, then 169 and 30.
                if (MonopolyCanvas.currentPlayer.getSteps() == 0) {
                    handleState((MonopolyCanvas.state == 12) ? 10 : 6);
                    break;
                }
                MonopolyCanvas.engine.reset();
                if (MonopolyCanvas.currentPlayer.getBudget() >= MonopolyCanvas.currentPlayer.getSteps()) {
                    MonopolyCanvas.engine.addMessage(33, 9);
                }
                if (canvas.countActiveSquares(MonopolyCanvas.currentPlayer) > 0) {
                    MonopolyCanvas.engine.addMessage(27, 3);
                }
                if (canvas.countSquaresOwnedBy(MonopolyCanvas.currentPlayer) > 0 || !canvas.communityDeck.isOwner(MonopolyCanvas.currentPlayer) || !canvas.chanceDeck.isOwner(MonopolyCanvas.currentPlayer)) {
                    MonopolyCanvas.engine.addMessage(28, 4);
                }
                MonopolyCanvas.engine.addMessage(169, 56);
                MonopolyCanvas.engine.addMessage(30, 6);
                MonopolyCanvas.currentPlayer.setCommand(0);
                break;
            }
            case 13: {
                // subState keeps the drawn card's index so later code refers to the same card, and
                // its text is shown at once.
                canvas.subState = canvas.communityDeck.takeNext();
                showText(canvas.communityDeck.getText(canvas.subState));
                break;
            }
            case 14: {
                canvas.subState = canvas.chanceDeck.takeNext();
                showText(canvas.chanceDeck.getText(canvas.subState));
                // For special cards, applyEffect runs before getResult because Java evaluates
                // arguments left to right, so the return state is read after the effect. The state
                // applyEffect returns is entered through runAt.
                if (canvas.chanceDeck.isSpecial(canvas.subState)) {
                    runAt(canvas.chanceDeck.applyEffect(MonopolyCanvas.currentPlayer, canvas.subState), canvas.chanceDeck.getResult());
                    break;
                }
                break;
            }
            case 15: {
                canvas.play_sound(5);
                MonopolyCanvas.engine.reset();
                // returnState 0 selects message 74, and any other value selects 75.
                showText((canvas.returnState == 0) ? 74 : 75);
                break;
            }
            case 16: {
                MonopolyCanvas.engine.reset();
                // While an auction is running, the square is the one under auctionPlayer;
                // otherwise it is the one under the current player.
                if (MonopolyCanvas.auctionPlayer != null) {
                    canvas.subState = MonopolyCanvas.auctionPlayer.getPosition();
                }
                else {
                    canvas.subState = MonopolyCanvas.currentPlayer.getPosition();
                }
                final Unit unit2 = MonopolyCanvas.squares[canvas.subState];
                MonopolyCanvas.messageArgs[0] = MonopolyCanvas.currentPlayer.describe();
                MonopolyCanvas.messageArgs[1] = MonopolyCanvas.strings[14 + MonopolyCanvas.currentPlayer.getRank()];
                MonopolyCanvas.messageArgs[2] = unit2.getLabel(MonopolyCanvas.currentPlayer);
                // groupCompleted is assigned only for type 9 squares, so for other types it keeps
                // its earlier value. When the square completes a group, strings[64] and
                // strings[69] are shown together, and the '#' between them forces a line break in
                // wrapText.
                if (unit2.getType() == 9 && (canvas.groupCompleted = canvas.completesGroup(MonopolyCanvas.squares[canvas.subState]))) {
                    showScreenText(String.valueOf(MonopolyCanvas.strings[64]) + '#' + MonopolyCanvas.strings[69]);
                    break;
                }
                showText(64);
                break;
            }
            case 17: {
                MonopolyCanvas.messageArgs[0] = MonopolyCanvas.currentPlayer.describe();
                MonopolyCanvas.messageArgs[1] = MonopolyCanvas.strings[14 + MonopolyCanvas.currentPlayer.getRank()];
                showText(65);
                break;
            }
            case 18: {
                MonopolyCanvas.engine.reset();
                // Because of short-circuiting, incrementActions is called only when the dice
                // differ. Doubles show 81, and a non-double shows 82 until the counter reaches 3.
                // That third non-double goes to state 25 instead. Example: a roll of 3 and 5 that
                // moves the counter from 2 to 3 enters 25.
                if (canvas.die1 == canvas.die2 || MonopolyCanvas.currentPlayer.incrementActions() != 3) {
                    showText((canvas.die1 == canvas.die2) ? 81 : 82);
                    break;
                }
                handleState(25);
                break;
            }
            case 19: {
                canvas.promptShown = true;
                canvas.subState = 1;
                MonopolyCanvas.engine.reset();
                break;
            }
            case 20: {
                // The charge comes from computeValue with returnState and the dice sum, so callers
                // set returnState, as runAt and runInMode do, before entering 20. Under "USA" the
                // saved roll replaces the current dice, and savedDie1 = 0 marks it used, so the
                // restore happens once.
                MonopolyCanvas.currentPlayer.attach(owner, unit.computeValue(canvas.returnState, canvas.die1 + canvas.die2));
                if (GameMidlet.m_language.equals("USA") && MonopolyCanvas.savedDie1 != 0) {
                    canvas.die1 = MonopolyCanvas.savedDie1;
                    canvas.die2 = MonopolyCanvas.savedDie2;
                    MonopolyCanvas.savedDie1 = 0;
                }
                // Nothing owed means the turn continues at 10. With no owner, text 72 and the
                // amount are shown, and subState set to 1, only when coming from 9. With an owner,
                // text 73 names that owner and the amount.
                if (MonopolyCanvas.currentPlayer.getSteps() == 0) {
                    handleState(10);
                    break;
                }
                canvas.subState = 0;
                MonopolyCanvas.messageArgs[0] = MonopolyCanvas.currentPlayer.describe();
                MonopolyCanvas.messageArgs[1] = MonopolyCanvas.strings[14 + MonopolyCanvas.currentPlayer.getRank()];
                if (owner == null) {
                    if (previousState == 9) {
                        MonopolyCanvas.messageArgs[2] = Unit.formatMoney(MonopolyCanvas.currentPlayer.getSteps());
                        showText(72);
                        canvas.subState = 1;
                        break;
                    }
                    break;
                }
                else {
                    MonopolyCanvas.messageArgs[2] = owner.describe();
                    MonopolyCanvas.messageArgs[3] = MonopolyCanvas.strings[14 + owner.getRank()];
                    MonopolyCanvas.messageArgs[4] = Unit.formatMoney(MonopolyCanvas.currentPlayer.getSteps());
                    showText(73);
                    break;
                }
            }
            case 21: {
                // Coming back from 26 keeps the engine's cursor where it was; any other entry
                // starts at position 0. State 21 shows hint set 7, while 27 and 28 show set 3.
                if (previousState != 26) {
                    MonopolyCanvas.engine.resetPosition(0);
                }
                Unit.showPhaseHints(7);
                break;
            }
            case 22: {
                MonopolyCanvas.engine.reset();
                showText(83);
                break;
            }
            case 23: {
                MonopolyCanvas.messageArgs[0] = owner.describe();
                MonopolyCanvas.messageArgs[1] = MonopolyCanvas.strings[14 + owner.getRank()];
                showText(76);
                break;
            }
            case 25: {
                // Charges the amount parsed from strings[78], with no creditor, and clears the
                // free flag before showing message 77.
                MonopolyCanvas.currentPlayer.attach(null, Integer.parseInt(MonopolyCanvas.strings[78]));
                MonopolyCanvas.currentPlayer.setFree(false);
                showText(77);
                break;
            }
            case 27: {
                if (previousState != 26) {
                    MonopolyCanvas.engine.resetPosition(0);
                }
                Unit.showPhaseHints(3);
                break;
            }
            case 28: {
                int idx;
                // Looks for a locked square of the current player. If one exists, the state
                // behaves like 27. If none does, it returns at once to returnState, and that
                // nested call issues its own command.
                for (idx = 0; idx < 40; ++idx) {
                    final Unit unit2 = MonopolyCanvas.squares[idx];
                    if (unit2.getOwner() == MonopolyCanvas.currentPlayer && unit2.isLocked()) {
                        break;
                    }
                }
                if (idx < 40) {
                    if (previousState != 26) {
                        MonopolyCanvas.engine.resetPosition(0);
                    }
                    Unit.showPhaseHints(3);
                    break;
                }
                MonopolyCanvas.engine.resetPosition(0);
                handleState(canvas.returnState);
                break;
            }
            case 30: {
                // Shows chance card text 11 under header -109. When the budget covers getSteps,
                // only 184 is offered; otherwise 27 and 28 are offered when available.
                showText(canvas.chanceDeck.getText(11));
                MonopolyCanvas.engine.addMessage(-109, 24);
                if (MonopolyCanvas.currentPlayer.getBudget() >= MonopolyCanvas.currentPlayer.getSteps()) {
                    MonopolyCanvas.engine.addMessage(184, 2);
                    break;
                }
                if (canvas.countActiveSquares(MonopolyCanvas.currentPlayer) > 0) {
                    MonopolyCanvas.engine.addMessage(27, 3);
                }
                if (canvas.countSquaresOwnedBy(MonopolyCanvas.currentPlayer) > 0) {
                    MonopolyCanvas.engine.addMessage(28, 4);
                    break;
                }
                break;
            }
            case 31: {
                // States 31, 32 and 33 form one chain through fall-through. 31 records the amount
                // from returnState and the current player as creditor, 32 passes the turn on and
                // charges the next player, and 33 settles. Example: returnState 50 with player A
                // gives pendingAmount 50, and B becomes current, owing A 50. B goes to 63 if its
                // budget reaches 50; otherwise B sees the sell options and message 110.
                canvas.pendingAmount = canvas.returnState;
                MonopolyCanvas.auctionOwner = MonopolyCanvas.currentPlayer;
            }
            // falls through: pass the debt on to the next active player
            case 32: {
                MonopolyCanvas.engine.reset();
                do {
                    ++canvas.turnPlayerIndex;
                    if (canvas.turnPlayerIndex == 8) {
                        canvas.turnPlayerIndex = 0;
                    }
                } while (MonopolyCanvas.players[canvas.turnPlayerIndex] == null || MonopolyCanvas.players[canvas.turnPlayerIndex].isSelected());
                MonopolyCanvas.currentPlayer = MonopolyCanvas.players[canvas.turnPlayerIndex];
                MonopolyCanvas.currentPlayer.attach(MonopolyCanvas.auctionOwner, canvas.pendingAmount);
            }
            // falls through: settle the debt for the new current player
            case 33: {
                // When the walk comes back to the creditor, every other active player has been
                // charged, so the creditor field is cleared and play continues at 10. Both runAt
                // calls leave 32 as returnState, the state that moves the charge on to the next
                // player.
                if (MonopolyCanvas.currentPlayer == MonopolyCanvas.auctionOwner) {
                    MonopolyCanvas.auctionOwner = null;
                    handleState(10);
                    break;
                }
                if (canvas.canPurchaseCurrent()) {
                    runAt(40, 32);
                    break;
                }
                if (MonopolyCanvas.currentPlayer.getBudget() >= canvas.pendingAmount) {
                    runAt(63, 32);
                    break;
                }
                if (canvas.countActiveSquares(MonopolyCanvas.currentPlayer) > 0) {
                    MonopolyCanvas.engine.addMessage(27, 3);
                }
                if (canvas.countSquaresOwnedBy(null) < 40) {
                    MonopolyCanvas.engine.addMessage(28, 4);
                }
                MonopolyCanvas.messageArgs[0] = MonopolyCanvas.currentPlayer.describe();
                MonopolyCanvas.messageArgs[1] = MonopolyCanvas.strings[14 + MonopolyCanvas.currentPlayer.getRank()];
                MonopolyCanvas.messageArgs[2] = MonopolyCanvas.auctionOwner.describe();
                MonopolyCanvas.messageArgs[3] = MonopolyCanvas.strings[14 + MonopolyCanvas.auctionOwner.getRank()];
                showText(110);
                break;
            }
            case 34: {
                canvas.subState = 3;
                MonopolyCanvas.engine.resetPosition(0);
                canvas.stepCount = 0;
                Unit.showTurnHints();
                break;
            }
            case 35: {
                // Opens an auction for the square under the current player, which is kept as
                // auctionPlayer. The turn index is saved for state 39, and the bid and bidder are
                // cleared. Each player's pending value gets minus its totalWorth added, and state
                // 36 compares that value with the bid through addPending(0).
                MonopolyCanvas.auctionPlayer = MonopolyCanvas.currentPlayer;
                canvas.savedPosition = canvas.turnPlayerIndex;
                canvas.pendingAmount = 0;
                canvas.bidAmount = 0;
                MonopolyCanvas.highestBidder = null;
                for (int idx = 0; idx < 8; ++idx) {
                    if (MonopolyCanvas.players[idx] != null) {
                        MonopolyCanvas.players[idx].addPending(-MonopolyCanvas.players[idx].totalWorth());
                    }
                }
                handleState(36);
                break;
            }
            case 36: {
                int count = 0;
                // A player is eligible when present, not selected, its pending value is above the
                // current bid, and it is not already the highest bidder. With none left, the
                // auction closes in 37. Because count is at least 1, the walk that follows is sure
                // to stop on an eligible player.
                for (int idx = 0; idx < 8; ++idx) {
                    if (MonopolyCanvas.players[idx] != null && !MonopolyCanvas.players[idx].isSelected() && MonopolyCanvas.players[idx].addPending(0) > canvas.pendingAmount && MonopolyCanvas.players[idx] != MonopolyCanvas.highestBidder) {
                        ++count;
                    }
                }
                if (count == 0) {
                    handleState(37);
                    break;
                }
                do {
                    ++canvas.turnPlayerIndex;
                    if (canvas.turnPlayerIndex == 8) {
                        canvas.turnPlayerIndex = 0;
                    }
                } while (MonopolyCanvas.players[canvas.turnPlayerIndex] == null || MonopolyCanvas.players[canvas.turnPlayerIndex].isSelected() || MonopolyCanvas.players[canvas.turnPlayerIndex].addPending(0) <= canvas.pendingAmount || MonopolyCanvas.players[canvas.turnPlayerIndex] == MonopolyCanvas.highestBidder);
                MonopolyCanvas.currentPlayer = MonopolyCanvas.players[canvas.turnPlayerIndex];
                MonopolyCanvas.currentPlayer.resetCommand();
                MonopolyCanvas.messageArgs[0] = MonopolyCanvas.currentPlayer.describe();
                MonopolyCanvas.messageArgs[1] = MonopolyCanvas.strings[14 + MonopolyCanvas.currentPlayer.getRank()];
                MonopolyCanvas.messageArgs[2] = MonopolyCanvas.squares[MonopolyCanvas.auctionPlayer.getPosition()].getLabel(MonopolyCanvas.currentPlayer);
                // Once a bid exists, the prompt names the leader and the amount, and 115 is added
                // only when more than two players are eligible. Before any bid, the prompt uses
                // -113, 115 and 117.
                if (MonopolyCanvas.highestBidder != null) {
                    MonopolyCanvas.engine.addMessage(-114, 26);
                    if (count > 2) {
                        MonopolyCanvas.engine.addMessage(115, 27);
                    }
                    MonopolyCanvas.engine.addMessage(116, 28);
                    MonopolyCanvas.messageArgs[3] = MonopolyCanvas.highestBidder.describe();
                    MonopolyCanvas.messageArgs[4] = MonopolyCanvas.strings[14 + MonopolyCanvas.highestBidder.getRank()];
                    MonopolyCanvas.messageArgs[5] = Unit.formatMoney(canvas.pendingAmount);
                    showText(118);
                    break;
                }
                MonopolyCanvas.engine.addMessage(-113, 26);
                MonopolyCanvas.engine.addMessage(115, 27);
                showText(117);
                break;
            }
            case 37: {
                // The highest bidder pays if its budget reaches the bid, takes the square, and
                // sees the purchase text through state 16 with 39 as return state. Otherwise the
                // bid becomes a debt and only the sell option -27 is offered. With no bidder, play
                // continues at 10, and bidAmount is cleared in every branch.
                if (MonopolyCanvas.highestBidder != null) {
                    MonopolyCanvas.currentPlayer = MonopolyCanvas.highestBidder;
                    final Unit unit2 = MonopolyCanvas.squares[MonopolyCanvas.auctionPlayer.getPosition()];
                    if (MonopolyCanvas.currentPlayer.getBudget() >= canvas.pendingAmount) {
                        MonopolyCanvas.currentPlayer.addBudget(-canvas.pendingAmount);
                        MonopolyCanvas.currentPlayer.attach(null, 0);
                        unit2.setOwner(MonopolyCanvas.currentPlayer);
                        runAt(16, 39);
                    }
                    else {
                        MonopolyCanvas.currentPlayer.resetCommand();
                        MonopolyCanvas.currentPlayer.attach(null, canvas.pendingAmount);
                        MonopolyCanvas.engine.addMessage(-27, 3);
                        MonopolyCanvas.messageArgs[0] = MonopolyCanvas.currentPlayer.describe();
                        MonopolyCanvas.messageArgs[1] = MonopolyCanvas.strings[14 + MonopolyCanvas.currentPlayer.getRank()];
                        MonopolyCanvas.messageArgs[2] = Unit.formatMoney(canvas.pendingAmount);
                        MonopolyCanvas.messageArgs[3] = unit2.getLabel(MonopolyCanvas.currentPlayer);
                        showText(120);
                    }
                }
                else {
                    handleState(10);
                }
                canvas.bidAmount = 0;
                break;
            }
            case 38: {
                MonopolyCanvas.engine.addMessage(-35, 26);
                MonopolyCanvas.messageArgs[0] = MonopolyCanvas.currentPlayer.describe();
                MonopolyCanvas.messageArgs[1] = MonopolyCanvas.strings[14 + MonopolyCanvas.currentPlayer.getRank()];
                MonopolyCanvas.messageArgs[2] = Unit.formatMoney(canvas.bidAmount);
                showText(119);
                break;
            }
            case 39: {
                // Hands the turn back to the player on whose square the auction ran and restores
                // the saved index. resumeState picks the next state, which is 58 during a
                // bankruptcy sale.
                MonopolyCanvas.currentPlayer = MonopolyCanvas.auctionPlayer;
                canvas.turnPlayerIndex = canvas.savedPosition;
                MonopolyCanvas.auctionPlayer = null;
                handleState(canvas.resumeState);
                break;
            }
            case 40: {
                // menuReturnState keeps returnState for state 58, which returns there after the
                // last square is sold. A non-null parent receives the whole budget, except under
                // "USA" when the parent is the player itself. Example: budget 120 and parent C
                // give C 120 more and leave the player at 0. Being selected removes the player
                // from every turn and bidding loop.
                canvas.menuReturnState = canvas.returnState;
                MonopolyCanvas.bankruptPlayer = MonopolyCanvas.currentPlayer;
                boolean bankAllowed = true;
                if (GameMidlet.m_language.equals("USA") && MonopolyCanvas.currentPlayer.getParent() == MonopolyCanvas.currentPlayer) {
                    bankAllowed = false;
                }
                if (MonopolyCanvas.currentPlayer.getParent() != null && bankAllowed) {
                    MonopolyCanvas.currentPlayer.getParent().addBudget(MonopolyCanvas.currentPlayer.getBudget());
                    MonopolyCanvas.currentPlayer.addBudget(-MonopolyCanvas.currentPlayer.getBudget());
                }
                MonopolyCanvas.currentPlayer.setSelected(true);
                MonopolyCanvas.messageArgs[0] = MonopolyCanvas.currentPlayer.describe();
                MonopolyCanvas.messageArgs[1] = MonopolyCanvas.strings[14 + MonopolyCanvas.currentPlayer.getRank()];
                showText(121);
                break;
            }
            case 42: {
                canvas.play_sound(9);
                canvas.pendingKey = 0;
                Unit.resetStore();
                MonopolyCanvas.engine.reset();
                // Final scoring. Selected players get turnOrder - 100 as their pending score and a
                // zero budget, and are unselected. The others get their totalWorth added, and the
                // result is also copied into budget.
                for (int idx = 0; idx < 8; ++idx) {
                    final Player2 temp = MonopolyCanvas.players[idx];
                    if (temp != null) {
                        temp.clearPending();
                        if (temp.isSelected()) {
                            temp.addPending(temp.turnOrder - 100);
                            temp.budget = 0;
                            temp.setSelected(false);
                        }
                        else {
                            temp.budget = temp.addPending(temp.totalWorth());
                        }
                    }
                }
                // Exchange sort into descending score, with null slots moved to the end. Example:
                // scores [30, empty, 80] become [80, empty, 30] when slot 0 is compared with slot
                // 2, then [80, 30, empty] when slot 1 takes slot 2.
                for (int idx = 0; idx < 7; ++idx) {
                    for (int idx2 = idx + 1; idx2 < 8; ++idx2) {
                        if ((MonopolyCanvas.players[idx] != null && MonopolyCanvas.players[idx2] != null && MonopolyCanvas.players[idx2].addPending(0) > MonopolyCanvas.players[idx].addPending(0)) || (MonopolyCanvas.players[idx] == null && MonopolyCanvas.players[idx2] != null)) {
                            final Player2 temp = MonopolyCanvas.players[idx2];
                            MonopolyCanvas.players[idx2] = MonopolyCanvas.players[idx];
                            MonopolyCanvas.players[idx] = temp;
                        }
                    }
                }
                // gameMode picks the result message, and any value other than 50, 51 or 52 leaves
                // messageId at 0. players[0] is the top score after the sort. Clearing
                // currentPlayer skips the closing issueCommand.
                int messageId = 0;
                switch (canvas.gameMode) {
                    case 50: {
                        messageId = 123;
                        break;
                    }
                    case 51: {
                        messageId = 162;
                        break;
                    }
                    case 52: {
                        messageId = 161;
                        break;
                    }
                }
                MonopolyCanvas.messageArgs[0] = MonopolyCanvas.players[0].describe();
                MonopolyCanvas.messageArgs[1] = MonopolyCanvas.strings[14 + MonopolyCanvas.players[0].getRank()];
                MonopolyCanvas.messageArgs[2] = Integer.toString(MonopolyCanvas.players[0].addPending(0));
                showText(messageId);
                MonopolyCanvas.currentPlayer = null;
                break;
            }
            case 43: {
                // A saved return state of 0 or more becomes current, and -1 marks it used. States
                // 44, 56 and 57 do the same.
                if (canvas.savedReturnState >= 0) {
                    canvas.returnState = canvas.savedReturnState;
                    canvas.savedReturnState = -1;
                }
                MonopolyCanvas.engine.resetPosition(0);
                canvas.groupCompleted = false;
                // queuedActions holds two lists of (code, value) pairs: the left side from index 0
                // and the right side from index 64, each ended by a 0 code. Writing 0 at both
                // starts empties both offers.
                canvas.queuedActions[64] = 0;
                canvas.queuedActions[0] = 0;
                canvas.subState = 4;
                canvas.stepCount = 0;
                Unit.showTurnHints();
                MonopolyCanvas.engine.setPanelSide(false, true);
                MonopolyCanvas.engine.setPanelSide(true, true);
                break;
            }
            case 44: {
                if (canvas.savedReturnState >= 0) {
                    canvas.returnState = canvas.savedReturnState;
                    canvas.savedReturnState = -1;
                }
                MonopolyCanvas.engine.resetPosition(0);
                MonopolyCanvas.engine.setPanelSide(MonopolyCanvas.engine.isLeftPanel(), true);
                Unit.showTurnHints(MonopolyCanvas.engine.isLeftPanel());
                // When party B is A's parent, the right-side list must hold a code 4 entry
                // carrying A's getSteps. The scan stops at an existing 4 or at the terminator, and
                // only in the second case is the entry appended with a new terminator after it.
                // Example: pairs [3, 20, 0] from index 64 end up with 4 at 66, the steps at 67 and
                // 0 at 68.
                if (MonopolyCanvas.tradePartyB == MonopolyCanvas.tradePartyA.getParent()) {
                    int idx = 64;
                    while (canvas.queuedActions[idx] != 0 && canvas.queuedActions[idx] != 4) {
                        idx += 2;
                    }
                    if (canvas.queuedActions[idx] == 0) {
                        canvas.queuedActions[idx] = 4;
                        canvas.queuedActions[idx + 1] = MonopolyCanvas.tradePartyA.getSteps();
                        canvas.queuedActions[idx + 2] = 0;
                    }
                }
                break;
            }
            case 45: {
                MonopolyCanvas.engine.resetPosition(0);
                MonopolyCanvas.engine.addMessage(-35, 39);
                // Finds or appends the code 3 money entry on the side the engine's panel selects,
                // starting a new one at 0. Message 135 shows its amount.
                int idx = MonopolyCanvas.engine.isLeftPanel() ? 0 : 64;
                while (canvas.queuedActions[idx] != 0 && canvas.queuedActions[idx] != 3) {
                    idx += 2;
                }
                if (canvas.queuedActions[idx] == 0) {
                    canvas.queuedActions[idx] = 3;
                    canvas.queuedActions[idx + 1] = 0;
                    canvas.queuedActions[idx + 2] = 0;
                }
                MonopolyCanvas.messageArgs[0] = Unit.formatMoney(canvas.queuedActions[idx + 1]);
                showText(135);
                break;
            }
            case 46: {
                MonopolyCanvas.engine.resetPosition(0);
                MonopolyCanvas.engine.addMessage(-130, 39);
                MonopolyCanvas.engine.addMessage(57, 10);
                // tradeBalance starts as A's totalWorth and tradeCount as B's. A code 3 amount in
                // A's list moves value from A to B, and one in B's list moves it the other way. A
                // code 1 entry names a square, and a locked one lowers the receiving side by
                // getStat(10). Example: 500 and 300, A offers 100, B offers a locked square with
                // stat 80: balance 320, count 400.
                canvas.tradeBalance = MonopolyCanvas.tradePartyA.totalWorth();
                canvas.tradeCount = MonopolyCanvas.tradePartyB.totalWorth();
                for (int idx = 0; canvas.queuedActions[idx] != 0; idx += 2) {
                    if (canvas.queuedActions[idx] == 3) {
                        canvas.tradeBalance -= canvas.queuedActions[idx + 1];
                        canvas.tradeCount += canvas.queuedActions[idx + 1];
                    }
                    if (canvas.queuedActions[idx] == 1 && MonopolyCanvas.squares[canvas.queuedActions[idx + 1]].isLocked()) {
                        canvas.tradeCount -= MonopolyCanvas.squares[canvas.queuedActions[idx + 1]].getStat(10);
                    }
                }
                for (int idx = 64; canvas.queuedActions[idx] != 0; idx += 2) {
                    if (canvas.queuedActions[idx] == 3) {
                        canvas.tradeBalance += canvas.queuedActions[idx + 1];
                        canvas.tradeCount -= canvas.queuedActions[idx + 1];
                    }
                    if (canvas.queuedActions[idx] == 1 && MonopolyCanvas.squares[canvas.queuedActions[idx + 1]].isLocked()) {
                        canvas.tradeBalance -= MonopolyCanvas.squares[canvas.queuedActions[idx + 1]].getStat(10);
                    }
                }
                break;
            }
            case 47: {
                MonopolyCanvas.engine.resetPosition(0);
                MonopolyCanvas.engine.addMessage(-131, 39);
                MonopolyCanvas.engine.addMessage(57, 10);
                break;
            }
            case 48: {
                // Message 139 always names the current party first and the other second.
                if (MonopolyCanvas.currentPlayer == MonopolyCanvas.tradePartyA) {
                    MonopolyCanvas.messageArgs[0] = MonopolyCanvas.tradePartyA.describe();
                    MonopolyCanvas.messageArgs[1] = MonopolyCanvas.strings[14 + MonopolyCanvas.tradePartyA.getRank()];
                    MonopolyCanvas.messageArgs[2] = MonopolyCanvas.tradePartyB.describe();
                    MonopolyCanvas.messageArgs[3] = MonopolyCanvas.strings[14 + MonopolyCanvas.tradePartyB.getRank()];
                    showText(139);
                    break;
                }
                MonopolyCanvas.messageArgs[0] = MonopolyCanvas.tradePartyB.describe();
                MonopolyCanvas.messageArgs[1] = MonopolyCanvas.strings[14 + MonopolyCanvas.tradePartyB.getRank()];
                MonopolyCanvas.messageArgs[2] = MonopolyCanvas.tradePartyA.describe();
                MonopolyCanvas.messageArgs[3] = MonopolyCanvas.strings[14 + MonopolyCanvas.tradePartyA.getRank()];
                showText(139);
                break;
            }
            case 49:
            case 50: {
                MonopolyCanvas.messageArgs[0] = MonopolyCanvas.tradePartyA.describe();
                MonopolyCanvas.messageArgs[1] = MonopolyCanvas.strings[14 + MonopolyCanvas.tradePartyA.getRank()];
                MonopolyCanvas.messageArgs[2] = MonopolyCanvas.tradePartyB.describe();
                MonopolyCanvas.messageArgs[3] = MonopolyCanvas.strings[14 + MonopolyCanvas.tradePartyB.getRank()];
                showText((MonopolyCanvas.state == 49) ? 140 : 141);
                break;
            }
            case 51: {
                // Options depend on tradeCount and tradeBalance. Entry 24 needs a count of at
                // least 2 and a positive balance. Entry 25 needs a count below 8, preceded by 9
                // when the balance is positive. Entry 36 needs a positive count. Example: count 0
                // and balance 5 give entries 9 and 25 and the text strings[177], "##",
                // strings[176]. Clearing currentPlayer means no command is issued afterwards.
                MonopolyCanvas.messageArgs[0] = "";
                MonopolyCanvas.currentPlayer = null;
                MonopolyCanvas.engine.reset();
                if (canvas.tradeCount >= 2 && canvas.tradeBalance > 0) {
                    MonopolyCanvas.engine.addMessage(24, 41);
                    MonopolyCanvas.messageArgs[0] += MonopolyCanvas.strings[175];
                }
                if (canvas.tradeCount < 8) {
                    if (canvas.tradeBalance > 0) {
                        MonopolyCanvas.engine.addMessage(9, 44);
                        if (MonopolyCanvas.messageArgs[0] != "") {
                            MonopolyCanvas.messageArgs[0] += "##";
                        }
                        MonopolyCanvas.messageArgs[0] += MonopolyCanvas.strings[177];
                    }
                    if (MonopolyCanvas.messageArgs[0] != "") {
                        MonopolyCanvas.messageArgs[0] += "##";
                    }
                    MonopolyCanvas.engine.addMessage(25, 40);
                    MonopolyCanvas.messageArgs[0] += MonopolyCanvas.strings[176];
                }
                if (canvas.tradeCount > 0) {
                    MonopolyCanvas.engine.addMessage(36, 42);
                    MonopolyCanvas.messageArgs[0] += "##" + MonopolyCanvas.strings[178];
                }
                showScreenText(MonopolyCanvas.messageArgs[0]);
                break;
            }
            case 52: {
                MonopolyCanvas.messageArgs[0] = canvas.playerName;
                showText(13);
                MonopolyCanvas.engine.reset();
                // Offers every token rank from 0 to 9 that no player holds, as string 14 + rank
                // with code 100 + rank, then entry 34.
                for (int idx = 0; idx < 10; ++idx) {
                    boolean free = true;
                    for (int idx2 = 0; idx2 < 8; ++idx2) {
                        if (MonopolyCanvas.players[idx2] != null && MonopolyCanvas.players[idx2].getRank() == idx) {
                            free = false;
                            break;
                        }
                    }
                    if (free) {
                        MonopolyCanvas.engine.addMessage(14 + idx, 100 + idx);
                    }
                }
                MonopolyCanvas.engine.addMessage(34, 10);
                break;
            }
            case 53: {
                MonopolyCanvas.engine.reset();
                // Here returnState serves as an index into players, so it must be 0 to 7 and name
                // a filled slot.
                MonopolyCanvas.messageArgs[0] = MonopolyCanvas.players[canvas.returnState].describe();
                if (MonopolyCanvas.players[canvas.returnState].isHuman()) {
                    MonopolyCanvas.messageArgs[1] = MonopolyCanvas.strings[14 + MonopolyCanvas.players[canvas.returnState].getRank()];
                    showText(143);
                    break;
                }
                showText(144);
                break;
            }
            case 54: {
                canvas.subState = 6;
                MonopolyCanvas.engine.addMessage(-57, 10);
                if (canvas.tradeCount > 0) {
                    MonopolyCanvas.engine.addMessage(58, 45);
                    break;
                }
                break;
            }
            case 55: {
                MonopolyCanvas.engine.reset();
                MonopolyCanvas.messageArgs[0] = canvas.playerName;
                showText(59);
                break;
            }
            case 56: {
                // A party left with a negative budget becomes current, sees the shortfall in
                // message 147, and is charged it with no creditor; a budget of -40 charges 40.
                // Otherwise the first highlighted square it owns is offered at getStat(8), with
                // its index kept in pendingAmount, and buying appears only if affordable. With
                // nothing highlighted, 56 moves on to 57.
                if (canvas.savedReturnState >= 0) {
                    canvas.returnState = canvas.savedReturnState;
                    canvas.savedReturnState = -1;
                }
                if (MonopolyCanvas.tradePartyA.getBudget() < 0) {
                    MonopolyCanvas.currentPlayer = MonopolyCanvas.tradePartyA;
                    MonopolyCanvas.engine.addMessage(-27, 3);
                    MonopolyCanvas.messageArgs[0] = MonopolyCanvas.currentPlayer.describe();
                    MonopolyCanvas.messageArgs[1] = MonopolyCanvas.strings[14 + MonopolyCanvas.currentPlayer.getRank()];
                    MonopolyCanvas.messageArgs[2] = Unit.formatMoney(-MonopolyCanvas.tradePartyA.getBudget());
                    showText(147);
                    MonopolyCanvas.tradePartyA.attach(null, -MonopolyCanvas.tradePartyA.getBudget());
                    break;
                }
                int idx;
                for (idx = 0; idx < 40; ++idx) {
                    unit = MonopolyCanvas.squares[idx];
                    if (unit.getOwner() == MonopolyCanvas.tradePartyA && unit.highlighted) {
                        break;
                    }
                }
                if (idx == 40) {
                    handleState(57);
                    break;
                }
                canvas.pendingAmount = idx;
                MonopolyCanvas.currentPlayer = MonopolyCanvas.tradePartyA;
                MonopolyCanvas.messageArgs[0] = MonopolyCanvas.tradePartyA.describe();
                MonopolyCanvas.messageArgs[1] = MonopolyCanvas.strings[14 + MonopolyCanvas.tradePartyA.getRank()];
                MonopolyCanvas.messageArgs[2] = unit.getLabel(MonopolyCanvas.currentPlayer);
                MonopolyCanvas.messageArgs[3] = Unit.formatMoney(unit.getStat(8));
                showText(145);
                if (MonopolyCanvas.tradePartyA.getBudget() >= unit.getStat(8)) {
                    MonopolyCanvas.engine.addMessage(-10, 46);
                }
                else {
                    MonopolyCanvas.engine.addMessage(-27, 3);
                }
                MonopolyCanvas.engine.addMessage(11, 47);
                break;
            }
            case 57: {
                if (canvas.savedReturnState >= 0) {
                    canvas.returnState = canvas.savedReturnState;
                    canvas.savedReturnState = -1;
                }
                if (MonopolyCanvas.tradePartyB.getBudget() < 0) {
                    MonopolyCanvas.currentPlayer = MonopolyCanvas.tradePartyB;
                    MonopolyCanvas.engine.addMessage(-27, 3);
                    MonopolyCanvas.messageArgs[0] = MonopolyCanvas.currentPlayer.describe();
                    MonopolyCanvas.messageArgs[1] = MonopolyCanvas.strings[14 + MonopolyCanvas.currentPlayer.getRank()];
                    MonopolyCanvas.messageArgs[2] = Unit.formatMoney(-MonopolyCanvas.tradePartyB.getBudget());
                    showText(147);
                    MonopolyCanvas.tradePartyB.attach(null, -MonopolyCanvas.tradePartyB.getBudget());
                    break;
                }
                int idx;
                for (idx = 0; idx < 40; ++idx) {
                    unit = MonopolyCanvas.squares[idx];
                    if (unit.getOwner() == MonopolyCanvas.tradePartyB && unit.highlighted) {
                        break;
                    }
                }
                if (idx == 40) {
                    // When party B has nothing left to settle either, party A becomes current
                    // again and play returns to returnState.
                    MonopolyCanvas.currentPlayer = MonopolyCanvas.tradePartyA;
                    handleState(canvas.returnState);
                    break;
                }
                canvas.pendingAmount = idx;
                MonopolyCanvas.currentPlayer = MonopolyCanvas.tradePartyB;
                MonopolyCanvas.messageArgs[0] = MonopolyCanvas.tradePartyB.describe();
                MonopolyCanvas.messageArgs[1] = MonopolyCanvas.strings[14 + MonopolyCanvas.tradePartyB.getRank()];
                MonopolyCanvas.messageArgs[2] = unit.getLabel(MonopolyCanvas.currentPlayer);
                MonopolyCanvas.messageArgs[3] = Unit.formatMoney(unit.getStat(8));
                showText(145);
                if (MonopolyCanvas.tradePartyB.getBudget() >= unit.getStat(8)) {
                    MonopolyCanvas.engine.addMessage(-10, 46);
                }
                else {
                    MonopolyCanvas.engine.addMessage(-27, 3);
                }
                MonopolyCanvas.engine.addMessage(11, 47);
                break;
            }
            case 58: {
                int idx;
                // Each pass sells one square. The first square still owned by the bankrupt player
                // is unlocked, the player is moved onto it by the difference in positions, and an
                // auction starts with 58 as resumeState. State 39 then comes back here. Example:
                // position 12 and square 5 give advancePosition(-7). idx reaches 40 only when
                // nothing is left, and play then returns to menuReturnState.
                for (idx = 0; idx < 40; ++idx) {
                    final Unit unit2 = MonopolyCanvas.squares[idx];
                    if (unit2.getOwner() == MonopolyCanvas.bankruptPlayer) {
                        unit2.setLocked(false);
                        MonopolyCanvas.currentPlayer = MonopolyCanvas.bankruptPlayer;
                        MonopolyCanvas.currentPlayer.advancePosition(idx - MonopolyCanvas.currentPlayer.getPosition());
                        canvas.resumeState = 58;
                        handleState(35);
                        break;
                    }
                }
                if (idx == 40) {
                    MonopolyCanvas.currentPlayer = MonopolyCanvas.bankruptPlayer;
                    handleState(canvas.menuReturnState);
                    break;
                }
                break;
            }
            case 59: {
                showText(152);
                break;
            }
            case 60: {
                showText(153);
                MonopolyCanvas.engine.addMessage(-154, 48);
                MonopolyCanvas.engine.addMessage(155, 49);
                break;
            }
            case 61: {
                showText(156);
                MonopolyCanvas.engine.addMessage(-157, 50);
                MonopolyCanvas.engine.addMessage(158, 51);
                MonopolyCanvas.engine.addMessage(159, 52);
                break;
            }
            case 62: {
                MonopolyCanvas.engine.addMessage(-35, 26);
                MonopolyCanvas.messageArgs[0] = String.valueOf(canvas.bidAmount);
                showText(160);
                break;
            }
            case 63: {
                canvas.bidAmount = MonopolyCanvas.currentPlayer.getSteps();
                break;
            }
            case 64: {
                showText(164);
                break;
            }
            case 65: {
                MonopolyCanvas.engine.reset();
                showText(166);
                break;
            }
            case 66: {
                MonopolyCanvas.engine.addMessage(-167, 54);
                MonopolyCanvas.engine.addMessage(207, 68);
                MonopolyCanvas.engine.addMessage(165, 53);
                MonopolyCanvas.engine.addMessage(168, 55);
                break;
            }
            case 67: {
                showText(170);
                MonopolyCanvas.engine.addMessage(-11, 58);
                MonopolyCanvas.engine.addMessage(10, 57);
                break;
            }
            case 68: {
                showText(173);
                break;
            }
            case 69: {
                showText(174);
                MonopolyCanvas.engine.reset();
                break;
            }
            case 70: {
                showText(183);
                break;
            }
            case 71: {
                MonopolyCanvas.engine.requestRepaint();
                canvas.pendingKey = 0;
                break;
            }
            case 75: {
                showText(211);
                canvas.promptShown = false;
                break;
            }
            case 77: {
                // count starts at -1, so it ends as the number of other players. For example, 4
                // players and an eachPlayerAmount of 50 give 150.
                int count = -1;
                for (int idx = 0; idx < 8; ++idx) {
                    if (MonopolyCanvas.players[idx] != null) {
                        ++count;
                    }
                }
                final int amount = count * Deck.eachPlayerAmount;
                // The payer is attached to itself with the full amount. Bankruptcy follows (40,
                // returning to 10) if canPurchaseCurrent holds or a computer player's totalWorth
                // is below the amount. If the budget covers it, text 212 is shown and returnState
                // 78 pays the others one by one. Otherwise the sell menu of state 12 is built and
                // returnState becomes 0.
                MonopolyCanvas.currentPlayer.attach(MonopolyCanvas.currentPlayer, amount);
                if (canvas.canPurchaseCurrent() || (!MonopolyCanvas.currentPlayer.isHuman() && MonopolyCanvas.currentPlayer.totalWorth() < amount)) {
                    runAt(40, 10);
                    break;
                }
                MonopolyCanvas.messageArgs[0] = Unit.formatMoney(Deck.eachPlayerAmount);
                MonopolyCanvas.messageArgs[1] = Unit.formatMoney(amount);
                if (MonopolyCanvas.currentPlayer.getBudget() >= amount) {
                    showText(212);
                    canvas.returnState = 78;
                    break;
                }
                showText(213);
                MonopolyCanvas.engine.reset();
                if (MonopolyCanvas.currentPlayer.getBudget() >= MonopolyCanvas.currentPlayer.getSteps()) {
                    MonopolyCanvas.engine.addMessage(33, 9);
                }
                if (canvas.countActiveSquares(MonopolyCanvas.currentPlayer) > 0) {
                    MonopolyCanvas.engine.addMessage(27, 3);
                }
                if (canvas.countSquaresOwnedBy(MonopolyCanvas.currentPlayer) > 0 || !canvas.communityDeck.isOwner(MonopolyCanvas.currentPlayer) || !canvas.chanceDeck.isOwner(MonopolyCanvas.currentPlayer)) {
                    MonopolyCanvas.engine.addMessage(28, 4);
                }
                MonopolyCanvas.engine.addMessage(169, 56);
                MonopolyCanvas.engine.addMessage(30, 6);
                MonopolyCanvas.currentPlayer.setCommand(0);
                canvas.returnState = 0;
                break;
            }
            case 78: {
                int count = 0;
                int index;
                // Finds the slot holding getParent(), then the next filled slot after it, wrapping
                // at 8. If that slot is another player, the payer is charged toward it and 78 is
                // stored as returnState so the walk goes on. When the walk reaches the payer's own
                // slot, the charge is cleared and play moves to 10.
                for (index = 0; MonopolyCanvas.players[index] != MonopolyCanvas.currentPlayer.getParent(); ++index) {}
                do {
                    ++index;
                    if (index == 8) {
                        index = 0;
                    }
                } while (MonopolyCanvas.players[index] == null);
                if (MonopolyCanvas.players[index] != MonopolyCanvas.currentPlayer) {
                    MonopolyCanvas.currentPlayer.attach(MonopolyCanvas.players[index], Deck.eachPlayerAmount);
                    canvas.returnState = MonopolyCanvas.state;
                    break;
                }
                MonopolyCanvas.currentPlayer.attach(null, 0);
                handleState(10);
                break;
            }
            case 79: {
                MonopolyCanvas.engine.reset();
                MonopolyCanvas.engine.addMessage(214, 60);
                MonopolyCanvas.engine.addMessage(215, 61);
                showText(216);
                break;
            }
            case 80: {
                MonopolyCanvas.messageArgs[0] = Unit.formatMoney(MonopolyCanvas.currentPlayer.getSteps());
                showText(217);
                break;
            }
            case 81: {
                MonopolyCanvas.messageArgs[0] = Integer.toString(MonopolyCanvas.players[0].addPending(0));
                showText(187);
                MonopolyCanvas.engine.addMessage(-10, 57);
                MonopolyCanvas.engine.addMessage(11, 58);
                break;
            }
            case 82: {
                showText(189);
                break;
            }
            case 83: {
                showText(190);
                break;
            }
            case 84: {
                // The challenge number and net worth fill %1 and %2 of message 191, followed by
                // entries -10 and 11.
                MonopolyCanvas.messageArgs[0] = canvas.m_sms_challenge_number;
                MonopolyCanvas.messageArgs[1] = Integer.toString(canvas.m_sms_challenge_net_worth);
                showText(191);
                MonopolyCanvas.engine.addMessage(-10, 57);
                MonopolyCanvas.engine.addMessage(11, 58);
                break;
            }
            case 85: {
                MonopolyCanvas.engine.addMessage(-198, 63);
                MonopolyCanvas.engine.addMessage(200, 65);
                MonopolyCanvas.engine.addMessage(201, 66);
                MonopolyCanvas.engine.addMessage(202, 67);
                break;
            }
            case 88: {
                // m_challenge_counter selects the challenge whose sender and net worth are shown,
                // so it must point at a filled entry.
                MonopolyCanvas.messageArgs[0] = canvas.m_challenges[canvas.m_challenge_counter].sender;
                MonopolyCanvas.messageArgs[1] = Integer.toString(canvas.m_challenges[canvas.m_challenge_counter].netWorth);
                showText(195);
                break;
            }
            case 89: {
                MonopolyCanvas.messageArgs[0] = canvas.m_challenges[canvas.m_challenge_counter].sender;
                MonopolyCanvas.messageArgs[1] = Integer.toString(canvas.m_challenges[canvas.m_challenge_counter].netWorth);
                showText(196);
                MonopolyCanvas.engine.addMessage(-10, 57);
                MonopolyCanvas.engine.addMessage(11, 58);
                break;
            }
            case 91: {
                MonopolyCanvas.engine.addMessage(-197, 62);
                MonopolyCanvas.engine.addMessage(208, 69);
                break;
            }
            case 86: {
                // Language byte 4, 2 or 3 picks message 204, 205 or 206, while 1, 9 and any other
                // value keep 203. GetLanguage throws when the "L" record cannot be read, and the
                // catch then also leaves 203.
                int messageId = 203;
                try {
                    final byte language = GetLanguage();
                    if (language == 1) {
                        messageId = 203;
                    }
                    else if (language == 4) {
                        messageId = 204;
                    }
                    else if (language == 9) {
                        messageId = 203;
                    }
                    else if (language == 2) {
                        messageId = 205;
                    }
                    else if (language == 3) {
                        messageId = 206;
                    }
                }
                catch (final Exception e) {}
                showText(messageId);
                break;
            }
            case 93: {
                MonopolyCanvas.engine.addMessage(-208, 69);
                break;
            }
            case 90:
            case 92: {
                MonopolyCanvas.engine.addMessage(-209, 70);
                MonopolyCanvas.engine.addMessage(210, 71);
                break;
            }
        }
        // A command is issued only when a current player exists and no nested handleState call or
        // direct write changed the state. Example: 28 with no locked squares calls
        // handleState(returnState), which issues its own command. Back here the state differs from
        // 28, so no second command follows.
        if (newState == MonopolyCanvas.state && MonopolyCanvas.currentPlayer != null) {
            MonopolyCanvas.currentPlayer.issueCommand(newState);
        }
    }

    /** Display a text message referenced by its string-table index. Index -105 shows message 105 and limits the scroll offset by the number of groups that match for the current player. */
    public static int showText(int messageIndex) {
        final CardView card = MonopolyCanvas.engine;
        // -105 also bounds scrolling. count starts at -1 and rises once per distinct group that
        // markMatches accepts, so it ends one below the number of groups. Example: matches in 3
        // groups give count 2 and a scrollOffset of at most 304. Every other index goes straight
        // to the string table.
        if (messageIndex == -105) {
            messageIndex = 105;
            Unit.clearCache();
            int count = -1;
            int mask = 0;
            for (int index = 0; index < 40; ++index) {
                final Unit unit = MonopolyCanvas.getSquare(index);
                if (Unit.markMatches(MonopolyCanvas.currentPlayer, unit, 6)) {
                    // Groups are tracked as bits in mask, so each group is counted once however
                    // many of its squares match. Group numbers must stay below 32 for the shift to
                    // give distinct bits.
                    final int bit = 1 << unit.getGroup();
                    if ((mask & bit) == 0x0) {
                        mask |= bit;
                        ++count;
                    }
                }
            }
            if (card.scrollOffset > 152 * count) {
                card.scrollOffset = 152 * count;
            }
        }
        return showScreenText(MonopolyCanvas.strings[messageIndex]);
    }

    /** Wrap and paginate a text string into the scroll card view. */
    public static int showScreenText(final String s) {
        final CardView card = MonopolyCanvas.engine;
        // Text is wrapped to 159 pixels. lastMode and scrollPos return to 0 so each new text
        // starts at its top, and the static needRepaint flag asks for a redraw.
        final int height = wrapText(159, s);
        card.lastMode = 0;
        // wrapText returns the wrapped height (16 per line). For
        // example, 10 lines give 160, and 160-155+2 = 7.
        card.titleHeight = height - 155 + 2;
        card.scrollPos = 0;
        CardView.needRepaint = true;
        return height;
    }

    /** Word-wrap a string into the CardView line buffer.
     *  Uses a single-pass character scan: buffers raw characters, splits at spaces,
     *  handles % escape sequences (%1-%9,%a-%z) for parameter substitution,
     *  measures segment widths via the platform font, then groups segments into
     *  display lines. Returns the total height of the lines.
     */
    public static int wrapText(final int maxWidth, final String message) {
        int height = 0;
        final CardView card = MonopolyCanvas.engine;
        // lineCount and all 50 lines are cleared first, because the layout step appends to any
        // line that is not null. Otherwise the old message's text would prefix the new one.
        card.lineCount = 0;
        for (int idx = 0; idx < 50; ++idx) {
            card.textLines[idx] = null;
        }
        final char[] src = message.toCharArray();
        int charCount = 0;
        int segment = 0;
        final int length = message.length();
        // Widths are measured with the proportional, plain, small system font; 64, 0 and 8 are the
        // MIDP values for those.
        final Font font = Font.getFont(64, 0, 8);
        GameMidlet.lineOffsets[0] = 0;
        for (int pos = 0; pos < length; ++pos) {
            switch (src[pos]) {
                case '%': {
                    // A '%' as the last character is kept literally.
                    if (pos >= length - 1) {
                        GameMidlet.charBuffer[charCount++] = src[pos];
                        break;
                    }
                    ++pos;
                    if (src[pos] >= '1' && src[pos] <= '9' || (src[pos] >= 'a' && src[pos] <= 'z')) {
                        // '1'..'9' select arguments 0..8, 'a'..'z' select 9..34
                        int argIndex = src[pos] - 49;
                        if (argIndex > 8) {
                            argIndex -= 39;
                        }
                        // Argument text is copied in like message text, and each space in it
                        // closes a segment, so a multi-word name can wrap across lines. Example:
                        // '%3' gives index 2, and '%c' gives 99 - 49 = 50, then 50 - 39 = 11.
                        final String arg = MonopolyCanvas.messageArgs[argIndex];
                        final int argLength = arg.length();
                        final char[] argChars = arg.toCharArray();
                        for (int k = 0; k < argLength; ++k) {
                            switch (argChars[k]) {
                                case ' ': {
                                    GameMidlet.charWidths[segment] = font.charsWidth(GameMidlet.charBuffer, GameMidlet.lineOffsets[segment], charCount - GameMidlet.lineOffsets[segment]);
                                    ++segment;
                                    GameMidlet.lineOffsets[segment] = charCount;
                                    break;
                                }
                                default: {
                                    GameMidlet.charBuffer[charCount++] = argChars[k];
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    // Any other character after '%' steps pos back, so the '%' is buffered now and
                    // that character is handled normally on the next pass. Example: "50%!" keeps
                    // both the '%' and the '!'.
                    GameMidlet.charBuffer[charCount++] = src[--pos];
                    break;
                }
                case ' ': {
                    // A space closes the current segment at its measured width. The space itself
                    // is not buffered; the 4-pixel gap in layout and the ' ' used when joining
                    // stand in for it. Two spaces in a row leave an empty segment.
                    GameMidlet.charWidths[segment] = font.charsWidth(GameMidlet.charBuffer, GameMidlet.lineOffsets[segment], charCount - GameMidlet.lineOffsets[segment]);
                    ++segment;
                    GameMidlet.lineOffsets[segment] = charCount;
                    break;
                }
                case '#': {
                    // '#' closes the current segment, opens a one-character segment of width 0 at
                    // the '#', and starts another segment after it. Layout breaks before any
                    // segment that starts with '#' and skips such segments when joining, so "A#B"
                    // becomes the lines "A" and "B".
                    GameMidlet.charWidths[segment] = font.charsWidth(GameMidlet.charBuffer, GameMidlet.lineOffsets[segment], charCount - GameMidlet.lineOffsets[segment]);
                    ++segment;
                    GameMidlet.lineOffsets[segment] = charCount;
                    GameMidlet.charWidths[segment] = 0;
                    ++segment;
                    GameMidlet.lineOffsets[segment] = charCount + 1;
                }
                // falls through: the '#' itself is buffered as its own segment
                default: {
                    GameMidlet.charBuffer[charCount++] = src[pos];
                    break;
                }
            }
        }
        // The last open segment is measured, and one more offset is written so every segment ends
        // at lineOffsets[i + 1]. The index segment then stands for the end of the text and always
        // forces a final flush.
        GameMidlet.charWidths[segment] = font.charsWidth(GameMidlet.charBuffer, GameMidlet.lineOffsets[segment], charCount - GameMidlet.lineOffsets[segment]);
        ++segment;
        GameMidlet.lineOffsets[segment] = charCount;
        int lineStart = 0;
        int lineWidth = 0;
        for (int line = 0; line <= segment; ++line) {
            // A segment is added to the current line only if it is not the final flush, the line
            // stays under maxWidth with 4 pixels of gap per word, and it does not start with
            // '#'. For example, with maxWidth 159 and lineWidth 120, a 40-pixel word gives
            // 120+4+40 = 164, so it starts a new line.
            if (line < segment && lineWidth + 4 + GameMidlet.charWidths[line] < maxWidth && GameMidlet.charBuffer[lineOffsets[line]] != '#') {
                lineWidth += GameMidlet.charWidths[line] + 4;
            }
            else {
                int offset = (maxWidth - lineWidth) / 2;
                // Flushing joins the segments from lineStart up to the current one with single
                // spaces into the next textLines entry, leaving out '#' segments.
                for (int seg = lineStart; seg < line; ++seg) {
                    switch (GameMidlet.charBuffer[lineOffsets[seg]]) {
                        case '#': {
                            break;
                        }
                        default: {
                            if (card.textLines[card.lineCount] == null) {
                                card.textLines[card.lineCount] = new String(GameMidlet.charBuffer, lineOffsets[seg], lineOffsets[seg + 1] - lineOffsets[seg]);
                                break;
                            }
                            card.textLines[card.lineCount] += " " + new String(GameMidlet.charBuffer, lineOffsets[seg], lineOffsets[seg + 1] - lineOffsets[seg]);
                            break;
                        }
                    }
                }
                // A flushed line with no text still adds 16 pixels and a line, unless this is the
                // final flush, so an empty end adds no height.
                if (card.textLines[card.lineCount] != null || line < segment) {
                    height += 16;
                    ++card.lineCount;
                }
                // The segment that did not fit opens the next line with its own width. Example: a
                // 40-pixel word sets lineWidth to 40; a 30-pixel word then needs 40 + 4 + 30 = 74,
                // which is below 159, and lineWidth becomes 74.
                lineWidth = GameMidlet.charWidths[line];
                lineStart = line;
            }
        }
        CardView.m_work_buffer.delete(0, 2047);
        return height;
    }

    /** Returns record 1 of the named RecordStore, or null if the store cannot be opened or the record cannot be read. */
    public static byte[] ReadRecord(final String store_name) {
        // Opening with createIfNecessary false fails for a missing store, and the method returns
        // null at once. If getRecord fails, the store is still closed and null is returned. Record
        // 1 is the first id a new RecordStore hands out, which matches what WriteRecord writes.
        RecordStore rs = null;
        byte[] result;
        try {
            rs = RecordStore.openRecordStore(store_name, false);
            result = null;
        }
        catch (final Exception e) {
            return null;
        }
        try {
            result = rs.getRecord(1);
        }
        catch (final Exception e2) {}
        try {
            rs.closeRecordStore();
        }
        catch (final Exception e2) {}
        rs = null;
        System.gc();
        return result;
    }

    /** Write the data as record 1 of the named RecordStore, creating the store and the record if necessary. */
    public static void WriteRecord(final String store_name, final byte[] data) {
        // The store is created if it does not exist; if it cannot be opened at all, nothing is
        // written. When reading record 1 fails, an empty record is added first, so setRecord(1,
        // ...) has a record to replace; in a new store that record gets id 1. Exceptions from each
        // step are ignored, and the next step still runs.
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(store_name, true);
        }
        catch (final Exception e) {}
        if (rs != null) {
            try {
                final byte[] record_data = rs.getRecord(1);
            }
            catch (final Exception e2) {
                try {
                    rs.addRecord(null, 0, 0);
                }
                catch (final Exception ex) {}
            }
            try {
                rs.setRecord(1, data, 0, data.length);
                System.out.println("WriteRecord completed OK");
            }
            catch (final Exception e3) {}
            try {
                rs.closeRecordStore();
            }
            catch (final Exception e3) {}
            rs = null;
            System.gc();
        }
    }

    /** Load all stored challenges from the "C" RecordStore into a fixed-length array. */
    public static Challenge[] GetChallenges() {
        // At most 10 challenges are returned, and slots after the last stored one stay null. A
        // missing or unreadable "C" store gives ten nulls. The shared cursor is reset before
        // decoding, so each call reads from the start, and data past the tenth entry is not read.
        final Challenge[] challenge_list = new Challenge[10];
        for (int i = 0; i < challenge_list.length; ++i) {
            challenge_list[i] = null;
        }
        final byte[] data = ReadRecord("C");
        if (data != null) {
            GameMidlet.m_challenge_record_index = 0;
            for (int i = 0; i < challenge_list.length; ++i) {
                final Challenge c = ReadChallenge(data);
                if (c == null) {
                    return challenge_list;
                }
                challenge_list[i] = c;
            }
            return challenge_list;
        }
        return challenge_list;
    }

    /** Deserialize the next Challenge from the flat record byte array. Returns null when no data remains. */
    private static Challenge ReadChallenge(final byte[] data) {
        // Entries are packed back to back: one length byte, that many bytes each widened to a
        // char, then netWorth as four little-endian bytes. Example: bytes 2, 'A', 'B', 0x10, 0x27,
        // 0, 0 give sender "AB" and netWorth 0x2710 = 10000, and move the cursor by 7. The cursor
        // reaching the data length ends the list.
        if (GameMidlet.m_challenge_record_index != data.length) {
            final Challenge c = new Challenge();
            final int name_len = data[GameMidlet.m_challenge_record_index];
            final char[] temp = new char[name_len];
            ++GameMidlet.m_challenge_record_index;
            for (int i = 0; i < name_len; ++i) {
                temp[i] = (char)data[GameMidlet.m_challenge_record_index];
                ++GameMidlet.m_challenge_record_index;
            }
            c.sender = new String(temp);
            c.netWorth = (0xFF & data[GameMidlet.m_challenge_record_index]) + ((0xFF & data[GameMidlet.m_challenge_record_index + 1]) << 8) + ((0xFF & data[GameMidlet.m_challenge_record_index + 2]) << 16) + ((0xFF & data[GameMidlet.m_challenge_record_index + 3]) << 24);
            GameMidlet.m_challenge_record_index += 4;
            return c;
        }
        return null;
    }

    /** Shift remaining challenge entries to fill gaps left by deleted entries. */
    public static void CompressChallenges(final Challenge[] challenge_list) {
        // Each empty slot takes the next filled slot after it, so order is kept. Example: [A,
        // empty, empty, B, C] becomes [A, B, empty, empty, C] at slot 1, then [A, B, C, empty,
        // empty] at slot 2.
        for (int i = 0; i < challenge_list.length; ++i) {
            if (challenge_list[i] == null) {
                for (int j = i + 1; j < challenge_list.length; ++j) {
                    if (challenge_list[j] != null) {
                        challenge_list[i] = challenge_list[j];
                        challenge_list[j] = null;
                        break;
                    }
                }
            }
        }
    }

    /** Serialize all non-null challenges in the array to the "C" RecordStore. */
    public static void WriteChallenges(final Challenge[] challenge_list) {
        // Each entry needs one length byte, one byte per sender character, and four bytes of net
        // worth. Example: senders "AB" and "XYZ" need 7 + 8 = 15 bytes.
        int size = 0;
        for (int i = 0; i < challenge_list.length; ++i) {
            if (challenge_list[i] != null) {
                ++size;
                size += challenge_list[i].sender.length();
                size += 4;
            }
        }
        // If every entry is null, an empty "C" record is written so deleted challenges stay deleted.
        if (size > 0) {
            final byte[] temp = new byte[size];
            int index = 0;
            for (int k = 0; k < challenge_list.length; ++k) {
                if (challenge_list[k] != null) {
                    // Written in the layout ReadChallenge expects. The length and each character
                    // keep only their low 8 bits, and netWorth is stored lowest byte first.
                    final char[] message = challenge_list[k].sender.toCharArray();
                    temp[index] = (byte)message.length;
                    ++index;
                    for (int j = 0; j < message.length; ++j) {
                        temp[index] = (byte)message[j];
                        ++index;
                    }
                    temp[index] = (byte)(challenge_list[k].netWorth & 0xFF);
                    ++index;
                    temp[index] = (byte)(challenge_list[k].netWorth >> 8 & 0xFF);
                    ++index;
                    temp[index] = (byte)(challenge_list[k].netWorth >> 16 & 0xFF);
                    ++index;
                    temp[index] = (byte)(challenge_list[k].netWorth >> 24 & 0xFF);
                    ++index;
                }
            }
            WriteRecord("C", temp);
        }
        else {
            WriteRecord("C", new byte[0]);
        }
    }

    /** Persist the chosen language byte to a single-record "L" RecordStore. */
    public static void WriteLanguageRecord(final byte lang) {
        // The language is the single byte of record 1 in store "L", and GetLanguage reads it back
        // as data[0].
        final byte[] temp = {lang};
        WriteRecord("L", temp);
    }

    /** Read the saved language byte from the "L" RecordStore. Throws on failure. */
    public static byte GetLanguage() throws Exception {
        // A read failure surfaces as a thrown Exception rather than a default value. Case 86 of
        // handleState catches it and keeps message 203.
        final byte[] data = ReadRecord("L");
        if (data != null) {
            return data[0];
        }
        throw new Exception();
    }

    /** A stored challenge: the sender and the net worth to beat. */
    public static class Challenge
    {
        /**
         * Stored as one length byte followed by one byte per character in the "C" record.
         */
        public String sender;
        /**
         * Stored as four bytes, lowest first, after the sender.
         */
        public int netWorth;

        public Challenge() {
        }
    }
}
