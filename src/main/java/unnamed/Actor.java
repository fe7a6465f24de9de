package unnamed;

/**
 * A walking character on the map: the hero and the other players. The move state is kept in
 * flags: 0 idle, 1 walking by keys, 2 following the team leader, 5 walking a script path.
 */
public abstract class Actor extends BattleSprite {

    public Actor(byte type, Object object) {
        super(type, object);
    }

    /**
     * Any state but 0 shows the walking animation, picked by onUpdate.
     */
    public final void setState(byte state) {
        this.flags = state;
        onUpdate();
    }

    public final void onUpdate() {
        int act = this.direction;
        if (this.flags != 0) {
            // Walking animations sit four ids after the standing ones, e.g. direction 2 walks with
            // animId 6.
            act = this.direction + 4;
        }
        if (act != this.animId) {
            this.animId = act;
            // Restarting at frame 0 only on a change keeps the running animation from resetting
            // every tick.
            this.frameIndex = 0;
        }
    }

    // Grid position.
    public final byte getTileX() {
        // Pixel to tile; the cast wraps coordinates beyond 127 tiles.
        return (byte) (this.posX / Game.tileWidth);
    }

    public final byte getTileY() {
        return (byte) (this.posY / Game.tileHeight);
    }
}
