package com.melsanor.meta.wmf.records;

import java.io.IOException;

/**
 * Record that sets the text color; the color is parsed by WmfSetColor.
 */
public class WmfSetTextColor extends WmfSetColor {

    // ---------------------------------------------------------------------------
    /**
     * constructor for Record Label
     */
    public WmfSetTextColor() {
        setDescription("SetTextColor");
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
