/*
 * Lazily enumerates the vertices whose material index in the mesh's second topology equals the
 * given value, with advance scanning ahead so hasNext is known before next is called.
 */
package com.melsanor.geom3d.mesh;

import com.melsanor.util.Enumerator;

import java.util.NoSuchElementException;

class MatchEnumerator implements Enumerator {
    private final JVueMesh mesh;
    private int position;
    private boolean hasMore;
    private final int value;

    MatchEnumerator(JVueMesh m, int v) {
	mesh = m;
	value = v;
	position = 0;
	hasMore = advance();
    }	// Constructor

    public boolean hasNext() {
	return hasMore;
    }   // hasNext

    public int next() throws NoSuchElementException {
	if (!hasNext()) {
	    throw new NoSuchElementException("Out of enumerator scope");
	}   // if

	// The counter was already moved past the match by advance, so a match at vertex 0 is returned
	// as 1.
	int ret = position;
	hasMore = advance();
	return ret;
    }   // next

    private boolean advance() {
	boolean found = false;

	MeshTopology table = mesh.getTopology2();
	int n = mesh.getVertexCount();
	while (position < n && !found) {
	    found = (table.getMaterialIndex(position++) == value);
	}   // while

	return found;
    }

}	// Class
