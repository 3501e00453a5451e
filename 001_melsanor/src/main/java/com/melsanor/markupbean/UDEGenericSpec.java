package com.melsanor.markupbean;

import com.melsanor.util.Messages;

/**
 * Generic specification for extended entities.
 * The data for this generic class must be a byte array.
 */
public class UDEGenericSpec extends UDESpec
{
    /**
     * Both the name and the data may stay null when the MarkupBean constructor is used.
     */
    private String name = null;
    private byte [] data = null;
    static final long serialVersionUID = 5724550750739803670L;

    public UDEGenericSpec(MarkupBean mb)
    {
	super(mb);
    }

    public UDEGenericSpec(MarkupEntitySpec spec, String name, byte []data)
    {
	super(spec);
	this.name = name;
	this.data = data;
    }

    public String getName()
    {
	return name;
    }

    public Object getData()
    {
	return data;
    }

    /**
     * Only byte arrays are accepted; any other value is reported as an error and the previous data
     * is kept.
     */
    public void setData(Object data)
    {
	if (data instanceof byte []) {
	    this.data = (byte [])data;
	}
	else {
	    Messages.error("UDEGenericSpec support only byte array data");
	}
    }
}
