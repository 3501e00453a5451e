/*
 * Enumerates the vertex ids of one edge. When the mesh reports dirty, the full vertex list comes
 * from its topology; otherwise only the two end ids come from getEntityCount. The ids are fixed at
 * construction. The cursor is always parked on the next id that passes the vertex-count filter, so
 * hasNext needs no look-ahead.
 */
package com.melsanor.geom3d.mesh;

import com.melsanor.util.Enumerator;

import java.util.NoSuchElementException;

class LoopVertexEnumerator
	implements Enumerator
{

	LoopVertexEnumerator(MeshBase meshBase, int index)
	{
		mesh = meshBase;
		edgeIndex = index;
		ids = meshBase.isDirty() ? meshBase.getTopology2().getEdgeVertices(index) : (new int[] {
			meshBase.getEntityCount(index, 0), meshBase.getEntityCount(index, 1)
		});
		// A null list from the topology gives an empty enumeration.
		validSize = ids != null ? ids.length : 0;
		// Parks the cursor on the first kept id before any hasNext call.
		validCursor = skipFiltered(0);
	}

	public boolean hasNext()
	{
		return validCursor < validSize;
	}

	public int next()
		throws NoSuchElementException
	{
		if(!hasNext())
			throw new NoSuchElementException("Out of enumerator scoop");
		int index = validCursor++;
		// Moves past filtered ids now, so the next hasNext call is a plain comparison.
		validCursor = skipFiltered(validCursor);
		return ids[index];
	}

	// Skips vertex ids beyond the mesh's current vertex count
	private int skipFiltered(int baseCursor)
	{
		for(; baseCursor < validSize && ids[baseCursor] > mesh.getCount(); baseCursor++);
		return baseCursor;
	}

	private final int ids[];
	private final int edgeIndex;
	private final MeshBase mesh;
	private final int validSize;
	private int validCursor;
}
