/*
 * Checks RingBuffer at capacity 4: writes and reads that wrap around the array end, overflow that
 * drops the oldest bytes, and skip and peek at their bounds. contents() copies the buffer through
 * peek, which leaves the buffer unchanged, so it can be called between other operations. head is
 * read directly as the array index of the oldest byte.
 */
package com.android.apex.buffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RingBufferTest {
    private final RingBuffer ring = new RingBuffer(4);

    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    private byte[] contents() {
        byte[] out = new byte[ring.length()];
        for (int i = 0; i < out.length; i++) {
            out[i] = ring.peek(i);
        }
        return out;
    }

    @Test
    public void writesAndReadsAcrossTheEndOfTheArray() {
        // 1,2,3 fill indices 0 to 2, and skip(2) leaves 3 at index 2. Then 4 lands at index 3 and
        // 5 wraps to index 0.
        ring.write(bytes(1, 2, 3));
        ring.skip(2);
        ring.write(bytes(4, 5));
        assertArrayEquals(bytes(3, 4, 5), contents());
        assertEquals(3, ring.read());
        assertEquals(4, ring.read());
        ring.write(bytes(6, 7));
        assertArrayEquals(bytes(5, 6, 7), contents());
    }

    @Test
    public void overflowKeepsTheNewestBytes() {
        // Writing 4,5 after 1,2,3 makes five bytes in four slots, so 1 is dropped and head moves
        // to index 1.
        ring.write(bytes(1, 2, 3));
        ring.write(bytes(4, 5));
        assertArrayEquals(bytes(2, 3, 4, 5), contents());
        assertEquals(1, ring.head);
        ring.write(bytes(6, 7, 8));
        assertArrayEquals(bytes(5, 6, 7, 8), contents());
        assertEquals(0, ring.head);
        // Six bytes into four slots keeps only the last four.
        ring.write(bytes(9, 10, 11, 12, 13, 14));
        assertArrayEquals(bytes(11, 12, 13, 14), contents());
    }

    @Test
    public void skipPastTheEndEmptiesAndPeekOutOfRangeGivesZero() {
        ring.write(bytes(1, 2, 3));
        ring.skip(2);
        ring.write(bytes(4, 5, 6));
        // Skipping more than the length empties the buffer rather than failing.
        ring.skip(10);
        assertEquals(0, ring.length());
        assertEquals(0, ring.peek(0));
        ring.write(bytes(7, 8));
        // Writing into the emptied buffer is expected to start again at index 0.
        assertEquals(0, ring.head);
        assertArrayEquals(bytes(7, 8), contents());
        // Indices below 0 or at the length and beyond read as 0.
        assertEquals(0, ring.peek(-1));
        assertEquals(0, ring.peek(2));
    }
}
