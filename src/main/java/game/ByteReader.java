/*
 * Splits a range of characters into comma-separated tokens, moving pos forward on every read, so
 * fields must be read in order; skipTokens passes over unwanted ones. For example, "5,,x" yields
 * "5", "", "x", and then "" for every later read.
 */
package game;

/**
 * Simple CSV tokenizer over a character buffer.
 */
public final class ByteReader {
    char[] chars;

    int offset;

    int length;

    int pos;

    int end;

    StringBuffer token = new StringBuffer();

    public ByteReader(char[] chars, int off, int len) {
        setChars(chars, off, len);
    }

    public ByteReader(String s) {
        setString(s);
    }

    private void readToken(StringBuffer out) {
        out.setLength(0);
        if (pos < end) {
            int start = pos;
            while (pos < end && chars[pos] != ',') {
                pos++;
            }
            out.append(chars, start, pos - start);
            // Consumes the comma so the next read starts at the following field.
            if (pos < end) {
                pos++;
            }
        }
    }

    public final int readInt() {
        return TextCodec.parseInt(nextToken());
    }

    public final int readIntWithDefault(int defaultValue) {
        return TextCodec.parseDecimal(nextToken(), defaultValue);
    }

    public final String nextToken() {
        readToken(token);
        return token.toString();
    }

    public final void skipTokens(int n) {
        while (n > 0) {
            readToken(token);
            n--;
        }
    }

    private void setChars(char[] chars, int off, int len) {
        this.chars = chars;
        this.length = len;
        this.offset = off;
        end = offset + length;
        pos = offset;
    }

    private void setString(String s) {
        chars = s.toCharArray();
        length = chars.length;
        offset = 0;
        end = offset + length;
        pos = offset;
    }

    /**
     * Returns the whole range, however far reading has advanced.
     */
    public final String toString() {
        return new String(chars, offset, length);
    }
}
