package com.melsanor.geom3d.mesh;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.geom3d.GeomEntity;
import com.melsanor.geom3d.MeshEntity;
import com.melsanor.geom3d.MeshPointSource;
import com.melsanor.geom3d.RayHit;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.jvue3d.VueArcInfo;
import com.melsanor.util.BitArray;
import com.melsanor.util.Enumerator;
import com.melsanor.util.Maths;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

import java.io.IOException;
import java.io.Serializable;
import java.util.BitSet;

/**
*   The MeshTopology class represents the connectivity information
*   and the shape properties of the faces and edges of a mesh geometry.
*   The entities are: edges, faces and vertices.
*/

public class MeshTopology implements MeshPointSource, Serializable {

  private static final boolean DEBUG = false;

	// Entity types
  protected static final int NONE_TYPE = 0;
  /**
   * Entity type codes share values with the kind codes below (8 is both EDGE_TYPE and
   * TOROIDAL_TYPE). Compare each code only with constants of its own group.
   */
  protected static final int VERTEX_TYPE = 9;
  protected static final int EDGE_TYPE = 8;
  protected static final int FACE_TYPE = 7;

  // Edge kinds
	protected final static int UNSET_TYPE = 0;   protected final static int CURVE_TYPE = 2;
	protected final static int ELLIPTIC_TYPE = 3;
	protected final static int VERTEX_ID_TYPE = 9;

	// Face kinds
	protected final static int NO_KIND = 0;
	protected final static int LINEAR_TYPE = 4;
	protected final static int PLANAR_TYPE = 5;
	protected final static int SPHERICAL_TYPE = 6;
	protected final static int CONICAL_TYPE = 7;
	protected final static int TOROIDAL_TYPE = 8;

	// Scratch buffers
  private int[] scratchIndices = new int[2];
  private PAN_CtlPoint[] scratchPoints = new PAN_CtlPoint[3];

  // Entity counts
  private int vertexCount = 0, edgeCount = 0, faceCount = 0;

  // Number of entities the face IDs refer to
  private int entityCount = 0;

  private ShapedFace[] faces = null;
  private MeshPolyline[] edges = null;

	// Cached vertex data
  private BitSet visibleVertices = null; // visible vertices
  private BitArray vertexEdgeMap = null; // linked edges to vertices
  private BitArray faceIds = null; // face ID per polygon
  /**
   * Transient, so after deserialization the geometry must be attached again.
   */
  private transient MeshBase geometry = null;
  private transient JVueMesh surfaceGeometry = null;
  private boolean valid = true;

  private int topologyFlags = 0;
  /**
   * Equals -257. getEdgeCurvePoint and isVertexFlagged treat any id at or below this as an encoded
   * arc point; ordinary entity ids are positive and never reach this range.
   */
  private final static int maxEncodedId = encodeId(1, 1);


  // *********************************** //
  	  // * constructor *//
  // *********************************** //

  public MeshTopology(MeshBase mb) {
  	setGeometry(mb);
  }


  public MeshTopology(MeshBase mb, int el, int fl) {
  	this(mb); // invoque constructor

    // Get from length of edge (el) / face (fl) list
    edges = (el > 0) ? new MeshPolyline[el] : null;
    // entityCount, set below, fixes the bit width of the face ID array: it is the face count for a
    // MeshEntity geometry and the edge count otherwise.
    faces = (fl > 0) ? new ShapedFace[fl] : null;

    // Now also assign the entityCount
    entityCount = (mb instanceof MeshEntity) ? fl : el;
  }


  public MeshTopology(MeshBase mb, int sl) {
  	this(mb); // invoque constructor

	  if (mb instanceof MeshEntity) {
      faces = (sl > 0) ? new ShapedFace[sl] : null;
	  } else {
      edges = (sl > 0) ? new MeshPolyline[sl] : null;
	  }

	  // Now also assign the entityCount
	  entityCount = sl;
  }


  public void clear() {
  	scratchIndices = null;
  	scratchPoints = null;

    faces = null;
    edges = null;

  	visibleVertices = null;
  	vertexEdgeMap = null;
  	faceIds = null;

  	geometry = null;
  }


  // ************************************************ //
  	   // * get and set geometric properties *//
  // ************************************************ //

	/**
	 * Returns number of entities of a given type.
	 *
	 * @param type 9 for vertices, 8 for edges, 7 for faces
	 * @return number of entities in this mesh
	 */
	public int getValence(int type) {
		return (type == FACE_TYPE)
					 ? faceCount
					 :(type == EDGE_TYPE)
						  ? edgeCount
						  : ((type == VERTEX_TYPE)
								 ? ((visibleVertices == null)
										 ? computeVertexCount()
										 : vertexCount)
								 : 0);
	}

	public Enumerator enumerateNeighbors(int type) {
		// Edges and faces are numbered 1..count, so a plain succession serves as their
		// enumeration.
		return (type == VERTEX_TYPE)
					 ? getVertexEnumerator()
					 : Util.succession(1, getValence(type));
	}


	/**
	 * For faces returns the index count; for edges returns 2 when the
	 * edge is open, 1 when it is closed, 0 when it has no indices.
	 *
	 * @param type
	 * @param id
	 */
	public int getOffset(int type, int id) {
		switch (type) {
			case FACE_TYPE: {
				// Ids are 1-based, and --id turns them into array positions. The same holds in the
				// methods below.
				return faces[--id].getIndexCount();
			}
			case EDGE_TYPE: {
				MeshPolyline me = edges[--id];
				int el = me.getIndexCount();
				// An open edge ends on a different vertex than it starts and gives 2; a closed
				// edge gives 1; an edge with no indices gives 0.
				return
						(el > 0)
								? (me.getIndex(el - 1) != me.getIndex(0)
										? 2
										: 1)
								: 0;
			}
			default: {
			}
		}
		return 0;
	}

	/**
	 * Enumerates the sub-entities of the given entity.
	 *
	 * @param type
	 * @param id id of the target entity
	 * @return the enumerator, or null if the entity is not set
	 */
	public Enumerator enumerateRange(int type, int id) {
		MeshElement me = getEntities(type)[id - 1];
		return (me == null)
					 ? null
					 : new TopologyIterator(this, type, id, me);
	}

	/**
	 * @param type
	 * @param id
	 * @return the secondary value of the face or edge, 0 for other types
	 */
	public synchronized int getStride(int type, int id) {
		switch (type) {
			case FACE_TYPE: {
				return faces[--id].getSecondary();
			}
			case EDGE_TYPE: {
				return edges[--id].getSecondary();
			}
			default: {
			}
		}
		return 0;
	}

