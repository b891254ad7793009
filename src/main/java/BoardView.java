/*
 * Renders every game screen on a fixed 240 by 320 display and turns navigation keys into scroll
 * and slide state. The paint methods (paintScreen, drawPropertyList, drawPlayerList, paintTwoPlayers,
 * drawPanel) redraw backBuffer only when needsRepaint is set, clear the flag, and copy the
 * buffer to the screen. The key handlers only change offsets and flags, so a key takes effect on
 * the next paint. The int array scratch is shared by several screens for column counters, column
 * positions, per-column scroll and content heights, and the trade view's scroll values. Paint code
 * also sets bits in redrawFlags, which renderFrame reads to draw key arrows and then resets;
 * images load lazily into a static cache, and one shared Player plays the MIDI music.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Draws the game screens: the board overview, the scrolling strip of
 * cards, the deed lists, the trade view, the menus and the message bar.
 * It also plays the background music.
 * <P>
 * Most screens are drawn into a back buffer and then copied to the screen.
 */
public final class BoardView {

    // Image file names, indexed by image id
    public static final String[] imageNames = { "_car", "_iron",
    "_dog", "_wheelbarrow", "_thimble", "_cannon", "_boot", "_ship",
    "_horse", "_tophat", null, "_house", "_hotel", "_station", "_electric",
    "_water", "_house_lhs", "mini_station", "mini_electric_company",
    "mini_water_works", "temp", "com_chest", "chance_1", "chance_2",
    "chance_3", null, "monopoly", "super_tax", "income_tax", "dice_dot",
    "mini_station", "mini_electric_company", "mini_water_works", "die_landed",
    "dice_1", "dice_2", "dice_3", "dice_4", "dice_5", "dice_6", "money_100",
    "col_free_parking_1", "col_free_parking_2", "col_go_1", "col_go_2",
    "col_go_to_jail_1", "col_go_to_jail_2", "col_in_jail_1", "col_in_jail_2",
    "col_text_a", "col_text_b", "col_text_c", "prompts", "top_name_frame",
    "card_frame", "_car_small", "_iron_small", "_dog_small",
    "_wheelbarrow_small", "_thimble_small", "_cannon_small", "_boot_small",
    "_ship_small", "_horse_small", "_tophat_small", "menu_corner_topleft",
    "menu_corner_topright", "menu_corner_bottomleft",
    "menu_corner_bottomright", "parts", "place_names", "place_names1",
    "die_top_1", "die_top_2", "die_top_3", "die_top_4", "die_top_5",
    "die_top_6", "die_roll", "_car_tiny", "_iron_tiny", "_dog_tiny",
    "_wheelbarrow_tiny", "_thimble_tiny", "_cannon_tiny", "_boot_tiny",
    "_ship_tiny", "_horse_tiny", "_tophat_tiny", "cash_bag", "cash_bank",
    "cash", "text_box", "win", "lose", "quid", "euro" };

    // Music player and the midi files it can play
    public static Player midiPlayer = null;
    /**
     * Resource paths used by playSound, chosen by index. An index outside 0 to 14 makes the array
     * access throw inside playSound's try block, so no tune starts.
     */
    public static final String[] midiFiles = { "/a.mid", "/b.mid",
    "/c.mid", "/d.mid", "/e.mid", "/f.mid", "/g.mid", "/h.mid", "/i.mid",
    "/j.mid", "/k.mid", "/l.mid", "/m.mid", "/n.mid", "/o.mid" };

    // Screen co-ordinates for the small property overview and its parts
    public static int[][] layout = {
        { 0, 0, 0 },
        { 9, 280, 284 },
        { 0, 0, 0 },
        { 9, 271, 272 },
        { 0, 0, 0 },
        { 200, 280, 0 },
        { 31, 280, 284 },
        { 0, 0, 0 },
        { 31, 271, 272 },
        { 31, 262, 260 },
        { 0, 0, 0 },
        { 53, 280, 284 },
        { 185, 280, 0 },
        { 53, 271, 272 },
        { 53, 262, 260 },
        { 200, 274, 0 },
        { 75, 280, 284 },
        { 0, 0, 0 },
        { 75, 271, 272 },
        { 75, 262, 260 },
        { 0, 0, 0 },
        { 97, 280, 284 },
        { 0, 0, 0 },
        { 97, 271, 272 },
        { 97, 262, 260 },
        { 200, 268, 0 },
        { 119, 280, 284 },
        { 119, 271, 272 },
        { 185, 271, 0 },
        { 119, 262, 260 },
        { 0, 0, 0 },
        { 141, 280, 284 },
        { 141, 271, 272 },
        { 0, 0, 0 },
        { 141, 262, 260 },
        { 200, 262, 0 },
        { 0, 0, 0 },
        { 163, 280, 284 },
        { 0, 0, 0 },
        { 163, 271, 272 },
        { 215, 283, 0 },
        { 215, 269, 0 },
        { 9, 312, 231 },
        { 16, 11, 64 },
        { 16, 11, 48 },
        { 12, 16, 3 }
    };

    // Fonts
    public static Font   smallBoldFont;
    /**
     * The fonts are static and are fetched again by every loadFonts call. The bold font marks the
     * current line in the message box.
     */
    public static Font   boldFont;
    /**
     * The plain font also measures label widths and text offsets, so loadFonts must have run
     * before drawLabel, drawTextLine or drawBoard use it.
     */
    public static Font   font;

    /**
     * Created on first use by nextRandom and seeded from the clock.
     */
    public Random        random;

    // Double Buffers
    public Image         backBuffer;
    /**
     * A 240 by 19 strip for the bottom bar; drawTextLine and drawVersion copy it to the screen at
     * y 301.
     */
    public Image         statusBuffer;

    // Cached Images
    public static Image[] imageCache;
    /**
     * Image 52 ("prompts"), a horizontal strip of 8 pixel wide arrow frames that drawArrowStrip
     * cuts out one at a time. renderFrame uses its height to place the arrows.
     */
    public Image         arrowImage;

    // The menu is hidden while the trade view scrolls
    public static boolean menuHidden = false;

    /**
     * Text shown by drawTitle and drawScrollingText. drawLabel replaces it and resets scrollX
     * whenever the text changes.
     */
    public String        label;
    /**
     * Lines laid out elsewhere and drawn by drawPanel, drawPlayerList and mode 7. Only the first
     * itemCount entries are drawn, and a null entry leaves an empty 19 pixel row.
     */
    public String[]      menuLines;
    /**
     * Short message set by showNotice. While it is non-null, handleMenuKey does no message sliding;
     * it only checks toastExpireTime and returns the key unchanged.
     */
    public String        toastText;
    /**
     * Message queue of 12 slots filled by addMenuItem. messageKinds holds the kind id for the slot
     * with the same index.
     */
    public String[]      messages;
    /**
     * Clock time in milliseconds after which handleMenuKey clears the toast.
     */
    public long          toastExpireTime;
    /**
     * Time at which drawTitle started its marquee. A wide title is drawn only after 500 ms have
     * passed since then.
     */
    public long          lastMarqueeTime;
    /**
     * X position of the centred deed card. highlightValue holds that card's colour, and
     * drawPropertyList passes both to drawScrollingText for the title bar.
     */
    public int           highlightX;
    public int           highlightValue;
    /**
     * Pixel width of label in the font that measured it. drawScrollingText compares it with the
     * bar width to decide whether the text must scroll.
     */
    public int           textWidth;
    /**
     * Marquee position shared by drawTitle, where -255 means not started, and drawScrollingText,
     * where it counts calls from 0.
     */
    public int           scrollX;
    /**
     * Number of menuLines entries that the list painters draw.
     */
    public int           itemCount;

    // Various graphics related flags
    public int           dirtyFlags;
    /**
     * dirtyFlags as it was at the last change seen by renderFrame. A difference restarts
     * dirtyTimer, which counts down the frames that still draw arrows.
     */
    public int           lastDirtyFlags;
    public int           dirtyTimer;
    /**
     * Colour used to clear the status strip and the horizontal scroll bar track. Each screen sets
     * it before drawing: 0xb06000 on the board screens, white elsewhere.
     */
    public int           backgroundColor = 0xffffff;
    /**
     * Ends of the vertical scroll bar, packed by drawVScrollBar: x in bits 0-9, top arrow y in
     * bits 10-19, bottom y in bits 20-29. hScrollInfo packs the horizontal bar with y in the
     * low 10 bits and the two x ends above it. Every packed value must fit in 10 bits.
     */
    public int           vScrollInfo;
    public int           hScrollInfo;
    /**
     * Bits set during painting that tell renderFrame which arrows to draw. 1 and 2 are the bottom
     * bar, 4 and 0x200 the centre, 8 the top, 0x10 the bottom, 0x20 left, 0x40 right, 0x80 the
     * vertical bar and 0x100 the horizontal bar. 0x400 marks the menu list and is the only bit
     * that survives renderFrame's reset.
     */
    public int           redrawFlags;
    /**
     * In the menu list, the scroll limit in pixels (negative to centre short text). In the player
     * lists, the number of rows.
     */
    public int           scrollLimit;
    /**
     * Vertical scroll in pixels for the menu list and the player lists. Player rows are 32 pixels
     * high, so list positions are multiples of 32.
     */
    public int           scrollOffset;
    /**
     * 0 asks drawPlayerList to recompute the player statistics; it sets 1 afterwards, and slides and
     * resets put it back to 0.
     */
    public int           stage;
    /**
     * The current player's track position, saved by paintScreen so that scrollBoard can find
     * card centres.
     */
    public int           currentPos;
    /**
     * Horizontal offset: pixels along the 3040 pixel card strip in paintScreen, or a multiple of
     * 252 (one column) on the deed and statistics screens.
     */
    public int           boardOffset;
    /**
     * Pixel shift of the message bar during a slide; handleMenuKey moves it 120 per call.
     */
    public int           slideOffset;
    public int           messageCount;
    /**
     * Index of the current message in messages.
     */
    public int           messageIndex;
    public int[]         messageKinds;
    /**
     * A shared table of 71 ints. Slots 0-7 hold the trade view's scroll positions and content
     * sizes; computeColumns reuses 0-9 as per-group counters. 10-19 hold the number of deeds in
     * each group, 20-29 the column x positions, 30-39 the chosen card per column, 40-49 the
     * vertical scroll per column, 50-59 the content height per column, and 60-69 an offset
     * subtracted on the statistics screen. Slot 70 holds the column count or the active trade
     * side.
     */
    public int[]         scratch;
    /**
     * Steps left in a message bar slide. handleMenuKey sets it to 2 and ends the slide once it reaches
     * 0.
     */
    public int           slideIndex;
    /**
     * Direction of drawTitle's marquee.
     */
    public boolean       scrollingForward;
    /**
     * True while a player list slides by 32 pixels; menuSlideBack gives the direction. handleMenuKey
     * returns keys untouched during the slide.
     */
    public boolean       menuSliding;
    public boolean       menuSlideBack;
    public boolean       slideLeft;
    public boolean       slideReverse;
    /**
     * True while the card strip or the deed and statistics columns slide, with slideReverse as the
     * direction. It is shared by scrollBoard, handlePropertyList and handlePlayerList, and the paint code
     * skips details and most arrows until it ends.
     */
    public boolean       sliding;
    /**
     * True while the message bar slides. selectedItem returns -1 and renderFrame draws nothing
     * during the slide.
     */
    public boolean       animating;

    // Screen Update Flags
    public static boolean needsUpdate;
    /**
     * Set by the key handlers and cleared by the paint methods after they copy backBuffer to the
     * screen. needsUpdate likewise asks drawMenu to redraw the message box.
     */
    public static boolean needsRepaint;

    /**
     * Number of deeds that matched the filter in the last full drawPropertyList pass. It is kept
     * between passes, so the title bar still shows when the buffer is reused.
     */
    public static int    visibleCount;

    // Board overview geometry
    private static int   scale;
    /**
     * Board overview geometry, computed once in the static block below.
     */
    private static int   cellSize;
    private static int   margin;
    private static int   boardLeft;
    private static int   boardTop;
    private static int   boardWidth;
    private static int   boardHeight;
    private static int   frameWidth;
    private static int   frameHeight;
    private static int   frameX;
    private static int   frameY;
    private static int   borderInset;

    /**
     * Top of the last player row drawn by drawPlayerList.
     */
    public static int    itemY;

    static
    {
        // These first assignments are all recomputed by the loop below before any of them is used.
        scale = 24;
        cellSize = 0;
        margin = 0;
        boardLeft = cellSize + 1;
        boardTop = margin + 1;
        boardWidth = cellSize * 9;
        boardHeight = margin * 9;
        frameWidth = (margin << 1) + boardWidth;
        frameHeight = (margin << 1) + boardHeight;
        frameX = 240 - frameWidth >> 1;
        frameY = 301 - frameHeight >> 1;
        borderInset = cellSize >> 2;

        // Shrink the cells until the board fits on the screen
        while (true)
        {
            // 11 cells, the board plus one margin cell on each side, must fit in 240 by 301.
            // Scales 24, 23 and 22 give widths of 264, 253 and 242, so the loop stops at 21. That
            // gives cellSize and margin 21, a 189 pixel board, a 231 pixel frame at (4, 35),
            // boardLeft and boardTop 22, and borderInset 5.
            cellSize = scale;
            margin = scale;
            boardLeft = margin + 1;
            boardTop = margin + 1;
            boardWidth = cellSize * 9;
            boardHeight = cellSize * 9;
            frameWidth = (margin << 1) + boardWidth;
            frameHeight = (margin << 1) + boardHeight;
            // The shift binds after the subtraction, so this is (240 - frameWidth) / 2, which
            // centres the frame.
            frameX = 240 - frameWidth >> 1;
            frameY = 301 - frameHeight >> 1;
            borderInset = cellSize >> 2;
            scale--;
            if (frameWidth <= 240 && frameHeight <= 301)
            {
                itemY = 0;
                break;
            }
        }
    }


    // Create the BoardView
    public BoardView()
    {
        // Allocates the full-screen back buffer, the 19 pixel status strip and the 97-slot image
        // cache; the cache must exist before any loadImage call. If any step fails, the
        // constructor returns at once and the later fields keep their defaults.
        try
        {
            new Vector();

            // Allocate back buffer
            backBuffer = Image.createImage(240, 320);

            // Allocate status area buffer
            statusBuffer = Image.createImage(240, 19);

            // Create cached images table
            imageCache = new Image[97];

            // Request full repaint
            needsRepaint = true;

            stage = 0;
            toastText = null;
            label = "";

            // Create arrays for messages and menu items
            messages = new String[12];
            messageKinds = new int[12];
            // Room for 50 menu lines; itemCount says how many of them are drawn.
            menuLines = new String[50];

            // Set up scratch pad storage
            scratch = new int[71];

            new StringBuffer();

            // Populate arrow image
            if (arrowImage == null)
                arrowImage = loadImage(52);
        }
        catch (Exception _ex)
        {
            return;
        }
    }


    /**
     * Get the message id of the current message
     */
    public final int selectedItem()
    {
        // During a slide this returns -1; otherwise it returns the kind stored with the current
        // message, which is 0 for cleared slots.
        return animating ? -1 : messageKinds[messageIndex];
    }


