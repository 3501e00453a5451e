package com.melsanor.geom3d.mesh;

import com.melsanor.io.TileCache;
import com.melsanor.io.CacheStream;
import com.melsanor.util.BitArray;
import com.melsanor.util.Messages;

import java.io.IOException;

/**
 * Writes the progressively loaded data of a mesh to a cache file and
 * restores it from there.
 */
class MeshCache2 {
    private JVueMesh mesh;
    private static int vertexBytes      = 4;
    private static int connectivityBytes= 4; 
    private static int normalBytes      = 4;
    private static int positionBytes    = 4;
    private static int neighborBytes    = 4;
    private static int historyPosBytes  = 4;
    private static int historyBufBytes  = 4;
    private static int chunkLength      = 1024;

    // offsets of each section in the cache file
    private int headerOffset;
    private int vertexOffset;
    private int connectivityOffset;
    private int normalOffset;
    private int faceIdOffset;
    private int neighborOffset;
    private int historyPosOffset;
    private int historyBufOffset;

    // # of items written to the cache
    private int numCachedPolys;         // # of polygons mapped
    private int numMappedVerts;    // # of vertices mapped
    private int numCachedVerts;         // # of vertices cached
    private int numCachedConnectivity;  // # of polygons whose connectivity is cached
    private int numCachedNormals;       // # of normals cached
    private int numCachedFaceIds;       // # of face ids cached
    private int numCachedNeighbors;     // # of neighbors cached
    private int numCachedHistoryPos;    // # of history positions cached
    private int numCachedHistoryBuf;    // # of history buffer entries cached
    

    MeshCache2(JVueMesh mesh) {
        this.mesh = mesh;
    }

    /**
     * computeCacheSize
     * <pre>
     * Computes the offset of each section in the cache file.
     * </pre>
     * @return the size of the cache, or -1 if there is nothing to cache
     */
    private int computeCacheSize(TileCache cacheFile) {
        if (cacheFile == null || mesh == null || mesh.getResolution() == null) {
            return -1;
        }
        headerOffset   = cacheFile.getOffset();
        // Every section gets one spare byte after its nominal size, and later offsets are built
        // from these. The mapping holds one 4-byte entry per polygon of the full mesh. Example: with
        // 100 polygons the vertices start at header + 401.
        vertexOffset  	   = headerOffset + mesh.getPointCount() * positionBytes + 1;
        // Vertices are 3 values of vertexBytes each per vertex of the full mesh.
        connectivityOffset = vertexOffset + 3*mesh.getTotalVertexCount() * vertexBytes + 1;
        // These locals shadow the static field names, and the static values are reached through
        // MeshCache2 in the branch below.
        int connectivityBytes = 0;
        int normalBytes = 0;
        // With compressed normals, connectivity is not stored, because appendConnectivity returns
        // early. Normals are then sized as a bit array of 3 entries per polygon.
        if (mesh.getCompressedNormals() == null) {
            connectivityBytes = 3 * mesh.getPointCount() * MeshCache2.connectivityBytes + 1;
            normalBytes = mesh.getMaxNormalCount() * MeshCache2.normalBytes * 3 + 1;
        } else {
            connectivityBytes = 0;
            normalBytes = mesh.getCompressedNormals().bytesForWords(mesh.getPointCount()*3) + 1;
        }
        normalOffset       = connectivityOffset + connectivityBytes;
        faceIdOffset       = normalOffset + normalBytes;
        int faceIdBytes    = 0;
        if (mesh.getTopology2() != null) {
            faceIdBytes = mesh.getTopology2().getFaceIds().bytesForWords(mesh.getPointCount())+1;
        }
        neighborOffset     = faceIdOffset + faceIdBytes;
        historyPosOffset   = neighborOffset + mesh.getTotalVertexCount() * neighborBytes + 1;
        VertexNeighborhood graph = mesh.getResolution();
        // Positions take one more slot than the history can hold entries, one per vertex past the
        // base mesh, since the position array has index + 1 values.
        historyBufOffset   = historyPosOffset + (mesh.getTotalVertexCount()-graph.getVertexOffset()+1)*historyPosBytes + 1;
        // The buffer is sized to hold every history entry, face and neighbor, each historyBufBytes
        // wide.
        int endOffset      = historyBufOffset + (graph.getNeighborTable().getSize()+(graph.getNeighborTable().getData() == null ? 0 : graph.getNeighborTable().getData().length))*historyBufBytes + 1;
        // Sizes are computed again on each call because the history buffer, the last section, can
        // grow. Offsets are relative to the file offset at call time, so cacheMesh and restoreMesh
        // must see the same offset.
        return (endOffset-headerOffset);
    }

