/*
 * Keeps a size-capped persistent cache of labelled values spread over a fixed number of numbered
 * slot stores, plus an index record of every entry kept in a separate store. Subclasses supply the
 * raw store and value I/O. This class chooses a slot for each put and tracks written and live
 * bytes per slot. When no slot has room, it compacts the slot with the most dead bytes, ranking
 * its entries and optionally evicting the lower half. load rebuilds the index, put and remove
 * change it and mark it dirty, and save writes it back only when dirty.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class StorageBase {

	private int slotCount;
	private int maxSize;

	public String[] slotNames;

	private String storeName;

	/**
	 * slotUsed counts the bytes written into each slot, and slotLive only those of entries still
	 * indexed; their difference is the dead space that compaction reclaims.
	 */
	private int[] slotUsed;
	private int[] slotLive;

	private boolean dirty;

	private Hashtable entries;

	private boolean trackUsage;
	private boolean keepFlags;
	private boolean evictHalf;

	public StorageBase(int count, int maxSize,
					   String name, boolean trackUsage, boolean keepFlags, boolean evictHalf)
	{
		this.slotCount = count;
		this.maxSize = maxSize;
		this.trackUsage = trackUsage;
		this.keepFlags = keepFlags;
		this.evictHalf = evictHalf;

		dirty = false;
		entries = new Hashtable();

		slotNames = new String[count];
		storeName = name + "info";

		slotUsed = new int[count];
		slotLive = new int[count];

		// Slot names are the base name plus the 1-based index, zero-padded to the digit count of
		// count; for example, count 12 and name img give img01 to img12.
		final int digits = String.valueOf(count).length();
		for (int i = 0; i < count; ++i) {
			slotNames[i] = name;

			slotUsed[i] = 0;
			slotLive[i] = 0;

			String padded = "0000" + (i + 1);
			slotNames[i] += padded.substring(padded.length() - digits);
		}
	}

	public synchronized final boolean load()
	{
		int i;
		boolean result = false;

		entries.clear();
		for (i = 0; i < slotCount; ++i)
			slotUsed[i] = slotLive[i] = 0;

		DataInputStream in;
		byte[] data;

		do {
			//read data

			if ((data = readStore(storeName)) == null)
				break;

			//check size

			if (ByteUtils.readInt(data, 0) != data.length) {
				// A length header that disagrees with the record deletes every store. reset then
				// reloads, finds no index and returns false.
				reset();
				break;
			}

			//read data

			in = new DataInputStream(
					  new ByteArrayInputStream(data, 4, data.length - 4));

			// A read error leaves in place the entries read so far, and result stays false.
			try {
				byte version = in.readByte();
				byte checksum = in.readByte();

				// When the checksum differs from the current client data, each entry whose label
				// syncManager holds is dropped and its size taken off the slot totals.
				boolean invalidated = checksum != ResourceCache.clientDataChecksum;

				for (i = 0; i < slotCount; ++i) {
					slotUsed[i] = in.readInt();
					slotLive[i] = in.readInt();
				}

				int n = in.readInt();

				for (i = 0; i < n; ++i) {
					RankedEntry ce = new RankedEntry();
					ce.label = in.readUTF();

					ce.slot = in.readByte();
					ce.index = in.readInt();
					ce.flags = in.readInt();
					ce.hits = in.readInt();
					ce.size = in.readInt();

					if (invalidated && Game.syncManager.contains(ce.label)) {
						slotLive[ce.slot] -= ce.size;
						if (trackUsage) {
							slotUsed[ce.slot] -= ce.size;
							releaseSlot(slotNames[ce.slot], ce.index);

						}
						continue;
					}

					entries.put(ce.label, ce);
				}

				result = true;
			}
			catch (Exception ex) {}
			finally {
				try {
					in.close();
				}
				catch (Exception ex) {}
			}

		} while (false);

		dirty = false;

		return result;
	}

	public abstract byte[] readStore(String name);

	public synchronized final void save()
	{
		if (!dirty)
			return;

		// Record layout: a 4-byte total length, a version byte, a checksum byte, used and live
		// ints per slot, an entry count, then each entry's label, slot, index, flags, hits and
		// size. load reads them in the same order.
		ByteArrayOutputStream bot = new ByteArrayOutputStream();
		DataOutputStream dot = new DataOutputStream(bot);

		byte[] data;

		do {
			try {
				int i;

				dot.writeByte(1);
				dot.writeByte(ResourceCache.clientDataChecksum);

				for (i = 0; i < slotCount; ++i) {
					dot.writeInt(slotUsed[i]);
					dot.writeInt(slotLive[i]);
				}

				dot.writeInt(entries.size());

				Enumeration elements = entries.elements();
				while (elements.hasMoreElements()) {
					RankedEntry ce = (RankedEntry) elements.nextElement();

					dot.writeUTF(ce.label);

					dot.writeByte(ce.slot);
					dot.writeInt(ce.index);
					dot.writeInt(ce.flags);
					dot.writeInt(ce.hits);
					dot.writeInt(ce.size);
				}

				data = bot.toByteArray();

				//write header

				byte[] record = new byte[4 + data.length];
				System.arraycopy(data, 0, record, 4, data.length);

				ByteUtils.writeInt(record, 0, record.length);

				//write data

				writeStore(storeName, record);
			}
			catch (Exception ex) {}
			finally {
				try {
					dot.close();
				}
				catch (Exception ex) {}
			}

		} while (false);

		// dirty is cleared even when the write threw, so nothing is written again until another
		// change.
		dirty = false;
	}

	public abstract void writeStore(String name, byte[] data);

	public synchronized final void put(String label, Object v, int flags)
	{
		int n;
		// The value must be a byte array, an ImageFrames or a Bundle, since anything else fails
		// the Bundle cast. A value larger than maxSize is ignored.
		if (v instanceof byte[])
			n = ((byte[]) v).length;
		else if (v instanceof ImageFrames)
			n = ((ImageFrames) v).getByteSize();
		else
			n = ((Bundle) v).dataSize;

		if (n > maxSize)
			return;

		int i;

		RankedEntry ce = (RankedEntry) entries.get(label);
		// A replaced label reuses its RankedEntry, so its hit count carries over to the new value.
		if (ce != null) {
			i = ce.slot;

			slotLive[i] -= ce.size;
			if (trackUsage) {
				slotUsed[i] -= ce.size;

				releaseSlot(slotNames[i], ce.index);
			}
			// Out of the table until rewritten, so a compaction does not copy its old value.
			entries.remove(label);
		}
		else {
			//new entry

			ce = new RankedEntry();
			ce.label = label;
		}

		ce.slot = findSlot(n);
		ce.flags = flags;
		ce.size = n;

		// Bit 31 of flags is mirrored into bit 24 of hits.
		if ((ce.flags & 0x80000000) != 0)
			ce.hits |= 0x01000000;
		ce.invalid = false;

		// When no slot has room, the slot holding the most dead bytes is compacted and then takes
		// the value.
		if (ce.slot < 0) {
			ce.slot = findLargestSlot();
			compactSlot(ce.slot);
		}

		slotUsed[ce.slot] += n;
		slotLive[ce.slot] += n;

		ce.index = writeValue(slotNames[ce.slot], v);
		// A negative index means the write failed, so the label is dropped rather than left
		// pointing at nothing, and its bytes are taken off the slot totals.
		if (ce.index >= 0)
			entries.put(label, ce);
		else {
			entries.remove(label);
			slotUsed[ce.slot] -= n;
			slotLive[ce.slot] -= n;
		}

		dirty = true;
	}

	public abstract void releaseSlot(String slotName, int index);
	public abstract int writeValue(String slotName, Object v);

	public synchronized final Object get(String label)
	{
		Object v = null;
		RankedEntry ce;

		if ((ce = (RankedEntry) entries.get(label)) != null && !ce.invalid) {
			v = readValue(slotNames[ce.slot], ce.index);
		}

		return v;
	}

	public abstract Object readValue(String slotName, int index);

	public synchronized final void remove(String label)
	{
		RankedEntry ce;
		if ((ce = (RankedEntry) entries.get(label)) != null) {
			entries.remove(label);
			slotLive[ce.slot] -= ce.size;
			if (trackUsage) {
				slotUsed[ce.slot] -= ce.size;

				releaseSlot(slotNames[ce.slot], ce.index);
			}
		}

		// dirty is set even when the label was absent.
		dirty = true;
	}

	//count of hits

	public synchronized final void addHit(String label)
	{
		RankedEntry ce;
		if ((ce = (RankedEntry) entries.get(label)) != null)
			++ce.hits;
	}

	/**
	 * getHits, setHits and addHit leave dirty unchanged, so hit counts reach storage only with a
	 * save that follows some put or remove.
	 */
	public final int getHits(String label)
	{
		int n = 0;

		RankedEntry ce;
		if ((ce = (RankedEntry) entries.get(label)) != null)
			n = ce.hits;

		return n;
	}

	public final void setHits(String label, int v)
	{
		RankedEntry ce = (RankedEntry) entries.get(label);
		if (ce != null)
			ce.hits = v;
	}

	public final Vector keys()
	{
		Vector v = new Vector();
		Enumeration keys = entries.keys();
		while (keys.hasMoreElements())
			v.addElement((String) keys.nextElement());
		return v;
	}

	public final int getFlags(String label)
	{
		RankedEntry ce = (RankedEntry) entries.get(label);
		return ce != null ? ce.flags : 0;
	}

	/**
	 * An invalidated entry stays indexed and counted in its slot; only get and isValid treat it as
	 * absent.
	 */
	public final void invalidate(String label)
	{
		RankedEntry ce = (RankedEntry) entries.get(label);
		if (ce != null)
			ce.invalid = true;
	}

	public final boolean isValid(String label)
	{
		RankedEntry ce = (RankedEntry) entries.get(label);
		return ce != null && !ce.invalid;
	}

	//private

	private byte findSlot(int v)
	{
		byte kind = -1;

		for (int i = 0; i < slotCount; ++i)
			if (slotUsed[i] + v <= maxSize) {
				kind = (byte) i;
				break;
			}

		return kind;
	}

	/**
	 * Picks the slot with the largest used-minus-live gap, taking the lowest index on ties and
	 * slot 0 when no slot has dead bytes. For example, used 100 and 80 with live 60 and 20 give
	 * gaps 40 and 60, so slot 1 is chosen.
	 */
	private byte findLargestSlot()
	{
		int maxGap = 0;
		byte kind = 0;

		for (int i = 0; i < slotCount; ++i) {
			int gap = slotUsed[i] - slotLive[i];

			if (gap > maxGap) {
				maxGap = gap;
				kind = (byte) i;
			}
		}

		return kind;
	}

	/**
	 * Values are read from the slot before deleteStore wipes it, then rewritten in ranked order
	 * with new indexes; afterwards used and live both equal the kept bytes.
	 */
	private void compactSlot(int kind) {
		int i;

		Vector entries2 = new Vector();
		Hashtable other = new Hashtable();

		Enumeration elements = entries.elements();
		while (elements.hasMoreElements()) {
			RankedEntry entry = (RankedEntry) elements.nextElement();

			if (entry.slot == kind)
				entries2.addElement(entry);
			else
				other.put(entry.label, entry);
		}

		int n = entries2.size();

		//reset flags

		if (keepFlags) {
			for (i = 0; i < n; ++i) {
				RankedEntry entryi = (RankedEntry) entries2.elementAt(i);

				entryi.hits &= ~0x01000000;
			}
		}

		sortEntries(entries2);

		//set flags

		if (keepFlags) {
			for (i = 0; i < n; ++i) {
				RankedEntry entryi = (RankedEntry) entries2.elementAt(i);

				if ((entryi.flags & 0x80000000) != 0)
					entryi.hits |= 0x01000000;
			}
		}

		//evict?

		final int k = evictHalf ? 50 : 0;

		// With evictHalf, keepCount = n*50/100 rounds down, so 7 entries keep the first 3 after
		// sorting; otherwise all n are kept.
		final int keepCount = n * (100 - k) / 100;

		Object[] values = new Object[keepCount];

		int j = 0, size = 0;

		for (i = 0; i < keepCount; ++i) {
			RankedEntry entryi = (RankedEntry) entries2.elementAt(i);

			//read data

			Object v = readValue(slotNames[kind], entryi.index);
			values[j++] = v;

			size += entryi.size;
		}

		//write data back to slot

		deleteStore(slotNames[kind]);

		for (i = 0; i < keepCount; ++i) {
			RankedEntry entryi = (RankedEntry) entries2.elementAt(i);

			entryi.index = writeValue(slotNames[kind], values[i]);

			other.put(entryi.label, entryi);
		}

		// Entries past keepCount are left out of the new table, which evicts them.
		entries = other;

		slotLive[kind] = slotUsed[kind] = size;
	}

	public abstract void deleteStore(String slotName);

	public final void reset()
	{
		int i;

		deleteStore(storeName);
		for (i = 0; i < slotCount; ++i)
			deleteStore(slotNames[i]);

		load();
	}

	private void sortEntries(Vector entries2) {
		int i, k;

		Object temp = null;

		int n = entries2.size();

		// Shell sort ascending by compareTo. It starts at the first gap from index 7 up that
		// exceeds n/9, or at index 17, and runs an insertion pass for each gap down to index 0.
		for (i = 7; i < 17 && Game.sortGapTable[i] <= n / 9; ++i)
			;

		for (; i >= 0; --i) {
			int h = Game.sortGapTable[i];
			for (k = h; k < n; ++k) {
				RankedEntry entryk = (RankedEntry) entries2.elementAt(k);

				int l = k - h;
				while (l >= 0 && ((RankedEntry) entries2.elementAt(l)).compareTo(entryk) > 0) {
					temp = entries2.elementAt(l + h);
					entries2.setElementAt(entries2.elementAt(l), l + h);
					entries2.setElementAt(temp, l);
					l -= h;
				}
				entries2.setElementAt(entryk, l + h);
			}
		}
	}
}
