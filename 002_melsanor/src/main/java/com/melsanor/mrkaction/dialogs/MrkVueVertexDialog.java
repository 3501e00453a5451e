package com.melsanor.mrkaction.dialogs;

import com.melsanor.mrkaction.MarkupDialogSettings;
import com.melsanor.smaction.dialogs.SMVueVertexDialog;
import com.melsanor.smaction.mouseTools.SnapTool;
import com.melsanor.vueframe.VueFrame;

/**
 * A modified vertex dialog that handles markup entity creation and mouse handling.
 */
public class MrkVueVertexDialog extends SMVueVertexDialog implements MarkupDialogListener {
    private MarkupDialogSettings markupSettings = null;

    private DimensionPointFilter pointFilter = null;

    /**
     * Create the dialog.
     * 
     * @param frame the frame to use when this dialog is launched.
     * @param settings The settings toggle object for markup dialogs.
     */
    public MrkVueVertexDialog(VueFrame frame, MarkupDialogSettings settings) {
        super(frame, null);

        markupSettings = settings;
    }

    /**
     * Open this dialog box.
     */
    public void open() {
        open('B');
    }

    /**
     * Open this dialog box.
     * 
     * @param markupMode the current markup mode (markup or entity edit)
     */
    public void open(char markupMode) {
        super.open();

        // The mode is applied before the forced "add" state, because setMarkupMode('E') may
        // already have closed or switched the dialog.
        setMarkupMode(markupMode);

        if (markupMode != 'E') {
            /*
             * Force to be in "add Dims" mode. Use B-mode to do multiple add dims in a row
             */
            setAddDimensions(true);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void setMarkupMode(char markupMode) {
        if (markupMode == 'E') {
            // In 'E' mode measuring is switched on and setAddDimensions(false) keeps the dialog
            // open only if the bean is in 'E' mode.
            setMeasureMode(true);
            setAddDimensions(false);
        } else {
            setMeasureMode(false);
        }
    }

    /**
     * {@inheritDoc}
     */
    protected boolean isPointEntryAllowed() {
        return isAddDimensions();
    }

    /**
     * Check to see if the user is adding dimensions.
     * 
     * @return true if this dialog is currently in the "add dimensions" state.
     */
    public boolean isAddDimensions() {
        // This dialog always reports the "add dimensions" state, so point entry is always allowed
        // and draw never calls super.draw().
        return true;
    }

    /**
     * Set the add dimension option.
     * 
     * @param add if true dimensions will be added.
     */
    public void setAddDimensions(boolean add) {
        if (pointFilter == null) {
            pointFilter = new DimensionPointFilter(getFrame().getMarkupBean());
            pointFilter.setSnapTool(getSnapTool());
            pointFilter.setListener(this);
            getFrame().getMarkupBean().setMousePointFilter(pointFilter);
        } else if (getFrame().getMarkupBean().getMousePointFilter() != pointFilter) {
            getFrame().getMarkupBean().setMousePointFilter(pointFilter);
        }

        if (add) {
            setMeasureMode(false);
            getFrame().getMarkupBean().setMarkupEntityClass(markupSettings.getEntityClass());
            getFrame().getMarkupBean().setActionMode('B');
        } else if (getFrame().getMarkupBean().getActionMode() == 'E') {
            setMeasureMode(true);
        } else {
            close();
        }

    }

    /**
     * Clear and reset the dialog to its initial state.
     */
    public void reset() {
    }

    /**
     * Shut down the dialog.
     */
    public void close() {
        super.close();

        if (pointFilter != null) {
            pointFilter.setSnapTool((SnapTool) null);
            pointFilter.setListener((MarkupDialogListener) null);
            pointFilter = null;
        }
        setMeasureMode(false);
        markupSettings.setDialogActive(false);
    }

    /**
     * Draw overlay graphics for the dimension entity.
     */
    public void draw() {
        if (!isAddDimensions()) {
            super.draw();
        }
    }
}
