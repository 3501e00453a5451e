package com.melsanor.core;

/**
 * Same as the combo field: editability comes from readOnly.
 */
public class GUIElementList extends GUIElementEditable
{
	static final long serialVersionUID = 7545278867379835106L;

	private String[] values = null;
	private boolean readOnly = true;
	
	public GUIElementList(	String id, String name, String defaultValue, String[] values, boolean readOnly )
	{
		super(id, name, defaultValue);
		this.values = values;
		this.readOnly = readOnly;
	}
	
	/**
	 * @param src
	 */
	public GUIElementList(GUIElementList src)
	{
		super(src);
		// The values array is shared with src, not copied.
		values = src.getValues();
		readOnly = !src.isEditable();
	}
	
	/*!
	 * "virtual constructor" that allows copy construction given only a pointer to the base class...
	 */
	public Property copy()
	{
		return new GUIElementList(this);
	}
	
/* methods */
	
	/**
	 * 'Return TRUE if List is editable'
	 */
	public boolean isEditable()
	{
		return(readOnly == false);
	}
	
	/*!
	 * 'returns the values of the field'
	 */
	public String[] getValues()
	{
		return values;
	}

	/**
	 * 'Return TRUE if list has multiple values'
	 */
	public boolean isMultiValued()
	{
		return true;
	}
	
}
