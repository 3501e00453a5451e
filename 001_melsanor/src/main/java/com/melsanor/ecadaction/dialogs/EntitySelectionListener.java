/*
 * Turns the rows selected in one of the owning browser dialog's two tables into a selection of
 * drawing entities. actionPerformed maps each row to an entity through that table's model; when
 * page switching is allowed, it keeps only entities on the first entity's page, and if that page
 * differs from the current one it queues a ChangePageAndSelectJob instead of selecting now.
 * Otherwise applySelection updates the viewer's selector and highlight. The static helpers let the
 * job reach the owner and call applySelection later.
 */
package com.melsanor.ecadaction.dialogs;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.gui.CTable;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DSelector;
import com.melsanor.util.Resources;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

class EntitySelectionListener implements ActionListener
  {
    private CTable table;
    
    EntitySelectionListener(EntityBrowserDialog o, CTable table)
    {
      owner = o;
      this.table = table;
    }
   
    public void actionPerformed(ActionEvent event)
    {
      final int rows[] = this.table.getSelectedRows();
      if (rows == null) return;
     
      Vector vector = new Vector();      
      for (int i=0; i<rows.length; i++)
      {
        Vue2DEntity entity = null;
        // A table that is neither the entity table nor the definition table stops the whole
        // action, so nothing is selected.
        if (this.table == EntityBrowserDialog.getEntityTable(owner))
        {
          if (EntityBrowserDialog.getEntityModel(owner) != null)
          {
            entity = EntityBrowserDialog.getEntityModel(owner).getEntity(rows[i]);
          }
        }
        else if (this.table == EntityBrowserDialog.getDefinitionTable(owner))
        {
          if (EntityBrowserDialog.getPartModel(owner) != null)
          {
            entity = EntityBrowserDialog.getPartModel(owner).getEntity(rows[i]);
          }
        }
        else
        {
          return;
        }
        
        if (entity != null)
        {
          vector.addElement(entity);
        }
      }
      
      int curPageIdx = EntityBrowserDialog.getTaskRunner(owner).getPage();
      if (vector.size() > 0)
      {
        if (EntityBrowserDialog.isPageSwitchAllowed(owner))
        {
          // Keep only the entities on the page of the first one.
          int newPageIdx = ((Vue2DEntity)vector.elementAt(0)).getPageNumber();
          // Walking backward keeps the indices valid while removing, and index 0 is the reference
          // entity, so it is never removed; pages [2,3,2] give newPageIdx 2 and become [2,2].
          for (int i=vector.size()-1; i>0; i--)
          {
            if (((Vue2DEntity)vector.elementAt(i)).getPageNumber() != newPageIdx) vector.removeElementAt(i);
          }
          
          if (newPageIdx != curPageIdx)
          {
            // The job receives this listener and the filtered vector, and returning leaves the
            // selection to it after the page change.
            EntityBrowserDialog.getTaskRunner(owner).getRootJobGroup().add(
              new ChangePageAndSelectJob(this, "Change Page And Select Entity", 
              newPageIdx, vector));
            return;
          }          
        }
        applySelection(vector);
      }
    }
    
    private void applySelection(Vector vector)
    {
      Vue2DSelector selector = EntityBrowserDialog.getVueBean(owner).getSelector();
      Vue2DEntity []compare = selector.get();
      
      if (vector.size() > 0)
      {
        Vue2DEntity array[] = new Vue2DEntity[vector.size()];
        vector.copyInto(array);
        
        boolean different = false;
        // The check compares by identity and in order, so the same entities in a different order
        // still count as different and are set again.
        if (compare == null || compare.length != array.length) different = true;
        else 
        {
          for (int i=0; i<compare.length; i++)
          {
            if (compare[i] != array[i]) 
            {
              different = true;
              break;
            }
          }
        }
            
        if (different)
        {
          selector.set(array, null);
          EntityBrowserDialog.getVueBean(owner).getHighlight().set(array);        
        }
      }
      
      else if (compare != null && compare.length > 0)
      {
        // An empty vector clears an existing selection and highlight; with nothing selected,
        // nothing is touched.
        selector.set(null, null);
        EntityBrowserDialog.getVueBean(owner).getHighlight().set(null);
      }
      
      if (vector.size() > 0 && hasInvisibleEntity(vector))
      {
        String error = Resources.loadFrameString("ERROR_ENTITYINVISIBLE");
        owner.showMessageText(error);      
      }
    }

    private boolean hasInvisibleEntity(Vector v)
    {
      // if any entity has an extent, return false.
      for (int i=0; i<v.size(); i++)
      {
        PAN_CtlRange range = ((Vue2DEntity)v.elementAt(i)).getExtents();
      	// A range with min.x <= max.x is a real extent, and one such entity is enough to count the
      	// set as visible.
      	if (range != null && range.min.x <= range.max.x) return false;
      } 
      // if all entities are abstract, return false.        
      for (int i=0; i<v.size(); i++)
      {
        Vue2DEntity entity = (Vue2DEntity)v.elementAt(i);
        // This is reached only when no entity has an extent; the result is true as soon as one
        // entity's definition is not abstract.
        if (!EntityBrowserDialog.findDefinition(owner, entity.getType()).isAbstract()) return true;
      }
      return false;
    }

    /** Constructor used by the owning dialog. */
    EntitySelectionListener(EntityBrowserDialog o, CTable table, PageAttribute marker)
    {
      // The marker argument is ignored.
      this(o, table);
    }

    static EntityBrowserDialog getOwner(EntitySelectionListener listener)
    {
      return listener.owner;
    }

    static void applySelection(EntitySelectionListener listener, Vector vector)
    {
      listener.applySelection(vector);
    }
    
    private final EntityBrowserDialog owner;
 }
