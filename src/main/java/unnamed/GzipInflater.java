/*
 * Decompresses a whole GZIP byte array in one call. inflate parses the header and takes the output
 * size from the last four bytes, then decodes deflate blocks until the final-block bit. Stored,
 * fixed and dynamic blocks are handled by their own methods, which share static input, output and
 * bit-cursor state. The work is synchronized on the class because that state is static, and the
 * finally block resets it after each call, whether it succeeds or fails.
 */
package unnamed;

import java.io.IOException;

/**
 * Decompresses GZIP data held fully in memory.
 */
public final class GzipInflater {
    private static byte[] input;
    private static int inputPos;
    /**
     * Holds the current input byte; bitCount is how many of its bits are already used, and 0 means
     * the next read loads a new byte.
     */
    private static int bitBuffer;
    private static int bitCount;
    private static byte[] output;
    private static int outPos;
    private static byte[] lengthExtraBits;
    private static short[] lengthBase;
    private static byte[] distExtraBits;
    private static short[] distBase;
    private static byte[] codeLengthOrder;

    public static final synchronized byte[] inflate(byte[] data) throws IOException {
        try {
            GzipInflater.input = data;
            // The first two bytes read little-endian must equal 35615 (bytes 0x1f, 0x8b), and the
            // method byte must be 8, which is deflate.
            if (readBits(16) != 35615 || readBits(8) != 8) {
                throw new IOException("Invalid GZIP format");
            }
            int flags = readBits(8);
            // Skips the four-byte modification time and the two bytes that follow it.
            inputPos += 6;
            // FEXTRA (4) carries a two-byte length followed by that many bytes; FNAME (8) and
            // FCOMMENT (16) are zero-terminated; FHCRC (2) is two bytes.
            if ((flags & 4) != 0) {
                inputPos += readBits(16);
            }
            if ((flags & 8) != 0) {
                while (GzipInflater.input[inputPos++] != 0){
                }
            }
            if ((flags & 16) != 0) {
                while (GzipInflater.input[inputPos++] != 0){
                }
            }
            if ((flags & 2) != 0) {
                inputPos += 2;
            }
            int payloadStart = inputPos;
            inputPos = GzipInflater.input.length - 4;
            // The trailer's last four bytes give the size, little-endian. A value of 2^31 or more
            // reads as negative and is rejected.
            int originalSize = readBits(16) | (readBits(16) << 16);
            inputPos = payloadStart;
            if (originalSize < 0) {
                throw new IOException("Invalid GZIP format");
            }
            output = new byte[originalSize];
            lengthExtraBits = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0, 0x63, 0x63};
            lengthBase = new short[]{3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258, 0, 0};
            distExtraBits = new byte[]{0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13};
            distBase = new short[]{1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577};
            codeLengthOrder = new byte[]{16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};
            boolean isLastBlock = false;
            while (!isLastBlock) {
                isLastBlock = readBits(1) == 1;
                int blockType;
                if ((blockType = readBits(2)) == 0) {
                    storedBlock();
                    continue;
                }
                if (blockType == 1) {
                    fixedHuffmanBlock();
                    continue;
                }
                if (blockType == 2) {
                    dynamicHuffmanBlock();
                    continue;
                }
                throw new IOException("Invalid GZIP block");
            }
            return output;
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IOException("Invalid GZIP format");
        } finally {
            outPos = 0;
            bitCount = 0;
            bitBuffer = 0;
            inputPos = 0;
            codeLengthOrder = null;
            distExtraBits = null;
            lengthExtraBits = null;
            output = null;
            input = null;
            distBase = null;
            lengthBase = null;
        }
    }

    /**
     * Stored blocks start on a byte boundary, so setting bitCount to 0 drops the unused bits of
     * the current byte. The length is then read and its complement skipped without checking.
     */
    private static void storedBlock() {
        bitCount = 0;
        int length = readBits(16);
        readBits(16);
        System.arraycopy(input, inputPos, output, outPos, length);
        inputPos += length;
        outPos += length;
    }

    private static void fixedHuffmanBlock() {
        // Fixed code lengths per deflate: 8 bits for symbols 0-143, 9 for 144-255, 7 for 256-279
        // and 8 for 280-287. All 32 distance codes are 5 bits.
        byte[] fixedLengths = new byte[288];
        for (int index = 0; index < 144; index++) {
            fixedLengths[index] = 8;
        }
        for (int index = 144; index < 256; index++) {
            fixedLengths[index] = 9;
        }
        for (int index = 256; index < 280; index++) {
            fixedLengths[index] = 7;
        }
        for (int index = 280; index < 288; index++) {
            fixedLengths[index] = 8;
        }
        int[] literalTree = buildHuffmanTree(fixedLengths, 287);
        byte[] distanceLengths = new byte[32];
        for (int index = 0; index < distanceLengths.length; index++) {
            distanceLengths[index] = 5;
        }
        int[] distanceTree = buildHuffmanTree(distanceLengths, 31);
        inflateBlock(literalTree, distanceTree);
    }

    private static void dynamicHuffmanBlock() {
        int literalCount = readBits(5) + 257;
        int distanceCount = readBits(5) + 1;
        int codeLengthCount = readBits(4) + 4;
        byte[] codeLengths = new byte[19];
        for (int index = 0; index < codeLengthCount; index++) {
            // Code-length lengths arrive in codeLengthOrder order; entries past codeLengthCount
            // stay 0 and get no code.
            codeLengths[codeLengthOrder[index]] = (byte) readBits(3);
        }
        int[] codeLengthTree = buildHuffmanTree(codeLengths, 18);
        // One run of lengths covers both tables, as a repeat may cross from one into the other.
        byte[] allLengths = readCodeLengths(codeLengthTree, literalCount + distanceCount);
        byte[] literalLengths = new byte[literalCount];
        System.arraycopy(allLengths, 0, literalLengths, 0, literalCount);
        int[] literalTree = buildHuffmanTree(literalLengths, literalCount - 1);
        byte[] distanceLengths = new byte[distanceCount];
        System.arraycopy(allLengths, literalCount, distanceLengths, 0, distanceCount);
        int[] distanceTree = buildHuffmanTree(distanceLengths, distanceCount - 1);
        inflateBlock(literalTree, distanceTree);
    }

    /**
     * Literals below 256 are stored directly, and 256 ends the block. Symbols above 256 pick a
     * length from lengthBase plus extra bits and a distance from distBase plus extra bits.
     */
    private static void inflateBlock(int[] literalTree, int[] distanceTree) {
        int symbol = 0;
        int extraBits = 0;
        int copyStart = 0;
        while ((symbol = decodeSymbol(literalTree)) != 256) {
            if (symbol > 256) {
                int lengthIndex = symbol - 257;
                int length = lengthBase[lengthIndex];
                if ((extraBits = lengthExtraBits[lengthIndex]) > 0) {
                    length += readBits(extraBits);
                }
                int distanceIndex = decodeSymbol(distanceTree);
                int distance = distBase[distanceIndex];
                if ((extraBits = distExtraBits[distanceIndex]) > 0) {
                    distance += readBits(extraBits);
                }
                copyStart = outPos - distance;
                // Copies one byte at a time so an overlap repeats fresh output: distance 1 with
                // length 4 writes the previous byte four times.
                for (int index = 0; index < length; index++) {
                    output[outPos++] = output[copyStart + index];
                }
                continue;
            }
            output[outPos++] = (byte) symbol;
        }
    }

    /**
     * Returns count bits in LSB-first order, pulling in whole bytes as needed. For example, with
     * bitCount 6, a 5-bit read takes 2 bits from the current byte and 3 from the next one, which
     * leaves bitCount at 3.
     */
    private static int readBits(int count) {
        int value = bitCount == 0 ? (bitBuffer = input[inputPos++] & 255) : (bitBuffer >> bitCount);
        int shift = 8 - bitCount;
        while (shift < count) {
            bitBuffer = input[inputPos++] & 255;
            value |= bitBuffer << shift;
            shift += 8;
        }
        bitCount = (bitCount + count) & 7;
        return value & ((1 << count) - 1);
    }

    /**
     * Walks from the root one bit at a time. A 0 bit follows the high 16 bits of a node and a 1
     * bit the low 16 bits. Leaves are negative because their top bit is set, and their low 16 bits
     * give the symbol.
     */
    private static int decodeSymbol(int[] tree) {
        int node = tree[0];
        while (node >= 0) {
            if (bitCount == 0) {
                bitBuffer = input[inputPos++] & 255;
            }
            node = (bitBuffer & (1 << bitCount)) == 0 ? (tree[node >> 16]) : (tree[node & 65535]);
            bitCount = (bitCount + 1) & 7;
        }
        return node & 65535;
    }

    /**
     * Assigns canonical codes: firstCode[n] = (firstCode[n-1] + counts[n-1]) << 1. For lengths {2,
     * 1, 3, 3}, symbol 1 gets 0, symbol 0 gets 10, and symbols 2 and 3 get 110 and 111.
     */
    private static int[] buildHuffmanTree(byte[] lengths, int maxSymbol) {
        int[] counts = new int[17];
        for (int index = 0; index < lengths.length; index++) {
            counts[lengths[index]]++;
        }
        // Zero-length symbols get no code, so they must not shift the first codes.
        counts[0] = 0;
        int[] firstCode = new int[17];
        int code = 0;
        for (int bit = 1; bit <= 16; bit++) {
            firstCode[bit] = code = (code + counts[bit - 1]) << 1;
        }
        int[] tree = new int[16 + (maxSymbol << 1)];
        // Node 0 is the root and is never anyone's child, so a child index of 0 marks a missing
        // branch.
        int nextNode = 1;
        for (int symbol = 0; symbol <= maxSymbol; symbol++) {
            byte length;
            if ((length = lengths[symbol]) == 0) {
                continue;
            }
            int currentCode = firstCode[length]++;
            int node = 0;
            // Code bits are inserted most significant first, matching the order decodeSymbol reads
            // them from the stream.
            for (int bit = length - 1; bit >= 0; bit--) {
                int bitValue;
                if ((bitValue = currentCode & (1 << bit)) == 0) {
                    int child;
                    if ((child = tree[node] >> 16) == 0) {
                        tree[node] = tree[node] | (nextNode << 16);
                        node = nextNode++;
                    } else {
                        node = child;
                    }
                } else {
                    int child;
                    if ((child = tree[node] & 65535) == 0) {
                        tree[node] = tree[node] | nextNode;
                        node = nextNode++;
                    } else {
                        node = child;
                    }
                }
            }
            tree[node] = symbol | 0x80000000;
        }
        return tree;
    }

    private static byte[] readCodeLengths(int[] tree, int count) {
        byte[] lengths = new byte[count];
        int index = 0;
        int symbol = 0;
        int previous = 0;
        while (index < count) {
            // Symbol 16 repeats the previous length 3-6 times. Symbol 17 writes 3-10 zeros and
            // symbol 18 writes 11-138 zeros. Symbols below 16 are literal lengths.
            if ((symbol = decodeSymbol(tree)) >= 16) {
                int repeats = 0;
                if (symbol == 16) {
                    repeats = 3 + readBits(2);
                    symbol = previous;
                } else {
                    if (symbol == 17) {
                        repeats = 3 + readBits(3);
                    } else {
                        repeats = 11 + readBits(7);
                    }
                    symbol = 0;
                }
                while (repeats-- > 0) {
                    lengths[index++] = (byte) symbol;
                }
            } else {
                if (symbol != 0) {
                    lengths[index++] = (byte) symbol;
                } else {
                    index++;
                }
            }
            previous = symbol;
        }
        return lengths;
    }
}
