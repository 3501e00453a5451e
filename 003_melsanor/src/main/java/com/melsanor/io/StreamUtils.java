package com.melsanor.io;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream helpers: reading exactly a number of bytes, skipping, and reading counted arrays and
 * strings of the binary formats.
 */
public class StreamUtils {

    protected StreamUtils() {
    }

    /**
     * Reads exactly len bytes into b[off...].
     *
     * @throws EOFException when the stream ends first
     */
    public static void readFully(InputStream in, byte[] b, int off, int len) throws IOException {
        // A read may return fewer bytes than asked for, so the loop repeats until len reaches 0. A
        // len of 0 reads nothing.
        while (len > 0) {
            int n = in.read(b, off, len);
            if (n < 0) {
                throw new EOFException("End of stream with " + len + " bytes missing");
            }
            off += n;
            len -= n;
        }
    }

    /**
     * Skips exactly n bytes.
     *
     * @throws EOFException when the stream ends first
     */
    public static void skipBytes(DataInput in, int n) throws IOException {
        while (n > 0) {
            int skipped = in.skipBytes(n);
            if (skipped <= 0) {
                // skipBytes may stop early without being at the end; one read tells which
                in.readByte();
                // The byte just read counts as one skipped; at the end of the stream readByte
                // throws EOFException instead.
                skipped = 1;
            }
            n -= skipped;
        }
    }

    /**
     * There is no bounds check here: values[off] to values[off + len - 1] are filled in stream
     * order.
     */
    public static void read(DataInput in, double[] values, int off, int len) throws IOException {
        for (int i = 0; i < len; i++) {
            values[off + i] = in.readDouble();
        }
    }

    public static void read(DataInput in, int[] values, int off, int len) throws IOException {
        for (int i = 0; i < len; i++) {
            values[off + i] = in.readInt();
        }
    }

    /**
     * Reads an int byte count and that many bytes of text in the platform's default character set.
     *
     * @return the text, or null for a count of 0
     */
    public static String readString(DataInput in) throws IOException {
        int len = in.readInt();
        // A zero count gives null, not an empty string.
        if (len == 0) {
            return null;
        }
        if (len < 0) {
            throw new IOException("Invalid byte length " + len);
        }
        byte[] b = new byte[len];
        in.readFully(b);
        // Decoded with the JVM's default charset, so the text depends on that setting.
        return new String(b);
    }
}
