/*
 * Holds one index's two content bundles and whether the second is present.
 */
package unnamed;

public final class CacheEntry {

	public int index;
	public Bundle primary;
	public Bundle secondary;
	public boolean loaded;
}
