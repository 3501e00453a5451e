package com.melsanor.cmf.util;

import com.melsanor.job.JobGroup;
import com.melsanor.job.RequestHandlerJob;
import com.melsanor.job.RequestListener;
import com.melsanor.util.LinkedList;
import com.melsanor.util.Messages;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/**
 * Handles processing of cached band requests, as well as
 * manipulating band data in memory and saving it to the disk cache.
 *
 * Band memory is tracked against a limit; when more is needed, the
 * least recently used bands are saved to the cache and evicted.
 *
 */
public class BandCacheManager
	implements RequestListener
{

	/**
	 * Idle state.
	 */
	public static final int STATE_IDLE = 0;

	/**
	 * Active state.
	 */
	public static final int STATE_ACTIVE = 1;

	/**
	 * Cached state; children of the current band are cleared.
	 */
	public static final int STATE_CACHED = 2;

	/**
	 * Released state.
	 */
	public static final int STATE_RELEASED = 3;

	/**
	 * Maximum size of a memory cache.
	 */
	private static final int MAX_CACHE_BYTES = 64 * 1024 * 1024;

	/**
	 * Minimum cache chunk size.
	 */
	private static final int CHUNK_SIZE = 128 * 1024;

	/**
	 * List of all managed bands.
	 */
	private List allBands = new ArrayList<>();

	/**
	 * List of all dirty bands.
	 */
	private List dirtyBands = new ArrayList<>();

	/**
	 * Number of bytes current allocated against the cache.
	 */
	private long usedBytes = 0;

	/**
	 * Total size of all registered bands.
	 */
	private long totalBytes = 0;

	/**
	 * Maximum amount of bytes that can be cached.
	 */
	private long maxBytes = Long.MAX_VALUE;

	/**
	 * Least recently used bands, oldest to latest.
	 */
	private LinkedList lruList = new LinkedList();

	/**
	 * Cache band store.
	 */
	private CacheStore bandStore;

	/**
	 * Job group.
	 */
	private JobGroup jobGroup;

	/**
	 * Concurrent cached handler.
	 */
	private RequestHandlerJob job = null;

	/**
	 * Synchronization resource; breaks deadlocks associated with composite
	 * modifications of this instance.
	 */
	private final Object lock = new Object();

	private int state = STATE_IDLE;

	private CachedBand currentBand = null;

	private volatile Object owner = null;

	/**
	 * Creates instance of <code>BandCacheManager</code>.
	 *
	 * @param jobGroup Job group.
	 */
	public BandCacheManager(JobGroup jobGroup)
	{

		this.jobGroup = jobGroup;

		String root = CacheStore.getDefaultRoot();
		bandStore = new CacheStore(root, "jvuecmf");

	} // end BandCacheManager

	/**
	 * Gets the cache store associated with this manager.
	 *
	 * @return The internal cache.
	 */
	public final CacheStore getBandStore()
	{
		return bandStore;
	}

	/**
	 * Shuts down the manager.
	 */
	public final void shutdown()
	{

		// The store is closed before the job is cancelled, so a request still running may hit a
		// closed store.
		bandStore.close();

		synchronized(lock)
		{

			if (job != null)
			{
				job.clearQueue();
				job.cancel();
				job = null;
			}

		}

	} // end shutdown

	public final void setOwner(Object value)
	{
		owner = value;
	}

	public final Object getOwner()
	{
		return owner;
	}

	public final ByteBuffer restoreBuffer(CachedBand band)
	{

		ByteBuffer buffer = band.getData();
		if (buffer == null)
		{

			try
			{
				bandStore.restore(band);
				buffer = band.getData();
			}
			catch(IOException ex)
			{
				Messages.error("Failed to restore band from cache.", ex);
			}

		}

		return(buffer);
	}

	public final int saveBand(CachedBand band)
	{

		// A band that has already been written out is evicted without being saved again.
		if (band.isDirty())
		{
			return(band.evict());
		}

		try
		{
			bandStore.save(band);
			return(band.evict());
		}
		catch(IOException ioe)
		{
			Messages.error("Failed to save band to cache.", ioe);
		}

		// Returns 0 when the save fails, so the band keeps its buffer and counts as having freed
		// nothing.
		return(0);
	}

	public final boolean hasBand(CachedBand band)
	{
		return(bandStore.contains(band));
	}

	public final void scheduleSave(CachedBand band)
	{

		RequestHandlerJob jb = getJob();
		if (jb != null)
		{
			jb.addRequest(new BandRequest(band, true));
		}

	}

	public final void scheduleRestore(CachedBand band)
	{

		RequestHandlerJob jb = getJob();
		if (jb != null)
		{
			jb.addRequest(new BandRequest(band, false));
		}

	}

	private final RequestHandlerJob getJob()
	{

		synchronized(lock)
		{

			// A new job is created and added to the group whenever the previous one has completed.
			if ((job == null) || job.isCompleted())
			{
				job = new RequestHandlerJob("Caching Band Data", this);
				jobGroup.add(job);
			}

			return(job);
		}

	}

	public final void discardBand(CachedBand band)
	{
		bandStore.discard(band);
	}

	public final void setState(int value)
	{
		state = value;
	}

	public final boolean isCached()
	{
		return(state == STATE_CACHED);
	}

	public final boolean isIdle()
	{
		return(state == STATE_IDLE);
	}

	public final boolean isDiscarded()
	{
		return(state == STATE_RELEASED);
	}

	public final void setCurrent(CachedBand band)
	{
		currentBand = band;
		if (isCached())
		{
			// Entering the cached state drops the current band's children, but only when it is set
			// as current.
			band.clearChildren();
		}
	}

	public final CachedBand getCurrent()
	{
		return(currentBand);
	}

	/**
	 * Restore all children associated with a cached band.
	 *
	 * @param band The cached band.
	 */
	public void restoreChildren(CachedBand band)
	{

		List list = band.getChildren();

		if (list != null)
		{
			synchronized(list)
			{
				for (Iterator i = list.iterator(); i.hasNext(); )
				{
					restoreBuffer((CachedBand)i.next());
				}
			}

		}

	}

	/**
	 * Write all children bands to disk cache.
	 *
	 * @param   band The cached band.
	 */
	public void saveChildren(CachedBand band)
	{

		List list = band.getChildren();

		if (list != null)
		{
			synchronized(list)
			{
				for (Iterator i = list.iterator(); i.hasNext(); )
				{
					saveBand((CachedBand)i.next());
				}
			}

		}

	}

	/**
	 * Moves a band to the most recently used end of the eviction list.
	 *
	 * @param   band The band to touch.
	 */
	public final void touch(CachedBand band)
	{
		// The list hands back a node handle that is stored in the band's user data, so later
		// touches can find it. Nothing else should overwrite that user data.
		Object previous = lruList.moveToEnd(band, band.getUserData());
		if (previous != null)
		{
			band.setUserData(previous);
		}
	}

	public final void processRequest(Object request)
	{

		if (request instanceof RangeRequest)
		{

			RangeRequest rr = (RangeRequest)request;

			try
			{
				rr.getStore().loadBand(rr.getIndex());
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

		}
		else if (request instanceof BandRequest)
		{

			BandRequest br = (BandRequest)request;
			CachedBand band = br.getBand();
			if (br.isSave())
			{
				saveBand(band);
				saveChildren(band);
			}
			else
			{
				restoreBuffer(band);
				restoreChildren(band);
			}

		}

	}

	/**
	 * Registers a new band with the manager; we will use this for evictions.
	 *
	 * @param   band Band to register.
	 */
	public void register(CachedBand band)
	{
		allBands.add(band);
		totalBytes += band.getSize();
	}

	public synchronized ByteBuffer allocate(int size)
	{

		// Memory is counted before any eviction, so the size being allocated always counts toward
		// the limit.
		usedBytes += size;

		if ((usedBytes > maxBytes) || (size > availableMemory()))
		{
			// Frees twice the requested size to leave some headroom. For example, a 128 KB request
			// tries to free 256 KB of least recently used bands.
			evict(2 * size);
		}

		return(ByteBuffer.allocate(size));
	}

	private long maxCacheBytes()
	{
		return MAX_CACHE_BYTES;
	}

	/**
	 * Gets the available memory not allocated against the cache.
	 *
	 * @return  The number of free bytes.
	 */
	private long availableMemory()
	{

		Runtime runtime = Runtime.getRuntime();
		long max = runtime.maxMemory();
		long total = runtime.totalMemory();
		long free = runtime.freeMemory();
		// Free heap means unused memory below the maximum plus free memory already committed, less
		// a 10% reserve of the maximum. For example, a max of 1000 MB, a total of 600 MB and 100
		// MB free gives 400 MB.
		long available = (max - total + free) - (max / 10);

		return(available);
	}

	public final long evict(long size)
	{

		final LinkedList list = lruList;

		long released = 0;
		// Walks from the least recently used end and stops once enough has been released. Bands
		// without a buffer are skipped.
		for (Enumeration e = list.elements(); e.hasMoreElements() && (released < size); )
		{
			CachedBand victim = (CachedBand)e.nextElement();
			if (victim.hasBuffer())
			{
				released += saveBand(victim);
			}
		}

		return(released);
	}

	public final void makeAllEvictable()
	{
		int index = 0;
		for (int count = allBands.size(); index < count; ++index)
		{
			((CachedBand)allBands.get(index)).setEvictable(true);
		}
	}

	public synchronized void release(ByteBuffer buffer)
	{
		final int size = buffer.capacity();

		// Only the capacity is subtracted, which matches the size added in allocate since
		// ByteBuffer.allocate gives exactly that capacity.
		usedBytes -= size;
	}

	public final void setMaxBytes(long value)
	{
		maxBytes = value;
	}

	public long getUsedBytes()
	{
		return(usedBytes);
	}

	public long getTotalBytes()
	{
		return(totalBytes);
	}

	private boolean hasRoom(int size)
	{
		return(maxCacheBytes() - getUsedBytes()) >= size;
	}

	public final void scheduleLoad(BandStream band, int index)
	{

		RequestHandlerJob jb = getJob();
		if (jb != null)
		{
			jb.addRequest(new RangeRequest(band, index));
		}

	}

} // end BandCacheManager
