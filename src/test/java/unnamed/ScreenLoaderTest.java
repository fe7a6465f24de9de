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

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

/**
 * Hand-made screen modules run by Bridge as the game drives them through ScreenLoader and Scene, and
 * the screen stack. Each lifecycle function n counts its runs in global n.
 */
public class ScreenLoaderTest {

	/** ++G[n] */
	static byte[] count(int n) {
		return new byte[] { 12, 0, 0, 0, (byte) n };
	}

	/** Functions 0-5, 3 being update: 0 counts the packet and marks it handled (builtins 137, 138). */
	static byte[] screen(byte[] update, Object[] exports, byte[]... more) {
		byte[][] code = new byte[6 + more.length][];
		code[0] = new byte[] { 12, 0, 0, 0, 0, 39, 0, (byte) 137, 0, 1, 53, 1, 39, 0, (byte) 138, 2, 0 };
		for (int i = 1; i < 6; i++)
			code[i] = count(i);
		code[3] = update;
		System.arraycopy(more, 0, code, 6, more.length);
		return module(0, new String[] { "t_lib" }, exports, code);
	}

	/** ++G3, and the first time (G9) the given code, which yields (8193) and puts the resume value in G6. */
	static byte[] once(byte[] code) {
		byte[] update = new byte[18 + code.length];
		System.arraycopy(new byte[] { 12, 0, 0, 0, 3, 61, 0, 0, 0, 9, 34, 0, (byte) update.length, 12, 0, 0, 0, 9 },
				0, update, 0, 18);
		System.arraycopy(code, 0, update, 18, code.length);
		return update;
	}

	/** Update opens a yes/no menu (builtin 4355, kind 4, linked), yields, then stores the choice (4361) in G7. */
	static final byte[] SCREEN = screen(once(new byte[] { 53, 0, 53, 0, 53, 0, 53, 0, 53, 4, 53, 1, 53, 0, 53, 0,
			39, 17, 3, 8, 0, 39, 32, 1, 0, 1, 62, 0, 0, 0, 6, 39, 17, 9, 0, 1, 62, 0, 0, 0, 7 }), new Object[0]);

	/** A library exporting createGotoMapEvent(a, b, c, d): G8 = a + b + c + d, returned. */
	static final byte[] LIB = module(1, new String[0], new Object[] { "createGotoMapEvent", 0 },
			new byte[] { 27, 0, 0, 0, 0, 27, 0, 0, 0, 1, 1, 27, 0, 0, 0, 2, 1, 27, 0, 0, 0, 3, 1,
					29, 0, 62, 0, 0, 0, 8, 38 });

	@Before
	public void setUp() throws Exception {
		MidpHost.start();
		if (iTimesMIDlet.instance == null)
			new iTimesMIDlet(); // the game reads its properties (GameUi)
		Game.syncManager = new ResourceCache();
		Game.scriptBridge = null;
		Game.screenWidth = 240;
		Game.screenHeight = 320;
		ScreenLoader.clearAll();
		deliver("t_lib", LIB);
		deliver("t_main", SCREEN);
	}

	@Test
	public void screenRunsItsScriptAsTheGameDrivesIt() throws Exception {
		ScreenLoader.openScreen("t_main", true);
		Scene scene = ScreenLoader.findScreen("t_main");
		int[] g = scene.interpreter.globals;
		assertEquals("start", 1, g[2]);

		ScreenLoader.updateScreens(); // asks yes/no and yields
		ScreenLoader.drawScreens(Image.createImage(240, 320).getGraphics());
		ScreenLoader.updateScreens(); // still waiting for the answer
		assertEquals("update", 1, g[3]);
		assertEquals("paint", 1, g[4]);
		assertEquals(0, g[6]);

		Game.keyStatePrev = 3L << 40; // '9': the second choice
		ScreenLoader.updateScreens();
		assertEquals("resumed with the menu's outcome", 1, g[6]);
		assertEquals("choice", 1, g[7]);
		assertEquals("the yielded run continued", 1, g[3]);
		ScreenLoader.updateScreens();
		assertEquals("then fresh runs again", 2, g[3]);

		// The export lives in the imported library and runs on the screen's stack and globals.
		EventSender.sendGotoMap((short) 1, (short) 2, (short) 3, true);
		assertEquals(7, g[8]);
	}

	/**
	 * Update opens a stateful dialog (builtin 4358) on "12345" (15: int to String); DrawMessageTips puts the
	 * length of the lines it gets (193) in G11.
	 */
	static final byte[] DIALOG = screen(once(new byte[] { 51, 0, 0, 48, 57, 39, 0, 15, 1, 1, 53, 1, 53, 0, 53, 1,
			39, 17, 6, 4, 0, 39, 32, 1, 0, 1, 62, 0, 0, 0, 6 }), new Object[] { "DrawMessageTips", 6 },
			new byte[] { 27, 0, 0, 0, 1, 39, 0, (byte) 193, 1, 1, 62, 0, 0, 0, 11 });

