/*
 * Paints the game's screens for a 176x220 display and holds the scroll, paging and menu state that
 * those screens share. Most painters rebuild the picture into boardBuffer while the static
 * boardDirty flag is set, clear the flag and copy the buffer to the target Graphics. Key handlers
 * such as handleKey, handleMenu, applyKey and handleTradeKey change boardOffset, listScroll or the
 * counters array and set boardDirty, so the next paint call rebuilds. Painters also set
 * redrawFlags bits and call markDirty, which paintHud later turns into arrow prompts cut from
 * stripImage. Images load lazily through loadImage into a static cache that the constructor
 * creates, so a GameView must exist before loadImage runs, and loadFonts must run before anything
 * uses the static fonts.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameView
{
/**
 * Off-screen copy of the whole 176x220 screen; the page painters redraw into it when boardDirty is
 * set and then copy it to the target.
 */
public Image boardBuffer;
/**
 * Fill colour for the status bar image and the horizontal scroll bar track; screen painters set it
 * before drawing.
 */
public int backgroundColor = 0xFFFFFF;
/**
 * Candidate cell size tried by the static initializer, starting at 24 and stepping down until the
 * mini-board fits.
 */
private static int trialSize;
/**
 * Cell size of the mini-board that drawBoard draws, chosen by the static initializer; width and
 * height are both set from the same trial value, so they end up equal.
 */
private static int cellWidth;
private static int cellHeight;
/**
 * Left and top of the nine-cell inner area, one cell in from the view edge plus one pixel.
 */
private static int boardLeft;
private static int boardTop;
/**
 * Size of the nine-cell inner area; the view adds one border cell on each side, eleven cells
 * across in all.
 */
private static int boardWidth;
private static int boardHeight;
private static int viewWidth;
private static int viewHeight;
/**
 * Offsets that centre the mini-board view inside the 176x205 area above the status bar.
 */
private static int viewOffsetX;
private static int viewOffsetY;
/**
 * Thickness of the colour bands along the mini-board edges, a quarter of a cell.
 */
private static int cellInset;
/**
 * Top y of the player-list row that paintMode modes 3, 4 and 6 drew most recently.
 */
public static int rowTop;
public static Font smallBoldFont;

/** Positions of the ownership markers for each square, followed by extra HUD layout entries */
public static int[][] layout = {{0, 0, 0}, {7, 185, 191}, {0, 0, 0}, {7, 181, 184}, {0, 0, 0}, {140, 185, 0},
		{22, 185, 191}, {0, 0, 0}, {22, 181, 184}, {22, 177, 177}, {0, 0, 0}, {37, 185, 191}, {127, 185, 0},
		{37, 181, 184}, {37, 177, 177}, {140, 182, 0}, {52, 185, 191}, {0, 0, 0}, {52, 181, 184}, {52, 177, 177},
		{0, 0, 0}, {67, 185, 191}, {0, 0, 0}, {67, 181, 184}, {67, 177, 177}, {140, 179, 0}, {82, 185, 191},
		{82, 181, 184}, {127, 181, 0}, {82, 177, 177}, {0, 0, 0}, {97, 185, 191}, {97, 181, 184}, {0, 0, 0},
		{97, 177, 177}, {140, 176, 0}, {0, 0, 0}, {112, 185, 191}, {0, 0, 0}, {112, 181, 184}, {153, 189, 0},
		{153, 177, 0}, {8, 216, 168}, {16, 11, 64}, {16, 11, 48}, {12, 16, 3}};
public static Font boldFont;
public Image statusBarImage;
/**
 * Loaded images, indexed like imageNames; a slot stays null until its image loads, and loadImage
 * tries again on every call for a null slot.
 */
public static Image[] imageCache;
/**
 * Sprite sheet of 8-pixel-wide arrow frames loaded from image 52; drawStrip shows one frame at a
 * time.
 */
public Image stripImage;
/**
 * Chooses between the prompt labels 192 and 193; handleTradeKey sets it after any trade-column
 * scroll.
 */
public static boolean menuHidden = false;
/**
 * Text shown by drawTitle and drawMarquee; drawNameText replaces it and resets scrollOffset when a
 * different name comes up.
 */
public String scrollText;
/**
 * Marquee position in pixels; drawTitle treats -255 as a request to restart its bounce after a 500
 * ms pause.
 */
public int scrollOffset;
/**
 * Pixel width of scrollText, kept next to it so drawMarquee does not measure the text again.
 */
public int textWidth;
/**
 * Direction of drawTitle's back-and-forth scroll: true while the text moves left.
 */
public boolean marqueeForward;
/**
 * Left edge and colour of the front card on the centred page, recorded by drawPropertyCards for
 * the name marquee drawn over it.
 */
public int cursorX;
public int cursorColor;
/**
 * Time drawTitle restarted its scroll; nothing scrolls until 500 ms after it.
 */
public long scrollStartTime;
/**
 * Labels and result values of the popup menu, two parallel arrays of twelve; addMenuItem fills
 * them from index 0 and menuSize counts the filled entries.
 */
public String[] menuItems;
public int[] menuValues;
/**
 * Number of textLines entries the text painters walk; a null entry inside that range is skipped
 * but still takes up a line.
 */
public int itemCount;
/**
 * Index of the highlighted menu entry, kept within 0..menuSize-1 by updateMenu's wraparound.
 */
public int menuSelected;
public int menuSize;
/**
 * Set when the popup menu content changes so that paintMenu draws the full menu box.
 */
public static boolean needsRedraw;
/**
 * Grows or shrinks by 88 per update while a menu selection change animates, and returns to 0 when
 * the change ends.
 */
public int menuSlide;
/**
 * True while a selection change started by action -1 or -2 is animating; during that time
 * getSelectedValue reports -1 and paintHud draws nothing.
 */
public boolean menuOpen;
public boolean menuReverse;
/**
 * Time after which updateMenu drops the current message; showMessage sets it two seconds ahead.
 */
public long messageExpiry;
public String message;
/**
 * Packed vertical-bar arrow positions: x in bits 0-7, top arrow y in bits 8-15 and bottom arrow y
 * in bits 16-23, unpacked by paintHud.
 */
public int vBarArrows;
/**
 * Packed horizontal-bar arrow positions: y in bits 0-7, left arrow x in bits 8-15 and right arrow
 * x in bits 16-23.
 */
public int hBarArrows;
/**
 * Flags collected by markDirty; when they differ from lastDirtyFlags, paintHud repaints the arrows
 * for the next 20 calls, counted down in dirtyCounter.
 */
public int dirtyFlags;
public int lastDirtyFlags;
public int dirtyCounter;
/**
 * Bits telling paintHud which arrow frames to draw: 1 menu, 2 menu sides, 4 and 0x200 centre, 8
 * top, 0x10 bottom, 0x20 left, 0x40 right, 0x80 vertical bar, 0x100 horizontal bar; 0x400 marks
 * the text screen and bit 31 an instant repaint.
 */
public int redrawFlags;
/**
 * Wrapped text lines, drawn 15 pixels apart by drawLines, by the paintMode summary pages and by
 * the empty bank screen.
 */
public String[] textLines;
/**
 * Scroll in pixels of either the player list (32 per row) or the text screen, depending on which
 * screen is up.
 */
public int listScroll;
/**
 * Row count on the player-list screens; on the text screen it is the largest scroll in pixels, and
 * a negative value centres short text instead of scrolling.
 */
public int listCount;
/**
 * listAnimating is true while a one-row list step runs; listReverse gives its direction, true for
 * moving up.
 */
public boolean listReverse;
public boolean listAnimating;
/**
 * Number of squares that matched on the last property-card rebuild, returned by drawPropertyCards.
 */
public static int visibleCount;
/**
 * Static flag asking the painters to rebuild boardBuffer; painters clear it after a rebuild and
 * key handlers set it.
 */
public static boolean boardDirty;
/**
 * True while boardOffset slides toward the next page or square; boardReverse gives the direction,
 * true for a falling offset.
 */
public boolean boardSpinning;
public boolean boardReverse;
/**
 * Scroll offset: a pixel offset along the 3040-pixel square strip in the board view, and a
 * multiple of 188 per page on the card and summary screens.
 */
public int boardOffset;
/**
 * Viewed player's pixel position on the square strip, cached by renderBoard for its overlay and
 * for handleMove.
 */
public int playerPosition;
/**
 * Created on first use by nextRandom and seeded from the clock.
 */
public Random random;
/**
 * Integers shared by the screens: 0-9 running card index per group, 10-19 cards per group, 20-29
 * page x per group, 30-39 front-card choice per page, 40-49 vertical scroll per page, 50-59
 * content height per page, 60-69 extra scroll per page, 70 page count or active trade side; the
 * trade screen reuses 0-7 for each side's scroll and content size.
 */
public int[] counters;
/**
 * 0 asks paintMode modes 0 and 2 to measure the summary pages again; it becomes 1 once they are
 * measured.
 */
public int pendingState;
public static Font plainFont;
/**
 * Line height of the text lists and height of the status bar image drawn at y 205.
 */
private static final int fontSize = 15;
/**
 * Update calls left in a menu selection animation; updateMenu ends the animation when it reaches
 * 0.
 */
public int slideFrames;

/**
 * Picks the largest cell size, from 24 down, whose eleven-cell mini-board fits inside 176x205, and
 * derives every layout value from it.
 */
static
{
	// The first assignments, made with a cell size of 0, are all overwritten on the loop's first
	// pass.
	trialSize = 24;
	cellWidth = 0;
	cellHeight = 0;
	boardLeft = cellWidth + 1;
	boardTop = cellHeight + 1;
	boardWidth = cellWidth * 9;
	boardHeight = cellHeight * 9;
	viewWidth = (cellHeight << 1) + boardWidth;
	viewHeight = (cellHeight << 1) + boardHeight;
	viewOffsetX = 176 - viewWidth >> 1;
	viewOffsetY = 205 - viewHeight >> 1;
	cellInset = cellWidth >> 2;
	// Shrink the cell size until the whole board fits on the screen
	while(true)
	{
		cellWidth = trialSize;
		cellHeight = trialSize;
		boardLeft = cellHeight + 1;
		boardTop = cellHeight + 1;
		boardWidth = cellWidth * 9;
		boardHeight = cellWidth * 9;
		viewWidth = (cellHeight << 1) + boardWidth;
		viewHeight = (cellHeight << 1) + boardHeight;
		viewOffsetX = 176 - viewWidth >> 1;
		viewOffsetY = 205 - viewHeight >> 1;
		cellInset = cellWidth >> 2;
		// trialSize is decremented before the test, so after the loop it is one less than the cell size.
		trialSize--;
		// Eleven cells per side: 24 gives 264 pixels, too wide; the first size that fits is 16,
		// giving a 176x176 view, boardLeft 17, viewOffsetY (205 - 176) >> 1 = 14 and cellInset 4.
		if(viewWidth <= 176 && viewHeight <= 205)
		{
			rowTop = 0;
			break;
		}
	}
}

/**
 * Allocates the screen buffer, the 176x15 status bar image, the image cache and the fixed-size
 * menu, text and counter arrays; an exception stops the remaining steps, leaving those fields
 * unset.
 */
public GameView()
{
	try
	{
		new Vector();
		this.boardBuffer = Image.createImage(176, 220);
		this.statusBarImage = Image.createImage(176, fontSize);
		// loadImage indexes this array without a null check, so it must exist first; its 97 slots
		// match the length of imageNames.
		GameView.imageCache = new Image[97];
		// Makes the first paint of any buffered screen rebuild the buffer.
		GameView.boardDirty = true;
		this.pendingState = 0;
		this.message = null;
		this.scrollText = "";
		this.menuItems = new String[12];
		this.menuValues = new int[12];
		this.textLines = new String[50];
		this.counters = new int[71];
		new StringBuffer();
		if(this.stripImage == null)
		{
			// Loaded here because paintHud and the scroll bars read the sheet's height.
			this.stripImage = loadImage(52);
		}

	}
	catch(Exception localException)
	{
	}
}

/**
 * Returns the value paired with the highlighted entry, or -1 while a selection change is still
 * animating, so callers do not act on an entry that is about to change.
 */
public final int getSelectedValue()
{
	if(this.menuOpen)
	{
		return -1;
	}
	return this.menuValues[this.menuSelected];
}

public final void selectValue(int targetValue)
{
	// Linear search for the first entry holding targetValue; a missing value leaves menuSelected
	// at menuSize, and the modulo turns that into 0, e.g. size 4 gives 4 % 4 = 0. The modulo
	// divides by menuSize, so the menu must not be empty.
	for(this.menuSelected = 0; this.menuSelected < this.menuSize && this.menuValues[this.menuSelected] != targetValue; this.menuSelected += 1);
	this.menuSelected %= this.menuSize;
	// Cancels any running selection animation so the chosen entry holds.
	this.menuOpen = false;
}

public final int nextRandom()
{
	if(this.random == null)
	{
		this.random = new Random(System.currentTimeMillis());
	}
	int randomValue = this.random.nextInt();
	// Negative draws are negated, so the result is zero or positive for every value except
	// Integer.MIN_VALUE.
	if(randomValue < 0)
	{
		randomValue = -randomValue;
	}
	return randomValue;
}

/**
 * Returns the cached image, or else loads "/<name>.png" from the resources; a failed load stores
 * null, so the next call for that index tries again.
 */
public static Image loadImage(int index)
{
	Image loadedImage = null;
	if(GameView.imageCache[index] != null)
	{
		return GameView.imageCache[index];
	}
	try
	{
		loadedImage = Image.createImage(new StringBuffer().append("/").append(imageNames[index]).append(".png").toString());
	}
	catch(Exception localException)
	{
	}
	GameView.imageCache[index] = loadedImage;
	return loadedImage;
}

/**
 * Empties all twelve menu slots, resets the selection and animation state and marks the buffered
 * screen for a rebuild.
 */
public final void clearMenu()
{
	for(int itemIndex = 0; itemIndex < 12; itemIndex += 1)
	{
		this.menuItems[itemIndex] = null;
		this.menuValues[itemIndex] = 0;
	}
	this.menuSize = 0;
	this.menuSelected = 0;
	this.menuSlide = 0;
	this.menuOpen = false;
	boardDirty = true;
}

/** Draws the colour band of a property square at (x,y) with width w and height h; other square types draw nothing. */
private static void drawSquareBox(Square sq, Graphics gfx,
		int x, int y, int w, int h)
{
	// Only the low byte of the type selects the drawing; the high byte, which renderBoard reads as
	// a variant, is ignored here.
	switch(sq.getType() & 255)
	{
		case 9:
			gfx.drawRect(x, y, w, h);
			gfx.setColor(sq.getColor());
			gfx.fillRect(x + 1, y + 1, w - 1, h - 1);
			break;
		default:
			break;
	}
	// Resets to black after every square, including those that drew nothing, because drawBoard
	// draws its next grid lines in the current colour.
	gfx.setColor(0);
}

/**
 * Draws the whole board as a mini-map centred on screen: grid and colour bands, a scrolled list of
 * player names inside the board starting at startPlayer, and a 5-pixel marker for each player on
 * its square. startPlayer must be among GameState.playerAt's slots and must not be bankrupt,
 * because both player walks end only when they come back to it.
 */
