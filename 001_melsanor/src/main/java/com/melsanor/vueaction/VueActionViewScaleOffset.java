package com.melsanor.vueaction;

import com.melsanor.vueaction.dialogs.ScaleOffsetDialog;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vueframe.CompareInternalFrame;

/**
 * An action for changing view Scale and Offset.
 */
public class VueActionViewScaleOffset extends VueActionMultiMenu {

    // Choice names
    private static final String [] CHOICE_KEYS = { "VIEW_SCALEOFFSET" };

    // Scale/offset dialog
    private ScaleOffsetDialog scaleOffsetDialog = null;

    public VueActionViewScaleOffset() {
        super(null, null, CHOICE_KEYS, null);
        setCheckboxes(false);
        setItemView((byte) 0, 1);
        setExclusion(false);
    }// end method

    public void choiceAction(int choice) {
        // The dialog is shown only when a compare frame is selected.
        if (!(getFrame().getActiveView() instanceof CompareInternalFrame)) return;
        // The same choice toggles the dialog: it closes an open dialog and otherwise opens a new
        // one.
        if (scaleOffsetDialog != null) {
            closeDialog();
        } else {
            scaleOffsetDialog = new ScaleOffsetDialog(getFrame());
            addDialogListener(scaleOffsetDialog);
            scaleOffsetDialog.show();
        }// end if
    }// end method

    private void closeDialog() {
        // close the scale/offset dialog
        if (scaleOffsetDialog != null) scaleOffsetDialog.close();
    }// end method

    protected void onDialogClosing() {
        // reset scale/offset dialog
        scaleOffsetDialog = null;
    }// end method

    public void onFileEvent(VueEvent event) {
        switch (event.getEvent()) {
        case VueEvent.ONACTIVEVIEW:
            setEnabled(true);
            break;
        case VueEvent.ONSETTINGFILE:
        case VueEvent.ONCLOSEFILE:
            setEnabled(false);
            break;
        }// end switch
    }// end method
}// end class
