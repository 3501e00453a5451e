/*
 * Reads and writes one line style record: a style short, a run of doubles, an int of flags and a
 * double scale. The first read allocates the value array and later reads reuse it. As a result
 * getValues can be longer than getValueCount, and only the first getValueCount entries are
 * current.
 */
package com.melsanor.cmf.model;

import com.melsanor.io.BinaryWriter;
import com.melsanor.io.DoubleArrayReader;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A line style record: a style code, a list of dimension values,
 * flags and a scale.
 */
public class LineStyle extends Attribute {

    public static final int FLAG_1   = 1;
    public static final int FLAG_2   = 2;
    public static final int FLAG_4   = 4;
    public static final int FLAG_8   = 8;
    public static final int FLAG_16  = 16;
    public static final int FLAG_32  = 32;

    private int      index  = -1;
    private int      style;
    private double[] values;
    private int      valueCount;
    private int      flags;
    private double   scale;

    public double getScale() {
        return scale;
    }

    public double[] getValues() {
        return values;
    }

    public int getValueCount() {
        return valueCount;
    }

    LineStyle() {
    }

    LineStyle(int i) {
        index = i;
    }

    void readBody(DataInput in) throws IOException {
        style  = in.readShort();
        if (values == null) {
            values = DoubleArrayReader.readDoubleArray(in);
            valueCount = values.length;
        } else {
            // Once values exists, the count is read as a plain int and checked; a negative count
            // throws IOException before anything is allocated.
            int n = in.readInt();
            if (n < 0) {
                throw new IOException("invalid value count: " + n);
            }
            valueCount = n;
            // The array only grows: reading 3 values after a read of 5 keeps the 5-slot array, and
            // slots 3 and 4 still hold the older data.
            if (n > values.length)
                values = new double[n];
            DoubleArrayReader.readDoubles(in, values, 0, n);
        }
        flags  = in.readInt();
        scale  = in.readDouble();
    }

    public boolean isFlagOneSet() {
        return (flags & FLAG_1) != 0;
    }

    public void writeTo(DataOutput out) throws IOException {
        out.writeShort(style);
        // Only the first valueCount doubles go to the writer, so stale trailing slots are never
        // written.
        BinaryWriter.writeDoubles(out, values, 0, valueCount);
        out.writeInt(flags);
        out.writeDouble(scale);
    }

    public void load(DataInput in) throws IOException {
        readBody(in);
    }

    public static int unsetValue() {
        return -1;
    }

}
