/*
 * Measures an arc, either from one arc edge picked in the model or from three picked points, and
 * shows its centre, radius, axis ratio, length and start, end and sweep angles. A radio pair
 * chooses the mode: in arc mode (entity type 8) one pick is measured at once, while in three-point
 * mode (type 9) the vertex, edge and face toggle buttons choose what can be snapped, and a fourth
 * pick starts a new set. addEntity collects picks and calls updateArcMeasurement, which fills the
 * read-only fields and stores the centre point and ArcGeometry that draw then uses. Calibration
 * rescales only the length-type fields, and the radio and snap choices are saved to the profile on
 * every clear.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.core.Constants;
import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.jvue3d.EntityTypeFilter;
import com.melsanor.jvue3d.RayTraceOptions;
import com.melsanor.jvue3d.VueArcInfo;
import com.melsanor.jvue3d.VueEdgeInfo;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueMassProperties;
import com.melsanor.smaction.dialogs.units.AngleUnits;
import com.melsanor.smaction.dialogs.units.UnitComboController;
import com.melsanor.smaction.dialogs.units.UnitField;
import com.melsanor.util.Maths;
import com.melsanor.util.Units;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public class MeasureArcPage extends MeasurePage implements ItemListener {
    public static final double FIVE_DEGREES_RAD = 0.08726646259971647;
    private static final int MAX_ENTITIES = 10;
    
    private CRadioButton arcGeometryRadio, angleVertexRadio;
    private CButton vertexSnapButton, edgeSnapButton, faceSnapButton;
    private CButton calibrateButton;

    private UnitComboController lengthUnitSelector, angleUnitSelector;
    private UnitField radiusUnitField, lengthUnitField, startAngleUnitField, 
                      endAngleUnitField, sweepUnitField;
    
    private CoordFields centerCoordFields;
    private CTextField startAngleTextField, endAngleTextField, sweepTextField, 
                       radiusTextField, ratioTextField, lengthTextField;
    private CComboBox lengthUnitCombo, angleUnitCombo;
    
    private ArcGeometry arcGeometry = null;
    private PAN_CtlPoint centerPoint = null;

    public MeasureArcPage(VueBasicDialog aParent) {
        super(aParent);
        initComponents();
        buildPanel();
        // Only entities of the codes 4 and 6 pass the selection filter. initComponents must run
        // before buildPanel, because the panels add the components it creates.
        setEntityFilter(new EntityTypeFilter(new int[] {4, 6}));
    }

    /**
     * A null trace result, or one with no first entity, is ignored. When isEntityMeasurable
     * returns true the method returns at once and does not pass the selection on; otherwise the
     * selection goes to the superclass handler.
     */
    public void onSelection(RayTraceOptions traceOptions, boolean b) {
        if (traceOptions == null) {
            return;
        }
        VueEntity entity = getFirstEntity(traceOptions);
        if (entity == null) {
            return;
        }
        if(isEntityMeasurable(entity)) {
            return;
        }
        super.onSelection(traceOptions, b);
    }

 
    private PAN_CtlPoint getCenterPoint() {
        return centerPoint;
    }

    private void setCenterPoint(PAN_CtlPoint pnt) {
        centerPoint = pnt;
    }

    private ArcGeometry getArcGeometry() {
        return arcGeometry;
    }

    private void setArcGeometry(ArcGeometry ag) {
        arcGeometry = ag;
    }

    /**
     * Switching mode with either radio button clears any partial measurement and enables the snap
     * toggles only for three-point mode. Each toggle button flips its own selected state. Snap
     * options are refreshed after every event, including ones passed to the superclass.
     */
    public void actionPerformed(ActionEvent evt) {      
       Object source = evt.getSource();
        if (source == calibrateButton) {
            performCalibration();
        }
        else if (source == arcGeometryRadio) {
            clear(false);
            vertexSnapButton.setEnabled(false);
            edgeSnapButton.setEnabled(false);
            faceSnapButton.setEnabled(false);
        }
        else if (source == angleVertexRadio) {
            clear(false);
            vertexSnapButton.setEnabled(true);
            edgeSnapButton.setEnabled(true);
            faceSnapButton.setEnabled(true);
        }
        else if (source == vertexSnapButton) {
            setButtonSelected(vertexSnapButton, !vertexSnapButton.isSelected());
        }
        else if (source == edgeSnapButton) {
            setButtonSelected(edgeSnapButton, !edgeSnapButton.isSelected());
        }
        else if (source == faceSnapButton) {
            setButtonSelected(faceSnapButton, !faceSnapButton.isSelected());
        }
        else {
            super.actionPerformed(evt);
        }      
        updateSnapOptions();
    }

    public void itemStateChanged(ItemEvent evt) {
        // Only changes from the length-unit combo are handled; they set the page's measurement
        // units to the newly selected unit.
        if ((lengthUnitSelector != null) && (evt.getSource() == lengthUnitCombo)) {
            setMeasurementUnits(lengthUnitSelector.getSelectedUnit());
        }
    }

    /**
     * The measurement code is 0 in arc mode and 5 in three-point mode, and the boolean passed on
     * is true only in three-point mode. Extended snap and the snap tool's edge options are
     * switched on together with the matching radio button.
     */
    public boolean setSnapOptions(short[] restrictions) {
        int tempMeasurement = (arcGeometryRadio.isSelected()) ? 0 : 5;
        setExtendedSnap(arcGeometryRadio.isSelected());
        boolean result = setSnapOptions(restrictions, tempMeasurement == 5, (byte) 0, tempMeasurement);
        getSnapTool().enableEdgeOptions(angleVertexRadio.isSelected());
        return result;
    }

    public short getCurrentEntityType() {
        if (arcGeometryRadio.isSelected()) {
            return 8;
        }
        return 9;
    }
    
    /**
     * Results from the previous pick set are dropped first, so draw and the fields never pair new
     * points with an old centre. Arc mode and a fourth pick both clear the list, so arc mode holds
     * one entity and three-point mode at most three. In three-point mode a point that fails
     * isNonCollinear shows a warning and returns the old count without adding it. The measurement
     * is recomputed only when three points are present, or right after an arc is added.
     */
    @Override
    public int addEntity(EntityControlPoints ec, boolean b) {              
        setCenterPoint((PAN_CtlPoint) null);
        setArcGeometry((ArcGeometry) null);
        int entityNumber = getEntityCount();
        short entityType = getCurrentEntityType();
        if (entityNumber > 2 || entityType == 8) {
            clear(false);
        }
        if (entityType == 9) {
            if (!isNonCollinear(ec.getPointA())) {
                String title = getDialogString("JVUE_SHORTNAME", "VueFrame");
                String message = getDialogText("DIFFERENT_VERTEX");
                GUIFactory.createOptionPane().showMessageDialog(getVueBean().getClientArea(), 
                        message, title, 2);
                return entityNumber;
            }
        }
        entityNumber = super.addEntity(ec, b);
        if (entityNumber > 2 || entityType == 8) {
            updateArcMeasurement();
        }
        return entityNumber;
    }

    /**
     * Both branches rely on updateArcMeasurement having already set the centre point and, in
     * three-point mode, the ArcGeometry. Each picked point gets a marker, but the arc itself is
     * drawn only once three points exist.
     */
    public void draw(Graphics g) {
        PAN_CtlPoint[] points;
        super.draw(g);
        int entityNumber = getEntityCount();
        if (getCurrentEntityType() == 8) {
            if (entityNumber > 0) {
                drawEntityArc(g, getEntity(0).getEntity());
            }
        }
        else {           
            points = new PAN_CtlPoint[entityNumber];
            for (int loop = 0; loop < entityNumber; loop++) {
                points[loop] = getEntity(loop).getPointA();
                drawPointMarker(g, points[loop], 0);
            }
            if(entityNumber > 2) {
                drawArc(g, points);
            }
        }
    }

    /**
     * Recomputes only when a measurement could already exist: three points in three-point mode, or
     * one arc in arc mode.
     */
    public void onCoordinateSystemChanged() {
        int entityNumber = getEntityCount();
        if (entityNumber > 2 || (getCurrentEntityType() == 8 && entityNumber > 0)) {
            updateArcMeasurement();
        }
    }

    /**
     * The dialog is seeded with the radius currently shown and the unit from getCurrentUnit(1).
     * Nothing changes unless the user confirms it.
     */
    public void performCalibration() {
        SMVueCalibratDialog calibrationDialog = new SMVueCalibratDialog(getFrame());
        calibrationDialog.setRes("RAD_CALIBR", "MEASURED_RAD");
        calibrationDialog.set(radiusUnitField.getValue(), getCurrentUnit(1));
        calibrationDialog.show();
        if (calibrationDialog.isConfirmed()) {
            setCalibration(calibrationDialog.getCalibration());
        }
    }
    
    /**
     * The factor is applied to the centre coordinates, radius and length. The angle fields are
     * left unscaled.
     */
    protected void setCalibration(double aCalibration) {
        double calibrationFactor = Units.getCalibrationFactor(1, aCalibration);
        centerCoordFields.setCalibration(calibrationFactor);
        radiusUnitField.setScale(calibrationFactor);
        lengthUnitField.setScale(calibrationFactor);
        applyCalibration(calibrationFactor);
    }

    /**
     * Resets every output field and disables calibration until the next measurement. It then saves
     * the radio and snap choices, so these choices persist whenever the page is cleared.
     */
    public void clear(boolean b) {                                        
        setMeasurementPerformed(false);
        calibrateButton.setEnabled(false);
        centerCoordFields.clear();
        radiusUnitField.clear();
        lengthUnitField.clear();
        startAngleUnitField.clear();
        endAngleUnitField.clear();
        sweepUnitField.clear();
        ratioTextField.setText("");
        super.clear(b);
        saveSettings();
    }   
    
    /**
     * The snap toggles are stored as a bit mask: vertex 1, edge 2, face 4. For example, vertex
     * plus face stores 5. initComponents reads the mask back and defaults to 7, which turns on all
     * three.
     */
    private void saveSettings() {
        getProfile().addBoolean("Options", "ARC_ENTITY_SNAP", arcGeometryRadio.isSelected());
        getProfile().addInteger("SMView", "ARC_ANGLE_UNIT", angleUnitSelector.getSelectedUnit());
        int geomSnap = 0;
        if (vertexSnapButton.isSelected()) {
            geomSnap |= 1;
        }
        if (edgeSnapButton.isSelected()) {
            geomSnap |= 2;
        }
        if (faceSnapButton.isSelected()) {
            geomSnap |= 4;
        }
        getProfile().addInteger("Options", "ARC_GEOM_SNAP", geomSnap);
    }
    
    /**
     * The arc's stored centre and its start and end points are in the entity's own space, so each
     * is mapped through the entity's complete transform before the marker and the two radius
     * segments are drawn. arcPoint is reused as the output buffer for both end points.
     */
    private void drawEntityArc(Graphics g, VueEntity vueEntity) {
        HMatrix ctm = vueEntity.getEntityTransform().getCompleteTransform(null);
        PAN_CtlPoint pcp1 = ctm.transform(getCenterPoint(), null);
        drawPointMarker(g, pcp1, 1);
        PAN_CtlPoint arcPoint = new PAN_CtlPoint();
        VueEdgeInfo vueEdgeInfo = (VueEdgeInfo) vueEntity.getEntityInfo();
        drawSegment(g, pcp1, ctm.transform(vueEdgeInfo.getStartPoint(arcPoint), arcPoint));
        drawSegment(g, pcp1, ctm.transform(vueEdgeInfo.getEndPoint(arcPoint), arcPoint));
        outputHighlight(vueEntity);
    }

    /**
     * ctlpoints[0] and ctlpoints[2] are the first and third picks, so the radius segments run from
     * the centre to the two ends of the picked arc.
     */
    private void drawArc(Graphics g, PAN_CtlPoint[] ctlpoints) {
        drawPointMarker(g, getCenterPoint(), 1);
        drawSegment(g, getCenterPoint(), ctlpoints[0]);
        drawSegment(g, getCenterPoint(), ctlpoints[2]);
        getArcGeometry().draw(g);        
    }

    /**
     * Computes every displayed value and then writes all the fields in one pass. Exactly one
     * entity must be present in arc mode, or at least three points in three-point mode.
     */
    private void updateArcMeasurement() {
        double radius = 0, length = 0, startAngle = 0, endAngle = 0, ratio = 1;
        PAN_CtlPoint aPoint = null;
        
        if (getCurrentEntityType() == 8) {
            VueEntity entity = getEntity(0).getEntity();
            HMatrix matrix = entity.getEntityTransform().getCompleteTransform(null);
            VueArcInfo arcInfo = ((VueEdgeInfo) entity.getEntityInfo()).getArcInfo();
            PAN_CtlPoint tempPnt1 = arcInfo.getMajorAxis(null);
            PAN_CtlPoint tempPnt2 = arcInfo.getMinorAxis(null);
            // The radius is the major-axis length scaled by the entity transform. The ratio uses
            // the two unscaled axis lengths, so it is 1 for a circle. It also defaults to 1 when
            // there is no minor axis or the radius is zero.
            radius = (tempPnt1 == null) ? 0 : tempPnt1.norm() * matrix.getScale();
            ratio = ((tempPnt2 == null) || (radius == 0)) ? 1 : tempPnt2.norm() / tempPnt1.norm();
            startAngle = arcInfo.getStartAngle();
            endAngle = arcInfo.getEndAngle();
            setCenterPoint ( arcInfo.getCenter(getCenterPoint()));
            aPoint = matrix.transform( getCenterPoint(), null);
            // For a circular arc, length is radius times sweep; for example, radius 10 from 0 to
            // π/2 gives about 15.708. Elliptical arcs take their length from the mass properties
            // instead. If that call throws IllegalStateException, the method returns before
            // touching any field or the measured flag.
            if (Math.abs(ratio - 1) < 1e-12) {
                length = radius * (endAngle - startAngle);
            } else {
              try {
                VueMassProperties massProperties = get3DController().getMassProperties(new VueEntity[] {entity});
                length = (massProperties == null) ? 0 : massProperties.getLength();
              } catch (IllegalStateException e) {
                return;
              }
            }
        }
        else {
            PAN_CtlPoint[] ctlPoints = new PAN_CtlPoint[3];
            for (int i = 0; i < ctlPoints.length; i++) {
                ctlPoints[i] = getEntity(i).getPointA();
            }
            // The circle centre is computed from the three picks; aPoint is not transformed in
            // this branch, since the picks are used as they are. The length is the ArcGeometry
            // radius times its angle.
            setCenterPoint(Maths.computeCircleCenter(ctlPoints, getCenterPoint()));
            aPoint = getCenterPoint();
            setArcGeometry(new ArcGeometry(this, ctlPoints));
            radius = getArcGeometry().getRadius();
            double angle = getArcGeometry().getAngle();
            length = radius * angle;            
            // The start angle is measured in the x-y plane from the centre to the first pick. It
            // is shifted by whole turns, first until it is non-negative and then until start plus
            // sweep no longer passes a full turn. For example, a start of -π/2 with a sweep of π
            // first becomes 3π/2, then drops to -π/2, giving an end of π/2. The start can
            // therefore be negative.
            startAngle = Math.atan2(ctlPoints[0].y - getCenterPoint().y, ctlPoints[0].x - getCenterPoint().x);
            while (startAngle < 0) {
                startAngle += 6.283185307179586;
            }
            while (startAngle + angle > 6.283185307179586) {
                startAngle -= 6.283185307179586;
            }
            endAngle = startAngle + angle;
        }
        // Angle fields lose one significant digit when angle unit 1 is selected and more than four
        // digits are configured.
        int significantDigits = getSignificantDigits();
        int angleSigDigits = significantDigits;
        if (angleUnitSelector.getSelectedUnit() == 1 && angleSigDigits > 4) {
            angleSigDigits--;
        }
        centerCoordFields.setPoint(aPoint);
        radiusUnitField.setValue(radius, getModelUnit(), significantDigits);
        ratioTextField.setText(formatLength(ratio));
        lengthUnitField.setValue(length, getModelUnit(), significantDigits);
        // Angles are passed with unit code 0, the same code the angle fields were built with. The
        // sweep is end minus start, which equals the computed angle in both modes.
        startAngleUnitField.setValue(startAngle, 0, angleSigDigits);
        endAngleUnitField.setValue(endAngle, 0, angleSigDigits);
        sweepUnitField.setValue(endAngle - startAngle, 0, angleSigDigits);
        calibrateButton.setEnabled(true);
        setMeasurementPerformed(true);
    }
    
    /**
     * With no earlier picks, any non-null point passes, since the test vector stays (1,1,1). With
     * one pick, the vector is the offset from that pick. With two picks, it is the cross product
     * of the offsets to both picks. With three or more, the vector is zeroed, so every point
     * fails. A norm at or below 1e-12 counts as failing.
     */
    private boolean isNonCollinear(PAN_CtlPoint point) {
        // Rejects a point equal to the first vertex or collinear with the first two.
        if (point == null) {
            return false;
        }
        PAN_CtlPoint normVector = new PAN_CtlPoint(1, 1, 1);
        int numberPoints = getEntityCount();
        if (numberPoints > 0) {
            normVector.setPoint(point);
            normVector.offset(getEntity(0).getPointA());
        }
        double norm;
        if (numberPoints > 1) {
            normVector = new PAN_CtlPoint(point).offset(getEntity(1).getPointA()).cross(normVector);
        }
        if (numberPoints > 2) {
            normVector.setPoint(0, 0, 0);
        }
        norm = normVector.norm();
        return norm > 1e-12;
    }    
    
    /**
     * Arc mode restricts snapping to type 8. Three-point mode uses whatever the toggle buttons
     * allow.
     */
    public short[] getCurrentTypes() {
        if (arcGeometryRadio.isSelected()) {
            return new short[] {8};
        }
        return getGeomSnapTypes();
    }

    /**
     * The five-slot buffer fits the most that can be chosen: three edge codes plus one vertex code
     * and one face code. Edge codes come first. If no toggle is on, the result is null rather than
     * an empty array.
     */
    private short[] getGeomSnapTypes() {        
        short[] temp = new short[5];
        int index = 0;
        if (edgeSnapButton.isSelected()) {
            temp[index++] = 1;
            temp[index++] = 2;
            temp[index++] = 3;
        }        
        if (vertexSnapButton.isSelected()) {
            temp[index++] = 0;
        }
        if (faceSnapButton.isSelected()) {
            temp[index++] = 4;
        }
        short[] types = null;
        if (index > 0) {
            types = new short[index];
            for (int i = 0; i < index; i++) {
                types[i] = temp[i];
            }
        }
        return types;
    }

    /**
     * The snap toggles must exist before the radio buttons, because the saved arc-mode flag
     * enables or disables them. Each unit field registers with the units manager so that unit
     * changes reach it. Angle fields use unit code 0, and radius and length use code 1 with the
     * model unit. Every output text field is read-only.
     */
    protected void initComponents() {       
        vertexSnapButton = createButton("SM_SNAP_VERTEX");
        edgeSnapButton = createButton("SM_SNAP_EDGE");
        faceSnapButton = createButton("SM_SNAP_FACE");
        int geomSnap = getProfile().getInteger("Options", "ARC_GEOM_SNAP", 7);
        setButtonSelected(vertexSnapButton, (geomSnap & 1) != 0);
        setButtonSelected(edgeSnapButton, (geomSnap & 2) != 0);
        setButtonSelected(faceSnapButton, (geomSnap & 4) != 0);
        centerCoordFields = new CoordFields(this);
        startAngleTextField = GUIFactory.createTextField();
        centerCoordFields.getCoordTextField_GUI().setColumns(20);
        startAngleUnitField = new UnitField(startAngleTextField, 0, getDecimalPlaces(), getSignificantDigits());        
        getUnitsManager().addListener(startAngleUnitField);
        startAngleUnitField.setSupportedUnits(getSupportedUnits());
        endAngleTextField = GUIFactory.createTextField();
        endAngleUnitField = new UnitField(endAngleTextField, 0, getDecimalPlaces(), getSignificantDigits());
        getUnitsManager().addListener(endAngleUnitField);
        endAngleUnitField.setSupportedUnits(getSupportedUnits());
        sweepTextField = GUIFactory.createTextField();
        sweepUnitField = new UnitField(sweepTextField, 0, getDecimalPlaces(), getSignificantDigits());
        getUnitsManager().addListener(sweepUnitField);
        sweepUnitField.setSupportedUnits(getSupportedUnits());
        radiusTextField = GUIFactory.createTextField();
        radiusUnitField = new UnitField(radiusTextField, 1, getDecimalPlaces(), getSignificantDigits(), getModelUnit());
        getUnitsManager().addListener(radiusUnitField);
        radiusUnitField.setSupportedUnits(getSupportedUnits());
        ratioTextField = GUIFactory.createTextField();
        lengthTextField = GUIFactory.createTextField();
        lengthUnitField = new UnitField(lengthTextField, 1, getDecimalPlaces(), getSignificantDigits(), getModelUnit());
        getUnitsManager().addListener(lengthUnitField);
        lengthUnitField.setSupportedUnits(getSupportedUnits());
        int[] angleUnitList = Units.getList(AngleUnits.DEFAULT_UNITS, 0);
        angleUnitCombo = GUIFactory.createComboBox();        
        angleUnitSelector = new UnitComboController(angleUnitCombo, 0, angleUnitList, getUnitsManager());
        angleUnitSelector.setSelectedUnit(getProfile().getInteger("SMView", "ARC_ANGLE_UNIT", 1));
        int[] distanceUnitList = Constants.LENGTHUNITS_LIST;
        lengthUnitCombo = GUIFactory.createComboBox();
        lengthUnitSelector = new UnitComboController(lengthUnitCombo, 1, distanceUnitList, getUnitsManager(), getModelUnit());        
        // The length combo has two listeners: an ArcFieldChangeListener for actions, and this page
        // for item changes, which updates the measurement units.
        lengthUnitCombo.addActionListener(new ArcFieldChangeListener(this));
        lengthUnitSelector.setSelectedUnit(getProfile().getInteger("Options", "MEASUREMENTUNITS", 1));
        lengthUnitCombo.addItemListener(this);
        calibrateButton = createDialogButton("CALIBRATE");
        calibrateButton.setEnabled(false);
        calibrateButton.addActionListener(this);
        CButtonGroup entityFilterGroup = GUIFactory.createButtonGroup();
        angleVertexRadio = addRadioButton("ANGLE_VERTEX", entityFilterGroup, this);
        arcGeometryRadio = addRadioButton("ARC_GEOMETRY", entityFilterGroup, this);
        boolean arcSnap = getProfile().getBoolean("Options", "ARC_ENTITY_SNAP", false);
        if (arcSnap) {
            arcGeometryRadio.setSelected(true);
        }
        else {
            angleVertexRadio.setSelected(true);
        }
        vertexSnapButton.setEnabled(!arcSnap);
        edgeSnapButton.setEnabled(!arcSnap);
        faceSnapButton.setEnabled(!arcSnap);
        startAngleTextField.setEditable(false);
        endAngleTextField.setEditable(false);
        sweepTextField.setEditable(false);
        radiusTextField.setEditable(false);
        ratioTextField.setEditable(false);
        lengthTextField.setEditable(false);
        startAngleTextField.setColumns(10);
        endAngleTextField.setColumns(10);
        sweepTextField.setColumns(10);
        radiusTextField.setColumns(10);
        ratioTextField.setColumns(10);
        lengthTextField.setColumns(10);        
    }

    public void buildPanel() {
        CPanel f = getPanel();
        f.setLayout(new StackLayout(1, 3, 5, 5));
        f.setBorder(null);
        f.setName(getTitle());
        f.add((Component) createSnapPanel());
        f.add((Component) createMeasurePanel());
    }     
    
    /**
     * Puts the mode radio buttons beside a titled group holding the three snap toggles.
     */
    protected CPanel createSnapPanel() {
        CPanel pan = GUIFactory.createPanel(new StackLayout(2, 3, 5, 5));
        pan.setBorder(null);
        CPanel p = GUIFactory.createPanel(new StackLayout(1, 12, 5, 5));
        p.setBorder(null);
        p.add((Component) angleVertexRadio, BorderLayout.CENTER);
        p.add((Component) arcGeometryRadio, BorderLayout.CENTER);
        pan.add((Component) p);
        CPanel snapPanel = GUIFactory.createPanel(new StackLayout(3, 3, 5, 5));
        snapPanel.setBorder(GUIFactory.createTitledBorder(getDialogText("SM_SNAPPING_MODE")));
        snapPanel.add((Component) vertexSnapButton);
        snapPanel.add((Component) edgeSnapButton);
        snapPanel.add((Component) faceSnapButton);
        pan.add((Component) snapPanel);
        return pan;
    }

    /**
     * Lays out labelled rows for centre, radius, ratio and length. The length-unit combo shares
     * the ratio row and the calibrate button shares the length row. The angle fields go in their
     * own titled group with the angle-unit combo.
     */
    protected CPanel createMeasurePanel() {
        CPanel infoPanel = GUIFactory.createPanel(new StackLayout(2, 3, 5, 5));
        infoPanel.setBorder(null);
        infoPanel.add((Component) createDialogLabel("CENTER_"));
        infoPanel.add((Component) centerCoordFields.getCoordTextField_GUI());
        infoPanel.add((Component) createDialogLabel("RADIUS"));
        CPanel temp = GUIFactory.createPanel(new BorderLayout());
        temp.setBorder(null);
        temp.add((Component) radiusTextField, BorderLayout.WEST);
        temp.add((Component) createDialogLabel("DIST_UNITS"), BorderLayout.EAST);
        infoPanel.add((Component) temp);
        infoPanel.add((Component) createDialogLabel("RATIO_"));
        temp = GUIFactory.createPanel(new BorderLayout());
        temp.setBorder(null);
        temp.add((Component) ratioTextField, BorderLayout.WEST);
        temp.add((Component) lengthUnitCombo, BorderLayout.EAST);
        infoPanel.add((Component) temp);
        infoPanel.add((Component) createDialogLabel("LENGTH_"));
        temp = GUIFactory.createPanel(new BorderLayout());
        temp.setBorder(null);
        temp.add((Component) lengthTextField, BorderLayout.WEST);
        temp.add((Component) calibrateButton, BorderLayout.EAST);
        infoPanel.add((Component) temp);
                                       
        CPanel anglePanel = GUIFactory.createPanel(new StackLayout(4, 3, 5, 5));
        anglePanel.setBorder(GUIFactory.createTitledBorder(getDialogText("ANGLES")));
        anglePanel.add((Component) createDialogLabel("START"));
        anglePanel.add((Component) startAngleTextField);
        anglePanel.add((Component) createDialogLabel("END"));
        anglePanel.add((Component) endAngleTextField);
        anglePanel.add((Component) createDialogLabel("SWEEP"));
        anglePanel.add((Component) sweepTextField);
        anglePanel.add((Component) createDialogLabel("UNITS_"));
        anglePanel.add((Component) angleUnitCombo);
        
        CPanel fieldPanel = GUIFactory.createPanel(new StackLayout(1, 3, 5, 5));
        fieldPanel.setBorder(GUIFactory.createTitledBorder(getDialogText("ARC_INFO")));
        fieldPanel.add((Component) infoPanel);
        fieldPanel.add((Component) anglePanel);
        
        return fieldPanel;
    }
    
    public String getTitle() {
        return getDialogText("ARC");
    }

    /**
     * Called by MeasureDialog when this tab becomes selected, so that a unit changed elsewhere is
     * picked up.
     */
    public void updateLengthUnitFromProfile() {
        lengthUnitSelector.setSelectedUnit(getMeasurementUnits());
    }

    /**
     * These static accessors give other classes in the package read access to the centre point and
     * the centre coordinate fields.
     */
    static PAN_CtlPoint centerPointOf(MeasureArcPage page) {
        return page.getCenterPoint();
    }

    static CoordFields coordFieldsOf(MeasureArcPage page) {
        return page.centerCoordFields;
    }
}
