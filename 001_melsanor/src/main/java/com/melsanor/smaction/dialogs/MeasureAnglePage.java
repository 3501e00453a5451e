/*
 * Measures the angle between two directions picked in a 3D view and shows it, with selectable
 * units, in a read-only field. Each accepted pick goes through addEntity, where computeHitVector
 * turns it into a direction and stores it in the two-slot hitVectors array. Once both slots are
 * filled, updateAngle displays getAngle, and draw and getAnglePoints place the rays at a base pick
 * point. An optional reference plane puts the normal of the XY, XZ or YZ plane into the second
 * slot, so a single pick measures against that normal. Snap button states and the angle unit are
 * read from the profile at setup and written back on every clear.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.jvue3d.VueEdgeInfo;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueFaceInfo;
import com.melsanor.smaction.dialogs.units.AngleUnits;
import com.melsanor.smaction.dialogs.units.UnitComboController;
import com.melsanor.smaction.dialogs.units.UnitField;
import com.melsanor.util.Maths;
import com.melsanor.util.Messages;
import com.melsanor.util.Units;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public class MeasureAnglePage extends MeasurePage implements ItemListener
{
    /**
     * Unit normals indexed by planeComboBox position: XY gives the Z axis, XZ the Y axis, YZ the X
     * axis; getPlaneNormal hands out these shared instances directly.
     */
    private final static PAN_CtlPoint[] planeNormals = {new PAN_CtlPoint(0.0, 0.0, 1.0),
        new PAN_CtlPoint(0.0, 1.0, 0.0),
        new PAN_CtlPoint(1.0, 0.0, 0.0)};

    /**
     * Arrow colour per hitVectors slot: index 0 for the first direction, index 1 for the second.
     */
    private final static Color[] snapColors = new Color[]{ Color.yellow,
        Color.green};

    /**
     * Slot 0 holds the first measured direction; slot 1 holds the second one or, in plane mode,
     * the plane normal. Both non-null means the measurement is complete, and the next pick starts
     * over.
     */
    private PAN_CtlPoint[] hitVectors = new PAN_CtlPoint[2];
    private static final int    TEXT_COLUMNS = 10;

    private CButton     vertexButton;
    private CButton     edgeButton;
    private CButton     faceButton;
    private CCheckBox   planeCheckBox;
    private CComboBox   planeComboBox;

    private UnitComboController unitComboController;
    private UnitField  unitTextController;
    private CTextField angleField;

    private CLabel      unitsLabel;
    private CComboBox   unitsComboBox;

    public MeasureAnglePage(VueBasicDialog dialog)
    {
        super(dialog);

        initControls();
        buildPanel();
    }

    /**
     * Must run before buildPanel, which places these controls into panels; the constructor keeps
     * that order.
     */
    protected void initControls()
    {
        vertexButton        = createButton("SM_SNAP_VERTEX");
        edgeButton          = createButton("SM_SNAP_EDGE");
        faceButton          = createButton("SM_SNAP_FACE");

        // Snap bitmask: 1 vertex, 2 edge, 4 face, so the default 7 switches all three on;
        // saveSettings writes the same encoding back.
        int snapMode =  getProfile().getInteger("Options", "ANGLE_GEOM_SNAP", 7);
        setButtonSelected(vertexButton,   (snapMode & 1) != 0);
        setButtonSelected(edgeButton,     (snapMode & 2) != 0);
        setButtonSelected(faceButton,     (snapMode & 4) != 0);

        planeCheckBox       = createDialogCheckBox("WITH_PLANE");
        planeCheckBox.addActionListener(this);
        planeCheckBox.setSelected(false);

        planeComboBox = GUIFactory.createComboBox();
        planeComboBox.setMaximumRowCount(3);
        planeComboBox.addItem(getDialogText("XYPLANE"));
        planeComboBox.addItem(getDialogText("XZPLANE"));
        planeComboBox.addItem(getDialogText("YZPLANE"));
        planeComboBox.addItemListener(this);
        // The combo starts disabled because the checkbox starts unticked; actionPerformed keeps
        // the two in step afterwards.
        planeComboBox.setEnabled(planeCheckBox.isSelected());

        angleField = GUIFactory.createTextField();
        angleField.setEditable(false);
        angleField.setColumns(TEXT_COLUMNS);

        // Registered with the units manager so the shown angle follows unit changes; updateAngle
        // feeds it the radian value from getAngle.
        unitTextController =
            new UnitField(angleField, 0,
                                getDecimalPlaces(), getSignificantDigits());
        getUnitsManager().addListener(unitTextController);
        unitTextController.setSupportedUnits(getSupportedUnits());

        unitsLabel          = createDialogLabel("UNITS_");
        int[] unitList      = Units.getList(AngleUnits.DEFAULT_UNITS, 0);
        unitsComboBox       = GUIFactory.createComboBox();
        unitComboController =
            new UnitComboController(unitsComboBox, 0,
                                    unitList,     getUnitsManager());
        unitComboController.setSelectedUnit(getProfile().getInteger("SMView", "ANGLE_UNIT", 1));
    }

    protected CPanel createSnapPanel()
    {
        CPanel snapPanel = GUIFactory.createPanel(new FlowLayout());
        snapPanel.setBorder(
                       GUIFactory.createTitledBorder(getDialogText("SM_SNAPPING_MODE")));
        snapPanel.add((Component) vertexButton);
        snapPanel.add((Component) edgeButton);
        snapPanel.add((Component) faceButton);
        return snapPanel;
    }

    public void buildPanel()
    {
        // Snap buttons and plane controls are stacked above the angle field with its unit label
        // and selector.
        CPanel planePanel = GUIFactory.createPanel(new StackLayout(2, 3, 5, 5));
        planePanel.setBorder(GUIFactory.createTitledBorder(getDialogText("PLANE")));
        planePanel.add((Component) planeCheckBox);
        planePanel.add((Component) planeComboBox);

        CPanel snapAndPlanePanel = GUIFactory.createPanel(new StackLayout(1, 3, 5, 5));
        snapAndPlanePanel.setBorder(null);
        snapAndPlanePanel.add((Component) createSnapPanel());
        snapAndPlanePanel.add((Component) planePanel);

        CPanel anglePanel = GUIFactory.createPanel(new StackLayout(3, 3, 5, 5));
        anglePanel.setBorder(GUIFactory.createTitledBorder(getDialogText("MEASURED_ANGLE")));
        anglePanel.add((Component) angleField);
        anglePanel.add((Component) unitsLabel);
        anglePanel.add((Component) unitsComboBox);

        CPanel panel = getPanel();
        panel.setLayout(new StackLayout(1, 3, 5, 5));
        panel.setBorder(GUIFactory.createEmptyBorder(new Insets(10, 10, 10, 10)));
        panel.setBorder(null);
        panel.setName(getTitle());
        panel.add((Component) snapAndPlanePanel);
        panel.add((Component) anglePanel);

    }

    /**
     * Snap buttons toggle their own selection. Ticking the plane box fills an empty slot 1 with
     * the plane normal and recomputes; any other checkbox change, unticking included, goes through
     * clear(false), which resets slot 1 to getPlaneNormal, null when unticked. Every event ends
     * with updateSnapOptions so the snap filter follows the buttons.
     */
    public void actionPerformed(ActionEvent event)
    {
        Object source = event.getSource();

        if (source == vertexButton)
        {
            setButtonSelected(vertexButton, ! vertexButton.isSelected());
        }
        else if (source == edgeButton)
        {
            setButtonSelected(edgeButton, ! edgeButton.isSelected());
        }
        else if (source == faceButton)
        {
            setButtonSelected(faceButton, ! faceButton.isSelected());
        }
        else if (source == planeCheckBox)
        {
            planeComboBox.setEnabled(planeCheckBox.isSelected());
            if (planeCheckBox.isSelected() && hitVectors[1] == null)
            {
                hitVectors[1] = getPlaneNormal();
                updateAngle();
            }
            else
            {
                clear(false);
            }
        }

        updateSnapOptions();
    }

    /**
     * Folds the requested snap types into a bitmask: type 4 sets bit 1, type 1 sets bit 2, other
     * types add nothing, and a null array gives 0. Example: {1, 4} yields 3, which is passed on to
     * the base overload.
     */
    @Override
    public boolean setSnapOptions(short[] snapTypes)
    {
        byte options = 0;
        for (int i = 0; snapTypes != null && i < snapTypes.length; i ++)
        {
            if (snapTypes[i] == 4)
            {
                options |= 1;
            }
            else if (snapTypes[i] == 1)
            {
                options |= 2;
            }
        }

        return setSnapOptions(snapTypes, false, options, 1);
    }

    /**
     * Selecting another plane replaces slot 1 with its normal, even if slot 1 held a picked
     * direction, and recomputes the angle.
     */
    public void itemStateChanged(ItemEvent event)
    {
        if (event.getSource() == planeComboBox)
        {
            hitVectors[1] = getPlaneNormal();
            updateAngle();
        }
    }

    /**
     * Check that the picked point exists and differs from the previously
     * picked one; otherwise show a message.
     *
     * @param        point picked entity
     * @return        true if the point can be used
     */
    private boolean checkNewPoint(EntityControlPoints point)
    {
        int entityCount = getEntityCount();
        if (entityCount > 0)
        {
            PAN_CtlPoint hit = point.getPointA();
            // Only the last pick is compared, by its point A; a pick without point A is also
            // rejected whenever earlier picks exist. The first pick is never rejected here.
            if (hit == null || hit.equals(getEntity(entityCount - 1).getPointA()))
            {
                String appName     = getDialogString("JVUE_SHORTNAME", "VueFrame");
                String message     = point.getEntity().getType() == VueEntity.TYPE_EDGE
                                   ? getDialogText("DIFFERENT_EDGE")
                                   : getDialogText("DIFFERENT_VERTEX");
                GUIFactory.createOptionPane().showMessageDialog(getVueBean().getClientArea(), message, appName,
                                              2);
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the entity count after the pick. On any rejection the count comes back unchanged,
     * which is 0 if a complete measurement was just cleared.
     */
    public int addEntity(EntityControlPoints point, boolean snapped)
    {
        int entityCount  = getEntityCount();
        // Only add the entity if it exists.
        if ( point != null )
        {
            if (point.getEntity() == null)
            {
                return entityCount;
            }

            // start a new measurement once both vectors are set
            if (hitVectors[0] != null && hitVectors[1] != null)
            {
                // In plane mode clear refills slot 1 with the plane normal, so the new pick lands
                // in slot 0 and completes the measurement alone.
                clear(false);
                entityCount = 0;
            }

            if (!checkNewPoint(point))
            {
                return entityCount;
            }

            try
            {
                // The copy lets a failed computation be undone, because the edge branch of
                // computeHitVector can write slot 0 before failing. A vertex pick is kept even
                // without a vector, so it can act as origin for the following pick.
                PAN_CtlPoint[] previousVectors = hitVectors.clone();
                if (!computeHitVector(point) && point.getEntity().getType() != VueEntity.TYPE_VERTEX)
                {
                    hitVectors = previousVectors;
                    return entityCount;
                }
            }
            catch (Exception ex)
            {
                Messages.debugMsg("Failed to set hit vector!!!", ex);
                // On an exception the pick is not added. A false return value from
                // computeHitVector rejects the pick too, except for a first vertex pick.
                return entityCount;
            }

            // The pick is registered with the base class only after its vector is stored, so
            // getEntityCount inside computeHitVector still excludes the current pick.
            entityCount = super.addEntity(point,  snapped);
            updateAngle();
        }

        return entityCount;
    }

    /**
     * Returns radians, or 0 while either slot is empty. The dot product is the cosine only for
     * unit vectors and is clamped because rounding can push it just past ±1, where acos gives NaN;
     * e.g. 1.0000000002 becomes 1 and yields 0. Results under 1e-9 are snapped to exactly 0.
     */
    public double getAngle()
    {
        if (hitVectors[0] != null && hitVectors[1] != null)
        {
            double dot = hitVectors[0].dot(hitVectors[1]);
            if (dot > 1.0)
            {
                dot = 1.0;
            }

            if (dot < -1.0)
            {
                dot = -1.0;
            }

            dot = Math.acos(dot);
            // Take care of round off error
            if (dot < 1.0e-09)
            {
                dot = 0.0;
            }

            return dot;
        }

        return 0;
    }

    /**
     * Marks the measurement done and shows the value only when both slots are filled; otherwise
     * clears the field. The client area is repainted either way so draw shows the new state.
     */
    private void updateAngle()
    {
        if (hitVectors[0] != null && hitVectors[1] != null)
        {
            unitTextController.setValue(getAngle(), 0, getSignificantDigits());
            setMeasurementPerformed(true);
        }
        else
        {
            setMeasurementPerformed(false);
            unitTextController.clear();
        }

        getVueBean().getClientArea().repaint();
    }

    /**
     * Marks every vertex pick, then draws both hit vectors as arrows from a single base pick
     * point.
     */
    public void draw(Graphics client_dc)
    {
        super.draw(client_dc);

        int entityCount = getEntityCount();
        if (entityCount == 0)
        {
            return;
        }

        int vertexCount          = 0;
        PAN_CtlPoint[]           tmpPoints  = new PAN_CtlPoint[entityCount];
        for (int i = 0; i < entityCount; i ++)
        {
            tmpPoints[i] = getEntity(i).getPointA();
            if (getEntity(i).getEntity().getType() == VueEntity.TYPE_VERTEX)
            {
                vertexCount ++;
                drawPointMarker( client_dc, tmpPoints[i], 0);
            }
        }
        if (hitVectors[0] == null)
        {
            return;
        }

        // Draw the measured angle rays
        int rayBase = 0;

        // The base moves to the second pick when the first pick is a vertex or two vertices were
        // picked; e.g. vertex then face gives base 1, the face point. With a lone vertex pick,
        // base 1 equals the count and nothing more is drawn.
        if (vertexCount >= 2 || (vertexCount == 1 && getEntity(0).getEntity().getType() == VueEntity.TYPE_VERTEX))
        {
            rayBase = 1;
        }

        if (rayBase >= entityCount)
        {
            return;
        }

        drawPointMarker(client_dc, tmpPoints[rayBase], 0);
        drawArrowVector( client_dc, tmpPoints[rayBase], hitVectors[0], snapColors[0]);

        if (hitVectors[1] != null)
        {
            drawArrowVector(client_dc, tmpPoints[rayBase], hitVectors[1], snapColors[1]);
        }
    }

    @Override
    public void setCalibration(double calibration)
    {
        //  No calibration for angle
    }

    /**
     * Slot 1 is reset to the plane normal rather than null, so plane mode carries over to the next
     * measurement. Settings are saved on every clear.
     */
    public void clear(boolean clearProfileFlag)
    {
        setMeasurementPerformed(false);
        unitTextController.clear();

        hitVectors[0] = null;
        hitVectors[1] = getPlaneNormal();

        super.clear(clearProfileFlag);
        saveSettings();
    }

    private void saveSettings()
    {
        // Persists the unit and the snap bitmask under the same keys initControls reads, so the
        // next page opens with these choices.
        getProfile().addInteger("SMView", "ANGLE_UNIT", unitComboController.getSelectedUnit());

        int snapMode = 0;
        if (vertexButton.isSelected() == true)
        {
            snapMode |= 1;
        }
        if (edgeButton.isSelected() == true)
        {
            snapMode |= 2;
        }
        if (faceButton.isSelected() == true)
        {
            snapMode |= 4;
        }
        getProfile().addInteger("Options", "ANGLE_GEOM_SNAP", snapMode);
    }

    /**
     * Draws two segments meeting at controlPoints[1] and an arc between them whose radius is half
     * the shorter distance from the stored vectors to the corner, with arc points spaced 10
     * degrees (10π/180 rad) apart. The hitVectors entries are changed in place and left
     * normalized.
     */
    private void drawAngle(Graphics client_dc, PAN_CtlPoint[] controlPoints)
    {
            // Draw rays
        drawSegment(client_dc, controlPoints[0],
                    controlPoints[1]);
        drawSegment(client_dc, controlPoints[1],
                    controlPoints[2]);
        hitVectors[0].setPoint(controlPoints[0]);
        hitVectors[1].setPoint(controlPoints[2]);

            // Get radius
        double radius = Math.min(hitVectors[0].offset(controlPoints[1]).norm(),
                                 hitVectors[1].offset(controlPoints[1]).norm()) / 2;

            // Get arc start and perpendicular vectors
        PAN_CtlPoint start = (new PAN_CtlPoint(hitVectors[0])).normalize().scale(radius);
        // Crossing the normal of both rays with the first ray again gives a direction
        // perpendicular to that ray inside their common plane, so start and axis span the arc's
        // plane.
        PAN_CtlPoint axis  = hitVectors[0].cross(hitVectors[1]);
        axis = axis.cross(hitVectors[0]).normalize().scale(radius);

            // Adjust to normalized vectors
        hitVectors[0].normalize();
        hitVectors[1].normalize();

            // Get angle
        double angle = Math.acos(hitVectors[0].dot(hitVectors[1]));

            // Draw arc
        drawPolyline(client_dc,
                      Maths.getArcPoints(controlPoints[1], start, axis,
                                         0, angle, 10*java.lang. StrictMath.PI / 180.0));
    }

    /**
     * Compute the hit vector for the picked entity and store it in the
     * next free slot.
     *
     * @return false if no vector could be determined
     */
    private boolean computeHitVector(EntityControlPoints point)
    {
        // The target slot is 0 while slot 0 is empty, else 1. The branch follows the entity type
        // number: 9 uses the offset between this and the previous pick's point A, 8 reads edge
        // data, 7 reads face data, and any other type fails.
        PAN_CtlPoint end;
        int entityCount = getEntityCount();
        int i =  hitVectors[0] == null ? 0 : 1;

        switch (point.getEntity().getType())
        {
        case 9:
            if (entityCount > 0)
            {
                end = new PAN_CtlPoint(point.getPointA());
                end.offset(getEntity(entityCount - 1).getPointA());
                // When the only earlier pick is a vertex, the offset is reversed; with no earlier
                // pick this branch returns false.
                if (entityCount == 1 && getEntity(0).getEntity().getType() == VueEntity.TYPE_VERTEX)
                {
                    end.scale(-1.0);
                }
                hitVectors[i]= end.normalize();
                break;
            }
            return false;

        case 8:
            // When the only earlier pick is a vertex, slot 0 becomes the reversed, normalized
            // offset between this pick's point B and that vertex, and the pick's own direction
            // goes to slot 1, so one pick completes the measurement.
            if (entityCount == 1 && getEntity(0).getEntity().getType() == VueEntity.TYPE_VERTEX)
            {
                end = new PAN_CtlPoint(point.getPointB());
                end.offset(getEntity(0).getPointA());
                hitVectors[0] = end.scale(-1.0).normalize();
                i = 1;
            }

            // Point D is used when present. Otherwise the direction is end minus start of the edge
            // after the entity's complete transform, and only edges of shape 2 provide it.
            hitVectors[i] = point.getPointD();
            if (hitVectors[i] == null)
            {
                        // Add the highlight box
                VueEntity entity = point.getEntity();
                addDefaultHighlight(entity);
                HMatrix entityTransform = entity.getEntityTransform().getCompleteTransform(null);

                        // We need to transform the start and end points of the edge
                VueEdgeInfo edgeInfo           = (VueEdgeInfo) entity.getEntityInfo();

                if (edgeInfo.getShape() == 2)
                {
                    PAN_CtlPoint start = edgeInfo.getStartPoint(null);
                    end             = edgeInfo.getEndPoint(null);

                    hitVectors[i] = entityTransform.transform(end, end).offset(entityTransform.transform(start, start));
                    hitVectors[i].normalize();
                }
                else
                {
                    Messages.debugMsg("Failed to set hit vector: Edge tangent is not available");
                    return false;
                }
            }
            break;

        case 7:
            if (entityCount == 1 && getEntity(0).getEntity().getType() == VueEntity.TYPE_VERTEX)
            {
                end = new PAN_CtlPoint(point.getPointB());
                end.offset(getEntity(0).getPointA());
                hitVectors[0] = end.scale(-1.0).normalize();
                i = 1;
            }
            hitVectors[i] = point.getPointD();

                    // Get the face geometry
            VueEntity entity = point.getEntity();
            VueFaceInfo faceInfo = (VueFaceInfo) entity.getEntityInfo();

            PAN_CtlPoint normal = null;
            // For faces of shape 8 the stored direction is used, with translation removed before
            // transforming because it is a direction, not a position; point C is the fallback.
            if (faceInfo.getShape() == 8)
            {
                normal = faceInfo.getDirection(null);
                if (normal != null)
                {
                    HMatrix entityTransform = entity.getEntityTransform().getCompleteTransform(null);
                    normal = entityTransform.removeTranslation().transform(normal, normal).normalize();
                }
            }
            if (normal == null)
            {
                        // No face direction available, use the face normal at the hit
                normal = point.getPointC();
            }

            hitVectors[i] = normal;
            if (hitVectors[i] == null)
            {
                Messages.debugMsg("Failed to set hit vector: Face normal is not available");
                return false;
            }
            break;

        default:
            Messages.debugMsg("Failed to set hit vector: Hit type ot supported");
            return false;
        }

        return true;
    }

    public boolean isPlaneSelected()
    {
        return planeCheckBox.isSelected();
    }

    /**
     * Returns null when plane mode is off, which leaves slot 1 free for a picked direction.
     */
    public PAN_CtlPoint getPlaneNormal()
    {
        if (isPlaneSelected())
        {
            int i = planeComboBox.getSelectedIndex();
            return planeNormals[i];
        }

        return null;
    }

    /**
     * Lists snap types in edge, vertex, face order: edge adds 1, 2 and 3, vertex 0, face 4, so at
     * most five entries. Example: edge and face selected give {1, 2, 3, 4}. Returns null rather
     * than an empty array when no button is selected.
     */
    public short[] getCurrentTypes()
    {
        short[] snapTypes = new short[5];

        int i = 0;
        if (edgeButton.isSelected())
        {
            snapTypes[i++] = 1;
            snapTypes[i++] = 2;
            snapTypes[i++] = 3;
        }

        if (vertexButton.isSelected())
        {
            snapTypes[i++] = 0;
        }

        if (faceButton.isSelected())
        {
            snapTypes[i++] = 4;
        }

        short[] ans = null;
        if (i > 0)
        {
            ans = new short[i];
            for (int j = 0; j < i; j ++)
            {
                ans[j] = snapTypes[j];
            }
        }

        return ans;
    }

    public String getTitle()
    {
        return     getDialogText("ANGLE");
    }

    /**
     * Returns {ray end 0, base point, ray end 1}, or null until a pick exists and both slots are
     * filled. The base is chosen as in draw.
     */
    public PAN_CtlPoint[] getAnglePoints()
    {
            // Get the necessary reference information
        int entityCount = getEntityCount();
        if (entityCount == 0 || hitVectors[0] == null || hitVectors[1] == null)
        {
            return null;
        }

            // Check for vertex seleciotns
        int vertexCount = 0;
        PAN_CtlPoint[] tmpPoints = new PAN_CtlPoint[entityCount];
        for (int i = 0; i < entityCount; i ++)
        {
            tmpPoints[i] = getEntity(i).getPointA();
            if (getEntity(i).getEntity().getType() == VueEntity.TYPE_VERTEX)
            {
                vertexCount ++;
            }
        }

            // Pick the point the angle rays start from
        int rayBase = 0;
        if (vertexCount >= 2 || (vertexCount == 1 && getEntity(0).getEntity().getType() == VueEntity.TYPE_VERTEX))
        {
            rayBase = 1;
        }

            // Get the ray length
        double arrowLength    = get3DController().getModelExtents().getMaxExtents().getRadius() / 6;

        PAN_CtlPoint hitPoint = new PAN_CtlPoint(tmpPoints[rayBase]);
        PAN_CtlPoint p0       = (new PAN_CtlPoint(tmpPoints[rayBase])).add(hitVectors[0],
                    arrowLength);

        PAN_CtlPoint p1       = (new PAN_CtlPoint(tmpPoints[rayBase])).add(hitVectors[1],
                    arrowLength);

        PAN_CtlPoint[] linePoints = new PAN_CtlPoint[3];
        linePoints[0] = p0;
        linePoints[1] = hitPoint;
        linePoints[2] = p1;

        return linePoints;
    }
}
