/*
 * Wraps a byte array in a reader of typed values in either byte order, reading straight from the
 * array. Each stream from createStream keeps its own position, which reads advance and seek moves,
 * so several streams over one array read independently. Reading past the end throws EOFException.
 */
package com.melsanor.io;

import com.melsanor.core.PAN_CtlPoint;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * Makes the byte array streams of cached data.
 */
public final class StreamFactory {

    private StreamFactory() {
    }

    /**
     * @param data the bytes, not copied
     * @param littleEndian whether numbers are stored least significant byte first
     */
    public static ByteArrayStream createStream(byte[] data, boolean littleEndian) {
        return new ArrayStream(data, littleEndian);
    }

    private static final class ArrayStream implements TypedDataInput {

        private final byte[] data;
        private final boolean littleEndian;
        private int pos = 0;

        ArrayStream(byte[] data, boolean littleEndian) {
            this.data = data;
            this.littleEndian = littleEndian;
        }

        public void seek(int position) throws IOException {
            // Position data.length is allowed; the next read from there throws EOFException.
            if (position < 0 || position > data.length) {
                throw new IOException("Invalid position " + position);
            }
            pos = position;
        }

        public byte[] toByteArray() {
            // The caller's array itself, not a copy.
            return data;
        }

        private int next() throws IOException {
            if (pos >= data.length) {
                throw new EOFException();
            }
            return data[pos++] & 0xFF;
        }

        private long readNumber(int bytes) throws IOException {
            // Checked first, so a short read throws without moving pos.
            if (pos + bytes > data.length) {
                throw new EOFException();
            }
            long v = 0;
            for (int i = 0; i < bytes; i++) {
                int b = next();
                // Little-endian places byte i at bit 8*i, while big-endian shifts the earlier
                // bytes up: bytes 01 02 give 0x0201 or 0x0102.
                v = littleEndian ? v | ((long) b << (8 * i)) : (v << 8) | b;
            }
            return v;
        }

        public void readFully(byte[] b) throws IOException {
            readFully(b, 0, b.length);
        }

        public void readFully(byte[] b, int off, int len) throws IOException {
            if (pos + len > data.length) {
                throw new EOFException();
            }
            System.arraycopy(data, pos, b, off, len);
            pos += len;
        }

        public int skipBytes(int n) {
            // Clamped to what is left, and to zero for a negative n, so pos stays in range and
            // nothing throws.
            int skipped = Math.max(0, Math.min(n, data.length - pos));
            pos += skipped;
            return skipped;
        }

        public boolean readBoolean() throws IOException {
            return next() != 0;
        }

        public byte readByte() throws IOException {
            return (byte) next();
        }

        public int readUnsignedByte() throws IOException {
            return next();
        }

        public short readShort() throws IOException {
            // The cast keeps the low 16 bits: bytes FF FF give -1 here but 65535 from
            // readUnsignedShort.
            return (short) readNumber(2);
        }

        public int readUnsignedShort() throws IOException {
            return (int) readNumber(2);
        }

        public char readChar() throws IOException {
            return (char) readNumber(2);
        }

        public int readInt() throws IOException {
            return (int) readNumber(4);
        }

        public long readLong() throws IOException {
            return readNumber(8);
        }

        public float readFloat() throws IOException {
            return Float.intBitsToFloat(readInt());
        }

        public double readDouble() throws IOException {
            return Double.longBitsToDouble(readLong());
        }

        /**
         * Sixteen bytes, x then y.
         */
        public PAN_CtlPoint readCtlPoint() throws IOException {
            double x = readDouble();
            double y = readDouble();
            return new PAN_CtlPoint(x, y);
        }

        public String readLine() throws IOException {
            // null only at the end; an empty line gives an empty string.
            if (pos >= data.length) {
                return null;
            }
            StringBuffer line = new StringBuffer();
            while (pos < data.length) {
                int c = next();
                if (c == '\n') {
                    break;
                }
                // Each byte becomes one char with no charset decoding. A carriage return is
                // dropped wherever it is, and a newline ends the line and is consumed.
                if (c != '\r') {
                    line.append((char) c);
                }
            }
            return line.toString();
        }

        public String readUTF() throws IOException {
            // DataInputStream.readUTF reads its two-byte length through this stream's
            // readUnsignedShort, so the length follows the stream's byte order.
            return DataInputStream.readUTF(this);
        }
    }
}
