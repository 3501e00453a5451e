/*
 * Base for hit-test visitors: a subclass holds one geometry of its own (returned by getGeometry),
 * is passed to another geometry's accept, and stores the nearest points and the gap between them
 * in firstHit, secondHit and distance. Every visit method here does nothing, so a subclass answers
 * only the geometry types it overrides and leaves the result unchanged for the rest.
 * distanceToLine and distanceToArc are the shared measuring helpers and work through scratch
 * points kept in fields. The nested point and arc visitors are created on first use and then
 * reused by the same instance.
 */
package com.melsanor.cmf.render;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.Pan2DArc;
import com.melsanor.core.Pan2DGeometry;
import com.melsanor.core.Pan2DGeometryVisitor;
import com.melsanor.core.Pan2DLine;
import com.melsanor.core.Pan2DPoint;
import com.melsanor.core.Pan2DPoly;
import com.melsanor.core.Pan2DPolyPolygon;
import com.melsanor.core.Pan2DRectangle;
import com.melsanor.core.Pan2DTextBBox;
import com.melsanor.util.Maths;
import com.melsanor.util.PointWorkSpace;

/**
 * Common base class for geometry hit-testing visitors.
 *
 * Each visitor is called by Pan2DGeometry classes to calculate the shortest distance from a given search point.
 * The visitor then returns the point on the geometry that is closest to the input search point.
 *
 */
abstract class GeometryHitVisitor implements Pan2DGeometryVisitor
{
    /**
     * The default of Double.MAX_VALUE lets radius checks that compare against it pass for any
     * finite distance.
     */
    protected double searchRadius = Double.MAX_VALUE;
    /**
     * firstHit is the point on this visitor's own geometry and secondHit the matching point on the
     * visited one; both objects are overwritten in place by each visit, and the visitors shown
     * copy them out with setPoint.
     */
    protected PAN_CtlPoint firstHit = new PAN_CtlPoint();
    protected PAN_CtlPoint secondHit = new PAN_CtlPoint();
    protected PointHitVisitor pointVisitor = null;
    private ArcHitVisitor arcVisitor = null;
    /**
     * Starts at NO_DISTANCE and is written only when a visit finds something; nothing in this
     * class sets it back afterwards.
     */
    protected double distance = NO_DISTANCE;

    /**
     * Negative sentinel: hasDistance compares against it, and the helpers return it when nothing
     * lies within range.
     */
    public static final double NO_DISTANCE = -1;
    /**
     * Tolerance used for coincident centers, touching circles and parallel directions.
     */
    public static final double EPSILON = 0.0000001;

    private PointWorkSpace workSpace = null;

    private PAN_CtlPoint lineDir = new PAN_CtlPoint();
    private PAN_CtlPoint pointRel = new PAN_CtlPoint();
    private PAN_CtlPoint arcVector = new PAN_CtlPoint();
    private Pan2DLine scratchLine = new Pan2DLine();

    public void setSearchRadius(double value) { searchRadius = value; }
    public boolean hasDistance()
    {
        return distance != NO_DISTANCE;
    }
    public PAN_CtlPoint getFirstHit() { return firstHit; }
    public PAN_CtlPoint getSecondHit() { return secondHit; }
    public double getDistance() { return distance; }

    public void visitPoint(Pan2DPoint geometry) {}
    public void visitLine(Pan2DLine geometry) {}
    public void visitArc(Pan2DArc geometry) {}
    public void visitPoly(Pan2DPoly geometry) {}
    public void visitPolyPolygon(Pan2DPolyPolygon geometry) {}
    public void visitRectangle(Pan2DRectangle geometry) {}
    public void visitTextBBox(Pan2DTextBBox geometry) {}

    protected abstract Pan2DGeometry getGeometry();

    /**
     * Created once and then shared by every call on this visitor, so each nested test reconfigures
     * the same instance with setPoint and setRadius.
     */
    protected PointHitVisitor getPointVisitor()
    {
        if (pointVisitor == null)
        {
            pointVisitor = new PointHitVisitor();
        }

        return pointVisitor;
    }

    protected ArcHitVisitor getArcVisitor()
    {
        if (arcVisitor == null)
        {
            arcVisitor = new ArcHitVisitor();
        }

        return arcVisitor;
    }

