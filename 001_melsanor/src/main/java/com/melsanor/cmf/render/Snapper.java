/*
 * Measures the closest approach between two entities. findNearest fills two pairs of parallel
 * lists through collect, one geometry part and its layer per index. It then visits every pair of
 * parts, using the first entity's part as the visitor's own geometry and the second entity's part
 * as the visited one. The search radius starts at the options' minimum distance and narrows with
 * each better hit, so the result holds the closest pair found, with its points and layers. Line
 * parts are measured with SegmentHitVisitor and arc parts with the arc visitor.
 */
package com.melsanor.cmf.render;

import com.melsanor.cmf.DistanceOptions;
import com.melsanor.cmf.RenderState;
import com.melsanor.cmf.model.StyleRecord;
import com.melsanor.cmf.records.MetaRecord;
import com.melsanor.cmf.records.RecordHeader;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.Pan2DArc;
import com.melsanor.core.Pan2DGeometry;
import com.melsanor.core.Pan2DGeometryPool;
import com.melsanor.core.Pan2DLine;
import com.melsanor.core.Pan2DPoly;
import com.melsanor.core.Vec2DMinimumDistance;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the smallest distance between the geometry of two entities of a built display list.
 * Each entity's records are built into lines and arcs (polygons give their edges) and every pair
 * is measured with the segment and arc hit visitors, within the minimum distance of the options (the
 * limit the caller searches within).
 */
class Snapper {
    /**
     * Gives collect its access to the owner list's proxies, record headers, styles, record data
     * and transforms.
     */
    private final DisplayListFacade facade;

    Snapper(DisplayList owner) {
        this.facade = new DisplayListFacade(owner);
    }

    /**
     * @return the nearest points of the two entities, or null when none lie within the minimum
     *         distance
     */
    final Vec2DMinimumDistance findNearest(RenderState display, DistanceOptions options, int first, int second)
            throws IOException, InterruptedException {
        // Each parts list and its layers list stay parallel: index k of the layers list is the
        // layer of part k of the parts list.
        List firstParts = new ArrayList();
        List firstLayers = new ArrayList();
        List secondParts = new ArrayList();
        List secondLayers = new ArrayList();
        collect(first, firstParts, firstLayers);
        collect(second, secondParts, secondLayers);

        Vec2DMinimumDistance result = null;
        // Only distances at or below this radius count, and it shrinks as closer hits are found.
        double best = options.getMinDistance();
        for (int i = 0; i < firstParts.size(); i++) {
            Pan2DGeometry a = (Pan2DGeometry) firstParts.get(i);
            for (int j = 0; j < secondParts.size(); j++) {
                GeometryHitVisitor visitor;
                // collect adds only lines and arcs, so any part that is not a line is an arc.
                if (a instanceof Pan2DLine) {
                    LineHitVisitor lineVisitor = new SegmentHitVisitor();
                    lineVisitor.setLine((Pan2DLine) a);
                    visitor = lineVisitor;
                } else {
                    ArcHitVisitor arcVisitor = new ArcHitVisitor();
                    arcVisitor.setArc((Pan2DArc) a);
                    visitor = arcVisitor;
                }
                visitor.setSearchRadius(best);
                ((Pan2DGeometry) secondParts.get(j)).accept(visitor);
                // A hit must lie within the radius and be strictly closer than the stored one, so
                // of equal distances the first pair found is kept. Example: with a minimum of 10
                // and hits of 4 then 4 again, the first sets best to 4, and the second is not
                // below 4 and is dropped.
                if (visitor.hasDistance() && visitor.getDistance() <= best
                        && (result == null || visitor.getDistance() < result.getMinimumDistance())) {
                    if (result == null) {
                        result = new Vec2DMinimumDistance();
                    }
                    // Narrowing the radius lets the later visitors leave out farther parts; the
                    // max keeps it from going negative.
                    best = Math.max(visitor.getDistance(), 0);
                    result.setMinimumDistance(visitor.getDistance());
                    result.setFirstPoint(new PAN_CtlPoint(visitor.getFirstHit()));
                    result.setSecondPoint(new PAN_CtlPoint(visitor.getSecondHit()));
                    // The layer indices come from the same positions i and j as the parts that
                    // produced the hit.
                    result.setFirstLayerIndex(((Integer) firstLayers.get(i)).intValue());
                    result.setSecondLayerIndex(((Integer) secondLayers.get(j)).intValue());
                }
            }
        }
        return result;
    }