    /**
     * cacheMesh
     * <pre>
     * Appends the data loaded since the last call to the cache file.
     * </pre>
     * @return whether it was successful.
     */
    boolean cacheMesh(TileCache cacheFile) {
        try {
            Messages.debugMsg("JVueMeshCache::cacheMesh");
            long t1 = System.currentTimeMillis();
            if (mesh == null) {
                return false;
            }
            int cacheSize = computeCacheSize(cacheFile);
            if (cacheSize == -1) {
                return false;
            }
            // Reserves space for the whole layout before any section is written at its fixed
            // offset; the tile may have moved, so the offsets are taken again from its place.
            cacheFile.allocate(cacheSize);
            computeCacheSize(cacheFile);
            CacheStream dataOut = cacheFile.getStream();
            if (dataOut == null) {
                Messages.error("JVueMeshCache: Unable to create cache, could not acces to the file");
                return false;
            }
            
            // write mapping of polygons to vertices
            appendPolyVertMapping(dataOut);

            // write the vertices.
            appendVertices(dataOut);

            // write connectivity of each polygon. 
            appendConnectivity(dataOut);

            // write normals
            appendNormals(dataOut);

            // write face ids
            appendFaceIds(dataOut);

            // write neighbor list
            appendNeighbors(dataOut);

            // write history
            appendHistory(dataOut, mesh.getResolution().getNeighborTable());
            long t2 = System.currentTimeMillis();
            Messages.debugMsg("JVueMeshCache::cacheMesh done in "+(t2-t1)+" ms");
            return true;
        } catch (Throwable t) {
            Messages.error("ERROR got exception while caching mesh "+t);
            return false;
        }
    }


    /**
     * restoreMesh
     * <pre>
     * Extends the mesh from the cached copy up to nPoly polygons, or as far
     * as the cache allows.
     * </pre>
     * @return number of polygons of the mesh, or -1 on failure
     */
    int restoreMesh(TileCache cacheFile, int nPoly) {
        try {
            // The cache only extends a mesh. Asking for fewer polygons than loaded changes
            // nothing.
            if (nPoly <= mesh.getVertexCount()) {
                return mesh.getVertexCount();
            }
            int cacheSize = computeCacheSize(cacheFile);
            if (cacheSize == -1) {
                return Math.min(nPoly,mesh.getVertexCount());
            }
            CacheStream dataIn = cacheFile.getStream();
            if (dataIn == null) {
                Messages.error("JVueMeshCache: Unable to restore cache, could not acces to the file");
                return Math.min(nPoly,mesh.getVertexCount());
            }

            Messages.debugMsg("JVueMeshCache::restore to nPoly="+nPoly);
            long t1 = System.currentTimeMillis();
            // Requests beyond what is cached are clamped to the cached polygon count.
            if (mesh == null || nPoly > numCachedPolys) {
                Messages.debugMsg("Cache does not contain "+nPoly +" polygons, try to restore "+numCachedPolys);
                nPoly = numCachedPolys;
                if (nPoly <= mesh.getVertexCount()) {
                    return mesh.getVertexCount();
                }
            }

            // The polygon count is rounded up to the end of the run that shares the last needed
            // vertex, so exactNumPoly can be larger than nPoly.
            int[] nCount = findVertexCounts(dataIn, nPoly);
            if (nCount == null) {
                Messages.error("Failed to restore mesh from cache");
                return -1;
            }
            int exactNumPoly = nCount[0];
            int vertCapacity = nCount[1];

            // The restore steps run in order, and each runs only while every earlier step
            // succeeded.
            boolean canProcessMore = restoreVertices(dataIn, vertCapacity);

            // remember, 3 indices per triangle.
            int numNormals = 3*exactNumPoly;
            if (mesh.getCompressedNormals() == null) {
                if (canProcessMore) {
                    canProcessMore = restoreConnectivity(dataIn, exactNumPoly);
                }
                // get number of normals, via the max index used.
                numNormals = 0;
                for (int i=0;canProcessMore && i<exactNumPoly;i++) {
                    for (int j=0;j<3;j++) {
                        int vNum = mesh.getPolygonNormalIndex(i+1,j);
                        if (vNum > numNormals) { numNormals = vNum; }
                    }
                }
            }
            if (canProcessMore) {
                canProcessMore = restoreNormals(dataIn, numNormals);
            } 
            if (canProcessMore) {
                canProcessMore = restoreFaceIds(dataIn, exactNumPoly);
            } 
            if (canProcessMore) {
                // Neighbors must be restored before the history, because restoreHistory counts
                // history entries from the neighbor array.
                canProcessMore = restoreNeighbors(dataIn, vertCapacity)
                    && restoreHistory(dataIn, mesh.getResolution().getNeighborTable(), vertCapacity);
            }

            // if restored polys, then update the counts
            if (canProcessMore) {
                mesh.setCurrentPolygonCount(exactNumPoly);
                // Vertex counters of the graph grow by the same number of newly restored vertices.
                int nDiff = (vertCapacity-mesh.getCount());
                mesh.setVertexCount(nDiff+mesh.getCount());
                mesh.getResolution().setVertexCount(mesh.getResolution().getNeighborCount()+nDiff);
                mesh.setVertexCount(vertCapacity);
                mesh.setNormalCount(numNormals);
                long t2 = System.currentTimeMillis();
                Messages.debugMsg("JVueMeshCache::restored in "+(t2-t1)+" ms");
                Messages.debugMsg("JVueMeshCache::with numertices="+vertCapacity+" and exactNumPoly="+exactNumPoly);
                return exactNumPoly;
            }
            Messages.error("Failed to restore mesh from cache");
            return -1;

        } catch (Throwable t) {
            Messages.error("Failed to restore mesh from cache "+t);
            return -1;
        }
    }

