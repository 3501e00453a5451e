package com.melsanor.io;

import com.melsanor.util.LibraryLoader;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.IdentityHashMap;

/**
 * A temporary file that cacheable objects are written to and read back from. Each object is
 * written once and keeps its place in the file; the file is deleted on close.
 */
public class CacheStorage {

    private final String directory;
    private final String prefix;
    private File file = null;
    private RandomAccessFile data = null;
    private final IdentityHashMap offsets = new IdentityHashMap();

    /**
     * @param directory where the file is made, or null for the system's temporary directory
     * @param prefix start of the file name
     */
    public CacheStorage(String directory, String prefix) {
        this.directory = directory;
        this.prefix = prefix;
    }

    /**
     * @return the program's temporary directory
     */
    public static String getTempDirectory() {
        return LibraryLoader.setupTempDir();
    }

    private RandomAccessFile getData() throws IOException {
        if (data == null) {
            File dir = (directory != null && directory.length() > 0) ? new File(directory) : null;
            file = File.createTempFile(prefix.length() < 3 ? prefix + "___" : prefix, ".tmp", dir);
            file.deleteOnExit();
            data = new RandomAccessFile(file, "rw");
        }
        return data;
    }

    /**
     * Writes the object at the end of the file; an object stored before is written again there.
     */
    public synchronized void store(Cacheable object) throws IOException {
        RandomAccessFile f = getData();
        long offset = f.length();
        f.seek(offset);
        object.writeTo(f);
        offsets.put(object, Long.valueOf(offset));
    }

    /**
     * Reads the object back from where it was stored.
     *
     * @throws IOException when it was never stored
     */
    public synchronized void restore(Cacheable object) throws IOException {
        Long offset = (Long) offsets.get(object);
        if (offset == null || data == null) {
            throw new IOException("Object not in cache storage");
        }
        data.seek(offset.longValue());
        object.readFrom(data);
    }

    /**
     * Closes and deletes the file.
     */
    public synchronized void close() {
        offsets.clear();
        if (data != null) {
            try {
                data.close();
            }
            catch (IOException e) {
                // nothing more to do with the file
            }
            data = null;
            file.delete();
        }
    }
}
