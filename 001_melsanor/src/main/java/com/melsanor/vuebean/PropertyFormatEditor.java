package com.melsanor.vuebean;

import java.beans.PropertyEditorSupport;

/**
 * property editor for format type in the image actuator bean
 */
public class PropertyFormatEditor extends PropertyEditorSupport
{
  /**
   * set the value from its text
   */
  public void setAsText(String text)
  {
    setValue(text);
  }

  /**
   * get the options for the dropdown selection
   *
   * @return an array with the options for the dropdown
   */
  public String [] getTags()
  {
    String tags[] = { "AUTO", "TILED" };

    return tags;
  }

  /**
   * get the java initialization string
   *
   * @return the initialization string
   */
  public String getJavaInitializationString()
  {
    if (getValue() instanceof String)
    {
      // A string value is quoted as is; any other value falls back to "AUTO".
      return "\"" + (String)getValue() + "\"";
    }

    return "\"AUTO\"";
  }
}
