package com.melsanor.dialogs;

import java.awt.Color;
import java.awt.Component;

/**
 * Callback interface to apply a selected color to an object.
 */
public interface ComponentColorSetter
{
   /**
    * Apply the selected color.
    * 
    * @param component affected Component
    * @param color color to be applied
    */
   void applyColor(Component component, Color color);
}
