package unnamed;

/**
 * Values that events.bin points at with signed byte indexes.
 */
public interface CodeTable
{
	/**
	 * Track indexes 0 to 20 (the race's track), then the tier name text ids.
	 */
	short[] ids = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 550, 551, 552, 553,
			554};

	/**
	 * Portrait frame set of a dialogue line; 210 is none.
	 */
	short[] portraitIds = {210};

	/**
	 * Text id of a dialogue line.
	 */
	short[] lineTextIds = {570, 571, 572, 573};

	/**
	 * Car indexes of the opponents.
	 */
	short[] opponentIds = {0, 1, 2, 3, 4, 5, 6, 7};
}