private void drawBoard(Graphics gfx, Player2 startPlayer)
{
	// Starts from the top and bottom arrow bits (8 and 0x10) instead of adding to the existing
	// flags.
	this.redrawFlags = 24;
	markDirty(128);
	this.backgroundColor = 0xB06000;
	gfx.setColor(this.backgroundColor);
	gfx.fillRect(0, 0, 176, 220);
	// Shifts the origin so that all board coordinates below are relative to the centred view; the
	// last line of the method undoes it.
	gfx.translate(viewOffsetX, viewOffsetY);
	gfx.setClip(0, 0, viewWidth, viewHeight);
	gfx.setColor(0xB0F0B0);
	gfx.fillRect(0, 0, viewWidth, viewHeight);
	gfx.setColor(0);
	gfx.drawRect(boardLeft, boardTop, boardWidth, boardHeight);
	// Ten lines each way mark the boundaries of the nine inner cells and run across the border
	// cells; each pass also bands one square per side: top 21 to 30, bottom 9 down to 0, left 19
	// down to 10, right 31 to 39 and then 0.
	for(int stripIndex = 0; stripIndex < 10; stripIndex += 1)
	{
		gfx.drawLine(0, cellHeight + stripIndex * cellWidth + 1, 176, cellHeight + stripIndex * cellWidth + 1);
		gfx.drawLine(cellHeight + stripIndex * cellWidth + 1, 0, cellHeight + stripIndex * cellWidth + 1, 220);
		drawSquareBox(GameState.squares[21 + stripIndex], gfx, 0 + cellWidth + stripIndex * cellWidth + 1, boardTop - cellInset, cellWidth, cellInset);
		drawSquareBox(GameState.squares[9 - stripIndex], gfx, 0 + cellWidth + stripIndex * cellWidth + 1, boardHeight + boardTop, cellWidth, cellInset);
		drawSquareBox(GameState.squares[19 - stripIndex], gfx, 0 + cellHeight - cellInset + 1, stripIndex * cellWidth + boardTop, cellInset, cellWidth);
		drawSquareBox(GameState.squares[(31 + stripIndex) % 40], gfx, boardWidth + boardLeft, stripIndex * cellWidth + boardTop, cellInset, cellWidth);
	}
	Player2 currentPlayer = startPlayer;
	int playerIndex;
	// Finds startPlayer's slot among the eight player slots; both walks below continue from this
	// index.
	for(playerIndex = 0; GameState.playerAt(playerIndex) != startPlayer; playerIndex += 1)
	{
	}
	// The name list is clipped to the inner area, so rows that listScroll moves above it are
	// hidden.
	gfx.setClip(boardLeft, boardTop, boardWidth, boardHeight);
	gfx.setColor(255, 255, 255);
	gfx.fillRect(boardLeft + 1, boardTop, boardWidth - 1, boardHeight);
	gfx.setColor(0);
	// Frames the top 32-pixel row; scrolling the list brings the chosen player into this frame.
	gfx.drawRect(boardLeft + 1, boardTop, boardWidth - 1, 32);
	// Rows are 32 pixels high and move up by listScroll, e.g. a listScroll of 64 puts the third
	// player drawn into the framed top row.
	int listTop = boardTop - 0 - this.listScroll;
	int nameLeft = boardLeft + 41 + 2;
	do
	{
		// Anchor 6 is VCENTER|LEFT, so the token is centred on the middle of the row at +16.
		gfx.drawImage(loadImage(currentPlayer.token), boardLeft + 1, listTop + 16, 6);
		// Centres the name in the 32-pixel row: a 16-pixel font gives (32 - 16) >> 1 = 8, and a
		// font taller than the row gives 0.
		int labelYOffset = Math.max(0, 32 - plainFont.getHeight() >> 1);
		gfx.drawString(currentPlayer.getName(), nameLeft, listTop + labelYOffset, 20);
		listTop += 32;
		// Moves to the next occupied, non-bankrupt slot, wrapping after slot 7; the do-while stops
		// on returning to startPlayer.
		while((currentPlayer = GameState.playerAt(playerIndex = (playerIndex + 1) % 8)) == null || currentPlayer.bankrupt)
		{
		}
	}
	while(currentPlayer != startPlayer);

	// A second walk over the same players draws position markers with the full-screen clip, so
	// markers can sit in the border cells.
	currentPlayer = startPlayer;
	gfx.setClip(0, 0, 176, 220);
	int highlightX = -1;
	int highlightY = 0;
	do
	{
		if(!currentPlayer.bankrupt)
		{
			int position = currentPlayer.getSquare();
			int column = 0;
			int row = 0;
			// Non-corner squares go on the side given by their tens digit; 41 is handled with the
			// corners and lands on the same corner as 10, because 41 / 10 is 4.
			if(position % 10 != 0 && position != 41)
			{
				if(position < 10)
				{
					// The bottom row runs right to left: with 16-pixel cells square 5 gets column
					// 16 + 4 * 16 + ((16 - 5) >> 1) + 1 = 86.
					column = cellHeight + (9 - position) * cellWidth + (cellWidth - 5 >> 1) + 1;
					// The bottom border row starts at boardTop + boardHeight, so with 16-pixel
					// cells the row is 144 + 17 + 5 + 1 = 167.
					row = boardHeight + boardTop + (cellHeight - 5 >> 1) + 1;
				}
				else if(position < 20)
				{
					// The left column counts upward, from square 11 near the bottom to 19 at the
					// top.
					column = cellHeight - 5 >> 1;
					row = cellHeight + (19 - position) * cellWidth + (cellWidth - 5 >> 1) + 2;
				}
				else if(position < 30)
				{
					// The top row runs left to right from square 21.
					column = cellHeight + (position - 21) * cellWidth + (cellWidth - 5 >> 1) + 1;
					row = cellHeight - 5 >> 1;
				}
				else
				{
					// The right column runs top to bottom from square 31.
					column = boardLeft + boardWidth + (cellHeight - 5 >> 1) + 1;
					row = cellHeight + (position - 31) * cellWidth + (cellWidth - 5 >> 1) + 2;
				}
			}
			else
			{
				// Corners by tens digit: 0 bottom right, 10 and 41 bottom left, 20 top left, 30
				// top right.
				switch(position / 10)
				{
					case 0:
						column = boardLeft + boardWidth + (cellWidth - 5 >> 1) + 1;
						row = boardTop + boardHeight + (cellHeight - 5 >> 1) + 1;
						break;
					case 1:
					case 4:
						column = cellWidth - 5 >> 1;
						row = boardTop + boardHeight + (cellHeight - 5 >> 1) + 1;
						break;
					case 2:
						column = cellWidth - 5 >> 1;
						row = cellHeight - 5 >> 1;
						break;
					case 3:
						column = boardLeft + boardWidth + (cellWidth - 5 >> 1);
						row = cellWidth - 5 >> 1;
						break;
					default:
						break;
				}
			}
			// The player that findNeighbor picks for the list's current scroll gets a solid square
			// instead of the framed dot.
			if(currentPlayer == findNeighbor(startPlayer, 1))
			{
				highlightX = column;
				highlightY = row;
			}
			else
			{
				// Other players get a 5x5 square in the board colour with a 3x3 dot in its lower
				// right corner.
				gfx.setColor(0xB0F0B0);
				gfx.fillRect(column, row, 5, 5);
				gfx.setColor(0);
				gfx.fillRect(column + 2, row + 2, 3, 3);
			}
		}
		// The highlight is painted again on every later pass, so markers drawn afterwards on the
		// same square cannot cover it.
		if(highlightX != -1)
		{
			gfx.fillRect(highlightX, highlightY, 5, 5);
		}
		while((currentPlayer = GameState.playerAt(playerIndex = (playerIndex + 1) % 8)) == null || currentPlayer.bankrupt)
		{
		}
	}
	while(currentPlayer != startPlayer);
	gfx.translate(-viewOffsetX, -viewOffsetY);
}

/**
 * Appends a menu entry from a message index; a negative index clears the menu first and then adds
 * the entry for its absolute value, so -5 starts a new menu holding message 5. Entries go in at
 * menuSize, so at most twelve fit between clears.
 */
public final void addMenuItem(int messageIndex, int value)
{
	if(messageIndex < 0)
	{
		messageIndex = -messageIndex;
		clearMenu();
	}
	this.menuItems[this.menuSize] = MonopolyText.messages[messageIndex];
	this.menuValues[this.menuSize++] = value;
	needsRedraw = true;
}

/**
 * Paints the bottom bar: for a computer player, a label that alternates between messages 179 and
 * 180 each second; otherwise the prompt label when a computer player is being prompted, followed
 * by paintMenu.
 */
public final void paintScreen(Graphics gfx, Player2 activePlayer)
{
	if(!activePlayer.isHuman())
	{
		gfx.setColor(255, 255, 255);
		gfx.fillRect(0, 205, 176, fontSize);
		// Low bit of the whole seconds on the clock: even seconds show 179, odd seconds 180.
		drawLabel(gfx, (System.currentTimeMillis() / 1000L & 1L) == 0L ? 179 : 180, 1, true, true);
		return;
	}
	if(GameState.promptPlayer != null && !GameState.promptPlayer.isHuman())
	{
		gfx.setFont(GameView.smallBoldFont);
		gfx.setColor(255, 255, 255);
		gfx.fillRect(0, 205, 176, fontSize);
		drawLabel(gfx, menuHidden ? 192 : 193, 4, true, true);
		gfx.setFont(GameView.plainFont);
	}
	paintMenu(gfx);
}

/**
 * Draws the popup menu box when needsRedraw is set and the selected entry exists, and records the
 * arrow bits for it. With menuHidden set it draws only prompt label 192; labels are skipped while
 * GameState.state is 3.
 */
public final void paintMenu(Graphics gfx)
{
	int menuWidth = 0;
	if(menuHidden)
	{
		if(this.menuItems[this.menuSelected] != null && GameState.state != 3)
		{
			gfx.setFont(GameView.smallBoldFont);
			drawLabel(gfx, 192, 4, GameState.promptPlayer == null || GameState.promptPlayer.isHuman(), false);
			gfx.setFont(GameView.plainFont);
		}
	}
	else
	{
		gfx.setClip(0, 0, 176, 220);
		if(GameView.needsRedraw && this.menuItems[this.menuSelected] != null)
		{
			if(GameState.state != 3)
			{
				gfx.setFont(GameView.smallBoldFont);
				drawLabel(gfx, 193, 4, GameState.promptPlayer == null || GameState.promptPlayer.isHuman(), false);
				gfx.setFont(GameView.plainFont);
			}
			for(int itemIndex = 0; itemIndex < this.menuSize; itemIndex += 1)
			{
				// The box width comes from the widest trimmed entry measured in the bold font that
				// the selected entry uses.
				menuWidth = Math.max(menuWidth, boldFont.stringWidth(this.menuItems[itemIndex].trim()));
			}
			// Rows that fit above y 191: with layout[1][1] = 185 and layout[43][0] = 16 this is
			// (185 + 16 - 10) / 15 - 1 = 11.
			int visibleItems = (layout[1][1] + layout[43][0] - 10) / fontSize - 1;
			int topItem = 0;
			// Longer menus scroll so the selection sits mid-window, clamped at the end: 12 entries
			// with entry 9 selected give 9 - 5 = 4, then clamped to 12 - 11 = 1.
			if(this.menuSize > visibleItems)
			{
				if(this.menuSelected > visibleItems / 2)
				{
					topItem = this.menuSelected - visibleItems / 2;
				}
				if(topItem + visibleItems > this.menuSize)
				{
					topItem = this.menuSize - visibleItems;
				}
			}
			else
			{
				visibleItems = this.menuSize;
			}
			// Fifteen pixels per row plus a 5-pixel margin at top and bottom.
			int menuHeight = fontSize * visibleItems + 10;
			menuWidth += 10;
			int menuX = 176 - menuWidth >> 1;
			// The box's bottom sits 4 pixels above y 201, leaving room for the shadow drawn 4
			// pixels down and right.
			int menuY = layout[1][1] + layout[43][0] - menuHeight - 4;
			gfx.setColor(0);
			gfx.fillRect(menuX + 4, menuY + 4, menuWidth, menuHeight);
			gfx.setColor(255, 255, 255);
			gfx.fillRect(menuX, menuY, menuWidth, menuHeight);
			gfx.setColor(0);
			gfx.drawRect(menuX - 1, menuY - 1, menuWidth + 1, menuHeight + 1);
			// Entries outside the visible window are still drawn but fall outside this clip.
			gfx.setClip(menuX, menuY + 5, menuWidth, menuHeight - 5);
			for(int displayIndex = 0; displayIndex < this.menuSize; displayIndex += 1)
			{
				Font itemFont = displayIndex == this.menuSelected ? boldFont : plainFont;
				gfx.setFont(itemFont);
				// 255 equals 0x0000FF, so the highlighted entry has one colour unless a computer
				// player is being prompted, when it turns 0xFF0000; other entries are black.
				gfx.setColor(displayIndex == this.menuSelected ? null == GameState.promptPlayer ? 0x0000FF : GameState.promptPlayer.isHuman() ? 255 : 0xFF0000 : 0);
				// Anchor 17 is TOP|HCENTER, so entries are centred in the box.
				gfx.drawString(this.menuItems[displayIndex].trim(), menuX + (menuWidth >> 1) + 1, menuY + 5 + (displayIndex - topItem) * fontSize, 17);
			}
			gfx.setClip(0, 0, 176, 220);
			gfx.setColor(0);
			// Corner images anchor on their outer corner: 20 TOP|LEFT, 24 TOP|RIGHT, 36
			// BOTTOM|LEFT, 40 BOTTOM|RIGHT.
			gfx.drawImage(loadImage(65), menuX + 1, menuY + 1, 20);
			gfx.drawImage(loadImage(66), menuX + menuWidth - 2, menuY + 1, 24);
			gfx.drawImage(loadImage(67), menuX + 1, menuY + menuHeight - 2, 36);
			gfx.drawImage(loadImage(68), menuX + menuWidth - 2, menuY + menuHeight - 2, 40);
			gfx.setFont(GameView.plainFont);
		}
		// Bit 1 and dirty flag 8 are set even when the box was not redrawn, so paintHud keeps the
		// select arrow while the menu stays up.
		this.redrawFlags |= 1;
		markDirty(8);
		gfx.setClip(0, 0, 176, 220);
		// Blanks the status bar image in the current background colour.
		Graphics darkGfx = this.statusBarImage.getGraphics();
		darkGfx.setColor(this.backgroundColor);
		darkGfx.fillRect(0, 0, 176, fontSize);
		// Side arrows appear only when there is another entry to switch to and no change is
		// animating.
		if(!this.menuOpen && this.menuSize > 1)
		{
			this.redrawFlags |= 2;
			markDirty(4);
		}
	}
}

/**
 * Advances the menu state by one frame and returns the action left for the caller, 0 when the menu
 * used it. While a list step animates the action passes through; while a message shows only its
 * expiry is checked; otherwise -1 and -2 start a selection change, and 50 or -5 become 50.
 */
