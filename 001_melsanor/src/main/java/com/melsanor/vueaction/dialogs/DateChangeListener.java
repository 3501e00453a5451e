package com.melsanor.vueaction.dialogs;

import com.melsanor.common.MrkFilterProperties;
import com.melsanor.gui.CChangeListener;
import com.melsanor.gui.CDateChooser;

import java.util.EventObject;

/**
 * Writes the day picked in the expiry date chooser of a MobilePackDialog into its expiry field.
 */
class DateChangeListener implements CChangeListener {

    private final MobilePackDialog dialog;

    DateChangeListener(MobilePackDialog dialog) {
        this.dialog = dialog;
    }

    public void stateChanged(EventObject e) {
        CDateChooser chooser = (CDateChooser) e.getSource();
        dialog.expiryText.setText(MrkFilterProperties.convertDateToString(chooser.getDate()));
    }
}
