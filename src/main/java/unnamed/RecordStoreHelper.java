/*
 * Wraps MIDP record stores and JAR resources in static helpers that swallow failures and report
 * them through return values. Every record-store helper opens the named store, does one operation
 * and closes it in a finally block, so no store handle outlives a call.
 */
package unnamed;

import com.tordetix.fit.iTimesMIDlet;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class RecordStoreHelper {

	private static Hashtable resourceCache = new Hashtable();

	/**
	 * Strips a leading slash before reading; names ending in pip or ctn bypass resourceCache.
	 * Returns null when the resource is missing or reading throws.
	 */
	public static final byte[] loadResource(String path) {
		if (path.startsWith("/")) {
			path = path.substring(1);
		}
		byte[] data = null;
		if (!path.endsWith("pip") && !path.endsWith("ctn")) {
			data = (byte[]) resourceCache.get(path);
			if (data != null) {
				return data;
			}
		}
		try {
			InputStream in = iTimesMIDlet.instance.getClass().getResourceAsStream(new StringBuffer().append("/").append(path).toString());
			if (in != null) {
				data = ByteUtils.readAll(in);
				in.close();
				return data;
			}
		} catch (Throwable e) {
		}
		return data;
	}

	/**
	 * Deletes the store and recreates it with data as its single record; false means opening or
	 * adding failed, while a failed delete is ignored.
	 */
	public static final boolean replaceStore(String storeName, byte[] data) {
		boolean success = true;
		RecordStore rs = null;
		try {
			RecordStore.deleteRecordStore(storeName);
		} catch (Exception e) {
		}
		try {
			rs = RecordStore.openRecordStore(storeName, true);
			rs.addRecord(data, 0, data.length);
		} catch (Exception e) {
			success = false;
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
		return success;
	}

	/**
	 * Opens without creating, so a missing store yields null; with no comparator, which record
	 * comes first is left to the platform.
	 */
	public static final byte[] readFirstRecord(String storeName) {
		byte[] data = null;
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(storeName, false);
			RecordEnumeration re = store.enumerateRecords(null, null, false);
			if (re.hasNextElement()) {
				data = re.nextRecord();
			}
			re.destroy();
			return data;
		} catch (Exception e) {
			data = null;
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
		return data;
	}

	public static final void deleteStore(String storeName) {
		try {
			RecordStore.deleteRecordStore(storeName);
		} catch (Exception e) {
		}
	}

	/**
	 * Returns the new record id, or -1 on any failure.
	 */
	public static final int appendRecord(String storeName, byte[] data) {
		int recordId = -1;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(storeName, true);
			recordId = rs.addRecord(data, 0, data.length);
		} catch (Exception e) {
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
		return recordId;
	}

	/**
	 * Opens with creation enabled, so a missing store is created empty and the read then fails,
	 * returning null.
	 */
	public static final byte[] readRecord(String storeName, int recordId) {
		byte[] data = null;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(storeName, true);
			data = rs.getRecord(recordId);
		} catch (Exception e) {
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
		return data;
	}

	/**
	 * True only when the delete call returned without throwing.
	 */
	public static final boolean deleteRecord(String storeName, int recordId) {
		RecordStore rs = null;
		boolean deleted = false;
		try {
			rs = RecordStore.openRecordStore(storeName, true);
			rs.deleteRecord(recordId);
			deleted = true;
		} catch (Exception e) {
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
		return deleted;
	}
}
