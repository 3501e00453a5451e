package com.melsanor.graphics2d;

/**
 * Iterates over the segments of a path. Segment codes: 0 move, 1 line, 2 quad, 3 cubic, 4 close.
 * Winding rules: 0 even-odd, 1 non-zero.
 */
public interface CPathIterator
{
    public int getWindingRule();

    public boolean isDone();

    public void next();

    /**
     * Writes the segment's points into coords; a cubic needs six values.
     */
    public int currentSegment(float[] coords);

    public int currentSegment(double[] coords);
}
