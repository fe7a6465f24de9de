package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlayerSprite extends Actor {
    public int rank;
    public short prevX;
    public short prevY;
    public short flags2;
    public short level;
    public short armor;
    public short skillId;
    public Behavior behavior;
    /**
     * Minus one marks that no target is selected; any valid target id is assumed non-negative.
     */
    public int targetId = -1;
    public short[][] skillTable;

    static final byte[][] ICON_FRAMES_UNUSED_GUARD = null;
}
