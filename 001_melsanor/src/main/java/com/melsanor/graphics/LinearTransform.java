package com.melsanor.graphics;

/**
 * A 2D rotation/scale transform without translation; z coordinates are left out.
 */
public class LinearTransform extends Matrix2D
{
    public LinearTransform()
    {
        super();
    }

    public LinearTransform(double m00, double m01, double m10, double m11)
    {
        super(m00, m01, m10, m11);
    }

    public LinearTransform(LinearTransform rhs)
    {
        super(rhs);
    }

    public LinearTransform(double[][] m)
    {
        super(m);
    }

    /**
     * Copies the matrix of the given transform.
     */
    public void setTransform(LinearTransform transform)
    {
        // After this, the matrix of transform is copied into this one.
        copyFrom(transform);
    }

    /**
     * Resets the matrix to the identity.
     */
    public void reset()
    {
        setIdentity();
    }

    /**
     * Applies the given matrix after this transform.
     */
    public void concatenateMatrix(double m00, double m01, double m10, double m11)
    {
        concatenate(m00, m01, m10, m11);
    }

    /**
     * True when rhs equals the inverse of this matrix within EPSILON.
     */
    public boolean isInverseOf(LinearTransform rhs)
    {
        // When invertInto fails, the result is false and no comparison is made.
        Matrix2D inverse = new Matrix2D();
        return invertInto(inverse) && inverse.isEqualTo(rhs);
    }

    public String describe()
    {
        return format();
    }
}
