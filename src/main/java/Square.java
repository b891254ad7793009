/**
 * Models one of the 40 board squares. The index picks a row in the static tables, which give type,
 * price, rent steps, costs, group, colour and name, while the instance fields hold owner, mortgage
 * and house state that can change. Rent, landing actions and group statistics scan all 40 squares
 * through GameCanvas, so they depend on the shared board, the current unit and the trade-offer
 * array. Static helpers format money and fill the BoardView menus. The property and trade menus
 * filter squares through matches, which caches one flag per square keyed only by the rule number.
 */
public final class Square
{
	/**
	 * Row of squareColors, squareData and squareNames that every lookup reads; the board slot the
	 * object occupies is found separately by getPosition.
	 */
	public int index;
	/**
	 * Owning unit; null marks an unowned square, which getLandAction turns into code 11 for types
	 * 7 to 9.
	 */
	public Unit owner;
	public boolean mortgaged;
	/**
	 * Building level of this square; the menus treat 4 and 5 as separate top steps, and metrics 2
	 * and 7 count the squares at 5. addHouses changes it with no bounds.
	 */
	public int houses;
	/**
	 * Written for every square at once by matches; it is valid only for the rule stored in
	 * matchedFilter.
	 */
	public boolean matched;
	public boolean transferred;
	/**
	 * Set by getLandAction: 1 on type 1 squares and the column-2 amount on type 6 squares; other
	 * outcomes leave it as it was.
	 */
	public int pending;

	/**
	 * Rule the matched flags were last built for. No rule case is 0, so after clearMarks the next
	 * nonzero rule forces a rescan. The key stores no player, so a different player under the same
	 * rule reuses the old flags until cleared.
	 */
	public static int matchedFilter = 0x0;

	public Square(final int squareIndex)
	{
		this.index = squareIndex;
	}

	public final int getColor()
	{
		// Packs the row's RGB triple with red in the low byte: {0, 64, 128} gives 0 + 64·256 +
		// 128·65536 = 0x804000.
		return squareColors[this.index][0] + (squareColors[this.index][1] << 8) + (squareColors[this.index][2] << 16);
	}

	/**
	 * A nonzero fixed wins outright; otherwise the rent follows the low byte of column 0 and the
	 * board state, and dice matters only for type 8.
	 */
	public final int getRent(final int fixed, final int dice)
	{
		int rent;
		if (fixed != 0x0)
		{
			rent = fixed;
		}
		else
		{
			switch (squareData[this.index][0] & 0xFF)
			{
				// Type 7: the column is 2 plus the number of type 7 squares held by this square's
				// owner, this one included; on the table rows, holding two reads column 4, which
				// is 50.
				case 0x7:
					int count;
					count = 0x0;
					for (int i = 0x0; i < 0x28; i++)
					{
						if ((GameCanvas.getSquare(i).getType() & 0xFF) == 0x7)
						{
							if (GameCanvas.getSquare(i).owner == this.owner)
							{
								count++;
							}
						}
					}
					rent = squareData[this.index][0x2 + count];
					break;
				case 0x8:
					int utilities;
					utilities = 0x0;
					for (int j = 0x0; j < 0x28; j++)
					{
						if ((GameCanvas.getSquare(j).getType() & 0xFF) == 0x8)
						{
							if (GameCanvas.getSquare(j).owner == this.owner)
							{
								utilities++;
							}
						}
					}
					// Type 8: the column is 1 plus the count held, times dice; holding one gives 4
					// × dice and both give 10 × dice, so a roll of 7 yields 28 or 70.
					rent = squareData[this.index][0x2 + utilities - 1] * dice;
					break;
				case 0x9:
					int unmortgaged;
					int groupSize;
					unmortgaged = (groupSize = 0x0);
					for (int k = 0x0; k < 0x28; k++)
					{
						if (GameCanvas.getSquare(k).getGroup() == squareData[this.index][0xA])
						{
							groupSize++;
							if (GameCanvas.getSquare(k).owner == this.owner)
							{
								if (!GameCanvas.getSquare(k).mortgaged)
								{
									unmortgaged++;
								}
							}
						}
					}
					// Type 9: the rent is read from column 2 + houses. With no houses it doubles
					// only when the owner holds every square of the group and none is mortgaged,
					// so row 1's rent of 2 becomes 4.
					rent = squareData[this.index][0x2 + this.houses];
					if (this.houses == 0x0)
					{
						if (groupSize == unmortgaged)
						{
							rent <<= 0x1;
						}
					}
					break;
				default:
					// Other types read column 2 directly, which is where type 6 rows keep their
					// amount.
					rent = squareData[this.index][0x2];
					break;
			}
		}
		return rent;
	}

