/**
 * Holds one player's state (cash, board square, track position, jail, debt and partner) and, for
 * computer slots, chooses that player's input automatically. The game calls applyAction with a
 * screen state, which sets actionCode, deadline, pendingAmount and the chosen squares. isReady and
 * chooseAction then pace play with sleeps and deadlines and turn those choices into navigation and
 * confirm codes for the current screen. Human slots only store and return the action given through
 * setAction. Trade logic reads GameCanvas.instance.actionQueue, where each side's offer is a run
 * of (kind, value) pairs starting at index 0 or 64; evaluateSide, decideAction, shouldAcceptTrade
 * and planTurn score these runs. currentSide, pendingAmount and orderCounter are static, so every
 * Player instance shares them.
 */
public class Player
{

    /**
     * s becomes the name, i the slot index and flag marks a computer-controlled slot.
     */
    public Player(String s, int i, boolean flag)
    {
        name = s;
        index = i;
        computer = flag;
        // Starting cash is parsed from GameCanvas.strings[60]; Integer.parseInt throws
        // NumberFormatException if that entry is not a plain integer.
        wealth = Integer.parseInt(GameCanvas.strings[60]);
        trackPosition = 21;
        // orderCounter is static, so building any player restarts the shared numbering that
        // setActive hands out to all players.
        orderCounter = 0;
        // Given non-negative random values, the upper threshold falls in 500..1499 and the lower
        // one in -149..-50. The gap between them sets how likely a middling trade is to be
        // accepted in shouldAcceptTrade.
        upperThreshold = 500 + GameCanvas.resources.nextRandomPositive() % 1000;
        lowerThreshold = -50 - GameCanvas.resources.nextRandomPositive() % 100;
    }

    /**
     * Reports whether some group that Unit.updateFlags accepts in mode 2 has a square below 4 uses
     * while still leaving a 300 cash reserve. applyAction's state 3 uses this as a gate before it
     * picks code 5.
     */
    public final boolean canBuild()
    {
        GameCanvas gamecanvas = GameCanvas.instance;
        boolean buildable = false;
        // Unit.scanState is zeroed before the updateFlags scan, as findNearestSquare and
        // applyAction state 27 also do before their own scans.
        Unit.scanState = 0;
        int group = -1;
        int i = 0;
        do
        {
            if (i >= 40)
                break;
            Unit square = GameCanvas.cardAt(i);
            // A group's squares lie next to each other, so remembering the last group checked
            // skips the rest of that group after its first qualifying square.
            if (group != square.getGroup() && Unit.updateFlags(this, square, 2))
            {
                group = square.getGroup();
                Unit second = null;
                Unit third = null;
                // Only the three squares after i are examined, wrapping with modulo 40, to collect
                // at most two more squares of the same group.
                for (int j = i + 1; j < i + 4; j++)
                {
                    Unit other = GameCanvas.cardAt(j % 40);
                    if (other.getGroup() != group)
                        continue;
                    if (second == null)
                        second = other;
                    else
                        third = other;
                }

                // With a two-square group third stays null, so it reuses second and the three-way
                // checks below still cover just the pair.
                if (third == null)
                    third = second;
                // Example: with wealth 1000, spare is 700, so the first square's attribute 6 must
                // be below 700.
                int spare = getWealth() - 300;
                // Only the first square of the group is compared against spare, while the uses
                // test passes if any one of the squares is below 4.
                if ((square.getUses() < 4 || second.getUses() < 4 || third.getUses() < 4) && square.getAttribute(6) < spare)
                {
                    buildable = true;
                    break;
                }
            }
            i++;
        } while (true);
        // Building is reported possible only while tokensA is still positive, even when a
        // group qualified.
        return buildable && gamecanvas.tokensA > 0;
    }

    public final int getWealth()
    {
        return wealth;
    }

    /**
     * Prices unit for this player: its cost plus half its cost for every square of the same group
     * this player owns, including unit itself, minus half the cost if unit is fixed. Example: cost
     * 200 with 2 group squares owned gives 200 + 100 + 100 = 400, or 300 when fixed. Integer
     * division truncates, so cost 150 adds 75 per square.
     */
    public final int valueOf(Unit unit)
    {
        int i = unit.getCost();
        int j = 0;
        int k = 0;
        for (int l = 0; l < 40; l++)
        {
            Unit unit1 = GameCanvas.cardAt(l);
            if (unit1.getGroup() != unit.getGroup())
                continue;
            j++;
            if (unit1.getOwner() == this)
                k++;
        }

        // The loop body is empty; each remaining owned square adds cost / 2 to i until k runs down
        // to zero.
        for (; k-- != 0; i += unit.getCost() / 2);
        if (unit.isFixed())
            i -= unit.getCost() / 2;
        return i;
    }

    public final int getOwnedCount()
    {
        return ownedCount;
    }

    /**
     * A computer player's label has a space and GameCanvas.strings[66] appended to the name.
     */
    public final String getLabel()
    {
        return name + (computer ? " " + GameCanvas.strings[66] : "");
    }

    public final int getIndex()
    {
        return index;
    }

    public final boolean isJailed()
    {
        return jailed;
    }

    public final int getLocation()
    {
        // While jailed the location reads 41 instead of the stored position, and applyAction
        // treats a jailed player as standing on no square.
        return !jailed ? position : 41;
    }

    public final int getTrackPosition()
    {
        // A jailed player reports track position 351, the same value setJailed stores.
        return !jailed ? trackPosition : 351;
    }

    public final int getDebt()
    {
        return debt;
    }

    public final Player getPartner()
    {
        return partner;
    }

    public final int getJailTurns()
    {
        return jailTurns;
    }

    public final boolean isActive()
    {
        return active;
    }

    public final boolean isHuman()
    {
        return !computer;
    }

    /**
     * For a computer slot this paces the automatic play. For a human slot it is ready only once
     * the stored action is 50.
     */
    public final boolean isReady()
    {
        boolean flag = true;
        if (computer)
            try
            {
                GameCanvas gamecanvas = GameCanvas.instance;
                GameScreen gamescreen = GameCanvas.resources;
                int i = GameCanvas.state;
                // Phase 1 sets rollPending and falls through into phase 2, so both report not
                // ready. Phase 3 reports not ready exactly once after a pending roll, then clears
                // the flag.
                switch (gamescreen.currentPhaseCode())
                {
                    case 1:
                        rollPending = true;

                    case 2:
                        flag = false;
                        break;

                    case 3:
                        if (rollPending)
                        {
                            flag = false;
                            rollPending = false;
                        }
                        break;
                }
                // Once the phase allows it, the listed screen states block the calling thread for
                // two seconds and then report ready. State 5 waits until the deadline that
                // applyAction set.
                if (flag)
                    switch (i)
                    {
                        case 20:
                        case 49:
                        case 29:
                        case 64:
                        case 40:
                        case 50:
                        case 26:
                        case 4:
                        case 16:
                        case 23:
                        case 17:
                        case 48:
                        case 13:
                        case 14:
                        case 25:
                            Thread.sleep(2000L);
                            break;

                        case 5:
                            flag = deadline < System.currentTimeMillis();
                            break;
                    }
            }
            catch (Exception ignored) { }
        else
            flag = action == 50;
        return flag;
    }

