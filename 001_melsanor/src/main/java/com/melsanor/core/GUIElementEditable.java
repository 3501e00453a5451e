package com.melsanor.core;

/**
 * Adds an ID and a default value to a labelled static field.
 */
abstract public class GUIElementEditable extends GUIElementStatic
{
	static final long serialVersionUID = 8614654866329811778L;

	private String id = null;
	private String defaultValue = null;
	
	public GUIElementEditable(	String id, String name, String defaultValue )
	{
		super(name);
		this.id = id;
		this.defaultValue = defaultValue;
	}
	
	/**
	 * @param src
	 */
	public GUIElementEditable(GUIElementEditable src)
	{
		super(src);
		id = src.getID();
		defaultValue = src.getDefaultValue();
	}
	
/* methods */

	/*!
	 * returns the field identifier
	 */
	public String getID()
	{
		return id;
	}

	/**
	 * True if the field is editable (always TRUE for this class)
	 */
	public boolean isEditable()
	{
		// Subclasses that have a read-only mode override this.
		return true;
	}
	
	/*!
	 * returns the default value
	 */
	public String getDefaultValue()
	{
		return defaultValue;
	}
}
