package com.melsanor.smaction.dialogs;

import com.melsanor.core.Constants;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.gui.border.CTitledBorder;
import com.melsanor.smaction.dialogs.units.AngleUnits;
import com.melsanor.smaction.dialogs.units.UnitComboController;
import com.melsanor.smaction.dialogs.units.event.UnitBroadcaster;
import com.melsanor.smaction.profiles.MeasuresProfile;
import com.melsanor.smaction.profiles.SMProfile;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.util.Units;
import com.melsanor.util.Util;
import com.melsanor.vueframe.VueFrame;

import java.awt.Component;
import java.awt.Container;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.ParseException;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * This dialog is for mass measure specific options.
 * 
 */
public class SMVueMassOptionsDialog extends SMVueUnitDialog implements ItemListener {

    // Control result - used to update the controller.
    public static final byte CHANGE_UNITS = 0x01; // dialog exits with changed
                                                  // units
    public static final byte CHANGE_ORIGIN = 0x02; // dialog exits with changed
                                                   // origin
    public static final byte CHANGE_DENSITY = 0x04; // dialog exits with changed
                                                    // density

    private static final int MAX_ROW_COUNT = 6;


    // defines whether the units is read/only true/false
    boolean readOnly = false;

    // unit controllers
    private UnitComboController densityLengthUnit;
    private UnitComboController densityMassUnit;
    private UnitComboController displayLengthUnit;
    private UnitComboController displayMassUnit;

    // Control variables
    private CTextField densityField;
    private CButton okButton;
    private CButton cancelButton;
    private CButton helpButton;
    private CRadioButton densityByDefaultRadio;
    private CRadioButton densityForAllRadio;

    private CRadioButton originRadio;
    private CRadioButton centerGravityRadio;

    private CButtonGroup densityGroup;
    private CButtonGroup tensorGroup;

    private CLabel massLabel;
    private CLabel lengthLabel;
    private CLabel displayMassLabel;
    private CLabel displayLengthLabel;

    private CComboBox displayLengthCombo;
    private CComboBox densityLengthCombo;
    private CComboBox displayMassCombo;
    private CComboBox densityMassCombo;

    // indicates the type of data to change
    private byte result = 0;

    private boolean saveValid = false;

    /**
     * Construct an empty dialog. <p/> The parent frame may be null but it is
     * recommended that a valid parent be specified.
     * 
     * @param f
     *            the parent frame for this dialog.
     */
    public SMVueMassOptionsDialog(VueFrame f) {
        // Delegates with the default unit list and read-only off, so every control is created
        // enabled.
        this(f, AngleUnits.DEFAULT_UNITS);
        setResizable(true);
    }

    /**
     * @param f
     *            the parent frame for this dialog.
     * @param U
     *            units list
     */
    public SMVueMassOptionsDialog(VueFrame f, int U[][]) {
        // The U argument is ignored: the default unit list is passed on instead, and the dialog is
        // never read-only.
        this(f, AngleUnits.DEFAULT_UNITS, false);
        setResizable(true);

    }

    /**
     * Construct an empty dialog. <p/> The parent frame may be null but it is
     * recommended that a valid parent be specified.
     * 
     * @param f
     *            the parent frame for this dialog.
     * @param IsReadOnly
     *            defines whether the units should be read-only or not
     */

    public SMVueMassOptionsDialog(VueFrame f, boolean IsReadOnly) {
        // Uses the default unit list; only the read-only flag is taken from the caller.
        this(f, AngleUnits.DEFAULT_UNITS, IsReadOnly);
        setResizable(true);
    }
    public SMVueMassOptionsDialog(VueFrame f, int U[][], boolean IsReadOnly) {
        // The superclass constructor runs before this constructor's body, so any controls or
        // layout it builds come before createControls and readConfiguration here.
        super(f, "OPTIONS", U);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // Controls must exist before readConfiguration, because transferProfile writes the profile
        // values into these fields.
        createControls(IsReadOnly);
        readConfiguration();
        setResizable(true);
        // This field is set only after the controls are created and configured, so code that reads
        // it from inside those steps still sees false.
        readOnly = IsReadOnly;
    }

