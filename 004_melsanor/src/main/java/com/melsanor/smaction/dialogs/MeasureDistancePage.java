package com.melsanor.smaction.dialogs;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPlane;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_Line;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.jvue3d.VueArcInfo;
import com.melsanor.jvue3d.VueEdgeInfo;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueFaceInfo;
import com.melsanor.util.Messages;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;

/**
 * Distance page: measures between two picked entities, possibly after one is projected onto the
 * other. Status codes returned by the pair computations are RESULT_OK or one of the negative ERR_
 * values below.
 */
public class MeasureDistancePage extends MeasurePointToPointPage {
    private static final int RESULT_OK = 1;

    private static final int ERR_LINE_PLANE_INTERSECT = -1;

    private static final int ERR_LINE_ARC_INTERSECT = -2;

    private static final int ERR_PLANE_PLANE_INTERSECT = -3;

    private static final int ERR_ARC_PLANE_NOT_PARALLEL = -4;

    private static final int ERR_ARC_ARC_NOT_PARALLEL = -5;

    private static final int ERR_EDGE_SHAPE_UNKNOWN = -6;

    private static final int ERR_LINE_LINE_NOT_PARALLEL = -7;

    private CButton snapVertexButton;
    
    private CButton snapLineButton;

    private CButton snapArcCenterButton;

    private CButton snapPlaneButton;

    private PAN_CtlPoint measurePoint;

    /**
     * True when the shown distance runs from a projected point rather than between the two snap
     * points. The draw method uses it to pick the corner of the guide lines.
     */
    private boolean pointProjected;

    /**
     * Snapping starts enabled on this page, so picks come with snap points.
     */
    public MeasureDistancePage(VueBasicDialog viewBasicDialog) {
        super(viewBasicDialog);
        pointProjected = false;
        setSnapEnabled(true);
    }

    /**
     * Initializes all the controls contained by this panel
     */
    @Override
    protected void initControls() {
        // Create and setup snap options check boxes
        snapVertexButton = createCheckButton("SM_SNAP_VERTEX");
        // The buttons must exist before super.initControls(), which is expected to call
        // createSnapOptionsPanel and use them.
        snapLineButton = createCheckButton("SM_SNAP_LINE");
        snapArcCenterButton = createCheckButton("SM_SNAP_ARC_CENTER");
        snapPlaneButton = createCheckButton("SM_SNAP_PLANE");

        super.initControls();
    }

    /**
     * Creates the panel holding the snap option buttons.
     * 
     * @return The panel
     */
    @Override
    protected CPanel createSnapOptionsPanel() {
        // Create snapping mode panel
        CPanel optionsPanel = GUIFactory.createPanel(new StackLayout(
                4, 5, 5, 5));

        optionsPanel
                .setBorder(GUIFactory.createTitledBorder(getLocalizedString("SM_SNAPPING_MODE")));

        // Add buttons
        optionsPanel.add((Component) snapVertexButton);
        optionsPanel.add((Component) snapLineButton);
        optionsPanel.add((Component) snapArcCenterButton);
        optionsPanel.add((Component) snapPlaneButton);

        // Init buttons states based on saved value
        // (bits: 0x1 vertex, 0x40 line, 0x10 arc center, 0x100 plane)
        int savedOptions = getSettings().getInteger("Options", "DIST_GEOM_SNAP2",
                328);

        // These bit values must match the ones written back in saveOptions, or a saved choice
        // comes back as a different button.
        setButtonSelected(snapVertexButton, (savedOptions & 1) != 0);
        setButtonSelected(snapLineButton, (savedOptions & 0x40) != 0);
        setButtonSelected(snapArcCenterButton, (savedOptions & 0x10) != 0);
        setButtonSelected(snapPlaneButton, (savedOptions & 0x100) != 0);

        return optionsPanel;
    }

