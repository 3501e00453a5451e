/*
 * Dimension-markup dialog for arcs that lets the user choose between a radius and a diameter
 * dimension. The choice is held in dimensionMode, which MarkupCreationTool reads through
 * getDimensionMode() when it sets the display type of an arc markup. The choice is saved in the
 * settings under ARC_ADD_DIMENSION when the dialog is disposed and restored when the panel is
 * built. Activating the dialog resets its MarkupCreationTool, puts the markup bean into 'S' mode
 * and registers the dialog as markup client.
 */
package com.melsanor.mrkaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.GUIFactory;
import com.melsanor.markupbean.Countable;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.vueaction.dialogs.ArcDialog;
import com.melsanor.vueaction.dialogs.MeasureCallback;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;

public class ArcDimensionDialog extends ArcDialog implements Countable {
    private CRadioButton addRadiusButton;
    private CRadioButton addDiameterButton;
    /**
     * 0 means radius and 1 means diameter. MarkupCreationTool passes this value unchanged to the
     * point editor's setDisplayType for arc markups.
     */
    private int dimensionMode = 0;

    public ArcDimensionDialog(VueBasicDialog owner) {
        super(owner);
        // the overridden initialize() does nothing, so the base initialization runs here
        super.initialize();

    }
    protected void initialize() {}
    protected CPanel createPanel() {

        CPanel panel = GUIFactory.createPanel(new BorderLayout());
        panel.setBorder(GUIFactory.createEmptyBorder(new Insets(5, 5, 0, 5)));

        CButtonGroup buttonGroup = GUIFactory.createButtonGroup();
        addRadiusButton = addRadioButton("ECAD_ADDRADIUS", buttonGroup, this);
        addDiameterButton = addRadioButton("ECAD_ADDDIAMETER", buttonGroup, this);
        // The setting uses 1 for radius and 2 for diameter, which differs from dimensionMode's
        // 0/1, and it defaults to 1 when absent. For example, a stored 2 selects the diameter
        // button and sets dimensionMode to 1. Any other stored value falls back to radius.
        int option = getSettings().getInteger(getSettingsSection(), "ARC_ADD_DIMENSION", 1);
        if (option == 1) {
            addRadiusButton.setSelected(true);
            dimensionMode = 0;						
        }
        else if (option == 2) {
            addDiameterButton.setSelected(true);
            dimensionMode = 1;						
        }
        else {
            addRadiusButton.setSelected(true);
            dimensionMode = 0;						
        }

        // Both buttons are disabled for a read-only active markup. This assumes the VueBean has a
        // markup bean with an active markup.
        boolean readOnly = isMarkupReadOnly();
        addDiameterButton.setEnabled(!readOnly);
        addRadiusButton.setEnabled(!readOnly);

        // Added without a constraint, the diameter button goes to the BorderLayout center, while
        // the radius button sits on the west.
        panel.add((Component) addDiameterButton);
        panel.add((Component) addRadiusButton, BorderLayout.WEST);
        return panel;
    }

    private boolean isMarkupReadOnly() {
        return getVueBean().getMarkupBean().getActiveMarkup().isReadOnly();
    }
    protected MeasureCallback createTool() {
        return new MarkupCreationTool(getVueBean());
    }
    /**
     * The mode is updated before the base class handles the event, so any markup type applied
     * afterwards sees the new choice.
     */
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source == addRadiusButton) {
            dimensionMode = 0;
        }
        else if (source == addDiameterButton) {
            dimensionMode = 1;
        }
        super.actionPerformed(e);
    }

    /**
     * If neither button is selected, 0 is stored, and the next createPanel treats 0 as radius.
     */
    public void dispose() {
        setMarkupClient((Object) null);
        int option = addRadiusButton.isSelected() ? 1 : addDiameterButton.isSelected() ? 2 : 0;
        getSettings().addInteger(getSettingsSection(), "ARC_ADD_DIMENSION", option);
        super.dispose();
    }
    public int getDimensionMode() {
        return dimensionMode;
    }
    /**
     * Order matters on activation: the tool is reset first, then the bean mode and client are set,
     * then the tool is made active. The base setActive runs for both true and false.
     */
    public void setActive(boolean active) {
        if (active) {
            getTool().resetState();
            MarkupBean markupBean = getVueBean().getMarkupBean();
            if (markupBean != null) {
                markupBean.setActionMode('S');
                setMarkupClient(this);
            }
            getTool().setActiveState(true);
        }
        super.setActive(active);
    }
}
