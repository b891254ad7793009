/*
 * Runs a turn-based property board game for up to eight seats on a 40-square board, along with its
 * menus, save and load calls, MIDI sound and an SMS score challenge. startGame shows the canvas
 * and starts gameThread. Its run() first calls loadResources. Then, on each pass, it reads the key
 * that keyPressed stored (in the current player's command or in pres_keyInt), acts on the current
 * state and asks GameMidlet.handleState or runFrame for the next one. setState does each state's
 * entry work and paint() draws the state, while waitForFrame spins until paint() clears
 * framePending, so each logic step is followed by one drawn frame. Most game data is static
 * (players, squares, strings, state and the trade, auction and collection players) and is read
 * elsewhere through instance and the static getters. Nothing that touches decks, squares, strings
 * or players may run before loadResources has built them.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The whole game runs in this class. setState does the entry work of a state once, run() polls
 * the current state every frame on gameThread, and paint() draws it. Many fields are reused as
 * scratch by unrelated states, so check every state that writes a field before giving it a new
 * meaning.
 */
public class MonopolyCanvas extends Canvas implements Runnable, CommandListener
{
  /**
   * Set by startGame from the MIDlet; the name and phone text boxes are shown on it, and
   * commandAction hands the screen back to this canvas.
   */
  Display         display;

  /**
   * Game mode picked from the start menu as choice id 50, 51 or 52. With 52, run case 4 enforces a
   * time limit; with 51, run case 40 ends the whole game at the first bankruptcy; state 42 picks
   * its results text from this value.
   */
  int             gameType;
  /**
   * Number of seat steps from the current player to selectedPlayer, written by selectNextPlayer
   * and zeroed on entry to states 34 and 43.
   */
  int             playerOffset;
  /**
   * Repeat counter for a held key, read by heldKeyStep to speed up value changes. setState zeroes
   * it except on entry to 38, 45 and 62, so re-entering those amount screens keeps accelerating;
   * keyReleased also zeroes it.
   */
  int             heldSteps;
  /**
   * Holds returnState across a detour to the player grid (34) or the sell screen (21) taken from
   * the trade and trade-settlement screens; -1 means nothing is saved. Entry to 43, 44, 56 and 57
   * restores it and sets it back to -1.
   */
  int             savedReturnState;
  /**
   * Key code that keyPressed stores while no player is current, that is on menu and lobby screens.
   * Menu states read it and reset it to 0 so one press acts once. setState also clears it, except
   * when entering 62, and keyReleased clears it too.
   */
  int             pres_keyInt;

  // trade offers: first side starts at 0, second side at 64
  int             command_queue[];

  /**
   * currentPlayerIndex at the moment an auction starts in state 35; state 39 puts it back.
   */
  int             pausedIndex;
  /**
   * Reused for several numbers: the loading progress that startPause advances and paintLoading
   * draws; the minute count picked in state 62 (15 to 600, default 30) for a timed game; the
   * pending bid in state 38; and, in state 63, the debt at entry, so run pauses only before the
   * first payment step.
   */
  int             bid;
  /**
   * Highest bid so far in an auction. States 31 to 33 reuse it as the amount each player owes
   * collector, and states 56 and 57 as the index of the square being settled.
   */
  int             bid_min;

  /**
   * Houses and hotels left in the bank. Building takes them and selling returns them. Upgrading a
   * square to a hotel gives four houses back to the pool, and downgrading takes four out. State 3
   * offers building only while either count is above 0.
   */
  int             houses;
  int             hotels;

  /**
   * Scratch value whose meaning depends on the state. It holds the card drawn in 13 and 14 and the
   * move direction in 7, 19, 72 and 74 (bit 0 clear steps forward, set steps backward). It is also
   * the grid mode in 34, 43 and 54, which selectNextPlayer and findNeighbor read, the return state
   * carried through 26, and the save or load result.
   */
  int             slot_int;
  /**
   * Seat index 0 to 7 of currentPlayer, or -1 before the first turn. The turn, auction and
   * collection loops advance it and wrap from 8 to 0.
   */
  int             currentPlayerIndex;

  /**
   * A die1 of -1 marks the dice as not yet rolled in states 5 and 76; run rolls both dice once the
   * player is ready.
   */
  int             die1;
  int             die2;

  /**
   * State to go back to after a sub-screen. Entry to state 4 moves to the next seat only when this
   * is 0, and run case 4 sets it to 1 on a turn's first pass so the autosave is tried once per
   * turn. When it is -1, setState does not reset the current player's command.
   */
  int             returnState;
  /**
   * Doubles rolled in the current turn. Entry to state 4 resets it, and the third double in run
   * case 5 sends the player to state 15.
   */
  int             doubles_count;

  /**
   * One bit per slot already handed out by rollToken. In the lobby the bits are computer name
   * indexes; entry to state 2 rebuilds it from the token ranks 0 to 9.
   */
  int             seat_assgn_bitset;

  /**
   * Lobby counts of human seats and of all seats, which decide what the state 51 menu offers.
   * State 46 reuses both as the traders' worth after the offered trade: humanCount for exchPlayer
   * and playerCount for exchTarget.
   */
  int             humanCount;
  int             playerCount;

  /**
   * State that state 39 enters when an auction ends: 10 after a purchase is turned down, 58 while
   * a bankrupt player's squares are being sold off.
   */
  int             auctionReturnState;
  /**
   * returnState saved on entry to state 40; state 58 resumes there once it finds no more squares
   * of the eliminated player.
   */
  int             bankruptReturnState;

  /**
   * End time in milliseconds of the 3 second pause shown in state 8.
   */
  long            goDeadline;
  /**
   * Milliseconds left in a timed game (gameType 52). Each unpaused pass subtracts the elapsed
   * time, and run case 4 ends the game once it is no longer positive.
   */
  long            timeLeft;

  /**
   * Dice kept on entry to state 5 or 76 when m_language is USA. State 20 puts them back, so its
   * charge uses the earlier roll. A saved_die1 of 0 means nothing is kept.
   */
  static int      saved_die1;
  static int      saved_die2;
  /**
   * Written only when m_language is USA.
   */
  static int      previous_state;
  static int      state;
  /**
   * Set by waitForFrame and cleared at the end of every paint() call.
   */
  static boolean  framePending;

  /**
   * Set by hideNotify. While it is true, run only repaints and keyPressed ignores every key except
   * 50, which clears it; commandAction and the SMS states also clear it.
   */
  boolean         paused;
  /**
   * Cleared only when Unit.save returns non-zero at the start of a turn, so until then each turn's
   * first pass tries to save.
   */
  boolean         autoSavePending;
  /**
   * True while key code 52 or 54 is held. Those keys never reach a command or pres_keyInt; they
   * only change what paintIndicators draws.
   */
  boolean         sideKeyHeld;
  /**
   * Trade handshake. It is set when one side accepts (choice 39) and the other side is asked, so a
   * second accept applies the trade. Every edit of either offer clears it. State 16 also writes it
   * for its own message choice.
   */
  boolean         exchActive;
  /**
   * Stops the Go payment in the movement loop. It is set when the move starts on angle 38, after
   * state 8 has paid, and by state 19, and cleared by 9, 73 and 75.
   */
  boolean         goPaid;
  /**
   * True while the first loading steps run, so paint draws paintLoading instead of a state.
   */
  boolean         loading;
  /**
   * loadResources does the full load only while this is false; later calls only resume engine.
   */
  boolean         g_is_loaded;
  /**
   * Loop flag of run, cleared by the quit choice 55.
   */
  boolean         running;

  /**
   * Shared CardView built in loadResources. Menus, key handling, random numbers and all drawing go
   * through it.
   */
  static CardView engine;

  Deck            chanceDeck;
  Deck            communityDeck;

  /**
   * The 40 board squares, indexed by player position.
   */
  static Unit[]   squares;

  /**
   * Name typed into the name prompt. State 54 reuses it for the removed player's description,
   * which state 55 shows.
   */
  String          playerName;

  /**
   * Placeholder values for the next GameMidlet.showText call; each state fills only the slots its
   * text uses.
   */
  static String[] messageArgs;
  /**
   * Localised strings read by loadResources: 218 entries when m_language is USA, 211 otherwise.
   */
  static String[] strings;

  static Thread   gameThread;

  /**
   * Seat reached by selectNextPlayer.
   */
  static Player2  selectedPlayer;
  /**
   * Player whose landing started the auction. Its position gives the square on sale, getPlayer(-1)
   * returns it, and state 39 clears it.
   */
  static Player2  pausedPlayer;
  /**
   * Trade sides: exchPlayer proposes and owns the offer at command_queue[0], and exchTarget owns
   * the one at command_queue[64].
   */
  static Player2  exchPlayer;
  static Player2  exchTarget;
  /**
   * Player holding the top bid, or null before the first bid.
   */
  static Player2  highBidder;
  /**
   * Player receiving the collection in states 31 to 33; null when no collection is running.
   */
  static Player2  collector;
  /**
   * Player most recently bankrupted in state 40, whose squares state 58 puts up for auction.
   */
  static Player2  eliminatedPlayer;
  static Player2  currentPlayer;

  /**
   * Eight seats, where null is an empty seat. A player marked selected by state 40 keeps its seat
   * but is skipped by the turn, auction and collection loops.
   */
  static Player2[]        players;

  static MonopolyCanvas   instance;

  /**
   * One MIDI player per sound id 0 to 9, created and realized in loadResources and indexed by id
   * in play_sound.
   */
  static Player[]         m_media_players;
  /**
   * Id of the sound last started, or -1 when none is loaded.
   */
  int                     m_last_sound_id = -1;

  /**
   * Sender number and net worth taken from an SMS read at load time; state 84 shows them and can
   * store them as a challenge.
   */
  String                  m_sms_challenge_number = null;
  int                     m_sms_challenge_net_worth = -1;

  /**
   * Stored challenges, where null entries are free slots; m_challenge_counter walks them in states
   * 87 to 89.
   */
  GameMidlet.Challenge    m_challenges[];
  int                     m_challenge_counter = 0;
  /**
   * Sound switch; while it is false, play_sound does nothing.
   */
  boolean                 m_sound_enabled = true;

  /**
   * Sets up only the trade buffer, the message slots and the "none" markers. Decks, squares,
   * strings and players are made by loadResources, so clearBoardState and setState must not run
   * before it.
   */
  public MonopolyCanvas()
  {
    // Assigned first, so instance already refers to this canvas during the handleState(0) call.
    instance = this;
    GameMidlet.handleState(0);

    // 128 slots: two offers of (type, value) pairs, each closed by a type 0 entry.
    command_queue      = new int[128];
    messageArgs        = new String[12];
    savedReturnState   = -1;
    currentPlayerIndex = -1;

    autoSavePending = true;
  }

  /**
   * Moves selectedPlayer from the current player to a neighbour, counting the seats passed. For
   * slot_int 1 to 3 the target comes from engine.findNeighbor in that mode; any other mode targets
   * the current player itself, which gives a playerOffset of 0.
   */
  public void selectNextPlayer()
  {
    Player2 next;
    switch (slot_int)
    {
      case 1:
      case 2:
      case 3:
        next = engine.findNeighbor(currentPlayer, slot_int);
        break;

      default :
        next = currentPlayer;
        break;
    }

    int i;
    // currentPlayer must be seated, otherwise this search runs off the array.
    for (i = 0; players[i] != currentPlayer; i++);

    playerOffset = 0;
    // Walks the ring forward, skipping empty and selected seats, and counts one step per seat
    // reached. Example: active seats 0, 1 and 3, current at 0 and next at 3 give i = 1 (offset 1),
    // then a skip over seat 2 to i = 3 (offset 2). next must be reachable this way, or the loop
    // never stops.
    while (players[i] != next)
    {
      playerOffset++;
      do
         i = (i + 1) % 8;
      while (players[i] == null || players[i].isSelected());
    }

    selectedPlayer = players[i];
  }

  public Player2 getTrader(boolean wantPlayer1)
  {
    return wantPlayer1 ? exchPlayer : exchTarget;
  }

  public Player2 getCurrentPlayer()
  {
    return currentPlayer;
  }

  public Player2 getPlayer(int index)
  {
    // A negative index returns pausedPlayer, the player whose square is being auctioned, instead
    // of a seat.
    return index >= 0 ? players[index] : pausedPlayer;
  }

  /**
   * Returns the target-th clear bit of seat_assgn_bitset and marks it taken. For example, with
   * bits 0 and 2 set and target 1, the clear bits are 1, 3, ... so 3 is returned. freeCount must
   * be the number of clear slots allowed and greater than 0.
   */
  public int rollToken(int freeCount)
  {
    int target = engine.nextRandom() % freeCount;

    int j = 0;
    int i = -1;
    while (j <= target)
    {
      i++;
      if ((seat_assgn_bitset & 1 << i) == 0)
         j++;
    }

    // Callers lower freeCount by one per call (state 2 passes 10 minus the seats already holding a
    // token), so the count matches the clear bits left.
    seat_assgn_bitset |= 1 << i;
    return i;
  }

  public static Unit getSquare(int i)
  {
    return MonopolyCanvas.squares[i];
  }

  /**
   * Returns the nearest occupied seat before player, wrapping from seat 0 to seat 7; selected
   * seats are not skipped. Example: with seats 0 and 2 occupied and player at 2, it returns seat
   * 0. If player is not seated, the search starts from seat 7.
   */
  public static Player2 getPrevious(Player2 player)
  {
    int i;
    for (i = 0; i < 8 && players[i] != player; i++);

    do
    {
      if (i == 0)
         i = 8;
    }
    while (players[--i] == null);

    return players[i];
  }

  /**
   * Returns the board to its empty state when a game is left. The bank goes back to 32 houses and
   * 12 hotels, every square becomes unowned, level 0 and unlocked, both cards go back to their
   * decks, and every seat is emptied. clear_image also releases Unit's image. It ends by
   * requesting state 66.
   */
  public void clearBoardState(boolean clear_image)
  {
    houses = 32;
    hotels = 12;

    playerCount = 0;
    humanCount = 0;
    currentPlayer = null;
    eliminatedPlayer = null;
    collector = null;
    highBidder = null;
    exchTarget = null;
    exchPlayer = null;
    pausedPlayer = null;

    communityDeck.setOwner(null);
    chanceDeck.setOwner(null);

    for (int i = 0; i < 40; i++)
    {
      MonopolyCanvas.squares[i].setOwner(null);
      // addLevel takes a delta, so adding minus the current level sets it to 0.
      MonopolyCanvas.squares[i].addLevel(-MonopolyCanvas.squares[i].getLevel());
      MonopolyCanvas.squares[i].setLocked(false);
    }

    for (int j = 0; j < 8; j++)
       players[j] = null;

    if (clear_image)
       Unit.releaseImage();

    GameMidlet.handleState(66);
  }

  /**
   * Size of one change while a key is held. Repeats 1 to 10 of a hold step by 1, repeats 11 to 20
   * by 10 and later ones by 100, never more than limit. Example: on the 15th repeat with limit 7,
   * the step is 10 cut to 7, so the value lands exactly on its bound.
   */
  public int heldKeyStep(int limit)
  {
    int step = 1;
    if (heldSteps < 20)
    {
      if (++heldSteps > 10)
         step = 10;
    }
    else
      step = 100;

    return Math.min(step, limit);
  }

  /**
   * Carries out one side's offer, starting at start (0 or 64) and moving everything from from to
   * to. Entries are read in pairs until a type 0. Type 1 hands over the square at index value;
   * type 2 hands over a deck card (value 0 for the community deck, otherwise chance). Type 3 moves
   * value in cash, and type 4 calls to.attach(null, 0).
   */
  public void applyTrade(int start, Player2 from, Player2 to)
  {
    for (int i = start; command_queue[i] != 0; i += 2)
    {
      switch (command_queue[i])
      {
        case 1:
        {
          Unit square = MonopolyCanvas.squares[command_queue[i + 1]];
          square.setOwner(to);

          // The receiver of a locked square pays getStat(10) at once. The square is highlighted so
          // states 56 and 57 later ask its new owner to settle it.
          if (square.isLocked())
          {
            square.setHighlighted(true);
            to.addBudget(-square.getStat(10));
          }
          break;
        }
        case 2:
          if (command_queue[i + 1] == 0)
          {
             communityDeck.setOwner(to);
             break;
          }
          chanceDeck.setOwner(to);
          break;
        case 3:
          from.addBudget(-command_queue[i + 1]);
          to.addBudget(command_queue[i + 1]);
          break;
        case 4:
          // State 44 adds type 4 to the second offer when exchTarget is exchPlayer's creditor;
          // there to is exchPlayer, whose debt link is cleared.
          to.attach(null, 0);
          break;
        default :
          break;
      }
    }
  }

  /**
   * Decides whether the current player cannot cover what getSteps holds, the amount this class
   * treats as owed. The first rule: cash below the debt, no deck card and no square left to sell
   * or lock. The second: no creditor (getParent null) and total worth at or below the debt.
   * Example: budget 30, owing 50, no card and no square gives true by the first rule.
   */
  public boolean mustGoBankrupt()
  {
    boolean flag = currentPlayer.getBudget() < currentPlayer.getSteps() && !communityDeck.isOwner(currentPlayer) && !chanceDeck.isOwner(currentPlayer);

    if (flag)
    {
      for (int i = 0; i < 40; i++)
         if (MonopolyCanvas.squares[i].getOwner() == currentPlayer)
        {
          flag = false;
          break;
        }
    }

    if (!flag && currentPlayer.getParent() == null && currentPlayer.totalWorth() <= currentPlayer.getSteps())
        flag = true;

    return flag;
  }