    /**
     * Initialize the local variables.
     */
    protected void initControls() {
        // This path always builds editable controls; the read-only state comes only from the
        // four-argument constructor.
        createControls(false);
    }

    /**
     * Initialize the local variables.
     * 
     * @param IsReadOnly
     *            defines whether the units should be read-only or not
     */
    protected void createControls(boolean IsReadOnly) {
        // Create radio buttons
        densityGroup = GUIFactory.createButtonGroup();
        tensorGroup = GUIFactory.createButtonGroup();

        densityByDefaultRadio = GUIFactory.createRadioButton();
        densityByDefaultRadio.setText(Resources.getText(getBundleString("USE_DENSITY_BY_DEFAULT")));
        densityByDefaultRadio.setActionCommand(Resources
                .getText(getBundleString("USE_DENSITY_BY_DEFAULT")));
        densityByDefaultRadio.setEnabled(!IsReadOnly);
        densityGroup.add(densityByDefaultRadio);

        densityForAllRadio = GUIFactory.createRadioButton();
        densityForAllRadio.setText(Resources.getText(getBundleString("USE_DENSITY_FOR_ALL")));
        densityForAllRadio.setActionCommand(Resources.getText(getBundleString("USE_DENSITY_FOR_ALL")));
        densityForAllRadio.setEnabled(!IsReadOnly);
        densityGroup.add(densityForAllRadio);

        // Create text field.
        densityField = GUIFactory.createTextField();
        densityField.setEnabled(!IsReadOnly);

        // Create labels
        massLabel = createLabel("MASS");
        lengthLabel = createLabel("LENGTH");

        // Create unit combo boxes.
        int[] l = Units.getList(AngleUnits.DEFAULT_UNITS, 2);
        densityLengthCombo = GUIFactory.createComboBox();
        densityLengthCombo.setEnabled(!IsReadOnly);
        // Density combos get their own broadcaster, so choosing a density unit does not reach
        // listeners of the shared dialog broadcaster.
        densityLengthUnit = new UnitComboController(densityLengthCombo, 2, l, new UnitBroadcaster());

        // Create unit combo boxes.
        int[] l1 = Units.getList(AngleUnits.DEFAULT_UNITS, 1);
        densityMassCombo = GUIFactory.createComboBox();
        densityMassCombo.setEnabled(!IsReadOnly);
        densityMassUnit = new UnitComboController(densityMassCombo, 1, l1, new UnitBroadcaster());

        displayMassLabel = createLabel("MASS");
        displayLengthLabel = createLabel("LENGTH");

        int[] l2 = Units.getList(AngleUnits.DEFAULT_UNITS, 2);

        displayLengthCombo = GUIFactory.createComboBox();
        
        displayLengthCombo.setMaximumRowCount(MAX_ROW_COUNT);
      
        displayLengthCombo.setEnabled(!IsReadOnly);
      
        // Display combos share the dialog's broadcaster, so a change here is broadcast to other
        // unit listeners.
        displayLengthUnit = new UnitComboController(displayLengthCombo, 2, l2,
                getUnitBroadCaster());

        /* display mass unit */
        int [] l3=Constants.LENGTHUNITS_LIST;

        displayMassCombo = GUIFactory.createComboBox();
        
        displayMassCombo.setMaximumRowCount(MAX_ROW_COUNT);
     
        displayMassCombo.setEnabled(!IsReadOnly);

        // Set display mass current units.
        displayMassUnit = new UnitComboController(displayMassCombo, 1, l3, getUnitBroadCaster(),
                getModelUnit());
        // Restores the last display mass unit from the Options/MEASUREMENTUNITS profile entry,
        // with 1 when it is absent. This runs before the item listener is attached, so the restore
        // is not written back straight away.
        displayMassUnit.setSelectedUnit(getBean().getProfile().getInteger("Options", "MEASUREMENTUNITS",
                1));

        // add a item listener to detect if a units been change it a memory
        // we change memory only when somethinck change
        displayMassCombo.addItemListener(this);

        // Create radio buttons
        originRadio = GUIFactory.createRadioButton();
        originRadio.setText(Resources.getText(getBundleString("OUTPUT_ORIGINE")));
        originRadio.setActionCommand(Resources.getText(getBundleString("OUTPUT_ORIGINE")));
        originRadio.setEnabled(!IsReadOnly);
        tensorGroup.add(originRadio);

        centerGravityRadio = GUIFactory.createRadioButton();
        centerGravityRadio.setText(Resources.getText(getBundleString("CENTER_GRAVITY")));
        centerGravityRadio.setActionCommand(Resources
                .getText(getBundleString("CENTER_GRAVITY")));
        centerGravityRadio.setEnabled(!IsReadOnly);
        tensorGroup.add(centerGravityRadio);
    }

