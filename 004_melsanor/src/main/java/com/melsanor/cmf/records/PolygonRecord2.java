/*
 * Reads a polygon with a style word and a flag word, whose stream order depends on the context,
 * and turns style bits into fill, close, fill-mode and join-mode answers. The flag word's top bit
 * drives isHidden, and its remaining 31 bits are returned as plain flag bits.
 */
package com.melsanor.cmf.records;

import com.melsanor.cmf.util.StreamReader;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.io.BinaryReader;

import java.io.DataInput;
import java.io.IOException;

public class PolygonRecord2 extends MetaRecord {

    public static final short TYPE_A = 1;
    public static final short TYPE_B = 1 << 1;
    public static final short TYPE_C = 1 << 2;
    public static final short TYPE_D = 1 << 3;
    public static final short TYPE_E = 1 << 4;
    public static final short TYPE_F = 1 << 5;
    public static final short TYPE_G = 1 << 6;
    public static final short TYPE_H = 1 << 7;
    private static final int COUNT_MASK = 0x7fffffff;
    private static final int CLOSED_FLAG_BIT = 0x80000000;
    private int flags;
    private int style;
    private PAN_CtlPolygon polygon = new PAN_CtlPolygon();
    private int[] ints = new int[4];

    @Override
    public void read(DataInput input, ReadContext context) throws IOException {
        int[] ints = this.ints;
        // Enhanced streams hold the polygon first and then style before flags; other streams hold
        // flags, then style, then the polygon, so the two branches take each value from a
        // different slot.
        if (context.isEnhanced()) {
            BinaryReader.readPolygon(input, polygon);
            StreamReader.readInts(input, 2, ints);
            style = ints[0];
            flags = ints[1];
        } else {
            StreamReader.readInts(input, 2, ints);
            flags = ints[0];
            style = ints[1];
            StreamReader.readPolygon(input, polygon, ints);
        }
        super.read(input, context);
    }

    @Override
    public void accept(MetaVisitor visitor) throws IOException, InterruptedException {
        visitor.visit(this);
    }

    @Override
    public PAN_Rectangle expandBounds(PAN_Rectangle bounds) {
        return polygon.getBounds(bounds);
    }

    public PAN_CtlPolygon getPolygon() {
        return polygon;
    }

    @Override
    public boolean isHidden() {
        // 0x80000000 is the sign bit, so any negative flags value counts as hidden.
        return (flags & CLOSED_FLAG_BIT) != 0;
    }

    public int getFlagBits() {
        return flags & COUNT_MASK;
    }

    public int getStyle() {
        return style;
    }

    public boolean isClosed() {
        return ((style & TYPE_B) != 0);
    }

    public boolean isFilled() {
        return ((style & TYPE_A) != 0);
    }

    public int getFillMode() {
        // Bit 2 wins over bit 3: style 12 yields 1, style 8 yields 2.
        if ((style & TYPE_C) != 0) {
            return 1;
        } else if ((style & TYPE_D) != 0) {
            return 2;
        } else {
            return 0;
        }
    }

    public int getJoinMode() {
        // Bit 5 wins over bit 7; bits 4 and 6 are not consulted here.
        if ((style & TYPE_F) != 0) {
            return 2;
        } else if ((style & TYPE_H) != 0) {
            return 1;
        } else {
            return 0;
        }
    }

}
