package com.melsanor.dialogs;

import com.melsanor.core.Property;

/**
 * Loads the value of a lazy-loaded Property.
 */
public interface PropertyLoader
{
   /**
    * Loads the value for a property.
    * @param property the Property to be loaded
    * @return a new Property with the loaded value
    * @throws Exception if the property could not be loaded
    */
   public Property loadProperty(Property property) throws Exception;
}
