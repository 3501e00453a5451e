/*
 * Reads an offset point followed by bounds read through BoundedRecord, and reports the inherited
 * bounds after passing the offset's x and y to the rectangle's expand.
 */
package com.melsanor.cmf.records;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.io.DoubleArrayReader;

import java.io.DataInput;
import java.io.IOException;

public class OffsetRecord extends BoundedRecord {
    private PAN_CtlPoint offset = new PAN_CtlPoint();

    public void read(DataInput dataInput, RecordHeader header) throws IOException {
        // The offset comes before the bounds in the stream, so these two reads must stay in this
        // order.
        DoubleArrayReader.readPoint(dataInput, offset);
        super.readBounds(dataInput, header);
    }

    public void accept(RecordVisitor v) throws IOException, InterruptedException {
        v.visit(this);
    }

    public PAN_CtlPoint getOffset() {
        return offset;
    }

    public PAN_Rectangle getBounds(PAN_Rectangle r) {
        // The result of super.getBounds is reassigned rather than assuming it is r, so expand acts
        // on the rectangle actually returned.
        r = super.getBounds(r);
        r.expand(offset.x , offset.y);
        return r;
    }
}
