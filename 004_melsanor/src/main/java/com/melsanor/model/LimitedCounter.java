package com.melsanor.model;

/**
 * Keeps track of the number of times an item is being counted versus a
 * limit on how many times it may appear.
 */
class LimitedCounter {
	/**
	 * The id alone defines equality. The limit and count are ignored.
	 */
	private int id;

	private int limit;

	private int count;

	/**
	 * Constructs a LimitedCounter with the specified id.
	 *
	 * @param  id  the id associated with this limit counter
	 */
	LimitedCounter(int id) {
		this.id = id;
		// A limit of 0 counts as no limit reached. A limit of -1 means unlimited.
		this.limit = 0;
		this.count = 0;
	}

	/**
	 * Returns the id associated with this limit counter.
	 *
	 * @return  the id associated with this limit counter
	 */
	final int getId() {
		return this.id;
	}

	/**
	 * Updates the limit of how many occurences of an item may appear.
	 *
	 * @param  limit  the limit to set
	 */
	final void setLimit(int limit) {
		this.limit = limit;
	}

	/**
	 * Returns the maximum number of times an item may appear.
	 *
	 * @return  the maximum number of times an item may appear
	 */
	final int getLimit() {
		return this.limit;
	}

	/**
	 * Updates the count for this item.
	 *
	 * @param  count  the count to set
	 */
	final void setCount(int count) {
		this.count = count;
	}

	/**
	 * Returns the number of occurences of the associated item.
	 *
	 * @return  the number of occurences of the associated item
	 */
	final int getCount() {
		return this.count;
	}

	/**
	 * Returns true if the maximum number of occurences is unlimited.
	 *
	 * @return  true if the maximum number of occurences is unlimited
	 */
	final boolean isUnlimited() {
		return this.limit == -1;
	}

	/**
	 * Returns true if the limit has been reached for this limited counter.
	 *
	 * @return  true if the limit has been reached for this limited counter
	 */
	final boolean isLimitReached() {
		int lmt = getLimit();
		// A limit of 0 or -1 is never reached. Example: limit 3 is reached once count is 3.
		return (lmt > 0) && (getCount() >= lmt);
	}

	/**
	 * @see Object#equals
	 */
	@Override
	public boolean equals(Object obj) {
		// equals is overridden without hashCode, so hash-based collections will not match counters
		// by id.
		if (obj instanceof LimitedCounter) {
			LimitedCounter counter = (LimitedCounter) obj;
			return (getId() == counter.getId());
		}
		return false;
	}
}
