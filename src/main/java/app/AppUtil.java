package app;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

/** Various utility methods used throughout the application. */
public final class AppUtil
{
    /**
     * Plays a short beep on phones that support {@link
     * Manager#playTone(int, int, int)}.
     */
    public static void beep()
    {
        // The tone plays only when the low bit of DeviceInfo.audioCapabilities is set. Any failure
        // is ignored so a beep never interrupts the caller.
        if ((DeviceInfo.audioCapabilities & 1) != 0) {
            try {
                Manager.playTone(92, 10, 80);
            } catch (Throwable t) {}
        }
    }
    /**
     * Compares two strings case-insensitively and returns an integer less
     * than, equal to, or greater than zero if the first argument is
     * considered to be respectively less than, equal to, or greater than the
     * second.
     */
    public static int compareIgnoreCase(String s, String s2)
    {
        int len1 = s.length();
        int len2 = s2.length();
        int minLen = len1 < len2 ? len1 : len2;
        for (int i = 0; i < minLen; i++) {
            int c1 = Character.toLowerCase(s.charAt(i));
            int c2 = Character.toLowerCase(s2.charAt(i));
            if (c1 != c2)
                return c1 - c2;
        }
        // When one string is a prefix of the other, the shorter sorts first: "abc" before "ABCD".
        return len1 - len2;
    }
    
    /** Counts the number of times a character occurs in a string. */
    public static int countChar(String s, char c)
    {
        int n = 0;
        int i = 0;
        do
        {
            // Searching resumes one past each match, so every occurrence is counted once.
            i = s.indexOf(c, i);
            if (i < 0)
                break;
            i++;
            n++;
        } while (true);
        return n;
    }
     
    /** Loads an image from a byte array, never throwing an exception. */
    public static Image loadImage(byte[] data, int off, int sz)
    {
        // An empty range returns null without asking the platform to decode it.
        if (sz == 0) {
            return null;
        }
        try {
            return Image.createImage(data, off, sz);
        } catch (Throwable e) {
            return null;
        }
    }
    
    /** Loads an image from a byte array, never throwing an exception. */
    public static Image loadImage(byte[] data)
    {
        try {
            return Image.createImage(data, 0, data.length);
        } catch (Throwable t) {
            return null;
        }
    }
    
    /**
     * Scales an image to fit within a rectangle of the specified width and
     * height. Requires that the source rectangle of the image to scale is
     * specified, avoiding scaling areas of the image that will not be
     * included in the scaled result.
     */
    public static Image scaleImage(Image img, int ox, int oy, int srcw,
            int srch, int dstw, int dsth, int transparent, boolean keyTransparent)
    {
        int imgw = img.getWidth();
        int imgh = img.getHeight();
        // Clip the source rectangle to the image first, so getRGB never reads outside it.
        if (ox < 0) {
            srcw += ox;
            ox = 0;
        }
        if (oy < 0) {
            srch += oy;
            oy = 0;
        }
        if (ox + srcw > imgw)
            srcw = imgw - ox;
        if (oy + srch > imgh)
            srch = imgh - oy;
        if (srcw <= 0 || srch <= 0) {
            return null;
        } else {
            int finaldstw = dstw;
            // Fit the source aspect ratio into dstw x dsth. For a 200x100 source into 50x50 this
            // gives 50x25; for 100x200 the height is capped at 50 and the width becomes 25.
            int finaldsth = finaldstw * srch / srcw;
            if (finaldsth > dsth) {
                finaldsth = dsth;
                finaldstw = finaldsth * srcw / srch;
            }
            dstw = finaldstw;
            dsth = finaldsth;
            int srcPixels[] = new int[srcw * srch];
            img.getRGB(srcPixels, 0, srcw, ox, oy, srcw, srch);
            // The top-left source pixel is the background key; with keyTransparent set, it and any pixel
            // whose three channels are all above 160 become transparent.
            int keyPixel = srcPixels[0];
            // Alpha is processed unless DeviceInfo.isLowResDevice is set and the result exceeds
            // 1024 pixels; without alpha, the given transparent colour is written instead of 0.
            boolean useAlpha = !DeviceInfo.isLowResDevice || dstw * dsth <= 1024;
            int dstPixels[] = new int[dstw * dsth];
            int y = 0;
            int i = 0;
            while (y < dsth) {
                for (int x = 0; x < dstw; x++) {
                    // Nearest-neighbour sampling; p2 is the start of the source row, so p1 + p2
                    // always stays inside srcPixels.
                    int p1 = x * srcw / dstw;
                    int p2 = y * srch / dsth * srcw;
                    int p = srcPixels[p1 + p2];
                    if (keyTransparent) {
                        int pr = p >> 16 & 255;
                        int pg = p >> 8 & 255;
                        int pb = p & 255;
                        if (useAlpha) {
                            if (p == keyPixel)
                                p = 0;
                            if (pr > 160 && pg > 160 && pb > 160)
                                p = 0;
                        } else {
                            if (p == keyPixel)
                                p = transparent;
                            if (pr > 160 && pg > 160 && pb > 160)
                                p = transparent;
                        }
                    }
                    dstPixels[i++] = p;
                }
                y++;
            }
            return Image.createRGBImage(dstPixels, dstw, dsth, useAlpha);
        }
    }
    
