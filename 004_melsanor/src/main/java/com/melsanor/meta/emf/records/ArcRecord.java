package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_Rectangle;

import java.io.DataInput;
import java.io.IOException;

/**
 * An arc of an ellipse. 
 *  
 */
public class ArcRecord extends BoundsRecordBase
{
	/**
	 * bounds comes from the scratch buffers; start and end are created and owned by this record.
	 */
	private PAN_Rectangle bounds;
	private PAN_CtlPoint start = new PAN_CtlPoint();
	private PAN_CtlPoint end = new PAN_CtlPoint();
	
	
	
	/**
	 * Creates a new instance of this record type.
	 */
	public ArcRecord(ScratchBuffers scratch)
	{
		bounds = scratch.getBounds();
		return;
	}
	
	
	/** 
	 * Gets the bounding rectangle of the ellipse the arc lies on.
	 * 
	 * @return the bounding rectangle.
	 */
	public PAN_Rectangle getBounds()
	{
		return bounds;
	}
	
	
	/** 
	 * Gets <i>radial end point</i> marking the start of the arc. This method
	 * is only valid after the record has been read in.
	 * 
	 * @return the start radial end point.
	 */
	public PAN_CtlPoint getStart()
	{
		return start;
	}
	
	
	/** 
	 * Gets <i>radial end point</i> marking the stop of the arc. This method
	 * is only valid after the record has been read in.
	 * 
	 * @return the end radial end point.
	 */
	public PAN_CtlPoint getEnd()
	{
		return end;
	}
	
	
	/**
	 * Stream order: the ellipse box as left, top, right, bottom, then the start and end radial
	 * points.
	 */
	@Override
	public void read(DataInput in, EmfReadContext context)throws IOException
    {
		int top, left, right, bottom;
		left = in.readInt();
		top = in.readInt();
		right = in.readInt();
		bottom = in.readInt();
    	
     	// Width and height count both edges. Example: left 0 and right 9 give a width of 10.
     	bounds.setRectangle(left, top, right - left + 1, bottom - top + 1);
	    readPoint(in, start);
	    readPoint(in, end);
	    return;
    }
    
    
    
    @Override
    public void accept(EmfRecordVisitor visitor)throws InterruptedException
    {
        visitor.visit(this);
    	return;
    }
    
    
    
    /**
     * Reports the whole ellipse box, not only the area the arc covers, copied into result.
     */
    @Override
    public PAN_Rectangle computeBounds(PAN_Rectangle result)
    {
        result.setRectangle(getBounds());
        return result;
    }
    
    
	/**
	 * Gets the contents of this record type as a human-readable string.
	 */
	protected String describe()
	{
		StringBuffer buff = new StringBuffer();
		buff.append("\n bbox: ").append(getBounds());
		buff.append("\n start radial end pt: ").append(getStart());
		buff.append("\n end radial end pt:   ").append(getEnd());
		return buff.toString();
	}
	
	
	@Override
	public String toString()
	{
		StringBuffer buff = new StringBuffer();
		buff.append("EMF Arc: ");
		buff.append(describe());
		return buff.toString();
	}
}
