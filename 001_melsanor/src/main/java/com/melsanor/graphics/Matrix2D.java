/*
 * Holds a 2x2 linear matrix of four doubles and applies it to points as column vectors, with no
 * translation part. All writes pass through the synchronized setElements, so each update replaces
 * the four elements together under the object's monitor; the getters, toArray and transform read
 * the fields without locking. The concatenate overloads multiply the argument on the left, so
 * scaleXY, scaleUniform, scaleBy and rotate add a step that runs after the existing mapping.
 * invertInto fills another matrix with the inverse, or with the identity when the determinant's
 * reciprocal is NaN or infinite.
 */
package com.melsanor.graphics;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.Transform;

import java.io.Serializable;

/**
 * A 2x2 matrix transform.
 */
public class Matrix2D implements Transform,Serializable {
   /**
    * Small value used for floating point testing. Values
    * less than this are treated as zero.
    */
   protected static final double EPSILON = 1.e-12;

   // Private lock object made available to subclasses.
   private final Object lock = new Object();
   /**
    * Identity by default; every constructor then overwrites these through setElements.
    */
   private double m00 = 1.0, m01 = 0.0;
   private double m10 = 0.0, m11 = 1.0;

   /**
    * Returns the separate lock object, which is not the monitor that setElements synchronizes on.
    */
   protected final Object getLock() {
      return lock;
   }

   /**
    * Constructor
    * Default creates unit diagonal matrix
    */
   public Matrix2D() {
      setIdentity();
   }

   /**
    * Constructor
    * Creates a matrix from the given elements
    */
   public Matrix2D(double mm00,double mm01,double mm10,double mm11) {
      setElements(mm00, mm01, mm10, mm11);
   }

/**
 * Constructor
 * Default copy constructor
 */
   public Matrix2D(Matrix2D mat) {
      copyFrom(mat);
   }

   /**
    * Constructor
    */
   public Matrix2D(double ctm[][]) {
      setMatrix(ctm);
   }

   public void setMatrix(double ctm[][]) {
      setElements(ctm[0][0],ctm[0][1],ctm[1][0],ctm[1][1]);
   }

   public void copyFrom(Matrix2D mat) {
      setElements(mat.m00, mat.m01, mat.m10, mat.m11);
   }

   /**
    * Every constructor, setMatrix, copyFrom, setIdentity and concatenate write through here.
    */
   synchronized public void setElements(double mm00,double mm01,double mm10,double mm11) {
      m00 = mm00;  m01 = mm01;
      m10 = mm10;  m11 = mm11;
   }

   public final double[][] toArray() {
      return new double[][] {{m00, m01}, {m10, m11}};
   }

   public final boolean isSingular() {
      // A zero determinant gives an infinite reciprocal, so the method returns false for it.
      // Otherwise it returns true when both off-diagonal or both diagonal elements, scaled by
      // 1/|det|, are below EPSILON. Example: a 90-degree rotation has m00 = m11 = 0 and det = 1,
      // so it returns true; a 45-degree one has all four near 0.707 and returns false.
      double detInv = Math.abs(1.0 / (m00 * m11 - m10 * m01));
      if (Double.isNaN(detInv) || Double.isInfinite(detInv)) {
         return false;
      }
      boolean rcc =
         (Math.abs(m01 * detInv) < EPSILON &&
          Math.abs(m10 * detInv) < EPSILON) ||
         (Math.abs(m00 * detInv) < EPSILON &&
          Math.abs(m11 * detInv) < EPSILON);
      return rcc;
   }

   public final double getM00() {
      return m00;
   }

   public final double getM01() {
      return m01;
   }

   public final double getM10() {
      return m10;
   }

   public final double getM11() {
      return m11;
   }

   /**
    * For rotation = pi/2, c = 0 and s = 1, so transform maps (1,0) to (0,1).
    */
   public static double[][] rotationMatrix(double rotation) {
      double c, s;
      c = Math.cos(rotation);
      s = Math.sin(rotation);
      double matrix[][] = {{c,-s},
                         {s, c}};
      return matrix;
   }

   public void setIdentity() {
      setElements(1.0, 0.0, 0.0, 1.0);
   }

   public void rotate(double rotation) {
      concatenate(rotationMatrix(rotation));
   }

   public void scaleUniform(double scale) {
      scaleXY(scale,scale);
   }

   public void scaleBy(PAN_CtlPoint scale) {
      scaleXY(scale.x,scale.y);
   }

   public void scaleXY(double xScale,double yScale) {
      concatenate(xScale,  0.0,
                  0.0, yScale);
   }

