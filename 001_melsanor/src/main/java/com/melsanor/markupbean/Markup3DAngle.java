/*
 * Implements an angle measurement markup in 3D: three picked points (start, vertex, end) define
 * two arms, and the shape draws the arms, a sampled arc between them, a leader line and a value
 * label with an optional symbol. The polygon holds a fixed layout built in addPoint and
 * readMeasure: 0 start, 1 vertex, 2 end, 3 and 4 copies of end and start rescaled to a common arm
 * length, 5 the arc midpoint and 6 the label anchor. Creation runs through addPoint, movePoint and
 * endMovePoint; editing runs through isEntityHit, which records lastHit, then
 * getEntityControlPoints and setEntityControlPoints. Geometry is kept in world space and mapped to
 * the page with the bean's page transform when drawn or hit-tested, while read and write store
 * three points, the vertex, both angles and the plane normal.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;
import com.melsanor.markupbean.dialogs.MeasureDialog;
import com.melsanor.util.Maths;
import com.melsanor.util.Units;

import java.awt.Color;
import java.io.IOException;
import java.util.Enumeration;

/**
 * Angle measure markup that also acts as a PolylineEditor, receiving point callbacks from the bean
 * while it is being created.
 */
class Markup3DAngle extends MarkupMeasure implements PolylineEditor {
    /**
     * Index in the polygon of the label anchor; 6 places it right after the arc midpoint at index
     * 5. endPoint and getAnchorPoint compare the point count against it to tell whether the anchor
     * exists yet.
     */
    private int insertionIndex;
    /**
     * Part found by the last hit test: -1 for none or the arc, 0 for an arm, 1 for the label, the
     * symbol or the leader line. setEntityControlPoints reads 1 to move the label instead of
     * resizing the arc.
     */
    private int lastHit;
    /**
     * Signed angles of the start and end arms, measured in the arm plane from a reference axis;
     * set when the third point is placed and persisted with the measure. The displayed value comes
     * from computeAngle, not from these.
     */
    private double startAngle;
    private double endAngle;
    /**
     * Creation mode; 100 makes addPoint reject repeated points, lets movePoint redraw before the
     * shape is complete, and makes drawShape put handles on every picked point.
     */
    private short angleType;
    /**
     * Unit normal of the plane spanned by the two arms, from the cross product of their
     * directions; writeMeasure substitutes a fixed point when it is null.
     */
    private PAN_CtlPoint normal;
    /**
     * Default symbol used by notifyCreationSucceeded when the profile holds no selected symbol and
     * no symbol list is configured.
     */
    private char angleSymbol;

    public Markup3DAngle() {
        this.insertionIndex = 6;
        this.lastHit = -1;
        this.startAngle = 0.0;
        this.endAngle = 0.0;
        this.angleType = 100;
        this.normal = null;
        this.angleSymbol = 'α';
        this.autoFinish = false;
        this.setUnit(1);
    }

    /**
     * Copies the angles, the creation mode, the unit and a new point built from the source normal;
     * insertionIndex and lastHit are reset to their defaults rather than copied, and the remaining
     * state is left to the superclass constructor.
     */
    public Markup3DAngle(final Markup3DAngle markup3DAngle) {
        super(markup3DAngle);
        this.insertionIndex = 6;
        this.lastHit = -1;
        this.startAngle = 0.0;
        this.endAngle = 0.0;
        this.angleType = 100;
        this.normal = null;
        this.angleSymbol = 'α';
        this.autoFinish = false;
        this.startAngle = markup3DAngle.startAngle;
        this.endAngle = markup3DAngle.endAngle;
        this.angleType = markup3DAngle.angleType;
        this.normal = new PAN_CtlPoint(markup3DAngle.normal);
        this.setUnit(((MarkupMeasure)markup3DAngle).getUnit());
    }

    /**
     * The spec is applied before setUnit(1), so any unit set while applying the spec is
     * overwritten with 1.
     */
    public Markup3DAngle(final MarkupEntitySpec markupEntitySpec) {
        this.insertionIndex = 6;
        this.lastHit = -1;
        this.startAngle = 0.0;
        this.endAngle = 0.0;
        this.angleType = 100;
        this.normal = null;
        this.angleSymbol = 'α';
        this.setEntitySpec(markupEntitySpec);
        this.autoFinish = false;
        this.setUnit(1);
    }

    @Override
    public MarkupEntityImpl copyEntity() {
        return new Markup3DAngle(this);
    }

    @Override
    public void setEntitySpec(final MarkupEntitySpec markupEntitySpec) {
        // The base spec is applied first; the angle fields are taken over only when the spec is an
        // Angle3DSpec, otherwise they keep their current values.
        super.setEntitySpec(markupEntitySpec);
        if (markupEntitySpec instanceof Angle3DSpec) {
            final Angle3DSpec angle3DSpec = (Angle3DSpec)markupEntitySpec;
            this.insertionIndex = angle3DSpec.getInsertionIndex();
            this.lastHit = angle3DSpec.getLastHit();
            this.startAngle = angle3DSpec.getStartAngle();
            this.endAngle = angle3DSpec.getEndAngle();
            this.angleType = angle3DSpec.getAngleType();
            this.normal = angle3DSpec.getNormal();
        }
    }

    @Override
    public MarkupEntitySpec getFullEntitySpec() {
        // Wraps the superclass spec, cast to MeasureSpec, in an Angle3DSpec and adds the same
        // fields setEntitySpec reads, so a spec round trip restores them.
        final Angle3DSpec entitySpec = new Angle3DSpec((MeasureSpec)super.getFullEntitySpec());
        entitySpec.setInsertionIndex(this.insertionIndex);
        entitySpec.setLastHit(this.lastHit);
        entitySpec.setStartAngle(this.startAngle);
        entitySpec.setEndAngle(this.endAngle);
        entitySpec.setAngleType(this.angleType);
        entitySpec.setNormal(this.normal);
        return entitySpec;
    }

    /**
     * Rescales the markup so its bounding rectangle matches the given one; null input, a missing
     * or empty current rectangle, or no polygon leave everything unchanged.
     */
    public void setEntityBoundingRect(final PAN_CtlRange pan_CtlRange) {
        if (pan_CtlRange == null) {
            return;
        }
        final PAN_CtlRange getEntityBoundingRect = this.getEntityBoundingRect();
        if (getEntityBoundingRect == null || getEntityBoundingRect.isEmpty() || this.polygon == null) {
            return;
        }
        this.resizePoints(pan_CtlRange, getEntityBoundingRect);
    }

