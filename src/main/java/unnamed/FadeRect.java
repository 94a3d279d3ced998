package unnamed;

/**
 * Size and colour of the fade shutter that paint draws.
 */
final class FadeRect {
    /**
     * A new instance is 0 by 0 with colour 0 until it is set.
     */
    int width;
    int height;
    int color;
}
