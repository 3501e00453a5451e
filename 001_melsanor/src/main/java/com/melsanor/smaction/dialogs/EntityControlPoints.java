/*
 * Holds one entity with up to four control points, A through D. The constructors and the A/B
 * setters store a new PAN_CtlPoint built from each given point rather than the given object
 * itself, while the getters hand back the stored instances.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.jvue3d.VueEntity;

/**
 * Helper class to store an entity and up to four control points.
 *
 */
class EntityControlPoints {
    private VueEntity entity = null;
    private PAN_CtlPoint pointA = null, pointB = null, pointC = null, pointD = null;

    /**
     * With a single point, A and B are both built from it, and C and D stay null.
     */
    public EntityControlPoints(VueEntity entity, PAN_CtlPoint point) {
        this(entity, point, point);
    }

    public EntityControlPoints(VueEntity entity, PAN_CtlPoint pointA, PAN_CtlPoint pointB) {
        this.entity = entity;
        this.pointA = (pointA == null) ? null : new PAN_CtlPoint(pointA);
        this.pointB = (pointB == null) ? null : new PAN_CtlPoint(pointB);
    }

    /**
     * In the three-point form, pointA fills both A and B, and the other two become C and D.
     */
    public EntityControlPoints(VueEntity entity, PAN_CtlPoint pointA, PAN_CtlPoint pointC, PAN_CtlPoint pointD) {
        this(entity, pointA, pointA, pointC, pointD);
    }

    public EntityControlPoints(VueEntity entity, PAN_CtlPoint pointA, PAN_CtlPoint pointB, PAN_CtlPoint pointC, PAN_CtlPoint pointD) {
        this(entity, pointA, pointB);
        this.pointC = (pointC == null) ? null : new PAN_CtlPoint(pointC);
        this.pointD = (pointD == null) ? null : new PAN_CtlPoint(pointD);
    }

    public VueEntity getEntity() {
        return this.entity;
    }

    void setEntity(VueEntity entity) {
        this.entity = entity;
    }

    public PAN_CtlPoint getPointA() {
        return this.pointA;
    }

    void setPointA(PAN_CtlPoint pointA) {
        this.pointA = new PAN_CtlPoint(pointA);
    }

    public PAN_CtlPoint getPointB() {
        return this.pointB;
    }

    void setPointB(PAN_CtlPoint pointB) {
        this.pointB = new PAN_CtlPoint(pointB);
    }

    public PAN_CtlPoint getPointC() {
        return this.pointC;
    }

    public PAN_CtlPoint getPointD() {
        return this.pointD;
    }

    /**
     * A holder with no entity prints as an empty string.
     */
    public String toString() {
        return (entity == null) ? "" : entity.toString();
    }
}
