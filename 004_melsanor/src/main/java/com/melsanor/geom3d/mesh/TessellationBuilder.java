package com.melsanor.geom3d.mesh;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.util.Messages;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Tesselator callback that gathers the indices and new points of each emitted primitive and turns
 * them into mesh faces.
 */
class TessellationBuilder implements com.melsanor.geom3d.TesselatorCallback {
  private Mesh mesh = null;
  private com.melsanor.geom3d.Tesselator tesselator = null;
  private HashMap contourSizes = new HashMap();
  private ArrayList pendingIndices = null;
  private ArrayList pendingPoints = new ArrayList();
  private PAN_CtlPoint normal = null;
  private int mode;

  public TessellationBuilder(Mesh geometry, com.melsanor.geom3d.Tesselator tesselator) {
    this.mesh = geometry;
    this.tesselator = tesselator;
  }

  // add a polygon to the given mesh
  // the geometry is tessellated into triangles by the tesselator
  // the return value is the ID for this polygon
  // returns 0 in the event of an error
  int tessellatePolygon(int contours[][], PAN_CtlPoint norm) {
    // Registers on every call, so callbacks always reach this builder's state.
    tesselator.register(this);
    normal = norm;

    // This list must exist before beginPolygon, because addIndex and addPoint write into it during
    // tessellation. It is nulled afterwards, so callbacks outside this method fail.
    pendingIndices = new ArrayList();

    // tessellation will occur over the next segment
    int retVal = mesh.getFaceCount();
    PAN_CtlPoint c = new PAN_CtlPoint();
    tesselator.beginPolygon();
    for (int i = 0; i < contours.length; i++) {
      tesselator.beginContour();
      for (int j = 0; j < contours[i].length; j++) {
        c = mesh.getVertex(contours[i][j], c);
        tesselator.addVertex(c, contours[i][j]);
        tesselator.addNormal(norm);
      }
      tesselator.endContour();
    }
    tesselator.endPolygon();

    // track the number of triangles generated while tessellating this contour
    // this value is passed to the topology when attaching topology
    // the first triangle in this sequence is the return value of this function
    // (so it can be used as the ID to attach topology to)
    int size = mesh.getFaceCount() - retVal;
    retVal++;
    // When no face was produced, 0 is returned and pendingIndices is left in place.
    if (size == 0)
      return 0;
    contourSizes.put(new Integer(retVal), new Integer(size));

    pendingIndices = null;

    return retVal;
  }

  // attach the given data attribute to the set of faces with the given ID
  boolean attachFace(int ID, int attr) {
    MeshTopology topo = mesh.getTopology();
    if (topo == null) {
      Messages.debugMsg("AttachFace called on a mesh without topology.");
      return false;
    }
    // Topology space is allocated for the current face and edge counts on every call.
    if (!topo.allocate(mesh.getFaceCount(), mesh.getEdgeCount())) {
      Messages.debugMsg("AttachFace: could not allocate space for topology.");
      return false;
    }
    Integer t = (Integer) contourSizes.get(new Integer(ID));
    // The ID becomes the 0-based first face. Stored sizes are at least 1, so the do-while covers
    // exactly size faces.
    ID--;
    if (t != null) {
      int size = (t).intValue();
      do {
        topo.setFaceAttribute(ID++, attr);
      } while (--size > 0);
      return true;
    } else {
      Messages.debugMsg("Invalid ID given to attachFace.");
    }
    return false;
  }

  public void onError(int errCode, String errStr) {
    Messages.debugMsg("Error during tessellation: " + errStr + " (#" + errCode + ")");
  }

  public void setMode(int mode) {
    this.mode = mode;
  }

  public void addIndex(int index) {
    this.pendingIndices.add(new Integer(index));
  }

  public int addPoint(PAN_CtlPoint p) {
    // New vertices are numbered 1-based after the existing vertices and the pending ones. With 100
    // vertices and 2 pending, this returns 103.
    int i = mesh.getVertexCount() + pendingPoints.size() + 1;
    pendingPoints.add(new PAN_CtlPoint(p));
    pendingIndices.add(new Integer(i));
    return i;
  }

