package com.melsanor.geom3d.mesh;

import java.io.Serializable;

/**
 * A spline edge.
 */
class SplineEdge extends MeshPolyline implements Serializable {
  /**
   * The topology that owns this edge.
   */
  private final MeshTopology owner;

  /**
   * A new spline edge.
   */
  SplineEdge(final MeshTopology owner, final int edgeId) {
    super(owner, edgeId);
    this.owner = owner;
  }

  /**
   * A new spline edge.
   */
  SplineEdge(final MeshTopology owner, final int edgeId, final int[] faceIds) {
    super(owner, edgeId, faceIds);
    this.owner = owner;
  }

  /**
   * A new spline edge.
   */
  SplineEdge(final MeshTopology owner, final int edgeId, final short nodeId) {
    super(owner, edgeId, nodeId);
    this.owner = owner;
  }

  /**
   * A new spline edge.
   */
  SplineEdge(final MeshTopology owner, final int edgeId, final int[] faceIds, final short nodeId) {
    super(owner, edgeId, faceIds, nodeId);
    this.owner = owner;
  }

  /**
   * Return the ordinal of the edge.
   */
  int getOrder() {
    // A spline is reported with order 9, unlike a line at 2, so callers can tell the edge kinds
    // apart.
    return 9;
  }
}
