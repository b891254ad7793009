/*
 * Draws a board game's screens on a 176 px wide display and turns key codes into changes of
 * scroll, slide and selection state. Images and strings are read in order from a resource stream,
 * so the load calls must follow the resource's record order, and the painters expect the
 * preloadImage slots they index to be filled already. Each painter that checks a redraw flag
 * rebuilds backBuffer or titleBar, clears the flag and then blits. Key handlers change
 * scrollOffset, scrollPos, slideX or statBank and set the flag again. statBank is one shared int
 * array split into index ranges that painters and handlers read by the same indices. Painters also
 * collect hint bits, which paintIndicatorsFlags draws as overlay icons and then resets.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Paints the screens on a 176 x 186 display: a 176 x 163 back buffer plus a 23 px title bar drawn
 * below it at y 163. Screens rebuild a buffer only while needBufferRedraw (back buffer) or
 * needRedraw (title bar) is set; both flags are static and shared by all instances. Images and
 * strings come from a resource stream.
 */
public class CardView {
    /**
     * Also the height restored by setClip after clipped drawing on the back buffer.
     */
    private static final int BUFFER_HEIGHT = 163;

    private static final int LINE_LIMIT = 50;    // capacity of the text line buffer

    /**
     * Animations move 76 px per step, so two steps make one slot. A column move therefore ends
     * after exactly two calls when scrollOffset starts on a multiple of 152. The centred column
     * index is scrollOffset / 152.
     */
    private static final int SLOT_STRIDE = 152;   // per-group slot width

    private static final int DASH_ANIM = 500;   // blink toggle period (ms) for the arrow indicators

    /**
     * Resource input. closeStream closes it and nulls both stream fields; openResource replaces
     * them with a new resource.
     */
    public InputStream inputStream;
    public DataInputStream dataStream;
    public Random random;
    /**
     * Content area image. Painters that check needBufferRedraw rebuild it only while the flag is
     * set, then copy it to the screen.
     */
    public Image backBuffer;
    /**
     * Title bar image, 176 x 23. paintPanel rebuilds it only while needRedraw is set; paintHeader
     * and paintDetail rebuild it on every call.
     */
    public Image titleBar;
    /**
     * 138 x 215 card detail page built by renderItemPopup. paintColumns draws it clipped and
     * shifted up by the column's scroll.
     */
    public Image popupImage;
    /**
     * 66 image slots filled from the stream: slots 51 to 65 by loadIcons, the others by
     * loadImageRange. An unloaded slot stays null.
     */
    public Image[] preloadImage;
    /**
     * Label shown by drawScrollingText. drawLabel replaces it and restarts labelScroll only when
     * the name changes.
     */
    public String detailLabel;
    /**
     * Wrapped text lines, up to LINE_LIMIT. Painters draw the first lineCount entries 16 px apart;
     * a null entry is skipped but still takes its row.
     */
    public String[] textLines;
    /**
     * Name of each player row built by paintIndicators, with its icon rank in listIcons. There are
     * 8 entries, one per player slot; an icon of -1 draws a question mark instead of an image.
     */
    public String[] listNames;
    /**
     * Title-bar text that takes the place of the message list until processKey finds toastExpiry
     * has passed.
     */
    public String toastText;
    /**
     * Title-bar messages, shown one at a time at messageIndex. messageValues holds the value of
     * each one, read back by getCurrentCount.
     */
    public String[] messageTexts;
    /**
     * Clock time in ms after which the next processKey call drops the toast.
     */
    public long toastExpiry;
    /**
     * x of the card label row, saved by paintColumns for drawScrollingText.
     */
    public int labelX;
    public int labelColor;
    public int labelWidth;
    /**
     * Frame counter of label scrolling. It restarts when drawLabel sees a new name and when a
     * scroll cycle ends.
     */
    public int labelScroll;
    /**
     * Number of textLines entries that the painters draw.
     */
    public int lineCount;
    public int[] listIcons;
    /**
     * Mode whose list and board frame paintIndicators last built. Any other value, such as -1 or
     * the 0 set by paintWheel, makes it rebuild on its next call.
     */
    public int lastMode;
    /**
     * Fill colour used when paintPanel or paintHeader rebuilds the title bar. Each screen painter
     * sets it to its own background.
     */
    public int bannerBg;
    /**
     * Hint bits gathered by markDirty, only while the current player is human or absent.
     * paintIndicatorsFlags compares it with dirtyFlags to restart the display countdown.
     */
    public int hintMask;
    public int dirtyFlags;
    /**
     * Frames left in the hint display countdown, set to 20 whenever hintMask changes.
     */
    public int flagFrames;
    public int scrollBarMarks; // packed x | top y << 8 | bottom y << 16 of the last scroll bar
    /**
     * Overlay requests of the current frame. Painters set bits, and paintIndicatorsFlags draws the
     * matching icons, then clears every bit except 0x400 and sets the sign bit when that call
     * rendered.
     */
    public int hintBits;
    /**
     * Meaning depends on the screen: the background image height after loadBackground, the
     * overflow of a text list (negative when the text is shorter than the box), or the number of
     * player rows in paintIndicators.
     */
    public int contentSize;
    /**
     * Vertical scroll in pixels. Player lists move it in 36 px rows and text lists in 12 px steps.
     */
    public int scrollPos;
    /**
     * Bit t marks that popupImage holds column t's card; on the player summary screens a value of
     * 1 marks the summaries as wrapped. A value of 0 forces a rebuild.
     */
    public int popupCacheMask;
    /**
     * Phase of the spinner in paintSpinner. paintWheel stores the player's angle in it, and
     * handleScrollKey reads that angle back.
     */
    public int animPhase;
    /**
     * Horizontal scroll. In paintWheel it is a pixel offset along the 1744 px board loop; on
     * column screens it is a multiple of SLOT_STRIDE.
     */
    public int scrollOffset;
    /**
     * Title-bar slide offset. It changes by 44 px per processKey call and returns to 0 when the
     * slide ends.
     */
    public int slideX;
    /**
     * Number of filled message slots; addMessage writes at this index.
     */
    public int messageCount;
    public int messageIndex;
    public int[] messageValues;
    /**
     * Shared array of 71 ints. 0 to 9 hold per-group running counters, and 0 to 7 also hold the
     * two comparison panels' scroll state. 10 to 19 hold group sizes and 20 to 29 group x
     * positions. 30 to 39 hold each column's selected card, 40 to 49 its vertical scroll, 50 to 59
     * its content height and 60 to 69 an extra text offset. 70 holds the column count or the
     * active panel.
     */
    public int[] statBank;
    /**
     * True while a 36 px row step runs as two 18 px calls of handleGridKey.
     */
    public boolean stepping;
    /**
     * Direction of a row step: true moves scrollPos up.
     */
    public boolean stepBackward;
    /**
     * Direction of the running title-bar slide: true moves to the next message.
     */
    public boolean slideForward;
    /**
     * Direction of a column or board animation: true makes scrollOffset decrease.
     */
    public boolean scrollBackward;
    /**
     * True while scrollOffset is animating. Key handlers then only advance the animation.
     */
    public boolean animating;
    /**
     * True while the title bar slides between two messages.
     */
    public boolean sliding;
    /**
     * Card whose popup paintColumns last rendered, so a card that stays centred is not rebuilt
     * every frame.
     */
    public Property shownProperty;
    public static boolean needRedraw;
    public static boolean needBufferRedraw;
    /**
     * Scratch buffer shared by all instances. drawWrappedText collects each line in it.
     */
    public static StringBuffer m_work_buffer;
    /**
     * Number of listed properties counted by the last rebuild in paintColumns. It is returned
     * again on frames that skip the rebuild.
     */
    public static int itemCount;

    /**
     * Opens the named resource for the load calls and allocates the buffers. Any exception is
     * swallowed, so a failure leaves the fields after that point null. The static work buffer is
     * allocated by the first instance only and kept by later ones.
     */
    public CardView(String resourceName) {
        try {
            inputStream = getClass().getResourceAsStream(resourceName);
            dataStream = new DataInputStream(inputStream);
            // Also sets both redraw flags, so the first paint of any screen rebuilds its buffers.
            initBackBuffer();
            if (titleBar == null) {
                titleBar = Image.createImage(176, 23);
            }
            if (popupImage == null) {
                popupImage = Image.createImage(138, 215);
            }
            textLines = new String[LINE_LIMIT];

            if (statBank == null) {
                statBank = new int[71];
            }
            if (m_work_buffer == null) {
                m_work_buffer = new StringBuffer(2048);
            }
            preloadImage = new Image[66];

            popupCacheMask = 0;
            toastText = null;
            detailLabel = "";

            messageTexts = new String[11];
            messageValues = new int[11];
            listNames = new String[8];
            listIcons = new int[8];
            shownProperty = null;
        } catch (Exception e) {
        }
    }

