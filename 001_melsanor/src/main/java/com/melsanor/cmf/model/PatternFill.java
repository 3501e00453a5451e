/*
 * Holds a hatch pattern fill that is read from and written to a data stream in one fixed field
 * order: foreground colour and its special short, background colour and its special short, style,
 * pattern index, origin x and y, then one flag byte. The two colours and the origin are objects
 * owned by this fill and returned directly by the getters, so a caller sees any later read. The
 * four boolean options share one int and are tested or changed by bit mask.
 */
package com.melsanor.cmf.model;

import com.melsanor.core.PAN_CtlPoint;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A hatch pattern fill: foreground and background colours, the hatch style,
 * the pattern origin and flags (dense, wide, enabled, inverted).
 */
public class PatternFill {

    /**
     * Each mask owns one bit, so flags combine freely: dense plus enabled is 1 | 4 = 5.
     */
    private static final int FLAG_DENSE    = 1;
    private static final int FLAG_WIDE     = 2;
    private static final int FLAG_ENABLED  = 4;
    private static final int FLAG_INVERTED = 8;

    /**
     * Final and filled in place by readBody, so the same ColorSource instances stay valid across
     * reads.
     */
    private final ColorSource foreground = new ColorSource();
    private final ColorSource background = new ColorSource();
    private short foreSpecial;
    private short backSpecial;
    private int   style;
    private int   patternIndex = -1;
    private int   flags;
    private final PAN_CtlPoint origin = new PAN_CtlPoint();

    public ColorSource getForegroundColor() {
        return foreground;
    }

    public ColorSource getBackgroundColor() {
        return background;
    }

    public int getForeColor() {
        return foreground.getIndex();
    }

    public int getBackColor() {
        return background.getIndex();
    }

    public short getForeSpecial() {
        return foreSpecial;
    }

    public short getBackSpecial() {
        return backSpecial;
    }

    public int getStyle() {
        return style;
    }

    public PAN_CtlPoint getOrigin() {
        return origin;
    }

    public boolean isDense() {
        return (flags & FLAG_DENSE) != 0;
    }

    public boolean isWide() {
        return (flags & FLAG_WIDE) != 0;
    }

    public boolean isFilled() {
        return (flags & FLAG_ENABLED) != 0;
    }

    void setPatternIndex(int i) {
        patternIndex = i;
    }

    /**
     * Changes only the enabled bit and keeps the others: with flags 3, true gives 7 and false
     * leaves 3.
     */
    void setEnabled(boolean f) {
        flags = f ? (flags | FLAG_ENABLED) : (flags & ~FLAG_ENABLED);
    }

    void setInverted(boolean f) {
        flags = f ? (flags | FLAG_INVERTED) : (flags & ~FLAG_INVERTED);
    }

    /**
     * The field order here must match writeTo exactly, because load reads back, through this
     * method, what writeTo wrote.
     */
    void readBody(DataInput in) throws IOException {
        foreground.readBody(in);
        foreSpecial = in.readShort();
        background.readBody(in);
        backSpecial = in.readShort();
        style = in.readInt();
        patternIndex = in.readInt();
        origin.x = in.readDouble();
        origin.y = in.readDouble();
        // readByte sign-extends, so a byte with its top bit set gives a negative int; only the low
        // four bits are tested.
        flags = in.readByte();
    }

    void load(DataInput in) throws IOException {
        readBody(in);
    }

    void writeTo(DataOutput out) throws IOException {
        foreground.writeTo(out);
        out.writeShort(foreSpecial);
        background.writeTo(out);
        out.writeShort(backSpecial);
        out.writeInt(style);
        out.writeInt(patternIndex);
        out.writeDouble(origin.x);
        out.writeDouble(origin.y);
        out.writeByte(flags);
    }

}
