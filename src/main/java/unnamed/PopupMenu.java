package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Plays one animation: the frames of the Gfx frame set with the animation's id, each shown for
 * its own time.
 */
public final class PopupMenu {
    /** Id of the animation being played; -1 until the first play. */
    public int currentAnim = -1;
    /** Frame of the animation being shown. */
    public int frame;
    /** Running and drawn. A one-shot animation clears it after its last frame. */
    public boolean active;
    private boolean loop;
    private int time;

    /**
     * Starts animation id. Without restart, an animation that is already the current one goes on
     * from where it is.
     */
    public final void play(int id, boolean restart, boolean loop) {
        // Restarting resets frame and time; loop and active are set either way.
        if (restart || id != currentAnim) {
            currentAnim = id;
            frame = 0;
            time = 0;
        }
        this.loop = loop;
        active = true;
    }

    public final void update(int ms) {
        if (active && currentAnim >= 0) {
            short[][] frames = Gfx.frames[currentAnim];
            // A long step can skip several frames, and time keeps the remainder.
            for (time += ms; time >= frames[frame][7]; ) {
                time -= frames[frame][7];
                if (++frame == frames.length) {
                    if (!loop) {
                        // A one-shot stays on its last frame and stops, so draw shows nothing once
                        // it ends.
                        frame--;
                        active = false;
                        return;
                    }
                    frame = 0;
                }
            }
        }
    }

    public final void draw(Graphics g, int x, int y) {
        if (active) {
            Gfx.drawFrame(g, currentAnim, frame, x, y);
        }
    }
}
