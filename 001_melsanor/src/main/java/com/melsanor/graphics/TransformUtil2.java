/*
 * Maps rectangles, ranges and polygons through a Transform. A rectangle or range is first turned
 * into a polygon of its corners in a shared static scratch polygon. The corners are then mapped
 * point by point and reduced to their bounding box. Every use of the scratch objects happens
 * inside a lock on scratchPolygon, so concurrent callers run one at a time. The nested locks are
 * safe because Java monitors are reentrant.
 */
package com.melsanor.graphics;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.Transform;

/**
 * Helpers for applying transforms to ranges, rectangles and polygons.
 */
public class TransformUtil2
{
    /**
     * Shared by all threads; any code that writes it holds its monitor first.
     */
    private static final PAN_CtlPolygon scratchPolygon = new PAN_CtlPolygon();
    /**
     * Written only while the scratchPolygon lock is held, in transformRange.
     */
    private static final PAN_Rectangle scratchRectangle = new PAN_Rectangle();

    /**
     * Transform a rectangle in place.
     */
    public static final void transformRectangle(
        Transform trans, PAN_Rectangle rect)
    {
        transformRectangle(trans, rect, rect);
    }

    /**
     * Transform a rectangle and return the bounds of the result in preexisting destination.
     */
    public static final PAN_Rectangle transformRectangle(
        Transform trans, PAN_Rectangle source,
        PAN_Rectangle destin)
    {
        synchronized(scratchPolygon)
        {
            // The corners are built in scratchPolygon and also transformed back into it, then
            // their bounds are written to destin. Example: x=0, y=0, w=2, h=1 under a map
            // (x,y)->(-y,x) gives corners (0,0),(0,2),(-1,2),(-1,0), so the bounds are x -1..0 and
            // y 0..2.
            return transformRectangleToPolygon(
                trans, source, scratchPolygon).getBounds(destin);
        }
    }

    /**
     * Transform a range in place.
     */
    public static final void transformRange(
        Transform trans, PAN_CtlRange range)
    {
        transformRange(trans, range, range);
    }

    /**
     * Transform a range and return the bounds of the result in preexisting destination.
     */
    public static final PAN_CtlRange transformRange(
        Transform trans, PAN_CtlRange src, PAN_CtlRange dest)
    {
        synchronized(scratchPolygon)
        {
            // The range becomes four corners, or eight when the transform is not a
            // LinearTransform. Those corners are mapped in place, and their bounds go into
            // scratchRectangle.
            transformRangeToPolygon(trans, src, scratchPolygon
                                   ).getBounds(scratchRectangle);

            if (dest == null)
            {
                dest = new PAN_CtlRange();
            }

            // Only the x and y bounds are copied into dest.
            dest.min.setPoint(
                scratchRectangle.getMinX(), scratchRectangle.getMinY());
            dest.max.setPoint(
                scratchRectangle.getMaxX(), scratchRectangle.getMaxY());
            return dest;
        }
    }

    /**
     * Transform a polygon in place.
     */
    public static final void transformPolygon(
        Transform trans, PAN_CtlPolygon src)
    {
        transformPolygon(trans, src, src);
    }

    /**
     * Transform a polygon source and return the result in preexisting destination.
     */
    public static final PAN_CtlPolygon transformPolygon(
        Transform trans, PAN_CtlPolygon src, PAN_CtlPolygon dest)
    {
        // With no destination, a polygon sized to the source's point count is made.
        if (dest == null)
        {
            dest = new PAN_CtlPolygon(src.npoints);
        }

        final int count = src.npoints;
        // Capacity is ensured before the slots are written. Any bounds held on dest are dropped
        // because its points are about to change.
        dest.ensureCapacity(count);
        dest.bounds = null;
        for (int i = 0; i < count; i++)
        {
            // The returned point is stored, so each slot holds whatever object the transform wrote
            // to. When src and dest are the same, each point is replaced in place.
            dest.points[i] = trans.transform(src.points[i], dest.points[i]);
        }
        dest.npoints = count;
        return dest;
    }

    /**
     * Transform a rectangle and return the result.
     */
    public static final PAN_CtlPolygon transformRectangleToPolygon(
        Transform trans, PAN_Rectangle src,
        PAN_CtlPolygon dest)
    {
        synchronized(scratchPolygon)
        {
            return transformPolygon(trans,
                                    rectangleToPolygon(src, scratchPolygon), dest);
        }
    }


    /**
     * Transform a PAN_CtlRange source and return a
     * bounding polygon in preexisting destination.
     */
    public static final PAN_CtlPolygon transformRangeToPolygon(
        Transform trans, PAN_CtlRange src, PAN_CtlPolygon destin)
    {
        synchronized(scratchPolygon)
        {
            // needZ adds the max-z face only for transforms that are not a LinearTransform.
            return transformPolygon(trans,
                                    rangeToPolygon(src,
                                            !(trans instanceof LinearTransform),
                                            scratchPolygon), destin);
        }
    }

