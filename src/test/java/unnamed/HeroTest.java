package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.tordetix.fit.iTimesMIDlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The hero made from the log-in player data, walked by the keys up to a blocking tile on a map the
 * server sent, and a monster it touches starting the battle against that monster; the map's NPCs and
 * monsters around it.
 */
public class HeroTest {

	static Game game;

	/** The server's packets as the client reads them. */
	static Packet received(Packet p) throws Exception {
		p.finish();
		return new Packet(new DataInputStream(new ByteArrayInputStream(p.data)));
	}

	/** Map 1: 6 x 4 tiles of 16 px, tile 1 (blocking, transform bit 0x80) at column 4 of row 2; no objects. */
	static byte[] mapPackage() throws Exception {
		ResourceFormatsTest.Out frames = new ResourceFormatsTest.Out();
		frames.write(new byte[] { 1, 2, 16, 16, 0, 0, 1, (byte) 0x80 });
		ResourceFormatsTest.Out map = new ResourceFormatsTest.Out();
		map.write(new byte[] { 1, 6, 4 });
		map.writeUTF("field");
		map.writeShort(24);
		for (int i = 0; i < 24; i++)
			map.writeByte(i == 2 * 6 + 4 ? 1 : 0);
		map.write(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }); // no decorations, monsters, NPCs, gates, objects
		String[] keys = { "stage.p", "stage.s", "map_1.m" };
		byte[][] files = { ResourceFormatsTest.png(32, 16, new int[32 * 16]), frames.bytes(), map.bytes() };
		return GameWorldTest.mapPackage(0, keys, files); // map group 0, server 1: map id 1
	}

	/** One turn of the game loop, as Game.run drives it. */
	static void frame() {
		Game.keyStatePrev = Game.keyStateNow;
		Game.keyStateNow &= 0xaaaaaaaaaaaaaaaaL;
		game.updateFrame();
	}

	@Before
	public void setUp() throws Exception {
		MidpHost.start();
		if (iTimesMIDlet.instance == null)
			new iTimesMIDlet();
		ScreenLoader.clearAll();
		Game.scriptBridge = null;
		Game.battleState = -1;
		Game.playerHero = null;
		game = new Game();

		// packet 8, handed to GameUi by the loading screen: id 77, next position (40, 50) in pixels
		Packet login = new Packet((byte) 8);
		login.writeInt(77);
		login.writeString("field");
		login.writeInt(0);
		login.writeShort((short) 1);
		login.writeShort((short) 40);
		login.writeShort((short) 50);
		login.writeBytes(new byte[0]);
		login.writeInt(0);
		login.writeInt(0);
		login.writeBytes(new byte[0]);
		login.writeString("hero");
		login.writeByte((byte) 0);
		GameUi.onPlayerData(received(login));

		// packet 11 (kind 1) brings the map package; the loading screen then enters map 1 at tile (1, 3)
		Packet pkg = new Packet((byte) 11);
		pkg.writeShort((short) 1);
		pkg.writeShort((short) 1);
		pkg.writeBytes(mapPackage());
		pkg.writeBytes(new byte[] { 0, 0, 0, 0 });
		pkg.writeString("hero");
		pkg.writeByte((byte) 0);
		Game.handlePacket(received(pkg));
		Game.changeMapData((short) 1, (short) 1, (short) 3, true);
		// the screen scripts let the world run (builtin 4367 0)
		ScreenLoader.findScreen("ui_gamemenu").running = false;
		ScreenLoader.findScreen("game_main").running = false;
	}

	/** Leaves no sprites behind whose release needs this test's script bridge. */
	@After
	public void tearDown() {
		Game.clearMonsters();
		Game.playerHero = null;
		Game.scriptBridge = null;
		Game.battleState = -1;
		Game.keyStateNow = Game.keyStatePrev = 0;
		GameUi.mapLoaded = false;
		ScreenLoader.clearAll();
	}

	@Test
	public void heroFromPlayerDataWalksByKeysUntilABlockingTile() throws Exception {
		PlayerSprite hero = Game.playerHero;
		assertNotNull(hero);
		assertEquals(77, hero.playerId);
		assertEquals(16, hero.posX);
		assertEquals(48, hero.posY);

		game.keyPressed(game.getKeyCode(Canvas.RIGHT));
		frame();
		assertEquals(21, hero.posX);
		assertEquals(3, hero.direction);
		for (int i = 0; i < 10; i++)
			frame();
		// its box (one tile above the feet) stops flush against the blocking tile at x 64
		assertEquals(48, hero.posX);
		assertEquals(48, hero.posY);
		assertEquals(1, hero.flags);

		game.keyReleased(game.getKeyCode(Canvas.RIGHT));
		frame();
		frame();
		assertEquals(0, hero.flags);
		game.keyPressed(game.getKeyCode(Canvas.UP));
		frame();
		assertEquals(43, hero.posY);
		assertEquals(48, hero.posX);
	}

	@Test
	public void doubleTappedKeyWalksOnUntilTheNextPress() throws Exception {
		PlayerSprite hero = Game.playerHero;
		int right = game.getKeyCode(Canvas.RIGHT);
		game.keyPressed(right);
		frame();
		game.keyReleased(right);
		game.keyPressed(right);
		frame();
		game.keyReleased(right);
		frame();
		frame();
		assertEquals("walks on with the key up", 36, hero.posX);
		game.keyPressed(game.getKeyCode(Canvas.DOWN));
		game.keyReleased(game.getKeyCode(Canvas.DOWN));
		frame();
		frame();
		frame();
		assertEquals(0, hero.flags);
		assertEquals(36, hero.posX);
	}

	@Test
	public void scriptPathIsWalkedThroughTilesThenTheHeroStands() throws Exception {
		PlayerSprite hero = Game.playerHero;
		// builtin 12561: a grid step for the hero, which then walks in state 5
		hero.moveByGrid((byte) 5, (byte) 3);
		hero.setState((byte) 5);
		for (int i = 0; i < 20; i++)
			frame();
		assertEquals(80, hero.posX);
		assertEquals(48, hero.posY);
		assertEquals(null, hero.path);
		assertEquals(0, hero.flags);
	}

	@Test
	public void npcHitBoxLiesOnItsDrawnFrame() throws Exception {
		// NPC on tile (2, 1), drawn from the tile's bottom: a 16 x 32 frame whose hit box is its lower half
		NpcSprite npc = new NpcSprite(null);
		npc.configure(9, (short) 16, (byte) 2, (byte) 1, (short) 0, (byte) 0, true, true, false, null);
		npc.setFrames(ImageFrames.fromImageAndData(ResourceFormatsTest.png(16, 32, new int[16 * 32]),
				new byte[] { 2, 1, 0, 0, 16, 32, 0, 1, 0, 16, 16, 16 }));
		// the box (32, 16, 16, 16) widened by 5 px on each side
		assertArrayEquals(new int[] { 27, 11, 26, 26 }, Game.getNpcHitBox(npc));
	}

	@Test
	public void monsterThatLosesTheHeroWalksBackToItsSpot() throws Exception {
		// on tile (3, 2), 16 px wide, in tiles 2-5: sight 48 px, reach 8 px
		MonsterSprite m = new MonsterSprite(null);
		Game.addMonster(m);
		m.load(500, (short) 3, false, false, true, (short) 1, (byte) 3, (byte) 2, (byte) 0, (byte) (6 << 3 | 1),
				0x02000404, new short[0], new byte[0], new short[0]);
		m.setFrames(ImageFrames.readFrames(Image.createImage(16, 16), null));
		Game.playerHero.graceTimer = -1;
		Game.playerHero.posX = 32;
		Game.playerHero.posY = 48;
		frame();
		assertEquals("chases", 1, m.aiState);
		Game.playerHero.posX = 16; // out of its tiles
		for (int i = 0; i < 15; i++)
			frame();
		assertEquals(0, m.aiState);
		assertEquals(48, m.posX);
		assertEquals(48, m.posY);
	}

	/** A battle screen whose Battle_InitLocal(index, id) keeps its arguments in globals 1 and 2. */
	static byte[] battleScreen() throws Exception {
		byte[][] code = new byte[7][];
		for (int i = 0; i < 6; i++)
			code[i] = new byte[] { 12, 0, 0, 0, 0 };
		code[6] = new byte[] { 27, 0, 0, 0, 0, 62, 0, 0, 0, 1, 27, 0, 0, 0, 1, 62, 0, 0, 0, 2 };
		return EtfModuleBuilder.module(0, new String[0], new Object[] { "Battle_InitLocal", 6 }, code);
	}

	@Test
	public void monsterTouchedByTheHeroStartsTheBattleAgainstIt() throws Exception {
		Game.syncManager.store("game_battle_" + ScreenLoader.appTag + ".etf.gz", 1, 1,
				EtfModuleBuilder.gzip(battleScreen()));
		// two monsters as the map scripts load them (builtin 13835): sight 32 px, reach 16 px
		for (int i = 0; i < 2; i++) {
			MonsterSprite m = new MonsterSprite(null);
			Game.addMonster(m);
			m.load(500 + i, (short) 3, false, false, true, (short) 1, (byte) (i == 0 ? 5 : 2), (byte) 2, (byte) 0,
					(byte) (4 << 3 | 2), 0, new short[0], new byte[0], new short[0]);
		}
		MonsterSprite near = Game.getMonster(1);
		Game.playerHero.graceTimer = -1; // the grace time after the map load is over
		Game.playerHero.posX = 16;
		Game.playerHero.posY = 48;
		frame();

		assertEquals(1, Game.battleState);
		assertEquals(1, Game.battleMonsterIndex);
		int[] g = ScreenLoader.findScreen("game_battle").interpreter.globals;
		assertEquals(1, g[1]);
		assertEquals(501, g[2]);
		assertEquals("the monster is back on its spot", 32, near.posX);
	}
}
