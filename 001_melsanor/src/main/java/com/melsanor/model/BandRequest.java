package com.melsanor.model;

/**
 * Instances of this class represent a request for band data.  It keeps
 * track of how much data has been received and has helper methods for
 * determining the completion status of the request; it is managed by
 * the <code>CmfBandLoader</code>.
 */
class BandRequest
{
	private final CmfBandLoader owner;
	private int bandListIndex = 0;
	private int endBand = 0;
	/**
	 * Offset within the band list at which the next fetch starts.
	 */
	private int nextRequestBand = 0;			// next band that should be requested
	
	/**
	 * Constructor.
	 *
	 * @param l the cmf band loader that processes the request
	 * @param bandListIndex the index of the band list for this request
	 */
	BandRequest(CmfBandLoader l, int bandListIndex)
	{
		this.owner = l;
		this.bandListIndex = bandListIndex;
		this.endBand = 0;
		this.nextRequestBand = 0;
	}
	/**
	 * Returns the band list index for this request.
	 */
	final int getBandListIndex()
	{
		return this.bandListIndex;
	}
	/**
	 * Sets the end band index for this request.
	 */
	final void setEndBand(int bandIndex)
	{
		// Stored as one past the last band index; -1 marks a request whose length the server has
		// not reported.
		this.endBand = bandIndex;
	}
	/**
	 * Returns the end band index for this request.
	 */
	final int getEndBand()
	{
		return this.endBand;
	}
	/**
	 * Sets the index of the next band that should be requested.
	 */
	final void setNextRequestBand(int bandIndex)
	{
		this.nextRequestBand = bandIndex;
	}
	/**
	 * @returns the next band index that should be requested.
	 */
	final int getNextRequestBand()
	{
		return this.nextRequestBand;
	}
	/**
	 * Indicates if the end band index is marked as -1.
	 */
	final boolean isFinal()
	{
		// True only while the end is unknown, before any reply sets a real end.
		return endBand == -1;
	}
	/**
	 * Indicates if all the data for the request has been loaded.
	 */
	final boolean isComplete()
	{
		int end = getEndBand();
		// An end of 0 or less never counts as complete, so new and open-ended requests keep being
		// fetched; with end 10 and next 10 it is complete.
		return end > 0 && getNextRequestBand() >= end;
	}
	/**
	 * Requests are equal when they have the same band list index.
	 */
	public boolean equals(Object o)
	{
		// Equality uses only the band list index, matching the one-request-per-list rule kept by
		// requestBands; hashCode is not overridden.
		if (o instanceof BandRequest)
		{
			return getBandListIndex() == ((BandRequest)o).getBandListIndex();
		}
		return false;
	}
}
