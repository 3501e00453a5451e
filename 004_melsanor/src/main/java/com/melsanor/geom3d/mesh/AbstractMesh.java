package com.melsanor.geom3d.mesh;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.geom3d.Geometry;
import com.melsanor.geom3d.GeometrySource;
import com.melsanor.geom3d.GeometryView;
import com.melsanor.geom3d.IntersectionHit;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.jvue3d.VueArcInfo;
import com.melsanor.util.IndexSuccession;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

import java.io.IOException;
import java.util.BitSet;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * A Abstract Mesh class. It implements basic Mesh Facilities.
 */

abstract class AbstractMesh implements GeometryView, Geometry {
	/**
	 * Eight-byte magic that readHeader compares against the first bytes of the stream before
	 * anything else is parsed.
	 */
	private static final byte[]			SIGNATURE				= { 'C', 'S', 'I', '_', 'M', 'E', 'S', 'H' };

	public static final boolean			CHECKS_ENABLED			= false;

	// no entity type
	protected static final int			TYPE_NONE				= 0;
	protected static final int			TYPE_VERTEX				= 9;
	protected static final int			TYPE_EDGE				= 8;
	protected static final int			TYPE_POLYGON			= 7;
	protected static final int			TYPE_NORMAL				= 10;

	/**
	 * Shared scratch points reused by the geometry methods to avoid allocation; results returned
	 * from them may alias these objects, so callers must copy before the next call.
	 */
	protected PAN_CtlPoint[]			workPoints				= new PAN_CtlPoint[8];

	private int							meshId					= 0;

	/**
	 * Vertex IDs are 1-based: ID k lives at vertexData[3k-3 .. 3k-1], and only the first
	 * vertexCount IDs are valid.
	 */
	private int							vertexCount				= 0;
	/**
	 * Upper bound for allocation; allocateVertices and ensureVertexCapacity reject any request
	 * above it, so it must be set first.
	 */
	private int							vertexCapacity			= 0;
	private float[]						vertexData				= null;
	private PAN_CtlRange					bounds					= null;
	private boolean						hasTopology				= false;

	/**
	 * Mesh topology delegate object;
	 */
	private MeshTopology				topology				= null;

	private MeshMeasurements			measurements			= null;

	private AttributeTable				attributes				= null;
	private MeshRestorable				restorable				= null;

	private int							features				= 0;
	private long						timestamp;
	/**
	 * Sticky flag: once set it stays set and is copied into each attribute table read later.
	 */
	private boolean						attributesDirty			= false;

	// =========================================================
	// End of Data Members

	// =========================================================
	// Start of Methods

	/**
	 * Creates a new an empty Abstract Mesh object
	 * 
	 * @param meshId
	 *            Mesh ID.
	 */

	public AbstractMesh(int meshId) {
		super();
		this.meshId = meshId;
		// Measurements are created here so a fresh mesh always has one; dispose releases it, but
		// clearState does not recreate it.
		measurements = new MeshMeasurements(this);
		for (int i = 0; i < workPoints.length; i++) {
			workPoints[i] = new PAN_CtlPoint();
		}
		// The timestamp also changes on restore and on every vertex count change.
		touchTimestamp();
	}

	/**
	 * Disposes the current mesh object.
	 */

	public synchronized void dispose() {
		// Measurements are disposed before clearState so the topology and restorable go after it;
		// clearState leaves the measurements reference in place.
		if (measurements != null) {
			measurements.dispose();
		}
		clearState();
	}

	/**
	 * Gets mesh's ID.
	 * 
	 * @return ID.
	 */

	public int getId() {
		return meshId;
	}

	/**
	 * Gets the number of vertices in a mesh.
	 * 
	 * @return Number of vertices.
	 */

	public synchronized int getVertexCount() {
		return vertexCount;
	}

	/**
	 * Yields IDs 1..vertexCount, matching the 1-based layout of vertexData.
	 */
	public synchronized IndexSuccession iterateVertices() {
		return Util.succession(1, getVertexCount());
	}

	/**
	 * Iterates over the vertex IDs of the given item,
	 * skipping IDs beyond the current vertex count.
	 * 
	 * @param n
	 *            item ID
	 * @return vertex IDs of the item
	 */

