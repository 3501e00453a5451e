package com.melsanor.io;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Writes arrays, points and polygons in the form DoubleArrayReader reads: arrays and polygons
 * start with their int count; a point is x, y, z (to a ConvertedOutputStream as that stream writes
 * points).
 */
public final class BinaryWriter {

    private BinaryWriter() {
    }

    /**
     * Writes count, then values[offset..offset+count-1].
     */
    public static void writeInts(DataOutput out, int[] values, int offset, int count) throws IOException {
        // Only the count is stored, not the offset, so readDoubleArray gets the values back
        // starting at index 0.
        out.writeInt(count);
        for (int i = 0; i < count; i++) {
            out.writeInt(values[offset + i]);
        }
    }

    /**
     * Writes count, then values[offset..offset+count-1].
     */
    public static void writeDoubles(DataOutput out, double[] values, int offset, int count) throws IOException {
        out.writeInt(count);
        for (int i = 0; i < count; i++) {
            out.writeDouble(values[offset + i]);
        }
    }

    public static void writePoint(DataOutput out, PAN_CtlPoint point) throws IOException {
        // A ConvertedOutputStream writes points its own way, and DoubleArrayReader passes points
        // to a ConvertedInputStream the same way, so both sides must take this branch together.
        if (out instanceof ConvertedOutputStream) {
            ((ConvertedOutputStream) out).writePoint(point);
            return;
        }
        out.writeDouble(point.x);
        out.writeDouble(point.y);
        out.writeDouble(point.z);
    }

    /**
     * A vector is stored like a point.
     */
    public static void writeVector(DataOutput out, PAN_CtlPoint vector) throws IOException {
        writePoint(out, vector);
    }

    /**
     * Writes the point count, then the points; a null polygon is written as empty.
     */
    public static void writePolygon(DataOutput out, PAN_CtlPolygon polygon) throws IOException {
        // A null polygon is written with count 0, and readPolygon reads that back as an empty
        // polygon, not as null.
        int n = (polygon != null) ? polygon.getNumPoints() : 0;
        out.writeInt(n);
        for (int i = 0; i < n; i++) {
            writePoint(out, polygon.getPoint(i));
        }
    }
}
