/*
 * Shows the mass properties of the selected 3D entities in read-only fields. These are mass,
 * volume, area, center of gravity, principal moments and axes, and the inertia tensor. It can run
 * as its own non-modal dialog or be embedded through getPage. createComponents runs in the
 * constructor and builds every field, and layoutPanels later places those fields into panels. The
 * no-argument computeMassProperties reads units and density from the frame profile, and the
 * Hashtable overload takes them from an options map that getOptions produces and writes them back
 * to the profile. Both fetch a VueMassProperties for the target entities and pass it to the
 * six-argument overload, which fills the fields and records an error bitmask. That bitmask colors
 * failed values red and drives the error report button and dialog.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.gui.border.CTitledBorder;
import com.melsanor.jvue3d.EntityFilter;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueMassProperties;
import com.melsanor.smaction.dialogs.units.AngleUnits;
import com.melsanor.smaction.dialogs.units.UnitComboController;
import com.melsanor.smaction.dialogs.units.UnitField;
import com.melsanor.smaction.dialogs.units.event.UnitChangeEvent;
import com.melsanor.smaction.dialogs.units.event.UnitChangeListener;
import com.melsanor.smaction.profiles.MeasuresProfile;
import com.melsanor.smaction.profiles.SMProfileUnits;
import com.melsanor.util.Messages;
import com.melsanor.util.Units;
import com.melsanor.util.Util;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vueframe.VueFrame;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.WindowConstants;

/**
 * Registers itself with the unit broadcaster in the constructor, so every unit change reaches
 * onUnitChange and the labels and border titles are rebuilt with the new unit suffix.
 */
