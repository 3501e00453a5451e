/*
 * Holds one ray-trace hit: a point, a normal, a tangent and a separate extra point, each wrapped
 * in a new PAN_CtlPoint when the hit is built. The getters share one pattern: they return null
 * when the stored value is null, otherwise they fill the caller's point through setPoint, or
 * return a new point when the caller passes null, so one object can be reused across lookups. Only
 * point and normal have setters; tangent and extra keep their constructed values.
 */
package com.melsanor.jvue3d.util;

import com.melsanor.core.PAN_CtlPoint;

class RayHit {
    private PAN_CtlPoint point = null,
            normal = null,
            tangent = null,
            extra = null;
    private final RayTraceOptionsImpl owner;

    RayHit(RayTraceOptionsImpl paramOwner, PAN_CtlPoint hitPoint, PAN_CtlPoint normal, PAN_CtlPoint tangent) {
        // The hit point is passed twice, so it becomes both the point and the extra point, which
        // keeps the surface point when a snap later moves the point.
        this(paramOwner, hitPoint, normal, tangent, hitPoint);
    }

    RayHit(RayTraceOptionsImpl paramOwner, PAN_CtlPoint hitPoint, PAN_CtlPoint normal, PAN_CtlPoint tangent, PAN_CtlPoint surfPoint) {
        super();
        owner = paramOwner;
        // A new PAN_CtlPoint is built for each non-null input instead of storing the caller's
        // reference; null inputs stay null.
        point = (hitPoint == null) ? null : new PAN_CtlPoint(hitPoint);
        this.normal = (normal == null) ? null : new PAN_CtlPoint(normal);
        this.tangent = (tangent == null) ? null : new PAN_CtlPoint(tangent);
        this.extra = (surfPoint == null) ? null : new PAN_CtlPoint(surfPoint);
    }

    /**
     * With no stored point the result is null even when the caller passed an object, and that
     * object is left as it was.
     */
    PAN_CtlPoint getPoint(PAN_CtlPoint param) {
        PAN_CtlPoint result = param;

        if (point == null) {
            result = null;
        } else {
            if (result == null) {
                result = new PAN_CtlPoint(point);
            } else {
                result.setPoint(point);
            }
        }
        return result;
    }

    /**
     * Null clears the point; otherwise an existing point is updated in place through setPoint
     * rather than replaced.
     */
    void setPoint(PAN_CtlPoint param) {
        if (param == null) {
            point = null;
        } else {
            if (point == null) {
                point = new PAN_CtlPoint(param);
            } else {
                point.setPoint(param);
            }
        }
    }

    PAN_CtlPoint getNormal(PAN_CtlPoint param) {
        PAN_CtlPoint result = param;

        if (normal == null) {
            result = null;
        } else {
            if (result == null) {
                result = new PAN_CtlPoint(normal);
            } else {
                result.setPoint(normal);
            }
        }
        return result;
    }

    void setNormal(PAN_CtlPoint param) {
        if (param == null) {
            normal = null;
        } else {
            if (normal == null) {
                normal = new PAN_CtlPoint(param);
            } else {
                normal.setPoint(param);
            }
        }
    }

    PAN_CtlPoint getTangent(PAN_CtlPoint param) {
        PAN_CtlPoint result = param;

        if (tangent == null) {
            result = null;
        } else {
            if (result == null) {
                result = new PAN_CtlPoint(tangent);
            } else {
                result.setPoint(tangent);
            }
        }
        return result;
    }

    /**
     * extra is a separate object from point, so it still holds the constructed hit point after
     * setPoint has moved point.
     */
    PAN_CtlPoint getExtra(PAN_CtlPoint param) {
        PAN_CtlPoint result = param;

        if (extra == null) {
            result = null;
        } else {
            if (result == null) {
                result = new PAN_CtlPoint(extra);
            } else {
                result.setPoint(extra);
            }
        }
        return result;
    }
}