    /**
     * Returns the action code to send for the current screen. 0 means no input yet, 48, 50, 51 and
     * 55..57 are navigation and confirm codes, and 256 marks a changed amount. A human slot
     * just returns its stored action.
     */
    public final int chooseAction()
    {
        int i = 0;
        if (computer)
            try
            {
                GameCanvas gamecanvas = GameCanvas.instance;
                GameScreen gamescreen = GameCanvas.resources;
                int j = GameCanvas.state;
                int queue[] = gamecanvas.actionQueue;
                // Phase 1 sets rollPending, waits one second and falls through into phase 2, which
                // waits 150 ms more and sends 48. Phase 3 sends 48 only when a roll is still
                // pending, after a 1.5 second pause.
                switch (gamescreen.currentPhaseCode())
                {
                    case 1:
                        rollPending = true;
                        Thread.sleep(1000L);

                    case 2:
                        Thread.sleep(150L);
                        i = 48;
                        break;

                    case 3:
                        if (rollPending)
                        {
                            Thread.sleep(1500L);
                            i = 48;
                            rollPending = false;
                        }
                        break;
                }
                // Screen states are handled only when the phase switch produced no code.
                if (i == 0)
                    switch (j)
                    {
                        case 11:
                        case 36:
                        case 33:
                        case 57:
                        case 56:
                        case 3:
                        case 30:
                        case 12:
                        case 24:
                        case 37:
                            // These states wait until the deadline set by applyAction (two seconds
                            // after it ran) and then send 50 when the screen's current message
                            // kind equals actionCode and 51 otherwise. Before the deadline 0 is
                            // returned, meaning no input yet.
                            if (deadline < System.currentTimeMillis())
                                i = gamescreen.currentMessageKind() != actionCode ? 51 : 50;
                            break;

                        case 43:
                            // Bit 4 of actionFlags is set by applyAction state 44. Without it, 48
                            // is sent until findTargetPlayer with mode 4 returns targetPlayer,
                            // then 50.
                            if ((actionFlags & 4) == 0)
                                i = gamescreen.findTargetPlayer(this, 4) != targetPlayer ? 48 : 50;
                            else
                                i = gamescreen.currentMessageKind() != actionCode ? 51 : 50;
                            break;

                        case 44:
                            if (deadline < System.currentTimeMillis())
                            {
                                // When the panel shown differs from currentSide, 56 is sent first;
                                // only a matching panel goes on to the message-kind comparison.
                                if (gamescreen.isFirstPanel() != currentSide)
                                    i = 56;
                                else
                                    i = gamescreen.currentMessageKind() != actionCode ? 51 : 50;
                            }
                            break;

                        case 45:
                            // The offer run scanned is the side of the visible panel: index 0 for
                            // the first panel, 64 otherwise. If that run holds no cash entry (kind
                            // 3), the result stays 0.
                            for (int k = !gamescreen.isFirstPanel() ? 64 : 0; queue[k] != 0; k += 2)
                            {
                                if (queue[k] != 3)
                                    continue;
                                Thread.sleep(1000L);
                                // A nonzero pendingAmount is added to the cash entry's value once
                                // and then cleared, so this call sends 256 and the next call over
                                // the same entry sends 50. A negative pendingAmount, as
                                // decideAction and planTurn can set, lowers the cash offered.
                                if (pendingAmount != 0)
                                {
                                    i = 256;
                                    queue[k + 1] += pendingAmount;
                                    pendingAmount = 0;
                                } else
                                {
                                    i = 50;
                                }
                                break;
                            }

                            break;

                        case 21:
                            // States 21, 27 and 28 steer toward selectedSquare through
                            // resolveTarget with modes 1, 2 and 6; resolveTarget may return -1.
                            i = resolveTarget(this, 1);
                            break;

                        case 27:
                            i = resolveTarget(this, 2);
                            break;

                        case 28:
                            i = resolveTarget(this, 6);
                            break;

                        case 26:
                            i = 50;
                            break;

                        case 19:
                            i = 50;
                            break;

                        case 7:
                            i = 50;
                            break;

                        case 35:
                        case 48:
                            Thread.sleep(2000L);
                            i = 50;
                            break;

                        case 38:
                            // The amount jumps straight to target in a single change, reported as
                            // 256; the following call sees them equal and confirms with 50. Both
                            // paths wait one second.
                            if (gamecanvas.amount != target)
                            {
                                i = 256;
                                gamecanvas.amount = target;
                            } else
                            {
                                i = 50;
                            }
                            Thread.sleep(1000L);
                            break;

                        case 46:
                            // States 46 and 47 resolve against the player of the side in
                            // currentSide rather than against this player.
                            i = resolveTarget(gamecanvas.sideUnit(currentSide), 4);
                            break;

                        case 47:
                            i = resolveTarget(gamecanvas.sideUnit(currentSide), 5);
                            break;
                    }
            }
            catch (Exception ignored) { }
        else
            return action;
        return i;
    }

    /**
     * amount may be negative and nothing stops wealth from dropping below zero; applyAction states
     * 56 and 57 check for negative wealth.
     */
    public final void addWealth(int amount)
    {
        wealth += amount;
    }

    /**
     * Stores the other player and the debt amount together. applyAction states 12 and 24 target
     * this partner when even the projected wealth cannot cover the debt.
     */
    public final void setPartner(Player player, int amount)
    {
        partner = player;
        debt = amount;
    }

    /**
     * The position, track position and jail turns are reset whatever the flag is, so clearing jail
     * also moves the player to square 10.
     */
    public final void setJailed(boolean flag)
    {
        position = 10;
        trackPosition = 351;
        jailed = flag;
        jailTurns = 0;
    }

    /**
     * Returns the count after the increment; applyAction state 3 treats a count of 2 as a point
     * where a held pile is used.
     */
    public final int incrementJailTurns()
    {
        return ++jailTurns;
    }

    public final void setIndex(int i)
    {
        index = i;
    }

    /**
     * Wraps only once, so this stays inside 0..39 only for a starting position in range and 0 <= steps
     * < 40.
     */
    public final void advancePosition(int steps)
    {
        position += steps;
        if (position >= 40)
            position -= 40;
    }

    /**
     * Keeps the track position in 0..1320, with exactly 1320 left as is, provided a single step is
     * no larger than 1320.
     */
    public final void adjustTrackPosition(int step)
    {
        trackPosition += step;
        if (trackPosition > 1320)
            trackPosition -= 1320;
        else
        if (trackPosition < 0)
            trackPosition += 1320;
    }

    /**
     * Stores 0 and also returns it.
     */
    public final int resetRollValue()
    {
        return rollValue = 0;
    }

    /**
     * A non-negative i is added, while a negative i replaces the total with its magnitude.
     * Example: from 5, addRollValue(3) gives 8 and addRollValue(-4) then gives 4. Passing 0 just
     * reads the total, as applyAction state 36 does.
     */
    public final int addRollValue(int i)
    {
        if (i >= 0)
            rollValue += i;
        else
            rollValue = -i;
        return rollValue;
    }

    /**
     * Each activation draws the next number from the shared static counter, so three activations
     * after construction give orders 1, 2 and 3. Deactivating leaves order unchanged.
     */
    public final void setActive(boolean flag)
    {
        active = flag;
        if (active)
            order = ++orderCounter;
    }

