package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A screen that GameCanvas runs: it is started, ticked, painted, fed input and destroyed.
 */
abstract class BaseScreen {
    protected GameCanvas app;

    BaseScreen(GameCanvas app) {
        this.app = app;
    }

    public abstract void start(int arg);

    public abstract void destroy();

    public abstract void update(int ms);

    public abstract void paint(Graphics g);

    /**
     * keys are the held key bits, soft the soft-key action codes.
     */
    public abstract void handleKeys(int keys, int soft);

    public abstract void onTap(int x, int y);

    public abstract void pause();

    public abstract void resume();

    /**
     * True when any held key in keyMask or any soft code in softMask is set; a zero mask leaves
     * that half out of the test.
     */
    static boolean keyMatches(int keys, int soft, int keyMask, int softMask) {
        return (keys & keyMask) != 0 || (soft & softMask) != 0;
    }
}
