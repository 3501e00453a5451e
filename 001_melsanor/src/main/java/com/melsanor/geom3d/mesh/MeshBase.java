/*
 * Abstract mesh that stores vertex coordinates in one flat float array, loads itself from a binary
 * stream, and answers point, edge and ray-hit queries on top of that array. readFrom drives
 * loading in a fixed order: readHeader resets the mesh and reads the signature, the format reader,
 * the kind and the bounding box; the subclass readBody fills the vertices; readTopology reads
 * attributes and an optional MeshTopology; the format reader then reads the rest. Vertex ids are
 * 1-based, and negative ids are resolved through the topology only while the dirty flag is set.
 * faceCount sets the limit for every coordinate allocation, so it has to be set before coordinates
 * are allocated or grown. The scratch points are shared working storage for most geometric
 * methods.
 */
package com.melsanor.geom3d.mesh;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.geom3d.GeomEntity;
import com.melsanor.geom3d.MeshPointSource;
import com.melsanor.geom3d.RayHit;
import com.melsanor.geom3d.Evaluator;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.jvue3d.VueArcInfo;
import com.melsanor.util.Enumerator;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

import java.io.IOException;
import java.util.BitSet;
import java.util.List;

abstract class MeshBase implements GeomEntity, MeshPointSource {
  /**
   * Eight-byte value that readHeader compares with the first bytes of the stream; any mismatch
   * aborts the read with "Wrong mesh format".
   */
  private static final byte[] SIGNATURE = {67, 83, 73, 95, 77, 69, 83, 72};

  public static final boolean DEBUG = false;

  /**
   * Entity kind codes used by getOffset, enumerateRange, checkEntity and the valence and
   * enumeration calls; ENTITY_NONE is the default type.
   */
  protected static final int ENTITY_NONE = 0;
  protected static final int ENTITY_VERTEX = 9;
  protected static final int ENTITY_EDGE = 8;
  protected static final int ENTITY_POLYGON = 7;
  protected static final int ENTITY_NORMAL = 10;

  public static final int DEFAULT_TYPE = ENTITY_NONE;

  /**
   * Reusable working points, all created in the constructor. getEdgeLength, fetchNormal,
   * fetchCentroid, collectIntersections and addIntersection overwrite fixed slots, so a value left
   * in a slot is valid only until the next call that uses it.
   */
  protected PAN_CtlPoint scratch[] = new PAN_CtlPoint[8];

  private int flags = 0;

  /**
   * Number of vertices loaded; valid ids run from 1 to count, and setVertexCount keeps it within
   * the coordinate capacity.
   */
  private int count = 0;
  /**
   * Upper limit checked by allocateCoordinates and ensureCoordinateCapacity; isEmpty also reads
   * this value, not the vertex count.
   */
  private int faceCount = 0;
  /**
   * Vertex k occupies indices 3(k-1) to 3(k-1)+2 as x, y, z; for example vertex 2 is at indices 3,
   * 4 and 5.
   */
  private float coordinates[] = null;
  private PAN_CtlRange bounds = null;

  /**
   * Set from the stream in readTopology or through setHasTopology; while true, getGeometry returns
   * the topology and negative vertex ids are resolved there.
   */
  private boolean dirty = false;
  private MeshTopology topology = null;
  private MeshMeasure measurement = null;
  private AttributeTable attributes = null;
  private MeshReader format = null;

  /**
   * Feature value read as an int from the header.
   */
  private int kind = 0;

  private long timestamp;

  /**
   * The measurement object is created here and reset does not remove it, so getTopology stays
   * non-null unless setMeasurement(null) is called.
   */
  public MeshBase(int flags) {
    this.flags = flags;

    measurement = new MeshMeasure(this);
    // Fills every scratch slot so later code can call setPoint on a slot without a null check.
    for (int i = 0; i < scratch.length; i++) {
      scratch[i] = new PAN_CtlPoint();
    }
    updateTimestamp();
  }

  public synchronized void clear() {
    // Clears measured data first; reset then drops the topology, format and coordinates.
    if (measurement != null) {
      measurement.clear();
    }
    reset();
  }

  public int getFlags() {
    return flags;
  }

  public synchronized int getCount() {
    return count;
  }

