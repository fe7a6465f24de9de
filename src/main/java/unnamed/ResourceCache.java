/*
 * Two-level cache for game resources: decoded objects live in a MemoryCache, raw bytes in a
 * StorageAdapter, and client.data lists packaged resources with their versions. fetch looks in
 * memory, the write queue, storage and the package in that order, and decodes by file extension; a
 * key found in none of them is requested by name and recorded in pendingLoads. Replies come in
 * through store, which queues the bytes for the background thread, decodes them and announces the
 * result to Game or ScreenLoader through notifyLoaded. A .ctn bundle that lacks tiles waits in
 * pendingLoads until notifyTile supplies them.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ResourceCache implements Runnable {

    private StorageAdapter dbCache;   // Persistent storage layer
    private MemoryCache memCache;     // In-memory cache
    /**
     * Values are an Integer from typeOf while a request is outstanding, or an incomplete Bundle
     * still waiting for tiles.
     */
    private Hashtable pendingLoads;         // Resources waiting for loading
    private Hashtable keyIndex;       // Resource index (key to version)
    /**
     * Each entry is an Object[] of raw bytes, Integer version and Integer sequence number.
     */
    private Hashtable writeQueue;     // Pending writes

    public int dataVersion;   // Resource data version
    public boolean deferWrites;  // Store incoming data straight to storage without decoding
    public boolean running; // Background write thread active

    public static byte clientDataChecksum;

    /**
     * Static, so keys deferred by preloadTile are shared by every instance until flushDeferred or
     * load empties them.
     */
    private static final Hashtable deferredKeys =
            new Hashtable();

    public ResourceCache() {
        int dbCacheSize = 200 * 1024;
        int memCacheSize = 1000 * 1024;
        // Storage gets 16 slots and a size of 200 * 1024; memory gets one slot and a size of 1000
        // * 1024.
        dbCache = new StorageAdapter(16, dbCacheSize, "itimes_db_", false, false, true);
        memCache = new MemoryCache(1, memCacheSize, "itimes_memory", true, true, true);

        pendingLoads = new Hashtable();
        keyIndex = new Hashtable();
        writeQueue = new Hashtable();
        dataVersion = 0;
        deferWrites = false;
        running = false;
    }

    public final void load() {
// load the client.data
        byte[] buf;
        // Stores the checksum of client.data in clientDataChecksum, then reads the same bytes as a
        // count followed by key and version pairs.
        clientDataChecksum = TextUtils.xorChecksum(buf = RecordStoreHelper.loadResource("client.data"));

        // Rebuild resource index
        keyIndex.clear();
        ByteArrayInputStream bais = new ByteArrayInputStream(buf);
        DataInputStream dis = new DataInputStream(bais);
        // A failure while parsing ends the loop quietly, leaving the entries read so far in
        // keyIndex.
        try {
            int count = dis.readInt();
            for (int i = 0; i < count; i++) {
                String key = dis.readUTF();
                Integer version = new Integer(dis.readInt());
                keyIndex.put(key, version);
            }
        } catch (Exception e) {
        }

        // After the index, both stores reload and every queue and flag is reset, so requests in
        // flight before load are forgotten.
        dbCache.load();
        memCache.load();

        pendingLoads.clear();
        writeQueue.clear();
        deferredKeys.clear();
        deferWrites = false;
        running = false;
    }


    public final void flushDeferred() {
        int count = deferredKeys.size();
        if (count > 0) {
            Enumeration keys = deferredKeys.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                // Each deferred key is requested now, then the set is emptied.
                loadNow(key);
            }
            deferredKeys.clear();
        }
    }


    public final void startBackgroundWrite() {
        // running is true before the thread starts and returns to false in the finally block of
        // run.
        running = true;
        (new Thread(this)).start();
    }

    public final void commitDb() {
        dbCache.save();
    }

    // background write thread: writes the queued entries to storage
    public final void run() {
        try {
            // The whole pass holds the writeQueue lock, so queueWrite waits until it ends; if a
            // step throws, the queue is not cleared and its entries stay for a later pass.
            synchronized (writeQueue) {
                Enumeration keys = writeQueue.keys();
                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();
                    Object[] entry = (Object[]) writeQueue.get(key);
                    dbCache.put(key, entry[0], ((Integer) entry[1]).intValue());
                    int seq = ((Integer) entry[2]).intValue();
                    int currentVersion = dbCache.getHits(key);
                    // The stored hit count is raised to the entry's sequence number but never
                    // lowered; for example with 5 hits, two queueWrite calls for one key give
                    // sequence 6, and hits below 6 become 6.
                    if (currentVersion < seq) {
                        dbCache.setHits(key, seq);
                    }
                }
                dbCache.save();
                writeQueue.clear();
            }
        } catch (Exception e) {
        } finally {
            running = false;
        }
    }


    public final ImageFrames getTile(String key) {
        return (ImageFrames) fetch(key);
    }

    // returns null unless its fully loaded
    public final Bundle getBundle(String key) {
        Bundle bundle;
        // An incomplete bundle is never returned; requestFetch then sends a request if the key is
        // known nowhere, and returns early for an incomplete bundle.
        if ((bundle = (Bundle) fetch(key)) != null && bundle.complete) {
            return bundle;
        }
        requestFetch(key);
        return null;
    }

    public final byte[] getBytes(String key) {
        return (byte[]) fetch(key);
    }

    public final byte[] getRawBytes(String key) {
        // Same path as getBytes; the cast holds only for keys that typeOf maps to 5, as other
        // types decode to other classes.
        return (byte[]) fetch(key);
    }

    public final ImageFrames getTileAt(short category, short id) {
        return (ImageFrames) fetch(tileKey(category, id));
    }

    public final void preloadTile(short category, short id) {
        String key = tileKey(category, id);
        // With Game.deferPreloads set, keys gather in deferredKeys, where a repeated key is stored
        // once, until flushDeferred requests them.
        if (Game.deferPreloads) {
            deferredKeys.put(key, key);
        } else {
            loadNow(key);
        }
    }

    public final void loadNow(String key) {
        // loadNow, preload and touch all go straight to requestFetch.
        requestFetch(key);
    }

    public final void preload(String key) {
        requestFetch(key);
    }

    public final void touch(String key) {
        requestFetch(key);
    }

    public final void unloadTile(short category, short id) {
        String key = tileKey(category, id);
        memCache.remove(key);
    }

    public final void unloadKey(String key) {
        memCache.remove(key);
    }

    public final void unload(String key, boolean unloadDeps) {
        Bundle bundle;
        // With unloadDeps the memory entry is cast to Bundle, so it must be a .ctn entry, and each
        // name it lists is removed from memory too.
        if (unloadDeps && (bundle = (Bundle) memCache.get(key)) != null) {
            String[] deps = bundle.names;
            for (int i = 0; i < deps.length; i++) {
                unloadKey(deps[i]);
            }
        }
        memCache.remove(key);
    }

    public final void unloadEtf(String key) {
        if (!key.endsWith(".etf.gz")) {
            // A bare name gets the app tag and extension, so intro becomes intro_ + appTag +
            // .etf.gz.
            key = key + "_" + ScreenLoader.appTag + ".etf.gz";
        }
        memCache.remove(key);
    }

    public final void clearDb() {
        dbCache.reset();
    }

    public final void clearMemory() {
        memCache.reset();
    }

    public final void clearPending() {
        pendingLoads.clear();
    }

    public final void store(String key, int version, int serverVersion, byte[] data) {
        // Null data drops the key from the queue, both stores and pending, and tells ScreenLoader
        // with null.
        if (data == null) {
            writeQueue.remove(key);
            dbCache.remove(key);
            memCache.remove(key);
            pendingLoads.remove(key);
            ScreenLoader.onAssetLoaded(key, null);
            return;
        }

        // In deferred mode the data goes straight to storage undecoded and is not announced; it is
        // decoded on a later fetch. An older copy queued or in memory is dropped first.
        if (deferWrites) {
            writeQueue.remove(key);
            memCache.remove(key);
            dbCache.put(key, data, version);
            pendingLoads.remove(key);
            dataVersion = serverVersion;
        } else {
            // The raw bytes are queued for the background writer before decoding, so they are kept
            // even if decoding gives null; the hit is counted in either case.
            queueWrite(key, version, data);
            Object obj = decode(key, data);
            if (obj instanceof Bundle) {
                if (((Bundle) obj).complete) {
                    pendingLoads.remove(key);
                    memCache.put(key, obj, version);
                    notifyLoaded(key, obj, version);
                } else {
                    // An incomplete bundle replaces a pending entry but never creates one here.
                    if (pendingLoads.containsKey(key)) {
                        pendingLoads.put(key, obj);
                    }
                }
            } else if (obj != null) {
                pendingLoads.remove(key);
                memCache.put(key, obj, version);
                notifyLoaded(key, obj, version);
            }
            memCache.addHit(key);
        }
    }


    public final Packet buildSaveData() {
        try {
            // The packet starts with three strings (version, device model, app tag), then a count
            // and that many key and int pairs; any exception returns null.
            Packet packet = new Packet((byte) -87);

            packet.writeString(GameUi.version);

            packet.writeString(GameUi.getDeviceModel());
            packet.writeString(ScreenLoader.appTag);

            Vector remaining = new Vector();

            // collect keys
            Enumeration keys = keyIndex.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                // Packaged keys come first with their client.data version, but only those not
                // valid in storage; every storage key then follows with its getFlags value.
                if (!dbCache.isValid(key)) {
                    remaining.addElement(key);
                }
            }

            Vector storeKeys = dbCache.keys();
            int total = remaining.size() + storeKeys.size();
            packet.writeInt(total);

            for (int i = 0; i < remaining.size(); i++) {
                String key = (String) remaining.elementAt(i);
                int value = ((Integer) keyIndex.get(key)).intValue();
                packet.writeString(key);
                packet.writeInt(value);
            }

            for (int i = 0; i < storeKeys.size(); i++) {
                String key = (String) storeKeys.elementAt(i);
                int version = dbCache.getFlags(key);
                packet.writeString(key);
                packet.writeInt(version);
            }

            packet.finish();
            return packet;

        } catch (Exception e) {
            return null;
        }
    }


    public final boolean contains(String key) {
        return keyIndex.containsKey(key);
    }

    // ########## helpers #############


    private void queueWrite(String key, int version, byte[] data) {
        synchronized (writeQueue) {
            // A key already queued gets the new bytes and version and its sequence bumped by one;
            // a new entry starts its sequence at the stored hit count.
            Object[] entry = (Object[]) writeQueue.get(key);
            if (entry != null) {
                entry[0] = data;
                entry[1] = new Integer(version);

                int seq = ((Integer) entry[2]).intValue();
                entry[2] = new Integer(seq + 1);
            } else {
                Object[] newEntry = new Object[3];
                newEntry[0] = data;
                newEntry[1] = new Integer(version);
                newEntry[2] = new Integer(dbCache.getHits(key));
                writeQueue.put(key, newEntry);
            }
        }
    }

    private void requestFetch(String key) {
        // Known nowhere: one request per key, since a pending key is not sent again; the Integer
        // type marks it pending.
        if (!isCached(key)) {
            if (pendingLoads.containsKey(key)) return;
            pendingLoads.put(key, new Integer(typeOf(key)));
            TextUtils.sendStringMessage(key);
            return;
        }

        // if already loaded
        Object obj = fetch(key);
        if (obj != null) {
            // Known somewhere: the object is announced at once, unless it is a bundle still
            // missing tiles, which notifyTile announces once complete.
            if (obj instanceof Bundle && ((Bundle) obj).complete == false) {
                return;
            }

            notifyLoaded(key, obj, memCache.getFlags(key));

            dbCache.addHit(key);
            memCache.addHit(key);
        }
    }

    private void notifyLoaded(String key, Object resource, int version) {
        // Type 1 keys split into category and id via parseTileId: categories 1 and 4 set an NPC
        // image, 2 a battle image, 3 a monster image; .png keys (type 3) announce nothing.
        byte type = typeOf(key);
        switch (type) {
            case 1:
                int tileId = parseTileId(key);
                switch (tileId >> 16) {
                    case 1:
                    case 4:
                        short npcId = (short) (tileId & 0xFFFF);
                        Game.setNpcImage(npcId, (ImageFrames) resource);
                        break;
                    case 2:
                        short monsterId = (short) (tileId & 0xFFFF);
                        Game.updateBattleImage(monsterId, (ImageFrames) resource);
                        break;
                    case 3:
                        short miniId = (short) (tileId & 0xFFFF);
                        Game.setMonsterImage(miniId, (ImageFrames) resource);
                        break;
                    default:
                }
                break;
            case 2:
                notifyTile(key, (ImageFrames) resource, version);
                break;
            case 3:
                break;
            case 4:
                Game.avatarManager.setContentByName(key, (Bundle) resource);
                break;
            case 5:
                // Type 5 then falls into the empty default, which has no further effect.
                ScreenLoader.onAssetLoaded(key, (byte[]) resource);
            default:
        }
    }

    private void notifyTile(String tileKey, ImageFrames tileData, int tileVersion) {
        // Every pending bundle is offered the tile; each one that becomes complete moves to memory
        // with the tile's version, is announced and leaves pendingLoads.
        Enumeration keys = pendingLoads.keys();
        while (keys.hasMoreElements()) {
            String pendKey = (String) keys.nextElement();
            Object pending = pendingLoads.get(pendKey);
            if (pending instanceof Bundle) {
                Bundle bundle = (Bundle) pending;
                bundle.setFrame(tileKey, tileData);
                if (bundle.complete) {
                    memCache.put(pendKey, bundle, tileVersion);
                    notifyLoaded(pendKey, bundle, tileVersion);
                    pendingLoads.remove(pendKey);
                }
            }
        }
    }

    private boolean isCached(String key) {
        if (memCache.isValid(key))
            return true;
        if (writeQueue.containsKey(key))
            return true;
        if (dbCache.isValid(key))
            return true;
        // contains means the key is listed in client.data, so a packaged resource counts as cached
        // and fetch reads it from the package.
        if (contains(key))
            return true;
        return false;
    }

    private Object fetch(String key) {
        // chk memory
        Object result = memCache.get(key);

        if (result == null) {
            byte[] data = null;
            int version = 0;
            Object[] entry;

            // chk write queue, in one look-up as the write thread may empty it at any time
            if ((entry = (Object[]) writeQueue.get(key)) != null) {
                data = (byte[]) entry[0];
                version = ((Integer) entry[1]).intValue();
            } else if ((data = (byte[]) dbCache.get(key)) != null) {
                version = dbCache.getFlags(key);
            } else if (contains(key) == true) {
                version = ((Integer) keyIndex.get(key)).intValue();
                data = RecordStoreHelper.loadResource(key);
            }

            if (data != null) {
                result = decode(key, data);

                boolean shouldCache = true;
                if (result instanceof Bundle) {
                    // An incomplete bundle is left out of memory only when it first becomes
                    // pending; if the key is already pending it goes into memory as is.
                    if (!((Bundle) result).complete && !pendingLoads.containsKey(key)) {
                        pendingLoads.put(key, result);
                        shouldCache = false;
                    }
                }

                if (shouldCache && result != null) {
                    memCache.put(key, result, version);
                }
            }
        }

        if (result != null) {
            // Every non-null result counts a hit in both stores.
            dbCache.addHit(key);
            memCache.addHit(key);
        }
        return result;
    }

    private Object decode(String key, byte[] data) {
        byte type = typeOf(key);
        switch (type) {
            case 1:
                try {
                    // .ps payloads split into an image part and a data part; any decoding
                    // exception yields null.
                    byte[][] split = TextUtils.splitPayload(data);
                    return ImageFrames.fromImageAndData(split[0], split[1]);
                } catch (Exception e) {
                    return null;
                }
            case 2:
            case 3:
                try {
                    return ImageFrames.fromBytes(data);
                } catch (Exception ex) {
                    return null;
                }
            case 4:
                try {
                    Bundle bundle = new Bundle(null, data);
                    // Each missing tile is taken through getTile, which decodes and caches it if
                    // available, or else requested; the bundle is returned even when still
                    // incomplete.
                    String[] dependencies = bundle.getMissingNames();
                    for (int i = 0; i < dependencies.length; i++) {
                        ImageFrames tile = getTile(dependencies[i]);
                        if (tile != null) {
                            bundle.setFrame(dependencies[i], tile);
                        } else {
                            loadNow(dependencies[i]);
                        }
                    }
                    return bundle;
                } catch (Exception e) {
                    return null;
                }
            case 5:
                return data;
            default:
        }
        return null;

    }

    // Resource type from the file extension: 1 = .ps, 2 = .pip, 3 = .png, 4 = .ctn, 5 = anything else
    private byte typeOf(String key) {
        if (key.endsWith(".ps")) return 1;
        if (key.endsWith(".pip")) return 2;
        if (key.endsWith(".png")) return 3;
        if (key.endsWith(".ctn")) return 4;
        return 5;
    }

    private String tileKey(short category, short id) {
        String idStr = String.valueOf(id);
        // For example category 2 with id 15 gives m15.ps, 3 gives mi/15.ps, 1 or 4 gives n15.ps,
        // and any other category 15.ps.
        switch (category) {
            case 1:
            case 4:
                idStr = "n" + idStr;
                break;
            case 2:
                idStr = "m" + idStr;
                break;
            case 3:
                idStr = "mi/" + idStr;
                break;
        }
        return idStr + ".ps";
    }

    private int parseTileId(String key) {
        int prefix;
        // mi/ is checked before m as it also starts with m; any other key counts as category 4, so
        // keys made for category 1 come back as 4.
        if (key.startsWith("mi/")) {
            prefix = 3;
        } else if (key.startsWith("m")) {
            prefix = 2;
        } else {
            prefix = 4;
        }
        String numberPart = key;
        int suffixLen = ".ps".length();
        int namePartEnd = key.length();
        int endIndex = namePartEnd - suffixLen;
        switch (prefix) {
            case 1:
            case 4:
                String npcPrefix = "n";
                int npcPrefixLen = npcPrefix.length();
                numberPart = key.substring(npcPrefixLen, endIndex);
                break;
            case 2:
                String monPrefix = "m";
                int monPrefixLen = monPrefix.length();
                numberPart = key.substring(monPrefixLen, endIndex);
                break;
            case 3:
                String miniPrefix = "mi/";
                int miniPrefixLen = miniPrefix.length();
                numberPart = key.substring(miniPrefixLen, endIndex);
                break;
            default:
        }
        // The id goes in the low 16 bits and the category above: m15.ps gives 2 << 16 | 15 =
        // 131087.
        int id = Integer.parseInt(numberPart);
        int shifted = prefix << 16;
        return shifted | id;
    }
}
