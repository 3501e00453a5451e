/*
 * Reads one polygon, then a byte that marks it as closed, then the common record data from the
 * superclass; getBounds takes its bounds from the polygon itself.
 */
package com.melsanor.cmf.records;

import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.io.DoubleArrayReader;

import java.io.DataInput;
import java.io.IOException;

public class PolygonRecord extends MetaRecord {
    private PAN_CtlPolygon polygon = new PAN_CtlPolygon();
    private boolean closed;

    public void read(DataInput dataInput, RecordHeader header) throws IOException {
        DoubleArrayReader.readPolygon(dataInput, polygon);
        // Any non-zero byte counts as closed, not only the value 1.
        closed = dataInput.readByte() != 0;
        super.read(dataInput, header);
    }

    public void accept(RecordVisitor v) throws IOException, InterruptedException {
        v.visit(this);
    }

    public PAN_Rectangle getBounds(PAN_Rectangle r) {
        return polygon.getBounds(r);
    }

    public PAN_CtlPolygon getPolygon() {
        return polygon;
    }

    public boolean isClosed() {
        return closed;
    }
}
