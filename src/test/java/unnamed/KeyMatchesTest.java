/*
 * Checks that BaseScreen.keyMatches accepts a key inside the mask 4128 (0x1000 | 0x20) or the soft
 * key 16, and rejects others.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KeyMatchesTest {
    @Test
    public void keyOrSoftKey() {
        assertTrue(BaseScreen.keyMatches(0x1000, 0, 4128, 16)); // fire
        assertTrue(BaseScreen.keyMatches(0x20, 0, 4128, 16)); // key 5
        assertTrue(BaseScreen.keyMatches(0, 16, 4128, 16)); // select soft key
        // 0x2000 lies outside 4128, and soft key 4 is not 16.
        assertFalse(BaseScreen.keyMatches(0x2000, 4, 4128, 16));
        assertFalse(BaseScreen.keyMatches(0, 0, 0, 0));
    }
}
