package com.melsanor.geom3d;

import com.melsanor.core.PAN_CtlPlane;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.util.Enumerator;

/**
 * A <code>MeshSlicer</code> provides the slices of a 3D object.
 *
 * @see MeshEntity
 */
public interface MeshSlicer extends GeomEntity {
  /**
   * @return the count of current slices.
   */
  public int getSliceCount();

  /**
   * @return an <code>Enumerator</code> over the slices.
   */
  public Enumerator enumerateSlices();

  /**
   * Computes a planar slice.
   *
   * @param plane PAN_CtlPlane on which to make an intersection
   * @param sink destination for slice points
   */
  public MeshEntity slice(PAN_CtlPlane plane, TessellationSink sink);

  /**
   * Fills the specified slice.
   *
   * @param start index of the slice
   * @param end ending point
   * @param variation variation point
   */
  public void fillSlice(int start, PAN_CtlPoint end, PAN_CtlPoint variation);
}
