/*
 * Reads an arc record as a start point, an end point and a bounding rectangle, in that stream
 * order, through the base class helpers, and hands the record to the visitor's ArcRecord overload.
 * The three fields are created with the record, so the getters do not return null before read.
 */
package com.melsanor.meta.wmf.records;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_Rectangle;

import java.io.DataInput;
import java.io.IOException;

public class ArcRecord
	extends WmfRecord
{
	protected PAN_CtlPoint start = new PAN_CtlPoint() ;
	protected PAN_CtlPoint end = new PAN_CtlPoint() ;
	protected PAN_Rectangle bounds = new PAN_Rectangle() ;
	
	public ArcRecord()
	{
		setDescription("Arc");
	}
	
	@Override
	public void read(DataInput in, WmfRecordHeader hdr)
	throws IOException
	{
		start = readCtlPoint(in, start) ;
		end = readCtlPoint(in, end) ;
		// readPanRectangle orders the corners with min and abs, so the width and height come out
		// non-negative whatever order the file gives them in.
		bounds = readPanRectangle(in, bounds) ;
    }

    @Override
    public void accept(RecordVisitor player)
    	throws IOException, InterruptedException
	{
		player.visit(this);
	}

	public PAN_Rectangle getBounds()
	{
		return bounds;
	}

	public PAN_CtlPoint getStart()
	{
		return start;
	}

	public PAN_CtlPoint getEnd()
	{
		return end;
	}
	
	@Override
	public PAN_Rectangle getBounds(PAN_Rectangle rect)
	{
		rect.setRectangle(bounds);
		return rect;
	}

	@Override
	public String toString()
	{
		return super.toString() 
			+ '[' + bounds + ", " + start  + ", " + end + ']';
	}
}
