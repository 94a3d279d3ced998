package unnamed;

/**
 * Marks the canvas that MonkeyApp drives.
 */
interface Lifecycle {
}
