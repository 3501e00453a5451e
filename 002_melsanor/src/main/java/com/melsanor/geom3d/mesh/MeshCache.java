/*
 * Writes an owner mesh into a storage container in growing steps and later reads back a prefix of
 * it. computeCacheLayout places fixed-size regions one after another from the container offset.
 * The regions are sized by the mesh maxima, so the offsets stay the same on every call. Each
 * cacheMesh call appends only what lies past the per-region cached counters, and finishCache then
 * writes the minimum-polygon indices and releases the mesh data. restoreMesh turns a polygon count
 * into a vertex count through the stored mapping table, reads each region from what the mesh
 * already holds up to that count, and updates the mesh counters last.
 */
package com.melsanor.geom3d.mesh;

import com.melsanor.io.StorageContainer;
import com.melsanor.io.StorageFile;
import com.melsanor.util.BitArray;
import com.melsanor.util.Messages;

import java.io.DataInput;
import java.io.IOException;

/**
 * Caches an OwnerMesh progressively in a storage container file and restores
 * portions of it on demand.
 */
class MeshCache {

  /**
   * The associated owner mesh.
   */
  private OwnerMesh mesh;

  /**
   * Size in bytes of the cached entries
   */
  private static int vertexBytes = 4;
  private static int connectivityBytes = 4;
  private static int normalBytes = 4;
  private static int polyMapBytes = 4;
  private static int neighborBytes = 4;
  private static int historyPositionBytes = 4;
  private static int historyBufferBytes = 4;
  /**
   * Length in ints of the buffer that appendPolyVertMapping fills before each write, so the
   * mapping table goes out in writes of 1024 entries plus one shorter tail.
   */
  private static int mappingChunkSize = 1024 * 1;

  /**
   * Cache data
   */
  private int cacheStart;
  /**
   * Absolute file positions of each region, set by computeCacheLayout from cacheStart; append and
   * restore methods add a counter times the element size to these.
   */
  private int polyMapOffset;
  private int vertexOffset;
  private int connectivityOffset;
  private int normalOffset;
  private int faceIdOffset;
  private int neighborOffset;
  private int historyPositionOffset;
  private int historyBufferOffset;

  /**
   * The counters record how much of each region is already in the file, each in its region's own
   * unit; append methods write only from them onward and restore methods refuse requests beyond
   * them.
   */
  private int cachedPolyCount;
  /**
   * cachedPolyCount and cachedVertexCount are the end point of the mapping table and are advanced
   * together by appendPolyVertMapping, unlike cachedVertCount, which counts vertices written by
   * appendVertices.
   */
  private int cachedVertexCount;
  private int cachedVertCount;
  private int cachedConnectivityCount;
  /**
   * Counts normals when uncompressed, but bit-array entries (three per polygon) when compressed
   * normals are used.
   */
  private int cachedNormalCount;
  /**
   * Counted in polygons: one face id per polygon.
   */
  private int cachedFaceIdCount;
  private int cachedNeighborCount;
  /**
   * Also read by appendPolyVertMapping, which runs before appendHistory in cacheMesh and so sees
   * the value left by the previous call.
   */
  private int cachedHistoryPositionCount;
  private int cachedHistoryBufferCount;

  /**
   * true when we have added the vertices of min polygons to the cache
   */
  private boolean minPolyWritten;

  /**
   * Constructor.
   *
   * @param forMesh the associated OwnerMesh object that will be read or written
   * (created)
   */
  MeshCache(OwnerMesh forMesh) {
    mesh = forMesh;
  }

  /**
   * Computes the data offsets in storage and returns the size needed by the
   * cache, -1 if it can not be computed.
   */
  private int computeCacheLayout(StorageContainer container) {
    // Callers treat -1 as failure, so any missing container, mesh or history stops both caching
    // and restoring.
    if (container == null) {
      return -1;
    }

    if ((mesh == null) || (mesh.getHistory() == null)) {
      return -1;
    }

    // All offsets derive from the container's current offset, so the container has to report the
    // same offset on every call for cached data to be found again.
    cacheStart = container.getOffset();

    // The first region holds the min-polygon vertex indices, three ints per polygon, and every
    // region gets one extra byte; with 10 minimum polygons the table starts 10*3*4+1 = 121 bytes
    // past cacheStart.
    polyMapOffset = cacheStart + mesh.getHistory().getMinPolygonCount() * 3 * polyMapBytes + 1;

    // The mapping table is indexed by absolute polygon number, so it is sized for the maximum
    // polygon count although appends begin at the minimum polygon count.
    vertexOffset = polyMapOffset + mesh.getMaxPolygonCount() * polyMapBytes + 1;

    int vertexSize = mesh.getMaxVertexCount() * 3 * vertexBytes + 1;
    connectivityOffset = vertexOffset + vertexSize;

    int connectivitySize;
    int normalSize;
    // With compressed normals the connectivity region has size 0 and the normal region holds the
    // bit-array bytes for three entries per polygon instead of three values per normal.
    if (mesh.getCompressedNormals() == null) {
      connectivitySize = 3 * mesh.getMaxPolygonCount() * connectivityBytes + 1;
      normalSize = mesh.getMaxNormalCount() * normalBytes * 3 + 1;
    } else {
      connectivitySize = 0;
      normalSize = mesh.getCompressedNormals().getByteCount(mesh.getMaxPolygonCount() * 3) + 1;
    }

    normalOffset = connectivityOffset + connectivitySize;
    faceIdOffset = normalOffset + normalSize;

    // The face id region is empty when the mesh has no face ids.
    int faceIdsSize = mesh.getFaceIds() == null ? 0
        : mesh.getFaceIds().getIdBits().getByteCount(mesh.getMaxPolygonCount()) + 1;
    neighborOffset = faceIdOffset + faceIdsSize;

    historyPositionOffset = neighborOffset + mesh.getMaxVertexCount() * neighborBytes + 1;

    MeshHistory history = mesh.getHistory();
    // The position region reserves one entry more than the maximum position count.
    historyBufferOffset = historyPositionOffset
        + (history.getMaxPositionCount() + 1) * historyPositionBytes + 1;

    // The buffer region covers positions plus the kill and split buffers; subtracting cacheStart
    // gives the byte size that cacheMesh passes to ensureSize.
    return historyBufferOffset
        + (history.getMaxPositionCount() + history.getKillBufferSize() + history.getSplitBufferSize()) * historyBufferBytes
        + 1 - cacheStart;
  }

