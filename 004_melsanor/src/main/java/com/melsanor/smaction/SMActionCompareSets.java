package com.melsanor.smaction;

import com.melsanor.core.CompareState;
import com.melsanor.core.PAN_CtlCompareFile;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.VueModelAttributes;
import com.melsanor.smaction.dialogs.SMVueCompareSetsDialog;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.event.VueModelEvent;

/**
 * Used to compare files or sub models.
 */
public class SMActionCompareSets extends VueActionMultiMenu
{
   /**
    * Parallel to choiceKeys: index 0 must stay FILES_CHOICE and index 1 SETS_CHOICE.
    */
   private final static String[] choiceLabels = { "Files", "Sets" };
   private final static String[] choiceKeys = { "COMPARE_FILES_", "COMPARE_SETS_" };
   
   private final static int FILES_CHOICE = 0, SETS_CHOICE = 1;
   
   private SMVueCompareSetsDialog dialog = null;
   /**
    * When true, the next choice opens the dialog; when false, it resets the set comparison. It
    * flips after every choice and is also overwritten by the dialog result and by compare-model
    * events.
    */
   private boolean filesMode = true;
   
   public SMActionCompareSets()
   {
      super(null, null, choiceKeys, choiceLabels);
      
      setCheckboxes(false);
      setExclusion(false);
      setModelListener(true);
   }
   

   //
   //
   // Processing active events
   //
   //
   
   
   /**
    * {@inheritDoc}
    */
   public void choiceAction(int choice)
   {
      // The choice index is ignored; only filesMode decides which branch runs.
      if(filesMode)
      {
         // files mode --> open dialog
         openDialog();
      }
      else
      {
         // sets mode --> reset comparison (canceling current)
         
         get3DController().compare3DEntitySets(null, null);
      }

      // Both branches end with a view refresh so the comparison change becomes visible.
      getFrame().getActiveView().refreshView();
      
      // change state to next 
      filesMode = !filesMode;
   }

   
   /**
    * Enables the choices depending on the comparison state.
    */
   private void updateChoiceEnabled()
   {
      // Exactly one of the two choices is enabled at a time: Files when filesMode is false, Sets
      // when it is true.
      setEnabledChoice(FILES_CHOICE, !filesMode);
      setEnabledChoice(SETS_CHOICE, filesMode);
   }
   


   //
   //
   // Interaction with the dialog
   //
   //
   
   /**
    * Creation/opening dialog when the corresponding choice is fired.
    */
   public void openDialog()
   {
      // The dialog is created lazily and reused until onDialogClosing drops the reference.
      if(dialog == null)
      {
         dialog = new SMVueCompareSetsDialog(getFrame());
         addDialogListener(dialog);
      }
      
      dialog.show();
   }
   

   /**
    * {@inheritDoc}
    */
   protected void onDialogClosing()
   {
      // The dialog's result sets the mode. Dropping the reference makes the next openDialog build
      // a new dialog.
      filesMode = dialog.getResult();
      
      dialog = null;
      setChoice(FILES_CHOICE, false);
   }
   
   
   /**
    * Closing dialog if it is opened.
    */
   private void closeDialog()
   {
      if(dialog != null)
      {
         dialog.close();
      }
   }
 
   



   //
   //
   // Reaction to the model state changing
   //
   //
   
   /**
    * Updating choices on model event.
    */
   public void onModelEvent(VueModelEvent event)
   {
      // processing while 3D page is active only
      if(!getPerformer().is3dPage())
      {
         return;
      }

      // Only type 5 events carrying the compare-model attribute are handled; all other events are
      // ignored.
      switch (event.getType())
      {
         case 5:
         {
            // If comparison mode has been changed, need to update the current state
            // of this menu
            if(event.getArgument() == VueModelAttributes.ATTRIB_COMPARE_MODEL)
            {
               // The attribute must be a PAN_CtlCompareFile or absent, otherwise the cast throws.
               PAN_CtlCompareFile compareCtl = (PAN_CtlCompareFile)getEntityAttribute(get3DController().getVueEntity(), 
                     VueModelAttributes.ATTRIB_COMPARE_MODEL);
               
               // Files mode holds only while a compare control exists and neither set has been
               // chosen; with no control the mode is always false.
               boolean newState = (compareCtl != null) && (compareCtl.getFirstSet() == null) && (compareCtl.getSecondSet() == null);
               // Choices are re-enabled only when the derived mode actually changes.
               if(filesMode != newState)
               {
                  // switching to the new state
                  filesMode = newState;
                  
                  // update choices
                  updateChoiceEnabled();
               }
            }
            
            break;
         }
      }
   }
   
   private Object getEntityAttribute(VueEntity entity, Object attributeName)
   {
      Object result = null;

      // entity must be non-null; unlike getCompareState, there is no null guard here.
      VueEntityAttributes attributes = entity.getEntityAttributes();
      Object value = attributes.getUserAttribute(attributeName);
      if (value != null)
      {
         result = value;
      }
      return result;
   }

   
   /**
    * Gets 3D controller for a current 3D page
    */
   private Vue3DController get3DController()
   {
      return getPerformer().getController().get3DController();
   }
   
   
   
   /**
    * Gets comparison state for the specified entity.
    * If state is not found, method returns null.
    */
   private CompareState getCompareState(VueEntity entity)
   {
      if(entity == null)
         return null;
      
      VueEntityAttributes attrs = entity.getEntityAttributes();
      return (CompareState)attrs.getUserAttribute(VueEntityAttributes.ATTRIB_COMPARE_STATE);
   }
   
   
   
   /////////////////////////////////////////////////////////////////////////////
   // Overriding for synchronized
   /////////////////////////////////////////////////////////////////////////////
   
   protected void setEnabledByCurrentState()
   {
      // A locked collaboration view disables the whole action; otherwise enablement is decided per
      // choice.
      if(isInClbModeAndViewLocked())
      {
         setEnabled(false);
      }
      else
      {
         updateChoiceEnabled();
      }
   }
 
}
