package com.melsanor.core;

import java.util.HashMap;

/**
 * holds information about how edit document type attributes in user interface.
 */

public class GUIElementEdit extends GUIElementEditable {

	static final long serialVersionUID = -5272056147498503246L;

	/**
	 * Keys map to string values; a null value is stored and reads back the same as an absent key.
	 */
	private final HashMap m_internalData = new HashMap(3);

	private Property[] m_children = null;
	
	private boolean hidden;
	  private boolean encrypted;

	/**
	 * creates new instance of GUIElementEdit
	 * @param name property name
	 * @param label property label
	 * @param value property values
	 * @param hidden flag
	 */
	public GUIElementEdit(String name, String label,
			String value, boolean hidden) {
		super(name, label, value);
		this.hidden = hidden;
	}

	
	/**
	 * creates new instance of GUIElementEdit
	 * @param name property name
	 * @param label property label
	 * @param value property values
	 * @param hidden flag
	 * @param children child properties
	 */
	public GUIElementEdit(String name, String label,
			String value, boolean hidden, Property[] children) {
		this(name, label, value, hidden);
		
		m_children = children;
	}

	/**
	 * The copy keeps hidden and encrypted but not internal data, and shares the children array with
	 * the source.
	 */
	public GUIElementEdit(GUIElementEdit that) {
		super(that);
		
		this.hidden = that.isHidden();
		this.encrypted = that.isEncrypted();
		
		m_children = that.getChildren();
	}
	
	@Override
	public Property copy() 
	{
		
		return new GUIElementEdit(this);
	}

	@Override
	public boolean isHidden() {
		return hidden;
	}

    	public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }
    
    @Override
    public boolean isEncrypted() {
        return encrypted;
    }

	/**
	 * sets internal data for guielement.
	 * @param key internal data key
	 * @param data internal data or null
	 */
	public void setInternalData(String key, String data) {
		m_internalData.put(key, data);
	}

	/**
	 * returns internal data based on key.
	 * @param key internal data key
	 * @return internal data for key or null
	 */
	@Override
	public String getInternalData(String key) {
		return (String) m_internalData.get(key);
	}

	/**
	 * sets public key for encryption.
	 * @param key base 64 encoded X509 encoded public key or null
	 */
	public void setInternalData(String key) {
		setInternalData(DATA_PUBLIC_KEY, key);
		
	}
    
    @Override
    public Property[] getChildren() 
    {
        return m_children;
    }

}