  public synchronized Enumerator getVertices() {
    // Ids 1 to count, matching the 1-based indexing used by getPoint.
    return Util.succession(1, getCount());
  }

  public synchronized Enumerator getVerticesOf(int parent) {
    return new LoopVertexEnumerator(this, parent);
  }

  private PAN_CtlPoint getTopologyVertex(int id, PAN_CtlPoint point) {
    // Returns null when the mesh is not dirty, so getPoint gives null for a negative id on a mesh
    // without topology.
    return isDirty() ? getTopology2().getEdgeCurvePoint(id, point) : null;
  }

  /**
   * Fills the caller's point when one is given and otherwise allocates a new one. An id of 0
   * becomes index -1 and reads coordinates[-3], which throws ArrayIndexOutOfBoundsException.
   */
  public final PAN_CtlPoint getPoint(int id, PAN_CtlPoint point) {
    if (id < 0) {
      return getTopologyVertex(id, point);
    }
    id--; // index the array from 0
    if (point == null) {
      point = new PAN_CtlPoint(coordinates[3 * id], coordinates[3 * id + 1], coordinates[3 * id + 2]);
    } else {
      point.setPoint(coordinates[3 * id], coordinates[3 * id + 1], coordinates[3 * id + 2]);
    }
    return point;
  }

  public synchronized MeshPointSource getGeometry() {
    // While dirty, queries go to the topology, which can hold points with negative ids; otherwise
    // this mesh answers them directly.
    return isDirty() ? getTopology2() : this;
  }

  public synchronized Evaluator getTopology() {
    // Returns the MeshMeasure object, not the MeshTopology that getTopology2 returns.
    return getMeasurement();
  }

  public Object getAttribute(int key) {
    AttributeTable attribs = getAttributes();
    return attribs != null ? attribs.getAttributeValue(key) : null;
  }

  public synchronized boolean readFrom(ConvertedInputStream stream) {
    if (stream == null) {
      Messages.error("Null input stream on client ");
      return false;
    }
    // The timestamp is refreshed before reading starts, even when the read later fails.
    updateTimestamp();
    // With a ProgressiveMeshReader2 already installed by an earlier read, the header, body and
    // topology are skipped and the stream goes straight to that reader.
    if (!(getFormat() instanceof ProgressiveMeshReader2)) {
      try {
        // readHeader calls reset and installs the format reader that is used below, so these three
        // steps must run in this order.
        readHeader(stream);
        readBody(stream);
        readTopology(stream);
      } catch (MeshFormatException e) {
        Messages.error("Failed to read mesh header", e);
        return false;
      }
    }
    try {
      // The format reader's result becomes the result of the whole load; a MeshFormatException is
      // logged and turns into false.
      return getFormat().read(stream);
    } catch (MeshFormatException e) {
      Messages.error("Failed to read mesh", e);
    }
    return false;
  }

  public synchronized boolean isValid() {
    // True only while no vertices are loaded, as getLoadedCount measures them.
    return getLoadedCount() == 0;
  }

  public synchronized int getKind() {
    return kind;
  }

  public boolean isClosed() {
    return false;
  }

  public synchronized Enumerator enumerateNeighbors(int parentKind) {
    // Ids 1 to getValence(parentKind), supplied by the implementing class.
    return Util.succession(1, getValence(parentKind));
  }

  public synchronized int getOffset(int childKind, int parent) {
    // Returns 3 for polygons, 2 for edges and 0 for any other kind; parent is not used.
    return childKind == ENTITY_POLYGON ? 3 : (childKind == ENTITY_EDGE ? 2 : 0);
  }

  public synchronized int getStride(int childKind, int parent) {
    Messages.debugMsg("Error: VueGeometry entities don't have native IDs.");
    return 0;
  }

  public synchronized Enumerator enumerateRange(int kind, int id) {
    // Normals take the same route as edges; an edge enumerates its vertices; every other kind
    // gives null.
    return kind == ENTITY_NORMAL ? enumerateRange(ENTITY_EDGE, id)
        : (kind == ENTITY_EDGE ? new EdgeVertexEnumerator(this, id) : null);
  }

  public synchronized int getGroup(int parent) {
    return 2;
  }

