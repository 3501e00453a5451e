/*
 * Reads one polygon record: a point-index count, that many ints, a polygon and a flags byte. Each
 * new read reuses the index array and passes the current polygon to the reader.
 */
package com.melsanor.cmf.model;

import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.io.BinaryWriter;
import com.melsanor.io.DoubleArrayReader;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A polygon record: a count of point indices, the indices themselves,
 * a polygon and a flags byte.
 */
public class PolygonData extends Attribute {

    private int        index    = -1;
    private int        count;
    private int[]      points;
    private PAN_CtlPolygon polygon  = null;
    private byte       flags;

    public static final int KIND_0  = 0;
    public static final int KIND_1  = 1;
    public static final int KIND_2  = 2;

    PolygonData() {
    }

    PolygonData(int i) {
        index    = i;
    }

    /**
     * A negative count throws IOException before any array is touched.
     */
    void readBody(DataInput in) throws IOException {
        count  = in.readInt();
        if (count < 0) {
            throw new IOException("invalid point count: " + count);
        }
        // Reuses the old array when it is big enough, so getPoints can be longer than getCount,
        // and slots past count hold data from an earlier read.
        if (points == null || points.length < count) {
            points = new int[count];
        }
        DoubleArrayReader.readInts(in, points, 0, count);
        // The current polygon, null before the first read, is handed to the reader, and whatever
        // the reader returns replaces the field.
        polygon = DoubleArrayReader.readPolygon(in,polygon);
        flags   = in.readByte();
    }

    public int getCount() {
        return count;
    }

    public int[] getPoints() {
        return points;
    }

    public PAN_CtlPolygon getPolygon() {
        return polygon;
    }

    public byte getFlags() {
        return flags;
    }

    public void writeTo(DataOutput out) throws IOException {
        // Only the first count indices are handed to the writer, matching the part readBody
        // filled.
        BinaryWriter.writeInts(out, points, 0, count);
        BinaryWriter.writePolygon(out,polygon);
        out.writeByte(flags);
    }

    public void load(DataInput in) throws IOException {
        readBody(in);
    }

    public static int unsetValue() {
        return -1;
    }

}