	public synchronized IndexSuccession iterateVerticesOf(int n) {
		return new IndexSuccession() {
			private final int[]	cells	= hasTopology()
											? getTopology().getVertexIds(n)
											: new int[] { getVertexId(n, 0), getVertexId(n, 1) };

			private final int	count	= (cells == null) ? 0 : cells.length;

			// Advance to the first valid ID at construction so hasNext is correct before the first
			// next call.
			private int			pos		= skipFrom(0);

			public boolean hasNext() {
				return pos < count;
			}

			public int next() throws NoSuchElementException {
				if (!hasNext())
					throw new NoSuchElementException("Out of enumerator scoop");

				int i = pos++;
				// Skip ahead right away so hasNext never reports an ID that would be filtered out.
				pos = skipFrom(pos);
				return cells[i];
			}  // end next()

			private int skipFrom(int p) {
				while (p < count && cells[p] > getVertexCount()) {
					p++;
				}
				return p;
			}  // end skipFrom()
		};
	} // end of iterateVerticesOf()

	// =========================================================

	private PAN_CtlPoint pointFromTopology(int i, PAN_CtlPoint ctlPoint) {
		if (hasTopology()) {
			return getTopology().getPoint(i, ctlPoint);
		}    // end if
		return null;
	}

	/**
	 * Negative IDs are resolved through the topology and return null without one; positive IDs
	 * index vertexData directly with no range check. Example: n = 2 reads vertexData[3], [4], [5].
	 * A null ctlPoint makes a new point; otherwise the given one is filled and returned.
	 */
	public final PAN_CtlPoint getPoint(int n, PAN_CtlPoint ctlPoint) {
		final int d = 3;

		if (n < 0) {
			return pointFromTopology(n, ctlPoint);
		}    // end if

		n *= d;
		n -= d;

		if (ctlPoint == null) {
			ctlPoint = new PAN_CtlPoint(vertexData[n],
					vertexData[++n], vertexData[++n]);
		} else {
			ctlPoint.setPoint(vertexData[n],
					vertexData[++n], vertexData[++n]);
		}    // end if

		return ctlPoint;
	}  // end of getPoint()

	/**
	 * Gets the geometry element that uses geometry elements
	 * of this geometry
	 * If this geometry has a topology, the topology is returned.
	 * If this geometry does not have topology, then this geometry
	 * is returned.
	 * 
	 * @return Geometry element.
	 */

	public synchronized GeometryView getGeometry() {
		// Callers iterating items must go through this view so topology items are used when
		// present.
		return hasTopology() ? getTopology() : this;
	}  // end of getGeometry()

	/**
	 * Gets the measurements of this geometry.
	 * 
	 * @return Geometry measurements.
	 */

	public synchronized GeometrySource getMeasurements() {
		return getMeshMeasurements();
	}  // end of getMeasurements()

	public Object getAttributeValue(Object object, int n) {
		AttributeTable attribTable = getAttributes();
		return attribTable != null
			? attribTable.getValue(object, n)
			: null;
	}  // end of getAttributeValue()

	public Object getAttributeValue(int n) {
		AttributeTable attribTable = getAttributes();
		return attribTable != null
			? attribTable.getValue(n)
			: null;
	}  // end of getAttributeValue()

	/**
	 * Reads this mesh object.
	 * 
	 * @param ris
	 *            Input stream
	 * @return <TT>true</TT> if successful
	 */

	public synchronized boolean restore(ConvertedInputStream ris) {
		if (ris == null) {
			Messages.error("Null input stream on client ");
			return false;
		}
		touchTimestamp();
		if (!(getRestorable() instanceof RestorableMeshReader)) {
			try {
				readHeader(ris);
				readExtraHeader(ris);
				readTail(ris);
			} catch (MeshFormatException ex) {
				Messages.error("Failed to read mesh header", ex);
				return false;
			}
		}
		try {
			return getRestorable().read(ris);
		} catch (MeshFormatException ex) {
			Messages.error("Failed to read mesh", ex);
			return false;
		}
	}  // end of restore()

	/**
	 * Geometry check.
	 * 
	 * @return true, if this geometry has no vertices.
	 */

	public synchronized boolean isDegenerate() {
		return countVertices() == 0;
	}  // end of isDegenerate()

	/**
	 * Gets the mesh type support info
	 * 
	 * @return features mesh feature support info
	 */

	public synchronized int getFeaturesSupport() {
		return features;
	}  // end of getFeaturesSupport()

	/**
	 * Gets the type of mesh (linear (edges/faces) or curved (trimmed
	 * surfaces))
	 * 
	 * @return <TT>true</TT> if mesh is curved
	 */

	public boolean isCurved() {
		return false;
	}  // end of isCurved()

	// ================================================================
	// Items Facilities

	/**
	 * Gets an enumerator of entity IDs of a given type.
	 */

	public synchronized IndexSuccession iterateItemsOfType(int n) {
		return Util.succession(1, getItemCount(n));
	}  // end of iterateItemsOfType()

	/**
	 * Gets number of vertices per entity of a given type.
	 * 
	 * @param nEntityType
	 *            item type
	 * @param nEntityID
	 *            item ID
	 * @return number of vertices
	 */

