/*
 * Handles right-button presses on the owner's tree table. Unless the tree is locked, pressing on a
 * row that is not already selected makes that row's entity the only 3D selection. A press on a
 * selected row, outside any row (index -1) or with another button leaves the selection unchanged.
 */
package com.melsanor.smaction;

import com.melsanor.gui.tree.CMutableTreeNode;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.util.Util;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class TreeMouseListener extends MouseAdapter {

  private final SMActionBaseModelTree owner;

  private TreeMouseListener(SMActionBaseModelTree owner) {
    this.owner = owner;
  }

  public void mousePressed(MouseEvent e) {
    if (SMActionBaseModelTree.isTreeLocked(owner))
      return;

    if (!Util.isRightButtonPressed(e)) {
      return;
    }
    
	int row = SMActionBaseModelTree.getTreeTable(owner).getRowIndexAtPosition(e.getPoint());
    boolean alreadySelected = false;
    int selectedRows[] = SMActionBaseModelTree.getTreeTable(owner).getSelectedRows();
    if (selectedRows != null && selectedRows.length > 0) {
      for (int j = 0; j < selectedRows.length; j++)
        if (row == selectedRows[j])
          alreadySelected = true;
    }
    if (alreadySelected)
      return;

    if (row != -1) {
		CMutableTreeNode node = SMActionBaseModelTree.getTreeTable(owner).getNodeAt(row);
		if (node != null) {
			// The node's user object must be a BaseTreeRow, or this cast fails.
			BaseTreeRow tableRow = (BaseTreeRow)node.getUserObject();
			VueEntity entity = tableRow.getEntity();
		    owner.get3DController().getSelector().set(new VueEntity[] { entity });
	    }
	}
  }

  /**
   * The resize listener argument is ignored; this constructor only passes on the owner.
   */
  TreeMouseListener(SMActionBaseModelTree model1, ToolBarResizeListener resizeListener) {
    this(model1);
  }

}
