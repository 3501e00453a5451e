package com.melsanor.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * An object that writes itself to a data stream and reads itself back.
 */
public interface Streamable {

    /**
     * readFrom has to read the fields in the order writeTo writes them.
     */
    public void writeTo(DataOutput out) throws IOException;

    public void readFrom(DataInput in) throws IOException;
}
