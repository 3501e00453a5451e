package com.melsanor.cmf.util;

/**
 * A request to bring one chunk of a band stream back into memory.
 */
class RangeRequest
{

	/**
	 * Both fields are final, so a request always names the same store and chunk index.
	 */
	private final BandStream store;

	private final int index;

	RangeRequest(BandStream store, int index)
	{
		this.store = store;
		this.index = index;
	}

	final BandStream getStore()
	{
		return store;
	}

	final int getIndex()
	{
		return index;
	}

} // end class RangeRequest
