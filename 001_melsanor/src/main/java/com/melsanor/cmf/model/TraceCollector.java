package com.melsanor.cmf.model;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;

/**
 * Adds the round corners and ends of a thick trace to its outline polygon.
 */
class TraceCollector {

    /** Largest angle step of an arc, so a half circle takes eight steps. */
    private static final double STEP = Math.PI / 8.0d;

    /**
     * The same point object is passed to the polygon for every arc point.
     */
    private final PAN_CtlPoint point = new PAN_CtlPoint();

    /**
     * Appends an arc around a centre: it starts in the direction of the unit vector, has the
     * trace width as radius and turns by the sweep angle (counter-clockwise when positive).
     */
    static void addArc(TraceCollector helper, PAN_CtlPoint unit, double width, double cx, double cy, double sweep, PAN_CtlPolygon poly) {
        double start = Math.atan2(unit.y, unit.x);
        // An arc takes at least two steps, even for a tiny sweep. For example, a sweep of pi gives
        // ceil(pi / (pi/8)) = 8 steps and 9 points, both ends included.
        int steps = Math.max(2, (int) Math.ceil(Math.abs(sweep) / STEP));
        PAN_CtlPoint p = helper.point;
        for (int k = 0; k <= steps; k++) {
            // k runs up to steps inclusive, so the last point lands exactly on start + sweep.
            double angle = start + sweep * k / steps;
            p.x = cx + width * Math.cos(angle);
            p.y = cy + width * Math.sin(angle);
            poly.addPoint(p);
        }
    }

}