    /**
     * findMajorityOwner zeroes this for every slot and then calls countOwned once per owned square
     * of the group it is checking.
     */
    public final void resetOwnedCount()
    {
        ownedCount = 0;
    }

    public final void countOwned()
    {
        ownedCount++;
    }

    public final int getProjectedWealth()
    {
        return getProjectedWealth(-1);
    }

    /**
     * Returns cash plus what this player's squares could raise, leaving out excludedGroup; -1 is the
     * value passed to leave nothing out. Each non-fixed square adds its attribute 8, and kind 9
     * squares add half their building prices. For example, 3 uses at attribute 6 = 100 add 3 * 50
     * = 150.
     */
    public final int getProjectedWealth(int excludedGroup)
    {
        int j = getWealth();
        for (int k = 0; k < 40; k++)
        {
            Unit unit = GameCanvas.cardAt(k);
            if (unit.getOwner() != this || unit.getGroup() == excludedGroup)
                continue;
            if (!unit.isFixed())
                j += unit.getAttribute(8);
            // Example for 5 uses with attribute 7 = 250 and attribute 6 = 100: 125 + 4 * 50 = 325
            // is added.
            if (unit.getKind() == 9)
                if (unit.getUses() == 5)
                    j += unit.getAttribute(7) / 2 + 4 * (unit.getAttribute(6) / 2);
                else
                    j += unit.getUses() * (unit.getAttribute(6) / 2);
        }

        return j;
    }

    /**
     * Plans raising cash only when current wealth falls short of amount and the projected wealth covers
     * it. Otherwise nothing changes.
     */
    public final void planSaving(int amount)
    {
        if (getWealth() < amount && getProjectedWealth() >= amount)
        {
            // pendingAmount is static, so the amount to raise is shared with every other Player
            // instance and with the trade code that reads it.
            actionCode = 3;
            pendingAmount = amount;
        }
    }

    /**
     * Turns the square that findMatchIndex reports for player and mode i into a step toward
     * selectedSquare. It returns 57 when that square's group number is lower, 55 when higher, and
     * 56 for another square in the same group. On reaching selectedSquare it clears it and
     * confirms with 50 or 51 by message kind. It returns -1 when the message kind is -1, or when
     * findMatchIndex gives 40 while a square is still selected.
     */
    public final int resolveTarget(Player player, int i)
    {
        int j = -1;
        GameCanvas gamecanvas = GameCanvas.instance;
        GameScreen gamescreen = GameCanvas.resources;
        if (selectedSquare != null && gamescreen.currentMessageKind() != -1)
        {
            int k = gamescreen.findMatchIndex(player, i);
            if (k != 40)
            {
                Unit unit = GameCanvas.cardAt(k);
                if (unit.getGroup() != selectedSquare.getGroup())
                    j = unit.getGroup() < selectedSquare.getGroup() ? 57 : 55;
                else
                if (unit != selectedSquare)
                    j = 56;
                else
                    selectedSquare = null;
            }
        }
        // With no square selected (or just cleared) the result is the usual message-kind
        // confirmation: 50 on a match with actionCode, 51 otherwise.
        if (selectedSquare == null && gamescreen.currentMessageKind() != -1)
        {
            j = gamescreen.currentMessageKind() != actionCode ? 51 : 50;
            return j;
        } else
        {
            return j;
        }
    }

    /**
     * Delegates using the unit's group number.
     */
    public final Player findMajorityOwner(Unit unit, Player player)
    {
        return findMajorityOwner(unit.getGroup(), player);
    }

    /**
     * Finds a player holding at least half of the group, rounded up; for example, 2 of 3 squares or
     * 1 of 2. The given player is checked first, then the other slots in order 0..7. Returns null
     * if none qualifies.
     */
    public final Player findMajorityOwner(int group, Player player)
    {
        // Owned counts add up across calls, so every slot is zeroed before counting.
        for (int j = 0; j < 8; j++)
        {
            Player player1 = GameCanvas.instance.unitAt(j);
            if (player1 != null)
                player1.resetOwnedCount();
        }

        int groupSize = 0;
        for (int l = 0; l < 40; l++)
        {
            Unit unit = GameCanvas.cardAt(l);
            if (unit.getGroup() == group)
            {
                groupSize++;
                // Squares with no owner are counted in the group size but credited to nobody.
                if (unit.getOwner() != null)
                    unit.getOwner().countOwned();
            }
        }

        Player owner = null;
        // Rounding up: a group of 3 needs 2 squares and a group of 2 needs 1. A group number with
        // no squares gives threshold 0, which the given player always meets.
        int threshold = (groupSize + 1) / 2;
        if (player.getOwnedCount() >= threshold)
        {
            owner = player;
        } else
        {
            for (int j1 = 0; j1 < 8; j1++)
            {
                Player other = GameCanvas.instance.unitAt(j1);
                if (other == null || other.getOwnedCount() < threshold)
                    continue;
                owner = other;
                break;
            }

        }
        return owner;
    }

    /**
     * Positive when the side-0 offer scores more than the side-64 offer, as scored by
     * evaluateSide.
     */
    public static int netScore()
    {
        return evaluateSide(true) - evaluateSide(false);
    }

    // Each side's offer is a run of (kind, value) pairs in the queue, starting at 0 or 64 and ended by kind 0.
    public static int evaluateSide(boolean flag)
    {
        int i = 0;
        int queue[] = GameCanvas.instance.actionQueue;
        // Squares in this side's offer are priced with valueOf of the other side's player and
        // scaled to 150%. Kind 2 entries add a flat 30, cash (kind 3) adds its value and kind 4
        // adds half its value. Example: pairs (1, s), (3, 100), ended by 0, with valueOf(s) = 200,
        // score 300 + 100 = 400.
        Player player = GameCanvas.instance.sideUnit(!flag);
        int j = !flag ? 64 : 0;
        do
        {
            if (queue[j] == 0)
                break;
            switch (queue[j])
            {
                case 1:
                    i += (player.valueOf(GameCanvas.cardAt(queue[j + 1])) * 150) / 100;
                    break;

                case 2:
                    i += 30;
                    break;

                case 3:
                    i += queue[j + 1];
                    break;

                case 4:
                    i += queue[j + 1] / 2;
                    break;
            }
            j += 2;
        } while (true);
        return i;
    }

    /**
     * Delegates with -1 as the excluded group.
     */
    public final Unit findNearestSquare(Player player, int amount, boolean atMost)
    {
        return findNearestSquare(player, amount, atMost, -1);
    }

