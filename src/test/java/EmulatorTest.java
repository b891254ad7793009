import org.microemu.app.Headless;

/**
 * Starts CcMain in MicroEmulator's headless mode inside the test JVM (one emulator for each test
 * class), presses keys on the canvas and waits for the game's own state.
 */
public abstract class EmulatorTest {

    static final int FIRE = 50, UP = 53, DOWN = 48, LEFT = 49, RIGHT = 51;

    static void startMidlet() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
            "--resizableDevice", "240", "320", "CcMain"});
        waitFor("key help after the splash", () -> GameCanvas.instance != null && GameCanvas.instance.initialized && GameCanvas.currentState == 59);
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + GameCanvas.currentState + ")");
            }
            Thread.sleep(20);
        }
    }

    static void press(int... keys) throws InterruptedException {
        for (int key : keys) {
            GameCanvas.instance.keyPressed(key);
            Thread.sleep(120);
            GameCanvas.instance.keyReleased(key);
            Thread.sleep(120);
        }
    }

    /** Moves through the menu shown until the item with the given value is selected, then fires. */
    static void choose(int item) throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            waitFor("menu", () -> GameCanvas.engine.selectedItem() != -1);
            if (GameCanvas.engine.selectedItem() == item) {
                press(FIRE);
                return;
            }
            press(RIGHT);
        }
        throw new AssertionError("no menu item " + item + " in state " + GameCanvas.currentState);
    }

    /** Types a name into the name box and presses its OK command. */
    static void enterName(String name) throws InterruptedException {
        waitFor("name box", () -> javax.microedition.lcdui.Display.getDisplay(CcMain.instance).getCurrent() instanceof javax.microedition.lcdui.TextBox);
        javax.microedition.lcdui.TextBox box = (javax.microedition.lcdui.TextBox) javax.microedition.lcdui.Display.getDisplay(CcMain.instance).getCurrent();
        box.setString(name);
        GameCanvas.instance.commandAction(new javax.microedition.lcdui.Command("OK", javax.microedition.lcdui.Command.OK, 0), box);
    }
}