    /**
     * Returns a substring of a byte array decoded as a character string.
     * Takes the encoding used in the decoder, either ISO-8859-1 or UTF-8.
     */
    public static String bytesToString(byte[] data, int off, int len,
            boolean utf8)
    {
        try {
            for (int z = 0; z < len; z++) {
                // Decoding stops at the first zero byte. Any decoding failure yields "".
                if (data[off + z] == 0) {
                    len = z;
                    break;
                }
            }
            return new String(data, off, len, utf8 ? "UTF-8" : "ISO-8859-1");
        } catch (Throwable e) {
            return "";
        }
    }
    
    /**
     * Returns a substring of a byte array decoded as a character string.
     * Assumes the ISO-8859-1 character encoding.
     */
    public static String latin1ToString(byte[] data, int off, int len) 
    {
        return bytesToString(data, off, len, false);
    }
    
    /**
     * Returns a substring of a byte array decoded as a character string.
     * Assumes the UTF-8 character encoding.
     */
    public static String utf8ToString(byte[] data, int off, int len)
    {
        return bytesToString(data, off, len, true);
    }
    
    /**
     * Returns a byte array decoded as a character string.
     * Assumes the UTF-8 character encoding.
     */
    public static String utf8ToString(byte[] data)
    {
        return bytesToString(data, 0, data.length, true);
    }

