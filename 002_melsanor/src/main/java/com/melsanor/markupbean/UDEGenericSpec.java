/*
 * UDESpec whose data is a name plus a byte array. The MarkupBean constructor leaves both null, and
 * only the MarkupEntitySpec constructor sets the name.
 */
package com.melsanor.markupbean;

import com.melsanor.util.Messages;

/**
 * UDEGenericSpec - <code>UDEGenericSpec</code> holds the name and the raw
 * byte data of a user-defined entity.
 * 
 */
public class UDEGenericSpec extends UDESpec
{
    private String name = null;
    private byte[] data = null;

    public UDEGenericSpec(MarkupBean markupBean)
    {
        super(markupBean);
    }

    public UDEGenericSpec(MarkupEntitySpec markupEntitySpec, String name,
            byte[] data)
    {
        super(markupEntitySpec);
        this.name = name;
        this.data = data;
    }
    
    /**
     * @return Name of Entity 
     */
    public String getName()
    {
    	return name; 
    }

    @Override
    public Object getData()
    {
    	// Returns the stored array itself, not a copy.
    	return data;
    }
    
    @Override
    public void setData(Object data)
    {
        // A null or non-byte-array value fails this test, so it is only logged and the old data
        // stays.
        if ( data instanceof byte[] )
        {
        	this.data = (byte[])data;
        }
        else
        {
            Messages.error("UDEGenericSpec support only byte array data");
        }
    }
}
