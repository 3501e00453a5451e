/*
 * Carries only the inherited object index and dispatches to the visitor's SelectClipRegionRecord
 * overload, kept separate from object selection.
 */
package com.melsanor.meta.wmf.records;

import java.io.IOException;

public class SelectClipRegionRecord
	extends ObjectIndexRecord
{
	public SelectClipRegionRecord()
	{
		setDescription("SelectClipRegion");
	}

    @Override
    public void accept(RecordVisitor player)
    	throws IOException, InterruptedException
	{
		player.visit(this);
	}
	
}
