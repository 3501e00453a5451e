/*
 * Stores meshes in one temporary file, each at a byte offset kept in the offsets map under the
 * mesh object. write appends a new mesh at the end of the data and rewrites a known mesh in place
 * at its old offset; read seeks to the recorded offset and fills the mesh back in. getTempDir
 * supplies a directory for the constructor, and deleteCacheFile closes and removes the file, so it
 * has to be the last call. Because a rewrite reuses the old offset, a mesh must not grow between
 * writes or its bytes run into the next mesh.
 */
package com.melsanor.io;

import com.melsanor.util.Messages;
import com.melsanor.util.TempDirectories;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Random;

public class MeshFileCache {
	private String dirPath;
	private File cacheFile;
	private String filePrefix;
	/**
	 * Maps each CacheableMesh, by its equals and hashCode, to its starting offset as a Long.
	 */
	protected HashMap offsets;	
	/**
	 * End of the written data, where the next new mesh is placed.
	 */
	private long position;
	private FileSeekStream raf;	
	/**
	 * Offset of the last mesh read.
	 */
	private long currentOffset = -1;


	public MeshFileCache(String tempDirPath, String prefix) {
		// Both values are required; no separator is inserted, so dirPath must already end with
		// one.
		if(tempDirPath == null || prefix == null) {
			throw new IllegalArgumentException();
		}

		dirPath = tempDirPath;
		filePrefix = prefix;
		position = 0;
		offsets = new HashMap();
		createCacheFile();	

	}

	private void createCacheFile() {
		try{
			int iterations = 5;
			String filePath;

			// Tries random hex suffixes while the name is taken, for at most six names, and then
			// keeps the last one.
			do {
				filePath = dirPath + filePrefix + Integer.toHexString(new Random().nextInt());
				cacheFile = new File(filePath);
			} while (cacheFile.exists() && iterations-- > 0);

			// Asks the JVM to remove the file at exit if it still exists then.
			cacheFile.deleteOnExit();
			raf = new FileSeekStream(cacheFile);
		} catch (Exception e) {
			Messages.error("Failed to create mesh cache file.", e);
			// The error is logged and rethrown so that the constructor fails.
			throw new IllegalStateException("Failed to create mesh cache file.", e);
		}

		if (dirPath != null)
			deleteDirtyFiles();
	}

	/**
	 * Deletes every file in the temp directory whose name starts with the file prefix.
	 */
	private void deleteDirtyFiles() {
		try {
			File tempDir = new File(dirPath);
			String[] list = tempDir.list();
			// list() is null when the path is not a readable directory, and the loop then does
			// nothing.
			for (int i = 0; (list != null) && (i < list.length); i++) {
				if (list[i].startsWith(filePrefix)) {
					File dirtyFile = new File(tempDir.getAbsolutePath()+File.separator+list[i]);
					if (dirtyFile.isFile()) {
						dirtyFile.delete();
					}
				}
			}
		} catch (Exception e) {
			// Failures here are only logged.
			Messages.msg("Exception while clearing dirty files.",
					e);
		}	
	}

	public static String getTempDir() {
		String tempDirPath = null;

		try{
			tempDirPath = TempDirectories.getTempDirectory();

			// An empty path is turned into null, which callers must handle because the constructor
			// rejects null.
			if (tempDirPath != null && tempDirPath.equals("")) {
				tempDirPath = null;
			}

		} catch (Exception e) {
			Messages.error("Failed to initialize the mesh cache temp dir.", e);
		}

		return tempDirPath;
	}


	public void deleteCacheFile() {
		if(cacheFile != null) {
			try {
				// The stream is closed before the delete, and both fields are cleared so that a
				// second call does nothing.
				raf.close();
				raf = null;
				cacheFile.delete();
				cacheFile = null;
			} catch (Exception e) {
				Messages.error("Failed to delete cmf cache files.", e);
			}
		}
	}

	public void read(CacheableMesh m) throws IOException {
		Long offset = (Long)offsets.get(m);

		// An unknown mesh is left unchanged and nothing is read.
		if(offset != null) {
			currentOffset = offset.longValue();

			raf.seek(currentOffset);

			m.readFrom((DataInput)raf);
		}	
	}

	public void write(CacheableMesh m) throws IOException {
		//Lookup meshes offsets
		Long offsetLong = (Long)offsets.get(m);
		FileSeekStream out = raf;
		long offset;

		//If mesh has been written before reuse its offset
		if(offsetLong != null) {
			offset = offsetLong.longValue();
			out.seek(offset);
			m.writeTo((DataOutput)out);
		} else {
			// The first mesh goes at 0; if it takes 120 bytes, position becomes 120 and the next
			// new mesh starts there.
			out.seek(position);
			m.writeTo((DataOutput)out);

			//Record offsets
			offsets.put(m, new Long(position));

			//Update position
			position = out.getFilePointer();
		}
	}

}
