// Stand-in for the maker's route planner: /j2me/J2MERoute.asp as app/NAV/Navigator.java requests it
// (appendRouteParams, appendStatusParams) and parses it (Navigator.resultCode, then the binary
// GEOVROUT record that app/NAV/RouteTracker.java reads). It plans nothing: from the start (bx, by)
// it goes east or west to the end's longitude, turns there and goes north or south to the end
// (through the via point vx0, vy0 the same way when one is given). Each turn is one route item,
// announced as a left (16) or right (24) turn, and the last item is the destination (4).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static server.AddressService.num;

public class RouteService implements HttpHandler {
    static final int LEFT = 16;
    static final int RIGHT = 24;
    static final int DESTINATION = 4;
    /** Assumed speed for the times, in metres per second (50 km/h). */
    private static final double SPEED = 13.9;
    private static final int HEADER = 135;
    private static final int ITEM = 34;
    private static final int STRIDE = 8;

    public void handle(HttpExchange ex) throws IOException {
        AddressService.send(ex, answer(AddressService.params(ex)));
    }

    /**
     * The reply: error code 0, a title line, a spare line, a number, the route type (tt), the
     * waypoint count (0), nine spare lines, then the route record. A request without start or end
     * gets code 30 (no route).
     */
    static byte[] answer(Map<String, String> p) {
        if (!p.containsKey("bx") || !p.containsKey("by") || !p.containsKey("ex") || !p.containsKey("ey")) {
            return "30\n".getBytes(StandardCharsets.UTF_8);
        }
        List<int[]> targets = new ArrayList<>();
        targets.add(new int[] {num(p.get("bx"), 0), num(p.get("by"), 0)});
        if ("1".equals(p.get("vxyn")) && p.containsKey("vx0")) {
            targets.add(new int[] {num(p.get("vx0"), 0), num(p.get("vy0"), 0)});
        }
        targets.add(new int[] {num(p.get("ex"), 0), num(p.get("ey"), 0)});
        String street = p.getOrDefault("as", "");
        String town = p.getOrDefault("ap", "");
        String goal = street.isEmpty() ? town : town.isEmpty() ? street : street + ", " + town;
        byte[] record = record(targets, street, goal);
        StringBuilder out = new StringBuilder();
        AddressService.lines(out, 0, goal.isEmpty() ? "Route" : "Route to " + goal, "", 0,
                num(p.get("tt"), 0), 0, "", "", "", "", "", "", "", "", "");
        byte[] text = out.toString().getBytes(StandardCharsets.UTF_8);
        byte[] all = new byte[text.length + record.length];
        System.arraycopy(text, 0, all, 0, text.length);
        System.arraycopy(record, 0, all, text.length, record.length);
        return all;
    }

