/*
 * Toggles creation of 3D note markups. Activation clears the selection, closes any line-measure
 * session in delete mode 'D', and opens an attach-to dialog built once and then reused;
 * deactivation aborts an in-progress creation and closes it. Mode changes leave the button
 * selected only on a switch to 'A' with a note entity, else a visible dialog is closed.
 */
package com.melsanor.mrkaction;

import com.melsanor.markupbean.PointEditorListener;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.mrkaction.dialogs.LineMeasureMouseTool;
import com.melsanor.mrkaction.dialogs.MrkVueAttachToDialog;

import java.awt.event.ActionEvent;

public class MrkAction3DNote extends AbstractVueMeasureAction {

    public MrkAction3DNote() {
        super("ENTITIES_NOTE");
        this.setActive(false);
        this.setEntityClassName("com.melsanor.markupbean.Markup3DNote");
    }

    public void actionPerformed(final ActionEvent e) {
        if (this.getMarkupBean() == null) {
            return;
        }

        // Activation and button selection follow isActivating, so both branches end with the same
        // selection state.
        final boolean activating = this.isActivating(e);
        if (activating) {
            this.getMarkupBean().selectionClear();
            // In 'D' mode a LineMeasureMouseTool filter's session is closed; any failure is
            // swallowed so activation still goes on.
            if (this.getMarkupBean().getActionMode() == 'D') {
                try {
                    final PointEditorListener mouseFilter = this.getMarkupBean().getMousePointFilter();
                    if ((mouseFilter != null) && (mouseFilter instanceof LineMeasureMouseTool)) {
                        ((LineMeasureMouseTool) mouseFilter).getMeasureSession().close();
                    }
                } catch (final Exception ex) {
                    // we don't say anything
                }
            }

            if (this.measureDialog == null) {
                this.measureDialog = new MrkVueAttachToDialog(this.getFrame(), "ATTACH_TO", this);
                this.addDialogListener(this.measureDialog);
            }

            ((MrkVueAttachToDialog) this.measureDialog).open();
            // Reported with operation 0, the same code as the text action uses.
            this.notifyOperationChanged(0);

        } else {
            if (this.getMarkupBean().getActionMode() == 'A') {
                this.getMarkupBean().entityCreationAborted();
            }
            this.closeDialog();
        }

        this.setButtonsSelected(activating);
    }

    @Override
    protected int getFeature() {
        // Feature id 11.
        return 11;
    }

    @Override
    public void onMarkupEvent(final MarkupEvent e) {
        // Superclass handling runs first, then the dialog is checked.
        super.onMarkupEvent(e);
        if (e.getEvent() == MarkupEvent.ONMODECHANGED) {
            final char newModeId = ((Character) e.getParameter()).charValue();
            if ((this.measureDialog != null) && (this.measureDialog.isVisible())) {
                final String name = this.getMarkupBean().getMarkupEntityName();
                // Both the 3D and the plain note entity names keep the dialog open in mode 'A'.
                if (name != null && (name.equals("com.melsanor.markupbean.Markup3DNote") || name.equals("com.melsanor.markupbean.MarkupNote"))) {
                    if (newModeId == 'A') {
                        this.setButtonsSelected(true);
                        return;
                    }
                }
                this.closeDialog();
            }
        }
    }

}
