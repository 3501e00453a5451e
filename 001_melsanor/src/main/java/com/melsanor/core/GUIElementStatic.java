package com.melsanor.core;

/**
 * represents a static field of a GUI form
 */
public class GUIElementStatic extends GUIElement
{
	static final long serialVersionUID = -5669684079701896894L;

	private String name = null;

	public GUIElementStatic(String name )
	{
		// The label passed here is stored as the field name; the inherited Property name stays
		// "GUIElement" through the implicit super call.
		this.name = name;
	}
	
	/**
	 * @param src
	 */
	public GUIElementStatic(GUIElementStatic src)
	{
		super(src);
		// Relies on getLabel, so a subclass that overrides getLabel changes what is copied.
		name = src.getLabel();
	}
	
	/*!
	 * "virtual constructor" that allows copy construction given only a pointer to the base class...
	 */
	public Property copy()
	{
		return new GUIElementStatic(this);
	}

/* methods */

	/*!
	 * returns the label of the field
	 */
	public String getLabel()
	{
		return name;
	}
		
}
