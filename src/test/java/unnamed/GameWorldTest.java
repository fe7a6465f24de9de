package unnamed;

import static unnamed.EtfModuleBuilder.deliver;
import static unnamed.EtfModuleBuilder.module;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tordetix.fit.iTimesMIDlet;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * The world of Game driven as the program drives it: server packets through GameUi's queue, the map
 * through TaskThread's map sync, frames through updateFrame and paint, with a hand-made game_main screen.
 */
public class GameWorldTest {

	static final int RED = 0xFF0000, BLUE = 0x0000FF;
	static final int HERO = 7;
	static Game game;

	/**
	 * game_main: start (2) shows the map under the screen (builtin 4353), lets the game run (4367) and reports
	 * the screen loaded (4368); export createGotoMapEvent(map, x, y, animate) goes to the map in tile
	 * coordinates (12302), as the real script answers a portal; BattleSprite_GetAnimate counts its calls in G10 and
	 * gives every sprite the script variable "1" (15, 4101); addMissionMsgs counts the announced tasks in G12;
	 * addTaskAsUnFinish keeps its task id, name and flag in G13-G15; BattleSprite_Create configures another player
	 * built from a packet (13312) with the owner id, map, x and y it reads (116, 117).
	 */
	static final byte[] MAIN = module(0, new String[0],
			new Object[] { "createGotoMapEvent", 6, "BattleSprite_GetAnimate", 7, "addMissionMsgs", 8,
					"addTaskAsUnFinish", 9, "BattleSprite_Create", 10 },
			new byte[] { 37 },
			new byte[] { 37 }, new byte[] { 53, 1, 39, 0x11, 0x01, 1, 0, 53, 0, 39, 0x11, 0x0F, 1, 0, 53, 1, 39, 0x11,
					0x10, 1, 0 },
			new byte[] { 37 }, new byte[] { 37 }, new byte[] { 37 },
			new byte[] { 27, 0, 0, 0, 0, 27, 0, 0, 0, 1, 27, 0, 0, 0, 2, 53, 1, 39, 0x30, 0x0E, 4, 0 },
			new byte[] { 12, 0, 0, 0, 10, 53, 1, 39, 0, 15, 1, 1, 39, 0x10, 0x05, 1, 1, 38 }, new byte[] { 12, 0, 0, 0, 12 },
			new byte[] { 27, 0, 0, 0, 0, 62, 0, 0, 0, 13, 27, 0, 0, 0, 1, 62, 0, 0, 0, 14, 27, 0, 0, 0, 2, 62, 0, 0,
					0, 15, 53, 0, 38 },
			new byte[] { 27, 0, 0, 0, 1, 20, 2, 27, 0, 0, 0, 2, 6, 35, 0, 77, 27, 0, 0, 0, 0, 53, 1, 27, 0, 0, 0, 2,
					39, 0, 116, 1, 1, 27, 0, 0, 0, 2, 39, 0, 117, 1, 1, 27, 0, 0, 0, 2, 39, 0, 117, 1, 1, 27, 0, 0, 0,
					2, 39, 0, 117, 1, 1, 67, 0, 1, 67, 0, 0, 67, 0, 0, 39, 0x34, 0x00, 12, 0, 53, 0, 38 });

	/** game_battle: export Battle_InitServer(packet) counts its calls in G1. */
	static final byte[] BATTLE = module(0, new String[0], new Object[] { "Battle_InitServer", 6 },
			new byte[] { 37 }, new byte[] { 37 }, new byte[] { 37 }, new byte[] { 37 }, new byte[] { 37 },
			new byte[] { 37 }, new byte[] { 12, 0, 0, 0, 1 });