    /**
     * Set the currently displayed message to the one which matches
     * the message type of the given id
     */
    public final void refreshItem(final int mid)
    {
        // Stops at the first message whose kind equals mid. With no match the index runs on to
        // messageCount, and the modulo below turns that into 0. For example, kinds {3, 7} with mid
        // 7 give index 1, and mid 9 gives 0. messageCount must be positive for the modulo.
        for (messageIndex = 0;
             messageIndex < messageCount && messageKinds[messageIndex] != mid;
             messageIndex++);
        messageIndex %= messageCount;
        // Cancels any running slide, so the chosen message is shown directly.
        animating = false;
    }

    /**
     * Get a new random number between 0 and MAX_INT
     */
    public final int nextRandom()
    {
        // The generator is created on the first call. A negative result is negated, so -5 becomes
        // 5.
        int i;

        if (random == null)
            random = new Random(System.currentTimeMillis());
        if ((i = random.nextInt()) >= 0) return i;
           return -i;
    }

    /**
     * Load and return specified image
     * <P>
     * Images are cached and only loaded once.
     */
    public static Image loadImage(final int index)
    {
        // Returns the cached image when there is one. Otherwise the file name is the table entry
        // with a leading slash and a .png suffix; index 11, for example, loads /_house.png.
        if (imageCache[index] != null)
            return imageCache[index];
        Image image = null;

        try
        {
            image = Image.createImage(new StringBuffer().append("/").append(
                        imageNames[index]).append(".png").toString());
        }

        catch (Exception exception)
        {
        }

        // A failed load stores null, so the next call for that index tries the file again. Callers
        // get null when the resource is missing.
        imageCache[index] = image;

        return image;
    }

    /**
     * Clear the message table
     */
    public final void clearMenu()
    {
        // Empties all 12 slots, resets the position and any slide, and requests a full repaint.
        for (int index = 0; index < 12; index++)
        {
            messages[index] = null;
            messageKinds[index] = 0;
        }
        messageCount = 0;
        messageIndex = 0;
        slideOffset = 0;
        animating = false;
        needsRepaint = true;
    }


    /**
     * Draw the colour swatch of a street
     */
    private static void drawSwatch(final
                                   Square d, final Graphics g,
                                   final int xpos, final int ypos,
                                   final int width, final int height)
    {
        // Only kind 9 (the low byte of getType) gets a swatch: a black outline, then the deed
        // colour filled one pixel inside it. Every other kind draws nothing. In both cases the
        // colour is left black for the caller.
        switch (d.getType() & 0xff)
        {
            case 9:
                g.drawRect(xpos, ypos, width, height);
                g.setColor(d.getColor());
                g.fillRect(xpos + 1, ypos + 1, width - 1, height - 1);
                break;
            default:
                break;
        }
        g.setColor(0);
    }

    /**
     * Draw the board overview with the list of players and their markers
     */
    private void drawBoard(final Graphics g, final Unit firstPlayer)
    {
        // Assigning 0x18 (not OR-ing) drops earlier bits and asks renderFrame for only the top and
        // bottom arrows.
        redrawFlags = 24;
        markDirty(128);

        backgroundColor = 0xb06000;
        g.setColor(backgroundColor);
        g.fillRect(0, 0, 240, 320);
        // Everything up to the final translate uses frame coordinates: a 231 pixel square frame at
        // (4, 35), sized by the static block.
        g.translate(frameX, frameY);
        g.setClip(0, 0, frameWidth, frameHeight);
        g.setColor(0xb0f0b0);
        g.fillRect(0, 0, frameWidth, frameHeight);
        g.setColor(0);
        g.drawRect(boardLeft, boardTop, boardWidth, boardHeight);

        // Grid lines sit at margin + k * cellSize + 1 for k from 0 to 9; they run past the frame
        // and the clip cuts them. Each pass also draws one swatch per edge: the top row shows
        // squares 21 to 30, the bottom row 9 down to 0, the left column 19 down to 10, and the
        // right column 31 to 39 and then 0.
        for (int cellIndex = 0; cellIndex < 10; cellIndex++)
        {
            g.drawLine(0, margin + cellIndex * cellSize + 1, 240,
                       margin + cellIndex * cellSize + 1);
            g.drawLine(margin + cellIndex * cellSize + 1, 0,
                       margin + cellIndex * cellSize + 1, 320);
            drawSwatch(GameCanvas.squares[21 + cellIndex], g,
                       0 + cellSize + cellIndex * cellSize + 1,
                       boardTop - borderInset, cellSize, borderInset);
            drawSwatch(GameCanvas.squares[9 - cellIndex], g,
                       0 + cellSize + cellIndex * cellSize + 1,
                       boardHeight + boardTop, cellSize, borderInset);
            drawSwatch(GameCanvas.squares[19 - cellIndex], g,
                       0 + margin - borderInset + 1,
                       cellIndex * cellSize + boardTop, borderInset, cellSize);
            drawSwatch(GameCanvas.squares[(31 + cellIndex) % 40], g,
                       boardWidth + boardLeft,
                       cellIndex * cellSize + boardTop, borderInset, cellSize);
        }

        // Finds firstPlayer's slot in the player table, so firstPlayer must be in it.
        Unit player = firstPlayer;
        int index;
        for (index = 0; GameCanvas.getPlayer(index) != firstPlayer; index++);

        // The player list goes inside the board's inner square, clipped to it. Each active player
        // gets one 32 pixel row, starting with firstPlayer and shifted up by scrollOffset, and the
        // first row's slot is outlined.
        g.setClip(boardLeft, boardTop, boardWidth, boardHeight);
        g.setColor(0xffffff);
        g.fillRect(boardLeft + 1, boardTop, boardWidth - 1, boardHeight);
        g.setColor(0);
        g.drawRect(boardLeft + 1, boardTop, boardWidth - 1, 32);

        int ypos = boardTop - 0 - scrollOffset;

        final int labelX = boardLeft + 41 + 2;

        do // Paint all active player names
        {
            g.drawImage(loadImage(player.token), boardLeft + 1, ypos + 16, 6);

            // Centres the name in the 32 pixel row; a 16 pixel font gives (32 - 16) >> 1 = 8.
            final int labelY = Math.max(0, 32 - font.getHeight() >> 1);

            g.drawString(player.getName(), labelX, ypos + labelY, 20);
            // The loop below skips empty slots and bankrupt players and wraps over the 8 slots.
            // The do-while ends when it reaches firstPlayer again, so firstPlayer must be active.
            ypos += 32;

            // Get next active player
            while ((player = GameCanvas.getPlayer(index = (index + 1) % 8)) == null ||
                   player.bankrupt);
        }
        while (player != firstPlayer);

        // A second walk over the same players puts a 5 by 5 marker on the border cell of each
        // player's square.
        player = firstPlayer;
        g.setClip(0, 0, 240, 320);
        int markerX = -1;
        int markerY = 0;

        do // Draw player markers
        {
            if (!player.bankrupt)
            {
                final int position = player.getPosition();

                int boxX = 0;
                int boxY = 0;

                // Squares off the corners: 0-9 form the bottom row right to left, 10-19 the left
                // column bottom to top, 20-29 the top row left to right, and 30-39 the right
                // column top to bottom. For square 3, boxX = 21 + 6*21 + 8 + 1 = 156 and boxY =
                // 189 + 22 + 8 + 1 = 220 in frame coordinates.
                if (position % 10 != 0 && position != 41)
                {
                    if (position < 10) // bottom row
                    {
                        boxX = margin + (9 - position) * cellSize
                             + (cellSize - 5 >> 1) + 1;
                        boxY = boardHeight + boardTop + (margin - 5 >> 1) + 1;
                    }
                    else if (position < 20) // left column
                    {
                        boxX = margin - 5 >> 1;
                        boxY = margin + (19 - position) * cellSize
                             + (cellSize - 5 >> 1) + 2;
                    }
                    else if (position < 30) // top row
                    {
                        boxX = margin + (position - 21) * cellSize
                             + (cellSize - 5 >> 1) + 1;
                        boxY = margin - 5 >> 1;
                    }
                    else // right column
                    {
                        boxX = boardLeft + boardWidth + (margin - 5 >> 1) + 1;
                        boxY = margin + (position - 31) * cellSize
                             + (cellSize - 5 >> 1) + 2;
                    }
                }
                else
                {
                    // at corners
                    switch (position / 10)
                    {
                        // Corners are chosen by position / 10. Position 41 divides to 4 and shares
                        // case 1's bottom-left cell with square 10.
                        case 0:
                            boxX = boardLeft + boardWidth + (cellSize - 5 >> 1) + 1;
                            boxY = boardTop + boardHeight + (margin - 5 >> 1) + 1;
                            break;

                        case 1:
                        case 4:
                            boxX = cellSize - 5 >> 1;
                            boxY = boardTop + boardHeight + (margin - 5 >> 1) + 1;
                            break;

                        case 2:
                            boxX = cellSize - 5 >> 1;
                            boxY = margin - 5 >> 1;
                            break;

                        case 3:
                            boxX = boardLeft + boardWidth + (cellSize - 5 >> 1);
                            boxY = cellSize - 5 >> 1;
                            break;

                        default:
                            break;
                    }
                }

                // The selected player's marker is drawn filled
                if (player == selectedUnit(firstPlayer, 1))
                {
                    markerX = boxX;
                    markerY = boxY;
                }
                else
                {
                    // Players other than the one selectedUnit returns for direction 1 get a
                    // light box with a black 3 by 3 centre. That selected player is only
                    // remembered here.
                    g.setColor(0xb0f0b0);
                    g.fillRect(boxX, boxY, 5, 5);
                    g.setColor(0);
                    g.fillRect(boxX + 2, boxY + 2, 3, 3);
                }
            }

            // The remembered marker is filled black again on every later pass, so it stays on top
            // of markers drawn after it.
            if (markerX != -1)
                g.fillRect(markerX, markerY, 5, 5);

            // Get next player
            while ((player = GameCanvas.getPlayer(index = (index + 1) % 8)) == null ||
                   player.bankrupt);
        }
        while (player != firstPlayer);

        // Undoes the translate, so later drawing on g uses screen coordinates again.
        g.translate(-frameX, -frameY);
    }

    /**
     * Add message to message queue
     */
    public final void addMenuItem(final int mid, final int mkind)
    {
        // A negative mid clears the queue first and uses -mid as the string id, so -12 starts a
        // new queue with string 12. There are only 12 slots, so callers must clear before adding
        // more.
        int midf = mid;

        if (midf < 0)
        {
            midf = -midf;
            clearMenu();
        }
        messages[messageCount] = GameStrings.texts[midf];
        messageKinds[messageCount++] = mkind;

        // Makes the next drawMenu redraw the message box.
        needsUpdate = true;
    }

    /**
     * Draw context sensitive messages and information display
     * in the area at the bottom of the screen
     */
    public final void drawFooter(final Graphics g,
                                     final Unit it)
    {
        // When the player being shown is human and a computer player is active, the bar first gets
        // a left-aligned hint drawn straight to the screen: text 192 in hint mode, 193 otherwise.
        // The message box follows.
        if (it.isHuman())
        {
            if (GameCanvas.currentUnit != null && ! GameCanvas.currentUnit.isHuman())
            {
                g.setFont(smallBoldFont);
                g.setColor(0xffffff);
                g.fillRect(0, 301, 240, 19);
                drawLocalizedText(g, menuHidden ? 192 : 193, 4, true, true);
                g.setFont(font);
            }
            drawMenu(g);
            return;
        }

        // When the player being shown is a computer player, the bar switches between texts 179 and
        // 180.
        g.setColor(0xffffff);
        g.fillRect(0, 301, 240, 19);

        // Alternate between two texts every second
        int textIndex = (System.currentTimeMillis() / 1000L & 1L) == 0L ? 179 : 180;
        // (milliseconds / 1000) & 1 picks by the parity of the whole second; at 4.2 s the value is
        // 4, which is even, so text 179 is used.
        drawLocalizedText(g, textIndex, 1, true, true);
    }

    /**
     * Draw the message box above the bottom bar and the bottom bar itself.
     */
    public final void drawMenu(final Graphics g)
    {
        // With the menu hidden only text 192 goes through the status strip, only while a current
        // message exists and GameCanvas.currentState is not 3. The box itself is not drawn.
        if (menuHidden)
        {
            if (messages[messageIndex] != null && GameCanvas.currentState != 3)
            {
                g.setFont(smallBoldFont);
                drawLocalizedText(g, 192, 4, GameCanvas.currentUnit == null || GameCanvas.currentUnit.isHuman(), false);
                g.setFont(font);
            }
            return;
        }

        g.setClip(0, 0, 240, 320);

        // Has a new message been added?
        if (needsUpdate && messages[messageIndex] != null)
        {
            // The box is redrawn only when needsUpdate is set and the current slot holds text.
            int maxWidth = 0;

            if (GameCanvas.currentState != 3)
            {
                g.setFont(smallBoldFont);
                drawLocalizedText(g, 193, 4, GameCanvas.currentUnit == null || GameCanvas.currentUnit.isHuman(), false);
                g.setFont(font);
            }

            // Box width follows the widest trimmed message in the bold font, plus 10 pixels of
            // padding.
            for (int i = 0; i < messageCount; i++)
            {
                maxWidth = Math.max(maxWidth, boldFont.stringWidth(i == messageIndex && toastText != null ? toastText : messages[i].trim()));
            }

            // Rows that fit above the bottom area: (280 + 16 - 10) / 19 - 1 = 14. With more
            // messages than that, the window starts half a window above the current one, but never
            // past the last full window. With 20 messages and index 18 the window would start at
            // 11 and is pulled back to 6.
            int maxRows = (layout[1][1] + layout[43][0] - 10) / 19 - 1;
            int firstRow = 0;

            if (messageCount > maxRows)
            {
                if (messageIndex > maxRows / 2)
                    firstRow = messageIndex - (maxRows / 2);
                if (firstRow + maxRows > messageCount)
                    firstRow = messageCount - maxRows;
            }
            else
                maxRows = messageCount;

            // With three messages, boxHeight = 19 * 3 + 10 = 67 and boxY = 280 + 16 - 67 - 4 =
            // 225. The box is centred horizontally, and a black copy 4 pixels down and right forms
            // a shadow.
            int boxHeight = 19 * maxRows + 10;
            maxWidth += 10;
            final int boxX = 240 - maxWidth >> 1;
            final int boxY = layout[1][1] + layout[43][0] - boxHeight - 4;

            g.setColor(0);
            g.fillRect(boxX + 4, boxY + 4, maxWidth, boxHeight);
            g.setColor(0xffffff);
            g.fillRect(boxX, boxY, maxWidth, boxHeight);
            g.setColor(0);

            g.drawRect(boxX - 1, boxY - 1, maxWidth + 1, boxHeight + 1);

            // Clips the text to the box below a 5 pixel top margin, so rows outside the window do
            // not show.
            g.setClip(boxX, boxY + 5,
                      maxWidth, boxHeight - 5);

            for (int i = 0; i < messageCount; i++)
            {
                // The current message is bold and coloured: blue when no player or a human player
                // is active, red for a computer player. The other messages are plain black.
                g.setFont(i != messageIndex ? font : boldFont);

                g.setColor(i != messageIndex ? 0
                                             : (GameCanvas.currentUnit == null) ? 0xff : GameCanvas.currentUnit.isHuman() ? 0xff
                                                                                    : 0xff0000);
                g.drawString(i == messageIndex && toastText != null ? toastText : messages[i].trim(), boxX + (maxWidth >> 1) + 1,
                             boxY + 5 + ((i - firstRow) * 19),
                             Graphics.TOP | Graphics.HCENTER);
            }

            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            // Images 65 to 68 are the four corner pieces, placed inside the corners of the box.
            g.drawImage(loadImage(65), boxX + 1, boxY + 1,
                    Graphics.TOP | Graphics.LEFT);
            g.drawImage(loadImage(66), boxX + maxWidth - 2,
                    boxY + 1, Graphics.TOP | Graphics.RIGHT);
            g.drawImage(loadImage(67), boxX + 1, boxY + boxHeight - 2,
                    Graphics.BOTTOM | Graphics.LEFT);
            g.drawImage(loadImage(68), boxX + maxWidth - 2, boxY + boxHeight - 2,
                    Graphics.BOTTOM | Graphics.RIGHT);

            g.setFont(font);
        }

        // Bit 1 asks renderFrame for the bottom-centre arrow. Bit 2 below adds the left and right
        // arrows while there is more than one message to slide to.
        redrawFlags |= 1;
        markDirty(8);

        g.setClip(0, 0, 240, 320);

        // Clears the status strip to the current background colour.
        final Graphics gs = statusBuffer.getGraphics();
        gs.setColor(backgroundColor);
        gs.fillRect(0, 0, 240, 19);

        if (!animating && messageCount > 1)
        {
            redrawFlags |= 2;
            markDirty(4);
        }
    }

