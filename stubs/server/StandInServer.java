/*
 * Stand-in for the game server, which can't be had: a plain Java SE server on this machine that lets the
 * client's network code run. It speaks the client's own framing through the client's own classes
 * (unnamed.ServerConnection reads and writes the "UWAP1" frames, unnamed.Packet the packets), over a socket
 * (socket://127.0.0.1:PORT) and over HTTP (http://127.0.0.1:PORT/) on the same port. It logs every packet
 * and answers only what the client's Java code itself asks: -79 echoed, 90 the server time, -86 the named
 * resource from the folder given at start (or its absence), -87 the newer resources of that folder, 91 ends
 * an HTTP session. Everything else (what only the game's scripts know) an operator sends by a line on stdin:
 *
 *   [z] [@TAG] TYPE FIELD...    z = LZW-compressed, @TAG = frame id (default 0)
 *   FIELD: z:true b:BYTE h:SHORT i:INT s:TEXT s:"TEXT WITH SPACES" f:FILE (byte[]) Z:/B:/H:/I:/S: a,b,c (arrays)
 *
 * Usage: java -cp CLASSPATH server.StandInServer [PORT (9000)] [RESOURCE FOLDER (.)]
 */
package server;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.Packet;
import unnamed.ServerConnection;

public class StandInServer {
    private final ServerSocket listener;
    private final File folder;
    private final List<ServerConnection> sockets = new CopyOnWriteArrayList<ServerConnection>();
    // packets waiting for the next HTTP request
    private final List<Packet> httpOutbox = new ArrayList<Packet>();

    public StandInServer(int port, File folder) throws IOException {
        this.listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.folder = folder;
    }

