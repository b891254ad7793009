/*
 * Acts as the MIDlet entry point: the first startApp creates and launches the GameCanvas, pauseApp
 * flags the game as paused and stops sound, and destroyApp drops the canvas and the text buffers.
 * Static helpers turn a message into wrapped dialog lines: showMessage picks the text,
 * setDialogText resets the dialog scroll state, and wrapText fills GameScreen.lines using the
 * shared buffers charBuffer, charWidths and lineStarts. Those buffers are allocated in the
 * constructor and nulled by destroyApp, so wrapping only works between the two. Ten tone resources
 * are loaded into a Sound array and played by event number, with at most one current sound at a
 * time.
 */
import com.nokia.mid.sound.Sound;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMidlet extends MIDlet {

    /**
     * Checked by playSound; while false every sound event is ignored.
     */
    public static boolean soundEnabled;
    /**
     * Set by the constructor so static methods such as quit can reach the running MIDlet.
     */
    public static MainMidlet instance;
    /**
     * Holds the text being wrapped with spaces removed, so one wrap can hold at most 1024
     * characters.
     */
    public static char[] charBuffer;
    /**
     * Pixel width of each word segment, indexed by segment number rather than by character.
     */
    public static int[] charWidths;
    /**
     * Start offset in charBuffer of each segment; entry k+1 also marks where segment k ends.
     */
    public static int[] lineStarts;
    private static Sound[] sounds;
    private static Sound currentSound;
    public GameCanvas game;


    public MainMidlet() {
        MainMidlet.instance = this;
        MainMidlet.charBuffer = new char[1024];
        MainMidlet.charWidths = new int[256];
        MainMidlet.lineStarts = new int[256];
        Property.init(0);
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        this.game = null;
        MainMidlet.charBuffer = null;
        MainMidlet.charWidths = null;
        MainMidlet.lineStarts = null;
    }

    public void pauseApp() {
        if (this.game != null) {
            this.game.paused = true;
            instance.stopSound();
        }
    }

    public void startApp() throws MIDletStateChangeException {
        // Resuming after pauseApp keeps the existing game rather than creating a second canvas.
        if (this.game == null) {
            this.game = new GameCanvas();
            this.game.launch(this);
        }
    }

    public static void quit() {
        try {
            instance.destroyApp(true);
            instance.notifyDestroyed();
            MainMidlet.instance = null;
        } catch (Exception ex) {
        }
    }

    public static int showMessage(int messageId) {
        GameScreen gameScreen = GameCanvas.engine;
        // Message -105 shows message 105, limiting the scroll range by the
        // number of distinct groups linked to the active card.
        if (messageId == -105) {
            messageId = 105;
            Property.prepare();
            // Starts at -1, so it ends as distinct groups minus one; linked slots in groups 2 and
            // 5 give 1, capping scrollOffset at 152.
            int groupCount = -1;
            int seenGroups = 0;
            for (int i = 0; i < 40; i++) {
                Property slot = GameCanvas.getSlot(i);
                if (Property.isLinked(GameCanvas.activeCard, slot, 6)) {
                    // The int mask only tells groups 0 to 31 apart.
                    int bit = 1 << slot.getGroup();
                    if ((seenGroups & bit) == 0) {
                        seenGroups |= bit;
                        groupCount++;
                    }
                }
            }
            if (gameScreen.scrollOffset > 152 * groupCount) {
                gameScreen.scrollOffset = 152 * groupCount;
            }
        }
        return setDialogText(GameCanvas.messages[messageId]);
    }

    public static int setDialogText(String text) {
        GameScreen scr = GameCanvas.engine;
        int newHeight = wrapText(155, text);
        scr.lastMode = 0;
        // Content height is the text height minus 186, so ten lines (120) give -66 when the text
        // fits the view.
        scr.contentHeight = newHeight - 188 + 2;
        scr.onscreen = 0;
        GameScreen.redrawStatic = true;
        return newHeight;
    }

    // Splits text into words, expands %1..%9 / %a..%z placeholders from the
    // dialog lines, treats '#' as a forced line break and wraps the words into
    // the screen's lines. Returns the total text height (12 per line).
    public static int wrapText(int maxWidth, String text) {
        int lineHeight = 0;
        GameScreen scr = GameCanvas.engine;
        scr.lineCount = 0;
        // The lines array is cleared for 50 entries, the most one wrap can fill.
        for (int i = 0; i < 50; ++i)
        {
            scr.lines[i] = null;
        }
        char[] srcChars = text.toCharArray();
        int charIdx = 0;
        int segIdx = 0;
        int textLength = text.length();
        // Proportional face, plain style, small size; every width is measured in this font.
        Font scriptFont = Font.getFont(64, 0, 8);
        lineStarts[0] = 0;
        // First pass splits the text into segments; a space ends the current segment and is not
        // copied.
        for (int pos = 0; pos < textLength; pos++) {
            switch (srcChars[pos]) {
                case ' ': {
                    charWidths[segIdx] = scriptFont.charsWidth(charBuffer, lineStarts[segIdx], charIdx - lineStarts[segIdx]);
                    segIdx++;
                    lineStarts[segIdx] = charIdx;
                    break;
                }
                // Closes the current word, then opens a zero-width segment at the '#' and starts
                // the following segment just after it.
                case '#': {
                    charWidths[segIdx] = scriptFont.charsWidth(charBuffer, lineStarts[segIdx], charIdx - lineStarts[segIdx]);
                    segIdx++;
                    lineStarts[segIdx] = charIdx;
                    charWidths[segIdx] = 0;
                    segIdx++;
                    lineStarts[segIdx] = charIdx + 1;
                    // falls through: the '#' itself is stored as its own segment
                }
                default: {
                    charBuffer[charIdx++] = srcChars[pos];
                    break;
                }
                case '%': {
                    if (pos < textLength - 1) {
                        pos++;
                        if (srcChars[pos] >= '1' && srcChars[pos] <= '9' || srcChars[pos] >= 'a' && srcChars[pos] <= 'z') {
                            int lineNo = srcChars[pos] - 49;
                            if (lineNo > 8) {
                                lineNo -= 39;
                            }
                            String dialogSubstr = GameCanvas.dialogLines[lineNo];
                            int subLength = dialogSubstr.length();
                            char[] subChars = dialogSubstr.toCharArray();
                            // Substituted text is split at spaces only; a '#' or '%' in it is
                            // copied as plain text.
                            for (int j = 0; j < subLength; j++) {
                                switch (subChars[j]) {
                                    case ' ': {
                                        charWidths[segIdx] = scriptFont.charsWidth(charBuffer, lineStarts[segIdx], charIdx - lineStarts[segIdx]);
                                        segIdx++;
                                        lineStarts[segIdx] = charIdx;
                                        break;
                                    }
                                    default: {
                                        charBuffer[charIdx++] = subChars[j];
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                        // not a placeholder: keep the '%' and handle the next char normally
                        pos--;
                        charBuffer[charIdx++] = srcChars[pos];
                        break;
                    }
                    // A '%' as the last character is copied unchanged.
                    charBuffer[charIdx++] = srcChars[pos];
                    break;
                }
            }
        }
        // Closes the last segment so segment k always spans lineStarts[k] to lineStarts[k+1];
        // repeated spaces leave empty segments.
        charWidths[segIdx] = scriptFont.charsWidth(charBuffer, lineStarts[segIdx], charIdx - lineStarts[segIdx]);
        segIdx++;
        lineStarts[segIdx] = charIdx;
        int lineFirst = 0;
        int lineLen = 0;
        // Second pass fills lines greedily with a 3-pixel gap per word; with maxWidth 155 the
        // limit is 147, so lineLen 140 plus a 10-pixel word (153) breaks.
        for (int seg = 0; seg <= segIdx; seg++) {
            if (seg >= segIdx || lineLen + 3 + charWidths[seg] >= maxWidth - 8 || charBuffer[lineStarts[seg]] == '#') {
                int indent = (maxWidth - lineLen) / 2;
                for (int k = lineFirst; k < seg; k++) {
                    // '#' segments only force the break and are never put into a line.
                    switch (charBuffer[lineStarts[k]]) {
                        case '#':
                            break;
                        default: {
                            if (scr.lines[scr.lineCount] == null) {
                                scr.lines[scr.lineCount] = new String(charBuffer, lineStarts[k], lineStarts[k + 1] - lineStarts[k]);
                                break;
                            }
                            scr.lines[scr.lineCount] = new StringBuffer().append(scr.lines[scr.lineCount]).append(" ")
                                    .append(new String(charBuffer, lineStarts[k], lineStarts[k + 1] - lineStarts[k])).toString();
                            break;
                        }
                    }
                }
                // An empty line still counts unless it is the final flush, so "##" makes a blank
                // line while trailing empty text adds none.
                if (scr.lines[scr.lineCount] != null || seg < segIdx) {
                    lineHeight += 12;
                    scr.lineCount++;
                }
                // The segment that forced the break opens the next line.
                lineLen = charWidths[seg];
                lineFirst = seg;
            } else {
                lineLen += charWidths[seg] + 3;
            }
        }
        GameScreen.m_work_buffer.delete(0, 2047);
        return lineHeight;
    }

    public void loadSounds() {
        // Any read failure ends loading silently, leaving the later slots empty.
        try {
            sounds = new Sound[10];
            for (int i = 0; i < 10; i++) {
                // Resource names run from "/a.ott" to "/j.ott", one per index 0 to 9.
                InputStream is = this.getClass().getResourceAsStream(new StringBuffer().append("/").append((char) (i + 97)).append(".ott").toString());
                // The first two bytes give the data length, low byte first: 0x10 then 0x02 means
                // 528.
                int size = is.read() + (is.read() << 8);
                byte[] buf = new byte[size];
                is.read(buf);
                sounds[i] = new Sound(buf, 1);
                is.close();
            }
        } catch (Exception e) {
        }
    }

    public void playSound(int soundEvent) {
        // Sound is also skipped while the current canvas is paused.
        if (!soundEnabled || GameCanvas.current.paused) return;
        int loops = 1;
        int idx = -1;
        // Events 1, 2, 3, 13 and 14 are silent; 0 and 12 play sounds 0 and 9 with loop count 0;
        // other events play sound event minus 3, so 4 plays 1.
        switch (soundEvent) {
            case 0: {
                idx = 0;
                loops = 0;
                break;
            }
            case 1:
            case 2:
            case 3:
            case 13:
            case 14: {
                break;
            }
            case 9: {
                // Event 9 plays sound 6 with loop count 0.
                loops = 0;
                // falls through: sound index as in the default case, played once
            }
            default: {
                idx = soundEvent - 3;
                break;
            }
            case 12: {
                idx = 9;
                loops = 0;
                break;
            }
        }
        if (idx != -1) {
            // Stopping the previous sound first keeps at most one playing.
            stopSound();
            currentSound = sounds[idx];
            currentSound.play(loops);
        }
    }

    public void stopSound() {
        if (currentSound != null) {
            currentSound.stop();
            currentSound = null;
        }
    }
}
