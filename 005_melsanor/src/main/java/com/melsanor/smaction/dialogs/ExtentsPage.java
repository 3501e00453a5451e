/*
 * Shows the bounding box of the selected 3D entities in read-only text fields, in one of three
 * modes: initial, actual or oriented, with lengths converted into a unit the user picks. The
 * constructor builds every control once. getPage lays those controls out, restores the saved box
 * mode and chooses the starting unit. Radio clicks and unit changes write the choice into the
 * active bean's profile and then call update, which fills the fields for whichever radio is
 * selected. The active bean is looked up through the dialog on every call, so each read follows
 * the view that is active at that moment.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.core.Constants;
import com.melsanor.core.PAN_CtlOrientedRange;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.jvue3d.EntityFilter;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueMassProperties;
import com.melsanor.smaction.dialogs.units.UnitComboBinding;
import com.melsanor.smaction.dialogs.units.event.NullUnitChangeListener;
import com.melsanor.smaction.dialogs.units.event.UnitChangeEvent;
import com.melsanor.smaction.dialogs.units.event.UnitChangeListener;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.VueBean;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

/**
 * The ExtentsPage class is responsible for displaying the bounding box of three dimensional objects.
 */
public class ExtentsPage implements UnitChangeListener, ActionListener {

    /**
     * The three mode values are also the integers stored under SMView/SM_BOUNDING_BOX_SELECTION: 0
     * maps to the untransformed radio, 1 to transformed and 2 to oriented, both in
     * selectBoundingBoxMode and in actionPerformed.
     */
    private static final int BOX_INITIAL = 0;
    private static final int BOX_ACTUAL = 1;
    private static final int BOX_ORIENTED = 2;

    /**
     * Holds the bordered panel from the latest createBoundingBoxPanel call; getPage replaces it on
     * every call.
     */
    private CPanel bboxPanel = null;

    private CRadioButton transformedRadio;
    private CRadioButton untransformedRadio;
    private CRadioButton orientedRadio;

    private CTextField centerField;
    private CTextField widthField;
    private CTextField heightField;
    private CTextField depthField;

    private CTextField xAxisField;
    private CTextField yAxisField;
    private CTextField zAxisField;

    /**
     * The combo shows the length units, and unitSelector binds it to the unit list and reports
     * selection changes back to this page.
     */
    private CComboBox unitsCombo;
    private UnitComboBinding unitSelector;

    private VueBasicDialog dialog;
    /**
     * Stays null unless setEntityFilter is called; while null, getSelectedEntities returns the
     * selection unfiltered.
     */
    private EntityFilter entityFilter = null;

    /**
     * Constructs the ExtentsPage instance.
     * @param dlg the given dialog instance.
     */
    public ExtentsPage(VueBasicDialog dlg) {
        dialog = dlg;

        // All controls are created here, before any layout, so getPage can place them and update
        // can fill them. getDefaultUnits is called inside, so an active view with file info must
        // already exist when the page is constructed.
        createControls();
    }

    private void createControls() {
        CButtonGroup group = GUIFactory.createButtonGroup();

        // All three radios are added to one group and use this page as their listener, so any mode
        // click runs actionPerformed.
        transformedRadio = createRadioButton("TRANSFORMED", group, this);
        untransformedRadio = createRadioButton("UNTRANSFORMED", group, this);
        orientedRadio = createRadioButton("ORIENTED", group, this);
       

        // Fields that show a point or an axis vector get 30 columns; the scalar width, height and
        // depth fields get 15.
        int BIG = 30;
        int SMALL = 15;

        centerField = GUIFactory.createTextField();
        centerField.setColumns(BIG);
        centerField.setToolTipText(Resources.loadString("SM3D_EXTENTS_CENTER", "VueDialog"));
        
        widthField = GUIFactory.createTextField();
        widthField.setColumns(SMALL);
        widthField.setToolTipText(Resources.loadString("SM3D_EXTENTS_WIDTH", "VueDialog"));
        
        heightField = GUIFactory.createTextField();
        heightField.setColumns(SMALL);
        heightField.setToolTipText(Resources.loadString("SM3D_EXTENTS_HEIGHT", "VueDialog"));
        
        depthField = GUIFactory.createTextField();
        depthField.setColumns(SMALL);
        depthField.setToolTipText(Resources.loadString("SM3D_EXTENTS_DEPTH", "VueDialog"));
        
        xAxisField = GUIFactory.createTextField();
        xAxisField.setColumns(BIG);
        xAxisField.setToolTipText(Resources.loadString("SM3D_EXTENTS_XAXIS", "VueDialog"));
        
        yAxisField = GUIFactory.createTextField();
        yAxisField.setColumns(BIG);
        yAxisField.setToolTipText(Resources.loadString("SM3D_EXTENTS_YAXIS", "VueDialog"));
        
        zAxisField = GUIFactory.createTextField();
        zAxisField.setColumns(BIG);
        zAxisField.setToolTipText(Resources.loadString("SM3D_EXTENTS_ZAXIS", "VueDialog"));

        unitsCombo = GUIFactory.createComboBox();

        int[] units = Constants.LENGTHUNITS_LIST;

        // The binding is given a NullUnitChangeListener at construction. This page is then
        // registered on the binding's notifier, so unit changes in the combo reach onUnitChange.
        unitSelector = new UnitComboBinding(unitsCombo, 1, units, new NullUnitChangeListener(),
                                                                                                getDefaultUnits());
        unitSelector.getUnitChangeNotifier().addUnitChangeListener(this);
        unitsCombo.setToolTipText(Resources.loadString("SM3D_EXTENTS_UNITS", "VueDialog"));
    }

