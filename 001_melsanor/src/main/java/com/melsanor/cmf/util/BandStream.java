package com.melsanor.cmf.util;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * A growable random access byte store made of {@link CachedBand} chunks that the
 * {@link BandCacheManager} may save to its disk cache and restore on demand.
 * Values are read and written big-endian, as by the DataInput/DataOutput contract.
 */
public class BandStream
	implements DataInput, DataOutput
{

	/**
	 * The smallest chunk size.
	 */
	private static final int MIN_CHUNK = 1024;

	private final List bands = new ArrayList();

	private final int chunkSize;

	private final BandCacheManager cache;

	private final String name;

	private boolean caching;

	private int position = 0;

	private int length = 0;

	/**
	 * Creates an instance of <code>BandStream</code>.
	 *
	 * @param size Size of each chunk of the store.
	 * @param cache Band memory manager.
	 * @param cachePolicy Caching policy: 0 keeps the chunks in memory, else they may be cached to disk.
	 * @param name Name of the store.
	 */
	public BandStream(int size, BandCacheManager cache, int cachePolicy, String name)
	{
		// Smaller sizes are raised to 1024 bytes.
		this.chunkSize = Math.max(size, MIN_CHUNK);
		this.cache = cache;
		this.caching = cachePolicy != 0;
		this.name = name;
	}

	public final int getPosition()
	{
		return position;
	}

	/**
	 * No bounds check is made. Writing beyond length creates the chunks in between, and reading
	 * beyond length throws EOFException.
	 */
	public final void setPosition(int value)
	{
		position = value;
	}

	/**
	 * Moves to a position for overwriting data already written there.
	 *
	 * @param value The position.
	 */
	public final void seekForUpdate(int value)
	{
		position = value;
	}

	/**
	 * Drops all data.
	 */
	public final void clear()
	{
		for (int i = 0; i < bands.size(); i++)
		{
			CachedBand band = (CachedBand)bands.get(i);
			band.setEvictable(true);
			band.evict();
			cache.discardBand(band);
		}
		bands.clear();
		position = 0;
		length = 0;
	}

	/**
	 * Describes the store.
	 *
	 * @return The description.
	 */
	public final String describe()
	{
		int inMemory = 0;
		for (int i = 0; i < bands.size(); i++)
		{
			if (((CachedBand)bands.get(i)).hasBuffer())
			{
				++inMemory;
			}
		}
		return name + ": " + length + " bytes in " + bands.size() + " bands of " + chunkSize + ", " + inMemory + " in memory";
	}

	/**
	 * Lets the chunks be cached to disk, or keeps them in memory.
	 *
	 * @param value Use caching.
	 */
	public final void setCaching(boolean value)
	{
		// The flag is applied to existing chunks; chunks created later take it from bufferAt.
		caching = value;
		for (int i = 0; i < bands.size(); i++)
		{
			((CachedBand)bands.get(i)).setEvictable(value);
		}
	}

	/**
	 * Called when a chunk's buffer has been evicted.
	 *
	 * @param buffer The released buffer.
	 */
	public final void releaseBuffer(ByteBuffer buffer)
	{
		// Chunks are looked up on each access, so no reference to the buffer is kept here.
	}

	/**
	 * Brings a chunk back into memory.
	 *
	 * @param index The chunk index.
	 */
	public final void loadBand(int index)
	{
		if (index >= 0 && index < bands.size())
		{
			((CachedBand)bands.get(index)).acquireBuffer(true);
		}
	}

	private ByteBuffer bufferAt(int pos, boolean forWrite)
		throws IOException
	{
		// Example with 1024-byte chunks: position 2500 is in chunk 2, at offset 452.
		int index = pos / chunkSize;
		// Writes create every missing chunk up to the one addressed, so chunk indexes always equal
		// list positions.
		while (forWrite && index >= bands.size())
		{
			CachedBand band = new CachedBand(bands.size(), chunkSize, ByteOrder.BIG_ENDIAN, false, name, cache, this);
			band.setEvictable(caching);
			bands.add(band);
		}
		if (index >= bands.size())
		{
			throw new EOFException(name + ": read past end at " + pos);
		}
		CachedBand band = (CachedBand)bands.get(index);
		ByteBuffer buffer = band.acquireBuffer(true);
		if (buffer == null)
		{
			throw new IOException(name + ": band " + index + " could not be restored");
		}
		if (forWrite)
		{
			// Changed data must be saved again before the band is evicted.
			band.clearDirty();
		}
		return buffer;
	}

	// ---- DataOutput

	public void write(int b) throws IOException
	{
		ByteBuffer buffer = bufferAt(position, true);
		// Only the low 8 bits of b are stored.
		buffer.put(position % chunkSize, (byte)b);
		++position;
		if (position > length)
		{
			length = position;
		}
	}

	public void write(byte[] b) throws IOException
	{
		write(b, 0, b.length);
	}

	public void write(byte[] b, int off, int len) throws IOException
	{
		while (len > 0)
		{
			ByteBuffer buffer = bufferAt(position, true);
			int at = position % chunkSize;
			int n = Math.min(len, chunkSize - at);
			// The copy needs an array-backed buffer; ByteBuffer.array() throws for one without an
			// accessible array.
			System.arraycopy(b, off, buffer.array(), at, n);
			position += n;
			off += n;
			len -= n;
		}
		// Length is raised only after the loop, to the furthest byte written. Overwriting inside
		// the data leaves length unchanged.
		if (position > length)
		{
			length = position;
		}
	}

	public void writeBoolean(boolean v) throws IOException
	{
		write(v ? 1 : 0);
	}

	public void writeByte(int v) throws IOException
	{
		write(v);
	}

	public void writeShort(int v) throws IOException
	{
		// The high byte is written first (big-endian).
		write(v >>> 8);
		write(v);
	}

	public void writeChar(int v) throws IOException
	{
		writeShort(v);
	}

	public void writeInt(int v) throws IOException
	{
		writeShort(v >>> 16);
		writeShort(v);
	}

	public void writeLong(long v) throws IOException
	{
		writeInt((int)(v >>> 32));
		writeInt((int)v);
	}

	public void writeFloat(float v) throws IOException
	{
		writeInt(Float.floatToIntBits(v));
	}

	public void writeDouble(double v) throws IOException
	{
		writeLong(Double.doubleToLongBits(v));
	}

	public void writeBytes(String s) throws IOException
	{
		for (int i = 0; i < s.length(); i++)
		{
			// Only the low 8 bits of each char are kept.
			write(s.charAt(i));
		}
	}

	public void writeChars(String s) throws IOException
	{
		for (int i = 0; i < s.length(); i++)
		{
			writeChar(s.charAt(i));
		}
	}

	public void writeUTF(String s) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// DataOutputStream writes a 2-byte length then modified UTF-8, and throws
		// UTFDataFormatException above 65535 encoded bytes.
		new DataOutputStream(bytes).writeUTF(s);
		write(bytes.toByteArray());
	}

	// ---- DataInput

	public void readFully(byte[] b) throws IOException
	{
		readFully(b, 0, b.length);
	}

	public void readFully(byte[] b, int off, int len) throws IOException
	{
		// The check comes before any copy, so a short read throws without consuming any bytes.
		if (position + len > length)
		{
			throw new EOFException(name + ": read past end at " + position);
		}
		while (len > 0)
		{
			ByteBuffer buffer = bufferAt(position, false);
			int at = position % chunkSize;
			int n = Math.min(len, chunkSize - at);
			System.arraycopy(buffer.array(), at, b, off, n);
			position += n;
			off += n;
			len -= n;
		}
	}

	public int skipBytes(int n) throws IOException
	{
		// The skip is clamped to between 0 and the bytes remaining; a negative n skips nothing.
		int skipped = Math.max(0, Math.min(n, length - position));
		position += skipped;
		return skipped;
	}

	public byte readByte() throws IOException
	{
		if (position >= length)
		{
			throw new EOFException(name + ": read past end at " + position);
		}
		ByteBuffer buffer = bufferAt(position, false);
		byte b = buffer.get(position % chunkSize);
		++position;
		return b;
	}

	public boolean readBoolean() throws IOException
	{
		return readByte() != 0;
	}

	public int readUnsignedByte() throws IOException
	{
		return readByte() & 0xFF;
	}

	public short readShort() throws IOException
	{
		return (short)((readUnsignedByte() << 8) | readUnsignedByte());
	}

	public int readUnsignedShort() throws IOException
	{
		return readShort() & 0xFFFF;
	}

	public char readChar() throws IOException
	{
		return (char)readUnsignedShort();
	}

	public int readInt() throws IOException
	{
		// Java evaluates operands left to right, so the first short read becomes the high half.
		return (readUnsignedShort() << 16) | readUnsignedShort();
	}

	public long readLong() throws IOException
	{
		// The low int is masked so that its sign bit does not fill the high half.
		return ((long)readInt() << 32) | (readInt() & 0xFFFFFFFFL);
	}

	public float readFloat() throws IOException
	{
		return Float.intBitsToFloat(readInt());
	}

	public double readDouble() throws IOException
	{
		return Double.longBitsToDouble(readLong());
	}

	public String readLine() throws IOException
	{
		// Returns null only at end of data; an empty line gives "".
		if (position >= length)
		{
			return null;
		}
		StringBuffer line = new StringBuffer();
		while (position < length)
		{
			// Each byte becomes one char. A \r is dropped and a \n ends the line without being
			// included.
			int c = readUnsignedByte();
			if (c == '\n')
			{
				break;
			}
			if (c != '\r')
			{
				line.append((char)c);
			}
		}
		return line.toString();
	}

	public String readUTF() throws IOException
	{
		// Reads the format written by writeUTF: a 2-byte length followed by modified UTF-8.
		return DataInputStream.readUTF(this);
	}

} // end class BandStream
