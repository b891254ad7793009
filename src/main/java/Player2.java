/**
 * Keeps one participant's cash, board and track position, jail status, debt and bankruptcy order.
 * For computer-controlled participants it also drives every decision through the game canvas's
 * polling. onEvent(int) takes an event code and records the next step in state, together with
 * targetTile, pendingAmount and a deadline. canAct and chooseAction are then polled and turn that
 * state and the current screen number into a key code, sleeping to pace play. Human participants
 * instead keep the last key from handleKey in pendingKey. Trade logic reads the shared
 * pendingActions array of (type, value) pairs at offsets 0 and 64, and the static pendingAmount,
 * leftSide and bankruptCount are shared by all instances.
 */
public final class Player2 {

    /**
     * Set only for humans by markFlagged; clearFlag then wipes pendingKey once and resets it.
     */
    public boolean flagged;

    /**
     * The trade target chosen last time; the random trade search in onEvent skips it so the same
     * tile is not picked twice in a row.
     */
    public Square lastWantedTile;
    /**
     * Random value in -149..-50 fixed at construction; in acceptsTrade, a gain below it means a
     * refusal.
     */
    public int rejectMargin;
    /**
     * Amount owed to creditor, set through setDebt and compared with budget and projectedBudget in
     * onEvent.
     */
    public int debt;
    public boolean bankrupt;
    /**
     * Zeroed by setInJail and raised by nextJailTurn; onEvent treats the value 2 specially when
     * deciding how to leave jail.
     */
    public int jailTurns;
    /**
     * Scratch counter that majorityOwner zeroes and refills for every unit, so it only holds
     * meaningful data right after that call.
     */
    public int ownedInGroup;
    public String name;
    /**
     * Random value in 200..399; in acceptsTrade, a gain at or above it is always accepted.
     */
    public int acceptMargin;
    public boolean inJail;
    /**
     * Coordinate along the drawn track, wrapped by moveAlongTrack at 3040 and replaced by the
     * slotX of slot 10 while jailed.
     */
    public int trackPosition;
    public boolean computer;
    /**
     * Shared between all players. Holds a cash amount that chooseAction on screen 45 adds to a
     * cash entry and then zeroes, or a spending limit set by onEvent.
     */
    public static int pendingAmount;
    /**
     * Number of build choices made so far; onEvent event 27 only plans another while it is below
     * 3, and the build start in event 3 resets it.
     */
    public int buildSteps;
    public int bankruptOrder;
    /**
     * Last key a human pressed; canAct treats 50 as ready, and chooseAction returns it unchanged.
     */
    public int pendingKey;
    /**
     * Tile the computer is steering the on-screen selection toward; keyTowardTarget sets it to
     * null once the selection reaches it.
     */
    public Square targetTile;
    /**
     * Menu entry the computer plans to pick; chooseAction steps the selection until getSelected
     * equals it, then confirms.
     */
    public int state;
    public int position;
    /**
     * Static count used to number bankruptcies in order; every constructor call resets it to zero.
     */
    public static int bankruptCount;
    /**
     * Wall-clock time in milliseconds before which the computer holds its confirm key, set by
     * onEvent.
     */
    public long deadline;
    /**
     * Remembers that view mode 1 was seen, so the next view mode 3 is handled once by canAct or
     * chooseAction and then cleared.
     */
    public boolean armed;
    public int budget;
    /**
     * Trade partner picked by onEvent; event 4 clears it, and the random trade search only runs
     * while it is null.
     */
    public Player2 opponent;
    public Player2 creditor;
    public int nextBid;
    /**
     * Static side selector that planAction and planTrade set and that chooseAction later reads on
     * screens 44, 46 and 47.
     */
    public static boolean leftSide;
    /**
     * Increment over the current pendingValue used when onEvent computes nextBid.
     */
    public int bidStep;
    public int tokenIndex;
    public int bidLimit;
    /**
     * Bit set: 1 is set when a build is planned, 2 when a mortgaged tile is targeted, and 4 when a
     * trade starts or a trade search is blocked; event 4 clears all of them.
     */
    public int flags;
    public Square wantedTile;
    
    public Player2(String s, int token, boolean flag) {
        bidStep = 50;
        name = s;
        tokenIndex = token;
        computer = flag;
        // A case-insensitive match on this name selects a larger fixed budget; any other name
        // parses texts[60], and Integer.parseInt throws if that text is not an integer.
        if(name.toLowerCase().equals("ifone"))
            budget = 500000;
        else
            budget =        Integer.parseInt(GameStrings.texts[60]);
        trackPosition = 38;
        // Resets the static counter, so creating any player restarts the bankruptcy numbering for
        // everyone.
        bankruptCount = 0;
        // Masking with 0x7fffffff clears the sign bit so the remainder is never negative, giving
        // 200..399.
        acceptMargin = 200 + ((GameCanvas.renderer.nextRandom() & 0x7fffffff) % 200);
        // Same masking, giving -50 minus 0..99, so -149..-50.
        rejectMargin = -50 - ((GameCanvas.renderer.nextRandom() & 0x7fffffff) % 100);
    }

    /**
     * Computer players get a space and texts[66] appended to their name.
     */
    public final String describe() {
        return name + (computer ? " " + GameStrings.texts[66] : "");
    }

    public final boolean isHuman() {
        return !computer;
    }

    /**
     * Humans are ready only after key 50 has been stored in pendingKey. Computers are judged by
     * the renderer's view mode and then by the screen number, sleeping on some screens to pace
     * play.
     */
    public final boolean canAct()  {
        boolean ready = true;
        if(!computer)
            return pendingKey == 50;
        try {
            BoardCanvas boardcanvas = GameCanvas.renderer;
            int screen = GameCanvas.screenState;
            // Mode 2 is never ready; mode 1 arms and waits. Mode 3 right after being armed costs
            // one extra poll, then disarms.
            switch(boardcanvas.getViewMode()) {
            case 2:
                return false;
            
            case 1:
                armed = true;
                return false;
            
            case 3:
                if(armed)
                    ready = false;
                armed = false;
                break;
            
            default:
                break;
            }
            // On screen 5 the computer waits until onEvent's deadline has passed; the listed
            // screens block this thread for two seconds and then report ready.
            if(ready)
                switch(screen) {
                default:
                    break;
                case 5:
                    ready = deadline < System.currentTimeMillis();
                    break;
                
                case 25:
                case 26:
                case 29:
                case 40:
                case 48:
                case 49:
                case 50:
                    Thread.sleep(2000L);
                    break;
                
                case 17:
                case 20:
                case 23:
                case 64:
                    Thread.sleep(2000L);
                    break;
                
                case 4:
                case 13:
                case 14:
                case 16:
                    Thread.sleep(2000L);
                    break;
                }
        }
        catch(Exception ignored) { }
        return ready;
    }