    /**
     * Handle keys for the message bar and advance the message slide
     */
    public final int handleMenuKey(final int keycode)
    {
        // Returns the key untouched while a player list slides. While a toast is shown, the call
        // only checks whether it has expired.
        int keycodeF = keycode;

        if (menuSliding)
            return keycode;

        if (toastText != null)
        {
            if (toastExpireTime < System.currentTimeMillis())
            {
                toastText = null;
                needsUpdate = true;
            }
        }
        else if (animating)
        {
            // Three calls finish a slide that starts with slideIndex 2. Calls one and two move the
            // bar 120 pixels each and count slideIndex down to 0. Call three sees 0, resets the
            // offset and steps the index with wrap-around: left past the last message goes to 0,
            // and right from 0 goes to messageCount - 1.
            slideOffset = slideLeft ? slideOffset - 120 : slideOffset + 120;
            if (slideIndex <= 0)
            {
                slideOffset = 0;
                animating = false;
                if (slideLeft)
                    messageIndex = messageIndex != messageCount - 1 ?
                           messageIndex + 1 : 0;
                else
                    messageIndex = (messageIndex != 0 ? messageIndex :
                           messageCount) - 1;
            }
            slideIndex--;
            needsUpdate = true;
        }
        else
        {
            if (messageCount > 1)
            {
                // Key 51 starts a left slide to the next message and 49 a right one back. The key is
                // replaced by 0, so the caller does not act on it again.
                if (keycodeF == 51)
                {
                    animating = true;
                    slideLeft = true;
                    keycodeF = 0;
                    menuHidden = false;
                }

                if (keycodeF == 49)
                {
                    slideLeft = false;
                    animating = true;
                    keycodeF = 0;
                    menuHidden = false;
                }
                // slideIndex is reset whenever there are several messages, even without a slide,
                // so every slide starts from 2.
                slideIndex = 2;
            }

            // Keys 50 and -5 are both returned as 50, and both clear the deed selection. Moving
            // through the menu or choosing from it shows the menu again after hint mode.
            if (keycodeF == 50 || keycodeF == -5)
            {
                keycodeF = 50;
                Square.clearMarks();
                menuHidden = false;
            }
        }

        return keycodeF;
    }


    /**
     * Convert a position on the card strip to a board square index
     */
    private static int squareAt(final int position)
    {
        // Cards are 76 pixels wide and ten make a 760 pixel side, so the strip is 3040 pixels
        // long. Each whole side adds 10 squares; within a side, positions up to 76 give 0 and each
        // further 76 adds 1. For example, 200 gives 1 + 124 / 76 = 2, and 800 gives 10 for the
        // side plus 0 for the remaining 40. A negative input has 3040 added once.
        int remainder = position;

        if (remainder < 0)
            remainder += 3040;

        int square = 0;

        while (remainder > 760)
        {
            remainder -= 760;
            square += 10;
        }

        if (remainder > 76)
            square += 1 + (remainder - 76) / 76;

        return square;
    }

    /**
     * Set the menu or board scroll position
     */
    public final void setScrollOffset(final int scrollValue, final int mode)
    {
        // Turns an index into pixels: modes 1 and 3 use 32 pixel player rows and mode 2 uses 252
        // pixel columns. Other modes change nothing.
        switch (mode)
        {
            case 1:
            case 3:
                scrollOffset = 32 * scrollValue;
                return;

            case 2:
                boardOffset = 252 * scrollValue;
                break;

            default:
                break;
        }
    }

    /**
     * Reset board scroll
     */
    public final void resetScroll(final int offset)
    {
        // offset 0 also restarts the statistics stage, and -1 maps to offset 0; any other value
        // is used as a pixel offset exactly as given.
        if (offset == 0)
            stage = 0;
        boardOffset = offset == -1 ? 0 : offset;
        needsRepaint = true;

        // Clears every column's vertical scroll (slots 40-49) and the trade view's scroll
        // positions and sizes (slots 0-7).
        for (int column = 0; column < 10; column++)
            scratch[40 + column] = 0;

        scratch[0] = scratch[1] = scratch[4] = scratch[5] =
        scratch[2] = scratch[3] = scratch[6] = scratch[7] = 0;
    }

    /**
     * Draw one frame of the arrow image strip
     */
    private void drawArrowStrip(final Graphics g, final int frameWidth, final int frame,
                              final int xpos, final int ypos)
    {
        // Clips to one frame and shifts the whole strip left so that frame lands at xpos; frame 2
        // at width 8 shows strip pixels 16 to 23. The clip is left in place, so callers that draw
        // anything else must reset it.
        g.setClip(xpos, ypos, frameWidth, arrowImage.getHeight());
        g.drawImage(arrowImage, xpos - (frame * frameWidth), ypos, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draw the title in upper case, scrolling it back and forth if it
     * is wider than the available space.
     */
    private void drawTitle(final Graphics g, final int offset, final int yOffset)
    {
        // A title narrower than 222 pixels is centred and drawn at once. A wider one runs a
        // marquee: scrollX -255 marks a fresh start, which stamps lastMarqueeTime and starts at -6
        // moving forward. Nothing is drawn for the first 500 ms; after that each call draws once
        // and moves one pixel.
        final int strWidth = smallBoldFont.stringWidth(label.toUpperCase());

        if (222 > strWidth)
        {
            // Center the text if it fits within the maximum width
            g.drawString(label.toUpperCase(), 240 - strWidth >> 1, offset + yOffset, Graphics.TOP
                | Graphics.LEFT);
            return;
        }

        if (scrollX == -255)
        {
            lastMarqueeTime = System.currentTimeMillis();
            scrollX = -6;
            scrollingForward = true;
        }

        if (lastMarqueeTime + 500L < System.currentTimeMillis())
        {
            // Clip text to the available screen area to avoid overwrite
            g.setClip(10, yOffset + 40 + 1, 220, 14);
            g.drawString(label.toUpperCase(), 9 - scrollX, offset + yOffset, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, 240, 320);

            // Moving forward stops once the text end is 8 pixels past the window; for a 250 pixel
            // title, scrollX stops at 250 - 222 + 8 = 36. Moving back continues until scrollX
            // drops below -8, and then it turns forward again.
            if (scrollingForward)
            {
                scrollX++;
                scrollingForward = scrollX < strWidth - 222 + 8;
                return;
            }

            scrollX--;
            scrollingForward = scrollX < -8;
        }
    }


    /**
     * Paint the scrolling card strip with the players on it, the title box
     * and the small overview of owned properties.
     */
    public final void paintScreen(final Graphics g, final Unit currentPlayer)
    {
        // The strip is redrawn into backBuffer only when needsRepaint is set. The title box, the
        // overview and the markers are drawn straight onto g on every call. Any exception silently
        // ends the frame.
        try
        {
            backgroundColor = 0xb06000;
            if (needsRepaint)
            {
                // 0x65 asks for the bottom-bar, centre, left and right arrows.
                redrawFlags |= 0x65;
                markDirty(16);

                Graphics gb;
                loadFonts(gb = backBuffer.getGraphics());
                gb.setColor(0xb06000);
                gb.fillRect(0, 0, 240, 320);
                gb.setColor(0);

                currentPos = currentPlayer.getTrackPosition();

                // Find the square at the left edge of the view
                int viewPos;
                // cardX ends up between -75 and 0, so the first card starts at the left screen
                // edge or just before it. For viewPos 200 the square is 2 and cardX = 200 - 228 =
                // -28. Square numbers fall as x grows.
                int square = squareAt(viewPos = (currentPos + 120 + boardOffset) % 3040);
                int cardX = viewPos - ((square + 1) * 76 + (square / 10 + 1) * 0);
                // side is the board side (0 to 3) of the position half a card before the centre.
                // Only that side's cards and the corners on either end of it are drawn; side 0,
                // for example, shows squares 0-9 and corner 10.
                final int side = squareAt((currentPos + boardOffset - 38) % 3040) / 10;

                while (cardX < 240)
                {
                    final Square deed = GameCanvas.getSquare(square);
                    final int kind = deed.getType() & 0xff;

                    // Only cards on the current side of the board are drawn
                    if (square / 10 == side
                        || square % 10 == 0 && (square + 30) % 40 / 10 == side)
                    {
                        final int subType = deed.getType() >> 8;
                        int imageIndex = -1;

                        gb.setColor(0xb0f0b0);
                        // Every card is a light-green 76 by 216 panel, outlined from y 102. Corner
                        // kinds 0 to 3 are outlined 75 wide because they advance only 75 pixels.
                        gb.fillRect(cardX, 0, 76, 216);
                        gb.setColor(0);
                        gb.drawRect(cardX, 102, kind <= 3 ? 75 : 76, 114);

                        // Picks the picture by kind. Corners 0 to 3 use the first of their two
                        // corner images, and kinds 4 and 6 add the high-byte subtype to base
                        // images 22 and 27. Kind 5 uses image 21, kind 7 image 13, and kind 8
                        // image 14 or 15 by subtype. Streets (kind 9) draw a colour band and
                        // buildings instead.
                        switch (kind)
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
                                gb.setColor(deed.getColor());
                                gb.fillRect(cardX, 102, 76, 22);
                                gb.setColor(0);
                                gb.drawRect(cardX, 102, 76, 22);
                                // Five houses shows only the hotel image. One to four houses draw
                                // the left-hand house piece and then that many house images,
                                // spaced one pixel less than the house image's width.
                                final int noOfDots = deed.houses;

                                // Draw small images for number of houses/hotel
                                if (noOfDots == 5)
                                {
                                    gb.drawImage(loadImage(12), cardX + 38, 124,
                                                 Graphics.BOTTOM | Graphics.LEFT);
                                    break;
                                }
                                if (noOfDots > 0)
                                    gb.drawImage(loadImage(16), cardX + 1, 123,
                                                 Graphics.BOTTOM | Graphics.LEFT);
                                for (int s = 0; s < noOfDots; s++)
                                    gb.drawImage(loadImage(11),
                                                 cardX + (loadImage(11).getWidth() - 1) * s + 2,
                                                 123, Graphics.BOTTOM | Graphics.LEFT);
                                break;
                            }
                            default:
                                break;
                        }

                        if (kind > 3)
                        {
                            if (imageIndex != -1)
                            {
                                // Kind 6 with subtype 1 is centred at y 202; every other picture
                                // stands on y 212.
                                if (kind == 6 && subType == 1)
                                    gb.drawImage(loadImage(imageIndex), cardX + 38, 202,
                                                 Graphics.VCENTER | Graphics.HCENTER);
                                else
                                    gb.drawImage(loadImage(imageIndex), cardX + 38, 212,
                                                 Graphics.BOTTOM | Graphics.HCENTER);
                            }

                            // Draw the place name from the name strip
                            final int nameIndex = deed.index;
                            // Image 70 holds 40 names stacked in equal rows. Clipping to one row
                            // and shifting the image up by nameIndex rows shows this deed's name,
                            // 25 pixels below the panel top for streets (under the colour band)
                            // and 3 for the other kinds.
                            final Image names = loadImage(70);
                            final int nameHeight = names.getHeight() / 40;

                            gb.setClip(cardX + 38 - (names.getWidth() >> 1),
                                       102 + (kind == 9 ? 25 : 3),
                                       names.getWidth(), nameHeight);
                            gb.drawImage(names, cardX + 38 - (names.getWidth() >> 1),
                                         102 + (kind == 9 ? 25 : 3) - nameIndex * nameHeight,
                                         Graphics.TOP | Graphics.LEFT);
                            gb.setClip(0, 0, 240, 301);
                        }
                        else if (imageIndex != -1)
                        {
                            // Corner squares use two images, one per side
                            gb.setColor(0xb06000);
                            // A corner drawn as the neighbour of another side uses its second
                            // image and fills the screen to its left with the background colour. A
                            // corner on its own side fills the screen to its right instead, so
                            // nothing appears past the corner.
                            if (square / 10 != side)
                            {
                                imageIndex++;
                                if (cardX > 0)
                                    gb.fillRect(0, 102, cardX, 197);
                            }
                            else if (cardX + 76 < 240)
                                gb.fillRect(cardX + 76, 102, 240 - (cardX + 76), 197);
                            gb.setColor(0);

                            // Images 45 and 46 are swapped before drawing, so kind 1 shows 46 on
                            // its own side and 45 on the other.
                            int cornerImage = imageIndex;
                            if (imageIndex == 46)
                                cornerImage = 45;
                            else if (imageIndex == 45)
                                cornerImage = 46;

                            gb.drawImage(loadImage(cornerImage), cardX + 38, 159,
                                         Graphics.VCENTER | Graphics.HCENTER);
                        }
                    }
                    // Corner cards advance 75 pixels and other cards 76. The square number counts
                    // down and wraps from 0 to 39.
                    cardX += kind > 3 ? 76 : 75;

                    if (--square < 0)
                        square = 39;
                }

                // The top bar names the square under the screen centre, which is 120 pixels before
                // viewPos.
                final Square card = GameCanvas.getSquare(squareAt(viewPos - 120));
                gb.setColor(0xb0f0b0);
                gb.fillRect(0, 0, 240, 19);
                drawLabel(gb, card, currentPlayer);

                // Draw the other players on the strip
                Unit nextPlayer = GameCanvas.nextPlayer(currentPlayer);

                do
                {
                    if (!nextPlayer.bankrupt)
                    {
                        // Players whose track position equals GameCanvas.squareOffset(10) are set
                        // along the bottom, and in jail they are raised to y 183 and shifted 1
                        // pixel. Every player from currentPlayer up to this one with the same jail
                        // state and position moves it 10 more pixels, so the tokens do not
                        // overlap.
                        if (nextPlayer.getTrackPosition() == GameCanvas.squareOffset(10))
                        {
                            int tablesSkipped = 0;
                            Unit player = currentPlayer;

                            while (player != nextPlayer)
                            {
                                if (player.inJail == nextPlayer.inJail &&
                                    player.getTrackPosition() == nextPlayer.getTrackPosition())
                                    tablesSkipped++;
                                player = GameCanvas.nextPlayer(player);
                            }

                            int drawX;
                            // Track positions grow leftward on screen, so the x is the current
                            // player's position minus this player's, plus boardOffset. Results
                            // below -760 get one lap added, and wrapPosition folds them into
                            // range.
                            if ((drawX = currentPlayer.getTrackPosition() - nextPlayer.getTrackPosition()
                                 + boardOffset + tablesSkipped * 10 + 102) < -760)
                                drawX += 3040;

                            gb.drawImage(loadImage(nextPlayer.token),
                                         wrapPosition(drawX + (nextPlayer.inJail ? 1 : 0)),
                                         nextPlayer.inJail ? 183 : 215,
                                         Graphics.BOTTOM | Graphics.HCENTER);
                        }
                        else
                        {
                            // Tokens on squares off the visible side are skipped. A continue in a
                            // do-while still runs the loop condition, so the walk moves on.
                            // Corners and square 41 are never skipped.
                            if (nextPlayer.getPosition() % 10 != 0
                                && nextPlayer.getPosition() / 10 != side
                                && nextPlayer.getPosition() != 41)
                                continue;

                            // Tokens on the same position stack in pairs: the count of earlier
                            // players there alternates a 13 pixel x shift and lifts each pair 8
                            // pixels. The third such player (count 2) gets no shift and y 175.
                            int tablesSkipped = 0;
                            Unit following;

                            for (Unit player = currentPlayer;
                                 (following = GameCanvas.nextPlayer(player)) != nextPlayer;
                                 player = following)
                                if (following.getTrackPosition() == nextPlayer.getTrackPosition())
                                    tablesSkipped++;

                            int drawX;
                            if ((drawX = currentPlayer.getTrackPosition() - nextPlayer.getTrackPosition()
                                 + boardOffset + tablesSkipped % 2 * 13 + 120) < -760)
                                drawX += 3040;

                            gb.drawImage(loadImage(nextPlayer.token), wrapPosition(drawX),
                                         183 - tablesSkipped / 2 * 8,
                                         Graphics.VCENTER | Graphics.HCENTER);
                        }
                    }
                }
                while ((nextPlayer = GameCanvas.nextPlayer(nextPlayer)) != currentPlayer);

                // Draw the current player if the own square is visible
                final int ownSquare = squareAt((currentPos + boardOffset) % 3040);

                // The current player is drawn at the screen centre plus boardOffset, and only when
                // their square is a corner or lies on the visible side.
                if (ownSquare % 10 == 0 || ownSquare / 10 == side)
                    gb.drawImage(loadImage(currentPlayer.token),
                                 wrapPosition(boardOffset + 120 + (currentPlayer.inJail ? 1 : 0)),
                                 currentPlayer.inJail ? 183 : 215,
                                 Graphics.BOTTOM | Graphics.HCENTER);

                // Later calls skip the block above and only draw the overlays below on top of what
                // is already on screen, until a handler sets needsRepaint again.
                needsRepaint = false;

                loadFonts(gb);
                g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            }

            // Draw the top box
            final Image titleImage = loadImage(53);
            // Image 53, the title frame, is centred in the top 102 pixels. A bar in the colour of
            // the centred square is filled first, so the frame goes on top of it.
            final int topBoxY = 102 - titleImage.getHeight() >> 1;

            g.setColor(GameCanvas.getSquare(squareAt((currentPos + boardOffset) % 3040)).getColor());
            g.fillRect(8, topBoxY + 39, 224, 18);
            g.drawImage(titleImage, 0, topBoxY, Graphics.TOP | Graphics.LEFT);

            g.setColor(0);
            g.setFont(smallBoldFont);
            drawTitle(g, 40, topBoxY - 1);
            g.drawString(currentPlayer.getName().toUpperCase(), 11,
                topBoxY + 12 - 1, 20);
            g.drawString(Square.formatMoney(currentPlayer.money, true), 229,
                topBoxY + 12 - 1, 24);
            // token + 55 picks the small image of the player's token.
            g.drawImage(loadImage(currentPlayer.token + 55), 120, topBoxY + 22,
                        Graphics.VCENTER | Graphics.HCENTER);

            g.drawImage(loadImage(54), 0, 319, Graphics.BOTTOM | Graphics.LEFT);

            // Draw hint text
            if (GameCanvas.currentUnit.isHuman() && messages[messageIndex] != null)
            {
                // The hint text at layout row 42 appears only for a human active player who has a
                // current message.
                int hintTextId;

                if (menuHidden)
                    hintTextId = 192;
                else
                    hintTextId = 193;

                g.drawString(GameStrings.texts[hintTextId], layout[42][0], layout[42][1],
                             Graphics.BOTTOM | Graphics.LEFT);
            }

            if (GameCanvas.instance.chestDeck.isHeldBy(currentPlayer))
            {
                // Layout rows 40 and 41 place the two card markers. Rows 43 and 44 give each
                // marker's clip size and its x offset into image 69 (the parts sheet).
                g.setClip(layout[40][0], layout[40][1], layout[43][0], layout[43][1]);
                g.drawImage(loadImage(69), layout[40][0] - layout[43][2],
                            layout[40][1], Graphics.TOP | Graphics.LEFT);
            }

            if (GameCanvas.instance.chanceDeck.isHeldBy(currentPlayer))
            {
                g.setClip(layout[41][0], layout[41][1], layout[44][0], layout[44][1]);
                g.drawImage(loadImage(69), layout[41][0] - layout[44][2],
                            layout[41][1], Graphics.TOP | Graphics.LEFT);
            }

            // Mark the properties owned by the current player
            for (int p = 39; p >= 0; p--)
            {
                // Overview of the current player's squares. Layout row p gives the cell x, the
                // cell y and the y of the house count; row 45 gives the cell width 12, height 16
                // and colour bar height 3. Each square's picture comes from image 69, chosen by
                // clipping to the cell and shifting the sheet.
                final Square deed = GameCanvas.getSquare(p);
                g.setClip(layout[p][0], layout[p][1], layout[45][0], layout[45][1]);

                if (deed.owner == currentPlayer)
                {
                    switch (p)
                    {
                        // Squares 5, 15, 25 and 35 use the picture 12 pixels into the sheet,
                        // square 12 the one at 24, and square 28 the one at 36.
                        case 5:
                        case 15:
                        case 25:
                        case 35:
                            g.drawImage(loadImage(69), layout[p][0] - layout[45][0],
                                        layout[p][1], Graphics.TOP | Graphics.LEFT);
                            break;
                        case 12:
                            g.drawImage(loadImage(69), layout[p][0] - layout[45][0] * 2,
                                        layout[p][1], Graphics.TOP | Graphics.LEFT);
                            break;
                        case 28:
                            g.drawImage(loadImage(69), layout[p][0] - layout[45][0] * 3,
                                        layout[p][1], Graphics.TOP | Graphics.LEFT);
                            break;
                        // Other owned squares draw the blank cell from the sheet's left edge and
                        // fill the colour bar from Square.colors, passing its entries in the order
                        // 2, 1, 0. The house count is a 9 by 12 piece at sheet x 81 + 9 * houses;
                        // 3 houses use x 108.
                        default:
                        {
                            g.drawImage(loadImage(69), layout[p][0], layout[p][1],
                                        Graphics.TOP | Graphics.LEFT);

                            g.setColor(Square.squareColors[p][2], Square.squareColors[p][1], Square.squareColors[p][0]);
                            g.fillRect(layout[p][0] + 1, layout[p][1] + 1,
                                       layout[45][0] - 2, layout[45][2]);

                            // Number of houses
                            final int noOfDots = deed.houses;
                            if (noOfDots > 0)
                            {
                                g.setClip(layout[p][0] + layout[45][0], layout[p][2], 9, 12);
                                g.drawImage(loadImage(69),
                                            layout[p][0] + layout[45][0] - 81 - 9 * noOfDots,
                                            layout[p][2], Graphics.TOP | Graphics.LEFT);
                            }
                            break;
                        }
                    }

                    // Mortgage sign
                    if (deed.mortgaged)
                    {
                        // A mortgaged square gets the 10 by 10 piece from sheet x 80, drawn 5
                        // pixels below the cell top.
                        g.setClip(layout[p][0] + 1, layout[p][1] + 5, 10, 10);
                        g.drawImage(loadImage(69), layout[p][0] + 1 - 80,
                                    layout[p][1] + layout[45][2] + 2,
                                    Graphics.TOP | Graphics.LEFT);
                    }
                }
            }

            g.setFont(font);
            g.setClip(0, 0, 240, 320);
        }
        catch (Throwable ex)
        {
        }
    }

