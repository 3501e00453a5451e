/*
 * Keeps a growing mesh in a region of a seekable file and reads it back on demand. computeOffsets
 * lays the region out as consecutive sections starting at the stream's mesh offset, each sized
 * from the mesh's total counts. cacheMesh appends only what was loaded since its previous call,
 * using the numCached and numMapped counters as per-section high-water marks. restoreMesh turns a
 * requested polygon count into exact polygon and vertex counts through the on-disk
 * polygon-to-vertex mapping, then reads each section up to those counts. cacheMesh and restoreMesh
 * recompute the offsets first; release writes the header section using the header offset from the
 * last of those calls.
 */
package com.melsanor.geom3d.mesh;

import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.FileSeekStream;
import com.melsanor.util.BitArray;
import com.melsanor.util.Messages;

import java.io.DataInput;
import java.io.IOException;

class MeshCache {
  /**
   * Mesh whose arrays are appended to and refilled from the cache; set once in the constructor.
   */
  private Mesh mesh;
  // sizes in bytes
  private static int vertexStride = 4;
  /**
   * Every stride is 4, the size of one int or float element; each section offset and seek position
   * below is an element count times one of these.
   */
  private static int connectivityStride = 4;
  private static int normalStride = 4;
  private static int polyIndexStride = 4;
  private static int neighborStride = 4;
  private static int historyPositionStride = 4;
  private static int historyBufferStride = 4;
  /**
   * Number of int entries appendPolyVertMapping collects before each writeArray, so the mapping is
   * written in blocks rather than one int at a time.
   */
  private static int historyChunkSize = 1024;

  // offsets to the different fields in the cache
  private int headerOffset;
  /**
   * Set on every computeOffsets call; each section starts where the previous one ends, plus one
   * spare byte.
   */
  private int polyIndexOffset;
  private int vertexOffset;
  private int connectivityOffset;
  private int normalOffset;
  private int faceIdOffset;
  private int neighborOffset;
  private int historyPositionOffset;
  private int historyBufferOffset;

  // stats
  private int numMappedPolygons;
  /**
   * numMappedPolygons and numMappedVertices count the polygons whose mapping is on disk and the
   * vertices walked to produce them; the first append starts both at the min counts.
   */
  private int numMappedVertices;
  /**
   * Each numCached counter is the number of elements already written to its section, so appends
   * write from it onward and restores refuse to read beyond it.
   */
  private int numCachedVertices;
  private int numCachedConnectivity;
  private int numCachedNormals;
  private int numCachedFaceIds;
  private int numCachedNeighbors;
  private int numCachedHistoryPositions;
  private int numCachedHistoryBuffer;
  /**
   * Set once appendMinPolyVertices has written the header section; release skips the write when it
   * is true.
   */
  private boolean minPolyVerticesAppended;
  /***************************************************************************
   *
   * Constructor
   *
   **************************************************************************/

  MeshCache(Mesh mp)
  {
    mesh = mp;
  }

  /***************************************************************************
   *
   * computeOffsets: Compute the offsets in the cache
   *
   **************************************************************************/

  private int computeOffsets(ConvertedInputStream fs)
  {
    // Returns the cache size in bytes, or -1 when the stream, mesh or poly mesh is missing. Every
    // section reserves room for the full totals up front, so later appends only seek into space
    // already counted. Example: a minPolygonCount of 10 gives a header of 10*3*4+1 = 121 bytes, so
    // polyIndexOffset is the mesh offset plus 121.
    if (fs == null || mesh == null || mesh.getPolyMesh() == null)
      return -1;

    // start of the cache
    int offset = fs.getMeshOffset();
    headerOffset = offset;
    offset += mesh.getPolyMesh().getMinPolygonCount() * 3 * polyIndexStride + 1;

    polyIndexOffset = offset;
    vertexOffset = polyIndexOffset + mesh.getTotalPolygonCount() * polyIndexStride + 1;
    connectivityOffset = vertexOffset + mesh.getTotalVertexCount() * 3 * vertexStride + 1;
    int connectivitySize = 0;
    int normalSize = 0;
    // With compressed normals no connectivity section is kept (size 0), and the normals section
    // holds the BitArray bytes for one entry per polygon corner, totalPolygonCount*3 entries.
    if (mesh.getCompressedNormals() == null) {
      connectivitySize = connectivityStride * 3 * mesh.getTotalPolygonCount() + 1;
      normalSize = normalStride * mesh.getTotalNormalCount() * 3 + 1;
    } else {
      connectivitySize = 0;
      normalSize = mesh.getCompressedNormals().getByteCount(mesh.getTotalPolygonCount() * 3) + 1;
    }
    normalOffset = connectivityOffset + connectivitySize;
    faceIdOffset = normalOffset + normalSize;
    int faceIdSize = 0;
    // The face id section takes no space when the mesh has no face id data.
    if (mesh.getFaceIdData() != null)
      faceIdSize = mesh.getFaceIdData().getBits().getByteCount(mesh.getTotalPolygonCount()) + 1;
    neighborOffset = faceIdOffset + faceIdSize;
    historyPositionOffset = neighborOffset + mesh.getTotalVertexCount() * neighborStride + 1;
    PolyMesh pm = mesh.getPolyMesh();
    // The positions section holds historyLength+1 ints; the buffer section holds historyLength
    // plus the history polygon total plus the history vertex total ints.
    historyBufferOffset = historyPositionOffset +
                          (pm.getHistoryLength() + 1) * historyPositionStride + 1;
    // end of cache
    offset = historyBufferOffset + 
             (pm.getHistoryLength() + pm.getHistoryPolygonTotal() + pm.getHistoryVertexTotal()) * historyBufferStride + 1;
    // The size is measured from headerOffset, that is, from the stream's mesh offset to the end of
    // the buffer section.
    return offset - headerOffset;
  }

