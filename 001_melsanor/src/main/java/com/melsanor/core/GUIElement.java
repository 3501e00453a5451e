package com.melsanor.core;

/**
 * Base form field; subclasses override only what they support.
 */
abstract public class GUIElement extends Property
{
	static final long serialVersionUID = 73425443679774829L;

	/**
	 * Package-private constructors, so only this package can subclass it directly.
	 */
	GUIElement()
	{
		super("GUIElement");
	}

	GUIElement(GUIElement src)
	{
		super(src);
	}

	/*
	 * default implementation, returns false
	 */
	public boolean isEditable()
	{
		return false;
	}
	
	/*
	 * default implementation, returns false
	 */
	public boolean isHidden()
	{
		return false;
	}
	
	/*
	 * default implementation, returns false
	 */
	public boolean isEncrypted()
	{
		return false;
	}

	/*
	 * default implementation, returns false
	 */
	public boolean isMultiValued()
	{
		return false;
	}
	
	/*
	 * default implementation, returns null
	 */
	public String getLabel()
	{
		return null;
	}

	/*
	 * default implementation, returns null
	 */
	public String getDefaultValue()
	{
		return null;
	}

	/*
	 * default implementation, returns null
	 */
	public String[] getValues()
	{
		return null;
	}

	/*
	 * default implementation, returns null
	 */
	public String getID()
	{
		return null;
	}

	/*
	 * default implementation, returns null
	 */
	public String getInternalData()
	{
		return null;
	}

}