    /**
     * The route record, all in its first block: a 135-byte header, an empty speed limit table, the
     * items (34 bytes each, plus the road name when known) and the points (scale, first point, then
     * 8-byte steps); the last point is the destination in the header.
     */
    static byte[] record(List<int[]> targets, String street, String goal) {
        // the corner points: from a to b along a's latitude, then along b's longitude
        List<int[]> pts = new ArrayList<>();
        pts.add(targets.get(0));
        for (int i = 1; i < targets.size(); i++) {
            int[] a = targets.get(i - 1);
            int[] b = targets.get(i);
            add(pts, new int[] {b[0], a[1]});
            add(pts, b);
        }
        if (pts.size() < 2) {
            add(pts, new int[] {targets.get(0)[0] + 1, targets.get(0)[1]});
        }
        if (pts.size() == 2) {
            int[] a = pts.get(0);
            int[] b = pts.get(1);
            pts.add(1, new int[] {(a[0] + b[0]) / 2, (a[1] + b[1]) / 2});
        }
        int n = pts.size();
        int[] dest = pts.get(n - 1);
        int scaleY = 11132;
        int scaleX = (int) Math.round(11132 * Math.cos(Math.toRadians(pts.get(0)[1] / 100000.0)));
        // segment lengths in decimetres, as RouteTracker computes them
        long[] seg = new long[n];
        long total = 0;
        for (int i = 0; i + 1 < n; i++) {
            long kx = scaleX * (long) (pts.get(i + 1)[0] - pts.get(i)[0]) / 1000L;
            long ky = scaleY * (long) (pts.get(i + 1)[1] - pts.get(i)[1]) / 1000L;
            seg[i] = (long) Math.sqrt(kx * kx + ky * ky);
            total += seg[i];
        }
        // items: one per stretch that ends in a turn, the last ends at the destination
        List<Integer> starts = new ArrayList<>();
        List<Integer> kinds = new ArrayList<>();
        starts.add(0);
        for (int i = 1; i + 1 < n; i++) {
            int turn = turn(pts.get(i - 1), pts.get(i), pts.get(i + 1), scaleX);
            if (turn != 0) {
                kinds.add(turn);
                starts.add(i);
            }
        }
        kinds.add(DESTINATION);

        ByteArrayOutputStream items = new ByteArrayOutputStream();
        long done = 0;
        for (int k = 0; k < starts.size(); k++) {
            int from = starts.get(k);
            int to = k + 1 < starts.size() ? starts.get(k + 1) : n - 1;
            long length = 0;
            for (int i = from; i < to; i++) {
                length += seg[i];
            }
            long remaining = (total - done) / 10;
            done += length;
            String name = kinds.get(k) == DESTINATION ? goal : k + 2 == starts.size() ? street : "";
            byte[] text = name.getBytes(StandardCharsets.UTF_8);
            byte[] r = new byte[ITEM + (text.length > 0 ? 7 : 0)];
            r[0] = (byte) (int) kinds.get(k);
            int16(r, 2, text.length > 0 ? 4 : 0);         // flags: 4 = road name follows
            r[6] = 30;                                    // corridor width in metres
            r[7] = 3;                                     // road class
            int16(r, 8, (int) Math.min(65535, Math.round(remaining / SPEED)));  // seconds left
            int32(r, 10, (int) length);                   // length in decimetres
            int32(r, 16, from);                           // first point
            int32(r, 20, (int) remaining);                // metres left from its start
            int32(r, 24, pts.get(to)[0]);                 // where its manoeuvre is
            int32(r, 28, pts.get(to)[1]);
            if (text.length > 0) {
                r[ITEM + 5] = (byte) Math.min(255, text.length);  // the label text
                items.write(r, 0, r.length);
                items.write(text, 0, Math.min(255, text.length));
            } else {
                items.write(r, 0, r.length);
            }
        }

        int pointCount = n - 1;
        ByteArrayOutputStream points = new ByteArrayOutputStream();
        byte[] b = new byte[12];
        int16(b, 0, scaleX);
        int16(b, 2, scaleY);
        int32(b, 4, pts.get(0)[0]);
        int32(b, 8, pts.get(0)[1]);
        points.write(b, 0, 12);
        for (int i = 1; i < pointCount; i++) {
            if (i % 20 == 0) {
                points.write(b, 0, 4);                    // the scale again every 20 points
            }
            byte[] d = new byte[STRIDE];
            int32(d, 0, pts.get(i)[0] - pts.get(i - 1)[0]);
            int32(d, 4, pts.get(i)[1] - pts.get(i - 1)[1]);
            points.write(d, 0, STRIDE);
        }

        int itemsOffset = HEADER + 3;
        int pointsOffset = itemsOffset + items.size();
        int size = pointsOffset + points.size();
        byte[] out = new byte[size];
        System.arraycopy("GEOVROUT".getBytes(StandardCharsets.US_ASCII), 0, out, 0, 8);
        out[8] = 31;
        out[9] = 1;
        out[0xf] = STRIDE;
        int32(out, 0x18, (int) total);
        int32(out, 0x1c, (int) Math.round(total / 10.0 / SPEED));
        int16(out, 0x20, starts.size());
        int32(out, 0x22, pointCount);
        int16(out, 0x26, size);                           // first block: all of it
        int16(out, 0x28, size);                           // no overview trail
        int16(out, 0x32, 10);                             // arrival radius in metres
        int32(out, 0x34, dest[0]);
        int32(out, 0x38, dest[1]);
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        for (int[] q : pts) {
            minX = Math.min(minX, q[0]);
            minY = Math.min(minY, q[1]);
            maxX = Math.max(maxX, q[0]);
            maxY = Math.max(maxY, q[1]);
        }
        int32(out, 0x3c, minX);
        int32(out, 0x40, minY);
        int32(out, 0x44, maxX);
        int32(out, 0x48, maxY);
        int16(out, 0x5f, itemsOffset);
        int16(out, 0x61, pointsOffset);
        int16(out, 0x63, size);                           // no alternative blocks
        out[0x6b] = (byte) 128;                           // trail zoom 0
        // bytes 135..137: speed limit table with no values and no entries
        System.arraycopy(items.toByteArray(), 0, out, itemsOffset, items.size());
        System.arraycopy(points.toByteArray(), 0, out, pointsOffset, points.size());
        return out;
    }

    /** LEFT or RIGHT for the turn at b coming from a and going to c, 0 for (nearly) straight on. */
    private static int turn(int[] a, int[] b, int[] c, int scaleX) {
        double x1 = (b[0] - a[0]) * (double) scaleX, y1 = (b[1] - a[1]) * 11132.0;
        double x2 = (c[0] - b[0]) * (double) scaleX, y2 = (c[1] - b[1]) * 11132.0;
        double angle = Math.toDegrees(Math.atan2(x1 * y2 - y1 * x2, x1 * x2 + y1 * y2));
        return Math.abs(angle) < 20 ? 0 : angle > 0 ? LEFT : RIGHT;
    }

    private static void add(List<int[]> pts, int[] q) {
        int[] last = pts.get(pts.size() - 1);
        if (last[0] != q[0] || last[1] != q[1]) {
            pts.add(q);
        }
    }

    private static void int16(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
    }

    private static void int32(byte[] b, int at, int v) {
        int16(b, at, v);
        int16(b, at + 2, v >> 16);
    }
}
