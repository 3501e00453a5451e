package com.melsanor.jvue3d.util;

import static org.junit.Assert.assertEquals;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.jvue3d.VueEntity;

import java.lang.reflect.Proxy;

import org.junit.Test;

/** Hits that a ray trace adds to its options, read back as the measure and section dialogs do. */
public class RayTraceOptionsImplTest {

    private static final VueEntity FACE = (VueEntity) Proxy.newProxyInstance(VueEntity.class.getClassLoader(),
        new Class[] { VueEntity.class }, (proxy, method, args) ->
            method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 7 : null);

    private static void assertPoint(PAN_CtlPoint expected, PAN_CtlPoint actual) {
        assertEquals(0.0, expected.distanceFrom(actual), 1e-12);
    }

    @Test
    public void hitKeepsItsPointNormalAndTangentAndTheTracedPointAfterASnap() {
        PAN_CtlPoint point = new PAN_CtlPoint(1, 2, 3);
        PAN_CtlPoint normal = new PAN_CtlPoint(0, 0, 1);
        PAN_CtlPoint tangent = new PAN_CtlPoint(1, 0, 0);
        RayTraceOptionsImpl options = new RayTraceOptionsImpl();
        options.addHit(FACE, point, normal, tangent);
        assertPoint(point, options.getHitPoint(FACE, null));
        assertPoint(normal, options.getHitNormal(FACE, null));
        assertPoint(tangent, options.getHitTangent(FACE, null));
        // a snap moves the hit point; the traced point stays as the extra point
        options.setHitPoint(FACE, new PAN_CtlPoint(5, 5, 5));
        assertPoint(point, options.getHitExtra(FACE, null));
    }
}
