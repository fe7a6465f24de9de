/*
 * Runs one blocking job at a time on a background thread and reports the outcome through its state
 * and an optional Bridge callback. obtain reuses the single pooled thread or creates a new one,
 * and init stores the job. Callers then attach extra inputs such as a POST body, headers or name
 * and type arrays before wake sets RUNNING and either starts or notifies the thread. After a job
 * the run loop idles in ten-second waits; recycle returns the thread to the one-slot pool, and a
 * thread that is neither pooled nor active ends after its next wait.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Executes blocking work off the game thread and reports completion state.
 */
public final class TaskThread extends Thread {
    public static final byte LOAD_IMAGE = 1;
    public static final byte LOAD_ANIM = 2;
    public static final byte LOAD_DATA = 3;
    public static final byte SYNC_STATE = 4;
    public static final byte FETCH_HTTP = 5;
    public static final byte OPEN_URL = 6;
    public static final byte SEND_SMS = 7;
    public static final byte SHOW_PLAYER_DATA = 8;
    public static final byte LOAD_GROUP = 9;
    public static final byte FETCH_RAW = 10;

    /**
     * Task states. FAILED is also the value a newly built thread holds until wake; PREPARING marks
     * a thread taken from the pool that must keep waiting for its next job.
     */
    private static final byte FAILED = 0;
    private static final byte RUNNING = 1;
    private static final byte SUCCEEDED = 2;
    private static final byte PREPARING = 3;

    /**
     * Single-slot pool guarded by the class lock: obtain is static synchronized and recycle locks
     * getClass(), which is the same Class object because TaskThread is final.
     */
    private static TaskThread pool;

    private byte type;
    private String argument;
    public Bridge callback;
    public int state;
    public Object result;
    public byte[] postBody;
    public Hashtable headers;
    public Object paramNames;
    public Object paramTypes;

    public static final synchronized TaskThread obtain(byte type, String argument, Bridge callback) {
        TaskThread task;
        if (pool != null) {
            // PREPARING is set before the slot is cleared, so the idle thread's exit check, which
            // would pass once it is no longer the pool, sees a live state and keeps looping until
            // wake.
            pool.state = PREPARING;
            task = pool;
            pool = null;
        } else {
            task = new TaskThread();
        }

        task.init(type, argument, callback);
        return task;
    }

    public final void init(byte type, String argument, Bridge callback) {
        this.type = type;
        this.argument = argument;
        this.callback = callback;
        result = null;
        postBody = null;
        headers = null;
        paramNames = null;
    }

    public final void wake() {
        state = RUNNING;
        // An idle thread is parked in wait(), so notify wakes it at once; start is used only for a
        // thread that has never run, since a Thread can be started once.
        if (isAlive()) {
            synchronized (this) {
                notify();
            }
            return;
        }
        start();
    }

    public final void run() {
        while (true) {
            // While PREPARING, the thread polls every second and skips the exit check, waiting for
            // wake to switch it to RUNNING.
            if (state == PREPARING) {
                try {
                    synchronized (this) {
                        wait(1000L);
                    }
                } catch (Exception e) {
                }
                continue;
            }

            try {
                sleep(10L);
            } catch (Exception e) {
            }

            if (state == RUNNING) {
                execute();
            }

            try {
                synchronized (this) {
                    wait(10000L);
                }
            } catch (Exception e) {
            }

            // Exits only when it is neither running nor preparing and has not been recycled into
            // the pool; a pooled thread keeps cycling through these waits.
            if (state != RUNNING && state != PREPARING && this != pool) {
                return;
            }
        }
    }

    /**
     * Loads one resource by source type: an image sheet, an animation bundle from the sync
     * manager, or a DataInputStream over bytes held in Game.resourceMap; any other source yields
     * null. Used directly for single loads and once per entry by LOAD_GROUP.
     */
    public final Object fetch(byte source, String name) throws Exception {
        switch (source) {
            case LOAD_IMAGE:
                return ImageFrames.loadFromName(name);
            case LOAD_ANIM:
                return Game.syncManager.getBundle(name);
            case LOAD_DATA:
                byte[] bytes = (byte[]) Game.resourceMap.get(name);
                ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
                return new DataInputStream(stream);
            default:
                return null;
        }
    }

