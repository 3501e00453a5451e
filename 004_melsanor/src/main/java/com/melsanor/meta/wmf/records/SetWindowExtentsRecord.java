/*
 * Reads the window extents as one PointRecord point, y word first, and dispatches to its own
 * visitor overload.
 */
package com.melsanor.meta.wmf.records;

import java.io.IOException;

public class SetWindowExtentsRecord 
	extends PointRecord
 {
    public SetWindowExtentsRecord()
	{
		setDescription("SetWindowExtents");
	}

    @Override
    public void accept(RecordVisitor player)
    	throws IOException, InterruptedException
    {
		player.visit(this);
	}

}