  /**
   * Squares the player owns that are not locked; states 3, 11, 12 and 30 offer choice 3, the sell
   * screen, only when this is above 0.
   */
  public int countActiveSquares(Player2 player)
  {
    int i = 0;

    for (int j = 0; j < 40; j++)
       if (MonopolyCanvas.squares[j].getOwner() == player && !MonopolyCanvas.squares[j].isLocked())
         i++;

    return i;
  }

  /**
   * With null it counts unowned squares, so callers test countSquaresOwnedBy(null) < 40 for "some
   * square has an owner".
   */
  public int countSquaresOwnedBy(Player2 player)
  {
    int i = 0;

    for (int j = 0; j < 40; j++)
       if (MonopolyCanvas.squares[j].getOwner() == player)
         i++;

    return i;
  }

  public int countOccupiedSquares()
  {
    int i = 0;

    for (int j = 0; j < 40; j++)
       if (MonopolyCanvas.squares[j].getOwner() != null)
         i++;

    return i;
  }

  public boolean hasCompleteGroup(Unit square)
  {
    return hasCompleteGroup(square.getGroup(), square.getOwner());
  }

  /**
   * True when every square of group is owned by player. A group number that no square has also
   * gives true (0 == 0), and with player null it means the whole group is unowned.
   */
  public boolean hasCompleteGroup(int group, Player2 player)
  {
    int groupSize = 0;
    int owned = 0;
    for (int l = 0; l < 40; l++)
    {
      if (MonopolyCanvas.squares[l].getGroup() == group)
      {
        groupSize++;
        if (MonopolyCanvas.squares[l].getOwner() == player)
           owned++;
      }
    }

    return groupSize == owned;
  }

  /**
   * Only groups below 8 count, so holding a whole higher group still gives false. State 3 offers
   * building (choice 5) only when this is true and the bank has houses or hotels.
   */
  public boolean hasMonopoly(Player2 player)
  {
    boolean flag = false;
    for (int i = 0; i < 40; i++)
    {
      if (MonopolyCanvas.squares[i].getOwner() == player && MonopolyCanvas.squares[i].getGroup() < 8 && hasCompleteGroup(MonopolyCanvas.squares[i]))
      {
        flag = true;
        break;
      }
    }

    return flag;
  }

  /**
   * returnTo is returnState only during the setState(newState) call, and the earlier value is
   * restored afterwards. flag is not read.
   */
  public void setStateTemporary(int newState, int returnTo, boolean flag)
  {
    int previous = returnState;

    returnState = returnTo;
    setState(newState);

    returnState = previous;
  }

  /**
   * Unlike setStateTemporary, the new returnState stays in place after the call.
   */
  public void setStateWithReturn(int newState, int returnTo)
  {
    returnState = returnTo;
    setState(newState);
  }

