/*
 * Provides three help menu items whose choice index follows the order of itemNames. Index 0 opens
 * the frame's help, index 2 opens an About dialog, and index 1 ("HowTo") has no case, so selecting
 * it does nothing.
 */
package com.melsanor.vueaction;

import com.melsanor.vueaction.dialogs.AboutDialog;

public class VueActionHelp extends VueActionMultiMenu
{

   /**
    * Item resource keys are matched to itemNames by position.
    */
   private static final String[] resourceKeys = {
      "HELP_CONTENT",
      "HELP_HOW_TO",
      "HELP_ABOUT"};

	// Internal names to define choice items
	private static final String[] itemNames = {
			"Contents",
			"HowTo",
			"About"};

	private static final String unusedString = null;

   //----------------------------------------------------------------------------------------------
   public VueActionHelp()
   {
      // No label, tooltip or icon resource is given, only the per-item keys and names.
      super(unusedString, null, unusedString, resourceKeys, itemNames);
      this.setCheckboxes(false);
      this.setItemView((byte)0, 3);
      this.setExclusion(false);
   }


   //----------------------------------------------------------------------------------------------
   public void addViewToContext(Object context, String viewName)
   {
      super.addViewToContext(context, viewName);
      // Help is always enabled once added.
      this.setEnabled(true);
   }


   //----------------------------------------------------------------------------------------------
   public void choiceAction(int type)
   {
      // The index is the item's position in resourceKeys and itemNames.
      switch(type)
      {
         case 0:
            this.getFrame().showHelp();
            break;
         case 2:
            (new AboutDialog(this.getFrame())).show();
            break;
         default:
            break;
      }
   }
}
