package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class BitReaderTest {
    @Test
    public void readsBitsAcrossBytesAndStopsAtTheEnd() {
        BitReader reader = new BitReader(new byte[] {0, (byte) 0xA5, (byte) 0xF0}, 1, 2);
        assertEquals(5, reader.readBits(3));
        assertEquals(2, reader.nextByte());
        assertEquals(0xF, reader.readBits(4));
        assertEquals(0, reader.readBits(4));
        assertEquals(0, reader.readBits(4));
        assertFalse(reader.hasMore());
    }
}
