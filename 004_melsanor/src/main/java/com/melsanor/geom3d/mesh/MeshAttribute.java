/*
 * Keeps the topological faces and edges of a SectionedMesh owner, first as Face and Edge objects
 * and then flattened into the int arrays faceData and edgeData, where each entity is a record
 * reached through an offset table. readFrom fills the object arrays from a ConvertedInputStream,
 * or rebuilds their lists from a bit-packed array, and then packs them; the add and set methods
 * fill the object arrays directly before packAll. After packing, queries take a 1-based id,
 * subtract one and let a sentinel Edge or Face read fields straight from the packed record, while
 * edgeAt reloads a whole edge for geometric queries. Lazily built caches tie mesh vertices and
 * polygons to these entities: the vertex mask, the vertex-to-edge map and the per-polygon face
 * ids. resolveHit uses them to turn a ray hit on the mesh into a hit on a topological face, edge
 * or vertex.
 */
package com.melsanor.geom3d.mesh;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.Pan2DArc;
import com.melsanor.geom3d.Geometry;
import com.melsanor.geom3d.GeometryView;
import com.melsanor.geom3d.IntersectionHit;
import com.melsanor.geom3d.MeshSolid;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.jvue3d.VueArcInfo;
import com.melsanor.util.BitArray;
import com.melsanor.util.GeomMath;
import com.melsanor.util.IndexSuccession;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.BitSet;
import java.util.NoSuchElementException;

public class MeshAttribute implements GeometryView, Serializable {

	protected static final int KIND_NONE = 0;

	/**
	 * Entity kinds accepted by countOf, getAux, getSuccession and checkId, and used as
	 * IntersectionHit types; LoopEdge.kind and getEdgeKind also report loops with the value of
	 * KIND_VERTEX.
	 */
	protected static final int KIND_VERTEX = 9;
	protected static final int KIND_EDGE = 8;
	protected static final int KIND_FACE = 7;

	protected static final int SHAPE_UNKNOWN = 0;
	/**
	 * Edge kinds returned by getEdgeKind and the kind() overrides; EDGE_LOOP has the same value as
	 * KIND_VERTEX.
	 */
	protected static final int EDGE_LINE = 2;
	protected static final int EDGE_ARC = 3;
	protected static final int EDGE_LOOP = 9;

	protected static final int FACE_NONE = 0;
	/**
	 * Face shapes returned by shapeKind and shapeKindAt; getFacePoint and getFaceVector treat
	 * SHAPE_PLANE differently from the others.
	 */
	protected static final int SHAPE_SPHERE = 4;
	protected static final int SHAPE_CYLINDER = 5;
	protected static final int SHAPE_CONE = 6;
	protected static final int SHAPE_TORUS = 7;
	protected static final int SHAPE_PLANE = 8;

	/**
	 * Bits of the stream header read by readFrom and of stateFlags: BIT_1 makes
	 * EntityBase.readFrom skip the inline data list, BIT_2 and BIT_16 skip the per-edge and
	 * per-face flag shorts, and BIT_8 selects topology-only input.
	 */
	private static final int BIT_1 = 1 << 0;
	private static final int BIT_2 = 1 << 1;
	private static final int BIT_4 = 1 << 2;
	private static final int BIT_8 = 1 << 3;
	private static final int BIT_16 = 1 << 4;

	/**
	 * Per-entity flag bits; the same bit can mean different things for a face and an edge, for
	 * example FLAG_16 marks a plane face but a stored center on an arc.
	 */
	private static final short FLAG_16 = 16;
	private static final short FLAG_32 = 32;
	private static final short FLAG_64 = 64;
	private static final short FLAG_128 = 128;
	private static final short FLAG_256 = 256;
	private static final short FLAG_512 = 512;

	private static final short FLAG_1024 = 1024;

	private static final short FLAG_16384 = 16384;

	private static final short FLAG_4096 = 4096;

	/**
	 * Combines the bits of FLAG_8192 and FLAG_2048; hasSpecialFlag tests for either one,
	 * isBoundaryEdge requires FLAG_8192 alone.
	 */
	private static final short FLAG_10240 = 10240;

	private static final short FLAG_8192 = 8192;

	private static final short FLAG_1 = 1;
	private static final short FLAG_2 = 2;
	private static final short FLAG_4 = 4;
	/**
	 * Either arc bit: FLAG_2 for circles and FLAG_4 for ellipses, as set by addArcEdge.
	 */
	private static final short FLAG_6 = FLAG_2 + FLAG_4;
	private static final short FLAG_8 = 8;
	private static final short FLAG_256_ALT = 256;
	private static final short FLAG_512_ALT = 512;

	private static final short FLAG_1024_ALT = 1024;
	private static final short FLAG_2048 = 2048;
	final static short KIND_FLAG_1 = 1 << 0;
	final static short KIND_FLAG_2 = 1 << 1;
	final static short KIND_FLAG_4 = 1 << 2;
	final static short KIND_FLAG_8 = 1 << 3;
	final static short KIND_FLAG_16 = 1 << 4;
	/**
	 * Data-list lengths compared in getUseState, getFaceSuccession and connects.
	 */
	private static final int SLOT_ZERO = 0;
	private static final int SLOT_ONE = 1;
	private static final int SLOT_TWO = 2;
	private static final int MASK_1 = 1;
	private static final int MASK_2 = 1 << 1;
	private static final int MASK_4 = 1 << 2;

	private static final int MASK_8 = 1 << 3;

	private static final int MASK_6 = MASK_2 + MASK_4;

	private int[] scratchIndices = new int[2];

	/**
	 * Scratch points shared by isLinear, isCircular and the ArcEdge geometry methods; each of them
	 * overwrites whatever another left there.
	 */
	private PAN_CtlPoint[] scratchPoints = new PAN_CtlPoint[3];

	/**
	 * Number of set bits in vertexMask; it is only current after buildVertexMask has run.
	 */
	private int cachedVertexCount = 0;
	private int edgeCount = 0;
	private int faceCount = 0;
	/**
	 * The face capacity for a MeshSolid owner, otherwise the edge capacity; initFaceIds derives
	 * the bit width of the face ids from it.
	 */
	private int capacity = 0;

	/**
	 * Packed records built by packFaces and packEdges; once built, the matching object array is
	 * null and lookups read these arrays instead.
	 */
	private int[] faceData = null;
	private int[] edgeData = null;
	private Face[] faces = null;
	private Edge[] edges = null;

	/**
	 * One bit per mesh vertex, set for the first and last vertex of each edge without FLAG_4096;
	 * built lazily by buildVertexMask and dropped by clearTopologyCache.
	 */
	private BitSet vertexMask = null;

	/**
	 * For each mesh vertex, the 1-based number of the last edge whose data lists it, packed in as
	 * few bits as the edge count needs.
	 */
	private BitArray vertexRefs = null;

	/**
	 * Topological face number for each mesh polygon, indexed by 0-based polygon position.
	 */
	private BitArray faceIds = null;

	/**
	 * Owner and, when the owner is a Mesh, the same object typed as Mesh; both are transient, so a
	 * deserialized instance has neither until attachTo sets them.
	 */
	private transient SectionedMesh owner = null;
	private transient Mesh mesh = null;

	/**
	 * Starts true and becomes false once any entity is added or read; resolveHit maps hits only
	 * while it is false.
	 */
	private boolean valid = true;

	/**
	 * Replaced as a whole by the int that readFrom reads after the edges; its BIT_1 is the
	 * topology flag that buildVertexMask requires.
	 */
	private int stateFlags = 0;

	/**
	 * Largest possible encoded arc sample id: encode(1, 1) gives -(1 << 8) - 1 = -257, and larger
	 * edge or sample numbers only go lower, so any id at or below this value is treated as
	 * encoded.
	 */
	private static final int ENCODED_BASE = encode(1, 1);

	// Arrays filled from a stream start at this length and grow as entries arrive.
	private static final int READ_CHUNK = 1024;

	/**
	 * Reusable readers for packed records: the array-reading methods use only their arguments,
	 * while edgeAt loads a whole record into the arc, line or loop sentinel, so each such call
	 * overwrites the previous result.
	 */
	private Face faceSentinel = new Face(-1);
	private Edge edgeSentinel = new Edge(-1);
	private ArcEdge arcSentinel = new ArcEdge(-1);
	private LineEdge lineSentinel = new LineEdge(-1);
	private LoopEdge loopSentinel = new LoopEdge(-1);

	/**
	 * Leaves both entity arrays null; readFrom allocates them from the counts it reads.
	 */
	public MeshAttribute(SectionedMesh owner) {
		setOwner(owner);
	}

	/**
	 * A zero or negative capacity leaves that array null, which makes addEdge refuse every edge.
	 */
	public MeshAttribute(SectionedMesh owner, int edgeCapacity, int faceCapacity) {
		this(owner);
		edges = edgeCapacity > 0 ? new Edge[edgeCapacity] : null;
		faces = faceCapacity > 0 ? new Face[faceCapacity] : null;
		if (owner instanceof MeshSolid)
			this.capacity = faceCapacity;
		else
			this.capacity = edgeCapacity;
	}

	/**
	 * Allocates only the face array for a MeshSolid owner and only the edge array otherwise.
	 */
	public MeshAttribute(SectionedMesh owner, int capacity) {
		this(owner);

		if (owner instanceof MeshSolid)
			faces = capacity > 0 ? new Face[capacity] : null;
		else
			edges = capacity > 0 ? new Edge[capacity] : null;

		this.capacity = capacity;
	}

	/**
	 * Drops every array and the owner but keeps the counts, so later lookups meet null arrays.
	 */
	public void reset() {
		scratchIndices = null;
		scratchPoints = null;
		faceData = null;
		edgeData = null;
		faces = null;
		edges = null;
		vertexMask = null;
		vertexRefs = null;
		faceIds = null;
		owner = null;
	}

	/**
	 * The vertex count is computed by buildVertexMask on first request and cached afterwards; any
	 * unknown kind counts as zero.
	 */
	public int countOf(int kind) {
		switch (kind) {
			case KIND_FACE:
				return faceCount;
			case KIND_EDGE:
				return edgeCount;
			case KIND_VERTEX:
				return vertexMask == null ? buildVertexMask() : cachedVertexCount;
			default:
				return 0;
		}
	}

	/**
	 * Edge and face ids run from 1 to their count; vertices come from vertexEnumeration, since
	 * only flagged vertices and arc samples count as topological vertices.
	 */
	public IndexSuccession successionOf(int kind) {

		return kind == KIND_VERTEX ? vertexEnumeration() : Util.succession(1, countOf(kind));
	}

	/**
	 * For a face, the length of its data list; for an edge, getUseState's 0, 1 or 2. Both read
	 * packed records, so packing must already have happened.
	 */
	public int getAux(int kind, int index) {
		switch (kind) {
			case KIND_FACE:
				return faceSentinel.readCount(faceData, index - 1);

			case KIND_EDGE:
				return edgeSentinel.getUseState(edgeData, index - 1);

			default:
				return 0;
		}
	}

	/**
	 * A face yields its stored entries in order; an edge yields its first and its last data entry.
	 */
	public IndexSuccession getSuccession(int kind, int index) {

		if (kind == KIND_FACE)
			return (faceSentinel.indexEnumerator(faceData, index - 1));
		else if (kind == KIND_EDGE)
			return (edgeSentinel.getFaceSuccession(edgeData, index - 1));

		else
			return Util.succession(0, 0);
	}

	/**
	 * Reads the value slot of the packed face or edge record.
	 */
	public synchronized int getDataValue(int kind, int index) {

		switch (kind) {
			case KIND_FACE:
				return faceSentinel.readValue(faceData, index - 1);

			case KIND_EDGE:
				return edgeSentinel.readValue(edgeData, index - 1);

			default:
				return 0;
		}
	}

	public synchronized PAN_CtlPoint getVertex(int index, PAN_CtlPoint result) {

		return (getOwner().getVertex(index, result));
	}

	/**
	 * Resolves an encoded arc sample id to a point on its arc. Example: encode(3, 5) = -773;
	 * decodeFirst gives 773 >> 8 = 3, hence edgeAt(2), and decodeSecond gives 773 & 255 = 5, the
	 * point four angle steps past the start angle. Ids above ENCODED_BASE give null.
	 */
	public final PAN_CtlPoint getArcPoint(int encoded, PAN_CtlPoint inout) {

		if (encoded <= ENCODED_BASE) {
			int edgeIndex = decodeFirst(encoded);
			edgeIndex--;
			Edge edge = edgeAt(edgeIndex);

			if (edge != null) {
				int sample = decodeSecond(encoded);
				// The cast relies on the decoded edge being an ArcEdge; ArcEdge.generateVertices
				// is the code here that produces encoded ids.
				return ((ArcEdge) edge).pointAt(sample, inout);
			}
		}

		return null;
	}

