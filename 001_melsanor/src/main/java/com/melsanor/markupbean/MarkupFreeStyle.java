package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;
import com.melsanor.util.Messages;

import java.io.IOException;

/**
 * The MarkupFreeStyle class contains a list of one or more discrete polylines.
 *
 */
class MarkupFreeStyle extends MarkupPolyline
    implements PolylineEditor {

    /**
     * The last element of polygons is always the same object as the inherited polygon field;
     * points added to polygon appear in polygons through that shared reference. Every constructor
     * and reader restores this link.
     */
    private PAN_CtlPolygon []polygons = new PAN_CtlPolygon[1];
    private boolean multiSegment = true;

    /**
     * Constructs a MarkupFreeStyle entity.
     */
    public MarkupFreeStyle() {
        super();
        polygon = new PAN_CtlPolygon();
        polygons[0] = polygon;
    }

    /**
     * Constructs a MarkupFreeStyle entity from an existing instance.
     * @param other the MarkupFreeStyle instance to copy
     */
    public MarkupFreeStyle(MarkupFreeStyle other) {
        super(other);
        polygons = new PAN_CtlPolygon[other.polygons.length];
        for (int i = 0; i < other.polygons.length; i++) {
            polygons[i] = new PAN_CtlPolygon(other.polygons[i]);
        }
        // Each polygon is copied, so the new entity shares no point lists with other; polygon is
        // then re-linked to the last copy.
        polygon = polygons[polygons.length - 1];
        multiSegment = other.multiSegment;
    }

    /**
     * Constructs a MarkupFreeStyle entity from a spec and initial polygons.
     *
     * @param spec a MarkupEntitySpec instance.
     * @param polygons the polygons.
     */
    public MarkupFreeStyle(MarkupEntitySpec spec, PAN_CtlPolygon []polygons) {
        super.setEntitySpec(spec);
        this.polygons = new PAN_CtlPolygon[polygons.length];
        for (int i = 0; i < polygons.length; i++) {
            this.polygons[i] = new PAN_CtlPolygon(polygons[i]);
        }
        // An empty polygons array makes this index -1 and throws; the caller must pass at least
        // one polygon. multiSegment keeps its default of true.
        polygon = this.polygons[this.polygons.length - 1];
    }

    /**
     * Returns a new instance of MarkupFreeStyle exactly like this one.
     */
    public MarkupEntityImpl copyEntity() {
        return new MarkupFreeStyle(this);
    }

    /**
     * Sets entity spec, and updates everything else accordingly.
     */
    public void setEntitySpec(MarkupEntitySpec newSpec) {
        super.setEntitySpec(newSpec);
        if (newSpec instanceof FreeStyleSpec) {
            FreeStyleSpec spec = (FreeStyleSpec) newSpec;
            polygons = new PAN_CtlPolygon[spec.polys.length];
            for (int i = 0; i < polygons.length; i++) {
                polygons[i] = new PAN_CtlPolygon(spec.polys[i]);
            }
            // Only a FreeStyleSpec carries polylines; any other spec changes the graphic
            // attributes and leaves the geometry as it was.
            polygon = polygons[polygons.length - 1];
            multiSegment = spec.m_isMultiSegment;
        }
    }

    /**
     * Returns a full instance of MarkupEntitySpec for this MarkupEntity.
     */
    public MarkupEntitySpec getFullEntitySpec() {
        PAN_CtlPolygon []polys = new PAN_CtlPolygon[polygons.length];
        for (int i = 0; i < polygons.length; i++) {
            polys[i] = new PAN_CtlPolygon(polygons[i]);
        }
        return new FreeStyleSpec(getEntitySpec(), polys, multiSegment);
    }

    /**
     * Returns the control points of this instance.
     */
    public PAN_CtlPolygon getEntityControlPoints() {
        return null;
    }

    /**
     * Set the control points of this instance.
     */
    public void setEntityControlPoints(PAN_CtlPolygon ellipsePoly) {
    }

    /**
     * Prepares to draw a polyline by removing dash attributes.
     */
    public void initEntity() {
        super.initEntity();
        // Free-style strokes are always drawn solid, so a dashed line type from the spec is
        // replaced by 0.
        if (spec != null && isDashed()) {
            spec.setLineType(0);
        }
    }

    /**
     * Adds point to polyline.
     * @param pnt the point to add
     */
    public void addPoint(PAN_CtlPoint pnt) {
        if (polygons == null) {
            polygons = new PAN_CtlPolygon[1];
        }
        int index = polygons.length - 1;
        PAN_CtlPolygon poly = polygons[index];
        if (poly == null) {
            poly = new PAN_CtlPolygon();
        }
        poly.addPoint(pnt);
    }

    /**
     * Increments point in the arrays.
     * @param p the point
     * @param mouseButton the mouseButton
     * @return true
     */
    public boolean endMovePoint(PAN_CtlPoint p, int mouseButton) {
        endPoint(p);
        return true;
    }

    /**
     * Starts to move a point.
     * @param pnt the point
     * @param mouseButton the mouseButton
     */
    public void startMovePoint(PAN_CtlPoint pnt, int mouseButton) {
        // Only a button mask with bit 0x10 set starts the stroke with this point; for other
        // buttons the point is ignored.
        if ((mouseButton & 0x10) != 0) {
            polygon.addPoint(pnt);
        }
    }

    /**
     * Ends the mouse click for the current point and advances to
     * the next point, which becomes the current point.  The polyline not
     * accepted until cancelPoint().
     * @param pnt the point
     */
    public void endPoint(PAN_CtlPoint pnt) {
        // Once the current polyline has at least two points it is closed and an empty one is
        // appended, which becomes the current polyline. Otherwise the point is added so that a
        // single click still starts a segment.
        if (polygon.npoints > 1) {
                // add a new polygon to polygons
            PAN_CtlPolygon []newP = new PAN_CtlPolygon[polygons.length + 1];
            for (int i = 0; i < polygons.length; i++) {
                newP[i] = polygons[i];
            }
            newP[newP.length - 1] = new PAN_CtlPolygon();
            polygons = newP;
            polygon = polygons[polygons.length - 1];
        } else {
                // not enough points for a segment yet; keep adding to it
            polygon.addPoint(pnt);
        }
    }

    /**
     * Complete dragging the current point.
     * Done with the current polyline.
     * @param pnt the point
     * @param mouseButton the mouseButton
     * @return true if point accepted, false otherwise
     */
    public boolean cancelPoint(PAN_CtlPoint pnt, int mouseButton) {
        // Creation counts as aborted only when there is a single polyline and it is empty; a
        // finished earlier stroke followed by an empty current one is still accepted.
        if (polygons.length <= 1 && polygon.npoints <= 0) {
            notifyCreationAborted();
            return false;
        }
        CGraphics2D gc = getCreationGraphics();
        try {
            drawShape(gc);
        } finally {
            // The creation graphics are disposed even if drawing throws.
            gc.dispose();
        }
        notifyCreationSucceeded();
        return true;
    }

    /**
     * Draws a line to the point and adds it to the current polyline.
     * @param pnt the point
     * @param flags the mouse flags
     * @return false if the current polyline has no points yet, true otherwise
     */
    public boolean movePoint(PAN_CtlPoint pnt, int flags) {
        // Without a previous point there is nothing to draw a line from, so the caller is told the
        // move was not used.
        if (polygon.npoints == 0) {
            return false;
        }
        CGraphics2D gc = getCreationGraphics();
        try {
            gc.drawLine(polygon.points[polygon.npoints - 1], pnt);
            polygon.addPoint(pnt);
        } finally {
            gc.dispose();
        }
        return true;
    }

    /**
     * Get the bounding rectangle.
     * @return the bounding range
     */
    public PAN_CtlRange getEntityBoundingRect() {
        PAN_CtlPolygon poly = new PAN_CtlPolygon();
        for (int p = 0; p < polygons.length; p++) {
            for (int i = 0; i < polygons[p].npoints; i++) {
                poly.addPoint(polygons[p].points[i]);
            }
        }
        return new PAN_CtlRange(poly.getBounds(null));
    }

    /**
     * Scales the points lying in newRect so that they lie in oldRect.
     * @param oldRect the target range
     * @param newRect the range the points currently lie in
     */
    protected void resizePoints(PAN_CtlRange oldRect, PAN_CtlRange newRect) {
        PAN_CtlPoint fact = new PAN_CtlPoint();

        fact.x = oldRect.getWidth() / newRect.getWidth();
        fact.y = oldRect.getHeight() / newRect.getHeight();
        // A zero-width or zero-height source with zero target gives 0/0 = NaN and the points are
        // left alone; a nonzero target over zero gives Infinity and is not caught here.
        if (Double.isNaN(fact.x) || Double.isNaN(fact.y)) {
            return;
        }
        Messages.debugMsg(100, new StringBuffer().append("fact = ").append(
                          fact).toString());
        // Factors are kept at least 0.0001 so points never collapse onto one coordinate; a factor
        // of -0.00005 becomes +0.0001, which also flips its sign.
        if (Math.abs(fact.x) < 0.0001) {
            fact.x = 0.0001;
        }
        if (Math.abs(fact.y) < 0.0001) {
            fact.y = 0.0001;
        }
        for (int index = 0; index < polygons.length; index++) {
            PAN_CtlPolygon poly = polygons[index];
            // Scale the points.
            Messages.debugMsg(100, new StringBuffer().append("fact = ").append(
                              fact).toString());
            for (int i = 0; i < poly.npoints; i++) {
                double dx = poly.points[i].x - newRect.getMinX();
                double dy = poly.points[i].y - newRect.getMinY();
                poly.points[i].x = dx * fact.x + oldRect.getMinX();
                poly.points[i].y = dy * fact.y + oldRect.getMinY();
                // The cached bounds are cleared because the points have moved.
                poly.bounds = null;
            }
        }
    }

    /**
     * Does any polyline intersect the rectangle's border?
     *
     * @param rect the rectangle
     * @return true if intersects; otherwise false
     */
    protected boolean intersects(PAN_Rectangle rect) {
        for (int index = 0; index < polygons.length; index++) {
            if (polygons[index].intersectsBorder(rect, false)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws every polyline of the entity.
     *
     * @param gc the graphics context for drawing.
     */
    public void drawShape(CGraphics2D gc) {
        for (int index = 0; index < polygons.length; index++) {
            drawPolyline(gc, polygons[index]);
        }
    }

    /**
     * Returns the type of the MarkupEntity.
     *
     * @return the entity type identifier.
     */
    public int getEntityType() {
        return 8;
    }

    public void setMultiSegment(boolean multi) {
        multiSegment = multi;
    }

    public boolean isMultiSegment() {
        return multiSegment;
    }

    /**
     * Reads the MarkupFreeStyle from a ConvertedInputStream.
     *
     * @param stream the ConvertedInputStream.
     * @throws IOException an I/O error has occurred.
     */
    public void read(ConvertedInputStream stream) throws IOException {
        // The point count is a signed short, so records with more than 32767 points cannot be
        // represented; a negative count makes the array allocation throw.
        short totalNpoints = stream.readShort();
        PAN_CtlPoint []points = new PAN_CtlPoint[totalNpoints];
        boolean nonfatal = false;
        for (int i = 0; i < totalNpoints; i++) {
            PAN_CtlPoint p = stream.readPoint();
            // Points with a NaN coordinate are skipped while the rest are still read, so the
            // stream stays aligned before the recoverable MarkupIOException is thrown.
            if (Double.isNaN(p.x) || Double.isNaN(p.y)) {
                nonfatal = true;
            } else {
                polygon.addPoint(p);
            }
        }
        if (nonfatal) {
            throw new MarkupIOException("Non fatal error in record", false);
        }
        if (isMultiSegment()) {
            // These next 2 shorts are FreeStyle tags; not used
            stream.readShort();
            stream.readShort();

            // All points are read first into polygon, then split into segments by the per-segment
            // counts that follow. Counts 3, 2 over 5 points give segments of points 0-2 and 3-4.
            int nseg = stream.readShort();
            if (nseg == 0) {
                // With zero segments, polygons is left as it was before reading.
                return;
            }
            polygons = new PAN_CtlPolygon[nseg];
            int pointIndex = 0;
            for (int i = 0; i < nseg; i++) {
                int nsegpoints = stream.readShort();
                PAN_CtlPolygon polygon = new PAN_CtlPolygon();
                int p = pointIndex;
                // A count that runs past the points read is reported but not fatal; the segment is
                // cut short at the last available point.
                if (pointIndex + nsegpoints > this.polygon.npoints) {
                    Messages.error("Invalid FreeStyle Entity: "
                        + (pointIndex + nsegpoints)
                        + " > " + this.polygon.npoints);
                }
                while (p < pointIndex + nsegpoints
                       && p < this.polygon.npoints) {
                    polygon.addPoint(this.polygon.points[p]);
                    p++;
                }
                polygons[i] = polygon;
                pointIndex = p;
            }
            // Re-link polygon to the last segment so later edits go to that segment.
            polygon = polygons[nseg - 1];
        } else {
            polygons = new PAN_CtlPolygon[1];
            polygons[0] = polygon;
        }
    }

    /**
     * Writes the MarkupFreeStyle to a ConvertedOutputStream.
     *
     * @param stream the ConvertedOutputStream.
     * @throws IOException an I/O error has occurred.
     */
    public void write(ConvertedOutputStream stream) throws IOException {
        int totalNpoints = 0;
        for (int i = 0; i < polygons.length; i++) {
            totalNpoints += polygons[i].npoints;
        }
        // The total is written as a short, so counts above 32767 do not round-trip through read.
        stream.writeShort(totalNpoints);
        for (int i = 0; i < polygons.length; i++) {
            for (int p = 0; p < polygons[i].npoints; p++) {
                stream.writePoint(polygons[i].points[p]);
            }
        }
        if (isMultiSegment()) {
            // The first tag is 0x7FFF and the second is the byte length of the segment table that
            // follows: 2 for the count plus 2 per segment. With 3 segments that is 8. read skips
            // both tags.
            stream.writeShort(0x7FFF); //Free Style Tag 1
            int len = 2 // nseg
                      + 2 * polygons.length;
            stream.writeShort(len); //Free Style Tag 2
                // number of segments
            stream.writeShort(polygons.length);
            for (int i = 0; i < polygons.length; i++) {
                    // number of points per segment
                stream.writeShort(polygons[i].npoints);
            }
        }
    }

}