    /**
     * Scales about the vertex by the larger of the width and height ratios, so the angle keeps its
     * shape: for a new range of 200x100 over an old one of 100x100 the ratios are 2 and 1, and
     * every distance from the vertex doubles. Points 0 and 2 are not moved, so computeAngle still
     * returns the same value afterwards.
     */
    protected void resizePoints(final PAN_CtlRange pan_CtlRange, final PAN_CtlRange pan_CtlRange2) {
        final PAN_CtlPoint pan_CtlPoint = new PAN_CtlPoint();
        pan_CtlPoint.x = pan_CtlRange.getWidth() / pan_CtlRange2.getWidth();
        pan_CtlPoint.y = pan_CtlRange.getHeight() / pan_CtlRange2.getHeight();
        // A zero-size old range gives 0/0 = NaN, and the resize is then skipped entirely.
        if (Double.isNaN(pan_CtlPoint.x) || Double.isNaN(pan_CtlPoint.y)) {
            return;
        }
        // Ratios below 1.0E-4 in magnitude are raised to 1.0E-4, so the arms never collapse to
        // zero length.
        if (Math.abs(pan_CtlPoint.x) < 1.0E-4) {
            pan_CtlPoint.x = 1.0E-4;
        }
        if (Math.abs(pan_CtlPoint.y) < 1.0E-4) {
            pan_CtlPoint.y = 1.0E-4;
        }
        pan_CtlPoint.z = Math.max(pan_CtlPoint.x, pan_CtlPoint.y);
        // Each arm end is made relative to the vertex, scaled along its own direction and moved
        // back, so only its length changes.
        this.polygon.points[3].offset(this.polygon.points[1]);
        final double norm = this.polygon.points[3].norm();
        this.polygon.points[3].normalize().scale(norm * pan_CtlPoint.z);
        this.polygon.points[3].translate(this.polygon.points[1]);
        this.polygon.points[4].offset(this.polygon.points[1]);
        final double norm2 = this.polygon.points[4].norm();
        this.polygon.points[4].normalize().scale(norm2 * pan_CtlPoint.z);
        this.polygon.points[4].translate(this.polygon.points[1]);
        // The arc midpoint depends on the new arm lengths, so it is recomputed rather than scaled.
        this.polygon.points[5].setPoint(this.getArcPoint());
        // The label anchor keeps its direction from the vertex, while its distance scales with the
        // arms.
        this.polygon.points[this.insertionIndex].offset(this.polygon.points[1]);
        final double norm3 = this.polygon.points[this.insertionIndex].norm();
        this.polygon.points[this.insertionIndex].normalize().scale(norm3 * pan_CtlPoint.z);
        this.polygon.points[this.insertionIndex].translate(this.polygon.points[1]);
        // Clearing the cached bounds makes the polygon recompute them from the moved points.
        this.polygon.bounds = null;
        // The text box, including the symbol when one is shown, scales by the same factor, and the
        // font is then refreshed from the resized value text.
        final PAN_CtlRange entityBoundingRect = this.valueText.getEntityBoundingRect();
        if (this.hasSymbol()) {
            entityBoundingRect.add(this.symbolText.getEntityBoundingRect());
        }
        entityBoundingRect.scale(pan_CtlPoint.z);
        this.valueText.setEntityBoundingRect(entityBoundingRect);
        this.setFont(this.valueText.getFont());
    }

    @Override
    public PAN_CtlRange getEntitiesDeviceBoundingRect() {
        return this.getEntityDeviceBoundingRect();
    }

    /**
     * Collects the vertex, both arm ends, the arc midpoint and the anchor, maps them with the page
     * transform's first mapping, then unites the result with the device rectangles of the value
     * and symbol texts. With one point or none only the text rectangles count, and without value
     * text as well the result is null.
     */
    public PAN_CtlRange getEntityDeviceBoundingRect() {
        PAN_CtlRange pan_CtlRange = null;
        if (this.polygon.npoints > 1) {
            pan_CtlRange = new PAN_CtlRange(this.polygon.points[1], this.polygon.points[1]);
            pan_CtlRange.add(this.polygon.points[3]);
            pan_CtlRange.add(this.polygon.points[4]);
            pan_CtlRange.add(this.polygon.points[5]);
            pan_CtlRange.add(this.polygon.points[6]);
        }
        if (pan_CtlRange != null) {
            this.getMarkupBean().getPageTransform().applyFirst(pan_CtlRange);
        }
        if (this.valueText != null) {
            final PAN_CtlRange entityDeviceBoundingRect = this.valueText.getEntityDeviceBoundingRect();
            if (entityDeviceBoundingRect != null) {
                if (pan_CtlRange == null) {
                    pan_CtlRange = entityDeviceBoundingRect;
                }
                else {
                    pan_CtlRange.add(entityDeviceBoundingRect);
                }
            }
            final PAN_CtlRange entityDeviceBoundingRect2 = this.symbolText.getEntityDeviceBoundingRect();
            if (entityDeviceBoundingRect2 != null) {
                pan_CtlRange.add(entityDeviceBoundingRect2);
            }
        }
        return pan_CtlRange;
    }

    @Override
    public PAN_CtlRange getEntitiesBoundingRect() {
        return this.getEntityBoundingRect();
    }

    @Override
    public PAN_CtlRange getEntityBoundingRect() {
        // The rectangle is computed in device space and converted back with deviceToWorld, so both
        // bounding methods describe the same area; a null rectangle passes through unchanged.
        final PAN_CtlRange getEntityDeviceBoundingRect = this.getEntityDeviceBoundingRect();
        if (getEntityDeviceBoundingRect != null) {
            this.getMarkupBean().deviceToWorld(getEntityDeviceBoundingRect);
        }
        return getEntityDeviceBoundingRect;
    }

