/*
 * Stores a wire mesh as vertices plus a flat array of vertex pairs, one pair per edge, with edges
 * numbered from 1 and vertex ids from 1 in the public accessors. readBody reads the header counts
 * and sizes storage, and read then fills vertices and pairs from the stream and groups consecutive
 * edges into topology polylines. slice turns a wire section into a shaded mesh. It orders loops
 * with ray casting in checkLoopSense, nests holes with isInnerLoop, copies vertices into a new
 * JVueMesh and tessellates each outer loop with its holes. Face queries are reported as errors,
 * since wires have none.
 */
package com.melsanor.geom3d.mesh;

import com.melsanor.core.PAN_CtlPlane;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.geom3d.MeshEntity;
import com.melsanor.geom3d.MeshSlicer;
import com.melsanor.geom3d.PickContext;
import com.melsanor.geom3d.RayHit;
import com.melsanor.geom3d.TessellationSink;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.util.Enumerator;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * Pair p (0-based) holds 0-based vertex indices at vertexPairs[2p] and vertexPairs[2p+1].
 */
class WireMesh extends MeshBase implements MeshSlicer, MeshReader{
	 public static final int SECTION_ATTRIBUTE = 0;	
	/**
	 * Three-float buffer reused by read for each vertex before it is passed to addVertex.
	 */
	protected float coordinates[];
	/**
	 * Counts the pairs filled so far; it is reported as the slice count and bounded by the pair
	 * capacity in setSliceCount.
	 */
	private int vertexCount;
	/**
	 * Edge total read from the stream header; it caps allocatePairs and drives the edge loop in
	 * read.
	 */
	private int edgeCount;
	/**
	 * Null until allocatePairs runs; addEdge turns writes into a null array into
	 * ArrayIndexOutOfBoundsException.
	 */
	private int vertexPairs[];
	public WireMesh(int kind) {
		super(kind);
		coordinates = new float[3];
		vertexCount = 0;
		edgeCount = 0;
		vertexPairs = null;
	}
	public synchronized void clear() {
		reset();
	}
	public synchronized int getSliceCount() {
		return vertexCount;
	}
	public synchronized Enumerator enumerateSlices() {
		// Numbering starts at 1, the same base that getEntityCount subtracts.
		return Util.succession(1, getSliceCount());
	}
	/**
	 * Maps a 1-based edge index and end rank to a 1-based vertex id; for example, edge 3 with rank
	 * 1 reads vertexPairs[1+2*2] = vertexPairs[5] and adds 1. An out-of-range rank is reported and
	 * yields 0.
	 */
	public final int getEntityCount(int absoluteEdgeIndex, int rank) {
		if(rank<0||rank>1)
			Messages.error("Failed to get polygon vertex ID: Local vertex index out of range");
		else
			return vertexPairs[rank+2*(absoluteEdgeIndex-1)]+1;
		return 0;
	}
	/**
	 * Fills the caller's points with the coordinates of the edge's start and end vertices.
	 */
	public synchronized void fillSlice(int edgeIndex, PAN_CtlPoint startPoint, PAN_CtlPoint endPoint) {
		getVertexPoint(edgeIndex, 0, startPoint);
		getVertexPoint(edgeIndex, 1, endPoint);
	}
	public final PAN_CtlPoint getVertexPoint(int polygonIndex, int localVertexIndex, PAN_CtlPoint p)
	{
		return getPoint(getEntityCount(polygonIndex, localVertexIndex), p);
	}	
	/**
	 * Family 0 asks the attribute table for the section attribute id, and any other family asks
	 * the topology for an edge color; a missing table or topology gives 0.
	 */
	public int indexOf(Object object, int family)
	{
		if(family==0)
		{
			AttributeTable attributeTable = getAttributes();
			return attributeTable==null ? 0 : attributeTable.getAttributeId(object, SECTION_ATTRIBUTE);
		} else
		{
			MeshTopology topology = getTopology2();
			return topology==null ? 0 : topology.getEdgeColor(object, family);
		}
	}
	public synchronized boolean intersect(PAN_CtlPoint origin, PAN_CtlPoint direction, double tolerance, List hits, PickContext context)
	{
		// Ray tracing runs only when a geometry object exists and reports not valid; otherwise an
		// error is reported and false is returned.
		if(getGeometry()!=null && !getGeometry().isValid())
			return collectIntersections(origin, direction, tolerance, hits, false);
		else
			Messages.error("Failed to perform wire ray tracing: Topology not available");
		return false;	
	}	
	
