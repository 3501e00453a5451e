package com.melsanor.cmf.util;

/**
 * A request to save a band to the disk cache, or to restore it from there.
 */
class BandRequest
{

	private final CachedBand band;

	/**
	 * True to save the band to the disk cache, false to restore it from there.
	 */
	private final boolean save;

	BandRequest(CachedBand band, boolean save)
	{
		this.band = band;
		this.save = save;
	}

	final CachedBand getBand()
	{
		return band;
	}

	final boolean isSave()
	{
		return save;
	}

} // end class BandRequest
