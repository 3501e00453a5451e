package com.melsanor.io;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;

import java.io.DataInput;
import java.io.IOException;

/**
 * Reads arrays, points, ranges and polygons of doubles as BinaryWriter writes them.
 *
 * A point is x, y, z; from a ConvertedInputStream it is read as that stream reads points (z only
 * when it reads 3D points). A counted array or polygon starts with its int count.
 */
public final class DoubleArrayReader {

    private DoubleArrayReader() {
    }

    /**
     * Fills the whole array with doubles.
     */
    public static void read(DataInput in, double[] values) throws IOException {
        // No count is read from the stream; the array size decides how many doubles are taken.
        readDoubles(in, values, 0, values.length);
    }

    public static void readDoubles(DataInput in, double[] values, int offset, int count) throws IOException {
        for (int i = 0; i < count; i++) {
            values[offset + i] = in.readDouble();
        }
    }

    public static void readInts(DataInput in, int[] values, int offset, int count) throws IOException {
        for (int i = 0; i < count; i++) {
            values[offset + i] = in.readInt();
        }
    }

    /**
     * Reads an int count followed by that many doubles.
     */
    public static double[] readDoubleArray(DataInput in) throws IOException {
        int n = in.readInt();
        // A negative count means broken data; it is rejected here rather than failing when the
        // array is allocated.
        if (n < 0) {
            throw new IOException("invalid value count: " + n);
        }
        double[] values = new double[n];
        readDoubles(in, values, 0, n);
        return values;
    }

    /**
     * @param point point to fill, or null for a new one
     * @return the point read
     */
    public static PAN_CtlPoint readPoint(DataInput in, PAN_CtlPoint point) throws IOException {
        if (in instanceof ConvertedInputStream) {
            // Callers must keep the returned point rather than rely on the argument being filled.
            return ((ConvertedInputStream) in).readPoint(point);
        }
        if (point == null) {
            // When no point is given, a new one is created.
            point = new PAN_CtlPoint();
        }
        point.x = in.readDouble();
        point.y = in.readDouble();
        point.z = in.readDouble();
        return point;
    }

    /**
     * A vector is stored like a point.
     */
    public static PAN_CtlPoint readVector(DataInput in, PAN_CtlPoint vector) throws IOException {
        return readPoint(in, vector);
    }

    /**
     * Reads count points into points[offset...]; missing points are created.
     */
    public static void readPoints(DataInput in, PAN_CtlPoint[] points, int offset, int count) throws IOException {
        for (int i = 0; i < count; i++) {
            // The returned point is stored back, so null slots end up holding new points.
            points[offset + i] = readPoint(in, points[offset + i]);
        }
    }

    /**
     * Reads the minimum and maximum points of a range.
     */
    public static PAN_CtlRange readRange(DataInput in, PAN_CtlRange range) throws IOException {
        // Min is read before max, into the range's own points when a range is given.
        PAN_CtlPoint min = readPoint(in, range != null ? range.min : null);
        PAN_CtlPoint max = readPoint(in, range != null ? range.max : null);
        if (range == null) {
            return new PAN_CtlRange(min, max);
        }
        // Reassigned because readPoint returns a new point when range.min or range.max is null.
        range.min = min;
        range.max = max;
        return range;
    }

    /**
     * Reads an int count followed by that many points.
     *
     * @param polygon polygon to fill (its points are replaced), or null for a new one
     */
    public static PAN_CtlPolygon readPolygon(DataInput in, PAN_CtlPolygon polygon) throws IOException {
        int n = in.readInt();
        if (n < 0) {
            throw new IOException("invalid point count: " + n);
        }
        if (polygon == null) {
            polygon = new PAN_CtlPolygon(n);
        }
        else {
            // Points are read with no target, so the polygon's old point objects are not filled in
            // place.
            polygon.reset(n);
        }
        for (int i = 0; i < n; i++) {
            polygon.addPoint(readPoint(in, null));
        }
        return polygon;
    }
}
