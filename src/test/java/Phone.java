import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet headless in MicroEmulator (system class loader, so the game's static state is
 * the one the tests see) and hands it keys and taps the way the host does.
 */
public class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    public static void start() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "Midlet"});
        waitFor("the title", new Check() { public boolean ok() { return GameCanvas.mode == 2 && GameCanvas.backBuffer != null; } });
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key, then waits a few ticks for the game thread to handle it. */
    public static void press(int code) throws Exception {
        display().keyPressed(code);
        display().keyReleased(code);
        ticks(3);
    }

    public static void tap(int x, int y) throws Exception {
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
        ticks(3);
    }

    public static void ticks(int n) throws Exception {
        int end = GameCanvas.frameCount + n;
        for (int k = 0; k < 200 && GameCanvas.frameCount < end; k++) {
            Thread.sleep(20);
        }
    }

    public interface Check {
        boolean ok();
    }

    public static void waitFor(String what, Check check) throws Exception {
        for (int k = 0; k < 500; k++) {
            if (check.ok()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }
}
