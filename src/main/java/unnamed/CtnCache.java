/*
 * Caches avatar content per index as a pair of bundles, a walk bundle and a second body bundle,
 * taken from Game.syncManager and queued for download when absent. Lookups go through findEntry,
 * which returns a ready entry from entries, builds one from files already stored, or registers the
 * index in pendingEntries and namedEntries. setContentByName later fills pending entries one file
 * at a time and moves each into entries once both halves exist. While setSlots has filled the two
 * fixed slots, getContent answers from them alone, and evictEntries never removes indices 0 and 1.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class CtnCache {

	/**
	 * Maps each awaited file name to the pending entry that file completes; one entry sits here
	 * under one or two names.
	 */
	private Hashtable namedEntries;
	/**
	 * Ready entries keyed by Integer index; findEntry keeps its growth at maxEntries.
	 */
	private Hashtable entries;
	/**
	 * Entries whose files are still being fetched, keyed by Integer index; an index here is
	 * neither looked up nor queued again.
	 */
	private Hashtable pendingEntries;
	/**
	 * Slot 0 from setSlots; while it is non-null, getContent ignores its index argument.
	 */
	private CacheEntry firstEntry;
	private CacheEntry secondEntry;
	/**
	 * Capacity of entries; reaching it makes findEntry borrow an entry or, for the hero's avatar,
	 * evict.
	 */
	private int maxEntries;

	public CtnCache() {
		resetSlots();
		this.entries = new Hashtable();
		this.pendingEntries = new Hashtable();
		this.namedEntries = new Hashtable();
		this.maxEntries = 15;
	}

	public final void clear() {
		resetSlots();
		this.entries.clear();
		this.pendingEntries.clear();
		this.namedEntries.clear();
	}

	public final boolean isInitialized() {
		return firstEntry != null;
	}

	public final void resetSlots() {
		firstEntry = null;
		secondEntry = null;
	}

	/**
	 * Fixes slot 0 to base and slot 1 to body and announces both with no body bundle; the slots
	 * are not put into entries.
	 */
	public final void setSlots(Bundle base, Bundle body) {
		firstEntry = new CacheEntry();
		firstEntry.index = 0;
		firstEntry.primary = base;
		secondEntry = new CacheEntry();
		secondEntry.index = 1;
		secondEntry.primary = body;
		registerContent(0, base, null);
		registerContent(1, body, null);
	}

	/**
	 * With the slots set, fallback 0 gives slot 0 and any other value gives slot 1. Otherwise a
	 * miss queues index with its walk file and answers with the fallback index's walk bundle
	 * instead.
	 */
	public final Bundle getContent(int index, int fallback) {
		if (isInitialized()) {
			if (fallback == 0) {
				return firstEntry.primary;
			}
			return secondEntry.primary;
		} else {
			CacheEntry entry = findEntry(index, fallback);
			if (entry == null) {
				addEntry(index, true);
				// The fallback may be pending or missing too, and then there is no content yet.
				entry = findEntry(fallback, fallback);
				return entry == null ? null : entry.primary;
			}
			return entry.primary;
		}
	}

	/**
	 * Fetches the male file from syncManager on first use. A missing entry queues both files, and
	 * an entry whose male file is not stored queues only that file, keeping its walk bundle;
	 * either way the caller gets the fallback index's second bundle, which may be null.
	 */
	public final Bundle loadContent(int index, int fallback) {
		CacheEntry entry = findEntry(index, fallback);
		if (entry == null) {
			addEntry(index, true);
		} else {
			if (entry.loaded) {
				return entry.secondary;
			}
			String path = maleFileName(index);
			Bundle content = Game.syncManager.getBundle(path);
			if (content != null) {
				entry.secondary = content;
				entry.loaded = true;
				return entry.secondary;
			}
			addEntry(index, false);
		}
		entry = findEntry(fallback, fallback);
		return entry == null ? null : entry.secondary;
	}

	/**
	 * Returns null while index is pending or its walk file is absent; a negative index stands for
	 * fallback.
	 */
	private CacheEntry findEntry(int index, int fallback) {
		if (index < 0) {
			return findEntry(fallback, fallback);
		}
		CacheEntry entry = (CacheEntry) entries.get(new Integer(index));
		if (entry != null) {
			return entry;
		} else if (!isPending(index)) {
			// At capacity only the hero's avatar may force eviction; other indices borrow an existing
			// entry of the fallback's parity.
			if (entries.size() >= maxEntries) {
				if (Game.playerHero == null || Game.playerHero.avatarIndex != index) {
					return pickEntry(fallback);
				}
				// Makes room for the avatar before createEntry adds it.
				evictEntries();
			}
			entry = createEntry(index);
			if (entry != null) {
				return entry;
			}
			// The walk file is not stored yet, so both files are queued for a later
			// setContentByName to complete the entry.
			addEntry(index, true);
		}
		return null;
	}

	/**
	 * Returns the lowest-keyed entry whose key has the given parity; keys 4, 7, 2, 9 with parity 1
	 * sort to 2, 4, 7, 9 and yield entry 7. It is only reached at capacity, so the key array is
	 * not empty; if no key matches, the entry for index parity itself is built from stored files,
	 * which can give null.
	 */
	private CacheEntry pickEntry(int parity) {
		Integer[] keys = new Integer[entries.size()];
		int count = 0;
		Enumeration enumerator = entries.keys();
		while (enumerator.hasMoreElements()) {
			keys[count++] = ((Integer) enumerator.nextElement());
		}
		int m = 0;
		// Exchange sort into ascending order, since Hashtable key order is not defined.
		while (m < count - 1) {
			int n = m + 1;
			while (n < count) {
				if (keys[m].intValue() > keys[n].intValue()) {
					Integer t = keys[m];
					keys[m] = keys[n];
					keys[n] = t;
				}
				n++;
			}
			m++;
		}
		for (int j = 0; j < count; j++) {
			if (keys[j].intValue() % 2 == parity) {
				return (CacheEntry) entries.get(keys[j]);
			}
		}
		int first = keys[0].intValue();
		if (first % 2 != parity) {
			return createEntry(parity);
		}
		return (CacheEntry) entries.get(keys[0]);
	}

	/**
	 * Removes from the highest key downward, skipping 0 and 1, until the count drops below
	 * maxEntries; with keys 0 to 14 only 14 goes.
	 */
	private void evictEntries() {
		Integer[] keys = new Integer[entries.size()];
		int count = 0;
		Enumeration enumerator = entries.keys();
		while (enumerator.hasMoreElements()) {
			keys[count++] = ((Integer) enumerator.nextElement());
		}
		int m = 0;
		while (m < count - 1) {
			int n = m + 1;
			while (n < count) {
				if (keys[m].intValue() > keys[n].intValue()) {
					Integer t = keys[m];
					keys[m] = keys[n];
					keys[n] = t;
				}
				n++;
			}
			m++;
		}
		for (int j = count - 1; j >= 0; j--) {
			int value = keys[j].intValue();
			if (value == 0 || value == 1) {
				continue;
			}
			entries.remove(keys[j]);
			if (entries.size() < maxEntries) {
				return;
			}
		}
	}

	/**
	 * Without the walk file nothing is stored and null is returned, while a missing male file only
	 * leaves secondary null and loaded false.
	 */
	private CacheEntry createEntry(int index) {
		String walkPath = walkFileName(index);
		String malePath = maleFileName(index);
		Bundle baseContent = Game.syncManager.getBundle(walkPath);
		if (baseContent == null) {
			return null;
		}
		Bundle maleContent = Game.syncManager.getBundle(malePath);
		CacheEntry entry = new CacheEntry();
		entry.index = index;
		entry.primary = baseContent;
		entry.secondary = maleContent;
		entry.loaded = maleContent != null;
		entries.put(new Integer(index), entry);
		return entry;
	}

	/**
	 * Drops secondary content for every entry except 0, 1 and the hero's avatar.
	 */
	public final void unloadEntries() {
		// Without a hero no index counts as the avatar, so nothing is dropped.
		if (Game.playerHero == null) {
			return;
		}
		Integer activeKey = new Integer(Game.playerHero.avatarIndex);
		Enumeration enumerator = entries.keys();
		while (enumerator.hasMoreElements()) {
			Integer key = (Integer) enumerator.nextElement();
			if (key.intValue() != 0 && key.intValue() != 1 && key.intValue() != activeKey.intValue()) {
				CacheEntry entry = (CacheEntry) entries.get(key);
				if (entry.loaded) {
					entry.secondary = null;
					entry.loaded = false;
				}
			}
		}
	}

	/**
	 * The walk file name sets primary and any other registered name sets secondary; only once both
	 * halves are present does the entry move from pendingEntries to entries and get announced.
	 */
	public final void setContentByName(String name, Bundle content) {
		CacheEntry entry = (CacheEntry) namedEntries.get(name);
		if (entry != null) {
			// Removing the name first makes a repeated delivery of the same file a no-op.
			namedEntries.remove(name);
			String walkName = walkFileName(entry.index);
			if (walkName.equals(name)) {
				entry.primary = content;
			} else {
				entry.secondary = content;
			}
			if (entry.primary != null && entry.secondary != null) {
				pendingEntries.remove(new Integer(entry.index));
				entries.put(new Integer(entry.index), entry);
				// In battle every completed entry keeps its body; outside battle only the hero's
				// avatar does, and the others drop it and are announced with a null body, leaving
				// loadContent to fetch it on demand.
				if (Game.battleState >= 0) {
					entry.loaded = true;
					registerContent(entry.index, entry.primary, entry.secondary);
				} else {
					if (Game.playerHero != null && Game.playerHero.avatarIndex == entry.index) {
						entry.loaded = true;
						registerContent(entry.index, entry.primary, entry.secondary);
					} else {
						entry.loaded = false;
						entry.secondary = null;
						registerContent(entry.index, entry.primary, null);
					}
				}
			}
		}
	}

	/**
	 * Every announcement of slot or entry content goes through Game.onAvatarLoaded.
	 */
	private void registerContent(int index, Bundle base, Bundle body) {
		Game.onAvatarLoaded(index, base, body);
	}

	/**
	 * Registers the entry under its file names and deletes the stored copies so a fresh download
	 * replaces them; an index already pending keeps the halves it has. Without the walk file the
	 * entry keeps the walk content already held.
	 */
	private void addEntry(int index, boolean addWalk) {
		// Keeps the first pending entry so its file names stay mapped to it.
		if (isPending(index)) {
			return;
		}
		CacheEntry entry = new CacheEntry();
		entry.index = index;
		// A body-only reload copies the current walk bundle, so the male file alone completes the
		// entry.
		if (!addWalk && entries.get(new Integer(index)) != null) {
			entry.primary = ((CacheEntry) entries.get(new Integer(index))).primary;
		}
		pendingEntries.put(new Integer(index), entry);
		if (addWalk) {
			namedEntries.put(walkFileName(index), entry);
		}
		namedEntries.put(maleFileName(index), entry);
		if (addWalk) {
			Game.syncManager.unloadKey(walkFileName(index));
		}
		Game.syncManager.unloadKey(maleFileName(index));
	}

	private boolean isPending(int index) {
		Object key = new Integer(index);
		return pendingEntries.containsKey(key);
	}

	/**
	 * Even indices use walkA and odd ones walkB, so 6 gives walkA6.ctn and 7 gives walkB7.ctn;
	 * setContentByName compares against this name to tell the two files apart.
	 */
	private String walkFileName(int index) {
		if ((index & 1) == 0) {
			return new StringBuffer().append("walkA").append(index).append(".ctn").toString();
		}
		return new StringBuffer().append("walkB").append(index).append(".ctn").toString();
	}

	/**
	 * Same parity split: 6 gives bmale6.ctn and 7 gives bfmale7.ctn.
	 */
	private String maleFileName(int index) {
		if ((index & 1) == 0) {
			return new StringBuffer().append("bmale").append(index).append(".ctn").toString();
		}
		return new StringBuffer().append("bfmale").append(index).append(".ctn").toString();
	}
}