	/**
	 * The edge's aux slot from its packed record; an id outside the table is logged and gives 0.
	 */
	int getEdgeColor(Object handle, int index) {

		try {
			return edgeSentinel.readAux(edgeData, index - 1);
		}

		catch (ArrayIndexOutOfBoundsException e1) {
			Messages.error("Failed to get edge color: Id not valid", e1);
			return 0;
		}
	}

	/**
	 * The face's aux slot indexes the owner's attribute table; without a table the result is null.
	 */
	Object getFaceColor(Object handle, int index) {

		try {
			AttributeTable attributes = getOwner().getAttributeTable();

			return attributes != null
					? attributes.getAttribute(handle, getFaceColorIndex(handle, index))
					: null;
		}

		catch (ArrayIndexOutOfBoundsException e1) {
			Messages.error("Failed to get face color: Id not valid", e1);
			return null;
		}
	}

	int getFaceColorIndex(Object handle, int index) {
		try {
			return faceSentinel.readAux(faceData, index - 1);
		}
		catch (ArrayIndexOutOfBoundsException e1) {
			Messages.error("Failed to get face color: Id not valid", e1);
			return 0;
		}
	}

	public synchronized int getEdgeKind(int index) {
		return edgeSentinel.getEdgeKind(edgeData, index - 1);
	}

	/**
	 * Any exception, such as the one raised by a null edge for an unknown id, is logged and yields
	 * null.
	 */
	public synchronized PAN_CtlPoint getEdgeMiddle(int index, PAN_CtlPoint result) {
		try {
			index--;

			Edge edge = edgeAt(index);

			result = edge.getMidpoint(result);
		} catch (Exception e1) {
			Messages.error("Failed to compute edge middle", e1);
			result = null;
		}
		return result;
	}

	public synchronized PAN_CtlPoint getStartTangent(int index, PAN_CtlPoint result) {
		try {
			index--;

			Edge edge = edgeAt(index);
			result = edge.getStartTangent(result);
		} catch (Exception e1) {
			Messages.error("Failed to compute start tangent", e1);
			result = null;
		}
		return result;
	}

	public synchronized PAN_CtlPoint getEndTangent(int index, PAN_CtlPoint result) {

		try {

			index--;

			Edge edge = edgeAt(index);

			result = edge.getEndTangent(result);
		}

		catch (Exception e1) {
			Messages.error("Failed to compute end tangent", e1);
			result = null;
		}

		return result;
	}

	public synchronized PAN_CtlPoint getMiddleTangent(int index, PAN_CtlPoint result) {
		try {
			index--;

			Edge edge = edgeAt(index);

			result = edge.getMiddleTangent(result);
		} catch (Exception e1) {
			Messages.error("Failed to compute middle tangent", e1);
			result = null;
		}

		return result;
	}

	/**
	 * With unpacked edges the stored edge itself is returned; with packed edges a fresh ArcEdge is
	 * read, so later lookups through arcSentinel do not disturb the caller's object.
	 */
	public synchronized VueArcInfo getArcInfo(int index) {

		if (edges != null)
			return (VueArcInfo) edges[index - 1];

		int flags = edgeSentinel.readFlags(edgeData, index - 1);

		ArcEdge result = null;

		// Either arc bit is enough; any other edge logs an error and gives null.
		if ((flags & FLAG_6) != 0) {
			result = new ArcEdge(0);
			result.read(edgeData, index - 1);
		} else
			Messages.error("Failed to get edge arc info: provided edge is not elliptical");

		return result;
	}

	/**
	 * Isolated means either bit of FLAG_10240 is set, while a seam (next method) means FLAG_8192
	 * without FLAG_2048.
	 */
	public synchronized boolean isEdgeIsolated(int index) {
		try {
			return edgeSentinel.hasSpecialFlag(edgeData, index - 1);
		} catch (Exception e1) {
			Messages.error("Failed to test if edge is isolated", e1);
			return false;
		}
	}

	public synchronized boolean isEdgeSeam(int index) {
		try {
			return edgeSentinel.isBoundaryEdge(edgeData, index - 1);
		} catch (Exception e1) {
			Messages.error("Failed to test if edge is seam", e1);
			return false;
		}
	}

	public synchronized int getFaceShapeCode(int index) {
		return faceSentinel.shapeKindAt(faceData, index - 1);
	}

	/**
	 * Plane faces take their point from the first mesh polygon of the face, other shapes from the
	 * stored center. A plane without polygons returns result unchanged, and another shape without
	 * a center gives null.
	 */
	public synchronized PAN_CtlPoint getFacePoint(int index, PAN_CtlPoint result) {

		if (faceSentinel.shapeKindAt(faceData, index - 1) == SHAPE_PLANE) {

			IndexSuccession es = getMesh().getFacePolygons(index);

			if (es.hasNext())

				result = getMesh().getFacePoint(es.next(), result);
		} else
			result = faceSentinel.readCenter(faceData, index - 1, result);

		return result;
	}

	/**
	 * Same choice as getFacePoint, taking the polygon's vector for a plane and the stored axis
	 * otherwise.
	 */
	public synchronized PAN_CtlPoint getFaceVector(int index, PAN_CtlPoint result) {

		if (faceSentinel.shapeKindAt(faceData, index - 1) == SHAPE_PLANE) {

			IndexSuccession es = getMesh().getFacePolygons(index);

			if (es.hasNext())

				result = getMesh().getFaceVector(es.next(), result);
		} else
			result = faceSentinel.readAxis(faceData, index - 1, result);

		return result;
	}

	/**
	 * Reads the radius double that follows the optional center and axis; for a torus this is the
	 * signed minor radius set in Face.readFrom.
	 */
	public synchronized double getFaceScalar(int index) {
		return faceSentinel.readRadius(faceData, index - 1);
	}

	/**
	 * Stream order: a header int whose low byte holds the format bits, one skipped int, the edge
	 * and face counts, each face, each edge, stateFlags, and in topology-only mode two bit widths
	 * and a bit array holding the entity lists. Counts that are already set must match the stream.
	 * Returns false on an IOException; on every exit valid ends up false.
	 */
	public synchronized boolean readFrom(ConvertedInputStream in) {
		byte arrayFlagsA = 0;
		byte arrayFlagsB = 0;
		BitArray bits = null;
		int i = 0;
		boolean topologyOnly;
		try {
			// Only the low byte is kept; it is passed on to each entity's readFrom as a byte.
			int flags = (byte) in.readInt();

			topologyOnly = ((flags & BIT_8) != 0);

			// Topology-only streams carry no inline data lists, so BIT_1 is forced to make
			// EntityBase.readFrom skip them and leave them for restoreTopology.
			if (topologyOnly)
				flags |= BIT_1;

			in.readInt();

			int n = in.readInt();
			if (edgeCount > 0 && edgeCount != n)
				throw new MeshFormatException("Inconsistence in topological edge count");
			edgeCount = n;
			if (edges == null && n > 0)
				edges = new Edge[Math.min(n, READ_CHUNK)];

			n = in.readInt();
			if (faceCount > 0 && faceCount != n)
				throw new MeshFormatException("Inconsistence in topological face count");
			faceCount = n;
			if (faces == null && n > 0)
				faces = new Face[Math.min(n, READ_CHUNK)];

			Face[] list1 = faces;
			for (i = 0; i < faceCount; i++) {
				short shortFlags = (flags & BIT_16) == 0 ? in.readShort() : 0;
				Face face = new Face(i + 1, shortFlags);
				face.readFrom(in, (byte) flags);
				// A full array grows via grownLength: with 1024 slots and 3000 faces it becomes
				// 2048 slots, then 3000.
				if (i == list1.length)
					list1 = faces = Arrays.copyOf(list1, grownLength(list1.length, faceCount));
				list1[i] = face;
			}

			// In topology-only mode the faces still lack their edge lists, so packing waits until
			// restoreTopology has run.
			if (!topologyOnly)
				packFaces();

			Edge[] list2 = edges;

			for (i = 0; i < edgeCount; i++) {
				short shortFlags = (flags & BIT_2) == 0 ? in.readShort() : 0;
				// The subclass follows the flag bits with the arc bits first, so a flag short with
				// both FLAG_2 and FLAG_1 yields an ArcEdge; without flag shorts (BIT_2) every edge
				// is a plain Edge. edgeAt uses the same order, so the two must change together.
				Edge edge = (shortFlags & FLAG_6) != 0
						? new ArcEdge(i + 1, shortFlags)
						: (shortFlags & FLAG_1) != 0
						? new LineEdge(i + 1, shortFlags)
						: (shortFlags & FLAG_8) != 0
						? new LoopEdge(i + 1, shortFlags)
						: new Edge(i + 1, shortFlags);
				edge.readFrom(in, (byte) flags);
				if (i == list2.length)
					list2 = edges = Arrays.copyOf(list2, grownLength(list2.length, edgeCount));
				list2[i] = edge;
			}

			if (!topologyOnly)
				packEdges();

			stateFlags = in.readInt();

			if (topologyOnly) {
				arrayFlagsA = in.readByte();
				arrayFlagsB = in.readByte();
				bits = new BitArray();
				bits.read(in, true);
			}
		} catch (IOException e1) {
			Messages.error("IO eror while restoring mesh topology", e1);
			return false;
		} finally {
			// Runs on every exit, including the IOException return.
			valid = false;
		}

		// Fills the data lists first, then packs both kinds; after that the Mesh refreshes and a
		// vertex mask that existed before is rebuilt against the new edges.
		if (topologyOnly) {
			restoreTopology(bits, arrayFlagsA, arrayFlagsB);
			packFaces();
			packEdges();
		}
		Mesh mesh = getMesh();

		if (mesh != null)
			mesh.updateTopology();

		if (vertexMask != null)
			buildVertexMask();

		return true;
	}

	public synchronized boolean isValid() {
		return valid;
	}

	synchronized SectionedMesh getOwner() {
		return owner;
	}

	private void setOwner(SectionedMesh owner) {
		this.owner = owner;

		if (owner instanceof Mesh)
			mesh = (Mesh) owner;
		else
			mesh = null;
	}

	/**
	 * Detaches this attribute from its current owner, which must be set, before binding it to the
	 * new one; returns the new owner's setMeshAttribute result.
	 */
	boolean attachTo(SectionedMesh owner) {

		if (owner == null)
			return false;

		getOwner().setMeshAttribute((MeshAttribute) null);
		setOwner(owner);

		return owner.setMeshAttribute(this);
	}

	private Mesh getMesh() {
		return mesh;
	}

	synchronized boolean isEdgeFlagged(int edge) {
		return false;
	}

	/**
	 * Non-negative values are 0-based mesh vertex positions checked in vertexMask; negative values
	 * are an encoded arc sample id minus one. Example: -258 becomes -257, which decodes to edge 1
	 * and sample 1, and only sample 1 of an arc counts as flagged.
	 */
	synchronized boolean isVertexFlagged(int vertex) {
		if (vertex >= 0) {
			if (vertexMask == null)
				buildVertexMask();

			try {
				return vertexMask.get(vertex);
			}

			catch (ArrayIndexOutOfBoundsException e1) {
				Messages.debugMsg("Unable to Check if vertex is true", e1);
				return false;
			} catch (NullPointerException e1) {
				return false;
			}
		}

		else {
			int encoded = vertex + 1;
			if (encoded > ENCODED_BASE)
				return false;

			int edgeIndex = decodeFirst(encoded);
			edgeIndex--;

			Edge edge = edgeAt(edgeIndex);

			if (edge != null) {
				int sample = decodeSecond(encoded);
				return ((ArcEdge) edge).isZeroIndex(sample - 1);
			} else
				return false;
		}
	}

	/**
	 * Length of the edge's data list in its packed record.
	 */
	synchronized int getEdgeLink(int edge) {
		return edgeSentinel.readCount(edgeData, edge - 1);
	}

	/**
	 * New array holding the edge's data list from the packed record, or null when the list is
	 * empty.
	 */
	synchronized int[] getEdgeVertexIndices(int edge) {
		return edgeSentinel.readData(edgeData, edge - 1);
	}