  public synchronized PAN_CtlPoint fetchNormal(int parent, PAN_CtlPoint point) {
    // Reads the endpoint whose id is getEntityCount(parent, 0) into point and the one at
    // getEntityCount(parent, 1) into scratch[0], translates the first by the second and scales the
    // result by 0.5.
    return getPoint(getEntityCount(parent, 0), point).translate(getPoint(getEntityCount(parent, 1), scratch[0]))
        .scale(.5);
  }

  public synchronized PAN_CtlPoint fetchCentroid(int parent, PAN_CtlPoint point) {
    // Reads endpoint 1 into point, offsets it by endpoint 0 (held in scratch[0]) and normalizes
    // the result.
    return getPoint(getEntityCount(parent, 1), point).offset(getPoint(getEntityCount(parent, 0), scratch[0]))
        .normalize();
  }

  public synchronized PAN_CtlPoint fetchTangent(int parent, PAN_CtlPoint point) {
    // Tangent and binormal both return the same value as fetchCentroid.
    return fetchCentroid(parent, point);
  }

  public synchronized PAN_CtlPoint fetchBinormal(int parent, PAN_CtlPoint point) {
    return fetchCentroid(parent, point);
  }

  public synchronized VueArcInfo getArcInfo(int parent) {
    // Always logs an error and returns null for any id.
    Messages.error("Failed to get edge arc information: There is no elliptical of ID: " + parent);
    return null;
  }

  public synchronized boolean isDegenerate(int parent) {
    return false;
  }

  public synchronized boolean isBoundary(int parent) {
    return false;
  }

  /*
   * package-private
   */
  final int getFaceCount2() {
    return faceCount;
  }

  /*
   * package-private
   */
  final void setFaceCount(int count) {
    faceCount = count;
  }

  /*
   * package-private
   */
  final int getVertexCapacity() {
    // Capacity in whole vertices: an array of 12 floats holds 4, and an unallocated array holds 0.
    return getCoordinates() == null ? 0 : getCoordinates().length / 3;
  }

  /*
   * package-private
   */
  final void allocateCoordinates(int count) throws ArrayIndexOutOfBoundsException {
    // The count must lie between 0 and faceCount. The new array replaces the old one without
    // copying it, and the vertex count is left unchanged.
    if (count < 0 || count > getFaceCount2()) {
      throw new ArrayIndexOutOfBoundsException(count);
    }
    setCoordinates(new float[3 * count]);
  }

  public boolean isEmpty() {
    return getFaceCount2() == 0;
  }

  /*
   * package-private
   */
  final void ensureCoordinateCapacity(int count) {
    if (count < 0 || count > getFaceCount2()) {
      throw new ArrayIndexOutOfBoundsException(count);
    }
    // Only grows the array and keeps its contents; for example, going from 4 to 6 vertices
    // allocates 18 floats and copies the first 12.
    if (getCoordinates() == null || getCoordinates().length < 3 * count) {
      float temp[] = new float[3 * count];
      if (getCoordinates() != null && getCoordinates().length > 0) {
        System.arraycopy(getCoordinates(), 0, temp, 0, getCoordinates().length);
      }
      setCoordinates(temp);
    }
  }

  /*
   * package-private
   */
  int getLoadedCount() {
    // Overridable count of loaded vertices; addVertex and copyPrefixTo read it to find the next
    // free slot.
    return getCount();
  }

  /*
   * package-private
   */
  void assignVertexCount(int count) throws ArrayIndexOutOfBoundsException {
    // Overridable hook through which addVertex and compact store the new count.
    setVertexCount(count);
  }

  /*
   * package-private
   */
  final void setVertexCount(int count) throws ArrayIndexOutOfBoundsException {
    // The count must not exceed the capacity of the current array; each accepted change also
    // refreshes the timestamp.
    if (count < 0 || count > getVertexCapacity()) {
      throw new ArrayIndexOutOfBoundsException(count);
    }
    this.count = count;
    updateTimestamp(); 
  }

  public final PAN_CtlRange getBoundsOf(PAN_CtlRange range) {
    // Returns a copy of the stored bounds, never the stored object, and null only when no bounds
    // are set; after reset the bounds are PAN_CtlRange.HUNDRED.
    if (bounds == null) {
      return null;
    }
    if (range == null) {
      range = new PAN_CtlRange(bounds);
    } else {
      range.setRange(bounds);
    }
    return range;
  }

