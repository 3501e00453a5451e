package com.melsanor.vuebean;

import java.beans.PropertyEditorSupport;

/**
 * Property sheet editor for the <a>VueBean.format</a> property.
 * For now, a simple version has been implemented.
 */
public class PropertyFormatEditor extends PropertyEditorSupport {

	/**
	 * Assigns this text to the value.
	 * @param text Text to assign as the format.
	 */
	public void setAsText(String text) {
		setValue(text);
	}
	
	/**
	 * Returns a list of the supported tags.
	 * @return List of the supported tags.
	 */
	public String[] getTags() {
		// Only tag offered; any other text is still accepted by setAsText.
		return new String[] { "AUTO"};
	}
	
	/**
	 * Returns the initialization string for the object.
	 * currently only <code>String</code> objects should be
	 * expected as values.
	 * @return The initialization string for the object.
	 */
	public String getJavaInitializationString() {
		// Any non-String value is written as the default tag.
		return getValue() instanceof String ? 
			"\"" + (String)getValue() + "\"" :
			"\"AUTO\"";
	}
}
