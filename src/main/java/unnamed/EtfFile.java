/*
 * Parses a binary ETF container from a stream: a header checked by a magic number, an optional
 * section of strings and a required section of term records, each term an int id with a byte blob.
 * Each section declares an item count and a byte length. Parsing fails with IOException unless
 * that byte budget ends at exactly zero with exactly that many items read.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class EtfFile {

	public short formatVersion;
	public short creatorCount;
	public short flags;
	public String moduleName;
	/**
	 * Empty, not null, when the file has no string section.
	 */
	public String[] atomNames;
	public int[] termIds;
	/**
	 * Each element is the byte[] blob for the id at the same position in termIds.
	 */
	public Object[] termData;

	public static final EtfFile readFromStream(InputStream stream) throws IOException {
		return readFromData(new DataInputStream(stream));
	}

	public static final EtfFile readFromData(DataInputStream data) throws IOException {
		EtfFile etf = new EtfFile();
		// "ETF\0" magic
		if (data.readInt() != 1163150848) {
			throw new IOException("Invalid ETF file!");
		}
		// Unnamed header fields are read only to advance the stream.
		data.readShort();
		etf.formatVersion = data.readShort();
		data.readInt();
		etf.creatorCount = data.readShort();
		etf.flags = data.readShort();
		data.readShort();
		etf.moduleName = ByteUtils.readString(data);
		ByteUtils.readString(data);
		data.readShort();
		short tag = data.readShort();
		// optional "ST" string section
		if (tag == 21332) {
			short atomCount = data.readShort();
			short remaining;
			if (atomCount > 0) {
				etf.atomNames = new String[atomCount];
				short index = 0;
				remaining = data.readShort();
				while (remaining > 0) {
					String value = ByteUtils.readString(data);
					if (value.length() < 128) {
						// Byte budget per string: one header byte below 128 chars, otherwise two,
						// plus two per char, so abc costs 7.
						remaining -= 1 + 2 * value.length();
					} else {
						remaining -= 2 + 2 * value.length();
					}
					etf.atomNames[index++] = value;
				}
				if (remaining != 0 || index != etf.atomNames.length) {
					throw new IOException("Invalid ETF file!");
				}
				tag = data.readShort();
			} else {
				throw new IOException("Invalid ETF file!");
			}
		} else {
			etf.atomNames = new String[0];
		}
		// required "CT" term section
		if (tag == 17236) {
			short termCount = data.readShort();
			short remaining;
			short index;
			if (termCount > 0) {
				etf.termIds = new int[termCount];
				etf.termData = new Object[termCount];
				remaining = data.readShort();
				index = 0;
			} else {
				throw new IOException("Invalid ETF file!");
			}
			while (remaining > 0) {
				etf.termIds[index] = data.readInt();
				// Each term costs 4 bytes of id, 2 of length and the blob itself, so a 10-byte
				// blob takes 16.
				remaining = (short) (remaining - 4);
				short blobLength;
				if ((blobLength = data.readShort()) >= 0) {
					remaining = (short) (remaining - (2 + blobLength));
					byte[] blob = new byte[blobLength];
					data.readFully(blob);
					etf.termData[index++] = blob;
				} else {
					throw new IOException("Invalid ETF file!");
				}
			}
			if (remaining != 0 || index != etf.termIds.length) {
				throw new IOException("Invalid ETF file!");
			}
		} else {
			throw new IOException("Invalid ETF file!");
		}
		return etf;
	}
}