  public void emitTriangles() {
    int i;
    int j;

    int count = 0;          // the face count returned by the mesh
    int vCount = 0;         // the number of new vertices
    int nCount = 0;

    // Pending points are appended before any face is added, so indices handed out by addPoint
    // refer to real coordinates. With 100 old and 2 new points, the array holds 306 floats and the
    // new ones sit at 300 to 305.
    vCount = pendingPoints.size();
    if (vCount > 0) {

      int oldvCount = mesh.getVertexCount();                     // number of vertices prior to tessellation

      float[] vArray = mesh.getCoordinates();
      float[] newArray = new float[oldvCount * 3 + vCount * 3];
      System.arraycopy(vArray, 0, newArray, 0, vArray.length);

      for (i = 0; i < vCount; i++) {
        PAN_CtlPoint p = (PAN_CtlPoint) pendingPoints.get(i);
        j = (oldvCount + i) * 3;
        newArray[j] = (float) p.x;
        newArray[j + 1] = (float) p.y;
        newArray[j + 2] = (float) p.z;
      }
      mesh.setCoordinates(newArray);
      mesh.setVertexCount(oldvCount + vCount);
      pendingPoints.clear();
    }

    // Each emitted primitive starts a new facet ID.
    int currentFace = mesh.getFacetCount() + 1;

    // Set the current topological facet ID.
    mesh.setCurrentFacet(currentFace);
    mesh.setFacetCount(currentFace);

    int faceCount;
    int tmpIndex[] = new int[3];
    int tmpNormal[] = new int[3];
    PAN_CtlPoint tmpPoint[] = new PAN_CtlPoint[3];
    PAN_CtlPoint cross = new PAN_CtlPoint(0.0, 0.0, 0.0);

    // The modes are 1 for independent triangles, 2 for a fan and 3 for a strip. Pending indices
    // are 1-based: they are lowered by 1 for addFace and raised again for getVertex.
    switch (mode) {
      case 2:
        // triangle fan: the first index is shared by all triangles
        faceCount = this.pendingIndices.size() - 2;
        if (faceCount <= 0) {
          break;
        }
        int fCount = mesh.getFaceCount() + faceCount;
        mesh.reserveFaces(fCount);
        mesh.reserveFaceNormals(fCount);

        tmpIndex[0] = ((Integer) pendingIndices.get(0)).intValue() - 1;
        // One normal is added per primitive and shared by all three corners of every triangle.
        tmpNormal[0] = mesh.addNormal(normal) - 1;
        tmpIndex[1] = ((Integer) pendingIndices.get(1)).intValue() - 1;
        tmpNormal[1] = tmpNormal[0];

        // A negative 0-based index ends the fan early; faces already added stay.
        if (tmpIndex[0] < 0 || tmpIndex[1] < 0)
          break;

        for (i = 0; i < faceCount; i++) {
          tmpIndex[2] = ((Integer) pendingIndices.get(i + 2)).intValue() - 1;
          if (tmpIndex[2] < 0)
            break;
          tmpNormal[2] = tmpNormal[1];
          tmpPoint[0] = mesh.getVertex(tmpIndex[0] + 1, tmpPoint[0]);
          tmpPoint[1] = mesh.getVertex(tmpIndex[1] + 1, tmpPoint[1]);
          tmpPoint[2] = mesh.getVertex(tmpIndex[2] + 1, tmpPoint[2]);
          tmpPoint[1].offset(tmpPoint[0]);
          tmpPoint[1] = tmpPoint[1].cross(tmpPoint[2].offset(tmpPoint[0]));
          // Triangles whose cross product is exactly zero are skipped, so fewer faces than
          // reserved may be added.
          if (!tmpPoint[1].equals(cross)) {
            boolean reverse = false;
            if (reverse) {
              int tmp = tmpIndex[0];
              tmpIndex[0] = tmpIndex[1];
              tmpIndex[1] = tmp;
            }
            count = mesh.addFace(tmpIndex);
            mesh.setFaceNormals(count - 1, tmpNormal);
            if (reverse) {
              int tmp = tmpIndex[0];
              tmpIndex[0] = tmpIndex[1];
              tmpIndex[1] = tmp;
            }
          }
          // The fan keeps its first vertex and slides the second one forward.
          tmpIndex[1] = tmpIndex[2];
        }
        break;
      case 3:
        // triangle strip: each new index forms a triangle with the two before it
        faceCount = this.pendingIndices.size() - 2;
        if (faceCount <= 0) {
          break;
        }
        fCount = mesh.getFaceCount() + faceCount;
        mesh.reserveFaces(fCount);
        mesh.reserveFaceNormals(fCount);

        tmpIndex[0] = ((Integer) pendingIndices.get(0)).intValue() - 1;
        tmpNormal[0] = mesh.addNormal(normal) - 1;
        tmpIndex[1] = ((Integer) pendingIndices.get(1)).intValue() - 1;
        tmpNormal[1] = tmpNormal[0];

        for (i = 0; i < faceCount; i++) {
          tmpIndex[2] = ((Integer) pendingIndices.get(i + 2)).intValue() - 1;
          tmpNormal[2] = tmpNormal[1];
          tmpPoint[0] = mesh.getVertex(tmpIndex[0] + 1, tmpPoint[0]);
          tmpPoint[1] = mesh.getVertex(tmpIndex[1] + 1, tmpPoint[1]);
          tmpPoint[2] = mesh.getVertex(tmpIndex[2] + 1, tmpPoint[2]);
          tmpPoint[1].offset(tmpPoint[0]);
          tmpPoint[1] = tmpPoint[1].cross(tmpPoint[2].offset(tmpPoint[0]));
          if (!tmpPoint[1].equals(cross)) {
            // Strip triangles are flipped to agree with the reference normal. The swap is undone
            // afterwards, so the sliding window keeps the stream order.
            boolean reverse = isReversedTriangle(i, tmpPoint);
            if (reverse) {
              int tmp = tmpIndex[0];
              tmpIndex[0] = tmpIndex[1];
              tmpIndex[1] = tmp;
            }
            count = mesh.addFace(tmpIndex);
            mesh.setFaceNormals(count - 1, tmpNormal);
            if (reverse) {
              int tmp = tmpIndex[0];
              tmpIndex[0] = tmpIndex[1];
              tmpIndex[1] = tmp;
            }
          }
          // The strip window advances by one index per triangle.
          tmpIndex[0] = tmpIndex[1];
          tmpIndex[1] = tmpIndex[2];
        }
        break;
      case 1:
        // independent triangles: every three indices form one triangle
        faceCount = this.pendingIndices.size() / 3;
        int polyCount = mesh.getFaceCount() + faceCount;
        mesh.reserveFaces(polyCount);
        mesh.reserveFaceNormals(polyCount);

        tmpNormal[0] = mesh.addNormal(normal) - 1;
        tmpNormal[1] = tmpNormal[0];
        tmpNormal[2] = tmpNormal[0];

        for (i = 0; i < faceCount; i++) {
          j = 3 * i;
          tmpIndex[0] = ((Integer) pendingIndices.get(j)).intValue() - 1;
          tmpIndex[1] = ((Integer) pendingIndices.get(j + 1)).intValue() - 1;
          tmpIndex[2] = ((Integer) pendingIndices.get(j + 2)).intValue() - 1;

          tmpPoint[0] = mesh.getVertex(tmpIndex[0] + 1, tmpPoint[0]);
          tmpPoint[1] = mesh.getVertex(tmpIndex[1] + 1, tmpPoint[1]);
          tmpPoint[2] = mesh.getVertex(tmpIndex[2] + 1, tmpPoint[2]);
          tmpPoint[1].offset(tmpPoint[0]);
          tmpPoint[1] = tmpPoint[1].cross(tmpPoint[2].offset(tmpPoint[0]));

          if (!tmpPoint[1].equals(cross)) {
            if (0 != 0) {
              int tmp = tmpIndex[0];
              tmpIndex[0] = tmpIndex[1];
              tmpIndex[1] = tmp;
            }
            count = mesh.addFace(tmpIndex);
            mesh.setFaceNormals(count - 1, tmpNormal);
          }
        }
        break;
      default:
        Messages.debugMsg("Unsupported poly-polygon tessellation mode.");
        break;
    }

    // The list is cleared after each primitive, so the next one starts empty.
    pendingIndices.clear();
  }