    /**
     * Builds this dialog, called automatically when this dialog is created.
     */
    protected void buildDialog() {

        super.buildDialog();

        CPanel vpanel = GUIFactory.createPanel(new StackLayout(1));
        vpanel.add(createDensityPanel());
        vpanel.add(createDisplayPanel());
        vpanel.add(createTensorPanel());

        addCenterComponent(vpanel);

        addButton(true, "HELP");
        
        applyLayout();

        // the OK button is disabled in read-only mode
        if(readOnly){
            CButton oKButton = getButtons()[0];
            oKButton.setEnabled(false);
        }
    }

    protected CPanel createDensityPanel() {
        CPanel vpanel = GUIFactory.createPanel(new StackLayout(1));
        vpanel.setBorder(GUIFactory.createTitledBorder(getBundleString("DENSITY")));

        CPanel vpanel1 = GUIFactory.createPanel(new StackLayout(2));
        vpanel1.setBorder(null);

        densityField.setColumns(6);
        // The dialog listens for its own radio actions. Registering happens here, in the panel
        // builder, so it happens once per build.
        densityByDefaultRadio.addActionListener(this);
        densityForAllRadio.addActionListener(this);
        CPanel hpanel5 = GUIFactory.createPanel(new StackLayout(1, 9, 0, 0));
        // Extra bottom inset so the density field lines up with the units panel beside it.
        hpanel5.setBorder(GUIFactory.createEmptyBorder(new Insets(5, 5, 15, 5)));
        hpanel5.add(densityField);

        vpanel1.add(hpanel5);
        vpanel1.add(createUnitsPanel());

        vpanel.add(vpanel1);
        vpanel.add(densityByDefaultRadio);
        vpanel.add(densityForAllRadio);

        return vpanel;
    }

    protected CPanel createUnitsPanel() {
        CPanel vpanel = GUIFactory.createPanel(new StackLayout(2));
        vpanel.setBorder(GUIFactory.createTitledBorder(getBundleString("UNITS")));

        vpanel.add(massLabel);
        vpanel.add(lengthLabel);
        vpanel.add(densityLengthCombo);
        vpanel.add(densityMassCombo);

        return vpanel;
    }

    protected CPanel createDisplayPanel() {
        CPanel vpanel = GUIFactory.createPanel(new StackLayout(2));
        vpanel.setBorder(GUIFactory.createTitledBorder(getBundleString("DISPLAY_UNITS")));

        vpanel.add(displayMassLabel);
        vpanel.add(displayLengthLabel);
        vpanel.add(displayLengthCombo);
        vpanel.add(displayMassCombo);

        return vpanel;
    }

    protected CPanel createTensorPanel() {
        CPanel vpanel1 = GUIFactory.createPanel(new StackLayout(1));
        vpanel1.setBorder(GUIFactory.createTitledBorder(getBundleString("COMPUTE_TENSOR")));

        originRadio.addActionListener(this);
        centerGravityRadio.addActionListener(this);
        vpanel1.add(originRadio);
        vpanel1.add(centerGravityRadio);

        return vpanel1;
    }

    protected SMProfile createProfile() {
        return new MeasuresProfile();
    }