    /**
     * Returns 0 when no key should be sent yet; otherwise it returns a key code for the current
     * view mode or screen.
     */
    public final int chooseAction() {
        int j4 = 0;
        if(!computer)
            return pendingKey;
        try {
            GameCanvas canvas = GameCanvas.instance;
            BoardCanvas boardcanvas = GameCanvas.renderer;
            int screen = GameCanvas.screenState;
            int ai[] = canvas.pendingActions;
            // Mode 1 arms, sleeps and then falls through into mode 2, so both produce 48. Mode 3
            // produces 48 once after arming.
            switch(boardcanvas.getViewMode()) {
            case 1:
                armed = true;
                Thread.sleep(1000L);
            
            case 2:
                Thread.sleep(150L);
                j4 = 48;
                break;
            
            case 3:
                if(armed) {
                    Thread.sleep(1000L);
                    j4 = 48;
                    armed = false;
                }
                break;
            }
            // The screen is only consulted if the view mode did not already produce a key.
            if(j4 == 0)
                switch(screen) {
                default:
                    break;
                case 56:
                case 57:
                case 30:
                case 33:
                case 11:
                case 12:
                case 24:
                    if(deadline < System.currentTimeMillis()) {
                        // Returns -2 while the selected entry differs from state and 50 once it
                        // matches, so repeated polls walk the menu to the planned entry after the
                        // deadline.
                        j4 = boardcanvas.getSelected() != state ? -2 : 50;
                        BoardCanvas.menuHidden = false;
                    }
                    break;
                
                case 36:
                case 37:
                    if(deadline < System.currentTimeMillis()) {
                        j4 = boardcanvas.getSelected() != state ? -2 : 50;
                        BoardCanvas.menuHidden = false;
                    }
                    break;
                
                // Screen 35 sleeps and then falls through into the plain confirm of screens 7, 19
                // and 26.
                case 35:
                    Thread.sleep(2000L);
                case 7:
                case 19:
                case 26:
                    j4 = 50;
                    break;
                
                case 45:
                    // Scans the (type, value) pairs of the displayed side, starting at 0 for left
                    // and 64 for right, until the 0 terminator. It stops at the first type-3
                    // entry; if no such entry exists, the result stays 0.
                    int i4 = boardcanvas.isLeftSide() ? 0 : 64;
                    while(ai[i4] != 0) {
                        if(ai[i4] == 3) {
                            Thread.sleep(1000L);
                            // Pending cash is added to that entry in one step and consumed,
                            // returning 256. On the next poll pendingAmount is 0, so 50 confirms.
                            if(pendingAmount != 0) {
                                j4 = 256;
                                ai[i4 + 1] += pendingAmount;
                                pendingAmount = 0;
                            } else {
                                j4 = 50;
                            }
                            break;
                        }
                        i4 += 2;
                    }
                    break;
                
                case 43:
                    // Without trade bit 4, the computer keeps pressing 48 until findNeighbour in
                    // direction 4 returns the opponent, then confirms with 50.
                    if((flags & 4) == 0)
                        j4 = boardcanvas.findNeighbour(this, 4) != opponent ? 48 : 50;
                    else {
                        j4 = boardcanvas.getSelected() != state ? -2 : 50;
                        BoardCanvas.menuHidden = false;
                    }
                    break;
                
                case 46:
                case 47:
                    // Navigates on the unit of the side picked by leftSide, using rule 4 on screen
                    // 46 and rule 5 on screen 47.
                    j4 = keyTowardTarget(GameCanvas.getSourceUnit(leftSide), screen == 46 ? 4 : 5);
                    break;
                
                case 38:
                    // The first poll writes nextBid into pendingValue and returns 256; the next
                    // poll sees them equal and confirms with 50.
                    if(canvas.pendingValue != nextBid) {
                        j4 = 256;
                        canvas.pendingValue = nextBid;
                    } else {
                        j4 = 50;
                    }
                    Thread.sleep(1000L);
                    break;
                
                case 27:
                    j4 = keyTowardTarget(this, 2);
                    break;
                
                case 28:
                    j4 = keyTowardTarget(this, 6);
                    break;
                
                case 21:
                    j4 = keyTowardTarget(this, 1);
                    break;
                
                case 44:
                    if(deadline < System.currentTimeMillis()) {
                        // Switches to the side chosen by leftSide with 56 before walking the menu.
                        if(boardcanvas.isLeftSide() != leftSide) {
                            j4 = 56;
                            break;
                        }
                        j4 = boardcanvas.getSelected() != state ? -2 : 50;
                        BoardCanvas.menuHidden = false;
                    }
                    break;
                
                case 3:
                    if(deadline < System.currentTimeMillis()) {
                        j4 = boardcanvas.getSelected() != state ? -2 : 50;
                        BoardCanvas.menuHidden = false;
                    }
                    break;
                }
        }
        catch(Exception exception) {
            // The failure is printed and whatever key was chosen before it is still returned.
            exception.printStackTrace();
        }
        return j4;
    }

    /**
     * True when some group passing rule 2 still has a tile below 4 houses, its getAmount(6) is
     * under budget minus 300, and resourceA is positive. Example: budget 1000 and getAmount(6) of
     * 150 passes because 150 < 700.
     */
    private boolean wantsToBuild() {
        GameCanvas canvas = GameCanvas.instance;
        Square.clearCache();
        boolean flag = false;
        int j5 = -1;
        for(int i5 = 0; i5 < 40; i5++) {
            Square square = GameCanvas.getSlot(i5);
            // j5 holds the last group examined, so a run of tiles from one group is checked only
            // once.
            if(j5 == square.getGroup() || !Square.matchesRule(this, square, 2))
                continue;
            j5 = square.getGroup();
            Square square1 = null;
            Square square2 = null;
            // look at the next three slots for the rest of the group
            for(int l5 = i5 + 1; l5 < i5 + 4; l5++) {
                Square square3 = GameCanvas.getSlot(l5 % 40);
                if(square3.getGroup() == j5)
                    if(square1 == null)
                        square1 = square3;
                    else
                        square2 = square3;
            }

            // In a two-tile group the missing third tile reuses the second, so the house check
            // below still sees three references.
            if(square2 == null) {
                square2 = square1;
            }
            int j4 = budget - 300;
            if((square.houses < 4 || square1.houses < 4 || square2.houses < 4) && square.getAmount(6) < j4) {
                flag = true;
                break;
            }
        }

        return flag && canvas.resourceA > 0;
    }

