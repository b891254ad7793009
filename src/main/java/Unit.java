/**
 * Decision logic for one player. Computer players compute actions from the game state. Human
 * players only echo the key set through setKey.
 */
public final class Unit implements BoardLayout
{
	/**
	 * Added to the running auction amount in onEvent mode 36 to cap maxBid: with amount 300,
	 * bidRaise 50 and a limit of 1000, maxBid becomes 350.
	 */
	private int bidRaise = 50;

	/**
	 * Unit attributes
	 */

	public String name;

	/**
	 * Set by setBankrupt from the static bankruptCount, so the first unit to go bankrupt since the
	 * last constructor call gets 1.
	 */
	public int bankruptOrder;
	/**
	 * Scratch counter that groupMajorityOwner resets and raises for every player. It is only
	 * meaningful right after that method runs.
	 */
	public int count;
	/**
	 * Board index kept in 0..39 by advance. getPosition reports 41 instead while the unit is in
	 * jail.
	 */
	public int position;
	public int token;
	/**
	 * Reset by setInJail and raised by nextJailTurn. onEvent mode 3 checks it for the value 2.
	 */
	public int jailTurns;
	/**
	 * Kept by step in the range 0..3040. getTrackPosition replaces it with the jail square's
	 * offset while in jail.
	 */
	public int trackPosition;
	/**
	 * Changed through adjustLimit and zeroed by resetWorth. onEvent mode 36 reads it as an upper
	 * bid limit.
	 */
	public int worth;
	/**
	 * Written together with creditor by setDebt. Modes 12, 24, 30, 33 and 37 of onEvent compare it
	 * with money.
	 */
	public int debt;
	public int money;
	public boolean bankrupt;
	public boolean inJail;
	public Unit creditor;
	/**
	 * Chosen in onEvent mode 3 or copied from creditor in modes 12/24, and cleared in mode 4.
	 * getKey state 43 cycles units until this one is selected.
	 */
	public Unit tradeTarget;

	/**
	 * Shared by all units, so bankruptcy numbers count across the whole game rather than per unit.
	 */
	private static int bankruptCount;

	/**
	 * For humans, the last key passed to setKey. getKey returns it unchanged, and isReady is true
	 * only when it is 50.
	 */
	private int keyCode;
	/**
	 * Set by markPending so that the next clearPending drops keyCode. Without it clearPending
	 * leaves the key in place.
	 */
	private boolean pending;
	/**
	 * Counts build choices made in onEvent mode 27. It is capped at 3 and reset to 0 when mode 3
	 * chooses state 5.
	 */
	private int buildSteps;

	private boolean isComputer;

	/**
	 * Lies in 200..399 after construction. A trade advantage at or above it makes acceptsOffer
	 * accept without the random draw.
	 */
	private int upper;

	private int lower;

	/**
	 * Bit 1 is set when mode 3 picks building, bit 2 when it picks a mortgaged square, and bit 4
	 * while mode 44 runs a trade. Mode 4 clears all of them, and each set bit blocks its branch
	 * from running again.
	 */
	private int flags;

	/**
	 * Planned answer compared by getKey and moveToTarget with engine.selectedItem(). 50 is
	 * returned on a match and 51 otherwise. onEvent starts it at -2 on every call.
	 */
	private int state;

	/**
	 * Earliest time getKey and isReady let a timed answer through. onEvent sets it on every call.
	 */
	private long deadline;

	/**
	 * Static side selector passed to GameCanvas.selectUnit and compared with engine.isFirstSide().
	 * It is shared by every unit, so only one trade plan can use it at a time.
	 */
	private static boolean isSelling;

	/**
	 * Static amount to raise, to bid up to, or to add to a trade's cash entry. All units share it,
	 * and getKey state 45 zeroes it once it has been used.
	 */
	private static int pendingAmount;

	// highest amount to bid in the running auction
	private int maxBid;

	/**
	 * Tile the unit last tried to get by trade. Mode 3 skips this one and lastWanted when choosing
	 * a new tile.
	 */
	private Square wantedSquare;
	private Square lastWanted;
	/**
	 * Square that moveToTarget steers the selection toward. It is cleared when the selection
	 * reaches it.
	 */
	private Square target;

	/**
	 * Set when the engine reports state 1. In state 3 it allows exactly one more step, which
	 * isReady holds back and getKey answers with 48.
	 */
	private boolean continuation;

	/**
	 * Default constructor creating a blank unit
	 */
	public Unit()
	{
	}

	public Unit( String userName, int token, boolean isComputer )
	{
		name = userName;
		this.token = token;

		this.isComputer = isComputer;
		// A name equal to a fixed string after lower-casing starts with 500000. Any other name
		// starts with the number parsed from GameStrings.texts[60], and a non-numeric text there
		// throws NumberFormatException.
		money = name.toLowerCase().equals( "ifone")
			? 500000
			: Integer.parseInt( GameStrings.texts[60] );

		trackPosition = 38;
		// The counter is static, so every new unit restarts the bankruptcy numbering that setBankrupt
		// hands out.
		bankruptCount = 0;

		// Masking with Integer.MAX_VALUE clears the sign bit, so the modulo is never negative and
		// upper falls in 200..399.
		upper = (GameCanvas.engine.random.nextInt() & Integer.MAX_VALUE) % 200 + 200;
		// lower falls in -149..-50. Together with upper it sets the band in which acceptsOffer
		// answers at random.
		lower = -50 - (GameCanvas.engine.random.nextInt() & Integer.MAX_VALUE) % 100;
	}

	/**
	 * Get unit name
	 *
	 * @return unit name
	 */
	public final String getName()
	{
		// Computer players get a space and GameStrings.texts[66] appended. Human names are
		// returned as stored.
		return name + (isComputer ? (" " + GameStrings.texts[66]) : "");
	}

	public final boolean isHuman()
	{
		return ! isComputer;
	}

