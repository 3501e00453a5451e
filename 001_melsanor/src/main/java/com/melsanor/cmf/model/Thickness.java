/*
 * Holds one width and a short of flags, stored as a double then a short, and decodes the flags
 * into start and end cap styles.
 */
package com.melsanor.cmf.model;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A single thickness width value, with flags that describe how the
 * start and end points are capped off.
 */
public class Thickness extends Attribute {

    private static final int KIND_ZERO = 0;
    private static final int KIND_ONE  = 1;

    private static final short FLAG_1  = 1;
    private static final short FLAG_2  = 2;
    private static final short FLAG_4  = 4;
    private static final short FLAG_8  = 8;
    private static final short FLAG_16 = 16;
    private static final short FLAG_32 = 32;
    private static final short FLAG_64 = 64;
    private static final short FLAG_128 = 128;
    private static final short FLAG_512 = 512;

    private double    width;
    private short     flags;

    void readBody(DataInput in) throws IOException {
        width = in.readDouble();
        // readShort keeps all 16 bits, so FLAG_512 and the other high bits survive a read.
        flags = in.readShort();
    }

    public double getWidth() {
        return width;
    }

    public boolean isFlagOneSet() {
        return (flags & FLAG_1) != 0;
    }

    /**
     * Shifting the bit down before comparing gives the same result as testing it directly.
     */
    public boolean isFlagTwoClear() {
        return ((flags & FLAG_2) >> 1) == 0;
    }

    /**
     * Bit 8 takes precedence over bit 16: flags 24 has both and gives 2, bit 16 alone gives 0, and
     * neither gives 1.
     */
    public int getStartStyle() {
        if ((flags & FLAG_8) != 0) {
            return 2;
        } else if ((flags & FLAG_16) != 0) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Same scheme as getStartStyle on bits 32 and 64: flags 96 gives 2, and 64 alone gives 0.
     */
    public int getEndStyle() {
        if ((flags & FLAG_32) != 0) {
            return 2;
        } else if ((flags & FLAG_64) != 0) {
            return 0;
        } else {
            return 1;
        }
    }

    public boolean isFlag512Set() {
        return (flags & FLAG_512) != 0;
    }

    public void writeTo(DataOutput out) throws IOException {
        out.writeDouble(width);
        out.writeShort(flags);
    }

    public void load(DataInput in) throws IOException {
        readBody(in);
    }

    /**
     * Matches writeTo: 8 bytes of double plus 2 of short, 10 in all.
     */
    public static int recordSize() {
        //  8-byte double, 2-byte flags
        return 8 + 2;
    }

    public String toString() {
        return "Thickness width: " + width + ", flags: " + flags;
    }

}