	@Before
	public void setUp() throws Exception {
		MidpHost.start();
		if (iTimesMIDlet.instance == null)
			new iTimesMIDlet();
		if (game == null)
			game = new Game();
		// what an earlier test left: released while its screens still run
		Game.resetTeamState();
		Game.activeUnits.removeAllElements();
		Game.clearMonsters();
		Game.keyStatePrev = Game.keyStateNow = 0L;
		Game.battleState = -1;
		Game.scriptBridge = null;
		ScreenLoader.clearAll();
		Game.syncManager = new ResourceCache();
		Game.syncManager.load();
		deliver("game_main", MAIN);
		// eight one-frame animations (stand and walk, four directions) of an empty part
		ByteArrayOutputStream ctn = new ByteArrayOutputStream();
		ctn.write(new byte[] { 0, 1, 0, 8 });
		for (int i = 0; i < 8; i++)
			ctn.write(new byte[] { 1, 0, 0, 0, 1 });
		ctn.write(0);
		VariableStore.putObject("1", new Bundle(new ImageFrames[0], ctn.toByteArray()));
		deliver("game_battle", BATTLE);
		// log-in player data, as TaskThread hands it over: id, map name, -, next map, x, y, image, -, -, pet image,
		// login name, camp
		GameUi.onPlayerData(packet(8, new Integer(HERO), "home", new Integer(0), new Short((short) 17),
				new Short((short) 1), new Short((short) 2), new byte[0], new Integer(0), new Integer(0), new byte[0],
				"me", new Byte((byte) 0)));
		// the map package (packet 11), then the map sync the loading screen starts: map 17 at tile (1, 2)
		receive(packet(11, new Short((short) 17), new Short((short) 1), mapPackage(), new byte[0], "me",
				new Byte((byte) 0)));
		TaskThread.obtain(TaskThread.SYNC_STATE, "17#1#2#1#1#", null).execute();
	}

	@Test
	public void mapPackageIsLoadedIntoTilesAndDrawn() throws Exception {
		assertEquals(17, Game.currentMapId);
		assertEquals(20, Game.mapWidthTiles);
		assertEquals(21, Game.mapHeightTiles);
		assertEquals(16, Game.playerHero.posX);
		assertEquals(32, Game.playerHero.posY);

		Game.createOffscreen(); // as the main loop does once the map is live
		java.lang.reflect.Method frame = Game.class.getDeclaredMethod("buildRenderQueue");
		frame.setAccessible(true);
		for (int i = 0; i < 10; i++) // the main loop's frames that end the map's loading with its minimap
			frame.invoke(game);
		Image screen = Image.createImage(Game.screenWidth, Game.screenHeight);
		game.paint(screen.getGraphics());
		assertEquals(RED, pixel(screen, 8, 8)); // tile (0, 0)
		assertEquals(BLUE, pixel(screen, 24, 8)); // tile (1, 0)
		assertEquals(BLUE, pixel(screen, 72, 8)); // tile (4, 0), run-length coded
		assertEquals(RED, pixel(screen, 72, 40)); // tile (4, 2)
		assertEquals("the minimap of square tiles: stage.s black, half see-through", 0x7F0000, pixel(screen, Game.screenWidth - 6, 16));
	}

	@Test
	public void steppingOnThePortalOpensTheLoadingScreenForItsMap() throws Exception {
		game.updateFrame();
		assertFalse(ScreenLoader.isOpen("ui_loading"));

		Game.keyStatePrev = 3L << 6; // right, towards the portal on tile (2, 1)
		game.updateFrame();
		assertTrue(ScreenLoader.isOpen("ui_loading"));
		assertEquals(33, VariableStore.getInt("NextMapID"));
		assertEquals(3, VariableStore.getInt("NextX"));
		assertEquals(4, VariableStore.getInt("NextY"));
		assertEquals(1, VariableStore.getInt("IsMapXY"));
	}

	@Test
	public void packet80HidesAndMovesAMonster() throws Exception {
		MonsterSprite monster = monster(0x2005, true);
		receive(packet(80, new Short((short) 1), new Byte((byte) 0), new Integer(0x2005),
				new Integer(40 << 16 | 24)));
		assertFalse(monster.shown);
		assertEquals(40, monster.posX);
		assertEquals(24, monster.posY);
	}

	@Test
	public void monsterImageFromTheServerReplacesItsPlaceholder() throws Exception {
		MonsterSprite monster = monster(0x2008, false); // type 1: its map image is mi/1.ps
		Game.syncManager.store("mi/1.ps", 1, 1, ResourceFormatsTest.ps(ResourceFormatsTest.sheet(), 1, 1, 2, 2, 1, 0));
		assertSame(Game.syncManager.getTileAt((short) 3, (short) 1), monster.frames);
	}

