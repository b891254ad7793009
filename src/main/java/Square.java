public final class Square
{
	public int index;
	public Unit owner;
	public boolean mortgaged;
	public int houses;
	public boolean matched;
	public boolean transferred;
	public int pending;

	public static int cacheKey = 0x0;

	public Square(final int squareIndex)
	{
		this.index = squareIndex;
	}

	public final int getColor()
	{
		return squareColors[this.index][0] + (squareColors[this.index][1] << 8) + (squareColors[this.index][2] << 16);
	}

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
					int n;
					n = 0x0;
					for (int j = 0x0; j < 0x28; j++)
					{
						if ((GameCanvas.getSquare(j).getType() & 0xFF) == 0x8)
						{
							if (GameCanvas.getSquare(j).owner == this.owner)
							{
								n++;
							}
						}
					}
					rent = squareData[this.index][0x2 + n - 1] * dice;
					break;
				case 0x9:
					int n2;
					int n3;
					n2 = (n3 = 0x0);
					for (int k = 0x0; k < 0x28; k++)
					{
						if (GameCanvas.getSquare(k).getGroup() == squareData[this.index][0xA])
						{
							n3++;
							if (GameCanvas.getSquare(k).owner == this.owner)
							{
								if (!GameCanvas.getSquare(k).mortgaged)
								{
									n2++;
								}
							}
						}
					}
					rent = squareData[this.index][0x2 + this.houses];
					if (this.houses == 0x0)
					{
						if (n3 == n2)
						{
							rent <<= 0x1;
						}
					}
					break;
				default:
					rent = squareData[this.index][0x2];
					break;
			}
		}
		return rent;
	}

	public final int getValue(final int n)
	{
		int n2;
		switch (n)
		{
			case 0x6:
				n2 = squareData[this.index][0x8];
				break;
			case 0x7:
				n2 = squareData[this.index][0x9];
				break;
			case 0x8:
				n2 = squareData[this.index][0x1] >> 0x1;
				break;
			case 0x9:
				n2 = (squareData[this.index][0x1] >> 0x1) * (100 + Integer.parseInt(GameStrings.texts[8])) / 100;
				break;
			case 0xA:
				n2 = (squareData[this.index][0x1] >> 0x1) * Integer.parseInt(GameStrings.texts[8]) / 100;
				break;
			default:
				n2 = squareData[this.index][0x2 + n];
				break;
		}
		return n2;
	}

	public final int getType()
	{
		return squareData[this.index][0x0];
	}

	public final int getGroup()
	{
		return squareData[this.index][0xA];
	}

	public final int getPosition()
	{
		int i;
		for (i = 0x0; GameCanvas.getSquare(i) != this; i++)
		{
		}
		return i;
	}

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
				result = 0x14;
				this.pending = squareData[this.index][0x2];
				break;
			case 0x7:
			case 0x8:
			case 0x9:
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
		this.houses += n;
	}

	public static String cashText()
	{
		return formatMoney(GameCanvas.currentUnit.money, true);
	}

	public static String formatMoney(final int n)
	{
		return formatMoney(n, true);
	}

	public static String formatMoney(int n, final boolean b)
	{
		final StringBuffer sb = new StringBuffer(32);
		int n2 = 0x1;
		if (n < 0)
		{
			sb.append("-");
			n2 = 0x2;
			n = -n;
		}
		if (b)
		{
			sb.append(GameStrings.texts[6]);
		}
		else
		{
			--n2;
		}
		if (n == 0)
		{
			sb.append("0");
		}
		else
		{
			int n3 = 0;
			while (n != 0)
			{
				if (n3 == 3)
				{
					if (GameStrings.texts[7].compareTo("@") != 0)
					{
						sb.insert(n2, GameStrings.texts[7]);
						n3 = 0x0;
					}
				}
				final int n4 = n % 10;
				n /= 10;
				sb.insert(n2, (char)(48 + n4));
				++n3;
			}
		}
		String string;
		string = sb.toString();
		return string;
	}

	public static int tileValue(final int n, final int n2)
	{
		int i;
		for (i = 0x0; i < 0x28 && GameCanvas.squares[i].getGroup() != n; i++)
		{
		}
		return GameCanvas.squares[i].getGroupMetric(n2);
	}

	public final int getGroupMetric(final int n)
	{
		int k = 0;
		int l = 0x0;
		switch (n)
		{
			case 0x0:
				for (int i = 0x0; i < 0x28; i++)
				{
					if (this.getGroup() == GameCanvas.squares[i].getGroup())
					{
						l += GameCanvas.squares[i].houses;
					}
				}
				break;
			case 0x1:
				for (int j = 0x0; j < 0x28; j++)
				{
					if (this.getGroup() == GameCanvas.squares[j].getGroup() && k < GameCanvas.squares[j].houses)
					{
						k = GameCanvas.squares[j].houses;
					}
				}
				l = ((this.houses == k) ? 1 : 0);
				break;
			case 0x2:
				for (int k2 = 0x0; k2 < 0x28; k2++)
				{
					if (this.getGroup() == GameCanvas.squares[k2].getGroup() && GameCanvas.squares[k2].houses == 0x5)
					{
						l++;
					}
				}
				break;
			case 0x3:
				int l2 = 0x64;
				for (int n2 = 0x0; n2 < 0x28; n2++)
				{
					if (this.getGroup() == GameCanvas.squares[n2].getGroup() && l2 > GameCanvas.squares[n2].houses)
					{
						l2 = GameCanvas.squares[n2].houses;
					}
				}
				l = ((this.houses == l2) ? 1 : 0);
				break;
			case 0x4:
				l = 0x1;
				for (int n3 = 0x0; n3 < 0x28; n3++)
				{
					if (this.getGroup() == GameCanvas.squares[n3].getGroup() && GameCanvas.squares[n3].mortgaged)
					{
						l = 0x0;
						break;
					}
				}
				break;
			case 0x5:
				for (int n4 = 0x0; n4 < 0x28; n4++)
				{
					if (this.getGroup() == GameCanvas.squares[n4].getGroup() && GameCanvas.squares[n4].houses < 0x4)
					{
						l++;
					}
				}
				break;
			case 0x6:
				for (int n5 = 0x0; n5 < 0x28; n5++)
				{
					if (this.getGroup() == GameCanvas.squares[n5].getGroup() && GameCanvas.squares[n5].houses < 0x4)
					{
						l += 0x4 - GameCanvas.squares[n5].houses;
					}
				}
				break;
			case 0x7:
				for (int n6 = 0x0; n6 < 0x28; n6++)
				{
					if (this.getGroup() == GameCanvas.squares[n6].getGroup() && GameCanvas.squares[n6].houses != 0x5)
					{
						l++;
					}
				}
				break;
			case 0x8:
				l = this.getValue(0x7);
				break;
			case 0x9:
				for (int n8 = 0x0; n8 < 0x28; n8++)
				{
					if (this.getGroup() == GameCanvas.squares[n8].getGroup())
					{
						l++;
					}
				}
				break;
		}
		return l;
	}

	public static void resetList()
	{
		int i = 0;
		final GameCanvas instance = GameCanvas.instance;
		(GameCanvas.engine).addMenuItem(-57, 10);
		switch (GameCanvas.currentState)
		{
			case 21:
				i = 1;
				break;
			case 27:
				i = 2;
				break;
			case 28:
				i = 6;
				break;
		}
		final int turnIndex = (GameCanvas.engine).selectedProperty(GameCanvas.currentUnit, i);
		if (turnIndex < 40)
		{
			int counta;
			final Square square = GameCanvas.squares[turnIndex];
			switch (GameCanvas.currentState)
			{
				case 21:
					if (!square.mortgaged)
					{
						if (square.getGroupMetric(0) == 0)
						{
							(GameCanvas.engine).addMenuItem(91, 11);
							return;
						}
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
							if ((counta = square.getGroupMetric(2)) > 0)
							{
								if (counta * 0x4 <= instance.housesLeft)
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
							final int counta2;
							if ((counta2 = square.getGroupMetric(5)) == groupSize)
							{
								if (square.getValue(6) * counta2 <= GameCanvas.currentUnit.money)
								{
									if (instance.housesLeft >= counta2)
									{
										(GameCanvas.engine).addMenuItem(99, 19);
									}
								}
							}
							if ((counta = square.getGroupMetric(6)) >= 1)
							{
								if (square.getValue(6) * counta <= GameCanvas.currentUnit.money)
								{
									if (instance.housesLeft >= counta)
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
							counta = square.getGroupMetric(6);
							final int counta3;
							if ((counta3 = square.getGroupMetric(7)) > 1)
							{
								if (square.getValue(7) * counta3 + square.getValue(6) * counta <= GameCanvas.currentUnit.money)
								{
									if (instance.hotelsLeft >= counta3)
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

	public static void resetPlayerList()
	{
		final GameCanvas instance = GameCanvas.instance;
		(GameCanvas.engine).setFocus(0);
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

	public static void showOwnerHints(final boolean b)
	{
		final GameCanvas instance = GameCanvas.instance;
		final BoardView renderer = GameCanvas.engine;
		final Unit player = b ? GameCanvas.trader : GameCanvas.tradePartner;
		final int n = b ? 0 : 64;
		renderer.clearMenu();
		clearMarks();
		int i = n;
		int n2 = 0;
		int n3 = 0;
		while (GameCanvas.instance.tradeOffer[i] != 0)
		{
			switch (GameCanvas.instance.tradeOffer[i])
			{
				case 1:
					++n2;
					break;
				case 2:
					++n3;
					break;
			}
			i += 2;
		}
		if (player.money > 0)
		{
			renderer.addMenuItem(129, 34);
		}
		if (GameCanvas.countOwnedBy(player) - n2 > 0)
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
		if (n2 > 0)
		{
			renderer.addMenuItem(131, 36);
		}
		if (((GameCanvas.instance.chanceDeck.isHeldBy(player) ? 1 : 0) + (GameCanvas.instance.chestDeck.isHeldBy(player) ? 1 : 0) - n3) > 0)
		{
			renderer.addMenuItem(132, 37);
		}
		if (n3 > 0)
		{
			renderer.addMenuItem(133, 38);
		}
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
		cacheKey = 0x0;
	}

	// Recomputes the match flag of every square only when the rule differs from the cached one
	public static boolean matches(final Unit player, final Square square, int n)
	{
		if (cacheKey != n)
		{
			for (int i = 0x0; i < 0x28; i++)
			{
				final Square slot = GameCanvas.getSquare(i);
				boolean matched = false;
				switch (n)
				{
					case 6:
						matched = (slot.owner == player && slot.mortgaged);
						break;
					case 2:
						if (slot.owner == player && slot.getType() == 0x9)
						{
							final int n3 = slot.getGroup() * 5;
							final int n4 = n3 + 5;
							int n5 = 0x0;
							int n6 = 0x0;
							for (int n7 = n3; n7 < n4; ++n7)
							{
								if (GameCanvas.getSquare(n7).getGroup() == slot.getGroup())
								{
									++n5;
									if (GameCanvas.getSquare(n7).owner == player)
									{
										++n6;
									}
								}
							}
							matched = (n5 == n6);
						}
						break;
					case 1:
						matched = (slot.owner == player);
						break;
					case 5:
						if (slot.owner == player)
						{
							final int[] pendingActions = GameCanvas.instance.tradeOffer;
							int pos = GameCanvas.engine.isFirstSide() ? 0 : 64;
							while (pendingActions[pos] != 0)
							{
								if (pendingActions[pos] == 1 && pendingActions[pos + 1] == slot.getPosition())
								{
									matched = true;
									break;
								}
								pos += 2;
							}
						}
						break;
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
					case 4:
						if (slot.owner == player)
						{
							if (slot.getGroupMetric(0) == 0)
							{
								final int[] pendingActions2 = GameCanvas.instance.tradeOffer;
								matched = true;
								int pos = 0;
								while (pendingActions2[pos] != 0)
								{
									if (pendingActions2[pos] == 1 && pendingActions2[pos + 1] == slot.getPosition())
									{
										matched = false;
										break;
									}
									pos += 2;
								}
								if (matched)
								{
									pos = 64;
									while (pendingActions2[pos] != 0)
									{
										if (pendingActions2[pos] == 1 && pendingActions2[pos + 1] == slot.getPosition())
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
				slot.matched = matched;
			}
			cacheKey = n;
		}
		return square.matched;
	}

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
