package com.melsanor.ecadaction.dialogs;

import com.melsanor.gui.CTable;
import com.melsanor.gui.CTriStateCheckBox;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * A click on a column header of the physical layer matrix shows every layer of that column, or
 * hides them all when the column was fully shown.
 */
class HeaderMouseListener extends MouseAdapter {

    private final EcadLayersDialog dialog;

    HeaderMouseListener(EcadLayersDialog dialog) {
        this.dialog = dialog;
    }

    public void mouseClicked(MouseEvent e) {
        // A locked dialog ignores header clicks.
        if (EcadLayersDialog.isLocked(dialog)) {
            return;
        }
        CTable table = EcadLayersDialog.getPhysicalTable(dialog);
        Object[] titles = EcadLayersDialog.getColumnTitles(dialog);
        int column = table.getColumnIndexAtPosition(e.getPoint());
        // Clicks that map to no title are ignored: no titles at all, or an index outside the title
        // array.
        if (titles == null || column < 0 || column >= titles.length) {
            return;
        }
        CTriStateCheckBox title = (CTriStateCheckBox) titles[column];
        // State 1 means the column is fully shown, so the click hides it; 0 (none) or 2 (some)
        // shows every layer of the column.
        EcadLayersDialog.setColumnVisible(dialog, column, title.getState() != 1);
    }
}
