/*
 * Stand-in for the live tracking (follow-me) server that app/GPS/GpsClient talks to over a plain
 * socket (the app's tracking server setting, port 8500 when it names none). Messages are a type
 * byte and a body, integers little-endian:
 *   from the app: 16 login (15-byte header: 5, 1, five string lengths, poll mode; then user, email,
 *     password, IMEI, model), answered 16 + status (0 ok, 1 refused); 17 join a group (length at 1,
 *     name after byte 16), answered 17 + 0; 18 position (38-byte message + host name of length at
 *     28); 23 navigation target (41-byte header, seven string lengths at 2-8, then the strings);
 *     2 bye.
 *   to the app: 1 keep-alive (after 20 s of silence); 21 a group member's position (41-byte body);
 *     22 a group member's name (28-byte header, then the strings).
 * Members of one group see each other. Logins need a non-empty user; when the system property
 * tracking.accounts names a file of "user:password" lines, the pair must be listed there.
 * Everything received is kept in memory for tests: logins(), positions(), targets().
 */
package gps;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TrackingServer {
    public record Login(String user, String email, String password, String imei, String model, int pollMode, boolean accepted) {}
    public record Position(String user, int x, int y, int accuracy, int course, int speed, int satellitesUsed,
                           int satellitesInView, int altitude, int fixType, int time, int date,
                           int navState, int navQuality, int routeCount, String host) {}
    public record Target(String user, int state, int x, int y, int tollDistance, int tollCost, List<String> texts) {}

    private static final List<Login> logins = new CopyOnWriteArrayList<>();
    private static final List<Position> positions = new CopyOnWriteArrayList<>();
    private static final List<Target> targets = new CopyOnWriteArrayList<>();
    private static final List<Session> sessions = new CopyOnWriteArrayList<>();
    private static ServerSocket server;
    private static int nextId = 1;

    private TrackingServer() {}

    public static List<Login> logins() { return List.copyOf(logins); }
    public static List<Position> positions() { return List.copyOf(positions); }
    public static List<Target> targets() { return List.copyOf(targets); }
    public static void clear() { logins.clear(); positions.clear(); targets.clear(); }

    /** Listens on 127.0.0.1:port (idempotent while running). */
    public static synchronized void start(int port) throws IOException {
        if (server != null) return;
        ServerSocket ss = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
        server = ss;
        Thread t = new Thread(() -> {
            while (!ss.isClosed()) {
                try {
                    Socket s = ss.accept();
                    Session session = new Session(s, nextId());
                    Thread c = new Thread(session::run, "tracking-" + session.id);
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) {
                    break;
                }
            }
        }, "tracking-server");
        t.setDaemon(true);
        t.start();
    }

    public static synchronized void stop() {
        if (server == null) return;
        try { server.close(); } catch (IOException e) { /* closed */ }
        server = null;
        for (Session s : sessions) s.close();
        sessions.clear();
    }

    private static synchronized int nextId() { return nextId++; }

    static final class Session {
        final Socket socket;
        final int id;
        DataInputStream in;
        OutputStream out;
        volatile String user = "", model = "", group;
        volatile Position last;

        Session(Socket socket, int id) { this.socket = socket; this.id = id; }

        void run() {
            try {
                socket.setSoTimeout(20000);
                in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                out = socket.getOutputStream();
                if (readType() != 16 || !login()) return;
                sessions.add(this);
                for (int type; (type = readType()) != 2; ) {
                    switch (type) {
                        case 17 -> join();
                        case 18 -> position();
                        case 23 -> target();
                        default -> { return; }
                    }
                }
            } catch (IOException e) {
                // the app went away
            } finally {
                sessions.remove(this);
                close();
            }
        }

        /** The next message type; a keep-alive goes out while the app is silent. */
        private int readType() throws IOException {
            while (true) {
                try {
                    return in.readUnsignedByte();
                } catch (SocketTimeoutException e) {
                    send(new byte[] {1});
                }
            }
        }

        private boolean login() throws IOException {
            byte[] h = read(15);
            String[] s = new String[5];
            for (int i = 0; i < 5; i++) s[i] = text(read(h[2 + i] & 0xFF));
            boolean ok = !s[0].isEmpty() && accountOk(s[0], s[2]);
            logins.add(new Login(s[0], s[1], s[2], s[3], s[4], h[7], ok));
            send(new byte[] {16, (byte) (ok ? 0 : 1)});
            user = s[0];
            model = s[4];
            return ok;
        }

        private void join() throws IOException {
            byte[] h = read(15);
            group = text(read(h[0] & 0xFF));
            send(new byte[] {17, 0});
            for (Session o : sessions) {
                if (o != this && group.equals(o.group)) {
                    send(nameMessage(o));
                    o.send(nameMessage(this));
                    if (o.last != null) send(positionMessage(o.id, o.last));
                }
            }
        }

        private void position() throws IOException {
            byte[] m = read(37);
            String host = text(read(m[27] & 0xFF));
            Position p = new Position(user, le(m, 0, 4), le(m, 4, 4), le(m, 8, 2), le(m, 10, 2), le(m, 12, 2),
                    m[14] & 0xFF, m[15] & 0xFF, le(m, 16, 2), m[18] & 0xFF, le(m, 19, 4), le(m, 23, 4),
                    m[28] & 0xFF, le(m, 29, 4), le(m, 33, 4), host);
            positions.add(p);
            last = p;
            for (Session o : sessions)
                if (o != this && group != null && group.equals(o.group)) o.send(positionMessage(id, p));
        }

        private void target() throws IOException {
            byte[] h = read(40);
            List<String> texts = new ArrayList<>();
            for (int i = 0; i < 7; i++) texts.add(text(read(h[1 + i] & 0xFF)));
            targets.add(new Target(user, h[0] & 0xFF, le(h, 8, 4), le(h, 12, 4), le(h, 16, 4), le(h, 20, 4), texts));
        }

        /** 21: a member's position, in the units the app sent it. */
        private static byte[] positionMessage(int who, Position p) {
            byte[] m = new byte[42];
            m[0] = 21;
            put(m, 1, who, 4);
            put(m, 5, p.x(), 4);
            put(m, 9, p.y(), 4);
            put(m, 13, p.accuracy(), 2);
            put(m, 15, p.course(), 2);
            put(m, 17, p.speed(), 2);
            m[19] = (byte) p.satellitesUsed();
            m[20] = (byte) p.satellitesInView();
            put(m, 21, p.altitude(), 2);
            m[23] = (byte) p.fixType();
            return m;
        }

        /** 22: a member's user name with its phone model, and the time of its last report. */
        private static byte[] nameMessage(Session o) {
            byte[] name = trim(o.user), model = trim(o.model);
            byte[] m = new byte[29 + name.length + model.length];
            m[0] = 22;
            put(m, 2, o.id, 4);
            m[6] = (byte) name.length;
            m[7] = (byte) model.length;
            if (o.last != null) {
                put(m, 11, o.last.time(), 4);
                put(m, 15, o.last.date(), 4);
            }
            System.arraycopy(name, 0, m, 29, name.length);
            System.arraycopy(model, 0, m, 29 + name.length, model.length);
            return m;
        }

        synchronized void send(byte[] m) throws IOException {
            out.write(m);
            out.flush();
        }

        private byte[] read(int n) throws IOException {
            byte[] b = new byte[n];
            in.readFully(b);
            return b;
        }

        void close() {
            try { socket.close(); } catch (IOException e) { /* closed */ }
        }
    }

    private static boolean accountOk(String user, String password) {
        String file = System.getProperty("tracking.accounts");
        if (file == null) return true;
        try {
            return Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8).contains(user + ":" + password);
        } catch (IOException e) {
            return false;
        }
    }

    private static String text(byte[] b) { return new String(b, StandardCharsets.UTF_8); }

    private static byte[] trim(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        return b.length > 255 ? Arrays.copyOf(b, 255) : b;
    }

    /** Little-endian integer of n bytes (2 bytes: unsigned). */
    private static int le(byte[] b, int at, int n) {
        int v = 0;
        for (int i = n - 1; i >= 0; i--) v = v << 8 | b[at + i] & 0xFF;
        return v;
    }

    private static void put(byte[] b, int at, int v, int n) {
        for (int i = 0; i < n; i++) b[at + i] = (byte) (v >> 8 * i);
    }
}
