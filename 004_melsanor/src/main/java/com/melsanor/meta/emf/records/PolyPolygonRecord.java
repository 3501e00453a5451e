/*
 * Reads a set of closed polygons by calling the inherited readPolygons with its flag set to true,
 * dispatches itself to the visitor overload for this type, and prints the inherited path in
 * toString.
 */
package com.melsanor.meta.emf.records;

import java.io.DataInput;
import java.io.IOException;

/**
 * A set of closed polygons.
 *  
 */
public class  PolyPolygonRecord extends PolyPolylineRecord
{
	public PolyPolygonRecord(ScratchBuffers scratch)
	{
		super(scratch);
		return;
	}
	
    
    @Override
    public void read(DataInput in, EmfReadContext context)throws IOException
    {
    	// The true argument selects the closing behavior, which is what separates this record from
    	// the polyline reader.
    	readPolygons(in, context, true);
        return;
    }
    
    
    
    @Override
    public void accept(EmfRecordVisitor visitor)throws InterruptedException
    {
        visitor.visit(this);
    	return;
    }
    
    
	
	@Override
	public String toString()
	{
		return "EMF PolyPolygon: " + getPath();
	}
}
