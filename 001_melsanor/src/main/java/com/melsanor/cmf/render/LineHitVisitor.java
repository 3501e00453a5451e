/*
 * Hit-tests the line it holds against points, lines and arcs. Points are measured by a nested
 * point visitor. Lines are measured by intersecting them as unbounded lines, or by perpendicular
 * distance when they are parallel. Arcs go to a nested arc visitor, whose points are swapped so
 * that firstHit stays on this line.
 */
package com.melsanor.cmf.render;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.Pan2DArc;
import com.melsanor.core.Pan2DGeometry;
import com.melsanor.core.Pan2DLine;
import com.melsanor.core.Pan2DPoint;

/**
 * Calculates hit distance to line geometry from a search point.
 *
 */
class LineHitVisitor extends GeometryHitVisitor
{
    private Pan2DLine line = null;
    private Pan2DPoint pointTmp = new Pan2DPoint();
    private PAN_CtlPoint normal = new PAN_CtlPoint();
    private PAN_CtlPoint nearestPoint = new PAN_CtlPoint();
    private PAN_CtlPoint origin = new PAN_CtlPoint();
    private PAN_CtlPoint direction = new PAN_CtlPoint();
    private PAN_CtlPoint origin1 = new PAN_CtlPoint();
    private PAN_CtlPoint direction1 = new PAN_CtlPoint();

    public void setLine(Pan2DLine value) { line = value; }

    public Pan2DGeometry getGeometry() { return line; }

    public void visitPoint(Pan2DPoint geometry)
    {
        PointHitVisitor visitor = getPointVisitor();

        visitor.setPoint(geometry);
        visitor.setRadius(searchRadius);

        // The held line accepts the point visitor, so the measuring happens there, and its results
        // are copied only on a hit.
        line.accept(visitor);

        if (visitor.hasHit())
        {
            distance = visitor.getDistance();
            secondHit.setPoint(visitor.getSecondHit());
            firstHit.setPoint(visitor.getFirstHit());
        }
    }

    /**
     * Finds the intersection with another line, or for parallel lines the nearest points within searchRadius.
     * @param geometry The line
     */
    public void visitLine(Pan2DLine geometry)
    {
        // A zero-length second line has no direction to normalize, so its start point is measured
        // instead.
        if ((geometry.p2.x == geometry.p1.x) && (geometry.p2.y == geometry.p1.y))
        {
            // 2nd line is actually a point, so treat as point
            Pan2DPoint point = pointTmp;

            point.setPoint(geometry.p1);
            visitPoint(point);
            return;
        }

        PAN_CtlPoint myOrigin = line.getOrigin(origin);
        PAN_CtlPoint myDir = line.getDirection(direction);

        myDir.normalize();

        PAN_CtlPoint origin = geometry.getOrigin(origin1);
        PAN_CtlPoint dir = geometry.getDirection(direction1);

        dir.normalize();

        // Calculate line normal
        PAN_CtlPoint normal = this.normal;

        // The normal is this line's direction turned 90 degrees; its dot with the other direction
        // is near zero for parallel lines and otherwise serves as the divisor for the crossing
        // parameter.
        normal.setPoint(-myDir.y, myDir.x);

        double normDotProj = (normal.x * dir.x) + (normal.y * dir.y);

        if (Math.abs(normDotProj) <= EPSILON)
        {
            // Lines are parallel
            PAN_CtlPoint pointOnLine = line.getOrigin(this.origin);

            // Parallel lines are measured from this line's origin to the other line taken as
            // unlimited (type 1), so collinear lines give 0.
            double distance = distanceToLine(geometry, pointOnLine, 1,
                searchRadius, nearestPoint);

            if (distance != NO_DISTANCE)
            {
                firstHit.setPoint(pointOnLine);
                secondHit.setPoint(nearestPoint);
                this.distance = distance;
            }
        }
        else
        {
            // Crossing of the infinite lines, regardless of segment ends: the origin difference
            // projected on the normal, divided by normDotProj, is the length along the other
            // direction. For example, this origin (0,0) and direction (1,0), with the other origin
            // (2,-3) and direction (0,1), give dot 3 and len 3, so the hit is (2,0).
            myOrigin.offset(origin);

            double dotProj = (normal.x * myOrigin.x) + (normal.y * myOrigin.y);
            double len = dotProj / normDotProj;

            dir.scale(len);

            firstHit.setPoint(origin.x + dir.x, origin.y + dir.y);
            secondHit.setPoint(firstHit);
            this.distance = 0;
        }
    }

    public void visitArc(Pan2DArc geometry)
    {
        ArcHitVisitor arcHitVisitor = getArcVisitor();

        arcHitVisitor.setArc(geometry);
        arcHitVisitor.setSearchRadius(searchRadius);

        // The line is handed to the arc visitor, whose firstHit lies on the arc, so the points are
        // swapped below to keep firstHit on this line.
        line.accept(arcHitVisitor);

        if (arcHitVisitor.hasDistance())
        {
            distance = arcHitVisitor.getDistance();
            secondHit.setPoint(arcHitVisitor.getFirstHit());
            firstHit.setPoint(arcHitVisitor.getSecondHit());
        }
    }
}
