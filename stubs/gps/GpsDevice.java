/*
 * Stand-in for the GPS receiver (and for the phone helper's Bluetooth ports 8101/8102 that reach it).
 * It replays an NMEA log (system property gps.nmea, default stubs/gps/data/track.nmea), one fix a
 * second on a clock shared by every path, looping at the end, with the time and date fields set
 * to the current UTC time. A fix is the run of sentences from one sentence type (the log's first)
 * to the next. Paths:
 *  - Bluetooth: a second device on BlueCove's emulated stack ("GPS Receiver", class 0x1F00) with a
 *    serial port service (UUID 0x1101) serving the sentences; the first emulated device stays the
 *    phone's own adapter, the stack of every thread that has none of its own;
 *  - comm: ports through CommConnector (the receiver hangs on gps.commPort, default the first
 *    port of microedition.commports, else COM1, at gps.baud, default 4800: other rates read as
 *    garbage);
 *  - a plain NMEA socket on 127.0.0.1:gps.socketPort (default 8105; the launcher gives the app the
 *    same number as its socket GPS port);
 *  - 127.0.0.1:8101, the helper's Bluetooth bridge: reads a btspp URL line, connects to it through
 *    the phone's adapter and relays both ways;
 *  - 127.0.0.1:8102, the helper's Bluetooth discovery: sends the adapter's address line, then
 *    answers 32-byte commands (1: inquiry, 64-byte records; 2: service search for the UUID at 3-4 on
 *    the address at 5-20, 128-byte records), each record led by 255, the last by 0 (done) or 1;
 *  - the JSR-179 stand-in: LocationProvider.setSource gets the current fix as a Location.
 * Lines the app writes to the receiver (its configuration commands) are kept in commands().
 */
package gps;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;
import com.intel.bluetooth.MicroeditionConnector;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;

import javax.bluetooth.*;
import javax.microedition.io.CommConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.microedition.location.Location;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

public final class GpsDevice {
    public static final int BAUD = Integer.getInteger("gps.baud", 4800); // the receiver's serial rate
    public static final int BRIDGE_PORT = 8101, DISCOVERY_PORT = 8102;
    static final int GPS_DEVICE_ID = 16; // emulated address = BlueCove's first address + 16
    private static final String SPP_URL = "btspp://localhost:0000110100001000800000805F9B34FB;name=NMEA;authenticate=false;encrypt=false";
    private static final DateTimeFormatter HMS = DateTimeFormatter.ofPattern("HHmmss'.00'"), DMY = DateTimeFormatter.ofPattern("ddMMyy");

    private static volatile boolean running;
    private static List<List<String>> fixes;
    private static long t0;
    private static boolean phoneStackSet;
    private static volatile String btAddress;
    private static Thread btThread;
    private static final Set<Closeable> open = ConcurrentHashMap.newKeySet();
    private static final List<String> commands = Collections.synchronizedList(new ArrayList<>());

    private GpsDevice() {}

    /** Starts every path (idempotent). */
    public static synchronized void start() {
        if (running) return;
        String file = System.getProperty("gps.nmea", "stubs/gps/data/track.nmea");
        try {
            fixes = readFixes(Files.readAllLines(Paths.get(file), StandardCharsets.ISO_8859_1));
        } catch (IOException e) {
            throw new UncheckedIOException("gps: cannot read " + file, e);
        }
        if (fixes.isEmpty()) throw new IllegalStateException("gps: no valid NMEA sentence in " + file);
        t0 = System.currentTimeMillis();
        running = true;
        listen(socketPort(), s -> serve(s.getInputStream(), s.getOutputStream(), new Feed()));
        listen(BRIDGE_PORT, GpsDevice::bridge);
        listen(DISCOVERY_PORT, GpsDevice::discovery);
        LocationProvider.setSource(GpsDevice::currentLocation);
        try {
            startBluetooth();
        } catch (Throwable t) {
            System.err.println("gps: no Bluetooth receiver: " + t);
        }
    }

