/*
 * Drives the title screen from the first start: the key help, the title menu, the credits, the
 * sound setting, and exit. The tests share one running program and depend on name order, because
 * exit closes the program the earlier tests use.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1 to 4 on the title: start, credits, sound setting, exit. Runs in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartAndMenusTest extends EmulatorTest {

    @BeforeClass
    public static void start() throws Exception {
        startMidlet();
    }

    static boolean menuHas(int item) {
        // Only the first messageCount entries are checked. Entries past that count are not part of
        // the current menu.
        for (int i = 0; i < GameCanvas.engine.messageCount; i++) {
            if (GameCanvas.engine.messageKinds[i] == item) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void a_startShowsKeyHelpThenTitleMenu() throws Exception {
        assertTrue(GameCanvas.engine.menuLines[0].startsWith("Press 4 or 6"));
        // the key help after the splash is not paused by hiding the canvas
        GameCanvas.instance.hideNotify();
        GameCanvas.instance.showNotify();
        // The key help that follows the splash is not paused when the canvas is hidden and shown
        // again.
        assertFalse(GameCanvas.instance.paused);
        press(FIRE);
        waitFor("title menu", () -> GameCanvas.currentState == 66);
        // Item 54 is the one selected when the title menu opens.
        assertEquals(54, GameCanvas.engine.selectedItem());
        assertTrue(menuHas(53) && menuHas(60) && menuHas(55));
    }

    @Test
    public void b_creditsScrollToTheirLastLineAndReturn() throws Exception {
        choose(53);
        waitFor("credits", () -> GameCanvas.currentState == 65);
        BoardView view = GameCanvas.engine;
        assertTrue(view.menuLines[view.itemCount - 1].endsWith("Jinx."));
        // The cap of 200 presses ends the loop even if the scroll never reaches its limit.
        for (int i = 0; i < 200 && view.scrollOffset < view.scrollLimit; i++) {
            press(48);
        }
        assertEquals(view.scrollLimit, view.scrollOffset);
        // drawPanel draws line n at 21 + 19 n - scrollOffset and clips the text at y 280
        int lastLineBottom = 21 + 19 * (view.itemCount - 1) - view.scrollOffset + BoardView.font.getHeight();
        assertTrue("last credits line ends at " + lastLineBottom, lastLineBottom <= 280);
        press(FIRE);
        waitFor("title menu", () -> GameCanvas.currentState == 66);
    }

    @Test
    public void c_soundSettingFlipsAndIsReadBackOnStart() throws Exception {
        boolean before = CcMain.soundOn;
        choose(60);
        waitFor("sound flipped", () -> CcMain.soundOn != before);
        // The message shown depends on the setting before the flip: text 187 if sound was on, 188
        // if it was off.
        assertEquals(GameStrings.texts[before ? 187 : 188], GameCanvas.engine.messages[GameCanvas.engine.messageIndex]);
        // a new start reads the kept setting back from the record store
        CcMain.soundOn = before;
        CcMain.instance.startApp();
        assertEquals(!before, CcMain.soundOn);
    }

    @Test
    public void d_exitAsksAndYesClosesTheProgram() throws Exception {
        choose(55);
        waitFor("exit question", () -> GameCanvas.currentState == 83);
        // Item 10 answers no and returns to the title menu. Item 63 answers yes and closes the
        // program.
        choose(10);
        waitFor("title menu", () -> GameCanvas.currentState == 66);
        choose(55);
        waitFor("exit question", () -> GameCanvas.currentState == 83);
        choose(63);
        waitFor("program closed", () -> CcMain.instance == null);
        assertFalse(GameCanvas.instance.running);
        assertNull(CcMain.canvas);
    }
}