	/**
	 * kinds 0 to 5 read columns 2 to 7, the rent steps by house count; 6 and 7 read columns 8 and
	 * 9; 8 is half the price; 9 and 10 scale that half by the percentage parsed from texts[8].
	 */
	public final int getValue(final int kind)
	{
		int value;
		switch (kind)
		{
			case 0x6:
				value = squareData[this.index][0x8];
				break;
			case 0x7:
				value = squareData[this.index][0x9];
				break;
			case 0x8:
				value = squareData[this.index][0x1] >> 0x1;
				break;
			case 0x9:
				// Multiplying before dividing rounds only once: price 60 with a texts[8] of 10
				// gives 30 × 110 / 100 = 33 here, and kind 10 gives 30 × 10 / 100 = 3.
				value = (squareData[this.index][0x1] >> 0x1) * (100 + Integer.parseInt(GameStrings.texts[8])) / 100;
				break;
			case 0xA:
				value = (squareData[this.index][0x1] >> 0x1) * Integer.parseInt(GameStrings.texts[8]) / 100;
				break;
			default:
				value = squareData[this.index][0x2 + kind];
				break;
		}
		return value;
	}

	/**
	 * Returns column 0 with its high bits, such as 0x106; callers that switch on the type mask it
	 * with 0xFF, so 0x106 acts as type 6.
	 */
	public final int getType()
	{
		return squareData[this.index][0x0];
	}

	public final int getGroup()
	{
		return squareData[this.index][0xA];
	}

	/**
	 * Linear search for this object among the GameCanvas.getSquare slots; the loop has no bound,
	 * so the square must be on the board.
	 */
	public final int getPosition()
	{
		int i;
		for (i = 0x0; GameCanvas.getSquare(i) != this; i++)
		{
		}
		return i;
	}

	/**
	 * A type 3 square shows texts[67] instead of its name while the given player is in jail.
	 */
	public final String getLabel(final Unit player)
	{
		if (squareData[this.index][0x0] == 0x3 && player.inJail)
		{
			return GameStrings.texts[67];
		}
		return squareNames[this.index];
	}

	public final int getPrice()
	{
		return squareData[this.index][0x1];
	}

	/**
	 * Returns an action code for landing here, or -1 for a type outside 0 to 9, and may play a
	 * sound and set pending along the way. Types 0, 2 and 3 give 10, type 1 gives 15, and types 4
	 * and 5 give 13 and 14.
	 */
	public final int getLandAction(final Unit player)
	{
		int result = -0x1;
		switch (squareData[this.index][0x0] & 0xFF)
		{
			case 0x0:
				result = 0xA;
				break;
			case 0x1:
				result = 0xF;
				this.pending = 0x1;
				break;
			case 0x2:
				result = 0xA;
				break;
			case 0x3:
				result = 0xA;
				break;
			case 0x4:
				result = 0xD;
				BoardView.playSound(0x4);
				break;
			case 0x5:
				result = 0xE;
				BoardView.playSound(0x4);
				break;
			case 0x6:
				BoardView.playSound(0x8);
				// Type 6 returns the same code 20 as rent owed on someone's property; only the
				// pending amount set below tells the two apart.
				result = 0x14;
				this.pending = squareData[this.index][0x2];
				break;
			case 0x7:
			case 0x8:
			case 0x9:
				// Unowned gives 11, the player's own square 10, a mortgaged one 23 with no sound,
				// and anything else 20. The owner check comes first, so a player landing on their
				// own mortgaged square gets 10.
				if (this.owner == null)
				{
					result = 0xB;
					BoardView.playSound(0x4);
					break;
				}
				if (this.owner == player)
				{
					result = 0xA;
					break;
				}
				if (this.mortgaged)
				{
					result = 0x17;
					break;
				}
				result = 0x14;
				BoardView.playSound(0xA);
				break;
		}
		return result;
	}

	public final void addHouses(final int n)
	{
		// No range check is made; a negative n removes buildings.
		this.houses += n;
	}

	public static String cashText()
	{
		// Current unit's money, with the currency symbol from texts[6].
		return formatMoney(GameCanvas.currentUnit.money, true);
	}

	public static String formatMoney(final int n)
	{
		return formatMoney(n, true);
	}

