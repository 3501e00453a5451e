package com.melsanor.geom3d.mesh;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.geom3d.GeomEntity;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.jvue3d.VueArcInfo;
import com.melsanor.util.Messages;

import java.io.IOException;
import java.io.Serializable;

/**
 * This class represents both circular and elliptical arcs.  Missing
 * parameters, such as the end angle or the axes, are computed from the
 * indexed points when possible; otherwise they are left NaN or null.
 * If no indices are given, they are generated from the angles.
 */
class MeshArc extends MeshPolyline implements com.melsanor.jvue3d.VueArcInfo, Serializable
{
   /** Minor to major axis ratio */
   double ratio = 0;
   /**  Radius of arc curve */
   double radius = -1;
   /** Start and end angles of arc */
   final double[] angles = { Double.NaN, Double.NaN };
   /**  The center of the arc */
   PAN_CtlPoint center = null;
   /** The arc's major axis  */
   PAN_CtlPoint majorAxis = null;
   /** The arc's minor axis  */
   PAN_CtlPoint minorAxis = null;
   /** Holds the normal if it was read with the arc geometry */
   PAN_CtlPoint normal = null;
   /**
    * Kept separately because the owner field in the superclasses is private.
    */
   private final MeshTopology owner3;
   MeshArc(MeshTopology owner, int val) { super(owner, val); owner3 = owner; }
   MeshArc(MeshTopology owner, int val, int [] indices) { super(owner, val, indices); owner3 = owner; }
   MeshArc(MeshTopology owner, int val, short flags) { super(owner, val, flags); owner3 = owner; }
   MeshArc(MeshTopology owner, int val, int [] indices, short flags) {
      super(owner, val, indices, flags); owner3 = owner;
   }
   /**
    * Arcs report order 3 where plain polylines report 0.
    */
   int getOrder() { return 3; }

   /**
    * Returns radius
    *
    * @return radius
    */
   public double getRadius() {
      // A negative radius means not yet known; the field starts at -1.
      if (radius < 0)  computeMissing();
      return radius;
   }

   /**
    * Non-finite values are ignored, so the previous radius is kept.
    */
   void setRadius(double v) { if (MeshTopology.isFiniteValue(v)) radius = v; }
   /**
    * Returns ratio
    *
    * @return ratio
    */
   public double getRatio() {
      // Zero means not yet known. Once derived the value is cached; e.g. a minor axis of length 2
      // and a major axis of length 4 give 0.5.
      if (ratio == 0 && majorAxis != null && minorAxis != null)
      ratio = minorAxis.norm()/majorAxis.norm();
      return ratio;
   }

   void setRatio(double v) { if (MeshTopology.isFiniteValue(v)) ratio = v; }
   void setAngle(int offset , double v) {
      if (MeshTopology.isFiniteValue(v)) angles[offset] = v;
   }

   /**
    * Returns angle from axis where this arc starts
    *
    * @return startAngle
    */
   public double getStartAngle() {
      // Only the end angle is ever derived, so a NaN start angle stays NaN after computeMissing.
      if (angles == null || !MeshTopology.isFiniteValue(angles[0])) computeMissing();
      return angles[0];
   }
   /**
    * Returns angle from axis to arc end
    *
    * @return endAngle
    */
   public double getEndAngle() {
      if (angles == null || !MeshTopology.isFiniteValue(angles[1])) computeMissing();
      return angles[1];
   }

   /**
    * Returns the center of the arc
    *
    * @return center
    */
   public PAN_CtlPoint getCenter(PAN_CtlPoint dest) {
      // Returns a copy, or null when no center is known even if dest was given.
      PAN_CtlPoint out = getCenterPoint();
      if (out == null) dest = null;
      else if (dest == null) dest = new PAN_CtlPoint(out);
      else dest.setPoint(out);
      return dest;
   }

   PAN_CtlPoint getCenterPoint() {
      if (center == null) computeMissing(); return center;
   }

   void setCenter(PAN_CtlPoint val) {
      center = MeshTopology.isFinitePoint(val) ? val : null;
   }