public final int updateMenu(int playerAction)
{
	if(this.listAnimating)
	{
		return playerAction;
	}
	if(this.message != null)
	{
		if(this.messageExpiry < System.currentTimeMillis())
		{
			this.message = null;
			needsRedraw = true;
		}
	}
	else if(this.menuOpen)
	{
		this.menuSlide += this.menuReverse ? -88 : 88;
		// slideFrames is 2 when a change starts, so the selection moves on the third call: 2 and 1
		// count down, and 0 finishes.
		if(this.slideFrames <= 0)
		{
			this.menuSlide = 0;
			this.menuOpen = false;
			if(this.menuReverse)
			{
				// After action -2 (menuReverse) the next entry is selected, wrapping from the last
				// to 0; after -1 the previous one, wrapping from 0 to the last.
				this.menuSelected = this.menuSelected == this.menuSize - 1 ? 0 : (this.menuSelected + 1);
			}
			else
			{
				this.menuSelected = ((this.menuSelected != 0 ? this.menuSelected : this.menuSize) - 1);
			}
		}
		this.slideFrames -= 1;
		needsRedraw = true;
	}
	else
	{
		if(this.menuSize > 1)
		{
			if(playerAction == -2)
			{
				this.menuOpen = true;
				this.menuReverse = true;
				playerAction = 0;
			}
			if(playerAction == -1)
			{
				this.menuReverse = false;
				this.menuOpen = true;
				playerAction = 0;
			}
			// Reset to 2 on every idle call, so each change runs the full count.
			this.slideFrames = 2;
		}
		// Both actions count as confirm and return 50; pending keys are cleared through
		// Square.clearKeys.
		if(playerAction == 50 || playerAction == -5)
		{
			playerAction = 50;
			Square.clearKeys();
		}
	}
	return playerAction;
}

/** Converts a pixel position along the board strip into a square index. */
private static int toSlot(int position)
{
	// One wrap is enough for inputs above -3040, such as the negative remainders renderBoard
	// passes near position 0.
	if(position < 0)
	{
		position += 3040;
	}
	int slot = 0;
	// Each 760-pixel side holds ten 76-pixel slots: 1000 drops to 240 after one side (slot 10),
	// then 240 > 76 adds 1 + 164 / 76 = 3, giving slot 13.
	while(position > 760)
	{
		position -= 760;
		slot += 10;
	}
	if(position > 76)
	{
		slot += 1 + (position - 76) / 76;
	}
	return slot;
}

/**
 * Jumps straight to a list row (types 1 and 3, 32 pixels per row) or a page (type 2, 188 pixels
 * per page) without animation; other types change nothing.
 */
public final void setOffset(int slotIndex, int offsetType)
{
	switch(offsetType)
	{
		case 1:
		case 3:
			this.listScroll = 32 * slotIndex;
			break;
		case 2:
			this.boardOffset = 188 * slotIndex;
	}

}

/**
 * Sets the scroll offset to startPosition, where -1 means 0 but, unlike 0, keeps pendingState;
 * also clears every page's vertical scroll (counters 40-49) and the trade screen's scroll and
 * extents (counters 0-7).
 */
public final void resetBoard(int startPosition)
{
	if(startPosition == 0)
	{
		this.pendingState = 0;
	}
	this.boardOffset = startPosition == -1 ? 0 : startPosition;
	GameView.boardDirty = true;
	for(int cleared = 0; cleared < 10; cleared += 1)
	{
		this.counters[cleared + 40] = 0;
	}
	this.counters[7] = this.counters[6] = this.counters[3] = this.counters[2] = this.counters[5] = this.counters[4] = this.counters[1] = this.counters[0] = 0;
}

/**
 * Shows frame frameIndex of the horizontal sprite sheet by clipping to one frame and shifting the
 * sheet left, e.g. frame 5 at width 8 draws the sheet at x - 40; the clip is left in place.
 */
private void drawStrip(Graphics gfx, int frameWidth, int frameIndex, int x, int y)
{
	gfx.setClip(x, y, frameWidth, this.stripImage.getHeight());
	gfx.drawImage(this.stripImage, x - frameIndex * frameWidth, y, 20);
}

/**
 * Draws scrollText in upper case, centred if it is narrower than 164 pixels, otherwise as a
 * marquee that bounces between both ends one pixel per call.
 */
private void drawTitle(Graphics gfx, int textY, int rowOffset)
{
	int titleWidth = smallBoldFont.stringWidth(this.scrollText.toUpperCase());
	if(164 > titleWidth)
	{
		// (176 - width) >> 1 centres it, e.g. a 100-pixel title starts at x 38.
		gfx.drawString(this.scrollText.toUpperCase(), 176 - titleWidth >> 1, textY + rowOffset, 20);
		return;
	}
	if(this.scrollOffset == -255)
	{
		this.scrollStartTime = System.currentTimeMillis();
		this.scrollOffset = -6;
		this.marqueeForward = true;
	}
	// After a restart nothing is drawn for 500 ms; the start time is not updated afterwards, so
	// later calls scroll straight away.
	if(this.scrollStartTime + 500L < System.currentTimeMillis())
	{
		gfx.setClip(7, rowOffset + 23 + 1, 162, 10);
		gfx.drawString(this.scrollText.toUpperCase(), 6 - this.scrollOffset, textY + rowOffset, 20);
		gfx.setClip(0, 0, 176, 220);
		if(this.marqueeForward)
		{
			this.scrollOffset += 1;
			// Scrolls left until the offset reaches the overflow plus 8, e.g. a 200-pixel title
			// turns at offset 200 - 164 + 8 = 44.
			this.marqueeForward = this.scrollOffset < titleWidth - 164 + 8;
		}
		else
		{
			this.scrollOffset -= 1;
			// Scrolls back until the offset passes -8, then turns again at -9.
			this.marqueeForward = this.scrollOffset < -8;
		}
	}
}

/**
 * Paints the main board view. When boardDirty is set it rebuilds the buffer with a strip of
 * 76-pixel squares from the viewed side of the board, centred on the player, plus the tokens
 * standing there; on every call it then overlays the header with name, cash and current square,
 * the card icons and the ownership mini-map.
 */
public final void renderBoard(Graphics targetGfx, Player2 player)
{
	try
	{
		this.backgroundColor = 0xB06000;
		if(GameView.boardDirty)
		{
			// Bits 1, 4, 0x20 and 0x40: menu arrow, centre arrow at y 102, and left and right
			// arrows.
			this.redrawFlags |= 0x65;
			markDirty(16);
			Graphics bufGfx = boardBuffer.getGraphics();
			loadFonts(bufGfx);
			bufGfx.setColor(0xB06000);
			bufGfx.fillRect(0, 0, 176, 220);
			bufGfx.setColor(0);
			this.playerPosition = player.getPixelPosition();
			// Strip position shown at screen x 0; positions decrease to the right, so screen x is
			// rightEdge minus the position. With playerPosition 38 and offset 0 this is 126.
			int rightEdge = (this.playerPosition + 88 + this.boardOffset) % 3040;
			int currentIndex = toSlot(rightEdge);
			// Screen x where currentIndex's slot begins, between -76 and 0: in the example
			// toSlot(126) is 1, so square 1 starts at 126 - 2 * 76 = -26.
			int slotPixelCursor = rightEdge - ((currentIndex + 1) * 76 + (currentIndex / 10 + 1) * 0);
			// The side shown is the tens digit of the slot 38 pixels before the centre position;
			// toSlot wraps the negative remainder that appears near position 0.
			int leftSlot = toSlot((this.playerPosition + this.boardOffset - 38) % 3040);
			int side = leftSlot / 10;
			while(slotPixelCursor < 176)
			{
				Square currentSquare = GameState.squareAt(currentIndex);
				int blockType = currentSquare.getType() & 255;
				// Besides its own ten squares a side shows corner 10 * (side + 1) mod 40, e.g.
				// side 3 also shows corner 0, because (0 + 30) % 40 / 10 is 3.
				if(currentIndex / 10 == side
						|| currentIndex % 10 == 0 && (currentIndex + 30) % 40 / 10 == side)
				{
					int subType = currentSquare.getType() >> 8;
					int imageIndex = -1;
					bufGfx.setColor(0xB0F0B0);
					// Each shown slot gets a 76x166 background; slots from other sides keep the
					// board background.
					bufGfx.fillRect(slotPixelCursor, 0, 76, 166);
					bufGfx.setColor(0);
					// Corner types 0 to 3 use 75-pixel slots and the others 76, matching the
					// cursor advance further down.
					bufGfx.drawRect(slotPixelCursor, 52, blockType <= 3 ? 75 : 76, 114);
					// Picks the image for the square type; types 4, 6 and 8 add the type's high
					// byte to a base index, e.g. type 4 with variant 2 uses image 24.
					switch(blockType)
					{
						case 0:
							imageIndex = 43;
							break;
						case 1:
							imageIndex = 45;
							break;
						case 2:
							imageIndex = 41;
							break;
						case 3:
							imageIndex = 47;
							break;
						case 4:
							imageIndex = 22 + subType;
							break;
						case 5:
							imageIndex = 21;
							break;
						case 6:
							imageIndex = 27 + subType;
							break;
						case 7:
							imageIndex = 13;
							break;
						case 8:
							imageIndex = 14 + subType;
							break;
						case 9:
							{
								bufGfx.setColor(currentSquare.getColor());
								// Type 9 squares get a 22-pixel colour band at the slot's top,
								// with their buildings hanging from its lower edge.
								bufGfx.fillRect(slotPixelCursor, 52, 76, 22);
								bufGfx.setColor(0);
								bufGfx.drawRect(slotPixelCursor, 52, 76, 22);
								int houseCount = currentSquare.houses;
								// Five houses draw a single centred image 12 and skip the house
								// row; this break leaves the switch, not the method.
								if(houseCount == 5)
								{
									bufGfx.drawImage(loadImage(12), slotPixelCursor + 38, 74, 36);
									break;
								}
								if(houseCount > 0)
								{
									bufGfx.drawImage(loadImage(16), slotPixelCursor + 1, 73, 36);
								}
								int j = 0;
								while(j < houseCount)
								{
									// Houses overlap by one pixel: house j sits at x + (w - 1) * j
									// + 2, so with a 10-pixel image the third house is at x + 20.
									bufGfx.drawImage(loadImage(11), slotPixelCursor + (loadImage(11).getWidth() - 1) * j
											+ 2, 73, 36);
									j += 1;
								}
								break;
							}
						default:
							break;
					}
					if(blockType > 3)
					{
						if(imageIndex != -1)
						{
							// Type 6 variant 1 is centred at y 152 (anchor 3, HCENTER|VCENTER);
							// other images stand on y 162 (anchor 33, BOTTOM|HCENTER).
							if(blockType == 6 && subType == 1)
							{
								bufGfx.drawImage(loadImage(imageIndex), slotPixelCursor + 38, 152, 3);
							}
							else
							{
								bufGfx.drawImage(loadImage(imageIndex), slotPixelCursor + 38, 162, 33);
							}
						}
						int nameIndex = currentSquare.nameIndex;
						Image namesImg = loadImage(70);
						// Image 70 stacks 40 name rows of equal height; clipping to one row and
						// shifting the sheet up by nameIndex rows shows one name, e.g. a 400-pixel
						// sheet gives 10-pixel rows and nameIndex 5 draws it 50 pixels higher.
						int nameH = namesImg.getHeight() / 40;
						bufGfx.setClip(slotPixelCursor + 38 - (namesImg.getWidth() >> 1),
								52 + (blockType == 9 ? 25 : 3), namesImg.getWidth(), nameH);
						bufGfx.drawImage(namesImg, slotPixelCursor + 38 - (namesImg.getWidth() >> 1),
								52 + (blockType == 9 ? 25 : 3) - nameIndex * nameH, 20);
						// Restores a clip that stops at y 205, leaving the status bar area
						// untouched.
						bufGfx.setClip(0, 0, 176, 205);
					}
					else if(imageIndex != -1)
					{
						// Corner images come in two halves: the corner closing the side uses the
						// next image and blanks everything left of it, while the side's own first
						// corner blanks everything right of it, so the view ends at the corners.
						bufGfx.setColor(0xB06000);
						if(currentIndex / 10 != side)
						{
							imageIndex++;
							if(slotPixelCursor > 0)
							{
								bufGfx.fillRect(0, 52, slotPixelCursor, 151);
							}
						}
						else if(slotPixelCursor + 76 < 176)
						{
							bufGfx.fillRect(slotPixelCursor + 76, 52, 176 - (slotPixelCursor + 76), 151);
						}
						bufGfx.setColor(0);
						int drawnImageIndex = imageIndex;
						// Images 45 and 46 trade places, so that corner uses its halves in the
						// opposite order to the others.
						if(imageIndex == 46)
						{
							drawnImageIndex = 45;
						}
						else if(imageIndex == 45)
						{
							drawnImageIndex = 46;
						}
						bufGfx.drawImage(loadImage(drawnImageIndex), slotPixelCursor + 38, 109, 3);
					}
				}
				slotPixelCursor += blockType > 3 ? 76 : 75;
				// Index 0 wraps to 39, keeping the descending order across the strip's seam.
				currentIndex--;
				if(currentIndex < 0)
				{
					currentIndex = 39;
				}
			}
			// rightEdge - 88 is the strip position at the screen centre; toSlot also wraps it when
			// it is negative.
			Square centreSquare = GameState.squareAt(toSlot(rightEdge - 88));
			bufGfx.setColor(0xB0F0B0);
			bufGfx.fillRect(0, 0, 176, fontSize);
			drawNameText(bufGfx, centreSquare, player);
			// Visits every other player once in GameState.nextPlayer order, ending back at player;
			// the viewed player is drawn afterwards, so its token lands on top.
			Player2 nextPlayer = GameState.nextPlayer(player);
			do
			{
				if(!nextPlayer.bankrupt)
				{
					// Players on the jail corner's position are split by inJail: jailed ones stand
					// higher (y 133) and one pixel further right than visitors (y 165).
					if(nextPlayer.getPixelPosition() == GameState.squarePosition(10))
					{
						// Counts earlier players, starting from player itself, that share this
						// jail status and position; each one moves the token 10 pixels right.
						int rivalSlot = 0;
						Player2 earlierRival = player;
						while(earlierRival != nextPlayer)
						{
							if(earlierRival.inJail == nextPlayer.inJail && earlierRival.getPixelPosition() == nextPlayer.getPixelPosition())
							{
								rivalSlot += 1;
							}
							earlierRival = GameState.nextPlayer(earlierRival);
						}
						// Screen x is the viewed player's position minus this token's position
						// plus boardOffset and a base of 70, which is 18 pixels left of the 88
						// centre used elsewhere; values below -760 are raised by a whole strip.
						int shift = player.getPixelPosition() - nextPlayer.getPixelPosition() + this.boardOffset + rivalSlot * 10 + 70;
						if(shift < -760)
						{
							shift += 3040;
						}
						int crossShift = shift + (nextPlayer.inJail ? 1 : 0);
						int tokenX = wrapPosition(crossShift);
						int tokenY = nextPlayer.inJail ? 133 : 165;
						bufGfx.drawImage(loadImage(nextPlayer.token), tokenX, tokenY, 33);
					}
					else
					{
						// Other tokens are drawn only when their square is a corner, square 41 or
						// on the viewed side.
						if(nextPlayer.getSquare() % 10 == 0 || nextPlayer.getSquare() / 10 == side || nextPlayer.getSquare() == 41)
						{
							// Counts the players between player and this one that share its
							// position; the viewed player is not counted because it is drawn
							// separately.
							int sameSlot = 0;
							Player2 earlierPlayer = player;
							while(true)
							{
								Player2 compare = GameState.nextPlayer(earlierPlayer);
								if(compare == nextPlayer)
								{
									break;
								}
								if(compare.getPixelPosition() == nextPlayer.getPixelPosition())
								{
									sameSlot += 1;
								}
								earlierPlayer = compare;
							}
							// Odd counts move 13 pixels right and each pair lifts the token 8
							// pixels: a count of 3 gives x + 13 and y 133 - 8 = 125.
							int shift = player.getPixelPosition() - nextPlayer.getPixelPosition() + this.boardOffset + sameSlot % 2 * 13 + 88;
							if(shift < -760)
							{
								shift += 3040;
							}
							int tokenX = wrapPosition(shift);
							int tokenY = 133 - sameSlot / 2 * 8;
							bufGfx.drawImage(loadImage(nextPlayer.token), tokenX, tokenY, 3);
						}
					}
				}
			}
			while((nextPlayer = GameState.nextPlayer(nextPlayer)) != player);
			// The viewed token goes at the centre (88 plus boardOffset, wrapped) when its slot is
			// a corner or on the viewed side; jailed tokens use y 133 and one extra pixel,
			// visitors y 165.
			int ownSlot = toSlot((this.playerPosition + this.boardOffset) % 3040);
			if(ownSlot % 10 == 0 || ownSlot / 10 == side)
			{
				bufGfx.drawImage(loadImage(player.token), wrapPosition(this.boardOffset + 88 + (player.inJail ? 1 : 0)),
						player.inJail ? 133 : 165, 33);
			}
			GameView.boardDirty = false;
			// Resets the buffer's font to plain, as loadFonts left it before drawing.
			loadFonts(bufGfx);
			targetGfx.drawImage(this.boardBuffer, 0, 0, 20);
		}
		// Everything below is painted on every call, whether or not the buffer was rebuilt.
		Image tileImg = loadImage(53);
		tileImg.getHeight();
		// The centred square's colour shows through the title band of frame image 53, which is
		// drawn over it.
		targetGfx.setColor(GameState.squareAt(toSlot((this.playerPosition + this.boardOffset) % 3040)).getColor());
		targetGfx.fillRect(5, 22, 166, 14);
		targetGfx.drawImage(tileImg, 0, 0, 20);
		targetGfx.setColor(0);
		targetGfx.setFont(smallBoldFont);
		drawTitle(targetGfx, 25, 0);
		// The name is clipped to the left 64 pixels; cash is right-aligned at x 169 (anchor 24,
		// TOP|RIGHT) in its own 64-pixel clip.
		targetGfx.setClip(8, 10, 64, 15);
		targetGfx.drawString(player.getName().toUpperCase(), 8, 10, 20);
		targetGfx.setClip(105, 10, 64, 15);
		targetGfx.drawString(Square.formatMoney(player.cash, true), 169, 10, 24);
		targetGfx.setClip(0, 0, 176, 220);
		// token + 55 picks the small variant; imageNames keeps the ten small tokens 55 entries
		// after the full-size ones.
		targetGfx.drawImage(loadImage(player.token + 55), 89, 13, 3);
		targetGfx.drawImage(loadImage(54), 0, 219, 36);
		if((GameState.promptPlayer == null || GameState.promptPlayer.isHuman()) && this.menuItems[this.menuSelected] != null)
		{
			// layout[42] places the prompt label; menuHidden picks message 192 or 193.
			targetGfx.drawString(MonopolyText.messages[menuHidden ? 192 : 193], layout[42][0], layout[42][1] - 4, 36);
		}
		if(GameState.showsFirstCard(player))
		{
			// Sprite sheet 69 is clipped to the 16x11 size in layout[43] and shifted left by
			// layout[43][2] (64), so only that part of the sheet shows at layout[40].
			targetGfx.setClip(layout[40][0], layout[40][1], layout[43][0], layout[43][1]);
			targetGfx.drawImage(loadImage(69), layout[40][0] - layout[43][2], layout[40][1], 20);
		}
		if(GameState.showsSecondCard(player))
		{
			// The second icon uses layout[44]: a 16x11 window at sheet offset 48, drawn at
			// layout[41].
			targetGfx.setClip(layout[41][0], layout[41][1], layout[44][0], layout[44][1]);
			targetGfx.drawImage(loadImage(69), layout[41][0] - layout[44][2], layout[41][1], 20);
		}
		// Ownership mini-map: each square owned by player gets a marker in a 12x16 box
		// (layout[45]) at layout[index], drawn from sprite sheet 69.
		int squareIdx = 39;
		while(true)
		{
			if(squareIdx < 0)
			{
				targetGfx.setFont(plainFont);
				targetGfx.setClip(0, 0, 176, 220);
				break;
			}
			Square sq = GameState.squareAt(squareIdx);
			targetGfx.setClip(layout[squareIdx][0], layout[squareIdx][1], layout[45][0], layout[45][1]);
			if(sq.owner == player)
			{
				switch(squareIdx)
				{
					case 5:
					case 15:
					case 25:
					case 35:
						// Squares 5, 15, 25 and 35 show the part of the sheet 12 pixels in; 12
						// uses 24 and 28 uses 36, one box width per step.
						targetGfx.drawImage(loadImage(69), layout[squareIdx][0] - layout[45][0], layout[squareIdx][1], 20);
						break;
					case 12:
						targetGfx.drawImage(loadImage(69), layout[squareIdx][0] - layout[45][0] * 2, layout[squareIdx][1], 20);
						break;
					case 28:
						targetGfx.drawImage(loadImage(69), layout[squareIdx][0] - layout[45][0] * 3, layout[squareIdx][1], 20);
						break;
					default:
						targetGfx.drawImage(loadImage(69), layout[squareIdx][0], layout[squareIdx][1], 20);
						// Other owned squares get a 3-pixel colour strip, with Square.colors
						// entries 2, 1 and 0 passed as red, green and blue.
						targetGfx.setColor(Square.colors[squareIdx][2], Square.colors[squareIdx][1], Square.colors[squareIdx][0]);
						targetGfx.fillRect(layout[squareIdx][0] + 1, layout[squareIdx][1] + 1, layout[45][0] - 2, layout[45][2]);
						int houseCount = sq.houses;
						if(houseCount > 0)
						{
							// Houses show as a 3x6 window right of the box, at the y in
							// layout[index][2]; the sheet moves left by 87 + 3 * houses, so two
							// houses select the column 93 pixels in.
							targetGfx.setClip(layout[squareIdx][0] + layout[45][0], layout[squareIdx][2], 3, 6);
							targetGfx.drawImage(loadImage(69), layout[squareIdx][0] + layout[45][0] - 87 - 3 * houseCount, layout[squareIdx][2], 20);
						}
				}
				if(sq.mortgaged)
				{
					// Mortgaged squares add a 10x10 window that starts 80 pixels into the sheet,
					// placed one pixel in and five down from the box corner.
					targetGfx.setClip(layout[squareIdx][0] + 1, layout[squareIdx][1] + 5, 10, 10);
					targetGfx.drawImage(loadImage(69), layout[squareIdx][0] + 1 - 80, layout[squareIdx][1] + layout[45][2] + 2, 20);
				}
			}
			squareIdx--;
		}
	}
	catch(Throwable ex)
	{
	}
}

