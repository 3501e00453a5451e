/*
 * Labels itself MoveTo and, on accept, hands itself to the visitor's MoveToRecord overload.
 */
package com.melsanor.meta.wmf.records;

import java.io.IOException;

public class MoveToRecord
    extends PointRecord
{
    public MoveToRecord()
    {
        setDescription("MoveTo");
    }

    @Override
    public void accept(RecordVisitor visitor) throws IOException, InterruptedException
    {
        visitor.visit(this);
    }
}
