/*
 * Represents a save-context record that has no operands. read consumes nothing, accept dispatches
 * to the visitor, and getBounds returns null.
 */
package com.melsanor.meta.wmf.records;

import com.melsanor.core.PAN_Rectangle;

import java.io.DataInput;
import java.io.IOException;

public class SaveContextRecord extends WmfRecord {
    public SaveContextRecord() {
        setDescription("SaveContext");
    }

    /**
     * Consumes no bytes, so the stream position is left exactly where the caller put it.
     */
    @Override
    public void read(DataInput paramDataInput, WmfRecordHeader paramWmfRecordHeader)
            throws IOException
    {
    }

    @Override
    public void accept(RecordVisitor paramRecordVisitor)
            throws IOException, InterruptedException {
        paramRecordVisitor.visit(this);
    }

    @Override
    public PAN_Rectangle getBounds(PAN_Rectangle paramPAN_Rectangle) {
        return null;
    }
}
