package unnamed;

/**
 * A 16.16 point transform (the top three rows of a 4x4 matrix). Each call applies its step
 * before the ones already set, so after reset, translate, scale and rotate a point is rotated
 * first, then scaled, then moved.
 */
final class Clock {
    private int[] m = new int[12];

    void reset() {
        for (int i = 0; i < 12; i++) {
            // i % 5 == 0 picks 0, 5 and 10, the diagonal, so m becomes the identity.
            m[i] = i % 5 == 0 ? 65536 : 0;
        }
    }

    void translate(int x, int y, int z) {
        multiply(new int[] {65536, 0, 0, x, 0, 65536, 0, y, 0, 0, 65536, z});
    }

    void scale(int x, int y, int z) {
        multiply(new int[] {x, 0, 0, 0, 0, y, 0, 0, 0, 0, z, 0});
    }

    /**
     * Turns by the angle in degrees (16.16) about the unit axis (x, y, z).
     */
    void rotate(int degrees, int x, int y, int z) {
        // Degrees in 16.16 to radians in 16.16: times PI over 180 * 65536. For example, 90.0
        // (5898240) gives 102943.
        int angle = (int) ((long) degrees * 205887 / 11796480);
        int c = FixedMath.cos(angle);
        int s = FixedMath.sin(angle);
        int[] axis = {x, y, z};
        int[] r = new int[12];
        // Rodrigues: axis * axis' * (1 - c) + c on the diagonal, -/+ s * the third axis component off it
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                int e = c;
                if (row != col) {
                    e = FixedMath.mul(s, axis[3 - row - col]);
                    if ((col - row + 3) % 3 == 1) {
                        e = -e;
                    }
                }
                r[row * 4 + col] = FixedMath.mul(FixedMath.mul(axis[row], axis[col]), 65536 - c) + e;
            }
        }
        multiply(r);
    }

    /**
     * Transforms (v[0], v[1], v[2]) in place; v[3] is w, 1.0 for a point.
     */
    void transform(int[] v) {
        int x = v[0];
        int y = v[1];
        int z = v[2];
        int w = v[3];
        for (int r = 0; r < 3; r++) {
            int i = r * 4;
            // w scales the translation column, so a w of 0 turns a direction without moving it.
            v[r] = FixedMath.mul(m[i], x) + FixedMath.mul(m[i + 1], y) + FixedMath.mul(m[i + 2], z) + FixedMath.mul(m[i + 3], w);
        }
    }

    private void multiply(int[] b) {
        int[] a = m;
        int[] p = new int[12];
        // Computes m = m * b with an implicit bottom row 0 0 0 1. That is why a's own translation
        // is added to column 3, and why b acts on points before the steps already in m.
        for (int i = 0; i < 12; i += 4) {
            for (int c = 0; c < 4; c++) {
                p[i + c] = FixedMath.mul(a[i], b[c]) + FixedMath.mul(a[i + 1], b[4 + c]) + FixedMath.mul(a[i + 2], b[8 + c])
                        + (c == 3 ? a[i + 3] : 0);
            }
        }
        m = p;
    }
}
