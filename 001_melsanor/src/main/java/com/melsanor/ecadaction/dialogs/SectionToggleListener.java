package com.melsanor.ecadaction.dialogs;

import com.melsanor.gui.CIcon;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Expands or collapses a section of the layers dialog when its toggle label is clicked; the
 * label's name is "-" while the section is open and "+" while it is closed.
 */
class SectionToggleListener extends MouseAdapter {

    private final EcadLayersDialog dialog;
    private final CLabel toggleLabel;
    private final CIcon expandIcon;
    private final CIcon collapseIcon;
    private final CPanel panel;

    SectionToggleListener(EcadLayersDialog dialog, CLabel toggleLabel, CIcon expandIcon,
            CIcon collapseIcon, CPanel panel) {
        this.dialog = dialog;
        this.toggleLabel = toggleLabel;
        this.expandIcon = expandIcon;
        this.collapseIcon = collapseIcon;
        this.panel = panel;
    }

    public void mouseClicked(MouseEvent e) {
        // The label name holds the state: "+" means closed, so the click opens; any other name
        // counts as open, so the click closes.
        boolean expand = "+".equals(toggleLabel.getName());
        if (expand) {
            toggleLabel.setIcon(collapseIcon);
            toggleLabel.setName("-");
        } else {
            toggleLabel.setIcon(expandIcon);
            toggleLabel.setName("+");
        }
        // Icon and name are switched before the section changes, so they already match the new
        // state.
        EcadLayersDialog.expandSection(dialog, panel, expand);
    }
}
