package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.meta.attributes.BrushAttributes;
import com.melsanor.meta.attributes.RegionAttribute;

import java.awt.Dimension;
import java.io.DataInput;
import java.io.IOException;

/**
 * An abstract base class for EMF records, with helpers to read the common
 * structures found in the records.
 */
public abstract class EmfBoundedRecord 
{
	/**
	 * Read the details of this EMR record, not the record and data size
	 * specified by the EMR_HEADER
	 * 
	 * @param in  The data source
	 * 
	 * @param context supplemental context if needed
	 * 
	 * @throws IOException if any error occurs
	 */
	public abstract void read(DataInput in, EmfReadContext context)throws IOException;
	
	
	/**
	 * Call the visitor for this record type. This is the single place where 
	 * the appropriate <code>visit</code> method is known. 
	 * 
	 * @param visitor The visitor of this element.
	 * 
	 * @throws InterruptedException 
	 */
	public abstract void accept(EmfRecordVisitor visitor)throws InterruptedException;
	
	
	/**
	 * Calculate the region on the canvas that this record paints. 
	 * 
	 * @param result Rectangle where the results should be placed.
	 *         
	 * @return the result, or null if this record does not compute a 
	 *         bounding box.
	 */
	public abstract PAN_Rectangle computeBounds(PAN_Rectangle result);
	
	
	/**
	 * Helper method to read in a pair of integers that compose a point, and
	 * save them into <code>pt</code>. 
	 * 
	 * @param in The source of the two integers to form the point
	 * @param pt  The destination to place the results.
	 * 
	 * @throws IOException
	 */
	protected static final void readPoint(DataInput in, PAN_CtlPoint pt)throws IOException
	{
		// Two 32-bit values, x first, then y.
		int x = in.readInt();
		int y = in.readInt();
		pt.setPoint(x, y);
	}
	
	
	/**
	 * Helper method to read in 4 integers that compose a rectangle, and then
	 * save them into <code>rect</code>. The four values are <i>left</i>,
	 * <i>top</i>, <i>right</i>, <i>bottom</i>, in that order.
	 * 
	 * @param in The source of the four integers to form the rectangle
	 * @param pt  The destination to place the results.
	 * 
	 * @throws IOException
	 */
	protected final void readRectangle(DataInput in, PAN_Rectangle pt)throws IOException
	{
		// Width is right minus left, so left 10 and right 30 give a width of 20. Height is worked
		// out the same way.
		int x = in.readInt();
		int y = in.readInt();
		int width = in.readInt() - x;
		int height = in.readInt() - y;
		pt.setRectangle(x, y, width, height);
	}
	
	
	/**
	 * Helper method to read in a pair of integers that compose a dimension
	 * (width, height), and save them into <code>pt</code>. 
	 * 
	 * @param in The source of the two integers to form the dimension
	 * @param pt  The destination to place the results.
	 * 
	 * @throws IOException
	 */
	protected final void readDimension(DataInput in, Dimension pt)throws IOException
	{
		// Width is read before height, both as 32-bit values.
		pt.width = in.readInt();
		pt.height = in.readInt();
	}
	
	
	/**
	 * Helper method to read an array of short integers that compose a polygon,
	 * and save them into <code>result</code>. A non-null point may be passed 
	 * as <code>firstPt</code> to carry over a pen position from previous 
	 * records. 
	 * 
	 * @param in The source of the coordinates
	 * @param count The number of points to read
	 * @param result  The destination to place the results.
	 * @param firstPt An additional point to be prepended if the current pen
	 *             position matters to the polygon, or null.
	 * 
	 * @throws IOException
	 */
	protected final void readShortPolygon(DataInput in, int count,
		PAN_CtlPolygon result, PAN_CtlPoint firstPt)throws IOException
	{
		// Rejected before reset, so a bad count leaves result as it was.
		if (count < 0)
		{
			throw new IOException("Invalid point count: " + count);
		}
		
		if (firstPt != null)
		{	
			// One extra slot for the carried-over pen point, so result ends up holding count + 1
			// points.
			result.reset(count + 1);
			result.addPoint(firstPt);
		}
		else
		{	
			result.reset(count);
		}
		
		for (int pnt=0; pnt < count; ++pnt)
		{
			// Each coordinate is a signed 16-bit value widened to int.
			int x = in.readShort();
			int y = in.readShort();
			result.addPoint(x, y);
		}
		return;
	}
	
	
	/**
	 * Helper method to read an array of integers that compose a polygon,
	 * and save them into <code>result</code>. A non-null point may be passed 
	 * as <code>firstPt</code> to carry over a pen position from previous 
	 * records. 
	 * 
	 * @param in The source of the coordinates
	 * @param count The number of points to read
	 * @param result  The destination to place the results.
	 * @param firstPt An additional point to be prepended if the current pen
	 *             position matters to the polygon, or null.
	 * 
	 * @throws IOException
	 */
	protected final void readIntPolygon(DataInput in, int count,
		PAN_CtlPolygon result, PAN_CtlPoint firstPt)throws IOException
	{
		// Same checks and layout as readShortPolygon; only the coordinate width differs.
		if (count < 0)
		{
			throw new IOException("Invalid point count: " + count);
		}
		
		if (firstPt != null)
		{	
			result.reset(count + 1);
			result.addPoint(firstPt);
		}
		else
		{	
			result.reset(count);
		}
		
		for (int pnt=0; pnt < count; ++pnt)
		{
			int x = in.readInt();
			int y = in.readInt();
			result.addPoint(x, y);
		}
		return;
	}
	
	
	/**
	 * Helper method to read in a color reference that represents the brush 
	 * or pen color used. 
	 * 
	 * @param in The source stream to read the color from. This method will
	 *         advance the stream.
	 *         
	 * @param result Destination of the color read.          
	 * 
	 * @throws IOException if the stream has problems or closes prematurely
	 */
	public void readColorRef(DataInput in, BrushAttributes result)throws IOException
	{
		int rawColor = in.readInt();
		// The low 24 bits are the color and the high byte is the mode. Example: 0x01FF8000 gives
		// color 0xFF8000 and mode 1.
		int rgb = rawColor & 0x00ffffff;
		result.setColor(rgb);
		
		// The high-order byte is kept apart from the RGB value.
		int transMode = (rawColor >>> 24) & 0x00ff;
		result.setMode(transMode);			
		return;
	}
	
	
	/**
	 * Helper method to read an affine transform - in this case a 
	 * {@link Transform2D}, from the stream.
	 * 
	 * @param in The source stream to read the bytes from. This method will
	 *         advance the stream.
	 *         
	 * @param result Destination of the transform read.       
	 * 
	 * @throws IOException if the stream has problems or closes prematurely
	 */
	protected final void readTransform(DataInput in, Transform2D result)throws IOException
	{
		// Six floats in stream order. The second and third are passed to setMatrix in swapped
		// order, so keep the reads and the arguments in step.
		double xx = in.readFloat();
		double xy = in.readFloat();
		double yx = in.readFloat();
		double yy = in.readFloat();
		double dx = in.readFloat();
		double dy = in.readFloat();
		// x' = xx*x + yx*y + dx, y' = xy*x + yy*y + dy
		result.setMatrix(xx, yx, xy, yy);
		result.setOffset(dx, dy);
	}
	
	
	/**
	 * Helper method to read a region: a header with the rectangle count,
	 * the bounding rectangle and then the rectangles themselves.
	 * 
	 * @param in The source of the region data
	 * @param retVal  The destination to place the results.
	 * @param tmpRect A scratch rectangle used while reading.
	 * 
	 * @throws IOException
	 */	
	protected final void readRectangles(DataInput in, RegionAttribute retVal,PAN_Rectangle tmpRect)throws IOException
	{
		// Two leading ints are skipped, then the rectangle count, then one more skipped int before
		// the bounds.
		in.readInt();
		in.readInt();
		int count = in.readInt();
		// Checked before the region is changed, so a negative count leaves retVal as it was.
		if (count < 0)
		{
			throw new IOException("Invalid rectangle count: " + count);
		}
		retVal.setRectangleCount(count);
		in.readInt();
		readRectangle(in, tmpRect);
		retVal.setBounds(tmpRect);
		// The same tmpRect is refilled for every rectangle, so after return it holds the last
		// rectangle read.
		for (int pncnt = 0; pncnt < count; ++pncnt)
		{
			readRectangle(in, tmpRect);
			retVal.addRectangle(tmpRect);
		}
	}
}
