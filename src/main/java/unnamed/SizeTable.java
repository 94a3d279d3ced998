package unnamed;

/**
 * Track name text ids, in tracks.bin order. tracks.bin stores a short index into trackNameIds.
 */
public interface SizeTable
{
	/**
	 * Entry i is the name text id of track index i.
	 */
	short[] trackNameIds = {520, 521, 522, 523, 524, 525, 526, 527, 528, 529, 530, 531, 532, 533, 534, 535, 536, 537, 538,
			539, 540};
}
