/*
 * Builds a PmiEntity for the given type code and object table and returns it as MeshGeometry.
 */
package com.melsanor.geom3d.pmi;

import com.melsanor.geom3d.MeshGeometry;
import com.melsanor.util.IntHashtable;

public class GeometryFactory
{
  public MeshGeometry createPrimitive(int type, IntHashtable objects)
  {
    return new PmiEntity(type, objects);
  }
}