  /**
   * Dump the mesh in a file in AvStorageContainer
   *
   * @param container autovue file container to save.
   *
   * @return true if the mesh model has been successfully exported.
   */
  boolean cacheMesh(StorageContainer container) {
    try {
      Messages.debugMsg("AutoVue mesh cache: cache mesh");
      long start = System.currentTimeMillis();
      if (mesh == null) {
        return false;
      }
      // The layout is recomputed on every call, which sets the offset fields before any append
      // uses them.
      int neededSize = computeCacheLayout(container);
      if (neededSize == -1) {
        return false;
      }

      container.ensureSize(neededSize);

      StorageFile file = container.getFile();
      if (file == null) {
        Messages.error("AutoVue mesh cache: Unable to create cache, could not acces to the file");
        return false;
      }

      // The mapping table goes first because it reads cachedHistoryPositionCount, which
      // appendHistory at the end advances.
      appendPolyVertMapping(file);

      appendVertices(file);

      appendConnectivity(file);

      appendNormals(file);

      appendFaceIDs(file);

      appendNeighbors(file);

      appendHistory(file, mesh.getHistory().getPositionHistory());

      long cacheTime = (System.currentTimeMillis() - start);

      Messages.debugMsg("AutoVue mesh cache: cache mesh done in " + cacheTime + " ms");

      return true;

    } catch (Throwable ex) {
      Messages.error("ERROR got exception while caching mesh " + ex);
    }
    return false;
  }

  /**
   * Final dump the mesh in a file in AvStorageContainer
   *
   * @param container autovue file container to save the mesh.
   *
   * @return true if ok.
   */
  boolean finishCache(StorageContainer container) {

    StorageFile file = container.getFile();
    // The min-polygon indices are written once at cacheStart; the flag keeps later calls from
    // writing them again.
    if (!minPolyWritten) {
      try {
        appendMinPolyVertices(file);
      } catch (IOException ex) {
        Messages.error("AutoVue mesh cache: Can not dump the vertices of min polygons:", ex);
      }
    }

    // These counts are set again on restore, through restoreMinPolyVertices and restoreMesh's zero
    // vertex-count branch.
    mesh.setInitialVertexCount(0);
    mesh.setMinPolygonCount(0);
    mesh.releaseData();

    return true;
  }

