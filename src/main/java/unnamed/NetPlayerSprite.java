/*
 * Drives a sprite for a player other than the local hero: configure sets its fields, onTick
 * advances animation, path movement and an optional pet, and draw fetches the animation from the
 * script bridge on first use. A facing flag follows whether the owner equals LOCAL_ID, and
 * syncViewOffset reports the view position and that flag to the script when the camera or the flag
 * changes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class NetPlayerSprite extends Actor {

    public static int LOCAL_ID;
    private boolean facingFlag;

    public PetSprite pet;
    public byte kind;

    public boolean active;
    public short mapId;
    public short avatarIndex;
    public short spriteType;
    public int ownerId;
    public boolean hidden;
    /**
     * Set when facingFlag changes so the next syncViewOffset runs even if the camera did not move.
     */
    private boolean dirty;

    public NetPlayerSprite() {
        super((byte) 2, null);
        // Only the no-argument constructor calls reloadAnimate.
        reloadAnimate();
    }

    public NetPlayerSprite(Object packet) {
        super((byte) 2, packet);
    }


    public final void refreshAnimation() {
        Bridge bridge = Game.getScriptBridge();
        synchronized (bridge) {
            Bundle animData = (Bundle) bridge.deref(bridge.invokeExport("BattleSprite_GetAnimate",
                    new int[]{this.spriteId}));
            setAnimate(animData);
        }
        if (this.pet != null) {
            // The pet is placed at the sprite's hot point before being attached.
            int[] hotpoint = getHotPoint();
            this.pet.posX = (short) hotpoint[0];
            this.pet.posY = (short) hotpoint[1];
            attachTo(this.pet);
        }
    }

    public final void draw(Graphics g) {
        // Animation is loaded lazily, on the first draw while it is null.
        if (this.animate == null) {
            refreshAnimation();
        }
        super.draw(g);
        if (this.kind == 1 && this.ownerId != LOCAL_ID) {
            this.showBlood = true;
        } else {
            this.showBlood = false;
        }
    }

    public final void onTick(long delta, Game callback) {
        if (this.mapId != Game.currentMapId || this.ownerId == Game.playerHero.playerId) {
            return;
        }

        boolean isLocal = this.ownerId == LOCAL_ID;
        // True whenever facingFlag differs from isLocal; toggling makes them equal again.
        if ((isLocal && !this.facingFlag) || (!isLocal && this.facingFlag)) {
            this.facingFlag = !this.facingFlag;
            this.dirty = true;
            syncViewOffset(false);
        }

        super.updateAnimation();
        onUpdate();
        // flags moves from 0 to 1 while a path exists and back from 1 to 0 once it is gone; other
        // values are left alone.
        if (this.path != null) {
            if (this.flags == 0) {
                this.flags = 1;
            }
            updatePath();
        } else if (this.flags == 1) {
            this.flags = 0;
        }
        if (this.pet != null) {
            attachTo(this.pet);
            this.pet.onUpdate();
        }
    }

    public final void configure(boolean active, int ownerId, short mapId, short posX, short posY, byte avatarIndex, short animType,
                                byte kind, byte entityType, PetSprite pet, int teamId) {
        this.active = active;
        this.ownerId = ownerId;
        this.mapId = mapId;
        this.posX = posX;
        this.posY = posY;
        if (active) {
            this.avatarIndex = (short) avatarIndex;
            this.spriteType = animType;
            this.kind = kind;
            this.color = teamId;

            this.path = null;
            this.pet = pet;
        } else {
            // If findActiveUnit finds nothing for ownerId, the sprite becomes active with a
            // default look; if a unit is found, only owner, map and position change and active
            // stays false.
            NetPlayerSprite saved = Game.findActiveUnit(ownerId);
            if (saved == null) {
                this.active = true;
                this.avatarIndex = 0;
                this.spriteType = 1;
                this.kind = 0;
                this.path = null;
                this.pet = null;
            }
        }
        setState((byte) 1);
    }

    public final void syncViewOffset(boolean force) {
        // Skips the work only when the camera matches the last view, nothing is dirty and force is
        // false.
        if (this.lastViewY == Game.cameraY && this.lastViewX == Game.cameraX && this.dirty == false && !force) {
            return;
        }
        super.syncViewOffset(force);
        this.dirty = false;
        Bridge bridge = Game.getScriptBridge();
        synchronized (bridge) {
            bridge.invokeExport("NetPlayerSprite_GetTitle", new int[]{spriteId, this.lastViewX, this.lastViewY,
                    this.facingFlag ? 1 : 0});
        }
    }


}
