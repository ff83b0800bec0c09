package app;

public final class KeyBuilder {

    char[] tokenChars = new char[256];
    int tokenLength;
    char[] source;
    int length;
    String separator;
    int position;
    int offset;
    int end;
    int appendCount;
    StringBuffer builder;

    public KeyBuilder(String input) {
        setText(input);
    }

    public KeyBuilder() {
    }

    public final void append(String value) {
        if (builder == null) {
            builder = new StringBuffer();
        }
        if (separator == null) {
            separator = ",";
        }
        if (appendCount++ > 0) {
            builder.append(separator);
        }
        if (value == null) {
            value = "";
        }
        builder.append(value);
    }

    private int countRemaining() {
        int count = 0;
        while (position < end) {
            readToken();
            count++;
        }
        resetPosition();
        return count;
    }

    public final int getAppendCount() {
        return appendCount;
    }

    private void readToken() {
        tokenLength = 0;
        if (position >= end) {
            return;
        }
        int start = position;
        while (position < end && source[position] != ',') {
            position++;
        }
        tokenLength = position - start;
        if (tokenLength > tokenChars.length) {
            tokenLength = tokenChars.length;
        }
        for (int i = 0; i < tokenLength; i++) {
            tokenChars[i] = source[start + i];
        }
        if (position < end) {
            position++;
        }
    }

    public final char firstChar() {
        readToken();
        return tokenLength > 0 ? tokenChars[0] : '\u0000';
    }

    public final int parseIntOr(int fallback) {
        readToken();
        return AppUtil.parseFixedPoint(tokenChars, 0, tokenLength, fallback);
    }

    public final int parseInt() {
        readToken();
        return AppUtil.parseDigits(tokenChars, 0, tokenLength);
    }

    public final String nextToken() {
        readToken();
        return new String(tokenChars, 0, tokenLength);
    }

    private void resetPosition() {
        position = offset;
    }

    public final void setSource(char[] value, int srcOffset, int srcLength) {
        source = value;
        length = srcLength;
        offset = srcOffset;
        end = offset + length;
        position = offset;
    }

    public final void setText(String value) {
        source = value.toCharArray();
        length = source.length;
        offset = 0;
        end = offset + length;
        position = offset;
    }

    public final void setSeparator(String value) {
        separator = value;
    }

    public final void skipTokens(int count) {
        while (count-- > 0) {
            readToken();
        }
    }

    public static String[] splitTokens(String input) {
        if (input == null) {
            return null;
        }
        KeyBuilder b = new KeyBuilder(input);
        int count = b.countRemaining();
        String[] out = new String[count];
        for (int i = 0; i < count; i++) {
            out[i] = b.nextToken();
        }
        return out;
    }

    public final String toString() {
        if (builder != null) {
            return builder.toString();
        }
        if (source != null) {
            return new String(source, offset, length);
        }
        return super.toString();
    }
}