  /**
   * Restores a portion of the mesh model from an AvStorageContainer.
   *
   * @param container autovue file container to restore the mesh from.
   * @param requestedNumPoly numuber Of Polygon To Restore
   *
   * @return restored Number Of Polygon, -1 for error
   */
  int restoreMesh(StorageContainer container, int requestedNumPoly)
  {
    try {
      //mesh partially allocated in progressive manner
      if (requestedNumPoly <= mesh.getPolygonCount()) {
        // A request at or below the loaded count never shrinks the mesh; the loaded count is
        // returned as is.
        return mesh.getPolygonCount();
      }

      int neededSize = computeCacheLayout(container);
      if (neededSize == -1) {
        // requestedNumPoly is above the loaded count here, so this min gives back the loaded
        // count.
        return Math.min(requestedNumPoly, mesh.getPolygonCount());
      }

      StorageFile file = container.getFile();
      if (file == null) {
        Messages.error("AutoVue mesh cache: Unable to restore cache, could not acces to the file");
        return Math.min(requestedNumPoly, mesh.getPolygonCount());
      }

      int nPoly = 0;
      Messages.debugMsg("AutoVue mesh cache: restore to nPoly=" + requestedNumPoly);
      long startTime = System.currentTimeMillis();

      // Requests beyond the mapping table are cut to cachedPolyCount; if that adds nothing, the
      // loaded count is returned. For example, a request of 500 with 300 cached and 300 loaded
      // returns 300.
      if (requestedNumPoly > cachedPolyCount) {
        Messages.debugMsg("Cache does not contain " + requestedNumPoly + " polygons, try to restore " + cachedPolyCount);
        nPoly = cachedPolyCount;
        if (nPoly <= mesh.getPolygonCount()) {
          return mesh.getPolygonCount();
        }

      } else {
        nPoly = requestedNumPoly;
      }

      int[] result;
      // At or below the minimum polygon count no table lookup is needed, and the history's minimum
      // counts are used.
      if (nPoly <= mesh.getHistory().getMinPolygonCount()) {
        result = new int[]{
          mesh.getHistory().getMinPolygonCount(),
          mesh.getHistory().getMinVertexCount()
        };
      } else {
        // The lookup may round the polygon count up so that all polygons sharing a vertex count
        // come together.
        result = mapPolyToVertexCount(file, nPoly);
        if (result == null) {
          Messages.error("Failed to restore mesh from cache");
          return -1;
        }
      }

      int exactNumPoly = result[0];
      int numVertices = result[1];

      boolean restoredOK = true;

      // Each restore step reads from the mesh's current count up to the target and runs only if
      // the previous one succeeded. Mesh counters change only after all steps, because each step
      // uses the old counts as its starting point.
      restoredOK = restoreVertices(file, numVertices);

      int maxIndex;
      if (mesh.getCompressedNormals() == null) { //no compression
        if (restoredOK) {
          restoredOK = restoreConnectivity(file, exactNumPoly);
        }
        //get maxIndex
        maxIndex = 0;
        // maxIndex becomes the largest vertex index referenced by polygons 1 to exactNumPoly in
        // the restored connectivity, and it bounds how many normals are read.
        for (int j = 0; (restoredOK) && (j < exactNumPoly); j++) {
          for (int k = 0; k < 3; k++) {
            int vertexNum = mesh.getPolygonVertex(j + 1, k);
            if (vertexNum > maxIndex) {
              maxIndex = vertexNum;
            }
          }
        }
      } else { //compressed normals
        // Compressed normals have exactly three entries per polygon, so the count follows from the
        // polygon count.
        maxIndex = 3 * exactNumPoly;
      }
      if (restoredOK) {
        restoredOK = restoreNormals(file, maxIndex);
      }

      if (restoredOK) {
        restoredOK = restoreFaceIDs(file, exactNumPoly);
      }

      if (restoredOK) {
        // Neighbors come before history because restoreHistory scans the neighbor array up to
        // numVertices; the && keeps that order and skips history on failure.
        restoredOK = restoreNeighbors(file, numVertices)
            && restoreHistory(file, mesh.getHistory().getPositionHistory(), numVertices);
      }

      //update all counters
      if (restoredOK) {
        mesh.ensurePolygonCapacity(exactNumPoly);
        // An empty mesh also needs the min-polygon indices from the first region.
        if (mesh.getPolygonCount() == 0) {
          restoreMinPolyVertices(file);
        }
        // With no vertices loaded, counting starts from the history's minimum vertex count, so
        // nResVertex measures only vertices beyond it.
        if (mesh.getVertexCount() == 0) {
          mesh.setVertexCount(mesh.getHistory().getMinVertexCount());
          mesh.setInitialVertexCount(mesh.getHistory().getMinVertexCount());
        }
        // With 40 vertices loaded and numVertices 55, nResVertex is 15, and it is added to both
        // the restored and the active counts.
        int nResVertex = numVertices - mesh.getVertexCount();
        mesh.getHistory().setRestoredVertexCount(nResVertex
            + mesh.getHistory().getRestoredVertexCount());
        mesh.getHistory().setActiveVertexCount(mesh.getHistory().getActiveVertexCount()
            + nResVertex);
        // The vertex count is set last, after every read that started from the old value.
        mesh.setVertexCount(numVertices);
        mesh.setMaxNormalIndex(maxIndex);
        long cacheTime = (System.currentTimeMillis() - startTime);
        Messages.debugMsg("AutoVue mesh cache: restored in " + cacheTime + " ms");
        Messages.debugMsg("AutoVue mesh cache: with numertices=" + numVertices + " and exactNumPoly=" + exactNumPoly);
        return exactNumPoly;
      } else {
        Messages.error("Failed to restore mesh from cache");
        return -1;
      }
    } catch (Throwable ex) {
      Messages.error("Failed to restore mesh from cache " + ex);

      return -1;
    }
  }

  /**
   * *********privates ********************
   */
  private boolean appendMinPolyVertices(StorageFile file) throws IOException {
    long startTime = System.currentTimeMillis();

    if (mesh == null) {
      return false;
    }

    // The min-polygon indices come from polygon index array 0 and fill the region
    // computeCacheLayout reserved at cacheStart.
    int[] minPolyVertices = mesh.getPolygonIndices()[0];

    file.seek(cacheStart);

    int minPolyIndicesSize = mesh.getHistory().getMinPolygonCount() * 3;

    file.writeArray(minPolyVertices, 0, minPolyIndicesSize);

    long cacheTime = (System.currentTimeMillis() - startTime);
    Messages.debugMsg("appendMinPolyVertices = " + minPolyVertices.length + " in " + cacheTime + " ms");
    minPolyWritten = true;
    return true;
  }

  private boolean restoreMinPolyVertices(StorageFile file) throws IOException {

    if (mesh == null) {
      return false;
    }

    // Reads in place into array 0, which therefore has to hold at least minPolygonCount*3 ints.
    int[] minPolyVertices = mesh.getPolygonIndices()[0];

    file.seek(cacheStart);

    int minPolyCount = mesh.getHistory().getMinPolygonCount();
    file.readArray(minPolyVertices, 0, minPolyCount * 3);

    // Both the minimum and the loaded polygon counts become the minimum count read back.
    mesh.setMinPolygonCount(minPolyCount);
    mesh.setLoadedPolygonCount(minPolyCount);
    Messages.debugMsg("restore MinPoly Vertices.");
    return true;
  }

