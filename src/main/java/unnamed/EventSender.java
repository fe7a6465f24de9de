/*
 * Turns game events into calls on the script bridge: methods gather values from Game and their
 * arguments, turn objects into int handles with Bridge.storeObject, and call a named export with
 * an int array while holding the bridge's lock. Most of them first set the player hero's state to
 * 0; getEventBlockType reads a byte result back instead of sending one.
 */
package unnamed;

public final class EventSender {

    public static final void sendResourceConfirm(int pointIndex) {
        // The point's int array and its shop box go to the script as two object handles, not as
        // values.
        int[] point = Game.resourcePoints[pointIndex];
        int[] box = Game.getShopBox(pointIndex);
        Bridge bridge = Game.getScriptBridge();
        synchronized (bridge) {
            bridge.invokeExport("createResourceConfirmEvent", new int[]{Bridge.storeObject(point), Bridge.storeObject(box)});
        }
    }

    public static final void sendDieConfirm(int killerEntityId, int sourceId, int sourceEntityId, int eventId, String eatAnimFile) {

        // The hero is reset to state 0 and its path cleared before the death event is sent.
        Game.playerHero.setState((byte) 0);
        Game.playerHero.path = null;

        Bridge bridge = Game.getScriptBridge();
        synchronized (bridge) {
            bridge.invokeExport("createDieConfirmEvent", new int[]{killerEntityId, sourceId, sourceEntityId, eventId,
                    Bridge.storeObject(eatAnimFile)});
        }

    }

    public static final void sendNpcConfirm(NpcSprite npc, String chatMessage) {
        int[] hitBox = Game.getNpcHitBox(npc);
        // A set npc label replaces the given chat message.
        if (npc.label != null) {
            chatMessage = npc.label;
        }
        Bridge bridge = Game.getScriptBridge();
        synchronized (bridge) {
            bridge.invokeExport("createNPCConfirmEvent", new int[]{npc.facing, npc.npcId, Bridge.storeObject(chatMessage),
                    Bridge.storeObject(hitBox), Bridge.storeObject(npc.frames)});
        }
    }

    public static final void sendTaskConfirm(short taskId) {
        Game.playerHero.setState((byte) 0);
        Bridge bridge = Game.getScriptBridge();
        synchronized (bridge) {
            bridge.invokeExport("createTaskConfirmEvent", new int[]{taskId});
        }
    }

    public static final void sendChat(int npcId, String chatMessage, int placeId) {
        Game.playerHero.setState((byte) 0);

        ImageFrames portrait = null;
        int[] hitBox = null;

        // npcId 0, or an id that findNpc cannot resolve, sends the message unchanged with a null
        // portrait and hit box; otherwise the text gets a "name : " line in front, and the hit box
        // is sent only when placeId is 0.
        if (npcId != 0) {
            NpcSprite npc = Game.findNpc(npcId);
            if (npc != null) {
                portrait = npc.frames;
                String name = npc.getName();

                chatMessage = name + " : \n" + chatMessage;
                if (placeId == 0) {
                    hitBox = Game.getNpcHitBox(npc);
                }
            }
        }

        Bridge bridge = Game.getScriptBridge();
        synchronized (bridge) {
            bridge.invokeExport("createChatEvent", new int[]{Bridge.storeObject(chatMessage), Bridge.storeObject(portrait),
                    Bridge.storeObject(hitBox)});
        }
    }

    public static final void sendGotoMap(short mapId, short tileX, short tileY,
                                         boolean animate) {
        Bridge bridge = Game.getScriptBridge();
        synchronized (bridge) {
            // The boolean travels as 1 or 0 since the export takes only ints.
            bridge.invokeExport("createGotoMapEvent", new int[]{mapId, tileX, tileY, animate ? 1 : 0});
        }
    }

    public static final void sendMessage(String text, byte type) {
        Game.playerHero.setState((byte) 0);
        Bridge bridge = Game.getScriptBridge();
        synchronized (bridge) {
            bridge.invokeExport("createMessageEvent", new int[]{Bridge.storeObject(text), type});
        }
    }

    public static final void sendQuestion(String questionText, int mode) {
        Game.playerHero.setState((byte) 0);
        Bridge bridge = Game.getScriptBridge();
        synchronized (bridge) {
            // The third argument is always 1.
            bridge.invokeExport("createQuestionEvent", new int[]{Bridge.storeObject(questionText), mode, 1});
        }
    }

    public static final byte getEventBlockType() {
        // Returns 0 while Game.scriptBridge is still null, without calling getScriptBridge.
        if (Game.scriptBridge == null) {
            return 0;
        }
        Bridge bridge = Game.getScriptBridge();
        synchronized (bridge) {
            return (byte) bridge.invokeExport("getEventBlockType", new int[]{});
        }
    }

}
