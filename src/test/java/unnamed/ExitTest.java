package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/**
 * The answers that end the MIDlet, one per class as nothing can run after them. MicroEmulator's
 * notifyDestroyed (without --quit) starts its launcher instead of calling System.exit, so the
 * test JVM lives on.
 */
public class ExitTest {
    static boolean destroyed() {
        try {
            // MIDlet keeps its destroyed flag in a private field, read here by reflection.
            Field f = MIDlet.class.getDeclaredField("destroyed");
            f.setAccessible(true);
            return f.getBoolean(GameCanvas.getApp(MidletHarness.canvas));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Quit, yes: the game saves its settings and ends the MIDlet. */
    @Test
    public void quitYesSavesAndEndsTheMidlet() {
        MidletHarness.start();
        // The settings record does not exist until the game quits.
        assertNull(MidletHarness.record("nfsmw2set"));
        MidletHarness.moveTo("mainMenu", 14, 50, 220 + MidletHarness.canvas.yOffset);
        // Action 8 is the quit question; soft-left answers yes.
        MenuJobsTest.ask(MenuJobsTest.LEFT, 8);
        MenuJobsTest.answer(MenuJobsTest.LEFT);
        assertTrue(MidletHarness.await(new MidletHarness.Condition() {
            public boolean holds() {
                return destroyed();
            }
        }, 10000));
        // Once destroyed, the canvas is no longer active.
        assertFalse(GameCanvas.isActive(MidletHarness.canvas));
        assertTrue(MidletHarness.record("nfsmw2set") != null);
    }
}