	/**
	 * index is the 0-based polygon position; callers holding 1-based polygon ids subtract one
	 * first.
	 */
	public synchronized int getFaceId(int index) {

		if (getMesh() == null || faceIds == null) {
			Messages.error("Unable to get polygon face ID, Needed polygon still not loaded");
			return 0;
		} else
			return faceIds.get(index);
	}

	/**
	 * Creates the id array on first use, sized to the mesh's allocated polygon count, and rejects
	 * positions at or beyond its polygon limit; BitArray.set takes the value first and the
	 * position second.
	 */
	synchronized void setFaceId(int index, int value) throws ArrayIndexOutOfBoundsException {
		Mesh mesh = getMesh();

		if (mesh == null)
			Messages.debugMsg("Failed to set face ID: Geometry without have face support");

		if (faceIds == null) {
			initFaceIds(getMesh().getAllocatedPolygonCount(), 0);
			clearFaceIds();
		}

		if (index >= mesh.getPolygonLimit())
			throw new ArrayIndexOutOfBoundsException(index);

		if (faceIds != null)
			faceIds.set(value, index);
	}

	/**
	 * Maps a mesh vertex or mesh edge to a topological edge number, or to 0. Vertices go through
	 * vertexRefs; mesh edges either search the topological face around the edge's polygon or scan
	 * the edge that references an interior vertex.
	 */
	int findEntity(int kind, int entityIndex) {
		if (vertexMask == null) {
			buildVertexMask();

			if (vertexMask == null)
				return 0;
		}

		if (kind == KIND_VERTEX)
			return vertexRefs.get(entityIndex - 1);

		else if (kind == KIND_EDGE) {
			SectionedMesh owner = getOwner();

			int firstVertex = owner.getEdgeEndpoint(entityIndex, 0);
			int secondVertex = owner.getEdgeEndpoint(entityIndex, 1);
			boolean matchFirst = false;

			// With only one vertex on a topological edge, that vertex is looked up in the edge map.
			if (isVertexFlagged(firstVertex - 1)) {
				if (isVertexFlagged(secondVertex - 1))
					matchFirst = true;

				else {
					// After the swap firstVertex is the unflagged one, a vertex that lies inside a
					// topological edge rather than at its end.
					int swap = firstVertex;
					firstVertex = secondVertex;
					secondVertex = swap;
				}
			}

			// Both endpoints are flagged, so only a two-vertex topological edge joining them can
			// match; the candidates are the entries of the face owning the edge's polygon, or
			// every edge when there is no Mesh.
			if (matchFirst) {
				IndexSuccession es;

				if (getMesh() == null)
					es = successionOf(KIND_EDGE);

				else

					es = getSuccession(KIND_FACE, getFaceId(getMesh().getEdgePolygon(entityIndex) - 1));

				if (es == null)
					return 0;

				while (es.hasNext()) {
					int foundEdge = es.next();

					if (edgeSentinel.connects(edgeData, foundEdge - 1, firstVertex, secondVertex))
						return foundEdge;
				}
			}

			else {
				// The last topological edge that listed firstVertex; its data must hold
				// firstVertex right next to secondVertex, on either side, for a match.
				int refs = vertexRefs.get(firstVertex - 1);

				if (refs == 0)
					return 0;

				int[] data = edgeData;
				// data[refs - 1] is the record offset; four slots further on lies the data length,
				// and the vertex list follows it.
				int index = data[refs - 1] + EntityBase.KIND_FOUR;
				int count = data[index++];

				for (int i = 0; i < count; i++) {
					if (data[index + i] == firstVertex
							&& (i > 0 && data[index + i - 1] == secondVertex
							|| i < count - 1 && data[index + i + 1] == secondVertex))
						return refs;
				}
			}
		}

		return 0;
	}

	int addEdge(int[] vertices) {
		return addEdge(vertices, false, false);
	}

	/**
	 * Appends an edge, preferring a LineEdge or ArcEdge when asked and when the vertices fit;
	 * returns the new edge count, which is the new edge's 1-based id, or 0 when the array is
	 * missing or full.
	 */
	int addEdge(int[] vertices, boolean fitLine, boolean fitArc) {
		if (edges == null || edges.length == edgeCount) {
			Messages.debugMsg("Failed to add section edge");
			return 0;
		}

		Edge edge;

		if (fitLine && isLinear(vertices))
			edge = new LineEdge(edgeCount, vertices);

		else if (fitArc && isCircular(vertices))
			edge = new ArcEdge(edgeCount, vertices);

		else
			edge = new Edge(edgeCount, vertices);

		edges[edgeCount++] = edge;

		valid = false;

		return edgeCount;
	}

	/**
	 * Appends an ArcEdge with explicit geometry. A ratio within 1e-9 of one is snapped to one so
	 * the edge is marked as a circle, and a vertex list whose first and last entries match gets
	 * FLAG_4096, which markVertices treats as having no endpoints.
	 */
	boolean addArcEdge(int[] vertices, PAN_CtlPoint center, double radius, double ratio, double angle,
					   PAN_CtlPoint majorAxis, PAN_CtlPoint minorAxis) {
		if (edges == null || edges.length == edgeCount) {
			Messages.debugMsg("Failed to add section arc!");
			return false;
		}

		if (Math.abs(1.0 - ratio) < 1.0e-9)
			ratio = 1.0;

		int lastIndex = vertices == null ? 0 : vertices.length - 1;
		int zeroFlag = lastIndex > 0 && vertices[0] == vertices[lastIndex]
				? FLAG_4096
				: 0;

		// The arc bit (FLAG_2 circle, FLAG_4 ellipse) and the center and major axis bits let
		// packEdges and edgeAt keep the arc and its geometry.
		ArcEdge arc = new ArcEdge(edgeCount, vertices, (short) (zeroFlag | (ratio == 1.0 ? FLAG_2 : FLAG_4)
				| (isFinite(center) ? FLAG_16 : 0) | (isFinite(majorAxis) ? FLAG_16384 : 0)));
		// The setters drop non-finite points and values, leaving the field defaults in place.
		arc.setCenter(center == null ? null : new PAN_CtlPoint(center));
		arc.setRadius(radius);
		arc.setRatio(ratio);
		arc.setStartAngle(angle);

		arc.setMajorAxis(majorAxis == null ? null : new PAN_CtlPoint(majorAxis));
		arc.setMinorAxis(minorAxis == null ? null : new PAN_CtlPoint(minorAxis));
		edges[edgeCount++] = arc;
		valid = false;

		return true;
	}

	boolean addArcEdge(int[] vertices, PAN_CtlPoint center, double radius, double ratio, double angle) {
		return addArcEdge(vertices, center, radius, ratio, angle, null, null);
	}

	boolean addArcEdge(int[] vertices, PAN_CtlPoint center, double radius) {
		return addArcEdge(vertices, center, radius, 1.0, 0.0);
	}

	boolean addLineEdge(int[] vertices) {
		// The subscript is evaluated before the constructor argument, so the LineEdge receives the
		// incremented count, which is its 1-based id.
		edges[edgeCount++] = new LineEdge(edgeCount, vertices);
		valid = false;

		return true;
	}

	/**
	 * Places an edge at a 0-based index and sets the count to index + 1, so setting a lower index
	 * shortens the visible edge list.
	 */
	boolean setEdge(int index, int[] vertices) {
		if (edges == null || edges.length <= index) {
			Messages.debugMsg("Failed to set topological edge. Index out of range! ");
			return false;
		}

		if (edges[index] == null)
			edges[index] = new Edge(index, vertices);

		else
			edges[index].setData(vertices);

		edgeCount = index + 1;
		return true;
	}

	/**
	 * Grows the array by one slot and copies over the first edgeCount edges.
	 */
	void growEdges() {
		Edge[] old = edges;
		edges = new Edge[old == null ? 0 : old.length + 1];
		System.arraycopy(old, 0, edges, 0, edgeCount);
	}

	/**
	 * As in addLineEdge, the new Face gets the incremented count as its id; a RuntimeException
	 * such as a full or missing array is logged and gives 0.
	 */
	int addFace(int[] data, short flags) {
		try {
			faces[faceCount++] = new Face(faceCount, data, flags);
		} catch (RuntimeException e1) {
			Messages.debugMsg("Failed to add section face", e1);
			return 0;
		}

		valid = false;
		return faceCount;
	}

	/**
	 * Turns a ray hit on mesh entities into a hit on topological ones. Face hits take the
	 * polygon's face id; edge hits become the matching topological edge or fall back to the
	 * polygon's face; vertex hits that are not flagged endpoints become hits on the edge that
	 * holds them. The hit's face id is then set from its polygon.
	 */
	boolean resolveHit(IntersectionHit hit) {
		if (isValid()) {
			// While valid is still true no topology has been added or read, so the hit is emptied
			// instead of mapped.
			clearHit(hit);
			return true;
		}

		if (hit == null) {
			Messages.error("Ray tracing hit not valid");
			return false;
		}

		switch (hit.getType()) {
			case KIND_FACE: {
				hit.setEntityId(getFaceId(hit.getEntityId() - 1));
				break;
			}

			case KIND_EDGE: {
				int foundEdge = findEntity(KIND_EDGE, hit.getEntityId());
				if (foundEdge == 0)
					return resolveRayHit(hit);

				hit.setEntityId(foundEdge);
				break;
			}

			case KIND_VERTEX: {
				if (!isVertexFlagged(hit.getEntityId() - 1)) {
					int foundEdge = findEntity(KIND_VERTEX, hit.getEntityId());
					if (foundEdge == 0)
						return resolveRayHit(hit);

					hit.setEntityId(foundEdge);
					hit.setType(KIND_EDGE);
				}

				break;
			}

			default:
				Messages.error("Ray tracing hit type not valid");
				return false;
		}

		hit.setFaceId(getFaceId(hit.getPolygonId() - 1));
		return true;
	}

	/**
	 * Sums the areas of all mesh polygons whose face id equals faceId; any failure, such as a
	 * missing Mesh, gives 0.
	 */
	double computeFaceArea(int faceId) {
		try {
			double area = 0.0;

			Mesh mesh = getMesh();
			for (IndexSuccession it = mesh.getPolygons(); it.hasNext(); ) {
				int id = it.next();
				if (getFaceId(id - 1) == faceId)
					area += mesh.getPolygonArea(id);
			}

			return area;
		} catch (Exception e1) {
			Messages.error("Failed to compute face area", e1);
			return 0.0;
		}
	}

	double getEdgeLength(int index) {
		try {
			index--;

			Edge edge = edgeAt(index);

			return edge.getLength();
		} catch (Exception e1) {
			Messages.error("Failed to compute edge length", e1);
			return 0.0;
		}
	}

	final BitArray getFaceIds() {
		return faceIds;
	}

	synchronized boolean clearFaceIds() {
		if (faceIds == null)
			return false;

		faceIds.clear();
		return true;
	}

	/**
	 * The bit width comes from capacity: halving 5 gives 2, 1 and then 0, so three bits, enough
	 * for ids up to 7. Without a positive capacity no array is created, and an existing array is
	 * only resized.
	 */
	public boolean initFaceIds(int newSize, int checkSize) {
		if (faceIds == null) {
			int currentCapacity = capacity;
			if (currentCapacity > 0) {
				byte n = 0;

				do {
					n++;
				}
				while ((currentCapacity = currentCapacity / 2) > 0);

				faceIds = new BitArray(n, newSize);
			}
		} else {
			faceIds.resize(newSize);
		}

		return true;
	}

	/**
	 * Shrinks the id array to the current polygon count when it holds more entries than that.
	 */
	synchronized void trimFaceIds() {
		if (faceIds != null && getMesh() != null && faceIds.size() > getMesh().getPolygonCount())
			faceIds.truncate(getMesh().getPolygonCount());
	}

	/**
	 * The next vertex query rebuilds both caches.
	 */
	void clearTopologyCache() {
		vertexRefs = null;
		vertexMask = null;
	}

	/**
	 * The copy shares the entity arrays and vertex caches with this instance, while face ids are
	 * copied one by one through setFaceId on the new owner; a length mismatch gives null.
	 */
	synchronized MeshAttribute copyFor(SectionedMesh owner) throws OutOfMemoryError {

		MeshAttribute copy = new MeshAttribute(owner);

		copy.capacity = capacity;
		copy.faceCount = faceCount;
		copy.edgeCount = edgeCount;
		copy.cachedVertexCount = cachedVertexCount;

		copy.faces = faces;
		copy.faceData = faceData;
		copy.edgeData = edgeData;
		copy.edges = edges;
		copy.vertexMask = vertexMask;
		copy.vertexRefs = vertexRefs;
		copy.valid = valid;

		if (faceIds != null && getMesh().getPolygonCount() > 0) {
			try {
				for (int i = 0; i < getMesh().getPolygonCount(); i++)
					copy.setFaceId(i, getFaceId(i));
			}

			catch (ArrayIndexOutOfBoundsException e1) {
				Messages.error("Can't set face ID array: inconsistence in array length", e1);
				return null;
			}
		}
		return copy;
	}

