package com.melsanor.io;

import java.io.IOException;

/**
 * The part of a shared cache file that holds the data of one mesh. Its region (tile) is placed
 * at the end of the file when it is first allocated and moved to the end again when it must
 * grow; the data written in it is read back through getStream. The object that lays out the data
 * in the tile is kept with it (getCache/setCache).
 */
public class TileCache {

    private final CacheFile file;
    private final int initialSize;
    /**
     * -1 means no tile has been allocated yet.
     */
    private long offset = -1;
    private int tileSize = 0;
    private int tileCount = 0;
    private Object cache = null;

    /**
     * @param file the shared cache file
     * @param initialSize smallest size of the first tile in bytes (the largest tile seen so far)
     */
    public TileCache(CacheFile file, int initialSize) {
        this.file = file;
        this.initialSize = initialSize;
    }

    /**
     * Makes sure the tile holds at least size bytes.
     */
    public synchronized void allocate(int size) throws IOException {
        // A tile that already fits stays where it is; a tile never shrinks.
        if (offset >= 0 && size <= tileSize) {
            return;
        }
        // For example, with initialSize 4096, a size of 100 gives 4096 bytes and a size of 10000
        // gives 10000.
        int newSize = Math.max(size, initialSize);
        // Locking the shared file keeps two TileCaches from both taking the same end offset
        // between getLength and the write.
        synchronized (file) {
            long newOffset = file.getLength();
            if (newSize > 0) {
                // Writing the tile's last byte extends the file, so the whole tile is reserved and
                // the next getLength lies past it.
                file.seek(newOffset + newSize - 1);
                file.writeByte(0);
            }
            if (offset >= 0 && tileSize > 0) {
                // keep what was cached so far
                byte[] old = new byte[tileSize];
                file.seek(offset);
                file.readFully(old);
                file.seek(newOffset);
                file.write(old);
            }
            offset = newOffset;
        }
        tileSize = newSize;
        // Counts every allocation, each move to a larger tile included.
        tileCount++;
    }

    /**
     * @return the byte offset of the tile in the file, 0 before the first allocation
     */
    public synchronized int getOffset() {
        return offset < 0 ? 0 : (int) offset;
    }

    /**
     * @return the number of tiles allocated so far (0 when nothing was cached)
     */
    public synchronized int getTileCount() {
        return tileCount;
    }

    /**
     * @return the size of the tile in bytes
     */
    public synchronized int getTileSize() {
        return tileSize;
    }

    /**
     * @return the stream to read and write the file
     */
    public CacheStream getStream() {
        // This is the whole shared file, not a view of the tile; callers seek to getOffset
        // themselves.
        return file;
    }

    public synchronized Object getCache() {
        return cache;
    }

    public synchronized void setCache(Object cache) {
        this.cache = cache;
    }
}