  /*
   * package-private
   */
  final void setBounds(PAN_CtlRange bounds) {
    this.bounds = bounds;
  }

  /*
   * package-private
   */
  MeshTopology getTopology2() {
    return topology;
  }

  /*
   * package-private
   */
  boolean setTopology(MeshTopology topology) {
    // A null topology is accepted and detaches the current one; a topology whose geometry is
    // another mesh is rejected.
    if (topology != null && topology.getGeometry() != this) {
      Messages.debugMsg("Unable to set topology object: inconsistent operation...");
      return false;
    }
    this.topology = topology;
    return true;
  }

  public final boolean isDirty() {
    return dirty;
  }

  /*
   * package-private
   */
  final void setHasTopology(boolean flag) {
    // Sets the dirty flag, which switches getGeometry and negative-id lookups over to the
    // topology.
    dirty = flag;
  }

  /*
   * package-private
   */
  MeshMeasure getMeasurement() {
    return measurement;
  }

  /*
   * package-private
   */
  boolean setMeasurement(MeshMeasure measurement) {
    // Same ownership rule as setTopology: a measurement owned by another mesh is refused, and null
    // is allowed.
    if (measurement != null && measurement.getOwner() != this) {
      Messages.debugMsg("Unable to set mesh measurement object: inconsistent operation...");
      return false;
    }
    this.measurement = measurement;
    return true;
  }

  /*
   * package-private
   */
  AttributeTable getAttributes() {
    return attributes;
  }

  /*
   * package-private
   */
  boolean setAttributes(AttributeTable attributes) {
    this.attributes = attributes;
    return true;
  }

  /*
   * package-private
   */
  final int addVertex(float point[]) {
    // Writes into the slot after the last loaded vertex and then raises the count; for example,
    // with 2 vertices loaded it fills coordinates[6..8] and returns id 3.
    int index = getLoadedCount();
    int dim = 3;
    if (point == null || point.length != 3) {
      throw new IllegalArgumentException("Invalid vertex coordinates");
    }
    float coordinates[] = getCoordinates();
    if (coordinates == null) {
      // Reports the id the new vertex would have received when no array is allocated.
      throw new ArrayIndexOutOfBoundsException(index + 1);
    }
    for (int i = 0; i < dim; i++) {
      coordinates[dim * index + i] = point[i];
    }
    // The array write above fails first when the array is too short; the count is raised only
    // after a successful write.
    assignVertexCount(++index);
    return index;
  }

  /*
   * package-private
   */
  final int addVertex(PAN_CtlPoint point) {
    int index = getLoadedCount();
    int dim = 3;
    if (point == null) {
      throw new IllegalArgumentException("Invalid vertex");
    }
    float coordinates[] = getCoordinates();
    if (coordinates == null) {
      throw new ArrayIndexOutOfBoundsException(index + 1);
    }
    for (int i = 0; i < dim; i++) {
      // Each coordinate is narrowed to float, so double precision is lost.
      coordinates[dim * index + i] = (float) point.coord(i);
    }
    assignVertexCount(++index);
    return index;
  }

  /*
   * package-private
   */
  final float[] getCoordinates() {
    return coordinates;
  }

  /*
   * package-private
   */
  final void setCoordinates(float[] coordinates) {
    this.coordinates = coordinates;
  }

  double getFaceArea(int id) {
    // Always logs an error and returns 0 for any id.
    Messages.error("Failed to get face area");
    return 0;
  }

  double getEdgeLength(int id) {
    // Distance between the edge's two endpoints, read into scratch[1] and scratch[0].
    return getPoint(getEntityCount(id, 1), scratch[1])
        .offset(getPoint(getEntityCount(id, 0), scratch[0])).norm();
  }

