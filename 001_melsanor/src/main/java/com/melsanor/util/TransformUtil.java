package com.melsanor.util;

import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.Transform;

/**
* Utility class for performing {@link com.melsanor.core.Transform} operations.
*/
public class TransformUtil
{
    /**
    * Transforms the {@link com.melsanor.core.PAN_CtlPolygon} using the given matrix.
    * @param matrix The transformation information to transform the polygon with.
    * @param src The polygon to transform
    * @param dest The destination polygon that the transformed results should be put in.
    */
    public static final PAN_CtlPolygon transform(Transform matrix,
        PAN_CtlPolygon src, PAN_CtlPolygon dest)
    {
        // Returns null when the matrix or the source is null; any dest that was passed in is left
        // alone.
        if (matrix == null || src == null)
        {
            return null;
        }
        if (dest == null)
        {
            dest = new PAN_CtlPolygon(src.npoints);
        }
        int nPoints = src.npoints;
        // The capacity is made sure before writing so dest.points can hold every source point.
        dest.ensureCapacity(nPoints);
        // Cached bounds are cleared because the transformed points make them invalid.
        dest.bounds = null;
        for (int i = 0; i < nPoints; i++)
        {
            // Each existing destination point is handed to transform to reuse, and its result is
            // stored back.
            dest.points[i] = matrix.transform(src.points[i], dest.points[i]);
        }
        dest.npoints = nPoints;
        return dest;
    }
}
