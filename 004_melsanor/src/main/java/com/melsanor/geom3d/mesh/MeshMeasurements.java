package com.melsanor.geom3d.mesh;

import com.melsanor.core.PAN_CtlOrientedRange;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.util.Messages;

/**
 * Cached measurements for one geometry, filled by restore. The flags record which values are
 * valid, and FLAG_ABSENT records that the stream carried no global block.
 */
class MeshMeasurements implements com.melsanor.geom3d.GeometrySource {

  /**
   * Validity flags.
   */
  private static final short FLAG_VOLUME = 0x1;
  private static final short FLAG_EDGE_LENGTHS = 0x2;
  private static final short FLAG_AREA = 0x4;
  private static final short FLAG_CENTER = 0x8;
  private static final short FLAG_EDGE_MIDPOINTS = 0x10;
  private static final short FLAG_FACE_AREAS = 0x20;
  private static final short FLAG_TENSOR = 0x40;
  private static final short FLAG_BOX = 0x80;
  private static final short FLAG_ABSENT = 0x1000;

  private double area = 0.0;
  private double volume = 0.0;
  private PAN_CtlPoint centerOfGravity = null;
  private PAN_CtlOrientedRange orientedBox = null;
  private double[] inertiaTensor = null;
  private double[] faceAreas = null;
  private double[] edgeLengths = null;
  private PAN_CtlPoint[] edgeMidpoints = null;
  private com.melsanor.geom3d.Geometry entity = null;
  private boolean dirty = true;
  private short flags = 0;

  public MeshMeasurements(com.melsanor.geom3d.Geometry entity) {
    this(entity, true);
  }

  public MeshMeasurements(com.melsanor.geom3d.Geometry entity,
          boolean dirty) {
    this.dirty = dirty;
    setEntity(entity);
  }

  /**
   * Returns the area of the current entity.
   *
   * @return the area
   * @throws com.melsanor.geom3d.MeshException
   * @throws IllegalStateException
   */
  public final double getArea() throws com.melsanor.geom3d.MeshException, IllegalStateException {
    // Dirty means restore has not run yet. Restore always clears it, even when it fails.
    if (isDirty()) {
      throw new IllegalStateException("Area not yet availble");
    }
    if ((flags & FLAG_AREA) == 0) {
      // When the stream had no global block, a missing value reads as 0 rather than raising an
      // error.
      if ((flags & FLAG_ABSENT) != 0) {
        return 0.0;
      } else {
        throw new com.melsanor.geom3d.MeshException("Invalid center of gravity");
      }
    }
    return area;
  }

  /**
   * Returns the volume of the current entity.
   *
   * @return the volume
   * @throws com.melsanor.geom3d.MeshException
   * @throws IllegalStateException
   */
  public final double getVolume() throws com.melsanor.geom3d.MeshException, IllegalStateException {
    if (isDirty()) {
      throw new IllegalStateException("Volume not yet availble");
    }
    if ((flags & FLAG_VOLUME) == 0) {
      if ((flags & FLAG_ABSENT) != 0) {
        return 0.0;
      } else {
        throw new com.melsanor.geom3d.MeshException("Invalid center of gravity");
      }
    }
    return volume;
  }

  /**
   * Returns the center of gravity of the current entity.
   *
   * @param result PAN_CtlPoint which will contain the center of gravity; may be null
   * @throws com.melsanor.geom3d.MeshException
   * @throws IllegalStateException
   */
  public final PAN_CtlPoint getCenterOfGravity(PAN_CtlPoint result) throws com.melsanor.geom3d.MeshException,
          IllegalStateException {
    if (isDirty()) {
      throw new IllegalStateException("Center of gravity not yet availble");
    }
    if ((flags & FLAG_CENTER) == 0) {
      if ((flags & FLAG_ABSENT) != 0) {
        return null;
      } else {
        throw new com.melsanor.geom3d.MeshException("Invalid center of gravity");
      }
    }
    // The cached point is copied into result or into a new point, so callers never hold the cached
    // instance.
    if (centerOfGravity == null) {
      return null;
    } else if (result == null) {
      result = new PAN_CtlPoint(centerOfGravity);
    } else {
      result.setPoint(centerOfGravity);
    }
    return result;
  }

