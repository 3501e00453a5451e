/*
 * Holds the drawing attributes of one graphics segment and supports two input layouts. readBody
 * takes eleven ints through DataReader in groups of three, four and four. It narrows some of them
 * to byte or short and turns several 1-based indices into 0-based ones. load and writeTo share a
 * packed layout of ints, bytes and a short with no index shift, so only writeTo and load read back
 * each other's output. copyFrom copies every field except the scratch buffer.
 */
package com.melsanor.cmf.model;

import com.melsanor.cmf.util.DataReader;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A StyleRecord defines the basic drawing properties of a graphics
 * segment: colour index, line type, alpha, xref index, flags,
 * layer and several related indices.
 * <p>
 * The serialized size of the style record is 30 bytes.
 */
public class StyleRecord extends Attribute {

    public static final byte   FLAG_1  = 1;
    public static final byte   FLAG_2  = 2;
    public static final byte   FLAG_4  = 4;
    public static final byte   FLAG_8  = 8;
    public static final byte   FLAG_16 = 16;
    public static final byte   FLAG_32 = 32;
    /**
     * Value 48, the union of bits 16 and 32.
     */
    public static final byte   FLAG_48 = FLAG_16 | FLAG_32;
    public static final int    UNSET_A = -1;
    public static final int    UNSET_B = -1;
    public static final int    UNSET_C = -1;

    private int    index = -1;

    private int    clipIndex  = -1;

    private short  layer  = -1;
    private int    colorIndex   = -1;
    private byte   lineType    = -1;
    private byte   alpha   = -1;
    private byte   xrefIndex   = 0;
    private byte   flags    = 0;

    /**
     * Starts at 0, unlike the other index fields, which start at -1.
     */
    private int    lineStyleSettingIndex    = 0;

    private int    tailIndex   = -1;

    private int    thicknessIndex     = -1;
    private int    fillSettingIndex     = -1;

    /**
     * Holds one group of ints at a time inside readBody; each group is copied into the fields
     * before the next read overwrites it.
     */
    private int[]  scratch = new int[4];

    public StyleRecord() {
    }

    public StyleRecord(int i) {
        index = i;
    }

    public final void copyFrom(StyleRecord that) {
        index      = that.index;
        clipIndex = that.clipIndex;
        layer = that.layer;
        colorIndex  = that.colorIndex;
        lineType   = that.lineType;
        alpha  = that.alpha;
        xrefIndex  = that.xrefIndex;
        lineStyleSettingIndex   = that.lineStyleSettingIndex;
        thicknessIndex    = that.thicknessIndex;
        fillSettingIndex    = that.fillSettingIndex;
        flags   = that.flags;
        tailIndex  = that.tailIndex;
    }

    final void readBody(DataInput in) throws IOException {
        int[] list = scratch;
        DataReader.readInts(in, 3, list);
        colorIndex  = list[0];
        // The casts keep only the low 8 bits, so an int of 200 becomes -56.
        lineType   = (byte) list[1];
        alpha  = (byte) list[2];
        DataReader.readInts(in, 4, list);
        // Stored indices are 1-based: a stored 1 becomes 0, and a stored 0 becomes -1, the same
        // value these fields hold when unset.
        thicknessIndex    = list[0] - 1;
        lineStyleSettingIndex   = list[1] - 1;
        xrefIndex  = (byte) list[2];
        layer = (short) list[3];
        // Uses the array readInts returns, so the last group is taken from that array whether or
        // not it is scratch itself.
        list = DataReader.readInts(in, 4, list);
        clipIndex = list[0] - 1;
        flags   = (byte) list[1];
        tailIndex  = list[2] - 1;
        fillSettingIndex    = list[3] - 1;
    }

    public final int getIndex() {
        return index;
    }

    public final int getColorIndex() {
        return colorIndex;
    }

    public final int getThicknessIndex() {
        return thicknessIndex;
    }

    public final int getFillSettingIndex() {
        return fillSettingIndex;
    }

    public final byte getLineType() {
        return lineType;
    }

    public final byte getAlpha() {
        return alpha;
    }

    public final int getClipIndex() {
        return clipIndex;
    }

    public final int getLineStyleSettingIndex() {
        return lineStyleSettingIndex;
    }

    public final byte getFlags() {
        return flags;
    }

    public final byte getXrefIndex() {
        return xrefIndex;
    }

    public final void setColorIndex(int i) {
        colorIndex = i;
    }

    public final void setXrefIndex(byte b) {
        xrefIndex = b;
    }

    public final short getLayer() {
        return layer;
    }

    public final void setLayer(short layer) {
        this.layer = layer;
    }

    public final int getTailIndex() {
        return tailIndex;
    }

    /**
     * The field order here differs from readBody's grouping; load reads back exactly this order.
     */
    public final void writeTo(DataOutput out) throws IOException {
        out.writeInt(colorIndex);
        out.writeByte(lineType);
        out.writeByte(alpha);
        out.writeInt(thicknessIndex);
        out.writeInt(lineStyleSettingIndex);
        out.writeByte(xrefIndex);
        out.writeShort(layer);
        out.writeInt(clipIndex);
        out.writeByte(flags);
        out.writeInt(tailIndex);
        out.writeInt(fillSettingIndex);
    }

    /**
     * Reads the values as stored, without the minus-one shift readBody applies, since the values
     * writeTo put out were already shifted.
     */
    public final void load(DataInput in) throws IOException {
        colorIndex  = in.readInt();
        lineType   = in.readByte();
        alpha  = in.readByte();
        thicknessIndex    = in.readInt();
        lineStyleSettingIndex   = in.readInt();
        xrefIndex  = in.readByte();
        layer = in.readShort();
        clipIndex = in.readInt();
        flags   = in.readByte();
        tailIndex  = in.readInt();
        fillSettingIndex    = in.readInt();
    }

    /**
     * Sum of writeTo's writes: six 4-byte ints, four single bytes and one 2-byte short give 24 + 4
     * + 2 = 30.
     */
    public static final int recordSize() {
        //  bytes written by writeTo
        return 30;
    }

}
