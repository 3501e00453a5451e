package com.melsanor.geom3d.mesh;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.util.BitArray;
import com.melsanor.util.Messages;

import java.io.IOException;

/**
 * Read content of a JVue-3 mesh as received from server.
 */
class MeshStreamReader {
  private BitArray bits = null;
  private int polyIndex = 0;
  private int polyCount = 0;
  private int readCount = 0;
  /**
   * Reused buffer for the three normal indices of a polygon.
   */
  private final int[] indices = new int[3];
  private final PAN_CtlPoint point = new PAN_CtlPoint();
  JVueMesh mesh = null;

  /**
   * Basic constructor.
   * @param owner The JVueMesh to read.
   * @exception IllegalArgumentException if owner is null.
   */
  MeshStreamReader(final JVueMesh owner) throws IllegalArgumentException {
    setMesh(owner);
  }

  /**
   * Constructor for a mesh with bit stream.
   * @param owner The mesh which we will read.
   * @param bits The bit stream to read.
   */
  MeshStreamReader(final JVueMesh owner, final BitArray bits) throws IllegalArgumentException {
    this(owner);
    this.bits = bits;
  }

  /**
   * Return the target mesh.
   */
  JVueMesh getMesh() {
    return mesh;
  }

  /**
   * Set the mesh object.
   */
  void setMesh(final JVueMesh owner) throws IllegalArgumentException {
    if (owner == null) {
      throw new IllegalArgumentException("Unable to set mesh: invalid object");
    }

    mesh = owner;
  }

  /**
   * Set the current polygon position of the bit stream.
   * @param nPoly Adjusted index of polygon.
   * @param nTotal Adjusted total number of polygons.
   */
  boolean setStreamPosition(final int nPoly, final int nTotal) {
    if (!hasStream()) {
      return false;
    }

    polyIndex = nPoly;
    polyCount = nTotal;

    try {
      // Each polygon takes three words, so the position is three words per polygon up to the count
      // given.
      bits.seekStream((nTotal * 3) * bits.getWordLength());
    } catch (ArrayIndexOutOfBoundsException exc) {
      Messages.error("failed to set stream index : nPoly = " + nTotal);

      return false;
    }

    return true;
  }

  /**
   * Read a number of polygons.
   * @param inStream Streamed data containing the polygons.
   * @param nPoly Index from where to read polygons.
   * @param nTotal Number of polygons to read.
   */
  void readPolygons(final ConvertedInputStream inStream, final int nPoly, final int nTotal) throws IOException {
    final JVueMesh targetMesh = getMesh();
    final MeshTopology topology = targetMesh.getTopology2();
    final BitArray bitList;

    if (hasStream()) {
      bitList = this.bits;

      // The first chunk resets the stream and the normal count, because compressed normals are
      // decoded from the bits.
      if (nPoly == 0) { // Initialize bit stream reader for normals in tuples
        final int normTotal = (targetMesh.getCompressedNormals() == null) ? targetMesh.getMaxNormalCount() : targetMesh.getCompressedNormals().getWordCount();

        readCount = 0;
        setStreamPosition(0, 0);
        targetMesh.setNormalCount(0); // Loaded normals are in stream
        bitList.resetStream();
      }

      // Face ids are read only when the topology has faces, and then one id comes before each
      // polygon.
      final boolean hasIds = ((topology != null) && (topology.getFaceCount() > 0));

      for (int i = nPoly; (i - nPoly) < nTotal; i++) { // Read faceIds and poly vertex normal index
        if (hasIds) {
          topology.setFaceId(i, inStream.readInt());
        }

        // Three words are read for each polygon, one per vertex normal.
        bitList.readWordsFromStream(inStream, 3);
      }

      readCount += (nTotal * 3);
    } else { // Normals for each polygon point are streamed in a list at end of chunk
      final int[] vIndex = this.indices;
      int i;
      int j;

      for (i = nPoly; (i - nPoly) < nTotal; i++) { // Read face ids and vertex normal index
        if (topology != null) {
          topology.setFaceId(i, inStream.readInt());
        }

        for (j = 0; j < 3; j++) {
          vIndex[j] = inStream.readInt();
        }

        targetMesh.setPolygonNormal(i, vIndex);
      }

      // The normals for the whole chunk follow all of its polygons.
      final int nrms = inStream.readInt();

      if (nrms < 0) {
        throw new IOException("Invalid normal count: " + nrms);
      }

      if ((nPoly == 0) && (targetMesh.getCoords() == null)) { // Initialize normals as loaded in list
        targetMesh.setNormalCount(0);
        targetMesh.allocateNormals(nrms);
      }

      // The sum is taken as long so a large count cannot overflow before the size check.
      final long normEnd = (long)nrms + (long)targetMesh.getNormalCount();
      final float[] coords = targetMesh.getCoords();

      // Normals that would overrun the coordinate array are rejected before anything is written.
      if ((coords == null) || (targetMesh.getNormalCount() < 0) || ((normEnd * 3L) > (long)coords.length)) {
        throw new IOException("Invalid normal count: " + nrms);
      }

      final int normTotal = (int)normEnd;
      int k;

      for (i = targetMesh.getNormalCount(); i < normTotal; i++) { // Read loaded point normals
        for (k = 0; k < 3; k++) {
          coords[k + (i * 3)] = inStream.readFloat();
        }
      }

      readCount = normTotal;
      targetMesh.setNormalCount(normTotal);
    }
  }

  /**
   * Skip polygons which did not get sent from server.
   * This updates the number of read point normals.
   */
  boolean skipUnreadPolygons() {
    if (!hasStream()) {
      return false;
    }

    // Polygons that were not sent still count three normals each, so later indices stay aligned.
    getMesh().setNormalCount(getMesh().getNormalCount() + (3 * (getMesh().getVertexCount() - polyCount)));

    return true;
  }

  /**
   * Return whether we read a bit stream with compressed normals.
   */
  boolean hasStream() {
    return this.bits != null;
  }
}
