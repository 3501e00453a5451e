/*
 * Indexes the glyphs of one font by character code. addGlyph appends a glyph to a band table and
 * remembers its row, and getGlyph looks that row up and reads it back into an object the caller
 * supplies.
 */
package com.melsanor.cmf.model;

import com.melsanor.cmf.util.BandTable;
import com.melsanor.util.IntHashtable;
import com.melsanor.util.Messages;

import java.io.IOException;

class FontTable
{
    private BandTable glyphList;
    private IntHashtable glyphIndex;
    private final RecordStore owner;

    public FontTable(RecordStore ownerRecordStore)
    {
        this.owner = ownerRecordStore;
        this.glyphList = new BandTable(100, ModelIndex.recordSize(), ownerRecordStore.getContext(), "Text Glyph List");
        this.glyphIndex = new IntHashtable();
    }

    /**
     * Logs and returns null when no glyph was added for this character code; otherwise reads the
     * stored row into the given object.
     */
    public ModelIndex getGlyph(int paramInt, ModelIndex paramModelIndex)
        throws IOException
    {
        Integer localInteger = (Integer)this.glyphIndex.get(paramInt);
        if (localInteger == null)
        {
            Messages.error("Missing glyph for index = " + paramInt + ", character \"" + paramInt + "\"!");
            return null;
        }
        return (ModelIndex)this.glyphList.readAt(localInteger.intValue(), paramModelIndex);
    }

    public void addGlyph(ModelIndex paramModelIndex)
        throws IOException
    {
        // The count before appending is the new glyph's row; a repeated character code is remapped
        // to the latest row.
        int i = this.glyphList.getCount();
        this.glyphList.append(paramModelIndex);
        this.glyphIndex.put(paramModelIndex.getCharCode(), new Integer(i));
    }
}