  /***************************************************************************
   *
   * cacheMesh: Fill up the cache with the Mesh contents
   *
   **************************************************************************/

  boolean cacheMesh(ConvertedInputStream fs)
  {
   // Returns true when every section was appended. It returns false on missing input, on a helper
   // returning false, or on any Throwable, which is logged rather than propagated. Each append
   // writes from its section's cached count up to the mesh's current loaded count, so repeated
   // calls only add new data.
   try
   {
    int cacheSize = 0;
    Messages.debugMsg("JVueMeshCache::cacheMesh");
    long t1 = System.currentTimeMillis();

    // check the input
    if (mesh == null)
      return false;

    // calculate size of the cache and all the offsets
    if ((cacheSize = computeOffsets(fs)) == -1)
      return false;

    // now seek with the underlying file system.
    fs.seek(cacheSize);
    // Every append helper writes through this stream, so without it nothing can be cached.
    FileSeekStream fss = fs.getFileStream();
    if (fss == null)
    {
      Messages.error("JVueMeshCache: Unable to create cache, could not acces to the file");
      return false;
    }
    // The || chain stops at the first helper returning false, so later sections are not written in
    // that call. The mapping goes first because it reads kill counts starting from the history top
    // recorded by the previous call, before appendHistory advances numCachedHistoryPositions.
    if (!appendPolyVertMapping(fss) || !appendVertices(fss) ||
        !appendConnectivity(fss) || !appendNormals(fss) ||
        !appendFaceIds(fss) || !appendNeighbors(fss))
    {
      Messages.error("JVueMeshCache: Unable to create cache");
      return false;
    }
    PolyMesh.VertexHistory history = mesh.getPolyMesh().getHistory();
    // A missing history or missing positions is tolerated: appendHistory returns false in those
    // cases, and the error is raised only when both history and its positions exist, for example
    // when the buffer is null or the positions array is too short.
    if (!appendHistory(fss, history) && history != null && history.getPositions() != null)
    {
      Messages.error("JVueMeshCache: Unable to create cache");
      return false;
    }

    long t2 = System.currentTimeMillis();
    Messages.debugMsg("JVueMeshCache::cacheMesh done in " + 
                   (t2 - t1) + " ms");
    }
    catch(Throwable t)
    {
      Messages.error("ERROR got exception while caching mesh " + t);
      return false;
    }
    return true;
  }

  /***************************************************************************
   *
   * release: dump the vertices of the min polygons if not done yet and
   * free the mesh data
   *
   **************************************************************************/

  boolean release(ConvertedInputStream fs)
  {
    // Writes the header section if that has not been done yet, then clears the mesh counts and
    // frees its data. A write failure is only logged, and the method returns true whenever it
    // returns.
    FileSeekStream fss = fs.getFileStream();
    if (!minPolyVerticesAppended)
    {
      try
      {
        appendMinPolyVertices(fss);
      }
      catch(IOException x)
      {
        Messages.error("JVueMeshCache: Can not dump the vertices of min polygons:", x);
      }
    }

    mesh.setVertexCount(0);
    mesh.setPolygonCount(0);
    mesh.releaseData();
    return true;
  }

  /***************************************************************************
   *
   * restore: get back from the cache a mesh with number of polygons
   * corresponding to the one asked
   *
   **************************************************************************/

