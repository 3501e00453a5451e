/*
 * Base for records that carry an entity handle as two ints, high word first, then low word;
 * subclasses add only visitor dispatch. getEntityHandle combines the two words through
 * EntityHandle.getHandle, and getBounds always returns null.
 */
package com.melsanor.cmf.records;

import com.melsanor.cmf.util.DataReader;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.util.EntityHandle;

import java.io.DataInput;
import java.io.IOException;

public abstract class HandleRecord extends MetaRecord {
    private int handleHigh;
    private int handleLow;
    private int[] handleWords = new int[4];

    /**
     * Unlike the geometry records, read does not call super.read, so it consumes only the two ints
     * here.
     */
    public void read (DataInput di, RecordHeader header) throws IOException {
        int[] iArray = handleWords;
        DataReader.readInts(di, 2, iArray);
        handleHigh = iArray[0];
        handleLow = iArray[1];
    }

    public PAN_Rectangle getBounds (PAN_Rectangle r) {
        return null;
    }

    public int getHandleHigh () {
        return handleHigh;
    }

    public int getHandleLow () {
        return handleLow;
    }

    public int getEntityHandle () {
        return EntityHandle.getHandle(getHandleHigh(), getHandleLow());
    }

}