    public static PAN_CtlPolygon rectangleToPolygon(
        PAN_Rectangle source, PAN_CtlPolygon poly)
    {
        if (poly == null)
        {
            poly = new PAN_CtlPolygon();
        }

        // Resetting npoints reuses the polygon's storage. The corners follow (x,y), (x+w,y),
        // (x+w,y+h), (x,y+h), all at z=0.
        poly.npoints = 0;
        final double z = 0;
        poly.addPoint(source.getX(), source.getY(), z);
        poly.addPoint(source.getX() + source.getWidth(), source.getY(), z);
        poly.addPoint(source.getX() + source.getWidth(), source.getY() + source.getHeight(), z);
        poly.addPoint(source.getX(), source.getY() + source.getHeight(), z);
        return poly;
    }

    public static PAN_CtlPolygon rangeToPolygon(
        PAN_CtlRange source, boolean needZ, PAN_CtlPolygon poly)
    {
        // Unlike rectangleToPolygon, a null poly is not replaced here, so callers must pass one.
        poly.npoints = 0;
        double x = source.min.x;
        double y = source.min.y;
        double z = source.min.z;
        // The first four corners lie at min.z and follow min/min, max/min, max/max, min/max. With
        // needZ the same loop repeats at max.z, so (0,0,0)-(1,1,1) yields all eight cube corners.
        poly.addPoint(x, y, z);
        x = source.max.x;
        poly.addPoint(x, y, z);
        y = source.max.y;
        poly.addPoint(x, y, z);
        x = source.min.x;
        poly.addPoint(x, y, z);

        if (needZ)
        {
            y = source.min.y;
            z = source.max.z;
            poly.addPoint(x, y, z);
            x = source.max.x;
            poly.addPoint(x, y, z);
            y = source.max.y;
            poly.addPoint(x, y, z);
            x = source.min.x;
            poly.addPoint(x, y, z);
        }

        return poly;
    }

    /**
     * computeScaleFactors compute the actual scale factors
     * of a transform at a particular point location. This is
     * non trivial with rotation and transforms, hence its worth a
     * method of its own.
     */
    public static PAN_CtlPoint computeScaleFactors(
        Transform transform,
        PAN_CtlPoint where,
        PAN_CtlPoint scalePoint)
    {
        // Each axis is measured as the length of where's component on that axis after mapping,
        // minus the origin's image. Example: x scaled by 3 with translation (5,0) maps the origin
        // to (5,0,0). With where.x=2, (2,0,0) maps to (11,0,0), which becomes (6,0,0), so scaleX
        // is 6. A zero coordinate gives 0.
        if (scalePoint == null)
        {
            scalePoint = new PAN_CtlPoint();
        }

        // These are all zero, so x0, y0 and z0 equal where's coordinates.
        final double x = 0.0, y = 0.0, z = 0.0;

        final double x0 = where.x - x, y0 = where.y - y, z0 = where.z - z;

        double ox,oy,oz;

        {
            // Image of the origin, negated.
            scalePoint.setPoint(x, y, z);
            PAN_CtlPoint oldScalePoint =
            transform.transform(scalePoint, scalePoint);

            ox = -oldScalePoint.x;
            oy = -oldScalePoint.y;
            oz = -oldScalePoint.z;
        }

        new StringBuffer().append("ox = ").append(ox).append(", oy = ").append(oy).
        append(", oz = ").append(oz).toString();

        double scaleX;

        {
            scalePoint.setPoint(x0, 0, 0);
            PAN_CtlPoint oldScalePoint = transform.transform(scalePoint, scalePoint);
            oldScalePoint.translate(ox, oy, oz);
            scaleX = oldScalePoint.norm();
        }

        double scaleY;

        {
            scalePoint.setPoint(0, y0, 0);
            PAN_CtlPoint oldScalePoint = transform.transform(scalePoint, scalePoint);
            oldScalePoint.translate(ox, oy, oz);
            scaleY = oldScalePoint.norm();
        }

        double scaleZ;

        {
            scalePoint.setPoint(0, 0, z0);
            PAN_CtlPoint oldScalePoint = transform.transform(scalePoint, scalePoint);
            oldScalePoint.translate(ox, oy, oz);
            scaleZ = oldScalePoint.norm();
        }

        // The caller's scalePoint served as scratch for every mapping above and is overwritten
        // with the result here.
        scalePoint.setPoint(scaleX, scaleY, scaleZ);

        return scalePoint;
    }
}