    /**
     * appendPolyVertMapping
     * <pre>
     * Appends, for each new polygon, the vertex that has to be loaded for it.
     * </pre>
     * @return whether it was successful.
     */
    private boolean appendPolyVertMapping(CacheStream dataOut) 
        throws IOException
    {
        long t1 = System.currentTimeMillis();
        if (mesh == null) {
            return false;
        }
        int baseNumVerts = mesh.getResolution().getVertexOffset();
        // On the first call the base mesh is treated as already mapped, so mapping entries start
        // after the base polygons and vertices.
        if (numCachedPolys == 0) {
            numCachedPolys = mesh.getResolution().getPolygonOffset();
            numMappedVerts = baseNumVerts;
        }
        int numPoly = mesh.getVertexCount();
        int numVerts = mesh.getCount();
        if (numPoly > numCachedPolys) {
            // Polygons below numCachedPolys already have entries, so writing continues right after
            // them.
            dataOut.seek(headerOffset+numCachedPolys*positionBytes);
            int curPoly = numCachedPolys;
            int curVert = numMappedVerts;
            // Resumes from the last cached history position, because positions hold index + 1
            // entries. With nothing cached it starts at entry 0.
            int histIndex = numCachedHistoryPos - 1;
            if (histIndex < 0) {
                histIndex = 0;
            }
            VertexNeighborhood graph = mesh.getResolution();
            ResHistory hist = graph.getNeighborTable();
            int totalKills = 0;
            int[] chunk = null;
            int chunkPos = 0;
            if (curPoly < numPoly) {
                chunk = new int[chunkLength];
            }
            while (curPoly < numPoly) {
                try {
                    // Only vertices with a neighbor consume a history entry. Vertices without one
                    // are skipped and still advance curVert.
                    if (graph.getNeighbor(curVert) != -1) {
                        // each polygon added by this vertex maps to it
                        int kills = hist.getElementCount(histIndex);
                        totalKills += kills;
                        for (; kills > 0; kills--) {
                            // Stores curVert + 1, the vertex count needed once this vertex is
                            // loaded, and not the vertex index itself. findVertexCounts hands this
                            // value back as a vertex capacity.
                            chunk[chunkPos] = curVert + 1;
                            chunkPos++;
                            // Writes happen in blocks of chunkLength ints, and the remainder goes
                            // out after the loop.
                            if (chunkPos == chunk.length) {
                                dataOut.writeArray(chunk, 0, chunk.length);
                                chunkPos = 0;
                            }
                            curPoly++;
                        }
                        histIndex++;
                    }
                    curVert++;
                } catch (ArrayIndexOutOfBoundsException ex) {
                    Messages.error(ex+" currentNumVert="+curVert+" currentNumPoly = "+curPoly+" total nkills= "+totalKills);
                    throw ex;
                }
            }
            if (chunk != null && chunkPos != 0) {
                dataOut.writeArray(chunk, 0, chunkPos);
            }
            // The walk must end exactly on the loaded vertex count. If it does not, the counters
            // are left unchanged so the next call retries from the same point.
            if (curVert != numVerts) {
                Messages.error("Mapping inconsistent numLoadVertices="+numVerts+" currentNumVert="+curVert);
                return false;
            }
            numMappedVerts = curVert;
            numCachedPolys = numPoly;
            long t2 = System.currentTimeMillis();
            Messages.debugMsg("appendPolyVertMapping updated ! m_NumMappedPolygons = "+numCachedPolys+" in "+(t2-t1)+" ms");
            return true;
        }
        return true;
    }

