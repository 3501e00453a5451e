/*
 * Enumerates the value of every HashEntry in a bucket array, in ascending bucket order and in
 * chain order within a bucket. hasMoreElements may load the next non-empty bucket into current for
 * nextElement to consume, and nextElement throws NoSuchElementException when no entries remain.
 */
package com.melsanor.util;

class HashTableValueEnumeration implements java.util.Enumeration {
    int index;
    HashEntry[] buckets;
    HashEntry current;

    HashTableValueEnumeration(HashEntry[] buckets) {
	super();
	this.buckets = buckets;
	index = 0;
	current = null;
    }

    public boolean hasMoreElements() {
	if (current != null) {
	    return true;
	}
	for (; index < buckets.length; ) {
	    current = buckets[index++];
	    if (current != null) {
		return true;
	    }
	}
	return false;
    }

    public Object nextElement() {
	Object obj;
	if (current == null) {
	    for (; index < buckets.length; ) {
		current = buckets[index++];
		if (current != null) {
		    break;
		}
	    }
	}
	if (current == null) {
	    throw new java.util.NoSuchElementException("EnumerationImpl");
	}
	obj = current.value;
	current = current.next;
	return obj;
    }
}
