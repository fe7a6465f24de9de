/*
 * Implements StorageBase's storage operations on top of RecordStoreHelper, keeping each value as a
 * byte-array record in a named record store.
 */
package unnamed;

public final class StorageAdapter extends StorageBase {

	/**
	 * All six settings pass unchanged to StorageBase.
	 */
	public StorageAdapter(int count, int maxSize, String name, boolean trackUsage, boolean keepFlags, boolean evictHalf) {
		super(count, maxSize, name, trackUsage, keepFlags, evictHalf);
	}

	@Override
	public final void releaseSlot(String storeName, int recordId) {
		RecordStoreHelper.deleteRecord(storeName, recordId);
	}

	@Override
	public final void deleteStore(String storeName) {
		RecordStoreHelper.deleteStore(storeName);
	}

	@Override
	public final Object readValue(String storeName, int recordId) {
		return RecordStoreHelper.readRecord(storeName, recordId);
	}

	/**
	 * Values must be byte arrays, since anything else makes the cast throw ClassCastException.
	 */
	@Override
	public final int writeValue(String storeName, Object data) {
		return RecordStoreHelper.appendRecord(storeName, (byte[]) data);
	}

	@Override
	public final byte[] readStore(String storeName) {
		return RecordStoreHelper.readFirstRecord(storeName);
	}

	@Override
	public final void writeStore(String storeName, byte[] data) {
		RecordStoreHelper.replaceStore(storeName, data);
	}
}