    public static synchronized void stop() {
        running = false;
        LocationProvider.setSource(null);
        for (Closeable c : open) close(c);
        open.clear();
        if (btThread != null) { // let the receiver's stack go before a new start takes its address
            try { btThread.join(5000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            btThread = null;
        }
    }

    public static boolean isRunning() { return running; }
    public static int socketPort() { return Integer.getInteger("gps.socketPort", 8105); }
    /** The emulated receiver's Bluetooth address (null until its stack is up). */
    public static String bluetoothAddress() { return btAddress; }
    public static int fixCount() { return fixes == null ? 0 : fixes.size(); }
    /** Lines written to the receiver so far, on any path. */
    public static List<String> commands() { synchronized (commands) { return new ArrayList<>(commands); } }

    public static String commPort() {
        String p = System.getProperty("gps.commPort");
        if (p != null) return p;
        String ports = System.getProperty("microedition.commports");
        return ports == null || ports.trim().isEmpty() ? "COM1" : ports.split(",")[0].trim();
    }

    // ---- the log ----

    static List<List<String>> readFixes(List<String> lines) {
        List<List<String>> out = new ArrayList<>();
        String first = null;
        for (String line : lines) {
            line = line.trim();
            if (!line.startsWith("$") || line.lastIndexOf('*') != line.length() - 3) continue;
            String body = line.substring(1, line.length() - 3);
            if (!String.format("%02X", checksum(body)).equalsIgnoreCase(line.substring(line.length() - 2))) continue;
            String type = body.split(",", 2)[0];
            if (first == null) first = type;
            if (type.equals(first) || out.isEmpty()) out.add(new ArrayList<>());
            out.get(out.size() - 1).add(body);
        }
        return out;
    }

    static int checksum(String body) {
        int c = 0;
        for (int i = 0; i < body.length(); i++) c ^= body.charAt(i);
        return c;
    }

    /** The fix of the current second, its time fields set to now. */
    static List<String> currentFix() {
        long now = System.currentTimeMillis();
        List<String> fix = fixes.get((int) ((now - t0) / 1000 % fixes.size()));
        ZonedDateTime utc = Instant.ofEpochMilli(now).atZone(ZoneOffset.UTC);
        List<String> out = new ArrayList<>();
        for (String body : fix) {
            String[] f = body.split(",", -1);
            String type = f[0].length() > 3 ? f[0].substring(f[0].length() - 3) : f[0];
            if ((type.equals("GGA") || type.equals("RMC")) && f.length > 1) f[1] = HMS.format(utc);
            if (type.equals("RMC") && f.length > 9) f[9] = DMY.format(utc);
            if (type.equals("GLL") && f.length > 5) f[5] = HMS.format(utc);
            String b = String.join(",", f);
            out.add("$" + b + String.format("*%02X", checksum(b)));
        }
        return out;
    }

    /** The current fix as a JSR-179 Location (null when stopped). */
    static Location currentLocation() {
        if (!running) return null;
        List<String> fix = currentFix();
        double lat = Double.NaN, lon = Double.NaN;
        float alt = Float.NaN, speed = Float.NaN, course = Float.NaN, hacc = Float.NaN, vacc = Float.NaN;
        boolean valid = false;
        for (String s : fix) {
            String[] f = s.substring(1, s.length() - 3).split(",", -1);
            String type = f[0].substring(Math.max(0, f[0].length() - 3));
            if (type.equals("GGA") && f.length > 9) {
                lat = degrees(f[2], f[3]);
                lon = degrees(f[4], f[5]);
                valid = num(f[6]) > 0;
                hacc = (float) (5 * num(f[8]));
                alt = (float) num(f[9]);
            } else if (type.equals("RMC") && f.length > 8) {
                lat = degrees(f[3], f[4]);
                lon = degrees(f[5], f[6]);
                valid = f[2].equals("A");
                speed = (float) (num(f[7]) * 1852 / 3600);
                course = (float) num(f[8]);
            } else if (type.equals("GSA") && f.length > 17) {
                vacc = (float) (5 * num(f[17]));
            }
        }
        valid &= !Double.isNaN(lat) && !Double.isNaN(lon);
        QualifiedCoordinates c = new QualifiedCoordinates(lat, lon, alt, hacc, vacc);
        // satellite, terminal based, unassisted
        return new Location(c, speed, course, System.currentTimeMillis(), 0x00000001 | 0x00010000 | 0x00080000,
                valid, String.join("\r\n", fix) + "\r\n");
    }

    private static double num(String s) {
        try { return Double.parseDouble(s); } catch (NumberFormatException e) { return Double.NaN; }
    }

    private static double degrees(String dm, String hemi) {
        double v = num(dm);
        if (Double.isNaN(v)) return v;
        double d = Math.floor(v / 100) + (v % 100) / 60;
        return hemi.equals("S") || hemi.equals("W") ? -d : d;
    }

    // ---- the byte stream a reader gets ----

    /** The receiver's output as one reader sees it: each second the sentences of the current fix. */
    static final class Feed extends InputStream {
        volatile int baud = BAUD;
        private byte[] buf = new byte[0];
        private int pos;
        private long tick = -1;
        private volatile boolean closed;

        /** Loads the new second's fix when one is due; false when there is nothing to read. */
        private boolean poll() {
            if (pos < buf.length) return true;
            long t = (System.currentTimeMillis() - t0) / 1000;
            if (t == tick || closed || !running) return false;
            tick = t;
            buf = (String.join("\r\n", currentFix()) + "\r\n").getBytes(StandardCharsets.ISO_8859_1);
            pos = 0;
            return true;
        }

        private boolean fill() throws IOException {
            while (!poll()) {
                if (closed || !running) return false;
                try { Thread.sleep(20); } catch (InterruptedException e) { throw new InterruptedIOException(); }
            }
            return true;
        }

        /** A byte as read at the current rate: read at another rate than the receiver's, garbage. */
        private int next() {
            int b = buf[pos++] & 0xFF;
            return baud == BAUD ? b : (b * 7 + 13) & 0xFF;
        }

        public synchronized int read() throws IOException {
            return fill() ? next() : -1;
        }

        public synchronized int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) return 0;
            if (!fill()) return -1;
            int n = Math.min(len, buf.length - pos);
            for (int i = 0; i < n; i++) b[off + i] = (byte) next();
            return n;
        }

        public synchronized int available() { return poll() ? buf.length - pos : 0; }

        public void close() { closed = true; }
    }

