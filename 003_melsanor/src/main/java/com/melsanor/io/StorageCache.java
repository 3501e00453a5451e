package com.melsanor.io;

import com.melsanor.util.MemoryUtil;
import com.melsanor.util.Messages;

import java.io.IOException;
import java.util.LinkedList;

/**
 * Cache object used to release memory by saving storage arrays to a file and restoring them on demand.
 */
public class StorageCache {
	/** Amount of memory kept in reserve, one twentieth of the total memory. */
	public static final long CHECK_INTERVAL = MemoryUtil.totalMemory() / 20;

	/**
	 * Entries are used as a round-robin queue: each pass takes an entry from the head and adds it
	 * back at the tail, so a later eviction starts where the last one stopped.
	 */
	private LinkedList entries = new LinkedList();

	/**
	 * This class never takes the lock itself; callers must hold it while using the cache.
	 */
	private final Object lock = new Object();

	private DiskCache cache;

	/**
	 * Constructs a Storage cache.
	 * 
	 * @param prefix
	 *            prefix to use for cache files.
	 */
	public StorageCache(String prefix) {
		// getTempDir may return null, and the DiskCache constructor then throws
		// IllegalArgumentException.
		String dir = DiskCache.getTempDir();
		cache = new DiskCache(dir, prefix);
	}

	/**
	 * Returns the object used to synchronize threads accessing the cache.
	 * 
	 * @return the object used to synchronize threads accessing the cache.
	 */
	public Object getLock() {
		return lock;
	}

	/**
	 * Registers the specified entry in the memory manager.
	 * 
	 * @param entry
	 *            the entry to register.
	 */
	public void register(CacheableData entry) {
		entries.add(entry);
	}

	/**
	 * Loads the specified entry.
	 * 
	 * @param entry
	 *            the entry to load.
	 */
	public void load(CacheableData entry) {
		long memAvail = availableMemory();
		if (memAvail < entry.getSize()) {
			// When free memory is already below the reserve, the shortfall is freed as well. For a
			// size of 100 and an available amount of -40, 140 is freed.
			long free = memAvail < 0 ? entry.getSize() - memAvail : entry.getSize();
			evict(free);
		}
		try {
			// The load runs on a submitted task, so the data may not be in memory yet when this
			// method returns.
			cache.load(entry);
		} catch (IOException ex) {
			Messages.error("Failed to restore storage data from cache.", ex);
		}
	}

	/**
	 * Releases the cache files.
	 */
	public final void clear() {
		cache.release();
	}

	/**
	 * Allocates the specified amount of memory, freeing other arrays if necessary. This method is called before memory
	 * intensive operations to ensure that memory is available.
	 * 
	 * @param size
	 *            the requested amount of memory to reserve.
	 */
	public void reserve(long size) {
		if (availableMemory() < size) {
			// availableMemory is read a second time, so the amount requested may differ from the
			// value just checked.
			evict(size - availableMemory());
		}
	}

	/**
	 * Writes all uncached entries to disk and removes them from main memory.
	 * 
	 * @return the amount of memory freed from storage.
	 */
	public long freeAll() {
		// Long.MAX_VALUE never stops the loop early, so every entry gets one pass.
		return evict(Long.MAX_VALUE);
	}

	/**
	 * Writes out uncached entries in memory to the disk.
	 * 
	 * @param minBytes
	 *            the minimum number of additional bytes that should be freed.
	 * @return the total number of bytes freed.
	 */
	public long evict(long minBytes) {
		long total = 0;
		boolean stop = false;
		int size = entries.size();

		try {
			// Each entry is visited at most once per call, because the loop is bounded by the size
			// taken at the start.
			for (int i = 0; !stop && i < size; i++) {
				CacheableData entry = (CacheableData) entries.poll();
				// Unsaved entries are written before their size is counted, but the save runs
				// later on a task. Nothing here takes the entry out of memory.
				if (!entry.isSaved()) {
					cache.save(entry);
				}
				if (entry.isInMemory()) {
					total += entry.getMemorySize();
					// The loop stops only when the total strictly exceeds minBytes, so reaching it
					// exactly keeps going.
					if (total > minBytes) {
						stop = true;
					}
				}
				// If saving throws, the polled entry is not added back and drops out of the queue.
				entries.add(entry);
			}
		} catch (IOException e) {
			Messages.error("Failed to save storage data in the cache.", e);
		}

		return total;
	}

	/**
	 * Returns the total memory allocation for the storage cache.
	 * 
	 * @return the total memory allocation for the storage cache.
	 */
	public long totalSize() {
		long total = 0;
		int size = entries.size();
		boolean stop = false;

		// stop is never set, so every entry is counted.
		for (int i = 0; !stop && i < size; i++) {
			CacheableData entry = (CacheableData) entries.poll();
			total += entry.getSize();
			entries.add(entry);
		}
		return total;
	}

	/**
	 * Returns the amount of memory available for storage.
	 * 
	 * @return the amount of memory available for storage.
	 */
	private long availableMemory() {
		// The reserve is held back, so the result can be negative when free memory is low.
		return MemoryUtil.freeMemory() - CHECK_INTERVAL;
	}
}
