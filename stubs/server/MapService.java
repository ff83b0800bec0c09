// Stand-in for the maker's map server: /j2me/J2MEKaart.asp as app/KRT/MapView.java requests and
// parses it. Instead of map art it sends one plain PNG of the requested pixel size, with the world
// rectangle (Dutch grid, decimetres) that the requested centre, corner or rectangle and zoom step give.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import javax.imageio.ImageIO;

import static server.AddressService.num;

public class MapService implements HttpHandler {

    public void handle(HttpExchange ex) throws IOException {
        byte[] body = section(AddressService.params(ex));
        byte[] all = new byte[body.length + 2];
        all[0] = '0';
        all[1] = '\n';
        System.arraycopy(body, 0, all, 2, body.length);
        AddressService.send(ex, all);
    }

    /**
     * The map part of a reply (MapView.parseResponse): item count; per item its name, byte size,
     * zoom step, type, left, bottom, right, top, group, kind, label, text, index; four spare lines;
     * then the item bytes. t is the map type (8: coordinates in degrees times 100000, others:
     * Dutch grid in decimetres), s the zoom step, w and h the size in pixels, c how x1..y2 place the
     * map (1 centre, 2 rectangle to show, 0 lower left corner). The answer is always a picture
     * item, type 0 (or the requested picture type 1..3), so its coordinates are grid decimetres.
     */
    static byte[] section(Map<String, String> p) {
        int type = num(p.get("t"), 5);
        int w = Math.max(1, num(p.get("w"), 176));
        int h = Math.max(1, num(p.get("h"), 208));
        int mode = num(p.get("c"), 1);
        int[] a = {num(p.get("x1"), 0), num(p.get("y1"), 0)};
        int[] b = {num(p.get("x2"), 0), num(p.get("y2"), 0)};
        if (type == 8) {
            a = toGrid(a[0], a[1]);
            b = toGrid(b[0], b[1]);
        }
        int scale = Math.max(-2, Math.min(10, num(p.get("s"), 0)));
        int cx = a[0];
        int cy = a[1];
        if (mode == 2) {
            cx = (a[0] + b[0]) / 2;
            cy = (a[1] + b[1]) / 2;
            for (scale = -2; scale < 10 && (Math.abs(b[0] - a[0]) > (long) w * res(scale)
                    || Math.abs(b[1] - a[1]) > (long) h * res(scale)); scale++) {
            }
        }
        int left = mode == 0 ? a[0] : cx - w * res(scale) / 2;
        int bottom = mode == 0 ? a[1] : cy - h * res(scale) / 2;
        byte[] png = blank(w, h);
        StringBuilder out = new StringBuilder();
        AddressService.lines(out, 1, "/kaart/blank" + w + "x" + h + ".png", png.length, scale,
                type >= 1 && type <= 3 ? type : 0, left, bottom, left + w * res(scale),
                bottom + h * res(scale), 0, "", "", "", 0, "", "", "", "");
        byte[] text = out.toString().getBytes(StandardCharsets.UTF_8);
        byte[] all = new byte[text.length + png.length];
        System.arraycopy(text, 0, all, 0, text.length);
        System.arraycopy(png, 0, all, text.length, png.length);
        return all;
    }

    /** Decimetres per pixel of a zoom step: 1 m at step -2, doubling each step. */
    private static int res(int scale) {
        return 10 << (scale + 2);
    }

    private static byte[] blank(int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xF2EFE9));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /**
     * Degrees times 100000 (WGS84) to the Dutch grid in decimetres, by the published polynomial
     * approximation (good to about a metre in the Netherlands).
     */
    static int[] toGrid(int x, int y) {
        double f = 0.36 * (y / 100000.0 - 52.15517440);
        double l = 0.36 * (x / 100000.0 - 5.38720621);
        double gx = 155000 + 190094.945 * l - 11832.228 * f * l - 114.221 * f * f * l - 32.391 * l * l * l
                - 0.705 * f - 2.340 * f * f * f * l - 0.608 * f * l * l * l - 0.008 * l * l
                + 0.148 * f * f * l * l * l;
        double gy = 463000 + 309056.544 * f + 3638.893 * l * l + 73.077 * f * f - 157.984 * f * l * l
                + 59.788 * f * f * f + 0.433 * l - 6.439 * f * f * l * l - 0.032 * f * l
                + 0.092 * l * l * l * l - 0.054 * f * l * l * l * l;
        return new int[] {(int) Math.round(gx * 10), (int) Math.round(gy * 10)};
    }
}
