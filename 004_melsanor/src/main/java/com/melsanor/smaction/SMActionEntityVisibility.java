package com.melsanor.smaction;

import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.core.NodeModifier;
import com.melsanor.gui.GUIFactory;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.util.Resources;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.event.VueModelEvent;

/**
 * The SMActionEntityVisibility class provides menu items to show or hide
 * the selected entities.
 * 
 * This class Extends VueActionMultiMenu and uses the functionality from this 
 * class to extend its functionality.
 */
public class SMActionEntityVisibility extends VueActionMultiMenu
{
   /**
    * Parallel to itemLabels and indexed by ITEM_SHOW, ITEM_HIDE and ITEM_HIDE_REST.
    */
   private final static String[] itemKeys =
   {
      "SMVIEW_MODEL_TREE_SHOW",     "SMVIEW_MODEL_TREE_HIDE",     "SMVIEW_MODEL_TREE_HIDEREST"
   };
   
   private final static String[] itemLabels =
   {
      "Show",     "Hide",     "Hide Rest"
   };

   private final static int ITEM_SHOW = 0, ITEM_HIDE = 1, ITEM_HIDE_REST = 2;

   public SMActionEntityVisibility()
   {
      super(null, null, itemKeys, itemLabels);
      
      // configuring the item view
      setItemView((byte)0, 1);

      // We are uses Model Listeners here to event changes.
      setModelListener(true);
      
      // Allowed to receive Collaboration Events
      setCollaborationEventListener(true);
   }


   public void choiceAction(int choice)
   {
      // doing specified operation
      switch (choice)
      {
         case ITEM_SHOW:
         {
            // showing all selected items
            applyVisibility(true, false);
            break;
         }
         case ITEM_HIDE:
         {
            // hiding all selected items
            applyVisibility(false, false);
            break;
         }
         // Hide Rest hides the root and then shows the selection, which leaves only the selected
         // entities visible.
         case ITEM_HIDE_REST:
         {
            // hiding the root entity and showing the selected elements
            applyVisibility(true, true);
            break;
         }
      }
   }


   private VueEntity[] getSelectedEntities()
   {
      // getting current selected entities
      return getPerformer().getController().get3DController().getSelector().get();
   }


   private void applyVisibility(boolean showSelected, boolean hideOthers)
   {
      // getting current selected entities
      VueEntity[] allNodes = getSelectedEntities();

      // A null selection changes nothing. An empty selection with hideOthers still hides the root.
      if (allNodes != null)
      {
         // hide_rest option requires to hide all nodes
         int hideRestRelativeIndex = hideOthers ? 1 : 0;

         // creating new list of modifiers
         NodeModifier[] nodeModifiers = new NodeModifier[allNodes.length + hideRestRelativeIndex];
         int index = 0;

         // The root modifier is placed first so that the selected entities come after it in the
         // same modifier set.
         if(hideOthers)
         {
            // getting the root entity
            VueEntity parent = getPerformer().getController().get3DController().getVueEntity();

            // making model's list modifier and setting properties
            nodeModifiers[index] = new NodeModifier(parent.getID(), 1);
            nodeModifiers[index].setVisibility(false);
            
            index++;
         }

         // setting each modifier
         for (int i = 0; i < allNodes.length; i++, index++)
         {
            nodeModifiers[index] = new NodeModifier(allNodes[i].getID(), 1);
            nodeModifiers[index].setVisibility(showSelected);
         }

         // making transaction object
         getPerformer().getController().get3DController().setModifiers(nodeModifiers, 0);
      }
   }


   // deleting entity depending on opened message box
   private void confirmAndDelete()
   {
      // getting delete-linked message
      String title = Resources.loadFrameString("CONFIRM_DELETE");
      
      // getting version caption
      String versionCaptionKey = "AV_LONGNAME";
      String version = Resources.loadFrameString(versionCaptionKey);
      
      // creating dialog
      int choice = GUIFactory.createOptionPane().showConfirmDialog(getPerformersGraphicSource(), title, version, 2);
      // Only a return of 0 proceeds with the delete; any other answer cancels.
      if(choice != 0)
      {
         // if no to operation, not continuing
         return;
      }
      
      
      // getting current active entities
      VueEntity[] entities = getPerformer().getController().get3DController().getSelector().get();
      
      if (entities != null && entities.length > 0)
      {
         getPerformer().getController().get3DController().delete(entities);
      }
      
   }

   
   /**
    * Required to listen to the selection events.
    */
   public void onModelEvent(VueModelEvent modelEvent)
   {
      switch( modelEvent.getType() )
      {
         // Selection changes (types 9 and 28) and visibility attribute changes recompute
         // enablement.
         case 9:
         case 28:
         {
            setEnabledByCurrentState();
            break;
         }
         case 5:
         {
            // setting enabled set to the item
            if(VueEntityAttributes.ATTRIB_VISIBILITY.equals(modelEvent.getArgument()))
            {
               setEnabledByCurrentState();
            }
            break;
         }
      }
   }


   /**
    * Overridden to set enablement applying to
    * selected entity / entities visibilities. 
    */
   protected void enableAll()
   {
      // Processing each state rule the specific situation 
      if(!getPerformer().is3dPage())
      {
         setEnabled(false);
         return;
      }
      
      // getting the root entity
      VueEntity parent = getPerformer().getController().get3DController().getVueEntity();

      // ready to calculate
      VueEntity[] actEntities = getSelectedEntities();

      // Enable if any selected nodes are visible
      boolean anyVisible = true;
      // Enable if any selected nodes are hidden
      boolean anyHidden = true;
      boolean hasEntities = (actEntities != null);

      for (int i = 0; ((actEntities != null) && (i < actEntities.length)); i++)
      {
         if(Vue3DUtil.isVisible(actEntities[i]))
         {
            // at least one entity is visible for sure
            anyHidden = false;
         }
         else
         {
            // at least one entity is hidden for sure
            anyVisible = false;
         }
         
         // checking if current entity is the root
         if(actEntities[i] == parent)
         {
         }
      }

      // checking the collaboration role
      CollaborationBean clb = getPerformer().getCollaborationBean();
      if (clb != null && clb.isInSession())
      {
         clb.isController();
      }
      
      // enabling or disabling calculated menu items
      setEnabledChoice(ITEM_SHOW, !anyVisible);
      setEnabledChoice(ITEM_HIDE, !anyHidden);
      // Hide Rest needs a non-empty selection.
      setEnabledChoice(ITEM_HIDE_REST, (actEntities != null) && (actEntities.length > 0));
   }

}
