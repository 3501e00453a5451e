package com.melsanor.model;

/**
 * Holds the results of a data load; set by the
 * <code>DataLoadTask</code> after the loader <code>processRequests()</code>
 * finishes.
 */
class ResultHolder
{
	private Object value = null;
	
	/**
	 * Constructor.
	 */
	private ResultHolder()
	{
	}
	
	/**
	 * Constructor used by the loader; the task argument is not used.
	 */
	ResultHolder(DataLoadTask task)
	{
		this();
	}
	
	/**
	 * Sets given holder's value.
	 *
	 * @param holder the holder to be set
	 * @param obj the value to set
	 * @returns the value that was set
	 */
	static Object setValue(ResultHolder holder, Object obj)
	{
		// No synchronization; the value must be read on the thread that ran the task or after it
		// finished.
		holder.value = obj;
		return obj;
	}
	/**
	 * Gets a holder's value.
	 *
	 * @param holder the holder to check
	 */
	static Object getValue(ResultHolder holder)
	{
		return holder.value;
	}
}