	/**
	 * Requires the SECTION_EDGES attribute, a list of loop boundaries: loop i covers edges from
	 * entry i up to, but not including, entry i+1. For example, [1,5,9] describes loops of edges
	 * 1-4 and 5-8.
	 */
	public final synchronized MeshEntity slice(PAN_CtlPlane plane, TessellationSink tessellationSink)
	{

		AttributeTable attrs = getAttributes();
		List sectionEdges = attrs != null ? (List)attrs.getAttribute(AttributeTable.SECTION_EDGES, 0) : null;
		if(sectionEdges == null)
		{
			Messages.error("GetShadedSection called on a mesh that is not a section.");
			return null;
		}
		// A single boundary entry describes no loops, so no section is built.
		int loopCount = sectionEdges.size() - 1;
		if(loopCount == 0)
			return null;
		else
			return buildShadedSection(plane, sectionEdges, tessellationSink);
	}
	private MeshEntity buildShadedSection(PAN_CtlPlane plane, List sectionEdges, TessellationSink tessellationSink)
	{
		if(sectionEdges == null)
		{
			Messages.error("Bad data given to getShadedSection.");
			return null;
		}
		int loopCount = sectionEdges.size() - 1;
		// reversed marks loops whose sense opposes the plane normal, and these become hole
		// candidates. isInnerLoop marks loops whose sense could not be found, and these are
		// skipped.
		BitSet reversed = new BitSet(loopCount);
		BitSet isInnerLoop = new BitSet(loopCount);
		PAN_CtlPoint norm = plane.getNormal(new PAN_CtlPoint());
		int outerCount = 0;
		for(int i = 0; i < loopCount; i++)
		{
			if(!checkLoopSense(((Integer)sectionEdges.get(i)).intValue(), ((Integer)sectionEdges.get(i + 1)).intValue(), norm, reversed, i))
			{
				isInnerLoop.set(i);
				continue;
			}
			// Only loops with forward sense count as outer; the total is passed to the
			// MeshTopology constructor below.
			if(!reversed.get(i))
				outerCount++;
		}

		JVueMesh shadedSection = new JVueMesh(0, 1);
		shadedSection.setBounds(getBoundsOf((PAN_CtlRange)null));
		MeshTopology topology = getTopology2();
		if(topology == null)
		{
			Messages.error("No topology on section, cannot shade faces.");
			return null;
		}
		// Spans all loops: the last boundary minus the first, for example 9 - 1 = 8 for [1,5,9].
		int faceCount = ((Integer)sectionEdges.get(loopCount)).intValue() - ((Integer)sectionEdges.get(0)).intValue();
		MeshTopology buildTopology = new MeshTopology(shadedSection, faceCount, outerCount);
		shadedSection.setTopology(buildTopology);
		// Topology edges and faces are built in the result only when this mesh reports dirty.
		boolean makeFaces = isDirty();
		shadedSection.setHasTopology(
			makeFaces
		);
		int vertexCount = 0;
		// A topology edge with k vertices adds k-1, because its last vertex repeats the next
		// edge's first; for example, sizes 3 and 4 give 2 + 3 = 5.
		for(int i = 1; i < ((Integer)sectionEdges.get(loopCount)).intValue(); i++)
			vertexCount += topology.getEdgeSize(i) - 1;

		// Adds the vertices already in the result before coordinate capacity is reserved.
		vertexCount += shadedSection.getCount();
		shadedSection.setFaceCount(vertexCount);
		shadedSection.ensureCoordinateCapacity(vertexCount);
		List polygons = new ArrayList();
		List edges = new ArrayList();
		// Builds one polygon per forward loop: its own vertex ring, plus the ring of each reversed
		// loop found inside it.
		for(int i = 0; i < loopCount; i++)
		{
			if(reversed.get(i))
				continue;
			if(isInnerLoop.get(i))
				continue;
			List polygon = new ArrayList();
			List loopEdges = new ArrayList();
			List polyVerts = new ArrayList();
			int startV = ((Integer)sectionEdges.get(i)).intValue();
			int endV = ((Integer)sectionEdges.get(i + 1)).intValue();
			int edgeCount = endV - startV;
			// vertexSplits[k] will hold the position in polyVerts where edge k starts, and the
			// extra last slot holds the ring length.
			int vertexSplits[] = new int[edgeCount + 1];
			collectLoopVertices(shadedSection, startV, endV, polyVerts, vertexSplits);
			if(makeFaces)
			{
				for(int k = 0; k < edgeCount; k++)
				{
					// Each new edge spans its split range, including the next edge's first vertex.
					// On the last edge that end position equals the ring length, so it wraps to
					// vertex 0 to close the ring. For example, splits [0,2,5] give edge 0 the
					// positions 0,1,2 and edge 1 the positions 2,3,4,0.
					int edge[] = new int[vertexSplits[k + 1] - vertexSplits[k] + 1];
					for(int l = vertexSplits[k]; l <= vertexSplits[k + 1]; l++)
						if(k == vertexSplits.length - 2 && l == vertexSplits[k + 1])
							edge[l - vertexSplits[k]] = ((Integer)polyVerts.get(0)).intValue();
						else
							edge[l - vertexSplits[k]] = ((Integer)polyVerts.get(l)).intValue();

					int edgeId = buildTopology.addEdge(edge);
					loopEdges.add(new Integer(edgeId));
				}

			}
			polygon.add(polyVerts);
			// The containment test casts from the first vertex of loop j against the edges of loop
			// i. A reversed loop inside loop i becomes a hole of this polygon, and its edges join
			// the same face edge list.
			for(int j = 0; j < loopCount; j++)
				if(reversed.get(j) && !isInnerLoop.get(i) && isInnerLoop(((Integer)sectionEdges.get(j)).intValue(), ((Integer)sectionEdges.get(j + 1)).intValue(), ((Integer)sectionEdges.get(i)).intValue(), ((Integer)sectionEdges.get(i + 1)).intValue()))
				{
					List innerVerts = new ArrayList();
					int innerStartV = ((Integer)sectionEdges.get(j)).intValue();
					int innerEndV = ((Integer)sectionEdges.get(j + 1)).intValue();
					int innerEdgeCount = innerEndV - innerStartV;
					int innerVertexSplits[] = new int[innerEdgeCount + 1];
					collectLoopVertices(shadedSection, ((Integer)sectionEdges.get(j)).intValue(), ((Integer)sectionEdges.get(j + 1)).intValue(), innerVerts, innerVertexSplits);
					if(makeFaces)
					{
						for(int k = 0; k < innerEdgeCount; k++)
						{
							int edge[] = new int[innerVertexSplits[k + 1] - innerVertexSplits[k] + 1];
							for(int l = innerVertexSplits[k]; l <= innerVertexSplits[k + 1]; l++)
								if(k == innerVertexSplits.length - 2 && l == innerVertexSplits[k + 1])
									edge[l - innerVertexSplits[k]] = ((Integer)innerVerts.get(0)).intValue();
								else
									edge[l - innerVertexSplits[k]] = ((Integer)innerVerts.get(l)).intValue();

							int edgeId = buildTopology.addEdge(edge);
							loopEdges.add(new Integer(edgeId));
						}

					}
					polygon.add(innerVerts);
				}
			polygons.add(polygon);
			edges.add(loopEdges);
		}

		// An empty list means every loop was either reversed or unresolved.
		if(polygons.size() == 0)
		{
			Messages.error("Failed to tessellate loops for shaded sectioning.");
			return null;
		}
		PolygonTessellator tessellator = new PolygonTessellator(shadedSection, tessellationSink);
		// Converts each polygon's boxed rings into int arrays, with the outer ring first and then
		// holes in the order they were found, and tessellates them against the plane normal.
		for(int i = 0; i < polygons.size(); i++)
		{
			List polygon = (List)polygons.get(i);
			int polyVerts[][] = new int[polygon.size()][];
			for(int j = 0; j < polyVerts.length; j++)
			{
				List loopVerts = (List)polygon.get(j);
				polyVerts[j] = new int[loopVerts.size()];
				for(int k = 0; k < polyVerts[j].length; k++)
					polyVerts[j][k] = ((Integer)loopVerts.get(k)).intValue();

			}

			int faceId = tessellator.tessellate(polyVerts, norm);
			// A zero face id marks a failed tessellation; that polygon gets no topology face, and
			// the loop moves on to the next polygon.
			if(faceId == 0)
				Messages.error("Poly-polygon tessellation failed in shaded sectioning.");
			else
			if(makeFaces)
			{
				List loopEdges = (List)edges.get(i);
				int edgeIds[] = new int[loopEdges.size()];
				for(int j = 0; j < edgeIds.length; j++)
					edgeIds[j] = ((Integer)loopEdges.get(j)).intValue();

				// The face receives every edge of the outer ring and its holes, in the order they
				// were added.
				int edgeId = buildTopology.addFace(edgeIds, 0);
				tessellator.attachFace(faceId, edgeId);
			}
		}

		return shadedSection;

	}
	/**
	 * Finds a loop's orientation. It casts a ray through the loop, takes the two nearest
	 * crossings, and uses their midpoint as an interior reference; the sign of the turn at the
	 * nearest crossed segment then sets the reversed bit. It returns false, leaving the bit clear,
	 * when no usable ray or fewer than two crossings are found. It relies on the shared scratch
	 * points, which intersectRay also overwrites in slots 0 to 3.
	 */
	private boolean checkLoopSense(int startEdge, int endEdge, PAN_CtlPoint norm, BitSet reversed, int loopIndex)
	{
		PAN_CtlPoint loopCenter = new PAN_CtlPoint();
		PAN_CtlPoint srcPoint = new PAN_CtlPoint();
		PAN_CtlPoint destPoint = new PAN_CtlPoint();
		MeshTopology topology = getTopology2();
		if(topology == null)
		{
			Messages.error("No topology in wire section, cannot shade faces.");
			return false;
		}
		PAN_CtlPoint rayPoint = new PAN_CtlPoint();
		PAN_CtlPoint rayVector = new PAN_CtlPoint();
		int vertices[] = null;
		boolean rayFound = false;
		// Build a ray from the midpoint of a non-degenerate edge towards the midpoint of another edge
		// of the loop, avoiding directions nearly parallel to either edge
		for(int i = startEdge; !rayFound && i < endEdge; i++)
		{
			vertices = topology.getEdgeVertices(i);
			double len = 0.0D;
			// The first segment longer than 1e-12 supplies the ray origin at its midpoint and, in
			// scratch[1], its unit direction.
			for(int j = 0; j < vertices.length - 1; j++)
			{
				rayPoint = getPoint(vertices[j], rayPoint);
				scratch[1] = getPoint(vertices[j + 1], scratch[1]);
				scratch[1].offset(rayPoint);
				len = scratch[1].norm();
				if(len < 1E-012D)
					continue;
				scratch[1].scale(1.0D / len);
				rayPoint.translate(getPoint(vertices[j + 1], scratch[0]));
				rayPoint.scale(0.5D);
				break;
			}

			for(int i2 = i; !rayFound && i2 < endEdge; i2++)
			{
				int vertices2[] = topology.getEdgeVertices(i2);
				int j = 0;
				do
				{
					// Each direction tried runs from the origin to the midpoint of a later
					// segment; zero-length segments and zero-length rays are skipped.
					if(rayFound || j >= vertices2.length - 1)
						break;
					rayVector = getPoint(vertices2[j], rayVector);
					scratch[2] = getPoint(vertices2[j + 1], scratch[2]);
					scratch[2].offset(rayVector);
					len = scratch[2].norm();
					if(len < 1E-012D)
					{
						j++;
						continue;
					}
					rayVector.translate(getPoint(vertices2[j + 1], scratch[0]));
					rayVector.scale(0.5D);
					rayVector.offset(rayPoint);
					double rayLength = rayVector.norm();
					if(rayLength < 1E-012D)
					{
						j++;
						continue;
					}
					scratch[2].scale(1.0D / len);
					rayVector.scale(1.0D / rayLength);
					// Both dot products are cosines between unit vectors, so this bound rejects
					// directions within a small angle of either segment.
					if(Math.abs(scratch[1].dot(rayVector)) < 0.98480000000000001D && Math.abs(scratch[2].dot(rayVector)) < 0.98480000000000001D)
						rayFound = true;
					j++;
				} while(true);
			}

		}

		if(!rayFound)
		{
			Messages.error("Failed to create a reasonable ray in shaded section loop sense detection.");
			return false;
		}
		// Both distances start at 1e6, so crossings that far along the ray or farther are never
		// kept.
		double shortestLength = 1000000D;
		double secondLength = 1000000D;
		int page = -1;
		int anotherPage = -1;
		int line = -1;
		int anotherLine = -1;
		RayHit hit = new RayHit(0.0D, null, 0);
		// Find the two nearest intersections of the ray with the loop
		for(int i = startEdge; i < endEdge; i++)
		{
			vertices = topology.getEdgeVertices(i);
			for(int j = 0; j < vertices.length - 1; j++)
			{
				scratch[5] = getPoint(vertices[j], scratch[5]);
				scratch[6] = getPoint(vertices[j + 1], scratch[6]);
				scratch[6].offset(scratch[5]);
				if(!intersectRay(scratch[5], scratch[6], rayPoint, rayVector, 0.0D, hit))
					continue;
				// A new nearest hit demotes the previous nearest to second and moves its point
				// into srcPoint; page and line record the edge and segment of the nearest hit.
				if(hit.getParameter() < shortestLength)
				{
					secondLength = shortestLength;
					anotherPage = page;
					int secondLine = line;
					srcPoint.setPoint(destPoint);
					shortestLength = hit.getParameter();
					page = i;
					line = j;
					destPoint = hit.fillSnapPoint(destPoint);
					continue;
				}
				if(hit.getParameter() < secondLength)
				{
					secondLength = hit.getParameter();
					anotherPage = i;
					int secondLine = j;
					srcPoint = hit.fillSnapPoint(srcPoint);
				}
			}

		}

		if(page != -1 && anotherPage != -1)
		{
			// The midpoint of the two nearest crossings serves as the interior reference point.
			loopCenter.setPoint(srcPoint);
			loopCenter.translate(destPoint);
			loopCenter.scale(0.5D);
			vertices = topology.getEdgeVertices(page);
			destPoint = getPoint(vertices[line], destPoint);
			if(line + 1 < vertices.length)
				srcPoint = getPoint(vertices[line + 1], srcPoint);
			else
			{
				int wrappedIndex = page < endEdge ? page + 1 : startEdge;
				vertices = topology.getEdgeVertices(wrappedIndex);
				srcPoint = getPoint(vertices[0], srcPoint);
			}
			srcPoint.offset(destPoint);
			destPoint.offset(loopCenter);
			// A negative component along the normal of (segment start - center) x (segment
			// direction) marks the loop reversed. For example, with center at the origin, start
			// (1,0,0) and direction (0,1,0), the cross product is (0,0,1), which is positive for a
			// normal along +z.
			double dot = destPoint.cross(srcPoint).dot(norm);
			if(dot < 0.0D)
				reversed.set(loopIndex);
		} else
		{
			Messages.error("Ray-tracing failure in shaded section loop sense detection.");
			return false;
		}
		return true;
	}
	/**
	 * Copies a loop's vertices into the result mesh, dropping each edge's last vertex because it
	 * repeats the next edge's first, and records where each edge starts in polyVerts. For example,
	 * edges of 3 and 4 vertices give splits [0,2,5].
	 */
	private void collectLoopVertices(JVueMesh shadedSection, int startEdge, int endEdge, List polyVerts, int vertexSplits[])
	{
		MeshTopology topology = getTopology2();
		if(topology == null)
		{
			Messages.error("No topology in wire section, cannot shade faces.");
			return;
		}
		for(int i = startEdge; i < endEdge; i++)
		{
			vertexSplits[i - startEdge] = polyVerts.size();
			int vertices[] = topology.getEdgeVertices(i);
			for(int j = 0; j < vertices.length - 1; j++)
			{
				int vertex = shadedSection.addVertex(getPoint(vertices[j], scratch[0]));
				polyVerts.add(new Integer(vertex));
			}

		}

		// The closing slot holds the ring length so the last edge's range can be sized.
		vertexSplits[vertexSplits.length - 1] = polyVerts.size();
	}
	/**
	 * Tests whether the first vertex of the first edge range lies inside the loop of the second
	 * range, counting ray crossings against that loop. The ray aims at the midpoint of the loop's
	 * first segment.
	 */
	private boolean isInnerLoop(int startOuterEdge, int endOuterEdge, int firstInnerEdge, int lastInnerEdge)
	{
		MeshTopology topology = getTopology2();
		if(topology == null)
		{
			Messages.error("No topology in wire section, cannot shade faces.");
			return false;
		}
		PAN_CtlPoint rayPoint = null;
		PAN_CtlPoint rayVector = null;
		int hits = 0;
		int edge[] = topology.getEdgeVertices(startOuterEdge);
		if(edge == null || edge.length == 0)
		{
			Messages.error("Bad edge data in inner loop detection for shaded sectioning.");
			return false;
		}
		// Slots 5 and 6 hold the ray because intersectRay overwrites only slots 0 to 3.
		rayPoint = scratch[5];
		rayPoint = getPoint(edge[0], rayPoint);
		edge = topology.getEdgeVertices(firstInnerEdge);
		if(edge == null || edge.length < 2)
		{
			Messages.error("Bad edge data in inner loop detection for shaded sectioning.");
			return false;
		}
		rayVector = scratch[6];
		rayVector = getPoint(edge[0], rayVector);
		rayVector.translate(getPoint(edge[1], scratch[0]));
		rayVector.scale(0.5D);
		rayVector.offset(rayPoint);
		rayVector.normalize();
		PAN_CtlPoint edgeOrigin = new PAN_CtlPoint();
		PAN_CtlPoint edgeEnd = new PAN_CtlPoint();
		RayHit hit = new RayHit(0.0D, null, 0);
		// An odd number of crossings in front of the ray origin means the point lies inside
		for(int i = firstInnerEdge; i < lastInnerEdge; i++)
		{
			int vertices[] = topology.getEdgeVertices(i);
			for(int j = 0; j < vertices.length - 1; j++)
			{
				edgeOrigin = getPoint(vertices[j], edgeOrigin);
				edgeEnd = getPoint(vertices[j + 1], edgeEnd);
				edgeEnd.offset(edgeOrigin);
				// The hit parameter is measured along the ray, so only crossings ahead of the
				// origin count.
				if(intersectRay(edgeOrigin, edgeEnd, rayPoint, rayVector, 0.0D, hit) && hit.getParameter() > 0.0D)
					hits++;
			}

		}

		return hits % 2 == 1;
	}
	// Intersects the segment starting at rO with vector rV against the line through eO along eV;
	// on success the hit point and the parameter along eV are stored in hit
	private boolean intersectRay(PAN_CtlPoint rO, PAN_CtlPoint rV, PAN_CtlPoint eO, PAN_CtlPoint eV, double tolerance, RayHit hit)
	{
		boolean hitsRay = false;
		// Slots 0 to 3 are created on demand and overwritten here, so callers must not keep values
		// in them across this call.
		if(scratch[0] == null)
			scratch[0] = new PAN_CtlPoint();
		if(scratch[1] == null)
			scratch[1] = new PAN_CtlPoint();
		if(scratch[2] == null)
			scratch[2] = new PAN_CtlPoint();
		if(scratch[3] == null)
			scratch[3] = new PAN_CtlPoint();
		double length = rV.norm();
		// A degenerate segment counts as a hit only if its point lies within tolerance of the
		// line; t is its projection onto eV.
		if(length < 1E-012D)
		{
			scratch[3].setPoint(rO);
			double t = scratch[3].offset(eO).dot(eV);
			scratch[3].translate(eO);
			scratch[2].setPoint(eV);
			scratch[1].setPoint(eO);
			if(scratch[3].offset(scratch[1].translate(scratch[2].scale(t))).norm() <= tolerance)
			{
				hit.setSnapPoint(rO);
				hit.setParameter(t);
				hitsRay = true;
			}
		} else
		{
			PAN_CtlPoint seg = scratch[3];
			seg.setPoint(rV);
			PAN_CtlPoint pN = seg.scale(1.0D / seg.norm()).cross(eV, scratch[2]);
			double pNNorm = pN.norm();
			// When the segment and line are parallel, the start point's distance to the line
			// decides the hit.
			if(pNNorm < 1E-009D)
			{
				scratch[0].setPoint(rO);
				scratch[1].setPoint(eV);
				double offset = scratch[0].offset(eO).dot(scratch[1]);
				if(scratch[0].offset(scratch[1].scale(offset)).norm() <= tolerance)
				{
					hit.setSnapPoint(eO.translate(eV));
					hit.setParameter(offset);
					hitsRay = true;
				}
			} else
			{
				// In the general case, t comes from meeting the line with the plane that holds the
				// segment and its in-plane normal. The hit must lie within max(tolerance, 1e-4) of
				// the segment across pN and within -tolerance to length + tolerance along it. With
				// the callers' tolerance of 0, these bounds are 1e-4 and the open range (0,
				// length).
				scratch[0].setPoint(rO);
				PAN_CtlPoint inPlane = seg.cross(pN, scratch[1]);
				double t = scratch[0].offset(eO).dot(inPlane) / eV.dot(inPlane);
				scratch[0].setPoint(eV);
				PAN_CtlPoint closest = scratch[0].scale(t).translate(eO);
				scratch[1].setPoint(closest);
				double segNorm = pN.scale(scratch[1].offset(rO).dot(pN)).norm();
				double minEps = tolerance < 0.00010000000000000001D ? 0.00010000000000000001D : tolerance;
				if(segNorm < minEps)
				{
					segNorm = scratch[1].offset(pN).dot(seg);
					if(segNorm > -tolerance && segNorm < length + tolerance)
					{
						scratch[0].setPoint(eO);
						scratch[1].setPoint(eV);
						hit.setSnapPoint(scratch[0].translate(scratch[1].scale(t)));
						hit.setParameter(t);
						hitsRay = true;
					}
				}
			}
		}
		return hitsRay;
	}
	/**
	 * Type 9 answers getCount() and type 8 the number of stored pairs; any other type gives 0.
	 */
	public int getValence(int type)
	{
		if(type == 9)
			return getCount();
		if(type == 8)
			return getSliceCount();
		else
			return 0;
	}
	/**
	 * Face queries have no meaning for wires: each one reports an error and returns 0 or null.
	 */
	public synchronized int countLinks(int index)
	{
		Messages.error("Wires have no faces");
		return 0;
	}
	public synchronized PAN_CtlPoint fetchOffset(int faceRank, PAN_CtlPoint p)
	{
		Messages.error("Wires have no faces");
		return null;
	}
	public synchronized PAN_CtlPoint fetchDirection(int faceRank, PAN_CtlPoint direction)
	{
		Messages.error("Wires have no faces");
		return null;
	}
	public synchronized int getMaterialIndex(int faceRank)
	{
		Messages.error("Wires have no faces");
		return 0;
	}
	/**
	 * Reads getFaceCount2() vertices as three floats each, then getEdgeCount() edge records.
	 * readBody must have sized the coordinate and pair arrays first.
	 */
	public boolean read(ConvertedInputStream stream)
		throws MeshFormatException
	{
		MeshTopology topology = getTopology2();
		int vertexCount = getFaceCount2();
		try
		{
			for(int j = 0; j < vertexCount; j++)
			{
				for(int k = 0; k < 3; k++)
					coordinates[k] = stream.readFloat();

				addVertex(coordinates);
			}

		}
		catch(IOException e)
		{
			throw new MeshFormatException("Failed to restore wire vertices from the stream");
		}
		int edge[] = null;
		int from = 0;
		int rank = 0;
		int prevVertex = 0;
		int lastEdge = 0;
		int edgeCount = getEdgeCount();
		try
		{
			// A zero in the stream starts a new polyline and is followed by its first two vertex ids
			for(int j = 0; j < edgeCount; j++)
			{
				int currentVertex = stream.readInt();
				if(currentVertex == 0)
				{
					prevVertex = stream.readInt();
					if(prevVertex == 0)
						throw new MeshFormatException("Inconsistence in edge stream");
					currentVertex = stream.readInt();
					if(currentVertex == 0)
						throw new MeshFormatException("Inconsistence in edge stream");
					// A new polyline closes the previous one. Edges lastEdge+1 to j become one
					// topology edge made of their start vertices plus the last edge's end vertex;
					// for example, lastEdge 0 and j 3 give the start vertices of edges 1, 2 and 3
					// plus the end of edge 3.
					if(j > lastEdge)
					{
						edge = new int[j - lastEdge + 1];
						do
						{
							lastEdge++;
							edge[from++] = getEntityCount(lastEdge, 0);
						} while(lastEdge < j);
						edge[from] = getEntityCount(lastEdge, 1);
						topology.setEdge(rank++, edge);
						from = 0;
					}
				}
				// Stream ids are 1-based; pairs store them 0-based, and getEntityCount adds the 1
				// back.
				addEdge(prevVertex - 1, currentVertex - 1);
				prevVertex = currentVertex;
			}

		}
		catch(IOException e)
		{
			throw new MeshFormatException("Failed to restore wire edges from the stream");
		}
		// The final polyline has no closing zero marker, so it is closed here up to edgeCount.
		if(edgeCount > 0)
		{
			edge = new int[edgeCount - lastEdge + 1];
			do
			{
				lastEdge++;
				edge[from++] = getEntityCount(lastEdge, 0);
			} while(lastEdge < edgeCount);
			edge[from] = getEntityCount(lastEdge, 1);
		}
		// Kinds with none of the 0xf0b bits set store the polyline at the next rank; all other
		// kinds append it.
		if((getKind() & 0xf0b) == 0)
			topology.setEdge(rank++, edge);
		else
			topology.addEdge(edge);
		setHasTopology(true);
		return true;
	}
	public void attach(MeshStreamReader meshReader)
		throws IllegalArgumentException
	{
		// Wire meshes take no polygon attribute reader, so attaching always throws.
		throw new IllegalArgumentException("JVueWireMesh has no polygon attribute reader");
	}
	final int getEdgeCount()
	{
		return edgeCount;
	}
	final void setEdgeCount(int count)
	{
		edgeCount = count;
	}
	final int getPairCount()
	{
		return getPairs() == null ? 0 : getPairs().length / 2;
	}
	/**
	 * Capacity may not exceed the declared edge count; a negative or larger count throws with that
	 * count.
	 */
	final void allocatePairs(int count)
	{
		if(count >= 0 && count <= getEdgeCount())
			setPairs(new int[2 * count]);
		else
			throw new ArrayIndexOutOfBoundsException(count);
	}
	final void setSliceCount(int count)
	{
		// The filled-pair count may not exceed the allocated pair capacity.
		if(count >= 0 && count <= getPairCount())
			vertexCount = count;
		else
			throw new ArrayIndexOutOfBoundsException(count);
	}
	/**
	 * Appends a pair at the next free slot and returns its 1-based edge index. For example, with 2
	 * pairs stored it writes slots 4 and 5 and returns 3. A full array throws from the write, and
	 * a null array is turned into the same exception type.
	 */
	final int addEdge(int vertex1d1, int vertex1d2)
	{
		int point = getSliceCount();
		try
		{
			getPairs()[2 * point] = vertex1d1;
			getPairs()[2 * point + 1] = vertex1d2;
			point++;
			setSliceCount(point);
		}
		catch(NullPointerException e)
		{
			throw new ArrayIndexOutOfBoundsException(point + 1);
		}
		return point;
	}
	final int[] getPairs()
	{
		return vertexPairs;
	}
	final void setPairs(int pairs[])
	{
		vertexPairs = pairs;
	}
	/**
	 * The mesh reads its own body, so the reader returned is this instance.
	 */
	protected MeshReader readFormat(ConvertedInputStream stream) throws MeshFormatException
    {
        return this;
    }
    /**
     * Reads the vertex and edge counts from the header and sizes storage for them; read depends on
     * these sizes.
     */
    protected void readBody(ConvertedInputStream stream)
        throws MeshFormatException
    {
        try
        {
        	setFaceCount(stream.readInt());
            setEdgeCount(stream.readInt());
            allocateCoordinates(getFaceCount2());
            allocatePairs(getEdgeCount());
        }
        catch(IOException e)
        {
            throw new MeshFormatException("Failed to read mesh size");
        }
    }
    protected synchronized void reset()
	{
		// Vertex count must be reset before the pairs are dropped, because setSliceCount checks
		// against the pair count.
		super.reset();
		setSliceCount(0);
		setEdgeCount(0);
		setPairs((int[])null);
	}
}