  int restoreMesh(ConvertedInputStream fs, int nPoly)
  {
   // Returns the exact polygon count now loaded, which can exceed nPoly because counts are rounded
   // up to a whole vertex. It returns the loaded count when nothing needs loading or the offsets
   // cannot be computed, and -1 on any failure or Throwable. Example: with 500 polygons mapped and
   // 200 loaded, a request for 800 is clamped to 500.
   try
   {
    // if we already loaded that many, no need to go further
    if (nPoly <= mesh.getLoadedPolygonCount())
      return mesh.getLoadedPolygonCount();

    int cacheSize = 0;

    // check the input
    // calculate size of the cache and all the offsets
    if ((cacheSize = computeOffsets(fs)) == -1)
      return Math.min(nPoly, mesh.getLoadedPolygonCount());

    // now seek with the underlying file system.
    FileSeekStream fss = fs.getFileStream();
    if (fss == null)
    {
      Messages.error("JVueMeshCache: Unable to restore cache, could not acces to the file");
      // Here nPoly already exceeds the loaded count, so the minimum is the loaded count.
      return Math.min(nPoly, mesh.getLoadedPolygonCount());
    }

    int numLoadPolygons = 0;
    int exactNumPolygons = 0;

    Messages.debugMsg("JVueMeshCache::restore to nPoly=" + nPoly);
    long t1 = System.currentTimeMillis();

    // cannot load more than it is stored
    if (nPoly > numMappedPolygons)
    {
      Messages.debugMsg("Cache does not contain " + nPoly + " polygons, try to restore " +
                     numMappedPolygons);
      // Requests beyond the mapped data are clamped, and if that leaves nothing new to load, the
      // current count is returned.
      nPoly = numMappedPolygons;
      if (nPoly <= mesh.getLoadedPolygonCount())
        return mesh.getLoadedPolygonCount();
    }

    // counts holds {exact polygon count, vertex count}. Requests within the min polygons need no
    // mapping lookup and use the min counts; larger ones are rounded up by getNumVertFromNumPoly.
    int[] counts = null;
    // get the number of vertices we need
    if (nPoly <= mesh.getPolyMesh().getMinPolygonCount())
      counts = new int[] {mesh.getPolyMesh().getMinPolygonCount(), mesh.getPolyMesh().getMinVertexCount()};
    else
    {
      counts = getNumVertFromNumPoly(fss, nPoly);
      if (counts == null)
      {
        Messages.error("Failed to restore mesh from cache");
        return -1;
      }
    }
    exactNumPolygons = counts[0];
    // counts[1] is a vertex count; numLoadPolygons carries it to the vertex, neighbor and history
    // restores and later becomes the loaded vertex count.
    numLoadPolygons = counts[1];

    // With compressed normals there is one normal entry per polygon corner, so three per exact
    // polygon; without them nRes is recomputed below from connectivity.
    int nRes = 3 * exactNumPolygons;
    boolean loadOK = true;

    // Vertices are read first; every later step runs only while loadOK holds, so the first failure
    // skips the rest and the method returns -1.
    loadOK = restoreVertices(fss, numLoadPolygons);

    // connectivity
    if (mesh.getCompressedNormals() == null)
    {
      if (loadOK)
        loadOK = restoreConnectivity(fss, exactNumPolygons);

      // The normal count needed is the largest normal index referenced by any corner of the
      // restored polygons, so connectivity must be restored before this loop. The loop passes p+1
      // to getNormalIndex. Example: if the highest index among 100 polygons' 300 corners is 140,
      // then 140 normals are read.
      nRes = 0;
      for (int p = 0; loadOK && p < exactNumPolygons; p++)
        for (int vi = 0; vi < 3; vi++)
        {
          int gi = mesh.getNormalIndex(p + 1, vi);
          if (gi > nRes)
            nRes = gi;
        }
    }

    // normals 
    if (loadOK)
      loadOK = restoreNormals(fss, nRes);

    // faceIDs
    if (loadOK)
      loadOK = restoreFaceIds(fss, exactNumPolygons);

    // neighbors and history
    if (loadOK)
      loadOK = restoreNeighbors(fss, numLoadPolygons) &&
               restoreHistory(fss, mesh.getPolyMesh().getHistory(), numLoadPolygons);

    // adjust the status of the mesh
    if (loadOK)
    {
      // Polygon storage is reserved for the exact count once every section has loaded; if no
      // polygon was loaded yet, the header section supplies the min polygons' vertex indices.
      mesh.reservePolygons(exactNumPolygons);
      if (mesh.getLoadedPolygonCount() == 0)
      {
        restoreMinPolyVertices(fss);
      }
      // A mesh with no loaded vertices counts the min vertices as loaded, so dNum below covers
      // only the vertices above the minimum.
      if (mesh.getLoadedVertexCount() == 0)
      {
        mesh.setLoadedVertexCount(mesh.getPolyMesh().getMinVertexCount());
        mesh.setVertexCount(mesh.getPolyMesh().getMinVertexCount());
      }
      // dNum is the number of vertices just restored, and both the active vertex count and the
      // split count grow by it. Example: going from 120 to 150 loaded vertices adds 30 to each.
      int dNum = numLoadPolygons - mesh.getLoadedVertexCount();
      mesh.getPolyMesh().setActiveVertexCount(dNum + mesh.getPolyMesh().getActiveVertexCount());
      mesh.getPolyMesh().setSplitCount(mesh.getPolyMesh().getSplitCount() + dNum);
      mesh.setLoadedVertexCount(numLoadPolygons);
      mesh.setLoadedNormalCount(nRes);
      long t2 = System.currentTimeMillis();
      Messages.debugMsg("JVueMeshCache::restored in " + 
                     (t2 - t1) + " ms");
      Messages.debugMsg("JVueMeshCache::with numertices=" + numLoadPolygons + " and exactNumPoly=" + exactNumPolygons);
    }
    else
    {
      Messages.error("Failed to restore mesh from cache");
      return -1;
    }

    return exactNumPolygons;
  }
  catch(Throwable e)
  {
    Messages.error("Failed to restore mesh from cache " + e)	;
    return -1;
  }

  }

  /********************************************************************
   *
   * appendMinPolyVertices: write the vertex indices of the min
   * polygons at the header offset
   *
   *******************************************************************/

  private boolean appendMinPolyVertices(FileSeekStream fs) throws IOException
  {
    // check the input
    long t1 = System.currentTimeMillis();
    // Writes the first minPolygonCount*3 entries of index array 0 at headerOffset, the offset set
    // by the last computeOffsets call.
    if (mesh == null)
      return false;
    int[] conn = mesh.getIndexArrays()[0];
    fs.seek(headerOffset);
    int loadNum = mesh.getPolyMesh().getMinPolygonCount();

    // don't write more than is there
    fs.writeArray(conn, 0, loadNum * 3);
    long t2 = System.currentTimeMillis();
    Messages.debugMsg("appendMinPolyVertices = " + conn.length +
                   " in " + (t2 - t1) + " ms");
    // The flag is set only after the write succeeds, so a write that throws leaves it false and
    // the next release tries again.
    minPolyVerticesAppended = true;
    return true;
  }

  /********************************************************************
   *
   * restoreMinPolyVertices
   *
   ********************************************************************/

  private boolean restoreMinPolyVertices(FileSeekStream fs)
   throws IOException
  {
    // check the input
    if (mesh == null)
      return false;
    // Mirrors appendMinPolyVertices: fills the start of index array 0 from the header section and
    // sets both the polygon count and the loaded polygon count to the min polygon count.
    // restoreMesh calls it only when no polygon is loaded.
    int[] conn = mesh.getIndexArrays()[0];
    fs.seek(headerOffset);
    int loadNum = mesh.getPolyMesh().getMinPolygonCount();

    // don't read more than is there
    fs.readArray(conn, 0, loadNum * 3);
    mesh.setPolygonCount(loadNum);
    mesh.setLoadedPolygonCount(loadNum);
    Messages.debugMsg("restore MinPoly Vertices.");
    return true;
  }

  /********************************************************************
   *
   * appendPolyVertMapping: append the mapping between polygons and
   * vertices, skipping the free vertices
   * 
   *******************************************************************/

