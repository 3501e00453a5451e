/*
 * Keeps a metafile's text bands in load order and maps a global text index to the band and run
 * that hold it. readBand adds one band per loaded text chunk. findBand caches the last band it
 * found so that nearby lookups skip the scan. getRunState and getRunRecord both go through
 * findBand, and getRunState converts the global index into an offset within the run.
 */
package com.melsanor.cmf.model;

import com.melsanor.cmf.records.RecordHeader;
import com.melsanor.cmf.util.BandCacheManager;
import com.melsanor.util.Messages;

import java.io.IOException;
import java.util.ArrayList;

public class TextBandSet
{
    public static final int NONE = -1;
    private final ArrayList bands;
    /**
     * A value of -1 means no band is cached yet, so the first findBand scans from the start.
     */
    private int currentBandIndex;
    private TextBand currentBand;

    public TextBandSet()
    {
        this.bands = new ArrayList();

        this.currentBandIndex = -1;
        this.currentBand = null;
    }

    /**
     * paramInt1 is the run's record count and paramInt2 the global index of its first record, so
     * the band covers paramInt2 up to paramInt2 + paramInt1.
     */
    public final void readBand(java.io.DataInput paramDataInput, boolean paramBoolean, int paramInt1, int paramInt2, BandCacheManager paramBandCacheManager)
        throws IOException
    {
        TextRun localTextRun = new TextRun(paramBandCacheManager, -1, -1);
        localTextRun.read(paramDataInput, paramBoolean, paramInt1);
        // the run is based on the position of its first record header
        localTextRun.setBasePosition(localTextRun.readHeader(0, new RecordHeader()).getPosition());
        this.bands.add(new TextBand(localTextRun, paramInt2, paramInt1));
    }

    /**
     * Returns the cached band when the index lies strictly after its start and before its end.
     * Past the cached band the scan resumes at the next band; otherwise it starts at 0 and takes
     * the first band whose end exceeds the index. For example, with bands [0,10) and [10,25) and
     * the second one cached, 12 hits the cache, 10 rescans from 0 and finds the second band, and
     * 30 logs an error and yields null.
     */
    private final TextBand findBand(int paramInt)
        throws IOException
    {
        int j;
        TextBand localTextBand;
        int i = 0;
        if (this.currentBandIndex >= 0)
        {
            localTextBand = this.currentBand;
            if (paramInt > localTextBand.getStart())
            {
                if (paramInt < localTextBand.getEnd())
                    return localTextBand;
                i = this.currentBandIndex + 1;
            }
        }
        for (j = this.bands.size(); i < j; ++i)
        {
            localTextBand = (TextBand)this.bands.get(i);
            if (paramInt < localTextBand.getEnd())
            {
                this.currentBandIndex = i;
                this.currentBand = localTextBand;
                return localTextBand;
            }
        }
        Messages.error("Can't find text band for index " + paramInt);
        return null;
    }

    /**
     * For example, index 12 in a band starting at 10 reads header 2 of that band's run.
     */
    public final com.melsanor.cmf.records.RecordHeader getRunState(int paramInt, com.melsanor.cmf.records.RecordHeader paramRecordHeader)
        throws IOException
    {
        TextBand localTextBand = findBand(paramInt);
        return localTextBand.getRun().readHeader(paramInt - localTextBand.getStart(), paramRecordHeader);
    }

    /**
     * The index only selects the run; the record is built from the header passed in.
     */
    public final com.melsanor.cmf.records.MetaRecord getRunRecord(int paramInt, com.melsanor.cmf.records.RecordHeader paramRecordHeader, com.melsanor.cmf.records.RecordFactory paramRecordFactory)
        throws IOException
    {
        TextBand localTextBand = findBand(paramInt);
        return localTextBand.getRun().createRecord(paramRecordHeader, paramRecordFactory);
    }

    public final TextBandCursor createCursor(int paramInt1, int paramInt2, com.melsanor.cmf.records.RecordFactory paramRecordFactory)
    {
        return new TextBandCursor(this, paramInt1, paramInt2, paramRecordFactory);
    }
    /**
     * Gives TextBandCursor package access to the band list, which it scans directly.
     */
    static ArrayList getBands(TextBandSet textBandSet){
        return textBandSet.bands;
    }
}
