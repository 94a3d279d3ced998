package unnamed;

/**
 * Sound slot to resource id (a negative id: no sound). 0 menu music; 1 to 4 the district music
 * (downtown, suburbs, industrial, outskirts); 5 results; 6, 7 menu sounds (7 back); 8 race sound;
 * 9 the standing-still and drift-end cue.
 */
public interface StringTable {
    /**
     * Slots 5 to 9 hold -1, so load never creates a player for them and playSound does nothing.
     */
    short[] soundIds = {249, 247, 251, 248, 250, -1, -1, -1, -1, -1};
}
