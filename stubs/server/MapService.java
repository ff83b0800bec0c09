// Stand-in for the maker's map server: /j2me/J2MEKaart.asp as app/KRT/MapView.java requests and
// parses it. Instead of map art it sends one plain PNG of the requested pixel size, with the world
// rectangle (Dutch grid, decimetres) that the requested centre, corner or rectangle and zoom step give;
// a request in degrees (t=8, the map around a route or a position) gets an empty vector map
// (GEOSPDAT TQP2, app/KRT/VectorMapView.java) of that size, its rectangle in degrees times 100000.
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
     * map (1 centre, 2 rectangle to show, 0 lower left corner). The answer is a picture item, type
     * 0 (or the requested picture type 1..3) in grid decimetres, or for t=8 a vector item in degrees.
     */
    static byte[] section(Map<String, String> p) {
        int type = num(p.get("t"), 5);
        int w = Math.max(1, num(p.get("w"), 176));
        int h = Math.max(1, num(p.get("h"), 208));
        int mode = num(p.get("c"), 1);
        int[] a = {num(p.get("x1"), 0), num(p.get("y1"), 0)};
        int[] b = {num(p.get("x2"), 0), num(p.get("y2"), 0)};
        boolean degrees = type == 8;
        int scale = Math.max(-2, Math.min(10, num(p.get("s"), 0)));
        int cx = a[0];
        int cy = a[1];
        if (mode == 2) {
            cx = (a[0] + b[0]) / 2;
            cy = (a[1] + b[1]) / 2;
            for (scale = -2; scale < 10 && (Math.abs(b[0] - a[0]) > (long) w * res(scale, degrees)
                    || Math.abs(b[1] - a[1]) > (long) h * res(scale, degrees)); scale++) {
            }
        }
        int unit = res(scale, degrees);
        int left = mode == 0 ? a[0] : cx - w * unit / 2;
        int bottom = mode == 0 ? a[1] : cy - h * unit / 2;
        byte[] png = degrees ? vector(w, h) : blank(w, h);
        StringBuilder out = new StringBuilder();
        AddressService.lines(out, 1, "/kaart/blank" + w + "x" + h + (degrees ? ".dat" : ".png"), png.length, scale,
                degrees ? 8 : type >= 1 && type <= 3 ? type : 0, left, bottom, left + w * unit,
                bottom + h * unit, 0, "", "", "", 0, "", "", "", "");
        byte[] text = out.toString().getBytes(StandardCharsets.UTF_8);
        byte[] all = new byte[text.length + png.length];
        System.arraycopy(text, 0, all, 0, text.length);
        System.arraycopy(png, 0, all, text.length, png.length);
        return all;
    }

    /** An empty vector map of w by h pixels: the 64-byte TQP2 header, its three layers empty. */
    private static byte[] vector(int w, int h) {
        byte[] b = new byte[64];
        System.arraycopy("GEOSPDATTQP2".getBytes(StandardCharsets.US_ASCII), 0, b, 0, 12);
        b[12] = 4;
        b[13] = 1;
        b[35] = (byte) w;
        b[36] = (byte) (w >> 8);
        b[37] = (byte) h;
        b[38] = (byte) (h >> 8);
        for (int at = 39; at < 55; at += 4) {
            b[at] = 64;                                   // layer starts and end: the header's end
        }
        return b;
    }

    /**
     * Decimetres per pixel of a zoom step: 1 m at step -2, doubling each step; in degrees times
     * 100000 the same number of units (one is about a metre) over ten.
     */
    private static int res(int scale, boolean degrees) {
        return degrees ? 1 << (scale + 2) : 10 << (scale + 2);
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
}