    @Override
    public PAN_CtlPolygon getEntityControlPoints() {
        final PAN_CtlPolygon pan_CtlPolygon = new PAN_CtlPolygon(6);
        if (this.valueText != null) {
            final PAN_Rectangle textBounds = this.valueText.getDeviceTextRect();
            if (this.hasSymbol()) {
                textBounds.add(this.symbolText.getDeviceTextRect());
            }
            pan_CtlPolygon.addPoint(textBounds.getMinX(), textBounds.getMinY());
            pan_CtlPolygon.addPoint(textBounds.getMaxX(), textBounds.getMinY());
            pan_CtlPolygon.addPoint(textBounds.getMaxX(), textBounds.getMaxY());
            pan_CtlPolygon.addPoint(textBounds.getMinX(), textBounds.getMaxY());
        }
        // Only the four text corners are present at this point, so only they pass through
        // applySecond; the arc midpoint and anchor are appended afterwards without that mapping.
        this.getMarkupBean().getPageTransform().applySecond(pan_CtlPolygon);
        pan_CtlPolygon.addPoint(this.polygon.points[5]);
        pan_CtlPolygon.addPoint(this.polygon.points[this.insertionIndex]);
        return pan_CtlPolygon;
    }

    @Override
    public void setEntityControlPoints(final PAN_CtlPolygon pan_CtlPolygon, final int n) {
        switch (n) {
            case 0:
            case 1:
            case 2:
            case 3: {
                final PAN_CtlPolygon pan_CtlPolygon2 = new PAN_CtlPolygon();
                // Opposite corner index, n + 2 wrapped into 0 to 3: corner 1 pairs with 3, and
                // corner 3 gives 5 - 4 = 1.
                int n2 = n + 2;
                if (n2 > 3) {
                    n2 -= 4;
                }
                // The dragged and opposite corners span the new text rectangle; they are projected
                // to 2D before being used as bounds, and the font is refreshed to match the new
                // size.
                pan_CtlPolygon2.addPoint(pan_CtlPolygon.points[n]);
                pan_CtlPolygon2.addPoint(pan_CtlPolygon.points[n2]);
                this.getMarkupBean().projectTo2D(pan_CtlPolygon2);
                this.valueText.setBoundingRect(pan_CtlPolygon2.getBounds());
                this.setFont(this.valueText.getFont());
                break;
            }
            default: {
                // When the last hit was the label or leader (lastHit 1), a drag of index 5 or a
                // drag with a negative index moves the label anchor.
                if (this.lastHit == 1 && (n < 0 || n == 5)) {
                    // The anchor takes the dragged position, then keeps its page x and y but takes
                    // the page depth of the arc midpoint before being mapped back, so it lies at
                    // the arc's depth; snapToArc then checks whether it lands on the arc.
                    this.polygon.points[this.insertionIndex].setPoint(pan_CtlPolygon.points[5]);
                    final PAN_CtlPoint pan_CtlPoint = new PAN_CtlPoint(this.polygon.points[5]);
                    final PAN_CtlPoint pagePoint = this.projectToPage(pan_CtlPoint, pan_CtlPoint);
                    final double z = pagePoint.z;
                    pagePoint.setPoint(this.polygon.points[this.insertionIndex]);
                    final PAN_CtlPoint anchorOnPage = this.projectToPage(pagePoint, pagePoint);
                    anchorOnPage.z = z;
                    this.polygon.points[this.insertionIndex].setPoint(this.unprojectFromPage(anchorOnPage, anchorOnPage));
                    this.snapToArc();
                    break;
                }
                // Otherwise the arc handle at index 4 was dragged: its distance from the vertex
                // becomes the new length of both arms.
                final PAN_CtlPoint pan_CtlPoint2 = new PAN_CtlPoint(this.polygon.points[1]);
                pan_CtlPoint2.offset(pan_CtlPolygon.points[4]);
                final double norm = pan_CtlPoint2.norm();
                pan_CtlPoint2.setPoint(this.polygon.points[1]);
                this.polygon.points[3].offset(pan_CtlPoint2);
                this.polygon.points[3].normalize().scale(norm);
                this.polygon.points[3].translate(pan_CtlPoint2);
                this.polygon.points[4].offset(pan_CtlPoint2);
                this.polygon.points[4].normalize().scale(norm);
                this.polygon.points[4].translate(pan_CtlPoint2);
                // The anchor's offset from the old arc midpoint is saved before the midpoint moves
                // and reapplied afterwards, so the label keeps its place relative to the arc.
                pan_CtlPoint2.setPoint(this.polygon.points[this.insertionIndex]);
                pan_CtlPoint2.offset(this.polygon.points[5]);
                this.polygon.points[5].setPoint(this.getArcPoint());
                this.polygon.points[this.insertionIndex].setPoint(this.polygon.points[5]);
                this.polygon.points[this.insertionIndex].translate(pan_CtlPoint2);
                break;
            }
        }
    }

    /**
     * Adds a point in creation mode 100.
     */
    public void addPoint(final PAN_CtlPoint pan_CtlPoint) {
        this.addPoint(pan_CtlPoint, 1, 100);
    }

