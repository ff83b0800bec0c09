/*
 * Stand-in for the phone's native helper programs that the app reaches on this machine:
 *  - 127.0.0.1:8100, the device helper: text lines "name?" (answered "name=value") and
 *    "name=value" (stored, no answer); its state holds version, imei, imsi, bluetooth, intens,
 *    enalight (start values from the system properties helper.<name>).
 *  - 127.0.0.1:8104, its coordinate converter: 24-byte little-endian requests (0x55aa8008, x, y,
 *    110, weeks, ms of week; x and y in 1/3686400 degree) answered with 16 bytes (0x0880aa55,
 *    status 0, x', y'): the point moved by the offset in helper.shift ("dx,dy" in 1e-5 degree).
 *  - 127.0.0.1:8103, the audio helper: a greeting (0xff1289aa, a count line, content-type lines),
 *    then 32-byte commands: 1 = take a clip (streamed as length-prefixed blocks ending with an
 *    empty one), 2 = play it, 3 = stop; each answered [cmd, 0, 0, 0]; a played clip ends with
 *    [16, 4, id] after its length (WAV: from its header; other types: helper.cliptime ms).
 */
package host;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NativeHelper {
    public static final int DEVICE_PORT = 8100, AUDIO_PORT = 8103, COORD_PORT = 8104;
    static final String[] AUDIO_TYPES = { "audio/x-wav", "audio/midi", "audio/amr", "audio/mpeg" };
    static final Map<String, String> state = new ConcurrentHashMap<>();

    public static void start() throws IOException {
        String[][] defaults = { { "version", "205" }, { "imei", "000000000000000" }, { "imsi", "000000000000000" },
                { "bluetooth", "1" }, { "intens", "100" }, { "enalight", "1" } };
        for (String[] d : defaults) state.put(d[0], System.getProperty("helper." + d[0], d[1]));
        serve(DEVICE_PORT, NativeHelper::device);
        serve(COORD_PORT, NativeHelper::coordinates);
        serve(AUDIO_PORT, NativeHelper::audio);
    }

    interface Session { void run(Socket s) throws IOException; }

    static void serve(int port, Session session) throws IOException {
        ServerSocket server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
        daemon("helper-" + port, () -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    daemon("helper-" + port + "-client", () -> {
                        try (s) {
                            session.run(s);
                        } catch (IOException e) {
                            // the app closed the connection
                        }
                    });
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    static void device(Socket s) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
        Writer out = new java.io.OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            int eq = line.indexOf('=');
            if (line.endsWith("?")) {
                String name = line.substring(0, line.length() - 1);
                out.write(name + "=" + state.getOrDefault(name, "") + "\n");
                out.flush();
            } else if (eq > 0) {
                state.put(line.substring(0, eq), line.substring(eq + 1));
            }
        }
    }

    static ByteBuffer le(byte[] b) { return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN); }

    static void coordinates(Socket s) throws IOException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        String[] shift = System.getProperty("helper.shift", "0,0").split(",");
        long dx = Math.round(Double.parseDouble(shift[0].trim()) * 0x384000 / 100000.0);
        long dy = Math.round(Double.parseDouble(shift[1].trim()) * 0x384000 / 100000.0);
        byte[] req = new byte[24];
        while (true) {
            in.readFully(req);
            ByteBuffer r = le(req);
            boolean ok = r.getInt(0) == 0x55aa8008;
            byte[] reply = new byte[16];
            le(reply).putInt(0x0880aa55).putInt(ok ? 0 : 1).putInt((int) (r.getInt(4) + (ok ? dx : 0)))
                    .putInt((int) (r.getInt(8) + (ok ? dy : 0)));
            out.write(reply);
            out.flush();
        }
    }

    static void audio(Socket s) throws IOException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        StringBuilder greeting = new StringBuilder(AUDIO_TYPES.length + "\n");
        for (String t : AUDIO_TYPES) greeting.append(t).append('\n');
        byte[] magic = new byte[4];
        le(magic).putInt(0xff1289aa);
        synchronized (out) {
            out.write(magic);
            out.write(greeting.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
        Map<Integer, Integer> clipMillis = new HashMap<>();
        int[] playing = { 0 };
        byte[] cmd = new byte[32];
        while (true) {
            in.readFully(cmd);
            if (cmd[1] != 'y') continue;
            int id = le(cmd).getShort(2) & 0xffff;
            if (cmd[0] == 1) {
                int end = 5;
                while (end < 29 && cmd[end] != 0) end++;
                String type = new String(cmd, 5, end - 5, StandardCharsets.ISO_8859_1);
                java.io.ByteArrayOutputStream clip = new java.io.ByteArrayOutputStream();
                for (int n; (n = Short.toUnsignedInt(Short.reverseBytes(in.readShort()))) > 0; ) {
                    byte[] block = new byte[n];
                    in.readFully(block);
                    clip.write(block);
                }
                clipMillis.put(id, clipMillis(type, clip.toByteArray()));
            } else if (cmd[0] == 2) {
                long ms = clipMillis.getOrDefault(id, 0);
                synchronized (playing) { playing[0] = id; }
                daemon("helper-audio-play", () -> {
                    try {
                        Thread.sleep(ms);
                        synchronized (playing) {
                            if (playing[0] != id) return;
                            playing[0] = 0;
                        }
                        send(out, 16, 4, id);
                    } catch (InterruptedException | IOException e) {
                        // connection gone
                    }
                });
            } else if (cmd[0] == 3) {
                synchronized (playing) { playing[0] = 0; }
            } else {
                continue;
            }
            send(out, cmd[0], 0, 0);
        }
    }

    static void send(OutputStream out, int a, int b, int id) throws IOException {
        synchronized (out) {
            out.write(new byte[] { (byte) a, (byte) b, (byte) id, (byte) (id >> 8) });
            out.flush();
        }
    }

    /** Length of a clip: a WAV's data size over its byte rate; others a fixed time. */
    static int clipMillis(String type, byte[] clip) {
        ByteBuffer b = le(clip);
        if (clip.length >= 44 && b.getInt(0) == 0x46464952 && b.getInt(8) == 0x45564157) {
            for (int pos = 12; pos + 8 <= clip.length; pos += 8 + b.getInt(pos + 4) + (b.getInt(pos + 4) & 1)) {
                if (b.getInt(pos) == 0x61746164 && b.getInt(28) > 0) // "data"; byte rate at 28
                    return (int) Math.min(60000, Math.min(b.getInt(pos + 4), clip.length - pos - 8) * 1000L / b.getInt(28));
                if (b.getInt(pos + 4) < 0) break;
            }
        }
        return Integer.getInteger("helper.cliptime", 1000);
    }
}
