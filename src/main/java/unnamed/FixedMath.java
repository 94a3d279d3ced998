/*
 * Fixed-point helpers for 16.16 numbers. mul and div widen to long and shift by 16. sqrt and
 * length2D go through a bit-by-bit integer square root. sin first wraps its angle to -PI..PI and
 * folds it into -PI/2..PI/2 for the CORDIC loop, and cos is sin moved a quarter turn. The static
 * tables are only read.
 */
package unnamed;

/**
 * 16.16 fixed-point arithmetic. Angles are radians in 16.16 (PI = 205887); sin, cos and atan2
 * run a 16-step CORDIC.
 */
final class FixedMath {
    private static final int PI = 205887;
    private static final int HALF_PI = 102944;
    // atan(2^-i) in 16.16
    private static final int[] ATAN = {51472, 30386, 16055, 8150, 4091, 2047, 1024, 512, 256, 128, 64, 32, 16, 8, 4, 2};

    static int mul(int a, int b) {
        return (int) ((long) a * b >> 16);
    }

    static int div(int a, int b) {
        // b must not be zero, and a/b must stay below 32768 in size to fit an int; div(65536,
        // 131072) gives 32768, that is 0.5.
        return (int) (((long) a << 16) / b);
    }

    /**
     * Where value lies between from and to, clamped to 0..1.0.
     */
    static int fraction(int from, int to, int value) {
        if (value <= from) {
            return 0;
        }
        if (value >= to) {
            return 65536;
        }
        // Example: from 0, to 655360 (10.0), value 163840 (2.5) gives div(163840, 655360) = 16384,
        // a quarter.
        return div(value - from, to - from);
    }

    static int sign(int v) {
        return v > 0 ? 1 : v < 0 ? -1 : 0;
    }

    static int sqrt(int a) {
        // Shifting by 16 first makes the integer root come back in 16.16: 4.0 = 262144 becomes
        // 2^34, whose root 131072 is 2.0.
        return (int) isqrt((long) a << 16);
    }

    static int lengthSquared(int[] v) {
        return mul(v[0], v[0]) + mul(v[1], v[1]) + mul(v[2], v[2]);
    }

    static int lengthSquared2D(int x, int z) {
        return mul(x, x) + mul(z, z);
    }

    static int length2D(int x, int z) {
        // The squares are full longs rather than 16.16 products, so the root is in the same units
        // as x and z.
        return (int) isqrt((long) x * x + (long) z * z);
    }

    /**
     * Scales the 3-vector to length 1.0 in place.
     */
    static void normalize(int[] v) {
        // A zero vector gives len 0, and div then throws.
        int len = sqrt(lengthSquared(v));
        v[0] = div(v[0], len);
        v[1] = div(v[1], len);
        v[2] = div(v[2], len);
    }

    /**
     * Wraps the angle into -PI..PI.
     */
    static int normalize(int angle) {
        while (angle > PI) {
            angle -= PI << 1;
        }
        while (angle < -PI) {
            angle += PI << 1;
        }
        return angle;
    }

    static int sin(int angle) {
        int a = normalize(angle);
        if (a > HALF_PI) {
            // Reflecting by sin(PI - a) = sin(a) keeps a within the range the ATAN steps can
            // reach.
            a = PI - a;
        } else if (a < -HALF_PI) {
            a = -PI - a;
        }
        // Rotates (1/K, 0) by a; K is the CORDIC gain of 16 steps.
        int x = 39797;
        int y = 0;
        for (int i = 0; i < 16; i++) {
            int nx;
            if (a >= 0) {
                nx = x - (y >> i);
                y += x >> i;
                a -= ATAN[i];
            } else {
                nx = x + (y >> i);
                y -= x >> i;
                a += ATAN[i];
            }
            x = nx;
        }
        return y;
    }

    static int cos(int angle) {
        return sin(angle + HALF_PI);
    }

    static int atan2(int y, int x) {
        int a = 0;
        // A left half-plane vector is turned half a turn and starts from ±PI, so the loop sees
        // only x >= 0.
        if (x < 0) {
            a = y < 0 ? -PI : PI;
            x = -x;
            y = -y;
        }
        // Rotates (x, y) onto the x axis, summing the steps.
        for (int i = 0; i < 16; i++) {
            int nx;
            if (y > 0) {
                nx = x + (y >> i);
                y -= x >> i;
                a += ATAN[i];
            } else {
                nx = x - (y >> i);
                y += x >> i;
                a -= ATAN[i];
            }
            x = nx;
        }
        return a;
    }

    private static long isqrt(long n) {
        long root = 0;
        // bit steps down through the powers of four, and root ends as floor(sqrt(n)).
        for (long bit = 1L << 62; bit != 0; bit >>= 2) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
        }
        return root;
    }
}
