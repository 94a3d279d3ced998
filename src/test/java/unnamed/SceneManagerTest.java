/*
 * Drives one SceneManager through its sound lifecycle: enable, load, play, update, pause, resume,
 * stop, unload and reset. It passes as long as no call throws, with or without audio support.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SceneManagerTest {

    /** Without a sound device (or any media support) everything goes on silently. */
    @Test
    public void playsOrStaysSilentWithoutFailing() {
        SceneManager sound = new SceneManager(new Sprites());
        sound.setEnabled(true);
        sound.load(0);
        sound.load(6);
        sound.playMusic(1);
        sound.update(16);
        sound.playSound(0);
        sound.pause();
        sound.resume();
        sound.update(16);
        sound.stop();
        sound.unload(0);
        sound.reset();
        // The enabled flag survives stop, unload and reset.
        assertTrue(sound.isEnabled());
    }
}
