/*
 * Keeps the shared UI sprites and animation bundles in static fields and draws common interface
 * pieces with them. loadCommon and loadMenu fill the fields and publish some of them in
 * VariableStore under string keys, and unload drops them again. The drawing helpers use fields
 * such as uiLine, batNumberSprite, arrowSprite, buttonSprite and selectAnim without null checks,
 * so the matching load must have run first. The helpers cover translucent rectangles, bordered
 * panels, glyph strings built from sprite frames, a cycling selection marker, bobbing arrows and
 * soft-key buttons.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Owns shared UI and animation resources for menu, battle, and title screens.
 */
public final class UiAssets {
    /**
     * Three line colors per border style, read as borderColors[i + borderIndex * 3] by drawPanel,
     * so the six entries serve border indexes 0 and 1.
     */
    public static int[] borderColors = new int[] { 0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000 };
    public static ImageFrames uiLine;
    public static ImageFrames arrowSprite;
    public static ImageFrames buttonSprite;
    public static ImageFrames numberSprite;
    public static ImageFrames messageSprite;
    public static ImageFrames emotionSprite;
    public static Bundle progressAnim;
    public static Bundle selectAnim;
    public static Bundle menuAnim;
    public static ImageFrames npcSprite;
    public static ImageFrames armySprite;
    public static ImageFrames monsterSprite;
    public static ImageFrames itemNpcSprite;
    public static ImageFrames doorSprite;
    public static ImageFrames charSprite;
    public static ImageFrames hmpSprite;
    public static ImageFrames buffSprite;
    public static ImageFrames resSprite;
    public static ImageFrames exclamationSprite;
    public static ImageFrames batNumberSprite;
    public static Bundle battleAnim;
    public static Bundle titleAnim;
    public static ImageFrames playerHeadSprite;
    public static Bundle headAnim;

    public static Hashtable animCache = new Hashtable();
    /**
     * solidImage is the row image last used by drawTranslucentRect; colorImageCache keeps one such
     * image per ARGB value, replacing it whenever a different width is requested for that color.
     */
    private static Image solidImage = null;
    private static Hashtable colorImageCache = new Hashtable();
    public static int selectedFrame;

    /**
     * Loading stops at the first exception, which is swallowed, so fields after the failing asset
     * keep their previous values.
     */
    public static final void loadCommon() {
        try {
            progressAnim = Game.syncManager.getBundle("progress.ctn");
            VariableStore.putObject("progressAnimate", progressAnim);
            uiLine = ImageFrames.loadFromName("ui_line.pip");
            arrowSprite = ImageFrames.loadFromName("arrow.pip");
            buttonSprite = ImageFrames.loadFromName("okCancel.pip");
            VariableStore.putObject("buttonImg", buttonSprite);
            numberSprite = ImageFrames.loadFromName("num.pip");
            emotionSprite = ImageFrames.loadFromName("emotion.pip");
            VariableStore.putObject("numberImg", numberSprite);
            VariableStore.putObject("emotionImg", emotionSprite);
            batNumberSprite = ImageFrames.loadFromName("batnum.pip");
            messageSprite = ImageFrames.loadFromName("message.pip");
            selectAnim = Game.syncManager.getBundle("select.ctn");
        } catch (Exception e) {
            return;
        }
    }

    public static final void loadMenu() {
        try {
            // npcSprite acts as the loaded marker: once it is set, later calls skip the whole
            // block, and after unload nulls it the next call reloads everything with a fresh
            // animCache.
            if (npcSprite == null) {
                animCache = new Hashtable();
                menuAnim = Game.syncManager.getBundle("menu.ctn");
                VariableStore.putObject("menuAnimate", menuAnim);
                npcSprite = ImageFrames.loadFromName("defaultNpc.pip");
                armySprite = ImageFrames.loadFromName("defaultArmy.pip");
                monsterSprite = ImageFrames.loadFromName("defaultMonster.pip");
                itemNpcSprite = ImageFrames.loadFromName("defaultItemNpc.pip");
                doorSprite = ImageFrames.loadFromName("doorNew.pip");
                charSprite = ImageFrames.loadFromName("chars.pip");
                hmpSprite = ImageFrames.loadFromName("hmp.pip");
                VariableStore.putObject("hmpImg", hmpSprite);
                headAnim = Game.syncManager.getBundle("headImg.ctn");
                buffSprite = ImageFrames.loadFromName("buf.pip");
                VariableStore.putObject("buffImg", buffSprite);
                resSprite = ImageFrames.loadFromName("res.pip");
                exclamationSprite = ImageFrames.loadFromName("!.pip");
                PlayerSprite.topBarImage = ImageFrames.loadFromName("topbar.png").sheet;
                battleAnim = Game.syncManager.getBundle("inbattle.ctn");
                titleAnim = Game.syncManager.getBundle("phiztitle.ctn");
            }
        } catch (Exception e) {
            return;
        }
    }