	/**
	 * Writes the sign, then the symbol, then the digits. insertAt sits just after that prefix, so
	 * each digit, taken from the low end, is inserted in front of the earlier ones.
	 */
	public static String formatMoney(int amount, final boolean withSymbol)
	{
		final StringBuffer sb = new StringBuffer(32);
		// One character is counted for the minus and one for the symbol; leaving out the symbol
		// steps the position back by one.
		int insertAt = 0x1;
		if (amount < 0)
		{
			sb.append("-");
			insertAt = 0x2;
			amount = -amount;
		}
		if (withSymbol)
		{
			sb.append(GameStrings.texts[6]);
		}
		else
		{
			--insertAt;
		}
		if (amount == 0)
		{
			sb.append("0");
		}
		else
		{
			int digits = 0;
			// For -1234 with no symbol and "," as separator: the prefix is "-" and insertAt is 1;
			// digits 4, 3 and 2 give "-234"; the fourth pass inserts "," before adding 1, giving
			// "-1,234". A separator only goes in ahead of a further digit.
			while (amount != 0)
			{
				if (digits == 3)
				{
					// A separator text of "@" turns grouping off: digits then counts past 3 and
					// never resets.
					if (GameStrings.texts[7].compareTo("@") != 0)
					{
						sb.insert(insertAt, GameStrings.texts[7]);
						digits = 0x0;
					}
				}
				final int digit = amount % 10;
				amount /= 10;
				sb.insert(insertAt, (char)(48 + digit));
				++digits;
			}
		}
		return sb.toString();
	}

	/**
	 * Delegates to the first square in GameCanvas.squares whose group equals group; the group must
	 * be present among the 40 squares.
	 */
	public static int groupMetric(final int group, final int metric)
	{
		int i;
		for (i = 0x0; i < 0x28 && GameCanvas.squares[i].getGroup() != group; i++)
		{
		}
		return GameCanvas.squares[i].getGroupMetric(metric);
	}

	/**
	 * Each metric is a statistic over every square sharing this square's group, itself included,
	 * and unknown metrics return 0. For houses {2, 3, 3}: metric 0 gives 8, 5 gives 3, 6 gives
	 * 2+1+1 = 4, 7 gives 3 and 9 gives 3; metric 3 is 1 only on the square with 2.
	 */
	public final int getGroupMetric(final int metric)
	{
		int maxHouses = 0;
		int result = 0x0;
		switch (metric)
		{
			case 0x0:
				for (int i = 0x0; i < 0x28; i++)
				{
					if (this.getGroup() == GameCanvas.squares[i].getGroup())
					{
						result += GameCanvas.squares[i].houses;
					}
				}
				break;
			// 1 when this square ties the group's highest count; the maximum starts at 0, so a
			// group without houses reports 1 on every square.
			case 0x1:
				for (int j = 0x0; j < 0x28; j++)
				{
					if (this.getGroup() == GameCanvas.squares[j].getGroup() && maxHouses < GameCanvas.squares[j].houses)
					{
						maxHouses = GameCanvas.squares[j].houses;
					}
				}
				result = ((this.houses == maxHouses) ? 1 : 0);
				break;
			case 0x2:
				for (int i = 0x0; i < 0x28; i++)
				{
					if (this.getGroup() == GameCanvas.squares[i].getGroup() && GameCanvas.squares[i].houses == 0x5)
					{
						result++;
					}
				}
				break;
			case 0x3:
				// 1 when this square ties the group's lowest count; the start value of 100 lies
				// above any house level.
				int minHouses = 0x64;
				for (int i = 0x0; i < 0x28; i++)
				{
					if (this.getGroup() == GameCanvas.squares[i].getGroup() && minHouses > GameCanvas.squares[i].houses)
					{
						minHouses = GameCanvas.squares[i].houses;
					}
				}
				result = ((this.houses == minHouses) ? 1 : 0);
				break;
			case 0x4:
				// 1 unless some square of the group is mortgaged.
				result = 0x1;
				for (int i = 0x0; i < 0x28; i++)
				{
					if (this.getGroup() == GameCanvas.squares[i].getGroup() && GameCanvas.squares[i].mortgaged)
					{
						result = 0x0;
						break;
					}
				}
				break;
			case 0x5:
				for (int i = 0x0; i < 0x28; i++)
				{
					if (this.getGroup() == GameCanvas.squares[i].getGroup() && GameCanvas.squares[i].houses < 0x4)
					{
						result++;
					}
				}
				break;
			case 0x6:
				// Houses still needed to raise every square that has fewer than 4 up to 4.
				for (int i = 0x0; i < 0x28; i++)
				{
					if (this.getGroup() == GameCanvas.squares[i].getGroup() && GameCanvas.squares[i].houses < 0x4)
					{
						result += 0x4 - GameCanvas.squares[i].houses;
					}
				}
				break;
			case 0x7:
				for (int i = 0x0; i < 0x28; i++)
				{
					if (this.getGroup() == GameCanvas.squares[i].getGroup() && GameCanvas.squares[i].houses != 0x5)
					{
						result++;
					}
				}
				break;
			case 0x8:
				// Not a group figure: column 9 of this square itself.
				result = this.getValue(0x7);
				break;
			case 0x9:
				for (int i = 0x0; i < 0x28; i++)
				{
					if (this.getGroup() == GameCanvas.squares[i].getGroup())
					{
						result++;
					}
				}
				break;
		}
		return result;
	}