    private CRadioButton createRadioButton(String name, CButtonGroup group, ActionListener l) {
        CRadioButton button = GUIFactory.createRadioButton();
        button.setText(localize(name));
        group.add(button);
        button.addActionListener(l);

        return button;
    }

    private CPanel createBorderedPanel(String name) {
        // Delegates to the owning dialog, so the border and title follow the dialog's own panel
        // style.
        return dialog.buildBorderedPanel(name);
    }

    /**
     * Get the extents page component.
     * @return the component to be added to the page set
     */
    public CPanel getPage() {
        // A new outer panel is built on each call, but it is filled with the same radio, field and
        // combo instances made in the constructor.
        CPanel p = GUIFactory.createPanel();

        p.setBorder(null);
        p.setLayout(new GridBagLayout());
        
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.FIRST_LINE_START;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.insets = new Insets(10, 10, 10, 10);
        p.add(createBoundingBoxPanel(), c);

        // set default units
        int sysUnits = this.getActiveBean().getProfile().getInteger("Options", "MEASUREMENTUNITS",
                                                                            1);

        // 0xffff = units not set
        if (sysUnits == 0xffff) {
           
            // use scale of current entity
            VueEntity entity[] = getSelectedEntities();            
            // Reached only when the profile value is 0xffff, which the code marks as units not
            // set. In that case the length unit comes from the mass properties of the current,
            // filtered selection.
            VueMassProperties mmp = this.getActiveBean().getController().get3DController().getMassProperties(entity);
            sysUnits = mmp.getLengthUnit();
        }
        
        if (sysUnits == 0xffff) {
            
        	// Second fallback, also taken only for 0xffff: the insertion units from the active
        	// bean's file info.
        	sysUnits =this.getActiveBean().getFileInfo().getInsertion().units;
        	
        }
        
        if(sysUnits == 0xffff){
        	 // Last fallback. If the profile, the mass properties and the file all report 0xffff,
        	 // the combo starts at unit 1. For example, profile 0xffff, mass unit 0xffff and file
        	 // unit 3 give 3; all three 0xffff give 1.
        	 sysUnits = 1;// fall back to the default unit
        }
        unitSelector.setSelectedUnit(sysUnits);
       
        return p;
    }

    private CPanel createBoundingBoxPanel() {
        // The "BBOX" key names the bordered panel. It holds the three radios in rows 0 to 2 and
        // the dimensions grid in row 3.
        bboxPanel = createBorderedPanel("BBOX");

        bboxPanel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.insets.left = 5;
        c.insets.top = 5;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 1.0;

        c.gridx = 0;
        c.gridy = 0;
        bboxPanel.add(transformedRadio, c);

        c.gridy = 1;
        bboxPanel.add(untransformedRadio, c);

        c.gridy = 2;
        bboxPanel.add(orientedRadio, c);

        // Runs after the radios are added and before the dimensions panel, so the saved mode is
        // shown whenever the page is rebuilt.
        selectBoundingBoxMode();

        c.gridy = 3;
        bboxPanel.add(createDimensionsPanel(), c);

        return bboxPanel;
    }

    private void selectBoundingBoxMode() {
        // Defaults to 0, the untransformed box. A stored value outside 0 to 2 leaves no radio
        // selected, and update and actionPerformed then both fall through to the oriented mode.
        int boxSelection = getActiveBean().getProfile().getInteger("SMView", "SM_BOUNDING_BOX_SELECTION", 0);
        untransformedRadio.setSelected(boxSelection == 0);
        transformedRadio.setSelected(boxSelection == 1);
        orientedRadio.setSelected(boxSelection == 2);
    }