  private boolean appendPolyVertMapping(FileSeekStream fs) throws IOException
  {
    // Extends the polygon index section so that entry i holds the vertex count at which polygon i
    // appears. The min polygons are never mapped: the counters start at the min counts, and
    // writing begins at entry numMappedPolygons.
    long t1 = System.currentTimeMillis();
    // check input
    if (mesh == null)
      return false;
    int endVert = mesh.getPolyMesh().getMinVertexCount();
    // On the first call the min polygons and min vertices count as already mapped.
    if (numMappedPolygons == 0)
    {
      numMappedPolygons = mesh.getPolyMesh().getMinPolygonCount();
      numMappedVertices = endVert;
    }
    int nPoly = mesh.getLoadedPolygonCount();
    int nVert = mesh.getLoadedVertexCount();
    if (nPoly > numMappedPolygons)
    {
      fs.seek(polyIndexOffset + numMappedPolygons * polyIndexStride);
      int currentNumPoly = numMappedPolygons;
      int currentNumVert = numMappedVertices;
      // The kill-count index resumes at the previous history top, numCachedHistoryPositions - 1,
      // clamped to 0 before any history is cached. It then advances in step with the non-free
      // vertices.
      int currentKill = numCachedHistoryPositions - 1;
      if (currentKill < 0)
        currentKill = 0;
      PolyMesh pMesh = mesh.getPolyMesh();
      PolyMesh.VertexHistory vh = pMesh.getHistory();
      int nKill = 0;

      int[] vBuffer = null;
      int vPtr = 0;
      // writing in chunks
      if (currentNumPoly < nPoly)
        vBuffer = new int[ historyChunkSize ];

      while (currentNumPoly < nPoly)
      {
        try
        {
          // A vertex whose neighbor is -1 writes no entries and consumes no kill count, but still
          // advances currentNumVert. Example: a non-free vertex 41 with a kill count of 2 writes
          // 42 twice, one entry per polygon.
          if (pMesh.getNeighbor(currentNumVert) != 
              -1) // add only if it's not a free vertex
          { //Increment the killPoly
            int vertKill = vh.getKillCount(currentKill);
            nKill += vertKill;
            for (int nv = 0; nv < vertKill; nv++, ++currentNumPoly)
            {
              vBuffer[ vPtr++ ] = currentNumVert+1; // indices start at ZERO
              if( vPtr == vBuffer.length )
              {
                fs.writeArray( vBuffer, 0, vBuffer.length );
                vPtr = 0;
              }
            }
            currentKill++;
          } //if free vert
          currentNumVert++;
        }
        catch (ArrayIndexOutOfBoundsException ex1) 
        {
          Messages.error(ex1 + " currentNumVert=" + currentNumVert + 
                      " currentNumPoly = " + currentNumPoly + " total nkills= " + nKill); 
          // The error is logged with the counters and then rethrown; cacheMesh catches it and
          // reports failure.
          throw ex1;
        } //end try
      } //end while
      // Flushes the partial last chunk, which the loop never writes itself.
      if( vBuffer != null && vPtr != 0 )
        fs.writeArray( vBuffer, 0, vPtr );

      // The walk must end exactly at the loaded vertex count; otherwise the mapping is rejected
      // and the counters stay unchanged, so the next call starts from the same place.
      if (currentNumVert != nVert)
      {
        Messages.error("Mapping inconsistent numLoadVertices=" + 
                    nVert + " currentNumVert=" + currentNumVert);
        return false;
      }

      // keep the updated number of polygons !!!
      numMappedVertices = currentNumVert;
      numMappedPolygons = nPoly;
      long t2 = System.currentTimeMillis();
      Messages.debugMsg("appendPolyVertMapping updated ! m_NumMappedPolygons = " +
                     numMappedPolygons + " in " + (t2 - t1) + " ms");
    }
    return true;
  }

  /********************************************************************
   *
   * appendVertices
   *
   *******************************************************************/

  private final boolean appendVertices(FileSeekStream fs) throws IOException
  {
    // Writes three values per vertex for the vertices from numCachedVertices up to the loaded
    // count, at vertexOffset plus 12 bytes per cached vertex. Example: with 100 cached and 130
    // loaded, 90 values are written starting at vertexOffset + 1200.
    int delta = mesh.getLoadedVertexCount() - numCachedVertices;
    if (0 < delta * 3)
    {
      // check the input
      if (mesh.getVertices() == null || 3 * mesh.getLoadedVertexCount() > mesh.getVertices().length)
      {
        Messages.error("mesh null or array does not contain all loaded data");
        return false;
      }

      // don't write more than is there
      int offset = vertexOffset + numCachedVertices * 3 * vertexStride;
      try
      {
        fs.seek(offset);
        //Transfer the loaded vertex list directely
        fs.writeArray(mesh.getVertices(), numCachedVertices * 3, delta * 3);
        numCachedVertices = mesh.getLoadedVertexCount();
        Messages.debugMsg("m_NumCachedVert = " + numCachedVertices);

      }
      catch (IOException x)
      {
        Messages.error("JVueMeshCache: ERROR in cached vertices " + x);
        throw x;
      }
    }
    return true;
  }

  /********************************************************************
   *
   * restoreVertices: read back the vertices up to the given count
   *
   *******************************************************************/