	/**
	 * Builds the property menu after a leading item -57. States 21, 27 and 28 choose the matches
	 * rule handed to selectedProperty: 1 owned, 2 whole group held, 6 owned and mortgaged. A
	 * selection of 40 or more means nothing was chosen, so no further items follow.
	 */
	public static void addPropertyMenu()
	{
		int filter = 0;
		final GameCanvas instance = GameCanvas.instance;
		(GameCanvas.engine).addMenuItem(-57, 10);
		switch (GameCanvas.currentState)
		{
			case 21:
				filter = 1;
				break;
			case 27:
				filter = 2;
				break;
			case 28:
				filter = 6;
				break;
		}
		final int selected = (GameCanvas.engine).selectedProperty(GameCanvas.currentUnit, filter);
		if (selected < 40)
		{
			int count;
			final Square square = GameCanvas.squares[selected];
			switch (GameCanvas.currentState)
			{
				case 21:
					if (!square.mortgaged)
					{
						// A group with no houses on any square offers only item 91 and stops
						// there.
						if (square.getGroupMetric(0) == 0)
						{
							(GameCanvas.engine).addMenuItem(91, 11);
							return;
						}
						// In squareData, groups 8 and 9 belong to the type 7 and 8 rows, so only
						// groups below 8 reach the building items.
						if (square.getGroup() < 8)
						{
							if (square.getGroupMetric(2) == 0)
							{
								if (square.getGroupMetric(1) != 0)
								{
									(GameCanvas.engine).addMenuItem(92, 12);
								}
								(GameCanvas.engine).addMenuItem(93, 13);
							}
							if (square.houses == 0x5)
							{
								if (instance.housesLeft >= 0x4)
								{
									(GameCanvas.engine).addMenuItem(94, 14);
								}
							}
							// Item 95 needs 4 spare houses for each 5-house square in the group:
							// with two such squares, housesLeft must be at least 8.
							if ((count = square.getGroupMetric(2)) > 0)
							{
								if (count * 0x4 <= instance.housesLeft)
								{
									(GameCanvas.engine).addMenuItem(95, 15);
								}
							}
						}
						(GameCanvas.engine).addMenuItem(96, 16);
						return;
					}
					break;
				case 27:
					// A mortgaged square can offer only item 97, when the getValue(9) amount fits
					// the unit's money; building items need the whole group unmortgaged.
					if (square.mortgaged)
					{
						if (square.getValue(9) <= GameCanvas.currentUnit.money)
						{
							(GameCanvas.engine).addMenuItem(97, 17);
							return;
						}
					}
					else if (square.getGroupMetric(4) != 0)
					{
						final int groupSize = square.getGroupMetric(9);
						// Item 98 needs this square at the group minimum with fewer than 4 houses
						// and one column-8 cost affordable. Item 99 needs every square below 4,
						// and belowFour costs and houses available. Item 100 needs the metric-6
						// count of costs and houses.
						if (instance.housesLeft > 0)
						{
							if (square.getGroupMetric(3) != 0)
							{
								if (square.getValue(6) <= GameCanvas.currentUnit.money)
								{
									if (square.houses < 0x4)
									{
										(GameCanvas.engine).addMenuItem(98, 18);
									}
								}
							}
							final int belowFour;
							if ((belowFour = square.getGroupMetric(5)) == groupSize)
							{
								if (square.getValue(6) * belowFour <= GameCanvas.currentUnit.money)
								{
									if (instance.housesLeft >= belowFour)
									{
										(GameCanvas.engine).addMenuItem(99, 19);
									}
								}
							}
							if ((count = square.getGroupMetric(6)) >= 1)
							{
								if (square.getValue(6) * count <= GameCanvas.currentUnit.money)
								{
									if (instance.housesLeft >= count)
									{
										(GameCanvas.engine).addMenuItem(100, 20);
									}
								}
							}
						}
						if (instance.hotelsLeft > 0)
						{
							if (square.getGroupMetric(3) != 0)
							{
								if (square.getValue(7) <= GameCanvas.currentUnit.money)
								{
									if (square.houses == 0x4)
									{
										(GameCanvas.engine).addMenuItem(101, 21);
									}
								}
							}
							count = square.getGroupMetric(6);
							final int withoutHotel;
							// Item 102 prices every square not at 5 at column 9, plus the missing
							// houses at column 8. Houses {4, 4, 3} with both costs at 50 need 50·3
							// + 50·1 = 200, and hotelsLeft of at least 3.
							if ((withoutHotel = square.getGroupMetric(7)) > 1)
							{
								if (square.getValue(7) * withoutHotel + square.getValue(6) * count <= GameCanvas.currentUnit.money)
								{
									if (instance.hotelsLeft >= withoutHotel)
									{
										(GameCanvas.engine).addMenuItem(102, 22);
									}
								}
							}
						}
					}
					break;
				case 28:
					if (square.mortgaged)
					{
						if (square.getValue(9) <= GameCanvas.currentUnit.money)
						{
							(GameCanvas.engine).addMenuItem(97, 17);
							return;
						}
					}
					break;
			}
		}
	}