   /**
    * Returns major axis
    *
    * @return majorAxis
    */
   public PAN_CtlPoint getMajorAxis(PAN_CtlPoint dest) {
      PAN_CtlPoint out  = getMajorAxisPoint();
      if (out == null) dest = null;
      else if (dest == null) dest = new PAN_CtlPoint(out);
      else dest.setPoint(out);
      return dest;
   }
   PAN_CtlPoint getMajorAxisPoint() {
      if (majorAxis == null) computeMissing();
      return majorAxis;
   }
   void setMajorAxis(PAN_CtlPoint val) {
      majorAxis = MeshTopology.isFinitePoint(val) ? val : null;
   }
   /**
    * Returns minor axis
    * If undefined, null is returned.
    *
    * @return minorAxis
    */
   public PAN_CtlPoint getMinorAxis(PAN_CtlPoint dest) {
      PAN_CtlPoint out = getMinorAxisPoint();
      if (out == null) dest = null;
      else if (dest == null) dest = new PAN_CtlPoint(out);
      else dest.setPoint(out);
      return dest;
   }
   PAN_CtlPoint getMinorAxisPoint() {
      if (minorAxis == null) computeMissing(); return minorAxis;
   }
   void setMinorAxis(PAN_CtlPoint val) {
      minorAxis = MeshTopology.isFinitePoint(val) ? val : null;
   }
   /**
    * Optional fields follow the element data in a fixed order: center 0x10, normal 0x400, major
    * axis 0x4000, radius 0x80, ratio 0x40, then the angles 0x100. Each point is three floats, so
    * this order must match the writer.
    */
   void read(ConvertedInputStream stream, byte memberFlags) throws IOException {
      super.read(stream, memberFlags);
      int ni = getIndexCount();
      if ((getFlags() & 0x10) != 0) {
         setCenter(
            new PAN_CtlPoint(stream.readFloat(), stream.readFloat(),
                       stream.readFloat()));
      }
      boolean hasNormal = (getFlags() & 0x400) != 0;
      if (hasNormal) {
         normal =
            new PAN_CtlPoint(stream.readFloat(), stream.readFloat(),
                       stream.readFloat());
      }
      boolean hasMajorAxis = (getFlags() & 0x4000) != 0;
      if (hasMajorAxis) {
         majorAxis =
            new PAN_CtlPoint(stream.readFloat(), stream.readFloat(),
                       stream.readFloat());
         // (0, -z, y) dotted with (x, y, z) is -yz + zy = 0, so the derived normal is
         // perpendicular to the major axis. When z is 0, (y, -x, 0) is used instead.
         if (normal == null && ni == 0) {
            // Derive a normal from the major axis
            if (majorAxis.z != 0.0) {
               normal = new PAN_CtlPoint(0.0, -majorAxis.z, majorAxis.y);
            } else {
               normal = new PAN_CtlPoint(majorAxis.y, -majorAxis.x, majorAxis.z);
            }
         }
      } else if (normal != null && ni == 0) {
         if (normal.z != 0.0) {
            // (nz, 0, -nx) dotted with the normal is nz*nx - nx*nz = 0, giving a major axis in the
            // arc plane.
            majorAxis = new PAN_CtlPoint(normal.z, 0.0, -normal.x);
         } else {
            majorAxis = new PAN_CtlPoint(normal.y, -normal.x, normal.z);
         }
      }
      // The cross product is perpendicular to both, so the minor axis lies in the plane at a right
      // angle to the major axis.
      if (normal != null && majorAxis != null)  minorAxis = normal.cross(majorAxis);
      if ((getFlags() & 0x80) != 0) {
         radius = stream.readFloat();
         // An explicit radius overrides the axis length; e.g. major (2,0,0) with radius 5 becomes
         // (5,0,0).
         if (majorAxis != null)  majorAxis.normalize().scale(radius);
      } else if (majorAxis != null) {
         radius = majorAxis.norm();
      }

      if ((getFlags() & 0x40) != 0) {
         ratio = stream.readFloat();
         if (minorAxis != null) {
            // A non-null minorAxis here implies majorAxis is set, because it was only built from
            // the major axis above.
            minorAxis.normalize().scale(majorAxis.norm()*ratio);
         }
      } else if (hasMajorAxis && minorAxis != null) {
         ratio = minorAxis.norm() / majorAxis.norm();
      } else {
         // With no ratio and no way to derive one, the arc is treated as circular.
         ratio = 1.0;
      }
      if ((getFlags() & 0x100) != 0) {
         for (int j = 0; j < 2; j++) {
            setAngle(j,stream.readFloat());
         }

      }

      else if (ni == 0) {
         // Without stored angles or indices, the arc is a full circle from 0 to 2π.
         setAngle(0, 0); setAngle(1, 2 * Math.PI);
      }
      // Indices are generated only when none were read, and only if a normal is known.
      if (ni == 0) fillIndices();
   }