    public static final ImageFrames getPlayerHead(int faceSeed) {
        if (playerHeadSprite == null) {
            try {
                // Parity picks the image only on the first successful load, and later calls return
                // the cached sheet whatever seed they pass. A negative odd seed gives a remainder
                // of -1 and matches neither branch, so nothing loads, null is returned and the
                // next call tries again.
                if (faceSeed % 2 == 0) {
                    playerHeadSprite = ImageFrames.loadFromName("dh_male.png");
                } else if (faceSeed % 2 == 1) {
                    playerHeadSprite = ImageFrames.loadFromName("dh_female.png");
                }
                VariableStore.putObject("playerHeadImg", playerHeadSprite);
            } catch (Exception e) {
            }
        }
        return playerHeadSprite;
    }

    /**
     * animCache stays null until loadMenu creates a new one. Only four VariableStore keys are
     * removed here, so the entries published by loadCommon stay registered.
     */
    public static final void unload() {
        animCache.clear();
        animCache = null;
        progressAnim = null;
        uiLine = null;
        arrowSprite = null;
        buttonSprite = null;
        numberSprite = null;
        batNumberSprite = null;
        messageSprite = null;
        selectAnim = null;
        emotionSprite = null;
        menuAnim = null;
        VariableStore.remove("menuAnimate");
        npcSprite = null;
        armySprite = null;
        monsterSprite = null;
        itemNpcSprite = null;
        doorSprite = null;
        charSprite = null;
        hmpSprite = null;
        VariableStore.remove("hmpImg");
        buffSprite = null;
        VariableStore.remove("buffImg");
        resSprite = null;
        exclamationSprite = null;
        headAnim = null;
        battleAnim = null;
        titleAnim = null;
        playerHeadSprite = null;
        VariableStore.remove("playerHeadImg");
    }

    /**
     * Alpha 0 draws nothing and alpha 0xFF uses a plain fillRect. Any other alpha builds a
     * one-pixel-high RGB image, width pixels wide, of that ARGB value and stamps it once per row;
     * 0x80FF0000 over 100x20 draws a cached 100x1 strip 20 times.
     */
    public static final void drawTranslucentRect(Graphics g, int argb, int x, int y,
            int width, int height) {
        int alphaMask = 0xFF000000;
        if ((argb & alphaMask) == 0) {
            return;
        }

        if ((argb & alphaMask) == alphaMask) {
            g.setColor(argb & 0xFFFFFF);
            g.fillRect(x, y, width, height);
            return;
        }

        solidImage = (Image) colorImageCache.get(new Integer(argb));
        if (solidImage == null || solidImage.getWidth() != width) {
            int[] rgb = new int[width];
            for (int i = 0; i < width; i++) {
                rgb[i] = argb;
            }
            solidImage = Image.createRGBImage(rgb, width, 1, true);
            colorImageCache.put(new Integer(argb), solidImage);
        }

        // Rows are clipped to the rectangle, and afterwards the clip is set to the full screen
        // rather than to what the caller had, which is why drawPanel restores its own saved clip.
        g.clipRect(x, y, width, height);
        for (int row = 0; row < height; row++) {
            g.drawImage(solidImage, x, y + row, Graphics.LEFT | Graphics.TOP);
        }
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    }

    public static final void drawDefaultPanel(Graphics g, int x, int y, int width, int height, int color) {
        drawPanel(g, x, y, width, height, color, (byte) 0);
    }