	/**
	 * Check whether the unit may act now.
	 */
	public final boolean isReady()
	{
		boolean isSelectActive = true;

		if ( isComputer )
		{
			try
			{
				BoardView engine = GameCanvas.engine;
				int stateCurrent = GameCanvas.currentState;

				// Engine state 1 has no break, so it falls into case 2. Both states therefore
				// report not ready, and state 1 also arms continuation.
				switch ( engine.getState() )
				{
					case 1:
						continuation = true;

					case 2:

						isSelectActive = false;
						break;

					case 3:

						if ( continuation )
						{
							isSelectActive = false;
							continuation = false;
						}

						break;
				}

				if ( isSelectActive )
				{
					// For these game states the computer pauses 2 s and then reports ready. States
					// not listed report ready at once.
					switch ( stateCurrent )
					{
						case 4:
						case 13:
						case 14:
						case 16:
						case 17:
						case 20:
						case 23:
						case 25:
						case 26:
						case 29:
						case 40:
						case 48:
						case 49:
						case 50:
						case 64:
							Thread.sleep( 2000 );
							break;

						case 5:
							// deadline is set by onEvent to about 2 s ahead, or 1 to 2 s ahead for
							// mode 5. The unit waits until that time has passed.
							isSelectActive = deadline < System.currentTimeMillis();

							break;
					}
				}
			}
			catch ( Exception ex )
			{
			}
		}
		else
		{
			// A human player is ready only once its key equals exactly 50.
			isSelectActive = keyCode == 50;
		}

		return isSelectActive;
	}

	/**
	 * Make a move for unit.
	 *
	 * @return action code
	 */
	public final int getKey()
	{
		int action = 0;

		if ( isComputer )
		{
			try
			{
				final GameCanvas root = GameCanvas.instance;
				final BoardView engine = GameCanvas.engine;
				int stateCurrent = GameCanvas.currentState;
				int[] offer = root.tradeOffer;

				switch ( engine.getState() )
				{
					// Case 1 falls through into case 2, so engine state 1 waits 1150 ms in total
					// before answering 48, while state 2 waits only 150 ms.
					case 1:

						continuation = true;

						Thread.sleep( 1000 );

					case 2:

						Thread.sleep( 150 );

						action = 48;

						break;

					case 3:

						if ( continuation )
						{
							Thread.sleep( 1000 );

							action = 48;
							continuation = false;
						}

						break;
				}

				// The game-state switch runs only when the engine switch produced no action, and
				// an action of 0 means no move this call.
				if ( action == 0 )
				{
					switch ( stateCurrent )
					{
						case 3: case 11: case 12: case 24: case 30: case 33: case 36: case 37: case 56: case 57:

							// Waits for the deadline. It then answers 50 when the engine
							// value matches the planned state and 51 otherwise.
							if ( deadline < System.currentTimeMillis() )
								action = engine.selectedItem() == state ? 50 : 51;

							break;

						// These states are answered with 50 at once, without a deadline or a
						// sleep.
						case 7: case 19: case 26:
							action = 50;
							break;

						case 21: action = moveToTarget( this, 1 ); break;
						case 27: action = moveToTarget( this, 2 ); break;
						case 28: action = moveToTarget( this, 6 ); break;

						case 35:

							Thread.sleep( 2000 );
							action = 50;
							break;

						// The first call raises the shared bid to maxBid and returns 256. Once
						// root.amount equals maxBid it returns 50. Example: amount 300 and maxBid
						// 350 gives 256 with amount 350, and the next call gives 50.
						case 38:

							if ( root.amount != maxBid )
							{
								action = 256;
								root.amount = maxBid;
							}
							else
								action = 50;

							Thread.sleep( 1000 );
							break;

						case 43:

							// Until flag 4 is set, the unit steps through players with 48 until
							// the selected one is tradeTarget, then confirms with 50.
							if ( (flags & 4) == 0 )
								action = engine.selectedUnit( this, 4 ) == tradeTarget ? 50 : 48;
							else
								action = engine.selectedItem() == state ? 50 : 51;

							break;

						case 44:

							if ( deadline < System.currentTimeMillis() )
							{
								// If the side on screen differs from isSelling, 56 switches sides
								// first. The planned answer is given on a later call.
								if ( engine.isFirstSide() != isSelling )
									action = 56;
								else
									action = engine.selectedItem() == state ? 50 : 51;
							}

							break;

						case 45:

							// tradeOffer holds (type, value) pairs. One side starts at index 0 and
							// the other at 64. A type of 0 ends the list, so each half needs a
							// zero terminator.
							for ( int i = engine.isFirstSide() ? 0 : 64; offer[i] != 0; i += 2 )
							{
								// Only the first cash entry (type 3) on the current side is used.
								// pendingAmount is added to it once and then zeroed, so the next
								// pass returns 50.
								if ( offer[i] == 3 )
								{
									Thread.sleep( 1000 );

									// hand over the pending amount
									if ( pendingAmount != 0 )
									{
										action = 256;
										offer[i + 1] += pendingAmount;
										pendingAmount = 0;
									}
									else
										action = 50;

									break;
								}
							}

							break;

						// Walks through the properties of the side chosen by isSelling, using
						// moveToTarget's codes.
						case 46: action = moveToTarget( GameCanvas.selectUnit( isSelling ), 4 ); break;
						case 47: action = moveToTarget( GameCanvas.selectUnit( isSelling ), 5 ); break;
					}
				}
			}
			catch ( Exception ex )
			{
				// The stack trace is printed and the action found so far is returned, often 0.
				ex.printStackTrace();
			}
		}
		else
			action = keyCode;

		return action;
	}

	/**
	 * Add points to the unit.
	 */
	public final void addFunds( int amount )
	{
		money += amount;
	}

	/**
	 * Stores both halves of a debt together. onEvent modes 12/24 hand creditor over to tradeTarget
	 * when the debt cannot be covered.
	 */
	public final void setDebt( Unit tileOwner, int limit )
	{
		this.creditor = tileOwner;

		this.debt = limit;
	}

	/**
	 * True when some buildable group still has a tile under 4 houses whose attribute 6 fits within
	 * funds minus a 300 reserve. It also needs root.housesLeft to be positive.
	 */
	private boolean canAffordHouse()
	{
		// The scan stops at the first qualifying group, so canAfford answers whether any group
		// fits, not which one.
		boolean canAfford = false;

		final GameCanvas root = GameCanvas.instance;

		Square.clearMarks();

		int group = -1;

		Square tile, tile2, tile3, next;
		for (int i = 0; i < 40; i++)
		{
			tile = GameCanvas.getSquare( i );

			// The tile is tested only when its group differs from the last matched group, so a
			// matched group is not examined again on its following tiles.
			if ( group != tile.getGroup() )
				if ( Square.matches(this, tile, 2) )
				{
					group = tile.getGroup();

					// get the friend tile
					tile2 = null;
					tile3 = null;

					// Friend tiles are looked for among the next three squares, wrapping past
					// index 39. A two-tile group leaves tile3 null, so it is copied from tile2
					// below.
					for ( int j = i + 1; j < i + 4; j ++ )
					{
						if ( (next = GameCanvas.getSquare( j % 40 )).getGroup() == group )
						{
							if ( tile2 == null )
								tile2 = next;
							else
								tile3 = next;
						}
					}

					// set tower at final index
					if ( tile3 == null )
						tile3 = tile2;

					// The check is strict: with money 500 the limit is 200, so a house cost of 150
					// passes and 200 does not.
					int limit = (money - 300);

					if ( (tile.houses < 4 || tile2.houses < 4 || tile3.houses < 4)
						&& tile.getValue( 6 ) < limit )
					{
						canAfford = true;

						break;
					}
				}
		}

		return canAfford && root.housesLeft > 0;
	}

