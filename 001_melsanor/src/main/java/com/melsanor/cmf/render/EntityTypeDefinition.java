/*
 * Converts drawing records into 2D geometry objects by acting as a record visitor. A caller sets
 * the fill flag, thickness and transform with configure, passes one record to a visit method, then
 * collects the result with build, which also applies the thickness width. Line, polygon,
 * rectangle, ellipse, arc and poly-polygon visits store their result in the shared geometry field,
 * and the other visits leave it null. Points are mapped through the transform as they are read,
 * while arc axes take only its relative form, so translation does not move them.
 */
package com.melsanor.cmf.render;

import com.melsanor.cmf.model.Thickness;
import com.melsanor.cmf.records.BitmapRecord;
import com.melsanor.cmf.records.BlockInsertRecord;
import com.melsanor.cmf.records.BlockXrefRecord;
import com.melsanor.cmf.records.BoundedRecord;
import com.melsanor.cmf.records.HandleRecordFive;
import com.melsanor.cmf.records.HandleRecordFour;
import com.melsanor.cmf.records.HandleRecordOne;
import com.melsanor.cmf.records.HandleRecordThree;
import com.melsanor.cmf.records.HandleRecordTwo;
import com.melsanor.cmf.records.LineRecord;
import com.melsanor.cmf.records.LineRecord2;
import com.melsanor.cmf.records.MetaEllipseRecord;
import com.melsanor.cmf.records.MetaEllipticArc;
import com.melsanor.cmf.records.OffsetRecord;
import com.melsanor.cmf.records.PolyPolygonRecord;
import com.melsanor.cmf.records.PolygonRecord;
import com.melsanor.cmf.records.PolygonRecord2;
import com.melsanor.cmf.records.RecordVisitor;
import com.melsanor.cmf.records.RectangleRecord;
import com.melsanor.cmf.records.ShortCodedRecordOne;
import com.melsanor.cmf.records.ShortCodedRecordTwo;
import com.melsanor.cmf.records.TTextRecord;
import com.melsanor.cmf.records.TextRecord;
import com.melsanor.cmf.records.TextRecord2;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_Line;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.Pan2DArc;
import com.melsanor.core.Pan2DGeometry;
import com.melsanor.core.Pan2DGeometryPool;
import com.melsanor.core.Pan2DLine;
import com.melsanor.core.Pan2DPoly;
import com.melsanor.core.Pan2DPolyPolygon;
import com.melsanor.graphics2d.Transform2D;

import java.io.IOException;

/**
 * Builds the geometry of one record for the geometry enumerator: lines, polygons, poly-polygons,
 * rectangles, ellipses and elliptic arcs, mapped through the record transform. Other records give
 * no geometry. Each build but a poly-polygon reuses the builder's own objects.
 */
class EntityTypeDefinition implements RecordVisitor {
    /**
     * Supplies the line and arc objects; polygons use the poly field, and poly-polygons are built
     * new on each visit.
     */
    private final Pan2DGeometryPool pool;
    private boolean filled;
    private Thickness thickness;
    private Transform2D transform;
    /**
     * Result of the last visit, waiting for build. Both configure and build reset it to null, so a
     * record that gives no geometry yields null.
     */
    private Pan2DGeometry geometry;
    /**
     * One polygon object serves every polygon and rectangle visit, so a geometry returned by build
     * for one of them is reset and refilled by the next such visit.
     */
    private final Pan2DPoly poly = new Pan2DPoly();

    EntityTypeDefinition(Pan2DGeometryPool pool) {
        this.pool = pool;
    }

    /**
     * Sets the state for the next record: whether areas count as filled, the line thickness and
     * the transform (null for none).
     */
    void configure(boolean filled, Thickness thickness, Transform2D transform) {
        this.filled = filled;
        this.thickness = thickness;
        this.transform = transform;
        this.geometry = null;
    }

