/*
 * Returns a fixed count of indices from a MeshElement, where the count is getOffset(type, id) from
 * the topology. Normally the indices are read in order. For type 8 every read after the first
 * repeats the last index: with four indices and a count of 3 it yields indices 0, 3 and 3.
 */
package com.melsanor.geom3d.mesh;

import com.melsanor.util.Enumerator;

import java.util.NoSuchElementException;

/**
 * TopologyIterator.java
 * Enumerator for face ID/adjacent edges
 */
class TopologyIterator implements Enumerator
{
	TopologyIterator(MeshTopology owner, int queryType, int queryID, MeshElement restrictions)
	{
		topology = owner;
		type = queryType;
		id = queryID;
		source = restrictions;
		position = 0;
		// The count comes from the topology, not from source, so the two must agree or getIndex is
		// asked for positions past the source.
		remaining = topology.getOffset(type, id);
	}

	/**
	 * Enumerator methods
	 */
	public boolean hasNext()
	{
		return (remaining > 0);
	}
	
	public int next() throws NoSuchElementException
	{
		if (!hasNext())
			throw new NoSuchElementException("Out of enumerator scoop");
			
		// The position advances before the type 8 reset, so that reset overrides the increment.
		int temp = source.getIndex(position++);
		
		if (type == 8)
			position = source.getIndexCount() - 1;	// continue from the last index

		--remaining;
		return temp;
	}
	
	// Data fields
	private int position;
	private int remaining;
	
	// Query parameters and source
	private final int type, id;
	private final MeshElement source;
	private final MeshTopology topology;
}