	private void planRaising( int value )
	{
		// Does nothing when money already covers value or when total assets fall short. Example:
		// money 40, value 50 and assets 300 give state 3 with pendingAmount 50.
		if ( money < value )
		{
			if ( getAssets() >= value )
			{
				state = 3;
				pendingAmount = value;
			}
		}
	}

	private int moveToTarget( Unit unit, int action )
	{
		int result = -1;

		try
		{
			final BoardView engine = GameCanvas.engine;

			// Nothing happens while no item is selected, and -1 is then returned. A selected
			// property of 40 counts as no property.
			if ( target != null && engine.selectedItem() != -1 )
			{
				final int j = engine.selectedProperty( unit, action );

				if ( j != 40 )
				{
					final Square tile = GameCanvas.getSquare( j );

					// A lower group than the target's gives 57 and a higher group gives 55. The
					// same group on another tile gives 56. Reaching the target clears it, so the
					// check below answers in the same call.
					if (tile.getGroup() != target.getGroup())
						result = (tile.getGroup() < target.getGroup() ? 57 : 55);
					else if ( tile != target )
						result = 56;
					else
						target = null;
				}
			}

			// Once the target is reached or absent, the unit gives the usual planned answer: 50 on
			// a match with state and 51 otherwise.
			if ( target == null && engine.selectedItem() != -1 )
				result = engine.selectedItem() == state ? 50 : 51; // busy
		}
		catch (Exception ex) {}

		return result;
	}

	private Unit majorityOwner( Square card, Unit defaultVal )
	{
		return groupMajorityOwner( card.getGroup(), defaultVal );
	}

	/**
	 * Clears then rebuilds count for players 0..7 from square ownership. defaultVal wins whenever
	 * it meets the threshold; otherwise the first player slot that meets it wins, and null is
	 * returned when none does.
	 */
	private static Unit groupMajorityOwner( int group, Unit defaultVal )
	{
		Unit unit, newOwner = null;

		// clear the count
		for ( int i = 0; i < 8; i++ )
		{
			if ( (unit = GameCanvas.getPlayer( i )) != null )
				unit.clearCount();
		}

		int count = 0;
		Square card;

		// calculate the ownership
		for (int i = 0; i < 40; i++)
		{
			card = GameCanvas.getSquare( i );

			if (card.getGroup() == group)
			{
				++count;

				if ( card.owner != null )
					card.owner.incrementCount();
			}
		}

		// get the owner
		int threshold = (count + 1) / 2;

		if ( defaultVal.count >= threshold )
			newOwner = defaultVal;
		else
		{
			for ( int i = 0; i < 8; i++ )
			{
				if ( (unit = GameCanvas.getPlayer( i )) != null )
					if ( unit.count >= threshold )
					{
						newOwner = unit;

						break;
					}
			}
		}

		return newOwner;
	}

	private static int balance()
	{
		// Positive when the items at index 0 score more than those at index 64.
		return offerValue( true ) - offerValue( false );
	}

	private static int offerValue( boolean self )
	{
		int score = 0;

		final int[] offer = GameCanvas.instance.tradeOffer;

		// Properties are valued by the unit picked for the opposite side, so each side is scored
		// as the other unit sees it.
		final Unit unit = GameCanvas.selectUnit( !self );

		for ( int i = (self ? 0 : 64); offer[i] != 0; i += 2 )
		{
			switch ( offer[i] )
			{
				case 1:

					// Properties count at 150 percent of valueOf: a valueOf of 200 adds 300.
					// Integer division truncates.
					score += 150 * unit.valueOf( GameCanvas.getSquare( offer[i + 1] ) ) / 100;

					break;

				case 2:

					score += 30;

					break;

				case 3:

					score += offer[i + 1];

					break;

				case 4:

					score += offer[i + 1] / 2;
					break;
			}
		}

		return score;
	}

	private Square searchTile( Unit unit, int k, boolean positive )
	{
		return searchTileExcluding( unit, k, positive, -1 );
	}

	/**
	 * Among tiles with group under 10 that pass Square.matches mode 4, outside the excluded group,
	 * the rival's valueOf is the score. With positive the best tile is the highest score not above
	 * k; otherwise it is the lowest score not below k. If no tile fits that side, the tile closest
	 * to k is returned. Example: k 250 and scores 100, 240, 300 give 240 when positive and 300
	 * when not.
	 */
	private Square searchTileExcluding( Unit unit, int k, boolean positive, int group )
	{
		// tile whose value is closest to k
		Square cardTemp = null;
		// best tile on the requested side of k
		Square bestCard = null;

		int closestDiff = 0, bestScore = 0;

		Square card;

		final GameCanvas root = GameCanvas.instance;

		Square.clearMarks();

		// The rival is whichever trade unit is not the unit being searched, so scores come from
		// the other party's view.
		Unit rival = GameCanvas.selectUnit( true );

		if ( rival == unit )
			rival = GameCanvas.selectUnit( false );

		for ( int i = 0; i < 40; i ++ )
		{
			card = GameCanvas.getSquare( i );

			if ( card.getGroup() < 10 && Square.matches( unit, card, 4 ) && card.getGroup() != group )
			{
				final int score = rival.valueOf( card );

				// find the closest value
				if ( cardTemp == null || Math.abs(score - k) < closestDiff )
				{
					cardTemp = card;
					closestDiff = Math.abs(score - k);
				}

				if ( positive )
				{
					if ( score > k || (score <= bestScore && bestCard != null) )
						continue;
				}
				else
				{
					if ( score < k || (score >= bestScore && bestCard != null) )
						continue;
				}

				bestCard = card;
				bestScore = score;
			}
		}

		// Runs only when no tile qualified and the search is for this unit. It sells all buildings
		// in the first owned group that is not excluded, then searches again.
		if (cardTemp == null && unit == this)
		{
			for (int i = 0; i < 40; i++)
			{
				card = GameCanvas.getSquare( i );

				if ( card.getGroup() < 10 && card.owner == unit && card.getGroup() != group )
				{
					final int sellGroup = card.getGroup();

					int sold = 0;

					// Only squares at or after i are checked. Sales return half the building cost
					// and put the houses or hotel back in the bank stock.
					for (int j = i; j < 40; j++)
					{
						final Square house = GameCanvas.getSquare( j );

						// demolish houses

						final int houseFund = house.getValue( 7 ) / 2;
						final int houseTax = house.getValue( 6 ) / 2;

						if ( house.getGroup() == sellGroup )
						{
							final int houses = house.houses;

							if ( houses == 5 )
							{
								// A hotel returns half its cost plus four half house costs. With
								// getValue(7) 200 and getValue(6) 100 that is 100 + 200 = 300.
								unit.addFunds( houseFund + houseTax * 4 );
								root.hotelsLeft ++;
								sold += 5;
							}
							else if ( houses > 0 )
							{
								unit.addFunds( houseTax * houses );
								root.housesLeft += houses;
								sold += houses;
							}

							// trim houses
							house.addHouses( - houses );
						}
					}

					if ( sold != 0 )
					{
						// update color
						Square.setTradeMenu( GameCanvas.engine.isFirstSide() );

						// The retry keeps the same excluded group. Its result replaces bestCard,
						// while cardTemp stays null.
						bestCard = searchTileExcluding( unit, k, positive, group );
					}

					break;
				}
			}
		}

		if ( bestCard != null )
			return bestCard;

		return cardTemp;
	}