  /**
   * Returns the oriented bounding box of the current entity.
   *
   * @param result PAN_CtlOrientedRange which will contain the oriented bounding box; may be null
   * @throws com.melsanor.geom3d.MeshException
   * @throws IllegalStateException
   */
  public PAN_CtlOrientedRange getOrientedBoundingBox(PAN_CtlOrientedRange result) throws com.melsanor.geom3d.MeshException,
          IllegalStateException {
    if (isDirty()) {
      throw new IllegalStateException("Oriented Bounding box not yet availble");
    }
    if ((flags & FLAG_BOX) == 0) {
      // Unlike the center and the tensor, an absent box yields an empty range, not null.
      if ((flags & FLAG_ABSENT) != 0) {
        if (result == null) {
          result = new PAN_CtlOrientedRange();
        } else {
          result.clear();
        }
        return result;
      } else {
        throw new com.melsanor.geom3d.MeshException("Invalid Oriented Bounding Box");
      }
    }
    if (orientedBox == null) {
      return null;
    } else if (result == null) {
      result = new PAN_CtlOrientedRange(orientedBox);
    } else {
      result.setRange(orientedBox);
    }
    return result;
  }

  /**
   * Returns the midpoint of the edge with the given index.
   *
   * @param index the index
   * @param result PAN_CtlPoint which will contain the edge midpoint; may be null
   * @throws IllegalStateException if this object has not been initialized yet from its source solid mesh
   * @return PAN_CtlPoint containing the edge midpoint
   */
  public final PAN_CtlPoint getEdgeMidpoint(int index,
          PAN_CtlPoint result) throws IllegalStateException {
    // Without topology the edge table answers directly and the dirty state is not checked.
    if (getEntity().hasTopology()) {
      int curve = getEntity().getEdgeTable().getCurveType(index);
      if (isDirty()) {
        throw new IllegalStateException("Edge tangent not yet available");
      }
      // Curve types 0 and 2 are never served from the cache; they fall through to the edge table.
      if (edgeMidpoints != null && curve != 2 && curve != 0) {
        try {
          // Edge indices are 1-based, and the cache is 0-based. Any exception while copying is
          // logged and yields null.
          index--;
          if (result == null) {
            result = new PAN_CtlPoint(edgeMidpoints[index]);
          } else {
            result.setPoint(edgeMidpoints[index]);
          }
          return result;
        } catch (Exception ex) {
          Messages.error("Failed to get edge middle", ex);
        }
        return null;
      }
      // This call still sees the original 1-based index, because the decrement happens only in the
      // branch that returns.
      return getEntity().getEdgeTable().getEdgeMidpoint(index, result);
    } else {
      return getEntity().getEdgeTable().getEdgeMidpoint(index, result);
    }
  }

