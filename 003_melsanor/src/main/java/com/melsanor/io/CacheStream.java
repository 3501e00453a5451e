package com.melsanor.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Reading and writing at absolute positions of a cache file, with int and float arrays in one
 * call (see CacheFile).
 */
public interface CacheStream extends DataInput, DataOutput {

    /**
     * Moves to a byte offset from the beginning of the file.
     */
    public void seek(int offset) throws IOException;

    /**
     * offset and length select the part of values to fill or write; seek positions are int, so
     * only the first 2^31-1 bytes can be reached.
     */
    public void readArray(int[] values, int offset, int length) throws IOException;

    public void readArray(float[] values, int offset, int length) throws IOException;

    public void writeArray(int[] values, int offset, int length) throws IOException;

    public void writeArray(float[] values, int offset, int length) throws IOException;
}
