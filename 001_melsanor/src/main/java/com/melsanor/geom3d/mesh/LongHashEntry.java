package com.melsanor.geom3d.mesh;

/**
 * Entries are linked in a bucket chain through next, and in insertion order through before and
 * after.
 */
class LongHashEntry {
    long key;
    int value;
    LongHashEntry next;	// pointer to next entry in symbol table lookups
    LongHashEntry after;	// pointer to next entry in ordered traversal
    LongHashEntry before;	// pointer to previous entry in ordered traversal
    private final JVueMesh mesh;

    LongHashEntry(JVueMesh m) {
	mesh = m;
	reset();
    }

    /**
     * Clears the entry so it can be reused from the free slot without keeping stale links.
     */
    final void reset() {
	key = -1L;
	value = -1;
	next = null;
	after = null;
	before = null;
    }   // reset

}	// Class
