/*
 * Writes the smallest ETF module the script bridge accepts: a fixed header, then a code section,
 * an export section and an import section, each tagged and sized before its entries. deliver gzips
 * the result and stores it in Game.syncManager under the key ScreenLoader looks up, so opening
 * that screen afterwards finds it cached.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * Test-side builder of ETF script modules (the layout Bridge.parseEtf reads): 16 globals, a 64-slot stack, no
 * string table; function i is code[i] with no extra locals; exports are name, function index pairs.
 */
final class EtfModuleBuilder {

	/**
	 * Turns the checked IOException into an unchecked one, so modules can be built inside static
	 * field initialisers.
	 */
	static byte[] module(int flags, String[] imports, Object[] exports, byte[]... code) {
		try {
			return write(flags, imports, exports, code);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** Delivered into the resource cache as the server's answer (-86) is. */
	static void deliver(String name, byte[] module) throws IOException {
		Game.syncManager.store(name + "_" + ScreenLoader.appTag + ".etf.gz", 1, 1, gzip(module));
	}

	private static byte[] write(int flags, String[] imports, Object[] exports, byte[][] code) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(0x45474C02);
		out.writeShort(flags);
		out.writeShort(0); // module id
		out.writeInt(0);
		out.writeShort(16);
		out.writeShort(64);
		out.writeShort(0); // two empty strings
		out.writeInt(0);
		// Each function entry takes 7 bytes before its code (a byte, a short and an int); for
		// example a one-byte function counts 8.
		int size = 0;
		for (int i = 0; i < code.length; i++)
			size += 7 + code[i].length;
		out.writeShort(0x4354);
		out.writeShort(code.length);
		out.writeInt(size);
		for (int i = 0; i < code.length; i++) {
			out.writeByte(0);
			out.writeShort(0);
			out.writeInt(code[i].length);
			out.write(code[i]);
		}
		size = 0;
		// Each export takes one length byte, two bytes per character from writeChars and a
		// two-byte index, so "getNewMessage" counts 3 + 26 = 29.
		for (int i = 0; i < exports.length; i += 2)
			size += 3 + 2 * ((String) exports[i]).length();
		out.writeShort(0x4342);
		out.writeShort(exports.length / 2);
		out.writeShort(size);
		for (int i = 0; i < exports.length; i += 2) {
			out.writeByte(((String) exports[i]).length());
			out.writeChars((String) exports[i]);
			out.writeShort((Integer) exports[i + 1]);
		}
		size = 0;
		// Each import takes one length byte plus two bytes per character.
		for (int i = 0; i < imports.length; i++)
			size += 1 + 2 * imports[i].length();
		out.writeShort(0x4C42);
		out.writeShort(imports.length);
		out.writeShort(size);
		for (int i = 0; i < imports.length; i++) {
			out.writeByte(imports[i].length());
			out.writeChars(imports[i]);
		}
		return bytes.toByteArray();
	}

	static byte[] gzip(byte[] data) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GZIPOutputStream out = new GZIPOutputStream(bytes);
		out.write(data);
		// close writes the gzip trailer, so the bytes taken afterwards form a complete stream.
		out.close();
		return bytes.toByteArray();
	}
}
