package com.melsanor.meta.wmf.records;

import java.io.IOException;

/**
 * META_PAINTREGION: fills the region of the object table at the given index with the current
 * brush.
 */
public class PaintRegionRecord extends ObjectIndexRecord
{
    public PaintRegionRecord()
    {
        setDescription("PaintRegion");
    }

    /**
     * Calls the visitor's overload for PaintRegionRecord, so each record subclass needs its own
     * accept for that choice.
     */
    @Override
    public void accept(RecordVisitor player)
    	throws IOException, InterruptedException
    {
        player.visit(this);
    }
}