	@Test
	public void scrollingDialogResumesTheScript() throws Exception {
		deliver("t_dialog", DIALOG);
		ScreenLoader.openScreen("t_dialog", true);
		Scene scene = ScreenLoader.findScreen("t_dialog");
		int[] g = scene.interpreter.globals;
		ScreenLoader.updateScreens();
		ScreenLoader.drawScreens(Image.createImage(240, 320).getGraphics());
		assertEquals("the dialog has the script draw its lines", 1, g[11]);

		Game.keyStatePrev = 3L << 8; // FIRE
		ScreenLoader.updateScreens();
		assertNull(scene.dialog);
		assertEquals(1, g[6]);
	}

	@Test
	public void multiPageDialogShowsEachPageBeforeItCloses() throws Exception {
		// the dialog above, its "12345" wrapped two digits a line, one line a page
		Game.screenWidth = (short) (10 + 2 * GameUi.font.charWidth('0'));
		Game.screenHeight = (short) (2 * GameUi.fontHeight);
		deliver("t_dialog", DIALOG);
		ScreenLoader.openScreen("t_dialog", true);
		Scene scene = ScreenLoader.findScreen("t_dialog");
		ScreenLoader.updateScreens();
		for (int page = 2; page <= 3; page++) {
			Game.keyStatePrev = 3L << 8; // FIRE
			ScreenLoader.updateScreens();
			assertNotNull("shows page " + page, scene.dialog);
		}
		Game.keyStatePrev = 3L << 8;
		ScreenLoader.updateScreens();
		assertNull(scene.dialog);
		assertEquals(1, scene.interpreter.globals[6]);
	}

	@Test
	public void textFormResumesTheScript() throws Exception {
		// Update builds a form (builtin 97, kept in G10) with a text field (98) and a command (99), shows it
		// (100), yields, then puts the field's text (101) in G11.
		deliver("t_form", screen(once(new byte[] { 53, 0, 39, 0, 97, 1, 1, 62, 0, 0, 0, 10,
				61, 0, 0, 0, 10, 53, 0, 53, 0, 53, 10, 53, 0, 39, 0, 98, 5, 0,
				61, 0, 0, 0, 10, 53, 1, 39, 0, 15, 1, 1, 53, 4, 53, 1, 39, 0, 99, 4, 0,
				61, 0, 0, 0, 10, 39, 0, 100, 1, 0, 39, 32, 1, 0, 1, 62, 0, 0, 0, 6,
				61, 0, 0, 0, 10, 53, 0, 39, 0, 101, 2, 1, 62, 0, 0, 0, 11 }), new Object[0]));
		Game.display = Display.getDisplay(MidpHost.start());
		ScreenLoader.openScreen("t_form", true);
		Bridge bridge = ScreenLoader.getTopModule();
		ScreenLoader.updateScreens();
		Form form = (Form) bridge.deref(bridge.globals[10]);
		((TextField) form.get(0)).setString("hello");
		ScreenLoader.updateScreens();
		assertEquals("waits for a command", 0, bridge.globals[6]);

		bridge.commandAction(new Command("1", Command.OK, 1), form);
		ScreenLoader.updateScreens();
		assertEquals(1, bridge.globals[6]);
		assertEquals("hello", bridge.deref(bridge.globals[11]));
	}

	@Test
	public void screenTheServerDoesNotHaveIsNoLongerAwaited() throws Exception {
		ScreenLoader.openScreen("t_absent", true);
		assertFalse(ScreenLoader.allScreensReady());
		Game.syncManager.store("t_absent_" + ScreenLoader.appTag + ".etf.gz", 0, 0, null); // its absence (-86)
		assertTrue(ScreenLoader.allScreensReady());
		assertFalse(ScreenLoader.hasPendingWork());
	}

	/** Builtin 15 on the number: its decimal String, the script's way to a name here. */
	static byte[] name(int number) {
		return new byte[] { 51, 0, 0, (byte) (number >> 8), (byte) number, 39, 0, 15, 1, 1 };
	}

	static byte[] join(byte[]... parts) {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		for (byte[] part : parts)
			out.write(part, 0, part.length);
		return out.toByteArray();
	}

	@Test
	public void screenOpenedByAScriptPausesItsOpenerOnceThatScriptHasReturned() throws Exception {
		deliver("12345", SCREEN);
		// update opens the cached screen "12345" on top (builtin 4362)
		deliver("t_opener", screen(once(join(name(12345), new byte[] { 53, 1, 39, 0x11, 0x0A, 2, 0 })),
				new Object[0]));
		ScreenLoader.openScreen("t_opener", true);
		int[] g = ScreenLoader.findScreen("t_opener").interpreter.globals;
		ScreenLoader.updateScreens();
		assertSame(ScreenLoader.findScreen("12345").interpreter, ScreenLoader.getTopModule());
		ScreenLoader.updateScreens();
		assertEquals("opener paused", 1, g[1]);
	}

