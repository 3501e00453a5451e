package com.melsanor.smaction;

import com.melsanor.core.CompareState;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CTableTree;
import com.melsanor.gui.CToolBar;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.tree.CMutableTreeNode;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.VueModelAttributes;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vueframe.CompareView;

import java.awt.event.MouseEvent;
import java.util.Vector;

/**
 * The SMActionCompareTree class represents the compare entity tree.
 * It shows entities together with their comparison state.
 * It has member functions for building and updating the tree.
 */
public class SMActionCompareTree extends SMActionBaseModelTree
{
   protected final static int FLAG_ONE = 0x01;
   protected final static int FLAG_TWO = 0x02;
   
   protected final static int TREE_WIDTH = 175;
   /**
    * Example: (int)(175 * 0.2) = 35 pixels for the state column.
    */
   protected final static int VALUE_WIDTH = (int)(TREE_WIDTH * 0.2);
   
   /**
    * {@inheritDoc}
    */
   public void onModelEvent(VueModelEvent event)
   {
      // In 3D compare mode the base tree handles everything; otherwise only compare-model changes
      // are acted on.
      if(isIn3DMode())
      {
         // ordinary 3D reaction
         super.onModelEvent(event);
      }
      else if((event.getType() == 5) && 
            (event.getArgument() == VueModelAttributes.ATTRIB_COMPARE_MODEL))
      {
         // comparison model has changed
         handleCompareModelEvent(event);
      }

   }
   
   
   /**
    * {@inheritDoc}
    */
   public void onFileEvent(VueEvent event)
   {  
      // Outside 3D compare mode, file events are dropped entirely.
      if(isIn3DMode())
      {
         super.onFileEvent(event);
      }
   }
   
   
   
   /**
    * {@inheritDoc}
    */
 protected void buildNode(CMutableTreeNode root, VueEntity entity, int level, boolean expand)
   {
      // If the parameters are not selected properly.
      if( (root == null) || (entity == null) )
         return;
      
       ModelTreeItem item = null;
     
         //Create the Item to be inserted in the table.
         item = createTreeItem(root, entity);
         // The item is stored both on the node and in the item map; findParentNode and
         // findNodeForEntity rely on the map.
         root.setUserObject(item);
         
         // remember node <--> entity relationship
         getItemMap().put(entity, item);
         
         buildChildNodes(root, entity.getChildren(), level, expand);
   }

   /**
    * Entities without a compare state get no node of their own. Their children are attached to the
    * same root, so the tree flattens over them.
    */
   private void buildChildNodes(CMutableTreeNode root, VueEntity[] entities, int level, boolean expand)
   {
      if ((entities == null) || (entities.length == 0))
         return;
    
      //First tries to expand all the child's of the root node
      if(isBuildNodeOnDemand() == true)
      {
         if(isExpandingAllChildren() == true)
            root.setExpanded(true);
         else
            root.setExpanded(false);
      }
      //If all the child's should not be expanded.
      else
      {
         //A parent of type 3 is not expanded by default.
         if( (entities[0].getParent().getType() != 3) && (level < this.getExpandLevel()) )
            root.setExpanded(true);
      }

    
      for (int i = 0; i < entities.length; i++)
      {
         VueEntity entity = entities[i];
         // A type 5 entity whose subtype is hidden is skipped together with its whole subtree.
         if((entity.getType() == 5) && (isSubTypeDisplayed(entity.getSubType()) == false))
            continue;
         
         CompareState state = getCompareState(entity);
         if(state == null)
         {
            // processing of children
            buildChildNodes(root, entity.getChildren(), level, expand);
            
            // go to the next entity
            continue;
         }
         
         boolean needToShow = true;
         CMutableTreeNode parentNode = root;
         
         int id1 = state.getSecondEntityID();
         int id = entity.getID();
        
         // An entity whose own ID is the second-entity ID belongs to the second set. It is shown
         // only in state 16, which gets the removed icon.
         if (id == id1)
         {           
            // the node corresponds to the 2nd set, only removed entities are shown
            if(state.getState() != 16)
            {
               needToShow = false;
            }
            
            // looking for a corresponding parent node in the first set
            parentNode = findParentNode(entity);
            
            if (parentNode == null)
            {
               needToShow = false;
               parentNode = root;
            }
         }

         if(needToShow == false)
         {
            // processing children of the entity
            buildChildNodes(parentNode, entity.getChildren(), level, expand);
            
            // go to the next entity
            continue;
         }    
         
         // Creating new child node
         if (isBuildNodeOnDemand() && (expand == false))
         {
            // The child is not built right now (but only when this node will be expanded)
            addOnDemandPlaceholder(parentNode);
            
            // no more processing - we'll expand this node on demand
            return;           
         }
         
         // The node is linked both ways: added to the parent and given the parent reference.
         CMutableTreeNode newChild = GUIFactory.createMutableTreeNode();  
         //Adding the new child node to the parent node.
         parentNode.add(newChild);
         newChild.setParentNode(parentNode);
         
         //Building all the child nodes in the entire hierachy.
         buildNode(newChild, entity, level++, !isBuildNodeOnDemand() || isExpandingAllChildren());
      }
   }
  
