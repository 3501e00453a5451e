/*
 * Reads a stretched device-independent bitmap record in a fixed order: header setup, raster
 * operation, colour usage, source and destination rectangles, the bitmap, and finally finishRead.
 * The visitor receives the record through accept.
 */
package com.melsanor.meta.wmf.records;

import java.io.DataInput;
import java.io.IOException;

public class StretchDibRecord extends DibRecord {
    protected short colorUsage = 0;

    public StretchDibRecord() {
        setDescription("StretchDib");
    }

    @Override
    public void read(DataInput paramDataInput, WmfRecordHeader paramWmfRecordHeader)
            throws IOException {
        // The bitmap flag is set from the header before reading.
        prepare(paramWmfRecordHeader);
        // These fields come before the bitmap in the stream, so reordering them would make the
        // bitmap read start at the wrong position.
        this.rasterOperation = paramDataInput.readInt();
        this.colorUsage = paramDataInput.readShort();
        readRectangleBounds(paramDataInput, this.sourceRect);
        readRectangleBounds(paramDataInput, this.destRect);
        // The bitmap follows the rectangles; colour usage 1 gives palette indices.
        if (this.colorUsage == 1)
            bitmap.readPalColors(paramDataInput, false);
        else
            bitmap.read(paramDataInput, false);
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

        // Puts the colour usage on its own indented line after the inherited text.
        return super.toString() + "\n    " + buffer.toString();
    }
}
