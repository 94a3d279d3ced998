package unnamed;

import java.util.TimerTask;

/**
 * Runs the game loop: ticks the canvas with the milliseconds since the last run while it is
 * active and not paused, and asks for a repaint when none is pending.
 */
final class Ticker extends TimerTask {
    private final GameCanvas canvas;
    /**
     * Set at construction, so the first tick's elapsed time runs from when the Ticker was made.
     */
    private long last = System.currentTimeMillis();

    Ticker(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        GameCanvas c = canvas;
        long now = System.currentTimeMillis();
        int elapsed = (int) (now - last);
        // Updated even while inactive or paused, so a resume does not hand the whole pause to tick
        // at once.
        last = now;
        if (GameCanvas.isActive(c) && !GameCanvas.isPausedFlag(c)) {
            c.tick(elapsed);
            // At most one repaint is queued, so slow painting does not pile up requests.
            if (!GameCanvas.isRepaintQueued()) {
                GameCanvas.queueRepaint();
                c.repaint();
            }
        }
    }
}
