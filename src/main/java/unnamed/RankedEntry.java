package unnamed;

/**
 * Entry that sorts by primary key, highest first, then by secondary key, lowest first.
 */
public final class RankedEntry {
    public String label;
    public byte kind;
    public int index;
    public int weight;
    public int primaryKey;
    public int secondaryKey;
    public boolean enabled;

    public final int compareTo(RankedEntry other) {
        if (this.primaryKey < other.primaryKey) {
            return 1;
        }
        if (this.primaryKey > other.primaryKey) {
            return -1;
        }
        if (this.secondaryKey > other.secondaryKey) {
            return 1;
        }
        if (this.secondaryKey < other.secondaryKey) {
            return -1;
        }
        return 0;
    }
}