	private static boolean offersJailCard( int[] offer, boolean first )
	{
		boolean found = false;

		for ( int i = (first ? 0 : 64); offer[i] != 0; i += 2 )
		{
			if ( offer[i] == 2 )
			{
				found = true;

				break;
			}
		}

		return found;
	}

	/**
	 * chooseMove passes deck 0 for chanceDeck cards and 1 for chestDeck cards.
	 */
	private static boolean offersJailCardFrom( int[] offer, boolean first, int deck )
	{
		boolean found = false;

		for ( int i = (first ? 0 : 64); offer[i] != 0; i += 2 )
		{
			if ( offer[i] == 2 && offer[i + 1] == deck )
			{
				found = true;

				break;
			}
		}

		return found;
	}

	/**
	 * Returns only the first cash entry's value, or 0 when that side has none.
	 */
	private static int offeredCash( int[] offer, boolean first )
	{
		int score = 0;

		for ( int i = (first ? 0 : 64); offer[i] != 0; i += 2 )
		{
			if ( offer[i] == 3 )
			{
				score = offer[i + 1];

				break;
			}
		}

		return score;
	}

	/**
	 * Returns 37 or 34 when a move is found and -1 otherwise. It always overwrites the static
	 * isSelling with owner. For 34 it may flip isSelling and store a negative pendingAmount,
	 * meaning money is taken from the other side.
	 */
	private static int chooseMove( int[] offer, boolean owner, int action )
	{
		final GameCanvas root = GameCanvas.instance;

		final Unit partner = GameCanvas.selectUnit( owner );

		int bonusScore = 0;
		// Alliance means extra goods from the partner can close the gap: either an action was
		// passed in or the partner's side already offers a card.
		boolean alliance = (action != 0 || offersJailCard( offer, owner ));
		int returnVal = -1;
		int score2 = 0;

		isSelling = owner;

		if (root.chanceDeck.isHeldBy(partner) && !offersJailCardFrom(offer, owner, 0))
		{
			score2 += 30;
			alliance = true;
			bonusScore = 1;
		}

		if (root.chestDeck.isHeldBy(partner) && !offersJailCardFrom(offer, owner, 1))
		{
			score2 += 30;
			alliance = true;
			bonusScore = 1;
		}

		// Adds the partner's cash not yet on the table. Money 500 with 100 already offered adds
		// 400.
		if ( alliance )
			score2 += partner.money - offeredCash( offer, owner);

		// attempt to play
		if (score2 + offerValue( owner ) >= offerValue( !owner ) || (bonusScore != 0 && GameCanvas.countOwnedBy( partner ) == 0))
		{
			if (root.chanceDeck.isHeldBy(partner) && !offersJailCardFrom(offer, owner, 0))
				returnVal = 37;

			if (returnVal == -1 && root.chestDeck.isHeldBy(partner) && !offersJailCardFrom(offer, owner, 1))
				returnVal = 37;

			if (returnVal == -1 && alliance)
			{
				// pendingAmount becomes the gap between the sides. A negative gap is made positive
				// and flips isSelling to the side that must pay.
				pendingAmount = offerValue( !owner ) - offerValue( owner );

				if ( pendingAmount != 0 )
				{
					if ( pendingAmount < 0 )
					{
						pendingAmount = -pendingAmount;
						isSelling = !isSelling;
					}

					// If the other side already offers cash, pendingAmount becomes negative to cut
					// that entry. Example: a gap of 200 against 150 offered gives -150 and flips
					// isSelling again.
					if ( pendingAmount > 0 && offeredCash( offer, !isSelling ) != 0 )
					{
						pendingAmount = -Math.min(pendingAmount, offeredCash(offer, !isSelling));

						isSelling = !isSelling;
					}

					returnVal = 34;
				}
			}
		}

		return returnVal;
	}

	private boolean acceptsOffer( boolean owner )
	{
		int i = 0;

		final BoardView engine = GameCanvas.engine;

		final int k = offerValue( true );
		final int p = offerValue( false );

		// The answer when no random band applies. With owner true, the unit wants the index-0 side
		// to score higher.
		final boolean shouldPress = owner ? k > p : k < p;

		final int[] offer = GameCanvas.instance.tradeOffer;

		if ( k == 0 || p == 0 )
			return false;

		// skip the auto submit for type of decisions
		if ( offer[64] == 4 )
			return shouldPress;

		do
		{
			// Scans engine.messageKinds until 39. A 0 met first returns shouldPress, and the
			// random band is used only after a 39 has been found.
			if ( engine.messageKinds[i] == 0 )
				return shouldPress;
		}
		while ( engine.messageKinds[i++] != 39 );

		final int a = owner ? k : p;
		final int p2 = owner ? p : k;
		final int qq = a - p2;

		// qq is the owner side's advantage. At or above upper the offer is always taken, and below
		// lower shouldPress decides.
		if ( qq >= upper )
			return true;

		if ( qq < lower )
			return shouldPress;

		// the chance grows linearly between lower and upper
		final int max = upper - lower;
		final int min = qq - lower;

		// The chance grows linearly: with upper 300, lower -100 and qq 100, min is 200 of max 400,
		// so the offer is accepted half the time.
		final int rnd = (engine.random.nextInt() & Integer.MAX_VALUE) % max;

		return rnd < min;
	}