	/**
	 * Builds the overview menu for instance.choice. Cases 1 to 3 restore the scroll offset from
	 * playerOffset, and every choice, unmatched ones included, ends with item 57.
	 */
	public static void addOverviewMenu()
	{
		final GameCanvas instance = GameCanvas.instance;
		(GameCanvas.engine).resetScroll(0);
		switch (GameCanvas.instance.choice)
		{
			case 0:
				(GameCanvas.engine).addMenuItem(-124, 29);
				(GameCanvas.engine).addMenuItem(125, 32);
				(GameCanvas.engine).addMenuItem(30, 6);
				break;
			case 1:
				(GameCanvas.engine).addMenuItem(-107, 23);
				(GameCanvas.engine).addMenuItem(181, 59);
				(GameCanvas.engine).addMenuItem(125, 30);
				(GameCanvas.engine).addMenuItem(126, 31);
				(GameCanvas.engine).setScrollOffset(instance.playerOffset, instance.choice);
				break;
			case 2:
				(GameCanvas.engine).addMenuItem(-112, 25);
				(GameCanvas.engine).addMenuItem(107, 23);
				(GameCanvas.engine).addMenuItem(181, 59);
				(GameCanvas.engine).addMenuItem(125, 30);
				(GameCanvas.engine).setScrollOffset(instance.playerOffset, instance.choice);
				break;
			case 3:
				(GameCanvas.engine).addMenuItem(-126, 31);
				(GameCanvas.engine).addMenuItem(112, 25);
				(GameCanvas.engine).addMenuItem(107, 23);
				(GameCanvas.engine).addMenuItem(181, 59);
				(GameCanvas.engine).setScrollOffset(instance.playerOffset, instance.choice);
				break;
			case 4:
				(GameCanvas.engine).addMenuItem(-124, 29);
				(GameCanvas.engine).addMenuItem(126, 33);
				(GameCanvas.engine).addMenuItem(30, 6);
				break;
			case 5:
			case 7:
				(GameCanvas.engine).addMenuItem(-125, 30);
				(GameCanvas.engine).addMenuItem(126, 31);
				(GameCanvas.engine).addMenuItem(112, 25);
				break;
		}
		(GameCanvas.engine).addMenuItem(57, 10);
	}

