package game;

/**
 * Minimal MSB-first (big-endian) bit reader over a fixed window of a byte[].
 */
public final class BitReader {
    private byte[] buffer;   // current backing array
    private int    bytePos;  // current byte index
    private int    bitIndex; // 0..7 (7 = MSB of current byte)
    private int    limit;    // exclusive end index

    public BitReader(byte[] data, int start, int length) {
        setBuffer(data, start, length);
    }

    public BitReader() {
    }

    /**
     * Advance to a byte boundary and return the byte index.
     */
    public final int alignByte() {
        if (bitIndex < 7) {
            bytePos++;
        }
        bitIndex = 7;
        return bytePos;
    }

    /**
     * Read up to 32 bits (MSB-first).
     * If it hits the end of the window, it just stops early.
     */
    public final int readBits(int count) {
        int res = 0;
        for (int i = count - 1; i >= 0; i--) {
            if (bytePos >= limit) {
                break;
            }
            int bit = (buffer[bytePos] >> bitIndex) & 1;
            res |= (bit << i);
            if (--bitIndex < 0) {
                bitIndex = 7;
                bytePos++;
            }
        }
        return res;
    }

    /**
     * Reset the reader to a new window.
     */
    public final void setBuffer(byte[] data, int start, int length) {
        buffer = data;
        bytePos = start;
        limit = start + length;
        bitIndex = 7; // start from MSB of the first byte
    }

}
