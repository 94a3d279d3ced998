package unnamed;

/**
 * Values the track files point at with short indexes: piece template ids (splines.bin) and marker
 * kinds (objects.bin). Entry 1 is the car index of the police car, the entity the intro race
 * spawns behind the player.
 */
public interface Tables
{
	/**
	 * Entry 1, the police car's car index, is 8.
	 */
	short[] values = {0, 8, 1, 2, 3, 4, 5, 6, 7, 9, 10, 11, 13, 14, 15, 16, 17, 18, 21, 22};
}
