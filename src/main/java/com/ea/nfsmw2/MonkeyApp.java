package com.ea.nfsmw2;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public final class MonkeyApp extends MIDlet
{
    private boolean initialized;
    private GameCanvas gameCanvas;
    private Display display;

    public MonkeyApp() {
        this.initialized = false;
        this.display = Display.getDisplay(this);
        // init runs before getInstance, so the canvas is created with the MIDlet already known.
        GameCanvas.init(this);
        this.gameCanvas = GameCanvas.getInstance();
    }

    public final void startApp() {
        final GameCanvas gameCanvas = this.gameCanvas;
        gameCanvas.setFullScreenMode(true);
        this.display.setCurrent(gameCanvas);
        // Full-screen mode is set again after the canvas becomes current, since the first call
        // happens before it is shown.
        gameCanvas.setFullScreenMode(true);
        // startApp runs again after every pause, so the flag keeps queueStartScreen and the game
        // loop to the first start only.
        if (!this.initialized) {
            gameCanvas.queueStartScreen();
            this.initialized = true;
            gameCanvas.startGameLoop();
        }
        if (gameCanvas.isPaused()) {
            gameCanvas.onResume();
            gameCanvas.startGameLoop();
        }
    }

    public final void pauseApp() {
        if (this.gameCanvas != null) {
            this.gameCanvas.pause();
        }
    }

    public final void destroyApp(final boolean unconditional) {
        if (this.gameCanvas != null) {
            this.gameCanvas.onDestroy();
        }
        // notifyDestroyed is called on every path, even with no canvas.
        this.notifyDestroyed();
    }
}