/**
 * Drives the board view's scrolling: when idle, actions 55 and 57 start a spin forward or back and
 * 56 resets the offset to the player; while spinning, each call moves up to 94 pixels one at a
 * time and stops at the first square centre. The action is returned unchanged in every case.
 */
public final int handleMove(int action)
{
	if(!this.boardSpinning)
	{
		switch(action)
		{
			case 55:
				this.boardReverse = false;
				this.boardSpinning = true;
				return action;
			case 56:
				this.boardOffset = 0;
				return action;
			case 57:
				this.boardSpinning = true;
				this.boardReverse = true;
				return action;
		}
		return action;
	}
	for(int i = 0; i < 94; i += 1)
	{
		if(this.boardReverse)
		{
			this.boardOffset -= 1;
			if(this.boardOffset < 0)
			{
				// Wraps the offset back into 0..3039.
				this.boardOffset = 3040 + this.boardOffset;
			}
		}
		else
		{
			this.boardOffset += 1;
			if(this.boardOffset >= 3040)
			{
				this.boardOffset = this.boardOffset - 3040;
			}
		}
		int displayedPosition = (this.boardOffset + this.playerPosition) % 3040;
		int slotAtOffset = toSlot(displayedPosition);
		// Centre of the slot under the view: slot 5 gives 6 * 76 - 38 = 418. Going forward from
		// 450, the first centre met is slot 6's at 494, 44 pixels on, so the spin ends within this
		// call.
		int alignedReference = (slotAtOffset + 1) * 76 + (slotAtOffset / 10 + 1) * 0 - 38;
		if(displayedPosition == alignedReference)
		{
			this.boardSpinning = false;
			// boardDirty is set only at the moment the spin stops.
			GameView.boardDirty = true;
			return action;
		}
	}
	return action;
}

/**
 * Maps a strip difference into a range around 0: values above 3040 are reduced modulo 3040, then
 * anything above 1520 loses a whole strip, e.g. 3000 becomes -40 and 3100 becomes 60.
 */
private static int wrapPosition(int boardOffsetPosition)
{
	if(boardOffsetPosition > 3040)
	{
		boardOffsetPosition %= 3040;
	}
	if(boardOffsetPosition > 1520)
	{
		boardOffsetPosition -= 3040;
	}
	return boardOffsetPosition;
}

/**
 * Draws the two dice side by side, then message 61 after a roll, or message 68 for a double when
 * sameDice is set; nothing is drawn while the controller is paused. A die value d uses image 33 +
 * d.
 */
public static void drawDialog(Graphics gfx, int dieA, int dieB, boolean justRolled, boolean sameDice)
{
	if(!GameState.controller.paused)
	{
		gfx.setColor(255, 255, 255);
		gfx.fillRect(45, 53, 85, 40);
		gfx.drawImage(loadImage(33 + dieA), 45, 53, 20);
		gfx.drawImage(loadImage(33 + dieB), 90, 53, 20);
		gfx.setColor(0);
		gfx.setFont(plainFont);
		if(justRolled)
		{
			gfx.drawString(MonopolyText.messages[61], 88, 213, 33);
		}
		else if(sameDice && dieA == dieB)
		{
			gfx.drawString(MonopolyText.messages[68], 88, 198, 17);
		}
	}
}

/**
 * Fetches the three fonts and selects the plain one on gfx; painters call it before and after
 * drawing into the buffer, so the buffer's Graphics ends up with the plain font.
 */
public static void loadFonts(Graphics gfx)
{
	GameView.plainFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	GameView.boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	GameView.smallBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	gfx.setFont(GameView.plainFont);
}

/**
 * Returns the largest page offset for the card screens: 188 times one less than the number of
 * distinct groups among the matching squares, e.g. three groups give 376 and none gives -188.
 * Groups are tracked as bits of an int, so group numbers must stay below 32.
 */
public static int countOwned(Player2 owner, int groupState)
{
	int totalOwned = -1;
	int colorsSeen = 0;
	for(int i = 0; i < 40; i += 1)
	{
		Square ld = GameState.squareAt(i);
		if(Square.matches(owner, ld, groupState))
		{
			int colorBit = 1 << ld.getGroup();
			if((colorsSeen & colorBit) == 0)
			{
				colorsSeen |= colorBit;
				totalOwned += 1;
			}
		}
	}
	return 188 * totalOwned;
}

/**
 * Handles keys on the property-card pages: animates a page change 47 pixels per call, scrolls the
 * front card 7 pixels per press, cycles the card at the front and starts page changes within
 * countOwned. Modes 3, 4 and 5, and mode 1 while GameState.state is 34, skip the
 * Square.pageChanged and clearMenu calls. The key is always returned; keys that change nothing
 * return early without setting boardDirty.
 */
public final int handleKey(int key, Player2 player, int mode)
{
	boolean dirty = true;
	boolean syncMenu = true;
	switch(mode)
	{
		case 1:
			if(GameState.state == 34)
			{
				syncMenu = false;
			}
			break;
		case 3:
		case 4:
		case 5:
			syncMenu = false;
			break;
		default:
			break;
	}
	if(this.boardSpinning)
	{
		this.boardOffset += this.boardReverse ? -47 : 47;
		// 188 is four steps of 47, so a page change takes four calls, e.g. 188 in reverse passes
		// 141, 94 and 47 and stops at 0.
		if(this.boardOffset % 188 == 0)
		{
			this.boardSpinning = false;
			if(syncMenu)
			{
				Square.pageChanged();
			}
		}
	}
	else
	{
		// Page under the view; boardOffset is a multiple of 188 whenever no spin is running.
		int selectedSlot = this.boardOffset / 188;
		switch(key)
		{
			case -5:
			case 50:
				break;
			case 53:
				if(this.counters[selectedSlot + 40] != 0)
				{
					this.counters[selectedSlot + 40] -= 7;
					if(this.counters[selectedSlot + 40] < 0)
					{
						this.counters[selectedSlot + 40] = 0;
					}
					break;
				}
				return key;
			case 48:
				if(this.counters[selectedSlot + 40] < this.counters[selectedSlot + 50])
				{
					this.counters[selectedSlot + 40] += 7;
					if(this.counters[selectedSlot + 40] >= this.counters[selectedSlot + 50])
					{
						// The scroll stops one pixel short of the content height that
						// drawCardDetails stored in counters[50 + page].
						this.counters[selectedSlot + 40] = this.counters[selectedSlot + 50] - 1;
					}
					break;
				}
				return key;
			case 55:
				if(this.boardOffset > 0)
				{
					this.boardSpinning = true;
					this.boardReverse = true;
					if(syncMenu)
					{
						clearMenu();
					}
					this.pendingState = 0;
					break;
				}
				return key;
			case 56:
				// Advances this page's front-card choice; drawPropertyCards takes it modulo the
				// group size, so repeated presses cycle through the stack.
				this.counters[selectedSlot + 30] += 1;
				this.counters[selectedSlot + 40] = 0;
				player.clearKey();
				if(syncMenu)
				{
					Square.pageChanged();
				}
				this.pendingState = 0;
				break;
			case 57:
				if(this.boardOffset < countOwned(player, mode))
				{
					this.boardReverse = false;
					this.boardSpinning = true;
					if(syncMenu)
					{
						clearMenu();
					}
					this.pendingState = 0;
					break;
				}
				return key;
			default:
				return key;
		}
	}
	GameView.boardDirty = dirty;
	return key;
}

/**
 * Draws four rent rows from getValue(1) to getValue(4) and returns the y after them. Type 9
 * squares show 1 to 4 house icons in top-anchored rows; other types show image 30 with "x1" to
 * "x4" in bottom-anchored rows, moving y down before each row.
 */