    /**
     * Transfer the data between the profile and controls.
     * 
     * @param profile
     *            the profile to transfer.
     * @param saveAndValidate
     *            if true then save and validate the data otherwise read the
     *            data
     */
    protected boolean transferProfile(SMProfile profile, boolean saveAndValidate)
            throws NumberFormatException {
        // Subclass fields are transferred only if the superclass transfer succeeded. A profile
        // that is not a MeasuresProfile returns false.
        if ((profile instanceof MeasuresProfile) && super.transferProfile(profile, saveAndValidate)) {

            MeasuresProfile p = (MeasuresProfile) profile;
            if (saveAndValidate) {
                // save new density value
                try {
                    // Density is saved with its sign taken from the radio choice, as the read
                    // branch shows: positive means the density is used by default, negative means
                    // it is applied to all.
                    p.setDensity(Util.parseDouble(densityField.getText()), densityByDefaultRadio
                            .isSelected());
                } catch (ParseException e) {
                    // A parse failure is only logged here. Density, units and tensor position are
                    // still saved afterwards.
                    Messages.error("Error parsing density value " + densityField.getText(), e);
                }
                // set the density unit
                p.setUnit(4, densityMassUnit.getSelectedUnit());
                // set the density length unit
                p.setUnit(5, densityLengthUnit.getSelectedUnit());

                p.setInertiaTensorPosition(centerGravityRadio.isSelected());
            }
            else {
                // update control data
                densityField.setText(Util.formatDouble(Math.abs(p.getDensity()), 12, 12));
                // A density of exactly 0 selects neither radio.
                densityByDefaultRadio.setSelected(p.getDensity() > 0);
                densityForAllRadio.setSelected(p.getDensity() < 0);

                // set the density unit
                densityMassUnit.setSelectedUnit(p.getUnit(4));
                // set the density length unit
                densityLengthUnit.setSelectedUnit(p.getUnit(5));
                // The two tensor radios are always set as opposites of the same flag.
                originRadio.setSelected(!p.getInertiaTensorPosition());
                centerGravityRadio.setSelected(p.getInertiaTensorPosition());
            }
        }
        else {
            return false;
        }
        return true;
    }

    protected void applyCalibration(double value) {
        // nothing to calibrate in this dialog
    }

    // handle button action and dispose the window if user hit the OK button
    protected void buttonAction(int id) {
        switch (id) {
            case 0: // OK: validate and save data
                // The dialog stays open when validation fails, so the input can be corrected.
                validateAndSave();
               
                if (saveValid) {
                    close();
                }
                break;

            case 2: // HELP
            getFrame().showHelp();
                break;

            default:
                super.buttonAction(id);
                break;
        }
    }

    protected void dialogAction(ActionEvent e) {
        if (e.getSource() == densityField) {
            // Pressing Enter in the density field validates and saves at once, without closing the
            // dialog.
            validateAndSave();
        }
    }

    /**
     * This function returns flags to tell what data changed. It can be
     * CHANGE_UNITS, CHANGE_ORIGIN or CHANGE_DENSITY
     */
    public byte getResult_byte() {
        return result;
    }

