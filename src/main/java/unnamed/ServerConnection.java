/*
 * Runs a framed binary socket link with a game server on three threads. The public constructor
 * opens the stream and sends the login data; start() then runs the parent, which spawns a receiver
 * child and a sender child that share the parent's streams, queues and connected flag. The
 * receiver parses frames and hands each packet to dispatch, while the sender drains sendQueue one
 * packet per pass and sends a user-id heartbeat at most once a minute. stop() clears connected,
 * which ends both loops, and closes the streams.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class ServerConnection extends Connection implements Runnable {
    /**
     * Null on the connection that owns the streams; set on the two worker children.
     */
    private ServerConnection parent;
    /**
     * Worker role: 0 reads, 1 writes.
     */
    private byte role;
    public StreamConnection connection;
    public DataInputStream input;
    public DataOutputStream output;
    public boolean connected;
    private int seq;
    private Thread worker = null;
    private long lastHeartbeatTime;
    private boolean headerPending = true;
    public final byte[] magic;
    public ServerConnection receiver;
    public ServerConnection sender;

    public ServerConnection(String url) throws IOException {
        System.currentTimeMillis();
        System.currentTimeMillis();
        this.magic = new byte[]{85, 87, 65, 80, 49};
        this.headerPending = true;
        // A trailing '#' part is a hex token, cut from the url before the url is opened.
        int sep = url.indexOf("#");
        long token = 0L;
        if (sep != -1) {
            String s = url.substring(sep + 1);
            url = url.substring(0, sep);
            token = Long.parseLong(s, 16);
        }

        this.connection = (StreamConnection) Connector.open(url, Connector.READ_WRITE, true);
        try {
            this.input = this.connection.openDataInputStream();
            this.output = this.connection.openDataOutputStream();
            this.connected = true;
            sendQueue = new Vector();
            receivedQueue.clear();
            // A forced heartbeat goes out first, before the token.
            this.sendHeartbeat(true);
            if (token != 0L) {
                // Sends 48 bits of the token: the upper 32 as an int, then the low 16 as a short,
                // so 0x123456789ABC goes out as 0x12345678 and 0x9ABC.
                this.output.writeInt((int) (token >> 16));
                this.output.writeShort((int) token);
                this.output.flush();
            }
        } catch (IOException e) {
            // Any failure after opening closes what was opened before the error is passed on.
            this.stop();
            throw e;
        }

    }

    /**
     * Unforced calls return within 60 seconds of the last one. The time is stamped before the id
     * check, so an empty id still restarts the minute.
     */
    private void sendHeartbeat(boolean force) {
        long now = System.currentTimeMillis();
        if (!force && now - this.lastHeartbeatTime < 60000L) {
            return;
        }
        this.lastHeartbeatTime = now;

        String userID = VariableStore.getString("cmccUserID");
        if (userID.length() == 0) {
            return;
        }
        if (!force) {
            // Before an unforced heartbeat, pending output is flushed and the thread waits 200 ms;
            // errors there are ignored.
            try {
                this.output.flush();
                Thread.sleep(200L);
            } catch (Exception ignored) {
            }

        }
        // the id is sent as exactly 10 characters, cut or padded with spaces
        if (userID.length() > 10) {
            userID = userID.substring(0, 10);
        }

        while (userID.length() < 10) {
            userID = userID + " ";
        }

        userID = "CMCCGAME_userId=" + userID;
        // Write failures are swallowed here, so they never end the send loop.
        try {
            this.output.write(userID.getBytes());
            this.output.flush();
        } catch (Exception e) {
            return;
        }

    }

    public ServerConnection(ServerConnection parent, byte role) {
        System.currentTimeMillis();
        System.currentTimeMillis();
        this.magic = new byte[]{85, 87, 65, 80, 49};
        this.headerPending = true;
        this.parent = parent;
        this.role = role;
    }

    /**
     * The parent thread only starts the two workers and returns; the workers do the I/O.
     */
    public final void run() {
        if (this.parent == null) {
            this.receiver = new ServerConnection(this, (byte) 0);
            new Thread(this.receiver).start();
            this.sender = new ServerConnection(this, (byte) 1);
            new Thread(this.sender).start();
        } else if (this.role == 0) {
            this.receiveLoop();
        } else {
            this.sendLoop();
        }
    }

    public final void start() {
        this.worker = new Thread(this);
        this.worker.start();
    }

    // header: magic(5), seq(4), id(4), total length(4), packet count(2); a checksum byte follows the payload
    public final void writePacket(Packet packet) throws IOException {
        // The frame is built in memory so it reaches the stream in one write, and the checksum is
        // accumulated from each field in the order written.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream bdos = new DataOutputStream(baos);
        this.checksum = 0;
        bdos.write(this.magic);
        this.checksumBytes(this.magic);
        bdos.writeInt(this.seq);
        this.checksumInt(this.seq);
        bdos.writeInt(packet.requestTag);
        this.checksumInt(packet.requestTag);
        // Total length counts the 19 header bytes and the payload but not the checksum byte: a
        // 10-byte payload gives 29.
        int totalLength = 19 + packet.data.length;
        bdos.writeInt(totalLength);
        this.checksumInt(totalLength);
        // Each outgoing frame carries exactly one packet.
        bdos.writeShort(1);
        this.checksumShort((short) 1);
        bdos.write(packet.data);
        this.checksumBytes(packet.data);
        bdos.write(this.checksum);
        this.headerPending = false;
        bdos.flush();
        this.output.write(baos.toByteArray());
        this.output.flush();
        bdos.close();
    }

    /**
     * Loops until the buffer is full, since one read may return fewer bytes; end of stream raises
     * an IOException. Any unfilled tail is zeroed even when it throws.
     */
    public static final int readFully(InputStream in, byte[] b) throws IOException {
        int offset = 0;

        try {
            int read;
            while (offset < b.length) {
                if ((read = in.read(b, offset, b.length - offset)) < 0) {
                    throw new IOException("Wrong protocol");
                }

                offset += read;
            }
        } finally {
            for (int i = offset; i < b.length; ++i) {
                b[i] = 0;
            }

        }

        return offset;
    }

    /**
     * Big-endian unsigned read: bytes 0x01 0x02 give 258.
     */
    public static final long readUnsigned(byte[] ba, int offset, int length) {
        long value = 0L;

        for (int i = 0; i < length; ++i) {
            value <<= 8;
            value += (long) (ba[offset + i] & 255);
        }

        return value;
    }

    /**
     * Reads one frame (header, payload, then checksum byte) and splits the payload into
     * packetCount packets.
     */
    public final Packet[] readPackets() throws IOException {
        int j = 0;
        byte[] pakageHead = new byte[19];
        byte[] magic = new byte[]{85, 87, 65, 80, 49};
        int readbytes = readFully(this.input, pakageHead);
        if (readbytes != pakageHead.length) {
            return null;
        }

        for (j = 0; j < magic.length; ++j) {
            if (magic[j] != pakageHead[j]) {
                throw new IOException("Wrong protocol");
            }
        }

        // Header offsets: 13 holds total length, 17 the packet count and 9 the id; subtracting 19
        // leaves the payload size.
        int allTotalLength = (int) readUnsigned(pakageHead, 13, 4);
        int packetCount = (int) readUnsigned(pakageHead, 17, 2);
        int startId = (int) readUnsigned(pakageHead, 9, 4);
        allTotalLength -= pakageHead.length;
        byte[] data = null;
        if (allTotalLength > 0) {
            data = this.readPayload(allTotalLength);
            if (data.length != allTotalLength) {
                throw new IOException("Not enough input");
            }
        }

        // trailing checksum byte
        this.input.readByte();
        Packet[] packet = new Packet[packetCount];
        j = 0;

        for (int i = 0; i < packetCount; ++i) {
            // Each packet needs a leading byte plus a four-byte length field inside the payload.
            if (data == null || j + 5 > data.length) {
                throw new IOException("Wrong protocol");
            }
            int packetDataLength = (int) readUnsigned(data, j + 1, 4);
            // Only the low 24 bits advance the cursor, while Packet gets the full field;
            // 0x01000010 steps 16 bytes.
            int packetSize = packetDataLength & 16777215;
            if (packetSize > data.length - j) {
                throw new IOException("Wrong protocol");
            }
            packet[i] = new Packet(data, j, packetDataLength);
            // The header id replaces each packet's requestTag.
            packet[i].requestTag = startId;
            j += packetSize;
        }

        return packet;
    }

    /**
     * Copies through a buffer of at most 4096 bytes; end of stream throws, so a normal return
     * always holds length bytes.
     */
    private byte[] readPayload(int length) throws IOException {
        byte[] chunk = new byte[Math.min(length, 4096)];
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunk.length);
        int remaining = length;
        while (remaining > 0) {
            int read = this.input.read(chunk, 0, Math.min(remaining, chunk.length));
            if (read < 0) {
                throw new IOException("Wrong protocol");
            }
            buffer.write(chunk, 0, read);
            remaining -= read;
        }
        return buffer.toByteArray();
    }

    /**
     * Close errors are ignored so every resource still gets its close attempt.
     */
    public final void stop() {
        this.connected = false;
        receivedQueue.clear();
        if (this.input != null) {
            try {
                this.input.close();
            } catch (IOException e) {
            }
        }

        if (this.output != null) {
            try {
                this.output.close();
            } catch (IOException e) {
            }
        }

        if (this.connection != null) {
            try {
                this.connection.close();
            } catch (IOException ignored) {
            }
        }

        this.input = null;
        this.output = null;
        this.connection = null;
    }

    /**
     * Runs on the receiver child, reading through the parent's stream until the parent is no
     * longer connected.
     */
    public final void receiveLoop() {
        while (this.parent.connected) {
            try {
                Packet[] packets;
                if ((packets = this.parent.readPackets()) == null) {
                    continue;
                }

                System.currentTimeMillis();
                int count = packets.length;

                for (int i = 0; i < count; ++i) {
                    System.out.println("recv: " + (packets[i].type & 255) + " , " + packets[i].requestTag);
                    this.parent.dispatch(packets[i]);
                }
            } catch (Exception e) {
                // Any error ends the loop; the UI close and onDisconnected run only if the parent
                // is still marked connected, so a read failing after stop() is not reported.
                try {
                    if (this.parent.connected) {
                        GameUi.closeConnection();
                        this.parent.onDisconnected();
                    }
                } catch (Exception ignored) {
                }
                break;
            }
        }
    }

    public final void sendLoop() {
        while (this.parent.connected) {
            try {
                this.parent.sendHeartbeat(false);
                // Only the oldest queued packet is taken per pass; it is removed before writing,
                // so a failed write loses it.
                if (this.parent.sendQueue.size() != 0) {
                    Packet packet = (Packet) this.parent.sendQueue.elementAt(0);
                    this.parent.sendQueue.removeElementAt(0);
                    this.parent.writePacket(packet);
                    System.out.println("send: " + (packet.type & 255) + " , " + packet.requestTag);
                    System.currentTimeMillis();
                }
            } catch (Exception e) {
                try {
                    if (this.parent.connected) {
                        GameUi.closeConnection();
                        this.parent.onDisconnected();
                    }
                } catch (Exception ignored) {
                }
                break;
            } finally {
                try {
                    // The 50 ms pause runs after every pass, errors included, capping sending at
                    // about 20 packets a second.
                    Thread.sleep(50L);
                } catch (Exception ignored) {
                }

            }
        }
    }
}