    private CPanel createDimensionsPanel() {
        CPanel panel = GUIFactory.createPanel(new GridBagLayout());

        panel.setBorder(null);

        GridBagConstraints c = new GridBagConstraints();

        c.insets.left = 10;
        c.insets.right = 10;
        c.insets.top = 3;
        c.insets.bottom = 3;
        c.anchor = GridBagConstraints.WEST;

        // x axis
        CLabel label = GUIFactory.createLabel(localize("X_AXIS_"));

        // The axis and center fields span grid columns 1 and 2. Width, height and depth use column
        // 1 only, and column 2 of the height row holds the units panel.
        c.gridx = 0;
        c.gridy = 0;
        panel.add(label, c);

        c.gridx = 1;
        c.gridwidth = 2;
        panel.add(xAxisField, c);
        // gridwidth is reset after each spanning field because the one constraints object is
        // reused for every following cell.
        c.gridwidth = 1;

        // yAxis
        label = GUIFactory.createLabel(localize("Y_AXIS_"));

        c.gridx = 0;
        c.gridy = 1;
        panel.add(label, c);

        c.gridx = 1;
        c.gridwidth = 2;
        panel.add(yAxisField, c);
        c.gridwidth = 1;

        // zAxis
        label = GUIFactory.createLabel(localize("Z_AXIS_"));

        c.gridx = 0;
        c.gridy = 2;
        panel.add(label, c);

        c.gridx = 1;
        c.gridwidth = 2;
        panel.add(zAxisField, c);
        c.gridwidth = 1;

        // center
        label = GUIFactory.createLabel(localize("CENTER_"));

        c.gridx = 0;
        c.gridy = 3;
        panel.add(label, c);

        c.gridx = 1;
        c.gridwidth = 2;
        panel.add(centerField, c);
        c.gridwidth = 1;

        // width
        label = GUIFactory.createLabel(localize("WIDTH_"));

        c.gridx = 0;
        c.gridy = 4;
        panel.add(label, c);

        c.gridx = 1;
        panel.add(widthField, c);

        // height
        label = GUIFactory.createLabel(localize("HEIGHT_"));

        c.gridx = 0;
        c.gridy = 5;
        panel.add(label, c);

        c.gridx = 1;
        panel.add(heightField, c);

        // units
        c.gridx = 2;
        // The units panel shares row 5 with the height field, in column 2.
        panel.add(createUnitsPanel(), c);

        // depth
        label = GUIFactory.createLabel(localize("DEPTH_"));

        c.gridx = 0;
        c.gridy = 6;
        panel.add(label, c);

        c.gridx = 1;
        panel.add(depthField, c);

        return panel;
    }

    private CPanel createUnitsPanel() {
        CPanel panel = GUIFactory.createPanel(new GridBagLayout());

        panel.setBorder(null);

        GridBagConstraints c = new GridBagConstraints();
        CLabel label = GUIFactory.createLabel(localize("UNITS_"));

        c.gridx = 0;
        c.gridy = 0;
        panel.add(label, c);

        c.gridx = 1;
        panel.add(unitsCombo, c);

        return panel;
    }

    private String localize(String key) {
        // Labels and radio text come from the dialog's resources; tooltips are loaded from the
        // "VueDialog" bundle through Resources.
        return dialog.getResource(key);
    }

    /**
     * This method is called when user changes units.
     */
    @Override
    public void onUnitChange(UnitChangeEvent ev) {
        // The chosen unit is saved to the profile before the refresh. It becomes the starting unit
        // for the next getPage or updateUnitFromProfile call.
        getActiveBean().getProfile().addInteger("Options", "MEASUREMENTUNITS", unitSelector.getSelectedUnit());
        update();
    }

    /**
     * Returns true if the given unit type is supported.
     * @return true if the given unit type is supported.
     * @param type the unit type to be checked.
     */
    @Override
    public boolean hasType(int type) {
        // Reports support for type 1 only.
        return (1 == type);
    }
    
