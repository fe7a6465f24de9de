/*
 * Loads a bank of frames from a stream in one of two layouts, chosen by the magic bytes. The
 * direct layout yields PNG sheets and a geometry table of two ints per frame, which
 * ImageFrames.loadFromBank repacks before dropping the bank. The indexed layout yields palettes
 * and per-frame palette indices; the constructor renders every palette and frame pair to an RGB
 * image up front, after which draw and the size getters read only frameSizes and cachedImages.
 * Frame ids span palettes and frames together, as palette * frames + frame, and geometry is found
 * by the id modulo the frame count.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PaletteImageBank {
    /**
     * Indexed layout: palette indices per frame, one or two bytes each; released once the images
     * are built.
     */
    private byte[][] indexData;
    /**
     * Indexed layout: ARGB colours per palette; after construction only the array's length is
     * kept, which getFrameCount reads.
     */
    private int[][] palettes;
    /**
     * Set to 2 when the second magic byte matches pjpTag, making each index a big-endian byte
     * pair.
     */
    private int bytesPerIndex = 1;

    /**
     * Indexed layout: one int per frame, width in bits 10-19 and height in bits 0-9. Direct
     * layout: two ints per frame, sheet-and-x with y, then width with height, as 16-bit halves.
     */
    public int[] frameSizes;
    /**
     * Optional int read after each indexed frame's header, 0 when absent.
     */
    private int[] frameFlags;
    public boolean isDirect;
    public Image[] images;
    /**
     * Pre-rendered images indexed by palette * frameCount + frame.
     */
    private Object[] cachedImages;

    private static final byte[] pipTag = new byte[]{80, 73, 80};
    private static final byte[] pieTag = new byte[]{80, 73, 69};
    /**
     * readHeader compares only the third byte of this tag to select the direct layout.
     */
    private static final byte[] pimTag = new byte[]{80, 73, 77};
    /**
     * readHeader compares only the second byte of this tag to select two-byte indices.
     */
    private static final byte[] pjpTag = new byte[]{80, 74, 80};
    private static final byte[] pjeTag = new byte[]{80, 74, 69};
    private static final byte[] plteTag = new byte[]{80, 76, 84, 69};
    private static final byte[] dataTag = new byte[]{68, 65, 84, 65};
    private static final byte[] dunzTag = new byte[]{68, 85, 78, 90};
    private static final int[] directGraphicsManipulations = new int[] { 0, 16384, 8192, 24576, 8462, 90, 270, 8282 };

    /**
     * Selects the adjustment applyRecolor makes: 1 lighten, 2 darken, 3 OR in bits, 4 swap one
     * colour, 5 grayscale; 0 means none.
     */
    private byte recolorMode;
    /**
     * Amount for modes 1 and 2, bit mask for mode 3, colour to replace for mode 4.
     */
    private int recolorArg;
    /**
     * Replacement colour for mode 4.
     */
    private int recolorTarget;


    public PaletteImageBank(InputStream input) throws IOException {
        readHeader(new DataInputStream(input));
        if (!isDirect) {
            // E.g. 2 palettes and 3 frames build 6 images, and frame id 4 is palette 1, frame 1.
            cachedImages = new Object[palettes.length * indexData.length];
            for (int paletteIdx = 0; paletteIdx < palettes.length; paletteIdx++) {
                for (int frameIdx = 0; frameIdx < indexData.length; frameIdx++) {
                    cachedImages[paletteIdx * indexData.length + frameIdx] =
                            createFrameImage(paletteIdx, frameIdx);
                }
            }
            // The indices are no longer needed; palettes becomes an array of the same length with
            // null slots because getFrameCount still reads its length.
            indexData = null;
            palettes = new int[palettes.length][];
        }

    }

    /**
     * Size comes from the frame's shared geometry and the anchor is applied as in
     * ImageFrames.drawAnchored; transform 0 uses drawImage, any other draws the whole image
     * through drawRegion.
     */
    public final void draw(Graphics g, int frameId, int x, int y, int transform, int anchor) {
        Object image = getCachedImage(frameId);
        int actualFrame = frameId % frameSizes.length;
        int packedDimensions = frameSizes[actualFrame];
        int width = packedDimensions >> 10 & 1023;
        int height = packedDimensions & 1023;
        if (transform < 4) {
            if ((anchor & 1) > 0) {
                x -= width / 2;
            } else if ((anchor & 8) > 0) {
                x -= width;
            }

            if ((anchor & 2) > 0) {
                y -= height / 2;
            } else if ((anchor & 32) > 0) {
                y -= height;
            }
        } else {
            if ((anchor & 1) > 0) {
                x -= height / 2;
            } else if ((anchor & 8) > 0) {
                x -= height;
            }

            if ((anchor & 2) > 0) {
                y -= width / 2;
            } else if ((anchor & 32) > 0) {
                y -= width;
            }
        }

        if (transform == 0) {
            g.drawImage((Image)image, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawRegion((Image)image, 0, 0, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
        }

    }

    private Object getCachedImage(int frameId) {
        return this.cachedImages[frameId];
    }

    /**
     * Called once per palette and frame by the constructor; two-byte indices are read big-endian,
     * e.g. bytes 1 and 2 give entry 258, and the image keeps alpha, so each entry's top byte is
     * its alpha.
     */
    private Object createFrameImage(int paletteIdx, int frameIdx) {
        Game.imageCreateCount++;
        int packedDimensions = frameSizes[frameIdx];
        int width = packedDimensions >> 10 & 1023;
        int height = packedDimensions & 1023;
        int[] pixels = new int[width * height];
        int[] palette = this.palettes[paletteIdx];
        byte[] indices = this.indexData[frameIdx];
        // applyRecolor clears recolorMode, so only the first image built after it is set gets the
        // adjusted palette.
        if (this.recolorMode != 0) {
            palette = this.applyRecolor(palette);
        }

        int pixelIndex = 0;

        for(int row = 0; row < height; ++row) {
            for(int col = 0; col < width; ++col) {
                if (this.bytesPerIndex == 1) {
                    pixels[pixelIndex] = palette[indices[pixelIndex] & 255];
                    ++pixelIndex;
                } else {
                    pixels[pixelIndex] = palette[((indices[pixelIndex * 2] & 255) << 8) | (indices[pixelIndex * 2 + 1] & 255)];
                    ++pixelIndex;
                }
            }
        }

        return Image.createRGBImage(pixels, width, height, true);
    }

    /**
     * The third magic byte tells the formats apart. A value matching pimTag selects the direct
     * PNG format, and anything else is indexed.
     */
    private void readHeader(DataInputStream input) throws IOException {
        byte[] magic = new byte[3];
        input.readFully(magic);
        if (magic[2] == pimTag[2]) {
            this.isDirect = true;
            // Direct layout: a compressed geometry table whose length is an unsigned short,
            // inflated by GzipInflater and read as a frame count byte then six bytes per frame.
            byte[] compressedData = new byte[input.readUnsignedShort()];
            input.readFully(compressedData);
            byte[] decompressed = GzipInflater.inflate(compressedData);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(decompressed);
            DataInputStream dataStream = new DataInputStream(byteStream);
            int frameCount = dataStream.readUnsignedByte();
            this.frameSizes = new int[frameCount * 2];

            for(int frameIdx = 0; frameIdx < frameCount; ++frameIdx) {
                int packedSource = dataStream.readUnsignedShort();
                int sourceY = dataStream.readUnsignedShort();
                int width = dataStream.readUnsignedByte();
                int height = dataStream.readUnsignedByte();
                // Kept as two ints per frame so loadFromBank can split each into 16-bit halves.
                this.frameSizes[frameIdx << 1] = packedSource << 16 | sourceY;
                this.frameSizes[(frameIdx << 1) + 1] = width << 16 | height;
            }

            dataStream.close();
            // Then come a PNG count, the shared block with its length, and for each PNG its stored
            // length and bytes.
            int pngCount = input.readByte() & 255;
            int sharedSize = input.readShort() & 0xffff;
            byte[] sharedChunk = new byte[sharedSize];
            input.readFully(sharedChunk);
            this.images = new Image[pngCount];

            // each stored PNG lacks the shared block, which is spliced in after its first 33 bytes
            for(int imgIdx = 0; imgIdx < pngCount; ++imgIdx) {
                int pngSize = input.readShort() & 0xffff;
                // E.g. sharedSize 100 and pngSize 500: bytes 0-32 come from the stream, 33-132
                // from the shared block, and 133-599 are the remaining 467 stream bytes.
                byte[] pngData = new byte[sharedSize + pngSize];
                // Every PNG must be at least 33 bytes, since the tail length is pngSize - 33.
                input.readFully(pngData, 0, 33);
                System.arraycopy(sharedChunk, 0, pngData, 33, sharedChunk.length);
                input.readFully(pngData, 33 + sharedSize, pngSize - 33);
                this.images[imgIdx] = Image.createImage(pngData, 0, pngData.length);
            }
        } else {
            this.isDirect = false;
            // A second magic byte matching pjpTag means two-byte palette indices.
            if (magic[1] == pjpTag[1]) {
                this.bytesPerIndex = 2;
            } else {
                this.bytesPerIndex = 1;
            }

            // Indexed layout: a palette count byte, each palette as readIntArray reads it, then a
            // frame count byte and one readFrame call per frame.
            int paletteCount = input.readByte() & 255;
            this.palettes = new int[paletteCount][];

            for(int paletteIdx = 0; paletteIdx < paletteCount; ++paletteIdx) {
                this.palettes[paletteIdx] = this.readIntArray(input);
            }

            int frameCount = input.readByte() & 255;
            this.frameSizes = new int[frameCount];
            this.indexData = new byte[frameCount][];
            this.frameFlags = new int[frameCount];

            for(int frameIdx = 0; frameIdx < frameCount; ++frameIdx) {
                this.readFrame(input, frameIdx);
            }
        }

    }

    /**
     * Frame ids cover every palette, so the modulo maps a palette variant back to its frame's
     * geometry; e.g. with 3 frames, id 5 reads frame 2.
     */
    public final int getWidth(int frameId) {
        int actualFrame = frameId % this.frameSizes.length;
        return this.frameSizes[actualFrame] >> 10 & 1023;
    }

    public final int getHeight(int frameId) {
        int actualFrame = frameId % this.frameSizes.length;
        return this.frameSizes[actualFrame] & 1023;
    }

    /**
     * One id per palette and frame pair, matching the layout of cachedImages.
     */
    public final int getFrameCount() {
        return this.frameSizes.length * this.palettes.length;
    }

    /**
     * Two bytes per pixel over every palette variant; e.g. one 10x10 frame with 3 palettes gives
     * 600.
     */
    public final int getByteSize() {
        int frameCount = this.getFrameCount();
        int totalSize = 0;

        for(int frameIdx = 0; frameIdx < frameCount; ++frameIdx) {
            int actualFrame = frameIdx % this.frameSizes.length;
            totalSize += (this.frameSizes[actualFrame] >> 10 & 1023) * (this.frameSizes[actualFrame] & 1023) * 2;
        }

        return totalSize;
    }

    /**
     * Reads a length int, skips the next four bytes, then reads that many ints.
     */
    private int[] readIntArray(DataInputStream input) throws IOException {
        int[] array = new int[input.readInt()];
        input.skipBytes(4);

        for(int i = 0; i < array.length; ++i) {
            array[i] = input.readInt();
        }

        return array;
    }

    private void readFrame(DataInputStream input, int frameIdx) throws IOException {
        // The payload length is the stored int minus 6.
        int chunkSize = input.readInt() - 6;
        byte[] tag = new byte[4];
        input.readFully(tag);
        byte typeBits = input.readByte();
        byte attribute = input.readByte();
        short width = input.readShort();
        short height = input.readShort();
        int extraData = 0;
        if (input.readByte() == 1) {
            extraData = input.readInt();
        }

        byte[] indexedData = new byte[chunkSize];
        input.readFully(indexedData);
        // When the tag's second byte equals 65 the payload is inflated first; otherwise it is kept
        // as read.
        if (tag[1] == 65) {
            indexedData = GzipInflater.inflate(indexedData);
        }

        // E.g. width 40, height 30 and zero header bytes pack to 40990; widths or heights above
        // 1023 lose their upper bits.
        this.indexData[frameIdx] = indexedData;
        // bits 28-30 and 20-27 hold the two header bytes, 10-19 the width, 0-9 the height
        this.frameSizes[frameIdx] = (typeBits & 7) << 28 | (attribute & 255) << 20 | (width & 1023) << 10 | height & 1023;
        this.frameFlags[frameIdx] = extraData;
    }

    /**
     * Clamps each channel to 0-255 before packing, so lighten and darken saturate instead of
     * spilling into the next channel.
     */
    private static final int packArgb(int alpha, int red, int green, int blue) {
        alpha = alpha > 255 ? 255 : (alpha < 0 ? 0 : alpha);
        red = red > 255 ? 255 : (red < 0 ? 0 : red);
        green = green > 255 ? 255 : (green < 0 ? 0 : green);
        blue = blue > 255 ? 255 : (blue < 0 ? 0 : blue);
        return alpha << 24 | red << 16 | green << 8 | blue;
    }

    /**
     * Returns alpha, red, green and blue in that order.
     */
    private static final int[] unpackArgb(int argb) {
        return new int[]{argb >> 24 & 255, argb >> 16 & 255, argb >> 8 & 255, argb & 255};
    }

    /**
     * Adds three times amount to each colour channel, leaving alpha; e.g. red 250 with amount 10
     * becomes 255 after clamping.
     */
    public static final int lighten(int argb, int amount) {
        int[] channels = unpackArgb(argb);
        channels[1] += amount * 3;
        channels[2] += amount * 3;
        channels[3] += amount * 3;
        return packArgb(channels[0], channels[1], channels[2], channels[3]);
    }

    /**
     * Subtracts three times amount from each colour channel, clamping at 0 and leaving alpha.
     */
    public static final int darken(int argb, int amount) {
        int[] channels = unpackArgb(argb);
        channels[1] -= amount * 3;
        channels[2] -= amount * 3;
        channels[3] -= amount * 3;
        return packArgb(channels[0], channels[1], channels[2], channels[3]);
    }

    /**
     * Weights red, green and blue by 299, 587 and 114 per thousand, truncating each term; e.g.
     * (100, 200, 50) gives 29 + 117 + 5 = 151.
     */
    private static final int toGrayscale(int argb) {
        int[] channels;
        int gray = (channels = unpackArgb(argb))[1] * 299 / 1000 + channels[2] * 587 / 1000 + channels[3] * 114 / 1000;
        channels[1] = gray;
        channels[2] = gray;
        channels[3] = gray;
        return packArgb(channels[0], channels[1], channels[2], channels[3]);
    }

    /**
     * Builds a new array and leaves the passed palette unchanged, then resets recolorMode so a
     * setting applies to one call.
     */
    private int[] applyRecolor(int[] colors) {
        int[] newColors = new int[colors.length];

        for(int i = 0; i < newColors.length; ++i) {
            switch(this.recolorMode) {
                case 1:
                    newColors[i] = lighten(colors[i], this.recolorArg);
                    break;
                case 2:
                    newColors[i] = darken(colors[i], this.recolorArg);
                    break;
                case 3:
                    // Mode 3 ORs recolorArg into every entry, alpha bits included.
                    newColors[i] = colors[i] | this.recolorArg;
                    break;
                case 4:
                    // Only exact matches, alpha included, are replaced.
                    if (colors[i] == this.recolorArg) {
                        newColors[i] = this.recolorTarget;
                    } else {
                        newColors[i] = colors[i];
                    }
                    break;
                case 5:
                    newColors[i] = toGrayscale(colors[i]);
            }
        }

        this.recolorMode = 0;
        return newColors;
    }
}