    /**
     * appendVertices
     * <pre>
     * Appends the vertices to dataOut.
     * </pre>
     * @return if it was successful
     */
    private final boolean appendVertices(CacheStream dataOut) 
        throws IOException
    {
        int addLength = (mesh.getCount() - numCachedVerts) * 3;
        if (addLength > 0) {
            // The vertex array must hold 3 floats for each loaded vertex before it is copied.
            if (mesh.getCoordinates() == null || 3*mesh.getCount() > mesh.getCoordinates().length) {
                Messages.error("mesh null or array does not contain all loaded data");
                return false;
            }
            int vertexAddr = vertexOffset + numCachedVerts*3*vertexBytes;
            try {
                dataOut.seek(vertexAddr);
                dataOut.writeArray(mesh.getCoordinates(), numCachedVerts*3, addLength);
                numCachedVerts = mesh.getCount();
                Messages.debugMsg("m_NumCachedVert = "+numCachedVerts);
            } catch (IOException ex) {
                Messages.error("JVueMeshCache: ERROR in cached vertices "+ex);
                throw ex;
            }
        }
        return true;
    }

    /**
     * restoreVertices
     * <pre>
     * Restores up to nVert vertices from dataIn.
     * </pre>
     * @return if we can continue.
     */
    private final boolean restoreVertices(CacheStream dataIn, int nVert) 
        throws IOException
    {
        // Fails when more vertices are asked for than were cached.
        if (mesh != null && mesh.getCoordinates() != null && numCachedVerts >= nVert) {
            if (nVert > mesh.getCount()) {
                // reserveVertices may replace the array, so the length is checked again
                // afterwards.
                mesh.ensureCoordinateCapacity(nVert);
                if (mesh.getCoordinates().length < 3*nVert) {
                    Messages.error("ERROR(JVueMeshCache): restoring vertices failed to reserve enough space");
                    return false;
                }
                try {
                    // Reads only the vertices past the current count, at 3 values of vertexBytes
                    // each.
                    dataIn.seek(vertexOffset+mesh.getCount()*3*vertexBytes);
                    dataIn.readArray(mesh.getCoordinates(), mesh.getCount()*3, 3*(nVert-mesh.getCount()));
                    Messages.debugMsg("JVueMeshCache: restore vertices from "+mesh.getCount()+" to"+nVert);
                } catch (IOException ex) {
                    Messages.error("JVueMeshCache: ERROR in restore vertices"+ex);
                    throw ex;
                }
            }
            return true;
        }
        Messages.error("JVueMeshCache: restore vertices wrong cache capacity");
        return false;
    }

    /**
     * appendConnectivity
     * <pre>
     * Appends the connectivity to dataOut
     * </pre>
     * @return if it was successful
     */
    private final boolean appendConnectivity(CacheStream dataOut) 
        throws IOException
    {
        // When normals are compressed, connectivity is neither written nor read.
        if (mesh.getCompressedNormals() != null) {
            return true;
        }
        int addLength = (mesh.getVertexCount() - numCachedConnectivity) * 3;
        if (addLength > 0) {
            int dataAddr = connectivityOffset + numCachedConnectivity*3*connectivityBytes;
            try {
                dataOut.seek(dataAddr);
                // Connectivity comes from index array 1, with 3 indices per polygon.
                dataOut.writeArray(mesh.getConnectivity()[1], numCachedConnectivity*3, addLength);
                numCachedConnectivity = mesh.getVertexCount();
                Messages.debugMsg("m_NumCachedConnectivity = "+numCachedConnectivity);
            } catch (IOException ex) {
                Messages.error("JVueMeshCache: ERROR in cached connectivity "+ex);
                throw ex;
            }
        }
        return true;
    }