	@Test
	public void scriptSavesAndLoadsRecordStoresAndVariables() throws Exception {
		// save: G10 = new byte[3] with [1] = 42, written to store "77" (225, result in G11); variables "77" = 5
		// (4097), "78" = the array (4102), "79" = "77" (4098)
		byte[] save = join(new byte[] { 53, 3, 56, 1, 62, 0, 0, 0, 10, 53, 42, 61, 0, 0, 0, 10, 53, 1, 55 },
				name(77), new byte[] { 61, 0, 0, 0, 10, 39, 0, (byte) 225, 2, 1, 62, 0, 0, 0, 11 },
				name(77), new byte[] { 53, 5, 39, 0x10, 0x01, 2, 0 },
				name(78), new byte[] { 61, 0, 0, 0, 10, 39, 0x10, 0x06, 2, 0 },
				name(79), name(77), new byte[] { 39, 0x10, 0x02, 2, 0, 53, 0, 38 });
		// load: store "77" [1] (224) in G12, variable "77" (4099) in G13, "78" [1] (4101) in G14, "79" (4100) in
		// G7; then "77" removed (4096) and read again in G6, the store deleted (226) and read again in G15
		byte[] load = join(name(77), new byte[] { 39, 0, (byte) 224, 1, 1, 53, 1, 54, 62, 0, 0, 0, 12 },
				name(77), new byte[] { 39, 0x10, 0x03, 1, 1, 62, 0, 0, 0, 13 },
				name(78), new byte[] { 39, 0x10, 0x05, 1, 1, 53, 1, 54, 62, 0, 0, 0, 14 },
				name(79), new byte[] { 39, 0x10, 0x04, 1, 1, 62, 0, 0, 0, 7 },
				name(77), new byte[] { 39, 0x10, 0x00, 1, 0 },
				name(77), new byte[] { 39, 0x10, 0x03, 1, 1, 62, 0, 0, 0, 6 },
				name(77), new byte[] { 39, 0, (byte) 226, 1, 0 },
				name(77), new byte[] { 39, 0, (byte) 224, 1, 1, 62, 0, 0, 0, 15, 53, 0, 38 });
		deliver("t_save", screen(count(3), new Object[] { "save", 6, "load", 7 }, save, load));
		ScreenLoader.openScreen("t_save", true);
		Bridge script = ScreenLoader.getTopModule();
		int[] g = script.globals;
		g[6] = g[15] = -1;
		script.invokeExport("save", new int[0]);
		assertEquals("written", 1, g[11]);
		script.invokeExport("load", new int[0]);
		assertEquals(42, g[12]);
		assertEquals(5, g[13]);
		assertEquals(42, g[14]);
		assertEquals("77", script.deref(g[7]));
		assertEquals("removed", 0, g[6]);
		assertEquals("deleted", 0, g[15]);
	}

	@Test
	public void releasedElementLeavesItsArrayInPlace() throws Exception {
		// G10 = new Object[2]; release (op 57) the handle of its element 0; G11 = new int[1]
		deliver("t_release", screen(count(3), new Object[] { "run", 6 }, new byte[] { 53, 2, 56, 4, 62, 0, 0, 0, 10,
				61, 0, 0, 0, 10, 40, 0, 57, 53, 1, 56, 3, 62, 0, 0, 0, 11, 53, 0, 38 }));
		ScreenLoader.openScreen("t_release", true);
		Bridge script = ScreenLoader.getTopModule();
		script.invokeExport("run", new int[0]);
		assertTrue("slot not reused", (script.globals[10] & 0xffff) != (script.globals[11] & 0xffff));
		assertEquals(2, ((Object[]) script.deref(script.globals[10])).length);
	}

	@Test
	public void screenStack() throws Exception {
		ScreenLoader.openScreen("t_main", true);
		ScreenLoader.openScreen("t_late", true); // not cached: requested, opens when it arrives
		assertFalse(ScreenLoader.isOpen("t_late"));
		assertTrue(ScreenLoader.hasPendingWork());
		deliver("t_late", SCREEN);
		Scene bottom = ScreenLoader.findScreen("t_main");
		Scene top = ScreenLoader.findScreen("t_late");
		int[] low = bottom.interpreter.globals;
		int[] high = top.interpreter.globals;
		assertEquals("covered screen paused", 1, low[1]);
		assertSame(top.interpreter, ScreenLoader.getTopModule());

		Packet packet = new Packet((byte) 5);
		Game.netPacket = packet;
		ScreenLoader.dispatchEvent(packet);
		assertTrue(packet.handled);
		assertEquals("top screen handles it", 1, high[0]);
		assertEquals("no lower screen sees a handled packet", 0, low[0]);

		ScreenLoader.openScreen("t_main", false); // a second one, under the top
		assertSame(top.interpreter, ScreenLoader.getTopModule());
		assertEquals(3, ScreenLoader.getScreenCount());
		Scene under = ScreenLoader.findScreen("t_main");
		ScreenLoader.bringToFront(under);
		assertSame(under.interpreter, ScreenLoader.getTopModule());
		assertEquals(1, high[1]);

		ScreenLoader.closeScreensAbove(bottom, 1);
		assertEquals(1, ScreenLoader.getScreenCount());
		assertSame(bottom, ScreenLoader.findScreen("t_main"));
		ScreenLoader.updateScreens();
		assertEquals("closed screens disposed", 1, high[5]);
		assertNull(top.interpreter);
		assertEquals(1, low[3]);
	}
}
