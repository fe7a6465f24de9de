package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * Each image and bundle format arriving from the server, decoded by ResourceCache by its
 * extension and drawn.
 */
public class ResourceFormatsTest {

	static final int R = 0xFFFF0000, G = 0xFF00FF00, B = 0xFF0000FF, WHITE = 0xFFFFFF;

	/** A byte sink written with DataOutputStream's calls. */
	static class Out extends DataOutputStream {
		Out() {
			super(new ByteArrayOutputStream());
		}

		byte[] bytes() {
			return ((ByteArrayOutputStream) out).toByteArray();
		}
	}

	/** A stream that hands over one byte a read and skips one byte at a time, as a slow link may. */
	static class Trickle extends ByteArrayInputStream {
		Trickle(byte[] data) {
			super(data);
		}

		public synchronized int read(byte[] b, int off, int len) {
			return super.read(b, off, Math.min(len, 1));
		}

		public synchronized long skip(long n) {
			return super.skip(Math.min(n, 1));
		}
	}

	static byte[] png(int w, int h, int... argb) throws IOException {
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		im.setRGB(0, 0, w, h, argb, 0, w);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(im, "png", o);
		return o.toByteArray();
	}

	/** A 4x2 sheet: two 2x2 cells, red then green. */
	static byte[] sheet() throws IOException {
		return png(4, 2, R, R, G, G, R, R, G, G);
	}

	/** .ps: PNG length, the PNG, the frame table. */
	static byte[] ps(byte[] png, int... table) throws IOException {
		Out o = new Out();
		o.writeInt(png.length);
		o.write(png);
		for (int b : table)
			o.writeByte(b);
		return o.bytes();
	}

	static Image canvas() {
		return Image.createImage(12, 8); // white
	}

	static int pixel(Image img, int x, int y) {
		int[] px = new int[1];
		img.getRGB(px, 0, 1, x, y, 1, 1);
		return px[0] & 0xFFFFFF;
	}

	ResourceCache cache;

	@Before
	public void setUp() throws Exception {
		MidpHost.start();
		cache = Game.syncManager = new ResourceCache();
		Game.npcList = new NpcSprite[0];
		Game.avatarManager = new CtnCache();
	}

	ImageFrames decode(String key, byte[] data) {
		cache.store(key, 1, 1, data);
		ImageFrames f = cache.getTile(key);
		assertNotNull(key, f);
		return f;
	}

	@Test
	public void pngAndSpriteSetsAreDecodedAndDrawn() throws Exception {
		Image img = canvas();
		Graphics g = img.getGraphics();

		ImageFrames png = decode("s.png", sheet());
		assertEquals(4, png.getFrameWidth(0));
		png.drawFrame(g, 0, 0, 0);
		assertEquals(R & WHITE, pixel(img, 0, 1));
		assertEquals(G & WHITE, pixel(img, 3, 1));
		assertEquals(0, png.getFrameValue(0));

		// mode 1 grid of 2x2 cells: frame 0 is cell 1, with colour index 1
		ImageFrames grid = decode("n1.ps", ps(sheet(), 1, 1, 2, 2, 1, 0x08));
		assertEquals(ImageFrames.colorTable[1], grid.getFrameValue(0));
		grid.drawFrame(g, 0, 5, 0);
		assertEquals(G & WHITE, pixel(img, 5, 0));
		assertEquals(WHITE, pixel(img, 7, 0));

		// mode 2 rectangle (2,0,2,2) with a hit box, drawn anchored bottom-centre at (10, 8)
		ImageFrames rects = decode("n2.ps", ps(sheet(), 2, 1, 2, 0, 2, 2, 0, 1, -1, -2, 3, 4));
		assertArrayEquals(new short[] { -1, -2, 3, 4 }, rects.subFrameOffsets[0]);
		assertEquals(0, rects.getFrameValue(0));
		rects.drawTransformed(g, 0, 10, 8, Graphics.BOTTOM | Graphics.HCENTER);
		assertEquals(G & WHITE, pixel(img, 9, 6));
		assertEquals(G & WHITE, pixel(img, 10, 7));
		assertEquals(WHITE, pixel(img, 10, 5));
	}

	/** A palette bank frame chunk of w x h indices; "DATA" chunks are compressed, "DUNZ" ones not. */
	static void frame(Out o, String tag, int w, int h, byte[] indices) throws IOException {
		byte[] payload = tag.equals("DATA") ? EtfModuleBuilder.gzip(indices) : indices;
		o.writeInt(6 + payload.length);
		o.writeBytes(tag);
		o.writeByte(0);
		o.writeByte(0);
		o.writeShort(w);
		o.writeShort(h);
		o.writeByte(0);
		o.write(payload);
	}

	static void palette(Out o, int... argb) throws IOException {
		o.writeInt(argb.length);
		o.writeBytes("PLTE");
		for (int c : argb)
			o.writeInt(c);
	}