	/**
	 * Plan the next step of the running trade.
	 *
	 * @return action code
	 */
	private int planTrade()
	{
		// 10 is the fallback answer, also used when any exception occurs.
		int i = 10;

		try
		{
			final GameCanvas root = GameCanvas.instance;

			final int[] offer = root.tradeOffer;

			// k scores the index-64 side and p the index-0 side. The comparisons below ask whether
			// the first side gives at least as much as it asks.
			final int k = offerValue( false );
			final int p = offerValue( true );

			Unit partner = GameCanvas.selectUnit( true );

			if ( partner == this )
				partner = GameCanvas.selectUnit( false );

			int offeredProperties = 0;
			int offeredItems = 0;

			// count the action count
			for ( int j = 0; offer[j] != 0; j += 2 )
			{
				if ( offer[j] != 3 )
					offeredItems ++;

				if ( offer[j] == 1 )
					offeredProperties ++;
			}

			boolean asksProperty = false, asksItems = false;

			// count the card count
			for ( int j = 64; offer[j] != 0; j += 2 )
			{
				if ( offer[j] != 4 )
					asksItems = true;

				if ( offer[j] == 1 )
					asksProperty = true;
			}

			// This branch runs when this unit is on the first side of the trade. The else branch
			// further down handles the second side.
			if ( this == GameCanvas.selectUnit( true ) )
			{
				if ( offer[64] == 4 )
				{
					if ( acceptsOffer( false ) )
					{
						i = 39;
						// Setting offeredProperties to -1 routes the switch to its empty case, so
						// acceptance skips further planning.
						offeredProperties = -1;
					}

					switch ( offeredProperties )
					{
						case -1:

							break;

						case 0:

							if ( (i = chooseMove( offer, true, offeredProperties )) == -1 )
							{
								if ( offeredItems != 0 && p >= k )
								{
									i = 39;
									break;
								}

								// Nothing is offered yet, so the unit looks for one of its own
								// tiles worth no more than what it asks.
								target = searchTile( this, k, true );
								isSelling = true;
								i = 35;
							}

							break;

						case 1:

							if ( (i = chooseMove( offer, true, offeredProperties )) == -1 )
							{
								if ( p < k )
								{
									// Searches for a tile worth about the shortfall: k 500 and p
									// 300 look for about 200. If none exists, the unit confirms
									// with 39.
									target = searchTile( this, k - p, true );

									if ( target != null )
									{
										isSelling = true;
										i = 35;
										break;
									}

									i = 39;
									break;
								}

								// When giving more than asked and offering more than one item, a
								// jail card is dropped first (38). Otherwise the cash entry is
								// removed with a negative pendingAmount (34).
								if ( p > k && p >= offer[1] && offeredItems > 1 )
								{
									if ( offersJailCard( offer, true ) )
									{
										i = 38;
										break;
									}

									pendingAmount = -offeredCash( offer, true );
									i = 34;
									break;
								}

								i = 39;
							}

							break;

						case 2:

							if ( (i = chooseMove( offer, true, offeredProperties )) == -1 )
							{
								if ( p <= k )
								{
									i = 39;
									break;
								}

								target = null;

								int score = 0;

								// pick the cheapest offered property
								for (int j = 0; offer[j] != 0; j += 2)
								{
									// The cheapest offered property, judged by the partner,
									// becomes the target, presumably to take it back with 36.
									if (offer[j] == 1)
									{
										final Square card = GameCanvas.squares[ offer[j + 1] ];

										final int value = partner.valueOf( card );

										if ( target == null || value < score )
										{
											target = card;
											score = value;
										}
									}
								}

								i = 36;
								isSelling = true;
							}

							break;

						default:
						{
							int best = 0;
							boolean found = false;
							target = null;

							for (int j = 0; offer[j] != 0; j += 2)
								if (offer[j] == 1)
								{
									final Square square = GameCanvas.squares[ offer[j + 1] ];

									// The first property becomes the target without being scored.
									// Later properties replace it, with those in a group
									// root.ownsGroup accepts taking priority and the highest value
									// winning.
									if ( target == null )
									{
										target = square;
										continue;
									}

									final int value = partner.valueOf( square );

									// good tile
									if ( root.ownsGroup(square) )
									{
										if ( !found || value > best )
										{
											target = square;
											best = value;

											found = true;
										}
									}
									else if ( !found && value > best )
									{
										target = square;
										best = value;
									}
								}

							i = 36;
							isSelling = true;

							break;
						}
					}
				}
				else
				{
					if ( offer[64] != 0 )
					{
						boolean hasIt = false;

						// Checks whether the tile this unit wants is already in the request.
						for ( int j = 64; offer[j] != 0; j += 2 )
						{
							// wantedSquare must be non-null here, or the NullPointerException turns the
							// result into 10.
							if ( offer[j] == 1 && offer[j + 1] == wantedSquare.getPosition() )
							{
								hasIt = true;

								break;
							}
						}

						// check whether is ours?
						if (hasIt)
							for (int j = 0; offer[j] != 0; j += 2)
							{
								if (offer[j] == 1)
								{
									final Square tile = GameCanvas.squares[ offer[j + 1] ];

									// If the first side offers a tile from the wanted tile's
									// group, that tile is targeted with 36 and hasIt is reset so
									// the acceptance step below is skipped.
									if (tile.getGroup() == wantedSquare.getGroup())
									{
										target = tile;

										i = 36;

										isSelling = true;

										hasIt = false;

										break;
									}
								}
							}

						if (hasIt)
						{
							if ( offeredProperties <= 2 && acceptsOffer( false ) )
								return 39;

							// With no more than two offered properties and no move from
							// chooseMove, the answer depends on the count: a gap is filled from a
							// tile outside the wanted group, or the unit gives 39 or 10.
							if ( offeredProperties <= 2 && (i = chooseMove( offer, true, 1 )) == -1 )
							{
								switch ( offeredProperties )
								{
									case 0:
									case 1:

										if ( p == k )
											return 39;

										if ( (target = searchTileExcluding( this, k - p, true, wantedSquare.getGroup() )) != null )
										{
											isSelling = true;
											return 35;
										}

										return 10;

									case 2:

										if ( p <= k )
											return 39;

										return 10;

									default:

										return 10;
								}
							}
						}

						return i;
					}

					// With an empty request, the unit targets the wanted tile on the other side
					// (isSelling false) and asks for it with 35.
					target = wantedSquare;
					isSelling = false;
					i = 35;
				}
			}
			else
			{
				// current computer
				if ( offer[64] != 4 )
				{
					// Without a type-4 entry, any requested property in a group root.ownsGroup
					// accepts gets 10. Otherwise acceptsOffer decides between 39 and 10.
					i = -1;

					for (int j = 64; offer[j] != 0; j += 2)
						if (offer[j] == 1 && root.ownsGroup(GameCanvas.squares[ offer[j + 1] ]))
						{
							i = 10;

							break;
						}

					if ( i == -1 )
						i = acceptsOffer( true ) ? 39 : 10;

					return i;
				}

				if ( acceptsOffer( true ) )
				{
					i = 39;
					offeredProperties = -1;
				}

				switch ( offeredProperties )
				{
					// need to respond
					case -1:

						break;

					case 0:

						if ( (i = chooseMove( offer, true, offeredProperties )) == -1 )
						{
							if ( offeredItems != 0 && p >= k )
							{
								i = 39;
								break;
							}

							// As the second side, the unit looks on the first side for a tile
							// worth at least the value asked.
							target = searchTile( GameCanvas.selectUnit( true ), k, false );
							isSelling = true;
							i = 35;
						}

						break;

					// one property
					case 1:

						if ( (i = chooseMove( offer, true, offeredProperties )) == -1 )
						{
							if ( p >= k )
							{
								i = 39;
								break;
							}

							target = searchTile( GameCanvas.selectUnit( true ), k - p, false );

							if ( target != null )
							{
								isSelling = true;
								i = 35;
								break;
							}

							if ( asksProperty )
							{
								i = 10;
								break;
							}

							// Accepts when the first side owns exactly one square, so a
							// one-property owner is not pushed further.
							if ( GameCanvas.countOwnedBy( GameCanvas.selectUnit( true ) ) == 1 )
							{
								i = 39;
								break;
							}

							i = 10;
						}

						break;

					case 2:

						if ( (i = chooseMove( offer, true, offeredProperties )) == -1 )
						{
							// With two properties offered, the unit still answers 10 if anything
							// is asked and the sides are unequal.
							if ( asksItems && balance() != 0 )
							{
								i = 10;
								break;
							}

							i = 39;
						}

						break;

					default:

						if ( (i = chooseMove( offer, true, offeredProperties )) == -1 )
						{
							if ( p >= k )
							{
								i = 39;
								break;
							}

							i = 10;
						}

						break;
				}
			}
		}
		catch (Exception ex)
		{
			i = 10;
		}

		return i;
	}

