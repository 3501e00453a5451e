package com.melsanor.io;

import java.io.ByteArrayOutputStream;

/**
 * A byte array output stream whose write position can be moved, e.g. to fill in a size header
 * after the data is written.
 */
public class SeekableByteArrayOutputStream extends ByteArrayOutputStream {

    public SeekableByteArrayOutputStream() {
        super();
    }

    /**
     * Moves the write position; size() then reports the new position. Bytes already written
     * after it are kept in the buffer, so seeking back to the end restores them.
     */
    public synchronized void seek(int position) {
        if (position < 0) {
            throw new IllegalArgumentException("Negative position: " + position);
        }
        // Seeking past the buffer grows it to at least double; e.g. a 32-byte buffer and seek(40)
        // give 64 bytes.
        if (position > buf.length) {
            byte[] bigger = new byte[Math.max(position, buf.length * 2)];
            System.arraycopy(buf, 0, bigger, 0, count);
            buf = bigger;
        }
        // Later writes continue from here, and toByteArray stops here.
        count = position;
    }

    /**
     * @return a copy of the bytes up to the write position
     */
    public byte[] getBytes() {
        // toByteArray returns a new array on each call.
        return toByteArray();
    }
}