	public synchronized int getVerticesCountPerItem(int nEntityType, int nEntityID) {
		// Polygons are triangles here; any type other than polygon or edge reports zero vertices.
		if (nEntityType == TYPE_POLYGON) {
			return 3;
		} else if (nEntityType == TYPE_EDGE) {
			return 2;
		} else {
			return 0;
		}
	}  // end of getVerticesCountPerItem()

	/**
	 * Native entity IDs are not available for this geometry.
	 * 
	 * @return always 0
	 */

	public synchronized int getEntityId(int n, int n1) {
		Messages.debugMsg("Error: VueGeometry entities don't have native IDs.");
		return 0;
	}  // end of getEntityId()

	/**
	 * Vertex topology query.
	 * Iterates over the vertices of this item.
	 */

	public synchronized IndexSuccession iterateItem(final int type, final int index) {
		if (type == TYPE_NORMAL) {
			return iterateItem(TYPE_EDGE, index);
		} else if (type == TYPE_EDGE) {
			return new IndexSuccession() {
				private int	next	= 0;

				public boolean hasNext() {
					return next < 2;
				}

				public int next() throws NoSuchElementException {
					if (!hasNext())
						throw new NoSuchElementException("Out of enumerator scoop");

					// next is incremented after the call, so indices 0 and 1 are requested in
					// order.
					return getVertexId(index, next++);
				}  // end next()

			};    // end of Iterator

		} else {
			return null;
		}
	}  // end of iterateItem()

	// =========================================================
	// faces topology & geometry resolution

	/**
	 * Gets number of facets per face.
	 * Always returns 2 here.
	 * 
	 * @param nFaceID
	 *            face ID
	 * @return Number of facets.
	 */

	public synchronized int getAreaFacetsCount(int nFaceID) {
		return 2;
	}  // end of getAreaFacetsCount()

	// =========================================================
	// topology & geometry resolution

	/**
	 * Gets midpoint of an edge item.
	 * 
	 * @param nEntityID
	 *            Entity (edge) ID.
	 * @param ctlPoint
	 *            The output control point.
	 * @return Midpoint for the entity.
	 */

	public synchronized PAN_CtlPoint getMidPoint(int nEntityID, PAN_CtlPoint ctlPoint) {
		// The second endpoint goes into workPoints[0], so the result lands in ctlPoint, or in a
		// new point when ctlPoint is null. Passing workPoints[0] as ctlPoint would corrupt the
		// sum.
		return getPoint(getVertexId(nEntityID, 0), ctlPoint)
				.translate(getPoint(getVertexId(nEntityID, 1),
					workPoints[0]))
				.scale(0.5);
	}  // end of getMidPoint()

	/**
	 * Gets the normalized direction of the given edge.
	 * 
	 * @param nEntityID
	 *            Entity (edge) ID.
	 * @param ctlPoint
	 *            the output control point.
	 * @return Normal for the entity.
	 */

	public synchronized PAN_CtlPoint getNormal(int nEntityID,
			PAN_CtlPoint ctlPoint) {
		// Direction runs from vertex 0 to vertex 1, (p1 - p0) normalized; the same workPoints[0]
		// aliasing rule applies.
		return getPoint(getVertexId(nEntityID, 1), ctlPoint)
				.offset(getPoint(getVertexId(nEntityID, 0),
					workPoints[0]))
				.normalize();
	}  // end of getNormal()

	// =========================================================
	// Normals

	/**
	 * Gets normal at a vertex of an entity.
	 * 
	 * @param nEntityID
	 *            entity ID
	 * @param ctlPoint
	 *            the output control point
	 * @return normal at the vertex
	 */

	public synchronized PAN_CtlPoint getVertexNormal(int nEntityID,
			PAN_CtlPoint ctlPoint) {
		return getNormal(nEntityID, ctlPoint);
	}  // end of getVertexNormal()

	/**
	 * Gets a composite normal for an item. The result is a normalized vector.
	 * 
	 * @param nEntityID
	 *            Entity ID.
	 * @param ctlPoint
	 *            the output control point
	 * @return A composite normal for the entity.
	 */

	public synchronized PAN_CtlPoint getCompositeNormal(int nEntityID, PAN_CtlPoint ctlPoint) {
		return getNormal(nEntityID, ctlPoint);
	}  // end of getCompositeNormal()

	/**
	 * Gets the elliptical arc that corresponds to the given item ID.
	 * 
	 * @param nEdgeID
	 *            Edge ID.
	 * @return Elliptical arc info
	 */

	public synchronized VueArcInfo getEdgeArc(int nEdgeID) {
		Messages.error("Failed to get edge arc information: There is no elliptical of ID: " + nEdgeID);
		return null;
	}  // end of getEdgeArc()

