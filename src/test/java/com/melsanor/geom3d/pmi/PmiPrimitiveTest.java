/*
 * Writes primitive records with a DataOutputStream into a byte array, reads them back through
 * ConvertedInputStream into PMI primitives, and checks copying, the polyline midpoint, torus ring
 * points and ray picking. begin starts a fresh buffer and point appends three doubles to it. Both
 * go through the static bytes and out fields, so each test calls begin before any point, and
 * stream is called only after the last write.
 */
package com.melsanor.geom3d.pmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.io.ConvertedInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** PMI primitives read from a stream, then copied or measured as the entity cache and renderer do. */
public class PmiPrimitiveTest {

    private static final double EPS = 1e-9;

    private static ByteArrayOutputStream bytes;
    private static DataOutputStream out;

    private static DataOutputStream begin() {
        bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
        return out;
    }

    private static ConvertedInputStream stream() {
        return new ConvertedInputStream(new ByteArrayInputStream(bytes.toByteArray()), false);
    }

    private static void point(double x, double y, double z) throws IOException {
        out.writeDouble(x);
        out.writeDouble(y);
        out.writeDouble(z);
    }

    @Test
    public void referenceWithoutChildCopies() throws IOException {
        // The whole record is a single int 0. The reference reads it as having no child, and copy
        // keeps the child null.
        begin().writeInt(0);
        ReferencePrimitive ref = new ReferencePrimitive();
        assertTrue(ref.read(stream()));
        assertNull(((ReferencePrimitive) ref.copy()).getChild());
    }

    @Test
    public void polylineMidPointLiesHalfwayAlongABentLine() throws IOException {
        // Segments of length 2, 2, 1 and 17: half of 22 lies 6 along the last one.
        begin().writeInt(5);
        // After the first three segments, 5 of the 11 is used up. The remaining 6 along the
        // vertical last segment from (2,3) gives y = 9 at x = 2.
        point(0, 0, 0);
        point(2, 0, 0);
        point(2, 2, 0);
        point(2, 3, 0);
        point(2, 20, 0);
        // The record ends with a boolean after the points, written false here as in the other
        // polyline test.
        out.writeBoolean(false);
        PolylineCurve curve = new PolylineCurve();
        assertTrue(curve.read(stream()));
        PAN_CtlPoint mid = curve.getMidPoint(new PAN_CtlPoint());
        assertEquals(2.0, mid.x, EPS);
        assertEquals(9.0, mid.y, EPS);
    }

    @Test
    public void torusRingIsPerpendicularToItsAxis() throws IOException {
        // One tilted axis (0,1,1) and one along z, so the ring check also covers an axis not
        // aligned with a coordinate axis.
        double[][] axes = { { 0, 1, 1 }, { 0, 0, 1 } };
        for (double[] axis : axes) {
            begin();
            // Five points, then two bytes and a boolean, in the order TorusPrimitive.read takes
            // them. The fourth point is the axis under test.
            point(0, 0, 0);
            point(0, 0, 0);
            point(1, 2, 3);
            point(axis[0], axis[1], axis[2]);
            point(4, 2, 0);
            out.writeByte(0);
            out.writeByte(0);
            out.writeBoolean(false);
            TorusPrimitive torus = new TorusPrimitive();
            assertTrue(torus.read(stream()));
            PAN_CtlPoint rim = torus.getRimPoint(null);
            PAN_CtlPoint[] pts = torus.getPoints();
            PAN_CtlPoint n = new PAN_CtlPoint(axis[0], axis[1], axis[2]).normalize();
            // Each ring point after the first, offset by the rim point, must have zero dot product
            // with the normalized axis and length 2. The points therefore lie in the plane through
            // the rim point perpendicular to the axis. pointAt(2k − 1) must also land on
            // points[k].
            for (int k = 1; k < pts.length; k++) {
                PAN_CtlPoint d = new PAN_CtlPoint(pts[k]).offset(rim);
                assertEquals(0.0, d.dot(n), EPS);
                assertEquals(2.0, d.norm(), EPS);
                PAN_CtlPoint at = torus.pointAt(2 * k - 1, null);
                assertEquals(0.0, at.distanceFrom(pts[k]), EPS);
            }
        }
    }

    @Test
    public void obliqueRayPassingOutsideTheToleranceMissesTheLine() throws IOException {
        // The ray runs at 45 degrees to the line and passes 1.5 from it; the tolerance is 1.
        begin().writeInt(2);
        point(0, 0, 0);
        point(10, 0, 0);
        out.writeBoolean(false);
        PolylineCurve curve = new PolylineCurve();
        assertTrue(curve.read(stream()));
        List hits = new ArrayList();
        // Direction (1,0,1)/√2 is 45 degrees off the x axis the line runs along. The ray keeps y =
        // 1.5, and at x = 5, inside the segment, it is closest to the line at distance 1.5.
        PAN_CtlPoint dir = new PAN_CtlPoint(1, 0, 1).normalize();
        // The 1.0 is the pick tolerance. A miss must leave both isHit false and the hit list
        // empty.
        CtlPointIntersector pick = new CtlPointIntersector(0, new PAN_CtlPoint(0, 1.5, -5), dir, 1.0,
            hits, null, null, null);
        curve.accept(pick);
        assertFalse(pick.isHit());
        assertTrue(hits.isEmpty());
    }
}