    /**
     * restoreConnectivity
     * <pre>
     * Restores the connectivity of up to numPoly polygons from dataIn.
     * </pre>
     * @return if we can continue.
     */
    private final boolean restoreConnectivity(CacheStream dataIn, int numPoly) 
        throws IOException
    {
        if (mesh.getCompressedNormals() != null) {
            return true;
        }
        // The test of mesh against null comes after mesh has already been used in this method.
        if (mesh != null && mesh.getConnectivity() != null && mesh.getConnectivity()[1] != null
                && numCachedConnectivity >= numPoly) {
            int length = 3*mesh.getVertexCount();
            // The loaded polygon count gives the amount already restored. setNumPolygons is
            // relied on to grow the array, which is checked right after.
            if (3*numPoly > length) {
                mesh.setCurrentPolygonCount(numPoly);
                if (mesh.getConnectivity()[1].length < 3*numPoly) {
                    Messages.error("ERROR(JVueMeshCache): restoring connectivity failed to reserve enough space");
                    return false;
                }
                try {
                    dataIn.seek(connectivityOffset+length*connectivityBytes);
                    dataIn.readArray(mesh.getConnectivity()[1], length, 3*numPoly-length);
                    Messages.debugMsg("JVueMeshCache: restore connectivity from "+(length/3)+" to"+numPoly);
                } catch (IOException ex) {
                    Messages.error("JVueMeshCache: ERROR in restore connectivity"+ex);
                    throw ex;
                }
            }
            return true;
        }
        Messages.error("JVueMeshCache: restore connectivity wrong cache capacity");
        return false;
    }

    /**
     * appendNormals
     * <pre>
     * Appends the normals to dataOut, either as floats or as compressed bits.
     * </pre>
     * @return if it was successful.
     */
    private final boolean appendNormals(CacheStream dataOut) 
        throws IOException
    {
        if (mesh.getCompressedNormals() == null) {
            int addLength = (mesh.getNormalCount() - numCachedNormals) * 3;
            if (addLength > 0) {
                if (mesh.getCoords() == null || 3*mesh.getNormalCount() > mesh.getCoords().length) {
                    Messages.error("mesh null or array does not contain all loaded data");
                    return false;
                }
                int normalAddr = normalOffset + numCachedNormals*3*normalBytes;
                try {
                    dataOut.seek(normalAddr);
                    dataOut.writeArray(mesh.getCoords(), numCachedNormals*3, addLength);
                    numCachedNormals = mesh.getNormalCount();
                    Messages.debugMsg("Uncompressed :m_NumCachedNormals = "+numCachedNormals);
                } catch (IOException ex) {
                    Messages.error("JVueMeshCache: ERROR in append Normals "+ex);
                    throw ex;
                }
            }
            return true;
        }
        // Compressed normals are counted as 3 per polygon, matching the count used on restore.
        int numNormals = mesh.getVertexCount()*3;
        if (numNormals > numCachedNormals) {
            if (mesh.getCompressedNormals() == null) {
                Messages.error("JVueMeshCache: appendNormals no normals");
                return false;
            }
            BitArray data = mesh.getCompressedNormals();
            // rewrite the last, possibly partial, word
            int startWord = 0;
            if (numCachedNormals > 0) {
                startWord = data.bytesForWords(numCachedNormals) - 1;
            }
            int normalAddr = normalOffset + startWord;
            int numWords = data.bytesForWords(numNormals) - startWord;
            try {
                dataOut.seek(normalAddr);
                data.writeBytes(dataOut, startWord, numWords);
                numCachedNormals = numNormals;
                Messages.debugMsg("Compressed m_NumCachedNormals = "+numCachedNormals);
            } catch (IOException ex) {
                Messages.error("JVueMeshCache: ERROR in append normals"+ex);
                throw ex;
            }
        }
        return true;
    }

    /**
     * restoreNormals
     * <pre>
     * Restores up to nNormal normals from dataIn.
     * </pre>
     * @return if we can continue.
     */
    private final boolean restoreNormals(CacheStream dataIn, int nNormal) 
        throws IOException
    {
        // Fails when more normals are asked for than were cached, whichever form they are stored
        // in.
        if (nNormal > numCachedNormals) {
            Messages.error("JVueMeshCache: restore normals FAILED asking for "+nNormal+" but only "+numCachedNormals+" normals in cache");
            return false;
        }
        if (mesh.getCompressedNormals() == null) {
            if (nNormal > mesh.getNormalCount()) {
                mesh.ensureNormalCapacity(nNormal);
                if (mesh.getCoords().length < 3*nNormal) {
                    Messages.error("ERROR(JVueMeshCache): restoring normals failed to reserve enough space");
                    return false;
                }
                try {
                    dataIn.seek(normalOffset+mesh.getNormalCount()*3*normalBytes);
                    dataIn.readArray(mesh.getCoords(), mesh.getNormalCount()*3, 3*(nNormal-mesh.getNormalCount()));
                    Messages.debugMsg("JVueMeshCache: restore normals from "+mesh.getNormalCount()+" to"+nNormal);
                } catch (IOException ex) {
                    Messages.error("JVueMeshCache: ERROR in restore vertices"+ex);
                    throw ex;
                }
            }
            return true;
        }
        int numLoaded = 3*mesh.getVertexCount();
        if (nNormal > numLoaded) {
            BitArray data = mesh.getCompressedNormals();
            // Grows the bit array before the partly filled last word and the new words are read
            // into it.
            data.ensureWordCapacity(nNormal);
            // reread the last, possibly partial, word
            int startWord = 0;
            if (numLoaded > 0) {
                startWord = data.bytesForWords(numLoaded) - 1;
            }
            int nAddr = normalOffset + startWord;
            int numWords = data.bytesForWords(nNormal) - startWord;
            try {
                dataIn.seek(nAddr);
                Messages.debugMsg("JVueMeshCache: restore normals");
                data.readBytes(dataIn, startWord, numWords);
            } catch (IOException ex) {
                Messages.error("JVueMeshCache: ERROR in restore normals"+ex);
                throw ex;
            }
        }
        return true;
    }

