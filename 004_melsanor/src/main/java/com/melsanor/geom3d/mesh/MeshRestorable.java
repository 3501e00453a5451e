package com.melsanor.geom3d.mesh;

import com.melsanor.io.ConvertedInputStream;

/**
 * Mesh data rebuilt from a ConvertedInputStream. readFrom can also report a format problem by
 * throwing MeshFormatException rather than returning false.
 */
interface MeshRestorable {
  static final int TYPE_FIRST = 1;
  static final int TYPE_SECOND = 2;

  public void reset();

  /**
   * Reads the data of this object from the given stream.
   *
   * @param input ConvertedInputStream containing all the set of data
   * @return true, if the restore operation succeeded
   */
  public boolean readFrom(ConvertedInputStream input) throws MeshFormatException;

  /**
   * Applies the state collected by the given reader.
   *
   * @param preader PolyStreamReader
   * @exception IllegalArgumentException if the PolyStreamReader is not valid.
   */
  public void applyState(PolyStreamReader preader) throws IllegalArgumentException;
}
