package com.melsanor.meta.wmf.records;

import java.io.IOException;

/**
 * This is an abstraction for the WMF standard record; LineTo.
 */
public class WmfLineTo extends PointRecord {

    // ---------------------------------------------------------------------------
    /**
     * constructor for WMF label.
     */
    public WmfLineTo() {
        // Record carrying the line end point as the point read by PointRecord.
        setDescription("LineTo");
    }

    // ---------------------------------------------------------------------------
    /**
     * calls a records specific method on v passing itself.
     * 
     * @param v
     *            a record visitor.
     * @throws IOException
     *             if this object could not be read properly.
     * @throws InterruptedException
     *             if the thread is interrupted. Useful when running a long
     *             process in a separate thread.
     */
    @Override
    public void accept(RecordVisitor v) throws IOException, InterruptedException {
        // Dispatches to the visitor overload for this exact type.
        v.visit(this);
    }
}
