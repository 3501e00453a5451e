/*
 * Specializes a mesh arc whose sampled points lie on a circle, deriving its midpoint, length and
 * tangents from a center, radius, normal and start/end angles rather than from the raw point list.
 * Each query first calls computeMissing, which fills in whichever of center, radius and angles are
 * still unknown from sampled geometry points, so later steps can use them. An edge with no indices
 * is treated as a full circle through pointAtAngle, and an edge with one or two indices defers to
 * the parent class. The owner's shared control-point array is used as scratch storage, so its
 * first three slots are overwritten by these calls.
 */
package com.melsanor.geom3d.mesh;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.geom3d.GeomEntity;
import com.melsanor.util.Maths;
import com.melsanor.util.Messages;

import java.io.Serializable;

/**
 * A segment (part of circumference) of a circle.
 */
class CircleEdge extends MeshArc implements Serializable {
  private final MeshTopology owner;

  /**
   * A new circle edge.
   */
  CircleEdge(final MeshTopology owner, final int edgeId) {
    super(owner, edgeId);
    this.owner = owner;
  }

  /**
   * A new circle edge.
   */
  CircleEdge(final MeshTopology owner, final int edgeId, final int[] faceIds) {
    super(owner, edgeId, faceIds);
    this.owner = owner;
  }

  /**
   * A new circle edge.
   */
  CircleEdge(final MeshTopology owner, final int edgeId, final short nodeId) {
    super(owner, edgeId, nodeId);
    this.owner = owner;
  }

  /**
   * A new circle edge.
   */
  CircleEdge(final MeshTopology owner, final int edgeId, final int[] faceIds, final short nodeId) {
    super(owner, edgeId, faceIds, nodeId);
    this.owner = owner;
  }

  /**
   * Edge is circular.
   */
  public double getRatio() {
    // The ratio is fixed at 1 because a circle has equal axes, so callers of getRatio never see
    // the value passed to setRatio.
    return 1.0;
  }

  /**
   * Ignored for a circular edge.
   */
  void setRatio(final double ignore) {
    // Any value other than 1 is only logged and never stored.
    if (ignore != 1.0) {
      Messages.debugMsg("Can't set circle ratio: Should be 1");
    }
  }

  /**
   * Return edge mid point.
   */
  PAN_CtlPoint midpoint(final PAN_CtlPoint returnPoint) {
    PAN_CtlPoint result = returnPoint;
    final int indexCount = getIndexCount();

    // With no indices the edge is a full circle, so its midpoint is the point half a turn from the
    // start.
    if (indexCount == 0) {
      result = pointAtAngle(result, Math.PI);
    } else {
      computeMissing();

      final GeomEntity geom = owner.getGeometry();

      if (indexCount > 2) {
        PAN_CtlPoint midVec = null;
        PAN_CtlPoint center0Vec = null;

        // Without a usable center or a positive radius no midpoint can be derived, and null is
        // returned.
        if ((center != null) && (radius > 0)) {
          if (result == null) {
            result = new PAN_CtlPoint();
          }

          // offset(center) makes the first point relative to the center, so center0Vec is the
          // radius vector to the start.
          center0Vec = MeshTopology.getControlPoints(owner)[0] = geom.getPoint(getIndex(0), MeshTopology.getControlPoints(owner)[0]).offset(center);

          // endVec becomes the sum of the start and end radius vectors, which points along the
          // bisector of the two ends.
          PAN_CtlPoint endVec = MeshTopology.getControlPoints(owner)[1] = geom.getPoint(getIndex(indexCount - 1), MeshTopology.getControlPoints(owner)[1]).offset(center).translate(center0Vec);
          // The sum's length relative to the radius tells how far apart the ends are: opposite
          // ends cancel to nearly zero, while ends 90 degrees apart give about 1.414.
          final double ratio = endVec.norm() / radius;

          if (ratio > 0.0001) { // End points are not diametrically opposed
            // A sweep under PI means the arc takes the short way, so its midpoint lies on the
            // bisector; otherwise the bisector is negated to reach the far side.
            final boolean ccw = ((angles[1] - angles[0]) < Math.PI);

            endVec.normalize().scale(ccw ? radius : -radius);
            result.setPoint(endVec.translate(center));
            MeshTopology.getControlPoints(owner)[1] = null;
            center0Vec = endVec = null;
          } else {
            // When the ends are opposite the bisector is undefined, so a sampled middle point
            // picks which side of the diameter the arc takes.
            midVec = MeshTopology.getControlPoints(owner)[2] = geom.getPoint(getIndex(indexCount / 2), MeshTopology.getControlPoints(owner)[2]).offset(center);

            // The double cross product (a x m) x a leaves the part of m that is perpendicular to
            // a, giving the direction at 90 degrees from the start toward the sampled middle.
            result.setPoint(center0Vec.cross(midVec).cross(center0Vec).normalize().scale(radius).translate(center));
          }
        } else {
          result = null;
        }
      } else {
        result = super.midpoint(result);
      }
    }

    return result;
  }

  /**
   * Return the length of the edge.
   */
  double getLength() {
    computeMissing();

    // Falls back to the parent's length unless there are more than two indices, a positive radius
    // and finite start and end angles.
    if ((getIndexCount() <= 2) || !(radius > 0.0) || (angles == null) || !MeshTopology.isFiniteValue(angles[0]) || !MeshTopology.isFiniteValue(angles[1])) {
      return super.getLength();
    }

    // Arc length is radius times swept angle; for example, radius 2 with angles 0 and PI/2 gives
    // about 3.14.
    return getRadius() * (getEndAngle() - getStartAngle());
  }