    /**
     * appendFaceIds
     * <pre>
     * Appends the face id's to dataOut.
     * </pre>
     * @return if it was successful.
     */
    private final boolean appendFaceIds(CacheStream dataOut) 
        throws IOException
    {
        if (mesh.getTopology2() == null) {
            return true;
        }
        int numPoly = mesh.getVertexCount();
        if (numPoly > numCachedFaceIds) {
            if (mesh.getTopology2().getFaceIds() == null) {
                Messages.error("appendFaceID, no faceIDs in mesh");
                return false;
            }
            BitArray bits = mesh.getTopology2().getFaceIds();
            // rewrite the last, possibly partial, word
            int startWord = 0;
            // Same scheme as the compressed normals: the last word, which may be partly filled, is
            // written again.
            if (numCachedFaceIds > 0) {
                startWord = bits.bytesForWords(numCachedFaceIds) - 1;
            }
            int dataAddr = faceIdOffset + startWord;
            int numWords = bits.bytesForWords(numPoly) - startWord;
            try {
                dataOut.seek(dataAddr);
                bits.writeBytes(dataOut, startWord, numWords);
                numCachedFaceIds = numPoly;
                Messages.debugMsg("m_NumCachedFaceID = "+numCachedFaceIds);
            } catch (IOException ex) {
                Messages.error("JVueMeshCache: ERROR in append faceID"+ex);
                throw ex;
            }
        }
        return true;
    }

    /**
     * restoreFaceIds
     * <pre>
     * Restores the face ids of up to nPoly polygons from dataIn.
     * </pre>
     * @return if we can continue.
     */
    private final boolean restoreFaceIds(CacheStream dataIn, int nPoly) 
        throws IOException
    {
        if (mesh.getTopology2() == null) {
            return true;
        }
        // Face ids that were never cached cannot be restored.
        if (nPoly > numCachedFaceIds) {
            Messages.error("JVueMeshCache: restore faceID FAILED");
            return false;
        }
        int numCurPoly = mesh.getVertexCount();
        if (nPoly > numCurPoly) {
            BitArray faceIds = mesh.getTopology2().getFaceIds();
            // The storage is grown first, then the read restarts at the last word, which may be
            // partly filled.
            faceIds.ensureWordCapacity(nPoly);
            // reread the last, possibly partial, word
            int startWord = 0;
            if (numCurPoly > 0) {
                startWord = faceIds.bytesForWords(numCurPoly) - 1;
            }
            int nAddr = faceIdOffset + startWord;
            int numWords = faceIds.bytesForWords(nPoly) - startWord;
            try {
                dataIn.seek(nAddr);
                Messages.debugMsg("JVueMeshCache: restore faceID");
                faceIds.readBytes(dataIn, startWord, numWords);
            } catch (IOException ex) {
                Messages.error("JVueMeshCache: ERROR in restore faceID"+ex);
                throw ex;
            }
        }
        return true;
    }

    /**
     * appendNeighbors
     * <pre>
     * Appends the neighbors to dataOut.
     * </pre>
     * @return if it was successful.
     */
    private final boolean appendNeighbors(CacheStream dataOut) 
        throws IOException
    {
        // There is one neighbor entry per vertex, and the entry is -1 when the vertex has no
        // neighbor.
        if (mesh.getCount() > numCachedNeighbors) {
            if (mesh.getResolution().getNeighbors() == null || mesh.getCount() > mesh.getResolution().getNeighbors().length) {
                Messages.error("ERROR(JVueMeshCache): mesh null or array does not contain all loaded data");
                return false;
            }
            int nAddr = neighborOffset + numCachedNeighbors*neighborBytes;
            try {
                dataOut.seek(nAddr);
                dataOut.writeArray(mesh.getResolution().getNeighbors(), numCachedNeighbors, mesh.getCount()-numCachedNeighbors);
                numCachedNeighbors = mesh.getCount();
                Messages.debugMsg("m_NumCachedNeighbors = "+numCachedNeighbors);
            } catch (IOException ex) {
                Messages.error("JVueMeshCache: ERROR in append neighbors"+ex);
                throw ex;
            }
        }
        return true;
    }

