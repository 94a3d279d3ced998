package unnamed;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once in the test JVM as MicroEmulator does (Headless, system class loader, a
 * 240x320 touch device, the shipped JAD), lets its timer tick and taps the screen.
 */
final class MidletHarness {
    interface Condition {
        boolean holds();
    }

    static GameCanvas canvas;

    static synchronized GameCanvas start() {
        if (canvas == null) {
            Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320",
                    "--propertiesjad", "MonkeyApp.jad", "com.ea.nfsmw2.MonkeyApp"});
            canvas = GameCanvas.getInstance();
        }
        return canvas;
    }

    static void tap(int x, int y) {
        // Pressed and released within one tick: the scene sees the key exactly once.
        canvas.pointerPressed(x, y);
        canvas.pointerReleased(x, y);
        sleep(150);
    }

    /** Waits up to ms for the condition, ticking in real time. */
    static boolean await(Condition c, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(20);
        }
        return true;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
