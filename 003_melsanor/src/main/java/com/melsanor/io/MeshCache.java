/*
 * Stores Persistable objects in one temporary cache file and records each object's starting byte
 * offset in offsets. writeEntry overwrites an object at its recorded offset, or appends a new
 * object at nextOffset and records it. readEntry seeks to the recorded offset and lets the object
 * read itself back. The constructor creates the file, and release closes and deletes it.
 */
package com.melsanor.io;

import com.melsanor.util.Messages;
import com.melsanor.util.NativeSetup;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;

public class MeshCache {

	/**
	 * Keys are Persistables, matched by their equals and hashCode, and values are Long start
	 * offsets.
	 */
	protected Hashtable offsets;
	private CacheFile cacheFile;
	private String directory;
	private String filePrefix;
	private File tempFile;
	private long nextOffset;
	/**
	 * Offset of the last readEntry, or -1 until one happens.
	 */
	private long seekOffset = -1;
	
	/**
	 * Create a mesh cache collection
	 */
	public MeshCache(String directory, String filePrefix) {
		if (directory != null && filePrefix != null) {
			this.directory = directory;
			this.filePrefix = filePrefix;
			nextOffset = 0;
			offsets = new Hashtable();
			createCacheFile();
		} else {
			throw new IllegalArgumentException();
		}
	}
	
	private void createCacheFile() {
		try {
			int trials = 5; 
			// Tries at most six random names, the first plus five retries, and keeps the last one
			// even if it exists.
			do {
				String filename = directory + filePrefix + Integer.toHexString(new Random().nextInt());
				tempFile = new File(filename);
			} while (tempFile.exists() && (trials-- > 0));
			cacheFile = new CacheFile(tempFile);
		} catch (Exception e) {
			Messages.error("Failed to create mesh cache file.", e);
		}
		if (directory != null) {
			deleteDirtyFiles();
		}
	}

	
	private void deleteDirtyFiles() {
		try {
			File file = new File(directory);
			String[] fileList = file.list();
			for (int i = 0; fileList != null && i < fileList.length; i++) {
				if (fileList[i].startsWith(filePrefix)) {
					File tmpFile = new File(file.getAbsolutePath() + File.separator + fileList[i]);
					if (tmpFile.isFile()) {
						tmpFile.delete();
					}
				}
			}
		} catch (Exception exception) {
			Messages.msg("Exception while clearing dirty files.", exception);
		}
	}

	public static String getTempDir() {
		String tempDir = null;
		try {
			tempDir = NativeSetup.getTempDir();
			if (tempDir != null && tempDir.equals("")) {
				tempDir = null;
			} 
		} catch (Exception exception) {
			Messages.error("Failed to initialize the mesh cache temp dir.", exception);
		}
		return tempDir;
	}

	public void release() {
		if (tempFile != null) {
			try {
				cacheFile.close();
				cacheFile = null;
				tempFile.delete();
				tempFile = null;
			} catch (Exception exception) {
				Messages.error("Failed to delete cmf cache files.", exception);
			}
		}
	}
	
	public synchronized void readEntry(Persistable persistable) throws IOException {
		Long offset = (Long)offsets.get(persistable);
		// An object with no recorded offset is left unread.
		if (offset != null) {
			this.seekOffset = offset.longValue();
			cacheFile.seek(seekOffset);
			persistable.readFrom((DataInput) cacheFile);
		}
	}
	
	public synchronized void writeEntry(Persistable persistable) 
										throws IOException {
		Long offset = (Long)offsets.get(persistable);
		CacheFile file = cacheFile;
		if (offset != null) {
			file.seek(offset.longValue());
			persistable.writeTo((DataOutput) file);
		} else {
			file.seek(nextOffset);
			persistable.writeTo((DataOutput) file);
			offsets.put(persistable, new Long(nextOffset));
			// The pointer now sits just past what writeTo wrote, which is where the next new entry
			// starts.
			nextOffset = file.getPosition();
		}
		// Puts the pointer back at the last read offset, so a write between reads leaves it where
		// readEntry put it.
		if (seekOffset >= 0) {
			file.seek(seekOffset);
		}
	} 
}
