package com.melsanor.cmf.model;

import com.melsanor.cmf.records.RecordHeader;
import com.melsanor.cmf.util.BandCacheManager;

import java.io.IOException;

/**
 * One band of a model block: the run of records the band holds.
 */
public class BlockEntry extends TextRun
{
    BlockEntry(BandCacheManager cache, int blockIndex, int entryIndex)
    {
        super(cache, blockIndex, entryIndex);
    }

    /**
     * Reads the header of the record at an index of this band.
     */
    public final RecordHeader findRecord(int index, RecordHeader header)
        throws IOException
    {
        // Returns null for an index outside the band, which is how callers know to stop walking
        // its records.
        return readHeader(index, header);
    }
}
