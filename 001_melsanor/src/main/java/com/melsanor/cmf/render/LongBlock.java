/*
 * Holds a fixed-length array of longs that can be written to and read back from a data stream,
 * eight bytes per value in DataOutput's big-endian order; readFrom refills the existing array in
 * place, so the stream must supply exactly that many values.
 */
package com.melsanor.cmf.render;

import com.melsanor.io.Streamable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

class LongBlock implements Streamable {
    private long[] values;
    private final IndexedRecordStore owner;

    public LongBlock(IndexedRecordStore owner, int size) {
        this.owner = owner;

        values = new long[size];
    }

    public long[] getValues() {
        return values;
    }

    public int byteSize() {
        return values.length * 8;
    }

    public final void writeTo(DataOutput output) throws IOException {
        for (int i = 0; i < values.length; i++) {
            output.writeLong(values[i]);
        }
    }

    public final void readFrom(DataInput input) throws IOException {
        for (int i = 0; i < values.length; i++) {
            values[i] = input.readLong();
        }
    }
}
