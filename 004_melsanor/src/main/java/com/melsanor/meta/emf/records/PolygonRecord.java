/*
 * Reads a polygon through PolygonRecordBase and then closes it by appending a copy of its first
 * point.
 */
package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;

import java.io.DataInput;
import java.io.IOException;

public class PolygonRecord extends PolygonRecordBase
{
    
    public PolygonRecord(ScratchBuffers buffers)
    {
        super(buffers);
    }
    
    
    @Override
    public void read(DataInput dataIn, EmfReadContext context) throws IOException
    {
        super.read(dataIn, context);
        
        // close the polygon by repeating its first point
        PAN_CtlPolygon polygon = getPolygon();
        // A polygon read with 3 points ends with 4, the last equal to the first. A polygon with no
        // points is left as it is.
        if(polygon.npoints >= 1)
        {
            PAN_CtlPoint p = polygon.points[0];
            polygon.addPoint(p.x, p.y);
        }
    }
    
    
    
    @Override
    public void accept(EmfRecordVisitor visitor) throws InterruptedException
    {
        visitor.visit(this);
    }
    
    
    
    @Override
    public String toString()
    {
        return "EMF Polygon: " + getPolygon();
    }
}
