package unnamed;

public final class EventSender {

    /**
     * Sends the map's resource table and current amounts through the bridge.
     */
    public static final void sendResourceConfirm(int mapId) {
        int[] a0 = Game.resourceTable[mapId];
        int[] a1 = Game.getResourceAmounts(mapId);
        Bridge bridge = Game.getBridge();
        synchronized (bridge) {
            bridge.invoke("createResourceConfirmEvent", new int[]{Bridge.wrap(a0), Bridge.wrap(a1)});
        }
    }

    public static final void sendDieConfirm(int killerEntityId, int sourceId, int sourceEntityId, int eventId, String eatAnimFile) {

        // The player is stopped and its path cleared before the event is created.
        Game.player.setAction((byte) 0, true);
        Game.player.path = null;

        Bridge bridge = Game.getBridge();
        synchronized (bridge) {
            bridge.invoke("createDieConfirmEvent", new int[]{killerEntityId, sourceId, sourceEntityId, eventId,
                    Bridge.wrap(eatAnimFile)});
        }

    }

    public static final void sendNpcConfirm(NpcSprite npc, String chatMessage) {
        int[] art = Game.getNpcArgs(npc);
        // An NPC's own label replaces the given message.
        if (npc.label != null) {
            chatMessage = npc.label;
        }
        Bridge bridge = Game.getBridge();
        synchronized (bridge) {
            bridge.invoke("createNPCConfirmEvent", new int[]{npc.facing, npc.effectId, Bridge.wrap(chatMessage),
                    Bridge.wrap(art), Bridge.wrap(npc.portrait)});
        }
    }

    public static final void sendTaskConfirm(short taskId) {
        Game.player.setAnimSet((byte) 0);
        Bridge bridge = Game.getBridge();
        synchronized (bridge) {
            bridge.invoke("createTaskConfirmEvent", new int[]{taskId});
        }
    }

    public static final void sendChat(int npcId, String chatMessage, int placeId) {
        Game.player.setAnimSet((byte) 0);

        ImageFrames portrait = null;
        int[] a1 = null;

        // With a known NPC the message is prefixed with its name and portrait; NPC arguments are
        // added only when placeId is 0.
        if (npcId != 0) {
            NpcSprite npc = Game.findNpc(npcId);
            if (npc != null) {
                portrait = npc.portrait;
                String name = npc.getName();

                chatMessage = name + " : \n" + chatMessage;
                if (placeId == 0) {
                    a1 = Game.getNpcArgs(npc);
                }
            }
        }

        Bridge bridge = Game.getBridge();
        synchronized (bridge) {
            bridge.invoke("createChatEvent", new int[]{Bridge.wrap(chatMessage), Bridge.wrap(portrait),
                    Bridge.wrap(a1)});
        }
    }

    public static final void sendGotoMap(short mapId, short tileX, short tileY,
                                         boolean animate) {
        Bridge bridge = Game.getBridge();
        synchronized (bridge) {
            bridge.invoke("createGotoMapEvent", new int[]{mapId, tileX, tileY, animate ? 1 : 0});
        }
    }

    public static final void sendMessage(String text, byte type) {
        Game.player.setAnimSet((byte) 0);
        Bridge bridge = Game.getBridge();
        synchronized (bridge) {
            bridge.invoke("createMessageEvent", new int[]{Bridge.wrap(text), type});
        }
    }

    public static final void sendQuestion(String questionText, int mode) {
        Game.player.setAnimSet((byte) 0);
        Bridge bridge = Game.getBridge();
        synchronized (bridge) {
            bridge.invoke("createQuestionEvent", new int[]{Bridge.wrap(questionText), mode, 1});
        }
    }

    public static final byte getEventBlockType() {
        // 0 when no event is pending, without calling the bridge.
        if (Game.pendingEvent == null) {
            return 0;
        }
        Bridge bridge = Game.getBridge();
        synchronized (bridge) {
            return (byte) bridge.invoke("getEventBlockType", new int[]{});
        }
    }

}
