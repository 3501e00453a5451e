package com.melsanor.io;

import com.melsanor.core.PAN_CtlPoint;

import java.io.DataInput;
import java.io.IOException;

/**
 * Typed reading from a byte array at a position that can be moved (see StreamFactory).
 */
public interface ByteArrayStream extends DataInput {

    /**
     * Moves the read position.
     */
    public void seek(int position) throws IOException;

    /**
     * @return the whole byte array
     */
    public byte[] toByteArray();

    /**
     * Reads a 2D point (x and y doubles).
     */
    public PAN_CtlPoint readCtlPoint() throws IOException;
}
