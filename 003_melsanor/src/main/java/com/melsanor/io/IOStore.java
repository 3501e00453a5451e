package com.melsanor.io;

import com.melsanor.util.LibraryLoader;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * A temporary file that streamable objects are saved to and restored from. Each save appends the
 * object's data to the file; the file is deleted on close.
 */
public class IOStore {

    private final String root;
    private final String name;
    private File file = null;
    private RandomAccessFile data = null;

    /**
     * Saved object to the Long offset of its data in the file.
     */
    protected final Map buffers = new IdentityHashMap();

    /**
     * @param root directory of the file, or null for the system's temporary directory
     * @param name start of the file name
     */
    public IOStore(String root, String name) {
        this.root = root;
        this.name = name;
    }

    /**
     * @return the program's temporary directory
     */
    public static String getDefaultRoot() {
        return LibraryLoader.setupTempDir();
    }

    private RandomAccessFile getData() throws IOException {
        if (data == null) {
            // An empty root also means the system temporary directory.
            File dir = (root != null && root.length() > 0) ? new File(root) : null;
            // createTempFile needs a prefix of at least three characters, so short names are
            // padded; e.g. "ab" becomes "ab___".
            file = File.createTempFile(name.length() < 3 ? name + "___" : name, ".tmp", dir);
            // Also deleted at exit, in case close is never called.
            file.deleteOnExit();
            data = new RandomAccessFile(file, "rw");
        }
        return data;
    }

    /**
     * Appends the object's data to the file.
     */
    public synchronized void save(Streamable object) throws IOException {
        RandomAccessFile f = getData();
        // Every save appends at the end of the file, so saving again leaves the old data in place
        // and only the newest offset is kept.
        long offset = f.length();
        f.seek(offset);
        object.writeTo(f);
        // The map compares keys by identity, so two equal objects are kept apart.
        buffers.put(object, Long.valueOf(offset));
    }

    /**
     * Reads the object's data back.
     *
     * @throws IOException when the object was not saved
     */
    public synchronized void restore(Streamable object) throws IOException {
        Long offset = (Long) buffers.get(object);
        // data is null before the first save and after close.
        if (offset == null || data == null) {
            throw new IOException("Object not in store: " + object);
        }
        data.seek(offset.longValue());
        // Each restore seeks back to the saved offset, so an object can be restored any number of
        // times.
        object.readFrom(data);
    }

    public synchronized boolean contains(Streamable object) {
        return buffers.containsKey(object);
    }

    /**
     * Forgets the object's saved data.
     */
    public synchronized void discard(Streamable object) {
        // The bytes stay in the file; only the offset is forgotten.
        buffers.remove(object);
    }

    /**
     * Closes and deletes the file.
     */
    public synchronized void close() {
        // After close, a later save makes a new file, and restoring an object saved earlier fails
        // because its offset is gone.
        buffers.clear();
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