  /**
   * Dump the mapping table: polygon number to vertex number
   *
   * @return true if ok
   */
  private boolean appendPolyVertMapping(StorageFile file) throws IOException {

    long startTime = System.currentTimeMillis();

    if (mesh == null) {
      return false;
    }

    int vertexCount = mesh.getHistory().getMinVertexCount();

    // On the first call the table starts right after the minimum polygons, with the minimum vertex
    // count as the starting vertex.
    if (cachedPolyCount == 0) {
      cachedPolyCount = mesh.getHistory().getMinPolygonCount();
      cachedVertexCount = vertexCount;
    }

    int polyCount = mesh.getPolygonCount();
    int numLoadVertices = mesh.getVertexCount();

    // The table is extended only when the mesh holds more polygons than it covers.
    if (polyCount > cachedPolyCount) {

      file.seek(polyMapOffset + cachedPolyCount * polyMapBytes);

      // Kill counts are looked up by history position; lookup resumes at
      // cachedHistoryPositionCount - 1, clamped to 0 before anything is cached.
      int nPendingKills = cachedHistoryPositionCount - 1;
      if (nPendingKills < 0) {
        nPendingKills = 0;
      }
      MeshHistory history = mesh.getHistory();
      MeshHistory.PositionHistory positions = history.getPositionHistory();
      int currentNumPoly = cachedPolyCount;
      int currentNumVert = cachedVertexCount;
      int numkills = 0;
      int offset = 0;
      int[] piece = null;

      if (currentNumPoly < polyCount) {
        piece = new int[mappingChunkSize]; // 1K
      }
      // Walks vertices from the last mapped one. Each vertex whose history neighbor is not -1 adds
      // as many polygons as its kill count, and each of those polygons gets the vertex count that
      // includes it as its entry; a vertex at index 12 with kill count 2 writes two entries of 13.
      while (currentNumPoly < polyCount) {
        int k = 0;

        try {
          if (history.getNeighbor(currentNumVert) != -1) {
            k = positions.getKillCount(nPendingKills);
            numkills += k;
            while (k > 0) {
              piece[offset++] = currentNumVert + 1;
              // Flush the buffer each time it fills, then refill it from the start.
              if (offset == piece.length) {
                file.writeArray(piece, 0, piece.length);
                offset = 0;

              }
              currentNumPoly++;
              k--;
            }
            nPendingKills++;
          }
          currentNumVert++;

        } catch (ArrayIndexOutOfBoundsException ex) {
          Messages.error(ex + " currentNumVert=" + currentNumVert
              + " currentNumPoly = " + currentNumPoly + " total nkills= "
              + numkills);
          throw ex;
        }
      }

      // Write the last, partly filled buffer.
      if (piece != null && offset != 0) {
        file.writeArray(piece, 0, offset);
      }
      // The walk has to end exactly at the loaded vertex count; otherwise false is returned and
      // the counters stay as they were, though the entries already written remain in the file.
      if (currentNumVert != numLoadVertices) {
        Messages.error("Mapping inconsistent numLoadVertices="
            + numLoadVertices + " currentNumVert=" + currentNumVert);
        return false;
      }
      cachedVertexCount = currentNumVert;
      cachedPolyCount = polyCount;
      long cacheTime = (System.currentTimeMillis() - startTime);
      Messages.debugMsg("appendPolyVertMapping updated ! m_NumMappedPolygons = "
          + cachedPolyCount + " in " + cacheTime + " ms");
    }
    return true;
  }

  /**
   * dump the vertices
   */
  private final boolean appendVertices(StorageFile file) throws IOException {
    // Three values per vertex; only vertices from cachedVertCount up to the current count are
    // written.
    int numToDump = (mesh.getVertexCount() - cachedVertCount) * 3;
    if (numToDump > 0) {
      // Refuses to write if the array is shorter than the loaded count claims.
      if ((mesh.getVertices() == null) || (3 * mesh.getVertexCount() > mesh.getVertices().length)) {
        Messages.error("mesh null or array does not contain all loaded data");
        return false;
      }
      int pos = vertexOffset + cachedVertCount * 3 * vertexBytes;

      try {
        file.seek(pos);

        file.writeArray(
            mesh.getVertices(), 3 * cachedVertCount,
            numToDump);

        cachedVertCount = mesh.getVertexCount();
        Messages.debugMsg("m_NumCachedVert = " + cachedVertCount);

      } catch (IOException ex) {
        Messages.error("AutoVue mesh cache: ERROR in cached vertices " + ex);
        throw ex;
      }
    }
    return true;
  }

