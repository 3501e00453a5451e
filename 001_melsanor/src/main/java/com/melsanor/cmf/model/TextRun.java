package com.melsanor.cmf.model;

import com.melsanor.cmf.records.MetaRecord;
import com.melsanor.cmf.records.RecordFactory;
import com.melsanor.cmf.records.RecordHeader;
import com.melsanor.cmf.util.BandCacheManager;
import com.melsanor.cmf.util.BandStream;
import com.melsanor.io.ConvertedInputStream;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.IOException;

/**
 * A run of page records kept in a band stream. Each record is a {@link RecordHeader}
 * (tag = record state index, size, flags = record type bit and packing) followed by size bytes
 * of record data; the data are kept as
 * they came, in the byte order of the page stream, and decoded when a record is asked for.
 */
public class TextRun
{
    private static final int INITIAL_SIZE = 4096;

    private final BandStream store;
    /**
     * offsets[i] is the store position of record i. Only the first count entries are valid, and
     * the array doubles when full: 16, 32, 64 and so on.
     */
    private int[] offsets = new int[16];
    private int count;
    private boolean converted;
    private int basePosition;
    /**
     * One buffer shared by every record read and decode. It holds the data of one record at a time
     * and is grown to the largest record seen.
     */
    private byte[] scratch = new byte[256];

    public TextRun(BandCacheManager cache, int blockIndex, int entryIndex)
    {
        this.store = new BandStream(INITIAL_SIZE, cache, 1, "Record Run " + blockIndex + "/" + entryIndex);
    }

    /**
     * Reads count records from the page stream into this run.
     *
     * @param in the page stream
     * @param converted whether the page stream converts its byte order
     * @param recordCount the number of records
     */
    public void read(DataInput in, boolean converted, int recordCount)
        throws IOException
    {
        this.converted = converted;
        RecordHeader header = new RecordHeader();
        // New records are appended after whatever the store already holds.
        int position = this.store.getPosition();
        for (int i = 0; i < recordCount; ++i)
        {
            // Each record is copied as its header followed by size data bytes, and its start
            // position is noted in offsets.
            header.read(in);
            int size = header.getSize();
            if (size < 0)
                throw new IOException("invalid record size: " + size);
            byte[] data = scratch(size);
            in.readFully(data, 0, size);
            if (this.count == this.offsets.length)
            {
                int[] grown = new int[this.offsets.length * 2];
                System.arraycopy(this.offsets, 0, grown, 0, this.count);
                this.offsets = grown;
            }
            this.offsets[this.count++] = position;
            this.store.setPosition(position);
            header.write(this.store);
            this.store.write(data, 0, size);
            position = this.store.getPosition();
        }
    }

    public final void setBasePosition(int value)
    {
        this.basePosition = value;
    }

    /**
     * Reads the header of the record at an index of this run.
     *
     * @return the header, with its data position set; <code>null</code> past the end of the run
     */
    public RecordHeader readHeader(int index, RecordHeader header)
        throws IOException
    {
        if (index < 0 || index >= this.count)
            return null;
        this.store.setPosition(this.offsets[index]);
        header.read(this.store);
        // The data position is stored relative to basePosition and createRecord adds it back, so
        // basePosition must not change between the two calls.
        header.setPosition(this.store.getPosition() - this.basePosition);
        return header;
    }

    /**
     * Decodes the record whose header was read last from this run.
     *
     * @return the record, or <code>null</code> for a record type the factory does not know
     */
    public MetaRecord createRecord(RecordHeader header, RecordFactory factory)
        throws IOException
    {
        // An unknown record type returns before any data is read.
        MetaRecord record = factory.createRecord(header.getAlignment());
        if (record == null)
            return null;
        int size = header.getSize();
        byte[] data = scratch(size);
        this.store.setPosition(header.getPosition() + this.basePosition);
        this.store.readFully(data, 0, size);
        // The data keep the byte order of the page stream, so they are decoded with the same
        // conversion flag that was given to read.
        record.read(new ConvertedInputStream(new ByteArrayInputStream(data, 0, size), this.converted), header);
        return record;
    }

    private byte[] scratch(int size)
    {
        // The buffer only grows, so its bytes must be used before the next call replaces them.
        if (this.scratch.length < size)
            this.scratch = new byte[size];
        return this.scratch;
    }
}