	/**
	 * Returns a point of the geometry.
	 *
	 * @param type
	 * @param PAN_CtlPoint controlPoint to be used as container or null
	 */
	public synchronized PAN_CtlPoint getPoint(int type, PAN_CtlPoint PAN_CtlPoint) {
		return getGeometry().getPoint(type, PAN_CtlPoint);
	}


	/**
	 * Returns a point of an arc edge given an encoded id,
	 * null is returned if the id is not an encoded one
	 * or if the edge is not set.
	 *
	 * @param edgeId encoded edge and point index
	 * @param PAN_CtlPoint container or null
	 */
	public final PAN_CtlPoint getEdgeCurvePoint(int edgeId, PAN_CtlPoint PAN_CtlPoint) {
		// Ordinary positive ids fall through to null; only encoded ids reach an arc edge.
		if (edgeId <= maxEncodedId) {
			int id = decodeHigh(edgeId);
			MeshPolyline pc = edges[--id];
			if (pc != null) {
				return ((MeshArc)pc).pointAt(decodeLow(edgeId), PAN_CtlPoint);
			}
		}
		return null;
	}


	/**
	 * Returns the edge color key.
	 *
	 * @param id
	 */
	int getEdgeColor(Object seekKey, int id) {
		try {
			return edges[id - 1].keyOf(seekKey);
		} catch (ArrayIndexOutOfBoundsException ae) {
			Messages.error("Failed to get edge color: Id not valid", ae);
			return 0;
		}
	}

	/**
	 * Returns the face color key.
	 *
	 * @param id of the face
	 */
	int getFaceColor(Object seekKey, int id) {
		try {
			return faces[id - 1].keyOf(seekKey);
		} catch (ArrayIndexOutOfBoundsException ae) {
			Messages.error("Failed to get face color: Id not valid", ae);
			return 0;
		}
	}

	/**
	 * Returns the type of the given edge, 0 if the edge is not set.
	 *
	 * @param id ID of the edge
	 */
	public synchronized int getGroup(int id) {
		return (edges[--id] != null)
					 ? edges[id].getOrder()
					 : 0;
	}


	/**
	 * Returns the middle point of an edge.
	 *
	 * @param id
	 * @return the container, or null on failure
	 */
	public synchronized PAN_CtlPoint fetchNormal(int id, PAN_CtlPoint PAN_CtlPoint) {
		try {
			PAN_CtlPoint = edges[--id].midpoint(PAN_CtlPoint);
		} catch (Exception e) {
			Messages.error("Failed to compute edge middle", e);
			PAN_CtlPoint = null;
		}
		return PAN_CtlPoint;
	}


	/**
	 * Returns the start tangent of an edge.
	 *
	 * @param id
	 * @return A PAN_CtlPoint that contains the start tangent
	 */
	public synchronized PAN_CtlPoint fetchTangent(int id, PAN_CtlPoint PAN_CtlPoint) {
		try {
			PAN_CtlPoint = edges[--id].getStartTangent(PAN_CtlPoint);
		} catch (Exception e) {
			Messages.error("Failed to compute start tangent", e);
			PAN_CtlPoint = null;
		}
		return PAN_CtlPoint;
	}

	/**
	 * Returns the end tangent of an edge.
	 *
	 * @param id
	 * @return A PAN_CtlPoint that contains the end tangent
	 */
	public synchronized PAN_CtlPoint fetchBinormal(int id, PAN_CtlPoint PAN_CtlPoint) {
		try {
			PAN_CtlPoint = edges[--id].getEndTangent(PAN_CtlPoint);
		} catch (Exception e) {
			Messages.error("Failed to compute end tangent", e);
			PAN_CtlPoint = null;
		}
		return PAN_CtlPoint;
	}

	/**
	 * Returns the middle tangent of an edge.
	 *
	 * @param id
	 * @return A PAN_CtlPoint that contains the middle tangent
	 */
	public synchronized PAN_CtlPoint fetchCentroid(int id, PAN_CtlPoint PAN_CtlPoint) {
		try {
			PAN_CtlPoint = edges[--id].getReverseTangent(PAN_CtlPoint);
		} catch (Exception e) {
			Messages.error("Failed to compute middle tangent", e);
			PAN_CtlPoint = null;
		}
		return PAN_CtlPoint;
	}


	/**
	 * Returns the arc info of an elliptical edge.
	 *
	 * @param id
	 * @return The specified arc from the edges array, or null
	 */
	public synchronized VueArcInfo getArcInfo(int id) {
		if (edges[id - 1] == null) {
			return null;
		}
		int index = id - 1;
		// Only edges whose order is ELLIPTIC_TYPE are returned as arc info.
		if (getGroup(id) != ELLIPTIC_TYPE) {
			Messages.error("Failed to get edge arc info: provided edge is not elliptical");
			return null;
		}
		MeshArc ae = (MeshArc)edges[index];

		return ae;
	}


	/**
	 * Tests whether the edge is isolated.
	 *
	 * @param id
	 */
	public synchronized boolean isDegenerate(int id) {
		try {
			return edges[--id].hasCurve();
		} catch (Exception e) {
			Messages.error("Failed to test if edge is isolated", e);
			return false;
		}
	}


	/**
	 * Tests whether the edge is a seam edge.
	 *
	 * @param id
	 */
	public synchronized boolean isBoundary(int id) {
		try {
			return edges[id - 1].isCurveOnly();
		} catch (Exception e) {
			Messages.error("Failed to test if edge is seam", e);
			return false;
		}
	}

	/**
	 * Returns the shape type of a face, 0 if the face is not set.
	 *
	 * @param id
	 */
	public synchronized int countLinks(int id) {
		return (faces[--id] != null)
					 ? faces[id].getShapeType()
					 : 0;
	}

	/**
	 * Returns the face center.
	 *
	 * @param id Given face id
	 * @param PAN_CtlPoint Target point where the information should be fetched
	 */
	public synchronized PAN_CtlPoint fetchOffset(int id, PAN_CtlPoint PAN_CtlPoint) {
		if (faces[id - 1] == null) {
			PAN_CtlPoint = null;
		} else {
			// Faces of shape type 8 take the point from the first polygon of the face on the
			// surface geometry. If the face has no polygon, the container comes back unchanged.
			if (faces[id - 1].getShapeType() == 8) {
				Enumerator e = getSurfaceGeometry().getFaceEnumerator(id);
				if (e.hasNext()) {
					PAN_CtlPoint = getSurfaceGeometry().fetchOffset(e.next(), PAN_CtlPoint);
				}
			} else {
				PAN_CtlPoint fc = faces[id - 1].getCenter();
				if (fc != null) {
					if (PAN_CtlPoint == null) {
						PAN_CtlPoint = new PAN_CtlPoint();
					}
					PAN_CtlPoint.setPoint(fc);
				} else {
					PAN_CtlPoint = null;
				}
			}
		}
		return PAN_CtlPoint;
	}