   // Looks for the tree node of the nearest parent (or of its first-set counterpart), else the root node
   private CMutableTreeNode findParentNode(VueEntity entity)
   {
      // looking for parent or parent specified at comparison attributes
      VueEntity parentEntity = entity.getParent();
      // Walks up the ancestors. At each level it tries the ancestor's own node, then the node of
      // its first-set counterpart (a first ID above 0).
      while(parentEntity != null)
      {
         // looking at the node
         ModelTreeItem item = getTreeItem(parentEntity);
         if(item != null)
         {
            // if found, node was found
            return item.getNode();
         }
         else
         {
            // getting description entities for the comparison
            CompareState cmpState = getCompareState(parentEntity);
            if((cmpState != null) && (cmpState.getFirstEntityID() > 0))
            {
               // getting first linked entity
               VueEntity model = get3DController().findEntity(cmpState.getFirstEntityID());
               if(model != null)
               {
                  // looking for the node
                  item = getTreeItem(model);
                  if(item != null)
                  {
                     return item.getNode();
                  }
               }
            }
         }

         
         // going up the hierarchy
         parentEntity = parentEntity.getParent();
      }
      
      // last check is to find root node
      ModelTreeItem rootItem = getTreeItem(get3DController().getVueEntity());
      
      // Falls back to the root entity's node; returns null if the root has no item yet.
      return rootItem == null ? null : rootItem.getNode();
   }
   
   
  
   /**
    * {@inheritDoc}
    */
   protected Object[] getHeaderValues()
   {
      // Two headers, matching getColumnCount() of the tree items: title and state.
      Object[] names = new Object[2];

      names[0] = loadString("SMVIEW_COMPARE_TREE_TITLE");
      names[1] = loadString("SMVIEW_COMPARE_TREE_STATE");

      return names;
   }
 
   
   /**
    * {@inheritDoc}.
    * Configuring new column width after graphics for tree is loaded
    */
   protected void configureToolBar(CToolBar toolBar)
   {
      super.configureToolBar(toolBar);
      
      // getting table tree
      CTableTree tree = getModelTree();
      if(tree != null)
      {
         // notifying about columns width
         tree.setPreferredColumnWidth(0, 220 - VALUE_WIDTH - 20);
         tree.setPreferredColumnWidth(1, VALUE_WIDTH);
      }
   }
   
   
   protected ModelTreeItem createTreeItem(CMutableTreeNode node, VueEntity entity)
   {
      return new CompareTreeItem(node, entity, getEntityIcon(entity));
   }
   



   ///////////////////////////////////////////////////////////////////////////
   // Implementation of ModelTreeItem interface
   ///////////////////////////////////////////////////////////////////////////
   
   
   private class CompareTreeItem extends ModelTreeItem
   {
      // stored state icon
      private Object stateValue = null;
      
