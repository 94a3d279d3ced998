/*
 * Drives PopupMenu by hand over Gfx.frames: play takes an animation, a restart flag and a loop
 * flag, and update advances by elapsed milliseconds.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class PopupMenuTest {

    @BeforeClass
    public static void loadFrames() {
        Gfx.initFrames(new Sprites());
    }

    @Test
    public void aOneShotStopsOnItsLastFrame() {
        PopupMenu p = new PopupMenu();
        p.play(203, true, false);
        // Element 7 of a frame holds its duration, so one millisecond short stays on frame 0.
        int ms = Gfx.frames[203][0][7];
        p.update(ms - 1);
        assertEquals(0, p.frame);
        p.update(1);
        assertEquals(1, p.frame);
        p.update(ms * 10);
        assertFalse(p.active);
        assertEquals(Gfx.frames[203].length - 1, p.frame);
    }

    @Test
    public void aLoopWrapsAndKeepsGoingUnlessRestarted() {
        PopupMenu p = new PopupMenu();
        p.play(281, true, true);
        int ms = Gfx.frames[281][0][7];
        // A full pass plus one frame's time wraps onto frame 1.
        p.update(ms * Gfx.frames[281].length + ms);
        assertTrue(p.active);
        assertEquals(1, p.frame);
        // Without restart the same animation keeps its frame, but switching to 284 starts at 0.
        p.play(281, false, true);
        assertEquals(1, p.frame);
        p.play(281, true, true);
        assertEquals(0, p.frame);
        p.play(284, false, false);
        assertEquals(284, p.currentAnim);
        assertEquals(0, p.frame);
    }

    @Test
    public void aPlayerNeverStartedStaysStill() {
        PopupMenu p = new PopupMenu();
        // Being active does nothing while no animation was played.
        p.active = true;
        p.update(1000);
        assertEquals(-1, p.currentAnim);
        assertEquals(0, p.frame);
    }
}
