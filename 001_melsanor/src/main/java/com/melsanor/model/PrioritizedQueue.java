package com.melsanor.model;

import java.util.ArrayList;

/**
 * A prioritized queue of <code>QueueItem</code>
 * objects backed by an <code>ArrayList</code>.
 */
class PrioritizedQueue {

	private final ArrayList queue = new ArrayList();

	/**
	 * Removes and returns the highest-priority unlocked QueueItem
	 * or <code>null</code> if there is none.
	 * @return The highest-priority unlocked QueueItem
	 */
	public QueueItem poll() {
		// Items are kept in descending priority; the first unlocked one is taken, so locked items
		// never block lower ones.
		QueueItem item = null;

		if (!queue.isEmpty()) {
			for (int i = 0; i < queue.size(); i++) {
				QueueItem _item = (QueueItem) queue.get(i);

				if (!_item.isLocked()) {
					item = _item;
					queue.remove(i);
					item.setQueued(false);
					break;
				}
			}
		}
		return item;
	}

	public void insert(QueueItem newItem) {
		// An item already marked queued is ignored, so no item is in the queue twice.
		if (newItem.isQueued()) return;

		int index = -1;
		for (int i = 0; i < queue.size(); i++) {
			QueueItem itemAti = (QueueItem) queue.get(i);

			// Only the first lower-priority item sets the index; equal priorities keep insertion
			// order.
			if (index < 0  &&  itemAti.getPriority() < newItem.getPriority()) {
				index = i;
			}
		}

		if (index < 0) {
			queue.add(newItem); // after all items of equal or higher priority
		}
		else {
			queue.add(index, newItem); // before the first lower-priority item
		}
		newItem.setQueued(true);

		// Callers must hold this queue's monitor, or notifyAll throws
		// IllegalMonitorStateException.
		notifyAll();
	}

	/**
	 * Returns true if the queue contains the specified element
	 * @param item element whose presence is sought
	 * @return true if the queue contains the specified element
	 */
	public boolean contains(QueueItem item) {
		return queue.contains( item );
	}

	/**
	 * Removes the specified item.
	 * @param item element to remove.
	 * @return <code>true</code> if queue contained the specified element
	 */
	public boolean remove(QueueItem item) {
		// Clears the queued flag even when the item was not in the queue.
		item.setQueued(false);
		return queue.remove( item );
	}

	/**
	 * Returns <code>true</code> if queue is empty
	 * @return <code>true</code> if queue is empty
	 */
	public boolean isEmpty() {
		return queue.isEmpty();
	}

	/**
	 * Removes all items from queue.
	 */
	public void clear() {
		// Clears the items' queued flags so insert accepts those items afterwards.
		for (int i = 0; i < queue.size(); i++) {
			((QueueItem) queue.get(i)).setQueued(false);
		}
		queue.clear();
	}

	/**
	 * Returns the number of items in the queue
	 */
	public int size() {
		return queue.size();
	}

	/**
	 * Removes all unlocked items whose flags are all contained in the mask
	 * @param matchMask mask that must contain every bit of an item's <code>flags</code>
	 */
	public void removeMatching(byte matchMask) {
		// Walks backwards so removals do not shift items not yet visited.
		for (int i = queue.size() - 1; i >= 0; i--) {
			QueueItem item = (QueueItem) queue.get(i);
			if (!item.isLocked()) {
				// The byte cast keeps the check to the low eight bits; an item with no flags
				// always matches.
				if ((byte) (item.getFlags() & ~matchMask) == 0) {
					item.setQueued(false);
					queue.remove(item);
				}
			}
		}
	}
}
