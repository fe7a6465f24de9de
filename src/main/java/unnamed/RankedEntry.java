package unnamed;

/**
 * Entry that sorts by hits, highest first, then by size, lowest first.
 */
public final class RankedEntry {
    public String label;
    public byte slot;
    public int index;
    public int flags;
    public int hits;
    public int size;
    public boolean invalid;

    public final int compareTo(RankedEntry other) {
        if (this.hits < other.hits) {
            return 1;
        }
        if (this.hits > other.hits) {
            return -1;
        }
        if (this.size > other.size) {
            return 1;
        }
        if (this.size < other.size) {
            return -1;
        }
        return 0;
    }
}
