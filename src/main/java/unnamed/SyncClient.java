/*
 * Carries game packets over plain HTTP requests. The constructor checks the URL with a GET and
 * throws IOException unless it answers 200, and start runs the loop on its own thread. Every 500
 * ms the loop POSTs all queued packets, or a type 90 poll at most every 3 seconds when none are
 * queued. It then reads framed responses until the stream ends and dispatches each packet. The
 * first response's id becomes the session id sent in later frames. A type 91 packet from the
 * server ends the loop, and stop queues a type 91 so the loop can end after sending it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

// HTTP packet connection with periodic polling
public final class SyncClient extends Connection implements Runnable {
    public final byte[] magic = {85, 87, 65, 80, 49};
    /**
     * -1 means no session yet; readResponse adopts the first id the server returns.
     */
    public int sessionId = -1;
    public String url = null;
    private boolean stopping = false;
    private boolean closeSent = false;
    private long lastPollTime = System.currentTimeMillis();

    public SyncClient(String url) throws IOException {
        this.url = url;
        this.sendQueue = new Vector();
        this.receivedQueue.clear();

        HttpConnection hc = Packet.openConnection(url, Packet.useProxy());
        try {
            hc.setRequestMethod("GET");
            if (hc.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException();
            }
        } finally {
            hc.close();
        }
    }

    public final void start() {
        new Thread(this).start();
    }

    public final void stop() {
        this.stopping = true;
        // Queues a type 91 packet; once it is written, closeSent lets run exit after a failed
        // round.
        this.send(new Packet((byte) 91));
    }

    /**
     * Frames one packet per call. The checksum restarts for each packet and accumulates every
     * header field and the payload in write order, and its low byte is written last. The length is
     * 5 + payload + 9 + 5, so a 10-byte payload gives 29.
     */
    private void writeRequest(Packet packet, DataOutputStream out) throws Exception {
        packet.finish();
        int totalLen = 5 + packet.data.length + 9 + 5;
        this.checksum = 0;
        out.write(magic);
        this.checksumBytes(magic);
        out.writeInt(sessionId);
        this.checksumInt(sessionId);
        out.writeInt(packet.requestTag);
        this.checksumInt(packet.requestTag);
        out.writeInt(totalLen);
        this.checksumInt(totalLen);
        // Written where readResponse reads the packet count, so each request frame declares
        // exactly one packet.
        out.writeShort(1);
        this.checksumShort((short) 1);
        out.write(packet.data);
        this.checksumBytes(packet.data);
        out.write(this.checksum);

        if (packet.type == 91) {
            this.closeSent = true;
        }
    }

    /**
     * Mirrors writeRequest's layout: it skips the magic and length fields, gives every packet the
     * frame's tag, and skips the trailing byte unread.
     */
    private Packet[] readResponse(DataInputStream in) throws Exception {
        in.skipBytes(5);
        int id = in.readInt();
        if (sessionId == -1) {
            sessionId = id;
        }

        int tag = in.readInt();
        in.skip(4L);
        int count = in.readShort();
        Packet[] packets = new Packet[count];

        for (int i = 0; i < count; ++i) {
            packets[i] = new Packet(in);
            packets[i].requestTag = tag;
        }

        in.skip(1L);
        return packets;
    }

    // 0.5초마다 대기열을 전송하고, 보낼 것이 없으면 3초마다 폴링 패킷을 보낸다
    public final void run() {
        // failed stays false until a POST body has been started. On shutdown the finally block
        // exits when no body was started or once the close packet has gone out.
        while (true) {
            HttpConnection hc = null;
            DataInputStream in = null;
            DataOutputStream out = null;
            boolean failed = false;

            try {
                Thread.sleep(500L);
                if (this.sendQueue.size() == 0 && System.currentTimeMillis() - this.lastPollTime < 3000L) {
                    continue;
                }

                this.lastPollTime = System.currentTimeMillis();
                failed = false;
                hc = Packet.openConnection(this.url, Packet.useProxy());
                hc.setRequestMethod("POST");
                failed = true;
                out = new DataOutputStream(hc.openOutputStream());

                Packet[] outgoing;
                // The queue is copied and emptied under its own lock in one step, so a packet is
                // either in this batch or left for the next.
                synchronized (this.sendQueue) {
                    if (this.sendQueue.size() == 0) {
                        Packet pollPacket = new Packet((byte) 90);
                        pollPacket.writeInt(0);
                        this.send(pollPacket);
                    }

                    outgoing = new Packet[this.sendQueue.size()];
                    this.sendQueue.copyInto(outgoing);
                    this.sendQueue.setSize(0);
                }

                for (int i = 0; i < outgoing.length; ++i) {
                    this.writeRequest(outgoing[i], out);
                }

                // The output is closed before asking for the response code so the request body is
                // complete.
                out.close();
                out = null;
                if (hc.getResponseCode() != HttpConnection.HTTP_OK) {
                    throw new IOException();
                }

                in = new DataInputStream(hc.openInputStream());

                try {
                    while (true) {
                        Packet[] incoming = this.readResponse(in);

                        for (int i = 0; i < incoming.length; ++i) {
                            // Errors from a single packet are swallowed so the rest of the batch
                            // still dispatches; the outer catch ends the read loop when
                            // readResponse hits the stream end.
                            try {
                                if (incoming[i].type == 91) {
                                    GameUi.closeConnection();
                                    this.onDisconnected();
                                    return;
                                }

                                this.dispatch(incoming[i]);
                            } catch (Exception e) {
                            }
                        }
                    }
                } catch (Exception e) {
                    // 응답 스트림 끝
                }
            } catch (Throwable t) {
                // An IOException outside shutdown counts as a lost connection and ends the thread.
                // Other errors, or any error while stopping, fall through, and the loop tries
                // again.
                if (t instanceof IOException && !this.stopping) {
                    try {
                        GameUi.closeConnection();
                        this.onDisconnected();
                        return;
                    } catch (Exception e) {
                    }
                }
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }

                    if (in != null) {
                        in.close();
                    }

                    if (hc != null) {
                        hc.close();
                    }

                    if (this.stopping && (!failed || this.closeSent)) {
                        return;
                    }
                } catch (Throwable e) {
                }
            }
        }
    }
}
