/*
 * Builds and parses a tagged binary message made of a 6-byte header (type, total length, value
 * count) followed by values, each prefixed by a one-byte tag, and opens HTTP connections that can
 * be routed through a fixed proxy. For outgoing messages, the no-argument constructor writes a
 * zero header into an in-memory stream, each write method appends one tagged value and bumps
 * count, and finish() copies the bytes into data and patches the header. For incoming messages,
 * two constructors fill data from an array or a stream, LZW-decoding when the length's top byte is
 * nonzero, and rebuild the header. The read methods then walk data from readPos and must be called
 * in the order the values were written. Packets are equal when their key fields match.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class Packet {
	public byte[] data;
	public long key = 0;
	public byte type = -1;
	public int requestTag;
	public byte count = 0;
	/**
	 * Written as a placeholder by the constructor; finish() later overwrites bytes 0, 1 to 4 and 5
	 * in data.
	 */
	public byte[] header = new byte[] { 0, 0, 0, 0, 0, 0 }; // 格式：[type(1 byte)][length(4 byte)][count(1 byte)]
	public ByteArrayOutputStream buffer = null;
	public DataOutputStream output = null;

	public boolean handled, enabled = true;
	public boolean closed = false;
	/**
	 * Offset of the next value in data; 6 skips the header, and rewind() restores it.
	 */
	public int readPos = 6;

	// 设置是否使用直连连接
	public static final boolean useProxy() {
		// Returns true only when the stored setting is 0 or 2; any other value selects a direct
		// connection.
		int httpproxy = VariableStore.getInt("httpproxy");
		if (httpproxy != 0 && httpproxy != 2)
			return false;
		return true;
	}

	public static final HttpConnection openConnection(String url, boolean isProxy) throws IOException {
		// 通过代理时把请求发往代理地址，真实主机放入 X-Online-Host 头
		String proxyAddress = "10.0.0.172:80";
		int pos;
		String truehost = null;
		if ((isProxy) && (proxyAddress != null) && ((pos = url.indexOf('/', 7)) >= 0)) {
			truehost = url.substring(7, pos);
			url = new StringBuffer().append(url.substring(0, 7)).append(proxyAddress).append(url.substring(pos))
					.toString();
		}
		HttpConnection httpconn = (HttpConnection) Connector.open(url);
		if (truehost != null)
			httpconn.setRequestProperty("X-Online-Host", truehost);
		return httpconn;
	}

	public Packet() {
		try {
			buffer = new ByteArrayOutputStream(10);
			output = new DataOutputStream(buffer);
			// Reserves the header bytes so that values start at offset 6.
			output.write(header);
		} catch (IOException e) {
		}
	}

	public Packet(byte type) {
		this();
		this.type = type;
	}

	// 从包缓冲区中读入新包
	public Packet(byte[] packet, int off, int length) throws IOException {
		// The top byte of length flags compression and the low 24 bits give the byte count, so
		// 0x01000020 means a compressed block of 32 bytes.
		boolean compressed = (length >>> 24) != 0;
		length &= 0xffffff;
		data = new byte[length];
		System.arraycopy(packet, off, data, 0, length);
		type = data[0];

		if (compressed) {
			System.currentTimeMillis();
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			try {
				// Skips the type and length bytes and writes a type byte and a zero int in their
				// place, so the decoded output lines up with the header layout.
				byteArrayInputStream.skip(5);
				dataOutputStream.writeByte(type);
				dataOutputStream.writeInt(0);
				(new LzwDecoder(byteArrayInputStream, byteArrayOutputStream)).decode();
				data = byteArrayOutputStream.toByteArray();
			} catch (IOException e) {
				throw e;
			} finally {
				try {
					dataOutputStream.close();
				} catch (IOException e) {
				}
				try {
					byteArrayInputStream.close();
				} catch (IOException e) {
				}
			}
			// Rewrites the header length as the decoded size, without the compression flag.
			data[0] = type;
			writeBigEndian(data.length, data, 1, 4);
			System.currentTimeMillis();
		}
		// Byte 5 of the final data is taken as the value count.
		count = data[5];
	}

	// 获取收到的新包
	public Packet(DataInputStream dataInputStream) throws Exception {
		// The type and length are consumed here, so the uncompressed branch fills only from offset
		// 5 and rebuilds bytes 0 to 4 afterwards.
		type = dataInputStream.readByte();
		int length = dataInputStream.readInt();
		boolean compressed = (length >>> 24) != 0;

		length &= 0xffffff;

		// Caps a single message at 100000 bytes before any buffer is allocated.
		if (length < 0 || length > 100000)
			throw new Exception("Invalid packet: too large segment");

		if (compressed) {
			System.currentTimeMillis();
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			try {
				dataOutputStream.writeByte(type);
				dataOutputStream.writeInt(0);
				(new LzwDecoder(dataInputStream, byteArrayOutputStream)).decode();
				data = byteArrayOutputStream.toByteArray();
			} catch (IOException e) {
				throw e;
			} finally {
				try {
					dataOutputStream.close();
				} catch (IOException e) {
				}
			}
			count = data[5];
			data[0] = type;
			writeBigEndian(data.length, data, 1, 4);
			System.currentTimeMillis();
		}

		else {
			data = new byte[length];
			try {
				// The declared length includes the 5 header bytes already read, so only length - 5
				// bytes remain in the stream.
				dataInputStream.readFully(data, 5, length - 5);
			} catch (EOFException e) {
				// A stream that ends early is reported as a generic data-validation failure.
				throw new Exception("数据验证错误!");
			}
			count = data[5];
			data[0] = type;
			writeBigEndian(length, data, 1, 4);
		}
	}

	/**
	 * Tags are 1 boolean, 2 byte, 3 char, 4 int, 5 long, 6 short and 7 string; the array writers
	 * use the scalar tag plus 16 (17 to 23).
	 */
	public final void writeBoolean(boolean data) throws IOException {
		output.writeByte(1);
		output.writeByte(data ? 1 : 0);
		count++;
	}

	public final void writeByte(byte data) throws IOException {
		output.writeByte(2);
		output.writeByte(data);
		count++;
	}

	public final void writeChar(char data) throws IOException {
		output.writeByte(3);
		output.writeByte((byte) (data >> 8));
		output.writeByte((byte) data);
		count++;
	}

	public final void writeInt(int data) throws IOException {
		output.writeByte(4);
		output.writeByte((byte) (data >> 24));
		output.writeByte((byte) (data >> 16));
		output.writeByte((byte) (data >> 8));
		output.writeByte((byte) (data));
		count++;
	}

	public final void writeShort(short data) throws IOException {
		output.writeByte(6);
		output.writeByte((byte) (data >> 8));
		output.writeByte((byte) data);
		count++;
	}

	public final void writeLong(long data) throws IOException {
		output.writeByte(5);
		output.writeByte((byte) (data >> 56));
		output.writeByte((byte) (data >> 48));
		output.writeByte((byte) (data >> 40));
		output.writeByte((byte) (data >> 32));
		output.writeByte((byte) (data >> 24));
		output.writeByte((byte) (data >> 16));
		output.writeByte((byte) (data >> 8));
		output.writeByte((byte) data);
		count++;
	}

	/**
	 * A null string is sent as an empty one; writeUTF adds its own 2-byte length prefix.
	 */
	public final void writeString(String data) throws IOException {
		output.writeByte(7);
		if (data == null)
			data = "";
		output.writeUTF(data);
		count++;
	}

	public final void writeBooleans(boolean[] data) throws IOException {
		output.writeByte(17);
		// A null array is written with length 0, the same as an empty array, so the reader gets
		// back an empty array.
		if (data == null) {
			output.writeByte(0);
			output.writeByte(0);
		} else {
			// The length prefix holds only the low 16 bits of the array length.
			output.writeByte((byte) (data.length >> 8));
			output.writeByte((byte) data.length);
			for (int i = 0; i < data.length; i++)
				output.writeByte(data[i] ? 1 : 0);
		}
		count++;
	}

	public final void writeBytes(byte[] data) throws IOException {
		output.writeByte(18);
		if (data == null) {
			output.writeByte(0);
			output.writeByte(0);
		} else {
			output.writeByte((byte) (data.length >> 8));
			output.writeByte((byte) data.length);
			for (int i = 0; i < data.length; i++)
				output.writeByte(data[i]);
		}
		count++;
	}

	public final void writeChars(char[] data) throws IOException {
		output.writeByte(19);
		if (data == null) {
			output.writeByte(0);
			output.writeByte(0);
		} else {
			output.writeByte((byte) (data.length >> 8));
			output.writeByte((byte) data.length);
			for (int i = 0; i < data.length; i++) {
				output.writeByte((byte) (data[i] >> 8));
				output.writeByte((byte) data[i]);
			}
		}
		count++;
	}

	public final void writeInts(int[] data) throws IOException {
		output.writeByte(20);
		if (data == null) {
			output.writeByte(0);
			output.writeByte(0);
		} else {
			output.writeByte((byte) (data.length >> 8));
			output.writeByte((byte) data.length);
			for (int i = 0; i < data.length; i++) {
				output.writeByte((byte) (data[i] >> 24));
				output.writeByte((byte) (data[i] >> 16));
				output.writeByte((byte) (data[i] >> 8));
				output.writeByte((byte) data[i]);
			}
		}
		count++;
	}

	public final void writeLongs(long[] data) throws IOException {
		output.writeByte(21);
		if (data == null) {
			output.writeByte(0);
			output.writeByte(0);
		} else {
			output.writeByte((byte) (data.length >> 8));
			output.writeByte((byte) data.length);
			for (int i = 0; i < data.length; i++) {
				output.writeByte((byte) (data[i] >> 56));
				output.writeByte((byte) (data[i] >> 48));
				output.writeByte((byte) (data[i] >> 40));
				output.writeByte((byte) (data[i] >> 32));
				output.writeByte((byte) (data[i] >> 24));
				output.writeByte((byte) (data[i] >> 16));
				output.writeByte((byte) (data[i] >> 8));
				output.writeByte((byte) (data[i]));
			}
		}
		count++;
	}

	public final void writeShorts(short[] data) throws IOException {
		output.writeByte(22);
		if (data == null) {
			output.writeByte(0);
			output.writeByte(0);
		} else {
			output.writeByte((byte) (data.length >> 8));
			output.writeByte((byte) data.length);
			for (int i = 0; i < data.length; i++) {
				output.writeByte((byte) (data[i] >> 8));
				output.writeByte((byte) data[i]);
			}
		}
		count++;
	}

	public final void writeStrings(String[] data) throws IOException {
		output.writeByte(23);
		if (data == null) {
			output.writeByte(0);
			output.writeByte(0);
		} else {
			output.writeByte((byte) (data.length >> 8));
			output.writeByte((byte) data.length);
			for (int i = 0; i < data.length; i++)
				output.writeUTF(data[i] == null ? "" : data[i]);
		}
		count++;
	}

	/**
	 * Safe to call twice because of the closed check; after it runs, buffer and output are null,
	 * so all writes must come before it.
	 */
	public final void finish() {
		if (closed || output == null)
			return;
		closed = true;
		try {
			output.flush();
		} catch (Exception e) {
		}
		data = buffer.toByteArray();
		try {
			output.close();
		} catch (IOException e) {
		}
		buffer = null;
		output = null;
		data[0] = type;
		data[5] = count;
		// The stored length covers the header too, so a packet with a single writeInt has
		// data.length 11 (6 header + 1 tag + 4 value).
		writeBigEndian(data.length, data, 1, 4);
	}

	public final void rewind() {
		readPos = 6;
	}

	public final boolean readBoolean() {
		// Steps over the tag and value, then reads the value byte just behind readPos; the tag
		// itself is never checked.
		readPos += 2;
		return (data[readPos - 1] & 1) == 1;
	}

	public final byte readByte() {
		readPos += 2;
		return data[readPos - 1];
	}

	public final int readInt() {
		readPos += 5;
		// After moving past the tag and 4 bytes, reads the 4 bytes that end at readPos.
		return (int) readBigEndian(data, readPos - 4, 4);
	}

	public final short readShort() {
		readPos += 3;
		return (short) readBigEndian(data, readPos - 2, 2);
	}

	public final String readString() {
		byte type = data[readPos++];
		return readStringOfType(type);
	}

	public final String readStringOfType(byte type) {
		try {
			// len counts the 2-byte prefix plus the payload, so for tag 7 the whole slice is
			// handed to readUTF.
			int len = (int) readBigEndian(data, readPos, 2) + 2, dataStartPos = readPos;
			readPos += len;
			if (type == 7) {
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data, dataStartPos, len));
				return dis.readUTF();
			}
			// For other tags, readPos moves 2 more bytes and the characters are read as 16-bit
			// low-byte-first values starting 4 bytes in; with a prefix of 8, len is 10, readPos
			// advances 12 and 3 characters come from offsets 4 to 9.
			readPos += 2;
			int charCount = (len - 4) / 2, dataPos = dataStartPos + 4;
			if (charCount == 0)
				return "";
			char[] chars = new char[charCount];
			for (int i = 0; i < charCount; i++, dataPos += 2)
				chars[i] = (char) ((data[dataPos] & 0xff) + ((data[dataPos + 1] & 0xff) << 8));
			return new String(chars);
		} catch (Exception ex) {
			return "";
		}
	}

	public final boolean[] readBooleans() {
		readPos++;
		int len = (int) readBigEndian(data, readPos, 2);
		readPos += 2;
		boolean[] values = new boolean[len];
		for (int i = 0; i < len; i++)
			values[i] = (data[readPos++] & 1) == 1;
		return values;
	}

	public final byte[] readBytes() {
		readPos++;
		int len = (int) readBigEndian(data, readPos, 2);
		readPos += 2;
		byte[] values = new byte[len];
		System.arraycopy(data, readPos, values, 0, len);
		readPos += len;
		return values;
	}

	public final int[] readInts() {
		readPos++;
		int len = (int) readBigEndian(data, readPos, 2);
		readPos += 2;
		int[] values = new int[len];
		for (int i = 0; i < len; i++, readPos += 4)
			values[i] = ((data[readPos] & 0xff) << 24) | ((data[readPos + 1] & 0xff) << 16)
					| ((data[readPos + 2] & 0xff) << 8) | (data[readPos + 3] & 0xff);
		return values;
	}

	public final short[] readShorts() {
		readPos++;
		int len = (int) readBigEndian(data, readPos, 2);
		readPos += 2;
		short[] values = new short[len];
		for (int i = 0; i < len; i++, readPos += 2)
			values[i] = (short) (((data[readPos] & 0xff) << 8) | (data[readPos + 1] & 0xff));
		return values;
	}

	public final String[] readStrings() {
		// Subtracting 16 from the array tag gives the element tag, e.g. 23 becomes 7, which
		// selects the UTF branch of readStringOfType.
		byte type = (byte) (data[readPos] - 16);
		readPos++;
		int len = (int) readBigEndian(data, readPos, 2);
		readPos += 2;
		String[] values = new String[len];
		for (int i = 0; i < len; i++)
			values[i] = readStringOfType(type);
		return values;
	}

	/**
	 * Folds the bytes high byte first, e.g. 0x01 0x02 gives 258; each byte is masked so that
	 * negative bytes do not sign-extend.
	 */
	public static final long readBigEndian(byte[] data, int pos, int bytes) {
		long val = 0;
		for (int i = 0; i < bytes; i++)
			val = (val << 8) | (long) (data[pos + i] & 0xff);
		return val;
	}

	/**
	 * Fills the bytes from the last position backwards, so 300 written into 4 bytes gives 00 00 01
	 * 2C; bits beyond the given width are dropped.
	 */
	public static final void writeBigEndian(int val, byte[] dest, int pos, int bytes) {
		for (int i = bytes - 1; i >= 0; i--) {
			dest[pos + i] = (byte) (val & 0xff);
			val >>= 8;
		}
	}

	/**
	 * Only key is compared; type and data play no part in equality.
	 */
	public final boolean equals(Object other) {
		if ((other == null) || (!(other instanceof Packet)))
			return false;
		return ((Packet) other).key == key;
	}
}