    /**
     * Looks among the squares matching flag 4 for player, ignoring excludedGroup, and values each as
     * the opponent would. It prefers the highest value at most amount when atMost is set, or the
     * lowest value at least amount otherwise. If neither exists, it falls back to the square whose
     * value is closest to amount.
     */
    public final Unit findNearestSquare(Player player, int amount, boolean atMost, int excludedGroup)
    {
        Unit closest = null;
        Unit best = null;
        int closestGap = 0;
        int bestValue = 0;
        GameCanvas gamecanvas = GameCanvas.instance;
        Unit.scanState = 0;
        // The opponent is whichever trade side is not player, so squares are valued the way the
        // other side would price them.
        Player opponent = gamecanvas.sideUnit(true);
        if (opponent == player)
            opponent = gamecanvas.sideUnit(false);
        int i1 = 0;
        do
        {
            if (i1 >= 40)
                break;
            Unit square = GameCanvas.cardAt(i1);
            // Only groups numbered below 10 are considered, alongside the mode-4 updateFlags test
            // and the excluded group.
            if (square.getGroup() < 10 && Unit.updateFlags(player, square, 4) && square.getGroup() != excludedGroup)
            {
                int value = opponent.valueOf(square);
                int gap = Math.abs(value - amount);
                if (closest == null || gap < closestGap)
                {
                    closest = square;
                    closestGap = gap;
                }
                if (atMost)
                {
                    if (value <= amount && (value > bestValue || best == null))
                    {
                        best = square;
                        bestValue = value;
                    }
                } else
                if (value >= amount && (value < bestValue || best == null))
                {
                    best = square;
                    bestValue = value;
                }
            }
            i1++;
        } while (true);
        // Nothing to offer: sell the buildings of one own group and search again.
        if (closest == null && player == this)
        {
            // The first own square in a group below 10 outside excludedGroup picks the group. From
            // that index to the end of the board every square of that group loses all its uses for
            // cash: 5 uses refund attribute 7 / 2 + 4 * (attribute 6 / 2) and return one tokensB,
            // fewer uses refund uses * (attribute 6 / 2) and return that many tokensA.
            for (i1 = 0; i1 < 40; i1++)
            {
                Unit first = GameCanvas.cardAt(i1);
                if (first.getGroup() >= 10 || first.getOwner() != player || first.getGroup() == excludedGroup)
                    continue;
                int group = first.getGroup();
                int sold = 0;
                do
                {
                    Unit square = GameCanvas.cardAt(i1);
                    int hotelRefund = square.getAttribute(7) / 2;
                    int houseRefund = square.getAttribute(6) / 2;
                    if (square.getGroup() == group)
                    {
                        int uses = square.getUses();
                        if (uses == 5)
                        {
                            player.addWealth(hotelRefund + houseRefund * 4);
                            gamecanvas.tokensB++;
                            sold += 5;
                        } else
                        if (uses > 0)
                        {
                            player.addWealth(houseRefund * uses);
                            gamecanvas.tokensA += uses;
                            sold += uses;
                        }
                        square.addUses(-uses);
                    }
                } while (++i1 < 40);
                // After a sale the board is updated through applyTurnActions for the current
                // panel, and the search runs again; its result lands in best, which replaces the
                // still-null closest below.
                if (sold != 0)
                {
                    Unit.applyTurnActions(GameCanvas.resources.isFirstPanel());
                    best = findNearestSquare(player, amount, atMost, excludedGroup);
                }
                // Only the first qualifying group is stripped, whether or not anything was sold.
                break;
            }

        }
        if (best != null)
            closest = best;
        return closest;
    }

    /**
     * True when the side's offer run (index 0 for flag true, 64 otherwise) contains a kind 2 entry
     * before its 0 terminator.
     */
    public static boolean hasPileCard(int queue[], boolean flag)
    {
        boolean flag1 = false;
        int i = !flag ? 64 : 0;
        do
        {
            if (queue[i] == 0)
                break;
            if (queue[i] == 2)
            {
                flag1 = true;
                break;
            }
            i += 2;
        } while (true);
        return flag1;
    }

    /**
     * Like hasPileCard but also requires the entry's value to equal i; decideAction passes 0 for
     * the left pile and 1 for the right pile.
     */
    public static boolean hasPileCardFrom(int queue[], boolean flag, int i)
    {
        boolean flag1 = false;
        int j = !flag ? 64 : 0;
        do
        {
            if (queue[j] == 0)
                break;
            if (queue[j] == 2 && queue[j + 1] == i)
            {
                flag1 = true;
                break;
            }
            j += 2;
        } while (true);
        return flag1;
    }

    /**
     * Returns the value of the first cash entry (kind 3) in the side's run, or 0 when there is
     * none.
     */
    public static int getAmount(int queue[], boolean flag)
    {
        int i = 0;
        int j = !flag ? 64 : 0;
        do
        {
            if (queue[j] == 0)
                break;
            if (queue[j] == 3)
            {
                i = queue[j + 1];
                break;
            }
            j += 2;
        } while (true);
        return i;
    }

    /**
     * Checks whether the side flag can balance the trade. It returns 37 when a pile that side's
     * player owns is not yet in the offer, 34 with a cash correction in pendingAmount and
     * currentSide, or -1. The last parameter is not read. currentSide is reset to flag on every
     * call, even when -1 is returned.
     */
    public static int decideAction(int queue[], boolean flag, int i, int j)
    {
        GameCanvas gamecanvas = GameCanvas.instance;
        Player player = gamecanvas.sideUnit(flag);
        boolean flag1 = false;
        boolean flag2 = i != 0 || hasPileCard(queue, flag);
        int k = -1;
        int l = 0;
        currentSide = flag;
        // Each owned pile not yet offered adds 30 to the side's reserve l, the same flat value
        // evaluateSide gives a kind 2 entry.
        if (gamecanvas.leftPile.isOwnedBy(player) && !hasPileCardFrom(queue, flag, 0))
        {
            l += 30;
            flag1 = true;
            flag2 = true;
        }
        if (gamecanvas.rightPile.isOwnedBy(player) && !hasPileCardFrom(queue, flag, 1))
        {
            l += 30;
            flag1 = true;
            flag2 = true;
        }
        // When cash can be used, the uncommitted cash counts too. Example: wealth 500, 100 already
        // offered and one spare pile give l = 30 + 400 = 430.
        if (flag2)
            l += player.getWealth() - getAmount(queue, flag);
        // The side goes ahead when its reserve plus its current offer reaches the other side's
        // score, or when it has a pile to add but no unit cards at all.
        if (l + evaluateSide(flag) >= evaluateSide(!flag) || flag1 && gamecanvas.countUnitCards(player) == 0)
        {
            if (gamecanvas.leftPile.isOwnedBy(player) && !hasPileCardFrom(queue, flag, 0))
                k = 37;
            if (k == -1 && gamecanvas.rightPile.isOwnedBy(player) && !hasPileCardFrom(queue, flag, 1))
                k = 37;
            if (k == -1 && flag2)
            {
                // The gap is the other side's score minus this side's. A negative gap means this
                // side is ahead, so the sign flips and currentSide points at the other side.
                pendingAmount = evaluateSide(!flag) - evaluateSide(flag);
                if (pendingAmount != 0)
                {
                    if (pendingAmount < 0)
                    {
                        pendingAmount = -pendingAmount;
                        currentSide = !currentSide;
                    }
                    // If the side opposite currentSide already offers cash, the correction becomes
                    // a reduction of that cash instead. Example: gap 150 with 100 offered there
                    // gives pendingAmount -100 and currentSide moved to that side.
                    if (pendingAmount > 0 && getAmount(queue, !currentSide) != 0)
                    {
                        pendingAmount = -Math.min(pendingAmount, getAmount(queue, !currentSide));
                        currentSide = !currentSide;
                    }
                    k = 34;
                }
            }
        }
        return k;
    }