private static int drawInfoRows(Graphics g, Square ld, int y, int x, int lineHeight)
{
	int section;
	if((ld.getType() & 255) == 9)
	{
		Image houseImage = loadImage(11);
		int housesX = houseImage.getWidth();
		int housesRowHeight = Math.max(lineHeight, houseImage.getHeight() + 2);
		for(section = 1; section < 5; section += 1)
		{
			for(int house = 0; house < section; house += 1)
			{
				g.drawImage(houseImage, x + housesX * house, y, 20);
			}
			// Amounts are right-aligned one pixel inside a 165-pixel row.
			g.drawString(Square.formatMoney(ld.getValue(section), false), x + 165 - 1, y, Graphics.RIGHT | Graphics.TOP);
			y += housesRowHeight;
		}
	}
	else
	{
		Image iconImage = loadImage(30);
		int labelX = iconImage.getWidth() + 2;
		// Row height is the taller of the icon and the plain font, plus 2.
		int rowHeight = Math.max(iconImage.getHeight() + 2, plainFont.getHeight() + 2);
		for(section = 1; section < 5; section += 1)
		{
			y += rowHeight;
			g.drawImage(loadImage(30), x, y, 36);
			g.drawString("x" + section, x + labelX, y, 36);
			g.drawString(Square.formatMoney(ld.getValue(section), false), x + 165 - 1, y, Graphics.RIGHT | Graphics.BOTTOM);
		}
	}
	return y;
}

/**
 * Fills the front card's body on white, scrolled up by counters[40 + page], and records the
 * content height that limits that scroll. Mortgaged squares show three centred lines; otherwise
 * types 7, 8 and 9 show their rent details, followed by two lines common to all types.
 */
private void drawCardDetails(Square ld, int page, Graphics g, int top, int x)
{
	int y = top - this.counters[page + 40];
	g.setColor(0xFFFFFF);
	g.fillRect(x, top, 168, 205 - top - 2);
	g.setColor(0);
	// Evaluates to 25.
	int lineHeight = Math.max(15, 25);
	if(ld.mortgaged)
	{
		g.drawString(MonopolyText.messages[70], x + 82, y, 17);
		y += lineHeight;
		g.drawString(MonopolyText.messages[4], x + 82, y, 17);
		y += lineHeight;
		g.drawString(Square.formatAmount(ld.getValue(9)), x + 82, y, 17);
	}
	else
	{
		switch(ld.getType() & 255)
		{
			case 7:
			{
				if(ld.owner != null)
				{
					// The owner's name is right-aligned above the image (anchor 24, TOP|RIGHT).
					g.drawString(ld.owner.getName(), x + 165 - 1, y + 2, 24);
				}
				y += lineHeight + 1;
				g.drawImage(loadImage(13), x + 82, y, 17);
				y += loadImage(13).getHeight();
				g.drawString(MonopolyText.messages[0], x, y, 20);
				g.drawString(MonopolyText.messages[6], x + 165 - 1, y, 24);
				y += lineHeight;
				y = drawInfoRows(g, ld, y, x, lineHeight);
				break;
			}
			case 8:
			{
				if(ld.owner != null)
				{
					g.drawString(ld.owner.getName(), x + 165 - 1, y + 2, 24);
				}
				// The type's high byte selects the image and swaps the two icon images: variant 0
				// uses 31 then 32, variant 1 uses 32 then 31.
				int logoIndex = 14 + (ld.getType() >> 8);
				y += lineHeight + 1;
				g.drawImage(loadImage(logoIndex), x + 82, y, 17);
				y += loadImage(logoIndex).getHeight();
				int firstIconIndex = 31 + (ld.getType() >> 8);
				int secondIconIndex = 32 - (ld.getType() >> 8);
				int iconRowHeight = (Math.max(loadImage(firstIconIndex).getHeight(), loadImage(secondIconIndex).getHeight())) + 2;
				int iconColWidth = loadImage(firstIconIndex).getWidth() + 1;
				g.drawString(MonopolyText.messages[0], x, y, 20);
				y += lineHeight;
				y += Math.max(iconRowHeight, 15);
				g.drawImage(loadImage(firstIconIndex), x, y, 36);
				g.drawString("" + ld.getValue(0) + "x", x + 165 - 1, y, 40);
				y += Math.max(iconRowHeight, 15);
				g.drawImage(loadImage(firstIconIndex), x, y, 36);
				g.drawImage(loadImage(secondIconIndex), x + iconColWidth, y, 36);
				g.drawString("" + ld.getValue(1) + "x", x + 165 - 1, y, 40);
				break;
			}
			case 9:
			{
				g.drawString(MonopolyText.messages[0], x, y, 20);
				g.drawString(MonopolyText.messages[6], x + 165 - 1, y, 24);
				y += lineHeight;
				g.drawString(MonopolyText.messages[1], x, y, 20);
				g.drawString(Square.formatMoney(ld.getValue(0), false), x + 165 - 1, y, 24);
				y += lineHeight;
				y = drawInfoRows(g, ld, y, x, lineHeight);
				g.drawImage(loadImage(12), x, y, 20);
				g.drawString(Square.formatMoney(ld.getValue(5), false), x + 165 - 1, y, 24);
				y += lineHeight;
				g.drawString(MonopolyText.messages[2], x, y, 20);
				y += lineHeight;
				g.drawImage(loadImage(11), x, y, 20);
				g.drawString(Square.formatMoney(ld.getValue(6), false), x + 165 - 1, y, 24);
				y += lineHeight;
				g.drawImage(loadImage(12), x, y, 20);
				g.drawString(Square.formatMoney(ld.getValue(7), false), x + 165 - 1, y, 24);
				y += lineHeight;
				break;
			}
			default:
				break;
		}
		g.drawString(MonopolyText.messages[5], x, y, 20);
		y += lineHeight;
		g.drawString(MonopolyText.messages[3], x, y, 20);
		g.drawString(Square.formatMoney(ld.getValue(8), false), x + 165 - 1, y, 24);
	}
	// Stores a content height that does not depend on scroll, since adding the current scroll back
	// cancels the shift applied at the start: top 39, scroll 0 and final y 239 give 239 + 25 - 39
	// - 38 = 187, plus 22 when the type is exactly 9.
	this.counters[page + 50] = y + lineHeight - top + this.counters[page + 40] - 38 + (ld.getType() == 9 ? 22 : 0);
}

/**
 * Lays out the card pages for the squares matching player and mode: counts cards per group into
 * counters 10-19, gives each non-empty group a page x in counters 20-29, 188 apart, and zeroes
 * counters 0-9 so drawing can use them as running indexes. Groups 10 and above are not counted;
 * the page x of an empty group keeps its old value.
 */
private void countSquares(Player2 player, int mode)
{
	Square.clearKeys();
	for(int i = 0; i < 10; i += 1)
	{
		this.counters[i + 10] = 0;
		this.counters[i] = 0;
	}
	for(int i = 0; i < 40; i += 1)
	{
		Square ld = GameState.squareAt(i);
		if(Square.matches(player, ld, mode))
		{
			int colorIdx = ld.getGroup();
			if(colorIdx < 10)
			{
				this.counters[colorIdx] += 1;
				this.counters[colorIdx + 10] += 1;
			}
		}
	}
	// Example: with non-empty groups 1 and 3 and boardOffset 188, group 1 gets x -184 and group 3
	// gets x 4, the centred position.
	int xOffset = 4 - this.boardOffset;
	for(int i = 0; i < 10; i += 1)
	{
		if(this.counters[i] != 0)
		{
			this.counters[i + 20] = xOffset;
			xOffset += 188;
		}
		this.counters[i] = 0;
	}
}

/**
 * Draws a 3-pixel-wide scroll bar whose thumb is proportional to the visible part, and records the
 * arrow positions for paintHud when the bar is on screen. trackPos is the scroll and totalCount
 * the full length; totalCount must not be 0.
 */
private void drawVerticalBar(Graphics gfx, int barX, int barY, int barH, int trackPos, int totalCount)
{
	this.redrawFlags |= 0x80;
	markDirty(1);
	if(barX >= 0 && barX < 176)
	{
		// Packs x, the top arrow y (3 below the top) and the bottom arrow y (3 above the bottom)
		// into one int at 8 bits each, so each must stay below 256.
		this.vBarArrows = barX + 1 - 1 + (barY + 3 << 8) + (barY + barH - 3 << 16);
	}
	int saved = gfx.getColor();
	gfx.setColor(0xFFFFFF);
	gfx.fillRect(barX, barY, 2, barH - 1);
	gfx.setColor(saved);
	gfx.drawRect(barX, barY, 2, barH - 1);
	barH -= 2;
	// The thumb spans h * pos / total to (pos + h) * h / total, capped at the track: a 176-pixel
	// track at scroll 0 with total 352 gives 0 to 88.
	int thumbTop = barH * trackPos / totalCount;
	int thumbBot = (trackPos + barH) * barH / totalCount;
	if(thumbBot > barH)
	{
		thumbBot = barH;
	}
	gfx.drawRect(barX + 1, barY + thumbTop + 1, 0, thumbBot - thumbTop - 1);
}

/**
 * Horizontal version of drawVerticalBar; the arrow bit and positions are recorded only when
 * showArrows is set, which drawTrade passes for the active side.
 */
private void drawHorizontalBar(Graphics gfx, int barX, int barY, int barW, int trackPos, int totalCount, boolean showArrows)
{
	if(showArrows)
	{
		this.redrawFlags |= 0x100;
		markDirty(2);
		// Packs the arrow y (bar y less half the sprite height), the left arrow x (barX + 1) and
		// the right arrow x (barX + barW - 7).
		this.hBarArrows = barY + 1 - 1 - (this.stripImage.getHeight() >> 1) + (barX + 1 << 8) + (
				(barX + barW + 1 - 8) << 16);
	}
	int saved = gfx.getColor();
	gfx.setColor(this.backgroundColor);
	gfx.fillRect(barX, barY, barW - 1, 2);
	gfx.setColor(saved);
	gfx.drawRect(barX, barY, barW - 1, 2);
	int thumbLeft = barW * trackPos / totalCount;
	// Adds half of totalCount before dividing, so the thumb's right edge rounds to the nearest
	// pixel instead of down.
	int thumbRight = ((trackPos + barW) * barW + (totalCount >> 1)) / totalCount;
	if(thumbRight > barW)
	{
		thumbRight = barW;
	}
	gfx.drawRect(barX + thumbLeft, barY + 1, thumbRight - thumbLeft - 1, 0);
}

/**
 * Draws the square's name at y 1, centred when it fits the 176-pixel width and left-aligned
 * otherwise, and makes it the marquee text; with a null Graphics only the marquee text is updated.
 * A changed name restarts the marquee from 0.
 */
private void drawNameText(Graphics g, Square ld, Player2 player)
{
	String groupName = ld.getName(player);
	int fontWidth = plainFont.stringWidth(groupName);

	if(g != null)
	{
		if(fontWidth > 176)
		{
			g.drawString(groupName, 0, 1, 20);
			this.textWidth = fontWidth;
		}
		else
		{
			g.drawString(groupName, 176 - fontWidth >> 1, 1, 20);
		}
	}
	if(!groupName.equals(this.scrollText))
	{
		this.scrollText = groupName;
		this.scrollOffset = 0;
		this.textWidth = fontWidth;
	}
}

/**
 * Draws scrollText in an 18-pixel band of the given colour: centred if it fits width, otherwise
 * scrolling one pixel per call. For a 200-pixel text in 165 pixels the offset stays 0 through
 * counter 31, reaches -35 at 66, holds there until the counter passes 95 and then starts over.
 */
private void drawMarquee(Graphics gfx, int color, int x, int y, int width)
{
	int saved = gfx.getColor();
	// textWidth must belong to the current scrollText; drawNameText and drawOwnerColumn set the
	// two together.
	if(this.textWidth <= width)
	{
		gfx.setColor(color);
		gfx.fillRect(x, y, width, 18);
		gfx.setColor(saved);
		gfx.drawString(this.scrollText, x + (width - this.textWidth >> 1), y, 20);
		return;
	}
	int offset = 0;
	gfx.setColor(color);
	gfx.fillRect(x, y, width, 18);
	gfx.setColor(saved);
	// Pause before scrolling, then hold once the end of the text is shown
	if(this.scrollOffset > 30)
	{
		offset = 30 - this.scrollOffset + 1;
		if(this.scrollOffset > 30 + this.textWidth - width)
		{
			offset = width - this.textWidth;
		}
	}
	gfx.setClip(x, y, width, 18);
	gfx.drawString(this.scrollText, x + offset, y, 20);
	gfx.setClip(0, 0, 176, 220);
	this.scrollOffset += 1;
	if(this.scrollOffset > this.textWidth - width + 60)
	{
		this.scrollOffset = 0;
	}
}

/**
 * Paints the property-card pages for squares matching player and mode, one page per colour group
 * with its cards stacked, and returns the number of matching squares counted at the last rebuild.
 * The centred page's front card gets its details and scroll bar, and the name marquee is drawn
 * over it on every call while no page change is animating.
 */
public final int drawPropertyCards(Graphics gfx, Player2 player, int mode)
{
	// Bits 4, 0x20 and 0x40: centre, left and right arrows.
	this.redrawFlags |= 0x64;
	markDirty(32);
	this.backgroundColor = 0xFFFFFF;
	if(GameView.boardDirty)
	{
		Graphics bufGfx = this.boardBuffer.getGraphics();
		loadFonts(bufGfx);
		bufGfx.setColor(0xFFFFFF);
		bufGfx.fillRect(0, 0, 176, 220);
		bufGfx.setColor(0);
		countSquares(player, mode);
		visibleCount = 0;
		// Evaluates to 21.
		int headerHeight = Math.max(15, 21);
		int squareIndex = 0;
		while(squareIndex < 40)
		{
			Square sq = GameState.squareAt(squareIndex);
			if(Square.matches(player, sq, mode))
			{
				visibleCount += 1;
				int colorIdx = sq.getGroup();
				int cardX = this.counters[colorIdx + 20];
				// Page number of this group, e.g. x 4 with offset 188 gives (4 + 188 - 4) / 188 =
				// 1.
				int slot = (cardX + this.boardOffset - 4) / 188;
				// Only pages at least partly on the 176-pixel screen are drawn.
				if(cardX >= -168 && cardX <= 176)
				{
					// A negative front-card choice is raised by one group size, e.g. -1 in a group
					// of 3 becomes 2.
					if(this.counters[slot + 30] < 0)
					{
						this.counters[slot + 30] += this.counters[colorIdx + 10];
					}
					// The front card of the centred page supplies the name for the marquee.
					if(cardX == 4 && this.counters[colorIdx] == this.counters[slot + 30] % this.counters[colorIdx + 10])
					{
						drawNameText(null, sq, player);
					}
					if(colorIdx < 10)
					{
						// counters[group] is this card's position within its group; the front card
						// is the page's choice modulo the group size.
						if(this.counters[colorIdx] == this.counters[slot + 30] % this.counters[colorIdx + 10])
						{
							int cardLeft = cardX + 2;
							// Type 9 cards start their body one pixel higher below the header than
							// other cards.
							int cardTop = 16 + headerHeight + ((sq.getType() & 255) == 9 ? 1 : 2);
							int cardHeight = 205 - cardTop - 2;
							bufGfx.setClip(cardLeft, cardTop, 165, cardHeight);
							// Details are drawn only while the page is centred and still; during a
							// page change the front card shows just its frame.
							if(!this.boardSpinning && cardX == 4 && this.counters[colorIdx] == this.counters[slot + 30] % this.counters[colorIdx + 10])
							{
								this.cursorX = cardLeft;
								drawCardDetails(sq, slot, bufGfx, cardTop, cardLeft);
								this.cursorColor = sq.getColor();
							}
							bufGfx.setClip(0, 0, 176, 205);
							// Cards whose type is exactly 9 get the coloured header with owner and
							// buildings.
							if(sq.getType() == 9)
							{
								bufGfx.drawLine(cardX, 16 + headerHeight, cardX + 168 - 1, 16 + headerHeight);
								bufGfx.setColor(sq.getColor());
								bufGfx.fillRect(cardX + 1, 1, 167, 16 + headerHeight);
								bufGfx.setColor(0);
								if(sq.owner != null)
								{
									bufGfx.drawString(sq.owner.getName(), cardX + 168 - 2, 20, 24);
								}
								int houseCount = sq.houses;
								if(houseCount == 5)
								{
									bufGfx.drawImage(loadImage(12), cardX + 2, 17, 20);
								}
								else
								{
									for(int house = 0; house < houseCount; house += 1)
									{
										bufGfx.drawImage(loadImage(11), cardX + 2 + loadImage(11).getWidth() * house, 18, 20);
									}
								}
							}
							if(this.counters[slot + 50] > 0)
							{
								drawVerticalBar(bufGfx, cardLeft + 165 + 1, cardTop - 2, cardHeight + 4,
										this.counters[slot + 40] - 15, this.counters[slot + 50] - 1);
							}
						}
						// Post-increment: the group's first card draws the full card outline and
						// advances the running index; later cards draw a thin edge 2 pixels
						// further right and 4 lower per position.
						if(this.counters[colorIdx]++ == 0)
						{
							bufGfx.drawRect(cardX, 0, 168, 204);
						}
						else
						{
							bufGfx.drawRect(cardX + 168 + (this.counters[colorIdx] * 2 - 4), this.counters[colorIdx] * 4 - 4, 2,
									204 - (this.counters[colorIdx] * 4 - 4));
							// Groups below 8 also get a colour mark on each stacked edge.
							if(sq.getGroup() < 8)
							{
								bufGfx.setColor(sq.getColor());
								bufGfx.fillRect(cardX + 168 - 4 + this.counters[colorIdx] * 2 + 1, this.counters[colorIdx] * 4 - 4 + 1, 1, 37);
								bufGfx.setColor(0);
								bufGfx.drawLine(cardX + 168 - 4 + this.counters[colorIdx] * 2, 16 + this.counters[colorIdx] * 4 - 4 + 22,
										cardX + 168 - 2 + this.counters[colorIdx] * 2, 16 + this.counters[colorIdx] * 4 - 4 + 22);
							}
						}
					}
				}
			}
			squareIndex += 1;
		}
		loadFonts(bufGfx);
		GameView.boardDirty = false;
		gfx.drawImage(this.boardBuffer, 0, 0, 20);
	}
	// Drawn straight onto gfx on every call, over the copied buffer, so the marquee advances
	// without a rebuild.
	if(visibleCount != 0 && !this.boardSpinning)
	{
		drawMarquee(gfx, this.cursorColor, this.cursorX, 1, 165);
	}
	return visibleCount;
}