    /**
     * Handle keys for the card strip and advance its slide
     */
    public final int scrollBoard(final int keycode)
    {
        // A slide moves the offset one pixel at a time, up to 126 pixels per call. It stops as
        // soon as the centre position reaches the middle of a card, (square + 1) * 76 - 38, which
        // is 190 for square 2. The offset wraps within 0 to 3039.
        if (sliding)
        {
            for (int i = 0; i < 126; i++)
            {
                if (slideReverse)
                {
                    if (--boardOffset < 0)
                        boardOffset += 3040;
                }
                else if (++boardOffset >= 3040)
                    boardOffset -= 3040;

                final int position = (currentPos + boardOffset) % 3040;
                final int square = squareAt(position);
                final int centre = (square + 1) * 76 + (square / 10 + 1) * 0 - 38;

                // Stop when a card is centred
                if (position == centre)
                {
                    sliding = false;
                    needsRepaint = true;
                    return keycode;
                }
            }
            return keycode;
        }

        // Key 55 slides with a growing offset and 57 with a shrinking one; 56 jumps straight back
        // to offset 0. The key is always returned unchanged.
        switch (keycode)
        {
            case 55:
                slideReverse = false;
                sliding = true;
                break;

            case 56:
                boardOffset = 0;
                break;

            case 57:
                sliding = true;
                slideReverse = true;
                break;

            default:
                break;
        }
        return keycode;
    }

    /**
     * Wrap a strip position into the range -1520 to 1520
     */
    private static int wrapPosition(int position)
    {
        // Folds a position into -1520 to 1520, so a point near the end of the strip lands just
        // left of the screen. For example, 2000 becomes -1040 and 3100 becomes 60.
        if (position > 3040)
            position = position % 3040;
        if (position > 1520)
            position = position - 3040;
        return position;
    }


    /**
     * Draw the two dice, with a banner below them if requested
     */
    public static void drawDice(final Graphics gb, final int firstDie,
                                    final int secondDie, final boolean highlight,
                                        final boolean checkDouble)
    {
        // Draws nothing while the canvas is suspended. Values 1 to 6 select images 34 to 39
        // (dice_1 to dice_6). The red banner shows text 61 when highlight is set; otherwise it
        // shows text 68, and only for a double when checkDouble is set.
        if (!GameCanvas.instance.paused)
        {
            gb.setColor(0xffffff);
            gb.fillRect(52, 69, 136, 102);
            gb.drawImage(loadImage(33 + firstDie), 86, 119,
                         Graphics.VCENTER | Graphics.HCENTER);
            gb.drawImage(loadImage(33 + secondDie), 153, 119,
                         Graphics.VCENTER | Graphics.HCENTER);
            gb.setColor(0);
            gb.setFont(font);

            if (highlight)
            {
                gb.setColor(0xff0000);
                gb.fillRect(11, 293, 218, 17);
                gb.setColor(0);
                gb.drawString(GameStrings.texts[61], 120, 289, 17);
            }
            else
            {
                if (!checkDouble || firstDie != secondDie)
                    return;
                gb.setColor(0xff0000);
                gb.fillRect(11, 293, 217, 15);
                gb.setColor(0);
                gb.drawString(GameStrings.texts[68], 120, 289, 17);
            }
        }
    }

    /**
     * Load and initialize fonts used by program
     */
    public static void loadFonts(Graphics g)
    {
        // Fetches all three fonts on every call and leaves g set to the plain medium font. Paint
        // methods call this before drawing text and again at the end.
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        smallBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        g.setFont(font);
    }

    /**
     * Width of the deed strip: one column per matching property group
     */
    public static int lastColumnOffset(final Unit player, final int mode)
    {
        // Returns the offset of the last deed column. groups starts at -1, so deeds in three
        // groups give 252 * 2 = 504, and no deeds give -252. Groups are tracked as bits, which
        // needs group numbers below 32.
        int groups = -1;
        int seen = 0;

        for (int index = 0; index < 40; index++)
        {
            final Square deed = GameCanvas.getSquare(index);
            if (Square.matches(player, deed, mode))
            {
                final int bit = 1 << deed.getGroup();
                if ((seen & bit) == 0)
                {
                    seen |= bit;
                    groups++;
                }
            }
        }
        return 252 * groups;
    }

    /**
     * Handle keys for the deed list and advance its slide
     */
    public final int handlePropertyList(final int keyCode, final Unit player, final int mode)
    {
        // Mode 1 tells Square about selection changes except when GameCanvas.currentState is 34. Modes 3 to 5
        // never do.
        boolean notify = true;

        switch (mode)
        {
            case 1:
                if (GameCanvas.currentState == 34)
                    notify = false;
                break;

            case 3:
            case 4:
            case 5:
                notify = false;
                break;

            default:
                break;
        }

        boolean repaint;

        if (sliding)
        {
            // A slide moves 63 pixels per call, so a 252 pixel column takes four calls. It ends on
            // a column boundary, and Square is told of the new selection when notify is set.
            boardOffset = slideReverse ? boardOffset - 63 : boardOffset + 63;

            if (boardOffset % 252 == 0)
            {
                sliding = false;
                if (notify)
                    Square.addPropertyMenu();
            }

            repaint = true;
        }
        else
        {
            // Get the column for the current view
            final int tableIndex = boardOffset / 252;

            // Keys act on the column in view, boardOffset / 252.
            switch (keyCode)
            {
                case -5:
                case 50:
                    repaint = true;
                    break;

                case 48:
                    // Scrolls the column text down 9 pixels, clamped just below its stored content
                    // height; with height 30 and scroll 27, the scroll becomes 29.
                    if (scratch[40 + tableIndex] < scratch[50 + tableIndex])
                    {
                        scratch[40 + tableIndex] += 9;

                        if (scratch[40 + tableIndex] >= scratch[50 + tableIndex])
                            scratch[40 + tableIndex] = scratch[50 + tableIndex] - 1;

                        repaint = true;
                        break;
                    }
                    return keyCode;

                case 53:
                    // Scrolls back 9 pixels but not below 0. At 0 the key is returned untouched
                    // and nothing is repainted.
                    if (scratch[40 + tableIndex] != 0)
                    {
                        scratch[40 + tableIndex] -= 9;

                        if (scratch[40 + tableIndex] < 0)
                            scratch[40 + tableIndex] = 0;

                        repaint = true;
                        break;
                    }
                    return keyCode;

                case 55:
                    // Slides left only when not already on the first column. It clears the message
                    // queue when notify is set and restarts the statistics.
                    if (boardOffset > 0)
                    {
                        sliding = true;
                        slideReverse = true;

                        if (notify)
                            clearMenu();

                        stage = 0;
                        repaint = true;
                        break;
                    }
                    return keyCode;

                case 56:
                    // Shows the next card of this column's stack, resets its scroll and consumes
                    // the player's key.
                    scratch[30 + tableIndex]++;
                    scratch[40 + tableIndex] = 0;
                    player.resetIdle();

                    if (notify)
                        Square.addPropertyMenu();

                    stage = 0;
                    repaint = true;
                    break;

                case 57:
                    // Slides right only while the offset is below the last column's offset given
                    // by lastColumnOffset.
                    if (boardOffset < lastColumnOffset(player, mode))
                    {
                        slideReverse = false;
                        sliding = true;

                        if (notify)
                            clearMenu();

                        stage = 0;
                        repaint = true;
                        break;
                    }
                    return keyCode;

                default:
                    return keyCode;
            }
        }

        // Keys that change nothing have already returned; -5 and 50 only force a repaint.
        needsRepaint = repaint;
        return keyCode;
    }

