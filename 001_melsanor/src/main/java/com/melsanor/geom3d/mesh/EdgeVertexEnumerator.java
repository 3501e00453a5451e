/*
 * Enumerates the two end vertex ids of one edge by asking the mesh for rank 0 and then rank 1 of
 * that edge through getEntityCount.
 */
package com.melsanor.geom3d.mesh;

import com.melsanor.util.Enumerator;

import java.util.NoSuchElementException;

class EdgeVertexEnumerator
	implements Enumerator
{

	EdgeVertexEnumerator(MeshBase meshBase, int index)
	{
		mesh = meshBase;
		edgeIndex = index;
		validCursor = 0;
	}

	public boolean hasNext()
	{
		// An edge has exactly two ranks, so the cursor runs 0, 1 and stops at 2.
		return validCursor < 2;
	}

	public int next()
		throws NoSuchElementException
	{
		if(!hasNext())
			throw new NoSuchElementException("Out of enumerator scoop");
		else
			return mesh.getEntityCount(edgeIndex, validCursor++);
	}

	private final MeshBase mesh;
	private final int edgeIndex;
	private int validCursor;
}
