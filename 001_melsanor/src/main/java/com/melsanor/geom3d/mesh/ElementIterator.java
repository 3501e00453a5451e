/*
 * Yields, in rising order, every position below getFaceCount2() that isVertexFlagged accepts,
 * shifted to a 1-based ID, with one value prefetched.
 */
package com.melsanor.geom3d.mesh;

import com.melsanor.util.Enumerator;

import java.util.NoSuchElementException;

/**
 * ElementIterator.java
 * Enumerator for mesh element IDs
 */
class ElementIterator implements Enumerator
{
	ElementIterator(MeshTopology owner)
	{
		topology = owner;
		index = 0;
		ready = seekNext();
	}

	/**
	 * Enumerator methods
	 */
	public boolean hasNext() { return ready; }
	public int next() throws NoSuchElementException
	{
		if (!hasNext())
			throw new NoSuchElementException("Out of enumerator scoop");

		// seekNext leaves index one past the flagged slot. If slot 0 is flagged, index is 1 here
		// and next returns 1.
		int temp = index;
		ready = seekNext();

		return temp;
	}
	
	private boolean seekNext()
	{
		boolean validEntity = false;
		
		// The count is read again on every pass.
		while (index < topology.getGeometry().getFaceCount2() && !validEntity)
			validEntity = topology.isVertexFlagged(index++);
			
		return validEntity;
	}
	
	// Data fields
	private final MeshTopology topology;
	private int index;
	private boolean ready;
}