  private final boolean restoreVertices(FileSeekStream fs, int nPoly) throws IOException
  {
    // problem
    if (mesh == null || 
        mesh.getVertices() == null || numCachedVertices < nPoly)
    { //Make the check first
      // Fails when fewer vertices are cached than requested; despite the parameter name,
      // restoreMesh passes a vertex count here.
      Messages.error("JVueMeshCache: restore vertices wrong cache capacity");
      return false;
    }

    // load the additional part
    if (nPoly > mesh.getLoadedVertexCount())
    { //We will resize the array if needed
      // Only vertices past the loaded count are read, into the array after reserveVertices grows
      // it. The loaded vertex count itself is updated by restoreMesh, not here.
      mesh.reserveVertices(nPoly);
      if (mesh.getVertices().length < 3 * nPoly)
      {
        Messages.error(
            "ERROR(JVueMeshCache): restoring vertices failed to reserve enough space");
        return false;
      }
      try
      {
        fs.seek(vertexOffset + mesh.getLoadedVertexCount() * 3 * vertexStride);
        fs.readArray(mesh.getVertices(), mesh.getLoadedVertexCount() * 3, 3 * (nPoly - mesh.getLoadedVertexCount()));
        Messages.debugMsg(
            "JVueMeshCache: restore vertices from " + 
            mesh.getLoadedVertexCount() + " to" + nPoly);
      }
      catch (IOException x)
      {
        Messages.error("JVueMeshCache: ERROR in restore vertices" + x);
        throw x;
      }
    }
    return true;
  }

  /********************************************************************
   *
   * appendConnectivity
   *
   *******************************************************************/

  private final boolean appendConnectivity(FileSeekStream fs) throws IOException
  {
    // Using compressed normals, the connectivity is not needed
    if (mesh.getCompressedNormals() != null) 
      return true;

    // Stores three entries per polygon from index array 1 for the polygons past
    // numCachedConnectivity.
    int delta = mesh.getLoadedPolygonCount() - numCachedConnectivity;
    if (delta * 3 > 0)
    {
      // append the additional part
      int offset = connectivityOffset + numCachedConnectivity * 3 *
                   connectivityStride;
      try
      {
        fs.seek(offset);
        fs.writeArray(mesh.getIndexArrays()[1], numCachedConnectivity * 3, delta * 3);
        numCachedConnectivity = mesh.getLoadedPolygonCount();
        Messages.debugMsg("m_NumCachedConnectivity = " + 
                       numCachedConnectivity);
      }
      catch (IOException x)
      {
        Messages.error("JVueMeshCache: ERROR in cached connectivity " + x);
        throw x;
      }
    }
    return true;
  }

  /********************************************************************
   *
   * restore connectivity:
   *
   *******************************************************************/

  private final boolean restoreConnectivity(FileSeekStream fs, int nPoly) throws IOException
  {
    // Using compressed normals, the connectivity is not needed
    if (mesh.getCompressedNormals() != null) 
      return true;

    // problem
    if (mesh.getIndexArrays() == null || 
        mesh.getIndexArrays()[1] == null || 
        numCachedConnectivity < nPoly)
    {
      Messages.error("JVueMeshCache: restore connectivity wrong cache capacity");
      return false;
    }

    // The read starts at the current length of index array 1, counted in ints, so only entries
    // beyond its existing capacity are read; the byte offset is that int count times the stride.
    // Example: a length of 300 with nPoly 150 reads 150 ints into positions 300 to 449.
    int oldNumPoly = mesh.getIndexArrays()[1].length;
    // load the additional part
    if (3 * nPoly > oldNumPoly)
    {
      mesh.reservePolygons(nPoly);
      if (mesh.getIndexArrays()[1].length < 3 * nPoly)
      {
        Messages.error(
            "ERROR(JVueMeshCache): restoring connectivity failed to reserve enough space");
        return false;
      }
      try
      {
        fs.seek(connectivityOffset + oldNumPoly * connectivityStride);
        fs.readArray(mesh.getIndexArrays()[1], oldNumPoly, 3 * nPoly - oldNumPoly);

        Messages.debugMsg(
            "JVueMeshCache: restore connectivity from " + 
            oldNumPoly / 3 + " to" + nPoly);
      }
      catch (IOException x)
      {
        Messages.error("JVueMeshCache: ERROR in restore connectivity" + x);
        throw x;
      }
    }
    return true;
  }

  /********************************************************************
   *
   * appendNormals: append all the NEW normals to the end of the cache
   * or the compressed normals data if we are in compressed normal file.
   * We can have a case where we appen twice... in which case we do not save
   * the new normals
   *
   *******************************************************************/

  private final boolean appendNormals(FileSeekStream fs) throws IOException
  {
    // Uncompressed normals take three values each and are appended from numCachedNormals.
    // Compressed normals are BitArray bytes covering one entry per loaded polygon corner, and
    // numCachedNormals then counts corners.
    if (mesh.getCompressedNormals() == null)
    {
      // delta counts values, three per normal, not normals.
      int delta = (mesh.getLoadedNormalCount() - numCachedNormals) * 3;
      if (delta > 0)
      {
        // check the input
        if (mesh.getNormals() == null || 3 * mesh.getLoadedNormalCount() > mesh.getNormals().length)
        {
          Messages.error("mesh null or array does not contain all loaded data");
          return false;
        }

        // don't write more than is there
        int offset = normalOffset + numCachedNormals * 3 * normalStride;
        try
        {
          fs.seek(offset);
          fs.writeArray(mesh.getNormals(), numCachedNormals * 3, delta );
          numCachedNormals = mesh.getLoadedNormalCount();
          Messages.debugMsg("Uncompressed :m_NumCachedNormals = " + numCachedNormals);
        }
        catch (IOException x)
        {
          Messages.error("JVueMeshCache: ERROR in append Normals " + x);
          throw x;
        }
      }
      return true;
    } //compressed normals
    else
    {
      int nPoly = mesh.getLoadedPolygonCount() * 3;
      int delta = nPoly - numCachedNormals;
      // we have a case where appendNormals may have been called twice
      if (delta > 0)
      { //The compressed version
        if (mesh.getCompressedNormals() == null)
        {
          Messages.error("JVueMeshCache: appendNormals no normals");
          return false;
        }
        BitArray ba = mesh.getCompressedNormals();
        int offsetByte = 0;
        int lenByte;
        // The append restarts at the last byte already written and rewrites it together with the
        // new bytes, since entries can share that byte. Example: if 10 bytes cover the cached
        // entries and 15 cover the new total, 6 bytes are written from normalOffset + 9.
        if (numCachedNormals > 0)
          offsetByte = ba.getByteCount(numCachedNormals) - 1;
        int offset = normalOffset + offsetByte;
        lenByte = ba.getByteCount(nPoly) - offsetByte;
        try
        {
          fs.seek(offset);
          ba.writeBytes(fs, offsetByte, lenByte);
          numCachedNormals = nPoly;
          Messages.debugMsg("Compressed m_NumCachedNormals = " + numCachedNormals);
        }
        catch (IOException x)
        {
          Messages.error("JVueMeshCache: ERROR in append normals" + x);
          throw x;
        }
      }
    } //end compressed normals
    return true;
  }

