/*
 * Drives the chat line, notice and roar that ChatMessageManager asks its screen script for, using
 * a hand-built module, and checks the stored strings and the pixels drawn for them. It also checks
 * TextUtils.layoutText, which splits rich text into entries of line, colour, text and x offset,
 * wrapped to a pixel width. setUp starts the MIDP host and one MIDlet, and each test resets the
 * shared static state it reads.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tordetix.fit.iTimesMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * The chat line, the notice and the roar the game asks its script for each frame, drawn; rich text laid
 * out to a width.
 */
public class ChatTextTest {

	/**
	 * Starts the host first; the MIDlet is created only once, as its instance is kept statically
	 * across tests.
	 */
	@Before
	public void setUp() throws Exception {
		MidpHost.start();
		if (iTimesMIDlet.instance == null)
			new iTimesMIDlet();
	}

	/** The script's answers: the chat line "4242" in red, the notice "777", the roar "55" in green. */
	static byte[] chatScript() throws Exception {
		// Functions 0 to 5 are single-byte fillers, so the three exports can point at slots 6, 7
		// and 8.
		byte[][] code = new byte[9][];
		for (int i = 0; i < 6; i++)
			code[i] = new byte[] { 37 };
		// showChat(wrapText(valueOf(4242), 100), 0xff0000, null, 0)
		code[6] = new byte[] { 51, 0, 0, 16, (byte) 146, 39, 0, 15, 1, 1, 53, 100, 39, 0, (byte) 196, 2, 1, 51, 0,
				(byte) 255, 0, 0, 53, 0, 53, 0, 39, 48, 34, 4, 0, 53, 0, 38 };
		// notice = valueOf(777)
		code[7] = new byte[] { 51, 0, 0, 3, 9, 39, 0, 15, 1, 1, 39, 65, 40, 1, 0, 53, 0, 38 };
		// showRoar(wrapText(valueOf(55), 100), 0x00ff00, 10, 20)
		code[8] = new byte[] { 53, 55, 39, 0, 15, 1, 1, 53, 100, 39, 0, (byte) 196, 2, 1, 51, 0, 0, (byte) 255, 0, 53,
				10, 53, 20, 39, 70, (byte) 147, 4, 0, 53, 0, 38 };
		return EtfModuleBuilder.module(0, new String[0],
				new Object[] { "getNetChatMessage", 6, "getNewMessage", 7, "getRoarMessage", 8 }, code);
	}

	/**
	 * Reads the w by h region and masks off alpha, so only the RGB value has to match; returns on
	 * the first matching pixel.
	 */
	static boolean hasColour(Image image, int x, int y, int w, int h, int rgb) {
		int[] pixels = new int[w * h];
		image.getRGB(pixels, 0, w, x, y, w, h);
		for (int i = 0; i < pixels.length; i++)
			if ((pixels[i] & 0xffffff) == rgb)
				return true;
		return false;
	}

	@Test
	public void chatNoticeAndRoarComeFromTheScriptAndAreDrawn() throws Exception {
		Game.syncManager = new ResourceCache();
		ScreenLoader.clearAll();
		// Stored under the same key ScreenLoader builds, so openScreen finds the module cached and
		// opens the screen at once, before findScreen on the next line.
		Game.syncManager.store("t_chat_" + ScreenLoader.appTag + ".etf.gz", 1, 1,
				EtfModuleBuilder.gzip(chatScript()));
		ScreenLoader.openScreen("t_chat", true);
		// ChatMessageManager reaches its script through Game.scriptBridge, so the exports of this
		// screen answer its requests.
		Game.scriptBridge = ScreenLoader.findScreen("t_chat").interpreter;
		Game.screenWidth = 240;
		Game.screenHeight = 320;
		GameUi.mapLoaded = true; // in the world
		// Clears chat, roar and notice left by earlier tests, so the asserted values can only come
		// from this script.
		ChatMessageManager.hideChat();
		ChatMessageManager.hideRoar();
		ChatMessageManager.notice = null;

		ChatMessageManager.updateChat();
		ChatMessageManager.updateRoar();
		for (int i = 0; i < 11; i++)
			ChatMessageManager.updateNotice(); // asks, then scrolls in from the right edge
		assertArrayEquals(new String[] { "4242" }, ChatMessageManager.lines);
		assertEquals("777", ChatMessageManager.notice);
		assertArrayEquals(new String[] { "55" }, ChatMessageManager.roarLines);

		Image screen = Image.createImage(240, 320);
		Graphics g = screen.getGraphics();
		ChatMessageManager.drawChat(g);
		ChatMessageManager.drawNotice(g);
		ChatMessageManager.drawRoar(g);
		// The chat box is two lines tall at the bottom of the 320-pixel screen; the notice is
		// looked for in the line just above it, in the right 80 pixels, and the roar in one line
		// from y 64.
		int box = GameUi.lineSpacing * 2;
		assertTrue("chat line", hasColour(screen, 0, 320 - box, 240, box, 0xff0000));
		assertTrue("notice", hasColour(screen, 160, 320 - box - GameUi.lineSpacing - 1, 80, GameUi.lineSpacing - 1,
				13440021));
		assertTrue("roar", hasColour(screen, 0, 64, 240, GameUi.lineSpacing, 0x00ff00));
	}

	/**
	 * Joins, in order, the text (slot 2) of every entry whose line index (slot 0) matches.
	 */
	static String line(Vector entries, int line) {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < entries.size(); i++) {
			Object[] entry = (Object[]) entries.elementAt(i);
			if (((Integer) entry[0]).intValue() == line)
				text.append(entry[2]);
		}
		return text.toString();
	}

	@Test
	public void colouredTextIsWrappedToTheWidth() {
		int w = GameUi.font.charWidth('0');
		Vector entries = TextUtils.layoutText("12<cff0000>34567</c>89", 4 * w, GameUi.font);
		assertEquals("1234", line(entries, 0));
		assertEquals("5678", line(entries, 1));
		assertEquals("9", line(entries, 2));
		Object[] red = (Object[]) entries.elementAt(1);
		assertEquals("34", red[2]);
		assertEquals(new Integer(0xff0000), red[1]);
		assertEquals("placed after 12", new Integer(2 * w), red[3]);
		Object[] plain = (Object[]) entries.elementAt(3);
		assertEquals("8", plain[2]);
		assertNull(plain[1]);
		assertEquals(new Integer(3 * w), plain[3]);
	}

	@Test
	public void markupKeepsTheRestOfTheLineInPlace() {
		// an inline image that can't be had is skipped, not the text after it
		Vector entries = TextUtils.layoutText("ab#fnone.pip,0,0#cd", 1000, GameUi.font);
		String text = line(entries, 0);
		assertTrue(text, text.startsWith("ab") && text.endsWith("cd") && text.indexOf("none") < 0);

		// the run before a "/s" entry moves the position once
		entries = TextUtils.layoutText("ab/s 1#0xcd", 1000, GameUi.font);
		Object[] last = (Object[]) entries.elementAt(entries.size() - 1);
		assertEquals("cd", last[2]);
		// The final "cd" entry starts exactly where "ab" ends, so the markup between them takes up
		// no width.
		assertEquals(new Integer(GameUi.font.stringWidth("ab")), last[3]);
	}
}
