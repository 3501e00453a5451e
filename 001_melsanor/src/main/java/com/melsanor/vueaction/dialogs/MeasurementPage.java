package com.melsanor.vueaction.dialogs;

import com.melsanor.common.Configuration;
import com.melsanor.common.SMConfiguration;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Units;
import com.melsanor.vueaction.MeasureAction;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;

/**
 * Property page for measurement settings.
 *
 */
public class MeasurementPage extends AbstractConfigPage {
    /** Whether page is read-only or not */
    private boolean readOnly = false;

    /** Digits combobox */
    private CComboBox digitsComboBox;

    /** length combobox */
    private CComboBox lengthUnitComboBox;

    /** File Unit combobox */
    private CComboBox fileUnitComboBox;

    /** Configuration */
    private Configuration configuration;

    /** Holds the resulting panel. */
    private Component page = null;

    /**
     * Units to appear in file unit combo box.
     */
    private static final int fileUnitCodes[] = {
        1, 9, 10, 11, 2, 5, 7, 8, 14, 12, 15
    };

    /**
     * The digits combo lists 1 to 18; an item's index is the digit count minus one.
     */
    private static final int maxDigits = 18;

    /**
     * Creates a <code>MeasurementPage</code> instance.
     * @param dlg the owning dialog
     */
    public MeasurementPage(VueBasicDialog dlg) {
        super(dlg);
        initControls();
    }

    /**
     * Creates the combo boxes and fills them with their choices.
     */
    protected void initControls() {

        digitsComboBox = GUIFactory.createComboBox();
        // The increment inside the test runs the body with i = 1 through 18, so index 0 holds "1"
        // and index 17 holds "18".
        for (int i = 0; i++ < maxDigits; ) {
            digitsComboBox.addItem(new Integer(i).toString());
        }

        lengthUnitComboBox = GUIFactory.createComboBox();
        // Items follow the order of MeasureAction.lengthUnits, so a selected index maps straight
        // back into that array.
        for (int i = 0; i < MeasureAction.lengthUnits.length; i++) {
            lengthUnitComboBox.addItem(
                Units.getUnitString(1, MeasureAction.lengthUnits[i]));
        }

        fileUnitComboBox = GUIFactory.createComboBox();
        // Items follow the order of fileUnitCodes.
        for (int i = 0; i < fileUnitCodes.length; i++) {
            fileUnitComboBox.addItem(
                    Units.getUnitString(1, fileUnitCodes[i]));
        }
    }

    /**
     * Gets the panel containing the property page controls.
     * @return a panel containing the contents of this property page
     */
    public Component getPage() {
        if (page != null) {
            return page;
        }

        FormLayout layout = new FormLayout(
            "pref, 10dlu, pref", 
            "pref, 5dlu, pref, 5dlu, pref, 5dlu, pref, 5dlu, pref, 5dlu, pref");
        PanelBuilder builder = new PanelBuilder(layout);
        builder.setDefaultDialogBorder();

        CellConstraints cc = new CellConstraints();
        builder.addLabel(getString("DECIMAL_DIGITS"), cc.xy(1,1));
        builder.add((Component) digitsComboBox, cc.xy(3,1));
        builder.addLabel(getString("DEF_FILE_UNITS"), cc.xy(1,3));
        builder.add((Component) fileUnitComboBox, cc.xy(3,3));
        builder.addLabel(getString("DEF_MEAS_UNITS"), cc.xy(1,5));
        builder.add((Component) lengthUnitComboBox, cc.xy(3,5));

        page = builder.getPanel();

        return page;
    }

    /**
     * Returns the title for this page to be displayed in the navigation panel.
     * @return the title of this page.
     */
    public String getTitle() {
        return getString("GENERAL-MEASUREMENT");
    }

    /**
     * Returns the internal name for this page.
     * 
     * @return the internal name of this page.
     */
    public String getName() {
        return getString("MEASURE");
    }

    /**
     * Sets the <code>Configuration</code> for this configuration panel.
     * @param cfg the <code>Configuration</code> that provides this
     * dialog with its settings.
     */
    public void setConfiguration(Configuration cfg) {
        configuration = cfg;
        // General preferences
        SMConfiguration smConfiguration = configuration.getSMConfiguration();
        // A digit count of 3 selects index 2. A count outside 1 to 18 has no matching item.
        digitsComboBox.setSelectedIndex(smConfiguration.getDigitNumber() - 1);

        int lengthUnit = configuration.getDefaultLengthUnit();
        int fileUnit = configuration.getDefaultFileUnit();
        // A unit with no match leaves the previous selection in place. If a unit appears twice,
        // the last match wins.
        for (int i = 0; i < MeasureAction.lengthUnits.length; i++) {
            if (MeasureAction.lengthUnits[i] == lengthUnit) {
                lengthUnitComboBox.setSelectedIndex(i);
            }
        }
        for (int i = 0; i < fileUnitCodes.length; i++) {
            if (fileUnitCodes[i] == fileUnit) {
                fileUnitComboBox.setSelectedIndex(i);
            }
        }
    }

    /**
     * Updates all changes that may have occured on the page.
     * This should be called only from the containing dialog after
     * the user clicks the Apply or OK button.
     */
    public void updateProperties() {
        // Record general changes to configuration
        SMConfiguration smConfiguration = configuration.getSMConfiguration();
        // Reverses the index mapping: index 2 stores 3 digits.
        smConfiguration.setDigitNumber(digitsComboBox.getSelectedIndex() + 1);

        // Expects an item to be selected; an index of -1 would fall outside the array.
        int lengthUnitIndex = lengthUnitComboBox.getSelectedIndex();
        configuration.setDefaultLengthUnit(
            MeasureAction.lengthUnits[lengthUnitIndex]);

        int fileUnitIndex = fileUnitComboBox.getSelectedIndex();
        configuration.setDefaultFileUnit(
            fileUnitCodes[fileUnitIndex]);
    }

    /**
     * Sets the page to be read-only or not.  When read-only, the page
     * sets all components to be disabled so that their values can be read
     * but not modified.
     */
    public void setReadOnly(boolean b) {
        // Only disables. Passing false stores the flag but leaves the combo boxes as they are.
        readOnly = b;

        // General prefs
        if (readOnly) {
            lengthUnitComboBox.setEnabled(false);
            fileUnitComboBox.setEnabled(false);
            digitsComboBox.setEnabled(false);
        }
    }
}