    /**
     * Returns whether to accept the current trade. Unless the side-64 run starts with kind 4 and a
     * message kind of 39 is listed, the answer is simply netScore() > 0. flag selects whose view
     * the score is taken from.
     */
    public final boolean shouldAcceptTrade(boolean flag)
    {
        GameScreen gamescreen = GameCanvas.resources;
        boolean flag1 = netScore() > 0;
        if (GameCanvas.instance.actionQueue[64] != 4)
        {
            // messageKinds is scanned up to its first 0 entry, and only a 39 entry enables the
            // threshold test.
            for (int i = 0; gamescreen.messageKinds[i] != 0; i++)
                if (gamescreen.messageKinds[i] == 39)
                {
                    // Scores at or above upperThreshold are always accepted. Scores below
                    // lowerThreshold keep the plain netScore() > 0 answer.
                    int j = flag ? netScore() : -netScore();
                    if (j >= upperThreshold)
                        return true;
                    if (j >= lowerThreshold)
                    {
                        // Example: upper 1000, lower -100 and score 450 give k = 1100 and l = 550,
                        // so about half of the random draws accept.
                        int k = upperThreshold - lowerThreshold;
                        int l = j - lowerThreshold;
                        // The random value is reduced modulo the threshold gap, then compared with
                        // how far the score is above the lower threshold.
                        flag1 = gamescreen.nextRandomPositive() % k < l;
                    }
                    break;
                }

            return flag1;
        } else
        {
            return flag1;
        }
    }

    /**
     * Chooses this computer player's response code for the trade screen: 39, 10, 34 to 38, or a
     * code from decideAction. It may set selectedSquare, currentSide and pendingAmount. i scores
     * the side-64 offer and j the side-0 offer. l counts squares (kind 1) and i1 non-cash entries
     * in the side-0 run, while l1 counts squares and j1 non-kind-4 entries in the side-64 run.
     */
    public final int planTurn()
    {
        GameCanvas gamecanvas = GameCanvas.instance;
        int queue[] = gamecanvas.actionQueue;
        int i = evaluateSide(false);
        int j = evaluateSide(true);
        int k = 10;
        int l = 0;
        int i1 = 0;
        int j1 = 0;
        // player is the other party in the trade and is used below to price squares.
        Player player = gamecanvas.sideUnit(true);
        if (player == this)
            player = gamecanvas.sideUnit(false);
        int k1 = 0;
        do
        {
            if (queue[k1] == 0)
                break;
            if (queue[k1] != 3)
                i1++;
            if (queue[k1] == 1)
                l++;
            k1 += 2;
        } while (true);
        int l1 = 0;
        for (k1 = 64; queue[k1] != 0; k1 += 2)
        {
            if (queue[k1] != 4)
                j1++;
            if (queue[k1] == 1)
                l1++;
        }

        // The branch depends on whether this player is the side-0 party and whether the side-64
        // run opens with a kind 4 entry.
        if (this == gamecanvas.sideUnit(true))
        {
            if (queue[64] == 4)
            {
                // An accepted trade sets l to -1 so the switch below keeps code 39.
                if (shouldAcceptTrade(false))
                {
                    k = 39;
                    l = -1;
                }
                switch (l)
                {
                    case -1: 
                        break;

                    case 0:
                        k = decideAction(queue, true, l, i1);
                        if (k == -1)
                        {
                            int i2 = i;
                            // With no non-cash entries offered, or side 0 trailing, this player
                            // offers its own square whose value comes closest to the side-64 score
                            // without exceeding it when possible (code 35).
                            if (i1 == 0 || j < i2)
                            {
                                selectedSquare = findNearestSquare(this, i2, true);
                                k = 35;
                                currentSide = true;
                            } else
                            {
                                k = 39;
                            }
                        }
                        break;

                    case 1:
                        k = decideAction(queue, true, l, i1);
                        if (k == -1)
                        {
                            int j2 = i;
                            if (j < j2)
                            {
                                // Side 0 trailing: offer an own square worth up to the shortfall i
                                // - j, or 39 when none is found.
                                selectedSquare = findNearestSquare(this, j2 - j, true);
                                if (selectedSquare != null)
                                {
                                    k = 35;
                                    currentSide = true;
                                } else
                                {
                                    k = 39;
                                }
                            } else
                            if (j > j2)
                            {
                                // queue[1] is the value of the first entry in the side-0 run; a
                                // side-0 score below it leads to 39.
                                if (j < queue[1])
                                    k = 39;
                                else
                                if (i1 > 1)
                                {
                                    if (hasPileCard(queue, true))
                                    {
                                        k = 38;
                                    } else
                                    {
                                        // Without a pile card, the cash this side offers is marked
                                        // for removal as a negative pendingAmount and code 34 is
                                        // chosen.
                                        pendingAmount = -getAmount(queue, true);
                                        k = 34;
                                    }
                                } else
                                {
                                    k = 39;
                                }
                            } else
                            {
                                k = 39;
                            }
                        }
                        break;

                    case 2:
                        k = decideAction(queue, true, l, i1);
                        if (k == -1)
                        {
                            if (j <= i)
                            {
                                k = 39;
                            } else
                            {
                                selectedSquare = null;
                                l = 0;
                                // Among the side-0 squares, picks the one player values lowest,
                                // with i1 reused as the running minimum; the first square always
                                // sets it. Code 36 follows.
                                for (k1 = 0; queue[k1] != 0; k1 += 2)
                                {
                                    if (queue[k1] != 1)
                                        continue;
                                    Unit unit = GameCanvas.cards[queue[k1 + 1]];
                                    l = player.valueOf(unit);
                                    if (selectedSquare == null || l < i1)
                                    {
                                        selectedSquare = unit;
                                        i1 = l;
                                    }
                                }

                                k = 36;
                                currentSide = true;
                            }
                        }
                        break;

                    default:
                    {
                        l = 0;
                        i1 = 0;
                        l1 = 0;
                        selectedSquare = null;
                        Unit unit1;
                        // The first listed square only seeds the choice. A later square in a
                        // complete group (isGroupComplete) replaces it when it is the first such
                        // or is valued higher. Until a complete group is seen, any square valued
                        // above the best so far replaces it.
                        for (k1 = 0; queue[k1] != 0; k1 += 2)
                        {
                            if (queue[k1] != 1)
                                continue;
                            unit1 = GameCanvas.cards[queue[k1 + 1]];
                            if (selectedSquare == null)
                            {
                                selectedSquare = unit1;
                                continue;
                            }
                            i1 = player.valueOf(unit1);
                            if (gamecanvas.isGroupComplete(unit1))
                            {
                                if (l1 == 0 || i1 > l)
                                {
                                    l1 = 1;
                                    selectedSquare = unit1;
                                    l = i1;
                                }
                            } else
                            if (l1 == 0 && i1 > l)
                            {
                                selectedSquare = unit1;
                                l = i1;
                            }
                        }

                        k = 36;
                        currentSide = true;
                        break;
                    }
                }
            } else
            {
                if (queue[64] != 0)
                {
                    boolean flag = false;
                    int j3 = 64;
                    do
                    {
                        if (queue[j3] == 0)
                            break;
                        // Looks in the side-64 run for primarySquare, matching on its list index.
                        if (queue[j3] == 1 && queue[j3 + 1] == primarySquare.getIndexInList())
                        {
                            flag = true;
                            break;
                        }
                        j3 += 2;
                    } while (true);
                    if (flag)
                    {
                        j3 = 0;
                        do
                        {
                            if (queue[j3] == 0)
                                break;
                            // If primarySquare is requested, a side-0 square of the same group is
                            // picked as the counter item with code 36.
                            if (queue[j3] == 1)
                            {
                                Unit unit2 = GameCanvas.cards[queue[j3 + 1]];
                                if (unit2.getGroup() == primarySquare.getGroup())
                                {
                                    selectedSquare = unit2;
                                    k = 36;
                                    currentSide = true;
                                    flag = false;
                                    break;
                                }
                            }
                            j3 += 2;
                        } while (true);
                    }
                    // This is reached only when primarySquare is requested and side 0 holds no
                    // square of its group; otherwise k stays at 10 or the 36 chosen above.
                    if (flag)
                        if (shouldAcceptTrade(false))
                        {
                            k = 39;
                        } else
                        {
                            k = decideAction(queue, true, 1, i1);
                            if (k == -1)
                                switch (l)
                                {
                                default:
                                    k = 10;
                                    break;

                                case 0:
                                case 1:
                                    if (j == i)
                                    {
                                        k = 39;
                                    } else
                                    {
                                        // The search excludes primarySquare's group and looks for
                                        // an own square worth up to i - j.
                                        selectedSquare = findNearestSquare(this, i - j, true, primarySquare.getGroup());
                                        if (selectedSquare != null)
                                        {
                                            k = 35;
                                            currentSide = true;
                                        } else
                                        {
                                            k = 10;
                                        }
                                    }
                                    break;

                                case 2:
                                    if (j > i)
                                        k = 10;
                                    else
                                        k = 39;
                                    break;
                                }
                        }
                } else
                {
                    // With an empty side-64 run, primarySquare is offered for side 64 (currentSide
                    // false) under code 35.
                    selectedSquare = primarySquare;
                    k = 35;
                    currentSide = false;
                }
            }
        } else
        if (queue[64] == 4)
        {
            // From here this player is not the side-0 party, and the score is taken from the other
            // view.
            if (shouldAcceptTrade(true))
            {
                k = 39;
                l = -1;
            }
            switch (l)
            {
                case -1: 
                    break;

                case 0:
                    k = decideAction(queue, true, l, i1);
                    if (k == -1)
                    {
                        int l2 = i;
                        if (i1 == 0 || j < l2)
                        {
                            // Here the side-0 player's squares are searched with atMost false,
                            // preferring the lowest value at or above the target.
                            selectedSquare = findNearestSquare(gamecanvas.sideUnit(true), l2, false);
                            k = 35;
                            currentSide = true;
                        } else
                        {
                            k = 39;
                        }
                    }
                    break;

                case 1:
                    k = decideAction(queue, true, l, i1);
                    if (k == -1)
                    {
                        int k2 = i;
                        if (j < k2)
                        {
                            selectedSquare = findNearestSquare(gamecanvas.sideUnit(true), k2 - j, false);
                            if (selectedSquare != null)
                            {
                                k = 35;
                                currentSide = true;
                            } else
                            if (l1 == 0)
                            {
                                // With nothing found and no squares on side 64, 39 is chosen only
                                // when the side-0 player holds exactly one unit card.
                                if (gamecanvas.countUnitCards(gamecanvas.sideUnit(true)) == 1)
                                    k = 39;
                                else
                                    k = 10;
                            } else
                            {
                                k = 10;
                            }
                        } else
                        {
                            k = 39;
                        }
                    }
                    break;

                case 2:
                    k = decideAction(queue, true, l, i1);
                    if (k == -1)
                        if (j1 == 0)
                        {
                            k = 39;
                        } else
                        {
                            if (netScore() == 0)
                                k = 39;
                            else
                                k = 10;
                        }
                    break;

                default:
                    k = decideAction(queue, true, l, i1);
                    if (k == -1)
                        if (j >= i)
                        {
                            k = 39;
                        } else
                        {
                            k = 10;
                        }
                    break;
            }
        } else
        {
            k = -1;
            // Any side-64 square in a complete group leads straight to 10; otherwise
            // shouldAcceptTrade decides between 39 and 10.
            int i3 = 64;
            do
            {
                if (queue[i3] == 0)
                    break;
                if (queue[i3] == 1)
                {
                    Unit unit3 = GameCanvas.cards[queue[i3 + 1]];
                    if (gamecanvas.isGroupComplete(unit3))
                    {
                        k = 10;
                        break;
                    }
                }
                i3 += 2;
            } while (true);
            if (k == -1)
                if (shouldAcceptTrade(true))
                    k = 39;
                else
                    k = 10;
        }
        return k;
    }

