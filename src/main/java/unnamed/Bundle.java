/*
 * Decodes a packed animation bundle and draws from it. Parts are lists of frame draws, and cells
 * are timed sequences of parts placed at offsets; both are read into flat int arrays addressed by
 * start and count tables. The bundle also reads the names of the frame sets the parts draw from.
 * Missing frame sets can arrive later through setFrame; once none is missing the bundle is
 * complete and per-cell bounds are cached. paintCell picks the part active at a given time and
 * paintPart draws its frames.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Bundle {

	public String[] names;
	private ImageFrames[] frames;

	private short[] partStart;
	private byte[] partCount;
	private int[] partData;

	private short[] cellStart;
	private byte[] cellCount;
	private byte[] cellWidths;
	private int[] cellData;

	private byte format;
	public boolean complete;
	private int[] boundsCache = null;

	public int dataSize;

	public Bundle(ImageFrames[] frames, byte[] data)
	{
		this.frames = frames;

		try {
			// The top two bits of the first byte select the part encoding: 0 means 9-bit offsets,
			// any other value 8-bit ones. readData masks these bits off the part-count short with
			// 0x3fff.
			format = (byte) ((data[0] >> 6) & 0x03);

			dataSize = data.length;

			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			readData(in);

			// When a frames array is passed in, readData marks the bundle complete without
			// checking its entries, so bounds are cached at once.
			if (complete)
				computeBounds();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex.toString());
		}
	}

	/**
	 * Returns, in name order, each name whose frame is still null; a name listed twice can appear
	 * twice.
	 */
	public final String[] getMissingNames() {
		Vector v = new Vector();

		int i;
		for (i = 0; i < names.length; ++i)
			if (frames[i] == null)
				v.addElement(names[i]);

		String[] result = new String[v.size()];
		v.copyInto(result);

		return result;
	}

	/**
	 * Only the first still-empty slot carrying this label is filled, so a label listed twice needs
	 * two calls. The call that leaves no slot empty marks the bundle complete and caches the
	 * bounds.
	 */
	public final void setFrame(String label, ImageFrames frame)
	{
		int i;

		for (i = 0; i < names.length; ++i)
			if (names[i].equals(label) && frames[i] == null) {
				frames[i] = frame;
				break;
			}

		for (i = 0; i < frames.length; ++i)
			if (frames[i] == null)
				return;

		complete = true;
		computeBounds();
	}

	private void computeBounds() {

		int n = getCellCount();

		// Each cell gets four ints: left, top, width and height. The width and height come from
		// the right and bottom corners through the subtraction below.
		boundsCache = new int[n << 2];

		int i;

		for (i = 0; i < n; ++i) {
			int[] bound = computeCellBounds(i);

			bound[2] -= bound[0];
			bound[3] -= bound[1];

			//store

			System.arraycopy(bound, 0, boundsCache, i << 2, 4);
		}
	}

	private void readData(DataInputStream in)
			throws IOException
	{
		int numParts, numCells;

		numParts = in.readShort() & 0x3fff;
		partStart = new short[numParts];
		partCount = new byte[numParts];

		partData = readIndexedInts(in, partStart, partCount);

		numCells = in.readByte() & 0xff;
		cellStart = new short[numCells];
		cellCount = new byte[numCells];

		cellData = readIndexedInts(in, cellStart, cellCount);

		names = readStrings(in, true);
		if (frames == null)
			frames = new ImageFrames[names.length];
		else
			complete = true;

		computeCellWidths();
	}

	private void computeCellWidths() {
		int i, j, k;

		// A cell's width is the sum of the low-nibble durations of its entries; for example,
		// durations 3 and 2 give 5. It is stored in a byte and read back unsigned.
		cellWidths = new byte[cellStart.length];
		for (i = 0; i < cellWidths.length; ++i) {
			k = cellStart[i];
			int n = cellCount[i] & 0xff;

			int w = 0;
			for (j = k; j < k + n; ++j)
				w += cellData[j] & 0x0f;

			cellWidths[i] = (byte) w;
		}
	}

	private static String[] readStrings(DataInputStream in, boolean isByte)
			throws IOException
	{
		int i;

		int n = isByte ? (in.readByte() & 0xff) : (in.readShort() & 0xffff);
		String[] result = new String[n];

		for (i = 0; i < n; ++i)
			result[i] = in.readUTF();

		return result;
	}

	/**
	 * Each group is a count byte followed by that many ints. Groups are read into separate arrays,
	 * then packed end to end, so start[i] is the offset of group i in the result and count[i] its
	 * length; for example, counts 2 and 3 give starts 0 and 2 and a 5-int array.
	 */
	private static int[] readIndexedInts(DataInputStream in, short[] start, byte[] count)
			throws IOException
	{
		int i, j;

		int groupCount = start.length;
		int[][] data = new int[groupCount][];

		int n, offset, totalSize;

		offset = 0;

		for (i = 0; i < groupCount; ++i) {
			n = in.readByte() & 0xff;

			start[i] = (short) offset;
			count[i] = (byte) n;

			data[i] = new int[n];

			for (j = 0; j < n; ++j)
				data[i][j] = in.readInt();

			offset += n;
		}

		//copy data as a single block

		totalSize = offset;
		offset = 0;
		int[] indexedBundleData = new int[totalSize];

		for (i = 0; i < groupCount; ++i) {
			System.arraycopy(data[i], 0, indexedBundleData, offset, data[i].length);
			offset += data[i].length;
		}
		return indexedBundleData;
	}

	public final void paintCell(Graphics g, int index, int time, int x, int y) {
		int k = 0;
		int n = cellCount[index] & 0xff;

		int i;

		// time wraps to the cell's total duration, which must be nonzero. With durations 3 and 2
		// (width 5), time 7 becomes 2 and falls in the first entry's range 0 to 2; time 8 becomes
		// 3 and picks the second entry.
		time %= cellWidths[index] & 0xff;

		int j;
		for (i = cellStart[index]; i < cellStart[index] + n; ++i) {
			int w = cellData[i];
			j = w & 0x0f;

			if (time >= k && time < k + j)
				break;

			k += j;
		}

		//no part covers this frame
		if (i >= cellStart[index] + n)
			return;

		int value, v1, v2, v3;

		value = cellData[i];

		// Cell entry layout: bits 24-31 hold the part index, 14-23 a signed x offset, 4-13 a
		// signed y offset and 0-3 the duration. The 10-bit offsets are sign-extended by
		// subtracting 1024 when above 511, so 1023 becomes -1.
		v1 = value >> 24 & 0xff;

		v2 = value >> 14 & 0x3ff;
		if (v2 > 511)
			v2 -= 1024;

		v3 = value >> 4 & 0x3ff;
		if (v3 > 511)
			v3 -= 1024;

		paintPart(g, v1, x + v2, y + v3);
	}

	public final void paintPart(Graphics g, int index, int x, int y)
	{
		int i, j;

		j = partCount[index] & 0xff;

		int v1, v2, v3, v4, transform;

		int value;

		for (i = partStart[index]; i < partStart[index] + j; ++i) {
			value = partData[i];

			// Format 0 packs a 3-bit frame-set index, an 8-bit frame index, a 3-bit transform and
			// two signed 9-bit offsets. Other formats use a 5-bit frame-set index and signed 8-bit
			// offsets.
			if (format == 0) {
				v1 = value >> 29 & 0x07;
				v2 = value >> 21 & 0xff;
				transform = value >> 18 & 0x07;

				v3 = value >> 9 & 0x1ff;
				if (v3 > 255)
					v3 -= 512;

				v4 = value & 0x1ff;
				if (v4 > 255)
					v4 -= 512;
			}
			else {
				v1 = value >> 27 & 0x1f;
				v2 = value >> 19 & 0xff;
				transform = value >> 16 & 0x07;

				v3 = value >> 8 & 0xff;
				if (v3 > 127)
					v3 -= 256;

				v4 = value & 0xff;
				if (v4 > 127)
					v4 -= 256;
			}

			frames[v1].drawAnchored(g, v2, x + v3, y + v4, transform, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final int getCellWidth(int index)
	{
		return cellWidths[index] & 0xff;
	}

	public final int getCellCount()
	{
		return cellStart.length;
	}

	/**
	 * Reads from the cache filled only once the bundle is complete. The result is a fresh copy, so
	 * the caller may change it.
	 */
	public final int[] getCellBounds(int index)
	{
		int[] bounds = new int[4];
		System.arraycopy(boundsCache, index << 2, bounds, 0, 4);
		return bounds;
	}

	/**
	 * Unions the part boxes, each shifted by its entry's offset, into left, top, right and bottom.
	 * A cell with no entries returns the initial MAX_VALUE and MIN_VALUE sentinels.
	 */
	public final int[] computeCellBounds(int index) {
		int i, k, n;

		k = cellStart[index];
		n = cellCount[index] & 0xff;

		int value, v0, v1;

		int[] extent = new int[]{
			Integer.MAX_VALUE, Integer.MAX_VALUE,
			Integer.MIN_VALUE, Integer.MIN_VALUE,
		};

		for (i = k; i < k + n; ++i) {
			value = cellData[i];

			int partIndex = value >> 24 & 0xff;

			int[] bound0 = computePartBounds(partIndex);

			v0 = value >> 14 & 0x3ff;
			if (v0 > 511)
				v0 -= 1024;
			v1 = value >> 4 & 0x3ff;
			if (v1 > 511)
				v1 -= 1024;

			bound0[0] += v0;
			bound0[1] += v1;
			bound0[2] += v0;
			bound0[3] += v1;

			extent[0] = Math.min(extent[0], bound0[0]);
			extent[1] = Math.min(extent[1], bound0[1]);
			extent[2] = Math.max(extent[2], bound0[2]);
			extent[3] = Math.max(extent[3], bound0[3]);
		}

		return extent;
	}

	/**
	 * Gives a part's box in its own coordinates as the union of each frame's offset and size,
	 * decoding fields with the same layout as paintPart.
	 */
	private int[] computePartBounds(int index)
	{
		int i, j;

		j = partCount[index] & 0xff;

		int v1, v2, v3, v4;

		int value;

		int[] extent = new int[]{
			Integer.MAX_VALUE, Integer.MAX_VALUE,
			Integer.MIN_VALUE, Integer.MIN_VALUE,
		};

		for (i = partStart[index]; i < partStart[index] + j; ++i) {
			value = partData[i];

			if (format == 0) {
				v1 = value >> 29 & 0x07;
				v2 = value >> 21 & 0xff;

				v3 = value >> 9 & 0x1ff;
				if (v3 > 255)
					v3 -= 512;

				v4 = value & 0x1ff;
				if (v4 > 255)
					v4 -= 512;
			}
			else {
				v1 = value >> 27 & 0x1f;
				v2 = value >> 19 & 0xff;

				v3 = value >> 8 & 0xff;
				if (v3 > 127)
					v3 -= 256;

				v4 = value & 0xff;
				if (v4 > 127)
					v4 -= 256;
			}

			int w = frames[v1].getFrameWidth(v2);

			int h = frames[v1].getFrameHeight(v2);

			extent[0] = Math.min(extent[0], v3);
			extent[1] = Math.min(extent[1], v4);

			extent[2] = Math.max(extent[2], v3 + w);
			extent[3] = Math.max(extent[3], v4 + h);
		}

		return extent;
	}
}