    /**
     * Only the first three calls build geometry; a call made once more than two points exist
     * reports creation success instead.
     */
    public void addPoint(final PAN_CtlPoint pan_CtlPoint, final int lastHit, final int angleType) {
        if (this.polygon.npoints <= 2) {
            final CGraphics2D creationGraphics = this.getCreationGraphics();
            try {
                // The mode is stored even when the point is then rejected as a duplicate.
                this.angleType = (short)angleType;
                if (this.angleType == 100 && !this.isNewPoint(pan_CtlPoint)) {
                    return;
                }
                // The shape is drawn before and after the change on the creation graphics, which
                // are disposed in finally even when a step throws.
                this.drawShape(creationGraphics);
                this.polygon.addPoint(pan_CtlPoint);
                // The third point completes the angle: arm copies are appended at 3 (end) and 4
                // (start), then the shorter one is stretched to the longer length. With vertex
                // (0,0,0), start (3,0,0) and end (0,1,0), point 3 becomes (0,3,0) and point 4
                // stays (3,0,0).
                if (this.polygon.npoints > 2) {
                    this.polygon.addPoint(this.polygon.points[2]);
                    this.polygon.addPoint(this.polygon.points[0]);
                    // offset changes points 3 and 4 in place to measure their lengths; both are
                    // restored from points 2 and 0 just below, and the caller's point object is
                    // reused to hold the vertex.
                    final double norm = this.polygon.points[3].offset(this.polygon.points[1]).norm();
                    final double norm2 = this.polygon.points[4].offset(this.polygon.points[1]).norm();
                    pan_CtlPoint.setPoint(this.polygon.points[1]);
                    this.polygon.points[3].setPoint(this.polygon.points[2]);
                    this.polygon.points[4].setPoint(this.polygon.points[0]);
                    if (norm < norm2) {
                        this.polygon.points[3].offset(pan_CtlPoint);
                        this.polygon.points[3].normalize().scale(norm2);
                        this.polygon.points[3].translate(pan_CtlPoint);
                    }
                    else {
                        this.polygon.points[4].offset(pan_CtlPoint);
                        this.polygon.points[4].normalize().scale(norm);
                        this.polygon.points[4].translate(pan_CtlPoint);
                    }
                    // The arc midpoint is appended twice, giving index 5 and the initial label
                    // anchor at index 6.
                    pan_CtlPoint.setPoint(this.getArcPoint());
                    this.polygon.addPoint(pan_CtlPoint);
                    this.polygon.addPoint(pan_CtlPoint);
                    // The plane normal is the start direction crossed with the end direction.
                    // Angles are measured from a reference axis, z crossed with the normal, or
                    // (normal.z, 0, 0) when the normal is parallel to z and that product is zero;
                    // an angle turns negative when its arm lies on the negative side of the normal
                    // crossed with the reference.
                    final PAN_CtlPoint startDir = new PAN_CtlPoint(this.polygon.points[0]).offset(this.polygon.points[1]).normalize();
                    final PAN_CtlPoint endDir = new PAN_CtlPoint(this.polygon.points[2]).offset(this.polygon.points[1]).normalize();
                    this.normal = startDir.cross(endDir, this.normal).normalize();
                    final PAN_CtlPoint cross = new PAN_CtlPoint(0.0, 0.0, 1.0).cross(this.normal);
                    final PAN_CtlPoint pan_CtlPoint2 = new PAN_CtlPoint();
                    if (cross.equals(pan_CtlPoint2)) {
                        cross.setPoint(this.normal.z, 0.0, 0.0);
                    }
                    cross.normalize();
                    final PAN_CtlPoint sideAxis = this.normal.cross(cross, pan_CtlPoint2).normalize();
                    this.startAngle = this.angleBetween(startDir, cross);
                    if (startDir.dot(sideAxis) < 0.0) {
                        this.startAngle *= -1.0;
                    }
                    this.endAngle = this.angleBetween(endDir, cross);
                    if (endDir.dot(sideAxis) < 0.0) {
                        this.endAngle *= -1.0;
                    }
                }
                this.drawShape(creationGraphics);
            }
            finally {
                creationGraphics.dispose();
            }
        }
        else {
            this.notifyCreationSucceeded();
        }
    }

    @Override
    public boolean movePoint(final PAN_CtlPoint pan_CtlPoint, final int n) {
        boolean movePoint = false;
        if (this.polygon.npoints > 2 || this.angleType == 100) {
            final CGraphics2D creationGraphics = this.getCreationGraphics();
            try {
                if (this.polygon.npoints > 2) {
                    this.drawShape(creationGraphics);
                    final PAN_CtlPoint arcPoint = this.getArcPoint();
                    // The same object is passed as source and target here and for the pointer, and
                    // the returned point is reused as scratch space below.
                    final PAN_CtlPoint scratch = this.projectToPage(arcPoint, arcPoint);
                    final double z = scratch.z;
                    final PAN_CtlPoint pointerOnPage = this.projectToPage(pan_CtlPoint, pan_CtlPoint);
                    pointerOnPage.z = z;
                    final PAN_CtlPoint pointerAtArcDepth = this.unprojectFromPage(pointerOnPage, pointerOnPage);
                    scratch.setPoint(this.polygon.points[1]);
                    scratch.offset(pointerAtArcDepth);
                    final double norm = scratch.norm();
                    scratch.setPoint(this.polygon.points[1]);
                    this.polygon.points[3].offset(scratch);
                    this.polygon.points[3].normalize().scale(norm);
                    this.polygon.points[3].translate(scratch);
                    this.polygon.points[4].offset(scratch);
                    this.polygon.points[4].normalize().scale(norm);
                    this.polygon.points[4].translate(scratch);
                    scratch.setPoint(this.polygon.points[this.insertionIndex]);
                    scratch.offset(this.polygon.points[5]);
                    this.polygon.points[5].setPoint(this.getArcPoint());
                    this.polygon.points[this.insertionIndex].setPoint(this.polygon.points[5]);
                    movePoint = true;
                }
                this.drawShape(creationGraphics);
            }
            finally {
                creationGraphics.dispose();
            }
        }
        return movePoint;
    }

    @Override
    public boolean endMovePoint(final PAN_CtlPoint pan_CtlPoint, final int n) {
        if (this.polygon.npoints > 2) {
            this.notifyCreationSucceeded();
            return true;
        }
        return false;
    }

    @Override
    public boolean cancelPoint(final PAN_CtlPoint pan_CtlPoint, final int n) {
        if (n == 2) {
            this.getMarkupBean().setActionMode('S');
        }
        else {
            this.notifyCreationAborted();
        }
        return false;
    }

    /**
     * With all seven points present, creation is finished as after a move; otherwise the bean
     * returns to action mode 'A'.
     */
    public void endPoint(final PAN_CtlPoint pan_CtlPoint) {
        if (this.polygon.npoints > this.insertionIndex) {
            this.endMovePoint(pan_CtlPoint, 0);
        }
        else {
            this.getMarkupBean().setActionMode('A');
        }
    }