    private void validateAndSave() {
        saveValid = false;
        try {
            // A non-positive density is sent to the RuntimeException handler below, which shows
            // the invalid-density warning.
            if (Util.parseDouble(densityField.getText()) <= 0.0) {
                throw new RuntimeException();
            }
            else if (densityMassUnit.getSelectedUnit() == 65535 || densityLengthUnit.getSelectedUnit() == 65535) {
                String report = null;

                String amessage = loadString("JVUE_SHORTNAME", "VueFrame");

                report = getBundleString("DENSITY_UNITS");
                GUIFactory.createOptionPane().showMessageDialog(this, report,
                        amessage, JOptionPane.WARNING_MESSAGE);
                return;

            }
            else {
                SMProfile p = buildProfile();
                // returns the units changed flag
                result = computeChangeFlags((MeasuresProfile) getConfiguration(),
                        (MeasuresProfile) p);
                System.out.println(getConfiguration() + "old config");
                System.out.println(p + "new config");
                // Saving happens only when the profile really differs. The result flags are still
                // updated either way.
                if (!getConfiguration().equals(p)) {
                    System.out.println("saveconfiguration");
                    saveConfiguration();
                }
                saveValid = true;
            }
        }
        catch (java.text.ParseException e) {

            String report = null;

            String amessage = loadString("JVUE_SHORTNAME", "VueFrame");

            report = getBundleString("ENTERNUM");
            GUIFactory.createOptionPane().showMessageDialog(this, report,
                    amessage, JOptionPane.WARNING_MESSAGE);
        }
        catch (RuntimeException e) {

            String report = null;

            String amessage = loadString("JVUE_SHORTNAME", "VueFrame");

            report = getBundleString("INVALID_DENSITY");
            GUIFactory.createOptionPane().showMessageDialog(this, report,
                    amessage, JOptionPane.WARNING_MESSAGE);
        }

    }

    private byte computeChangeFlags(MeasuresProfile oldP, MeasuresProfile newP) {
        int flag = 0;
        // check density value
        int oldDmu = oldP.getUnit(4);
        // Mass unit 16 is resolved to the model unit before comparing. Otherwise 16 and the
        // model's actual unit would count as different.
        if (oldDmu == 16)
            oldDmu = getModelUnit();
        // Density is normalised by the conversion factor for its unit pair before comparing. For
        // example, 2.0 with a factor of 2.0 and 1.0 with a factor of 1.0 both give 1.0, so no
        // change is reported.
        double oldDVal = oldP.getDensity()
                / Units.getConversionFactor(5, new int[] {
                        oldP.getUnit(5), oldDmu });
        
        int newDmu = newP.getUnit(4);
        if (newDmu == 16)
            newDmu = getModelUnit();
        double newDVal = newP.getDensity()
                / Units.getConversionFactor(5, new int[] {
                        newP.getUnit(5), newDmu });
        // Differences up to 1e-12 are treated as unchanged, to absorb floating point noise after
        // conversion.
        boolean densityChanged = Math.abs(oldDVal - newDVal) > 1e-12;

        // The units flag is raised when unit slot 3 changes or the resolved density mass unit
        // changes.
        if (oldP.getUnit(3) == newP.getUnit(3)
                && oldDmu == newDmu)
            flag = 0;
        else
            flag = 1;
        boolean unitsChanged = (flag != 0);

        flag = 0;
        if (oldP.getInertiaTensorPosition() != newP.getInertiaTensorPosition())
            flag = 1;
        boolean inertiaChanged = (flag != 0);

        // Each change sets its own bit, so callers can test CHANGE_UNITS, CHANGE_DENSITY and
        // CHANGE_ORIGIN separately.
        return (byte) ((unitsChanged ? CHANGE_UNITS : 0) | (densityChanged ? CHANGE_DENSITY : 0)
                | (inertiaChanged ? CHANGE_ORIGIN : 0));
    }

    private CPanel createBorderedPanel(Container parent_container, String szBundleKey, int left,
            int top, int right, int bottom) {

        CTitledBorder tb = GUIFactory.createTitledBorder(getBundleString(szBundleKey));
        CPanel panel = GUIFactory.createPanel(null);
        panel.setBorder(tb);
        // The panel has a null layout, so it is positioned only by these bounds. The right and
        // bottom values are passed to setBounds as width and height.
        panel.setBounds(left, top, right, bottom);
        parent_container.add((Component) panel);
        return panel;
    }

    public void itemStateChanged(ItemEvent e) {

        if (e.getSource() == displayMassCombo) {
            // Item events can fire while the combo is being filled, before displayMassUnit is
            // assigned, so this guard skips them.
            if (this.displayMassUnit != null) {
                /* save the current id for this unit */
                getBean().getProfile().addInteger("Options", "MEASUREMENTUNITS",
                        displayMassUnit.getSelectedUnit());

            }
        }
    }
}