    public static final void drawPanel(Graphics g, int x, int y, int width, int height,
            int color, byte borderIndex) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.setClip(x, y, width, height);

        // Alpha comes from the top byte: 255 fills opaquely, 0 leaves the interior unfilled, and
        // anything between is blended. The fill is inset 2 pixels on each side, inside the border
        // lines.
        int alpha = (color >> 24) & 0xFF;
        if (alpha == 255) {
            g.setColor(color & 0xFFFFFF);
            g.fillRect(x + 2, y + 2, width - 4, height - 4);
        } else if (alpha > 0) {
            drawTranslucentRect(g, color, x + 2, y + 2, width - 4, height - 4);
        }

        // Edge lines stop this far from each corner so the corner frames cover their ends. With a
        // 16-pixel-wide corner frame, the top lines run from x + 13 to x + width - 13, and after 3
        // is added back the right corners are drawn at x + width - 16.
        int cornerW = uiLine.getFrameWidth(0) - 3;
        int cornerH = uiLine.getFrameHeight(0) - 3;

        for (int i = 0; i < 3; i++) {
            g.setColor(borderColors[i + borderIndex * 3]);
            g.drawLine(x + cornerW, y + i, x + width - cornerW, y + i);
            g.drawLine(x + i, y + cornerH, x + i, y + height - cornerH);
            g.drawLine(x + cornerW, y + height - i - 1, x + width - cornerW, y + height - i - 1);
            g.drawLine(x + width - i - 1, y + cornerH, x + width - i - 1, y + height - cornerH);
        }

        cornerH += 3;
        cornerW += 3;
        // Each border style owns four consecutive uiLine frames, used as top-left, top-right,
        // bottom-left and bottom-right.
        byte frameBase = (byte) (borderIndex * 4);
        uiLine.drawFrame(g, 0 + frameBase, x, y);
        uiLine.drawFrame(g, 1 + frameBase, x + width - cornerW, y);
        uiLine.drawFrame(g, 2 + frameBase, x, y + height - cornerH);
        uiLine.drawFrame(g, 3 + frameBase, x + width - cornerW, y + height - cornerH);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Returns the pixel width of the string and draws only when g is not null, so passing null
     * measures it. bank selects a block of 12 frames holding the digits 0-9, plus and minus; with
     * bank 1, "-25" uses frames 23, 14 and 17.
     */
    public static final int drawNumberText(String text, Graphics g, int x, int y, int bank) {
        int width = 0;
        int base = bank * 12;

        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            int frame;
            if (ch >= '0' && ch <= '9') {
                frame = ch - '0' + base;
            } else if (ch == '+') {
                frame = 10 + base;
            } else if (ch == '-') {
                frame = 11 + base;
            } else if (ch == 'm') {
                frame = batNumberSprite.getFrameTotal() - 1;
                i += 3;
            } else {
                width += batNumberSprite.getFrameWidth(0);
                continue;
            }

            if (g != null) {
                batNumberSprite.drawTransformed(g, frame, x + width, y, Graphics.TOP | Graphics.LEFT);
            }
            width += batNumberSprite.getFrameWidth(frame);
        }