  /**
   * Entry work for newState. It sets up menu choices through engine.shiftMessages, fills
   * messageArgs and shows texts. Some states forward at once by calling setState again. At the
   * end, the state is passed to the current player's issueCommand only if no nested call changed
   * it.
   */
  public void setState(int newState)
  {
    // square and owner describe where the current player stands. They stay null when no player is
    // current or its position is 40 or more, so states 11, 20 and 23, which use them, need a
    // player on the board.
    Unit square = null;
    Player2 owner = null;

    if (currentPlayer != null)
    {
      if (returnState != -1)
         currentPlayer.resetCommand();

      int position = currentPlayer.getPosition();
      if (position < 40)
      {
        square = MonopolyCanvas.squares[position];
        owner = square.getOwner();
      }
    }

    // State 62 keeps the held key, so its minute counter goes on moving while the key is down.
    if (newState != 62)
       pres_keyInt = 0;

    if (newState != 38 && newState != 45 && newState != 62)
       heldSteps = 0;

    // State being left; states 20, 21, 27 and 28 act on it.
    int lastState = state;

    if (GameMidlet.m_language.equals("USA"))
       previous_state = state;

    state = newState;
    switch (newState)
    {
      // Start of a game: every seat gets a distinct token rank 0 to 9. Ranks already picked by
      // humans in the lobby are marked first. Each seat with a negative rank, a computer player,
      // then draws from the remaining 10 - seated tokens. Example: with ranks 2 and 5 taken, the
      // first draw is rollToken(8) over the eight free ranks.
      case 2:
      {
         currentPlayerIndex = 0;
         seat_assgn_bitset = 0;
         int seated = 0;
         for (int i = 0; i < 8; i++)
            if (players[i] != null)
            {
              int rank = players[i].getRank();
              if (rank >= 0)
              {
                seat_assgn_bitset |= 1 << rank;
                seated++;
              }
            }

         for (int i = 0; i < 8; i++)
         {
            if (players[i] != null && players[i].getRank() < 0)
            {
              int token = rollToken(10 - seated);
              seated++;
              players[i].setRank(token);
            }
         }

         // shuffle the seating order
         for (int pass = 0; pass < 100; pass++)
            for (int i = 0; i < 7; i++)
            {
              // Each pass swaps neighbouring seats at random, empty ones included, so both the
              // turn order and the position of empty seats are mixed.
              if ((engine.nextRandom() & 1) == 0)
              {
                Player2 temp_player = players[i];
                players[i] = players[i + 1];
                players[i + 1] = temp_player;
              }
            }

        break;
      }

      // Turn menu. Each shiftMessages call pairs a string index with the choice id that run case 3
      // reads back through getCurrentCount. Choice 0 (roll) is always offered. isFlying players
      // also get 2 when their cash covers the fee in strings[78], and 1 when they hold a card.
      // Then come 23 when some owned square is locked, 3 when one is unlocked, 4 when any square
      // has an owner, 5 when building is possible, and always 68, 56 and 6.
      case 3:
        engine.reset(0);
        engine.shiftMessages(-26, 0);

        if (currentPlayer.isFlying())
        {
          if (currentPlayer.getBudget() >= Integer.parseInt(strings[78]))
             engine.shiftMessages(32, 2);

          if (chanceDeck.isOwner(currentPlayer) || communityDeck.isOwner(currentPlayer))
             engine.shiftMessages(31, 1);
        }

        if (countSquaresOwnedBy(currentPlayer) != countActiveSquares(currentPlayer))
           engine.shiftMessages(148, 23);
        if (countActiveSquares(currentPlayer) > 0)
           engine.shiftMessages(27, 3);
        if (countSquaresOwnedBy(null) < 40)
           engine.shiftMessages(28, 4);
        if (hasMonopoly(currentPlayer) && (houses > 0 || hotels > 0))
           engine.shiftMessages(29, 5);

        engine.shiftMessages(207, 68);
        engine.shiftMessages(169, 56);
        engine.shiftMessages(30, 6);

        // Clears any command left over from the previous state.
        currentPlayer.setCommand(0);
        break;

      // New turn. With returnState 0 the index moves to the next seat that is occupied and not
      // selected, wrapping at 8. Any other returnState, such as the 1 passed after a load, keeps
      // the same player. At least one active seat must exist, or the search never ends.
      case 4:
      {
        if (returnState == 0)
        {
          do
          {
            currentPlayerIndex++;
            if (currentPlayerIndex == 8)
               currentPlayerIndex = 0;
          }
          while (players[currentPlayerIndex] == null || players[currentPlayerIndex].isSelected());
        }

        currentPlayer = players[currentPlayerIndex];
        doubles_count = 0;

        messageArgs[0] = currentPlayer.describe();
        messageArgs[1] = strings[14 + currentPlayer.getRank()];
        messageArgs[2] = Unit.formatCurrency();
        GameMidlet.showText(71);

        // Square highlights left from earlier turns are cleared.
        for (int i = 0; i < 40; i++)
           MonopolyCanvas.squares[i].setHighlighted(false);

        engine.reset(0);
        break;
      }

      case 5:
      case 76:
        if (GameMidlet.m_language.equals("USA"))
        {
          saved_die1 = die1;
          saved_die2 = die2;
        }

        // A die1 of -1 tells run and paint that the dice are still spinning.
        die1 = -1;
        break;

      case 6:
        // Moves the position by the dice total; run case 6 then enters 7 to animate the token
        // there.
        currentPlayer.advancePosition(die1 + die2);
        break;

      // Start of the token animation. goPaid starts true when the token already sits on angle 38,
      // so leaving that square pays nothing; slot_int 0 makes run rotate forward.
      case 7:
      case 72:
      case 74:
        goPaid = currentPlayer.getAngle() == 38;
        slot_int = 0;
        engine.resetPosition();
        break;

      case 8:
        // Pays the Go amount from strings[62] once, shows text 84 and starts the 3 second pause
        // that run case 8 waits out.
        goDeadline = System.currentTimeMillis() + 3000L;

        GameMidlet.showText(84);
        currentPlayer.addBudget(Integer.parseInt(strings[62]));

        goPaid = true;
        break;

      case 9:
      case 73:
        // Clearing goPaid after landing lets the next move pay for Go again.
        goPaid = false;
        break;

      // Landing on an unowned square. With enough cash the choices are 7 (buy) and 8 (auction).
      // Otherwise 3 and 4 are offered when the player owns an unlocked square or any square has an
      // owner, followed by 8. With no choice at all, the player's name and the square are shown
      // and the state becomes 41, the auction.
      case 11:
      {
        engine.resetPosition();

        boolean hasOptions = false;
        if (currentPlayer.getBudget() >= square.getCost())
        {
          hasOptions = true;
          engine.shiftMessages(10, 7);
          engine.shiftMessages(11, 8);
        }
        else
        {
          if (countActiveSquares(currentPlayer) > 0)
          {
            hasOptions = true;
            engine.shiftMessages(27, 3);
          }
          if (countSquaresOwnedBy(null) < 40)
          {
            hasOptions = true;
            engine.shiftMessages(28, 4);
          }
          if (hasOptions)
             engine.shiftMessages(11, 8);
        }

        if (hasOptions)
        {
          Unit other1 = null;
          Unit other2 = null;
          Unit other3 = null;
          Player2 owner1 = null;
          Player2 owner2 = null;
          Player2 owner3 = null;
          // textId stays 63 when no other square of the group is owned. It becomes 149, 150 or 151
          // when one, two or three are, with slots 3 to 11 naming each owner, its token and its
          // square. Example: two other squares owned give 150, with slots 3 to 8 filled and 9 to
          // 11 empty.
          int textId = 63;
          int found = 0;
          String s = "";

          // other owned squares of the same group
          for (int i = 0; i < 40; i++)
          {
            Unit candidate = MonopolyCanvas.squares[i];
            if (candidate != square && candidate.getGroup() == square.getGroup() && candidate.getOwner() != null)
            {
              switch (found++)
              {
                case 0:
                  other1 = candidate;
                  owner1 = candidate.getOwner();
                  textId = 149;
                  break;
                case 1:
                  other2 = candidate;
                  owner2 = candidate.getOwner();
                  textId = 150;
                  break;
                case 2:
                  other3 = candidate;
                  owner3 = candidate.getOwner();
                  textId = 151;
                  break;
                default :
                  break;
              }
            }
          }

          messageArgs[0] = square.getLabel(currentPlayer);
          messageArgs[1] = Unit.formatMoney(square.getCost());
          messageArgs[2] = Unit.formatCurrency();
          messageArgs[3] = owner1 != null ? owner1.describe() : s;
          messageArgs[4] = owner1 != null ? strings[14 + owner1.getRank()] : s;
          messageArgs[5] = other1 != null ? other1.getLabel(currentPlayer) : s;
          messageArgs[6] = owner2 != null ? owner2.describe() : s;
          messageArgs[7] = owner2 != null ? strings[14 + owner2.getRank()] : s;
          messageArgs[8] = other2 != null ? other2.getLabel(currentPlayer) : s;
          messageArgs[9] = owner3 != null ? owner3.describe() : s;
          messageArgs[10] = owner3 != null ? strings[14 + owner3.getRank()] : s;
          messageArgs[11] = other3 != null ? other3.getLabel(currentPlayer) : s;

          GameMidlet.showText(textId);
          break;
        }

        messageArgs[0] = currentPlayer.describe();
        messageArgs[1] = strings[14 + currentPlayer.getRank()];
        messageArgs[2] = square.getLabel(currentPlayer);

        GameMidlet.showText(122);
        // Assigned directly, so 41 gets no entry work; because state then differs from newState,
        // no command is issued at the end of this call.
        state = 41;
        break;
      }

      // Debt screen reached when cash is short. Choice 9 (pay) is offered only when cash covers
      // the debt; 3 is offered when an unlocked square is owned; 4 under the test below; 56 and 6
      // always.
      case 12:
      case 24:
        if (currentPlayer.getSteps() == 0)
        {
          // state already equals newState, so 12 goes on to 10 and 24 goes on to 6 once nothing is
          // owed.
          setState(state == 12 ? 10 : 6);
          break;
        }

        engine.resetPosition();

        if (currentPlayer.getBudget() >= currentPlayer.getSteps())
           engine.shiftMessages(33, 9);
        if (countActiveSquares(currentPlayer) > 0)
           engine.shiftMessages(27, 3);
        if (countSquaresOwnedBy(currentPlayer) > 0 || !communityDeck.isOwner(currentPlayer) || !chanceDeck.isOwner(currentPlayer))
           engine.shiftMessages(28, 4);

        engine.shiftMessages(169, 56);
        engine.shiftMessages(30, 6);

        currentPlayer.setCommand(0);
        break;

      case 13:
        // Draws a card index into slot_int; run case 13 applies it once the player is ready.
        slot_int = communityDeck.drawCard();
        GameMidlet.showText(communityDeck.getCardText(slot_int));
        break;

      case 14:
        slot_int = chanceDeck.drawCard();
        GameMidlet.showText(chanceDeck.getCardText(slot_int));

        // Immediate chance cards take effect on entry instead of waiting for the player.
        if (chanceDeck.isImmediate(slot_int))
           setStateWithReturn(chanceDeck.applyEffect(currentPlayer, slot_int), chanceDeck.getResult());
        break;

      case 15:
        play_sound(5);
        engine.resetPosition();
        // Text 74 when returnState is 0, otherwise 75.
        GameMidlet.showText(returnState == 0 ? 74 : 75);
        break;

      // Shows a completed purchase. During an auction the square is the one under pausedPlayer,
      // not under the buyer.
      case 16:
      {
        engine.resetPosition();

        if (pausedPlayer != null)
           slot_int = pausedPlayer.getPosition();
        else
           slot_int = currentPlayer.getPosition();

        Unit bought = MonopolyCanvas.squares[slot_int];
        messageArgs[0] = currentPlayer.describe();
        messageArgs[1] = strings[14 + currentPlayer.getRank()];
        messageArgs[2] = bought.getLabel(currentPlayer);

        // A type 9 square that completes its group gets a second text, strings[69], after
        // strings[64]; the test result is also left in exchActive.
        if (bought.getType() == 9 && (exchActive = hasCompleteGroup(MonopolyCanvas.squares[slot_int])))
        {
          GameMidlet.showScreenText(strings[64] + "#" + strings[69]);
          break;
        }

        GameMidlet.showText(64);
        break;
      }

      case 17:
        messageArgs[0] = currentPlayer.describe();
        messageArgs[1] = strings[14 + currentPlayer.getRank()];
        GameMidlet.showText(65);
        break;

      // Roll on a turn tracked by getJailTurns. A non-double on the third such turn forces the
      // payment state 25; otherwise text 81 or 82 says whether the roll was a double.
      case 18:
        engine.resetPosition();

        if (die1 != die2 && currentPlayer.getJailTurns() == 3)
        {
          setState(25);
          break;
        }

        GameMidlet.showText(die1 == die2 ? 81 : 82);
        break;

      case 19:
        // Backward move: goPaid is true, so passing angle 38 pays nothing, and an odd slot_int
        // makes run rotate with -1.
        goPaid = true;
        slot_int = 1;
        engine.resetPosition();
        break;

      // Charge for the square just reached. computeValue gets returnState and the dice total, and
      // the owner (or null for the bank) becomes the creditor. If nothing is owed, the turn goes
      // on via 10.
      case 20:
        currentPlayer.attach(owner, square.computeValue(returnState, die1 + die2));

        // When m_language is USA, the dice saved on entry to 5 or 76 come back here, and
        // saved_die1 is cleared so this happens once.
        if (GameMidlet.m_language.equals("USA") && saved_die1 != 0)
        {
          die1 = saved_die1;
          die2 = saved_die2;
          saved_die1 = 0;
        }

        if (currentPlayer.getSteps() != 0)
        {
          slot_int = 0;
          messageArgs[0] = currentPlayer.describe();
          messageArgs[1] = strings[14 + currentPlayer.getRank()];

          // A charge with no owner shows text 72 only when arriving from landing state 9, and then
          // sets slot_int to 1 so run case 20 waits for the player. With slot_int 0 and no
          // creditor, run case 20 goes on without waiting.
          if (owner == null)
          {
            if (lastState == 9)
            {
              messageArgs[2] = Unit.formatMoney(currentPlayer.getSteps());
              GameMidlet.showText(72);
              slot_int = 1;
            }
            break;
          }

          messageArgs[2] = owner.describe();
          messageArgs[3] = strings[14 + owner.getRank()];
          messageArgs[4] = Unit.formatMoney(currentPlayer.getSteps());
          GameMidlet.showText(73);
          break;
        }

        setState(10);
        break;

      case 21:
        // Coming back from the result screen 26 keeps the list position; any other entry starts
        // the list again.
        if (lastState != 26)
           engine.reset(0);
        Unit.showUnitHints(7);
        break;

      case 22:
        engine.resetPosition();
        GameMidlet.showText(83);
        break;

      case 23:
        messageArgs[0] = owner.describe();
        messageArgs[1] = strings[14 + owner.getRank()];
        GameMidlet.showText(76);
        break;

      case 25:
        currentPlayer.attach(null, Integer.parseInt(strings[78]));
        currentPlayer.setRollable(false);
        GameMidlet.showText(77);
        break;

      case 27:
        if (lastState != 26)
           engine.reset(0);
        Unit.showUnitHints(3);
        break;

      // Opens the unlock screen only when one of the player's squares is locked; otherwise it goes
      // back to returnState at once.
      case 28:
      {
        int i;
        for (i = 0; i < 40; i++)
        {
          Unit candidate = MonopolyCanvas.squares[i];
          if (candidate.getOwner() == currentPlayer && candidate.isLocked())
             break;
        }

        if (i < 40)
        {
          if (lastState != 26)
             engine.reset(0);
          Unit.showUnitHints(3);
          break;
        }

        engine.reset(0);
        setState(returnState);
        break;
      }

      // Shows chance card text 11 with choice 24, which run case 30 sends to the community card
      // draw. Choice 2 (pay) is offered when cash covers the debt; otherwise 3 and 4 are offered
      // to raise money.
      case 30:
        GameMidlet.showText(chanceDeck.getCardText(11));
        engine.shiftMessages(-109, 24);

        if (currentPlayer.getBudget() >= currentPlayer.getSteps())
        {
          engine.shiftMessages(184, 2);
          break;
        }

        if (countActiveSquares(currentPlayer) > 0)
           engine.shiftMessages(27, 3);
        if (countSquaresOwnedBy(currentPlayer) > 0)
           engine.shiftMessages(28, 4);
        break;

      // Case 31 falls through into 32 and 33. collector is the player collecting, and bid_min
      // is the amount each other active player owes it.
      case 31:
        bid_min = returnState;
        collector = currentPlayer;

      case 32:
        engine.resetPosition();

        // Moves to the next active seat and attaches it owing bid_min to collector. At least one
        // active seat must exist.
        while (true)
        {
          currentPlayerIndex++;
          if (currentPlayerIndex == 8)
             currentPlayerIndex = 0;

          if (players[currentPlayerIndex] != null && !players[currentPlayerIndex].isSelected())
          {
            currentPlayer = players[currentPlayerIndex];
            currentPlayer.attach(collector, bid_min);
            break;
          }
        }

      // The ring ends when it reaches collector again. A player who must go bankrupt goes to 40,
      // returning to 32. One short of bid_min gets the raise-money choices 3 and 4. Everyone else
      // pays through 63, which also returns to 32 for the next seat.
      case 33:
        if (currentPlayer == collector)
        {
          collector = null;
          setState(10);
        }
        else if (mustGoBankrupt())
          setStateWithReturn(40, 32);
        else if (currentPlayer.getBudget() < bid_min)
        {
          if (countActiveSquares(currentPlayer) > 0)
             engine.shiftMessages(27, 3);
          if (countSquaresOwnedBy(null) < 40)
             engine.shiftMessages(28, 4);
          messageArgs[0] = currentPlayer.describe();
          messageArgs[1] = strings[14 + currentPlayer.getRank()];
          messageArgs[2] = collector.describe();
          messageArgs[3] = strings[14 + collector.getRank()];

          GameMidlet.showText(110);
        }
        else
        {
          setStateWithReturn(63, 32);
        }

        break;

      // Player grid opened in mode 3.
      case 34:
        slot_int = 3;
        engine.reset(0);
        playerOffset = 0;
        Unit.showPhaseHints();
        break;

      // Auction start. Each seat's pending value is lowered by its totalWorth, and states 36 and
      // 38 then read addPending(0) as that seat's bidding limit. The current player and seat are
      // kept for state 39.
      case 35:
        pausedPlayer = currentPlayer;
        pausedIndex = currentPlayerIndex;

        bid_min = 0;
        bid = 0;
        highBidder = null;

        for (int i = 0; i < 8; i++)
           if (players[i] != null)
              players[i].addPending(-players[i].totalWorth());

        setState(36);
        break;

      // Next bidder. It counts the seats still active whose limit is above bid_min and that do not
      // hold the top bid; with none left, 37 settles the sale. Otherwise the index moves on to the
      // next such seat. Before any bid the choices are 26 and 27; after one they are 26 and 28,
      // plus 27 while more than two bidders remain.
      case 36:
      {
        int bidders = 0;
        for (int i = 0; i < 8; i++)
           if (players[i] != null && !players[i].isSelected() && players[i].addPending(0) > bid_min && players[i] != highBidder)
             bidders++;

        if (bidders == 0)
        {
          setState(37);
          break;
        }

        do
        {
          currentPlayerIndex++;
          if (currentPlayerIndex == 8)
             currentPlayerIndex = 0;
        }
        while (players[currentPlayerIndex] == null || players[currentPlayerIndex].isSelected() || players[currentPlayerIndex].addPending(0) <= bid_min || players[currentPlayerIndex] == highBidder);

        currentPlayer = players[currentPlayerIndex];
        currentPlayer.resetCommand();

        messageArgs[0] = currentPlayer.describe();
        messageArgs[1] = strings[14 + currentPlayer.getRank()];
        messageArgs[2] = MonopolyCanvas.squares[pausedPlayer.getPosition()].getLabel(currentPlayer);

        if (highBidder != null)
        {
          engine.shiftMessages(-114, 26);

          if (bidders > 2)
             engine.shiftMessages(115, 27);

          engine.shiftMessages(116, 28);

          messageArgs[3] = highBidder.describe();
          messageArgs[4] = strings[14 + highBidder.getRank()];
          messageArgs[5] = Unit.formatMoney(bid_min);

          GameMidlet.showText(118);
          break;
        }

        engine.shiftMessages(-113, 26);
        engine.shiftMessages(115, 27);

        GameMidlet.showText(117);
        break;
      }

      // Auction end. The top bidder pays bid_min, gets the square and sees it through 16, which
      // returns to 39. If its cash is below bid_min, the bid becomes a debt with only choice 3,
      // and run case 37 opens the sell screen returning here. With no bids, play goes to 10 and
      // the square stays unowned.
      case 37:
        if (highBidder != null)
        {
          currentPlayer = highBidder;
          Unit lot = MonopolyCanvas.squares[pausedPlayer.getPosition()];

          if (currentPlayer.getBudget() >= bid_min)
          {
            currentPlayer.addBudget(-bid_min);
            currentPlayer.attach(null, 0);
            lot.setOwner(currentPlayer);

            setStateWithReturn(16, 39);
          }
          else
          {
            currentPlayer.resetCommand();
            currentPlayer.attach(null, bid_min);
            engine.shiftMessages(-27, 3);
            messageArgs[0] = currentPlayer.describe();
            messageArgs[1] = strings[14 + currentPlayer.getRank()];
            messageArgs[2] = Unit.formatMoney(bid_min);
            messageArgs[3] = lot.getLabel(currentPlayer);

            GameMidlet.showText(120);
          }
        }
        else
        {
          setState(10);
        }

        bid = 0;
        break;

      case 38:
        // Bid entry; run case 38 moves bid between bid_min + 1 and the bidder's limit.
        engine.shiftMessages(-35, 26);

        messageArgs[0] = currentPlayer.describe();
        messageArgs[1] = strings[14 + currentPlayer.getRank()];
        messageArgs[2] = Unit.formatMoney(bid);

        GameMidlet.showText(119);
        break;

      case 39:
        // Auction cleanup: the player and seat from before the auction become current again.
        currentPlayer = pausedPlayer;
        currentPlayerIndex = pausedIndex;
        pausedPlayer = null;
        setState(auctionReturnState);
        break;

      // Bankruptcy. Remaining cash goes to the creditor, except when m_language is USA and the
      // player is its own creditor, as state 77 sets up. The player is then marked selected, which
      // takes it out of every turn, auction and collection loop.
      case 40:
      {
        bankruptReturnState = returnState;

        eliminatedPlayer = currentPlayer;
        boolean payCreditor = true;

        if (GameMidlet.m_language.equals("USA") && currentPlayer.getParent() == currentPlayer)
           payCreditor = false;

        if (currentPlayer.getParent() != null && payCreditor)
        {
          currentPlayer.getParent().addBudget(currentPlayer.getBudget());
          currentPlayer.addBudget(-currentPlayer.getBudget());
        }

        currentPlayer.setSelected(true);

        messageArgs[0] = currentPlayer.describe();
        messageArgs[1] = strings[14 + currentPlayer.getRank()];

        GameMidlet.showText(121);
        break;
      }

      // Results. Pending values are rebuilt as final scores: a selected player scores its priority
      // minus 100 with budget 0, and any other player its totalWorth, which is also stored in
      // budget. The seats are then sorted highest first with empty seats last, so players[0] is
      // the winner that the challenge and SMS states use.
      case 42:
      {
        play_sound(9);
        pres_keyInt = 0;
        Unit.releaseImage();
        engine.resetPosition();

        for (int i = 0; i < 8; i++)
        {
           Player2 player = players[i];
           if (player != null)
           {
              player.clearPending();
              if (player.isSelected())
              {
                player.addPending(player.priority - 100);
                player.budget = 0;
                player.setSelected(false);
              }
              else
              {
                player.budget = player.addPending(player.totalWorth());
              }
           }
        }

        // rank players by final worth
        for (int i = 0; i < 7; i++)
           for (int j = i + 1; j < 8; j++)
              if (players[i] != null && players[j] != null && players[j].addPending(0) > players[i].addPending(0) || players[i] == null && players[j] != null)
              {
                Player2 temp_player = players[j];
                players[j] = players[i];
                players[i] = temp_player;
              }

        // The results text depends on gameType; any other value leaves id 0.
        int textId = 0;
        switch (gameType)
        {
          case 50:
            textId = 123;
            break;
          case 51:
            textId = 162;
            break;
          case 52:
            textId = 161;
            break;
          default :
            break;
        }
        messageArgs[0] = players[0].describe();
        messageArgs[1] = strings[14 + players[0].getRank()];
        messageArgs[2] = Integer.toString(players[0].addPending(0));

        GameMidlet.showText(textId);
        currentPlayer = null;
        break;
      }

      // Trade start. Both offers are emptied by writing terminators at 0 and 64, and the grid
      // opens in mode 4, where the other trader is picked.
      case 43:
        if (savedReturnState >= 0)
        {
          returnState = savedReturnState;
          savedReturnState = -1;
        }
        engine.reset(0);

        exchActive = false;
        command_queue[0] = (command_queue[64] = 0);
        slot_int = 4;
        playerOffset = 0;
        Unit.showPhaseHints();

        engine.setSideSelected(false, true);
        engine.setSideSelected(true, true);
        break;

      // Trade screen. When exchTarget is exchPlayer's creditor, a type 4 entry for the current
      // debt is appended to the second offer if none is there yet, so accepting the trade clears
      // that debt.
      case 44:
        if (savedReturnState >= 0)
        {
          returnState = savedReturnState;
          savedReturnState = -1;
        }
        engine.reset(0);
        engine.setSideSelected(engine.isFirstSideSelected(), true);
        Unit.showTradeHints(engine.isFirstSideSelected());

        if (exchTarget == exchPlayer.getParent())
        {
          int i;
          // Stops at the first type 4 entry or at the terminator; an append writes a new
          // terminator two slots further on.
          for (i = 64; command_queue[i] != 0 && command_queue[i] != 4; i += 2);

          if (command_queue[i] == 0)
          {
            command_queue[i] = 4;
            command_queue[i + 1] = exchPlayer.getSteps();
            command_queue[i + 2] = 0;
          }
        }
        break;

      // Cash amount for the selected side. It reuses that side's type 3 entry or appends one set
      // to 0, then shows its value.
      case 45:
      {
        engine.reset(0);
        engine.shiftMessages(-35, 39);

        int i;
        for (i = engine.isFirstSideSelected() ? 0 : 64; command_queue[i] != 0 && command_queue[i] != 3; i += 2);

        if (command_queue[i] == 0)
        {
          command_queue[i] = 3;
          command_queue[i + 1] = 0;
          command_queue[i + 2] = 0;
        }

        messageArgs[0] = Unit.formatMoney(command_queue[i + 1]);

        GameMidlet.showText(135);
        break;
      }

      // Square picker for the selected side. humanCount and playerCount become exchPlayer's and
      // exchTarget's worth after the offered cash and the cost of receiving locked squares.
      // Example: with worths 1000 and 800, 100 cash from exchPlayer and a locked square from
      // exchTarget whose getStat(10) is 30, the results are 870 and 900.
      case 46:
        engine.reset(0);

        engine.shiftMessages(-130, 39);
        engine.shiftMessages(57, 10);

        humanCount = exchPlayer.totalWorth();
        playerCount = exchTarget.totalWorth();

        for (int i = 0; command_queue[i] != 0; i += 2)
        {
          if (command_queue[i] == 3)
          {
            humanCount -= command_queue[i + 1];
            playerCount += command_queue[i + 1];
          }

          if (command_queue[i] == 1 && MonopolyCanvas.squares[command_queue[i + 1]].isLocked())
             playerCount -= MonopolyCanvas.squares[command_queue[i + 1]].getStat(10);
        }

        for (int i = 64; command_queue[i] != 0; i += 2)
        {
          if (command_queue[i] == 3)
          {
            humanCount += command_queue[i + 1];
            playerCount -= command_queue[i + 1];
          }

          if (command_queue[i] == 1 && MonopolyCanvas.squares[command_queue[i + 1]].isLocked())
             humanCount -= MonopolyCanvas.squares[command_queue[i + 1]].getStat(10);
        }

        break;

      // Picker for taking a square back out of the selected side's offer.
      case 47:
        engine.reset(0);
        engine.shiftMessages(-131, 39);
        engine.shiftMessages(57, 10);
        break;

      // Asks the other trader to accept. currentPlayer has already been switched, and the current
      // player's name is placed first.
      case 48:
        if (currentPlayer == exchPlayer)
        {
          messageArgs[0] = exchPlayer.describe();
          messageArgs[1] = strings[14 + exchPlayer.getRank()];
          messageArgs[2] = exchTarget.describe();
          messageArgs[3] = strings[14 + exchTarget.getRank()];
          GameMidlet.showText(139);
          break;
        }

        messageArgs[0] = exchTarget.describe();
        messageArgs[1] = strings[14 + exchTarget.getRank()];
        messageArgs[2] = exchPlayer.describe();
        messageArgs[3] = strings[14 + exchPlayer.getRank()];

        GameMidlet.showText(139);
        break;

      // Text 140 when the target cancelled the trade, 141 after it was carried out.
      case 49:
      case 50:
        messageArgs[0] = exchPlayer.describe();
        messageArgs[1] = strings[14 + exchPlayer.getRank()];
        messageArgs[2] = exchTarget.describe();
        messageArgs[3] = strings[14 + exchTarget.getRank()];

        GameMidlet.showText(state == 49 ? 140 : 141);
        break;

      // Lobby menu, rebuilt on every entry. Choice 41 (start) needs at least two players including
      // a human, 44 (add a computer) a free seat and a human, 40 (add a human) a free seat, and 42
      // (remove) any player. messageArgs[0] collects the matching help strings, joined by "##".
      case 51:
        messageArgs[0] = "";
        currentPlayer = null;
        engine.resetPosition();

        if (playerCount >= 2 && humanCount > 0)
        {
          engine.shiftMessages(24, 41);

          messageArgs[0] += strings[175];
        }
        if (playerCount < 8)
        {
          if (humanCount > 0)
          {
            engine.shiftMessages(9, 44);

            if (messageArgs[0] != "")
                messageArgs[0] += "##";

            messageArgs[0] += strings[177];
          }

          if (messageArgs[0] != "")
              messageArgs[0] += "##";

          engine.shiftMessages(25, 40);
          messageArgs[0] += strings[176];
        }
        if (playerCount > 0)
        {
          engine.shiftMessages(36, 42);

          messageArgs[0] += "##" + strings[178];
        }

        GameMidlet.showScreenText(messageArgs[0]);
        break;

      // Token picker for a new human: choice ids 100 + rank for each token nobody holds, plus 10
      // to cancel.
      case 52:
        messageArgs[0] = playerName;
        GameMidlet.showText(13);

        engine.resetPosition();

        // offer only the tokens nobody has taken yet
        for (int rank = 0; rank < 10; rank++)
        {
          boolean free = true;
          for (int i = 0; i < 8; i++)
          {
            if (players[i] != null && players[i].getRank() == rank)
            {
              free = false;
              break;
            }
          }
          if (free)
             engine.shiftMessages(14 + rank, 100 + rank);
        }

        engine.shiftMessages(34, 10);
        break;

      case 53:
        engine.resetPosition();
        // Here returnState is the seat index just filled, not a state.
        messageArgs[0] = players[returnState].describe();

        if (players[returnState].isHuman())
        {
          messageArgs[1] = strings[14 + players[returnState].getRank()];
          GameMidlet.showText(143);
          break;
        }

        GameMidlet.showText(144);
        break;

      // Removal grid in mode 6; choice 45 is offered only when someone is seated.
      case 54:
        slot_int = 6;
        engine.shiftMessages(-57, 10);
        if (playerCount > 0)
           engine.shiftMessages(58, 45);
        break;

      case 55:
        engine.resetPosition();
        messageArgs[0] = playerName;

        GameMidlet.showText(59);
        break;

      // Trade settlement for exchPlayer; 57 then does the same for exchTarget. A negative budget
      // becomes a debt with choice 3. Otherwise the first highlighted square the player owns, one
      // received locked, is offered: 46 pays getStat(8) to unlock it (only offered when
      // affordable), and 47 leaves it. bid_min holds that square's index.
      case 56:
      {
        if (savedReturnState >= 0)
        {
          returnState = savedReturnState;
          savedReturnState = -1;
        }

        if (exchPlayer.getBudget() < 0)
        {
          currentPlayer = exchPlayer;
          engine.shiftMessages(-27, 3);
          messageArgs[0] = currentPlayer.describe();
          messageArgs[1] = strings[14 + currentPlayer.getRank()];
          messageArgs[2] = Unit.formatMoney(-exchPlayer.getBudget());

          GameMidlet.showText(147);
          exchPlayer.attach(null, -exchPlayer.getBudget());
          break;
        }

        int i;
        for (i = 0; i < 40; i++)
        {
          square = MonopolyCanvas.squares[i];
          if (square.getOwner() == exchPlayer && square.highlighted)
             break;
        }

        if (i == 40)
        {
          setState(57);
          break;
        }

        bid_min = i;
        currentPlayer = exchPlayer;

        messageArgs[0] = exchPlayer.describe();
        messageArgs[1] = strings[14 + exchPlayer.getRank()];
        messageArgs[2] = square.getLabel(currentPlayer);
        messageArgs[3] = Unit.formatMoney(square.getStat(8));

        GameMidlet.showText(145);

        if (exchPlayer.getBudget() >= square.getStat(8))
           engine.shiftMessages(-10, 46);
        else
           engine.shiftMessages(-27, 3);

        engine.shiftMessages(11, 47);
        break;
      }

      // Same as 56 for exchTarget; when nothing is left, play returns to returnState with
      // exchPlayer current again.
      case 57:
      {
        if (savedReturnState >= 0)
        {
          returnState = savedReturnState;
          savedReturnState = -1;
        }

        if (exchTarget.getBudget() < 0)
        {
          currentPlayer = exchTarget;
          engine.shiftMessages(-27, 3);

          messageArgs[0] = currentPlayer.describe();
          messageArgs[1] = strings[14 + currentPlayer.getRank()];
          messageArgs[2] = Unit.formatMoney(-exchTarget.getBudget());

          GameMidlet.showText(147);
          exchTarget.attach(null, -exchTarget.getBudget());
          break;
        }

        int i;
        for (i = 0; i < 40; i++)
        {
          square = MonopolyCanvas.squares[i];
          if (square.getOwner() == exchTarget && square.highlighted)
             break;
        }

        if (i == 40)
        {
          currentPlayer = exchPlayer;
          setState(returnState);
          break;
        }

        bid_min = i;
        currentPlayer = exchTarget;
        messageArgs[0] = exchTarget.describe();
        messageArgs[1] = strings[14 + exchTarget.getRank()];
        messageArgs[2] = square.getLabel(currentPlayer);
        messageArgs[3] = Unit.formatMoney(square.getStat(8));

        GameMidlet.showText(145);

        if (exchTarget.getBudget() >= square.getStat(8))
           engine.shiftMessages(-10, 46);
        else
           engine.shiftMessages(-27, 3);

        engine.shiftMessages(11, 47);
        break;
      }

      case 58:
      {
        // put the next square of the bankrupt player up for auction
        int i = 0;
        while (i < 40)
        {
          Unit lot = MonopolyCanvas.squares[i];
          if (lot.getOwner() != eliminatedPlayer)
          {
            i++;
            continue;
          }

          // Unlocks the square and places the eliminated player on it so state 35 auctions it;
          // auctionReturnState 58 lets state 39 come back here for the next square. With none
          // left, play resumes at bankruptReturnState.
          lot.setLocked(false);
          currentPlayer = eliminatedPlayer;
          currentPlayer.advancePosition(i - currentPlayer.getPosition());
          auctionReturnState = 58;
          setState(35);
          break;
        }

        if (i == 40)
        {
          currentPlayer = eliminatedPlayer;
          setState(bankruptReturnState);
        }
        break;
      }

      case 59:
        GameMidlet.showText(152);
        break;

      case 60:
        GameMidlet.showText(153);

        engine.shiftMessages(-154, 48);
        engine.shiftMessages(155, 49);
        break;

      case 61:
        GameMidlet.showText(156);

        engine.shiftMessages(-157, 50);
        engine.shiftMessages(158, 51);
        engine.shiftMessages(159, 52);
        break;

      case 62:
        // Minute picker for a timed game, showing bid as the minute count.
        engine.shiftMessages(-35, 26);

        messageArgs[0] = String.valueOf(bid);

        GameMidlet.showText(160);
        break;

      case 63:
        // bid keeps the debt as it was at entry; run case 63 pauses only while the debt still
        // equals it.
        bid = currentPlayer.getSteps();
        break;

      case 64:
        GameMidlet.showText(164);
        break;

      case 65:
        engine.resetPosition();
        GameMidlet.showText(166);
        break;

      case 66:
        engine.shiftMessages(-167, 54);
        engine.shiftMessages(207, 68);
        engine.shiftMessages(165, 53);
        engine.shiftMessages(168, 55);
        break;

      case 67:
        GameMidlet.showText(170);
        engine.shiftMessages(-11, 58);
        engine.shiftMessages(10, 57);
        break;

      case 68:
        GameMidlet.showText(173);
        break;

      case 69:
        GameMidlet.showText(174);
        engine.resetPosition();
        break;

      case 70:
        GameMidlet.showText(183);
        break;

      case 71:
        engine.requestRepaint();
        pres_keyInt = 0;
        break;

      case 75:
        GameMidlet.showText(211);
        goPaid = false;
        break;

      case 77:
      {
        int others = -1;
        for (int i = 0; i < 8; i++)
           if (players[i] != null)
              others++;

        // others counts every non-null seat except the current one, eliminated players included.
        // For example, four seats and a Deck.eachPlayerAmount of 50 give a total of 150, paid as three
        // payments of 50 through state 78.
        int total = others * Deck.eachPlayerAmount;
        currentPlayer.attach(currentPlayer, total);

        // Not bankrupt, and either human or a computer whose worth covers total, means the
        // payments can go ahead. With enough cash, text 212 and returnState 78 make run case 77
        // start them once the player is ready. Otherwise the debt-screen choices are offered with
        // returnState 0. Anyone else goes bankrupt at 40.
        if (!mustGoBankrupt() && (currentPlayer.isHuman() || currentPlayer.totalWorth() >= total))
        {
          messageArgs[0] = Unit.formatMoney(Deck.eachPlayerAmount);
          messageArgs[1] = Unit.formatMoney(total);

          if (currentPlayer.getBudget() >= total)
          {
            GameMidlet.showText(212);
            returnState = 78;
            break;
          }

          GameMidlet.showText(213);
          engine.resetPosition();

          if (currentPlayer.getBudget() >= currentPlayer.getSteps())
             engine.shiftMessages(33, 9);
          if (countActiveSquares(currentPlayer) > 0)
             engine.shiftMessages(27, 3);
          if (countSquaresOwnedBy(currentPlayer) > 0 || !communityDeck.isOwner(currentPlayer) || !chanceDeck.isOwner(currentPlayer))
             engine.shiftMessages(28, 4);

          engine.shiftMessages(169, 56);
          engine.shiftMessages(30, 6);

          currentPlayer.setCommand(0);
          returnState = 0;
          break;
        }

        setStateWithReturn(40, 10);
        break;
      }

      // Next payment. The recipient is the seat after the current creditor, skipping empty seats
      // but not selected ones. Example, with m_language USA (run case 78 then keeps the creditor):
      // a payer in seat 1 with seats 0 to 3 filled pays seat 2, then 3, then 0. Reaching the payer
      // again clears the debt and ends at 10.
      case 78:
      {
        int seat;
        for (seat = 0; players[seat] != currentPlayer.getParent(); seat++);

        do
        {
          if (++seat == 8)
             seat = 0;
        }
        while (players[seat] == null);

        if (players[seat] != currentPlayer)
        {
          currentPlayer.attach(players[seat], Deck.eachPlayerAmount);
          // returnState 78 brings each finished payment back here.
          returnState = state;
          break;
        }

        currentPlayer.attach(null, 0);
        setState(10);
        break;
      }

      // Two ways to pay: run case 79 charges a tenth of totalValue(true) for 60, or what square 4
      // computes for 61.
      case 79:
        engine.resetPosition();
        engine.shiftMessages(214, 60);
        engine.shiftMessages(215, 61);

        GameMidlet.showText(216);
        break;

      case 80:
        messageArgs[0] = Unit.formatMoney(currentPlayer.getSteps());

        GameMidlet.showText(217);
        break;

      case 81:
        messageArgs[0] = Integer.toString(players[0].addPending(0));

        GameMidlet.showText(187);
        engine.shiftMessages(-10, 57);
        engine.shiftMessages(11, 58);
        break;

      case 82:
        GameMidlet.showText(189);
        break;

      case 83:
        GameMidlet.showText(190);
        break;

      case 84:
        messageArgs[0] = m_sms_challenge_number;
        messageArgs[1] = Integer.toString(m_sms_challenge_net_worth);
        GameMidlet.showText(191);

        engine.shiftMessages(-10, 57);
        engine.shiftMessages(11, 58);
        break;

      case 85:
        engine.shiftMessages(-198, 63);
        engine.shiftMessages(200, 65);
        engine.shiftMessages(201, 66);
        engine.shiftMessages(202, 67);
        break;

      // Confirmation text for the stored language byte; 203 stays when the byte cannot be read.
      case 86:
      {
        int textId = 203;
        try
        {
          byte language = GameMidlet.GetLanguage();

          if (language == 1)
            textId = 203;
          else if (language == 4)
            textId = 204;
          else if (language == 9)
            textId = 203;
          else if (language == 2)
            textId = 205;
          else if (language == 3)
            textId = 206;
        }
        catch (Exception e)
        { }
        GameMidlet.showText(textId);
        break;
      }

      // Shows the challenge at m_challenge_counter; 89 also offers choices 57 and 58.
      case 88:
        messageArgs[0] = m_challenges[m_challenge_counter].sender;
        messageArgs[1] = Integer.toString(m_challenges[m_challenge_counter].netWorth);
        GameMidlet.showText(195);
        break;

      case 89:
        messageArgs[0] = m_challenges[m_challenge_counter].sender;
        messageArgs[1] = Integer.toString(m_challenges[m_challenge_counter].netWorth);
        GameMidlet.showText(196);
        engine.shiftMessages(-10, 57);
        engine.shiftMessages(11, 58);
        break;

      case 90:
      case 92:
        engine.shiftMessages(-209, 70);
        engine.shiftMessages(210, 71);
        break;

      case 91:
        engine.shiftMessages(-197, 62);
        engine.shiftMessages(208, 69);
        break;

      case 93:
        engine.shiftMessages(-208, 69);
        break;

      default:
        break;
    }

    // A nested setState has already issued its own state, so this runs only when newState is still
    // current.
    if (newState == state && currentPlayer != null)
       currentPlayer.issueCommand(newState);
  }

