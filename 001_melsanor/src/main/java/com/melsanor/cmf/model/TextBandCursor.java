/*
 * Walks the record headers of one text run between two global text indices and turns each header
 * into a record using the factory given at creation.
 */
package com.melsanor.cmf.model;

import com.melsanor.cmf.records.MetaRecord;
import com.melsanor.cmf.records.RecordFactory;
import com.melsanor.cmf.records.RecordHeader;

import java.io.IOException;

class TextBandCursor
    implements BlockRange
{
    private TextRun run;
    private int position;
    private int end;
    private RecordFactory context;
    private final TextBandSet owner;

    /**
     * Picks the first band whose end lies past paramInt1 and stores both bounds relative to that
     * band's start; for example, a band starting at 10 with bounds 12 and 15 gives position 2 and
     * end 5.
     */
    TextBandCursor(TextBandSet ownerTextBandSet, int paramInt1, int paramInt2, RecordFactory paramRecordFactory)
    {
        this.owner = ownerTextBandSet;

        int i = TextBandSet.getBands(ownerTextBandSet).size();
        for (int j = 0; j < i; ++j)
        {
            TextBand localTextBand = (TextBand)TextBandSet.getBands(ownerTextBandSet).get(j);
            if (paramInt1 >= localTextBand.getEnd())
                continue;
            this.run = localTextBand.getRun();
            this.position = (paramInt1 - localTextBand.getStart());
            this.end = (paramInt2 - localTextBand.getStart());
            break;
        }

        this.context = paramRecordFactory;
    }

    /**
     * Reads the header at the current offset, then advances the offset.
     */
    public final RecordHeader readNext(RecordHeader paramRecordHeader)
        throws IOException
    {
        return this.run.readHeader(this.position++, paramRecordHeader);
    }

    public final MetaRecord getRecord(RecordHeader paramRecordHeader)
        throws IOException
    {
        return this.run.createRecord(paramRecordHeader, this.context);
    }

    /**
     * The end offset is inclusive: with position 2 and end 5, four reads are allowed, at offsets 2
     * through 5.
     */
    public final boolean hasNext()
    {
        return (this.position <= this.end);
    }
}
