package unnamed;

/**
 * objects.bin stores a short index into ids for each object kind. No getter reads the value.
 */
public interface Input
{
	/**
	 * There is a single entry, so every stored index must be 0.
	 */
	short[] ids = {0};
}