    @Override
    public void drawShape(final CGraphics2D cGraphics2D) {
        if (this.polygon.npoints > 2) {
            PAN_Rectangle textBounds = null;
            Object measureLabel = null;
            final PAN_CtlPoint pan_CtlPoint = new PAN_CtlPoint(this.polygon.points[1]);
            this.drawHandle(cGraphics2D, pan_CtlPoint);
            // Handles at the start and end points are drawn only in mode 100; the vertex always
            // gets one.
            if (this.angleType == 100) {
                pan_CtlPoint.setPoint(this.polygon.points[0]);
                this.drawHandle(cGraphics2D, pan_CtlPoint);
                pan_CtlPoint.setPoint(this.polygon.points[2]);
                this.drawHandle(cGraphics2D, pan_CtlPoint);
            }
            final PAN_CtlPoint[] points = this.polygon.points;
            final PAN_CtlPolygon pan_CtlPolygon = new PAN_CtlPolygon(2);
            pan_CtlPolygon.npoints = 0;
            // The label is positioned before its bounds are computed so the leader ends at the
            // current anchor; the same bounds are then passed to every drawPolyline call below.
            if (this.valueText != null) {
                this.valueText.setFont(this.getFont());
                this.updateLabelPosition();
                textBounds = this.valueText.computeTextBounds();
                if (this.hasSymbol()) {
                    textBounds.add(this.symbolText.computeTextBounds());
                }
                // On a transformed page with negative height, the text box's y is increased by its
                // own height.
                if (this.getMarkupBean().getPageTransform().isTransformed() && this.getMarkupBean().getPageSize().height() < 0.0) {
                    textBounds.setY(textBounds.getY() + textBounds.getHeight());
                }
                pan_CtlPolygon.npoints = 0;
                pan_CtlPolygon.addPoint(this.polygon.points[5]);
                pan_CtlPolygon.addPoint(points[this.insertionIndex]);
                this.getMarkupBean().projectTo2D(pan_CtlPolygon);
                cGraphics2D.drawPolyline(pan_CtlPolygon, textBounds, false, false);
                this.drawRectangle(cGraphics2D, textBounds);
                this.valueText.drawShape(cGraphics2D);
                if (this.hasSymbol()) {
                    this.symbolText.drawShape(cGraphics2D);
                }
            }
            pan_CtlPolygon.npoints = 0;
            pan_CtlPolygon.addPoint(points[1]);
            pan_CtlPolygon.addPoint(points[4]);
            // Each arm runs from the vertex and is adjusted by positionArrows before being
            // projected to 2D.
            this.positionArrows(pan_CtlPolygon);
            this.getMarkupBean().projectTo2D(pan_CtlPolygon);
            cGraphics2D.drawPolyline(pan_CtlPolygon, textBounds, false, false);
            pan_CtlPolygon.npoints = 0;
            pan_CtlPolygon.addPoint(points[1]);
            pan_CtlPolygon.addPoint(points[3]);
            this.positionArrows(pan_CtlPolygon);
            this.getMarkupBean().projectTo2D(pan_CtlPolygon);
            cGraphics2D.drawPolyline(pan_CtlPolygon, textBounds, false, false);
            // The arc is sampled from the arm at index 4 towards the arm at index 3 and drawn with
            // both extra flags set and an arrow size computed from the spec and the line width.
            final Enumeration arcPoints = this.getArcPoints();
            pan_CtlPolygon.npoints = 0;
            while (arcPoints.hasMoreElements()) {
                pan_CtlPolygon.addPoint((PAN_CtlPoint)arcPoints.nextElement());
            }
            this.getMarkupBean().projectTo2D(pan_CtlPolygon);
            cGraphics2D.drawPolyline(pan_CtlPolygon, textBounds, true, true, this.getArrowSize(cGraphics2D, this.getEntitySpec(), this.getEntityLineWidth()));
        }
        else {
            // Before the third point only handles exist: one on every picked point in mode 100,
            // otherwise one on the vertex once it has been placed.
            final Color color = cGraphics2D.getColor();
            cGraphics2D.setPaintMode();
            cGraphics2D.setColor(Color.white);
            final PAN_CtlPoint pan_CtlPoint2 = new PAN_CtlPoint();
            if (this.angleType == 100) {
                for (int i = 0; i < this.polygon.npoints; ++i) {
                    pan_CtlPoint2.setPoint(this.polygon.points[i]);
                    this.drawHandle(cGraphics2D, pan_CtlPoint2);
                }
            }
            else if (this.polygon.npoints > 1) {
                pan_CtlPoint2.setPoint(this.polygon.points[1]);
                this.drawHandle(cGraphics2D, pan_CtlPoint2);
            }
            cGraphics2D.setColor(color);
        }
    }

    @Override
    protected void notifyCreationSucceeded() {
        final Countable v = this.getMarkupBean().getCountable();
        if (v != null) {
            this.setUnit(v.count());
        }
        if (this.valueText != null && this.polygon.npoints > 1) {
            this.updateText(true);
            this.updateLabelPosition();
        }
        // When no angle symbol list is configured, the symbol comes from the profile, defaulting
        // to angleSymbol.
        final String[] symbols = this.getSymbols("AngleSymbolList");
        if (symbols == null || symbols.length == 0) {
            this.setSymbol(this.getMarkupBean().getProfile().getString("Markup Options", "AngleSelectedSymbol", "" + this.angleSymbol));
        }
        this.getMarkupBean().entityCreationSucceeded();
    }

    /**
     * Half-size is max(2, lineWidth/2 + 1): a line width of 4 gives 3, so a 6 by 6 square centered
     * on the point.
     */
    protected final PAN_Rectangle createHandleRectangle(final PAN_CtlPoint pan_CtlPoint) {
        final double max = Math.max(2.0, 0.5 * this.getEntityLineWidth() + 1.0);
        final PAN_Rectangle pan_Rectangle = new PAN_Rectangle(-max, -max, 2.0 * max, 2.0 * max);
        pan_Rectangle.translate(pan_CtlPoint.x - pan_Rectangle.getCenterX(), pan_CtlPoint.y - pan_Rectangle.getCenterY());
        return pan_Rectangle;
    }

    @Override
    public boolean isEntityHit(final PAN_CtlPoint pan_CtlPoint) {
        final PAN_CtlPoint pan_CtlPoint2 = new PAN_CtlPoint(pan_CtlPoint);
        final PAN_Rectangle handleRectangle = this.createHandleRectangle(this.projectToPage(pan_CtlPoint2, pan_CtlPoint2));
        this.lastHit = -1;
        this.updateLabelPosition();
        if ((this.valueText != null && this.valueText.getDeviceTextRect().intersects(handleRectangle)) || (this.symbolText != null && this.symbolText.getDeviceTextRect().intersects(handleRectangle))) {
            this.lastHit = 1;
            return true;
        }
        return this.hitTestRect(handleRectangle);
    }

    @Override
    public boolean isEntityReached(final PAN_CtlRange pan_CtlRange) {
        final PAN_CtlRange pan_CtlRange2 = new PAN_CtlRange(pan_CtlRange);
        this.getMarkupBean().getPageTransform().applyFirst(pan_CtlRange2);
        final PAN_Rectangle handleRectangle = this.rangeToRectangle(pan_CtlRange2);
        if ((this.valueText != null && this.valueText.getDeviceTextRect().intersects(handleRectangle)) || (this.symbolText != null && this.symbolText.getDeviceTextRect().intersects(handleRectangle))) {
            return true;
        }
        return this.hitTestRect(handleRectangle);
    }

    @Override
    protected int getUnitType() {
        return 0;
    }

