package com.melsanor.graphics;

import com.melsanor.core.PAN_CtlPoint;

/**
 * A rotation/scale transform with a translation applied after the
 * rotate/scale operation.
 * The translation vector is the last column in the 3x3 matrix ((m02, m12) in the OffsetTransform
 * matrix).
 */
public class OffsetTransform extends LinearTransform
{
    /** x translation. */
    private double offsetX = 0;

    /** y translation. */
    private double offsetY = 0;

    public OffsetTransform()
    {
        super();
        setOffset(0, 0); // not really necessary
    }

    /**
     * The last two arguments are the translation column, stored as the offset rather than in the
     * linear part.
     */
    public OffsetTransform(double m00, double m01, double m10, double m11,
            double m02, double m12)
    {
        super(m00, m01, m10, m11);
        setOffset(m02, m12);
    }

    /**
     * Takes only the linear part of rhs; the offset starts at zero.
     */
    public OffsetTransform(LinearTransform rhs)
    {
        super(rhs);
        setOffset(0, 0);
    }

    public OffsetTransform(OffsetTransform rhs)
    {
        super(rhs);
        setOffsetPoint(rhs.getOffset());
    }

    public OffsetTransform(double[][] m)
    {
        super(m);
        setOffset(0, 0);
    }

    /**
     * Copies both the linear part and the offset of the given transform.
     */
    public void set(OffsetTransform transform)
    {
        super.setTransform(transform);
        setOffsetPoint(transform.getOffset());
    }

    /**
     * Copying a plain linear transform clears any existing offset to zero.
     */
    public void setTransform(LinearTransform transform)
    {
        super.setTransform(transform);
        setOffset(0, 0);
    }

    /**
     * Every offset change goes through this method, so subclasses can override it to observe
     * offset updates.
     */
    public synchronized void setOffset(double offsetX, double offsetY)
    {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    /**
     * The array needs at least two elements; only indices 0 and 1 are read.
     */
    public void setOffsetFromArray(double array[])
    {
        setOffset(array[0], array[1]);
    }

    /**
     * Set the translation offset
     */
    public void setOffsetPoint(PAN_CtlPoint offset)
    {
        setOffset(offset.x, offset.y);
    }

    /**
     * Retrieve the translation offset.
     */
    public PAN_CtlPoint getOffset()
    {
        // A new point is returned each call, so callers may modify it without affecting this
        // transform.
        return new PAN_CtlPoint(offsetX, offsetY, 0.0);
    }

    /**
     * Return the x offset.
     */
    public final double getOffsetX()
    {
        return offsetX;
    }

    /**
     * Return the y offset.
     */
    public final double getOffsetY()
    {
        return offsetY;
    }

    /**
     * Reset the transform matrix to the identity matrix and its offset
     * to 0.
     */
    public void reset()
    {
        // Reset the transform matrix elements to the identity matrix.
        super.reset();

        // Zero the offset vector.
        setOffset(0, 0);
    }

    /**
     * Translate the offset by the specified PAN_CtlPoint.
     * @param vec A PAN_CtlPoint representing the vector by which to translate this
     *            transformation matrix. Used only x and y coordinates.
     */
    public void translate(PAN_CtlPoint vec)
    {
        translate(vec.x, vec.y);
    }

    /**
     * Translate the offset by the specified x and y offsets.
     */
    public void translate(double offsetX, double offsetY)
    {
        // Adds to the current offset instead of replacing it, e.g. offset (2, 3) translated by (1,
        // -1) becomes (3, 2).
        setOffset(this.offsetX + offsetX, this.offsetY + offsetY);
    }

    /**
     * Concatenate the specified transform with this one.
     * The transform is applied after this transform.
     */
    public void concatenate(OffsetTransform transform)
    {
        // The offset is read before super.concatenate runs, so the value added afterwards is the
        // given transform's offset as it was on entry.
        PAN_CtlPoint offsetPoint = transform.getOffset();
        super.concatenate(transform);
        translate(offsetPoint);
    }

    public void concatenateMatrix(double m00, double m01, double m10,
            double m11)
    {
        super.concatenateMatrix(m00, m01, m10, m11);
        // The linear part is applied to the existing offset, e.g. matrix [[0,-1],[1,0]] turns
        // offset (2, 0) into (0, 2).
        setOffset(m00 * offsetX + m01 * offsetY,
                m10 * offsetX + m11 * offsetY);
    }

    /**
     * Test whether a specified transform is the inverse of this one and
     * set the offset of the specified transform to the inverse offset.
     */
    public boolean isInverseOf(OffsetTransform rhs)
    {
        // A null argument returns false without changing any state.
        if (rhs == null)
        {
            return false;
        }

        // Grab the offset.
        PAN_CtlPoint offset = getOffset();

        // Test to see whether the matrix part of this transform has the
        // same inverse as that given.
        boolean isInv = super.isInverseOf(rhs);

        // Set the offset of the given transform to 0.
        rhs.setOffset(0, 0);

        // Transform the offset vector of this transform by the given one.
        PAN_CtlPoint tempPoint = rhs.transform(offset, offset);

        // Set the offset to be the negation (inverse) of the transformed
        // result.
        rhs.setOffset(-tempPoint.x, -tempPoint.y);
        // The result depends only on the linear part; rhs always has its offset replaced, even
        // when the result is false.
        return (isInv);
    }

    /**
     * Transform point by this transform without adding the offset.
     */
    public PAN_CtlPoint transformPoint(PAN_CtlPoint src, PAN_CtlPoint dest)
    {
        // Skips the offset, which makes it suitable for mapping direction vectors.
        return super.transform(src, dest);
    }

    /**
     * Transform point by this transform including the offset vector.
     */
    public PAN_CtlPoint transform(PAN_CtlPoint src, PAN_CtlPoint dest)
    {
        // The linear part is applied first and the offset added after, matching the order in the
        // class comment.
        dest = super.transform(src, dest);
        dest.x += offsetX;
        dest.y += offsetY;
        return dest;
    }

    public boolean isEqualTo(OffsetTransform transform)
    {
        // Offsets must agree within 1e-12, an absolute tolerance independent of their magnitude.
        return (Math.abs(this.offsetX - transform.offsetX) < 1e-12 &&
                Math.abs(this.offsetY - transform.offsetY) < 1e-12 &&
                super.isEqualTo(transform));
    }

    public boolean equals(Object object)
    {
        if (object instanceof OffsetTransform)
        {
            return (this.isEqualTo((OffsetTransform)object));
        }
        return (false);
    }

    public int hashCode()
    {
        // A constant hash stays consistent with the tolerance-based equals, since nearly equal
        // transforms must hash alike.
        return 0;
    }

    public String describe()
    {
        return (super.describe() +
                "+[" + offsetX + ", " + offsetY + "]");
    }

    /**
     * Return a string matrix that describes this transform matrix.
     */
    public String toString()
    {
        return (describe());
    }
}