	/**
	 * Returns the face axis if any.
	 *
	 * @param id Given face id
	 * @param PAN_CtlPoint Target point where the information should be fetched
	 */
	public synchronized PAN_CtlPoint fetchDirection(int id, PAN_CtlPoint PAN_CtlPoint) {
		if (faces[id - 1] == null) {
			return null;
		} else {
			if (faces[id - 1].getShapeType() == 8) {
				Enumerator e = getSurfaceGeometry().getFaceEnumerator(id);
				if (e.hasNext()) {
					PAN_CtlPoint = getSurfaceGeometry().fetchDirection(e.next(), PAN_CtlPoint);
				}
			} else {
				PAN_CtlPoint fa = faces[id - 1].getAxis();
				if (fa != null) {
					if (PAN_CtlPoint == null) {
						PAN_CtlPoint = new PAN_CtlPoint();
					}
					PAN_CtlPoint.setPoint(fa);
				} else {
					PAN_CtlPoint = null;
				}
			}
		}
		return PAN_CtlPoint;
	}

	public synchronized double getFaceArea(int id) {
		return (faces[--id] != null)
					 ? faces[id].getRadius()
					 : 0;
	}



  // *********************************************** //
  		 // * Allow to get and set external data *//
	// ******************************************** //

  	/**
	 * @param in
	 * @return true if the request was successful
	 */
	public synchronized boolean readFrom(ConvertedInputStream in) {
		byte faceBits = 0;
		byte edgeBits = 0;
		byte compactFlags;
		short entityFlags;
		int edgeCount, faceCount;
		BitArray compactedStructure = null;
		boolean restored;
		int i;

		try {
			compactFlags = (byte)in.readInt();
			// Bit 8 marks a stream that carries compacted index arrays after the entities. It also
			// forces the 1 bit on before the entities are read with these flags.
			restored = (compactFlags & 8) != 0;
			if (restored) {
				compactFlags |= 1;
			}
			in.readInt(); // unused value

			// Read number of edges & faces
			edgeCount = in.readInt();
			if (edgeCount < 0) {
				throw new MeshFormatException("Invalid topological edge count");
			}
			// A count that is already known must match the stream, and a preallocated array must
			// be large enough. Otherwise reading stops before any entity is replaced.
			if (this.edgeCount > 0 && this.edgeCount != edgeCount) {
				throw new MeshFormatException("Inconsistence in topological edge count");
			}
			if (edges != null && edges.length < edgeCount) {
				throw new MeshFormatException("Inconsistence in topological edge count");
			}
			this.edgeCount = edgeCount;
			if (edges == null && edgeCount > 0) {
				edges = new MeshPolyline[edgeCount];
			}
			faceCount = in.readInt();
			if (faceCount < 0) {
				throw new MeshFormatException("Invalid topological face count");
			}
			if (this.faceCount > 0 && this.faceCount != faceCount) {
				throw new MeshFormatException("Inconsistence in topological face count");
			}
			if (faces != null && faces.length < faceCount) {
				throw new MeshFormatException("Inconsistence in topological face count");
			}
			this.faceCount = faceCount;
			if (faces == null && faceCount > 0) {
				faces = new ShapedFace[faceCount];
			}
			// Read faces
			ShapedFace[] faces = this.faces;
			ShapedFace fe;
			for (i = 0; i < this.faceCount; ++i) {
				// With bit 0x10 set, faces carry no flag word and all start with flags 0. Bit 2
				// does the same for edges.
				entityFlags = (compactFlags & 0x10) == 0
											? in.readShort()
											: 0;
				fe = new ShapedFace(this, i + 1, entityFlags);
				fe.read(in, compactFlags);
				faces[i] = fe;
			}
			// Read edges
			MeshPolyline[] edges = this.edges;
			MeshPolyline me;
			for (i = 0; i < this.edgeCount; ++i) {
				entityFlags = (compactFlags & 2) == 0
											? in.readShort()
											: 0;
				// The tests run in this order, so bit 2 takes precedence: flags 3 build a
				// CircleEdge, not a LineEdge. Once bit 2 is known to be clear, mask 6 can only
				// match bit 4.
				me = ((entityFlags & 2) != 0)
						 ? new CircleEdge(this, i + 1, entityFlags)
						 : (((entityFlags & 6) != 0)
								? new MeshArc(this, i + 1, entityFlags)
								: (((entityFlags & 1) != 0)
									 ? new LineEdge(this, i + 1, entityFlags)
									 : (((entityFlags & 8) != 0)
											? new SplineEdge(this, i + 1, entityFlags)
											: new MeshPolyline(this, i + 1, entityFlags))));
				me.read(in, compactFlags);
				edges[i] = me;
			}
			// The 1 bit of these flags later decides whether computeVertexCount builds the vertex
			// cache at all.
			topologyFlags = in.readInt();

			// Read the compacted index arrays
			if (restored) {
				faceBits = in.readByte();
				edgeBits = in.readByte();
				compactedStructure = new BitArray();
				compactedStructure.restoreWithResize(in, true);
			}
		} catch (IOException e) {
			Messages.error("IO eror while restoring mesh topology", e);
			return false;
		} finally {
			// This runs on success and on failure alike, so isValid() reports false after any read
			// attempt.
			valid = false;
		}

		// A stream without compacted arrays counts as fully restored; otherwise the result of
		// reading those arrays is returned.
		restored = (!restored)
							 ? true
							 : readTopologyArrays(compactedStructure,
							 faceBits, edgeBits);

		// Surface components are released, and the vertex cache is rebuilt only if one existed
		// before the read; otherwise it stays lazy.
		JVueMesh jme = getSurfaceGeometry();
		if (jme != null) {
			jme.releaseComponents();

		}
		// Build the cache
		if (visibleVertices != null)
			computeVertexCount();
		return restored;
	}


  public synchronized boolean isValid() {
  	return valid;
  }


  // **************************** //
  	// * private stuff here *//
  // **************************** //

  synchronized MeshBase getGeometry() {
  	return geometry;
  }


  private void setGeometry(MeshBase geometry) {
  	this.geometry = geometry;
  	if(geometry instanceof JVueMesh) {
  		surfaceGeometry = (JVueMesh)geometry;
  	} else {
  		surfaceGeometry = null;
  	}
  }

