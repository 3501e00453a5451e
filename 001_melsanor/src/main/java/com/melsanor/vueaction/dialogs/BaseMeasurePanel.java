package com.melsanor.vueaction.dialogs;

import com.melsanor.common.MeasureProfile;
import com.melsanor.core.Constants;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.Pan2DGeometry;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CAbstractButton;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.GUIFactory;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.util.Profile;
import com.melsanor.util.Resources;
import com.melsanor.util.Units;
import com.melsanor.util.Util;
import com.melsanor.vueframe.VueFrame;
import com.melsanor.vuebean.VueBean;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

/**
 * One tab of the measure dialog (MeasureDialog2). A panel receives the picked points from the
 * dialog's MeasureCallback, computes its measurement in computeFromPoints and shows it. Stored
 * values are kept raw; the calibration factor is applied on display (toDisplayValue), and the unit
 * combos rescale the stored values when another unit is chosen.
 * <p>
 * Unit combo types (createUnitCombo): 0 length, 2 area, 3 angle (index 0 radians, 1 degrees).
 */
public class BaseMeasurePanel implements ActionListener, ItemListener {

    private static final String SETTINGS_SECTION = "EcadMeasure";

    private VueBasicDialog owner;
    private CPanel contentPanel;
    private MeasureCallback tool = null;
    private Pan2DGeometry geometry = null;
    private Vector points = new Vector();
    private boolean active = false;
    private boolean modifyMode = false;
    private Profile settings = null;
    /** calibration factor applied to displayed lengths */
    private double scaleFactor = 1.0d;
    /** unit code of the length (or area) combo */
    private int lengthUnit = -1;

    /** angle unit: 0 radians, 1 degrees */
    protected int unitIndex = 1;
    /** unit code the perimeter is shown in (the perimeter combo); starts as the drawing units */
    protected int fileUnits = -1;

    public BaseMeasurePanel(VueBasicDialog owner) {
        this.owner = owner;
        // Made in the constructor, so getContentPanel works before initialize.
        contentPanel = GUIFactory.createPanel(new BorderLayout());
        contentPanel.setBorder(null);
        // Needs the owner's frame to have an active bean at construction, because loadSettings
        // reads that bean's profile.
        loadSettings();
    }

    // -- layout

    /**
     * Creates the controls, then lays the panel out.
     */
    protected void initialize() {
        // The controls must exist before initLayout, so createPanel can place them.
        initControls();
        initLayout();
    }

    protected void initControls() {
    }

    protected void initLayout() {
        CPanel panel = createPanel();
        if (panel != null)
            contentPanel.add((Component) panel, BorderLayout.CENTER);
    }

    protected CPanel createPanel() {
        return GUIFactory.createPanel();
    }

    public CPanel getContentPanel() {
        return contentPanel;
    }

    /**
     * The component shown as the dialog tab; its name is the tab title.
     */
    public CPanel getPanelComponent() {
        // The name is set on every call, so the tab title follows getTitle at that moment.
        contentPanel.setName(getTitle());
        return contentPanel;
    }

    public String getTitle() {
        return getTypeName();
    }

    public String getTypeName() {
        return "";
    }

    // -- owner, bean, settings

    public VueBasicDialog getOwnerDialog() {
        return owner;
    }

    public VueFrame getApplication() {
        return owner.getFrame();
    }

    public VueBean getVueBean() {
        return owner.getFrame().getActiveBean();
    }

    protected String getSettingsSection() {
        return SETTINGS_SECTION;
    }

    protected Profile getSettings() {
        if (settings == null)
            loadSettings();
        return settings;
    }

    /**
     * Reads the profile and the calibration factor (a calibration of 0 counts as 1).
     */
    protected void loadSettings() {
        settings = getVueBean().getProfile();
        MeasureProfile mp = new MeasureProfile();
        mp.setProfile(settings);
        // Example: a stored calibration of 0 shows values unchanged (factor 1) instead of as 0.
        scaleFactor = (mp.getCalibration() == 0.0d) ? 1.0d : mp.getCalibration();
    }

    protected double getScaleFactor() {
        return scaleFactor;
    }