	/**
	 * Checks whether the given entity is a straight edge.
	 * 
	 * @param nEdgeID
	 *            Entity ID.
	 * @return <TT>true</TT> if this is a straight line.
	 */

	public synchronized boolean isStraightCurve(int nEdgeID) {
		return false;
	}  // end of isStraightCurve()

	/**
	 * Checks whether the given entity is a planar edge.
	 * 
	 * @param nEdgeID
	 *            Entity ID.
	 * @return <TT>true</TT> if this is a planar edge.
	 */

	public synchronized boolean isPlanarCurve(int nEdgeID) {
		return false;
	}  // end of isPlanarCurve()

	// private services

	final int getVertexCapacity() {
		return vertexCapacity;
	}    // end of getVertexCapacity()

	final void setVertexCapacity(int n) { vertexCapacity = n; }

	final int getVertexArrayCount() {
		return getVertexData() == null
			? 0
			: getVertexData().length / 3;
	}

	/**
	 * Replaces the buffer with a zeroed one of 3n floats without copying; existing coordinates are
	 * lost. n must lie within 0..capacity.
	 */
	final void allocateVertices(int n)
		throws ArrayIndexOutOfBoundsException {
		if (n < 0 || n > getVertexCapacity())
			throw new ArrayIndexOutOfBoundsException(n);

		// allocate coordinates for n vertices
		setVertexData(new float[3 * n]);
	}

	/**
	 * Checks whether this geometry is allocated.
	 * 
	 * @return <TT>true</TT> if not allocated.
	 *         <TT>false</TT> otherwise
	 */

	public boolean isUnallocated() {
		return getVertexCapacity() == 0;
	}

	/**
	 * Resizes the internal mesh buffers
	 * to at least the given number of vertices.
	 *
	 * @param n
	 *            Number of vertices.
	 * @exception ArrayIndexOutOfBoundsException
	 *                if n can't be accommodated
	 */

	final void ensureVertexCapacity(int n) {
		if (n < 0 || n > getVertexCapacity())
			throw new ArrayIndexOutOfBoundsException(n);

		if (getVertexData() == null || getVertexData().length < 3 * n) {
			float[] buffer = new float[3 * n];
			if (getVertexData() != null && getVertexData().length > 0) {
				System.arraycopy(getVertexData(), 0, buffer, 0, getVertexData().length);
			}    // end if
			setVertexData(buffer);
		}    // end if
	}    // end of ensureVertexCapacity()

	//
	// services to delegates
	//

	int countVertices() {
		return getVertexCount();
	}    // end of countVertices()

	void setVertexCount(int n) throws ArrayIndexOutOfBoundsException {
		applyVertexCount(n);
	}    // end of setVertexCount()

	/**
	 * Sets the vertex count without resizing the array.
	 * The count must not be greater than the actual array size of
	 * coordinates, as specified in getVertexArrayCount().
	 * 
	 * @param n
	 *            counter for vertices without an array resize operation
	 * @exception ArrayIndexOutOfBoundsException
	 *                if the count is beyond the coordinate array
	 */

	final void applyVertexCount(int n) throws ArrayIndexOutOfBoundsException {
		if (n < 0 || n > getVertexArrayCount())
			throw new ArrayIndexOutOfBoundsException(n);

		this.vertexCount = n;    // remember the count value
		touchTimestamp();
	}

	public final PAN_CtlRange getBounds(PAN_CtlRange ctlRange) {
		if (bounds == null)
			return null;
		else if (ctlRange == null) {
			ctlRange = new PAN_CtlRange(bounds);    // clone bounding box
		} else {
			ctlRange.setRange(bounds);
		}
		return ctlRange;
	}    // end of getBounds()

	final void setBounds(PAN_CtlRange ctlRange) { bounds = ctlRange; }

	MeshTopology getTopology() { return topology; }

	/**
	 * Refuses a topology owned by another mesh; null is accepted and detaches the current one.
	 */
	boolean setTopology(MeshTopology t) {
		if (t != null && t.getOwner() != this) {
			Messages.debugMsg("Unable to set topology object: inconsistent operation...");
			return false;
		}    // end if
		topology = t;
		return true;
	}    // end of setTopology()

	public final boolean hasTopology() { return hasTopology; }

	final void setHasTopology(boolean flag) { hasTopology = flag; }

	MeshMeasurements getMeshMeasurements() { return measurements; }

	boolean setMeasurements(MeshMeasurements m) {
		if (m != null && m.getOwner() != this) {
			Messages.debugMsg("Unable to set mesh measurement object: inconsistent operation...");
			return false;
		}    // end if
		measurements = m;
		return true;
	}    // end of setMeasurements()

	AttributeTable getAttributes() {
		return attributes;
	}    // end of getAttributes()

