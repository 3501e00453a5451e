package com.melsanor.meta.emf.records;

import com.melsanor.meta.attributes.BrushAttribute;
import com.melsanor.meta.dib.DibBitmap;
import com.melsanor.util.Messages;

import java.io.DataInput;
import java.io.IOException;

/**
 * Creates a brush whose pattern is a device independent bitmap stored in
 * the record.
 *  
 */
public class CreateDibPatternBrushPtRecord extends EmfBaseRecord
{
	/**
	 * The bitmap header offset is compared against this to find how many bytes lie before the
	 * bitmap.
	 */
	private static final int HEADER_SIZE = 32; 

	private int style;
	/**
	 * Stays 0 until readBrush runs; toString prints it.
	 */
	private int usage = 0;
	private BrushAttribute brush = new BrushAttribute();
	
	
	
    /**
     * Gets the brush style read from the record.
     * 
     * @return the style
     */
    public final int getStyle()
    {
    	return style;
    }

    
    
    
    /**
     * Gets the brush to use for filling the shape. If the bitmap could not
     * be read, this is a default brush.
     * 
     * @return the brush to use for fills.
     */
    public final BrushAttribute getBrush()
    {
    	return brush;
    }

    
    
	/**
	 * Reads the fixed fields, moves to the bitmap and builds the brush. Any exception while
	 * reading the bitmap is caught and leaves a default brush, but IOExceptions from the fixed
	 * fields still propagate.
	 */
	protected void readBrush(DataInput in, EmfReadContext context, int attrIdx)throws IOException
    {
		// Image Style DWORD
		style = in.readInt();
		
		// Usage - DIB_RGB_COLORS or DIB_PAL_COLORS
		usage = in.readInt();
		
		// Offset of the bitmap header
		int offset = in.readInt();
		
      	// Remaining fixed fields, not used here
      	in.readInt();
      	in.readInt();
      	in.readInt();
      	
      	// Skip to the bitmap header, if necessary. 
      	int extra = offset - HEADER_SIZE;
      	if (extra > 0)
      	{
      		in.skipBytes(extra);
      	}
      	else if (extra < 0)
      	{
          	// A smaller offset is only logged; the bitmap is then read from the current position.
          	Messages.debugMsg("Warning:  " + this.getClass().getName() + 
          		" has bad bitmap header offset=" + offset);
      	}
      	
		DibBitmap dib = new DibBitmap();
		try
		{
			// Usage 1 reads palette indices; any other value is read as RGB colors.
			if(usage == 1) 
			{
				dib.readPalColors(in, false);
			}
			else
			{
				dib.readRgbColors(in, false);
			}
			
			brush = new BrushAttribute(attrIdx, dib);
		}
		catch (Exception e) 
		{
			// instead of failing just give it a default white color...
			brush = new BrushAttribute();
			Messages.error("Emf issue: brush record corrupted, replaced " +
				"it with a white brush - some elements may not be seen");
		}
		
    	return;
    }
	
    
	@Override
	public void read(DataInput in, EmfReadContext context)throws IOException
    {
		readBrush(in, context, 6);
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
		StringBuffer buff = new StringBuffer();
		buff.append("EMF CreateDibPatternBrushPt: ");
		buff.append("usage=").append(this.usage).append(" ");
		buff.append(brush);
		return buff.toString();
	}
}