	/**
	 * Perform a move
	 *
	 * @param mode current game state
	 */
	public final void onEvent( int mode )
	{
		if ( isComputer )
		{
			final GameCanvas root = GameCanvas.instance;

			// tile is null in jail, so modes that read it depend on the unit being out of jail.
			final Square tile = inJail ? null : GameCanvas.getSquare( getPosition() );

			final BoardView engine = GameCanvas.engine;

			// busy
			state = -2;

			// Every mode starts with state -2 and a 2 s deadline. Modes that plan something
			// overwrite state.
			deadline = System.currentTimeMillis() + 2000;

			switch ( mode )
			{
				case 3:
				{
					state = 0;

					if ( inJail )
					{
						// With at most 23 squares owned, the unit prefers to leave jail: state 1
						// with a card, otherwise state 2 while raising the fee from texts[78].
						// Later, a card is used only when jailTurns is 2.
						if ( GameCanvas.countOwnedSquares() <= 23 )
						{
							if ( !root.chanceDeck.isHeldBy( this ) && !root.chestDeck.isHeldBy( this ) )
								state = 2;
							else
								state = 1;
						}
						else if ( jailTurns == 2 && (root.chanceDeck.isHeldBy( this )
								|| root.chestDeck.isHeldBy( this )) )
							state = 1;
						else
							state = 0;

						if ( state == 2 )
							planRaising( Integer.parseInt( GameStrings.texts[78] ) );

						return;
					}

					// k in 0..99 picks one branch: below 15 a trade, 15..47 building, 48..80
					// unmortgaging, and no plan for 81 and above.
					final int k = Math.abs( engine.random.nextInt() ) % 100;

					if ( k < 15 && tradeTarget == null && (flags & 4) == 0 )
					{
						Square card = null;

						boolean leading = false;
						int p = 0;

						Square tile2;

						int owned, total;

						for (int i = 0; i < 40; i++)
						{
							tile2 = GameCanvas.getSquare( i );

							// Candidates are other players' tiles that are not recently wanted and
							// have a getGroupMetric(0) of 0.
							if (tile2 != wantedSquare
								&& tile2 != lastWanted
								&& tile2.owner != null
								&& tile2.owner != this
								&& tile2.getGroupMetric(0) == 0)
							{
								total = 0;
								owned = 0;

								for (int j = 0; j < 40; j ++)
								{
									final Square other = GameCanvas.getSquare( j );

									if (other.getGroup() == tile2.getGroup())
									{
										total ++;

										if (other.owner == this)
											owned ++;
									}
								}

								// prefer a tile that completes our group
								if (leading)
								{
									// Reservoir choice: the first tile that completes our group
									// sets p to 1, and each later completing tile replaces it when
									// nextInt() % p is 0. Non-completing tiles are sampled the
									// same way only until a completing one appears.
									if (owned == total - 1 && engine.random.nextInt() % (++p) == 0)
										card = tile2;
								}
								else if (owned == total - 1)
								{
									card = tile2;
									p = 1;
									leading = true;
								}
								else
								{
									if (engine.random.nextInt() % (++p) == 0)
										card = tile2;
								}
							}
						}

						if ( card != null )
						{
							state = 4;
							wantedSquare = card;
							lastWanted = card;
							tradeTarget = card.owner;
						}
					}

					if ( k >= 15 && k < 48 && (flags & 1) == 0
						&& root.housesLeft > 0 && canAffordHouse() )
					{
						// Building is chosen for a group 0..7 owned in full with a nonzero
						// groupMetric 7, keeping at least 300 after groupMetric 8.
						for ( int i = 0; i < 8; i ++ )
						{
							if ( GameCanvas.ownsAllOfGroup( i, this )
								&& Square.groupMetric( i, 7 ) != 0
								&& Square.groupMetric( i, 8 ) + 300 <= money )
							{
								state = 5;
								buildSteps = 0;

								flags |= 1;
								break;
							}
						}
					}

					if (k >= 48 && k < 81 && (flags & 2) == 0)
					{
						int candidates = 0;
						target = null;

						for (int i = 0; i < 40; i++)
						{
							final Square c = GameCanvas.getSquare( i );

							// Picks one of the own mortgaged squares whose getValue(9) stays under
							// money - 200, sampled the same reservoir way.
							if (c.owner == this && c.mortgaged
								&& c.getValue( 9 ) < money - 200)
							{
								candidates ++;

								if ((engine.random.nextInt() % candidates) == 0)
									target = c;
							}
						}

						if (target != null)
						{
							state = 23;
							flags |= 2;
							return;
						}
					}

					return;
				}

				case 4:

					// Resets the per-turn plan, so each flag branch in mode 3 can run again on the
					// next turn.
					tradeTarget = null;
					target = null;
					flags = 0;

					return;

				case 5:

					// The value is (0..9 + 10) * 100, so the deadline lies 1000 to 1900 ms ahead.
					deadline = System.currentTimeMillis() + (Math.abs( engine.random.nextInt() ) % 10 + 10) * 100;

					return;

				case 11:
				{
					state = 8;

					// Keeps a 200 reserve: price 200 and money 350 fail here. If a majority owner
					// of the group exists, money ≥ price buys anyway, and owning that majority
					// allows raising funds.
					if (money - 200 >= tile.getPrice())
					{
						state = 7;
						break;
					}

					final Unit owner = majorityOwner( tile, this );

					if (owner != null)
					{
						if (money >= tile.getPrice())
							state = 7;
						else if ( owner == this && getAssets() >= tile.getPrice() )
						{
							state = 3;
							pendingAmount = tile.getPrice();
						}
					}

					break;
				}

				case 12:
				case 24:
				{
					// Pays with state 9 when cash covers the debt. If even assets fall short, the
					// creditor becomes the trade partner with flag 4 cleared; otherwise funds are
					// raised first.
					if (money >= debt)
						state = 9;
					else if ( getAssets() < debt )
					{
						flags &= ~4;

						state = 4;

						tradeTarget = creditor;
					}
					else
					{
						pendingAmount = debt;

						state = 3;
					}

					break;
				}

				case 21:
				{
					Square.clearMarks();
					target = null;
					state = 10;

					// Fund raising runs in order: mortgage outside full groups, then sell
					// buildings, then mortgage anything. Each stage runs only if the previous one
					// found nothing.
					if (pendingAmount > money)
					{
						target = null;

						int bestGap = 0;

						// mortgage a property outside a full group
						for (int i = 0; i < 40; i++)
						{
							final Square square = GameCanvas.getSquare( i );

							if (square.owner == this && !square.mortgaged && !GameCanvas.ownsAllOfGroup( square.getGroup(), this ))
							{
								final int mortgage = square.getValue(8);

								final int gap = Math.abs(mortgage - pendingAmount);

								// Picks the mortgage value closest to pendingAmount. Because >= is
								// used, ties go to the later square.
								if (target == null || bestGap >= gap)
								{
									state = 11;

									target = square;
									bestGap = gap;
								}
							}
						}

						// sell houses
						if ( state == 10 )
							for (int i = 0; i < 40; i++)
							{
								final Square square = GameCanvas.getSquare( i );

								if ( !square.mortgaged && square.owner == this && square.houses != 0 )
								{
									target = square;

									// take the most built property of this group
									for ( ; i < 40; i ++ )
									{
										final Square other = GameCanvas.getSquare( i );

										if ( other.getGroup() == target.getGroup() && other.houses > target.houses )
											target = other;
									}

									state = target.houses == 5 ? 14 : 12;
									break;
								}
							}

						if ( state == 10 )
						{
							target = null;

							// mortgage any property
							for ( int i = 0; i < 40; i++ )
							{
								final Square square = GameCanvas.getSquare( i );

								if ( square.owner == this && !square.mortgaged )
								{
									final int mortgage = square.getValue(8);

									final int gap = Math.abs( mortgage - pendingAmount );

									if ( target == null || bestGap >= gap)
									{
										state = 11;

										target = square;
										bestGap = gap;
									}
								}
							}
						}
					}

					return;
				}

				case 27:
				{
					state = 10;
					target = null;

					// At most three build steps run per turn. state stays 10 when nothing
					// qualifies.
					if (buildSteps < 3)
					{
						Square.clearMarks();

						// Construction must leave 300 in funds. At most 3 build steps run per
						// turn, counted by buildSteps.
						final int spare = money - 300;
						int group = -1;
						Square tile1, tile2, tile3, next;

						// Each qualifying group overwrites the choice, so the last qualifying
						// group on the board decides the step.
						for (int i = 0; i < 40; i++)
						{
							tile1 = GameCanvas.getSquare( i );

							if ( group != tile1.getGroup() && Square.matches(this, tile1, 2) )
							{
								group = tile1.getGroup();

								if (target == null)
									target = tile1;

								// get the friend tile
								tile2 = null;
								tile3 = null;
								int groupSize = 3;

								for (int j = i + 1; j < i + 4; j++)
								{
									if ((next = GameCanvas.getSquare( j % 40 )).getGroup() == group)
									{
										if ( tile2 == null )
											tile2 = next;
										else
											tile3 = next;
									}
								}

								// set tower at final index
								if ( tile3 == null )
								{
									groupSize = 2;

									tile3 = tile2;
								}

								if ( !tile1.mortgaged
										&& !tile2.mortgaged
										&& !tile3.mortgaged
										&& tile1.getValue( 6 ) < spare
										&& (tile1.houses < 4 || tile2.houses < 4 || tile3.houses < 4) )
								{
									// build on the whole group at once
									if (tile1.houses == tile2.houses && tile1.houses == tile3.houses
										&& tile1.getValue( 6 ) * groupSize < spare)
									{
										if ( root.housesLeft < 3 )
											continue;

										state = 19;

										target = tile1;
									}
									else
									{
										if (root.housesLeft < 1)
											continue;

										// deploy a house

										if (tile1.houses < tile2.houses && tile1.houses < tile3.houses)
										{
											state = tile1.houses < 4 ? 18 : 21;

											target = tile1;
										}
										else if (tile2.houses < tile3.houses)
										{
											state = tile2.houses < 4 ? 18 : 21;

											target = tile2;
										}
										else
										{
											state = tile3.houses < 4 ? 18 : 21;
											target = tile3;
										}
									}
								}
							}
						}

						// one build step is chosen per pass, however many groups qualify
						if ( state != 10 )
							buildSteps ++;
					}

					return;
				}

				case 28:

					Square.clearMarks();

					// Keeps going with state 17 while moveToTarget still has a target.
					state = target != null ? 17 : 10;

					return;

				case 30:

					// State 2 when cash covers the debt, otherwise state 24.
					state = money >= debt ? 2 : 24;

					break;

				case 33:

					planRaising( debt );

					return;

				case 36:
				{
					state = 26;

					final Square card = GameCanvas.getSquare( GameCanvas.getPlayer( -1 ).getPosition() );

					// Bidding above 110 percent of the price is allowed only with a reason. With
					// no majority owner there is a one-in-three chance to stop while someone
					// leads, and with one the unit bids its money or its worth.
					if (root.amount > card.getPrice() * 110 / 100)
					{
						pendingAmount = money - 200;

						final Unit owner = majorityOwner( card, this );

						if (owner == null)
						{
							if (GameCanvas.highBidder != null && engine.random.nextInt() % 3 == 0)
								state = 28;
						}
						else
						{
							pendingAmount = money;

							if ( owner == this )
								pendingAmount = adjustLimit( 0 );
						}
					}
					else
						pendingAmount = Math.min( card.getPrice() * 110 / 100, adjustLimit( 0 ) );

					// When the limit does not beat the current amount the unit stops: state 27
					// when no one leads and 28 otherwise.
					if ( pendingAmount <= root.amount )
						state = GameCanvas.highBidder == null ? 27 : 28;

					// Raises by at most bidRaise: amount 150 and limit 220 give maxBid 200.
					maxBid = Math.min( root.amount + bidRaise, pendingAmount );

					return;
				}

				case 37:

					state = 3;

					pendingAmount = debt;

					return;

				case 38:

					state = 26;

					break;

				case 43:

					state = 10;

					break;

				case 44:

					flags |= 4;

					// Flag 4 tells getKey state 43 that the partner is already chosen. planTrade
					// then returns the next trade code.
					state = planTrade();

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

					// Negative funds must be raised first. pendingAmount takes the debt as a
					// positive amount.
					if ( money < 0 )
					{
						state = 3;
						pendingAmount = -money;

						return;
					}

					// State 46 with more than 200 in funds, otherwise state 47.
					state = money > 200 ? 46 : 47;

					break;

				default:

					return;
			}
		}
	}