  /**
   * Collects the hits of the ray (org, src) with flagged vertices and with edges
   * within thresh into list.
   *
   * @return always true
   */
  boolean collectIntersections(PAN_CtlPoint org, PAN_CtlPoint src, double thresh,
      List list, boolean degenerate) {
    // Indexed by vertex id minus 1, so a vertex shared by several edges is tested once, except in
    // degenerate mode, where every occurrence is tested.
    BitSet checked = new BitSet(getGeometry().getValence(ENTITY_VERTEX));
    Enumerator e = getGeometry().enumerateNeighbors(ENTITY_EDGE);
    while (e.hasNext()) {
      int id = e.next();
      // In degenerate mode only edges that the geometry reports as degenerate are scanned.
      if (degenerate && !getGeometry().isDegenerate(id)) {
        continue;
      }
      // Becomes true after the first segment of the edge; the parallel test and the before-start
      // snap below are skipped for that first segment.
      boolean fst = false;
      Enumerator ev = getVerticesOf(id);
      if (!ev.hasNext()) {
        continue;
      }
      int first = ev.next();
      // Vertices are tested only when there is no topology or the topology flags them.
      if ((getTopology2() == null || getTopology2().isVertexFlagged(first - 1)) && (degenerate || !checked.get(first - 1))) {
        addIntersection(org, src, thresh, first, list);
        if (!degenerate) {
          checked.set(first - 1);
        }
      }
      // prev occupies scratch[5] and is overwritten in place at the end of each segment.
      PAN_CtlPoint prev = ev == null ? null : getPoint(first, scratch[5]);
      while (ev.hasNext()) {
        int vert = ev.next();
        if ((getTopology2() == null || getTopology2().isVertexFlagged(vert - 1)) && (degenerate || !checked.get(vert - 1))) {
          addIntersection(org, src, thresh, vert, list);
          if (!degenerate) {
            checked.set(vert - 1);
          }
        }
        PAN_CtlPoint point = getPoint(vert, scratch[4]);
        scratch[3].setPoint(point);
        PAN_CtlPoint vector = scratch[3].offset(prev);
        double norm = vector.norm();
        // The edge direction is scaled by 1/norm and crossed with the ray direction into
        // scratch[2]; a zero cross product means the edge and the ray are parallel.
        PAN_CtlPoint normal = vector.scale(1 / norm).cross(src, scratch[2]);
        if (normal.norm() < 1e-09) {
          // Current edge is parallel to the ray
          if (fst) {
            scratch[0].setPoint(prev); // p0
            scratch[1].setPoint(src); // s
            // Dot product of (prev offset from org) with src, used as the ray parameter of the
            // point on the ray nearest prev.
            double offset = scratch[0].offset(org).dot(scratch[1]);
            if (scratch[0].offset(scratch[1].scale(offset)).norm() < thresh) {
              list.add(new RayHit(offset, scratch[1].translate(org), 0, id,
                  ENTITY_EDGE, prev));
            }
          }
          // Else, skip the first edge
        } else {
          scratch[0].setPoint(prev); // p0
          // normal is perpendicular to the plane of the edge and the ray
          PAN_CtlPoint n = vector.cross(normal, scratch[1]);
          // Ray parameter at which org + offset*src meets the plane through p0 with normal n, that
          // is, the plane containing the edge and its perpendicular.
          double offset = scratch[0].offset(org).dot(n) / src.dot(n);
          scratch[0].setPoint(src);
          PAN_CtlPoint hit = scratch[0].scale(offset).translate(org);
          scratch[1].setPoint(hit); // interception
          // Accepts the candidate only if the hit lies within thresh of the edge's line, measured
          // along normal.
          if (normal.scale(scratch[1].offset(prev).dot(normal) / normal.dot(normal)).norm() < thresh) {
            // Candidate to add
            PAN_CtlPoint add = scratch[1].offset(normal);
            // Compared with norm, the edge length taken before the direction was scaled, to tell
            // whether the candidate lies past either end.
            double eval = add.dot(vector);
            if (eval > norm) {
              // beyond the end of the edge
              add = null;
            } else if (eval < 0) {
              // before the start of the edge
              if (fst && eval > -thresh && normal.translate(add).norm() < thresh) {
                // Just before the start, on segments after the first, the hit snaps to the shared
                // vertex prev if it lies within thresh.
                add = prev;
              } else {
                add = null;
              }
            } else {
              // Converts the offset from the segment start back into a point on the edge.
              add.translate(prev);
            }
            if (add != null) {
              list.add(new RayHit(offset, hit, 0, id, ENTITY_EDGE, add));
            }
          }
        }
        // Copies the point into prev because point sits in scratch[4], which the next segment
        // overwrites.
        prev.setPoint(point);
        fst = true;
      }
    }
    return true;
  }

