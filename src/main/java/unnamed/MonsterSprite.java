/*
 * Places a map monster from level data and runs its per-frame behaviour: patrolling a path,
 * chasing the player, starting a battle and walking back. load sets position, ranges, region,
 * drops and path, and must run before update, which reads them. update keeps a three-state machine
 * in aiState (0 patrol, 1 chase, 2 return home) driven by shared Game state such as battleState,
 * inMenu and the hero's position. shown hides the whole monster, while the inherited visible flag
 * hides only its body and status icons.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MonsterSprite extends BattleSprite {
    public byte aiState;
    /**
     * Three rows of item id and percent rate, filled by load; rows that are not filled keep item 0
     * and rate 0.
     */
    public short[][] dropTable;
    public int monsterId;
    public boolean shown;
    /**
     * Point the chase started from, saved as posX plus half the frame width and used to snap or
     * walk back.
     */
    public int homeX;
    public int homeY;
    public short idleSpeed;
    public short chaseSpeed;
    public boolean aggressive;
    public int dropItemId;
    // Position in Game.monsterList, set by Game.addMonster.
    public int listIndex;
    public byte tileX;
    public byte tileY;
    public short level;
    public short imageId;
    public short sightRange;
    public short attackRange;
    /**
     * Dropped to null on every patrol frame that has a path.
     */
    public byte[][] pathLayer;
    public byte[] region;

    /**
     * Starts in patrol state at idle speed. chaseSpeed is the speed used while chasing.
     */
    public MonsterSprite(DataInputStream dis) {
        super((byte) 1, dis);
        this.aiState = 0;
        this.idleSpeed = 10;
        this.chaseSpeed = 30;
        this.speed = this.idleSpeed;
        this.animId = 3;
    }

    public static final MonsterSprite createTemplate() {
        return new MonsterSprite((DataInputStream) null);
    }

    public final void load(int id, short type, boolean aggressive, boolean dropPattern, boolean visible, short level,
            byte tileX, byte tileY, byte reserved, byte ranges, int regionBounds, short[] pathPoints, byte[] dropItems,
            short[] dropRates) {
        this.monsterId = id;
        this.imageId = type;
        this.aggressive = aggressive;
        this.shown = visible;
        this.level = level;
        this.tileX = tileX;
        this.tileY = tileY;
        this.setRange(ranges);
        this.setRegion(regionBounds);
        this.dropTable = new short[3][2];
        // Only as many rows as dropItems holds are filled; dropRates is read at the same indexes.
        int len = dropItems.length;
        for (int i = 0; i < len; ++i) {
            this.dropTable[i][0] = (short) dropItems[i];
            this.dropTable[i][1] = dropRates[i];
        }

        Integer hiddenCount;
        // A positive count in Game.monsterRespawnTimers keeps this monster hidden. A count of zero or
        // less clears the stale entry and leaves the visible flag as given.
        if (Game.monsterRespawnTimers != null
                && (hiddenCount = (Integer) Game.monsterRespawnTimers.get(new Integer(id))) != null) {
            if (hiddenCount.intValue() > 0) {
                this.shown = false;
            } else {
                Game.monsterRespawnTimers.remove(new Integer(id));
            }
        }

        // Anchors the sprite at the bottom edge of its tile: with 16-pixel tiles, tileY 3 gives
        // posY 64.
        this.posX = (short) (tileX * Game.tileWidth);
        this.posY = (short) ((tileY + 1) * Game.tileHeight);
        len = pathPoints.length;
        if (len != 0) {
            this.path = new Vector();

            // each entry packs a grid step: high byte x, low byte y
            for (int i = 0; i < pathPoints.length; ++i) {
                short point = pathPoints[i];
                this.moveByGrid((byte) (point >> 8), (byte) (point & 255));
            }
        }

        // A single point gives no route, so the monster then stands still while patrolling.
        if (len == 1) {
            this.path = null;
        }

        if (this.path != null) {
            // A route whose first and last entries match is closed and gets loopMode 0; an open
            // route gets loopMode 1.
            if (((Integer) this.path.elementAt(0)).intValue() == ((Integer) this.path.elementAt(this.path.size() - 1))
                    .intValue()) {
                this.loopMode = 0;
            } else {
                this.loopMode = 1;
            }

            this.pathIndex = 1;
            this.pathStep = 1;
        }

    }

    /**
     * Hidden monsters are neither drawn here nor updated.
     */
    public final void draw(Graphics g) {
        if (this.shown) {
            super.draw(g);
        }

    }

    public final void paintIfVisible(Graphics g) {
        if (this.shown) {
            this.drawMonster(g);
        }
    }

    /**
     * Distance is measured once, before this frame's move, and compared squared so no square root
     * is needed.
     */
    public final void update(long frameTime, Game game) {
        if (!this.shown) {
            return;
        }
        super.updateAnimation();
        int[] playerPos = {Game.playerHero.posX, Game.playerHero.posY};
        int dx = playerPos[0] - this.posX;
        int dy = playerPos[1] - this.posY;
        int distSq = dx * dx + dy * dy;
        if ((this.aiState == 0) || (this.aiState == 2)) {
            // Sight only counts while no battle runs, the hero's grace timer is idle at -1, the
            // hero stands inside the region, no menu is open and the hero is strictly nearer than
            // sightRange; with sightRange 48, distSq must be below 2304. A returning monster can
            // start chasing again the same way.
            if (Game.battleState < 0 && Game.playerHero.graceTimer == -1
                    && this.isInRegion(playerPos[0], playerPos[1])
                    && (this.sightRange > 0) && distSq < (this.sightRange * this.sightRange)
                    && !Game.inMenu) {
                // With the team in follow mode 1 and not disbanded, the monster never starts a
                // chase.
                if ((Game.teamFollowMode != 1) || (Game.teamDisbanded)) {
                    this.aiState = 1;
                    this.homeX = this.posX + this.frameWidth / 2;
                    this.homeY = this.posY;
                    this.speed = this.chaseSpeed;
                }
            }
        }

        switch (this.aiState) {
        case 0:
            if (this.path != null) {
                if (this.pathLayer != null) {
                    this.pathLayer = null;
                }

                this.updatePath();
            }
            break;
        case 1:
            // Losing the hero outside the region or to a menu switches to returning home at idle
            // speed and skips the move this frame.
            if (!this.isInRegion(playerPos[0], playerPos[1]) || Game.inMenu) {
                this.aiState = 2;
                this.speed = this.idleSpeed;
                return;
            }

            this.moveTowards(playerPos[0], playerPos[1]);
            // A battle started elsewhere during the chase snaps the monster straight back home
            // instead of walking.
            if (Game.battleState >= 0) {
                this.aiState = 0;
                this.speed = this.idleSpeed;
                this.posX = (short) (this.homeX - this.frameWidth / 2);
                this.posY = (short) this.homeY;
            } else if (distSq <= this.attackRange * this.attackRange
                    && Game.battleState < 0 && Game.playerHero.graceTimer == -1) {
                if (!Game.inMenu && ((Game.teamFollowMode != 1) || (Game.teamDisbanded))) {
                    // Passes listIndex so the battle knows which monster fought, then resets this
                    // one to patrol at its home spot.
                    Game.enterBattle(this.listIndex);
                    this.aiState = 0;
                    this.speed = this.idleSpeed;
                    this.posX = (short) (this.homeX - this.frameWidth / 2);
                    this.posY = (short) this.homeY;
                }
            }
            break;
        case 2:
            // homeX was saved half a frame right of posX, so the walk back aims at the posX it left.
            this.moveTowards(this.homeX - this.frameWidth / 2, this.homeY);
            // Patrol resumes only once both coordinates equal the home point exactly.
            if (this.posX == this.homeX - this.frameWidth / 2 && this.posY == this.homeY) {
                this.aiState = 0;
            }
            break;
        }

    }

    // region holds x, y, width and height in tiles; all zero means no bounds
    public final boolean isInRegion(int worldX, int worldY) {
        // Example: region {2, 3, 4, 5} accepts tiles x 2 to 5 and y 3 to 7; the upper edges are
        // exclusive.
        int tx = worldX / Game.tileWidth;
        int ty = worldY / Game.tileHeight;
        if (this.region[0] == 0 && this.region[1] == 0 && this.region[2] == 0 && this.region[3] == 0) {
            return true;
        }
        return tx >= this.region[0] && tx < this.region[0] + this.region[2]
                && ty >= this.region[1] && ty < this.region[1] + this.region[3];
    }

    public final void offsetPos(int dx, int dy) {
        this.posX = (short) (this.posX + dx);
        this.posY = (short) (this.posY + dy);
        // Tile coordinates are recomputed from the shifted pixels by integer division.
        this.tileX = (byte) (this.posX / Game.tileWidth);
        this.tileY = (byte) (this.posY / Game.tileHeight);
    }

    /**
     * Each row is rolled on its own, so several items can drop at once; a row yields its item when
     * the roll is at most its rate and -1 otherwise. The result always has three entries.
     */
    public final int[] rollDrops() {
        int[] drops = new int[3];

        for (int i = 0; i < this.dropTable.length; ++i) {
            int roll = Game.randomRange(0, 100);
            if (roll <= this.dropTable[i][1]) {
                drops[i] = this.dropTable[i][0];
            } else {
                drops[i] = -1;
            }
        }

        return drops;
    }

    /**
     * Rolls afresh, so two calls can disagree; item id 0 from an unfilled row counts as no drop.
     */
    public final boolean hasNoDrops() {
        int[] drops = this.rollDrops();

        for (int i = 0; i < drops.length; ++i) {
            if (drops[i] != 0 && drops[i] != -1) {
                return false;
            }
        }

        return true;
    }

    // upper bits: sight range, lower 3 bits: attack range, both in half tiles
    public final void setRange(byte packed) {
        // Example: packed 43 gives sight 5 and attack 3 half tiles; with 16-pixel tiles that is 40
        // and 24 pixels. A negative byte yields a negative sight range, which update treats as no
        // sight.
        this.sightRange = (short) (packed >> 3);
        this.attackRange = (short) (packed & 7);
        this.sightRange = (short) (this.sightRange * Game.tileWidth / 2);
        this.attackRange = (short) (this.attackRange * Game.tileWidth / 2);
    }

    /**
     * Unpacks big-endian into x, y, width and height: 0x02030405 becomes {2, 3, 4, 5}; bytes above
     * 127 turn negative when stored.
     */
    public final void setRegion(int packed) {
        this.region = new byte[4];
        this.region[0] = (byte) (packed >> 24 & 255);
        this.region[1] = (byte) (packed >> 16 & 255);
        this.region[2] = (byte) (packed >> 8 & 255);
        this.region[3] = (byte) (packed & 255);
    }

    public final void onUpdate() {
    }

    /**
     * Also drops back to idle speed, but aiState is left as it was.
     */
    public final void setVisible(boolean visible) {
        this.shown = visible;
        this.speed = this.idleSpeed;
    }

    /**
     * Does nothing while the camera has not moved unless forced; otherwise updates the inherited
     * view offset, then passes sprite id and new offset to the script export under the bridge
     * lock.
     */
    public final void syncViewOffset(boolean force) {
        if (this.lastViewY == Game.cameraY && this.lastViewX == Game.cameraX && !force) {
            return;
        }
        super.syncViewOffset(force);
        Bridge bridge = Game.getScriptBridge();
        synchronized (bridge) {
            bridge.invokeExport("MonsterSprite_GetTitle", new int[]{this.spriteId, this.lastViewX, this.lastViewY});
        }

    }

    /**
     * Converts to screen space by subtracting the camera; the body comes from the animation bundle
     * when present, else from frames.
     */
    public final void drawMonster(Graphics g) {
        int drawX = this.posX - Game.cameraX;
        int drawY = this.posY - Game.cameraY;
        if (this.visible) {
            if (this.animate != null) {
                this.animate.paintCell(g, this.animId, this.frameIndex, drawX, drawY);
            } else if (this.frames != null) {
                int mirror = this.facingLeft ? 0 : 2;
                this.frames.drawAnchoredQuiet(g, this.frameIndex, drawX, drawY, mirror, 34);
            }
        }

        // The name tag sits above the top of the frame and is drawn even when visible is false;
        // its returned height lifts the icon row.
        drawY -= this.frameHeight;
        int nameBottom = this.drawNameTag(g, drawX, drawY);
        int iconY = drawY - nameBottom;
        if (this.visible && UiAssets.headAnim != null && this.effectIds != null && this.effectIds.length > 0) {
            int[] spriteInfo = UiAssets.headAnim.getCellBounds(0);
            // Centres the icon row on drawX using the first cell's width; for example, three
            // 12-pixel icons start 18 pixels to the left.
            int startX = drawX - spriteInfo[2] * this.effectIds.length / 2;

            for (int i = 0; i < this.effectIds.length; ++i) {
                UiAssets.headAnim.paintCell(g, this.effectIds[i], this.effectFrames[i], startX, iconY);
                // Each icon advances its own frame on every paint and wraps to 0 at the count
                // getCellWidth returns for that id.
                this.effectFrames[i]++;
                if (this.effectFrames[i] >= UiAssets.headAnim.getCellWidth(this.effectIds[i])) {
                    this.effectFrames[i] = 0;
                }

                startX += spriteInfo[2];
            }

            // Leaves iconY above the icon row for the mark drawn next.
            iconY -= spriteInfo[3];
        }

        if (this.showBlood) {
            int markX = this.posX - Game.cameraX - 3;
            // Bobs between -5 and -3 pixels, switching every 3 frames.
            int markY = (int) ((long) iconY + (Game.frameCounter / 3L % 2L * 2L - 5L));
            UiAssets.buttonSprite.drawTransformed(g, 4, markX, markY, 20);
        }

    }
}
