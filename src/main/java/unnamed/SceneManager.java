package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Music and sounds. A slot is an index into StringTable.soundIds, which names its MIDI resource
 * (a negative id: the slot has no sound). Slot 0 is the menu music, 1 to 4 the district music.
 *
 * Any failure of the media system (no sound device, no MIDI support) leaves the game silent.
 */
public final class SceneManager {
    /** Set while the canvas is hidden; nothing starts then. */
    public static boolean hidden;

    /**
     * Source of the resource streams; MIDI data is opened through it by resource id.
     */
    private final Sprites pack;
    /**
     * One player per slot. A slot stays null until load succeeds, and again after unload, so a
     * failed load is tried again by the next start.
     */
    private final Player[] players = new Player[StringTable.soundIds.length];
    private boolean enabled;
    /** Slot of the music asked for, -1 for none; it starts in update once sound is on. */
    private int music = -1;
    private boolean musicPending;

    public SceneManager(Sprites pack) {
        this.pack = pack;
    }

    public final void load(int slot) {
        // A slot that already has a player keeps it. A negative id never creates one.
        if (players[slot] == null && StringTable.soundIds[slot] >= 0) {
            try {
                Player p = Manager.createPlayer(pack.open(StringTable.soundIds[slot]), "audio/midi");
                // Realized and prefetched before it is stored, so start only has to rewind and
                // play.
                p.realize();
                p.prefetch();
                players[slot] = p;
            } catch (Throwable e) {
            }
        }
    }

    public final void unload(int slot) {
        if (players[slot] != null) {
            players[slot].close();
            players[slot] = null;
        }
    }

    public final void playSound(int slot) {
        start(slot, 1);
    }

    public final void playMusic(int slot) {
        // This stops every player, sounds as well as the previous music.
        stop();
        music = slot;
        // Only marked here. update starts it on the first frame where sound is enabled and the
        // canvas is not hidden.
        musicPending = true;
    }

    public final void update(int ms) {
        if (musicPending && enabled && !hidden) {
            // Cleared before starting, so a start that fails is not repeated every frame.
            musicPending = false;
            // A loop count of -1 repeats the music until it is stopped.
            start(music, -1);
        }
    }

    /** Stops whatever plays and forgets the music. */
    public final void stop() {
        pause();
        music = -1;
        musicPending = false;
    }

    public final void pause() {
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                try {
                    players[i].stop();
                } catch (Throwable e) {
                }
            }
        }
    }

    public final void resume() {
        // Only the music is armed again; sounds stopped by pause stay stopped.
        musicPending = music >= 0;
    }

    /** Frees every player; the music starts again on resume. */
    public final void shutdown() {
        for (int i = 0; i < players.length; i++) {
            // music is kept, so a later resume reloads its player and starts it over.
            unload(i);
        }
    }

    public final void reset() {
        shutdown();
        music = -1;
        musicPending = false;
    }

    public final void setEnabled(boolean on) {
        enabled = on;
        if (on) {
            resume();
        } else {
            pause();
        }
    }

    public final boolean isEnabled() {
        return enabled;
    }

    private void start(int slot, int loops) {
        if (enabled && !hidden) {
            load(slot);
            Player p = players[slot];
            if (p != null) {
                try {
                    // Stopped and rewound first, so a sound that is still playing starts again
                    // from the beginning.
                    p.stop();
                    p.setMediaTime(0);
                    p.setLoopCount(loops);
                    p.start();
                } catch (Throwable e) {
                }
            }
        }
    }
}
