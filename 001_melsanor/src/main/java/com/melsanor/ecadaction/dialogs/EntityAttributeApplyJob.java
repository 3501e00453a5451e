package com.melsanor.ecadaction.dialogs;

import com.melsanor.gui.CTable;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Mouse listener of the entity browser tables: a click applies the table selection to the view,
 * the same way the table's action does.
 */
class EntityAttributeApplyJob extends MouseAdapter
{
  private final EntitySelectionListener selection;

  EntityAttributeApplyJob(EntityBrowserDialog owner, CTable table)
  {
    selection = new EntitySelectionListener(owner, table);
  }

  public void mouseReleased(MouseEvent e)
  {
    // The shared action is called with a null event, so that action must not read its argument.
    selection.actionPerformed(null);
  }
}
