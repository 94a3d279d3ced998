package unnamed;

/**
 * Axis-aligned footprint of one track piece, in world units (16.16). The track lies in the x/z
 * plane, so minY and maxY hold z.
 */
final class HitZone {
    int minX;
    int minY;
    int maxX;
    int maxY;
}