	/**
	 * Rebuilds the trade menu for one side: first selects the trader and offer slots from 0,
	 * otherwise the partner and slots from 64.
	 */
	public static void setTradeMenu(final boolean first)
	{
		final GameCanvas instance = GameCanvas.instance;
		final BoardView renderer = GameCanvas.engine;
		final Unit player = first ? GameCanvas.trader : GameCanvas.tradePartner;
		final int start = first ? 0 : 64;
		renderer.clearMenu();
		// Rule 4 must be rescanned, because the offer or the side may have changed since the
		// cached flags were built.
		clearMarks();
		int i = start;
		int offeredProperties = 0;
		int offeredCards = 0;
		// tradeOffer holds (kind, value) pairs for each side and ends at a zero kind; kind 1
		// counts as an offered property and kind 2 as an offered card.
		while (GameCanvas.instance.tradeOffer[i] != 0)
		{
			switch (GameCanvas.instance.tradeOffer[i])
			{
				case 1:
					++offeredProperties;
					break;
				case 2:
					++offeredCards;
					break;
			}
			i += 2;
		}
		if (player.money > 0)
		{
			renderer.addMenuItem(129, 34);
		}
		// Item 130 needs properties beyond those already offered and at least one square passing
		// rule 4; the first match ends the scan.
		if (GameCanvas.countOwnedBy(player) - offeredProperties > 0)
		{
			int j = 0;
			while (j < 40)
			{
				if (matches(player, GameCanvas.squares[j], 0x4))
				{
					renderer.addMenuItem(130, 35);
					break;
				}
				++j;
			}
		}
		if (offeredProperties > 0)
		{
			renderer.addMenuItem(131, 36);
		}
		// Cards held across both decks (0 to 2), less the cards already offered, must leave at
		// least one to offer.
		if (((GameCanvas.instance.chanceDeck.isHeldBy(player) ? 1 : 0) + (GameCanvas.instance.chestDeck.isHeldBy(player) ? 1 : 0) - offeredCards) > 0)
		{
			renderer.addMenuItem(132, 37);
		}
		if (offeredCards > 0)
		{
			renderer.addMenuItem(133, 38);
		}
		// Confirmation needs entries on both sides. It is withheld only when the partner's first
		// kind is 4 and the trader has a lone kind-3 entry whose value is below the partner's
		// value.
		if (instance.tradeOffer[0] != 0 && instance.tradeOffer[0x40] != 0)
		{
			if (instance.tradeOffer[0x40] != 0x4 || instance.tradeOffer[0] != 0x3 || instance.tradeOffer[0x2] != 0 || instance.tradeOffer[0x1] >= instance.tradeOffer[0x41])
			{
				renderer.addMenuItem(instance.tradeConfirmed ? 134 : 146, 39);
			}
		}
		renderer.addMenuItem(30, 6);
		if (GameCanvas.currentUnit == GameCanvas.trader)
		{
			renderer.addMenuItem(34, 10);
		}
		else
		{
			renderer.addMenuItem(142, 10);
		}
		// Item 189 also needs the trader's assets to fall short of their debt.
		if (0x4 == instance.tradeOffer[0x40])
		{
			if (GameCanvas.trader.getAssets() < GameCanvas.trader.debt)
			{
				renderer.addMenuItem(189, 60);
			}
		}
	}

	public static void clearMarks()
	{
		matchedFilter = 0x0;
	}

	// Recomputes the match flag of every square only when the rule differs from the cached one
	public static boolean matches(final Unit player, final Square square, int filter)
	{
		if (matchedFilter != filter)
		{
			for (int i = 0x0; i < 0x28; i++)
			{
				final Square slot = GameCanvas.getSquare(i);
				boolean matched = false;
				switch (filter)
				{
					// Rule 6: owned and mortgaged.
					case 6:
						matched = (slot.owner == player && slot.mortgaged);
						break;
					// Rule 2: owned type 9 squares whose whole group the player holds. Only slots
					// group*5 to group*5+4 are searched; in squareData those slots hold every row
					// of groups 0 to 7, so group 1 finds rows 6, 8 and 9.
					case 2:
						if (slot.owner == player && slot.getType() == 0x9)
						{
							final int first = slot.getGroup() * 5;
							final int end = first + 5;
							int inGroup = 0x0;
							int owned = 0x0;
							for (int j = first; j < end; ++j)
							{
								if (GameCanvas.getSquare(j).getGroup() == slot.getGroup())
								{
									++inGroup;
									if (GameCanvas.getSquare(j).owner == player)
									{
										++owned;
									}
								}
							}
							matched = (inGroup == owned);
						}
						break;
					case 1:
						matched = (slot.owner == player);
						break;
					// Rule 5: owned squares already listed as kind 1 on the side that isFirstSide
					// picks, matched by board position.
					case 5:
						if (slot.owner == player)
						{
							final int[] offer = GameCanvas.instance.tradeOffer;
							int pos = GameCanvas.engine.isFirstSide() ? 0 : 64;
							while (offer[pos] != 0)
							{
								if (offer[pos] == 1 && offer[pos + 1] == slot.getPosition())
								{
									matched = true;
									break;
								}
								pos += 2;
							}
						}
						break;
					// Rule 3: any property type, whoever owns it.
					case 3:
						switch (slot.getType() & 0xFF)
						{
							case 7:
							case 8:
							case 9:
								matched = true;
								break;
						}
						break;
					// Rule 4: owned squares in a group without houses that appear on neither side
					// of the offer; the scan from slot 64 runs only when the first side did not
					// list the square.
					case 4:
						if (slot.owner == player)
						{
							if (slot.getGroupMetric(0) == 0)
							{
								final int[] offer = GameCanvas.instance.tradeOffer;
								matched = true;
								int pos = 0;
								while (offer[pos] != 0)
								{
									if (offer[pos] == 1 && offer[pos + 1] == slot.getPosition())
									{
										matched = false;
										break;
									}
									pos += 2;
								}
								if (matched)
								{
									pos = 64;
									while (offer[pos] != 0)
									{
										if (offer[pos] == 1 && offer[pos + 1] == slot.getPosition())
										{
											matched = false;
											break;
										}
										pos += 2;
									}
								}
							}
						}
						break;
				}
				// Every square's flag is rewritten, so under owner-based rules the squares of
				// other players end up false.
				slot.matched = matched;
			}
			matchedFilter = filter;
		}
		return square.matched;
	}

