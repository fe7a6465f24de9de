/*
 * Keeps objects in memory in one Hashtable per slot name, keyed by integer ids from a single
 * shared counter; the byte-store methods of StorageBase do nothing here.
 */
package unnamed;

import java.util.Hashtable;

public final class MemoryCache extends StorageBase {
    /**
     * Holds one entry under counterKey: the last id given out. It starts at 0, so the first id is
     * 1.
     */
    private Hashtable counters;
    private Integer counterKey;
    private Hashtable buckets;

    public MemoryCache(int slotCount, int maxSize, String prefix, boolean trackUsage, boolean keepFlags, boolean evictHalf) {
        super(slotCount, maxSize, prefix, trackUsage, keepFlags, evictHalf);
        counters = new Hashtable();
        counterKey = new Integer(0);

        buckets = new Hashtable();
        for (int i = 0; i < slotCount; i++) {
            // One bucket per name in slotNames, for the first slotCount names.
            buckets.put(slotNames[i], new Hashtable());
        }

        counters.put(counterKey, counterKey);
    }

    private int nextId() {
        // Locking counters makes the read and the increment one step, so concurrent writers never
        // get the same id.
        synchronized (counters) {
            int newId = ((Integer) counters.get(counterKey)).intValue() + 1;
            counters.put(counterKey, new Integer(newId));
            return  newId;
        }
    }

    public final void releaseSlot(String bucketName, int id) {
        // bucketName must name a bucket made in the constructor; unlike deleteStore, this method
        // and readValue do not check for a missing one.
        Hashtable bucket = (Hashtable) buckets.get(bucketName);
        bucket.remove(new Integer(id));
    }

    public final void deleteStore(String bucketName) {
        Hashtable bucket;
        if ((bucket = (Hashtable) buckets.get(bucketName)) != null)
            bucket.clear();
    }

    public final Object readValue(String bucketName, int id) {
        Hashtable bucket = (Hashtable) buckets.get(bucketName);
        return bucket.get(new Integer(id));
    }

    public final int writeValue(String bucketName, Object value) {
        int id = nextId();
        Hashtable bucket = (Hashtable) buckets.get(bucketName);
        Integer idKey = new Integer(id);
        // Hashtable rejects a null value with a NullPointerException, so value must not be null.
        bucket.put(idKey, value);

        return id;
    }

    // the memory cache has no byte storage behind it
    @Override
    public final byte[] readStore(String key) {
        return null;
    }

    @Override
    public final void writeStore(String key, byte[] data) {

    }

}
