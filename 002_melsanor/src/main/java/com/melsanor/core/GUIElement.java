package com.melsanor.core;

/** Represents a GUIElement property node.
 * 
 * GUIElement nodes provide attribute information, such as
 * label, whether attribute is required/read only for user,
 * encrypted, multi valued, etc.
 */

public abstract class GUIElement extends Property {

	static final long serialVersionUID = 73425443679774829L;

	/**
	 * key name for public key in encryption key dictionary.
	 */
	public static final String DATA_PUBLIC_KEY = "PUBLIC_KEY"; // base 64
														// encoded X509
														// encoding
	/**
	 * key name for encrypting algorithm.
	 */
	public static final String DATA_ENCRYPT_ALGORITHM = "ENCRYPT_ALGORITHM"; // Java Algorithm name

	/**
	 * key name for key agreement algorithm.
	 */
	public static final String DATA_KEYAGREE_ALGORITHM = "KEYAGREE_ALGORITHM"; // key agreement algorithm

	GUIElement() {
		super("GUIElement");
	}
	
	GUIElement(GUIElement that) {
		super(that);
	}

	/**
	 * @return null
	 */
	public String getLabel() {
		return null;
	}

	/**
	 * @return null
	 */
	public String getDefaultValue() {
		return null;
	}
	/**
	 * returns true if this doctype attribute should be editable by user.
	 * @return editable flag
	 */
	public boolean isEditable() {
		return false;
	}

	/**
	 * returns true if this doctype attribute should not be visible by user.
	 * @return hidden flag
	 */
	public boolean isHidden() {
		return false;
	}
    /**
	 * returns true if this doctype attribute value should be encrypted before saving
	 * @return encrypted flag
	 */
	public boolean isEncrypted() {
		return false;
	}

	/**
	 * @return null
	 */
	@Override
	public String[] getValues() {
		return null;
	}

	/**
	 * returns true if this attribute represents a multi valued doctype
	 * attribute.
	 * @return multi value flag
	 */
	public boolean isMultiValued() {
		return false;
	}

	/**
	 * returns name of doctype attribute/guielement.
	 * @return guielement name
	 */
	public String getID() {
		return null;
	}

	/**
	 * returns internal data for given key.
	 * @param key for internal data
	 * @return internal data or null
	 */
	public String getInternalData(String key) {
		return null;
	}

	/**
	 * returns public key for the encryptable doctype attribute.
	 * @return base 64 encoded X509 encoded public key or null
	 */
	public String getInternalData() {
		// Shortcut for the public key entry, whose value is a base 64 X509 encoding used for
		// encrypted attributes.
		return getInternalData(DATA_PUBLIC_KEY);
	}

}
