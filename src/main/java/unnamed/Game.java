/*
 * Runs the game's main canvas. A loop thread copies the key state each frame, updates the network,
 * scripts, screens and every sprite on the current map, rebuilds a depth-sorted render queue and
 * repaints synchronously. Map packages and map files are loaded into shared static tables (tiles,
 * spawns, monsters, NPCs, resource points, portals), which painting, collision, path finding and
 * packet handling all read, so a load must finish before those run. Other players and teammates
 * live in two vectors that packets, the follow chain and the renderer update in turn. Tiles are
 * painted into a wrapping cache that only redraws the rows and columns the camera newly exposes.
 */
package unnamed;

import com.tordetix.fit.iTimesMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The canvas and the frame thread are one object: run() drives the loop and paint() draws the
 * frame. Nearly all state is static, so instance holds the one live canvas that static helpers
 * such as canMoveFrom call back into.
 */
public final class Game extends GameCanvas implements Runnable {

    /**
     * Set by each paint call to the Graphics being drawn, so it only holds a usable context during
     * or after a paint.
     */
    public static Graphics screenGraphics;
    /**
     * Checked at the top of each loop pass; once it is set, run() asks the MIDlet to quit and the
     * thread ends.
     */
    public static boolean exitRequested = false;
    public static long appStartTime = System.currentTimeMillis();
    public static Packet netPacket;
    /**
     * When set, the next updateFrame makes this canvas current on the display and clears the flag.
     */
    public static boolean displayPending = false;
    /**
     * Time of the last accepted key press; pressing the same direction key again within 1000 ms of
     * it starts continuous walking.
     */
    public long lastKeyTime;
    /**
     * True while continuous walking is on; keyPressed turns it off again on the next key press.
     */
    public static boolean keyRepeatHeld = false;
    public static boolean enableKeyRepeat = true;
    public static Game instance;
    public static Display display;
    /**
     * Set at the start of each frame; the render queue, the cache check and the repaint only
     * happen while it is still true after updateFrame.
     */
    private static boolean frameReady;
    /**
     * Length of the previous loop pass in ms (update plus paint); sprites receive it as their
     * elapsed time and timers count down by it.
     */
    public static long frameTimeMs;
    /**
     * Milliseconds since the last position save; maybeSaveIdle sends a save once it passes 10000.
     */
    private static short idleTimer;
    public static long frameCounter;
    /**
     * Target frame length: reset to 75 ms at the start of each pass, then lowered by 1 ms per
     * active network unit, so 8 units give 67 ms.
     */
    public static int frameDelayMs;
    public static TaskQueue taskQueue;
    public static PlayerSprite playerHero;
    /**
     * Index into spriteSheets of the ground sheet named by the map file; its frames fill tiles
     * that carry no transition.
     */
    private static byte tileSetIndex;
    public static short mapWidthTiles;
    public static short mapHeightTiles;
    public static short tileWidth;
    public static short tileHeight;
    /**
     * Top-left of the visible area in map pixels, derived from the hero position by
     * updateViewWindow.
     */
    public static short cameraX;
    public static short cameraY;
    public static short screenWidth;
    public static short screenHeight;
    /**
     * Largest allowed camera position; -1 makes updateViewWindow compute it again from the map and
     * screen size.
     */
    private static short maxCameraX;
    private static short maxCameraY;
    public static boolean debugMode = false;
    /**
     * Key codes that, released in this order, toggle debugMode; any other release restarts the
     * match from the first code.
     */
    private static int[] debugKeySequence = { 4, 3, 2, 1, 49, 50 };
    private static int debugKeyIndex = 0;
    public static int drawCount = 0;
    public static int imageCreateCount = 0;
    public static long updateTimeMs = 0L;
    public static long paintTimeMs = 0L;
    public static String lastError = null;
    public static boolean enableStageUpdate = true;
    /**
     * Map tiles indexed [row][col]. On a stage map (mapType 1) each byte is a frame of stage.p. On
     * a procedural map it covers only the built window starting at viewOriginX/Y and packs two
     * layers plus a frame nibble, decoded in paintTile.
     */
    private static byte[][] tileMap;
    /**
     * Base-sheet frame drawn under each window tile of a procedural map; null when the base sheet
     * has no sub-frames.
     */
    private static byte[][] tileExtra;
    public static short topBarMode = 0;
    public static short minimapMode = 0;
    public static boolean skipMonsterImageLoad = false;
    public static boolean skipNpcImageLoad = false;
    public static boolean skipImageLoad = false;
    public static boolean keyRepeatBlocked = false;
    public static short setting6 = 0;
    public static short setting7 = 0;
    private long lastPingTime;
    public static byte pingLevel;
    /**
     * Colors of the bar under the minimap, indexed by pingLevel, so pingLevel has to stay in 0..3.
     */
    private static int[] pingColors = { 65331, 16776960, 16750848, 16711680 };
    public static boolean deferPreloads = false;
    public static boolean gameRunning = true;
    public static short[] configData;
    public static byte textStyle = 2;
    public static byte maxCrowd = 10;
    private static Image minimapImage;
    private static int minimapX = 30;
    private static int minimapY = 30;
    /**
     * The two colors the hero marker on the minimap alternates between; pulseIndex advances every
     * pulseInterval paints.
     */
    private static int[] pulseColors = { 0, 16777215 };
    /**
     * Portal marker colors, indexed by the same pulseIndex as the hero marker so both change
     * together.
     */
    private static int[] portalColors = { 16711680, 65280 };
    private static int lineColor = 16776960;
    /**
     * OR-ed into every minimap pixel: it sets only the top alpha bit, giving alpha 0x80, about
     * half opacity, over the frame's color.
     */
    private static int halfAlpha = Integer.MIN_VALUE;
    private static int pulseIndex = 0;
    private static int pulseInterval = 4;
    private static int pulseCounter = 0;
    /**
     * Area list of a procedural map, six values per cell: shape, tile id, x, y, width and height
     * in tiles; buildStage consumes it and then sets it to null.
     */
    private static short[][] mapCells;
    /**
     * Seed read from the map file; buildStage seeds its generator with it when it picks tile
     * variants.
     */
    private static int mapSeed;
    /**
     * Size in tiles of the built window of a procedural map: the screen in tiles plus viewMargin
     * on each side, clamped to the map size.
     */
    private static int viewWidth;
    private static int viewHeight;
    /**
     * Tiles kept built beyond each screen edge. Map sizes are read as signed bytes, so with 1000
     * the window is clamped to the full map and covers every tile.
     */
    private static int viewMargin = 1000;
    /**
     * Map tile at the window's top-left; tileMap of a procedural map is indexed by map tile minus
     * this origin.
     */
    private static int viewOriginX;
    private static int viewOriginY;
    /**
     * Maps layer numbers 1..4 (a stored two-bit layer plus one) to indexes in spriteSheets;
     * findTileIndex also searches it to turn a cell's tile id into a layer.
     */
    private static byte[] tileIndexMap;
    /**
     * Packs the map group above the low four bits and the server in them: group 12 on server 3
     * gives 12 << 4 | 3 = 195. -1 means no map is loaded.
     */
    public static short currentMapId = -1;
    public static String mapName = "";
    public static short mapGroupId = -1;
    /**
     * Server part of the current map id; the revive fields below give where onBattleEnd and
     * sendDieFallback send a dead or stuck player.
     */
    public static byte mapServer = -1;
    public static byte reviveServer = -1;
    public static byte reviveTileX = -1;
    public static byte reviveTileY = -1;
    /**
     * 0 for a procedural map built from cells, 1 for a tile-by-tile stage map; painting,
     * collision, the minimap and the path grid branch on it.
     */
    private static byte mapType = 0;
    /**
     * Static NPC decorations of the map, {tileX, tileY, frame of npc.p} each; they are drawn,
     * block movement in clipMove and are marked in the path grid.
     */
    private static short[][] npcSpawns = null;
    public static byte areaType = 0;
    public static NpcSprite[] npcList = null;
    /**
     * Monsters of the current map; render queue entries, packets and getMonster refer to them by
     * their index in this vector.
     */
    public static Vector monsterList = new Vector();
    /**
     * Monster id to remaining hidden time in ms. -2 marks a monster the server has shown again at
     * a position it set; updateMonsterTimers applies entries that reach zero or below and then
     * removes them.
     */
    public static Hashtable monsterRespawnTimers = new Hashtable();
    /**
     * NPCs of the current map by npc id, filled by changeMapData; findNpc reads it.
     */
    private static Hashtable npcById = new Hashtable();
    /**
     * Speech bubble parameters keyed by an id: the spawn frame for static NPCs and the monster id
     * for monsters.
     */
    public static Hashtable effectById = new Hashtable();
    public static Hashtable stateEffects = new Hashtable();
    /**
     * Suffix shown after the map name in the arrival message, indexed by areaType, which must stay
     * in 0..2.
     */
    public static final String[] areaNames = { " [自由地区]", " [安全地区]", " [争夺地区]" };
    /**
     * Portals, eight shorts each: tile x, tile y, target map id, target x, target y, pixel x,
     * pixel y, and a flag set while the hero is close enough to see the label.
     */
    public static short[][] objectList = null;
    private static String[] objectNames = null;
    /**
     * Reset to -1 at the start of each frame; requestNpcTalk sets it, and isTalkingNpc answers for
     * the rest of that frame.
     */
    private static int talkingNpcId = -1;
    public static int tradeState = 0;
    public static boolean busy = false;
    // true while the connection to the game server is open (script builtin 227)
    public static boolean networkReady = false;
    // ChatMessageManager.updateEffects counts frames in refreshCounter and refreshes the panels every sixth
    public static int refreshCounter = 0;
    public static boolean refreshDue = false;
    public static Panel[] panels = null;
    // state the scripts set or read through builtins and Java itself does not use
    public static int gameTime = 0; // the server time in seconds, kept running from packet 90
    public static boolean isFullscreen = true; // the canvas is always full screen
    public static boolean isHighRes = false;
    public static byte deviceType = 0;
    public static boolean musicEnabled = false; // the client plays no sound
    public static boolean blink = false;
    public static Object pendingTarget = null;
    public static int mapFlags = 0;
    public static Hashtable spriteTable = new Hashtable();
    public static int overlayCount = 0;
    public static boolean showTitles = true;
    public static boolean inMenu = false;
    public static Hud hud = new Hud();
    /**
     * Eight ints per resource point: id, tile x, tile y, a byte from the map file, the type (low
     * nibble), a flag from bit 0x10, the visible flag set by packet 80, and one more byte.
     */
    public static int[][] resourcePoints = null;
    /**
     * Draw list with four shorts per entry: kind, index, sort y, and a precomputed screen x for
     * the kinds that use one. Only the first renderQueueSize shorts are valid.
     */
    private static short[] renderQueue = null;
    /**
     * Visible map objects of the last buildRenderQueue, keyed by 5000 * kind + index and mapped to
     * the index; the NPC dialog and resource point checks read it.
     */
    private static Hashtable renderQueueMap = new Hashtable();
    private static int renderQueueSize = 0;
    /**
     * Turns a four-bit corner mask into a frame of the layer's sheet; -1 marks masks with no
     * frame. Entry 15, all four corners covered, is frame 0.
     */
    private static byte[] tileMaskTable = new byte[] {
            -1, 9, 11, 1, 10, 3, -1, 5, 12, -1, 4, 7, 2, 6, 8, 0
    };
    /**
     * Gap sequence for the shell sort in sortRenderQueue, used from a start index down to gap 1.
     */
    public static int[] sortGapTable = { 1, 4, 10, 23, 57, 132, 301, 701, 1577, 3548, 7983, 17961, 40412, 90927,
            204585, 460316, 1035711, 2330349 };
    private static boolean useOffscreen = true;
    /**
     * When set, the next paintTiles clears the cache and paints it completely for the current
     * camera.
     */
    private static boolean offscreenDirty = true;
    /**
     * Tile cache of cacheTilesX by cacheTilesY tiles. Map tile (tx, ty) is drawn at (tx %
     * cacheTilesX, ty % cacheTilesY), so the cache wraps around as the camera scrolls. null makes
     * the run loop create it again.
     */
    public static Image offscreenImage;
    private static Graphics offscreenGraphics;
    /**
     * Tile range currently painted into the cache; paintTiles compares it with the camera's range
     * to find columns and rows that still need drawing.
     */
    private static int cacheStartX;
    private static int cacheStartY;
    private static int cacheTilesX;
    private static int cacheTilesY;
    private static int cacheWidthPx;
    private static int cacheHeightPx;
    private static int cacheEndX;
    private static int cacheEndY;
    /**
     * Screen shift of the tile layer applied by paintTiles and paintGame; updateShake sets it and
     * stopShake puts it back to 0.
     */
    private static int offsetX;
    private static int offsetY;
    /**
     * Files of the loaded package by name: raw bytes, or ImageFrames once a .p image has been
     * decoded. getSprite and openResource read it.
     */
    public static Hashtable resourceMap = new Hashtable();
    private static Hashtable resourceCache = new Hashtable();
    /**
     * Decoded ground sheets: l<n>.p at index n, with stage.p directly after the last numbered one.
     */
    private static ImageFrames[] spriteSheets = null;
    /**
     * Other players shown on this map; buildRenderQueue and paintObjects refer to them by their
     * index in this vector.
     */
    public static Vector activeUnits = new Vector();
    /**
     * Nine tenths of the screen width, recomputed by initScreenSize.
     */
    public static int sideMargin = 160;
    /**
     * Two bits per key index: the low bit means pressed since the last frame, the high bit means
     * still held. Index 4 uses bits 8 and 9, mask 3L << 8.
     */
    public static long keyStateNow;
    /**
     * Copy of keyStateNow taken at the start of each frame; every key query reads this copy, so
     * all checks in one frame agree.
     */
    public static long keyStatePrev;
    public static boolean fastMode = false;
    public static SeededRandom rng = new SeededRandom(System.currentTimeMillis());
    public static boolean teamMode = false;
    public static boolean teamDisbanded = false;
    /**
     * Non-zero values make the local player follow the leader (updateFrame, checkHotKeys,
     * paintScene); 0 lets it act alone. 2 is the value resetTeamState sets.
     */
    public static byte teamFollowMode = 2;
    public static int teamId = -1;
    public static int teamLeaderId = -1;
    /**
     * Team in order; applyUnitAction puts the entry with kind 1 at the front, and updateTeamAi
     * walks the follow chain from index 0.
     */
    public static Vector teamMembers = new Vector();
    public static boolean shakePlaying = false;
    /**
     * x, y pairs that updateShake applies one after another as offsetX and offsetY.
     */
    public static int[] shakeOffsets = null;
    public static int shakeInterval;
    public static int shakeLoops;
    public static int shakeIndex;
    public static int shakeCount;
    public static boolean skipConfirm;
    public static ResourceCache syncManager;
    public static CtnCache avatarManager;
    public static Bridge scriptBridge;
    public static Bridge battleBridge;
    /**
     * -999 means no key is remembered for the double-press walking check.
     */
    public static int lastKeyCode = -999;
    public static boolean reloadRequested = false;
    private int scrollOffset;
    /**
     * Counts frames after a map load: buildRenderQueue raises it from 1 to 8, one per call, then
     * rebuilds the minimap and sets 10. Image preloads and the minimap wait for 10.
     */
    public static byte mapLoadPhase = 1;
    /**
     * Negative outside battle; enterBattleMode sets 1 and exitBattleMode -1. The world update,
     * tile painting and queue building only run while it is below zero.
     */
    public static int battleState = -1;
    public static boolean pkBattle = false;
    public static boolean deathPending = false;
    /**
     * Set once paintGame has painted the battle background into the cache; onBattleEnd and
     * checkResize clear it so it is painted again.
     */
    public static boolean offscreenReady;
    public static int battleMonsterIndex;
    /**
     * Size in pixels of one path grid cell, equal to the tile size as set by buildPathGrid.
     */
    public static int pathCellW;
    public static int pathCellH;
    private static int pathGridW;
    private static int pathGridH;
    /**
     * One bit per grid cell, eight cells per byte: cell x of row y is bit x & 7 of byte x >> 3.
     */
    private static byte[][] pathBlockBits = null;
    /**
     * The four neighbour steps as {dx, dy, cost}; each step costs 2.
     */
    private static final byte[][] pathDirs = {
            { -1, 0, 2 }, { 1, 0, 2 }, { 0, -1, 2 }, { 0, 1, 2 }
    };

    /**
     * Copies the stored settings in configData into the flags read elsewhere. configData must hold
     * at least ten entries; entry 11 is read only when the array is longer than 11.
     */
    public static final void applyConfig() {
        topBarMode = configData[1];
        // Values outside 0..2 fall back to 0.
        minimapMode = configData[2] >= 0 && configData[2] <= 2 ? configData[2] : 0;
        skipMonsterImageLoad = configData[3] == 1;
        // One setting drives both the NPC image preloads in buildRenderQueue and the general image
        // requests in getSpriteFrames.
        skipNpcImageLoad = skipImageLoad = configData[4] == 1;
        // A stored 0 blocks the double-press walking handled in keyPressed.
        keyRepeatBlocked = configData[5] == 0;
        setting6 = configData[6];
        setting7 = configData[7];
        if (configData.length > 11 && configData[11] > 0) {
            enableKeyRepeat = false;
        } else {
            enableKeyRepeat = true;
        }
        // 0 means unset and selects style 2, the shadowed text in drawText.
        if (configData[8] == 0) {
            textStyle = 2;
        } else {
            textStyle = (byte) configData[8];
        }
        // The crowd level limits how many other players buildRenderQueue queues: 1 to 4 give 5,
        // 10, 15 and 20, 0 gives 10, and other values keep the current limit.
        if (configData[9] == 0) {
            maxCrowd = 10;
            return;
        }
        switch (configData[9]) {
            case 1:
                maxCrowd = 5;
                return;
            case 2:
                maxCrowd = 10;
                return;
            case 3:
                maxCrowd = 15;
                return;
            case 4:
                maxCrowd = 20;
                break;
            default:
                break;
        }
    }

    /**
     * Linear search by owner id; null when that player is not in the team.
     */
    public static final NetPlayerSprite findTeamMember(int ownerId) {
        NetPlayerSprite result = null;
        for (int i = 0; i < teamMembers.size(); i++) {
            NetPlayerSprite member = (NetPlayerSprite) teamMembers.elementAt(i);
            if (member.ownerId == ownerId) {
                result = member;
                break;
            }
        }
        return result;
    }

    /**
     * Keeps one entry per owner id. When the owner is already in the team its shown fields are
     * copied over and src is released, so the caller must not use src afterwards.
     */
    public static final void addOrMergeTeamMember(NetPlayerSprite src) {
        NetPlayerSprite existing = findTeamMember(src.ownerId);
        if (existing != null) {
            existing.kind = src.kind;
            existing.hidden = src.hidden;
            existing.setName(src.getName());
            existing.pet = src.pet;
            existing.avatarIndex = src.avatarIndex;
            src.release();
            return;
        }
        teamMembers.addElement(src);
    }

    /**
     * Does nothing when the owner is not in the team.
     */
    public static final void removeTeamMember(int ownerId) {
        NetPlayerSprite member = findTeamMember(ownerId);
        if (member != null) {
            teamMembers.removeElement(member);
        }
    }

    /**
     * Empties the team list. Members that also appear as active units are moved to where the team
     * list had them (or dropped when on another map); all others are released.
     */
    public static final void flushTeamMembers() {
        for (int i = 0; i < teamMembers.size(); i++) {
            NetPlayerSprite member = (NetPlayerSprite) teamMembers.elementAt(i);
            NetPlayerSprite unit = findActiveUnit(member.ownerId);
            if (unit != null) {
                syncTeamMember(unit, member);
            } else {
                member.release();
            }
        }
        teamMembers.removeAllElements();
    }

    /**
     * Removes the unit from the scene when the member's map is not the current one; otherwise the
     * unit is shown, placed at the member's position, its kind set to 0 and its queued path
     * dropped.
     */
    public static final void syncTeamMember(NetPlayerSprite target, NetPlayerSprite source) {
        if (source.mapId != currentMapId) {
            removeActiveUnit(source.ownerId);
            return;
        }
        target.kind = 0;
        target.hidden = false;
        target.posX = source.posX;
        target.posY = source.posY;
        target.mapId = source.mapId;
        target.path = null;
    }

    /**
     * With three or more members, swaps the second and third entries when the third is hidden and
     * the second is not, so a hidden member comes right after the first.
     */
    public static final void reorderTeam() {
        if (teamMembers.size() >= 3) {
            NetPlayerSprite leader = (NetPlayerSprite) teamMembers.elementAt(0);
            NetPlayerSprite second = (NetPlayerSprite) teamMembers.elementAt(1);
            NetPlayerSprite third = (NetPlayerSprite) teamMembers.elementAt(2);
            if (!second.hidden && third.hidden) {
                teamMembers.removeAllElements();
                teamMembers.addElement(leader);
                teamMembers.addElement(third);
                teamMembers.addElement(second);
            }
        }
    }

    /**
     * Teleports a member and drops its path. The pet of a remote member moves with it; the local
     * player's pet is not moved here.
     */
    public static final void moveTeamMember(NetPlayerSprite member, short mapId, short posX, short posY) {
        member.mapId = mapId;
        member.posX = posX;
        member.posY = posY;
        member.path = null;
        if (member.pet != null && member.ownerId != playerHero.playerId) {
            member.pet.posX = posX;
            member.pet.posY = posY;
        }
    }

    /**
     * Used on a map change: every current active unit is released and the vector is refilled with
     * the team members other than the local player, each refreshed with onUpdate first. The same
     * objects then sit in both teamMembers and activeUnits.
     */
    public static final void updateTeamMembers() {
        Vector temp = new Vector();
        for (int i = 0; i < teamMembers.size(); i++) {
            NetPlayerSprite member = (NetPlayerSprite) teamMembers.elementAt(i);
            if (member.ownerId != playerHero.playerId) {
                member.onUpdate();
                temp.addElement(member);
            }
        }
        for (int i = 0; i < activeUnits.size(); i++) {
            NetPlayerSprite unit = (NetPlayerSprite) activeUnits.elementAt(i);
            unit.release();
        }
        activeUnits.removeAllElements();
        for (int i = 0; i < temp.size(); i++) {
            NetPlayerSprite member = (NetPlayerSprite) temp.elementAt(i);
            activeUnits.addElement(member);
        }
    }

    /**
     * Teleports only the members marked hidden, which are the ones the follow chain in
     * updateTeamAi drives.
     */
    public static final void moveAllTeamMembers(short mapId, short posX, short posY) {
        for (int i = 0; i < teamMembers.size(); i++) {
            NetPlayerSprite member = (NetPlayerSprite) teamMembers.elementAt(i);
            if (member.hidden) {
                moveTeamMember(member, mapId, posX, posY);
            }
        }
    }

