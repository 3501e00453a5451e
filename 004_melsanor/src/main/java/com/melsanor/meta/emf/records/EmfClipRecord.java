package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_Rectangle;

/**
 * Base of the EMF records that change the clipping region; they draw nothing.
 */
public abstract class EmfClipRecord extends EmfBoundedRecord
{
	@Override
	public PAN_Rectangle computeBounds(PAN_Rectangle result)
	{
		// Clip records change no pixels, so they add nothing to the drawing bounds and return
		// null.
		return null;
	}

	/**
	 * @return the name of a region combination mode
	 */
	protected static String clipModeName(int mode)
	{
		switch (mode)
		{
			case 1: return "RGN_AND";
			case 2: return "RGN_OR";
			case 3: return "RGN_XOR";
			case 4: return "RGN_DIFF";
			case 5: return "RGN_COPY";
			// Modes outside 1 to 5 still print, with the raw number.
			default: return "unknown (" + mode + ")";
		}
	}
}
