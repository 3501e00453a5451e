/*
 * Lays out a grid settings dialog from four panels: an enable checkbox and X/Y offset fields on
 * the left, dotted/hatched style radio buttons and X/Y spacing fields on the right. buildDialog
 * calls one helper per panel, nests the results in BorderLayout panels and adds the outer panel as
 * the dialog's center component. The controls exist only as local variables inside the helpers.
 */
package com.melsanor.ecadaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.border.CTitledBorder;
import com.melsanor.vueframe.VueFrame;

import java.awt.BorderLayout;
import java.awt.Component;

public class GridSettingsDialog extends VueBasicDialog {

    /**
     * Shared column count, so the offset and spacing fields have the same width.
     */
    private final static int TEXT_FIELD_COLUMNS = 8;

    public GridSettingsDialog(VueFrame frame, String title) {
        super(frame, title, null, true);
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        // Sets an initial size of 300 by 150 for the window.
        setSize(300, 150);
        //closing the frame hides the dialog instead of disposing it
    }

    /**
     * Constructs the user interface components of the dialog.
     */
    protected void buildDialog() {
        super.buildDialog();
        final CPanel enablePanel = buildEnablePanel();
        final CPanel offsetPanel = buildOffsetPanel();
        final CPanel stylePanel = buildStylePanel();
        final CPanel spacingPanel = buildSpacingPanel();
        // Each side stacks two panels, the first in NORTH and the second in SOUTH, so the left
        // column shows enable above offset and the right column shows style above spacing.
        final CPanel leftPanel = GUIFactory.createPanel(new BorderLayout());
        leftPanel.add((Component) enablePanel, BorderLayout.NORTH);
        leftPanel.add((Component) offsetPanel, BorderLayout.SOUTH);
        final CPanel rightPanel = GUIFactory.createPanel(new BorderLayout());
        rightPanel.add((Component) stylePanel, BorderLayout.NORTH);
        rightPanel.add((Component) spacingPanel, BorderLayout.SOUTH);
        // WEST and EAST push the two columns to the outer edges of the center panel, leaving its
        // center region empty.
        final CPanel centerPanel = GUIFactory.createPanel(new BorderLayout());
        centerPanel.add((Component) leftPanel, BorderLayout.WEST);
        centerPanel.add((Component) rightPanel, BorderLayout.EAST);
        addCenterComponent(centerPanel);
    }

    private CPanel buildEnablePanel() {
        final CPanel enablePanel = GUIFactory.createPanel();
        final CCheckBox enableCheckBox = GUIFactory.createCheckBox();
        enableCheckBox.setText(getBundleString("ENABLE_GRID"));
        enablePanel.add((Component) enableCheckBox);
        return enablePanel;
    }

    private CPanel buildOffsetPanel() {
        // Each axis gets its own small panel holding a label followed by a field; X sits at NORTH
        // and Y at SOUTH inside the titled offset panel.
        final CPanel offsetXPanel = GUIFactory.createPanel();
        final CLabel offsetXLabel = GUIFactory.createLabel("X:");
        final CTextField offsetXField = GUIFactory.createTextField();
        offsetXField.setColumns(TEXT_FIELD_COLUMNS);
        offsetXPanel.add((Component) offsetXLabel);
        offsetXPanel.add((Component) offsetXField);
        final CPanel offsetYPanel = GUIFactory.createPanel();
        final CLabel offsetYLabel = GUIFactory.createLabel("Y:");
        final CTextField offsetYField = GUIFactory.createTextField();
        offsetYField.setColumns(TEXT_FIELD_COLUMNS);
        offsetYPanel.add((Component) offsetYLabel);
        offsetYPanel.add((Component) offsetYField);
        final CPanel offsetPanel = GUIFactory.createPanel(new BorderLayout());
        offsetPanel.setBorder(GUIFactory.createTitledBorder(getBundleString("GRID_OFFSET")));
        offsetPanel.add((Component) offsetXPanel, BorderLayout.NORTH);
        offsetPanel.add((Component) offsetYPanel, BorderLayout.SOUTH);
        return offsetPanel;
    }

    private CPanel buildStylePanel() {
        final CRadioButton dotButton = GUIFactory.createRadioButton();
        dotButton.setText(getBundleString("GRID_DOTTED"));
        final CRadioButton hatchedButton = GUIFactory.createRadioButton();
        hatchedButton.setText(getBundleString("GRID_HATCHED"));
        // Adding both radio buttons to one group makes choosing either style deselect the other.
        final CButtonGroup styleButtonGroup = GUIFactory.createButtonGroup();
        styleButtonGroup.add(dotButton);
        styleButtonGroup.add(hatchedButton);

        final CTitledBorder styleBorder = GUIFactory.createTitledBorder(getBundleString("GRID_DOTTED"));
        final CPanel stylePanel = GUIFactory.createPanel(new BorderLayout());
        stylePanel.setBorder(styleBorder);
        stylePanel.add((Component) dotButton, BorderLayout.NORTH);
        stylePanel.add((Component) hatchedButton, BorderLayout.SOUTH);
        return stylePanel;
    }

    private CPanel buildSpacingPanel() {
        // Built the same way as the offset panel, with an X row and a Y row, under the
        // GRID_SPACING title.
        final CPanel spacingXPanel = GUIFactory.createPanel();
        final CLabel spacingXLabel = GUIFactory.createLabel("X:");
        final CTextField spacingXField = GUIFactory.createTextField();
        spacingXField.setColumns(TEXT_FIELD_COLUMNS);
        spacingXPanel.add((Component) spacingXLabel);
        spacingXPanel.add((Component) spacingXField);
        final CPanel spacingYPanel = GUIFactory.createPanel();
        final CLabel spacingYLabel = GUIFactory.createLabel("Y:");
        final CTextField spacingYField = GUIFactory.createTextField();
        spacingYField.setColumns(TEXT_FIELD_COLUMNS);
        spacingYPanel.add((Component) spacingYLabel);
        spacingYPanel.add((Component) spacingYField);
        final CPanel spacingPanel = GUIFactory.createPanel(new BorderLayout());
        spacingPanel.setBorder(GUIFactory.createTitledBorder(getBundleString("GRID_SPACING")));
        spacingPanel.add((Component) spacingXPanel, BorderLayout.NORTH);
        spacingPanel.add((Component) spacingYPanel, BorderLayout.SOUTH);
        return spacingPanel;
    }
}