    /**
     * Only acts when cash is short but projectedBudget covers the need. Example: budget 100, need
     * 150, projected 400 gives state 3 and pendingAmount 150; otherwise nothing changes.
     */
    private void raiseCashFor(int i) {
        if(budget < i && projectedBudget() >= i) {
            state = 3;
            pendingAmount = i;
        }
    }

    /**
     * Returns the key that moves the selection one step toward targetTile. Lower selected group
     * gives 57, higher gives 55, same group but another tile gives 56. On reaching the tile,
     * targetTile is cleared and the menu confirmation logic of chooseAction is used instead; -1
     * means there is no selection.
     */
    private int keyTowardTarget(Player2 player, int rule) {
        BoardCanvas boardcanvas;
        Square square1;
        int result = -1;
        try {
            boardcanvas = GameCanvas.renderer;
            if(targetTile != null && boardcanvas.getSelected() != -1) {
                int index = boardcanvas.selectedCardTile(player, rule);
                // An index of 40 from selectedCardTile is skipped, leaving result at -1 unless
                // targetTile is already null.
                if(index != 40) {
                    square1 = GameCanvas.getSlot(index);
                    int selectedGroup = square1.getGroup();
                    int targetGroup = targetTile.getGroup();
                    if(selectedGroup != targetGroup) {
                        result = selectedGroup < targetGroup ? 57 : 55;
                    } else if(square1 != targetTile) {
                        result = 56;
                    } else {
                        targetTile = null;
                    }
                }
            }
            if(targetTile == null && boardcanvas.getSelected() != -1) {
                result = boardcanvas.getSelected() != state ? -2 : 50;
                BoardCanvas.menuHidden = false;
            }
        }
        catch(Exception ignored) { }
        return result;
    }

    private Player2 majorityOwnerOf(Square square, Player2 player) {
        return majorityOwner(square.getGroup(), player);
    }

    /**
     * Finds a unit holding at least half of the group, rounded up: 2 of 3 tiles, or 1 of 2. Every
     * unit's counter is zeroed first and then refilled from the owners, and the given player is
     * checked before the others, so it wins a tie. Returns null when no one qualifies.
     */
    private static Player2 majorityOwner(int group, Player2 player) {
        for(int j5 = 0; j5 < 8; j5++) {
            Player2 player2 = GameCanvas.getUnit(j5);
            if(player2 != null)
                player2.resetCount();
        }

        int groupSize = 0;
        for(int i6 = 0; i6 < 40; i6++) {
            Square square = GameCanvas.getSlot(i6);
            if(square.getGroup() == group) {
                groupSize++;
                if(square.owner != null)
                    square.owner.incrementCount();
            }
        }


        Player2 result = null;
        // (groupSize + 1) / 2 is the rounded-up half; a group of 3 gives 2.
        int needed = (groupSize + 1) / 2;
        if(player.ownedInGroup >= needed) {
            result = player;
        } else {
            for(int j6 = 0; j6 < 8; j6++) {
                Player2 o = GameCanvas.getUnit(j6);
                if(o != null && o.ownedInGroup >= needed) {
                    result = o;
                    break;
                }
            }

        }
        return result;
    }

    private static int scoreDifference() {
        return scoreOf(true) - scoreOf(false);
    }

    /**
     * Sums the entries of one side; flag true reads from 0, false from 64. Tiles are valued by the
     * unit on the opposite side, the one who would receive them. Type 2 counts 30, type 1 counts
     * 150% of estimateValue, type 3 counts its value, type 4 counts half. Example: a tile worth
     * 200 plus type 3 of 100 scores 300 + 100 = 400.
     */
    private static int scoreOf(boolean flag) {
        int i = 0;
        int ai[] = GameCanvas.instance.pendingActions;
        Player2 o = GameCanvas.getSourceUnit(!flag);
        // entries are (type, value) pairs; one side starts at 0, the other at 64, each ends with 0
        for(int i1 = flag ? 0 : 64; ai[i1] != 0; i1 += 2)
            switch(ai[i1]) {
            case 2:
                i += 30;
                break;
            
            case 1:
                i += o.estimateValue(GameCanvas.getSlot(ai[i1 + 1])) * 150 / 100;
                break;
            
            case 3:
                i += ai[i1 + 1];
                break;
            
            case 4:
                i += ai[i1 + 1] / 2;
                break;
            }
        return i;
    }

    /**
     * Same search with excluded group -1.
     */
    private Square findTile(Player2 player, int i, boolean flag) {
        return findTileExcluding(player, i, flag, -1);
    }

    /**
     * Among tiles with group below 10 that pass rule 4 for player, each valued by the other source
     * unit, tracks the one closest to targetValue. It also tracks the closest one on the requested
     * side of it, at or below for atOrBelow and at or above otherwise, and prefers that bounded
     * one. Example: target 250, values 200 and 260, at or below: best is 260 (difference 10), but
     * 200 is returned.
     */
    private Square findTileExcluding(Player2 player, int targetValue, boolean atOrBelow, int excludedGroup) {
        Square best = null;
        Square closestBound = null;
        int bestScore = 0;
        int boundScore = 0;

        GameCanvas gamecanvas = GameCanvas.instance;
        Square.clearCache();
        // The valuer is whichever source unit is not player.
        Player2 other = GameCanvas.getSourceUnit(true);
        if(other == player)
            other = GameCanvas.getSourceUnit(false);

        for(int i = 0; i < 40; i++) {
            Square tile = GameCanvas.getSlot(i);
            if(tile.getGroup() >= 10 ||
               !Square.matchesRule(player, tile, 4) ||
               tile.getGroup() == excludedGroup
            ) {
                continue;
            }
            int score = other.estimateValue(tile);
            int diff = Math.abs(score - targetValue);
            if(best == null || diff < bestScore) {
                best = tile;
                bestScore = diff;
            }
            if(atOrBelow) {
                if(score <= targetValue && (score > boundScore || closestBound == null)) {
                    closestBound = tile;
                    boundScore = score;
                }
            } else {
                if(score >= targetValue && (score < boundScore || closestBound == null)) {
                    closestBound = tile;
                    boundScore = score;
                }
            }
        }

        // Fallback for the player's own search only. The first qualifying owned tile picks a group
        // whose buildings are sold back throughout the slots from that tile to slot 39, then the
        // search runs again once.
        if(best == null && player == this) {
            // nothing qualifies: sell off the buildings of one own group and search again
            for(int c = 0; c < 40; c++) {
                Square seed = GameCanvas.getSlot(c);
                if(seed.getGroup() >= 10 || seed.owner != player || seed.getGroup() == excludedGroup)
                    continue;
                int group = seed.getGroup();
                int totalSold = 0;
                int idx2 = c;
                do {
                    Square sq = GameCanvas.getSlot(idx2);
                    int halfValue = sq.getAmount(7) / 2;
                    int halfRent = sq.getAmount(6) / 2;
                    if(sq.getGroup() == group) {
                        int houses = sq.houses;
                        // Five houses return half of getAmount(7) plus four half-amount(6) and
                        // restore one resourceB; otherwise each house returns half of getAmount(6)
                        // to resourceA. Example: 3 houses with getAmount(6) 100 returns 150 and
                        // adds 3 to resourceA.
                        if(houses == 5) {
                            player.addBudget(halfValue + halfRent * 4);
                            gamecanvas.resourceB++;
                            totalSold += 5;
                        } else if(houses > 0) {
                            player.addBudget(halfRent * houses);
                            gamecanvas.resourceA += houses;
                            totalSold += houses;
                        }
                        sq.addHouses(-houses);
                    }
                    if(++idx2 >= 40)
                        break;
                } while(true);
                // The recursive result replaces closestBound; if it is null, best, which is also
                // null here, is returned.
                if(totalSold != 0) {
                    Square.showOwnerHints(GameCanvas.renderer.isLeftSide());
                    closestBound = findTileExcluding(player, targetValue, atOrBelow, excludedGroup);
                }
                // Only the first owned group found is processed, even when it had no buildings to
                // sell.
                break;
            }

        }
        if(closestBound != null)
            return closestBound;
        return best;
    }