  /********************************************************************
   *
   * restoreNormals: puts back the normals from the cache
   *******************************************************************/

  private final boolean restoreNormals(FileSeekStream fs, int nRes) throws IOException
  {
    // Fails when more normals are asked for than were cached; when the request is at or below what
    // is already present, nothing is read.
    if (nRes > numCachedNormals)
    {
      Messages.error("JVueMeshCache: restore normals FAILED asking for " + 
                  nRes + " but only " + numCachedNormals + " normals in cache");
      return false;
    }
    // Not Compressed
    if (mesh.getCompressedNormals() == null)
    { //Not Compressed
      // load the additional part
      if (nRes > mesh.getLoadedNormalCount())
      {
        mesh.reserveNormals(nRes);
        if (mesh.getNormals().length < 3 * nRes)
        {
          Messages.error(
              "ERROR(JVueMeshCache): restoring normals failed to reserve enough space");
          return false;
        }
        try
        {
          fs.seek(normalOffset + mesh.getLoadedNormalCount() * 3 * normalStride);
          fs.readArray(mesh.getNormals(), mesh.getLoadedNormalCount() * 3, 3 * (nRes - mesh.getLoadedNormalCount()));
          Messages.debugMsg(
              "JVueMeshCache: restore normals from " + 
              mesh.getLoadedNormalCount() + " to" + nRes);
        }
        catch (IOException x)
        {
          Messages.error("JVueMeshCache: ERROR in restore vertices" + x);
          throw x;
        }
      }
    }
    else
    { //Compressed version
      // In compressed mode the present extent is three entries per loaded polygon, and the read
      // restarts at that extent's last byte, mirroring appendNormals.
      int nPoly = 3 * mesh.getLoadedPolygonCount();
      if (nRes > nPoly)
      { //restore compressed !!
        int offsetByte = 0;
        int lenByte;
        BitArray ba = mesh.getCompressedNormals();
        // ensureCapacity grows the bit array before bytes past its end are read into it.
        ba.ensureCapacity(nRes);
        if (nPoly > 0)
          offsetByte = ba.getByteCount(nPoly) - 1;
        int offset = normalOffset + offsetByte;
        lenByte = ba.getByteCount(nRes) - offsetByte;
        try
        {
          fs.seek(offset);
          Messages.debugMsg("JVueMeshCache: restore normals");
          ba.readBytes((DataInput) fs, offsetByte, lenByte);
        }
        catch (IOException x)
        {
          Messages.error("JVueMeshCache: ERROR in restore normals" + x);
          throw x;
        }
      } //numres > nPoly*3
    }
    return true;
  }

  /********************************************************************
   *
   * appendFaceIds: append all the NEW faceIds to the end of the cache
   *
   *******************************************************************/

  private final boolean appendFaceIds(FileSeekStream fs) throws IOException
  {
    // Face ids are one BitArray entry per polygon, appended with the same restart-at-last-byte
    // scheme as compressed normals. A mesh without face id data has nothing to write, and the call
    // succeeds.
    if (mesh.getFaceIdData() == null)
      return true;

    int nPoly = mesh.getLoadedPolygonCount();
    if (nPoly > numCachedFaceIds)
    {
      if (mesh.getFaceIdData().getBits() == null) 
      {
        Messages.error("appendFaceID, no faceIDs in mesh");
        return false;
      }
      BitArray ba = mesh.getFaceIdData().getBits();
      int offsetByte = 0;
      int lenByte;
      if (numCachedFaceIds > 0)
        offsetByte = ba.getByteCount(numCachedFaceIds) - 1;
      int offset = faceIdOffset + offsetByte;
      lenByte = ba.getByteCount(nPoly) - offsetByte;
      try
      {
        fs.seek(offset);
        ba.writeBytes(fs, offsetByte, lenByte);
        numCachedFaceIds = nPoly;
        Messages.debugMsg("m_NumCachedFaceID = " + numCachedFaceIds);
      }
      catch (IOException x)
      {
        Messages.error("JVueMeshCache: ERROR in append faceID" + x);
        throw x;
      }
    }
    return true;
  }

  /********************************************************************
   *
   * restoreFaceIDs
   *
   *******************************************************************/

