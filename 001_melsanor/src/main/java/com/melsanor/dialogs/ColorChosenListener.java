package com.melsanor.dialogs;

import java.awt.Component;
import java.awt.Color;

/**
 * Told by ColorPickerPopup which color the user picked for the component the popup was opened
 * for.
 */
public interface ColorChosenListener {

    /**
     * Receives the component the popup was opened for, together with the picked color.
     */
    void onColorChosen(Component source, Color color);
}