	boolean setAttributes(AttributeTable attribs) {
		attributes = attribs;
		return true;
	}    // end of setAttributes()

	/**
	 * Writes at slot vertexCount and returns the new 1-based ID. There must be room: a full buffer
	 * throws ArrayIndexOutOfBoundsException, either from the array write or from setVertexCount.
	 */
	final int appendVertex(float[] coords) {
		int n = countVertices();

		if (coords == null || coords.length != 3)
			throw new IllegalArgumentException("Invalid vertex coordinates");

		final float[] v = getVertexData();

		if (v == null)
			throw new ArrayIndexOutOfBoundsException(n + 1);

		int n2 = 3 * n;
		for (int i = 0; i < 3; i += 1) {
			v[n2 + i] = coords[i];
		} // end of for ()

		setVertexCount(++n);

		return n;
	}    // end of appendVertex()

	final int appendVertex(PAN_CtlPoint ctlPoint) {
		int n = countVertices();

		if (ctlPoint == null) {
			throw new IllegalArgumentException("Invalid vertex");
		}    // end if

		final float[] v = getVertexData();

		if (v == null) {
			throw new ArrayIndexOutOfBoundsException(n + 1);
		}    // end if

		int n2 = 3 * n;

		for (int i = 0; i < 3; i += 1) {
			v[n2 + i] = (float) ctlPoint.coord(i);
		} // end for

		setVertexCount(++n);

		return n;
	}  // end of appendVertex()

	final float[] getVertexData() { return vertexData; }

	final void setVertexData(float[] v) { vertexData = v; }

	/**
	 * Calculates face area.
	 * Not supported here: logs an error and returns 0.
	 * 
	 * @param n
	 *            face index.
	 * @return face area
	 */

	double faceArea(int n) {
		Messages.error("Failed to get face area");
		return 0.;
	}  // end of faceArea()

	/**
	 * Calculates edge length.
	 * 
	 * @return edge length
	 */

	double edgeLength(int nEdgeID) {
		return getPoint(getVertexId(nEdgeID, 1), workPoints[1])
				.offset(getPoint(getVertexId(nEdgeID, 0), workPoints[0]))
				.norm();
	}  // end edgeLength();

	/**
	 * Collect intersection hits along line.
	 * use this to get all edge intersections.
	 * 
	 * @param p
	 *            origin point
	 * @param a
	 *            direction
	 * @param e
	 *            tolerance
	 * @param l
	 *            hit points (IntersectionHit)
	 * @return true if successful
	 */

