/*
 * Reads a polygon through the inherited polyline reader, then closes the outline by appending a
 * copy of its first point.
 */
package com.melsanor.meta.wmf.records;

import com.melsanor.core.PAN_CtlPoint;

import java.io.DataInput;
import java.io.IOException;

public class PolygonRecord extends WmfPolyline
{
    private int[] pointCounts = {0};

    public PolygonRecord()
    {
        setDescription("Polygon");
    }

    @Override
    public void read(DataInput paramDataInput, WmfRecordHeader paramWmfRecordHeader)
            throws IOException
    {
        super.read(paramDataInput, paramWmfRecordHeader);

        // Close the outline by repeating the first point
        if (this.polygon.npoints >= 1)
        {
            PAN_CtlPoint localPAN_CtlPoint = this.polygon.points[0];
            this.polygon.addPoint(localPAN_CtlPoint.x, localPAN_CtlPoint.y);
        }
    }

    @Override
    public void accept(RecordVisitor paramRecordVisitor)
            throws IOException, InterruptedException
    {
        paramRecordVisitor.visit(this);
    }
}
