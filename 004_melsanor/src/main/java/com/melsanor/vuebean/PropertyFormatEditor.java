package com.melsanor.vuebean;

import java.beans.PropertyEditorSupport;

public class PropertyFormatEditor extends java.beans.PropertyEditorSupport 
{
    public void setAsText(String text)
    {
	setValue(text);
    }
    
    public String[] getTags()
    {
	// These are the only two values offered to property sheets, but setAsText accepts any text.
	return new String[] {"AUTO", "TILED"};
    }
    
     /** 
     * Returns a quoted Java string literal for the current value,
     * or "AUTO" when the value is not a String.
     */
    public String	getJavaInitializationString()
    {
        // The value is quoted as is; embedded quotes or backslashes are not escaped.
        if( getValue() instanceof String)
            return "\""+((String)getValue())+"\"";
        return "\"AUTO\"";
    }

}