  /**
   * Blocks the calling thread until paint() has run once after this call, since framePending is
   * cleared only at the end of paint. It busy-waits, so it must never be called from the thread
   * that runs paint.
   */
  public void waitForFrame()
  {
    framePending = true;
    repaint();
    while (framePending);
  }

  /**
   * Shows the canvas and starts gameThread; running is set before the start because run tests it
   * right after loading.
   */
  public void startGame(MIDlet midlet)
  {
    display = Display.getDisplay(midlet);

    display.setCurrent(this);

    gameThread = new Thread(this);

    running = true;
    paused = false;

    gameThread.start();
  }

  /**
   * One-time load on gameThread, paced so the loading and splash screens stay up a minimum time.
   * The language is fixed first, because the string count and the resource holding the strings,
   * deck and square data depend on it. engine's streams are switched to that resource while the
   * decks and squares are built and for image range 39 to 47, then switched back to the main data
   * stream.
   */
  public void loadResources()
  {
    if (!g_is_loaded)
    {
      m_challenges = GameMidlet.GetChallenges();
      engine = new CardView("/D");
      players = new Player2[8];

      loading = true;
      // startPause returns the earliest time the next step may finish; each call also advances
      // bid, the progress that paintLoading draws.
      long next = startPause(System.currentTimeMillis());

      engine.loadImageRange(50, 51);

      DataInputStream fileStream = engine.dataStream;
      InputStream is = engine.resourceStream;

      try
      {
        // If reading the stored byte fails, m_language keeps its current value.
        byte lang = GameMidlet.GetLanguage();

        if (lang == 1)
            GameMidlet.m_language = "ENGLISH";
        else if (lang == 4)
            GameMidlet.m_language = "SPA";
        else if (lang == 9)
            GameMidlet.m_language = "USA";
        else if (lang == 2)
            GameMidlet.m_language = "FRE";
        else if (lang == 3)
            GameMidlet.m_language = "GER";
      }
      catch (Exception ex)
      {
      }

      // The string count is chosen from m_language after the stored language byte is applied.
      int k = 218 - (GameMidlet.m_language.equals("USA") ? 0 : 7);
      strings = new String[k];

      InputStream isx = engine.getClass().getResourceAsStream("/" + GameMidlet.m_language);

      DataInputStream dis = new DataInputStream(isx);

      engine.resourceStream = isx;
      engine.dataStream = dis;

      // One frame per string keeps the loading screen moving.
      for (int j = 0; j < k; j++)
      {
        strings[j] = engine.readString();
        waitForFrame();
      }

      chanceDeck = new Deck(false, engine);
      communityDeck = new Deck(true, engine);
      squares = new Unit[40];

      for (int i = 0; i < 40; i++)
         squares[i] = new Unit(engine);

      engine.resourceStream = is;
      engine.dataStream = fileStream;

      // Two more progress steps; images 0 to 17 load while the last 2 second minimum runs out.
      long until = startPause(startPause(next));
      engine.loadIcons();

      engine.loadImageRange(0, 17);

      while (until > System.currentTimeMillis());

      loading = false;

      waitForFrame();

      // The splash after loading lasts at least 2 seconds, during which the remaining images load.
      long splashEnd = System.currentTimeMillis() + 2000L;

      engine.loadImageRange(17, 39);

      engine.resourceStream = isx;
      engine.dataStream = dis;

      engine.loadImageRange(39, 47); // loading langs
      engine.resourceStream = is;
      engine.dataStream = fileStream;

      engine.loadImageRange(47, 50);

      while (splashEnd > System.currentTimeMillis());

      engine.closeStream();

      try
      {
        isx.close();
      }
      catch (Exception ex)
      {
      }

      g_is_loaded = true;

      houses = 32;
      hotels = 12;

      m_media_players = new Player[10]; // -- load 10 midis

      try
      {
        m_media_players[0] = Manager.createPlayer(this.getClass().getResourceAsStream("Theme.mid"), "audio/midi");
        m_media_players[1] = Manager.createPlayer(this.getClass().getResourceAsStream("Chance.mid"), "audio/midi");
        m_media_players[2] = Manager.createPlayer(this.getClass().getResourceAsStream("DiceRoll.mid"), "audio/midi");
        m_media_players[3] = Manager.createPlayer(this.getClass().getResourceAsStream("Generic.mid"), "audio/midi");
        m_media_players[4] = Manager.createPlayer(this.getClass().getResourceAsStream("Go.mid"), "audio/midi");
        m_media_players[5] = Manager.createPlayer(this.getClass().getResourceAsStream("Jail.mid"), "audio/midi");
        m_media_players[6] = Manager.createPlayer(this.getClass().getResourceAsStream("Move.mid"), "audio/midi");
        m_media_players[7] = Manager.createPlayer(this.getClass().getResourceAsStream("Occupied.mid"), "audio/midi");
        m_media_players[8] = Manager.createPlayer(this.getClass().getResourceAsStream("Vacant.mid"), "audio/midi");
        m_media_players[9] = Manager.createPlayer(this.getClass().getResourceAsStream("Win.mid"), "audio/midi");
      }
      catch (Exception ex)
      {
      }

      try
      {
        // Every player is realized up front, so play_sound only needs prefetch and start.
        for (int j = 0; j < m_media_players.length; j++)
           m_media_players[j].realize();
      }
      catch (MediaException ex)
      {
        System.out.println("FAILED: exception for realize: " + ex.toString());
      }

      // Theme music, sound id 0, loops from the end of loading.
      loop_sound(0);

      // START SMS //
      String[] smsPorts = PushRegistry.listConnections(true);
      if (smsPorts.length > 0)
      {
        Exception e = null;
        Message msg = null;
        MessageConnection mc = null;
        try
        {
          // -- receive the last SMS message
          mc = (MessageConnection) Connector.open(smsPorts[0]);
          msg = mc.receive();
        }
        catch (Exception ex)
        {
          e = ex;
        }
        if (mc != null)
        {
          try
          {
            mc.close();
          }
          catch (Exception ex2)
          {
          }
        }

        if (e == null && msg != null)
        {
          String payload = ((TextMessage) msg).getPayloadText();
          String address = msg.getAddress();

          m_sms_challenge_number = address.substring(6, address.lastIndexOf(':'));

          try
          {
            // A payload that is not a number sends play to 59 instead of the challenge screen 84.
            m_sms_challenge_net_worth = Integer.valueOf(payload);
          }
          catch (Exception ex)
          {
            e = ex;
          }
          if (e == null)
             GameMidlet.handleState(84);
          else
             GameMidlet.handleState(59);
        }
      }
      else
      {
        GameMidlet.handleState(59);
      }
      // END SMS //
      try
      {
        engine.dataStream.close();
      }
      catch (Exception ex)
      {
      }
    }
    else
    {
      // Later calls only resume engine.
      engine.resume();
    }
  }

