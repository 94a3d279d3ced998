/*
 * Checks the fixed-point transform. A rotation given after a translation still acts on the point
 * first, and a negative scale mirrors an axis.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ClockTest {
    private static final int ONE = 65536;

    @Test
    public void rotatesThenMoves() {
        Clock c = new Clock();
        c.reset();
        c.translate(10 * ONE, 0, 20 * ONE);
        c.rotate(90 * ONE, 0, ONE, 0);
        int[] p = {ONE, 0, 0, ONE};
        c.transform(p);
        // (1, 0, 0) turned 90 degrees about y is (0, 0, -1), then moved by (10, 0, 20)
        assertEquals(10 * ONE, p[0], 16);
        assertEquals(0, p[1]);
        // z is 20 minus 1; the 16-unit tolerance allows for rounding in the rotation.
        assertEquals(19 * ONE, p[2], 16);
        c.reset();
        c.scale(-ONE, ONE, ONE);
        p = new int[] {3 * ONE, ONE, 2 * ONE, ONE};
        c.transform(p);
        // Mirroring x flips only its sign, and z keeps 2.
        assertEquals(-3 * ONE, p[0]);
        assertEquals(2 * ONE, p[2]);
    }
}
