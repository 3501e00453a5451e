package com.melsanor.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A cacheable object written and read through read and write.
 */
public interface DataStreamable extends Cacheable {

    public void read(DataInput in) throws IOException;

    public void write(DataOutput out) throws IOException;

    /**
     * These defaults let IOStore save and restore the object through read and write.
     */
    default void readFrom(DataInput in) throws IOException {
        read(in);
    }

    default void writeTo(DataOutput out) throws IOException {
        write(out);
    }
}