    /**
     * @return the geometry of the record last visited, or null if it has none
     */
    Pan2DGeometry build() {
        Pan2DGeometry result = geometry;
        // Thickness is applied at collection time, so it covers every kind of geometry; a null
        // thickness leaves the geometry's own width.
        if (result != null && thickness != null) {
            result.setThickness(thickness.getWidth());
        }
        geometry = null;
        return result;
    }

    /**
     * With no transform the new point is returned as built; otherwise the transform is given the
     * new point as both its source and its destination.
     */
    private PAN_CtlPoint transformed(PAN_CtlPoint point) {
        PAN_CtlPoint result = new PAN_CtlPoint(point);
        return (transform != null) ? transform.transform(result, result) : result;
    }

    private void setLine(PAN_Line line) {
        Pan2DLine result = pool.getLine();
        PAN_CtlPoint p1 = transformed(line.p1);
        PAN_CtlPoint p2 = transformed(line.p2);
        // The second point is passed as an offset from the first: p1 (1,2) and p2 (4,6) give
        // (3,4).
        result.setLine(p1, new PAN_CtlPoint(p2.x - p1.x, p2.y - p1.y), (byte) 0);
        geometry = result;
    }

    private void setPoly(PAN_CtlPolygon polygon, boolean closed, byte fillMode) {
        // A null polygon leaves geometry as configure left it, so build then returns null.
        if (polygon == null) {
            return;
        }
        // Clears the points left by the previous polygon build before the new ones are added.
        poly.reset();
        for (int i = 0; i < polygon.getNumPoints(); i++) {
            poly.addPoint(transformed(polygon.getPoint(i)));
        }
        poly.setClosed(closed);
        // The requested fill mode applies only when configure asked for filled areas; otherwise it
        // is 0.
        poly.setFillMode(filled ? fillMode : (byte) 0);
        geometry = poly;
    }

    private Pan2DArc setArc(PAN_CtlPoint center, PAN_CtlPoint major, PAN_CtlPoint minor) {
        Pan2DArc arc = pool.getArc();
        PAN_CtlPoint majorAxis = new PAN_CtlPoint(major);
        PAN_CtlPoint minorAxis = new PAN_CtlPoint(minor);
        // Axes are directions, so they take only the relative transform.
        if (transform != null) {
            transform.transformRelative(majorAxis, majorAxis);
            transform.transformRelative(minorAxis, minorAxis);
        }
        // Radius and ratio use the lengths before normalizing: a major axis (3,4) and a minor axis
        // (0,2) give radius 5 and ratio 0.4. A zero-length major axis makes the ratio infinite or
        // NaN.
        double majorLength = majorAxis.norm();
        arc.setCenter(transformed(center));
        arc.setRadius(majorLength);
        arc.setRatio(minorAxis.norm() / majorLength);
        arc.setMajorAxis(majorAxis.normalize());
        arc.setMinorAxis(minorAxis.normalize());
        // The elliptic arc visit replaces this default with its record's own value.
        arc.setFillMode(filled ? Pan2DArc.CHORD : Pan2DArc.OPEN);
        geometry = arc;
        return arc;
    }

    public void visit(LineRecord record) throws IOException, InterruptedException {
        setLine(record.getLine());
    }

    public void visit(LineRecord2 record) throws IOException, InterruptedException {
        setLine(record.getLine());
    }

    public void visit(PolygonRecord record) throws IOException, InterruptedException {
        // Open or closed as the record says, but the fill mode is always 0, so the result is
        // unfilled even when filled is set.
        setPoly(record.getPolygon(), record.isClosed(), (byte) 0);
    }

    public void visit(PolygonRecord2 record) throws IOException, InterruptedException {
        // Always closed; fill mode 1 only when both the record and the builder are filled.
        setPoly(record.getPolygon(), true, record.isFilled() ? (byte) 1 : (byte) 0);
    }