public class MassPropertiesPage extends SMVueUnitDialog implements
        UnitChangeListener {
    private static final int DEFAULT_SPACING = 10;

    /**
     * Keys of the options Hashtable shared by getOptions and computeMassProperties(Hashtable).
     * Precision, model unit, mass unit, length unit and profile mass unit hold Integer values,
     * density holds a Double, and density use and tensor position hold Boolean values; a value of
     * another type makes the casts in the reader throw.
     */
    public static final Integer KEY_PRECISION = new Integer(1);

    public static final Integer KEY_MODEL_UNIT = new Integer(2);

    public static final Integer KEY_MASS_UNIT = new Integer(3);

    public static final Integer KEY_LENGTH_UNIT = new Integer(4);

    public static final Integer KEY_TENSOR_POSITION = new Integer(5);

    public static final Integer KEY_DENSITY = new Integer(6);

    public static final Integer KEY_PROFILE_MASS_UNIT = new Integer(7);

    public static final Integer KEY_PROFILE_DENSITY_UNIT = new Integer(8);

    public static final Integer KEY_DENSITY_USE = new Integer(9);

    /**
     * When true, setReadOnly disables saving and showMassOptions skips its recompute.
     */
    private boolean readOnly = false;

    private SMVueEntityPropsDialog propsDialog;

    /**
     * Non-null only while showMassOptions runs, so close() can shut a still-open options dialog.
     */
    private SMVueMassOptionsDialog massOptionsDialog = null;

    /**
     * Null means getTargetEntities returns the selected or current entities unfiltered.
     */
    private EntityFilter entityFilter = null;

    /**
     * Foreground for values without errors; createComponents copies it from areaText so
     * setValueColor can restore the normal color after a red error marking.
     */
    private Color valueColor = Color.black;

    /**
     * Error bitmask from the last compute, with 1 for mass, 2 for volume, 4 for area, 8 for center
     * of gravity, 0x10 for the inertia tensor and 0x20 for the axis moments; clear() resets it to
     * 0.
     */
    private int errorFlags = 0;

    private CPanel centerPanel;

    private CPanel momentsPanel;

    private CPanel tensorPanel;

    private CPanel massRowPanel;

    private CPanel buttonPanel;

    private CPanel contentPanel;

    private CLabel massLabel;

    private CLabel volumeLabel;

    private CLabel areaLabel;

    private UnitComboController unitSelector;

    private UnitField massField;

    private UnitField volumeField;

    private UnitField areaField;

    private UnitField centerXField;

    private UnitField centerYField;

    private UnitField centerZField;

    private UnitField i1Field;

    private UnitField i2Field;

    private UnitField i3Field;

    private UnitField ixxField;

    private UnitField iyyField;

    private UnitField izzField;

    private UnitField ixyField;

    private UnitField ixzField;

    private UnitField iyzField;

    private UnitField reserveField1;

    private UnitField reserveField2;

    private UnitField reserveField3;

    private CButton recalculateButton;

    private CButton optionsButton;

    private CButton saveAsButton;

    private CButton errorReportButton;

    private CButton reserveButton;

    private CButton helpButton;

    private CTextField massText;

    private CTextField volumeText;

    private CTextField areaText;

    private CTextField centerXText;

    private CTextField centerYText;

    private CTextField centerZText;

    private CTextField p1Text;

    private CTextField p2Text;

    private CTextField p3Text;

    private CTextField i1Text;

    private CTextField i2Text;

    private CTextField i3Text;

    private CTextField ixxText;

    private CTextField iyyText;

    private CTextField izzText;

    private CTextField ixyText;

    private CTextField ixzText;

    private CTextField iyzText;

    private CLabel centerXLabel;

    private CLabel centerYLabel;

    private CLabel centerZLabel;

    private CLabel p1Label;

    private CLabel p2Label;

    private CLabel p3Label;

    private CLabel i1Label;

    private CLabel i2Label;

    private CLabel i3Label;

    private CLabel ixxLabel;

    private CLabel ixyLabel;

    private CLabel ixzLabel;

    private CLabel iyyLabel;

    private CLabel izzLabel;

    private CLabel iyzLabel;

    /**
     * Set true once a compute attempt finishes, including the failure path, and false by clear(),
     * so isDisplaying reports whether results or an error message are showing.
     */
    private boolean displaying = false;

    /**
     * The page uses the owning properties dialog's frame as its parent and as the source for
     * profile, bean and file-unit lookups in the methods below.
     */
    public MassPropertiesPage(SMVueEntityPropsDialog propsDialog) {
        super(propsDialog.getFrame(), "MEASURE_MASSPROPS", null,
                null,
                true,
                AngleUnits.DEFAULT_UNITS);

        // Disposing on close frees the window instead of hiding it, since the page is not reused
        // once closed.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        this.propsDialog = propsDialog;
        // createComponents must run before layoutPanels, onUnitChange or any compute, because all
        // of them dereference the fields it assigns.
        createComponents();

        getUnitBroadCaster().addListener(this);

        // Non-modal, so the user can keep working in the main frame while the results stay open.
        setModal(false);

    }

    public VueFrame getFrame() {
        return propsDialog.getFrame();
    }

    public void center() {
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Turning read-only off does not re-enable the save button; only the true case changes it.
     */
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        if (this.readOnly) {
            saveAsButton.setEnabled(false);
        }
    }

    /**
     * Standalone-dialog path, which places the same three stacked panels that getPage builds for
     * embedding into the dialog's center area.
     */
    protected void buildDialog() {
        super.buildDialog();

        layoutPanels();

        // layout pages
        CPanel panel = GUIFactory.createPanel(new StackLayout(1));
        panel.add((Component) contentPanel);
        panel.add((Component) momentsPanel);
        panel.add((Component) tensorPanel);

        addCenterComponent(panel);
    }

    /**
     * The second UnitField argument is the unit type code: 2 for mass, 4 for volume, 3 for area, 1
     * for distance and 6 for inertia. These are the same codes that onUnitChange and
     * applyCalibration use. The mass field is built without a model unit, unlike the others.
     */
    protected void createComponents() {
        // create components
        massLabel = createLabel("MASS");
        volumeLabel = createLabel("VOLUME");
        areaLabel = createLabel("AREA");

        massText = GUIFactory.createTextField();
        massField = new UnitField(massText, 2, getIntegralDigitsNumber(),
                getDigitsNumber());
        // Each field listens to the broadcaster itself, so its displayed value follows unit
        // changes without the page converting it.
        getUnitBroadCaster().addListener(massField);
        massField.setSupportedUnits(getSupportedUnits());

        volumeText = GUIFactory.createTextField();
        volumeField = new UnitField(volumeText, 4,
                getIntegralDigitsNumber(), getDigitsNumber(),
                getModelUnit());
        getUnitBroadCaster().addListener(volumeField);
        volumeField.setSupportedUnits(getSupportedUnits());

        areaText = GUIFactory.createTextField();
        areaField = new UnitField(areaText, 3,
                getIntegralDigitsNumber(), getDigitsNumber(),
                getModelUnit());
        getUnitBroadCaster().addListener(areaField);
        areaField.setSupportedUnits(getSupportedUnits());

        centerXLabel = createLabel("XX");
        centerXText = GUIFactory.createTextField();
        centerXField = new UnitField(centerXText, 1,
                getIntegralDigitsNumber(), getDigitsNumber(),
                getModelUnit());
        getUnitBroadCaster().addListener(centerXField);
        centerXField.setSupportedUnits(getSupportedUnits());

        centerYLabel = createLabel("YY");
        centerYText = GUIFactory.createTextField();
        centerYField = new UnitField(centerYText, 1,
                getIntegralDigitsNumber(), getDigitsNumber(),
                getModelUnit());
        getUnitBroadCaster().addListener(centerYField);
        centerYField.setSupportedUnits(getSupportedUnits());

        centerZLabel = createLabel("ZZ");
        centerZText = GUIFactory.createTextField();
        centerZField = new UnitField(centerZText, 1,
                getIntegralDigitsNumber(), getDigitsNumber(),
                getModelUnit());
        getUnitBroadCaster().addListener(centerZField);
        centerZField.setSupportedUnits(getSupportedUnits());

        // The principal axis rows use plain text fields with no UnitField, because they hold
        // formatted direction points written by formatPoint rather than unit-bearing numbers.
        p1Label = createLabel("P1");
        p1Text = GUIFactory.createTextField();

        p2Label = createLabel("P2");
        p2Text = GUIFactory.createTextField();

        p3Label = createLabel("P3");
        p3Text = GUIFactory.createTextField();

        i1Label = createLabel("I1");
        i1Text = GUIFactory.createTextField();
        i1Field = new UnitField(i1Text, 6,
                getIntegralDigitsNumber(), getDigitsNumber(),
                getModelUnit());
        getUnitBroadCaster().addListener(i1Field);
        i1Field.setSupportedUnits(getSupportedUnits());

        i2Label = createLabel("I2");
        i2Text = GUIFactory.createTextField();
        i2Field = new UnitField(i2Text, 6,
                getIntegralDigitsNumber(), getDigitsNumber(),
                getModelUnit());
        getUnitBroadCaster().addListener(i2Field);
        i2Field.setSupportedUnits(getSupportedUnits());

        i3Label = createLabel("I3");
        i3Text = GUIFactory.createTextField();
        i3Field = new UnitField(i3Text, 6,
                getIntegralDigitsNumber(), getDigitsNumber(),
                getModelUnit());
        getUnitBroadCaster().addListener(i3Field);
        i3Field.setSupportedUnits(getSupportedUnits());

        ixxLabel = createLabel("IXX");
        ixxText = GUIFactory.createTextField();
        ixxField = new UnitField(ixxText, 6,
                getIntegralDigitsNumber(), getDigitsNumber(),
                getModelUnit());
        getUnitBroadCaster().addListener(ixxField);
        ixxField.setSupportedUnits(getSupportedUnits());

        iyyLabel = createLabel("IYY");
        iyyText = GUIFactory.createTextField();
        iyyField = new UnitField(iyyText, 6,
                getIntegralDigitsNumber(), getDigitsNumber(),
                getModelUnit());
        getUnitBroadCaster().addListener(iyyField);
        iyyField.setSupportedUnits(getSupportedUnits());

        izzLabel = createLabel("IZZ");
        izzText = GUIFactory.createTextField();
        izzField = new UnitField(izzText, 6,
                getIntegralDigitsNumber(), getDigitsNumber(),
                getModelUnit());
        getUnitBroadCaster().addListener(izzField);
        izzField.setSupportedUnits(getSupportedUnits());

        ixyLabel = createLabel("IXY");
        ixyText = GUIFactory.createTextField();
        ixyField = new UnitField(ixyText, 6,
                getIntegralDigitsNumber(), getDigitsNumber(),
                getModelUnit());
        getUnitBroadCaster().addListener(ixyField);
        ixyField.setSupportedUnits(getSupportedUnits());

        ixzLabel = createLabel("IXZ");
        ixzText = GUIFactory.createTextField();
        ixzField = new UnitField(ixzText, 6,
                getIntegralDigitsNumber(), getDigitsNumber(),
                getModelUnit());
        getUnitBroadCaster().addListener(ixzField);
        ixzField.setSupportedUnits(getSupportedUnits());

        iyzLabel = createLabel("IYZ");
        iyzText = GUIFactory.createTextField();
        iyzField = new UnitField(iyzText, 6,
                getIntegralDigitsNumber(), getDigitsNumber(),
                getModelUnit());
        getUnitBroadCaster().addListener(iyzField);
        iyzField.setSupportedUnits(getSupportedUnits());

        recalculateButton = createButton("RECALCULATE");

        optionsButton = createButton("MASSPROPS_OPTIONS");

        saveAsButton = createButton("SAVE_AS");

        errorReportButton = createButton("ERROR_REPORT_");

        // Stays disabled until applyErrorFlags sees a nonzero error mask.
        errorReportButton.setEnabled(false);

        helpButton = createButton("HELP");

        // set layouts
        massRowPanel = GUIFactory.createPanel(new StackLayout(1, 5, 0, 0));
        centerPanel = GUIFactory.createPanel(new StackLayout(2, 12, 10, 10));
        buttonPanel = GUIFactory
                .createPanel(new StackLayout(1, 5, 5, 5));
        momentsPanel = GUIFactory.createPanel(new StackLayout(4, 3, 5, 5));
        tensorPanel = GUIFactory.createPanel(new StackLayout(6, 3, 5, 5));

        // set borders
        centerPanel.setBorder(GUIFactory.createTitledBorder(getBundleString("CENTER_GRAVITY")));
        momentsPanel.setBorder(GUIFactory.createTitledBorder(getBundleString("AXIS_MOMENTS_INERTIA")));
        tensorPanel.setBorder(GUIFactory.createTitledBorder(getBundleString("INERTIA_TENSOR")));

        contentPanel = GUIFactory.createPanel(new StackLayout(3, 3, 5, 5));

        // Keeps black as the normal value color if the field reports no foreground.
        Color c = areaText.getForeground();
        if (c != null) {
            valueColor = c;
        }
    }

    /**
     * Embedding path. It lays out the same panels as buildDialog, then wraps them in a GridBag
     * cell anchored at the top-left with weights of 1.0 and 10-pixel insets, so extra space
     * collects around the content instead of stretching it.
     */
    public CPanel getPage() {
        layoutPanels();

        // layout pages
        CPanel panel = GUIFactory.createPanel(new StackLayout(1));
        panel.setBorder(null);
        panel.add((Component) contentPanel);
        panel.add((Component) momentsPanel);
        panel.add((Component) tensorPanel);

        CPanel panel2 = GUIFactory.createPanel();
        panel2.setBorder(null);
        panel2.setLayout(new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.FIRST_LINE_START;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;

        gbc.insets = new Insets(10, 10, 10, 10);

        panel2.add((Component) panel, gbc);

        return panel2;
    }

    /**
     * Fills the panels that createComponents created and registers the page as action listener on
     * the buttons, so clicks end up in dialogAction. The content row holds the mass row, the
     * center-of-gravity group and the button column, and the moments and tensor panels are filled
     * separately.
     */
    private void layoutPanels() {
        // build sub-panels
        layoutMassRow(massRowPanel);
        layoutCenterPanel(centerPanel);

        // add action listeners
        recalculateButton.addActionListener(this);
        optionsButton.addActionListener(this);
        saveAsButton.addActionListener(this);
        errorReportButton.addActionListener(this);
        helpButton.addActionListener(this);

        // add buttons to button panel
        buttonPanel.add((Component) optionsButton);
        buttonPanel.add((Component) saveAsButton);
        buttonPanel.add((Component) errorReportButton);

        buttonPanel.setBorder(null);

        contentPanel.setBorder(null);
        contentPanel.add((Component) massRowPanel);
        contentPanel.add((Component) centerPanel);
        contentPanel.add((Component) buttonPanel);

        layoutAxisPanel(momentsPanel);
        layoutTensorPanel(tensorPanel);
    }

    /**
     * Label and value pairs for mass, volume and area; the values are display-only, so they are
     * made non-editable.
     */
    protected void layoutMassRow(CPanel panel) {
        panel.setBorder(null);

        massText.setColumns(10);
        volumeText.setColumns(10);
        areaText.setColumns(10);

        massText.setEditable(false);
        volumeText.setEditable(false);
        areaText.setEditable(false);

        panel.add((Component) massLabel);
        panel.add((Component) massText);
        panel.add((Component) volumeLabel);
        panel.add((Component) volumeText);
        panel.add((Component) areaLabel);
        panel.add((Component) areaText);
    }

    /**
     * Center-of-gravity X, Y and Z label and value pairs, 13 columns wide and read-only.
     */
    protected void layoutCenterPanel(CPanel panel) {
        centerXText.setColumns(13);
        centerYText.setColumns(13);
        centerZText.setColumns(13);

        centerXText.setEditable(false);
        centerYText.setEditable(false);
        centerZText.setEditable(false);

        panel.add((Component) centerXLabel);
        panel.add((Component) centerXText);
        panel.add((Component) centerYLabel);
        panel.add((Component) centerYText);
        panel.add((Component) centerZLabel);
        panel.add((Component) centerZText);
    }

    /**
     * Each row holds four components: axis label, axis direction text (25 columns, wide enough for
     * a formatted point), moment label and moment value. There are three rows, one for each
     * principal axis.
     */
    protected void layoutAxisPanel(CPanel panel) {
        p1Text.setColumns(25);
        p2Text.setColumns(25);
        p3Text.setColumns(25);

        i1Text.setColumns(10);
        i2Text.setColumns(10);
        i3Text.setColumns(10);

        panel.add((Component) p1Label);
        panel.add((Component) p1Text);
        panel.add((Component) i1Label);
        panel.add((Component) i1Text);

        panel.add((Component) p2Label);
        panel.add((Component) p2Text);
        panel.add((Component) i2Label);
        panel.add((Component) i2Text);

        panel.add((Component) p3Label);
        panel.add((Component) p3Text);
        panel.add((Component) i3Label);
        panel.add((Component) i3Text);

        p1Text.setEditable(false);
        p2Text.setEditable(false);
        p3Text.setEditable(false);
        i1Text.setEditable(false);
        i2Text.setEditable(false);
        i3Text.setEditable(false);
    }

    /**
     * The first row holds the diagonal terms Ixx, Iyy and Izz, and the second row holds the
     * off-diagonal terms Ixy, Ixz and Iyz.
     */
    protected void layoutTensorPanel(CPanel panel) {
        ixxText.setColumns(10);
        iyyText.setColumns(10);
        izzText.setColumns(10);
        ixyText.setColumns(10);
        ixzText.setColumns(10);
        iyzText.setColumns(10);

        panel.add((Component) ixxLabel);
        panel.add((Component) ixxText);
        panel.add((Component) iyyLabel);
        panel.add((Component) iyyText);
        panel.add((Component) izzLabel);
        panel.add((Component) izzText);

        panel.add((Component) ixyLabel);
        panel.add((Component) ixyText);
        panel.add((Component) ixzLabel);
        panel.add((Component) ixzText);
        panel.add((Component) iyzLabel);
        panel.add((Component) iyzText);

        ixxText.setEditable(false);
        iyyText.setEditable(false);
        izzText.setEditable(false);
        ixyText.setEditable(false);
        ixzText.setEditable(false);
        iyzText.setEditable(false);
    }

    /**
     * Every action code goes to the superclass; the page adds no handling of its own here.
     */
    protected void buttonAction(int action) {
        switch (action) {
        default:
            super.buttonAction(action);
        }
    }

    /**
     * Dispatches on the event source's identity; events from other sources, including the help
     * button, get no handling in this method.
     */
    protected void dialogAction(ActionEvent ae) {
        Object source = ae.getSource();

        if (source == recalculateButton) {
            computeMassProperties();
        } else if (source == optionsButton) {
            showMassOptions();
        } else if (source == saveAsButton) {
            saveToFile();
        } else if (source == errorReportButton) {
            showErrorDialog();
        }
    }

    /**
     * Closes the dialog. If mass options dialog active, close it first.
     */
    public void close() {
        // The options dialog is closed before the page itself, so it does not outlive its owner.
        if (massOptionsDialog != null && massOptionsDialog.isShowing()) {
            massOptionsDialog.close();
        }
        super.close();
    }

    /**
     * Updates the display for unit changes.
     * 
     * @param e
     *            the unit change event
     */
    public void onUnitChange(UnitChangeEvent e) {
        // update field labels
        massLabel.setText(getBundleString("MASS")
                + formatUnitSuffix(2));
        volumeLabel.setText(getBundleString("VOLUME")
                + formatUnitSuffix(4));
        areaLabel.setText(getBundleString("AREA")
                + formatUnitSuffix(3));

        // update panels' border titles
        String title = getBundleString("CENTER_GRAVITY")
                + formatUnitSuffix(1);
        centerPanel.setBorder(GUIFactory.createTitledBorder(title));

        title = getBundleString("AXIS_MOMENTS_INERTIA")
                + formatUnitSuffix(6);
        momentsPanel.setBorder(GUIFactory.createTitledBorder(title));

        title = getBundleString("INERTIA_TENSOR")
                + formatUnitSuffix(6);
        tensorPanel.setBorder(GUIFactory.createTitledBorder(title));

        repaint();
    }

    /**
     * Reports support for unit types 1 and 2, the distance and mass units that showMassOptions
     * reads and writes.
     */
    public boolean hasType(int item) {
        return (item == 1 || item == 2);
    }

    /**
     * Opens the options dialog with the current mass and length units and reads its result byte
     * after show() returns. If bit 1 is set, the chosen units are copied back. If either bit 2 or
     * bit 4 is set, the results are recomputed unless the page is read-only. For example, a result
     * of 5 applies the units (5 & 1 = 1) and recomputes (5 & 6 = 4).
     */
    private void showMassOptions() {
        // load values from field
        massOptionsDialog = new SMVueMassOptionsDialog(getFrame(), readOnly);
        massOptionsDialog.setCurrentUnit(2, getCurrentUnit(2));
        massOptionsDialog.setCurrentUnit(1,
                getCurrentUnit(1));

        massOptionsDialog.show();

        if ((massOptionsDialog.getResult_byte() & 1) != 0) {
            setCurrentUnit(2, massOptionsDialog.getCurrentUnit(2));
            setCurrentUnit(1, massOptionsDialog
                    .getCurrentUnit(1));
            propsDialog.notifyPageChanged();
        }

        if ((massOptionsDialog.getResult_byte() & 6) != 0) {

            if (!readOnly) {
                computeMassProperties();
                propsDialog.notifyPageChanged();
            }
        }

        // Cleared so a later close() does not try to close a dialog that is already gone.
        massOptionsDialog = null;
    }

    /**
     * Takes a snapshot of the current units, precision and profile settings, keyed by the KEY_
     * constants, for computeMassProperties(Hashtable). Missing profile entries default to a
     * density of 1.0, density use true and tensor position false.
     */
    public Hashtable getOptions() {
        Hashtable options = new Hashtable();
        options.put(MassPropertiesPage.KEY_MASS_UNIT, new Integer(
                getCurrentUnit(2)));
        options.put(MassPropertiesPage.KEY_LENGTH_UNIT, new Integer(
                getCurrentUnit(1)));
        int prec = getDigitsNumber();
        options.put(MassPropertiesPage.KEY_PRECISION, new Integer(prec));

        int modelUnit = getModelUnit();
        options.put(MassPropertiesPage.KEY_MODEL_UNIT, new Integer(
                modelUnit));

        // Profile unit codes 5 and 4 are the same ones the compute methods use as the mass unit
        // and the density unit; these codes are SMProfileUnits codes, not the field type codes.
        int unit = SMProfileUnits.getUnit(getFrame().getProfile(),
                5);
        options.put(MassPropertiesPage.KEY_PROFILE_MASS_UNIT, new Integer(
                unit));

        unit = SMProfileUnits.getUnit(getFrame().getProfile(),
                4);
        options.put(MassPropertiesPage.KEY_PROFILE_DENSITY_UNIT, new Integer(
                unit));

        double densityVal = getFrame().getProfile().getDouble("SMMeasures",
                "DefaultDensity", 1.0);
        options.put(MassPropertiesPage.KEY_DENSITY, new Double(densityVal));

        boolean densityUse = getFrame().getProfile().getBoolean("SMMeasures",
                "DensityUse", true);
        options.put(MassPropertiesPage.KEY_DENSITY_USE, new Boolean(densityUse));

        boolean tensorPos = getFrame().getProfile().getBoolean("SMMeasures",
                "InertiaTensorPosition", false);
        options.put(MassPropertiesPage.KEY_TENSOR_POSITION, new Boolean(
                tensorPos));

        return options;
    }

    /**
     * Fills every field from an already computed VueMassProperties. Mass, volume and area that are
     * zero or negative are marked unavailable rather than shown; for example, a mass of 0.0 calls
     * setAvailable(false). A null center, tensor or moment result marks its whole group
     * unavailable. Inertia values take a pair of unit codes, mass first and length second.
     */
    public void computeMassProperties(VueMassProperties massProps,
            int massUnit, int distanceUnit, int[] inertiaUnit, int digits,
            boolean tensorOnOrigin) {
        // fill in each field, or mark it as unavailable when no value
        // was computed; principal axes show "not applicable" then.
        double mass = massProps.getMass();
        if (mass <= 0.0) {
            massField.setAvailable(false);
        } else {
            massField.setValue(mass, massUnit, digits);
        }

        double volume = massProps.getVolume();
        if (volume <= 0.0) {
            volumeField.setAvailable(false);
        } else {
            // Volume and area receive the distance unit; the field's own type (4 or 3) determines
            // how it treats that unit.
            volumeField.setValue(volume, distanceUnit, digits);
        }

        double area = massProps.getArea();
        if (area <= 0.0) {
            areaField.setAvailable(false);
        } else {
            areaField.setValue(area, distanceUnit, digits);
        }

        PAN_CtlPoint pt = massProps.getCenterOfGravity(null);
        if (pt != null) {
            centerXField.setValue(pt.x, distanceUnit, digits);
            centerYField.setValue(pt.y, distanceUnit, digits);
            centerZField.setValue(pt.z, distanceUnit, digits);
        } else {
            centerXField.setAvailable(false);
            centerYField.setAvailable(false);
            centerZField.setAvailable(false);
        }

        // Only the diagonal and upper-triangle entries [0][1], [0][2] and [1][2] are read; the
        // other three are not displayed separately.
        double[][] tensor = massProps.getInertiaTensor(tensorOnOrigin);
        if (tensor != null) {
            ixxField.setMultiUnitValue(tensor[0][0], inertiaUnit, digits);
            iyyField.setMultiUnitValue(tensor[1][1], inertiaUnit, digits);
            izzField.setMultiUnitValue(tensor[2][2], inertiaUnit, digits);

            ixyField.setMultiUnitValue(tensor[0][1], inertiaUnit, digits);
            ixzField.setMultiUnitValue(tensor[0][2], inertiaUnit, digits);
            iyzField.setMultiUnitValue(tensor[1][2], inertiaUnit, digits);
        } else {
            ixxField.setAvailable(false);
            iyyField.setAvailable(false);
            izzField.setAvailable(false);

            ixyField.setAvailable(false);
            ixzField.setAvailable(false);
            iyzField.setAvailable(false);
        }

        // getMomentOfInertia fills this three-slot array with the principal axis directions, in
        // the same order as the returned moments.
        PAN_CtlPoint[] points = new PAN_CtlPoint[3];
        double[] comps = massProps.getMomentOfInertia(points);
        if (comps != null) {
            i1Field.setMultiUnitValue(comps[0], inertiaUnit, digits);
            i2Field.setMultiUnitValue(comps[1], inertiaUnit, digits);
            i3Field.setMultiUnitValue(comps[2], inertiaUnit, digits);

            p1Text.setText(formatPoint(points[0], digits));
            p2Text.setText(formatPoint(points[1], digits));
            p3Text.setText(formatPoint(points[2], digits));
        } else {
            i1Field.setAvailable(false);
            i2Field.setAvailable(false);
            i3Field.setAvailable(false);

            // Falls back to the literal "N/A" when the bundle has no NOT_APPLICABLE entry, so the
            // axis fields never show null text in this case.
            String val = getBundleString("NOT_APPLICABLE");
            if (val == null) {
                val = "N/A";
            }

            p1Text.setText(val);
            p2Text.setText(val);
            p3Text.setText(val);
        }

        // Applied last, so the colors and the error report button match the values just written.
        applyErrorFlags(massProps.getErrors());
    }

    /**
     * Computes using the settings stored in the frame profile. clear() runs first, so stale values
     * and the old error mask disappear even if the compute fails. The fetch happens before the try
     * block, so an exception from it is not turned into the failure message below.
     */
    public void computeMassProperties() {
        clear();

        VueMassProperties massProps = fetchMassProperties();

        try {
            // get defaults and calculate mass properties

            new MeasuresProfile().readProfile(getFrame().getProfile());

            int digits = getDigitsNumber();

            int modelUnit = getModelUnit();
            int unit = SMProfileUnits.getUnit(getFrame().getProfile(),
                    5);
            // The inertia unit is the pair {mass unit, model length unit}, in the order the
            // six-argument overload passes on to setMultiUnitValue.
            int[] inertiaUnit = new int[] { unit, modelUnit };

            massProps.setLengthUnit(modelUnit);
            massProps.setMassUnit(unit);

            int densityUnit = SMProfileUnits.getUnit(getFrame().getProfile(),
                    4);
            // A density unit code of 16 falls back to the model unit, which makes the conversion
            // factor below exactly 1.0.
            if (densityUnit == 16) {
                densityUnit = modelUnit;
            }
            // The stored density is rescaled by the ratio of the type-4 conversion factors for the
            // density unit and the model unit. When both units are equal the factor is 1.0, so the
            // profile default of 1.0 reaches massProps as 1.0.
            double factor = Units.getConversionFactor(4, densityUnit)
                    / Units.getConversionFactor(4, modelUnit);
            double density = getFrame().getProfile().getDouble("SMMeasures",
                    "DefaultDensity", 1.0)
                    * factor;
            massProps.setDefaultDensity(density);

            boolean densityUse = getFrame().getProfile().getBoolean("SMMeasures",
                    "DensityUse", true);
            // Density use is passed as a code: 1 for true and 2 for false.
            massProps.setDensityUse(densityUse ? 1 : 2);

            boolean tensorPos = getFrame().getProfile().getBoolean("SMMeasures",
                    "InertiaTensorPosition", false);

            computeMassProperties(massProps, unit, modelUnit,
                    inertiaUnit, digits, tensorPos);

            setDisplaying(true);

        } catch (NullPointerException npe) {

            clear();

            setDisplaying(true);

            String title = loadString("JVUE_SHORTNAME", "VueFrame");
            String message = getBundleString("MASS_PROP_FAIL");
            GUIFactory.createOptionPane().showMessageDialog(this, message, title,
                    -1);
        }

    }

    /**
     * Computes from an options map and then stores the same choices in the measures profile, so
     * the next no-argument compute sees them. A missing key yields a null cast and a
     * NullPointerException, which takes the failure path. In that case the profile is not written,
     * because writeProfile comes after the compute.
     */
    public void computeMassProperties(Hashtable options) {
        clear();

        VueMassProperties massProps = fetchMassProperties();

        try {
            // get defaults and calculate mass properties

            int digits = 0;
            int modelUnit;
            int[] inertiaUnit;
            MeasuresProfile measuresProfile = new MeasuresProfile();
            measuresProfile.readProfile(getFrame().getProfile());

            // The same mass unit goes both to the page's current unit (type 2) and to measures
            // profile slot 3; the profile slot numbers differ from the field type codes.
            int unit = ((Integer) options.get(MassPropertiesPage.KEY_MASS_UNIT)).intValue();
            setCurrentUnit(2, unit);
            measuresProfile.setUnit(3, unit);

            unit = ((Integer) options.get(MassPropertiesPage.KEY_LENGTH_UNIT)).intValue();
            setCurrentUnit(1, unit);
            measuresProfile.setUnit(2, unit);

            digits = ((Integer) options.get(MassPropertiesPage.KEY_PRECISION)).intValue();

            modelUnit = ((Integer) options.get(MassPropertiesPage.KEY_MODEL_UNIT)).intValue();
            measuresProfile.setUnit(0, modelUnit);

            int massUnit = ((Integer) options.get(MassPropertiesPage.KEY_PROFILE_MASS_UNIT)).intValue();
            measuresProfile.setUnit(5, massUnit);
            // The unit sent to massProps is the profile mass unit from the options, not the
            // displayed mass unit set just above.
            inertiaUnit = new int[] { massUnit, modelUnit };

            massProps.setLengthUnit(modelUnit);
            massProps.setMassUnit(massUnit);

            // The density unit is still read from the frame profile rather than from the options
            // map, and the raw code is stored before the 16 fallback is applied.
            unit = SMProfileUnits.getUnit(getFrame().getProfile(),
                    4);
            measuresProfile.setUnit(4, unit);
            if (unit == 16) {
                unit = modelUnit;
            }

            double factor = Units.getConversionFactor(4, unit)
                    / Units.getConversionFactor(4, modelUnit);
            // The profile keeps the unscaled density from the options, while massProps receives it
            // multiplied by the unit factor.
            double density = ((Double) options.get(MassPropertiesPage.KEY_DENSITY)).doubleValue();
            massProps.setDefaultDensity(density * factor);

            boolean densityUse = ((Boolean) options.get(MassPropertiesPage.KEY_DENSITY_USE)).booleanValue();
            measuresProfile.setDensity(density, densityUse);
            massProps.setDensityUse(densityUse ? 1 : 2);

            boolean tensorPos = ((Boolean) options.get(MassPropertiesPage.KEY_TENSOR_POSITION)).booleanValue();
            measuresProfile.setInertiaTensorPosition(tensorPos);

            computeMassProperties(massProps, massUnit, modelUnit,
                    inertiaUnit, digits, tensorPos);

            // Runs only after a successful compute, so failed runs leave the saved profile
            // unchanged.
            measuresProfile.writeProfile(getFrame().getProfile());

            setDisplaying(true);
        } catch (NullPointerException npe) {

            clear();

            setDisplaying(true);

            String title = loadString("JVUE_SHORTNAME", "VueFrame");
            String message = getBundleString("MASS_PROP_FAIL");
            GUIFactory.createOptionPane().showMessageDialog(this, message, title,
                    -1);
        }
    }

    /**
     * Converts one calibration factor into a per-type scale with Units.getCalibrationFactor and
     * gives each field the scale for its unit type. The axis direction texts are not UnitFields,
     * so they are not scaled.
     */
    protected void applyCalibration(double factor) {
        // distance
        double calibration = Units.getCalibrationFactor(1,
                factor);
        centerXField.setScale(calibration);
        centerYField.setScale(calibration);
        centerZField.setScale(calibration);

        // surface
        calibration = Units.getCalibrationFactor(3, factor);
        areaField.setScale(calibration);

        // volume
        calibration = Units.getCalibrationFactor(4, factor);
        volumeField.setScale(calibration);

        // mass
        calibration = Units.getCalibrationFactor(2, factor);
        massField.setScale(calibration);

        // inertia
        calibration = Units.getCalibrationFactor(6, factor);
        i1Field.setScale(calibration);
        i2Field.setScale(calibration);
        i3Field.setScale(calibration);
        ixxField.setScale(calibration);
        iyyField.setScale(calibration);
        izzField.setScale(calibration);
        ixyField.setScale(calibration);
        ixzField.setScale(calibration);
        iyzField.setScale(calibration);
    }

    /**
     * Empties every value and the axis texts, then resets displaying and the error mask. Text
     * colors and the error report button keep their last state until the next applyErrorFlags.
     */
    public void clear() {
        massField.clear();
        volumeField.clear();
        areaField.clear();

        centerXField.clear();
        centerYField.clear();
        centerZField.clear();

        i1Field.clear();
        i2Field.clear();
        i3Field.clear();

        ixxField.clear();
        iyyField.clear();
        izzField.clear();
        ixyField.clear();
        ixzField.clear();
        iyzField.clear();

        p1Text.setText(null);
        p2Text.setText(null);
        p3Text.setText(null);

        setDisplaying(false);
        errorFlags = 0;
    }

    private void setDisplaying(boolean value) {
        displaying = value;
    }

    public boolean isDisplaying() {
        return displaying;
    }

    /**
     * Writes the values as currently displayed, so precision and units match the screen. If the
     * user cancels the file dialog, getFile() is null and nothing is written. The density line
     * uses the raw profile value. The IOException handler covers failure to open the file;
     * PrintWriter itself does not throw on write errors.
     */
    private void saveToFile() {
        String title = getBundleString("ECAD_SAVE_AS");
        FileDialog fd = new FileDialog(propsDialog.getFrame()
                .getOwnerFrame(), title, FileDialog.SAVE);
        fd.setFile("massprops.txt");
        fd.show();
        if (fd.getFile() != null) {
            String fileName = fd.getDirectory() + fd.getFile();
            try {
                FileOutputStream outputFile = new FileOutputStream(fileName);
                OutputStreamWriter outStream = new OutputStreamWriter(
                        outputFile);

                BufferedWriter buffer = new BufferedWriter(outStream);
                PrintWriter out = new PrintWriter(buffer);

                out.println("              Mass Properties               ");
                out.println("********************************************");
                out.println("");
                out.println("");

                double density = getFrame().getProfile().getDouble("SMMeasures",
                        "DefaultDensity", 1.0);
                out.println("Density: " + density + " "+ formatUnit(5, false));
                out.println();
                out.println();
                out.println("Volume: " + volumeText.getText() + " "
                        + formatUnit(4, false));
                out.println("Area  : " + areaText.getText() + " "
                        + formatUnit(3, false));
                out.println("Mass  : " + massText.getText() + " "
                        + formatUnit(2, false));
                out.println("");
                out.println("");
                out.println("Center of Gravity: "+formatUnit(1, false));
                out.println("-----------------------------------------------");
                out.println("X: " + centerXText.getText());
                out.println("Y: " + centerYText.getText());
                out.println("Z: " + centerZText.getText());
                out.println("");
                out.println("");
                String units = formatUnit(6, false);
                out.println("-----------------------------------------------");
                out.println("Principal Axes/Moments of Inertia: " + units);
                out.println("I1: " + i1Text.getText() + "   P1: "
                        + p1Text.getText());
                out.println("I2: " + i2Text.getText() + "   P2: "
                        + p2Text.getText());
                out.println("I3: " + i3Text.getText() + "   P3: "
                        + p3Text.getText());
                out.println("");
                out.println("");
                boolean tensorPos = getFrame().getProfile().getBoolean("SMMeasures",
                        "InertiaTensorPosition", false);
                out.println("Inertia Tensor at "
                        + (tensorPos ? "Center of Gravity" : "Origin") + ": " + units);
                out.println("-----------------------------------------------");
                // The tensor is printed as a symmetric 3x3 matrix: the lower-triangle rows reuse
                // the Ixy, Ixz and Iyz texts.
                out.println("Ixx: " + ixxText.getText() + "     " + "Ixy: "
                        + ixyText.getText() + "     " + "Ixz: "
                        + ixzText.getText());
                out.println("Ixy: " + ixyText.getText() + "     " + "Iyy: "
                        + iyyText.getText() + "     " + "Iyz: "
                        + iyzText.getText());
                out.println("Ixz: " + ixzText.getText() + "     " + "Iyz: "
                        + iyzText.getText() + "     " + "Izz: "
                        + izzText.getText());

                out.close();
            } catch (IOException ioe) {
                Messages.error("Error while save mass properties to file",
                        ioe);
            }
        }
    }

    private String formatUnitSuffix(int type) {
        return formatUnit(type, true);
    }

    /**
     * Builds the unit string for a type from the current unit of each of its subtypes, replacing
     * code 16 with the file's unit. If Units has no string for the combination, an empty string is
     * returned, so a label becomes just its bundle text. Otherwise, with parentheses requested,
     * the result is " (" + unit + ")".
     */
    private String formatUnit(int type, boolean hasParenthese) {
        int[] types = Units.getSubTypes(type);
        int[] values = new int[types.length];
        for (int i = 0; i < values.length; i++) {
            if (getCurrentUnit(types[i]) == 16) {
                values[i] = getFileUnit();
            } else {
                values[i] = getCurrentUnit(types[i]);
            }
        }

        String unit = Units.getUnitString(type, values);
        if (unit == null) {
            return "";
        } else {
            return (hasParenthese) ? " (" + unit + ")" : unit;
        }
    }

    private CPanel createGroupPanel(Container container, String title, int x,
            int y, int width, int height) {
        // create border
        CTitledBorder border = GUIFactory.createTitledBorder(getBundleString(title));

        // create panel
        CPanel panel = GUIFactory.createPanel(null);
        panel.setBorder(border);
        panel.setBounds(x, y, width, height);

        // add panel
        container.add((Component) panel);

        return panel;
    }

    private UnitField createUnitField(Container container, String text, int x,
            int y, int width1, int width2, int height, int type) {
        // create label
        addLabel(container, getBundleString(text), x, y, width1, height);

        // create field
        CTextField textField = addTextField(container, null, x + width1, y,
                width2 - width1, height, null);
        textField.setEditable(false);

        UnitField unitField = new UnitField(textField, type,
                getIntegralDigitsNumber(), getDigitsNumber());
        getUnitBroadCaster().addListener(unitField);
        unitField.setSupportedUnits(getSupportedUnits());

        return unitField;
    }

    private CTextField createTextField(Container container, String text, int x,
            int y, int width1, int width2, int height) {
        UnitField unitField = createUnitField(container, text, x, y, width1,
                width2, height, 65535);
        return unitField.getTextField();
    }

    private void applyUnitSettings(VueMassProperties massProps,
            int modelUnit, int unit) {
        massProps.setLengthUnit(modelUnit);
        massProps.setMassUnit(unit);

        int densityUnit = getBean().getProfile().getInteger("Options",
                "MEASUREMENTUNITS", 1);
        if (densityUnit == 16) {
            densityUnit = getModelUnit();
        }

        double factor = Units.getConversionFactor(4, densityUnit)
                / Units.getConversionFactor(4, modelUnit);
        double density = getFrame().getProfile().getDouble("SMMeasures",
                "DefaultDensity", 1.0)
                * factor;
        massProps.setDefaultDensity(density);

        boolean densityUse = getFrame().getProfile().getBoolean("SMMeasures",
                "DensityUse", true);
        massProps.setDensityUse(densityUse ? 1 : 2);
    }

    /**
     * Formats a point as "(x, y, z)" with the page's integral digit count and the given precision.
     * A null point gives null, which leaves the text field empty.
     */
    private String formatPoint(PAN_CtlPoint pt, int digits) {
        return (pt == null) ? null : "("
                + Util.formatDouble(pt.x, getIntegralDigitsNumber(), digits)
                + ", "
                + Util.formatDouble(pt.y, getIntegralDigitsNumber(), digits)
                + ", "
                + Util.formatDouble(pt.z, getIntegralDigitsNumber(), digits)
                + ")";
    }

    private void notifyModelEvent(Object userData) {
        VueModelEvent event = new VueModelEvent(VueModelEvent.ONMEASUREEVENTS, this, null,
                userData);
        getBean().getVueEventBroadcaster().notifyListeners(event);
    }

    /**
     * Asks the 3D controller to compute properties over whatever getTargetEntities returns,
     * possibly an empty array after filtering.
     */
    private VueMassProperties fetchMassProperties() {
        return getBean().getController().get3DController()
                .getMassProperties(getTargetEntities());
    }

    /**
     * Uses the current selection, or the controller's single entity when nothing is selected. With
     * a filter set, the entity trees are flattened into a new array of the accepted bodies.
     */
    private VueEntity[] getTargetEntities() {
        // get selected entities
        VueEntity[] entities = getBean().getController().get3DController().getSelector()
                .get();
        if (entities == null) {
            // none selected.. use the controller's entity
            entities = new VueEntity[] { getBean().getController().get3DController()
                    .getVueEntity() };
        }

        // filter the entities if there is a filter
        if (entityFilter != null) {
            Vector filteredEntities = new Vector();
            collectEntities(entities, entityFilter, filteredEntities);
            entities = new VueEntity[filteredEntities.size()];
            filteredEntities.copyInto(entities);
        }

        return entities;
    }

    /**
     * Depth-first search. A body the filter accepts is kept and its children are not visited; any
     * other entity, including a rejected body, is searched through its children. A null children
     * array ends that branch through the loop guard. For example, an assembly with two child
     * bodies, only one of which passes, yields just that one.
     */
    private void collectEntities(VueEntity[] entities, EntityFilter filter,
            Vector filteredEntities) {
        for (int z = 0; entities != null && z < entities.length; z++) {
            VueEntity entity = entities[z];
            if (entity.getType() == VueEntity.TYPE_BODY
                    && filter.ok(entity)) {
                filteredEntities.addElement(entity);
            } else {
                collectEntities(entity.getChildren(), filter, filteredEntities);
            }
        }
    }

    /**
     * readConfiguration runs before computing so the compute sees the current configuration.
     */
    public void update() {
        readConfiguration();
        computeMassProperties();
    }

    /**
     * Takes effect on the next compute; values already shown are not changed.
     */
    public void setEntityFilter(EntityFilter filter) {
        entityFilter = filter;
    }

    /**
     * Lists a section name for each set error bit and shows them in the error dialog. The moments
     * entry (0x20) comes before the tensor entry (0x10). For example, a mask of 0x11 lists the
     * mass and inertia tensor names. With a mask of 0, no dialog is shown.
     */
    private void showErrorDialog() {
        if (errorFlags != 0) {
            // compose string array
            Vector vec = new Vector();

            if ((errorFlags & 1) != 0) {
                vec.addElement(getBundleString("MASS"));
            }

            if ((errorFlags & 2) != 0) {
                vec.addElement(getBundleString("VOLUME"));
            }

            if ((errorFlags & 4) != 0) {
                vec.addElement(getBundleString("AREA"));
            }

            if ((errorFlags & 8) != 0) {
                vec.addElement(getBundleString("CENTER_GRAVITY"));
            }

            if ((errorFlags & 0x20) != 0) {
                vec.addElement(getBundleString("AXIS_MOMENTS_INERTIA"));
            }

            if ((errorFlags & 0x10) != 0) {
                vec.addElement(getBundleString("INERTIA_TENSOR"));
            }

            SMVueMassErrorDialog dialog = new SMVueMassErrorDialog(getFrame(),
                    "MASS_PROP_FAIL_TITLE", vec);
            dialog.show();
        }
    }

    /**
     * A clear bit gives normal color and a set bit gives red. Bits 1, 2 and 4 map to mass, volume
     * and area, bit 8 to all three center fields, 0x20 to the moments and axis texts, and 0x10 to
     * the six tensor texts. For example, 0x24 turns the area and the principal moment rows red and
     * enables the error report button. The mask is stored for showErrorDialog.
     */
    private void applyErrorFlags(int errorflags) {
        // set mass, volume, area flags
        setValueColor(massText, (errorflags & 1) == 0);
        setValueColor(volumeText, (errorflags & 2) == 0);
        setValueColor(areaText, (errorflags & 4) == 0);

        // set center of gravity flags
        boolean bEnabled = (errorflags & 8) == 0;
        setValueColor(centerXText, bEnabled);
        setValueColor(centerYText, bEnabled);
        setValueColor(centerZText, bEnabled);

        // set moment of inertia flags
        bEnabled = (errorflags & 0x20) == 0;
        setValueColor(i1Text, bEnabled);
        setValueColor(i2Text, bEnabled);
        setValueColor(i3Text, bEnabled);
        setValueColor(p1Text, bEnabled);
        setValueColor(p2Text, bEnabled);
        setValueColor(p3Text, bEnabled);

        // set tensor flags
        bEnabled = (errorflags & 0x10) == 0;
        setValueColor(ixxText, bEnabled);
        setValueColor(iyyText, bEnabled);
        setValueColor(izzText, bEnabled);
        setValueColor(ixyText, bEnabled);
        setValueColor(ixzText, bEnabled);
        setValueColor(iyzText, bEnabled);

        // set error report button
        errorReportButton.setEnabled(errorflags != 0);

        errorFlags = errorflags;
    }

    /**
     * Red marks a value whose computation reported an error; otherwise the color captured in
     * createComponents is restored.
     */
    private void setValueColor(CComponent component, boolean bEnabled) {
        if (bEnabled) {
            component.setForeground(valueColor);
        } else {
            component.setForeground(Color.red);
        }
    }

    /**
     * Takes the unit from the file's insertion info and falls back to the default file unit when
     * it is 65535.
     */
    private int getFileUnit() {
        int unit = getBean().getFileInfo().getInsertion().units;
        if (unit == 65535) {
            unit = getDefaultFileUnit();
        }

        return unit;
    }

    /**
     * Recomputes completely, so values and labels pick up units that changed in the profile.
     */
    public void updateUnitFromProfile()
    {
        update();
    }

}
