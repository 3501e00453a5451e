/*
 * Describes a ray-trace query by entities, center, direction, radius, hit limit, exactness and
 * type filters, and collects each result through addHit with its computed point, normal and
 * tangent.
 */
package com.melsanor.jvue3d;

import com.melsanor.core.PAN_CtlPoint;

public interface RayTraceOptions {

    public final static int ALL_HITS = 0;

    public VueEntity[] getEntities();

    public PAN_CtlPoint getCenter(PAN_CtlPoint result);

    public PAN_CtlPoint getDirection(PAN_CtlPoint result);

    public double getRadius();

    public int getMaxHits();

    public boolean getExact();

    public int[] getTopologicalFilter();

    public int[] getGeometricFilter();

    public boolean getComputeTangent();

    public boolean getComputeNormal();

    public void addHit(VueEntity vueEntity, PAN_CtlPoint computedPoint,
        PAN_CtlPoint computedNormal, PAN_CtlPoint computedTangent);

    public int getSnapOption();

    public void setSnapOption(int snapOption);

}