    @Override
    protected double getMeasuredValue() {
        return this.computeAngle(this.getUnit());
    }

    /**
     * Label anchor projected to 2D, or a new default point when the anchor does not exist yet.
     */
    protected PAN_CtlPoint getAnchorPoint() {
        final PAN_CtlPoint pan_CtlPoint = new PAN_CtlPoint();
        if (this.polygon != null && this.polygon.npoints > this.insertionIndex) {
            pan_CtlPoint.setPoint(this.polygon.points[this.insertionIndex]);
            this.getMarkupBean().projectTo2D(pan_CtlPoint);
        }
        return pan_CtlPoint;
    }

    /**
     * Creates the texts on demand; the label is repositioned on every call, but the text is
     * rewritten only when b is true.
     */
    protected void updateText(final boolean b) {
        if (this.valueText == null) {
            this.createTexts();
        }
        if (this.valueText != null) {
            this.updateLabelPosition();
            if (b) {
                this.valueText.setText(this.formatMeasure(this.isDisplayUnit()));
            }
        }
    }

    /**
     * Value without the unit name, as written to files and shown in the dialog.
     */
    protected String getMeasureString() {
        return this.formatMeasure(false);
    }

    /**
     * The unit name is appended directly with no separator, unlike showDialog and read, which
     * insert a space.
     */
    protected String formatMeasure(final boolean b) {
        String s = this.convertToString(this.getMeasuredValue());
        if (b) {
            s = s + this.getUnitName();
        }
        return s;
    }

    @Override
    public boolean isFireable() {
        return true;
    }

    @Override
    public final boolean showDialog() {
        final MeasureDialog measureDialog = new MeasureDialog(this.getParentFrame(), "ANGLE");
        measureDialog.setIntegralDigits(this.getIntegralDigitsNumber());
        measureDialog.setFractionalDigits(this.getDigitsNumber());
        measureDialog.setOwner(this.getMarkupBean().getGraphicsSource());
        measureDialog.setUnit(this.getUnit());
        measureDialog.setValueText(this.getMeasureString());
        measureDialog.setSelectedFont(this.getFont());
        measureDialog.setDisplaysUnit(this.isDisplayUnit());
        final String[] symbols = this.getSymbols("AngleSymbolList");
        if (symbols != null) {
            measureDialog.setSymbols(symbols);
        }
        measureDialog.setSymbol(this.getSymbol());
        measureDialog.setLocked(this.isReadOnly());
        measureDialog.show();
        if (measureDialog.getResult() && !this.isReadOnly()) {
            this.setFont(measureDialog.getSelectedFont());
            this.setUnit(measureDialog.getUnit());
            this.setDefaultUnit(measureDialog.getUnit());
            this.setDisplayUnit(measureDialog.isDisplaysUnit());
            // The entered text replaces the computed value, followed by the unit name after a
            // space when units are shown.
            String s = measureDialog.getEnteredText();
            if (this.isDisplayUnit()) {
                s = s + " " + this.getUnitName();
            }
            this.valueText.setText(s);
            this.setSymbol(measureDialog.getSymbol());
            this.getMarkupBean().getProfile().addString("Markup Options", "AngleSelectedSymbol", measureDialog.getSymbol());
        }
        return measureDialog.getResult();
    }

    @Override
    public String getUDEName() {
        return "ude_angd.dll";
    }

    @Override
    public void read(final ConvertedInputStream convertedInputStream) throws IOException {
        final int header = this.readHeader(convertedInputStream);
        this.readMeasure(convertedInputStream);
        this.readMeasureUnit(convertedInputStream, header);
        if ((header & 0x20) != 0x0) {
            this.readMeasureSymbol(convertedInputStream, header);
        }
        if (this.isDisplayUnit()) {
            this.valueText.setText(this.valueText.getText() + " " + this.getUnitName());
        }
    }

    @Override
    public void readMeasure(final ConvertedInputStream convertedInputStream) throws IOException {
        this.angleType = convertedInputStream.readShort();
        for (short pointCount = convertedInputStream.readShort(), n = 0; n < pointCount; ++n) {
            this.polygon.addPoint(convertedInputStream.readPoint());
        }
        this.polygon.addPoint(this.polygon.points[2]);
        this.polygon.addPoint(this.polygon.points[0]);
        this.polygon.addPoint(this.polygon.points[1]);
        final PAN_CtlPoint point = convertedInputStream.readPoint();
        this.polygon.points[1].setPoint(point);
        // The arc radius is the distance from the vertex to the stored arc midpoint, and both arms
        // are rescaled to it about the vertex.
        point.offset(this.polygon.points[5]);
        final double norm = point.norm();
        point.setPoint(this.polygon.points[1]);
        this.polygon.points[3].offset(point);
        this.polygon.points[3].normalize().scale(norm);
        this.polygon.points[3].translate(point);
        this.polygon.points[4].offset(point);
        this.polygon.points[4].normalize().scale(norm);
        this.polygon.points[4].translate(point);
        this.startAngle = convertedInputStream.readDouble();
        this.endAngle = convertedInputStream.readDouble();
        this.normal = convertedInputStream.readPoint();
        // The label anchor comes from the value text position set by readHeader.
        this.polygon.addPoint(this.valueText.getInsertionPoint());
    }

    @Override
    public void writeMeasure(final ConvertedOutputStream convertedOutputStream) throws IOException {
        convertedOutputStream.writeShort((int)this.angleType);
        convertedOutputStream.writeShort(3);
        convertedOutputStream.writePoint(this.polygon.points[0]);
        convertedOutputStream.writePoint(this.polygon.points[5]);
        convertedOutputStream.writePoint(this.polygon.points[2]);
        convertedOutputStream.writePoint(this.polygon.points[1]);
        convertedOutputStream.writeDouble(this.startAngle);
        convertedOutputStream.writeDouble(this.endAngle);
        if (this.normal != null) {
            convertedOutputStream.writePoint(this.normal);
        }
        else {
            convertedOutputStream.writePoint(new PAN_CtlPoint(0.0, 0.0, 0.1));
        }
    }

    /**
     * Bit 0x2 enables unit display; the texts are created here if needed because readMeasure later
     * takes the anchor from the value text's insertion point.
     */
    protected int readHeader(final ConvertedInputStream convertedInputStream) throws IOException {
        final int flags = convertedInputStream.readInt();
        this.setDisplayUnit((flags & 0x2) != 0x0);
        if (this.valueText == null) {
            this.createTexts();
        }
        this.readFont(convertedInputStream);
        this.valueText.setInsertionPoint(convertedInputStream.readPoint());
        this.valueText.setText(this.readString(convertedInputStream));
        return flags;
    }