	synchronized boolean matches(MeshAttribute target, boolean strict) {
		return true;
	}

	/**
	 * Two attributes are equal when their owners are equal.
	 */
	@Override
	public synchronized boolean equals(Object obj) {

		if (obj instanceof MeshAttribute)
			return getOwner().equals(((MeshAttribute) obj).getOwner());

		else
			return false;
	}

	/**
	 * Vertex ids must be flagged vertices, checked at ID - 1, and edge and face ids must lie in
	 * 1..count. Failures are logged at debug level when ignore is set and as errors otherwise, and
	 * return false.
	 */
	protected boolean checkId(int ID, int kind, String message, boolean ignore) {
		boolean isEdge = false;

		if (kind == KIND_VERTEX) {
			if (!isVertexFlagged(ID - 1)) {
				message = "Failed to get vertex " + message + ": Vertex ID not valid";

				if (ignore)
					Messages.debugMsg(message);
				else
					Messages.error(message);
				return false;
			}
		} else if (kind == KIND_EDGE || kind == KIND_FACE) {
			if (ID < 1 || ID > countOf(kind)) {
				isEdge = kind == KIND_EDGE;
				message = "Failed to get " + (isEdge ? "edge " : "face ") + message + ": "
						+ (isEdge ? "Edge" : "Face") + " ID not valid";

				if (ignore)
					Messages.debugMsg(message);
				else
					Messages.error(message);
				return false;
			}
		}

		else {
			message = "Failed to get entity " + message + ": Bad entity type";

			if (ignore)
				Messages.debugMsg(message);
			else
				Messages.error(message);
			return false;
		}

		return true;
	}

	/**
	 * Requires the topology flag; without it both caches stay null and the last cached count is
	 * returned. The bit width for edge numbers is one plus the number of halvings: 5 edges halve
	 * to 2 and 1 before 0, so three bits. Each edge then records itself for its vertices and flags
	 * its endpoints, and the set bits are counted.
	 */
	private synchronized int buildVertexMask() {
		if (!hasTopologyFlag())
			return cachedVertexCount;

		byte n = 1;
		int i = countOf(KIND_EDGE);

		while ((i = i / 2) > 0)
			n++;

		vertexRefs = new BitArray(n, getOwner().getVertexCount());

		vertexMask = new BitSet(getOwner().getVertexCount());

		BitArray refs = vertexRefs;
		BitSet mask = vertexMask;
		int edge = 0;

		while (edge < countOf(KIND_EDGE))
			edgeSentinel.markVertices(edgeData, edge++, refs, mask);

		cachedVertexCount = 0;

		for (i = 0; i < getOwner().getVertexCount(); i++) {
			if (mask.get(i))
				cachedVertexCount++;
		}

		return cachedVertexCount;
	}

	/**
	 * Walks the vertex ids of isolated edges in edge order, skipping those isVertexFlagged
	 * rejects. findNext returns 0 once no edge is left, and hasNext is true while the pending id
	 * is negative, which is the form of encoded arc sample ids.
	 */
	private synchronized IndexSuccession edgeEnumeration() {

		return (new IndexSuccession() {

			private IndexSuccession edgeIds = successionOf(MeshAttribute.KIND_EDGE);
			private IndexSuccession current = nextSub();
			private int next = findNext();

			public boolean hasNext() {
				return next < 0;
			}

			public int next() throws NoSuchElementException {
				if (!hasNext())
					throw new NoSuchElementException("Out of enumerator scoop");

				int result = next;

				next = findNext();

				return result;
			}

			private int findNext() {
				int candidate;

				do {
					candidate = advance();
				}
				while (candidate != 0 && !isVertexFlagged(candidate - 1));

				return candidate;
			}

			private int advance() {
				if (current == null)
					return 0;

				if (current.hasNext())
					return current.next();
				else {
					current = nextSub();
					return advance();
				}
			}

			private IndexSuccession nextSub() {
				while (edgeIds != null && edgeIds.hasNext()) {
					int edgeId = edgeIds.next();

					if (isEdgeIsolated(edgeId)) {
						IndexSuccession vertices = getOwner().getEdgeVertices(edgeId);

						if (vertices != null)
							return vertices;
					}
				}

				return null;
			}
		});
	}

	/**
	 * Yields the flagged mesh vertices as 0-based positions, then the ids from edgeEnumeration; a
	 * 0 from fetch marks the end.
	 */
	private synchronized IndexSuccession vertexEnumeration() {
		if (vertexMask == null)
			buildVertexMask();

		final IndexSuccession vertices = new IndexSuccession() {

			private int index = 0;

			private boolean ready = scan();

			public boolean hasNext() {
				return ready;
			}

			public int next() throws NoSuchElementException {
				if (!hasNext())
					throw new NoSuchElementException("Out of enumerator scoop");

				int vertex = index;

				ready = scan();

				return vertex;
			}

			private boolean scan() {
				boolean found = false;

				while (index < getOwner().getVertexCount() && !found)
					found = isVertexFlagged(index++);

				return found;
			}
		};
		final IndexSuccession edgeIter = edgeEnumeration();

		return (new IndexSuccession() {
			int pending = fetch();

			public boolean hasNext() {
				return pending != 0;
			}

			public int next() throws NoSuchElementException {
				if (!hasNext())
					throw new NoSuchElementException("Out of enumerator scoop");

				int result = pending;
				pending = fetch();

				return result;
			}

			private int fetch() {
				if (vertices.hasNext())
					return vertices.next();
				else if (edgeIter.hasNext())
					return edgeIter.next();
				else
					return 0;
			}
		});
	}

	/**
	 * Returns 0 when the position lies beyond the edge's data list or the lookup fails.
	 */
	private synchronized int getEdgeVertex(int edge, int index) {
		try {
			return edgeSentinel.readDataAt(edgeData, edge - 1, index);
		}

		catch (ArrayIndexOutOfBoundsException e1) {
			Messages.debugMsg("Unable to get edge vertex", e1);
		}

		catch (NullPointerException e1) {
			Messages.error("Unable to get edge vertex", e1);

		}

		return 0;
	}

	/**
	 * Fills the data lists of every face and then every edge from the bit array, in id order. Each
	 * list is a count in the stream-given width, followed by ids in a width derived from the
	 * highest id: 8 edges give 7, 3, 1, so three bits per edge id. Ids are stored minus one and
	 * restored plus one.
	 */
	private synchronized boolean restoreTopology(BitArray array, byte edgeBits, byte vertexBits) {
		int n1 = getOwner().getVertexCount() - 1;
		int n2 = countOf(KIND_EDGE) - 1;

		byte edgeIndexBits = 0;
		byte vertexIndexBits = 0;

		do {
			edgeIndexBits++;
		}
		while ((n2 = n2 / 2) > 0);

		do {
			vertexIndexBits++;
		}
		while ((n1 = n1 / 2) > 0);

		int pos = 0;
		Face[] list1 = faces;
		for (int i = 0; i < countOf(KIND_FACE); i++) {
			int count = array.readBits(pos, edgeBits);
			pos += edgeBits;
			int[] loops = count > 0 ? new int[count] : null;
			for (int j = 0; j < count; j++) {
				loops[j] = array.readBits(pos, edgeIndexBits) + 1;
				pos += edgeIndexBits;
			}
			// Missing entities are created with their 1-based id.
			if (list1[i] == null)
				list1[i] = new Face(i + 1);
			list1[i].setData(loops);
		}

		Edge[] list2 = edges;
		for (int i = 0; i < countOf(KIND_EDGE); i++) {
			if (list2[i] == null)
				list2[i] = new Edge(i + 1);
			Edge edge = list2[i];
			int count = array.readBits(pos, vertexBits);
			pos += vertexBits;
			int[] vertices = null;
			if (count > 0) {
				// The edge's existing array is reused when its length equals count.
				vertices = edge.getData();
				if (vertices == null || count != vertices.length)
					vertices = new int[count];
			}
			for (int j = 0; j < count; j++) {
				vertices[j] = array.readBits(pos, vertexIndexBits) + 1;
				pos += vertexIndexBits;
			}
			edge.setData(vertices);
		}

		return true;
	}

	/**
	 * Retries the hit as a hit on its polygon's face; the recursion ends because face hits never
	 * fall back again.
	 */
	private boolean resolveRayHit(IntersectionHit hit) {
		if (hit == null) {
			Messages.error("Ray tracing hit not valid");
			return false;
		}

		hit.setEntityId(hit.getPolygonId());
		hit.setType(KIND_FACE);
		hit.setHitObject(hit.getHitObject());

		return resolveHit(hit);
	}

	private void clearHit(IntersectionHit hit) {
		if (hit == null) {
			Messages.error("Ray tracing hit not valid");
			return;
		}

		hit.setEntityId(0);
		hit.setType(KIND_NONE);
		hit.setHitObject(null);
	}

	/**
	 * Two vertices always count as linear. Otherwise the direction from the first vertex to each
	 * other vertex must be parallel to the direction to the middle vertex: both are unit vectors,
	 * so the norm of their cross product is the sine of the angle between them and must stay at or
	 * below 1e-3. The loop stops before index 0, whose direction would be zero.
	 */
	private boolean isLinear(int[] vertices) {
		int n = vertices == null ? 0 : vertices.length;

		if (n < 2)
			return false;

		else if (n == 2)
			return true;

		Geometry geometry = getOwner();
		PAN_CtlPoint a = scratchPoints[0] = geometry.getVertex(vertices[0], scratchPoints[0]);
		PAN_CtlPoint b = scratchPoints[1] = geometry.getVertex(vertices[n / 2], scratchPoints[1])
				.offset(a).normalize();

		while (n-- > 1) {
			if ((scratchPoints[2] = geometry.getVertex(vertices[n], scratchPoints[2]).offset(a)
					.normalize())
					.cross(b, scratchPoints[2]).norm() > 1.0e-3)
				return false;
		}

		return true;
	}

	/**
	 * Fits a circle through the first vertex and those at one and two thirds of the list, such as
	 * indices 0, 3 and 6 for nine vertices. Every other vertex must then lie at the same distance
	 * from the center within a relative 1e-12. Fewer than three vertices, or a null center from
	 * GeomMath.circleCenter, give false.
	 */
	private boolean isCircular(int[] vertices) {
		int n = vertices == null ? 0 : vertices.length;

		if (n < 3)
			return false;

		Geometry geometry = getOwner();
		scratchPoints[0] = geometry.getVertex(vertices[0], scratchPoints[0]);
		scratchPoints[1] = geometry.getVertex(vertices[n / 3], scratchPoints[1]);
		scratchPoints[2] = geometry.getVertex(vertices[2 * n / 3], scratchPoints[2]);

		PAN_CtlPoint center = GeomMath.circleCenter(scratchPoints, null);

		if (center == null)
			return false;

		double r = scratchPoints[0].offset(center).norm();

		while (n-- > 1) {
			double r1 = geometry.getVertex(vertices[n], scratchPoints[0]).offset(center).norm();

			if (Math.abs(r1 - r) / r > 1.0e-12)
				return false;
		}

		return true;
	}

	private static final boolean isFinite(double d) {
		return !Double.isNaN(d) && !Double.isInfinite(d);
	}

	private static final boolean isFinite(PAN_CtlPoint point) {
		return point == null ? false : isFinite(point.x, point.y, point.z);
	}

	private static final boolean isFinite(double x, double y, double z) {
		return isFinite(x) && isFinite(y) && isFinite(z);
	}

	// Arc sample ids are negative: the edge number above the low byte, the sample number in it.
	private static int encode(int index, int sample) {
		return -(index << 8) - sample;
	}

	/**
	 * Inverse of encode for samples up to 255; the sample occupies the low eight bits, so larger
	 * sample numbers would spill into the edge number.
	 */
	private static int decodeFirst(int encoded) {
		return -encoded >> 8;
	}

	private static int decodeSecond(int encoded) {
		return -encoded & 255;
	}

	/**
	 * Doubles the length, but never past required and always by at least one: grownLength(0, 5) =
	 * 1, grownLength(1024, 3000) = 2048.
	 */
	private static int grownLength(int length, int required) {
		return length + Math.min(required - length, Math.max(length, 1));
	}

