/**
 * Models one shuffled deck of sixteen cards, either Chance or Community Chest, backed by shared
 * static tables of card type, amount and text. The constructor shuffles deckOrder using the
 * board's random source. draw rotates the top index to the bottom. The caller then passes that
 * index to applyCard, which either changes the unit directly or leaves a result code and
 * cashAmount for the caller to act on. While holder is set, the Get Out of Jail card stays parked
 * in the last slot until returnCard frees it.
 */
public final class CardDeck implements BoardLayout
{
    /**
     * Unit that currently keeps this deck's Get Out of Jail card, or null when no one does.
     */
    public Unit holder;
    /**
     * Amount the caller should collect or charge after applyCard, reset to 0 at the start of every
     * call.
     */
    public int cashAmount;
    private int [] cardTypes;
    /**
     * Card indices in draw order; index 0 is the top of the deck.
     */
    public int [] deckOrder;
    private int [] amounts;
    private int [] hotelAmounts;
    private String [] cardTexts;
    /**
     * True for the Chance tables; the Community Chest deck leaves hotelAmounts null because only
     * card type 2, which appears only in chanceTypes, reads it.
     */
    private boolean chance;
    

    private static final int [] chestTypes =
            { 0,  0,  0,  0,  0,  0,  0,  1,  1,  1, 11, 12, 13, 3, 4, 5 };
    private static final int [] chanceTypes =
            { 0,  0,  0,  1,  1,  1,  2,  2,  4,  6,  7,  8,  3, 9, 10, 5 };
    private static final int [] chestAmounts =
            { 50, 200, 10, 20, 100, 100, 25, 100, 50, 50, 10, 10, 0, 0, 0, 0 };
    private static final int [] chanceAmounts =
            { 100, 150, 50, 150, 20, 15, 40, 25, 0, 0, 0, 0, 0, 0, 0, 0 };
    private static final int [] chanceHotelAmounts =
            { 0, 0, 0, 0, 0, 0, 115, 100, 0, 0, 0, 0, 0, 0, 0, 0 };

    private static final String [] chestTexts = {
            "From sale of stock you get \u00a350.",
            "Bank error in your favour, collect \u00a3200.",
            "You have won second prize in a beauty contest, collect \u00a310.",
            "Income tax refund, collect \u00a320.",
            "Annuity matures, collect \u00a3100.",
            "You inherit \u00a3100.",
            "Receive interest on 7% preference shares: \u00a325.",
            "Pay hospital \u00a3100.",
            "Pay your insurance premium \u00a350.",
            "Doctor's fee, pay \u00a350.",
            "It is your birthday. Collect \u00a310 from each player.",
            "Pay a \u00a310 fine or take a \"Chance\".",
            "Go back to Old Kent Road.",
            "Advance to \"GO\".",
            "Go to Jail.#Move directly to Jail.#Do not pass \"GO\".#Do not collect \u00a3200.",
            "Get out of Jail Free.#This card may be kept until needed or sold."};

    private static final String [] chanceTexts = {
            "You have won a crossword competition, collect \u00a3100.",
            "Your building loan matures, receive \u00a3150.",
            "Bank pays you dividend of \u00a350.",
            "Pay school fees of \u00a3150.",
            "\"Drunk in charge\" fine \u00a320.",
            "Speeding fine \u00a315.",
            "You are assessed for street repairs: \u00a340 per house, \u00a3115 per hotel.",
            "Make general repairs on all your buildings. For each house pay \u00a325, for each hotel pay \u00a3100.",
            "Go to Jail.#Move directly to Jail.#Do not pass \"GO\".#Do not collect \u00a3200.",
            "Take a trip to Marylebone Station and if you pass \"GO\" collect \u00a3200.",
            "Advance to Trafalgar Square and if you pass \"GO\" collect \u00a3200.",
            "Go back three spaces.",
            "Advance to \"GO\".",
            "Advance to Mayfair.",
            "Advance to Pall Mall. If you pass \"GO\" collect \u00a3200.",
            "Get out of Jail Free.#This card may be kept until needed or sold." };

    public CardDeck( final boolean isChance, final BoardView b )
    {
        int num;
        int pair;
        int temp;

        chance = isChance;

        // Cards
        cardTypes = new int[16];
        cardTexts = new String[16];
        deckOrder = new int[16];
        amounts = new int[16];
        if( chance )
        {
            hotelAmounts = new int[16];
        }

        // The deck refers to the static tables directly rather than copying them, so writing into
        // these arrays would change every deck of the same kind.
        if( chance )
        {
            cardTypes = chanceTypes;
            cardTexts = chanceTexts;
            amounts = chanceAmounts;
            hotelAmounts = chanceHotelAmounts;
        }
        else
        {
            cardTypes = chestTypes;
            cardTexts = chestTexts;
            amounts = chestAmounts;
        }

        // Randomise cards
        deckOrder = new int[16];
        for( num = 0; num < 16; ++num )
        {
            deckOrder[num] = num;
        }

        holder = null;

        // Runs 128 passes over the 15 adjacent pairs, and a random low bit decides each swap, so
        // any card can end up in any slot.
        for( num = 0; num < 128; ++num )
        {
            for( pair = 0; pair < 15; ++pair )
            {
                if( (b.nextRandom() & 1) == 0 )
                {
                    temp = deckOrder[pair];
                    deckOrder[pair] = deckOrder[pair + 1];
                    deckOrder[pair + 1] = temp;
                }
            }
        }
    }