  /**
   * Name entry of up to 10 characters with OK and CANCEL; commandAction handles the answer while
   * state is 51.
   */
  public void showNamePrompt()
  {
    TextBox t = new TextBox(strings[12], "", 10, 0);
    t.addCommand(new Command(strings[35], Command.OK, 0));
    t.addCommand(new Command(strings[34], Command.CANCEL, 0));
    display.setCurrent(t);
    t.setCommandListener(this);
  }

  /**
   * Phone number entry of up to 20 characters; commandAction handles the answer while state is 81.
   */
  public void get_phone_number()
  {
    // -- display a text box where user can enter phone number
    TextBox t = new TextBox(strings[188], "", 20, TextField.PHONENUMBER);
    t.addCommand(new Command(strings[35], Command.OK, 0));
    t.addCommand(new Command(strings[34], Command.CANCEL, 0));
    display.setCurrent(t);
    t.setCommandListener(this);
  }

  /**
   * Starts sound which_sound once or, with loop, endlessly (loop count -1). A new id stops and
   * frees the previous sound and prefetches the new one. Asking for the sound already loaded
   * rewinds it to 0 if it is still playing. Ids of 10 and above, and any id while sound is off,
   * are ignored. m_last_sound_id changes only after start succeeds.
   */
  public void play_sound(int which_sound, boolean loop)
  {
    if (!m_sound_enabled || which_sound >= 10)
       return;

    if (which_sound != m_last_sound_id)
    {
      this.stop_sound();

      try
      {
        m_media_players[which_sound].prefetch();
      }
      catch (MediaException ex)
      {
        System.out.println("FAILED: exception for prefetch: " + ex.toString());
      }
    }
    else
    {
      if (m_media_players[which_sound].getState() == Player.STARTED)
      {
        try
        {
          m_media_players[which_sound].stop();
          m_media_players[which_sound].setMediaTime(0);
        }
        catch (MediaException ex)
        {
          System.out.println("FAILED: exception for stop: " + ex.toString());
        }
      }
    }
    try
    {
      if (!loop)
          m_media_players[which_sound].setLoopCount(1);
      else
          m_media_players[which_sound].setLoopCount(-1);

      m_media_players[which_sound].start();
      m_last_sound_id = which_sound;
    }
    catch (MediaException ex)
    {
      System.out.println("FAILED: exception for start: " + ex.toString());
    }
  }

  /**
   * stop leaves a started player PREFETCHED, so the second test also catches it and deallocate
   * frees its resources; with -1 nothing is loaded and nothing is done.
   */
  public void stop_sound()
  {
    if (m_last_sound_id == -1) return;

    if (m_media_players[m_last_sound_id].getState() == Player.STARTED)
    {
      try
      {
        m_media_players[m_last_sound_id].stop();
      }
      catch (MediaException ex)
      {
        System.out.println("FAILED: exception for stop: " + ex.toString());
      }
    }
    if (m_media_players[m_last_sound_id].getState() == Player.PREFETCHED)
    {
      m_media_players[m_last_sound_id].deallocate();
    }
    m_last_sound_id = -1;
  }

  public void play_sound(int which_sound)
  {
    play_sound(which_sound, false);
  }

  public void loop_sound(int which_sound)
  {
    play_sound(which_sound, true);
  }

  /**
   * Sends message as a text SMS to phone_number, which may carry a :port suffix. The connection is
   * closed in every case before the first error is rethrown to the caller.
   */
  public void send_sms(String phone_number, String message) throws Exception
  {
    // -- send SMS message to number
    Exception e = null;
    MessageConnection mc = null;
    try
    {
      mc = (MessageConnection) Connector.open("sms://" + phone_number);

      if (mc == null)
      {
        throw new RuntimeException("SMS Sending failed.");
      }

      Message msg = mc.newMessage(MessageConnection.TEXT_MESSAGE);
      ((TextMessage) msg).setPayloadText(message);

      mc.send(msg);
    }
    catch (Exception ex)
    {
      e = ex;
    }
    if (mc != null)
    {
      try
      {
        mc.close();
      }
      catch (Exception ex2)
      {
      }
    }

    if (e != null)
        throw e;
  }

  /**
   * Answers the two text boxes; command types 3 and 4 are Command.CANCEL and Command.OK. In state
   * 51, OK with a non-empty name goes to 52 (token choice), and anything else goes back to 51. In
   * state 81, OK sends players[0]'s final score to the number on port 60701, going to 83 on
   * success and 82 on failure or an empty number. Both paths end by unpausing and showing the
   * canvas.
   */
  public void commandAction(Command c, Displayable d)
  {
    if (state == 51)
    {
      switch (c.getCommandType())
      {
        case 3:
          GameMidlet.handleState(51);
          break;
        case 4:
          playerName = ((TextBox) d).getString();
          if (playerName.length() != 0)
          {
             GameMidlet.handleState(52);
             break;
          }
          GameMidlet.handleState(51);
          break;
        default :
          break;
      }
    }
    else if (state == 81)
    {
      switch (c.getCommandType())
      {
        case 3:
          GameMidlet.handleState(81);
          break;

        case 4:
        {
          String phone_number = ((TextBox) d).getString();

          if (!phone_number.equals(""))
          {
            try
            {
              send_sms(phone_number + ":60701", Integer
                  .toString(players[0].addPending(0)));
            }
            catch (Exception e)
            {
              paused = false;
              GameMidlet.handleState(82);
              break;
            }
            paused = false;
            GameMidlet.handleState(83);
            break;
          }

          GameMidlet.handleState(82);
          break;
        }

        default :
          break;
      }
    }
    paused = false;
    display.setCurrent(this);
  }

  /**
   * One loading step: advance the loading animation and the progress count in bid, busy-wait until
   * until, wait for one frame, and return now plus 2 seconds as the next step's deadline.
   */
  public long startPause(long until)
  {
    engine.advanceLoading();
    bid++;

    while (until > System.currentTimeMillis());

    waitForFrame();

    return System.currentTimeMillis() + 2000L;
  }

  public void onIdle()
  {
  }

  /**
   * Hiding the canvas pauses the game and stops the music; run then only repaints until key 50
   * unpauses.
   */
  public void hideNotify()
  {
    paused = true;
    this.stop_sound();
  }