      public CompareTreeItem(CMutableTreeNode node, VueEntity entity, CIcon icon)
      {
         super(node, entity, icon);
         
         // The state icon is computed once, when the item is created. A state change shows up only
         // after the tree is rebuilt.
         stateValue = getStateIcon(entity);
      }

      
      /**
       * Retrieves state icon value for the specified entity
       */
      private CIcon getStateIcon(VueEntity entity)
      {
         CompareState cmpState = SMActionCompareTree.this.getCompareState(entity);
         if(cmpState != null)
         {
            // States 2, 4, 8 and 16 get their own icons; any other state, or no state at all,
            // shows the unchanged icon.
            switch(cmpState.getState())
            {
               case 2:
                  return SMActionCompareTree.this.loadIcon("COMP3D_ENTITY_MOVED");

               case 4:
                  return SMActionCompareTree.this.loadIcon("COMP3D_ENTITY_MODIFIED");

               case 8:
                  return SMActionCompareTree.this.loadIcon("COMP3D_ENTITY_ADDED");

               case 16:
                  return SMActionCompareTree.this.loadIcon("COMP3D_ENTITY_REMOVED");

               default:
                  break;
            }
         }
         
         // unchanged by default
         return SMActionCompareTree.this.loadIcon("COMP3D_ENTITY_UNCHANGED");
      }
      
      



      ///////////////////////////////////////////////////////////////////////////
      // Overriding model tree item interface
      ///////////////////////////////////////////////////////////////////////////
      
      public Object getValueAt(int col)
      {
         switch(col)
         {
            case 1:
               return stateValue;

            default:
               return super.getValueAt(col);
         }
      }

      
      public void setValueAt(Object val, int col)
      {
         // External cell edits are applied as initial values (onInit is true).
         applyValue(val, col, true);
      }

      
      public void applyValue(Object val, int col, boolean onInit)
      {
         // redirect
         applyValueWithFlags(val, col, onInit, true);
      }
      
      
      public void applyValueWithFlags(Object val, int col, boolean onInit, boolean firstTime)
      {
         // Only the title column is forwarded; writes to the state column are silently ignored.
         switch(col)
         {
            case 0:
               // only the title column is applied
               super.applyValueWithFlags(val, col, onInit, firstTime);
               break;
         }
      }

      
      // overridden to apply the same name to the copy object (if any)
      protected void updateEntityValue(VueEntity entity, Object newVal, Object oldVal)
      {
         if(entity == null)
            return;
         
         // base method
         super.updateEntityValue(entity, newVal, oldVal);
         
         // getting the second entity
         VueEntity secondEntity = SMActionCompareTree.this.getOtherEntity(entity);
         
         // A rename is mirrored onto the counterpart entity so both sets keep the same name.
         if(secondEntity != null)
         {
            // forcing the same name on the second object
            super.updateEntityValue(secondEntity, newVal, oldVal);
         }
      }
      
      
      public boolean isCellEditable(int col)
      {
         switch(col)
         {
            case 1:
               // The state column is never editable.
               return false;
               
            default:
               return super.isCellEditable(col);
         }
      }
      public int getColumnCount()
      {
         return 2;
      }
   }
   
   

   @Override
   protected CMutableTreeNode findNodeForEntity(VueEntity entity)
   {
      // A second-set entity may have no node of its own; the lookup then falls back to its
      // counterpart's node.
      CMutableTreeNode result = super.findNodeForEntity(entity);
      
      // if entity node has not been found, trying to find its another
      if(result == null)
      {
         // getting another entity(no matter second or first)
         VueEntity otherEntity = getOtherEntity(entity);
         
         if(otherEntity != null)
         {
            // still searching
            result = super.findNodeForEntity(otherEntity);
         }
      }
      
      return result;
   }
   
   
   
