package com.melsanor.core;

/**
 * Text field; hidden is set at construction, encrypted only by its setter.
 */
public class GUIElementEdit extends GUIElementEditable
{
	static final long serialVersionUID = -5272056147498503246L;

	private String m_internalData = null;
	private boolean hidden = false;
	private boolean encrypted = false;
	
	public GUIElementEdit(	String id, String name, String defaultValue, boolean isHidden )
	{
		super(id, name, defaultValue);
		hidden = isHidden;
	}
	
	/**
	 * @param src
	 */
	public GUIElementEdit(GUIElementEdit src)
	{
		// The copy keeps hidden, encrypted and internal data.
		super(src);
		hidden = src.isHidden();
		encrypted = src.isEncrypted();
		m_internalData = src.getInternalData();
	}
	
	/*!
	 * "virtual constructor" that allows copy construction given only a pointer to the base class...
	 */
	public Property copy()
	{
		return new GUIElementEdit(this);
	}
	
/* methods */

	/**
	 * Return hidden flag
	 */
	public boolean isHidden()
	{
		return hidden;
	}

	/**
	 * set encrypted flag
	 */
	public void setEncrypted(boolean encrypted)
	{
		this.encrypted = encrypted;
	}
	
	/**
	 * Return encrypted flag
	 */
	public boolean isEncrypted()
	{
		return encrypted;
	}
	
	/*!
	 * sets not shown data for this field
	 */
	public void setInternalData( String data )
	{
		m_internalData = data;
	}

	/*!
	 * returns not shown data of this field
	 */
	public String getInternalData( )
	{
		return m_internalData;
	}
	
}