    /**
     * Draw the rent table
     */
    private static int drawRentTable(final Graphics gb, final Square deed,
                                      int yPos, final int xpos, final int rowH)
    {
        // For streets, four rows show one to four house icons with getValue(1) to getValue(4) at
        // the right. The rows are rowH apart, or the icon height plus 2 if that is larger. Other
        // deeds get four rows of the mini station picture with x1 to x4 and the same values,
        // moving each row's bottom down first. Returns the y below the last row so the caller can
        // go on from there.
        if ((deed.getType() & 0xff) == 9)
        {
            // Houses and their rents
            final Image image = loadImage(11);
            final int w = image.getWidth();
            final int h = Math.max(rowH, image.getHeight() + 2);

            for (int index = 1; index < 5; index++)
            {
                for (int u = 0; u < index; u++)
                    gb.drawImage(image, xpos + (w * u), yPos, Graphics.TOP | Graphics.LEFT);

                gb.drawString(Square.formatMoney(deed.getValue(index), false),
                        xpos + 229 - 1, yPos,
                        Graphics.TOP | Graphics.RIGHT);

                yPos += h;
            }
        }
        else
        {
            final Image miniImage = loadImage(30);
            final int miniW = miniImage.getWidth() + 2;
            final int miniH = Math.max(miniImage.getHeight() + 2, font.getHeight() + 2);

            for (int i = 1; i < 5; i++)
            {
                yPos += miniH;
                gb.drawImage(loadImage(30), xpos, yPos, Graphics.BOTTOM | Graphics.LEFT);
                gb.drawString(new StringBuffer().append("x").append(i).toString(),
                        xpos + miniW, yPos,
                        Graphics.BOTTOM | Graphics.LEFT);
                gb.drawString(Square.formatMoney(deed.getValue(i), false),
                            xpos + 229 - 1, yPos, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
        return yPos;
    }

    /**
     * Draw the details of a deed and store the height of its text
     */
    private void drawDeedDetails(final Square deed, final int tableIndex,
                             final Graphics g, final int ypos,
                             final int xpos)
    {
        // Draws the deed's text into column tableIndex on a white panel from ypos down, shifted up
        // by that column's scroll (slot 40 + tableIndex). Rows are rowH = 25 pixels apart.
        int base = ypos - scratch[40 + tableIndex];
        int lastRow;

        g.setColor(0xffffff);
        g.fillRect(xpos, ypos, 232, 301 - ypos - 2);
        g.setColor(0);

        final int rowH = Math.max(19, 25);

        // A mortgaged deed shows only three centred lines, the last one being getValue(9).
        if (deed.mortgaged)
        {
            g.drawString(GameStrings.texts[70], xpos + 114, base, 17);
            int y = base + rowH;
            g.drawString(GameStrings.texts[4], xpos + 114, y, 17);
            lastRow = y + rowH;
            g.drawString(Square.formatMoney(deed.getValue(9)), xpos + 114, lastRow, 17);
        }
        else
        {
            switch (deed.getType() & 0xff)
            {
                // Kind 7 shows the owner's name at the right, the station image, a heading row and
                // then the four rows from drawRentTable.
                case 7:
                {
                    if (deed.owner != null)
                        g.drawString(deed.owner.getName(), xpos + 229 - 1, base + 2, 24);

                    int y = base + (rowH + 1);
                    g.drawImage(loadImage(13), xpos + 114, y, 17);
                    y += loadImage(13).getHeight();

                    g.drawString(GameStrings.texts[0], xpos, y, 20);
                    g.drawString(GameStrings.texts[6], xpos + 229 - 1, y, 24);

                    base = drawRentTable(g, deed, y + rowH, xpos, rowH);
                    break;
                }

                // Kind 8 uses the subtype to pick image 14 or 15, a first mini icon 31 + subtype
                // and a second 32 - subtype; subtype 0 gives icons 31 and 32, subtype 1 gives 32
                // and 31. The two rows show getValue(0) with one icon and getValue(1) with both.
                case 8:
                {
                    if (deed.owner != null)
                        g.drawString(deed.owner.getName(), xpos + 229 - 1, base + 2, 24);

                    final int imageIndex = 14 + (deed.getType() >> 8);
                    int y = base + (rowH + 1);
                    g.drawImage(loadImage(imageIndex), xpos + 114, y, 17);
                    y += loadImage(imageIndex).getHeight();

                    final int firstIcon = 31 + (deed.getType() >> 8);
                    final int secondIcon = 32 - (deed.getType() >> 8);
                    final int iconRow = Math.max(loadImage(firstIcon).getHeight(),
                                                 loadImage(secondIcon).getHeight()) + 2;
                    final int iconWidth = loadImage(firstIcon).getWidth() + 1;

                    g.drawString(GameStrings.texts[0], xpos, y, 20);

                    final int rowY = y + rowH + Math.max(iconRow, 19);
                    g.drawImage(loadImage(firstIcon), xpos, rowY, 36);
                    g.drawString(new StringBuffer().append(deed.getValue(0)).append("x").toString(),
                                 xpos + 229 - 1, rowY, 40);

                    base = rowY + Math.max(iconRow, 19);
                    g.drawImage(loadImage(firstIcon), xpos, base, 36);
                    g.drawImage(loadImage(secondIcon), xpos + iconWidth, base, 36);
                    g.drawString(new StringBuffer().append(deed.getValue(1)).append("x").toString(),
                                 xpos + 229 - 1, base, 40);
                    break;
                }

                // Streets show getValue(0), the four house rows, a hotel row with getValue(5), and
                // then a heading with house and hotel rows for getValue(6) and getValue(7).
                case 9:
                {
                    g.drawString(GameStrings.texts[0], xpos, base, 20);
                    g.drawString(GameStrings.texts[6], xpos + 229 - 1, base, 24);

                    int y = base + rowH;
                    g.drawString(GameStrings.texts[1], xpos, y, 20);
                    g.drawString(Square.formatMoney(deed.getValue(0), false),
                                 xpos + 229 - 1, y, 24);

                    final int tableEnd = drawRentTable(g, deed, y + rowH, xpos, rowH);
                    g.drawImage(loadImage(12), xpos, tableEnd, 20);
                    g.drawString(Square.formatMoney(deed.getValue(5), false),
                                 xpos + 229 - 1, tableEnd, 24);

                    y = tableEnd + rowH;
                    g.drawString(GameStrings.texts[2], xpos, y, 20);

                    y += rowH;
                    g.drawImage(loadImage(11), xpos, y, 20);
                    g.drawString(Square.formatMoney(deed.getValue(6), false),
                                 xpos + 229 - 1, y, 24);

                    y += rowH;
                    g.drawImage(loadImage(12), xpos, y, 20);
                    g.drawString(Square.formatMoney(deed.getValue(7), false),
                                 xpos + 229 - 1, y, 24);

                    base = y + rowH;
                    break;
                }

                default:
                    break;
            }

            // Every unmortgaged deed ends with text 5 and then a row with text 3 and getValue(8).
            g.drawString(GameStrings.texts[5], xpos, base, 20);
            lastRow = base + rowH;
            g.drawString(GameStrings.texts[3], xpos, lastRow, 20);
            g.drawString(Square.formatMoney(deed.getValue(8), false),
                         xpos + 229 - 1, lastRow, 24);
        }

        // Stores the text height used as the scroll limit: the last row plus one row, measured
        // from the unscrolled top, minus 38, plus 22 when getType() is exactly 9.
        scratch[50 + tableIndex] = lastRow + rowH - ypos + scratch[40 + tableIndex]
                                 - 38 + (deed.getType() == 9 ? 22 : 0);
    }

    /**
     * Count the matching deeds of each group and set the x position of
     * each column
     */
    private void computeColumns(final Unit player, final int mode)
    {
        // Clears the selection, then counts the matching deeds of each group into slots 0-9 and
        // 10-19. Group numbers of 10 and above are not counted.
        Square.clearMarks();

        for (int column = 0; column < 10; column++)
        {
            scratch[10 + column] = 0;
            scratch[column] = 0;
        }

        for (int index = 0; index < 40; index++)
        {
            final Square deed = GameCanvas.getSquare(index);
            int column;

            if (Square.matches(player, deed, mode)
                    && (column = deed.getGroup()) < 10)
            {
                scratch[column]++;
                scratch[10 + column]++;
            }
        }

        // Each non-empty group gets a 252 pixel column starting at x 4 - boardOffset, so with
        // offset 252 the second group sits at x 4. Empty groups keep their old x. Slots 0-9 are
        // zeroed again so the draw loops can use them as per-group counters.
        int x = 4 - boardOffset;

        for (int column = 0; column < 10; column++)
        {
            if (scratch[column] != 0)
            {
                scratch[20 + column] = x;
                x += 252;
            }
            scratch[column] = 0;
        }
    }

    /**
     * Draw v-scroll bar
     */
    private void drawVScrollBar(final Graphics g,
                            final int x,
                            final int y,
                            int h,
                            final int offset,
                            final int total)
    {
        // Sets the vertical-bar arrow flag. When x is on screen, it also packs x and the two arrow
        // ends, 3 pixels inside the bar, into vScrollInfo.
        redrawFlags |= 0x80;
        markDirty(1);
        if (x >= 0 && x < 240)
            vScrollInfo = x + 1 - 1 + (y + 3 << 10) + (y + h - 3 << 20);
        final int saveColor = g.getColor();
        g.setColor(0xffffff);
        g.fillRect(x, y, 2, h - 1);
        g.setColor(saveColor);
        g.drawRect(x, y, 2, h - 1);
        // The thumb spans h * offset / total to (offset + h) * h / total inside the inner height,
        // capped at h. For h 263 the inner height is 261, so offset 0 and total 522 give a thumb
        // from 0 to 130.
        h -= 2;
        final int offY = h * offset / total;
        int offH;
        if ((offH = (offset + h) * h / total) > h)
            offH = h;
        g.drawRect(x + 1, y + offY + 1, 0, offH - offY - 1);
    }

    /**
     * Draw h-scroll bar
     */
    private void drawHScrollBar(final Graphics g,
                             final int x,
                             final int y,
                             final int w,
                             final int offset,
                             final int total,
                             final boolean first)
    {
        // Only the active side sets the arrow flag. It packs y minus half the arrow height, the
        // left end x + 1 and the right end x + w - 7 into hScrollInfo.
        if (first)
        {
            redrawFlags |= 0x100;
            markDirty(2);
            hScrollInfo = y + 1 - 1 - (arrowImage.getHeight() >> 1)
                            + (x + 1 << 10) + (x + w + 1 - 8 << 20);
        }
        final int saveColor = g.getColor();
        g.setColor(backgroundColor);
        g.fillRect(x, y, w - 1, 2);
        g.setColor(saveColor);
        g.drawRect(x, y, w - 1, 2);
        // Adding total / 2 rounds the thumb's right end to the nearest pixel. With w 118, offset 0
        // and total 237: left 0, right (13924 + 118) / 237 = 59.
        final int left = w * offset / total;
        int right = ((offset + w) * w + (total >> 1)) / total;
        if (right > w)
            right = w;
        g.drawRect(x + left, y + 1, right - left - 1, 0);
    }

    /**
     * Draw the deed name at the top and remember it for scrolling
     */
    private void drawLabel(final Graphics g, final Square deed, final Unit player)
    {
        // Gets the deed's name as player sees it. With a Graphics, a name wider than the screen is
        // drawn from x 0, and a narrower one is centred. With or without g, a changed name
        // replaces label, resets scrollX and records its width.
        String s = deed.getLabel(player);
        final int strWidth = font.stringWidth(s);

        if (g != null)
        {
            if (strWidth > 240)
            {
                g.drawString(s, 0, 1, 20);
                textWidth = strWidth;
            }
            else
            {
                g.drawString(s, 240 - strWidth >> 1, 1, 20);
            }
        }

        if (! s.equals(label))
        {
            label = s;
            scrollX = 0;
            textWidth = strWidth;
        }
    }

    /**
     * Draw the label on a coloured bar, scrolling it if it is too wide
     */
    private void drawScrollingText(final Graphics g, final int color,
                             final int xpos, final int ypos,
                              final int w)
    {
        // A label that fits is centred on a 22 pixel bar of the given colour. A wider label is
        // held, then slid one pixel per call until its end reaches the bar's right edge, held
        // again, and restarted after textWidth - w + 60 calls. For width 300 on a 229 bar: scrollX
        // 0-31 shows offset 0, 32-101 slides to -70, and from 102 it stays at -71 until scrollX
        // passes 131 and resets.
        final int saveColor = g.getColor();

        if (textWidth <= w)
        {
            g.setColor(color);
            g.fillRect(xpos, ypos, w, 22);
            g.setColor(saveColor);
            g.drawString(label, xpos + (w - textWidth >> 1),
                         ypos, Graphics.TOP | Graphics.LEFT);
            return;
        }

        int xtra = 0;
        g.setColor(color);
        g.fillRect(xpos, ypos, w, 22);

        g.setColor(saveColor);
        if (scrollX > 30)
        {
            xtra = 30 - scrollX + 1;
            if (scrollX > 30 + textWidth - w)
                xtra = w - textWidth;
        }
        g.setClip(xpos, ypos, w, 22);
        g.drawString(label, xpos + xtra, ypos, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 240, 320);
        if (++scrollX > textWidth - w + 60)
            scrollX = 0;
    }

    /**
     * Draw the deed cards that match the filter, one column per group.
     * <P>
     * Returns the number of matching deeds.
     */
    public final int drawPropertyList(final Graphics g, final Unit player,
                                  final int filter)
    {
        // 0x64 asks for the centre, left and right arrows, and this screen uses a white
        // background. The full pass runs only when needsRepaint is set; otherwise only the title
        // bar is redrawn.
        redrawFlags |= 0x64;
        markDirty(32);
        backgroundColor = 0xffffff;

        if (needsRepaint)
        {
            Graphics gb;

            loadFonts(gb = backBuffer.getGraphics());
            gb.setColor(0xffffff);
            gb.fillRect(0, 0, 240, 320);
            gb.setColor(0);

            // Columns are recomputed on every pass, which also zeroes the per-group counters the
            // loop below relies on.
            computeColumns(player, filter);
            visibleCount = 0;

            final int rowHeight = Math.max(19, 21);

            for (int index = 0; index < 40; index++)
            {
                final Square deed = GameCanvas.getSquare(index);

                if (Square.matches(player, deed, filter))
                {
                    visibleCount++;
                    final int tableIndex = deed.getGroup();
                    // Index of the column in view for this group; a group at x 4 with offset 504
                    // gives (4 + 504 - 4) / 252 = 2.
                    final int targetColumn =
                           (scratch[20 + tableIndex] + boardOffset - 4) / 252;

                    // Only groups whose column is at least partly on screen, with x from -232 to
                    // 240, are drawn.
                    if (scratch[20 + tableIndex] >= -232 && scratch[20 + tableIndex] <= 240)
                    {
                        // A negative chosen-card index is raised by the group size, so -1 in a
                        // group of 3 becomes 2.
                        if (scratch[30 + targetColumn] < 0)
                            scratch[30 + targetColumn] += scratch[10 + tableIndex];

                        // For the centred column (x 4), the top card's name updates label without
                        // drawing.
                        if (scratch[20 + tableIndex] == 4
                            && scratch[tableIndex] == scratch[30 + targetColumn] % scratch[10 + tableIndex])
                        {
                            drawLabel(null, deed, player);
                        }

                        // The top card of a stack is the chosen index modulo the group size. Its
                        // details are drawn only for the centred column when no slide is running.
                        if (tableIndex < 10)
                        {
                            // Is this the card on top of its column?
                            if (scratch[tableIndex] == scratch[30 + targetColumn] % scratch[10 + tableIndex])
                            {
                                int cx;
                                int cy;

                                switch (deed.getType() & 0xff)
                                {
                                    case 9:
                                        cx = scratch[20 + tableIndex] + 2;
                                        cy = 20 + rowHeight + 1;
                                        break;
                                    default:
                                        cx = scratch[20 + tableIndex] + 2;
                                        cy = 20 + rowHeight + 2;
                                        break;
                                }
                                final int ch = 301 - cy - 2;

                                gb.setClip(cx, cy, 229, ch);

                                // Drawing the details also records the card's x and colour for the
                                // title bar.
                                if (!sliding && scratch[20 + tableIndex] == 4
                                    && scratch[tableIndex] == scratch[30 + targetColumn] % scratch[10 + tableIndex])
                                {
                                    highlightX = cx;
                                    drawDeedDetails(deed, targetColumn, gb, cy, cx);
                                    highlightValue = deed.getColor();
                                }

                                gb.setClip(0, 0, 240, 301);

                                // getType() exactly 9 gets a coloured header band, the owner's
                                // name, and either the hotel image or one image per house.
                                if (deed.getType() == 9)
                                {
                                    // Draw property colour
                                    gb.drawLine(scratch[20 + tableIndex], 20 + rowHeight,
                                                scratch[20 + tableIndex] + 232 - 1, 20 + rowHeight);
                                    gb.setColor(deed.getColor());
                                    gb.fillRect(scratch[20 + tableIndex] + 1, 1, 231, 20 + rowHeight);
                                    gb.setColor(0);
                                    if (deed.owner != null)
                                        gb.drawString(deed.owner.getName(),
                                                      scratch[20 + tableIndex] + 232 - 2, 20,
                                                      Graphics.TOP | Graphics.RIGHT);
                                    final int noOfDots = deed.houses;
                                    if (noOfDots == 5)
                                        gb.drawImage(loadImage(12),
                                                     scratch[20 + tableIndex] + 2, 21, 20);
                                    else
                                        for (int s = 0; s < noOfDots; s++)
                                            gb.drawImage(loadImage(11),
                                                         scratch[20 + tableIndex] + 2
                                                         + loadImage(11).getWidth() * s,
                                                         22, 20);
                                }

                                // A scroll bar appears only when the column has a positive stored
                                // content height.
                                if (scratch[50 + targetColumn] > 0)
                                    drawVScrollBar(gb, cx + 229 + 1, cy - 2, ch + 4,
                                                   scratch[40 + targetColumn] - 19,
                                                   scratch[50 + targetColumn] - 1);
                            }

                            // Stack the cards behind the top one
                            if (scratch[tableIndex]++ == 0)
                                gb.drawRect(scratch[20 + tableIndex], 0, 232, 300);
                            else
                            {
                                // The first deed of a group draws the full card outline. Each
                                // later one draws only a thin edge 2 pixels further right and 4
                                // pixels lower, so the nth edge starts at x + 232 + 2n - 4. For
                                // groups below 8 the edge also gets a 41 pixel colour strip and a
                                // short tick.
                                gb.drawRect(scratch[20 + tableIndex] + 232 + (scratch[tableIndex] * 2 - 4),
                                            scratch[tableIndex] * 4 - 4, 2,
                                            300 - (scratch[tableIndex] * 4 - 4));

                                if (deed.getGroup() < 8)
                                {
                                    gb.setColor(deed.getColor());
                                    gb.fillRect(scratch[20 + tableIndex] + 232 - 4 + scratch[tableIndex] * 2 + 1,
                                                scratch[tableIndex] * 4 - 4 + 1, 1, 41);
                                    gb.setColor(0);
                                    gb.drawLine(scratch[20 + tableIndex] + 232 - 4 + scratch[tableIndex] * 2,
                                                20 + scratch[tableIndex] * 4 - 4 + 22,
                                                scratch[20 + tableIndex] + 232 - 2 + scratch[tableIndex] * 2,
                                                20 + scratch[tableIndex] * 4 - 4 + 22);
                                }
                            }
                        }
                    }
                }
            }
            loadFonts(gb);
            needsRepaint = false;
            g.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
        // The title bar scrolls on every call, but only once the slide has stopped and at least
        // one deed matched.
        if (visibleCount != 0 && !sliding)
        {
            drawScrollingText(g, highlightValue, highlightX, 1, 229);
        }
        return visibleCount;
    }

    /**
     * Recompute the columns and reset their scroll positions
     */
    public final void updateCounts(final Square deed,
                               final Unit player,
                               final int mode)
    {
        // Rebuilds the columns, scrolls every column back to its top and restarts the statistics.
        computeColumns(player, mode);

        for (int index = 0; index < 10; index++)
            scratch[40 + index] = 0;
        stage = 0;
    }

    /**
     * Find the board index of the deed shown on top
     */
    public final int selectedProperty(final Unit player, final int mode)
    {
        // Returns 40 while sliding, or when no matching deed is the top card of the centred
        // column. Otherwise it repeats drawPropertyList' card count and returns the board index of
        // the first deed that is the chosen card of the column at x 4.
        final int boardIndex = 40;

        if (! sliding)
        {
            computeColumns(player, mode);
            for (int index = 0; index < 40; index++)
            {
                final Square deed = GameCanvas.getSquare(index);
                if (Square.matches(player, deed, mode))
                {
                    final int column = deed.getGroup();
                    final int targetColumn = (scratch[20 + column] + boardOffset - 4) / 252;

                    if (scratch[20 + column] == 4
                        && scratch[column] == scratch[targetColumn + 30] % scratch[column + 10])
                    {
                        return index;
                    }
                    scratch[column]++;
                }
            }
        }
        return boardIndex;
    }


    /**
     * Draw the menu text lines in a box with a scroll bar
     */
    public final void drawPanel(final Graphics g)
    {
        // The menu flag is set on every call, whether or not the list is redrawn. The box spans x
        // 5 to 234 and y 19 to 281, and the text is clipped one pixel inside it.
        redrawFlags |= 0x400;

        if (needsRepaint)
        {
            Graphics buf;

            loadFonts(buf = backBuffer.getGraphics());

            buf.setColor(0xffffff);
            buf.setClip(5, 19, 231, 264);
            buf.fillRect(5, 19, 230, 263);
            buf.setColor(0);
            buf.drawRect(5, 19, 229, 262);

            buf.setClip(7, 21, 223, 259);

            int drawY = 21;

            // A negative scrollLimit moves the text down by half its size, so -40 starts the
            // text at y 41. Otherwise the text scrolls up by scrollOffset.
            if (scrollLimit < 0)
                drawY -= scrollLimit >> 1;
            else
                drawY -= scrollOffset;

            for (int e = 0; e < itemCount; e++)
            {
                if (menuLines[e] != null)
                    buf.drawString(menuLines[e], 119, drawY,
                                   Graphics.TOP | Graphics.HCENTER);
                drawY += 19;
            }

            buf.setClip(0, 0, 240, 320);

            if (scrollLimit > 0)
            {
                // The bar appears only when there is something to scroll. Its total adds the 259
                // visible pixels to the scroll limit.
                drawVScrollBar(buf, 232, 19, 263, scrollOffset, scrollLimit + 259);
            }

            needsRepaint = false;
            g.drawImage(backBuffer, 0, 0, 20);
        }
    }

    /**
     * Determine if we're at the top or bottom
     */
    public final int getState()
    {
        // Returns 0 when the menu flag is off or GameCanvas.currentState is 36, 38 or 45. Otherwise it returns
        // 1 at the top, 2 in between and 3 at the end.
        final int gameStage = GameCanvas.currentState;
        int status = 0;

        if ((redrawFlags & 0x400) != 0
          && gameStage != 36
          && gameStage != 38
          && gameStage != 45)
        {
            status = scrollOffset < scrollLimit ?
                (scrollOffset == 0 ? 1 : 2) : 3;
        }

        return status;
    }

    /**
     * Reset menu scroll
     */
    public final void resetSelection()
    {
        scrollOffset = 0;
    }

    /**
     * Take the player's key and scroll the menu with it
     */
    public final int scrollByPlayerKey(final Unit player)
    {
        // Keys 48 and 53 are taken from the player before scrolling, so they are not seen again.
        final int keycode = player.getKey();

        switch (keycode)
        {
            case 48:
                player.resetIdle();
                break;

            case 53:
                player.resetIdle();
                break;

            default:
                break;
        }

        return handleKey(keycode);
    }

    /**
     * Scroll the menu text
     */
    public final int handleKey(final int keyCode)
    {
        int keyCodeF = keyCode;

        // -6 forces a repaint and is consumed. 48 scrolls down 9 pixels, up to scrollLimit; once
        // at the end, it clears the menu flag so getState reports 0, and passes the key on.
        // 53 scrolls back toward 0. A key that scrolls is returned as 0.
        switch (keyCodeF)
        {
            case -6:
                needsRepaint = true;
                keyCodeF = 0;
                break;

            case 48:
                if (scrollOffset < scrollLimit)
                {
                    scrollOffset += 9;
                    if (scrollOffset > scrollLimit)
                        scrollOffset = scrollLimit;
                    needsRepaint = true;
                    keyCodeF = 0;
                    break;
                }
                if (scrollOffset == scrollLimit)
                    redrawFlags &= ~0x400;
                break;

            case 53:
                if (scrollOffset != 0)
                {
                    scrollOffset -= 9;
                    if (scrollOffset < 0)
                        scrollOffset = 0;
                    needsRepaint = true;
                    keyCodeF = 0;
                }
                break;

            default:
                break;
        }

        return keyCodeF;
    }

    /**
     * Draw a text from the string table at the bottom of the screen
     */
    public final void drawLocalizedText(final Graphics g, final int textId,
                                   final int align, final boolean enabled,
                       final boolean direct)
    {
        // Looks up textId in GameStrings.texts and passes the text to drawTextLine.
        drawTextLine(g, GameStrings.texts[textId], align, enabled, direct);
    }

    /**
     * Draw text line at bottom of screen
     * <P>
     * The text is drawn centred (1), left (4) or right aligned, either
     * straight to the screen or through the 19 pixel high status buffer.
     */
    private void drawTextLine(final Graphics g,
                                   final String text,
                                   final int align,
                                   final boolean enabled,
                                   final boolean direct)
    {
        // Direct mode draws onto g at y 301 plus a centring offset reduced by 4; with a 15 pixel
        // font that is max(0, 2 - 4) = 0. A disabled direct call draws nothing. Align 1 centres, 4
        // aligns left, and anything else aligns right.
        if (direct)
        {
            g.setColor(0);
            if (enabled)
            {
                final int offset = Math.max(0, (19 - font.getHeight() >> 1) - 4);

                if (align == 1)
                {
                    g.drawString(text, 120, 301 + offset, Graphics.TOP | Graphics.HCENTER);
                    return;
                }
                if (align == 4)
                {
                    g.drawString(text, 1, 301 + offset, 20);
                    return;
                }
                g.drawString(text, 239, 301 + offset, Graphics.TOP | Graphics.RIGHT);
                return;
            }
        }
        else
        {
            // Buffered mode clears the 19 pixel strip to backgroundColor and draws the text in g's
            // font, centred vertically; a 15 pixel font gives (19 - 15) >> 1 = 2. It copies the
            // strip to y 301 even when disabled, which blanks the bar.
            Graphics gb;
            (gb = statusBuffer.getGraphics()).setFont(g.getFont());
            gb.setColor(backgroundColor);
            gb.fillRect(0, 0, 240, 19);
            gb.setColor(0);

            if (enabled)
            {
                final int offset = Math.max(0, 19 - font.getHeight() >> 1);
                if (align == 1)
                {
                    gb.drawString(text, 120, offset, Graphics.TOP | Graphics.HCENTER);
                }
                else if (align == 4)
                {
                    gb.drawString(text, 1, offset, 20);
                }
                else
                {
                    gb.drawString(text, 239, offset, Graphics.TOP | Graphics.RIGHT);
                }
            }
            g.drawImage(statusBuffer, 0, 301, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Show a short message for two seconds, or hide it if it is
     * already shown
     */
    public final void showNotice(final String text)
    {
        // Calling again with equal text hides the toast at once. Any other text replaces it for
        // 2000 ms.
        if (toastText != null && toastText.equals(text))
        {
            toastText = null;
            toastExpireTime = System.currentTimeMillis();
        }
        else
        {
            toastText = text;
            toastExpireTime = System.currentTimeMillis() + 2000L;
        }
        needsUpdate = true;
    }

    /**
     * Handle keys for the screen given by mode
     */
    public final int handlePlayerList(final int keyCode, final int mode,
                            final Unit player)
    {
        // Dispatches by screen: 0 and 2 are the statistics columns; 1, 3, 4 and 6 the player
        // lists; 5 and 7 the deed columns, handled by handlePropertyList with filters 3 and 1.
        int keyCodeF = keyCode;

        switch (mode)
        {
            case 0:
            case 2:
            {
                // Column slides move 63 pixels per call and stop on a 252 boundary. Setting stage
                // to 0 makes drawPlayerList recompute the statistics for the new column.
                if (sliding)
                {
                    boardOffset = slideReverse ? boardOffset - 63 : boardOffset + 63;

                    if (boardOffset % 252 == 0)
                        sliding = false;

                    needsRepaint = true;
                    stage = 0;
                    break;
                }

                // Get the column for the current view
                final int tableIndex = boardOffset / 252;
                boolean repaint;

                switch (keyCodeF)
                {
                    case 48:
                        // Scrolling down stops at the content height minus slot 60 minus 270, and
                        // a step that reaches 263 short of that is clamped. With height 600 and
                        // slot 60 at 0, scroll 329 becomes 338 and is clamped to 336.
                        if (scratch[40 + tableIndex] <
                            scratch[50 + tableIndex] - scratch[60 + tableIndex] - 270)
                        {
                            scratch[40 + tableIndex] += 9;

                            if (scratch[40 + tableIndex] >=
                                scratch[50 + tableIndex] - scratch[60 + tableIndex] - 263)
                            {
                                scratch[40 + tableIndex] = scratch[50 + tableIndex]
                                    - scratch[60 + tableIndex] - 1 - 263;
                            }
                            repaint = true;
                            break;
                        }
                        return keyCodeF;

                    case 53:
                        if (scratch[40 + tableIndex] != 0)
                        {
                            scratch[40 + tableIndex] -= 9;
                            if (scratch[40 + tableIndex] < 0)
                                scratch[40 + tableIndex] = 0;
                            repaint = true;
                            break;
                        }
                        return keyCodeF;

                    case 55:
                        // Sideways keys only start a slide and return without a repaint; later
                        // calls step it. Key 57 works only while the column is before the last of
                        // scratch[70] columns.
                        if (boardOffset > 0)
                        {
                            sliding = true;
                            slideReverse = true;
                            stage = 0;
                        }
                        return keyCodeF;

                    case 57:
                        if (tableIndex < scratch[70] - 1)
                        {
                            slideReverse = false;
                            sliding = true;
                            stage = 0;
                        }
                        return keyCodeF;

                    default:
                        return keyCodeF;
                }
                needsRepaint = repaint;
                break;
            }

            case 1:
            case 3:
            case 4:
            case 6:
                // Player-list slides move 32 pixels per call. Offsets start on multiples of 32, so
                // one call finishes the slide.
                if (menuSliding)
                {
                    scrollOffset = menuSlideBack ? scrollOffset - 32 : scrollOffset + 32;
                    if (scrollOffset % 32 == 0)
                        menuSliding = false;
                    needsRepaint = true;
                    break;
                }

                switch (keyCodeF)
                {
                    case 48:
                        // 48 moves to the next row while not on the last of scrollLimit rows; 53
                        // moves to the previous row while above the first.
                        if (scrollOffset < (scrollLimit - 1) * 32)
                        {
                            needsRepaint = true;
                            menuSliding = true;
                            menuSlideBack = false;
                            break;
                        }
                        return keyCodeF;

                    case 53:
                        if (scrollOffset > 0)
                        {
                            needsRepaint = true;
                            menuSlideBack = true;
                            menuSliding = true;
                            break;
                        }
                        return keyCodeF;

                    default:
                        return keyCodeF;
                }
                // Reached only when a slide starts.
                slideIndex = 2;
                break;

            case 5:
                keyCodeF = handlePropertyList(keyCodeF, player, 3);
                break;

            case 7:
                keyCodeF = handlePropertyList(keyCodeF, GameCanvas.listedPlayer, 1);
                break;

            default:
                break;
        }
        return keyCodeF;
    }

    /**
     * Return the player shown at the current scroll position of the
     * given screen. Can return null.
     */
    public final Unit selectedUnit(final Unit playerIn, final int direction)
    {
        Unit player = null;

        switch (direction)
        {
            case 0:
            case 2:
                if (!sliding)
                {
                    // Walks the turn order from playerIn, adding 252 for each active player
                    // passed, until the offset equals boardOffset and the walk is on an active
                    // player. Direction 0 starts at -252, so offset 0 gives the first active
                    // player after playerIn, as in drawPlayerList mode 0. Direction 2 starts at 0
                    // and gives playerIn itself. boardOffset must be a column offset the walk can
                    // reach.
                    int targetOffset = direction == 0 ? -252 : 0;

                    int playerIndex;
                    for (playerIndex = 0; (player = GameCanvas.getPlayer(playerIndex)) != playerIn; playerIndex++);

                    while (targetOffset != boardOffset || player.bankrupt)
                    {
                        if (!player.bankrupt)
                            targetOffset += 252;
                        while ((player = GameCanvas.getPlayer(playerIndex = (playerIndex + 1) % 8)) == null);
                    }
                }
                return player;

            case 1:
            case 3:
            case 4:
                if (menuSliding)
                    return player;

                // With GameCanvas.instance.nextState 12 a player with a partner gets the partner, and a computer player
                // gets its targetPlayer.
                if (GameCanvas.instance.nextState == 12 && playerIn.creditor != null)
                    return playerIn.creditor;

                if (!playerIn.isHuman())
                    return playerIn.tradeTarget;

                {
                    // Same walk with 32 pixel rows. Direction 4 starts one row back, matching mode
                    // 4's list, which begins after playerIn. The loop also goes on while it is on
                    // a bankrupt player, and overshooting is clamped back to scrollOffset.
                    int targetOffset = direction == 4 ? -32 : 0;

                    int playerIndex;
                    for (playerIndex = 0; (player = GameCanvas.getPlayer(playerIndex)) != playerIn; playerIndex++);

                    while (targetOffset != scrollOffset || player.bankrupt)
                    {
                        if (!player.bankrupt)
                            targetOffset += 32;
                        while ((player = GameCanvas.getPlayer(playerIndex = (playerIndex + 1) % 8)) == null);

                        if (targetOffset > scrollOffset)
                        {
                            targetOffset = scrollOffset;
                            continue;
                        }
                        if (targetOffset < 0)
                            targetOffset = 0;
                    }
                }
                return player;

            case 6:
                if (menuSliding)
                    return player;
                {
                    // Counts playerIn and each player after it that is not bankrupt as one 32
                    // pixel row, as drawPlayerList mode 6 lists them, and returns the player at
                    // scrollOffset.
                    int targetOffset = 0;

                    int playerIndex;
                    for (playerIndex = 0; GameCanvas.getPlayer(playerIndex) != playerIn; playerIndex++);

                    while (targetOffset != scrollOffset)
                    {
                        targetOffset += 32;
                        while (GameCanvas.getPlayer(playerIndex = (playerIndex + 1) % 8) == null
                               || GameCanvas.getPlayer(playerIndex).bankrupt);
                    }

                    return GameCanvas.getPlayer(playerIndex);
                }

            default:
                return player;
        }
    }

    /**
     * Draw the screen given by mode
     */
    public final void drawPlayerList(final Graphics g, final int mode, final Unit player)
    {
        // needsRepaint is set just above, so the block below always runs. Modes 5 and 7 draw
        // through drawPropertyList, which manages backBuffer itself; the other modes clear
        // backBuffer here and copy it at the end.
        backgroundColor = 0xffffff;

        needsRepaint = true;

        if (needsRepaint || mode == 5 || mode == 7)
        {
            Graphics gb = null;

            if (mode != 5 && mode != 7)
            {
                (gb = backBuffer.getGraphics()).setColor(0xffffff);
                gb.fillRect(0, 0, 240, 320);
                gb.setColor(0);
                loadFonts(gb);
            }

            switch (mode)
            {
                case 0:
                case 2:
                {
                    // Work out the player statistics once
                    if (!sliding && stage == 0)
                    {
                        // Statistics are computed once per column change. scratch[70] counts the
                        // columns walked, and only the column now in view has its text laid out.
                        scratch[70] = 0;

                        int playerIndex;
                        for (playerIndex = 0; GameCanvas.getPlayer(playerIndex) != player; playerIndex++);

                        Unit playerC = player;

                        if (mode == 0)
                            while ((playerC = GameCanvas.getPlayer(playerIndex = (playerIndex + 1) % 8)) == null
                                   || playerC.bankrupt);

                        do
                        {
                            if (!sliding && scratch[70] == boardOffset / 252 && !playerC.bankrupt)
                            {
                                // Worth is cash plus getValue(8) of each unmortgaged deed plus
                                // half the building cost on streets. Cash 1000 and one street with
                                // getValue(8) 200 and 3 houses at 100 gives 1000 + 200 + 150 =
                                // 1350. A hotel counts half of getValue(7) plus four houses at
                                // half price.
                                int worth = playerC.money;
                                int owned = 0;
                                int mortgaged = 0;
                                int houses = 0;
                                int hotels = 0;

                                for (int index = 0; index < 40; index++)
                                {
                                    final Square deed;
                                    if ((deed = GameCanvas.getSquare(index)).owner == playerC)
                                    {
                                        owned++;
                                        if (deed.mortgaged)
                                            mortgaged++;
                                        else
                                            worth += deed.getValue(8);

                                        if (deed.getType() == 9)
                                        {
                                            // Buildings count at half their price
                                            if (deed.houses == 5)
                                            {
                                                worth = worth + deed.getValue(7) / 2
                                                      + 4 * (deed.getValue(6) / 2);
                                                hotels++;
                                            }
                                            else
                                            {
                                                worth += deed.houses * (deed.getValue(6) / 2);
                                                houses += deed.houses;
                                            }
                                        }
                                    }
                                }

                                // The values go into GameCanvas.messageArgs for string 111.
                                // CcMain.wrapText lays that string out at width 229, and the
                                // resulting height plus 7 becomes the column's content height.
                                GameCanvas.messageArgs[0] = Square.formatMoney(playerC.money);
                                GameCanvas.messageArgs[1] = Square.formatMoney(worth);
                                GameCanvas.messageArgs[2] = String.valueOf(owned);
                                GameCanvas.messageArgs[3] = String.valueOf(mortgaged);
                                GameCanvas.messageArgs[4] = String.valueOf(houses);
                                GameCanvas.messageArgs[5] = String.valueOf(hotels);

                                final int textHeight = CcMain.wrapText(229, GameStrings.texts[111]);
                                scratch[scratch[70] + 50] = textHeight + 7;
                            }
                            scratch[70]++;
                            while ((playerC = GameCanvas.getPlayer(playerIndex = (playerIndex + 1) % 8)) == null
                                   || playerC.bankrupt);
                        }
                        while (playerC != player);

                        // Stage 1 stops the recount until a slide or reset sets it back to 0.
                        // After the loop, scratch[70] holds the number of columns.
                        stage = 1;
                    }

                    // Left and right arrows appear only when there are at least two columns.
                    if (scratch[70] > 1)
                    {
                        redrawFlags |= 0x60;
                        markDirty(1024);
                    }

                    // Columns are laid out every 252 pixels from x 4 - boardOffset. Mode 0 starts
                    // with the player after player; mode 2 starts with player itself.
                    int column = 0;
                    int boardOffsetF = 4 - boardOffset;

                    int index;
                    for (index = 0; GameCanvas.getPlayer(index) != player; index++);

                    Unit playerC = player;

                    if (mode == 0)
                        while ((playerC = GameCanvas.getPlayer(index = (index + 1) % 8)) == null || playerC.bankrupt);

                    do
                    {
                        if (boardOffsetF >= -232 && boardOffsetF <= 240 && !playerC.bankrupt)
                        {
                            gb.drawRect(boardOffsetF, 0, 232, 300);
                            gb.drawLine(boardOffsetF, 33, boardOffsetF + 232, 33);
                            gb.drawString(playerC.getName(), boardOffsetF + 4, 32,
                                          Graphics.BOTTOM | Graphics.LEFT);
                            gb.drawImage(loadImage(playerC.token), boardOffsetF + 232 - 2 - 41, 32,
                                         Graphics.BOTTOM | Graphics.LEFT);

                            // The text is drawn only when no slide is running, 19 pixels per line,
                            // shifted up by the column's slots 40 and 60.
                            if (!sliding)
                            {
                                gb.setClip(boardOffsetF + 2, 36, 229, 263);
                                int textY = 36 - scratch[column + 40] - scratch[column + 60];
                                final int textX = boardOffsetF + 114 + 1;

                                for (int r = 0; r < itemCount; r++)
                                {
                                    if (menuLines[r] != null)
                                        gb.drawString(menuLines[r], textX, textY,
                                                      Graphics.TOP | Graphics.HCENTER);
                                    textY += 19;
                                }
                                gb.setClip(0, 0, 240, 301);
                            }

                            drawVScrollBar(gb, boardOffsetF + 232 - 2, 33, 270,
                                           scratch[column + 40],
                                           scratch[column + 50] - scratch[column + 60] + 1);
                        }

                        boardOffsetF += 252;
                        column++;

                        while ((playerC = GameCanvas.getPlayer(index = (index + 1) % 8)) == null || playerC.bankrupt);
                    }
                    while (playerC != player);
                    break;
                }

                case 1:
                    drawBoard(gb, player);
                    break;

                // Mode 4 adds the centre arrow and then falls through to the shared player list.
                case 4:
                    redrawFlags |= 4;

                case 3:
                case 6:
                {
                    redrawFlags |= 0x18;
                    markDirty(64);

                    int index;
                    for (index = 0; GameCanvas.getPlayer(index) != player; index++);

                    scrollLimit = 0;
                    Unit playerC = player;
                    int row = 0;

                    // Each active player gets a 32 pixel row shifted up by scrollOffset. Mode 4
                    // starts after player, and mode 6 shows ? instead of a computer player's
                    // token. Afterwards the first screen row is outlined.
                    if (mode == 4)
                        while ((playerC = GameCanvas.getPlayer(index = (index + 1) % 8)) == null || playerC.bankrupt);

                    do
                    {
                        if (!playerC.bankrupt)
                        {
                            scrollLimit++;
                            itemY = row * 32 - scrollOffset;
                            final int textOffset = Math.max(0, 32 - font.getHeight() >> 1);
                            gb.setClip(0, 0, 240, 300);

                            if (!playerC.isHuman() && mode == 6)
                                gb.drawString("?", 2, itemY + textOffset, 20);
                            else
                                gb.drawImage(loadImage(playerC.token), 2, itemY + 16,
                                             Graphics.VCENTER | Graphics.LEFT);

                            gb.drawString(playerC.getName(), 45, itemY + textOffset, 20);
                            gb.setClip(0, 0, 240, 320);
                        }
                        row++;
                        while ((playerC = GameCanvas.getPlayer(index = (index + 1) % 8)) == null || playerC.bankrupt);
                    }
                    while (playerC != player);

                    gb.drawRect(0, 0, 239, 32);
                    break;
                }

                case 5:
                    drawPropertyList(g, player, 3);
                    break;

                case 7:
                    // When no deed matches, mode 7 clears the buffer and draws the menu lines
                    // straight onto g. They are centred vertically by (301 - h) / 2, where h is
                    // the height CcMain.showMessage returns for string 182, and label is cleared
                    // so no title shows.
                    if (drawPropertyList(g, GameCanvas.listedPlayer, 1) == 0)
                    {
                        (gb = backBuffer.getGraphics()).setColor(0xffffff);
                        gb.fillRect(0, 0, 240, 320);
                        gb.setColor(0);
                        loadFonts(gb);

                        int textY = 301 - CcMain.showMessage(182) >> 1;

                        for (int index = 0; index < itemCount; index++)
                        {
                            if (menuLines[index] != null)
                                g.drawString(menuLines[index], 121, textY,
                                             Graphics.TOP | Graphics.HCENTER);
                            textY += 19;
                        }

                        needsRepaint = false;
                        label = "";
                    }
                    break;

                default:
                    break;
            }

            if (mode != 5 && mode != 7)
            {
                needsRepaint = false;
                loadFonts(gb);
                g.drawImage(backBuffer, 0, 0, 20);
            }
        }
    }

    /**
     * Draw one side of the trade list
     */
    private void drawInfoLines(final Graphics g,
                            final int xPos,
                            final int[] items,
                            final int start)
    {
        // items holds (kind, value) pairs ending at kind 0; the left list starts at index 0 and
        // the right list at 64. Kind 1 names deed value, prefixed by text 137 when mortgaged. Kind
        // 2 is text 138, and kinds 3 and 4 are texts 136 and 128 followed by a cash amount.
        redrawFlags |= 0x200;
        markDirty(512);

        final Font savedFont = g.getFont();
        final int side = start == 0 ? 0 : 1;

        // An empty side shows text 127 and resets its scroll and sizes.
        if (items[start] == 0)
        {
            label = GameStrings.texts[127];
            textWidth = savedFont.stringWidth(label);

            drawScrollingText(g, 0xffffff, xPos, 160, 120);
            scratch[side * 2 + 5] = 0;
            scratch[side * 2 + 4] = 0;
            scratch[side * 2 + 1] = 0;
            scratch[side * 2] = 0;
        }
        else
        {
            int totalHeight = 0;
            int maxWidth = 0;    // Width of longest entry
            // Lines start 22 pixels down and are 19 apart, shifted by the side's scroll slots. The
            // widest line and the total height are stored for the scroll bars.
            final int x = xPos - scratch[side * 2];
            int y = 22 - scratch[side * 2 + 1];

            for (int k = start; items[k] != 0; k += 2)
            {
                String str = null;

                switch (items[k])
                {
                    case 1:
                    {
                        final Square deed = GameCanvas.getSquare(items[k + 1]);

                        str = new StringBuffer().append(deed.mortgaged
                                ? new StringBuffer().append(GameStrings.texts[137]).append(" ").toString()
                                : "").append(
                                deed.getLabel(start == 0 ? GameCanvas.trader : GameCanvas.tradePartner)).toString();
                        break;
                    }

                    case 2:
                        str = GameStrings.texts[138];
                        break;

                    case 3:
                        str = new StringBuffer().append(
                                GameStrings.texts[136]).append(" ").append(
                                Square.formatMoney(items[k + 1])).toString();
                        break;

                    case 4:
                        str = new StringBuffer().append(
                                GameStrings.texts[128]).append(" ").append(
                                Square.formatMoney(items[k + 1])).toString();
                        break;

                    default:
                        break;
                }

                if (str != null)
                {
                    final int strWidth = savedFont.stringWidth(str) + 2;
                    if (strWidth > maxWidth)
                        maxWidth = strWidth;
                    g.drawString(str, x, y, 20);
                    y += 19;
                    totalHeight += 19;
                }
            }

            scratch[side * 2 + 4] = maxWidth;
            scratch[side * 2 + 5] = totalHeight;
        }
    }

    /**
     * Draw the trade screen with one column per player
     */
    public final void paintTwoPlayers(final Graphics g,
                                final Unit leftPlayer,
                                    final Unit rightPlayer, final int[] tradeItems)
    {
        // scratch[70] = 0 makes the left side active, and the other side's list is drawn grey.
        // Each side is a 118 by 263 view with the name above it and the cash below.
        final boolean leftActive = scratch[70] == 0;

        if (needsRepaint)
        {
            Graphics gb;
            (gb = backBuffer.getGraphics()).setColor(0xffffff);
            gb.fillRect(0, 0, 240, 320);
            gb.setColor(0);
            loadFonts(gb);

            gb.drawLine(0, 22, 240, 22);
            gb.drawLine(120, 0, 120, 281);
            gb.drawLine(0, 281, 240, 281);

            gb.setClip(0, 0, 119, 22);
            gb.drawString(leftPlayer.getName(), 0, 0, Graphics.TOP | Graphics.LEFT);
            gb.setClip(0, 19, 117, 263);

            // The inactive side is greyed out
            if (!leftActive)
                gb.setColor(0x888888);
            drawInfoLines(gb, 1, tradeItems, 0);
            gb.setClip(0, 0, 240, 320);

            gb.drawString(Square.formatMoney(leftPlayer.money, true), 1, 282, 20);
            gb.setColor(0);

            // A bar appears only when the content is larger than the view, and only the active
            // side's horizontal bar sets arrows.
            if (scratch[5] > 263)
                drawVScrollBar(gb, 118, 19, 263, scratch[1], scratch[5] + 1);
            if (scratch[4] > 118)
                drawHScrollBar(gb, -1, 279, 118, scratch[0], scratch[4] + 1, leftActive);

            gb.setClip(121, 0, 119, 22);
            gb.drawString(rightPlayer.getName(), 121, 0, 20);
            gb.setClip(121, 19, 115, 263);

            if (leftActive)
                gb.setColor(0x888888);
            drawInfoLines(gb, 122, tradeItems, 64);
            gb.setClip(0, 0, 240, 320);

            gb.drawString(Square.formatMoney(rightPlayer.money, true), 239, 282, 24);
            gb.setColor(0);

            if (scratch[7] > 263)
                drawVScrollBar(gb, 237, 19, 263, scratch[3], scratch[7] + 1);
            if (scratch[6] > 118)
                drawHScrollBar(gb, 120, 279, 118, scratch[2], scratch[6] + 1, !leftActive);

            gb.setClip(0, 0, 240, 301);
            loadFonts(gb);

            g.drawImage(backBuffer, 0, 0, 20);
        }
    }

    /**
     * Select the active side of the trade screen, optionally resetting
     * its scroll position
     */
    public final void resetTradeList(final boolean first, final boolean reset)
    {
        // reset clears the chosen side's scroll position and content size: slots 0, 1, 4, 5 for
        // the first side, or 2, 3, 6, 7 for the second.
        if (reset)
        {
            final int column = first ? 0 : 1;
            scratch[5 + (column << 1)] =
            scratch[4 + (column << 1)] =
            scratch[1 + (column << 1)] = scratch[column << 1] = 0;
        }

        scratch[70] = first ? 0 : 1;
        needsRepaint = true;
    }

    /**
     * Return true if the first tab is active
     */
    public final boolean isFirstSide()
    {
        // Slot 70 is shared with the statistics column count, so this is meaningful only on the
        // trade screen.
        return scratch[70] == 0;
    }

    /**
     * Handle keys on the trade screen
     */
    public final void handleTabKey(final int keycode,
                               final Unit player)
    {
        final int index;
        final int value;

        switch (keycode)
        {
            case 48:
                // Scrolls the active side one pixel per key: 48 down while the scroll is within
                // content height - 256, 53 up, 55 left, and 57 right while within content width -
                // 118. Key 56 switches sides and tells Square which side is active.
                if (scratch[scratch[70] * 2 + 1] <= scratch[scratch[70] * 2 + 5] - 263 + 3 + 3 + 1)
                {
                    index = scratch[70] * 2 + 1;
                    value = scratch[index] + 1;
                    break;
                }
                return;

            case 53:
                if (scratch[scratch[70] * 2 + 1] > 0)
                {
                    index = scratch[70] * 2 + 1;
                    value = scratch[index] - 1;
                    break;
                }
                return;

            case 55:
                if (scratch[scratch[70] * 2] > 0)
                {
                    index = scratch[70] * 2;
                    value = scratch[index] - 1;
                    break;
                }
                return;

            case 56:
                scratch[70] = 1 - scratch[70];
                player.resetIdle();
                Square.setTradeMenu(scratch[70] == 0);
                needsRepaint = true;
                return;

            case 57:
                if (scratch[scratch[70] * 2] <= scratch[scratch[70] * 2 + 4] - 118)
                {
                    index = scratch[70] * 2;
                    value = scratch[index] + 1;
                    break;
                }
                return;

            default:
                return;
        }
        // Any change repaints and hides the menu.
        scratch[index] = value;
        needsRepaint = true;
        menuHidden = true;
    }

    /**
     * Display the logo and version number
     */
    public final void drawVersion(final Graphics g, final boolean clearStatus)
    {
        // Draws image 26 centred, with CcMain.version at its top-right corner, but only when the
        // image loaded. With clearStatus it also blanks the bottom bar, which needs g to be
        // non-null.
        final Image img = loadImage(26);
        backgroundColor = 0xffffff;

        if (imageCache != null && img != null)
        {
            Graphics gb;
            (gb = backBuffer.getGraphics()).setColor(0xffffff);
            gb.fillRect(0, 0, 240, 320);
            gb.drawImage(img, 120, 160, Graphics.VCENTER | Graphics.HCENTER);

            gb.setColor(0);
            gb.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                                    Font.SIZE_SMALL));
            gb.drawString(new StringBuffer().append("v").append(
                    CcMain.version).toString(),
                          120 + (img.getWidth() >> 1) - 4,
                          160 - (img.getHeight() >> 1) + 8,
                          Graphics.BOTTOM | Graphics.RIGHT);

            if (g != null)
                g.drawImage(backBuffer, 0, 0, 20);

            if (clearStatus)
            {
                Graphics gs;
                (gs = statusBuffer.getGraphics()).setColor(0xffffff);
                gs.fillRect(0, 0, 240, 19);
                g.drawImage(statusBuffer, 0, 301, Graphics.TOP | Graphics.LEFT);
            }
        }
    }


    /**
     * Mark parts of the screen as changed, unless a computer player
     * is playing
     */
    private void markDirty(final int flags)
    {
        // Flags are recorded only when there is no current player or a human plays, so computer
        // turns do not restart the arrow timer.
        final Unit player = GameCanvas.getCurrentPlayer();

        if (player == null || player.isHuman())
            dirtyFlags |= flags;
    }

    /**
     * Draw the arrows that show which keys can be used.
     * <P>
     * When the set of changed areas differs from the last one, the arrows
     * are drawn for the next 20 frames.
     */
    public final void renderFrame(final Graphics g, final boolean repaintAll)
    {
        // Draws nothing while the message bar slides. A change in dirtyFlags since the last frame
        // gives 20 frames of arrows.
        if (animating)
           return;

        if (dirtyFlags != lastDirtyFlags)
        {
            dirtyTimer = 20;
            lastDirtyFlags = dirtyFlags;
        }

        final Unit player = GameCanvas.getCurrentPlayer();

        // Arrows are drawn on a repaint-all call, or while the timer runs for a human player or no
        // player.
        if (repaintAll || dirtyTimer > 0 && (player == null || player.isHuman()))
        {
            if (dirtyTimer > 0)
                dirtyTimer--;

            // Frames of arrowImage by position: 2 is bottom centre; 1 and 3 bottom left and right;
            // 5 the centre, or the top when 0x200 is set without 4; 6 and 7 the left and right
            // edges; 4 the top; 0 just above the bottom bar.
            if ((redrawFlags & 1) != 0 && !animating)
                drawArrowStrip(g, 8, 2, 120, 310 - arrowImage.getHeight() / 2);

            if ((redrawFlags & 2) != 0)
            {
                drawArrowStrip(g, 8, 1, 2, 310 - arrowImage.getHeight() / 2);
                drawArrowStrip(g, 8, 3, 232, 310 - arrowImage.getHeight() / 2);
            }

            if (!sliding)
            {
                if ((redrawFlags & 0x204) != 0)
                    drawArrowStrip(g, 8, 5, 120, (redrawFlags & 4) != 0 ? 150 : 9);

                if ((redrawFlags & 0x20) != 0)
                    drawArrowStrip(g, 8, 6, 1, 150);

                if ((redrawFlags & 0x40) != 0)
                    drawArrowStrip(g, 8, 7, 240 - arrowImage.getHeight(), 150);

                if ((redrawFlags & 8) != 0)
                    drawArrowStrip(g, 8, 4, 120, 0);

                if ((redrawFlags & 0x10) != 0)
                    drawArrowStrip(g, 8, 0, 120, 301 - arrowImage.getHeight());

                // Ends of the vertical scroll bar
                if ((redrawFlags & 0x80) != 0)
                {
                    // The vertical bar's arrows go at its stored top and end at its stored bottom,
                    // 4 pixels left of its x.
                    drawArrowStrip(g, 8, 4, (vScrollInfo & 0x3ff) - 4,
                                   vScrollInfo >> 10 & 0x3ff);
                    drawArrowStrip(g, 8, 0, (vScrollInfo & 0x3ff) - 4,
                                   (vScrollInfo >> 20 & 0x3ff) - arrowImage.getHeight());
                }

                // Ends of the horizontal scroll bar
                if ((redrawFlags & 0x100) != 0)
                {
                    drawArrowStrip(g, 8, 6, hScrollInfo >> 10 & 0x3ff, hScrollInfo & 0x3ff);
                    drawArrowStrip(g, 8, 7, hScrollInfo >> 20 & 0x3ff, hScrollInfo & 0x3ff);
                }
            }

            // Any flag left in this frame requests a repaint. The XOR means that in a repaint-all
            // call, a value holding only the repaint-all marker does not count.
            if ((redrawFlags ^ (repaintAll ? Integer.MIN_VALUE : 0)) != 0)
                needsRepaint = true;
        }

        // Flags are reset for the next frame, keeping only the menu bit 0x400 and marking
        // repaint-all calls with the sign bit.
        redrawFlags = (repaintAll ? Integer.MIN_VALUE : 0) | redrawFlags & 0x400;
    }

    /**
     * Request both a redraw and full screen update at next re/paint
     */
    public static void requestRedraw()
    {
        // Asks for both the message box and the buffered screen to be redrawn.
        needsUpdate = true;
        needsRepaint = true;
    }

    /**
     * Draw the player's cash, the partner player and an amount
     */
    public final void drawDebtScreen(final Graphics g, final Unit player)
    {
        // Clears the screen, then draws into backBuffer the player's token, name and cash, and the
        // partner's the same way, or text 163 when there is no partner. Text 128 with
        // player.debt ends above y 109, and the buffer is then copied to g.
        g.setClip(0, 0, 240, 320);
        g.setColor(0xffffff);
        g.fillRect(0, 0, 240, 320);

        final Graphics gb = backBuffer.getGraphics();
        backgroundColor = 0xffffff;
        loadFonts(gb);
        gb.setClip(0, 0, 240, 320);
        gb.setColor(0xffffff);
        gb.fillRect(0, 0, 240, 320);

        gb.setColor(0);
        gb.drawString(player.getName(), 46, 0, 20);
        gb.drawString(Square.formatMoney(player.money), 120, 19,
                      Graphics.TOP | Graphics.HCENTER);

        gb.drawImage(loadImage(player.token), 0, 0, Graphics.TOP | Graphics.LEFT);

        if (player.creditor == null)
            gb.drawString(GameStrings.texts[163], 120, 42, Graphics.TOP | Graphics.HCENTER);
        else
        {
            gb.drawString(player.creditor.getName(), 46, 42, Graphics.TOP | Graphics.LEFT);
            gb.drawString(Square.formatMoney(player.creditor.money), 120, 61,
                          Graphics.TOP | Graphics.HCENTER);
            gb.drawImage(loadImage(player.creditor.token), 0, 42, Graphics.TOP | Graphics.LEFT);
        }

        gb.drawString(new StringBuffer().append(GameStrings.texts[128]).append(" ").
                      append(Square.formatMoney(player.debt)).toString(),
                      120, 109, Graphics.BOTTOM | Graphics.HCENTER);

        loadFonts(gb);

        g.drawImage(backBuffer, 0, 0, 20);
    }

    /**
     * Start to play the specified midi file
     */
    public static void playSound(final int fileNumber)
    {
        // Does nothing when sound is off or the canvas is suspended. Any earlier player is closed
        // first, so only one tune plays. The MIDI resource is realized, set to volume 100 when a
        // VolumeControl exists, prefetched and started. Any exception, including a bad index, ends
        // the call quietly.
        if (CcMain.soundOn && !GameCanvas.instance.paused)
        {
            try
            {
                if (midiPlayer != null)
                {
                    midiPlayer.close();
                }

                midiPlayer = Manager.createPlayer(new Object().getClass().
                    getResourceAsStream(midiFiles[fileNumber]), "audio/midi");

                midiPlayer.realize();

                VolumeControl vc;
                if ((vc = (VolumeControl) midiPlayer.getControl("VolumeControl")) != null)
                {
                    vc.setLevel(100);
                }

                midiPlayer.prefetch();

                if (midiPlayer != null && midiPlayer.getState() == Player.PREFETCHED)
                {
                    midiPlayer.start();
                }
            }
            catch (Exception e)
            {
                return;
            }
        }
    }

    /**
     * Stop the music and release the player
     */
    public static void stopSound()
    {
        // Closes the current player; the static reference is kept, so the next playSound closes it
        // again before creating a new one.
        try
        {
            if (midiPlayer != null)
            {
                midiPlayer.close();
            }
        }
        catch (Exception e)
        {
            return;
        }
    }
}