    public int port() {
        return listener.getLocalPort();
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 9000,
                new File(args.length > 1 ? args[1] : "."));
        server.start();
        log("listening on 127.0.0.1:" + server.port() + ", resources from " + server.folder.getAbsolutePath());
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = stdin.readLine()) != null;) {
            try {
                server.operator(line);
            } catch (Exception e) {
                log("bad line: " + e);
            }
        }
    }

    public void start() {
        Thread accept = new Thread(new Runnable() {
            public void run() {
                while (!listener.isClosed()) {
                    try {
                        final Socket socket = listener.accept();
                        Thread t = new Thread(new Runnable() {
                            public void run() {
                                serve(socket);
                            }
                        });
                        t.setDaemon(true);
                        t.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    public void close() throws IOException {
        listener.close();
    }

    static synchronized void log(String text) {
        System.out.println("[server] " + text);
    }

    private void serve(Socket socket) {
        try {
            BufferedInputStream in = new BufferedInputStream(socket.getInputStream());
            in.mark(4);
            byte[] head = new byte[4];
            int n = 0;
            socket.setSoTimeout(1000);
            try {
                n = in.read(head);
            } catch (SocketTimeoutException silent) {
                // a client that says nothing first is a socket client waiting for the server's packets
            }
            socket.setSoTimeout(0);
            in.reset();
            String start = n == 4 ? new String(head, "ISO-8859-1") : "";
            if (start.equals("GET ") || start.equals("POST")) {
                serveHttp(in, socket);
            } else {
                serveSocket(in, socket);
            }
        } catch (IOException e) {
            log("connection ended: " + e.getMessage());
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void serveSocket(BufferedInputStream in, Socket socket) throws IOException {
        ServerConnection codec = new ServerConnection(null, (byte) 0);
        codec.input = new DataInputStream(in);
        codec.output = new DataOutputStream(socket.getOutputStream());
        log("socket client " + socket.getRemoteSocketAddress());
        sockets.add(codec);
        try {
            int first = peek(in);
            if (first != 'U' && first != 'C') {
                byte[] token = new byte[6];
                codec.input.readFully(token);
                log("token " + hex(token));
            }
            while (true) {
                if (peek(in) == 'C') {
                    byte[] id = new byte[26];
                    codec.input.readFully(id);
                    log("id text " + new String(id, "ISO-8859-1"));
                    continue;
                }
                Packet[] packets = codec.readPackets();
                for (int i = 0; i < packets.length; i++) {
                    List<Packet> replies = answer(packets[i], "socket");
                    for (Packet reply : replies) {
                        write(codec, reply, "socket");
                    }
                }
            }
        } finally {
            sockets.remove(codec);
            log("socket client gone");
        }
    }

    private static int peek(BufferedInputStream in) throws IOException {
        in.mark(1);
        int b = in.read();
        in.reset();
        if (b < 0) {
            throw new IOException("closed");
        }
        return b;
    }

    private void write(ServerConnection codec, Packet packet, String via) throws IOException {
        synchronized (codec) {
            codec.writePacket(packet);
        }
        log(via + " send " + describe(packet));
    }

    private void serveHttp(BufferedInputStream in, Socket socket) throws IOException {
        String request = readLine(in);
        int length = 0;
        for (String header; (header = readLine(in)).length() > 0;) {
            if (header.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(header.substring(15).trim());
            }
        }
        byte[] body = new byte[length];
        new DataInputStream(in).readFully(body);
        log("http " + request);
        ServerConnection codec = new ServerConnection(null, (byte) 0);
        codec.input = new DataInputStream(new ByteArrayInputStream(body));
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        codec.output = new DataOutputStream(response);
        boolean closing = false;
        List<Packet> replies = new ArrayList<Packet>();
        while (codec.input.available() > 0) {
            Packet[] packets = codec.readPackets();
            for (int i = 0; i < packets.length; i++) {
                closing |= packets[i].type == 91;
                replies.addAll(answer(packets[i], "http"));
            }
        }
        synchronized (httpOutbox) {
            if (closing) {
                httpOutbox.clear();
                log("http session closed");
            }
            if (request.startsWith("POST")) {
                replies.addAll(httpOutbox);
                httpOutbox.clear();
            }
        }
        for (Packet reply : replies) {
            write(codec, reply, "http");
        }
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + response.size()
                + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
        response.writeTo(out);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != '\n';) {
            if (c < 0) {
                throw new IOException("closed");
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    /** The replies to one client packet; the request's tag goes back as their frame id. */
    private List<Packet> answer(Packet request, String via) throws IOException {
        log(via + " recv " + describe(request));
        List<Packet> replies = new ArrayList<Packet>();
        request.rewind();
        switch (request.type) {
            case -79: {
                Packet echo = new Packet((byte) -79);
                echo.writeBytes(request.readBytes());
                replies.add(echo);
                break;
            }
            case 90: {
                Packet time = new Packet((byte) 90);
                time.writeInt((int) (System.currentTimeMillis() / 1000L));
                replies.add(time);
                break;
            }
            case -86: {
                skipStrings(request, 3);
                replies.add(resource(request.readString(), 0));
                break;
            }
            case -87: {
                skipStrings(request, 3);
                int count = request.readInt();
                for (int i = 0; i < count; i++) {
                    String key = request.readString();
                    int version = request.readInt();
                    File file = file(key);
                    if (file != null && version(file) > version) {
                        replies.add(resource(key, version));
                    }
                }
                break;
            }
        }
        for (Packet reply : replies) {
            reply.finish();
            reply.requestTag = request.requestTag;
        }
        return replies;
    }

    private static void skipStrings(Packet packet, int count) {
        for (int i = 0; i < count; i++) {
            packet.readString();
        }
    }

    private File file(String key) {
        File file = new File(folder, key);
        return file.isFile() ? file : null;
    }

    private static int version(File file) {
        return (int) (file.lastModified() / 1000L);
    }

    // -86 {String key, int version, int serverVersion, byte hasData, [byte[] data]}
    private Packet resource(String key, int clientVersion) throws IOException {
        Packet packet = new Packet((byte) -86);
        File file = file(key);
        byte[] data = file == null ? null : Files.readAllBytes(file.toPath());
        if (data != null && data.length > 65535) {
            log(key + " is over 65535 bytes: sent as absent");
            data = null;
        }
        packet.writeString(key);
        packet.writeInt(data == null ? clientVersion : version(file));
        packet.writeInt(data == null ? clientVersion : version(file));
        packet.writeByte((byte) (data == null ? 0 : 1));
        if (data != null) {
            packet.writeBytes(data);
        }
        return packet;
    }

    /** Sends one operator line's packet to every socket client, and to HTTP clients with their next request. */
    public void operator(String line) throws IOException {
        List<String> words = split(line);
        if (words.isEmpty()) {
            return;
        }
        boolean compress = words.get(0).equals("z");
        if (compress) {
            words.remove(0);
        }
        int tag = 0;
        if (words.get(0).startsWith("@")) {
            tag = Integer.parseInt(words.remove(0).substring(1));
        }
        Packet packet = new Packet(Byte.parseByte(words.remove(0)));
        for (String word : words) {
            String value = word.substring(2);
            String[] items = value.length() == 0 ? new String[0] : value.split(",");
            switch (word.charAt(0)) {
                case 'z': packet.writeBoolean(Boolean.parseBoolean(value)); break;
                case 'b': packet.writeByte(Byte.parseByte(value)); break;
                case 'h': packet.writeShort(Short.parseShort(value)); break;
                case 'i': packet.writeInt(Integer.parseInt(value)); break;
                case 's': packet.writeString(value); break;
                case 'f': packet.writeBytes(Files.readAllBytes(new File(value).toPath())); break;
                case 'S': packet.writeStrings(items); break;
                case 'Z': {
                    boolean[] a = new boolean[items.length];
                    for (int i = 0; i < a.length; i++) a[i] = Boolean.parseBoolean(items[i]);
                    packet.writeBooleans(a);
                    break;
                }
                case 'B': {
                    byte[] a = new byte[items.length];
                    for (int i = 0; i < a.length; i++) a[i] = Byte.parseByte(items[i]);
                    packet.writeBytes(a);
                    break;
                }
                case 'H': {
                    short[] a = new short[items.length];
                    for (int i = 0; i < a.length; i++) a[i] = Short.parseShort(items[i]);
                    packet.writeShorts(a);
                    break;
                }
                case 'I': {
                    int[] a = new int[items.length];
                    for (int i = 0; i < a.length; i++) a[i] = Integer.parseInt(items[i]);
                    packet.writeInts(a);
                    break;
                }
                default:
                    throw new IllegalArgumentException("unknown field " + word);
            }
        }
        packet.finish();
        if (compress) {
            packet = compress(packet);
        }
        packet.requestTag = tag;
        for (ServerConnection codec : sockets) {
            write(codec, packet, "socket");
        }
        synchronized (httpOutbox) {
            httpOutbox.add(packet);
        }
    }

    private static List<String> split(String line) {
        List<String> words = new ArrayList<String>();
        StringBuilder word = null;
        boolean quoted = false;
        for (char c : line.trim().toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                if (word == null) word = new StringBuilder();
            } else if (c == ' ' && !quoted) {
                if (word != null) words.add(word.toString());
                word = null;
            } else {
                if (word == null) word = new StringBuilder();
                word.append(c);
            }
        }
        if (word != null) words.add(word.toString());
        return words;
    }

    /**
     * The client's compressed form: type, length with a non-zero top byte, then 12-bit LZW codes (MSB first,
     * end code 4095) of the count and fields, padded to the bytes the client's LzwDecoder reads.
     */
    static Packet compress(Packet plain) {
        Map<Integer, Integer> dictionary = new HashMap<Integer, Integer>();
        List<Integer> codes = new ArrayList<Integer>();
        int next = 256;
        int w = plain.data[5] & 255;
        for (int i = 6; i < plain.data.length; i++) {
            int c = plain.data[i] & 255;
            Integer known = dictionary.get(w << 8 | c);
            if (known != null) {
                w = known;
            } else {
                codes.add(w);
                if (next <= 4094) {
                    dictionary.put(w << 8 | c, next++);
                }
                w = c;
            }
        }
        codes.add(w);
        codes.add(4095);
        int bits = 0;
        int read = 0;
        for (int i = 0; i < codes.size(); i++) {
            while (bits <= 24) {
                read++;
                bits += 8;
            }
            bits -= 12;
        }
        byte[] data = new byte[5 + read];
        for (int i = 0; i < codes.size(); i++) {
            for (int bit = 0; bit < 12; bit++) {
                if ((codes.get(i) >> (11 - bit) & 1) != 0) {
                    int at = i * 12 + bit;
                    data[5 + at / 8] |= 0x80 >> (at % 8);
                }
            }
        }
        data[0] = plain.type;
        Packet.writeBigEndian(0x01000000 | data.length, data, 1, 4);
        Packet packet = new Packet(plain.type);
        packet.data = data;
        return packet;
    }

    private static String describe(Packet packet) {
        StringBuilder text = new StringBuilder();
        text.append("type ").append(packet.type).append(" tag ").append(packet.requestTag);
        if ((packet.data[1] & 255) != 0) {
            return text.append(" (compressed, ").append(packet.data.length).append(" bytes)").toString();
        }
        packet.rewind();
        while (packet.readPos < packet.data.length) {
            text.append(' ');
            switch (packet.data[packet.readPos]) {
                case 1: text.append(packet.readBoolean()); break;
                case 2: text.append("b").append(packet.readByte()); break;
                case 4: text.append("i").append(packet.readInt()); break;
                case 6: text.append("h").append(packet.readShort()); break;
                case 7: text.append('"').append(packet.readString()).append('"'); break;
                case 17: text.append("boolean[").append(packet.readBooleans().length).append(']'); break;
                case 18: text.append("byte[").append(packet.readBytes().length).append(']'); break;
                case 20: text.append(java.util.Arrays.toString(packet.readInts())); break;
                case 22: text.append(java.util.Arrays.toString(packet.readShorts())); break;
                case 23: text.append(java.util.Arrays.toString(packet.readStrings())); break;
                default:
                    text.append("field tag ").append(packet.data[packet.readPos]).append(" ...");
                    packet.rewind();
                    return text.toString();
            }
        }
        packet.rewind();
        return text.toString();
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02x", b & 255));
        }
        return text.toString();
    }
}