    /**
     * The button click event handler for the snap option buttons
     * 
     * @param actionEvent
     *            The AWT action event
     */
    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        final Object source = actionEvent.getSource();
        // Each snap button is toggled here by hand, then the picking filter is rebuilt from the
        // new states. Other sources go to the parent page.
        if (source == snapLineButton) {
            setButtonSelected(snapLineButton, !snapLineButton.isSelected());
            updateSnapOptions();
        } else if (source == snapVertexButton) {
            setButtonSelected(snapVertexButton, !snapVertexButton.isSelected());
            updateSnapOptions();
        } else if (source == snapArcCenterButton) {
            setButtonSelected(snapArcCenterButton, !snapArcCenterButton.isSelected());
            updateSnapOptions();
        } else if (source == snapPlaneButton) {
            setButtonSelected(snapPlaneButton, !snapPlaneButton.isSelected());
            updateSnapOptions();
        } else {
            super.actionPerformed(actionEvent);
        }
    }

    /**
     * Adds an entity to the list for measuring.
     * 
     * @param entity
     *            The entity to be added
     * @param mergeSame
     *            Not used by this page
     * @return The count of entities
     */
    @Override
    public int addEntity(MeasureEntity entity, boolean mergeSame) {
        // A third pick starts a new measurement. Toggling the fixed position is expected to drop
        // the stored pair, so the count is read again afterwards.
        int numberEnt = getEntityCount();

        if (numberEnt > 1) {
            setFixedPosition(!isFixedPosition()); // Toggle the fixed position
            numberEnt = getEntityCount();
        }

        // A null or entity-less pick leaves the list unchanged, and the current count is returned.
        if (entity == null) {
            Messages.debugMsg("Null Entity Info!"); //$NON-NLS-1$
            return numberEnt;
        }

        VueEntity vueEntity = entity.getVueEntity();
        if (vueEntity == null)
            return numberEnt;
        else if ((numberEnt == 1)
                && entity.getVueEntity().equals(getEntity(0).getVueEntity())) {
            // This is the same entity
            String appName = getBundleString("JVUE_SHORTNAME", "VueFrame"); //$NON-NLS-1$
            String message = getLocalizedString("DIFFERENT_ENTITY"); //$NON-NLS-1$
            // The last argument 2 is passed through to the option pane unchanged.
            GUIFactory.createOptionPane().showMessageDialog
                (getHostFrame().getClientArea(), message, appName, 
                        2);
            return numberEnt;
        }

        getEntities().addElement(entity);
        numberEnt++;
        markEntity(vueEntity);

        // With two entities, the geometry is solved once and the result points are cached for
        // drawing.
        if (numberEnt == 2) {
            // Compute the intersect point
            measurePoint = null;
            pointProjected = false;
            MeasureEntity entity1 = getEntity(0);
            MeasureEntity entity2 = getEntity(1);

            // Copies are used because the pair computation overwrites p1 and p2 in place.
            PAN_CtlPoint p1 = new PAN_CtlPoint(entity1.getSnapPoint());
            PAN_CtlPoint p2 = new PAN_CtlPoint(entity2.getSnapPoint());
            PAN_CtlPoint intersectPoint = new PAN_CtlPoint();
            int res;
            // Pair methods expect the lower-typed entity first, or an arc before a line. In that
            // case both the entities and their points swap roles.
            if (shouldSwapEntities()) {
                // Reorder entities
                res = computeEntityPair(entity2, entity1, p2, p1, intersectPoint);
            } else {
                res = computeEntityPair(entity1, entity2, p1, p2, intersectPoint);
            }

            // firstPoint and secondPoint are stored in the swapped order here, which is why
            // getPoint and draw swap them again.
            if (res == RESULT_OK) {
                firstPoint = p1;
                secondPoint = p2;
                measurePoint = intersectPoint;
                
                if (firstPoint != null) {
                    firstPointField.setPoint(firstPoint);
                }
                if (secondPoint != null) {
                    secondPointField.setPoint(secondPoint);
                    // Unreachable after a successful computation, because intersectPoint is always
                    // non-null. It is kept as a fallback so the end point is never missing.
                    if (measurePoint == null) {
                        measurePoint = secondPoint;
                    }
                }
                
                displayDistance();
            } else {
                // Remove entity2, it can not generate distance
                removeEntity(1);
                showErrorMessage(res);
                return getEntityCount();
            }
        } else if (numberEnt == 1) {
            MeasureEntity entityInfo = getEntity(0);
            if (isPointEntity(entityInfo)) {
                // Display coordinates
                firstPoint = entityInfo.getSnapPoint();
                firstPointField.setPoint(firstPoint);
            } else {
                // Display entity label
                VueEntity vueEnt = entityInfo.getVueEntity();
                if (vueEnt != null) {
                    String label = vueEnt.toString();

                    // For circular edges, use center name
                    if (vueEnt.getType() == 8) {
                        // The cast uses vueEntity, the entity just added. With one entity in the
                        // list, that is the same as vueEnt.
                        VueEdgeInfo edgeInfo = (VueEdgeInfo) vueEntity
                                .getEntityInfo();
                        if ((edgeInfo != null)
                                && (edgeInfo.getShape() == 3)) {
                            // Arc Center
                            label = getLocalizedString("ARC_CENTER") + ":"
                                    + vueEntity.getParent().toString();
                        }
                    }
                    firstPointField.setText(label);
                }
            }
        }

        refreshState();

        return numberEnt;
    }

    /**
     * Draws the snap tool and the measured distance
     * 
     * @param gContext
     *            The graphics context
     */
    @Override
    public void draw(Graphics gContext) {
        getSnapTool().draw(gContext);

        // Nothing is drawn beyond the snap tool until a full pair exists.
        if (getEntityCount() != 2) {
            return;
        }

        // The points coincide, so one marker is enough.
        if (firstPoint.equals(secondPoint)) {
            // Same point, draw its marker
            drawMarker(gContext, getPoint(0), 0);
        } else {
            // Gets entities coordinates, ordered
            PAN_CtlPoint p0 = null;
            PAN_CtlPoint p1 = null;
            // The order is undone so that p0 and p1 are the points in the order computeEntityPair
            // used them.
            if (shouldSwapEntities()) {
                p0 = secondPoint;
                p1 = firstPoint;
            } else {
                p0 = firstPoint;
                p1 = secondPoint;
            }

            // When the end point differs from p1, an offset guide is drawn: a marker at p0, a
            // marker at the end point, and a bent path between them.
            if ((measurePoint != null) && (!measurePoint.equals(p1))) {
                drawMarker(gContext, p0, 0);
                drawMarker(gContext, measurePoint,
                        0);

                PAN_CtlPoint pointB;
                // For a projected distance, the corner is built around the projected point p1.
                // Otherwise it is built around the end point.
                if (pointProjected) {
                    pointB = p1;
                } else {
                    pointB = measurePoint;
                }
                // For example, with pointB=(2,0,0), p0=(0,0,0) and p1=(2,2,0), the midpoints are
                // p01=(1,0,0) and p11=(2,1,0). The value of pointC depends on how offset combines
                // the points.
                PAN_CtlPoint p01 = new PAN_CtlPoint(pointB).translate(p0).scale(0.5);
                PAN_CtlPoint p11 = new PAN_CtlPoint(pointB).translate(p1).scale(0.5);
                PAN_CtlPoint pointC = new PAN_CtlPoint(p01).scale(2.0).offset(p11);

                // Draw the distance guide lines
                drawSegment(gContext, p0, pointC, false);
                // The last flag marks the inner guide segments, which are drawn differently from
                // the outer ones.
                drawSegment(gContext, p01, pointC, true);
                drawSegment(gContext, p01, p11, true);
                drawSegment(gContext, p11, measurePoint, false);
            } else {
                // The end point matches p1, so a plain distance line between the two points is
                // enough.
                for (int i = 0; i < getEntityCount(); i++) {
                    drawMarker(gContext, getPoint(i), 0);
                }
                drawDistanceLine(gContext, p0, p1);
            }
        }
    }

    /**
     * Saves the measurement options values
     */
    @Override
    protected void saveOptions() {
        getSettings().addInteger("Options", "MEASUREMENTUNITS",
                this.unitsChoice.getSelectedUnits());
        // Same bit layout as read in createSnapOptionsPanel.
        int snapOptions = 0;
        if (snapVertexButton.isSelected()) {
            snapOptions |= 1;
        }
        if (snapLineButton.isSelected()) {
            snapOptions |= 0x40;
        }
        if (snapArcCenterButton.isSelected()) {
            snapOptions |= 0x10;
        }
        if (snapPlaneButton.isSelected()) {
            snapOptions |= 0x100;
        }

        getSettings().addInteger("Options", "DIST_GEOM_SNAP2", snapOptions);
    }

    /**
     * Updates the snap options
     * 
     * @return whether setting snap options succeeds
     */
    @Override
    public boolean setSnapOptions(short[] disableTypes) {
        // This is a fixed call into the parent overload. The constants are passed as-is.
        return setSnapOptions(disableTypes, false, (byte) 1, 0);
    }

    /**
     * Gets a point (Pick point) from the indexed entity
     * 
     * @param cntr
     *            The index of the point (zero offset).
     * @return The indexed point, or null for an unknown index
     */
    @Override
    public PAN_CtlPoint getPoint(int cntr) {
        // Index 0 and 1 give the points in computation order, undoing the swap stored by
        // addEntity. Index 2 gives the end point for display.
        if (cntr == 0) {
            return shouldSwapEntities() ? secondPoint : firstPoint;
        } else if (cntr == 1) {
            return shouldSwapEntities() ? firstPoint : secondPoint;
        } else if (cntr == 2) {
            return measurePoint;
        }

        return null;
    }

    /**
     * Updates the selection state based on the category list
     * 
     * @param filterList
     *            The types to be used as a filter
     */
    @Override
    protected void applySelectionTypes(short[] filterList) {
        // Reset entityState and selection type
        resetEntityState();
        resetSelectionTypes();

        // Initializes the status of buttons
        for (int i = 0; filterList != null && i < filterList.length; i++) {
            addSelectionType(filterList[i]);
        }

        for (int b = 0; b < getEntityCount(); b++) {
            markEntity(getEntity(b).getVueEntity());
        }
    }

    /**
     * Gets the current types used to pick entities
     * 
     * @return Current types as a short array
     */
    @Override
    public short[] getCurrentTypes() {
        // The list is sized for the four buttons. The codes here are the ones typesToMasks
        // accepts.
        short[] list = new short[4];
        int cnt = 0;

        if (snapVertexButton.isSelected()) {
            list[cnt++] = 0;
        }

        if (snapLineButton.isSelected()) {
            list[cnt++] = 1;
        }

        if (snapArcCenterButton.isSelected()) {
            list[cnt++] = 8;
        }

        if (snapPlaneButton.isSelected()) {
            list[cnt++] = 4;
        }

        // Returns null, not an empty array, when no snap mode is on.
        short[] ret = null;
        if (cnt > 0) {
            ret = new short[cnt];
            for (int i = 0; i < cnt; i++) {
                ret[i] = list[i];
            }
        }

        return ret;
    }

    /**
     * Converts the typeof the entity to an entityInfo mask
     * 
     * @param type
     *            Type id of the entity
     * @return Corresponding EntityInfo mask
     */
    @Override
    protected int[] typeToMasks(short type) {
        return typesToMasks(new short[] { type });
    }

    /**
     * Converts the type list to an mesh entity mask
     * 
     * @param types
     *            List of types IDs
     * @return Corresponding EntityInfo masks
     */
    @Override
    protected int[] typesToMasks(short[] types) {

        if (types == null) {
            return null;
        }

        // Every input type writes exactly one mask, so cnt always equals types.length. The trim
        // below therefore always copies the array down to that length.
        int[] buf = new int[types.length + 1];
        int cnt = 0;
        for (int i = 0; i < types.length; i++) {
            switch (types[i]) {
            // Type 1 and type 12 both map to mask 2. Unknown types map to 0.
            case 0:
                buf[cnt++] = 1;
                break;
            case 1:
                buf[cnt++] = 2;
                break;
            case 4:
                buf[cnt++] = 8;
                break;
            case 8:
                buf[cnt++] = 3;
                break;
            case 12:
                buf[cnt++] = 2;
                break;
            default:
                buf[cnt++] = 0;
                break;
            }
        }

        if (cnt < buf.length) {
            int[] res = new int[cnt];
            for (int i = 0; i < cnt; i++) {
                res[i] = buf[i];
            }
            buf = res;
        }

        return buf;
    }

    /**
     * Gets the title used by this dialog
     * 
     * @return The title of this dialog
     */
    @Override
    public String getTitle() {
        return getLocalizedString("DISTANCE"); //$NON-NLS-1$
    }
    
    /**
     * Gets if the indicated entity is a point
     * 
     * @param entity
     *            The entity to be measured
     * 
     * @return Whether the entity is a point
     */
    private boolean isPointEntity(MeasureEntity entity) {
        // Type codes used across this class: 9 is a point, 7 is a face, 8 is an edge. The pair
        // methods rely on their numeric order.
        return (entity.getVueEntity().getType() == 9);
    }

    /**
     * Gets if the indicated entity is a face plane
     * 
     * @param entity
     *            The entity to be measured
     * 
     * @return Whether the entity is a plane
     */
    private boolean isPlaneEntity(MeasureEntity entity) {
        return (entity.getVueEntity().getType() == 7);
    }

    /**
     * Gets if the indicated entity is an edge
     * 
     * @param entity
     *            The entity to be measured
     * 
     * @return Whether the entity is an edge
     */
    private boolean isEdgeEntity(MeasureEntity entity) {
        return (entity.getVueEntity().getType() == 8);
    }

    /**
     * Gets if the indicated entity is a line edge
     * 
     * @param entity
     *            The entity to be measured
     * 
     * @return Whether the entity is a line edge
     */
    private boolean isLineEdge(MeasureEntity entity) {
        // Shape 2 is a straight edge and shape 3 is an arc. The cast assumes edge entities carry a
        // VueEdgeInfo.
        if (entity.getVueEntity().getType() == 8) {
            VueEdgeInfo edgeInfo = (VueEdgeInfo) entity.getVueEntity().getEntityInfo();
            return ((edgeInfo != null) && (edgeInfo.getShape() == 2));
        }
        return false;
    }

    /**
     * Gets if the indicated entity is an arc edge
     * 
     * @param entity
     *            The entity to be measured
     * 
     * @return Whether the entity is an arc edge
     */
    private boolean isArcEdge(MeasureEntity entity) {
        if (entity.getVueEntity().getType() == 8) {
            VueEdgeInfo edgeInfo = (VueEdgeInfo) entity.getVueEntity().getEntityInfo();
            return ((edgeInfo != null) && (edgeInfo.getShape() == 3));
        }
        return false;
    }

    /**
     * Gets the straight line of an edge
     * 
     * @param entity
     *            The entity to be measured
     * 
     * @return The line of this edge
     */
    private PAN_Line getEdgeLine(MeasureEntity entity) {
        // Line end points are in entity-local coordinates and must be moved to global space before
        // they are compared with other entities.
        VueEdgeInfo edgeInfo = (VueEdgeInfo) entity.getVueEntity().getEntityInfo();

        PAN_Line line = new PAN_Line(edgeInfo.getStartPoint(null),
                edgeInfo.getEndPoint(null));

        // Update to global
        HMatrix transform = entity.getVueEntity().getEntityTransform()
                .getCompleteTransform(null);

        // Both ends are transformed in place, into the same objects.
        transform.transform(line.p1, line.p1);
        transform.transform(line.p2, line.p2);

        return line;
    }

    /**
     * Gets the axis of arc edge
     * 
     * @param entity
     *            The entity to be measured
     * 
     * @return The axis of this arc
     */
    private PAN_Line getArcAxis(MeasureEntity entity) {
        VueEdgeInfo edgeInfo = (VueEdgeInfo) entity.getVueEntity().getEntityInfo();
        VueArcInfo arcInfo = edgeInfo.getArcInfo();

        PAN_CtlPoint center = arcInfo.getCenter(null);
        PAN_CtlPoint normal = arcInfo.getNormal(null);

        // Update to global
        HMatrix transform = entity.getVueEntity().getEntityTransform()
                .getCompleteTransform(null);

        center = transform.transform(center, center);
        // The normal gets only the relative part of the transform, so a translation does not
        // change the direction.
        normal = transform.transformRelative(normal, normal);

        // The axis runs through the center, with its second point one normal length away. It
        // assumes the arc has arc info.
        return new PAN_Line(center, new PAN_CtlPoint(center).add(normal, 1.0));
    }

    /**
     * Gets the plane of an arc
     * 
     * @param entity
     *            The entity to be measured
     * 
     * @return The plane of arc
     */
    private PAN_CtlPlane getArcPlane(MeasureEntity entity) {
        VueEdgeInfo edgeInfo = (VueEdgeInfo) entity.getVueEntity().getEntityInfo();
        VueArcInfo arcInfo = edgeInfo.getArcInfo();

        PAN_CtlPoint center = arcInfo.getCenter(null);
        PAN_CtlPoint normal = arcInfo.getNormal(null);

        // Update to global
        HMatrix transform = entity.getVueEntity().getEntityTransform()
                .getCompleteTransform(null);

        transform.transform(center, center);
        transform.transformRelative(normal, normal);

        return new PAN_CtlPlane(center, normal);
    }

    /**
     * Gets the plane of a face
     * 
     * @param entity
     *            The entity to be measured
     * 
     * @return The face plane
     */
    private PAN_CtlPlane getFacePlane(MeasureEntity entity) {
        VueEntity vueEntity = entity.getVueEntity();

        VueFaceInfo faceInfo = (VueFaceInfo) vueEntity.getEntityInfo();
        PAN_CtlPoint center = null;
        PAN_CtlPoint normal = null;
        
        // Only face shape 8 has an analytic center and direction. Other faces fall back to the
        // pick point and the picked normal.
        if (faceInfo.getShape() == 8) {
            HMatrix transform = vueEntity.getEntityTransform()
                    .getCompleteTransform(null);
            center = faceInfo.getCenter(null);
            if (center != null) {
                transform.transform(center, center);
            }
            normal = faceInfo.getDirection(null);
            if (normal != null) {
                // The direction is normalized after the transform, because the transform may scale
                // it.
                transform.transformRelative(normal, normal).normalize();
            }
        }
        if (center == null) {
            center = entity.getPickPoint();
        }
        if (normal == null) {
            normal = entity.getNormal();
        }

        return new PAN_CtlPlane(center, normal);
    }

    /**
     * Compute the distance between two entities
     * 
     * @param entity1
     *            The first entity to be measured
     * @param entity2
     *            The second entity to be measured
     * @param p1
     *            Reference Point for Entity1
     * @param p2
     *            Reference Point for entity 2
     * @param intersect
     *            The new point (intersect of line and other)
     * 
     * @return Whether the entity pair are valid for measurement.
     */
    private int computeEntityPair(MeasureEntity entity1, MeasureEntity entity2,
            PAN_CtlPoint p1, PAN_CtlPoint p2, PAN_CtlPoint intersect) {
        // The dispatch below assumes the order from shouldSwapEntities. An arc comes before a line
        // or plane, and a plane is only ever paired with a plane here.
        if (isEdgeEntity(entity1)) {
            if (isArcEdge(entity1)) {
                if (isArcEdge(entity2)) {
                    // Get the arc parameters
                    PAN_Line arcAxis = getArcAxis(entity1);
                    PAN_Line arcAxis2 = getArcAxis(entity2);

                    // Both reference points start on the arc centers, so the distance is measured
                    // between the centers along the parallel axes.
                    p1.setPoint(arcAxis.p1);
                    intersect.setPoint(arcAxis2.p1);

                    if (distanceLineLine(arcAxis, arcAxis2, p1, p2, intersect) == RESULT_OK) {
                        return RESULT_OK;
                    } else {
                        return ERR_ARC_ARC_NOT_PARALLEL;
                    }
                } else if (isPlaneEntity(entity2)) {
                    // Check parallelism
                    // Get the arc direction
                    PAN_Line entity1Axis = getArcAxis(entity1);
                    PAN_CtlPoint entity1Dir = new PAN_CtlPoint(entity1Axis.p2)
                            .offset(entity1Axis.p1).normalize();

                    PAN_CtlPlane entity2Plane = getFacePlane(entity2);

                    // Check relative orientation
                    double dot = Math.abs(entity2Plane.getNormal(null).dot(entity1Dir));
                    // The arc axis lies in the plane's direction only when it is perpendicular to
                    // the plane normal, within 1e-12. Any other case is refused.
                    if (dot < 1e-12) {
                    	p1.setPoint(entity1Axis.p1);
                        entity2Plane.project(p1, p2);
                        // Get point on plane near distance points
                        intersect.setPoint(entity2.getPickPoint());
                        return RESULT_OK;
                    }
                    return ERR_ARC_PLANE_NOT_PARALLEL;
                }
            } else if (isLineEdge(entity1)) {
                // The measurement starts at the pick point on the line edge.
                p1.setPoint(entity1.getPickPoint());
                PAN_Line edge1Line = getEdgeLine(entity1);
                return projectLineOnEntity(edge1Line, entity2, p1, p2, intersect);
            }
            return ERR_EDGE_SHAPE_UNKNOWN;
        } else if (isPlaneEntity(entity1)) {
            if (isPlaneEntity(entity2)) {
                // Check parallelism, get plane normals
                p1.setPoint(entity1.getPickPoint());
                intersect.setPoint(entity2.getPickPoint());
                return distancePlanePlane(getFacePlane(entity1),
                        getFacePlane(entity2), p1, p2, intersect);
            } else {
                return ERR_EDGE_SHAPE_UNKNOWN; // Not valid projection !!
            }
        }

        // Project point to entity2
        pointProjected = true;
        p1.setPoint(entity1.getPickPoint());
        return projectPointOnEntity(p1, entity2, p2, intersect);
    }

    /**
     * Project a point to an entity
     * 
     * @param p1
     *            The point to be measured
     * @param entity
     *            The entity to measure the point to
     * @param p2
     *            The projection point
     * @param intersect
     *            The ending point for displaying purpose
     * 
     * @return status code indicating whether the pair is valid to be measured
     */
    private int projectPointOnEntity(PAN_CtlPoint p1, MeasureEntity entity,
            PAN_CtlPoint p2, PAN_CtlPoint intersect) {
        int ret = RESULT_OK;

        VueEntity vueEntity = entity.getVueEntity();
        if (vueEntity.getType() == 8) {
            VueEdgeInfo edgeInfo = (VueEdgeInfo) vueEntity.getEntityInfo();
            if (isArcEdge(entity)) {
                PAN_Line arcAxis = getArcAxis(entity);

                // Project the point on the arc axis
                arcAxis.project(p1, p2);
                intersect.setPoint(arcAxis.p1);
            } else if (isLineEdge(entity)) {
                PAN_Line edgeLine = getEdgeLine(entity);

                // Perpendicular projection
                edgeLine.project(p1, p2);
                intersect.setPoint(entity.getPickPoint());
            } else {
                ret = ERR_EDGE_SHAPE_UNKNOWN;
            }
        } else if (vueEntity.getType() == 7) {
            // Get plane of construction
            PAN_CtlPlane plane = getFacePlane(entity);

            // Project the point on the plane
            plane.project(p1, p2);
            intersect.setPoint(entity.getPickPoint());
        } else {
            // Any other entity, for example a second point, just uses its pick point directly.
            p2.setPoint(entity.getPickPoint());
            intersect.setPoint(entity.getPickPoint());
        }

        return ret;
    }

    /**
     * Project a line to an entity
     * 
     * @param line
     *            The line to be measured
     * @param entity
     *            The entity to measure the line to
     * @param p1
     *            The projection point on the line
     * @param p2
     *            The projection point
     * @param intersect
     *            The ending point for displaying purpose
     * 
     * @return status code indicating whether the pair is valid to be measured
     */
    private int projectLineOnEntity(PAN_Line line, MeasureEntity entity,
            PAN_CtlPoint p1, PAN_CtlPoint p2, PAN_CtlPoint intersect) {
        int ret = RESULT_OK;

        VueEntity vueEntity = entity.getVueEntity();
        if (vueEntity.getType() == 8) {
            VueEdgeInfo edgeInfo = (VueEdgeInfo) vueEntity.getEntityInfo();

            if (edgeInfo != null) {
                switch (edgeInfo.getShape()) {
                case 3:
                    // Get plane of entity
                    PAN_CtlPlane plane = getArcPlane(entity);

                    // The plane point is taken as the arc center, which getArcPlane used to build
                    // the plane.
                    PAN_CtlPoint planePoint = plane.getPoint(null);

                    // Projects line on plane
                    PAN_Line line0 = new PAN_Line();
                    plane.project(line.p1, line0.p1);
                    plane.project(line.p2, line0.p2);

                    // Now project the center of Arc on the new line
                    line0.project(planePoint, p2);
                    // The end marker is the line's original reference point, saved before p1 is
                    // moved to the arc center.
                    intersect.setPoint(p1);
                    
                    p1.setPoint(planePoint);
                    // This counts as a projection only if the line's first end was already on the
                    // arc plane.
                    pointProjected = line.p1.equals(line0.p1);

                    break;

                case 2:
                    intersect.setPoint(entity.getPickPoint());
                    PAN_Line edgeLine = getEdgeLine(entity);

                    ret = distanceLineLine(line, edgeLine, p1, p2, intersect);
                    break;

                default:
                    ret = ERR_EDGE_SHAPE_UNKNOWN;
                    break;
                }
            }
        } else if (vueEntity.getType() == 7) {
            // The line is measured to a face only when it is parallel to the face. The distance is
            // then from the line's reference point to the plane.
            pointProjected = true;
            // Check parallelism between entity and plane

            // Get plane of entity
            PAN_CtlPlane plane = getFacePlane(entity);

            // Get line direction
            PAN_CtlPoint lineDirection = new PAN_CtlPoint(line.p1)
                    .offset(line.p2).normalize();

            // Check relative orientation
            double dot = Math.abs(lineDirection.dot(plane.getNormal(null)));

            // Parallel means perpendicular to the plane normal, within the same 1e-12 tolerance
            // used for arcs.
            if (dot < 1e-12) {
                plane.project(p1, p2);
                intersect.setPoint(entity.getPickPoint());
            } else {
                // The line is not parallel to the plane
                ret = ERR_LINE_PLANE_INTERSECT;
            }
        } else {
            pointProjected = true;
            p2.setPoint(entity.getPickPoint());
            intersect.setPoint(entity.getPickPoint());
            
            // Find intersection point
            PAN_CtlPoint dc = line.project(p2, null);
            if (dc != null) {
                p1.setPoint(dc);
            }
        }

        return ret;
    }

    /**
     * Computes the distance between two parallel lines
     * 
     * @param line1
     *            The first line to be measured
     * @param line2
     *            The second line to be measured
     * @param p1
     *            The reference point on the first line
     * @param p2
     *            The resulting point at distance from the first point
     * @param intersect
     *            The ending point for displaying purpose
     * 
     * @return status code indicating whether the pair is valid to be measured
     */
    private int distanceLineLine(PAN_Line line1, PAN_Line line2,
            PAN_CtlPoint p1, PAN_CtlPoint p2, PAN_CtlPoint intersect) {
        // Get directions of lines
        PAN_CtlPoint d1 = new PAN_CtlPoint(line1.p2).offset(line1.p1).normalize();
        PAN_CtlPoint d2 = new PAN_CtlPoint(line2.p2).offset(line2.p1).normalize();

        // Check if the line are parallel, using cross product
        PAN_CtlPoint dd = d1.cross(d2);

        // The squared length of the cross product of two unit directions is about zero only when
        // the lines are parallel or antiparallel.
        if (Math.abs(dd.dot(dd)) < 1e-12) {
            // Get distances between the lines from both sides
            line2.project(line1.p1, p2);
            // The gap is measured from each line to the other and averaged, to even out small
            // numeric error. For example, r1=2.0 and r2=2.2 give 2.1.
            double r1 = p2.offset(line1.p1).norm();
            // p2 is reused as scratch space. offset changes it in place, so it is projected again
            // below.
            line1.project(line2.p1, p2);
            double r2 = p2.offset(line2.p1).norm();

            double dist = (r1 + r2) * 0.5;

            // Set point for distance value
            line2.project(p1, p2);

            // Draws a segment orthogonal to both
            p2.offset(p1).normalize().scale(dist).translate(p1);

            return RESULT_OK;
        } else {
            // Lines are not parallel
            return ERR_LINE_LINE_NOT_PARALLEL;
        }
    }

    /**
     * Compute the distance between two planes
     * 
     * @param plane1
     *            The first plane to be measured
     * @param plane2
     *            The second plane to be measured
     * @param p1
     *            Reference Point for Plane1
     * @param p2
     *            Reference Point for Plane 2
     * @param intersect
     *            The new point (intersect of line and other)
     * 
     * @return Whether the entity pair is valid to be measured
     */
    private int distancePlanePlane(PAN_CtlPlane plane1, PAN_CtlPlane plane2,
            PAN_CtlPoint p1, PAN_CtlPoint p2, PAN_CtlPoint intersect) {
        PAN_CtlPoint d1 = plane1.getNormal(null);
        PAN_CtlPoint d2 = plane2.getNormal(null);

        // Check if the planes are parallel, using cross product
        PAN_CtlPoint dd = d1.cross(d2);
        if (Math.abs(dd.dot(dd)) < 1e-12) {
            // Get intersection points
            PAN_CtlPoint c1 = plane1.getPoint(null);

            // A null projection is treated as a failure, not as zero distance.
            if (plane2.project(c1, p2) == null) {
                return ERR_PLANE_PLANE_INTERSECT;
            }

            double dist = p2.offset(c1).norm();

            // Now compute length on both side
            PAN_CtlPoint c2 = plane2.getPoint(c1);

            if (plane1.project(c2, p2) != null) {
                // The reverse distance is averaged in only when it can be computed. Otherwise the
                // one-sided value stands.
                dist = (dist + p2.offset(c2).norm()) * 0.5;
            }

            // Set point for distance value
            if (plane2.project(p1, p2) == null) {
                return ERR_PLANE_PLANE_INTERSECT;
            }

            // Draws a segment orthogonal to both
            p2.offset(p1).normalize().scale(dist).translate(p1);

            return RESULT_OK;
        } else {
            // Planes are not parallel
            return ERR_PLANE_PLANE_INTERSECT;
        }
    }

    /**
     * Shows an error message according to a specific error code
     * 
     * @param errCode
     *            The error code to be displayed
     */
    private void showErrorMessage(int errCode) {
        String message;
        switch (errCode) {
        case ERR_LINE_PLANE_INTERSECT:
            message = getLocalizedString("SMD_LINE_PLANE_INTERSECT");
            break;

        case ERR_LINE_ARC_INTERSECT:
            message = getLocalizedString("SMD_LINE_ARC_INTERSECT");
            break;

        case ERR_PLANE_PLANE_INTERSECT:
            message = getLocalizedString("SMD_PLANE_PLANE_INTERSECT");
            break;

        case ERR_ARC_PLANE_NOT_PARALLEL:
            message = getLocalizedString("SMD_ARC_PLANE_NOT_PARALLEL");
            break;

        case ERR_ARC_ARC_NOT_PARALLEL:
            message = getLocalizedString("SMD_ARC_ARC_NOT_PARALLEL");
            break;

        case ERR_EDGE_SHAPE_UNKNOWN:
            message = getLocalizedString("SMD_EDGE_SHAPE_UNKOWN");
            break;

        case ERR_LINE_LINE_NOT_PARALLEL:
            message = getLocalizedString("SMD_LINE_LINE_NOT_PARALLEL");
            break;

        // Any other code gets a generic message asking for a new measurement.
        default:
            message = getLocalizedString("RECALCULATE_DISTANCE");
            break;
        }

        String appName = getBundleString("JVUE_SHORTNAME", "VueFrame"); //$NON-NLS-1$ //$NON-NLS-2$
        GUIFactory.createOptionPane().showMessageDialog(getHostFrame().getClientArea(), message,
                appName, 2);
    }

    /**
     * Indicates whether the two entities used for measurement should be swaped
     * 
     * @return whether swap
     */
    private boolean shouldSwapEntities() {
        if (getEntityCount() > 1) {
            MeasureEntity e1 = getEntity(0);
            MeasureEntity e2 = getEntity(1);
            // The lower type code goes first, so points come before faces and faces before edges.
            // An arc paired with a line is also put second.
            return (e1.getVueEntity().getType() < e2.getVueEntity().getType())
                    || (isArcEdge(e1) && isLineEdge(e2));
        }
        return false;
    }
}
