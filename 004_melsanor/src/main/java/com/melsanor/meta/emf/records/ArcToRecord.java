package com.melsanor.meta.emf.records;

/**
 * An arc of an ellipse that also updates the current pen position. 
 *  
 */
public class ArcToRecord extends ArcRecord
{
	/**
	 * Creates a new instance of this record type.
	 */
	public ArcToRecord(ScratchBuffers scratch)
	{
		super(scratch);
		return;
	}
	
	
    
    /**
     * Overridden so the visitor gets the ArcTo overload; reading is inherited unchanged from
     * ArcRecord.
     */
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
		buff.append("EMF ArcTo: ");
		buff.append(describe());
		return buff.toString();
	}
}