   @Override
   protected VueEntity[] getEntitiesAt(int[] rows)
   {
      VueEntity[] result = null;
      
      // Returns null for null or empty rows. If no row is valid, it returns an empty array.
      if(rows != null && rows.length > 0)
      {
         Vector entities = new Vector();
         
         CMutableTreeNode lastNode = null;
         
         for(int i = 0; i < rows.length; i++)
         {
            if(rows[i] < 0)
            {
               // if the row is invalid its corresponding node cannot be taken
               continue;
            }
            
            // updating current row
            CMutableTreeNode currentNode = getModelTree().getNodeAt(rows[i]);
            if(currentNode == null)
            {
               // nothing to process
               continue;
            }
            
            // getting entity corresponding to the node
            VueEntity entity = getEntityOfNode(currentNode);
            
            // Each entity is followed by its counterpart, so 3 selected paired rows yield 6
            // entities.
            if(entity != null)
            {
               // adding entity
               entities.addElement(entity);
               
               // and its couple, if any
               VueEntity couple = getOtherEntity(entity);
               if(couple != null)
               {
                  entities.addElement(couple);
               }
            }

         } // of current row processing
         
         // copying elements to resulting entities
         result = new VueEntity[entities.size()];
         entities.copyInto(result);
      }
      
      return result;
   }
   
   
   /**
    * Looks for the other entity for the specified one: second entity searched
    * for the first and vice versa.
    */
   private VueEntity getOtherEntity(VueEntity forEntity)
   {
      // getting comparison state for the entity
      CompareState state = getCompareState(forEntity);
      if(state == null)
      {
         // no state, thus no other entity
         return null;
      }
      
      // getting probable other entity
      int otherEntityID = state.getSecondEntityID();
      // IDs of 0 or below mean no link. Example: for entity 7 with first ID 3 and second ID 7, the
      // second ID is its own, so entity 3 is returned.
      if(otherEntityID > 0 && otherEntityID != forEntity.getID())
      {
         // looking for the entity
         return get3DController().findEntity(state.getSecondEntityID());
      }
      
      // search for the other
      otherEntityID = state.getFirstEntityID(); 
      if(otherEntityID > 0 && otherEntityID != forEntity.getID())
      {
         // looking for the entity
         return get3DController().findEntity(state.getFirstEntityID());
      }
      
      return null;
   }
     
   
   /**
    * Gets entity corresponding to the specified node
    */
   private VueEntity getEntityOfNode(CMutableTreeNode node)
   {
      // Assumes every node's user object is a ModelTreeItem.
      ModelTreeItem nodeObject = (ModelTreeItem)node.getUserObject();
      return nodeObject.getEntity();
   }
   
   
   
   /**
    * Retrieves comparison state of the specified entity.
    */
   private CompareState getCompareState(VueEntity entity)
   {
      if(entity == null)
         return null;
      
      VueEntityAttributes attrs = entity.getEntityAttributes();
      return (CompareState)attrs.getUserAttribute(VueEntityAttributes.ATTRIB_COMPARE_STATE);
   }
   
   
   /**
    * @return comparison state for the entity, currently selected in the tree
    */
   private CompareState getSelectedCompareState()
   {
      // getting array of selected elements
      VueEntity[] entities = get3DController().getSelector().get();
      // Only the first selected entity's state decides the popup.
      if(entities == null || entities.length <= 0)
         return null;
      
      // looking only at first element
      return getCompareState(entities[0]);
   }
      
   //makes sure that the current action is for the 3D
   private boolean isIn3DMode()
   {
      if(getFrame().getActiveView() instanceof CompareView)
      {
         return ((CompareView)getFrame().getActiveView()).getCompareControl().is3DMode();
      }
      else
         return false;
   }
   


   /**
    * {@inheritDoc}
    */
   // the menu depends on the comparison state of the selection
   public String getPopupName(MouseEvent e)
   {
      if(isInClbModeAndViewLocked())
      {
         return null;
      }
      
      // getting current node to select correct menu
      CompareState selectedState = getSelectedCompareState();
      
      // determining whether use full menu
      boolean useFullMenu = selectedState != null && 
         (selectedState.getState() == 2 || selectedState.getState() == 4);
         
      return useFullMenu ? "COMPARETREE2" : "COMPARETREE1";
   }


   /**
    * Overridden to also collect the entities at the selected rows.
    */
   protected void refreshOnModelEvent(VueModelEvent event)
   {
      super.refreshOnModelEvent(event);
      
      getEntitiesAt(getSelectedRows());
   }


   protected void handleCompareModelEvent(VueModelEvent event)
   {
      super.handleCompareModelEvent(event);
      
      // Only a compare-model change on the root entity triggers a rebuild. The steps run in order:
      // clear, rebuild, then update.
      if((event.getTarget() == get3DController().getVueEntity()) && 
            (event.getArgument() == VueModelAttributes.ATTRIB_COMPARE_MODEL))
      {
         // comparison model of the root has changed -> rebuild entire tree
         clearTree();
         rebuildTree(false);
         updateTree();
      }
   }
   
   
}
