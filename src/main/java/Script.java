/**
 * Holds a deck of sixteen scripted entries read from a GameScreen stream, each with a kind code, a
 * value, an optional second value and a text. The constructor reads all entries and shuffles their
 * draw order. nextSlot deals an index from that order, and execute applies the entry's effect to a
 * Player, returning a mode code and leaving any amount in result for getResult. The owner field
 * marks the deck as held by a player, which nextSlot honours by keeping the final order position
 * out of rotation.
 */
public class Script
{

    public final boolean isSpecialKind(int index)
    {
        return kinds[index] == 12;
    }

    public final boolean isOwnedBy(Player player)
    {
        return owner == player;
    }

    public final String getString(int slot)
    {
        return strings[slot];
    }
        
    public final void setOwner(Player player)
    {
        owner = player;
    }
        
    // Takes the front slot and moves it to the back; the last slot stays reserved while the card is held
    public final int nextSlot()
    {
        int next = order[0];
        // With an owner, order[0] is written to order[14] and order[15] stays put; otherwise it
        // goes to order[15], so all sixteen entries cycle.
        int limit = owner != null ? 14 : 15;
        for(int i = 0; i < limit; i++)
        {
            order[i] = order[i + 1];
        }
        order[limit] = next;
        return next;
    }

    public final int advanceTo(Player player, int targetLocation)
    {
        // The distance is taken forward around forty positions: from 36 to target 0 gives -36,
        // wrapped to 4.
        int remaining = targetLocation - player.getLocation();
        if(remaining < 0)
        {
            remaining += 40;
        }
        player.advancePosition(remaining);
        return 7;
    }

    public final void clearOwner()
    {
        owner = null;
    }

    public final int execute(Player player, int slot)
    {
        // result is cleared on every call, so it only carries an amount set by the branch just
        // taken.
        result = 0;
        int mode = 0;
        // The kind code picks the effect; unknown kinds fall to default and return mode 0 with
        // nothing changed.
        switch(kinds[slot])
        {
        default:
            break;

        case 9:
            mode = advanceTo(player, 39);
            break;

        case 4:
            mode = 15;
            result = 1;
            break;

        case 5:
            owner = player;
            mode = 10;
            break;

        case 0:
            mode = 10;
            player.addWealth(values[slot]);
            break;

        case 13:
            mode = advanceTo(player, 1);
            mode = 19;
            break;

        case 3:
            mode = advanceTo(player, 0);
            break;

        case 6:
            mode = advanceTo(player, 15);
            break;

        case 7:
            mode = advanceTo(player, 24);
            break;

        case 8:
            // Unlike the advanceTo branches, this is a fixed relative move of 37 steps rather than
            // a move to a target position.
            player.advancePosition(37);
            mode = 19;
            break;

        case 10:
            mode = advanceTo(player, 11);
            break;

        case 1:
            mode = 20;
            result = values[slot];
            break;

        case 11:
            mode = 31;
            result = values[slot];
            break;

        case 12:
            mode = 30;
            player.setPartner(null, values[slot]);
            break;

        case 2:
            int houses = 0;
            int hotels = 0;
            int toll = 0;
            // Only positions whose owner is this player count toward the tally.
            for(int i = 0; i < 40; i++)
            {
                Unit unit = GameCanvas.cardAt(i);
                if(unit.getOwner() != player)
                {
                    continue;
                }
                int uses = unit.getUses();
                if(uses > 0)
                {
                    // Use counts 1 to 4 are charged per unit at values[slot]; a count of 5 or more
                    // counts once as a hotel at secondaryValues[slot]. For example, 3 uses at 40
                    // add 120 to the toll.
                    if(uses < 5)
                    {
                        houses += uses;
                        toll += values[slot] * uses;
                    }
                    else
                    {
                        hotels++;
                        toll += secondaryValues[slot];
                    }
                }
            }

            GameCanvas.dialogArgs[0] = String.valueOf(houses);
            // String 86 or 87 is picked by whether the count is exactly one; 88 and 89 work the
            // same way for hotels.
            GameCanvas.dialogArgs[1] = GameCanvas.strings[houses != 1 ? 87 : 86];
            GameCanvas.dialogArgs[2] = String.valueOf(hotels);
            GameCanvas.dialogArgs[3] = GameCanvas.strings[hotels != 1 ? 89 : 88];
            GameCanvas.dialogArgs[4] = Unit.formatNumber(toll);
            MidletApp.showMessage(108);
            mode = 29;
            // The caller reads the computed toll through getResult after the message has been
            // queued.
            result = toll;
            break;
        }
        return mode;
    }

    public final int getResult()
    {
        return result;
    }

    public Player owner;
    /**
     * Amount produced by the last execute, or 0 when the effect moved the player or changed
     * nothing.
     */
    public int result;
    public int order[];
    public int values[];
    public int secondaryValues[];
    public int kinds[];
    public String strings[];

    public Script(boolean hasSecondary, GameScreen screen)
    {
        values = new int[16];
        if(hasSecondary)
        {
            secondaryValues = new int[16];
        }
        kinds = new int[16];
        strings = new String[16];
        order = new int[16];
        for(int i = 0; i < 16; i++)
        {
            order[i] = i;
            // Each entry is read in a fixed order: value, optional second value, kind, then text,
            // so the stream layout must match hasSecondary.
            values[i] = screen.readUnsignedShort();
            if(hasSecondary)
            {
                secondaryValues[i] = screen.readUnsignedShort();
            }
            kinds[i] = screen.readUnsignedShort();
            strings[i] = screen.readUtfString();
            GameCanvas.instance.renderAndWait();
        }

        owner = null;
        // Shuffle the draw order by random neighbour swaps
        for(int i = 0; i < 128; i++)
        {
            for(int j = 0; j < 15; j++)
            {
                // Each neighbour swap happens on a coin flip from the low bit, repeated over 128
                // passes of the order.
                if((screen.nextRandomPositive() & 1) == 0)
                {
                    int swap = order[j];
                    order[j] = order[j + 1];
                    order[j + 1] = swap;
                }
            }
        }
    }
}