    /**
     * True when the side holds any type-2 entry before its 0 terminator.
     */
    private static boolean offersCard(int ai[], boolean flag) {
        boolean result = false;
        for(int i = flag ? 0 : 64; ai[i] != 0; i += 2)
            if(ai[i] == 2) {
                result = true;
                break;
            }

        return result;
    }

    /**
     * True when the side holds a type-2 entry whose value equals deck.
     */
    private static boolean offersCardFrom(int ai[], boolean flag, int deck) {
        boolean result = false;
        for(int i = flag ? 0 : 64; ai[i] != 0; i += 2)
            if(ai[i] == 2 && ai[i + 1] == deck) {
                result = true;
                break;
            }

        return result;
    }

    /**
     * Value of the side's first type-3 entry, or 0 when there is none.
     */
    private static int cashOffered(int ai[], boolean flag) {
        int result = 0;
        for(int i = flag ? 0 : 64; ai[i] != 0; i += 2)
            if(ai[i] == 3) {
                result = ai[i + 1];
                break;
            }

        return result;
    }

    /**
     * Plans how the side flag can balance a trade. A card owed through buyPile or sellPile and not
     * yet offered adds 30 to what the side could still give; when flag2 holds, so does the cash
     * left after any type-3 entry. Returns -1 when even that cannot reach the other side's score,
     * 37 to add an owed card, 34 when a cash adjustment is stored in pendingAmount, and -1 when
     * scores already match.
     */
    private static int planAction(int ai[], boolean flag, int i) {
        Player2 o = GameCanvas.getSourceUnit(flag);
        boolean flag1 = false;
        boolean flag2 = i != 0 || offersCard(ai, flag);
        int j = -1;
        int k = 0;
        leftSide = flag;
        if(GameCanvas.buyPile.contains(o) && !offersCardFrom(ai, flag, 0)) {
            k += 30;
            flag2 = true;
            flag1 = true;
        }
        if(GameCanvas.sellPile.contains(o) && !offersCardFrom(ai, flag, 1)) {
            k += 30;
            flag2 = true;
            flag1 = true;
        }
        if(flag2)
            k += o.budget - cashOffered(ai, flag);
        // Giving up is skipped only when an owed card is involved and the unit owns no slots at
        // all.
        if(k + scoreOf(flag) < scoreOf(!flag) && (!flag1 || GameCanvas.countSlotsOf(o) != 0))
            return j;
        if(GameCanvas.buyPile.contains(o) && !offersCardFrom(ai, flag, 0))
            j = 37;
        if(j == -1 && GameCanvas.sellPile.contains(o) && !offersCardFrom(ai, flag, 1))
            j = 37;
        if(j == -1 && flag2) {
            // Positive means this side must add cash. A negative value is flipped and the side
            // switched, so pendingAmount always starts as a positive amount for side leftSide.
            pendingAmount = scoreOf(!flag) - scoreOf(flag);
            if(pendingAmount != 0) {
                if(pendingAmount < 0) {
                    pendingAmount = -pendingAmount;
                    leftSide = !leftSide;
                }
                // If the opposite side already offers cash, the gap is closed by lowering that
                // cash instead. Example: gap 150, other side's cash 100 gives pendingAmount -100
                // with leftSide switched.
                if(pendingAmount > 0 && cashOffered(ai, !leftSide) != 0) {
                    pendingAmount = -Math.min(pendingAmount, cashOffered(ai, !leftSide));
                    leftSide = !leftSide;
                }
                j = 34;
            }
        }
        return j;
    }

    /**
     * Decides whether a trade is good for this player; flag true means the entries at 0 are what
     * it receives. An empty side is refused, and a side at 64 starting with type 4 uses the plain
     * comparison. With a type 39 menu entry present, a gain at or above acceptMargin is accepted,
     * and a gain between the margins is accepted at random in proportion to its distance above
     * rejectMargin.
     */
    private boolean acceptsTrade(boolean flag) {
        BoardCanvas boardcanvas = GameCanvas.renderer;
        int leftValue = scoreOf(true);
        int rightValue = scoreOf(false);
        boolean flag1 = flag ? leftValue > rightValue : leftValue < rightValue;
        int ai[] = GameCanvas.instance.pendingActions;
        if(leftValue == 0 || rightValue == 0)
            return false;
        if(ai[64] == 4)
            return flag1;
        for(int k = 0; boardcanvas.entryValues[k] != 0; k++)
            if(boardcanvas.entryValues[k] == 39) {
                int gain;
                if((gain = ((flag) ? leftValue - rightValue : rightValue - leftValue)) >= acceptMargin)
                    return true;
                if(gain >= rejectMargin) {
                    int range = acceptMargin - rejectMargin;
                    int aboveReject = gain - rejectMargin;
                    // Example: accept 300, reject -100, gain 100 gives range 400 and aboveReject
                    // 200, so a roll below 200 accepts, half the time.
                    int roll = (boardcanvas.nextRandom() & 0x7fffffff) % range;
                    flag1 = roll < aboveReject;
                }
                // A gain below rejectMargin is negative here, so the plain comparison in flag1 is
                // already false.
                return flag1;
            }

        return flag1;
    }

