/*
 * Reads little-endian data by letting a DataInputStream read big-endian values and reversing their
 * bytes before returning them.
 */
package com.melsanor.io;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads primitive values stored in Intel (little-endian) byte order.
 */
class SwappedDataInput implements DataInput {

    private final DataInputStream in;

    SwappedDataInput(InputStream in) {
        this.in = new DataInputStream(in);
    }

    /**
     * Single bytes and raw byte runs need no swapping, so these calls pass straight through.
     */
    public void readFully(byte[] b) throws IOException {
        in.readFully(b);
    }

    public void readFully(byte[] b, int off, int len) throws IOException {
        in.readFully(b, off, len);
    }

    public int skipBytes(int n) throws IOException {
        return in.skipBytes(n);
    }

    public boolean readBoolean() throws IOException {
        return in.readBoolean();
    }

    public byte readByte() throws IOException {
        return in.readByte();
    }

    public int readUnsignedByte() throws IOException {
        return in.readUnsignedByte();
    }

    public short readShort() throws IOException {
        return Short.reverseBytes(in.readShort());
    }

    public int readUnsignedShort() throws IOException {
        // Masks the swapped signed short: bytes FF 7F give 0x7FFF.
        return readShort() & 0xFFFF;
    }

    public char readChar() throws IOException {
        return Character.reverseBytes(in.readChar());
    }

    public int readInt() throws IOException {
        return Integer.reverseBytes(in.readInt());
    }

    public long readLong() throws IOException {
        return Long.reverseBytes(in.readLong());
    }

    public float readFloat() throws IOException {
        // The int bits are swapped before conversion, never the float itself.
        return Float.intBitsToFloat(readInt());
    }

    public double readDouble() throws IOException {
        return Double.longBitsToDouble(readLong());
    }

    /**
     * Reads a line of single-byte characters, as DataInputStream does.
     */
    public String readLine() throws IOException {
        StringBuffer line = new StringBuffer();
        int c;
        // A carriage return is dropped anywhere in the line rather than ending it; only a newline
        // or the end of the stream ends a line.
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        // null only when the stream ended before any character was read.
        return (c < 0 && line.length() == 0) ? null : line.toString();
    }

    public String readUTF() throws IOException {
        // Not swapped: the two-byte length prefix is read big-endian by DataInputStream.
        return in.readUTF();
    }
}