    /**
     * restoreNeighbors
     * <pre>
     * Restores the neighbors of up to nVert vertices from dataIn.
     * </pre>
     * @return if we can continue.
     */
    private final boolean restoreNeighbors(CacheStream dataIn, int nVert) 
        throws IOException
    {
        if (mesh != null && mesh.getResolution() != null && mesh.getResolution().getNeighbors() != null
                && numCachedNeighbors >= nVert) {
            // reserveNeighbors is relied on to grow the array, and its length is not checked
            // again.
            if (nVert > mesh.getCount()) {
                mesh.getResolution().reserveNeighbors(nVert);
                try {
                    dataIn.seek(neighborOffset+mesh.getCount()*neighborBytes);
                    dataIn.readArray(mesh.getResolution().getNeighbors(), mesh.getCount(), nVert-mesh.getCount());
                    Messages.debugMsg("JVueMeshCache: restore neighbors from "+mesh.getCount()+" to"+nVert);
                } catch (IOException ex) {
                    Messages.error("JVueMeshCache: ERROR in restore neighbors"+ex);
                    throw ex;
                }
            }
            return true;
        }
        Messages.error("restoreNeighbors failed");
        return false;
    }

    /**
     * appendHistory
     * <pre>
     * Appends the history positions and buffer to dataOut.
     * </pre>
     * @return if it was successful.
     */
    private final boolean appendHistory(CacheStream dataOut, ResHistory hist) 
        throws IOException
    {
        if (hist != null && hist.getPositions() != null && hist.getData() != null) {
            // Positions are written before the buffer, because the buffer length is read from the
            // last position.
            return appendHistoryPositions(dataOut, hist) && appendHistoryBuffer(dataOut, hist);
        }
        return false;
    }

    /**
     * restoreHistory
     * <pre>
     * Restores the history needed for up to nVert vertices from dataIn.
     * </pre>
     * @return if we can continue.
     */
    private final boolean restoreHistory(CacheStream dataIn, ResHistory hist, int nVert) 
        throws IOException
    {
        if (hist != null && mesh != null && mesh.getResolution() != null) {
            // A target at or below the loaded vertex count needs no history.
            if (nVert < mesh.getCount()) {
                return true;
            }
            // one history entry per vertex that has neighbors
            int nResHistory = 1;
            VertexNeighborhood graph = mesh.getResolution();
            int[] neighbors = graph.getNeighbors();
            for (int vert = graph.getVertexOffset(); vert < nVert; vert++) {
                if (neighbors[vert] != -1) {
                    nResHistory++;
                }
            }
            Messages.debugMsg("restoring nResHistory = "+nResHistory);
            hist.reserveWithBuffer(nResHistory, false);
            // The buffer start is read before positions are overwritten, so only the buffer tail
            // past the current history is reloaded.
            int bufStart = hist.getPositions()[hist.getSize()];
            if (restoreHistoryPositions(dataIn, hist.getPositions(), hist.getSize(), nResHistory)) {
                // The last restored position gives the end of the buffer data that is needed.
                int bufEnd = hist.getPositions()[nResHistory - 1];
                hist.ensureDataCapacity(bufEnd);
                // The history index moves to the last restored entry only after its positions have
                // been read.
                hist.size = nResHistory - 1;
                return restoreHistoryBuffer(dataIn, hist.getData(), bufStart, bufEnd);
            }
        }
        return false;
    }

    /**
     * appendHistoryPositions
     * <pre>
     * Appends the history positions to dataOut.
     * </pre>
     * @return if it was successful.
     */
    private final boolean appendHistoryPositions(CacheStream dataOut, ResHistory hist) 
        throws IOException
    {
        // Positions hold index + 1 entries, and the last one is the current end of the buffer.
        int numPositions = hist.getSize() + 1;
        if (numPositions > numCachedHistoryPos) {
            if (numPositions > hist.getPositions().length) {
                Messages.error("ERROR(JVueMeshCache): loaded size= "+numPositions+" allposition.length"+hist.getPositions().length);
                return false;
            }
            try {
                dataOut.seek(historyPosOffset+numCachedHistoryPos*historyPosBytes);
                dataOut.writeArray(hist.getPositions(), numCachedHistoryPos, numPositions-numCachedHistoryPos);
                numCachedHistoryPos = numPositions;
                Messages.debugMsg("m_NumCachedHistoryPositions = "+numCachedHistoryPos);
            } catch (IOException ex) {
                Messages.error("JVueMeshCache: ERROR in append positions"+ex);
                throw ex;
            }
        }
        return true;
    }

