/*
 * Holds the client's shared drawing helpers and network state as static fields, with one active
 * connection and one queue of incoming Packets. Connections and scene changes add packets to
 * messages. dispatchMessages drains that queue, offering each packet to ScreenLoader first and
 * falling back to handlePacket. handlePacket updates Game's team, battle, ping and clock state and
 * calls script exports through Bridge. enterScene tears down the connection, screens and bridges
 * before queuing the next scene's packet, and switchingScene is true only while that teardown
 * runs.
 */
package unnamed;

import com.tordetix.fit.iTimesMIDlet;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text drawing, connection handling and packet dispatch helpers.
 */
public final class GameUi {
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Line height of the shared font; lineSpacing adds 4 pixels of gap between lines.
     */
    public static final int fontHeight = font.getHeight();
    public static final int lineSpacing = fontHeight + 4;
    /**
     * Width of one wide character in the shared font, usable as the per-character width for such
     * text.
     */
    public static final int wideCharWidth = font.charWidth('\u767d');
    /**
     * Queue of Packet objects, filled by addMessage, closeConnection and enterScene and emptied by
     * dispatchMessages.
     */
    public static Vector messages = new Vector();
    public static boolean busy = false;
    public static String loginName = "";
    /**
     * At most one connection is live; openConnection and closeConnection are the only places that
     * replace it.
     */
    public static Connection activeConnection = null;
    /**
     * Last clock value from a type 90 packet; serverTimeBase is the local millisecond clock taken
     * when it arrived.
     */
    public static int serverTime = 0;
    public static long serverTimeBase = System.currentTimeMillis();
    /**
     * True only inside enterScene; the finally block there resets it even when a step throws.
     */
    public static boolean switchingScene = false;
    public static boolean mapLoaded = false;
    public static final String version;
    public static String blankText;
    public static final String platformPath;
    public static final int[] palette;

    /**
     * Cuts the first count '#'-terminated fields off text and drops whatever follows the last one
     * taken, so "a#b#c" with count 2 gives {"a", "b"}. With fewer than count delimiters, indexOf
     * returns -1 and substring throws.
     */
    public static final String[] splitFields(int count, String text) {
        String[] fields = new String[count];
        for (int index = 0; index < count; index++) {
            int delimiter = text.indexOf("#");
            fields[index] = text.substring(0, delimiter);
            text = text.substring(delimiter + 1);
        }
        return fields;
    }

