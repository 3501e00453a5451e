/*
 * Reads a line segment in one of two encodings chosen by the read context, plus a flag byte that
 * marks which end-point coordinates are present, whether the line is hidden, and two bits that
 * keep the line out of bounds computation. The flag byte comes first because the enhanced branch
 * needs it to know which end-point values follow.
 */
package com.melsanor.cmf.records;

import com.melsanor.cmf.util.StreamReader;
import com.melsanor.core.PAN_Line;
import com.melsanor.core.PAN_Rectangle;

import java.io.DataInput;
import java.io.IOException;

public class LineRecord extends MetaRecord {

    private static final byte FLAG_A = 1;
    private static final byte FLAG_B = 1 << 1;
    private static final byte FLAG_C = 1 << 2;
    private static final byte FLAG_D = 1 << 3;
    private static final byte FLAG_E = 1 << 4;
    private static final byte FLAG_F = 1 << 5;

    private byte flags;
    private PAN_Line line = new PAN_Line();

    @Override
    public void read(DataInput input, ReadContext context) throws IOException {

        flags = input.readByte();

        if (context.isEnhanced()) {
            // end point coordinates are only stored when they differ from the start point
            double x1 = input.readDouble();
            double y1 = input.readDouble();
            // Z values are read only when the context says the stream carries them; otherwise both
            // ends get 0.0.
            double z1 = context.hasZ() ? input.readDouble() : 0.0;
            // Example: flags 0b001 without Z reads x1, y1 and x2 and copies y2 from y1, so three
            // doubles are consumed.
            double x2 = hasFlagA() ? input.readDouble() : x1;
            double y2 = hasFlagB() ? input.readDouble() : y1;
            // With Z present, bit 2 decides whether z2 is read or copied from z1.
            double z2 = context.hasZ() ? (hasFlagC() ? input.readDouble() : z1) : 0.0;
            line.setLine(x1, y1, z1, x2, y2, z2);
        } else {
            StreamReader.readLine(input, line);
        }

        super.read(input, context);
    }

    private boolean hasFlagA() {
        return (flags & FLAG_A) != 0;
    }

    private boolean hasFlagB() {
        return (flags & FLAG_B) != 0;
    }

    private boolean hasFlagC() {
        return (flags & FLAG_C) != 0;
    }

    @Override
    public boolean isHidden() {
        return (flags & FLAG_F) != 0;
    }

    public boolean isFlagC() {
        return (flags & FLAG_D) != 0;
    }

    public boolean isFlagD() {
        return (flags & FLAG_E) != 0;
    }

    public PAN_Line getLine() {
        return line;
    }

    @Override
    public void accept(MetaVisitor visitor) throws IOException, InterruptedException {
        visitor.visit(this);
    }

    @Override
    public PAN_Rectangle expandBounds(PAN_Rectangle bounds) {
        // Bit 3 or bit 4 keeps the line out of bounds: null is returned and the passed rectangle
        // is left untouched.
        if (isFlagC() || isFlagD()) {
            return null;
        } else {
            return line.getBounds(bounds);
        }
    }
}
