/*
 * Holds a solid fill as a colour followed by a filled flag; the flag is stored as one byte that
 * reads as true when it is non-zero.
 */
package com.melsanor.cmf.model;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A solid colour fill: its colour and a filled flag byte.
 */
public class SolidFill {

    private final ColorSource color = new ColorSource();
    private boolean filled;

    public ColorSource getColor() {
        return color;
    }

    public boolean isFilled() {
        return filled;
    }

    /**
     * Uses the same colour values a new ColorSource starts with, but marks the fill as filled,
     * which a new SolidFill is not.
     */
    void setDefaults() {
        color.set(-1, (byte) -1);
        filled = true;
    }

    void readBody(DataInput in) throws IOException {
        color.readBody(in);
        filled = in.readByte() != 0;
    }

    void load(DataInput in) throws IOException {
        readBody(in);
    }

    void writeTo(DataOutput out) throws IOException {
        color.writeTo(out);
        out.writeByte(filled ? 1 : 0);
    }

}
