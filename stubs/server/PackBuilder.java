// Stand-in for the maker's server: builds the resource packs the app downloads or ships
// (strings GSTR, splash GSPL, GUI GGUI, input method GIME, audio GAUD) from the small data
// files in stubs/server/data, in the layouts the app's parsers read (StringResources,
// SplashScreen, GuiResources, InputMethodManager, AudioPlayer).
// main(outDir, stringsVersion, audioVersion) writes res/strings.dat and res/audio.aut for the jar.
package server;

import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import javax.imageio.ImageIO;

public final class PackBuilder {
    /** Default descriptor versions of the packs shipped in the jar (AppStringsVersion, AppAudioVersion). */
    public static final String STRINGS_VERSION = "1.0.0", AUDIO_VERSION = "1.0.0";

    private final Path dir;

    public PackBuilder(Path dataDir) { dir = dataDir; }

    /** The data folder: system property stub.data, else stubs/server/data under the working folder or a parent. */
    public static Path dataDir() {
        String p = System.getProperty("stub.data");
        if (p != null) return Paths.get(p);
        for (Path d = Paths.get("").toAbsolutePath(); d != null; d = d.getParent()) {
            Path c = d.resolve("stubs/server/data");
            if (Files.isDirectory(c)) return c;
        }
        return Paths.get("stubs/server/data");
    }

    public static void main(String[] args) throws IOException {
        Path out = Paths.get(args.length > 0 ? args[0] : "src/main/resources/res");
        PackBuilder b = new PackBuilder(dataDir());
        Files.createDirectories(out);
        Files.write(out.resolve("strings.dat"), b.strings(args.length > 1 ? args[1] : STRINGS_VERSION));
        Files.write(out.resolve("audio.aut"), b.audio(args.length > 2 ? args[2] : AUDIO_VERSION, "pcm8"));
        System.out.println("wrote " + out.resolve("strings.dat") + ", " + out.resolve("audio.aut"));
    }

    // ---- data files: "[section]" headers, TAB fields, '#' comments ----

