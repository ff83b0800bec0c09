/*
 * Reads bits most-significant first from a byte range set by setData. readBits packs bits into an
 * int and can cross byte boundaries. nextByte skips the rest of a partly read byte, and hasMore
 * reports whether bytes remain.
 */
package app;

/**
 * Reads bits (MSB first) from a byte buffer.
 * The bit index starts at 7 and counts down per bit.
 */
public final class BitReader {
    private byte[] data;
    private int bytePos;
    private int end;
    private int bitIndex;

    public BitReader(byte[] buffer, int offset, int length) {
        setData(buffer, offset, length);
    }

    public BitReader() {
    }

    public final int nextByte() {
        // A bit index below 7 means the current byte is partly read, so its leftover bits are
        // skipped. An untouched byte is kept.
        if (bitIndex < 7) {
            ++bytePos;
        }
        bitIndex = 7;
        return bytePos;
    }

    public final int readBits(int bits) {
        int value = 0;
        int b = bits - 1;
        // If the range ends early, the bits not yet read stay zero in the low positions.
        while (b >= 0 && bytePos < end) {
            // For example, readBits(3) on byte 0xA0 yields binary 101, which is 5.
            value |= (data[bytePos] >> bitIndex & 1) << b;
            if (--bitIndex < 0) {
                bitIndex = 7;
                ++bytePos;
            }
            --b;
        }
        return value;
    }

    public final boolean hasMore() {
        return bytePos < end;
    }

    public final void setData(byte[] buffer, int offset, int length) {
        data = buffer;
        bytePos = offset;
        end = offset + length;
        bitIndex = 7;
    }

}
