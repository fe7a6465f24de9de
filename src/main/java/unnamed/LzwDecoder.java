/*
 * Expands an LZW stream of fixed 12-bit codes, read most significant bit first, from an
 * InputStream into an OutputStream. Codes 0-255 are single bytes. Each later code is added to the
 * prefix and suffix tables as the previous string plus the first byte of the current one. Strings
 * are rebuilt backwards on a stack and written in reverse.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * LZW decoder reading 12-bit codes; code 4095 ends the stream, as the end of the input (read as
 * 0xFF bytes) does.
 */
public final class LzwDecoder {
    private InputStream input = null;

    private OutputStream output = null;

    private int bitCount = 0;

    private int bitBuffer = 0;

    private short[] stack = new short[0x138d];

    private short[] prefixTable = new short[0x138d];

    private short[] suffixTable = new short[0x138d];

    public LzwDecoder(InputStream inputStream, OutputStream outputStream) {
        this.input = inputStream;
        this.output = outputStream;
    }

    public final void decode() {
        int stackIndex = 0;
        short code = 256;
        int previousCode;
        int currentCode = previousCode = this.readCode();
        if (currentCode == 4095) {
            return;
        }
        this.writeByte(currentCode);
        int nextCode;
        while ((nextCode = this.readCode()) != 4095) {
            // A code not yet in the table is the previous string plus its own first byte: that
            // byte goes at stack[0] and the previous chain sits above it.
            if (nextCode >= code) {
                this.stack[0] = (short) currentCode;
                stackIndex = this.pushChain(1, previousCode);
            } else {
                stackIndex = this.pushChain(0, nextCode);
            }
            // The top of the stack is the string's first byte, used as the suffix of the new table
            // entry.
            currentCode = this.stack[stackIndex];
            while (stackIndex >= 0) {
                this.writeByte(this.stack[stackIndex--]);
            }
            // The table stops growing at 4094, so code 4095 is never assigned and keeps its end
            // meaning.
            if (code <= 4094) {
                this.prefixTable[code] = (short) previousCode;
                this.suffixTable[code] = (short) currentCode;
                ++code;
            }
            previousCode = nextCode;
        }
    }

    /**
     * Pushes suffixes while following prefixes down to a raw byte, and returns the index of that
     * byte at the top. It throws after 4095 steps so a cyclic chain cannot loop forever.
     */
    private int pushChain(int startIndex, int currentCode) {
        int guard = 0;
        int index = startIndex;
        while (currentCode > 255) {
            this.stack[index++] = this.suffixTable[currentCode];
            currentCode = this.prefixTable[currentCode];
            if (guard++ >= 4094) {
                throw new RuntimeException("LZW code chain too long");
            }
        }
        this.stack[index] = (short) currentCode;
        return index;
    }

    public final short readCode() {
        int value = -1;
        // Keeps more than 24 bits buffered, top-aligned, and takes the top 12 bits as the next
        // code.
        while (this.bitCount <= 24) {
            try {
                value = this.input.read();
            } catch (IOException ignored) {
            }
            this.bitBuffer |= (value & 0xff) << 24 - this.bitCount;
            this.bitCount += 8;
        }
        short code = (short) (this.bitBuffer >>> 20);
        this.bitBuffer <<= 12;
        this.bitCount -= 12;
        return code;
    }

    public final void writeByte(int value) {
        try {
            this.output.write(value);
        } catch (IOException ignored) {
        }
    }
}