	boolean attachTo(MeshBase mb) {
		if (mb == null) {
			return false;
		}
		// Detaches this topology from its current geometry before binding it to the new one.
		getGeometry().setTopology((MeshTopology)null);
		setGeometry(mb);
		return mb.setTopology(this);
	}

	private JVueMesh getSurfaceGeometry() {
		return surfaceGeometry;
	}

	synchronized boolean isDegenerate2(int id) {
    return false;
  }



	/**
	 * Resets the vertex cache
	 */
	void clearCache() {
		vertexEdgeMap = null;
		visibleVertices = null;
	}


	/**
	 * @param id The Id of the vertex to be queried
	 * @return true if the vertex is visible
	 */
	synchronized boolean isVertexFlagged(int id) {
		if (id >= 0) {
			if (visibleVertices == null) {
				computeVertexCount();
			}
			try {
				return visibleVertices.get(id);
			} catch (ArrayIndexOutOfBoundsException ae) {
				Messages.debugMsg("Unable to Check if vertex is true", ae);
			} catch (NullPointerException ne) {
			}
			return false;
		}

		// Negative ids encode a point of an arc edge
		int fid = id + 1;
		// Callers pass ids already lowered by one, so fid adds the 1 back to get the encoded
		// value. The low part is then turned back into a 0-based position.
		if (fid > maxEncodedId)
			return false;
		int ei = decodeHigh(fid);
		MeshPolyline ce;
		ce = edges[--ei];
		if (ce != null) {
			return ((MeshArc)ce).isFirst(decodeLow(fid) - 1);
		}
		return false;
	}


	/**
	 * @param id
	 * @return The number of vertex indices of the edge
	 */
	synchronized int getEdgeSize(int id) {
		return (edges[--id] != null)
					 ? edges[id].getIndexCount()
					 : 0;
	}


	/**
	 * @param id ID of the edge
	 * @return The array of indices
	 */
	synchronized int[] getEdgeVertices(int id) {
		return (edges[--id] != null)
					 ? edges[id].getIndices()
					 : null;
	}


	/**
	 * @param id The polygon index
	 * @return The face Id associated to this polygon
	 */
	public synchronized int getMaterialIndex(int id) {
		if (faceIds != null) {
			return faceIds.readWord(id);
		}
		Messages.error("Unable to get polygon face ID, Needed polygon still not loaded");
		return 0;
	}


	/**
	 * Writes the face ID into the faceIds array,
	 * creating the array when needed.
	 *
	 * @param id The target index
	 * @param fid The face ID
	 * @exception java.lang.ArrayIndexOutOfBoundsException
	*/
	synchronized void setFaceId(int id, int fid)
	throws ArrayIndexOutOfBoundsException {

		JVueMesh jm = getSurfaceGeometry();
		if (jm == null) {
			Messages.debugMsg("Failed to set face ID: Geometry without have face support");
			return;
		}
		if (faceIds == null) {
      // The array is created lazily, sized by the surface point count, and its stream is rewound
      // to the first word.
      ensureFaceIds(getSurfaceGeometry().getPointCount(), 0);

      // Set the pointer at the first word
      resetFaceStream();
		}

		// Ids at or beyond the geometry edge count throw, even when the array itself is larger.
		if (id >= jm.getEdgeCount()) {
			throw new ArrayIndexOutOfBoundsException(id);
		} else if (faceIds != null) {
			faceIds.writeWord(fid, id);
		}
	}


	/**
	 * Looks up the edge ID that matches the given vertex or edge.
	 *
	 * @param type
	 * @param id
	 */
	int findEdge(int type, int id) {
		if (visibleVertices == null) {
			computeVertexCount();
			if (visibleVertices == null) {
				return 0;
			}
		}
		if (type == VERTEX_TYPE) {
			return vertexEdgeMap.readWord(id - 1);
		} else if (type == EDGE_TYPE) {
			MeshBase msh = getGeometry();

			// fetch the edge vertices
			int vtxi, vtxj;
			vtxi = msh.getEntityCount(id, 0);
			vtxj = msh.getEntityCount(id, 1);

			// If only the first vertex is visible, the pair is swapped, so vtxi is the vertex
			// later looked up in vertexEdgeMap.
			boolean flagFree = false;
			if (isVertexFlagged(vtxi - 1)) {
				if (isVertexFlagged(vtxj - 1)) {
					flagFree = true;
				} else {
					// Swap both vertices
					int tn = vtxi;
					vtxi = vtxj;
					vtxj = tn;
				}
			}
			if (flagFree) {
				// Both vertices are visible: scan the candidate edges for
				// a two-index edge with the same vertices
				Enumerator cen;
				// The candidates are the edges of the face owning this corner's polygon when face
				// data exist, otherwise every edge. Only two-index edges can match, in either
				// direction.
				cen = (getSurfaceGeometry() == null)
							? (enumerateNeighbors(EDGE_TYPE))
							: (enumerateRange(FACE_TYPE,
																getMaterialIndex(getSurfaceGeometry().
																								 getPolygonOfCorner(id)
																								 - 1)));
				int faceId;
				MeshPolyline ce;
				while (cen.hasNext()) {
					faceId = cen.next();
					ce = edges[faceId - 1];
					if (ce != null) {
						int[] indices;
						int el;
						if ((indices = ce.getIndices()) == null ||
								(el = indices.length) != 2) {
							continue;
						}
						int a, b;
						a = indices[0];
						b = indices[1];
						if ((a == vtxi && b == vtxj) || (a == vtxj && b == vtxi)) {
							return faceId;
						}
					}
				}
			} else {

				// Look in the edge mapped to the first vertex
				int edgeId = vertexEdgeMap.readWord(vtxi - 1);
				// The mapped edge matches when vtxj sits directly before or after vtxi in its
				// index list.
				if (edgeId != 0) {
					MeshPolyline ce;
					ce = edges[edgeId - 1];
					if (ce != null) {
						int[] indices = ce.getIndices();
						if (indices != null) {
							int el = indices.length;

							for (int i = 0; i < el; i++) {
								if (indices[i] == vtxi) {
									if ((i > 0 && indices[i - 1] == vtxj) ||
											(i < el - 1 &&
											indices[i + 1] == vtxj)) {
										return edgeId;
									}
								}
							}
						}
					}
				}
			}
			return 0;
		}
		return 0;
	}


	/**
	 * Shorthand for addEdgeOfType(indices, false, false)
	 * @param indices
	 * @return The position of the new created edge in the edges array
	 */
	int addEdge(int[] indices) {
		return addEdgeOfType(indices, false, false);
	}


