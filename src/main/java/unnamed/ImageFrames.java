/*
 * Holds the frames of one sprite set and draws them by index, in a layout chosen by mode: a whole
 * image or a grid of equal cells (1), a list of free rectangles (2), a grid whose frames also form
 * parent-child groups (3), or a palette or packed-sheet bank (4). fromBytes, fromImageAndData and
 * readFrames build an instance from raw bytes, filling only the fields its mode uses, and the
 * size, count and draw methods branch on mode the same way. A mode-4 bank of the direct kind is
 * unpacked by loadFromBank into packedFrames and bankImages and then dropped, so later calls take
 * the packed path; otherwise calls go to the bank.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageFrames {
   /**
    * Source image for modes 1 to 3; when mode is 1 and frameData is null the whole image is the
    * only frame.
    */
   public Image sheet;
   /**
    * Indexed bank for mode 4; fromBytes sets it to null after loadFromBank, which sends every
    * mode-4 method to packedFrames instead.
    */
   public PaletteImageBank bank;
   /**
    * Sheets for the packed mode-4 path; bits 14-15 of a frame's top 16 bits pick the sheet.
    */
   public Image[] bankImages;
   public byte mode;
   public int frameWidth;
   public int frameHeight;
   /**
    * Modes 1 and 3 hold one sheet cell number per frame; mode 2 holds four bytes per frame: x, y,
    * width, height.
    */
   public byte[] frameData;
   /**
    * One byte per frame whose low 3 bits are the draw transform; in modes 1 and 3 bits 3-6 also
    * select a colorTable entry.
    */
   public byte[] frameTransforms;
   /**
    * The colorTable entry picked per frame in modes 1 and 3; null in the other modes.
    */
   public int[] frameValues;
   /**
    * Mode 3 only: for each frame, the frame indices whose parent byte equals it, or null when
    * there are none.
    */
   public byte[][] subFrameIndices;
   /**
    * Mode-4 packed geometry per frame: bits 48-63 sheet index and source x, 32-47 source y, 16-31
    * width, 0-15 height.
    */
   public long[] packedFrames;
   public int frameCount;
   /**
    * Mode 2 only: four signed offsets per frame, or null for frames stored without them.
    */
   public short[][] subFrameOffsets;
   /**
    * Sixteen packed RGB values; readFrames indexes them with bits 3-6 of each frame's transform
    * byte.
    */
   public static int[] colorTable = new int[]{0, 8421504, 12632256, 16777215, 16711680, 16776960, 65280, 65535, 7322617, 16711935, 16777088, 65408, 8454143, 8421631, 16711808, 16744512};

   /**
    * Mode 4 asks the bank or reads the low 16 bits of packedFrames; modes 1 and 3 share one
    * height; otherwise the fourth byte of the frame's record is read unsigned, so 200 stays 200.
    */
   public final int getFrameHeight(int n) {
      if (this.mode == 4) {
         if (this.bank != null) {
            return this.bank.getHeight(n);
         } else {
            return (int)(this.packedFrames[n] & 65535L);
         }
      } else {
         return this.mode != 1 && this.mode != 3 ? (this.frameData[n * 4 + 3] & 255) : this.frameHeight;
      }
   }

   /**
    * Same branching as getFrameHeight using the third record byte; a failed record read prints the
    * trace and yields 0 instead of throwing.
    */
   public final int getFrameWidth(int n) {
      if (this.mode == 4) {
         if (this.bank != null) {
            return this.bank.getWidth(n);
         } else {
            return (int)(this.packedFrames[n] >> 16 & 65535L);
         }
      } else if (this.mode != 1 && this.mode != 3) {
         try {
            return this.frameData[n * 4 + 2] & 255;
         } catch (Exception e) {
            e.printStackTrace();
            return 0;
         }
      } else {
         return this.frameWidth;
      }
   }

   /**
    * Estimates memory at two bytes per pixel summed over frames, so a 16x8 frame counts 256; modes
    * 1 and 3 report one frame's size once, not once per frame.
    */
   public final int getByteSize() {
      int total = 0;
      if (this.mode == 4) {
         if (this.bank != null) {
            return this.bank.getByteSize();
         } else {
            int length = this.packedFrames.length;

            for(int i = 0; i < length; ++i) {
               total += (int)(this.packedFrames[i] >> 16 & 65535L) * (int)(this.packedFrames[i] & 65535L) * 2;
            }

            return total;
         }
      } else if (this.mode != 1 && this.mode != 3) {
         // Record-based frames use four bytes each, so the frame count is the array length divided
         // by four.
         int count = this.frameData.length / 4;

         for(int i = 0; i < count; ++i) {
            total += (this.frameData[i * 4 + 2] & 255) * (this.frameData[i * 4 + 3] & 255) * 2;
         }

         return total;
      } else {
         return this.frameWidth * this.frameHeight * 2;
      }
   }

   public final int getFrameValue(int index) {
      // Indices out of range, and sets without values (mode 2, mode 4, a single image), return 0.
      return index >= 0 && this.frameValues != null && index <= this.frameValues.length - 1 ? (this.mode == 2 ? 0 : this.frameValues[index]) : 0;
   }

   /**
    * Passes transform 0, but in modes 1 to 3 drawAnchored replaces it with the frame's stored
    * transform, so only mode 4 draws untransformed.
    */
   public final void drawFrame(Graphics g, int frameIdx, int x, int y) {
      this.drawAnchored(g, frameIdx, x, y, 0, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * The stored byte is passed unmasked; modes 1 to 3 re-read and mask it in drawAnchored, and
    * mode-4 instances from fromBytes have no transform table, so 0 reaches the bank.
    */
   public final void drawTransformed(Graphics g, int frameIdx, int x, int y, int anchor) {
      this.drawAnchored(g, frameIdx, x, y, this.frameTransforms == null ? 0 : this.frameTransforms[frameIdx], anchor);
   }

   /**
    * Applies the anchor by hand, then draws by the top-left corner: HCENTER (1) and RIGHT (8)
    * shift x, VCENTER (2) and BOTTOM (32) shift y, and transforms 4 to 7 turn the frame a quarter,
    * so width and height swap. E.g. a 20x10 frame, transform 5, anchor HCENTER|BOTTOM at (100,100)
    * is drawn at (95,80).
    */
   public final void drawAnchored(Graphics g, int frameIdx, int posX, int posY, int transform, int anchor) {
      // Counts every call, including those handed to the bank.
      Game.drawCount++;
      if (this.mode == 4) {
         if (this.bank != null) {
            this.bank.draw(g, frameIdx, posX, posY, transform, anchor);
            return;
         }
         // The top 16 bits hold the sheet index in bits 14-15 and source x in bits 0-13; e.g.
         // 0x4010 gives sheet 1, x 16.
         short packed = (short)(int)(this.packedFrames[frameIdx] >> 48);
         int sheetIdx = packed >> 14 & 3;
         int srcX = packed & 16383;
         short srcY = (short)(int)(this.packedFrames[frameIdx] >> 32);
         int frameW = (short)(int)(this.packedFrames[frameIdx] >> 16);
         int frameH = (short)(int)this.packedFrames[frameIdx];

         // Horizontal anchor
         if (transform < 4) {
            if ((anchor & 1) > 0) {
               posX -= frameW / 2;
            } else if ((anchor & 8) > 0) {
               posX -= frameW;
            }
            // Vertical anchor
            if ((anchor & 2) > 0) {
               posY -= frameH / 2;
            } else if ((anchor & 32) > 0) {
               posY -= frameH;
            }
         } else {
            if ((anchor & 1) > 0) {
               posX -= frameH / 2;
            } else if ((anchor & 8) > 0) {
               posX -= frameH;
            }
            if ((anchor & 2) > 0) {
               posY -= frameW / 2;
            } else if ((anchor & 32) > 0) {
               posY -= frameW;
            }
         }

         drawRegion(g, this.bankImages[sheetIdx], frameIdx, srcX, srcY, frameW, frameH, transform, posX, posY);
         return;
      } else {
         // Handle basic image mode
         if (this.mode == 1 && this.frameData == null) {
            // A whole image keeps the caller's anchor, so Graphics does the anchoring and no
            // transform is applied.
            g.drawImage(this.sheet, posX, posY, anchor);
            return;
         }
         // Sprite sheet frame data mode - need to calculate sprite position
         int spriteX = 0;
         int spriteY = 0;
         int spriteWidth = 0;
         int spriteHeight = 0;

         // Grid cells are numbered row by row; e.g. a 64-wide sheet of 16x16 cells holds 4 per
         // row, so cell 6 starts at x 32, y 16.
         if (this.mode == 1 || this.mode == 3) {
            // Use fixed frame dimensions
            spriteWidth = this.frameWidth;
            spriteHeight = this.frameHeight;
            // Calculate sprite position in sheet (assuming grid layout)
            int framesPerRow = this.sheet.getWidth() / this.frameWidth;
            int cell = this.frameData[frameIdx] & 255;
            spriteY = cell / framesPerRow * this.frameHeight;
            spriteX = cell % framesPerRow * this.frameWidth;
         } else if (this.mode == 2) {
            // Use sprite data from frame data array
            spriteX = this.frameData[frameIdx * 4] & 255;
            spriteY = this.frameData[frameIdx * 4 + 1] & 255;
            spriteWidth = this.frameData[frameIdx * 4 + 2];
            spriteHeight = this.frameData[frameIdx * 4 + 3];
         }
         // Get transform
         try {
            // Modes 1 to 3 take the transform from the frame table, masked to 0-7; if that lookup
            // throws, the trace is printed and the caller's transform stays.
            transform = this.frameTransforms[frameIdx] & 7;
         } catch (Exception ex) {
            ex.printStackTrace();
         }
         // Calculate screen position based on anchor
         if (transform < 4) {
            // Normal orientations
            if ((anchor & 1) > 0) {
               // Horizontal center
               posX -= spriteWidth / 2;
            } else if ((anchor & 8) > 0) {
               // Right
               posX -= spriteWidth;
            }

            if ((anchor & 2) > 0) {
               // Vertical center
               posY -= spriteHeight / 2;
            } else if ((anchor & 32) > 0) {
               // Bottom
               posY -= spriteHeight;
            }
         } else {
            // Rotated orientations (swap width/height)
            if ((anchor & 1) > 0) {
               // Horizontal center
               posX -= spriteHeight / 2;
            } else if ((anchor & 8) > 0) {
               // Right
               posX -= spriteHeight;
            }

            if ((anchor & 2) > 0) {
               // Vertical center
               posY -= spriteWidth / 2;
            } else if ((anchor & 32) > 0) {
               // Bottom
               posY -= spriteWidth;
            }
         }

         // The anchor shift is already applied, so the region is placed by its top-left corner.
         drawRegion(g, this.sheet, frameIdx, spriteX, spriteY, spriteWidth, spriteHeight, transform, posX, posY);
      }
   }

   /**
    * A whole image with no frame data counts as one frame, and a mode-4 bank counts every palette
    * variant.
    */
   public final int getFrameTotal() {
      return this.mode == 4 ? (this.bank != null ? this.bank.getFrameCount() : this.frameCount) : (this.mode != 1 && this.mode != 3 ? this.frameData.length / 4 : (this.frameData == null ? 1 : this.frameData.length));
   }

   /**
    * A NullPointerException raised during the lookup is rethrown as an IOException with no
    * message, so callers handle one exception type.
    */
   public static final ImageFrames loadFromName(String name) throws IOException {
      try {
         return Game.syncManager.getTile(name);
      } catch (NullPointerException e) {
         throw new IOException();
      }
   }

   /**
    * Data starting with the four-byte PNG signature becomes a single whole-image frame; anything
    * else is parsed as a PaletteImageBank in mode 4.
    */
   public static final ImageFrames fromBytes(byte[] data) throws IOException {
      if (data[0] == -119 && data[1] == 80 && data[2] == 78 && data[3] == 71) {
         Image image = Image.createImage(data, 0, data.length);
         return readFrames(image, null);
      } else {
         ImageFrames frames = new ImageFrames();
         frames.mode = 4;
         frames.bank = new PaletteImageBank(new ByteArrayInputStream(data));
         // A direct bank's geometry is copied into packedFrames and the bank dropped, so later
         // calls use its images through the packed path.
         if (frames.bank.isDirect) {
            frames.loadFromBank(frames.bank);
            frames.bank = null;
         }

         return frames;
      }
   }

   public static final ImageFrames fromImageAndData(byte[] imageData, byte[] data) throws IOException {
      Image image = Image.createImage(imageData, 0, imageData.length);
      return readFrames(image, new DataInputStream(new ByteArrayInputStream(data)));
   }

   /**
    * Reads a mode byte and an unsigned frame count, so up to 255 frames, then records in that
    * mode's layout; a null stream makes the whole sheet one mode-1 frame.
    */
   public static final ImageFrames readFrames(Image sheet, DataInputStream stream) throws IOException {
      ImageFrames frames = new ImageFrames();
      if (stream == null) {
         frames.mode = 1;
         frames.frameWidth = sheet.getWidth();
         frames.frameHeight = sheet.getHeight();
         frames.sheet = sheet;
         return frames;
      } else {
         byte frameMode = stream.readByte();
         int count = stream.readByte() & 255;
         byte[] transforms = null;
         int[] values = null;
         byte[][] indexBlock = null;
         byte[] dataBlock = new byte[count];
         frames.mode = frameMode;
         // Mode 1 stream: width and height bytes, then a cell byte and a transform byte per frame;
         // e.g. a transform byte of 45 draws with transform 5 and takes colorTable entry 5.
         if (frameMode == 1) {
            transforms = new byte[count];
            values = new int[count];
            byte dimensionW = stream.readByte();
            byte dimensionH = stream.readByte();

            for(int i = 0; i < count; ++i) {
               dataBlock[i] = stream.readByte();
               transforms[i] = stream.readByte();
               values[i] = colorTable[transforms[i] >> 3 & 15];
            }

            frames.frameTransforms = transforms;
            frames.sheet = sheet;
            frames.frameData = dataBlock;
            frames.frameWidth = dimensionW;
            frames.frameHeight = dimensionH;
         } else if (frameMode == 2) {
            // Mode 2 stream, per frame: x, y, width, height, transform, then a flag byte; only a
            // flag of 1 is followed by four offset bytes.
            byte[] regionBlock = new byte[count * 4];
            byte[] transformBlock = new byte[count];
            short[][] offsets = new short[count][4];

            for(int j = 0; j < count; ++j) {
               regionBlock[j * 4] = stream.readByte();
               regionBlock[j * 4 + 1] = stream.readByte();
               regionBlock[j * 4 + 2] = stream.readByte();
               regionBlock[j * 4 + 3] = stream.readByte();
               transformBlock[j] = stream.readByte();
               if (stream.readByte() == 1) {
                  for(int k = 0; k < 4; ++k) {
                     offsets[j][k] = stream.readByte();
                  }
               } else {
                  offsets[j] = null;
               }
            }

            transforms = transformBlock;
            frames.sheet = sheet;
            frames.frameData = regionBlock;
            frames.subFrameOffsets = offsets;
         } else if (frameMode == 3) {
            transforms = new byte[count];
            values = new int[count];
            byte[] parents = new byte[count];
            indexBlock = new byte[count][];
            byte dimensionW = stream.readByte();
            byte dimensionH = stream.readByte();

            for(int j = 0; j < count; ++j) {
               dataBlock[j] = stream.readByte();
               short val = stream.readShort();
               transforms[j] = (byte)(val >> 8 & 255);
               values[j] = colorTable[transforms[j] >> 3 & 15];
               parents[j] = (byte)(val & 255);
            }

            // collect, for each frame, the later frames that name it as their parent
            for(int parent = 0; parent < count; ++parent) {
               // The scan starts at the parent itself, so a frame naming its own index lists
               // itself first; e.g. parent bytes [0,0,1] give [0,1] for frame 0, [2] for frame 1
               // and null for frame 2.
               int childCount = 0;

               for(int k = parent; k < count; ++k) {
                  if (parents[k] == parent) {
                     ++childCount;
                  }
               }

               // Counting first sizes each child array exactly; a frame with no children keeps
               // null, which hasSubFrames tests for.
               if (childCount > 0) {
                  indexBlock[parent] = new byte[childCount];
                  int subIdx = 0;

                  for(int k = parent; k < count; ++k) {
                     if (parents[k] == parent) {
                        indexBlock[parent][subIdx++] = (byte)(k & 255);
                     }
                  }
               } else {
                  indexBlock[parent] = null;
               }
            }

            frames.sheet = sheet;
            frames.frameData = dataBlock;
            frames.frameWidth = dimensionW;
            frames.frameHeight = dimensionH;
            frames.subFrameIndices = indexBlock;
         }

         // Mode 2 leaves values null, so getFrameValue returns 0 for every mode-2 frame.
         frames.frameTransforms = transforms;
         frames.frameValues = values;
         return frames;
      }
   }

   /**
    * True only in mode 3 when at least one frame has a child list.
    */
   public final boolean hasSubFrames() {
      if (this.mode != 3) {
         return false;
      } else {
         for(int i = 0; i < this.subFrameIndices.length; ++i) {
            if (this.subFrameIndices[i] != null) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Callers have already shifted the position for the anchor, so the region is placed by its
    * top-left corner.
    */
   public final void drawRegion(Graphics g, Image image, int frameIdx, int srcX, int srcY, int width, int height, int transform, int x, int y) {
      g.drawRegion(image, srcX, srcY, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Each frame takes two ints from the bank, sheet-and-x with y, then width with height, each as
    * 16-bit halves, and packs them into one long; e.g. halves 0x4010, 32, 24, 24 give
    * 0x4010002000180018.
    */
   private void loadFromBank(PaletteImageBank source) {
      this.bankImages = source.images;
      int[] sizes = source.frameSizes;
      this.frameCount = sizes.length >> 1;
      this.packedFrames = new long[this.frameCount];

      for(int i = 0; i < this.frameCount; ++i) {
         long packedSource = (long)(sizes[i << 1] >> 16 & 0xffff);
         long sourceY = (long)(sizes[i << 1] & 0xffff);
         long width = (long)(sizes[(i << 1) + 1] >> 16 & 0xffff);
         long height = (long)(sizes[(i << 1) + 1] & 0xffff);
         this.packedFrames[i] = packedSource << 48 | sourceY << 32 | width << 16 | height;
      }

   }

   /**
    * Works like drawAnchored except that modes 1 to 3 use the caller's transform instead of the
    * frame table's, with no guarded lookup.
    */
   public final void drawAnchoredQuiet(Graphics g, int frameIdx, int posX, int posY, int transform, int anchor) {
      Game.drawCount++;
      if (this.mode == 4) {
         if (this.bank != null) {
            this.bank.draw(g, frameIdx, posX, posY, transform, anchor);
            return;
         }

         short packed = (short)(int)(this.packedFrames[frameIdx] >> 48);
         int sheetIdx = packed >> 14 & 3;
         int srcX = packed & 16383;
         short srcY = (short)(int)(this.packedFrames[frameIdx] >> 32);
         short frameW = (short)(int)(this.packedFrames[frameIdx] >> 16);
         short frameH = (short)(int)this.packedFrames[frameIdx];
         if (transform < 4) {
            if ((anchor & 1) > 0) {
               posX -= frameW / 2;
            } else if ((anchor & 8) > 0) {
               posX -= frameW;
            }

            if ((anchor & 2) > 0) {
               posY -= frameH / 2;
            } else if ((anchor & 32) > 0) {
               posY -= frameH;
            }
         } else {
            if ((anchor & 1) > 0) {
               posX -= frameH / 2;
            } else if ((anchor & 8) > 0) {
               posX -= frameH;
            }

            if ((anchor & 2) > 0) {
               posY -= frameW / 2;
            } else if ((anchor & 32) > 0) {
               posY -= frameW;
            }
         }

         this.drawRegion(g, this.bankImages[sheetIdx], frameIdx, srcX, srcY, frameW, frameH, transform, posX, posY);
         return;
      } else {
         if (this.mode == 1 && this.frameData == null) {
            g.drawImage(this.sheet, posX, posY, anchor);
         } else {
            int spriteWidth = 0;
            int spriteHeight = 0;
            int spriteX = 0;
            int spriteY = 0;
            if (this.mode != 1 && this.mode != 3) {
               if (this.mode == 2) {
                  spriteX = this.frameData[frameIdx * 4] & 255;
                  spriteY = this.frameData[frameIdx * 4 + 1] & 255;
                  spriteWidth = this.frameData[frameIdx * 4 + 2];
                  spriteHeight = this.frameData[frameIdx * 4 + 3];
               }
            } else {
               spriteWidth = this.frameWidth;
               spriteHeight = this.frameHeight;
               int framesPerRow = this.sheet.getWidth() / this.frameWidth;
               int cell = this.frameData[frameIdx] & 255;
               spriteY = cell / framesPerRow * this.frameHeight;
               spriteX = cell % framesPerRow * this.frameWidth;
            }

            if (transform < 4) {
               if ((anchor & 1) > 0) {
                  posX -= spriteWidth / 2;
               } else if ((anchor & 8) > 0) {
                  posX -= spriteWidth;
               }

               if ((anchor & 2) > 0) {
                  posY -= spriteHeight / 2;
               } else if ((anchor & 32) > 0) {
                  posY -= spriteHeight;
               }
            } else {
               if ((anchor & 1) > 0) {
                  posX -= spriteHeight / 2;
               } else if ((anchor & 8) > 0) {
                  posX -= spriteHeight;
               }

               if ((anchor & 2) > 0) {
                  posY -= spriteWidth / 2;
               } else if ((anchor & 32) > 0) {
                  posY -= spriteWidth;
               }
            }

            this.drawRegion(g, this.sheet, frameIdx, spriteX, spriteY, spriteWidth, spriteHeight, transform, posX, posY);
         }

      }
   }
}