  /*
   * package-private
   */
  boolean addIntersection(PAN_CtlPoint org, PAN_CtlPoint src, double thresh, int id,
      List list) {
    // Tests one vertex against the ray: the hit is recorded as ENTITY_VERTEX when the vertex lies
    // within thresh of its projection onto the ray; the result is always true.
    PAN_CtlPoint point = getPoint(id, scratch[2]);
    scratch[0].setPoint(point); // p0
    scratch[1].setPoint(src); // s
    double offset = scratch[0].offset(org).dot(scratch[1]);
    if (scratch[0].offset(scratch[1].scale(offset)).norm() < thresh) {
      list.add(new RayHit(offset, scratch[1].translate(org), 0, id, ENTITY_VERTEX,
          point));
    }
    return true;
  }

  /*
   * package-private
   */
  synchronized void indexOfVertex(JVueMesh other) {
    // Shares the other mesh's array reference instead of copying it, so later writes through
    // either mesh are seen by both; setVertexCount then checks the count against that array's
    // capacity.
    this.setCoordinates(other.getCoordinates());
    this.setVertexCount(other.getCount());
    if (other.getTopology2() != null) {
      other.getTopology2().attachTo(this);
    }
    // getTopology returns the measurement, so this check guards the measurement attach.
    if (other.getTopology() != null) {
      other.getMeasurement().attach(this);
    }
  }

  protected MeshReader getFormat() {
    return format;
  }

  protected abstract MeshReader readFormat(ConvertedInputStream stream)
      throws MeshFormatException;

  protected abstract void readBody(ConvertedInputStream stream)
      throws MeshFormatException;

  protected synchronized void reset() {
    // The topology and format reader are cleared before the references to them are dropped; the
    // measurement is kept.
    if (topology != null) {
      topology.clear();
    }
    if (format != null && format != this) {
      format.clear();
    }
    dirty = false;
    // Setting the count to 0 passes the capacity check for any array, and it is done before the
    // array is removed.
    setVertexCount(0);
    setFaceCount(0);
    setCoordinates((float[]) null);
    setBounds(PAN_CtlRange.HUNDRED);
    topology = null;
    setFormat(null);
  }

  public boolean updateEntity(int parentID, int childID) {
    // Grows storage to childID vertices, which fails once childID exceeds faceCount, then lets the
    // topology grow its face ids.
    ensureCoordinateCapacity(childID);
    if (getTopology2() != null) {
      getTopology2().ensureFaceIds(parentID, childID);
    }
    return true;
  }

  protected void compact() {
    int size = getCount();
    // Trims the array to exactly 3*count floats; for example, 10 vertices in a 60-float array
    // become 30 floats.
    if (coordinates != null && 3 * size < coordinates.length) {
      float tmp[] = new float[3 * size];
      System.arraycopy(coordinates, 0, tmp, 0, 3 * size);
      coordinates = tmp;
      assignVertexCount(size);
    }
    if (getTopology2() != null) {
      MeshTopology topo = getTopology2();
      topo.trimFaceIds();
    }
    if (getTopology() != null) {
      MeshMeasure measure = getMeasurement();
      // Locks the measurement once storage has been trimmed.
      measure.lock();
    }
  }

  protected synchronized boolean copyPrefixTo(MeshBase image, int size)
      throws OutOfMemoryError {
    // faceCount is copied before allocateCoordinates, because that call rejects a size above the
    // image's faceCount.
    image.dirty = dirty;
    image.bounds = bounds;
    image.faceCount = faceCount;
    image.allocateCoordinates(size);
    // The image's capacity keeps the requested size, but only vertices that are actually loaded
    // are copied.
    if (size > getLoadedCount()) {
      size = getLoadedCount();
    }
    int counter = 0;
    PAN_CtlPoint point = new PAN_CtlPoint();
    // The post-increment passes ids 1 to size to getPoint; for example, size 3 copies vertices 1,
    // 2 and 3.
    while (counter++ < size) {
      image.addVertex(getPoint(counter, point));
    }
    if (getTopology2() != null) {
      // The topology copy is bound to the image, so setTopology's ownership check passes unless
      // copy returns a topology owned by another mesh.
      if (!image.setTopology(getTopology2().copy(image))) {
        return false;
      }
    }
    if (getTopology() != null) {
      if (!image.setMeasurement(getMeasurement().copy(image))) {
        return false;
      }
    }
    // The image shares this mesh's format reader object.
    image.setFormat(getFormat());
    return true;
  }