  /**
   * Returns the symmetric inertia tensor of the current entity as a 3*3 matrix.
   * The stored six values fill the upper triangle and are mirrored into the lower one.
   *
   * @param result a 3*3 array to store the inertia tensor; null results in a new array
   * @throws com.melsanor.geom3d.MeshException
   * @throws IllegalStateException
   * @return the 3*3 inertia tensor
   */
  public final double[][] getInertiaTensor(double[][] result) throws com.melsanor.geom3d.MeshException, IllegalStateException {
    if (isDirty()) {
      throw new IllegalStateException("Inertia tensor not yet available");
    }
    if ((flags & FLAG_TENSOR) == 0) {
      if ((flags & FLAG_ABSENT) != 0) {
        return null;
      } else {
        throw new com.melsanor.geom3d.MeshException("Invalid tensor");
      }
    }
    if (inertiaTensor == null) {
      return null;
    }
    if (result == null) {
      result = new double[3][3];
    }
    // The six stored values are the upper triangle in row order: xx, xy, xz, yy, yz, zz. A result
    // smaller than 3*3 is logged and returned partly filled.
    try {
      result[0][0] = inertiaTensor[0];
      result[1][1] = inertiaTensor[3];
      result[2][2] = inertiaTensor[5];
      result[0][1] = result[1][0] = inertiaTensor[1];
      result[0][2] = result[2][0] = inertiaTensor[2];
      result[2][1] = result[1][2] = inertiaTensor[4];
    } catch (ArrayIndexOutOfBoundsException ex) {
      Messages.error("Failed to get inertia tensor: provided return array size is not consistent", ex);
    }
    return result;
  }

  /**
   * Returns the measure for the facet with the given index.
   *
   * @param type facet type
   * @param index facet index
   * @throws IllegalStateException if this object has not been initialized yet from its source mesh
   * @return double containing the measure
   */
  public final double getMeasure(int type, int index) throws IllegalStateException {
    // Only types 7 (face) and 8 (edge) are measured; any other type logs and yields 0.
    switch (type) {
      case 7: // face
        return faceArea(index);
      case 8: // edge
        return edgeLength(index);
      default:
        Messages.error("Failed to get entity measure: Bad type");
        break;
    }
    return 0.0;
  }

  /*
   *  Package private.
   */

  /**
   * Reads the measurement data from the given stream.
   *
   * @param input ConvertedInputStream containing all the set of data
   * @return true, if the restore operation succeeded
   */
  boolean restore(com.melsanor.io.ConvertedInputStream input) {
    boolean valid = true;
    try {
      // Stream layout: a leading int, which is skipped, then an optional global block and an
      // optional per-element block, each introduced by a byte equal to 1.
      input.readInt();
      if (input.readByte() == 1) {
        area = input.readDouble();
        volume = input.readDouble();
        centerOfGravity = new PAN_CtlPoint(input.readDouble(), input.readDouble(), input.readDouble());
        inertiaTensor = new double[6];
        for (int i = 0; i < 6; i++) {
          inertiaTensor[i] = input.readDouble();
        }
        // The stored flags replace the current ones outright; FLAG_BOX is then added only when the
        // restored box is not cleared.
        flags = input.readShort();

        // Read the oriented bounding box.
        PAN_CtlPoint center = new PAN_CtlPoint();
        PAN_CtlPoint vectors[] = new PAN_CtlPoint[3];
        vectors[0] = new PAN_CtlPoint();
        vectors[1] = new PAN_CtlPoint();
        vectors[2] = new PAN_CtlPoint();
        PAN_CtlPoint diagonal = new PAN_CtlPoint();
        // The box is stored as diagonal, then center, then three axis vectors: 15 doubles. The
        // constructor takes the center first.
        diagonal.x = input.readDouble();
        diagonal.y = input.readDouble();
        diagonal.z = input.readDouble();
        center.x = input.readDouble();
        center.y = input.readDouble();
        center.z = input.readDouble();

        for (int i = 0; i < 3; i++) {
          vectors[i].x = input.readDouble();
          vectors[i].y = input.readDouble();
          vectors[i].z = input.readDouble();
        }

        orientedBox = new PAN_CtlOrientedRange(center, vectors[0], vectors[1], vectors[2], diagonal);
        if (!orientedBox.isCleared()) {
          flags |= FLAG_BOX;
        }
      } else {
        // FLAG_ABSENT is OR-ed into the existing flags rather than replacing them.
        flags |= FLAG_ABSENT;
      }
      if (input.readByte() == 1) {
        int faceAreaLength = input.readInt();
        int edgeLength = input.readInt();

        // check sizes are consistent
        if (faceAreaLength < 0 || edgeLength < 0 ||
                (faceAreas != null && faceAreas.length != faceAreaLength) || (edgeLengths != null && edgeLengths.length != edgeLength) ||
                (edgeMidpoints != null && edgeMidpoints.length != edgeLength)) {
          Messages.error("Failed to restore mesh measurment: Inconsistent size");
          valid = false;
        } else {
          if (faceAreas == null) {
            faceAreas = new double[faceAreaLength];
          }
          if (edgeLengths == null) {
            edgeLengths = new double[edgeLength];
          }
          if (edgeMidpoints == null) {
            edgeMidpoints = new PAN_CtlPoint[edgeLength];
          }

          for (int i = 0; i < faceAreaLength; i++) {
            // Per-element values are stored as floats and widened to double.
            faceAreas[i] = input.readFloat();
          }
          for (int i = 0; i < edgeLength; i++) {
            // An edge slot is written only when both the byte and the boolean are set. Otherwise
            // it keeps its previous value: 0 and a null midpoint in a fresh array.
            if (input.readByte() == 1) {
              if (input.readBoolean()) {
                edgeLengths[i] = input.readFloat();
                edgeMidpoints[i] = new PAN_CtlPoint();
                edgeMidpoints[i].x = input.readFloat();
                edgeMidpoints[i].y = input.readFloat();
                edgeMidpoints[i].z = input.readFloat();
              }
            }
          }
        }
      }
    } catch (java.io.IOException ex) {
      Messages.error("Failed to restore mesh measurement", ex);
      valid = false;
    } finally {
      // The dirty flag is cleared even after an IOException, so later getters report through the
      // flags instead of throwing IllegalStateException.
      dirty = false;
    }
    return valid;
  }

