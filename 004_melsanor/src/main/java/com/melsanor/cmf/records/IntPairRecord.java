/*
 * Base for records that carry just two ints from the stream; subclasses supply the visitor
 * dispatch.
 */
package com.melsanor.cmf.records;

import com.melsanor.cmf.util.StreamReader;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.util.MathUtil;

import java.io.DataInput;
import java.io.IOException;

public abstract class IntPairRecord extends MetaRecord {

    private int value1;
    private int value2;
    private int[] ints = new int[4];

    @Override
    public void read(DataInput input, ReadContext context) throws IOException {
        int[] ints = this.ints;
        // Consumes exactly two ints and nothing more; no parent read follows.
        StreamReader.readInts(input, 2, ints);
        value1 = ints[0];
        value2 = ints[1];
    }

    @Override
    public PAN_Rectangle expandBounds(PAN_Rectangle bounds) {
        // Returns null whatever bounds is passed in.
        return null;
    }

    public int getValue1() {
        return value1;
    }

    public int getValue2() {
        return value2;
    }

    public int getProduct() {
        // Passes both values to MathUtil.combine, first value first.
        return MathUtil.combine(getValue1(), getValue2());
    }
}
