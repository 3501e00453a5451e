package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CGeneralPath;

import java.io.DataInput;
import java.io.IOException;

/**
 * A set of polylines with 16-bit coordinates.
 *  
 */
public class  PolyPolyline16Record extends BoundsRecordBase
{
	private PAN_Rectangle bounds;
	/**
	 * Holds the number of polylines, not the number of points.
	 */
	private int pointTotal;
	private int pointCounts[];
    private CGeneralPath path;
    
    /**
     * Creates a new instance of this record type.
     */
    public PolyPolyline16Record(ScratchBuffers scratch)
    {
        bounds = scratch.getBounds();
        path = scratch.getPath();
    }
    
    
    
    @Override
    public void read(DataInput in, EmfReadContext context)throws IOException
    {
    	readPolygons(in, context, false);
        return;
    }
    
    
    
    /**
     * Reads bounds, the polyline count, an unused total, every per-polyline count, then all
     * points. needClose closes each polyline after its last point. A negative count throws.
     */
    protected final void readPolygons(DataInput in, EmfReadContext context, 
    	boolean needClose)throws IOException
    {
    	readRectangle(in, bounds);
        
        //The total number of polylines in the record
    	int pnts = in.readInt();
    	if (pnts < 0)
    	{
    		throw new IOException("Invalid polyline count: " + pnts);
    	}
    	pointTotal = pnts;
    	
    	//The total number of points, not used here
    	in.readInt();
    	
    	// Dimension the array of counts
    	int segSizeArray[] = pointCounts;
    	// Reused when large enough, so entries past pnts may hold counts from an earlier record.
    	if ( (segSizeArray == null) || (segSizeArray.length < pnts))
    	{
    		segSizeArray = new int[pnts];
    		pointCounts = segSizeArray;
    	}
    	
    	// All counts come before the points on the stream, so they are read first.
    	for (int pos = 0; pos < pnts; ++pos)
    	{
    		int count = in.readInt();
    		segSizeArray[pos] = count;
    	}
    	
		CGeneralPath globalPath = context.getPathBracket();
		CGeneralPath segments;
		// Inside a path bracket, points go to the context path and this record's own path keeps
		// its earlier contents.
		if (globalPath != null)
		{	
			segments = globalPath;
		}
		else
		{	
			segments = getPath();
			segments.reset();
		}
    	
    	for (int outer=0; outer < pnts; ++outer)
    	{
    		// Each polyline starts with a move to its first point
    		int x = in.readShort();
    		int y = in.readShort();
    		segments.moveTo(x, y);
    		
    		int count = segSizeArray[outer];
        	// Starts at 1 because the move used the first point. Example: a count of 3 gives one
        	// move and two lines.
        	for (int inner=1; inner < count; ++inner)
        	{
	    		x = in.readShort();
	    		y = in.readShort();
	    		segments.lineTo(x, y);
        	}
        	
        	if (needClose)
        	{	
        		segments.closePath();
        	}
    	}
    	return;
    }
    
    
    
    @Override
    public void accept(EmfRecordVisitor visitor)throws InterruptedException
    {
        visitor.visit(this);
    	return;
    }
    
    
    
    @Override
    public PAN_Rectangle computeBounds(PAN_Rectangle result)
    {
        result.setRectangle(bounds);
        return result;
    }
    
		
    
	@Override
	public String toString()
	{
		return "EMF PolyPolyline16: " + path;
	}

	/**
	 * The bounds of all polylines in the record.
	 */
	public final PAN_Rectangle getBounds()
	{
		return bounds;
	}


	/**
	 * The number of polylines in the record.
	 */
	public final int getPointCount()
	{
		return pointTotal;
	}


	/**
	 * Array of point counts for each polyline.
	 * The returned array may be larger than the number of polylines 
	 * (specified in {@link #getPointCount()}).
	 */
	public final int[] getPointCounts()
	{
		return pointCounts;
	}


	/**
	 * Gets the record's own path of polyline segments.
	 * 
	 * @return the path.
	 */
	public final CGeneralPath getPath()
    {
    	return path;
    }
}
