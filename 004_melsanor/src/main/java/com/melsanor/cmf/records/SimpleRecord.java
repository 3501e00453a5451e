package com.melsanor.cmf.records;

import java.io.IOException;

/**
 * Represents a simple record.
 * 
 *
 */
public class SimpleRecord extends IntPairRecord
{
    /**
     * See superclass comment.
     * 
     * @param metaVisitor The caller supplied MetaVisitor.
     * @exception IOException Thrown if a IO error occurs.
     * @exception InterruptedException Thrown if the current Thread is
     * interrupted.
     */
    @Override
    public void accept(MetaVisitor metaVisitor)
    throws IOException, InterruptedException
    {
        // Dispatches to the SimpleRecord overload. All reading is inherited from IntPairRecord.
        metaVisitor.visit(this);
    }
}
