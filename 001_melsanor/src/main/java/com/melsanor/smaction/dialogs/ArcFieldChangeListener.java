package com.melsanor.smaction.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

//Forwards action events to the arc page's text change handling
class ArcFieldChangeListener implements ActionListener {
    private final MeasureArcPage page;

    ArcFieldChangeListener(MeasureArcPage parent) {
        page = parent;
    }

    public void actionPerformed(ActionEvent e) {
        // Every action event triggers the same handling as a text change in the coordinate fields.
        MeasureArcPage.coordFieldsOf(page).textValueChanged(null);
    }
}