  private final boolean restoreFaceIds(FileSeekStream fs, int nRes) throws IOException
  {
    if (mesh.getFaceIdData() == null)
      return true;

    if (nRes > numCachedFaceIds)
    {
      Messages.error("JVueMeshCache: restore faceID FAILED");
      return false;
    }
    // load the additional part
    int nPolyAlloc = mesh.getLoadedPolygonCount();
    // The loaded polygon count marks how far face ids are already present; only entries past it
    // are read, starting from the last byte of that extent.
    if (nRes > nPolyAlloc)
    { //restore compressed !!
      int offsetByte = 0;
      int lenByte;
      BitArray ba = mesh.getFaceIdData().getBits();
      ba.ensureCapacity(nRes);
      if (nPolyAlloc > 0)
        offsetByte = ba.getByteCount(nPolyAlloc) - 1;
      int offset = faceIdOffset + offsetByte;
      lenByte = ba.getByteCount(nRes) - offsetByte;
      try
      {
        fs.seek(offset);
        Messages.debugMsg("JVueMeshCache: restore faceID");
        ba.readBytes((DataInput) fs, offsetByte, lenByte);
      }
      catch (IOException x)
      {
        Messages.error("JVueMeshCache: ERROR in restore faceID" + x);
        throw x;
      }
    }
    return true;
  }

  /********************************************************************
   *
   * appendNeighbors
   *
   *******************************************************************/

  private final boolean appendNeighbors(FileSeekStream fs) throws IOException
  {
    // Writes one int per vertex from the poly mesh neighbor array, from numCachedNeighbors up to
    // the loaded vertex count; restoreHistory later reads these values to tell free vertices (-1)
    // from the others.
    int delta = mesh.getLoadedVertexCount() - numCachedNeighbors;
    if (delta > 0)
    {
      // check the input
      if (mesh.getPolyMesh().getNeighbors() == null || 
          mesh.getLoadedVertexCount() > mesh.getPolyMesh().getNeighbors().length)
      {
        Messages.error("ERROR(JVueMeshCache): mesh null or array does not contain all loaded data");
        return false;
      }

      // don't write more than is there
      int offset = neighborOffset + numCachedNeighbors * neighborStride;
      try
      {
        fs.seek(offset);
        fs.writeArray(mesh.getPolyMesh().getNeighbors(), numCachedNeighbors, 
                         delta);
        numCachedNeighbors = mesh.getLoadedVertexCount();
        Messages.debugMsg(
            "m_NumCachedNeighbors = " + numCachedNeighbors);
      }
      catch (IOException x)
      {
        Messages.error("JVueMeshCache: ERROR in append neighbors" + x);
        throw x;
      }
    }
    return true;
  }

  /********************************************************************
   *
   * restoreNeighbors
   *
   *******************************************************************/

  private final boolean restoreNeighbors(FileSeekStream fs, int nPoly) throws IOException
  {
    // problem
    if (mesh == null || 
        mesh.getPolyMesh() == null || 
        mesh.getPolyMesh().getNeighbors() == null)
    {
      Messages.error("restoreNeighbors failed");
      return false;
    }
    // The count requested is a vertex count, and asking for more than was cached fails.
    if (numCachedNeighbors < nPoly)
    {
      Messages.error("restoreNeighbors failed");
      return false;
    }

    // load the additional part
    if (nPoly > mesh.getLoadedVertexCount())
    {
      // reserveNeighbors grows the array before the read from the loaded vertex count onward;
      // restoreMesh runs this before restoreHistory, which scans the same array.
      mesh.getPolyMesh().reserveNeighbors(nPoly);
      int oldNumPoly = mesh.getLoadedVertexCount();
      try
      {
        fs.seek(neighborOffset + oldNumPoly * neighborStride);
        fs.readArray(mesh.getPolyMesh().getNeighbors(), oldNumPoly, 
                        nPoly - oldNumPoly);
        Messages.debugMsg(
            "JVueMeshCache: restore neighbors from " +
            oldNumPoly + " to" + nPoly);
      }
      catch (IOException x)
      {
        Messages.error("JVueMeshCache: ERROR in restore neighbors" + x);
        throw x;
      }
    }
    return true;
  }

  /********************************************************************
   *
   * appendHistory
   *
   *******************************************************************/

  private final boolean appendHistory(FileSeekStream fs, 
                                      PolyMesh.VertexHistory history) throws IOException
  {
    // Returns false without writing when the history, its positions or its buffer is missing;
    // cacheMesh accepts that unless positions exist. Positions are appended before the buffer,
    // whose length is read from the position at the top.
    if (history == null)
      return false;
    if (history.getPositions() == null || 
        history.getBuffer() == null)
      return false;

    // data for the positions
    // data for the buffer
    return appendHistoryPositions(fs, history) && 
           appendHistoryBuffer(fs, history) ;

  }

  /**
   * Rebuilds the history for the first nPoly vertices. cVert is one plus the number of non-free
   * vertices from minVertexCount up; positions are then read from the current top to cVert, and
   * the buffer between the old and new end positions. Example: a min vertex count of 100 and nPoly
   * 105, with vertex 103 free, give cVert 5, so top becomes 4. Returns true without reading when
   * nPoly is below the loaded vertex count or positions are missing.
   */
  private final boolean restoreHistory(FileSeekStream fs, 
                                       PolyMesh.VertexHistory history, 
                                       int nPoly) throws IOException
  {
    if (history == null)
      return false;
    if (mesh == null || mesh.getPolyMesh() == null)
      return false;
    // nothing to load, or no history
    if (nPoly < mesh.getLoadedVertexCount())
      return true;
    if (history.getPositions() == null)
      return true;
    int cVert = 1;
    PolyMesh pm = mesh.getPolyMesh();
    int[] minusOneNeighbor = pm.getNeighbors();
    for (int v = pm.getMinVertexCount(); v < nPoly; v++)
      if (minusOneNeighbor[v] != -1)
        cVert++;
    Messages.debugMsg("restoring nResHistory = " + cVert);
    // restore the top of the history
    history.allocate(cVert , false);

    // oldEnd is read before the positions are overwritten, because the buffer reload starts from
    // it.
    int oldEnd = history.getPositions()[ history.getTop()];

    // then get back all the good values and the buffer
    if (restoreHistoryPositions(fs, history.getPositions(), history.getTop(), 
                                cVert))
    {
      int newEnd = history.getPositions()[ cVert - 1];
      history.setBufferEnd(newEnd);
      // The top and the buffer end are set before the buffer read, so a failed buffer read leaves
      // them already moved.
      history.top = cVert - 1;
      return restoreHistoryBuffer(fs, history.getBuffer(), oldEnd, 
                                  newEnd) ;
    }

    return false;
  }