   /**
    * Needs a center and at least 3 indices. The start angle must already be finite, which keeps
    * getStartAngle from calling back here.
    */
   void computeMissing() {
      if (angles == null || center == null || getIndexCount() <= 2) {
      } else if (!MeshTopology.isFiniteValue(angles[1]) && MeshTopology.isFiniteValue(angles[0])) {
         setAngle(1, getStartAngle()+computeSweepAngle());
      }
      if (majorAxis == null || minorAxis == null)  ensureAxes();
   }

   /**
    * Samples points at offsets 0, ni/3 and 2ni/3 (e.g. 0, 3 and 6 for 9 indices) so they are
    * spread around the arc. The owner's shared control-point slots are overwritten.
    */
   PAN_CtlPoint computeNormal(PAN_CtlPoint out) {
      int ni = getIndexCount();
      if (ni < 3) { Messages.debugMsg("Failed to compute arc normal: Don't have enought points"); return null; }
      GeomEntity owner = owner3.getGeometry();
      // Compute the normal using points that are far apart
      PAN_CtlPoint p0 = MeshTopology.getControlPoints(owner3)[0] = owner.getPoint(getIndex(0), MeshTopology.getControlPoints(owner3)[0]);
      PAN_CtlPoint p1 = MeshTopology.getControlPoints(owner3)[1] = owner.getPoint(getIndex(ni/3), MeshTopology.getControlPoints(owner3)[1]);
      PAN_CtlPoint p2 = MeshTopology.getControlPoints(owner3)[2] = owner.getPoint(getIndex(2*ni/3), MeshTopology.getControlPoints(owner3)[2]).offset(p1);
      return p1.offset(p0).cross(p2, out).normalize();
   }

   /**
    * Fills only the missing axes and returns true only when both end up set. Without a normal, one
    * is computed from the indices.
    */
   boolean computeAxesFrom(PAN_CtlPoint nml) {
      // Fill in whichever axes are unset
      if (majorAxis == null || minorAxis == null)  {
         //There must be a normal
         if (nml == null) {
            if ((nml = MeshTopology.getControlPoints(owner3)[2] = computeNormal(MeshTopology.getControlPoints(owner3)[2])) == null) {Messages.debugMsg("Failed to compute arc axes: Normal is not valid"); return (majorAxis != null && minorAxis != null);}
         }
         // Prerequisite Parameterization that must be known: either a ratio or a radius
         double r = getRatio();
         if (majorAxis == null) {
            if (minorAxis != null) {
               if (MeshTopology.isFiniteValue(radius) && radius >= 0)  majorAxis =
               minorAxis.cross(nml).normalize().scale(radius);
               else if (MeshTopology.isFiniteValue(r) && r > 0)  majorAxis =
               minorAxis.cross(nml).scale(1.0 / r);
               else { Messages.debugMsg("Failed to compute arc major axis: Neither radius, nor ratio are valid"); }
            } else if (center == null) { Messages.debugMsg("Failed to compute arc major axis: Center is not valid");  }
            else if (angles == null || !MeshTopology.isFiniteValue(angles[0])) { Messages.debugMsg("Failed to compute arc major axis: Start angle is not valid"); }
            else if (!MeshTopology.isFiniteValue(radius) || radius < 0) {  Messages.debugMsg("Failed to compute arc major axis: Radius is not valid"); }
            else {
               double s = getStartAngle();
               PAN_CtlPoint c = getCenterPoint();
               // Unit vector from the center to the first indexed point, the direction at the
               // start angle.
               PAN_CtlPoint p0 = owner3.getGeometry().getPoint(getIndex(0), null).offset(c).normalize();
               PAN_CtlPoint p1 = MeshTopology.getControlPoints(owner3)[1] = nml.cross(p0, MeshTopology.getControlPoints(owner3)[1]);
               // Rotates back by the start angle: major = radius * (cos s * p0 - sin s * (n ×
               // p0)). With s = 0 this is radius * p0.
               majorAxis = p0.scale(Math.cos(s)).offset(p1.scale(-Math.sin(s))).scale(radius);
            }
         }

         if (minorAxis == null) {
            if (majorAxis == null) { Messages.debugMsg("Failed to compute arc minor axis: Major axis is not valid"); }
            else if (MeshTopology.isFiniteValue(r) && r > 0) {
               // The minor axis is the normal crossed with the major axis, scaled by the ratio.
               minorAxis = nml.cross(majorAxis).scale(r);
            } else { Messages.debugMsg("Failed to compute arc minor axis: Ratio is not valid"); }
         }
      }
      return (majorAxis != null && minorAxis != null);
   }

   boolean ensureAxes() {return computeAxesFrom(null);}

