/*
 * Reads exactly like ArcRecord and differs only in dispatching to the visitor's PieRecord
 * overload.
 */
package com.melsanor.meta.wmf.records;

import java.io.IOException;

public class PieRecord extends ArcRecord {
	public PieRecord() {
		setDescription("Pie");
	}

    @Override
    public void accept(RecordVisitor player)
    	throws IOException, InterruptedException
	{
		player.visit(this);
	}

}
