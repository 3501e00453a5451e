/*
 * Represents a mesh face that can carry an analytic shape: sphere, cylinder, cone, torus or plane,
 * chosen from its flag bits. read first lets the parent read the face and its flags, then reads an
 * optional center, axis, radius and minor radius, each present only when its flag bit is set.
 * Values are stored in forms that depend on the shape, such as an axis whose length encodes a
 * radius. The setters drop non-finite input, so center and axis may be null.
 */
package com.melsanor.geom3d.mesh;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.util.Messages;

import java.io.IOException;
import java.io.Serializable;

/**
 * A face with optional shape information (center, axis, radius).
 */
class ShapedFace extends MeshElement implements Serializable {
  private PAN_CtlPoint center = null;
  private PAN_CtlPoint axis = null;
  private double radius = 0.0;
  private final MeshTopology owner;

  /**
   * A new shaped face.
   */
  ShapedFace(final MeshTopology owner, final int faceId) {
    super(owner, faceId);
    this.owner = owner;
  }

  /**
   * A new shaped face.
   */
  ShapedFace(final MeshTopology owner, final int id, final int[] connectedIds) {
    super(owner, id, connectedIds);
    this.owner = owner;
  }

  /**
   * A new shaped face.
   */
  ShapedFace(final MeshTopology owner, final int nameFlag, final int parent) {
    super(owner, nameFlag, parent);
    this.owner = owner;
  }

  /**
   * A new shaped face.
   */
  ShapedFace(final MeshTopology owner, final int name, final int[] connectivity, final int parent) {
    super(owner, name, connectivity, parent);
    this.owner = owner;
  }

  /**
   * Return the shape type from the face flags: 4 sphere, 5 cylinder, 6 cone, 7 torus, 8 plane, 0 unknown.
   */
  int getShapeType() {
    final int faceFlags = getFlags();

    // Bits are tested from lowest to highest, so the lowest set bit wins; flags 0x3 give cylinder
    // (5), not sphere.
    return (faceFlags & 1) != 0 ? 5 :
           (faceFlags & 2) != 0 ? 4 :
           (faceFlags & 4) != 0 ? 6 :
           (faceFlags & 8) != 0 ? 7 :
           (faceFlags & 0x10) != 0 ? 8 : 0;
  }

  PAN_CtlPoint getCenter() {
    return center;
  }

  void setCenter(final PAN_CtlPoint ctr) {
    // A non-finite center or axis is stored as null, while a non-finite radius leaves the previous
    // radius in place.
    center = MeshTopology.isFinitePoint(ctr) ? ctr : null;
  }

  PAN_CtlPoint getAxis() {
    return axis;
  }

  void setAxis(final PAN_CtlPoint vec) {
    axis = MeshTopology.isFinitePoint(vec) ? vec : null;
  }

  public double getRadius() {
    return radius;
  }

  void setRadius(final double rad) {
    if (MeshTopology.isFiniteValue(rad)) {
      radius = rad;
    }
  }

  void read(final ConvertedInputStream inStream, final byte readWhat) throws IOException {
    PAN_CtlPoint centerVec = null;
    PAN_CtlPoint axisVec = null;
    boolean ccw = false;

    // The parent read must come first because it sets the flags tested below.
    super.read(inStream, readWhat);

    int shapeOrder = getShapeType();

    final String shapeName =
      (shapeOrder == 4) ? "sphere" :
      (shapeOrder == 5) ? "cylinder" :
      (shapeOrder == 6) ? "cone" :
      (shapeOrder == 7) ? "torus" :
      (shapeOrder == 8) ? "plane" : "face with unknown shape";

    if ((getFlags() & 0x200) != 0) { // Center sent
      // The three floats are read before the shape is checked, so the stream stays aligned even
      // when the value is rejected.
      centerVec = new PAN_CtlPoint((double)inStream.readFloat(),
                                   (double)inStream.readFloat(),
                                   (double)inStream.readFloat());

      if (shapeOrder == 0) {
        Messages.debugMsg("Streaming error: Sent center for face with unknown shape");
      } else {
        setCenter(centerVec);
      }
    }

    if ((getFlags() & 0x400) != 0) { // Axis sent
      axisVec = new PAN_CtlPoint((double)inStream.readFloat(),
                                 (double)inStream.readFloat(),
                                 (double)inStream.readFloat());

      if (shapeOrder == 0) {
        Messages.debugMsg("Streaming error: Sent axis for face with unknown shape");
      } else {
        // setAxis keeps the same object, so the later in-place scaling of axisVec also changes the
        // stored axis.
        setAxis(axisVec);

        if ((centerVec != null) && (shapeOrder == 6)) {
          // The stored center is the same object, so a cone's center is moved one axis length
          // along the axis before the axis is rescaled.
          centerVec.translate(axisVec);
        } // Move cone center along its axis
      }
    }

    if ((getFlags() & 0x100) != 0) { // Radius sent
      double testRad = (double)inStream.readFloat();

      if (shapeOrder == 0) {
        Messages.debugMsg("Streaming error: Sent radius for face with unknown shape");
      } else if (shapeOrder == 7) { // set axis vector length
        // For a torus the major radius sign becomes ccw, and the axis is scaled to its absolute
        // value; for example, -3 gives an axis of length 3 and ccw false.
        ccw = (testRad > 0.0);
        if (axisVec == null) {
          Messages.debugMsg("Missed to stream axis of " + shapeName);
        } else {
          axisVec.normalize().scale(ccw ? testRad : -testRad);
        }
      } else if (testRad <= 0.0) {
        Messages.debugMsg("Streamed " + shapeName + " radius is not vaild: " + testRad);
      } else if (shapeOrder == 4) { // set sphere radius
        setRadius(testRad);
      } else if (axisVec == null) {
        Messages.debugMsg("Missed to stream axis of " + shapeName);
      } else if (shapeOrder == 6) {
        // A cone's axis keeps its direction but is divided by the radius; an axis of length 1 with
        // radius 2 becomes length 0.5.
        axisVec.scale(1.0 / testRad); // save as inverse scale of axis length
      } else if (shapeOrder == 5) {
        // A cylinder's radius is held as the length of its unit axis.
        axisVec.normalize().scale(testRad); // set cylinder radius
      }
    }

    if ((getFlags() & 0x800) != 0) { // Minor radius sent
      double testRad = (double)inStream.readFloat();

      if (shapeOrder == 7) { // set torus radius
        if (testRad <= 0.0) {
          Messages.debugMsg("Streamed torus minor radius is not vaild: " + testRad); // Invalid radius, but try to continue
        } else {
          // The torus minor radius carries the major radius sign, so major -3 and minor 1 store
          // -1; with no major radius sent, ccw stays false and the stored value is negative.
          setRadius(ccw ? testRad : -testRad);
        }
      } else {
        Messages.debugMsg("Streaming error: Sent minor radius for " + shapeName);
      }
    } else if ((getFlags() & 8) > 0) { // Torus face
      Messages.debugMsg("Missed to stream minor radius of torus");
    }
  }
}