	Object self() {
		return this;
	}

	/**
	 * Takes over the arrays and caches of another MeshAttribute by reference; owner, mesh and
	 * stateFlags stay as they are.
	 */
	void copyState(Object source) {
		if (source == null || !(source instanceof MeshAttribute))
			return;

		MeshAttribute from = (MeshAttribute) source;

		cachedVertexCount = from.cachedVertexCount;
		edgeCount = from.edgeCount;
		faceCount = from.faceCount;
		capacity = from.capacity;
		faceData = from.faceData;
		edgeData = from.edgeData;
		faces = from.faces;
		edges = from.edges;
		vertexMask = from.vertexMask;
		vertexRefs = from.vertexRefs;
		faceIds = from.faceIds;
		valid = from.valid;
	}

	int getFaceCount() {
		return faceCount;
	}

	int getEdgeCount() {
		return edgeCount;
	}

	/**
	 * Must be set, or read from the stream, before buildVertexMask will build the vertex caches.
	 */
	void setTopologyFlag() {
		stateFlags |= BIT_1;
	}

	boolean hasTopologyFlag() {
		return (stateFlags & BIT_1) != 0;
	}

	// Flattens the faces into faceData: one record offset per face, followed by the records.
	private void packFaces() {
		Face[] list1 = faces;
		if (list1 == null)
			return;
		int total = 0;
		for (int i = 0; i < faceCount; i++)
			total += list1[i].size();
		// The offsets come first, one per face: two faces without data, center or axis, each seven
		// ints long, give a 16-int array with offsets 2 and 9.
		int[] indices = new int[faceCount + total];
		int idx = faceCount;
		for (int i = 0; i < faceCount; i++) {
			indices[i] = idx;
			idx = list1[i].write(indices, idx);
		}
		faceData = indices;
		// Dropping the objects switches every lookup to the packed records; every face slot up to
		// faceCount must be filled before this runs.
		faces = null;
	}

	// Flattens the edges into edgeData: one record offset per edge, followed by the records.
	private void packEdges() {
		Edge[] list1 = edges;
		if (list1 == null)
			return;
		int total = 0;
		for (int i = 0; i < edgeCount; i++)
			total += list1[i].size();
		int[] indices = new int[edgeCount + total];
		int idx = edgeCount;
		for (int i = 0; i < edgeCount; i++) {
			indices[i] = idx;
			idx = list1[i].write(indices, idx);
		}
		edgeData = indices;
		// As with faces, every edge slot up to edgeCount must be filled, and later lookups read
		// edgeData.
		edges = null;
	}

	/**
	 * Returns the stored edge while edges are unpacked. Once packed, it picks a sentinel in the
	 * same flag order as readFrom, arc then line then loop, and loads the whole record into it, so
	 * the result is only good until the next call.
	 */
	private Edge edgeAt(int index) {
		if (edges != null)
			return edges[index];
		int flags = edgeSentinel.readFlags(edgeData, index);
		Edge result;
		if ((flags & FLAG_6) != 0)
			result = arcSentinel;
		else if ((flags & FLAG_1) != 0)
			result = lineSentinel;
		else if ((flags & FLAG_8) != 0)
			result = loopSentinel;
		else
			result = edgeSentinel;
		result.read(edgeData, index);
		return result;
	}

	void packAll() {
		packFaces();
		packEdges();
	}

	/**
	 * Edge chosen for FLAG_8 records; it differs from Edge only in reporting the KIND_VERTEX value
	 * as its kind.
	 */
	private class LoopEdge extends Edge implements Serializable {

		LoopEdge(int index) {
			super(index);
		}

		LoopEdge(int index, int[] data) {
			super(index, data);
		}

		LoopEdge(int index, short flags) {
			super(index, flags);
		}

		LoopEdge(int index, int[] data, short flags) {
			super(index, data, flags);
		}

		@Override
		int kind() {
			return KIND_VERTEX;
		}
	}

	/**
	 * Edge lying on a circular or elliptic arc. Its geometry comes from explicit values, the
	 * stream or a packed record, and missing pieces are derived from one another; an arc with no
	 * vertex ids generates encoded sample ids, which getArcPoint and isVertexFlagged decode.
	 */
	private class ArcEdge extends Edge implements VueArcInfo, Serializable {

		/**
		 * Unknown values are marked by a zero ratio, a negative radius and NaN angles until set.
		 */
		double ratio = 0.0;
		double radius = -1.0;
		double startAngle = Double.NaN;
		double endAngle = Double.NaN;

		PAN_CtlPoint center = null;
		PAN_CtlPoint majorAxis = null;
		PAN_CtlPoint minorAxis = null;
		PAN_CtlPoint normal = null;

		ArcEdge(int index) {
			super(index);
		}

		ArcEdge(int index, int[] data) {
			super(index, data, FLAG_2);
		}

		ArcEdge(int index, short flags) {
			super(index, flags);
		}

		ArcEdge(int index, int[] data, short flags) {
			super(index, data, flags);
		}

		@Override
		int kind() {
			return EDGE_ARC;
		}

		public double getRadius() {
			return radius;
		}

		void setRadius(double radius) {
			if (isFinite(radius))
				this.radius = radius;
		}

		/**
		 * A zero ratio is derived once from the axes and then kept: a minor axis of length 2 over
		 * a major axis of length 4 gives 0.5.
		 */
		public double getRatio() {
			if (ratio == 0.0 && majorAxis != null && minorAxis != null)
				ratio = minorAxis.norm() / majorAxis.norm();

			return ratio;
		}

		void setRatio(double ratio) {
			if (isFinite(ratio))
				this.ratio = ratio;
		}

		void setStartAngle(double angle) {
			if (isFinite(angle))
				startAngle = angle;
		}

		void setEndAngle(double angle) {
			if (isFinite(angle))
				endAngle = angle;
		}

		public double getStartAngle() {
			return startAngle;
		}

		public double getEndAngle() {
			return endAngle;
		}

		/**
		 * Copies the center into inout, allocating a point if needed; a missing center yields null
		 * rather than inout.
		 */
		public PAN_CtlPoint getCenter(PAN_CtlPoint inout) {
			PAN_CtlPoint point = centerPoint();

			if (point == null)
				inout = null;
			else if (inout == null)
				inout = new PAN_CtlPoint(point);
			else
				inout.setPoint(point);

			return inout;
		}

		PAN_CtlPoint centerPoint() {
			return center;
		}

		void setCenter(PAN_CtlPoint center) {
			this.center = isFinite(center) ? center : null;
		}

		public PAN_CtlPoint getNormal(PAN_CtlPoint inout) {
			return computeNormal(inout);
		}

		public PAN_CtlPoint getMajorAxis(PAN_CtlPoint inout) {
			PAN_CtlPoint point = majorAxisPoint();

			if (point == null)
				inout = null;
			else if (inout == null)
				inout = new PAN_CtlPoint(point);
			else
				inout.setPoint(point);

			return inout;
		}

		PAN_CtlPoint majorAxisPoint() {
			return majorAxis;
		}

		void setMajorAxis(PAN_CtlPoint majorAxis) {
			this.majorAxis = isFinite(majorAxis) ? majorAxis : null;
		}

		public PAN_CtlPoint getMinorAxis(PAN_CtlPoint inout) {
			PAN_CtlPoint point = minorAxisPoint();

			if (point == null)
				inout = null;
			else if (inout == null)
				inout = new PAN_CtlPoint(point);
			else
				inout.setPoint(point);

			return inout;
		}

		PAN_CtlPoint minorAxisPoint() {
			return minorAxis;
		}

		void setMinorAxis(PAN_CtlPoint minorAxis) {
			this.minorAxis = isFinite(minorAxis) ? minorAxis : null;
		}

		/**
		 * Uses the ellipse arc length formula when the arc has at least three vertex ids and
		 * finite, positive geometry; otherwise falls back to the length of the vertex polyline.
		 */
		@Override
		double getLength() {
			if (dataLength() > 2
					&& center != null && isFinite(endAngle) && isFinite(startAngle)
					&& isFinite(radius) && radius > 0.0 && isFinite(ratio) && ratio > 0.0)

				return GeomMath.ellipseArcLength(radius, ratio, startAngle, endAngle, false);

			else
				return super.getLength();
		}

		@Override
		PAN_CtlPoint getMidpoint(PAN_CtlPoint inout) {
			if (!hasSpecialFlag() && normal == null)
				Messages.error("Failed to compute middle point for Arc : not enough information",
						new Exception("Failed to compute middle point for Arc : not enough information"));

			Pan2DArc arc = new Pan2DArc();

			arc.setRadius(radius);
			arc.setRatio(ratio);
			arc.setMinorAxis(minorAxis);
			arc.setMajorAxis(majorAxis);
			arc.setClosed(false);
			arc.setCenter(center);

			double start = GeomMath.toEllipseAngle(startAngle, ratio);
			double end = GeomMath.toEllipseAngle(endAngle, ratio);

			if (inout == null)
				inout = new PAN_CtlPoint();

			return GeomMath.arcMidpoint(arc, start, end, inout, null);
		}

		@Override
		void readFrom(ConvertedInputStream in, byte flags) throws IOException {
			super.readFrom(in, flags);
			int n = dataLength();
			boolean b1 = (getFlags() & FLAG_16) != 0;
			if (b1)
				setCenter(new PAN_CtlPoint(in.readFloat(), in.readFloat(), in.readFloat()));

			b1 = (getFlags() & FLAG_1024) != 0;
			if (b1)
				normal = new PAN_CtlPoint(in.readFloat(), in.readFloat(), in.readFloat());

			boolean hasMajorAxis = (getFlags() & FLAG_16384) != 0;
			if (hasMajorAxis) {
				majorAxis = new PAN_CtlPoint(in.readFloat(), in.readFloat(), in.readFloat());

				// With no vertices to derive a normal from, a vector perpendicular to the major
				// axis is built by swapping components: (x, y, z) gives (0, -z, y), whose dot
				// product with it is zero.
				if (normal == null && n == 0) {
					if (majorAxis.z != 0.0)
						normal = new PAN_CtlPoint(0.0, -majorAxis.z, majorAxis.y);

					else
						normal = new PAN_CtlPoint(majorAxis.y, -majorAxis.x, majorAxis.z);
				}
			} else if (normal != null && n == 0) {
				// Mirror case, a major axis perpendicular to the stored normal: a normal of (0, 0,
				// 1) gives (1, 0, 0).
				if (normal.z != 0.0)
					majorAxis = new PAN_CtlPoint(normal.z, 0.0, -normal.x);

				else
					majorAxis = new PAN_CtlPoint(normal.y, -normal.x, normal.z);
			}

			if (normal != null && majorAxis != null)
				minorAxis = normal.cross(majorAxis);

			// A streamed radius rescales the major axis to that length; otherwise the axis length
			// becomes the radius.
			b1 = (getFlags() & FLAG_128) != 0;
			if (b1) {
				radius = in.readFloat();

				if (majorAxis != null)
					majorAxis.normalize().scale(radius);
			} else if (majorAxis != null)
				radius = majorAxis.norm();

			// A streamed ratio scales the minor axis to the major length times the ratio; without
			// one the ratio comes from the axes or defaults to a circle.
			b1 = (getFlags() & FLAG_64) != 0;
			if (b1) {
				ratio = in.readFloat();

				if (minorAxis != null)
					minorAxis.normalize().scale(majorAxis.norm() * ratio);
			} else if (hasMajorAxis && minorAxis != null)
				ratio = minorAxis.norm() / majorAxis.norm();
			else
				ratio = 1.0;

			if ((getFlags() & FLAG_256) != 0) {
				setStartAngle(in.readFloat());
				setEndAngle(in.readFloat());
			} else if (n == 0) {
				setStartAngle(0.0);
				setEndAngle(2.0 * Math.PI);
			}

			if (n == 0)
				generateVertices();

			updateValues();
		}

		/**
		 * Fills an unknown end angle from the sweep and any missing axis, but only when there are
		 * at least three vertex ids to measure from.
		 */
		void updateValues() {
			if (dataLength() > 2) {

				if (center != null && !isFinite(endAngle) && isFinite(startAngle))
					setEndAngle(getStartAngle() + computeSweep());

				if (majorAxis == null || minorAxis == null)
					computeAxes(normal);
			} else if (dataLength() > 0)
				Messages.debugMsg("(Arc - updateValues) less than 3 tessellation points! ");
		}