    /**
     * Sets actionCode, deadline and the chosen squares for the given screen state. Only computer slots
     * react, and each call resets actionCode to -2 and the deadline to two seconds ahead.
     */
    public final void applyAction(int state)
    {
        if (computer)
        {
            GameCanvas gamecanvas = GameCanvas.instance;
            // The square under the player, or null while jailed; state 11 reads its cost.
            Unit unit = !isJailed() ? GameCanvas.cardAt(getLocation()) : null;
            GameScreen gamescreen = GameCanvas.resources;
            int queue[] = gamecanvas.actionQueue;
            // -2 is the starting code for states not handled below, and the two-second deadline is
            // what chooseAction waits for before confirming.
            actionCode = -2;
            deadline = System.currentTimeMillis() + 2000L;
            switch (state)
            {
                case 3:
                    actionCode = 0;
                    if (isJailed())
                    {
                        // With at most 23 occupied cards, a jailed player uses a held pile (1) or
                        // else plans to pay (2). With more, it waits (0) unless it holds a pile
                        // and has reached jail turn 2.
                        if (gamecanvas.countOccupiedCards() <= 23)
                        {
                            if (!gamecanvas.leftPile.isOwnedBy(this) && !gamecanvas.rightPile.isOwnedBy(this))
                                actionCode = 2;
                            else
                                actionCode = 1;
                        } else
                        if (getJailTurns() == 2 && (gamecanvas.leftPile.isOwnedBy(this) || gamecanvas.rightPile.isOwnedBy(this)))
                            actionCode = 1;
                        else
                            actionCode = 0;
                        if (actionCode == 2)
                            planSaving(Integer.parseInt(GameCanvas.strings[78]));
                        break;
                    }
                    // One draw of 0..99 picks at most one extra plan: below 15 a square from
                    // another player, 15..47 building, 48..80 a fixed own square. From 81 up
                    // nothing is planned and the code stays 0.
                    int roll = gamescreen.nextRandomPositive() % 100;
                    if (roll < 15 && targetPlayer == null && (actionFlags & 4) == 0)
                    {
                        boolean completing = false;
                        int count = 0;
                        Unit choice = null;
                        for (int n = 0; n < 40; n++)
                        {
                            Unit candidate = GameCanvas.cardAt(n);
                            // Candidates are squares owned by another player that are not already
                            // primarySquare or secondarySquare and whose computeCount(0) is 0.
                            if (candidate == primarySquare || candidate == secondarySquare || candidate.getOwner() == null || candidate.getOwner() == this || candidate.computeCount(0) != 0)
                                continue;
                            int groupSize = 0;
                            int owned = 0;
                            for (int k2 = 0; k2 < 40; k2++)
                            {
                                Unit other = GameCanvas.cardAt(k2);
                                if (other.getGroup() != candidate.getGroup())
                                    continue;
                                groupSize++;
                                if (other.getOwner() == this)
                                    owned++;
                            }

                            // Reservoir sampling: the n-th candidate replaces the choice when a
                            // random value modulo n is 0, so each of n candidates ends with chance
                            // 1/n. The first candidate that would leave this player one square
                            // short of its whole group restarts the count at 1, and from then on
                            // only such candidates compete.
                            if (completing)
                            {
                                if (owned == groupSize - 1 && gamescreen.nextRandomPositive() % ++count == 0)
                                    choice = candidate;
                            } else
                            if (owned == groupSize - 1)
                            {
                                choice = candidate;
                                count = 1;
                                completing = true;
                            } else
                            if (gamescreen.nextRandomPositive() % ++count == 0)
                                choice = candidate;
                        }
                        if (choice != null)
                        {
                            actionCode = 4;
                            primarySquare = choice;
                            secondarySquare = choice;
                            targetPlayer = choice.getOwner();
                        }

                    }
                    if (roll >= 15 && roll < 48 && (actionFlags & 1) == 0 && gamecanvas.tokensA > 0 && canBuild())
                    {
                        int group = 0;
                        do
                        {
                            if (group >= 8)
                                break;
                            // A group counts when it is complete for this player, its count for
                            // mode 7 is nonzero and its count for mode 8 plus 300 still fits in
                            // wealth. Bit 1 of actionFlags then blocks this plan until state 4
                            // clears the flags.
                            if (gamecanvas.isGroupCompleteFor(group, this) && Unit.getCountFor(group, 7) != 0 && Unit.getCountFor(group, 8) + 300 <= getWealth())
                            {
                                actionCode = 5;
                                attempts = 0;
                                actionFlags |= 1;
                                break;
                            }
                            group++;
                        } while (true);
                    }
                    if (roll >= 48 && roll < 81 && (actionFlags & 2) == 0)
                    {
                        int count = 0;
                        selectedSquare = null;
                        for (int l = 0; l < 40; l++)
                        {
                            Unit square = GameCanvas.cardAt(l);
                            // Candidates are fixed own squares whose attribute 9 is below wealth -
                            // 200, chosen by the same reservoir sampling as above; bit 2 of
                            // actionFlags then blocks a repeat.
                            if (square.getOwner() != this || !square.isFixed() || square.getAttribute(9) >= getWealth() - 200)
                                continue;
                            count++;
                            if (gamescreen.nextRandomPositive() % count == 0)
                                selectedSquare = square;
                        }

                        if (selectedSquare != null)
                        {
                            actionCode = 23;
                            actionFlags |= 2;
                        }
                    }
                    break;

                case 21:
                    Unit.scanState = 0;
                    selectedSquare = null;
                    actionCode = 10;
                    // Cash is raised only when pendingAmount exceeds wealth. The first pass picks
                    // the own non-fixed square outside any group complete for this player whose
                    // attribute 8 is closest to pendingAmount. Because the test is >=, ties go to
                    // the later square: with pendingAmount 150, squares at 100 and 200 both differ
                    // by 50 and the second wins.
                    if (pendingAmount > getWealth())
                    {
                        selectedSquare = null;
                        int bestGap = 0;
                        for (int n = 0; n < 40; n++)
                        {
                            Unit square = GameCanvas.cardAt(n);
                            if (square.getOwner() != this || square.isFixed())
                                continue;
                            if (gamecanvas.isGroupCompleteFor(square.getGroup(), this))
                                continue;
                            int gap = Math.abs(square.getAttribute(8) - pendingAmount);
                            if (selectedSquare == null || bestGap >= gap)
                            {
                                actionCode = 11;
                                selectedSquare = square;
                                bestGap = gap;
                            }
                        }

                        if (actionCode == 10)
                        {
                            // Failing that, the first own non-fixed square with uses seeds the
                            // search, and the rest of the board is scanned for a square of its
                            // group with more uses. The result is 14 when that square has 5 uses
                            // and 12 otherwise.
                            for (int n = 0; n < 40; n++)
                            {
                                Unit square = GameCanvas.cardAt(n);
                                if (square.isFixed() || square.getOwner() != this || square.getUses() == 0)
                                    continue;
                                selectedSquare = square;
                                for (; n < 40; n++)
                                {
                                    Unit other = GameCanvas.cardAt(n);
                                    if (other.getGroup() == selectedSquare.getGroup() && other.getUses() > selectedSquare.getUses())
                                        selectedSquare = other;
                                }

                                actionCode = selectedSquare.getUses() != 5 ? 12 : 14;
                                break;
                            }

                        }
                        // As a last resort any own non-fixed square is picked by the same closest
                        // attribute 8 rule, including squares in complete groups.
                        if (actionCode == 10)
                        {
                            selectedSquare = null;
                            for (int n = 0; n < 40; n++)
                            {
                                Unit square = GameCanvas.cardAt(n);
                                if (square.getOwner() != this || square.isFixed())
                                    continue;
                                int gap = Math.abs(square.getAttribute(8) - pendingAmount);
                                if (selectedSquare == null || bestGap >= gap)
                                {
                                    actionCode = 11;
                                    selectedSquare = square;
                                    bestGap = gap;
                                }
                            }

                        }
                    }
                    break;

                case 28:
                    Unit.scanState = 0;
                    // Code 17 depends on a square left over from an earlier state; otherwise 10.
                    actionCode = selectedSquare != null ? 17 : 10;
                    break;

                case 27:
                    actionCode = 10;
                    selectedSquare = null;
                    // At most three building choices are made; attempts is reset only when state 3
                    // plans building.
                    if (attempts < 3)
                    {
                        Unit.scanState = 0;
                        int spare = getWealth() - 300;
                        int group = -1;
                        for (int n = 0; n < 40; n++)
                        {
                            Unit square = GameCanvas.cardAt(n);
                            if (group != square.getGroup() && Unit.updateFlags(this, square, 2))
                            {
                                group = square.getGroup();
                                if (selectedSquare == null)
                                    selectedSquare = square;
                                Unit second = null;
                                Unit third = null;
                                int groupSize = 3;
                                for (int m = n + 1; m < n + 4; m++)
                                {
                                    Unit other = GameCanvas.cardAt(m % 40);
                                    if (other.getGroup() != group)
                                        continue;
                                    if (second == null)
                                        second = other;
                                    else
                                        third = other;
                                }

                                if (third == null)
                                {
                                    groupSize = 2;
                                    third = second;
                                }
                                // A group is skipped if any of its squares is fixed, its first
                                // square's attribute 6 reaches spare, or every square already has
                                // 4 or more uses.
                                if (square.isFixed() || second.isFixed() || third.isFixed() || square.getAttribute(6) >= spare || square.getUses() >= 4 && second.getUses() >= 4 && third.getUses() >= 4)
                                    continue;
                                // With equal uses across the group and room for one round of
                                // building (attribute 6 times group size below spare), code 19 is
                                // chosen, but only when tokensA is at least 3.
                                if (square.getUses() == second.getUses() && square.getUses() == third.getUses() && square.getAttribute(6) * groupSize < spare)
                                {
                                    if (gamecanvas.tokensA >= 3)
                                    {
                                        actionCode = 19;
                                        selectedSquare = square;
                                    }
                                    continue;
                                }
                                if (gamecanvas.tokensA < 1)
                                    continue;
                                // Otherwise code 18 targets the square with fewest uses, needing
                                // at least one token; ties go to third. A later qualifying group
                                // overwrites an earlier choice.
                                if (square.getUses() < second.getUses() && square.getUses() < third.getUses())
                                {
                                    actionCode = 18;
                                    selectedSquare = square;
                                } else
                                if (second.getUses() < third.getUses())
                                {
                                    actionCode = 18;
                                    selectedSquare = second;
                                } else
                                {
                                    actionCode = 18;
                                    selectedSquare = third;
                                }
                            }
                        }
                        if (actionCode != 10)
                            attempts++;
                    }
                    break;

                case 38:
                    actionCode = 26;
                    break;

                case 11:
                    actionCode = 8;
                    // The purchase is made (7) when 200 cash would remain afterwards. Example:
                    // cost 300 and wealth 450 leave 150, so the majority-owner test decides.
                    if (getWealth() - 200 >= unit.getCost())
                    {
                        actionCode = 7;
                        break;
                    }
                    // With a majority owner the purchase is made if cash covers the cost. If this
                    // player is that owner and only the projected wealth covers it, cash is raised
                    // first (3). Otherwise the code stays 8.
                    Player player = findMajorityOwner(unit, this);
                    if (player != null)
                        if (getWealth() >= unit.getCost())
                            actionCode = 7;
                        else
                        if (player == this && getProjectedWealth() >= unit.getCost())
                        {
                            actionCode = 3;
                            pendingAmount = unit.getCost();
                        }
                    break;

                case 37:
                    actionCode = 3;
                    pendingAmount = getDebt();
                    break;

                case 4:
                    // Clears the per-turn choices, including the bits in actionFlags that limit
                    // the state 3 plans and steer state 43.
                    targetPlayer = null;
                    selectedSquare = null;
                    actionFlags = 0;
                    break;

                case 5:
                    // For non-negative draws the wait is 1000 to 1900 ms; isReady reports state 5
                    // ready only after it.
                    deadline = System.currentTimeMillis() + (long)((gamescreen.nextRandomPositive() % 10 + 10) * 100);
                    break;

                case 12:
                case 24:
                    if (getWealth() >= getDebt())
                        actionCode = 9;
                    else
                    if (getProjectedWealth() < getDebt())
                    {
                        // -5 is ~4 in two's complement, so only bit 4 is cleared. chooseAction
                        // state 43 then steers toward targetPlayer, here the partner.
                        actionFlags &= -5;
                        actionCode = 4;
                        targetPlayer = getPartner();
                    } else
                    {
                        pendingAmount = getDebt();
                        actionCode = 3;
                    }
                    break;

                case 30:
                    if (getWealth() >= getDebt())
                        actionCode = 2;
                    else
                        actionCode = 24;
                    break;

                case 33:
                    planSaving(getDebt());
                    break;

                case 43:
                    actionCode = 10;
                    break;

                case 36:
                    actionCode = 26;
                    // unit2 is the square at the location of the player returned by unitAt(-1),
                    // and the bidding limit is based on its cost.
                    Unit unit2 = GameCanvas.cardAt(gamecanvas.unitAt(-1).getLocation());
                    // Above 110% of cost the limit becomes wealth - 200, or full wealth when a
                    // majority owner exists, or the roll total when that owner is this player.
                    // With no majority owner there is a one-in-three chance of code 28 when a
                    // secondary unit exists.
                    if (gamecanvas.amount > (unit2.getCost() * 110) / 100)
                    {
                        pendingAmount = getWealth() - 200;
                        player = findMajorityOwner(unit2, this);
                        if (player != null)
                        {
                            pendingAmount = getWealth();
                            if (player == this)
                                pendingAmount = addRollValue(0);
                        } else
                        if (GameCanvas.secondaryUnit != null && gamescreen.nextRandomPositive() % 3 == 0)
                            actionCode = 28;
                    } else
                    {
                        // Example: cost 200, amount 150 and roll total 300 give pendingAmount =
                        // min(220, 300) = 220. That is above 150, so the code stays 26, and target
                        // = min(150 + 40, 220) = 190, which chooseAction state 38 then enters.
                        pendingAmount = Math.min((unit2.getCost() * 110) / 100, addRollValue(0));
                    }
                    if (pendingAmount <= gamecanvas.amount)
                        actionCode = GameCanvas.secondaryUnit != null ? 28 : 27;
                    target = Math.min(gamecanvas.amount + unit2.getCost() / 5, pendingAmount);
                    break;

                case 56:
                case 57:
                    // Negative wealth plans raising exactly the shortfall; otherwise wealth up to
                    // 200 gives 47 and more gives 46.
                    if (getWealth() < 0)
                    {
                        actionCode = 3;
                        pendingAmount = -getWealth();
                    } else
                    if (getWealth() <= 200)
                        actionCode = 47;
                    else
                        actionCode = 46;
                    break;

                case 45:
                    actionCode = 39;
                    break;

                case 46:
                case 47:
                    actionCode = 39;
                    break;

                case 44:
                    // Bit 4 marks that a trade is being planned, which changes how chooseAction
                    // state 43 confirms.
                    actionFlags |= 4;
                    actionCode = planTurn();
                    break;
            }
        }
    }

