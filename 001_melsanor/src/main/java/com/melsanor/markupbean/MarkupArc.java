/*
 * Wraps a PAN_Arc for drawing, hit testing and streaming, with its geometry set from a spec, a
 * stream or an interactive creation. Creation starts in initEntity with an empty creationPolygon.
 * Each addPoint or startMovePoint appends a point, and movePoint and endMovePoint drag the last
 * one while an XOR rubber band is redrawn. The third point fixes the arc through the three points
 * and ends creation. endPoint or cancelPoint during creation aborts it. No control points are
 * exposed; only the bounding frame can be reset.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_Arc;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;

import java.io.IOException;

/**
 * A markup arc: an elliptic arc given by its frame, start angle and extent. It is created
 * from three points (start, a point on the arc, end).
 */
class MarkupArc extends MarkupShape implements PolylineEditor {

    /**
     * The arc geometry; copied in the copy constructor and in setEntitySpec, so instances do not
     * share it.
     */
    protected PAN_Arc arc = new PAN_Arc();

    /** Points collected while the arc is created; null when creation is over. */
    protected transient PAN_CtlPolygon creationPolygon = null;

    public MarkupArc() {
        super();
    }

    public MarkupArc(MarkupArc source) {
        super(source);
        // The creation points are not copied; a copy is never in creation.
        arc = new PAN_Arc(source.arc);
    }

    public MarkupEntityImpl copyEntity() {
        return new MarkupArc(this);
    }

    public int getEntityType() {
        return 6;
    }

    public void setEntitySpec(MarkupEntitySpec spec) {
        super.setEntitySpec(spec);
        if (spec instanceof ArcSpec) {
            arc = new PAN_Arc(((ArcSpec) spec).getArc());
        }
    }

    public MarkupEntitySpec getFullEntitySpec() {
        return new ArcSpec(getEntitySpec(), new PAN_Arc(arc));
    }

    public boolean isEntityHit(PAN_CtlPoint p) {
        PAN_Rectangle hit = createHandleRectangle(p);
        // A filled arc is hit anywhere inside; an unfilled one only along its outline.
        return isFilled() ? arc.intersects(hit) : arc.intersectsBorder(hit);
    }

    public boolean isEntityReached(PAN_CtlRange range) {
        // Reaching uses the whole area regardless of filling.
        return arc.intersects(new PAN_Rectangle(range));
    }

    public PAN_CtlRange getEntityBoundingRect() {
        return new PAN_CtlRange(arc.getMin(), arc.getMax());
    }

    public void setEntityBoundingRect(PAN_CtlRange range) {
        arc.setFrameFromDiagonal(range.min, range.max);
    }

    public PAN_CtlPolygon getEntityControlPoints() {
        // No control points are exposed, and the setter below ignores what it gets.
        return null;
    }

    public void setEntityControlPoints(PAN_CtlPolygon polygon) {
    }

    protected void drawShape(CGraphics2D gc) {
        if (isFilled()) {
            // The fill is painted before the outline so the outline stays on top.
            gc.setColor(getFillColor());
            gc.fill(arc);
        }
        gc.draw(arc);
    }

    /**
     * The stream holds the two diagonal corners of the frame, then start angle and extent in
     * degrees.
     */
    public void read(ConvertedInputStream stream) throws IOException {
        PAN_CtlPoint min = stream.readPoint();
        PAN_CtlPoint max = stream.readPoint();
        // The frame is set before the angles are read.
        arc.setFrameFromDiagonal(min, max);
        arc.setAngleStart(stream.readDouble());
        arc.setAngleExtent(stream.readDouble());
    }

    public void write(ConvertedOutputStream stream) throws IOException {
        stream.writePoint(arc.getMin());
        stream.writePoint(arc.getMax());
        stream.writeDouble(arc.getAngleStart());
        stream.writeDouble(arc.getAngleExtent());
    }

    public void initEntity() {
        // Starting a new creation discards any earlier points.
        creationPolygon = new PAN_CtlPolygon();
    }

    /**
     * Keeps the point at equal x and y distance from the first point (square frame).
     */
    protected PAN_CtlPoint constrainPoint(PAN_CtlPoint first, PAN_CtlPoint point) {
        // The larger offset sets both sides, keeping each sign. For example, first (0,0) and point
        // (3,-5) give d = 5 and the point (5,-5).
        double d = Math.max(Math.abs(point.x - first.x), Math.abs(point.y - first.y));
        return new PAN_CtlPoint(first.x + (point.x < first.x ? -d : d), first.y + (point.y < first.y ? -d : d));
    }

    public void addPoint(PAN_CtlPoint point, int modifiers, int clickCount) {
        // Points after completion or cancellation are ignored.
        if (creationPolygon == null) {
            return;
        }
        // Stored as a copy, so moving the last point later does not touch the caller's object.
        creationPolygon.addPoint(new PAN_CtlPoint(point));
        if (creationPolygon.npoints == 3) {
            // The arc goes through start, middle and end point; the polygon is cleared before the
            // success call so later events are ignored.
            arc.setArc(creationPolygon.points[0], creationPolygon.points[1], creationPolygon.points[2]);
            creationPolygon = null;
            notifyCreationSucceeded();
        }
    }

    public boolean movePoint(PAN_CtlPoint p, int modifiers) {
        // The rubber band needs at least one segment to drag.
        if (creationPolygon == null || creationPolygon.npoints < 2) {
            return false;
        }
        moveLastPoint(p);
        return true;
    }

    /**
     * Moves the last creation point to p; the XOR rubber band through the creation points is
     * erased before and drawn again after the change.
     */
    private void moveLastPoint(PAN_CtlPoint p) {
        CGraphics2D g2d = getCreationGraphics();
        try {
            // The first draw erases the old band, the second draws it with the moved point.
            g2d.drawPolyline(creationPolygon);
            creationPolygon.points[creationPolygon.npoints - 1].setPoint(p);
            g2d.drawPolyline(creationPolygon);
        } finally {
            // Released in finally so the creation graphics is freed even if drawing throws.
            g2d.dispose();
        }
    }

    public void endPoint(PAN_CtlPoint p) {
        if (creationPolygon != null) {
            // An end event while points are still being collected aborts the creation.
            notifyCreationAborted();
        }
    }

    public boolean endMovePoint(PAN_CtlPoint p, int modifiers) {
        if (creationPolygon != null && creationPolygon.npoints >= 2) {
            // The release position becomes the last point.
            moveLastPoint(p);
        }
        return true;
    }

    public void startMovePoint(PAN_CtlPoint p, int modifiers) {
        // The press adds a point first; if it was the third, creation is over and no band is
        // drawn.
        addPoint(p, modifiers, 1);
        if (creationPolygon != null && creationPolygon.npoints >= 2) {
            CGraphics2D g2d = getCreationGraphics();
            try {
                g2d.drawPolyline(creationPolygon);
            } finally {
                g2d.dispose();
            }
        }
    }

    public boolean cancelPoint(PAN_CtlPoint p, int modifiers) {
        // Points are discarded before the abort is reported; false tells the caller the point was
        // not taken.
        creationPolygon = null;
        notifyCreationAborted();
        return false;
    }

    public void setDisplayType(int type) {
    }
}