    /**
     * True only for card type 12, the pay a fine or take a Chance card; number is a card index
     * from 0 to 15.
     */
    public final boolean isFineOrChance( final int number )
    {
        if( cardTypes[number] == 12 )
            return true;
        return false;
    }

    public final boolean isHeldBy( final Unit u )
    {
        if( holder == u )
            return true;
        return false;
    }

    public final String getMessage( final int number )
    {
        return cardTexts[number];
    }

    /**
     * Returns the top card and moves every other card up by one. Holding the jail card drops max
     * to 14, so slot 15 is left alone. That card got there because it was drawn while holder was
     * null and rotated into slot 15 before applyCard set holder.
     */
    public final int draw()
    {
        int c;
        int num;
        int max;

        c = deckOrder[0];
        max = 15;
        // A held card stays out of the rotation at the end of the deck
        if( holder != null )
        {
            --max;
        }
        for( num = 0; num < max; ++num )
        {
            deckOrder[num] = deckOrder[num + 1];
        }
        deckOrder[max] = c;
        return c;
    }

    /**
     * Moves forward to squareDest, wrapping round the 40-square board. For example, from 36 to 0
     * gives -36 + 40 = 4 steps, and a move to the current square gives 0.
     */
    private static int moveToSquare( final Unit u, final int squareDest )
    {
        final int squareStart = u.getPosition();
        int distance = squareDest - squareStart;
        if( distance < 0 )
            distance += 40;

        u.advance( distance );

        return 7;
    }

    /**
     * The card is still at deckOrder[15], so clearing holder lets the next draw rotate it back
     * into play.
     */
    public final void returnCard()
    {
        holder = null;
    }

    /**
     * Returns a result code for the caller, and 0 for a type with no case. Every type in both
     * tables is 0 to 13, all of which are handled.
     */
    public final int applyCard( final Unit u, final int card )
        {
        int r;

        r = 0;
        cashAmount = 0;

        switch( cardTypes[card] )
        {
        case 0:
            u.addFunds( amounts[card] );
            r = 10;
            break;

        case 1:
            r = 20;
            cashAmount = amounts[card];
            break;

        case 2:
            {
                int totalHouses = 0;
                int totalHotels = 0;
                int rent = 0;

                for( int s = 0; s < 40; ++s )
                {
                    final Square targetSquare = GameCanvas.getSquare( s );
                    if( targetSquare.owner == u )
                    {
                        int houses = targetSquare.houses;

                        if( houses > 0 )
                        {
                            if( houses < 5 )
                            {
                                totalHouses += houses;
                                rent += amounts[card] * houses;
                            }
                            else
                            {
                                ++totalHotels;
                                rent += hotelAmounts[card];
                            }
                        }
                    }
                }

                GameCanvas.messageArgs[0] = String.valueOf( totalHouses );
                GameCanvas.messageArgs[1] = GameStrings.texts[ ( totalHouses == 1 ) ? 86 : 87 ];
                GameCanvas.messageArgs[2] = String.valueOf( totalHotels );
                GameCanvas.messageArgs[3] = GameStrings.texts[ ( totalHotels == 1 ) ? 88 : 89 ];
                GameCanvas.messageArgs[4] = Square.formatMoney( rent );
                // The message arguments must be filled before showMessage, which formats them into
                // message 108.
                CcMain.showMessage( 108 );

                r = 29;
                cashAmount = rent;
            }
            break;

        case 3:
            r = moveToSquare( u, 0 );
            break;

        case 4:
            r = 15;
            cashAmount = 1;
            break;

        // Keeping the card does not move it; draw has already rotated it into the last slot, where
        // it stays while holder is set.
        case 5:
            holder = u;
            r = 10;
            break;

        case 6:
            r = moveToSquare( u, 15 );
            break;

        case 7:
            r = moveToSquare( u, 24 );
            break;

        case 8:
            {
                u.advance( 37 );
                r = 19;
            }
            break;

        case 9:
            r = moveToSquare( u, 39 );
            break;

        case 10:
            r = moveToSquare( u, 11 );
            break;

        case 11:
            r = 31;
            cashAmount = amounts[card];
            break;

        case 12:
            r = 30;
            // The null first argument marks a debt with no player creditor.
            u.setDebt( null, amounts[card] );        // Pay a fine or take a 'Chance'
            break;

        case 13:
            {
                // The move result is discarded and 19 is returned instead of moveToSquare's 7.
                moveToSquare( u, 1 );
                r = 19;
            }
            break;
        }

        return r;
    }
}