  /**
   * restore the vertices
   *
   */
  private final boolean restoreVertices(StorageFile file, int numLoadedNewVertices) throws IOException {
    // Cannot restore more vertices than were cached.
    if ((mesh == null) || (mesh.getVertices() == null) || (cachedVertCount < numLoadedNewVertices)) {
      Messages.error("AutoVue mesh cache: restore vertices wrong cache capacity");
      return false;
    }

    if (numLoadedNewVertices > mesh.getVertexCount()) {
      // The length is checked after ensureVertexCapacity because the array can still be too small
      // afterwards.
      mesh.ensureVertexCapacity(numLoadedNewVertices);
      if (mesh.getVertices().length < 3 * numLoadedNewVertices) {
        //realloc failed
        Messages.error("ERROR(AutoVue mesh cache): restoring vertices failed to reserve enough space");
        return false;
      }
      try {
        // Reading resumes right after the vertices already loaded, so existing values are not
        // reread.
        file.seek(vertexOffset + mesh.getVertexCount() * 3 * vertexBytes);
        file.readArray(mesh.getVertices(),
            mesh.getVertexCount() * 3,
            3 * (numLoadedNewVertices - mesh.getVertexCount()));
        Messages.debugMsg("AutoVue mesh cache: restore vertices from " + mesh.getVertexCount() + " to" + numLoadedNewVertices);
      } catch (IOException ex) {
        Messages.error("AutoVue mesh cache: ERROR in restore vertices" + ex);
        throw ex;
      }
    }

    return true;
  }

  /**
   * dump the connectivity
   */
  private final boolean appendConnectivity(StorageFile file) throws IOException {
    if (mesh.getCompressedNormals() != null) {
      // compressed mesh: connectivity is not cached
      return true;
    }

    // Connectivity comes from polygon index array 1, three indices per polygon, written from
    // cachedConnectivityCount onward.
    int connectivityToDump = (mesh.getPolygonCount() - cachedConnectivityCount) * 3;
    if (connectivityToDump > 0) {
      int pos = connectivityOffset + cachedConnectivityCount * 3 * connectivityBytes;
      try {
        file.seek(pos);
        file.writeArray(mesh.getPolygonIndices()[1], 3 * cachedConnectivityCount, connectivityToDump);
        cachedConnectivityCount = mesh.getPolygonCount();
        Messages.debugMsg("m_NumCachedConnectivity = " + cachedConnectivityCount);

      } catch (IOException ex) {
        Messages.error("AutoVue mesh cache: ERROR in cached connectivity " + ex);
        throw ex;
      }
    }
    return true;
  }

  /**
   * restore the connectivity
   *
   */
  private final boolean restoreConnectivity(StorageFile file, int numLoadedNewPolygons) throws IOException {
    if (mesh.getCompressedNormals() != null) {
      // compressed mesh: connectivity is not cached
      return true;
    }

    // Fails when the target lies beyond the cached polygons or the index array is missing.
    if ((mesh.getPolygonIndices() == null) || (mesh.getPolygonIndices()[1] == null) || (cachedConnectivityCount < numLoadedNewPolygons)) {
      Messages.error("AutoVue mesh cache: restore connectivity wrong cache capacity");
      return false;
    }
    // The loaded polygon count marks where reading resumes, so everything below it is taken as
    // already loaded. The read only happens when more polygons than that are requested.
    int loadedSize = 3 * mesh.getPolygonCount();
    if (3 * numLoadedNewPolygons > loadedSize) {
      // The capacity is checked again after reserving, as with vertices.
      mesh.ensurePolygonCapacity(numLoadedNewPolygons);
      if (mesh.getPolygonIndices()[1].length < 3 * numLoadedNewPolygons) {
        //realloc failed
        Messages.error("ERROR(AutoVue mesh cache): restoring connectivity failed to reserve enough space");
        return false;
      }
      try {
        file.seek(connectivityOffset + loadedSize * connectivityBytes);
        file.readArray(mesh.getPolygonIndices()[1], loadedSize,
            3 * numLoadedNewPolygons - loadedSize);
        Messages.debugMsg("AutoVue mesh cache: restore connectivity from " + loadedSize / 3 + " to" + numLoadedNewPolygons);
      } catch (IOException ex) {
        Messages.error("AutoVue mesh cache: ERROR in restore connectivity" + ex);
        throw ex;
      }
    }

    return true;
  }

  /**
   * dump the normals
   */
  private final boolean appendNormals(StorageFile file) throws IOException {
    if (mesh.getCompressedNormals() == null) {
      // Uncompressed normals are written like vertices: three values each, from cachedNormalCount
      // onward.
      int normalsToDump = (mesh.getNormalCount() - cachedNormalCount) * 3;
      if (normalsToDump > 0) {
        if ((mesh.getNormals() == null) || (3 * mesh.getNormalCount() > mesh.getNormals().length)) {
          Messages.error("mesh null or array does not contain all loaded data");
          return false;
        }

        int pos = normalOffset + cachedNormalCount * 3 * normalBytes;
        try {
          file.seek(pos);

          file.writeArray(mesh.getNormals(), 3 * cachedNormalCount, normalsToDump);

          cachedNormalCount = mesh.getNormalCount();
          Messages.debugMsg("Uncompressed :m_NumCachedNormals = " + cachedNormalCount);

        } catch (IOException ex) {
          Messages.error("AutoVue mesh cache: ERROR in append Normals " + ex);
          throw ex;
        }
      }
      return true;
    }
    // Compressed normals are a bit array with three entries per loaded polygon, written as byte
    // ranges.
    int normalsToDump = mesh.getPolygonCount() * 3;
    if (normalsToDump > cachedNormalCount) {
      if (mesh.getCompressedNormals() == null) {
        Messages.error("AutoVue mesh cache: appendNormals no normals");
        return false;
      }
      BitArray theNormals = mesh.getCompressedNormals();
      int pos = 0;
      // Restarting one byte before the end of the cached bytes rewrites that last byte, which can
      // hold bits from both old and new entries. If cached entries take 5 bytes and all entries
      // take 9, writing starts at byte 4 and covers 5 bytes.
      if (cachedNormalCount > 0) {
        pos = theNormals.getByteCount(cachedNormalCount) - 1;
      }
      pos += normalOffset;
      int numBytesToDump = theNormals.getByteCount(normalsToDump) - pos + normalOffset;

      try {
        file.seek(pos);
        theNormals.writeBytes(file,
            pos - normalOffset,
            numBytesToDump);
        // Counted in entries, not bytes, so the next call can find its byte position again.
        cachedNormalCount = normalsToDump;
        Messages.debugMsg("Compressed m_NumCachedNormals = " + cachedNormalCount);

      } catch (IOException ex) {
        Messages.error("AutoVue mesh cache: ERROR in append normals" + ex);
        throw ex;
      }
    }
    return true;
  }

