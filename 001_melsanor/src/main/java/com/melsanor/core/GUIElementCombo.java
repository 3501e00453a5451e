package com.melsanor.core;

/**
 * Choice field; editability comes from readOnly, not from the parent class.
 */
public class GUIElementCombo extends GUIElementEditable
{
	static final long serialVersionUID = 6861608800663985730L;

	private String[] values = null;
	private boolean readOnly = true;
	
	public GUIElementCombo(	String id, String name, String defaultValue, String[] values, boolean readOnly )
	{
		super(id, name, defaultValue);
		this.values = values;
		this.readOnly = readOnly;
	}
	
	/**
	 * @param src
	 */
	public GUIElementCombo(GUIElementCombo src)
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
		return new GUIElementCombo(this);
	}
	
/* methods */

	/**
	 * 'Return TRUE if Combo is editable'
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
	 * 'Return TRUE if Combo has multiple values'
	 */
	public boolean isMultiValued()
	{
		return true;
	}
	
}