    /**
     * Find distance to a line if within radius
     * @param line The line
     * @param point The test point
     * @param type The line type: 0 is limited at both ends, 2 only at the start point, other values are unlimited
     * @param radius The search radius
     * @param closest The closest point to the test point on the line.
     * @return Distance to line or NO_DISTANCE if not within radius.
     */
    protected double distanceToLine(Pan2DLine line, PAN_CtlPoint point, int type,
        double radius, PAN_CtlPoint closest)
    {
        double distance = NO_DISTANCE;
        double ratio;

        // For a segment limited at both ends, the point is first rejected when its square of side
        // 2 * radius misses the segment's x or y range; for example, a segment spanning x 0 to 10
        // and a point at x 15 with radius 3 give 15 - 3 > 10, so NO_DISTANCE is returned without
        // projecting.
        if (type == 0)
        {
            double max = Math.max(line.p1.x, line.p2.x);
            double min = Math.min(line.p1.x, line.p2.x);

            if ((point.x + radius < min) || (point.x - radius > max))
            {
                return distance;
            }

            max = Math.max(line.p1.y, line.p2.y);
            min = Math.min(line.p1.y, line.p2.y);

            if ((point.y + radius < min) || (point.y - radius > max))
            {
                return distance;
            }
        }

        // Equal ends would make the projection below divide by a zero length.
        if ((line.p1.x == line.p2.x) && (line.p1.y == line.p2.y))
        {
            // Degenerate line, treat as a point
            closest.setPoint(line.p1);
            ratio = 0;
        }
        else
        {
            lineDir.setPoint(line.p2);
            lineDir.offset(line.p1);

            pointRel.setPoint(point);
            pointRel.offset(line.p1);

            // ratio is the projection parameter along p1 to p2: 0 at p1, 1 at p2, and outside 0..1
            // beyond an end; for example, p1 (0,0), p2 (10,0) and point (5,3) give 50 / 100 = 0.5,
            // closest (5,0) and distance 3.
            ratio = (lineDir.x * pointRel.x) + (lineDir.y * pointRel.y);
            ratio /= (lineDir.x * lineDir.x) + (lineDir.y * lineDir.y);

            lineDir.scale(ratio);
            closest.setPoint(line.p1.x + lineDir.x, line.p1.y + lineDir.y);
        }

        // The perpendicular distance is checked first, inclusive of radius; only then are the
        // limited ends checked, and they may replace it with a larger end distance.
        distance = point.distanceFrom(closest);

        if (distance <= radius)
        {
            if ((type == 2)
                || (type == 0))
            {
                // Before the start, the nearest point is p1 itself; this end test is strict, so a
                // point exactly radius away from p1 is dropped even though the same value passes
                // the perpendicular test.
                if (ratio < 0)
                {
                    distance = point.distanceFrom(line.p1);

                    if (distance < radius)
                    {
                        closest.setPoint(line.p1);
                    }
                    else
                    {
                        distance = NO_DISTANCE;
                    }
                }
            }
            if (type == 0)
            {
                // Past p2, for type 0 only; for example, segment (0,0) to (10,0), point (12,1) and
                // radius 3 give ratio 1.2, then sqrt(4 + 1) ≈ 2.24 < 3, so closest becomes (10,0).
                if (ratio > 1)
                {
                    distance = point.distanceFrom(line.p2);

                    if (distance < radius)
                    {
                        closest.setPoint(line.p2);
                    }
                    else
                    {
                        distance = NO_DISTANCE;
                    }
                }
            }
        }
        else
        {
            distance = NO_DISTANCE;
        }

        return distance;
    }

    /**
     * Maths.guessIntersection is given the arc's filled flag and fills pointOnArc; when it returns
     * false the result stays NO_DISTANCE. A candidate within radius counts at once on a closed
     * arc. On an open arc whose candidate lies off the sweep, it counts only if an extra edge
     * chosen by fill mode accepts the point. The distance returned is to whatever pointOnArc holds
     * after those steps.
     */
    protected double distanceToArc(Pan2DArc arc, PAN_CtlPoint point, double radius,
        PAN_CtlPoint pointOnArc)
    {
        double distance = NO_DISTANCE;
        if (Maths.guessIntersection(arc, point, radius, pointOnArc,
            arc.isFilled(), getWorkSpace()))
        {
            double dist2 = point.distanceSquareFrom(pointOnArc);
            double radius2 = radius * radius;

            // Squared values avoid a square root; a point exactly at radius still counts.
            if (!(dist2 > radius2))
            {
                double dist;
                boolean contains = true;

                if (arc.isClosed() == false)
                {
                    contains = arc.contains(pointOnArc);

                    if (contains == false)
                    {
                        PAN_CtlPoint tmpPoint = arcVector;

                        // Fill mode 2 tests two segments built from the center, first with the end
                        // point and then with the start point; after the first accepts, radius
                        // shrinks to its distance, so the second test is bounded by that result.
                        if (arc.getFillMode() == 2)
                        {
                            tmpPoint.setPoint(arc.getEndPoint());
                            tmpPoint.offset(arc.getCenter());

                            Pan2DLine line = scratchLine;
                            line.setLine(arc.getCenter(), tmpPoint, (byte) 0);

                            dist = distanceToLine(line, point, 0,
                                radius, pointOnArc);

                            if (dist != NO_DISTANCE)
                            {
                                contains = true;
                                radius = dist;
                            }

                            tmpPoint.setPoint(arc.getStartPoint());
                            tmpPoint.offset(arc.getCenter());

                            line.setLine(arc.getCenter(), tmpPoint, (byte) 0);

                            dist = distanceToLine(line, point, 0,
                                radius, pointOnArc);

                            if (dist != NO_DISTANCE)
                            {
                                contains = true;
                            }
                        }
                        else if (arc.getFillMode() == 1)
                        {
                            tmpPoint.setPoint(arc.getEndPoint());
                            tmpPoint.offset(arc.getStartPoint());

                            Pan2DLine line = scratchLine;

                            line.setLine(arc.getStartPoint(), arc.getEndPoint(),
                                (byte) 0);

                            dist = distanceToLine(line, point, 0,
                                radius, pointOnArc);

                            if (dist != NO_DISTANCE)
                            {
                                contains = true;
                            }
                        }
                        else
                        {
                            // Any other mode counts only the nearer end point, strictly inside
                            // radius, and compares squared distances directly.
                            double dist2Start = point.distanceSquareFrom(arc.getStartPoint());
                            double dist2End = point.distanceSquareFrom(arc.getEndPoint());

                            if ((dist2Start < radius2) || (dist2End < radius2))
                            {
                                contains = true;
                                pointOnArc.setPoint((dist2Start < dist2End)
                                    ? arc.getStartPoint() : arc.getEndPoint());
                            }
                        }
                    }
                }

                if (contains)
                {
                    distance = point.distanceFrom(pointOnArc);
                }
            }
        }

        return distance;
    }

    private PointWorkSpace getWorkSpace()
    {
        if (workSpace == null)
        {
            workSpace = new PointWorkSpace(2);
        }

        return workSpace;
    }
}