	/**
	 * Adds an edge, selecting the specialized edge class.
	 *
	 * @param indices
	 * @param line Whether a straight line edge may be used
	 * @param ellipse Whether a circle edge may be used
	 * @return The position of the new edge, 0 on failure
	 */
	int addEdgeOfType(int[] indices, boolean line, boolean ellipse) {
		try {
			// The array index is evaluated before the increment and the constructor sees the
			// incremented count. So the edge stored at position n gets the 1-based id n + 1, which
			// is also the return value. The array must have a free slot; growEdges adds one.
			edges[edgeCount++] =
					(line && isCollinear(indices))
					? new LineEdge(this, edgeCount, indices)
					: (ellipse && isCircular(indices))
						? new CircleEdge(this, edgeCount, indices)
						: new MeshPolyline(this, edgeCount, indices);

		} catch (RuntimeException x) {
			// Any runtime failure, including a full array, rolls the count back so the slot counts
			// as unused.
			edgeCount--;
			Messages.debugMsg("Failed to add section edge", x);
			return 0;
		}
		valid = false;
		return edgeCount;
	}


	/**
	 * Adds an elliptic edge
	 * @param indices
	 * @param c center
	 * @param r radius
	 * @param k ratio
	 * @param a angle
	 * @return true on success
	 */
	boolean addArc(int[] indices, PAN_CtlPoint c, double r, double k, double a) {
		MeshArc ae = null;

  	// Ratios numerically close to 1 are treated as full circles
  	if(Math.abs(1-k)<1e-9)
  		k = 1d;

		try {
      // Compute closed flag
      int el = (indices==null) ? 0 : indices.length - 1;
			// A polyline whose first and last index are equal is flagged as closed with 4096.
			// Snapping k to exactly 1 above lets the equality test choose a CircleEdge.
			short flags = (el>0 && indices[0]==indices[el])
			            ? (short)4096
			            : (short)0;

      // Construct the arc
      if(k==1) {
        ae = new CircleEdge(this,edgeCount+1,indices,flags);
			} else {
        ae = new MeshArc(this,edgeCount+1,indices,flags);
      }
      // The edge is stored and counted before its geometry is set, so a failing setter leaves it
      // in the array while false is returned.
      edges[edgeCount] = ae;
      edgeCount++;

      // Set geometric properties
			ae.setCenter(( c == null ) ? null : new PAN_CtlPoint(c));
			ae.setRadius(r);
			ae.setRatio(k);
			ae.setAngle(0, a);
		} catch (RuntimeException x) {
			Messages.debugMsg("Failed to add section arc", x);
			return false;
		}
		valid = false;
		return true;
	}


	/**
	 * Creates an arc given radius and center
	 *
	 * @param indices
	 * @param c
	 * @param r
	 * @return true on success
	 */
	boolean addArc(int[] indices, PAN_CtlPoint c, double r) {
		return addArc(indices, c, r, 1.0d, 0.0d);
	}


	/**
	 * Adds an elliptic edge with axes
	 * @param indices
	 * @param c
	 * @param r
	 * @param k
	 * @param a
	 * @param ua
	 * @param va
	 * @return boolean
	 */
	boolean addArc(int[] indices, PAN_CtlPoint c, double r, double k, double a, PAN_CtlPoint ua, PAN_CtlPoint va) {
		MeshArc ae = null;

  	// Ratios numerically close to 1 are treated as full circles
  	if(Math.abs(1-k)<1e-9)
  		k = 1d;

  	try {
      // Compute closed flag
      int el = (indices==null) ? 0 : indices.length - 1;
			short flags = (el>0 && indices[0]==indices[el])
			            ? (short)4096
			            : (short)0;
      if(k==1) {
        ae = new CircleEdge(this,edgeCount+1,indices,flags);
			} else {
        ae = new MeshArc(this,edgeCount+1,indices,flags);
      }
      edges[edgeCount] = ae;
      edgeCount++;

			// set arc info
			ae.setCenter(( c == null ) ? null : new PAN_CtlPoint(c));
			ae.setRadius(r);
			ae.setRatio(k);
			ae.setAngle(0, a);

			// Set also new axis information
			ae.setMajorAxis((ua == null) ? null : new PAN_CtlPoint(ua));
			ae.setMinorAxis((va == null) ? null : new PAN_CtlPoint(va));
		} catch (RuntimeException x) {
			Messages.debugMsg("Failed to add section arc", x);
			return false;
		}
		valid = false;
		return true;
	}


	/**
	 * Adds a straight line edge
	 *
	 * @param indices
	 * @return status of the operation
	 */
	boolean addLine(int[] indices) {
		edges[edgeCount++] = new LineEdge(this, edgeCount, indices);
		valid = false;
		return true;
	}


	/**
	 * Sets or adds an Edge
	 *
	 * @param id Target position of the edge
	 * @param indices The Indice collection
	 * @return The status of the request
	 */
	boolean setEdge(int id, int[] indices) {
		try {
			// Unlike the other edge methods, id here is the 0-based array position. The entity id
			// is id + 1, and edgeCount grows to cover it.
			if (edges[id] == null) {
				edges[id] = new MeshPolyline(this, id + 1, indices);
			} else {
				edges[id].setIndices(indices);
			}
		} catch (ArrayIndexOutOfBoundsException ae) {
			Messages.debugMsg("Failed to set topological edge. Index out of range: " + ae);
			return false;
		}
		if (edgeCount < ++id) {
			edgeCount = id;

    }
		return true;
	}


	/**
	 * Grows the size of the topological edges array
	 */
	void growEdges() {
		MeshPolyline[] newEdges;
		MeshPolyline[] oldEdges = edges;
		// Grows the array by one slot; only the first edgeCount entries are carried over.
		newEdges = new MeshPolyline[oldEdges == null ? 1 : oldEdges.length + 1];
		edges = newEdges;
		if (oldEdges != null)
			System.arraycopy(oldEdges, 0, newEdges, 0, edgeCount);
	}


	/**
	 * Adds a face
	 *
	 * @param indices
	 * @return The position of the new face in the faces array, 0 on failure
	 */
	int addFace(int[] indices, int type) {
		try {
			faces[faceCount++] = new ShapedFace(this, faceCount, indices, type);
		} catch (RuntimeException e) {
			faceCount--;
			Messages.debugMsg("Failed to add section face", e);
			return 0;
		}

		valid = false;
		return faceCount;
	}


