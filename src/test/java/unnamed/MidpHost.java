package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Starts MicroEmulator headless once per test run, with this empty MIDlet, so that lcdui screens, images and
 * record stores work in tests.
 */
public class MidpHost extends MIDlet {

	private static volatile MidpHost started;

	public static synchronized MidpHost start() throws InterruptedException {
		if (started == null) {
			System.setProperty("java.awt.headless", "true");
			Thread t = new Thread(new Runnable() {
				public void run() {
					org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
							MidpHost.class.getName() });
				}
			});
			t.setDaemon(true);
			t.start();
			for (int i = 0; i < 400 && started == null; i++)
				Thread.sleep(50);
		}
		return started;
	}

	protected void startApp() {
		started = this;
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