	public final void setKey( int v )
	{
		// Computer units ignore keys, since getKey computes their actions.
		if ( isComputer )
			return;

		keyCode = v;
	}

	public final void markPending()
	{
		if ( isComputer )
			return;

		pending = true;
	}

	/**
	 * Clears the key only after markPending, so a key set without a pending mark survives.
	 */
	public final void clearPending()
	{
		if ( isComputer )
			return;

		if ( pending )
		{
			keyCode = 0;

			pending = false;
		}
	}

	/**
	 * Drops the human key unconditionally. Computer units are untouched.
	 */
	public final void resetIdle()
	{
		if ( isComputer )
			return;

		keyCode = 0;
	}

	/**
	 * Price plus half the price for each group tile this unit owns, including the tile itself when
	 * owned, minus half the price if mortgaged. Price 200 with two owned tiles gives 400, or 300
	 * when mortgaged.
	 */
	private int valueOf( Square tile )
	{
		// calc value
		int score = tile.getPrice();
		int c2 = 0;

		// calc count in group
		for ( int i = 0; i < 40; i ++ )
		{
			final Square card = GameCanvas.getSquare( i );

			if (card.getGroup() == tile.getGroup() && card.owner == this)
				c2 ++;
		}

		// full home?
		while (c2-- != 0)
			score += tile.getPrice() / 2;

		if (tile.mortgaged)
			score -= tile.getPrice() / 2;

		return score;
	}

