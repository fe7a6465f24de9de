/*
 * Runs the real MIDlet in MicroEmulator's headless host on a daemon thread and checks its
 * lifecycle through the static Game and iTimesMIDlet.instance. Tests run in name order, so startup
 * is checked first and quit, which stops the game loop, runs last.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.tordetix.fit.iTimesMIDlet;

/** The MIDlet's life under MicroEmulator, in order: start, pause and resume, quit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

	@BeforeClass
	public static void startMidlet() throws Exception {
		// Set before the host starts, so no window is ever opened.
		System.setProperty("java.awt.headless", "true");
		Thread host = new Thread(new Runnable() {
			public void run() {
				// In-memory record stores, and the system class loader so the MIDlet and this test
				// share one copy of Game's static fields.
				org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
						iTimesMIDlet.class.getName() });
			}
		});
		host.setDaemon(true);
		host.start();
		// Waits at most 300 × 50 ms = 15 s for ten frames without failing; the first test asserts
		// the count.
		for (int i = 0; i < 300 && Game.frameCounter < 10; i++)
			Thread.sleep(50);
	}

	@Test
	public void midletStartsHeadlessOpensTheMenuScreenAndRunsFrames() throws Exception {
		assertTrue(Game.frameCounter >= 10);
		assertTrue(ScreenLoader.isOpen("ui_gamemenu"));
		assertEquals(1, ScreenLoader.getScreenCount());
		assertTrue(UiAssets.buttonSprite != null);
		assertNull(Game.lastError);
	}

	@Test
	public void pauseAndResumeReachTheScript() throws Exception {
		// exports handlePauseApp and handleResumeApp count their calls in G1 and G2
		Bridge script = Scene.load("t_life", EtfModuleBuilder.module(0, new String[0],
				new Object[] { "handlePauseApp", 0, "handleResumeApp", 1 },
				new byte[] { 12, 0, 0, 0, 1, 53, 0, 38 }, new byte[] { 12, 0, 0, 0, 2, 53, 0, 38 })).interpreter;
		script.linkModules();
		Game.scriptBridge = script;
		iTimesMIDlet.instance.pauseApp();
		assertEquals(1, script.globals[1]);
		iTimesMIDlet.instance.startApp(); // the system's call when the MIDlet comes back
		assertEquals(1, script.globals[2]);
		assertEquals(1, ScreenLoader.getScreenCount());
	}

	@Test
	public void quitEndsTheGameLoop() throws Exception {
		iTimesMIDlet.instance.quit();
		assertFalse(iTimesMIDlet.instance.started);
		long frames = Game.frameCounter;
		Thread.sleep(300);
		// Allows one frame still in progress when quit was called.
		assertTrue(Game.frameCounter <= frames + 1);
	}
}