    public void visit(RectangleRecord record) throws IOException, InterruptedException {
        PAN_Rectangle r = record.getRectangle();
        // Corners run from the origin corner along the width, then the height: x 1, y 2, width 3
        // and height 4 give (1,2), (4,2), (4,6), (1,6). The fill mode is 0 whatever the filled
        // flag.
        PAN_CtlPolygon corners = new PAN_CtlPolygon(4);
        corners.addPoint(r.getX(), r.getY());
        corners.addPoint(r.getX() + r.getWidth(), r.getY());
        corners.addPoint(r.getX() + r.getWidth(), r.getY() + r.getHeight());
        corners.addPoint(r.getX(), r.getY() + r.getHeight());
        setPoly(corners, true, (byte) 0);
    }

    public void visit(MetaEllipticArc record) throws IOException, InterruptedException {
        Pan2DArc arc = setArc(record.getCenter(), record.getMajorAxis(), record.getMinorAxis());
        // Start and end points are mapped like the center, as absolute points.
        arc.setClosed(false);
        arc.setStartPoint(transformed(record.getStart()));
        arc.setEndPoint(transformed(record.getEnd()));
        // The record's value is its closure (open, chord or pie), as the painter and bounds use it.
        arc.setFillMode(filled ? (byte) record.getSweepDirection() : Pan2DArc.OPEN);
    }

    public void visit(MetaEllipseRecord record) throws IOException, InterruptedException {
        Pan2DArc arc = setArc(record.getCenter(), record.getMajorAxis(), record.getMinorAxis());
        // A full ellipse keeps the chord-or-open fill mode set by setArc.
        arc.setClosed(true);
    }

    /**
     * This visit and the other empty ones leave geometry null.
     */
    public void visit(BitmapRecord record) throws IOException, InterruptedException {
    }

    public void visit(BlockInsertRecord record) throws IOException, InterruptedException {
    }

    public void visit(BlockXrefRecord record) throws IOException, InterruptedException {
    }

    public void visit(PolyPolygonRecord record) throws IOException, InterruptedException {
        int[] counts = record.getPointCounts();
        PAN_CtlPoint[] points = record.getPoints();
        Pan2DPolyPolygon result = new Pan2DPolyPolygon();
        // Each sub-polygon takes the next counts[x] points of the flat array.
        int next = 0;
        // The loop runs getPolyCount times and reads one count per pass: counts [3,4] give points
        // 0..2 to the first polygon and 3..6 to the second.
        for (int x = 0; x < record.getPolyCount(); x++) {
            Pan2DPoly sub = new Pan2DPoly();
            for (int end = next + counts[x]; next < end; next++) {
                sub.addPoint(transformed(points[next]));
            }
            sub.setClosed(true);
            // Each sub-polygon is closed, and it is filled only when both the record and the
            // builder are filled.
            sub.setFillMode(filled && record.isFilled() ? (byte) 1 : (byte) 0);
            result.addPoly(sub);
        }
        geometry = result;
    }

    public void visit(BoundedRecord record) throws IOException, InterruptedException {
    }

    public void visit(OffsetRecord record) throws IOException, InterruptedException {
    }

    public void visit(ShortCodedRecordOne record) throws IOException, InterruptedException {
    }

    public void visit(ShortCodedRecordTwo record) throws IOException, InterruptedException {
    }

    public void visit(HandleRecordOne record) throws IOException, InterruptedException {
    }

    public void visit(HandleRecordTwo record) throws IOException, InterruptedException {
    }

    public void visit(HandleRecordFour record) throws IOException, InterruptedException {
    }

    public void visit(HandleRecordThree record) throws IOException, InterruptedException {
    }

    public void visit(HandleRecordFive record) throws IOException, InterruptedException {
    }

    public void visit(TTextRecord record) throws IOException, InterruptedException {
    }

    public void visit(TextRecord record) throws IOException, InterruptedException {
    }

    public void visit(TextRecord2 record) throws IOException, InterruptedException {
    }
}
