// Stand-in for the maker's address server: /j2me/J2MEAdres.asp (town, street and number search),
// /j2me/J2MEInfo.asp (the address at a position) and /j2me/J2MEPoi.asp (points of interest near a
// position), answered from the small table data/places.txt in the line format that
// app/ADR/AddressSearch.java parses. Also holds the request and reply helpers of the three services.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AddressService implements HttpHandler {

    record Town(int id, String name, String municipality, String province, int x, int y) {}

    record Street(int id, Town town, String name, int first, int last, String postcode,
                  int x1, int y1, int x2, int y2) {}

    record Poi(int category, int sub, String name, Town town, String street, String number,
               String phone, int x, int y) {}

    /** An address found: street (may be null for a town alone), house number and position. */
    record Hit(Town town, Street street, int number, int x, int y) {}

    private static int countryId;
    private static String countryName = "";
    private static List<Town> towns;
    private static List<Street> streets;
    private static List<Poi> pois;

    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex);
        String path = ex.getRequestURI().getPath();
        send(ex, answer(path.substring(path.lastIndexOf('/') + 1), p));
    }

    /** The reply body for a request to the named page with the given parameters. */
    static byte[] answer(String page, Map<String, String> p) {
        load();
        StringBuilder out = new StringBuilder();
        byte[] tail = new byte[0];
        if (page.equalsIgnoreCase("J2MEInfo.asp")) {
            info(p, out);
        } else if (page.equalsIgnoreCase("J2MEPoi.asp")) {
            pois(p, out);
        } else {
            int c = num(p.get("c"), -1);
            switch (c) {
                case 12 -> townList(p, out);
                case 40 -> streetList(p, out);
                case 30, 31, 32, 33 -> tail = address(c, p, out);
                default -> lines(out, "Unknown address request c=" + c);
            }
        }
        byte[] text = out.toString().getBytes(StandardCharsets.UTF_8);
        byte[] all = Arrays.copyOf(text, text.length + tail.length);
        System.arraycopy(tail, 0, all, text.length, tail.length);
        return all;
    }

    // c=12: the towns starting with ap. Reply 10: flags, count, then per town: code (the country id
    // the app keeps as houseId), name, municipality, town id (apmt of the next requests),
    // province, province code.
    private static void townList(Map<String, String> p, StringBuilder out) {
        String key = lower(p.get("ap"));
        int max = limit(p.get("mxn"), 100);
        List<Town> found = new ArrayList<>();
        for (Town t : towns) {
            if (lower(t.name).startsWith(key) && found.size() < max) {
                found.add(t);
            }
        }
        lines(out, 0, 10, 0, found.size());
        for (Town t : found) {
            lines(out, countryId, t.name, t.municipality, t.id, t.province, 0);
        }
    }

    // c=40: the streets of the chosen town starting with as. Reply 20: flags, count, then per street:
    // name, district (the municipality where it differs from the town, as replies 30..33 carry it;
    // the app sends it back as asca), street id, link.
    private static void streetList(Map<String, String> p, StringBuilder out) {
        Town town = findTown(p);
        String key = lower(p.get("as"));
        int max = limit(p.get("mxn"), 100);
        List<Street> found = new ArrayList<>();
        for (Street s : streets) {
            if ((town == null || s.town == town) && lower(s.name).startsWith(key) && found.size() < max) {
                found.add(s);
            }
        }
        lines(out, 0, 20, 0, found.size());
        for (Street s : found) {
            lines(out, s.name, district(s.town), s.id, "");
        }
    }

    // c=30..33: the address itself. Reply c: kind, count, then per address: country id, 0, town,
    // street, municipality, house number, country, postcode, x, y, level, zoom; then six level
    // counts and, when the request carries a map query, the map section (returned as bytes).
    private static byte[] address(int c, Map<String, String> p, StringBuilder out) {
        List<Hit> hits = new ArrayList<>();
        if (c == 31) {
            freeText(p.get("str"), hits);
        } else {
            Town town = findTown(p);
            String street = lower(p.get("as"));
            int number = num(digits(p.get("ah")), 0);
            if (town != null && street.isEmpty()) {
                hits.add(new Hit(town, null, 0, town.x, town.y));
            } else if (town != null) {
                for (Street s : streets) {
                    if (s.town == town && lower(s.name).equals(street)) {
                        hits.add(at(s, number));
                    }
                }
                for (Street s : streets) {
                    if (hits.isEmpty() && s.town == town && lower(s.name).startsWith(street)) {
                        hits.add(at(s, number));
                    }
                }
            }
        }
        lines(out, 0, c, 2, hits.size());
        for (Hit h : hits) {
            lines(out, countryId, 0, h.town.name, h.street == null ? "" : h.street.name, district(h.town),
                    h.number > 0 ? Integer.toString(h.number) : "", countryName,
                    h.street == null ? "" : h.street.postcode, h.x, h.y, 0, 0);
        }
        if (!hits.isEmpty()) {
            lines(out, 0, 0, 0, 0, 0, 0);
            if (p.containsKey("nk") && p.containsKey("w")) {
                p.put("x1", Integer.toString(hits.get(0).x));
                p.put("y1", Integer.toString(hits.get(0).y));
                p.put("c", "1");
                return MapService.section(p);
            }
        }
        return new byte[0];
    }

    // c=31 sends one text ("Town Street 12" in any order): each part is matched on its own.
    private static void freeText(String text, List<Hit> hits) {
        String t = " " + lower(text).replace(',', ' ') + " ";
        int number = 0;
        for (String w : t.trim().split(" +")) {
            if (!w.isEmpty() && Character.isDigit(w.charAt(0))) {
                number = num(digits(w), 0);
            }
        }
        for (Town town : towns) {
            if (!t.contains(" " + lower(town.name) + " ")) {
                continue;
            }
            for (Street s : streets) {
                if (s.town == town && t.contains(" " + lower(s.name) + " ")) {
                    hits.add(at(s, number));
                }
            }
            if (hits.isEmpty()) {
                hits.add(new Hit(town, null, 0, town.x, town.y));
            }
        }
    }

    // J2MEInfo.asp x, y: the house on the street nearest to the position (none beyond 2 km). Reply:
    // country id, 0, town, district, six extra lines (province, country, postcode, distance in m, "", ""),
    // street, postcode, title, note, house number, x, y of the address.
    private static void info(Map<String, String> p, StringBuilder out) {
        int x = num(p.get("x"), 0);
        int y = num(p.get("y"), 0);
        Street best = null;
        double bestD = Double.MAX_VALUE;
        double bestT = 0;
        for (Street s : streets) {
            double t = project(s, x, y);
            double d = meters(x, y, lerp(s.x1, s.x2, t), lerp(s.y1, s.y2, t));
            if (d < bestD) {
                best = s;
                bestD = d;
                bestT = t;
            }
        }
        if (best == null || bestD > 2000) {
            lines(out, "No address known here");
            return;
        }
        int number = (int) Math.round(best.first + bestT * (best.last - best.first));
        Hit h = at(best, number);
        lines(out, 0, countryId, 0, h.town.name, district(h.town), h.town.province, countryName,
                best.postcode, Math.round(bestD), "", "", best.name, best.postcode,
                best.name + " " + number, "", Integer.toString(number), h.x, h.y);
    }

    // J2MEPoi.asp: mc category (9999 with n: by name), sc subcategory, mx count, x, y (or bx, by of
    // a route) the point to sort by distance, all=1 no point. Reply: count, detail line count, then
    // per place: name, address, category, subcategory, "distance,distance,0,0", country id, 0, town,
    // municipality, street, number, phone, x, y, detail lines (the phone).
    private static void pois(Map<String, String> p, StringBuilder out) {
        int mc = num(p.get("mc"), 0);
        int sc = num(p.get("sc"), 0);
        String name = lower(p.get("n"));
        int max = limit(p.get("mx"), 20);
        String xs = p.containsKey("x") ? p.get("x") : p.get("bx");
        String ys = p.containsKey("y") ? p.get("y") : p.get("by");
        boolean near = xs != null && ys != null && !"1".equals(p.get("all"));
        int x = num(xs, 0);
        int y = num(ys, 0);
        List<Poi> found = new ArrayList<>();
        for (Poi poi : pois) {
            boolean match = mc == 9999 ? lower(poi.name).contains(name)
                    : poi.category == mc && (sc == 0 || poi.sub == sc);
            if (match) {
                found.add(poi);
            }
        }
        found.sort(near ? Comparator.comparingDouble(q -> meters(x, y, q.x, q.y))
                : Comparator.comparing(q -> q.name));
        if (found.size() > max) {
            found = found.subList(0, max);
        }
        lines(out, 0, found.size(), 1);
        for (Poi q : found) {
            long d = near ? Math.round(meters(x, y, q.x, q.y)) : 0;
            lines(out, q.name, q.street + " " + q.number + ", " + q.town.name, q.category, q.sub,
                    d + "," + d + ",0,0", countryId, 0, q.town.name, district(q.town), q.street, q.number,
                    q.phone, q.x, q.y, q.phone);
        }
    }

    /** The district of a town's addresses: its municipality where that is another name, else "". */
    private static String district(Town t) {
        return t.municipality.equals(t.name) ? "" : t.municipality;
    }

    private static Hit at(Street s, int number) {
        double t = 0.5;
        if (number > 0 && s.last > s.first) {
            number = Math.max(s.first, Math.min(s.last, number));
            t = (number - s.first) / (double) (s.last - s.first);
        }
        return new Hit(s.town, s, number, (int) Math.round(lerp(s.x1, s.x2, t)),
                (int) Math.round(lerp(s.y1, s.y2, t)));
    }

    /** The town named by apmt (its id, as the town list sent it) or else by ap. */
    private static Town findTown(Map<String, String> p) {
        int id = num(p.get("apmt"), 0);
        for (Town t : towns) {
            if (t.id == id && lower(t.name).equals(lower(p.get("ap")))) {
                return t;
            }
        }
        for (Town t : towns) {
            if (lower(t.name).equals(lower(p.get("ap")))) {
                return t;
            }
        }
        return null;
    }

    /** Position along street s (0 at its start, 1 at its end) nearest to x, y. */
    private static double project(Street s, int x, int y) {
        double k = Math.cos(Math.toRadians(y / 100000.0));
        double dx = (s.x2 - s.x1) * k;
        double dy = s.y2 - s.y1;
        double len = dx * dx + dy * dy;
        if (len == 0) {
            return 0;
        }
        double t = ((x - s.x1) * k * dx + (y - s.y1) * dy) / len;
        return Math.max(0, Math.min(1, t));
    }

    private static double lerp(int a, int b, double t) {
        return a + (b - a) * t;
    }

    /** Distance in meters between two points in the app's units (degrees times 100000). */
    static double meters(double x1, double y1, double x2, double y2) {
        double k = Math.cos(Math.toRadians((y1 + y2) / 200000.0));
        double dx = (x2 - x1) * 1.11195 * k;
        double dy = (y2 - y1) * 1.11195;
        return Math.sqrt(dx * dx + dy * dy);
    }

    private static synchronized void load() {
        if (towns != null) {
            return;
        }
        List<Town> t = new ArrayList<>();
        List<Street> s = new ArrayList<>();
        List<Poi> q = new ArrayList<>();
        Map<Integer, Town> byId = new HashMap<>();
        try {
            for (String line : Files.readAllLines(dataFile("places.txt"), StandardCharsets.UTF_8)) {
                String[] f = line.split("\\|", -1);
                switch (f[0]) {
                    case "country" -> {
                        countryId = num(f[1], 0);
                        countryName = f[2];
                    }
                    case "town" -> {
                        Town town = new Town(num(f[1], 0), f[2], f[3], f[4], num(f[5], 0), num(f[6], 0));
                        t.add(town);
                        byId.put(town.id, town);
                    }
                    case "street" -> s.add(new Street(num(f[1], 0), byId.get(num(f[2], 0)), f[3],
                            num(f[4], 0), num(f[5], 0), f[6], num(f[7], 0), num(f[8], 0),
                            num(f[9], 0), num(f[10], 0)));
                    case "poi" -> q.add(new Poi(num(f[1], 0), num(f[2], 0), f[3], byId.get(num(f[4], 0)),
                            f[5], f[6], f[7], num(f[8], 0), num(f[9], 0)));
                    default -> { }
                }
            }
        } catch (IOException e) {
            System.out.println("AddressService: " + e);
        }
        streets = s;
        pois = q;
        towns = t;
    }

    // ---- helpers shared by the services of this folder ----

    /** The data folder: system property stub.data, else stubs/server/data under the working directory. */
    static Path dataFile(String name) {
        return Path.of(System.getProperty("stub.data", "stubs/server/data"), name);
    }

    /**
     * The request parameters: those of the URL and those of the body, which the app posts as a form
     * or, with binary data, as the part "postparam" of a multipart body.
     */
    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        addParams(p, ex.getRequestURI().getRawQuery());
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/")) {
            int i = body.indexOf("name=\"postparam\"");
            int start = i < 0 ? -1 : body.indexOf("\r\n\r\n", i);
            int end = start < 0 ? -1 : body.indexOf("\r\n--", start + 4);
            body = start < 0 ? "" : body.substring(start + 4, end < 0 ? body.length() : end);
        } else if (type != null && !type.startsWith("application/x-www-form-urlencoded")) {
            body = "";
        }
        addParams(p, body.trim());
        return p;
    }

    static void addParams(Map<String, String> p, String query) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** Sends a reply with its length, which the app's readers need. */
    static void send(HttpExchange ex, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(body);
        }
    }

    /** Appends each value as one line ending in "\n". */
    static void lines(StringBuilder out, Object... values) {
        for (Object v : values) {
            out.append(v == null ? "" : v.toString().replace('\n', ' ')).append('\n');
        }
    }

    static int num(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static int limit(String s, int fallback) {
        int n = num(s, fallback);
        return n > 0 ? n : fallback;
    }

    private static String digits(String s) {
        int i = 0;
        while (s != null && i < s.length() && Character.isDigit(s.charAt(i))) {
            i++;
        }
        return s == null ? "" : s.substring(0, i);
    }

    private static String lower(String s) {
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
    }
}
