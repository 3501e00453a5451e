package com.melsanor.smaction;

import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.core.CoordinateSystem;
import com.melsanor.jvue3d.VueCoordinateSystem;
import com.melsanor.smaction.dialogs.SMVueCoordinateSystemDialog;
import com.melsanor.util.Resources;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;

import java.awt.Graphics;

/**
 * This class enables the user to create user-defined coordinate systems.
 */
public class SMActionCoordinateSystem extends SMActionMultiMenuWithCombo
{
   private static final Object COORDINATE_SYSTEM_KEY = "COORDINATE_SYSTEM";
   
   private static final String[] menuNames = new String[]
   {
      "SMVIEW_USER_DEFINED_COORDINATE_SYSTEMS"
   };

   private SMVueCoordinateSystemDialog dialog = null;
   
   private SMActionCoordinateSystemsCombo coordinatesCombo = null;

   
   public SMActionCoordinateSystem()
   {
      // initialing parent
      super(null, null, menuNames, null);

      // initialing combo tracking coordinate systems
      coordinatesCombo = new SMActionCoordinateSystemsCombo();
      addCombo(coordinatesCombo);

      // tracking multimenu
      setCheckboxes(true);

      setViewListener(true);
      setModelListener(true);
      
      // tracking synchronized
      setCollaborationEventListener(true);
   }
   


   //
   //
   // Event processing
   //
   //

   
   /**
    * Enables disables all components depending on the file active state.
    */
   public void onFileEvent(VueEvent event)
   {
      boolean enableAll = false;
      
      switch (event.getEvent())
      {
         // The global system with ID 0 is added each time a 3D page becomes active, and the combo
         // is refreshed after the add so it lists it.
         case 1:
         case 18:
         {
            setEnabledByCurrentState();
            
            // adding reserved coordinate system
            if (getPerformer().is3dPage()) 
            {
               // refreshing list
               CoordinateSystem cs = createGlobalCoordinateSystem();
               getVueCoordinateSystem().add(cs);

               if (coordinatesCombo != null)
               {
                  coordinatesCombo.update();
               }

            }
            
            break;
         }
         
         case 6:
         case 19:
         {
            // Disables both the action and the combo. Dropping the dialog makes the next choice
            // create a fresh one.
            enableAll = false;
            setEnabled(enableAll);
            coordinatesCombo.setEnabled(enableAll);

            if (dialog != null)
            {
               dialog.close();
               dialog = null;
            }
            
            break;
         }
      }

   }


   /**
    * Draws the opened dialog on view draw events.
    */
   public void onViewEvent(VueEvent event)
   {
      switch (event.getEvent())
      {
         // The open dialog paints its overlay onto the view's graphics; all other view events go
         // to the base class.
         case VueEvent.ONREFRESHED:
         {
            // Draw the dialog on the graphics of the view
            if ((dialog != null) && dialog.isShowing() && (event.getParameter() instanceof Graphics))
            {
               Graphics g = (Graphics) event.getParameter();
               dialog.draw(g);
            }
            break;
         }

         default:
         {
            super.onViewEvent(event);
            break;
         }
      }
   }


   protected int getFeature()
   {
      return 4;
   }


   protected void onConflictOpInvoked(int operation)
   {
      closeDialog();
   }



   /**
    * Refreshes the combo and the dialog when coordinate systems change.
    */
   public void onModelEvent(VueModelEvent event)
   {
      // Events are ignored before the combo exists or when the active page is not 3D.
      if((coordinatesCombo == null) || !getPerformer().is3dPage())
      {
         return;
      }

      switch (event.getType())
      {
         case 21:
         {
            // updating list of altered systems
            coordinatesCombo.update();
            
            // if dialog is opened should be refreshed to see changes
            if((dialog != null) && dialog.isShowing())
               dialog.onCoordinateSystemChanged();
            
            break;
         }
      }
   }




