package com.melsanor.smaction;

import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.core.DialogState;
import com.melsanor.core.RemoteModelEvent;
import com.melsanor.job.Job;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.smaction.dialogs.SMVueEntityPropsDialog;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vueframe.CompareView;

/**
 * SMActionEntityProperties class.
 *
 * This class is responsible for creating and handling the Entity Properties dialog
 */
public class SMActionEntityProperties extends VueActionMultiMenu
{
   private static final String MENU_KEY = "SMVIEW_ENTITYPROPERTIES";
   
   private SMVueEntityPropsDialog dialog = null;
   
   
   public SMActionEntityProperties()
    {
       super(MENU_KEY);
       
       setModelListener(true);
       
       // subscribing
       setCollaborationEventListener(true);
    }
    
    
    
    /////////////////////////////////////////////////////////////////////////////
    // Overriding actions
    /////////////////////////////////////////////////////////////////////////////


   public void choiceAction(int choice)
   {
      // checking if opened dialog already
      if((dialog == null) || !dialog.isShowing())
      {
         // creating dialog
         dialog = new SMVueEntityPropsDialog(getFrame());
         
         addDialogListener(dialog);
         
         // broadcasting state
         broadcastDialogState(new DialogState(1, 0, null));
         
         // showing
         dialog.show();
      }
   }


   /**
    * Command 1 is the matching close broadcast, sent after the local reference is dropped.
    */
   protected void onDialogClosing()
   {
      // drop reference to the close dialog
      dialog = null;
      
      // drop state
      setChoice(0, false);
      
      // broadcasting state
      broadcastDialogState(new DialogState(1, 1, null));
   }
   
   

   
   /////////////////////////////////////////////////////////////////////////////
   // Reacting on synchronized
   /////////////////////////////////////////////////////////////////////////////
   

   /**
    * Opens the dialog when entities get selected on a 3D page.
    */
   public void onModelEvent(VueModelEvent event)
   {
      // This PanelAction should only be executed during 3D mode.
      if (event.getType() == VueModelEvent.ONENTIITYDOUBLECLICK)
      {
         // only on a 3D page and not in a compare view
         if((!getPerformer().is3dPage()) || (getFrame().getActiveView() instanceof CompareView))
         {
            return;
         }

         // getting selected entities
         VueEntity[] entities = getPerformer().getController().get3DController().getSelector().get();

         if((entities != null) && (entities.length != 0))
         {
            // simulating choice action
            choiceAction(0);
         }

      } 
   }
   

   /**
    * Fixing properties dialog states while in collaboration mode.
    */
   public void onCollaborationEvent(CollaborationEvent event)
   {
      // processing local event
      switch(event.getEvent())
      {
         // Only a locked participant reacts, and only to remote event 300, whose parameter must be
         // a DialogState. All events still reach the base class afterwards.
         case CollaborationEvent.ONREMOTEMODELEVENT:
         {
            // processing request while in locked state
            if(isInClbModeAndViewLocked() && 
                  (((RemoteModelEvent)event.getParameter()).getEvent() == RemoteModelEvent.ONDIALOGSTATE))
            {
               // extracting state of the dialog
               DialogState state = (DialogState)((RemoteModelEvent)event.getParameter()).getParameter();

               // processing
               handleDialogState(state);
            }
         }
      }
      
      // base class will handle setting property listener
      super.onCollaborationEvent(event);

   }
   
   
   private void handleDialogState(final DialogState dialogState)
   {
      // processing properties dialog only
      if(dialogState.getDialogIndex() != 1)
      {
         return;
      }
      
      // local copy of the current dialog
      final SMVueEntityPropsDialog localDialog = dialog;

      // processing states
      switch (dialogState.getCommand())
      {
         case 0:
         {
            // If a dialog is already showing, the received state is applied to it and nothing new
            // is opened.
            if((localDialog != null) && localDialog.isShowing())
            {
               // updating state while dialog is open
               localDialog.setDialogState(dialogState);
               
               break;
            }
            
            // opening dialog in the thread
            getPerformer().getRootJobGroup().add(new Job("Set Layers")
            {
               @Override
               public void doWork()
               {
                  dialog = new SMVueEntityPropsDialog(SMActionEntityProperties.this.getFrame());
                  
                  // invoking part of the state received from session
                  dialog.setDialogState(dialogState);
                  
                  // opening
                  dialog.show();
               }
            });
            
            break;
         }
            
            
         case 1:
         {
            // closing existing dialog if it is opened
            if((localDialog != null) && localDialog.isShowing())
            {
               localDialog.close();
               
               dialog = null;
            }
            
            break;
         }
      }

      
   }

   
   /**
    * Sends specified state over collaboration to update dialog state.
    * @param dialogState
    */
   private void broadcastDialogState(DialogState dialogState)
   {
      // Only the controller of a session sends dialog state, as a type 25 model event carrying the
      // state.
      if(isInClbModeAndController())
      {
         // creating new event
         VueModelEvent event = new VueModelEvent(VueModelEvent.ONDIALOGSTATE, null, null, dialogState);
         
         // broadcasting new event
         getPerformer().getVueEventBroadcaster().notifyListeners(event);
      }
   }
   

}