  public final boolean isDirty() {
    return dirty;
  }

  /**
   * Returns the entity to which this table is attached.
   *
   * @return Geometry; the entity to which this table is attached
   */
  final com.melsanor.geom3d.Geometry getEntity() {
    return entity;
  }

  /**
   * Attaches this table to the given entity.
   *
   * @param entity Geometry
   */
  private void setEntity(com.melsanor.geom3d.Geometry entity) {
    this.entity = entity;
  }

  /**
   * Attaches this table to the given mesh.
   *
   * @param entity Geometry; null is rejected
   */
  boolean attachTo(com.melsanor.geom3d.Geometry entity) {
    if (entity == null) {
      return false;
    }

    // Detaches from the previous mesh before switching, so that mesh no longer refers to this
    // table.
    if (getEntity() instanceof AbstractMesh) {
      ((AbstractMesh) getEntity()).setMeasurements((MeshMeasurements) null);
    }
    setEntity(entity);

    if (entity instanceof AbstractMesh) {
      return ((AbstractMesh) entity).setMeasurements(this);
    }

    // A geometry that is not an AbstractMesh is still stored as the entity, but the method reports
    // false.
    return false;
  }

  /**
   * Clears the measurement data and detaches the entity.
   */
  void clearData() {
    // Flags, dirty, area and volume are left unchanged.
    centerOfGravity = null;
    inertiaTensor = null;
    faceAreas = null;
    edgeLengths = null;
    edgeMidpoints = null;
    entity = null;
    orientedBox = null;
  }

  synchronized void touch() {
    // Intentionally does nothing.
  }

  /**
   * Returns a copy of this table, for another entity.
   *
   * @param entity Geometry
   * @return copied MeshMeasurements
   * @throws OutOfMemoryError if OutOfMemoryError occurs
   */
  MeshMeasurements copyFor(
          com.melsanor.geom3d.Geometry entity) throws OutOfMemoryError {

    // The copy is shallow: arrays, points and the box are shared. A restore on either object
    // writes into arrays whose lengths match, and so changes both.
    MeshMeasurements copy = new MeshMeasurements(entity, dirty);
    copy.flags = flags;
    copy.area = area;
    copy.volume = volume;
    copy.centerOfGravity = centerOfGravity;
    copy.inertiaTensor = inertiaTensor;
    copy.faceAreas = faceAreas;
    copy.edgeLengths = edgeLengths;
    copy.edgeMidpoints = edgeMidpoints;
    copy.orientedBox = orientedBox;
    return copy;
  }