    /**
     * Moves the team as a chain: each hidden member on the same map as the link before it walks
     * towards that link's hot point and becomes the next link. The team must not be empty, since
     * element 0 is read first.
     */
    public static final void updateTeamAi() {
        NetPlayerSprite prev = (NetPlayerSprite) teamMembers.elementAt(0);
        // With the team disbanded the first entry is pinned to the hero, so the chain starts from
        // the local player.
        if (teamDisbanded) {
            prev.posX = playerHero.posX;
            prev.posY = playerHero.posY;
        } else if (prev.mapId != currentMapId) {
            // A first member on another map means nobody follows this frame.
            return;
        }
        for (int i = 1; i < teamMembers.size(); i++) {
            NetPlayerSprite member = (NetPlayerSprite) teamMembers.elementAt(i);
            if (member.hidden) {
                member.path = null;
                if (member.mapId == prev.mapId && prev.mapId != -1) {
                    int[] hotPoint;
                    byte direction;
                    if (prev.ownerId == playerHero.playerId) {
                        hotPoint = playerHero.getHotPoint();
                        direction = playerHero.direction;
                    } else {
                        hotPoint = prev.getHotPoint();
                        direction = prev.direction;
                    }
                    if (hotPoint != null) {
                        // When the follower is the local player, the hero sprite is steered
                        // instead of the team entry.
                        if (member.ownerId == playerHero.playerId) {
                            int dx = playerHero.posX - hotPoint[0];
                            int dy = playerHero.posY - hotPoint[1];
                            // too far behind the leader: jump straight to the follow point
                            if (dx * dx + dy * dy > screenWidth / 2 * (screenWidth / 2)) {
                                // The squared distance exceeded (screenWidth / 2)², for example
                                // 120 px on a 240 px screen, so the hero jumps straight to the
                                // follow point instead of walking.
                                playerHero.posX = (short) hotPoint[0];
                                playerHero.posY = (short) hotPoint[1];
                                playerHero.setDirection(direction);
                                playerHero.path = null;
                                // The camera jumps with the hero, so the cache is dropped and the
                                // run loop creates and fully repaints it.
                                offscreenImage = null;
                                updateViewWindow();
                            } else {
                                // State 2 while walking towards the point; back to state 0 with
                                // the predecessor's facing once moveTowards reports arrival.
                                playerHero.setState((byte) 2);
                                if (playerHero.moveTowards(hotPoint[0], hotPoint[1])) {
                                    playerHero.setState((byte) 0);
                                    playerHero.setDirection(direction);
                                }
                            }
                        } else {
                            // flags 1 while a remote follower walks, 0 once it arrives and takes
                            // the predecessor's facing.
                            member.flags = 1;
                            if (member.moveTowards(hotPoint[0], hotPoint[1])) {
                                member.flags = 0;
                                member.setDirection(direction);
                            }
                        }
                    }
                    prev = member;
                } else if (prev.mapId != -1) {
                    moveTeamMember(member, prev.mapId, prev.posX, prev.posY);
                }
            }
        }
    }

    /**
     * Linear search by owner id; null when no unit of that player is shown.
     */
    public static final NetPlayerSprite findActiveUnit(int ownerId) {
        for (int i = 0; i < activeUnits.size(); i++) {
            NetPlayerSprite unit = (NetPlayerSprite) activeUnits.elementAt(i);
            if (unit.ownerId == ownerId) {
                return unit;
            }
        }
        return null;
    }

    /**
     * Builds the canvas full screen, loads the resource cache and the common UI assets, measures
     * the screen and opens the game menu screen. The camera limits start at -1 so updateViewWindow
     * computes them once a map is loaded.
     */
    public Game() {
        super(false);
        setFullScreenMode(true);
        instance = this;
        syncManager = new ResourceCache();
        syncManager.load();
        reloadData();
        avatarManager = new CtnCache();
        initScreenSize();
        maxCameraX = -1;
        maxCameraY = -1;
        ScreenLoader.openScreen("ui_gamemenu", true);
        initVars();
    }

    /**
     * Seeds the script variable store with device and build values; updateFrame calls it again
     * after a reload because it clears the store first.
     */
    public static final void initVars() {
        VariableStore.putObject("varModel", GameUi.getDeviceModel());
        VariableStore.putObject("varVersion", GameUi.version);
        VariableStore.putObject("varUIModel", ScreenLoader.appTag);
        VariableStore.putObject("varChannelCode", "CCCCAACE");
        VariableStore.putObject("varClientSerial", GameUi.blankText);
        VariableStore.putObject("varJVMCode", GameUi.platformPath);
        VariableStore.putInt("DefaultProxy", 1);
    }

    /**
     * A failure while loading the common assets is ignored and the game continues without them.
     */
    public static final void reloadData() {
        try {
            UiAssets.loadCommon();
        } catch (Exception exception) {
        }
    }

    /**
     * Releases any previous hero before replacing it.
     */
    public static final void createPlayer(int x, int y) {
        if (playerHero != null) {
            playerHero.release();
        }
        playerHero = new PlayerSprite((short) x, (short) y, false);
    }

    /**
     * Replaces the task queue; loadSubPackage adds to it, so this has to run before a package that
     * contains .etf files is loaded.
     */
    public static final void loadTasks(byte[] data) {
        taskQueue = new TaskQueue();
        taskQueue.load(data);
    }

    /**
     * Falls back to the top screen's module while no script bridge is set; uploadPlayerData checks
     * the result for null, other callers synchronize on it directly.
     */
    public static final Bridge getScriptBridge() {
        if (scriptBridge != null) {
            return scriptBridge;
        }
        return ScreenLoader.getTopModule();
    }