  /**
   * restore the normals
   *
   */
  private final boolean restoreNormals(StorageFile file, int maxIndex) throws IOException {
    // maxIndex is an entry count and cannot exceed what was cached.
    if (maxIndex > cachedNormalCount) {
      Messages.error("AutoVue mesh cache: restore normals FAILED asking for " + maxIndex + " but only " + cachedNormalCount + " normals in cache");
      return false;
    }

    if (mesh.getCompressedNormals() == null) {
      // Uncompressed: read from the loaded normal count up to maxIndex, after checking capacity.
      if (maxIndex > mesh.getNormalCount()) {
        mesh.ensureNormalCapacity(maxIndex);
        if (mesh.getNormals().length < 3 * maxIndex) {
          //realloc failed
          Messages.error("ERROR(AutoVue mesh cache): restoring normals failed to reserve enough space");
          return false;
        }
        try {
          file.seek(normalOffset + mesh.getNormalCount() * 3 * normalBytes);
          file.readArray(mesh.getNormals(), mesh.getNormalCount() * 3, 3 * (maxIndex - mesh.getNormalCount()));
          Messages.debugMsg("AutoVue mesh cache: restore normals from " + mesh.getNormalCount() + " to" + maxIndex);
        } catch (IOException ex) {
          Messages.error("AutoVue mesh cache: ERROR in restore vertices" + ex);
          throw ex;
        }
      }
      return true;
    }

    BitArray theNormals = mesh.getCompressedNormals();
    // Loaded compressed entries are taken as three per loaded polygon; reading resumes one byte
    // before their end for the same shared-byte reason as in appendNormals.
    int numIndex = 3 * mesh.getPolygonCount();
    if (maxIndex > numIndex) {
      theNormals.ensureCapacity(maxIndex);
      int pos = 0;
      if (numIndex > 0) {
        pos = theNormals.getByteCount(numIndex) - 1;
      }
      pos += normalOffset;
      int numBytesToRead = theNormals.getByteCount(maxIndex) - pos + normalOffset;
      try {
        file.seek(pos);
        Messages.debugMsg("AutoVue mesh cache: restore normals");
        theNormals.readBytes((DataInput) file,
            pos - normalOffset,
            numBytesToRead);
      } catch (IOException ex) {
        Messages.error("AutoVue mesh cache: ERROR in restore normals" + ex);
        throw ex;
      }
    }
    return true;
  }

  /**
   * dump the FaceIDs
   */
  private final boolean appendFaceIDs(StorageFile file) throws IOException {
    if (mesh.getFaceIds() == null) {
      return true;
    }
    // Face ids are counted in polygons, one per polygon.
    int n = mesh.getPolygonCount();

    if (n > cachedFaceIdCount) {
      if (mesh.getFaceIds().getIdBits() == null) {
        Messages.error("appendFaceID, no faceIDs in mesh");
        return false;
      }

      BitArray faceIdBits = mesh.getFaceIds().getIdBits();
      int p = 0;
      // The last cached byte is rewritten, as with compressed normals, because it can hold bits of
      // both old and new ids.
      if (cachedFaceIdCount > 0) {
        p = faceIdBits.getByteCount(cachedFaceIdCount) - 1;
      }
      p += faceIdOffset;
      int bytesToDump = faceIdBits.getByteCount(n) - p + faceIdOffset;

      try {
        file.seek(p);
        faceIdBits.writeBytes(file,
            p - faceIdOffset,
            bytesToDump);
        cachedFaceIdCount = n;
        Messages.debugMsg("m_NumCachedFaceID = " + cachedFaceIdCount);

      } catch (IOException ex) {
        Messages.error("AutoVue mesh cache: ERROR in append faceID" + ex);
        throw ex;
      }
    }
    return true;
  }

