package com.melsanor.ecadaction.dialogs;

import com.melsanor.gui.CCheckBoxMenuItem;
import com.melsanor.gui.CPopupMenu;
import com.melsanor.gui.CTable;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Shows the layers popup menu on a table of the layers dialog; the table clicked becomes the
 * table the menu acts on.
 */
class PopupTriggerListener extends MouseAdapter {

    private final EcadLayersDialog dialog;
    private final CPopupMenu popupMenu;

    PopupTriggerListener(EcadLayersDialog dialog, CPopupMenu popupMenu) {
        this.dialog = dialog;
        this.popupMenu = popupMenu;
    }

    public void mousePressed(MouseEvent e) {
        showPopup(e);
    }

    public void mouseReleased(MouseEvent e) {
        showPopup(e);
    }

    private void showPopup(MouseEvent e) {
        // Popups open on press or release depending on platform, so both handlers call this.
        if (e.isPopupTrigger()) {
            // The menu actions apply to the table the menu was opened on.
            EcadLayersDialog.setActiveTable(dialog, (CTable) e.getSource());
            // The visibility item shows the state of the visibility toolbar button.
            Component[] items = popupMenu.getComponents();
            for (int i = 0; i < items.length; i++) {
                // Every check box item of the menu gets the button state, not just the first one.
                if (items[i] instanceof CCheckBoxMenuItem) {
                    ((CCheckBoxMenuItem) items[i]).setState(
                            EcadLayersDialog.getVisibilityButton(dialog).isSelected());
                }
            }
            // The menu opens at the click point, in the clicked table's coordinates.
            popupMenu.show((Component) e.getSource(), e.getX(), e.getY());
        }
    }
}
