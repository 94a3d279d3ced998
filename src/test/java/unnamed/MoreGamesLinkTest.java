package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * The store's link question answered yes ends the MIDlet, so it runs in a class of its own.
 * MicroEmulator's headless platformRequest reaches no network: it only reports the URL as an info
 * message.
 */
public class MoreGamesLinkTest {
    /**
     * Filled by the message listener and read by the await below.
     */
    static final StringBuffer requested = new StringBuffer();

    /** Yes opens the game's catalogue link with platformRequest and ends the MIDlet. */
    @Test
    public void linkYesRequestsTheUrlAndEnds() {
        MidletHarness.start();
        MenuJobsTest.open(26, 12);
        Hud store = MidletHarness.canvas.getMoreGamesStore();
        // The first left soft key asks the link question (state 1) for the first game.
        MidletHarness.softLeft();
        assertEquals(1, store.state);
        // The listener is added before yes, so the request's message is caught.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable e) {
                requested.append(text);
            }
        });
        MidletHarness.softLeft();
        assertTrue(MidletHarness.await(new MidletHarness.Condition() {
            public boolean holds() {
                // Both must hold: the MIDlet has ended, and the message text ends with the URL
                // after a space.
                return ExitTest.destroyed() && requested.toString().endsWith(" http://localhost/games/racer");
            }
        }, 10000));
    }
}