		/**
		 * Returns the stored normal object itself when there is one. Otherwise takes the first
		 * vertex and those at one and two thirds of the list and crosses the two successive
		 * differences, writing the result into inout.
		 */
		PAN_CtlPoint computeNormal(PAN_CtlPoint inout) {
			if (normal != null)
				return normal;

			int n = dataLength();

			if (n < 3) {
				Messages.debugMsg("Failed to compute arc normal: Don't have enought points");
				return null;
			}

			Geometry geometry = getOwner();
			PAN_CtlPoint a = scratchPoints[0] = geometry.getVertex(dataAt(0), scratchPoints[0]);
			PAN_CtlPoint b = scratchPoints[1] = geometry.getVertex(dataAt(n / 3),
					scratchPoints[1]);
			PAN_CtlPoint c = scratchPoints[2] = geometry.getVertex(dataAt(2 * n / 3),
					scratchPoints[2]).offset(b);

			return b.offset(a).cross(c, inout).normalize();
		}

		/**
		 * Derives a missing major axis from the minor axis and the normal, or from the start angle
		 * and the direction to the first vertex; then a missing minor axis as normal cross major
		 * scaled by the ratio. Returns whether both axes now exist.
		 */
		boolean computeAxes(PAN_CtlPoint normal) {
			if (majorAxis == null || minorAxis == null) {
				if (normal == null) {
					normal = scratchPoints[2] = computeNormal(scratchPoints[2]);

					if (normal == null) {
						Messages.debugMsg("Failed to compute arc axes: Normal is not valid");
						return majorAxis != null && minorAxis != null;
					}
				}

				double ratio = getRatio();

				if (majorAxis == null)
					if (minorAxis != null) {
						if (isFinite(radius) && radius >= 0.0)
							majorAxis = minorAxis.cross(normal).normalize().scale(radius);

						else if (isFinite(ratio) && ratio > 0.0)
							majorAxis = minorAxis.cross(normal).scale(1.0 / ratio);

						else
							Messages.debugMsg("Failed to compute arc major axis: Neither radius, nor ratio are valid");
					} else if (center == null)
						Messages.debugMsg("Failed to compute arc major axis: Center is not valid");
					else if (!isFinite(startAngle))
						Messages.debugMsg("Failed to compute arc major axis: Start angle is not valid");
					else if (isFinite(radius) && !(radius < 0.0)) {
						// The direction to the first vertex, turned by the start angle about the
						// normal, scaled to the radius.
						double angle = getStartAngle();
						PAN_CtlPoint center = centerPoint();

						PAN_CtlPoint axis1 = MeshAttribute.this.getOwner()
								.getVertex(dataAt(0), null)
								.offset(center).normalize();
						PAN_CtlPoint axis2 = scratchPoints[1] = normal.cross(axis1,
								scratchPoints[1]);

						majorAxis = axis1.scale(Math.cos(angle))
								.offset(axis2.scale(Math.sin(angle)))
								.scale(radius);
					} else

						Messages.debugMsg("Failed to compute arc major axis: Radius is not valid");

				if (minorAxis == null)
					if (majorAxis == null)

						Messages.debugMsg("Failed to compute arc minor axis: Major axis is not valid");
					else if (isFinite(ratio) && ratio > 0.0)
						minorAxis = normal.cross(majorAxis).scale(ratio);

					else
						Messages.debugMsg("Failed to compute arc minor axis: Ratio is not valid");
			}

			return majorAxis != null && minorAxis != null;
		}

		/**
		 * Angle between the directions from the center to the first and last vertex, taken as the
		 * reflex angle when the middle vertex sees the chord at an acute angle. For a quarter arc
		 * the middle vertex sees the ends at 135 degrees, the dot product is negative and the
		 * sweep stays 90; on a 270 degree arc it sees them at 45 degrees, so the sweep becomes
		 * 270.
		 */
		double computeSweep() {
			int n = dataLength();
			double sweep = 0.0;
			Geometry geometry = getOwner();
			PAN_CtlPoint center = centerPoint();

			if (n < 3)
				Messages.debugMsg("Failed to compute arc sweep angle: Don't have enought points");
			else if (center == null)
				Messages.debugMsg("Failed to compute arc sweep angle: Arc center is not valid");
			else {
				PAN_CtlPoint a = scratchPoints[0] = geometry.getVertex(dataAt(0), scratchPoints[0])
						.offset(center).normalize();
				PAN_CtlPoint p2 = scratchPoints[1] = geometry.getVertex(dataAt(n - 1),
								scratchPoints[1])
						.offset(center).normalize();
				PAN_CtlPoint p3 = scratchPoints[2] = geometry.getVertex(dataAt(n / 2),
								scratchPoints[2])
						.offset(center).normalize();
				double dot = a.dot(p2);

				// Rounding can push the dot product of unit vectors just past plus or minus one,
				// where acos returns NaN, so it is clamped.
				sweep = Math
						.acos(dot > 1.0 ? 1.0 : (dot < -1.0 ? -1.0 : dot));

				if (a.offset(p3).dot(p2.offset(p3)) > 0.0)
					sweep = 2.0 * Math.PI - sweep;
			}

			return sweep;
		}

		/**
		 * Point at the given angle past the start angle: the center plus radius times the unit
		 * major axis by the cosine and the unit minor axis by the sine. Without a center and a
		 * normal it returns null.
		 */
		public PAN_CtlPoint pointAtAngle(PAN_CtlPoint inout, double angle) {
			if (center == null || normal == null)
				return null;
			else if (inout == null)
				inout = new PAN_CtlPoint(center);
			else
				inout.setPoint(center);

			PAN_CtlPoint majorAxis = getMajorAxis(scratchPoints[0]).normalize();
			PAN_CtlPoint minorAxis = getMinorAxis(scratchPoints[1]).normalize();

			angle = getStartAngle() + angle;

			double ca = Math.cos(angle);
			double sa = Math.sin(angle);

			inout.x += radius * (majorAxis.x * ca + minorAxis.x * sa);
			inout.y += radius * (majorAxis.y * ca + minorAxis.y * sa);
			inout.z += radius * (majorAxis.z * ca + minorAxis.z * sa);

			return inout;
		}

		/**
		 * Sample 1 is the start point; sample k lies k - 1 steps of angleStep further along.
		 */
		public PAN_CtlPoint pointAt(int sample, PAN_CtlPoint inout) {
			double angle = angleStep();

			return pointAtAngle(inout, (sample - 1) * angle);
		}

		// Ten degrees, or an eighth of the sweep when the sweep is below eighty degrees.
		private double angleStep() {
			double angle = 0.17453292519943295;

			if (Math.abs(getStartAngle() - getEndAngle()) < 1.3962634015954636)
				angle = Math.abs(getStartAngle() - getEndAngle()) / 8.0;

			return angle;
		}

		/**
		 * A null list lets an arc with special flags generate encoded samples in place of vertex
		 * ids.
		 */
		@Override
		void setData(int[] vertices) {
			super.setData(vertices);

			if (vertices == null)
				generateVertices();
		}

		boolean isZeroIndex(int index) {
			return index == 0;
		}

		/**
		 * Runs only for arcs with no vertex ids and a FLAG_10240 bit. A 95 degree sweep uses ten
		 * degree steps: 95 / 10 truncates to 9, plus one gives ten samples, each encoded with this
		 * edge's index.
		 */
		private void generateVertices() {
			if (dataLength() > 0 || !hasSpecialFlag())
				return;

			int index = getIndex();
			double step = angleStep();
			int n = (int) (Math.abs(getStartAngle() - getEndAngle()) / step) + 1;
			int[] data = new int[n];

			for (int i = 0; i < n; i++)
				data[i] = encode(index, i + 1);

			setData(data);
		}

		/**
		 * Four doubles for ratio, radius and the two angles, plus three doubles per stored point,
		 * each double taking two ints.
		 */
		@Override
		int size() {
			int count = EntityBase.KIND_FOUR;

			if ((getFlags() & FLAG_16) != 0)
				count += EntityBase.KIND_THREE;

			if ((getFlags() & FLAG_16384) != 0)
				count += EntityBase.KIND_THREE;

			if ((getFlags() & FLAG_1024) != 0)
				count += EntityBase.KIND_THREE;

			return super.size() + EntityBase.KIND_TWO * count;
		}

		/**
		 * The order must match read and size: base record, four doubles, then center, major axis
		 * and normal when flagged.
		 */
		@Override
		int write(int[] to, int idx) {
			idx = super.write(to, idx);
			idx = writeDouble(ratio, to, idx);
			idx = writeDouble(radius, to, idx);
			idx = writeDouble(startAngle, to, idx);
			idx = writeDouble(endAngle, to, idx);

			if ((getFlags() & FLAG_16) != 0)
				idx = writePoint(center, to, idx, true);

			if ((getFlags() & FLAG_16384) != 0)
				idx = writePoint(majorAxis, to, idx, true);

			if ((getFlags() & FLAG_1024) != 0)
				idx = writePoint(normal, to, idx, true);

			return idx;
		}

		/**
		 * The minor axis is not stored, so it is cleared here and may be recomputed from the
		 * normal and the major axis by updateValues.
		 */
		@Override
		int read(int[] from, int idx) {
			idx = super.read(from, idx);
			ratio = readDouble(from, idx);
			idx += EntityBase.KIND_TWO;
			radius = readDouble(from, idx);
			idx += EntityBase.KIND_TWO;
			startAngle = readDouble(from, idx);
			idx += EntityBase.KIND_TWO;
			endAngle = readDouble(from, idx);
			idx += EntityBase.KIND_TWO;
			if ((getFlags() & FLAG_16) != 0) {
				center = readPoint(from, idx, center);
				idx += EntityBase.KIND_THREE + EntityBase.KIND_THREE;
			} else
				center = null;
			if ((getFlags() & FLAG_16384) != 0) {
				majorAxis = readPoint(from, idx, majorAxis);
				idx += EntityBase.KIND_THREE + EntityBase.KIND_THREE;
			} else
				majorAxis = null;
			if ((getFlags() & FLAG_1024) != 0) {
				normal = readPoint(from, idx, normal);
				idx += EntityBase.KIND_THREE + EntityBase.KIND_THREE;
			} else
				normal = null;
			minorAxis = null;
			updateValues();

			return idx;
		}
	}

	/**
	 * Edge treated as a straight segment from its first to its last vertex; its geometry ignores
	 * the interior vertex ids.
	 */
	private class LineEdge extends Edge implements Serializable {

		LineEdge(int index) {
			super(index);
		}

		LineEdge(int index, int[] data) {
			super(index, data, FLAG_1);
		}

		LineEdge(int index, short flags) {
			super(index, flags);
		}

		LineEdge(int index, int[] data, short flags) {
			super(index, data, flags);
		}

		@Override
		int kind() {
			return EDGE_LINE;
		}

		/**
		 * Halfway point between the first and the last vertex; fewer than two ids give null.
		 */
		@Override
		PAN_CtlPoint getMidpoint(PAN_CtlPoint inout) {
			int n = dataLength();
			Geometry geometry = getOwner();

			if (n < 2) {
				Messages.debugMsg("Can't get edge properties: Inconsistent data");
				return null;
			}
			PAN_CtlPoint a = geometry.getVertex(dataAt(0), null);
			PAN_CtlPoint b = geometry.getVertex(dataAt(n - 1), null);

			a.translate(b).scale(0.5);
			b.normalize();

			if (inout == null)
				inout = new PAN_CtlPoint(a);

			else
				inout.setPoint(a);

			return inout;
		}

		/**
		 * Twice the distance from the last vertex to the point computed as in getMidpoint, which
		 * is the distance between the two ends.
		 */
		@Override
		double getLength() {
			int n = dataLength();
			Geometry geometry = getOwner();

			if (n < 2) {
				Messages.debugMsg("Can't get edge properties: Inconsistent data");

				return 0.0;
			}

			PAN_CtlPoint a = geometry.getVertex(dataAt(0), null);
			PAN_CtlPoint b = geometry.getVertex(dataAt(n - 1), null);

			a.translate(b).scale(0.5);

			double resault = b.offset(a).norm() * 2.0;

			return resault;
		}

		/**
		 * Unit direction from the first to the last vertex, written into the point fetched for the
		 * last vertex; the middle and end tangents are the same.
		 */
		@Override
		PAN_CtlPoint getStartTangent(PAN_CtlPoint inout) {
			int n = dataLength();
			Geometry geometry = getOwner();

			if (n < 2) {
				Messages.debugMsg("Can't get edge properties: Inconsistent data");
				return null;
			}

			PAN_CtlPoint a = geometry.getVertex(dataAt(0), null);
			PAN_CtlPoint b = geometry.getVertex(dataAt(n - 1), inout);

			b.offset(a);
			b.normalize();

			return b;
		}