	boolean collectIntersections(PAN_CtlPoint p,
			PAN_CtlPoint a,
			double e,
			List l,
			boolean useEdgeFaceAdjacency) {
		// vertices already hit, indexed by vertex id - 1
		final BitSet visited = new BitSet(getGeometry().getItemCount(TYPE_VERTEX));
		final IndexSuccession edgesIter = getGeometry().iterateItemsOfType(TYPE_EDGE);

		while (edgesIter.hasNext()) {
			int edgeId = edgesIter.next();

			if (useEdgeFaceAdjacency && !getGeometry().isStraightCurve(edgeId)) continue;

			PAN_CtlPoint ctlPoint = null;
			// previous vertex of the item, set once the first one has been read

			boolean hasPrevious = false;
			IndexSuccession it = iterateVerticesOf(edgeId);
			int vertexId = 0;

			if (!it.hasNext()) continue;

			vertexId = it.next();
			// Vertex IDs are 1-based while the topology flags and the BitSet are 0-based. Without
			// a topology every vertex counts as active.
			if ((getTopology() == null || getTopology().isVertexActive(vertexId - 1)) && (useEdgeFaceAdjacency || !visited.get(vertexId - 1))) {
				collectEdgeHit(p, a, e, vertexId, l);
				if (!useEdgeFaceAdjacency)
					visited.set(vertexId - 1);
			}    // end if
			// ctlPoint aliases workPoints[5] and holds the previous vertex; it is updated in place
			// at the end of each segment.
			ctlPoint = it == null
				? null
				: getPoint(vertexId, workPoints[5]);

			while (it.hasNext()) {
				vertexId = it.next();
				if ((getTopology() == null || getTopology().isVertexActive(vertexId - 1)) && (useEdgeFaceAdjacency || !visited.get(vertexId - 1))) {
					collectEdgeHit(p, a, e, vertexId, l);
					if (!useEdgeFaceAdjacency)
						visited.set(vertexId - 1);
				}    // end if

				PAN_CtlPoint tau = getPoint(vertexId, workPoints[4]);
				workPoints[3].setPoint(tau);
				final PAN_CtlPoint segment = workPoints[3].offset(ctlPoint);
				final double b = segment.norm();
				// A zero-length segment gives b = 0 and non-finite values that the later
				// comparisons will not accept.
				final PAN_CtlPoint zeta = segment.scale(1.0 / b);
				PAN_CtlPoint c = zeta.cross(a, workPoints[2]);
				final double cn = c.norm();
				// The line is parallel to the segment. This is skipped for the first segment of
				// the item, and the hit is judged on the distance from the segment start to the
				// line.
				if (cn < 1e-9) {    // line parallel to the segment -- cross product is null
					if (hasPrevious) {    // not for the first vertex
						workPoints[0].setPoint(ctlPoint);  // workPoints[0] := Po
						workPoints[1].setPoint(a);  // workPoints[1] := a
						final double fr = workPoints[0].offset(p).dot(workPoints[1]);
						final PAN_CtlPoint xi = workPoints[1].scale(fr);
						if (workPoints[0].offset(xi).norm() < e) {
							l.add(new IntersectionHit(fr, workPoints[1].translate(p), 0, edgeId, TYPE_EDGE, ctlPoint));
						}    // end if
					}    // end if
				} else {  // General case
					workPoints[0].setPoint(ctlPoint);  // workPoints[0] := Po
					final PAN_CtlPoint iota = segment.cross(c, workPoints[1]);
					// Parameter fr along the line where it meets the plane that contains the
					// segment and is perpendicular to c; the later test checks that the point lies
					// within e of the segment line.
					final double resultEdgeA = workPoints[0].offset(p).dot(iota);
					final double resultEdgeB = a.dot(iota);
					final double fr = resultEdgeA / resultEdgeB;

					workPoints[0].setPoint(a);    // workPoints[0] := a
					final PAN_CtlPoint xi = workPoints[0].scale(fr).translate(p);  // workPoints[0] := a * fr + p

					workPoints[1].setPoint(xi); // workPoints[1] := xi
					final PAN_CtlPoint mu = workPoints[1].offset(ctlPoint);
					final double dn = mu.dot(c) / (cn * cn);
					final PAN_CtlPoint gamma = c.scale(dn);
					final double gn = gamma.norm();
					if (gn < e) {    // iff point on plane
						PAN_CtlPoint ctlPoint0 = workPoints[1].offset(c);
						final double _f = ctlPoint0.dot(segment);
						// _f is the projection onto the segment vector. The cut is accepted in
						// 0..b, which assumes that vector is unit length; slightly before the
						// start it is accepted only past the first segment and within tolerance,
						// and then snapped to the start vertex.
						if (_f > b) {
							// greater than edge length: not in interval: out
							ctlPoint0 = null;
						} else if (_f < 0) {
							if (hasPrevious && _f > -e && c.translate(ctlPoint0).norm() < e) {
								ctlPoint0 = ctlPoint;
							} else {
								// not in interior or within tolerance: out
								ctlPoint0 = null;
							}    // end if
						} else {
							// in interval: in
							ctlPoint0.translate(ctlPoint);    // the intercept point
						}
						if (ctlPoint0 != null) {
							l.add(new IntersectionHit(fr, xi, 0, edgeId, TYPE_EDGE, ctlPoint0));
						}    // end if
					}    // end if
				}    // end if
				// The current end becomes the start of the next segment.
				ctlPoint.setPoint(tau);
				hasPrevious = true;
			}    // end while
		}    // end while

		return true;
	}    // end method collectIntersections()

	/**
	 * Records a vertex hit when the vertex lies within distance e of the line through ctlPoint
	 * along a; the parameter is the projection of the vertex on a.
	 */
	boolean collectEdgeHit(PAN_CtlPoint ctlPoint,
			PAN_CtlPoint a,
			double e,
			int vertexId,
			List l) {
		PAN_CtlPoint p0 = getPoint(vertexId, workPoints[2]);
		workPoints[0].setPoint(p0);
		workPoints[1].setPoint(a);
		double fr = workPoints[0].offset(ctlPoint).dot(workPoints[1]);
		PAN_CtlPoint phi = workPoints[1].scale(fr);
		if (workPoints[0].offset(phi).norm() < e) {
			l.add(new IntersectionHit(fr, workPoints[1].translate(ctlPoint), 0, vertexId, TYPE_VERTEX, p0));
		}    // end if

		return true;
	}

	/**
	 * Initialization of mesh from a pre-populated one.
	 */

	synchronized void copyFrom(BaseMesh mesh) {
		setVertexData(mesh.getVertexData());
		applyVertexCount(mesh.getVertexCount());

		if (mesh.getTopology() != null) {
			mesh.getTopology().bind(this);
		}    // end if

		if (mesh.getMeasurements() != null) {
			mesh.getMeshMeasurements().bind(this);
		}    // end if
	}    // end of copyFrom()

