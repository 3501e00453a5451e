/*
 * Represents a NURBS curve read from a stream, together with a tessellated polygon of it over a
 * parameter range. read parses the curve, checks the range against the knots and builds the
 * polygon, whose points serve as this primitive's points. Length, midpoint and the three tangents
 * are computed together on first request by computeCache, which then drops the curve. The computed
 * flag guards this and is false only between a successful read and that first request.
 */
package com.melsanor.geom3d.pmi;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.geom3d.nurbs.NurbsCache;
import com.melsanor.geom3d.nurbs.NurbsCurve;
import com.melsanor.geom3d.nurbs.NurbsUtil;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.util.Messages;

import java.io.IOException;
import java.util.Arrays;

public class SplineCurve extends Primitive {
   /**
    * Highest bit of the flags word; when set, one weight per control point follows the points.
    */
   private static final int SIGN_BIT_FLAG = -2147483648;
   private static final double TOLERANCE = 1.0E-4D;
   /**
    * isCurved reports true only for polygons with more than this many points.
    */
   private static final int MAX_POLY_POINTS = 20;
   private final PAN_CtlPolygon polygon;
   private final PAN_CtlPoint lengthPoint;
   private final PAN_CtlPoint startParamPoint;
   private final PAN_CtlPoint midParamPoint;
   private final PAN_CtlPoint endParamPoint;
   private double length;
   private double startParam;
   private double endParam;
   /**
    * True when nothing is pending. The constructors set it, and read sets it before building, so a
    * failed read never triggers computeCache.
    */
   private boolean computed;
   private NurbsCurve nurbsCurve;

   public SplineCurve() {
      this.polygon = new PAN_CtlPolygon(0);
      this.lengthPoint = new PAN_CtlPoint();
      this.startParamPoint = new PAN_CtlPoint();
      this.midParamPoint = new PAN_CtlPoint();
      this.endParamPoint = new PAN_CtlPoint();
      this.length = 0.0D;
      this.startParam = -1.0D;
      this.endParam = -1.0D;
      this.computed = true;
      this.nurbsCurve = null;
   }

   public SplineCurve(SplineCurve other) {
      super(other);
      this.polygon = new PAN_CtlPolygon(0);
      this.lengthPoint = new PAN_CtlPoint();
      this.startParamPoint = new PAN_CtlPoint();
      this.midParamPoint = new PAN_CtlPoint();
      this.endParamPoint = new PAN_CtlPoint();
      this.length = 0.0D;
      this.startParam = -1.0D;
      this.endParam = -1.0D;
      this.computed = true;
      this.nurbsCurve = null;
      this.polygon.setPolygon(other.polygon);
      this.length = other.length;
      this.lengthPoint.setPoint(other.lengthPoint);
      this.startParamPoint.setPoint(other.startParamPoint);
      this.midParamPoint.setPoint(other.midParamPoint);
      this.endParamPoint.setPoint(other.endParamPoint);
      this.startParam = other.startParam;
      this.endParam = other.endParam;
      // The curve object is shared with the source rather than duplicated; computeCache on either
      // instance clears only its own reference.
      this.nurbsCurve = other.nurbsCurve;
      this.computed = other.computed;
   }

   public Primitive copy() {
      return new SplineCurve(this);
   }

   public int getPointCount() {
      return this.polygon.npoints;
   }

   public int getDimension() {
      return 1;
   }

   public int[] getParameterIndices() {
      int[] indices = new int[]{0};
      return indices;
   }

   public PAN_CtlPoint[] getPoints() {
      return this.polygon.points;
   }

   public PAN_CtlPoint getStartPoint(PAN_CtlPoint result) {
      result.setPoint(this.polygon.points[0]);
      return result;
   }

   public PAN_CtlPoint getEndPoint(PAN_CtlPoint result) {
      result.setPoint(this.polygon.points[this.polygon.npoints - 1]);
      return result;
   }

   public PAN_CtlPoint getMidPoint(PAN_CtlPoint result) {
      if (!this.computed) {
         this.computeCache();
      }

      result.setPoint(this.lengthPoint);
      return result;
   }

   public PAN_CtlPoint getStartTangent(PAN_CtlPoint result) {
      if (!this.computed) {
         this.computeCache();
      }

      result.setPoint(this.startParamPoint);
      return result;
   }

   public PAN_CtlPoint getEndTangent(PAN_CtlPoint result) {
      if (!this.computed) {
         this.computeCache();
      }

      result.setPoint(this.endParamPoint);
      return result;
   }

   public PAN_CtlPoint getMidTangent(PAN_CtlPoint result) {
      if (!this.computed) {
         this.computeCache();
      }

      result.setPoint(this.midParamPoint);
      return result;
   }