    Map<String, List<String[]>> sections(String file) throws IOException {
        Map<String, List<String[]>> m = new LinkedHashMap<>();
        List<String[]> cur = null;
        for (String line : Files.readAllLines(dir.resolve(file), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            if (line.startsWith("[") && line.endsWith("]")) {
                m.put(line.substring(1, line.length() - 1), cur = new ArrayList<>());
            } else if (cur != null) {
                String[] f = line.split("\t", -1);
                for (int i = 0; i < f.length; i++) f[i] = f[i].replace("\\n", "\n");
                cur.add(f);
            }
        }
        return m;
    }

    List<String[]> section(String file, String name) throws IOException {
        return sections(file).getOrDefault(name, List.of());
    }

    // ---- little-endian writer ----

    static final class Out extends ByteArrayOutputStream {
        Out b(int v) { write(v & 0xff); return this; }
        Out s(int v) { return b(v).b(v >> 8); }
        Out i24(int v) { return s(v).b(v >> 16); }
        Out i(int v) { return s(v).s(v >> 16); }
        Out bytes(byte[] d) { write(d, 0, d.length); return this; }
        Out fixed(String t, int n) { byte[] d = Arrays.copyOf(t.getBytes(StandardCharsets.ISO_8859_1), n); return bytes(d); }
        Out zeros(int n) { return bytes(new byte[n]); }
        void putS(int at, int v) { buf[at] = (byte) v; buf[at + 1] = (byte) (v >> 8); }
        void putI(int at, int v) { putS(at, v); putS(at + 2, v >> 16); }
    }

    static byte[] utf8(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    static int num(String[] f, int i, int dflt) {
        return f.length > i && !f[i].isBlank() ? Integer.parseInt(f[i].trim()) : dflt;
    }

    static String str(String[] f, int i) { return f.length > i ? f[i] : ""; }

    /** "a:x,b:y" pairs. */
    static List<String[]> pairs(String s) {
        List<String[]> l = new ArrayList<>();
        if (s != null && !s.isBlank()) for (String p : s.split(",")) l.add(p.split(":", 2));
        return l;
    }

    // ---- GSTR: strings, help, zones, languages, voices, POI categories ----

    /** Language file names the server offers ("default" and section [languages]). */
    public Set<String> languages() throws IOException {
        Set<String> s = new LinkedHashSet<>(List.of("default"));
        for (String[] f : section("strings.txt", "languages")) s.add(f[0]);
        return s;
    }

    public Set<String> voices() throws IOException {
        Set<String> s = new LinkedHashSet<>();
        for (String[] f : section("strings.txt", "voices")) s.add(f[0]);
        return s;
    }

    public byte[] strings(String version) throws IOException {
        Map<String, List<String[]>> m = sections("strings.txt");
        Map<String, String> header = new HashMap<>();
        for (String[] f : m.getOrDefault("header", List.of())) header.put(f[0], str(f, 1));
        byte[][] sec = new byte[16][];
        // section 0: 3-byte entries (u16 offset, u8 length; 255 = zero-terminated) per id, then the texts
        TreeMap<Integer, String> texts = new TreeMap<>();
        for (String[] f : m.getOrDefault("strings", List.of())) texts.put(Integer.parseInt(f[0]), str(f, 1));
        int total = texts.isEmpty() ? 0 : texts.lastKey();
        Out idx = new Out(), txt = new Out();
        for (int id = 1; id <= total; id++) {
            byte[] t = utf8(texts.getOrDefault(id, ""));
            idx.s(txt.size()).b(t.length < 255 ? t.length : 255);
            txt.bytes(t);
            if (t.length >= 255) txt.b(0);
        }
        sec[0] = idx.bytes(txt.toByteArray()).toByteArray();
        // section 1: u16 offset per help id, then zero-terminated texts; offset 0 is an empty text
        TreeMap<Integer, String> help = new TreeMap<>();
        for (String[] f : m.getOrDefault("help", List.of())) help.put(Integer.parseInt(f[0]), str(f, 1));
        int helpCount = help.isEmpty() ? 0 : help.lastKey();
        Out hIdx = new Out(), hTxt = new Out();
        hTxt.b(0);
        for (int id = 1; id <= helpCount; id++) {
            String t = help.get(id);
            if (t == null) { hIdx.s(0); continue; }
            hIdx.s(hTxt.size());
            hTxt.bytes(utf8(t)).b(0);
        }
        sec[1] = hIdx.bytes(hTxt.toByteArray()).toByteArray();
        // sections 2 and 3: zone areas (code, name) and zones
        Out areas = new Out(), zones = new Out();
        List<String[]> zl = m.getOrDefault("zones", List.of());
        for (String[] f : zl) {
            List<String[]> a = pairs(str(f, 5));
            byte[] sn = utf8(str(f, 2)), ln = utf8(str(f, 3));
            zones.b(num(f, 0, 0)).b(num(f, 1, 0)).s(areas.size()).b(a.size()).b(sn.length).b(ln.length)
                 .b(num(f, 4, -1) + 1).bytes(sn).bytes(ln);
            for (String[] p : a) { byte[] n = utf8(p[1]); areas.b(Integer.parseInt(p[0])).b(n.length).bytes(n); }
        }
        sec[2] = areas.toByteArray();
        sec[3] = zones.toByteArray();
        // section 4: languages (name length, detail length, level + 1, file name, shown name)
        Out langs = new Out();
        List<String[]> ll = m.getOrDefault("languages", List.of());
        for (String[] f : ll) { byte[] n = utf8(f[0]), d = utf8(str(f, 1)); langs.b(n.length).b(d.length).b(0).bytes(n).bytes(d); }
        sec[4] = langs.toByteArray();
        // section 5: voices (3 lengths, flags, level + 1, voice id, name, subtitle)
        Out voices = new Out();
        List<String[]> vl = m.getOrDefault("voices", List.of());
        for (String[] f : vl) {
            byte[] id = utf8(f[0]), n = utf8(str(f, 1)), s = utf8(str(f, 2));
            voices.b(id.length).b(n.length).b(s.length).b(num(f, 3, 1)).b(num(f, 4, 0) + 1).bytes(id).bytes(n).bytes(s);
        }
        sec[5] = voices.toByteArray();
        // section 6: POI categories (id, group, name length, u16 child count, level + 1, name, children)
        Out nodes = new Out();
        List<String[]> pl = m.getOrDefault("poi", List.of());
        for (String[] f : pl) {
            byte[] n = utf8(str(f, 2));
            List<String[]> ch = pairs(str(f, 4));
            nodes.b(num(f, 0, 0)).b(num(f, 1, 0)).b(n.length).s(ch.size()).b(num(f, 3, -1) + 1).bytes(n);
            for (String[] c : ch) { byte[] cn = utf8(c[1]); nodes.s(Integer.parseInt(c[0])).b(cn.length).b(0).bytes(cn); }
        }
        sec[6] = nodes.toByteArray();
        Out h = new Out();
        h.fixed("GSTR", 4).b(24).b(1).fixed(version, 8).fixed(header.getOrDefault("appname", ""), 8)
         .fixed(header.getOrDefault("appid", ""), 8).b(0).s(total).s(helpCount).s(0).s(zl.size())
         .b(ll.size()).b(vl.size()).b(pl.size()).b(0).b(0);
        for (int i = 0; i < 16; i++) {
            int n = sec[i] == null ? 0 : sec[i].length;
            if (n > 0xffff) throw new IOException("string pack section " + i + " too large: " + n);
            h.s(n);
        }
        for (byte[] s : sec) if (s != null) h.bytes(s);
        return h.toByteArray();
    }

    // ---- GSPL: splash, one blank PNG of the screen size ----

    static byte[] png(int w, int h, int argb) throws IOException {
        BufferedImage img = new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < img.getHeight(); y++) for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, argb);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(img, "png", o);
        return o.toByteArray();
    }

