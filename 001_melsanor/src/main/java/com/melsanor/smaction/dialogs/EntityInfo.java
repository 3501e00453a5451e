/*
 * Bundles a picked entity with up to four points: snap, hit, normal and tangent. The three- and
 * five-argument constructors pass the snap point as the hit point as well. The six-argument
 * constructor first runs the four-argument one and then sets the normal and tangent. Each non-null
 * point is stored as a new PAN_CtlPoint built from the argument, while the getters hand out those
 * stored instances themselves.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.jvue3d.VueEntity;

/**
 * Holds a picked entity together with its snap point, hit point, normal and tangent.
 */
    public class EntityInfo {
      private VueEntity entity;
      private PAN_CtlPoint snapPoint;
      private PAN_CtlPoint hitPoint;
      private PAN_CtlPoint normal ;
      private PAN_CtlPoint tangent ;
      private final SMVueMeasureDialog dialog;

      /**
       * The hit point is the same object as the snap point here, but the four-argument constructor
       * builds a separate PAN_CtlPoint for each field, so the two fields do not share an instance.
       */
      public EntityInfo(final SMVueMeasureDialog dlg, VueEntity entity,
                                          PAN_CtlPoint snapPoint) {
        // convenience constructor when snap and hit points are the same
        this(dlg, entity, snapPoint,
             snapPoint);
      }

      /**
       * Normal and tangent stay null through this constructor; only the six-argument one sets
       * them.
       */
      public EntityInfo(final SMVueMeasureDialog dlg, VueEntity entity,
                                          PAN_CtlPoint snapPoint,PAN_CtlPoint hitPoint) {
        dialog = dlg;
        this.entity = null;
        this.snapPoint = null;
        this.hitPoint = null;
        this.normal = null;
        this.tangent = null;

        this.entity = entity;
        this.snapPoint = snapPoint == null ? null : new PAN_CtlPoint(snapPoint);
        this.hitPoint = hitPoint == null ? null : new PAN_CtlPoint(hitPoint);
      }

      public EntityInfo(final SMVueMeasureDialog dlg, VueEntity entity,
                                          PAN_CtlPoint snapPoint,
                                          PAN_CtlPoint normal, PAN_CtlPoint tangent) {
        // convenience constructor when snap and hit points are the same
        this(dlg, entity, snapPoint, snapPoint, normal, tangent);
      }

      public EntityInfo(final SMVueMeasureDialog dlg, VueEntity entity,PAN_CtlPoint snapPoint,
                                          PAN_CtlPoint hitPoint, PAN_CtlPoint normal, PAN_CtlPoint tangent) {
        // Java requires the chained call to come first, so the normal and tangent are filled in
        // only after the entity, snap and hit fields are set.
        this(dlg,entity,snapPoint,hitPoint);
        this.normal = normal == null ? null : new PAN_CtlPoint(normal);
        this.tangent = tangent == null ? null : new PAN_CtlPoint(tangent);
      }

      public VueEntity getEntity() {
        return entity;
      }

      /**
       * Returns the held instance, so a caller that changes it changes this object's point too.
       */
      public PAN_CtlPoint getSnapPoint() {
        return snapPoint;
      }

      public PAN_CtlPoint getHitPoint() {
        return hitPoint;
      }

      public PAN_CtlPoint getNormal() {
        return normal;
      }

      public PAN_CtlPoint getTangent() {
        return tangent;
      }

      public String toString() {
        // Gives an empty text rather than null when no entity is held.
        return (entity == null ? "" : entity.toString());
      }
    }
