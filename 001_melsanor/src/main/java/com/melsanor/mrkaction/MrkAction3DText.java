/*
 * Toggles creation of 3D text markups in the same way as the note action, and also sets the entity
 * spec to unfilled on activation. Activation clears the selection, closes a line-measure session
 * in mode 'D', and opens one reused attach-to dialog; deactivation aborts creation in mode 'A' and
 * closes it. It subscribes to markup events when added to a view, and on mode changes keeps the
 * button selected only for 'A' with a text entity.
 */
package com.melsanor.mrkaction;

import com.melsanor.markupbean.PointEditorListener;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.mrkaction.dialogs.LineMeasureMouseTool;
import com.melsanor.mrkaction.dialogs.MrkVueAttachToDialog;

import java.awt.event.ActionEvent;

public class MrkAction3DText extends AbstractVueMeasureAction {

    public MrkAction3DText() {
        super("ENTITIES_3D_TEXT");
        this.setActive(false);
        this.setEntityClassName("com.melsanor.markupbean.Markup3DText");
    }

    @Override public void addViewToContext(final Object view, final String viewType) {
        // Registers for markup events before the superclass adds the view.
        this.getFrame().getMarkupBroadcaster().addMarkupEventListener(this);
        super.addViewToContext(view, viewType);
    }

    public void actionPerformed(final ActionEvent e) {
        if (this.getMarkupBean() == null) {
            return;
        }

        final boolean activating = this.isActivating(e);
        if (activating) {
            this.getMarkupBean().selectionClear();
            // Here we set the default filled to false
            this.getMarkupBean().getMarkupEntitySpec().setFilled(false);
            // A LineMeasureMouseTool filter's session is closed in mode 'D'; errors are ignored so
            // activation proceeds.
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

            // The dialog is created once and reused on later activations.
            if (this.measureDialog == null) {
                this.measureDialog = new MrkVueAttachToDialog(this.getFrame(), "ATTACH_TO", this);
                this.addDialogListener(this.measureDialog);
            }
            ((MrkVueAttachToDialog) this.measureDialog).open();
            this.notifyOperationChanged(0);
        } else {
            // Mode 'A' means creation is underway, so it is aborted before the dialog closes.
            if (this.getMarkupBean().getActionMode() == 'A') {
                this.getMarkupBean().entityCreationAborted();
            }
            this.closeDialog();
        }
        this.setButtonsSelected(activating);
    }

    @Override
    protected int getFeature() {
        // Feature id 12.
        return 12;
    }

    @Override
    public void onMarkupEvent(final MarkupEvent e) {
        super.onMarkupEvent(e);
        if (e.getEvent() == MarkupEvent.ONMODECHANGED) {
            final char newModeId = ((Character) e.getParameter()).charValue();
            if ((this.measureDialog != null) && (this.measureDialog.isVisible())) {
                final String name = this.getMarkupBean().getMarkupEntityName();
                // Any of the three text entity names keeps the dialog open when the new mode is
                // 'A'.
                if (name != null && (name.equals("com.melsanor.markupbean.Markup3DText") || name.equals("com.melsanor.markupbean.MarkupText")
                        || name.equals("com.melsanor.markupbean.MarkupTextBox"))) {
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
