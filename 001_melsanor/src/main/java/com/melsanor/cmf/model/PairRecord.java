/*
 * Holds two ints and a tag byte, which readBody and writeTo read and write in that order; load
 * simply delegates to readBody.
 */
package com.melsanor.cmf.model;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A PairRecord contains a pair of integers and a flags byte.
 */
public class PairRecord extends Attribute {

    private int    first = -1;
    private int    second = -1;
    private byte   tag;

    private int    index = -1;

    public static final int KIND_0   = 0;
    public static final int KIND_1   = 1;
    public static final int KIND_2   = 2;
    public static final int KIND_3   = 3;
    public static final int KIND_4   = 4;

    PairRecord() {
    }

    PairRecord(int i) {
        index = i;
    }

    void readBody(DataInput in) throws IOException {
        first  = in.readInt();
        second = in.readInt();
        tag    = in.readByte();
    }

    public int getFirst() {
        return first;
    }

    public int getSecond() {
        return second;
    }

    /**
     * The byte is widened with sign extension, so a stored 0xFF comes back as -1.
     */
    public int getTag() {
        return tag;
    }

    public void writeTo(DataOutput out) throws IOException {
        out.writeInt(first);
        out.writeInt(second);
        out.writeByte(tag);
    }

    public void load(DataInput in) throws IOException {
        readBody(in);
    }

    /**
     * Must equal what writeTo emits: two writeInt calls and one writeByte, 9 bytes in all.
     */
    public static int recordSize() {
        //  4-int first, 4-int second, 1-byte tag
        return 4 + 4 + 1;
    }

}
