package com.melsanor.cmf.render;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.Pan2DArc;
import com.melsanor.core.Pan2DGeometry;
import com.melsanor.core.Pan2DLine;
import com.melsanor.core.Pan2DPoint;

/**
 * Calculates hit distance from arc geometry to other geometry.
 *
 */
class ArcHitVisitor extends GeometryHitVisitor
{
    /**
     * Scratch points, reused to avoid allocation per test.
     */
    private Pan2DArc arc = null;

    private PAN_CtlPoint lineCenter = new PAN_CtlPoint();
    private PAN_CtlPoint lineA = new PAN_CtlPoint();
    private PAN_CtlPoint lineB = new PAN_CtlPoint();
    private PAN_CtlPoint centerDir = new PAN_CtlPoint();

    private PAN_CtlPoint scaledDir = new PAN_CtlPoint();
    private PAN_CtlPoint scaledDir2 = new PAN_CtlPoint();
    private PAN_CtlPoint intersectOffset = new PAN_CtlPoint();
    private PAN_CtlPoint perpDir = new PAN_CtlPoint();

    public void setArc(Pan2DArc value) { arc = value; }

    public Pan2DGeometry getGeometry() { return arc; }

    public void visitPoint(Pan2DPoint geometry)
    {
        PointHitVisitor visitor = getPointVisitor();

        visitor.setPoint(geometry);
        visitor.setRadius(searchRadius);

        arc.accept(visitor);

        if (visitor.hasHit())
        {
            // The point visitor's firstHit lies on the geometry it visits, this visitor's own, so
            // it stays firstHit.
            distance = visitor.getDistance();
            secondHit.setPoint(visitor.getSecondHit());
            firstHit.setPoint(visitor.getFirstHit());
        }
    }

    /**
     * Finds the intersection of the arc with a line, or the nearest points when they lie within searchRadius.
     * @param geometry The line
     */
    public void visitLine(Pan2DLine geometry)
    {
        // Uses the infinite line through the segment, so a hit may lie beyond its ends.
        boolean hit = intersectArcLine(arc, geometry, firstHit, secondHit);

        if (hit)
        {
            // Of the two crossings, the one on the arc's sweep is kept in both hit points.
            if (arc.contains(firstHit))
                secondHit.setPoint(firstHit);
            else if (arc.isClosed() || arc.contains(secondHit))
                firstHit.setPoint(secondHit);
            else
            {
                // Neither crossing is on the sweep, so the arc keeps to one side of the line and
                // comes nearest to it at an end, which counts only within searchRadius.
                firstHit.setPoint(distanceToLine(geometry, arc.getStartPoint(), 1, Double.MAX_VALUE, lineA)
                    < distanceToLine(geometry, arc.getEndPoint(), 1, Double.MAX_VALUE, lineB)
                    ? arc.getStartPoint() : arc.getEndPoint());
                distance = distanceToLine(geometry, firstHit, 1, this.searchRadius, secondHit);
                return;
            }

            distance = 0;
        }
        else
        {
            PAN_CtlPoint pointOnLine = lineCenter;
            PAN_CtlPoint midPoint = arc.getCenter();
            double searchRadius = arc.getRadius();
            // The line may be up to searchRadius outside the circle; the reported distance has the
            // arc radius removed.
            double distance = distanceToLine(geometry, midPoint, 1,
                this.searchRadius + searchRadius, pointOnLine);

            if (distance != NO_DISTANCE)
            {
                secondHit.setPoint(pointOnLine);

                pointOnLine.offset(midPoint);
                pointOnLine.normalize();

                firstHit.setPoint(midPoint.x + (searchRadius * pointOnLine.x),
                    midPoint.y + (searchRadius * pointOnLine.y));

                this.distance = distance - arc.getRadius();
            }
        }
    }

