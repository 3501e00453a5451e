/*
 * Holds one geometry entity's scheduling state for a prioritized queue: priority, flag bytes, a
 * start and end value, and lock, done, active and queued markers. addFlags ORs bits into both
 * flags and accumulatedFlags, while setFlags and reset change flags only. reset clears priority,
 * flags and done.
 */
package com.melsanor.model;

import com.melsanor.geom3d.GeomEntity;

/**
 * A prioritized queue entry for a geometry entity.
 */

class QueueItem {
	private GeomEntity geometry = null;
	private double priority = 0.0D;

	/** the <code>flags</code> added since the last reset. */
	private byte flags = 0;
	
	/** the <code>accumulatedFlags</code> are all flags ever added; reset does not clear them. */
	private byte accumulatedFlags = 0;
	
	private double startValue = 0.0D;
	private double endValue = 0.0D;

	/**
	 * A locked item stays in its queue but is skipped by PrioritizedQueue.poll and removeMatching.
	 */
	private boolean locked = false;
	private boolean done = false;
	private int index = 0;
	/**
	 * Starts true; deactivate clears it, and nothing here sets it back.
	 */
	private boolean active = true;
	/**
	 * Set by PrioritizedQueue on insert and cleared on removal; insert ignores an item already
	 * marked queued.
	 */
	private boolean queued = false;

	
	QueueItem(GeomEntity newGeometry) {
		geometry = newGeometry;
	}

	void addFlags(byte newFlags) {
		this.flags |= newFlags;
		this.accumulatedFlags |= newFlags;
	}
	
	void setFlags(byte newFlags) {
		this.flags = newFlags;
	}
	
	byte getFlags() {
		return this.flags;
	}
	
	byte getAccumulatedFlags() {
		return this.accumulatedFlags;
	}
	
	final GeomEntity getGeometry() {
		return geometry;
	}

	/**
	 * Returns the geometry's flags, not this item's flags.
	 */
	final int getDimension() {
		return geometry.getFlags();
	}

	final double getEndValue() {
		return endValue;
	}
	
	final void setEndValue(double end) {
		endValue = end;
	}
	
	final double getStartValue() {
		return startValue;
	}

	final void setStartValue(double start) {
		startValue = start;
	}
	
	final double getPriority() {
		return priority;
	}
	
	/**
	 * Set the priority of the queue item
	 * @param newPriority new priority
	 */
	final void setPriority(double newPriority) {
		this.priority = newPriority;
	}

	final void setLocked(boolean truth) {
		locked = truth;
	}

	final boolean isLocked() {
		return locked;
	}

	/**
	 * Labels flags as type and prints dimension, priority and end value; the start value is not
	 * included.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb
			.append("[ type = ").append(this.flags) //$NON-NLS-1$
			.append(", ").append(getDimension()) //$NON-NLS-1$
			.append(", ").append(priority) //$NON-NLS-1$
			.append(", ").append(endValue) //$NON-NLS-1$
			.append("]"); //$NON-NLS-1$
		return sb.toString();
	}

	public void reset() {
		priority = 0.0d;
		flags = 0;
		done = false;
	}

	final void setDone(boolean newDone) {
		done = newDone;
	}

	final boolean isDone() {
		return done;
	}

	final void setIndex(int indx) {
		index = indx;
	}

	final int getIndex() {
		return index;
	}

	final void deactivate() {
		active = false;
	}

	final boolean isActive() {
		return active;
	}

	final void setQueued(boolean newIsQueued) {
		queued = newIsQueued;
	}
	
	final boolean isQueued() {
		return queued;
	}
}
