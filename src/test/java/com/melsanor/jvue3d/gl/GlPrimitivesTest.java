package com.melsanor.jvue3d.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melsanor.core.PAN_CtlPoint;

import java.util.ArrayList;
import java.util.List;

import javax.media.opengl.GL;

import org.junit.Test;

/** The marker shapes the PMI renderer draws, recorded from the vertices they send to GL. */
public class GlPrimitivesTest {

    @Test
    public void circleOutlineRunsRoundItsCenter() {
        final List<PAN_CtlPoint> vertices = new ArrayList<PAN_CtlPoint>();
        GL gl = new GL() {
            public void glVertex3d(double x, double y, double z) {
                vertices.add(new PAN_CtlPoint(x, y, z));
            }
        };
        PAN_CtlPoint center = new PAN_CtlPoint(1, 2, 3);
        GlPrimitives.drawCircleOutlines(gl, new PAN_CtlPoint[] { center },
            new PAN_CtlPoint(1, 0, 0), new PAN_CtlPoint(0, 1, 0), 4.0);
        PAN_CtlPoint previous = null;
        for (PAN_CtlPoint v : vertices) {
            PAN_CtlPoint radial = new PAN_CtlPoint(v).offset(center);
            assertEquals(4.0, radial.norm(), 1e-9);
            // neighbours on a circle outline lie less than a quarter turn apart
            if (previous != null) assertTrue(radial.dot(previous) > 0);
            previous = radial;
        }
        assertEquals(0.0, vertices.get(0).distanceFrom(vertices.get(vertices.size() - 1)), 1e-9);
    }
}