    /**
     * Adds the lines and arcs of the records of one entity, with their layers.
     */
    private void collect(int handle, List parts, List layers) throws IOException, InterruptedException {
        EntityList cursor = facade.getProxyAt(handle);
        EntityTypeDefinition builder = new EntityTypeDefinition(new Pan2DGeometryPool());
        // A null cursor yields no parts, so an unknown handle makes findNearest return null.
        while (cursor != null && cursor.hasNext()) {
            RecordProxy proxy = cursor.next();
            RecordHeader header = facade.resolveRecord(proxy);
            // Records without a header add nothing.
            if (header == null) {
                continue;
            }
            StyleRecord style = facade.resolveStyle(header);
            // Parts of a record without a style are given layer 0.
            Integer layer = Integer.valueOf((style != null) ? style.getLayer() : 0);
            MetaRecord record = facade.loadRecordData(proxy, header);
            TransformRecord transform = facade.getRecordAt(proxy.getSecond());
            // The builder is configured for each record, with the transform found at the proxy's
            // getSecond value, or with none.
            builder.configure(false, null, (transform != null) ? transform.getTransform() : null);
            if (record == null) {
                continue;
            }
            record.accept(builder);
            Pan2DGeometry geometry = builder.build();
            if (geometry instanceof Pan2DLine) {
                Pan2DLine line = (Pan2DLine) geometry;
                // Lines are stored as their start point and the offset from start to end, the same
                // form used for polygon edges below.
                parts.add(new Pan2DLine(line.p1, new PAN_CtlPoint(line.p2.x - line.p1.x, line.p2.y - line.p1.y), (byte) 0));
                layers.add(layer);
            } else if (geometry instanceof Pan2DArc) {
                parts.add(new Pan2DArc((Pan2DArc) geometry));
                layers.add(layer);
            } else if (geometry instanceof Pan2DPoly) {
                Pan2DPoly poly = (Pan2DPoly) geometry;
                int n = poly.getNumPoints();
                // A closed polygon has one edge per point, and the last edge wraps to point 0
                // through the modulo; an open one has n - 1 edges. Example: 4 closed points give
                // edges 0-1, 1-2, 2-3 and 3-0.
                int edges = poly.isClosed() ? n : n - 1;
                for (int k = 0; k < edges; k++) {
                    PAN_CtlPoint p = poly.getPoint(k);
                    PAN_CtlPoint q = poly.getPoint((k + 1) % n);
                    parts.add(new Pan2DLine(p, new PAN_CtlPoint(q.x - p.x, q.y - p.y), (byte) 0));
                    layers.add(layer);
                }
            }
        }
    }

    /**
     * Measures a line segment to another one (the line visitor takes both as unbounded lines):
     * 0 where they cross, else the nearest of the ends of either to the other segment.
     */
    private static final class SegmentHitVisitor extends LineHitVisitor {
        public void visitLine(Pan2DLine other) {
            Pan2DLine line = (Pan2DLine) getGeometry();
            // side is the cross product of the line's direction and the vector to the point: its
            // sign tells which side of the line the point lies on, and zero means it lies on the
            // line.
            double d1 = side(line, other.p1), d2 = side(line, other.p2), d3 = side(other, line.p1), d4 = side(other, line.p2);
            // Opposite signs for both pairs mean the segments cross inside both; touching or
            // collinear cases give a zero product and fall through to the end checks.
            if (d1 * d2 < 0 && d3 * d4 < 0) {
                // t is where the cross product along the first line reaches zero. Example: d3 = 2
                // and d4 = -6 give t = 0.25, a quarter of the way from line.p1.
                double t = d3 / (d3 - d4);
                firstHit.setPoint(line.p1.x + t * (line.p2.x - line.p1.x), line.p1.y + t * (line.p2.y - line.p1.y));
                secondHit.setPoint(firstHit);
                distance = 0;
                return;
            }
            // Without a crossing, the nearest pair includes an end of one segment, so each of the
            // four ends is measured to the other segment.
            nearest(other, line.p1, false);
            nearest(other, line.p2, false);
            nearest(line, other.p1, true);
            nearest(line, other.p2, true);
        }

        private void nearest(Pan2DLine segment, PAN_CtlPoint end, boolean onFirst) {
            PAN_CtlPoint closest = new PAN_CtlPoint();
            double d = distanceToLine(segment, end, 0, searchRadius, closest);
            // NO_DISTANCE marks a failed measure or no hit yet; only a strictly smaller distance
            // replaces the stored one.
            if (d != NO_DISTANCE && (distance == NO_DISTANCE || d < distance)) {
                distance = d;
                // firstHit stays on the visitor's own line and secondHit on the visited one,
                // whichever segment the end came from.
                firstHit.setPoint(onFirst ? closest : end);
                secondHit.setPoint(onFirst ? end : closest);
            }
        }

        private static double side(Pan2DLine line, PAN_CtlPoint p) {
            return (line.p2.x - line.p1.x) * (p.y - line.p1.y) - (line.p2.y - line.p1.y) * (p.x - line.p1.x);
        }
    }
}