   /////////////////////////////////////////////////////////////////////////////
   // Overriding multimenu
   /////////////////////////////////////////////////////////////////////////////

   /**
    * Opens or closes the dialog depending on the choice state.
    */
   public void choiceAction(int choiceIndex)
   {
      // A checked state opens the dialog and an unchecked one closes it. The menu works as a
      // checkbox toggle.
      if ( getChoice(choiceIndex) )
      {
         // lazy dialog initialization
         if (dialog == null)
         {
            dialog = new SMVueCoordinateSystemDialog(getFrame());
            
            // tracking dialogs to disable interface correctly
            addDialogListener(dialog);
         }
         
         // setting read-only mode
         dialog.setReadOnly(isReadOnly());
         
         // opening
         dialog.open();
         
         notifyOperationChanged(0);
      }
      else
      {
         // Closing dialog
         closeDialog();
      }
   }

   
   /**
    * Once dialog is closing its state should be stored to the profile and menu
    * choice should be reset.
    */
   protected void onDialogClosing()
   {
      // storing option for default origin
      CoordinateSystem globalCS = getVueCoordinateSystem().get(0);
      // Index 0 is the global system. Its trihedron flag is persisted here and read back in
      // createGlobalCoordinateSystem.
      if(globalCS != null)
      {
         getProfile().addBoolean("Options", "DisplayTrihedron", globalCS.isTrihedronDisplayed());
      }
      
      // dropping reference to opened dialog
      dialog = null;
      
      // dropping state of the menu
      setChoice(0, false);
   }


   /**
    * Closing dialog if it is opened.
    */
   private void closeDialog()
   {
      if (dialog != null)
      {
         dialog.close();
      }
   }
   
   

   
   /**
    * This creates the global coordinate system with id 0.
    */
   private CoordinateSystem createGlobalCoordinateSystem()
   {
      String displayName = Resources.loadDialogString("GLOBAL_COORDINATE_SYSTEM");
      // Falls back to a fixed English name when the resource is missing or empty.
      if (displayName == null || displayName.equals(""))
      {
         displayName = "Global Coordinate System";
      }
      CoordinateSystem globalCoordinateSystem = new CoordinateSystem(0, displayName);
      globalCoordinateSystem.displayTrihedron(getProfile().getBoolean("Options", "DisplayTrihedron", false));
      return globalCoordinateSystem;
   }

   
   /**
    * Gets the coordinate systems of the current 3D controller.
    */
   private VueCoordinateSystem getVueCoordinateSystem()
   {
      return getPerformer().getController().get3DController().getCoordinateSystem();
   }
   
   

   /////////////////////////////////////////////////////////////////////////////
   // Overriding for synchronized
   /////////////////////////////////////////////////////////////////////////////
   
   protected void setEnabledByCurrentState()
   {
      // The combo is enabled only on a 3D page for a non-passive participant. Off a 3D page, this
      // method leaves the action's own enabled flag untouched.
      boolean enabled = false;
      
      if(getPerformer().is3dPage())
      {
         setEnabled(true);
         
         enabled = !isReadOnly();
      }
      
      coordinatesCombo.setEnabled(enabled);
   }
   
   /**
    * We can't modify any properties when opened through collaboration
    * @return if in Collaboration mode and this performer is Passive
    */
   private boolean isReadOnly()
   {
      // Outside a collaboration session the user is never read-only.
      boolean result = false;

      CollaborationBean clb = getPerformer().getCollaborationBean();
      if (clb != null && clb.isInSession())
      {
         result = !clb.isController();
      }
      return result;
   }

   /**
    * Reacting on synchronized
    */
   public void onCollaborationEvent(CollaborationEvent event)
   {
      switch (event.getEvent())
      {
         // On these collaboration changes, enablement is recomputed and any open dialog is closed.
         case 6:
         case 7:
         case 11:
         {
            setEnabledByCurrentState();
            
            if(dialog != null)
            {
               closeDialog();
            }
         }
      }
   }
   


}
