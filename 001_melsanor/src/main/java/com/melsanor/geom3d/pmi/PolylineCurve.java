/*
 * Represents a straight-segment curve by an array of vertices, of which only the first pointCount
 * are used. read fills the vertices and the closed flag, and length, midpoint and tangents are
 * derived from them on demand. Midpoint and tangent queries share two helpers. findSegment locates
 * the segment that holds a point, and arcLength measures along the polyline between two points
 * through the vertices in between.
 */
package com.melsanor.geom3d.pmi;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.io.ConvertedInputStream;

import java.io.IOException;

public class PolylineCurve extends Primitive {
   /**
    * May be longer than pointCount after a later read of fewer vertices; slots past pointCount are
    * ignored.
    */
   private PAN_CtlPoint[] points;
   private int pointCount;
   private boolean closed;

   public PolylineCurve() {
      this.points = null;
      this.pointCount = 0;
      this.closed = false;
   }

   public PolylineCurve(PolylineCurve other) {
      super(other);
      this.points = null;
      this.pointCount = 0;
      this.closed = false;
      // The copy's array is sized to the other curve's count exactly, with no spare slots.
      this.points = new PAN_CtlPoint[other.getPointCount()];
      System.arraycopy(other.getPoints(), 0, this.points, 0, other.getPointCount());
      this.pointCount = other.getPointCount();
      this.closed = other.closed;
   }

   public Primitive copy() {
      return new PolylineCurve(this);
   }

   public int getPointCount() {
      return this.pointCount;
   }

   public int getDimension() {
      return 1;
   }

   public int[] getParameterIndices() {
      int[] indices = new int[]{0};
      return indices;
   }

   public PAN_CtlPoint[] getPoints() {
      return this.points;
   }

   public PAN_CtlPoint getStartPoint(PAN_CtlPoint result) {
      result.setPoint(this.points[0]);
      return result;
   }

   public PAN_CtlPoint getEndPoint(PAN_CtlPoint result) {
      result.setPoint(this.points[this.pointCount - 1]);
      return result;
   }

   private boolean isClosed() {
      return this.points[0].equals(this.points[this.pointCount - 1]);
   }

   /**
    * Works over the first pointCount entries only, so spare slots left after a shorter re-read
    * take no part.
    */
   public PAN_CtlPoint getMidPoint(PAN_CtlPoint result) {
      int low = 0;
      int high = this.pointCount - 1;
      // With exactly two vertices the midpoint is their average, p0 + (p1 - p0) * 0.5.
      if (low == high - 1) {
         result.setPoint(this.points[high]);
         result.offset(this.points[low]);
         result.scale(0.5D);
         result.translate(this.points[low]);
         return result;
      } else {
         // halfLength is half the arc length from the first to the last vertex, and the search
         // accepts a vertex within 1/500 of it. Example: vertices at x = 0, 1, 2, 4 give
         // halfLength 2. Mid 1 has length 1, so low becomes 1; then mid 2 has length 2 and that
         // vertex is returned.
         double halfLength = arcLength(this.points[low], this.points[high]) / 2.0D;
         double tolerance = halfLength / 500.0D;

         // binary search for the vertex lying halfway along the polyline
         while(low < high - 1) {
            int mid = (low + high) / 2;
            double length = arcLength(this.points[0], this.points[mid]);
            if (length - halfLength > tolerance) {
               high = mid;
            } else {
               if (!(halfLength - length > tolerance)) {
                  result.setPoint(this.points[mid]);
                  return result;
               }

               low = mid;
            }
         }

         // No vertex matched, so the result is interpolated inside the segment from low to high.
         // Example: vertices at x = 0, 3, 4 give halfLength 2. Mid 1 has length 3, so high becomes
         // 1; then the fraction is (2 - 0) / 3 and the result is x = 2.
         double segmentLength = arcLength(this.points[low], this.points[high]);
         // Length along the polyline from the first vertex to the low vertex.
         double startDistance = arcLength(this.points[0], this.points[low]);
         double fraction;
         // A near-zero segment gives fraction 0, avoiding a division by zero.
         if (segmentLength > 1.0E-12D) {
            fraction = (halfLength - startDistance) / segmentLength;
         } else {
            fraction = 0.0D;
         }

         // A fraction outside 0..1 yields the origin rather than a point off the segment.
         if (fraction < 0.0D || fraction > 1.0D) {
            result.setPoint(0.0D, 0.0D, 0.0D);
            return result;
         } else {
            result.setPoint(this.points[high]);
            result.offset(this.points[low]);
            result.scale(fraction);
            result.translate(this.points[low]);
            return result;
         }
      }
   }