	@Test
	public void teamIsBuiltFromPacket42AndLeftWithPacket44() throws Exception {
		receive(packet(42, new Integer(99), new Byte((byte) 3), new Integer(5), new Byte((byte) 0), "lead",
				new Integer(HERO), new Byte((byte) 1), "me", new Integer(9), new Byte((byte) 1), "third"));
		assertTrue(Game.teamMode);
		assertEquals(99, Game.teamId);
		assertEquals(5, Game.teamLeaderId);
		assertEquals(3, Game.teamMembers.size());
		assertEquals(5, ((NetPlayerSprite) Game.teamMembers.elementAt(0)).ownerId);
		game.updateFrame(); // the team follows its leader
		Game.activeUnits.removeAllElements(); // member 9 not seen on this map yet: his update puts him on it
		receive(packet(12, new Integer(9), new Short((short) 17), new Short((short) 40), new Short((short) 24)));
		assertNotNull(Game.findActiveUnit(9));
		assertSame(Game.findActiveUnit(9), Game.findTeamMember(9));

		receive(packet(44, new Integer(99), new Integer(9), new Byte((byte) 2)));
		assertEquals(2, Game.teamMembers.size());
		assertNull(Game.findTeamMember(9));
		assertTrue(Game.teamMode);

		receive(packet(44, new Integer(99), new Integer(5), new Byte((byte) 2))); // the leader leaves
		assertFalse(Game.teamMode);
		assertEquals(-1, Game.teamId);
		assertEquals(0, Game.teamMembers.size());
	}

	@Test
	public void serverBattleIsOpenedByPacket46AndClosedBy48() throws Exception {
		MonsterSprite monster = monster(0x2006, true);
		Game.enterBattle(monster.listIndex); // an aggressive monster: the server is asked (45)
		assertEquals(-1, Game.battleState);

		receive(packet(46, new Integer(1)));
		assertEquals(1, Game.battleState);
		Scene battle = ScreenLoader.findScreen("game_battle");
		assertNotNull(battle);
		assertSame(battle.interpreter, Game.battleBridge);
		assertEquals(1, battle.interpreter.globals[1]);

		receive(packet(48, new Byte((byte) 1), "over"));
		assertEquals(-1, Game.battleState);
		assertNull(Game.battleBridge);
		assertFalse(ScreenLoader.isOpen("game_battle"));
		assertFalse(monster.shown);
	}

	@Test
	public void battleWonIn108HidesTheMonsterUntilItsRespawnTime() throws Exception {
		MonsterSprite monster = monster(0x2007, false); // level 1: back after 1000 ms
		receive(packet(46, new Integer(1)));
		receive(packet(108, new Short((short) 0x2007), new Short((short) 0), new Boolean(true)));
		assertEquals(-1, Game.battleState);
		assertFalse(monster.shown);
		Game.frameDelayMs = 75; // frames of the main loop's length
		Game.frameTimeMs = 0;
		for (int i = 0; i < 13; i++)
			game.updateFrame();
		assertFalse(monster.shown);
		game.updateFrame();
		assertTrue(monster.shown);
	}

	@Test
	public void cachedMapPackageTakesEveryEntryOfTheResourcePackSentWithIt() throws Exception {
		Game.syncManager.store("17.pkgem", 1, 1, mapPackage());
		ByteArrayOutputStream map = new ByteArrayOutputStream();
		DataOutputStream m = new DataOutputStream(map);
		m.writeByte(1);
		m.writeByte(30); // a newer map_1.m: 30 x 20, no objects
		m.writeByte(20);
		m.writeUTF("new");
		m.writeShort(0);
		m.write(new byte[10]);
		ByteArrayOutputStream pack = new ByteArrayOutputStream();
		DataOutputStream p = new DataOutputStream(pack);
		p.writeShort(2);
		p.writeUTF("note.txt"); // not a task module
		p.writeShort(1);
		p.writeByte(0);
		p.writeUTF("map_1.m");
		p.writeShort(map.size());
		p.write(map.toByteArray());
		receive(packet(11, new Short((short) 17), new Short((short) 1), pack.toByteArray(), new byte[0], "me",
				new Byte((byte) 1)));
		TaskThread.obtain(TaskThread.SYNC_STATE, "17#1#2#1#1#", null).execute();
		assertEquals(30, Game.mapWidthTiles);
		assertEquals(20, Game.mapHeightTiles);
		assertNotNull(Game.getSprite("stage.p")); // the tiles still come from the cached package
	}

