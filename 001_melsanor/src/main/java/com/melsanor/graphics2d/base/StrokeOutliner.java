/*
 * Turns a polyline into an outline polygon. Each segment is cut into samples about twelve widths
 * long, and each sample appends either an arc or two points that bulge to one side. The given
 * outline is emptied and reused, or a new one is made, and it is returned.
 */
package com.melsanor.graphics2d.base;

import com.melsanor.core.PAN_Arc;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;

public class StrokeOutliner {

    public static final int SAMPLES_PER_UNIT = 12;

    public static PAN_CtlPolygon outline(int strokeType, PAN_CtlPolygon line,
                                         double width, boolean scale,
                                         PAN_CtlPolygon outline) {

        if (outline == null) {
            outline = new PAN_CtlPolygon(line.npoints);
        }

        PAN_CtlPoint p1 = new PAN_CtlPoint();
        PAN_CtlPoint p2 = new PAN_CtlPoint();
        int segmentCount = line.npoints - 1;

        // With scale the line is treated as closed: an extra segment joins the last point to the
        // first through the modulo below, so 4 points give 4 segments.
        if (scale) {
            segmentCount++;
        }

        // Target sample length; a width of 0.5 gives 6.
        double le = width * SAMPLES_PER_UNIT;

        outline.npoints = 0;

        for (int i = 0; i < segmentCount; i++) {

            p1.setPoint(line.points[i]);
            p2.setPoint(line.points[(i + 1) % line.npoints]);
            outlineSegment(strokeType, outline, width, p1, p2, le, line);
        }

        // Type 2 samples append only their start and midpoint, so this adds the final end point
        // held in p2.
        outline.addPoint(p2);

        return outline;
    }

    private static void outlineSegment(int strokeType, PAN_CtlPolygon outline,
                                       double width, PAN_CtlPoint p1,
                                       PAN_CtlPoint p2, double le,
                                       PAN_CtlPolygon line) {

        double dx = p2.getX() - p1.getX();
        double dy = p2.getY() - p1.getY();
        double px = 0.5 * dx + p1.getX();
        double py = 0.5 * dy + p1.getY();
        double m = dx * dx + dy * dy;

        // Zero-length segments, such as repeated points, add nothing.
        if (m > 0.0) {

            double dm = Math.sqrt(m);
            int numSamples = 1;
            double sf = 1.0;

            if (le > 0.0) {
                // Example: length 30 with le 6 gives 5 samples of step 6. A zero or negative le
                // keeps a single sample.
                numSamples = Math.max(1, (int) Math.rint(dm / le));
            }

            double step = dm / numSamples;
            double ox = dx / dm;
            double oy = dy / dm;
            double nx = ox * step;
            double ny = oy * step;
            PAN_CtlPoint q1 = new PAN_CtlPoint(p1);
            PAN_CtlPoint q2 = new PAN_CtlPoint(q1);

            for (int i = 0; i < numSamples; i++) {

                q2.setPoint(q1.x + nx, q1.y + ny);

                double qx = q1.getX() + 0.5 * nx;
                double qy = q1.getY() + 0.5 * ny;
                // The midpoint is pushed half a step perpendicular to the step: for a step of 6
                // along x the offset is (0, 3). If that point lies inside the line polygon, it
                // moves to the opposite side.
                PAN_CtlPoint midpoint = new PAN_CtlPoint(qx - 0.5 * ny,
                                                         qy + 0.5 * nx);

                if (line.contains(midpoint)) {
                    midpoint.setPoint(qx + 0.5 * ny, qy - 0.5 * nx);
                }

                appendSegment(strokeType, outline, width, q1, midpoint, q2);
                q1.setPoint(q2);
            }
        }
    }

    /**
     * Type 1 appends the arc through start, offset midpoint and end, converted by
     * PAN_Arc.toPolygon with the width. Type 2 appends only the start and midpoint, and any other
     * type appends nothing.
     */
    private static final void appendSegment(int strokeType, PAN_CtlPolygon outline,
                                            double width, PAN_CtlPoint p1,
                                            PAN_CtlPoint p2, PAN_CtlPoint p3) {

        switch (strokeType) {
            case 1:

                // Arc through the three points
                PAN_Arc arc = new PAN_Arc();
                arc.setArc(p1, p2, p3);
                arc.toPolygon(width, 0.0, outline);
                break;

            case 2:
                outline.addPoint(p1);
                outline.addPoint(p2);
                break;

            default:
                break;
        }
    }
}