    /** What the app writes to the receiver: kept line by line in commands. */
    static final class Sink extends OutputStream {
        private final StringBuilder line = new StringBuilder();

        public synchronized void write(int b) {
            if (b == '\n') {
                String s = line.toString().trim();
                line.setLength(0);
                if (!s.isEmpty()) {
                    synchronized (commands) {
                        if (commands.size() >= 500) commands.remove(0);
                        commands.add(s);
                    }
                }
            } else if (line.length() < 512) {
                line.append((char) (b & 0xFF));
            }
        }
    }

    /** Writes the feed to out until either side ends; what comes in goes to a Sink. */
    static void serve(InputStream in, OutputStream out, Feed feed) throws IOException {
        Sink sink = new Sink();
        byte[] b = new byte[512];
        try {
            int n;
            while (running && (n = feed.read(b, 0, b.length)) > 0) {
                out.write(b, 0, n);
                out.flush();
                while (in.available() > 0) {
                    int c = in.read();
                    if (c < 0) return;
                    sink.write(c);
                }
            }
        } finally {
            feed.close();
        }
    }

    // ---- comm: ----

    /** A serial port with the receiver on it (see CommConnector). */
    static CommConnection openComm(int baud) throws IOException {
        if (!running) throw new IOException("gps: receiver off");
        Feed feed = new Feed();
        feed.baud = baud;
        Sink sink = new Sink();
        return new CommConnection() {
            public int getBaudRate() { return feed.baud; }
            public int setBaudRate(int rate) { int old = feed.baud; feed.baud = rate; return old; }
            public InputStream openInputStream() { return feed; }
            public DataInputStream openDataInputStream() { return new DataInputStream(feed); }
            public OutputStream openOutputStream() { return sink; }
            public DataOutputStream openDataOutputStream() { return new DataOutputStream(sink); }
            public void close() { feed.close(); }
        };
    }