  /**
   * Game loop. After loading, each pass handles the current state once, reading the player's
   * command or pres_keyInt, and usually ends by requesting the next state from GameMidlet. choice
   * records the menu item confirmed in this pass.
   */
  public void run()
  {
    loadResources();

    long lastTime = System.currentTimeMillis();

    while (running)
    {
      try
      {
        if (isShown() && !paused)
        {
          long now = System.currentTimeMillis();
          // Measured from the last active pass, because paused passes keep resetting lastTime.
          long elapsed = now - lastTime;
          lastTime = now;

          if (timeLeft > 0L)
             timeLeft -= elapsed;

          // side of the trade currently selected
          Player2 tradeSide = engine.isFirstSideSelected() ? exchPlayer : exchTarget;

          // Start of the selected side's offer in command_queue.
          int tradeBase = engine.isFirstSideSelected() ? 0 : 64;

          // Holds for every state: command 35 shows the amount owed as a toast while a debt
          // exists, and command 42 shows the currency text; both consume the command.
          if (currentPlayer != null && currentPlayer.isHuman())
          {
            switch (currentPlayer.chooseAction())
            {
              case 35:
                if (currentPlayer.getSteps() != 0)
                {
                  engine.setToast(strings[80] + " "
                      + Unit.formatMoney(currentPlayer.getSteps()));

                  currentPlayer.resetCommand();
                }
                break;

              case 42:
                engine.setToast(strings[79] + " "
                    + Unit.formatCurrency());

                currentPlayer.resetCommand();
                break;

              default :
                break;
            }
          }

          int choice = -1;

          stateSwitch:
          switch (state)
          {
            // The first occupied seat becomes current, and runFrame(4, 0) starts the first turn.
            case 2:
              currentPlayerIndex = 0;
              while (players[currentPlayerIndex] == null)
                 currentPlayerIndex++;
              currentPlayer = players[currentPlayerIndex];

              GameMidlet.runFrame(4, 0);
              break;

            // Choices from setState case 3. 0 rolls in state 5, continuing at 18 for isFlying
            // players and at 6 otherwise. 1 spends a card and 2 pays the fee. 3, 4, 5, 6 and 23
            // open the sell, trade, build, grid and unlock screens, returning to 3. 68 to 71
            // handle the option screens and the sound switch.
            case 3:
            case 92:
            case 93:
            {
              int key = engine.processKey(currentPlayer.chooseAction());

              if (engine.handleScrollKey(key) == 50)
              {
                choice = engine.getCurrentCount();
                switch (choice)
                {
                  case 0:
                    GameMidlet.runFrame(5, currentPlayer.isFlying() ? 18 : 6);
                    break;

                  case 1:
                    // The card goes back to whichever deck the player holds it from, the community
                    // deck first if both are held.
                    if (communityDeck.isOwner(currentPlayer))
                        communityDeck.clearOwner();
                    else
                        chanceDeck.clearOwner();
                    currentPlayer.setRollable(false);

                    GameMidlet.handleState(22);
                    break;

                  case 2:
                    currentPlayer.setRollable(false);
                    currentPlayer.attach(null, Integer.parseInt(strings[78]));

                    GameMidlet.runFrame(63, 22);
                    break;

                  case 3:
                    GameMidlet.runFrame(21, 3);
                    break;

                  case 4:
                    GameMidlet.runFrame(43, 3);
                    break;

                  case 5:
                    GameMidlet.runFrame(27, 3);
                    break;

                  case 6:
                    GameMidlet.runFrame(34, 3);
                    break;

                  case 23:
                    GameMidlet.runFrame(28, 3);
                    break;

                  case 56:
                    GameMidlet.runFrame(67, state);
                    break;

                  case 68:
                    GameMidlet.handleState(93);
                    break;

                  case 69:
                    GameMidlet.handleState(92);
                    break;

                  case 70:
                    m_sound_enabled = true; // -- turn sound ON.
                    GameMidlet.handleState(3);
                    break;

                  case 71:
                    this.stop_sound(); // immediately stop all music
                    m_sound_enabled = false; // -- turn sound OFF.
                    GameMidlet.handleState(3);
                    break;

                  default :
                    break;
                }
              }
              break;
            }

            // A timed game ends here once timeLeft runs out. On a turn's first pass returnState
            // becomes 1 and, while autoSavePending, Unit.save runs; a non-zero result shows state
            // 70. Otherwise it falls through to 17's step of waiting for the player.
            case 4:
              if (gameType == 52 && timeLeft <= 0L)
              {
                GameMidlet.handleState(42);
                break;
              }

              if (returnState == 0)
              {
                returnState = 1;

                if (autoSavePending && (slot_int = Unit.save(this)) != 0)
                {
                  GameMidlet.handleState(70);
                  autoSavePending = false;
                  break;
                }
              }

            case 17:
              engine.handleNavEntity(currentPlayer);

              if (currentPlayer.isReady())
                 GameMidlet.handleState(3);
              break;

            // While die1 is -1, the roll sound plays and both dice are drawn once the player is
            // ready. After a 2 second look at the result, a third double in a row goes to 15, and
            // anything else goes to returnState.
            case 5:
              if (die1 == -1)
              {
                if (m_media_players[2].getState() != Player.STARTED)
                   this.play_sound(2);

                if (currentPlayer.isReady())
                {
                  this.stop_sound();

                  die1 = engine.nextRandom() % 6 + 1;
                  die2 = engine.nextRandom() % 6 + 1;
                }
                break;
              }

              Thread.sleep(2000L);

              if (die1 == die2 && ++doubles_count == 3)
              {
                GameMidlet.runFrame(15, 0);
                break;
              }
              GameMidlet.runFrame(returnState, 0);
              break;

            case 6:
              GameMidlet.handleState(7);
              break;

            // Target angle of square p is p*40 + ((p+9)/10)*36, plus 38 for a corner (p % 10 == 0)
            // or 20 otherwise. Examples: p 0 gives 38, p 5 gives 200+36+20 = 256, p 10 gives
            // 400+36+38 = 474, and p 11 gives 440+72+20 = 532.
            case 7:
            case 19:
            case 72:
            case 74:
            {
              // token reached the square the player is standing on
              if (currentPlayer.getAngle() == currentPlayer.getPosition() * 40
                  + (currentPlayer.getPosition() + 9) / 10 * 36
                  + (currentPlayer.getPosition() % 10 == 0 ? 38 : 20))
              {
                Thread.sleep(2000L);

                // When m_language is USA, landing on another player's square goes to 73, or to 75
                // when the move came from 74; every other landing goes to 9.
                if (GameMidlet.m_language.equals("USA"))
                {
                  if (MonopolyCanvas.squares[currentPlayer.getPosition()].getOwner() != null
                      && MonopolyCanvas.squares[currentPlayer.getPosition()].getOwner() != currentPlayer)
                  {
                    if (state == 74)
                    {
                      GameMidlet.handleState(75);
                      break;
                    }
                    GameMidlet.handleState(73);
                    break;
                  }
                  GameMidlet.handleState(9);
                  break;
                }
                GameMidlet.handleState(9);
                break;
              }

              // At most 32 angle steps per pass, stopping early at the target or at the Go
              // payment.
              for (int step = 0; step < 32; step++)
              {
                currentPlayer.rotateAngle((slot_int & 1) == 0 ? 1 : -1);

                // The step sound plays once for each new property index the token enters.
                int property = engine.get_property_num(currentPlayer.getAngle());
                if (property != currentPlayer.m_last_property_position)
                {
                  currentPlayer.m_last_property_position = property;

                  this.play_sound(6);
                }

                // Angle 38 is where the formula above puts square 0. Crossing it pays once per
                // move unless goPaid was already set on entry.
                if (!goPaid && currentPlayer.getAngle() == 38)
                {
                  GameMidlet.handleState(8);

                  this.play_sound(4);

                  break;
                }

                if (currentPlayer.getAngle() == currentPlayer.getPosition() * 40
                    + (currentPlayer.getPosition() + 9) / 10 * 36
                    + (currentPlayer.getPosition() % 10 == 0 ? 38 : 20))
                   break;
              }
              break;
            }

            case 8:
              if (System.currentTimeMillis() >= goDeadline)
              {
                engine.requestRepaint();
                // Assigned directly instead of through setState. Re-running case 7's entry would
                // reset slot_int (the direction) and goPaid, and the Go payment would then
                // repeat.
                state = 7;
              }
              break;

            case 9:
            case 73:
            {
              // Plays a sound that depends on the square's action code, then runs that action with
              // the square's bonus as its argument.
              Unit square = MonopolyCanvas.squares[currentPlayer.getPosition()];

              int action = square.getActionCode(currentPlayer);

              if (action == 13) // new property
                 this.play_sound(1);
              else if (action == 14) // occupied property
                 this.play_sound(1);
              else if (action != 79 && action != 20)
              {
                if (action == 11) // Go
                   this.play_sound(8);
              }
              else // jail
                this.play_sound(7);

              GameMidlet.runFrame(square.getActionCode(currentPlayer), square.getBonus());
              break;
            }

            // End of a move. A double gives the same player another roll through 17 unless it has
            // gone bankrupt; otherwise the next turn starts.
            case 10:
              if (die1 == die2 && !currentPlayer.isSelected())
              {
                GameMidlet.handleState(17);
                break;
              }
              GameMidlet.runFrame(4, 0);
              break;

            // Choice 7 pays the price, takes the square and shows it through 16, returning to 10;
            // choice 8 auctions it with 10 as the return state.
            case 11:
            {
              int key = engine.handleNavEntity(currentPlayer);

              if (engine.processKey(key) == 50)
              {
                choice = engine.getCurrentCount();
                switch (choice)
                {
                  case 3:
                    GameMidlet.runFrame(21, 11);
                    break;

                  case 4:
                    GameMidlet.runFrame(43, 11);
                    break;

                  case 7:
                    currentPlayer.addBudget(-MonopolyCanvas.squares[currentPlayer.getPosition()].getCost());
                    MonopolyCanvas.squares[currentPlayer.getPosition()].setOwner(currentPlayer);
                    GameMidlet.runFrame(16, 10);
                    break;

                  case 8:
                    auctionReturnState = 10;
                    GameMidlet.handleState(35);
                    break;

                  default :
                    break;
                }
              }
              break;
            }

            // Choice 9 pays through 63, returning to 10 from 12 or resuming the move at 6 from 24;
            // the other choices open their screens with this state as the return.
            case 12:
            case 24:
            {
              int key = engine.processKey(currentPlayer.chooseAction());

              if (engine.handleScrollKey(key) == 50)
              {
                choice = engine.getCurrentCount();
                switch (choice)
                {
                  case 3:
                    GameMidlet.runFrame(21, state);
                    break;
                  case 4:
                    GameMidlet.runFrame(43, state);
                    break;
                  case 6:
                    GameMidlet.runFrame(34, state);
                    break;
                  case 9:
                    GameMidlet.runFrame(63, state == 12 ? 10 : 6);
                    break;
                  case 56:
                    GameMidlet.runFrame(67, state);
                    break;
                  default :
                    break;
                }
              }
              break;
            }

            // The card's effect returns the next state and its argument.
            case 13:
              engine.handleNavEntity(currentPlayer);

              if (currentPlayer.isReady())
                 GameMidlet.runFrame(communityDeck.applyEffect(currentPlayer, slot_int),
                     communityDeck.getResult());
              break;

            case 14:
              engine.handleNavEntity(currentPlayer);

              if (currentPlayer.isReady())
                 GameMidlet.runFrame(chanceDeck.applyEffect(currentPlayer, slot_int),
                     chanceDeck.getResult());
              break;

            case 15:
              Thread.sleep(2000L);
              currentPlayer.setRollable(true);
              GameMidlet.runFrame(4, 0);
              break;

            case 16:
              engine.handleNavEntity(currentPlayer);

              if (currentPlayer.isReady())
                 GameMidlet.handleState(returnState);
              break;

            // A double moves the player by the total: die1 takes the sum and die2 becomes 0, so
            // state 10's double test fails and no extra roll follows. Example: 3 and 3 become die1
            // 6 and die2 0.
            case 18:
              Thread.sleep(2000L);
              if (die1 == die2)
              {
                currentPlayer.setRollable(false);
                die1 += die2;
                die2 = 0;

                GameMidlet.handleState(6);
                break;
              }
              GameMidlet.handleState(10);
              break;

            // Waits for the player, except in 20 when slot_int is 0 and there is no creditor. It
            // then goes bankrupt (40), pays through 63 when cash covers the debt (returning to 10
            // from 20 or 6 from 25), or shows 64 before the debt screen 12 or 24.
            case 20:
            case 25:
              engine.handleNavEntity(currentPlayer);

              if (!currentPlayer.isReady()
                  && (state != 20 || slot_int != 0 || currentPlayer.getParent() != null))
                 break;

              if (mustGoBankrupt())
              {
                GameMidlet.runFrame(40, 10);
                break;
              }
              if (currentPlayer.getBudget() >= currentPlayer.getSteps())
              {
                GameMidlet.runFrame(63, state == 20 ? 10 : 6);
                break;
              }

              GameMidlet.runFrame(64, state == 20 ? 12 : 24);
              break;

            // Sell screen, working on the square at findItemIndex; 10 leaves for returnState. 11
            // locks the square for half its cost and 12 sells one house for half of getStat(6). 13
            // sells every house in the group. 14 turns a hotel back into four houses for half of
            // getStat(7), taking those four houses out of the bank pool. 15 does that to every
            // hotel of the group, and 16 clears the whole group.
            case 21:
            {
              int key = engine.processKey(currentPlayer.chooseAction());

              if (engine.handleAction(key, currentPlayer, 1) == 50)
              {
                choice = engine.getCurrentCount();
                int budgetBefore = currentPlayer.getBudget();
                int index = engine.findItemIndex(currentPlayer, 1);
                int housesSold = 0;
                int hotelsSold = 0;
                Unit square = MonopolyCanvas.squares[index];

                switch (choice)
                {
                  case 10:
                    engine.reset(0);
                    GameMidlet.handleState(returnState);
                    break;

                  case 11:
                    square.setLocked(true);
                    currentPlayer.addBudget(square.getCost() / 2);
                    break;

                  case 12:
                    square.addLevel(-1);
                    houses++;
                    housesSold++;
                    currentPlayer.addBudget(square.getStat(6) / 2);
                    break;

                  case 13:
                    // Example: a group at levels 2 and 3 with getStat(6) 100 pays 50*2 + 50*3 =
                    // 250 and returns 5 houses to the bank.
                    for (int i = 0; i < 40; i++)
                    {
                      if (MonopolyCanvas.squares[i].getGroup() == square.getGroup())
                      {
                        currentPlayer.addBudget(MonopolyCanvas.squares[i].getStat(6) / 2
                            * MonopolyCanvas.squares[i].getLevel());

                        houses += MonopolyCanvas.squares[i].getLevel();
                        housesSold += MonopolyCanvas.squares[i].getLevel();

                        MonopolyCanvas.squares[i].addLevel(-MonopolyCanvas.squares[i].getLevel());
                      }
                    }
                    break;

                  case 14:
                    square.addLevel(-1);
                    hotels++;
                    hotelsSold++;
                    houses -= 4;
                    currentPlayer.addBudget(square.getStat(7) / 2);
                    break;

                  case 15:
                    for (int i = 0; i < 40; i++)
                    {
                      if (MonopolyCanvas.squares[i].getGroup() == square.getGroup()
                          && MonopolyCanvas.squares[i].getLevel() == 5)
                      {
                        currentPlayer.addBudget(MonopolyCanvas.squares[i].getStat(7) / 2);
                        MonopolyCanvas.squares[i].addLevel(-1);
                        hotels++;
                        hotelsSold++;
                        houses -= 4;
                      }
                    }
                    break;

                  case 16:
                    for (int i = 0; i < 40; i++)
                    {
                      if (MonopolyCanvas.squares[i].getGroup() == square.getGroup())
                      {
                        if (MonopolyCanvas.squares[i].getLevel() == 5)
                        {
                          currentPlayer.addBudget(MonopolyCanvas.squares[i].getStat(7) / 2);
                          MonopolyCanvas.squares[i].addLevel(-1);
                          hotels++;
                          hotelsSold++;
                          houses -= 4;
                        }

                        currentPlayer.addBudget(MonopolyCanvas.squares[i].getStat(6) / 2
                            * MonopolyCanvas.squares[i].getLevel());

                        houses += MonopolyCanvas.squares[i].getLevel();
                        housesSold += MonopolyCanvas.squares[i].getLevel();

                        MonopolyCanvas.squares[i].addLevel(-MonopolyCanvas.squares[i].getLevel());
                      }
                    }
                    break;

                  default :
                    break;
                }

                // After a sale the message states what was sold and the cash gained, with strings
                // 86 to 89 giving the singular or plural. Then 26 shows it; slot_int keeps this
                // screen's returnState for the way back.
                if (choice != -1 && choice != 10)
                {
                  Unit.showUnitHints(1);

                  engine.selectItem(square, currentPlayer, 1);

                  if (hotelsSold != 0)
                  {
                    messageArgs[0] = String.valueOf(hotelsSold);
                    messageArgs[1] = strings[hotelsSold == 1 ? 88 : 89];
                    if (housesSold != 0)
                    {
                      messageArgs[2] = String.valueOf(housesSold);
                      messageArgs[3] = strings[housesSold == 1 ? 86 : 87];
                      messageArgs[4] = Unit.formatMoney(currentPlayer.getBudget() - budgetBefore);
                      messageArgs[5] = Unit.formatCurrency();

                      GameMidlet.showText(90);
                    }
                    else
                    {
                      messageArgs[2] = Unit.formatMoney(currentPlayer.getBudget() - budgetBefore);
                      messageArgs[3] = Unit.formatCurrency();

                      GameMidlet.showText(85);
                    }
                  }
                  else if (housesSold != 0)
                  {
                    messageArgs[0] = String.valueOf(housesSold);
                    messageArgs[1] = strings[housesSold == 1 ? 86 : 87];
                    messageArgs[2] = Unit.formatMoney(currentPlayer.getBudget() - budgetBefore);
                    messageArgs[3] = Unit.formatCurrency();

                    GameMidlet.showText(85);
                  }
                  else
                  {
                    messageArgs[0] = Unit.formatMoney(currentPlayer.getBudget() - budgetBefore);
                    messageArgs[1] = Unit.formatCurrency();

                    GameMidlet.showText(106);
                  }

                  slot_int = returnState;

                  GameMidlet.runFrame(26, state);
                }
              }
              break;
            }

            case 22:
              Thread.sleep(2000L);
              GameMidlet.handleState(3);
              break;

            case 23:
              engine.handleNavEntity(currentPlayer);

              if (currentPlayer.isReady())
                 GameMidlet.handleState(10);
              break;

            case 26:
              engine.handleNavEntity(currentPlayer);

              if (currentPlayer.isReady())
                 GameMidlet.runFrame(returnState, slot_int);
              break;

            // Build screen, the mirror of 21. 17 unlocks for getStat(9) and 18 adds one house for
            // getStat(6). 19 adds one house on each group square below level 4, and 20 fills the
            // group to level 4. 21 adds a hotel for getStat(7), and 22 brings every group square
            // below level 5 up to a hotel.
            case 27:
            {
              int key = engine.processKey(currentPlayer.chooseAction());

              if (engine.handleAction(key, currentPlayer, 2) == 50)
              {
                choice = engine.getCurrentCount();
                int budgetBefore = currentPlayer.getBudget();
                int index = engine.findItemIndex(currentPlayer, 2);
                int housesBought = 0;
                int hotelsBought = 0;
                Unit square = MonopolyCanvas.squares[index];

                switch (choice)
                {
                  case 10:
                    engine.reset(0);
                    GameMidlet.handleState(returnState);
                    break;

                  case 17:
                    square.setLocked(false);
                    currentPlayer.addBudget(-square.getStat(9));
                    break;

                  case 18:
                    square.addLevel(1);
                    houses--;
                    housesBought++;
                    currentPlayer.addBudget(-square.getStat(6));
                    break;

                  case 19:
                    for (int i = 0; i < 40; i++)
                    {
                      if (MonopolyCanvas.squares[i].getGroup() == square.getGroup()
                          && MonopolyCanvas.squares[i].getLevel() < 4)
                      {
                        MonopolyCanvas.squares[i].addLevel(1);
                        houses--;
                        housesBought++;
                        currentPlayer.addBudget(-MonopolyCanvas.squares[i].getStat(6));
                      }
                    }
                    break;

                  case 20:
                    for (int i = 0; i < 40; i++)
                    {
                      if (MonopolyCanvas.squares[i].getGroup() == square.getGroup())
                      {
                        while (MonopolyCanvas.squares[i].getLevel() < 4)
                        {
                          MonopolyCanvas.squares[i].addLevel(1);
                          houses--;
                          housesBought++;
                          currentPlayer.addBudget(-MonopolyCanvas.squares[i].getStat(6));
                        }
                      }
                    }
                    break;

                  case 21:
                    square.addLevel(1);
                    hotels--;
                    houses += 4;
                    hotelsBought++;
                    currentPlayer.addBudget(-square.getStat(7));
                    break;

                  // Example for 22 on a square at level 2: two houses are bought (pool -2), then
                  // the hotel takes one from the hotel pool and returns 4 houses, so the house
                  // pool ends 2 higher.
                  case 22:
                    for (int i = 0; i < 40; i++)
                    {
                      if (MonopolyCanvas.squares[i].getGroup() == square.getGroup()
                          && MonopolyCanvas.squares[i].getLevel() < 5)
                      {
                        while (MonopolyCanvas.squares[i].getLevel() < 4)
                        {
                          MonopolyCanvas.squares[i].addLevel(1);
                          houses--;
                          housesBought++;
                          currentPlayer.addBudget(-MonopolyCanvas.squares[i].getStat(6));
                        }

                        MonopolyCanvas.squares[i].addLevel(1);
                        hotels--;
                        houses += 4;
                        hotelsBought++;
                        currentPlayer.addBudget(-MonopolyCanvas.squares[i].getStat(7));
                      }
                    }
                    break;

                  default :
                    break;
                }

                if (choice != -1 && choice != 10)
                {
                  Unit.showUnitHints(1);

                  engine.selectItem(square, currentPlayer, 1);

                  if (hotelsBought != 0)
                  {
                    messageArgs[0] = String.valueOf(hotelsBought);
                    messageArgs[1] = strings[hotelsBought == 1 ? 88 : 89];
                    if (housesBought != 0)
                    {
                      messageArgs[2] = String.valueOf(housesBought);
                      messageArgs[3] = strings[housesBought == 1 ? 86 : 87];
                      messageArgs[4] = Unit.formatMoney(budgetBefore - currentPlayer.getBudget());
                      messageArgs[5] = Unit.formatCurrency();

                      GameMidlet.showText(104);
                    }
                    else
                    {
                      messageArgs[2] = Unit.formatMoney(budgetBefore - currentPlayer.getBudget());
                      messageArgs[3] = Unit.formatCurrency();

                      GameMidlet.showText(103);
                    }
                  }
                  else if (housesBought != 0)
                  {
                    messageArgs[0] = String.valueOf(housesBought);
                    messageArgs[1] = strings[housesBought == 1 ? 86 : 87];
                    messageArgs[2] = Unit.formatMoney(budgetBefore - currentPlayer.getBudget());
                    messageArgs[3] = Unit.formatCurrency();

                    GameMidlet.showText(103);
                  }
                  else
                  {
                    messageArgs[0] = Unit.formatMoney(budgetBefore - currentPlayer.getBudget());
                    messageArgs[1] = Unit.formatCurrency();

                    GameMidlet.showText(105);
                  }

                  slot_int = returnState;

                  GameMidlet.runFrame(26, state);
                }
              }
              break;
            }

            // Unlock-only screen: 17 pays getStat(9) and shows the cost through 26.
            case 28:
            {
              int key = engine.processKey(currentPlayer.chooseAction());

              if (engine.handleAction(key, currentPlayer, 6) == 50)
              {
                choice = engine.getCurrentCount();
                int budgetBefore = currentPlayer.getBudget();
                int index = engine.findItemIndex(currentPlayer, 6);
                Unit square = MonopolyCanvas.squares[index];

                switch (choice)
                {
                  case 10:
                    engine.reset(0);
                    GameMidlet.handleState(returnState);
                    break;

                  case 17:
                    square.setLocked(false);
                    currentPlayer.addBudget(-square.getStat(9));

                    messageArgs[0] = Unit.formatMoney(budgetBefore - currentPlayer.getBudget());
                    messageArgs[1] = Unit.formatCurrency();

                    GameMidlet.showText(-105);

                    slot_int = returnState;

                    GameMidlet.runFrame(26, state);
                    break;

                  default :
                    break;
                }

                if (choice != -1 && choice != 10)
                {
                  Unit.showUnitHints(9);
                  engine.selectItem(square, currentPlayer, 1);
                }
              }
              break;
            }

            case 29:
              engine.handleNavEntity(currentPlayer);

              if (currentPlayer.isReady())
                 GameMidlet.runFrame(20, returnState);
              break;

            // 2 pays through 63, returning to 10; 24 draws a community card; 3 and 4 raise money
            // with 30 as the return.
            case 30:
            {
              int key = engine.handleNavEntity(currentPlayer);

              if (engine.processKey(key) == 50)
              {
                choice = engine.getCurrentCount();
                switch (choice)
                {
                  case 2:
                    GameMidlet.runFrame(63, 10);
                    break;
                  case 3:
                    GameMidlet.runFrame(21, 30);
                    break;
                  case 4:
                    GameMidlet.runFrame(43, 30);
                    break;
                  case 24:
                    GameMidlet.handleState(13);
                    break;
                  default :
                    break;
                }
              }
              break;
            }

            // During a collection only selling and trading are offered, both returning to 33.
            case 31:
            case 32:
            case 33:
              if (engine.processKey(currentPlayer.chooseAction()) == 50)
              {
                choice = engine.getCurrentCount();
                switch (choice)
                {
                  case 3:
                    GameMidlet.runFrame(21, 33);
                    break;
                  case 4:
                    GameMidlet.runFrame(43, 33);
                    break;
                  default :
                    break;
                }
              }
              break;

            // Player grid. In trade mode 43, result 56 takes the neighbour in direction slot_int
            // as trade partner. A confirmed choice first updates selectedPlayer. It then either
            // switches the grid mode in slot_int, opens the trade with the neighbour (29), returns
            // (10), or opens the plain grid (6) after saving returnState.
            case 34:
            case 43:
            {
              int key = engine.processKey(currentPlayer.chooseAction());

              int result = engine.handleGridKey(key, slot_int, currentPlayer);
              if (result == 56 && state == 43)
              {
                exchPlayer = currentPlayer;
                exchTarget = engine.findNeighbor(currentPlayer, slot_int);
                GameMidlet.handleState(44);
                break;
              }

              if (result == 50)
              {
                choice = engine.getCurrentCount();
                selectNextPlayer();
                switch (choice)
                {
                  case 6:
                    savedReturnState = returnState;
                    GameMidlet.runFrame(34, state);
                    break;

                  case 10:
                    GameMidlet.handleState(returnState);
                    break;

                  case 23:
                    slot_int = 5;
                    Unit.showPhaseHints();
                    break;

                  case 25:
                    slot_int = 1;
                    Unit.showPhaseHints();
                    break;

                  case 29:
                    exchPlayer = currentPlayer;
                    exchTarget = engine.findNeighbor(currentPlayer, slot_int);
                    GameMidlet.handleState(44);
                    break;

                  case 30:
                    slot_int = 3;
                    Unit.showPhaseHints();
                    break;

                  case 31:
                    slot_int = 2;
                    Unit.showPhaseHints();
                    break;

                  case 32:
                    slot_int = 4;
                    Unit.showPhaseHints();
                    break;

                  case 33:
                    slot_int = 0;
                    Unit.showPhaseHints();
                    break;

                  case 59:
                    slot_int = 7;
                    Unit.showPhaseHints();
                    break;

                  default:
                    break;
                }
              }
              break;
            }

            // 26 opens bid entry one above the top bid, 27 passes, and 28 leaves the auction by
            // clearing this seat's pending limit.
            case 35:
            case 36:
            {
              int key = engine.handleNavEntity(currentPlayer);

              if (engine.processKey(key) == 50)
              {
                choice = engine.getCurrentCount();
                switch (choice)
                {
                  case 26:
                    bid = bid_min + 1;
                    GameMidlet.handleState(38);
                    currentPlayer.resetCommand();
                    break;

                  case 27:
                    GameMidlet.handleState(36);
                    break;

                  case 28:
                    currentPlayer.clearPending();
                    GameMidlet.handleState(36);
                    break;

                  default :
                    break;
                }
              }
              break;
            }

            // A winning bid the player could not pay opens the sell screen, which returns here.
            case 37:
            {
              int key = engine.handleNavEntity(currentPlayer);
              switch (engine.processKey(key))
              {
                case 50:
                  GameMidlet.runFrame(21, 37);
                  break;
                default :
                  break;
              }
              break;
            }

            // 50 makes bid the new top bid. 55 lowers it to no less than bid_min + 1, and 57
            // raises it to no more than the bidder's limit, each step sized by heldKeyStep; 256
            // only redraws. Example: bid 20, bid_min 10 and a step of 10 give min(10, 20 - 11) =
            // 9, so the bid becomes 11.
            case 38:
            {
              int key = engine.handleNavEntity(currentPlayer);
              switch (engine.processKey(key))
              {
                case 50:
                  bid_min = bid;
                  highBidder = currentPlayer;
                  GameMidlet.handleState(36);
                  break;

                case 55:
                  if (bid > bid_min + 1)
                  {
                    bid -= heldKeyStep(bid - (bid_min + 1));
                    GameMidlet.runFrame(38, -1);
                  }
                  break;

                case 57:
                  if (bid < currentPlayer.addPending(0))
                  {
                    bid += heldKeyStep(currentPlayer.addPending(0) - bid);
                    GameMidlet.runFrame(38, -1);
                  }
                  break;

                case 256:
                  GameMidlet.runFrame(38, -1);
                  break;

                default :
                  break;
              }
              break;
            }

            // After the bankruptcy text, game type 51 ends the game, as does a single active
            // player left; otherwise the eliminated player's squares go to auction through 58.
            case 40:
              engine.handleNavEntity(currentPlayer);

              if (currentPlayer.isReady())
              {
                if (gameType == 51)
                {
                  GameMidlet.handleState(42);
                  break;
                }

                int active = 0;
                for (int i = 0; i < 8; i++)
                   if (players[i] != null && !players[i].isSelected())
                      active++;

                if (active == 1)
                {
                  GameMidlet.handleState(42);
                  break;
                }
                GameMidlet.handleState(58);
              }
              break;

            // No choice was possible on the square, so it is auctioned with 10 as the return.
            case 41:
              engine.handleNavEntity(currentPlayer);

              if (currentPlayer.isReady())
              {
                auctionReturnState = 10;
                GameMidlet.handleState(35);
              }
              break;

            // Key 50 on the results compares a human winner's score with the stored challenges
            // (87); a computer winner goes straight to the final board (71).
            case 42:
              engine.handleNav(pres_keyInt);

              if (pres_keyInt == 50)
              {
                pres_keyInt = 0;

                if (players[0].isHuman()) // -- we were playing a human
                {
                  m_challenge_counter = 0;
                  GameMidlet.handleState(87);
                  break;
                }
                GameMidlet.handleState(71);
              }
              break;

            case 44:
            {
              int key = engine.processKey(currentPlayer.chooseAction());

              if (engine.handleTradeKey(key, currentPlayer) == 50)
              {
                choice = engine.getCurrentCount();
                switch (choice)
                {
                  case 6:
                    savedReturnState = returnState;
                    GameMidlet.runFrame(34, state);
                    break;

                  case 10:
                    if (currentPlayer == exchPlayer)
                    {
                      GameMidlet.handleState(43);
                      break;
                    }
                    GameMidlet.handleState(49);
                    currentPlayer = exchPlayer;
                    currentPlayer.resetCommand();
                    break;

                  case 34:
                    GameMidlet.handleState(45);
                    break;

                  case 35:
                    GameMidlet.handleState(46);
                    break;

                  case 36:
                    GameMidlet.handleState(47);
                    break;

                  // Adds a deck card to the selected side's offer: community (0) if that side
                  // holds it, otherwise chance (1). If a card entry already exists, the new entry
                  // is for the other deck. The pair is appended with a new terminator.
                  case 37:
                  {
                    int card = communityDeck.isOwner(tradeSide) ? 0 : 1;
                    int l;
                    for (l = tradeBase; command_queue[l] != 0; l += 2)
                       if (command_queue[l] == 2)
                          card = 1 - command_queue[l + 1];

                    command_queue[l] = 2;
                    command_queue[l + 1] = card;
                    command_queue[l + 2] = 0;

                    exchActive = false;
                    GameMidlet.handleState(44);
                    break;
                  }

                  case 38:
                  {
                    // Removes the first card entry by moving every later pair down one slot,
                    // terminator included.
                    int l;
                    for (l = tradeBase; command_queue[l] != 0
                        && command_queue[l] != 2; l += 2);
                    do
                    {
                      command_queue[l] = command_queue[l + 2];
                      command_queue[l + 1] = command_queue[l + 3];
                      l += 2;
                    }
                    while (command_queue[l] != 0);

                    exchActive = false;
                    GameMidlet.handleState(44);
                    break;
                  }

                  // The first accept passes the screen to the other trader and sets exchActive. An
                  // accept while it is still set applies exchPlayer's offer and then exchTarget's,
                  // and ends at 50.
                  case 39:
                    if (exchActive)
                    {
                      currentPlayer = exchPlayer;
                      applyTrade(0, exchPlayer, exchTarget);
                      applyTrade(64, exchTarget, exchPlayer);
                      GameMidlet.handleState(50);
                      break;
                    }

                    if (currentPlayer == exchPlayer)
                      currentPlayer = exchTarget;
                    else
                      currentPlayer = exchPlayer;
                    GameMidlet.handleState(48);
                    exchActive = true;
                    break;

                  default :
                    break;
                }
              }
              break;
            }

            // 50 confirms and drops the cash entry when it is 0. 55 and 57 move the amount down to
            // 0 or up to the side's budget. Every change clears exchActive, so both sides must
            // accept again.
            case 45:
            {
              int key = engine.handleNavEntity(currentPlayer);

              switch (engine.processKey(key))
              {
                case 50:
                {
                  int l = tradeBase;
                  while (command_queue[l] != 0)
                  {
                    if (command_queue[l] != 3)
                    {
                      l += 2;
                      continue;
                    }
                    if (command_queue[l + 1] == 0)
                    {
                      do
                      {
                        command_queue[l] = command_queue[l + 2];
                        command_queue[l + 1] = command_queue[l + 3];
                        l += 2;
                      }
                      while (command_queue[l] != 0);
                    }
                    break;
                  }

                  GameMidlet.handleState(44);
                  break;
                }

                case 55:
                {
                  exchActive = false;
                  int l = tradeBase;
                  while (command_queue[l] != 0)
                  {
                    if (command_queue[l] == 3)
                    {
                      if (command_queue[l + 1] > 0)
                      {
                        command_queue[l + 1] -= heldKeyStep(command_queue[l + 1]);
                        GameMidlet.runInMode(45, -1, true);
                      }
                      break;
                    }
                    l += 2;
                  }
                  break;
                }

                case 57:
                {
                  exchActive = false;
                  int l = tradeBase;
                  while (command_queue[l] != 0)
                  {
                    if (command_queue[l] == 3)
                    {
                      if (tradeSide.getBudget() > command_queue[l + 1])
                      {
                        command_queue[l + 1] += heldKeyStep(tradeSide.getBudget()
                            - command_queue[l + 1]);
                        GameMidlet.runInMode(45, -1, true);
                      }
                      break;
                    }
                    l += 2;
                  }
                  break;
                }

                case 256:
                  exchActive = false;
                  GameMidlet.runInMode(45, -1, true);
                  break;

                default :
                  break;
              }
              break;
            }

            // 39 appends the chosen square of the selected side as a type 1 entry. Any choice
            // other than 10 and 39 leaves through break stateSwitch, skipping the return to 44.
            case 46:
            {
              int key = engine.handleAction(currentPlayer.chooseAction(), tradeSide, 4);
              int result = engine.processKey(key);

              if (result == 56)
                 currentPlayer.resetCommand();

              if (result == 50)
              {
                choice = engine.getCurrentCount();
                switch (choice)
                {
                  case 10:
                    break;

                  case 39:
                  {
                    exchActive = false;
                    int l;
                    for (l = tradeBase; command_queue[l] != 0; l += 2);
                    command_queue[l + 1] = engine.findItemIndex(tradeSide, 4);
                    command_queue[l] = 1;
                    command_queue[l + 2] = 0;
                    break;
                  }

                  default :
                    break stateSwitch;
                }
                GameMidlet.handleState(44);
              }
              break;
            }

            // 39 removes the type 1 entry for the chosen square by shifting the later pairs down.
            case 47:
            {
              int key = engine.handleAction(currentPlayer.chooseAction(), tradeSide, 5);
              int result = engine.processKey(key);

              if (result == 56)
                 currentPlayer.resetCommand();

              if (result == 50)
              {
                choice = engine.getCurrentCount();
                int index = engine.findItemIndex(tradeSide, 5);
                switch (choice)
                {
                  case 10:
                    break;

                  case 39:
                  {
                    exchActive = false;
                    int l;
                    for (l = tradeBase; command_queue[l] != 0
                        && (command_queue[l] != 1 || command_queue[l + 1] != index); l += 2);
                    do
                    {
                      command_queue[l] = command_queue[l + 2];
                      command_queue[l + 1] = command_queue[l + 3];
                      l += 2;
                    }
                    while (command_queue[l] != 0);
                    break;
                  }

                  default :
                    break stateSwitch;
                }
                GameMidlet.handleState(44);
              }
              break;
            }

            case 48:
              engine.handleNavEntity(currentPlayer);

              if (currentPlayer.isReady())
                 GameMidlet.handleState(44);
              break;

            case 49:
            case 50:
              engine.handleNavEntity(currentPlayer);

              if (currentPlayer.isReady())
                 GameMidlet.handleState(state == 50 ? 56 : 43);
              break;

            // 40 asks for a name, 41 starts with timeLeft taken from the minutes in bid, and 42
            // opens removal. 44 fills the first empty seat with a computer whose name index comes
            // from rollToken over the 20 minus computers free names, stored as rank -1 - index.
            // Example: index 3 gives strings[40] and rank -4, and state 2 later gives that seat a
            // token because its rank is negative.
            case 51:
            {
              int key = engine.processKey(pres_keyInt);
              if (engine.handleNav(key) == 50)
              {
                choice = engine.getCurrentCount();
                switch (choice)
                {
                  case 40:
                    showNamePrompt();
                    break;

                  case 41:
                    timeLeft = bid * 60L * 1000L;
                    GameMidlet.handleState(2);
                    break;

                  case 42:
                    GameMidlet.handleState(54);
                    break;

                  case 44:
                    for (int i = 0; i < 8; i++)
                    {
                      if (players[i] == null)
                      {
                        int nameIndex = rollToken(20 - playerCount + humanCount);
                        players[i] = new Player2(strings[nameIndex + 37], -1 - nameIndex, true);
                        playerCount++;

                        GameMidlet.runFrame(53, i);
                        break;
                      }
                    }
                    break;

                  default:
                    break;
                }
              }
              break;
            }

            // A picked token fills the first empty seat with a human whose rank is choice - 100,
            // and the seat index goes on to 53; 10 returns to the lobby.
            case 52:
            {
              int result = engine.processKey(pres_keyInt);
              pres_keyInt = 0;

              if (result == 50)
              {
                choice = engine.getCurrentCount();
                if (choice != -1)
                {
                  if (choice != 10)
                  {
                    int seat;
                    for (seat = 0; seat < 8; seat++)
                    {
                      if (players[seat] == null)
                      {
                        players[seat] = new Player2(playerName, choice - 100, false);
                        break;
                      }
                    }

                    humanCount++;
                    playerCount++;

                    GameMidlet.runFrame(53, seat);
                    break;
                  }
                  GameMidlet.handleState(51);
                }
              }
              break;
            }

            case 53:
              if (engine.handleNav(pres_keyInt) == 50)
                 GameMidlet.handleState(51);
              break;

            // The grid is anchored on the first occupied seat, or seat 7. 45 removes the neighbour
            // in direction slot_int: a human lowers humanCount, and a computer frees its name bit.
            case 54:
            {
              int first;
              for (first = 0; players[first] == null && first != 7; first++);

              int key = engine.handleGridKey(pres_keyInt, slot_int, players[first]);
              int result = engine.processKey(key);

              pres_keyInt = 0;

              if (result == 50)
              {
                choice = engine.getCurrentCount();
                switch (choice)
                {
                  case 10:
                    GameMidlet.handleState(51);
                    break;

                  case 45:
                  {
                    Player2 removed = engine.findNeighbor(players[first], slot_int);

                    if (removed.isHuman())
                        humanCount--;
                    else
                    {
                      int rank = removed.getRank();
                      // Frees the name slot. -1 - rank is evaluated before the shift, so rank -4
                      // clears bit 3.
                      seat_assgn_bitset &= ~(1 << -1 - rank);
                    }

                    playerCount--;

                    int seat;
                    for (seat = 0; players[seat] != removed; seat++);
                    playerName = removed.describe();
                    players[seat] = null;

                    GameMidlet.handleState(55);
                    break;
                  }

                  default :
                    break;
                }
              }
              break;
            }

            case 55:
              if (engine.handleNav(pres_keyInt) == 50)
                 GameMidlet.handleState(54);
              break;

            // 3 opens the sell screen after saving returnState, 46 pays getStat(8) and unlocks,
            // and 47 keeps the square locked. After 46 or 47 the highlight is cleared and the
            // state is re-entered to find the next square.
            case 56:
            case 57:
            {
              int key = engine.handleNavEntity(currentPlayer);

              if (engine.processKey(key) == 50)
              {
                choice = engine.getCurrentCount();
                switch (choice)
                {
                  case 3:
                    savedReturnState = returnState;
                    GameMidlet.runFrame(21, state);
                    break stateSwitch;

                  case 46:
                    currentPlayer.addBudget(-MonopolyCanvas.squares[bid_min].getStat(8));
                    MonopolyCanvas.squares[bid_min].setLocked(false);
                    break;

                  case 47:
                    break;

                  default :
                    break stateSwitch;
                }

                MonopolyCanvas.squares[bid_min].setHighlighted(false);
                GameMidlet.handleState(state);
              }
              break;
            }

            // Keys 53 and 48 stay in pres_keyInt; any other key is used up. On 50, state 65
            // returns. State 59 stops the music and goes to 60 when Unit.probeStore is true, to 85
            // for a language choice when GetLanguage throws, and otherwise to 66.
            case 59:
            case 65:
            {
              int result = engine.handleNav(pres_keyInt);

              if (pres_keyInt != 53 && pres_keyInt != 48)
              {
                pres_keyInt = 0;

                if (result == 50)
                {
                  if (state == 65)
                  {
                    GameMidlet.handleState(returnState);
                    break;
                  }

                  this.stop_sound(); // immediately stop all music

                  if (Unit.probeStore())
                  {
                    GameMidlet.handleState(60);
                    break;
                  }

                  try
                  {
                    GameMidlet.GetLanguage();

                    if (state == 59)
                    {
                      GameMidlet.handleState(66);
                      break;
                    }
                    GameMidlet.handleState(59);
                  } // -- no language saved yet
                  catch (Exception ex)
                  {
                    GameMidlet.handleState(85);
                  }
                }
              }
              break;
            }

            // One handler serves all these menu screens, because choice ids are unique across
            // them.
            case 60:
            case 61:
            case 66:
            case 85:
            case 90:
            case 91:
            {
              int key = engine.handleNav(pres_keyInt);
              int result = engine.processKey(key);

              if (pres_keyInt != 53 && pres_keyInt != 48)
                 pres_keyInt = 0;

              if (result == 50)
              {
                choice = engine.getCurrentCount();
                switch (choice)
                {
                  case 48:
                    GameMidlet.handleState(69);
                    break;

                  case 49:
                    GameMidlet.handleState(66);
                    break;

                  case 50:
                  case 51:
                    // 50 and 51 set the game type and open the lobby; 52 also sets 30 minutes and
                    // opens the minute picker 62.
                    gameType = choice;
                    GameMidlet.handleState(51);
                    break;

                  case 52:
                    gameType = choice;
                    bid = 30;
                    GameMidlet.handleState(62);
                    break;

                  case 53:
                    GameMidlet.runFrame(65, state);
                    break;

                  case 54:
                    GameMidlet.handleState(61);
                    break;

                  case 55:
                    running = false;
                    GameMidlet.quit();
                    break;

                  case 62:
                    GameMidlet.handleState(85);
                    break;

                  case 63:
                    // Each language choice stores its byte, and 86 then confirms it.
                    GameMidlet.WriteLanguageRecord((byte) 1);
                    GameMidlet.handleState(86);
                    break;

                  case 64:
                    GameMidlet.WriteLanguageRecord((byte) 9);
                    GameMidlet.handleState(86);
                    break;

                  case 65:
                    GameMidlet.WriteLanguageRecord((byte) 4);
                    GameMidlet.handleState(86);
                    break;

                  case 66:
                    GameMidlet.WriteLanguageRecord((byte) 2);
                    GameMidlet.handleState(86);
                    break;

                  case 67:
                    GameMidlet.WriteLanguageRecord((byte) 3);
                    GameMidlet.handleState(86);
                    break;

                  case 68:
                    GameMidlet.handleState(91);
                    break;

                  case 69:
                    GameMidlet.handleState(90);
                    break;

                  case 70:
                    m_sound_enabled = true; // -- turn sound ON.
                    GameMidlet.handleState(66);
                    break;

                  case 71:
                    this.stop_sound(); // immediately stop all music
                    m_sound_enabled = false; // -- turn sound OFF.
                    GameMidlet.handleState(66);
                    break;

                  default :
                    break;
                }
              }
              break;
            }

            // Minutes stay within 15 to 600, changed by heldKeyStep. Keys 53, 48, 57 and 55 stay
            // in pres_keyInt, so a held key keeps acting on every pass.
            case 62:
            {
              int key = engine.handleNav(pres_keyInt);

              switch (engine.processKey(key))
              {
                case 50:
                  GameMidlet.handleState(51);
                  break;

                case 55:
                  if (bid > 15)
                  {
                    bid -= heldKeyStep(bid - 15);

                    GameMidlet.runFrame(62, -1);
                  }
                  break;

                case 57:
                  if (bid < 600)
                  {
                    bid += heldKeyStep(600 - bid);

                    GameMidlet.runFrame(62, -1);
                  }
                  break;

                default :
                  break;
              }

              if (pres_keyInt != 53 && pres_keyInt != 48
                  && pres_keyInt != 57 && pres_keyInt != 55)
                 pres_keyInt = 0;
              break;
            }

            case 63:
              // On the first pass of 63 the debt is still whole, so play pauses 1.5 seconds before
              // falling into the payment loop shared with 78.
              if (bid == currentPlayer.getSteps())
                 Thread.sleep(1500L);

            case 78:
            {
              // Paid off: after 1.5 seconds the debt link is cleared, except in 78 when m_language
              // is USA, where the creditor is still needed to find the next recipient. Play then
              // goes to returnState.
              if (currentPlayer.getSteps() == 0)
              {
                Thread.sleep(1500L);

                if (GameMidlet.m_language.equals("USA"))
                {
                  if (state != 78)
                     currentPlayer.attach(null, 0);
                }
                else
                   currentPlayer.attach(null, 0);

                GameMidlet.handleState(returnState);
                break;
              }

              // pay the debt off in growing steps
              int owed = currentPlayer.getSteps();
              int step;
              // Step per pass by what is still owed: above 500 pays 500, above 50 pays 50, above 5
              // pays 5, otherwise 1. Example: 620 is paid as 500, 50, 50, 5, 5, 5 and then five
              // steps of 1, eleven passes in all.
              if (owed > 5)
                 step = 5;
              else
                 step = 1;

              if (owed > 50)
              {
                step = 50;
                if (owed > 500)
                   step = 500;
              }

              // Each step goes to the creditor, if there is one.
              if (currentPlayer.getParent() != null)
                currentPlayer.getParent().addBudget(step);
              currentPlayer.addBudget(-step);
              currentPlayer.attach(currentPlayer.getParent(), currentPlayer.getSteps() - step);
              break;
            }

            case 64:
              engine.handleNavEntity(currentPlayer);

              if (currentPlayer.isReady())
                 GameMidlet.handleState(returnState);
              break;

            // 57 ends the game and clears the board; 58 goes back.
            case 67:
            {
              int key = engine.handleNavEntity(currentPlayer);

              if (engine.processKey(key) == 50)
              {
                choice = engine.getCurrentCount();
                switch (choice)
                {
                  case 57:
                    clearBoardState(false);
                    break;

                  case 58:
                    GameMidlet.handleState(returnState);
                    break;

                  default :
                    break;
                }
              }
              break;
            }

            case 68:
            {
              int result = engine.processKey(pres_keyInt);
              pres_keyInt = 0;

              if (result != 0)
                 clearBoardState(false);
              break;
            }

            case 69:
              // A load returning 0 resumes play with returnState 1, so state 4 keeps the saved
              // player; any other result shows 68.
              if ((slot_int = Unit.load(this)) == 0)
              {
                GameMidlet.runFrame(4, 1);
                break;
              }
              GameMidlet.handleState(68);
              break;

            case 70:
            {
              int result = engine.processKey(pres_keyInt);
              pres_keyInt = 0;

              if (result != 0)
                 GameMidlet.handleState(4);
              break;
            }

            // 50 leaves the final board and clears it, also releasing Unit's image.
            case 71:
              engine.handleGridKey(pres_keyInt, 3, players[0]);

              if (pres_keyInt == 50)
                 clearBoardState(true);
              break;

            case 75:
              engine.handleNavEntity(currentPlayer);

              if (currentPlayer.isReady())
                 GameMidlet.handleState(76);
              break;

            // Same roll as 5 but without sound or double counting; the result goes to 20, which
            // passes the dice total to computeValue.
            case 76:
              if (die1 == -1)
              {
                if (currentPlayer.isReady())
                {
                  die1 = engine.nextRandom() % 6 + 1;
                  die2 = engine.nextRandom() % 6 + 1;
                }
                break;
              }

              Thread.sleep(2000L);
              GameMidlet.runFrame(20, 0);
              break;

            case 77:
            {
              int key = engine.handleNavEntity(currentPlayer);

              // With enough cash (returnState 78) it waits for the player and starts the first
              // payment; otherwise it offers the raise-money screens with this state as the
              // return.
              if (returnState == 78)
              {
                if (currentPlayer.isReady())
                {
                  // Each payment is Deck.eachPlayerAmount. Case 78 then finds the next recipient.
                  currentPlayer.attach(currentPlayer, Deck.eachPlayerAmount);

                  GameMidlet.handleState(78);
                }
                break;
              }

              if (engine.processKey(key) == 50)
              {
                choice = engine.getCurrentCount();
                switch (choice)
                {
                  case 3:
                    GameMidlet.runFrame(21, state);
                    break;
                  case 4:
                    GameMidlet.runFrame(43, state);
                    break;
                  case 6:
                    GameMidlet.runFrame(34, state);
                    break;
                  case 56:
                    GameMidlet.runFrame(67, state);
                    break;
                  default :
                    break;
                }
              }
              break;
            }

            case 79:
              if (engine.processKey(currentPlayer.chooseAction()) == 50)
              {
                choice = engine.getCurrentCount();
                switch (choice)
                {
                  case 60:
                    currentPlayer.attach(null, currentPlayer.totalValue(true) / 10);
                    break;

                  case 61:
                    currentPlayer.attach(null, MonopolyCanvas.squares[4].computeValue(0, 0));
                    break;

                  default:
                    break;
                }

                GameMidlet.handleState(80);
              }
              break;

            case 80:
              engine.handleNavEntity(currentPlayer);

              if (currentPlayer.isReady())
                 GameMidlet.runFrame(20, -1);
              break;

            // 57 asks for a phone number to send the score to; 58 skips to the final board.
            case 81:
            {
              int key = engine.handleNav(pres_keyInt);

              if (engine.processKey(key) == 50)
              {
                choice = engine.getCurrentCount();
                switch (choice)
                {
                  case 57:
                    get_phone_number();
                    break;

                  case 58:
                    GameMidlet.handleState(71);
                    break;

                  default :
                    break;
                }
              }
              break;
            }

            case 82:
            case 83:
              if (engine.handleNav(pres_keyInt) == 50)
                 GameMidlet.handleState(81);
              break;

            // 57 keeps the challenge in the first free slot. When no slot is free, slot 0 is
            // dropped, CompressChallenges runs and the new challenge goes last. 58 replies with
            // strings[192], the net worth and strings[193]; send errors are ignored.
            case 84:
            {
              int key = engine.handleNav(pres_keyInt);

              if (engine.processKey(key) == 50)
              {
                choice = engine.getCurrentCount();
                switch (choice)
                {
                  case 57:
                  {
                    // save the challenge
                    GameMidlet.Challenge challenge = new GameMidlet.Challenge();
                    challenge.sender = this.m_sms_challenge_number;
                    challenge.netWorth = this.m_sms_challenge_net_worth;

                    boolean success = false;

                    for (int i = 0; i < this.m_challenges.length; i++)
                    {
                      if (this.m_challenges[i] == null)
                      {
                        this.m_challenges[i] = challenge;
                        success = true;
                        break;
                      }
                    }

                    if (!success)
                    {
                      this.m_challenges[0] = null; // -- force oldest to go away
                      GameMidlet.CompressChallenges(this.m_challenges);
                      this.m_challenges[this.m_challenges.length - 1] = challenge;
                    }

                    GameMidlet.WriteChallenges(m_challenges);

                    GameMidlet.handleState(59);
                    break;
                  }

                  case 58:
                    // -- send a message back
                    try
                    {
                      send_sms(m_sms_challenge_number, strings[192]
                          + this.m_sms_challenge_net_worth + strings[193]);
                    }
                    catch (Exception e)
                    {
                    }
                    paused = false;
                    GameMidlet.handleState(59);
                    break;

                  default:
                    break;
                }
              }
              break;
            }

            case 86:
            {
              int result = engine.handleNav(pres_keyInt);

              if (pres_keyInt != 53 && pres_keyInt != 48)
              {
                pres_keyInt = 0;

                if (result == 50)
                   GameMidlet.handleState(66);
              }
              break;
            }

            // Walks the stored challenges from m_challenge_counter, skipping one empty slot per
            // pass. A score above a challenge's net worth goes to 88, otherwise to 89. Past the
            // end, the list is compacted and saved, and the score-sharing screen 81 follows.
            case 87:
              if (m_challenge_counter < m_challenges.length)
              {
                if (m_challenges[m_challenge_counter] != null)
                {
                  if (players[0].addPending(0) > m_challenges[m_challenge_counter].netWorth)
                  {
                    GameMidlet.handleState(88);
                    break;
                  }
                  GameMidlet.handleState(89);
                  break;
                }

                m_challenge_counter++;
                break;
              }

              GameMidlet.CompressChallenges(m_challenges);

              GameMidlet.WriteChallenges(m_challenges);

              GameMidlet.handleState(81);
              break;

            // On 50 the sender is told that its score was beaten, and the challenge is dropped.
            case 88:
              if (engine.handleNav(pres_keyInt) == 50)
              {
                // -- send a beat him message back
                try
                {
                  send_sms(m_challenges[this.m_challenge_counter].sender,
                      strings[192] + m_challenges[m_challenge_counter].netWorth
                          + strings[194]);
                }
                catch (Exception e)
                {
                }

                paused = false;

                m_challenges[this.m_challenge_counter] = null;

                m_challenge_counter++;
                GameMidlet.handleState(87);
              }
              break;

            // 58 drops the challenge and any other choice keeps it; both move on to the next one.
            case 89:
            {
              int key = engine.handleNav(pres_keyInt);

              if (engine.processKey(key) == 50)
              {
                choice = engine.getCurrentCount();
                switch (choice)
                {
                  case 58:
                    m_challenges[this.m_challenge_counter] = null;
                    break;
                  default:
                    break;
                }

                m_challenge_counter++;
                GameMidlet.handleState(87);
              }
              break;
            }

            default:
              break;
          }

          if (running)
          {
            // A choice confirmed in this pass clears every seat's command, so the same key is not
            // acted on again next pass.
            if (choice != -1)
               for (int i = 0; i < 8; i++)
              {
                if (players[i] != null)
                    players[i].resetCommand();
              }

            if (state != 19 && state != 7 || slot_int >> 8 == (slot_int & 255) / 2)
                waitForFrame();

            if (currentPlayer != null)
                currentPlayer.clearMark();
          }
        }
        else
        {
          repaint();

          Thread.sleep(100L);

          lastTime = System.currentTimeMillis();
        }
      }
      catch (Exception e)
      {
      }
    }
  }