        return width;
    }

    /**
     * Uses a fixed character-to-frame mapping in which no character reaches frames 18 and 19;
     * "10%" uses frames 1, 0 and 20. As in drawNumberText, a null g only measures, and unknown
     * characters leave a gap of frame 0's width.
     */
    public static final int drawIconText(String text, Graphics g, int x, int y, ImageFrames sheet) {
        int width = 0;

        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            int frame = 0;
            if (ch >= '0' && ch <= '9') {
                frame = ch - '0';
            } else if (ch == '/') {
                frame = 10;
            } else if (ch == '<') {
                frame = 11;
            } else if (ch == '>') {
                frame = 12;
            } else if (ch == '(') {
                frame = 13;
            } else if (ch == ')') {
                frame = 14;
            } else if (ch == '-') {
                frame = 15;
            } else if (ch == 'J') {
                frame = 16;
            } else if (ch == '+') {
                frame = 17;
            } else if (ch == '%') {
                frame = 20;
            } else {
                width += sheet.getFrameWidth(0);
                continue;
            }

            if (g != null) {
                sheet.drawTransformed(g, frame, x + width, y, Graphics.TOP | Graphics.LEFT);
            }
            width += sheet.getFrameWidth(frame);
        }

        return width;
    }

    public static final int getButtonHeight(int frame) {
        return buttonSprite.getFrameHeight(frame);
    }

    /**
     * The shared selectedFrame advances once per call and wraps to 0 when it reaches
     * selectAnim.getCellWidth(effectFrame), so calls for different effectFrame values step one
     * common counter.
     */
    public static final void drawSelect(Graphics g, int effectFrame, int x, int y) {
        selectAnim.paintCell(g, effectFrame, selectedFrame, x, y);
        selectedFrame++;
        if (selectedFrame >= selectAnim.getCellWidth(effectFrame)) {
            selectedFrame = 0;
        }
    }

    /**
     * frameCounter / 5 % 2 flips between 0 and 1 every five frames (a counter of 7 gives 1),
     * bobbing the arrow by 3 pixels. Directions 0 and 2 sit left of and below the point, 1 and 3
     * left of and above it, 4 left of it bobbing sideways and 5 right of it; other values draw at
     * 0, 0.
     */
    public static final void drawArrow(Graphics g, int x, int y, byte direction) {
        int width = arrowSprite.getFrameWidth(direction);
        int height = arrowSprite.getFrameHeight(direction);
        int offsetX = 0;
        int offsetY = 0;

        switch (direction) {
            case 0:
                offsetX = x - 6 - width;
                offsetY = y + 3 + ((int) Game.frameCounter / 5 % 2) * 3;
                break;
            case 1:
                offsetX = x - 6 - width;
                offsetY = y - 3 - height - ((int) Game.frameCounter / 5 % 2) * 3;
                break;
            case 2:
                offsetX = x - 6 - width;
                offsetY = y + 3 + ((int) Game.frameCounter / 5 % 2) * 3;
                break;
            case 3:
                offsetX = x - 6 - width;
                offsetY = y - 3 - height - ((int) Game.frameCounter / 5 % 2) * 3;
                break;
            case 4:
                offsetX = x - width - ((int) Game.frameCounter / 5 % 2) * 3;
                offsetY = y;
                break;
            case 5:
                offsetX = x + ((int) Game.frameCounter / 5 % 2) * 3;
                offsetY = y;
                break;
        }

        arrowSprite.drawTransformed(g, direction, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
    }

    public static final void drawButton(Graphics g, byte buttonFrame, int x, int y, int anchor) {
        buttonSprite.drawTransformed(g, buttonFrame, x, y, anchor);
    }

    public static final void drawButtons(Graphics g, int mask) {
        buttonSprite.getFrameWidth(0);
        int x = 0;
        int y = Game.screenHeight - 1;

        // Buttons are lifted 28 pixels when overlayCount is positive and the screen count is below
        // three.
        if (Game.overlayCount > 0 && ScreenLoader.getScreenCount() < 3) {
            y -= 28;
        }

        // Mask bit 1 draws frame 0 at the bottom-left, bit 2 draws frame 1 at the bottom-right,
        // and bit 4 draws frame 2 at the bottom-left, one pixel further left than bit 1's.
        if ((mask & 1) != 0) {
            buttonSprite.drawTransformed(g, 0, x + 1, y, Graphics.BOTTOM | Graphics.LEFT);
        }
        if ((mask & 2) != 0) {
            buttonSprite.drawTransformed(g, 1, Game.screenWidth - 1, y, Graphics.BOTTOM | Graphics.RIGHT);
        }
        if ((mask & 4) != 0) {
            buttonSprite.drawTransformed(g, 2, x, y, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     * The tag's first character is skipped and the rest is read as a 1-based frame number, so "#3"
     * draws frame 2; a non-numeric rest throws NumberFormatException. Returns that frame's width,
     * and a null g only measures.
     */
    public static final int drawSymbol(String tag, Graphics g, int x, int y, ImageFrames sheet) {
        int width = 0;
        int frame = Integer.parseInt(tag.substring(1)) - 1;
        if (g != null) {
            sheet.drawTransformed(g, frame, x + width, y, Graphics.TOP | Graphics.LEFT);
        }
        width += sheet.getFrameWidth(frame);
        return width;
    }
}
