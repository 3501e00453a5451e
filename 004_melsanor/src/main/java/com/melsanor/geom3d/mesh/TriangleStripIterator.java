/*
 * Hands a mesh's triangles out as strips. reset clears a per-face visited array and loads the
 * mesh, then each nextStrip call seeds at the lowest unvisited face and grows a strip across
 * neighbouring faces, marking each face it takes. Faces are numbered from 1, with NONE (0) meaning
 * no face, so face f lives at visited[f - 1]. A neighbour may join only if it is unvisited, in the
 * same group, and either shares the attribute value or has a face normal within COS_LIMIT. reset
 * must run before hasMore or nextStrip.
 */
package com.melsanor.geom3d.mesh;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.geom3d.TriangleBuffer;
import com.melsanor.geom3d.TriangleSource;

import java.util.Map;

class TriangleStripIterator implements TriangleSource
{
    public static final int     NONE         = 0;

    /**
     * Neighbours whose normals have a dot product at or below 0.90 are rejected; for unit normals
     * that is about 25.8 degrees apart or more.
     */
    private static final double COS_LIMIT    = 0.90D;
    private static final boolean USE_FACE_NORMAL_COLOR_ANGLE = false;
    private static final boolean USE_VERTEX_SPACE_HULL       = true;
    private static final boolean USE_SCREEN_SPACE_HULL       = false;

    private static final int   BATCH_SIZE   = 1000;
    
    private Mesh                mesh         = null;
    /**
     * Keyed by Integer; getGroup reads the maps stored under keys 1 and 2.
     */
    private Map                 attributeMaps = null;
    private boolean[]           visited      = null;
    /**
     * Zero-based index where nextUnmarked resumes scanning; unmarkFace moves it back.
     */
    private int                 scanStart    = 0;
    private int                 stripCount   = 0;
    private int                 lastIndex    = 0;
    private int                 triangleTotal= 0;
    /**
     * Count of marked faces; hasMore compares it against triangleTotal.
     */
    private int                 doneCount    = 0;
    /**
     * collectNeighbors writes at most the first two slots.
     */
    private int[]               stripEdge    = { NONE, NONE, NONE };
    /**
     * Scratch points, reused by findCompatibleNeighbor on every normal test.
     */
    private PAN_CtlPoint normalA     = new PAN_CtlPoint();
    private PAN_CtlPoint normalB     = new PAN_CtlPoint();
    /**
     * Buffer for growing the reverse half; after a join it takes the forward buffer, so the two
     * swap roles between calls.
     */
    private TriangleBuffer cachedStrip;
    private boolean        useAttributes = true;
    
    
    
    public TriangleStripIterator( Mesh mesh )
    {
        this.mesh = mesh;
    }

    public void reset( Map attributeMaps )
    {
        this.attributeMaps = attributeMaps;
        triangleTotal = mesh.getTriangleCount();
        doneCount = 0;
        if(mesh.hasAttributes())
       {
         MeshAttribute attrib = mesh.getAttributes();
         // Attribute matching is on only when attributes exist, are non-empty and report a
         // positive count.
         useAttributes = attrib != null && !attrib.isEmpty() && attrib.getCount()>0;
       }
       else
       { 
        useAttributes = false;
       }
        // The array is reallocated only when the triangle count changed, but it is cleared either
        // way.
        if ( visited == null || visited.length != triangleTotal )
        {
            visited = new boolean[triangleTotal];
        }
        for ( int k = 0; k < triangleTotal; visited[k++] = false );
        
        if ( !mesh.isLoaded() )
        {
            mesh.load();
        }
    }
    
    public boolean hasMore()
    {
        return doneCount < triangleTotal;
    }
      
