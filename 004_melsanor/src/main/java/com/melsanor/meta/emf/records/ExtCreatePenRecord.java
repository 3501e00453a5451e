/*
 * Decodes an extended pen record: the object-table index, the four bitmap offset and size fields,
 * then the pen's style, width, brush style, colour and hatch into a PenAttribute, followed by an
 * optional list of style entries. read assumes the 8-byte type and size header has already been
 * consumed by its caller. It ends at the record's end by skipping whatever follows the style
 * entries.
 */
package com.melsanor.meta.emf.records;

import com.melsanor.meta.attributes.PenAttribute;

import java.io.DataInput;
import java.io.IOException;

public class ExtCreatePenRecord extends EmfBaseRecord
{
	private int penIndex;
	private int bitmapInfoOffset;
	private int bitmapInfoSize;
	private int bitmapBitsOffset;
	private int bitmapBitsSize;
	
    /**
     * Kept for the life of the record and refilled by each read, so getPen returns the values of
     * the latest read.
     */
    private PenAttribute pen = new PenAttribute();
    /**
     * Grown only when a read needs more slots than it has. A later read with fewer entries reuses
     * the larger array, which is why the entry count is passed to the pen along with it.
     */
    private float[] styleEntries = null;
    private byte[] unusedBytes = null;
	
	public final int getPenIndex()
	{
	    return penIndex;
	}
	
	public final PenAttribute getPen()
	{
	    return pen;
	}
	
	
//	EMR_EXTCREATEPEN structure			BYTES
//	Record
//	  iType						4
//	  nSize						4
//	ihPen						4
//	offBmi						4
//	cbBmi						4
//	offBits						4
//	cbBits						4
//	EXTLOGPEN LogPen (variable)
//	StyleEntries (variable)		4 each
//	Bitmap buffer (variable)
	
	
	@Override
	public void read(DataInput dataIn, EmfReadContext context) throws IOException
	{
	    this.penIndex = dataIn.readInt();				// 4
	    this.bitmapInfoOffset = dataIn.readInt();		// 4
	    this.bitmapInfoSize = dataIn.readInt();			// 4
	    this.bitmapBitsOffset = dataIn.readInt();		// 4
	    this.bitmapBitsSize = dataIn.readInt();			// 4
	    
	    int lopStyle = dataIn.readInt();				// 4
	    int lopWidth = dataIn.readInt();				// 4
		
	    this.pen.set(lopStyle, lopWidth);
	    
	    int lopBrushStyle = dataIn.readInt();			// 4
	    
	    this.pen.setBrushStyle(lopBrushStyle);
	    
	    readColorRef(dataIn, pen);   				    // 4
	    
	    int lopHatch = dataIn.readInt();				// 4
	    
	    this.pen.setHatch(lopHatch);
	    
	    int numStyleEntries = dataIn.readInt();			//  4
	    
	    if(numStyleEntries > 0)
	    {
			// the style entries must fit inside the record
			int maxStyleEntries = (context.getRecordSize() - 52) / 4;
			// The 52 bytes are the 8-byte header, the five 4-byte index and bitmap fields and the
			// six 4-byte pen fields. A record size of 60 allows (60 - 52) / 4 = 2 entries, so a
			// count of 3 is rejected here.
			if(numStyleEntries > maxStyleEntries)
			{
			    throw new IOException("Corrupted data : style entry count " + numStyleEntries + " exceeds record size");
			}
			
			if((styleEntries == null) || (styleEntries.length < numStyleEntries))
			{
			    styleEntries = new float[numStyleEntries];
			}
			
	        for(int i=0; i<numStyleEntries; i++)
		    {
	            // Each entry is read as a 32-bit integer and widened to float on assignment.
	            this.styleEntries[i] = dataIn.readInt();		// 4 each
			}
	    }
	    
	    this.pen.setStyleEntries(styleEntries, numStyleEntries);

		// skip whatever remains of the record (e.g. a brush bitmap)
	    int toSkip = context.getRecordSize() - (52 + numStyleEntries*4);
	    // Continuing the example, a 60-byte record with 2 entries leaves 60 - (52 + 8) = 0 bytes,
	    // so nothing is skipped.
	    if(toSkip > 0) dataIn.skipBytes(toSkip);
		
	}

	@Override
	public void accept(EmfRecordVisitor visitor) throws InterruptedException
	{
		visitor.visit(this);
	}
	
	
	 @Override
	 public String toString()
	 {
		 return "EMF ExtCreatePen index: " + penIndex + ", pen: " + pen;
	 }
}