  /**
   * Checks whether the triangle starting at the given position of the pending index list
   * winds against the reference normal.
   *
   * @param triangleIndex the position of the triangle's first index in the pending index list
   * @param tmpPoint scratch array; replaced if null or shorter than 3
   * @return true, if the triangle's normal points away from the reference normal; false otherwise
   */
  private boolean isReversedTriangle(int triangleIndex, PAN_CtlPoint[] tmpPoint) {
    // The pending indices are 1-based and are passed to getVertex unchanged.
    if (tmpPoint == null || tmpPoint.length < 3) {
      tmpPoint = new PAN_CtlPoint[3];
    }
    // first edge vector
    tmpPoint[0] = mesh.getVertex(((Integer) pendingIndices.get(triangleIndex + 1)).intValue(), tmpPoint[0]);
    tmpPoint[0].offset(mesh.getVertex(((Integer) pendingIndices.get(triangleIndex)).intValue(), tmpPoint[1]));

    // second edge vector
    tmpPoint[1] = mesh.getVertex(((Integer) pendingIndices.get(triangleIndex + 2)).intValue(), tmpPoint[1]);
    tmpPoint[1].offset(mesh.getVertex(((Integer) pendingIndices.get(triangleIndex)).intValue(), tmpPoint[2]));
    return tmpPoint[0].cross(tmpPoint[1]).dot(normal) < 0.0;
  }

  private boolean isReversedFace(int[] tmpIndex, PAN_CtlPoint[] tmpPoint) {
    if (tmpPoint == null || tmpPoint.length < 3) {
      tmpPoint = new PAN_CtlPoint[3];
    }
    // first edge vector
    tmpPoint[0] = mesh.getVertex(tmpIndex[1], tmpPoint[0]);
    tmpPoint[0].offset(mesh.getVertex(tmpIndex[0], tmpPoint[1]));

    // second edge vector
    tmpPoint[1] = mesh.getVertex(tmpIndex[2], tmpPoint[1]);
    tmpPoint[1].offset(mesh.getVertex(tmpIndex[0], tmpPoint[2]));
    return tmpPoint[0].cross(tmpPoint[1]).dot(normal) < 0.0;
  }

}
