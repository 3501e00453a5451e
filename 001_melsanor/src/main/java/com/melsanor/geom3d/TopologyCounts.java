package com.melsanor.geom3d;

import com.melsanor.io.TileCache;

/**
 * Data container for topology-related counts.
 * 
 * @see MeshEntity
 */
public interface TopologyCounts
{
    /** @return point element count (not necessarily vertices!). */
    int getPointCount();

    /** @return edge element count (not necessarily segments!). */
    int getEdgeCount();

    /** @return polygon/face element count. */
    int getFaceCount();

    /** @return true polygon ommitted vertex count. */
    int getVertexCount();

    /** @return true topological loop count. */
    int getLoopCount();

    /** @return valence 2 (internal) edges of this element. */
    int getValence2(int type);

    /** @return the index of the geometry. */
    int getIndex(int type, boolean set);

    /** @return the index for a specific attribute. */
    int getIndexFor(int type, TileCache attr, boolean set);
}
