package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A link to the game server (socket or HTTP). Outgoing packets wait in sendQueue; received ones wait
 * in receivedQueue until the game thread hands them to GameUi on its next tick.
 */
public abstract class Connection {
    protected Vector sendQueue;
    // received packets keyed by arrival order 0..n-1
    protected Hashtable receivedQueue = new Hashtable();
    // running checksum of the frame being written; its low byte closes the frame
    protected int checksum;
    protected int requestTag;

    public abstract void start();

    public abstract void stop();

    /**
     * Queues a packet and stamps it with a fresh request tag, which the server echoes in its reply.
     */
    public final void send(Packet packet) {
        packet.finish();
        synchronized (sendQueue) {
            packet.requestTag = ++requestTag;
            sendQueue.addElement(packet);
        }
    }

    public final void checksumBytes(byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            checksum ^= bytes[i];
        }
    }

    public final void checksumInt(int value) {
        checksum ^= (value >> 24) ^ (value >> 16) ^ (value >> 8) ^ value;
    }

    public final void checksumShort(short value) {
        checksum ^= (value >> 8) ^ value;
    }

    // called on the network thread for each received packet
    public final void dispatch(Packet packet) {
        synchronized (receivedQueue) {
            receivedQueue.put(new Integer(receivedQueue.size()), packet);
        }
    }

    // called on the game thread each frame, before GameUi.dispatchMessages
    public final void tick() {
        synchronized (receivedQueue) {
            for (int i = 0; i < receivedQueue.size(); i++) {
                GameUi.addMessage((Packet) receivedQueue.get(new Integer(i)));
            }
            receivedQueue.clear();
        }
    }

    // after the link failed and GameUi dropped it: nothing queued is sent any more
    public final void onDisconnected() {
        sendQueue.removeAllElements();
        receivedQueue.clear();
    }
}
