/*
 * Yields vertex IDs gathered from several vertex lists, looking one value ahead so that hasNext is
 * a simple test. An outer enumerator from topology.enumerateNeighbors(8) supplies IDs. Each ID
 * that isDegenerate accepts opens an inner enumerator from the geometry's getVerticesOf. Inner
 * values are returned only when isVertexFlagged accepts the value minus one. A value of 0 marks
 * the end.
 */
package com.melsanor.geom3d.mesh;

import com.melsanor.util.Enumerator;

import java.util.NoSuchElementException;

/**
 * AdjacencyIterator.java
 * Enumerator for manifold vertex adjacency list
 */
class AdjacencyIterator implements Enumerator
{
	AdjacencyIterator(MeshTopology owner)
	{
		topology = owner;
		outer = topology.enumerateNeighbors( 8 );
		inner = openNextInner();
		// This prefetch needs inner to be open already, so the three assignments must stay in this
		// order.
		nextValue = advance();
	}

	/**
	 * Enumerator methods
	 */
	public boolean hasNext() { return nextValue != 0; }
	public int next() throws NoSuchElementException
	{
		if (!hasNext())
			throw new NoSuchElementException("Out of enumerator scoop");

		int temp = nextValue;
		// The next value is prefetched only after the current one is saved.
		nextValue = advance();
		
		return temp;
	}
	
	// Returns the next flagged vertex ID, or 0 when exhausted.
	private int advance()
	{
		int next;
		
		do {
			next = nextInner();
		}
		while (next != 0 && !topology.isVertexFlagged( next - 1 ));
		
		return next;
	}
	
	private int nextInner()
	{
		if (inner == null)
			return 0;
			
		if (inner.hasNext())
			return inner.next();
		
		// current inner is exhausted, open the next one
		inner = openNextInner();
		// Each empty inner enumerator adds one level of recursion until one has values or outer
		// runs out.
		return nextInner();
	}
	
	private Enumerator openNextInner()
	{
		while (outer != null && outer.hasNext())
		{
			int next = outer.next();
			
			if (topology.isDegenerate( next ))
			{
				Enumerator innerTemp =
					topology.getGeometry().getVerticesOf( next );
				
				if (innerTemp != null)
					return innerTemp;
			}
		}
		
		return null;
	}
	
	// Data fields
	private Enumerator inner, outer;
	private int nextValue;
	
	private final MeshTopology topology;
}