   private boolean isClosed() {
      return this.polygon.points[0].equals(this.polygon.points[this.polygon.npoints - 1]);
   }

   public boolean read(ConvertedInputStream stream) throws IOException {
      super.read(stream);
      int flags = stream.readInt();
      boolean hasWeights = (flags & -2147483648) != 0;
      byte order = stream.readByte();
      int count = stream.readInt();
      // Negative counts are rejected before any array is allocated.
      if (count < 0) {
         Messages.error("Invalid spline!");
         return false;
      }

      // The stream order is points, then the optional weights, then the knot count and the knots.
      PAN_CtlPoint[] controlPoints = readPoints(stream, count);

      double[] weights = null;
      if (hasWeights) {
         weights = readDoubles(stream, count);
      }

      int knotCount = stream.readInt();
      if (knotCount < 0) {
         Messages.error("Invalid spline!");
         return false;
      }

      double[] knots = readDoubles(stream, knotCount);

      // The polygon is emptied and computed is set before the curve is built, so each early return
      // leaves an empty polygon and no pending computation.
      this.polygon.npoints = 0;
      this.computed = true;

      try {
         // An IllegalArgumentException from the curve constructor is reported and the read fails.
         this.nurbsCurve = new NurbsCurve(controlPoints, knots, weights);
      } catch (IllegalArgumentException e) {
         Messages.error("Invalid spline! ", e);
         return false;
      }

      this.startParam = stream.readDouble();
      this.endParam = stream.readDouble();
      // both parameters must lie inside the valid knot interval
      if (order >= 1 && order <= knots.length && !(this.startParam < knots[order - 1]) && !(this.startParam > knots[knots.length - order]) && !(this.endParam < knots[order - 1]) && !(this.endParam > knots[knots.length - order])) {
         NurbsCache cache = new NurbsCache();
         // The polygon is built over the parameter range with tolerance 1e-4; only then is
         // computed cleared, so the cached values are derived on demand.
         NurbsUtil.buildPolygon(this.nurbsCurve, this.polygon, this.startParam, this.endParam, 1, 1.0E-4D, cache);
         this.computed = false;
         return true;
      } else {
         Messages.error("Invalid spline!");
         return false;
      }
   }

   /**
    * Starts with at most 64 slots and doubles, capped at count, so the array grows only as values
    * are actually read; count 0 yields an empty array.
    */
   private static PAN_CtlPoint[] readPoints(ConvertedInputStream stream, int count) throws IOException {
      PAN_CtlPoint[] values = new PAN_CtlPoint[Math.min(count, 64)];
      for(int i = 0; i < count; ++i) {
         if (i == values.length) {
            values = Arrays.copyOf(values, (int)Math.min((long)count, 2L * values.length));
         }
         values[i] = stream.readPoint();
      }
      return values;
   }

   /**
    * Same growth rule as readPoints, applied to doubles.
    */
   private static double[] readDoubles(ConvertedInputStream stream, int count) throws IOException {
      double[] values = new double[Math.min(count, 64)];
      for(int i = 0; i < count; ++i) {
         if (i == values.length) {
            values = Arrays.copyOf(values, (int)Math.min((long)count, 2L * values.length));
         }
         values[i] = stream.readDouble();
      }
      return values;
   }

   public double getLength() {
      if (!this.computed) {
         this.computeCache();
      }

      return this.length;
   }

   public void accept(PrimitiveVisitor visitor) {
      visitor.visit(this);
   }

   public boolean isCurved() {
      if (this.polygon != null) {
         return this.polygon.npoints > 20;
      } else {
         return false;
      }
   }

   // evaluates length, midpoint and tangents once, then releases the curve
   private void computeCache() {
      // computed is set before evaluation, so if evaluation throws, later getters do not try again
      // with the curve.
      this.computed = true;
      NurbsCache cache = new NurbsCache();
      this.length = this.nurbsCurve.computeLength(cache);
      // paramOf writes into lengthPoint, which getMidPoint returns, and yields the parameter used
      // for the mid tangent.
      double midParam = this.nurbsCurve.paramOf(this.lengthPoint, cache, this.length);
      PAN_CtlPoint position = new PAN_CtlPoint();
      // evaluate writes the position into a scratch point and its second output into the tangent
      // fields that the getters return.
      this.nurbsCurve.evaluate(this.startParam, position, this.startParamPoint, cache);
      this.nurbsCurve.evaluate(midParam, position, this.midParamPoint, cache);
      this.nurbsCurve.evaluate(this.endParam, position, this.endParamPoint, cache);
      this.nurbsCurve = null;
   }

   public int getType() {
      return 3;
   }
}
