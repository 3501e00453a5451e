package com.melsanor.cmf.util;

import com.melsanor.io.Streamable;

import java.io.IOException;

/**
 * Fixed size reader/writer.
 *
 */
public class BandTable
{

	/**
	 * Internal store.
	 */
	private BandStream store = null;

	/**
	 * The size of a band.
	 */
	private int bandSize;

	/**
	 * Total band count.
	 */
	private int count = 0;

	/**
	 * Offsets into the stream.
	 */
	private int[] offsets = null;

	/**
	 * Current write position.
	 */
	private int writePosition = 0;

	/**
	 * Fixed size band capacity.
	 */
	private int capacity;

	/**
	 * Creates an instance of <code>BandTable</code> for multiple access.
	 *
	 * @param bandCapacity Band capacity.
	 * @param bandSize Band size.
	 * @param cache Cache manager.
	 * @param name Name of the store.
	 */
	public BandTable(int bandCapacity, int bandSize, BandCacheManager cache, String name)
	{
		this(bandCapacity, bandSize, 1, cache, name);
	}

	/**
	 * Creates an instance of <code>BandTable</code> for multiple access.
	 *
	 * @param bandCapacity Band capacity.
	 * @param bandSize Band size.
	 * @param cachingPolicy Caching policy for band memory.
	 * @param cache Cache manager.
	 * @param name Name of the store.
	 */
	public BandTable(int bandCapacity, int bandSize, int cachingPolicy, BandCacheManager cache, String name)
	{
		// A band size of -1 means variable size, which turns sequential mode off so that offsets
		// are recorded for each band.
		this(bandCapacity, bandSize, bandSize != -1, cachingPolicy, cache, name);
	}

	/**
	 * Creates an instance of <code>BandTable</code>.
	 *
	 * @param bandCapacity Band capacity.
	 * @param bandSize Band size, or variable size (-1).
	 * @param sequential Access pattern.
	 * @param cachePolicy Caching policy for band memory.
	 * @param cache Band memory manager.
	 * @param name Name of the store.
	 */
	public BandTable(int bandCapacity, int bandSize, boolean sequential, int cachePolicy, BandCacheManager cache, String name)
	{

		this.capacity = bandCapacity;

		if (bandSize == -1)
		{
			// Variable-size bands are given 40 bytes each when sizing the backing store. Their
			// real positions come from the offsets array.
			bandSize = 40;
		}

		this.bandSize = bandSize;
		this.store = new BandStream(bandCapacity * bandSize, cache, cachePolicy, name);

		if (!sequential)
		{
			offsets = new int[bandCapacity];
		}

	} // end BandTable

	/**
	 * Add a band to our store.
	 *
	 * @param   band        The band to save.
	 * @exception   IOException if an I/O error has occurred.
	 */
	public void append(Streamable band)
		throws IOException
	{

		if (!isSequential())
		{
			int count = this.count;
			if (count == offsets.length)
			{
				// The offsets array grows by the initial capacity each time it fills. For example,
				// a capacity of 100 grows it to 200 and then 300.
				int[] temp = new int[offsets.length + capacity];
				System.arraycopy(offsets, 0, temp, 0, offsets.length);
				offsets = temp;
			}
			offsets[count] = writePosition;
		}

		BandStream out = getStore();
		out.setPosition(writePosition);
		band.writeTo(out);
		// The next write starts wherever this band's output ended, so variable-length bands are
		// packed together with no gaps.
		writePosition = out.getPosition();
		// This increments the field, not the local copy above, which is only used for the offsets.
		++count;
	}

	/**
	 * Writes a band at the offset of an existing index.
	 *
	 * @param   index       Index of the store.
	 * @param   band        Band to write.
	 * @exception   IOException if an I/O error has occurred.
	 */
	public void writeAt(int index, Streamable band)
		throws IOException
	{

		BandStream out = getStore();
		out.seekForUpdate(offsetOf(index));
		band.writeTo(out);
	}

	/**
	 * Whether bands are located by their fixed size rather than by
	 * recorded offsets.
	 *
	 * @return  <code>true</code> if no offsets are recorded.
	 */
	private boolean isSequential()
	{
		return(offsets == null);
	}

	/**
	 * Reads a band from the store.
	 *
	 * @param   index       Index of the store.
	 * @param   band        Band to read into.
	 * @return  The parsed band, or <code>null</code> if none found.
	 * @exception   IOException if an I/O error has occurred.
	 */
	public Streamable readAt(int index, Streamable band)
		throws IOException
	{
		Streamable result = null;

		// A negative index is not rejected here.
		if (index < count)
		{

			BandStream in = getStore();
			int offset = offsetOf(index);

			in.setPosition(offset);
			band.readFrom(in);
			result = band;
		}

		return(result);
	}

	/**
	 * Offset of a specified band.
	 *
	 * @param   index       The band index.
	 *
	 * @return  The offset.
	 */
	private int offsetOf(int index)
	{
		// In sequential mode a band's offset is its size times its index. For example, with a band
		// size of 40, index 3 starts at byte 120.
		return isSequential() ? (getBandSize() * index) : offsets[index];
	}

	/**
	 * The backing store.
	 *
	 * @return  The store.
	 */
	private BandStream getStore()
	{
		return store;
	}

	/**
	 * The size of a data band.
	 *
	 * @return  The size in bytes.
	 */
	private int getBandSize()
	{
		return bandSize;
	}

	/**
	 * Gets the number of calls to write band.
	 *
	 * @return  The count.
	 */
	public int getCount()
	{
		return(count);
	}

	/**
	 * Clears this writer.
	 */
	public void clear()
	{
		count = 0;
		// Recorded offsets are kept, but they are overwritten as bands are appended again.
		writePosition = 0;
		getStore().clear();
	}

	/**
	 * Status of the store.
	 *
	 * @return  The status description.
	 */
	public String getStatus()
	{
		return(store.describe());
	}

	/**
	 * Cache the store to disk.
	 *
	 * @param   value Use caching.
	 */
	public void setCaching(boolean value)
	{
		store.setCaching(value);
	}

} // end class BandTable
