/*
 * Reads a record holding two ints and a flag word, then lets the parent read its own data, and
 * passes itself to a visitor; it adds nothing to bounds, and each of the four boolean getters
 * tests one bit of the flag word.
 */
package com.melsanor.cmf.records;

import com.melsanor.cmf.util.StreamReader;
import com.melsanor.core.PAN_Rectangle;

import java.io.DataInput;
import java.io.IOException;

public class BoxedRecord extends MetaRecord {

    private static final int TYPE_A = 1 << 3;
    private static final int TYPE_B = 1 << 4;
    private static final int FLAG_C = 1 << 5;
    private static final int FLAG_D = 1 << 6;
    private int value1;
    private int value2;
    private int flags;
    /**
     * Scratch buffer kept per instance and reused on every read; only the first three slots are
     * filled.
     */
    private int[] ints = new int[4];

    @Override
    public void read(DataInput input, ReadContext context) throws IOException {
        int[] ints = this.ints;
        StreamReader.readInts(input, 3, ints);
        value1 = ints[0];
        value2 = ints[1];
        flags = ints[2];
        super.read(input, context);
    }

    @Override
    public void accept(MetaVisitor visitor) throws IOException, InterruptedException {
        visitor.visit(this);
    }

    /**
     * Nothing to expand.
     */
    @Override
    public PAN_Rectangle expandBounds(PAN_Rectangle bounds) {
        return bounds;
    }

    public boolean isFlagC() {
        // Tests bit 3 (value 8); for flags 0x48 both this and isFlagF return true.
        return (flags & TYPE_A) != 0;
    }

    public boolean isFlagD() {
        return (flags & TYPE_B) != 0;
    }

    public boolean isFlagE() {
        return (flags & FLAG_C) != 0;
    }

    public boolean isFlagF() {
        return (flags & FLAG_D) != 0;
    }

    public int getValue1() {
        return value1;
    }

    public int getValue2() {
        return value2;
    }

}
