package com.melsanor.model;

import com.melsanor.cmf.IntArrayListener;

/**
 * Forwards requested band lists from an <code>EnhancedCmfPage</code>
 * to its band loader.
 */
class BandRequestForwarder implements IntArrayListener
{
	private final EnhancedCmfPage owner;
	
	/**
	 * Constructor.
	 *
	 * @param owner the parent page
	 */
	BandRequestForwarder(EnhancedCmfPage owner)
	{
		this.owner = owner;
	}
	
	/**
	 * Called with the band list indices to request.
	 */
	public void accept(int[] data)
	{
		((CmfBandLoader) owner.getLoader()).requestBands(data);
	}
}
