package com.melsanor.cmf.util;

import com.melsanor.io.Streamable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A band of data that may be cached to disk when not in use.
 *
 */
public class CachedBand
	implements Streamable
{

	/**
	 * Child bands that are read in at the same time.
	 */
	private List children = null;

	/**
	 * The read data.
	 */
	private ByteBuffer data = null;

	/**
	 * Parent band for children.
	 */
	private CachedBand parent = null;

	/**
	 * Whether the data has been written out to the cache.
	 */
	private boolean dirty = false;

	/**
	 * The index within the band store.
	 */
	private int index;

	/**
	 * The size of the cached buffer.
	 */
	private int size;

	/**
	 * Byte order for data.
	 */
	private ByteOrder byteOrder;

	/**
	 * Whether this band is ephemeral.
	 */
	private boolean ephemeral;

	/**
	 * Name of this band.
	 */
	private String name;

	/**
	 * The caching manager associated with this band.
	 */
	private BandCacheManager cache;

	/**
	 * The underlying store.
	 */
	private BandStream store;

	/**
	 * Should this band be evicted to disk when space is needed.
	 */
	private boolean evictable = true;

	/**
	 * Cached total size.
	 */
	private long cachedSize = -1;

	/**
	 * Non-evictable.
	 */
	protected boolean locked = false;

	/**
	 * User data associated with this band.
	 */
	private Object userData = null;

	/**
	 * Creates an instance of <code>CachedBand</code>.
	 *
	 * @param index Internal index within the store.
	 * @param size Internal storage size.
	 * @param byteOrder Byte order.
	 * @param ephemeral Whether the band is ephemeral.
	 * @param name Of the band.
	 * @param cache Associated cache.
	 * @param store Underlying store.
	 */
	public CachedBand(int index, int size, ByteOrder byteOrder, boolean ephemeral, String name, BandCacheManager cache, BandStream store)
	{

		this.index = index;
		this.size = size;
		this.byteOrder = byteOrder;
		this.ephemeral = ephemeral;
		this.name = name;
		this.cache = cache;
		this.store = store;

        // allocate and register
        //
		data = this.cache.allocate(this.size);
		// New buffers start out big-endian, so the band's byte order has to be applied to each
		// one, here and again in allocateBuffer.
		data.order(this.byteOrder);
        // Registering adds this band's size to the manager's total bytes, and this happens once
        // per band.
        getCache().register(this);

	} // end CachedBand

	/**
	 * Gets the associated cache manager.
	 *
	 * @return  The manager.
	 */
	private BandCacheManager getCache()
	{
		return(cache);
	}

	/**
	 * Gets a buffer; if there is not one present, it will be loaded from cache.
	 *
	 * @param   restore If we need to restore the buffer if it's missing.
	 *
	 * @return  The buffer, or <code>null</code>.
	 */
	public final ByteBuffer acquireBuffer(boolean restore)
	{

		BandCacheManager m = getCache();
		ByteBuffer buffer = data;
		if (restore)
		{

			if (buffer == null)
			{
				buffer = m.restoreBuffer(this);
			}

			// Touching moves the band to the most recent end of the eviction list even when its
			// buffer was already in memory.
			m.touch(this);
		}

		return(buffer);
	}

	/**
	 * Sets the byte order.
	 *
	 * @param   order       The ByteOrder object.
	 */
	public final void setByteOrder(ByteOrder order)
	{
		byteOrder = order;
		ByteBuffer current = data;
		if (current != null)
		{
			current.order(order);
		}
	}

	/**
	 * Gets the data buffer.
	 *
	 * @return The data buffer, or <code>null</code> if evicted.
	 */
	public final ByteBuffer getData()
	{
		return data;
	}

	/**
	 * Has the data been written to a disk file.
	 *
	 * @return  <code>true</code> if we have been written; else
     * <code>false</code>
	 */
	public final boolean isDirty()
	{
		return dirty;
	}

	/**
	 * Writes band of data  to the given stream.
	 *
	 * @param   output      The output stream; never <code>null</code>.
	 *
	 * @exception    IOException    if an I/O error has occurred.
	 */
	public final void writeTo(DataOutput output)
		throws IOException
	{

		ByteBuffer buffer = data;
		if (buffer != null)
		{
			// Writes exactly getSize() bytes from the start of the backing array, regardless of
			// the buffer's position.
			output.write(buffer.array(), 0, getSize());
			// Despite its name, this flag being true means the data has already been written out.
			// The manager then evicts without saving again.
			dirty = true;
		}

	}

	/**
	 * Clears the dirty flag.
	 */
	public final void clearDirty()
	{
		dirty = false;
	}

	/**
	 * Evicts the buffer.  The data needs to have been written before we
	 * can evict it.
	 *
	 * @return  The amount of space freed.
	 */
	public final int evict()
	{

		ByteBuffer buffer = data;
		// A band that has already been evicted or is marked non-evictable frees nothing and keeps
		// its buffer.
		if ((buffer == null) || !isEvictable())
		{
			return 0;
		}

		// release and invalidate the data
		//
		getCache().release(buffer);
		store.releaseBuffer(buffer);
		data = null;
		return getSize();
	}

	/**
	 * Allocates a new buffer for this band's data.
	 *
	 * @return  The buffer.
	 */
	public final ByteBuffer allocateBuffer()
	{
		ByteBuffer buffer = getCache().allocate(getSize());
		buffer.order(byteOrder);
		return(buffer);
	}

	/**
	 * Checks to see if we have data in memory.
	 *
	 * @return  <code>true</code> if we are in memory, else
     * <code>false</code>.
	 */
	public final boolean hasBuffer()
	{
		return(data != null);
	}

	/**
	 * Gets the size (in bytes) of this band.
	 *
	 * @return  The size of this band.
	 */
	public final int getSize()
	{
		return size;
	}

	/**
	 * A string representation of this band.
	 *
	 * @return  The string.
	 */
	public String toString()
	{
		return(name + ": " + index);
	}

	/**
	 * List of band children.
	 *
	 * @return  List of children, or <code>null</code> if none.
	 */
	public final List getChildren()
	{
		return(children);
	}

	/**
	 * Adds a child band.
	 *
	 * @param   child The child band.
	 */
	public final void addChild(CachedBand child)
	{
		// Creating the list lazily is not synchronized, so two threads adding the first child at
		// once could each create their own list.
		if (children == null)
		{
			children = new ArrayList();
		}
		synchronized(children)
		{
			children.add(child);
		}
	}

	/**
	 * Clears all children bands.
	 */
	public final void clearChildren()
	{
		children = null;
	}

	/**
	 * Sets if this band, and any children, should be evicted to disk
	 * when memory is needed.
	 *
	 * @param   value If this band is evictable.
	 */
	public final void setEvictable(boolean value)
	{

		evictable = value;

		List list = getChildren();
		if (list != null)
		{
			for (Iterator i = list.iterator(); i.hasNext(); )
			{
				((CachedBand)i.next()).setEvictable(value);
			}
		}
	}

	/**
	 * Checks to see if this band can be evicted to disk when space is
	 * needed.
	 *
	 * @return  <code>true</code> if this band should be evicted to disk when
	 * space is needed, else <code>false</code>.
	 */
	public final boolean isEvictable()
	{
		return(evictable);
	}

	/**
	 * Gets the the total size (in bytes) of this band.  This includes
	 * the size of this band, plus the size of the children associated with 
	 * this band.
	 *
	 * @return  The total band size.
	 */
	public final long getTotalSize()
	{

		// The total is computed once and then kept, so children added later are not counted in it.
		// Only the direct children's own sizes are summed.
		long size = cachedSize;

		if (size < 0)
		{

			size = getSize();

			List list = getChildren();
			if (list != null)
			{
				for (Iterator i = list.iterator(); i.hasNext(); )
				{
					size += ((CachedBand)i.next()).getSize();
				}
			}

			cachedSize = size;
		}

		return(size);
	}

	/**
	 * Gets a description of this band.
	 *
	 * @return  The description.
	 */
	public String describeTree()
	{

		StringBuffer desc = new StringBuffer();
		desc.append(toString());

		List list = getChildren();
		if (list != null)
		{
			for (Iterator i = list.iterator(); i.hasNext(); )
			{
				desc.append("\n\t" + i.next());
			}
		}

		return(desc.toString());
	}

	/**
	 * Checks to see if this band is locked, and can can't be evicted
	 * to disk when space is needed.
	 *
	 * @return  <code>true</code> if this band is locked, else
     * <code>false</code>.
	 */
	public final boolean isLocked()
	{
		return(locked);
	}

	/**
	 * Sets the user associated with this band.
	 *
	 * @param   value The associated user data.
	 */
	public final void setUserData(Object value)
	{
		userData = value;
	}

	/**
	 * Gets the user data associated with this band.
	 *
	 * @return  The user data, or <code>null</code>.
	 */
	public final Object getUserData()
	{
		return(userData);
	}

	/**
	 * Read this band into a buffer.
	 *
	 * @param   input       Source stream; never <code>null</code>.
	 * @param   buffer      Target buffer; never <code>null</code>.
	 *
	 * @exception   IOException if an I/O error has occurred.
	 */
	public final void readInto(DataInput input, ByteBuffer buffer)
		throws IOException
	{
		// Does nothing while a buffer is already held, so data in memory is never overwritten by a
		// read.
		if (data == null)
		{
			// The target buffer's backing array must hold at least getSize() bytes.
			input.readFully(buffer.array(), 0, getSize());
			data = buffer;
		}
	}

	/**
	 * Reads this band from the stream into a newly allocated buffer.
	 *
	 * @param   input       The source stream; never <code>null</code>.
	 *
	 * @exception   IOException if an I/O error has occurred.
	 */
	public final void readFrom(DataInput input)
		throws IOException
	{
		if (data == null)
		{
			ByteBuffer buffer = allocateBuffer();
			input.readFully(buffer.array(), 0, getSize());
			data = buffer;
		}
	}

} // end class CachedBand