	/**
	 * One RGB triple per squareData row, packed by getColor.
	 */
	public static int[][] squareColors =
	{
		{ 176, 240, 176 },
		{ 0, 64, 128 },
		{ 176, 240, 176 },
		{ 0, 64, 128 },
		{ 176, 240, 176 },
		{ 176, 240, 176 },
		{ 240, 160, 0 },
		{ 176, 240, 176 },
		{ 240, 160, 0 },
		{ 240, 160, 0 },
		{ 176, 240, 176 },
		{ 208, 0, 240 },
		{ 176, 240, 176 },
		{ 208, 0, 240 },
		{ 208, 0, 240 },
		{ 176, 240, 176 },
		{ 0, 128, 240 },
		{ 176, 240, 176 },
		{ 0, 128, 240 },
		{ 0, 128, 240 },
		{ 176, 240, 176 },
		{ 0, 0, 240 },
		{ 176, 240, 176 },
		{ 0, 0, 240 },
		{ 0, 0, 240 },
		{ 176, 240, 176 },
		{ 0, 224, 240 },
		{ 0, 224, 240 },
		{ 176, 240, 176 },
		{ 0, 224, 240 },
		{ 176, 240, 176 },
		{ 0, 160, 0 },
		{ 0, 160, 0 },
		{ 176, 240, 176 },
		{ 0, 160, 0 },
		{ 176, 240, 176 },
		{ 176, 240, 176 },
		{ 240, 16, 48 },
		{ 176, 240, 176 },
		{ 240, 16, 48 }
	};

