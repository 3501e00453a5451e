package com.melsanor.vueaction.dialogs;

import com.melsanor.gui.CComponent;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CList;
import com.melsanor.gui.CListCellRenderer;
import com.melsanor.gui.GUIFactory;

/**
 * Renders a resource entry of the resource properties lists with its state icon, or an arrow for
 * its path. Each list value is a two-element String array: state ("FOUND", "MISSING" or "ARROW")
 * and text.
 */
class ResourceCellRenderer implements CListCellRenderer
{
    private final ResourcePropertiesDialog dialog;
    private CLabel cellLabel;

    ResourceCellRenderer(ResourcePropertiesDialog dialog)
    {
        this.dialog = dialog;
        cellLabel = GUIFactory.createLabel();
    }

    public CComponent getListCellRendererComponent(CList list, Object value, int index,
                                                   boolean isSelected, boolean cellHasFocus)
    {
        String resourceState = ((String [])value)[0];
        String resourcePath = ((String [])value)[1];

        if (resourceState.equals("MISSING"))
        {
            cellLabel.setIcon(dialog.smallMissingIcon);
        } else if (resourceState.equals("FOUND"))
        {
            cellLabel.setIcon(dialog.smallFoundIcon);
        } else
        {
            cellLabel.setIcon(dialog.arrowIcon);
        }
        cellLabel.setText(resourcePath);
        cellLabel.setFont(ResourcePropertiesDialog.getPlainFont(dialog));
        return cellLabel;
    }
}
