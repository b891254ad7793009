/*
 * Runs the MIDlet lifecycle and lays out dialog text. The first startApp builds and starts a
 * GameCanvas, and later startApp and pauseApp calls only toggle its paused flag. showMessage and
 * layoutText pass a string to wrapText. wrapText fills the shared GameScreen line list using the
 * static work buffers, which the constructor allocates and destroyApp releases.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MidletApp extends MIDlet {
    public static MidletApp instance;
    public GameCanvas engine;
    /**
     * Work buffers for wrapText: chars holds text without spaces, lineStarts[i] is where segment i
     * begins in chars and charWidths[i] is its pixel width, so a layout must fit 1024 characters
     * and 255 segments.
     */
    public static char[] chars;
    public static int[] charWidths;
    public static int[] lineStarts;

    public MidletApp() {
        instance = this;
        chars = new char[1024];
        charWidths = new int[256];
        lineStarts = new int[256];
    }

    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        engine = null;
        chars = null;
        charWidths = null;
        lineStarts = null;
    }

    public final void pauseApp() {
        if (engine != null) {
            engine.paused = true;
        }
    }

    public final void startApp() throws MIDletStateChangeException {
        if (engine == null) {
            engine = new GameCanvas();
            engine.startGame(this);
        } else {
            engine.paused = false;
        }
    }

    public static void exitApp() {
        try {
            // Exceptions are swallowed, so instance stays set if destroyApp or notifyDestroyed
            // throws.
            instance.destroyApp(true);
            instance.notifyDestroyed();
            instance = null;
        } catch (Exception e) {
        }
    }

    public static int showMessage(int id) {
        GameScreen screen = GameCanvas.resources;
        // -105 shows string 105 after resetting Unit.cachedKind and capping viewOffset at the slot
        // count for the selected unit.
        if (id == -105) {
            id = 105;
            Unit.cachedKind = 0;
            screen.viewOffset = Math.min(screen.viewOffset, screen.countAvailableSlots(GameCanvas.selectedUnit, 6));
        }
        return layoutText(GameCanvas.strings[id]);
    }

    public static int layoutText(String text) {
        GameScreen screen = GameCanvas.resources;
        int height = wrapText(79, text);
        // Lines are 11 pixels high, so 6 lines give height 66 and scrollMax 66 - 46 + 2 = 22.
        screen.scrollMax = height - 46 + 2;
        screen.scrollPos = 0;
        GameScreen.needsRedraw = true;
        return height;
    }

    public static int wrapText(int maxWidth, String text) {
        int height = 0;
        GameScreen screen = GameCanvas.resources;
        // Stale lines must be cleared because the join loop appends onto any non-null entry.
        screen.lineCount = 0;
        for (int idx = 0; idx < 50; idx++) {
            screen.lineTexts[idx] = null;
        }
        char[] src = text.toCharArray();
        int n = 0;
        int segIdx = 0;
        int len = text.length();
        Font font = Font.getFont(64, 0, 8);
        lineStarts[0] = 0;
        for (int pos = 0; pos < len; pos++) {
            switch (src[pos]) {
                case ' ':
                    // A space only closes the current segment and is never stored, so the join
                    // loop rejoins segments with single spaces.
                    charWidths[segIdx] = font.charsWidth(chars, lineStarts[segIdx], n - lineStarts[segIdx]);
                    lineStarts[++segIdx] = n;
                    break;
                case '#':
                    // Forced line break: the '#' gets a zero-width segment of its own and falls through to be stored
                    charWidths[segIdx] = font.charsWidth(chars, lineStarts[segIdx], n - lineStarts[segIdx]);
                    lineStarts[++segIdx] = n;
                    charWidths[segIdx] = 0;
                    lineStarts[++segIdx] = n + 1;
                default:
                    chars[n++] = src[pos];
                    break;
                case '%':
                    // %1..%9 and %a..%z are replaced by the matching dialog argument
                    if (pos < len - 1) {
                        pos++;
                        if ((src[pos] >= '1' && src[pos] <= '9') || (src[pos] >= 'a' && src[pos] <= 'z')) {
                            // '1'..'9' map to slots 0..8 and 'a'..'z' to 9..34, e.g. 'a' gives 97
                            // - 49 = 48, minus 39 is 9.
                            int slot = src[pos] - 49;
                            if (slot > 8) {
                                slot -= 39;
                            }
                            String arg = GameCanvas.dialogArgs[slot];
                            int argLen = arg.length();
                            char[] argChars = arg.toCharArray();
                            for (int k = 0; k < argLen; k++) {
                                switch (argChars[k]) {
                                    case ' ':
                                        charWidths[segIdx] = font.charsWidth(chars, lineStarts[segIdx], n - lineStarts[segIdx]);
                                        lineStarts[++segIdx] = n;
                                        break;
                                    default:
                                        chars[n++] = argChars[k];
                                        break;
                                }
                            }
                            argChars = null;
                            arg = null;
                        } else {
                            // Any other character after '%' stores the '%' and steps pos back so
                            // that character is handled normally.
                            chars[n++] = src[--pos];
                        }
                    } else {
                        chars[n++] = src[pos];
                    }
                    break;
            }
        }
        // Closes the last segment and writes a sentinel start, so segment j always spans
        // lineStarts[j] to lineStarts[j + 1].
        charWidths[segIdx] = font.charsWidth(chars, lineStarts[segIdx], n - lineStarts[segIdx]);
        lineStarts[++segIdx] = n;
        int lineStart = 0;
        int lineWidth = 0;
        // Join segments into lines that fit maxWidth, 3 pixels per space
        for (int seg = 0; seg <= segIdx; seg++) {
            // seg >= segIdx is tested first so the sentinel is never read as a character. With
            // widths 30, 40, 20 and maxWidth 79, lineWidth becomes 33, then 76, then 99 flushes
            // the first two segments as one line.
            if (seg >= segIdx || lineWidth + 3 + charWidths[seg] >= maxWidth || chars[lineStarts[seg]] == '#') {
                int offset = (maxWidth - lineWidth) / 2;
                for (int j = lineStart; j < seg; j++) {
                    switch (chars[lineStarts[j]]) {
                        case '#':
                            break;
                        default:
                            if (screen.lineTexts[screen.lineCount] == null) {
                                screen.lineTexts[screen.lineCount] = new String(chars, lineStarts[j], lineStarts[j + 1] - lineStarts[j]);
                            } else {
                                String[] lines = screen.lineTexts;
                                lines[screen.lineCount] = new StringBuffer().append(lines[screen.lineCount]).append(" ").append(new String(chars, lineStarts[j], lineStarts[j + 1] - lineStarts[j])).toString();
                            }
                            break;
                    }
                }
                // A line emptied by '#' still counts, so consecutive breaks leave blank lines, but
                // an empty final flush adds nothing.
                if (screen.lineTexts[screen.lineCount] != null || seg < segIdx) {
                    height += 11;
                    screen.lineCount++;
                }
                // The segment that forced the break starts the next line.
                lineWidth = charWidths[seg];
                lineStart = seg;
            } else {
                lineWidth += charWidths[seg] + 3;
            }
        }
        text = null;
        GameScreen.sharedBuffer.delete(0, 2047);
        return height;
    }
}
