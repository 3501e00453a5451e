/*
 * Decodes a cubic Bezier record whose points are 16-bit values, storing its header bounds and
 * building the curves into a path. When the read context has an open path bracket, the curves are
 * appended to that path. Otherwise the record's own path, shared through ScratchBuffers, is
 * cleared and refilled.
 */
package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CGeneralPath;

import java.io.DataInput;
import java.io.IOException;

public class PolyBezier16Record extends BoundsRecordBase
{

    private PAN_Rectangle bounds;
    private CGeneralPath path;
    
    
    
    public PolyBezier16Record(ScratchBuffers data)
    {
        bounds = data.getBounds();
        path = data.getPath();
    }
    
    
    //EMR_POLYBEZIER16 structure
    
    // type		int			4
    // size		int			4
    // bounds 	RectL		16
    // count	int			4
    // points	PointS		count * 4; a start point followed by groups of three points per curve
    
    
    public final PAN_Rectangle getBounds()
    {
        return bounds;
    }
    
    
    
    public final CGeneralPath getPath()
    {
        return path;
    }
    
    
    
    
    @Override
    public void read(DataInput dataIn, EmfReadContext context) throws IOException
    {
        readRectangle(dataIn, bounds);
		
		int pointCount = dataIn.readInt();
		
		// append to the path under construction, if any
        CGeneralPath gp = context.getPathBracket();
        // Only the record's own path is reset; a bracket path keeps the figures added by earlier
        // records.
        if(gp == null)
        {
            gp = getPath();
            gp.reset();
        }
        
        if(pointCount > 0)
        {
	        // Java evaluates arguments left to right, so the first short read is x and the second
	        // is y.
	        gp.moveTo(dataIn.readShort(), dataIn.readShort()); 
	        
	        // One start point plus three points per curve: a count of 7 gives (7 - 1) / 3 = 2
	        // curves of 12 bytes each.
	        for(int ii = 0; ii < ((pointCount-1) / 3) ; ii++)
	        {
	            gp.curveTo(dataIn.readShort(), dataIn.readShort(), dataIn.readShort(), dataIn.readShort(), dataIn.readShort(), dataIn.readShort());
	        }
        }
    }
    
 
    
    
    @Override
    public void accept(EmfRecordVisitor visitor) throws InterruptedException
    {
        visitor.visit(this);
    }
    
    
    
    @Override
    public PAN_Rectangle computeBounds(PAN_Rectangle out)
    {
        // Reports the bounds stored in the record header, not bounds measured from the path.
        out.setRectangle(bounds);
        return out;
    }
    
    
    
    @Override
    public String toString()
    {
        return "EMF PolyBezier16: " + path;
    }
}
