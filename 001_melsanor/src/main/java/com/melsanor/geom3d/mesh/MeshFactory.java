package com.melsanor.geom3d.mesh;

import com.melsanor.geom3d.AttributeHandler;
import com.melsanor.geom3d.MeshEntity;
import com.melsanor.geom3d.MeshSlicer;

/**
 * Provide methods to allocate mesh objects.
 */
public class MeshFactory {

  /**
   * Return a mesh object.
   */
  public MeshEntity createMesh(final int offset) {
    // Every mesh is created with its second argument set to 1.
    return new JVueMesh(offset, 1);
  }

  /**
   * Return a wire mesh object.
   */
  public MeshSlicer createShell(final int offset) {
    return new WireMesh(offset);
  }

  /**
   * Return a mesh cache handler.
   * @param cacheDir The directory for the cache files, or null if none.
   */
  public AttributeHandler createCache(final String cacheDir) {
    // A null directory gives a handler that does not use a file cache.
    return new MeshCache(cacheDir);
  }
}
