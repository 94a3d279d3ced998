package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    /** Loading, sound question, logos, title, legal text and intro question lead to the main menu. */
    @Test
    public void startsAndReachesTheMainMenu() {
        MidletHarness.start();
        assertTrue(MidletHarness.scene() instanceof CareerScreen);
        assertEquals(6, CareerScreen.getState());
        // The shop tests count their prices from this 10000 balance.
        assertEquals(10000, GameCanvas.getCareerMoney());
    }
}