   /**
    * Because elementAt takes (row, col) and is called as (col, row), index 0 gets sqrt(m00^2 +
    * m01^2) and index 1 gets sqrt(m10^2 + m11^2). Example: [[3,4],[0,2]] yields 5 and 2.
    */
   public PAN_CtlPoint columnNorms(PAN_CtlPoint result) {
      if (result == null) {
         result = new PAN_CtlPoint();
      }
      for (int col=0;col<2;col++) {
         double wrk = 0.0;
         for (int row=0;row<2;row++) {
            double val = elementAt(col,row);
            wrk += (val*val);
         }
         result.set(col, Math.sqrt(wrk));
      }
      return result;
   }

   /**
    * Indices outside 0..1 throw IllegalArgumentException.
    */
   private double elementAt(int row,int col) {
      if (row == 0 && col == 0) {
         return m00;
      } else if (row == 0 && col == 1) {
         return m01;
      } else if (row == 1 && col == 0) {
         return m10;
      } else if (row == 1 && col == 1) {
         return m11;
      } else {
         // Range error
         throw new IllegalArgumentException("Out of range");
      }
   }

   public void concatenate(Matrix2D transform) {
      concatenate(transform.m00, transform.m01,
                  transform.m10, transform.m11);
   }

   public void concatenate(double mat2d[][]) {
      concatenate(mat2d[0][0],mat2d[0][1],
                  mat2d[1][0],mat2d[1][1]);
   }

   /**
    * Computes A times this matrix, where A is the argument. Example: from identity, scaleXY(2,3)
    * gives [[2,0],[0,3]], and a later rotate gives R times that, so points are scaled first, then
    * rotated.
    */
   public void concatenate(double mm00a,double mm01a,
                           double mm10a,double mm11a) {
      setElements(mm00a*m00+mm01a*m10, mm00a*m01+mm01a*m11,
                  mm10a*m00+mm11a*m10, mm10a*m01+mm11a*m11);
   }

   public boolean invertInto(Matrix2D inverseTransform) {
      if (inverseTransform == null) {
         return false;
      }
      // Example: [[2,0],[0,4]] has det 8 and inverts to [[0.5,0],[0,0.25]]; [[1,2],[2,4]] has det
      // 0 and leaves the identity.
      double det = 1.0 / (m00 * m11 - m10 * m01);
      if (Double.isNaN(det) || Double.isInfinite(det)) {
         inverseTransform.setIdentity();
         return false;
      }
      inverseTransform.setElements(m11 * det, -m01 * det,
                                   -m10 * det, m00 * det);
      return true;
   }

   public PAN_CtlPoint transform(PAN_CtlPoint ptToTransform, PAN_CtlPoint result) {
      if (ptToTransform == null) {
         return null;
      }
      if (result == null) {
         result = new PAN_CtlPoint();
      }
      // Both coordinates are computed into locals before being written, so result may be the same
      // object as ptToTransform.
      double x = m00 * ptToTransform.x + m01 * ptToTransform.y;
      double y = m10 * ptToTransform.x + m11 * ptToTransform.y;
      result.x = x;
      result.y = y;
      return result;
   }

/**
 * Returns the length of the vector (xComponent, 0) after it has
 * been transformed by this matrix.
 */
   public double scaledNormX(double xComponent) {
      // Equals |xComponent| times the length of the first column (m00, m10).
      double x = m00 * xComponent;
      double y = m10 * xComponent;
      return Math.sqrt(x*x+y*y);
   }

/**
 * Returns the length of the vector (0, yComponent) after it has
 * been transformed by this matrix.
 */
   public double scaledNormY(double yComponent) {
      double x = m01 * yComponent;
      double y = m11 * yComponent;
      return Math.sqrt(x*x+y*y);
   }

   /**
    * Returns true if every element equals the corresponding element
    * of the given matrix within EPSILON.
    */
   public boolean isEqualTo(Matrix2D transform) {
      // The tolerance is absolute, so large elements must match to within 1e-12 regardless of
      // their size.
      return  (Math.abs(m00 - transform.m00) < EPSILON &&
               Math.abs(m01 - transform.m01) < EPSILON &&
               Math.abs(m10 - transform.m10) < EPSILON &&
               Math.abs(m11 - transform.m11) < EPSILON);
   }

   public String format() {
    StringBuffer sb = new StringBuffer();
    // Identity formats as [[1.0, 0.0],[0.0, 1.0]].
    sb.append("[[").append(m00).append(", ").append(m01).append("],[");
    sb.append(m10).append(", ").append(m11).append("]]");
    return sb.toString();
  }

}