  /**
   * Return the tangent vector at start of edge.
   */
  PAN_CtlPoint getStartTangent(final PAN_CtlPoint returnPoint) {
    PAN_CtlPoint result = returnPoint;
    final int indexCount = getIndexCount();

    // For a full circle the start tangent is the radius vector at angle 0 crossed with the normal,
    // and null when no center is known.
    if (indexCount == 0) {
      if (center == null) {
        result = null;
      } else {
        result = pointAtAngle(result, 0.0).offset(center).cross(normal);
      }

      return result;
    }

    computeMissing();

    if (indexCount > 2) {
      MeshTopology.getControlPoints(owner)[1] = computeNormal(MeshTopology.getControlPoints(owner)[1]);
      MeshTopology.getControlPoints(owner)[0] = owner.getGeometry().getPoint(getIndex(0), MeshTopology.getControlPoints(owner)[0]).offset(center);
      // The tangent is the normal crossed with the radius vector at the first point, which is
      // perpendicular to both and lies in the circle's plane.
      result = MeshTopology.getControlPoints(owner)[1].cross(MeshTopology.getControlPoints(owner)[0]).normalize();
    } else {
      // The parent's start tangent is used for short edges.
      result = super.getStartTangent(result);
    }

    return result;
  }

  /**
   * Return the tangent vector at middle of edge.
   */
  PAN_CtlPoint getReverseTangent(final PAN_CtlPoint returnPoint) {
    PAN_CtlPoint result = returnPoint;
    final int indexCount = getIndexCount();

    if (indexCount == 0) {
      if (center == null) {
        result = null;
      } else {
        result = pointAtAngle(result, Math.PI).offset(center).cross(normal);
      }

      return result;
    }

    computeMissing();

    // The middle tangent is taken at the midpoint from midpoint(), so it inherits that method's
    // null cases.
    final PAN_CtlPoint normVec = computeNormal(null);
    final PAN_CtlPoint midVec = midpoint((PAN_CtlPoint)null);

    if (midVec != null) {
      midVec.offset(center);
      result = normVec.cross(midVec).normalize();
    } else {
      Messages.error("Failed to compute circle middle point");
      result = null;
    }

    return result;
  }

  /**
   * Return the tangent vector at end of edge.
   */
  PAN_CtlPoint getEndTangent(final PAN_CtlPoint returnPoint) {
    PAN_CtlPoint result = returnPoint;
    final int indexCount = getIndexCount();

    if (indexCount == 0) {
      if (center == null) {
        result = null;
      } else {
        // An angle of 2*PI closes the full circle, so this tangent is taken at the same point as
        // the one at angle 0.
        result = pointAtAngle(result, 2.0 * Math.PI).offset(center).cross(normal);
      }

      return result;
    }

    computeMissing();

    if (indexCount > 2) {
      MeshTopology.getControlPoints(owner)[1] = computeNormal(MeshTopology.getControlPoints(owner)[1]);
      // Same construction as the start tangent, but with the radius vector at the last index.
      MeshTopology.getControlPoints(owner)[0] = owner.getGeometry().getPoint(getIndex(indexCount - 1), MeshTopology.getControlPoints(owner)[0]).offset(center);
      result = MeshTopology.getControlPoints(owner)[1].cross(MeshTopology.getControlPoints(owner)[0]).normalize();
    } else {
      result = super.getEndTangent(result);
    }

    return result;
  }

  /**
   * Compute unavailable edge info from geometry, if possible.
   */
  void computeMissing() {
    final int indexCount = getIndexCount();

    final GeomEntity geom = owner.getGeometry();

    if (indexCount > 2) {
      PAN_CtlPoint midVec = null;
      PAN_CtlPoint m = null;
      PAN_CtlPoint endVec = null;

      // The center comes from three samples spread along the edge; for 9 indices these are indices
      // 0, 3 and 6.
      if (center == null) {
        MeshTopology.getControlPoints(owner)[0] = geom.getPoint(getIndex(0), MeshTopology.getControlPoints(owner)[0]);
        MeshTopology.getControlPoints(owner)[1] = geom.getPoint(getIndex(indexCount / 3), MeshTopology.getControlPoints(owner)[1]);
        MeshTopology.getControlPoints(owner)[2] = geom.getPoint(getIndex(indexCount * 2 / 3), MeshTopology.getControlPoints(owner)[2]);
        setCenter(Maths.computeCircleCenter(MeshTopology.getControlPoints(owner), center));
      }

      // A negative radius marks it as unknown; the radius is then the distance from the center to
      // the first point.
      if ((radius < 0) && (center != null)) {
        MeshTopology.getControlPoints(owner)[0] = geom.getPoint(getIndex(0), MeshTopology.getControlPoints(owner)[0]);
        setRadius(MeshTopology.getControlPoints(owner)[0].offset(center).norm());
      }

      // A missing or non-finite start angle defaults to 0, so the end angle below becomes the
      // sweep itself.
      if ((angles == null) || !MeshTopology.isFiniteValue(angles[0])) {
        setAngle(0, 0.0);
      }

      // The end angle needs a center, since the sweep is measured around it.
      if (!MeshTopology.isFiniteValue(angles[1]) && (center != null)) {
        setAngle(1, getStartAngle() + computeSweepAngle());
      }

      computeAxesFrom(null);
    } else {
      // With two or fewer indices there are too few points to fit a circle, so the parent's
      // handling is used.
      super.computeMissing();
    }
  }
}
