/*
 * Tests how resources are found, fetched from the server and kept, with the real cache wired into
 * the game's static fields. setUp puts a fresh ResourceCache in Game.syncManager and a recording
 * Link in GameUi.activeConnection, so every request the game makes lands in link.sendQueue.
 * requests() decodes and drains that queue, reply() feeds a -86 answer through the game's message
 * dispatch, and writeBehind() waits until the background write has finished. Each test chains
 * these steps: trigger a lookup, check what was requested, reply, then read back from memory, the
 * record store or a fresh cache.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tordetix.fit.iTimesMIDlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A resource is found in memory, the record store or the jar (client.data), else asked from the
 * server with packet -86, whose reply is stored and announced to whoever waits for it.
 */
public class ResourceCacheTest {

	/** The server link: keeps what the client sends. */
	static class Link extends Connection {
		Link() {
			// start and stop do nothing, so sent packets only pile up in this vector until
			// requests() reads and empties it.
			sendQueue = new Vector();
		}

		public void start() {
		}

		public void stop() {
		}
	}

	ResourceCache cache;
	Link link;

	@Before
	public void setUp() throws Exception {
		MidpHost.start();
		if (iTimesMIDlet.instance == null)
			new iTimesMIDlet();
		ScreenLoader.clearAll();
		// The same instance goes into Game.syncManager so lookups made through Game, such as
		// getSpriteFrames, reach the cache under test.
		cache = Game.syncManager = new ResourceCache();
		cache.load();
		// A new cache reads the same records (see the second cache in the first test), so clearing
		// here and in tearDown keeps one test's stored replies out of the next.
		cache.clearDb();
		Game.npcList = new NpcSprite[0];
		Game.avatarManager = new CtnCache();
		GameUi.activeConnection = link = new Link();
	}

	@After
	public void tearDown() {
		Game.playerHero = null;
		Game.scriptBridge = null;
		GameUi.activeConnection = null;
		cache.clearDb();
	}

	/** The keys of the -86 requests sent so far. */
	Vector requests() throws Exception {
		Vector keys = new Vector();
		for (int i = 0; i < link.sendQueue.size(); i++) {
			// Each queued packet's bytes are parsed again, as the server would parse them, and
			// read in wire order: the type, three header strings, then the key.
			Packet p = new Packet(new DataInputStream(new ByteArrayInputStream(((Packet) link.sendQueue.elementAt(i)).data)));
			assertEquals(-86, p.type);
			assertEquals(GameUi.version, p.readString());
			assertEquals(GameUi.getDeviceModel(), p.readString());
			assertEquals(ScreenLoader.appTag, p.readString());
			keys.addElement(p.readString());
		}
		// Draining after each call means a later requests() sees only the requests made since,
		// which is what a size of 0 asserts.
		link.sendQueue.removeAllElements();
		return keys;
	}

	/** The server's -86 reply, handled as the game thread handles received packets. */
	static void reply(String key, int version, byte[] data) throws Exception {
		Packet p = new Packet((byte) -86);
		p.writeString(key);
		p.writeInt(version);
		p.writeInt(version);
		// The flag is 1 when data follows and 0 for null, which the tests use as the server saying
		// the key has no data.
		p.writeByte((byte) (data == null ? 0 : 1));
		if (data != null)
			p.writeBytes(data);
		p.finish();
		// The finished bytes are parsed into a fresh Packet and dispatched at once, so the next
		// assertion already sees the reply's effect.
		GameUi.addMessage(new Packet(new DataInputStream(new ByteArrayInputStream(p.data))));
		GameUi.dispatchMessages();
	}

	void writeBehind() throws InterruptedException {
		cache.startBackgroundWrite();
		// Polls every 10 ms with no time limit, so a write that never clears running hangs the
		// test.
		while (cache.running)
			Thread.sleep(10);
	}

	@Test
	public void missingSpriteIsRequestedOnceAndItsReplyIsKeptInTheRecordStore() throws Exception {
		Game.getSpriteFrames((short) 1, (short) 7);
		Game.getSpriteFrames((short) 1, (short) 7);
		// Two lookups of the same sprite give a single request, the second finding it already
		// pending.
		assertEquals("[n7.ps]", requests().toString());

		reply("n7.ps", 2, ResourceFormatsTest.ps(ResourceFormatsTest.sheet(), 1, 1, 2, 2, 1, 0));
		assertEquals(2, Game.getSpriteFrames((short) 1, (short) 7).getFrameWidth(0));

		// After the write and a memory clear, the tile can only come from the record store; the
		// second cache at 113 proves it outlives this instance.
		writeBehind();
		cache.clearMemory();
		assertNotNull(cache.getTileAt((short) 1, (short) 7));

		ResourceCache again = new ResourceCache();
		again.load();
		assertNotNull(again.getTileAt((short) 1, (short) 7));
		assertEquals(0, requests().size());
	}

