/*
 * Base for records holding a single point, read as one y word and then one x word into the point
 * created with the record. These records report no bounds.
 */
package com.melsanor.meta.wmf.records;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_Rectangle;

import java.io.DataInput;
import java.io.IOException;

public abstract class PointRecord
	extends WmfRecord
{
	protected PAN_CtlPoint point
		= new PAN_CtlPoint();
		
	@Override
	public void read(DataInput in, WmfRecordHeader hdr)
	throws IOException
	{
		point = readCtlPoint(in, point);
	}
	
	public PAN_CtlPoint getPoint()
	{
		return point;
	}

	@Override
	public PAN_Rectangle getBounds(PAN_Rectangle rect)
	{
		return null;
	}
	
	@Override
	public String toString()
	{
		return super.toString() + point;
	}
}
