/*
 * Reads one point ahead of the shared base data and folds that point into bounds on top of
 * whatever the parent adds.
 */
package com.melsanor.cmf.records;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.io.BinaryReader;

import java.io.DataInput;
import java.io.IOException;

public class PointRecord extends DibRecord {

    private PAN_CtlPoint point = new PAN_CtlPoint();

    @Override
    public void read(DataInput input, ReadContext context) throws IOException {
        BinaryReader.readPoint(input, point);
        super.readBase(input, context);
    }

    @Override
    public void accept(MetaVisitor visitor) throws IOException, InterruptedException {
        visitor.visit(this);
    }

    public PAN_CtlPoint getPoint() {
        return point;
    }

    @Override
    public PAN_Rectangle expandBounds(PAN_Rectangle bounds) {
        // The parent's return value is ignored; the passed rectangle must be non-null, since the
        // point is expanded into it in place.
        super.expandBounds(bounds);
        bounds.expand(point.x, point.y);
        return bounds;
    }
}
