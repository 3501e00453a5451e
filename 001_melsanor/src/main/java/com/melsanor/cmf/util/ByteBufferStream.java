package com.melsanor.cmf.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * <code>ByteBufferStream</code> reads and writes Java data types
 * from and to a wrapped byte array, using the buffer's byte order.
 *
 */
public class ByteBufferStream
    implements DataOutput, DataInput
{

    /**
     * The buffer to be wrapped.
     */
    private ByteBuffer buffer = null;

    /**
     * Creates an instance of <code>ByteBufferStream</code>.
     *
     * @param buffer    The starting buffer; never <code>null</code>.
     */
    public ByteBufferStream(byte[] buffer)
    {
        // ByteBuffer.wrap shares the given array, so writes through this stream land in the
        // caller's array. The byte order starts out as big-endian.
        this.buffer = ByteBuffer.wrap(buffer);
    }

    /**
     * Gets the buffer's capacity
     *
     * @return The capacity, the number of elements it contains (int)
     */
    public final int getCapacity()
    {
        return buffer.capacity();
    }

    /**
     * Gets buffer position
     *
     * @return The position, a non-negative integer
     */
    public final int getPosition()
    {
        return buffer.position();
    }

    /**
     * Sets buffer position
     *
     * @param newPosition The new position, a non-negative integer
     */
    public final ByteBufferStream setPosition(int newPosition)
    {
        buffer.position(newPosition);
        return this;
    }

    /**
     * Gets buffer limit
     *
     * @return The limit, a non-negative integer
     */
    public final int getLimit()
    {
        return buffer.limit();
    }

    /**
     * Sets buffer limit
     *
     * @param newLimit The new limit, a non-negative integer
     */
    public final ByteBufferStream setLimit(int newLimit)
    {
        buffer.limit(newLimit);
        return this;
    }

    /**
     * Saves this buffer's current position in the mark for later use.
     */
    public final ByteBufferStream mark()
    {
        buffer.mark();
        return this;
    }

    /**
     * Returns this buffer's byte order.
     *
     * @return This buffer's byte order
     */
    public ByteOrder getOrder()
    {
        return buffer.order();
    }

    /**
     * Modifies this buffer's byte order.
     *
     * @param   order   The new byte order; never <code>null</code>.
     *
     * @return  This buffer
     */
    public ByteBuffer setOrder(ByteOrder order)
    {
        // Returns the underlying ByteBuffer rather than this stream, unlike the other setters.
        return buffer.order(order);
    }

    /**
     * Resets this buffer's position to the previously-marked position.
     */
    public final ByteBufferStream reset()
    {
        buffer.reset();
        return this;
    }

    /**
     * Clears this buffer.  The position is set to zero, the limit is set to
     * the capacity, and the mark is discarded.
     */
    public final ByteBufferStream clear()
    {
        buffer.clear();
        return this;
    }

    /**
     * Flips this buffer.  The limit is set to the current position and then
     * the position is set to zero.  If the mark is defined then it is
     * discarded.
     */
    public final ByteBufferStream flip()
    {
        buffer.flip();
        return this;
    }

    /**
     * Rewinds this buffer.
     */
    public final ByteBufferStream rewind()
    {
        buffer.rewind();
        return this;
    }

    /**
     * Returns the number of remaining bytes.
     *
     * @return the number of remaining bytes.
     */
    public final int remaining()
    {
        return buffer.remaining();
    }

    /**
     * Tells whether there are any elements between the current position and
     * the limit.
     *
     * @return   <code>true</code> if, and only if, there is at least one
     *           element remaining in this buffer
     */
    public final boolean hasRemaining()
    {
        return buffer.hasRemaining();
    }

    /**
     * {@inheritDoc}
     */
    public void readFully(byte[] b)
        throws IOException
    {
        buffer.get(b);
    }

    /**
     * {@inheritDoc}
     */
    public void readFully(byte[] b, int off, int len)
        throws IOException
    {
        // Running past the limit raises the unchecked BufferUnderflowException, not the
        // EOFException that the DataInput contract describes.
        buffer.get(b, off, len);
    }

    /**
     * {@inheritDoc}
     */
    public int skipBytes(int n)
        throws IOException
    {
        int pos = buffer.position();
        // Clamps against the limit, so a skip never lands past it. The
        // count returned is then measured up to the limit.
        int size = buffer.limit();

        // For a very large n, pos + n can overflow to a negative number and slip past this check.
        if ((pos + n) > size)
        {
            buffer.position(size);
            return (size - pos);
        }
        buffer.position(pos + n);
        return n;
    }

    /**
     * {@inheritDoc}
     */
    public boolean readBoolean()
        throws IOException
    {
        return (buffer.get() != 0);
    }

    /**
     * {@inheritDoc}
     */
    public byte readByte()
        throws IOException
    {
        return buffer.get();
    }

    /**
     * {@inheritDoc}
     */
    public int readUnsignedByte()
        throws IOException
    {
        return buffer.get() & 0xFF;
    }

    /**
     * {@inheritDoc}
     */
    public short readShort()
        throws IOException
    {
        // Multi-byte reads and writes use the buffer's current byte order, not the fixed
        // big-endian order described by DataInput.
        return buffer.getShort();
    }

    /**
     * {@inheritDoc}
     */
    public int readUnsignedShort()
        throws IOException
    {
        return buffer.getShort() & 0xFFFF;
    }

    /**
     * {@inheritDoc}
     */
    public char readChar()
        throws IOException
    {
        return buffer.getChar();
    }

    /**
     * {@inheritDoc}
     */
    public int readInt()
        throws IOException
    {
        return buffer.getInt();
    }

    /**
     * {@inheritDoc}
     */
    public long readLong()
        throws IOException
    {
        return buffer.getLong();
    }

    /**
     * {@inheritDoc}
     */
    public float readFloat()
        throws IOException
    {
        return buffer.getFloat();
    }

    /**
     * {@inheritDoc}
     */
    public double readDouble()
        throws IOException
    {
        return buffer.getDouble();
    }

    /**
     * Gets the backing array of the buffer.
     *
     * @return The backing array.
     */
    public byte[] toArray()
    {
        // Returns the whole backing array, including bytes beyond the position and the limit.
        return buffer.array();
    }

    /**
     * Throws {@link IOException}.
     *
     * @return nothing
     * @throws IOException always
     */
    public String readLine()
        throws IOException
    {
        throw new IOException("Unsupported Operation");
    }

    /**
     * Throws {@link IOException}.
     *
     * @return nothing
     * @throws IOException always
     */
    public String readUTF()
        throws IOException
    {
        throw new IOException("Unsupported Operation");
    }

    /**
     * {@inheritDoc}
     */
    public void write(int b)
        throws IOException
    {
        // Writes past the limit throw BufferOverflowException; the buffer never grows.
        buffer.put((byte) (b & 0xFF));
    }

    /**
     * Places <code>b</code> at the current stream position in the
     * current buffer.
     *
     * @param  b
     *
     * @throws IOException
     */
    public void write(byte[] b)
        throws IOException
    {
        buffer.put(b);
    }

    /**
     * Places <code>b</code> at the current stream position in the
     * current buffer.
     *
     * @param  b
     * @param  off
     * @param  len
     *
     * @throws IOException
     */
    public void write(byte[] b, int off, int len)
        throws IOException
    {
        buffer.put(b, off, len);
    }

    /**
     * Writes <code>v</code> as an 8 bit byte at the current stream position.
     *
     * @param  v
     *
     * @throws IOException
     */
    public void writeBoolean(boolean v)
        throws IOException
    {
        buffer.put((byte) (v ? 1 : 0));
    }

    /**
     * Writes <code>v</code> as an 8 bit signed byte.
     *
     * @param  v
     *
     * @throws IOException
     */
    public void writeByte(int v)
        throws IOException
    {
        buffer.put((byte) (v & 0xFF));
    }

    /**
     * Writes <code>v</code> as a 16 bit short.
     *
     * @param  v
     *
     * @throws IOException
     */
    public void writeShort(int v)
        throws IOException
    {
        buffer.putShort((short) (v & 0xFFFF));
    }

    /**
     * Writes <code>v</code> as a 16 bit char.
     *
     * @param  v
     *
     * @throws IOException
     */
    public void writeChar(int v)
        throws IOException
    {
        buffer.putChar((char) (v & 0xFFFF));
    }

    /**
     * Writes <code>v</code> as a 32 bit integer.
     *
     * @param  v
     *
     * @throws IOException
     */
    public void writeInt(int v)
        throws IOException
    {
        buffer.putInt(v);
    }

    /**
     * Writes <code>v</code> as a 64 bit integer.
     *
     * @param  v
     *
     * @throws IOException
     */
    public void writeLong(long v)
        throws IOException
    {
        buffer.putLong(v);
    }

    /**
     * Writes <code>v</code> as a 32 bit IEEE 754
     * floating point number.
     *
     * @param  v
     *
     * @throws IOException
     */
    public void writeFloat(float v)
        throws IOException
    {
        buffer.putFloat(v);
    }

    /**
     * Writes <code>v</code> as a 64 bit IEEE 754
     * floating point number.
     *
     * @param  v
     *
     * @throws IOException
     */
    public void writeDouble(double v)
        throws IOException
    {
        buffer.putDouble(v);
    }

    /**
     * Throws {@link IOException}.
     *
     * @param   v String
     * @throws  IOException
     */
    public void writeBytes(String v)
        throws IOException
    {
        throw new IOException("Unsupported Operation");
    }

    /**
     * Throws {@link IOException}.
     *
     * @param   v String
     * @throws  IOException
     */
    public void writeChars(String v)
        throws IOException
    {
        throw new IOException("Unsupported Operation");
    }

    /**
     * Throws {@link IOException}.
     *
     * @param   v String
     * @throws  IOException
     */
    public void writeUTF(String v)
        throws IOException
    {
        throw new IOException("Unsupported Operation");
    }

} // end class ByteBufferStream