  /**
   * restore the FaceIDs
   *
   */
  private final boolean restoreFaceIDs(StorageFile file, int maxIndex) throws IOException {
    if (mesh.getFaceIds() == null) {
      return true;
    }
    // Here maxIndex is a polygon count and has to lie within the cached face ids.
    if (maxIndex > cachedFaceIdCount) {
      Messages.error("AutoVue mesh cache: restore faceID FAILED");
      return false;
    }

    int numIndex = mesh.getPolygonCount();
    if (maxIndex > numIndex) {
      BitArray ids = mesh.getFaceIds().getIdBits();
      ids.ensureCapacity(maxIndex);
      int offset = 0;
      // Reading resumes one byte before the loaded ids end, for the same shared-byte reason.
      if (numIndex > 0) {
        offset = ids.getByteCount(numIndex) - 1;
      }
      offset += faceIdOffset;
      int numBytesToRead = ids.getByteCount(maxIndex) - offset + faceIdOffset;
      try {
        file.seek(offset);
        Messages.debugMsg("AutoVue mesh cache: restore faceID");
        ids.readBytes((DataInput) file,
            offset - faceIdOffset,
            numBytesToRead);
      } catch (IOException ex) {
        Messages.error("AutoVue mesh cache: ERROR in restore faceID" + ex);
        throw ex;
      }
    }
    return true;
  }

  /**
   * dump the neighbors
   */
  private final boolean appendNeighbors(StorageFile file) throws IOException {
    // One neighbor int per vertex, written from cachedNeighborCount up to the loaded vertex count.
    if (mesh.getVertexCount() > cachedNeighborCount) {
      if ((mesh.getHistory().getNeighbors() == null) || (mesh.getVertexCount() > mesh.getHistory().getNeighbors().length)) {
        Messages.error("ERROR(AutoVue mesh cache): mesh null or array does not contain all loaded data");
        return false;
      }

      int pos = neighborOffset + cachedNeighborCount * neighborBytes;
      try {
        file.seek(pos);

        file.writeArray(mesh.getHistory().getNeighbors(),
            cachedNeighborCount,
            mesh.getVertexCount() - cachedNeighborCount);
        cachedNeighborCount = mesh.getVertexCount();
        Messages.debugMsg("m_NumCachedNeighbors = " + cachedNeighborCount);

      } catch (IOException ex) {
        Messages.error("AutoVue mesh cache: ERROR in append neighbors" + ex);
        throw ex;
      }
    }
    return true;
  }

  /**
   * restore the neighbors
   *
   */
  private final boolean restoreNeighbors(StorageFile file, int nVertex) throws IOException {
    if ((mesh == null) || (mesh.getHistory() == null) || (mesh.getHistory().getNeighbors() == null) || (cachedNeighborCount < nVertex)) {
      Messages.error("restoreNeighbors failed");
      return false;
    }
    if (nVertex > mesh.getVertexCount()) {
      // Reading starts at the loaded vertex count and fills up to nVertex.
      mesh.getHistory().ensureNeighborCapacity(nVertex);

      try {
        file.seek(neighborOffset + mesh.getVertexCount() * neighborBytes);
        file.readArray(mesh.getHistory().getNeighbors(),
            mesh.getVertexCount(),
            nVertex - mesh.getVertexCount());
        Messages.debugMsg("AutoVue mesh cache: restore neighbors from " + mesh.getVertexCount() + " to" + nVertex);
      } catch (IOException ex) {
        Messages.error("AutoVue mesh cache: ERROR in restore neighbors" + ex);
        throw ex;
      }
    }
    return true;
  }

  /**
   * dump the history
   */
  private final boolean appendHistory(StorageFile file, MeshHistory.PositionHistory history) throws IOException {
    // Returns false without writing when the positions or the buffer are missing.
    if ((history == null) || (history.getPositions() == null) || (history.getBuffer() == null)) {
      return false;
    }

    // Positions go first; the buffer length written next is read from the last position entry.
    return appendHistoryPositions(file, history)
        && appendHistoryBuffer(file, history);
  }

  /**
   * restore the history
   *
   */
  private final boolean restoreHistory(StorageFile file, MeshHistory.PositionHistory history, int nVertex) throws IOException {

    if ((history == null) || (mesh == null) || (mesh.getHistory() == null)) {
      return false;
    }
    // Nothing is read when the target is below the loaded vertex count or there are no positions.
    if (nVertex < mesh.getVertexCount() || history.getPositions() == null) {
      return true;
    }
    // Counts the positions needed: one initial position plus one per vertex past the minimum whose
    // neighbor entry is not -1; three such vertices give 4 positions.
    int nResHistory = 1;
    MeshHistory meshHistory = mesh.getHistory();
    int[] killed = meshHistory.getNeighbors();
    for (int i = meshHistory.getMinVertexCount(); i < nVertex; i++) {
      if (killed[i] != -1) {
        nResHistory++;
      }
    }
    Messages.debugMsg("restoring nResHistory = " + nResHistory);
    history.ensureCapacity(nResHistory, false);

    // The buffer's current end is read before the positions are reread and lastPosition moves,
    // because it is the start of the buffer range to restore.
    int startpositionCount = history.getPositions()[history.getLastPosition()];
    // Reads the position entries from the current last position up to nResHistory - 1; the last of
    // them gives the new buffer end.
    if (restoreHistoryPositions(file, history.getPositions(), history.getLastPosition(), nResHistory)) {
      int endpositionCount = history.getPositions()[nResHistory - 1];
      history.setBufferSize(endpositionCount);
      history.lastPosition = nResHistory - 1;
      return restoreHistoryBuffer(file, history.getBuffer(),
          startpositionCount, endpositionCount);
    }
    return false;
  }