  private final boolean appendHistoryPositions(FileSeekStream fs, 
                                               PolyMesh.VertexHistory history) throws IOException
  {
    // Entries 0 to top are live, so top+1 positions exist; only those past
    // numCachedHistoryPositions go to the file.
    int loadedSize = history.getTop() + 1;
    if (loadedSize > numCachedHistoryPositions)
    {
      if (loadedSize > history.getPositions().length)
      {
        Messages.error("ERROR(JVueMeshCache): loaded size= " + loadedSize + " all" + 
                    "position.length" + 
                    history.getPositions().length);
        return false;
      }
      try
      {
        fs.seek(historyPositionOffset + numCachedHistoryPositions * historyPositionStride);
        fs.writeArray(history.getPositions(), 
                          numCachedHistoryPositions, 
                          loadedSize - numCachedHistoryPositions);
        numCachedHistoryPositions = loadedSize;
        Messages.debugMsg("m_NumCachedHistoryPositions = " + 
                       numCachedHistoryPositions);
      }
      catch (IOException x)
      {
        Messages.error("JVueMeshCache: ERROR in append positions" + x);
        throw x;
      }
    }
    return true;
  }

  /**
   * Reads positions[start..newLimit-1] from the matching file slots; a newLimit at or below start
   * reads nothing and succeeds.
   */
  private final boolean restoreHistoryPositions(FileSeekStream fs, int[] positions, 
                                                int start, int newLimit) throws IOException
  {
    // if equal no need to load !!
    if (newLimit > start)
    {
      if (positions == null)
      {
        Messages.error("restoreHistoryPositions failed");
        return false;
      }
      // load the additional part
      try
      {
        fs.seek(historyPositionOffset + start * historyPositionStride);
        fs.readArray(positions, start, newLimit - start);
      }
      catch (IOException x)
      {
        Messages.error("JVueMeshCache: ERROR in restore positions" + x);
        throw x;
      }
    }
    return true;
  }

  /**
   * The position at the top marks how much of the buffer is in use; buffer entries from
   * numCachedHistoryBuffer up to it are written.
   */
  private final boolean appendHistoryBuffer
  (
    FileSeekStream fs,
    PolyMesh.VertexHistory history
  )
      throws IOException
  {
    if (history == null)
      return false;
    int loadedSize = history.getPositions()
                     [history.getTop()];
    if (loadedSize > numCachedHistoryBuffer)
    {
      if (history.getBuffer() == null)
        return false;
      try
      {
        fs.seek(historyBufferOffset + numCachedHistoryBuffer * 
                           historyBufferStride);
        fs.writeArray(history.getBuffer(), 
                          numCachedHistoryBuffer, 
                          loadedSize - numCachedHistoryBuffer);
        numCachedHistoryBuffer = loadedSize;
        Messages.debugMsg("m_NumCachedHistoryBuffer = " + 
                       numCachedHistoryBuffer);
      }
      catch (IOException x)
      {
        Messages.error("JVueMeshCache: ERROR in append history buffer" + x);
        throw x;
      }
    }
    return true;
  }

  /**
   * Reads buffer[start..newLimit-1] from the matching file slots, failing when newLimit exceeds
   * what was cached.
   */
  private final boolean restoreHistoryBuffer(FileSeekStream fs, int[] buffer, 
                                             int start, int newLimit) throws IOException
  {
    // if equal no need to load !!
    if (newLimit > start)
    {
      if (buffer == null)
      {
        Messages.error("restoreHistoryPositions failed");
        return false;
      }
      if (numCachedHistoryBuffer < newLimit)
      {
        Messages.error("restoreHistoryPositions failed");
        return false;
      }

      // load the additional part
      try
      {
        fs.seek(historyBufferOffset + start * historyBufferStride);
        fs.readArray(buffer, start, newLimit - start);
      }
      catch (IOException x)
      {
        Messages.error("JVueMeshCache: ERROR in restore history buffer" + x);
        throw x;
      }
    }
    return true;
  }

  /**
   * The number of polygons with a mapping on disk; restoreMesh caps its requests at this value.
   */
  final int getNumMappedPolygons() 
  { 
    return numMappedPolygons; 
  }

  /**
   * Returns {polygon count, vertex count}. A count past the mapped total throws, and a count equal
   * to it returns the mapped totals without reading the file.
   */
  private int[] getNumVertFromNumPoly(FileSeekStream fs, int nPoly) throws IOException
  {
    if (nPoly > numMappedPolygons)
    {
      Messages.error("ERROR getNumVertFromNumPoly");
      throw new IOException("ERROR getNumVertFromNumPoly");
    }

    // no need to search, it is trivial
    if (nPoly == numMappedPolygons)
      return new int[] {numMappedPolygons, numMappedVertices};

    // do a linear search for the last polygon mapped to the same vertex
    int brv = nPoly;
    // Reads entry nPoly, then walks forward while entries keep the same vertex count, stopping at
    // numMappedPolygons, so the result includes every polygon added by that vertex. Example: if
    // entries 5 to 7 hold 42 and entry 8 holds 43, nPoly 5 returns {8, 42}.
    int endV = 0;
    fs.seek(polyIndexOffset + nPoly * polyIndexStride);
    int entry = endV = fs.readInt();
    while (brv < numMappedPolygons)
    {
      if(entry != endV) break;
      entry = fs.readInt();
      brv++;
    }
    return new int[] {brv, endV};
  }
}
