package com.melsanor.mrkaction.dialogs;

import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.GUIFactory;
import java.awt.GridLayout;
import com.melsanor.gui.CPanel;
import com.melsanor.markupbean.DimensionSettingsProvider;
import com.melsanor.mrkaction.MarkupDialogSettings;
import com.melsanor.smaction.dialogs.SMVueDistanceDialog;
import com.melsanor.smaction.mouseTools.SnapTool;
import com.melsanor.vueframe.VueFrame;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

/**
 * A modified distance and angle dialog that handles markup entity creation and mouse handling.
 */
public class MrkVueDistanceDialog extends SMVueDistanceDialog implements MarkupDialogListener,
        DimensionSettingsProvider {
    private CCheckBox addDimensionsBox;

    private MarkupDialogSettings markupSettings = null;

    private DimensionPointFilter pointFilter = null;

    /**
     * Create the dialog.
     * 
     * @param frame the frame to use when this dialog is launched.
     * @param settings The settings toggle object for markup dialogs.
     */
    public MrkVueDistanceDialog(VueFrame frame, MarkupDialogSettings settings) {
        super(frame, null);

        markupSettings = settings;
    }

    /**
     * {@inheritDoc}
     */
    protected void buildControls() {
        super.buildControls();

        /*
         * Add the "add dimensions" option
         */
        addDimensionsBox = createCheckBox("ADD_DIMENSIONS");
        addDimensionsBox.setSelected(true);
        addDimensionsBox.addActionListener(this);

        CPanel panel = GUIFactory.createPanel(new GridLayout(1, 0, 5, 5));
        panel.setCaption(null);
        panel.add((Component) addDimensionsBox);
        addOptionPanel(panel);
    }

    /**
     * Set the checkbox for adding dimensions.
     * 
     * @param add the checked state of the dimension option.
     */
    public void setAddDimensions(boolean add) {
        // Setting the box does not fire the action listener, so the markup state is refreshed here
        // by hand; passing false leaves the entity class and action mode as they are.
        addDimensionsBox.setSelected(add);
        updateMarkupState(false);
    }

    /**
     * Check to see if the user is adding dimensions.
     * 
     * @return true if this dialog is currently in the "add dimensions" state.
     */
    public boolean isAddDimensions() {
        return addDimensionsBox.isSelected();
    }

    /**
     * Open this dialog box.
     */
    public void open() {
        // With no mode given the dialog opens in 'B' mode, which forces the "add dimensions" state
        // on.
        open('B');
    }

    /**
     * Open this dialog box.
     * 
     * @param markupMode the current markup mode (markup or entity edit)
     */
    public void open(char markupMode) {
        super.open();
        setMarkupMode(markupMode);

        // Outside 'E' mode the box is forced on and the entity class and 'B' action mode are
        // installed, so each open starts a fresh dimension entry.
        if (markupMode != 'E') {
            /*
             * Force to be in "add Dims" mode. Use B-mode to do multiple add dims in a row
             */
            addDimensionsBox.setSelected(true);
            updateMarkupState(true);
        }
        // Snap options are refreshed only after the mode is settled, since the point filter may
        // have just been created by updateMarkupState.
        updateSnapOptions();

        // Register this dialog as the dimension settings provider of the markup bean
        getFrame().getMarkupBean().setDimensionSettings(this);
    }

    /**
     * {@inheritDoc}
     */
    public void setMarkupMode(char markupMode) {
        // In 'E' mode the box is cleared and disabled so it cannot be turned back on, and
        // measuring is switched on through setAddDimensions.
        if (markupMode == 'E') {
            addDimensionsBox.setSelected(false);
            if (addDimensionsBox.isEnabled()) {
                addDimensionsBox.setEnabled(false);
            }
            setAddDimensions(false);
        } else {
            if (!addDimensionsBox.isEnabled()) {
                addDimensionsBox.setEnabled(true);
            }

            // In 'C' mode an active "add dimensions" state is turned off without touching the
            // entity class.
            if (markupMode == 'C' && isAddDimensions()) {
                addDimensionsBox.setSelected(false);
                updateMarkupState(false);
            }
        }
    }

    /**
     * Clear and reset the dialog to its initial state.
     */
    public void reset() {
        super.setMeasureEnabled(false);
    }

    /**
     * Shut down the dialog.
     */
    public void close() {
        close(false);
    }

    /**
     * Closes the Dimension Dialog Box.
     * 
     * @param clear if true, a pending entity creation in markup mode is aborted.
     */
    public void close(boolean clear) {
        super.close();

        // The filter is unhooked from its snap tool and listener before being dropped; the next
        // updateMarkupState builds and installs a new one.
        if (pointFilter != null) {
            pointFilter.setSnapTool((SnapTool) null);
            pointFilter.setListener((MarkupDialogListener) null);
            pointFilter = null;
        }
        setMeasureMode(false);
        markupSettings.setDialogActive(false);
        // A pending entity is aborted only when asked and only while the markup bean is still in
        // 'B' mode.
        if (clear && getFrame().getMarkupBean().getActionMode() == 'B') {
            getFrame().getMarkupBean().entityCreationAborted();
        }
    }

    /**
     * Draw overlay graphics for the dimension entity.
     */
    public void draw() {
        // In "add dimensions" mode the markup bean draws the entity, so the measurement overlay is
        // not drawn.
        if (!isAddDimensions()) {
            super.draw();
        }
    }

    /**
     * {@inheritDoc}
     */
    protected boolean isPointEntryAllowed() {
        return true;
    }

    /**
     * If the "Add Dimension" checkbox is changed, set the entity class accordingly.
     * 
     * @param e the action event.
     */
    protected void handleAction(ActionEvent e) {
        if (e.getSource() == addDimensionsBox) {
            updateMarkupState(true);
        } else {
            super.handleAction(e);
        }
    }

    /**
     * Get the current dimension unit as an enumerated value.
     * 
     * @return the current dimension unit specified.
     */
    public int getDimensionUnits() {
        // Unit index 1 is passed to getCurrentUnit as it stands.
        return getCurrentUnit((short) 1);
    }

    /**
     * Install the point filter and update the markup state.
     * 
     * @param updateEntityClass if true the entity class is updated.
     */
    private void updateMarkupState(boolean updateEntityClass) {
        // Measuring is disabled first, so a half-entered measurement does not carry over into the
        // new state.
        setMeasureEnabled(false);

        if (pointFilter == null) {

            pointFilter = new DimensionPointFilter(getFrame().getMarkupBean());
            pointFilter.setSnapTool(getSnapTool());
            pointFilter.setListener(this);
            getFrame().getMarkupBean().setMousePointFilter(pointFilter);
        } else if (getFrame().getMarkupBean().getMousePointFilter() != pointFilter) {
            getFrame().getMarkupBean().setMousePointFilter(pointFilter);
        }

        if (addDimensionsBox.isSelected()) {
            setMeasureMode(false);
            if (updateEntityClass) {
                getFrame().getMarkupBean().setMarkupEntityClass(markupSettings.getEntityClass());
                getFrame().getMarkupBean().setActionMode('B');
            }
        } else {
            // A 'B'-mode creation is aborted only when the entity class is also being updated,
            // that is on a user toggle or on open.
            if (getFrame().getMarkupBean().getActionMode() == 'B'
                    && updateEntityClass) {
                getFrame().getMarkupBean().entityCreationAborted();
            }
            setMeasureMode(true);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void windowClosing(WindowEvent e) {
        // Closing the window aborts a pending entity only while dimensions are being added.
        close(isAddDimensions());
    }

    /**
     * {@inheritDoc}
     */
    protected void setMeasureEnabled(boolean enabled) {
        super.setMeasureEnabled(enabled);
    }

    /**
     * Handle button clicks.
     */
    protected void handleButton(int id) {
        switch (id) {
        case 0:
            // Button 0 ends the point entry under way; any failure in the mouse tool is ignored on
            // purpose.
            setMeasureEnabled(false);
            try {
                if (isAddDimensions() && pointFilter != null) {
                    pointFilter.getMouseTool().endPoint(null);
                }
            } catch (Exception ex) {
            }
            break;

        case 1:
            // Button 1 closes, aborting a pending entity only in "add dimensions" mode.
            close(isAddDimensions());
            break;

        case 2:
            getOwnerWindow().showHelp();
            break;

        default:
            super.handleButton(id);
            break;
        }
    }
}
