/*
 * Exercises the client's networking end to end against a local server started once per class on a
 * free loopback port, which serves a script screen whose module bytes are written into a temporary
 * folder. Each test resets the variable store, screens, cache and message queue. Instead of the
 * game loop, pump ticks the active connection and dispatches messages until a condition holds.
 * After each test the connection is closed so the next opens afresh. Some tests run their own
 * one-shot loopback sockets to inspect raw HTTP bodies or to serve a background fetch.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.tordetix.fit.iTimesMIDlet;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import server.StandInServer;

/**
 * The client's connections against the stand-in server on loopback. The script screen "t_net" is
 * itself a resource the client asks the server for (-86); its export "ping" builds and sends a packet 90, and its
 * function 0, which every received packet reaches first, keeps the packet's type in G1 and its tag in G2.
 */
public class NetworkTest {

	/**
	 * The same name is used to write the server's file and to look up the delivered bytes in the
	 * cache, so both sides must agree on it.
	 */
	static final String KEY = "t_net_" + ScreenLoader.appTag + ".etf.gz";
	static StandInServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		MidpHost.start();
		if (iTimesMIDlet.instance == null)
			new iTimesMIDlet();
		// A unique temporary file name is taken, deleted and recreated as a directory.
		File folder = File.createTempFile("resources", "");
		folder.delete();
		folder.mkdir();
		byte[][] code = new byte[7][];
		code[0] = new byte[] { 39, 0, (byte) 137, 0, 1, 29, 0, 39, 0, 114, 1, 1, 62, 0, 0, 0, 1, 39, 0, (byte) 140, 1,
				1, 62, 0, 0, 0, 2, 37 };
		for (int i = 1; i < 6; i++)
			code[i] = new byte[] { 37 };
		// returns send(new Packet(90) with int 0), the request tag
		code[6] = new byte[] { 53, 90, 39, 0, 113, 1, 1, 29, 0, 53, 0, 39, 0, 121, 2, 0, 39, 0, (byte) 136, 1, 1, 38 };
		FileOutputStream out = new FileOutputStream(new File(folder, KEY));
		out.write(EtfModuleBuilder.gzip(EtfModuleBuilder.module(0, new String[0], new Object[] { "ping", 6 }, code)));
		out.close();
		// Port 0 lets the system pick a free port, which tests read back through server.port().
		server = new StandInServer(0, folder);
		server.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.close();
	}

	@Before
	public void setUp() throws Exception {
		VariableStore.putInt("httpproxy", 1); // direct, never the operator's proxy
		ScreenLoader.clearAll();
		// A new, emptied cache means openScreen finds no local copy of "t_net" and must request it
		// from the server.
		Game.syncManager = new ResourceCache();
		Game.syncManager.clearDb();
		Game.scriptBridge = null;
		GameUi.messages.removeAllElements();
		GameUi.serverTime = 0;
	}

	@After
	public void tearDown() {
		GameUi.closeConnection();
	}

	interface Condition {
		boolean holds();
	}

	/** The game loop's network part (Game.updateFrame), until the condition holds. */
	static void pump(Condition condition) throws Exception {
		// 400 rounds of 25 ms allow about 10 s; if the condition still fails, the assertion below
		// fails the test.
		for (int i = 0; i < 400 && !condition.holds(); i++) {
			// The connection is null until the open-URL task has finished on its own thread.
			if (GameUi.activeConnection != null)
				GameUi.activeConnection.tick();
			GameUi.dispatchMessages();
			Thread.sleep(25);
		}
		assertTrue(condition.holds());
	}

	void exchange(String url) throws Exception {
		// The task only runs once woken.
		TaskThread task = TaskThread.obtain(TaskThread.OPEN_URL, url, null);
		task.wake();
		pump(new Condition() {
			public boolean holds() {
				return GameUi.activeConnection != null;
			}
		});

		ScreenLoader.openScreen("t_net", true); // not cached: requested from the server
		pump(new Condition() {
			public boolean holds() {
				return ScreenLoader.findScreen("t_net") != null;
			}
		});
		assertNotNull("delivered into the cache", Game.syncManager.getBytes(KEY));

		Bridge script = ScreenLoader.findScreen("t_net").interpreter;
		final int[] g = script.globals;
		// The returned tag is the one function 0 later stores in G2 when the reply arrives, so
		// waiting for g[2] == tag matches the reply to this request.
		final int tag = script.invokeExport("ping", new int[0]);
		assertTrue(tag > 0);
		pump(new Condition() {
			public boolean holds() {
				return g[2] == tag;
			}
		});
		assertEquals("the script saw the reply", 90, g[1]);
		// Server time is in seconds; 60 s of slack allows for clock skew and test delay.
		long now = System.currentTimeMillis() / 1000L;
		assertTrue("GameUi's handler took the server time", Math.abs(now - GameUi.serverTime) < 60);
	}

	@Test
	public void packetAndReplyOverTheSocket() throws Exception {
		exchange("socket://127.0.0.1:" + server.port());
	}

	@Test
	public void packetAndReplyOverHttp() throws Exception {
		exchange("http://127.0.0.1:" + server.port() + "/game");
	}

	@Test
	public void backgroundHttpFetchResumesTheWaitingScriptWithItsResult() throws Exception {
		// Backlog 1 on loopback only: a single request is expected.
		final ServerSocket web = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(new Runnable() {
			public void run() {
				try {
					Socket client = web.accept();
					BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
					// Reads header lines up to the blank line that ends them; the request body is
					// not read.
					while (request.readLine().length() > 0)
						;
					OutputStream out = client.getOutputStream();
					out.write("HTTP/1.0 200 OK\r\nContent-Length: 2\r\n\r\n".getBytes());
					// The script keeps byte [1] of this body, so G12 must become 8.
					out.write(new byte[] { 7, 8 });
					client.close();
					web.close();
				} catch (IOException e) {
				}
			}
		}).start();
		VariableStore.putObject("80", "http://127.0.0.1:" + web.getLocalPort() + "/news");
		// update: GET the URL of variable "80" (8217, the task in G10), wait (8193, resumed with the outcome in
		// G6), then the fetched bytes' [1] (8218) in G12
		byte[] fetch = ScreenLoaderTest.join(ScreenLoaderTest.name(80),
				new byte[] { 39, 0x10, 0x04, 1, 1, 53, 0, 53, 0, 53, 0, 39, 0x20, 0x19, 4, 1, 62, 0, 0, 0, 10,
						39, 0x20, 0x01, 0, 1, 62, 0, 0, 0, 6,
						61, 0, 0, 0, 10, 39, 0x20, 0x1A, 1, 1, 53, 1, 54, 62, 0, 0, 0, 12 });
		EtfModuleBuilder.deliver("t_lib", ScreenLoaderTest.LIB);
		EtfModuleBuilder.deliver("t_fetch", ScreenLoaderTest.screen(ScreenLoaderTest.once(fetch), new Object[0]));
		ScreenLoader.openScreen("t_fetch", true);
		final int[] g = ScreenLoader.getTopModule().globals;
		pump(new Condition() {
			public boolean holds() {
				// Updating the screens inside the condition lets the waiting script resume on each
				// poll once the fetch task ends.
				ScreenLoader.updateScreens();
				return g[6] == 1;
			}
		});
		assertEquals(8, g[12]);
	}

	@Test
	public void eachHttpFrameOfARoundEndsWithItsOwnChecksum() throws Exception {
		// Backlog 2 for the GET probe and the POST that follows it.
		final ServerSocket web = new ServerSocket(0, 2, InetAddress.getLoopbackAddress());
		final byte[][] body = new byte[1][];
		new Thread(new Runnable() {
			public void run() {
				try {
					for (int i = 0; i < 2; i++) { // the client's GET probe, then its first POST
						Socket client = web.accept();
						DataInputStream in = new DataInputStream(client.getInputStream());
						int length = 0;
						// "content-length:" is 15 characters long, so substring(15) leaves the
						// number.
						for (String line; (line = in.readLine()).length() > 0;)
							if (line.toLowerCase().startsWith("content-length:"))
								length = Integer.parseInt(line.substring(15).trim());
						byte[] got = new byte[length];
						in.readFully(got);
						client.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes());
						client.close();
						// Overwritten on each connection, so it ends as the POST body; the probe's
						// body is empty, which is why the wait below needs a non-empty body.
						body[0] = got;
					}
					web.close();
				} catch (IOException e) {
				}
			}
		}).start();
		SyncClient link = new SyncClient("http://127.0.0.1:" + web.getLocalPort() + "/");
		link.send(new Packet((byte) 90)); // two packets queued for one round
		link.send(new Packet((byte) 90));
		link.start();
		for (int i = 0; i < 200 && (body[0] == null || body[0].length == 0); i++)
			Thread.sleep(10);
		link.stop();
		int frames = 0;
		for (int off = 0; off < body[0].length; frames++) {
			// Example: a length field of 20 at offset 13 of a frame starting at 0 gives end 21, so
			// bytes 0 to 20 must XOR to 0 and the next frame starts at 21.
			int end = off + (int) Packet.readBigEndian(body[0], off + 13, 4) + 1; // total length, then the checksum
			int xor = 0;
			for (; off < end; off++)
				xor ^= body[0][off];
			assertEquals("frame " + frames, 0, xor);
		}
		// Two queued packets must give exactly two frames in one POST.
		assertEquals(2, frames);
	}

	@Test
	public void compressedPacketsAreReadInTurnFromAnHttpResponse() throws Exception {
		StringBuffer text = new StringBuffer();
		// 300 rounds of "ab" and a digit give 900 characters of repetitive text.
		for (int i = 0; i < 300; i++)
			text.append("ab").append(i % 7);
		// both reach the client in one response, behind the answer to its first poll
		server.operator("z 90 i:4141 s:" + text);
		server.operator("z 90 i:4242 s:" + text);
		GameUi.openConnection("http://127.0.0.1:" + server.port() + "/");
		pump(new Condition() {
			public boolean holds() {
				return GameUi.serverTime == 4242;
			}
		});
	}

	@Test
	public void aTaskRecycledAfterItsThreadEndedStillRunsWhenObtainedAgain() throws Exception {
		// Gives the load task data to find under this key.
		Game.resourceMap.put("t_task", new byte[] { 1 });
		TaskThread first = TaskThread.obtain(TaskThread.LOAD_DATA, "t_task", null);
		first.wake();
		// Each notify cuts the task's idle wait short; join waits up to 50 ms for the thread to
		// end.
		while (first.isAlive()) { // its idle wait cut short: ends as it would 10 s after finishing
			synchronized (first) {
				first.notify();
			}
			first.join(50);
		}
		// Recycled only after its thread has ended, so the next obtain can hand out this task
		// again, and the wait for a result shows it still runs.
		first.recycle();
		TaskThread second = TaskThread.obtain(TaskThread.LOAD_DATA, "t_task", null);
		second.wake();
		for (int i = 0; i < 200 && second.result == null; i++)
			Thread.sleep(10);
		assertNotNull(second.result);
		second.recycle();
	}
}