/**
 * Recomputes the card page layout, resets every page's vertical scroll and sets pendingState back
 * to 0.
 */
public final void prepareSquares(Square sq, Player2 player, int mode)
{
	countSquares(player, mode);
	for(int i = 0; i < 10; i += 1)
	{
		this.counters[i + 40] = 0;
	}
	this.pendingState = 0;
}

/**
 * Returns the index of the front card on the centred page, walking the squares in the same order
 * and with the same running indexes as drawPropertyCards; returns 40 while a page change animates
 * or when no card qualifies.
 */
public final int selectedCardSquare(Player2 player, int mode)
{
	int result = 40;
	if(!this.boardSpinning)
	{
		countSquares(player, mode);
		for(int j = 0; j < 40; j += 1)
		{
			Square ld = GameState.squareAt(j);
			if(Square.matches(player, ld, mode))
			{
				int colorIdx = ld.getGroup();
				int centerX = this.counters[colorIdx + 20];
				int slot = (centerX + this.boardOffset - 4) / 188;
				if(centerX == 4 && this.counters[colorIdx] == this.counters[slot + 30] % this.counters[colorIdx + 10])
				{
					return j;
				}
				this.counters[colorIdx] += 1;
			}
		}
	}
	return result;
}

/**
 * Paints the scrolling text screen: textLines inside a framed box, 15 pixels apart and moved by
 * listScroll, with a scroll bar when listCount is positive. Sets bit 0x400, which getStatus and
 * applyKey use to recognise this screen.
 */
public final void drawLines(Graphics gfx)
{
	this.redrawFlags |= 0x400;
	if(GameView.boardDirty)
	{
		Graphics bufGfx = this.boardBuffer.getGraphics();
		loadFonts(bufGfx);
		bufGfx.setColor(0xFFFFFF);
		bufGfx.setClip(5, fontSize, 167, 176);
		bufGfx.fillRect(5, fontSize, 166, 175);
		bufGfx.setColor(0);
		bufGfx.drawRect(5, fontSize, 165, 174);
		bufGfx.setClip(7, 17, 159, 171);
		// A negative listCount holds the text still and moves it down by half its magnitude, e.g.
		// -40 starts the text at y 37; otherwise the text scrolls up by listScroll.
		int startY = 17 - (this.listCount < 0 ? this.listCount >> 1 : this.listScroll);
		for(int i = 0; i < this.itemCount; i += 1)
		{
			if(this.textLines[i] != null)
			{
				bufGfx.drawString(this.textLines[i], 87, startY, 17);
			}
			startY += fontSize;
		}
		bufGfx.setClip(0, 0, 176, 220);
		if(this.listCount > 0)
		{
			// The total length is the scroll range plus the 171-pixel visible area, so the thumb
			// shrinks as the scroll range grows.
			drawVerticalBar(bufGfx, 168, fontSize, 175, this.listScroll, this.listCount + 171);
		}
		GameView.boardDirty = false;
		gfx.drawImage(this.boardBuffer, 0, 0, 20);
	}
}

/**
 * Reports the text screen's scroll state: 0 when the text screen is not active or GameState.state
 * is 36, 38 or 45, then 1 at the top, 2 part way and 3 at the end.
 */
public final int getStatus()
{
	int state = GameState.state;
	int status = 0;

	if((this.redrawFlags & 1024) != 0)
	{
		if(state == 36 || state == 38 || state == 45)
		{
			status = 0;
		}
		else if(this.listScroll < this.listCount)
		{
			status = this.listScroll == 0 ? 1 : 2;
		}
		else
		{
			status = 3;
		}
	}
	return status;
}

public final void resetScroll()
{
	this.listScroll = 0;
}

/**
 * Reads the player's key, clears it for the scroll keys 48 and 53, and passes it on to applyKey.
 */
public final int processAction(Player2 player)
{
	int action = player.readKey();
	switch(action)
	{
		case 48:
			player.clearKey();
			break;
		case 53:
			player.clearKey();
			break;
	}
	return applyKey(action);
}

/**
 * Applies a key to the text screen and returns what the caller should still act on: 0 when the key
 * scrolled or forced a redraw, otherwise the key itself.
 */
public final int applyKey(int mKey)
{
	int action = mKey;
	switch(mKey)
	{
		case -6:
			GameView.boardDirty = true;
			action = 0;
			break;
		case 48:
			if(this.listScroll < this.listCount)
			{
				// Scrolls 7 pixels per press and stops exactly at listCount.
				this.listScroll += 7;
				if(this.listScroll > this.listCount)
				{
					this.listScroll = this.listCount;
				}
				GameView.boardDirty = true;
				action = 0;
			}
			else if(this.listScroll == this.listCount)
			{
				// -1025 is ~0x400: a further 48 at the end clears the text-screen bit, so
				// getStatus then reports 0, and the key is passed on.
				this.redrawFlags &= -1025;
			}
			break;
		case 53:
			if(this.listScroll != 0)
			{
				this.listScroll -= 7;
				if(this.listScroll < 0)
				{
					this.listScroll = 0;
				}
				GameView.boardDirty = true;
				action = 0;
			}
			break;
	}

	return action;
}

/**
 * Writes text on the 15-pixel bar at y 205, centred for position 1, left-aligned for 4 and
 * right-aligned otherwise. directPaint draws straight onto targetGfx and draws nothing when
 * drawBar is false; otherwise the text goes into statusBarImage, cleared in backgroundColor, which
 * is copied to y 205 even when drawBar is false.
 */
private void drawText(Graphics targetGfx, String text, int position, boolean drawBar, boolean directPaint)
{
	if(directPaint)
	{
		targetGfx.setColor(0);
		if(drawBar)
		{
			// Nine is taken off before clamping, so for any positive font height the offset comes
			// out 0.
			int textOffset = Math.max(0, (15 - plainFont.getHeight() >> 1) - 9);

			if(position == 1)
			{
				targetGfx.drawString(text, 88, 205 + textOffset, 17);
				return;
			}
			if(position == 4)
			{
				targetGfx.drawString(text, 1, 205 + textOffset, 20);
				return;
			}
			targetGfx.drawString(text, 175, 205 + textOffset, 24);
		}
	}
	else
	{
		Graphics bufGfx = this.statusBarImage.getGraphics();
		// Copies the caller's font so that buffered and direct text look the same.
		bufGfx.setFont(targetGfx.getFont());
		bufGfx.setColor(this.backgroundColor);
		bufGfx.fillRect(0, 0, 176, fontSize);
		bufGfx.setColor(0);
		if(drawBar)
		{
			// Centres the text in the 15-pixel bar: a 13-pixel font gives (15 - 13) >> 1 = 1.
			int textOffset = Math.max(0, 15 - plainFont.getHeight() >> 1);

			if(position == 1)
			{
				bufGfx.drawString(text, 88, textOffset, 17);
			}
			else if(position == 4)
			{
				bufGfx.drawString(text, 1, textOffset, 20);
			}
			else
			{
				bufGfx.drawString(text, 175, textOffset, 24);
			}
		}
		targetGfx.drawImage(this.statusBarImage, 0, 205, 20);
	}
}

/**
 * Looks the text up by message index and hands it to drawText.
 */
public final void drawLabel(Graphics gfx, int stringId, int align, boolean drawBar, boolean directPaint)
{
	drawText(gfx, MonopolyText.messages[stringId], align, drawBar, directPaint);
}

/**
 * Shows msg for two seconds; showing the same text again while it is up hides it at once.
 * updateMenu clears it when it expires.
 */
public final void showMessage(String msg)
{
	if(this.message != null && this.message.equals(msg))
	{
		this.message = null;
		this.messageExpiry = System.currentTimeMillis();
	}
	else
	{
		this.message = msg;
		this.messageExpiry = System.currentTimeMillis() + 2000L;
	}
	GameView.needsRedraw = true;
}

/**
 * Routes a key for the screen given by screen and returns the key still to be handled. Screens 0
 * and 2 page through player summaries 188 pixels at a time and scroll within a page; screens 1, 3,
 * 4 and 6 step the player list one row at a time; screens 5 and 7 pass to handleKey for the
 * owner's or the bank's cards.
 */
public final int handleMenu(int direction, int screen, Player2 owner)
{
	int key = direction;
	switch(screen)
	{
		case 0:
		case 2:
			if(this.boardSpinning)
			{
				this.boardOffset += this.boardReverse ? -47 : 47;
				if(this.boardOffset % 188 == 0)
				{
					this.boardSpinning = false;
				}
				GameView.boardDirty = true;
				this.pendingState = 0;
			}
			else
			{
				int squareIdx = this.boardOffset / 188;
				boolean dirty = true;
				switch(direction)
				{
					case 48:
						// Scrolls 7 pixels while the scroll is below the content height less the
						// extra offset less 174: with height 300 and no extra offset, steps from 0
						// stop at 126.
						if(this.counters[squareIdx + 40] < this.counters[squareIdx + 50] - this.counters[squareIdx + 60] - 174)
						{
							this.counters[squareIdx + 40] += 7;
							if(this.counters[squareIdx + 40] >= this.counters[squareIdx + 50] - this.counters[squareIdx + 60] - 167)
							{
								this.counters[squareIdx + 40] = this.counters[squareIdx + 50] - this.counters[squareIdx + 60] - 1 - 167;
							}
						}
						else
						{
							return key;
						}
						break;

					case 53:
						if(this.counters[squareIdx + 40] != 0)
						{
							this.counters[squareIdx + 40] -= 7;
							if(this.counters[squareIdx + 40] < 0)
							{
								this.counters[squareIdx + 40] = 0;
							}
						}
						else
						{
							return key;
						}
						break;

					case 55:
						// Page changes start the slide and return the key; 57 stops before the
						// last page, whose count paintMode leaves in counters[70].
						if(this.boardOffset > 0)
						{
							this.boardSpinning = true;
							this.boardReverse = true;
							this.pendingState = 0;
						}
						return key;

					case 57:
						if(squareIdx < this.counters[70] - 1)
						{
							this.boardReverse = false;
							this.boardSpinning = true;
							this.pendingState = 0;
						}
						return key;

					default:
						return key;
				}
				GameView.boardDirty = dirty;
			}
			break;

		case 1:
		case 3:
		case 4:
		case 6:
			if(this.listAnimating)
			{
				// One call moves a full 32-pixel row, which leaves the scroll a multiple of 32 and
				// ends the step at once.
				this.listScroll += this.listReverse ? -32 : 32;
				if(this.listScroll % 32 == 0)
				{
					this.listAnimating = false;
				}
				GameView.boardDirty = true;
			}
			else
			{
				switch(direction)
				{
					case 48:
						// Stops on the last row, (listCount - 1) * 32; four players allow scrolls
						// up to 96.
						if(this.listScroll < (this.listCount - 1) * 32)
						{
							GameView.boardDirty = true;
							this.listAnimating = true;
							this.listReverse = false;
							this.slideFrames = 2;
						}
						else
						{
							return key;
						}
						break;

					case 53:
						if(this.listScroll > 0)
						{
							GameView.boardDirty = true;
							this.listReverse = true;
							this.listAnimating = true;
							this.slideFrames = 2;
						}
						else
						{
							return key;
						}
						break;
				}
			}
			break;
		case 5:
			// Screen 5 shows the owner's cards in mode 3 and screen 7 the bank's cards in mode 1.
			key = handleKey(key, owner, 3);
			break;
		case 7:
			key = handleKey(key, GameState.bank, 1);
			break;
	}
	return key;
}

/**
 * Returns the player whose page or row the view shows, walking the eight player slots from origin:
 * 188 pixels per live player on screens 0 and 2, 32 per row on screens 1, 3, 4 and 6. Screens 0
 * and 4 start one step back, so their first page or row is the player after origin. Returns null
 * while a slide runs and for other screens; origin must be among the players.
 */