  /**
   * Returns whether this table matches the given table; currently always true.
   *
   * @param entity MeshMeasurements to match
   * @param matchIndex boolean indicating whether indices must match
   * @return boolean; whether this object matches the given object
   */
  boolean matches(MeshMeasurements entity,
          boolean matchIndex) {
    return true;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof MeshMeasurements) {
      // Equality follows the attached entity; this side's entity must not be null.
      return getEntity().equals(((MeshMeasurements) obj).getEntity());
    }
    return false;
  }

  /*
   *  Private.
   */
  private final int faceCount() {
    return faceAreas == null ? 0 : faceAreas.length;
  }

  private final int edgeCount() {
    return edgeLengths == null ? 0 : edgeLengths.length;
  }

  /**
   * Returns the area of a specified mesh face.
   *
   * @param index int; specifies the face index
   * @throws IllegalStateException if this object has not been initialized yet from its source mesh
   * @return double containing the area
   */
  private double faceArea(int index) throws IllegalStateException {
    if (!getEntity().hasTopology()) {
      // Without topology, the area is half the length of the cross product of the two edges from
      // p[0]. For (0,0,0), (2,0,0), (0,2,0): 4 / 2 = 2.
      com.melsanor.geom3d.MeshSolid ms = (com.melsanor.geom3d.MeshSolid) getEntity();
      PAN_CtlPoint[] p = new PAN_CtlPoint[3];
      ms.getTrianglePoints(index, p, null);
      p[1].offset(p[0]);
      p[2].offset(p[0]);
      return p[1].cross(p[2]).norm() / 2.0;
    }
    if (isDirty()) {
      throw new IllegalStateException("Edge length is not yet available");
    }
    if (faceAreas == null) {
      return ((AbstractMesh) getEntity()).getTopology().getFaceArea(index);
    }
    try {
      // Face indices are 1-based; the pre-decrement maps them to the array slot.
      return faceAreas[--index];
    } catch (Exception ex) {
      Messages.error("Failed to get face area", ex);
    }
    return 0.0;
  }

  /**
   * Returns the length of a specified mesh edge.
   *
   * @param index int; specifies the edge index
   * @throws IllegalStateException if this object has not been initialized yet from its source mesh
   * @return double containing the edge length
   */
  private double edgeLength(int index) throws IllegalStateException {
    if (!getEntity().hasTopology()) {
      com.melsanor.geom3d.MeshSolid ms = (com.melsanor.geom3d.MeshSolid) getEntity();
      // Without topology, there are three edges per triangle, 1-based. Index 4 gives triangle 2
      // with vertex slots 1 and 0, index 5 gives slots 2 and 1, and index 6 gives slots 0 and 2.
      int tri = (index - 1) / 3 + 1;
      return (ms.getVertex(ms.getVertexIndex(tri, index % 3), null)).offset(ms.getVertex(ms.getVertexIndex(tri,
              (index - 1) % 3), null)).norm();
    }
    int curve = ((AbstractMesh) getEntity()).getTopology().getCurveType(index);
    if (isDirty()) {
      throw new IllegalStateException("Edge length is not yet available");
    }
    // Curve types 0 and 2, or a missing cache, are answered by the topology.
    if (edgeLengths == null || curve == 2 || curve == 0) {
      return ((AbstractMesh) getEntity()).getTopology().getEdgeLength(index);
    }
    try {
      return edgeLengths[--index];
    } catch (Exception ex) {
      Messages.error("Failed to get edge length", ex);
    }
    return 0.0;
  }
}
