/*
 * A mesh element whose indices are points in the owner topology's geometry. Length, midpoint and
 * tangents are all found by walking consecutive points. The midpoint-style walks skip any index
 * greater than the geometry's count. Flag bits choose whether it is open or carries a curve.
 */
package com.melsanor.geom3d.mesh;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.geom3d.GeomEntity;
import com.melsanor.io.ConvertedInputStream;

import java.io.IOException;
import java.io.Serializable;

/**
 * This class represents a polyline in a mesh.
 */
class MeshPolyline extends MeshElement  implements Serializable
{
   /**
    * The topology whose getGeometry() supplies the point coordinates for every measurement below.
    */
   private final MeshTopology owner2;

   MeshPolyline(MeshTopology owner, int d0) { super(owner, d0); owner2 = owner; }
   MeshPolyline(MeshTopology owner, int d0, int [] d1) { super(owner, d0, d1); owner2 = owner; }
   MeshPolyline(MeshTopology owner, int d0, short s) {
      super(owner, d0, s); owner2 = owner;
   }
   MeshPolyline(MeshTopology owner, int d0, int [] d1, short s) {
      super(owner, d0, d1, s); owner2 = owner;
   }

   int getOrder() { return 0; }
   /**
    * A two-index array whose ends are equal, such as {5,5}, is stored as {5}, so it becomes a
    * single-point element.
    */
   void setIndices(int[] values) {
      if (values != null && values.length == 2 && values[0] == values[1])
         super.setIndices(new int[] { values[0] });
      else super.setIndices(values);
   }

   /**
    * The element is open unless flag bit 0x1000 is set.
    */
   boolean isOpen() { return (getFlags() & 0x1000) == 0; }

   boolean hasCurve() {
      return (getFlags() & 0x2800) != 0;
   }
   boolean isCurveOnly() {
      // This is true only when bit 0x2000 is set and bit 0x800 is clear. For example, flags 0x2000
      // gives true, while 0x2800 gives hasCurve but not curve-only.
      return (getFlags() & 0x2800) ==
           8192;
   }

   /** Computes the point halfway between the endpoints, as measured along
    the polyline */
   PAN_CtlPoint midpoint(PAN_CtlPoint out) {
      PAN_CtlPoint pP1 = null, pP0 = null;
      GeomEntity owner = owner2.getGeometry();
      int g =  owner.getCount();
      // Get the actual half of the total length, then add up sides
      double s = 0.0,t2 = 0.0,half = 0.5*getLength();
      // The loop stops as soon as the running length s reaches half of the total. At that point
      // pP0 is the segment's end, pP1 is its start and t2 is its length.
      for (int k = 0; s < half && k < getIndexCount(); ++k) {
         if (pP0 == null) {
            int p0 = getIndex(k);
            if (p0 > g) continue;
            pP0 = owner.getPoint(p0,null);
            pP1 = new PAN_CtlPoint(pP0);
         } else {
            int p1 = getIndex(k);
            if (p1 > g) continue;
            // The previous point is copied into pP1 before the next point is loaded into pP0, so
            // the pair always spans the current segment.
            pP1.setPoint(pP0); owner.getPoint(p1,pP0);
            t2 = pP1.offset(pP0).norm();
            s += t2;
         }
      }
      // (s-half)/t2 is the part of the last segment past the halfway mark. With segments of 3 and
      // 5, half is 4 and s ends at 8, so the factor is 4/5 = 0.8. If no index is in range, out is
      // returned unchanged.
      if (pP0 != null) {
         // Linearly interpolate between endpoints of side in which the halfway
         // point falls
         PAN_CtlPoint pTemp = pP0.add(pP1, (s-half)/t2);
         if (out == null) out = new PAN_CtlPoint(pTemp);
         else out.setPoint(pTemp);
      }
      return out;
   }

   /** Computes the length of the polyline */
   double getLength()
   {
      PAN_CtlPoint  pP1 = null, pP0 = null;
      GeomEntity owner = owner2.getGeometry();
      int g =  owner.getCount();
      double s = 0.0;
      // This adds up the distances between consecutive in-range points. For (0,0,0), (3,0,0),
      // (3,4,0) it gives 3+4 = 7, and it gives 0 when there are no indices.
      for (int k = 0; k < getIndexCount(); ++k) {
         if (pP0 == null) {
            int p0 = getIndex(k);
            if (p0 > g) continue;
            pP0 = owner.getPoint(p0,null);
            pP1 = new PAN_CtlPoint(pP0);
         } else {
            int p1 = getIndex(k);
            if (p1 > g) continue;
            pP1.setPoint(pP0);
            s += pP1.offset(owner.getPoint(p1,pP0)).norm();
         }
      }
      return s;
   }

   /** Computes a tangent vector at the initial endpoint */
   PAN_CtlPoint getStartTangent(PAN_CtlPoint out) {
      PAN_CtlPoint pP0 = null, pP1 = null;
      GeomEntity owner = owner2.getGeometry();
      // This needs at least two indices. It gives the unit vector from the first point toward the
      // second.
      PAN_CtlPoint p0 = owner.getPoint(getIndex(0),pP0);
      PAN_CtlPoint p1 = owner.getPoint(getIndex(1),pP1);
      return new PAN_CtlPoint(p1.offset(p0).normalize());
   }

   /** Computes a backwards tangent at the curve midpoint */
   PAN_CtlPoint getReverseTangent(PAN_CtlPoint out) {
      PAN_CtlPoint pP1 = null, pP0 = null;
      GeomEntity owner = owner2.getGeometry();
      int g =  owner.getCount();
      double s = 0.0,t2=0,t1;
      double half = 0.5*getLength();
      // This is the same half-length walk as midpoint. It needs at least one in-range index,
      // otherwise pP1 stays null.
      for (int k = 0; s < half && k < getIndexCount(); ++k) {
         if (pP0 == null) {
            int p0 = getIndex(k);
            if (p0 > g) continue;
            pP0 = owner.getPoint(p0,null);
            pP1 = new PAN_CtlPoint(pP0);
         } else {
            int p1 = getIndex(k);
            if (p1 > g) continue;
            pP1.setPoint(pP0);
            t1 = pP1.offset(owner.getPoint(p1,pP0)).norm(); s += t1;
         }
      }
      return new PAN_CtlPoint(pP1.scale(-1).normalize());
   }

   /** Computes a tangent vector at the terminal endpoint */
   PAN_CtlPoint getEndTangent(PAN_CtlPoint out) {
      PAN_CtlPoint pP0 = null, pP1 = null;
      GeomEntity owner = owner2.getGeometry();
      // This needs at least two indices. It uses the last pair, pointing from the next-to-last
      // point to the last.
      int p = getIndexCount() - 2;
      PAN_CtlPoint p0 = owner.getPoint(getIndex(p),pP0);
      PAN_CtlPoint p1 = owner.getPoint(getIndex(p+1),pP1);
      return new PAN_CtlPoint(p1.offset(p0).normalize());
   }

   void read(ConvertedInputStream stream, byte memberFlags) throws IOException {
      // Reads the key, the secondary id and, unless bit 0 of memberFlags is set, the indices;
      // MeshArc reads further fields after this.
      super.read(stream, memberFlags);
   }
}