	@Test
	public void bundleWaitsForItsFrameSet() throws Exception {
		assertNull(cache.getBundle("w.ctn"));
		reply("w.ctn", 1, ResourceFormatsTest.ctn(false, new int[][] { { 0, 0 } }, new int[] { 0, 0, 0, 1 }, "w.pip"));
		assertNull(cache.getBundle("w.ctn"));
		// w.ctn was asked for by getBundle, and w.pip by the ctn reply naming it.
		assertEquals("[w.ctn, w.pip]", requests().toString());

		reply("w.pip", 1, ResourceFormatsTest.sheet());
		Bundle b = cache.getBundle("w.ctn");
		assertNotNull(b);
		// The cell draws frame 0 of w.pip, the whole 4x2 sheet, at offset (0, 0).
		assertArrayEquals(new int[] { 0, 0, 4, 2 }, b.getCellBounds(0));
		assertEquals(0, requests().size());
	}

	@Test
	public void clientDataResourcesComeFromTheJarAndTheTopBarReachesTheHero() throws Exception {
		assertTrue(cache.contains("topbar.png"));
		UiAssets.unload();
		UiAssets.loadMenu();
		assertNotNull(PlayerSprite.topBarImage);
		assertSame(PlayerSprite.topBarImage, cache.getTile("topbar.png").sheet);
		assertTrue(!requests().contains("topbar.png"));
	}

	@Test
	public void undecodableRepliesAndDeletionsLeaveNothingBehind() throws Exception {
		// The length prefix says 9 PNG bytes but only 1 follows, so decoding fails and no tile is
		// kept.
		reply("n8.ps", 1, new byte[] { 0, 0, 0, 9, 1 });
		assertNull(cache.getTileAt((short) 1, (short) 8));

		reply("k.dat", 1, new byte[] { 5 });
		writeBehind();
		reply("k.dat", 2, null);
		assertNull(cache.getBytes("k.dat"));

		// deleted while still waiting for the write thread
		reply("q.dat", 1, new byte[] { 5 });
		// The delete arrives before any write thread has run for q.dat.
		reply("q.dat", 2, null);
		assertNull(cache.getBytes("q.dat"));
	}

	@Test
	public void dataArrivingInDeferredModeReplacesWhatWaitsToBeWritten() throws Exception {
		reply("k.dat", 1, new byte[] { 1 });
		cache.deferWrites = true;
		reply("k.dat", 2, new byte[] { 2 });
		assertArrayEquals(new byte[] { 2 }, cache.getBytes("k.dat"));
		writeBehind();
		cache.clearMemory();
		assertArrayEquals(new byte[] { 2 }, cache.getBytes("k.dat"));
	}

	/**
	 * Avatar 6 is the hero's, 8 another's, 0 the fallback; the script gives each sprite the bundle "1"
	 * and counts the avatars reaching it (in G10).
	 */
	@Test
	public void avatarPairsAreCompletedByBothFilesInEitherOrder() throws Exception {
		reply("w.pip", 1, ResourceFormatsTest.sheet());
		byte[] walk = ResourceFormatsTest.ctn(false, new int[][] { { 0, 0 } }, new int[] { 0, 0, 0, 1 }, "w.pip");
		byte[] male = ResourceFormatsTest.ctn(false, new int[][] { { 0, 0 } }, new int[] { 0, 0, 0, 1, 0, 0, 0, 1 }, "w.pip");
		Game.battleState = -1;
		Game.activeUnits.removeAllElements();
		Game.scriptBridge = Scene.load("game_main", GameWorldTest.MAIN).interpreter;
		Game.scriptBridge.linkModules();
		VariableStore.putObject("1", new Bundle(new ImageFrames[] { cache.getTile("w.pip") }, walk));
		Game.playerHero = new PlayerSprite((short) 0, (short) 0, false);
		Game.playerHero.avatarIndex = 6;
		CtnCache avatars = Game.avatarManager;

		// neither 6 nor the fallback yet; asked again while the male file has come and the walk file not
		assertNull(avatars.getContent(6, 0));
		reply("bmale6.ctn", 1, male);
		assertNull(avatars.getContent(6, 0));
		reply("walkA6.ctn", 1, walk);
		assertEquals(1, avatars.getContent(6, 0).getCellWidth(0));
		// Cell width is the sum of the part durations: the walk cell has one part of 1 tick, the
		// male cell two of 1 tick each, giving 2.
		assertEquals(2, avatars.loadContent(6, 0).getCellWidth(0));

		// 8 has its walk file but not its male file: once that comes, 8 reaches the script
		reply("walkA8.ctn", 1, walk);
		assertNull(avatars.loadContent(8, 0));
		// The counter is taken before the male file arrives, so exactly one more avatar reaching
		// the script is expected.
		int reached = Game.scriptBridge.globals[10];
		reply("bmale8.ctn", 1, male);
		assertEquals(reached + 1, Game.scriptBridge.globals[10]);
	}

	@Test
	public void replacingAnEntryWhenTheSlotIsFullCompactsIt() {
		MemoryCache m = new MemoryCache(1, 10, "t_mem", true, true, true);
		m.put("a", new byte[6], 0);
		m.put("b", new byte[4], 0);
		m.addHit("a");
		// a and b fill 6 + 4 = 10 bytes; storing 7 bytes under a leaves no room for b, which is
		// dropped even though only a had a hit.
		m.put("a", new byte[7], 0);
		assertEquals(7, ((byte[]) m.get("a")).length);
		assertNull(m.get("b"));
	}
}
