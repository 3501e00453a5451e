package com.melsanor.markupbean;

/**
 * A <code>UDESpec</code> is used to store the
 * attributes of a new user defined MarkupEntity.
 */
public abstract class UDESpec extends MarkupEntitySpec
{

    static final long serialVersionUID = -4397432438792827811L;
    
    /**
     * Constructor.
     * @param mb MarkupBean instance
     */
    public UDESpec(MarkupBean mb)
    {
	super(mb);
    }

    /**
     * Constructor.
     * @param mes MarkupEntitySpec instance
     */
    public UDESpec(MarkupEntitySpec mes)
    {
	super(mes);
    }

    /**
     * Returns the object represented by data for this entity.
     * The data object is user defined
     * @return data object for this user defined spec
     * @see #setData(Object)
     */
    public abstract Object getData();

    /**
     * Sets the object represented by data for this entity.
     * The data object is user defined
     * @param value object to set as data
     * @see #getData()
     */
    public abstract void setData(Object value);
}