    public byte[] splash(String version, int w, int h) throws IOException {
        byte[] img = png(w, h, 0xff000000);
        Out o = new Out();
        o.fixed("GSPL", 4).b(1).b(1).fixed(version, 8).i(img.length).i(0).zeros(54 - 22);
        return o.bytes(img).toByteArray();
    }

    // ---- GGUI: metrics for the screen, blank images in entries 10..18, no sprites or bitmap fonts ----

    public byte[] gui(String version, int w, int h, int dpi) throws IOException {
        List<byte[]> entries = new ArrayList<>();
        for (int i = 0; i < 19; i++) entries.add(i >= 10 ? png(16, 16, 0) : new byte[0]);
        Out o = new Out();
        o.fixed("GGUI", 4).b(0x0e).b(1).fixed(version, 8)
         .s(dpi > 0 ? dpi : 130)          // pixels per inch, for milsToPixels
         .b(4).b(4)                       // middleFront * 2, middleBack / 2
         .b(Math.max(12, h / 26))         // character height
         .b(w > h ? 3 : 4)                // rows of the grid menus
         .b(2).b(0)                       // padding, top space
         .b(Math.min(255, w * 2 / 3)).b(Math.min(255, h * 2 / 5)); // largest icon area
        o.zeros(118 - o.size()).s(entries.size());
        for (byte[] e : entries) o.s(e.length);
        o.zeros(216 - o.size());
        for (byte[] e : entries) o.bytes(e);
        return o.toByteArray();
    }

    // ---- GIME: pinyin syllables with their characters ----

    public byte[] ime(String version) throws IOException {
        List<String[]> words = new ArrayList<>();
        for (String line : Files.readAllLines(dir.resolve("ime.txt"), StandardCharsets.UTF_8))
            if (!line.isBlank() && !line.startsWith("#")) words.add(line.split("\t", 2));
        int base = Integer.MAX_VALUE;
        for (String[] w : words) for (char c : w[1].toCharArray()) base = Math.min(base, c - 1);
        Out index = new Out(), bits = new Out();
        for (String[] w : words) {
            String key = w[0].toUpperCase(Locale.ROOT);
            TreeSet<Integer> chars = new TreeSet<>();
            for (char c : w[1].toCharArray()) chars.add((int) c);
            // per word: 3-bit zero short-delta count, 4-bit width, deltas from base upward, a zero delta
            int width = 1, last = base;
            for (int c : chars) { width = Math.max(width, 32 - Integer.numberOfLeadingZeros(c - last)); last = c; }
            Bits run = new Bits().put(0, 3).put(width, 4);
            last = base;
            for (int c : chars) { run.put(c - last, width); last = c; }
            byte[] r = run.put(0, width).bytes();
            bits.bytes(r);
            Bits e = new Bits().put(key.length(), 3).put(r.length, 11);
            for (char c : key.toCharArray()) e.put(c == 'Ü' ? 26 : c - 'A', 5);
            index.bytes(e.bytes());
        }
        Out o = new Out();
        o.fixed("GIME", 4).b(1).b(1).fixed(version, 8).s(base).s(words.size()).s(20 + index.size());
        return o.bytes(index.toByteArray()).bytes(bits.toByteArray()).toByteArray();
    }

    /** MSB-first bit writer, padded to whole bytes. */
    static final class Bits {
        private final ByteArrayOutputStream o = new ByteArrayOutputStream();
        private int cur, n;
        Bits put(int v, int width) {
            for (int b = width - 1; b >= 0; b--) {
                cur = cur << 1 | (v >> b & 1);
                if (++n == 8) { o.write(cur); cur = 0; n = 0; }
            }
            return this;
        }
        byte[] bytes() { if (n > 0) { o.write(cur << (8 - n)); cur = 0; n = 0; } return o.toByteArray(); }
    }

    // ---- GAUD: clips (WAV tones or tone sequences) and phrases (sequences of clips) ----

    /** Format flag for a format name in the download path; 0 when no such clips can be made. */
    public static int audioFlag(String format) {
        switch (format) {
            case "pcm8": return 1;
            case "ton": return 2;
            case "gsm": case "gsm8": case "gsms": return 4; // served as plain PCM wave, which the same players take
            default: return 0;
        }
    }

