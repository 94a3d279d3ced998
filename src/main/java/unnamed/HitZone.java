package unnamed;

/**
 * Axis-aligned footprint of one track piece, in world units (16.16). The track lies in the x/z
 * plane.
 */
final class HitZone {
    int minX;
    int minZ;
    int maxX;
    int maxZ;
}