		@Override
		PAN_CtlPoint getMiddleTangent(PAN_CtlPoint inout) {

			return getStartTangent(inout);
		}

		@Override
		PAN_CtlPoint getEndTangent(PAN_CtlPoint inout) {

			return getStartTangent(inout);
		}
	}

	/**
	 * Edge given by a list of vertex ids and read as a polyline through the owner's vertices;
	 * subclasses replace the geometry. The methods that take an int array and an index read one
	 * packed record without loading it and are called on edgeSentinel.
	 */
	private class Edge extends EntityBase implements Serializable {

		Edge(int index) {
			super(index);
		}

		Edge(int index, int[] data) {
			super(index, data);
		}

		Edge(int index, short flags) {
			super(index, flags);
		}

		Edge(int index, int[] data, short flags) {
			super(index, data, flags);
		}

		int kind() {
			return SHAPE_UNKNOWN;
		}

		/**
		 * A two-entry list naming the same vertex twice is stored as a single entry.
		 */
		@Override
		void setData(int[] vertices) {
			if (vertices != null && vertices.length == 2 && vertices[0] == vertices[1])
				super.setData(new int[]{vertices[0]});

			else
				super.setData(vertices);
		}

		/**
		 * Edges without FLAG_4096 have endpoints that markVertices flags.
		 */
		boolean isPlain() {
			return (getFlags() & FLAG_4096) == 0;
		}

		boolean isPlain(int[] edges, int index) {
			return (readFlags(edges, index) & FLAG_4096) == 0;
		}

		boolean hasSpecialFlag() {
			return (getFlags() & FLAG_10240) != 0;
		}

		boolean hasSpecialFlag(int[] edges, int index) {
			return (readFlags(edges, index) & FLAG_10240) != 0;
		}

		boolean isBoundaryEdge() {
			return (getFlags() & FLAG_10240) == FLAG_8192;
		}

		boolean isBoundaryEdge(int[] edges, int index) {
			return (readFlags(edges, index) & FLAG_10240) == FLAG_8192;
		}

		/**
		 * Walks the polyline until the walked length reaches half of getLength, then places the
		 * point inside the last segment by the overshoot fraction; ids above the owner's last
		 * vertex index are skipped.
		 */
		PAN_CtlPoint getMidpoint(PAN_CtlPoint inout) {
			double prev = 0.0;
			double current = 0.0;

			PAN_CtlPoint a = null;
			PAN_CtlPoint b = null;

			Geometry geometry = getOwner();
			int n = geometry.getLastVertexIndex();
			double middle = 0.5 * getLength();

			for (int i = 0; prev < middle && i < dataLength(); i++) {
				if (b == null) {
					int index = dataAt(i);

					if (index <= n) {
						b = geometry.getVertex(index, null);
						a = new PAN_CtlPoint(b);
					}
				} else {
					int index = dataAt(i);

					if (index <= n) {
						a.setPoint(b);
						geometry.getVertex(index, b);
						prev += current = a.offset(b).norm();
					}
				}
			}

			if (b != null) {
				PAN_CtlPoint mid = b.add(a, (prev - middle) / current);

				if (inout == null)
					inout = new PAN_CtlPoint(mid);

				else
					inout.setPoint(mid);
			}

			return inout;
		}

		/**
		 * Sum of the segment lengths between consecutive ids that do not exceed the owner's last
		 * vertex index.
		 */
		double getLength() {
			PAN_CtlPoint a = null;
			PAN_CtlPoint b = null;

			Geometry geometry = getOwner();

			int n = geometry.getLastVertexIndex();

			double sum = 0.0;

			for (int i = 0; i < dataLength(); i++) {
				if (b == null) {
					int index = dataAt(i);

					if (index <= n) {
						b = geometry.getVertex(index, null);
						a = new PAN_CtlPoint(b);
					}
				} else {
					int index = dataAt(i);

					if (index <= n) {
						a.setPoint(b);
						sum += a.offset(geometry.getVertex(index, b)).norm();
					}
				}
			}

			return sum;
		}

		/**
		 * Direction of the first segment; needs at least two ids.
		 */
		PAN_CtlPoint getStartTangent(PAN_CtlPoint inout) {
			PAN_CtlPoint start = null;
			PAN_CtlPoint end = null;
			Geometry geometry = getOwner();

			start = geometry.getVertex(dataAt(0), start);
			end = geometry.getVertex(dataAt(1), end);

			if (inout == null)
				inout = new PAN_CtlPoint();

			inout.setPoint(end.offset(start).normalize());

			return inout;
		}

		/**
		 * Direction of the segment at which the walk first reaches half the length, returned in a
		 * new point; inout is not used.
		 */
		PAN_CtlPoint getMiddleTangent(PAN_CtlPoint inout) {
			PAN_CtlPoint a = null;

			PAN_CtlPoint b = null;
			Geometry geometry = getOwner();
			int n = geometry.getLastVertexIndex();
			double s = 0.0;
			double half = 0.5 * getLength();
			for (int i = 0; s < half && i < dataLength(); i++)
				if (b == null) {
					int index = dataAt(i);

					if (index <= n) {
						b = geometry.getVertex(index, null);
						a = new PAN_CtlPoint(b);
					}
				} else {
					int index = dataAt(i);

					if (index <= n) {
						a.setPoint(b);

						s += a.offset(geometry.getVertex(index, b)).norm();
					}
				}

			return new PAN_CtlPoint(a.scale(-1.0).normalize());
		}

		/**
		 * Direction of the last segment, returned in a new point.
		 */
		PAN_CtlPoint getEndTangent(PAN_CtlPoint inout) {
			PAN_CtlPoint a = null;
			PAN_CtlPoint b = null;
			Geometry geometry = getOwner();
			int i = dataLength() - 2;

			a = geometry.getVertex(dataAt(i), a);
			b = geometry.getVertex(dataAt(i + 1), b);

			return new PAN_CtlPoint(b.offset(a).normalize());
		}

		@Override
		void readFrom(ConvertedInputStream in, byte flags) throws IOException {
			super.readFrom(in, flags);
		}

		@Override
		int size() {
			return super.size();
		}

		@Override
		int write(int[] to, int idx) {
			return super.write(to, idx);
		}

		/**
		 * Tests the line bit before the arc bits, whereas edgeAt and readFrom test the arc bits
		 * first.
		 */
		int getEdgeKind(int[] data, int idx) {
			int flags = readFlags(data, idx);

			return (flags & FLAG_1) != 0
					? EDGE_LINE
					: (flags & FLAG_6) != 0
					? EDGE_ARC
					: (flags & FLAG_8) != 0
					? KIND_VERTEX
					: KIND_NONE;
		}

		/**
		 * 2 for a two-entry list with different ids, 1 when its two ids match, 0 for any other
		 * length; for example [5, 9] gives 2.
		 */
		int getUseState(int[] data, int idx) {
			int offset = offsetOf(data, idx, EntityBase.KIND_FOUR);

			if (data[offset] == SLOT_TWO) {
				offset++;

				int first = data[offset];

				offset++;

				return first != data[offset] ? SLOT_TWO : SLOT_ONE;
			}

			return 0;
		}

		/**
		 * Yields the first data entry, then the last one when it differs: [4, 7, 9] yields 4 then
		 * 9, [4] yields only 4, and an empty list yields nothing.
		 */
		IndexSuccession getFaceSuccession(int[] data, int idx) {
			int offset = offsetOf(data, idx, EntityBase.KIND_FOUR);
			int count = data[offset];
			int first;

			if (count > 0) {
				offset++;
				first = data[offset];
			} else
				first = 0;

			final int last = count > SLOT_ONE ? data[offset + count - SLOT_ONE] : first;

			return new IndexSuccession() {
				int pos = 0;

				public boolean hasNext() {
					return count > 0 && (pos == 0 || pos == SLOT_ONE && first != last);
				}

				public int next() throws NoSuchElementException {
					if (!hasNext())
						throw new NoSuchElementException("Out of enumerator scoop");

					return ++pos == 1 ? first : last;
				}
			};
		}

		/**
		 * True only for a two-entry edge joining the two vertices in either order; idx is 0-based
		 * and checked against edgeCount.
		 */
		boolean connects(int[] data, int idx, int vertex1, int vertex2) {
			if (idx < 0 || idx >= edgeCount)
				return false;

			int offset = offsetOf(data, idx, EntityBase.KIND_FOUR);

			if (data[offset] == SLOT_TWO) {
				offset++;

				int first = data[offset];

				offset++;

				int second = data[offset];

				return first == vertex1 && second == vertex2 || first == vertex2 && second == vertex1;
			}

			else
				return false;
		}

		/**
		 * Records edge number idx + 1 at each listed vertex, stopping at the first non-positive id
		 * such as an encoded arc sample; for edges without FLAG_4096 it also flags the first and
		 * last vertex as endpoints.
		 */
		void markVertices(int[] data, int idx, BitArray links, BitSet flags) {
			int offset = offsetOf(data, idx, EntityBase.KIND_FOUR);
			int count = data[offset];

			if (count <= 0)
				return;

			offset++;

			for (int i = 0; i < count; i++) {
				int currentIndex = data[offset + i];

				if (currentIndex <= 0)
					break;

				links.set(idx + 1, currentIndex - 1);
			}

			if (isPlain(data, idx)) {
				int vertex = data[offset];

				if (vertex > 0) {
					flags.set(vertex - 1);

					vertex = data[offset + count - 1];

					if (vertex > 0)
						flags.set(vertex - 1);

				}

			}

		}

	}

	/**
	 * Topological face holding a list of edge numbers and, by shape, a center, an axis and a
	 * radius; the methods that take an int array and an index read one packed record and are
	 * called on faceSentinel.
	 */
	private class Face extends EntityBase implements Serializable {

		private PAN_CtlPoint center = null;
		private PAN_CtlPoint axis = null;
		private double radius = 0.0;

		Face(int index) {
			super(index);
		}

		Face(int index, int[] data) {
			super(index, data);
		}

		Face(int index, short flags) {
			super(index, flags);
		}

		Face(int index, int[] data, short flags) {
			super(index, data, flags);
		}

		/**
		 * The lowest set shape bit wins: FLAG_1 cylinder, FLAG_2 sphere, FLAG_4 cone, FLAG_8
		 * torus, FLAG_16 plane.
		 */
		int shapeKind() {
			return (getFlags() & FLAG_1) != 0
						   ? SHAPE_CYLINDER
						   : (getFlags() & FLAG_2) != 0
						   ? SHAPE_SPHERE
						   : (getFlags() & FLAG_4) != 0
						   ? SHAPE_CONE
						   : (getFlags() & FLAG_8) != 0
								   ? SHAPE_TORUS
								   : (getFlags() & FLAG_16) != 0
										   ? SHAPE_PLANE
										   : FACE_NONE;
		}

		PAN_CtlPoint center() {
			return center;
		}

		void setCenter(PAN_CtlPoint center) {
			this.center = isFinite(center) ? center : null;
		}

		PAN_CtlPoint axis() {
			return axis;
		}

		void setAxis(PAN_CtlPoint axis) {
			this.axis = isFinite(axis) ? axis : null;
		}

		public double radius() {
			return radius;
		}

		void setRadius(double radius) {
			if (isFinite(radius))
				this.radius = radius;
		}