    @Override
    public void writeMeasureHeader(final ConvertedOutputStream convertedOutputStream) throws IOException {
        int n = 1;
        if (this.isDisplayUnit()) {
            n |= 0x2;
        }
        if (this.hasSymbol()) {
            n |= 0x20;
        }
        convertedOutputStream.writeInt(n);
        this.writeFont(convertedOutputStream);
        convertedOutputStream.writePoint(this.polygon.points[this.insertionIndex]);
        this.writeString(convertedOutputStream, this.getMeasureString());
    }

    /**
     * Tests three parts in page space, in order: the arms as the polyline end, vertex, start
     * (lastHit 0), the leader from arc midpoint to anchor (lastHit 1), then the sampled arc, which
     * leaves lastHit unchanged.
     */
    private boolean hitTestRect(final PAN_Rectangle pan_Rectangle) {
        final PAN_CtlPolygon pan_CtlPolygon = new PAN_CtlPolygon();
        pan_CtlPolygon.addPoint(this.polygon.points[3]);
        pan_CtlPolygon.addPoint(this.polygon.points[1]);
        pan_CtlPolygon.addPoint(this.polygon.points[4]);
        this.getMarkupBean().getPageTransform().applyFirst(pan_CtlPolygon);
        if (pan_CtlPolygon.intersectsBorder(pan_Rectangle, false)) {
            this.lastHit = 0;
            return true;
        }
        pan_CtlPolygon.npoints = 0;
        pan_CtlPolygon.addPoint(this.polygon.points[5]);
        pan_CtlPolygon.addPoint(this.polygon.points[6]);
        this.getMarkupBean().getPageTransform().applyFirst(pan_CtlPolygon);
        if (pan_CtlPolygon.intersectsBorder(pan_Rectangle, false)) {
            this.lastHit = 1;
            return true;
        }
        pan_CtlPolygon.npoints = 0;
        final Enumeration arcPoints = this.getArcPoints();
        while (arcPoints.hasMoreElements()) {
            pan_CtlPolygon.addPoint((PAN_CtlPoint)arcPoints.nextElement());
        }
        this.getMarkupBean().getPageTransform().applyFirst(pan_CtlPolygon);
        return pan_CtlPolygon.intersectsBorder(pan_Rectangle, false);
    }

    /**
     * Wraps transformFirst of the page transform; callers pass one object as both arguments.
     */
    private PAN_CtlPoint projectToPage(final PAN_CtlPoint pan_CtlPoint, final PAN_CtlPoint pan_CtlPoint2) {
        return this.getMarkupBean().getPageTransform().transformFirst(pan_CtlPoint, pan_CtlPoint2);
    }

    /**
     * Wraps transformSecond, which callers use to map page positions back after editing them.
     */
    private PAN_CtlPoint unprojectFromPage(final PAN_CtlPoint pan_CtlPoint, final PAN_CtlPoint pan_CtlPoint2) {
        return this.getMarkupBean().getPageTransform().transformSecond(pan_CtlPoint, pan_CtlPoint2);
    }

    /**
     * Returns the arc midpoint: a frame at the vertex with one axis along arm 4 and one
     * perpendicular to it in the arms' plane, both of the longer arm length, evaluated at half the
     * angle between the arms. Arms (2,0,0) and (0,2,0) from the vertex give axes (2,0,0) and
     * (0,2,0), half angle 45 degrees and the vertex plus (1.414, 1.414, 0).
     */
    private PAN_CtlPoint getArcPoint() {
        final double angleStep = 0.17453292519943295;
        final PAN_CtlPoint pan_CtlPoint = new PAN_CtlPoint(this.polygon.points[4]);
        final PAN_CtlPoint pan_CtlPoint2 = new PAN_CtlPoint(this.polygon.points[3]);
        final double max = Math.max(pan_CtlPoint.offset(this.polygon.points[1]).norm(), pan_CtlPoint2.offset(this.polygon.points[1]).norm());
        final PAN_CtlPoint pan_CtlPoint3 = new PAN_CtlPoint(pan_CtlPoint).normalize().scale(max);
        final PAN_CtlPoint normalize = pan_CtlPoint.cross(pan_CtlPoint2).cross(pan_CtlPoint).normalize().scale(max);
        // Collinear arms give a zero cross product; the fallback axis turns the first axis's x and
        // y by 90 degrees and keeps its z.
        if (normalize.norm() == 0.0) {
            normalize.setPoint(-pan_CtlPoint3.y, pan_CtlPoint3.x, pan_CtlPoint3.z);
        }
        pan_CtlPoint.normalize();
        pan_CtlPoint2.normalize();
        double acos;
        for (acos = Math.acos(pan_CtlPoint.dot(pan_CtlPoint2)); acos < 0.0; acos += 6.283185307179586) {}
        final double n = acos / 2.0;
        pan_CtlPoint.setPoint(this.polygon.points[1]);
        pan_CtlPoint.add(pan_CtlPoint3, Math.cos(n)).add(normalize, Math.sin(n));
        return pan_CtlPoint;
    }

    /**
     * Samples the arc between the arms in the same frame as getArcPoint, from angle 0 at arm 4 up
     * to the full angle between the arms, through Maths.getArcPoints.
     */
    private Enumeration getArcPoints() {
        // arc sampling step: 10 degrees in radians
        final double angleStep = 0.17453292519943295;
        final PAN_CtlPoint[] array = { new PAN_CtlPoint(this.polygon.points[4]), new PAN_CtlPoint(this.polygon.points[3]) };
        final double max = Math.max(array[0].offset(this.polygon.points[1]).norm(), array[1].offset(this.polygon.points[1]).norm());
        final PAN_CtlPoint pan_CtlPoint = new PAN_CtlPoint(array[0]).normalize().scale(max);
        final PAN_CtlPoint normalize = array[0].cross(array[1]).cross(array[0]).normalize().scale(max);
        if (normalize.norm() == 0.0) {
            normalize.setPoint(-pan_CtlPoint.y, pan_CtlPoint.x, pan_CtlPoint.z);
        }
        array[0].normalize();
        array[1].normalize();
        return Maths.getArcPoints(this.polygon.points[1], pan_CtlPoint, normalize, 0.0, Math.acos(array[0].dot(array[1])), angleStep);
    }

