/*
 * Asks the user whether an action applies to the current schematic page or to the whole design.
 * Two radio buttons share one button group, with the current page selected at first. The buttons
 * are created in the constructor and placed into a titled panel when buildDialog runs. The choice
 * is stored only when button 0 ends the dialog, and any other button ends it with a false result.
 */
package com.melsanor.ecadaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.vueframe.VueFrame;

import java.awt.Component;
import java.awt.event.ActionListener;

/**
 * This dialog lets user choose between current page or whole design.
 *
 */
public class ScopeDialog extends VueBasicDialog implements ActionListener {

    private static final String DEFINING_SCOPE_KEY = "DEFINING_SCOPE";
    private static final String SCOPE_LABEL_KEY = "SCOPE";
    private static final String CURRENT_PAGE_KEY = "CURR_SCH_PAGE";
    private static final String ENTIRE_DESIGN_KEY = "ENTIRE_SCH_DESIGN";
    /**
     * Defaults to true and changes only in buttonAction, so a cancelled dialog keeps its previous
     * value.
     */
    protected boolean currentPageScope;
    protected CRadioButton currentPageButton;
    protected CRadioButton entireDesignButton;

    /**
     * Constructor
     *
     * @param _frame parent frame
     */
    public ScopeDialog(VueFrame _frame) {
        super(_frame, DEFINING_SCOPE_KEY);
        currentPageScope = true;
        initButtons();

    }

    /**
     * Initialize the buttons
     */
    private void initButtons() {
        CButtonGroup group = GUIFactory.createButtonGroup();
        currentPageButton = addRadioButton(CURRENT_PAGE_KEY, group, this);
        currentPageButton.setSelected(true);
        entireDesignButton = addRadioButton(ENTIRE_DESIGN_KEY, group, this);
    }

    /**
     * Create the dialog
     */
    protected void buildDialog() {
        super.buildDialog();

        CPanel bpanel = GUIFactory.createPanel(new StackLayout(1, 0, 10, 10));
        // Scope label.
        bpanel.setBorder(GUIFactory.createTitledBorder(" " + getBundleString(SCOPE_LABEL_KEY) + " "));
        bpanel.add((Component) currentPageButton);
        bpanel.add((Component) entireDesignButton);
        addCenterComponent(bpanel);
        dialogAction(null);
    }

    /**
     * Entire design scope
     *
     * @param value boolean
     */
    public void setEntireDesignScope(boolean value) {
        // Only changes the button state; currentPageScope is read from the buttons when button 0
        // is pressed.
        entireDesignButton.setSelected(value);
    }

    /**
     * Returns true if it has the current page scope.
     *
     * @return boolean
     */
    public boolean isCurrentPageScope() {
        return currentPageScope;
    }

    /**
     * Handle the user's button choice
     *
     * @param button int
     */
    protected void buttonAction(int button) {

        switch (button) {
            // Button 0 confirms the dialog.
            case 0:
                setResult(true);
                // The scope is true exactly when the current-page button is selected, so choosing
                // the entire design stores false.
                currentPageScope = currentPageButton.isSelected();
                break;

            // Any other button gives a false result and keeps the stored scope.
            default:
                setResult(false);
                break;
        }
        // The dialog closes for every button.
        close();
    }
}
