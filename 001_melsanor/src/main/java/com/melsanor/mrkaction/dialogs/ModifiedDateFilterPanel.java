package com.melsanor.mrkaction.dialogs;

import com.melsanor.common.MrkFilterProperties;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CChangeListener;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CDateChooser;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.vueaction.dialogs.PropertyPage;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Date;
import java.util.EventObject;

/**
 * This section controls what date range of modified objects is to be shown by the filter.  It validates that the
 * form input is as it should be.
 */
class ModifiedDateFilterPanel extends PropertyPage implements ActionListener {
    private final static int DATE_FIELD_COLUMNS = 11;

    private String title = null;
    private MrkFilterProperties filterProperties = null;

    private CComboBox rangeTypeCombo;
    /**
     * The order of these names fixes the combo indices 0 to 4 used in every switch below and
     * stored in the filter properties. Reordering the names changes what each saved index means.
     * Each entry is replaced in place by its resource string in the constructor.
     */
    private String rangeTypeNames[] = {"ANYTIME", "BEFORE", "AFTER", "DATE_EQUALS", "BETWEEN"};
    /**
     * This is static, so it is shared by all instances. A newly built panel starts on the range
     * type last loaded by setProperties in any instance.
     */
    private static int selectedRangeIndex = 0;

    private CTextField date1Field;
    private CButton date1Button;
    private CLabel andLabel;
    private CTextField date2Field;
    private CButton date2Button;
    private CDateChooser date1Chooser;
    private CDateChooser date2Chooser;

