package com.melsanor.meta.emf.records;

import java.io.DataInput;
import java.io.IOException;

/**
 * The header of the EMF record being read (EMR: type, then size in bytes including the 8-byte
 * header), handed to the record's read method.
 */
public class EmfReadContext {
    private int type;
    private int size;

    /**
     * Reads the record header: the record type and the record size.
     */
    public void read(DataInput in) throws IOException {
        type = in.readInt();
        size = in.readInt();
    }

    public int getType() {
        return type;
    }

    /**
     * @return the size of the whole record in bytes, header included
     */
    public int getSize() {
        return size;
    }

    /**
     * @return the size of the whole record in bytes, header included, as the records check it
     */
    public int getRecordSize() {
        return size;
    }
}