    // ---- sockets on 127.0.0.1 ----

    interface Handler { void handle(Socket s) throws Exception; }

    private static void listen(int port, Handler h) {
        ServerSocket ss;
        try {
            ss = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            System.err.println("gps: port " + port + " not served: " + e);
            return;
        }
        open.add(ss);
        thread("gps-" + port, () -> {
            while (running) {
                Socket s;
                try { s = ss.accept(); } catch (IOException e) { break; }
                open.add(s);
                thread("gps-" + port + "-conn", () -> {
                    try { h.handle(s); } catch (Exception e) { /* the client went away */ }
                    close(s);
                    open.remove(s);
                });
            }
            close(ss);
        });
    }

    /** 8101: relays the btspp URL the app names in its first line. */
    private static void bridge(Socket s) throws IOException {
        InputStream in = s.getInputStream();
        StringBuilder url = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) return;
            url.append((char) c);
        }
        StreamConnection bt = (StreamConnection) MicroeditionConnector.open(url.toString().trim());
        InputStream btIn = bt.openInputStream();
        OutputStream btOut = bt.openOutputStream();
        // the link ends only once its streams are closed too (GCF rule), else the port stays taken
        Closeable btc = () -> { close(btIn); close(btOut); bt.close(); };
        open.add(btc);
        try {
            OutputStream out = s.getOutputStream();
            thread("gps-8101-in", () -> { pump(in, btOut); close(s); });
            pump(btIn, out);
        } finally {
            close(btc);
            open.remove(btc);
        }
    }

    private static void pump(InputStream in, OutputStream out) {
        byte[] b = new byte[512];
        try {
            for (int n; (n = in.read(b)) > 0; ) {
                out.write(b, 0, n);
                out.flush();
            }
        } catch (IOException e) { /* closed */ }
    }

    /** 8102: the phone adapter's address, then inquiry and service search commands. */
    private static void discovery(Socket s) throws Exception {
        InputStream in = new BufferedInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        String own = "";
        try { own = LocalDevice.getLocalDevice().getBluetoothAddress(); } catch (Throwable t) { /* no adapter */ }
        out.write((own + "\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        byte[] cmd = new byte[32];
        for (DataInputStream din = new DataInputStream(in); ; ) {
            try { din.readFully(cmd); } catch (EOFException e) { return; }
            if (cmd[0] != 1 && cmd[0] != 2) return;
            Probe p = new Probe();
            p.size = cmd[0] == 1 ? 64 : 128;
            try {
                DiscoveryAgent agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
                if (cmd[0] == 1) {
                    agent.startInquiry(DiscoveryAgent.GIAC, p);
                } else {
                    String addr = new String(cmd, 5, 16, StandardCharsets.ISO_8859_1).replace("\0", "").trim();
                    int uuid = (cmd[3] & 0xFF) | (cmd[4] & 0xFF) << 8;
                    agent.searchServices(null, new javax.bluetooth.UUID[] {new javax.bluetooth.UUID(uuid)}, new RemoteDevice(addr) {}, p);
                }
            } catch (BluetoothStateException | RuntimeException e) {
                p.records.add(p.record(1, null, 0, 0)); // busy or no adapter: a failed command
            }
            for (byte[] r; ; ) {
                r = p.records.poll(120, TimeUnit.SECONDS);
                if (r == null) return;
                out.write(r);
                out.flush();
                if (r[0] != (byte) 255) break;
            }
        }
    }

    /** Turns one inquiry's or service search's callbacks into the helper's records. */
    static final class Probe implements DiscoveryListener {
        final BlockingQueue<byte[]> records = new LinkedBlockingQueue<>();
        int size;

        private byte[] record(int code, String text, int at, int max) {
            byte[] r = new byte[size];
            r[0] = (byte) code;
            if (text != null) {
                byte[] t = text.getBytes(StandardCharsets.UTF_8);
                System.arraycopy(t, 0, r, at, Math.min(t.length, max));
            }
            return r;
        }

        public void deviceDiscovered(RemoteDevice dev, DeviceClass dc) {
            String name = null;
            try { name = dev.getFriendlyName(false); } catch (IOException e) { /* unnamed */ }
            byte[] r = record(255, name, 1, 32);
            byte[] a = dev.getBluetoothAddress().getBytes(StandardCharsets.ISO_8859_1);
            System.arraycopy(a, 0, r, 33, Math.min(a.length, 16));
            int bits = dc.getServiceClasses() | dc.getMajorDeviceClass() | dc.getMinorDeviceClass();
            for (int i = 0; i < 4; i++) r[49 + i] = (byte) (bits >> 8 * i);
            records.add(r);
        }

        public void inquiryCompleted(int type) {
            records.add(record(type == INQUIRY_COMPLETED ? 0 : 1, null, 0, 0));
        }

        public void servicesDiscovered(int id, ServiceRecord[] recs) {
            for (ServiceRecord rec : recs) records.add(record(255, rec.getConnectionURL(0, false), 1, 127));
        }

        public void serviceSearchCompleted(int id, int code) {
            records.add(record(code == SERVICE_SEARCH_COMPLETED ? 0 : 1, null, 0, 0));
        }
    }

    // ---- Bluetooth ----

    private static void startBluetooth() throws Exception {
        if (System.getProperty("bluecove.stack") == null) System.setProperty("bluecove.stack", "emulator");
        if (!System.getProperty("bluecove.stack").equals("emulator")) return;
        if (System.getProperty("bluecove.emu.rmiRegistryPort") == null) System.setProperty("bluecove.emu.rmiRegistryPort", "0");
        String gpsAddress = String.format("%012X", 0x0B1000000000L + GPS_DEVICE_ID);
        if (System.getProperty("bluecove.emulator.properties") == null) {
            Path p = Files.createTempFile("gps-bluecove", ".properties");
            p.toFile().deleteOnExit();
            Files.write(p, List.of("deviceInquiryDuration=4", "deviceInquiryRandomDelay=false",
                    gpsAddress + ".deviceName=GPS Receiver", gpsAddress + ".deviceClass=0x1F00"));
            System.setProperty("bluecove.emulator.properties", p.toString());
        }
        if (!phoneStackSet) { // the phone's adapter: the stack of every thread without one of its own
            BlueCoveImpl.useThreadLocalBluetoothStack();
            BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
            phoneStackSet = true;
        }
        CountDownLatch up = new CountDownLatch(1);
        Throwable[] failed = new Throwable[1];
        btThread = thread("gps-bluetooth", () -> {
            StreamConnectionNotifier notifier = null;
            try {
                EmulatorTestsHelper.useThreadLocalEmulator(String.valueOf(GPS_DEVICE_ID), null);
                Object stack = BlueCoveImpl.getThreadBluetoothStackID();
                LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
                notifier = (StreamConnectionNotifier) MicroeditionConnector.open(SPP_URL);
                open.add(notifier::close);
                btAddress = LocalDevice.getLocalDevice().getBluetoothAddress();
                up.countDown();
                while (running) {
                    StreamConnection c = notifier.acceptAndOpen();
                    Closeable cc = c::close;
                    open.add(cc);
                    thread("gps-bluetooth-conn", () -> {
                        BlueCoveImpl.setThreadBluetoothStackID(stack);
                        InputStream ci = null;
                        OutputStream co = null;
                        try { serve(ci = c.openInputStream(), co = c.openOutputStream(), new Feed()); } catch (IOException e) { /* gone */ }
                        if (ci != null) close(ci);
                        if (co != null) close(co);
                        close(cc);
                        open.remove(cc);
                    });
                }
            } catch (Throwable t) {
                failed[0] = t;
            } finally {
                if (notifier != null) close(notifier::close);
                btAddress = null;
                try { BlueCoveImpl.shutdownThreadBluetoothStack(); } catch (Throwable t) { /* already down */ }
                up.countDown();
            }
        });
        up.await(10, TimeUnit.SECONDS);
        if (btAddress == null && failed[0] != null) throw new Exception(failed[0]);
    }

    // ---- small helpers ----

    private static Thread thread(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static void close(Closeable c) {
        try { c.close(); } catch (IOException | RuntimeException e) { /* already closed */ }
    }
}