    /**
     * Moves the value text to the 2D projection of the anchor and repositions the symbol relative
     * to it.
     */
    private void updateLabelPosition() {
        if (this.valueText != null) {
            final PAN_CtlPoint pan_CtlPoint = new PAN_CtlPoint(this.polygon.points[this.insertionIndex]);
            this.getMarkupBean().projectTo2D(pan_CtlPoint);
            this.valueText.setInsertionPoint(pan_CtlPoint);
            this.positionSymbol();
        }
    }

    /**
     * Angle at the vertex between start and end, from the dot product of unit directions clamped
     * to [-1, 1] so acos stays defined under rounding. Unit 1 converts the radian result with
     * Units.convertAngleUnit; any unit other than 0 or 1 is reset to 0 and radians are returned.
     */
    private double computeAngle(final int unit) {
        final PAN_CtlPoint pan_CtlPoint = new PAN_CtlPoint(this.polygon.points[0]);
        final PAN_CtlPoint pan_CtlPoint2 = new PAN_CtlPoint(this.polygon.points[2]);
        pan_CtlPoint.offset(this.polygon.points[1]);
        pan_CtlPoint2.offset(this.polygon.points[1]);
        pan_CtlPoint.normalize();
        pan_CtlPoint2.normalize();
        final double dot = pan_CtlPoint.dot(pan_CtlPoint2);
        double acos = Math.acos(dot > 1.0 ? 1.0 : dot < -1.0 ? -1.0 : dot);
        if (unit == 1) {
            acos = Units.convertAngleUnit(acos, 0, 1);
        }
        else if (unit != 0) {
            this.setUnit(0);
        }
        return acos;
    }

    /**
     * Fills a square of half-size 3, mapped by applySecond and centered on the projected point,
     * only on a transformed page whose view volume contains the point. Any exception is caught and
     * ignored, so drawShape goes on with the remaining parts.
     */
    private void drawHandle(final CGraphics2D cGraphics2D, final PAN_CtlPoint pan_CtlPoint) {
        try {
            if (this.getMarkupBean().getPageTransform().isTransformed() && this.getMarkupBean().getViewVolume() != null && this.getMarkupBean().getViewVolume().contains(pan_CtlPoint)) {
                this.getMarkupBean().projectTo2D(pan_CtlPoint);
                final double n = 3.0;
                final PAN_Rectangle handleRect = new PAN_Rectangle(-n, -n, 2.0 * n, 2.0 * n);
                this.getMarkupBean().getPageTransform().applySecond(handleRect);
                handleRect.translate(pan_CtlPoint.x - handleRect.getCenterX(), pan_CtlPoint.y - handleRect.getCenterY());
                cGraphics2D.fillRect(handleRect.getMinX(), handleRect.getMinY(), handleRect.getWidth(), handleRect.getHeight());
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Moves the segment's second point 5 page units further in the direction from the first point
     * to it: both ends are projected to the page, the unit direction is scaled by 5 and added, and
     * the result is mapped back. The polygon's second point object is passed as both source and
     * target.
     */
    private void positionArrows(final PAN_CtlPolygon pan_CtlPolygon) {
        final PAN_CtlPoint pan_CtlPoint = new PAN_CtlPoint(pan_CtlPolygon.points[0]);
        final PAN_CtlPoint pan_CtlPoint2 = pan_CtlPolygon.points[1];
        final double n = 5.0;
        final PAN_CtlPoint startOnPage = this.projectToPage(pan_CtlPoint, pan_CtlPoint);
        final PAN_CtlPoint endOnPage = this.projectToPage(pan_CtlPoint2, pan_CtlPoint2);
        startOnPage.offset(endOnPage).normalize().scale(-n);
        endOnPage.translate(startOnPage);
        this.unprojectFromPage(endOnPage, endOnPage);
    }

    /**
     * Returns false when the point equals any point already placed.
     */
    private boolean isNewPoint(final PAN_CtlPoint pan_CtlPoint) {
        boolean b = true;
        for (int i = 0; i < this.polygon.npoints; ++i) {
            if (pan_CtlPoint.equals(this.polygon.points[i])) {
                b = false;
                break;
            }
        }
        return b;
    }

    /**
     * Snaps the label to the arc: if an arc sample lies within 10 page units of the anchor,
     * measured in x and y only, the anchor and the arc midpoint both move onto the first such
     * sample, so the leader line has zero length. Otherwise the arc midpoint is reset to the
     * bisector point.
     */
    private void snapToArc() {
        final PAN_CtlPoint pan_CtlPoint = new PAN_CtlPoint(this.polygon.points[this.insertionIndex]);
        final PAN_CtlPoint anchorOnPage = this.projectToPage(pan_CtlPoint, pan_CtlPoint);
        anchorOnPage.z = 0.0;
        PAN_CtlPoint arcPointOnPage = null;
        final PAN_CtlPoint pan_CtlPoint2 = new PAN_CtlPoint();
        final Enumeration arcPoints = this.getArcPoints();
        while (arcPoints.hasMoreElements()) {
            final PAN_CtlPoint pan_CtlPoint3 = (PAN_CtlPoint)arcPoints.nextElement();
            pan_CtlPoint2.setPoint(pan_CtlPoint3);
            arcPointOnPage = this.projectToPage(pan_CtlPoint2, pan_CtlPoint2);
            arcPointOnPage.z = 0.0;
            if (arcPointOnPage.offset(anchorOnPage).norm() < 10.0) {
                this.polygon.points[this.insertionIndex].setPoint(pan_CtlPoint3);
                this.polygon.points[5].setPoint(pan_CtlPoint3);
                break;
            }
        }
        if (!this.polygon.points[this.insertionIndex].equals(this.polygon.points[5])) {
            this.polygon.points[5].setPoint(this.getArcPoint());
        }
    }

    /**
     * Angle in radians between two vectors, with their dot product clamped to [-1, 1]; callers
     * pass normalized vectors, and the first argument is copied before use.
     */
    private double angleBetween(PAN_CtlPoint normalize, final PAN_CtlPoint pan_CtlPoint) {
        normalize = new PAN_CtlPoint(normalize);
        double n = normalize.dot(pan_CtlPoint);
        if (n > 1.0) {
            n = 1.0;
        }
        else if (n < -1.0) {
            n = -1.0;
        }
        return Math.acos(n);
    }
}
