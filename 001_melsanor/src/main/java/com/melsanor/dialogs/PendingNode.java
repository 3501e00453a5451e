package com.melsanor.dialogs;

import com.melsanor.core.Property;
import com.melsanor.gui.tree.CMutableTreeNode;

/**
 * Keeps track of those properties in the tree that are "pending" or in the
 * process of loading their children in the background.
 */
class PendingNode
{
   /** The tree node whose children are yet to be added. */
   private final CMutableTreeNode treeNode;

   /** The children of this property are not loaded yet. */
   private final Property property;

   /** Whether this node is currently loading or not. */
   private boolean loading;

   /** PropertyTreePanel that contains the PendingNode. */
   private final PropertyTreePanel tree;

   /**
    * PendingNode constructor.
    * 
    * @param tree the panel that contains this node
    * @param treeNode the tree node whose children are yet to be added
    * @param property the property whose children have not yet been loaded
    */
   PendingNode(PropertyTreePanel tree, CMutableTreeNode treeNode,
      Property property)
   {
      // Loading starts false so that the first request for the row can start the background load.
      this.tree = tree;
      loading = false;
      this.treeNode = treeNode;
      this.property = property;
   }

   /**
    * Returns the tree node whose children are yet to be added.
    * 
    * @return CMutableTreeNode
    */
   public CMutableTreeNode getTreeNode()
   {
      return treeNode;
   }

   /**
    * Returns the property whose children have not yet been loaded.
    * 
    * @return Property
    */
   public Property getProperty()
   {
      return property;
   }

   /**
    * Toggles whether this node is currently loading.
    * 
    * @param isLoading true if this node is currently loading, false otherwise
    */
   public synchronized void setLoading(boolean isLoading)
   {
      // Synchronized because the loading flag is read from the display code and may be set from a
      // loader thread.
      this.loading = isLoading;
   }

   /**
    * Checks whether this node is currently loading.
    * 
    * @return boolean
    */
   public synchronized boolean isLoading()
   {
      return loading;
   }
}
