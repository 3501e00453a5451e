package com.melsanor.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the low bytes of a value in either byte order.
 */
class ByteOrderWriter {

    private ByteOrderWriter() {
    }

    /**
     * @param numBytes number of low-order bytes of v to write
     * @param intel true to write the least significant byte first (Intel order), false for the most
     * significant first (network order)
     */
    static void write(OutputStream out, long v, int numBytes, boolean intel) throws IOException {
        for (int i = 0; i < numBytes; i++) {
            // E.g. v = 0x0102 with numBytes 2: Intel order writes 02 then 01, network order writes
            // 01 then 02.
            int shift = 8 * (intel ? i : numBytes - 1 - i);
            // Bits above the low numBytes bytes are dropped.
            out.write((int) (v >>> shift) & 0xFF);
        }
    }
}
