package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_Rectangle;

import java.io.DataInput;
import java.io.IOException;

/**
 * An arc that is drawn as a segment of a specified circle.
 *  
 */
public class AngleArcRecord extends BoundsRecordBase
{
	/**
	 * Center and radius define the circle; start and sweep are angles in degrees, widened from the
	 * stored floats.
	 */
	private PAN_CtlPoint center;
	private double radius;
	private double startDegrees;
	private double sweepDegrees;


	/**
	 * Creates a new instance of this record type.
	 */
	public AngleArcRecord(ScratchBuffers scratch)
	{
		center = scratch.getPoint();
		return;
	}
	
	
	/**
	 * Gets center of the arc.
	 * @return the center point
	 */
	public PAN_CtlPoint getCenter()
	{
		return center;
	}
	
	/**
	 * Gets radius of the arc.
	 * @return the radius
	 */
	public double getRadius()
	{
		return radius;
	}
	
	
	/**
	 * Gets angle at which the arcs sweep will start
	 * @return the start angle in degrees
	 */
	public double getStartDegrees()
	{
		return startDegrees;
	}
	
		
	/**
	 * Gets the arcs sweep angle
	 * @return the sweep angle in degrees
	 */
	public double getSweepDegrees() 
	{
		return sweepDegrees;
	}
	

	@Override
	public void read(DataInput in, EmfReadContext context)throws IOException
    {
		// Stream order: center point as two ints, radius as an int, then start and sweep as
		// floats.
		readPoint(in, center);

		double value;
		value = in.readInt();
		radius = value;
		
		value = in.readFloat();
		startDegrees = value;
		
		value = in.readFloat();
		sweepDegrees = value;
    	return;
    }
    
    
    @Override
    public void accept(EmfRecordVisitor visitor)throws InterruptedException
    {
        visitor.visit(this);
    	return;
    }
    
    
    
    /**
     * The bounds are the square around the whole circle, not just the swept part. Example: center
     * (10, 20) and radius 5 give a frame at (5, 15) with width and height 10.
     */
    @Override
    public PAN_Rectangle computeBounds(PAN_Rectangle result)
    {
    	double radius = getRadius();
    	double left = center.getX() - radius;
    	double top = center.getY() - radius;
    	// Doubles the radius to get the diameter, which is used as both width and height.
    	radius += radius;
        result.setFrame(left, top, radius, radius);
        return result;
    }
    
	
	
	@Override
	public String toString()
	{
		StringBuilder buff = new StringBuilder();
		buff.append("EMF AngleArc: ");
		buff.append("[");
		
			buff.append(" ctr pt=").append(getCenter());
			buff.append(", radius=").append(getRadius());
			
			buff.append(", start degrees ccw=").append(getStartDegrees());
			buff.append(", sweep degrees ccw=").append(getSweepDegrees());
		buff.append(" ]");	

		return buff.toString();
	}
}
