/*
 * Renders the game's screens for a 240x320 display and turns key codes into scroll, page and
 * selection changes for them. Most views draw into backBuffer only while the static boardDirty
 * flag is set, then copy it to the screen; the 18-pixel footerBuffer is copied to y 302. Key
 * handlers change boardOffset (track units that wrap at 3040, or 252 per page), scrollAmount (32
 * per row) and the shared groupCounts scratch array, then set boardDirty so the next paint
 * rebuilds the picture. Draw calls set bits in redrawMask, which paintOverlays reads to stamp
 * arrow frames from barImage before mostly clearing it. Images load lazily into a static cache,
 * and one MIDI Player at a time plays music.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class BoardCanvas {
    /**
     * Resource base names indexed by getImage, each loaded as '/' + name + '.png'. Entries 0–9 are
     * the token images, so a player's tokenIndex selects one directly and tokenIndex + 55 selects
     * its '_small' variant at 55–64.
     */
    public static final String[] imageNames = new String[]{  "_car",  "_iron",  "_dog",  "_wheelbarrow",  "_thimble",  "_cannon",  "_boot",  "_ship",  "_horse",  "_tophat",  null,  "_house",  "_hotel",  "_station",  "_electric",  "_water",  "_house_lhs",  "mini_station",  "mini_electric_company",  "mini_water_works",  "temp",  "com_chest",  "chance_1",  "chance_2",  "chance_3",  null,  "monopoly",  "super_tax",  "income_tax",  "dice_dot",  "mini_station",  "mini_electric_company",  "mini_water_works",  "die_landed",  "dice_1",  "dice_2",  "dice_3",  "dice_4",  "dice_5",  "dice_6",  "money_100",  "col_free_parking_1",  "col_free_parking_2",  "col_go_1",  "col_go_2",  "col_go_to_jail_1",  "col_go_to_jail_2",  "col_in_jail_1",  "col_in_jail_2",  "col_text_a",  "col_text_b",  "col_text_c",  "prompts",  "top_name_frame",  "card_frame",  "_car_small",  "_iron_small",  "_dog_small",  "_wheelbarrow_small",  "_thimble_small",  "_cannon_small",  "_boot_small",  "_ship_small",  "_horse_small",  "_tophat_small",  "menu_corner_topleft",  "menu_corner_topright",  "menu_corner_bottomleft",  "menu_corner_bottomright",  "parts",  "place_names",  "place_names1",  "die_top_1",  "die_top_2",  "die_top_3",  "die_top_4",  "die_top_5",  "die_top_6",  "die_roll",  "_car_tiny",  "_iron_tiny",  "_dog_tiny",  "_wheelbarrow_tiny",  "_thimble_tiny",  "_cannon_tiny",  "_boot_tiny",  "_ship_tiny",  "_horse_tiny",  "_tophat_tiny",  "cash_bag",  "cash_bank", "cash", "text_box", "win", "lose", "quid", "euro" };
    /**
     * The single shared music player; playMusic closes it before replacing it and stopMusic closes
     * it.
     */
    public static Player midiPlayer = null;
    /**
     * Paths indexed by playMusic's argument, so valid tracks are 0 to 14; each is opened as
     * audio/midi from the jar root.
     */
    public static final String[] midiPaths = new String[]{
		"/a.mid", "/b.mid", "/c.mid", "/d.mid", "/e.mid",
		"/f.mid", "/g.mid",	"/h.mid", "/i.mid", "/j.mid",
		"/k.mid", "/l.mid", "/m.mid", "/n.mid", "/o.mid" };
    /**
     * Mini-map layout read by paintGame and drawOverlay. Rows 0–39 give, per board square, the
     * left x, the top y and the y of the house indicator. Rows 40 and 41 place the two jail-card
     * icons and rows 43 and 44 hold their clip width, clip height and sheet x. Row 42 is the x and
     * bottom y of the menu prompt text, and row 45 is the cell width, cell height and colour-band
     * height.
     */
    public static int[][] squareCoords = {
	        {0, 0, 0},
	        {9, 280, 284},
	        {0, 0, 0},
	        {9, 271, 272},
	        {0, 0, 0},
	        {200, 280, 0},
	        {31, 280, 284},
	        {0, 0, 0},
	        {31, 271, 272},
	        {31, 262, 260},
	        {0, 0, 0},
	        {53, 280, 284},
	        {185, 280, 0},
	        {53, 271, 272},
	        {53, 262, 260},
	        {200, 274, 0},
	        {75, 280, 284},
	        {0, 0, 0},
	        {75, 271, 272},
	        {75, 262, 260},
	        {0, 0, 0},
	        {97, 280, 284},
	        {0, 0, 0},
	        {97, 271, 272},
	        {97, 262, 260},
	        {200, 268, 0},
	        {119, 280, 284},
	        {119, 271, 272},
	        {185, 271, 0},
	        {119, 262, 260},
	        {0, 0, 0},
	        {141, 280, 284},
	        {141, 271, 272},
	        {0, 0, 0},
	        {141, 262, 260},
	        {200, 262, 0},
	        {0, 0, 0},
	        {163, 280, 284},
	        {0, 0, 0},
	        {163, 271, 272},
	        {215, 283, 0},
	        {215, 269, 0},
	        {9, 314, 231},
	        {16, 11, 64},
	        {16, 11, 48},
	        {12, 16, 3}
	};
	/**
	 * Reassigned on every initFonts call; all three are small monospace fonts, titleFont in bold.
	 */
	public static Font bigFont;
	public static Font titleFont;
	public static Font smallFont;
	public Random random;
    /**
     * Full-screen offscreen image that the paint methods rebuild while boardDirty is set and then
     * copy to the screen at (0, 0).
     */
    public Image backBuffer;
    /**
     * An 18-pixel strip for the footer row, copied to y 302 below the 302-pixel play area.
     */
    public Image footerBuffer;
    /**
     * Static cache for getImage, sized to imageNames; each constructor call allocates a fresh
     * array, so images loaded before are dropped.
     */
    public static Image[] imageCache;
    /**
     * Sprite sheet of 8-pixel-wide arrow and prompt frames (imageNames entry 52), cut up by
     * drawClippedImage.
     */
    public Image barImage;
    /**
     * While set, drawOverlay returns without drawing the menu; the sideways trade keys set it, and
     * the menu keys in handleKey clear it.
     */
    public static boolean menuHidden = false;
    /**
     * Text scrolled by drawTitle and drawScrollingText; drawCenteredTitle and drawInfoColumn set
     * it.
     */
    public String titleText;
    /**
     * Up to 50 laid-out lines drawn by the popup, summary and empty-list views; lineCount says how
     * many to draw.
     */
    public String[] textLines;
    /**
     * Transient message text; showMessage sets it together with messageUntil, and handleKey drops
     * it once that time has passed.
     */
    public String pendingMessage;
    /**
     * Menu entry texts, 12 slots, filled by addItem and cleared by reset.
     */
    public String[] itemTexts;
	public long messageUntil;
	/**
	 * Time from which drawTitle waits 500 ms before scrolling a long title.
	 */
	public long scrollStartTime;
    /**
     * Left edge and colour of the selected card's band, stored by drawPropertyCards for the title
     * drawn after the rebuild.
     */
    public int cardTitleX;
    public int cardTitleColor;
    /**
     * Pixel width of titleText; drawScrollingText compares it with the band width to choose
     * between centring and scrolling.
     */
    public int textWidth;
    /**
     * Scroll position of titleText, shared by drawTitle (where -255 requests a restart) and
     * drawScrollingText (which counts frames from 0).
     */
    public int scrollOffset;
    public int lineCount;
    /**
     * Bits passed to requestRedraw accumulate here; nothing in this class clears them, so
     * paintOverlays sees a change only when a new bit is first requested.
     */
    public int redrawFlags;
    public int lastRedrawFlags;
    /**
     * Frames left in which paintOverlays keeps drawing arrows without a full repaint; set to 20
     * whenever redrawFlags changes.
     */
    public int flashTimer;
    /**
     * Fill colour for the footer and scroll-bar backgrounds; each screen sets it before drawing.
     */
    public int backColor = 0xFFFFFF;
    /**
     * Packed arrow positions of the last vertical scroll bar: bits 0–9 the bar x, bits 10–19 the
     * top arrow y, bits 20–29 the bottom end, so each part must stay below 1024.
     */
    public int vBarArrows;
    /**
     * Packed like vBarArrows but for the horizontal bar: bits 0–9 the arrow y, bits 10–19 the left
     * arrow x, bits 20–29 the right arrow x.
     */
    public int hBarArrows;
    /**
     * Bits set by the draw methods naming which prompts and scroll arrows paintOverlays draws this
     * frame. Bit 0x400 marks an open popup list and is the only arrow bit kept from one frame to
     * the next; the sign bit marks a full repaint.
     */
    public int redrawMask;
    /**
     * In the popup list, the scrollable overflow in pixels, negative when the text is shorter than
     * the box; in the player-row views, the number of rows.
     */
    public int listCount;
    /**
     * Vertical scroll in pixels: a multiple of 32 in the player-row views, moved in steps of 9 in
     * the popup list.
     */
    public int scrollAmount;
    /**
     * 0 means paintView must measure the summary pages again; paintView sets it to 1 after
     * measuring and the paging handlers set it back to 0.
     */
    public int buildStage;
    /**
     * The player's track position captured when paintGame last rebuilt the board strip; slideBoard
     * measures from it.
     */
    public int trackPosition;
    /**
     * Horizontal view offset: in track units (0 to 3039) for the board strip, or a multiple of 252
     * (one page, reached in four 63-unit slide steps) for the card and summary pages.
     */
    public int boardOffset;
    public int slideOffset; // current offset for animation
    public int entryCount; // how many menu items
    public int selectedIndex; // which menu item is selected
    public int[] entryValues; // array of stored data associated with menu items
    /**
     * Shared scratch array. For property cards: 0–9 are running card counters per group, 10–19
     * group sizes, 20–29 each group's page x, and per page p, 30+p the selected card, 40+p the
     * vertical scroll, 50+p the content height and 60+p a further offset; 70 holds the summary
     * page count. The trade screen reuses it: for side s (0 left, 1 right), 2s is horizontal
     * scroll, 2s+1 vertical scroll, 2s+4 content width, 2s+5 content height, and 70 names the
     * active side.
     */
    public int[] groupCounts;
    /**
     * Ticks left in a menu selection slide; handleKey sets it to 2 and completes the move once it
     * reaches 0.
     */
    public int animCounter;
	/**
	 * drawTitle's direction flag: true moves the text forward one pixel per frame.
	 */
	public boolean scrollingBack;
    /**
     * Set while a player-row list scrolls; handleKey passes keys straight through and
     * findNeighbour returns null meanwhile.
     */
    public boolean animating;
    public boolean animateReverse;
    public boolean moveForward; // true moves the selection to the next entry
    /**
     * Direction of the current page or strip slide: true decreases boardOffset.
     */
    public boolean slideBack;
    /**
     * Set while boardOffset moves between pages or squares; card details, the scrolling title and
     * selection lookups are skipped meanwhile.
     */
    public boolean sliding;
    public boolean selecting; // true while the selection is moving
    /**
     * Requests that drawOverlay redraw the menu box.
     */
    public static boolean detailsDirty;
    /**
     * Set by key handlers and state changes that alter the picture; the paint methods rebuild
     * backBuffer only while it is set and clear it afterwards.
     */
    public static boolean boardDirty;
    /**
     * Number of squares matched in the last drawPropertyCards rebuild; 0 makes paintView show the
     * empty-list message.
     */
    public static int boardVisibleCount;
    /**
     * Candidate cell size for the static block; it starts at 24 and drops by one until the board
     * fits.
     */
    private static int trialSize;
    /**
     * Overview-board geometry computed once in the static block: cellSize and cornerSize are the
     * edge cell size, innerLeft and innerTop the inner square's corner, innerWidth and innerHeight
     * nine cells, boardWidth and boardHeight the whole board, and boardX and boardY its centred
     * origin in the 240x302 play area.
     */
    private static int cellSize;
    private static int cornerSize;
    private static int innerLeft;
    private static int innerTop;
    private static int innerWidth;
    private static int innerHeight;
    private static int boardWidth;
    private static int boardHeight;
    private static int boardX;
    private static int boardY;
    /**
     * Width of the colour band on each edge square, a quarter of a cell (5 pixels for 21-pixel
     * cells).
     */
    private static int bandSize;
    /**
     * Top y of the row last drawn by the player-row views in paintView.
     */
    public static int rowY;

    static {
        // Starting values; every one of these fields is assigned again on the first pass of the
        // loop below.
        trialSize = 24;
        cellSize = 0;
        cornerSize = 0;
        innerLeft = cellSize + 1;
        innerTop = cornerSize + 1;
        innerWidth = cellSize * 9;
        innerHeight = cornerSize * 9;
        boardWidth = (cornerSize << 1) + innerWidth;
        boardHeight = (cornerSize << 1) + innerHeight;
        boardX = (240 - boardWidth) >> 1;
        boardY = (302 - boardHeight) >> 1;
        bandSize = cellSize >> 2;
        // shrink the cell size until the whole board fits on the screen
        while (true) {
            // Worked through: 24 gives a 264-pixel board, 23 gives 253 and 22 gives 242, all wider
            // than 240; 21 gives 42 + 189 = 231, so cellSize is 21, innerLeft 22, boardX 4, boardY
            // 35 and bandSize 5.
            cellSize = trialSize;
            cornerSize = trialSize;
            innerLeft = cornerSize + 1;
            innerTop = cornerSize + 1;
            innerWidth = cellSize * 9;
            innerHeight = cellSize * 9;
            boardWidth = (cornerSize << 1) + innerWidth;
            boardHeight = (cornerSize << 1) + innerHeight;
            boardX = (240 - boardWidth) >> 1;
            boardY = (302 - boardHeight) >> 1;
            bandSize = cellSize >> 2;
            // trialSize is lowered before the fit test, so it ends one below the size chosen.
            trialSize--;
            if (boardWidth <= 240 && boardHeight <= 302) {
                rowY = 0;
                break;
            }
        }
    }

    /**
     * Allocates the offscreen buffers and the fixed-size menu and text arrays, and replaces the
     * static image cache. Any exception is swallowed, leaving the fields after the failing step
     * unset.
     */
    public BoardCanvas() {
        try {
            new Vector();
            backBuffer = Image.createImage(240, 320);
            footerBuffer = Image.createImage(240, 18);
            imageCache = new Image[97];
            boardDirty = true;
            buildStage = 0;
            pendingMessage = null;
            titleText = "";
            itemTexts = new String[12];
            entryValues = new int[12];
            textLines = new String[50];
            groupCounts = new int[71];
            new StringBuffer();
            // barImage is always null at this point in a new object, so the prompt sheet is loaded
            // here.
            if (barImage == null) {
                barImage = getImage(52);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the value stored with the highlighted menu entry, or -1 while a selection slide is
     * running and the new entry is not yet chosen.
     */
    public final int getSelected() {
        if (this.selecting) {
            return -1;
        }
        return this.entryValues[this.selectedIndex];
    }

    /**
     * Highlights the entry whose stored value equals i by linear search. If none matches, the
     * index stops at entryCount and the modulo wraps it to 0; with no entries the modulo divides
     * by zero and throws ArithmeticException. Any slide in progress is cancelled.
     */
    public final void selectValue(int i) {
        this.selectedIndex = 0;
        while (this.selectedIndex < this.entryCount && this.entryValues[this.selectedIndex] != i) {
            this.selectedIndex++;
        }
        this.selectedIndex %= this.entryCount;
        this.selecting = false;
    }

	/**
	 * Returns the absolute value of the next int from a generator seeded with the current time on
	 * first use. Integer.MIN_VALUE negates to itself, so that one draw comes back unchanged.
	 */
	public final int nextRandom() {
        if (this.random == null) {
            this.random = new Random(System.currentTimeMillis());
        }
        int nextInt;
        if ((nextInt = this.random.nextInt()) >= 0) {
            return nextInt;
        }
        return -nextInt;
    }

    /**
     * Loads '/<name>.png' for entry i of imageNames on first request and caches it. A failed load
     * is caught and cached as null, and since only non-null entries are reused, the load is tried
     * again on the next call. i must lie within 0–96, the cache length.
     */
    public static Image getImage(int i) {
        if (imageCache[i] != null) {
            return imageCache[i];
        }
        Image image = null;
        try {
            image = Image.createImage("/" + imageNames[i] + ".png");
        } catch (Exception e) {
        }
        imageCache[i] = image;
        return image;
    }

    /**
     * Empties the menu: clears all 12 text and value slots, the count, the highlight and any
     * slide, and asks for a board repaint.
     */
    public final void reset() {
        for (int i = 0; i < 12; i++) {
            this.itemTexts[i] = null;
            this.entryValues[i] = 0;
        }
        this.entryCount = 0;
        this.selectedIndex = 0;
        this.slideOffset = 0;
        this.selecting = false;
        boardDirty = true;
    }

    /**
     * Draws the colour band of one square on the overview board. Only squares whose low type byte
     * is 9 get an outlined band filled with their colour; others draw nothing. The pen is left
     * black either way.
     */
    private static void drawProperty(Square square, Graphics graphics, int x, int y, int width, int height) {
        switch (square.getType() & 0xff) {
        	case 9:
        		graphics.drawRect(x, y, width, height);
        		graphics.setColor(square.getColor());
        		graphics.fillRect(x + 1, y + 1, width - 1, height - 1);
        		break;
        	default:
        		break;
        }
        graphics.setColor(0);
    }

    /**
     * Draws the overview: a board centred by boardX and boardY with ten lines each way and colour
     * bands along all four edges, then inside it one 32-pixel row per player starting with player
     * and shifted by scrollAmount, then a 5-pixel marker per non-bankrupt player on its square.
     * Both lists cycle through the eight unit slots from player, skipping empty and bankrupt ones,
     * so player must be present and not bankrupt or the cycles never end.
     */
    private void drawBoard(Graphics graphics, Player2 player) {
        // Asks paintOverlays for the top and bottom arrows (bits 8 and 0x10), replacing any
        // earlier bits.
        this.redrawMask = 24;
        requestRedraw(128);
        graphics.setColor(11558912);
        graphics.fillRect(0, 0, 240, 320);
        // Drawing up to the matching translate at the end uses board-relative coordinates.
        graphics.translate(boardX, boardY);
        graphics.setClip(0, 0, boardWidth, boardHeight);
        graphics.setColor(11595952);
        graphics.fillRect(0, 0, boardWidth, boardHeight);
        graphics.setColor(0);
        graphics.drawRect(innerLeft, innerTop, innerWidth, innerHeight);
        // Edge mapping per i: the top row shows squares 21–30, the bottom 9 down to 0, the left 19
        // down to 10, and the right 31–39 then 0, each beside its own cell.
        for (int i = 0; i < 10; i++) {
            graphics.drawLine(0, cornerSize + i * cellSize + 1, 240, cornerSize + i * cellSize + 1);
            graphics.drawLine(cornerSize + i * cellSize + 1, 0, cornerSize + i * cellSize + 1, 320);
            drawProperty(GameCanvas.slots[21 + i], graphics, cellSize + i * cellSize + 1, innerTop - bandSize, cellSize, bandSize);
            drawProperty(GameCanvas.slots[9 - i], graphics, cellSize + i * cellSize + 1, innerHeight + innerTop, cellSize, bandSize);
            drawProperty(GameCanvas.slots[19 - i], graphics, cornerSize - bandSize + 1, i * cellSize + innerTop, bandSize, cellSize);
            drawProperty(GameCanvas.slots[(31 + i) % 40], graphics, innerWidth + innerLeft, i * cellSize + innerTop, bandSize, cellSize);
        }
        Player2 unit = player;
        int index;
        // Finds player's slot index; the later loops step on from it with (index + 1) % 8.
        for (index = 0; GameCanvas.getUnit(index) != player; index++) {
        }
        graphics.setClip(innerLeft, innerTop, innerWidth, innerHeight);
        graphics.setColor(16777215);
        graphics.fillRect(innerLeft + 1, innerTop, innerWidth - 1, innerHeight);
        graphics.setColor(0);
        graphics.drawRect(innerLeft + 1, innerTop, innerWidth - 1, 32);
        // Rows start above the box by scrollAmount, so each 32 of scroll moves one row out of
        // view.
        int rowTop = innerTop - this.scrollAmount;
        int nameX = innerLeft + 41 + 2;
        do {
            graphics.drawImage(getImage(unit.tokenIndex), innerLeft + 1, rowTop + 16, 6);
            // Centres the name vertically in a 32-pixel row; the max keeps the offset at 0 for a
            // font taller than the row.
            int offset = Math.max(0, (32 - smallFont.getHeight()) >> 1);
            graphics.drawString(unit.getName(), nameX, rowTop + offset, 20);
            rowTop += 32;
            while ((unit = GameCanvas.getUnit(index = (index + 1) % 8)) == null || unit.bankrupt) {
            }
        } while (unit != player);
        Player2 marker = player;
        graphics.setClip(0, 0, 240, 320);
        int selectedX = -1;
        int selectedY = 0;
        do {
            if (!marker.bankrupt) {
                int square = marker.getSquare();
                int markerX = 0;
                int markerY = 0;
                // Non-corner squares are placed by their distance from the corner that starts
                // their side. Example with 21-pixel cells, square 5: x = 21 + 4 * 21 + 8 + 1 = 114
                // and y = 189 + 22 + 8 + 1 = 220.
                if (square % 10 != 0 && square != 41) {
                    if (square < 10) {
                        markerX = cornerSize + (9 - square) * cellSize + ((cellSize - 5) >> 1) + 1;
                        markerY = innerHeight + innerTop + ((cornerSize - 5) >> 1) + 1;
                    } else if (square < 20) {
                        markerX = (cornerSize - 5) >> 1;
                        markerY = cornerSize + (19 - square) * cellSize + ((cellSize - 5) >> 1) + 2;
                    } else if (square < 30) {
                        markerX = cornerSize + (square - 21) * cellSize + ((cellSize - 5) >> 1) + 1;
                        markerY = (cornerSize - 5) >> 1;
                    } else {
                        markerX = innerLeft + innerWidth + ((cornerSize - 5) >> 1) + 1;
                        markerY = cornerSize + (square - 31) * cellSize + ((cellSize - 5) >> 1) + 2;
                    }
                } else {
                    // Corner squares by side; 41 divides to 4 and is placed in the same corner as
                    // square 10.
                    switch (square / 10) {
                    case 0:
                        markerX = innerLeft + innerWidth + ((cellSize - 5) >> 1) + 1;
                        markerY = innerTop + innerHeight + ((cornerSize - 5) >> 1) + 1;
                        break;
                    case 1:
                    case 4:
                        markerX = (cellSize - 5) >> 1;
                        markerY = innerTop + innerHeight + ((cornerSize - 5) >> 1) + 1;
                        break;
                    case 2:
                        markerX = (cellSize - 5) >> 1;
                        markerY = (cornerSize - 5) >> 1;
                        break;
                    case 3:
                        markerX = innerLeft + innerWidth + ((cellSize - 5) >> 1);
                        markerY = (cellSize - 5) >> 1;
                        break;
                    default:
                        break;
                    }
                }
                // The marker of the player that findNeighbour returns for mode 1 is remembered
                // rather than drawn now; others get a board-coloured box with a black 3x3 dot.
                if (marker == findNeighbour(player, 1)) {
                    selectedX = markerX;
                    selectedY = markerY;
                } else {
                    graphics.setColor(11595952);
                    graphics.fillRect(markerX, markerY, 5, 5);
                    graphics.setColor(0);
                    graphics.fillRect(markerX + 2, markerY + 2, 3, 3);
                }
            }
            // The highlighted marker is filled solid again after every later marker, so it ends on
            // top of any marker drawn on the same spot.
            if (selectedX != -1) {
                graphics.fillRect(selectedX, selectedY, 5, 5);
            }
            while ((marker = GameCanvas.getUnit(index = (index + 1) % 8)) == null || marker.bankrupt) {
            }
        } while (marker != player);
        // Undoes the board translation so later drawing on this Graphics uses screen coordinates.
        graphics.translate(-boardX, -boardY);
    }

    /**
     * Appends a menu entry with text GameStrings.texts[textIndex] and the given value. A negative
     * textIndex first clears the menu and then uses its absolute value, so addItem(-5, v) starts a
     * new menu whose first entry is text 5. Only 12 slots exist; a 13th entry without a reset runs
     * past the arrays.
     */
    public final void addItem(int textIndex, int value) {
        if (textIndex < 0) {
            textIndex = -textIndex;
            reset();
        }
        this.itemTexts[this.entryCount] = GameStrings.texts[textIndex];
        this.entryValues[this.entryCount++] = value;
        detailsDirty = true;
    }

    /**
     * On a human turn the menu overlay is drawn; otherwise the footer row is cleared and shows
     * text 179 in even seconds and text 180 in odd ones.
     */
    public final void drawFooter(Graphics graphics, Player2 turnPlayer) {
        if (turnPlayer.isHuman()) {
            drawOverlay(graphics);
            return;
        }
        graphics.setColor(16777215);
        graphics.fillRect(0, 302, 240, 18);
        graphics.setColor(0);
        graphics.drawString(GameStrings.texts[((System.currentTimeMillis() / 1000L) & 1L) == 0L ? 179 : 180], 120, 302, 17);
    }

    /**
     * Draws the pop-up menu box when detailsDirty is set and the highlighted slot has text, then
     * requests its prompt arrows. Does nothing while menuHidden is set.
     */
    public final void drawOverlay(Graphics graphics) {
        if (menuHidden) {
            return;
        }
        graphics.setClip(0, 0, 240, 320);
        if (detailsDirty && this.itemTexts[this.selectedIndex] != null) {
            // Each entry takes 18 pixels plus 10 for padding; the width follows the widest trimmed
            // text in the bold font plus 10.
            int height = (18 * this.entryCount) + 10;
            int width = 0;
            for (int i = 0; i < this.entryCount; i++) {
                width = Math.max(width, titleFont.stringWidth(this.itemTexts[i].trim()));
            }
            width += 10;
            int left = (240 - width) >> 1;
            // During a turn the box ends 4 pixels above y 296 (row 1's y of 280 plus the 16 in row
            // 43); otherwise above the screen bottom. Example: three entries give height 64, so
            // top = 296 - 64 - 4 = 228.
            int top = (GameCanvas.currentUnit != null ? squareCoords[1][1] + squareCoords[43][0] : 320) - height - 4;
            graphics.setColor(0);
            // A black rectangle offset by 4 pixels is drawn first so it shows as a shadow below
            // and right of the white box.
            graphics.fillRect(left + 4, top + 4, width, height);
            graphics.setColor(16777215);
            graphics.fillRect(left, top, width, height);
            graphics.setColor(0);
            graphics.drawRect(left - 1, top - 1, width + 1, height + 1);
            for (int i = 0; i < this.entryCount; i++) {
                graphics.setFont(i != this.selectedIndex ? smallFont : titleFont);
                // Only the highlighted entry is coloured: 255 when no unit is current or it is
                // human, 16711680 on a computer turn; the other entries stay black.
                graphics.setColor(i != this.selectedIndex ? 0 : null == GameCanvas.currentUnit ? 255 : GameCanvas.currentUnit.isHuman() ? 255 : 16711680);
                graphics.drawString(this.itemTexts[i].trim(), left + (width >> 1) + 1, top + 5 + (i * 18), 17);
            }
            graphics.setColor(0);
            // The anchors align each corner image with its own box corner: top-left 20, top-right
            // 24, bottom-left 36, bottom-right 40.
            graphics.drawImage(getImage(65), left + 1, top + 1, 20);
            graphics.drawImage(getImage(66), (left + width) - 1, top + 1, 24);
            graphics.drawImage(getImage(67), left + 1, (top + height) - 1, 36);
            graphics.drawImage(getImage(68), (left + width) - 1, (top + height) - 1, 40);
            graphics.setFont(smallFont);
        }
        // Bit 1 asks for the centre footer prompt; the side arrows (bit 2) are requested only when
        // there are two or more entries and no slide is running.
        this.redrawMask |= 1;
        requestRedraw(8);
        graphics.setClip(0, 0, 240, 320);
        // Clears the footer buffer to backColor; nothing copies it to the screen here.
        Graphics footer = this.footerBuffer.getGraphics();
        footer.setColor(this.backColor);
        footer.fillRect(0, 0, 240, 18);
        if (!this.selecting && this.entryCount > 1) {
            this.redrawMask |= 2;
            requestRedraw(4);
        }
    }

    /**
     * Advances menu state for one key event or tick and returns the key code, replaced by 0 when
     * it started a selection move and by 50 for either confirm code. While a list scroll is
     * animating the key passes through untouched; while a message is showing, a call only checks
     * whether it has expired.
     */
    public final int handleKey(int keyCode) {
        if (this.animating) {
            return keyCode;
        }
        if (this.pendingMessage != null) {
            if (this.messageUntil < System.currentTimeMillis()) {
                this.pendingMessage = null;
                detailsDirty = true;
            }
        } else if (this.selecting) {
            // Each tick slides the menu 120 pixels; with animCounter at 2 the move completes on
            // the third tick, when the offset returns to 0 and the index steps once with
            // wrap-around, e.g. forward from the last entry to 0.
            if (this.moveForward) {
                this.slideOffset -= 120;
            } else {
                this.slideOffset += 120;
            }
            if (this.animCounter <= 0) {
                this.slideOffset = 0;
                this.selecting = false;
                if (this.moveForward) {
                    this.selectedIndex = this.selectedIndex != this.entryCount - 1 ? this.selectedIndex + 1 : 0;
                } else {
                    int i = this.selectedIndex != 0 ? this.selectedIndex : this.entryCount;
                    this.selectedIndex = i - 1;
                }
            }
            this.animCounter--;
            detailsDirty = true;
        } else {
            // Key -2 starts a forward move and -1 a backward one, both consumed as 0; only menus
            // with two or more entries can move.
            if (this.entryCount > 1) {
                if (keyCode == -2) {
                    this.selecting = true;
                    this.moveForward = true;
                    keyCode = 0;
	                menuHidden = false;
                }
                if (keyCode == -1) {
                    this.moveForward = false;
                    this.selecting = true;
                    keyCode = 0;
	                menuHidden = false;
                }
                this.animCounter = 2;
            }
            // Both confirm codes are reported as 50; the square cache is cleared and the menu is
            // shown again.
            if (keyCode == 50 || keyCode == -5) {
                keyCode = 50;
                Square.clearCache();
	            menuHidden = false;
            }
        }
        return keyCode;
    }

    /**
     * Converts a track position to a square index. The track is 3040 units: four sides of 760,
     * each ten squares of 76. Whole sides add 10, then each 76 beyond the first adds 1. Example:
     * 200 gives 1 + 124 / 76 = 2, and 800 gives 10 with 40 left over; boundaries stay in the lower
     * square, so 76 maps to 0 and 760 to 10. Negative input down to -3040 is wrapped once first.
     */
    private static int positionToTile(int position) {
        if (position < 0) {
            position += 3040;
        }
        int tile = 0;
        while (position > 760) {
            position -= 760;
            tile += 10;
        }
        if (position > 76) {
            tile += 1 + ((position - 76) / 76);
        }
        return tile;
    }

    /**
     * Modes 1 and 3 set scrollAmount to value rows of 32 pixels; mode 2 sets boardOffset to value
     * pages of 252; other modes change nothing.
     */
    public final void setOffset(int value, int mode) {
    	switch(mode) {
    	case 1:
    	case 3:
    		scrollAmount = 32 * value;
    		return;
    	case 2:
    		boardOffset = 252 * value;
    		break;
    	default:
    		break;
    	}
    }

    /**
     * Moves the page view to offset and clears the per-page scroll and the first eight counters.
     * Offset 0 also forces the summaries to be measured again; -1 is treated as 0 but keeps
     * buildStage.
     */
    public final void resetBoardCounts(int offset) {
        if (offset == 0) {
            buildStage = 0;
        }
        boardOffset = offset == -1 ? 0 : offset;
        boardDirty = true;
        for (int i = 0; i < 10; i++) {
            groupCounts[i + 40] = 0;
        }
        groupCounts[7] = groupCounts[6] = groupCounts[3] = groupCounts[2] = groupCounts[5] = groupCounts[4] = groupCounts[1] = groupCounts[0] = 0;
    }

    /**
     * Draws frame number frame of barImage, each width pixels wide, at (x, y) by clipping to one
     * frame and shifting the sheet left by frame * width. The clip is left set afterwards.
     */
    private void drawClippedImage(Graphics graphics, int width, int frame, int x, int y) {
    	graphics.setClip(x, y, width, barImage.getHeight());
        graphics.drawImage(barImage, x - frame * width, y, 20);
    }

    /**
     * Draws titleText in upper case at textOffset below top: centred when narrower than 222
     * pixels, otherwise inside a 220-pixel clip, scrolling back and forth once 500 ms have passed
     * since scrollStartTime.
     */
    private void drawTitle(Graphics graphics, int textOffset, int top) {
        int stringWidth = bigFont.stringWidth(titleText.toUpperCase());
        if (222 > stringWidth) {
            graphics.drawString(titleText.toUpperCase(), (240 - stringWidth) >> 1, textOffset + top, 20);
            return;
        }
        // -255 requests a restart: record the time and begin six pixels before the start, moving
        // forward.
        if (scrollOffset == -255) {
            scrollStartTime = System.currentTimeMillis();
            scrollOffset = -6;
            scrollingBack = true;
        }
        if (scrollStartTime + 500L < System.currentTimeMillis()) {
            graphics.setClip(10, top + 40 + 1, 220, 14);
            graphics.drawString(titleText.toUpperCase(), 9 - scrollOffset, textOffset + top, 20);
            graphics.setClip(0, 0, 240, 320);
            // Ping-pong: forward one pixel per frame until the offset reaches stringWidth - 222 +
            // 8, then back one per frame until it drops below -8. Example: a 250-pixel title turns
            // at 36 and at -9.
            if (scrollingBack) {
                scrollOffset++;
                scrollingBack = scrollOffset < stringWidth - 222 + 8;
                return;
            }
            scrollOffset--;
            scrollingBack = scrollOffset < -8;
        }
    }

    /**
     * Draws the main in-game screen. While boardDirty is set it rebuilds backBuffer with the strip
     * of squares around the viewed point, the tokens on that side and the player's own token, and
     * copies it. Then every call draws the name frame, the scrolling square title, the player's
     * name and cash, jail-card icons and the mini map of owned squares. Any Throwable is
     * swallowed, so a failed frame stays drawn as far as it got.
     */
    public final void paintGame(Graphics graphics, Player2 player) {
    	try {
	        backColor = 11558912;
	        if (boardDirty) {
	        	this.redrawMask |= 0x65;
	            requestRedraw(16);
	            Graphics back = backBuffer.getGraphics();
	            initFonts(back);
	            back.setColor(11558912);
	            back.fillRect(0, 0, 240, 320);
	            back.setColor(0);
	            trackPosition = player.getPosition();
	            // viewPosition is the track point at the screen's left edge, 120 units ahead of
	            // the centre; tiles are drawn from it rightwards in decreasing order, so x starts
	            // between -75 and 0.
	            int viewPosition = (trackPosition + 120 + boardOffset) % 3040;
	            int tile = positionToTile(viewPosition);
	            int x = viewPosition - ((tile + 1) * 76 + (tile / 10 + 1) * 0);
	            // side is the board side (0–3) of the point 38 units behind the centre; only
	            // squares on that side and the corner at its high end are drawn. A negative sum
	            // stays negative after %, and positionToTile wraps it.
	            int side = positionToTile((trackPosition + boardOffset - 38) % 3040) / 10;
	            // draw the strip of board squares around the current view
	            while (x < 240) {
	                Square square = GameCanvas.getSlot(tile);
	                int type = square.getType() & 0xff;
	                // Corner test example: tile 10 passes for side 0 because (10 + 30) % 40 / 10 =
	                // 0, and tile 0 passes for side 3.
	                if (tile / 10 == side || (tile % 10 == 0 && (tile + 30) % 40 / 10 == side)) {
	                    // The high byte of the type picks a variant image, as in 22 + variant for
	                    // type 4.
	                    int variant = square.getType() >> 8;
	                    int imageIndex = -1;
	                    back.setColor(11595952);
	                    back.fillRect(x, 0, 76, 216);
	                    back.setColor(0);
	                    back.drawRect(x, 102, 76, 114);
	                    // Types 0–3 map to the first image of a two-image pair among entries
	                    // 41–48; 4–8 pick a single picture; 9 draws a colour band with houses or a
	                    // hotel instead.
	                    switch (type) {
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
	                            imageIndex = 22 + variant;
	                            break;
	                        case 5:
	                            imageIndex = 21;
	                            break;
	                        case 6:
	                            imageIndex = 27 + variant;
	                            break;
	                        case 7:
	                            imageIndex = 13;
	                            break;
	                        case 8:
	                            imageIndex = 14 + variant;
	                            break;
	                        case 9: {
	                            back.setColor(square.getColor());
	                            back.fillRect(x, 102, 76, 22);
	                            back.setColor(0);
	                            back.drawRect(x, 102, 76, 22);
	                            int houses = square.houses;
	                            // Five houses are shown as one hotel image centred on the square.
	                            if (houses == 5) {
	                                back.drawImage(getImage(12), x + 38, 124, 36);
	                                break;
	                            }
	                            // Any houses also add image 16 at the left edge, then one house
	                            // image per house, each overlapping the previous by one pixel.
	                            if (houses > 0) {
	                                back.drawImage(getImage(16), x + 1, 123, 36);
	                            }
	                            for (int h = 0; h < houses; h++) {
	                                back.drawImage(getImage(11), x + (getImage(11).getWidth() - 1) * h + 2, 123, 36);
	                            }
	                            break;
	                        }
	                        default:
	                            break;
	                    }
	                    // Types above 3 add a picture near the bottom (centred at y 202 for type 6
	                    // with variant 1) and the square's name, cut from the names sheet, which
	                    // stacks 40 equal-height rows, one per square index.
	                    if (type > 3) {
	                        if (imageIndex != -1) {
	                            if (type == 6 && variant == 1) {
	                                back.drawImage(getImage(imageIndex), x + 38, 202, 3);
	                            } else {
	                                back.drawImage(getImage(imageIndex), x + 38, 212, 33);
	                            }
	                        }
	                        int nameIndex = square.index;
	                        Image names = getImage(70);
	                        int nameHeight = names.getHeight() / 40;
	                        // The name row sits 25 pixels into the frame on a type-9 square to
	                        // clear its band and 3 pixels elsewhere; the clip shows one row and
	                        // the sheet is shifted up by index rows.
	                        back.setClip(x + 38 - (names.getWidth() >> 1), 102 + (type == 9 ? 25 : 3), names.getWidth(), nameHeight);
	                        back.drawImage(names, x + 38 - (names.getWidth() >> 1), 102 + (type == 9 ? 25 : 3) - nameIndex * nameHeight, 20);
	                        back.setClip(0, 0, 240, 302);
	                    } else if (imageIndex != -1) {
	                        back.setColor(11558912);
	                        if (tile / 10 != side) {
	                            imageIndex++;
	                            if (x > 0) {
	                                back.fillRect(0, 102, x, 198);
	                            }
	                        } else if (x + 76 < 240) {
	                            back.fillRect(x + 76, 102, 240 - (x + 76), 198);
	                        }
	                        back.setColor(0);
	                        int cornerImage = imageIndex;
	                        // Entries 45 and 46 are swapped, so for type 1 the on-side corner
	                        // draws 46 and the off-side corner 45; the other pairs keep first
	                        // on-side, second off-side.
	                        if (imageIndex == 46) {
	                            cornerImage = 45;
	                        } else if (imageIndex == 45) {
	                            cornerImage = 46;
	                        }
	                        back.drawImage(getImage(cornerImage), x + 38, 159, 3);
	                    }
	                }
	                // Tiles are laid out right to left in decreasing order, wrapping from 0 to 39;
	                // pair-image squares advance 75 pixels rather than 76.
	                x += type > 3 ? 76 : 75;
	                if (--tile < 0) {
	                    tile = 39;
	                }
	            }
	            // The square under the screen centre supplies the title line.
	            Square current = GameCanvas.getSlot(positionToTile(viewPosition - 120));
	            back.setColor(11595952);
	            back.fillRect(0, 0, 240, 18);
	            drawCenteredTitle(back, current, player);
	            // Other tokens, starting with the unit after player and ending before it; a unit
	            // at the track position of square 10 uses that corner's layout, stacking later
	            // arrivals 10 units apart and raising jailed ones to y 183.
	            Player2 unit = GameCanvas.nextUnit(player);
	            do {
	                if (!unit.bankrupt) {
	                    if (unit.getPosition() == GameCanvas.tilePosition(10)) {
	                        int stack = 0;
	                        for (Player2 other = GameCanvas.nextUnit(player); other != unit; other = GameCanvas.nextUnit(other)) {
	                            if (other.inJail == unit.inJail && other.getPosition() == unit.getPosition()) {
	                                stack++;
	                            }
	                        }
	                        // Screen x is the gap between player and unit plus boardOffset and a
	                        // 116-unit base, so larger track positions appear further left. A gap
	                        // below -760 is lifted by one lap.
	                        int offset = player.getPosition() - unit.getPosition() + boardOffset + stack * 10 + 116;
	                        if (offset < -760) {
	                            offset += 3040;
	                        }
	                        back.drawImage(getImage(unit.tokenIndex), wrapPosition(offset + (unit.inJail ? 1 : 0)), unit.inJail ? 183 : 215, 33);
	                    } else if (unit.getSquare() % 10 == 0 || unit.getSquare() / 10 == side || unit.getSquare() == 41) {
	                        int stack = 0;
	                        for (Player2 other = GameCanvas.nextUnit(player); other != unit; other = GameCanvas.nextUnit(other)) {
	                            if (other.getPosition() == unit.getPosition()) {
	                                stack++;
	                            }
	                        }
	                        int offset = player.getPosition() - unit.getPosition() + boardOffset + stack % 2 * 13 + 120;
	                        if (offset < -760) {
	                            offset += 3040;
	                        }
	                        back.drawImage(getImage(unit.tokenIndex), wrapPosition(offset), 183 - stack / 2 * 8, 3);
	                    }
	                }
	            } while ((unit = GameCanvas.nextUnit(unit)) != player);
	            // The player's own token is drawn last, at the centre plus boardOffset, only when
	            // its square is a corner or lies on the drawn side.
	            int ownTile = positionToTile((trackPosition + boardOffset) % 3040);
	            if (ownTile % 10 == 0 || ownTile / 10 == side) {
	                back.drawImage(getImage(player.tokenIndex), wrapPosition(boardOffset + 120), 215, 33);
	            }
	            // The board is marked clean before the copy, so later calls skip the rebuild until
	            // something sets boardDirty again.
	            boardDirty = false;
	            initFonts(back);
	            graphics.drawImage(backBuffer, 0, 0, 20);
	        }
	        Image playerImage = getImage(53);
	        // Centres the name frame in the top 102 pixels.
	        int top = (102 - playerImage.getHeight()) >> 1;
	        // The band behind the title takes the colour of the square at the viewed point.
	        graphics.setColor(GameCanvas.getSlot(positionToTile((trackPosition + boardOffset) % 3040)).getColor());
	        graphics.fillRect(8, top + 39, 224, 18);
	        graphics.drawImage(playerImage, 0, top, 20);
	        graphics.setColor(0);
	        graphics.setFont(bigFont);
	        drawTitle(graphics, 38, top);
	        graphics.drawString(player.getName().toUpperCase(), 11, top + 14, 20);
	        graphics.drawString(Square.formatAmount(player.budget, true), 229, top + 14, 24);
	        // tokenIndex + 55 selects the '_small' token image.
	        graphics.drawImage(getImage(player.tokenIndex + 55), 120, top + 22, 3);
	        graphics.drawImage(getImage(54), 0, 319, 36);
	        // On human turns the prompt text shows 192 while the menu is hidden and 193 while it
	        // is shown.
	        if (GameCanvas.currentUnit.isHuman()) {
	            graphics.drawString(menuHidden ? GameStrings.texts[192] : GameStrings.texts[193], squareCoords[42][0], squareCoords[42][1], 36);
	        }
	        // Jail-card icons are cut from the parts sheet (entry 69) using the position and clip
	        // in rows 40 with 43, and 41 with 44.
	        if (GameCanvas.hasChanceJailCard(player)) {
	            graphics.setClip(squareCoords[40][0], squareCoords[40][1], squareCoords[43][0], squareCoords[43][1]);
	            graphics.drawImage(getImage(69), squareCoords[40][0] - squareCoords[43][2], squareCoords[40][1], 20);
	        }
	        if (GameCanvas.hasChestJailCard(player)) {
	            graphics.setClip(squareCoords[41][0], squareCoords[41][1], squareCoords[44][0], squareCoords[44][1]);
	            graphics.drawImage(getImage(69), squareCoords[41][0] - squareCoords[44][2], squareCoords[41][1], 20);
	        }
	        // mark the squares owned by the player on the mini map
			for (int pos = 39; pos >= 0; pos--) {
				Square slot = GameCanvas.getSlot(pos);
		        // Each mini-map cell is 12 by 16 pixels (row 45); the clip keeps the sheet drawing
		        // inside that cell.
		        graphics.setClip(squareCoords[pos][0], squareCoords[pos][1], squareCoords[45][0], squareCoords[45][1]);
		        if (slot.owner == player) {
		        	// Squares 5, 15, 25 and 35 use the sheet frame one cell in, 12 the second and
		        	// 28 the third; every other owned square uses frame 0 and has its colour band
		        	// filled.
		        	switch (pos) {
		        		case 5:
		        		case 15:
		        		case 25:
		        		case 35:
		        			graphics.drawImage(getImage(69), squareCoords[pos][0] - squareCoords[45][0], squareCoords[pos][1], 20);
		        			break;
		        		case 12:
		        			graphics.drawImage(getImage(69), squareCoords[pos][0] - squareCoords[45][0] * 2, squareCoords[pos][1], 20);
		        			break;
		        		case 28:
		        			graphics.drawImage(getImage(69), squareCoords[pos][0] - squareCoords[45][0] * 3, squareCoords[pos][1], 20);
		        			break;
		        		default: {
		        			graphics.drawImage(getImage(69), squareCoords[pos][0], squareCoords[pos][1], 20);
		        			// Square.colors is read back to front: element 2 is passed as red and
		        			// element 0 as blue.
		        			graphics.setColor(Square.colors[pos][2], Square.colors[pos][1], Square.colors[pos][0]);
		        			graphics.fillRect(squareCoords[pos][0] + 1, squareCoords[pos][1] + 1, squareCoords[45][0] - 2, squareCoords[45][2]);
		        			int houses = slot.houses;
		        			// The house count picks a 9-pixel frame starting at sheet x 81 + 9 *
		        			// houses; for two houses the clip at the cell's x + 12 shows sheet x
		        			// 99.
		        			if (houses > 0) {
		        				graphics.setClip(squareCoords[pos][0] + squareCoords[45][0], squareCoords[pos][2], 9, 12);
		        				graphics.drawImage(getImage(69), squareCoords[pos][0] + squareCoords[45][0] - 81 - 9 * houses, squareCoords[pos][2], 20);
		        			}
		        			break;
		        		}
		        	}
		        	// The mortgage mark is the 10x10 frame at sheet x 80, y 0, placed just under
		        	// the band.
		        	if (slot.mortgaged) {
	                    graphics.setClip(squareCoords[pos][0] + 1, squareCoords[pos][1] + 5, 10, 10);
	                    graphics.drawImage(getImage(69), squareCoords[pos][0] + 1 - 80, squareCoords[pos][1] + squareCoords[45][2] + 2, 20);
	                }
		        }
			}
	        graphics.setFont(smallFont);
	        graphics.setClip(0, 0, 240, 320);
	    } catch (Throwable t) {
	    }
    }

    /**
     * Moves the board strip by whole squares. While sliding, each call shifts boardOffset by up to
     * 126 units, one at a time with wrap at 3040, stopping once the viewed point is the middle of
     * a square, (tile + 1) * 76 - 38; tile 2 stops at 190, and a longer slide carries on in the
     * next call. When idle, 55 starts a forward slide, 57 a backward one and 56 snaps back to the
     * player. The key is returned unchanged.
     */
    public final int slideBoard(int keyCode) {
        if (this.sliding) {
            for (int i = 0; i < 126; i++) {
                if (this.slideBack) {
                    if (--this.boardOffset < 0) {
                        this.boardOffset += 3040;
                    }
                } else if (++this.boardOffset >= 3040) {
                    this.boardOffset -= 3040;
                }
                int position = (this.trackPosition + this.boardOffset) % 3040;
                int tile = positionToTile(position);
                if (position == (tile + 1) * 76 + (tile / 10 + 1) * 0 - 38) {
                    this.sliding = false;
                    boardDirty = true;
                    return keyCode;
                }
            }
            return keyCode;
        }
        switch (keyCode) {
        	case 55:
        		this.slideBack = false;
        		this.sliding = true;
        		break;
        	case 56:
        		this.boardOffset = 0;
        		break;
        	case 57:
        		this.sliding = true;
        		this.slideBack = true;
        		break;
        	default:
        		break;
        }
        return keyCode;
    }

    /**
     * Folds an x offset in track units: values above 3040 are reduced modulo the lap, then
     * anything above half a lap moves back by one lap. Example: 3000 becomes -40.
     */
    private static int wrapPosition(int i) {
        if (i > 3040) {
            i %= 3040;
        }
        if (i > 1520) {
            i -= 3040;
        }
        return i;
    }

    /**
     * Draws both dice in a white box using image 33 + value, so values 1–6 give the dice_1 to
     * dice_6 images. aiming shows text 61 and returns; otherwise text 68 appears only when doubles
     * is set and the two values match.
     */
    public static void drawDiceDialog(Graphics graphics, int die0, int die1, boolean aiming, boolean doubles) {
        graphics.setColor(16777215);
        graphics.fillRect(52, 69, 136, 102);
        graphics.drawImage(getImage(33 + die0), 86, 119, 3);
    	graphics.drawImage(getImage(33 + die1), 153, 119, 3);
        graphics.setColor(0);
        if (aiming) {
            graphics.drawString(GameStrings.texts[61], 120, 291, 17);
            return;
        }
        if (doubles && die0 == die1) {
            graphics.drawString(GameStrings.texts[68], 120, 295, 17);
        }
    }

    /**
     * Reloads the three fonts and sets the small one on graphics; the paint methods call it before
     * and after building a buffer, so each buffer starts and ends with the small font.
     */
    public static void initFonts(Graphics graphics) {
        smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	    titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
	    bigFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        graphics.setFont(smallFont);
    }

    /**
     * Returns the boardOffset of the last card page for unit's matching squares: distinct groups
     * are counted once each through a bitmask, starting from -1, and multiplied by 252. Example:
     * squares in groups 1, 3 and 4 give 2 * 252 = 504; no match gives -252. Group numbers must be
     * below 32 to fit the mask.
     */
    public static int countOwned(Player2 unit, int rule) {
        int count = -1;
        int seenGroups = 0;
        for (int i = 0; i < 40; i++) {
            Square square = GameCanvas.getSlot(i);
            if (Square.matchesRule(unit, square, rule)) {
                int bit = 1 << square.getGroup();
                if ((seenGroups & bit) == 0) {
                    seenGroups |= bit;
                    count++;
                }
            }
        }
        return 252 * count;
    }

    /**
     * Handles paging through the property-card pages. While sliding, each call moves 63 units and
     * stops on a multiple of 252, four calls per page. Otherwise keys scroll the current card,
     * select the next card in a group, or start a slide. showHints is false for rules 3–5 and for
     * rule 1 when the screen state is 34, which skips the turn hints and menu resets.
     */
    public final int handleAction(int keyCode, Player2 unit, int state) {
        boolean showHints = true;
        switch (state) {
        case 1:
            if (GameCanvas.screenState == 34) {
                showHints = false;
            }
            break;
        case 3:
        case 4:
        case 5:
            showHints = false;
            break;
        default:
            break;
        }
        if (this.sliding) {
            if (this.slideBack) {
                boardOffset -= 63;
            } else {
                boardOffset += 63;
            }
            if (boardOffset % 252 == 0) {
                this.sliding = false;
                if (showHints) {
                    Square.showTurnHints();
                }
            }
            boardDirty = true;
        } else {
            // page is the current page; 40 + page holds its scroll and 50 + page the content
            // height measured by drawPropertyDetails.
            int page = boardOffset / 252;
            switch (keyCode) {
                case -5:
                case 50:
                    boardDirty = true;
                    break;
                case 48:
                    // Scrolls down 9 pixels, clamped to one less than the content height; key 53
                    // scrolls up 9, clamped at 0.
                    if (this.groupCounts[page + 40] < this.groupCounts[page + 50]) {
                        this.groupCounts[page + 40] += 9;
                        if (this.groupCounts[page + 40] >= this.groupCounts[page + 50]) {
                            this.groupCounts[page + 40] = this.groupCounts[page + 50] - 1;
                        }
                        boardDirty = true;
                    }
                    break;
                case 53:
                    if (this.groupCounts[page + 40] != 0) {
                        this.groupCounts[page + 40] -= 9;
                        if (this.groupCounts[page + 40] < 0) {
                            this.groupCounts[page + 40] = 0;
                        }
                        boardDirty = true;
                    }
                    break;
                case 55:
                    if (boardOffset > 0) {
                        this.sliding = true;
                        this.slideBack = true;
                        if (showHints) {
                            reset();
                        }
                        this.buildStage = 0;
                        boardDirty = true;
                    }
                    break;
                case 56:
                    // Shows the next card of the current group; drawPropertyCards picks it as
                    // [page + 30] % group size, so it wraps back to the first card after the last.
                    this.groupCounts[page + 30]++;
                    this.groupCounts[page + 40] = 0;
                    unit.resetPending();
                    if (showHints) {
                        Square.showTurnHints();
                    }
                    this.buildStage = 0;
                    boardDirty = true;
                    break;
                case 57:
                    // A forward slide is allowed only while a page exists beyond the current one.
                    if (boardOffset < countOwned(unit, state)) {
                        this.slideBack = false;
                        this.sliding = true;
                        if (showHints) {
                            reset();
                        }
                        this.buildStage = 0;
                        boardDirty = true;
                    }
                    break;
                default:
                    break;
            }
        }
        return keyCode;
    }

    /**
     * Draws four rent rows for counts 1–4 and returns the y below them. For a square of low type 9
     * each row shows count house icons with top anchors and then advances at least lineHeight; for
     * other squares each row advances first, by the icon or font height plus 2, then draws icon 30
     * and 'x' count with bottom anchors.
     */
    private static int drawRentTable(Graphics graphics, Square square, int y, int x, int lineHeight) {
        if ((square.getType() & 0xff) == 9) {
            Image image = getImage(11);
            int width = image.getWidth();
            int step = Math.max(lineHeight, image.getHeight() + 2);
            for (int count = 1; count < 5; count++) {
                for (int h = 0; h < count; h++) {
                    graphics.drawImage(image, x + width * h, y, 20);
                }
                graphics.drawString(Square.formatAmount(square.getAmount(count), false), x + 229 - 1, y, 24);
                y += step;
            }
        } else {
            Image image = getImage(30);
            int textX = image.getWidth() + 2;
            int step = Math.max(image.getHeight() + 2, smallFont.getHeight() + 2);
            for (int count = 1; count < 5; count++) {
                y += step;
                graphics.drawImage(getImage(30), x, y, 36);
                graphics.drawString("x" + count, x + textX, y, 36);
                graphics.drawString(Square.formatAmount(square.getAmount(count), false), x + 229 - 1, y, 40);
            }
        }
        return y;
    }

    /**
     * Draws the body of one property card at (x, top), shifted up by the page's scroll, and stores
     * that page's content height. Mortgaged squares show only the mortgage texts and value;
     * otherwise types 7, 8 and 9 each get their own rent layout, followed by the mortgage value.
     */
    private void drawPropertyDetails(Square square, int page, Graphics graphics, int top, int x) {
        int y = top - this.groupCounts[page + 40];
        graphics.setColor(16777215);
        graphics.fillRect(x, top, 232, 302 - top - 2);
        graphics.setColor(0);
        // 25 pixels per line.
        int lineHeight = Math.max(18, 25);
        int bottom;
        if (square.mortgaged) {
            graphics.drawString(GameStrings.texts[70], x + 114, y, 17);
            int y2 = y + lineHeight;
            graphics.drawString(GameStrings.texts[4], x + 114, y2, 17);
            int y3 = y2 + lineHeight;
            graphics.drawString(Square.formatMoney(square.getAmount(9)), x + 114, y3, 17);
            bottom = y3 + lineHeight;
        } else {
            switch (square.getType() & 0xff) {
                case 7: {
                    if (square.owner != null) {
                        graphics.drawString(square.owner.getName(), x + 229 - 1, y + 2, 24);
                    }
                    int imageY = y + (lineHeight + 1);
                    graphics.drawImage(getImage(13), x + 114, imageY, 17);
                    int rentY = imageY + getImage(13).getHeight();
                    graphics.drawString(GameStrings.texts[0], x, rentY, 20);
                    graphics.drawString(GameStrings.texts[6], x + 229 - 1, rentY, 24);
                    y = drawRentTable(graphics, square, rentY + lineHeight, x, lineHeight);
                    break;
                }
                case 8: {
                    if (square.owner != null) {
                        graphics.drawString(square.owner.getName(), x + 229 - 1, y + 2, 24);
                    }
                    // Variant v picks picture 14 + v; ownImage is 31 + v and otherImage 32 - v, so
                    // variant 0 shows 31 then 32 and variant 1 shows 32 then 31.
                    int utilityImage = 14 + (square.getType() >> 8);
                    int imageY = y + (lineHeight + 1);
                    graphics.drawImage(getImage(utilityImage), x + 114, imageY, 17);
                    int rentY = imageY + getImage(utilityImage).getHeight();
                    int ownImage = 31 + (square.getType() >> 8);
                    int otherImage = 32 - (square.getType() >> 8);
                    int iconHeight = Math.max(getImage(ownImage).getHeight(), getImage(otherImage).getHeight()) + 2;
                    int iconWidth = getImage(ownImage).getWidth() + 1;
                    graphics.drawString(GameStrings.texts[0], x, rentY, 20);
                    int oneY = rentY + lineHeight + Math.max(iconHeight, 18);
                    graphics.drawImage(getImage(ownImage), x, oneY, 36);
                    graphics.drawString(square.getAmount(0) + "x", x + 229 - 1, oneY, 40);
                    y = oneY + Math.max(iconHeight, 18);
                    graphics.drawImage(getImage(ownImage), x, y, 36);
                    graphics.drawImage(getImage(otherImage), x + iconWidth, y, 36);
                    graphics.drawString(square.getAmount(1) + "x", x + 229 - 1, y, 40);
                    break;
                }
                case 9: {
                    graphics.drawString(GameStrings.texts[0], x, y, 20);
                    graphics.drawString(GameStrings.texts[6], x + 229 - 1, y, 24);
                    int groupY = y + lineHeight;
                    graphics.drawString(GameStrings.texts[1], x, groupY, 20);
                    graphics.drawString(Square.formatAmount(square.getAmount(0), false), x + 229 - 1, groupY, 24);
                    int hotelY = drawRentTable(graphics, square, groupY + lineHeight, x, lineHeight);
                    graphics.drawImage(getImage(12), x, hotelY, 20);
                    graphics.drawString(Square.formatAmount(square.getAmount(5), false), x + 229 - 1, hotelY, 24);
                    int costY = hotelY + lineHeight;
                    graphics.drawString(GameStrings.texts[2], x, costY, 20);
                    int houseY = costY + lineHeight;
                    graphics.drawImage(getImage(11), x, houseY, 20);
                    graphics.drawString(Square.formatAmount(square.getAmount(6), false), x + 229 - 1, houseY, 24);
                    int hotelCostY = houseY + lineHeight;
                    graphics.drawImage(getImage(12), x, hotelCostY, 20);
                    graphics.drawString(Square.formatAmount(square.getAmount(7), false), x + 229 - 1, hotelCostY, 24);
                    y = hotelCostY + lineHeight;
                    break;
                }
                default:
                    break;
            }
            graphics.drawString(GameStrings.texts[5], x, y, 20);
            int mortgageY = y + lineHeight;
            graphics.drawString(GameStrings.texts[3], x, mortgageY, 20);
            graphics.drawString(Square.formatAmount(square.getAmount(8), false), x + 229 - 1, mortgageY, 24);
            bottom = mortgageY + lineHeight;
        }
        // y started at top minus the scroll, so bottom - top + scroll is the full content height
        // whatever the scroll; 38 is then taken off, and 22 added when getType() is exactly 9. The
        // scroll handlers clamp against this value.
        this.groupCounts[page + 50] = bottom - top + this.groupCounts[page + 40] - 38 + (square.getType() == 9 ? 22 : 0);
    }

    /**
     * Lays out one page per group for unit's matching squares: counts squares per group into 0–9
     * and 10–19, gives each non-empty group the next x, 252 apart from 4 - boardOffset, then
     * zeroes 0–9 as running counters for drawing. Example: matches in groups 2 and 5 with
     * boardOffset 252 put group 2 at -248 and group 5 at 4, the centred page. Empty groups keep
     * their old x; groups of 10 or more are skipped.
     */
    private void computeGroupCounts(Player2 unit, int rule) {
        Square.clearCache();
        for (int i = 0; i < 10; i++) {
            this.groupCounts[i + 10] = 0;
            this.groupCounts[i] = 0;
        }
        for (int i = 0; i < 40; i++) {
            Square square = GameCanvas.getSlot(i);
            int group;
            if (Square.matchesRule(unit, square, rule) && (group = square.getGroup()) < 10) {
                this.groupCounts[group]++;
                this.groupCounts[group + 10]++;
            }
        }
        int x = 4 - this.boardOffset;
        for (int i = 0; i < 10; i++) {
            if (this.groupCounts[i] != 0) {
                this.groupCounts[i + 20] = x;
                x += 252;
            }
            this.groupCounts[i] = 0;
        }
    }

    /**
     * Draws a 3-pixel-wide scroll bar whose thumb shows position within total, and records the
     * arrow spots in vBarArrows when x is on screen. The thumb end is (position + height) * height
     * / total, clamped. Example: height 266 (264 inside), position 0, total 362 gives a thumb from
     * 0 to 264 * 264 / 362 = 192.
     */
    private void drawVerticalBar(Graphics graphics, int x, int y, int height, int position, int total) {
        this.redrawMask |= 0x80;
        requestRedraw(1);
        if (x >= 0 && x < 240) {
            this.vBarArrows = x + ((y + 3) << 10) + ((y + height - 3) << 20);
        }
        int color = graphics.getColor();
        graphics.setColor(this.backColor);
        graphics.fillRect(x, y, 2, height - 1);
        graphics.setColor(color);
        graphics.drawRect(x, y, 2, height - 1);
        height -= 2;
        int start = height * position / total;
        int end = (position + height) * height / total;
        if (end > height) {
            end = height;
        }
        graphics.drawRect(x + 1, y + start + 1, 0, end - start - 1);
    }

    /**
     * Horizontal counterpart; arrow spots are recorded only for the active side. The thumb end is
     * rounded to nearest by adding total / 2. Example: width 118, position 0, total 201 gives
     * (13924 + 100) / 201 = 69.
     */
    private void drawHorizontalBar(Graphics graphics, int x, int y, int width, int position, int total, boolean active) {
        if (active) {
            this.redrawMask |= 0x100;
            requestRedraw(2);
            this.hBarArrows = y - (this.barImage.getHeight() >> 1) + ((x + 1) << 10) + ((x + width + 1 - 8) << 20);
        }
        int color = graphics.getColor();
        graphics.setColor(backColor);
        graphics.fillRect(x, y, width - 1, 2);
        graphics.setColor(color);
        graphics.drawRect(x, y, width - 1, 2);
        int start = width * position / total;
        int end = ((position + width) * width + (total >> 1)) / total;
        if (end > width) {
            end = width;
        }
        graphics.drawRect(x + start, y + 1, (end - start) - 1, 0);
    }

    /**
     * Sets titleText to the square's display name for unit, restarting its scroll when it changes.
     * With a non-null graphics it also draws the name on the top line, centred, or left-aligned
     * when wider than 240; a null graphics only updates the title.
     */
    private void drawCenteredTitle(Graphics graphics, Square square, Player2 unit) {
        String formatName = square.getDisplayName(unit);
        int stringWidth = smallFont.stringWidth(formatName);
        if (graphics != null) {
            if (stringWidth > 240) {
                graphics.drawString(formatName, 0, 1, 20);
                this.textWidth = stringWidth;
            } else {
                graphics.drawString(formatName, (240 - stringWidth) >> 1, 1, 20);
            }
        }
        if (!formatName.equals(this.titleText)) {
            this.titleText = formatName;
            this.scrollOffset = 0;
            this.textWidth = stringWidth;
        }
    }

    /**
     * Draws titleText in an 18-pixel band filled with background. Text that fits is centred;
     * longer text waits 30 frames, moves left one pixel per frame, holds at its end and restarts
     * once scrollOffset passes textWidth - width + 60. Example: 260 pixels in a 229-pixel band
     * starts moving at frame 32 and holds at -31 from frame 62 to 91.
     */
    private void drawScrollingText(Graphics graphics, int background, int x, int y, int width) {
        int color = graphics.getColor();
        if (this.textWidth <= width) {
            graphics.setColor(background);
            graphics.fillRect(x, y, width, 18);
            graphics.setColor(color);
            graphics.drawString(this.titleText, x + ((width - this.textWidth) >> 1), y, 20);
            return;
        }
        int shift = 0;
        graphics.setColor(background);
        graphics.fillRect(x, y, width, 18);
        graphics.setColor(color);
        if (this.scrollOffset > 30) {
            shift = 30 - this.scrollOffset + 1;
            if (this.scrollOffset > 30 + this.textWidth - width) {
                shift = width - this.textWidth;
            }
        }
        graphics.setClip(x, y, width, 18);
        graphics.drawString(this.titleText, x + shift, y, 20);
        graphics.setClip(0, 0, 240, 320);
        if (++this.scrollOffset > (this.textWidth - width) + 60) {
            this.scrollOffset = 0;
        }
    }

    /**
     * Builds the property-card pages for unit's squares matching rule, one 232-pixel page per
     * group, 252 pixels apart. On the centred page (x 4) the selected card is drawn in full with
     * its details and scroll bar, and the group's other cards appear as stacked edges. The
     * scrolling title is then drawn over the card's colour band. Returns the number of matching
     * squares from the last rebuild.
     */
    public final int drawPropertyCards(Graphics graphics, Player2 unit, int rule) {
        this.redrawMask |= 0x64;
        requestRedraw(32);
        this.backColor = 16777215;
        if (boardDirty) {
            Graphics back = this.backBuffer.getGraphics();
            initFonts(back);
            back.setColor(16777215);
            back.fillRect(0, 0, 240, 320);
            back.setColor(0);
            computeGroupCounts(unit, rule);
            boardVisibleCount = 0;
            int lineHeight = Math.max(18, 21);
            for (int tile = 0; tile < 40; tile++) {
                Square square = GameCanvas.getSlot(tile);
                if (Square.matchesRule(unit, square, rule)) {
                    boardVisibleCount++;
                    int group = square.getGroup();
                    // page is this group's page index: x + boardOffset - 4 undoes the layout
                    // offset, e.g. x 4 with boardOffset 504 is page 2.
                    int page = (this.groupCounts[group + 20] + this.boardOffset - 4) / 252;
                    // Only pages at least partly on screen are drawn.
                    if (this.groupCounts[group + 20] >= -232 && this.groupCounts[group + 20] <= 240) {
                        // A negative stored selection is lifted by one group size before the
                        // modulo below.
                        if (this.groupCounts[page + 30] < 0) {
                            this.groupCounts[page + 30] += this.groupCounts[group + 10];
                        }
                        if (this.groupCounts[group + 20] == 4 && this.groupCounts[group] == this.groupCounts[page + 30] % this.groupCounts[group + 10]) {
                            drawCenteredTitle(null, square, unit);
                        }
                        if (group < 10) {
                            // groupCounts[group] counts this group's cards seen so far, so
                            // equality picks the selected card.
                            if (this.groupCounts[group] == this.groupCounts[page + 30] % this.groupCounts[group + 10]) {
                                int left;
                                int top;
                                int height;
                                switch (square.getType() & 0xff) {
                                    case 9:
                                        left = this.groupCounts[group + 20] + 2;
                                        top = 19 + lineHeight + 1;
                                        height = 302 - top - 2;
                                        break;
                                    default:
                                        left = this.groupCounts[group + 20] + 2;
                                        top = 19 + lineHeight + 2;
                                        height = 302 - top - 2;
                                        break;
                                }
                                back.setClip(left, top, 229, height);
                                // Details are drawn only when not sliding and the page is centred.
                                if (!this.sliding && this.groupCounts[group + 20] == 4 && this.groupCounts[group] == this.groupCounts[page + 30] % this.groupCounts[group + 10]) {
                                    this.cardTitleX = left;
                                    drawPropertyDetails(square, page, back, top, left);
                                    this.cardTitleColor = square.getColor();
                                }
                                back.setClip(0, 0, 240, 302);
                                // When getType() is exactly 9, a colour header band is added with
                                // the owner's name and the houses or hotel.
                                if (square.getType() == 9) {
                                    back.drawLine(this.groupCounts[group + 20], 19 + lineHeight, this.groupCounts[group + 20] + 232 - 1, 19 + lineHeight);
                                    back.setColor(square.getColor());
                                    back.fillRect(this.groupCounts[group + 20] + 1, 1, 231, 19 + lineHeight);
                                    back.setColor(0);
                                    if (square.owner != null) {
                                        back.drawString(square.owner.getName(), this.groupCounts[group + 20] + 232 - 2, 19, 24);
                                    }
                                    int houses = square.houses;
                                    if (houses == 5) {
                                        back.drawImage(getImage(12), this.groupCounts[group + 20] + 2, 20, 20);
                                    } else {
                                        for (int h = 0; h < houses; h++) {
                                            back.drawImage(getImage(11), this.groupCounts[group + 20] + 2 + getImage(11).getWidth() * h, 21, 20);
                                        }
                                    }
                                }
                                if (this.groupCounts[page + 50] > 0) {
                                    drawVerticalBar(back, left + 229 + 1, top - 2, height + 4, this.groupCounts[page + 40], this.groupCounts[page + 50] + height + 1);
                                }
                            }
                            // The first card of a group draws the page frame; each later one draws
                            // a 2-pixel strip 2 pixels further right and 4 lower, with groups
                            // below 8 adding a colour line inside it.
                            if (this.groupCounts[group]++ == 0) {
                                back.drawRect(this.groupCounts[group + 20], 0, 232, 301);
                            } else {
                                back.drawRect(this.groupCounts[group + 20] + 232 + (this.groupCounts[group] * 2 - 4), this.groupCounts[group] * 4 - 4, 2, 301 - (this.groupCounts[group] * 4 - 4));
                                if (square.getGroup() < 8) {
                                    back.setColor(square.getColor());
                                    back.fillRect(this.groupCounts[group + 20] + 232 - 4 + this.groupCounts[group] * 2 + 1, this.groupCounts[group] * 4 - 4 + 1, 1, 40);
                                    back.setColor(0);
                                    back.drawLine(this.groupCounts[group + 20] + 232 - 4 + this.groupCounts[group] * 2, 19 + this.groupCounts[group] * 4 - 4 + 22, this.groupCounts[group + 20] + 232 - 2 + this.groupCounts[group] * 2, 19 + this.groupCounts[group] * 4 - 4 + 22);
                                }
                            }
                        }
                    }
                }
            }
            initFonts(back);
            boardDirty = false;
            graphics.drawImage(this.backBuffer, 0, 0, 20);
        }
        if (boardVisibleCount != 0 && !this.sliding) {
            // The title band uses the card position and colour recorded when the selected card was
            // drawn.
            drawScrollingText(graphics, this.cardTitleColor, this.cardTitleX, 1, 229);
        }
        return boardVisibleCount;
    }

    /**
     * Recomputes the page layout, clears every page's scroll and marks the summaries for measuring
     * again.
     */
    public final void refreshCounts(Square square, Player2 unit, int rule) {
        computeGroupCounts(unit, rule);
        for (int i = 0; i < 10; i++) {
            this.groupCounts[i + 40] = 0;
        }
        this.buildStage = 0;
    }

    /**
     * Replays drawPropertyCards' card counting and returns the tile of the selected card on the
     * centred page, or 40 while sliding or when no card qualifies.
     */
    public final int selectedCardTile(Player2 unit, int rule) {
        if (!this.sliding) {
            computeGroupCounts(unit, rule);
            for (int tile = 0; tile < 40; tile++) {
                Square square = GameCanvas.getSlot(tile);
                if (Square.matchesRule(unit, square, rule)) {
                    int group = square.getGroup();
                    int page = (this.groupCounts[group + 20] + this.boardOffset - 4) / 252;
                    if (this.groupCounts[group + 20] == 4 && this.groupCounts[group] == this.groupCounts[page + 30] % this.groupCounts[group + 10]) {
                        return tile;
                    }
                    this.groupCounts[group]++;
                }
            }
        }
        return 40;
    }

    /**
     * Draws textLines in a bordered white box from y 18 to 284 while boardDirty is set, then
     * copies the buffer. Lines are centred at x 119, 18 pixels apart. A negative listCount centres
     * short text, e.g. -40 starts it at 20 + 20 = 40; a positive one scrolls by scrollAmount and
     * shows a bar over listCount + 262 pixels.
     */
    public final void drawPopupList(Graphics graphics) {
        // Marks the popup as open; this bit survives paintOverlays' reset until mapKey scrolls
        // past the end.
        this.redrawMask |= 0x400;
        if (boardDirty) {
            Graphics back = this.backBuffer.getGraphics();
            initFonts(back);
            back.setColor(16777215);
            back.setClip(5, 18, 231, 267);
            back.fillRect(5, 18, 230, 266);
            back.setColor(0);
            back.drawRect(5, 18, 229, 265);
            back.setClip(7, 20, 223, 262);
            int y = this.listCount < 0 ? 20 - (this.listCount >> 1) : 20 - this.scrollAmount;
            for (int i = 0; i < this.lineCount; i++) {
                if (this.textLines[i] != null) {
                    back.drawString(this.textLines[i], 119, y, 17);
                }
                y += 18;
            }
            back.setClip(0, 0, 240, 320);
            if (this.listCount > 0) {
                drawVerticalBar(back, 232, 18, 266, this.scrollAmount, this.listCount + 262);
            }
            boardDirty = false;
            graphics.drawImage(this.backBuffer, 0, 0, 20);
        }
    }

    /**
     * Returns 0 when no popup is open or in screen states 36, 38 and 45; otherwise 1 at the top of
     * a scrollable popup, 2 part-way, and 3 at the bottom or when nothing scrolls.
     */
    public final int getViewMode() {
        int state = GameCanvas.screenState;
        int mode = 0;
        if ((this.redrawMask & 0x400) != 0 && state != 36 && state != 38 && state != 45) {
            if (this.scrollAmount < this.listCount) {
                mode = this.scrollAmount == 0 ? 1 : 2;
            } else {
                mode = 3;
            }
        }
        return mode;
    }

    public final void resetScroll() {
        this.scrollAmount = 0;
    }

    /**
     * Takes a computer unit's chosen key, resets its pending state for 48 and 53, and passes it
     * through mapKey so popup scrolling applies to it as to a human key.
     */
    public final int getAction(Player2 turnUnit) {
        int action = turnUnit.chooseAction();
        switch (action) {
        case 48:
            turnUnit.resetPending();
            break;
        case 53:
            turnUnit.resetPending();
            break;
        default:
            break;
        }
        return mapKey(action);
    }

    /**
     * Applies popup-list keys and returns the key, or 0 when consumed. -6 forces a repaint. 48
     * scrolls 9 down, clamped at listCount; at the end it is not consumed and clears the
     * open-popup bit. 53 scrolls 9 up, clamped at 0. Example: listCount 20 steps through 0, 9, 18,
     * 20.
     */
    public final int mapKey(int keyCode) {
        switch (keyCode) {
        case -6:
            boardDirty = true;
            keyCode = 0;
            break;
        case 48:
            if (this.scrollAmount < this.listCount) {
                this.scrollAmount += 9;
                if (this.scrollAmount > this.listCount) {
                    this.scrollAmount = this.listCount;
                }
                boardDirty = true;
                keyCode = 0;
                break;
            }
            if (this.scrollAmount == this.listCount) {
                this.redrawMask &= ~0x400;
            }
            break;
        case 53:
            if (this.scrollAmount != 0) {
                this.scrollAmount -= 9;
                if (this.scrollAmount < 0) {
                    this.scrollAmount = 0;
                }
                boardDirty = true;
                keyCode = 0;
            }
            break;
        default:
            break;
        }
        return keyCode;
    }

    /**
     * Rebuilds the footer strip in backColor and copies it to y 302; text 61 is centred in it when
     * showConfirm is set and the unit is null or human.
     */
    public final void drawHeader(Graphics graphics, Player2 unit, boolean showConfirm) {
        Graphics footer = this.footerBuffer.getGraphics();
        initFonts(footer);
        footer.setColor(this.backColor);
        footer.fillRect(0, 0, 240, 18);
        footer.setColor(0);
        if ((unit == null || unit.isHuman()) && showConfirm) {
            int y = Math.max(0, (18 - smallFont.getHeight()) >> 1);
            footer.drawString(GameStrings.texts[61], 120, y, 17);
        }
        initFonts(footer);
        graphics.drawImage(this.footerBuffer, 0, 302, 20);
    }

    /**
     * Shows str for 2000 ms; passing the message already shown removes it at once, so a repeated
     * call toggles it off.
     */
    public final void showMessage(String str) {
        if (this.pendingMessage != null && this.pendingMessage.equals(str)) {
            this.pendingMessage = null;
            this.messageUntil = System.currentTimeMillis();
        } else {
            this.pendingMessage = str;
            this.messageUntil = System.currentTimeMillis() + 2000L;
        }
        detailsDirty = true;
    }

    /**
     * Dispatches a key by view state: 0 and 2 page through player summaries, 1, 3, 4 and 6 scroll
     * player rows, and 5 and 7 go to handleAction for the property-card pages (rule 3 with unit,
     * rule 1 with the active unit). Returns the key unchanged except as handleAction returns it.
     */
    public final int handleKeyInState(int keyCode, int state, Player2 unit) {
        switch (state) {
        case 0:
        case 2: {
            // Slides 63 units per call and stops on a page boundary; buildStage 0 makes paintView
            // measure the new page.
            if (this.sliding) {
                if (this.slideBack) {
                    this.boardOffset -= 63;
                } else {
                    this.boardOffset += 63;
                }
                if (this.boardOffset % 252 == 0) {
                    this.sliding = false;
                }
                boardDirty = true;
                this.buildStage = 0;
                break;
            }
            int page = this.boardOffset / 252;
            switch (keyCode) {
            case 48:
                // Scrolls down 9 while at least 271 pixels of content remain beyond the window,
                // clamped to content - offset - 265.
                if (this.groupCounts[page + 40] < this.groupCounts[page + 50] - this.groupCounts[page + 60] - 271) {
                    this.groupCounts[page + 40] += 9;
                    if (this.groupCounts[page + 40] >= this.groupCounts[page + 50] - this.groupCounts[page + 60] - 264) {
                        this.groupCounts[page + 40] = this.groupCounts[page + 50] - this.groupCounts[page + 60] - 1 - 264;
                    }
                    boardDirty = true;
                }
                break;
            case 53:
                if (this.groupCounts[page + 40] != 0) {
                    this.groupCounts[page + 40] -= 9;
                    if (this.groupCounts[page + 40] < 0) {
                        this.groupCounts[page + 40] = 0;
                    }
                    boardDirty = true;
                }
                break;
            case 55:
                if (this.boardOffset > 0) {
                    this.sliding = true;
                    this.slideBack = true;
                    this.buildStage = 0;
                }
                break;
            case 57:
                // groupCounts[70] holds the page count that paintView measured.
                if (page < this.groupCounts[70] - 1) {
                    this.slideBack = false;
                    this.sliding = true;
                    this.buildStage = 0;
                }
                break;
            default:
                break;
            }
            break;
        }
        case 1:
        case 3:
        case 4:
        case 6:
            // Each tick moves a whole 32-pixel row, so from an aligned position the scroll stops
            // after one step.
            if (this.animating) {
                if (this.animateReverse) {
                    this.scrollAmount -= 32;
                } else {
                    this.scrollAmount += 32;
                }
                if (this.scrollAmount % 32 == 0) {
                    this.animating = false;
                }
                boardDirty = true;
                break;
            }
            switch (keyCode) {
            case 48:
                // Down is allowed until the last row is at the top: listCount - 1 rows of 32.
                if (this.scrollAmount < (this.listCount - 1) * 32) {
                    boardDirty = true;
                    this.animating = true;
                    this.animateReverse = false;
                    this.animCounter = 2;
                }
                break;
            case 53:
                if (this.scrollAmount > 0) {
                    boardDirty = true;
                    this.animateReverse = true;
                    this.animating = true;
                    this.animCounter = 2;
                }
                break;
            default:
                break;
            }
            break;
        case 5:
            keyCode = handleAction(keyCode, unit, 3);
            break;
        case 7:
            keyCode = handleAction(keyCode, GameCanvas.activeUnit, 1);
            break;
        default:
            break;
        }
        return keyCode;
    }

    /**
     * Returns the player shown at the current view position, counted from unit through the eight
     * slots. Modes 0 and 2 count 252-unit pages over non-bankrupt players. Modes 1, 3 and 4 return
     * unit's creditor when returnState is 12, its opponent for a computer unit, or else count
     * 32-pixel rows; mode 6 counts rows without those shortcuts. Returns null while sliding or
     * animating.
     */
    public final Player2 findNeighbour(Player2 unit, int mode) {
        Player2 result = null;
        switch (mode) {
        case 0:
        case 2:
            if (!this.sliding) {
                // Mode 0 starts one page back so page 0 is the player after unit. Example at
                // boardOffset 252: the count goes -252 at unit, 0 at the next player and 252 at
                // the one after, which is returned.
                int offset = mode == 0 ? -252 : 0;
                int index;
                for (index = 0; (result = GameCanvas.getUnit(index)) != unit; index++) {
                }
                while (offset != this.boardOffset || result.bankrupt) {
                    if (!result.bankrupt) {
                        offset += 252;
                    }
                    while ((result = GameCanvas.getUnit(index = (index + 1) % 8)) == null) {
                    }
                }
            }
            break;
        case 1:
        case 3:
        case 4:
            if (!this.animating) {
                if (GameCanvas.returnState == 12) {
                    result = unit.creditor;
                    break;
                }
                if (!unit.isHuman()) {
                    result = unit.opponent;
                    break;
                }
                // Mode 4 starts one row back, matching view 4, whose rows begin after the given
                // player.
                int offset = mode == 4 ? -32 : 0;
                int index;
                for (index = 0; (result = GameCanvas.getUnit(index)) != unit; index++) {
                }
                while (offset != this.scrollAmount || result.bankrupt) {
                    if (!result.bankrupt) {
                        offset += 32;
                    }
                    while ((result = GameCanvas.getUnit(index = (index + 1) % 8)) == null) {
                    }
                    // The count is clamped to the range 0..scrollAmount so it can still land on
                    // the target row.
                    if (offset > this.scrollAmount) {
                        offset = this.scrollAmount;
                        continue;
                    }
                    if (offset < 0) {
                        offset = 0;
                    }
                }
            }
            break;
        case 6:
            if (!this.animating) {
                int offset = 0;
                int index;
                for (index = 0; GameCanvas.getUnit(index) != unit; index++) {
                }
                while (offset != this.scrollAmount) {
                    offset += 32;
                    while (GameCanvas.getUnit(index = (index + 1) % 8) == null || GameCanvas.getUnit(index).bankrupt) {
                    }
                }
                result = GameCanvas.getUnit(index);
            }
            break;
        default:
            break;
        }
        return result;
    }

    /**
     * Paints one of the non-board views into backBuffer and copies it; views 5 and 7 draw through
     * drawPropertyCards instead. boardDirty is set on entry, so the backBuffer views are rebuilt
     * on every call.
     */
    public final void paintView(Graphics graphics, int view, Player2 player) {
        this.backColor = 16777215;
        boardDirty = true;
        if (boardDirty || view == 5 || view == 7) {
            Graphics back = null;
            if (view != 5 && view != 7) {
                back = this.backBuffer.getGraphics();
                back.setColor(16777215);
                back.fillRect(0, 0, 240, 320);
                back.setColor(0);
                initFonts(back);
            }
            switch (view) {
            case 0:
            case 2: {
                // lay out the asset summary text of each player once
                if (!this.sliding && this.buildStage == 0) {
                    // Counts pages into groupCounts[70]; for the page now shown it computes the
                    // player's totals, fills messageArgs, wraps text 111 to 229 pixels and stores
                    // the result plus 7 as that page's height. buildStage 1 then skips this until
                    // a page change resets it.
                    this.groupCounts[70] = 0;
                    int index;
                    for (index = 0; GameCanvas.getUnit(index) != player; index++) {
                    }
                    Player2 unit = player;
                    if (view == 0) {
                        while ((unit = GameCanvas.getUnit(index = (index + 1) % 8)) == null || unit.bankrupt) {
                        }
                    }
                    do {
                        if (!this.sliding && this.groupCounts[70] == this.boardOffset / 252 && !unit.bankrupt) {
                            int worth = unit.budget;
                            int owned = 0;
                            int mortgaged = 0;
                            int houses = 0;
                            int hotels = 0;
                            for (int tile = 0; tile < 40; tile++) {
                                Square square = GameCanvas.getSlot(tile);
                                if (square.owner == unit) {
                                    owned++;
                                    if (square.mortgaged) {
                                        mortgaged++;
                                    } else {
                                        // Unmortgaged squares add their mortgage value to the
                                        // worth.
                                        worth += square.getAmount(8);
                                    }
                                    if (square.getType() == 9) {
                                        if (square.houses == 5) {
                                            // A hotel counts as half the hotel cost plus four half
                                            // house costs. Example: house and hotel costs of 100
                                            // add 50 + 4 * 50 = 250.
                                            worth = worth + square.getAmount(7) / 2 + 4 * (square.getAmount(6) / 2);
                                            hotels++;
                                        } else {
                                            worth += square.houses * (square.getAmount(6) / 2);
                                            houses += square.houses;
                                        }
                                    }
                                }
                            }
                            GameCanvas.messageArgs[0] = Square.formatMoney(unit.budget);
                            GameCanvas.messageArgs[1] = Square.formatMoney(worth);
                            GameCanvas.messageArgs[2] = String.valueOf(owned);
                            GameCanvas.messageArgs[3] = String.valueOf(mortgaged);
                            GameCanvas.messageArgs[4] = String.valueOf(houses);
                            GameCanvas.messageArgs[5] = String.valueOf(hotels);
                            int wrapText = CcMain.wrapText(229, GameStrings.texts[111]);
                            this.groupCounts[this.groupCounts[70] + 50] = wrapText + 7;
                        }
                        this.groupCounts[70]++;
                        while ((unit = GameCanvas.getUnit(index = (index + 1) % 8)) == null || unit.bankrupt) {
                        }
                    } while (unit != player);
                    this.buildStage = 1;
                }
                // Side arrows are requested only when there is more than one page.
                if (this.groupCounts[70] > 1) {
                    this.redrawMask |= 0x60;
                    requestRedraw(1024);
                }
                int page = 0;
                int x = 4 - this.boardOffset;
                int index;
                for (index = 0; GameCanvas.getUnit(index) != player; index++) {
                }
                Player2 unit = player;
                if (view == 0) {
                    while ((unit = GameCanvas.getUnit(index = (index + 1) % 8)) == null || unit.bankrupt) {
                    }
                }
                // Pages are 252 apart and drawn only when at least partly on screen; the text
                // block is skipped while sliding.
                do {
                    if (x >= -232 && x <= 240 && !unit.bankrupt) {
                        back.drawRect(x, 0, 232, 301);
                        back.drawLine(x, 33, x + 232, 33);
                        back.drawString(unit.getName(), x + 4, 32, 36);
                        back.drawImage(getImage(unit.tokenIndex), x + 232 - 2 - 41, 32, 36);
                        if (!this.sliding) {
                            back.setClip(x + 2, 36, 229, 264);
                            // Lines start below the 33-pixel header, moved up by the page's scroll
                            // and further offset.
                            int y = 36 - this.groupCounts[page + 40] - this.groupCounts[page + 60];
                            int centerX = x + 114 + 1;
                            for (int line = 0; line < this.lineCount; line++) {
                                if (this.textLines[line] != null) {
                                    back.drawString(this.textLines[line], centerX, y, 17);
                                }
                                y += 18;
                            }
                            back.setClip(0, 0, 240, 302);
                        }
                        drawVerticalBar(back, x + 232 - 2, 33, 271, this.groupCounts[page + 40], this.groupCounts[page + 50] - this.groupCounts[page + 60] + 1);
                    }
                    x += 252;
                    page++;
                    while ((unit = GameCanvas.getUnit(index = (index + 1) % 8)) == null || unit.bankrupt) {
                    }
                } while (unit != player);
                break;
            }
            case 1:
                drawBoard(back, player);
                break;
            // View 4 also sets bit 4, then shares the row drawing with views 3 and 6, starting
            // from the player after the given one.
            case 4:
                this.redrawMask |= 4;
                // falls through
            case 3:
            case 6: {
                this.redrawMask |= 0x18;
                requestRedraw(64);
                int index;
                for (index = 0; GameCanvas.getUnit(index) != player; index++) {
                }
                this.listCount = 0;
                Player2 unit = player;
                int row = 0;
                if (view == 4) {
                    while ((unit = GameCanvas.getUnit(index = (index + 1) % 8)) == null || unit.bankrupt) {
                    }
                }
                do {
                    if (!unit.bankrupt) {
                        this.listCount++;
                        rowY = row * 32 - this.scrollAmount;
                        int offset = Math.max(0, (32 - smallFont.getHeight()) >> 1);
                        // View 6 hides a computer player's token behind '?'.
                        if (!unit.isHuman() && view == 6) {
                            back.drawString("?", 2, rowY + offset, 20);
                        } else {
                            back.drawImage(getImage(unit.tokenIndex), 2, rowY + 16, 6);
                        }
                        back.drawString(unit.getName(), 45, rowY + offset, 20);
                    }
                    row++;
                    while ((unit = GameCanvas.getUnit(index = (index + 1) % 8)) == null || unit.bankrupt) {
                    }
                } while (unit != player);
                back.drawRect(0, 0, 239, 32);
                break;
            }
            case 5:
                drawPropertyCards(graphics, player, 3);
                break;
            case 7:
                // With no matching squares, message 182 is laid out and its lines drawn straight
                // to graphics, vertically centred in the 302-pixel area.
                if (drawPropertyCards(graphics, GameCanvas.activeUnit, 1) == 0) {
                    back = this.backBuffer.getGraphics();
                    back.setColor(16777215);
                    back.fillRect(0, 0, 240, 320);
                    back.setColor(0);
                    initFonts(back);
                    int y = (302 - CcMain.layoutMessage(182)) >> 1;
                    for (int line = 0; line < this.lineCount; line++) {
                        if (this.textLines[line] != null) {
                            graphics.drawString(this.textLines[line], 121, y, 17);
                        }
                        y += 18;
                    }
                    boardDirty = false;
                    this.titleText = "";
                }
                break;
            default:
                break;
            }
            if (view != 5 && view != 7) {
                boardDirty = false;
                initFonts(back);
                graphics.drawImage(this.backBuffer, 0, 0, 20);
            }
        }
    }

    /**
     * Draws one side of a trade offer from items, read as (kind, value) pairs from start until a
     * kind of 0: kind 1 is a square by tile (prefixed with text 137 when mortgaged), 2 is text
     * 138, 3 and 4 are a text and an amount. Lines are 18 pixels apart from y 21, shifted by the
     * side's scroll, and the width and height are stored for the scroll bars. An empty side shows
     * text 127 and clears its scroll state.
     */
    private void drawInfoColumn(Graphics graphics, int x, int[] items, int start) {
        this.redrawMask |= 0x200;
        requestRedraw(512);
        Font font = graphics.getFont();
        // start 0 is the left side; any other start (64 in drawTradeScreen) is the right side.
        int side = start == 0 ? 0 : 1;
        if (items[start] == 0) {
            this.titleText = GameStrings.texts[127];
            this.textWidth = font.stringWidth(this.titleText);
            drawScrollingText(graphics, 16777215, x, 160, 120);
            this.groupCounts[side * 2 + 5] = 0;
            this.groupCounts[side * 2 + 4] = 0;
            this.groupCounts[side * 2 + 1] = 0;
            this.groupCounts[side * 2] = 0;
            return;
        }
        int height = 0;
        int width = 0;
        int textX = x - this.groupCounts[side * 2];
        int y = 21 - this.groupCounts[side * 2 + 1];
        for (int item = start; items[item] != 0; item += 2) {
            String str = null;
            switch (items[item]) {
            case 1: {
                Square square = GameCanvas.getSlot(items[item + 1]);
                str = (square.mortgaged ? GameStrings.texts[137] + " " : "") + square.getDisplayName(start == 0 ? GameCanvas.sourceUnit : GameCanvas.targetUnit);
                break;
            }
            case 2:
                str = GameStrings.texts[138];
                break;
            case 3:
                str = GameStrings.texts[136] + " " + Square.formatMoney(items[item + 1]);
                break;
            case 4:
                str = GameStrings.texts[128] + " " + Square.formatMoney(items[item + 1]);
                break;
            default:
                break;
            }
            if (str != null) {
                int lineWidth = font.stringWidth(str) + 2;
                if (lineWidth > width) {
                    width = lineWidth;
                }
                graphics.drawString(str, textX, y, 20);
                y += 18;
                height += 18;
            }
        }
        this.groupCounts[side * 2 + 4] = width;
        this.groupCounts[side * 2 + 5] = height;
    }

    /**
     * Rebuilds the two-column trade view while boardDirty is set: names on top, offers below,
     * budgets at the bottom, split at x 120. The inactive column is drawn in colour 8947848.
     * Scroll bars appear when a column's content is taller than 284 or wider than 118; only the
     * active side's horizontal bar records arrows.
     */
    public final void drawTradeScreen(Graphics graphics, Player2 left, Player2 right, int[] items) {
        boolean leftActive = this.groupCounts[70] == 0;
        if (boardDirty) {
            Graphics back = this.backBuffer.getGraphics();
            back.setColor(16777215);
            back.fillRect(0, 0, 240, 320);
            back.setColor(0);
            initFonts(back);
            back.drawLine(120, 0, 120, 302);
            back.drawLine(0, 18, 240, 18);
            back.drawLine(0, 301, 240, 301);
            back.setClip(0, 0, 119, 302);
            back.drawString(left.getName(), 1, 0, 20);
            back.setClip(0, 19, 117, 297);
            if (!leftActive) {
                back.setColor(8947848);
            }
            drawInfoColumn(back, 1, items, 0);
            back.drawString(Square.formatAmount(left.budget, true), 1, 299, 20);
            back.setColor(0);
            back.setClip(0, 0, 240, 302);
            if (this.groupCounts[5] > 284) {
                drawVerticalBar(back, 118, 17, 288, this.groupCounts[1], this.groupCounts[5] + 1);
            }
            if (this.groupCounts[4] > 118) {
                drawHorizontalBar(back, -1, 299, 118, this.groupCounts[0], this.groupCounts[4] + 1, leftActive);
            }
            back.setClip(121, 0, 119, 302);
            back.drawString(right.getName(), 122, 0, 20);
            back.setClip(121, 19, 116, 297);
            if (leftActive) {
                back.setColor(8947848);
            }
            drawInfoColumn(back, 122, items, 64);
            back.drawString(Square.formatAmount(right.budget, true), 239, 299, 24);
            back.setColor(0);
            back.setClip(0, 0, 240, 302);
            if (this.groupCounts[7] > 284) {
                drawVerticalBar(back, 238, 17, 288, this.groupCounts[3], this.groupCounts[7] + 1);
            }
            if (this.groupCounts[6] > 118) {
                drawHorizontalBar(back, 120, 299, 118, this.groupCounts[2], this.groupCounts[6] + 1, !leftActive);
            }
            back.setClip(0, 0, 240, 302);
            initFonts(back);
            graphics.drawImage(this.backBuffer, 0, 0, 20);
        }
    }

    /**
     * Makes left or right the active side, optionally clearing that side's scroll and size, and
     * asks for a repaint.
     */
    public final void setTradeSide(boolean left, boolean clear) {
        if (clear) {
            int side = left ? 0 : 1;
            this.groupCounts[side * 2 + 5] = 0;
            this.groupCounts[side * 2 + 4] = 0;
            this.groupCounts[side * 2 + 1] = 0;
            this.groupCounts[side * 2] = 0;
        }
        this.groupCounts[70] = left ? 0 : 1;
        boardDirty = true;
    }

    public final boolean isLeftSide() {
        return this.groupCounts[70] == 0;
    }

    /**
     * Scrolls the active column one pixel: 48 and 53 vertically, up to height - 283, and 55 and 57
     * sideways, up to width - 117, the sideways keys also hiding the menu. 56 switches sides,
     * resets the unit's pending state and shows the owner hints for the new side.
     */
    public final void handleTradeKey(int keyCode, Player2 unit) {
        switch (keyCode) {
        case 48:
            if (this.groupCounts[this.groupCounts[70] * 2 + 1] <= this.groupCounts[this.groupCounts[70] * 2 + 5] - 284) {
                this.groupCounts[this.groupCounts[70] * 2 + 1]++;
                boardDirty = true;
                return;
            }
            break;
        case 53:
            if (this.groupCounts[this.groupCounts[70] * 2 + 1] > 0) {
                this.groupCounts[this.groupCounts[70] * 2 + 1]--;
                boardDirty = true;
                return;
            }
            break;
        case 55:
            if (this.groupCounts[this.groupCounts[70] * 2] > 0) {
                this.groupCounts[this.groupCounts[70] * 2]--;
                boardDirty = true;
                menuHidden = true;
                return;
            }
            break;
        case 56:
            this.groupCounts[70] = 1 - this.groupCounts[70];
            unit.resetPending();
            Square.showOwnerHints(this.groupCounts[70] == 0);
            boardDirty = true;
            return;
        case 57:
            if (this.groupCounts[this.groupCounts[70] * 2] <= this.groupCounts[this.groupCounts[70] * 2 + 4] - 118) {
                this.groupCounts[this.groupCounts[70] * 2]++;
                boardDirty = true;
                menuHidden = true;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Draws image 26 centred with 'v' and CcMain.appVersion near its top-right corner, copies it
     * when graphics is non-null, and with withFooter also clears and copies the footer, so
     * withFooter needs a non-null graphics. Does nothing when the image failed to load.
     */
    public final void drawSplash(Graphics graphics, boolean withFooter) {
        Image image = getImage(26);
        backColor = 16777215;
        if (imageCache != null && image != null) {
            Graphics back = this.backBuffer.getGraphics();
            back.setColor(16777215);
            back.fillRect(0, 0, 240, 320);
            back.drawImage(image, 120, 160, 3);
            back.setColor(0);
            back.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            back.drawString("v" + CcMain.appVersion, 120 + (image.getWidth() >> 1) - 4, (160 - (image.getHeight() >> 1)) + 8, 40);
            if (graphics != null) {
                graphics.drawImage(this.backBuffer, 0, 0, 20);
            }
            if (withFooter) {
                Graphics footer = this.footerBuffer.getGraphics();
                footer.setColor(16777215);
                footer.fillRect(0, 0, 240, 18);
                graphics.drawImage(this.footerBuffer, 0, 302, 20);
            }
        }
    }

    /**
     * ORs mask into redrawFlags only when no unit is current or it is human, so computer turns
     * never restart the arrow flash.
     */
    private void requestRedraw(int mask) {
        Player2 current = GameCanvas.getCurrentUnit();
        if (current == null || current.isHuman()) {
            redrawFlags |= mask;
        }
    }

    /**
     * Stamps prompt and scroll-arrow frames from barImage for the bits in redrawMask, then resets
     * the mask. Drawing happens on a full paint or, for a human or no current unit, while
     * flashTimer runs; the whole call is skipped during a menu slide.
     */
    public final void paintOverlays(Graphics offscreen, boolean full) {
        if (this.selecting) {
            return;
        }
        if (this.redrawFlags != this.lastRedrawFlags) {
            this.flashTimer = 20;
            this.lastRedrawFlags = this.redrawFlags;
        }
        Player2 current = GameCanvas.getCurrentUnit();
        if (full || (this.flashTimer > 0 && (current == null || current.isHuman()))) {
            if (this.flashTimer > 0) {
                this.flashTimer--;
            }
            if ((this.redrawMask & 1) != 0 && !this.selecting) {
                drawClippedImage(offscreen, 8, 2, 120, 311 - barImage.getHeight() / 2);
            }
            if ((this.redrawMask & 2) != 0) {
                drawClippedImage(offscreen, 8, 1, 2, 311 - barImage.getHeight() / 2);
                drawClippedImage(offscreen, 8, 3, 232, 311 - barImage.getHeight() / 2);
            }
            if (!this.sliding) {
                if ((this.redrawMask & 0x204) != 0) {
                	drawClippedImage(offscreen, 8, 5, 120, (this.redrawMask & 4) != 0 ? 151 : 9);
                }
                if ((this.redrawMask & 0x20) != 0) {
                	drawClippedImage(offscreen, 8, 6, 1, 151);
                }
                if ((this.redrawMask & 0x40) != 0) {
                	drawClippedImage(offscreen, 8, 7, 240 - barImage.getHeight(), 151);
                }
                if ((this.redrawMask & 8) != 0) {
                	drawClippedImage(offscreen, 8, 4, 120, 0);
                }
                if ((this.redrawMask & 0x10) != 0) {
                	drawClippedImage(offscreen, 8, 0, 120, 302 - barImage.getHeight());
                }
                // arrows at both ends of the vertical scroll bar
                if ((this.redrawMask & 0x80) != 0) {
                	drawClippedImage(offscreen, 8, 4, (this.vBarArrows & 0x3ff) - 4, this.vBarArrows >> 10 & 0x3ff);
                	drawClippedImage(offscreen, 8, 0, (this.vBarArrows & 0x3ff) - 4, (this.vBarArrows >> 20 & 0x3ff) - barImage.getHeight());
                }
                // arrows at both ends of the horizontal scroll bar
                if ((this.redrawMask & 0x100) != 0) {
                	drawClippedImage(offscreen, 8, 6, this.hBarArrows >> 10 & 0x3ff, this.hBarArrows & 0x3ff);
                	drawClippedImage(offscreen, 8, 7, this.hBarArrows >> 20 & 0x3ff, this.hBarArrows & 0x3ff);
                }
            }
            // With full, the board stays clean only if the mask is exactly the sign bit; otherwise
            // only if it is 0. Any arrow bit therefore marks the board for repainting.
            if ((this.redrawMask ^ (full ? Integer.MIN_VALUE : 0)) != 0) {
                boardDirty = true;
            }
        }
        // Only the popup bit 0x400 survives; full leaves the sign bit set for the next call's
        // check.
        this.redrawMask = (full ? Integer.MIN_VALUE : 0) | (this.redrawMask & 0x400);
    }

    /**
     * Forces both the menu box and the board to be redrawn.
     */
    public static void markDirty() {
        detailsDirty = true;
        boardDirty = true;
    }

    /**
     * Clears the screen and rebuilds backBuffer for a card: kind 0 shows the player's name, money
     * and token, the creditor's (or text 163 when there is none) and the debt at the bottom; other
     * kinds leave it blank. The buffer is then copied to graphics.
     */
    public final void drawCard(Graphics graphics, int kind, Player2 player) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 240, 320);
        Graphics back = this.backBuffer.getGraphics();
        this.backColor = 16777215;
        back.setColor(16777215);
        back.fillRect(0, 0, 240, 320);
        back.setColor(0);
        switch (kind) {
            case 0:
                back.drawString(player.getName(), 46, 0, 20);
                back.drawString(Square.formatMoney(player.budget), 120, 18, 17);
                back.drawImage(getImage(player.tokenIndex), 1, 1, 20);
                if (player.creditor == null) {
                    back.drawString(GameStrings.texts[163], 120, 42, 17);
                } else {
                    back.drawString(player.creditor.getName(), 46, 42, 20);
                    back.drawString(Square.formatMoney(player.creditor.budget), 120, 63, 17);
                    back.drawImage(getImage(player.creditor.tokenIndex), 1, 42, 20);
                }
                back.drawString(GameStrings.texts[128] + " " + Square.formatMoney(player.debt), 120, 302, 33);
                break;
            default:
                break;
        }
        initFonts(back);
        graphics.drawImage(this.backBuffer, 0, 0, 20);
    }

    /**
     * Starts MIDI track n (0–14) from midiPaths, replacing the current player, only when
     * CcMain.firstRun is true and the game is not paused. It follows the MMAPI order: realize,
     * volume to 100, prefetch, then start once the state is 300 (PREFETCHED). Any exception,
     * including an out-of-range n, is swallowed and no music starts.
     */
    public static void playMusic(int n) {
    	if (!CcMain.firstRun) {
    		return;
    	}
        if (GameCanvas.instance.paused) {
            return;
        }
        try {
            if (BoardCanvas.midiPlayer != null) {
                BoardCanvas.midiPlayer.close();
            }
            BoardCanvas.midiPlayer = Manager.createPlayer(new Object().getClass().getResourceAsStream(BoardCanvas.midiPaths[n]), "audio/midi");
            BoardCanvas.midiPlayer.realize();
            final VolumeControl volumeControl;
            if ((volumeControl = (VolumeControl)BoardCanvas.midiPlayer.getControl("VolumeControl")) != null) {
                volumeControl.setLevel(100);
            }
            BoardCanvas.midiPlayer.prefetch();
            if (BoardCanvas.midiPlayer != null && BoardCanvas.midiPlayer.getState() == 300) {
                BoardCanvas.midiPlayer.start();
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Closes the current player and swallows errors; midiPlayer keeps its reference.
     */
    public static void stopMusic() {
        try {
            if (BoardCanvas.midiPlayer != null) {
                BoardCanvas.midiPlayer.close();
            }
        }
        catch (Exception ex) {
        }
    }
}