   /**
    * Returns 0 if either point lies on no segment. Within one segment it is the straight distance.
    * Otherwise it runs from 'from' to the end of its segment, along each whole segment up to the
    * one holding 'to', and then on to 'to'.
    */
   private double arcLength(PAN_CtlPoint from, PAN_CtlPoint to) {
      int fromSegment = this.findSegment(from);
      int toSegment = this.findSegment(to);
      if (fromSegment >= 0 && toSegment >= 0) {
         PAN_CtlPoint delta;
         if (fromSegment == toSegment) {
            delta = new PAN_CtlPoint(to);
            delta.offset(from);
            return delta.norm();
         } else {
            delta = new PAN_CtlPoint();
            delta.setPoint(this.points[fromSegment + 1]);
            delta.offset(from);
            double total = delta.norm();
            PAN_CtlPoint previous = new PAN_CtlPoint(this.points[fromSegment + 1]);
            PAN_CtlPoint current = new PAN_CtlPoint(this.points[fromSegment + 1]);

            for(int index = fromSegment + 2; index <= toSegment; ++index) {
               previous = current;
               current = this.points[index];
               delta.setPoint(current);
               delta.offset(previous);
               total += delta.norm();
            }

            delta.setPoint(to);
            delta.offset(current);
            total += delta.norm();
            return total;
         }
      } else {
         return 0.0D;
      }
   }

   /**
    * Returns the index i of the segment from vertex i to i+1 that holds the point. The first
    * vertex maps to 0, any later vertex maps to the segment ending at it, and an interior point
    * maps to the segment it lies between; otherwise the result is -1.
    */
   private int findSegment(PAN_CtlPoint point) {
      if (point.equals(this.points[0])) {
         return 0;
      } else {
         PAN_CtlPoint direction = new PAN_CtlPoint();
         PAN_CtlPoint fromStart = new PAN_CtlPoint();
         PAN_CtlPoint fromEnd = new PAN_CtlPoint();

         for(int index = 0; index < this.pointCount - 1; ++index) {
            if (point.equals(this.points[index + 1])) {
               return index;
            }

            direction.setPoint(this.points[index + 1]);
            direction.offset(this.points[index]);
            fromStart.setPoint(point);
            fromStart.offset(this.points[index]);
            fromEnd.setPoint(point);
            fromEnd.offset(this.points[index + 1]);
            // All three vectors are normalised first, so the dot products below are cosines
            // compared with 1 and -1 within 1e-4.
            direction.normalize();
            fromStart.normalize();
            fromEnd.normalize();
            // the point lies on the segment when it is in line with both ends
            if (Math.abs(direction.dot(fromStart) - 1.0D) < 1.0E-4D && Math.abs(direction.dot(fromEnd) + 1.0D) < 1.0E-4D) {
               return index;
            }
         }

         return -1;
      }
   }

   public PAN_CtlPoint getStartTangent(PAN_CtlPoint result) {
      return this.computeTangent(this.getStartPoint(new PAN_CtlPoint()), result);
   }

   public PAN_CtlPoint getEndTangent(PAN_CtlPoint result) {
      return this.computeTangent(this.getEndPoint(new PAN_CtlPoint()), result);
   }

   public PAN_CtlPoint getMidTangent(PAN_CtlPoint result) {
      return this.computeTangent(this.getMidPoint(new PAN_CtlPoint()), result);
   }

   /**
    * Takes the unit direction of the segment holding the point. At an interior vertex it adds the
    * next segment's unit direction and renormalises, giving the bisecting direction. The first
    * vertex therefore gets the first segment's direction and the last vertex the last segment's.
    */
   private PAN_CtlPoint computeTangent(PAN_CtlPoint point, PAN_CtlPoint result) {
      int segment = this.findSegment(point);
      result.setPoint(this.points[segment + 1]);
      result.offset(this.points[segment]);
      result.normalize();
      if (segment < this.pointCount - 2 && point.equals(this.points[segment + 1])) {
         PAN_CtlPoint nextDirection = new PAN_CtlPoint(this.points[segment + 2]);
         nextDirection.offset(this.points[segment + 1]);
         nextDirection.normalize();
         result.translate(nextDirection);
         result.normalize();
      }

      return result;
   }

   public boolean read(ConvertedInputStream stream) throws IOException {
      if (!super.read(stream)) {
         return false;
      } else {
         int count = stream.readInt();
         // A negative count fails before any vertex is read.
         if (count < 0) {
            return false;
         }

         int index;
         // An existing array is reused. A new one starts at most 64 long and then doubles as
         // vertices arrive, capped at count, so a large count allocates nothing before the data is
         // there.
         if (this.points == null) {
            this.points = new PAN_CtlPoint[Math.min(count, 64)];
         }

         for(index = 0; index < count; ++index) {
            if (index == this.points.length) {
               PAN_CtlPoint[] grown = new PAN_CtlPoint[(int)Math.min((long)count, Math.max(2L * this.points.length, 64L))];
               System.arraycopy(this.points, 0, grown, 0, this.points.length);
               this.points = grown;
            }

            this.points[index] = stream.readPoint(this.points[index]);
         }

         // Set only after every vertex is read, so an IOException partway through leaves the
         // previous count.
         this.pointCount = count;

         // The closed flag follows the vertices in the stream and is what isPeriodic reports.
         this.closed = stream.readBoolean();
         return true;
      }
   }

   /**
    * Sum of straight distances between consecutive vertices; 0 for fewer than two vertices.
    */
   public double getLength() {
      double total = 0.0D;

      for(int index = 1; index < this.pointCount; ++index) {
         total += this.points[index - 1].distanceFrom(this.points[index]);
      }

      return total;
   }

   public boolean isPeriodic() {
      return this.closed;
   }

   public void accept(PrimitiveVisitor visitor) {
      visitor.visit(this);
   }

   public boolean isCurved() {
      return false;
   }

   public int getType() {
      return 4;
   }
}
