/*
 * Reads a set of point runs: a run count, one signed length per run, a total point count, the
 * points of each run packed one after another, then a flag byte and the parent's data. Both arrays
 * persist across reads and only grow, so their lengths can exceed the current counts; getCount and
 * getPointCount give the valid sizes. Bounds are the box around all points.
 */
package com.melsanor.cmf.records;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.io.BinaryReader;

import java.io.DataInput;
import java.io.IOException;

public class PolyPointsRecord extends MetaRecord {

    private byte flags;
    private int count;
    private int pointCount;
    private int[] counts = null;
    private PAN_CtlPoint[] points = null;

    @Override
    public void read(DataInput input, ReadContext context) throws IOException {
        count = input.readInt();
        if (count < 0) {
            throw new IndexOutOfBoundsException("Length out of bounds: corrupted stream.");
        }
        ensureCounts(count);
        BinaryReader.readInts(input, counts, 0, count);
        pointCount = input.readInt();
        if (pointCount < 0) {
            throw new IndexOutOfBoundsException("Length out of bounds: corrupted stream.");
        }
        ensurePoints(pointCount);
        int pos = 0;

        for (int i = 0; i < count; i++) {
            // The sign of a run length is ignored; Math.abs leaves Integer.MIN_VALUE negative,
            // which the next check rejects.
            int length = Math.abs(counts[i]);
            // Written as pointCount - pos so the comparison cannot overflow the way pos + length
            // could.
            if (length < 0 || length > pointCount - pos) {
                throw new IndexOutOfBoundsException("Length out of bounds: corrupted stream.");
            }
            // Example: counts {3, -2} with pointCount 5 reads points 0 to 2, then points 3 and 4.
            BinaryReader.readPoints(input, points, pos, length);
            pos += length;
        }

        flags = input.readByte();
        super.read(input, context);
    }

    private void ensureCounts(int size) {
        if (counts == null) {
            counts = new int[size];
        } else if (size > counts.length) {
            counts = new int[size];
        }
    }

    private void ensurePoints(int size) {
        if (points == null) {
            points = new PAN_CtlPoint[size];
        } else if (size > points.length) {
            // Growing keeps the existing point objects by copying them into the larger array.
            PAN_CtlPoint[] temp = new PAN_CtlPoint[size];
            System.arraycopy(points, 0, temp, 0, points.length);
            points = temp;
        }
    }

    @Override
    public void accept(MetaVisitor visitor) throws IOException, InterruptedException {
        visitor.visit(this);
    }

    @Override
    public PAN_Rectangle expandBounds(PAN_Rectangle bounds) {
        double x, y, w, h, maxX, maxY, minX, minY;
        minX = minY = maxX = maxY = 0.0;
        // With no points the result is a zero-size rectangle at the origin.
        if (0 < pointCount) {
            x = points[0].x;
            y = points[0].y;
            maxX = minX = x;
            maxY = minY = y;
        }
        for (int i = 1; i < pointCount; i++) {
            x = points[i].x;
            y = points[i].y;
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
        }
        if (bounds == null) {
            bounds = new PAN_Rectangle();
        }
        w = maxX - minX;
        h = maxY - minY;
        // The bounds content is replaced, not merged: points (1,5) and (4,2) give origin (1,2)
        // with width 3 and height 3.
        bounds.setRectangle(minX, minY, w, h);
        return bounds;
    }

    public int getCount() {
        return count;
    }

    public int[] getCounts() {
        return counts;
    }

    public int getPointCount() {
        return pointCount;
    }

    public PAN_CtlPoint[] getPoints() {
        return points;
    }

    public int getFlagBits() {
        return flags & 3;
    }
}
