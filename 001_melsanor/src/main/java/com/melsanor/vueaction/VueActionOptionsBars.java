/*
 * Provides two checkbox items that show or hide the frame's toolbars and its status bar. When the
 * action is added to a context, the check marks are set from the frame's current state. Choosing
 * an item flips that part's visibility on the frame.
 */
package com.melsanor.vueaction;

import com.melsanor.vueframe.VueFrame;

public class VueActionOptionsBars extends VueActionMultiMenu
{
   //----------------------------------------------------------------------------------------------
   // Static data
   //----------------------------------------------------------------------------------------------

   // Unused resource keys because this action does not use tooltips or label nor icon names
   private static final String unusedString = null;

   // Define resource keys for choice items
   private static final String[] itemResourceKeys = {
      "OPTIONS_TOOLBARS",
      "OPTIONS_STATUSBAR"};

   // Internal names to define choice items
   private static final String[] itemNames = {
      "Toolbars",
      "Status bar"};

   // Generic index for each element
   private static final int toolbarsChoice = 0;
   /**
    * Index of each item in itemResourceKeys and itemNames.
    */
   private static final int statusBarChoice = 1;

   //----------------------------------------------------------------------------------------------
   // Initialization
   //----------------------------------------------------------------------------------------------

   //-----------------------------------------------------------------------------------------------
   public VueActionOptionsBars()
   {
      // Item keys and names are given in the same order as the choice constants.
      super(unusedString, null, unusedString, itemResourceKeys, itemNames);
      this.setItemView((byte)0, 1);
      // Checkboxes show each part's state. With exclusion off, both items can be checked at once.
      this.setCheckboxes(true);
      this.setExclusion(false);
   }

   //-----------------------------------------------------------------------------------------------
   public void addViewToContext(Object context, String viewName)
   {
      super.addViewToContext(context, viewName);
      this.setEnabled(true);

      // Toolbar visibility is read from the frame's north area.
      this.setChoice(toolbarsChoice, getFrame().isNorthVisible());
      this.setChoice(statusBarChoice, this.getFrame().isStatusBarVisible());
   }


   //-----------------------------------------------------------------------------------------------
   public void choiceAction(int typeOfChoice)
   {
      VueFrame frame = this.getFrame();

      switch(typeOfChoice)
      {
         case toolbarsChoice:
            // Reads the north area and writes through setUiVisible, so visible toolbars become
            // hidden and hidden ones become visible.
            frame.setUiVisible(!frame.isNorthVisible());
         break;

         case statusBarChoice:
            // Flips the status bar the same way, from its current visibility.
            frame.setStatusBarVisible(!frame.isStatusBarVisible());
         break;

         default:
         break;
      }
	}
}
