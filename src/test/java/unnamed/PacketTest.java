package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

public class PacketTest {

	@Test
	public void packetWrittenWithTypedFieldsIsReadBackFromTheStream() throws Exception {
		Packet out = new Packet((byte) 42);
		out.writeInt(-123456);
		out.writeString("héllo");
		out.writeShorts(new short[] { 1, -2 });
		out.writeBytes(new byte[] { 9, 8, 7 });
		out.finish();
		assertEquals(4, out.data[5]);

		Packet in = new Packet(new DataInputStream(new ByteArrayInputStream(out.data)));
		assertEquals(42, in.type);
		assertEquals(4, in.count);
		assertEquals(-123456, in.readInt());
		assertEquals("héllo", in.readString());
		assertArrayEquals(new short[] { 1, -2 }, in.readShorts());
		assertArrayEquals(new byte[] { 9, 8, 7 }, in.readBytes());
	}

	@Test
	public void gzipResourceIsInflated() throws Exception {
		byte[] plain = "module body module body module body".getBytes("UTF-8");
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		GZIPOutputStream z = new GZIPOutputStream(gz);
		z.write(plain);
		z.close();
		assertArrayEquals(plain, GzipInflater.inflate(gz.toByteArray()));
	}
}
