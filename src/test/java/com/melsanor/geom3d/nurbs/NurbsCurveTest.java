/*
 * Checks NurbsCurve on a rational quadratic quarter circle, whose exact length and points are
 * known, and on a knot vector that falls, which the constructor must refuse.
 */
package com.melsanor.geom3d.nurbs;

import static org.junit.Assert.*;

import com.melsanor.core.PAN_CtlPoint;
import org.junit.Test;

public class NurbsCurveTest {

    /** Rational quadratic quarter circle of radius 2 about the origin, from (2,0,0) to (0,2,0). */
    private static NurbsCurve quarterCircle() {
        PAN_CtlPoint[] points = { new PAN_CtlPoint(2, 0, 0), new PAN_CtlPoint(2, 2, 0), new PAN_CtlPoint(0, 2, 0) };
        double[] knots = { 0, 0, 0, 1, 1, 1 };
        // The middle weight sqrt(0.5), which is cos 45°, is what makes a quadratic with these
        // three control points trace an exact circular arc.
        double[] weights = { 1, Math.sqrt(0.5), 1 };
        return new NurbsCurve(points, knots, weights);
    }

    @Test
    public void quarterCircleHasLengthPiTimesRadiusOverTwo() {
        NurbsCurve c = quarterCircle();
        assertEquals(2, c.getDegree());
        // The length of a quarter circle of radius 2 is 2 · π/2 = π. The 1e-5 tolerance is far
        // looser than the 1e-9 used for points, since the length is approximate.
        assertEquals(Math.PI, c.computeLength(new NurbsCache()), 1e-5);
    }

    @Test
    public void pointsLieOnTheCircle() {
        NurbsCurve c = quarterCircle();
        PAN_CtlPoint p = new PAN_CtlPoint();
        for (double u = 0; u <= 1.0; u += 0.125) {
            c.evaluate(u, p, null, null);
            assertEquals(2.0, Math.sqrt(p.x * p.x + p.y * p.y), 1e-9);
        }
        c.evaluate(0.5, p, null, null);
        // At u = 0.5 the symmetric arc is at 45 degrees: (2·cos 45°, 2·sin 45°) = (√2, √2).
        assertEquals(Math.sqrt(2), p.x, 1e-9);
        assertEquals(Math.sqrt(2), p.y, 1e-9);
    }

    @Test
    public void rejectsDecreasingKnots() {
        try {
            // Two points with four knots make a degree 1 curve. The knot 0.5 after 1 falls, so
            // IllegalArgumentException must be thrown before fail is reached.
            new NurbsCurve(new PAN_CtlPoint[] { new PAN_CtlPoint(), new PAN_CtlPoint(1, 0, 0) }, new double[] { 0, 1, 0.5, 1 }, null);
            fail("decreasing knots are rejected");
        } catch (IllegalArgumentException expected) {
        }
    }
}
