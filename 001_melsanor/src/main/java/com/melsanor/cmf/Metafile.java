/*
 * Contract for a metafile that load fills from a DataInput, given size, mode and write-mode
 * arguments and an IntArrayListener callback.
 */
package com.melsanor.cmf;

import java.io.DataInput;
import java.io.IOException;

public interface Metafile {
	public abstract void load(int preferredSize, int hardLimit, int mode,
			DataInput is, boolean writeMode,
			IntArrayListener largeTableCallback) throws IOException;

	public abstract void reset();
}
