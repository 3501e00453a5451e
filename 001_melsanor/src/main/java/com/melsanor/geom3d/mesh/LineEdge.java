/*
 * Models a straight edge whose midpoint, length and tangents use only its first and last geometry
 * points, ignoring any points between them. Fewer than two indices make each query log a debug
 * message and return null, or 0 for the length. Every call fetches fresh points from the owner's
 * geometry rather than using the shared control-point array.
 */
package com.melsanor.geom3d.mesh;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.geom3d.GeomEntity;
import com.melsanor.util.Messages;

import java.io.Serializable;

/**
 * A straight line segment.
 */
class LineEdge extends MeshPolyline implements Serializable {
  private final MeshTopology owner;

  /**
   * A new straight edge.
   */
  LineEdge(final MeshTopology owner, final int edgeId) {
    super(owner, edgeId);
    this.owner = owner;
  }

  /**
   * A new straight edge.
   */
  LineEdge(final MeshTopology owner, final int edgeId, final int[] faceIds) {
    super(owner, edgeId, faceIds);
    this.owner = owner;
  }

  /**
   * A new straight edge.
   */
  LineEdge(final MeshTopology owner, final int edgeId, final short nodeId) {
    super(owner, edgeId, nodeId);
    this.owner = owner;
  }

  /**
   * A new straight edge.
   */
  LineEdge(final MeshTopology owner, final int edgeId, final int[] faceIds, final short nodeId) {
    super(owner, edgeId, faceIds, nodeId);
    this.owner = owner;
  }

  /**
   * Return the ordinal of the edge.
   */
  int getOrder() {
    // A straight segment is reported with order 2, while a spline edge reports 9.
    return 2;
  }

  /**
   * Return edge mid point.
   */
  PAN_CtlPoint midpoint(final PAN_CtlPoint returnPoint) {
    final int indexCount = getIndexCount();
    final GeomEntity geom = owner.getGeometry();

    if (indexCount < 2) {
      PAN_CtlPoint result;
      Messages.debugMsg("Can't get edge properties: Inconsistent data");
      result = null;

      return result;
    }

    PAN_CtlPoint result;
    PAN_CtlPoint startVec;
    PAN_CtlPoint midVec;
    PAN_CtlPoint endVec;

    startVec = geom.getPoint(getIndex(0), null);
    endVec = geom.getPoint(getIndex(indexCount - 1), null);
    // The midpoint is the average of the two end points.
    midVec = startVec.translate(endVec).scale(0.5);

    endVec.normalize();

    // The result is copied into the caller's point when one is given; otherwise a new point is
    // allocated.
    if (returnPoint == null) {
      result = new PAN_CtlPoint(midVec);
    } else {
      result = returnPoint;
      result.setPoint(midVec);
    }

    return result;
  }

  /**
   * Return the length of the edge.
   */
  double getLength() {
    final int indexCount = getIndexCount();
    final GeomEntity geom = owner.getGeometry();

    if (indexCount < 2) {
      Messages.debugMsg("Can't get edge properties: Inconsistent data");

      return 0.0;
    }

    PAN_CtlPoint startVec;
    PAN_CtlPoint midVec;
    PAN_CtlPoint endVec;

    startVec = geom.getPoint(getIndex(0), null);
    endVec = geom.getPoint(getIndex(indexCount - 1), null);
    midVec = startVec.translate(endVec).scale(0.5);

    // Twice the distance from the midpoint to the end equals the full length; for example, ends at
    // x=0 and x=4 give a midpoint at 2, a distance of 2 and a length of 4.
    return endVec.offset(midVec).norm() * 2.0;
  }

  /**
   * Return the tangent vector at start of edge.
   */
  PAN_CtlPoint getStartTangent(final PAN_CtlPoint returnPoint) {
    PAN_CtlPoint result;
    final int indexCount = getIndexCount();
    final GeomEntity geom = owner.getGeometry();

    if (indexCount < 2) {
      Messages.debugMsg("Can't get edge properties: Inconsistent data");
      result = null;

      return result;
    }

    PAN_CtlPoint startVec;
    PAN_CtlPoint endVec;

    startVec = geom.getPoint(getIndex(0), null);
    endVec = geom.getPoint(getIndex(indexCount - 1), null);
    endVec.offset(startVec);
    // The tangent is the unit vector from the first point to the last one.
    result = endVec.normalize();

    if (returnPoint != null) {
      returnPoint.setPoint(result);
      result = returnPoint;
    }

    return result;
  }

  /**
   * Return the tangent vector at middle of edge.
   */
  PAN_CtlPoint getReverseTangent(final PAN_CtlPoint returnPoint) {
    // A line has one direction, so the middle and end tangents equal the start tangent.
    return getStartTangent(returnPoint);
  }

  /**
   * Return the tangent vector at end of edge.
   */
  PAN_CtlPoint getEndTangent(final PAN_CtlPoint returnPoint) {
    return getStartTangent(returnPoint);
  }
}