    /**
     * Any Throwable from a job, including runtime errors from bad arguments, becomes FAILED. The
     * state is written before the callback runs on this worker thread, which receives 1 for
     * success and 0 otherwise.
     */
    public final void execute() {
        try {
            switch (type) {
                case LOAD_IMAGE:
                case LOAD_ANIM:
                case LOAD_DATA:
                    result = fetch(type, argument);
                    break;
                case SYNC_STATE:
                    // The flag is cleared again whether applyServerState succeeds or throws.
                    Game.deferPreloads = true;
                    try {
                        applyServerState();
                    } finally {
                        Game.deferPreloads = false;
                    }
                    break;
                case SHOW_PLAYER_DATA:
                    GameUi.onPlayerData((Packet) paramNames);
                    paramNames = null;
                    break;
                case FETCH_HTTP:
                    HttpConnection connection = null;
                    try {
                        // A leading "p" is stripped and selects the true flag of
                        // Packet.openConnection: "pabc" opens "abc" with true, while "abc" is
                        // opened unchanged with false.
                        if (argument.startsWith("p")) {
                            connection = Packet.openConnection(argument.substring(1), true);
                        } else {
                            connection = Packet.openConnection(argument, false);
                        }

                        if (postBody != null) {
                            connection.setRequestMethod("POST");
                        } else {
                            connection.setRequestMethod("GET");
                        }

                        // The method and request properties are set before the output stream is
                        // opened, because an HttpConnection leaves its setup state once the body
                        // is being written.
                        if (headers != null) {
                            Enumeration enumeration = headers.keys();
                            while (enumeration.hasMoreElements()) {
                                String key = (String) enumeration.nextElement();
                                connection.setRequestProperty(key, (String) headers.get(key));
                            }
                        }

                        if (postBody != null) {
                            OutputStream outputStream = connection.openOutputStream();
                            outputStream.write(postBody);
                            outputStream.close();
                        }

                        int statusCode = connection.getResponseCode();
                        // Any status outside 200-299, such as 404, throws so the job ends FAILED
                        // with result still null from init.
                        if (statusCode < 200 || statusCode >= 300) {
                            throw new IOException();
                        }

                        DataInputStream inputStream = connection.openDataInputStream();
                        result = ByteUtils.readAll(inputStream);
                        inputStream.close();
                    } finally {
                        if (connection != null) {
                            try {
                                connection.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                    break;
                case SEND_SMS:
                    // The argument carries the number and the message split at the first newline,
                    // so "5550\nhi" sends "hi" to 5550; without a newline indexOf gives -1,
                    // substring throws and the task fails.
                    int separator = argument.indexOf('\n');
                    String number = argument.substring(0, separator);
                    String text = argument.substring(separator + 1);
                    MessageConnection messageConnection = (MessageConnection) Connector.open("sms://" + number);
                    try {
                        TextMessage textMessage = (TextMessage) messageConnection.newMessage("text");
                        textMessage.setPayloadText(text);
                        messageConnection.send(textMessage);
                    } finally {
                        try {
                            messageConnection.close();
                        } catch (IOException e) {
                        }
                    }
                    break;
                case OPEN_URL:
                    GameUi.openConnection(argument);
                    break;
                case LOAD_GROUP:
                    // paramNames and paramTypes are parallel arrays: entry i is fetched with
                    // source types[i], results keep that order, and one failing entry fails the
                    // whole group.
                    String[] names = (String[]) paramNames;
                    byte[] types = (byte[]) paramTypes;
                    Object[] loaded = new Object[names.length];
                    for (int i = 0; i < names.length; i++) {
                        loaded[i] = fetch(types[i], names[i]);
                    }
                    result = loaded;
                    break;
                case FETCH_RAW:
                    StreamConnection streamConnection = null;
                    try {
                        streamConnection = (StreamConnection) Connector.open(argument, Connector.READ_WRITE, true);
                        DataInputStream inputStream = streamConnection.openDataInputStream();
                        result = ByteUtils.readAll(inputStream);
                        inputStream.close();
                    } finally {
                        if (streamConnection != null) {
                            try {
                                streamConnection.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                    break;
            }
            state = SUCCEEDED;
        } catch (Throwable e) {
            state = FAILED;
        }

        if (callback != null) {
            callback.resume(state == SUCCEEDED ? 1 : 0);
        }
    }

    private void applyServerState() throws IOException {
        String[] fields = GameUi.splitFields(5, argument);
        // A field that is not a valid short throws NumberFormatException, which execute turns into
        // FAILED after its finally block clears deferPreloads.
        short mapId = Short.parseShort(fields[0]);
        short posX = Short.parseShort(fields[1]);
        short posY = Short.parseShort(fields[2]);
        boolean fullReload = "1".equals(fields[3]);
        boolean instantMove = "1".equals(fields[4]);
        // Bits 4-15 of the map id form the group index, and the non-instant branch also takes the
        // low four bits as mapServer; for example, mapId 0x123 gives index 0x12 and server 3.
        short mapIndex = (short) ((mapId >> 4) & 0xFFF);

        // Both branches load the map and move the player's team entry to the current map at the
        // hero's position if it is elsewhere. The instant branch moves the whole team instead when
        // teamDisbanded is set, while the other branch also refreshes screens and marks GameUi
        // busy.
        if (instantMove) {
            Game.changeMapData(mapId, posX, posY, fullReload);
            Game.mapGroupId = mapIndex;
            Game.currentMapId = mapId;
            NetPlayerSprite member;
            if (Game.teamDisbanded) {
                Game.moveAllTeamMembers(Game.currentMapId, Game.playerHero.posX, Game.playerHero.posY);
            } else if (Game.teamMode && (member = Game.findTeamMember(Game.playerHero.playerId)) != null
                    && member.mapId != Game.currentMapId) {
                Game.moveTeamMember(member, Game.currentMapId, Game.playerHero.posX, Game.playerHero.posY);
            }
        } else {
            Game.mapServer = (byte) (mapId & 15);
            Game.currentMapId = mapId;
            Game.changeMapData(mapId, posX, posY, fullReload);
            Game.mapGroupId = mapIndex;
            NetPlayerSprite member;
            if (Game.teamMode && (member = Game.findTeamMember(Game.playerHero.playerId)) != null
                    && member.mapId != Game.currentMapId) {
                Game.moveTeamMember(member, Game.currentMapId, Game.playerHero.posX, Game.playerHero.posY);
            }
            ScreenLoader.updateScreens();
            GameUi.busy = true;
        }
    }

    /**
     * References are dropped first; the thread becomes the pool only if the slot is empty and its
     * run loop has not yet ended, otherwise that loop ends after the next idle wait.
     */
    public final void recycle() {
        argument = null;
        callback = null;
        result = null;
        postBody = null;
        headers = null;
        synchronized (getClass()) {
            if (pool == null && isAlive()) {
                pool = this;
            }
        }
    }
}