	@Test
	public void taskModuleOfPacket11IsTakenUnlessFinishedAndAnnouncedBelowTheBound() throws Exception {
		int[] g = Game.scriptBridge.globals;
		// the task record sent with the map: tasks below 100 are announced, task 5 is finished
		receive(packet(11, new Short((short) 17), new Short((short) 1), mapPackage(),
				new byte[] { 0, 100, 0, 1, 0, 5 }, "me", new Byte((byte) 0)));
		receive(packet(11, new Short((short) 17), new Short((short) 2), task(5, "old")));
		assertFalse(Game.taskQueue.containsTask(5, false));
		int announced = g[12];
		receive(packet(11, new Short((short) 17), new Short((short) 2), task(6, "new")));
		assertTrue(Game.taskQueue.containsTask(6, false));
		assertEquals(announced + 1, g[12]);
		receive(packet(11, new Short((short) 17), new Short((short) 2), task(200, "hidden")));
		assertTrue(Game.taskQueue.containsTask(200, false));
		assertEquals(announced + 1, g[12]);
	}

	@Test
	public void tasksOfTheMapPackageNotFinishedReachTheScript() throws Exception {
		int[] g = Game.scriptBridge.globals;
		// tasks below 100 are accepted, task 5 is finished
		receive(packet(11, new Short((short) 17), new Short((short) 1),
				mapPackage(1, new String[] { "6.etf", "5.etf" }, new byte[][] { task(6, "held"), task(5, "done") }),
				new byte[] { 0, 100, 0, 1, 0, 5 }, "me", new Byte((byte) 0)));
		assertTrue(Game.taskQueue.containsTask(5, false));
		assertEquals(6, g[13]);
		assertEquals("held", Game.scriptBridge.deref(g[14]));
		assertEquals("accepted", 1, g[15]);
	}

	@Test
	public void packet12PutsAnotherPlayerOnTheMapUntilHeIsOnAnother() throws Exception {
		receive(packet(12, new Integer(9), new Short((short) 17), new Short((short) 40), new Short((short) 24)));
		NetPlayerSprite other = Game.findActiveUnit(9);
		assertEquals(40, other.posX);
		assertEquals(24, other.posY);
		receive(packet(12, new Integer(9), new Short((short) 33), new Short((short) 40), new Short((short) 24)));
		assertNull(Game.findActiveUnit(9));
		receive(packet(12, new Integer(HERO), new Short((short) 17), new Short((short) 40), new Short((short) 24)));
		assertEquals(0, Game.activeUnits.size());
	}

	@Test
	public void attachcommonOfTheMapPackageFillsTheAvatarSlotsAndReloadsTheHero() throws Exception {
		int[] g = Game.scriptBridge.globals;
		int asked = g[10];
		byte[][] files = { ResourceFormatsTest.png(1, 1, ResourceFormatsTest.R),
				ResourceFormatsTest.ctn(false, new int[][] { { 0, 0 } }, new int[] { 0, 0, 0, 1 }, "attachcommon.pip") };
		receive(packet(11, new Short((short) 17), new Short((short) 1),
				mapPackage(1, new String[] { "attachcommon.pip", "attachcommon.ctn" }, files), new byte[0], "me",
				new Byte((byte) 0)));
		assertTrue(Game.avatarManager.isInitialized());
		assertNotNull(Game.avatarManager.getContent(0, 0));
		assertEquals("once for each slot, once as the package ends", asked + 3, g[10]);

		receive(packet(11, new Short((short) 17), new Short((short) 1), mapPackage(), new byte[0], "me",
				new Byte((byte) 0)));
		assertFalse(Game.avatarManager.isInitialized());
	}

