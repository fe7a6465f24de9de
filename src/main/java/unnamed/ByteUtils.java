/*
 * Static helpers that convert big-endian shorts and ints to and from byte arrays, read a
 * length-prefixed string of two-byte chars from a DataInputStream, and drain an InputStream into
 * one byte array.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ByteUtils {
    public static final short readShort(byte[] data, int offset) {
        // Each byte is masked with 0xFF before shifting so a negative byte does not smear sign
        // bits; bytes 0x12, 0x34 give 0x1234.
        return (short) ((data[offset] & 0xFF) << 8 | data[offset + 1] & 0xFF);
    }

    public static final void writeShort(byte[] data, int offset, short value) {
        data[offset] = (byte) (value >> 8 & 0xFF);
        data[offset + 1] = (byte) (value & 0xFF);
    }


    public static final int readInt(byte[] data, int offset) {
        return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8 | (data[offset + 3] & 0xFF);
    }

    public static final void writeInt(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >> 24 & 0xFF);
        data[offset + 1] = (byte) (value >> 16 & 0xFF);
        data[offset + 2] = (byte) (value >> 8 & 0xFF);
        data[offset + 3] = (byte) (value & 0xFF);
    }

    public static final String readString(DataInputStream dis) throws IOException {
        // The length takes one byte, or two when its top bit is set: then the low seven bits
        // become the high part, so 0x81 0x02 gives 258, and at most 32767 chars can be described.
        int len = dis.readByte();
        if (((len & 0x80) != 0)) {
            int hi = dis.readByte() & 0xFF; // mask to avoid sign extension
            len = ((len & 0x7F) << 8) + hi;
        }

        char[] name = new char[len];
        for (int i = 0; i < len; i++) {
            name[i] = dis.readChar();
        }
        return new String(name);
    }

    public static final byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int bytesRead = 0;
        byte[] chunk = new byte[256];
        // Reads in 256-byte chunks until read returns -1; the input stream itself is left open.
        while ((bytesRead = input.read(chunk)) != -1) {
            byteArrayOutputStream.write(chunk, 0, bytesRead);
        }
        byte[] result = byteArrayOutputStream.toByteArray();
        byteArrayOutputStream.close();
        return result;
    }

}
