/*
 * Static helpers shared across the game. They cover image loading that returns null instead of
 * throwing, decoding bytes to strings and encoding strings to bytes, and MIDP drawing helpers.
 * They also handle number and distance formatting, hex and decimal parsing, and small array and
 * clock utilities. The methods hold no state and only call each other as thin wrappers, such as
 * formatDecimal over formatPadded or parseInt over parseIntOr.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

public final class GameUtils {

    public static void playBeep() {
        // Does nothing when media is unsupported, and any error from the tone call is ignored.
        if (AppConfig.mediaSupported) {
            try {
                Manager.playTone(92, 10, 80);
            } catch (Throwable t) {}
        }
    }

    public static Image loadImageRange(byte[] data, int offset, int length) {
        // A zero length returns null without attempting a decode; invalid image data also yields
        // null.
        if (length == 0) {
            return null;
        }
        try {
            return Image.createImage(data, offset, length);
        } catch (Throwable t) {
            return null;
        }
    }

    public static Image loadImage(byte[] data) {
        try {
            return Image.createImage(data, 0, data.length);
        } catch (Throwable t) {
            return null;
        }
    }

    public static String decodeString(byte[] data, int offset, int length, boolean utf8) {
        // Treats the bytes as zero-terminated: the first zero byte shortens length. For example, a
        // zero at index 2 of a 4-byte range yields a 2-character string.
        for (int i = 0; i < length; i++) {
            if (data[offset + i] == 0) {
                length = i;
                break;
            }
        }
        try {
            return new String(data, offset, length, utf8 ? "UTF-8" : "ISO-8859-1");
        } catch (Throwable t) {
            return "";
        }
    }

    public static String decodeLatin1(byte[] data, int offset, int length) {
        return decodeString(data, offset, length, false);
    }

    public static String decodeUtf8(byte[] data, int offset, int length) {
        return decodeString(data, offset, length, true);
    }

    public static void fillBorderedRect(Graphics g, int fillColor, int borderColor, int x, int y, int width, int height) {
        g.setColor(fillColor);
        g.fillRect(x, y, width, height);
        // A negative borderColor draws only the fill.
        if (borderColor >= 0) {
            g.setColor(borderColor);
            g.drawRect(x, y, width, height);
        }
    }

    /**
     * Shows a width by height window of image at the anchor point, taking the window's top-left
     * source pixel from srcRect and trueCenter.
     */
    public static void drawImageAnchored(Graphics g, Image image, int x, int y, int width, int height, int srcRect, int trueCenter, int flags) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // The flag bits match the MIDP Graphics anchor constants RIGHT (8), BOTTOM (32), HCENTER
        // (1) and VCENTER (2). Each set bit moves x or y back to the window's top-left corner.
        if ((flags & 8) != 0) {
            x -= width;
        }
        if ((flags & 32) != 0) {
            y -= height;
        }
        if ((flags & 1) != 0) {
            x -= width / 2;
        }
        if ((flags & 2) != 0) {
            y -= height / 2;
        }
        // Clipping to the window and offsetting the image by the source position shows only that
        // region; the caller's clip is restored afterwards.
        g.setClip(x, y, width, height);
        g.drawImage(image, x - srcRect, y - trueCenter, 20);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public static String formatDecimal(int value, int divisor, int wholeDigits, int fractionDigits) {
        // Example: formatDecimal(1205, 100, 0, 2) gives whole part 12 and remainder 5, which is
        // padded to 05, so the result is 12.05.
        return new StringBuffer().append(formatPadded(value / divisor, wholeDigits, 0)).append(".").append(formatPadded(value % divisor, 0, fractionDigits)).toString();
    }

    public static String formatPadded(int value, int leading, int trailing) {
        String result = "";
        int remaining = value;
        // Both loops add one zero for each digit position the value does not fill, and both pad on
        // the left. For example, formatPadded(7, 3, 0) gives 007 and formatPadded(5, 0, 3) gives
        // 005.
        for (int i = leading; i > 1; i--) {
            if (remaining < 10) {
                result = new StringBuffer().append(result).append("0").toString();
            }
            remaining /= 10;
        }
        result = new StringBuffer().append(result).append(value).toString();
        remaining = value;
        for (int i = trailing; i > 1; i--) {
            if (remaining < 10) {
                result = new StringBuffer().append("0").append(result).toString();
            }
            remaining /= 10;
        }
        return result;
    }

    public static String formatDistance(int metres) {
        // Kilometres are truncated, so 1999 gives 1 km.
        return metres < 1000 ? new StringBuffer().append(metres).append(" m").toString() : new StringBuffer().append(metres / 1000).append(" km").toString();
    }

    public static String formatDistanceKm(int metres) {
        // Rounds to the nearest kilometre and adds no unit, so 1499 gives 1 and 1500 gives 2.
        return metres < 500 ? "< 1 km" : new StringBuffer().append("").append((metres + 500) / 1000).toString();
    }

    public static String formatFixed(int value, int scale, int decimals) {
        int whole = value / scale;
        // Example: formatFixed(1234, 100, 2) gives 12.34. With decimals set to 0 the remainder is
        // dropped and the result is 12.
        value %= scale;
        return decimals > 0 ? new StringBuffer().append("").append(whole).append(".").append(formatPadded(value, 0, decimals)).toString() : new StringBuffer().append("").append(whole).toString();
    }

    public static String formatMac(String macHex) {
        StringBuffer buffer = new StringBuffer();
        // Null or empty input yields three dashes; any length other than 12 is returned unchanged.
        if (macHex == null || macHex.length() == 0) {
            return "---";
        }
        if (macHex.length() != 12) {
            return macHex;
        }
        // Splits the 12 hex characters into six pairs joined by colons.
        for (int i = 0; i < 12; i += 2) {
            if (i > 0) {
                buffer.append(":");
            }
            buffer.append(macHex.substring(i, i + 2));
        }
        return buffer.toString();
    }

    public static int[] getPixels(Image image) {
        if (image == null) {
            return null;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        return pixels;
    }

    public static byte[] getBytes(String text, boolean utf8) {
        try {
            return text.getBytes(utf8 ? "UTF-8" : "ISO-8859-1");
        } catch (Throwable t) {
            return null;
        }
    }

    public static byte[] getBytesUtf8(String text) {
        return getBytes(text, true);
    }

    public static int currentTimeMillisInt() {
        // The value is truncated to int and wraps, so only the difference between two readings is
        // meaningful.
        return (int) System.currentTimeMillis();
    }

    public static String toHex(int value, int minDigits) {
        // Digits are written from the end of the buffer. Because the shift is unsigned, a negative
        // value ends the loop after eight digits.
        char[] digits = new char[64];
        int count = 0;
        while (count < 64 && value != 0) {
            digits[63 - count] = hexDigit(value & 15);
            value >>>= 4;
            count++;
        }
        // Pads with zeros up to minDigits and always emits at least one digit: toHex(255, 4) gives
        // 00FF and toHex(0, 0) gives 0.
        while (count == 0 || count < minDigits) {
            digits[63 - count] = '0';
            count++;
        }
        return new String(digits, 63 - count + 1, count);
    }

    public static int hexValue(char ch) {
        // Expects an uppercase hex digit: 'A' gives 10 and '7' gives 7.
        return ch >= 'A' ? ch - 'A' + 10 : ch - '0';
    }

    private static char hexDigit(int value) {
        return value >= 10 ? (char) (65 + value - 10) : (char) (48 + value);
    }

    public static boolean isNotEmpty(String str) {
        return str == null || str.length() <= 0 ? false : true;
    }

    public static long nowMillis() {
        return System.currentTimeMillis();
    }

    public static boolean regionEquals(byte[] data1, byte[] data2, int offset, int length) {
        // Compares the same offset range in both arrays; a non-positive length returns true.
        while (length > 0) {
            if (data1[offset] != data2[offset]) {
                return false;
            }
            length--;
            offset++;
        }
        return true;
    }

    public static boolean arraysEqual(int[] arr1, int[] arr2) {
        if (arr1 == null || arr2 == null) {
            return false;
        }
        if (arr1.length != arr2.length) {
            return false;
        }
        for (int i = 0; i < arr1.length; i++) {
            if (arr1[i] != arr2[i]) {
                return false;
            }
        }
        return true;
    }

    public static byte[] copyBytes(byte[] source, int offset, int length) {
        byte[] result = new byte[length];
        System.arraycopy(source, offset, result, 0, length);
        return result;
    }

    public static int parseDecimal(String str, int multiplier) {
        int fraction = 0;
        int dotIndex = str.indexOf('.');
        if (dotIndex >= 0) {
            String decimalPart = str.substring(dotIndex + 1);
            str = str.substring(0, dotIndex);
            int divisor = multiplier;
            // Reads fraction digits while the divisor still has a decimal place left, stopping at
            // the first non-digit. Digits beyond the multiplier's precision are dropped.
            for (int i = 0; i < decimalPart.length() && divisor / 10 >= 1; i++) {
                char digit = decimalPart.charAt(i);
                if (digit < '0' || digit > '9') {
                    break;
                }
                fraction += (divisor /= 10) * (digit - '0');
            }
        }
        // For negative input the fraction is subtracted, so the result moves away from zero.
        // Example: parseDecimal("12.345", 1000) gives 12345 and parseDecimal("-1.5", 10) gives
        // -15.
        return str.trim().startsWith("-") ? multiplier * parseInt(str) - fraction : fraction + multiplier * parseInt(str);
    }

    public static int parseIntOr(String str, int defaultValue) {
        if (str == null) {
            return defaultValue;
        }
        try {
            // Malformed text falls back to defaultValue instead of throwing.
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static int parseInt(String str) {
        return parseIntOr(str, 0);
    }

    public static int parseVersion(String version) {
        if (version == null) {
            return 0;
        }
        int firstDot = version.indexOf('.');
        if (firstDot < 0) {
            return 0;
        }
        int secondDot = version.indexOf('.', firstDot + 1);
        if (secondDot < 0) {
            return 0;
        }
        // Packs major, minor and patch into one int so that versions compare numerically. For
        // example, 1.2.3 gives (1 << 16) | (2 << 8) | 3 = 66051. Fewer than two dots gives 0.
        return (parseInt(version.substring(0, firstDot)) << 16) | (parseInt(version.substring(firstDot + 1, secondDot)) << 8) | parseInt(version.substring(secondDot + 1));
    }

    public static int randomInRange(int min, int max) {
        // The value comes from the clock in tenths of a second, modulo the range size. The sign is
        // flipped because the truncated time can be negative. For example, the range 1..6 uses a
        // remainder of 0..5.
        int value = currentTimeMillisInt() / 100 % (max - min + 1);
        if (value < 0) {
            value = -value;
        }
        return min + value;
    }

    public static String keepAlphanumeric(String text) {
        char[] chars = text.toCharArray();
        int writeIndex = 0;
        for (int i = 0; i < chars.length; i++) {
            // Keeps only uppercase ASCII letters and digits, compacting them in place within the
            // copied array.
            if ((chars[i] >= 'A' && chars[i] <= 'Z') || (chars[i] >= '0' && chars[i] <= '9')) {
                chars[writeIndex++] = chars[i];
            }
        }
        return new String(chars, 0, writeIndex);
    }

    public static boolean sleep(int millis) {
        try {
            Thread.sleep(millis);
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    public static String truncate(String str, int maxLen) {
        try {
            // Clamps maxLen to the string length; a null string or a negative maxLen returns null.
            if (maxLen > str.length()) {
                maxLen = str.length();
            }
            return str.substring(0, maxLen);
        } catch (Throwable t) {
            return null;
        }
    }
}
