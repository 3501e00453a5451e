package com.melsanor.geom3d.nurbs;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;

/**
 * Helpers over NURBS curves.
 */
public class NurbsUtil {

    /** Upper bound of the subdivision depth of one segment. */
    private static final int MAX_DEPTH = 12;

    private NurbsUtil() {
    }

    /**
     * Replaces the points of polygon by a polyline through the curve from u0 to u1: the range is
     * cut into at least minSegments pieces, and a piece is halved while its midpoint lies further
     * than tolerance from its chord.
     */
    public static void buildPolygon(NurbsCurve curve, PAN_CtlPolygon polygon, double u0, double u1,
            int minSegments, double tolerance, NurbsCache cache) {
        // Points are overwritten from index 0; append grows the existing array only when it is
        // full.
        polygon.npoints = 0;
        int segments = Math.max(1, minSegments);
        // The start point is added once here, and every piece then adds only its end point, so
        // shared ends are never repeated. Unsplit, n pieces give n + 1 points.
        PAN_CtlPoint start = curve.evaluate(u0, new PAN_CtlPoint(), null, cache);
        append(polygon, start);
        for (int i = 0; i < segments; i++) {
            // Both ends are computed from i rather than by adding a step, so rounding does not
            // build up along the range.
            double a = u0 + (u1 - u0) * i / segments;
            double b = u0 + (u1 - u0) * (i + 1) / segments;
            PAN_CtlPoint pa = curve.evaluate(a, new PAN_CtlPoint(), null, cache);
            PAN_CtlPoint pb = curve.evaluate(b, new PAN_CtlPoint(), null, cache);
            subdivide(curve, polygon, a, b, pa, pb, tolerance, cache, 0);
        }
    }

    private static void subdivide(NurbsCurve curve, PAN_CtlPolygon polygon, double a, double b, PAN_CtlPoint pa,
            PAN_CtlPoint pb, double tolerance, NurbsCache cache, int depth) {
        // Depths 0 and 1 always split, so each piece becomes at least 4 leaves. MAX_DEPTH caps it
        // at 2^12 = 4096. For example, minSegments 3 yields at least 12 line segments and 13
        // points.
        double m = (a + b) / 2.0;
        PAN_CtlPoint pm = curve.evaluate(m, new PAN_CtlPoint(), null, cache);
        // a piece at the first levels is always split, so a curve that returns to its chord
        // midpoint (an S shape) is still followed
        if (depth < MAX_DEPTH && (depth < 2 || distanceToChord(pm, pa, pb) > tolerance)) {
            subdivide(curve, polygon, a, m, pa, pm, tolerance, cache, depth + 1);
            subdivide(curve, polygon, m, b, pm, pb, tolerance, cache, depth + 1);
        } else {
            // A leaf adds only its end point, because its start was added by the previous leaf or
            // by buildPolygon.
            append(polygon, pb);
        }
    }

    /**
     * This is the distance to the chord segment, not the infinite line, since t is clamped to [0,
     * 1]. A zero-length chord gives the distance to a.
     */
    private static double distanceToChord(PAN_CtlPoint p, PAN_CtlPoint a, PAN_CtlPoint b) {
        double dx = b.x - a.x, dy = b.y - a.y, dz = b.z - a.z;
        double len2 = dx * dx + dy * dy + dz * dz;
        double t = (len2 == 0.0) ? 0.0 : ((p.x - a.x) * dx + (p.y - a.y) * dy + (p.z - a.z) * dz) / len2;
        t = Math.max(0.0, Math.min(1.0, t));
        double ex = a.x + t * dx - p.x, ey = a.y + t * dy - p.y, ez = a.z + t * dz - p.z;
        return Math.sqrt(ex * ex + ey * ey + ez * ez);
    }

    private static void append(PAN_CtlPolygon polygon, PAN_CtlPoint p) {
        if (polygon.points == null || polygon.npoints >= polygon.points.length) {
            // Capacity grows 8, 16, 32 and so on; existing points are kept in order.
            PAN_CtlPoint[] grown = new PAN_CtlPoint[Math.max(8, polygon.npoints * 2)];
            if (polygon.points != null)
                System.arraycopy(polygon.points, 0, grown, 0, polygon.npoints);
            polygon.points = grown;
        }
        polygon.points[polygon.npoints++] = p;
    }
}
