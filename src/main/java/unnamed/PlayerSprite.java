package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlayerSprite extends Actor {
    // The HUD bar across the top of the map, topbar.png.
    public static Image topBarImage;
    public int playerId;
    public short prevX;
    public short prevY;
    public short sentX;
    public short sentMapId;
    public short sentY;
    public short skillId;
    public PetSprite pet;
    /**
     * Grace countdown in ms after a battle, a map load or a battle request; -1 when off. Monsters
     * engage only while it is -1.
     */
    public int graceTimer = -1;
    public short[][] skillTable;
    public int skillPoints;
    // The avatar (face) index.
    public short avatarIndex;

    public PlayerSprite(short x, short y, boolean facingLeft) {
        super((byte) 0, null);
        this.posX = x;
        this.posY = y;
        this.prevX = x;
        this.prevY = y;
        this.facingLeft = facingLeft;
    }

    /**
     * Each frame: keeps the last position for the hit tests, then walks one step by keys (cut short
     * by a blocking tile, NPC or the map border) or along the script path, and brings the pet along.
     */
    public final void update(long frameTime, Game game) {
        this.prevX = this.posX;
        this.prevY = this.posY;
        updateAnimation();
        if (this.flags == 1) {
            int step = this.speed / 10;
            int dx = this.direction == 2 ? -step : this.direction == 3 ? step : 0;
            int dy = this.direction == 0 ? -step : this.direction == 1 ? step : 0;
            int[] box = getHitBox();
            int free = game.clipMove(box[0] + dx, box[1] + dy, box[2], box[3], this.direction, step, box[0], box[1]);
            offsetPos(dx < 0 ? -free : dx > 0 ? free : 0, dy < 0 ? -free : dy > 0 ? free : 0);
        } else if (this.flags == 5) {
            if (this.path != null) {
                updatePath();
            } else {
                setState((byte) 0);
            }
        }
        if (this.pet != null) {
            attachTo(this.pet);
        }
    }

    /**
     * Key walking, only while idle or walking by keys: a held direction key (its index is the
     * direction) walks that way; a double-tapped one (Game.keyRepeatHeld) walks on until the next
     * key press.
     */
    public final void handleInput() {
        if (this.flags != 0 && this.flags != 1) {
            return;
        }
        for (byte key = 0; key < 4; key++) {
            if (Game.isKeyHeld(key, false)) {
                setDirection(key);
                setState((byte) 1);
                return;
            }
        }
        if (this.flags == 1 && !Game.keyRepeatHeld) {
            setState((byte) 0);
        }
    }

    // The hero stands on one tile above its feet point, the box Game.canMoveFrom tests.
    public final int[] getHitBox() {
        return new int[]{this.posX, this.posY - Game.tileHeight, Game.tileWidth, Game.tileHeight};
    }

    public final int[] getPrevHitBox() {
        return new int[]{this.prevX, this.prevY - Game.tileHeight, Game.tileWidth, Game.tileHeight};
    }

    public final void drawTopBar(Graphics g) {
        if (topBarImage != null) {
            g.drawImage(topBarImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void moveTo(short x, short y) {
        addPathPoint(x, y);
        setState((byte) 5);
    }

    // Stops the hero where it stands, after the log-in and after a battle.
    public final void resetState() {
        this.path = null;
        setState((byte) 0);
    }

    // Starts an empty table, one row per skill point; nothing in Java reads it.
    public final void buildSkillTable() {
        this.skillTable = new short[this.skillPoints][];
    }
}
