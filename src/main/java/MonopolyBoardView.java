/*
 * Renders every screen of a board game on a 240 by 299 display and turns key presses into scroll
 * and selection state for those screens. Most drawing goes first into two off-screen images: a 240
 * by 269 board area and a 30-pixel status strip placed below it at y 269. Most areas are rebuilt
 * only while the static dirty flags are set, and are then copied to the screen. Draw methods
 * record the prompts they need in promptFlags and hintFlags, and drawHints later paints them from
 * one image strip and clears the per-frame bits. Key handlers change the scroll offsets and the
 * shared layout array and mark the board dirty, so the next draw call renders the change.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

class MonopolyBoardView {
    /**
     * Resource base names looked up by getImage, which adds a leading slash and .png. Indexes used
     * below include 11 and 12 for house and hotel, 33 plus a die value for the faces, 41 to 48 for
     * the two halves of each corner square and 52 for the prompt strip.
     */
    static final String[] IMAGE_NAMES = {"_car", "_iron", "_dog", "_wheelbarrow", "_thimble", "_cannon", "_boot",
            "_ship", "_horse", "_tophat", null, "_house", "_hotel", "_station", "_electric", "_water", "_house_lhs",
            "mini_station", "mini_electric_company", "mini_water_works", "temp", "com_chest", "chance_1", "chance_2",
            "chance_3", null, "monopoly", "super_tax", "income_tax", "dice_dot", "mini_station",
            "mini_electric_company", "mini_water_works", "dice_landed", "dice_1", "dice_2", "dice_3", "dice_4",
            "dice_5", "dice_6", "money_100", "col_free_parking_1", "col_free_parking_2", "col_go_1", "col_go_2",
            "col_go_to_jail_1", "col_go_to_jail_2", "col_in_jail_1", "col_in_jail_2", "col_text_a", "col_text_b",
            "col_text_c", "prompts"};
    /**
     * One MIDI player shared by all instances. playMusic closes it before creating the next one,
     * and currentTrack records which MUSIC_FILES entry it holds, with -1 meaning none.
     */
    static javax.microedition.media.Player musicPlayer = null;
    static int currentTrack = -1;
    static final String[] MUSIC_FILES = {"/a.mid", "/b.mid", "/c.mid", "/d.mid", "/e.mid", "/f.mid", "/g.mid",
            "/h.mid", "/i.mid", "/j.mid", "/k.mid", "/l.mid", "/m.mid", "/n.mid", "/o.mid"};
    /**
     * Set by every applyFont call and read by drawTitle and drawRentRows to measure text, so
     * applyFont must have run before either of them.
     */
    static Font font;
    public Random random;
    /**
     * Off-screen 240 by 269 image of the board area. Most draw methods repaint it only while
     * boardDirty is set and otherwise just copy it to the screen.
     */
    Image boardBuffer;
    /**
     * 30-pixel strip that is always copied to y 269, directly below the board area.
     */
    Image statusBuffer;
    Image[] images;
    Image promptImage;
    /**
     * Title text, scrolled by drawScrollingText when it is wider than its band. drawTitle restarts
     * the scroll whenever this text changes.
     */
    String scrollText;
    String[] lines;
    String message;
    String[] messages;
    public long messageExpiry;
    /**
     * Left edge of the centred card's detail area, remembered so the card title can scroll over it
     * on calls that do not rebuild the buffer.
     */
    int scrollTextX;
    int scrollTextColor;
    int scrollTextWidth;
    /**
     * A call counter rather than a pixel offset. drawScrollingText holds the text still for the
     * first 30 calls, then moves it one pixel per call.
     */
    int scrollTextOffset;
    int lineCount;
    /**
     * Hint bits gathered by addHint. drawHints restarts its 20-call display timer whenever this
     * set differs from previousHintFlags.
     */
    int hintFlags;
    int previousHintFlags;
    int hintTimer;
    int statusColor;
    /**
     * x, top arrow y and bottom arrow y of the last vertical scroll bar, packed into bits 0 to 7,
     * 8 to 15 and 16 to 23 for drawHints.
     */
    int verticalBarPosition;
    int horizontalBarPosition;
    /**
     * Bits naming the prompts the current frame needs. Draw methods set them, and drawHints paints
     * and then clears them, keeping only 0x400 (the text panel) and using the sign bit to record a
     * forced draw.
     */
    int promptFlags;
    /**
     * In the text panel, how far the text can scroll, negative when the text is shorter than the
     * panel. In the player lists, the number of rows drawn.
     */
    int scrollLimit;
    /**
     * Pixel offset of the text panel or of the player lists; in the lists it moves in rows of 32.
     */
    int listScroll;
    /**
     * At 0, drawScreen recomputes the text heights of the summary pages on screens 0 and 2;
     * drawScreen sets it to 1 once they are measured.
     */
    int layoutState;
    int playerPosition;
    /**
     * Horizontal view offset in pixels: along the 3040-pixel board track in drawBoard, and in
     * 252-pixel pages on the card and summary screens.
     */
    int boardScroll;
    /**
     * Pixel offset of the sliding status message, changed by 30 per handleMessageKey call.
     * Negative values slide toward the next message, positive ones toward the previous one.
     */
    int slideOffset;
    int messageCount;
    int messageIndex;
    int[] messageIds;
    /**
     * Shared table of 71 ints whose meaning depends on the screen. On property cards, 0 to 9 count
     * the cards drawn per group, 10 to 19 hold group totals, 20 to 29 page x positions, 30 to 39
     * the chosen card per page, 40 to 49 the detail scroll per page and 50 to 59 the detail height
     * per page. Screens 0 and 2 also read 60 to 69 and keep the page count in 70. On the trade
     * screen, 0 to 7 hold each column's offsets and size, and 70 the active side.
     */
    int[] layout;
    /**
     * Frames left in a status message slide. It is set to 8 so that a slide covers 240 pixels at
     * 30 per frame.
     */
    int animationSteps;
    boolean listScrolling;
    boolean listScrollingUp;
    boolean slideForward;
    boolean scrollingBack;
    boolean scrolling;
    boolean sliding;
    /**
     * Static, so every instance and every invalidate call share one pair of redraw flags.
     */
    static boolean statusDirty;
    static boolean boardDirty;
    public static StringBuffer textBuffer;
    /**
     * Number of properties counted by the last full drawPropertyCards pass. It keeps its value on
     * calls that only copy the buffer.
     */
    public static int propertyCount;
    /**
     * Cleared whenever drawMessages paints a message from the list.
     */
    static boolean messagePending = false;

    /**
     * Allocates the two off-screen images, an image cache with one slot per IMAGE_NAMES entry (53)
     * and the message and layout arrays. It then marks both areas dirty and loads the prompt
     * strip, index 52. Any exception here is swallowed, which leaves the fields after the failing
     * step unset.
     */
    public MonopolyBoardView() {
        try {
            boardBuffer = Image.createImage(240, 269);
            statusBuffer = Image.createImage(240, 30);
            images = new Image[53];
            boardDirty = true;
            statusDirty = true;
            layoutState = 0;
            message = null;
            scrollText = "";
            messages = new String[12];
            messageIds = new int[12];
            lines = new String[50];
            layout = new int[71];
            textBuffer = new StringBuffer();
            if (promptImage == null) {
                promptImage = getImage(52);
            }
        } catch (Exception e) {}
    }

    /**
     * Returns -1 while a slide is in progress; otherwise returns the id stored with the message
     * being shown.
     */
    int getSelectedMessageId() {
        return sliding ? -1 : messageIds[messageIndex];
    }

    /**
     * Searches for id one entry at a time. When id is absent the index stops at messageCount and
     * the modulo wraps it to 0, so the first message is shown. Any slide is cancelled.
     */
    void selectMessage(int id) {
        messageIndex = 0;
        while (messageIndex < messageCount && messageIds[messageIndex] != id) {
            messageIndex++;
        }
        messageIndex %= messageCount;
        sliding = false;
    }

    void setClip(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    /**
     * Seeds the generator from the clock on first use and returns the magnitude of nextInt.
     */
    int nextRandom() {
        if (random == null) {
            random = new Random(System.currentTimeMillis());
        }
        int value = random.nextInt();
        return value >= 0 ? value : -value;
    }

    /**
     * Loads /name.png on first request and caches it. A failed load stores null, so the load is
     * tried again on the next request for that index.
     */
    Image getImage(int index) {
        if (images[index] != null) {
            return images[index];
        }
        Image image = null;
        try {
            image = Image.createImage(new StringBuffer().append("/").append(IMAGE_NAMES[index]).append(".png").toString());
        } catch (Exception e) {}
        images[index] = image;
        return image;
    }

    /**
     * Empties all 12 message slots and stops any slide, then marks both areas for repainting.
     */
    void clearMessages() {
        for (int i = 0; i < 12; i++) {
            messages[i] = null;
            messageIds[i] = 0;
        }
        messageCount = 0;
        messageIndex = 0;
        slideOffset = 0;
        sliding = false;
        boardDirty = true;
        statusDirty = true;
    }

    /**
     * Only type 9 squares (the low byte of getType) get a strip: an outline plus a fill in the
     * square's colour one pixel inside it. Other types draw nothing. The colour is always left
     * black for the caller.
     */
    void drawSquareEdge(Piece square, Graphics graphics, int x, int y, int width, int height) {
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
     * Draws the whole board shrunk to fit, with a colour strip beside each type-9 square, the
     * active players' names in the centre and a small marker per player. The player that
     * getSelectedPlayer returns for screen 1 gets a solid marker drawn after the others.
     */
    void drawMiniBoard(Graphics graphics, Player player) {
        // Bits 0x08 and 0x10 ask drawHints for prompt frames 4 and 0 at the top and bottom centre.
        promptFlags = 24;
        addHint(128);
        int size = 24;
        int cellWidth;
        int cellHeight;
        int innerX;
        int innerY;
        int innerWidth;
        int innerHeight;
        int boardWidth;
        int boardHeight;
        int offsetX;
        int offsetY;
        int stripSize;
        // shrink the cells until the whole board fits on screen
        do {
            // The board is 11 cells across. Size 24 gives 264 pixels, 23 gives 253, 22 gives 242
            // and 21 gives 231, which fits. That leaves cellWidth 21, offsets 4 and 34, and strips
            // 5 pixels thick.
            cellWidth = size;
            cellHeight = size;
            innerX = cellWidth + 1;
            innerY = cellHeight + 1;
            innerWidth = cellWidth * 9;
            innerHeight = cellHeight * 9;
            boardWidth = cellHeight * 2 + innerWidth;
            boardHeight = cellHeight * 2 + innerHeight;
            // Centres the board on the full 299-pixel screen height, while the fit test uses the
            // 269-pixel board area.
            offsetX = (240 - boardWidth) / 2;
            offsetY = (299 - boardHeight) / 2;
            stripSize = cellWidth / 4;
            size--;
        } while (boardWidth > 240 || boardHeight > 269);
        graphics.setColor(11558912);
        graphics.fillRect(0, 0, 240, 269);
        graphics.translate(offsetX, offsetY);
        graphics.setClip(0, 0, cellHeight * 2 + innerWidth, cellHeight * 2 + innerHeight);
        graphics.setColor(11595952);
        graphics.fillRect(0, 0, boardWidth, boardHeight);
        graphics.setColor(0);
        graphics.drawRect(innerX, innerY, innerWidth, innerHeight);
        // Each pass draws one grid line in each direction and the strip of one square on each
        // side. The top row runs from 21 to 30 left to right, the bottom row from 9 down to 0, the
        // left column from 19 down to 10, and the right column from 31 to 39 and then 0.
        for (int cell = 0; cell < 10; cell++) {
            int line = cell + 1;
            graphics.drawLine(0, line * cellWidth + 1, 240, line * cellWidth + 1);
            graphics.drawLine(line * cellHeight + 1, 0, line * cellHeight + 1, 299);
            drawSquareEdge(GameCanvas.squares[21 + cell], graphics, cellWidth + cell * cellWidth + 1,
                    cellHeight + 1 - stripSize, cellWidth, stripSize);
            drawSquareEdge(GameCanvas.squares[9 - cell], graphics, cellWidth + cell * cellWidth + 1,
                    innerHeight + innerY, cellWidth, stripSize);
            drawSquareEdge(GameCanvas.squares[19 - cell], graphics, cellHeight - stripSize + 1,
                    cell * cellWidth + innerY, stripSize, cellWidth);
            drawSquareEdge(GameCanvas.squares[(31 + cell) % 40], graphics, innerWidth + innerX,
                    cell * cellWidth + innerY, stripSize, cellWidth);
        }
        Player listed = player;
        int index;
        // Finds player's slot among the 8 slots. The lists below start from it and walk the slots
        // in a cycle, skipping empty and out slots, until they come back to it.
        for (index = 0; GameCanvas.instance.getPlayer(index) != player; index++) {}
        graphics.setClip(innerX, innerY, innerWidth, innerHeight);
        graphics.setColor(16777215);
        graphics.fillRect(innerX + 1, innerY, innerWidth - 1, innerHeight);
        graphics.setColor(0);
        graphics.drawRect(innerX, innerY, innerWidth, 32);
        // Rows are 32 pixels high, and listScroll (set in steps of 32) moves the list up by whole
        // rows.
        int rowY = innerY - 32 * 0 - listScroll;
        do {
            graphics.drawImage(getImage(listed.getIconIndex()), innerX, rowY, 20);
            graphics.drawString(listed.getName(), innerX + 32, rowY, 20);
            rowY += 32;
            do {
                index = (index + 1) % 8;
                listed = GameCanvas.instance.getPlayer(index);
            } while (listed == null || listed.isOut());
        } while (listed != player);
        Player marker = player;
        graphics.setClip(0, 0, 240, 299);
        int selectedX = -1;
        int selectedY = 0;
        do {
            if (!marker.isOut()) {
                int square = marker.getSquare();
                int markerX = 0;
                int markerY = 0;
                // Squares not on a corner sit along one of the four edges. Square 41 is handled as
                // a corner, and because 41 / 10 is 4 it shares the position of square 10.
                if (square % 10 != 0 && square != 41) {
                    if (square < 10) {
                        markerX = cellHeight + (9 - square) * cellWidth + 3;
                        markerY = innerHeight + innerY;
                    } else if (square < 20) {
                        markerX = cellWidth / 2;
                        markerY = cellHeight + (19 - square) * cellWidth + 4;
                    } else if (square < 30) {
                        markerX = cellHeight + (square - 21) * cellWidth + 3;
                        markerY = cellHeight / 2;
                    } else {
                        markerX = innerX + innerWidth;
                        markerY = cellHeight + (square - 31) * cellWidth + 4;
                    }
                } else {
                    switch (square / 10) {
                        case 0:
                            markerX = innerX + innerWidth;
                            markerY = innerY + innerHeight;
                            break;
                        case 1:
                        case 4:
                            markerX = cellHeight / 2;
                            markerY = cellHeight / 2;
                            break;
                        case 2:
                            markerX = cellHeight / 2;
                            markerY = cellWidth * 10;
                            break;
                        case 3:
                            markerX = innerX + innerWidth;
                            markerY = cellWidth * 10;
                            break;
                        default:
                            break;
                    }
                }
                // The selected player's marker is only remembered here. Once found, it is drawn as
                // a plain black 5-pixel square on every later pass, so it ends up over the markers
                // drawn after it.
                if (marker == getSelectedPlayer(player, 1)) {
                    selectedX = markerX;
                    selectedY = markerY;
                } else {
                    graphics.setColor(11595952);
                    graphics.fillRect(markerX, markerY, 5, 5);
                    graphics.setColor(0);
                    graphics.fillRect(markerX + 1, markerY + 1, 3, 3);
                }
            }
            if (selectedX != -1) {
                graphics.fillRect(selectedX, selectedY, 5, 5);
            }
            do {
                index = (index + 1) % 8;
                marker = GameCanvas.instance.getPlayer(index);
            } while (marker == null || marker.isOut());
        } while (marker != player);
        graphics.translate(0, 0);
    }

    /**
     * Appends a string from Texts.strings together with the caller's id. The arrays hold 12
     * entries, so a list holds at most 12 messages.
     */
    void addMessage(int textId, int id) {
        // a negative text id starts a new list of messages
        if (textId < 0) {
            textId = -textId;
            clearMessages();
        }
        messages[messageCount] = Texts.strings[textId];
        messageIds[messageCount++] = id;
        statusDirty = true;
    }

    /**
     * Human players get the message bar. For other players, a white bar shows strings 179 and 180
     * in turn each second, chosen by bit 0 of the seconds count.
     */
    void drawStatusBar(Graphics graphics, Player player) {
        if (player.isHuman()) {
            drawMessages(graphics);
        } else {
            graphics.setColor(16777215);
            graphics.fillRect(0, 269, 240, 30);
            graphics.setColor(0);
            graphics.drawString(Texts.strings[(System.currentTimeMillis() / 1000L & 1L) == 0L ? 179 : 180], 120, 269,
                    17);
        }
    }

    /**
     * Repaints the status image only while statusDirty is set, showing a transient message in
     * place of the list, and copies the image to y 269 on every call. Text is anchored top-centre
     * at 30 minus the font height, so its bottom meets the bar's bottom edge.
     */
    void drawMessages(Graphics graphics) {
        promptFlags |= 1;
        addHint(8);
        graphics.setClip(0, 0, 240, 299);
        int top = 0;
        if (statusDirty) {
            Graphics status = statusBuffer.getGraphics();
            applyFont(status, true);
            status.setColor(statusColor);
            status.fillRect(0, top, 240, 30);
            status.setColor(0);
            int textY = 30 - status.getFont().getHeight();
            if (message != null) {
                status.drawString(message, 120, textY, 17);
            } else if (messages[messageIndex] != null) {
                messagePending = false;
                status.drawString(messages[messageIndex], 120 + slideOffset, textY, 17);
                // During a slide, the neighbouring message is drawn one bar width (240) away,
                // wrapping around the list. The previous message goes at slideOffset minus 120 and
                // the next at slideOffset plus 360. Example: slideOffset -90 puts the current
                // text's centre at 30 and the next one's at 270.
                if (slideOffset != 0) {
                    if (slideOffset > 0) {
                        int previous = messageIndex != 0 ? messageIndex : messageCount;
                        status.drawString(messages[previous - 1], slideOffset - 120, textY, 17);
                    } else {
                        int next = messageIndex != messageCount - 1 ? messageIndex + 1 : 0;
                        status.drawString(messages[next], slideOffset + 360, textY, 17);
                    }
                }
            }
        }
        graphics.drawImage(statusBuffer, 0, 269, 20);
        // The two arrows blink every 500 milliseconds, using frames 8 and 9 of the 7-pixel prompt
        // strip at the bar's left and right edges, centred on y 284.
        if (!sliding && messageCount > 1) {
            promptFlags |= 2;
            addHint(4);
            if ((System.currentTimeMillis() / 500L & 1L) == 0L) {
                drawPrompt(graphics, 7, 8, 0, 284 - promptImage.getHeight() / 2);
                drawPrompt(graphics, 7, 9, 233, 284 - promptImage.getHeight() / 2);
            }
        }
    }

    /**
     * Advances the message state by one step and returns the key, or 0 when the key started a
     * slide. A transient message blocks slides until it expires, and a slide already running
     * ignores the key.
     */
    int handleMessageKey(int key) {
        if (listScrolling) {
            return key;
        }
        if (message != null) {
            if (messageExpiry < System.currentTimeMillis()) {
                message = null;
                statusDirty = true;
            }
        } else if (sliding) {
            if (slideForward) {
                slideOffset -= 30;
            } else {
                slideOffset += 30;
            }
            if (animationSteps <= 0) {
                slideOffset = 0;
                sliding = false;
                if (slideForward) {
                    messageIndex = messageIndex != messageCount - 1 ? messageIndex + 1 : 0;
                } else {
                    messageIndex = (messageIndex != 0 ? messageIndex : messageCount) - 1;
                }
            }
            animationSteps--;
            statusDirty = true;
        } else {
            // 51 and 49 match the MIDP key codes for the 3 and 1 digit keys, and 5 and 2 the
            // Canvas game actions RIGHT and LEFT. animationSteps goes back to 8 here even when no
            // slide starts.
            if (messageCount > 1) {
                if (key == 51 || key == 5) {
                    sliding = true;
                    slideForward = true;
                    key = 0;
                }
                if (key == 49 || key == 2) {
                    slideForward = false;
                    sliding = true;
                    key = 0;
                }
                animationSteps = 8;
            }
            // 50 (the 2 key) and 8 (the FIRE game action) both come back as 50, after the piece
            // selection has been cleared.
            if (key == 50 || key == 8) {
                key = 50;
                Piece.resetSelection();
            }
        }
        return key;
    }

    /**
     * Maps a track position to a square number. Each side is 760 pixels holding 10 squares 76
     * wide, and a negative input is first raised by one lap of 3040. Example: 1000 passes one side
     * (square 10, remainder 240), and the remainder adds 1 + 164 / 76 = 3, giving square 13. Any
     * remainder of 76 or less stays on the side's first square.
     */
    int squareAt(int position) {
        if (position < 0) {
            position += 3040;
        }
        int square = 0;
        while (position > 760) {
            position -= 760;
            square += 10;
        }
        if (position > 76) {
            square += 1 + (position - 76) / 76;
        }
        return square;
    }

    /**
     * Jumps a list to a row (32 pixels each, screens 1 and 3) or to a summary page (252 pixels
     * each, screen 2). Other screens are left alone.
     */
    void setScroll(int index, int screen) {
        switch (screen) {
            case 1:
            case 3:
                listScroll = 32 * index;
                break;
            case 2:
                boardScroll = 252 * index;
                break;
            default:
                break;
        }
    }

    /**
     * -1 sets the scroll to 0 but keeps layoutState. 0 also forces the summary heights to be
     * measured again. Any other value becomes the scroll as given. The per-page detail offsets and
     * the trade columns' offsets and sizes are cleared as well.
     */
    void resetBoardScroll(int value) {
        if (value == 0) {
            layoutState = 0;
        }
        boardScroll = value == -1 ? 0 : value;
        boardDirty = true;
        for (int i = 0; i < 10; i++) {
            layout[i + 40] = 0;
        }
        layout[0] = layout[1] = layout[4] = layout[5] = layout[2] = layout[3] = layout[6] = layout[7] = 0;
    }

    /**
     * promptImage is a horizontal strip of frames, each frameWidth wide. Clipping to one frame and
     * shifting the image left by frame times frameWidth shows that frame at x. The clip is left
     * set, so later drawing on the same Graphics must reset it.
     */
    void drawPrompt(Graphics graphics, int frameWidth, int frame, int x, int y) {
        graphics.setClip(x, y, frameWidth, promptImage.getHeight());
        graphics.drawImage(promptImage, x - frame * frameWidth, y, 20);
    }

    /**
     * Draws a side-on strip of the board around the player, one 76-pixel card per square on the
     * side in view, with the tokens of all active players. The strip is rebuilt only while
     * boardDirty is set, but the title scrolls on every call.
     */
    void drawBoard(Graphics graphics, Player player) {
        statusColor = 11558912;
        if (boardDirty) {
            // 0x64 sets bits 0x04, 0x20 and 0x40, which drawHints turns into prompt frames 5, 6
            // and 7 at the middle height of the board area.
            promptFlags |= 0x64;
            addHint(16);
            Graphics buffer = boardBuffer.getGraphics();
            applyFont(buffer, true);
            buffer.setColor(11558912);
            buffer.fillRect(0, 0, 240, 299);
            buffer.setColor(0);
            if (player.getSquare() == 41) {
                int jailSquare = 10;
            }
            playerPosition = player.getPosition();
            // viewPosition is the track position at the left screen edge. The player sits at x
            // 120, and a screen x equals viewPosition minus a track position, so higher positions
            // lie further left. columnX is then the left edge of that square's card, at or left of
            // x 0.
            int viewPosition = (playerPosition + 120 + boardScroll) % 3040;
            int square = squareAt(viewPosition);
            int columnX = viewPosition - ((square + 1) * 76 + (square / 10 + 1) * 0);
            // side is the board side, 0 to 3, of the square half a card before the view centre.
            // The modulo can give a negative value, which squareAt folds back onto the track.
            int side = squareAt((playerPosition + boardScroll - 38) % 3040) / 10;
            int cardTop = 77;
            int centerY = 134;
            // Cards are laid left to right with square numbers falling, wrapping from 0 to 39,
            // until the screen width is filled.
            while (columnX < 240) {
                Piece piece = GameCanvas.getPiece(square);
                int type = piece.getType() & 0xff;
                // Only squares on the side in view are drawn, plus the corner that starts the next
                // side. For side 1 that means squares 10 to 19 and, since (20 + 30) % 40 / 10 is
                // 1, corner 20.
                if (square / 10 == side || square % 10 == 0 && (square + 30) % 40 / 10 == side) {
                    int subtype = piece.getType() >> 8;
                    int imageIndex = -1;
                    buffer.setColor(11595952);
                    buffer.fillRect(columnX, 0, 76, cardTop + 114);
                    buffer.setColor(0);
                    buffer.drawRect(columnX, cardTop, 76, 114);
                    // The low byte of getType picks the card art and the high byte a variant.
                    // Types 0 to 3 are corners, drawn from the first-half images 43, 45, 41 and
                    // 47. Type 9 cards get a colour band with houses instead of a bottom image.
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
                            imageIndex = 22 + subtype;
                            break;
                        case 5:
                            imageIndex = 21;
                            break;
                        case 6:
                            imageIndex = 27 + subtype;
                            break;
                        case 7:
                            imageIndex = 13;
                            break;
                        case 8:
                            imageIndex = 14 + subtype;
                            break;
                        case 9:
                            {
                                buffer.setColor(piece.getColor());
                                buffer.fillRect(columnX, cardTop, 76, 22);
                                buffer.setColor(0);
                                buffer.drawRect(columnX, cardTop, 76, 22);
                                int houses = piece.getHouses();
                                // Five houses means a hotel: one hotel image stands in for the
                                // houses, and the break leaves the switch at once.
                                if (houses == 5) {
                                    buffer.drawImage(getImage(12), columnX + 38, cardTop + 22 - 1, 36);
                                    break;
                                }
                                // After an end-piece image 16 at the card's left, each house image
                                // overlaps the previous one by one pixel.
                                if (houses > 0) {
                                    buffer.drawImage(getImage(16), columnX + 1, cardTop + 22 - 1, 36);
                                }
                                for (int house = 0; house < houses; house++) {
                                    buffer.drawImage(getImage(11), columnX + (getImage(11).getWidth() - 1) * house + 2,
                                            cardTop + 22 - 1, 36);
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    // Types above 3 get their bottom image anchored bottom-centre (33), except
                    // type 6 variant 1, which is centred (3) 14 pixels above the card bottom. The
                    // square's own image then goes at the top, below the 22-pixel colour band on
                    // type 9 cards.
                    if (type > 3) {
                        if (imageIndex != -1) {
                            if (type == 6 && subtype == 1) {
                                buffer.drawImage(getImage(imageIndex), columnX + 38, cardTop + 114 - 14, 3);
                            } else {
                                buffer.drawImage(getImage(imageIndex), columnX + 38, cardTop + 114 - 4, 33);
                            }
                        }
                        buffer.drawImage(getImage(piece.getImageIndex()), columnX + 38,
                                cardTop + (type == 9 ? 25 : 3), 17);
                    } else if (imageIndex != -1) {
                        // corner squares are drawn in two halves across the side boundary
                        buffer.setColor(11558912);
                        // A corner that is not on the side in view is drawn as its second half
                        // using the next image index, and the area to its left is cleared to the
                        // background. Otherwise the area to its right is cleared. Images 45 and 46
                        // are then swapped, so that corner uses its two halves the other way
                        // round.
                        if (square / 10 != side) {
                            imageIndex++;
                            if (columnX > 0) {
                                buffer.fillRect(0, cardTop, columnX, cardTop + 114 - 30);
                            }
                        } else if (columnX + 76 < 240) {
                            buffer.fillRect(columnX + 76, cardTop, 240 - (columnX + 76), cardTop + 114 - 30);
                        }
                        buffer.setColor(0);
                        int cornerImage = imageIndex;
                        if (imageIndex == 46) {
                            cornerImage = 45;
                        } else if (imageIndex == 45) {
                            cornerImage = 46;
                        }
                        buffer.drawImage(getImage(cornerImage), columnX + 38, centerY, 3);
                    }
                }
                // Corner cards advance 75 pixels rather than 76, so the next card shares the
                // corner card's right border.
                columnX += type > 3 ? 76 : 75;
                if (--square < 0) {
                    square = 39;
                }
            }
            // The title names the square under the view centre, 120 pixels right of the left edge.
            Piece titleSquare = GameCanvas.getPiece(squareAt(viewPosition - 120));
            buffer.setColor(11595952);
            buffer.fillRect(0, 0, 240, 30);
            buffer.setColor(0);
            drawTitle(buffer, titleSquare, player);
            // Other players are visited in turn order, from the one after player back round to
            // player. The current player's token, drawn last, therefore lies on top.
            Player other = GameCanvas.nextPlayer(player);
            do {
                if (!other.isOut()) {
                    // Tokens on the jail square are placed by jail state: jailed ones higher, at y
                    // 158 and one pixel right, and visiting ones at y 190. Each earlier token with
                    // the same state and position shifts this one 16 pixels right.
                    if (other.getPosition() == GameCanvas.getSquarePosition(10)) {
                        int stacked = 0;
                        for (Player before = GameCanvas.nextPlayer(player); before != other;
                                before = GameCanvas.nextPlayer(before)) {
                            if (before.isInJail() == other.isInJail() && before.getPosition() == other.getPosition()) {
                                stacked++;
                            }
                        }
                        // A token's x is 120 plus the player's position minus its own, plus the
                        // scroll, so tokens further along the track lie to the left. Adding a lap
                        // when x is below -760, and then wrapOffset, bring it into the window
                        // around the screen.
                        int tokenX = player.getPosition() - other.getPosition() + boardScroll + stacked * 16 + 134;
                        if (tokenX < -760) {
                            tokenX += 3040;
                        }
                        buffer.drawImage(getImage(other.getIconIndex()), wrapOffset(tokenX + (other.isInJail() ? 1 : 0)),
                                other.isInJail() ? 158 : 190, 33);
                    } else if (other.getSquare() % 10 == 0 || other.getSquare() / 10 == side
                            || other.getSquare() == 41) {
                        int stacked = 0;
                        for (Player before = GameCanvas.nextPlayer(player); before != other;
                                before = GameCanvas.nextPlayer(before)) {
                            if (before.getPosition() == other.getPosition()) {
                                stacked++;
                            }
                        }
                        // Other visible tokens sit in pairs 13 pixels apart, each further pair 8
                        // pixels higher. The fourth token on a square (stacked 3) therefore goes
                        // 13 pixels right and up to y 150.
                        int tokenX = player.getPosition() - other.getPosition() + boardScroll + stacked % 2 * 13 + 120;
                        if (tokenX < -760) {
                            tokenX += 3040;
                        }
                        buffer.drawImage(getImage(other.getIconIndex()), wrapOffset(tokenX), 158 - stacked / 2 * 8, 3);
                    }
                }
                other = GameCanvas.nextPlayer(other);
            } while (other != player);
            // The current player's token is drawn only when the square at its x (the view centre)
            // is on the side in view or is a corner.
            int playerSquare = squareAt((playerPosition + boardScroll) % 3040);
            if (playerSquare % 10 == 0 || playerSquare / 10 == side) {
                buffer.drawImage(getImage(player.getIconIndex()), wrapOffset(boardScroll + 120), 190, 33);
            }
            boardDirty = false;
            applyFont(buffer, false);
            graphics.drawImage(boardBuffer, 0, 0, 20);
        }
        // Runs on every call, dirty or not, so a title wider than the screen keeps scrolling.
        drawScrollingTitle(graphics, 11595952);
    }

    /**
     * While scrolling, each call moves the view at most 126 pixels, one pixel at a time, and stops
     * once the view centre reaches the middle of a square. Key 55 starts a forward scroll, 57 a
     * backward one, and 56 snaps the view back to the player.
     */
    int handleBoardKey(int key) {
        if (scrolling) {
            for (int step = 0; step < 126; step++) {
                if (scrollingBack) {
                    // Backward steps wrap below 0 by one lap. Forward steps are not wrapped here,
                    // because drawBoard reduces the sum modulo 3040 or through wrapOffset.
                    if (--boardScroll < 0) {
                        boardScroll += 3040;
                    }
                } else {
                    boardScroll++;
                }
                // Example: from position 38, the middle of square 0 ((0 + 1) * 76 - 38), forward
                // steps reach 114, the middle of square 1, after 76 steps within one call.
                int position = (playerPosition + boardScroll) % 3040;
                int square = squareAt(position);
                // stop once the view is centred on a square
                if (position == (square + 1) * 76 + (square / 10 + 1) * 0 - (square % 10 == 0 ? 76 : 76) / 2) {
                    scrolling = false;
                    break;
                }
            }
            boardDirty = true;
            return key;
        }
        switch (key) {
            case 55:
                scrollingBack = false;
                scrolling = true;
                boardDirty = true;
                break;
            case 56:
                boardScroll = 0;
                boardDirty = true;
                break;
            case 57:
                scrolling = true;
                scrollingBack = true;
                boardDirty = true;
                break;
            default:
                break;
        }
        return key;
    }

    /**
     * Folds an x offset into a window one lap wide around zero. Values above 3040 are reduced
     * modulo 3040, and values above 1520 lose one lap, so 3000 becomes -40 while 500 stays 500.
     */
    int wrapOffset(int position) {
        if (position > 3040) {
            position %= 3040;
        }
        if (position > 1520) {
            position -= 3040;
        }
        return position;
    }

    /**
     * Clears the whole 299-pixel screen and draws two die faces from images 34 to 39 (33 plus the
     * value 1 to 6), centred at x 60 and 180. It then puts string 61, or for a double when
     * showDouble is set string 68, at the top of the status area.
     */
    void drawDice(Graphics graphics, int first, int second, boolean prompt, boolean showDouble) {
        statusColor = 11558912;
        graphics.setColor(11558912);
        graphics.fillRect(0, 0, 240, 299);
        graphics.setColor(0);
        int quarter = 60;
        graphics.drawImage(getImage(33 + first), quarter, 134, 3);
        graphics.drawImage(getImage(33 + second), quarter * 3, 134, 3);
        if (prompt) {
            graphics.drawString(Texts.strings[61], 120, 269, 17);
        } else if (showDouble && first == second) {
            graphics.drawString(Texts.strings[68], 120, 269, 17);
        }
    }

    /**
     * Selects the monospace, plain, medium font (Font.getFont(32, 0, 0) in MIDP constants)
     * whatever begin is, and stores it in the static font.
     */
    void applyFont(Graphics graphics, boolean begin) {
        Font monospaceFont = Font.getFont(32, 0, 0);
        font = monospaceFont;
        graphics.setFont(monospaceFont);
    }

    /**
     * Returns the boardScroll of the last card page. Distinct groups among the player's filtered
     * squares are counted through a bitmask, starting from -1, and each page is 252 pixels. Three
     * groups give 504. No matching squares give -252, so a forward scroll cannot start.
     */
    int getGroupScrollLimit(Player player, int filter) {
        int groups = -1;
        int seen = 0;
        for (int square = 0; square < 40; square++) {
            Piece piece = GameCanvas.getPiece(square);
            if (Piece.belongsTo(player, piece, filter)) {
                int bit = 1 << piece.getGroup();
                if ((seen & bit) == 0) {
                    seen |= bit;
                    groups++;
                }
            }
        }
        return 252 * groups;
    }

    /**
     * Drives the property card screen: page slides of 63 pixels per call, 15-pixel scrolling of
     * the centred card's details, and key 56 moving to the next card of the page's group.
     * updateSelection decides whether page changes also reset the piece selection and clear the
     * messages. It is off for filters 3 to 5, and for filter 1 in state 34.
     */
    int handlePropertyKey(int key, Player player, int filter) {
        int updateSelection = 1;
        switch (filter) {
            case 1:
                if (GameCanvas.state == 34) {
                    updateSelection = 0;
                }
                break;
            case 3:
            case 4:
            case 5:
                updateSelection = 0;
                break;
            default:
                break;
        }
        if (scrolling) {
            if (scrollingBack) {
                boardScroll -= 63;
            } else {
                boardScroll += 63;
            }
            // Pages are 252 pixels apart, so a slide ends after four calls of 63.
            if (boardScroll % 252 == 0) {
                scrolling = false;
                if (updateSelection != 0) {
                    Piece.setSelection(0);
                }
            }
            boardDirty = true;
        } else {
            int page = boardScroll / 252;
            switch (key) {
                case 1:
                case 53:
                    // Keys 1 and 53 scroll the centred page's details up 15 pixels, clamped at 0.
                    if (layout[page + 40] != 0) {
                        layout[page + 40] -= 15;
                        if (layout[page + 40] < 0) {
                            layout[page + 40] = 0;
                        }
                        boardDirty = true;
                    }
                    break;
                case 6:
                case 48:
                    // Scrolling down stops one pixel short of the height that drawPropertyDetails
                    // recorded in layout[page + 50].
                    if (layout[page + 40] < layout[page + 50]) {
                        layout[page + 40] += 15;
                        if (layout[page + 40] >= layout[page + 50]) {
                            layout[page + 40] = layout[page + 50] - 1;
                        }
                        boardDirty = true;
                    }
                    break;
                case 50:
                    boardDirty = true;
                    break;
                case 55:
                    if (boardScroll > 0) {
                        scrolling = true;
                        scrollingBack = true;
                        if (updateSelection != 0) {
                            clearMessages();
                        }
                        layoutState = 0;
                        boardDirty = true;
                    }
                    break;
                case 56:
                    // Raising the per-page card index picks the next card of the group.
                    // drawPropertyCards takes it modulo the group's card count, so it cycles back
                    // to the first card. The detail scroll restarts at the top.
                    layout[page + 30]++;
                    layout[page + 40] = 0;
                    player.clearKey();
                    if (updateSelection != 0) {
                        Piece.setSelection(0);
                    }
                    layoutState = 0;
                    boardDirty = true;
                    break;
                case 57:
                    if (boardScroll < getGroupScrollLimit(player, filter)) {
                        scrollingBack = false;
                        scrolling = true;
                        if (updateSelection != 0) {
                            clearMessages();
                        }
                        layoutState = 0;
                        boardDirty = true;
                    }
                    break;
                default:
                    break;
            }
        }
        return key;
    }

    /**
     * Draws the four graded rent rows and returns the y below them. For type 9, each row shows 1
     * to 4 house images, top-aligned, with the rent right-aligned at x + 228. For other types,
     * each row is bottom-aligned one font height plus 2 lower, with image 30 and a label from x1
     * to x4.
     */
    int drawRentRows(Graphics graphics, Piece piece, int y, int x, int rowHeight) {
        if ((piece.getType() & 0xff) == 9) {
            int width = getImage(11).getWidth();
            for (int houses = 1; houses < 5; houses++) {
                for (int house = 0; house < houses; house++) {
                    graphics.drawImage(getImage(11), x + width * house, y, 20);
                }
                graphics.drawString(Piece.formatAmount(piece.getValue(houses), false), x + 229 - 1, y, 24);
                y += rowHeight;
            }
        } else {
            int labelOffset = getImage(30).getWidth() + 2;
            int lineHeight = font.getHeight() + 2;
            for (int count = 1; count < 5; count++) {
                y += lineHeight;
                graphics.drawImage(getImage(30), x, y - 8, 36);
                graphics.drawString(new StringBuffer().append("x").append(count).toString(), x + labelOffset, y, 36);
                graphics.drawString(Piece.formatAmount(piece.getValue(count), false), x + 229 - 1, y, 40);
            }
        }
        return y;
    }

    /**
     * Draws one card's rent table into a panel from top downward, shifted up by the page's detail
     * scroll, and records the content height as the scroll limit. Mortgaged cards show only
     * strings 70 and 4 and value 9. Unmortgaged cards use a layout by type and all end with
     * strings 5 and 3 and the mortgage value, value 8.
     */
    void drawPropertyDetails(Piece piece, int page, Graphics graphics, int top, int left) {
        int y = top - layout[page + 40];
        graphics.setColor(16777215);
        graphics.fillRect(left, top, 232, 269 - top - 2);
        graphics.setColor(0);
        // Math.max(30, 18) is 30, the row height used throughout.
        int rowHeight = Math.max(30, 18);
        int bottom;
        if (piece.isMortgaged()) {
            graphics.drawString(Texts.strings[70], left + 114, y, 17);
            int nextY = y + rowHeight;
            graphics.drawString(Texts.strings[4], left + 114, nextY, 17);
            int valueY = nextY + rowHeight;
            graphics.drawString(Piece.formatMoney(piece.getValue(9)), left + 114, valueY, 17);
            bottom = valueY + rowHeight;
        } else {
            switch (piece.getType() & 0xff) {
                case 7:
                    {
                        if (piece.getOwner() != null) {
                            graphics.drawString(piece.getOwner().getName(), left + 229 - 1, y + 2, 24);
                        }
                        int imageY = y + (rowHeight + 1);
                        graphics.drawImage(getImage(13), left + 114, imageY, 17);
                        int rentY = imageY + getImage(13).getHeight();
                        graphics.drawString(Texts.strings[0], left, rentY, 20);
                        graphics.drawString(Texts.strings[6], left + 229 - 1, rentY, 24);
                        y = drawRentRows(graphics, piece, rentY + rowHeight, left, rowHeight);
                        break;
                    }
                case 8:
                    {
                        if (piece.getOwner() != null) {
                            graphics.drawString(piece.getOwner().getName(), left + 229 - 1, y + 2, 24);
                        }
                        int imageIndex = 14 + (piece.getType() >> 8);
                        int imageY = y + (rowHeight + 1);
                        graphics.drawImage(getImage(imageIndex), left + 114, imageY, 17);
                        int rentY = imageY + getImage(imageIndex).getHeight();
                        // ownIcon and otherIcon are images 31 and 32 in an order set by the
                        // variant: variant 0 gives 31 then 32, and variant 1 gives 32 then 31. One
                        // icon with value 0 and both icons with value 1 form two rows, each value
                        // followed by x.
                        int ownIcon = 31 + (piece.getType() >> 8);
                        int otherIcon = 32 - (piece.getType() >> 8);
                        int iconHeight = Math.max(getImage(ownIcon).getHeight(), getImage(otherIcon).getHeight()) + 2;
                        int iconWidth = getImage(ownIcon).getWidth() + 1;
                        graphics.drawString(Texts.strings[0], left, rentY, 20);
                        int singleY = rentY + rowHeight + iconHeight;
                        graphics.drawImage(getImage(ownIcon), left, singleY, 36);
                        graphics.drawString(new StringBuffer().append(piece.getValue(0)).append("x").toString(),
                                left + 229 - 1, singleY, 40);
                        y = singleY + iconHeight;
                        graphics.drawImage(getImage(ownIcon), left, y, 36);
                        graphics.drawImage(getImage(otherIcon), left + iconWidth, y, 36);
                        graphics.drawString(new StringBuffer().append(piece.getValue(1)).append("x").toString(),
                                left + 229 - 1, y, 40);
                        break;
                    }
                case 9:
                    {
                        graphics.drawString(Texts.strings[0], left, y, 20);
                        graphics.drawString(Texts.strings[6], left + 229 - 1, y, 24);
                        int siteY = y + rowHeight;
                        graphics.drawString(Texts.strings[1], left, siteY, 20);
                        graphics.drawString(Piece.formatAmount(piece.getValue(0), false), left + 229 - 1, siteY, 24);
                        int hotelY = drawRentRows(graphics, piece, siteY + rowHeight, left, rowHeight);
                        graphics.drawImage(getImage(12), left, hotelY, 20);
                        graphics.drawString(Piece.formatAmount(piece.getValue(5), false), left + 229 - 1, hotelY, 24);
                        int costsY = hotelY + rowHeight;
                        graphics.drawString(Texts.strings[2], left, costsY, 20);
                        int houseCostY = costsY + rowHeight;
                        graphics.drawImage(getImage(11), left, houseCostY, 20);
                        graphics.drawString(Piece.formatAmount(piece.getValue(6), false), left + 229 - 1, houseCostY,
                                24);
                        int hotelCostY = houseCostY + rowHeight;
                        graphics.drawImage(getImage(12), left, hotelCostY, 20);
                        graphics.drawString(Piece.formatAmount(piece.getValue(7), false), left + 229 - 1, hotelCostY,
                                24);
                        y = hotelCostY + rowHeight;
                        break;
                    }
                default:
                    break;
            }
            graphics.drawString(Texts.strings[5], left, y, 20);
            int mortgageY = y + rowHeight;
            graphics.drawString(Texts.strings[3], left, mortgageY, 20);
            graphics.drawString(Piece.formatAmount(piece.getValue(8), false), left + 229 - 1, mortgageY, 24);
            bottom = mortgageY + rowHeight;
        }
        // Since y started at top minus the scroll, bottom - top + scroll is the content height
        // whatever the scroll. 38 is subtracted, and 22 added when getType() returns exactly 9.
        layout[page + 50] = bottom - top + layout[page + 40] - 38 + (piece.getType() == 9 ? 22 : 0);
    }

    /**
     * Counts the player's filtered squares per group into layout[group] and layout[group + 10],
     * skipping groups 10 and above. Each non-empty group then gets a page, 252 pixels apart from x
     * 4 minus boardScroll, and layout[group] is zeroed so draw passes can reuse it as a card
     * counter. Example: with only groups 2 and 5 and boardScroll 252, group 2 goes to -248 and
     * group 5 to 4, the centred page.
     */
    void layoutGroups(Player player, int filter) {
        Piece.resetSelection();
        for (int group = 0; group < 10; group++) {
            layout[group] = layout[group + 10] = 0;
        }
        for (int square = 0; square < 40; square++) {
            Piece piece = GameCanvas.getPiece(square);
            if (Piece.belongsTo(player, piece, filter)) {
                int group = piece.getGroup();
                if (group < 10) {
                    layout[group]++;
                    layout[group + 10]++;
                }
            }
        }
        int pageX = 4 - boardScroll;
        for (int group = 0; group < 10; group++) {
            if (layout[group] != 0) {
                layout[group + 20] = pageX;
                pageX += 252;
            }
            layout[group] = 0;
        }
    }

    /**
     * Draws a track 3 pixels wide and a thumb covering the visible share of total. With height 100
     * (98 inside), position 49 and total 196, the thumb runs from 24 to 73. It also flags the
     * vertical-bar prompts.
     */
    void drawVerticalScrollBar(Graphics graphics, int x, int y, int height, int position, int total) {
        promptFlags |= 0x80;
        addHint(1);
        if (x >= 0 && x < 240) {
            // x, top and bottom of the bar packed for the arrow prompts
            verticalBarPosition = x + 1 - 1 + (y + 3 << 8) + (y + height - 3 << 16);
        }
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
     * Works like the vertical bar, except that the thumb's end is rounded to the nearest pixel by
     * adding half of total before dividing.
     */
    void drawHorizontalScrollBar(Graphics graphics, int x, int y, int width, int position, int total) {
        promptFlags |= 0x100;
        addHint(2);
        // y, left and right of the bar packed for the arrow prompts
        horizontalBarPosition = y + 1 - 1 + (x + 1 + 3 << 8) + (x + width + 1 - 3 << 16);
        graphics.drawRect(x, y, width - 1, 2);
        int start = width * position / total;
        int end = ((position + width) * width + (total >> 1)) / total;
        if (end > width) {
            end = width;
        }
        graphics.drawRect(x + start, y + 1, end - start - 1, 0);
    }

    /**
     * Gets the square's name for player and measures it with the static font. With null graphics
     * it only measures, as drawPropertyCards uses it. A title wider than 240 is drawn
     * left-aligned, otherwise centred. A text different from scrollText replaces it and restarts
     * the scroll from its still phase.
     */
    void drawTitle(Graphics graphics, Piece square, Player player) {
        String title = square.getName(player);
        int titleWidth = font.stringWidth(title);
        if (graphics != null) {
            if (titleWidth > 240) {
                graphics.drawString(title, 0, 0, 20);
                scrollTextWidth = titleWidth;
            } else {
                graphics.drawString(title, (240 - titleWidth) / 2, 0, 20);
                if (titleWidth > 240) {
                    drawScrollingTitle(graphics, square.getColor());
                }
            }
        }
        if (title.compareTo(scrollText) != 0) {
            scrollText = title;
            scrollTextOffset = 0;
            scrollTextWidth = titleWidth;
        }
    }

    void drawScrollingTitle(Graphics graphics, int color) {
        drawScrollingText(graphics, color, 0, 0, 240);
    }

    /**
     * Draws scrollText centred if it fits in width. Otherwise it clears a 30-pixel band and
     * scrolls the text one pixel per call after a 30-call pause, holds it at the end and starts
     * over. Example: a 300-pixel title in 240 stays still for calls 0 to 30, moves 1 to 60 pixels
     * left over calls 31 to 90, holds at -60 until the counter passes 120, and restarts.
     */
    void drawScrollingText(Graphics graphics, int color, int x, int y, int width) {
        if (scrollTextWidth <= width) {
            graphics.drawString(scrollText, x + (width - scrollTextWidth) / 2, y, 20);
        } else {
            int offset = 0;
            graphics.setColor(color);
            graphics.fillRect(x, y, width, 30);
            graphics.setColor(0);
            if (scrollTextOffset > 30) {
                offset = 30 - scrollTextOffset;
                if (scrollTextOffset > 30 + scrollTextWidth - width) {
                    offset = width - scrollTextWidth;
                }
            }
            setClip(graphics, x, y, width, 30);
            graphics.drawString(scrollText, x + offset, y, 20);
            // The clip goes back to the full 240 by 299 screen, not to any clip the caller had
            // set.
            setClip(graphics, 0, 0, 240, 299);
            if (++scrollTextOffset > scrollTextWidth - width + 60) {
                scrollTextOffset = 0;
            }
        }
    }

    /**
     * Draws the player's filtered properties as one page per group: the card chosen by layout[page
     * + 30] in front, the others stacked behind it as edges, and the rent details of the centred
     * page. Returns how many properties matched.
     */
    int drawPropertyCards(Graphics graphics, Player player, int filter) {
        promptFlags |= 0x64;
        addHint(32);
        statusColor = 16777215;
        if (boardDirty) {
            Graphics buffer = boardBuffer.getGraphics();
            applyFont(buffer, true);
            buffer.setColor(16777215);
            buffer.fillRect(0, 0, 240, 269);
            buffer.setColor(0);
            layoutGroups(player, filter);
            propertyCount = 0;
            int rowHeight = Math.max(30, 14);
            for (int square = 0; square < 40; square++) {
                Piece piece = GameCanvas.getPiece(square);
                if (Piece.belongsTo(player, piece, filter)) {
                    propertyCount++;
                    int group = piece.getGroup();
                    // Recovers the page number from the group's x: x is 4 minus boardScroll plus
                    // 252 per page, so adding boardScroll and taking off 4 leaves a multiple of
                    // 252.
                    int page = (layout[group + 20] + boardScroll - 4) / 252;
                    // A page is drawn only when some part of its 232-pixel width is on screen.
                    if (layout[group + 20] >= -232 && layout[group + 20] <= 240) {
                        // A negative card index is raised by the group's card count before the
                        // modulo below picks the card.
                        if (layout[page + 30] < 0) {
                            layout[page + 30] += layout[group + 10];
                        }
                        // The chosen card of the centred page, at x 4, sets the scrolling title;
                        // it is measured only, since graphics is null.
                        if (layout[group + 20] == 4 && layout[group] == layout[page + 30] % layout[group + 10]) {
                            drawTitle(null, piece, player);
                        }
                        if (group < 10) {
                            if (layout[group] == layout[page + 30] % layout[group + 10]) {
                                // getType() is compared in full here, so only type 9 with variant
                                // 0 gets the coloured header with the owner's name and houses.
                                if (piece.getType() == 9) {
                                    buffer.drawLine(layout[group + 20], 31 + rowHeight, layout[group + 20] + 232 - 1,
                                            31 + rowHeight);
                                    buffer.setColor(piece.getColor());
                                    buffer.fillRect(layout[group + 20] + 1, 1, 231, 31 + rowHeight);
                                    buffer.setColor(0);
                                    if (piece.getOwner() != null) {
                                        buffer.drawString(piece.getOwner().getName(), layout[group + 20] + 232 - 1, 31,
                                                24);
                                    }
                                    int houses = piece.getHouses();
                                    if (houses == 5) {
                                        buffer.drawImage(getImage(12), layout[group + 20] + 2, 32, 20);
                                    } else {
                                        for (int house = 0; house < houses; house++) {
                                            buffer.drawImage(getImage(11),
                                                    layout[group + 20] + 2 + getImage(11).getWidth() * house, 33, 20);
                                        }
                                    }
                                }
                                int detailX;
                                int detailY;
                                int detailHeight;
                                switch (piece.getType() & 0xff) {
                                    case 9:
                                        detailX = layout[group + 20] + 2;
                                        detailY = 31 + rowHeight + 1;
                                        detailHeight = 269 - detailY - 2;
                                        break;
                                    default:
                                        detailX = layout[group + 20] + 2;
                                        detailY = 31 + rowHeight + 2;
                                        detailHeight = 269 - detailY - 2;
                                        break;
                                }
                                setClip(buffer, detailX, detailY, 229, detailHeight);
                                // Details are drawn only for the chosen card of the centred page,
                                // and never during a slide. scrollTextX and scrollTextColor
                                // remember the title band for the calls that skip the rebuild.
                                if (!scrolling && layout[group + 20] == 4
                                        && layout[group] == layout[page + 30] % layout[group + 10]) {
                                    scrollTextX = detailX;
                                    drawPropertyDetails(piece, page, buffer, detailY, detailX);
                                    scrollTextColor = piece.getColor();
                                }
                                setClip(buffer, 0, 0, 240, 269);
                                // The bar's total adds the visible height to the recorded content
                                // height, so the thumb shows the visible share.
                                if (layout[page + 50] > 0) {
                                    drawVerticalScrollBar(buffer, detailX + 229 + 1, detailY - 2, detailHeight + 4,
                                            layout[page + 40], layout[page + 50] + detailHeight + 1);
                                }
                            }
                            // The counter is incremented after the test, so a group's first card
                            // draws the full 232 by 268 frame. For the second card the counter is
                            // 2, giving an edge at x + 232 and y 4; the third goes at x + 234 and
                            // y 8.
                            if (layout[group]++ == 0) {
                                buffer.drawRect(layout[group + 20], 0, 232, 268);
                            } else {
                                // further cards of the group are stacked as edges to the right
                                buffer.drawRect(layout[group + 20] + 232 + (layout[group] * 2 - 4),
                                        layout[group] * 4 - 4, 2, 268 - (layout[group] * 4 - 4));
                                if (piece.getGroup() < 8) {
                                    buffer.setColor(piece.getColor());
                                    buffer.fillRect(layout[group + 20] + 232 - 4 + layout[group] * 2 + 1,
                                            layout[group] * 4 - 4 + 1, 1, 52);
                                    buffer.setColor(0);
                                    buffer.drawLine(layout[group + 20] + 232 - 4 + layout[group] * 2,
                                            31 + layout[group] * 4 - 4 + 22,
                                            layout[group + 20] + 232 - 2 + layout[group] * 2,
                                            31 + layout[group] * 4 - 4 + 22);
                                }
                            }
                        }
                    }
                }
            }
            applyFont(buffer, false);
            boardDirty = false;
            graphics.drawImage(boardBuffer, 0, 0, 20);
        }
        // The title band scrolls on every call, dirty or not, but not during a page slide.
        if (propertyCount != 0 && !scrolling) {
            drawScrollingText(graphics, scrollTextColor, scrollTextX, 2, 229);
        }
        return propertyCount;
    }

    /**
     * Recomputes the page layout, puts every page's detail scroll back to the top, and forces the
     * summary heights to be measured again.
     */
    void resetPropertyScroll(Piece square, Player player, int filter) {
        layoutGroups(player, filter);
        int group = square.getGroup();
        int page = (layout[group + 20] + boardScroll - 4) / 252;
        for (int i = 0; i < 10; i++) {
            layout[i + 40] = 0;
        }
        layoutState = 0;
    }

    /**
     * Repeats the walk and counters of drawPropertyCards to return the square of the card shown on
     * the centred page. Returns 40, one past the last square, while sliding or when no card is
     * centred.
     */
    int getFocusedSquare(Player player, int filter) {
        int result = 40;
        if (!scrolling) {
            layoutGroups(player, filter);
            for (int square = 0; square < 40; square++) {
                Piece piece = GameCanvas.getPiece(square);
                if (Piece.belongsTo(player, piece, filter)) {
                    int group = piece.getGroup();
                    int page = (layout[group + 20] + boardScroll - 4) / 252;
                    if (layout[group + 20] == 4 && layout[group] == layout[page + 30] % layout[group + 10]) {
                        return square;
                    }
                    layout[group]++;
                }
            }
        }
        return result;
    }

    /**
     * Draws lines into a bordered panel 30 pixels below the top, one per 30 pixels, centred at x
     * 119 and clipped to the panel's inside. Bit 0x400 marks the panel and survives drawHints, so
     * getListScrollState can see it.
     */
    void drawTextPanel(Graphics graphics) {
        promptFlags |= 0x400;
        if (boardDirty) {
            Graphics buffer = boardBuffer.getGraphics();
            applyFont(buffer, true);
            setClip(buffer, 0, 0, 240, 299);
            buffer.setColor(16777215);
            buffer.fillRect(5, 30, 231, 210);
            buffer.fillRect(5, 30, 231, 210);
            buffer.setColor(0);
            buffer.drawRect(5, 30, 229, 208);
            setClip(buffer, 7, 32, 223, 205);
            int lineY;
            // A negative scrollLimit means the text is shorter than the panel, and half of it is
            // added as a top margin to centre the text. Otherwise listScroll moves the text up.
            if (scrollLimit < 0) {
                lineY = 32 - scrollLimit / 2;
            } else {
                lineY = 32 - listScroll;
            }
            for (int line = 0; line < lineCount; line++) {
                if (lines[line] != null) {
                    buffer.drawString(lines[line], 119, lineY, 17);
                }
                lineY += 30;
            }
            setClip(buffer, 0, 0, 240, 299);
            if (scrollLimit > 0) {
                // The total passed is the scroll range plus the 205-pixel visible height.
                drawVerticalScrollBar(buffer, 232, 30, 209, listScroll, scrollLimit + 205);
            }
            applyFont(buffer, false);
            boardDirty = false;
            graphics.drawImage(boardBuffer, 0, 0, 20);
        }
    }

    /**
     * Reports the text panel's scroll state while bit 0x400 is set and the game state is not 36,
     * 38 or 45. It returns 1 at the top with more below, 2 in between, and 3 once listScroll has
     * reached scrollLimit (including when scrollLimit is 0 or negative). Otherwise it returns 0.
     */
    int getListScrollState() {
        int state = GameCanvas.state;
        int result = 0;
        if ((promptFlags & 0x400) != 0 && state != 36 && state != 38 && state != 45) {
            result = listScroll < scrollLimit ? listScroll == 0 ? 1 : 2 : 3;
        }
        return result;
    }

    public void resetListScroll() {
        listScroll = 0;
    }

    /**
     * Scrolls the panel 15 pixels per key, clamped to 0 and scrollLimit, and returns 0 for a key
     * it used. A down key at the end is passed on and clears bit 0x400, so getListScrollState
     * reports 0 until drawTextPanel sets the bit again.
     */
    int handleTextScrollKey(int key) {
        switch (key) {
            case 1:
            case 53:
                if (listScroll != 0) {
                    listScroll -= 15;
                    if (listScroll < 0) {
                        listScroll = 0;
                    }
                    boardDirty = true;
                    key = 0;
                }
                break;
            case 6:
            case 48:
                if (listScroll < scrollLimit) {
                    listScroll += 15;
                    if (listScroll > scrollLimit) {
                        listScroll = scrollLimit;
                    }
                    boardDirty = true;
                    key = 0;
                    break;
                }
                if (listScroll == scrollLimit) {
                    promptFlags &= ~0x400;
                }
                break;
            default:
                break;
        }
        return key;
    }

    /**
     * Reads the player's pending key, marks up and down keys as handled on the player, and passes
     * the key to the text panel.
     */
    int handlePlayerKey(Player player) {
        int key = player.getKey();
        switch (key) {
            case 1:
            case 53:
                player.setHandled(true);
                break;
            case 6:
            case 48:
                player.setHandled(true);
                break;
            default:
                break;
        }
        return handleTextScrollKey(key);
    }

    /**
     * Repaints the status strip in statusColor. When showPrompt is set and the player is human or
     * absent, it draws string 61 bottom-centred. The strip is always copied to y 269.
     */
    void drawSoftKeyBar(Graphics graphics, Player player, boolean showPrompt) {
        Graphics status = statusBuffer.getGraphics();
        applyFont(status, true);
        status.setColor(statusColor);
        status.fillRect(0, 0, 240, 30);
        status.setColor(0);
        if ((player == null || player.isHuman()) && showPrompt) {
            status.drawString(Texts.strings[61], 120, 30, 33);
        }
        applyFont(status, false);
        graphics.drawImage(statusBuffer, 0, 269, 20);
    }

    /**
     * A new message stays for 2000 milliseconds. handleMessageKey clears it once messageExpiry has
     * passed, and until then it blocks message slides.
     */
    void showMessage(String text) {
        // showing the same message again hides it
        if (this.message != null && this.message.equals(text)) {
            this.message = null;
            messageExpiry = System.currentTimeMillis();
        } else {
            this.message = text;
            messageExpiry = System.currentTimeMillis() + 2000L;
        }
        statusDirty = true;
    }

    /**
     * Routes a key to the scroll logic of the given screen. The key comes back unchanged, or as
     * changed by handlePropertyKey for screens 5 and 7. Screens 0 and 2 page through the player
     * summaries 252 pixels at a time and scroll a page's text 15 pixels; screens 1, 3, 4 and 6
     * scroll the player list one 32-pixel row per key.
     */
    int handleScreenKey(int key, int screen, Player player) {
        switch (screen) {
            case 0:
            case 2:
                {
                    if (scrolling) {
                        if (scrollingBack) {
                            boardScroll -= 63;
                        } else {
                            boardScroll += 63;
                        }
                        // Four calls of 63 pixels move one page. layoutState is reset on each
                        // step, so drawScreen measures the arriving page once the slide is over.
                        if (boardScroll % 252 == 0) {
                            scrolling = false;
                        }
                        boardDirty = true;
                        layoutState = 0;
                        break;
                    }
                    int page = boardScroll / 252;
                    switch (key) {
                        case 1:
                        case 53:
                            if (layout[page + 40] != 0) {
                                layout[page + 40] -= 15;
                                if (layout[page + 40] < 0) {
                                    layout[page + 40] = 0;
                                }
                                boardDirty = true;
                            }
                            break;
                        case 6:
                        case 48:
                            // Scrolling down is allowed while the offset is below the text height,
                            // minus layout[page + 60], minus 238. A step that reaches the height
                            // minus layout[page + 60] minus 231 is pulled back to 232 below it.
                            if (layout[page + 40] < layout[page + 50] - layout[page + 60] - 238) {
                                layout[page + 40] += 15;
                                if (layout[page + 40] >= layout[page + 50] - layout[page + 60] - 231) {
                                    layout[page + 40] = layout[page + 50] - layout[page + 60] - 1 - 231;
                                }
                                boardDirty = true;
                            }
                            break;
                        case 55:
                            if (boardScroll > 0) {
                                scrolling = true;
                                scrollingBack = true;
                                layoutState = 0;
                            }
                            break;
                        case 57:
                            // layout[70] holds the page count from drawScreen, so the last page
                            // cannot be passed.
                            if (page < layout[70] - 1) {
                                scrollingBack = false;
                                scrolling = true;
                                layoutState = 0;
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
                // A step moves 32 pixels, one row, and stops at the next multiple of 32, so a key
                // moves the list one row within one call.
                if (listScrolling) {
                    if (listScrollingUp) {
                        listScroll -= 32;
                    } else {
                        listScroll += 32;
                    }
                    if (listScroll % 32 == 0) {
                        listScrolling = false;
                    }
                    boardDirty = true;
                    break;
                }
                switch (key) {
                    case 1:
                    case 53:
                        if (listScroll > 0) {
                            boardDirty = true;
                            listScrollingUp = true;
                            listScrolling = true;
                            animationSteps = 8;
                        }
                        break;
                    case 6:
                    case 48:
                        // scrollLimit here is the row count from drawScreen, so the list stops
                        // when the last row is at the top.
                        if (listScroll < (scrollLimit - 1) * 32) {
                            boardDirty = true;
                            listScrolling = true;
                            listScrollingUp = false;
                            animationSteps = 8;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                key = handlePropertyKey(key, player, 3);
                break;
            case 7:
                {
                    key = handlePropertyKey(key, GameCanvas.tradePlayer, 1);
                    break;
                }
            default:
                break;
        }
        return key;
    }

    /**
     * Returns the player whose page or row sits at the current scroll offset, or null during an
     * animation or for other screens. It walks the 8 player slots from player in the same way the
     * draw code lays them out.
     */
    Player getSelectedPlayer(Player player, int screen) {
        Player selected = null;
        switch (screen) {
            case 0:
            case 2:
                if (!scrolling) {
                    // Screen 0 lists players starting after player, so the walk starts one page
                    // before 0. Each active player passed adds one 252-pixel page until the offset
                    // matches boardScroll.
                    int offset = screen == 0 ? -252 : 0;
                    int index;
                    for (index = 0; (selected = GameCanvas.instance.getPlayer(index)) != player; index++) {}
                    while (offset != boardScroll) {
                        if (!selected.isOut()) {
                            offset += 252;
                        }
                        do {
                            index = (index + 1) % 8;
                            selected = GameCanvas.instance.getPlayer(index);
                        } while (selected == null || selected.isOut());
                    }
                }
                break;
            case 1:
            case 3:
            case 4:
                if (!listScrolling) {
                    // In phase 12 the trade partner is returned, and for a computer player its
                    // chosenPlayer, without looking at the scroll.
                    if (GameCanvas.instance.phase == 12) {
                        selected = player.getTradePartner();
                        break;
                    }
                    if (!player.isHuman()) {
                        selected = player.chosenPlayer;
                        break;
                    }
                    // Screen 4's list also starts after player, hence the start at -32. Rows
                    // belong to active players only, and the walk goes on while it stands on an
                    // out player.
                    int offset = screen == 4 ? -32 : 0;
                    int index;
                    for (index = 0; (selected = GameCanvas.instance.getPlayer(index)) != player; index++) {}
                    while (offset != listScroll || selected.isOut()) {
                        if (!selected.isOut()) {
                            offset += 32;
                        }
                        do {
                            index = (index + 1) % 8;
                            selected = GameCanvas.instance.getPlayer(index);
                        } while (selected == null);
                        if (offset > listScroll) {
                            offset = listScroll;
                            continue;
                        }
                        if (offset < 0) {
                            offset = 0;
                        }
                    }
                }
                break;
            case 6:
                if (!listScrolling) {
                    int offset = 0;
                    int index;
                    for (index = 0; GameCanvas.instance.getPlayer(index) != player; index++) {}
                    // Like its drawn list, screen 6 skips players who are out.
                    while (offset != listScroll) {
                        offset += 32;
                        do {
                            index = (index + 1) % 8;
                        } while (GameCanvas.instance.getPlayer(index) == null || GameCanvas.instance.getPlayer(index).isOut());
                    }
                    selected = GameCanvas.instance.getPlayer(index);
                }
                break;
            default:
                break;
        }
        return selected;
    }

    /**
     * Draws one of the list and summary screens. boardDirty is set on entry, so every call
     * repaints. Screens 5 and 7 draw through drawPropertyCards; all others draw into a cleared
     * buffer that is copied to the screen at the end.
     */
    void drawScreen(Graphics graphics, int screen, Player player) {
        statusColor = 16777215;
        boardDirty = true;
        if (boardDirty || screen == 5 || screen == 7) {
            Graphics buffer = null;
            if (screen != 5 && screen != 7) {
                buffer = boardBuffer.getGraphics();
                buffer.setColor(16777215);
                buffer.fillRect(0, 0, 240, 269);
                buffer.setColor(0);
                applyFont(buffer, true);
            }
            switch (screen) {
                case 0:
                case 2:
                    {
                        // Page heights are measured once per layout (layoutState goes from 0 to
                        // 1), never during a slide. Pages run over active players, starting after
                        // player on screen 0 and with player on screen 2. layout[70] counts them,
                        // and only the page at boardScroll gets its figures computed and its text
                        // height stored.
                        if (!scrolling && layoutState == 0) {
                            layout[70] = 0;
                            int index;
                            for (index = 0; GameCanvas.instance.getPlayer(index) != player; index++) {}
                            Player other = player;
                            if (screen == 0) {
                                do {
                                    index = (index + 1) % 8;
                                    other = GameCanvas.instance.getPlayer(index);
                                } while (other == null || other.isOut());
                            }
                            do {
                                if (!scrolling && layout[70] == boardScroll / 252 && !other.isOut()) {
                                    // Worth is cash plus the mortgage value (value 8) of each
                                    // unmortgaged property, plus half the building costs. For a
                                    // hotel that is half the hotel cost (value 7) and four half
                                    // house costs (value 6); otherwise it is half a house cost per
                                    // house. Example: 1000 cash and one property with mortgage
                                    // value 100 and two houses costing 50 each give 1000 + 100 + 2
                                    // * 25 = 1150.
                                    int worth = other.getCash();
                                    int owned = 0;
                                    int mortgaged = 0;
                                    int houses = 0;
                                    int hotels = 0;
                                    for (int square = 0; square < 40; square++) {
                                        Piece piece = GameCanvas.getPiece(square);
                                        if (piece.getOwner() == other) {
                                            owned++;
                                            if (piece.isMortgaged()) {
                                                mortgaged++;
                                            } else {
                                                worth += piece.getValue(8);
                                            }
                                            if (piece.getType() == 9) {
                                                if (piece.getHouses() == 5) {
                                                    worth = worth + piece.getValue(7) / 2 + 4 * (piece.getValue(6) / 2);
                                                    hotels++;
                                                } else {
                                                    worth += piece.getHouses() * (piece.getValue(6) / 2);
                                                    houses += piece.getHouses();
                                                }
                                            }
                                        }
                                    }
                                    // The six values go into GameCanvas.textArgs before
                                    // CcMain.wrapText is called on string 111. The returned height
                                    // plus 7 becomes the page's text height.
                                    GameCanvas.textArgs[0] = Piece.formatMoney(other.getCash());
                                    GameCanvas.textArgs[1] = Piece.formatMoney(worth);
                                    GameCanvas.textArgs[2] = String.valueOf(owned);
                                    GameCanvas.textArgs[3] = String.valueOf(mortgaged);
                                    GameCanvas.textArgs[4] = String.valueOf(houses);
                                    GameCanvas.textArgs[5] = String.valueOf(hotels);
                                    int textHeight = CcMain.wrapText(229, Texts.strings[111]);
                                    layout[layout[70] + 50] = textHeight + 7;
                                }
                                layout[70]++;
                                do {
                                    index = (index + 1) % 8;
                                    other = GameCanvas.instance.getPlayer(index);
                                } while (other == null || other.isOut());
                            } while (other != player);
                            layoutState = 1;
                        }
                        // More than one page turns on the side prompts (bits 0x20 and 0x40) and
                        // hint 1024.
                        if (layout[70] > 1) {
                            promptFlags |= 0x60;
                            addHint(1024);
                        }
                        int page = 0;
                        int pageX = 4 - boardScroll;
                        int index;
                        for (index = 0; GameCanvas.instance.getPlayer(index) != player; index++) {}
                        Player other = player;
                        if (screen == 0) {
                            do {
                                index = (index + 1) % 8;
                                other = GameCanvas.instance.getPlayer(index);
                            } while (other == null || other.isOut());
                        }
                        do {
                            // Pages are 232 wide at 252-pixel spacing. Only pages with some part
                            // on screen are drawn, and their text is left out during a slide.
                            if (pageX >= -232 && pageX <= 240 && !other.isOut()) {
                                buffer.drawRect(pageX, 0, 232, 268);
                                buffer.drawLine(pageX, 33, pageX + 232, 33);
                                buffer.drawString(other.getName(), pageX + 4, 32, 36);
                                buffer.drawImage(getImage(other.getIconIndex()), pageX + 232 - 2 - 32, 1, 20);
                                if (!scrolling) {
                                    setClip(buffer, pageX + 2, 36, 229, 231);
                                    // Text starts below the 33-pixel header, moved up by the
                                    // page's scroll and by layout[page + 60].
                                    int lineY = 36 - layout[page + 40] - layout[page + 60];
                                    int lineX = pageX + 114 + 1;
                                    for (int line = 0; line < lineCount; line++) {
                                        if (lines[line] != null) {
                                            buffer.drawString(lines[line], lineX, lineY, 17);
                                        }
                                        lineY += 30;
                                    }
                                    setClip(buffer, 0, 0, 240, 269);
                                }
                                drawVerticalScrollBar(buffer, pageX + 232 - 2, 33, 238, layout[page + 40],
                                        layout[page + 50] - layout[page + 60] + 1);
                            }
                            pageX += 252;
                            page++;
                            do {
                                index = (index + 1) % 8;
                                other = GameCanvas.instance.getPlayer(index);
                            } while (other == null || other.isOut());
                        } while (other != player);
                        break;
                    }
                case 1:
                    drawMiniBoard(buffer, player);
                    break;
                // Screen 4 adds prompt bit 4, which moves prompt frame 5 to y 134, and then falls
                // through to the list code shared with screens 3 and 6.
                case 4:
                    promptFlags |= 4;
                case 3:
                case 6:
                    {
                        promptFlags |= 0x18;
                        addHint(64);
                        int index;
                        for (index = 0; GameCanvas.instance.getPlayer(index) != player; index++) {}
                        // scrollLimit is recounted here as the number of rows, the unit
                        // handleScreenKey uses for these lists.
                        scrollLimit = 0;
                        Player other = player;
                        int row = 0;
                        if (screen == 4) {
                            do {
                                index = (index + 1) % 8;
                                other = GameCanvas.instance.getPlayer(index);
                            } while (other == null || other.isOut());
                        }
                        do {
                            if (!other.isOut()) {
                                scrollLimit++;
                                int rowY = row * 32 - listScroll;
                                // Screen 6 shows a question mark in place of a computer player's
                                // icon.
                                if (!other.isHuman() && screen == 6) {
                                    buffer.drawString("?", 0, rowY, 20);
                                } else {
                                    buffer.drawImage(getImage(other.getIconIndex()), 0, rowY, 20);
                                }
                                buffer.drawString(other.getName(), 36, rowY + 4, 20);
                            }
                            row++;
                            do {
                                index = (index + 1) % 8;
                                other = GameCanvas.instance.getPlayer(index);
                            } while (other == null || other.isOut());
                        } while (other != player);
                        // The rectangle frames the top row, the row at the current listScroll.
                        buffer.drawRect(0, 0, 239, 32);
                        break;
                    }
                case 5:
                    {
                        drawPropertyCards(graphics, player, 3);
                        break;
                    }
                case 7:
                    {
                        // When the trade partner has no matching properties, string 182 is wrapped
                        // and centred vertically instead, and scrollText is emptied.
                        if (drawPropertyCards(graphics, GameCanvas.tradePlayer, 1) == 0) {
                            buffer = boardBuffer.getGraphics();
                            buffer.setColor(16777215);
                            buffer.fillRect(0, 0, 240, 269);
                            buffer.setColor(0);
                            applyFont(buffer, true);
                            int lineY = (269 - CcMain.wrapTextById(182)) / 2;
                            for (int line = 0; line < lineCount; line++) {
                                if (lines[line] != null) {
                                    graphics.drawString(lines[line], 121, lineY, 17);
                                }
                                lineY += 30;
                            }
                            boardDirty = false;
                            scrollText = "";
                        }
                        break;
                    }
                default:
                    break;
            }
            // Screens 5 and 7 copy their own buffer, so only the other screens finish here.
            if (screen != 5 && screen != 7) {
                boardDirty = false;
                applyFont(buffer, false);
                graphics.drawImage(boardBuffer, 0, 0, 20);
            }
        }
    }

    /**
     * Lists one side of a trade from items, starting at start, one 30-pixel row per entry, shifted
     * by that side's horizontal and vertical offsets. It stores the widest row plus 2 and the
     * total height in layout[side * 2 + 4] and layout[side * 2 + 5] as scroll limits. x decides
     * the side: left of 120 is side 0.
     */
    void drawTradeColumn(Graphics graphics, int x, int[] items, int start) {
        promptFlags |= 0x200;
        addHint(512);
        int side = x < 120 ? 0 : 1;
        // An empty side shows string 127 as the scrolling title, measured with the small, plain,
        // proportional font (Font.getFont(64, 0, 8)), and clears that side's offsets and size.
        if (items[start] == 0) {
            scrollText = Texts.strings[127];
            scrollTextWidth = Font.getFont(64, 0, 8).stringWidth(scrollText);
            layout[side * 2] = layout[side * 2 + 1] = layout[side * 2 + 4] = layout[side * 2 + 5] = 0;
        } else {
            Font currentFont = graphics.getFont();
            int totalHeight = 0;
            int maxWidth = 0;
            int textX = x - this.layout[side * 2];
            int textY = 33 - this.layout[side * 2 + 1];
            // items are pairs of kind and value, ended by a zero kind
            for (int item = start; items[item] != 0; item += 2) {
                String text = null;
                // Kind 1 is a property given by square number, prefixed with string 137 when
                // mortgaged. Kind 2 is string 138 alone. Kinds 3 and 4 are strings 136 and 128
                // followed by an amount of money. Other kinds add no row.
                switch (items[item]) {
                    case 1:
                        {
                            Piece piece = GameCanvas.getPiece(items[item + 1]);
                            text = new StringBuffer()
                                    .append(piece.isMortgaged()
                                            ? new StringBuffer().append(Texts.strings[137]).append(" ").toString()
                                            : "")
                                    .append(piece.getName(null)).toString();
                            break;
                        }
                    case 2:
                        text = Texts.strings[138];
                        break;
                    case 3:
                        text = new StringBuffer().append(Texts.strings[136]).append(" ")
                                .append(Piece.formatMoney(items[item + 1])).toString();
                        break;
                    case 4:
                        text = new StringBuffer().append(Texts.strings[128]).append(" ")
                                .append(Piece.formatMoney(items[item + 1])).toString();
                        break;
                    default:
                        break;
                }
                if (text != null) {
                    int width = currentFont.stringWidth(text) + 2;
                    if (width > maxWidth) {
                        maxWidth = width;
                    }
                    graphics.drawString(text, textX, textY, 20);
                    textY += 30;
                    totalHeight += 30;
                }
            }
            this.layout[side * 2 + 4] = maxWidth;
            this.layout[side * 2 + 5] = totalHeight;
        }
    }

    /**
     * Draws the two trade columns, split at x 120, each with its owner's name and items: the left
     * from items[0], the right from items[64]. A column gets scroll bars when its content is
     * taller than 179 or wider than 118. The inactive column is hatched with white diagonal lines
     * every 2 pixels.
     */
    void drawTrade(Graphics graphics, Player left, Player right, int[] items) {
        int leftActive = layout[70] == 0 ? 1 : 0;
        if (boardDirty) {
            // The prompt state is saved first so each column can set its own bars and flags. The
            // left column's result is kept aside and the saved state restored; after the right
            // column, either its state stays (right active) or the left's is put back.
            int savedFlags = this.promptFlags;
            int savedHorizontal = this.horizontalBarPosition;
            int savedVertical = this.verticalBarPosition;
            Graphics buffer = boardBuffer.getGraphics();
            buffer.setColor(16777215);
            buffer.fillRect(0, 0, 240, 269);
            buffer.setColor(0);
            applyFont(buffer, true);
            buffer.drawLine(120, 0, 120, 269);
            buffer.drawLine(0, 30, 240, 30);
            buffer.drawLine(0, 268, 240, 268);
            int leftX = 0;
            setClip(buffer, leftX, 0, 119, 269);
            buffer.drawString(left.getName(), leftX + 1 + 60, 4, 17);
            setClip(buffer, leftX, 31, 117, 234);
            drawTradeColumn(buffer, leftX + 1, items, 0);
            setClip(buffer, 0, 0, 240, 269);
            if (layout[5] > 179) {
                drawVerticalScrollBar(buffer, leftX + 120 - 3 + 1, 29, 183, layout[1], layout[5] + 1);
            }
            if (layout[4] > 118) {
                drawHorizontalScrollBar(buffer, leftX - 1, 176, 119, layout[0], layout[4] + 1);
            }
            // keep the arrow prompts of the active column only
            int leftFlags = this.promptFlags;
            int leftHorizontal = this.horizontalBarPosition;
            int leftVertical = this.verticalBarPosition;
            this.promptFlags = savedFlags;
            this.horizontalBarPosition = savedHorizontal;
            this.verticalBarPosition = savedVertical;
            if (leftActive == 0) {
                buffer.setColor(16777215);
                setClip(buffer, leftX, 30, 120, 238);
                // Each stripe runs from the column's top down and 239 pixels to the left, clipped
                // to the column, so white covers every other diagonal.
                for (int stripe = 0; stripe < 240; stripe += 2) {
                    buffer.drawLine(leftX + stripe, 30, leftX + stripe - 239, 269);
                }
                buffer.setColor(0);
            }
            int rightX = 121;
            setClip(buffer, rightX, 0, 119, 269);
            buffer.drawString(right.getName(), rightX + 1 + 60, 4, 17);
            setClip(buffer, rightX, 31, 116, 234);
            drawTradeColumn(buffer, rightX + 1, items, 64);
            setClip(buffer, 0, 0, 240, 269);
            if (layout[7] > 179) {
                drawVerticalScrollBar(buffer, rightX + 120 - 3, 29, 183, layout[3], layout[7] + 1);
            }
            if (layout[6] > 118) {
                drawHorizontalScrollBar(buffer, rightX - 1, 211, 118, layout[2], layout[6] + 1);
            }
            if (leftActive != 0) {
                buffer.setColor(16777215);
                setClip(buffer, rightX, 30, 120, 238);
                for (int stripe = 0; stripe < 240; stripe += 2) {
                    buffer.drawLine(rightX + stripe, 30, rightX + stripe - 239, 269);
                }
                setClip(buffer, 0, 0, 240, 269);
                this.promptFlags = leftFlags;
                this.horizontalBarPosition = leftHorizontal;
                this.verticalBarPosition = leftVertical;
            }
            boardDirty = false;
            applyFont(buffer, false);
            graphics.drawImage(boardBuffer, 0, 0, 20);
        }
    }

    /**
     * Makes the left (0) or right (1) column active in layout[70]. With reset, it also clears that
     * side's offsets and size.
     */
    void setTradeSide(boolean left, boolean reset) {
        if (reset) {
            int side = left ? 0 : 1;
            layout[side * 2] = layout[side * 2 + 1] = layout[side * 2 + 4] = layout[side * 2 + 5] = 0;
        }
        this.layout[70] = left ? 0 : 1;
        boardDirty = true;
    }

    boolean isLeftTradeSide() {
        return layout[70] == 0;
    }

    /**
     * Scrolls the active column one pixel per key: 1/53 and 6/48 vertically, 55 and 57
     * horizontally, within the content size less the visible 179 by 118. Key 56 swaps the active
     * column and tells Piece which side is selected.
     */
    int handleTradeKey(int key, Player player) {
        switch (key) {
            case 1:
            case 53:
                if (layout[layout[70] * 2 + 1] > 0) {
                    layout[layout[70] * 2 + 1]--;
                    boardDirty = true;
                }
                break;
            case 6:
            case 48:
                if (layout[layout[70] * 2 + 1] <= layout[layout[70] * 2 + 5] - 179) {
                    layout[layout[70] * 2 + 1]++;
                    boardDirty = true;
                }
                break;
            case 55:
                if (layout[layout[70] * 2] > 0) {
                    layout[layout[70] * 2]--;
                    boardDirty = true;
                }
                break;
            case 56:
                layout[70] = 1 - layout[70];
                player.clearKey();
                Piece.selectTradeSide(layout[70] == 0);
                boardDirty = true;
                break;
            case 57:
                if (layout[layout[70] * 2] <= layout[layout[70] * 2 + 4] - 118) {
                    layout[layout[70] * 2]++;
                    boardDirty = true;
                }
                break;
            default:
                break;
        }
        return key;
    }

    /**
     * Shows image 26 centred on a white board area and, with withStatus, a blank white status
     * strip. Nothing is drawn when the image cannot be loaded.
     */
    void drawSplash(Graphics graphics, boolean withStatus) {
        statusColor = 16777215;
        if (images != null && getImage(26) != null) {
            Graphics buffer = boardBuffer.getGraphics();
            buffer.setColor(16777215);
            buffer.fillRect(0, 0, 240, 269);
            buffer.drawImage(getImage(26), 120, 149, 3);
            if (graphics != null) {
                graphics.drawImage(boardBuffer, 0, 0, 20);
            }
            if (withStatus) {
                Graphics status = statusBuffer.getGraphics();
                status.setColor(16777215);
                status.fillRect(0, 0, 240, 30);
                graphics.drawImage(statusBuffer, 0, 269, 20);
            }
        }
    }

    /**
     * Hints are gathered only while a human, or nobody, is the current player.
     */
    void addHint(int flag) {
        Player current = GameCanvas.instance.getCurrentPlayer();
        if (current == null || current.isHuman()) {
            hintFlags |= flag;
        }
    }

    /**
     * Paints the prompts requested in promptFlags for this frame from the 7-pixel frames of the
     * prompt strip, then clears the flags for the next frame. Prompts show while forced, or for 20
     * calls after the hint set changes when a human or nobody is current. During a message slide
     * nothing happens, not even the clearing.
     */
    void drawHints(Graphics graphics, boolean force) {
        if (sliding) {
            return;
        }
        // new hints are shown for a while after they first appear
        if (hintFlags != previousHintFlags) {
            hintTimer = 20;
            previousHintFlags = hintFlags;
        }
        Player current = GameCanvas.instance.getCurrentPlayer();
        if (force || hintTimer > 0 && (current == null || current.isHuman())) {
            if (hintTimer > 0) {
                hintTimer--;
            }
            if ((promptFlags & 1) != 0 && !sliding) {
                drawPrompt(graphics, 7, 2, 120, 284 - promptImage.getHeight() / 2);
            }
            if ((promptFlags & 2) != 0) {
                drawPrompt(graphics, 7, 1, 2, 284 - promptImage.getHeight() / 2);
                drawPrompt(graphics, 7, 3, 233, 284 - promptImage.getHeight() / 2);
            }
            if (!scrolling) {
                if ((promptFlags & 0x204) != 0) {
                    drawPrompt(graphics, 7, 5, 120, (promptFlags & 4) != 0 ? 134 : 15);
                }
                if ((promptFlags & 0x20) != 0) {
                    drawPrompt(graphics, 7, 6, 1, 134);
                }
                if ((promptFlags & 0x40) != 0) {
                    drawPrompt(graphics, 7, 7, 240 - promptImage.getHeight(), 134);
                }
                if ((promptFlags & 8) != 0) {
                    drawPrompt(graphics, 7, 4, 120, 0);
                }
                if ((promptFlags & 0x10) != 0) {
                    drawPrompt(graphics, 7, 0, 120, 269 - promptImage.getHeight());
                }
                if ((promptFlags & 0x80) != 0) {
                    // The vertical bar's arrows come from the packed verticalBarPosition: x from
                    // the low byte, and the two arrow y values from the next two bytes.
                    drawPrompt(graphics, 7, 4, verticalBarPosition & 0xff, verticalBarPosition >> 8 & 0xff);
                    drawPrompt(graphics, 7, 0, verticalBarPosition & 0xff, verticalBarPosition >> 16 & 0xff);
                }
                if ((promptFlags & 0x100) != 0) {
                    drawPrompt(graphics, 7, 6, horizontalBarPosition >> 8 & 0xff, horizontalBarPosition & 0xff);
                    drawPrompt(graphics, 7, 7, horizontalBarPosition >> 16 & 0xff, horizontalBarPosition & 0xff);
                }
            }
            // Any prompt drawn marks both areas dirty, so the next frame repaints over it. The
            // sign bit holds the previous call's force state, so a change of force also counts: a
            // forced call after an unforced one, with no other flags, still gives a non-zero
            // result.
            if ((promptFlags ^ (force ? Integer.MIN_VALUE : 0)) != 0) {
                statusDirty = true;
                boardDirty = true;
            }
        }
        // Only bit 0x400, the text panel, carries over to the next frame, together with the sign
        // bit when the draw was forced.
        promptFlags = (force ? Integer.MIN_VALUE : 0) | promptFlags & 0x400;
    }

    void invalidate() {
        statusDirty = true;
        boardDirty = true;
    }

    /**
     * Paints the whole screen white, then draws into boardBuffer either page 0 (the names, icons
     * and cash of the player and trade partner, plus a net-worth line) or page 1 (lines of text
     * with two banknotes flying in), and copies the buffer.
     */
    void drawPlayerInfo(Graphics graphics, int page, Player player) {
        graphics.setClip(0, 0, 240, 299);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 240, 299);
        Graphics buffer = boardBuffer.getGraphics();
        statusColor = 16777215;
        buffer.setColor(16777215);
        buffer.fillRect(0, 0, 240, 299);
        buffer.setColor(0);
        GameCanvas game = GameCanvas.instance;
        switch (page) {
            case 0:
                buffer.drawString(player.getName(), 37, 0, 20);
                buffer.drawString(Piece.formatMoney(player.getCash()), 120, 30, 17);
                buffer.drawImage(getImage(player.getIconIndex()), 0, 0, 20);
                if (player.getTradePartner() == null) {
                    buffer.drawString(Texts.strings[163], 120, 64, 17);
                } else {
                    buffer.drawString(player.getTradePartner().getName(), 37, 64, 20);
                    buffer.drawString(Piece.formatMoney(player.getTradePartner().getCash()), 120, 94, 17);
                    buffer.drawImage(getImage(player.getTradePartner().getIconIndex()), 0, 64, 20);
                }
                buffer.drawString(new StringBuffer().append(Texts.strings[128]).append(" ")
                        .append(Piece.formatMoney(player.getNetWorth())).toString(), 120, 269, 33);
                break;
            case 1:
                {
                    // two banknotes fly in one after the other
                    int duration = 1250;
                    // elapsed counts milliseconds from 3000 before game.animationEnd, capped at
                    // 3000. The first note travels 240 pixels over the first 1250 milliseconds and
                    // the second over the next 1250. Example: at 1875, the first note has arrived
                    // at x 0, y 130, and the second is halfway, at x 130, y 60.
                    int elapsed = Math.min((int) (System.currentTimeMillis() - (game.animationEnd - 3000L)), 3000);
                    int firstX = Math.min(elapsed, duration) * 240 / duration;
                    int secondX = Math.min(Math.max(elapsed - duration, 0), duration) * 240 / duration;
                    int lineY = 30;
                    for (int line = 0; line < lineCount; line++) {
                        if (lines[line] != null) {
                            buffer.drawString(lines[line], 118, lineY, 17);
                        }
                        lineY += 30;
                    }
                    buffer.drawImage(getImage(40), 240 - firstX, firstX / 2 + 10, 20);
                    buffer.drawImage(getImage(40), 240 - secondX + 10, secondX / 2, 20);
                    break;
                }
            default:
                break;
        }
        applyFont(buffer, false);
        graphics.drawImage(boardBuffer, 0, 0, 20);
    }

    /**
     * Does nothing with sound off. A different track closes the old player, then builds, realizes
     * and prefetches a MIDI player from the class-path resource. On every call a player in state
     * 300 (PREFETCHED in the MMAPI) is started, so asking for the same track again restarts one
     * that has reached its end and dropped back to that state. Exceptions are ignored.
     */
    static void playMusic(int track) {
        if (!CcMain.soundEnabled) {
            return;
        }
        try {
            if (currentTrack != track) {
                currentTrack = track;
                if (musicPlayer != null) {
                    musicPlayer.close();
                }
                musicPlayer = Manager.createPlayer(new Object().getClass().getResourceAsStream(MUSIC_FILES[track]),
                        "audio/midi");
                musicPlayer.realize();
                musicPlayer.prefetch();
            }
            if (musicPlayer != null && musicPlayer.getState() == 300) {
                musicPlayer.start();
            }
        } catch (Exception e) {}
    }

    static void pauseMusic() {}

    /**
     * Forgets the track, so the next playMusic call builds a new player even for the same track.
     */
    static void stopMusic() {
        try {
            currentTrack = -1;
            if (musicPlayer != null) {
                musicPlayer.close();
            }
        } catch (Exception e) {}
    }
}