    public TriangleBuffer nextStrip( TriangleBuffer strip, boolean clockwise )
    {
        if(strip== null)
        {
         // Capacity is the remaining faces capped at 1000, e.g. 250 left gives 250.
         strip = new TriangleBuffer( Math.min(triangleTotal-doneCount,BATCH_SIZE));
        }   
        int seed = nextUnmarked();
        // Nothing left unvisited, so an empty strip is returned.
        if ( seed == NONE )
        {
            strip.clear();
            return strip;
        }
        
        TriangleBuffer result = strip;
        int neighborCount = collectNeighbors( seed, stripEdge );
        // With one compatible neighbour, or none (slot 0 then holds the edge-0 neighbour), a
        // single direction is grown.
        if ( neighborCount < 2 )
        {
            return buildStrip( seed, stripEdge[0], result, clockwise );
        }
        else
        {
            result = buildStrip( seed, stripEdge[1], result, clockwise );
            if ( !hasMore() )
            {
                return result;
            }
            else if ( result.size() < 4 )
            {
                result = buildStrip( seed, stripEdge[0], result, clockwise );
            }
            else
            {
                // Grow a second strip the other way from the seed and join both.
                if(cachedStrip==null)cachedStrip = new TriangleBuffer( Math.min(triangleTotal-doneCount,BATCH_SIZE));
                TriangleBuffer secondStrip = cachedStrip;
                // The seed must be unvisited again so the reverse growth can start from it.
                unmarkFace( seed );
                secondStrip = buildStrip( seed, stripEdge[0], secondStrip, !clockwise );
                // An even entry count returns the last face to the unvisited pool.
                if ( ( secondStrip.size() & 1 ) == 0 )
                {
                    unmarkFace( secondStrip.lastFace() );
                }
                
                if ( secondStrip.size() < 4 )
                {
                    return result;
                }
                else
                {
                    secondStrip.reverse();
                    secondStrip.append( result );
                    // The caller's buffer becomes the cache, so the buffer returned is not the one
                    // the next reverse growth overwrites.
                    cachedStrip = result;
                    return secondStrip;
                }
            }
        }
        return result;
    }

    public PAN_CtlPoint getVertex( int vertexIndex, PAN_CtlPoint result )
    {
        return mesh.getVertexPoint( vertexIndex, result );
    }
    
    public PAN_CtlPoint getNormal( int vertexIndex, PAN_CtlPoint result )
    {
        return mesh.getNormalPoint( vertexIndex, result );
    }
    
    public boolean isUseAttributes() {
		return useAttributes;
	}
    
    private TriangleBuffer buildStrip( int seed, int seedEdge, TriangleBuffer strip, boolean clockwise )
    {
     int sideA = -1;
        int sideB = -1;
        int key = NONE;

        int edgeVertex0 = mesh.getEdgeVertex( seedEdge, 0 );
        int edgeVertex1 = mesh.getEdgeVertex( seedEdge, 1 );
        // sideB becomes the corner equal to edgeVertex0 and sideA the corner equal to neither edge
        // vertex; e.g. corners (5, 8, 9) with edge vertices 8 and 9 give sideB = 1, sideA = 0.
        for ( int k = 0; k < 3; k += 1 )
        {
            int nextVertex = mesh.getCornerVertex( seed, k );
            if(nextVertex==edgeVertex0)
             sideB=k;
            else if(nextVertex!=edgeVertex1)
             sideA=k;
        }
        if ( !clockwise )
        {
            int temp = sideA;
            sideA = sideB;
            sideB = temp;
        }
        int prevBuffer = mesh.getCornerVertex( seed, sideA );
        int seedNormal = mesh.getCornerEdge( seed, sideA );
        int nextBuffer = mesh.getCornerVertex( seed, sideB );
        int nextNormal = mesh.getCornerEdge( seed, sideB );
        strip.start( clockwise, prevBuffer, seedNormal, nextBuffer, nextNormal, getGroup( seed ) );
        boolean flip = false;
        int keyFace = NONE;
        // Each step takes the face across the current edge, then keeps it only if
        // findCompatibleNeighbor accepts it; the loop ends on NONE.
        for ( int face = seed; face != NONE; face = findCompatibleNeighbor( face, keyFace ) )
        {
            int nextVertex = 0; //vertex of this face not on the current edge
            int nextIndex = 0;
            for ( int k = 0; k < 3; k += 1 )
            {
                nextVertex = mesh.getCornerVertex( face, k );
                if(nextVertex!=prevBuffer && nextVertex!=nextBuffer)
                {
                 nextIndex = mesh.getCornerEdge( face, k );
                 strip.add( face, nextVertex, nextIndex );
                 break;
                }
            }
            
            markFace( face );
            // the new vertex replaces the two edge ends in turn
            if ( flip )
            {
                nextBuffer = nextVertex;
            }
            else
            {
                prevBuffer = nextVertex;
            }
            flip = !flip;
            keyFace = face;
            keyFace = findNeighborByEdge( keyFace, prevBuffer, nextBuffer );
        }
        return strip;
    }
    
    
    private void unmarkFace( int face )
    {
        if ( isMarked( face ) )
        {
            visited[face - 1] = false;
            doneCount -= 1;
            // Moving scanStart back lets nextUnmarked find the face again.
            if ( ( face - 1 ) <= scanStart )
            {
                scanStart = ( face - 1 );
            }
        }
    }