public final Player2 findNeighbor(Player2 origin, int screen)
{
	Player2 result = null;
	switch(screen)
	{
		case 0:
		case 2:
		{
			if(!this.boardSpinning)
			{
				int targetOffset = screen == 0 ? -188 : 0;
				int playerIdx;
				for(playerIdx = 0; (result = GameState.playerAt(playerIdx)) != origin; playerIdx = playerIdx + 1)
				{
				}
				// Moves to the next occupied slot, adding 188 only for players who are not
				// bankrupt, until the running offset matches boardOffset on a live player;
				// boardOffset 376 on screen 2 lands on the third live player, counting origin as
				// the first.
				while(targetOffset != this.boardOffset || result.bankrupt)
				{
					if(!result.bankrupt)
					{
						targetOffset = targetOffset + 188;
					}
					while((result = GameState.playerAt(playerIdx = (playerIdx + 1) % 8)) == null)
					{
					}
				}
			}
			return result;
		}

		case 1:
		case 3:
		case 4:
		{
			if(!this.listAnimating)
			{
				// During GameState.phase 12 the origin's partner is returned, and a computer
				// origin returns its target, before any list walk.
				if(GameState.phase == 12 && origin.partner != null)
				{
					return origin.partner;
				}
				if(!origin.isHuman())
				{
					return origin.target;
				}
				int targetListScroll = screen == 4 ? -32 : 0;
				int playerIdx;
				for(playerIdx = 0; (result = GameState.playerAt(playerIdx)) != origin; playerIdx = playerIdx + 1)
				{
				}
				while(targetListScroll != this.listScroll || result.bankrupt)
				{
					if(!result.bankrupt)
					{
						targetListScroll = targetListScroll + 32;
					}
					while((result = GameState.playerAt(playerIdx = (playerIdx + 1) % 8)) == null)
					{
					}
					if(targetListScroll > this.listScroll)
					{
						targetListScroll = this.listScroll;
						continue;
					}
					if(targetListScroll < 0)
					{
						targetListScroll = 0;
					}
				}
			}
			return result;
		}

		case 6:
		{
			if(!this.listAnimating)
			{
				int selected = 0;
				int playerIdx;
				for(playerIdx = 0; GameState.playerAt(playerIdx) != origin; playerIdx = playerIdx + 1)
				{
				}
				while(selected != this.listScroll)
				{
					selected = selected + 32;
					// Screen 6 counts each step as a row and skips bankrupt players when moving,
					// so listScroll 64 returns the second live player after origin.
					while(GameState.playerAt(playerIdx = (playerIdx + 1) % 8) == null || GameState.playerAt(playerIdx).bankrupt)
					{
					}
				}
				return GameState.playerAt(playerIdx);
			}
			return result;
		}

		default:
			return result;
	}
}

/**
 * Paints the screen chosen by mode into the buffer and copies it out: 0 and 2 player summary
 * pages, 1 the mini-board, 3, 4 and 6 the player list, 5 the player's cards and 7 the bank's
 * cards.
 */
public final void paintMode(Graphics targetGfx, int mode, Player2 player)
{
	this.backgroundColor = 0xFFFFFF;
	// Setting boardDirty here makes every call rebuild the screen.
	GameView.boardDirty = true;
	if(GameView.boardDirty || mode == 5 || mode == 7)
	{
		Graphics bufGfx = null;
		// Modes 5 and 7 draw through drawPropertyCards, which handles the buffer itself.
		if(mode != 5 && mode != 7)
		{
			bufGfx = this.boardBuffer.getGraphics();
			bufGfx.setColor(0xFFFFFF);
			bufGfx.fillRect(0, 0, 176, 220);
			bufGfx.setColor(0);
			loadFonts(bufGfx);
		}
		switch(mode)
		{
			case 0:
			case 2:
			{
				// Runs once per summary session: counts the pages into counters[70] and fills
				// textLines and counters[50 + page] for the page currently in view.
				if(!this.boardSpinning && this.pendingState == 0)
				{
					this.counters[70] = 0;
					int measuredIdx;
					for(measuredIdx = 0; GameState.playerAt(measuredIdx) != player; measuredIdx = measuredIdx + 1)
					{
					}
					Player2 measured = player;
					// Mode 0 starts after player and stops before reaching it again, so player
					// gets no page; mode 2 starts with player.
					if(mode == 0)
					{
						while((measured = GameState.playerAt(measuredIdx = (measuredIdx + 1) % 8)) == null || measured.bankrupt)
						{
						}
					}
					do
					{
						// Only the centred page is measured, since textLines holds one page of
						// text at a time.
						if(!this.boardSpinning && this.counters[70] == this.boardOffset / 188 && !measured.bankrupt)
						{
							int worth = measured.cash;
							int ownedCount = 0;
							int mortgaged = 0;
							int houses = 0;
							int hotels = 0;
							for(int sqIdx = 0; sqIdx < 40; sqIdx = sqIdx + 1)
							{
								Square ld = GameState.squareAt(sqIdx);
								if(ld.owner == measured)
								{
									ownedCount = ownedCount + 1;
									if(ld.mortgaged)
									{
										mortgaged = mortgaged + 1;
									}
									else
									{
										worth += ld.getValue(8);
									}
									if(ld.getType() == 9)
									{
										if(ld.houses == 5)
										{
											// Worth adds value 8 of each unmortgaged square and
											// half the building costs: a hotel counts half of
											// value 7 plus four houses at half of value 6, e.g.
											// 100 and 100 give 50 + 200 = 250, and three houses at
											// 100 add 150.
											worth = worth + ld.getValue(7) / 2 + 4 * (ld.getValue(6) / 2);
											hotels = hotels + 1;
										}
										else
										{
											worth = worth + ld.houses * (ld.getValue(6) / 2);
											houses = houses + ld.houses;
										}
									}
								}
							}
							GameState.textArgs[0] = Square.formatAmount(measured.cash);
							GameState.textArgs[1] = Square.formatAmount(worth);
							GameState.textArgs[2] = String.valueOf(ownedCount);
							GameState.textArgs[3] = String.valueOf(mortgaged);
							GameState.textArgs[4] = String.valueOf(houses);
							GameState.textArgs[5] = String.valueOf(hotels);
							// wrapText fills textLines and returns the text height, which is
							// stored with 7 added.
							int textHeight = CcMain.wrapText(165, MonopolyText.messages[111]);
							this.counters[this.counters[70] + 50] = textHeight + 7;
						}
						this.counters[70] = this.counters[70] + 1;
						while((measured = GameState.playerAt(measuredIdx = (measuredIdx + 1) % 8)) == null || measured.bankrupt)
						{
						}
					}
					while(measured != player);

					this.pendingState = 1;
				}

				// Left and right arrows only when there is more than one page.
				if(this.counters[70] > 1)
				{
					this.redrawFlags |= 96;
					markDirty(1024);
				}
				int column = 0;
				// Columns are 168 wide and 188 apart, starting at 4 - boardOffset, so the page at
				// boardOffset sits at x 4.
				int columnX = 4 - this.boardOffset;
				int shownIdx;
				for(shownIdx = 0; GameState.playerAt(shownIdx) != player; shownIdx = shownIdx + 1)
				{
				}
				Player2 shown = player;
				if(mode == 0)
				{
					while((shown = GameState.playerAt(shownIdx = (shownIdx + 1) % 8)) == null || shown.bankrupt)
					{
					}
				}
				do
				{
					if(columnX >= -168 && columnX <= 176 && !shown.bankrupt)
					{
						bufGfx.drawRect(columnX, 0, 168, 204);
						bufGfx.drawLine(columnX, 33, columnX + 168, 33);
						bufGfx.drawString(shown.getName(), columnX + 4, 32, 36);
						bufGfx.drawImage(loadImage(shown.token), columnX + 168 - 2 - 41, 32, 36);
						// Text is drawn only while still, when only the centred column is on
						// screen, because every column would draw the same textLines.
						if(!this.boardSpinning)
						{
							bufGfx.setClip(columnX + 2, 36, 165, 167);
							// The text scrolls up by this page's scroll plus its extra offset.
							int lineY = 36 - this.counters[column + 40] - this.counters[column + 60];
							int xPos = columnX + 82 + 1;
							for(int line = 0; line < this.itemCount; line += 1)
							{
								if(this.textLines[line] != null)
								{
									bufGfx.drawString(this.textLines[line], xPos, lineY, 17);
								}
								lineY += fontSize;
							}
							bufGfx.setClip(0, 0, 176, 205);
						}
						drawVerticalBar(bufGfx, columnX + 168 - 2, 33, 174, this.counters[column + 40], this.counters[column + 50] - this.counters[column + 60] + 1);
					}
					columnX += 188;
					column += 1;
					while((shown = GameState.playerAt(shownIdx = (shownIdx + 1) % 8)) == null || shown.bankrupt)
					{
					}
				}
				while(shown != player);
				break;
			}

			case 1:
				drawBoard(bufGfx, player);
				break;

			// Mode 4 adds the centre arrow bit and falls through into the shared list code.
			case 4:
				this.redrawFlags |= 4;
			case 3:
			case 6:
			{
				this.redrawFlags |= 24;
				markDirty(64);
				int firstRow;
				for(firstRow = 0; GameState.playerAt(firstRow) != player; firstRow = firstRow + 1)
				{
				}
				this.listCount = 0;
				Player2 visible = player;
				int rowIndex = 0;
				// Mode 4 starts after player and leaves it out; modes 3 and 6 list player first.
				if(mode == 4)
				{
					while((visible = GameState.playerAt(firstRow = (firstRow + 1) % 8)) == null || visible.bankrupt)
					{
					}
				}
				do
				{
					if(!visible.bankrupt)
					{
						this.listCount += 1;
						// rowTop is the static field, so once painting ends it holds the top of
						// the last row.
						rowTop = rowIndex * 32 - this.listScroll;
						int textOffset = Math.max(0, 32 - plainFont.getHeight() >> 1);
						bufGfx.setClip(0, 0, 176, 204);
						// Mode 6 shows a question mark instead of a computer player's token.
						if(!visible.isHuman() && mode == 6)
						{
							bufGfx.drawString("?", 2, rowTop + textOffset, 20);
						}
						else
						{
							bufGfx.drawImage(loadImage(visible.token), 2, rowTop + 16, 6);
						}
						bufGfx.drawString(visible.getName(), 45, rowTop + textOffset, 20);
						bufGfx.setClip(0, 0, 176, 220);
					}
					rowIndex += 1;
					while((visible = GameState.playerAt(firstRow = (firstRow + 1) % 8)) == null || visible.bankrupt)
					{
					}
				}
				while(visible != player);
				// Frames the top 32-pixel row.
				bufGfx.drawRect(0, 0, 175, 32);
				break;
			}

			case 5:
				drawPropertyCards(targetGfx, player, 3);
				break;

			case 7:
				if(drawPropertyCards(targetGfx, GameState.bank, 1) == 0)
				{
					bufGfx = this.boardBuffer.getGraphics();
					bufGfx.setColor(0xFFFFFF);
					bufGfx.fillRect(0, 0, 176, 220);
					bufGfx.setColor(0);
					loadFonts(bufGfx);
					// Centres the wrapped message 182 above the status bar: a height of 45 gives
					// (205 - 45) >> 1 = 80.
					int lineY = 205 - CcMain.wrapMessage(182) >> 1;
					for(int line = 0; line < this.itemCount; line += 1)
					{
						if(this.textLines[line] != null)
						{
							targetGfx.drawString(this.textLines[line], 89, lineY, 17);
						}
						lineY += fontSize;
					}
					GameView.boardDirty = false;
					// Empties the marquee text, since there is no card name to show.
					this.scrollText = "";
				}
				break;

			default:
				break;
		}

		// Modes 5 and 7 are copied out by drawPropertyCards, so only the other modes clear the
		// flag and copy the buffer here.
		if(mode != 5 && mode != 7)
		{
			GameView.boardDirty = false;
			loadFonts(bufGfx);
			targetGfx.drawImage(this.boardBuffer, 0, 0, 20);
		}
	}
}

/** Draws one owner column (left or right) of the trade screen. */
private void drawOwnerColumn(Graphics gfx, int textLeft, int[] tradeItems, int start)
{
	int widest = 0;
	int totalHeight = 0;

	// Bit 0x200 makes paintHud draw the centre arrow at y 7 unless bit 4 is also set.
	this.redrawFlags |= 512;
	markDirty(512);

	Font font = gfx.getFont();
	// The item list starts at index 0 for the left side and 64 for the right; side picks counters
	// 0, 1, 4, 5 or 2, 3, 6, 7.
	int side = start == 0 ? 0 : 1;
	// An empty list shows message 127 as a marquee at y 110 and zeroes that side's scroll and
	// extents.
	if(tradeItems[start] == 0)
	{
		this.scrollText = MonopolyText.messages[127];
		this.textWidth = font.stringWidth(this.scrollText);
		drawMarquee(gfx, 0xFFFFFF, textLeft, 110, 88);
		this.counters[side * 2 + 5] = 0;
		this.counters[side * 2 + 4] = 0;
		this.counters[side * 2 + 1] = 0;
		this.counters[side * 2] = 0;
	}
	else
	{
		int textX = textLeft - this.counters[side * 2];
		int cy = 18 - this.counters[side * 2 + 1];
		// Items are (kind, value) pairs ending at kind 0: 1 a square by index, 2 message 138, 3
		// and 4 an amount after message 136 or 128.
		for(int i = start; tradeItems[i] != 0; i += 2)
		{
			String entry = null;
			switch(tradeItems[i])
			{
				case 1:
				{
					Square ld = GameState.squareAt(tradeItems[i + 1]);
					String prefix = ld.mortgaged ? MonopolyText.messages[137] + " " : "";
					// Square names are resolved for the trading side the column belongs to.
					entry = prefix + ld.getName(start == 0 ? GameState.tradeFrom : GameState.tradeTo);
					break;
				}
				case 2:
					entry = MonopolyText.messages[138];
					break;
				case 3:
					entry = MonopolyText.messages[136] + " " + Square.formatAmount(tradeItems[i + 1]);
					break;
				case 4:
					entry = MonopolyText.messages[128] + " " + Square.formatAmount(tradeItems[i + 1]);
					break;
				default:
					break;
			}
			if(entry != null)
			{
				int w = font.stringWidth(entry) + 2;
				if(w > widest)
				{
					widest = w;
				}
				gfx.drawString(entry, textX, cy, 20);
				cy += fontSize;
				totalHeight += fontSize;
			}
		}
		// Widest line plus 2 and total height feed drawTrade's bars and handleTradeKey's scroll
		// limits; three entries give 45.
		this.counters[side * 2 + 4] = widest;
		this.counters[side * 2 + 5] = totalHeight;
	}
}

/**
 * Paints the trade screen as two columns split at x 88, each with a name header, the offered
 * items, the owner's cash below y 189 and scroll bars when the items overflow; the inactive column
 * is drawn grey. Draws only when boardDirty is set.
 */