	// ------------------------------
	// Restore-related services

	/**
	 * Gets the mesh restorable object (reader/writer for the given data)
	 * 
	 * @return restorable object
	 */

	protected MeshRestorable getRestorable() {
		return restorable;
	}    // end of getRestorable()

	/**
	 * Creates a mesh reader/writer from the given input stream.
	 * 
	 * 
	 * @param ris
	 *            Input stream
	 * @return A new restorable object
	 * @throws MeshFormatException
	 */

	protected abstract MeshRestorable createRestorable(ConvertedInputStream ris)
		throws MeshFormatException;

	/**
	 * Reads internal data which is specialized per mesh type
	 * (called internally by <TT>restore()</TT>).
	 * Internal data does not include attributes data
	 * which is restored in <TT>readTail()</TT>.
	 * 
	 * 
	 * @param ris
	 *            pre-opened input stream
	 * @exception MeshFormatException
	 */

	protected abstract void readExtraHeader(ConvertedInputStream ris)
		throws MeshFormatException;

	/**
	 * Clears the current state of this mesh.
	 */

	protected synchronized void clearState() {
		if (topology != null)
			topology.dispose();
		if (restorable != null && restorable != this)
			restorable.dispose();

		hasTopology = false; // reset flag
		// The count is reset before the buffer is dropped, and the capacity is zeroed so
		// isUnallocated reports true.
		applyVertexCount(0);
		setVertexCapacity(0);
		setVertexData((float[]) null);
		setBounds(PAN_CtlRange.HUNDRED);
		topology = null;
		setRestorable((MeshRestorable) null);
	}    // end clearState()


	/**
	 * Makes room for the given number of vertices and passes
	 * the sizes on to the topology, if any.
	 *
	 * @param i
	 *            count passed to the topology
	 * @param n
	 *            number of vertices
	 * @return <TT>true</TT>
	 */
	public boolean allocate(int i, int n) {
		ensureVertexCapacity(n);

		// delegate to owned topology if any
		if (getTopology() != null) {
			getTopology().allocate(i, n);
		}    // end if

		return true;
	}    // end of allocate()

	/**
	 * Shrinks the vertex array to the current vertex count
	 * and trims the topology and measurements.
	 */

	protected void trimVertices() {
		int N = getVertexCount();
		if (vertexData != null && 3 * N < vertexData.length) {
			float[] trimmed = new float[3 * N];
			System.arraycopy(vertexData, 0, trimmed, 0, 3 * N);
			vertexData = trimmed;
			// Re-applying the count passes the new bounds check and refreshes the timestamp.
			setVertexCount(N);
		}    // end if
		if (getTopology() != null) {
			getTopology().trim();
		}    // end if
		if (getMeasurements() != null) {
			getMeshMeasurements().trim();
		}    // end if
	}    // end trim

	/**
	 * Transfers data to another mesh.
	 * Transfers topology and measurements as well.
	 * 
	 * @param out
	 *            The target mesh.
	 * @param n
	 *            Number of vertices for the new buffer.
	 * @return <TT>true</TT> if successful,
	 *         <TT>false</TT> otherwise.
	 */

	protected synchronized boolean copyInto(AbstractMesh out, int n)
		throws OutOfMemoryError {
		// copy bbox, ctr
		out.hasTopology = hasTopology;
		out.bounds = bounds;
		out.vertexCapacity = vertexCapacity;

		// allocate vertexData
		out.allocateVertices(n);

		if (n > countVertices())
			n = countVertices();

		final PAN_CtlPoint ctlPoint = new PAN_CtlPoint();
		// The post-increment test yields i = 1..n.
		for (int i = 0; i++ < n; ) {
			out.appendVertex(getPoint(i, ctlPoint));
		} // end of for ()

		if (getTopology() != null) {
			if (!out.setTopology(getTopology().copyFor(out))) {
				return false;
			}    // end if
		}    // end if

		if (getMeasurements() != null) {
			if (!out.setMeasurements(getMeshMeasurements().copyFor(out))) {
				return false;
			}    // end if
		}    // end if

		out.setRestorable(getRestorable());

		return true;
	}

	/**
	 * Centralized entity check.
	 * 
	 * @param id
	 *            entity (item) id
	 * @param total
	 *            ignored; the item count of the type is queried
	 * @param type
	 *            entity type
	 * @param context
	 *            context
	 * @return <TT>true</TT> if the entity ID is valid
	 */

