/*
 * Keeps the map state of a sprite whose identity lives in a script engine. The constructor
 * registers the object through the script bridge and keeps the returned spriteId. The name, death
 * test, show attributes, animation bundle and destruction all go through bridge exports, and each
 * export call holds a lock on the bridge object. On each frame, callers move the sprite with
 * updatePath, which walks the packed path Vector through moveTowards and offsetPos, step frames
 * with updateAnimation, and then call draw. draw paints the body and then stacks the name tag,
 * head effect icons and a blood marker upward from the sprite's top. Subclasses supply onUpdate,
 * which setDirection calls every time it runs.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class BattleSprite {
    /**
     * Optional sequence of frame indices used with frames; when null, updateAnimation counts
     * frameIndex upward instead.
     */
    public byte[] frameOrder;
    /**
     * Advanced before it is read, so the first stepped frame is frameOrder[1]; reaching the array
     * length wraps it to 0.
     */
    private int frameOrderIndex;
    public int spriteId;
    /**
     * When set, this Bundle takes precedence over frames in both updateAnimation and draw.
     */
    public Bundle animate;
    public ImageFrames frames;
    public int type;
    public int animId;
    public byte frameIndex;
    public byte flags;
    public byte direction;
    public boolean facingLeft;
    public short posX;
    public short posY;
    public short frameWidth;
    public short frameHeight;
    /**
     * Starts at 1 in the constructor; release destroys the script-side sprite once the count falls
     * to zero or below.
     */
    public int refCount;
    public boolean visible = true;
    /**
     * Waypoints as packed Integers; element 0 is the position recorded when addPathPoint started
     * the path.
     */
    public Vector path;
    public int pathIndex;
    /**
     * Direction of travel through path, +1 forward or -1 backward; only loopMode 1 sets it to -1.
     */
    public byte pathStep;
    /**
     * At the forward end of a path: 2 triggers a map change for any type; otherwise type 1
     * restarts at 0 or reverses at 1, and other types clear the path.
     */
    public byte loopMode;
    /**
     * The first three entries are passed to sendGotoMap when a loopMode 2 path ends; clearPath
     * replaces the array with zeros.
     */
    public short[] skillParams = new short[6];
    /**
     * moveTowards steps speed / 10 pixels on the longer axis per call, so 50 gives 5 px.
     */
    public short speed = 50;
    public short lastViewX = -100;
    public short lastViewY = -100;
    public int nameFrame;
    public int color;
    /**
     * Cell ids in UiAssets.headAnim drawn in a row above the name; effectFrames holds one frame
     * counter per id.
     */
    public byte[] effectIds;
    public short[] effectFrames;
    public boolean outlined;
    public String text;
    public String tag;
    public boolean showBlood = false;
    /**
     * A value above 0 selects titleAnim cell attackKind - 1 in drawNameTag; 0 shows no title.
     */
    public short attackKind;
    /**
     * Frame counter for the title animation, restarted by setAttackKind.
     */
    public int effectIndex;

    /**
     * Passes stored handles for this sprite and its companion object to the BattleSprite_Create
     * export; later script calls identify the sprite only by the spriteId this returns.
     */
    public BattleSprite(byte type, Object object)
    {
        this.type = type;
        this.attackKind = 0;
        Bridge bridge = Game.getScriptBridge();
        synchronized (bridge) {
            this.spriteId = bridge.invokeExport("BattleSprite_Create", new int[]{Bridge.storeObject(this), type, Bridge.storeObject(object)});
        }
        this.refCount = 1;
        this.nameFrame = 0;
    }

    public final BattleSprite retain() {
        this.refCount++;
        return this;
    }

    /**
     * Drops one reference and calls the script's destroy export once the count reaches zero or
     * below.
     */
    public final void release() {
        --this.refCount;
        if (this.refCount <= 0) {
            Bridge bridge = Game.getScriptBridge();
            synchronized (bridge) {
                bridge.invokeExport("BaseSprite_Destory", new int[]{this.spriteId});
            }
        }
    }

    public final int getShowAttribute(int attribute) {
        Bridge bridge = Game.getScriptBridge();
        synchronized (bridge) {
            return bridge.invokeExport("Sprite_GetShowAttribute", new int[]{this.spriteId, attribute});
        }
    }

    /**
     * Only a return of 1 from the export counts as dead.
     */
    public final boolean isDead() {
        Bridge bridge = Game.getScriptBridge();
        boolean dead;
        synchronized (bridge) {
            dead = bridge.invokeExport("Sprite_TestDie", new int[] { this.spriteId }) == 1;
        }
        return dead;
    }

    /**
     * A Bundle animation steps on every call and wraps at getCellWidth(animId), which serves as
     * its frame count. ImageFrames step only on every third global frame, either sequentially or
     * through frameOrder, and wrap at getFrameTotal.
     */
    public final void updateAnimation()
    {
        // Runs before any animation check, so the camera position is recorded even for a sprite
        // with nothing attached.
        syncViewOffset(false);

        if (this.animate != null) {
            this.frameIndex += 1;
            // Example: with 4 cells, frameIndex goes 1, 2 and 3, and then 4 is reset to 0.
            if (this.frameIndex >= this.animate.getCellWidth(this.animId)) {
                this.frameIndex = 0;
                return;
            }
        } else if (this.frames != null) {
            if (this.frameOrder == null) {
                if (Game.frameCounter % 3L == 0L)
                    this.frameIndex += 1;
            } else if (Game.frameCounter % 3L == 0L) {
                this.frameOrderIndex += 1;
                if (this.frameOrderIndex == this.frameOrder.length) {
                    this.frameOrderIndex = 0;
                }
                this.frameIndex = this.frameOrder[this.frameOrderIndex];
            }
            // This check also catches frameOrder entries past the last frame, which are shown as
            // frame 0.
            int frameTotal = this.frames.getFrameTotal();
            if (this.frameIndex >= frameTotal)
                this.frameIndex = 0;
        }
    }

    /**
     * Copies the camera position into lastViewX and lastViewY whatever forceUpdate is.
     */
    public void syncViewOffset(boolean forceUpdate)
    {
        this.lastViewX = Game.cameraX;
        this.lastViewY = Game.cameraY;
    }

    public void draw(Graphics g)
    {
        // Screen position is the world position minus the camera offset.
        int vmX = this.posX - Game.cameraX;
        int vmY = this.posY - Game.cameraY;

        if (this.visible) {
            if (this.animate != null) {
                this.animate.paintCell(g, this.animId, this.frameIndex, vmX, vmY);
            } else if (this.frames != null) {
                this.frames.drawTransformed(g, this.frameIndex, vmX, vmY, 34);
            }
        }

        // The name tag is drawn even when visible is false; only the body, the effect icons and
        // the order of layers depend on it.
        int nameHeight = drawNameTag(g, vmX, vmY - this.frameHeight);
        // curY tracks the top of everything stacked so far, and each layer subtracts its own
        // height.
        int curY = vmY - this.frameHeight - nameHeight;
        int accent;
        if ((this.visible) && (UiAssets.headAnim != null) && (this.effectIds != null) && (this.effectIds.length > 0)) {
            int[] f = UiAssets.headAnim.getCellBounds(0);
            // Every icon is spaced by cell 0's width. With 3 icons 10 px wide, the row starts 15
            // px left of vmX.
            int effectX = vmX - f[2] * this.effectIds.length / 2;
            int effectY = curY;
            for (accent = 0; accent < this.effectIds.length; accent++) {
                UiAssets.headAnim.paintCell(g, this.effectIds[accent], this.effectFrames[accent], effectX, effectY);
                // Each icon's frame advances once per draw call and wraps at that cell's frame
                // count.
                this.effectFrames[accent] += 1;
                if (this.effectFrames[accent] >= UiAssets.headAnim.getCellWidth(this.effectIds[accent])) {
                    this.effectFrames[accent] = 0;
                }
                effectX += f[2];
            }
            curY -= f[3];
        }
        if (this.showBlood) {
            int bloodX = this.posX - Game.cameraX - 3;
            // frameCounter / 3 % 2 alternates between 0 and 1 every 3 frames, giving an offset of
            // -5 or -3, so the marker bobs by 2 px.
            int bloodY = (int)(curY + (Game.frameCounter / 3L % 2L * 2L - 5L));
            UiAssets.buttonSprite.drawTransformed(g, 4, bloodX, bloodY, 20);
        }
    }

    /**
     * Draws the text lines upward from baseY, with the first line lowest, then at most one icon
     * above them. Returns the total height used, or 0 when text is null or empty.
     */
    public final int drawNameTag(Graphics graphics, int centerX, int baseY)
    {
        int nameHeight = 0;
        boolean iconDrawn = false;

        if ((this.text != null) && (this.text.length() > 0)) {
            graphics.setFont(GameUi.font);
            String[] lines = TextUtils.splitLines(this.text);
            // A color of 0 selects the default text colour.
            int textColor = this.color == 0 ? 16776960 : this.color;

            for (int i = 0; i < lines.length; i++) {
                int textWidth = GameUi.font.stringWidth(lines[i]);
                int startX = centerX - textWidth / 2;
                // Keeps each line on screen: the left edge is at least 2, and a line that would
                // run past screenWidth is shifted left to end there.
                if (startX < 2)
                    startX = 2;
                else if (startX + textWidth > Game.screenWidth) {
                    startX = Game.screenWidth - textWidth;
                }
                if (this.outlined)
                    Game.drawText(graphics, lines[i], startX, baseY - nameHeight, 36, 0, textColor, true);
                else {
                    Game.drawText(graphics, lines[i], startX, baseY - nameHeight, 36, textColor);
                }
                nameHeight += GameUi.font.getHeight();
            }

            // For type 2 sprites, the first text line is looked up in the script's netPlayerList
            // table, and a stored value of 1 draws the animated battle icon.
            if ((Game.scriptBridge != null) && (this.type == 2) && (UiAssets.battleAnim != null)) {
                Hashtable table = (Hashtable)Game.scriptBridge.deref(VariableStore.getInt("netPlayerList"));
                Object frameObj = table.get(lines[0]);
                int frame;
                if (frameObj != null) {
                    frame = ((Integer)frameObj).intValue();
                } else {
                    frame = 0;
                    // An absent name restarts the icon animation for when it appears again.
                    this.nameFrame = 0;
                }

                if (frame == 1) {
                    iconDrawn = true;
                    int[] f = UiAssets.battleAnim.getCellBounds(0);
                    // Centres the cell on centerX and sits its bottom on the text block,
                    // subtracting the cell's first two bound values as its origin offset.
                    int iconX = centerX - f[0] - f[2] / 2;
                    int iconY = baseY - nameHeight - f[1] - f[3];
                    UiAssets.battleAnim.paintCell(graphics, 0, this.nameFrame, iconX, iconY);
                    this.nameFrame += 1;
                    if (this.nameFrame >= UiAssets.battleAnim.getCellWidth(0)) {
                        this.nameFrame = 0;
                    }
                    nameHeight += f[3];
                }
            }

            // A title icon is drawn only when no battle icon was drawn and titles are switched on.
            if ((!iconDrawn) && (Game.showTitles) && (Game.scriptBridge != null) && (UiAssets.titleAnim != null)) {
                int frameIndex = 0;
                // Example: attackKind 3 selects cell 2; attackKind 0 gives -1, and nothing is
                // drawn. A cell index past getCellCount is skipped too.
                frameIndex = this.attackKind > 0 ? this.attackKind - 1 : -1;
                if ((frameIndex >= 0) && (frameIndex < UiAssets.titleAnim.getCellCount())) {
                    int[] f = UiAssets.titleAnim.getCellBounds(frameIndex);
                    int iconX = centerX - f[0] - f[2] / 2;
                    int iconY = baseY - nameHeight - f[1] - f[3];
                    UiAssets.titleAnim.paintCell(graphics, frameIndex, this.effectIndex, iconX, iconY);
                    this.effectIndex += 1;
                    if (this.effectIndex >= UiAssets.titleAnim.getCellWidth(frameIndex)) {
                        this.effectIndex = 0;
                    }
                    nameHeight += f[3];
                }
            }
        }
        return nameHeight;
    }

    /**
     * Moves one step toward the current waypoint per call; pathIndex advances by pathStep only
     * once the sprite stands on the waypoint. path must be non-null.
     */
    public final void updatePath()
    {
        short curX = this.posX;
        short curY = this.posY;

        // An index already past the end wraps to 0 before it is read.
        if (this.pathIndex >= this.path.size()) {
            this.pathIndex = 0;
        }

        int point = ((Integer)this.path.elementAt(this.pathIndex)).intValue();
        // Unpacks x from the high 16 bits and y from the low 16 bits, so y reads back in the range
        // 0 to 65535.
        int pointX = point >> 16;
        int pointY = point & 0xFFFF;

        if ((pointX - curX != 0) || (pointY - curY != 0)) {
            moveTowards(pointX, pointY);
            return;
        }

        this.pathIndex += this.pathStep;
        // Forward end of the path. For type 1, loopMode 0 jumps back to index 1. Otherwise the
        // sprite reverses: with 4 points, the index goes from 4 to 2 and pathStep becomes -1.
        if (this.pathIndex == this.path.size()) {
            if (this.loopMode != 2) {
                if (this.type == 1) {
                    if (this.loopMode == 0) {
                        this.pathIndex = 1;
                    } else {
                        this.pathIndex -= 2;
                        this.pathStep = -1;
                    }
                } else if (this.type == 2) {
                    clearPath();
                } else {
                    clearPath();
                }
            } else {
                // Drops the path, sends a map change with the first three skillParams and sets
                // playerHero to state 0.
                this.path = null;
                EventSender.sendGotoMap(this.skillParams[0], this.skillParams[1], this.skillParams[2], true);
                Game.playerHero.setState((byte)0);
            }
        } else if ((this.pathIndex == -1) && (this.loopMode == 1)) {
            this.pathIndex = 1;
            this.pathStep = 1;
        }
    }

    public final void moveByGrid(byte gridX, byte gridY)
    {
        // Converts tile coordinates to pixels. For example, grid (3, 2) with 16 px tiles queues
        // (48, 32).
        addPathPoint((short)(gridX * Game.tileWidth), (short)(gridY * Game.tileHeight));
    }

    public final void addPathPoint(short pixelX, short pixelY)
    {
        // Only a point equal to the current position is skipped; a repeat of any other point is
        // still appended.
        if ((pixelX == this.posX) && (pixelY == this.posY)) {
            return;
        }

        // Path points are packed as (x << 16 | y).
        if (this.path == null) {
            // A new path records the current position as element 0 and sets pathIndex to 1, so
            // movement starts toward the point just added.
            this.path = new Vector();
            this.path.addElement(new Integer(this.posX << 16 | this.posY));
            this.pathIndex = 1;
            this.pathStep = 1;
        }

        this.path.addElement(new Integer(pixelX << 16 | pixelY));
    }

    /**
     * Takes one step of up to speed / 10 px on the longer axis and scales the other axis so the
     * step follows the line to the target. It then sets facing and direction from the offset
     * measured before the step. Returns true only when already at the target.
     */
    public final boolean moveTowards(int targetX, int targetY)
    {
        int dx = this.posX;
        int dy = this.posY;
        int dis_x = Math.abs(targetX - dx);
        int dis_y = Math.abs(targetY - dy);

        if ((dis_x == 0) && (dis_y == 0)) {
            return true;
        }

        int step_x = this.speed / 10;
        // When speed is below 10 the step is 0, and 1 px is taken only on every tenth global
        // frame.
        if ((step_x < 1) && (Game.frameCounter % 10L == 0L)) {
            step_x = 1;
        }
        int step_y = step_x;
        if ((dis_x >= dis_y) && (dis_x != 0)) {
            // Fixed-point ratio scaled by 10000. Example: dis_x 30, dis_y 10 and step 5 give 5 *
            // 10000 / 30 = 1666, then 10 * 1666 / 10000 = 1, so the step is (5, 1).
            step_y = dis_y * (step_x * 10000 / Math.abs(dis_x)) / 10000;
        }
        if ((dis_x < dis_y) && (dis_y != 0)) {
            step_x = dis_x * (step_y * 10000 / Math.abs(dis_y)) / 10000;
        }

        // Clamps the step so it lands exactly on the target rather than overshooting.
        if (Math.abs(dis_x) < step_x) step_x = Math.abs(dis_x);
        if (Math.abs(dis_y) < step_y) step_y = Math.abs(dis_y);

        if (targetX - dx < 0) {
            step_x = -step_x;
        }
        if (targetY - dy < 0) {
            step_y = -step_y;
        }
        offsetPos(step_x, step_y);

        // These offsets come from the position before offsetPos, so the direction reflects where
        // the step began.
        targetX = targetX - dx;
        targetY = targetY - dy;
        byte newDir = this.direction;

        // facingLeft is true whenever the target lies to the right (offset x above 0) and false
        // otherwise, whatever the vertical offset.
        if ((targetX > 0) && (targetY >= 0))
            this.facingLeft = true;
        else if ((targetX > 0) && (targetY <= 0))
            this.facingLeft = true;
        else if ((targetX <= 0) && (targetY >= 0))
            this.facingLeft = false;
        else if ((targetX <= 0) && (targetY <= 0)) {
            this.facingLeft = false;
        }
        // Direction codes follow the dominant axis: 3 for right, 2 for left, 1 for y increasing
        // and 0 for y decreasing. When abs(x) equals abs(y), the y axis decides.
        if (Math.abs(targetX) > Math.abs(targetY)) {
            if(targetX > 0)
                newDir = 3;
            else if(targetX < 0) {
                newDir = 2;
            }
        } else if (targetY > 0)
            newDir = 1;
        else if (targetY < 0) {
            newDir = 0;
        }

        // The frame restarts only when the direction actually changes.
        if (newDir != this.direction) {
            setDirection(newDir);
            this.frameIndex = 0;
        }
        return false;
    }

    public void offsetPos(int dx, int dy)
    {
        // The sums are cast back to short, so a position wraps outside the short range.
        this.posX = ((short)(this.posX + dx));
        this.posY = ((short)(this.posY + dy));
    }

    public final void setDirection(byte newDirection)
    {
        // Frame size is refreshed from the current animation only when the direction really changes.
        if ((this.animate != null) && (this.direction != newDirection)) {
            int[] f = this.animate.getCellBounds(this.animId);
            this.frameWidth = ((short)f[2]);
            this.frameHeight = ((short)f[3]);
        }
        this.direction = newDirection;
        // onUpdate runs on every call, even when the direction is unchanged.
        onUpdate();
    }

    public abstract void onUpdate();

    /**
     * newFrames must be non-null. The frame size is taken from frame 0, and an animId of 0 is
     * raised to 1.
     */
    public final void setFrames(ImageFrames newFrames)
    {
        this.frames = newFrames;
        this.frameIndex = 0;
        this.frameWidth = ((short)this.frames.getFrameWidth(this.frameIndex));
        this.frameHeight = ((short)this.frames.getFrameHeight(this.frameIndex));
        if (this.animId == 0)
            this.animId = 1;
    }

    /**
     * Fetches the script's current animation handle, dereferences it to a Bundle and installs it
     * with setAnimate, all while holding the bridge lock.
     */
    public final void reloadAnimate()
    {
        this.frameIndex = 0;
        Bridge bridge = Game.getScriptBridge();
        synchronized (bridge) {
            int bundleId = bridge.invokeExport("BattleSprite_GetAnimate", new int[]{this.spriteId});
            setAnimate((Bundle)bridge.deref(bundleId));
        }
    }

    public final void setAnimate(Bundle newAnimate)
    {
        this.animate = newAnimate;
        this.frameIndex = 0;
        // frameIndex was just reset, so the size comes from getCellBounds(0) rather than animId;
        // setDirection later refreshes it from animId.
        int[] f = this.animate.getCellBounds(this.frameIndex);
        this.frameWidth = ((short)f[2]);
        this.frameHeight = ((short)f[3]);
    }

    public final void clearPath()
    {
        this.path = null;
        this.skillParams = new short[6];
    }

    /**
     * Point just behind the sprite for its facing, where a team follower or pet stands. Left and
     * right offset by the width plus 2 px; up and down move by half the size.
     */
    public final int[] getHotPoint()
    {
        // Direction 0 moves the point down and direction 1 moves it up by half the height, and
        // both add half the width to the right. Any other code returns the position unchanged.
        int[] hotPoint = {this.posX, this.posY };
        switch (this.direction)
        {
            case 2:
                hotPoint[0] += this.frameWidth + 2;
                break;
            case 3:
                hotPoint[0] -= this.frameWidth + 2;
                break;
            case 0:
                hotPoint[0] += this.frameWidth / 2;
                hotPoint[1] += this.frameHeight / 2;
                break;
            case 1:
                hotPoint[0] += this.frameWidth / 2;
                hotPoint[1] -= this.frameHeight / 2;
        }
        return hotPoint;
    }

    /**
     * Places the pet one pet-width to the right for directions 0 and 1, or to the left for 2 and
     * 3, half a pet-height below posY. A point within 15 px of the screen's left edge moves to the
     * right side, and one within 15 px of the bottom moves up to frameHeight above posY.
     */
    public final int[] getAttachPoint(PetSprite pet)
    {
        int[] attachPoint = {this.posX, this.posY + pet.frameHeight / 2};

        switch (this.direction)
        {
            case 0:
            case 1:
                attachPoint[0] += pet.frameWidth;
                break;
            case 2:
            case 3:
                attachPoint[0] -= pet.frameWidth;
        }

        if (attachPoint[0] - Game.cameraX < 15)
        {
            attachPoint[0] = (this.posX + pet.frameWidth);
        }

        if (attachPoint[1] - Game.cameraY > Game.screenHeight - 15)
        {
            attachPoint[1] = (this.posY - this.frameHeight);
        }
        return attachPoint;
    }

    public final void attachTo(PetSprite pet) {
        int[] attachPoint = getAttachPoint(pet);
        int dx = pet.posX - attachPoint[0];
        int dy = pet.posY - attachPoint[1];
        // Squared distance is compared with screenWidth squared, so no square root is needed. For
        // example, a 240 px screen gives a limit of 57600.
        int dis = dx * dx + dy * dy;

        if (dis > Game.screenWidth * Game.screenWidth)
        {
            // A pet more than a screen width away jumps straight to the point; a nearer pet walks
            // one step and animates.
            pet.posX = (short)attachPoint[0];
            pet.posY = (short)attachPoint[1];
        } else {
            pet.moveTowards(attachPoint[0], attachPoint[1]);
            pet.updateAnimation();
        }
    }

    public final void setEffects(byte[] effectIds)
    {
        // Gives each icon a fresh frame counter starting at 0. With null, the old effectFrames
        // array is kept, but draw skips effects.
        this.effectIds = effectIds;
        if (this.effectIds != null)
            this.effectFrames = new short[this.effectIds.length];
    }

    public final String getName()
    {
        int n = 0;
        Bridge bridge = Game.getScriptBridge();
        synchronized (bridge) {
            n = bridge.invokeExport("BattleSprite_GetName", new int[] { this.spriteId });
        }
        // The export returns a handle, which is dereferenced to the String after the lock is
        // released.
        return (String)Game.getScriptBridge().deref(n);
    }

    public final void setName(String name) {
        Bridge bridge = Game.getScriptBridge();
        synchronized (bridge) {
            // Stores the name in the bridge's object table and passes its handle to the script.
            bridge.invokeExport("BattleSprite_SetName", new int[] { this.spriteId, Bridge.storeObject(name) });
        }
    }

    public final void setAttackKind(short newAttackKind)
    {
        // The title animation restarts only when the kind actually changes.
        if (this.attackKind != newAttackKind) {
            this.attackKind = newAttackKind;
            this.effectIndex = 0;
        }
    }
}