public final void drawTrade(Graphics targetGfx, Player2 left, Player2 right, int[] tradeItems)
{
	boolean leftSelected = this.counters[70] == 0;
	Graphics drawGfx;
	if(GameView.boardDirty)
	{
		drawGfx = this.boardBuffer.getGraphics();
		drawGfx.setColor(0xFFFFFF);
		drawGfx.fillRect(0, 0, 176, 220);
		drawGfx.setColor(0);
		loadFonts(drawGfx);
		drawGfx.drawLine(0, 15, 176, 15);
		drawGfx.drawLine(88, 0, 88, 189);
		drawGfx.drawLine(0, 189, 176, 189);
		drawGfx.setClip(0, 0, 87, 18);
		drawGfx.drawString(left.getName(), 1, 15, 36);
		drawGfx.setClip(0, 15, 85, 175);
		// Grey covers the whole left column while the right side is active; setColor(0) after it
		// restores black.
		if(!leftSelected)
		{
			drawGfx.setColor(0x888888);
		}
		drawOwnerColumn(drawGfx, 1, tradeItems, 0);
		drawGfx.setClip(0, 0, 176, 220);
		drawGfx.drawString(Square.formatMoney(left.cash, true), 1, 190, 20);
		drawGfx.setColor(0);
		// Vertical bar when the entries are taller than 175 pixels, horizontal bar when wider than
		// 86, with arrows only for the active side.
		if(this.counters[5] > 175)
		{
			drawVerticalBar(drawGfx, 86, 15, 175, this.counters[1], this.counters[5] + 1);
		}
		if(this.counters[4] > 86)
		{
			drawHorizontalBar(drawGfx, -1, 187, 86, this.counters[0], this.counters[4] + 1, leftSelected);
		}
		drawGfx.setClip(89, 0, 87, 18);
		drawGfx.drawString(right.getName(), 90, 15, 36);
		drawGfx.setClip(89, 15, 83, 175);
		if(leftSelected)
		{
			drawGfx.setColor(0x888888);
		}
		drawOwnerColumn(drawGfx, 90, tradeItems, 64);
		drawGfx.setClip(0, 0, 176, 220);
		drawGfx.drawString(Square.formatMoney(right.cash, true), 175, 190, 24);
		drawGfx.setColor(0);
		if(this.counters[7] > 175)
		{
			drawVerticalBar(drawGfx, 173, 15, 175, this.counters[3], this.counters[7] + 1);
		}
		if(this.counters[6] > 86)
		{
			drawHorizontalBar(drawGfx, 88, 187, 86, this.counters[2], this.counters[6] + 1, !leftSelected);
		}
		drawGfx.setClip(0, 0, 176, 205);
		loadFonts(drawGfx);
		targetGfx.drawImage(this.boardBuffer, 0, 0, 20);
	}
}

/**
 * Makes the left or right column active, optionally clearing that side's scroll and measured
 * extents, and asks for a rebuild.
 */
public final void setTradeSide(boolean isLeft, boolean resetScroll)
{
	if(resetScroll)
	{
		int side = isLeft ? 0 : 1;
		this.counters[side * 2] = 0;
		this.counters[side * 2 + 1] = 0;
		this.counters[side * 2 + 4] = 0;
		this.counters[side * 2 + 5] = 0;
	}
	this.counters[70] = isLeft ? 0 : 1;
	GameView.boardDirty = true;
}

public final boolean isLeftSide()
{
	return this.counters[70] == 0 ? true : false;
}

/**
 * Scrolls the active trade column one pixel per key (55 left, 57 right, 53 up, 48 down) within its
 * measured extents, or switches columns with 56. A scroll marks the screen dirty and sets
 * menuHidden; keys at a limit and unknown keys change nothing.
 */
public final void handleTradeKey(int key, Player2 player)
{
	switch(key)
	{
		case 55:
			if(this.counters[this.counters[70] * 2] > 0)
			{
				this.counters[this.counters[70] * 2]--;
			}
			else
			{
				return;
			}
			break;

		case 53:
			if(this.counters[this.counters[70] * 2 + 1] > 0)
			{
				this.counters[this.counters[70] * 2 + 1]--;
			}
			else
			{
				return;
			}
			break;

		case 57:
			// Right scroll is allowed while x is at most widest - 86, so a 100-pixel column stops
			// at 15.
			if(this.counters[this.counters[70] * 2] <= this.counters[this.counters[70] * 2 + 4] - 86)
			{
				this.counters[this.counters[70] * 2]++;
			}
			else
			{
				return;
			}
			break;

		case 48:
			// Down scroll is allowed while y is at most height - 168, so 195 pixels of entries
			// stop at 28.
			if(this.counters[this.counters[70] * 2 + 1] <= this.counters[this.counters[70] * 2 + 5] - 175 + 3 + 3 + 1)
			{
				this.counters[this.counters[70] * 2 + 1]++;
			}
			else
			{
				return;
			}
			break;

		case 56:
			// Flips between 0 and 1 and tells Square which side is active; scroll positions are
			// kept.
			this.counters[70] = 1 - this.counters[70];
			player.clearKey();
			Square.selectTradeSide(this.counters[70] == 0);
			GameView.boardDirty = true;
			return;

		default:
			return;
	}

	GameView.boardDirty = true;
	GameView.menuHidden = true;
}

/**
 * Draws the logo centred, with the version string near its top-right corner, into the buffer and
 * copies it to g when g is given; force also blanks the status bar, which needs a non-null g.
 * Nothing is drawn when the logo image is missing.
 */
public final void drawSplash(Graphics g, boolean force)
{
	Graphics bufGfx;
	Image logoImage = loadImage(26);
	this.backgroundColor = 0xFFFFFF;

	if(GameView.imageCache == null || logoImage == null)
	{
		return;
	}

	bufGfx = this.boardBuffer.getGraphics();
	bufGfx.setColor(0xFFFFFF);
	bufGfx.fillRect(0, 0, 176, 220);

	// Logo centred on the screen
	bufGfx.drawImage(logoImage, 88, 110, Graphics.HCENTER | Graphics.VCENTER);

	// Version string inside the logo's top-right corner
	bufGfx.setColor(0);
	bufGfx.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
	// Right- and bottom-anchored 4 pixels in from the logo's right edge and 8 below its top.
	bufGfx.drawString("v" + CcMain.version, 88 + (logoImage.getWidth() >> 1) - 4, 110 - (logoImage.getHeight() >> 1) + 8, Graphics.RIGHT | Graphics.BOTTOM);

	if(g != null)
	{
		g.drawImage(this.boardBuffer, 0, 0, 20);
	}

	if(force)
	{
		bufGfx = this.statusBarImage.getGraphics();
		bufGfx.setColor(0xFFFFFF);
		bufGfx.fillRect(0, 0, 176, fontSize);
		g.drawImage(this.statusBarImage, 0, 205, 20);
	}
}

/**
 * Adds flags to dirtyFlags only while no player or a human player is current, so computer turns do
 * not restart the arrow display.
 */
private void markDirty(int flags)
{
	Player2 player = GameState.getCurrentPlayer();
	if(player == null || player.isHuman())
	{
		this.dirtyFlags |= flags;
	}
}

/**
 * Overlays arrow prompts cut from stripImage according to redrawFlags, for 20 calls after
 * dirtyFlags changes or at once when instant is set, then clears the flags for the next frame.
 * Nothing is drawn while a menu selection change animates, and scroll arrows are left out while a
 * page change runs.
 */
public final void paintHud(Graphics g, boolean instant)
{
	if(this.menuOpen)
	{
		return;
	}
	if(this.dirtyFlags != this.lastDirtyFlags)
	{
		this.dirtyCounter = 20;
		this.lastDirtyFlags = this.dirtyFlags;
	}
	Player2 currentPlayer = GameState.getCurrentPlayer();
	// Counted repaints happen only when no player or a human player is current; instant repaints
	// ignore that.
	if(instant || this.dirtyCounter > 0 && (currentPlayer == null || currentPlayer.isHuman()))
	{
		if(this.dirtyCounter > 0)
		{
			this.dirtyCounter--;
		}
		if((this.redrawFlags & 1) != 0 && !this.menuOpen)
		{
			// Bottom-row arrows are centred on y 212, the middle of the status bar that runs from
			// 205 to 220.
			drawStrip(g, 8, 2, 88, 212 - this.stripImage.getHeight() / 2);
		}
		if((this.redrawFlags & 2) != 0)
		{
			drawStrip(g, 8, 1, 2, 212 - this.stripImage.getHeight() / 2);
			drawStrip(g, 8, 3, 168, 212 - this.stripImage.getHeight() / 2);
		}
		if(!this.boardSpinning)
		{
			if((this.redrawFlags & 0x204) != 0)
			{
				// One centre frame serves both bits: y 102 when bit 4 is set, else y 7.
				drawStrip(g, 8, 5, 88, (this.redrawFlags & 4) != 0 ? 102 : 7);
			}
			if((this.redrawFlags & 0x20) != 0)
			{
				drawStrip(g, 8, 6, 1, 102);
			}
			if((this.redrawFlags & 0x40) != 0)
			{
				drawStrip(g, 8, 7, 176 - this.stripImage.getHeight(), 102);
			}
			if((this.redrawFlags & 8) != 0)
			{
				drawStrip(g, 8, 4, 88, 0);
			}
			if((this.redrawFlags & 0x10) != 0)
			{
				drawStrip(g, 8, 0, 88, 205 - this.stripImage.getHeight());
			}
			if((this.redrawFlags & 0x80) != 0)
			{
				// Unpacks vBarArrows: x less 4 centres the 8-pixel frame on the bar, and the
				// bottom arrow ends at its packed y.
				drawStrip(g, 8, 4, (this.vBarArrows & 255) - 4, this.vBarArrows >> 8 & 255);
				drawStrip(g, 8, 0, (this.vBarArrows & 255) - 4, (this.vBarArrows >> 16 & 255) - this.stripImage.getHeight());
			}
			if((this.redrawFlags & 0x100) != 0)
			{
				drawStrip(g, 8, 6, this.hBarArrows >> 8 & 255, this.hBarArrows & 255);
				drawStrip(g, 8, 7, this.hBarArrows >> 16 & 255, this.hBarArrows & 255);
			}
		}
		// Any flag other than the instant marker bit marks the buffer dirty, so the next paint
		// rebuilds it.
		if((this.redrawFlags ^ (instant ? Integer.MIN_VALUE : 0)) != 0)
		{
			GameView.boardDirty = true;
		}
	}
	// Keeps only the text-screen bit 0x400, which getStatus reads between frames, and records in
	// bit 31 whether this call was instant.
	this.redrawFlags = (instant ? Integer.MIN_VALUE : 0) | this.redrawFlags & 0x400;
}

/**
 * Marks both the menu and the buffered screen for repainting.
 */
public static void requestRedraw()
{
	needsRedraw = true;
	boardDirty = true;
}

/**
 * Clears the screen to white and, for screen 0, draws the player's name, cash and token, the
 * partner's details or message 163 when there is no partner, and the pending amount after message
 * 128 at the bottom; other screens stay blank.
 */
public final void drawCardFace(Graphics targetGfx, int screen, Player2 player)
{
	targetGfx.setClip(0, 0, 176, 220);
	targetGfx.setColor(255, 255, 255);
	targetGfx.fillRect(0, 0, 176, 220);
	Graphics bufGfx = this.boardBuffer.getGraphics();
	this.backgroundColor = 0xFFFFFF;
	bufGfx.setColor(255, 255, 255);
	bufGfx.fillRect(0, 0, 176, 220);
	bufGfx.setColor(0);
	switch(screen)
	{
		case 0:
			bufGfx.drawString(player.getName(), 46, 0, 20);
			bufGfx.drawString(Square.formatAmount(player.cash), 88, 15, 17);
			bufGfx.drawImage(loadImage(player.token), 1, 1, 20);
			if(player.partner == null)
			{
				bufGfx.drawString(MonopolyText.messages[163], 88, 36, 17);
			}
			else
			{
				bufGfx.drawString(player.partner.getName(), 46, 36, 20);
				bufGfx.drawString(Square.formatAmount(player.partner.cash), 88, 54, 17);
				bufGfx.drawImage(loadImage(player.partner.token), 1, 36, 20);
			}
			bufGfx.drawString(MonopolyText.messages[128] + " " + Square.formatAmount(player.pendingAmount), 88, 205, 33);
			break;
		default:
			break;
	}
	loadFonts(bufGfx);
	targetGfx.drawImage(this.boardBuffer, 0, 0, 20);
}

/**
 * Media player for the current tune; playMusic closes the previous one before creating the next.
 */
public static Player musicPlayer = null;

/**
 * Resource paths of the tunes, indexed by playMusic's argument.
 */
public static final String[] midiFiles = {"/a.mid", "/b.mid", "/c.mid", "/d.mid", "/e.mid", "/f.mid", "/g.mid", "/h.mid",
		"/i.mid", "/j.mid", "/k.mid", "/l.mid", "/m.mid", "/n.mid", "/o.mid"};

/**
 * Starts tune index when music is enabled and the controller is not paused: closes any previous
 * player, creates one from the resource stream as audio/midi, realizes it, sets the volume to 100,
 * prefetches it, and starts it once it reports PREFETCHED. An index outside midiFiles, or a
 * failure at any step, leaves the tune unstarted.
 */
public static void playMusic(int index)
{
	if(CcMain.musicEnabled && !GameState.controller.paused)
	{
		try
		{
			if(musicPlayer != null)
			{
				musicPlayer.close();
			}
			// getResourceAsStream on the Object class resolves the path from the root of the
			// application's resources.
			musicPlayer = Manager.createPlayer(new Object().getClass().getResourceAsStream(midiFiles[index]), "audio/midi");
			musicPlayer.realize();
			VolumeControl vc = (VolumeControl) ((Controllable) musicPlayer).getControl("VolumeControl");
			if(vc != null)
			{
				// 100 is the top of VolumeControl's level range.
				vc.setLevel(100);
			}
			musicPlayer.prefetch();
			if(musicPlayer != null && musicPlayer.getState() == Player.PREFETCHED)
			{
				musicPlayer.start();
			}
		}
		catch(Exception ex)
		{
		}
	}
}

/**
 * Closes the current player if there is one.
 */
public static void stopMusic()
{
	try
	{
		if(musicPlayer != null) musicPlayer.close();
	}
	catch(Exception ex)
	{
	}
}

/**
 * Base names of the PNG resources that loadImage loads, in the index order used as literal numbers
 * throughout: die value d maps to 33 + d (dice_1 at 34), and token t maps to t + 55 for its small
 * form; reordering entries breaks those numbers.
 */
public static final String[] imageNames =
{
	"_car", "_iron", "_dog", "_wheelbarrow", "_thimble", "_cannon", "_boot", "_ship",
	"_horse", "_tophat", null, "_house", "_hotel", "_station", "_electric", "_water", "_house_lhs",
	"mini_station", "mini_electric_company", "mini_water_works", "temp", "com_chest", "chance_1", "chance_2",
	"chance_3", null, "monopoly", "super_tax", "income_tax", "dice_dot", "mini_station",
	"mini_electric_company", "mini_water_works", "die_landed", "dice_1", "dice_2", "dice_3", "dice_4", "dice_5",
	"dice_6", "money_100", "col_free_parking_1", "col_free_parking_2", "col_go_1", "col_go_2",
	"col_go_to_jail_1", "col_go_to_jail_2", "col_in_jail_1", "col_in_jail_2", "col_text_a", "col_text_b",
	"col_text_c", "prompts", "top_name_frame", "card_frame", "_car_small", "_iron_small", "_dog_small",
	"_wheelbarrow_small", "_thimble_small", "_cannon_small", "_boot_small", "_ship_small", "_horse_small",
	"_tophat_small", "menu_corner_topleft", "menu_corner_topright", "menu_corner_bottomleft",
	"menu_corner_bottomright", "parts", "place_names", "place_names1", "die_top_1", "die_top_2", "die_top_3",
	"die_top_4", "die_top_5", "die_top_6", "die_roll", "_car_tiny", "_iron_tiny", "_dog_tiny",
	"_wheelbarrow_tiny", "_thimble_tiny", "_cannon_tiny", "_boot_tiny", "_ship_tiny", "_horse_tiny",
	"_tophat_tiny", "cash_bag", "cash_bank", "cash", "text_box", "win", "lose", "quid", "euro"
};
}
