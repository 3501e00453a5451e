package com.melsanor.geom3d;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.jvue3d.VueArcInfo;
import com.melsanor.util.Enumerator;

/**
 * Per-point queries on a mesh, keyed by point or sample index. Methods taking an out point store
 * the result there when it is non-null and return null when the data is absent. Callers can
 * therefore reuse one point object across many calls and must check for null before using the
 * result.
 */
public interface MeshPointSource {
  /**
   * Interface fields are implicitly public, static and final, so ZERO is a compile-time constant
   * shared by every implementer.
   */
  static final int ZERO = 0;

  /**
   * Determines the number of times the specified point appears in
   * any loop of this collection.
   *
   * @param index index of a referenced point
   * @return valence of point
   */
  public int getValence(int index);

  /**
   * Returns an Enumerator over the indices of all the points sharing an edge with
   * the specified point.
   *
   * @param index index of a point
   * @return an Enumerator over neighbors of the point, which may contain duplicate elements
   */
  public Enumerator enumerateNeighbors(int index);

  /**
   * Converts from the location of a point in the associated array, to the location of
   * its neighbor in the same array.
   *
   * @param index index of referenced element
   * @param element element of the point whose offset is returned
   * @return offset of referenced element
   */
  public int getOffset(int index, int element);

  /**
   * Iterates over a range of points
   *
   * @param first index of first
   * @param last index of last
   */
  public Enumerator enumerateRange(int first, int last);

  /**
   * Returns the stride between adjacent like entries in a coordinate array.
   *
   * @param arrayId point array id
   * @param point point index
   */
  public int getStride(int arrayId, int point);

  /**
    * Stores the 3-space point corresponding to the point index.
    *
    * @param ptId index of point
    * @param pt pre-allocated PAN_CtlPoint
    * @return specified point pt if non-null, null if failed
    */
  public PAN_CtlPoint getPoint(int ptId, PAN_CtlPoint pt);

  /**
    * Returns an integer key for the grouping of coincident points.
    *
    * @param pointId index of referenced point
    * @return signature
    */
  public int getGroup(int pointId);

  /**
    * Fetches the surface normal.
    *
    * @param sample index of referenced sample
    * @param out if not null data is stored here
    * @return specified data out if not null: null if no normal is specified
    */
  public PAN_CtlPoint fetchNormal(int sample, PAN_CtlPoint out);

  /**
    * Fetches the surface tangent.
    *
    * @param sample index of referenced sample
    * @param out if not null data is stored here
    * @return specified data out if not null: null if no tangent is specified
    */
  public PAN_CtlPoint fetchTangent(int sample, PAN_CtlPoint out);

  /**
    * Fetches the surface binormal.
    *
    * @param sample index of referenced sample
    * @param out if not null data is stored here
    * @return specified data out if not null: null if no binormal is specified
    */
  public PAN_CtlPoint fetchBinormal(int sample, PAN_CtlPoint out);

  /**
    * Fetches the surface barycenter.
    *
    * @param sample index of referenced sample
    * @param out if not null data is stored here
    * @return specified data out if not null: null if no barycenter is specified
    */
  public PAN_CtlPoint fetchCentroid(int sample, PAN_CtlPoint out);

  /**
   * Returns the arc information for the specified element.
   *
   * @param points index of referenced element
   * @return arc information
   */
  public VueArcInfo getArcInfo(int points);

  /**
    * Determines if the specified point is degenerate; isolated or repeated.
    *
    * @param pointId index of referenced point
    * @return true if the point is degenerate
    */
  public boolean isDegenerate(int pointId);

  /**
   * Determines if the specified point is on the boundary of the referenced object.
   *
   * @param ptId index of referenced point
   * @return true if the point is on the boundary
   */
  public boolean isBoundary(int ptId);

  /**
   * Counts the number of node references to this point.
   *
   * @param ptId index of referenced point
   * @return count of references
   */
  public int countLinks(int ptId);

  /**
   * Fetches the point translation.
   *
   * @param index index of referenced point
   * @param out if not null data is stored here
   * @return specified data
   */
  public PAN_CtlPoint fetchOffset(int index, PAN_CtlPoint out);

  /**
   * Fetches the direction at the point.
   *
   * @param ptId index of referenced point
   * @param out if not null data is stored here
   * @return specified data out if not null: null if no info specified
   */
  public PAN_CtlPoint fetchDirection(int ptId, PAN_CtlPoint out);

  /**
   * Obtains the material index for this point in the associated materials list.
   * @param index index of referenced point
   * @return material index;
   */
  public int getMaterialIndex(int index);

  /**
   * Initializes this geometric structure from data in a stream.
   *
   * @param strm stream to read from
   */
  public boolean readFrom(ConvertedInputStream strm);

  /**
   * Performs some validation tests, indicating a result.
   */
  public boolean isValid();
}
