/*
 * Reads a pattern brush as a style word forced to 3 or 6, a colour-usage word and a
 * device-independent bitmap that becomes the brush. When the style is not 3 and the usage lies
 * outside 0 to 2, no bitmap is read and brush stays null, so getBrush returns null and toString
 * prints it as null.
 */
package com.melsanor.meta.wmf.records;

import com.melsanor.core.PAN_Rectangle;
import com.melsanor.meta.attributes.BrushAttribute;
import com.melsanor.meta.dib.DibBitmap;
import com.melsanor.util.Messages;

import java.io.DataInput;
import java.io.IOException;

public class DibCreatePatternBrushRecord
	extends WmfRecord
{
    /**
     * The read check uses only the two ends of this range, 0 to 2 inclusive.
     */
    private static final int COLOR_USAGE_RGB = 0;
    private static final int COLOR_USAGE_PAL = 1;
    private static final int COLOR_USAGE_INDEX = 2;
    
    private BrushAttribute brush;
    
    public DibCreatePatternBrushRecord()
    {
    	    setDescription("DIBCreatePatternBrush");
    }
    
    @Override
    public void read(DataInput in, WmfRecordHeader hdr)
    	throws IOException
    {
        // every style other than 3 is handled as style 6
        short style = in.readShort() ;
        if (style != 3)
            style = 6 ;
        
        short colorUsage = in.readShort();
        // Example: a style of 5 becomes 6, and with a colour usage of 4 the test fails, so only a
        // debug message is written.
        if ((style == 3) 
        	|| ((colorUsage >= COLOR_USAGE_RGB) && (colorUsage <= COLOR_USAGE_INDEX)))
        {
            DibBitmap dib = new DibBitmap();
            dib.read(in, false);
            brush = new BrushAttribute(style, dib);
        }
        else
        	Messages.debugMsg("Bad colour usage value =" + colorUsage);
    }
    
    @Override
    public void accept(RecordVisitor player)
    	throws IOException, InterruptedException
    {
		player.visit(this);
	}
	
    public BrushAttribute getBrush()
    {
        return brush;
    }
    
	@Override
	public PAN_Rectangle getBounds(PAN_Rectangle rect)
	{
		return null;
	}
	
	@Override
	public String toString()
	{
		return super.toString() + brush;
	}
}