    /**
     * Returns the next state code for a trade screen; 10 is the default and the result of any
     * exception. k is the value of the right side and l of the left side, each as scored by
     * scoreOf.
     */
    private int planTrade() {
        int result = 10;
        try {
            GameCanvas gamecanvas = GameCanvas.instance;
            int ai[] = gamecanvas.pendingActions;
            int k = scoreOf(false);
            int l = scoreOf(true);
            Player2 o = GameCanvas.getSourceUnit(true);
            if(o == this)
                o = GameCanvas.getSourceUnit(false);

            // i1 counts left entries other than type 3 and j1 counts left type-1 entries; l1 and
            // i2 do the same for the right side, with type 4 excluded instead of type 3.
            int i1 = 0;
            int j1 = 0;
            for(int k1 = 0; ai[k1] != 0; k1 += 2) {
                if(ai[k1] != 3)
                    i1++;
                if(ai[k1] == 1)
                    j1++;
            }
            int l1 = 0;
            int i2 = 0;
            for(int j2 = 64; ai[j2] != 0; j2 += 2) {
                if(ai[j2] != 4)
                    l1++;
                if(ai[j2] == 1)
                    i2++;
            }
            
            // As the left source unit with a right side starting with type 4, the plan depends on
            // how many type-1 tiles the left side holds; an accepted trade sets j1 to -1 so the
            // switch does nothing.
            if(this == GameCanvas.getSourceUnit(true)) {
                if(ai[64] == 4) {
                    if(acceptsTrade(false)) {
                        result = 39;
                        j1 = -1;
                    }
                    switch(j1) {
                    case -1: 
                        break;
                    
                    case 0: 
                        if((result = planAction(ai, true, j1)) == -1) {
                            if(i1 != 0 && l >= k) {
                                result = 39;
                                break;
                            }
                            // No tiles offered: target a tile of its own whose value is at or
                            // below the right side's value.
                            targetTile = findTile(this, k, true);
                            leftSide = true;
                            result = 35;
                        }
                        break;
                    
                    case 1:
                        if((result = planAction(ai, true, j1)) == -1) {
                            if(l < k) {
                                targetTile = findTile(this, k - l, true);
                                if(targetTile != null) {
                                    leftSide = true;
                                    result = 35;
                                } else
                                    result = 39;
                            } else if(l > k) {
                                // A left score that also reaches the value of the first left entry
                                // leads either to removing a card (38) or to taking back the
                                // offered cash through pendingAmount.
                                if(l >= ai[1])
                                    if(i1 > 1)
                                        if(offersCard(ai, true)) {
                                            result = 38;
                                        } else {
                                            pendingAmount = -cashOffered(ai, true);
                                            result = 34;
                                        }
                                    else
                                        result = 39;
                                else
                                    result = 39;
                            } else
                                result = 39;
                        }
                        break;
                    
                    case 2:
                        if((result = planAction(ai, true, j1)) == -1) {
                            if(l > k) {
                                // Two offered tiles: picks the one the other unit values lowest as
                                // the target.
                                int i4 = 0;
                                targetTile = null;
                                for(int j5 = 0; ai[j5] != 0; j5 += 2)
                                    if(ai[j5] == 1) {
                                        Square square = GameCanvas.slots[ai[j5 + 1]];
                                        int k6 = o.estimateValue(square);
                                        if(targetTile == null || k6 < i4) {
                                            targetTile = square;
                                            i4 = k6;
                                        }
                                    }

                                result = 36;
                                leftSide = true;
                            } else
                                result = 39;
                        }
                        break;
                    
                    default:
                        // Three or more tiles: the first tile starts as target; later tiles
                        // passing canUseSlot win by the highest value, and other tiles only win by
                        // value while none passing canUseSlot has been found.
                        int k2 = 0;
                        boolean flag1 = false;
                        targetTile = null;
                        for(int k3 = 0; ai[k3] != 0; k3 += 2)
                            if(ai[k3] == 1) {
                                Square square1 = GameCanvas.slots[ai[k3 + 1]];
                                if(targetTile == null) {
                                    targetTile = square1;
                                    continue;
                                }
                                int k5 = o.estimateValue(square1);
                                if(gamecanvas.canUseSlot(square1)) {
                                    if(!flag1 || k5 > k2) {
                                        flag1 = true;
                                        targetTile = square1;
                                        k2 = k5;
                                    }
                                    continue;
                                }
                                if(!flag1 && k5 > k2) {
                                    targetTile = square1;
                                    k2 = k5;
                                }
                            }

                        result = 36;
                        leftSide = true;
                        break;
                    }
                    return result;

                }
                // The right side has entries; if it contains wantedTile and the left offers a tile
                // of the same group, that tile is targeted with 36.
                if(ai[64] != 0) {
                    boolean flag2 = false;
                    for(int l3 = 64; ai[l3] != 0; l3 += 2)
                        if(ai[l3] == 1 && ai[l3 + 1] == wantedTile.getPosition()) {
                            flag2 = true;
                            break;
                        }

                    if(flag2) {
                        for(int i5 = 0; ai[i5] != 0; i5 += 2) {
                            Square square2;
                            if(ai[i5] != 1 || (square2 = GameCanvas.slots[ai[i5 + 1]]).getGroup() != wantedTile.getGroup())
                                continue;
                            targetTile = square2;
                            result = 36;
                            leftSide = true;
                            flag2 = false;
                            break;
                        }

                    }
                    if(flag2) {
                        if(j1 <= 2 && acceptsTrade(false))
                            return 39;
                        if(j1 <= 2 && (result = planAction(ai, true, 1)) == -1) {
                            switch(j1) {
                            case 0:
                            case 1:
                                if(l == k)
                                    return 39;
                                // Otherwise a tile of its own is sought near the gap k - l,
                                // excluding wantedTile's group.
                                if((targetTile = findTileExcluding(this, k - l, true, wantedTile.getGroup())) != null) {
                                    leftSide = true;
                                    return 35;
                                }
                                return 10;
                            
                            case 2:
                                if(l <= k)
                                    return 39;
                                return 10;
                            
                            default:
                                return 10;
                            }
                        }
                    }
                    return result;
                }
                // An empty right side starts the offer by targeting wantedTile on the right side.
                targetTile = wantedTile;
                leftSide = false;
                result = 35;
            } else {
                // As the right side, a right side not starting with type 4 is refused with 10
                // while any right tile passes canUseSlot; otherwise acceptsTrade decides.
                if(ai[64] != 4) {
                    result = -1;
                    for(int i6 = 64; ai[i6] != 0; i6 += 2)
                        if(ai[i6] == 1 && gamecanvas.canUseSlot(GameCanvas.slots[ai[i6 + 1]])) {
                            result = 10;
                            break;
                        }

                    if(result == -1)
                        result = acceptsTrade(true) ? 39 : 10;
                    return result;
                }
                if(acceptsTrade(true)) {
                    result = 39;
                    j1 = -1;
                }
                switch(j1) {
                case 0:
                    if((result = planAction(ai, true, j1)) == -1) {
                        if(i1 != 0 && l >= k) {
                            result = 39;
                            break;
                        }
                        // Searches the left unit's tiles at or above the right side's value rather
                        // than at or below.
                        targetTile = findTile(GameCanvas.getSourceUnit(true), k, false);
                        leftSide = true;
                        result = 35;
                    }
                    break;
                
                case 1:
                    if((result = planAction(ai, true, j1)) == -1) {
                        if(l >= k) {
                            result = 39;
                            break;
                        }
                        targetTile = findTile(GameCanvas.getSourceUnit(true), k - l, false);
                        if(targetTile != null) {
                            leftSide = true;
                            result = 35;
                        } else if(i2 != 0)
                            result = 10;
                        else if(GameCanvas.countSlotsOf(GameCanvas.getSourceUnit(true)) == 1)
                            result = 39;
                        else
                            result = 10;
                    }
                    break;
                
                case 2:
                    if((result = planAction(ai, true, j1)) == -1) {
                        // Two tiles: refuses while the right side has non-type-4 entries and the
                        // scores differ.
                        if(l1 != 0 && scoreDifference() != 0)
                            result = 10;
                        else
                            result = 39;
                    }
                    break;
                
                default:
                    if((result = planAction(ai, true, j1)) == -1) {
                        if(l >= k)
                            result = 39;
                        else
                            result = 10;
                    }
                    break;
                
                case -1: 
                    break;
                }
            }
        }
        catch(Exception exception) {
            result = 10;
        }
        return result;
    }