    /**
     * restoreHistoryPositions
     * <pre>
     * Restores the history positions from start to end from dataIn.
     * </pre>
     * @return if we can continue.
     */
    private final boolean restoreHistoryPositions(CacheStream dataIn, int[] positions, int start, int end) 
        throws IOException
    {
        // An empty or reversed range reads nothing and counts as success.
        if (end > start) {
            if (positions == null) {
                Messages.error("restoreHistoryPositions failed");
                return false;
            }
            try {
                dataIn.seek(historyPosOffset+start*historyPosBytes);
                dataIn.readArray(positions, start, end-start);
            } catch (IOException ex) {
                Messages.error("JVueMeshCache: ERROR in restore positions"+ex);
                throw ex;
            }
        }
        return true;
    }

    /**
     * appendHistoryBuffer
     * <pre>
     * Appends the history buffer to dataOut.
     * </pre>
     * @return if it was successful.
     */
    private final boolean appendHistoryBuffer(CacheStream dataOut, ResHistory hist) 
        throws IOException
    {
        if (hist == null) {
            return false;
        }
        // The buffer length equals the position stored at the current history index.
        int bufLength = hist.getPositions()[hist.getSize()];
        if (bufLength > numCachedHistoryBuf) {
            if (hist.getData() == null) {
                return false;
            }
            try {
                dataOut.seek(historyBufOffset+numCachedHistoryBuf*historyBufBytes);
                dataOut.writeArray(hist.getData(), numCachedHistoryBuf, bufLength-numCachedHistoryBuf);
                numCachedHistoryBuf = bufLength;
                Messages.debugMsg("m_NumCachedHistoryBuffer = "+numCachedHistoryBuf);
            } catch (IOException ex) {
                Messages.error("JVueMeshCache: ERROR in append history buffer"+ex);
                throw ex;
            }
        }
        return true;
    }

    /**
     * restoreHistoryBuffer
     * <pre>
     * Restores the history buffer from start to end from dataIn.
     * </pre>
     * @return if we can continue.
     */
    private final boolean restoreHistoryBuffer(CacheStream dataIn, int[] buffer, int start, int end) 
        throws IOException
    {
        if (end > start) {
            // Fails when the needed buffer end lies past the buffered data that was cached.
            if (buffer == null || numCachedHistoryBuf < end) {
                Messages.error("restoreHistoryPositions failed");
                return false;
            }
            try {
                dataIn.seek(historyBufOffset+start*historyBufBytes);
                dataIn.readArray(buffer, start, end-start);
            } catch (IOException ex) {
                Messages.error("JVueMeshCache: ERROR in restore history buffer"+ex);
                throw ex;
            }
        }
        return true;
    }

    final int getNumCachedPolygons() {
        return numCachedPolys;
    }

    /**
     * findVertexCounts
     * <pre>
     * Reads the polygon to vertex mapping starting at nPoly and extends nPoly
     * over all following polygons that need the same vertex.
     * </pre>
     * @return the number of polygons and the number of vertices they need
     */
    private int[] findVertexCounts(CacheStream dataIn, int nPoly) 
        throws IOException
    {
        // Asking beyond the mapped polygons is reported as an IOException, which restoreMesh
        // catches and turns into -1.
        if (nPoly > numCachedPolys) {
            Messages.error("ERROR getNumVertFromNumPoly");
            throw new IOException("ERROR getNumVertFromNumPoly");
        }
        // At the cached end there is no entry left to read, so the counts come straight from the
        // append state.
        if (nPoly == numCachedPolys) {
            int[] counts = new int[2];
            counts[0] = numCachedPolys;
            counts[1] = numMappedVerts;
            return counts;
        }
        // Each mapping entry is positionBytes wide and starts right at headerOffset, so entry
        // nPoly is at headerOffset + 4*nPoly.
        dataIn.seek(headerOffset+nPoly*positionBytes);
        int value = dataIn.readInt();
        int numVerts = value;
        // Advances nPoly while the entry read still equals the first one, so the result covers
        // every polygon mapped to that vertex. Example: entries from nPoly are 7,7,7,8, so nPoly
        // moves forward by three and the vertex count is 7. The update reads the next int before
        // incrementing, so one entry past the run is consumed.
        for (; nPoly < numCachedPolys && numVerts == value; value = dataIn.readInt(), nPoly++) {}
        int[] counts = new int[2];
        counts[0] = nPoly;
        counts[1] = numVerts;
        return counts;
    }
}
