package unnamed;

/**
 * Text ids that tunershop.bin points at with signed byte indexes: the five part names, then the
 * level names.
 */
public interface ByteTable
{
	/**
	 * Indexes are signed bytes, so only entries 0 to 127 can be reached.
	 */
	short[] tunerTextIds = {560, 561, 562, 563, 564, 565, 566, 567, 568};
}
