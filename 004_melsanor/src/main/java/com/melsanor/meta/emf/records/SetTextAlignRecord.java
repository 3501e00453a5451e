package com.melsanor.meta.emf.records;

import java.io.DataInput;
import java.io.IOException;

/**
 * Sets the text alignment. 
 *  
 */
public class SetTextAlignRecord extends NoBoundsRecord
{
	/**
	 * Values which may be ORed together to specify text alignment.
	 */
	public static final int TA_LEFT = 0x0000;
	/**
	 * Several names share 0, so they cannot be told apart by testing; a zero field means left, top
	 * and no position update all at once.
	 */
	public static final int TA_TOP = 0x0000;    
	public static final int TA_NOUPDATECP = 0x0000;	
	public static final int TA_UPDATECP = 0x0001;
	public static final int TA_RIGHT = 0x0002;
	/**
	 * CENTER contains the RIGHT bit and BASELINE contains the BOTTOM bit, so test these with a
	 * mask and ==, not with a single AND.
	 */
	public static final int TA_CENTER = 0x0006;
	public static final int TA_BOTTOM = 0x0008;
	public static final int TA_BASELINE = 0x0018;
	public static final int TA_RTLREADING	= 0x0100;
	
	/**
	 * Alignment values for vertical text.
	 */
 	public static final int VTA_TOP = 0x0000;	
 	/**
 	 * The vertical values reuse the same bits as the horizontal ones; this record does not store
 	 * which set applies.
 	 */
 	public static final int VTA_RIGHT = 0x0000;
 	public static final int VTA_BOTTOM = 0x0002;
 	public static final int VTA_CENTER = 0x0006;
 	public static final int VTA_LEFT = 0x0008;
 	public static final int VTA_BASELINE = 0x0018;
 	
	private int align;
	
	/**
	 * Creates a new instance of this record type.
	 */
	public SetTextAlignRecord()
	{
		return;
	}
	
	
	/**
	 * Gets the integral alignment applied to all subsequent items. 
	 * 
	 * @return the alignment, one of the alignment values or several of 
	 *         them ORed together.
	 */
	public final int getAlign()
	{
		return align;
	}
	
	
	@Override
	public void read(DataInput in, EmfReadContext context)throws IOException
	{
		align = in.readInt();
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
		return "EMF SetTextAlign: 0x" + Integer.toHexString(align);
	}
}