    /**
     * Called when user selects and delselcts different box selection modes.
     * 
     * @param ev the event
     */
    @Override
    public void actionPerformed(ActionEvent ev) {
        // Maps the radios to a mode, with untransformed checked first and oriented taken when
        // neither other radio is selected. The mode is saved to the profile before the fields are
        // refreshed.
        int type = (untransformedRadio.isSelected())
                   ? BOX_INITIAL
                   : ((transformedRadio.isSelected()) ? BOX_ACTUAL : BOX_ORIENTED);

        getActiveBean().getProfile().addInteger("SMView", "SM_BOUNDING_BOX_SELECTION", type);
        update();
    }

    /**
     * Updates displayed data based off of latest selections.
     *
     */
    
    public void update() {        
       
        // Checks transformed first, but because the radios share one group the result matches
        // actionPerformed's mapping.
        int type = (transformedRadio.isSelected())
                   ? BOX_ACTUAL
                   : ((untransformedRadio.isSelected()) ? BOX_INITIAL : BOX_ORIENTED);

        switch (type) {
        // The default label shares the actual-box branch, although the ternary above can only
        // yield one of the three modes.
        default:
        case BOX_ACTUAL:
            updateFromBoundingBox();

            break;

        case BOX_INITIAL:
            updateFromInitialBox();

            break;

        case BOX_ORIENTED:
            updateFromOrientedBox();

            break;
        }
    }

    private void updateFromBoundingBox() {
    	
        VueEntity entity[] = getSelectedEntities();      
    	// The actual box of the filtered selection, in the entities' own units; setRangeFields
    	// scales it for display.
    	PAN_CtlRange range = Vue3DUtil.getBoundingBox(entity);
        setRangeFields(range);
    }

    private void updateFromInitialBox() {      
       VueEntity entity[] = getSelectedEntities();
       // Like the actual mode, but asks Vue3DUtil for the initial bounding box of the same
       // filtered entities.
       PAN_CtlRange range = Vue3DUtil.getInitialBoundingBox(entity);       
        setRangeFields(range);
    }

    private void setRangeFields(PAN_CtlRange r) {
        // A null or empty range blanks every field, so values from an earlier selection are not
        // left on screen.
        if ((r == null) || r.isEmpty(true)) {
           
            setFieldText(xAxisField, "");
            setFieldText(yAxisField, "");
            setFieldText(zAxisField, "");
            setFieldText(centerField, "");
            setFieldText(widthField, "");
            setFieldText(heightField, "");
            setFieldText(depthField, "");
        } else {
            
            // An axis-aligned range always has the world axes as its directions, so these three
            // fields are fixed text and are not scaled.
            setFieldText(xAxisField, "(1.0, 0.0, 0.0)");
            setFieldText(yAxisField, "(0.0, 1.0, 0.0)");
            setFieldText(zAxisField, "(0.0, 0.0, 1.0)");

            // get scale factor between entity units and display units
            double scale = getUnitScale();

            // Only the center and the three lengths are multiplied by the unit scale; each length
            // is scaled separately.
            setPointField(centerField, r.center().scale(scale));
            setNumberField(widthField, r.width() * scale);
            setNumberField(heightField, r.height() * scale);
            setNumberField(depthField, r.depth() * scale);
        }
    }

    private void updateFromOrientedBox() {
        Vue3DController controller3D = getActiveBean().getController().get3DController();
        // Unlike the other two modes, this passes the selector's raw array to getMassProperties,
        // without the entity filter or the fallback to the controller's own entity.
        VueMassProperties mmp = controller3D.getMassProperties(controller3D.getSelector().get());
        PAN_CtlOrientedRange r = null;

        try {
            if (mmp != null) {
                r = mmp.getOrientedBBox();
            }
        } catch (Exception e) {
            // Any exception from the oriented box is reported through Messages.error, and r stays
            // null, so the fields below are blanked.
            Messages.error("Failed to get oriented bounding box");
        }

        if (r == null) {
            
            setFieldText(xAxisField, "");
            setFieldText(yAxisField, "");
            setFieldText(zAxisField, "");
            setFieldText(centerField, "");
            setFieldText(widthField, "");
            setFieldText(heightField, "");
            setFieldText(depthField, "");
        } else {
            PAN_CtlPoint xAxis = r.getAxis(0, null);
            PAN_CtlPoint yAxis = r.getAxis(1, null);
            PAN_CtlPoint zAxis = r.getAxis(2, null);
            PAN_CtlPoint center = r.getCenter(null);
            // The three getExtent values are scaled and shown in the width, height and depth
            // fields as they stand.
            double halfWidth = r.getExtent(0);
            double halfHeight = r.getExtent(1);
            double halfDepth = r.getExtent(2);

            // Axis vectors are directions, so they are shown unscaled. Only the center and the
            // extents go through getUnitScale.
            setPointField(xAxisField, xAxis);
            setPointField(yAxisField, yAxis);
            setPointField(zAxisField, zAxis);

            // get scale factor between entity units and display units
            double scale = getUnitScale();

            setPointField(centerField, center.scale(scale));
            setNumberField(widthField, halfWidth * scale);
            setNumberField(heightField, halfHeight * scale);
            setNumberField(depthField, halfDepth * scale);
        }
    }
    