    /**
     * Multiplies the calibration by factor and stores it in the profile.
     */
    protected void applyScale(double factor) {
        // Example: calibration 2 and factor 1.5 give 3, which is written back to the profile.
        scaleFactor *= factor;
        MeasureProfile mp = new MeasureProfile();
        mp.setProfile(getSettings());
        mp.setCalibration(scaleFactor);
        mp.writeProfile(getSettings());
    }

    /**
     * Applies the calibration to a raw value; areas take it squared.
     */
    protected double toDisplayValue(boolean isArea, double value) {
        // Example: with factor 2, a raw length 5 shows as 10 and a raw area 5 shows as 20.
        return isArea ? value * scaleFactor * scaleFactor : value * scaleFactor;
    }

    /**
     * The insertion scale of the file; a missing or zero component counts as 1.
     */
    protected PAN_CtlPoint getScale() {
        PAN_CtlPoint scale = getVueBean().getFileInfo().getInsertion().scale;
        scale = (scale == null) ? new PAN_CtlPoint(1, 1) : new PAN_CtlPoint(scale);
        // A zero becomes 1 so that computePerimeter never divides by zero.
        if (scale.x == 0)
            scale.x = 1;
        if (scale.y == 0)
            scale.y = 1;
        return scale;
    }

    protected PAN_CtlPoint getOrigin() {
        PAN_CtlPoint offset = getVueBean().getFileInfo().getInsertion().offset;
        return (offset == null) ? new PAN_CtlPoint(0, 0) : new PAN_CtlPoint(offset);
    }

    /**
     * The units of the drawing; unknown units (65535) fall back to the Options default.
     */
    protected int getDrawingUnits() {
        int units = getVueBean().getFileInfo().getInsertion().units;
        if (units == 65535)
            units = getSettings().getInteger("Options", "DEFAULTFILEUNITS", 1);
        return units;
    }

    private int getDpi() {
        // Only the X resolution is used, truncated to int: 96.7 gives 96.
        return (int) getVueBean().getFileInfo().getInsertion().dpi.x;
    }

    // -- units

    /**
     * Unit code chosen in the length combo; the drawing units while there is none.
     */
    public int getUnitIndex() {
        // lengthUnit starts at -1 and is set by the first length or area combo created.
        return (lengthUnit < 0) ? getDrawingUnits() : lengthUnit;
    }

    /**
     * The markup measure entities read the unit through Countable.count().
     */
    public int count() {
        return getUnitIndex();
    }

    protected CComboBox getLengthUnitsCombo() {
        return null;
    }

    protected CComboBox getAngleUnitsCombo() {
        return null;
    }

    protected CComboBox getPerimeterUnitsCombo() {
        return null;
    }

    protected void scaleLengths(double factor) {
    }

    protected void scaleAngles(double factor) {
    }

    protected void scalePerimeter(double factor) {
    }

    /**
     * A combo of length (0), area (2) or angle (3) units; length and area combos list
     * Constants.LENGTHUNITS_LIST and start on the Options measurement unit, the angle combo starts
     * on unitIndex. The panel listens to it.
     */
    protected CComboBox createUnitCombo(int type) {
        CComboBox combo = GUIFactory.createComboBox();
        if (type == 3) {
            combo.addItem(Resources.loadDialogString("UNIT_RAD"));
            combo.addItem(Resources.loadDialogString("UNIT_DEG"));
            // unitIndex is used directly as the item index, so the item order must stay radians,
            // then degrees.
            combo.setSelectedIndex(unitIndex);
        } else {
            int[] codes = Constants.LENGTHUNITS_LIST;
            int selected = getSettings().getInteger("Options", "MEASUREMENTUNITS", 1);
            int index = 0;
            for (int i = 0; i < codes.length; i++) {
                // Item i stands for codes[i]. selectUnit and itemStateChanged map the selected
                // index back through this same list.
                combo.addItem(Units.getUnitString(type == 2 ? 3 : 1, codes[i], getDrawingUnits()));
                if (codes[i] == selected)
                    index = i;
            }
            combo.setSelectedIndex(index);
            if (type == 0 && fileUnits < 0)
                fileUnits = codes[index];
            // Set only by the first combo created, so later combos do not overwrite the current
            // unit.
            if (lengthUnit < 0)
                lengthUnit = codes[index];
        }
        combo.setEditable(false);
        // Added after the initial selection, so that selection never reaches itemStateChanged.
        combo.addItemListener(this);
        return combo;
    }

