package com.melsanor.cmf.model;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A ScaleSetting captures a scale for some set of geometry, together
 * with a kind and a mode value.
 */
public class ScaleSetting extends Attribute {

    private short   kind;
    private double  scale;
    private int     mode;

    private int     index = -1;

    ScaleSetting() {
    }

    ScaleSetting(int i) {
        index = i;
    }

    public int getKind() {
        return kind;
    }

    public double getScale() {
        return scale;
    }

    void readBody(DataInput in) throws IOException {
        // kind is read as a signed short and must be written back as a short to keep the layout.
        kind  = in.readShort();
        scale = in.readDouble();
        mode  = in.readInt();
    }

    public void writeTo(DataOutput out) throws IOException {
        out.writeShort(kind);
        out.writeDouble(scale);
        out.writeInt(mode);
    }

    public void load(DataInput in) throws IOException {
        readBody(in);
    }

    /**
     * The size is 14 bytes, from a short, a double and an int in the same order readBody and
     * writeTo use.
     */
    public static int recordSize() {
        //  2-short kind, 8-double scale, 4-int mode
        return 2 + 8 + 4;
    }

}