    /**
     * Switches scene in a fixed order: optional blocked pause, close the connection, reset game
     * state, close screens, drop both bridges, then clear the queue. Clearing comes after
     * closeConnection, so the "#" packet it queued is discarded. Only the type -2 packet naming
     * the new scene is queued, and only when sceneName is not null.
     */
    public static final void enterScene(String sceneName, boolean showLoading) {
        switchingScene = true;
        try {
            if (showLoading) {
                Game.setSceneBlocked(true);
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException ignored) {
                }
            }
            busy = false;
            // Closing also clears activeConnection, so any sendPacket issued during the reset that
            // follows is skipped rather than sent.
            closeConnection();
            try {
                Thread.sleep(500L);
            } catch (InterruptedException ignored) {
            }
            Game.resetGame();
            ScreenLoader.closeScreensAbove(null, 0);
            Game.scriptBridge = null;
            Game.battleBridge = null;
            messages.removeAllElements();
            if (sceneName != null) {
                Packet packet = new Packet((byte) -2);
                try {
                    // If writing the name fails, the exception is swallowed and the packet is
                    // still finished and queued.
                    packet.writeString(sceneName);
                } catch (Exception ignored) {
                }
                packet.finish();
                messages.addElement(packet);
            }
        } finally {
            switchingScene = false;
            // Runs even on failure, so Game is always told that the switch has ended.
            Game.endSceneSwitch();
        }
    }

    static {
        String appVersion = iTimesMIDlet.instance.getAppProperty("MIDlet-Version");
        // Falls back to "4.4" when the MIDlet-Version property is absent.
        version = appVersion == null ? "4.4" : appVersion;
        blankText = "                    ".trim();
        // A missing platform property concatenates as "/null".
        platformPath = "/" + System.getProperty("microedition.platform");
        palette = new int[]{0, 13671471, 20060, 12570559, 9083018, 12245403, 12570559, 9083018, 12245403};
    }

    public static final void drawButton(Graphics graphics, int x, int y, int width, int height, String text, boolean highlighted) {
        // Forces full alpha onto palette entry 7 for the panel fill.
        UiAssets.drawDefaultPanel(graphics, x, y, width, height, 0xff000000 | palette[7]);
        // Text is inset 5 pixels (3 + 2) from the panel's top-left corner.
        drawTextHighlight(graphics, text, x + 3 + 2, y + 3 + 2, highlighted);
    }

    /**
     * Any existing connection is closed first, which queues its "#" end packet before the new one
     * starts. URLs starting with "socket" get a ServerConnection and all others a SyncClient.
     */
    public static final void openConnection(String url) throws Exception {
        closeConnection();
        Connection connection = null;
        try {
            if (url.startsWith("socket")) {
                connection = new ServerConnection(url);
            } else {
                connection = new SyncClient(url);
            }
            activeConnection = connection;
            connection = null;
            activeConnection.start();
        } finally {
            if (connection != null) {
                connection.stop();
            }
        }
    }

    /**
     * activeConnection is cleared before stop() runs, so a nested call made while stopping finds
     * nothing to close. The queued type -2 packet carrying "#" tells the message loop that the
     * link ended; if writing it throws an IOException, nothing is queued.
     */
    public static final void closeConnection() {
        if (activeConnection != null) {
            Connection connection = activeConnection;
            activeConnection = null;
            connection.stop();
            try {
                Packet packet = new Packet((byte) -2);
                packet.writeString("#");
                packet.finish();
                messages.addElement(packet);
            } catch (IOException ignored) {
            }
        }
    }

    public static final void addMessage(Packet packet) {
        messages.addElement(packet);
    }

    /**
     * With no connection the packet is dropped, but its requestTag is still returned, so callers
     * get a tag either way.
     */
    public static final int sendPacket(Packet packet) {
        if (activeConnection != null) {
            activeConnection.send(packet);
        }
        return packet.requestTag;
    }

    /**
     * Takes a snapshot and clears the queue before handling, so packets that handlers queue during
     * this pass are handled on the next call. Each packet is rewound before ScreenLoader sees it
     * and again before the fallback, so both readers start at the payload start. A screen that
     * sets handled keeps the packet away from handlePacket.
     */
    public static final void dispatchMessages() {
        Packet[] packets = new Packet[messages.size()];
        messages.copyInto(packets);
        messages.removeAllElements();
        for (int index = 0; index < packets.length; index++) {
            Packet packet = packets[index];
            packet.rewind();
            Game.netPacket = packet;
            try {
                ScreenLoader.dispatchEvent(packet);
                if (!packet.handled) {
                    packet.rewind();
                    handlePacket(packet);
                }
            } finally {
                // Cleared in finally so Game.netPacket never points at a packet whose handler
                // threw.
                Game.netPacket = null;
            }
        }
    }

    /**
     * Reads the login player record in strict wire order; each bare readInt discards a field, and
     * reordering any read would shift every later one. The game_main screen is opened only when no
     * script bridge exists yet, so repeated calls reuse it.
     */
    public static final void onPlayerData(Packet packet) {
        mapLoaded = false;
        if (Game.scriptBridge == null) {
            ScreenLoader.openScreen("game_main", true);
            Game.scriptBridge = ScreenLoader.findScreen("game_main").interpreter;
        }
        UiAssets.loadMenu();
        int localId = packet.readInt();
        String mapName = packet.readString();
        packet.readInt();
        int nextMapId = packet.readShort();
        int nextX = packet.readShort();
        int nextY = packet.readShort();
        // The player is created at the next position before the script export runs, so the script
        // sees an existing player.
        Game.createPlayer(nextX, nextY);
        byte[] playerImage = packet.readBytes();
        packet.readInt();
        packet.readInt();
        byte[] petImage = packet.readBytes();
        Bridge bridge = Game.getScriptBridge();
        synchronized (bridge) {
            // Strings and byte arrays go to the script as handles from Bridge.storeObject, under
            // the bridge's lock.
            bridge.invokeExport("readPlayer", new int[]{Bridge.storeObject(mapName), Bridge.storeObject(playerImage), Bridge.storeObject(petImage)});
        }
        Game.playerHero.resetState();
        Game.playerHero.playerId = localId;
        loginName = packet.readString();
        byte camp = packet.readByte();
        synchronized (bridge) {
            bridge.invokeExport("readPlayerCamp", new int[]{camp});
        }
        VariableStore.putInt("NextMapID", nextMapId);
        VariableStore.putInt("NextX", nextX);
        VariableStore.putInt("NextY", nextY);
        // The next map and position are saved for later use, with IsMapXY set to 0.
        VariableStore.putInt("IsMapXY", 0);
    }

    /**
     * Dispatches on packet type; unlisted types are ignored without error.
     */
    public static final void handlePacket(Packet packet) {
        switch (packet.type) {
            case -86:
                TextUtils.readAndDispatch(packet);
                break;
            case -79: {
                byte[] packetData = packet.readBytes();
                // The payload is a big-endian millisecond timestamp, and the time since it maps to
                // a level: under 1000 ms gives 0 and 1500 ms gives 1. A delay of 4000 ms or more
                // gives 3.
                long elapsed = System.currentTimeMillis() - Packet.readBigEndian(packetData, 0, packetData.length);
                if (elapsed < 1000L) {
                    Game.pingLevel = 0;
                } else if (elapsed < 2000L) {
                    Game.pingLevel = 1;
                } else if (elapsed < 4000L) {
                    Game.pingLevel = 2;
                } else {
                    Game.pingLevel = 3;
                }
                break;
            }
            case 8:
                VariableStore.putObject("LoginPlayerData", packet);
                ScreenLoader.openScreen("ui_loading", true);
                break;
            case 10: {
                byte result;
                // Only result 0 acts. It marks the client busy, resets the session and sends type
                // 44 with reason byte 2, the value the type 44 case treats as a member leaving. It
                // then clears team state and ends any running battle, ignoring failures from that
                // last step.
                if ((result = packet.readByte()) == 0) {
                    busy = true;
                    Game.resetSession();
                    Game.sendPacket((byte) 44, new Object[]{new Integer(Game.teamId), new Integer(0), new Byte((byte) 2)}, false);
                    Game.resetTeamState();
                    try {
                        if (Game.battleState >= 0) {
                            Game.onBattleEnd(false);
                        }
                    } catch (Exception ignored) {
                    }
                }
                break;
            }
            case 11:
            case 12:
            case 80:
                Game.handlePacket(packet);
                break;
            // New team with the local hero as leader: a hidden kind 1 member copied from the hero
            // is merged in. teamDisbanded is set true here, which makes the type 42 case skip the
            // hero's own entry.
            case 39: {
                Game.teamId = packet.readInt();
                Game.teamMode = true;
                Game.teamDisbanded = true;
                Game.teamFollowMode = 1;
                Game.teamLeaderId = Game.playerHero.playerId;
                NetPlayerSprite member = new NetPlayerSprite();
                member.ownerId = Game.teamLeaderId;
                member.hidden = true;
                member.kind = 1;
                member.mapId = Game.currentMapId;
                member.posX = Game.playerHero.posX;
                member.posY = Game.playerHero.posY;
                member.pet = Game.playerHero.pet;
                member.setName(Game.playerHero.getName());
                member.avatarIndex = Game.playerHero.avatarIndex;
                Game.addOrMergeTeamMember(member);
                break;
            }
            case 42: {
                Game.teamId = packet.readInt();
                // The first listed member becomes leader (kind 1) and the rest become kind 2. Flag
                // 0 shows a member; any other value hides it.
                byte count = packet.readByte();
                for (int index = 0; index < count; index++) {
                    int memberId = packet.readInt();
                    byte flag = packet.readByte();
                    String memberName = packet.readString();
                    NetPlayerSprite existing = Game.findTeamMember(memberId);
                    // The check follows findTeamMember but skips before any state changes, so the
                    // hero's own entry is ignored only while teamDisbanded is true.
                    if (memberId == Game.playerHero.playerId && Game.teamDisbanded) {
                        continue;
                    }
                    NetPlayerSprite member;
                    if (existing != null) {
                        member = existing;
                        existing.clearPath();
                    } else {
                        member = new NetPlayerSprite();
                        member.ownerId = memberId;
                        if (memberId == Game.playerHero.playerId) {
                            member.mapId = Game.currentMapId;
                            member.posX = Game.playerHero.posX;
                            member.posY = Game.playerHero.posY;
                            member.pet = Game.playerHero.pet;
                            member.avatarIndex = Game.playerHero.avatarIndex;
                        } else {
                            member.mapId = -1;
                            member.posX = 0;
                            member.posY = 0;
                            member.avatarIndex = 0;
                        }
                    }
                    if (index == 0) {
                        Game.teamLeaderId = memberId;
                        member.kind = 1;
                    } else {
                        member.kind = 2;
                    }
                    if (flag == 0) {
                        member.hidden = false;
                    } else {
                        member.hidden = true;
                    }
                    member.setName(memberName);
                    Game.addOrMergeTeamMember(member);
                    // Only newly made members other than the hero go into activeUnits, so a
                    // repeated list adds no duplicate.
                    if (existing == null && memberId != Game.playerHero.playerId) {
                        Game.activeUnits.addElement(member);
                    }
                }
                Game.reorderTeam();
                // A list that arrives without a prior type 39 turns team mode on with
                // teamDisbanded false and follow mode 0.
                if (!Game.teamMode) {
                    Game.teamMode = true;
                    Game.teamDisbanded = false;
                    Game.teamFollowMode = 0;
                }
                break;
            }
            case 44: {
                NetPlayerSprite member;
                packet.readInt();
                int target = packet.readInt();
                byte reason = packet.readByte();
                // Reason 2 means the target left. If it was the leader, the whole team is reset,
                // and the hero first walks to the leader's spot when both are on this map and
                // following. Otherwise only that member is removed.
                if (reason == 2) {
                    if ((member = Game.findTeamMember(target)) != null) {
                        String msg = "" + member.getName() + "\u5df2\u7ecf\u79bb\u5f00\u961f\u4f0d";
                        if (member.ownerId == Game.teamLeaderId) {
                            msg = msg + "\uff0c\u60a8\u7684\u961f\u4f0d\u5df2\u89e3\u6563";
                            if (member.mapId == Game.currentMapId && Game.teamFollowMode == 1) {
                                Game.playerHero.moveTo(member.posX, member.posY);
                            }
                            Game.resetTeamState();
                        } else {
                            Game.removeTeamMember(member.ownerId);
                        }
                        EventSender.sendMessage(msg, (byte) 0);
                    }
                } else if ((member = Game.findTeamMember(target)) != null) {
                    // Reason 1 hides the member and drops its path; any other reason except 2
                    // shows it. When the target is the hero, follow mode becomes 1 for reason 1
                    // and 0 otherwise.
                    if (reason == 1) {
                        member.hidden = true;
                        member.path = null;
                    } else {
                        member.hidden = false;
                    }
                    NetPlayerSprite leader;
                    if ((leader = Game.findTeamMember(Game.teamLeaderId)) != null && leader.mapId == Game.currentMapId && target == Game.playerHero.playerId) {
                        Game.playerHero.path = null;
                        Game.playerHero.moveTo(leader.posX, leader.posY);
                    }
                    if (target == Game.playerHero.playerId) {
                        if (reason == 1) {
                            Game.teamFollowMode = 1;
                        } else {
                            Game.teamFollowMode = 0;
                        }
                    }
                }
                Game.reorderTeam();
                break;
            }
            case 46:
                // Battle mode must be entered before the export runs so that Game.battleBridge is
                // in place for the lock and call.
                Game.enterBattleMode();
                synchronized (Game.battleBridge) {
                    Game.battleBridge.invokeExport("Battle_InitServer", new int[]{Bridge.storeObject(packet)});
                }
                break;
            case 48: {
                // A nonzero byte shows the message, leaves battle mode and hides the monster at
                // battleMonsterIndex; zero does nothing.
                byte enterBattle = packet.readByte();
                String msg = packet.readString();
                if (enterBattle != 0) {
                    EventSender.sendMessage(msg, (byte) 0);
                    Game.exitBattleMode();
                    Game.getMonster(Game.battleMonsterIndex).setVisible(false);
                }
                break;
            }
            case 61:
                if (Game.battleState >= 0) {
                    Game.onBattleEnd(false);
                }
                break;
            case 65:
                Game.enterBattleMode();
                synchronized (Game.battleBridge) {
                    Game.battleBridge.invokeExport("Battle_InitPK", new int[]{Bridge.storeObject(packet)});
                }
                // Set after the PK init export has run.
                Game.pkBattle = true;
                break;
            case 90:
                serverTime = packet.readInt();
                serverTimeBase = System.currentTimeMillis();
                break;
            case 108: {
                short monsterId = packet.readShort();
                packet.readShort();
                boolean approved = packet.readBoolean();
                // The approval flag is passed on as byte 1 or 0; the second short is read and
                // discarded.
                Game.instance.onBattleEndCallback(approved ? (byte) 1 : (byte) 0, monsterId, false);
                break;
            }
        }
    }

    public static final String getDeviceModel() {
        // Fixed model string, whatever device the code runs on.
        return "NokiaN73";
    }

    public static final String getChannel() {
        return "pkgem";
    }

    public static final void drawTextHighlight(Graphics graphics, String text, int x, int y, boolean highlighted) {
        // Yellow when highlighted, white otherwise.
        drawText(graphics, text, x, y, highlighted ? 0xffff00 : 0xffffff);
    }

    public static final void drawText(Graphics graphics, String text, int x, int y, int color) {
        drawTextShadow(graphics, text, x, y, Graphics.TOP | Graphics.LEFT, color);
    }

    /**
     * Draws a black copy offset by one pixel beneath the text unless the colour is very dark (blue
     * and green at most 80, red at most 10). For example, 0xffff00 gets a shadow and 0x000000 gets
     * none.
     */
    public static final void drawTextShadow(Graphics graphics, String text, int x, int y, int anchor, int color) {
        graphics.setFont(font);
        if ((color & 255) > 80 || ((color >> 8) & 255) > 80 || ((color >> 16) & 255) > 10) {
            graphics.setColor(0);
            graphics.drawString(text, x + 1, y + 1, anchor);
        }
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Does nothing for a null Graphics. The outline spans width + 1 by height + 1 pixels and the
     * fill sits inside it. The optional footer line is drawn button height plus 3 pixels above the
     * bottom edge.
     */
    public static final void drawPanel(Graphics graphics, int x, int y, int width, int height, boolean withFooter, int borderColor, int fillColor, int footerColor) {
        if (graphics == null) {
            return;
        }
        graphics.setColor(borderColor);
        graphics.drawRect(x, y, width, height);
        graphics.setColor(fillColor);
        graphics.fillRect(x + 1, y + 1, width - 1, height - 1);
        if (withFooter) {
            graphics.setColor(footerColor);
            graphics.drawLine(x + 1, y + height - UiAssets.getButtonHeight(0) - 3, x + width - 1, y + height - UiAssets.getButtonHeight(0) - 3);
        }
    }
}