    private double getUnitScale() {
        VueEntity entity[] = getSelectedEntities();
        VueMassProperties mmp = this.getActiveBean().getController().get3DController().getMassProperties(entity);          
        // The entity unit has its own fallback chain: mass properties, then the file's insertion
        // units, then 1, with 0xffff meaning not set at each step.
        int curUnits = mmp.getLengthUnit();
        
        if(curUnits == 0xffff){
        	
        	curUnits = getActiveBean().getFileInfo().getInsertion().units;
        	        	
        }
       
        if(curUnits == 0xffff){
        	curUnits = 1;
        }

        // The scale is the conversion factor of the display unit divided by that of the entity
        // unit. For example, factors of 2.0 and 0.5 give a scale of 4, so a width of 3 is shown as
        // 12.
        return Util.getConversionFactor(unitSelector.getSelectedUnit(), -1.0, getDefaultUnits()) /
                 Util.getConversionFactor(curUnits, -1.0, getDefaultUnits());
    }

    private void setPointField(CTextField field, PAN_CtlPoint p) {
        // Each coordinate is formatted by the dialog's formatDouble and wrapped as "(x, y, z)".
        setFieldText(field, "(" + formatNumber(p.x) + ", " + formatNumber(p.y) + ", " + formatNumber(p.z) + ")");
    }

    private String formatNumber(double n) {
        return dialog.formatDouble(n);
    }

    private void setNumberField(CTextField field, double n) {
        setFieldText(field, dialog.formatDouble(n));
    }

    private void setFieldText(CTextField field, String text) {
        // Whatever the field's earlier state, it ends up not editable, so the page stays
        // display-only.
        field.setEditable(true);
        field.setText(text);
        field.setEditable(false);

    }

    private VueEntity[] getSelectedEntities() {
        VueEntity[] array = getActiveBean().getController().get3DController().getSelector().get();

        // A null selection falls back to a one-element array holding the controller's own entity.
        // An empty non-null array is returned empty.
        if (array == null) {
            array = new VueEntity[] { getActiveBean().getController().get3DController().getVueEntity() };
        } else {
            // filter entities
            if (entityFilter != null) {
               EntityFilter filter = entityFilter;
                Vector vector = new Vector(array.length);

                for (int i = 0; i < array.length; i++) {
                    VueEntity e = array[i];

                    // Only entities the filter's ok method accepts are kept, and their order is
                    // preserved.
                    if (filter.ok(e)) {
                        vector.addElement(e);
                    }
                }

                // replace with filtered list
                if (vector.size() != array.length) {
                    array = new VueEntity[vector.size()];
                    vector.copyInto(array);
                }
            }
        }

        return array;
    }

    private VueBean getActiveBean() {
        // Resolved on every call, so after a view switch every read and profile write goes to the
        // new active view's bean.
        return dialog.getFrame().getActiveView().c();
    }

    private int getFractionalDigits() {
        return dialog.getNumFractionalDigits();
    }

    /**
     * Sets the entity filter.
     *
     */
    public void setEntityFilter(EntityFilter filter) {
        entityFilter = filter;
    }

    /**
     * get the current eneties unit
     * 
     * @return current entities unit
     */
    private int getDefaultUnits() {

        // File insertion units win. If they are 0xFFFF, the profile's DEFAULTFILEUNITS is used,
        // defaulting to 1.
        int fileUnits = this.getActiveBean().getFileInfo().getInsertion().units;

        if (fileUnits == 0xFFFF) {

            fileUnits = getActiveBean().getProfile().getInteger("Options","DEFAULTFILEUNITS",1);

        }

        return fileUnits;
    }
    /**
     * Updates the selected unit from the profile.
     */
    public void updateUnitFromProfile(){
    	// Unlike getPage, this has no 0xffff fallback: the stored MEASUREMENTUNITS value, or 1
    	// when absent, goes straight to the combo.
    	int sysUnits = this.getActiveBean().getProfile().getInteger("Options", "MEASUREMENTUNITS",
                1);
    	
    	unitSelector.setSelectedUnit(sysUnits);
    }

	
}