	/**
	 * Columns of each row: 0 the type, sometimes with high bits; 1 the price; 2 to 7 the rent
	 * steps, the type 6 amount, or the count-based rents of types 7 and 8; 8 and 9 the values read
	 * by getValue(6) and getValue(7); 10 the group, with 0xFF on non-property rows.
	 */
	public static int[][] squareData = new int[][]
	{
		new int[] { 0x0, 0xC8, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0xFF },
		new int[] { 0x9, 0x3C, 0x2, 0xA, 0x1E, 0x5A, 0xA0, 0xFA, 0x32, 0x32, 0x0 },
		new int[] { 0x5, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0xFF },
		new int[] { 0x9, 0x3C, 0x4, 0x14, 0x3C, 0xB4, 0x140, 0x1C2, 0x32, 0x32, 0x0 },
		new int[] { 0x106, 0x0, 0xC8, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0xFF },
		new int[] { 0x7, 0xC8, 0x0, 0x19, 0x32, 0x64, 0xC8, 0x0, 0x0, 0x0, 0x8 },
		new int[] { 0x9, 0x64, 0x6, 0x1E, 0x5A, 0x10E, 0x190, 0x226, 0x32, 0x32, 0x1 },
		new int[] { 0x4, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0xFF },
		new int[] { 0x9, 0x64, 0x6, 0x1E, 0x5A, 0x10E, 0x190, 0x226, 0x32, 0x32, 0x1 },
		new int[] { 0x9, 0x78, 0x8, 0x28, 0x64, 0x12C, 0x1C2, 0x258, 0x32, 0x32, 0x1 },
		new int[] { 0x3, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0xFF },
		new int[] { 0x9, 0x8C, 0xA, 0x32, 0x96, 0x1C2, 0x271, 0x2EE, 0x64, 0x64, 0x2 },
		new int[] { 0x8, 0x96, 0x4, 0xA, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x9 },
		new int[] { 0x9, 0x8C, 0xA, 0x32, 0x96, 0x1C2, 0x271, 0x2EE, 0x64, 0x64, 0x2 },
		new int[] { 0x9, 0xA0, 0xC, 0x3C, 0xB4, 0x1F4, 0x2BC, 0x384, 0x64, 0x64, 0x2 },
		new int[] { 0x7, 0xC8, 0x0, 0x19, 0x32, 0x64, 0xC8, 0x0, 0x0, 0x0, 0x8 },
		new int[] { 0x9, 0xB4, 0xE, 0x46, 0xC8, 0x226, 0x2EE, 0x3B6, 0x64, 0x64, 0x3 },
		new int[] { 0x105, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0xFF },
		new int[] { 0x9, 0xB4, 0xE, 0x46, 0xC8, 0x226, 0x2EE, 0x3B6, 0x64, 0x64, 0x3 },
		new int[] { 0x9, 0xC8, 0x10, 0x50, 0xDC, 0x258, 0x320, 0x3E8, 0x64, 0x64, 0x3 },
		new int[] { 0x2, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0xFF },
		new int[] { 0x9, 0xDC, 0x12, 0x5A, 0xFA, 0x2BC, 0x36B, 0x41A, 0x96, 0x96, 0x4 },
		new int[] { 0x104, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0xFF },
		new int[] { 0x9, 0xDC, 0x12, 0x5A, 0xFA, 0x2BC, 0x36B, 0x41A, 0x96, 0x96, 0x4 },
		new int[] { 0x9, 0xF0, 0x14, 0x64, 0x12C, 0x2EE, 0x39D, 0x44C, 0x96, 0x96, 0x4 },
		new int[] { 0x7, 0xC8, 0x0, 0x19, 0x32, 0x64, 0xC8, 0x0, 0x0, 0x0, 0x8 },
		new int[] { 0x9, 0x104, 0x16, 0x6E, 0x14A, 0x320, 0x3CF, 0x47E, 0x96, 0x96, 0x5 },
		new int[] { 0x9, 0x104, 0x16, 0x6E, 0x14A, 0x320, 0x3CF, 0x47E, 0x96, 0x96, 0x5 },
		new int[] { 0x108, 0x96, 0x4, 0xA, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x9 },
		new int[] { 0x9, 0x118, 0x18, 0x78, 0x168, 0x352, 0x401, 0x4B0, 0x96, 0x96, 0x5 },
		new int[] { 0x1, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0xFF },
		new int[] { 0x9, 0x12C, 0x1A, 0x82, 0x186, 0x384, 0x44C, 0x4FB, 0xC8, 0xC8, 0x6 },
		new int[] { 0x9, 0x12C, 0x1A, 0x82, 0x186, 0x384, 0x44C, 0x4FB, 0xC8, 0xC8, 0x6 },
		new int[] { 0x205, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0xFF },
		new int[] { 0x9, 0x140, 0x1C, 0x96, 0x1C2, 0x3E8, 0x4B0, 0x578, 0xC8, 0xC8, 0x6 },
		new int[] { 0x7, 0xC8, 0x0, 0x19, 0x32, 0x64, 0xC8, 0x0, 0x0, 0x0, 0x8 },
		new int[] { 0x204, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0xFF },
		new int[] { 0x9, 0x15E, 0x23, 0xAF, 0x1F4, 0x44C, 0x514, 0x5DC, 0xC8, 0xC8, 0x7 },
		new int[] { 0x6, 0x0, 0x64, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0xFF },
		new int[] { 0x9, 0x190, 0x32, 0xC8, 0x258, 0x578, 0x6A4, 0x7D0, 0xC8, 0xC8, 0x7 }
	};

	/**
	 * Display names by row index, returned by getLabel.
	 */
	public static String[] squareNames =
	{
		"GO",
		"Old Kent Road",
		"Community Chest",
		"Whitechapel Road",
		"Income Tax",
		"Kings Cross Station",
		"The Angel, Islington",
		"Chance",
		"Euston Road",
		"Pentonville Road",
		"Just visiting",
		"Pall Mall",
		"Electric Company",
		"Whitehall",
		"Northumberland Avenue",
		"Marylebone Station",
		"Bow Street",
		"Community Chest",
		"Marlborough Street",
		"Vine Street",
		"Free Parking",
		"Strand",
		"Chance",
		"Fleet Street",
		"Trafalgar Square",
		"Fenchurch St. Station",
		"Leicester Square",
		"Coventry Street",
		"Water Works",
		"Piccadilly",
		"Go to Jail",
		"Regent Street",
		"Oxford Street",
		"Community Chest",
		"Bond Street",
		"Liverpool St. Station",
		"Chance",
		"Park Lane",
		"Super Tax",
		"Mayfair"
	};
}