    /**
     * Computer only. Each event resets state to -2 and the deadline to two seconds ahead, and
     * events not listed keep those values. square is the current slot, or null while jailed.
     */
    public final void onEvent(int i) {
        if(!computer)
            return;
        GameCanvas gamecanvas = GameCanvas.instance;
        Square square = inJail ? null : GameCanvas.getSlot(getPosition());
        BoardCanvas boardcanvas = GameCanvas.renderer;
        state = -2;
        deadline = System.currentTimeMillis() + 2000L;
        switch(i) {
        default:
            break;
        
        case 3:
            state = 0;
            if(inJail) {
                // With at most 23 occupied slots, the jailed computer picks state 1 when holding a
                // pile card and 2 otherwise; later it picks 1 only on its second jail turn with a
                // card, and 0 otherwise.
                if(GameCanvas.countOccupied() <= 23)
                    if(GameCanvas.buyPile.contains(this) || GameCanvas.sellPile.contains(this))
                        state = 1;
                    else
                        state = 2;
                else if(jailTurns == 2 && (GameCanvas.buyPile.contains(this) || GameCanvas.sellPile.contains(this)))
                    state = 1;
                else
                    state = 0;
                // State 2 makes sure the amount parsed from texts[78] can be paid, raising cash if
                // needed.
                if(state == 2) {
                    raiseCashFor(Integer.parseInt(GameStrings.texts[78]));
                }
                break;
            }
            int roll = boardcanvas.nextRandom() % 100;
            // A roll below 15 starts a trade search when there is no opponent and trade bit 4 is
            // clear.
            if(roll < 15 && opponent == null && (flags & 4) == 0) {
                boolean flag1 = false;
                int i1 = 0;
                Square square1 = null;
                for(int k = 0; k < 40; k++) {
                    Square square2;
                    if((square2 = GameCanvas.getSlot(k)) != wantedTile && square2 != lastWantedTile && square2.owner != null && square2.owner != this && square2.getGroupMetric(0) == 0) {
                        int k1 = 0;
                        int l1 = 0;
                        for(int i2 = 0; i2 < 40; i2++) {
                            Square square4;
                            if((square4 = GameCanvas.getSlot(i2)).getGroup() != square2.getGroup())
                                continue;
                            k1++;
                            if(square4.owner == this)
                                l1++;
                        }

                        // Tiles whose group would be completed by this player (owned = size - 1)
                        // take priority and are chosen uniformly by replacing with chance about 1
                        // in i1; before the first such tile, any eligible tile is sampled the same
                        // way.
                        if(flag1) {
                            if(l1 == k1 - 1 && boardcanvas.nextRandom() % ++i1 == 0)
                                square1 = square2;
                        } else if(l1 == k1 - 1) {
                            square1 = square2;
                            i1 = 1;
                            flag1 = true;
                        } else if(boardcanvas.nextRandom() % ++i1 == 0) {
                            square1 = square2;
                        }
                    }
                }
                if(square1 != null) {
                    state = 4;
                    wantedTile = square1;
                    lastWantedTile = square1;
                    opponent = square1.owner;
                }
            }
            // A roll of 15..47 plans building when bit 1 is clear, houses remain and some fully
            // owned group among 0..7 has a nonzero queryGroup(7) and a queryGroup(8) cost that
            // leaves 300 in cash.
            if(roll >= 15 && roll < 48 && (flags & 1) == 0 && gamecanvas.resourceA > 0) {
                boolean flag2 = wantsToBuild();
                if(flag2) {
                    for(int j1 = 0; j1 < 8; j1++)
                        if(GameCanvas.allOwned(j1, this) && Square.queryGroup(j1, 7) != 0 && Square.queryGroup(j1, 8) + 300 <= budget) {
                            state = 5;
                            buildSteps = 0;
                            flags |= 1;
                            break;
                        }

                }
            }
            // A roll of 48..80 picks a random mortgaged own tile whose getAmount(9) is below
            // budget minus 200, sampling one tile uniformly.
            if(roll >= 48 && roll < 81 && (flags & 2) == 0) {
                int l = 0;
                targetTile = null;
                for(int l1 = 0; l1 < 40; l1++) {
                    Square square3;
                    if((square3 = GameCanvas.getSlot(l1)).owner != this || !square3.mortgaged || square3.getAmount(9) >= budget - 200)
                        continue;
                    l++;
                    if(boardcanvas.nextRandom() % l == 0)
                        targetTile = square3;
                }

                if(targetTile != null) {
                    state = 23;
                    flags |= 2;
                }
            }
            break;
        
        case 4:
            opponent = null;
            targetTile = null;
            // Clears all flag bits for the new turn.
            flags &= 0;
            break;
        
        // Pays at once if cash covers the debt; raises cash if assets would cover it; otherwise
        // sets up a trade with the creditor as opponent.
        case 12:
        case 24:
            if(budget >= debt) {
                state = 9;
                break;
            }
            if(projectedBudget() >= debt) {
                state = 3;
                pendingAmount = debt;
            } else {
                flags &= ~4;
                state = 4;
                opponent = creditor;
            }
            break;
        
        case 30:
            if(budget >= debt) {
                state = 2;
                break;
            }
            state = 24;
            break;
        
        case 33:
            raiseCashFor(debt);
            break;
        
        case 37:
            state = 3;
            pendingAmount = debt;
            break;
        
        case 38:
            state = 26;
            break;
        
        // Sets a spending limit for the tile under getUnit(-1). Above 110% of price it will spend
        // budget minus 200, the full budget when some unit holds a group majority, or bidLimit
        // when this player is that unit. Otherwise the limit is the smaller of 110% of price and
        // bidLimit.
        case 36:
            state = 26;
            square = GameCanvas.getSlot(GameCanvas.getUnit(-1).getPosition());
            if(gamecanvas.pendingValue > (square.getPrice() * 110) / 100) {
                pendingAmount = budget - 200;
                Player2 o;
                if((o = majorityOwnerOf(square, this)) != null) {
                    pendingAmount = budget;
                    if(o == this)
                        pendingAmount = adjustBidLimit(0);
                } else if(GameCanvas.rivalUnit != null && boardcanvas.nextRandom() % 3 == 0)
                    state = 28;
            } else {
                pendingAmount = Math.min((square.getPrice() * 110) / 100, adjustBidLimit(0));
            }
            // A limit not above the current pendingValue means dropping out.
            if(pendingAmount <= gamecanvas.pendingValue)
                state = GameCanvas.rivalUnit != null ? 28 : 27;
            // Example: price 200, pendingValue 180 and bidLimit 500 give a limit of 220 and
            // nextBid min(230, 220) = 220.
            nextBid = Math.min(gamecanvas.pendingValue + bidStep, pendingAmount);
            break;
        
        case 21:
            Square.clearCache();
            targetTile = null;
            state = 10;
            // Only when pendingAmount exceeds cash. First choice: an unmortgaged own tile outside
            // fully owned groups whose getAmount(8) is closest to pendingAmount, where >= lets
            // later ties win.
            if(pendingAmount > budget) {
                targetTile = null;
                int i2 = 0;
                for(int j2 = 0; j2 < 40; j2++) {
                    Square square10;
                    if((square10 = GameCanvas.getSlot(j2)).owner != this || square10.mortgaged || GameCanvas.allOwned(square10.getGroup(), this))
                        continue;
                    int l3 = square10.getAmount(8);
                    if(targetTile == null || i2 >= Math.abs(l3 - pendingAmount)) {
                        state = 11;
                        targetTile = square10;
                        i2 = Math.abs(l3 - pendingAmount);
                    }
                }

                if(state == 10) {
                    // Second choice: the first own unmortgaged tile with houses, moved to the tile
                    // with the most houses in its group among later slots; five houses give 14 if
                    // resourceA holds at least 4, else 16, and fewer give 12.
                    for(int k2 = 0; k2 < 40; k2++) {
                        Square square6;
                        if((square6 = GameCanvas.getSlot(k2)).mortgaged || square6.owner != this || square6.houses == 0)
                            continue;
                        targetTile = square6;
                        for(; k2 < 40; k2++) {
                            Square square7;
                            if((square7 = GameCanvas.getSlot(k2)).getGroup() == targetTile.getGroup() && square7.houses > targetTile.houses)
                                targetTile = square7;
                        }

                        if(targetTile.houses == 5) {
                            if(4 <= gamecanvas.resourceA) {
                                state = 14;
                                break;
                            }
                            state = 16;
                        } else {
                            state = 12;
                        }
                        break;
                    }

                }
                // Last choice: any unmortgaged own tile, by the same closest-amount rule.
                if(state == 10) {
                    targetTile = null;
                    for(int l2 = 0; l2 < 40; l2++) {
                        Square square11;
                        if((square11 = GameCanvas.getSlot(l2)).owner != this || square11.mortgaged)
                            continue;
                        int i4 = square11.getAmount(8);
                        if(targetTile == null || i2 >= Math.abs(i4 - pendingAmount)) {
                            state = 11;
                            targetTile = square11;
                            i2 = Math.abs(i4 - pendingAmount);
                        }
                    }

                }
            }
            break;
        
        case 43:
            state = 10;
            break;
        
        case 44:
            flags |= 4;
            state = planTrade();
            break;
        
        case 28:
            Square.clearCache();
            state = targetTile == null ? 10 : 17;
            break;
        
        case 27:
            state = 10;
            targetTile = null;
            // At most three build choices per turn. Each group passing rule 2 is checked, with i6
            // counting 3 or 2 tiles, and a later qualifying group overwrites an earlier one.
            if(buildSteps < 3) {
                Square.clearCache();
                int i3 = budget - 300;
                int j3 = -1;
                for(int k4 = 0; k4 < 40; k4++) {
                    Square square8;
                    if(j3 == (square8 = GameCanvas.getSlot(k4)).getGroup() || !Square.matchesRule(this, square8, 2))
                        continue;
                    j3 = square8.getGroup();
                    if(targetTile == null)
                        targetTile = square8;
                    Square square9 = null;
                    int i6 = 3;
                    Square square13 = null;
                    for(int i7 = k4 + 1; i7 < k4 + 4; i7++) {
                        Square square12;
                        if((square12 = GameCanvas.getSlot(i7 % 40)).getGroup() == j3)
                            if(square9 == null)
                                square9 = square12;
                            else
                                square13 = square12;
                    }

                    if(square13 == null) {
                        square13 = square9;
                        i6 = 2;
                    }
                    // Groups with a mortgaged tile, a getAmount(6) above budget minus 300, or all
                    // tiles at 5 are skipped.
                    if(square8.mortgaged || square9.mortgaged || square13.mortgaged || square8.getAmount(6) > i3 || square8.houses >= 5 && square9.houses >= 5 && square13.houses >= 5)
                        continue;
                    // Even groups build across all tiles at once if affordable. Example: budget
                    // 800, cost 100, three tiles at 2 houses: 300 <= 500 and resourceA >= 3 give
                    // state 19.
                    if(square8.houses == square9.houses && square8.houses == square13.houses && square8.getAmount(6) * i6 <= i3) {
                        if(3 >= square8.houses && gamecanvas.resourceA >= i6) {
                            state = 19;
                            targetTile = square8;
                        } else if(4 == square8.houses && gamecanvas.resourceB >= i6) {
                            state = 22;
                            targetTile = square8;
                        }
                        continue;
                    }
                    if(gamecanvas.resourceA < 1)
                        continue;
                    // Uneven groups raise the lowest tile, with state 21 when it already holds 4
                    // houses, and 18 otherwise.
                    if(square8.houses < square9.houses && square8.houses < square13.houses) {
                        state = square8.houses >= 4 ? 21 : 18;
                        targetTile = square8;
                    } else if(square9.houses < square13.houses) {
                        state = square9.houses >= 4 ? 21 : 18;
                        targetTile = square9;
                    } else {
                        state = square13.houses >= 4 ? 21 : 18;
                        targetTile = square13;
                    }
                }
                if(state != 10)
                    buildSteps++;
            }
            break;
        
        case 11:
            state = 8;
            // Buys outright if 200 remains afterwards. Otherwise, when a group majority exists, it
            // buys with all its cash, or raises cash if it is the majority holder and assets cover
            // the price; failing that, state 8.
            if(budget - 200 >= square.getPrice()) {
                state = 7;
                break;
            }
            Player2 o1;
            if((o1 = majorityOwnerOf(square, this)) != null) {
                if(budget >= square.getPrice())
                    state = 7;
                else if(o1 == this && projectedBudget() >= square.getPrice()) {
                    state = 3;
                    pendingAmount = square.getPrice();
                }
            }
            break;
        
        case 45:
            state = 39;
            break;
        
        case 46:
        case 47:
            state = 39;
            break;
        
        case 56:
        case 57:
            // A negative budget is raised back to zero first; otherwise the choice depends on
            // having more than 200.
            if(budget < 0) {
                state = 3;
                pendingAmount = -budget;
            } else if(budget > 200) {
                state = 46;
            } else {
                state = 47;
            }
            break;
        
        case 5:
            // Example: a remainder of 3 from nextRandom() % 10 sets the deadline 1300 ms ahead.
            deadline = System.currentTimeMillis() + 100 * (boardcanvas.nextRandom() % 10 + 10);
            break;
        }
    }

