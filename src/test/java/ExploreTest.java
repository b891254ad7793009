import org.junit.Test;

public class ExploreTest extends EmulatorTest {
    @Test
    public void explore() throws Exception {
        long t0 = System.currentTimeMillis();
        startMidletNoWait();
        for (int i = 0; i < 70; i++) {
            System.out.println((System.currentTimeMillis() - t0) + " state " + GameCanvas.currentState + " init " + (GameCanvas.instance != null && GameCanvas.instance.initialized) + " sel " + (GameCanvas.engine != null ? GameCanvas.engine.selectedItem() : -9));
            Thread.sleep(200);
            if (i == 30) press(FIRE);
            if (i == 40) press(-2);
            if (i == 50) press(-2);
            if (i == 60) press(-1);
        }
    }
    static void startMidletNoWait() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
            "--resizableDevice", "240", "320", "CcMain"});
    }
}
