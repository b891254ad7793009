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
        waitFor("title menu", () -> GameCanvas.currentState == 0 && GameCanvas.instance.initialized);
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
}
