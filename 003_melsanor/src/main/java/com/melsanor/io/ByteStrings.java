package com.melsanor.io;

import java.io.UnsupportedEncodingException;

/**
 * Turns the zero-terminated byte strings of the file formats into Java strings, using the
 * platform's default character set.
 */
public final class ByteStrings {

    private ByteStrings() {
    }

    /**
     * @return the text before the first zero byte
     */
    public static String asString(byte[] bytes) {
        return text(bytes, bytes.length);
    }

    /**
     * @param length number of bytes to look at
     * @return the text of the first length bytes, cut at the first zero byte
     */
    public static String decode(byte[] bytes, short length) {
        return text(bytes, length);
    }

    private static String text(byte[] bytes, int length) {
        // The length is clamped to 0 .. bytes.length, so a negative or too large length never
        // throws; with no zero byte, the whole clamped length is used.
        int n = Math.min(Math.max(length, 0), bytes.length);
        int end = 0;
        while (end < n && bytes[end] != 0) {
            end++;
        }
        try {
            // Decoded with the file.encoding property, or ISO-8859-1 when it is unset; an
            // unsupported name falls back to the default charset.
            return new String(bytes, 0, end, System.getProperty("file.encoding", "ISO-8859-1"));
        }
        catch (UnsupportedEncodingException e) {
            return new String(bytes, 0, end);
        }
    }

    /**
     * @param trim whether white space around the text is removed
     * @return the text before the first zero byte
     */
    public static String decode(byte[] bytes, boolean trim) {
        String s = asString(bytes);
        return trim ? s.trim() : s;
    }

    /**
     * Same as decode(bytes, trim).
     */
    public static String fromBytes(byte[] bytes, boolean trim) {
        return decode(bytes, trim);
    }
}
