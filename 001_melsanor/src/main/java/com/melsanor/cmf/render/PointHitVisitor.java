/*
 * Measures the distance from one query point to each visited point, line or arc, using only hits
 * within the search radius. On a hit, distance is set, firstHit is the matching point on the
 * geometry and secondHit is the query point.
 */
package com.melsanor.cmf.render;

import com.melsanor.core.Pan2DArc;
import com.melsanor.core.Pan2DGeometry;
import com.melsanor.core.Pan2DLine;
import com.melsanor.core.Pan2DPoint;

/**
 * Calculates hit distance from a point to the geometry it visits. firstHit is the point on the
 * visited geometry, secondHit the point itself.
 */
class PointHitVisitor extends GeometryHitVisitor
{
    /**
     * Must be set with setPoint before any visit, since visitPoint calls a method on it.
     */
    private Pan2DPoint point = null;

    public void setPoint(Pan2DPoint value) { point = value; }

    public void setRadius(double value) { searchRadius = value; }

    public boolean hasHit() { return hasDistance(); }

    public Pan2DGeometry getGeometry() { return point; }

    public void visitPoint(Pan2DPoint geometry)
    {
        // Reset first so that a miss does not keep the distance from an earlier visit.
        distance = NO_DISTANCE;
        double d = point.distanceFrom(geometry);
        if (d <= searchRadius)
        {
            distance = d;
            firstHit.setPoint(geometry);
            secondHit.setPoint(point);
        }
    }

    public void visitLine(Pan2DLine geometry)
    {
        // Whether the line counts as infinite comes from the visited line itself, not from this
        // visitor.
        distance = distanceToLine(geometry, point, geometry.getInfinite(), searchRadius, firstHit);
        secondHit.setPoint(point);
    }

    public void visitArc(Pan2DArc geometry)
    {
        distance = distanceToArc(geometry, point, searchRadius, firstHit);
        secondHit.setPoint(point);
    }
}
