/**
 * Holds a 16-card deck read from a CardView. Each card has an amount, an optional alternate
 * amount, a kind code and a text, and the draw order is shuffled with random neighbour swaps.
 * takeNext rotates that order, and while owner is set it leaves the last slot out of the rotation.
 * applyEffect dispatches on a card's kind to pay money, set owner, move the player through
 * advanceTo, or store a value that getResult reads afterwards, and it returns a result code.
 */
public class Deck {
	Player2 owner;
	int pendingValue;
	int[] order;
	int[] amounts = new int[16];
	/**
	 * Allocated only for the USA language or when altEnabled is true, otherwise null.
	 */
	int[] altAmounts;
	int[] kinds;
	String[] texts;
	boolean enabled;
	/**
	 * Static, so the value set by a kind 14 card is shared by every deck.
	 */
	public static int eachPlayerAmount;

	public Deck(boolean altEnabled, CardView view) {
		if (GameMain.m_language.equals("USA")) {
			altAmounts = new int[16];
		} else if (altEnabled) {
			altAmounts = new int[16];
		}

		kinds = new int[16];
		texts = new String[16];
		order = new int[16];

		// Fields are read per card in a fixed order (amount, alternate amount when allocated,
		// kind, text), so the stream layout must match this order.
		for (int index = 0; index < 16; index++) {
			order[index] = index;
			amounts[index] = view.readUShort();

			if (GameMain.m_language.equals("USA")) {
				altAmounts[index] = view.readUShort();
			} else if (altEnabled) {
				altAmounts[index] = view.readUShort();
			}

			kinds[index] = view.readUShort();
			texts[index] = view.readString();
			MonopolyCanvas.instance.waitForFrame();
		}

		owner = null;

		// shuffle the card order by random swaps of neighbours
		for (int round = 0; round < 128; round++) {
			// Each round checks the 15 adjacent pairs once and swaps a pair when the random low
			// bit is 0.
			for (int j = 0; j < 15; j++) {
				if ((view.nextRandom() & 1) == 0) {
					int temp = order[j];
					order[j] = order[j + 1];
					order[j + 1] = temp;
				}
			}
		}
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isSpecial(int index) {
		return kinds[index] == 12;
	}

	public boolean isOwner(Player2 player) {
		return owner == player;
	}

	public String getText(int index) {
		return texts[index];
	}

	public void setOwner(Player2 owner) {
		this.owner = owner;
	}

	// draws the top card and moves it to the bottom; a card kept by a player stays out of the cycle
	public int takeNext() {
		int first = order[0];
		// A kind 5 card drawn with owner null rotates to order[15]; once owner is set, last is 14,
		// so that card stays at slot 15 until clearOwner.
		int last = owner == null ? 15 : 14;

		for (int k = 0; k < last; k++) {
			order[k] = order[k + 1];
		}

		order[last] = first;
		return first;
	}

	// moves the player forward around the 40-square board to the target square
	public int advanceTo(Player2 player, int target) {
		// Example: position 35 and target 5 give -30, which wraps to 10 steps.
		int steps = target - player.getPosition();

		if (steps < 0) {
			steps += 40;
		}

		player.advancePosition(steps);
		return 7;
	}

	public void clearOwner() {
		owner = null;
	}

	public int applyEffect(Player2 player, int index) {
		int result = 0;
		// Reset so that kinds which set no value leave getResult at 0.
		pendingValue = 0;

		switch (kinds[index]) {
		case 0:
			player.addBudget(amounts[index]);
			result = 10;
			break;
		case 1:
			result = 20;
			pendingValue = amounts[index];
			break;
		case 2: {
			int houses = 0;
			int hotels = 0;
			int total = 0;

			// Levels 1 to 4 count and charge per level, and level 5 counts once at altAmounts.
			// Example: levels 2 and 3 at amount 25 give houses 5 and total 125.
			for (int square = 0; square < 40; square++) {
				Unit unit = MonopolyCanvas.getSquare(square);
				if (unit.getOwner() == player) {
					int level = unit.getLevel();
					if (level > 0) {
						if (level < 5) {
							houses += level;
							total += amounts[index] * level;
						} else {
							hotels++;
							total += altAmounts[index];
						}
					}
				}
			}

			MonopolyCanvas.messageArgs[0] = String.valueOf(houses);

			// French uses the singular string for both 0 and 1; otherwise only exactly 1 is
			// singular.
			if (GameMain.m_language.equals("FRE")) {
				MonopolyCanvas.messageArgs[1] = MonopolyCanvas.strings[houses != 0 && houses != 1 ? 87 : 86];
				MonopolyCanvas.messageArgs[3] = MonopolyCanvas.strings[hotels != 0 && hotels != 1 ? 89 : 88];
			} else {
				MonopolyCanvas.messageArgs[1] = MonopolyCanvas.strings[houses == 1 ? 86 : 87];
				MonopolyCanvas.messageArgs[3] = MonopolyCanvas.strings[hotels == 1 ? 88 : 89];
			}

			MonopolyCanvas.messageArgs[2] = String.valueOf(hotels);
			MonopolyCanvas.messageArgs[4] = Unit.formatMoney(total);
			GameMain.showText(108);
			result = 29;
			pendingValue = total;
		}
			break;
		case 3:
			result = advanceTo(player, 0);
			break;
		case 4:
			result = 15;
			pendingValue = 1;
			break;
		case 5:
			owner = player;
			result = 10;
			break;
		case 6:
			if (GameMain.m_language.equals("USA")) {
				result = advanceTo(player, 5);
			} else {
				result = advanceTo(player, 15);
			}
			break;
		case 7:
			result = advanceTo(player, 24);
			break;
		case 8:
			// Moves a fixed step count instead of going to a target square.
			player.advancePosition(37);
			result = 19;
			break;
		case 9:
			result = advanceTo(player, 39);
			break;
		case 10:
			result = advanceTo(player, 11);
			break;
		case 11:
			result = 31;
			pendingValue = amounts[index];
			break;
		case 12:
			result = 30;
			player.attach(null, amounts[index]);
			break;
		case 13:
			// Discards advanceTo's code 7 and returns 19.
			advanceTo(player, 1);
			result = 19;
			break;
		case 14:
			result = 77;
			eachPlayerAmount = amounts[index];
			break;
		case 15: {
			// nearest square ending in 5 ahead of the player
			int ahead = player.getPosition() + 4;
			// Example: position 37 gives ahead 41, which wraps to 1, so the target is 0/10*10+5 =
			// 5; position 15 targets 15, so the player takes zero steps.
			advanceTo(player, (ahead >= 40 ? ahead - 40 : ahead) / 10 * 10 + 5);
			result = 72;
		}
			break;
		case 16: {
			int position = player.getPosition();
			int target;
			// From position 28 or above the target wraps to 12, e.g. 28 needs 24 steps.
			if (position < 12) {
				target = 12;
			} else if (position < 28) {
				target = 28;
			} else {
				target = 12;
			}
			advanceTo(player, target);
			result = 74;
		}
			break;
		}

		return result;
	}

	/**
	 * Holds the value set by the most recent applyEffect call.
	 */
	public int getResult() {
		return pendingValue;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
