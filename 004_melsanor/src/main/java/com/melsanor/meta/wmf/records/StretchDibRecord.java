package com.melsanor.meta.wmf.records;

import java.io.DataInput;
import java.io.IOException;

/**
 * Reads a stretched DIB record: raster operation, colour usage, source and destination rectangles,
 * bitmap info, then the pixels.
 */
public class StretchDibRecord extends DibRecord {
    protected short colorUsage = 0;

    public StretchDibRecord() {
        setDescription("StretchDib");
    }

    @Override
    public void read(DataInput paramDataInput, WmfRecordHeader paramWmfRecordHeader)
            throws IOException {
        // The header is set before reading, presumably so the steps below can use the record size.
        setHeader(paramWmfRecordHeader);

        readRasterOperation(paramDataInput, this.rasterOperation);
        this.colorUsage = paramDataInput.readShort();
        readRectangle(paramDataInput, this.sourceRect);
        readRectangle(paramDataInput, this.destRect);

        readBitmapInfo(paramDataInput);

        // The bitmap is read using the source rectangle, so the rectangles have to be read before
        // it.
        bitmap.read(paramDataInput, this.sourceRect, false);
        finishRead();
    }

    @Override
    public void accept(RecordVisitor paramRecordVisitor)
            throws IOException, InterruptedException {
        paramRecordVisitor.visit(this);
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();

        buffer.append("colorUsage= " + this.colorUsage);

        return super.toString() + "\n    " + buffer.toString();
    }
}
