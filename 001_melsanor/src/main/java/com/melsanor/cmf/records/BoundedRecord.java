package com.melsanor.cmf.records;

import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.io.DoubleArrayReader;

import java.io.DataInput;
import java.io.IOException;

/**
 * A VECMETAREC_POINTS record: a collection of points that are drawn as markers of one type and
 * size (the size is in device units).
 */
public class BoundedRecord extends MetaRecord {
    private PAN_CtlPolygon points = new PAN_CtlPolygon();
    private int markerType;
    private double markerSize;

    public void read(DataInput dataInput, RecordHeader header) throws IOException {
        // read only delegates, so a subclass can change the layout by overriding readBounds.
        readBounds(dataInput, header);
    }

    /**
     * Reads the marker type (int), the marker size (double), the points and the common fields.
     */
    protected void readBounds(DataInput dataInput, RecordHeader header) throws IOException {
        // The marker fields come before the points, and the common MetaRecord fields come last.
        // This order must match the page stream.
        markerType = dataInput.readInt();
        markerSize = dataInput.readDouble();
        DoubleArrayReader.readPolygon(dataInput, points);
        super.read(dataInput, header);
    }

    public void accept(RecordVisitor v) throws IOException, InterruptedException {
        v.visit(this);
    }

    public PAN_Rectangle getBounds(PAN_Rectangle r) {
        // Bounds cover the points only, because the marker size is in device units and is not
        // added.
        return points.getBounds(r);
    }

    public PAN_CtlPolygon getPoints() {
        return points;
    }

    public int getMarkerType() {
        return markerType;
    }

    public double getMarkerSize() {
        return markerSize;
    }
}