	@Test
	public void paletteBanksAreDecodedAndDrawn() throws Exception {
		Image img = canvas();
		Graphics g = img.getGraphics();

		// one-byte indices, two palettes (index 0 transparent), one raw 2x1 frame
		Out pip = new Out();
		pip.writeBytes("PIP");
		pip.writeByte(2);
		palette(pip, 0, R);
		palette(pip, 0, B);
		pip.writeByte(1);
		frame(pip, "DUNZ", 2, 1, new byte[] { 0, 1 });
		ImageFrames bank = decode("p.pip", pip.bytes());
		assertEquals(2, bank.getFrameTotal());
		bank.drawFrame(g, 1, 0, 0); // palette 1, frame 0
		assertEquals(WHITE, pixel(img, 0, 0));
		assertEquals(B & WHITE, pixel(img, 1, 0));
		assertEquals(2, new PaletteImageBank(new Trickle(pip.bytes())).getFrameCount());

		// two-byte indices, compressed frame using entry 257
		int[] colours = new int[258];
		colours[257] = G;
		Out pjp = new Out();
		pjp.writeBytes("PJP");
		pjp.writeByte(1);
		palette(pjp, colours);
		pjp.writeByte(1);
		frame(pjp, "DATA", 1, 1, new byte[] { 1, 1 });
		decode("q.pip", pjp.bytes()).drawFrame(g, 0, 3, 0);
		assertEquals(G & WHITE, pixel(img, 3, 0));

		// direct PNG sheets: a compressed table of two 2x2 frames on one sheet
		Out table = new Out();
		table.writeByte(2);
		table.writeShort(0);
		table.writeShort(0);
		table.writeByte(2);
		table.writeByte(2);
		table.writeShort(2);
		table.writeShort(0);
		table.writeByte(2);
		table.writeByte(2);
		byte[] packed = EtfModuleBuilder.gzip(table.bytes());
		byte[] sheet = sheet();
		Out pim = new Out();
		pim.writeBytes("PIM");
		pim.writeShort(packed.length);
		pim.write(packed);
		pim.writeByte(1);
		pim.writeShort(0);
		pim.writeShort(sheet.length);
		pim.write(sheet);
		PaletteImageBank slow = new PaletteImageBank(new Trickle(pim.bytes()));
		assertEquals(4, slow.images[0].getWidth());
		assertEquals(2 << 16 | 2, slow.frameSizes[3]);
		ImageFrames sheets = decode("r.pip", pim.bytes());
		assertEquals(2, sheets.getFrameTotal());
		sheets.drawFrame(g, 1, 5, 2);
		assertEquals(G & WHITE, pixel(img, 5, 2));
		assertEquals(G & WHITE, pixel(img, 6, 3));
		assertEquals(WHITE, pixel(img, 7, 2));
	}

	/** .ctn with one frame set: parts of single draws (set 0, frame 0), one cell of timed parts. */
	static byte[] ctn(boolean format1, int[][] parts, int[] cell, String name) throws IOException {
		Out o = new Out();
		o.writeShort(parts.length | (format1 ? 0x4000 : 0));
		for (int[] p : parts) {
			o.writeByte(1);
			o.writeInt(format1 ? (p[0] & 0xff) << 8 | p[1] & 0xff : (p[0] & 0x1ff) << 9 | p[1] & 0x1ff);
		}
		o.writeByte(1);
		o.writeByte(cell.length / 4);
		for (int i = 0; i < cell.length; i += 4)
			o.writeInt(cell[i] << 24 | (cell[i + 1] & 0x3ff) << 14 | (cell[i + 2] & 0x3ff) << 4 | cell[i + 3]);
		o.writeByte(1);
		o.writeUTF(name);
		return o.bytes();
	}

	@Test
	public void bundlesDrawTheirTimedPartsAndBoundTheWholeCell() throws Exception {
		decode("f.pip", png(2, 2, R, R, R, R));
		int[][] parts = { { 0, 0 }, { 3, 1 } };
		// part 0 for ticks 0-1, part 1 for ticks 2-4, both moved by (-1, -2)
		int[] cell = { 0, -1, -2, 2, 1, -1, -2, 3 };
		for (int format = 0; format < 2; format++) {
			String key = "b" + format + ".ctn";
			cache.store(key, 1, 1, ctn(format == 1, parts, cell, "f.pip"));
			Bundle b = cache.getBundle(key);
			assertNotNull(key, b);
			assertEquals(1, b.getCellCount());
			assertEquals(5, b.getCellWidth(0));
			assertArrayEquals(new int[] { -1, -2, 5, 3 }, b.getCellBounds(0));

			Image img = canvas();
			b.paintCell(img.getGraphics(), 0, 8, 4, 4); // tick 8 = 3 in the cell: part 1
			assertEquals(R & WHITE, pixel(img, 6, 3));
			assertEquals(WHITE, pixel(img, 3, 2));
			assertEquals(R & WHITE, pixel(img, 7, 4));
		}
	}

	@Test
	public void modulesAndCompressedPacketsAreReadWhole() throws Exception {
		// a task module whose one term holds three bytes, read from a stream giving a byte a read
		byte[] task = GameWorldTest.task(3, "t");
		Out etf = new Out();
		etf.write(task, 0, task.length - 8);
		etf.writeShort(9);
		etf.writeInt(1);
		etf.writeShort(3);
		etf.write(new byte[] { 7, 8, 9 });
		assertArrayEquals(new byte[] { 7, 8, 9 }, (byte[]) EtfFile.readFromStream(new Trickle(etf.bytes())).termData[0]);

		// a compressed packet whose codes 1, 2, 3 and the end code fill its last six bytes
		byte[] wire = { 7, 1, 0, 0, 11, 0x00, 0x10, 0x02, 0x00, 0x3F, (byte) 0xFF };
		assertArrayEquals(new byte[] { 7, 0, 0, 0, 8, 1, 2, 3 }, new Packet(wire, 0, 0x01000000 | wire.length).data);
	}
}