    /**
     * Selects a length unit code in the length combo; unknown codes are ignored.
     */
    protected void selectUnit(int unitCode) {
        CComboBox combo = getLengthUnitsCombo();
        int[] codes = Constants.LENGTHUNITS_LIST;
        // Without a combo, the loop never runs and nothing is selected.
        for (int i = 0; (combo != null) && (i < codes.length); i++) {
            if (codes[i] == unitCode) {
                combo.setSelectedIndex(i);
                return;
            }
        }
    }

    /**
     * Sets the angle unit (0 radians, 1 degrees) on every panel of the measure dialog.
     */
    protected void broadcastDialogState(int angleUnit) {
        if (owner instanceof MeasureDialog2) {
            MeasureDialog2 dialog = (MeasureDialog2) owner;
            // Includes this panel, so every tab shows the same angle unit.
            for (int i = 0; i < dialog.getPanelCount(); i++)
                dialog.getPanel(i).selectAngleUnit(angleUnit);
        } else
            selectAngleUnit(angleUnit);
    }

    private void selectAngleUnit(int angleUnit) {
        CComboBox combo = getAngleUnitsCombo();
        // An index outside the combo's items is ignored.
        if ((combo != null) && (angleUnit >= 0) && (angleUnit < combo.getItemCount()))
            combo.setSelectedIndex(angleUnit);
    }

    /**
     * Rescales the stored values from the old unit of the changed combo to the new one.
     */
    public void itemStateChanged(ItemEvent e) {
        // A null event or source matches none of the branches and changes nothing.
        Object source = (e == null) ? null : e.getSource();
        int[] codes = Constants.LENGTHUNITS_LIST;
        if ((source != null) && (source == getAngleUnitsCombo())) {
            int index = getAngleUnitsCombo().getSelectedIndex();
            if (index != unitIndex) {
                // Scales from the old unit to the new one. unitIndex is updated only afterwards,
                // because the conversion needs the old unit.
                scaleAngles(Units.convertAngleUnit(1.0d, unitIndex, index));
                unitIndex = index;
            }
        } else if ((source != null) && (source == getLengthUnitsCombo())) {
            int code = codes[getLengthUnitsCombo().getSelectedIndex()];
            if (code != getUnitIndex()) {
                // Ratio of the new unit's factor to the old unit's. Example: factors 2 (new) and
                // 0.5 (old) scale the stored lengths by 4. lengthUnit changes after the call,
                // because getUnitIndex must still give the old unit in the divisor.
                scaleLengths(Util.getConversionFactor(code, getDpi(), getDrawingUnits())
                        / Util.getConversionFactor(getUnitIndex(), getDpi(), getDrawingUnits()));
                lengthUnit = code;
            }
        } else if ((source != null) && (source == getPerimeterUnitsCombo())) {
            int code = codes[getPerimeterUnitsCombo().getSelectedIndex()];
            if (code != fileUnits) {
                // Same ratio as for lengths, with fileUnits as the old unit.
                scalePerimeter(Util.getConversionFactor(code, getDpi(), getDrawingUnits())
                        / Util.getConversionFactor(fileUnits, getDpi(), getDrawingUnits()));
                fileUnits = code;
            }
        }
    }

    public void actionPerformed(ActionEvent e) {
    }

    // -- controls

    public String getString(String key) {
        return owner.getString(key);
    }

    public String formatNumber(double value) {
        return owner.formatNumber(value);
    }

    protected CLabel createLabel(String key) {
        return owner.createLabel(key);
    }

    protected CButton createButton(String key) {
        return owner.createButton(key);
    }

    protected CCheckBox createCheckBox(String key) {
        return owner.createCheckBox(key);
    }

    protected CRadioButton addRadioButton(String key, CButtonGroup group, ActionListener listener) {
        return owner.addRadioButton(key, group, listener);
    }