    /** Draws a clipped region of an image at an anchored position. */
    public static void drawImageAnchored(Graphics g, Image img,
            int dx, int dy, int w, int h, int ox, int oy, int anchor)
    {
        int oldCX = g.getClipX();
        int oldCY = g.getClipY();
        int oldCW = g.getClipWidth();
        int oldCH = g.getClipHeight();
        int x = dx;
        int y = dy;
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w / 2;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h / 2;
        }
        // The clip limits drawing to the w x h region. The caller's clip is restored afterwards.
        g.setClip(x, y, w, h);    
        // The image is shifted by (ox, oy) so that this point of the image lands at the anchored
        // corner.
        g.drawImage(img, x - ox, y - oy, Graphics.TOP | Graphics.LEFT);
        g.setClip(oldCX, oldCY, oldCW, oldCH);
    }

    /**
     * Encodes a byte array into a Base64 string. 
     * @param array the byte array
     * @param offset the offset in the byte array to read from
     * @param length the maximum number of bytes to read
     */
    public static String base64Encode(byte array[], int offset, int length)
    {
        StringBuffer b = new StringBuffer();
        final String symbols =
                "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz" +
                "0123456789+/";
        BitReader r = new BitReader(array, offset, length);
        while (r.hasMore())
        {
            // One symbol per 6 bits from the reader. No '=' padding is appended here.
            b.append(symbols.charAt(r.readBits(6)));
        }
        return b.toString();
    }
    
    /** Formats a number of bytes concisely. */
    public static String formatSize(int length)
    {
        // Switching at 3 KB and 3 MB keeps at least one significant digit: 3071 gives "3071
        // bytes", 3072 gives "3 KB", and 5000 gives "4 KB".
        if (length < 3072)
            return length + " bytes";
        else if (length < 3145728)
            return (length / 1024) + " KB";
        else
            return (length / 1048576) + " MB";
    }
    
    /** Formats a positive fixed point number. */
    public static String formatFixed(int i, int tensexp, int lHalf, int rHalf)
    {
        StringBuffer b = new StringBuffer();
        int a = tensexp;
        // tensexp is the divisor itself, not an exponent: i=12345 with 100 gives integer part 123.
        b.append(formatPadded(i / a, lHalf, 0));
        i %= a;
        b.append(".");
        b.append(formatPadded(i, rHalf, 0));
        return b.toString();
    }
    
    /** Formats an integer padded with zeros on the left and on the right. */
    public static String formatPadded(int i, int lHalf, int rHalf)
    {
        int a;
        String s = "";
        a = i;
        // Left padding adds one '0' per missing digit: i=7, lHalf=3 gives "007", and i=123 gives
        // "123" unchanged.
        do
        {
            if (lHalf <= 1)
                break;
            if (a < 10)
                s = s + "0";
            lHalf--;
            a /= 10;
        } while(true);
        s = s + i;
        // Right padding appends zeros after the digits, so i=5 with rHalf=2 gives "50".
        do
        {
            if (rHalf <= 1)
                break;
            if (i < 10)
                s = s + "0";
            rHalf--;
            i /= 10;
        } while(true);
        return s;
    }
    
    /** Formats a distance as a metric or imperial value. */
    private static String formatDistanceAuto(int i, int a, int b)
    {
        if (Storage.useImperial) {
            // Storage.useImperial selects imperial units. a is passed as both thresholds, so
            // the rounded-to-ten band is empty.
            return formatImperial(i, a, a, b);
        } else {
            return formatMetric(i, a, a, b);
        }
    }
    
    /** Formats a distance as a metric or imperial value. */
    public static String formatDistanceYards(int m)
    {
        return formatDistanceAuto(m, 1000, 2000);
    }
    
    /** Formats a distance with one digit of precision. */
    public static String formatDistanceCoarse(int m)
    {
        // With a = -1, no value of 0 or more takes the plain-metre band: 450 m gives "0.5 km".
        return formatDistanceAuto(m, -1, 1000);
    }
    
    /** Formats a distance with minimum resolution of 1000 meters. */
    public static String formatDistanceMin(int m)
    {
        if (Storage.useImperial) {
            // Convert to hundredths of a mile.
            m = (int)(m * 1000L / 16093);
            // Rounded to whole miles: 2414 m gives 150 hundredths, which gives 2.
            m = (m + 50) / 100;
            if (m < 1) {
                return "< 1 mi";
            }
        } else {
            // Rounded to whole kilometres. The number is returned without a unit, except below one
            // unit.
            m = (m + 500) / 1000;
            if (m < 1) {
                return "< 1 km";
            }
        }
        return Integer.toString(m);
    }

    /** Formats a distance in kilometers or miles. */
    public static String formatDistanceKm(int m)
    {
        if (Storage.useImperial) {
            // Convert to hundredths of a mile.
            m = (int)(m * 1000L / 16093);
        } else {
            // Hundredths of a kilometre: 1234 m gives 123, which formatScaled shows as "1.2".
            m = (m + 5) / 10;
        }
        // Switch to whole units.
        if (m >= 995)
            return Integer.toString((m + 50) / 100);
        return formatScaled(m, 100, 1);
    }
    
    /** Formats a distance with maximum resolution of 2000 meters. */
    public static String formatDistanceLong(int m)
    {
        return formatDistanceAuto(m, 2000, 4000);
    }
    
    /** Formats a distance with maximum resolution of 200 meters. */
    public static String formatDistanceShort(int m)
    {
        if (Storage.useImperial) {
            return formatImperialAlt(m, 100, 800, 4000);
        } else {
            return formatMetric(m, 100, 1000, 4000);
        }
    }
    
    /**
     * Formats a distance in meters, or in yards if imperial units are used,
     * raised to the next multiple of five.
     */
    public static String formatSpeedRounded(int m)
    {
        if (Storage.useImperial) {
            m = (int)(m * 10936L / 10000L);
        }
        if (m < 0) {
            return "0";
        } else {
            // The result is always above m, rounded up to a multiple of five: 12 gives 15, and 15
            // gives 20.
            return "" + (5 * ((m + 5) / 5));
        }
    }
    
    /** Formats a distance suitable for total route length. */
    public static String formatDistanceSimple(int i) 
    {
        return formatDistanceAuto(i, 1000, 1000);
    }

    private static String formatImperial(int m, int a, int b, int c)
    {
        // yd is m times 1.0936, and mi is in hundredths of a mile. For mi=153 the decimal band
        // gives "1.5 mi".
        int yd = (int)(m * 10936L / 10000);
        int mi = (int)(m * 1000L / 16093);
        if (yd < 0) {
            return "0 yd";
        } else if (yd < a) {
            return yd + " yd";
        } else if (yd < b) {
            return (10 * ((yd + 5) / 10)) + " yd";
        } else if (yd < c) {
            return ((mi + 5) / 100) + "." + (((mi + 5) % 100) / 10) + " mi";
        } else {
            return ((mi + 50) / 100) + " mi";
        }
    }

    private static String formatImperialAlt(int m, int a, int b, int c)
    {
        // Yards are about 1.1 times m, already rounded to ten, and mi is in thousandths of a mile.
        int yd = (110 * m + 50) / 100;
        int mi = (int)(m * 10000L / 16093);
        yd = 10 * ((yd + 5) / 10);
        if (yd < 0) {
            return "0 yd";
        } else if (yd < a) {
            return yd + " yd";
        } else if (yd < b) {
            return (10 * ((yd + 5) / 10)) + " yd";
        } else if (yd < c) {
            return ((mi + 50) / 1000) + "." + (((mi + 50) % 1000) / 100) + " mi";
        } else {
            return ((mi + 50) / 1000) + " mi";
        }
    }

    private static String formatMetric(int m, int a, int b, int c)
    {
        if (m < 0) {
            return "0 m";
        } else if (m < a) {
            return m + " m";
        } else if (m < b) {
            return (10 * ((m + 5) / 10)) + " m";
        } else if (m < c) {
            // One decimal with rounding: 1234 gives "1.2 km", and 1960 gives "2.0 km".
            return ((m + 50) / 1000) + "." + (((m + 50) % 1000) / 100) + " km";
        } else {
            return ((m + 500) / 1000) + " km";
        }
    }

    /** Formats a scaled integer with at most some number of decimals. */
    public static String formatScaled(int i, int j, int k)
    {
        StringBuffer b = new StringBuffer();
        if (k > 0)
        {
            int whole = i / j;
            // Adding j keeps a leading digit on the fraction, so substring(1) keeps zeros after
            // the point. For i=103, j=100, k=1: fraction 103 rounds to 10, giving "1.0"; for i=196
            // it rounds to 20, the carry adds one to whole and the result is "2.0". j must be a
            // multiple of 10 to the power k.
            int fraction = i % j + j;
            int n = 1;
            for (int z = 0; z < k; z++) n *= 10;
            int decscale = j / n;
            int a = 0;
            fraction = (fraction + decscale / 2) / decscale;
            a = fraction - n;
            whole += a / n;
            b.append(whole);
            b.append(".");
            b.append(Integer.toString(fraction).substring(1));
        }
        else
        {
            b.append((i + j / 2) / j);
        }
        return b.toString();
    }
    
    /** Formats a MAC address. */
    public static String formatMac(String mac)
    {
        StringBuffer b = new StringBuffer();
        // Twelve characters are grouped in pairs, "AABBCCDDEEFF" giving "AA:BB:CC:DD:EE:FF". Other
        // lengths are returned unchanged.
        if (mac == null || mac.length() == 0) {
            return "---";
        } else if (mac.length() != 12) {
            return mac;
        } else {
            for (int i = 0; i < 12; i += 2) {
                if (i > 0) b.append(":");
                b.append(mac.substring(i, i + 2));
            }
            return b.toString();
        }
    }
    
    /**
     * Formats a speed in meters per hour as a speed in kilometers per hour
     * or, if imperial units are used, in miles per hour.
     *
     * @param withUnit true to include the unit in the formatted speed
     */
    public static String formatSpeed(int m, boolean withUnit)
    {
        if (m < 0) {
            return "---";
        } else if (Storage.useImperial) {
            // Meters per hour become hundredths of a mile per hour, then are rounded to whole mph.
            // m * 1000 is int arithmetic.
            m = (int)(m * 1000 / 16093);
            return "" + ((m + 50) / 100) + (withUnit ? " mph" : "");
        } else {
            return "" + ((m + 500) / 1000) + (withUnit ? " km/h" : "");
        }
    }
    
    /** Returns all pixels in an image as an ARGB array. */
    public static int[] getPixels(Image img)
    {
        if (img == null) {
            return null;
        } else {
            int w = img.getWidth();
            int h = img.getHeight();
            int pixels[] = new int[w * h];
            img.getRGB(pixels, 0, w, 0, 0, w, h);
            return pixels;
        }
    }
    
    /** Returns a character string as a byte array, never throwing. */
    public static byte[] stringToBytes(String s, boolean utf)
    {
        // Null input or an unsupported encoding yields null.
        try {
            return s.getBytes(utf ? "UTF-8" : "ISO-8859-1");
        } catch (Throwable e) {
            return null;
        }
    }
    
    /** Returns a character string as a UTF-8 encoded byte array. */
    public static byte[] stringToUtf8Bytes(String s)
    {
        return stringToBytes(s, true);
    }
    
    /** Returns the current time in milliseconds truncated to 32 bits. */
    public static int currentTimeMillisInt()
    {
        // The int value wraps about every 24.8 days, so compare only differences.
        return (int)System.currentTimeMillis();
    }
    
    /** Returns a byte in hexadecimal as a character string. */
    public static String toHex(byte b, int minchars)
    {
        // Masking keeps negative bytes in the 0-255 range.
        return toHexPadded(b & 255, minchars);
    }
    
    /**
     * Returns the hexadecimal representation of a value as a character string
     * with a minimum number of characters.
     */
    public static String toHexPadded(int i, int k)
    {
        char out[] = new char[64];
        int outlen = 0;
        while (outlen < 64 && i != 0) {
            // Digits are filled from the end of the buffer and are uppercase. Zero still yields
            // one '0': toHex((byte)10, 2) gives "0A".
            out[63 - outlen++] = hexDigit(i & 15);
            i /= 16;
        }
        for (; outlen == 0 || outlen < k;) {
            out[63 - outlen++] = '0';
        }
        return new String(out, 63 - outlen + 1, outlen);
    }
    
    /** Returns the number represented by a hexadecimal character. */
    public static int hexDigitValue(char c) 
    {
        // Expects '0'-'9' or uppercase 'A'-'F'.
        if (c >= 'A')
            return (c - 65) + 10;
        else
            return c - 48;
    }
    
    /** Returns the hexadecimal digit represented by the lower nibble. */
    private static char hexDigit(int i)
    {
        if (i >= 10)
            return (char)(65 + (i - 10));
        else
            return (char)(48 + i);
    }
    
    /** Returns true if the string is non-null with a positive length. */
    public static boolean isNotEmpty(String s)
    {
        return s != null && s.length() > 0;
    }
    
    /**
     * Replaces all line breaks in a StringBuffer object with Windows line
     * breaks.
     */
    public static void convertNewlinesToCrlf(StringBuffer s)
    {
        char src[] = s.toString().toCharArray();
        int newlines = 0;
        // Newlines are counted first so the output array is sized once. Copying then runs
        // backwards, putting '\r' before each '\n'.
        int i = src.length - 1;
        for (; i >= 0; i--) {
            if (src[i] == '\n') newlines++;
        }
        if (newlines > 0) {
            int j = (i = src.length - 1) + newlines;
            char dst[] = new char[src.length + newlines];
            for (; i >= 0; i--) {
                dst[j--] = src[i];
                if (src[i] == '\n') {
                    dst[j--] = '\r';
                }
            }
            s.setLength(0);        
            s.append(dst, 0, src.length + newlines);
        }
    }

    /** Returns the current time as a 64-bit value. */
    public static long currentTimeMillis()
    {
        return System.currentTimeMillis();
    }
    
    /** Returns true if two byte arrays hold the same bytes in a region. */
    public static boolean regionEquals(byte a1[], byte a2[], int offset, int count)
    {
        // Compares count bytes at the same index offset in both arrays. count of 0 or less gives true.
        while (count > 0) {
            if (a1[offset] != a2[offset])
                return false;
            count--;
            offset++;
        }
        return true;
    }

    /** Returns true if two integer arrays are equal, otherwise false. */
    public static boolean arraysEqual(int a1[], int a2[])
    {
        // A null array never equals anything, not even another null.
        if (a1 == null || a2 == null) {
            return false;
        }
        if (a1.length != a2.length) {
            return false;
        }
        for (int z = 0; z < a1.length; z++) {
            if (a1[z] != a2[z]) {
                return false;
            }
        }
        return true;
    }
    
    /** Returns a copy of a region of a byte array. */
    public static byte[] copyOfRange(byte src[], int srcpos, int length)
    {
        // The third argument is a length, not an end index.
        byte a[] = new byte[length];
        System.arraycopy(src, srcpos, a, 0, length);
        return a;
    }
    
    /** Returns true if the string is exactly "true". */
    public static boolean parseBoolean(String s)
    {
        if (s == null) {
            return false;
        } else {
            // The comparison is case-sensitive.
            return s.equals("true");
        }
    }
    
    /** Parses the first run of digits in a string, or returns zero. */
    public static int parseLeadingInt(String s)
    {
        int len = s.length();
        int i;
        for (i = 0; i < len; ++ i)
        {
            // "abc42x7" gives 42. A run too long for an int gives 0.
            if (Character.isDigit(s.charAt(i)))
            {
                break;
            }
        }
        int start = i;
        if (start >= len)
        {
            return 0;
        }
        for (; i < len; ++ i)
        {
            if (!Character.isDigit(s.charAt(i)))
            {
                break;
            }
        }
        int end = i;
        return parseIntOrDefault(s.substring(start, end), 0);
    }

    /**
     * Converts a fixed-point number into an integer by multiplying it by a
     * scale factor.
     */
    public static int parseFixedPoint(char s[],
            int offset, int length, int scale)
    {
        int i;
        int p = -1;
        int si = offset;
        int ei = si + length;
        // The last '.' in the range is taken as the decimal point.
        for (i = si; i < ei; ++ i)
        {
            if (s[i] == '.') p = i;
        }
        int f = 0;
        if (p >= 0)
        {
            i = p + 1;
            int max = ei;
            ei = p;
            int mul = scale;

            // Each fraction digit is weighted by the scale divided by a further 10. "12.345" with
            // scale 1000 gives 345 + 12000 = 12345; digits finer than the scale are dropped, so
            // "1.239" with scale 100 gives 123.
            for (; i < max; )
            {
                mul /= 10;
                if (mul < 1)
                {
                    break;
                }
                char c = s[i];
                if (c < '0' || c > '9')
                {
                    break;
                }
                f += (c - '0') * mul;
                ++ i;
            }
        }
        // The integer part is read only up to the first non-digit.
        int t = parseDigits(s, si, ei - si);
        return f + scale * t;
    }
    
    /** Parses the leading digits of a character range as an integer. */
    public static int parseDigits(char s[], int off, int len)
    {
        int result = 0;
        int end = off + len;
        for (int i = off; i < end; i++) {
            char c = s[i];
            if (!(c < '0' || c > '9')) {
                result = result * 10 + (c - 48);
                continue;
            }
            break;
        }
        return result;
    }
        
    /**
     * Backport of {@link java.lang.Integer#parseInt(String)} that returns
     * a default value in case of failure.
     */
    public static int parseIntOrDefault(String s, int d)
    {
        if (s == null) {
            return d;
        } else {
            try {
                return Integer.parseInt(s);
            } catch (NumberFormatException ex) {
                return d;
            }
        }
    }
    
    /** Parses an integer, returning zero in case of failure. */
    public static int parseIntOrZero(String s)
    {
        return parseIntOrDefault(s, 0);
    }

    /**
     * Parses a string in form x.y.z and returns an integer representing the
     * parsed version number.
     */
    public static int parseVersion(String s)
    {
        // Return 0 for invalid versions.
        if (s == null) {
            return 0;
        }
        int first = s.indexOf('.');
        if (first < 0) {
            return 0;
        }
        int second = s.indexOf('.', first + 1);
        if (second< 0) {
            return 0;
        }
        // Each component fills 8 bits, so "1.2.3" gives 0x010203 (66051). Components above 255
        // overlap the next field, and fewer than two dots gives 0.
        return
                parseIntOrZero(s.substring(0, first)) << 16 |
                parseIntOrZero(s.substring(first + 1, second)) << 8 |
                parseIntOrZero(s.substring(second + 1, s.length()));
    }

    /**
     * Returns a value within a range derived from the current time.
     */
    public static int randomInRange(int min, int max)
    {
        // The truncated time can be negative, so the remainder is negated. Calls made within the
        // same 100 ms return the same value.
        int r = currentTimeMillisInt() / 100 % (max - min + 1);
        if (r < 0) r = -r;
        return min + r;
    }
    
    /**
     * Replaces all pixels of a color by another color. If the full parameter
     * is true, replaces exact colors; if it is false, recolors the image
     * while preserving the alpha channel.
     */
    public static Image replaceColor(Image img, int from, int to, boolean full, 
            int[] pixels)
    {
        if (img == null) {
            return null;
        }
        int w = img.getWidth();
        int h = img.getHeight();
        // A caller-supplied buffer is reused and must hold at least w * h entries; a shorter one
        // yields null.
        if (pixels != null) {
            if (pixels.length < w * h) {
                return null;
            }
        } else {
            pixels = new int[w * h];
        }
        img.getRGB(pixels, 0, w, 0, 0, w, h);
        if (full) {
            for (int i = pixels.length - 1; i >= 0; i--) {
                if (pixels[i] == from) {
                    pixels[i] = to;
                }
            }
        } else {
            for (int i = pixels.length - 1; i >= 0; i--) {
                // Only the RGB bits are compared here, so from must carry no alpha. The original
                // alpha is ORed into to, so to should hold only RGB bits.
                if ((pixels[i] & 0x00FFFFFF) == from) {
                    pixels[i] = to | (pixels[i] & 0xFF000000);
                }
            }
        }
        // The same alpha rule as in scaleImage applies.
        boolean wwai = !DeviceInfo.isLowResDevice || w * h <= 1024;
        return Image.createRGBImage(pixels, w, h, wwai);
    }
    
    /**
     * Backport of {@link java.lang.Thread#sleep(long)} with an integer
     * parameter and silent exception handling.
     */
    public static void sleep(int millis)
    {
        try {
            // Interruption is consumed and the sleep may end early without notice.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Do nothing.
        }
    }
    
    /** Returns a substring of a string, never throwing an exception. */
    public static String safeSubstring(String s, int offset, int length)
    {
        try {
            // The length is clamped to the end of the string. Null input or a negative offset
            // yields null.
            if (length + offset > s.length()) {
                length = s.length() - offset;
            }
            return s.substring(offset, offset + length);
        } catch (Throwable e) {
            return null;
        }
    }
    
    /** Backport of {@link java.lang.String#trim()}. */
    public static String trim(String s)
    {
        int len = s.length();
        int start = 0;
        while (start < len) {
            char c = s.charAt(start);
            // Only tab, space, LF and CR are stripped.
            if (c == '\t' || c == ' ' || c == '\n' || c == '\r') {
                start++;
            } else {
                break;
            }
        }
        int end = len - 1;
        while (end >= 0) {
            char c = s.charAt(end);
            if (c == '\t' || c == ' ' || c == '\n' || c == '\r') {
                end--;
            } else {
                break;
            }
        }
        if (end < start) {
            return "";
        } else {
            // Important optimization if the string is already trimmed.
            if (start == 0 && end == len - 1) {
                return s;
            } else {
                return s.substring(start, end + 1);
            }
        }
    }
    
    /** Returns a copy of the first elements of a string array. */
    public static String[] copyArray(String arr[], int count)
    {
        String result[] = new String[count];
        // count must not exceed arr.length.
        for (int i = 0; i < count; i++) {
            result[i] = arr[i];
        }
        return result;
    }
    
    /** Returns the left substring of a string, never throwing an exception. */
    public static String safeLeft(String s, int offset)
    {
        try {
            // A negative offset or null input yields null.
            if (offset > s.length()) {
                offset = s.length();
            }
            return s.substring(0, offset);
        } catch (Throwable e) {
            return null;
        }
    }
}