    ModifiedDateFilterPanel(FilterEntitiesDialog dialog, String title) {
        super(dialog);

        this.title = title;
        for (int i = 0; i < rangeTypeNames.length; i++) {
            rangeTypeNames[i] = getString(rangeTypeNames[i]);
        }

        rangeTypeCombo = GUIFactory.createComboBox(rangeTypeNames);
        rangeTypeCombo.addActionListener(this);

        String todayDateStr = MrkFilterProperties.getTodaysDateString();

        date1Field = GUIFactory.createTextField();
        // Both fields start with today's date, so validateProperties can parse them even when they
        // stay disabled.
        date1Field.setText(todayDateStr);
        date1Field.setColumns(DATE_FIELD_COLUMNS);
        // The fields and buttons start disabled, which matches index 0, the anytime range.
        date1Field.setEnabled(false);

        date1Button = GUIFactory.createButton();
        date1Button.setIcon(dialog.loadTabIcon("CALENDAR_BUTTON"));
        date1Button.setPreferredSize(new Dimension(16, 16));
        date1Button.setEnabled(false);

        date1Chooser = GUIFactory.createDateChooser((Component) getPanel());
        date1Chooser.setBorder(GUIFactory.createBevelBorder(0));
        date1Chooser.setChangeListener(new Date1ChangeListener(this));
        date1Button.addMouseListener(new StartDatePopupMouseListener(this));

        date2Field = GUIFactory.createTextField();
        date2Field.setText(todayDateStr);
        date2Field.setColumns(DATE_FIELD_COLUMNS);
        date2Field.setEnabled(false);

        date2Button = GUIFactory.createButton();
        date2Button.setIcon(dialog.loadTabIcon("CALENDAR_BUTTON"));
        date2Button.setPreferredSize(new Dimension(16, 16));
        date2Button.setEnabled(false);

        date2Chooser = GUIFactory.createDateChooser((Component) getPanel());
        date2Chooser.setBorder(GUIFactory.createBevelBorder(0));
        date2Chooser.setChangeListener(new Date2ChangeListener(this));
        date2Button.addMouseListener(new EndDatePopupMouseListener(this));

        CPanel radioPanel = GUIFactory.createPanel(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.insets.top = 16;
        constraints.insets.left = 0;
        constraints.insets.right = 12;
        constraints.insets.bottom = 0;

        setGridPosition(constraints, 0, 0);
        radioPanel.add(rangeTypeCombo, constraints);
        setGridPosition(constraints, 1, 0);
        // Setting the right inset to 0 keeps the calendar button flush against its date field. The
        // inset is restored to 12 afterwards.
        constraints.insets.right = 0;
        radioPanel.add(date1Field, constraints);
        constraints.insets.right = 12;
        setGridPosition(constraints, 2, 0);
        radioPanel.add(date1Button, constraints);

        andLabel = GUIFactory.createLabel(getString("AND"));
        setGridPosition(constraints, 0, 1);
        // The "and" label is anchored to the lower right of column 0, so it sits beside the second
        // date.
        constraints.anchor = GridBagConstraints.SOUTHEAST;
        radioPanel.add(andLabel, constraints);
        constraints.anchor = GridBagConstraints.NORTHWEST;
        setGridPosition(constraints, 1, 1);
        constraints.insets.right = 0;
        radioPanel.add(date2Field, constraints);
        constraints.insets.right = 12;
        setGridPosition(constraints, 2, 1);
        radioPanel.add(date2Button, constraints);

        getPanel().setBorder(GUIFactory.createEmptyBorder(new Insets(20, 20, 20, 20)));

        CLabel headerLabel = GUIFactory.createLabel(getString("MARKUP_FILTER_SHOW_MODIFIED"));
        getPanel().setLayout(new BorderLayout());
        getPanel().add(headerLabel, BorderLayout.NORTH);
        getPanel().add(radioPanel, BorderLayout.CENTER);

        radioPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 0, 150, 0)));
        rangeTypeCombo.setSelectedIndex(selectedRangeIndex);
    }

    private void setGridPosition(GridBagConstraints constraints, int column, int row) {
        constraints.gridx = column;
        constraints.gridy = row;
        constraints.gridwidth = 1;
        constraints.gridheight = 1;
    }

    /**
     * {@inheritDoc}
     *
     * @param  e The source of this event is the rangeTypeCombo combo box
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == rangeTypeCombo) {
            updateFieldEnablement();
        }
    }

    /*
     * Turn off the fields that are not appropriate on for this selection as to what date range is selected.
     * Then turn on the approriate one.
     */
    private void updateFieldEnablement() {
        // Index 0 (anytime) and any unknown index leave both dates disabled.
        boolean enableDate1 = false;
        boolean enableDate2 = false;

        switch (rangeTypeCombo.getSelectedIndex()) {
            // before, after, equal
            case 1:
            case 2:
            case 3:
                enableDate1 = true;
                break;

            // between
            case 4:
                enableDate1 = true;
                enableDate2 = true;
                break;

            default:
                break;
        }

        setDate1Enabled(enableDate1);
        setDate2Enabled(enableDate2);
    }

    private void setDate1Enabled(boolean enabled) {
        date1Field.setEnabled(enabled);
        date1Button.setEnabled(enabled);
    }

    private void setDate2Enabled(boolean enabled) {
        andLabel.setEnabled(enabled);
        date2Field.setEnabled(enabled);
        date2Button.setEnabled(enabled);
    }

    /**
     * Return the title of this property page
     *
     * @return The title of this page displayed on the tab
     */
    public String getTitle() {
        return title;
    }

    /**
     * Set the properties for this page. This allows the user to set the options before displaying the page
     *
     * @param  props The filter properties to show
     */
    public void setProperties(Object props) {
        if (props instanceof MrkFilterProperties) {
            filterProperties = (MrkFilterProperties) props;
            // Any range type outside 1 to 4 is treated as 0. For types 1 to 3 the second field
            // keeps its current text.
            int rangeType = filterProperties.getModifiedRangeTypeToShow();
            switch (rangeType) {
                case 1:
                case 2:
                case 3:
                    setFieldText(date1Field, filterProperties.getModifiedDate1ToShow());
                    break;

                case 4:
                    setFieldText(date1Field, filterProperties.getModifiedDate1ToShow());
                    setFieldText(date2Field, filterProperties.getModifiedDate2ToShow());
                    break;

                default:
                    rangeType = 0;
                    break;
            }

            selectedRangeIndex = rangeType;
            rangeTypeCombo.setSelectedIndex(selectedRangeIndex);
            updateFieldEnablement();
        }
    }

    /*
     * Update the display of field
     */
    private void setFieldText(CTextField field, String text) {
        field.setText(text);
    }

    /**
     * This allows the control to validate the entered properties before the updateProperties() method is called.
     *
     * @return true if input is OK and false if needs to be altered
     */
    public boolean validateProperties() {
        // Both dates are always checked, even when disabled. The second is not checked if the
        // first fails, so at most one error is shown.
        boolean valid = false;

        if (validateDate(date1Field) && validateDate(date2Field)) {
            // only the "between" range needs the two dates in order
            if (rangeTypeCombo.getSelectedIndex() != 4) {
                valid = true;
            } else if (validateDateRange(date1Field, date2Field)) {
                valid = true;
            }
        }

        return valid;
    }

    private boolean validateDate(CTextField edit) {
        boolean valid = true;

        if (!MrkFilterProperties.validDate(edit.getText())) {
            showError(getString("MARKUP_FILTER_INVALID_DATE"), edit);
            valid = false;
        }

        return valid;
    }

    private boolean validateDateRange(CTextField date1Field, CTextField date2Field) {
        boolean valid = true;

        // Runs only after both dates have passed validDate. Equal dates are accepted, because
        // before() is strict.
        Date date1 = MrkFilterProperties.convertStringToDate(date1Field.getText());
        Date date2 = MrkFilterProperties.convertStringToDate(date2Field.getText());
        if (date2.before(date1)) {
            showError(getString("MARKUP_FILTER_INVALID_BETWEEN_DATES"), date2Field);
            valid = false;
        }

        return valid;
    }

    /**
     * Tells all controls on page such that they are to update the passed filter properties with current user choices in
     * the dialog
     */
    public void updateProperties() {
        // Both field texts are stored whatever the range type, so unused dates are saved as well.
        filterProperties.setModifiedDatesToShow(rangeTypeCombo.getSelectedIndex(), date1Field.getText(), date2Field.getText());
    }

    /**
     * This is called when the page is brought to the front.  It allows the user to only update the pieces of the page
     * to reduce redraws, etc.
     */
    public void selectNotify() {
        // pass
    }

    CDateChooser getDate1Chooser() {
        return date1Chooser;
    }

    CTextField getDate1Field() {
        return date1Field;
    }

    CButton getDate1Button() {
        return date1Button;
    }

    CDateChooser getDate2Chooser() {
        return date2Chooser;
    }

    CTextField getDate2Field() {
        return date2Field;
    }

    CButton getDate2Button() {
        return date2Button;
    }

    /**
     * Opens a date chooser under its button at the date of its field (when that is a date).
     */
    private static void popupChooser(CDateChooser chooser, CTextField field, CButton button) {
        if (!button.isEnabled())
            return;
        Date date = MrkFilterProperties.convertStringToDate(field.getText());
        if (date != null)
            chooser.setDate(date);
        chooser.showPopup(button.getBounds().x, button.getBounds().y);
    }

    /** A date picked in the first chooser goes to the first date field. */
    static class Date1ChangeListener implements CChangeListener {
        private final ModifiedDateFilterPanel panel;

        Date1ChangeListener(ModifiedDateFilterPanel panel) {
            this.panel = panel;
        }

        public void stateChanged(EventObject e) {
            panel.getDate1Field().setText(MrkFilterProperties.convertDateToString(panel.getDate1Chooser().getDate()));
        }
    }

    /** A date picked in the second chooser goes to the second date field. */
    static class Date2ChangeListener implements CChangeListener {
        private final ModifiedDateFilterPanel panel;

        Date2ChangeListener(ModifiedDateFilterPanel panel) {
            this.panel = panel;
        }

        public void stateChanged(EventObject e) {
            panel.getDate2Field().setText(MrkFilterProperties.convertDateToString(panel.getDate2Chooser().getDate()));
        }
    }

    /** A click on the first calendar button opens the first chooser. */
    static class StartDatePopupMouseListener extends MouseAdapter {
        private final ModifiedDateFilterPanel panel;

        StartDatePopupMouseListener(ModifiedDateFilterPanel panel) {
            this.panel = panel;
        }

        public void mouseClicked(MouseEvent e) {
            popupChooser(panel.getDate1Chooser(), panel.getDate1Field(), panel.getDate1Button());
        }
    }

    /** A click on the second calendar button opens the second chooser. */
    static class EndDatePopupMouseListener extends MouseAdapter {
        private final ModifiedDateFilterPanel panel;

        EndDatePopupMouseListener(ModifiedDateFilterPanel panel) {
            this.panel = panel;
        }

        public void mouseClicked(MouseEvent e) {
            popupChooser(panel.getDate2Chooser(), panel.getDate2Field(), panel.getDate2Button());
        }
    }
}
