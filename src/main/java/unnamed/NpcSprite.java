/*
 * Draws and updates an NPC placed on the tile grid, with its frame bottom-aligned to its tile, a
 * name tag above it, an optional animated marker and a timed speech bubble. update tracks whether
 * the player is within 50 pixels and advances the marker animation. syncViewOffset then asks the
 * script bridge for the NPC's title when the camera moved or update flagged a change. setAnimSet
 * and reset control which marker sequence plays, and configure fills in identity, tile position,
 * image and flags after construction.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

// NPC 스프라이트
public final class NpcSprite extends BattleSprite {
    public static int lastFocusedId = -1;
    /**
     * Per-tick marker frame sequences for animSet values 1 to 4, indexed by animSet - 1; repeats
     * hold each frame for several ticks.
     */
    public static final byte[][] frameSequences = {
            {0, 0, 0, 0, 1, 1, 1, 1},
            {6, 6, 6, 7, 7, 7, 8, 8, 8, 9, 9, 9},
            {2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5},
            {10, 10, 10, 10, 11, 11, 11, 11}
    };
    public int animSet;
    public int npcId;
    public int tileX;
    public int tileY;
    public short imageId;
    public byte facing;
    private boolean nearPlayer;
    /**
     * Set by update when the near-player state flips, and cleared by syncViewOffset after it
     * refreshes the title.
     */
    private boolean dirty;
    public short inView;
    public String label;
    public boolean solid;
    public boolean active;
    public byte markerFrame;

    public NpcSprite(DataInputStream in) {
        super((byte) 5, in);
        this.color = 13421772;
    }

    /**
     * The reserved and reservedFlag arguments are accepted but not stored.
     */
    public final void configure(int npcId, short imageId, byte tileX, byte tileY, short reserved, byte facing, boolean solid, boolean active, boolean reservedFlag, String label) {
        this.npcId = npcId;
        this.imageId = imageId;
        this.tileX = tileX;
        this.tileY = tileY;
        this.facing = facing;
        this.solid = solid;
        this.active = active;
        this.label = label;
    }

    /**
     * Same as the other configure overload, but also sets tag.
     */
    public final void configure(int npcId, short imageId, byte tileX, byte tileY, short reserved, byte facing, boolean solid, boolean active, boolean reservedFlag, String label, String tag) {
        this.npcId = npcId;
        this.imageId = imageId;
        this.tileX = tileX;
        this.tileY = tileY;
        this.facing = facing;
        this.solid = solid;
        this.active = active;
        this.label = label;
        this.tag = tag;
    }

    /**
     * Draws only when active and in view. The frame is positioned at the bottom edge of its tile,
     * converted to screen space by subtracting the camera offsets.
     */
    public final void draw(Graphics g) {
        if (this.active && this.inView != 0) {
            int drawX = this.tileX * Game.tileWidth - Game.cameraX;
            int drawY = (this.tileY + 1) * Game.tileHeight - Game.cameraY;
            this.frames.drawTransformed(g, this.frameIndex, drawX, drawY, 36);
            this.drawNameTag(g, drawX + this.frameWidth / 2, drawY - this.frameHeight);
            if (this.animSet != 0) {
                byte spriteFrame = frameSequences[this.animSet - 1][this.markerFrame];
                int x = drawX + this.frameWidth / 2;
                int y = drawY - this.frameHeight - 2;
                // The marker is raised by one font height per text line so it clears the text: two
                // lines at font height 14 lift it 28 pixels.
                if (this.text != null && this.text.length() > 0) {
                    String[] lines = TextUtils.splitLines(this.text);
                    y -= GameUi.fontHeight * lines.length;
                }

                UiAssets.exclamationSprite.drawTransformed(g, spriteFrame, x, y, 33);
            }

            EffectParams effect;
            // Effects are looked up by npcId; frame 0 means inactive, a negative frame never
            // counts down.
            if ((effect = (EffectParams) Game.effectById.get(new Integer(this.npcId))) != null && effect.frame != 0) {
                // Bubble and tip positions are offsets from the frame's top-right corner.
                int ex = drawX + this.frameWidth;
                int ey = drawY - this.frameHeight;
                Game.drawBubbleMenu(g, effect.text, ex + effect.x, ey + effect.y, effect.maxWidth, effect.boxBelow, ex + effect.tipX, ey + effect.tipY, effect.textColor, effect.fillColor, effect.borderColor, effect.padding, effect.arc);
                if (effect.frame > 0) {
                    --effect.frame;
                    if (effect.frame == 0) {
                        Game.drawBubbleMenu(null, effect.text, 0, 0, 0, false, 0, 0, 0, 0, 0, 0, 0);
                        // Removal uses effect.kind, not npcId, as the key.
                        Game.effectById.remove(new Integer(effect.kind));
                    }
                }
            }

        }
    }

    /**
     * Measures squared distance from the player to the NPC's foot point, the centre of frame 0 at
     * the bottom of its tile, so no square root is needed.
     */
    public final void update(long time, Game game) {
        if (this.active && this.inView != 0) {
            super.updateAnimation();
            short playerX = Game.playerHero.posX;
            short playerY = Game.playerHero.posY;
            // Squared distance is compared to 2500, the square of 50.
            int distSq = (playerX - (this.tileX * Game.tileWidth + this.frames.getFrameWidth(0) / 2)) * (playerX - (this.tileX * Game.tileWidth + this.frames.getFrameWidth(0) / 2))
                    + (playerY - (this.tileY + 1) * Game.tileHeight) * (playerY - (this.tileY + 1) * Game.tileHeight);
            // 플레이어가 50픽셀 안에 들어오거나 벗어나면 제목을 다시 갱신
            if (distSq < 2500) {
                if (!this.nearPlayer) {
                    this.nearPlayer = true;
                    this.dirty = true;
                }
            } else if (this.nearPlayer) {
                this.nearPlayer = false;
                this.dirty = true;
            }

            // The marker index advances one step per update and wraps: animSet 1 cycles indices 0
            // to 7, showing frame 0 for four ticks and then frame 1 for four.
            if (this.animSet != 0) {
                ++this.markerFrame;
                if (this.markerFrame >= frameSequences[this.animSet - 1].length) {
                    this.markerFrame = 0;
                }
            }

        }
    }

    /**
     * Returns x, y, width and height. Coordinates are used as given unless type is 5, in which
     * case tiles are converted to pixels.
     */
    public final int[] getBounds() {
        int boundsX = this.tileX;
        int boundsY = this.tileY;
        if (this.type == 5) {
            boundsX = this.tileX * Game.tileWidth;
            boundsY = this.tileY * Game.tileHeight;
        }

        int x;
        int y;
        short width;
        short height;
        if (this.frames.subFrameOffsets != null && this.frames.subFrameOffsets[this.frameIndex] != null) {
            // The hit box sits in the frame, which is drawn up from the bottom of its tile.
            x = boundsX + this.frames.subFrameOffsets[this.frameIndex][0];
            // Example: tile height 16, frame height 32 and offset y 20 give y = boundsY + 16 - 32
            // + 20 = boundsY + 4.
            y = boundsY + Game.tileHeight - this.frames.getFrameHeight(this.frameIndex) + this.frames.subFrameOffsets[this.frameIndex][1];
            width = this.frames.subFrameOffsets[this.frameIndex][2];
            height = this.frames.subFrameOffsets[this.frameIndex][3];
        } else {
            x = boundsX;
            y = boundsY;
            width = this.frameWidth;
            // Without a per-frame box, the bounds are the frame's width by one tile's height.
            height = Game.tileHeight;
        }

        return new int[]{x, y, width, height};
    }

    /**
     * Only raises the marker set; a lower value is ignored until reset. markerFrame restarts
     * because rows differ in length, so an old index of 11 would overrun an eight-entry row.
     */
    public final void setAnimSet(byte val) {
        if (this.animSet < val) {
            this.animSet = val;
            this.markerFrame = 0;
        }
    }

    public final void reset() {
        this.animSet = 0;
        this.markerFrame = 0;
    }

    public final void onUpdate() {
    }

    /**
     * Refreshes only on camera movement, a near-player flip or force. It sends the sprite id, the
     * view offsets left by the superclass call and the near flag to the bridge.
     */
    public final void syncViewOffset(boolean force) {
        if (this.lastViewY != Game.cameraY || this.lastViewX != Game.cameraX || this.dirty || force) {
            super.syncViewOffset(force);
            this.dirty = false;
            Bridge pb = Game.getScriptBridge();
            synchronized (pb) {
                pb.invokeExport("NpcSprite_GetTitle", new int[]{this.spriteId, this.lastViewX, this.lastViewY, this.nearPlayer ? 1 : 0});
            }

        }
    }
}
