package com.melsanor.cmf.util;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_Line;

import java.io.DataInput;
import java.io.IOException;

/**
 * Reads the plain (unpacked) value layouts of metafile records: ints, doubles, lines, integer
 * polygons and 4x4 matrices.
 */
public final class DataReader {

    private DataReader() {
    }

    /**
     * Reads count ints into values, growing the array when it is too small.
     */
    public static int[] readInts(DataInput in, int count, int[] values) throws IOException {
        // A new array is made only when the one given is too small. Callers must use the returned
        // array; slots past count are left unchanged.
        if (values == null || values.length < count) {
            values = new int[count];
        }
        for (int i = 0; i < count; i++) {
            values[i] = in.readInt();
        }
        return values;
    }

    /**
     * Reads count doubles into values, growing the array when it is too small.
     */
    public static double[] readDoubles(DataInput in, int count, double[] values) throws IOException {
        if (values == null || values.length < count) {
            values = new double[count];
        }
        for (int i = 0; i < count; i++) {
            values[i] = in.readDouble();
        }
        return values;
    }

    /**
     * Reads a line as two integer points, from x, from y, to x, to y.
     */
    public static PAN_Line readLine(DataInput in, PAN_Line line) throws IOException {
        int x1 = in.readInt();
        int y1 = in.readInt();
        int x2 = in.readInt();
        int y2 = in.readInt();
        // Both points are given z = 0.
        line.setLine(x1, y1, 0.0, x2, y2, 0.0);
        return line;
    }

    /**
     * Reads a point count followed by that many integer x, y pairs; scratch holds each pair.
     */
    public static PAN_CtlPolygon readPolygon(DataInput in, PAN_CtlPolygon polygon, int[] scratch) throws IOException {
        // The count comes from the stream; zero or a negative count leaves the polygon empty after
        // reset.
        int count = in.readInt();
        polygon.reset();
        for (int i = 0; i < count; i++) {
            // scratch grows to two ints at most once. The grown array is not passed back to the
            // caller.
            scratch = readInts(in, 2, scratch);
            polygon.addPoint(scratch[0], scratch[1]);
        }
        return polygon;
    }

    /**
     * Reads the 16 doubles of a 4x4 matrix in row order.
     */
    public static HMatrix readMatrix(DataInput in, HMatrix matrix) throws IOException {
        // A new array of 16 doubles is allocated on each call.
        double[] values = readDoubles(in, 16, null);
        matrix.setMatrix(values, true);
        return matrix;
    }
}