    /**
     * Humans only: -6 toggles the menu and is forwarded to the renderer, and any other key is
     * stored for chooseAction and canAct.
     */
    public final void handleKey(int i) {
        if(!computer)
            switch(i) {
            case -6:
                BoardCanvas.menuHidden = !BoardCanvas.menuHidden;
                GameCanvas.renderer.mapKey(-6);
                break;
            
            default:
                pendingKey = i;
                break;
            }
    }

    public final void markFlagged() {
        if(!computer)
            flagged = true;
    }

    /**
     * Clears pendingKey once after markFlagged, so a stored key is dropped a single time.
     */
    public final void clearFlag() {
        if(!computer && flagged) {
            pendingKey = 0;
            flagged = false;
        }
    }

    public final void resetPending() {
        if(!computer)
            pendingKey = 0;
    }
    
    /**
     * Price plus half the price for each tile of the group this player owns, minus half the price
     * if mortgaged. Example: price 200, two owned, mortgaged gives 200 + 200 - 100 = 300.
     */
    private int estimateValue(Square square) {
        int value = square.getPrice();
        int owned = 0;
        for(int l = 0; l < 40; l++) {
            Square square1;
            if((square1 = GameCanvas.getSlot(l)).getGroup() == square.getGroup() && square1.owner == this)
                owned++;
        }

        for(int i1 = owned; i1-- != 0;)
            value += square.getPrice() / 2;

        if(square.mortgaged)
            value -= square.getPrice() / 2;
        return value;
    }

