package com.melsanor.cmf.model;

import com.melsanor.cmf.IntArrayListener;
import com.melsanor.cmf.util.BandCacheManager;

import java.io.DataInput;
import java.io.IOException;

/**
 * A band list of a vector page: the bands (entries) it is sent in. A band holds a count of
 * records, the records, and then a count of other band lists it refers to with their indices;
 * those are passed to the listener so that they are requested.
 */
public class ModelBlock
{
    private final int index;
    private final BandCacheManager cache;
    /**
     * Null until initialize is called. A slot stays null until its band has been read.
     */
    private BlockEntry[] entries;

    public ModelBlock(int index, BandCacheManager cache)
    {
        this.index = index;
        this.cache = cache;
    }

    public final boolean isInitialized()
    {
        return this.entries != null;
    }

    /**
     * Makes room for the bands of this block.
     */
    public final void initialize(int entryCount)
    {
        // read needs this array first. Calling initialize again drops the bands already read.
        this.entries = new BlockEntry[entryCount];
    }

    /**
     * Reads a band of this block from the page stream.
     */
    public final void read(int entryIndex, DataInput in, boolean converted, IntArrayListener listener)
        throws IOException
    {
        // The index is checked before anything is read, so a bad index leaves the stream position
        // untouched.
        if (entryIndex < 0 || entryIndex >= this.entries.length)
            throw new IOException("band " + entryIndex + " outside band list " + this.index + " of " + this.entries.length + " bands");
        int recordCount = in.readInt();
        if (recordCount < 0)
            throw new IOException("invalid record count: " + recordCount);
        BlockEntry entry = new BlockEntry(this.cache, this.index, entryIndex);
        entry.read(in, converted, recordCount);
        // The entry is stored only after all its records were read, so a failed record read leaves
        // the slot empty.
        this.entries[entryIndex] = entry;
        // The reference list is read even without a listener, which keeps the stream aligned on
        // the next band.
        int refCount = in.readInt();
        if (refCount > 0)
        {
            int[] refs = new int[refCount];
            for (int i = 0; i < refCount; ++i)
                refs[i] = in.readInt();
            if (listener != null)
                listener.accept(refs);
        }
    }

    public final BlockEntry getEntry(int entryIndex)
    {
        // Null for a missing, unread or out of range band. DisplayState stops its band loop at the
        // first null.
        if (this.entries == null || entryIndex < 0 || entryIndex >= this.entries.length)
            return null;
        return this.entries[entryIndex];
    }
}
