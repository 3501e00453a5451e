/*
 * Carries only the object index read by ObjectIndexRecord and dispatches to the visitor's
 * DeleteObjectRecord overload.
 */
package com.melsanor.meta.wmf.records;

import java.io.IOException;

public class DeleteObjectRecord
	extends ObjectIndexRecord
{
	public DeleteObjectRecord()
	{
		setDescription("DeleteObject");
	}
	
    @Override
    public void accept(RecordVisitor player)
    	throws IOException, InterruptedException
	{
		player.visit(this);
	}
}
