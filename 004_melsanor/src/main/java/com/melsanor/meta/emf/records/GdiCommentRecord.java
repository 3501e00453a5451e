package com.melsanor.meta.emf.records;

import java.io.DataInput;
import java.io.IOException;

/**
 * EMR_GDICOMMENT: private data of the application that made the metafile; only its size is read
 * (the player skips the data).
 */
public class GdiCommentRecord extends NoBoundsRecord
{
	private int dataSize;

	@Override
	public void read(DataInput in, EmfReadContext context) throws IOException
	{
		// Only the four-byte size is consumed; the comment data after it is left unread here.
		dataSize = in.readInt();
	}

	@Override
	public void accept(EmfRecordVisitor visitor) throws InterruptedException
	{
		visitor.visit(this);
	}

	@Override
	public String toString()
	{
		return "EMF GdiComment: " + dataSize + " bytes";
	}
}