    private boolean intersectArcLine(Pan2DArc arc, Pan2DLine line,
        PAN_CtlPoint pointOne, PAN_CtlPoint pointTwo)
    {
        PAN_CtlPoint pointOnLine = lineCenter;
        PAN_CtlPoint midPoint = arc.getCenter();
        double distance = distanceToLine(line, midPoint, 1,
            arc.getRadius(), pointOnLine);

        if (distance != NO_DISTANCE)
        {
            PAN_CtlPoint p1 = lineA;

            p1.setPoint(line.p1);

            PAN_CtlPoint p2 = lineB;

            p2.setPoint(line.p2);

            PAN_CtlPoint dir = p1.offset(p2);

            dir.normalize();

            double radius = arc.getRadius();
            double radius2 = radius * radius;
            // Half-chord length is sqrt(r^2 - d^2); radius 5 at distance 3 gives 4 each side of
            // the foot point.
            double ang2 = Math.sqrt(radius2 - (distance * distance));
            radius2 = ang2;

            pointOne.setPoint(pointOnLine);
            dir.scale(radius2);
            pointOne.translate(dir);

            pointTwo.setPoint(pointOnLine);
            pointTwo.offset(dir);
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Find distance to arc and arc intersection if within searchRadius
     * @param geometry The arc
     */
    public void visitArc(Pan2DArc geometry)
    {
        distance = arcArcDistance(arc, geometry, searchRadius, firstHit, secondHit);
    }

    /**
     * Find distance to arc and arc intersection if within searchRadius
     * @param arc1 The first arc
     * @param arc2 The comparison arc
     * @param searchRadius Search Radius
     * @param point1 Intersection point on first arc.
     * @param point2 Intersection point on second arc.
     * @return Distance between arcs or NO_DISTANCE if not within searchRadius.
     */
    private double arcArcDistance(Pan2DArc arc1, Pan2DArc arc2, double searchRadius,
        PAN_CtlPoint point1, PAN_CtlPoint point2)
    {
        boolean hit = intersectArcArc(arc1, arc2, point1, point2);

        if (hit)
        {
            distance = 0;
            return 0;
        }
        else
        {
            PAN_CtlPoint c1 = arc1.getCenter();
            double r1 = arc1.getRadius();
            PAN_CtlPoint c2 = arc2.getCenter();
            double r2 = arc2.getRadius();
            double distBetween = c1.distanceFrom(c2);
            PAN_CtlPoint dirVector = centerDir;

            dirVector.setPoint(c1);
            dirVector.offset(c2);
            dirVector.normalize();

            // Separated circles farther apart than searchRadius are rejected.
            if (distBetween - r1 - r2 > searchRadius)
            {
                return NO_DISTANCE;
            }
            else if (distBetween > r1 + r2)
            {
                double dist;

                point1.setPoint(c1);
                PAN_CtlPoint tmp = scaledDir;

                tmp.setPoint(dirVector);
                tmp.scale(r1);
                point1.offset(tmp);

                point2.setPoint(c2);
                tmp = scaledDir2;
                tmp.setPoint(dirVector);
                tmp.scale(r2);
                point2.translate(tmp);
                dist = distBetween - r1 - r2;

                return dist;
            }
            else if (r1 > r2)
            {
                // When one circle lies inside a larger filled one, the smaller centre counts as a
                // zero-distance hit.
                if (arc1.isFilled())
                {
                    point1.setPoint(c2);
                    point2.setPoint(point1);
                    return 0;
                }
                else if (r1 - r2 - distBetween < searchRadius)
                {
                    point1.setPoint(c1);
                    PAN_CtlPoint tmp = scaledDir;

                    tmp.setPoint(dirVector);
                    tmp.scale(r1);
                    point1.offset(tmp);

                    tmp = intersectOffset;
                    tmp.setPoint(c2);

                    PAN_CtlPoint dir = scaledDir;

                    dir.setPoint(dirVector);
                    dir.scale(r2);
                    tmp.offset(dir);
                    point2.setPoint(tmp);

                    return r1 - r2 - distBetween;
                }
                else
                {
                    return NO_DISTANCE;
                }
            }
            else
            {
                if (arc2.isFilled())
                {
                    point1.setPoint(c1);
                    point2.setPoint(point1);
                    return 0;
                }
                else if (r2 - r1 - distBetween < searchRadius)
                {
                    point1.setPoint(c1);
                    PAN_CtlPoint tmp = scaledDir2;

                    tmp.setPoint(dirVector);
                    tmp.scale(r1);
                    point1.translate(tmp);

                    point2.setPoint(c2);
                    tmp.setPoint(dirVector);
                    tmp.scale(r2);
                    point2.translate(tmp);
                    return r2 - r1 - distBetween;
                }
                else
                {
                    return NO_DISTANCE;
                }
            }
        }
    }

    private boolean intersectArcArc(Pan2DArc arc1, Pan2DArc arc2,
        PAN_CtlPoint point1, PAN_CtlPoint point2)
    {
        boolean hit = false;

        PAN_CtlPoint c1 = arc1.getCenter();
        double r1 = arc1.getRadius();

        PAN_CtlPoint c2 = arc2.getCenter();
        double r2 = arc2.getRadius();

        double distBetween = c1.distanceFrom(c2);

        // Concentric circles only hit when the enclosing one is filled or the radii match.
        if (distBetween < EPSILON)
        {
            if ((r1 > r2) && arc1.isFilled())
            {
                point1.setPoint(c2);
                point2.setPoint(c2);
                hit = true;
            }
            else if ((r2 >= r1) && arc2.isFilled())
            {
                point1.setPoint(c1);
                point2.setPoint(c2);
                hit = true;
            }
            else if (Math.abs(r1 - r2) < EPSILON)
            {
                // Both arcs have the same radius, perfect overlap
                PAN_CtlPoint dirVector = arc1.getMajorAxis();

                point1.setPoint(c1.x + dirVector.x * r1, c1.y + dirVector.y * r2);
                hit = true;
            }
        }
        else if (Math.abs(distBetween - (r1 + r2)) < EPSILON)
        {
            // Non concentric circles touching one point
            PAN_CtlPoint dirVector = centerDir;

            dirVector.setPoint(c2);
            dirVector.offset(c1);
            dirVector.normalize();

            point1.setPoint(c1);
            point1.translate(dirVector.scale(r1));
            point2.setPoint(point1);
            hit = true;
        }
        else if ((distBetween - (r1 + r2) <= 0) && (distBetween >= Math.abs(r1 - r2)))
        {
            // Intersection of two circles: subtracting x^2 + y^2 = r1^2 from (x - dist)^2 + y^2 = r2^2
            // gives the distance along the center line a = (dist^2 + r1^2 - r2^2) / (2 * dist),
            // and the offset across it is sqrt(r1^2 - a^2).
            double dist2 = r1 * r1;
            double b = dist2;
            double c = r2 * r2;

            PAN_CtlPoint p1 = centerDir;
            p1.setPoint(c2);
            p1.offset(c1);
            p1.normalize();

            PAN_CtlPoint rotatedVector = perpDir; // Rotate direction vector 90 degrees

            rotatedVector.setPoint((-1) * p1.y, (1) * p1.x);

            double tmp = (distBetween * distBetween) + b - c;
            // Worked example: d 6, r1 5, r2 5 gives a 3 and offset 4.
            double a2 = tmp / (2 * distBetween);

            dist2 = Math.sqrt(b - (a2 * a2));
            p1.scale(a2);
            rotatedVector.scale(dist2);

            point1.setPoint(c1.x + p1.x + rotatedVector.x, c1.y + p1.y + rotatedVector.y);
            point2.setPoint(c1.x + p1.x - rotatedVector.x, c1.y + p1.y - rotatedVector.y);

            hit = true;
        }

        return hit;
    }
}
