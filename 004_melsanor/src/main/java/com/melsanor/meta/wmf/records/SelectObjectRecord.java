/*
 * Carries only the inherited object index, read as one signed word, and dispatches to the
 * visitor's SelectObjectRecord overload.
 */
package com.melsanor.meta.wmf.records;

import java.io.IOException;

public class SelectObjectRecord
	extends ObjectIndexRecord
{
	public SelectObjectRecord()
	{
		setDescription("SelectObject");
	}
	
    @Override
    public void accept(RecordVisitor player)
    	throws IOException, InterruptedException
	{
		player.visit(this);
	}
}
