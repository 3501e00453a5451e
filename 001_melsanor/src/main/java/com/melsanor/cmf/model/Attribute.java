package com.melsanor.cmf.model;

import com.melsanor.io.Streamable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Base of the attribute records of a vector page (states, clips, line styles, fills ...).
 * An attribute is read once from the page stream, appended to its band table and read back
 * from there on demand.
 */
public abstract class Attribute implements Streamable {

    /**
     * Reads the fields of this attribute as they stand in the page stream.
     */
    abstract void readBody(DataInput in) throws IOException;

    /**
     * Reads this attribute from the page stream.
     */
    public void read(DataInput in) throws IOException {
        // The page stream holds only the body of an attribute, so reading from it goes straight to
        // readBody.
        readBody(in);
    }

    /**
     * Reads this attribute back from its band table.
     */
    public void readFrom(DataInput in) throws IOException {
        // The band table copy is in the form writeTo produces, so load must read the fields back
        // in that same order.
        load(in);
    }

    public abstract void writeTo(DataOutput out) throws IOException;

    public abstract void load(DataInput in) throws IOException;

}