	public final int getPosition()
	{
		// 41 is returned in jail, an index outside the board's 0..39.
		return inJail ? 41 : position;
	}

	public final int getTrackPosition()
	{
		return inJail ? GameCanvas.squareOffset( 10 ) : trackPosition;
	}


	/**
	 * Always moves to square 10. With false it only relocates the unit and resets jailTurns.
	 */
	public final void setInJail( boolean simulate )
	{
		// reset location x
		position = 10;
		trackPosition = GameCanvas.squareOffset( position );

		inJail = simulate;
		jailTurns = 0;
	}

	/**
	 * Start the next turn of the unit.
	 *
	 * @return turn count
	 */
	public final int nextJailTurn()
	{
		return ++jailTurns;
	}

	public final void advance( int steps )
	{
		// increment steps
		position += steps;

		// Wraps only once upward: 37 + 5 gives 2.
		if ( position >= 40 )
			position -= 40;
	}

	public final void step( int c )
	{
		trackPosition += c;

		// Keeps the trackPosition in 0..3040. The value 3040 itself is kept as is.
		if ( trackPosition > 3040 )
			trackPosition -= 3040;
		else if ( trackPosition < 0 )
			trackPosition += 3040;
	}

	public final void resetWorth()
	{
		worth = 0;
	}

	public final int adjustLimit( int amount )
	{
		// a negative argument sets the worth instead of adding to it
		this.worth = amount >= 0 ? this.worth + amount : -amount;

		return this.worth;
	}

	public final void setBankrupt( boolean active )
	{
		// Clearing the flag keeps the old bankruptOrder. A second bankruptcy takes a new number.
		this.bankrupt = active;

		// Each bankruptcy gets the next number of bankruptCount.
		if ( this.bankrupt )
			bankruptOrder = ++ bankruptCount;
	}

	private void clearCount()
	{
		count = 0;
	}

	private void incrementCount()
	{
		count ++;
	}

	public final void addMoney( int points )
	{
		// Same effect as addFunds.
		money += points;
	}

	/**
	 * Money plus the mortgage value of each owned unmortgaged square plus half the building cost
	 * on type-9 squares. Money 100, one square worth 60 with 3 houses at 50 gives 100 + 60 + 75 =
	 * 235.
	 */
	public final int getAssets()
	{
		// original score
		int targetScore = money;

		// cards cost
		Square card;

		for ( int i = 0; i < 40; i ++ )
		{
			card = GameCanvas.getSquare( i );

			if (card.owner == this)
			{
				if ( !card.mortgaged )
					targetScore += card.getValue( 8 );

				// A hotel counts as half its getValue(7) plus four half house costs, matching what
				// searchTileExcluding pays out when it sells.
				if (card.getType() == 9)
					targetScore = (card.houses == 5
							// hotel
							? targetScore + card.getValue( 7 ) / 2
							// other
							: targetScore) + (card.houses == 5 ? 4 : card.houses) * (card.getValue( 6 ) / 2);
			}
		}

		return targetScore;
	}
}
