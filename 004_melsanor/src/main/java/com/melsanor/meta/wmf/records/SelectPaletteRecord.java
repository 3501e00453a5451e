/*
 * Palette-selection record that keeps the reading inherited from ObjectIndexRecord and adds only
 * its description and its visitor dispatch.
 */
package com.melsanor.meta.wmf.records;

import java.io.IOException;

public class SelectPaletteRecord extends ObjectIndexRecord
{
    public SelectPaletteRecord()
    {
        setDescription("SelectPalette");
    }

    @Override
    public void accept(RecordVisitor paramRecordVisitor)
            throws IOException, InterruptedException
    {
        paramRecordVisitor.visit(this);
    }
}
