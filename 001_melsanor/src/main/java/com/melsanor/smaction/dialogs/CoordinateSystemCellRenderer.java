package com.melsanor.smaction.dialogs;

import com.melsanor.core.CoordinateSystem;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CList;
import com.melsanor.gui.CListCellRenderer;
import com.melsanor.gui.GUIFactory;

import java.awt.Font;

// This class enables the list box for coordinate systems to be displayed in various fonts.
//

class CoordinateSystemCellRenderer implements CListCellRenderer {
    private Font plainFont;    // rendered for plain items
    private Font boldFont;     // rendered for the active coordinate system
    private final SMVueCoordinateSystemDialog dialog;

// -----------------------------------------------------------------------
//
// This constructor performs instance-variable initialization.
//
// -----------------------------------------------------------------------

    CoordinateSystemCellRenderer(SMVueCoordinateSystemDialog dialog) {
        this.dialog = dialog;
        plainFont = null;
        boldFont = null;
    }

// -----------------------------------------------------------------------
//
// This method (CListCellRenderer) locates or creates a label, initializes
// its visual state, and returns the label.  Labels are cached in a table
// of the dialog so that they are reused rather than created again.
//
// -----------------------------------------------------------------------

    public CComponent getListCellRendererComponent(CList list, Object value, int index, boolean selected,
                                                   boolean cellHasFocus) {
        CLabel label = null;

        // Locate or create the label.
        //

        if (value != null) {
            // The label cache is keyed by the entry, so each coordinate system reuses one label.
            Object obj = SMVueCoordinateSystemDialog.systemTableOf(dialog).get(value);
            label = ((obj instanceof CLabel) ? (CLabel) obj : null);
        }

        if (label == null) {
            label = GUIFactory.createLabel();
            // A null value is not cached, so a new label is made each time for it.
            if (value != null) {
                SMVueCoordinateSystemDialog.systemTableOf(dialog).put(value, label);
            }
        }

        // Initialize the label.
        //

        label.setText((value == null) ? "" : ("" + value));

        if (selected) {
            // Opacity is set only when the item is selected and never reset, so a cached label may
            // stay opaque after it is deselected.
            label.setOpaque(true);
            label.setBackground(list.getSelectionBackground());
            label.setForeground(list.getSelectionForeground());
        }
        else {
            label.setBackground(list.getBackground());
            label.setForeground(list.getForeground());
        }

        CoordinateSystem activeSystem = SMVueCoordinateSystemDialog.activeSystemOf(dialog);

        // The value is cast to CoordinateSystemEntry only when it is one; a null value or another
        // type is rendered in the plain font.
        if ((activeSystem != null) && (value instanceof CoordinateSystemEntry)
            && activeSystem.equals(((CoordinateSystemEntry) value).system)) {
            // Both fonts are worked out once from the name field and then reused for every cell.
            if (boldFont == null) {
                boldFont =
                    SMVueCoordinateSystemDialog.fontOf(dialog, label, SMVueCoordinateSystemDialog.nameFieldOf(dialog),
                                                           Font.BOLD);
            }
            label.setFont(boldFont);
        }
        else {
            if (plainFont == null) {
                plainFont =
                    SMVueCoordinateSystemDialog.fontOf(dialog, label, SMVueCoordinateSystemDialog.nameFieldOf(dialog),
                                                           Font.PLAIN);
            }
            label.setFont(plainFont);
        }

        label.setEnabled(list.isEnabled());

        // Return the label.
        //

        return (label);
    }
}