	/**
	 * Replaces the sub-entity of the hit by the topological one.
	 *
	 * @param hit
	 * @return The boolean code
	 */
	boolean resolveHit(RayHit hit) {

    // Valid topology: clear the hit
		if (isValid()) {
			// A valid topology has nothing to resolve, so the hit is reset to no sub-entity.
			clearHit(hit);
			return true;
		}

		if (hit == null) {
			Messages.error("Ray tracing hit not valid");
			return false;
		} else {
			switch (hit.getSubEntityType()) {
				case FACE_TYPE: {
					// Fetch face ID from the polygon
					hit.setSubEntityId(getMaterialIndex(hit.getSubEntityId() -
																							1));
					break;
				}
				case EDGE_TYPE: {
					int edgeId = findEdge(EDGE_TYPE, hit.getSubEntityId());
					if (edgeId == 0) {
						// When no topological edge is found, the hit is retried as a face hit on
						// its snap polygon. The retry terminates because the face case never falls
						// back.
						return resolveHitFallback(hit);
					} else {
						hit.setSubEntityId(edgeId);
					}
					break;
				}
				case VERTEX_TYPE: {
					// A visible vertex stays a vertex hit; any other vertex is reported as the
					// edge that contains it.
					if (isVertexFlagged(hit.getSubEntityId() - 1)) {
						break;
					}
					int edgeId = findEdge(VERTEX_TYPE, hit.getSubEntityId());
					if (edgeId == 0) {
						return resolveHitFallback(hit);
					} else {
						hit.setSubEntityId(edgeId);
						hit.setSubEntityType(EDGE_TYPE);
					}
					break;
				}
				default: {
					Messages.error("Ray tracing hit type not valid");
					return false;
				}
			}
			// Resolve the face of the snapped polygon
			hit.setSnapFaceId(getMaterialIndex(hit.getSnapPolygonId() - 1));
		}
		return true;
	}


	/**
	 * Returns face area
	 *
	 * @param id
	 * @return The sum of the areas of the polygons of the face
	 */
	double computeFaceArea(int id) {
		try {
			double area = 0;
			// Sum the area of every polygon mapped to the given face
			JVueMesh mh = getSurfaceGeometry();
			Enumerator en = mh.getVertexEnumerator();
			while (en.hasNext()) {
				int vid = en.next();
				if (getMaterialIndex(vid - 1) == id) {
					area += mh.getFaceArea(vid);
				}
			}
			return area;
		} catch (Exception e) {
			Messages.error("Failed to compute face area", e);
			return 0;
		}
	}


	/**
	 * Gets edge length
	 *
	 * @param id
	 * @return The length of the passed edge if possible
	 */
	double getEdgeLength(int id) {
		try {
			return edges[--id].getLength();
		} catch (Exception e) {
			Messages.error("Failed to compute edge length", e);
		}
		return 0;
	}

	final BitArray getFaceIds() {
		return faceIds;
	}

	/**
	 * @return false if there is no face ID array
	 */
	synchronized boolean resetFaceStream() {
		if (faceIds == null) return false;
		faceIds.resetStream();
    return true;
	}

	/**
	 * @param vertexCnt
	 * @param el
	 * @return boolean
	 */
	public boolean ensureFaceIds(int vertexCnt, int el) {
    byte bitsPerIndex;

    // ensure array creation
		if (faceIds == null) {
			// The width comes from entityCount, not from the argument, which is overwritten: 5
			// entities give 3 bits. With no entities no array is created, yet true is still
			// returned.
			if ((el = entityCount) > 0) {
				bitsPerIndex = 0;
				do
					++bitsPerIndex;
				while ((el /= 2) > 0);
				faceIds = new BitArray(bitsPerIndex, vertexCnt);
			}
		} else
			faceIds.ensureWordCapacity(vertexCnt);
		return true;
	}

  synchronized void trimFaceIds() {
    if((faceIds!=null) &&
    	 (getSurfaceGeometry()!=null) &&
    	 faceIds.getWordCount()>getSurfaceGeometry().getVertexCount())
    	 faceIds.allocateWords(getSurfaceGeometry().getVertexCount());
  }



  // *********************************** //
  	  // * copy *//
  // ************************************ //

  	/**
	 * Creates a copy of this topology for the given geometry.
	 * Members are only shallow copied, except the face IDs.
	 *
	 * @param mb the target geometry
	 * @return the copy, or null on failure
	 * @throws java.lang.OutOfMemoryError
	 */
  synchronized MeshTopology copy(MeshBase mb) throws OutOfMemoryError {
    MeshTopology pt = new MeshTopology(mb);

    // shallow copy other fields
		pt.vertexCount   = vertexCount;
		pt.edgeCount     = edgeCount;
		pt.faceCount     = faceCount;
    // Faces, edges and the vertex cache are shared with this topology, so changes to them show in
    // both. Only the face IDs get a new array.
    pt.faces         = faces;
    pt.edges         = edges;
    pt.visibleVertices    = visibleVertices;
    pt.vertexEdgeMap = vertexEdgeMap;
    pt.entityCount = entityCount;

    pt.valid = this.valid;

    // Deep copy for bitArray
    if((faceIds!=null)&&
    	 (getSurfaceGeometry().getVertexCount()>0)) {

			try {
				for (int i = 0; i < getSurfaceGeometry().getVertexCount(); i++) {
				  // setFaceId does nothing unless the target geometry is a JVueMesh, in which case
				  // the copy ends up with no face IDs.
				  pt.setFaceId(i, getMaterialIndex(i));
				}
			} catch (ArrayIndexOutOfBoundsException ae) {
				Messages.error("Can't set face ID array: inconsistence in array length", ae);
				pt = null;
			}
    }

    // return copy
    return pt;
  }


  // **************************************************** //
  	  // * comparison *//
  // ************************************************** //


	/**
	 * @param pt
	 * @param someFLag
	 * @return always true
	 */
	synchronized boolean isCompatible(MeshTopology pt, boolean someFLag) {
		 return true;
	}


	public synchronized boolean equals(Object object) {
		// Two topologies are equal when their geometries are equal; the topology data itself is
		// not compared.
		return (object instanceof MeshTopology)
					 ? getGeometry().equals(((MeshTopology) object).getGeometry())
					 : false;
	}



  // ****************************************** //
  	  // * internal routines start here *//
  // **************************************** //

  protected MeshElement[] getEntities(int type) {
  	// Only faces and edges are stored as arrays; any other type gives null.
  	return (type == FACE_TYPE)
				 ? (MeshElement[]) faces
				 : (type == EDGE_TYPE)
					  ? (MeshElement[]) edges
					  : null;
  }


