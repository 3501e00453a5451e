package com.melsanor.io;

import com.melsanor.util.Messages;
import com.melsanor.util.NativeSetup;
import com.melsanor.util.Task;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Random;

/**
 * Proxy class to save and load cacheable objects to disk.
 */
public class DiskCache {
	/** Mapping for each storage to an offset within a storage cache file. */
	protected HashMap offsets;

	/** The object used to read and write data in the cache file. */
	private CacheFile cacheFile;

	/** Storage cache directory. */
	private String directory;

	/** Prefix for cache files. */
	private String prefix;

	/** The current temp file. */
	private File tempFile;

	/** Offset that the next storage array will be written to. */
	private long nextOffset;

	/** Offset of the instance that was last read from disk. */
	private long currentOffset = -1;

	/**
	 * Constructs a storage cache.
	 * 
	 * @param dir the cached file directory.
	 * @param prefix the cache filename prefix.
	 */
	public DiskCache(String dir, String prefix) {
		if (dir == null || prefix == null) {
			throw new IllegalArgumentException();
		}

		directory = dir;
		this.prefix = prefix;
		nextOffset = 0;
		offsets = new HashMap();

		// The file is created on a submitted task, so cacheFile may still be null when the first
		// save or load runs.
		Task.submit(new Task() {
			@Override
			public Object call() {
				createCacheFile();
				return null;
			}
		});
	}

	/**
	 * Creates the memory cache file.
	 */
	private void createCacheFile() {
		try {
			int count = 5;
			do {
				// directory is joined to the name with no separator, so it must end with one for
				// the file to go inside it.
				String filename = directory + prefix + Integer.toHexString(new Random().nextInt());
				tempFile = new File(filename);
			} while (tempFile.exists() && count-- > 0);

			tempFile.deleteOnExit();

			cacheFile = new CacheFile(tempFile);
		} catch (Exception e) {
			Messages.error("Failed to create mesh cache file.", e);
		}

		if (directory != null) {
			// This deletes every file with the prefix, including any others created in this
			// directory under the same prefix.
			deleteDirtyFiles();
		}
	}

	/**
	 * Deletes files with the cache prefix from the cache directory.
	 */
	private void deleteDirtyFiles() {
		try {
			File dir = new File(directory);
			String files[] = dir.list();
			for (int i = 0; files != null && i < files.length; i++) {
				if (files[i].startsWith(prefix)) {
					File f = new File(dir.getAbsolutePath() + File.separator + files[i]);
					if (f.isFile()) {
						f.delete();
					}
				}
			}
		} catch (Exception e) {
			Messages.msg("Exception while clearing dirty files.", e);
		}
	}

	/**
	 * Returns the temp directory.
	 * 
	 * @return the temp directory.
	 */
	public static String getTempDir() {
		String dir = null;
		try {
			dir = NativeSetup.tempDirectory();
			// An empty directory string is treated as null.
			if (dir != null && dir.equals("")) {
				dir = null;
			}
		} catch (Exception e) {
			Messages.error("Failed to initialize the mesh cache temp dir.", e);
		}
		return dir;
	}

	/**
	 * Releases the files allocated to this storage cache.
	 */
	public void release() {
		Task.submit(new Task() {
			@Override
			public Object call() {
				deleteFiles();
				return null;
			}
		});
	}

	/**
	 * Removes all files controlled by this storage cache.
	 */
	private void deleteFiles() {
		// Only the first release does any work; once tempFile is null, later calls do nothing.
		if (tempFile != null) {
			try {
				cacheFile.close();
				cacheFile = null;
				tempFile.delete();
				tempFile = null;
			} catch (Exception e) {
				Messages.error("Failed to delete cmf cache files.", e);
			}
		}
	}

	/**
	 * Loads the data of the specified object from the cache file.
	 * 
	 * @param data the cacheable data object.
	 * @throws IOException an I/O error is encountered while reading from disk.
	 */
	public void load(final CacheableData data) throws IOException {
		// The load is asynchronous and its errors are only logged, so the declared IOException is
		// never thrown.
		Task.submit(new Task() {
			@Override
			public Object call() {
				try {
					readStorage(data);
				} catch (Exception e) {
					Messages.error("Failed to load storage.", e);
				}

				return null;
			}
		});
	}

	/**
	 * Reads the storage data for the specified Storage instance.
	 * 
	 * @param storage the cacheable data object.
	 * @throws IOException an I/O error is encountered while reading from disk.
	 */
	private void readStorage(CacheableData storage) throws IOException {
		Long offset = (Long) offsets.get(storage);
		// Storage that was never saved has no offset and is silently left unread.
		if (offset != null) {
			currentOffset = offset.longValue();
			cacheFile.seek(currentOffset);
			storage.read(cacheFile);
		}
	}

	/**
	 * Saves the data of the specified object to the cache file.
	 * 
	 * @param data the storage whose data is to be saved
	 * @throws IOException on write error.
	 */
	public void save(final CacheableData data) throws IOException {
		Task.submit(new Task() {
			@Override
			public Object call() {
				try {
					writeStorage(data);
				} catch (Exception e) {
					Messages.error("Failed to save storage.", e);
				}
				return Boolean.TRUE;
			}
		});
	}

	/**
	 * Writes the data of the specified object to the cache file.
	 * 
	 * @param storage the storage whose data is to be saved
	 * @throws IOException on write error.
	 */
	private void writeStorage(CacheableData storage) throws IOException {
		Long offset = (Long) offsets.get(storage);

		CacheFile file = cacheFile;

		// A rewrite goes to the same offset, which assumes the data is no larger than when it was
		// first written.
		if (offset != null) // data has been written to cache file previously
		{
			file.seek(offset.longValue());
			storage.write(file);
		} else {
			file.seek(nextOffset);
			storage.write(file);
			offsets.put(storage, new Long(nextOffset));
			// A first write appends at the end of the file, and nextOffset moves past it.
			nextOffset = file.getPosition();
		}
	}
}
