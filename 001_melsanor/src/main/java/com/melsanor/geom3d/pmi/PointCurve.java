/*
 * A primitive with no geometry of its own: it carries a single mode integer and reports no points,
 * no parameters, zero length and dimension 0, and it dispatches to the visitor's point-curve case.
 */
package com.melsanor.geom3d.pmi;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.io.ConvertedInputStream;

import java.io.IOException;

public class PointCurve extends Primitive {
   public static final int MODE_NONE = 0;
   public static final int MODE_SINGLE = 1;
   public static final int MODE_DOUBLE = 2;
   public static final int MODE_TRIPLE = 3;
   /**
    * Holds whatever integer the stream supplied; read does not check it against the MODE
    * constants.
    */
   private int mode;

   public PointCurve() {
      this.mode = 0;
      this.mode = 0;
   }

   public PointCurve(PointCurve other) {
      super(other);
      this.mode = 0;
      this.mode = other.mode;
   }

   public Primitive copy() {
      return new PointCurve(this);
   }

   /**
    * Returns false without touching mode when the base fields fail to read.
    */
   public boolean read(ConvertedInputStream stream) throws IOException {
      if (!super.read(stream)) {
         return false;
      } else {
         this.mode = stream.readInt();
         return true;
      }
   }

   public int getDimension() {
      return 0;
   }

   public int getPointCount() {
      return 0;
   }

   public int getType() {
      return 11;
   }

   public PAN_CtlPoint[] getPoints() {
      return new PAN_CtlPoint[0];
   }

   public int[] getParameterIndices() {
      return new int[0];
   }

   public double getLength() {
      return 0.0D;
   }

   public void accept(PrimitiveVisitor visitor) {
      visitor.visit(this);
   }

   public boolean isCurved() {
      return false;
   }

   public int getMode() {
      return this.mode;
   }
}