	/** A task module: an ETF file whose formatVersion is the task id, with one empty term. */
	static byte[] task(int id, String name) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(0x45544600);
		out.writeShort(0);
		out.writeShort(id);
		out.writeInt(0);
		out.writeShort(0);
		out.writeShort(0);
		out.writeShort(0);
		out.writeByte(name.length());
		out.writeChars(name);
		out.writeByte(0);
		out.writeShort(0);
		out.writeShort(0x4354);
		out.writeShort(1);
		out.writeShort(6);
		out.writeInt(1);
		out.writeShort(0);
		return bytes.toByteArray();
	}

	/** A monster the map script would create and add (builtins 13824, 13835, 13830). */
	static MonsterSprite monster(int id, boolean aggressive) {
		MonsterSprite monster = MonsterSprite.createTemplate();
		monster.load(id, (short) 1, aggressive, false, true, (short) 1, (byte) 3, (byte) 1, (byte) 0, (byte) 0, 0,
				new short[0], new byte[0], new short[0]);
		Game.addMonster(monster);
		return monster;
	}

	/** A packet from the server, through GameUi's queue: offered to the screens, then to the Java handlers. */
	static void receive(Packet packet) {
		GameUi.addMessage(packet);
		GameUi.dispatchMessages();
	}

	static Packet packet(int type, Object... fields) throws Exception {
		Packet out = new Packet((byte) type);
		for (Object f : fields) {
			if (f instanceof Integer)
				out.writeInt((Integer) f);
			else if (f instanceof Short)
				out.writeShort((Short) f);
			else if (f instanceof Byte)
				out.writeByte((Byte) f);
			else if (f instanceof Boolean)
				out.writeBoolean((Boolean) f);
			else if (f instanceof String)
				out.writeString((String) f);
			else
				out.writeBytes((byte[]) f);
		}
		out.finish();
		return new Packet(new DataInputStream(new ByteArrayInputStream(out.data)));
	}

	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	/**
	 * "RPG" package of map group 1, server 1 (map 17): map_1.m, a 20 x 21 stage map of two 16 x 16 tiles (0 red,
	 * 1 blue) with one portal on tile (2, 1) to map 33, tile (3, 4); stage.p + stage.s its tile sheet.
	 */
	static byte[] mapPackage() throws IOException {
		ByteArrayOutputStream map = new ByteArrayOutputStream();
		DataOutputStream m = new DataOutputStream(map);
		m.writeByte(1);
		m.writeByte(20);
		m.writeByte(21);
		m.writeUTF("test");
		// row 0: 0 1 0 1, then 16 x 1; rows 1-20: 20 x 0 (a value v from 208 up repeats the next byte v - 205 times)
		ByteArrayOutputStream tiles = new ByteArrayOutputStream();
		tiles.write(new byte[] { 0, 1, 0, 1, (byte) 221, 1 });
		for (int row = 1; row < 21; row++)
			tiles.write(new byte[] { (byte) 225, 0 });
		m.writeShort(tiles.size());
		m.write(tiles.toByteArray());
		m.writeShort(0); // decorations
		m.writeShort(0); // monsters
		m.writeShort(0); // NPCs
		m.writeShort(0); // resource points
		m.writeByte(1); // portals
		m.writeByte(2);
		m.writeByte(1);
		m.writeShort(33);
		m.writeByte(3);
		m.writeByte(4);
		m.writeUTF("door");
		m.writeByte(0); // free area

		BufferedImage sheet = new BufferedImage(32, 16, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 32; x++)
			for (int y = 0; y < 16; y++)
				sheet.setRGB(x, y, x < 16 ? RED : BLUE);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(sheet, "png", png);
		byte[] frames = { 1, 2, 16, 16, 0, 0, 1, 0 }; // grid frames 16 x 16: cell 0, cell 1

		String[] names = { "map_1.m", "stage.p", "stage.s" };
		byte[][] files = { map.toByteArray(), png.toByteArray(), frames };
		return mapPackage(1, names, files);
	}

	/** A map package ("RPG") holding the files, for a map of that group on server 1. */
	static byte[] mapPackage(int mapGroup, String[] names, byte[][] files) throws IOException {
		ResourceFormatsTest.Out b = new ResourceFormatsTest.Out();
		b.writeShort(0);
		b.writeShort(mapGroup);
		b.writeUTF("");
		b.write(new byte[] { 0, 1, 0, 0, 0, 0 }); // server 1
		b.writeShort(names.length);
		for (String name : names)
			b.writeUTF(name);
		for (byte[] file : files) {
			b.writeShort(file.length);
			b.write(file);
		}
		byte[] body = b.bytes();
		ResourceFormatsTest.Out p = new ResourceFormatsTest.Out();
		p.write(new byte[] { 'R', 'P', 'G', 0 });
		p.writeInt(12 + body.length);
		p.writeInt(0);
		p.write(body);
		return p.bytes();
	}
}
