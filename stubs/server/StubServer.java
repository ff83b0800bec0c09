// Stand-in for the maker's server (and the news, help, update and tracking servers the app
// names): one plain HTTP server on 127.0.0.1, reached through the hosts file stubs/hosts.
// It answers each request the app makes in the format the app parses: server list, start-up
// check and notify, resource packs (PackBuilder), news, help pages, update page, tracking
// posts and capture uploads; addresses, routes and maps go to AddressService, RouteService
// and MapService. Whatever checks a licence, registration or activation is refused.
package server;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

public final class StubServer implements HttpHandler {
    /** Every port the app's server URLs use (HttpTransfer.serverUrls, serverBaseUrl, the server list). */
    public static final int[] PORTS = { 80, 8080, 8081, 8082, 8083, 8088 };

    private static final List<HttpServer> servers = new ArrayList<>();
    private static ExecutorService pool;

    /** What the server received, for tests: "METHOD path?query" per request. */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** Position reports (tracking.php, followme.asp) and address posts (J2MESetAddr.asp): their parameters. */
    public static final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<>());
    /** Capture uploads: parameters plus "bytes" (size of the uploaded file). */
    public static final List<Map<String, String>> uploads = Collections.synchronizedList(new ArrayList<>());

    private final PackBuilder packs;
    private final Path data;

    StubServer(Path dataDir) { data = dataDir; packs = new PackBuilder(dataDir); }

    public static void main(String[] args) throws IOException {
        int[] ports = args.length == 0 ? PORTS : Arrays.stream(args).mapToInt(Integer::parseInt).toArray();
        start(ports);
        System.out.println("stub server on 127.0.0.1 ports " + Arrays.toString(ports) + ", data " + PackBuilder.dataDir());
    }

    /** Starts one server per port (0: any free port), all with the same handlers; returns the first. */
    public static synchronized HttpServer start(int... ports) throws IOException {
        if (pool == null) pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; });
        StubServer main = new StubServer(PackBuilder.dataDir());
        HttpHandler address = new AddressService(), route = new RouteService(), map = new MapService();
        HttpServer first = null;
        for (int port : ports) {
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
            s.createContext("/", main);
            for (String p : new String[] { "/j2me/J2MEAdres.asp", "/j2me/J2MEInfo.asp", "/j2me/J2MEPoi.asp" })
                s.createContext(p, main.guarded(address));
            s.createContext("/j2me/J2MERoute.asp", main.guarded(route));
            s.createContext("/j2me/J2MEKaart.asp", main.guarded(map));
            s.setExecutor(pool);
            s.start();
            servers.add(s);
            if (first == null) first = s;
        }
        return first;
    }

    public static synchronized void stop() {
        for (HttpServer s : servers) s.stop(0);
        servers.clear();
    }

    /** Logs the request and refuses licence checks before handing it to h. */
    private HttpHandler guarded(HttpHandler h) {
        return ex -> {
            String q = ex.getRequestURI().getRawQuery();
            requests.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + (q == null ? "" : "?" + q));
            if (isLicenceCheck(ex.getRequestURI().toString())) { reply(ex, 403, "refused\n"); return; }
            // The update check: a program older than the [update] minimum of pages.txt gets error
            // code 100 from the server's j2me pages (HttpTransfer then opens the update page and quits).
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/j2me/") && !path.endsWith("/J2MECheck.asp")) {
                byte[] body = ex.getRequestBody().readAllBytes();
                ex.setStreams(new ByteArrayInputStream(body), null);
                String ver = new Request(ex).params.getOrDefault("ver", "");
                ex.setStreams(new ByteArrayInputStream(body), null);
                String minimum = section("pages.txt", "update").get("minimum");
                if (minimum != null && !ver.isEmpty() && compareVersions(ver, minimum) < 0) { reply(ex, 200, "100\n"); return; }
            }
            h.handle(ex);
        };
    }

    /** A request about a licence, registration, activation or unlocking: always refused. */
    static boolean isLicenceCheck(String uri) {
        String u = uri.toLowerCase(Locale.ROOT);
        return u.contains("licen") || u.contains("regist") || u.contains("activat") || u.contains("unlock");
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        guarded(this::serve).handle(ex);
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Request r = new Request(ex);
            if (path.equals("/serverlist/serverlist.txt")) {
                reply(ex, 200, read("serverlist.txt"));
            } else if (path.equals("/j2me/J2MECheck.asp") || path.equals("/j2me/J2MENotify.asp")) {
                reply(ex, 200, "0\n");                       // error code 0: this server answers
            } else if (path.equals("/j2me/J2MESetAddr.asp")) {
                reports.add(r.params);
                reply(ex, 200, "0\n");
            } else if (path.equals("/j2me/J2MEUpload.asp")) {
                upload(ex, r);
            } else if (path.endsWith("/tracking.php") || path.endsWith("/followme.asp")) {
                if (!r.params.containsKey("x") || !r.params.containsKey("y")) { reply(ex, 400, "no position\n"); return; }
                reports.add(r.params);
                reply(ex, 200, "0\n");
            } else if (path.startsWith("/n4adata/")) {
                pack(ex, path.substring("/n4adata/".length()));
            } else if (path.equals("/news/news_id.php") || path.equals("/news/news_msg.php")) {
                news(ex, path.endsWith("news_msg.php"));
            } else if (path.startsWith("/help/") || path.equals("/news/index.php")) {
                String page = section("pages.txt", "pages").get(path.substring(path.lastIndexOf('/') + 1));
                if (page == null) reply(ex, 404, "no such page\n"); else reply(ex, 200, page + "\n");
            } else if (path.equals("/install/update")) {
                String latest = section("pages.txt", "update").getOrDefault("latest", "");
                String ver = r.params.getOrDefault("ver", "");
                reply(ex, 200, compareVersions(ver, latest) < 0 ? "Version " + latest + " is available.\n"
                                                                 : "Version " + ver + " is up to date.\n");
            } else {
                reply(ex, 404, "not served here\n");
            }
        } catch (RuntimeException | IOException e) {
            reply(ex, 500, "stub error: " + e + "\n");
        }
    }

    // ---- resource packs: /n4adata/<kind>_<version>/<file> ----

    private void pack(HttpExchange ex, String rest) throws IOException {
        Matcher m = Pattern.compile("(strings|splash|gui|ime|audio)_([^/]*)/([^/]+)\\.dat").matcher(rest);
        if (!m.matches()) { reply(ex, 404, "no such pack\n"); return; }
        String kind = m.group(1), ver = m.group(2), file = m.group(3);
        byte[] body = null;
        Matcher size = Pattern.compile("(?:splash|gui)_(\\d+)x(\\d+)(?:x(\\d+))?").matcher(file);
        switch (kind) {
            case "strings":
                if (packs.languages().contains(file)) body = packs.strings(ver);
                break;
            case "splash":
                if (size.matches() && size.group(3) == null && file.startsWith("splash_"))
                    body = packs.splash(ver, Integer.parseInt(size.group(1)), Integer.parseInt(size.group(2)));
                break;
            case "gui":
                if (size.matches() && file.startsWith("gui_"))
                    body = packs.gui(ver, Integer.parseInt(size.group(1)), Integer.parseInt(size.group(2)),
                                     size.group(3) == null ? 0 : Integer.parseInt(size.group(3)));
                break;
            case "ime":
                if (file.equals("ime")) body = packs.ime(ver);
                break;
            default: { // audio: <voice>_<format>
                int u = file.lastIndexOf('_');
                if (u > 0 && packs.voices().contains(file.substring(0, u)) && PackBuilder.audioFlag(file.substring(u + 1)) != 0)
                    body = packs.audio(ver, file.substring(u + 1));
            }
        }
        if (body == null) reply(ex, 404, "no such pack\n");
        else send(ex, 200, "application/octet-stream", body);
    }

    // ---- news: news_id.php gives the id line, news_msg.php the message ----

    private void news(HttpExchange ex, boolean message) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String l : Files.readAllLines(data.resolve("news.txt"), StandardCharsets.UTF_8)) if (!l.startsWith("#")) lines.add(l);
        if (lines.isEmpty() || lines.get(0).isBlank()) { reply(ex, 404, "no news\n"); return; }
        reply(ex, 200, message ? String.join("\n", lines.subList(1, lines.size())) : lines.get(0) + "\n");
    }

    // ---- capture upload: multipart with "postparam" (url-encoded) and "postdata" (the file) ----

    private void upload(HttpExchange ex, Request r) throws IOException {
        if (r.file == null || r.file.length == 0 || !r.params.containsKey("n")) { reply(ex, 200, "10026\n"); return; }
        Map<String, String> u = new LinkedHashMap<>(r.params);
        u.put("bytes", Integer.toString(r.file.length));
        uploads.add(u);
        String dir = System.getProperty("stub.uploads");
        if (dir != null) {
            String name = Paths.get(u.getOrDefault("f", "")).getFileName().toString().replaceAll("[^A-Za-z0-9._-]", "_");
            Files.createDirectories(Paths.get(dir));
            Files.write(Paths.get(dir, uploads.size() + "_" + (name.isEmpty() ? "capture" : name)), r.file);
        }
        reply(ex, 200, "0\n");
    }

    // ---- request parameters: query, url-encoded body, multipart parts ----

    static final class Request {
        final Map<String, String> params = new LinkedHashMap<>();
        byte[] file;

        Request(HttpExchange ex) throws IOException {
            decode(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = Optional.ofNullable(ex.getRequestHeaders().getFirst("Content-Type")).orElse("");
            int b = type.indexOf("boundary=");
            if (type.startsWith("multipart/form-data") && b > 0) multipart(body, type.substring(b + 9));
            else if (type.startsWith("application/x-www-form-urlencoded")) decode(new String(body, StandardCharsets.ISO_8859_1).trim());
            else if (body.length > 0) file = body;
        }

        void decode(String q) {
            if (q == null || q.isEmpty()) return;
            for (String kv : q.split("&")) {
                int e = kv.indexOf('=');
                String k = e < 0 ? kv : kv.substring(0, e), v = e < 0 ? "" : kv.substring(e + 1);
                params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }

        void multipart(byte[] body, String boundary) {
            byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, sep, 0);
            while (pos >= 0) {
                int start = pos + sep.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int next = indexOf(body, sep, start);
                if (headEnd < 0 || next < 0) break;
                String head = new String(body, start, headEnd - start, StandardCharsets.ISO_8859_1);
                int end = next - 2; // the CRLF before the boundary
                byte[] part = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, end));
                if (head.contains("name=\"postparam\"")) decode(new String(part, StandardCharsets.ISO_8859_1).trim());
                else if (head.contains("name=\"postdata\"")) file = part;
                pos = next;
            }
        }

        static int indexOf(byte[] a, byte[] p, int from) {
            outer:
            for (int i = Math.max(0, from); i + p.length <= a.length; i++) {
                for (int j = 0; j < p.length; j++) if (a[i + j] != p[j]) continue outer;
                return i;
            }
            return -1;
        }
    }

    // ---- helpers ----

    private String read(String file) throws IOException {
        return Files.readString(data.resolve(file), StandardCharsets.UTF_8);
    }

    private Map<String, String> section(String file, String name) throws IOException {
        Map<String, String> m = new HashMap<>();
        for (String[] f : packs.section(file, name)) m.put(f[0], f.length > 1 ? f[1] : "");
        return m;
    }

    /** Compares dotted versions numerically ("1.2.10" > "1.2.9"). */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parse(x[i]) : 0, q = i < y.length ? parse(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private static int parse(String s) {
        String d = s.replaceAll("\\D.*", "");
        return d.isEmpty() ? 0 : Integer.parseInt(d);
    }

    static void reply(HttpExchange ex, int status, String text) throws IOException {
        send(ex, status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    /** Always a fixed Content-Length: the app reads bodies by their announced length. */
    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(body); }
    }
}
