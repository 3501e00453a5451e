package com.melsanor.meta.wmf.records;

import java.io.DataInput;
import java.io.IOException;

/**
 * Stretch blit record whose layout depends on whether the record header says a bitmap is present.
 */
public
class DibStretchBltRecord extends DibRecord
{

    /**
     * Constructor.
     */
    public DibStretchBltRecord ()
    {
        setDescription("DibStretchBlt");
    }

    @Override
    protected void prepare (WmfRecordHeader header)
    {
        initBitmapFlag(header);
    }


    /**
     * Read the record. The bitmap data is only present in the variant
     * of this record that carries a bitmap.
     * @param lis DataInput input source containing the record
     * @param header the record header
     * @throws IOException for any type of IO error
     */
    @Override
    public void read (DataInput lis, WmfRecordHeader header)
     throws IOException
    {
        // The bitmap flag must be set from the header before any reads, since it decides which
        // fields come next.
        prepare(header);
        rasterOperation = lis.readInt();
        readRectangleBounds(lis, sourceRect);
        // Without a bitmap, an extra 16-bit value sits before the destination and is read and
        // discarded to keep the stream aligned.
        if (!hasBitmap())
        {
            lis.readShort();   // skipped
        }
        readRectangleBounds(lis, destRect);
        if (hasBitmap())
        {
            // The bitmap comes last.
            bitmap.read(lis, false);
        }
        finishRead();

    }

    @Override
    public void accept(RecordVisitor visitor) throws IOException, InterruptedException
    {
        visitor.visit(this);
    }

}
