package com.melsanor.smaction.dialogs;

import com.melsanor.core.Vec3DCollision;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** A specialized and simplified cache-like hashtable used to cache collisions' results. */
public class CollisionsCache {
	/**
	 * Cache of collision results keyed by pair id, valid for a single tolerance. When full it
	 * overwrites entries in insertion order, round-robin.
	 */
	int initialCapacity;

	/**
	 * Once entries reaches this count, every put evicts one key. With a maxSize of 0 the first put
	 * reads slot 0 of an empty order vector and throws.
	 */
	int maxSize;

	/**
	 * Index in order of the next key to evict. After the cache fills it stays between 0 and
	 * order.size() - 1.
	 */
	int nextIndex;

	double tolerance;

	Hashtable entries;

	/**
	 * Keys in slot order. Putting a key that is already cached adds it to order a second time, so
	 * order can hold more slots than entries has keys.
	 */
	Vector order;

	/** Creates the cache with the given maximum number of entries.
	 * 
	 * @param initialCapacity
	 *            the cache initial capacity
	 * @param maxSize
	 *            the maximum size of the cache.
	 * @param tolerance
	 *            the tolerance of the cached results. */
	public CollisionsCache(int initialCapacity, int maxSize, double tolerance) {
		nextIndex = 0;
		this.initialCapacity = initialCapacity;
		this.maxSize = maxSize;
		entries = new Hashtable(initialCapacity);
		order = new Vector(initialCapacity);
		this.tolerance = tolerance;
	}

	/** Add the specified key / value at the top the cache.
	 * 
	 * @param key
	 *            the key to add
	 * @param value
	 *            the value to add */
	public void put(Object key, Vec3DCollision value) {
		// When full, the slot at nextIndex is evicted and reused, and the cursor wraps around.
		// Below maxSize the key is just appended.
		if (entries.size() >= maxSize) {
			// recycle the oldest entry
			entries.remove(order.elementAt(nextIndex));
			// The new key takes the evicted key's slot, so order keeps its size once full.
			// Example: with maxSize 3 holding a, b, c, putting d replaces a at slot 0 and moves
			// the cursor to 1.
			order.setElementAt(key, nextIndex++);
			if (nextIndex >= order.size())
				nextIndex = 0;
		} else
			order.addElement(key);
		// Hashtable throws NullPointerException on a null key or value, and it does so after order
		// has already been changed.
		entries.put(key, value);
	}

	/** Retrieves the entry with the specified key if there is any in the cache.
	 * 
	 * @param key
	 *            the key of the cached value
	 * @return a Vec3DCollision object or null if none exists */
	public Vec3DCollision get(Object key) {
		return (Vec3DCollision) entries.get(key);
	}

	/** Removes an entry from the cache.
	 * 
	 * @param key
	 *            the key of the entry to erase
	 * @return the removed entry, if it does exist. */
	public Vec3DCollision remove(Object key) {
		Vec3DCollision value = (Vec3DCollision) entries.remove(key);
		if (value != null) {
			// Removing an entry shifts the order vector, so the cursor is moved back to keep
			// pointing at the same oldest key. It wraps to the end when it drops below zero.
			int indx = order.indexOf(key);
			order.removeElementAt(indx);
			if (nextIndex >= indx)
				--nextIndex;
			if (nextIndex < 0)
				nextIndex = order.size() - 1;
		}
		return value;
	}

	/** Checks if the key is in the cache
	 * 
	 * @return true if the cache contains the specified key. */
	public boolean containsKey(Object key) {
		return entries.containsKey(key);
	}

	/** Clears the cache. All entries are erased. */
	public void clear() {
		entries.clear();
		order.removeAllElements();
		// The tolerance is kept. setTolerance calls this before it stores the new value.
		nextIndex = 0;
	}

	/** Returns the size of the cache.
	 * 
	 * @return the current size of the cache. */
	public int size() {
		return entries.size();
	}

	/** Returns an enumeration view of the keys in the cache.
	 * 
	 * @return an enumeration object of the keys in the cache. */
	public Enumeration keys() {
		// Keys come in Hashtable order, not in eviction order.
		return entries.keys();
	}

	/** Sets the new tolerance, and clears the cache if the tolerance has changed.
	 * 
	 * @param tolerance
	 *            the new tolerance. */
	public void setTolerance(double tolerance) {
		// Results computed with another tolerance are invalid, so a tolerance change empties the
		// cache.
		if (this.tolerance != tolerance)
			clear();
		this.tolerance = tolerance;
	}

	/** Gets the cache's tolerance
	 * 
	 * @return the tolerance of the cached results. */
	public double getTolerance() {
		return tolerance;
	}
}
