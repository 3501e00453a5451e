/*
 * Applies a colour picked in the chooser to the layers dialog, then reports the change in the
 * dialog's status area with a swatch of that colour.
 */
package com.melsanor.ecadaction.dialogs;

import com.melsanor.dialogs.ComponentColorSetter;
import com.melsanor.mrkaction.ColorSwatchIcon;

import java.awt.Color;
import java.awt.Component;

class LayerColourChooserListener implements ComponentColorSetter {

    private final EcadLayersDialog dialog;

    LayerColourChooserListener(EcadLayersDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Apply a change of colour
     *
     * @param source source
     * @param color colour
     */
    public void applyColor(Component source, Color color) {
        EcadLayersDialog.applyColor(dialog, color);
        // Sizes the swatch to the bring-to-front button's icon height, so the status icon matches
        // the toolbar icons.
        int iconHeight = EcadLayersDialog.getBringToFrontButton(dialog).getCIcon().getIconHeight();
        ColorSwatchIcon icon = new ColorSwatchIcon(color, Color.lightGray, iconHeight);
        EcadLayersDialog.showStatus(dialog, "ECAD_MODIFY_COLOR_MSG", icon);
    }
}
