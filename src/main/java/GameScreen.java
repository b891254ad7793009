/*
 * Draws the game's screens for a fixed 176 x 208 display and reads their images and strings from a
 * resource stream that the constructor opens. Paint methods render into three off-screen buffers
 * and then blit them to the Graphics they are given: a W x H frame, a 12-pixel header strip drawn
 * at y=H, and a popup for long text. They re-render only when redrawStatic or dirtyStatic is set.
 * Key handlers change the pan and scroll fields (trackOffset, scrollY, slideOffset and the shared
 * values array), set those flags and often return 0 to consume the key, so the next paint shows
 * the change. Panning and sliding advance one step per handler call. Paint methods also OR bits
 * into paintFlags; paintOverlayFrame reads them to draw navigation hints and then resets them, so
 * it has to run after the paint methods in each frame.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen {
    /**
     * Screen geometry: W is the width, H is the height of the frame buffer drawn at the top, and
     * H2 is the full height, so the 12-pixel header strip covers rows H to H2-1 (196 to 207).
     */
    private static final int W=176;
    private static final int H=196;
    private static final int H2=208;
    /**
     * Width of one card column frame; columns are laid out 152 pixels apart (trackOffset/152 gives
     * the current column), which leaves a gap between neighbouring frames.
     */
    private static final int TW=138;
    /**
     * Fill colour passed to setColor as an RGB value for the board areas in paintTrack and on the
     * board map.
     */
    private static final int FG=12569763;

    /**
     * The stream the constructor opens. readShort, readString and readImage consume it strictly in
     * sequence, so records must be read in the order they were stored; closeStream releases it.
     */
    public InputStream request;
    public DataInputStream dis;
    public Random random;
    /**
     * Off-screen copy of the upper W x H area. Paint methods render into it through fGfx only when
     * redrawStatic is set; otherwise the previous contents are reused.
     */
    public Image frameBuffer;
    /**
     * 12-pixel strip blitted at y=H. paintHeader re-renders it only while dirtyStatic is set;
     * several other methods overwrite it directly.
     */
    public Image headerBuffer;
    /**
     * Scratch surface of W-4 by H2-8 for card details and detail lists. It is rendered once and
     * then blitted at a scroll offset, so scrolling does not re-render the text.
     */
    public Image popupBuffer;
    public Image[] sprites;
    /**
     * Text rows drawn 12 pixels apart by the scroll panel, the player columns, the card column
     * fallback and the summary. Only the first lineCount entries are drawn, and a null entry
     * leaves a blank row.
     */
    public String[] lines;
    public String[] labels;
    /**
     * Temporary header text. While it is non-null it replaces the message carousel, and handleKey
     * ignores keys until toastUntil has passed.
     */
    public String toast;
    /**
     * Header carousel: messages and messageSlots are parallel arrays of 12, filled from index 0 by
     * addMessage. messageIndex is the entry shown and messageCount the number filled.
     */
    public String[] messages;
    public long toastUntil;
    public int lineCount;
    public int[] icons;
    public int lastMode;
    public int clearColor;
    /**
     * Bits recorded by markDirty. When they differ from lastDirtyBits, paintOverlayFrame restarts
     * its 20-frame hint window.
     */
    public int dirtyBits;
    public int lastDirtyBits;
    public int redrawTicks;
    /**
     * Packed scrollbar position written by drawScrollbar: x in bits 0-7, track top in bits 8-15
     * and track bottom in bits 16-23.
     */
    public int cursorArea;
    /**
     * Hint bits OR-ed in by paint methods during a frame and read by paintOverlayFrame, which then
     * clears every bit except bit 31 and 0x400.
     */
    public int paintFlags;
    /**
     * Meaning depends on the screen: image height after buildBanner, scroll limit (or negative
     * spare height) for paintScrollPanel, and the number of list rows in paintSelection.
     */
    public int contentHeight;
    public int scrollY;
    /**
     * Bit n set means the info card for column n is already in popupBuffer, and zero forces a
     * re-render. paintSelection instead uses the value 1 to mark its per-column figures as
     * computed.
     */
    public int panelState;
    /**
     * Shared by drawSpinner, which keeps it in 0-7, and paintTrack, which overwrites it with the
     * unit's heading as a loop position.
     */
    public int spinAngle;
    /**
     * Horizontal pan in pixels. On the track view it is added to positions on the 2088-pixel loop;
     * on column screens it rests on multiples of 152, so trackOffset/152 is the current column.
     */
    public int trackOffset;
    /**
     * Pixel displacement of the header message during a swipe, stepped by 16 from 0 towards plus
     * or minus W.
     */
    public int slideOffset;
    public int messageCount;
    public int messageIndex;
    public int[] messageSlots;
    /**
     * 71 ints whose meaning depends on the screen. For card columns: 0-9 hold a running count per
     * group, 10-19 group sizes, 20-29 column x, 30-39 the chosen card per column, 40-49 scroll,
     * 50-59 content overflow, 60-69 an extra offset taken off the scroll range, and 70 the column
     * count. The detail screen reuses 0-7 for its two lists and 70 for the focused side.
     */
    public int[] values;
    public boolean sliding;
    public boolean slideBack;
    public boolean slideLeft;
    public boolean reverse;
    public boolean animating;
    public boolean swiping;
    /**
     * dirtyStatic asks for the header strip to be re-rendered and redrawStatic for the frame
     * buffer. Paint methods clear them once they have rendered.
     */
    public static boolean dirtyStatic;
    public static boolean redrawStatic;
    /**
     * Scratch buffer for paintMessage; each line is drawn and then deleted, so it is left empty.
     */
    public static StringBuffer m_work_buffer;
    /**
     * Number of cards counted by the last paintColumns call.
     */
    public static int visibleCount;
    /**
     * Small proportional plain and bold fonts, created once by setupFonts and shared by every
     * buffer's Graphics.
     */
    private Font FNT;
    private Font FB;
    private Graphics hGfx;
    private Graphics fGfx;
    private Graphics iGfx;

    /**
     * Opens the named resource and allocates the buffers. initFrames runs first because it creates
     * frameBuffer. The header and popup buffers are created only if absent. Any exception is
     * caught and ends the block, skipping the allocations after it.
     */
    public GameScreen(String s) {
        try {
            request=getClass().getResourceAsStream(s);
            dis=new DataInputStream(request);
            initFrames();
            if(headerBuffer==null) {
                headerBuffer=Image.createImage(W,12);
                hGfx=headerBuffer.getGraphics();
                setupFonts(hGfx);
            }
            if(popupBuffer==null){
                // The popup is W-4 by H2-8, i.e. 172 x 200.
                popupBuffer=Image.createImage(W-4,H2-8);
                iGfx=popupBuffer.getGraphics();
                setupFonts(iGfx);
            }

            lines=new String[50];
            // values and the static work buffer are created only once, so existing contents are
            // kept.
            if (values==null) values=new int[71];
            if (m_work_buffer==null) m_work_buffer=new StringBuffer(2048);

            sprites=new Image[56];
            panelState=0;
            toast=null;

            // 12 carousel entries; labels and icons get 8 entries, the number of hand slots that
            // getHandCard is indexed by (indices taken modulo 8).
            messages=new String[(10+2)];
            messageSlots=new int[(10+2)];

            labels=new String[(10-2)];
            icons=new int[(10-2)];
        } catch(Exception e) {
        }
    }

    /**
     * Marks the header and the frame for a full redraw, and creates the frame buffer and its
     * Graphics only on first use; a second call keeps the existing buffer.
     */
    public void initFrames() {
        try {
            redrawStatic=true;
            dirtyStatic=true;
            if(frameBuffer==null) {
                frameBuffer=Image.createImage(W,H);
                fGfx=frameBuffer.getGraphics();
                setupFonts(fGfx);
            }
        } catch(Exception e) {
        }
    }

    /**
     * Returns the slot id of the shown header message, or -1 during a swipe, when two messages
     * share the strip.
     */
    public int currentSlot() {
        return swiping?-1:messageSlots[messageIndex];
    }

    /**
     * Shows the first message whose slot id is i. If none matches, the scan stops at messageCount
     * and the modulo turns that into index 0; messageCount must be non-zero for the modulo. Any
     * swipe in progress is cancelled.
     */
    public void selectSlot(int i) {
        messageIndex=0;
        while(messageIndex<messageCount && messageSlots[messageIndex]!=i) messageIndex++;
        messageIndex%=messageCount;
        swiping=false;
    }

    /**
     * Closes the resource stream and drops both references, so the read methods can no longer
     * reach data.
     */
    public void closeStream() {
        try {
            request.close();
            dis=null;
            request=null;
        } catch(Exception e) {
        }
    }

    /**
     * Seeds the generator from the clock on first use and folds negative results back by negation.
     */
    public int nextRandom() {
        if(random==null) random=new Random(System.currentTimeMillis());
        int i=random.nextInt();
        return i>=0?i:-i;
    }

    /**
     * Reads a big-endian unsigned 16-bit value in 0 to 65535; a read error returns 0.
     */
    public int readShort() {
        int i=0;
        try {
            i=dis.readUnsignedShort();
        } catch(Exception e) {
        }
        return i;
    }

    /**
     * Reads a modified-UTF-8 string behind its 2-byte length prefix; a read error returns null.
     */
    public String readString() {
        String s=null;
        try {
            s=dis.readUTF();
        } catch(Exception e) {
        }
        return s;
    }

    /**
     * Empties all 12 carousel entries, stops any swipe and marks both buffers for redraw.
     */
    public void resetMessages() {
        for(int i=0;i<(10+2);i++) {
            messages[i]=null;
            messageSlots[i]=0;
        }
        slideOffset=0;
        messageIndex=0;
        messageCount=0;
        swiping=false;
        redrawStatic=dirtyStatic=true;
    }

    /**
     * Bit 1 clears the column scrolls values[40..49], bit 2 the chosen cards values[30..39], bit 4
     * panelState and bit 8 trackOffset; mask 5, for example, clears the scrolls and panelState.
     * The carousel is reset whatever the mask is.
     */
    public void resetByMask(int i) {
        for(int j=0;j<10;j++) {
            if((i&1)!=0) values[45+j-5]=0;
            if((i&2)!=0) values[25+j+5]=0;
        }
        if((i&4)!=0) panelState=0;
        if((i&8)!=0) trackOffset=0;
        resetMessages();
    }

    /**
     * Appends strings[i] with slot id j. A negative i first clears the carousel and then adds
     * strings[-i], so addMessage(-5,2) leaves a single entry, string 5, in slot 2. The arrays hold
     * 12 entries.
     */
    public void addMessage(int i,int j) {
        if(i<0) {
            i=-i;
            resetMessages();
        }
        messages[messageCount]=GameCanvas.strings[i];
        messageSlots[messageCount++]=j;
        dirtyStatic=true;
    }

    /**
     * Computer-controlled units get the normal header. Others get a white strip whose text
     * alternates between strings 179 and 180 each second of the clock.
     */
    public void paintHeaderFor(Graphics g,Unit u) {
        if(u.isComputer())
            paintHeader(g);
        else {
            g.setColor(0xffffff);
            g.fillRect(0,H,W,12);
            g.setColor(0);
            g.drawString(GameCanvas.strings[((System.currentTimeMillis()/1000)&1)==0?179:180],W/2,H2,Graphics.BOTTOM|Graphics.HCENTER);
        }
    }

    /**
     * Sets the centre header hint, then re-renders the strip only while dirtyStatic is set: a
     * pending toast takes priority over the current carousel message.
     */
    public void paintHeader(Graphics g) {
        paintFlags|=1;
        markDirty(8);
        if(dirtyStatic) {
            hGfx.setColor(clearColor);
            hGfx.fillRect(0,0,W,12);
            hGfx.setColor(0);
            if(toast!=null) hGfx.drawString(toast,W/2,0,Graphics.HCENTER|Graphics.TOP);
            else if(messages[messageIndex]!=null) {
                // During a swipe the current text is shifted by slideOffset and its neighbour
                // follows one screen width away, so the two slide together.
                hGfx.drawString(messages[messageIndex],W/2+slideOffset,0,Graphics.HCENTER|Graphics.TOP);
                if(slideOffset!=0) {
                    // A positive offset reveals the previous message, with index 0 wrapping to the
                    // last; a negative one reveals the next. For slideOffset=32 the current text
                    // centres at x 120 and the previous one at -56.
                    if(slideOffset>0) {
                        int i=messageIndex!=0?messageIndex:messageCount;
                        hGfx.drawString(messages[i-1],-W/2+slideOffset,0,Graphics.HCENTER|Graphics.TOP);
                    } else {
                        int j=messageIndex!=messageCount-1?messageIndex+1:0;
                        hGfx.drawString(messages[j],3*W/2+slideOffset,0,Graphics.HCENTER|Graphics.TOP);
                    }
                }
            }
            // Cleared only after rendering, so the strip is rebuilt once per change and blitted
            // from the buffer after that.
            dirtyStatic=false;
        }
        g.drawImage(headerBuffer,0,H,Graphics.LEFT|Graphics.TOP);
        // The arrows appear only with two or more messages and no swipe, and they blink on a 500
        // ms cycle. Bit 2 asks paintOverlayFrame for its header hints.
        if(!swiping && messageCount>1) {
            paintFlags|=2;
            markDirty(4);
            if(((System.currentTimeMillis()/500)&1)==0) {
                g.drawImage(sprites[8],0,H+6,Graphics.VCENTER|Graphics.LEFT);
                g.drawImage(sprites[9],W-1,H+6,Graphics.VCENTER|Graphics.RIGHT);
            }
        }
    }

    /**
     * Handles one key and returns it, possibly rewritten: 0 when a swipe starts, 50 for the select
     * keys.
     */
    public int handleKey(int i) {
        if(toast!=null) {
            // While a toast shows, keys are returned unchanged and do nothing; the toast is
            // dropped on the first call after it expires.
            if(toastUntil<System.currentTimeMillis()) {
                toast=null;
                dirtyStatic=true;
            }
        } else if(swiping) {
            // Each call moves 16 pixels, so a swipe completes after 11 calls, when slideOffset
            // reaches exactly plus or minus 176; only then does messageIndex change.
            if(slideLeft) {
                slideOffset-=16;
                if(slideOffset==-W) {
                    slideOffset=0;
                    swiping=false;
                    messageIndex=messageIndex!=messageCount-1?messageIndex+1:0;
                }
            } else {
                slideOffset+=16;
                if(slideOffset==W) {
                    slideOffset=0;
                    swiping=false;
                    messageIndex=(messageIndex!=0?messageIndex:messageCount)-1;
                }
            }
            dirtyStatic=true;
        } else {
            if(messageCount>1) {
                // Codes 49 and 51 are the MIDP codes for number keys 1 and 3. The key is consumed
                // by setting it to 0, and swiping needs at least two messages.
                if(i==51 || i==-7) {
                    swiping=true;
                    slideLeft=true;
                    i=0;
                }
                if(i==49 || i==-6) {
                    slideLeft=false;
                    swiping=true;
                    i=0;
                }
            }
            // Code 50 (number key 2) and -5 are both returned as 50, after Property.refresh().
            if(i==50 || i==-5) {
                i=50;
                Property.refresh();
            }
        }
        return i;
    }

    /**
     * Reads the next image from the stream and centres it on the full W x H2 screen. The same
     * image goes into the header strip shifted up by H, so rows that reach below y=196 continue in
     * the header. A 176 x 208 image gets both offsets 0, and the header shows its rows 196-207.
     * contentHeight keeps the image height for paintOverlay.
     */
    public void buildBanner() {
        clearColor=0xffffff;
        Image image=readImage();
        contentHeight=image.getHeight();
        int i=(W-image.getWidth())/2;
        int j=(H2-image.getHeight())/2;
        fGfx.setColor(0xffffff);
        fGfx.fillRect(0,0,W,H);
        fGfx.drawImage(image,i,j,Graphics.LEFT|Graphics.TOP);
        hGfx.setColor(0xffffff);
        hGfx.fillRect(0,0,W,12);
        hGfx.drawImage(image,i,j-H,Graphics.LEFT|Graphics.TOP);
    }

    /**
     * Fills sprites[41..55], the slots read by drawSpriteAt and by the seat tokens at
     * getSeat()+41.
     */
    public void loadSprites15() {
        for(int i=0;i<15;i++)
            sprites[41+i]=readImage();
    }

    /**
     * Reads images into sprites[i] up to, but not including, sprites[j].
     */
    public void loadSpriteRange(int i,int j) {
        for(int k=i;k<j;k++)
            sprites[k]=readImage();
    }

    /**
     * Each record is two skipped unsigned shorts, a byte length and then that many bytes, which
     * are decoded by Image.createImage; the 16-bit length limits one image to 65535 bytes.
     * GameCanvas.instance.repaintAndWait() is called after each image. Any failure returns null
     * and leaves the stream wherever reading stopped.
     */
    public Image readImage() {
        Image image=null;
        try {
            readShort();
            readShort();
            int length=readShort();
            byte[] data=new byte[length];
            dis.readFully(data);
            image=Image.createImage(data,0,length);
            data=null;
            GameCanvas.instance.repaintAndWait();
        } catch(Exception e) {
        }
        return image;
    }

    public void paintOverlay(Graphics g,int i) {
        clearColor=0xffffff;
        g.drawImage(frameBuffer,0,0,Graphics.LEFT|Graphics.TOP);
        g.drawImage(headerBuffer,0,H,Graphics.LEFT|Graphics.TOP);
        if(i==2) {
            // Mode 2 places strings 171 and 172 halfway into the free space above and below the
            // banner. With contentHeight 100 that space is 54, so the texts sit 27 pixels from the
            // top and 27 from the bottom.
            int j=((H2-contentHeight)/2)/2;
            g.drawString(GameCanvas.strings[171],W/2,j,Graphics.HCENTER|Graphics.TOP);
            g.drawString(GameCanvas.strings[172],W/2,H2-j,Graphics.HCENTER|Graphics.BOTTOM);
        }
        drawSpinner(g);
    }

    public void drawSpinner(Graphics g) {
        // packed 4-bit end points of the spinner hand, one nibble per step
        int i=2095870466;
        int j=41741426;
        // Nothing is drawn, and the step does not advance, until sprite 40 is loaded.
        if(sprites[40]!=null) {
            g.drawImage(sprites[40],W,0,
                              Graphics.RIGHT|Graphics.TOP);
            g.setColor(0);
            // The step advances modulo 8 on each call, so the hand takes eight calls per turn.
            spinAngle=spinAngle+1&7;
            // The hand starts at (168, 7). Step n takes nibble n of each constant: the x nibble is
            // counted leftwards from the right edge and the y nibble downwards from the top.
            g.drawLine(W-8,H-H2+12+1+6,
                             W-1-(i>>spinAngle*4&15),
                             j>>spinAngle*4&15);
        }
    }

    /**
     * Maps a pixel position on the 2088-pixel loop to a square 0-39. Each side is 522 pixels: a
     * 90-pixel corner then nine 48-pixel squares. For 700, one side is passed (178 left, j=10),
     * then 10+1+88/48 gives 12. A negative input is wrapped once by adding 2088, and 522 itself
     * maps to 10.
     */
    public int trackToIndex(int i) {
        if(i<0) i+=2088;
        int j=0;
        while(i>522) {
            i-=522;
            j+=10;
        }
        if(i>90) j+=1+(i-90)/48;
        return j;
    }

    /**
     * Modes 1 and 3 set scrollY to i rows of 36 pixels, and mode 2 sets trackOffset to i columns
     * of 152 pixels; other modes change nothing.
     */
    public void setScrollAxis(int i,int j) {
        switch(j) {
        case 1:
        case 3:
            scrollY=(44-8)*i;
            break;

        case 2:
            trackOffset=152*i;
            break;
        }
    }

    /**
     * Sets trackOffset to i, where -1 means 0 and 0 also clears panelState. It also clears the
     * column scrolls values[40..49] and the two detail-list entries values[0..7].
     */
    public void resetTrack(int i) {
        if(i==0) panelState=0;
        trackOffset=i==-1?0:i;
        redrawStatic=true;
        for(int j=0;j<10;j++)
            values[45+j-5]=0;

        values[7]=values[6]=values[3]
            =values[2]=values[5]=values[4]
            =values[1]=values[0]=0;
    }

    /**
     * Draws the track strip of u's side. Tiles and tokens are laid out from u's heading plus
     * trackOffset, with the side's own squares and its following corner visible. Everything is
     * rendered only when redrawStatic is set; otherwise this call draws nothing.
     */
    public void paintTrack(Graphics g,Unit u) {
        clearColor=0xd3392a;
        lastMode=0;
        if(redrawStatic) {
            // Bits 4, 0x20 and 0x40 request the centre, left and right hints.
            paintFlags|=0x64;
            markDirty(16);
            spinAngle=u.getHeading();
            // i is the side (0-3) of the square 45 pixels before heading plus pan, and it decides
            // which squares and tokens are drawn.
            int i=trackToIndex((spinAngle+trackOffset-45)%2088)/10;
            fGfx.setColor(FG);
            fGfx.fillRect(0,0,W,143);
            fGfx.setColor(0xd3392a);
            fGfx.fillRect(0,143,W,H);
            fGfx.setColor(0);
            if(u.getPosition()==41) {
                int unused=10;
            }
            // j is the loop position that lands at screen x=0, because a position p appears at x =
            // j - p. So u lands at trackOffset+88, and the screen centre shows position j-88.
            int j=(spinAngle+88+trackOffset)%2088;
            int k=trackToIndex(j);
            int kind;
            // tiles are drawn from right to left; corners take 90 pixels, the others 48
            for(int x=j-((k+1)*48+(k/10+1)*42);x<W;x+=kind>3?48:89) {
                Property property=GameCanvas.getSlot(k);
                kind=property.getCode()&0xff;
                // Drawn are the squares of side i and the corner after it. (k+30)%40/10==i holds
                // for k=10(i+1) mod 40, for example corner 20 for side 1 and corner 0 for side 3.
                if(k/10==i || k%10==0 && (k+30)%40/10==i) {
                    // The high byte of the code is a variant added to the icon index for kinds 4,
                    // 6 and 8.
                    int sub=property.getCode()>>8;
                    int icon=-1;
                    fGfx.drawLine(x,53,x,142);
                    switch(kind) {
                    case 0:
                        icon=31;
                        break;

                    case 1:
                        icon=33;
                        break;

                    case 2:
                        icon=29;
                        break;

                    case 3:
                        icon=35;
                        break;

                    case 4:
                        icon=1+sub;
                        break;

                    case 5:
                        icon=0;
                        break;

                    case 6:
                        icon=5+sub;
                        break;

                    case 7:
                        icon=53;
                        break;

                    case 8:
                        icon=13+sub+41;
                        break;

                    case 9:
                        // Kind 9 squares get a colour bar and either up to four house sprites side
                        // by side or, at five, the single sprite 52 instead.
                        fGfx.setColor(property.getColor());
                        fGfx.fillRect(x+1,54,47,23);
                        fGfx.setColor(0);
                        fGfx.drawLine(x,77,x+48-1,77);
                        int houses=property.getHouses();
                        if(houses==5) {
                            fGfx.drawImage(sprites[52],x+24,76,Graphics.BOTTOM|Graphics.HCENTER);
                            break;
                        }
                        for(int h=0;h<houses;h++)
                            fGfx.drawImage(sprites[51],x+(sprites[51].getWidth()-1)*h+2,76,Graphics.BOTTOM|Graphics.LEFT);
                        break;
                    }
                    // Normal squares get borders, the kind icon (centred for kind 6 variant 1,
                    // bottom-aligned otherwise) and the square's own icon, which sits lower on
                    // kind 9 to clear the colour bar.
                    if(kind>3) {
                        fGfx.drawLine(x,53,x+48-1,53);
                        fGfx.drawLine(x,142,x+48-1,142);
                        if(icon!=-1) {
                            if(kind==6 && sub==1)
                                fGfx.drawImage(sprites[icon],x+24,98,Graphics.VCENTER|Graphics.HCENTER);
                            else
                                fGfx.drawImage(sprites[icon],x+24,133,Graphics.BOTTOM|Graphics.HCENTER);
                        }
                        fGfx.drawImage(sprites[property.getIconIndex()],x+24,53+(kind==9?34:10),Graphics.TOP|Graphics.HCENTER);
                    } else {
                        // Corners are 90 wide and their frame reaches up to y 12.
                        fGfx.drawLine(x,53,x+90-1,53);
                        fGfx.drawLine(x,142,x+90-1,142);
                        fGfx.drawLine(x+90-1,12,x+90-1,142);
                        if(icon!=-1) {
                            fGfx.drawLine(x,12,x,142);
                            // The corner after the side uses the next icon, shows the colour of
                            // square k+1 in its top right and fills everything to its left with
                            // the background red. The side's first corner shows square k-1 (0
                            // wraps to 39) in its top left and fills to its right.
                            if(k/10!=i) {
                                icon++;
                                Property next=GameCanvas.getSlot((k+1)%40);
                                fGfx.drawLine(x+90-24,12,x+90-24,53);
                                fGfx.setColor(next.getColor());
                                fGfx.fillRect(x+90-24+1,12,22,41);
                                if(x>0) {
                                    fGfx.setColor(0xd3392a);
                                    fGfx.fillRect(0,12,x,131);
                                }
                            } else {
                                Property prev=GameCanvas.getSlot((k+39)%40);
                                fGfx.drawLine(x+24,12,x+24,53);
                                fGfx.setColor(prev.getColor());
                                fGfx.fillRect(x+1,12,23,41);
                                if(x+90<W) {
                                    fGfx.setColor(0xd3392a);
                                    fGfx.fillRect(x+90,12,W-(x+90),131);
                                }
                            }
                            fGfx.setColor(0);
                            fGfx.drawImage(sprites[icon],x+45,98,Graphics.VCENTER|Graphics.HCENTER);
                        }
                    }
                }
                // k counts down as x moves right, wrapping from 0 to 39.
                if(--k<0) k=39;
            }
            // j-88 can be negative; trackToIndex wraps it.
            Property label=GameCanvas.getSlot(trackToIndex(j-88));
            drawLabel(fGfx,label,u);
            // Other units are visited backwards round the hand, starting from the one before u and
            // stopping at u, so u is drawn last and on top.
            Unit unit=GameCanvas.findPrevCardInHand(u);
            do {
                if(!unit.isSelected()) {
                    // Units at heading 567 are stacked by n, the number of already visited units
                    // with the same heading and detained state. Detained ones shift 16 pixels
                    // right per earlier unit and one 16-pixel row down per three, from y 73. The
                    // others shift n*16/3 along y 142. For n=4 that is +64 at y 89 against +21 at
                    // y 142.
                    if(unit.getHeading()==567) {
                        int n=0;
                        for(Unit other=GameCanvas.findPrevCardInHand(u); other!=unit; other=GameCanvas.findPrevCardInHand(other))
                            if(other.isDetained()==unit.isDetained() && other.getHeading()==unit.getHeading())
                                n++;

                        int px;
                        int py;
                        if(unit.isDetained()) {
                            px=u.getHeading()-unit.getHeading()+trackOffset+n*16+21+8+43;
                            py=73+n/3*16;
                        } else {
                            px=u.getHeading()-unit.getHeading()+trackOffset+n*16/3+21+8+43;
                            py=142;
                        }
                        // A value below -522 is moved up by one loop before wrapPosition maps it.
                        if(px<-522) px+=2088;
                        fGfx.drawImage(sprites[unit.getSeat()+41],wrapPosition(px),py,
                                             Graphics.BOTTOM|Graphics.HCENTER);
                    } else if(unit.getPosition()%10==0 || unit.getPosition()/10==i || unit.getPosition()==41) {
                        int n=0;
                        for(Unit other=GameCanvas.findPrevCardInHand(u); other!=unit; other=GameCanvas.findPrevCardInHand(other))
                            if(other.getHeading()==unit.getHeading()) n++;

                        int px=u.getHeading()-unit.getHeading()+trackOffset+88+(n%2==0?-8:8);
                        if(px<-522) px+=2088;
                        fGfx.drawImage(sprites[unit.getSeat()+41],wrapPosition(px),118-n*14/2,Graphics.BOTTOM|Graphics.HCENTER);
                    }
                }
                unit=GameCanvas.findPrevCardInHand(unit);
            } while(unit!=u);

            // u's own token sits at trackOffset+88, y 139, when its square is visible.
            int l1=trackToIndex(spinAngle%2088);
            if(l1%10==0 || l1/10==i)
                fGfx.drawImage(sprites[u.getSeat()+41],wrapPosition(trackOffset+88),139,
                    Graphics.BOTTOM|Graphics.HCENTER);
            redrawStatic=false;
            g.drawImage(frameBuffer,0,0,Graphics.LEFT|Graphics.TOP);
        }
    }

    /**
     * While animating, each call pans up to 8 pixels one at a time and stops on the first pixel
     * where heading plus pan is a square's centre, its end minus half its width: 45 for corner 0
     * and 114 for square 1. Panning backwards wraps below 0 by adding 2088. Otherwise keys 55 and
     * 57 (number keys 7 and 9) start a forward or backward pan, and 56 re-centres. The key is
     * returned unchanged.
     */
    public int handleTrackKey(int i) {
        if(animating) {
            for(int j=0;j<8;j++) {
                if(reverse) {
                    trackOffset--;
                    if(trackOffset<0) trackOffset+=2088;
                } else trackOffset++;
                int k=(spinAngle+trackOffset)%2088;
                int l=trackToIndex(k);
                // stop once a tile centre is reached
                if(k==(l+1)*48+(l/10+1)*42-(l%10==0?90:48)/2) {
                    animating=false;
                    break;
                }
            }

            redrawStatic=true;
        } else
        switch(i) {
        case 55:
            reverse=false;
            animating=true;
            redrawStatic=true;
            break;

        case 56:
            trackOffset=0;
            redrawStatic=true;
            break;

        case 57:
            animating=true;
            reverse=true;
            redrawStatic=true;
            break;
        }
        return i;
    }

    /**
     * Reduces values above 2088 modulo the loop and maps the upper half to negatives: 1500 becomes
     * -588 and 2100 becomes 12. Negative inputs pass through unchanged.
     */
    public int wrapPosition(int i) {
        if(i>2088) i%=2088;
        if(i>1044) i-=2088;
        return i;
    }

    /**
     * Draws sprites[i+41] with its top-left corner at the wrapped x. Callers pass 10 for
     * sprites[51], 11 for sprites[52], and 12 or more for 53 upwards.
     */
    public void drawSpriteAt(Graphics g,int i,int j,int k) {
        int l=wrapPosition(j);
        g.drawImage(sprites[i+41],l,k,Graphics.LEFT|Graphics.TOP);
    }

    /**
     * Builds a face of value i from the blank sprite 21 and the pip sprite 7, centred at x=j,
     * y=98. Odd values get the centre pip, values over 1 one diagonal pair, values over 3 the
     * other diagonal, and 6 the middle-row pair; 5 is the centre plus four corners.
     */
    public void drawDice(Graphics g,int i,int j) {
        g.drawImage(sprites[21],j,98,Graphics.VCENTER|Graphics.HCENTER);
        if((i&1)==1)
            g.drawImage(sprites[7],j,98,Graphics.VCENTER|Graphics.HCENTER);
        if(i>1) {
            g.drawImage(sprites[7],j-6,92,Graphics.VCENTER|Graphics.HCENTER);
            g.drawImage(sprites[7],j+6,104,Graphics.VCENTER|Graphics.HCENTER);
        }
        if(i>3) {
            g.drawImage(sprites[7],j+6,92,Graphics.VCENTER|Graphics.HCENTER);
            g.drawImage(sprites[7],j-6,104,Graphics.VCENTER|Graphics.HCENTER);
        }
        if(i==6) {
            g.drawImage(sprites[7],j-6,98,Graphics.VCENTER|Graphics.HCENTER);
            g.drawImage(sprites[7],j+6,98,Graphics.VCENTER|Graphics.HCENTER);
        }
    }

    /**
     * Clears the whole screen, header area included, and centres two dice l pixels either side of
     * the middle. A 40-pixel die gives l=136/6+20=42, so the centres are 46 and 130. flag2 draws
     * pips with drawDice; otherwise the ready faces sprites[21+i] are used. flag adds string 61;
     * otherwise flag1 with equal values adds string 68.
     */
    void drawPair(Graphics g,int i,int j,boolean flag,boolean flag1,boolean flag2) {
        int k=sprites[21].getWidth();
        int l=(W-k)/6+k/2;
        clearColor=0xd3392a;
        g.setColor(0xd3392a);
        g.fillRect(0,0,W,H2);
        g.setColor(0);
        if(flag2) {
            drawDice(g,i,W/2-l);
            drawDice(g,j,W/2+l);
        } else {
            g.drawImage(sprites[21+i],W/2-l,98,Graphics.VCENTER|Graphics.HCENTER);
            g.drawImage(sprites[21+j],W/2+l,98,Graphics.VCENTER|Graphics.HCENTER);
        }
        if(flag) g.drawString(GameCanvas.strings[61],W/2,H2,Graphics.HCENTER|Graphics.BOTTOM);
        else
        if(flag1 && i==j)
            g.drawString(GameCanvas.strings[68],W/2,H2,Graphics.HCENTER|Graphics.BOTTOM);
    }

    /**
     * Creates the two shared fonts on first use and selects the plain one on g.
     */
    public void setupFonts(Graphics g) {
        if(FNT==null) FNT=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);
        if(FB==null) FB=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_SMALL);
        g.setFont(FNT);
    }

    /**
     * Clears the screen to white and draws s as centred lines, 12 pixels apart from y 0, adding
     * string 61 at the bottom for a computer unit.
     */
    public void paintMessage(Graphics g,String s,Unit u) {
        g.setColor(0xffffff);
        g.fillRect(0,0,W,H2);
        g.setColor(0);
        int i=0;
        int j=-1;
        // '#' separates the lines of the message
        do {
            j++;
            // The loop runs one step past the last character so that the final line is drawn.
            // "A#BC" draws "A" at y 0 and "BC" at y 12, and an empty string draws one empty line.
            if(j==s.length() || s.charAt(j)=='#') {
                g.drawString(m_work_buffer.toString(),W/2,i,Graphics.HCENTER|Graphics.TOP);
                i+=12;
                // An end of s.length() clears the whole buffer because StringBuffer.delete clamps
                // the end to its own length; the buffer has to start empty.
                m_work_buffer.delete(0,s.length());
            } else m_work_buffer.append(s.charAt(j));
        } while(j<s.length());
        if(u.isComputer()) g.drawString(GameCanvas.strings[61],W/2,H2,Graphics.HCENTER|Graphics.BOTTOM);
    }

    /**
     * Counts the distinct groups among the squares Property.belongsTo accepts for u and i, one bit
     * per group, and returns (count-1)*TW: 3 groups give 276, none gives -138. Group numbers must
     * stay below 32 for the bit test.
     */
    public int countStacks(Unit u, int i) {
        int lastColumn=-1;
        int seenGroups=0;
        for(int l=0;l<40;l++) {
            Property property = GameCanvas.getSlot(l);
            if(Property.belongsTo(u,property,i)) {
                int bit=1<<property.getGroup();
                if((seenGroups&bit)==0) {
                    seenGroups|=bit;
                    lastColumn++;
                }
            }
        }
        return lastColumn*TW;
    }

    /**
     * In mode 1 during state 34, and in modes 3 to 5, flag is false, which suppresses the turn and
     * message side effects below.
     */
    public int handleAction(int i, Unit u, int j) {
        boolean flag=true;
        switch(j) {
        case 1:
            if(GameCanvas.state==34) flag=false;
            break;

        case 3:
        case 4:
        case 5:
            flag=false;
            break;
        }
        // A column change pans 8 pixels per call and stops on a multiple of 152, that is after 19
        // calls.
        if(animating) {
            if(reverse) trackOffset-=8;
            else trackOffset+=8;
            if(trackOffset%152==0) {
                animating=false;
                if(flag) Property.selectTurn(0);
            }
            redrawStatic=true;
        } else {
            // k is the column on screen; values[40+k] is its scroll and values[50+k] its overflow.
            int k=trackOffset/152;
            switch(i) {
            case -2:
            case 48:
                // Scrolling down moves 4 pixels but stops one below the overflow: with overflow
                // 30, a scroll of 28 becomes 29.
                if(values[45+k-5]<values[55+k-5]) {
                    values[45+k-5]+=4;
                    if(values[45+k-5]>=values[55+k-5])
                        values[45+k-5]=values[55+k-5]-1;
                    redrawStatic=true;
                }
                break;

            case -1:
            case 53:
                if(values[45+k-5]!=0) {
                    values[45+k-5]-=4;
                    if(values[45+k-5]<0) values[45+k-5]=0;
                    redrawStatic=true;
                }
                break;

            case 50:
                redrawStatic=true;
                break;

            case 55:
                // Panning left works only from a column above 0.
                if(trackOffset>0) {
                    animating=true;
                    reverse=true;
                    if(flag) resetMessages();
                    panelState=0;
                    redrawStatic=true;
                }
                break;

            case 56:
                // Picks the next card of the column's stack, since paintColumns takes this count
                // modulo the stack size, and resets that column's scroll.
                values[25+k+5]++;
                values[45+k-5]=0;
                u.clearCommand();
                if(flag) Property.selectTurn(0);
                panelState=0;
                redrawStatic=true;
                break;

            case 57:
                Property.refresh();
                // Same group count as countStacks, but with j as the mode and measured in columns
                // rather than pixels.
                int lastColumn=-1;
                int seenGroups=0;
                for(int k1=0;k1<40;k1++) {
                    Property property=GameCanvas.getSlot(k1);
                    if(Property.belongsTo(u,property,j)) {
                        int bit=1<<property.getGroup();
                        if((seenGroups&bit)==0) {
                            seenGroups|=bit;
                            lastColumn++;
                        }
                    }
                }
                // lastColumn ends as the index of the last column, so moving right stops there.
                if(trackOffset<152*lastColumn) {
                    reverse=false;
                    animating=true;
                    if(flag) resetMessages();
                    panelState=0;
                    redrawStatic=true;
                }
                break;
            }
        }
        return i;
    }

    /**
     * Draws four rent rows (getRent 1 to 4), right-aligned at x 133, starting below y i, and
     * returns the y after the last row so callers can continue below it. Kind 9 rows show one to
     * four overlapping house sprites, with step j = width-1 and row height k; other kinds show
     * sprite 18 with labels x1 to x4.
     */
    public int drawCardDetails(Graphics g,Property property,int i) {
        if((property.getCode()&0xff)==9) {
            int j=sprites[51].getWidth()-1;
            int k=sprites[51].getHeight()-j/2+1;
            int l=k-j-1;
            drawSpriteAt(g,10,0,i);
            i+=l+k;
            g.drawString(Property.formatValue(property.getRent(1),false),133,i,Graphics.BOTTOM|Graphics.RIGHT);
            drawSpriteAt(g,10,0,i-l);
            drawSpriteAt(g,10,j,i-l);
            i+=k;
            g.drawString(Property.formatValue(property.getRent(2),false),133,i,Graphics.BOTTOM|Graphics.RIGHT);
            drawSpriteAt(g,10,0,i-l);
            drawSpriteAt(g,10,j,i-l);
            drawSpriteAt(g,10,j*2,i-l);
            i+=k;
            g.drawString(Property.formatValue(property.getRent(3),false),133,i,Graphics.BOTTOM|Graphics.RIGHT);
            drawSpriteAt(g,10,0,i-l);
            drawSpriteAt(g,10,j,i-l);
            drawSpriteAt(g,10,j*2,i-l);
            drawSpriteAt(g,10,j*3,i-l);
            i+=k;
            g.drawString(Property.formatValue(property.getRent(4),false),133,i,Graphics.BOTTOM|Graphics.RIGHT);
        } else {
            int l1=sprites[18].getWidth()+2;
            int i1=sprites[18].getHeight()+2;
            i+=i1;
            g.drawImage(sprites[18],0,i,Graphics.BOTTOM|Graphics.LEFT);
            g.drawString("x1",l1,i,Graphics.BOTTOM|Graphics.LEFT);
            g.drawString(Property.formatValue(property.getRent(1),false),133,i,Graphics.BOTTOM|Graphics.RIGHT);
            i+=i1;
            g.drawImage(sprites[18],0,i,Graphics.BOTTOM|Graphics.LEFT);
            g.drawString("x2",l1,i,Graphics.BOTTOM|Graphics.LEFT);
            g.drawString(Property.formatValue(property.getRent(2),false),133,i,Graphics.BOTTOM|Graphics.RIGHT);
            i+=i1;
            g.drawImage(sprites[18],0,i,Graphics.BOTTOM|Graphics.LEFT);
            g.drawString("x3",l1,i,Graphics.BOTTOM|Graphics.LEFT);
            g.drawString(Property.formatValue(property.getRent(3),false),133,i,Graphics.BOTTOM|Graphics.RIGHT);
            i+=i1;
            g.drawImage(sprites[18],0,i,Graphics.BOTTOM|Graphics.LEFT);
            g.drawString("x4",l1,i,Graphics.BOTTOM|Graphics.LEFT);
            g.drawString(Property.formatValue(property.getRent(4),false),133,i,Graphics.BOTTOM|Graphics.RIGHT);
        }
        return i;
    }

    /**
     * Renders the card into popupBuffer only when bit i of panelState is clear, then sets
     * panelState to just that bit, so a card for another column forces a fresh render. Returns
     * whether it rendered.
     */
    public boolean showInfoCard(Property property,int i) {
        boolean flag=false;
        if((panelState&1<<i)==0) {
            panelState=1<<i;
            flag=true;
            int j=0;
            iGfx.setColor(0xffffff);
            // The fill starts at -1, one pixel outside the top-left edge.
            iGfx.fillRect(-1,-1,W-4+1,H2-8+1);
            iGfx.setColor(0);
            // A mortgaged card shows only strings 70 and 4 and the amount getRent(9).
            if(property.isMortgaged()) {
                iGfx.drawString(GameCanvas.strings[70],67,j,Graphics.TOP|Graphics.HCENTER);
                j+=12;
                iGfx.drawString(GameCanvas.strings[4],67,j,Graphics.TOP|Graphics.HCENTER);
                j+=12;
                iGfx.drawString(Property.formatMoney(property.getRent(9)),67,j,Graphics.TOP|Graphics.HCENTER);
                j+=12;
            } else {
            // House geometry shared with drawCardDetails: k is the overlap step, l the row height
            // and i1 the gap above a row's text.
            int k=sprites[51].getWidth()-1;
            int l=sprites[51].getHeight()-k/2+1;
            int i1=l-k-1;
            switch(property.getCode()&0xff) {
            case 7:
                if(property.getOwner()!=null) iGfx.drawString(property.getOwner().describe(),133,j+2,Graphics.TOP|Graphics.RIGHT);
                j+=14;
                drawSpriteAt(iGfx,12,67-sprites[53].getWidth()/2,j);
                j+=sprites[53].getHeight();
                iGfx.drawString(GameCanvas.strings[0],0,j,Graphics.TOP|Graphics.LEFT);
                iGfx.drawString(GameCanvas.strings[6],133,j,Graphics.TOP|Graphics.RIGHT);
                j+=12;
                j=drawCardDetails(iGfx,property,j);
                break;

            // Kind 8: two sprites, swapped by the variant (19 then 20 for variant 0, 20 then 19
            // for variant 1), head rows for getRent(0) and getRent(1), each suffixed with x.
            case 8:
                if(property.getOwner()!=null) iGfx.drawString(property.getOwner().describe(),133,j+2,Graphics.TOP|Graphics.RIGHT);
                j+=14;
                drawSpriteAt(iGfx,13+(property.getCode()>>8),67-sprites[13+(property.getCode()>>8)+41].getWidth()/2,j);
                j+=sprites[13+(property.getCode()>>8)+41].getHeight();
                int k1=19+(property.getCode()>>8);
                int l1=20-(property.getCode()>>8);
                int i2=Math.max(sprites[k1].getHeight(),sprites[l1].getHeight())+2;
                int j2=sprites[k1].getWidth()+1;
                iGfx.drawString(GameCanvas.strings[0],0,j,Graphics.TOP|Graphics.LEFT);
                j+=12;
                j+=i2;
                iGfx.drawImage(sprites[k1],0,j,Graphics.BOTTOM|Graphics.LEFT);
                iGfx.drawString(property.getRent(0)+"x",133,j,
                                     Graphics.BOTTOM|Graphics.RIGHT);
                j+=i2;
                iGfx.drawImage(sprites[k1],0,j,Graphics.BOTTOM|Graphics.LEFT);
                iGfx.drawImage(sprites[l1],j2,j,Graphics.BOTTOM|Graphics.LEFT);
                iGfx.drawString(property.getRent(1)+"x",133,j,
                                     Graphics.BOTTOM|Graphics.RIGHT);
                break;

            // Kind 9 adds heading rows, the rent table, a hotel row with getRent(5), and two
            // building rows with getRent(6) and getRent(7).
            case 9:
                iGfx.drawString(GameCanvas.strings[0],0,j,Graphics.TOP|Graphics.LEFT);
                iGfx.drawString(GameCanvas.strings[6],133,j,Graphics.TOP|Graphics.RIGHT);
                j+=12;
                iGfx.drawString(GameCanvas.strings[1],0,j,Graphics.TOP|Graphics.LEFT);
                iGfx.drawString(Property.formatValue(property.getRent(0),false),133,j,
                                     Graphics.TOP|Graphics.RIGHT);
                j+=12;
                j=drawCardDetails(iGfx,property,j);
                drawSpriteAt(iGfx,11,0,j-i1);
                j+=l;
                iGfx.drawString(Property.formatValue(property.getRent(5),false),133,j,Graphics.BOTTOM|Graphics.RIGHT);
                j+=i1;
                iGfx.drawString(GameCanvas.strings[2],0,j,Graphics.TOP|Graphics.LEFT);
                j+=12;
                drawSpriteAt(iGfx,10,0,j);
                j+=i1+l;
                iGfx.drawString(Property.formatValue(property.getRent(6),false),133,j,Graphics.BOTTOM|Graphics.RIGHT);
                drawSpriteAt(iGfx,11,0,j-i1);
                j+=l;
                iGfx.drawString(Property.formatValue(property.getRent(7),false),133,j,Graphics.BOTTOM|Graphics.RIGHT);
                j+=i1+2;
                break;
            }
            // Every unmortgaged card ends with string 5, then string 3 with getRent(8).
            iGfx.drawString(GameCanvas.strings[5],0,j,Graphics.TOP|Graphics.LEFT);
            j+=12;
            iGfx.drawString(GameCanvas.strings[3],0,j,Graphics.TOP|Graphics.LEFT);
            iGfx.drawString(Property.formatValue(property.getRent(8),false),133,j,Graphics.TOP|Graphics.RIGHT);
            j+=12+i1;
            }
            // Stores how far the rendered height j exceeds a 183-pixel window, plus 37 for code 9.
            // paintColumns draws a scrollbar only when this value is positive.
            values[50+i]=j-183+(property.getCode()==9?37:0);
        }
        return flag;
    }

    /**
     * Counts each group's cards into values[l] and values[10+l] for groups below 10, then gives
     * each non-empty group a column x in values[20+l], 152 apart from 19-trackOffset. With groups
     * 2 and 5 filled and trackOffset 152, group 2 lands at -133 and group 5 at 19, the centred
     * column. values[0..9] are zeroed at the end so the paint loops can reuse them as running
     * counts.
     */
    public void computeColumns(Unit u, int i) {
        Property.refresh();
        for(int j=0;j<10;j++)
            values[j]=values[10+j]=0;

        for(int k=0;k<40;k++) {
            Property property = GameCanvas.getSlot(k);
            if(Property.belongsTo(u,property,i)) {
                int l=property.getGroup();
                if(l<10) {
                    values[l]++;
                    values[10+l]++;
                }
            }
        }

        int i1=19-trackOffset;
        for(int j1=0;j1<10;j1++) {
            if(values[j1]!=0) {
                values[20+j1]=i1;
                i1+=152;
            }
            values[j1]=0;
        }
    }

    public void drawScrollbar(Graphics g,int x,int y,int height,int scroll,int total){
        paintFlags|=0x80;
        markDirty(1);
        // Only an on-screen x is recorded. x=168, y=2, height=192 packs as 168 + (5<<8) +
        // (191<<16), the inner ends of the track.
        if(x>=0 && x<W)
            cursorArea=x+
                ((y+3)<<8)+
                ((y+height-3)<<16);
        // The outline is 3 pixels wide; the thumb inside is 1 pixel wide and runs along height-2
        // pixels of track.
        g.drawRect(x,y,2,height-1);
        height-=2;
        // The thumb spans scroll/total to (scroll+height)/total of the inner track. For example,
        // height=192 leaves 190; with scroll 50 of total 400 the thumb runs from 23 to 114. total
        // must not be zero.
        int thumbTop=height*scroll/total;
        int thumbEnd=(scroll+height)*height/total;
        if(thumbEnd>height) thumbEnd=height;
        g.drawRect(x+1,y+thumbTop+1,1,thumbEnd-thumbTop-1);
    }

    /**
     * Draws the text Property.describeFor gives for the unit, centred along the top edge.
     */
    void drawLabel(Graphics g,Property property, Unit unit) {
        String s = property.describeFor(unit);
        g.setColor(0);
        g.drawString(s,W/2,0,Graphics.HCENTER|Graphics.TOP);
    }

    /**
     * Draws the card columns for unit u and mode i. computeColumns lays out the groups; then each
     * slot is revisited in board order, so values[l] counts the cards already seen in its group. A
     * column's selected card is the one whose count equals values[30+k1] modulo the stack size; in
     * the column at x 19 it also gets the label and the info card. Returns visibleCount even when
     * nothing is redrawn.
     */
    public int paintColumns(Graphics g,Unit u,int i) {
        paintFlags|=0x64;
        markDirty(32);
        clearColor=0xffffff;
        if(redrawStatic) {
            fGfx.setColor(0xffffff);
            fGfx.fillRect(0,0,W,H);
            fGfx.setColor(0);
            computeColumns(u,i);
            visibleCount=0;
            for(int k=0;k<40;k++) {
                Property property=GameCanvas.getSlot(k);
                if(Property.belongsTo(u,property,i)) {
                    visibleCount++;
                    int l=property.getGroup();
                    // k1 is the column index derived from the column x; the range -150 to W keeps
                    // only columns that are at least partly on screen.
                    int k1=(values[20+l]+trackOffset-19)/152;
                    if(values[20+l]>=-150 && values[20+l]<=W) {
                        // A negative choice is raised by one stack size so the modulo below works
                        // on a non-negative value.
                        if(values[30+k1]<0) values[30+k1]+=values[10+l];
                        if(values[20+l]==19 && values[l]==values[30+k1]%values[10+l]) {
                            drawLabel(fGfx,property,u);
                            showInfoCard(property,k1);
                        }
                        if(l<10) {
                            if(values[l]==values[30+k1]%values[10+l]) {
                                // Only code 9 exactly draws the colour header, with the owner and
                                // up to four houses or one hotel.
                                if(property.getCode()==9) {
                                    fGfx.drawLine(values[20+l],50,values[20+l]+TW-1,50);
                                    fGfx.setColor(property.getColor());
                                    fGfx.fillRect(values[20+l]+1,13,TW-1,37);
                                    fGfx.setColor(0);
                                    if(property.getOwner()!=null) fGfx.drawString(property.getOwner().describe(),values[20+l]+TW-1,
                                        14,Graphics.TOP|Graphics.RIGHT);
                                    int i1=property.getHouses();
                                    if(i1!=5) {
                                        for(int i2=0;i2<i1;i2++)
                                            fGfx.drawImage(sprites[51],values[20+l]+2+sprites[51].getWidth()*i2,
                                                48,Graphics.BOTTOM|Graphics.LEFT);
                                    } else
                                        fGfx.drawImage(sprites[52],values[20+l]+2,48,Graphics.BOTTOM|Graphics.LEFT);
                                }
                                int j2;
                                int j1;
                                int i2;
                                // The popup window starts below the colour header (y 52) for kind
                                // 9 and at y 14 otherwise, and ends 2 pixels above H.
                                switch(property.getCode()&0xff) {
                                case 9:
                                    j2=values[20+l]+2;
                                    j1=52;
                                    i2=H-j1-2;
                                    break;

                                default:
                                    j2=values[20+l]+2;
                                    j1=14;
                                    i2=H-j1-2;
                                    break;
                                }
                                fGfx.setClip(j2,j1,134,i2);
                                // The detail text is blitted only in the centred column and only
                                // when not panning, scrolled up by values[40+k1].
                                if(!animating && values[20+l]==19 && values[l]==
                                    values[30+k1]%values[10+l]) fGfx.drawImage(popupBuffer,j2,j1-values[40+k1],Graphics.LEFT|Graphics.TOP);
                                fGfx.setClip(0,0,W,H);
                                if(values[50+k1]>0) drawScrollbar(fGfx,j2+TW-4,j1-2,i2+4,values[40+k1],values[50+k1]+i2+1);
                            }
                            // The first card of a group draws the full frame. Each later card adds
                            // an edge 3 pixels further right and 4 lower, with a colour stripe for
                            // groups below 8.
                            if(values[l]++==0) fGfx.drawRect(values[20+l],12,TW,183);
                            else {
                                // stacked cards of the same group are drawn as offset edges
                                fGfx.drawRect(values[20+l]+TW+(values[l]*3-6),12+values[l]*4-4,3,
                                    183-(values[l]*4-4));
                                if(property.getGroup()<8) {
                                    fGfx.drawLine(values[20+l]+TW-6+values[l]*3,12+values[l]*4-4+24+12+4,
                                        values[20+l]+TW-3+values[l]*3,12+values[l]*4-4+24+12+4);
                                    fGfx.setColor(property.getColor());
                                    fGfx.fillRect(values[20+l]+TW-6+values[l]*3+1,12+values[l]*4-4+1,2,39);
                                    fGfx.setColor(0);
                                }
                            }
                        }
                    }
                }
            }
            redrawStatic=false;
            g.drawImage(frameBuffer,0,0,Graphics.LEFT|Graphics.TOP);
        }
        return visibleCount;
    }

    /**
     * Recomputes the layout, clears every column scroll and clears panelState so that the next
     * paint re-renders the info card.
     */
    public void alignColumn(Property property, Unit unit,int i) {
        computeColumns(unit,i);
        int l=property.getGroup();
        int k1=(values[20+l]+trackOffset-15)/152;
        for(int j=0;j<10;j++)
            values[40+j]=0;

        panelState=0;
    }

    /**
     * Returns the board slot of the card shown as selected in the centred column, using the same
     * test as paintColumns, or 40 when none matches or while panning.
     */
    public int findColumn(Unit u, int i) {
        int k=40;
        if(animating) return k;
        computeColumns(u,i);
        for(int j=0;j<40;j++) {
            Property property=GameCanvas.getSlot(j);
            if(Property.belongsTo(u,property,i)) {
                int l=property.getGroup();
                int k1=(values[20+l]+trackOffset-19)/152;
                if(values[20+l]==19 && values[l]==values[30+k1]%values[10+l]) return j;
                values[l]++;
            }
        }

        return k;
    }

    /**
     * Shows the text rows in a bordered box over the frame, with a scrollbar when the text is
     * taller than the box. Bit 0x400 marks the panel active for scrollState and survives
     * paintOverlayFrame.
     */
    public void paintScrollPanel(Graphics g) {
        paintFlags|=0x400;
        if(redrawStatic) {
            g.drawImage(frameBuffer,0,0,Graphics.LEFT|Graphics.TOP);
            g.setColor(0xffffff);
            int i;
            // A negative contentHeight is spare space: the box shrinks by it and is centred, so
            // -40 gives a box from y 22 with text from y 24. Otherwise the box fills the screen
            // and the text moves up by scrollY.
            if(contentHeight<0) {
                g.fillRect(5,2-contentHeight/2,167,192+contentHeight+1);
                g.setColor(0);
                g.drawRect(5,2-contentHeight/2,165,192+contentHeight-1);
                i=4-contentHeight/2;
            } else {
                g.fillRect(5,2,167,193);
                g.setColor(0);
                g.drawRect(5,2,165,191);
                i=4-scrollY;
            }
            g.setClip(7,4,159,188);
            for(int j=0;j<lineCount;j++) {
                if(lines[j]!=null)
                    g.drawString(lines[j],86,i,Graphics.HCENTER|Graphics.TOP);
                i+=12;
            }

            g.setClip(0,0,W,H2);
            // The scrollbar total is contentHeight plus the 188-pixel clip height, so the thumb
            // reaches the end of the track when scrollY equals contentHeight.
            if(contentHeight>0)
                drawScrollbar(g,168,2,192,scrollY,contentHeight+188);
            redrawStatic=false;
        }
    }

    /**
     * Returns 0 unless the scroll panel bit is set and the game state is not 36, 38 or 45.
     * Otherwise it returns 3 at or past the end, 1 at the top and 2 in between. The end test comes
     * first, so contentHeight 0 reports 3.
     */
    public int scrollState() {
        int i=GameCanvas.state;
        if((paintFlags&0x400)!=0 && i!=36 && i!=38 && i!=45)
            return scrollY>=contentHeight?3:scrollY==0?1:2;
        else
            return 0;
    }

    /**
     * Moves 4 pixels within 0 to contentHeight and returns 0 when it moved, consuming the key. A
     * down key at the end is passed back and clears the scroll panel bit.
     */
    public int scrollByKey(int i) {
        switch(i) {
        case -2:
        case 48:
            if(scrollY<contentHeight) {
                scrollY+=4;
                if(scrollY>contentHeight) scrollY=contentHeight;
                redrawStatic=true;
                i=0;
            } else if(scrollY==contentHeight) paintFlags&=~0x400;
            break;

        case -1:
        case 53:
            if(scrollY!=0) {
                scrollY-=4;
                if(scrollY<0) scrollY=0;
                redrawStatic=true;
                i=0;
            }
            break;
        }
        return i;
    }

    /**
     * Lets the unit choose a key, clears its committed state for either scroll direction, then
     * handles the key as scrollByKey would handle a user key.
     */
    public int scrollByEntry(Unit u) {
        int i=u.chooseAction();
        switch(i) {
        case -2:
        case 48:
            u.clearCommitted(true);
            break;

        case -1:
        case 53:
            u.clearCommitted(true);
            break;
        }
        return scrollByKey(i);
    }

    /**
     * Redraws the header strip in clearColor and adds string 61 when flag is set and there is no
     * unit or it is computer-controlled.
     */
    public void paintHeaderWithFlag(Graphics g,Unit u,boolean flag) {
        hGfx.setColor(clearColor);
        hGfx.fillRect(0,0,W,12);
        hGfx.setColor(0);
        if((u==null || u.isComputer()) && flag) hGfx.drawString(GameCanvas.strings[61],W/2,0,Graphics.HCENTER|Graphics.TOP);
        g.drawImage(headerBuffer,0,H,Graphics.LEFT|Graphics.TOP);
    }

    /**
     * Setting the same text again hides it at once; different text replaces it for 2000 ms. The
     * texts are compared by content.
     */
    public void setToast(String s) {
        if(toast!=null && toast.equals(s)) {
            toast=null;
            toastUntil=System.currentTimeMillis();
        } else {
            toast=s;
            toastUntil=System.currentTimeMillis()+2000L;
        }
        dirtyStatic=true;
    }

    /**
     * Routes a key by screen mode j: column paging for 0 and 2, row sliding for the list modes 1,
     * 3, 4 and 6, and handleAction for modes 5 and 7. Returns the key.
     */
    public int handleSelectKey(int i,int j, Unit u) {
        switch(j) {
        case 0:
        case 2:
            if(animating) {
                if(reverse) trackOffset-=8;
                else trackOffset+=8;
                if(trackOffset%152==0)  animating=false;
                redrawStatic=true;
                panelState=0;
            } else {
                panelState=1;
                int k=trackOffset/152;
                switch(i) {
                case -2:
                case 48:
                    // The scroll limit for column k is values[50+k]-values[60+k]-163. With 300 and
                    // 0, steps are taken while below 137, and any result of 144 or more is pulled
                    // back to 143.
                    if(values[40+k]<values[50+k]-values[60+k]-163) {
                        values[40+k]+=4;
                        if(values[40+k]>=values[50+k]-values[60+k]-156)
                            values[40+k]=values[50+k]-values[60+k]-1-156;
                        redrawStatic=true;
                    }
                    break;

                case -1:
                case 53:
                    if(values[40+k]!=0) {
                        values[40+k]-=4;
                        if(values[40+k]<0) values[40+k]=0;
                        redrawStatic=true;
                    }
                    break;

                case 55:
                    if(trackOffset>0) {
                        animating=true;
                        reverse=true;
                        panelState=0;
                    }
                    break;

                case 57:
                    // values[70] is the column count set by paintSelection.
                    if(k<values[70]-1) {
                        reverse=false;
                        animating=true;
                        panelState=0;
                    }
                    break;
                }
            }
            break;

        case 1:
        case 3:
        case 4:
        case 6:
            // List modes move 9 pixels per call until scrollY is a multiple of 36, one row in four
            // calls. Down is allowed only above the last row, with contentHeight holding the row
            // count.
            if(sliding) {
                if(slideBack) scrollY-=9;
                else scrollY+=9;
                if(scrollY%36==0) sliding=false;
                redrawStatic=true;
            } else {
                switch(i) {
                case -2:
                case 48:
                    if(scrollY<(contentHeight-1)*36) {
                        redrawStatic=true;
                        sliding=true;
                        slideBack=false;
                    }
                    break;

                case -1:
                case 53:
                    if(scrollY>0) {
                        redrawStatic=true;
                        slideBack=true;
                        sliding=true;
                    }
                    break;
                }
            }
            break;

        // Mode 5 pages the columns without the turn side effects; mode 7 pages the columns of
        // GameCanvas.selectedCard.
        case 5:
            i=handleAction(i,u,3);
            break;

        case 7:
            i=handleAction(i,GameCanvas.selectedCard,1);
            break;
        }
        return i;
    }

    /**
     * Returns the unit at the current column (modes 0 and 2) or row (modes 1, 3, 4 and 6). It
     * walks the eight hand slots from u, wrapping and skipping empty slots, and adds 152 or 36 for
     * each unselected unit it passes. Modes 0 and 4 start one step back, so u is not counted, as
     * their lists begin after u. In mode 2 with trackOffset 304 and no selected units, u takes 0
     * and the result is two units later. Returns null while panning or sliding and for other
     * modes.
     */
    public Unit findNeighbor(Unit u,int i) {
        Unit unit=null;
        switch(i) {
        case 0:
        case 2:
            if(!animating) {
                int k=i!=0?0:-152;
                int j=0;
                for(unit=GameCanvas.instance.getHandCard(j); unit!=u; unit=GameCanvas.instance.getHandCard(j)) j++;

                while(k!=trackOffset || unit.isSelected()) {
                    if(!unit.isSelected()) k+=152;
                    j=(j+1)%(10-2);
                    for(; (unit=GameCanvas.instance.getHandCard(j))==null; j=(j+1)%(10-2));
                }
            }
            break;

        case 1:
        case 3:
        case 4:
            if(!sliding) {
                int i2=i!=4?0:-36;
                int l2=0;
                for(unit=GameCanvas.instance.getHandCard(l2); unit!=u; unit=GameCanvas.instance.getHandCard(l2)) l2++;

                while(i2!=scrollY || unit.isSelected()) {
                    if(!unit.isSelected()) i2+=36;
                    l2=(l2+1)%(10-2);
                    for(; (unit=GameCanvas.instance.getHandCard(l2))==null; l2=(l2+1)%(10-2));
                }
            }
            break;

        case 6:
            if(!sliding) {
                int j2=0;
                int i3=0;
                for(; GameCanvas.instance.getHandCard(i3)!=u; i3++);

                // Mode 6 counts only unselected hand units, as its drawn list does, 36 pixels per row.
                while(j2!=scrollY) {
                    j2+=36;
                    for(i3=(i3+1)%(10-2); GameCanvas.instance.getHandCard(i3)==null || GameCanvas.instance.getHandCard(i3).isSelected(); i3=(i3+1)%(10-2));
                }
                unit=GameCanvas.instance.getHandCard(i3);
            }
            break;
        }
        return unit;
    }

    /**
     * Only kind 9 draws anything, an outline filled with its colour; the colour is reset to black
     * for every kind.
     */
    public void drawTile(Property property,Graphics g,int i,int j,int k,int l) {
        switch(property.getCode()&0xff) {
        case 9:
            g.drawRect(i,j,k,l);
            g.setColor(property.getColor());
            g.fillRect(i+1,j+1,k-1,l-1);
            break;
        }
        g.setColor(0);
    }

    /**
     * Modes 0 and 2 show player columns, 1 the board map with a unit list inside, 3, 4 and 6 a
     * full-screen unit list, and 5 and 7 card columns. Apart from 5 and 7, it returns at once
     * unless redrawStatic is set.
     */
    public void paintSelection(Graphics g,int i,Unit u) {
        clearColor=0xffffff;
        if(!redrawStatic && i!=5 && i!=7) return;
        boolean flag=false;
        int l=0;
        int i1=0;
        int j1=0;
        int l2=0;
        if(i!=5) {
            fGfx.setColor(0xffffff);
            // Mode 1 clears only the inner square and keeps the board drawn on the mode change;
            // mode 5 clears nothing because paintColumns paints itself.
            if(i==1) fGfx.fillRect(30,41,116,116);
            else fGfx.fillRect(0,0,W,H);
            fGfx.setColor(0);
        }
        switch(i) {
        case 0:
        case 2: {
            lastMode=-1;
            // The per-column figures are computed once; panelState=1 keeps them until something
            // resets it.
            if(!animating && panelState==0) {
                values[70]=0;
                int k1;
                for(k1=0;GameCanvas.instance.getHandCard(k1)!=u;k1++);

                Unit unit3=u;
                // Mode 0 starts after u and stops before returning to it, so u is left out; mode 2
                // starts with u.
                if(i==0) do {
                    k1=(k1+1)%(10-2);
                    unit3=GameCanvas.instance.getHandCard(k1);
                } while(unit3==null || unit3.isSelected());
                do {
                    // Only the column at the current pan gets its figures in dialogLines.
                    if(!animating && values[70]==trackOffset/152 && !unit3.isSelected()) {
                        int worth=unit3.getMoney();
                        int owned=0;
                        int mortgaged=0;
                        int houses=0;
                        int hotels=0;
                        // total worth: cash, unmortgaged values and half the building costs
                        for(int k6=0;k6<40;k6++) {
                            Property property=GameCanvas.getSlot(k6);
                            if(property.getOwner()==unit3) {
                                owned++;
                                if(property.isMortgaged()) mortgaged++;
                                else worth+=property.getRent(8);
                                if(property.getCode()==9) {
                                    if(property.getHouses()==5) {
                                        worth=worth+property.getRent(7)/2+4*
                                            (property.getRent(6)/2);
                                        hotels++;
                                    } else {
                                        worth+=property.getHouses()*
                                            (property.getRent(6)/2);
                                        houses+=property.getHouses();
                                    }
                                }
                            }
                        }

                        GameCanvas.dialogLines[0]=Property.formatMoney(unit3.getMoney());
                        GameCanvas.dialogLines[1]=Property.formatMoney(worth);
                        GameCanvas.dialogLines[2]=String.valueOf(owned);
                        GameCanvas.dialogLines[3]=String.valueOf(mortgaged);
                        GameCanvas.dialogLines[4]=String.valueOf(houses);
                        GameCanvas.dialogLines[5]=String.valueOf(hotels);

                        // The value MainMidlet.wrapText returns for string 111 at width TW, plus
                        // 7, goes into values[50+column], which the drawing below uses as that
                        // column's content height.
                        values[values[70]+50]=MainMidlet.wrapText(TW,GameCanvas.strings[111])+7;
                    }
                    values[70]++;
                    do {
                        k1=(k1+1)%(10-2);
                        unit3=GameCanvas.instance.getHandCard(k1);
                    } while(unit3==null || unit3.isSelected());
                } while(unit3!=u);
                panelState=1;
            }
            // Left and right hints appear only with more than one column.
            if(values[70]>1) {
                paintFlags|=0x60;
                markDirty(1024);
            }
            int i3=0;
            // Columns are 146 wide at a 152 pitch from 15-trackOffset; columns outside -146 to W
            // are skipped.
            int x=15-trackOffset;
            int l1;
            for(l1=0;GameCanvas.instance.getHandCard(l1)!=u;l1++);
            Unit unit2=u;
            if(i==0) do {
                l1=(l1+1)%(10-2);
                unit2=GameCanvas.instance.getHandCard(l1);
            } while(unit2==null || unit2.isSelected());
            do {
                if(x>=-146 && x<=W && !unit2.isSelected()) {
                    fGfx.drawRect(x,0,146,195);
                    fGfx.drawLine(x,35,x+146,35);
                    fGfx.drawString(unit2.describe(),x+4,24,Graphics.BOTTOM|Graphics.LEFT);
                    fGfx.drawImage(sprites[unit2.getSeat()+41],x+146-2,18,
                                         Graphics.VCENTER|Graphics.RIGHT);
                    if(!animating) {
                        fGfx.setClip(x+2,38,TW,156);
                        // The shared text rows are shifted up by the column's values[40+i3] and
                        // values[60+i3].
                        int k3=38-values[40+i3]-values[60+i3];
                        int k4=x+69;
                        for(int j2=0;j2<lineCount;j2++) {
                            if(lines[j2]!=null)
                                fGfx.drawString(lines[j2],k4,k3,
                                                     Graphics.HCENTER|Graphics.TOP);
                            k3+=12;
                        }

                        fGfx.setClip(0,0,W,H);
                    }
                    if(values[50+i3]>163)
                        drawScrollbar(fGfx,x+146-2,35,163,values[40+i3],
                            values[50+i3]-values[60+i3]+1);
                }
                x+=152;
                i3++;
                do {
                    l1=(l1+1)%(10-2);
                    unit2=GameCanvas.instance.getHandCard(l1);
                } while(unit2==null || unit2.isSelected());
            } while(unit2!=u);
            break;
        }

        case 1: {
            // This is a plain assignment, so hint bits set earlier in the frame are dropped.
            paintFlags=24;
            markDirty(128);
            // The board is drawn only when the mode changes.
            if(lastMode!=i) {
                // board outline with the colour bars of the streets
                fGfx.setColor(0xffffff);
                fGfx.fillRect(0,0,W,H);
                fGfx.setColor(FG);
                fGfx.fillRect(10,20,155,155);
                fGfx.setColor(0xffffff);
                fGfx.fillRect(30,41,116,116);
                fGfx.setColor(0);
                fGfx.drawRect(10,20,155,155);
                fGfx.drawRect(29,40,117,117);
                // Ten 13-pixel cells per edge. The colour bars come from squares 21-30 on top, 9
                // down to 0 at the bottom, 19 down to 10 on the left, and 31-39 then 0 on the
                // right.
                for(int j3=0;j3<10;j3++) {
                    fGfx.drawLine(10,39+j3*13+1,29,39+j3*13+1);
                    fGfx.drawLine(146,39+j3*13+1,165,39+j3*13+1);
                    fGfx.drawLine(29+j3*13,20,29+j3*13,39);
                    fGfx.drawLine(29+j3*13,157,29+j3*13,175);
                    drawTile(GameCanvas.getSlot(21+j3),fGfx,29+j3*13,36,13,4);
                    drawTile(GameCanvas.getSlot(9-j3),fGfx,29+j3*13,157,13,4);
                    drawTile(GameCanvas.getSlot(19-j3),fGfx,25,39+j3*13+1,4,13);
                    drawTile(GameCanvas.getSlot((31+j3)%40),fGfx,146,39+j3*13+1,4,13);
                }
            }
            int k;
            for(k=0;GameCanvas.instance.getHandCard(k)!=u;k++);

            Unit unit2=u;
            flag=true;
            // The list occupies x 32, y 42, 112 wide and 110 high, inside the board.
            l=32;
            i1=42;
            l2=110;
            j1=112;
            int l3=-1;
            int j4=0;
            do {
                if(!unit2.isSelected()) {
                    int j2=unit2.getPosition();
                    int k2=0;
                    int y=0;
                    // Positions 1-9 run right to left along the bottom, 11-19 up the left side,
                    // 21-29 left to right along the top and 31-39 down the right side. Corners go
                    // by tens, and 40 and 41 share the bottom-left corner with 10. Position 5
                    // gives x offset 74 and y 165.
                    if(j2%10!=0 && j2!=41) {
                        if(j2<10) {
                            k2=19+(9-j2)*13+3;
                            y=165;
                        } else if(j2<20) {
                            k2=3;
                            y=39+(19-j2)*13+4;
                        } else if(j2<30) {
                            k2=19+(j2-21)*13+3;
                            y=23;
                        } else if(j2<40) {
                            k2=145;
                            y=39+(j2-31)*13+4;
                        }
                    } else switch(j2/10) {
                        case 0:
                            k2=145;
                            y=165;
                            break;

                        case 1:
                        case 4:
                            k2=3;
                            y=165;
                            break;

                        case 2:
                            k2=3;
                            y=23;
                            break;

                        case 3:
                            k2=145;
                            y=23;
                            break;
                    }
                    // The unit at the current list row is kept and drawn as a solid black square;
                    // the others get an FG border around a black centre.
                    if(unit2==findNeighbor(u,i)) {
                        l3=k2;
                        j4=y;
                    } else {
                        fGfx.setColor(FG);
                        fGfx.fillRect(10+k2,y,8,8);
                        fGfx.setColor(0);
                        fGfx.fillRect(10+k2+1,y+1,6,6);
                    }
                }
                if(l3!=-1) fGfx.fillRect(10+l3,j4,8,8);
                do {
                    k=(k+1)%(10-2);
                    unit2=GameCanvas.instance.getHandCard(k);
                } while(unit2==null || unit2.isSelected());
            } while(unit2!=u);
            break;
        }

        // Mode 4 adds the centre hint and falls through to the full-screen list of modes 3 and 6.
        case 4:
            paintFlags|=4;
        case 3:
        case 6:
            flag=true;
            l=0;
            i1=0;
            j1=W;
            l2=H;
            break;

        case 5:
            lastMode=-1;
            paintColumns(g,u,3);
            break;

        case 7:
            lastMode=-1;
            // With no cards to show, the text rows are drawn straight onto g, starting at half of
            // H minus MainMidlet.wrapString(182).
            if(paintColumns(g,GameCanvas.selectedCard,1)==0) {
                fGfx.setColor(0xffffff);
                fGfx.fillRect(0,0,W,H);
                fGfx.setColor(0);
                int l3=(H-MainMidlet.wrapString(182))/2;
                for(int l4=0;l4<lineCount;l4++) {
                    if(lines[l4]!=null)
                        g.drawString(lines[l4],86,l3,
                            Graphics.HCENTER|Graphics.TOP);
                    l3+=12;
                }

                redrawStatic=false;
            }
            break;
        }
        if(flag) {
            // The list is rebuilt only on a mode change. contentHeight becomes the number of
            // unselected units, mode 4 starts after u, and mode 6 shows ? for units that are not
            // computer-controlled.
            if(lastMode!=i) {
                lastMode=i;
                scrollY=0;
                contentHeight=0;
                int i4;
                for(i4=0;GameCanvas.instance.getHandCard(i4)!=u;i4++);

                Unit unit3=u;
                if(i==4) do {
                    i4=(i4+1)%(10-2);
                    unit3=GameCanvas.instance.getHandCard(i4);
                } while(unit3==null || unit3.isSelected());
                do {
                    if(!unit3.isSelected()) {
                        labels[contentHeight]=unit3.describe();
                        if(unit3.isComputer() || i!=6) icons[contentHeight]=unit3.getSeat();
                        else icons[contentHeight]=-1;
                        contentHeight++;
                    }
                    do {
                        i4=(i4+1)%(10-2);
                        unit3=GameCanvas.instance.getHandCard(i4);
                    } while(unit3==null || unit3.isSelected());
                } while(unit3!=u);
            }
            paintFlags|=0x18;
            markDirty(64);
            int j4;
            // When the highlighted row scrollY would pass the last fully visible row, the whole
            // list shifts up by the excess. Height 196 and scrollY 180 start the list at -20,
            // which keeps the frame at 160.
            if(scrollY>l2-36)
                j4=i1+(l2-36-scrollY);
            else
                j4=i1;
            int j3=j4;
            fGfx.setClip(l,i1,j1,l2);
            for(int i5=0;i5<contentHeight;i5++) {
                if(icons[i5]==-1)
                    fGfx.drawString("?",l+10,j4+18+6,
                                       Graphics.LEFT|Graphics.BOTTOM);
                else
                    fGfx.drawImage(sprites[icons[i5]+41],l+1+17,j4+
                                          18,Graphics.VCENTER|Graphics.HCENTER);
                // A name is drawn only if its baseline lies inside the area with 12 pixels of room
                // above it.
                if(j4+18+6<i1+l2 && j4+18+6-12>i1)
                    fGfx.drawString(labels[i5],l+4 +
                                              34,j4+18+6,Graphics.LEFT|
                                                                    Graphics.BOTTOM);
                j4+=36;
            }

            fGfx.drawRect(l,scrollY+j3,j1-1,35);
            fGfx.setClip(0,0,W,H);
        }
        if(redrawStatic)
            g.drawImage(frameBuffer,0,0,Graphics.LEFT|Graphics.TOP);
        redrawStatic=false;
    }

    /**
     * Draws the entries of ai from index k into popupBuffer and blits them clipped to rows i to
     * i+j. The list starting above y 98 uses values[0], [1] and [5] (horizontal shift, vertical
     * scroll, content height); the lower list uses values[2], [3] and [7].
     */
    public void drawDetailList(Graphics g,int i,int j,int ai[],int k) {
        paintFlags|=0x200;
        markDirty(512);
        g.setClip(0,i,W,j);
        int l=i<98?0:1;
        if(ai[k]!=0) {
            int i1=0;
            int j1=1-values[l*2];
            int k1=12;
            iGfx.setColor(0xffffff);
            iGfx.fillRect(0,0,W-4,H2-8);
            iGfx.setColor(0);
            // entries are pairs of kind and value, ended by a zero kind
            for(int l1=k;ai[l1]!=0;l1+=2) {
                String s=null;
                switch(ai[l1]) {
                case 1:
                    Property property=GameCanvas.getSlot(ai[l1+1]);
                    s=(property.isMortgaged()?GameCanvas.strings[137]+" ":"")+
                        property.describeFor(null);
                    break;

                case 2:
                    s=GameCanvas.strings[138];
                    break;

                case 3:
                    s=GameCanvas.strings[136]+" "+Property.formatMoney(ai[l1+1]);
                    break;

                case 4:
                    s=GameCanvas.strings[128]+" "+Property.formatMoney(ai[l1+1]);
                    break;
                }
                if(s!=null) {
                    iGfx.drawString(s,j1,k1,Graphics.LEFT|Graphics.BOTTOM);
                    k1+=12;
                    i1+=12;
                }
            }

            g.drawImage(popupBuffer,0,i-values[l*2+1],Graphics.LEFT|Graphics.TOP);
            values[l*2+5]=i1;
        } else {
            g.drawString(GameCanvas.strings[127],W/2,i+12+j/2,
                               Graphics.BOTTOM|Graphics.HCENTER);
            values[l*2]=values[l*2+1]=values[l*2+4]=values[l*2+5]=0;
        }
        g.setClip(0,0,W,H);
    }

    /**
     * Two lists share the screen: u with ai entries from index 0 above y 98, and u1 with entries
     * from index 64 below. values[70] picks the focused list (0 is the top), which is drawn in
     * bold.
     */
    public void paintDetail(Graphics g,Unit u,Unit u1,int ai[]) {
        int i=values[70]!=0?0:1;
        if(redrawStatic) {
            // paintFlags and cursorArea are saved before the top list, captured after it and
            // restored before the bottom one. At the end the top list's values are put back when
            // it is focused, so the scroll hints follow the focused list.
            int j=paintFlags;
            int k=cursorArea;
            fGfx.setColor(0xffffff);
            fGfx.fillRect(0,0,W,H);
            fGfx.setColor(0);
            fGfx.drawLine(0,35,W,35);
            fGfx.drawLine(0,98,W,98);
            fGfx.drawLine(0,133,W,133);
            fGfx.drawLine(0,195,W,195);
            fGfx.drawImage(sprites[u.getSeat()+41],18,17,Graphics.VCENTER|Graphics.HCENTER);
            if(GameCanvas.instance.getActiveCard()==u) fGfx.setFont(FB);
            fGfx.drawString(u.describe(),36,23,Graphics.BOTTOM|Graphics.LEFT);
            fGfx.setFont(FNT);
            if(i!=0) {
                fGfx.setFont(FB);
                iGfx.setFont(FB);
            }
            drawDetailList(fGfx,37,60,ai,0);
            // A scrollbar appears when a list's content exceeds 61 pixels.
            if(values[5]>61)
                drawScrollbar(fGfx,174,35,64,values[1],values[5]+1);
            fGfx.setFont(FNT);
            iGfx.setFont(FNT);
            int l=paintFlags;
            int i1=cursorArea;
            paintFlags=j;
            cursorArea=k;
            fGfx.setColor(0);
            fGfx.drawImage(sprites[u1.getSeat()+41],18,115,Graphics.VCENTER|Graphics.HCENTER);
            if(GameCanvas.instance.getActiveCard()==u1) fGfx.setFont(FB);
            fGfx.drawString(u1.describe(),36,121,Graphics.BOTTOM|Graphics.LEFT);
            fGfx.setFont(FNT);
            if(i==0) {
                fGfx.setFont(FB);
                iGfx.setFont(FB);
            }
            drawDetailList(fGfx,135,58,ai,64);
            if(values[7]>61){
                drawScrollbar(fGfx,174,133,63,values[3],values[7]+1);
            }
            fGfx.setFont(FNT);
            iGfx.setFont(FNT);
            if(i!=0) {
                paintFlags=l;
                cursorArea=i1;
            }
            redrawStatic=false;
            g.drawImage(frameBuffer,0,0,Graphics.LEFT|Graphics.TOP);
        }
    }

    /**
     * flag true focuses the top list (values[70]=0) and false the bottom one. flag1 also clears
     * that list's four values: false with true clears values[2], [3], [6] and [7].
     */
    public void resetSlide(boolean flag,boolean flag1) {
        if(flag1) {
            int i=flag!=false?0:1;
            values[i*2+5]=values[i*2+4]=values[i*2+1]=values[i*2]=0;
        }
        values[70]=flag!=false?0:1;
        redrawStatic=true;
    }

    /**
     * True when the top list is focused.
     */
    public boolean isSlideOnFirst() {
        return values[70]==0;
    }

    /**
     * Scrolls the focused list one pixel per key: down while the scroll is at most height-61, up
     * while it is above 0. Key 56 switches focus, clears the unit's command and tells Property
     * which side is now selected.
     */
    public int handleDetailKey(int i,Unit u) {
        switch(i) {
        case -2:
        case 48:
            if(values[values[70]*2+1]<=values[values[70]*2+5]-61)
            {
                values[values[70]*2+1]++;
                redrawStatic=true;
            }
            break;

        case -1:
        case 53:
            if(values[values[70]*2+1]>0) {
                values[values[70]*2+1]--;
                redrawStatic=true;
            }
            break;

        case 56:
            values[70]=1-values[70];
            u.clearCommand();
            Property.selectSide(values[70]==0);
            redrawStatic=true;
            break;
        }
        return i;
    }

    /**
     * Returns before drawing if sprite 4 is not loaded. With flag set, g must be non-null, since
     * the header and spinner are drawn on it.
     */
    public void paintBlank(Graphics g,boolean flag) {
        if(sprites==null || sprites[4]==null) return;
        clearColor=0xffffff;
        fGfx.setColor(0xffffff);
        fGfx.fillRect(0,0,W,H);
        fGfx.drawImage(sprites[4],W/2,104,Graphics.VCENTER|Graphics.HCENTER);
        if(g!=null) g.drawImage(frameBuffer,0,0,Graphics.LEFT|Graphics.TOP);
        if(flag) {
            hGfx.setColor(0xffffff);
            hGfx.fillRect(0,0,W,12);
            g.drawImage(headerBuffer,0,H,Graphics.LEFT|Graphics.TOP);
            drawSpinner(g);
        }
    }

    /**
     * Records bits only while no unit or a computer unit is active, so the hint window restarts
     * only then.
     */
    public void markDirty(int i) {
        Unit unit = GameCanvas.instance.getActiveCard();
        if(unit==null || unit.isComputer()) dirtyBits|=i;
    }

    // paintFlags bits choose the navigation hints drawn over the screen
    public void paintOverlayFrame(Graphics g,boolean flag) {
        // A new set of dirty bits restarts a 20-frame window. Hints are drawn when flag is set or,
        // during that window, when no unit or a computer unit is active.
        if(dirtyBits!=lastDirtyBits) {
            redrawTicks=20;
            lastDirtyBits=dirtyBits;
        }
        Unit unit = GameCanvas.instance.getActiveCard();
        if(flag || (redrawTicks>0 && (unit==null || unit.isComputer()))) {
        if(redrawTicks>0) redrawTicks--;
        // Bit 1 is the centre header sprite, hidden while swiping, and bit 2 the header arrows.
        // The remaining hints are skipped while panning.
        if((paintFlags&1)!=0)
            if(!swiping)
                g.drawImage(sprites[12],W/2,H+6,
                                  Graphics.VCENTER|Graphics.HCENTER);
        if((paintFlags&2)!=0) {
            g.drawImage(sprites[11],2,H+6,Graphics.VCENTER|Graphics.LEFT);
            g.drawImage(sprites[13],W-3,H+6,
                              Graphics.VCENTER|Graphics.RIGHT);
        }
        if(!animating) {
            // Bit 0x204 draws sprite 16 at the centre when bit 4 is set, otherwise near the top at
            // y 6.
            if((paintFlags&0x204)!=0)
                g.drawImage(sprites[16],W/2,(paintFlags&4)!=0?98:6,
                                  Graphics.VCENTER|Graphics.HCENTER);
            if((paintFlags&0x20)!=0)
                g.drawImage(sprites[15],0,98,
                                  Graphics.VCENTER|Graphics.LEFT);
            if((paintFlags&0x40)!=0)
                g.drawImage(sprites[17],W-1,98,
                                  Graphics.VCENTER|Graphics.RIGHT);
            if((paintFlags&8)!=0)
                g.drawImage(sprites[14],W/2,0,
                                  Graphics.HCENTER|Graphics.TOP);
            if((paintFlags&0x10)!=0)
                g.drawImage(sprites[10],W/2,H,
                                  Graphics.BOTTOM|Graphics.HCENTER);
            // Bit 0x80 places sprites 14 and 10 at the two ends of the last scrollbar track packed
            // in cursorArea.
            if((paintFlags&0x80)!=0) {
                g.drawImage(sprites[14],cursorArea&255,cursorArea>>8&
                                     255,Graphics.HCENTER|Graphics.TOP);
                g.drawImage(sprites[10],cursorArea&255,cursorArea>>16&
                                     255,Graphics.HCENTER|Graphics.BOTTOM);
            }
        }
        // Any hint bit, or a change in bit 31, marks both buffers for redraw, so hints drawn on
        // top are painted over on a later frame.
        if((paintFlags^(flag?1<<31:0))!=0) {
            redrawStatic=dirtyStatic=true;
        }
        }
        // Each frame paintFlags restarts with only bit 31 for flag and the 0x400 scroll panel bit
        // that scrollState reads.
        paintFlags=(flag?1<<31:0)|(paintFlags&0x400);
    }

    /**
     * Marks both the header strip and the frame for re-rendering on the next paint.
     */
    public void forceRedraw() {
        redrawStatic=dirtyStatic=true;
    }

    /**
     * Redraws both buffers on every call and blits them. Mode 0 shows u and its partner, or string
     * 163 when there is none, with their money, and string 128 with u.getTradeSlot() in the
     * header. Mode 1 shows the text rows and two sprites crossing the screen.
     */
    public void paintSummary(Graphics g,int i,Unit u) {
        clearColor=0xffffff;
        fGfx.setColor(0xffffff);
        fGfx.fillRect(0,0,W,H);
        fGfx.setColor(0);
        hGfx.setColor(0xffffff);
        hGfx.fillRect(0,0,W,12);
        hGfx.setColor(0);
        GameCanvas gamecanvas=GameCanvas.instance;
        switch(i) {
        case 0:
            fGfx.drawString(u.describe(),38,34,Graphics.BOTTOM|Graphics.LEFT);
            fGfx.drawString(Property.formatMoney(u.getMoney()),W/2,36, Graphics.HCENTER|Graphics.TOP);
            fGfx.drawImage(sprites[u.getSeat()+41],18,34,
                                 Graphics.BOTTOM|Graphics.HCENTER);
            if(u.getPartner()==null) {
                fGfx.drawString(GameCanvas.strings[163],38,98,
                		               Graphics.BOTTOM|Graphics.LEFT);
            } else {
                fGfx.drawString(u.getPartner().describe(),38,98,
                		                   Graphics.BOTTOM|Graphics.LEFT);
                fGfx.drawString(Property.formatMoney(u.getPartner().getMoney()),W/2,100,
                		                    Graphics.HCENTER|Graphics.TOP);
                fGfx.drawImage(sprites[u.getPartner().getSeat()+41],18,98,
                		                         Graphics.BOTTOM|Graphics.HCENTER);
            }
            hGfx.drawString(GameCanvas.strings[128]+" "+
                                                           Property.formatMoney(u.getTradeSlot()),
                                                           W/2,0,
                                                                      Graphics.HCENTER|
                                                                      Graphics.TOP);
            break;

        case 1:
            // elapsed is milliseconds since 3 s before the deadline, capped at 3000. The first sprite
            // crosses in the first 1250 ms and the second in the next 1250. For example, elapsed=625
            // gives firstShift=88. Before that window elapsed is negative and both sprites sit off the
            // right edge.
            int elapsed=Math.min((int) (System.currentTimeMillis() - (gamecanvas.deadline - 3000L)),3000);
            int firstShift=Math.min(elapsed,1250)*W/1250;
            int secondShift=Math.min(Math.max(elapsed-1250,0),1250)*W/1250;
            int i2=30;
            for(int l2=0;l2<lineCount;l2++) {
                if(lines[l2]!=null)
                    fGfx.drawString(lines[l2],86,i2,
                                          Graphics.HCENTER|Graphics.TOP);
                i2+=12;
            }

            // Each sprite moves left and down at half the horizontal rate. At elapsed 2500 the
            // first sprite is at (0, 98) and the second at (10, 88).
            fGfx.drawImage(sprites[28],
                                 W-firstShift,firstShift/2+10,
                                 Graphics.LEFT|Graphics.TOP
                          );
            fGfx.drawImage(sprites[28],
                                 W-secondShift+10,secondShift/2,
                                 Graphics.LEFT|Graphics.TOP
                          );
            break;
        }
        g.drawImage(frameBuffer,0,0,Graphics.LEFT|Graphics.TOP);
        g.drawImage(headerBuffer,0,H,Graphics.LEFT|Graphics.TOP);
    }
}
