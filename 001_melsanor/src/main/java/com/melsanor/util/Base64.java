package com.melsanor.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Base64 conversions (RFC 2045 alphabet, no line breaks in the output).
 */
public final class Base64 {

    private Base64() {
    }

    public static String encode(byte[] data) {
        // Output is padded with = to a multiple of four characters.
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    /**
     * @return the Base64 text of the first length bytes
     */
    public static String encode(byte[] data, int length) {
        byte[] part = data;
        // Example: 5 bytes with length 3 encode only the first 3 bytes, giving 4 characters. A
        // length greater than data.length makes arraycopy throw.
        if (length != data.length) {
            part = new byte[length];
            System.arraycopy(data, 0, part, 0, length);
        }
        return encode(part);
    }

    /**
     * Writes the Base64 text of the bytes to the stream (as ASCII).
     */
    public static void encode(byte[] data, OutputStream out) throws IOException {
        // The stream is neither flushed nor closed.
        out.write(java.util.Base64.getEncoder().encode(data));
    }

    /**
     * @return the bytes of Base64 text; line breaks and other characters outside the alphabet are
     * skipped
     */
    public static byte[] decode(String data) {
        // Malformed padding throws IllegalArgumentException.
        return java.util.Base64.getMimeDecoder().decode(data);
    }
}