    /**
     * Toggle look of a button: raised bevel when selected, etched when not.
     */
    protected void setButtonSelected(CAbstractButton button, boolean selected) {
        button.setSelected(selected);
        // Only CButton gets a new border; other buttons keep theirs but have it painted.
        if (button instanceof CButton) {
            if (selected)
                button.setBorder(GUIFactory.createBevelBorder(
                        1, Color.white, Color.lightGray, Color.black, Color.darkGray));
            else
                button.setBorder(GUIFactory.createEtchedBorder());
        }
        button.setBorderPainted(true);
    }

    // -- measuring

    /**
     * The mouse tool that feeds this panel; by default the measure dialog's callback.
     */
    protected MeasureCallback getTool() {
        // Stays null when the owner is not a MeasureDialog2, and creation is then tried again on
        // the next call.
        if (tool == null)
            tool = createTool();
        return tool;
    }

    protected MeasureCallback createTool() {
        return (owner instanceof MeasureDialog2) ? ((MeasureDialog2) owner).getSelectionCallback() : null;
    }

    /**
     * Registers the measure settings provider of the markup bean ("DimensionSettings").
     */
    protected void setMarkupClient(Object client) {
        MarkupBean markupBean = getVueBean().getMarkupBean();
        if (markupBean != null)
            markupBean.setProperty("DimensionSettings", client);
    }

    /**
     * Points a measurement needs; the callback ends the input when they are picked.
     */
    protected int getRequiredPointCount() {
        return 2;
    }

    public void computeFromPoints(Vector points) {
    }

    /**
     * Length of the polyline through the points, each axis divided by the insertion scale (the
     * caller closes the ring for a perimeter).
     */
    protected double computePerimeter(Vector points) {
        PAN_CtlPoint scale = getScale();
        double length = 0.0d;
        // Null or fewer than two points give 0.
        for (int i = 1; (points != null) && (i < points.size()); i++) {
            PAN_CtlPoint p0 = (PAN_CtlPoint) points.elementAt(i - 1);
            PAN_CtlPoint p1 = (PAN_CtlPoint) points.elementAt(i);
            // Example: scale (2, 1) and a step of (4, 3) add sqrt(2*2 + 3*3) = sqrt(13).
            length += Math.sqrt(Math.pow((p1.x - p0.x) / scale.x, 2.0d) + Math.pow((p1.y - p0.y) / scale.y, 2.0d));
        }
        return length;
    }

    public void setGeometry(Pan2DGeometry geometry) {
        this.geometry = geometry;
    }

    public Pan2DGeometry getGeometry() {
        return geometry;
    }

    /**
     * Replaces (or extends) the picked points and measures again. The panel works on copies, as
     * computeFromPoints may change the points and the vector.
     */
    public void loadPoints(Vector newPoints, boolean append) {
        // Without append, earlier picks are dropped before the new points are added.
        if (!append)
            points.removeAllElements();
        for (int i = 0; i < newPoints.size(); i++)
            points.addElement(new PAN_CtlPoint((PAN_CtlPoint) newPoints.elementAt(i)));

        // computeFromPoints gets a second copy, so changes it makes do not reach the stored
        // points.
        Vector copy = new Vector(points.size());
        for (int i = 0; i < points.size(); i++)
            copy.addElement(new PAN_CtlPoint((PAN_CtlPoint) points.elementAt(i)));
        computeFromPoints(copy);
    }

    public void loadPoints(Vector newPoints) {
        loadPoints(newPoints, false);
    }

    public void setModifyMode(boolean modify) {
        modifyMode = modify;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        // Stored before activate, so isActive is already true while the new measurement starts.
        this.active = active;
        activate(active);
    }

    /**
     * Activation starts a new measurement.
     */
    public void activate(boolean value) {
        if (value && (getTool() != null))
            getTool().resetState();
    }

    /**
     * The tab was chosen: picks made for another panel are dropped.
     */
    public void onSelected() {
        // Unlike reset, this keeps the geometry and the callback's state.
        points.removeAllElements();
    }

    /**
     * Clears the points, the geometry and the callback's picks.
     */
    protected void reset() {
        points.removeAllElements();
        geometry = null;
        if (getTool() != null)
            getTool().resetState();
    }

    public void release() {
        dispose();
    }

    public void dispose() {
        points.removeAllElements();
        geometry = null;
        // Cleared so the next getTool creates the callback again.
        tool = null;
    }
}
