package com.melsanor.geom3d.mesh;

import com.melsanor.geom3d.MeshLoader;
import com.melsanor.geom3d.MeshSolid;
import com.melsanor.geom3d.SectionResult;
import com.melsanor.geom3d.VertexSet;

/**
 * Mesh Factory creates blank instances of Mesh related objects.
 * 
 */
public class MeshFactory {

  /**
   * Holds no state; each create method returns a new object on every call.
   */
  public MeshFactory() {
  }

  /**
   * Creates a Mesh Solid object with the indicated number of triangles.
   * 
   * @param numTri
   *        Number of triangles to allocate
   * @return Mesh Solid object
   */
  public MeshSolid createMesh(int numTri) {
    // Every mesh made here passes 1 as the second constructor argument; only the triangle count
    // varies.
    return new Mesh(numTri, 1);
  }

  /**
   * Creates a vertex set object with the indicated number of points.
   * 
   * @param numPts
   *        Number of points to allocate
   * @return vertex set object
   */
  public VertexSet createVertexSet(int numPts) {
    return new CompositeMeshElement(numPts);
  }

  /**
   * Creates a section result object with the indicated number of segments.
   * 
   * @param numSegs
   *        Number of segments to allocate
   * @return section result object
   */
  public SectionResult createShape(int numSegs) {
    return new MeshShape(numSegs);
  }

  /**
   * Creates an object which can load a mesh object from a file.
   * 
   * @param pathname
   *        Full pathname to file
   * @return loader object
   */
  public MeshLoader createLoader(String pathname) {
    // The loader is only constructed here; the path is given to it as passed, with no check that
    // the file exists.
    return new FileMeshCache(pathname);
  }
}