    /**
     * 41 marks a jailed player, so it can be told apart from board slots 0..39.
     */
    public final int getPosition() {
        if(inJail)
            return 41;
        else
            return position;
    }

    public final int getTrackPosition() {
        if(inJail)
            return GameCanvas.slotX(10);
        else
            return trackPosition;
    }

    public final void setDebt(Player2 player, int i) {
        creditor = player;
        debt = i;
    }

    /**
     * Always moves to slot 10 and resets the turn count, even when releasing.
     */
    public final void setInJail(boolean flag) {
        position = 10;
        trackPosition = GameCanvas.slotX(position);
        inJail = flag;
        jailTurns = 0;
    }

    public final int nextJailTurn() {
        return ++jailTurns;
    }

    /**
     * Wraps once on reaching 40, e.g. 37 + 7 = 44 becomes 4; values below 0 are not wrapped.
     */
    public final void advancePosition(int i) {
        position += i;
        if(position >= 40)
            position -= 40;
    }

    /**
     * Wraps in both directions by 3040; a value of exactly 3040 is kept.
     */
    public final void moveAlongTrack(int i) {
        if((trackPosition += i) > 3040) {
            trackPosition -= 3040;
        } else if(trackPosition < 0) {
            trackPosition += 3040;
        }
    }

    public final void resetBidLimit() {
        bidLimit = 0;
    }

    /**
     * Non-negative input adds to the limit and negative input sets it to its magnitude, so 0 just
     * reads it. Example: -300 sets 300, then 50 gives 350.
     */
    public final int adjustBidLimit(int i) {
        if(i >= 0) {
            bidLimit += i;
        } else {
            bidLimit = -i;
        }
        return bidLimit;
    }

    /**
     * Bankrupt players are numbered 1, 2, 3 in the order they fall.
     */
    public final void setBankrupt(boolean flag) {
        bankrupt = flag;
        if(bankrupt) {
            bankruptOrder = ++bankruptCount;
        }
    }

    private void resetCount() {
        ownedInGroup = 0;
    }

    private void incrementCount() {
        ownedInGroup++;
    }

    public final void addBudget(int i) {
        budget += i;
    }

    /**
     * Cash plus getAmount(8) of each unmortgaged owned tile, plus building resale on type-9 tiles.
     * Example: cash 100, one tile worth 60 with 2 houses and getAmount(6) 100 gives 100 + 60 + 100
     * = 260.
     */
    public final int projectedBudget() {
        int total = budget;
        for(int k = 0; k < 40; k++) {
            Square square;
            if((square = GameCanvas.getSlot(k)).owner == this) {
                if(!square.mortgaged) {
                    total += square.getAmount(8);
                }
                if(square.getType() == 9) {
                    if(square.houses == 5) {
                        total += square.getAmount(7) / 2;
                        total += 4 * (square.getAmount(6) / 2);
                    } else {
                        total += square.houses * (square.getAmount(6) / 2);
                    }
                }
            }
        }

        return total;
    }
}