    /**
     * Marks both buffers for rebuilding. The back buffer is created on first use and reused after
     * that.
     */
    public void initBackBuffer() {
        try {
            needBufferRedraw = true;
            needRedraw = true;

            if (backBuffer == null) {
                backBuffer = Image.createImage(176, BUFFER_HEIGHT);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns -1 while a slide runs; otherwise it returns the value stored with the message now
     * shown.
     */
    public int getCurrentCount() {
        return sliding ? -1 : messageValues[messageIndex];
    }

    /**
     * If close throws, or the stream is null, the exception is swallowed before the fields are
     * nulled, so both keep their old values.
     */
    public void closeStream() {
        try {
            inputStream.close();
            dataStream = null;
            inputStream = null;
        } catch (Exception e) {
        }
    }

    /**
     * Seeds the generator from the clock on first use, then returns nextInt with negative results
     * negated.
     */
    public int nextRandom() {
        if (random == null) {
            random = new Random(System.currentTimeMillis());
        }

        int val = random.nextInt();

        return val >= 0 ? val : -val;
    }

    /**
     * Reads a big-endian unsigned 16-bit value, 0 to 65535. It returns 0 when the read fails or
     * the stream is at its end.
     */
    public int readUShort() {
        int res = 0;

        try {
            res = dataStream.readUnsignedShort();
        } catch (Exception e) {
        }

        return res;
    }

    /**
     * Reads a modified UTF-8 string with its 2-byte length prefix, as DataInputStream.readUTF
     * defines it. It returns null when the read fails.
     */
    public String readString() {
        String res = null;

        try {
            res = dataStream.readUTF();
        } catch (Exception e) {
        }

        return res;
    }

    /**
     * Empties all 11 message slots and stops any slide. It then marks both buffers for redraw so
     * the title bar is rebuilt without messages.
     */
    public void clearMessages() {
        for (int i = 0; i < 11; ++i) {
            messageTexts[i] = null;
            messageValues[i] = 0;
        }

        slideX = 0;
        messageIndex = 0;
        messageCount = 0;

        sliding = false;

        needBufferRedraw = true;
        needRedraw = true;
    }

    /**
     * Clears the view state chosen by flag bits. Bit 1 zeroes each column's vertical scroll (40 to
     * 49), bit 2 each column's selected card (30 to 39), bit 4 the popup cache and bit 8 the
     * horizontal scroll. Example: flags 9 zeroes the column scrolls and scrollOffset. The message
     * list is cleared in every case.
     */
    public void resetView(int flags) {
        for (int ix = 0; ix < 10; ++ix) {
            if ((flags & 1) != 0) {
                statBank[ix + 40] = 0;
            }
            if ((flags & 2) != 0) {
                statBank[ix + 30] = 0;
            }
        }

        if ((flags & 4) != 0) {
            popupCacheMask = 0;
        }
        if ((flags & 8) != 0) {
            scrollOffset = 0;
        }

        clearMessages();
    }

    /**
     * Appends message msgId with its value. An id of 0 can only be appended, since -0 is not
     * negative. messageCount must be below 11, the size of messageTexts.
     */
    public void addMessage(int msgId, int value) {
        // a negative id starts a fresh message list
        if (msgId < 0) {
            msgId = -msgId;

            clearMessages();
        }
        // The text comes from the canvas string table at index msgId. After the post-increment
        // below, messageCount points at the next free slot.
        messageTexts[messageCount] = MonopolyCanvas.strings[msgId];
        messageValues[messageCount++] = value;

        needRedraw = true;
    }

    /**
     * Human players get the message panel. For other players the title strip is filled white
     * directly on the screen and one of two texts is shown: string 179 when the count of whole
     * seconds is even, 180 when it is odd.
     */
    public void paintTitleBar(Graphics g, Player2 aPlayer) {
        if (aPlayer.isHuman()) {
            paintPanel(g);
        } else {
            g.setColor(16777215);
            g.fillRect(0, BUFFER_HEIGHT, 176, 23);

            g.setColor(0);
            // alternate between two waiting texts every second
            g.drawString(MonopolyCanvas.strings[(System.currentTimeMillis() / 1000L & 1L) == 0L ? 179 : 180],
                    88,
                    183,
                    Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /**
     * Builds and shows the message title bar. Every call requests hint bit 1 and mask 8. It
     * rebuilds titleBar only while needRedraw is set, and a toast takes priority over the message
     * list. It then blits the bar and adds blinking arrows when more than one message can be
     * reached by sliding.
     */
    public void paintPanel(Graphics g) {
        hintBits |= 1;
        markDirty(8);

        if (needRedraw) {

            Graphics tg = titleBar.getGraphics();
            setSmallFont(tg, true);

            tg.setColor(bannerBg);
            tg.fillRect(0, 0, 176, 23);
            tg.setColor(0);

            if (toastText != null) {
                tg.drawString(toastText, 88, 0, Graphics.TOP | Graphics.HCENTER);
            } else if (messageTexts[messageIndex] != null) {
                // During a slide the current message is offset by slideX and its neighbour is
                // drawn one screen width away, so both move together.
                tg.drawString(messageTexts[messageIndex], 88 + slideX, 0, Graphics.TOP | Graphics.HCENTER);

                if (slideX != 0) {
                    if (slideX > 0) {
                        // slideX above 0 slides toward the previous message, drawn one screen
                        // width (176 px) to the left. The index wraps from 0 to the last entry:
                        // with messageCount 3 and index 0, entry 2 is drawn.
                        int indx = (messageIndex != 0) ? messageIndex
                                : messageCount;

                        tg.drawString(messageTexts[indx - 1],
                                slideX - 88,
                                0, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        // The next message wraps from the last entry to 0 and enters from the
                        // right, centred at 264 + slideX (220 when slideX is -44).
                        int indx = (messageIndex != messageCount - 1) ? messageIndex + 1
                                : 0;

                        tg.drawString(messageTexts[indx],
                                slideX + 264,
                                0, Graphics.TOP | Graphics.HCENTER);
                    }
                }
            }

            // Cleared only after the text is drawn. Later frames just blit the cached image until
            // a message, toast or slide change sets the flag again.
            needRedraw = false;

            setSmallFont(tg, false);
        }

        g.drawImage(titleBar, 0, BUFFER_HEIGHT, Graphics.TOP | Graphics.LEFT);

        // Arrows appear only when no slide runs and there are at least two messages. They show
        // while the time in 500 ms units is even, so they blink once per second.
        if (!sliding && messageCount > 1) {
            hintBits |= 2;
            markDirty(4);

            if ((System.currentTimeMillis() / DASH_ANIM & 1L) == 0L) {
                g.drawImage(preloadImage[8],
                        0,
                        173,
                        Graphics.VCENTER | Graphics.LEFT);
                g.drawImage(preloadImage[9],
                        175,
                        173,
                        Graphics.VCENTER | Graphics.RIGHT);
            }
        }
    }

    /**
     * While a toast shows, nothing else is handled and the key is returned as is. During a slide,
     * each call moves slideX 44 px; four calls reach ±176, where the index moves on with
     * wraparound. Consumed keys return 0, and 8 is reported as 50.
     */
    public int processKey(int k) {
        int key = k;

        // Expiry is checked only here, and the key that finds the toast expired is still passed
        // through without other handling.
        if (toastText != null) {
            if (toastExpiry < System.currentTimeMillis()) {
                toastText = null;
                needRedraw = true;
            }
        } else if (sliding) {
            // While a slide runs, each key only advances it and is returned unchanged.
            if (slideForward) {
                slideX -= 44;
                // The end test is an exact match, so slideX must start at 0 and change only in 44
                // px steps.
                if (slideX == -176) {
                    slideX = 0;
                    sliding = false;
                    // Forward end: the next message becomes current, wrapping from the last one to
                    // 0. With messageCount 3, index 2 goes to 0.
                    messageIndex = (messageIndex != messageCount - 1) ? messageIndex + 1 : 0;
                }
            } else {
                slideX += 44;
                if (slideX == 176) {
                    slideX = 0;
                    sliding = false;
                    // Backward end: index 0 wraps to messageCount - 1, and any other index steps
                    // down by one.
                    messageIndex = ((messageIndex != 0) ? messageIndex : messageCount) - 1;
                }
            }

            needRedraw = true;
        } else {
            if (messageCount > 1) {
                // Key 51 or 5 starts a forward slide and 49 or 2 a backward one. Setting key to 0
                // consumes it, so neither the second test nor the one below can fire for the same
                // key.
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
            }

            // Key 50 or 8 is passed on as 50 after the property masks are cleared. This is reached
            // only when no toast or slide is active.
            if (key == 50 || key == 8) {
                key = 50;
                Property.clearPropMasks();
            }
        }

        return key;
    }

    /**
     * Closes the current stream first, so the next read starts at the beginning of the new
     * resource.
     */
    public void openResource(String resourceName) {
        try {
            closeStream();
            inputStream = getClass().getResourceAsStream(resourceName);
            dataStream = new DataInputStream(inputStream);
        } catch (Exception e) {
        }
    }

    /**
     * Reads the next image and centres it on the full 186 px screen, splitting it between the back
     * buffer and the title bar. Example: a 176 x 150 image gets x 0 and y 18. The back buffer
     * shows its rows 0 to 144, and the title bar, drawn with y moved up by 163, shows rows 145 to
     * 149 at its top.
     */
    public void loadBackground() {
        bannerBg = 16777215;
        Image back = readImage();
        // Kept for paintScreen, which places its texts from the image height.
        contentSize = back.getHeight();

        Graphics bg = backBuffer.getGraphics();
        int x = (176 - back.getWidth()) / 2;
        int y = (186 - back.getHeight()) / 2;
        bg.setColor(16777215);
        bg.fillRect(0, 0, 176, BUFFER_HEIGHT);
        bg.drawImage(back, x, y, Graphics.TOP | Graphics.LEFT);

        // the lower part of the picture continues in the title bar
        Graphics tg = titleBar.getGraphics();
        tg.setColor(16777215);
        tg.fillRect(0, 0, 176, 23);
        tg.drawImage(back, x, y - BUFFER_HEIGHT, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Reads 15 images into slots 51 to 65 in stream order.
     */
    public void loadIcons() {
        for (int i = 0; i < 15; ++i) {
            preloadImage[i + 51] = readImage();
        }
    }

    /**
     * Fills slots from the first index up to, but not including, the second with consecutive
     * images from the stream.
     */
    public void loadImageRange(int from, int to) {
        for (int i = from; i < to; ++i) {
            preloadImage[i] = readImage();
        }
    }

    /**
     * Reads one image record: three unsigned shorts, the third being the byte length, then that
     * many bytes for Image.createImage. After each decode it calls the canvas's waitForFrame. Any
     * failure returns null.
     */
    public Image readImage() {
        Image image = null;

        try {
            // stored width and height are not needed
            readUShort();
            readUShort();
            int imageByteLength = readUShort();

            byte[] imageData = new byte[imageByteLength];
            dataStream.readFully(imageData);

            image = Image.createImage(imageData, 0, imageByteLength);
            MonopolyCanvas.instance.waitForFrame();
        } catch (Exception e) {
        }

        return image;
    }

    /**
     * Copies both cached buffers to the screen without rebuilding them. Mode 2 adds two texts,
     * each a quarter of the free height from the top or bottom edge. Example: with contentSize
     * 150, y is 9, so the texts sit at 9 and 177.
     */
    public void paintScreen(Graphics g, int mode) {
        bannerBg = 16777215;

        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(titleBar, 0, BUFFER_HEIGHT, Graphics.TOP | Graphics.LEFT);

        if (mode == 2) {
            int y = (186 - contentSize) / 4;
            g.drawString(MonopolyCanvas.strings[171], 88, y, Graphics.TOP | Graphics.HCENTER);
            g.drawString(MonopolyCanvas.strings[172], 88, 186 - y, Graphics.BOTTOM | Graphics.HCENTER);
        }

        paintSpinner(g);
    }

    /**
     * Draws the spinner only when image 50 is loaded: the image at the top-right corner and a hand
     * from (168, 7) to an end point chosen by animPhase. Java masks int shift distances to five
     * bits, so animPhase * 4 selects nibble animPhase mod 8 of each word. x is 175 minus its
     * nibble and y the nibble itself, so x stays within 160 to 175 and y within 0 to 15.
     */
    public void paintSpinner(Graphics g) {
        // each nibble of these words is one coordinate of the spinner hand's end point
        int low = 2095870466;
        int hi = 41741426;
        if (preloadImage[50] != null) {
            g.drawImage(preloadImage[50],
                    176,
                    0,
                    Graphics.TOP | Graphics.RIGHT);

            g.setColor(0);
            if (animPhase == 0) {
                animPhase++;
            }

            animPhase += 2;
            if (animPhase == 8) {
                animPhase = 0;
            }

            g.drawLine(168,
                    7,
                    175 - (low >> animPhase * 4 & 0xf),
                    hi >> animPhase * 4 & 0xf);
        }
    }

    /**
     * Maps a position on the 1744 px board loop to a square number. Inputs 0 to 1743 give 0 to 39,
     * and a negative input gets one 1744 added. Example: 500 leaves 64 after one side; 64 lies
     * inside the corner, giving 10. An input of 200 gives 1 + (200 - 76) / 40 = 4.
     */
    public int get_property_num(int m) {
        if (m < 0) {
            m += 1744;
        }
        int propertyNum = 0;

        // each side is 436 px long: a 76 px corner followed by nine 40 px squares
        while (m > 436) {
            m -= 436;
            propertyNum += 10;
        }

        if (m > 76) {
            propertyNum += 1 + (m - 76) / 40;
        }

        return propertyNum;
    }

    /**
     * Sets a scroll from an item index. Units 1 and 3 move scrollPos in 36 px rows, unit 2 moves
     * scrollOffset in 152 px columns, and any other unit is ignored. Example: y 2 with unit 2
     * gives scrollOffset 304.
     */
    public void setScrollValue(int y, int pixelsPerUnit) {
        switch (pixelsPerUnit) {
            case 1:
            case 3:
                scrollPos = 36 * y;
                break;

            case 2:
                scrollOffset = SLOT_STRIDE * y;
                break;

            default:
                break;
        }
    }

    /**
     * Resets scrolling for a new column view. col -1 means offset 0, col 0 also drops the popup
     * cache, and any other value becomes scrollOffset as given. The column scrolls 40 to 49 and
     * the scroll entries 0 to 7 of both comparison panels are zeroed too.
     */
    public void resetPosition(int col) {
        if (col == 0) {
            popupCacheMask = 0;
        }
        scrollOffset = (col == -1) ? 0 : col;

        needBufferRedraw = true;
        scrollPos = 0;

        for (int i = 0; i < 10; ++i) {
            statBank[i + 40] = 0;
        }

        statBank[7] = statBank[6] = statBank[3] = statBank[2] = statBank[5] = statBank[4] = statBank[1] = statBank[0] = 0;
    }

    /**
     * While needBufferRedraw is set, rebuilds the board strip around the player. It draws the
     * squares of one board side, the other players' tokens and the player's own token, then the
     * label of the centred square. Screen x is the loop position at the left edge minus the
     * square's position, so higher squares lie further left. The scrolling label is redrawn on
     * every call.
     */
    public void paintWheel(Graphics g, Player2 aPlayer) {
        bannerBg = 13842730;

        // Setting 0 makes paintIndicators rebuild its frame and list for every mode except 0.
        lastMode = 0;

        if (needBufferRedraw) {

            // Requests hints 0x4, 0x20 and 0x40 for the overlay.
            hintBits |= 0x64;
            markDirty(16);

            // From here on animPhase holds the player's angle; handleScrollKey reads it to find
            // the centred square.
            animPhase = aPlayer.getAngle();
            // side is the board side (square / 10) of the position 38 px before the centre
            // position. Only that side's squares and its two corners are drawn.
            int side = get_property_num((animPhase + scrollOffset - 38) % 1744) / 10;

            Graphics backGc = backBuffer.getGraphics();

            setSmallFont(backGc, true);

            backGc.setColor(12569763);
            // Two background bands: the upper 119 rows and everything below them.
            backGc.fillRect(0, 0, 176, 119);

            backGc.setColor(13842730);
            backGc.fillRect(0, 119, 176, 163);

            backGc.setColor(0);

            // px is the loop position at screen x 0, and propertyNum is the square that contains
            // it. The loop starts at that square's far end and walks to lower squares while moving
            // right.
            int px = (animPhase + 88 + scrollOffset) % 1744;
            int propertyNum = get_property_num(px);
            int tt;

            // next_border starts at px minus the position where square propertyNum ends, so it is
            // at most 0. Square n ends at (n + 1) * 40 + (n / 10 + 1) * 36; square 1, for example,
            // ends at 116.
            for (int next_border = px - ((propertyNum + 1) * 40 + (propertyNum / 10 + 1) * 36);
                 next_border < 176;
                 next_border += tt > 3 ? 40 : 75) {
                Property tproperty = MonopolyCanvas.getSquare(propertyNum);
                tt = tproperty.getType() & 0xff;

                // For side s, the first test covers squares s * 10 to s * 10 + 9, including corner
                // s * 10. The second test adds corner 10 * (s + 1) mod 40. Example: for side 0,
                // corner 10 passes because (10 + 30) % 40 / 10 is 0.
                if (propertyNum / 10 == side
                        || propertyNum % 10 == 0 && (propertyNum + 30) % 40 / 10 == side) {

                    // The type's low byte selects the icon, and the bits above it pick a variant
                    // for types 4, 6 and 8.
                    int cnum = tproperty.getType() >> 8;

                    int ico = -1;

                    backGc.drawLine(next_border, 43, next_border, 118);

                    switch (tt) {
                        case 0:
                            ico = 41;
                            break;
                        case 1:
                            ico = 43;
                            break;
                        case 2:
                            ico = 39;
                            break;
                        case 3:
                            ico = 45;
                            break;
                        case 4:
                            ico = 1 + cnum;
                            break;
                        case 5:
                            ico = 0;
                            break;
                        case 6:
                            ico = 5 + cnum;
                            break;
                        case 7:
                            ico = 63;
                            break;
                        case 8:
                            ico = 13 + cnum + 51;
                            break;
                        // Type 9 squares get a colour header and building icons. Level 5 draws a
                        // single image 62; lower levels draw that many copies of image 61, each
                        // placed one pixel less than the icon width after the previous one.
                        case 9: {
                            backGc.setColor(tproperty.getColor());
                            backGc.fillRect(next_border + 1, 44, 39, 23);
                            backGc.setColor(0);
                            backGc.drawLine(next_border, 67, next_border + 40 - 1, 67);

                            int lvl = tproperty.getLevel();
                            if (lvl == 5) {
                                backGc.drawImage(preloadImage[62],
                                        next_border + 20,
                                        66,
                                        Graphics.BOTTOM | Graphics.HCENTER);
                                break;
                            }

                            for (int k = 0; k < lvl; ++k) {
                                backGc.drawImage(preloadImage[61],
                                        next_border + (preloadImage[61].getWidth() - 1) * k + 2,
                                        66,
                                        Graphics.BOTTOM | Graphics.LEFT);
                            }
                            break;
                        }
                        default:
                            break;
                    }

                    // Types above 3 are 40 px squares; types 0 to 3 go to the 76 px corner branch.
                    if (tt > 3) {
                        backGc.drawLine(next_border, 43, next_border + 40 - 1, 43);
                        backGc.drawLine(next_border, 118, next_border + 40 - 1, 118);

                        if (ico != -1) {
                            // Type 6 with variant 1 has its icon centred in the square instead of
                            // standing on y 109.
                            if (tt == 6 && cnum == 1) {
                                backGc.drawImage(preloadImage[ico],
                                        next_border + 20,
                                        81,
                                        Graphics.VCENTER | Graphics.HCENTER);
                            } else {
                                backGc.drawImage(preloadImage[ico],
                                        next_border + 20,
                                        109,
                                        Graphics.BOTTOM | Graphics.HCENTER);
                            }
                        }

                        // The square's own icon goes below the colour header for type 9 (y 70) and
                        // near the top (y 46) otherwise.
                        backGc.drawImage(preloadImage[tproperty.getIcon()],
                                next_border + 20,
                                43 + (tt == 9 ? 27 : 3),
                                Graphics.TOP | Graphics.HCENTER);
                    } else {
                        // corner square
                        backGc.drawLine(next_border, 43, next_border + 76 - 1, 43);
                        backGc.drawLine(next_border, 118, next_border + 76 - 1, 118);
                        backGc.drawLine(next_border + 76 - 1, 16, next_border + 76 - 1, 118);

                        if (ico != -1) {
                            backGc.drawLine(next_border, 16, next_border, 118);

                            // The far corner of the side, 10 * (side + 1), uses the next image
                            // index and shows the colour of the square after it in its right 24
                            // px. It then blanks everything to its left, so squares of the next
                            // side do not show. The near corner shows the square before it on its
                            // left and blanks everything to its right.
                            if (propertyNum / 10 != side) {
                                ico++;
                                Property neighbour = MonopolyCanvas.getSquare((propertyNum + 1) % 40);
                                backGc.drawLine(next_border + 76 - 24, 16, next_border + 76 - 24, 43);
                                backGc.setColor(neighbour.getColor());
                                backGc.fillRect(next_border + 76 - 24 + 1, 16, 22, 27);

                                if (next_border > 0) {
                                    backGc.setColor(13842730);
                                    backGc.fillRect(0, 16, next_border, 103);
                                }
                            } else {
                                Property neighbour = MonopolyCanvas.getSquare((propertyNum + 39) % 40);
                                backGc.drawLine(next_border + 24, 16, next_border + 24, 43);
                                backGc.setColor(neighbour.getColor());
                                backGc.fillRect(next_border + 1, 16, 23, 27);

                                if (next_border + 76 < 176) {
                                    backGc.setColor(13842730);
                                    backGc.fillRect(next_border + 76, 16, 176 - (next_border + 76), 103);
                                }
                            }

                            backGc.setColor(0);
                            backGc.drawImage(preloadImage[ico],
                                    next_border + 38,
                                    81,
                                    Graphics.VCENTER | Graphics.HCENTER);
                        }
                    }
                }

                // Moving right on screen steps to the previous square, wrapping from 0 to 39.
                if (--propertyNum < 0) {
                    propertyNum = 39;
                }
            }

            // Screen x 88 maps to loop position px - 88, so the label names the square at the
            // centre of the strip.
            drawLabel(backGc, MonopolyCanvas.getSquare(get_property_num(px - 88)), aPlayer);

            // Visits every other player once, following getPreviousPlayer around the ring until it
            // comes back to aPlayer. Selected players are skipped.
            Player2 tplayer = MonopolyCanvas.getPreviousPlayer(aPlayer);

            do {
                if (!tplayer.isSelected()) {
                    // At angle 474, tokens are laid out by isJailed, and sa counts earlier ring
                    // players with the same angle and the same state. For isJailed players, x
                    // moves 16 px per earlier token and y drops 16 px for every three. The others
                    // move about 5 px (sa * 16 / 3) along y 118.
                    if (tplayer.getAngle() == 474) {
                        int sa = 0;
                        for (Player2 op = MonopolyCanvas.getPreviousPlayer(aPlayer);
                             op != tplayer;
                             op = MonopolyCanvas.getPreviousPlayer(op)) {
                            if (op.isJailed() == tplayer.isJailed() && op.getAngle() == tplayer.getAngle()) {
                                ++sa;
                            }
                        }

                        int tx;
                        int ty;
                        if (tplayer.isJailed()) {
                            tx = aPlayer.getAngle() - tplayer.getAngle() + scrollOffset + sa * 16 + 14 + 8 + 50;
                            ty = 63 + sa / 3 * 16;
                        } else {
                            tx = aPlayer.getAngle() - tplayer.getAngle() + scrollOffset + sa * 16 / 3 + 14 + 8 + 50;
                            ty = 118;
                        }

                        // A value below -436 is moved forward one full loop, and wrapPosition then
                        // folds anything above 872 back below 0.
                        if (tx < -436) {
                            tx += 1744;
                        }

                        backGc.drawImage(preloadImage[tplayer.getRank() + 18],
                                wrapPosition(tx),
                                ty,
                                Graphics.BOTTOM | Graphics.HCENTER);
                    } else if (tplayer.getPosition() % 10 == 0
                            || tplayer.getPosition() / 10 == side
                            || tplayer.getPosition() == 41) {

                        int sa = 0;
                        for (Player2 op = MonopolyCanvas.getPreviousPlayer(aPlayer);
                             op != tplayer;
                             op = MonopolyCanvas.getPreviousPlayer(op)) {
                            if (op.getAngle() == tplayer.getAngle()) {
                                ++sa;
                            }
                        }

                        // tokens on the same spot alternate left and right of it
                        int tx = aPlayer.getAngle() - tplayer.getAngle() + scrollOffset + 88
                                + (sa % 2 == 0 ? -8 : 8);

                        // Example: aPlayer at 0, a token at 1700, scrollOffset 0 and sa 0 give 0 -
                        // 1700 + 88 - 8 = -1620, which becomes 124 after adding 1744.
                        if (tx < -436) {
                            tx += 1744;
                        }

                        // Tokens sharing a spot also rise 7 px (14 / 2) per earlier token.
                        backGc.drawImage(preloadImage[tplayer.getRank() + 18],
                                wrapPosition(tx),
                                94 - sa * 14 / 2,
                                Graphics.BOTTOM | Graphics.HCENTER);
                    }
                }

                tplayer = MonopolyCanvas.getPreviousPlayer(tplayer);
            } while (tplayer != aPlayer);

            // The player's own token is drawn at the strip centre with image rank + 51, instead of
            // the rank + 18 set, and only when its square is a corner or on the shown side.
            int aap = get_property_num(animPhase % 1744);

            if (aap % 10 == 0 || aap / 10 == side) {
                backGc.drawImage(preloadImage[aPlayer.getRank() + 51],
                        wrapPosition(scrollOffset + 88),
                        115,
                        Graphics.BOTTOM | Graphics.HCENTER);
            }

            needBufferRedraw = false;
            setSmallFont(backGc, false);
            g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        // Runs on every call, not only on rebuilds, so a label wider than the screen keeps
        // scrolling. Colour 12569763 matches the upper band it fills behind the text.
        drawTextCentered(g, 12569763);
    }

    /**
     * Board-strip keys: 55 starts a forward animation, 57 a backward one, and 56 snaps back to the
     * player (offset 0). While animating, each call moves scrollOffset one pixel at a time, up to
     * 76 px, until a square centre is reached. Neighbouring centres are 40 px apart, or 58 across
     * a corner (38 + 20), so one call always reaches the next centre.
     */
    public int handleScrollKey(int k) {
        if (animating) {

            for (int j = 0; j < 76; ++j) {

                if (scrollBackward) {
                    // Backward steps wrap from below 0 to 1743. Forward steps are not wrapped
                    // here; the % 1744 below keeps the lookup in range.
                    if (--scrollOffset < 0) {
                        scrollOffset += 1744;
                    }
                } else {
                    ++scrollOffset;
                }

                int px = (animPhase + scrollOffset) % 1744;
                int i = get_property_num(px);

                // stop once the square is centred
                if (px == (i + 1) * 40 + (i / 10 + 1) * 36
                        - (i % 10 == 0 ? 76 : 40) / 2) {

                    animating = false;

                    break;
                }
            }

            needBufferRedraw = true;
            return k;
        }

        switch (k) {
            case 55:
                scrollBackward = false;
                animating = true;
                needBufferRedraw = true;
                break;

            case 56:
                scrollOffset = 0;
                needBufferRedraw = true;
                break;

            case 57:
                animating = true;
                scrollBackward = true;
                needBufferRedraw = true;
                break;

            default:
                break;
        }

        return k;
    }

    /**
     * Folds a strip x into about -872 to 872. Values above 1744 are reduced mod 1744, and values
     * above 872 are shifted down by 1744. Example: 1000 becomes -744 and 1800 becomes 56; negative
     * values pass through unchanged.
     */
    public int wrapPosition(int m) {
        if (m > 1744) {
            m %= 1744;
        }
        if (m > 872) {
            m -= 1744;
        }

        return m;
    }

    /**
     * Pip pattern of die face 1 to 6 centred on x, with pips 6 px apart. Odd values add
     * the centre, values above 1 one diagonal, above 3 the other, and 6 the middle pair. 5 gives
     * the centre and four corners.
     */
    public void drawDieFace(Graphics g, int face, int x) {
        // The die body (image 31) goes first, then pips from image 7 on top of it.
        g.drawImage(preloadImage[31], x, 81, Graphics.VCENTER | Graphics.HCENTER);

        if ((face & 1) == 1) {
            g.drawImage(preloadImage[7], x, 81, Graphics.VCENTER | Graphics.HCENTER);
        }

        if (face > 1) {
            g.drawImage(preloadImage[7], x - 6, 75, Graphics.VCENTER | Graphics.HCENTER);
            g.drawImage(preloadImage[7], x + 6, 87, Graphics.VCENTER | Graphics.HCENTER);
        }

        if (face > 3) {
            g.drawImage(preloadImage[7], x + 6, 75, Graphics.VCENTER | Graphics.HCENTER);
            g.drawImage(preloadImage[7], x - 6, 87, Graphics.VCENTER | Graphics.HCENTER);
        }

        if (face == 6) {
            g.drawImage(preloadImage[7], x - 6, 81, Graphics.VCENTER | Graphics.HCENTER);
            g.drawImage(preloadImage[7], x + 6, 81, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    /**
     * Paints the whole 186 px screen with two dice centred at 88 minus and plus dieOffset, which
     * leaves three equal gaps. Example: 40 px dice give (176 - 80) / 6 + 20 = 36, so the centres
     * are 52 and 124 with 32 px gaps. plain builds the faces from pips; otherwise face image 31 +
     * value is used. String 61 shows when turn is set; otherwise string 68 shows for a banked
     * double.
     */
    void drawDice(Graphics g, int die1, int die2, boolean turn, boolean banked, boolean plain) {
        int width = preloadImage[31].getWidth();
        int dieOffset = (176 - 2 * width) / 6 + width / 2;

        bannerBg = 13842730;

        g.setColor(13842730);
        g.fillRect(0, 0, 176, 186);
        g.setColor(0);

        if (plain) {
            drawDieFace(g, die1, 88 - dieOffset);
            drawDieFace(g, die2, 88 + dieOffset);
        } else {
            g.drawImage(preloadImage[31 + die1],
                    88 - dieOffset,
                    81,
                    Graphics.VCENTER | Graphics.HCENTER);
            g.drawImage(preloadImage[31 + die2],
                    88 + dieOffset,
                    81,
                    Graphics.VCENTER | Graphics.HCENTER);
        }

        if (turn) {
            g.drawString(MonopolyCanvas.strings[61],
                    88,
                    182,
                    Graphics.BOTTOM | Graphics.HCENTER);
        } else if (banked && (die1 == die2)) {
            g.drawString(MonopolyCanvas.strings[68],
                    88,
                    182,
                    Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /**
     * Switches between the small proportional font and the default font; setFont(null) selects the
     * default font.
     */
    public void setSmallFont(Graphics g, boolean isSet) {
        if (isSet) {
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        } else {
            g.setFont(null);
        }
    }

    /**
     * Fills the screen white and draws s as lines split at '#', 16 px apart from y 0, collecting
     * each line in the shared work buffer. The last segment is drawn when end reaches s.length(),
     * so "A#B" draws A at 0 and B at 16, and an empty string draws one empty line. Human players
     * also get string 61 at the bottom.
     */
    public void drawWrappedText(Graphics g, String s, Player2 aPlayer) {
        g.setColor(16777215);
        g.fillRect(0, 0, 176, 186);
        g.setColor(0);

        int vertSpan = 0;
        int end = -1;
        // '#' separates the lines
        do {
            ++end;
            if ((end != s.length()) && (s.charAt(end) != '#')) {
                m_work_buffer.append(s.charAt(end));
            } else {
                g.drawString(m_work_buffer.toString(),
                        88,
                        vertSpan,
                        Graphics.TOP | Graphics.HCENTER);

                vertSpan += 16;
                // Empties the collected line; delete clamps its end to the buffer length, and a
                // line is never longer than s.
                m_work_buffer.delete(0, s.length());
            }
        } while (end < s.length());

        if (aPlayer.isHuman()) {
            g.drawString(MonopolyCanvas.strings[61],
                    88,
                    186,
                    Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /**
     * Card-column keys for the property screens. announce is 0 for modes 3 to 5 and for mode 1 in
     * canvas state 34; it then suppresses focus notices and keeps the message list when a column
     * move starts. While animating, each call moves 76 px and stops on a multiple of 152, so a
     * move takes two calls. Otherwise keys scroll the centred column, cycle its card or start a
     * move.
     */
    public int handleAction(int k, Player2 bPlayer, int mode) {
        int announce = 1;

        switch (mode) {
            case 1:
                if (MonopolyCanvas.m_nState == 34) {
                    announce = 0;
                }
                break;
            case 3:
            case 4:
            case 5:
                announce = 0;
                break;
            default:
                break;
        }

        if (animating) {
            if (scrollBackward) {
                scrollOffset -= 76;
            } else {
                scrollOffset += 76;
            }

            // Example: moving back from 152 goes to 76, then to 0, where the animation ends.
            if (scrollOffset % SLOT_STRIDE == 0) {
                animating = false;

                if (announce != 0) {
                    Property.notifyFocus(0);
                }
            }

            needBufferRedraw = true;
        } else {
            // column is the centred one; scrollOffset / 152 must stay below 10 for the statBank
            // slot indices.
            int column = scrollOffset / SLOT_STRIDE;

            switch (k) {

                case 1:
                case 53:
                    // Scrolls the card page up 48 px, stopping at 0.
                    if (statBank[column + 40] != 0) {
                        statBank[column + 40] -= 48;
                        if (statBank[column + 40] < 0) {
                            statBank[column + 40] = 0;
                        }

                        needBufferRedraw = true;
                    }
                    break;

                case 6:
                case 48:
                    // Scrolls down 48 px while below the range. Example: range 100 and scroll 96
                    // give 144, which is clamped to 99.
                    if (statBank[column + 40] < statBank[column + 50]) {

                        statBank[column + 40] += 48;
                        if (statBank[column + 40] >= statBank[column + 50]) {
                            // Clamps to one below the range that renderItemPopup stored in
                            // [column + 50].
                            statBank[column + 40] = statBank[column + 50] - 1;
                        }

                        needBufferRedraw = true;
                    }
                    break;

                case 50:
                    needBufferRedraw = true;
                    break;

                case 55:
                    if (scrollOffset > 0) {
                        animating = true;
                        scrollBackward = true;
                        if (announce != 0) {
                            clearMessages();
                        }

                        popupCacheMask = 0;
                        needBufferRedraw = true;
                    }
                    break;

                case 56:
                    // Shows the next card of the centred group. The selection index only grows,
                    // and paintColumns takes it modulo the group size. The page scroll is reset
                    // for the new card.
                    statBank[column + 30]++;
                    statBank[column + 40] = 0;
                    bPlayer.resetCommand();
                    if (announce != 0) {
                        Property.notifyFocus(0);
                    }
                    popupCacheMask = 0;
                    needBufferRedraw = true;
                    break;

                case 57: {
                    Property.clearPropMasks();

                    // groups starts at -1, so it ends as the number of distinct listed groups
                    // minus one, the index of the last column. With 3 groups, the move is allowed
                    // while scrollOffset is below 304.
                    int groups = -1;
                    int seenGroups = 0;

                    for (int i = 0; i < 40; ++i) {
                        Property tproperty = MonopolyCanvas.getSquare(i);

                        if (Property.isListed(bPlayer, tproperty, mode)) {
                            int bit = 1 << tproperty.getGroup();

                            if ((seenGroups & bit) == 0) {
                                seenGroups |= bit;
                                ++groups;
                            }
                        }
                    }

                    if (scrollOffset < SLOT_STRIDE * groups) {
                        scrollBackward = false;
                        animating = true;

                        if (announce != 0) {
                            clearMessages();
                        }

                        popupCacheMask = 0;
                        needBufferRedraw = true;
                    }
                    break;
                }

                default:
                    break;
            }
        }

        return k;
    }

    /**
     * Draws a card's four stat rows (stats 1 to 4) from y ty and returns the baseline of the last
     * row. Type 9 rows show one to four copies of image 61, iconWidth apart, each starting lift px
     * above its row's text baseline. Other types show image 28 with an x1 to x4 label. Example: a
     * 9 x 14 image gives iconWidth 8, rowHeight 14 - 4 + 1 = 11 and lift 11 - 8 - 1 = 2.
     */
    public int drawItemDetails(Graphics g, Property aProperty, int ty) {
        int y;

        if ((aProperty.getType() & 0xff) == 9) {
            int iconWidth = preloadImage[61].getWidth() - 1;
            int rowHeight = preloadImage[61].getHeight() - iconWidth / 2 + 1;
            int lift = rowHeight - iconWidth - 1;

            g.drawImage(preloadImage[61], wrapPosition(0), ty, Graphics.TOP | Graphics.LEFT);
            int y2 = ty + (lift + rowHeight);
            g.drawString(Property.statFormat(aProperty.getStat(1), false),
                    133,
                    y2,
                    Graphics.BOTTOM | Graphics.RIGHT);
            g.drawImage(preloadImage[61], wrapPosition(0), y2 - lift, Graphics.TOP | Graphics.LEFT);
            g.drawImage(preloadImage[61], wrapPosition(iconWidth), y2 - lift, Graphics.TOP | Graphics.LEFT);
            int y3 = y2 + rowHeight;
            g.drawString(Property.statFormat(aProperty.getStat(2), false),
                    133,
                    y3,
                    Graphics.BOTTOM | Graphics.RIGHT);
            g.drawImage(preloadImage[61], wrapPosition(0), y3 - lift, Graphics.TOP | Graphics.LEFT);
            g.drawImage(preloadImage[61], wrapPosition(iconWidth), y3 - lift, Graphics.TOP | Graphics.LEFT);
            g.drawImage(preloadImage[61], wrapPosition(iconWidth * 2), y3 - lift, Graphics.TOP | Graphics.LEFT);
            int y4 = y3 + rowHeight;
            g.drawString(Property.statFormat(aProperty.getStat(3), false),
                    133,
                    y4,
                    Graphics.BOTTOM | Graphics.RIGHT);
            g.drawImage(preloadImage[61], wrapPosition(0), y4 - lift, Graphics.TOP | Graphics.LEFT);
            g.drawImage(preloadImage[61], wrapPosition(iconWidth), y4 - lift, Graphics.TOP | Graphics.LEFT);
            g.drawImage(preloadImage[61], wrapPosition(iconWidth * 2), y4 - lift, Graphics.TOP | Graphics.LEFT);
            g.drawImage(preloadImage[61], wrapPosition(iconWidth * 3), y4 - lift, Graphics.TOP | Graphics.LEFT);
            y = y4 + rowHeight;
            g.drawString(Property.statFormat(aProperty.getStat(4), false),
                    133,
                    y,
                    Graphics.BOTTOM | Graphics.RIGHT);
        } else {
            // Other types: rows are the image height plus 2 apart, and each label starts at the
            // image width plus 2.
            int iconWidth = preloadImage[28].getWidth() + 2;

            int rowHeight = preloadImage[28].getHeight() + 2;

            int lineY = ty + rowHeight;

            g.drawImage(preloadImage[28], 0, lineY, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString("x1", iconWidth, lineY, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString(Property.statFormat(aProperty.getStat(1), false),
                    133,
                    lineY,
                    Graphics.BOTTOM | Graphics.RIGHT);

            lineY += rowHeight;

            g.drawImage(preloadImage[28], 0, lineY, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString("x2", iconWidth, lineY, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString(Property.statFormat(aProperty.getStat(2), false),
                    133,
                    lineY,
                    Graphics.BOTTOM | Graphics.RIGHT);

            lineY += rowHeight;

            g.drawImage(preloadImage[28], 0, lineY, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString("x3", iconWidth, lineY, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString(Property.statFormat(aProperty.getStat(3), false),
                    133,
                    lineY,
                    Graphics.BOTTOM | Graphics.RIGHT);

            lineY += rowHeight;

            y = lineY;

            g.drawImage(preloadImage[28], 0, y, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString("x4", iconWidth, y, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString(Property.statFormat(aProperty.getStat(4), false),
                    133,
                    y,
                    Graphics.BOTTOM | Graphics.RIGHT);
        }

        return y;
    }

    /**
     * Renders aProperty into popupImage for column t unless bit t of popupCacheMask shows it is
     * already there. The mask is replaced, not extended, so only one column's page is cached at a
     * time. Returns true when it redrew. The final y sets statBank[t + 50] to the page height
     * minus 146, plus 41 when the whole type value is 9; handleAction uses it as the column's
     * scroll limit.
     */
    public boolean renderItemPopup(Property aProperty, int t) {
        boolean changed = false;

        if ((popupCacheMask & 1 << t) == 0) {
            popupCacheMask = 1 << t;
            changed = true;

            Graphics g = popupImage.getGraphics();
            int y = 0;
            g.setColor(16777215);
            g.fillRect(0, y, 138, 215);
            g.setColor(0);
            setSmallFont(g, true);

            // Locked cards show only three centred lines: strings 70 and 4 and the formatted stat
            // 9.
            if (aProperty.isLocked()) {

                g.drawString(MonopolyCanvas.strings[70], 67, y, Graphics.TOP | Graphics.HCENTER);
                y += 16;
                g.drawString(MonopolyCanvas.strings[4], 67, y, Graphics.TOP | Graphics.HCENTER);
                y += 16;
                g.drawString(Property.statFormat(aProperty.getStat(9)), 67, y, Graphics.TOP | Graphics.HCENTER);
                y += 16;
            } else {
                // Row metrics from building image 61, computed the same way as in drawItemDetails.
                int iconWidth = preloadImage[61].getWidth() - 1;
                int rowHeight = preloadImage[61].getHeight() - iconWidth / 2 + 1;
                int lift = rowHeight - iconWidth - 1;

                switch (aProperty.getType() & 0xff) {
                    // Type 7: owner name at the top right, image 63 centred on x 67, two headings,
                    // then the four stat rows.
                    case 7: {
                        if (aProperty.getOwner() != null) {
                            g.drawString(aProperty.getOwner().getName(),
                                    133,
                                    y + 2,
                                    Graphics.TOP | Graphics.RIGHT);
                        }

                        y += 18;

                        g.drawImage(preloadImage[63],
                                wrapPosition(67 - preloadImage[63].getWidth() / 2),
                                y,
                                Graphics.TOP | Graphics.LEFT);
                        int rowY = y + preloadImage[63].getHeight();

                        g.drawString(MonopolyCanvas.strings[0], 0, rowY, Graphics.TOP | Graphics.LEFT);
                        g.drawString(MonopolyCanvas.strings[6], 133, rowY, Graphics.TOP | Graphics.RIGHT);
                        rowY += 16;

                        y = drawItemDetails(g, aProperty, rowY);
                        break;
                    }
                    case 8: {
                        if (aProperty.getOwner() != null) {
                            g.drawString(aProperty.getOwner().getName(),
                                    133,
                                    y + 2,
                                    Graphics.TOP | Graphics.RIGHT);
                        }

                        y += 18;

                        // Type 8: image 64 + variant (13 + variant + 51) is the header. The two
                        // rows after it use images 29 and 30, swapped by the variant: one image
                        // alone with stat 0, then both together with stat 1.
                        g.drawImage(preloadImage[13 + (aProperty.getType() >> 8) + 51],
                                wrapPosition(67 - preloadImage[13 + (aProperty.getType() >> 8) + 51].getWidth() / 2),
                                y,
                                Graphics.TOP | Graphics.LEFT);
                        int rowY = y + preloadImage[13 + (aProperty.getType() >> 8) + 51].getHeight();

                        int variant = 29 + (aProperty.getType() >> 8);
                        int alt = 30 - (aProperty.getType() >> 8);
                        int blockHeight = Math.max(preloadImage[variant].getHeight(), preloadImage[alt].getHeight()) + 2;
                        int width = preloadImage[variant].getWidth() + 1;

                        g.drawString(MonopolyCanvas.strings[0], 0, rowY, Graphics.TOP | Graphics.LEFT);

                        rowY += 16;
                        int lineY = rowY + blockHeight;
                        g.drawImage(preloadImage[variant], 0, lineY, Graphics.BOTTOM | Graphics.LEFT);
                        g.drawString(aProperty.getStat(0) + "x",
                                133,
                                lineY,
                                Graphics.BOTTOM | Graphics.RIGHT);

                        y = lineY + blockHeight;
                        g.drawImage(preloadImage[variant], 0, y, Graphics.BOTTOM | Graphics.LEFT);
                        g.drawImage(preloadImage[alt], width, y, Graphics.BOTTOM | Graphics.LEFT);
                        g.drawString(aProperty.getStat(1) + "x",
                                133,
                                y,
                                Graphics.BOTTOM | Graphics.RIGHT);
                        break;
                    }
                    // Type 9: price (stat 0), the four rent rows, a row with image 62 and stat 5,
                    // then a cost section with image 61 and stat 6 and image 62 and stat 7.
                    case 9: {
                        g.drawString(MonopolyCanvas.strings[0], 0, y, Graphics.TOP | Graphics.LEFT);
                        g.drawString(MonopolyCanvas.strings[6], 133, y, Graphics.TOP | Graphics.RIGHT);
                        y += 16;
                        g.drawString(MonopolyCanvas.strings[1], 0, y, Graphics.TOP | Graphics.LEFT);
                        g.drawString(Property.statFormat(aProperty.getStat(0), false),
                                133,
                                y,
                                Graphics.TOP | Graphics.RIGHT);
                        y += 16;

                        int detailEnd = drawItemDetails(g, aProperty, y);

                        g.drawImage(preloadImage[62], wrapPosition(0), detailEnd - lift, Graphics.TOP | Graphics.LEFT);
                        int hotelY = detailEnd + rowHeight;
                        g.drawString(Property.statFormat(aProperty.getStat(5), false),
                                133,
                                hotelY,
                                Graphics.BOTTOM | Graphics.RIGHT);

                        int costY = hotelY + lift;
                        g.drawString(MonopolyCanvas.strings[2], 0, costY, Graphics.TOP | Graphics.LEFT);
                        costY += 16;

                        g.drawImage(preloadImage[61], wrapPosition(0), costY, Graphics.TOP | Graphics.LEFT);
                        int houseY = costY + (lift + rowHeight);
                        g.drawString(Property.statFormat(aProperty.getStat(6), false),
                                133,
                                houseY,
                                Graphics.BOTTOM | Graphics.RIGHT);
                        g.drawImage(preloadImage[62], wrapPosition(0), houseY - lift, Graphics.TOP | Graphics.LEFT);
                        int hotelCostY = houseY + rowHeight;
                        g.drawString(Property.statFormat(aProperty.getStat(7), false),
                                133,
                                hotelCostY,
                                Graphics.BOTTOM | Graphics.RIGHT);

                        y = hotelCostY + lift;
                        break;
                    }
                    default:
                        break;
                }

                // Every unlocked type ends with strings 5 and 3 and stat 8.
                g.drawString(MonopolyCanvas.strings[5], 0, y, Graphics.TOP | Graphics.LEFT);
                y += 16;

                g.drawString(MonopolyCanvas.strings[3], 0, y, Graphics.TOP | Graphics.LEFT);
                g.drawString(Property.statFormat(aProperty.getStat(8), false),
                        133,
                        y,
                        Graphics.TOP | Graphics.RIGHT);
                y += 16 + lift;
            }

            // Example: a page ending at y 200 on a card whose type value is not 9 stores 54, so
            // handleAction lets the scroll reach 53.
            statBank[t + 50] = y - 146 + (aProperty.getType() == 9 ? 41 : 0);

            setSmallFont(g, false);
        }

        return changed;
    }

    /**
     * Counts listed properties per group into 0 to 9 and 10 to 19, ignoring groups of 10 and
     * above. Each non-empty group then gets a column x in 20 to 29: the first at 19 -
     * scrollOffset, each next one 152 further. Example: groups 2 and 5 with scrollOffset 152 get
     * -133 and 19, so group 5 is centred. Empty groups keep old entries. Indices 0 to 9 are zeroed
     * at the end so callers can use them as running card counters.
     */
    public void countItemsPerSlot(Player2 targetPlayer, int evaluationMode) {
        Property.clearPropMasks();

        for (int i = 0; i < 10; ++i) {
            statBank[i] = statBank[i + 10] = 0;
        }

        for (int i = 0; i < 40; ++i) {
            Property tproperty = MonopolyCanvas.getSquare(i);

            if (Property.isListed(targetPlayer, tproperty, evaluationMode)) {

                int g = tproperty.getGroup();

                if (g < 10) {
                    ++statBank[g];
                    ++statBank[g + 10];
                }
            }
        }

        int xpos = 19 - scrollOffset;

        for (int i = 0; i < 10; ++i) {

            if (statBank[i] != 0) {
                statBank[i + 20] = xpos;
                xpos += SLOT_STRIDE;
            }

            statBank[i] = 0;
        }
    }

    /**
     * Draws a 3 px wide scroll bar of height h at (x, y), with a thumb showing viewY within a
     * range of barH. When x is on screen it also records the bar's ends for the overlay arrows.
     * Example: h 159, viewY 0 and barH 300 give an inner height of 157 and a thumb end of 157 *
     * 157 / 300 = 82, so the thumb covers the top 81 px.
     */
    public void drawScrollBar(Graphics g, int x, int y, int h, int viewY, int barH) {
        hintBits |= 0x80;
        markDirty(1);

        if ((x >= 0) && (x < 176)) {
            // Each packed field is 8 bits wide, so x and both y values must stay below 256.
            scrollBarMarks = x + ((y + 3) << 8) + ((y + h - 3) << 16);
        }

        g.drawRect(x, y, 2, h - 1);

        h -= 2;

        int val = h * viewY / barH;

        int th = ((viewY + h) * h) / barH;

        // When the view runs past the end, the thumb end is clamped to the track.
        if (th > h) {
            th = h;
        }
        g.drawRect(x + 1, y + val + 1, 1, th - val - 1);
    }

    /**
     * Gets the square's label for the mover and measures it in the small font. It draws the label
     * at the top of g, centred when it fits and left-aligned when it is wider than 176 px. With g
     * null only the label state is updated. A new name restarts the label scroll.
     */
    void drawLabel(Graphics g, Property aProperty, Player2 mover) {
        String name = aProperty.getLabel(mover);

        int width = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(name);

        if (g != null) {
            if (width > 176) {
                g.drawString(name, 0, 0, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawString(name, (176 - width) / 2, 0, Graphics.TOP | Graphics.LEFT);
            }
        }

        if (name.compareTo(detailLabel) != 0) {
            detailLabel = name;
            labelScroll = 0;
            labelWidth = width;
        }
    }

    /**
     * Full-width label row at the top of the screen; lo is the fill colour used when the label has
     * to scroll.
     */
    void drawTextCentered(Graphics g, int lo) {
        drawScrollingText(g, lo, 0, 0, 176);
    }

    /**
     * Draws detailLabel in a w px window at (x, y). A label that fits is centred over whatever is
     * below it. A wider one gets a filled 21 px strip and scrolls: it holds for 30 frames, moves 1
     * px per frame until its end meets the window edge, holds again, and restarts after labelWidth
     * - w + 60 frames. Example: 200 px in a 176 px window moves during frames 31 to 54, stays at
     * -24, and restarts after frame 84.
     */
    void drawScrollingText(Graphics g, int col, int x, int y, int w) {
        if (labelWidth <= w) {
            g.drawString(detailLabel,
                    x + (w - labelWidth) / 2,
                    y,
                    Graphics.TOP | Graphics.LEFT);
        } else {
            // too wide: pause, scroll to the end, pause again, then restart
            int offset = 0;

            g.setColor(col);
            g.fillRect(x, y, w, 21);
            g.setColor(0);

            if (labelScroll > 30) {

                offset = 30 - labelScroll;

                if (labelScroll > 30 + labelWidth - w) {
                    offset = w - labelWidth;
                }
            }

            g.setClip(x, y, w, 21);
            g.drawString(detailLabel, x + offset, y, Graphics.TOP | Graphics.LEFT);
            // Restores the full-screen clip.
            g.setClip(0, 0, 176, 186);

            if (++labelScroll > labelWidth - w + 60) {
                labelScroll = 0;
            }
        }
    }

    /**
     * While needBufferRedraw is set, rebuilds the property card columns. Each listed property,
     * taken in board order, is drawn in its group's column, with the selected card in front and
     * the others as slivers stacked to its right. The centred front card also updates the label
     * and the popup page shown in its text area. The label scrolls on every call once cards exist
     * and no move runs. Returns the number of listed properties.
     */
    public int paintColumns(Graphics g, Player2 mover, int evaluationMode) {
        hintBits |= 0x64;
        markDirty(32);

        bannerBg = 16777215;

        if (needBufferRedraw) {

            Graphics backGc = backBuffer.getGraphics();

            setSmallFont(backGc, true);

            backGc.setColor(16777215);
            backGc.fillRect(0, 0, 176, BUFFER_HEIGHT);
            backGc.setColor(0);

            countItemsPerSlot(mover, evaluationMode);

            itemCount = 0;

            for (int i = 0; i < 40; ++i) {
                Property tproperty = MonopolyCanvas.getSquare(i);

                if (Property.isListed(mover, tproperty, evaluationMode)) {

                    ++itemCount;

                    int g2 = tproperty.getGroup();

                    // px is the column index: a group's x is 19 - scrollOffset + 152 * k, so
                    // adding scrollOffset and subtracting 19 leaves 152 * k.
                    int px = (statBank[g2 + 20] + scrollOffset - 19) / SLOT_STRIDE;

                    // Only columns at least partly on screen (x from -150 to 176) are drawn.
                    if (statBank[g2 + 20] >= -150 && statBank[g2 + 20] <= 176) {

                        // A negative selection index gets the group size added once, so the modulo
                        // below picks a card. Example: -1 in a group of 3 becomes 2.
                        if (statBank[px + 30] < 0) {
                            statBank[px + 30] += statBank[g2 + 10];
                        }

                        // statBank[g2] counts the cards of this group drawn so far, so it equals
                        // the selection modulo the group size only for the selected card.
                        if (statBank[g2 + 20] == 19
                                && statBank[g2] == statBank[px + 30] % statBank[g2 + 10]) {
                            drawLabel(null, tproperty, mover);

                            if (shownProperty != tproperty) {
                                shownProperty = tproperty;
                                renderItemPopup(tproperty, px);
                            }
                        } else {
                            shownProperty = null;
                        }

                        if (g2 < 10) {

                            if (statBank[g2] == statBank[px + 30] % statBank[g2 + 10]) {

                                // Type 9 front cards get a colour header with the owner's name and
                                // their buildings, as on the board strip.
                                if (tproperty.getType() == 9) {
                                    backGc.drawLine(statBank[g2 + 20], 58, statBank[g2 + 20] + 138 - 1, 58);
                                    backGc.setColor(tproperty.getColor());
                                    backGc.fillRect(statBank[g2 + 20] + 1, 1, 137, 57);
                                    backGc.setColor(0);

                                    if (tproperty.getOwner() != null) {
                                        backGc.drawString(tproperty.getOwner().getName(),
                                                statBank[g2 + 20] + 138 - 1,
                                                18,
                                                Graphics.TOP | Graphics.RIGHT);
                                    }

                                    int level = tproperty.getLevel();

                                    if (level == 5) {
                                        backGc.drawImage(preloadImage[62],
                                                statBank[g2 + 20] + 2,
                                                56,
                                                Graphics.BOTTOM | Graphics.LEFT);
                                    } else {
                                        for (int k = 0; k < level; ++k) {
                                            backGc.drawImage(preloadImage[61],
                                                    statBank[g2 + 20] + 2 + preloadImage[61].getWidth() * k,
                                                    56,
                                                    Graphics.BOTTOM | Graphics.LEFT);
                                        }
                                    }
                                }

                                int clipX;
                                int clipY;
                                int clipH;

                                // The text area is 134 px wide and ends 2 px above the buffer
                                // bottom. It starts at y 60, below the header, for type 9 and at y
                                // 19, below the label row, otherwise.
                                switch (tproperty.getType() & 0xff) {
                                    case 9:
                                        clipX = statBank[g2 + 20] + 2;
                                        clipY = 60;
                                        clipH = BUFFER_HEIGHT - clipY - 2;
                                        break;

                                    default:
                                        clipX = statBank[g2 + 20] + 2;
                                        clipY = 19;
                                        clipH = BUFFER_HEIGHT - clipY - 2;
                                        break;
                                }

                                backGc.setClip(clipX, clipY, 134, clipH);

                                // The page is drawn only for the centred selected card and not
                                // during a move, shifted up by the column's scroll. labelX and
                                // labelColor record where and on which colour the label row goes.
                                if (!animating && statBank[g2 + 20] == 19
                                        && statBank[g2] == statBank[px + 30] % statBank[g2 + 10]) {
                                    labelX = clipX;
                                    backGc.drawImage(popupImage,
                                            clipX,
                                            clipY - statBank[px + 40],
                                            Graphics.TOP | Graphics.LEFT);
                                    labelColor = tproperty.getColor();
                                }

                                backGc.setClip(0, 0, 176, BUFFER_HEIGHT);

                                // A scroll bar appears once the page is taller than the area; its
                                // range is the extra height plus the area height.
                                if (statBank[px + 50] > 0) {
                                    drawScrollBar(backGc,
                                            clipX + 138 - 4,
                                            clipY - 2,
                                            clipH + 4,
                                            statBank[px + 40],
                                            statBank[px + 50] + clipH + 1);
                                }
                            }

                            // cards of the same group are stacked behind the front one
                            if (statBank[g2]++ == 0) {
                                backGc.drawRect(statBank[g2 + 20], 0, 138, 162);
                            } else {
                                // Later cards of the group are 3 px slivers right of the frame,
                                // moved 3 px right and 4 px down per card. Example: the third card
                                // (counter 3 after the increment) goes at x + 141, y 8.
                                backGc.drawRect(statBank[g2 + 20] + 138 + (statBank[g2] * 3 - 6),
                                        statBank[g2] * 4 - 4,
                                        3,
                                        162 - (statBank[g2] * 4 - 4));

                                if (tproperty.getGroup() < 8) {
                                    backGc.drawLine(statBank[g2 + 20] + 138 - 6 + statBank[g2] * 3,
                                            16 + statBank[g2] * 4 - 4 + 24 + 16 + 4,
                                            statBank[g2 + 20] + 138 - 3 + statBank[g2] * 3,
                                            16 + statBank[g2] * 4 - 4 + 24 + 16 + 4);

                                    backGc.setColor(tproperty.getColor());

                                    backGc.fillRect(statBank[g2 + 20] + 138 - 6 + statBank[g2] * 3 + 1,
                                            statBank[g2] * 4 - 4 + 1,
                                            2,
                                            59);

                                    backGc.setColor(0);
                                }
                            }
                        }
                    }
                }
            }

            setSmallFont(backGc, false);

            needBufferRedraw = false;

            g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        // Runs every frame so a long label keeps moving. It is skipped when nothing is listed or a
        // column move runs.
        if ((itemCount != 0) && (!animating)) {
            drawScrollingText(g, labelColor, labelX, 1, 135);
        }

        return itemCount;
    }

    /**
     * Recomputes column positions for the mover's listed properties, zeroes every column's page
     * scroll and drops the popup cache, so the next paint rebuilds the page.
     */
    public void selectItem(Property aProperty, Player2 mover, int evaluationMode) {
        countItemsPerSlot(mover, evaluationMode);

        int g = aProperty.getGroup();
        int px = (statBank[g + 20] + scrollOffset - 15) / SLOT_STRIDE;

        for (int i = 0; i < 10; ++i) {
            statBank[i + 40] = 0;
        }

        popupCacheMask = 0;
    }

    /**
     * Returns the board index of the selected card in the centred column, using the same
     * front-card test as paintColumns. Returns 40 when no card is centred or a column move runs.
     */
    public int getSelectedSquare(Player2 mover, int evaluationMode) {
        int result = 40;

        if (!animating) {
            countItemsPerSlot(mover, evaluationMode);

            for (int i = 0; i < 40; ++i) {
                Property tproperty = MonopolyCanvas.getSquare(i);

                if (Property.isListed(mover, tproperty, evaluationMode)) {
                    int g = tproperty.getGroup();
                    int px = (statBank[g + 20] + scrollOffset - 19) / SLOT_STRIDE;

                    if (statBank[g + 20] == 19 && statBank[g] == statBank[px + 30] % statBank[g + 10]) {
                        return i;
                    }

                    statBank[g]++;
                }
            }
        }

        return result;
    }

    /**
     * Draws a text box over the back buffer straight onto g, only while needBufferRedraw is set. A
     * negative contentSize means the text is shorter than the box; the box then shrinks by that
     * amount and is centred. Example: -40 gives a box 120 px high from y 22, with text from y 24.
     * Otherwise text starts at 4 - scrollPos, and a scroll bar shows when the text overflows.
     */
    public void paintList(Graphics g) {
        // Marks the list as scrollable for getHintState and handleNav; paintIndicatorsFlags keeps
        // this bit.
        hintBits |= 0x400;

        if (needBufferRedraw) {

            g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.setColor(16777215);

            int top;

            if (contentSize < 0) {

                g.fillRect(5, 2 - contentSize / 2, 167, 159 + contentSize + 1);
                g.setColor(0);
                g.drawRect(5, 2 - contentSize / 2, 165, 159 + contentSize - 1);

                top = 4 - contentSize / 2;
            } else {

                g.fillRect(5, 2, 167, 160);

                g.setColor(0);
                g.drawRect(5, 2, 165, 158);

                top = 4 - scrollPos;
            }

            g.setClip(7, 4, 159, 155);

            for (int i = 0; i < lineCount; ++i) {

                if (textLines[i] != null) {
                    g.drawString(textLines[i], 86, top, Graphics.TOP | Graphics.HCENTER);
                }
                top += 16;
            }

            g.setClip(0, 0, 176, 186);

            if (contentSize > 0) {
                // The bar's range is the overflow plus the 155 px visible height.
                drawScrollBar(g, 168, 2, 159, scrollPos, contentSize + 155);
            }

            needBufferRedraw = false;
        }
    }

    /**
     * Returns a scroll hint for text lists. It is 0 without a list or in canvas states 36, 38 and
     * 45; 1 at the top with more below; 2 in the middle; and 3 at the end or when nothing
     * overflows (contentSize 0 or less).
     */
    public int getHintState() {
        int x = MonopolyCanvas.m_nState;
        int result = 0;

        if (((hintBits & 0x400) != 0) && (x != 36) && (x != 38) && (x != 45)) {

            if (scrollPos < contentSize) {
                result = (scrollPos == 0) ? 1 : 2;
            } else {
                result = 3;
            }
        }

        return result;
    }

    /**
     * Scrolls text lists 12 px per key within 0 to contentSize and consumes the key (returns 0)
     * when it moves. Example: contentSize 30 goes 0, 12, 24, 30. Pressing down at the end clears
     * list bit 0x400 and passes the key on.
     */
    public int handleNav(int k) {
        int key = k;

        switch (key) {

            case 1:
            case 53:

                if (scrollPos != 0) {

                    scrollPos -= 12;
                    if (scrollPos < 0) {
                        scrollPos = 0;
                    }

                    needBufferRedraw = true;

                    key = 0;
                }
                break;

            case 6:
            case 48:

                if (scrollPos < contentSize) {

                    scrollPos += 12;

                    if (scrollPos > contentSize) {
                        scrollPos = contentSize;
                    }

                    needBufferRedraw = true;

                    key = 0;
                } else if (scrollPos == contentSize) {
                    hintBits &= ~0x400;
                }
                break;

            default:
                break;
        }

        return key;
    }

    /**
     * Takes the key from the player's chooseAction and clears its dirty flag for up and down keys.
     * It then scrolls as handleNav does and returns that result.
     */
    public int handleNavEntity(Player2 aPlayer) {
        int rc = aPlayer.chooseAction();

        switch (rc) {

            case 1:
            case 53:

                aPlayer.clearDirtyFlag(true);
                break;

            case 6:
            case 48:

                aPlayer.clearDirtyFlag(true);
                break;

            default:
                break;
        }

        return handleNav(rc);
    }

    /**
     * Rebuilds the title bar on every call with the current bannerBg, regardless of needRedraw.
     * String 61 shows when extLarge is set and the player is human or absent.
     */
    public void paintHeader(Graphics g, Player2 aPlayer, boolean extLarge) {
        Graphics tg = titleBar.getGraphics();

        setSmallFont(tg, true);

        tg.setColor(bannerBg);
        tg.fillRect(0, 0, 176, 23);
        tg.setColor(0);

        if (((aPlayer == null) || (aPlayer.isHuman())) && (extLarge)) {

            tg.drawString(MonopolyCanvas.strings[61], 88, 0, Graphics.TOP | Graphics.HCENTER);
        }

        setSmallFont(tg, false);

        g.drawImage(titleBar, 0, BUFFER_HEIGHT, Graphics.TOP | Graphics.LEFT);
    }

    public void setToast(String s) {
        // showing the same toast again dismisses it
        if ((toastText != null) && (toastText.equals(s))) {
            toastText = null;

            toastExpiry = System.currentTimeMillis();
        } else {
            toastText = s;

            // The toast shows for 2000 ms; processKey removes it on the first key after that.
            toastExpiry = System.currentTimeMillis() + 2000L;
        }

        needRedraw = true;
    }

    /**
     * Key handling for the player screens, by mode. Modes 0 and 2 are columns of player summaries;
     * 1, 3, 4 and 6 are player row lists. Mode 5 goes to handleAction with its mode 3, and mode 7
     * goes to handleAction with the dialog owner and mode 1. Running animations advance on each
     * call and swallow keys until they end.
     */
    public int handleGridKey(int k, int mode, Player2 bPlayer) {
        int key = k;

        switch (mode) {
            case 0:
            case 2: {

                if (animating) {
                    if (scrollBackward) {
                        scrollOffset -= 76;
                    } else {
                        scrollOffset += 76;
                    }

                    if ((scrollOffset % SLOT_STRIDE) == 0) {
                        animating = false;
                    }

                    // The summary cache is dropped during a move, so paintIndicators re-wraps the
                    // summary once the move ends.
                    needBufferRedraw = true;
                    popupCacheMask = 0;
                    break;
                }

                popupCacheMask = 1;

                int column = scrollOffset / SLOT_STRIDE;

                switch (key) {

                    case 1:
                    case 53:

                        if (statBank[column + 40] != 0) {

                            // Summary text scrolls 12 px per key, stopping at 0.
                            statBank[column + 40] -= 12;
                            if (statBank[column + 40] < 0) {
                                statBank[column + 40] = 0;
                            }

                            needBufferRedraw = true;
                        }
                        break;

                    case 6:
                    case 48:

                        // Scrolling down stops near the range in [column + 50] less the extra
                        // offset in [column + 60].
                        if (statBank[column + 40] < statBank[column + 50] - statBank[column + 60] - 130) {

                            statBank[column + 40] += 12;
                            // Example: range 200 with offset 0 allows down presses while the
                            // scroll is below 70. A scroll of 60 becomes 72, which is below the
                            // clamp point 77, and the next press is refused.
                            if (statBank[column + 40] >= statBank[column + 50] - statBank[column + 60] - 123) {

                                statBank[column + 40] = statBank[column + 50] - statBank[column + 60] - 1 - 123;
                            }

                            needBufferRedraw = true;
                        }
                        break;

                    case 55:
                        if (scrollOffset > 0) {
                            animating = true;
                            scrollBackward = true;
                            popupCacheMask = 0;
                        }
                        break;

                    case 57:
                        // statBank[70] is the column count that paintIndicators last computed.
                        if (column < (statBank[70] - 1)) {
                            scrollBackward = false;
                            animating = true;
                            popupCacheMask = 0;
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
                // Rows are 36 px. Each call moves 18 px and the step ends on a multiple of 36, so
                // one row takes two calls.
                if (stepping) {
                    if (stepBackward) {
                        scrollPos -= 18;
                    } else {
                        scrollPos += 18;
                    }
                    if ((scrollPos % 36) == 0) {
                        stepping = false;
                    }

                    needBufferRedraw = true;
                    break;
                }

                switch (key) {
                    case 1:
                    case 53:

                        if (scrollPos > 0) {
                            needBufferRedraw = true;
                            stepBackward = true;
                            stepping = true;
                        }
                        break;

                    case 6:
                    case 48:

                        // contentSize holds the row count here, and the last row starts at
                        // (contentSize - 1) * 36. With 4 rows, steps down are allowed while
                        // scrollPos is below 108.
                        if (scrollPos < (contentSize - 1) * 36) {
                            needBufferRedraw = true;
                            stepping = true;
                            stepBackward = false;
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 5:
                key = handleAction(key, bPlayer, 3);
                break;

            case 7:
                key = handleAction(key, MonopolyCanvas.dialogOwner, 1);
                break;

            default:
                break;
        }

        return key;
    }

    /**
     * Returns the player shown at the current scroll position, or null while a move runs. Only
     * unselected players count, in slot order from aPlayer. Modes 0 and 2 count 152 px columns and
     * modes 1, 3 and 4 count 36 px rows. Modes 0 and 4 start one unit back, so aPlayer itself is
     * passed over, as in the lists that begin with the next player. Example: mode 0, players in
     * slots 0 to 2, aPlayer in slot 0, scrollOffset 152: slot 0 brings the count to 0, slot 1 to
     * 152, and slot 2 is returned.
     */
    public Player2 findNeighbor(Player2 aPlayer, int mode) {
        Player2 bPlayer = null;

        switch (mode) {
            case 0:
            case 2:
                if (!animating) {
                    int offset = (mode == 0) ? -SLOT_STRIDE : 0;

                    int j;
                    for (j = 0; (bPlayer = MonopolyCanvas.instance.getPlayerAt(j)) != aPlayer; j++) {
                        // find the player's own slot
                    }

                    // The loop also keeps going while it stands on a selected player, so the
                    // result is never a selected player.
                    while (offset != scrollOffset || bPlayer.isSelected()) {
                        if (!bPlayer.isSelected()) {
                            offset += SLOT_STRIDE;
                        }

                        do {
                            // Slots wrap at 8, and empty slots are skipped.
                            j = (j + 1) % 8;
                            bPlayer = MonopolyCanvas.instance.getPlayerAt(j);
                        } while (bPlayer == null);
                    }
                }
                break;

            case 1:
            case 3:
            case 4:
                if (!stepping) {
                    int offset = (mode == 4) ? -36 : 0;

                    int j;
                    for (j = 0; (bPlayer = MonopolyCanvas.instance.getPlayerAt(j)) != aPlayer; j++) {
                        // find the player's own slot
                    }

                    while (offset != scrollPos || bPlayer.isSelected()) {
                        if (!bPlayer.isSelected()) {
                            offset += 36;
                        }

                        do {
                            j = (j + 1) % 8;
                            bPlayer = MonopolyCanvas.instance.getPlayerAt(j);
                        } while (bPlayer == null);
                    }
                }
                break;

            case 6:
                if (!stepping) {
                    // Mode 6 counts only unselected players, as its drawn list does.
                    int offset = 0;

                    int j;
                    for (j = 0; MonopolyCanvas.instance.getPlayerAt(j) != aPlayer; j++) {
                        // find the player's own slot
                    }

                    while (offset != scrollPos) {
                        offset += 36;

                        do {
                            j = (j + 1) % 8;
                        } while (MonopolyCanvas.instance.getPlayerAt(j) == null || MonopolyCanvas.instance.getPlayerAt(j).isSelected());
                    }

                    bPlayer = MonopolyCanvas.instance.getPlayerAt(j);
                }
                break;

            default:
                break;
        }

        return bPlayer;
    }

    /**
     * Only type 9 squares get a framed colour box; other types draw nothing. In both cases the
     * colour is reset to 0.
     */
    public void drawSwatch(Property aProperty, Graphics g, int x0, int y0, int w, int h) {
        switch (aProperty.getType() & 0xff) {
            case 9:
                g.drawRect(x0, y0, w, h);
                g.setColor(aProperty.getColor());
                g.fillRect(x0 + 1, y0 + 1, w - 1, h - 1);
                break;

            default:
                break;
        }

        g.setColor(0);
    }

    /**
     * Paints the player screens. Modes 0 and 2 show a row of player summary columns and mode 1 a
     * miniature board with token markers and a player list inside it. Modes 3, 4 and 6 show a
     * full-height player list, and 5 and 7 the card columns through paintColumns. Modes 5 and 7
     * run on every call and draw straight to g; the other modes draw into the back buffer only
     * while needBufferRedraw is set, then blit it.
     */
    public void paintIndicators(Graphics g, int mode, Player2 mover) {
        bannerBg = 16777215;

        if (needBufferRedraw || mode == 5 || mode == 7) {

            int showList = 0;
            int listX = 0;
            int listY = 0;
            int listW = 0;
            int listH = 0;

            Graphics backGc = null;

            if (mode != 5 && mode != 7) {

                backGc = backBuffer.getGraphics();

                backGc.setColor(16777215);

                // Mode 1 clears only the inside of the miniature board, keeping the border squares
                // drawn when the mode was entered.
                if (mode == 1) {
                    backGc.fillRect(16, 11, 145, 145);
                } else {
                    backGc.fillRect(0, 0, 176, BUFFER_HEIGHT);
                }

                backGc.setColor(0);
                setSmallFont(backGc, true);
            }

            switch (mode) {
                case 0:
                case 2: {

                    lastMode = -1;

                    // Summaries are recomputed only when idle and not yet cached. statBank[70]
                    // counts the columns, and only the player whose column is centred has the
                    // summary string wrapped into textLines, with the result stored at 50 +
                    // column.
                    if (!animating && popupCacheMask == 0) {
                        statBank[70] = 0;

                        int px;
                        for (px = 0; MonopolyCanvas.instance.getPlayerAt(px) != mover; ++px) {
                            // find the mover's slot
                        }

                        Player2 tmover = mover;

                        // Mode 0 starts with the player after the mover, leaving out the mover's
                        // own column; mode 2 starts with the mover.
                        if (mode == 0) {
                            do {
                                px = (px + 1) % 8;
                                tmover = MonopolyCanvas.instance.getPlayerAt(px);
                            } while (tmover == null || tmover.isSelected());
                        }

                        do {
                            // only the visible player's summary text is wrapped
                            if (!animating && statBank[70] == scrollOffset / SLOT_STRIDE && !tmover.isSelected()) {

                                // For each owned property, worth adds stat 8 unless the property
                                // is locked, and half the building cost. Houses add the level
                                // times half of stat 6; level 5 adds half of stat 7 plus four
                                // times half of stat 6. Example: level 3 with stat 6 of 100 adds
                                // 150.
                                int worth = tmover.getBudget();

                                int towned = 0;
                                int tlocked = 0;
                                int thouses = 0;
                                int thotels = 0;

                                for (int i = 0; i < 40; ++i) {

                                    Property tproperty = MonopolyCanvas.getSquare(i);

                                    if (tproperty.getOwner() == tmover) {
                                        ++towned;

                                        if (tproperty.isLocked()) {
                                            ++tlocked;
                                        } else {
                                            worth += tproperty.getStat(8);
                                        }

                                        if (tproperty.getType() == 9) {
                                            if (tproperty.getLevel() == 5) {
                                                worth = worth + tproperty.getStat(7) / 2 + 4 * (tproperty.getStat(6) / 2);
                                                ++thotels;
                                            } else {
                                                worth += tproperty.getLevel() * (tproperty.getStat(6) / 2);
                                                thouses += tproperty.getLevel();
                                            }
                                        }
                                    }
                                }

                                MonopolyCanvas.messageArgs[0] = Property.statFormat(tmover.getBudget());
                                MonopolyCanvas.messageArgs[1] = Property.statFormat(worth);
                                MonopolyCanvas.messageArgs[2] = String.valueOf(towned);
                                MonopolyCanvas.messageArgs[3] = String.valueOf(tlocked);
                                MonopolyCanvas.messageArgs[4] = String.valueOf(thouses);
                                MonopolyCanvas.messageArgs[5] = String.valueOf(thotels);

                                // Wrapped to the 138 px column width into the shared text lines.
                                int n = MessageLines.wrapText(138, MonopolyCanvas.strings[111]);

                                statBank[statBank[70] + 50] = n;
                            }

                            statBank[70]++;

                            do {
                                px = (px + 1) % 8;
                                tmover = MonopolyCanvas.instance.getPlayerAt(px);
                            } while (tmover == null || tmover.isSelected());
                        } while (tmover != mover);

                        // Marks the summaries as computed until handleGridKey starts a column
                        // move.
                        popupCacheMask = 1;
                    }

                    // Side arrows appear only when there is more than one column to move to.
                    if (statBank[70] > 1) {
                        hintBits |= 0x60;
                        markDirty(1024);
                    }

                    int slot = 0;
                    // Columns are 146 px wide and 152 apart, the first at 15 - scrollOffset. Only
                    // those between -146 and 176 are drawn.
                    int x = 15 - scrollOffset;

                    int px;
                    for (px = 0; MonopolyCanvas.instance.getPlayerAt(px) != mover; ++px) {
                        // find the mover's slot
                    }

                    Player2 tmover = mover;

                    if (mode == 0) {
                        do {
                            px = (px + 1) % 8;
                            tmover = MonopolyCanvas.instance.getPlayerAt(px);
                        } while (tmover == null || tmover.isSelected());
                    }

                    do {
                        if (x >= -146 && x <= 176 && !tmover.isSelected()) {

                            backGc.drawRect(x, 0, 146, 162);

                            backGc.drawLine(x, 35, x + 146, 35);

                            backGc.drawString(tmover.getName(), x + 4, 26, Graphics.BOTTOM | Graphics.LEFT);

                            backGc.drawImage(preloadImage[tmover.getRank() + 51],
                                    x + 146 - 2,
                                    18,
                                    Graphics.VCENTER | Graphics.RIGHT);

                            if (!animating) {

                                backGc.setClip(x + 2, 38, 138, 123);

                                // Text starts below the 35 px header, moved up by the column's
                                // scroll plus its extra offset, and is clipped to the 123 px body.
                                int lineY = 38 - statBank[slot + 40] - statBank[slot + 60];
                                int lineX = x + 69;

                                for (int i = 0; i < lineCount; ++i) {
                                    if (textLines[i] != null) {
                                        backGc.drawString(textLines[i], lineX, lineY, Graphics.TOP | Graphics.HCENTER);
                                    }
                                    lineY += 16;
                                }

                                backGc.setClip(0, 0, 176, BUFFER_HEIGHT);
                            }

                            // A scroll bar appears when the value stored for the column exceeds
                            // 130, the body height used for the bar.
                            if (statBank[slot + 50] > 130) {

                                drawScrollBar(backGc,
                                        x + 146 - 2,
                                        35,
                                        130,
                                        statBank[slot + 40],
                                        statBank[slot + 50] - statBank[slot + 60] + 1);
                            }
                        }

                        x += SLOT_STRIDE;

                        ++slot;

                        do {
                            px = (px + 1) % 8;
                            tmover = MonopolyCanvas.instance.getPlayerAt(px);
                        } while (tmover == null || tmover.isSelected());
                    } while (tmover != mover);

                    break;
                }

                case 1: {
                    // Assigned, not or-ed: mode 1 shows only hints 8 and 0x10 and drops any bits
                    // set earlier in the frame.
                    hintBits = 24;
                    markDirty(128);

                    // The outer board frame, with a colour swatch for each side square, is drawn
                    // only on entering the mode; later calls redraw just the inner area.
                    if (lastMode != mode) {
                        backGc.setColor(16777215);
                        backGc.fillRect(0, 0, 176, BUFFER_HEIGHT);
                        backGc.setColor(12569763);
                        backGc.fillRect(0, -6, 176, 176);
                        backGc.setColor(0);
                        backGc.drawRect(0, -6, 176, 176);
                        backGc.drawRect(15, 10, 146, 146);

                        // miniature board with the colour strip of every side square
                        for (int i = 0; i < 10; ++i) {
                            backGc.drawLine(0, 9 + i * 10 + 1, 15, 9 + i * 10 + 1);
                            backGc.drawLine(161, 9 + i * 10 + 1, 176, 9 + i * 10 + 1);
                            backGc.drawLine(15 + i * 10, -6, 15 + i * 10, 9);
                            backGc.drawLine(15 + i * 10, 156, 15 + i * 10, 170);

                            // Each side has 10 cells, 10 px apart. The top row shows squares 21 to
                            // 30, the bottom row 9 down to 0, the left column 19 down to 10, and
                            // the right column 31 to 39 and then 0.
                            drawSwatch(MonopolyCanvas.getSquare(21 + i), backGc, 15 + i * 10, 7, 10, 3);
                            drawSwatch(MonopolyCanvas.getSquare(9 - i), backGc, 15 + i * 10, 156, 10, 3);
                            drawSwatch(MonopolyCanvas.getSquare(19 - i), backGc, 12, 9 + i * 10 + 1, 3, 10);
                            drawSwatch(MonopolyCanvas.getSquare((31 + i) % 40), backGc, 161, 9 + i * 10 + 1, 3, 10);
                        }
                    }

                    int px;
                    for (px = 0; MonopolyCanvas.instance.getPlayerAt(px) != mover; ++px) {
                        // find the mover's slot
                    }

                    Player2 tmover = mover;

                    showList = 1;
                    listX = 18;
                    listY = 12;
                    listH = 139;
                    listW = 141;

                    int markX = -1;
                    int markY = 0;

                    do {
                        if (!tmover.isSelected()) {
                            int pos = tmover.getPosition();
                            int tx = 0;
                            int ty = 0;

                            // Markers go in the border cell of the token's square: 1 to 9 along
                            // the bottom from right to left, 11 to 19 up the left side, 21 to 29
                            // along the top, and 31 to 39 down the right side. Example: position 3
                            // gives x 15 + 6 * 10 + 3 = 78 on y 162.
                            if (pos % 10 != 0 && pos != 41) {
                                if (pos < 10) {
                                    tx = 15 + (9 - pos) * 10 + 3;
                                    ty = 162;
                                } else if (pos < 20) {
                                    tx = 3;
                                    ty = 9 + (19 - pos) * 10 + 4;
                                } else if (pos < 30) {
                                    tx = 15 + (pos - 21) * 10 + 3;
                                    ty = -2;
                                } else if (pos < 40) {
                                    tx = 168;
                                    ty = 9 + (pos - 31) * 10 + 4;
                                }
                            } else {
                                // Corners and position 41 (41 / 10 is 4) use the four board
                                // corners: 0 bottom right, 10 and 41 bottom left, 20 top left and
                                // 30 top right.
                                switch (pos / 10) {
                                    case 0:
                                        tx = 168;
                                        ty = 162;
                                        break;
                                    case 1:
                                    case 4:
                                        tx = 3;
                                        ty = 162;
                                        break;
                                    case 2:
                                        tx = 3;
                                        ty = -2;
                                        break;
                                    case 3:
                                        tx = 168;
                                        ty = -2;
                                        break;
                                    default:
                                        break;
                                }
                            }

                            // The player at the list's scroll position gets a solid black marker;
                            // the others get a 3 px dot framed in colour 12569763.
                            if (tmover == findNeighbor(mover, mode)) {
                                markX = tx;
                                markY = ty;
                            } else {
                                backGc.setColor(12569763);
                                backGc.fillRect(tx, ty, 5, 5);
                                backGc.setColor(0);
                                backGc.fillRect(tx + 1, ty + 1, 3, 3);
                            }
                        }

                        if (markX != -1) {
                            backGc.fillRect(markX, markY, 5, 5);
                        }

                        do {
                            px = (px + 1) % 8;
                            tmover = MonopolyCanvas.instance.getPlayerAt(px);
                        } while (tmover == null || tmover.isSelected());
                    } while (tmover != mover);

                    break;
                }

                case 4:
                    hintBits |= 4;
                    // falls through
                case 3:
                case 6:
                    // A null mover leaves a blank screen and no list.
                    if (mover == null) {
                        backGc.setColor(16777215);
                        backGc.fillRect(0, 0, 176, 186);
                        showList = 0;
                    } else {
                        showList = 1;
                    }

                    listX = 0;
                    listY = 0;
                    listW = 176;
                    listH = BUFFER_HEIGHT;
                    break;

                case 5:
                    lastMode = -1;
                    paintColumns(g, mover, 3);
                    break;

                case 7: {
                    lastMode = -1;

                    // When no card is listed, the message lines are drawn vertically centred
                    // straight onto g, and the label is cleared so it stops scrolling.
                    if (paintColumns(g, MonopolyCanvas.dialogOwner, 1) == 0) {
                        backGc = backBuffer.getGraphics();
                        backGc.setColor(16777215);
                        backGc.fillRect(0, 0, 176, BUFFER_HEIGHT);
                        backGc.setColor(0);
                        setSmallFont(backGc, true);

                        int y = (BUFFER_HEIGHT - MessageLines.textHeight(182)) / 2;

                        for (int i = 0; i < lineCount; ++i) {
                            if (textLines[i] != null) {
                                g.drawString(textLines[i], 86, y, Graphics.TOP | Graphics.HCENTER);
                            }
                            y += 16;
                        }

                        needBufferRedraw = false;
                        detailLabel = "";
                    }
                    break;
                }

                default:
                    break;
            }

            if (showList != 0) {
                // The row list is rebuilt only on entering a mode. The scroll returns to the top,
                // and contentSize becomes the number of unselected players, starting with the
                // mover, or with the next player in mode 4.
                if (lastMode != mode) {
                    lastMode = mode;
                    scrollPos = 0;
                    contentSize = 0;

                    int px;
                    for (px = 0; MonopolyCanvas.instance.getPlayerAt(px) != mover; ++px) {
                        // find the mover's slot
                    }

                    Player2 tmover = mover;

                    if (mode == 4) {
                        do {
                            px = (px + 1) % 8;
                            tmover = MonopolyCanvas.instance.getPlayerAt(px);
                        } while (tmover == null || tmover.isSelected());
                    }

                    do {
                        if (!tmover.isSelected()) {
                            listNames[contentSize] = tmover.getName();

                            // In mode 6, non-human players show a question mark instead of their
                            // icon.
                            if (!tmover.isHuman() && mode == 6) {
                                listIcons[contentSize] = -1;
                            } else {
                                listIcons[contentSize] = tmover.getRank();
                            }

                            contentSize++;
                        }

                        do {
                            px = (px + 1) % 8;
                            tmover = MonopolyCanvas.instance.getPlayerAt(px);
                        } while (tmover == null || tmover.isSelected());
                    } while (tmover != mover);
                }

                hintBits |= 0x18;
                markDirty(64);

                int rowY;
                // Rows are 36 px, and scrollPos is the top of the highlighted row. Once that row
                // would pass the bottom, the whole list shifts up to keep it visible. Example:
                // listH 163 and scrollPos 144 give rowY -17, putting the highlight at 127 to 162.
                if (scrollPos > listH - 36) {
                    rowY = listY + (listH - 36 - scrollPos);
                } else {
                    rowY = listY;
                }

                int firstY = rowY;

                backGc.setClip(listX, listY, listW, listH);

                int row = 0;
                while (row < contentSize) {
                    if (listIcons[row] == -1) {
                        backGc.drawString("?", listX + 10, rowY + 18 + 8, Graphics.BOTTOM | Graphics.LEFT);
                    } else {
                        backGc.drawImage(preloadImage[listIcons[row] + 51],
                                listX + 1 + 17,
                                rowY + 18,
                                Graphics.VCENTER | Graphics.HCENTER);
                    }

                    backGc.drawString(listNames[row], listX + 4 + 34, rowY + 18 + 8, Graphics.BOTTOM | Graphics.LEFT);

                    row++;
                    rowY += 36;
                }

                // The highlight frame sits at the selected row, 36 px per row below the first.
                backGc.drawRect(listX, scrollPos + firstY, listW - 1, 35);
                backGc.setClip(0, 0, 176, BUFFER_HEIGHT);
            }

            // Modes 5 and 7 leave the flag and the blit to paintColumns.
            if (mode != 5 && mode != 7) {
                needBufferRedraw = false;
                setSmallFont(backGc, false);
                g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Draws one comparison panel's entries from vec[start], clipped to viewHeight rows from
     * beginning. The side follows from beginning: above y 81 it is the top panel. The side selects
     * its scroll entries side * 2 and side * 2 + 1 and its content height at side * 2 + 5. Entries
     * are drawn 16 px apart, and statLen records their total so handlePanelKey can limit the
     * scroll. An empty list shows string 127 and zeroes that panel's state.
     */
    public void drawStatLines(Graphics g, int beginning, int viewHeight, int[] vec, int start) {
        hintBits |= 0x200;
        markDirty(512);

        g.setClip(0, beginning, 176, viewHeight);

        int side = beginning < 81 ? 0 : 1;

        if (vec[start] == 0) {

            g.drawString(MonopolyCanvas.strings[127],
                    88,
                    beginning + 16 + viewHeight / 2 - 5,
                    Graphics.BOTTOM | Graphics.HCENTER);

            statBank[side * 2 + 5] = statBank[side * 2 + 4] =
                    statBank[side * 2 + 1] = statBank[side * 2] = 0;
        } else {
            g.getFont();

            int statLen = 0;

            // Lines move left by the panel's x scroll and up by its y scroll. y is a bottom
            // baseline, so the first line ends 19 px below beginning.
            int startx = 1 - statBank[side * 2];

            int cury = beginning + 16 - statBank[side * 2 + 1] + 3;

            // entries are (kind, value) pairs terminated by a zero kind
            for (int i = start; vec[i] != 0; i += 2) {
                String s2 = null;

                switch (vec[i]) {

                    case 1: {
                        Property tproperty = MonopolyCanvas.getSquare(vec[i + 1]);

                        // Kind 1 is a square, with string 137 in front when it is locked. Kind 2
                        // is a fixed string, and kinds 3 and 4 are a label with a formatted value.
                        // Other kinds draw nothing and take no row.
                        s2 = (tproperty.isLocked() ? MonopolyCanvas.strings[137] + " " : "")
                                + tproperty.getLabel((Player2) null);
                        break;
                    }

                    case 2:
                        s2 = MonopolyCanvas.strings[138];
                        break;

                    case 3:
                        s2 = MonopolyCanvas.strings[136] + " " + Property.statFormat(vec[i + 1]);
                        break;

                    case 4:
                        s2 = MonopolyCanvas.strings[128] + " " + Property.statFormat(vec[i + 1]);
                        break;

                    default:
                        break;
                }

                if (s2 != null) {

                    g.drawString(s2, startx, cury, Graphics.BOTTOM | Graphics.LEFT);

                    cury += 16;

                    statLen += 16;
                }
            }

            statBank[side * 2 + 5] = statLen;
        }

        g.setClip(0, 0, 176, BUFFER_HEIGHT);
    }

    /**
     * While needBufferRedraw is set, shows two players' entries in a top and a bottom panel.
     * statBank[70] picks the active panel (0 is the top). The inactive panel's entries use colour
     * 8421504, as does a name whose player is not the current one. Hint bits and scroll-bar marks
     * from the top panel are saved and reset, so afterwards only the active panel's hints remain.
     */
    public void paintCompare(Graphics g, Player2 lPlayer, Player2 rPlayer, int[] mvec) {
        int orient = (statBank[70] == 0) ? 1 : 0;

        if (needBufferRedraw) {

            int savedMask = hintBits;

            int savedMarks = scrollBarMarks;

            Graphics backGc = backBuffer.getGraphics();

            backGc.setColor(16777215);
            backGc.fillRect(0, 0, 176, BUFFER_HEIGHT);

            backGc.setColor(0);

            setSmallFont(backGc, true);

            backGc.drawLine(0, 19, 176, 19);
            backGc.drawLine(0, 81, 176, 81);
            backGc.drawLine(0, 100, 176, 100);
            backGc.drawLine(0, 162, 176, 162);

            backGc.drawImage(preloadImage[lPlayer.getRank() + 18], 1, 17, Graphics.BOTTOM | Graphics.LEFT);

            if (MonopolyCanvas.instance.getCurrentPlayer() != lPlayer) {
                backGc.setColor(8421504);
            }
            backGc.drawString(lPlayer.getName(), 18, 20, Graphics.BOTTOM | Graphics.LEFT);
            backGc.setColor(0);

            if (orient == 0) {
                backGc.setColor(8421504);
            }

            // Top panel: rows 21 to 79 from vec[0]; a scroll bar appears when its entries take
            // more than 60 px.
            drawStatLines(backGc, 21, 59, mvec, 0);

            if (statBank[5] > 60) {
                drawScrollBar(backGc, 174, 19, 63, statBank[1], statBank[5] + 1);
            }

            backGc.setColor(0);

            // the inactive side's hints must not show
            int leftMask = hintBits;
            int leftMarks = scrollBarMarks;
            hintBits = savedMask;
            scrollBarMarks = savedMarks;

            backGc.setColor(0);

            backGc.drawImage(preloadImage[rPlayer.getRank() + 18], 1, 98, Graphics.BOTTOM | Graphics.LEFT);

            if (MonopolyCanvas.instance.getCurrentPlayer() != rPlayer) {
                backGc.setColor(8421504);
            }
            backGc.drawString(rPlayer.getName(), 18, 101, Graphics.BOTTOM | Graphics.LEFT);
            backGc.setColor(0);

            if (orient != 0) {
                backGc.setColor(8421504);
            }

            // Bottom panel: rows 102 to 158, with its entries starting at vec[64].
            drawStatLines(backGc, 102, 57, mvec, 64);

            if (statBank[7] > 60) {
                drawScrollBar(backGc, 174, 100, 62, statBank[3], statBank[7] + 1);
            }

            backGc.setColor(0);

            // When the top panel is active, its saved hints replace the bottom panel's.
            if (orient != 0) {
                hintBits = leftMask;
                scrollBarMarks = leftMarks;
            }

            needBufferRedraw = false;

            setSmallFont(backGc, false);

            g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Makes the top panel (bLeft) or the bottom one active. When updateY is set, it also zeroes
     * that panel's scroll and content height.
     */
    public void setPanelSide(boolean bLeft, boolean updateY) {
        if (updateY) {
            int side = bLeft ? 0 : 1;

            statBank[side * 2 + 5] = statBank[side * 2 + 4] =
                    statBank[side * 2 + 1] = statBank[side * 2] = 0;
        }

        statBank[70] = bLeft ? 0 : 1;

        needBufferRedraw = true;
    }

    public boolean isLeftPanel() {
        return statBank[70] == 0;
    }

    /**
     * Scrolls the active panel 1 px per key: up while above 0, down while the scroll is at most
     * content height - 60. So 96 px of entries allow a scroll of up to 37. Key 56 switches panels,
     * resets the player's command and notifies focus with whether the top panel is now active.
     */
    public int handlePanelKey(int k, Player2 bPlayer) {
        int key = k;

        switch (key) {

            case 1:
            case 53:

                if (statBank[statBank[70] * 2 + 1] > 0) {

                    --statBank[statBank[70] * 2 + 1];

                    needBufferRedraw = true;
                }
                break;

            case 6:
            case 48:

                if (statBank[statBank[70] * 2 + 1] <= statBank[statBank[70] * 2 + 5] - 60) {

                    ++statBank[statBank[70] * 2 + 1];

                    needBufferRedraw = true;
                }
                break;

            case 56:
                statBank[70] = 1 - statBank[70];
                bPlayer.resetCommand();
                Property.notifyFocus(statBank[70] == 0);
                needBufferRedraw = true;
                break;

            default:
                break;
        }

        return key;
    }

    /**
     * Runs only once image 4 is loaded: fills the back buffer white and draws the image centred at
     * (88, 93). With g set the result is shown. extLarge also clears the title bar and draws the
     * spinner, which needs a non-null g.
     */
    public void drawBanner(Graphics g, boolean extLarge) {
        if ((preloadImage != null) && (preloadImage[4] != null)) {
            Graphics tg = backBuffer.getGraphics();

            bannerBg = 16777215;
            tg.setColor(16777215);
            tg.fillRect(0, 0, 176, BUFFER_HEIGHT);

            tg.drawImage(preloadImage[4], 88, 93, Graphics.VCENTER | Graphics.HCENTER);

            if (g != null) {
                g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            }

            if (extLarge) {
                Graphics hg = titleBar.getGraphics();

                hg.setColor(16777215);

                hg.fillRect(0, 0, 176, 23);

                g.drawImage(titleBar, 0, BUFFER_HEIGHT, Graphics.TOP | Graphics.LEFT);

                paintSpinner(g);
            }
        }
    }

    /**
     * Records hint bits only while the current player is human or there is none, so non-human
     * turns never start the hint countdown.
     */
    public void markDirty(int mask) {
        Player2 aPlayer = MonopolyCanvas.instance.getCurrentPlayer();

        if ((aPlayer == null) || (aPlayer.isHuman())) {
            hintMask |= mask;
        }
    }

    /**
     * Draws overlay icons for the bits in hintBits, when render is set or during the 20-frame
     * countdown that starts when hintMask changes (human turns only). Bit 1 draws a centre icon in
     * the title bar unless sliding, and bit 2 both title-bar arrows. Unless animating: 0x204 draws
     * a centre icon (y 81 with bit 4, else y 8), 0x20 and 0x40 side arrows, 8 and 0x10 top and
     * bottom arrows, and 0x80 arrows at the recorded scroll-bar ends.
     */
    public void paintIndicatorsFlags(Graphics g, boolean render) {
        // newly requested hints stay visible for a while
        if (hintMask != dirtyFlags) {
            flagFrames = 20;

            dirtyFlags = hintMask;
        }

        Player2 aPlayer = MonopolyCanvas.instance.getCurrentPlayer();

        if (render || ((flagFrames > 0) && ((aPlayer == null) || (aPlayer.isHuman())))) {

            if (flagFrames > 0) {
                --flagFrames;
            }

            if ((hintBits & 1) != 0 && !sliding) {
                g.drawImage(preloadImage[12], 88, 173, Graphics.VCENTER | Graphics.HCENTER);
            }

            if ((hintBits & 2) != 0) {
                g.drawImage(preloadImage[11], 2, 173, Graphics.VCENTER | Graphics.LEFT);
                g.drawImage(preloadImage[13], 173, 173, Graphics.VCENTER | Graphics.RIGHT);
            }

            if (!animating) {

                if ((hintBits & 0x204) != 0) {
                    g.drawImage(preloadImage[16],
                            88,
                            (hintBits & 4) != 0 ? 81 : 8,
                            Graphics.VCENTER | Graphics.HCENTER);
                }

                if ((hintBits & 0x20) != 0) {
                    g.drawImage(preloadImage[15], 0, 81, Graphics.VCENTER | Graphics.LEFT);
                }

                if ((hintBits & 0x40) != 0) {
                    g.drawImage(preloadImage[17], 175, 81, Graphics.VCENTER | Graphics.RIGHT);
                }

                if ((hintBits & 8) != 0) {
                    g.drawImage(preloadImage[14], 88, 0, Graphics.TOP | Graphics.HCENTER);
                }

                if ((hintBits & 0x10) != 0) {
                    g.drawImage(preloadImage[10], 88, BUFFER_HEIGHT, Graphics.BOTTOM | Graphics.HCENTER);
                }

                if ((hintBits & 0x80) != 0) {
                    g.drawImage(preloadImage[14],
                            scrollBarMarks & 0xff,
                            scrollBarMarks >> 8 & 0xff,
                            Graphics.TOP | Graphics.HCENTER);

                    g.drawImage(preloadImage[10],
                            scrollBarMarks & 0xff,
                            scrollBarMarks >> 16 & 0xff,
                            Graphics.BOTTOM | Graphics.HCENTER);
                }
            }

            // Icons are drawn over the frame, so both buffers must be rebuilt to remove them. The
            // test is nonzero when any hint bit is set or when the sign-bit marker from the last
            // reset differs from this call's render.
            if ((hintBits ^ (render ? Integer.MIN_VALUE : 0)) != 0) {

                needRedraw = true;

                needBufferRedraw = true;
            }
        }

        // Resets for the next frame: only list bit 0x400 survives, and the sign bit records that
        // this call rendered.
        hintBits = (render ? Integer.MIN_VALUE : 0) | hintBits & 0x400;
    }

    /**
     * Forces both cached buffers to be rebuilt on the next paint.
     */
    public void needSync() {
        needRedraw = true;

        needBufferRedraw = true;
    }

    /**
     * Rebuilds both buffers on every call and shows them. Tab 0 shows the player with budget and
     * icon, its parent (or string 163 when it has none), and string 128 with the formatted steps
     * in the title bar. Tab 1 draws the message lines with two copies of image 38 flying across.
     */
    public void paintDetail(Graphics g, int tab, Player2 taxee) {
        Graphics backGc = backBuffer.getGraphics();
        Graphics tg = titleBar.getGraphics();

        bannerBg = 16777215;

        setSmallFont(backGc, true);

        setSmallFont(tg, true);

        backGc.setColor(16777215);
        backGc.fillRect(0, 0, 176, BUFFER_HEIGHT);
        backGc.setColor(0);

        tg.setColor(16777215);
        tg.fillRect(0, 0, 176, 23);
        tg.setColor(0);

        MonopolyCanvas canvas = MonopolyCanvas.instance;

        switch (tab) {

            case 0:
                backGc.drawString(taxee.getName(), 38, 34, Graphics.BOTTOM | Graphics.LEFT);
                backGc.drawString(Property.statFormat(taxee.getBudget()), 88, 36, Graphics.TOP | Graphics.HCENTER);
                backGc.drawImage(preloadImage[taxee.getRank() + 51], 18, 34, Graphics.BOTTOM | Graphics.HCENTER);

                if (taxee.getParent() == null) {
                    backGc.drawString(MonopolyCanvas.strings[163], 38, 98, Graphics.BOTTOM | Graphics.LEFT);
                } else {
                    backGc.drawString(taxee.getParent().getName(), 38, 98, Graphics.BOTTOM | Graphics.LEFT);
                    backGc.drawString(Property.statFormat(taxee.getParent().getBudget()),
                            88, 100, Graphics.TOP | Graphics.HCENTER);
                    backGc.drawImage(preloadImage[taxee.getParent().getRank() + 51],
                            18, 98, Graphics.BOTTOM | Graphics.HCENTER);
                }

                tg.drawString(MonopolyCanvas.strings[128] + " " + Property.statFormat(taxee.getSteps()),
                        88,
                        0,
                        Graphics.TOP | Graphics.HCENTER);
                break;

            case 1: {
                // two sprites fly across the screen one after the other
                int elapsed = Math.min((int) (System.currentTimeMillis() - (canvas.eventTime - 3000L)), 3000);
                int first = Math.min(elapsed, 1250) * 176 / 1250;
                int second = Math.min(Math.max(elapsed - 1250, 0), 1250) * 176 / 1250;

                int y = 30;

                for (int i = 0; i < lineCount; ++i) {
                    if (textLines[i] != null) {
                        backGc.drawString(textLines[i], 86, y, Graphics.TOP | Graphics.HCENTER);
                    }
                    y += 16;
                }

                // x falls from 176 as a sprite advances while y grows by half as much, so both
                // sprites move diagonally down to the left.
                backGc.drawImage(preloadImage[38], 176 - first, first / 2 + 10, Graphics.TOP | Graphics.LEFT);
                backGc.drawImage(preloadImage[38], 176 - second + 10, second / 2, Graphics.TOP | Graphics.LEFT);
                break;
            }

            default:
                break;
        }

        setSmallFont(backGc, false);

        setSmallFont(tg, false);

        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);

        g.drawImage(titleBar, 0, BUFFER_HEIGHT, Graphics.TOP | Graphics.LEFT);
    }
}