		@Override
		void readFrom(ConvertedInputStream in, byte flags) throws IOException {
			PAN_CtlPoint center = null;
			PAN_CtlPoint axis = null;

			super.readFrom(in, flags);

			int kind = shapeKind();
			int sign = 0;
			double d = 0.0;
			String shape = kind == SHAPE_SPHERE
					? "sphere"
					: kind == SHAPE_CYLINDER
					? "cylinder"
					: kind == SHAPE_CONE
					? "cone"
					: kind == SHAPE_TORUS
					? "torus"
					: kind == SHAPE_PLANE ? "plane" : "face with unknown shape";

			if ((getFlags() & FLAG_512) != 0) {
				center = new PAN_CtlPoint(in.readFloat(), in.readFloat(), in.readFloat());

				if (kind == 0)
					Messages.debugMsg("Streaming error: Sent center for face with unknown shape");

				else
					setCenter(center);
			}

			if ((getFlags() & FLAG_1024) != 0) {
				axis = new PAN_CtlPoint(in.readFloat(), in.readFloat(), in.readFloat());

				if (kind == 0)
					Messages.debugMsg("Streaming error: Sent axis for face with unknown shape");

				else {
					setAxis(axis);

					// The same center object was handed to setCenter above, so moving it also
					// moves the stored cone center when one was kept.
					if (center != null && kind == SHAPE_CONE)
						center.translate(axis);
				}
			}

			if ((getFlags() & FLAG_256) != 0) {
				d = in.readFloat();

				if (kind == 0)
					Messages.debugMsg("Streaming error: Sent radius for face with unknown shape");

				else if (kind == SHAPE_TORUS) {
					// A torus keeps its major radius as the axis length, which is the absolute
					// value of d, and its sign for the minor radius: d = -3 with a minor radius of
					// 1 gives an axis of length 3 and a radius of -1.
					sign = d > 0.0 ? 1 : 0;

					axis.normalize().scale(sign != 0 ? d : -d);
				} else if (d <= 0.0)
					Messages.debugMsg("Streamed " + shape + " radius is not vaild: " + d);

				else if (kind == SHAPE_SPHERE)
					setRadius(d);

				else if (axis == null)
					Messages.debugMsg("Missed to stream axis of " + shape);

				else if (kind == SHAPE_CONE)
					axis.scale(1.0 / d);

				else if (kind == SHAPE_CYLINDER)
					axis.normalize().scale(d);
			}

			if ((getFlags() & FLAG_2048) != 0) {
				d = in.readFloat();

				if (kind == SHAPE_TORUS) {
					if (d <= 0.0)
						Messages.debugMsg("Streamed torus minor radius is not vaild: " + d);

					else
						setRadius(sign != 0 ? d : -d);
				}

				else
					Messages.debugMsg("Streaming error: Sent minor radius for " + shape);
			}

			else if ((getFlags() & FLAG_8) > 0)
				Messages.debugMsg("Missed to stream minor radius of torus");
		}

		/**
		 * Two ints for the radius double and six per stored point; write, read and the readX
		 * methods rely on the same layout.
		 */
		@Override
		int size() {
			int count = EntityBase.KIND_TWO;

			if ((getFlags() & FLAG_512) != 0)
				count += EntityBase.KIND_THREE + EntityBase.KIND_THREE;

			if ((getFlags() & FLAG_1024) != 0)
				count += EntityBase.KIND_THREE + EntityBase.KIND_THREE;

			return super.size() + count;
		}

		@Override
		int write(int[] to, int idx) {
			idx = super.write(to, idx);

			if ((getFlags() & FLAG_512) != 0)
				idx = writePoint(center, to, idx, false);

			if ((getFlags() & FLAG_1024) != 0)
				idx = writePoint(axis, to, idx, false);
			idx = writeDouble(radius, to, idx);

			return idx;
		}

		@Override
		int read(int[] from, int idx) {
			idx = super.read(from, idx);

			if ((getFlags() & FLAG_512) != 0) {
				center = readPoint(from, idx, center);
				idx += EntityBase.KIND_THREE + EntityBase.KIND_THREE;
			} else
				center = null;

			if ((getFlags() & FLAG_1024) != 0) {
				axis = readPoint(from, idx, axis);
				idx += EntityBase.KIND_THREE + EntityBase.KIND_THREE;
			} else
				axis = null;
			radius = readDouble(from, idx);
			idx += EntityBase.KIND_TWO;

			return idx;
		}

		/**
		 * The center starts right after the data list.
		 */
		public PAN_CtlPoint readCenter(int[] data, int idx, PAN_CtlPoint inout) {
			if ((readFlags(data, idx) & FLAG_512) != 0) {
				idx = super.endOfData(data, idx);
				return readPoint(data, idx, inout);
			} else
				return null;
		}

		/**
		 * The axis follows the center when one is stored.
		 */
		public PAN_CtlPoint readAxis(int[] data, int idx, PAN_CtlPoint inout) {
			int entryFlags = readFlags(data, idx);

			if ((entryFlags & FLAG_1024) != 0) {
				int pos = super.endOfData(data, idx);

				if ((entryFlags & FLAG_512) != 0)
					pos += EntityBase.KIND_THREE + EntityBase.KIND_THREE;

				return readPoint(data, pos, inout);
			} else
				return null;
		}

		public double readRadius(int[] data, int idx) {
			int pos = super.endOfData(data, idx);
			int entryFlags = readFlags(data, idx);

			if ((entryFlags & FLAG_512) != 0)
				pos += EntityBase.KIND_THREE + EntityBase.KIND_THREE;

			if ((entryFlags & FLAG_1024) != 0)
				pos += EntityBase.KIND_THREE + EntityBase.KIND_THREE;

			return readDouble(data, pos);
		}

		int shapeKindAt(int[] data, int idx) {
			int entryFlags = readFlags(data, idx);

			return (entryFlags & FLAG_1) != 0
					? SHAPE_CYLINDER
					: (entryFlags & FLAG_2) != 0
					? SHAPE_SPHERE
					: (entryFlags & FLAG_4) != 0
					? SHAPE_CONE
					: (entryFlags & FLAG_8) != 0
					? SHAPE_TORUS
					: (entryFlags & FLAG_16) != 0
					? SHAPE_PLANE
					: SHAPE_UNKNOWN;
		}

		/**
		 * Yields the face's data entries in order from the packed record; start points at the
		 * length slot.
		 */
		IndexSuccession indexEnumerator(final int[] data, final int idx) {
			final int start = data[idx] + EntityBase.KIND_FOUR;
			final int count = data[start];

			return new IndexSuccession() {
				int pos = 0;

				public boolean hasNext() {
					return pos < count;
				}

				public int next() throws NoSuchElementException {
					if (!hasNext())
						throw new NoSuchElementException("Out of enumerator scoop");

					pos++;

					return data[start + pos];
				}
			};
		}

	}

	// Packed record layout: flags, index, value, aux, data length, data, then subclass fields.
	private class EntityBase implements Serializable {

		/**
		 * Slot counts: two ints per double, three doubles per point, and the data length four
		 * slots into a record.
		 */
		static final int KIND_TWO = 2;
		static final int KIND_ZERO = 0;
		static final int KIND_ONE = 1;
		static final int KIND_TWO_ALT = 2;
		static final int KIND_THREE = 3;
		static final int KIND_FOUR = 4;

		private int flags = 0;

		private int index = 0;

		private int value = 0;

		/**
		 * Attribute-table index, kept in the record's aux slot.
		 */
		private int aux = 0;

		private int[] data = null;

		EntityBase(int index) {
			this(index, null);
		}

		EntityBase(int index, int[] data) {
			this(index, data, (short) 0);
		}

		EntityBase(int index, short flags) {
			this(index, null, flags);
		}

		EntityBase(int index, int[] data, short flags) {
			this.index = index;
			this.data = data;
			this.flags = flags;
		}

		int getIndex() {
			return index;
		}

		int getValue() {
			return value;
		}

		int getFlags() {
			return flags;
		}

		Object lookupAttribute(Object handle) {
			AttributeTable attributes = MeshAttribute.this.getOwner().getAttributeTable();
			return attributes != null ? attributes.getAttribute(handle, aux) : null;
		}

		int lookupAttributeIndex(Object handle) {
			AttributeTable attributes = MeshAttribute.this.getOwner().getAttributeTable();
			return attributes != null ? attributes.getAttributeIndex(handle, aux) : 0;
		}

		int dataLength() {
			return data == null ? 0 : data.length;
		}

		int[] getData() {
			return data;
		}

		int dataAt(int idx) {
			return data[idx];
		}

		void setData(int[] data) {
			this.data = data;
		}

		/**
		 * Reads aux and then value, followed by the data list unless BIT_1 says the lists come
		 * later from a bit array.
		 */
		void readFrom(ConvertedInputStream in, byte flags) throws IOException {
			int[] data = null;

			aux = in.readInt();
			value = in.readInt();
			if ((flags & BIT_1) == 0) {
				int n = in.readInt();

				if (n > 0) {
					data = new int[Math.min(n, READ_CHUNK)];

					for (int i = 0; i < n; i++) {
						int v = in.readInt();
						if (i == data.length)
							data = Arrays.copyOf(data, grownLength(data.length, n));
						data[i] = v;
					}
				}

				setData(data);
			}
		}

		/**
		 * A header of four slots, plus the length slot, plus one slot per entry.
		 */
		int size() {
			return EntityBase.KIND_FOUR + KIND_ONE + dataLength();
		}

		int write(int[] to, int idx) {
			to[idx++] = flags;
			to[idx++] = index;
			to[idx++] = value;
			to[idx++] = aux;
			if (data != null) {
				to[idx++] = data.length;
				System.arraycopy(data, 0, to, idx, data.length);
				idx += data.length;
			} else
				to[idx++] = KIND_ZERO;

			return idx;
		}

		/**
		 * idx is a slot of the offset table; the record is read from the offset stored there, and
		 * the returned position lets subclasses read their own fields next.
		 */
		int read(int[] from, int idx) {
			int n = 0;

			idx = from[idx];
			flags = from[idx++];
			index = from[idx++];
			value = from[idx++];
			aux = from[idx++];

			if ((n = from[idx++]) > 0) {
				int[] data = new int[n];

				for (int i = 0; i < n; i++)
					data[i] = from[idx++];

				this.data = data;
			} else
				data = null;

			return idx;
		}

		/**
		 * Position right after the data list of the record whose offset sits in table slot idx.
		 */
		final int endOfData(int[] from, int idx) {
			idx = from[idx];
			idx += EntityBase.KIND_FOUR;

			return idx + KIND_ONE + from[idx];
		}

		final int entryStart(int[] from, int idx) {
			return from[idx];
		}

		final int offsetOf(int[] from, int idx, int offset) {
			return from[idx] + offset;
		}

		final int readFlags(int[] from, int idx) {
			return from[from[idx]];
		}

		final int readIndex(int[] from, int idx) {
			return from[from[idx] + KIND_ONE];
		}

		final int readValue(int[] from, int idx) {
			return from[from[idx] + KIND_TWO];
		}

		final int readAux(int[] from, int idx) {
			return from[from[idx] + EntityBase.KIND_THREE];
		}

		final int readCount(int[] from, int idx) {
			return from[from[idx] + EntityBase.KIND_FOUR];
		}

		final int[] readData(int[] from, int idx) {
			int pos = from[idx];
			pos += EntityBase.KIND_FOUR;
			int count = from[pos];

			if (count > 0) {
				int[] data = new int[count];

				System.arraycopy(from, pos + KIND_ONE, data, KIND_ZERO, count);

				return data;
			} else
				return null;
		}

		int readDataAt(int[] from, int idx, int index) {
			int pos = from[idx];

			pos += EntityBase.KIND_FOUR;

			if (index < from[pos]) {
				pos += KIND_ONE;
				return from[pos + index];
			}

			return 0;
		}

		/**
		 * Low 32 bits first, then the high 32 bits.
		 */
		int writeDouble(double value, int[] to, int idx) {
			long bits = Double.doubleToRawLongBits(value);
			to[idx++] = (int) bits;
			to[idx++] = (int) (bits >> 32);

			return idx;
		}

		double readDouble(int[] from, int idx) {
			// The low word is masked to unsigned so that a negative int does not sign-extend into
			// the high half.
			long low = from[idx++] & 0xFFFFFFFFL;
			return Double.longBitsToDouble(low + ((long) from[idx] << 32));
		}

		/**
		 * With resetIfNull, a null point still takes six ints of zeros, which keeps the layout
		 * that size() counted.
		 */
		int writePoint(PAN_CtlPoint point, int[] to, int idx, boolean resetIfNull) {
			if (point != null) {
				idx = writeDouble(point.x, to, idx);
				idx = writeDouble(point.y, to, idx);

				idx = writeDouble(point.z, to, idx);
			} else if (resetIfNull) {
				idx = writeDouble(0.0, to, idx);
				idx = writeDouble(0.0, to, idx);
				idx = writeDouble(0.0, to, idx);
			}

			return idx;
		}

		/**
		 * Coordinates sit at idx, idx + 2 and idx + 4; inout is reused when given.
		 */
		PAN_CtlPoint readPoint(int[] from, int idx, PAN_CtlPoint inout) {
			if (inout == null)
				inout = new PAN_CtlPoint();

			inout.x = readDouble(from, idx);
			inout.y = readDouble(from, idx + EntityBase.KIND_TWO);
			inout.z = readDouble(from, idx + KIND_FOUR);

			return inout;
		}
	}
}