	protected final boolean checkEntity(int id, int total, int type, String context) {
		String entityName = type == TYPE_VERTEX ? "Vertex" :
							type == TYPE_EDGE ? "Edge" :
							type == TYPE_POLYGON ? "Polygon" :
							type == TYPE_NORMAL ? "Normal" : null;

		if (entityName == null) {
			Messages.error("Failed to get entity "
							+ context
							+ ": Bad entity type");
			return false;
		} else if (type == TYPE_VERTEX && id < 0) {
			if (!hasTopology()) {
				Messages.error("Failed to get "
								+ entityName
								+ context
								+ ": "
								+ entityName
								+ " ID not valid");
				return false;
			} else {
				return getTopology().checkEntity(id, type, context, false);
			}
		} else if (id < 1 || id > getItemCount(type)) { // size of item queues
			Messages.error("Failed to get "
							+ entityName
							+ context
							+ ": "
							+ entityName
							+ " ID not valid");
			return false;
		} else {
			return true;
		}
	}    // end of checkEntity()

	/**
	 * Centralized check.
	 */
	protected final boolean checkEntity(int n, int i, String ct) {
		return checkEntity(n, getItemCount(i), i, ct);
	}

	// ----------------------------------------------------------------
	// Service to be implemented by subclases.

	/**
	 * Item formation query.
	 * 
	 * @param nEntityID
	 *            item ID
	 * @param nVertexIndex
	 *            index of the vertex within the item
	 * @return vertex id
	 */

	public abstract int getVertexId(int nEntityID, int nVertexIndex);

	private final void setRestorable(MeshRestorable r) {
		restorable = r;
	}    // end setRestorable()

	private void readHeader(ConvertedInputStream ris)
		throws MeshFormatException {
		// clearState runs first, so a failed read leaves an empty mesh and not a half-old one.
		clearState();

		byte[] signatureBuffer = new byte[8];

		try {
			ris.readFully(signatureBuffer);
		} catch (IOException ex) {
			throw new MeshFormatException("Failed to read signature for CSI 3D Mesh format");
		}    // end try-catch

		// Ensure that signature matches
		if (!Util.equals(signatureBuffer, SIGNATURE))
			throw new MeshFormatException("Wrong mesh format");

		// The restorable is created after the signature check and before the features, so it reads
		// from this position in the stream.
		setRestorable(createRestorable(ris));

		try {
			features = ris.readInt();
		} catch (IOException ex) {
			throw new MeshFormatException("Failed to read mesh features support info");
		}

		try {
			PAN_CtlPoint pMin = new PAN_CtlPoint();
			PAN_CtlPoint pMax = new PAN_CtlPoint();

			// Bounding box layout: min x, y, z, then max x, y, z, as floats.
			pMin.x = ris.readFloat();
			pMin.y = ris.readFloat();
			pMin.z = ris.readFloat();
			pMax.x = ris.readFloat();
			pMax.y = ris.readFloat();
			pMax.z = ris.readFloat();

			setBounds(new PAN_CtlRange(pMin, pMax));
		} catch (IOException ex) {
			throw new MeshFormatException("Failed to read mesh bounding box");
		}    // end try-catch
	}    // end of readHeader()

	private void readTail(ConvertedInputStream ris)
		throws MeshFormatException {
		try {
			readAttributes(ris);
		} catch (IOException ex) {
			throw new MeshFormatException("Failed to read mesh attributes --" +
				" attribs");
		}    // end try-catch

		// Topology
		try {
			// A flag byte and a triangle count; a topology is built when either says so.
			hasTopology = ris.readByte() > 0;
			int nTriangleNum = ris.readInt();

			if (hasTopology || nTriangleNum > 0) {
				topology = new MeshTopology(this, nTriangleNum);

				if (getTopology() != null && !getTopology().restore(ris)) {
					throw new MeshFormatException("Failed to restore topology");
				}    // end if
			}    // end if
		} catch (IOException ex) {
			throw (ex instanceof MeshFormatException
				? (MeshFormatException) ex
				: new MeshFormatException("Failed to restore mesh topology"));
		}    // end try-catch
	}    // end of readTail()

	private void readAttributes(ConvertedInputStream state)
		throws IOException {
		int cnt = state.readInt();

		// A mesh component might not necessarily have attributes
		if (cnt > 0) {
			AttributeTable table = new AttributeTable(cnt);
			// Set before read so that a dirty flag raised earlier reaches the new table.
			table.setDirty(attributesDirty);
			setAttributes(table);
			table.read(state);
		} else {
			setAttributes(null);
		}    // end if
	}    // end of readAttributes()

	public long getTimeStamp() {
		return timestamp;
	}    // end of getTimeStamp()

	protected void touchTimestamp() {
		timestamp = System.currentTimeMillis();
	}    // end of touchTimestamp()

	public void setAttributesDirty(boolean dirty) {
		attributesDirty = attributesDirty || dirty;
	}    // end of setAttributesDirty()

}    // end of class AbstractMesh
