/*
 * Shadows a battle sprite with a companion sprite whose animation and follow rule come from the
 * script bridge. forOwner picks type 3 for an owner of type 0 and type 4 otherwise. The first draw
 * pulls the animation and copies the owner's hot point and direction. Every bridge call is made
 * while holding the bridge's lock.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PetSprite extends BattleSprite {
    public BattleSprite owner;

    private PetSprite(BattleSprite owner, byte type) {
        super(type, (java.io.DataInputStream) null);
        this.owner = owner;
    }

    public final void syncWithOwner() {
        Bridge bridge = Game.getScriptBridge();
        synchronized (bridge) {
            this.setAnimate((Bundle) bridge.deref(bridge.invokeExport("BattleSprite_GetAnimate",
                    new int[]{this.spriteId})));
        }

        int[] sync = this.owner.getHotPoint();
        this.posX = (short) sync[0];
        this.posY = (short) sync[1];
        this.setDirection(this.owner.direction);
    }

    public static final PetSprite forOwner(BattleSprite owner) {
        return owner.type == 0 ? new PetSprite(owner, (byte) 3) : new PetSprite(owner, (byte) 4);
    }

    public final void draw(Graphics g) {
        if (this.animate == null) {
            this.syncWithOwner();
        }

        // A type-3 pet is drawn only while the script allows it to follow; any other type always
        // draws.
        if (this.canFollow() || this.type != 3) {
            super.draw(g);
        }

    }

    public final boolean canFollow() {
        Bridge bridge = Game.getScriptBridge();
        boolean follow;
        synchronized (bridge) {
            follow = bridge.invokeExport("PetSprite_CanFollow", new int[]{this.spriteId}) == 1;
        }

        return follow;
    }

    public final void onUpdate() {
        int state = 0;
        Bridge bridge = Game.getScriptBridge();
        int health;
        synchronized (bridge) {
            health = bridge.invokeExport("Sprite_GetShowAttribute", new int[]{this.spriteId, 19});
        }

        // Attribute 19 picks the row: below 20 gives 0, below 60 gives 1, else 2; facing direction
        // 2 adds 9, so 45 while facing 2 gives 10.
        if (health < 20) {
            state = 0;
        } else if (health < 60) {
            state = 1;
        } else {
            state = 2;
        }

        if (this.direction == 2) {
            state += 9;
        }

        // Frames restart only when the row changes, so the animation otherwise keeps running.
        if (state != this.animId) {
            this.animId = state;
            this.frameIndex = 0;
        }

    }

    public final void syncViewOffset(boolean force) {
        if (this.lastViewY == Game.cameraY && this.lastViewX == Game.cameraX && !force) {
            return;
        }
        super.syncViewOffset(force);
        Bridge bridge = Game.getScriptBridge();
        synchronized (bridge) {
            bridge.invokeExport("PetSprite_GetTitle", new int[]{this.spriteId, this.lastViewX, this.lastViewY});
        }

    }
}