   /**
    * Returns 0 when there are fewer than 3 indices or no center.
    */
   double computeSweepAngle() {
      double s = 0.0;
      int ni = getIndexCount();
      GeomEntity owner = owner3.getGeometry();
      PAN_CtlPoint c = getCenterPoint();
      // Unit vectors from the arc center to the first, last and middle points
      if (ni < 3) {
         Messages.debugMsg("Failed to compute arc sweep angle: Don't have enought points");
      } else if (c == null) {
         Messages.debugMsg("Failed to compute arc sweep angle: Arc center is not valid");
      } else {
         PAN_CtlPoint p0 = MeshTopology.getControlPoints(owner3)[0] = owner.getPoint(getIndex(0), MeshTopology.getControlPoints(owner3)[0]).offset(c).normalize();
         PAN_CtlPoint p1 = MeshTopology.getControlPoints(owner3)[1] = owner.getPoint(getIndex(ni-1), MeshTopology.getControlPoints(owner3)[1]).offset(c).normalize();
         PAN_CtlPoint mid = MeshTopology.getControlPoints(owner3)[2] = owner.getPoint(getIndex(ni/2), MeshTopology.getControlPoints(owner3)[2]).offset(c).normalize();
         // Angle between the first and last vectors, with the cosine clamped to [-1, 1]
         double c1 = p0.dot(p1);
         // Rounding can push the dot product slightly outside [-1, 1], where acos returns NaN.
         s = Math.acos((c1 > 1.0 ? 1.0 : (c1 < -1.0 ? -1.0 : c1)));
         // The middle point decides whether the sweep is the reflex angle
         if (p0.offset(mid).dot(p1.offset(mid)) > 0.0)  s = 2.0*Math.PI-s;
      }
      return s;
   }

   /**
    * Computes the point on the arc at the given angle past the start angle.
    *
    * @param out if not null data is stored here
    * @param t angle from the start angle
    * @return null if center or normal is not specified
    */
   public PAN_CtlPoint pointAtAngle(PAN_CtlPoint out, double t) {
      // Reads the center and normal fields directly, so values that are only derived lazily do not
      // count.
      if (center != null && normal != null) {
         if (out == null) out = new PAN_CtlPoint(center);
         else out.setPoint(center);
         // Offset the center along the unit axes, scaled by the radius
         PAN_CtlPoint major = getMajorAxis(MeshTopology.getControlPoints(owner3)[0]).normalize();
         PAN_CtlPoint minor = getMinorAxis(MeshTopology.getControlPoints(owner3)[1]).normalize();
         double angle = getStartAngle() + t;
         double cos = Math.cos(angle);
         double sin = Math.sin(angle);
         // The axes are reduced to unit length. The radius sets the major extent, and the ratio
         // scales the minor one.
         out.x += radius * (major.x * cos + getRatio() * minor.x * sin);
         out.y += radius * (major.y * cos + getRatio() * minor.y * sin);
         out.z += radius * (major.z * cos + getRatio() * minor.z * sin);
         return out;
      }
      return null;
   }
   /**
    * Computes the point on the arc corresponding to a parametric index.
    *
    * @param index index of point
    * @param out if not null data is stored here
    * @return null if center or normal is not specified
    */
   public PAN_CtlPoint pointAt(int index, PAN_CtlPoint out) {
      // Indices are 1-based, so index 1 is the start angle itself.
      return pointAtAngle(out, (index-1)*defaultStep());
   }
   private double defaultStep() {
      // π/18 is a 10 degree step.
      double s = Math.PI/18;
      if (Math.abs(getStartAngle()-getEndAngle()) < 0) {
         s = Math.abs(getStartAngle()-getEndAngle())/8.0;
      }
      return s;
   }
   void setIndices(int[] values) {
      super.setIndices(values);
      if (values == null) {
         fillIndices();
      }
   }
   /**
    * The first element is at offset 0.
    */
   boolean isFirst(int offset) { return offset == 0; }
   private void fillIndices() {
      // Runs only while no indices are stored and a normal is known. The non-null setIndices call
      // below cannot re-enter here.
      if (!(getIndexCount() > 0) && normal != null) {
         int id = getId();
         double nml = defaultStep();
         // Steps across the sweep, plus one so both ends are included. For example, a sweep of π/2
         // is about nine steps and gives about ten indices.
         int nie = 1+(int)(Math.abs(getStartAngle()-getEndAngle())/nml);
         int [] pi = new int[nie];
         for (int k = 0; k < nie; ++k) {
            // The arc id is stored with a 1-based parametric index, which pointAt maps back to an
            // angle.
            pi[k] = MeshTopology.encodeIndex(id, k+1);
         }
         setIndices(pi);
      }
   }
}
