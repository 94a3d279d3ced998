/*
 * Checks the fixed-point helpers, where 65536 is one: products and quotients, square roots and
 * vector length, and sine, cosine and atan2 on radians scaled by 65536. It also checks the
 * fraction of a value between two bounds.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FixedMathTest {
    private static final int ONE = 65536;

    @Test
    public void mulAndDiv() {
        assertEquals(3 * ONE / 2, FixedMath.mul(3 * ONE, ONE / 2));
        assertEquals(-ONE, FixedMath.mul(-4 * ONE, ONE / 4));
        assertEquals(ONE / 4, FixedMath.div(ONE, 4 * ONE));
        assertEquals(3 * ONE, FixedMath.div(6 * ONE, 2 * ONE));
    }

    @Test
    public void roots() {
        assertEquals(2 * ONE, FixedMath.sqrt(4 * ONE));
        assertEquals(92681, FixedMath.sqrt(2 * ONE)); // 1.41421 * 65536 = 92681.9
        assertEquals(5 * ONE, FixedMath.length2D(3 * ONE, -4 * ONE));
        int[] v = {3 * ONE, 0, 4 * ONE};
        FixedMath.normalize(v);
        assertArrayEquals(new int[] {39321, 0, 52428}, v); // 0.6, 0, 0.8
    }

    @Test
    public void trig() {
        assertEquals(0, FixedMath.sin(0), 8);
        assertEquals(ONE, FixedMath.sin(102944), 8); // pi/2
        assertEquals(ONE / 2, FixedMath.sin(34315), 8); // pi/6
        assertEquals(-ONE, FixedMath.cos(205887), 8); // pi
        assertEquals(ONE / 2, FixedMath.cos(-68629), 8); // -pi/3
        assertEquals(51472, FixedMath.atan2(ONE, ONE), 8); // pi/4
        assertEquals(154415, FixedMath.atan2(ONE, -ONE), 8); // 3pi/4
        assertEquals(-102944, FixedMath.atan2(-2 * ONE, 0), 8); // -pi/2
        // An angle past pi comes back by one full turn of 2 * 205887, into the range around zero.
        assertEquals(-102943, FixedMath.normalize(308831)); // 308831 - 2 * 205887
    }

    @Test
    public void fraction() {
        // 600 is halfway from 400 to 800, so the fraction is one half; values outside the bounds
        // give 0 or ONE.
        assertEquals(ONE / 2, FixedMath.fraction(400, 800, 600));
        assertEquals(0, FixedMath.fraction(400, 800, 100));
        assertEquals(ONE, FixedMath.fraction(0, 400, 900));
    }
}