  /**
   * Routes a key. While paused only 50 counts, and it unpauses. Key 20 is treated as 50, and 52
   * and 54 only set sideKeyHeld. Other keys go to the current player's command during play and to
   * pres_keyInt on menus.
   */
  public void keyPressed(int keyCode)
  {
    if (paused)
    {
      if (keyCode == 50)
      {
        paused = false;
      }
    }
    else
    {
      if (keyCode == 20)
         keyCode = 50;

      if (keyCode != 52 && keyCode != 54)
      {
        if (currentPlayer != null)
          currentPlayer.setCommand(keyCode);
        else
          pres_keyInt = keyCode;
      }
      else
      {
        sideKeyHeld = true;
      }
    }
  }

  /**
   * Any release ends held-key acceleration and clears the menu key; the current player also gets
   * the code through markDirty.
   */
  public void keyReleased(int keyCode)
  {
    if (currentPlayer != null)
        currentPlayer.markDirty(keyCode);

    heldSteps = 0;
    pres_keyInt = 0;
    sideKeyHeld = false;
  }

  /**
   * Draws the current state through engine. The loading screen is drawn while loading; after that
   * each group of states has its own layout, and state 17 draws the wheel before falling into the
   * common list and header. When paused, a message box covers the screen; otherwise the indicators
   * are drawn. framePending is cleared on every call, shown or not, which releases waitForFrame.
   */
  public void paint(Graphics graphics)
  {
    if (isShown() && engine != null)
    {
      engine.flags &= ~0x400;

      engine.adjustFont( graphics, true);

      if (loading)
      {
        engine.paintLoading( graphics, bid );
      }
      else if (g_is_loaded)
      {
        switch (state)
        {
          case 0:
            engine.adjustLayout( graphics, true );
            engine.paintPanel( graphics );
            break;

          case 3:
          case 12:
          case 24:
          case 92:
          case 93:
            engine.paintWheel( graphics, currentPlayer);
            engine.paintPanel( graphics );
            break;

          case 4:
            engine.paintWheel( graphics, currentPlayer);
            engine.requestRepaint();
            engine.paintList( graphics );
            engine.paintHeader( graphics, currentPlayer, returnState != 0 );
            break;

          case 5:
          case 76:
            if (die1 == -1)
            {
              // While rolling, random faces are drawn on every frame.
              engine.drawDice( graphics, engine.nextRandom() % 6 + 1, engine
                  .nextRandom()
                  % 6 + 1, currentPlayer.isHuman(), false, false);
              break;
            }

            // When m_language is USA, the final dice get a different flag for 5 than for 76.
            if (GameMidlet.m_language.equals("USA"))
            {
              engine.drawDice( graphics, die1, die2, false, state == 5, true );
              break;
            }
            engine.drawDice( graphics, die1, die2, false, true, true );
            break;

          case 7:
          case 19:
          case 72:
          case 74:
            engine.reset(0);
            engine.paintWheel( graphics, currentPlayer );
            engine.paintPanel( graphics );
            break;

          case 8:
            engine.paintDetail( graphics, 1, currentPlayer);
            break;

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
          case 81:
          case 84:
          case 89:
            engine.paintList( graphics );
            engine.paintPanel( graphics );
            break;

          case 17:
            engine.paintWheel( graphics, currentPlayer);
            engine.requestRepaint();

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
          case 64:
          case 65:
          case 68:
          case 70:
          case 82:
          case 83:
          case 86:
          case 88:
            engine.paintList( graphics );
            engine.paintHeader( graphics, currentPlayer, true );
            break;

          case 16:
            engine.paintList( graphics );
            engine.paintPanel( graphics );
            engine.paintHeader( graphics, currentPlayer, true );
            break;

          case 21:
            engine.paintColumns( graphics, currentPlayer, 1);
            engine.paintPanel( graphics );
            break;

          case 27:
            engine.paintColumns( graphics, currentPlayer, 2);
            engine.paintPanel( graphics );
            break;

          case 28:
            engine.paintColumns( graphics, currentPlayer, 6);
            engine.paintPanel( graphics );
            break;

          case 34:
          case 43:
            engine.paintMode( graphics, slot_int, currentPlayer);
            engine.paintPanel( graphics );
            break;

          case 44:
            engine.paintCompare( graphics, exchPlayer, exchTarget, command_queue);
            engine.paintTitleBar( graphics, currentPlayer );
            break;

          case 45:
            engine.paintList( graphics );
            engine.paintTitleBar( graphics, currentPlayer );
            break;

          case 46:
            engine.paintColumns( graphics, engine.isFirstSideSelected() ? exchPlayer
                : exchTarget, 4);
            engine.paintTitleBar( graphics, currentPlayer );
            break;

          case 47:
            engine.paintColumns( graphics, engine.isFirstSideSelected() ? exchPlayer
                : exchTarget, 5);
            engine.paintTitleBar( graphics, currentPlayer );
            break;

          case 51:
          case 77:
          case 79:
            engine.paintList( graphics );
            engine.paintPanel( graphics );
            break;

          case 54:
          {
            int t;
            // Same first-seat search as run case 54, so the grid and its key handling agree.
            for (t = 0; players[t] == null && t != 7; t++);

            engine.paintMode( graphics, slot_int, players[t]);
            engine.paintPanel( graphics );
            break;
          }

          case 59:
            engine.paintList( graphics );
            engine.paintHeader( graphics, currentPlayer, true );
            break;

          case 63:
          case 78:
            engine.paintDetail( graphics, 0, currentPlayer);
            break;

          case 66:
          case 85:
          case 90:
          case 91:
            engine.adjustLayout( graphics, false );
            engine.paintPanel( graphics );
            break;

          case 71:
            engine.paintMode( graphics, 3, players[0]);
            engine.paintHeader( graphics, currentPlayer, true );
            break;

          case 75:
          case 80:
            engine.requestRepaint();
            engine.paintWheel( graphics, currentPlayer);
            engine.requestRepaint();
            engine.paintList( graphics );

            if (returnState != 78
                && state != 75 && state != 80)
            {
              engine.paintTitleBar( graphics, currentPlayer );
              break;
            }
            engine.paintHeader( graphics, currentPlayer, true );
            break;

          default :
            break;
        }

        if (paused)
        {
          // The pause box is drawn at fixed coordinates, 176 pixels wide, with both lines centred
          // at x 88.
          graphics.setColor(0xffffff);
          graphics.fillRect(0, 46, 176, 93);
          graphics.setColor(0x000000);
          graphics.drawRect(0, 46, 176, 93);
          graphics.drawString(strings[185], 88, 92, 1 | 32);
          graphics.drawString(strings[186], 88, 94, 1 | 16);
        }
        else
            engine.paintIndicators( graphics, sideKeyHeld );
      }
      else if (engine != null)
      {
        engine.adjustLayout( graphics, true );
      }

      engine.adjustFont( graphics, false );
    }

    framePending = false;
  }
}
