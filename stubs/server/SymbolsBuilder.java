// Writes the turn symbol table /res/symbols.dat that app/NAV/SymbolRenderer.java loads from the jar
// (in place of the maker's drawn symbols): four plain shapes, a straight arrow, a left turn arrow
// (drawn mirrored for right turns), a flag for the destination and a cross for off the route.
// Run once: java -cp <classes> server.SymbolsBuilder [out file], from the project root.
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class SymbolsBuilder {

    // segment flags: 4 filled, 16 in the foreground colour (no colour bytes follow)
    private static final int FILL = 16 | 4;
    private static final int LINE = 16;

    public static void main(String[] args) throws IOException {
        Path out = Path.of(args.length > 0 ? args[0] : "src/main/resources/res/symbols.dat");
        byte[][] shapes = {
            shape(seg(FILL, 0, 40, 95, 40, 40, 20, 40, 50, 5, 80, 40, 60, 40, 60, 95, 40, 95)),
            shape(seg(FILL, 0, 55, 95, 55, 45, 30, 45, 30, 62, 5, 35, 30, 8, 30, 25, 75, 25, 75, 95, 55, 95)),
            shape(seg(FILL, 0, 18, 5, 26, 5, 26, 95, 18, 95, 18, 5), seg(FILL, 0, 26, 5, 85, 22, 26, 40, 26, 5)),
            shape(seg(LINE, 4, 15, 15, 85, 85), seg(LINE, 4, 85, 15, 15, 85)),
        };
        // type, shape, mirrored; the first entry is also what unknown types get
        int[][] entries = {
            {210, 0, 0},
            {16, 1, 0}, {17, 1, 0}, {18, 1, 0}, {19, 1, 0}, {20, 1, 0}, {21, 1, 0}, {22, 1, 0}, {23, 1, 0},
            {24, 1, 1}, {25, 1, 1}, {26, 1, 1}, {27, 1, 1}, {28, 1, 1}, {29, 1, 1}, {30, 1, 1}, {31, 1, 1},
            {316, 1, 0}, {318, 1, 0}, {319, 1, 0}, {324, 1, 1}, {326, 1, 1}, {327, 1, 1},
            {41, 1, 0}, {50, 1, 0}, {402, 1, 0}, {42, 1, 1}, {51, 1, 1}, {401, 1, 1},
            {4, 2, 0}, {108, 2, 0}, {208, 2, 0}, {308, 2, 0},
            {2, 3, 0},
        };
        int[] offsets = new int[shapes.length];
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int i = 0; i < shapes.length; i++) {
            offsets[i] = data.size();
            data.write(shapes[i]);
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        byte[] header = new byte[16];
        header[8] = (byte) entries.length;                // entry count, at most 127
        file.write(header);
        for (int[] e : entries) {
            int at = offsets[e[1]];                       // counted from the end of the table
            file.write(new byte[] {(byte) e[0], (byte) (e[0] >> 8), 0, (byte) e[2], (byte) at, (byte) (at >> 8)});
        }
        file.write(data.toByteArray());
        Files.createDirectories(out.getParent());
        Files.write(out, file.toByteArray());
        System.out.println(out + ": " + entries.length + " entries, " + file.size() + " bytes");
    }

    /** A symbol: segment count, the box 0..100 in both directions (percent of the cell), segments. */
    private static byte[] shape(byte[]... segments) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(segments.length);
        b.writeBytes(new byte[] {0, 0, 100, 100});
        for (byte[] s : segments) {
            b.writeBytes(s);
        }
        return b.toByteArray();
    }

    /** A polygon segment: flags, stroke width, point count, x y pairs (percent of the cell). */
    private static byte[] seg(int flags, int width, int... xy) {
        byte[] s = new byte[3 + xy.length];
        s[0] = (byte) flags;
        s[1] = (byte) width;
        s[2] = (byte) (xy.length / 2);
        for (int i = 0; i < xy.length; i++) {
            s[3 + i] = (byte) xy[i];
        }
        return s;
    }
}
