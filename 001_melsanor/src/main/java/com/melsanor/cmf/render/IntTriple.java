package com.melsanor.cmf.render;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A utility class for storing three int values
 */
class IntTriple implements com.melsanor.io.DataStreamable {
    /**
     * The first value
     */
    private int first;

    /**
     * The second value
     */
    private int second;

    /**
     * The third value
     */
    private int third;

    /**
     * Constructor
     */
    IntTriple() {
    }

    /**
     * Constructor
     * @param f the first value
     * @param s the second value
     * @param t the third value
     */
    IntTriple(int f, int s, int t) {
        set(f, s, t);
    }

    /**
     * Sets the values
     * @param f the first value
     * @param s the second value
     * @param t the third value
     */
    final void set(int f, int s, int t) {
        // All three are set together so the triple is never left partly updated by this method.
        this.first = f;
        this.second = s;
        this.third = t;
    }

    /**
     * Gets the first value
     * @return the first value
     */
    int getFirst() {
        return this.first;
    }

    /**
     * Gets the second value
     * @return the second value
     */
    int getSecond() {
        return this.second;
    }

    /**
     * Gets the third value
     * @return the third value
     */
    int getThird() {
        return this.third;
    }

    /**
     * {@inheritDoc}
     */
    public void write(DataOutput out) throws IOException {
        // Field order here must match read and the 12 bytes in size(); each writeInt is four
        // big-endian bytes.
        out.writeInt(this.first);
        out.writeInt(this.second);
        out.writeInt(this.third);
    }

    /**
     * {@inheritDoc}
     */
    public void read(DataInput in) throws IOException {
        this.first = in.readInt();
        this.second = in.readInt();
        this.third = in.readInt();
    }

    /**
     * Determines the byte length of a struct
     * @return three 4-byte integers
     */
    public static int size() {
        // Three ints of four bytes each; must change with write and read.
        return 12;
    }
}
