package com.melsanor.cmf.render;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A proxy of a CMF record
 */
class RecordProxy implements com.melsanor.io.Streamable {
    
    /**
     * The packed value, holding two 16-bit halves
     */
    private int packed;

    /**
     * The first entry of the record
     */
    private int first;

    /**
     * The second entry of the record
     */
    private int second;

    /**
     * The third entry of the record
     */
    private int third;

    /**
     * Sets the record proxy parameters
     * @param packed the record's packed value
     * @param f the first entry of the record
     * @param s the second entry of the record
     * @param t the third entry of the record
     */
    final void set(int packed, int f, int s, int t) {
        this.packed = packed;
        this.first = f;
        this.second = s;
        this.third = t;
    }

    /**
     * Gets the struct's size
     * @return 16
     */
    final static int size() {
        return 16;
    }

    /**
     * Gets the high short of the packed value
     * @return the high 16 bits of the packed value
     */
    final int getHigh() {
        // Arithmetic shift, so a packed value with its top bit set gives a negative high half.
        return this.packed >> 16;
    }

    /**
     * Gets the low short of the packed value
     * @return the low 16 bits of the packed value
     */
    final int getLow() {
        // Masking gives 0..65535, never negative.
        return this.packed & 0x0000FFFF;
    }

    /**
     * Gets the first entry of the record
     * @return the first entry of the record
     */
    final int getFirst() {
        return this.first;
    }

    /**
     * Gets the second entry of the record
     * @return the second entry of the record
     */
    final int getSecond() {
        return this.second;
    }

    /**
     * Gets the third entry of the record
     * @return the third entry of the record
     */
    final int getThird() {
        return this.third;
    }

    /**
     * {@inheritDoc}
     */
    public final void writeTo(DataOutput out) throws IOException {
        // Four ints, 16 bytes, matching size(); read must keep the same order.
        out.writeInt(this.packed);
        out.writeInt(this.first);
        out.writeInt(this.second);
        out.writeInt(this.third);
    }

    /**
     * {@inheritDoc}
     */
    public final void readFrom(DataInput in) throws IOException {
        this.packed = in.readInt();
        this.first = in.readInt();
        this.second = in.readInt();
        this.third = in.readInt();
    }

    /**
     * Gets the info of this record in a textual format
     * @return a textual format of the record
     */
    public final String toString() {
        return "RecordProxy: " + getHigh() + ", " + getLow() 
                + ", " + getFirst()
                + ", " + getSecond() + ", " + getThird();
    }
}