    /**
     * Ignored for computer slots, whose codes come from chooseAction instead.
     */
    public final void setAction(int i)
    {
        if (!computer)
            action = i;
    }

    /**
     * The argument is not used; only a human slot is flagged, and clearPending later zeroes its
     * action once.
     */
    public final void setPending(int i)
    {
        if (!computer)
            pending = true;
    }

    public final void clearPending()
    {
        if (!computer && pending)
        {
            action = 0;
            pending = false;
        }
    }

    public final void clearAction()
    {
        if (!computer)
            action = 0;
    }

    public final void checkComputer(boolean flag)
    {
        if (computer)
        {
        }
    }

    /**
     * Shared by all players and reset by each constructor; setActive numbers activations from it.
     */
    public static int orderCounter;
    public String name;
    public int action;
    public int order;
    public int ownedCount;
    public int position;
    public int index;
    public int jailTurns;
    public int trackPosition;
    public int rollValue;
    public int debt;
    /**
     * Cash on hand; addWealth can take it below zero.
     */
    public int wealth;
    public boolean pending;
    public boolean active;
    public boolean jailed;
    public Player partner;
    /**
     * Static trade side targeted by the last decision, read by chooseAction states 44, 46 and 47.
     */
    public static boolean currentSide;
    /**
     * Static amount to raise or to add to an offer's cash entry, shared across all players.
     */
    public static int pendingAmount;
    public int upperThreshold;
    public int lowerThreshold;
    public int attempts;
    public int target;
    /**
     * Bit 1 blocks repeat building plans, bit 2 repeat fixed-square plans and bit 4 marks trade
     * planning; state 4 clears all of them.
     */
    public int actionFlags;
    public int actionCode;
    /**
     * Time in System.currentTimeMillis units before which chooseAction and isReady hold back.
     */
    public long deadline;
    public Player targetPlayer;
    public Unit secondarySquare;
    public Unit primarySquare;
    public Unit selectedSquare;
    public boolean rollPending;
    public boolean computer;
}
