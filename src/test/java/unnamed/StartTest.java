package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.tordetix.fit.iTimesMIDlet;

public class StartTest {

	@Test
	public void midletStartsHeadlessOpensTheMenuScreenAndRunsFramesThenQuits() throws Exception {
		System.setProperty("java.awt.headless", "true");
		Thread host = new Thread(new Runnable() {
			public void run() {
				org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
						iTimesMIDlet.class.getName() });
			}
		});
		host.setDaemon(true);
		host.start();
		for (int i = 0; i < 300 && Game.frameCounter < 10; i++)
			Thread.sleep(50);
		assertTrue(Game.frameCounter >= 10);
		assertTrue(ScreenLoader.isOpen("ui_gamemenu"));
		assertEquals(1, ScreenLoader.getScreenCount());
		assertTrue(UiAssets.buttonSprite != null);
		assertNull(Game.lastError);

		iTimesMIDlet.instance.quit();
		assertFalse(iTimesMIDlet.instance.started);
		long frames = Game.frameCounter;
		Thread.sleep(300);
		assertTrue(Game.frameCounter <= frames + 1);
	}
}