	protected boolean validateEntity(int id, int type, String goalName, boolean lookup) {
		String message;

		if (type == VERTEX_TYPE) {
			if (!isVertexFlagged(id - 1)) {
				message = ("Failed to get vertex " + goalName + ": Vertex ID not valid");

			} else {
				return true;
			}
		} else if (type == EDGE_TYPE || type == FACE_TYPE) {
			if (id < 1 || id > getValence(type)) {
				boolean  indexType = (type == EDGE_TYPE) ;
				message = "Failed to get " +
									((indexType) ? "edge " : "face ") +
									goalName +
									": " +
									((indexType) ? "Edge" : "Face") +
									" ID not valid";
			} else {
				return true;
			}
		} else {
			message = "Failed to get entity " + goalName + ": Bad entity type";
		}
		// Lookups log at debug level; all other callers report an error.
		if (lookup) {
			Messages.debugMsg(message);
		} else {
			Messages.error(message);
		}
		return false;
	}


    /**
	 * Builds the vertex cache and counts the visible vertices
	 *
	 * @return The vertex count
	 */
	private synchronized int computeVertexCount() {
		// With the 1 bit of topologyFlags clear, nothing is built: the cache fields keep their old
		// values and the stored vertexCount is returned.
		if (!isCacheValid()) {
			return vertexCount;
		}

		// Bits needed for an edge index
		int last;
		// This is the bit width for edge ids, which are stored 1-based, so it must hold the edge
		// count itself. For example, 5 edges halve to 2, 1, 0, giving 3 bits for values up to 7.
		byte ei_max;
		ei_max = 1;
		last = getValence(EDGE_TYPE);
		while ((last /= 2) > 0) {
			++ei_max;
		}

		// build vertexMap cache
		vertexEdgeMap = new BitArray(ei_max, getGeometry().getFaceCount2());
		visibleVertices = new BitSet(getGeometry().getFaceCount2());
		BitArray idMap = vertexEdgeMap;
		BitSet bits = visibleVertices;

		MeshPolyline[] ceList = edges;
		int edgeId = 0;
		while (edgeId < getValence(EDGE_TYPE)) {
			++edgeId;
			// last is the final position of the edge. Only positions 1..last-1 are mapped below,
			// and a vertex shared by several edges keeps the edge processed last. Mapping stops at
			// the first position with no vertex.
			last = getEdgeSize(edgeId) - 1;
			if (last < 0) {
				continue;
			}

			// Map the inner vertices to this edge
			for (int li = 1; li < last; li++) {
				int vid = getEdgeVertexId(edgeId, li);
				if (vid <= 0) {
					break;
				}
				idMap.writeWord(edgeId, vid - 1);
			}

			// End vertices of open edges are visible
			if (ceList[edgeId - 1].isOpen()) {
				// The two end vertices of an open edge are the visible vertices; closed edges add
				// none.
				int vertexId = getEdgeVertexId(edgeId, 0);
				if (vertexId > 0) {
					bits.set(vertexId - 1);
					vertexId = getEdgeVertexId(edgeId, last);
					if (vertexId > 0) {
						bits.set(vertexId - 1);
					}
				}
			}
		}

		vertexCount = 0;
		for (int bv = 0; bv < getGeometry().getFaceCount2(); bv++) {
			if (visibleVertices.get(bv)) {
				++vertexCount;
			}
		}
		return vertexCount;
	}


	private synchronized Enumerator getVertexIterator() {
		return new AdjacencyIterator(this);
	}


	/**
	 * Returns full enumeration of the vertices
	 *
	 * @return The vertex enumerator
	 */
	private synchronized Enumerator getVertexEnumerator() {
		if (visibleVertices == null) {
			computeVertexCount();
		}
		ElementIterator forward = new ElementIterator(this);
		Enumerator next = getVertexIterator();
		return new ChainedEnumerator(this, forward, next);
	}


	/**
	 * @param sindex edge id
	 * @param index position in the edge
	 * @return The id of the edge vertex in the given position, 0 if none
	 */
	private synchronized int getEdgeVertexId(int sindex, int index) {
		try {
			return edges[--sindex].getIndex(index);
		} catch (ArrayIndexOutOfBoundsException ae) {
			Messages.debugMsg("Unable to get edge vertex", ae);
		} catch (NullPointerException ne) {
		}
    return 0;
	}


	/**
	 * Reads the face and edge index arrays from the compacted structure.
	 *
	 * @param co compacted structure
	 * @param faceCountBits bits of each face index count
	 * @param edgeCountBits bits of each edge index count
	 * @return boolean
	 */
	private synchronized boolean readTopologyArrays(BitArray co, byte faceCountBits, byte edgeCountBits) {
		int i, j;
		int[] indices;
		int el, emax, evalue;
		byte bits_u, bits_v;

		// Bits per edge index (bits_u) and per vertex index (bits_v)
		emax = getGeometry().getFaceCount2() - 1;
		// Indices are stored 0-based and shifted up by one on reading. The width for edge indices
		// comes from edgeCount - 1 and the width for vertex indices from getFaceCount2() - 1. For
		// example, 4 edges give evalue 3, which halves to 1 and then 0, so 2 bits cover 0..3. A
		// count of 1 still gets 1 bit.
		evalue = getValence(EDGE_TYPE) - 1;
		bits_u = 0;
		bits_v = 0;
		do {
			++bits_u;
		} while ((evalue /= 2) > 0);
		do {
			++bits_v;
		} while ((emax /= 2) > 0);

		// Everything is one bit stream. For each face there is a count of faceCountBits bits
		// followed by that many edge indices; then for each edge a count of edgeCountBits bits
		// followed by its vertex indices. Faces come before edges, and this order must match the
		// writer.
		int bitPos = 0;

		// Read the edge indices of the faces
		ShapedFace[] faces = this.faces;
		ShapedFace fe;
		for (i = 0; i < getValence(FACE_TYPE); ++i) {
			el = co.readIntBits(bitPos, faceCountBits);
			bitPos += faceCountBits;
			indices = (el > 0)
					 ? new int[el]
					 : null;
			for (j = 0; j < el; j++) {
				indices[j] = co.readIntBits(bitPos, bits_u) + 1;
				bitPos += bits_u;
			}
			if ((fe = faces[i]) == null) {
				faces[i] = fe = new ShapedFace(this, i + 1);
			}
			fe.setIndices(indices);
		}
		// Read the vertex indices of the edges
		MeshPolyline me;
		MeshPolyline[] edges = this.edges;
		for (i = 0; i < getValence(EDGE_TYPE); ++i) {
			if ((me = edges[i]) == null) {
				edges[i] = me = new MeshPolyline(this, i + 1);
			}
			el = co.readIntBits(bitPos, edgeCountBits);
			bitPos += edgeCountBits;
			indices = (el > 0)
								? (((indices = me.getIndices()) == null || el > indices.length)
									 ? (new int[el])
									 : indices)
								: null;

			for (j = 0; j < el; j++) {
				indices[j] = co.readIntBits(bitPos, bits_v) + 1;
				bitPos += bits_v;
			}

			me.setIndices(indices);
		}
		return true;
	}


