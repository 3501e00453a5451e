package com.melsanor.meta.wmf.records;

import java.io.IOException;

/**
 * This is an abstraction for the WMF standard record; RestoreDC.
 */
public class WmfRestoreContext extends ObjectIndexRecord {

    // ---------------------------------------------------------------------------
    /**
     * constructor for WMF label.
     */
    public WmfRestoreContext() {
        // Record whose single value is read as an object index by ObjectIndexRecord.
        setDescription("RestoreContext");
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
