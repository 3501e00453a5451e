/*
 * Checks BitArray two ways. A copy made with the copying constructor has the same word count and
 * words as its source. An array over a four-byte buffer holding exactly 32 bits reads its first
 * int and writes and reads its last byte.
 */
package com.melsanor.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BitArrayTest {

    @Test
    public void copyReadsTheSameWords() {
        // three 4-bit words, as packed normals are kept
        BitArray words = new BitArray(4, 3);
        words.writeBits(0x3, 0, 4, 0);
        words.writeBits(0xA, 0, 4, 1);
        words.writeBits(0x5, 0, 4, 2);

        BitArray copy = new BitArray(words);

        assertEquals(3, copy.getWordCount());
        for (int i = 0; i < 3; i++)
            assertEquals(words.readWord(i), copy.readWord(i));
    }

    @Test
    public void bufferSizedToItsBitsReadsAndWritesItsLastBytes() {
        BitArray bits = new BitArray(new byte[] { 1, 2, 3, 4 }, 32);
        // Bytes 1, 2, 3, 4 read back as 0x04030201, so the first byte is the lowest.
        assertEquals(0x04030201, bits.readInt(0));
        // Bits 24 to 31 are the buffer's last byte, which sits right at the end of a buffer of
        // exactly 32 bits.
        bits.writeBits(0x7F, 24, 8, 0);
        assertEquals(0x7F, bits.readBits(24, 8, 0));
    }
}
