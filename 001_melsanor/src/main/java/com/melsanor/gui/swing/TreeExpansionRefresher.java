/*
 * Calls fireTableDataChanged on a TreeRowTableModel each time a tree node expands or collapses, so
 * the model's listeners are told that all of its rows may have changed.
 */
package com.melsanor.gui.swing;

import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;

/*Tree expansion listener for refreshing JTable*/

class TreeExpansionRefresher implements TreeExpansionListener {

    private final TreeRowTableModel model;

    TreeExpansionRefresher(TreeRowTableModel atableModel) {
        model = atableModel;
    }

    public void treeExpanded(TreeExpansionEvent tee) {
        model.fireTableDataChanged();
    }

    public void treeCollapsed(TreeExpansionEvent tee) {
        model.fireTableDataChanged();
    }
}