    /**
     * Tears down everything tied to the session: map data, battle state, caches, the hero, other
     * players, the team, chat effects and tasks. It then sets reloadRequested so the next
     * updateFrame rebuilds the menu. The calling thread blocks while the resource writer finishes
     * and for a further second at the end.
     */
    public static final void resetGame() {
        GameUi.mapLoaded = false;
        clearAllData();
        onBattleEnd(false);
        syncManager.clearMemory();
        syncManager.startBackgroundWrite();
        // Polls every 100 ms until the background write of downloaded resources has finished, so
        // the cache is loaded again only from a complete store.
        while (syncManager.running) {
            try {
                Thread.sleep(100L);
            } catch (Exception exception) {
            }
        }
        syncManager.load();
        avatarManager.clear();
        if (playerHero != null) {
            playerHero.release();
            playerHero = null;
        }
        resourceMap.clear();
        resourceCache.clear();
        tileMap = null;
        objectList = null;
        spriteSheets = null;
        npcSpawns = null;
        mapGroupId = -1;
        currentMapId = -1;
        renderQueue = null;
        renderQueueSize = 0;
        npcList = null;
        mapCells = null;
        npcById.clear();
        effectById.clear();
        stateEffects.clear();
        resourcePoints = null;
        resetTeamState();
        for (int i = 0; i < activeUnits.size(); i++) {
            NetPlayerSprite unit = (NetPlayerSprite) activeUnits.elementAt(i);
            unit.release();
        }
        activeUnits.removeAllElements();
        minimapImage = null;
        UiAssets.unload();
        tradeState = 0;
        busy = false;
        ChatMessageManager.clearEffects();
        ChatMessageManager.hideChat();
        if (taskQueue != null) {
            taskQueue.reset();
        }
        ChatMessageManager.hideRoar();
        // Picked up by updateFrame on the loop thread, which clears the screens and the variable
        // store.
        reloadRequested = true;
        System.gc();
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException interruptedException) {
        }
    }

    /**
     * Back to no team, following mode 2; flushTeamMembers then releases or places the old members.
     */
    public static final void resetTeamState() {
        teamMode = false;
        teamDisbanded = false;
        teamFollowMode = 2;
        teamId = -1;
        teamLeaderId = -1;
        flushTeamMembers();
    }

    // packet 10: the server ended the session; the map stops being live and the other players are dropped
    public static final void resetSession() {
        GameUi.mapLoaded = false;
        for (int i = 0; i < activeUnits.size(); i++) {
            NetPlayerSprite unit = (NetPlayerSprite) activeUnits.elementAt(i);
            unit.release();
        }
        activeUnits.removeAllElements();
    }

    // GameUi.enterScene: the world stops updating while the scene is switched
    public static final void setSceneBlocked(boolean blocked) {
        enableStageUpdate = !blocked;
    }

    public static final void endSceneSwitch() {
        enableStageUpdate = true;
    }

    // Bridge builtin 2 ("not busy")
    public static final boolean isBusy() {
        return GameUi.busy;
    }

    // destroyApp: the downloaded resources still queued are written to the record store
    public static final void shutdown() {
        syncManager.startBackgroundWrite();
        while (syncManager.running) {
            try {
                Thread.sleep(100L);
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Clears both key snapshots, dropping any press that has not been handled yet.
     */
    public static final void resetKeyTimers() {
        keyStatePrev = 0L;
        keyStateNow = 0L;
    }

    /**
     * Records a press by setting both bits of the key's slot, so it shows in the next frame even
     * when released before it. A key may map to a game action index and a character index; both
     * slots are set.
     */
    public final void keyPressed(int keyCode) {
        try {
            int keyIndex = TextUtils.gameActionToIndex(keyCode);
            // With repeat blocked by the setting, continuous walking is cancelled and no
            // double-press tracking takes place.
            if (keyRepeatBlocked) {
                keyRepeatHeld = false;
            } else if (playerHero != null && (playerHero.flags == 1 || playerHero.flags == 0)) {
                // Any press during continuous walking stops it; a hero with flags 1 is put back to
                // state 0, and the remembered key is cleared so the next press cannot restart
                // walking at once.
                if (keyRepeatHeld) {
                    keyRepeatHeld = false;
                    if (playerHero.flags == 1) {
                        playerHero.setState((byte) 0);
                    }
                    lastKeyCode = -999;
                } else {
                    // a quick second press of the same direction key starts continuous walking
                    if (keyIndex >= 0 && keyIndex <= 3 && enableKeyRepeat && lastKeyCode == keyCode
                            && System.currentTimeMillis() - lastKeyTime < 1000L) {
                        keyRepeatHeld = true;
                    }
                    lastKeyCode = keyCode;
                }
                lastKeyTime = System.currentTimeMillis();
            }
            if (keyIndex >= 0) {
                // Index 4 sets 3L << 8, the bits 8 and 9.
                keyStateNow |= 3L << (keyIndex << 1);
            }
            int charIndex;
            if ((charIndex = TextUtils.charKeyToIndex(keyCode)) >= 0) {
                keyStateNow |= 3L << (charIndex << 1);
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Clears only the held bit of the slot; the pressed bit stays until run() masks it away after
     * the next frame, so a tap shorter than a frame is still seen.
     */
    public final void keyReleased(int keyCode) {
        try {
            int keyIndex;
            if ((keyIndex = TextUtils.gameActionToIndex(keyCode)) >= 0) {
                keyStateNow &= ~(2L << (keyIndex << 1));
            }
            int charIndex;
            if ((charIndex = TextUtils.charKeyToIndex(keyCode)) >= 0) {
                keyStateNow &= ~(2L << (charIndex << 1));
            }
            // Math.abs lets negative platform key codes match the sequence.
            if (Math.abs(keyCode) == debugKeySequence[debugKeyIndex]) {
                debugKeyIndex++;
                if (debugKeyIndex == debugKeySequence.length) {
                    debugMode = !debugMode;
                    debugKeyIndex = 0;
                }
            } else {
                debugKeyIndex = 0;
            }
        } catch (Exception exception) {
        }
    }

    /**
     * True when either bit of the slot was set in the frame's snapshot. With consume, both bits
     * are cleared in the snapshot and the live state, so later checks in the same frame and the
     * next frame see false.
     */
    public static final boolean isKeyHeld(int keyIndex, boolean consume) {
        long mask = 3L << (keyIndex << 1);
        boolean held = (keyStatePrev & mask) != 0L;
        if (consume && held) {
            keyStateNow &= ~mask;
            keyStatePrev &= ~mask;
        }
        return held;
    }

    /**
     * Same test as isKeyHeld, except that index 999 clears all key state and returns false.
     */
    public static final boolean consumeKey(int keyIndex, boolean consume) {
        if (keyIndex == 999) {
            resetKeyTimers();
            return false;
        }
        long mask = 3L << (keyIndex << 1);
        boolean held = (keyStatePrev & mask) != 0L;
        if (consume && held) {
            keyStateNow &= ~mask;
            keyStatePrev &= ~mask;
        }
        return held;
    }

    /**
     * True when any key bit was set in this frame's snapshot.
     */
    public static final boolean hasKeyPressed() {
        if (keyStatePrev != 0L) {
            return true;
        }
        return false;
    }

    /**
     * Draws one frame: a gray background, the map scene once every screen is ready, then the
     * screens and the message overlays. Throwables are caught so a failing frame does not stop
     * painting; in debug mode the finally block adds the error and timing rows.
     */
    @Override
    public final void paint(Graphics g) {
        long paintStart = System.currentTimeMillis();
        try {
            checkResize();
            g.setFont(GameUi.font);
            screenGraphics = g;
            g.setColor(8421504);
            g.fillRect(0, 0, getWidth(), getHeight());
            if (ScreenLoader.allScreensReady()) {
                paintScene(g);
            }
            ScreenLoader.drawScreens(g);
            ChatMessageManager.drawFloatingTexts(g);
            ChatMessageManager.drawNotice(g);
            ChatMessageManager.drawChat(g);
            ChatMessageManager.drawEffectIcons(g);
            ChatMessageManager.drawRoar(g);
        } catch (Throwable t) {
            if (debugMode) {
                lastError = t.toString();
            }
            t.printStackTrace();
            return;
        } finally {
            if (debugMode) {
                if (lastError != null) {
                    // Debug rows are placed upwards from the bottom in font heights: the last
                    // error at 11, image and draw counters at 10 and 9, paint times at 5 and 4,
                    // update time at 3, memory at 2.
                    drawText(g, lastError, 10,
                            screenHeight - TextUtils.fontHeight * 11, Graphics.TOP | Graphics.LEFT, 16777215, 0, false);
                }
                drawText(g, " K: " + imageCreateCount, 10,
                        screenHeight - TextUtils.fontHeight * 10, Graphics.TOP | Graphics.LEFT, 16777215, 0, false);
                // Each counter is reset after it is shown, so it gives the count since the
                // previous paint.
                imageCreateCount = 0;
                drawText(g, " D: " + drawCount, 10,
                        screenHeight - TextUtils.fontHeight * 9, Graphics.TOP | Graphics.LEFT, 16777215, 0, false);
                drawCount = 0;
                drawText(g, " P: " + paintTimeMs, 10,
                        screenHeight - TextUtils.fontHeight * 5, Graphics.TOP | Graphics.LEFT, 16777215, 0, false);
                drawText(g, " PP: " + (System.currentTimeMillis() - paintStart), 10,
                        screenHeight - TextUtils.fontHeight * 4, Graphics.TOP | Graphics.LEFT, 16777215, 0, false);
                drawText(g, " C: " + updateTimeMs, 10,
                        screenHeight - TextUtils.fontHeight * 3, Graphics.TOP | Graphics.LEFT, 16777215, 0, false);
                drawText(g, " M: " + Runtime.getRuntime().freeMemory() / 1024L + "K "
                        + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024L + "K", 10,
                        screenHeight - TextUtils.fontHeight * 2, Graphics.TOP | Graphics.LEFT, 16777215, 0, false);
            }
        }
    }

    /**
     * The frame loop, running while the MIDlet reports started. Each pass snapshots the keys,
     * updates, uploads player data when a task asked for it, builds the render queue and the
     * cache, repaints synchronously, accounts for time and sleeps the rest of frameDelayMs.
     */
    @Override
    public final void run() {
        while (iTimesMIDlet.instance.started) {
            frameDelayMs = 75;
            if (exitRequested) {
                iTimesMIDlet.instance.quit();
                return;
            }
            try {
                keyStatePrev = keyStateNow;
                // Keeps only the high bit of every two-bit slot (the odd bits): keys still down
                // stay set, while a press released during the last frame disappears after this
                // frame has seen it.
                keyStateNow &= 0xaaaaaaaaaaaaaaaaL;
                long frameStart = System.currentTimeMillis();
                frameReady = true;
                TaskQueue.pending = false;
                updateFrame();
                // TaskQueue.pending is cleared before the update; when the update sets it, player
                // data is uploaded and the loop pauses 50 ms.
                if (TaskQueue.pending) {
                    uploadPlayerData(false);
                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException interruptedException) {
                    }
                }
                if (frameReady && tileWidth > 0) {
                    if (battleState < 0 && ScreenLoader.allScreensReady()) {
                        buildRenderQueue();
                    }
                    // The tile cache is created lazily once a map is loaded and the screens are
                    // ready, or during a battle.
                    if (useOffscreen && offscreenImage == null && GameUi.mapLoaded
                            && (ScreenLoader.allScreensReady() || battleState > 0)) {
                        createOffscreen();
                    }
                }
                updateTimeMs = System.currentTimeMillis() - frameStart;
                long paintStart = System.currentTimeMillis();
                if (frameReady) {
                    // serviceRepaints returns only after paint has run, so painting never overlaps
                    // the next update.
                    repaint();
                    serviceRepaints();
                }
                paintTimeMs = System.currentTimeMillis() - paintStart;
                frameCounter += 1L;
                frameTimeMs = System.currentTimeMillis() - frameStart;
                // graceTimer counts down by the larger of the frame time and the target delay, and
                // -1 means off. Example: 3000 at 75 ms per frame runs out after 40 frames.
                if (playerHero != null && playerHero.graceTimer != -1) {
                    if (frameTimeMs < frameDelayMs) {
                        playerHero.graceTimer -= frameDelayMs;
                    } else {
                        playerHero.graceTimer = (int) (playerHero.graceTimer - frameTimeMs);
                    }
                    if (playerHero.graceTimer <= 0) {
                        playerHero.graceTimer = -1;
                    }
                }
                frameDelayMs -= activeUnits.size();
            } catch (Throwable t) {
                // After an error the cache is still created when possible and a repaint requested,
                // so the screen keeps being drawn.
                lastError = t.toString();
                if (useOffscreen && offscreenImage == null && GameUi.mapLoaded) {
                    createOffscreen();
                }
                repaint();
            } finally {
                // Sleeps the rest of the target time, or 1 ms to yield when the frame ran long.
                // Example: a 40 ms frame against 75 ms sleeps 35 ms.
                if (frameTimeMs < frameDelayMs) {
                    try {
                        Thread.sleep(frameDelayMs - frameTimeMs);
                    } catch (InterruptedException interruptedException) {
                    }
                } else {
                    try {
                        Thread.sleep(1L);
                    } catch (InterruptedException interruptedException) {
                    }
                }
            }
        }
    }

    /**
     * Asks the script to upload player data, passing the flag as 1 or 0; nothing happens when no
     * bridge is available.
     */
    public static final void uploadPlayerData(boolean status) {
        Bridge bridge;
        if ((bridge = getScriptBridge()) != null) {
            bridge.invokeExport("uploadPlayerData", new int[] { status ? 1 : 0 });
        }
    }

    /**
     * One frame of game logic on the loop thread. Network traffic and queued messages come first,
     * then effects, screens and deferred downloads. The world update (input, hero, NPCs, monsters,
     * other players, team, camera, portals, dialogs, resource points) runs only outside battle
     * with stage updates on, and stops early while an event blocks, screens have pending work or
     * no hero exists. The finally block runs every time.
     */
    public final void updateFrame() {
        try {
            if (displayPending) {
                displayPending = false;
                display.setCurrent(this);
            }
            if (GameUi.activeConnection != null) {
                GameUi.activeConnection.tick();
            }
            networkReady = GameUi.activeConnection != null;
            // Server time in seconds: the last received value plus whole seconds since it arrived,
            // so 2.5 s after receiving 1000 it is 1002.
            gameTime = GameUi.serverTime + (int) ((System.currentTimeMillis() - GameUi.serverTimeBase) / 1000L);
            talkingNpcId = -1;
            GameUi.dispatchMessages();
            ChatMessageManager.updateEffects();
            ScreenLoader.updateScreens();
            if (!deferPreloads) {
                syncManager.flushDeferred();
            }
            // Finishes resetGame on this thread: screens and variables are cleared, keeping
            // isLogined and, when it was set, enterRoleList, then the menu opens again.
            if (reloadRequested) {
                reloadRequested = false;
                ScreenLoader.clearAll();
                if (VariableStore.getInt("enterRoleList") == 1) {
                    VariableStore.clear();
                    VariableStore.putInt("enterRoleList", 1);
                    VariableStore.putInt("isLogined", 1);
                } else {
                    VariableStore.clear();
                    VariableStore.putInt("isLogined", 1);
                }
                initVars();
                reloadData();
                ScreenLoader.openScreen("ui_gamemenu", true);
            }
            if (shakePlaying) {
                updateShake();
            }
            if (battleState < 0 && enableStageUpdate) {
                if (EventSender.getEventBlockType() == 1) {
                    return;
                }
                checkHotKeys();
                if (taskQueue != null) {
                    // Tells the task queue whether the local player currently follows a leader.
                    if (teamMode && !teamDisbanded && teamFollowMode != 0) {
                        taskQueue.setFollowingLeader(true);
                    } else {
                        taskQueue.setFollowingLeader(false);
                    }
                }
                if (ScreenLoader.hasPendingWork()) {
                    return;
                }
                if (playerHero == null) {
                    return;
                }
                // The hero is updated before everything else so NPCs, monsters and the team react
                // to its new position in the same frame.
                playerHero.update(frameTimeMs, this);
                if (npcList != null) {
                    for (int i = 0; i < npcList.length; i++) {
                        if (npcList[i] != null) {
                            npcList[i].update(frameTimeMs, this);
                        }
                    }
                }
                for (int i = 0; i < monsterList.size(); i++) {
                    getMonster(i).update(frameTimeMs, this);
                }
                for (int i = 0; i < activeUnits.size(); i++) {
                    NetPlayerSprite unit = (NetPlayerSprite) activeUnits.elementAt(i);
                    // Units that are also team members are ticked in the team loop below, so they
                    // are skipped here and not ticked twice.
                    if (findTeamMember(unit.ownerId) == null) {
                        unit.onTick(frameTimeMs, this);
                    }
                }
                if (teamMode) {
                    updateTeamAi();
                }
                for (int i = 0; i < teamMembers.size(); i++) {
                    NetPlayerSprite member = (NetPlayerSprite) teamMembers.elementAt(i);
                    member.onTick(frameTimeMs, this);
                }
                // The camera follows only after all moves of this frame.
                updateViewWindow();
                // Portals, NPC dialogs and resource points only trigger while the player acts
                // alone; hero flags 5 also keep portals from triggering.
                if (!teamMode || teamDisbanded || teamFollowMode == 0) {
                    if (playerHero.flags != 5) {
                        checkPortals();
                    }
                    checkNpcDialogs();
                    checkResourcePoints();
                }
            }
            long now;
            // A time sync is sent every 180000 ms (three minutes).
            if ((now = System.currentTimeMillis()) - lastPingTime > 180000L) {
                lastPingTime = now;
                sendTimeSync();
            }
        } catch (Exception e) {
        } finally {
            // Runs even after an early return or an exception, so respawn timers, idle saves and
            // chat lines keep moving.
            updateMonsterTimers();
            maybeSaveIdle();
            ChatMessageManager.updateChat();
            ChatMessageManager.updateNotice();
            ChatMessageManager.updateRoar();
        }
    }

    /**
     * Two screen sizes are padded: 176 px wide with less than 200 px height is treated as 208
     * tall, 240 px wide with less than 290 px as 320 tall.
     */
    private void initScreenSize() {
        screenWidth = (short) getWidth();
        screenHeight = (short) getHeight();
        if (screenWidth == 176 && screenHeight < 200) {
            screenHeight = 208;
        }
        if (screenWidth == 240 && screenHeight < 290) {
            screenHeight = 320;
        }
        sideMargin = screenWidth * 9 / 10;
    }

    /**
     * Reacts only to a width change: the screen size, cache and minimap are rebuilt and a local
     * message of type -4 is queued in GameUi.messages for the next dispatch.
     */
    private void checkResize() {
        if (screenWidth != (short) getWidth()) {
            initScreenSize();
            offscreenReady = false;
            if (tileWidth > 0 && tileHeight > 0) {
                createOffscreen();
                rebuildMinimap();
            }
            Packet packet;
            (packet = new Packet((byte) -4)).finish();
            GameUi.messages.addElement(packet);
        }
    }

    /**
     * Sends the position when more than 10 s have passed since the last send, when the hero is
     * more than 50 px from the last sent spot on either axis, or when the map has changed.
     * Example: sent at x 100, now at x 151, 51 > 50 sends.
     */
    public static final void maybeSaveIdle() {
        if (!GameUi.mapLoaded) {
            return;
        }
        boolean shouldSave = false;
        // Adds the larger of the frame time and the target delay, the same measure the other
        // timers use.
        idleTimer = (short) (idleTimer + (frameTimeMs < frameDelayMs ? frameDelayMs : frameTimeMs));
        if (idleTimer > 10000) {
            shouldSave = true;
        } else if (Math.abs(playerHero.sentX - playerHero.posX) > 50
                || Math.abs(playerHero.sentY - playerHero.posY) > 50 || playerHero.sentMapId != currentMapId) {
            shouldSave = true;
        }
        if (shouldSave) {
            sendPlayerState();
        }
    }

    /**
     * Counts down positive respawn timers, then shows every monster whose timer reached zero or
     * less and removes that timer.
     */
    public static final void updateMonsterTimers() {
        if (monsterRespawnTimers == null) {
            return;
        }
        Enumeration keys = monsterRespawnTimers.keys();
        while (keys.hasMoreElements()) {
            Integer key = (Integer) keys.nextElement();
            int value;
            if ((value = ((Integer) monsterRespawnTimers.get(key)).intValue()) > 0) {
                // Example: a 12000 ms timer loses 75 per frame at the target rate and expires
                // after 160 frames.
                long elapsed = frameTimeMs < frameDelayMs ? frameDelayMs : frameTimeMs;
                monsterRespawnTimers.put(key, new Integer((int) (value - elapsed)));
            }
        }
        for (int i = 0; i < monsterList.size(); i++) {
            MonsterSprite monster;
            Integer timer;
            int value;
            if ((monster = getMonster(i)) != null
                    && (timer = (Integer) monsterRespawnTimers.get(new Integer(monster.monsterId))) != null
                    && (value = timer.intValue()) <= 0) {
                monster.setVisible(true);
                monster.pathStep = 1;
                monster.pathIndex = 1;
                // Path points pack x in the upper 16 bits and y in the lower 16, so 0x00640032 is
                // x 100, y 50.
                if (monster.path != null) {
                    // -2 marks a server-positioned respawn; otherwise restart at the first path point
                    if (value != -2) {
                        int pos = ((Integer) monster.path.elementAt(0)).intValue();
                        monster.posX = (short) (pos >> 16);
                        monster.posY = (short) (pos & 0xffff);
                    }
                    if (tileWidth != 0) {
                        monster.tileX = (byte) (monster.posX / tileWidth);
                        monster.tileY = (byte) (monster.posY / tileHeight);
                    }
                }
                // Removing the entry after applying it means the monster is shown once and the
                // next pass leaves it alone.
                monsterRespawnTimers.remove(new Integer(monster.monsterId));
            }
        }
    }

    /**
     * Asks the script to open a text input; the prompt is passed as a bridge object handle
     * together with the input type.
     */
    public static final void createFormInput(String prompt, byte inputType, boolean password) {
        Bridge bridge = getScriptBridge();
        synchronized (bridge) {
            bridge.invokeExport("createFormInputEvent", new int[] { Bridge.storeObject(prompt), inputType });
        }
    }

    /**
     * Writes args in order by their runtime type; values of any other type are skipped without an
     * error. The encrypt argument is stored in packet.enabled. Returns the packet's request tag,
     * or -1 when writing fails.
     */
    public static final int sendPacket(byte type, Object[] args, boolean encrypt) {
        Packet packet;
        (packet = new Packet(type)).enabled = encrypt;
        try {
            for (int i = 0; i < args.length; i++) {
                Object value = args[i];
                if (value instanceof Long) {
                    packet.writeLong(((Long) value).longValue());
                } else if (value instanceof long[]) {
                    packet.writeLongs((long[]) value);
                } else if (value instanceof Integer) {
                    packet.writeInt(((Integer) value).intValue());
                } else if (value instanceof int[]) {
                    packet.writeInts((int[]) value);
                } else if (value instanceof Short) {
                    packet.writeShort(((Short) value).shortValue());
                } else if (value instanceof short[]) {
                    packet.writeShorts((short[]) value);
                } else if (value instanceof Byte) {
                    packet.writeByte(((Byte) value).byteValue());
                } else if (value instanceof byte[]) {
                    packet.writeBytes((byte[]) value);
                } else if (value instanceof Boolean) {
                    packet.writeBoolean(((Boolean) value).booleanValue());
                } else if (value instanceof boolean[]) {
                    packet.writeBooleans((boolean[]) value);
                } else if (value instanceof Character) {
                    packet.writeChar(((Character) value).charValue());
                } else if (value instanceof char[]) {
                    packet.writeChars((char[]) value);
                } else if (value instanceof String) {
                    packet.writeString((String) value);
                } else if (value instanceof String[]) {
                    packet.writeStrings((String[]) value);
                }
            }
            packet.finish();
            GameUi.sendPacket(packet);
            return packet.requestTag;
        } catch (IOException exception) {
            return -1;
        }
    }

    /**
     * Polls this frame's key snapshot and consumes what it handles: key 10 toggles team following,
     * key 4 talks to the focused NPC or fires at the nearby player, and keys 5..31 go to the
     * script as hot keys unless key 4 was handled this frame.
     */
    private void checkHotKeys() {
        if (teamMode && GameUi.mapLoaded && isKeyHeld(10, true)) {
            sendTeamFollow();
        }
        boolean handled = false;
        if (!teamMode || teamDisbanded || teamFollowMode == 0) {
            if (isKeyHeld(4, true)) {
                // Key 4 prefers the NPC last focused by checkNpcDialogs over the player picked by
                // buildRenderQueue.
                if (NpcSprite.lastFocusedId >= 0) {
                    EventSender.sendNpcConfirm(npcList[NpcSprite.lastFocusedId],
                            "和" + npcList[NpcSprite.lastFocusedId].getName() + "对话?");
                } else if (NetPlayerSprite.LOCAL_ID > 0) {
                    Bridge bridge = getScriptBridge();
                    synchronized (bridge) {
                        bridge.invokeExport("firePlayer", new int[] { NetPlayerSprite.LOCAL_ID });
                    }
                }
                handled = true;
            }
            if (playerHero != null) {
                playerHero.handleInput();
            }
        }
        if (!handled) {
            for (int i = 5; i < 32; i++) {
                if (isKeyHeld(i, true)) {
                    Bridge bridge = getScriptBridge();
                    synchronized (bridge) {
                        // handled is false whenever this loop runs, so the script receives 0 as
                        // the second value.
                        bridge.invokeExport("handleHotKey", new int[] { i, handled ? 1 : 0 });
                    }
                }
            }
        }
    }

    /**
     * Requests the other follow setting with packet 44: subcode 0 while mode is 1, subcode 1 while
     * mode is 0. Mode 2 and a disbanded team send nothing, and the local mode is not changed here.
     */
    public final void sendTeamFollow() {
        if (teamDisbanded) {
            return;
        }
        if (teamFollowMode == 1) {
            sendPacket((byte) 44, new Object[] {
                    new Integer(teamId), new Integer(0), new Byte((byte) 0)
            }, false);
            return;
        }
        if (teamFollowMode == 0) {
            sendPacket((byte) 44, new Object[] {
                    new Integer(teamId), new Integer(0), new Byte((byte) 1)
            }, false);
        }
    }

    /**
     * Sends packet 44 with subcode 2, clears the team locally and shows the leave message,
     * extended when the team was disbanded.
     */
    public final void leaveTeam() {
        String msg = "您已经离开队伍";
        if (teamDisbanded) {
            msg = msg + "，您的队伍已解散";
        }
        sendPacket((byte) 44, new Object[] {
                new Integer(teamId), new Integer(0), new Byte((byte) 2)
        }, false);
        resetTeamState();
        teamFollowMode = 2;
        EventSender.sendMessage(msg, (byte) 0);
    }

    /**
     * Resets the camera limits so updateViewWindow computes them for the current map; tile
     * coordinates are multiplied by the tile size.
     */
    public final void setPlayerPosition(int x, int y, boolean tile) {
        maxCameraX = -1;
        maxCameraY = -1;
        if (tile) {
            playerHero.posX = (short) (x * tileWidth);
            playerHero.posY = (short) (y * tileHeight);
        } else {
            playerHero.posX = (short) x;
            playerHero.posY = (short) y;
        }
        updateViewWindow();
    }

    /**
     * Steps the hero by grid offsets and sets state 5; while the hero's flags are 5, updateFrame
     * does not check portals.
     */
    public static final void moveHeroBy(short dx, short dy) {
        playerHero.moveByGrid((byte) dx, (byte) dy);
        playerHero.setState((byte) 5);
    }

    /**
     * Starts a map change through the loading screen: the target goes into NextMapID, NextX, NextY
     * and IsMapXY, the map stops counting as loaded and teammates become the only active units.
     * scriptBridge has to be set, since it is called without a null check.
     */
    public static final void changeMap(short mapId, int x, int y, boolean tile) {
        uploadPlayerData(false);
        try {
            Thread.sleep(50L);
        } catch (InterruptedException interruptedException) {
        }
        GameUi.mapLoaded = false;
        updateTeamMembers();
        ScreenLoader.closeScreensAbove(null, 2);
        scriptBridge.invokeExport("Animation_Module_Clear", new int[0]);
        VariableStore.putInt("NextMapID", mapId);
        VariableStore.putInt("NextX", x);
        VariableStore.putInt("NextY", y);
        VariableStore.putInt("IsMapXY", tile ? 1 : 0);
        ScreenLoader.openScreen("ui_loading", true);
    }

    /**
     * A non-aggressive monster, with the team condition met, starts a local battle in the battle
     * screen right away. Otherwise packet 45 asks the server for the battle, at most once per 3000
     * ms grace period.
     */
    public static final void enterBattle(int monsterIndex) {
        battleMonsterIndex = monsterIndex;
        if (!getMonster(monsterIndex).aggressive && (!teamMode || teamFollowMode == 0 || !teamDisbanded)) {
            enterBattleMode();
            synchronized (battleBridge) {
                battleBridge.invokeExport("Battle_InitLocal",
                        new int[] { monsterIndex, getMonster(monsterIndex).monsterId });
            }
            return;
        }
        if (playerHero.graceTimer <= 0) {
            playerHero.graceTimer = 3000;
            sendPacket((byte) 45, new Object[] {
                    new Integer(teamId), new Integer(getMonster(monsterIndex).monsterId)
            }, true);
        }
    }

    /**
     * Only NPCs marked solid pass the touch to the script, together with the NPC's facing; the id
     * must exist in npcById, as the result is not checked for null.
     */
    public static final void requestNpcTalk(int npcId) {
        talkingNpcId = npcId;
        NpcSprite npc;
        if ((npc = findNpc(talkingNpcId)).solid) {
            Bridge bridge = getScriptBridge();
            synchronized (bridge) {
                bridge.invokeExport("requestTouchNPC", new int[] { npcId, npc.facing });
            }
        }
    }

    /**
     * Hides every resource point with that id until packet 80 shows it again.
     */
    public static final void hideResourcePoint(int pointId) {
        for (int i = 0; i < resourcePoints.length; i++) {
            if (resourcePoints[i][0] == pointId) {
                resourcePoints[i][6] = 0;
            }
        }
    }

    /**
     * Paint order: background, then outside battle the tiles, the objects and the top bar unless
     * topBarMode is 3, the minimap once the map is fully loaded, the team list and follow button,
     * and the script's animation layer last so it is on top.
     */
    public final void paintScene(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(6316128);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (playerHero == null) {
            return;
        }
        if (battleState < 0) {
            paintTiles(g);
            paintObjects(g);
            if (topBarMode != 3) {
                playerHero.drawTopBar(g);
            }
        }
        // minimapMode 1 turns the minimap off; mapLoadPhase 10 guarantees minimapImage has been
        // built.
        if (minimapMode != 1 && battleState < 0 && mapLoadPhase == 10) {
            paintMinimap(g, minimapMode);
        }
        if (teamMode && battleState < 0) {
            // The button is four wide characters plus 10 px wide and one line plus 10 px tall,
            // placed in the bottom-right corner.
            int buttonW = GameUi.wideCharWidth * 4 + 10;
            int buttonH = GameUi.fontHeight + 10;
            int buttonX = screenWidth - buttonW;
            int buttonY = screenHeight - buttonH;
            int nameY = 30;
            if (PlayerSprite.topBarImage != null) {
                nameY = PlayerSprite.topBarImage.getHeight() + 5;
            }
            // Team names are listed below the top bar image, or from y 30 without one; kind 1 gets
            // one color, hidden members another, the rest a third, and the local player is left
            // out.
            for (int i = 0; i < teamMembers.size(); i++) {
                NetPlayerSprite member;
                if ((member = (NetPlayerSprite) teamMembers.elementAt(i)).ownerId != playerHero.playerId) {
                    int color;
                    if (member.kind == 1) {
                        color = 16742263;
                    } else if (member.hidden) {
                        color = 7322617;
                    } else {
                        color = 7399792;
                    }
                    drawText(g, member.getName(), 4, nameY, Graphics.TOP | Graphics.LEFT, color);
                    nameY += GameUi.lineSpacing;
                }
            }
            // The label depends on the follow mode; mode 2 and a disbanded team draw no button.
            if (!teamDisbanded) {
                if (teamFollowMode == 1) {
                    GameUi.drawButton(g, buttonX, buttonY, buttonW, buttonH, "独立行动", true);
                } else if (teamFollowMode == 0) {
                    GameUi.drawButton(g, buttonX, buttonY, buttonW, buttonH, "跟随队长", true);
                }
            }
        }
        if (scriptBridge != null) {
            scriptBridge.invokeExport("Animation_Module_Paint", new int[] { Bridge.storeObject(g) });
        }
    }

    /**
     * Returns how far a box may move in the given direction before it hits a blocking tile,
     * NPC or the map border.
     */
    public final int clipMove(int x, int y, int width, int height, int direction, int distance, int originX,
            int originY) {
        // Starts at the requested distance and shrinks to the smallest gap to any blocker the box
        // overlaps; a box that overlaps nothing keeps the full distance. Directions are 0 up, 1
        // down, 2 left, 3 right, as in gapInDirection.
        int result = distance;
        // Inside the map, tiles and static NPCs are tested; outside it, only the distance back to
        // the border is returned.
        if (x >= 0 && y >= 0 && x + width <= mapWidthTiles * tileWidth && y + height <= mapHeightTiles * tileHeight) {
            int cellX = 0;
            int cellY = 0;
            int cellW = 0;
            int cellH = 0;
            short startX = toTileX((short) x);
            short startY = toTileY((short) y);
            // The end tile rounds up unless the edge lies on a tile boundary: x 40 with width 16
            // on 16 px tiles ends at 56, tile 3 plus one gives 4. The extra tile is filtered by
            // rectIntersects.
            int endX = toTileX((short) (x + width)) + ((x + width) % tileWidth == 0 ? 0 : 1);
            int endY = toTileY((short) (y + height)) + ((y + height) % tileHeight == 0 ? 0 : 1);
            if (endX >= mapWidthTiles) {
                endX = mapWidthTiles - 1;
            }
            if (endY >= mapHeightTiles) {
                endY = mapHeightTiles - 1;
            }
            for (int row = startY; row <= endY; row++) {
                for (int col = startX; col <= endX; col++) {
                    int prev = result;
                    cellX = col * tileWidth;
                    cellY = row * tileHeight;
                    cellW = tileWidth;
                    cellH = tileHeight;
                    if (rectIntersects(cellX, cellY, cellW, cellH, x, y, width, height)) {
                        // Procedural tiles are read through the window origin and decoded as in
                        // paintTile: nibble 0 tests the base sheet's frame 0, otherwise the upper
                        // layer's sheet is tested when the layers differ and the lower one when
                        // they are equal.
                        if (mapType == 0) {
                            int localX = col - viewOriginX;
                            int localY = row - viewOriginY;
                            byte packed = tileMap[localY][localX];
                            int layerA = ((packed & 0xff) >> 6) + 1;
                            int layerB = ((packed & 0xff) >> 4 & 3) + 1;
                            int frame;
                            if ((frame = (packed & 0xf) - 1) >= 0) {
                                layerA = tileIndexMap[layerA];
                                layerB = tileIndexMap[layerB];
                            }
                            boolean blocked = false;
                            if (frame < 0) {
                                if (!isTileWalkable(tileSetIndex, 0)) {
                                    blocked = true;
                                }
                            } else if (layerB != layerA) {
                                if (!isTileWalkable((byte) layerB, (byte) frame)) {
                                    blocked = true;
                                }
                            } else if (!isTileWalkable((byte) layerA, (byte) frame)) {
                                blocked = true;
                            }
                            if (blocked) {
                                result = gapInDirection(localX * tileWidth, localY * tileHeight, tileWidth, tileHeight,
                                        originX, originY, width, tileHeight, direction);
                            }
                        } else if (!isTileWalkable((byte) (spriteSheets.length - 1), tileMap[row][col] & 0xff)) {
                            result = gapInDirection(cellX, cellY, cellW, cellH, originX, originY, width, height,
                                    direction);
                        }
                        // Each blocker can only shorten the allowed distance, never lengthen it.
                        result = Math.min(prev, result);
                    }
                }
            }
            // Static NPCs block as well, using their collision rectangle from subFrameOffsets or,
            // without one, the lower half of the frame; only kind 1 entries of the last render
            // queue are tested.
            ImageFrames npcFrames = getSprite("npc.p");
            for (int i = 0; i < renderQueueSize; i += 4) {
                int prev = result;
                boolean hit = false;
                short ref = renderQueue[i + 1];
                switch (renderQueue[i]) {
                    case 1: {
                        short frame = npcSpawns[ref][2];
                        if (npcFrames.subFrameOffsets[frame] != null) {
                            cellX = npcSpawns[ref][0] * tileWidth + npcFrames.subFrameOffsets[frame][0];
                            cellY = (npcSpawns[ref][1] + 1) * tileHeight - npcFrames.getFrameHeight(frame)
                                    + npcFrames.subFrameOffsets[frame][1];
                            cellW = npcFrames.subFrameOffsets[frame][2];
                            cellH = npcFrames.subFrameOffsets[frame][3];
                        } else {
                            cellX = npcSpawns[ref][0] * tileWidth;
                            cellY = (npcSpawns[ref][1] + 1) * tileHeight - npcFrames.getFrameHeight(frame) / 2;
                            cellW = npcFrames.getFrameWidth(frame);
                            cellH = npcFrames.getFrameHeight(frame) / 2;
                        }
                        if (rectIntersects(cellX, cellY, cellW, cellH, x, y, width, height)) {
                            hit = true;
                        }
                        break;
                    }
                    default:
                        break;
                }
                if (hit) {
                    result = gapInDirection(cellX, cellY, cellW, cellH, originX, originY, width, height, direction);
                }
                result = Math.min(result, prev);
            }
            return result;
        }
        // Outside the map, returns how far the box can still move back towards the edge, at least
        // 0. Example: direction 2 with x -3, distance 5 and originX 4 gives 4 - (5 - 3) = 2.
        int clearance = 0;
        switch (direction) {
            case 0:
                if (y < 0) {
                    clearance = originY - (distance + y);
                }
                break;
            case 1:
                if (y + height > mapHeightTiles * tileHeight) {
                    clearance = originY + (distance - y);
                }
                break;
            case 2:
                if (x < 0) {
                    clearance = originX - (distance + x);
                }
                break;
            case 3:
                if (x + width > mapWidthTiles * tileWidth) {
                    clearance = originX + (distance - x);
                }
                break;
            default:
                break;
        }
        if (clearance < 0) {
            clearance = 0;
        }
        return clearance;
    }

    /**
     * Free space between an obstacle (first rectangle) and the moving box (second) on the side
     * given by direction, clamped at 0. Example left: an obstacle at x 32, width 16, ends at 48; a
     * box at x 52 gives 4.
     */
    public final int gapInDirection(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2, int direction) {
        int gap = 0;
        switch (direction) {
            case 0:
                gap = y2 - (y1 + h1);
                break;
            case 1:
                gap = y1 - (y2 + h2);
                break;
            case 2:
                gap = x2 - (x1 + w1);
                break;
            case 3:
                gap = x1 - (x2 + w2);
                break;
            default:
                break;
        }
        if (gap < 0) {
            gap = 0;
        }
        return gap;
    }

    /**
     * Collects the visible objects into the render queue (4 shorts per entry: kind, index,
     * sort y, screen x) and sorts them by depth.
     */
    private void buildRenderQueue() {
        // Visibility is tested against the tile range around the camera with one extra column and
        // row; static spawns are tested by their frame rectangle instead.
        renderQueueMap.clear();
        short firstX = toTileX(cameraX);
        short startX = 0 > firstX ? 0 : firstX;
        short firstY = toTileY(cameraY);
        short startY = 0 > firstY ? 0 : firstY;
        short mapW = mapWidthTiles;
        int lastX = toTileX((short) (cameraX + screenWidth)) + 1;
        int endX = mapW < lastX ? mapW : lastX;
        short mapH = mapHeightTiles;
        int lastY = toTileY((short) (cameraY + screenHeight)) + 1;
        int endY = mapH < lastY ? mapH : lastY;
        int index = 0;
        // Key 0 is the hero; key 30000 is the hero's pet, stored with index -1 so paintObjects
        // draws the hero's own pet.
        if (battleState < 0) {
            renderQueueMap.put(new Short((short) 0), new Short((short) 0));
            if (playerHero.pet != null) {
                renderQueueMap.put(new Short((short) 30000), new Short((short) -1));
            }
        }
        ImageFrames npcFrames = getSprite("npc.p");
        for (int i = 0; i < npcSpawns.length; i++) {
            if (rectIntersects(npcSpawns[i][0] * tileWidth,
                    (npcSpawns[i][1] + 1) * tileHeight - npcFrames.getFrameHeight(npcSpawns[i][2]),
                    npcFrames.getFrameWidth(npcSpawns[i][2]), npcFrames.getFrameHeight(npcSpawns[i][2]), cameraX,
                    cameraY, screenWidth, screenHeight)) {
                // Key ranges of 5000 encode the kind: 5000 static spawns, 10000 NPCs, 15000
                // monsters, 20000 resource points, 25000 portals.
                renderQueueMap.put(new Short((short) (5000 + i)), new Short((short) i));
            }
        }
        if (battleState < 0) {
            for (int i = 0; i < resourcePoints.length; i++) {
                int tx = resourcePoints[i][1];
                int ty = resourcePoints[i][2];
                if (tx >= startX && tx < endX && ty >= startY && ty < endY && resourcePoints[i][6] != 0) {
                    renderQueueMap.put(new Short((short) (20000 + i)), new Short((short) i));
                }
            }
            for (int i = 0; i < npcList.length; i++) {
                NpcSprite npc;
                int tx = (npc = npcList[i]).tileX;
                int ty = npc.tileY;
                if (tx >= startX && tx < endX && ty >= startY && ty < endY && npc.active) {
                    renderQueueMap.put(new Short((short) (10000 + i)), new Short((short) i));
                    npc.inView = 1;
                    // NPCs still showing a built-in placeholder have their real image requested
                    // once the map is fully loaded and NPC loading is on: type 1 for normal NPCs,
                    // type 4 for item NPCs.
                    if (npc.frames.equals(UiAssets.npcSprite)) {
                        if (mapLoadPhase == 10 && !skipNpcImageLoad) {
                            syncManager.preloadTile((short) 1, npc.imageId);
                        }
                    } else if (npc.frames.equals(UiAssets.itemNpcSprite) && mapLoadPhase == 10 && !skipNpcImageLoad) {
                        syncManager.preloadTile((short) 4, npc.imageId);
                    }
                } else {
                    npc.inView = 0;
                }
            }
            for (int i = 0; i < monsterList.size(); i++) {
                MonsterSprite monster;
                byte tx = (monster = getMonster(i)).tileX;
                byte ty = monster.tileY;
                if (tx >= startX && tx < endX && ty >= startY && ty < endY && monster.shown) {
                    renderQueueMap.put(new Short((short) (15000 + i)), new Short((short) i));
                    if (monster.frames.equals(UiAssets.monsterSprite) && mapLoadPhase == 10 && !skipMonsterImageLoad) {
                        syncManager.preloadTile((short) 3, monster.imageId);
                    }
                }
            }
            for (int i = 0; i < objectList.length; i++) {
                short tx = objectList[i][0];
                short ty = objectList[i][1];
                if (tx >= startX && tx < endX && ty >= startY && ty < endY) {
                    renderQueueMap.put(new Short((short) (25000 + i)), new Short((short) i));
                }
            }
            // Room is counted as four shorts per map entry plus two entries per player and
            // teammate, body and pet; when short, the array is regrown to twice that size.
            renderQueueSize = 4 * (renderQueueMap.size() + activeUnits.size() * 2 + teamMembers.size() * 2);
            if (renderQueue.length < renderQueueSize) {
                renderQueue = null;
                renderQueue = new short[renderQueueSize * 2];
            }
            Enumeration keys = renderQueueMap.keys();
            while (keys.hasMoreElements()) {
                short key = ((Short) keys.nextElement()).shortValue();
                short ref = ((Short) renderQueueMap.get(new Short(key))).shortValue();
                // the key's range (5000 per kind) tells what sort of object it is
                switch ((short) (byte) (key / 5000)) {
                    case 0:
                        renderQueue[index++] = 0;
                        renderQueue[index++] = 0;
                        renderQueue[index++] = playerHero.posY;
                        renderQueue[index++] = 0;
                        continue;
                    case 1:
                        renderQueue[index++] = 1;
                        renderQueue[index++] = ref;
                        renderQueue[index++] = (short) ((npcSpawns[ref][1] + 1) * tileHeight);
                        // Static spawns, resource points and portals store a screen x; other kinds
                        // draw from their own position.
                        renderQueue[index++] = (short) (npcSpawns[ref][0] * tileWidth - cameraX);
                        continue;
                    case 2: {
                        NpcSprite npc = npcList[ref];
                        renderQueue[index++] = 2;
                        renderQueue[index++] = ref;
                        renderQueue[index++] = (short) ((npc.tileY + 1) * tileHeight);
                        renderQueue[index++] = 0;
                        continue;
                    }
                    case 3: {
                        MonsterSprite monster = getMonster(ref);
                        renderQueue[index++] = 3;
                        renderQueue[index++] = ref;
                        renderQueue[index++] = (short) ((monster.tileY + 1) * tileHeight);
                        renderQueue[index++] = 0;
                        continue;
                    }
                    case 4:
                        renderQueue[index++] = 4;
                        renderQueue[index++] = ref;
                        renderQueue[index++] = (short) ((resourcePoints[ref][2] + 1) * tileHeight);
                        renderQueue[index++] = (short) (resourcePoints[ref][1] * tileWidth + tileWidth / 2 - cameraX);
                        continue;
                    case 5: {
                        short objectY = objectList[ref][1];
                        renderQueue[index++] = 5;
                        renderQueue[index++] = ref;
                        renderQueue[index++] = (short) ((objectY + 1) * tileHeight);
                        renderQueue[index++] = (short) (objectList[ref][0] * tileWidth - cameraX);
                        continue;
                    }
                    case 6:
                        renderQueue[index++] = 6;
                        renderQueue[index++] = -1;
                        renderQueue[index++] = playerHero.pet.posY;
                        renderQueue[index++] = 0;
                        continue;
                    default:
                        continue;
                }
            }
            // Picks the nearest type 2 player within 50 px (summed axis distance) on this map as
            // NetPlayerSprite.LOCAL_ID, the target key 4 fires at.
            int nearest = 50;
            int crowd = 0;
            NetPlayerSprite.LOCAL_ID = -1;
            for (int i = 0; i < activeUnits.size(); i++) {
                NetPlayerSprite unit;
                if ((unit = (NetPlayerSprite) activeUnits.elementAt(i)).type == 2) {
                    int dx = playerHero.posX - unit.posX > 0 ? playerHero.posX - unit.posX
                            : unit.posX - playerHero.posX;
                    int dy = playerHero.posY - unit.posY > 0 ? playerHero.posY - unit.posY
                            : unit.posY - playerHero.posY;
                    if (dx + dy < nearest) {
                        nearest = dx + dy;
                        if (unit.mapId == currentMapId) {
                            NetPlayerSprite.LOCAL_ID = unit.ownerId;
                        }
                    }
                }
                // Teammates are queued by the next loop; other players stop being queued once more
                // than maxCrowd are in view.
                if (findTeamMember(unit.ownerId) == null) {
                    byte tx = unit.getTileX();
                    byte ty = unit.getTileY();
                    if (unit.mapId == currentMapId && tx >= startX && tx < endX && ty >= startY && ty < endY) {
                        crowd++;
                        if (crowd > maxCrowd) {
                            break;
                        }
                        renderQueue[index++] = 8;
                        renderQueue[index++] = (short) i;
                        renderQueue[index++] = unit.posY;
                        renderQueue[index++] = 0;
                        if (unit.pet != null) {
                            renderQueue[index++] = 6;
                            renderQueue[index++] = (short) i;
                            renderQueue[index++] = unit.pet.posY;
                            renderQueue[index++] = 0;
                        }
                    }
                }
            }
            for (int i = 0; i < teamMembers.size(); i++) {
                NetPlayerSprite member;
                if ((member = (NetPlayerSprite) teamMembers.elementAt(i)).ownerId != playerHero.playerId
                        && member != null) {
                    byte tx = member.getTileX();
                    byte ty = member.getTileY();
                    if (member.mapId == currentMapId && tx >= startX && tx < endX && ty >= startY && ty < endY) {
                        // Teammates use kind 7, their pets kind 9, both with the index in
                        // teamMembers.
                        renderQueue[index++] = 7;
                        renderQueue[index++] = (short) i;
                        renderQueue[index++] = member.posY;
                        renderQueue[index++] = 0;
                        if (member.pet != null) {
                            renderQueue[index++] = 9;
                            renderQueue[index++] = (short) i;
                            renderQueue[index++] = member.pet.posY;
                            renderQueue[index++] = 0;
                        }
                    }
                }
            }
        }
        // Outside battle the map holds at least the hero, so an empty map means nothing to draw.
        if (renderQueueMap.size() == 0) {
            renderQueueSize = 0;
        } else {
            renderQueueSize = index;
            // The sort counts entries, not shorts: 40 shorts sort as 10 entries.
            sortRenderQueue(renderQueue, renderQueueSize >> 2);
        }
        // For the first calls after a load the phase only counts up; see mapLoadPhase.
        if (mapLoadPhase < 8) {
            mapLoadPhase++;
            return;
        }
        if (mapLoadPhase < 10) {
            rebuildMinimap();
            mapLoadPhase = 10;
        }
    }

    /**
     * Orders by sort y, the foot line or bottom edge, so lower objects are drawn later and cover
     * those behind them; on a tie the x from renderSortKey decides.
     */
    private int compareRenderItem(short[] a, short[] b) {
        if (a[2] == b[2]) {
            return renderSortKey(a) - renderSortKey(b);
        }
        return a[2] - b[2];
    }

    /**
     * x position used to break ties for the hero, static spawns and NPCs; other kinds give 0.
     */
    private int renderSortKey(short[] item) {
        short kind = item[0];
        short index = item[1];
        short value = 0;
        switch (kind) {
            case 0:
                value = playerHero.posX;
                break;
            case 1:
                value = (short) (npcSpawns[index][0] * tileWidth);
                break;
            case 2:
                value = (short) (npcList[index].tileX * tileWidth);
                break;
            default:
                break;
        }
        return value;
    }

    /**
     * With a cache, brings it up to date with the camera and blits it with wrap-around; without
     * one, draws the visible tiles directly.
     */
    private void paintTiles(Graphics g) {
        if (useOffscreen && offscreenImage != null) {
            int startX;
            int endX = (startX = cameraX / tileWidth) + cacheTilesX - 1;
            int startY;
            int endY = (startY = cameraY / tileHeight) + cacheTilesY - 1;
            if (offscreenDirty) {
                offscreenDirty = false;
                offscreenGraphics.setColor(0);
                offscreenGraphics.fillRect(0, 0, cacheWidthPx, cacheHeightPx);
                paintTileRange(startX, startY, endX, endY);
                cacheStartX = startX;
                cacheEndX = endX;
                cacheStartY = startY;
                cacheEndY = endY;
            }
            // only the newly exposed columns/rows are drawn into the wrapping cache
            if (cacheStartX != startX) {
                int fromX;
                int toX;
                // Moving left draws from the new start to the old start; moving right draws past
                // the old end. Both are clamped to the new range, so a jump wider than the cache
                // redraws at most one full width.
                if (startX < cacheStartX) {
                    fromX = startX;
                    if ((toX = cacheStartX - 1) > endX) {
                        toX = endX;
                    }
                } else {
                    fromX = cacheEndX + 1;
                    toX = endX;
                    if (fromX < startX) {
                        fromX = startX;
                    }
                }
                // Columns are drawn over the old row range; the row pass below uses the new column
                // range, so a diagonal move draws the corner once.
                paintTileRange(fromX, cacheStartY, toX, cacheEndY);
                cacheStartX = startX;
                cacheEndX = endX;
            }
            if (cacheStartY != startY) {
                int fromY;
                int toY;
                if (startY < cacheStartY) {
                    fromY = startY;
                    if ((toY = cacheStartY - 1) > endY) {
                        toY = endY;
                    }
                } else {
                    fromY = cacheEndY + 1;
                    toY = endY;
                    if (fromY < startY) {
                        fromY = startY;
                    }
                }
                paintTileRange(cacheStartX, fromY, cacheEndX, toY);
                cacheStartY = startY;
                cacheEndY = endY;
            }
            // Positions of the screen edges inside the wrapping cache. Example: cache 192 px,
            // screen 176, camera 100 give sx 100 and ex 276 % 192 = 84; ex < sx, so cache x
            // 100..191 is drawn first and 0..83 after it.
            int sx = cameraX % cacheWidthPx;
            int ex = (cameraX + screenWidth) % cacheWidthPx;
            int sy = cameraY % cacheHeightPx;
            int ey = (cameraY + screenHeight) % cacheHeightPx;
            if (ex > sx) {
                if (ey > sy) {
                    // No wrap on either axis: one blit.
                    g.drawImage(offscreenImage, -sx + offsetX, -sy + offsetY, 0);
                } else {
                    // Wrap only vertically: the part below sy goes to the top of the screen, the
                    // part from 0 below it.
                    g.setClip(offsetX, offsetY, screenWidth, cacheHeightPx - sy);
                    g.drawImage(offscreenImage, -sx + offsetX, -sy + offsetY, 0);
                    g.setClip(offsetX, cacheHeightPx - sy + offsetY, screenWidth, ey);
                    g.drawImage(offscreenImage, -sx + offsetX, cacheHeightPx - sy + offsetY, 0);
                }
            } else if (ey > sy) {
                // Wrap only horizontally: the right part of the cache goes first, the left part
                // after it.
                g.setClip(offsetX, offsetY, cacheWidthPx - sx, screenHeight);
                g.drawImage(offscreenImage, -sx + offsetX, -sy + offsetY, 0);
                g.setClip(cacheWidthPx - sx + offsetX, offsetY, ex, screenHeight);
                g.drawImage(offscreenImage, cacheWidthPx - sx + offsetX, -sy + offsetY, 0);
            } else {
                // Wrap on both axes: four blits, each clipped to its quarter of the screen.
                g.setClip(offsetX, offsetY, cacheWidthPx - sx, cacheHeightPx - sy);
                g.drawImage(offscreenImage, -sx + offsetX, -sy + offsetY, 0);
                g.setClip(cacheWidthPx - sx + offsetX, offsetY, ex, cacheHeightPx - sy);
                g.drawImage(offscreenImage, cacheWidthPx - sx + offsetX, -sy + offsetY, 0);
                g.setClip(offsetX, cacheHeightPx - sy + offsetY, cacheWidthPx - sx, ey);
                g.drawImage(offscreenImage, -sx + offsetX, cacheHeightPx - sy + offsetY, 0);
                g.setClip(cacheWidthPx - sx + offsetX, cacheHeightPx - sy + offsetY, ex, ey);
                g.drawImage(offscreenImage, cacheWidthPx - sx + offsetX, cacheHeightPx - sy + offsetY, 0);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            return;
        }
        paintMapLayer(g);
    }

    /**
     * Draws the visible tiles straight into g, one extra column and row for partial tiles, clamped
     * to the map.
     */
    public final void paintMapLayer(Graphics g) {
        short startX = toTileX(cameraX);
        short startY = toTileY(cameraY);
        if (startX < 0) {
            startX = 0;
        }
        if (startY < 0) {
            startY = 0;
        }
        paintTileRange(g, startX, startY, Math.min(mapWidthTiles, toTileX((short) (cameraX + screenWidth)) + 1),
                Math.min(mapHeightTiles, toTileY((short) (cameraY + screenHeight)) + 1), cameraX, cameraY);
    }

    /**
     * Paints an inclusive tile range into the cache at wrapped positions; tiles off the map are
     * skipped. For procedural maps the window is checked first, which can rebuild tileMap.
     */
    public final void paintTileRange(int tileStartX, int tileStartY, int tileEndX, int tileEndY) {
        ImageFrames stage = null;
        if (mapType == 0) {
            updateStageCache();
        } else if (mapType == 1) {
            stage = getSprite("stage.p");
        }
        for (int tx = tileStartX; tx <= tileEndX; tx++) {
            if (tx >= 0 && tx < mapWidthTiles) {
                int drawX = tx % cacheTilesX * tileWidth;
                for (int ty = tileStartY; ty <= tileEndY; ty++) {
                    if (ty >= 0 && ty < mapHeightTiles) {
                        int drawY = ty % cacheTilesY * tileHeight;
                        if (mapType == 0) {
                            paintTile(offscreenGraphics, drawX, drawY, tx, ty);
                        } else if (mapType == 1) {
                            stage.drawTransformed(offscreenGraphics, tileMap[ty][tx] & 0xff, drawX, drawY,
                                    Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            }
        }
    }

    /**
     * Exclusive end; tiles are drawn at their map position minus viewX/viewY.
     */
    private void paintTileRange(Graphics g, int startX, int startY, int endX, int endY, int viewX, int viewY) {
        ImageFrames stage = null;
        if (mapType == 0) {
            updateStageCache();
        } else if (mapType == 1) {
            stage = getSprite("stage.p");
        }
        for (int ty = startY; ty < endY; ty++) {
            for (int tx = startX; tx < endX; tx++) {
                if (tx >= 0 && ty >= 0 && tx < mapWidthTiles && ty < mapHeightTiles) {
                    int drawX = tx * tileWidth - viewX;
                    int drawY = ty * tileHeight - viewY;
                    if (mapType == 0) {
                        paintTile(g, drawX, drawY, tx, ty);
                    } else if (mapType == 1) {
                        stage.drawTransformed(g, tileMap[ty][tx] & 0xff, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
    }

    // tile byte: bits 6-7 lower layer, bits 4-5 upper layer, bits 0-3 transition frame + 1
    private void paintTile(Graphics g, int drawX, int drawY, int tileX, int tileY) {
        byte packed;
        // Layers are stored minus one and tileIndexMap turns them into sheet indexes. Example
        // 0x53: lower 1 + 1 = 2, upper 1 + 1 = 2, frame 3 - 1 = 2.
        int layerA = (((packed = tileMap[tileY - viewOriginY][tileX - viewOriginX]) & 0xff) >> 6) + 1;
        int layerB = ((packed & 0xff) >> 4 & 3) + 1;
        int frame = (packed & 0xf) - 1;
        ImageFrames baseSheet = spriteSheets[tileSetIndex];
        byte baseTile = 0;
        if (tileExtra != null) {
            baseTile = tileExtra[tileY - viewOriginY][tileX - viewOriginX];
        }
        // Nibble 0: only the base sheet's variant is drawn.
        if (frame < 0) {
            baseSheet.drawTransformed(g, baseTile, drawX, drawY, Graphics.TOP | Graphics.LEFT);
            return;
        }
        byte sheetIdA = tileIndexMap[layerA];
        byte sheetIdB = tileIndexMap[layerB];
        ImageFrames sheetA = spriteSheets[sheetIdA];
        ImageFrames sheetB = spriteSheets[sheetIdB];
        try {
            // Same sheet on both layers: the transition frame goes over the base tile. Frame 0 is
            // what tileMaskTable gives for mask 15, a fully covered tile, so nothing is drawn
            // under it.
            if (sheetIdA == sheetIdB) {
                if (frame != 0) {
                    baseSheet.drawTransformed(g, baseTile, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                }
                sheetA.drawTransformed(g, frame, drawX, drawY, Graphics.TOP | Graphics.LEFT);
            } else {
                // Different sheets: the lower sheet's frame 0 fills the tile and the upper sheet's
                // transition goes on top.
                if (frame != 0) {
                    sheetA.drawTransformed(g, 0, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                }
                sheetB.drawTransformed(g, frame, drawX, drawY, Graphics.TOP | Graphics.LEFT);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Draws the sorted render queue entry by entry. Entries hold indexes into the object tables,
     * which must not shrink between buildRenderQueue and this paint; network entries check the
     * index against the current vector size.
     */
    private void paintObjects(Graphics g) {
        if (renderQueue == null) {
            return;
        }
        ImageFrames npcFrames = getSprite("npc.p");
        for (int i = 0; i < renderQueueSize; i += 4) {
            short kind = renderQueue[i];
            short index = renderQueue[i + 1];
            switch (kind) {
                case 0:
                    playerHero.draw(g);
                    break;
                case 1: {
                    short drawX = renderQueue[i + 3];
                    int drawY = renderQueue[i + 2] - cameraY;
                    paintSprite(g, drawX, drawY, npcFrames, npcSpawns[index][2]);
                    EffectParams effect;
                    // A bubble with a positive frame counts down once per paint and, at 0, is
                    // removed together with the animations its text used; a negative frame is
                    // never counted down.
                    if ((effect = (EffectParams) effectById.get(new Integer(npcSpawns[index][2]))) != null
                            && effect.frame != 0) {
                        drawBubbleMenu(g, effect.text, drawX + effect.x, drawY + effect.y,
                                effect.maxWidth, effect.boxBelow, drawX + effect.tipX, drawY + effect.tipY,
                                effect.textColor, effect.fillColor, effect.borderColor, effect.padding, effect.arc);
                        if (effect.frame > 0) {
                            effect.frame--;
                            if (effect.frame == 0) {
                                drawBubbleMenu(null, effect.text, 0, 0, 0, false, 0, 0, 0, 0, 0, 0, 0);
                                effectById.remove(new Integer(effect.kind));
                            }
                        }
                    }
                    break;
                }
                case 2: {
                    NpcSprite npc;
                    (npc = npcList[index]).draw(g);
                    break;
                }
                case 3: {
                    MonsterSprite monster;
                    if ((monster = getMonster(index)).hasNoDrops()) {
                        monster.draw(g);
                    } else {
                        monster.paintIfVisible(g);
                    }
                    EffectParams effect;
                    if (monster.shown && (effect = (EffectParams) effectById.get(new Integer(monster.monsterId))) != null
                            && effect.frame != 0) {
                        int drawX = monster.posX - cameraX;
                        int drawY = monster.posY - cameraY - monster.frameHeight;
                        drawBubbleMenu(g, effect.text, drawX + effect.x, drawY + effect.y,
                                effect.maxWidth, effect.boxBelow, drawX + effect.tipX, drawY + effect.tipY,
                                effect.textColor, effect.fillColor, effect.borderColor, effect.padding, effect.arc);
                        if (effect.frame > 0) {
                            effect.frame--;
                            if (effect.frame == 0) {
                                drawBubbleMenu(null, effect.text, 0, 0, 0, false, 0, 0, 0, 0, 0, 0, 0);
                                effectById.remove(new Integer(effect.kind));
                            }
                        }
                    }
                    break;
                }
                case 4: {
                    int drawY = renderQueue[i + 2] - cameraY;
                    // Resource sprites alternate between two frames every 5 loop frames; the pair
                    // comes from getShopBoxIndex, so type 4 uses frames 4 and 5.
                    int blink = (int) (frameCounter / 5L % 2L);
                    int frame = blink + getShopBoxIndex(resourcePoints[index][4]) * 2;
                    int x = renderQueue[i + 3] + (tileWidth - UiAssets.resSprite.getFrameWidth(frame)) / 2;
                    int y = drawY + (tileHeight - UiAssets.resSprite.getFrameHeight(frame)) / 2;
                    UiAssets.resSprite.drawTransformed(g, frame, x, y, Graphics.HCENTER | Graphics.BOTTOM);
                    break;
                }
                case 5: {
                    // The door frame is centered on the tile and raised by three quarters of its
                    // extra height: a 48 px frame on 24 px tiles sits 18 px higher.
                    int x = renderQueue[i + 3] - (UiAssets.doorSprite.getFrameWidth(0) - tileWidth) / 2;
                    int y = objectList[index][1] * tileHeight - cameraY
                            - (UiAssets.doorSprite.getFrameHeight(0) - tileHeight) / 4 * 3;
                    int frameCount = UiAssets.doorSprite.getFrameTotal();
                    // The door animation advances one frame every 3 loop frames.
                    int frame = (int) (frameCounter / 3L % frameCount);
                    ScreenLoader.hasPendingWork();
                    UiAssets.doorSprite.drawTransformed(g, frame, x, y, Graphics.TOP | Graphics.LEFT);
                    if (objectList[index][7] == 1) {
                        int color = 7399792;
                        // Portals into another map group get a different label color; the target
                        // id keeps the group above the low four bits.
                        if ((objectList[index][2] >> 4) != mapGroupId) {
                            color = 7322617;
                        }
                        int textWidth = GameUi.font.stringWidth(objectNames[index]);
                        int labelY;
                        // The label stays at least 10 px from the top and inside the screen width.
                        if ((labelY = y - (GameUi.lineSpacing + 10)) < 10) {
                            labelY = 10;
                        }
                        int labelX;
                        if ((labelX = x + UiAssets.doorSprite.getFrameWidth(0) / 2 - textWidth / 2) < 0) {
                            labelX = 0;
                        }
                        if (labelX + textWidth + 8 > screenWidth) {
                            labelX = screenWidth - textWidth - 8;
                        }
                        g.setFont(GameUi.font);
                        GameUi.drawPanel(g, labelX - 4, labelY, textWidth + 8, GameUi.lineSpacing + 2, false, 0,
                                16777142, 8947848);
                        drawText(g, objectNames[index], labelX,
                                labelY + (GameUi.lineSpacing + 2) / 2 - GameUi.fontHeight / 2,
                                Graphics.TOP | Graphics.LEFT, color);
                    }
                    break;
                }
                case 6:
                    // -1 is the hero's own pet, queued under key 30000.
                    if (index == -1) {
                        playerHero.pet.draw(g);
                        break;
                    }
                    if (index < activeUnits.size()) {
                        NetPlayerSprite unit;
                        (unit = (NetPlayerSprite) activeUnits.elementAt(index)).pet.draw(g);
                    }
                    break;
                case 7: {
                    NetPlayerSprite member;
                    if (index < teamMembers.size() && (member = (NetPlayerSprite) teamMembers.elementAt(index)) != null) {
                        member.draw(g);
                    }
                    break;
                }
                case 8:
                    if (index < activeUnits.size()) {
                        NetPlayerSprite unit;
                        (unit = (NetPlayerSprite) activeUnits.elementAt(index)).draw(g);
                    }
                    break;
                case 9: {
                    NetPlayerSprite member;
                    if (index < teamMembers.size()
                            && (member = (NetPlayerSprite) teamMembers.elementAt(index)).pet != null) {
                        member.pet.draw(g);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Draws a frame with its bottom at y plus one tile height.
     */
    public final void paintSprite(Graphics g, int x, int y, ImageFrames frames, int frame) {
        frames.drawTransformed(g, frame, x, y + tileHeight, Graphics.LEFT | Graphics.BOTTOM);
    }

    /**
     * Shows a window of at most 64 by 64 minimap pixels around the hero in the top-right corner,
     * with markers, a scrolling map name bar and the ping bar. Tiles wider than tall use two
     * pixels across per tile, so x values are doubled.
     */
    private void paintMinimap(Graphics g, short mode) {
        g.setColor(lineColor);
        int markerX = playerHero.getTileX() + minimapX;
        int markerY = playerHero.getTileY() + minimapY;
        int heroX = playerHero.getTileX();
        short heroY = playerHero.getTileY();
        if (tileWidth > tileHeight) {
            markerX = playerHero.getTileX() * 2 + minimapX;
            heroX = playerHero.getTileX() * 2;
        }
        // Centers the window on the hero and clamps it: image width 100 with the hero at 90 gives
        // 58, pushed back to 100 - 64 = 36.
        int viewX = heroX - 32;
        int viewY = heroY - 32;
        if (heroX + 32 > minimapImage.getWidth()) {
            viewX = minimapImage.getWidth() - 64;
        }
        if (heroY + 32 > minimapImage.getHeight()) {
            viewY = minimapImage.getHeight() - 64;
        }
        if (viewX < 0) {
            viewX = 0;
        }
        if (viewY < 0) {
            viewY = 0;
        }
        int drawWidth = minimapImage.getWidth() > 64 ? 64 : minimapImage.getWidth();
        int drawHeight = minimapImage.getHeight() > 64 ? 64 : minimapImage.getHeight();
        g.drawRect(minimapX - 1, minimapY - 1, drawWidth + 1, drawHeight + 1);
        g.setClip(minimapX, minimapY, drawWidth, drawHeight);
        g.drawImage(minimapImage, minimapX - viewX, minimapY - viewY, Graphics.TOP | Graphics.LEFT);
        // The pulse index advances every pulseInterval paints and changes the hero and portal
        // colors together.
        pulseCounter++;
        if (pulseCounter % pulseInterval == 0) {
            pulseIndex++;
            if (pulseIndex >= pulseColors.length) {
                pulseIndex = 0;
            }
        }
        g.setColor(pulseColors[pulseIndex]);
        // Procedural-map markers subtract the window origin because the minimap covers only the
        // built window.
        if (mapType == 0) {
            g.fillRect(markerX - viewOriginX - viewX, markerY - viewOriginY - viewY, 3, 3);
        } else if (mapType == 1) {
            g.fillRect(markerX - viewX - 1, markerY - viewY - 2, 3, 3);
        }
        if (mode > 1) {
            for (int i = 0; i < monsterList.size(); i++) {
                MonsterSprite monster;
                if ((monster = getMonster(i)).shown && monster.sightRange != 0) {
                    int mx = monster.tileX + minimapX;
                    int my = monster.tileY + minimapY;
                    g.setColor(16711680);
                    if (tileWidth > tileHeight) {
                        mx = monster.tileX * 2 + minimapX;
                    }
                    mx -= viewX;
                    my -= viewY;
                    if (mapType == 0) {
                        g.fillRect(mx - viewOriginX, my - viewOriginY, 3, 3);
                    } else if (mapType == 1) {
                        g.fillRect(mx - 2, my - 2, 3, 3);
                    }
                }
            }
        }
        for (int i = 0; i < npcList.length; i++) {
            NpcSprite npc;
            if ((npc = npcList[i]).active) {
                int nx = npc.tileX + minimapX;
                int ny = npc.tileY + minimapY;
                // animSet 0, 4 and 2 only appear in mode 2, with set colors; 1 and 3 draw frames
                // 12 and 13 of the exclamation sprite; other values draw a square in whatever
                // color was set last.
                switch (npc.animSet) {
                    case 0:
                    case 4:
                        if (mode <= 1) {
                            continue;
                        }
                        g.setColor(255);
                        break;
                    case 2:
                        if (mode <= 1) {
                            continue;
                        }
                        g.setColor(8421504);
                        break;
                    default:
                        break;
                }
                if (tileWidth > tileHeight) {
                    nx = npc.tileX * 2 + minimapX;
                }
                nx -= viewX;
                ny -= viewY;
                if (mapType == 0) {
                    if (npc.animSet == 1) {
                        UiAssets.exclamationSprite.drawTransformed(g, 12, nx - viewOriginX, ny - viewOriginY,
                                Graphics.HCENTER | Graphics.BOTTOM);
                    } else if (npc.animSet == 3) {
                        UiAssets.exclamationSprite.drawTransformed(g, 13, nx - viewOriginX, ny - viewOriginY,
                                Graphics.HCENTER | Graphics.BOTTOM);
                    } else {
                        g.fillRect(nx - viewOriginX, ny - viewOriginY, 3, 3);
                    }
                } else if (mapType == 1) {
                    if (npc.animSet == 1) {
                        UiAssets.exclamationSprite.drawTransformed(g, 12, nx - 2, ny - 2,
                                Graphics.HCENTER | Graphics.BOTTOM);
                    } else if (npc.animSet == 3) {
                        UiAssets.exclamationSprite.drawTransformed(g, 13, nx - 2, ny - 2,
                                Graphics.HCENTER | Graphics.BOTTOM);
                    } else {
                        g.fillRect(nx - 2, ny - 2, 3, 3);
                    }
                }
            }
        }
        for (int i = 0; i < objectList.length; i++) {
            int ox = objectList[i][0] + minimapX;
            int oy = objectList[i][1] + minimapY;
            if (tileWidth > tileHeight) {
                ox = objectList[i][0] * 2 + minimapX;
            }
            ox -= viewX;
            oy -= viewY;
            g.setColor(portalColors[pulseIndex]);
            if (mapType == 0) {
                g.fillRect(ox - viewOriginX, oy - viewOriginY, 3, 3);
            } else if (mapType == 1) {
                g.fillRect(ox - 1, oy - 1, 3, 3);
            }
        }
        String text = mapName + "(" + toTileX(playerHero.posX) + " , " + toTileY(playerHero.posY) + ")";
        g.setClip(0, 0, screenWidth, screenHeight);
        int textWidth = GameUi.font.stringWidth(text);
        // The label moves left 2 px per paint and restarts at x 80 once its end is more than 10 px
        // past the left edge.
        if (scrollOffset + textWidth < -10) {
            scrollOffset = 80;
        } else {
            scrollOffset -= 2;
        }
        int bottom = screenHeight;
        // Raised by two lines while the chat is active so the chat does not cover it.
        if (ChatMessageManager.active) {
            bottom -= GameUi.lineSpacing * 2;
        }
        int barY = bottom - (GameUi.lineSpacing + 2);
        g.setClip(0, barY, 81, GameUi.lineSpacing + 1);
        UiAssets.drawTranslucentRect(g, -1325467244, 0, barY + 1, 80, GameUi.lineSpacing - 1);
        g.setColor(lineColor);
        g.drawRect(0, barY, 80, GameUi.lineSpacing);
        g.setClip(1, barY, 79, GameUi.lineSpacing + 1);
        drawText(g, text, scrollOffset, barY + 2, Graphics.TOP | Graphics.LEFT, 13421772);
        g.setClip(minimapX - 1, minimapY + drawHeight + 1, drawWidth + 1, 3);
        // The ping bar sits right under the minimap in the color for the current pingLevel.
        g.setColor(pingColors[pingLevel]);
        g.fillRect(minimapX - 1, minimapY + drawHeight + 1, drawWidth + 1, 3);
        g.setColor(0);
        g.drawRect(minimapX - 1, minimapY + drawHeight + 1, drawWidth, 2);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * For each portal, sets the label flag while the hero's hit box corner is within 50 px
     * (squared distance below 2500) of the portal's corner, and asks for the map change while the
     * hit box overlaps the portal tile.
     */
    private void checkPortals() {
        for (int i = 0; i < objectList.length; i++) {
            short targetMap = objectList[i][2];
            short targetX = objectList[i][3];
            short targetY = objectList[i][4];
            int[] hitBox;
            // show the portal label when the player is within 50 pixels
            if (((hitBox = playerHero.getHitBox())[0] - objectList[i][5]) * (hitBox[0] - objectList[i][5])
                    + (hitBox[1] - objectList[i][6]) * (hitBox[1] - objectList[i][6]) < 2500) {
                objectList[i][7] = 1;
            } else {
                objectList[i][7] = 0;
            }
            if (rectIntersects(hitBox[0], hitBox[1], hitBox[2], hitBox[3], objectList[i][5], objectList[i][6],
                    tileWidth, tileHeight)) {
                EventSender.sendGotoMap(targetMap, targetX, targetY, true);
            }
        }
    }

    /**
     * Places the hero 12 px left of and 20 px below the screen center, then clamps to the map.
     * Example: hero at x 500 on a 240 px screen gives camera 392, hero drawn at 108.
     */
    private static void updateViewWindow() {
        cameraX = (short) (playerHero.posX - screenWidth / 2 + 12);
        cameraY = (short) (playerHero.posY - screenHeight / 2 - 20);
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        // Limits are computed lazily after a reset to -1: map size in pixels minus screen size.
        if (maxCameraX < 0 || maxCameraY < 0) {
            maxCameraX = (short) (tileWidth * mapWidthTiles - screenWidth & 0xffff);
            maxCameraY = (short) (tileHeight * mapHeightTiles - screenHeight & 0xffff);
        }
        if (cameraX > maxCameraX) {
            cameraX = maxCameraX;
        }
        if (cameraY > maxCameraY) {
            cameraY = maxCameraY;
        }
    }

    /**
     * Integer division by the tile width; the tile size has to be non-zero.
     */
    public final short toTileX(short px) {
        return (short) (px / tileWidth);
    }

    public final short toTileY(short px) {
        return (short) (px / tileHeight);
    }

    /**
     * Reads a count, then for each entry a UTF name, a signed short length and the bytes, adding
     * them to resourceMap; a length above 32767 reads as negative and fails. .etf entries are
     * parsed into the task queue at once, so taskQueue must exist.
     */
    private static void loadResourcePack(InputStream stream) throws IOException {
        DataInputStream dis = null;
        try {
            short count;
            String[] names = new String[count = (dis = new DataInputStream(stream)).readShort()];
            for (int i = 0; i < count; i++) {
                names[i] = dis.readUTF();
                byte[] data = new byte[dis.readShort()];
                dis.readFully(data);
                resourceMap.put(names[i], data);
                if (names[i].endsWith(".etf")) {
                    loadSubPackage(names[i]);
                }
            }
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (Exception exception) {
                }
            }
        }
    }

    /**
     * Parses a map package: a 12-byte header (three magic bytes, a zero status byte, the total
     * length including the header), the map identity, the file names and the files. Each x.p image
     * is decoded with its x.s frame table, ground sheets are collected, task files loaded and
     * avatar attachments set up; all earlier data is cleared first.
     */
    private static void loadMapPackage(InputStream stream) throws IOException {
        clearAllData();
        DataInputStream dis = null;
        byte[] header = new byte[12];
        byte[] magic = { 82, 80, 71 };
        try {
            (dis = new DataInputStream(stream)).readFully(header);
            for (int i = 0; i < magic.length; i++) {
                if (header[i] != magic[i]) {
                    throw new IOException("Invalid Package File");
                }
            }
            if (header[3] != 0) {
                throw new IOException("Error Return Code");
            }
            // The length counts the header, so 12 is subtracted; a body longer than what is left
            // in the stream is rejected.
            int bodyLength = ByteUtils.readInt(header, 4) - 12;
            if (bodyLength < 0 || bodyLength > dis.available()) {
                throw new IOException("Invalid Package File");
            }
            byte[] body = new byte[bodyLength];
            dis.readFully(body);
            dis.close();
            dis = new DataInputStream(new ByteArrayInputStream(body));
            dis.readShort();
            mapGroupId = dis.readShort();
            dis.readUTF();
            dis.readByte();
            reviveServer = mapServer = dis.readByte();
            // The map id packs group and server: group 12 on server 3 gives 195.
            currentMapId = (short) (mapGroupId << 4 | mapServer & 0xf);
            reviveTileX = dis.readByte();
            reviveTileY = dis.readByte();
            dis.readShort();
            short fileCount;
            String[] keys = new String[fileCount = dis.readShort()];
            for (int i = 0; i < fileCount; i++) {
                keys[i] = dis.readUTF();
            }
            resourceMap.clear();
            resourceCache.clear();
            for (int i = 0; i < fileCount; i++) {
                byte[] data = new byte[dis.readShort()];
                dis.readFully(data);
                resourceMap.put(keys[i], data);
            }
            dis.close();
            spriteSheets = new ImageFrames[fileCount];
            int sheetCount = 0;
            for (int i = 0; i < fileCount; i++) {
                String key;
                if ((key = keys[i]).endsWith(".p")) {
                    String baseName = key.substring(0, key.indexOf(".p"));
                    String frameName = baseName + ".s";
                    byte[] imageData = (byte[]) resourceMap.get(key);
                    byte[] frameData = (byte[]) resourceMap.get(frameName);
                    DataInputStream frameStream = new DataInputStream(new ByteArrayInputStream(frameData));
                    try {
                        Image image = Image.createImage(imageData, 0, imageData.length);
                        ImageFrames frames = ImageFrames.readFrames(image, frameStream);
                        // The raw bytes are replaced by the decoded frames under the image name,
                        // and the .s entry is dropped.
                        resourceMap.remove(key);
                        resourceMap.remove(frameName);
                        resourceMap.put(key, frames);
                        // "l<n>.p" are the ground tile sets
                        if (key.startsWith("l")) {
                            // The number after the l is the sheet index: l2.p goes to slot 2.
                            int sheetIndex = Integer.parseInt(key.substring(0, key.indexOf(".p")).substring(1));
                            spriteSheets[sheetIndex] = frames;
                            sheetCount++;
                        }
                    } catch (Throwable t) {
                    } finally {
                        try {
                            frameStream.close();
                        } catch (Exception exception) {
                        }
                    }
                } else if (key.endsWith(".etf")) {
                    loadSubPackage(key);
                }
            }
            // stage.p goes right after the numbered sheets, so spriteSheets.length - 1 finds it:
            // l0, l1 and l2 give stage at 3 and length 4. This relies on the l sheets being
            // numbered from 0 without gaps.
            spriteSheets[sheetCount] = getSprite("stage.p");
            if (++sheetCount > 0) {
                ImageFrames[] resized = new ImageFrames[sheetCount];
                System.arraycopy(spriteSheets, 0, resized, 0, resized.length);
                spriteSheets = resized;
            } else {
                spriteSheets = null;
            }
            avatarManager.clear();
            // One shared attachment set serves both slots; otherwise separate male and female sets
            // are used when the male one is present.
            if (resourceMap.get("attachcommon.ctn") != null) {
                Bundle attach = loadAttachment("attachcommon");
                avatarManager.setSlots(attach, attach);
            } else if (resourceMap.get("maleattach.ctn") != null) {
                Bundle maleAttach = loadAttachment("maleattach");
                Bundle femaleAttach = loadAttachment("femaleattach");
                avatarManager.setSlots(maleAttach, femaleAttach);
            }
            if (playerHero != null) {
                playerHero.reloadAnimate();
            }
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException iOException) {
                }
            }
        }
    }

    /**
     * Parses a task file kept in resourceMap and adds it to the task queue.
     */
    public static final void loadSubPackage(String name) throws IOException {
        byte[] data = (byte[]) resourceMap.get(name);
        EtfFile etf = EtfFile.readFromStream(new ByteArrayInputStream(data));
        taskQueue.addTask(etf);
    }

    /**
     * Pairs the .pip frames with the .ctn data of the same name; null when either is missing or
     * fails to load.
     */
    private static Bundle loadAttachment(String name) {
        try {
            ImageFrames frames = ImageFrames.fromBytes((byte[]) resourceMap.get(name + ".pip"));
            return new Bundle(new ImageFrames[] { frames }, (byte[]) resourceMap.get(name + ".ctn"));
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Drops everything of the current map but keeps resourceMap, so the package's files remain for
     * the next map file.
     */
    public static final void clearMapData() {
        resourceCache.clear();
        tileMap = null;
        tileExtra = null;
        minimapImage = null;
        mapCells = null;
        npcSpawns = null;
        if (npcList != null) {
            for (int i = 0; i < npcList.length; i++) {
                npcList[i].release();
            }
            npcList = null;
        }
        clearMonsters();
        npcById.clear();
        effectById.clear();
        stateEffects.clear();
        objectList = null;
        resourcePoints = null;
        renderQueue = null;
        renderQueueSize = 0;
        renderQueueMap.clear();
        pathBlockBits = null;
    }

    /**
     * Also drops the package files and sheets, as before loading another package.
     */
    public static final void clearAllData() {
        clearMapData();
        resourceMap.clear();
        resourceCache.clear();
        spriteSheets = null;
    }

    /**
     * Loads map file map_<n>.m from the current package, n being the low four bits of mapId (195
     * opens map_3.m). It rebuilds all per-map tables, places the hero and marks the map loaded.
     * The package must already be in resourceMap and playerHero must exist.
     */
    public static final void changeMapData(short mapId, short x, short y, boolean tile) throws IOException {
        clearMapData();
        DataInputStream dis;
        mapType = (dis = new DataInputStream(openResource("map_" + (mapId & 0xf) + ".m"))).readByte();
        if (mapType == 0) {
            mapWidthTiles = dis.readByte();
            mapHeightTiles = dis.readByte();
            mapName = dis.readUTF();
            dis.readShort();
            int seed = dis.readInt();
            tileSetIndex = dis.readByte();
            short cellCount = dis.readShort();
            ImageFrames tiles;
            // Tile size comes from the ground sheet's frame size, masked to 0..255.
            tileWidth = (short) ((tiles = getSprite("l" + tileSetIndex + ".p")).frameWidth & 0xff);
            tileHeight = (short) (tiles.frameHeight & 0xff);
            // Window size in tiles; viewMargin makes it larger than any map, so it ends up as the
            // full map.
            viewWidth = screenWidth / tileWidth + viewMargin * 2;
            viewHeight = screenHeight / tileHeight + viewMargin * 2;
            if (viewWidth > mapWidthTiles) {
                viewWidth = mapWidthTiles;
            }
            if (viewHeight > mapHeightTiles) {
                viewHeight = mapHeightTiles;
            }
            // Each cell is six unsigned bytes: shape, tile id, x, y, width and height.
            short[][] cells = new short[cellCount][6];
            for (int i = 0; i < cellCount; i++) {
                if (i < 1000) {
                    cells[i][0] = (short) (dis.readByte() & 0xff);
                    cells[i][1] = (short) (dis.readByte() & 0xff);
                    cells[i][2] = (short) (dis.readByte() & 0xff);
                    cells[i][3] = (short) (dis.readByte() & 0xff);
                    cells[i][4] = (short) (dis.readByte() & 0xff);
                    cells[i][5] = (short) (dis.readByte() & 0xff);
                }
            }
            mapCells = cells;
            mapSeed = seed;
        } else if (mapType == 1) {
            ImageFrames stage;
            // Stage maps take their tile size from stage.p.
            tileWidth = (short) (stage = getSprite("stage.p")).frameWidth;
            tileHeight = (short) stage.frameHeight;
            mapWidthTiles = dis.readByte();
            mapHeightTiles = dis.readByte();
            mapName = dis.readUTF();
            tileMap = new byte[mapHeightTiles][mapWidthTiles];
            byte[] raw = new byte[dis.readShort()];
            dis.readFully(raw);
            boolean[] seen = new boolean[256];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // run-length coded: values from 208 up repeat the next byte (value - 205) times
            for (int i = 0; i < raw.length; i++) {
                int value;
                if ((value = raw[i] & 0xff) < 208) {
                    out.write(value);
                    seen[value & 0xff] = true;
                } else {
                    // Example: 210 followed by 7 writes five 7s; runs go from 3 (byte 208) to 50
                    // (byte 255).
                    int count = value - 205;
                    i++;
                    byte repeated = raw[i];
                    seen[repeated & 0xff] = true;
                    for (int j = 0; j < count; j++) {
                        out.write(repeated);
                    }
                }
            }
            byte[] decoded = out.toByteArray();
            for (int i = 0; i < mapHeightTiles; i++) {
                for (int j = 0; j < mapWidthTiles; j++) {
                    // Decoded bytes fill the map row by row, width bytes per row.
                    tileMap[i][j] = decoded[i * mapWidthTiles + j];
                }
            }
        }
        short spawnCount;
        npcSpawns = new short[spawnCount = dis.readShort()][3];
        for (int i = 0; i < spawnCount; i++) {
            npcSpawns[i][0] = (short) (dis.readByte() & 0xff);
            npcSpawns[i][1] = (short) (dis.readByte() & 0xff);
            npcSpawns[i][2] = (short) (dis.readByte() & 0xff);
        }
        short monsterCount = dis.readShort();
        clearMonsters();
        // The respawn table is shared with the scripts under two variable names.
        VariableStore.putObject("monsters", monsterRespawnTimers);
        for (int i = 0; i < monsterCount; i++) {
            addMonster(new MonsterSprite(dis));
        }
        if (monsterRespawnTimers == null) {
            monsterRespawnTimers = new Hashtable();
        }
        VariableStore.putObject("monsterRefreshPool", monsterRespawnTimers);
        short npcCount;
        npcList = new NpcSprite[npcCount = dis.readShort()];
        npcById = new Hashtable();
        for (int i = 0; i < npcCount; i++) {
            NpcSprite npc = new NpcSprite(dis);
            npcList[i] = npc;
            Integer npcKey = new Integer(npc.npcId);
            npcById.put(npcKey, npcList[i]);
        }
        short pointCount;
        resourcePoints = new int[pointCount = dis.readShort()][8];
        for (int i = 0; i < pointCount; i++) {
            resourcePoints[i][0] = dis.readInt();
            resourcePoints[i][1] = dis.readByte() & 0xff;
            resourcePoints[i][2] = dis.readByte() & 0xff;
            resourcePoints[i][3] = dis.readByte() & 0xff;
            resourcePoints[i][4] = dis.readByte() & 0xff;
            // Bit 0x10 becomes a flag and the low nibble the type; the visible flag starts at 0
            // until packet 80 sets it.
            resourcePoints[i][5] = (resourcePoints[i][4] & 0x10) == 0 ? 0 : 1;
            resourcePoints[i][6] = (resourcePoints[i][4] & 0x80) == 0 ? 0 : 1;
            resourcePoints[i][4] = resourcePoints[i][4] & 0xf;
            resourcePoints[i][7] = dis.readByte() & 0xff;
            resourcePoints[i][6] = 0;
            // Two more bytes per point are skipped.
            dis.skip(2L);
        }
        int objectCount;
        // The portal count is one unsigned byte; none gives an empty table, so loops over it need
        // no null check.
        if ((objectCount = dis.readByte() & 0xff) > 0) {
            objectList = new short[objectCount][8];
            objectNames = new String[objectCount];
            for (int i = 0; i < objectCount; i++) {
                objectList[i][0] = (short) (dis.readByte() & 0xff);
                objectList[i][1] = (short) (dis.readByte() & 0xff);
                objectList[i][2] = dis.readShort();
                objectList[i][3] = (short) (dis.readByte() & 0xff);
                objectList[i][4] = (short) (dis.readByte() & 0xff);
                // The pixel corner is stored so checkPortals does not multiply every frame.
                objectList[i][5] = (short) (objectList[i][0] * tileWidth);
                objectList[i][6] = (short) (objectList[i][1] * tileHeight);
                objectList[i][7] = 0;
                objectNames[i] = dis.readUTF();
            }
        } else {
            objectList = new short[0][0];
        }
        // Procedural maps end with the layer-to-sheet list; if it cannot be read, the list 0..10
        // is used. The window is then built at the map origin.
        if (mapType == 0) {
            try {
                byte indexCount = dis.readByte();
                tileIndexMap = new byte[indexCount];
                dis.read(tileIndexMap);
            } catch (Exception exception) {
                tileIndexMap = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
            }
            buildStage(0, 0);
        }
        areaType = dis.readByte();
        offscreenImage = null;
        renderQueue = null;
        renderQueueSize = 0;
        renderQueueMap.clear();
        // Camera limits are set directly here rather than lazily.
        maxCameraX = (short) (tileWidth * mapWidthTiles - screenWidth & 0xffff);
        maxCameraY = (short) (tileHeight * mapHeightTiles - screenHeight & 0xffff);
        if (tile) {
            playerHero.posX = (short) (x * tileWidth);
            playerHero.posY = (short) (y * tileHeight);
        } else {
            playerHero.posX = x;
            playerHero.posY = y;
        }
        updateViewWindow();
        resetKeyTimers();
        // Just above the 10000 ms threshold, so maybeSaveIdle sends the position on the first
        // frame after the load.
        idleTimer = 10001;
        EventSender.sendMessage(mapName + areaNames[areaType], (byte) 5);
        // Five seconds of grace after arriving.
        playerHero.graceTimer = 5000;
        if (playerHero.pet != null) {
            int[] hotPoint = playerHero.getHotPoint();
            playerHero.pet.posX = (short) hotPoint[0];
            playerHero.pet.posY = (short) hotPoint[1];
        }
        GameUi.mapLoaded = true;
        // Preallocated with two shorts per counted object plus a fixed allowance; buildRenderQueue
        // grows it when needed.
        renderQueueSize = 2 * (2 + npcSpawns.length + npcList.length + monsterList.size() + resourcePoints.length
                + objectList.length + 46 + 6);
        renderQueue = new short[renderQueueSize];
        try {
            // A failure while building the path grid does not stop the load.
            buildPathGrid();
        } catch (Exception exception) {
        }
        // When skillParams[3] is positive, the position is sent and the script's requestWay export
        // receives skillParams[3..5].
        if (playerHero.skillParams[3] > 0) {
            sendPositionUpdate(mapId, playerHero.posX, playerHero.posY, true);
            Bridge bridge = getScriptBridge();
            synchronized (bridge) {
                bridge.invokeExport("requestWay", new int[] { playerHero.skillParams[3], playerHero.skillParams[4],
                        playerHero.skillParams[5] });
            }
        }
        mapLoadPhase = 1;
    }

    // builtin 18017: the tile frame at map cell (x, y), null off the map
    public static final Object tileAt(int x, int y) {
        if (tileMap == null || x < 0 || y < 0 || x >= mapWidthTiles || y >= mapHeightTiles) {
            return null;
        }
        // Procedural maps are stored relative to the window, so the coordinates are shifted and
        // checked again.
        if (mapType == 0) {
            x -= viewOriginX;
            y -= viewOriginY;
            if (y < 0 || y >= tileMap.length || x < 0 || x >= tileMap[y].length) {
                return null;
            }
        }
        return new Integer(tileMap[y][x] & 0xff);
    }

    // builtin 18018: the portal standing on map cell (x, y), or null
    public static final short[] objectAt(int x, int y) {
        // Returns the portal's own array, so changes to it change objectList.
        if (objectList == null) {
            return null;
        }
        for (int i = 0; i < objectList.length; i++) {
            if (objectList[i][0] == x && objectList[i][1] == y) {
                return objectList[i];
            }
        }
        return null;
    }

    /**
     * null for an index outside the list.
     */
    public static final MonsterSprite getMonster(int index) {
        if (index >= 0 && index < monsterList.size()) {
            return (MonsterSprite) monsterList.elementAt(index);
        }
        return null;
    }

    /**
     * listIndex records the position at the time of adding; removeMonster does not renumber the
     * rest.
     */
    public static final void addMonster(MonsterSprite monster) {
        monster.listIndex = monsterList.size();
        monsterList.addElement(monster);
    }

    public static final void removeMonster(MonsterSprite monster) {
        monster.release();
        monsterList.removeElement(monster);
    }

    /**
     * Removes from the front until the list is empty, releasing each monster.
     */
    public static final void clearMonsters() {
        while (0 < monsterList.size()) {
            removeMonster((MonsterSprite) monsterList.elementAt(0));
        }
    }

    // builtin 207: the cached tile layer is painted again
    public static final void refreshScreen() {
        offscreenDirty = true;
    }

    /**
     * Sizes the cache to the screen plus one tile, and one more per axis when the screen is not a
     * multiple of the tile size. Example: 176 px with 24 px tiles gives 7 + 1 + 1 = 9 tiles, 216
     * px. It is marked dirty so the next paint fills it.
     */
    public static final void createOffscreen() {
        if (useOffscreen) {
            System.gc();
            cacheTilesX = screenWidth / tileWidth + 1;
            cacheTilesY = screenHeight / tileHeight + 1;
            if (screenWidth % tileWidth != 0) {
                cacheTilesX++;
            }
            if (screenHeight % tileHeight != 0) {
                cacheTilesY++;
            }
            cacheWidthPx = cacheTilesX * tileWidth;
            cacheHeightPx = cacheTilesY * tileHeight;
            offscreenImage = Image.createImage(cacheWidthPx, cacheHeightPx);
            offscreenGraphics = offscreenImage.getGraphics();
            offscreenDirty = true;
        }
    }

    /**
     * Rebuilds the procedural window when the camera tile comes within one tile of its start or 2
     * * viewMargin - 1 tiles past it; the new window starts viewMargin tiles before the camera,
     * clamped at 0.
     */
    private void updateStageCache() {
        int originX = viewOriginX;
        int originY = viewOriginY;
        int tileX = cameraX / tileWidth;
        int tileY = cameraY / tileHeight;
        if (tileX - viewOriginX >= viewMargin * 2 - 1 || tileX - viewOriginX < 1) {
            originX = tileX - viewMargin;
        }
        if (tileY - viewOriginY >= viewMargin * 2 - 1 || tileY - viewOriginY < 1) {
            originY = tileY - viewMargin;
        }
        if (originX < 0) {
            originX = 0;
        }
        if (originY < 0) {
            originY = 0;
        }
        if (originX != viewOriginX || originY != viewOriginY) {
            int newOriginX = tileX - viewMargin;
            int newOriginY = tileY - viewMargin;
            if (newOriginX < 0) {
                newOriginX = 0;
            }
            if (newOriginY < 0) {
                newOriginY = 0;
            }
            buildStage(newOriginX, newOriginY);
            rebuildMinimap();
        }
    }

    /**
     * Position of a tile id in tileIndexMap, used as a cell's layer. Positions 5 and above give
     * -1, which buildStage skips; an id not in the list gives 0.
     */
    private static short findTileIndex(int tileId) {
        for (int i = 0; i < tileIndexMap.length; i++) {
            if (tileIndexMap[i] == tileId) {
                if (i >= 5) {
                    i = -1;
                }
                return (short) i;
            }
        }
        return 0;
    }

    /**
     * Builds the visible part of a procedural map from its cell list, starting at the given tile origin.
     */
    private static void buildStage(int originX, int originY) {
        // Order of work: tileExtra gets random base variants, then each cell marks the quarters of
        // tiles it covers with its layer, and a last pass turns each corner mask into a frame. The
        // low nibble holds a mask while cells are applied and frame + 1 afterwards.
        SeededRandom random = new SeededRandom(mapSeed);
        viewOriginX = originX;
        viewOriginY = originY;
        tileMap = new byte[viewHeight][viewWidth];
        if (spriteSheets[tileSetIndex].hasSubFrames()) {
            tileExtra = new byte[viewHeight][viewWidth];
            ImageFrames baseSheet = spriteSheets[tileSetIndex];
            for (int row = 0; row < viewHeight; row++) {
                for (int col = 0; col < viewWidth; col++) {
                    // About 2 tiles in 9 get a random variant from the base sheet's first
                    // sub-frame list.
                    if (baseSheet.subFrameIndices[0] != null && random.nextInt(9) < 2) {
                        int pick;
                        if (baseSheet.subFrameIndices[0].length == 1) {
                            pick = 0;
                        } else {
                            pick = random.nextInt(baseSheet.subFrameIndices[0].length - 1);
                        }
                        tileExtra[row][col] = baseSheet.subFrameIndices[0][pick];
                    }
                }
            }
        } else {
            tileExtra = null;
        }
        int[] area = new int[4];
        int[] cell = new int[4];
        int[] clipped = new int[4];
        for (int i = 0; i < mapCells.length; i++) {
            short shape = mapCells[i][0];
            short layer = findTileIndex(mapCells[i][1]);
            short cellX = mapCells[i][2];
            short cellY = mapCells[i][3];
            short cellW = mapCells[i][4];
            short cellH = mapCells[i][5];
            if (layer != -1 && rectIntersects(cellX, cellY, cellW, cellH, viewOriginX, viewOriginY, viewWidth,
                    viewHeight)) {
                if (shape == 0) {
                    // rectangle: corner tiles only get the quarters that lie inside the area
                    area[0] = cellX * tileWidth + tileWidth / 2;
                    area[1] = cellY * tileHeight + tileHeight / 2;
                    area[2] = area[0] + cellW * tileWidth;
                    area[3] = area[1] + cellH * tileHeight;
                    for (int row = cellY; row <= cellY + cellH; row++) {
                        for (int col = cellX; col <= cellX + cellW; col++) {
                            cell[0] = col * tileWidth;
                            cell[1] = row * tileHeight;
                            cell[2] = cell[0] + tileWidth;
                            cell[3] = cell[1] + tileHeight;
                            clipped[0] = cell[0];
                            clipped[1] = cell[1];
                            clipped[2] = cell[2];
                            clipped[3] = cell[3];
                            if (clipped[0] < area[0]) {
                                clipped[0] = area[0];
                            }
                            if (clipped[1] < area[1]) {
                                clipped[1] = area[1];
                            }
                            if (clipped[2] > area[2]) {
                                clipped[2] = area[2];
                            }
                            if (clipped[3] > area[3]) {
                                clipped[3] = area[3];
                            }
                            // The layer goes above bit 8 and the corner mask below; mergeTileMask
                            // combines it with what the tile already holds.
                            setTileCell(col, row, col, row, (short) (layer << 8 | calcTileMask(cell, clipped)));
                        }
                    }
                } else if (shape == 1) {
                    // diamond: upper half then lower half
                    for (int row = 0; row < (cellH + 1) / 2; row++) {
                        // Row r of the upper half starts r + 1 tiles left of the middle and spans
                        // 2(r + 1) tiles: the end tiles keep one bottom quarter (1, 2), their
                        // neighbours three quarters (7, 11), inner tiles all four.
                        int col = cellX + (cellW + 1) / 2 - (row + 1);
                        for (int step = 0; step < (row + 1) * 2; step++) {
                            int mask;
                            if (step == 0) {
                                mask = 1;
                            } else if (step == (row + 1) * 2 - 1) {
                                mask = 2;
                            } else if (step == 1) {
                                mask = 7;
                            } else if (step == (row + 1) * 2 - 2) {
                                mask = 11;
                            } else {
                                mask = 15;
                            }
                            setTileCell(col, cellY + row, col, cellY + row, (short) (layer << 8 | mask));
                            col++;
                        }
                    }
                    for (int row = cellH; row >= (cellH + 1) / 2; row--) {
                        // The lower half mirrors it from the last row upwards, with top quarters
                        // at the ends (4, 8) and 13, 14 next to them.
                        int col = cellX + row - (cellH + 1) / 2;
                        for (int step = 0; step < (cellH - row + 1) * 2; step++) {
                            int mask;
                            if (step == 0) {
                                mask = 4;
                            } else if (step == (cellH - row + 1) * 2 - 1) {
                                mask = 8;
                            } else if (step == 1) {
                                mask = 13;
                            } else if (step == (cellH - row + 1) * 2 - 2) {
                                mask = 14;
                            } else {
                                mask = 15;
                            }
                            setTileCell(col, cellY + row, col, cellY + row, (short) (layer << 8 | mask));
                            col++;
                        }
                    }
                }
            }
        }
        for (int row = 0; row < tileMap.length; row++) {
            for (int col = 0; col < tileMap[row].length; col++) {
                try {
                    if ((tileMap[row][col] & 0xf) != 0) {
                        int layerA = (tileMap[row][col] & 0xff) >> 6;
                        int layerB = (tileMap[row][col] & 0xff) >> 4 & 3;
                        if (layerA >= spriteSheets.length) {
                            layerA = 0;
                        }
                        if (layerB >= spriteSheets.length) {
                            layerB = 0;
                        }
                        ImageFrames sheetA = spriteSheets[tileIndexMap[layerA + 1]];
                        ImageFrames sheetB = spriteSheets[tileIndexMap[layerB + 1]];
                        int mask = tileMap[row][col] & 0xf;
                        byte variant = 0;
                        // The variant comes from the lower layer's sheet, or the upper one's when
                        // the layers differ. It is stored as variant + 1 capped at 15, so -1 from
                        // tileMaskTable becomes 0, the plain base tile.
                        if (mask > 0) {
                            variant = pickTileVariant(layerA + 1, mask, col + viewOriginX, row + viewOriginY, random,
                                    sheetA);
                        }
                        if (layerB != layerA) {
                            variant = pickTileVariant(layerB + 1, mask, col + viewOriginX, row + viewOriginY, random,
                                    sheetB);
                        }
                        int frame;
                        if ((frame = variant + 1) > 15) {
                            frame = 15;
                        }
                        tileMap[row][col] = (byte) (layerA << 6 | layerB << 4 | frame & 0xf);
                    }
                } catch (Throwable t) {
                }
            }
        }
        mapCells = null;
    }

    /**
     * Merges a cell's layer and corner mask into a tile byte; layers are stored minus one in two
     * bits each. An empty tile takes the new layer. When the tile's top layer already is the new
     * layer the masks combine; otherwise the old top layer becomes the lower one and the new mask
     * replaces the old.
     */
    private static byte mergeTileMask(byte data, short packed) {
        int lower = (data & 0xff) >> 6;
        int upper = (data & 0xff) >> 4 & 3;
        int mask = data & 0xf;
        int layer = packed >> 8;
        int newMask = packed & 0xff;
        if (mask == 0) {
            lower = layer - 1;
        } else if (lower == upper) {
            if (layer - 1 == lower) {
                newMask |= mask;
            }
        } else if (layer - 1 == upper) {
            newMask |= mask;
        } else {
            lower = upper;
        }
        return (byte) (lower << 6 | layer - 1 << 4 | newMask & 0xf);
    }

    /**
     * Corner bits: 1 bottom-right, 2 bottom-left, 4 top-right, 8 top-left. Each side the clipping
     * moved removes the two quarters on that side: clipped left leaves 5, the right quarters;
     * clipped on top as well leaves 5 & 3 = 1, the bottom-right only.
     */
    private static byte calcTileMask(int[] orig, int[] clipped) {
        byte mask = 15;
        int dLeft = clipped[0] - orig[0];
        int dTop = clipped[1] - orig[1];
        int dRight = clipped[2] - orig[2];
        int dBottom = clipped[3] - orig[3];
        if (dLeft != 0) {
            mask = 5;
        }
        if (dTop != 0) {
            mask &= 3;
        }
        if (dRight != 0) {
            mask &= 0xa;
        }
        if (dBottom != 0) {
            mask &= 0xc;
        }
        return mask;
    }

    /**
     * Writes only when both positions fall inside the built window; cells elsewhere are ignored.
     * Callers pass the same cell as source and destination.
     */
    private static void setTileCell(int destX, int destY, int srcX, int srcY, short packed) {
        if (destX >= viewOriginX && destX < viewOriginX + viewWidth && destY >= viewOriginY
                && destY < viewOriginY + viewHeight && srcX >= viewOriginX && srcX < viewOriginX + viewWidth
                && srcY >= viewOriginY && srcY < viewOriginY + viewHeight) {
            tileMap[destY - viewOriginY][destX - viewOriginX] = mergeTileMask(
                    tileMap[srcY - viewOriginY][srcX - viewOriginX], packed);
        }
    }

    /**
     * Turns a corner mask into a frame. On the map border the mask is extended outwards so edge
     * tiles look complete, then tileMaskTable gives the frame, replaced by a random sub-frame
     * variant about 2 times in 9. Example: a left-border tile with mask 4 (top-right) becomes 4 |
     * 8 = 12.
     */
    private static byte pickTileVariant(int layer, int mask, int x, int y, SeededRandom random, ImageFrames sheet) {
        int edgeMask = mask;
        int extra = 0;
        if (edgeMask != 0) {
            // tiles on the map border are completed towards the outside
            if (x == 0) {
                if ((edgeMask & 4) != 0) {
                    extra = 8;
                }
                if ((edgeMask & 1) != 0) {
                    extra |= 2;
                }
            }
            if (x == mapWidthTiles - 1) {
                if ((edgeMask & 8) != 0) {
                    extra |= 4;
                }
                if ((edgeMask & 2) != 0) {
                    extra |= 1;
                }
            }
            if (y == 0) {
                if ((edgeMask & 2) != 0) {
                    extra |= 8;
                }
                if ((edgeMask & 1) != 0) {
                    extra |= 4;
                }
            }
            if (y == mapHeightTiles - 1) {
                if ((edgeMask & 8) != 0) {
                    extra |= 2;
                }
                if ((edgeMask & 4) != 0) {
                    extra |= 1;
                }
            }
            edgeMask |= extra;
        }
        byte frame;
        if ((frame = tileMaskTable[edgeMask]) >= 0) {
            try {
                if (frame < sheet.subFrameIndices.length && sheet.subFrameIndices[frame] != null
                        && random.nextInt(9) < 2) {
                    int pick;
                    if (sheet.subFrameIndices[frame].length == 1) {
                        pick = 0;
                    } else {
                        pick = random.nextInt(sheet.subFrameIndices[frame].length - 1);
                    }
                    frame = sheet.subFrameIndices[frame][pick];
                }
            } catch (Exception exception) {
            }
        }
        return frame;
    }

    /**
     * One pixel per tile, two across for wide tiles on stage maps, colored by each tile's frame
     * value at half alpha, then placed in the top-right corner 1 px from the edges. Procedural
     * maps cover the built window only.
     */
    private static void rebuildMinimap() {
        int width;
        int height;
        if (mapType == 0) {
            width = Math.min(mapWidthTiles, viewWidth);
            height = Math.min(mapHeightTiles, viewHeight);
        } else {
            width = mapWidthTiles;
            height = mapHeightTiles;
            if (tileWidth > tileHeight) {
                width = mapWidthTiles * 2;
            }
        }
        int[] pixels = new int[width * height];
        if (spriteSheets == null) {
            return;
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (mapType == 0) {
                    try {
                        byte packed;
                        int layerA = (((packed = tileMap[y][x]) & 0xff) >> 6) + 1;
                        int layerB = ((packed & 0xff) >> 4 & 3) + 1;
                        int frame;
                        if ((frame = (packed & 0xf) - 1) >= 0) {
                            layerA = tileIndexMap[layerA];
                            layerB = tileIndexMap[layerB];
                        }
                        if (frame < 0) {
                            // Picks the same sheet and frame paintTile would draw on top.
                            pixels[y * width + x] = spriteSheets[tileSetIndex].getFrameValue(0) | halfAlpha;
                        } else if (layerA == layerB) {
                            pixels[y * width + x] = spriteSheets[layerA].getFrameValue(frame) | halfAlpha;
                        } else {
                            pixels[y * width + x] = spriteSheets[layerB].getFrameValue(frame) | halfAlpha;
                        }
                    } catch (RuntimeException exception) {
                        exception.printStackTrace();
                    }
                } else if (mapType == 1) {
                    ImageFrames stage = getSprite("stage.p");
                    if (tileWidth > tileHeight) {
                        pixels[y * width + x] = stage.getFrameValue(tileMap[y][x / 2] & 0xff) | halfAlpha;
                        // Writes the tile twice and steps past the second pixel; the doubled width
                        // is even, so x stays in range.
                        x++;
                        pixels[y * width + x] = stage.getFrameValue(tileMap[y][x / 2] & 0xff) | halfAlpha;
                    } else {
                        pixels[y * width + x] = stage.getFrameValue(tileMap[y][x] & 0xff) | halfAlpha;
                    }
                }
            }
        }
        minimapImage = Image.createRGBImage(pixels, width, height, true);
        int drawWidth = minimapImage.getWidth() > 64 ? 64 : minimapImage.getWidth();
        minimapX = screenWidth - drawWidth - 1;
        minimapY = 1;
    }

    /**
     * Handles the map-related packets: 11 delivers a map package (sub type 1) or one task file
     * (sub type 2), 12 updates another player, and 80 changes visibility and position of NPCs,
     * monsters and resource points. Other types are ignored.
     */
    public static final void handlePacket(Packet packet) {
        switch (packet.type) {
            case 11: {
                ByteArrayInputStream stream = null;
                short mapId = packet.readShort();
                short kind = packet.readShort();
                try {
                    switch (kind) {
                        case 1: {
                            byte[] mapData = packet.readBytes();
                            // Task data is loaded before the package, so its .etf entries can be
                            // added to the new queue.
                            loadTasks(packet.readBytes());
                            Bridge bridge = getScriptBridge();
                            synchronized (bridge) {
                                bridge.invokeExport("parseTask", new int[] { Bridge.storeObject(packet) });
                            }
                            GameUi.loginName = packet.readString();
                            if (packet.readByte() == 1) {
                                // the map package itself is cached locally; only resources were sent
                                byte[] cached;
                                // The cached package is keyed by map id and channel; when it is
                                // missing, nothing is loaded from this packet.
                                if ((cached = syncManager.getRawBytes(mapId + "." + GameUi.getChannel())) != null) {
                                    loadMapPackage(stream = new ByteArrayInputStream(cached));
                                    loadResourcePack(stream = new ByteArrayInputStream(mapData));
                                }
                                break;
                            }
                            loadMapPackage(stream = new ByteArrayInputStream(mapData));
                            break;
                        }
                        case 2: {
                            byte[] data = packet.readBytes();
                            EtfFile etf = EtfFile.readFromStream(stream = new ByteArrayInputStream(data));
                            if (!taskQueue.containsTask(etf.formatVersion, true)) {
                                taskQueue.addTask(etf);
                            }
                            // Tasks below TaskQueue.maxTaskId also produce a mission notice.
                            if (etf.formatVersion < TaskQueue.maxTaskId) {
                                addMissionMessage(etf.moduleName);
                                EventSender.sendMessage("接受任务:" + etf.moduleName, (byte) 3);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                } catch (Throwable t) {
                    lastError = t.toString();
                } finally {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (Exception exception) {
                        }
                    }
                }
                return;
            }
            case 12: {
                NetPlayerSprite unit;
                // The packet builds a fresh unit; if handleUnitUpdate did not put it into either
                // vector, it is released.
                handleUnitUpdate(unit = new NetPlayerSprite(packet));
                if (!activeUnits.contains(unit) && !teamMembers.contains(unit)) {
                    unit.release();
                }
                break;
            }
            case 80: {
                short count = packet.readShort();
                for (int i = 0; i < count; i++) {
                    boolean visible = packet.readByte() == 1;
                    int objectId;
                    // Bits 13..15 of the id give the object type: 0 NPC, 1 monster, 2 resource
                    // point; 0x2005 gives 1. The position packs x in the upper 16 bits, and a
                    // value of 0 on either axis keeps the old position.
                    byte objectType = (byte) ((objectId = packet.readInt()) >> 13 & 7);
                    int pos;
                    int posX = (pos = packet.readInt()) >> 16 & 0xffff;
                    int posY = pos & 0xffff;
                    switch (objectType) {
                        case 0: {
                            NpcSprite npc;
                            if ((npc = findNpc(objectId)) != null) {
                                npc.active = visible;
                            }
                            if (posX > 0 && posY > 0 && npc != null) {
                                npc.tileX = posX / tileWidth;
                                npc.tileY = posY / tileHeight;
                            }
                            break;
                        }
                        case 1: {
                            MonsterSprite monster = null;
                            for (int j = 0; j < monsterList.size(); j++) {
                                if (getMonster(j).monsterId == objectId) {
                                    monster = getMonster(j);
                                    break;
                                }
                            }
                            if (posX > 0 && posY > 0 && monster != null) {
                                monster.posX = (short) posX;
                                monster.posY = (short) posY;
                            }
                            // Aggressive monsters follow the flag directly; others are shown
                            // through the -2 respawn marker on the next timer pass, without being
                            // moved back to their path start.
                            if (monster != null && monster.aggressive) {
                                monster.setVisible(visible);
                                break;
                            }
                            if (monster != null && visible) {
                                monsterRespawnTimers.put(new Integer(monster.monsterId), new Integer(-2));
                            }
                            break;
                        }
                        case 2:
                            for (int j = 0; j < resourcePoints.length; j++) {
                                if (resourcePoints[j][0] == objectId) {
                                    resourcePoints[j][6] = visible ? 1 : 0;
                                    if (posX > 0 && posY > 0) {
                                        resourcePoints[j][1] = posX / tileWidth;
                                        resourcePoints[j][2] = posY / tileHeight;
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                return;
            }
            default:
                break;
        }
    }

    /**
     * Releases the unit and its pet before removing it from the list.
     */
    public static final void removeActiveUnit(int ownerId) {
        NetPlayerSprite unit;
        if ((unit = findActiveUnit(ownerId)) != null) {
            if (unit.pet != null) {
                unit.pet.release();
            }
            unit.release();
        }
        activeUnits.removeElement(unit);
    }

    /**
     * Routes a player update. For a teammate, the active unit is replaced or moved and the team
     * entry replaced; when the kind 1 unit leaves the map while following, hidden members and the
     * local player go along. Other players on this map walk to the new spot, are replaced, or are
     * added while fewer than 8 are shown. Players elsewhere are removed.
     */
    public static final void handleUnitUpdate(NetPlayerSprite unit) {
        if (unit.ownerId == playerHero.playerId) {
            return;
        }
        NetPlayerSprite existing;
        // kind -1 in an update keeps the kind of the unit already shown.
        if ((existing = findActiveUnit(unit.ownerId)) != null && unit.kind == -1) {
            unit.kind = existing.kind;
        }
        NetPlayerSprite teammate = null;
        if (teamMode) {
            teammate = findTeamMember(unit.ownerId);
        }
        if (teammate != null) {
            unit.kind = teammate.kind;
            unit.hidden = teammate.hidden;
            if (existing != null) {
                if (unit.active) {
                    applyUnitAction(unit, existing, (byte) 3);
                } else if (unit.mapId == currentMapId) {
                    applyUnitAction(unit, existing, (byte) 1);
                }
            } else {
                applyUnitAction(unit, existing, (byte) 4);
            }
            if (unit.active) {
                applyUnitAction(unit, teammate, (byte) 5);
            }
            if (unit.mapId != currentMapId) {
                // the leader left the map: followers go along
                if (unit.mapId != -1 && teamFollowMode == 1 && unit.kind == 1) {
                    unit.path = null;
                    moveAllTeamMembers(unit.mapId, unit.posX, unit.posY);
                    EventSender.sendGotoMap(unit.mapId, unit.posX, unit.posY, false);
                }
                moveTeamMember(teammate, unit.mapId, unit.posX, unit.posY);
                return;
            }
            // Units of kind 1 or not hidden walk to the reported spot; hidden ones are moved by
            // updateTeamAi instead.
            if (unit.kind == 1 || !unit.hidden) {
                unit.addPathPoint(unit.posX, unit.posY);
            }
            if (teammate.mapId != unit.mapId) {
                moveTeamMember(teammate, unit.mapId, unit.posX, unit.posY);
            }
        } else if (unit.mapId == currentMapId) {
            if (existing != null) {
                if (unit.active) {
                    applyUnitAction(unit, existing, (byte) 3);
                    return;
                }
                applyUnitAction(unit, existing, (byte) 1);
                return;
            }
            if (activeUnits.size() < 8) {
                applyUnitAction(unit, existing, (byte) 4);
            }
        } else {
            removeActiveUnit(unit.ownerId);
        }
    }

    /**
     * Actions: 1 queues the reported spot on the shown unit; 2 teleports the target; 3 replaces
     * the target in activeUnits with the new unit, which starts at the old spot and walks to the
     * new one; 4 adds a unit; 5 replaces a team entry the same way with kind 1 at the front; 6
     * appends to the team.
     */
    public static final void applyUnitAction(NetPlayerSprite unit, NetPlayerSprite target, byte action) {
        switch (action) {
            case 1:
                target.addPathPoint(unit.posX, unit.posY);
                return;
            case 2:
                target.mapId = unit.mapId;
                target.posX = unit.posX;
                target.posY = unit.posY;
                target.path = null;
                return;
            case 3: {
                short newX = unit.posX;
                short newY = unit.posY;
                unit.posX = target.posX;
                unit.posY = target.posY;
                unit.direction = target.direction;
                unit.addPathPoint(newX, newY);
                // A changed avatar drops the cached animation so it is built again.
                if (unit.avatarIndex != target.avatarIndex) {
                    unit.animate = null;
                }
                removeActiveUnit(target.ownerId);
                activeUnits.addElement(unit);
                unit.onUpdate();
                return;
            }
            case 4:
                activeUnits.addElement(unit);
                unit.onUpdate();
                return;
            case 5: {
                short newX = unit.posX;
                short newY = unit.posY;
                unit.posX = target.posX;
                unit.posY = target.posY;
                unit.addPathPoint(newX, newY);
                removeTeamMember(target.ownerId);
                if (unit.kind == 1) {
                    // the leader always goes first
                    Vector newTeam;
                    (newTeam = new Vector()).addElement(unit);
                    for (int i = 0; i < teamMembers.size(); i++) {
                        newTeam.addElement(teamMembers.elementAt(i));
                    }
                    teamMembers = newTeam;
                } else {
                    teamMembers.addElement(unit);
                }
                unit.onUpdate();
                return;
            }
            case 6:
                teamMembers.addElement(unit);
                unit.onUpdate();
                break;
            default:
                break;
        }
    }

    /**
     * Packet 11 with sub type 2 and the task id; the matching reply is handled in handlePacket as
     * a task file.
     */
    public static final int sendTaskQuery(short taskId) {
        Packet packet = new Packet((byte) 11);
        try {
            packet.writeString(GameUi.getDeviceModel());
            packet.writeShort((short) -1);
            packet.writeShort((short) 2);
            packet.writeShort(taskId);
            packet.finish();
            GameUi.sendPacket(packet);
            return packet.requestTag;
        } catch (IOException exception) {
            return -1;
        }
    }

    /**
     * Sends the local clock as eight big-endian bytes in packet -79 with enabled off.
     */
    public static final int sendTimeSync() {
        long now = System.currentTimeMillis();
        byte[] data = new byte[8];
        data[0] = (byte) (now >> 56);
        data[1] = (byte) (now >> 48);
        data[2] = (byte) (now >> 40);
        data[3] = (byte) (now >> 32);
        data[4] = (byte) (now >> 24);
        data[5] = (byte) (now >> 16);
        data[6] = (byte) (now >> 8);
        data[7] = (byte) now;
        Packet packet;
        (packet = new Packet((byte) -79)).enabled = false;
        try {
            packet.writeBytes(data);
            packet.finish();
            GameUi.sendPacket(packet);
            return packet.requestTag;
        } catch (IOException exception) {
            return -1;
        }
    }

    /**
     * Resets the idle timer and remembers the sent spot, so maybeSaveIdle measures movement from
     * here; the packet carries tile coordinates.
     */
    public static final int sendPlayerState() {
        idleTimer = 0;
        playerHero.sentX = playerHero.posX;
        playerHero.sentY = playerHero.posY;
        playerHero.sentMapId = currentMapId;
        return sendPositionUpdate(currentMapId, playerHero.getTileX(), playerHero.getTileY(), true);
    }

    /**
     * Packet 12 with map id, x, y and the walking flag; enabled is turned off after finish.
     */
    public static final int sendPositionUpdate(short mapId, short x, short y, boolean walking) {
        Packet packet = new Packet((byte) 12);
        try {
            packet.writeShort(mapId);
            packet.writeShort(x);
            packet.writeShort(y);
            packet.writeBoolean(walking);
            packet.finish();
            packet.enabled = false;
            GameUi.sendPacket(packet);
            return packet.requestTag;
        } catch (IOException exception) {
            return -1;
        }
    }

    public static final NpcSprite findNpc(int npcId) {
        NpcSprite npc;
        if ((npc = (NpcSprite) npcById.get(new Integer(npcId))) != null) {
            return npc;
        }
        return null;
    }

    /**
     * Widens the NPC's bounds by 5 px on every side: 20 by 30 at (100, 50) becomes 30 by 40 at
     * (95, 45).
     */
    public static final int[] getNpcHitBox(NpcSprite npc) {
        int[] box = npc.getBounds();
        box[0] -= 5;
        box[1] -= 5;
        box[2] += 10;
        box[3] += 10;
        return box;
    }

    public static final void setNpcState(int npcId, byte state) {
        NpcSprite npc;
        if ((npc = findNpc(npcId)) != null) {
            npc.setAnimSet(state);
        }
    }

    public static final boolean isTalkingNpc(int npcId) {
        if (talkingNpcId == npcId) {
            return true;
        }
        return false;
    }

    /**
     * For an active NPC in view. With overlap false it reports the frame the hero starts touching
     * the widened box (the previous box did not touch, the current does), or once after
     * skipConfirm while already touching. With overlap true any touch counts. A new touch also
     * clears LOCAL_ID.
     */
    public static final boolean checkNpcInteract(int npcId, boolean overlap) {
        NpcSprite npc;
        if ((npc = findNpc(npcId)) != null && npc.active && npc.inView != 0) {
            int[] npcBox = getNpcHitBox(npc);
            int[] heroBox = playerHero.getPrevHitBox();
            int nx = npcBox[0];
            int ny = npcBox[1];
            int nw = npcBox[2];
            int nh = npcBox[3];
            int hx = heroBox[0];
            int hy = heroBox[1];
            int hw = heroBox[2];
            int hh = heroBox[3];
            if (rectIntersects(nx, ny, nw, nh, hx, hy, hw, hh) && !overlap) {
                if (skipConfirm) {
                    skipConfirm = false;
                    return true;
                }
                return false;
            }
            if (rectIntersects(nx, ny, nw, nh, hx, hy, hw, hh)) {
                return true;
            }
            int[] heroFull;
            if (rectIntersects(nx, ny, nw, nh, (heroFull = playerHero.getHitBox())[0], heroFull[1], heroFull[2],
                    heroFull[3])) {
                NetPlayerSprite.LOCAL_ID = -1;
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Uses the NPCs of the last render queue: a newly touched NPC triggers the talk prompt, and
     * the last one still touching becomes the focus for key 4; no touch clears the focus.
     */
    public static final void checkNpcDialogs() {
        if (renderQueue == null) {
            return;
        }
        Enumeration keys = renderQueueMap.keys();
        boolean focused = false;
        while (keys.hasMoreElements()) {
            short key = ((Short) keys.nextElement()).shortValue();
            switch ((short) (byte) (key / 5000)) {
                case 2: {
                    short ref = ((Short) renderQueueMap.get(new Short(key))).shortValue();
                    NpcSprite npc;
                    if (checkNpcInteract((npc = npcList[ref]).npcId, false)) {
                        EventSender.sendNpcConfirm(npc, "和" + npc.getName() + "对话?");
                    }
                    if (checkNpcInteract(npc.npcId, true)) {
                        NpcSprite.lastFocusedId = ref;
                        focused = true;
                    }
                    continue;
                }
                default:
                    continue;
            }
        }
        if (!focused) {
            NpcSprite.lastFocusedId = -1;
        }
    }

    /**
     * A newly touched resource point from the last render queue triggers its confirmation.
     */
    public static final void checkResourcePoints() {
        if (renderQueue == null) {
            return;
        }
        Enumeration keys = renderQueueMap.keys();
        while (keys.hasMoreElements()) {
            short key = ((Short) keys.nextElement()).shortValue();
            switch ((short) (byte) (key / 5000)) {
                case 4: {
                    short ref;
                    if (checkShopArea(ref = ((Short) renderQueueMap.get(new Short(key))).shortValue())) {
                        EventSender.sendResourceConfirm(ref);
                    }
                    continue;
                }
                default:
                    continue;
            }
        }
    }

    /**
     * Type to frame pair: 3 gives 1, 4 gives 2, 7 gives 3, others 0; the frames used are index * 2
     * and index * 2 + 1.
     */
    public static final int getShopBoxIndex(int shopType) {
        switch (shopType) {
            case 3:
                return 1;
            case 4:
                return 2;
            case 5:
                return 0;
            case 7:
                return 3;
            default:
                return 0;
        }
    }

    /**
     * An 8 px strip at the bottom of the point's tile, as wide as its frame and centered, widened
     * by 5 px (15 for type 7). Example: 24 px tiles, tile (3, 4), frame width 20 give (69, 107,
     * 30, 18).
     */
    public static final int[] getShopBox(int shopId) {
        int[] shop = resourcePoints[shopId];
        int[] box = new int[4];
        int margin = 5;
        if (shop[4] == 7) {
            margin = 15;
        }
        int frame = getShopBoxIndex(shop[4]) * 2;
        int w = UiAssets.resSprite.getFrameWidth(frame);
        box[0] = shop[1] * tileWidth + tileWidth / 2 - w / 2;
        box[1] = (shop[2] + 1) * tileHeight - 8;
        box[2] = w;
        box[3] = 8;
        box[0] -= margin;
        box[1] -= margin;
        box[2] += margin * 2;
        box[3] += margin * 2;
        return box;
    }

    /**
     * Same entry rule as checkNpcInteract: true on the frame the hero starts touching the box, or
     * once after skipConfirm while already touching.
     */
    public static final boolean checkShopArea(int shopId) {
        int[] shopBox = getShopBox(shopId);
        int[] heroBox = playerHero.getPrevHitBox();
        int sx = shopBox[0];
        int sy = shopBox[1];
        int sw = shopBox[2];
        int sh = shopBox[3];
        if (rectIntersects(sx, sy, sw, sh, heroBox[0], heroBox[1], heroBox[2], heroBox[3])) {
            if (skipConfirm) {
                skipConfirm = false;
                return true;
            }
            return false;
        }
        int[] heroFull;
        if (rectIntersects(sx, sy, sw, sh, (heroFull = playerHero.getHitBox())[0], heroFull[1], heroFull[2],
                heroFull[3])) {
            return true;
        }
        return false;
    }

    public static final void addUnfinishedTask(int taskId, String name, boolean flag) {
        Bridge bridge = getScriptBridge();
        synchronized (bridge) {
            bridge.invokeExport("addTaskAsUnFinish", new int[] { taskId, Bridge.storeObject(name), flag ? 1 : 0 });
        }
    }

    /**
     * The entry must already be decoded; a raw byte[] under the name makes the cast throw
     * ClassCastException.
     */
    public static final ImageFrames getSprite(String name) {
        return (ImageFrames) resourceMap.get(name);
    }

    /**
     * The file must be in resourceMap as raw bytes.
     */
    private static InputStream openResource(String name) {
        byte[] data = (byte[]) resourceMap.get(name);
        return new ByteArrayInputStream(data);
    }

    /**
     * Called when an image has loaded: every NPC using that image id switches to it.
     */
    public static final void setNpcImage(short resource, ImageFrames image) {
        for (int i = 0; i < npcList.length; i++) {
            if (npcList[i].imageId == resource) {
                npcList[i].setFrames(image);
            }
        }
    }

    public static final void setMonsterImage(short resource, ImageFrames image) {
        for (int i = 0; i < monsterList.size(); i++) {
            MonsterSprite monster;
            if ((monster = getMonster(i)).imageId == resource) {
                monster.setFrames(image);
            }
        }
    }

    /**
     * Returns the cached frames for the type and id; otherwise requests them (unless image loading
     * is off) and returns the placeholder for the type, or null for unknown types.
     */
    public static final ImageFrames getSpriteFrames(short type, short id) {
        ImageFrames frames;
        if ((frames = syncManager.getTileAt(type, id)) != null) {
            return frames;
        }
        if (!skipImageLoad) {
            syncManager.preloadTile(type, id);
        }
        // fall back to the built-in placeholder until the real image is loaded
        switch (type) {
            case 1:
                return UiAssets.npcSprite;
            case 2:
                return UiAssets.armySprite;
            case 3:
                return UiAssets.monsterSprite;
            case 4:
                return UiAssets.itemNpcSprite;
            default:
                return null;
        }
    }

    /**
     * Overlap test where rectangles that only touch at an edge do not count: the larger start must
     * be below the smaller end on both axes. (0, 0, 10, 10) and (10, 0, 5, 5) share only x 10, so
     * false.
     */
    public static final boolean rectIntersects(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        if ((ax > bx ? ax : bx) >= (ax + aw < bx + bw ? ax + aw : bx + bw)) {
            return false;
        }
        if ((ay > by ? ay : by) >= (ay + ah < by + bh ? ay + ah : by + bh)) {
            return false;
        }
        return true;
    }

    // shell sort over 4-short entries
    private void sortRenderQueue(short[] queue, int count) {
        int gapIndex;
        // Picks the first gap: from index 7 upwards while the gap is at most count / 9. Small
        // queues start at 701, whose pass does nothing while count is smaller.
        for (gapIndex = 7; gapIndex < 17 && sortGapTable[gapIndex] <= count / 9; gapIndex++) {
        }
        for (; gapIndex >= 0; gapIndex--) {
            int gap = sortGapTable[gapIndex];
            for (int i = gap; i < count; i++) {
                int base = i << 2;
                // The entry being inserted is copied out first, because shifting overwrites its
                // slot.
                short[] current = { queue[base], queue[base + 1], queue[base + 2], queue[base + 3] };
                int j;
                for (j = i - gap; j >= 0 && compareRenderItem(
                        new short[] { queue[j << 2], queue[(j << 2) + 1], queue[(j << 2) + 2] }, current) > 0; j -= gap) {
                    int dst = j + gap << 2;
                    int src = j << 2;
                    queue[dst] = queue[src];
                    queue[dst + 1] = queue[src + 1];
                    queue[dst + 2] = queue[src + 2];
                    queue[dst + 3] = queue[src + 3];
                }
                int dst = j + gap << 2;
                queue[dst] = current[0];
                queue[dst + 1] = current[1];
                queue[dst + 2] = current[2];
                queue[dst + 3] = current[3];
            }
        }
    }

    /**
     * Bit 0x80 of a frame's transform byte marks it as blocking; negative frames count as
     * walkable.
     */
    private static boolean isTileWalkable(byte tileset, int tile) {
        if (tile < 0) {
            return true;
        }
        if ((spriteSheets[tileset].frameTransforms[tile] & 0x80) != 0) {
            return false;
        }
        return true;
    }

    /**
     * Uses the default shadow color 0 and no forcing, so the current textStyle decides.
     */
    public static final void drawText(Graphics g, String text, int x, int y, int anchor, int color) {
        drawText(g, text, x, y, anchor, color, 0, false);
    }

    /**
     * Style 2 uses the shared shadow helper and style 3 plain text. Any other style, or force,
     * draws four copies in shadowColor around x + 1 and the text on top, so it lands 1 px right of
     * x.
     */
    public static final void drawText(Graphics g, String text, int x, int y, int anchor, int color, int shadowColor,
            boolean force) {
        if (textStyle == 2 && !force) {
            GameUi.drawTextShadow(g, text, x, y, anchor, color);
            return;
        }
        if (textStyle == 3 && !force) {
            g.setColor(color);
            g.drawString(text, x, y, anchor);
            return;
        }
        g.setColor(shadowColor);
        g.drawString(text, x, y, anchor);
        g.drawString(text, x + 2, y, anchor);
        g.drawString(text, x + 1, y - 1, anchor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x + 1, y, anchor);
    }

    /**
     * Draws a speech bubble with an arrow towards (tipX, tipY). With a null graphics context the
     * animation resources referenced by "#f...#" tags in the text are released instead.
     */
    public static final void drawBubbleMenu(Graphics g, String text, int x, int y, int maxWidth, boolean boxBelow,
            int tipX, int tipY, int textColor, int fillColor, int borderColor, int padding, int arc) {
        if (g == null) {
            int end;
            for (int start = text.indexOf("#f"); start >= 0; start = text.indexOf("#f", end)) {
                if ((end = text.indexOf('#', start + 2)) < 0) {
                    return;
                }
                String[] parts;
                if ((parts = TextUtils.wrapTextWithBreaks(text.substring(start + 2, end), 10000,
                        TextUtils.smallFont, ",")) != null && parts.length == 3) {
                    UiAssets.animCache.remove(parts[0]);
                }
            }
            return;
        }
        // First pass measures: items start with their line number; nine-element items are images
        // with height at [7] and width at [8], the others text runs with the string at [2]. The
        // box is the widest line plus padding on both sides, the summed line heights plus padding.
        int contentWidth = 0;
        int contentHeight = padding << 1;
        Vector items;
        int count = (items = TextUtils.layoutText(text, maxWidth - (padding << 1), TextUtils.smallFont)).size();
        int line = 0;
        int lineHeight = 0;
        int lineWidth = 0;
        for (int i = 0; i < count; i++) {
            Object[] item;
            int itemLine;
            if ((itemLine = ((Integer) (item = (Object[]) items.elementAt(i))[0]).intValue()) != line) {
                contentHeight += lineHeight;
                line = itemLine;
                lineHeight = 0;
                if (contentWidth < lineWidth) {
                    contentWidth = lineWidth;
                }
                lineWidth = 0;
            }
            // 9-element items are inline images, the rest are text runs
            if (item.length == 9) {
                if (lineHeight < ((Integer) item[7]).intValue()) {
                    lineHeight = ((Integer) item[7]).intValue();
                }
                lineWidth += ((Integer) item[8]).intValue();
            } else {
                String run = (String) item[2];
                if (lineHeight < TextUtils.fontHeight) {
                    lineHeight = TextUtils.fontHeight;
                }
                lineWidth += TextUtils.smallFont.stringWidth(run);
            }
        }
        int boxHeight = contentHeight + lineHeight;
        if (contentWidth < lineWidth) {
            contentWidth = lineWidth;
        }
        int boxWidth = contentWidth + (padding << 1);
        // Above the point, the box is lifted by its height plus twice the padding.
        if (!boxBelow) {
            y = y - (padding << 1) - boxHeight;
        }
        g.setColor(fillColor);
        g.fillRoundRect(x, y, boxWidth, boxHeight, arc, arc);
        g.setColor(borderColor);
        g.drawRoundRect(x, y, boxWidth, boxHeight, arc, arc);
        // The arrow is 16 px wide, or the inner width when narrower, and stays inside the box:
        // near the left it starts at the padding, past the right it ends there, left of center it
        // runs from the tip rightwards.
        int arrowWidth = 16;
        if (16 > boxWidth - (padding << 1)) {
            arrowWidth = boxWidth - (padding << 1);
        }
        int left;
        int right = (left = tipX - (arrowWidth >> 1)) + (arrowWidth >> 1);
        boolean leftSide = false;
        if (left < x + padding) {
            right = (left = x + padding) + arrowWidth;
            leftSide = true;
        } else if (tipX > x + boxWidth - padding) {
            right = (left = x + boxWidth - padding - arrowWidth) + arrowWidth;
        } else if (tipX < x + (boxWidth >> 1)) {
            leftSide = true;
            left = tipX;
            right = tipX + (arrowWidth >> 1);
        }
        // The triangle is filled over the box border and its sides drawn in the border color, with
        // single pixels closing the joins.
        if (boxBelow) {
            g.setColor(fillColor);
            g.fillTriangle(left, y, tipX, tipY, right, y);
            if (leftSide) {
                g.drawLine(left - 1, y, right, y);
                g.setColor(borderColor);
                g.drawLine(tipX, tipY, left, y - 2);
                g.drawLine(left - 1, y - 1, left - 1, y - 1);
                g.drawLine(tipX, tipY, right, y - 1);
            } else {
                g.drawLine(left, y, right + 1, y);
                g.drawLine(right, y - 1, right, y - 1);
                g.setColor(borderColor);
                g.drawLine(tipX, tipY, left, y - 1);
                g.drawLine(right + 1, y - 1, right + 1, y - 1);
                g.drawLine(tipX, tipY, right, y - 2);
            }
        } else {
            int bottom = y + boxHeight;
            g.setColor(fillColor);
            g.fillTriangle(left, bottom, tipX, tipY, right, bottom);
            if (leftSide) {
                g.drawLine(left - 1, bottom, right, bottom);
                g.setColor(borderColor);
                g.drawLine(tipX, tipY, left, bottom + 2);
                g.drawLine(left - 1, bottom + 1, left - 1, bottom + 1);
                g.drawLine(tipX, tipY, right, bottom + 1);
            } else {
                g.drawLine(left, bottom, right + 1, bottom);
                g.drawLine(right, bottom + 1, right, bottom + 1);
                g.setColor(borderColor);
                g.drawLine(tipX, tipY, left, bottom + 1);
                g.drawLine(right + 1, bottom + 1, right + 1, bottom + 1);
                g.drawLine(tipX, tipY, right, bottom + 2);
            }
        }
        g.setColor(textColor);
        // Second pass draws each item at its line's top, adding the line heights as the line
        // number changes.
        int textX = x + padding;
        int textY = y + padding;
        int currentLine = 0;
        int rowHeight = 0;
        for (int i = 0; i < count; i++) {
            Object[] item;
            int itemLine;
            if ((itemLine = ((Integer) (item = (Object[]) items.elementAt(i))[0]).intValue()) != currentLine) {
                textY += rowHeight;
                currentLine = itemLine;
                rowHeight = 0;
            }
            if (item.length == 9) {
                if (rowHeight < ((Integer) item[7]).intValue()) {
                    rowHeight = ((Integer) item[7]).intValue();
                }
                ImageFrames frames;
                (frames = (ImageFrames) item[4]).drawFrame(g, ((Integer) item[6]).intValue(),
                        textX + ((Integer) item[3]).intValue(), textY);
            } else {
                if (rowHeight < TextUtils.fontHeight) {
                    rowHeight = TextUtils.fontHeight;
                }
                if (item[1] != null) {
                    g.setColor(((Integer) item[1]).intValue());
                } else {
                    g.setColor(textColor);
                }
                g.drawString((String) item[2], textX + ((Integer) item[3]).intValue(), textY, 0);
            }
        }
    }

    /**
     * Inclusive range. Example: 3..7 spans 5; a raw value of -12 gives -2, made 2, so the result
     * is 5.
     */
    public static final int randomRange(int min, int max) {
        int value;
        if ((value = rng.nextInt() % (max - min + 1)) < 0) {
            value = -value;
        }
        return min + value;
    }

    /**
     * Draws the render queue into the cache and dims the whole cache with a translucent rectangle.
     */
    public final void renderOffscreen() {
        Graphics g = offscreenImage.getGraphics();
        buildRenderQueue();
        paintObjects(g);
        UiAssets.drawTranslucentRect(g, -2147404905, 0, 0, cacheWidthPx, cacheHeightPx);
    }

    /**
     * The battle background is painted into the cache once and blitted each frame until
     * offscreenReady is cleared; without a cache the tiles are drawn directly.
     */
    public final void paintGame(Graphics g) {
        g.setFont(GameUi.font);
        if (offscreenImage != null) {
            if (!offscreenReady) {
                paintMapLayer(offscreenGraphics);
                renderOffscreen();
                offscreenReady = true;
            }
            g.drawImage(offscreenImage, offsetX, offsetY, 0);
            return;
        }
        paintTiles(g);
    }

    /**
     * A box with a top line, a border, a bottom line and a fill, each in its own color; the border
     * and fill are 5 px shorter than h.
     */
    public static final void drawPanel(Graphics g, int x, int y, int w, int h, int topColor, int borderColor,
            int bottomColor, int fillColor) {
        g.setColor(topColor);
        g.drawLine(x, y, x + w, y);
        g.setColor(borderColor);
        g.drawRect(x, y + 1, w, h - 5);
        g.setColor(bottomColor);
        g.drawLine(x, y + h - 3, x + w, y + h - 3);
        g.setColor(fillColor);
        g.fillRect(x + 1, y + 1, w - 1, h - 5);
    }

    /**
     * Reuses the battle screen if it is open, otherwise opens it; its interpreter becomes
     * battleBridge, which enterBattle calls right after.
     */
    public static final void enterBattleMode() {
        Scene scene;
        if ((scene = ScreenLoader.findScreen("game_battle")) == null) {
            ScreenLoader.openScreen("game_battle", true);
            scene = ScreenLoader.findScreen("game_battle");
        }
        scene.removed = false;
        battleBridge = scene.interpreter;
        battleState = 1;
    }

    /**
     * Hides the battle screen, returns to the map state and unloads avatar entries loaded for the
     * battle.
     */
    public static final void exitBattleMode() {
        Scene scene;
        if ((scene = ScreenLoader.findScreen("game_battle")) != null) {
            scene.removed = true;
        }
        battleState = -1;
        battleBridge = null;
        avatarManager.unloadEntries();
    }

    /**
     * Drops the cache so the map is painted again. When the hero died and no death is pending, or
     * forceRevive is set, the revive prompt to the map group's revive point is shown.
     */
    public static final void onBattleEnd(boolean forceRevive) {
        offscreenImage = null;
        offscreenReady = false;
        if (playerHero != null) {
            if (playerHero.isDead() && !deathPending || forceRevive) {
                EventSender.sendDieConfirm(2, (short) (mapGroupId << 4 | reviveServer & 0xf), reviveTileX,
                        reviveTileY, "你已死亡, 稍后传送回复活点...");
            }
            playerHero.resetState();
        }
        deathPending = false;
        exitBattleMode();
    }

    /**
     * result 1: the monster is hidden and, unless aggressive, waits level * 1000 ms to respawn
     * (level 12 waits 12 s), followed by 3000 ms of grace. Other results give 5000 ms of grace.
     * The win handling is skipped while a death is pending.
     */
    public final void onBattleEndCallback(byte result, int monsterId, boolean forceRevive) {
        if (result == 1) {
            if (!deathPending) {
                for (int i = 0; i < monsterList.size(); i++) {
                    if (getMonster(i).monsterId == monsterId) {
                        getMonster(i).setVisible(false);
                        if (!getMonster(i).aggressive) {
                            monsterRespawnTimers.put(new Integer(getMonster(i).monsterId),
                                    new Integer(getMonster(i).level * 1000));
                            break;
                        }
                    }
                }
                playerHero.graceTimer = 3000;
            }
        } else {
            playerHero.graceTimer = 5000;
        }
        onBattleEnd(forceRevive);
    }

    public final void hideNotify() {
    }

    /**
     * Tells the script that the application has resumed.
     */
    public final void showNotify() {
        if (scriptBridge != null) {
            synchronized (scriptBridge) {
                scriptBridge.invokeExport("handleResumeApp", new int[0]);
            }
        }
    }

    /**
     * If the hero can still step somewhere, it only offers to report the spot when a path is set,
     * otherwise says the player is not stuck. When blocked, it searches rings 1 to 4 around the
     * hero for a free tile and reports it; failing that, or off the map, it falls back to the
     * revive point.
     */
    public static final void requestUnstuck() {
        if (playerHero != null && currentMapId > 0) {
            String message = "正在计算位置，请稍候......";
            if (playerHero.getTileX() <= mapWidthTiles && playerHero.getTileY() <= mapHeightTiles
                    && playerHero.posX >= 0 && playerHero.posY >= 0) {
                if (canMoveFrom(playerHero.posX, playerHero.posY)) {
                    if (playerHero.path != null) {
                        EventSender.sendDieConfirm(4, currentMapId, playerHero.getTileX(), playerHero.getTileY(),
                                message);
                        return;
                    }
                    EventSender.sendMessage("您没有卡死", (byte) 1);
                    return;
                }
                // search rings of growing radius around the player for a free spot
                boolean found = false;
                short gridX = playerHero.getTileX();
                short gridY = playerHero.getTileY();
                int x = gridX;
                int y = gridY;
                for (int ring = 1; ring < 5; ring++) {
                    for (x = gridX - ring; x <= gridX + ring; x++) {
                        for (y = gridY - ring; y <= gridY + ring; y++) {
                            // Only the border of each ring is tested; inner tiles belong to
                            // smaller rings.
                            if ((Math.abs(x - gridX) >= ring || Math.abs(y - gridY) >= ring)
                                    && canMoveFrom(x * tileWidth, y * tileHeight)) {
                                found = true;
                                break;
                            }
                        }
                        if (found) {
                            break;
                        }
                    }
                    if (found) {
                        break;
                    }
                }
                if (found) {
                    EventSender.sendDieConfirm(4, currentMapId, x, y, message);
                    return;
                }
                sendDieFallback(message);
                return;
            }
            sendDieFallback(message);
        }
    }

    /**
     * Reports the revive point of the current map group.
     */
    public static final void sendDieFallback(String message) {
        EventSender.sendDieConfirm(4, (short) (mapGroupId << 4 | reviveServer & 0xf), reviveTileX, reviveTileY,
                message);
    }

    /**
     * Treats (x, y) as the foot of a tile-sized box above it and tries a 5 px step in each
     * direction; true as soon as clipMove allows more than 1 px.
     */
    public static final boolean canMoveFrom(int x, int y) {
        boolean result = false;
        for (int i = 0; i <= 3; i++) {
            int dx = 0;
            int dy = 0;
            switch (i) {
                case 0:
                    dx = 0;
                    dy = -5;
                    break;
                case 2:
                    dx = -5;
                    dy = 0;
                    break;
                case 3:
                    dx = 5;
                    dy = 0;
                    break;
                case 1:
                    dx = 0;
                    dy = 5;
                    break;
                default:
                    break;
            }
            if (instance.clipMove(dx + x, dy + y - tileHeight, tileWidth, tileHeight, i, 5, x,
                    y - tileHeight) > 1) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Every shakeInterval frames the next offset pair shifts the tile layer; after shakeLoops
     * passes over the list the shake stops. shakeInterval must be positive. Example: {2, 0, -2, 0}
     * with 3 loops gives six steps.
     */
    public static final void updateShake() {
        if (frameCounter % shakeInterval == 0L) {
            int pairs = shakeOffsets.length >> 1;
            offsetX = shakeOffsets[shakeIndex << 1];
            offsetY = shakeOffsets[(shakeIndex << 1) + 1];
            shakeIndex++;
            if (shakeIndex >= pairs) {
                shakeCount++;
                if (shakeCount >= shakeLoops) {
                    stopShake();
                    return;
                }
                shakeIndex = 0;
            }
        }
    }

    public static final void stopShake() {
        shakePlaying = false;
        shakeOffsets = null;
        offsetX = 0;
        offsetY = 0;
    }

    /**
     * Builds the bit grid of blocked cells used by the path finder.
     */
    public static final void buildPathGrid() {
        // Grid cells equal tiles here, as the shifts are by 0. Procedural maps read tileMap
        // through the window origin, which reaches every tile because the window spans the whole
        // map.
        pathCellW = tileWidth >> 0;
        pathCellH = tileHeight >> 0;
        pathGridW = mapWidthTiles << 0;
        pathGridH = mapHeightTiles << 0;
        // Rows hold (width >> 3) + 1 bytes: 40 cells need 6 bytes, and cell 19 is bit 3 of byte 2.
        pathBlockBits = new byte[pathGridH][(pathGridW >> 3) + 1];
        for (int ty = 0; ty < mapHeightTiles; ty++) {
            for (int tx = 0; tx < mapWidthTiles; tx++) {
                boolean blocked = false;
                if (mapType == 0) {
                    int localX = tx - viewOriginX;
                    int localY = ty - viewOriginY;
                    byte packed;
                    int layerA = (((packed = tileMap[localY][localX]) & 0xff) >> 6) + 1;
                    int layerB = ((packed & 0xff) >> 4 & 3) + 1;
                    int frame;
                    if ((frame = (packed & 0xf) - 1) >= 0) {
                        layerA = tileIndexMap[layerA];
                        layerB = tileIndexMap[layerB];
                    }
                    if (frame < 0) {
                        if (!isTileWalkable(tileSetIndex, 0)) {
                            blocked = true;
                        }
                    } else if (layerB != layerA) {
                        if (!isTileWalkable((byte) layerB, (byte) frame)) {
                            blocked = true;
                        }
                    } else if (!isTileWalkable((byte) layerA, (byte) frame)) {
                        blocked = true;
                    }
                } else if (!isTileWalkable((byte) (spriteSheets.length - 1), tileMap[ty][tx] & 0xff)) {
                    blocked = true;
                }
                if (blocked) {
                    int cellX = tx << 0;
                    int cellY = ty << 0;
                    for (int dy = 0; dy < 1; dy++) {
                        for (int dx = 0; dx < 1; dx++) {
                            int px = cellX + dx;
                            int bit = px & 7;
                            pathBlockBits[cellY + dy][px >> 3] |= 1 << bit;
                        }
                    }
                }
            }
        }
        // Static NPC footprints are added with the same rectangle clipMove uses, marking every
        // cell they touch.
        ImageFrames npcFrames = getSprite("npc.p");
        for (int i = 0; i < npcSpawns.length; i++) {
            short frame = npcSpawns[i][2];
            int npcX;
            int npcY;
            int npcW;
            int npcH;
            if (npcFrames.subFrameOffsets[frame] != null) {
                npcX = npcSpawns[i][0] * tileWidth + npcFrames.subFrameOffsets[frame][0];
                npcY = (npcSpawns[i][1] + 1) * tileHeight - npcFrames.getFrameHeight(frame)
                        + npcFrames.subFrameOffsets[frame][1];
                npcW = npcFrames.subFrameOffsets[frame][2];
                npcH = npcFrames.subFrameOffsets[frame][3];
            } else {
                npcX = npcSpawns[i][0] * tileWidth;
                npcY = (npcSpawns[i][1] + 1) * tileHeight - npcFrames.getFrameHeight(frame) / 2;
                npcW = npcFrames.getFrameWidth(frame);
                npcH = npcFrames.getFrameHeight(frame) / 2;
            }
            int startX = npcX / (tileWidth >> 0);
            int startY;
            if ((startY = npcY / (tileHeight >> 0)) < 0) {
                startY = 0;
            }
            int endX;
            if ((endX = (npcX + npcW - 1) / (tileWidth >> 0)) >= pathGridW) {
                endX = pathGridW - 1;
            }
            int endY;
            if ((endY = (npcY + npcH - 1) / (tileHeight >> 0)) >= pathGridH) {
                endY = pathGridH - 1;
            }
            for (int gy = startY; gy <= endY; gy++) {
                for (int gx = startX; gx <= endX; gx++) {
                    pathBlockBits[gy][gx >> 3] |= 1 << (gx & 7);
                }
            }
        }
    }

    /**
     * Finds a path between two pixel positions on the block grid; returns the simplified list of
     * waypoints or null when there is none.
     */
    public static final Vector findPath(int startX, int startY, int endX, int endY) {
        // Works in grid cells. Returns null when either end is off the grid, both ends share a
        // cell or the target cell is blocked.
        int sx = startX / pathCellW;
        int sy = startY / pathCellH;
        int ex = endX / pathCellW;
        int ey = endY / pathCellH;
        if (sx >= 0 && sx < pathGridW && sy >= 0 && sy < pathGridH && ex >= 0 && ex < pathGridW && ey >= 0
                && ey < pathGridH) {
            if (sx == ex && sy == ey) {
                return null;
            }
            if ((pathBlockBits[ey][ex >> 3] >> (ex & 7) & 1) != 0) {
                return null;
            }
            // cost is 1 at the start and grows by 2 per step; 0 means unseen and -1 blocked.
            short[][] cost = new short[pathGridH][pathGridW];
            int capacity;
            // Ring queue of packed cells, x in the high byte and y in the low, so coordinates up
            // to 255 fit; capacity is (height + width) * 16.
            short[] queue = new short[capacity = pathGridH + pathGridW << 4];
            int head = 0;
            int tail = 1;
            cost[sy][sx] = 1;
            queue[0] = (short) (sx << 8 | sy);
            boolean found = false;
            // cells heading towards the target are pushed to the front of the ring queue
            while (head != tail) {
                int cx = queue[head] >> 8 & 0xff;
                int cy = queue[head] & 0xff;
                short current = cost[cy][cx];
                if (++head >= capacity) {
                    head = 0;
                }
                if (cx == ex && cy == ey) {
                    found = true;
                    break;
                }
                for (int d = 0; d < 4; d++) {
                    byte[] dir = pathDirs[d];
                    int nx = cx + dir[0];
                    int ny = cy + dir[1];
                    byte step = dir[2];
                    if (nx >= 0 && nx < pathGridW && ny >= 0 && ny < pathGridH) {
                        // Reaching the target as a neighbour ends the search at once and records
                        // its cost.
                        if (nx == ex && ny == ey) {
                            cost[ny][nx] = (short) (current + step);
                            found = true;
                            break;
                        }
                        short known;
                        if ((known = cost[ny][nx]) == 0 || known > current + step) {
                            if (known == 0 && (pathBlockBits[ny][nx >> 3] >> (nx & 7) & 1) != 0) {
                                cost[ny][nx] = -1;
                            } else {
                                cost[ny][nx] = (short) (current + step);
                                // A step that does not move away from the target on either axis
                                // goes to the front, so the search runs towards the target first.
                                if ((ny - cy) * (ey - cy) >= 0 && (nx - cx) * (ex - cx) >= 0) {
                                    if (--head < 0) {
                                        head = capacity - 1;
                                    }
                                    queue[head] = (short) (nx << 8 | ny);
                                } else {
                                    queue[tail] = (short) (nx << 8 | ny);
                                    if (++tail >= capacity) {
                                        tail = 0;
                                    }
                                }
                            }
                        }
                    }
                }
                if (found) {
                    break;
                }
            }
            if (found) {
                short remaining;
                // steps is sized by the target's cost, which exceeds the number of cells, and
                // filled from the end; the unused front is cut off. Example: target cost 7 after
                // three steps fills slots 6, 5 and 4 and keeps those three.
                short[][] steps = new short[remaining = cost[ey][ex]][2];
                int slot = remaining - 1;
                // walk back from the target along decreasing costs
                while (ex != sx || ey != sy) {
                    steps[slot][0] = (short) ex;
                    steps[slot][1] = (short) ey;
                    slot--;
                    int px = ex;
                    int py = ey;
                    for (int d = 0; d < 4; d++) {
                        byte[] dir = pathDirs[d];
                        int nx = px + dir[0];
                        int ny = py + dir[1];
                        if (nx >= 0 && nx < pathGridW && ny >= 0 && ny < pathGridH && cost[ny][nx] > 0
                                && cost[ny][nx] < remaining) {
                            ex = nx;
                            ey = ny;
                            remaining = cost[ny][nx];
                        }
                    }
                }
                short[][] trimmed = new short[steps.length - slot - 1][2];
                System.arraycopy(steps, slot + 1, trimmed, 0, trimmed.length);
                Vector points;
                short[] first;
                (first = (short[]) (points = simplifyPath(trimmed)).elementAt(0))[0] = (short) startX;
                first[1] = (short) startY;
                short[] last;
                (last = (short[]) points.elementAt(points.size() - 1))[0] = (short) endX;
                last[1] = (short) endY;
                return points;
            }
            return null;
        }
        return null;
    }

    /**
     * Keeps the cells where the direction changes plus the last one, then drops middle points from
     * the front while the first sees the third, and converts cells to pixel centers last because
     * line of sight reads grid cells. Example: (1,1), (2,1), (3,1), (3,2) gives (1,1), (3,1),
     * (3,2), then (1,1), (3,2) if clear; 16 px cells give (24,24), (56,40).
     */
    private static Vector simplifyPath(short[][] points) {
        if (points == null) {
            return null;
        }
        Vector out = new Vector();
        int lastDx = 0;
        int lastDy = 0;
        for (int i = 0; i < points.length - 1; i++) {
            int dx = points[i][0] - points[i + 1][0];
            int dy = points[i][1] - points[i + 1][1];
            if (dx != lastDx || dy != lastDy) {
                lastDx = dx;
                lastDy = dy;
                out.addElement(points[i]);
            }
        }
        out.addElement(points[points.length - 1]);
        while (0 < out.size() - 2) {
            short[] first = (short[]) out.elementAt(0);
            short[] third = (short[]) out.elementAt(2);
            if (!hasLineOfSight(first[0], first[1], third[0], third[1])) {
                break;
            }
            out.removeElementAt(1);
        }
        for (int i = 0; i < out.size(); i++) {
            short[] point;
            (point = (short[]) out.elementAt(i))[0] = (short) (point[0] * pathCellW + pathCellW / 2);
            point[1] = (short) (point[1] * pathCellH + pathCellH / 2);
        }
        return out;
    }

    /**
     * Steps one cell at a time along the longer axis, computes the other coordinate by integer
     * interpolation and fails on the first blocked cell; the cell with the larger coordinate on
     * that axis is not tested.
     */
    private static boolean hasLineOfSight(int x1, int y1, int x2, int y2) {
        int dy = y2 - y1;
        int dx = x2 - x1;
        if (Math.abs(dy) < Math.abs(dx)) {
            int min = Math.min(x1, x2);
            int max = Math.max(x1, x2);
            for (int x = min; x < max; x++) {
                int py = dy * (x - x1) / dx + y1;
                if ((pathBlockBits[py][x >> 3] >> (x & 7) & 1) != 0) {
                    return false;
                }
            }
        } else {
            int min = Math.min(y1, y2);
            int max = Math.max(y1, y2);
            for (int y = min; y < max; y++) {
                int px = dx * (y - y1) / dy + x1;
                if ((pathBlockBits[y][px >> 3] >> (px & 7) & 1) != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * After an avatar set loads: refreshes the hero, or tells the script when there is no hero
     * yet; refreshes other players using the same face id; and queues a local -3 message when a
     * female set came with it.
     */
    public static final void onAvatarLoaded(int faceId, Bundle maleBundle, Bundle femaleBundle) {
        if (playerHero != null) {
            playerHero.reloadAnimate();
        } else {
            Bridge bridge = getScriptBridge();
            synchronized (bridge) {
                bridge.invokeExport("Player_Change_Face2", new int[] { faceId });
            }
        }
        int size = activeUnits.size();
        for (int i = 0; i < size; i++) {
            NetPlayerSprite unit;
            if ((unit = (NetPlayerSprite) activeUnits.elementAt(i)).avatarIndex == faceId) {
                unit.refreshAnimation();
            }
        }
        if (femaleBundle != null) {
            Packet packet;
            (packet = new Packet((byte) -3)).finish();
            GameUi.messages.addElement(packet);
        }
    }

    /**
     * Passes the loaded image to the battle script as a bridge object handle; nothing happens
     * outside battle.
     */
    public static final void updateBattleImage(short resource, ImageFrames image) {
        if (battleBridge != null) {
            synchronized (battleBridge) {
                battleBridge.invokeExport("Battle_UpdateImage", new int[] { resource, Bridge.storeObject(image) });
            }
        }
    }

    /**
     * Passes the task name to the script's mission message list as a bridge object handle.
     */
    public static final void addMissionMessage(String msg) {
        Bridge bridge = getScriptBridge();
        synchronized (bridge) {
            bridge.invokeExport("addMissionMsgs", new int[] { Bridge.storeObject(msg) });
        }
    }
}