  protected final boolean checkEntity(int parent, int count, int kind, String op) {
    // Maps the kind to a display name for messages; an unknown kind fails before any id is
    // checked.
    String name = kind == ENTITY_VERTEX ? "Vertex" : (kind == ENTITY_EDGE ? "Edge"
        : (kind == ENTITY_POLYGON ? "Polygon" : (kind == ENTITY_NORMAL ? "Normal" : null)));
    if (name == null) {
      Messages.error("Failed to get entity " + op + ": Bad entity type");
      return false;
    }
    // Negative vertex ids are valid only while dirty, and the topology then decides.
    if (kind == ENTITY_VERTEX && parent < 0) {
      if (!isDirty()) {
        Messages.error("Failed to get " + name + op + ": " + name + " ID not valid");
        return false;
      }
      return getTopology2().validateEntity(parent, kind, op, false);
    }
    // Every other id must lie between 1 and getValence(kind).
    if (parent < 1 || parent > getValence(kind)) {
      Messages.error("Failed to get " + name + op + ": " + name + " ID not valid");
      return false;
    }
    return true;
  }

  protected final boolean checkEntityId(int parent, int kind, String op) {
    return checkEntity(parent, getValence(kind), kind, op);
  }

  public abstract int getEntityCount(int parent, int offset);

  private final void setFormat(MeshReader format) {
    this.format = format;
  }

  private void readHeader(ConvertedInputStream stream) throws MeshFormatException {
    // Every full read starts from an empty mesh, so a failed read leaves it reset.
    reset();
    int size = 8;
    byte signature[] = new byte[size];
    try {
      stream.readFully(signature);
    } catch (IOException e) {
      throw new MeshFormatException("Failed to read signature for CSI 3D Mesh format");
    }
    if (!Util.equals(signature, SIGNATURE)) {
      throw new MeshFormatException("Wrong mesh format");
    }
    // The subclass reads its own format bytes here, between the signature and the kind.
    setFormat(readFormat(stream));
    try {
      kind = stream.readInt();
    } catch (IOException e) {
      throw new MeshFormatException("Failed to read mesh features support info");
    }
    try {
      // Six floats in x, y, z order give the two corners of the bounding box.
      PAN_CtlPoint corner1 = new PAN_CtlPoint(), corner2 = new PAN_CtlPoint();
      corner1.x = stream.readFloat();
      corner1.y = stream.readFloat();
      corner1.z = stream.readFloat();
      corner2.x = stream.readFloat();
      corner2.y = stream.readFloat();
      corner2.z = stream.readFloat();
      setBounds(new PAN_CtlRange(corner1, corner2));
    } catch (IOException e) {
      throw new MeshFormatException("Failed to read mesh bounding box");
    }
  }

  private void readTopology(ConvertedInputStream stream) throws MeshFormatException {
    try {
      readAttributes(stream);
    } catch (IOException e) {
      throw new MeshFormatException("Failed to read mesh attributes -- attribs");
    }
    try {
      // A positive byte sets dirty; a topology is created when dirty is set or the stored size is
      // above 0.
      dirty = stream.readByte() > 0;
      int size = stream.readInt();
      if (dirty || size > 0) {
        topology = new MeshTopology(this, size);
        if (getTopology2() != null) {
          if (!getTopology2().readFrom(stream)) {
            throw new MeshFormatException("Failed to restore topology");
          }
        }
      }
    } catch (IOException e) {
      // Rethrows a MeshFormatException unchanged and wraps any other IOException.
      throw e instanceof MeshFormatException ? (MeshFormatException) e
          : new MeshFormatException("Failed to restore mesh topology");
    }
  }

  private void readAttributes(ConvertedInputStream stream) throws IOException {
    // A count of 0 or below removes any existing attribute table.
    int count = stream.readInt();
    if (count > 0) {
      AttributeTable table = new AttributeTable(count);
      setAttributes(table);
      table.load(stream);
    } else {
      setAttributes(null);
    }
  }

  public long getTimestamp() {
    return timestamp;
  }

  protected void updateTimestamp() {
    // Wall-clock milliseconds, refreshed by the constructor, readFrom and setVertexCount.
    timestamp = System.currentTimeMillis();
  }
}