    private void unmarkStrip( TriangleBuffer strip )
    {
        // Visits the first size() - 2 entries of the strip.
        for ( int k = 0; k < strip.size() - 2; k += 1 )
        {
            unmarkFace( strip.get( k ) );
        }
    }
    
    private void markFace( int face )
    {
        // Idempotent, so marking the seed a second time does not double-count it.
        if ( !isMarked( face ) )
        {
            visited[face - 1] = true;
            doneCount += 1;
        }
    }


    private boolean isMarked( int face )
    {
        return visited[face - 1];
    }
    
    /**
     * Returns a face id one above the array index; e.g. visited [true, true, false] from scanStart
     * 0 gives face 3 and scanStart 3.
     */
    private int nextUnmarked()
    {
        int found = NONE;
        int face = scanStart;
        while ( found == NONE && face < visited.length )
        {
            if ( !visited[face] )
            {
                found = face + 1;
                scanStart = face + 1;
            }
            face += 1;
        }
        return found;
    }
    
    
  private int collectNeighbors( int face, int[] result )
  {
   int edge=0;
   int count=0;
   // Keeps the adjacent face ids, not the compatible results, for the first two edges that pass
   // the test.
   while(count < 2 && edge < 3)
   {
    int neighbor= mesh.getAdjacentFace( face, edge );
    if(findCompatibleNeighbor( face, neighbor )!=NONE)
    {
     result[count++]=neighbor;
    }
    edge +=1;
   }
   if(count==0)
   {
    result[0]= mesh.getAdjacentFace( face, 0 );
   }
   return count;
  }
  

    private int findNeighborByEdge( int face, int vertexV0, int vertexV1 )
    {
        int neighbor = NONE;
        for ( int edge = 0; edge < 3; edge += 1 )
        {
            neighbor = mesh.getAdjacentFace( face, edge );
            // Takes the first adjacent entry whose two edge-vertex ids add up to vertexV0 +
            // vertexV1; NONE if none of the three match.
            if(mesh.getEdgeVertex(neighbor,0)+mesh.getEdgeVertex(neighbor,1)==vertexV0+vertexV1)break;
            neighbor = NONE;
        }
        return neighbor;
    }
     
    /**
     * Converts a 1-based face id to a zero-based slot.
     */
    private int getNeighbor(int neighborFace)
    {
     return mesh.getNeighborSlot(neighborFace-1);
    }
    
    /**
     * Rejects, in order: no slot, a missing or visited face, a different group. Equal attribute
     * values then accept at once; otherwise the normals' dot product must exceed COS_LIMIT, and
     * NaN is rejected.
     */
    private int findCompatibleNeighbor( int face, int neighborFace )
    {
        int next = getNeighbor(neighborFace);
        int result = NONE;
        if ( next != NONE )
        {
            result = mesh.getNeighborFace(next);
            if ( result == NONE || isMarked( result ) )
            {
                return NONE;
            }
            if ( getGroup( face ) != getGroup( result ) )
            {
                return NONE;
            }
            if( useAttributes && mesh.getAttributes().getValue(face-1)==mesh.getAttributes().getValue(result-1) )
            {
             return result;
            }

            normalA = mesh.getFaceNormal(face,normalA);
            normalB = mesh.getFaceNormal(mesh.getNeighborFace(next),normalB);
            
            double angle = normalA.dot( normalB );
            if( Double.isNaN( angle ) || angle <= COS_LIMIT  )
            {
             return NONE;
            }

        }
        return result;
    }
    
    /**
     * Precedence is the key-2 map via the mapped attribute value, then the key-1 map via the group
     * index, then the mesh default, then NONE.
     */
    private int getGroup( int face )
    {
        if ( attributeMaps != null )
        {
            Map mapGx = (Map)attributeMaps.get( new Integer( 1 ) );
            Map mapCx = (Map)attributeMaps.get( new Integer( 2 ) );
            if ( mapCx != null )
            {
                MeshAttribute attrib = mesh.getAttributes();
                int faceValue =attrib.getValue( face-1 );
                faceValue=attrib.getMappedValue( 7,faceValue );

                Object value = mapCx.get( new Integer( faceValue ) );
                if ( value != null )
                {
                    return ((Integer)value).intValue();
                }
            }
            if ( mapGx != null )
            {
                int groupIndex = mesh.getGroupIndex( face );
                Object value = mapGx.get( new Integer( groupIndex ) );
                if ( value != null )
                {
                    return ((Integer)value).intValue();
                }
            }
        }
        Integer value = mesh.getDefaultValue( face );
        if ( value != null )
        {
            return value.intValue();
        }
        return NONE;
    }
    
    
}
