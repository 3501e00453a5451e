/*
 * Maps long keys to int values through chained buckets while also linking entries in insertion
 * order from head to tail; put evicts the oldest entry once the count reaches the threshold, and
 * remove recycles the unlinked entry for the next put.
 */
package com.melsanor.geom3d.mesh;

class LongHashMap {
    private LongHashEntry[] buckets;
    private LongHashEntry head;
    private LongHashEntry tail;
    /**
     * Holds at most one entry left by remove, reused by the next put instead of allocating a new
     * one.
     */
    private LongHashEntry freeEntry;
    private int count;
    private int threshold;
    private final JVueMesh mesh;

    public LongHashMap(JVueMesh m, int initialCapacity) {
	this(m, initialCapacity, 0.75f);
    }	// Constructor

    public LongHashMap(JVueMesh m, int initialCapacity, float loadFactor) {
	mesh = m;
	buckets = new LongHashEntry[initialCapacity];
	// Example: capacity 16 with load factor 0.75 gives threshold 12, the most entries kept at
	// once.
	threshold = (int) (initialCapacity * loadFactor);
	head = null;
	tail = null;
	freeEntry = null;
	count = 0;
    }	// LongHashMap

    public void put(long key, int value) {
	// At the threshold the head, the oldest remaining entry, is removed and put is retried, which
	// then finds the count below the threshold.
	if (count >= threshold) {
	    remove(head.key);
	    put(key, value);
	    return;
	}   // if
	int hash = hash(key) & 0x7FFFFFFF;
	int index = hash % buckets.length;

	LongHashEntry old;
	if (freeEntry != null) {
	    old = freeEntry;
	    freeEntry = null;
	} else {
	    old = new LongHashEntry(mesh);
	}   // if .. else
	old.key = key;
	old.value = value;
	old.next = buckets[index];
	buckets[index] = old;
	count++;

	if (head == null) {
	    head = old;
	} else {
	    // While only one entry exists tail stays null, so the second put first points tail at head
	    // before appending.
	    if (tail == null) {
		tail = head;
	    }   // if
	    tail.after = old;
	    old.before = tail;
	    tail = old;
	}   // if .. else
    }   // put

    public int remove(long key) {
	int hash = hash(key) & 0x7FFFFFFF;
	int index = hash % buckets.length;
	LongHashEntry e, prev;
	for (e = buckets[index], prev = null; e != null; prev = e, e = e.next) {
	    if (e.key == key) {
		if (prev != null) {
		    prev.next = e.next;

		} else {
		    buckets[index] = e.next;
		}   // if .. else
		if (e == head) {
		    head = e.after;
		    if (head != null) {
			head.before = null;
			if (head == tail) {
			    tail = null;
			}   // if
		    }   // if
		} else if (e == tail) {
		    tail = e.before;
		    if (tail != null) {
			tail.after = null;
			if (tail == head) {
			    tail = null;
			}   // if
		    }   // if
		} else {
		    e.before.after = e.after;
		    e.after.before = e.before;
		}   // if .. else
		count--;
		int ret = e.value;
		freeEntry = e;
		freeEntry.reset();
		return ret;
	    }   // if
	}   // end of for

	// A missing key also yields 0, so callers cannot tell it apart from a stored 0.
	return 0;
    }	// remove

    public void clear() {
	int k = buckets.length;
	while (--k >= 0) {
	    buckets[k] = null;
	}   // while
	count = 0;
	head = null;
	tail = null;
    }	// clear

    public int size() {
	return count;
    }	// size

    public boolean isEmpty() {
	return count == 0;
    }	// isEmpty

    private int hash(long key) {
	// Folds the high 32 bits into the low ones; for key 0x100000003 the low word becomes 3 xor 1,
	// giving 2.
	return (int) (key ^ (key >> 32));
    }	// hash

}	// Class
