package com.melsanor.dialogs;

import com.melsanor.core.Property;
import com.melsanor.gui.tree.CMutableTreeNode;
import com.melsanor.gui.tree.CTableTreeObject;
import com.melsanor.util.Messages;

/**
 * Row (sibling) of the PropertyTreePanel.
 */
class PropertyTableRow
   implements CTableTreeObject
{
   /** The Property represented in this row. */
   private Object value;

   /** Check box state of this row. */
   private Boolean checked;

   /** PropertyTreePanel that contains the table rows. */
   private final PropertyTreePanel tree;

   /**
    * Constructor.
    * 
    * @param tree the panel that contains this row
    * @param value an Object
    */
   public PropertyTableRow(PropertyTreePanel tree, Object value)
   {
      this.tree = tree;
      this.value = null;
      // New rows start checked.
      this.checked = Boolean.TRUE;
      setValue(value);
   }

   /**
    * Sets the value of this node.
    * 
    * @param value the value of this node
    */
   public void setValue(Object value)
   {
      this.value = value;
   }

   /**
    * Gets the Object representing this row.
    * 
    * @return The Object of this node
    */
   public Object getValue()
   {
      return value;
   }

   /** {@inheritDoc} */
   public Object getValueAt(int column)
   {
      Object ret = null;
      if(value instanceof Property)
      {
         if((PropertyTreePanel.getColumnNames(tree) == null)
            || (column >= PropertyTreePanel.getColumnNames(tree).length))
         {
            return ret;
         }

         Property property = (Property) value;
         String internalValue = null;
         try
         {
            internalValue = property.getSinglePropertyValue(PropertyTreePanel.getColumnNames(tree)[column]);
         }
         catch(Exception e1)
         {
            // the value is shown as empty
         }
         if(internalValue == null)
         {
            internalValue = "";
         }

         // The first column also carries the check box state when shown.
         if((column == 0) && PropertyTreePanel.isCheckColumnShown(tree))
         {
            // Check box state and value.
            ret = new Object[] {checked, internalValue};
         }
         else
         {
            // Value only.
            ret = internalValue;
         }
      }
      else if(value instanceof PendingNode)
      {
         if(column == 0)
         {
            PendingNode pendingNode = (PendingNode) value;

            // Painting calls this repeatedly, so the flag makes sure the load starts only once per
            // pending node.
            if(!pendingNode.isLoading())
            {
               pendingNode.setLoading(true);
               try
               {
                  tree.loadChildrenAsync(pendingNode.getTreeNode(),
                     pendingNode.getProperty());
               }
               catch(Exception e)
               {
                  Messages.debugMsg(
                     "Exception while trying to load property", e);
               }
            }
            // Any other type of value gives null.
            return "Loading...";
         }
         return "";
      }

      return ret;
   }

   /**
    * Sets the value of an object.
    * 
    * @param aValue value to be set
    * @param column column in the tree at which to set the value
    */
   public void setValueAt(Object aValue, int column)
   {
      CMutableTreeNode treeNode = PropertyTreePanel.findNode(tree,
         PropertyTreePanel.getRootNode(tree), value);
      if((value instanceof Property) && (PropertyTreePanel.getColumnNames(tree) != null)
         && (column < PropertyTreePanel.getColumnNames(tree).length))
      {
         if(PropertyTreePanel.isCheckColumnShown(tree) && (column == 0))
         {
            // aValue must be a Boolean here; refreshing only on a real change avoids needless
            // repaints.
            if(!checked.equals(aValue))
            {
               checked = (Boolean) aValue;
               PropertyTreePanel.refreshNode(tree, treeNode);
            }
         }
      }
   }

   /** {@inheritDoc} */
   public boolean isCellEditable(int column)
   {
      return (PropertyTreePanel.isCheckColumnShown(tree) && (column == 0));
   }

   /**
    * Returns the number of columns in this row.
    * 
    * @return number of columns
    */
   public int getColumnCount()
   {
      // With no column titles the row reports one column.
      return (PropertyTreePanel.getColumnTitles(tree) != null
         ? PropertyTreePanel.getColumnTitles(tree).length
         : 1);
   }

   /** {@inheritDoc} */
   public boolean isRowEnabled()
   {
      return true;
   }

   /** {@inheritDoc} */
   public boolean isRowHighlighted()
   {
      return false;
   }

   public String getName()
   {
      return String.valueOf(value);
   }
}