    public byte[] audio(String version, String format) throws IOException {
        int flag = audioFlag(format);
        if (flag == 0) throw new IOException("no clips in format " + format);
        Map<String, List<String[]>> m = sections("audio.txt");
        List<String> names = new ArrayList<>();
        List<byte[]> clips = new ArrayList<>();
        List<Integer> ids = new ArrayList<>();
        for (String[] f : m.getOrDefault("clips", List.of())) {
            names.add(f[0]);
            ids.add(num(f, 1, 1));
            int hz = num(f, 2, 0), ms = num(f, 3, 100);
            clips.add(flag == 2 ? toneSequence(hz, ms) : wav(hz, ms));
        }
        if (clips.size() > 256) throw new IOException("too many clips");
        TreeMap<Integer, byte[]> phrases = new TreeMap<>();
        for (String[] f : m.getOrDefault("phrases", List.of())) {
            String[] seq = str(f, 1).trim().split("\\s+");
            if (seq.length > 16) throw new IOException("phrase longer than 16 clips: " + f[0]);
            byte[] s = new byte[seq.length];
            for (int i = 0; i < seq.length; i++) {
                int k = names.indexOf(seq[i]);
                if (k < 0) throw new IOException("unknown clip " + seq[i]);
                s[i] = (byte) k;
            }
            for (int id : expand(f[0])) phrases.put(id, s);
        }
        int tableOffset = 48, sampleTableOffset = tableOffset + 7 * phrases.size();
        int headerOffset = sampleTableOffset + 9 * clips.size();
        Out seqs = new Out(), table = new Out();
        for (Map.Entry<Integer, byte[]> e : phrases.entrySet()) {
            table.i(e.getKey()).b(e.getValue().length).s(seqs.size());
            seqs.bytes(e.getValue());
        }
        int dataOffset = headerOffset + seqs.size();
        Out o = new Out();
        o.fixed("GAUD", 4).b(13).b(1).fixed(version, 8).s(flag).i(tableOffset).s(phrases.size())
         .i(headerOffset).s(0).i(sampleTableOffset).s(clips.size()).i(dataOffset).b(0).b(0).b(0);
        o.zeros(48 - o.size());
        o.bytes(table.toByteArray());
        for (int i = 0; i < clips.size(); i++) o.i(0).i24(clips.get(i).length).s(ids.get(i));
        o.bytes(seqs.toByteArray());
        for (byte[] c : clips) o.bytes(c);
        return o.toByteArray();
    }

    /** Phrase ids: "A|B<<S|..." where each part is a list "a,b-c" (ranges inclusive); all combinations. */
    static List<Integer> expand(String expr) {
        List<Integer> acc = List.of(0);
        for (String part : expr.trim().split("\\|")) {
            int shift = 0;
            int sh = part.indexOf("<<");
            if (sh >= 0) { shift = Integer.parseInt(part.substring(sh + 2).trim()); part = part.substring(0, sh); }
            List<Integer> vals = new ArrayList<>();
            for (String item : part.trim().split(",")) {
                String[] r = item.trim().split("-");
                int a = Integer.decode(r[0].trim()), b = r.length > 1 ? Integer.decode(r[1].trim()) : a;
                for (int v = a; v <= b; v++) vals.add(v << shift);
            }
            List<Integer> next = new ArrayList<>();
            for (int x : acc) for (int v : vals) next.add(x | v);
            acc = next;
        }
        return acc;
    }

    /** 8-bit mono 8 kHz PCM wave: a sine tone (0 Hz: silence) with short fades. */
    static byte[] wav(int hz, int ms) {
        int rate = 8000, n = rate * ms / 1000, fade = Math.min(n / 4, 80);
        Out o = new Out();
        o.fixed("RIFF", 4).i(36 + n).fixed("WAVE", 4).fixed("fmt ", 4).i(16).s(1).s(1).i(rate).i(rate).s(1).s(8)
         .fixed("data", 4).i(n);
        for (int i = 0; i < n; i++) {
            double env = Math.min(1.0, Math.min(i, n - 1 - i) / (double) Math.max(1, fade));
            o.b(128 + (int) Math.round(hz == 0 ? 0 : 90 * env * Math.sin(2 * Math.PI * hz * i / rate)));
        }
        return o.toByteArray();
    }

    /** JSR-135 tone sequence: version 1, tempo 120, resolution 64, one note (or a rest for 0 Hz). */
    static byte[] toneSequence(int hz, int ms) {
        int note = hz <= 0 ? -1 : (int) Math.round(69 + 12 * Math.log(hz / 440.0) / Math.log(2));
        int dur = Math.max(1, Math.min(127, ms * 64 / 2000)); // 120 beats a minute, 64 units a whole note
        return new byte[] { -2, 1, -3, 30, -4, 64, (byte) Math.max(-1, Math.min(127, note)), (byte) dur };
    }
}