  private final boolean appendHistoryPositions(StorageFile file, MeshHistory.PositionHistory history)
      throws IOException {
    // The position count is one more than the last position index.
    int nPositions = history.getLastPosition() + 1;
    if (nPositions > cachedHistoryPositionCount) {
      if (nPositions > history.getPositions().length) {
        Messages.error("ERROR(AutoVue mesh cache): loaded size= " + nPositions
            + " allposition.length" + history.getPositions().length);
        return false;
      }
      try {
        // Only positions past cachedHistoryPositionCount are written.
        int pos = historyPositionOffset + cachedHistoryPositionCount * historyPositionBytes;

        file.seek(pos);
        file.writeArray(history.getPositions(),
            cachedHistoryPositionCount, nPositions - cachedHistoryPositionCount);
        cachedHistoryPositionCount = nPositions;
        Messages.debugMsg("m_NumCachedHistoryPositions = "
            + cachedHistoryPositionCount);
      } catch (IOException ex) {
        Messages.error("AutoVue mesh cache: ERROR in append positions" + ex);
        throw ex;
      }
    }
    return true;
  }

  private final boolean restoreHistoryPositions(StorageFile file, int[] allKills, int lastcachedPosition, int lastNewPosition)
      throws IOException {
    // Reads entries from lastcachedPosition up to, but not including, lastNewPosition; nothing
    // happens when the target is not past the start.
    if (lastNewPosition > lastcachedPosition) {
      if ((allKills == null)) {
        Messages.error("restoreHistoryPositions failed");
        return false;
      }
      try {
        file.seek(historyPositionOffset + lastcachedPosition * historyPositionBytes);
        file.readArray(allKills, lastcachedPosition, lastNewPosition - lastcachedPosition);

      } catch (IOException ex) {
        Messages.error("AutoVue mesh cache: ERROR in restore positions" + ex);
        throw ex;
      }
    }
    return true;

  }

  private final boolean appendHistoryBuffer(StorageFile file, MeshHistory.PositionHistory history)
      throws IOException {
    if (history == null) {
      return false;
    }
    // The value at the last position is the used length of the buffer, so entries up to it are
    // written.
    int np = history.getPositions()[history.getLastPosition()];
    if (np > cachedHistoryBufferCount) {
      if (history.getBuffer() == null) {
        return false;
      }
      try {
        int pos = historyBufferOffset + cachedHistoryBufferCount * historyBufferBytes;
        file.seek(pos);
        file.writeArray(history.getBuffer(), cachedHistoryBufferCount, np - cachedHistoryBufferCount);
        cachedHistoryBufferCount = np;
        Messages.debugMsg("m_NumCachedHistoryBuffer = " + cachedHistoryBufferCount);
      } catch (IOException ex) {
        Messages.error("AutoVue mesh cache: ERROR in append history buffer" + ex);
        throw ex;
      }
    }
    return true;
  }

  private final boolean restoreHistoryBuffer(StorageFile file, int[] allkills,
      int startPosition, int endPosition)
      throws IOException {
    // Reads only buffer entries between the two positions, and fails if the end lies beyond what
    // was cached.
    if (endPosition > startPosition) {
      if ((allkills == null) || (cachedHistoryBufferCount < endPosition)) {
        Messages.error("restoreHistoryPositions failed");
        return false;
      }
      try {
        file.seek(historyBufferOffset + startPosition
            * historyBufferBytes);
        file.readArray(allkills, startPosition, endPosition - startPosition);
      } catch (IOException ex) {
        Messages.error("AutoVue mesh cache: ERROR in restore history buffer" + ex);
        throw ex;
      }
    }
    return true;
  }

  /**
   * Returns the polygon count reached by the mapping table, which is the upper limit restoreMesh
   * can reach.
   */
  final int getCachedPolygonCount() {
    return cachedPolyCount;
  }

  /**
   * Finds the polygon and vertex counts to restore for a wanted polygon count using the table
   * entries: the entry at the wanted count gives the vertex count, and the polygon count is
   * advanced past the run of entries that share it.
   */
  private int[] mapPolyToVertexCount(StorageFile file, int nWantedPolys)
      throws IOException {
    if (nWantedPolys > cachedPolyCount) {
      Messages.error("ERROR getNumVertFromNumPoly");
      throw new IOException("ERROR getNumVertFromNumPoly");
    }
    // There is no table entry at cachedPolyCount, so the cached totals are returned directly.
    if (nWantedPolys == cachedPolyCount) {
      return new int[]{
        cachedPolyCount, cachedVertexCount};
    }

    file.seek(polyMapOffset + nWantedPolys * polyMapBytes);
    int vertexCount = file.readInt();
    int currentVertexCount = vertexCount;
    int currentPolyCount = nWantedPolys;
    // With entries 8 at index 5, 8 at index 6 and 9 at index 7, asking for 5 reads 8, then 8
    // (count 6), then 9 (count 7) and stops, returning 7 polygons and 8 vertices.
    while (currentPolyCount < cachedPolyCount && currentVertexCount == vertexCount) {
      vertexCount = file.readInt();
      currentPolyCount++;
    }

    return new int[]{
      currentPolyCount
      , currentVertexCount
    };
  }

}