	/**
	 * Fallback: resolves the hit as a face hit
	 *
	 * @param hit
	 * @return The status of the operation
	 */
	private boolean resolveHitFallback(RayHit hit) {
		if (hit == null) {
			Messages.error("Ray tracing hit not valid");
			return false;
		}
		hit.setSubEntityId(hit.getSnapPolygonId());
		hit.setSubEntityType(FACE_TYPE);
		hit.setSnapPoint(hit.getIntersectionPoint());
		return resolveHit(hit);
	}


	/**
	 * @param hit
	 */
	private void clearHit(RayHit hit) {
		if (hit == null) {
			Messages.error("Ray tracing hit not valid");
			return;
		}
		hit.setSubEntityId(0);
		hit.setSubEntityType(0);
		hit.setSnapPoint(null);
	}


	/**
	 * Check whether or not an edge is straight
	 *
	 * @param indices
	 * @return boolean
	 */
	private boolean isCollinear(int[] indices) {
		int count = (indices == null) ? 0 : indices.length;
		if (count < 2) {
			return false;
		} else if (count == 2) {
			// Two points always form a straight edge.
			return true;
		}

		// The scratch array is shared by isCollinear, isCircular and getControlPoints, and its
		// contents are overwritten on each call.
		GeomEntity mea = getGeometry();
		PAN_CtlPoint[] cw = scratchPoints;

		// Get start point and an empirical tangent
		PAN_CtlPoint start = (cw[0] = mea.getPoint(indices[0], cw[0])), tangent = (cw[1] = mea.
				 getPoint(indices[count / 2],
									cw[1])
				 .offset(start)
				 .normalize());

		// test every other point for collinearity
		while (count-- > 1) {
			// The tangent above is the unit direction from the start point to the middle point.
			// Each point's unit direction from the start is crossed with it, and a cross norm
			// above 0.001 means the directions differ, so the edge is not straight. Index 0 is the
			// start and is skipped.
			if ((cw[2] = mea.getPoint(indices[count], cw[2])
						.offset(start)
						.normalize())
						.cross(tangent, cw[2])
						.norm() > 0.001) {
				return false;
			}
		}
		return true;
	}


	/**
	 * Check if an edge is a true arc
	 *
	 * @param indices
	 * @return boolean
	 */
	private boolean isCircular(int[] indices) {

		int count = (indices == null) ? 0 : indices.length;
		if (count < 3) {
			return false;
		}

		PAN_CtlPoint[] cw; // 3

		GeomEntity mea = getGeometry();
		cw = scratchPoints;

		// Get three points of the edge
		cw[0] = (mea.getPoint(indices[0], cw[0]));
		// Together with index 0, the samples are taken at n/3 and 2n/3; with 9 indices these are
		// positions 0, 3 and 6.
		cw[1] = (mea.getPoint(indices[count / 3], cw[1]));
		cw[2] = (mea.getPoint(indices[(2 * count) / 3], cw[2]));
		PAN_CtlPoint center = Maths.computeCircleCenter(cw, null);
		if (center == null) {
			return false;
		}

		// Compute estimated radius
		double magn = cw[0].offset(center).norm();

		// test every other point against the radius
		while (count-- > 1) {
			// The radius tolerance is relative, at 1e-12. cw[0] is reused as scratch once the
			// radius is known.
			if (Math.abs(mea.getPoint(indices[count], cw[0])
										 .offset(center)
										 .norm() - magn) / magn > 1e-12) {
				return false;
			}
		}
		return true;
	}




  // *********************************************** //
  		   // * Arithmetic codifiers *//
  // ********************************************** //

	private static final boolean isFinite(double n) {
		return !Double.isNaN(n) && !Double.isInfinite(n);
	}

	private static final boolean isFinite(PAN_CtlPoint p) {
		return (p != null) ?
		isFinite(p.x, p.y, p.z) : false;
	}

	private static final boolean isFinite(double x, double y, double z) {
		return isFinite(x) && isFinite(y) && isFinite(z);
	}


	/**
	 * @param ei
	 * @param ej
	 * @return the encoded index
	 */
	private static int encodeId(int ei, int ej) {
		// Packs an edge id and a position into one negative int: the high part is shifted left 8
		// bits and the low part fills the bottom 8, so the low part must stay within 0..255. For
		// example, encodeId(3, 5) = -(3 << 8) - 5 = -773.
		return -(ei << 8) - ej;
	}


	/**
	 * Returns the high part of an encoded index
	 *
	 * @param c
	 */
	private static int decodeHigh(int c) {
		// Recovers the edge id from an encoded value: decodeHigh(-773) = 773 >> 8 = 3.
		return (-c) >> 8;
	}


	/**
	 * Returns the low part of an encoded index
	 *
	 * @param c
	 */
	private static int decodeLow(int c) {
		// Recovers the position from an encoded value: decodeLow(-773) = 773 & 0xFF = 5.
		return (-c) & 0xFF;
	}





  // **************************************************** //
  		   // * Bridging methods visible *//
	// ************************************************** //

	Object getSelf() {
		return this;
	}


	/**
	 * @param base
	 */
	void copyFrom(Object base) {
		if (base == null || !(base instanceof MeshTopology)) {
			return;
		}
		MeshTopology pt = (MeshTopology) base;
		vertexCount = pt.vertexCount;
		edgeCount = pt.edgeCount;
		faceCount = pt.faceCount;
		entityCount = pt.entityCount;
		// Shares every array with the source, including the face IDs. The geometry and
		// topologyFlags are not taken over.
		faces = pt.faces;
		edges = pt.edges;
		visibleVertices = pt.visibleVertices;
		vertexEdgeMap = pt.vertexEdgeMap;
		faceIds = pt.faceIds;
		valid = pt.valid;
	}


  int getFaceCount() {
  	return faceCount;
  }


  int getEdgeCount() {
  	return edgeCount;
  }


  boolean isCacheValid() {
  	return ((topologyFlags & 1) != 0);
  }



  // ************************************** //
  	 // * Exporting private methods
  // ************************************ //

  static boolean isFinitePoint(PAN_CtlPoint p) {
  	return isFinite(p);
  }


  static boolean isFiniteValue(double n) {
  	return isFinite(n);
  }


  static int encodeIndex(int ei, int ej) {
  	return encodeId(ei, ej);
  }


  static PAN_CtlPoint[] getControlPoints(MeshTopology pt) {
  	return pt.scratchPoints;
  }

}
