package com.melsanor.geom3d.mesh;

import com.melsanor.core.PAN_CtlPlane;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.geom3d.MeshSolid;
import com.melsanor.geom3d.SectionResult;
import com.melsanor.io.IOContext;
import com.melsanor.util.Messages;
import com.melsanor.util.PointCache;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

class MeshSectionPerformer {

	/**section building flag*/
	static final boolean ENABLED = true;
	/**reusable buffer points*/
	private PointCache pointCache = null;
	/**blocksize used to allocate buffers*/
	private int blockSize = 0;
	/**mesh being sectioned*/
	private MeshSolid ownerMesh = null;
	/**mesh topology being sectioned*/
	private MeshAttribute meshTopology = null;
	/**mesh sectioning instruction*/
	private SpatialGrid sectionSpec = null;
	/**bounding box for mesh*/
	private PAN_CtlRange meshBounds = null;
	/**flag to control if this performer is initialized or not*/
	private boolean initialized = false;
	/**total vertex count*/
	private int vertexCount = 0;
	/**maximum vertex count*/
	private int vertexCapacity = 0;
	/**buffer containing the section vertices*/
	private float[] vertexData = null;
	/**total edge count*/
	private int edgeCount = 0;
	/**total count of open edges*/
	private int openEdgeCount = 0;
	/**maximum edge count*/
	private int edgeCapacity = 0;
	/**structure with the list of edges {from v1, to v2, to v2, to v3 , etc}*/
	private int[] edgeData = null;
	/**list with all processed loops*/
	private ArrayList loops = null;
	/**buffer to hold visited faces, in order to prevent duplicates*/
	private BitSet visitedEdges = null;
	/**zero tolerance*/
	private double zeroTolerance = 0;
	/**plane step*/
	private double sampleStep = 0;
	/**tolerance for closing loops*/
	final static double LOOP_MERGE_TOLERANCE = 0.001;

	/**
	 * Creates a new section performer for a mesh
	 * @param owner a reference to the owner solid
	 * @throws IllegalArgumentException if the owner is null
	 */
	MeshSectionPerformer ( MeshSolid owner ) throws IllegalArgumentException {
		//make sure owner is valid
		if ( owner == null ) {
			throw new IllegalArgumentException("Unable to create section performer: invalid owner mesh");
		}
		//set owner mesh
		this.ownerMesh = owner;
		//reset loops buffer
		this.loops = new ArrayList();
		//get topology from provided mesh
		this.meshTopology = owner.hasTopology() ? (MeshAttribute)owner.getTopology() : null;
	}


	/**
	 * Initializes the processor by creating the necessary buffers. This function
	 * will do nothing if the instance is already initialized.
	 * Class should call initialize only after there is a valid facet grid
	 * @param sectionInstructions instructions to grid mesh facets
	 * @return true if procedure was successful, false otherwise
	 */
	boolean initialize ( SpatialGrid sectionInstructions ) {
		//check if already initialized
		if ( isInitialized() ) {
			return true;
		}
		//make sure buffer for mesh bounds is allocated
	    this.meshBounds = getOwnerMesh().getBounds(this.meshBounds);
		// Without bounds, neither the grid nor the tolerances can be derived.
		if ( this.meshBounds == null ) {
		    Messages.debugMsg("Failed to compute mesh bounding box");
			return false;
		}
		//normalize bounding box
		this.meshBounds.normalize();
		//get block size to use
		this.blockSize = 3 * ( (int)Math.pow(getOwnerMesh().getElementCount(
                (IOContext)null), 2.0/3.0) ) / 2;
		//set sectioning instructions
		this.sectionSpec = sectionInstructions;
		//check if sectioning instructions are ok, and perform edge spacial sectioning
		if ( this.sectionSpec == null || !sectionSpec.build() ) {
			return false;
		}
		//create a register of visited faces
		this.visitedEdges = new BitSet(this.ownerMesh.getFaceCount());
		//check if allocation was successful
		if ( this.visitedEdges == null ) {
			return false;
		}
		//get mesh size
		double meshSize = getMeshBounds().getRadius();
		//compute zero tolerance
		this.zeroTolerance = meshSize * 1e-12;
		//compute plane step
		this.sampleStep = meshSize / this.sectionSpec.getResolution();
		//set initialized flag
		this.initialized = true;
		//performer is initialized
		return true;
	}

	/**
	 * Tells if this performer is initialized or not. Buffers and
	 * internal properties are set only after initialization.
	 * @return true if this instance is initialized, false otherwise
	 */
	boolean isInitialized () {
		return this.initialized;
	}

	/**
	 * Extracts a section from the mesh with the corresponding section plane
	 * @param sectionPlane plane to perform surface section
	 * @param pointBuffer buffer of reusable 3d points
	 * @return a valid shape containing the extracted section, or null if the
	 * mesh didn't intersect the section plane, or an error occurred
	 */
	SectionResult performSection ( PAN_CtlPlane sectionPlane, PointCache pointBuffer ) {
		//check if plane is valid
		if ( sectionPlane == null || !sectionPlane.isInited() ) {
			return null;
		}
		//check if required buffers are initialized
		if ( !this.initialize(sectionSpec) ) {
			Messages.error("Failed to initialize section edges processing");
			return null;
		}
		//set reusable point buffer
		this.pointCache = pointBuffer;
		//make sure the point buffer holds enough points
		this.pointCache.ensureCapacity(13);
		//clear section edges
		this.reset();
		//reset visited faces register
		for ( int i = 0; i < this.getOwnerMesh().getFaceCount(); i++ ) {
			// Clearing the visited flags before each section lets the same performer be reused
			// with a new plane.
			this.visitedEdges.clear(i);
		}
		//check if plane is sectioning the mesh
		if ( !this.rangeCrossesPlane(getMeshBounds(), sectionPlane) ) {
			return null;
		}
		//create plane sections
		if ( !this.buildLoops(sectionPlane) ) {
			Messages.error("Failed to perform mesh section edges");
			//reset performer
			this.reset();
			//failed to create section edges
			return null;
		}
		//build section from edges
		SectionResult section = this.buildSection(sectionPlane);
		//clear memory pointers
		this.pointCache = null;
		//return section
		return section;
	}

	/**
	 * Clears all buffers allocated by this performer.
	 */
	void dispose () {
		//reset performer
		this.reset();
		//clear internal fields
		this.ownerMesh = null;
		//clear sectioning instructions
		this.sectionSpec = null;
	}

	/**
	 * Returns a reference to the owner mesh
	 * @return reference to the owner mesh
	 */
	private MeshSolid getOwnerMesh () {
		return this.ownerMesh;
	}

	/**
	 * Returns a reference to the owner mesh attribute
	 * @return reference to mesh attribute
	 */
	private MeshAttribute getMeshTopology () {
		return this.meshTopology;
	}

	/**
	 * Returns the bounding box of the owner mesh
	 * @return bounding box of the mesh being proccessed
	 */
	private PAN_CtlRange getMeshBounds () {
		return this.meshBounds;
	}

	/**
	 * Generates a list of loops by slicing the grid in the X, Y, and Z
	 * directions, generating the list of containing edges, and then joining
	 * contiguous edges into loops. The buffer with the list of loops is
	 * is created by the function.
	 * @param sectionPlane plane to perform edges section
	 * @return true if the creation was successful, false otherwise
	 */
	private boolean buildLoops ( PAN_CtlPlane sectionPlane ) {
		//allocate loops buffer
		Map openLoops = new HashMap();
		//allocate edge buffer
		Map edgesRegister = new HashMap();
		//allocate buffer to hold distances to section plane
		double[] pDistances = new double[3];
		//build sections from grid cells
        boolean success = this.scanSectionCells(
                sectionPlane, openLoops, edgesRegister, pDistances );
		//check if loops creation was successful
		if ( !success ) {
			return false;
		}
		//add all triangles overflowing the grid cells
		List overflowCells = this.sectionSpec.getOverflowTriangles();
		//check if there are triangles that overflow
		if ( overflowCells != null ) {
			//get iterator for overflow cells
			Iterator cellIterator = overflowCells.iterator();
			//read every overflow cell
			while ( cellIterator.hasNext() ) {
				//add edge
                success = this.classifyEdge( ((Integer)cellIterator
                        .next()).intValue(), sectionPlane, openLoops,
                        edgesRegister, pDistances );
				//check if loops creation was successful
				if ( !success ) {
					return false;
				}
			}
		}
		//close nearby loops
		this.closeNearbyLoops(openLoops, LOOP_MERGE_TOLERANCE);
		//get iterator for open loops map
		Iterator openLoopsIterator = openLoops.keySet().iterator();
		//check all open loops
		while ( openLoopsIterator.hasNext() ) {
			//read loop
			SectionLoop loop = (SectionLoop)openLoops.get(openLoopsIterator.next());
			//remove loop
			openLoopsIterator.remove();
			//skip loop if it is still registered under one of its keys
			if ( openLoops.get( new Long(loop.getKey(0)) ) != null ||
				openLoops.get( new Long(loop.getKey(1)) ) != null ) {
				continue;
			}
			//close open loop
			if ( !loop.close(false, 0) ) {
				continue;
			}
			//add loop
			this.loops.add(loop);
		}
		//split loops
		this.splitLoops();
		//return success
		return true;
	}


	/**
	 * Scans the section cells intersected by a plane to create
	 * section edges from the plane intersections with the cells triangles.
	 * @param sectionPlane plane to perform edges section
	 * @param openLoops current list of loops to update
	 * @param edgesRegister edges register (provided to DB maintaining true
	 * topology)
	 * @param pDistances points distances to plane
	 * @return true if procedure was successful, false otherwise
	 */
	private boolean scanSectionCells ( PAN_CtlPlane sectionPlane,
			Map openLoops, Map edgesRegister, double[] pDistances ) {
		//compute normal of section plane
		PAN_CtlPoint planeNormal = sectionPlane.getNormal();
		//estimate cell size from section
		double[] cellSize = {
		        Math.abs(planeNormal.x * getMeshBounds().width()),
                Math.abs(planeNormal.y * getMeshBounds().height()),
                Math.abs(planeNormal.z * getMeshBounds().depth())
		};
		//prepare indices for longest, second to longest, and shortest sides
		int fastIdx, midIdx, farIdx;
		//index of longest side
		fastIdx = (cellSize[0] > cellSize[1]) && (cellSize[0] > cellSize[2]) ?
				0 :
				(cellSize[1] > cellSize[0]) && (cellSize[1] > cellSize[2]) ?
						1 : 2;
		//get mesh resolution
		int planeStep = this.sectionSpec.getResolution();
		//adjust cell size along sweep direction
		cellSize[fastIdx] /= planeStep;
		//index of the second to longest side
		midIdx = cellSize[(fastIdx + 1) % 3] > cellSize[(fastIdx + 2) % 3] ?
				(fastIdx + 1) % 3 : (fastIdx + 2) % 3;
		//index of the shortest side
		farIdx = 3 - fastIdx - midIdx;
		//set dimensions of grid
		cellSize[0] = getMeshBounds().getWidth() / planeStep;
		// The cell size now becomes the real grid cell extent on each axis, replacing the
		// normal-weighted estimate used only to rank the axes.
		cellSize[1] = getMeshBounds().getHeight() / planeStep;
		cellSize[2] = getMeshBounds().getDepth() / planeStep;
		//allocate slice bounding boxes
		PAN_CtlPoint fastMin = new PAN_CtlPoint(getMeshBounds().min);
		PAN_CtlPoint fastMax = new PAN_CtlPoint(getMeshBounds().max);
		PAN_CtlPoint midMin = new PAN_CtlPoint();
		PAN_CtlPoint midMax = new PAN_CtlPoint();
		//intersection ranges and steps buffers
		int[][] intersectRanges = new int[3][2];
		//get range of planes along longest scan axis
        boolean success = this.computeSliceRange(sectionPlane, fastMin, fastMax,
                fastIdx, intersectRanges[0]);
		//check if procedure was sucessful
		if ( !success ) {
			return false;
		}
		//reset fast min position
		double fastPosition = fastMin.coord(fastIdx);
		//buffer for indices
		int[] indices = {0, 0, 0};
		//scan along longest axis direction
		for ( indices[fastIdx] = intersectRanges[0][0];
			indices[fastIdx] < intersectRanges[0][1];
			indices[fastIdx]++ ) {
			//move fast range
			fastMin.set(fastIdx, fastPosition);
			// fastPosition is advanced in place, so consecutive slices tile the axis in steps of
			// cellSize.
			fastMax.set(fastIdx, fastPosition += cellSize[fastIdx]);
			//get min and max range along second to longest axis within slice
            success = this.computeSliceRange(
                    sectionPlane, fastMin, fastMax, midIdx, intersectRanges[1]);
			//check if procedure was sucessful
			if ( !success ) {
				return false;
			}
			//adjust mid points
			midMin.setPoint(fastMin);
			midMax.setPoint(fastMax);
			//get initial min position for scan in mid direction
			double midPosition = fastMin.coord(midIdx);
			//scan along mid direction
			for ( indices[midIdx] = intersectRanges[1][0];
				indices[midIdx] < intersectRanges[1][1];
				indices[midIdx]++ ) {
				//adjust position along mid axis
				midMin.set(midIdx, midPosition);
				midMax.set(midIdx, midPosition += cellSize[midIdx]);
			    //get min and max range along shortest axis within current range
                success = this.computeSliceRange(sectionPlane, midMin, midMax,
                        farIdx, intersectRanges[2]);
				//check if procedure was sucessful
				if ( !success ) {
					return false;
				}
				//get intersected cells in the scaned block
				for ( indices[farIdx] = intersectRanges[2][0];
					indices[farIdx] < intersectRanges[2][1];
					indices[farIdx]++ ) {
					//process edges of cell
                    success = this.processFaceEdges(
                            this.sectionSpec.cellIndexOf(indices), sectionPlane,
                            openLoops, edgesRegister, pDistances);
					//check if procedure was sucessful
					if ( !success ) {
						return false;
					}
				}
			}
		}
		//sweep completed
		return true;
	}

	/**
	 * Returns the range of planes that intersect a cell along a provided axis.
	 * @param sectionPlane plane to perform edges section
	 * @param gridMin minimum corner of the cell
	 * @param gridMax maximum corner of the cell
	 * @param axisIndex axis where planes are sweeping, 0 for X, 1 for Y, or 2
	 * for Z
	 * @param range buffer to store range
	 * @return true if procedure was successful, false otherwise
	 */
	private boolean computeSliceRange ( PAN_CtlPlane sectionPlane,
			PAN_CtlPoint gridMin, PAN_CtlPoint gridMax, int axisIndex,
			int[] range )  {
		//retrieve plane normal
		PAN_CtlPoint planeNorm = sectionPlane.getNormal(
				this.pointCache.get(10) );
		//compute direction inside plane
		double planeOffset = -planeNorm.coord(axisIndex);
		//check if plane is parallel to sweep direction
		if ( Math.abs(planeOffset) < 1e-9 ) {
			//set range to full mesh
			range[0] = 0; range[1] = this.sectionSpec.getResolution();
			//procedure was successful
			return true;
		}
		//get other axis indices
		int midAxisIndex = (axisIndex + 1) % 3;
		// The other two axes are visited cyclically, so for axisIndex 2 they are 0 and 1.
		int farAxisIndex = (axisIndex + 2) % 3;
		//check if inclination for middle axis is positive
		boolean pickMinMidCorner =
				( planeOffset * planeNorm.coord(midAxisIndex) > 0 );
		//check if inclination for far axis is positive
		boolean pickMinFarCorner =
				( planeOffset * planeNorm.coord(farAxisIndex) > 0 );
		//get min and max scan coordinates
		double scanMinPosition, scanMaxPosition;
		// The slice indices are measured from the mesh box minimum in steps of extent/resolution.
		scanMinPosition = getMeshBounds().min.coord(axisIndex);
		scanMaxPosition = getMeshBounds().max.coord(axisIndex);
		//get size of slices along sweep direction
		double sliceAxisStep = scanMaxPosition - scanMinPosition;
		//compute cell size
		double gridAxisStep = sliceAxisStep / this.sectionSpec.getResolution();
		//read reusable buffer point
    	PAN_CtlPoint cornerProbe = this.pointCache.get(10);
		//update initial and final scan positions at mid axis
		cornerProbe.set(axisIndex, 0.0);
		// The corner chosen on the mid and far axes gives the smallest plane coordinate along the
		// sweep axis, which is where the intersection starts.
		cornerProbe.set( midAxisIndex, pickMinMidCorner ?
				gridMin.coord(midAxisIndex):gridMax.coord(midAxisIndex) );
		cornerProbe.set( farAxisIndex, pickMinFarCorner ?
				gridMin.coord(farAxisIndex):gridMax.coord(farAxisIndex) );
		//compute start position for the bounding box corner that is nearer to the
		//plane in the specified scan direction
		double startIdxFloat = sectionPlane.relativePosition(cornerProbe) /
					planeOffset;
		//check that slice intersect is not out of bound
		if ( startIdxFloat > scanMaxPosition ) {
			Messages.debugMsg("Failed to get intersection bounds!");
			return false;
		}
		//compute initial slice index
        range[0] = (int)Math.floor((startIdxFloat - scanMinPosition) /
                gridAxisStep);
		//check if initial index fell outside range
		if ( range[0] < 0 ) {
			//fall back to initial index
			range[0] = 0;
		}
		//move slice min bounds to the initial scan position
		gridMin.set(axisIndex, scanMinPosition + gridAxisStep * range[0]);
		//use the opposite corner at mid and far axes
		cornerProbe.set( midAxisIndex, pickMinMidCorner ?
				gridMax.coord(midAxisIndex):gridMin.coord(midAxisIndex) );
		cornerProbe.set( farAxisIndex, pickMinFarCorner ?
				gridMax.coord(farAxisIndex):gridMin.coord(farAxisIndex) );
		//compute end position for the bounding box corner that is farthest to the
		//plane in the specified scan direction
		double endIdxFloat = sectionPlane.relativePosition(cornerProbe) /
				planeOffset;
		//check that slice intersect is not out of bound
		if ( endIdxFloat < scanMinPosition || endIdxFloat < startIdxFloat ) {
			Messages.debugMsg("Failed to get intersection bounds!");
			return false;
		}
		//get ending index
        range[1] = (int)Math.floor((endIdxFloat - scanMinPosition) /
                gridAxisStep) + 1;
		//check if final index fell outside range
		if ( range[1] >= this.sectionSpec.getResolution() ) {
			//fall back to last index
			range[1] = this.sectionSpec.getResolution();
		}
		//adjust final scan position at grid maxmimum corner
    	scanMaxPosition = scanMinPosition +
	    	(gridAxisStep * range[1]);
    	//modify slice max bounds
    	gridMax.set(axisIndex, scanMaxPosition);
		//procedure was successful
		return true;
	}

	/**
	 * Processes the faces of a particular cell to create section edges from
	 * the intersection with the plane.
	 * @param cellIndex index of the cell under process
	 * @param sectionPlane plane to perform edges section
	 * @param openLoops current list of loops to update
	 * @param edgesRegister edges register (provided to DB maintaining true
	 * topology)
	 * @param pDistances points distances to plane
	 * @return true if procedure was successful, false otherwise
	 */
	private boolean processFaceEdges ( int cellIndex, PAN_CtlPlane sectionPlane,
			Map openLoops, Map edgesRegister, double[] pDistances ) {
		//get cell
    	IntList planeCell = this.sectionSpec.getCell(cellIndex);
    	//get number of faces in the cell
    	int cellSize = (planeCell == null) ? 0 : planeCell.size();
    	//process all faces in the cell
    	for ( int j = 0; j < cellSize; j++ ) {
    		//get current face index
    		int faceIndex = planeCell.get(j);
    		//check if faces has been visited
    		if ( this.visitedEdges.get(faceIndex - 1) ) {
    			// Face indices are 1-based while the BitSet is 0-based. Each face is classified
    			// only once per section, even when it is listed in several grid cells.
    			continue;
    		}
    		//mark face as processed
    		this.visitedEdges.set(faceIndex - 1);
			//process face
            boolean success = this.classifyEdge(faceIndex, sectionPlane,
                    openLoops, edgesRegister, pDistances);
			//check if procedure was sucessful
			if ( !success ) {
				return false;
			}
    	}
        //procedure was successful
        return true;
	}

	/**
	 * Processes the edges of a particular face to generate edges of the
	 * section.
	 * @param faceIndex the index of the face to check
	 * @param sectionPlane plane to perform edges section
	 * @param openLoops current list of loops to update
	 * @param edgesRegister edges register (provided to DB maintaining true
	 * topology)
	 * @param pDistances points distances to plane
	 * @return true if procedure was successful, false otherwise
	 */
	private boolean classifyEdge ( int faceIndex, PAN_CtlPlane sectionPlane,
			Map openLoops, Map edgesRegister, double[] pDistances ) {
		//compute distances for vertex to section plane
		double distanceProduct = 1;
		// distanceProduct becomes the product of the three distances. Its sign marks the side holding
		// the lone vertex, which is used to pick the crossing edge.
		double pointsDistance = 0, accumulatedSide = 0;
		for ( int j = 0; j < 3; j++ ) {
			//compute distance to plane
			pDistances[j] = sectionPlane.relativePosition(
					this.getMeshVertex(
							this.getOwnerMesh().getFaceVertex(faceIndex, j),
							this.pointCache.get(10) ) );
			//add side position to check for vertices on plane
			pointsDistance += Math.abs(pDistances[j]);
			//accumulate side for vertex
			accumulatedSide += pDistances[j];
			//recompile side of plane
			distanceProduct *= pDistances[j];
		}
		//make sure that don't work with very close points
		if ( pointsDistance > this.zeroTolerance ) {
			//look for a vertex on the plane
			int crossIndex = 3;
			// Scan the distances from index 2 down to 0 and stop at the first vertex lying within
			// zeroTolerance of the plane. crossIndex ends at -1 when no vertex is on the plane.
			while ( crossIndex-- > 0 &&
					Math.abs(pDistances[crossIndex]) > this.zeroTolerance );
			//if crossIndex = -1, then no vertex lies on the plane
			if ( crossIndex < 0 ) {
				//verify that vertices lie on both sides of the plane
				if ( Math.abs(accumulatedSide) != pointsDistance ) {
					//find the edge crossing the plane
					while ( ++crossIndex < 3 &&
							distanceProduct * pDistances[crossIndex] < 0 );
					//create an edge piece from the two cut face edges
                    boolean success = this.addSectionEdge( openLoops,
                    		faceIndex, crossIndex, (crossIndex + 2) % 3,
                    		edgesRegister, sectionPlane, pDistances);
					//check if procedure was sucessful
					if ( !success ) {
						return false;
					}
				}
			} else {
				//cross index holds vertex on plane
				int alphaIndex = crossIndex;
				//check if another point is in plane
				while ( alphaIndex-- > 0 &&
						Math.abs(pDistances[alphaIndex]) > this.zeroTolerance );
				//if alphaIndex = -1 then only one vertex is on the plane
				if ( alphaIndex < 0 ) {
					//check if the opposite edge crosses the plane
					if ( pDistances[(crossIndex + 1) % 3] * pDistances[(crossIndex + 2) % 3] < 0 ) {
						//create an edge piece from the vertex to the opposite edge
	                    boolean success = this.addSectionEdge( openLoops,
	                    		faceIndex, -(crossIndex + 1),
	                    		(crossIndex + 1) % 3, edgesRegister, sectionPlane,
	                    		pDistances);
						//check if procedure was sucessful
						if ( !success ) {
							return false;
						}
					}
				} else {
					//two vertices lie on the plane, create an edge piece between them
                    boolean success = this.addSectionEdge( openLoops,
                    		faceIndex, -(crossIndex + 1),
                    		-(alphaIndex + 1), edgesRegister, sectionPlane,
                    		pDistances);
					//check if procedure was sucessful
					if ( !success ) {
						return false;
					}
				}
			}
		}//end if there is a section
        //procedure was successful
        return true;
	}

	/**
	 * Creates an edge of the section from two cut points of a face, and
	 * matches it with the current open loops.
	 * @param openLoops current list of loops to update
	 * @param faceIndex index of the face being cut
	 * @param edge0 index of the first cut edge in face, or the negative
	 * (index + 1) of a face vertex lying on the plane
	 * @param edge1 index of the second cut edge in face, or the negative
	 * (index + 1) of a face vertex lying on the plane
	 * @param edgesRegister edges register (provided to DB maintaining true
	 * topology)
	 * @param sectionPlane plane to perform edges section
	 * @param pDistances points distances to plane
	 * @return true if procedure was successful, false otherwise
	 */
	private boolean addSectionEdge ( Map openLoops, int faceIndex,
			int edge0, int edge1, Map edgesRegister,
			PAN_CtlPlane sectionPlane,  double[] pDistances ) {
		//make sure provided buffer is valid
		if ( openLoops == null ) {
			Messages.debugMsg("Failed to add section edge: Provided loops object is not valid");
			return false;
		}
		//local variables
		Long vertexKey0, vertexKey1;
		int vertex0, vertex1;
		SectionLoop previous0, previous1;
		//check if integer part indicates a vertex position
		if ( edge0 < 0 ) {
			//cross index contains minor vertex position, get vertex index
			vertex0 = -this.getOwnerMesh().getFaceVertex(faceIndex, -1 - edge0);
			//format key
			vertexKey0 = new Long(((long)vertex0 << 32) + vertex0);
			//get open loops containing the current edge
			previous0 = (SectionLoop)openLoops.remove(vertexKey0);
		} else {
			//get first index for edge
			vertex0 = this.coordinateIndex(faceIndex, edge0);
			// An edge key packs two mesh vertex indices into one long, with the high 32 bits
			// holding one index and the low 32 bits the other. The face shared with this edge may
			// have stored it in either order, so both orders are looked up.
			int index0 = this.getOwnerMesh().getFaceVertex(faceIndex, edge0);
			int index1 = this.getOwnerMesh().getFaceVertex(faceIndex, (edge0 + 1) % 3);
			//get edge key
			vertexKey0 = new Long(((long)index1 << 32) + index0);
			//get open loops containing the current edge
			previous0 = (SectionLoop)openLoops.remove(vertexKey0);
			//check if edge was in reverse order
			if ( previous0 == null ) {
				// This looks up the reversed order, as the neighbouring face traverses the shared
				// edge the other way.
				vertexKey0 = new Long(((long)index0 << 32) + index1);
				previous0 = (SectionLoop)openLoops.remove(vertexKey0);
			}
		}
		//check if integer part indicates a vertex position
		if ( edge1 < 0 ) {
			//cross index contains minor vertex position, get vertex idx
			vertex1 = -this.getOwnerMesh().getFaceVertex(faceIndex, -1 - edge1);
			//format key
			vertexKey1 = new Long(((long)vertex1 << 32) + vertex1);
			//get open loops containing the current edge
			previous1 = (SectionLoop)openLoops.remove(vertexKey1);
		} else {
			//get second index for edge
			vertex1 = this.coordinateIndex(faceIndex, edge1);
			int index0 = this.getOwnerMesh().getFaceVertex(faceIndex, edge1);
			int index1 = this.getOwnerMesh().getFaceVertex(faceIndex, (edge1 + 1) % 3);
			//get edge key
			vertexKey1 = new Long(((long)index1 << 32) + index0);
			//get open loops containing the current edge
			previous1 = (SectionLoop)openLoops.remove(vertexKey1);
			//check if edge was in reverse order
			if ( previous1 == null ) {
				vertexKey1 = new Long(((long)index0 << 32) + index1);
				previous1 = (SectionLoop)openLoops.remove(vertexKey1);
			}
		}
		//check if both cut points are mesh vertices of an already registered edge
		if ( vertex0 < 0 && vertex1 < 0 &&
				this.tryLinkEdge( edgesRegister, vertex0, vertex1 ) ) {
			//put back existing loops to maintain loop information
			if ( previous0 != null ) {
				// The edge between two on-plane vertices was already produced by the adjacent
				// face. The loops removed above are restored so that their ends stay registered.
				openLoops.put( vertexKey0, previous0 );
			}
			//put loop
			if ( previous1 != null ) {
				openLoops.put( vertexKey1, previous1 );
			}
    		return true;
		}
		//compute section points on both cut edges
		PAN_CtlPoint edgeStart = this.intersectEdgePoint(
				faceIndex, edge0, this.pointCache.get(11), pDistances);
		PAN_CtlPoint edgeEnd = this.intersectEdgePoint(
				faceIndex, edge1, this.pointCache.get(12), pDistances);
		//check if distance is getting very small
		if ( Math.abs(edgeStart.x - edgeEnd.x) < 1e-12 &&
				Math.abs(edgeStart.y - edgeEnd.y) < 1e-12 &&
				Math.abs(edgeStart.z - edgeEnd.z) < 1e-12 ) {
			//put back loops
			if ( previous0 != null ) {
				// The two cut points coincide to within 1e-12, so no zero-length edge is added,
				// and the removed loops are put back under their keys.
				openLoops.put( vertexKey0, previous0 );
			}
			//put loop
			if ( previous1 != null ) {
				openLoops.put( vertexKey1, previous1 );
			}
            return true;
		}
		// Without topology, every edge gets surface id 0. Otherwise the face's surface id (0-based
		// face index) drives the splitting of loops into section edges.
		int edgeDirection =
				( this.getMeshTopology() == null ) ? 0 :
					this.getMeshTopology().getFaceSurface(faceIndex - 1);
		boolean success = true;
		//check if one or both vertices were in a loop
		if ( previous0 == null ) {
			if ( previous1 == null ) {
				//create a new loop
				try {
					//create new path
					SectionLoop newPath = new SectionLoop(
		    			vertex0, edgeStart, vertexKey0.longValue(),
		    			vertex1, edgeEnd, vertexKey1.longValue(),
		    			edgeDirection, faceIndex, sectionPlane);
					//insert new node
					openLoops.put(vertexKey0, newPath);
					// A new loop is registered under both end keys, so a later face can extend it
					// from either end.
					openLoops.put(vertexKey1, newPath);
				} catch ( OutOfMemoryError e ) {
				    Messages.debugMsg("Failed to create section loop: Memory overflow", e);
					return false;
				}
			} else {
				//get the node that contains the last vertex in the loop
				int nodeIdx = (previous1.getKey(0) == vertexKey1.longValue()) ? 0 : 1;
				//add section vertex to path node
				success = previous1.appendVertex(nodeIdx, vertex0,
                		edgeStart, vertexKey0.longValue(), edgeDirection, faceIndex, sectionPlane);
				//add updated loop to loops register
				if ( success ) {
					openLoops.put(vertexKey0, previous1);
				}
			}
		} else if ( previous1 == null ) {
			//get the node that contains the last vertex in the loop
			int nodeIdx = (previous0.getKey(0) == vertexKey0.longValue()) ? 0 : 1;
			//add section vertex to path node
			success = previous0.appendVertex(nodeIdx, vertex1,
                	edgeEnd, vertexKey1.longValue(),
                    edgeDirection, faceIndex, sectionPlane);
			//add updated loop to loops register
			if ( success ) {
				openLoops.put(vertexKey1, previous0);
			}
		} else {
			//new vertices are joining two loops. check if joining loops are the same
			if ( previous0 == previous1 ) {
				//close loop
	    		if ( !previous0.close(true, edgeDirection) ) {
	    			//put back the same loop if it could not be closed
					openLoops.put(vertexKey0, previous0);
	    			// A loop that cannot be closed, because its end senses conflict, is
	    			// re-registered under one key only. This is because both of its ends carry the
	    			// same key.
	    			return true;
	    		}
    			//add closed loop
    			this.loops.add(previous0);
			} else {
				//join 2 separate loops
				SectionLoop newPath =
						previous0.join(previous1,
								vertexKey0.longValue(), vertexKey1.longValue(),
								edgeDirection);
				success = newPath != null;
				if ( success ) {
					//get new keys for loop
					openLoops.put(new Long(newPath.getKey(0)), newPath);
					openLoops.put(new Long(newPath.getKey(1)), newPath);
				}
			}
		}
    	return success;
	}

	/**
	 * Computes the intersection point of a section plane and a mesh edge.
	 * @param faceIndex index of the mesh face, the first vertex in the mesh
	 * must correspond to index 0
	 * @param edge index of the vertex in the face that is the start of the edge
	 * or the negative value of the vertex index, in which case the function
	 * will simply return the coordinates of the vertex
	 * @param point buffer to hold the cut point
	 * @param distances buffer with positions of vertices to facilitate
	 * calculations
	 * @return a valid point containing the intersection point, the mesh
	 * vertex, or null in case of failure
	 */
	private PAN_CtlPoint intersectEdgePoint ( int faceIndex, int edge,
			PAN_CtlPoint point, double[] distances ) {
		//check if vertex was cut from mesh
		if ( edge < 0 ) {
			//read vertex
			int vId = this.getOwnerMesh().getFaceVertex(faceIndex, -1 - edge);
			//get vertex
			return this.getMeshVertex( vId, point );
		}
		//read mesh vertex IDs
		int vId1 = this.getOwnerMesh().getFaceVertex(faceIndex, edge);
		// The edge starts at vertex 'edge' and ends at the next face vertex, with wrap-around. For
		// example, edge 2 pairs with vertex 0.
		double pd1 = distances[edge++];
		double pd2 = distances[edge %= 3];
		int vId2 = this.getOwnerMesh().getFaceVertex(faceIndex, edge);
		//make sure vertices were on different sides for intersection
		if ( pd1 * pd2 >= 0 ) {
			//edge is not cut by plane
			Messages.debugMsg("Section plane don't cut the provided edge");
			return null;
		}
		//get mesh vertices
    	PAN_CtlPoint alpha = this.getMeshVertex( vId2,
    			this.pointCache.get(10) ).scale(pd1);
    	// This is linear interpolation by signed distances: point = (v1*pd2 - v2*pd1)/(pd2 - pd1).
    	// For example, pd1 = -1 and pd2 = 3 give (3*v1 + v2)/4, a quarter of the way from v1 to
    	// v2, where the distance is zero.
    	PAN_CtlPoint beta = this.getMeshVertex( vId1,
    			point ).scale(pd2);
		//compute section coordinates
    	point = beta.offset(alpha).
    		scale( 1.0 / (pd2 - pd1) );
		//return point
		return point;
	}

	/**
	 * Returns the world coordinates of a vertex in the mesh
	 * @param vertexIndex index of the vertex to read
	 * @param point buffer to hold the vertex, or null
	 * @return a valid point containing the mesh vertex, or null in case of error
	 */
	protected PAN_CtlPoint getMeshVertex ( int vertexIndex, PAN_CtlPoint point ) {
		return this.getOwnerMesh().getVertex(vertexIndex, point);
	}

	/**
	 * Attempts to insert an edge by its vertices in the register of edges to
	 * prevent repeating edges in the section.
	 * @param edgesRegister edges register, given by the DB to maintain
	 * true topology
	 * @param edge0 first vertex of the edge
	 * @param edge1 second vertex of the edge
	 * @return true if the edge was already registered, false otherwise
	 */
	private boolean tryLinkEdge ( Map edgesRegister, int edge0, int edge1 ) {
		//check if edge is registered in this direction
		Long edgeEntry0 = new Long(((long)edge0 << 32) + edge1);
		// An entry found in forward order means the opposite face already registered this edge.
		if ( edgesRegister.get(edgeEntry0) != null ) {
			return true;
		}
		//register edge in the opposite direction
		Long edgeEntry1 = new Long(((long)edge1 << 32) + edge0);
		//check if value was already in the register
		return edgesRegister.put(edgeEntry1, this) == this;
	}


	/**
	 * Adds a section loop to the list of closed loops of a section.
	 * @param newPath loop to add section
	 */
	private void addLoop ( SectionLoop newPath ) {
		//check new trail
		if ( newPath == null ) {
			Messages.debugMsg("Failed to add section loop: Loop not valid");
			return;
		}
		//add path to buffer
		this.loops.add( newPath );
	}

	/**
	 * Adds a vertex to the list of vertices of this section
	 * @param vertex vertex to add
	 * @return vertex index in global section vertices buffer, or -1 if it
	 * could not be added
	 */
	private int addVertex ( PAN_CtlPoint vertex ) {
		//calculate head
		int adPos = 3 * this.vertexCount;
		//check if a new vertex can be added
		if ( this.vertexCount == this.vertexCapacity ) {
    		// The buffer grows linearly by blockSize vertices, three floats each, and keeps the
    		// first vertexCount entries.
    		try {
        		//update capacity
        		this.vertexCapacity += this.blockSize; 
        		//store buffer reference
        		float[] oldVertices = this.vertexData;
        		//create new buffer
        		this.vertexData = new float[3 * this.vertexCapacity];
            	//check if old vertices were to be copied
            	if ( this.vertexCount > 0 ) {
                	//copy existing vertices
                	System.arraycopy(oldVertices, 0, this.vertexData, 0, adPos);
            	}
    		} catch(OutOfMemoryError e) {
			    Messages.debugMsg("Failed to add section vertex: Memory overflow", e);
    			// On failure, vertexCapacity has already been raised while the old buffer is kept.
    			return -1;
    		}
		}
        //add vertex to buffer
    	try {
    		//add coordinates from vertex
			for ( int i = 0; i < 3; i++ ) {
				this.vertexData[adPos++] = (float)vertex.coord(i);
			}
		} catch( NullPointerException e ) {
		    Messages.debugMsg("Failed to add section vertex: Vertex not valid", e);
			return -1;
		}
    	//return index of added vertex
    	return this.vertexCount++;
	}

	/**
	 * Adds the index of two vertices that make up an edge of the section.
	 * @param vertex0 first vertex in edge
	 * @param vertex1 second vertex in edge
	 * @return true if edge was successfully added, or false if there was an
	 * error allocating memory for the vertex indices
	 */
	private boolean addEdgeIndices ( int vertex0, int vertex1 ) {
		//calculate head
		int adPos = 2 * this.edgeCount;
		//check if a new edge can be added
		if ( this.edgeCount == this.edgeCapacity ) {
    		// Edges grow by blockSize pairs of ints, in the same way as vertices.
    		try {
        		//update capacity
        		this.edgeCapacity += this.blockSize; 
        		//store buffer reference
        		int[] oldEdgeData = this.edgeData;
        		//create new buffer
        		this.edgeData = new int[2 * this.edgeCapacity];
            	//check if old edges were to be copied
            	if ( this.edgeCount > 0 ) {
                	//copy existing edges
                	System.arraycopy(oldEdgeData, 0, this.edgeData, 0, adPos);
            	}
    		} catch(OutOfMemoryError e) {
			    Messages.debugMsg("Failed to add section edge: Memory overflow");
    			return false;
    		}
		}
        //add edge to buffer
		this.edgeData[adPos++] = vertex0;
		this.edgeData[adPos++] = vertex1;
    	//increment edge count
    	this.edgeCount++;
    	//adding edges was sucessful
    	return true;
	}

	/**
	 * Checks if a plane crosses a box, specified by it's minimum and maximum
	 * corners.
	 * @param bounds box to check
	 * @param sectionPlane section plane to check intersection
	 * @return true if section plane intersects box, false otherwise
	 */
	private boolean rangeCrossesPlane ( PAN_CtlRange bounds, PAN_CtlPlane sectionPlane ) {
		//make sure box is inited
		if ( bounds == null || !bounds.isInited() ) {
			Messages.debugMsg("Error in intersect function: Box not valid");
			return false;
		}
		//check if this plane crosses the box
		double signedSum, absoluteSum, distToPlane;
		signedSum = absoluteSum = 0;
		//iterate vertices in bounding box
		Enumeration vertexEnum = bounds.enumVertices(3, this.pointCache.get(10));
		//iterate vertices while all of them are on the same side
		while ( vertexEnum.hasMoreElements() && Math.abs(signedSum) == absoluteSum ) {
			//check box orientation
			distToPlane = sectionPlane.relativePosition((PAN_CtlPoint)vertexEnum.nextElement());
			//sum of signed distances
			signedSum += distToPlane;
			//sum of absolute distances
			absoluteSum += Math.abs(distToPlane);
		}
		//sums differ only if vertices lie on both sides of the plane
		return absoluteSum > Math.abs(signedSum);
	} 

	/**
	 * Marks a cutted face in the topology, by incrementing is corresponding
	 * cutted faces counter
	 * @param faceIndex index of the cutted face
	 * @return true if the face is valid in the topology, false otherwise
	 */
	private boolean markFaceCut ( int faceIndex ) {
		//check if there is topology
		boolean validFace = (this.getMeshTopology() == null) ? false :
			((faceIndex < 0) ? (this.getMeshTopology().getValue(9, -faceIndex) > 0) :
				(this.getMeshTopology().getValue(8,faceIndex) > 0));
		//check if face is valid
		if ( validFace ) {
			// openEdgeCount must return to zero before buildSection accepts the topology.
			this.openEdgeCount++;
		}
		//done
		return validFace;
	}

	/**
	 * Releases all buffers allocated by this instance
	 */
	private void reset () {
		//reset capacities
		this.edgeCapacity = 0;
		this.vertexCapacity = 0;
		//reset counters
		this.edgeCount = 0;
		this.vertexCount = 0;
		//reset counter for open edges
		this.openEdgeCount = 0;
		//release buffers
		this.vertexData = null;
		this.edgeData = null;
		//clear loops
		while ( this.loops.size() > 0 ) {
			//clear the corresponding loop
			((SectionLoop)this.loops.get(0)).release();
			//remove the loop from the loops buffer
			this.loops.remove(0);
		}
	}


	/**
	 * Scans open loops to close or join loops whose ends lie within the
	 * provided merging tolerance.
     * @param openLoops current list of loops to update
	 * @param mergeTolerance tolerance to use to merge loops, as a fraction of
	 * the mesh half diagonal, or zero for the default value
	 */
    private void closeNearbyLoops ( Map openLoops,
			double mergeTolerance ) {
		//read default tolerance value
		if ( mergeTolerance <= 0 ) {
			//use default tolerance
			mergeTolerance = 1.0e-9;
		}
		//compute tolerance for mesh size
		mergeTolerance *= (new PAN_CtlPoint(
				this.meshBounds.max).offset(this.meshBounds.min).norm() / 2.0);
		//allocate list of visited loop keys
		HashMap seen = new HashMap();
		//allocate reusable buffers
		PAN_CtlPoint bounds0 = new PAN_CtlPoint();
		PAN_CtlPoint bounds1 = new PAN_CtlPoint();
		PAN_CtlPoint otherStart = new PAN_CtlPoint();
		PAN_CtlPoint otherEnd = new PAN_CtlPoint();
		//start scanning open loops
		Iterator loopsIt = openLoops.values().iterator();
		//iterate over loops buffer
		while ( loopsIt.hasNext() ) {
			//read loop
			SectionLoop previousLoop =
				(SectionLoop)loopsIt.next();
			//check if loop was visited before
			if ( seen.get(new Long(previousLoop.getKey(0))) != null ||
					seen.get(new Long(previousLoop.getKey(1))) != null ) {
				// Loops whose ends failed to close or to match anything are marked seen and are
				// not retried.
				continue;
			}
			//read section loop limits
			int[] endIndices =
				previousLoop.getEndpoints(bounds0, bounds1);
			//check if loop ends are available
			if ( endIndices == null ) {
				continue;
			}
			//check if loop can be closed
			if ( Math.abs(bounds0.x - bounds1.x) < mergeTolerance &&
					Math.abs(bounds0.y - bounds1.y) < mergeTolerance &&
					Math.abs(bounds0.z - bounds1.z) < mergeTolerance ) {
				//remove loop
				openLoops.remove( new Long(previousLoop.getKey(0)) );
				openLoops.remove( new Long(previousLoop.getKey(1)) );
				//close loop
				if ( previousLoop.close(true, endIndices[0] ) ) {
					//accumulate closed loop
					this.loops.add( previousLoop );
			    } else {
			        Messages.debugMsg("Failed to close loop");
					//put back loop
					openLoops.put( new Long(previousLoop.getKey(0)),
							previousLoop );
					//put back loop
					openLoops.put( new Long(previousLoop.getKey(1)),
							previousLoop );
					//mark loop as visisted
					seen.put( new Long(previousLoop.getKey(0)),
							new Boolean(true) );
					seen.put( new Long(previousLoop.getKey(1)),
							new Boolean(true) );
				}
				//reset iterator to start iterating from scratch
				loopsIt = openLoops.values().iterator();
				//move to next available loop
				continue;
			}
			//store loop as not merged
			boolean mergeSuccess = false;
			//iterate over all open loops to check for other loops matching
			Iterator backIt = openLoops.values().iterator();
			//loop to check distance to other loops
			while ( backIt.hasNext() ) {
				//read other loop
				SectionLoop backLoop =
					(SectionLoop)backIt.next();
				//make sure it is not the same loop
				if ( previousLoop == backLoop ) {
					continue;
				}
				//read section loop limits
				int[] enIndices =
					backLoop.getEndpoints(otherStart, otherEnd);
				//check if loop ends are available
				if ( enIndices == null ) {
					continue;
				}
				//check if start of this loop matches start of the other
				if ( (Math.abs(bounds0.x - otherStart.x) < mergeTolerance &&
						Math.abs(bounds0.y - otherStart.y) < mergeTolerance &&
						Math.abs(bounds0.z - otherStart.z) < mergeTolerance) ) {
					//remove loop from register
					openLoops.remove( new Long(previousLoop.getKey(0)) );
					openLoops.remove( new Long(backLoop.getKey(0)) );
					//join loops
					previousLoop =
						previousLoop.join(
								backLoop,
								previousLoop.getKey(0),
								backLoop.getKey(0),
								endIndices[0]
								);
					//add updated loop
					openLoops.put( new Long(previousLoop.getKey(0)),
							previousLoop );
					openLoops.put( new Long(previousLoop.getKey(1)),
							previousLoop );
					//restart iterator
					loopsIt = openLoops.values().iterator();
					//change flag to mark loop has been merged
					mergeSuccess = true;
					//stop look
					break;
				}
				//check if start of this loop matches end of the other
				if ( (Math.abs(bounds0.x - otherEnd.x) <mergeTolerance &&
						 Math.abs(bounds0.y - otherEnd.y) <mergeTolerance &&
						 Math.abs(bounds0.z - otherEnd.z) <mergeTolerance) ) {
					//remove loop from register
					openLoops.remove( new Long(previousLoop.getKey(0)) );
					openLoops.remove( new Long(backLoop.getKey(1)) );
					//join loops
					previousLoop =
						previousLoop.join(
								backLoop,
								previousLoop.getKey(0),
								backLoop.getKey(1),
								endIndices[0]
								);
					//add updated loop
					openLoops.put( new Long(previousLoop.getKey(0)),
							previousLoop );
					openLoops.put( new Long(previousLoop.getKey(1)),
							previousLoop );
					//restart iterator
					loopsIt = openLoops.values().iterator();
					//change flag to mark loop has been merged
					mergeSuccess = true;
					//stop look
					break;
				}
				//check if end of this loop matches end of the other
				if ( (Math.abs(bounds1.x - otherEnd.x) < mergeTolerance &&
						Math.abs(bounds1.y - otherEnd.y) < mergeTolerance &&
						Math.abs(bounds1.z - otherEnd.z) < mergeTolerance ) ) {
					//remove loop from register
					openLoops.remove( new Long(previousLoop.getKey(1)) );
					openLoops.remove( new Long(backLoop.getKey(1)) );
					//join loops
					previousLoop =
						previousLoop.join(
								backLoop,
								previousLoop.getKey(1),
								backLoop.getKey(1),
								endIndices[1]
								);
					//add updated loop
					openLoops.put( new Long(previousLoop.getKey(0)),
							previousLoop );
					openLoops.put( new Long(previousLoop.getKey(1)),
							previousLoop );
					//restart iterator
					loopsIt = openLoops.values().iterator();
					//change flag to mark loop has been merged
					mergeSuccess = true;
					//stop look
					break;
				}
				//check if end of this loop matches start of the other
				if ( (Math.abs(bounds1.x - otherStart.x) < mergeTolerance &&
						Math.abs(bounds1.y - otherStart.y) < mergeTolerance &&
						Math.abs(bounds1.z - otherStart.z) < mergeTolerance) ) {
					//remove loop from register
					openLoops.remove( new Long(previousLoop.getKey(1)) );
					openLoops.remove( new Long(backLoop.getKey(0)) );
					//join loops
					previousLoop =
						previousLoop.join(
								backLoop,
								previousLoop.getKey(1),
								backLoop.getKey(0),
								endIndices[1]
								);
					//add updated loop
					openLoops.put( new Long(previousLoop.getKey(0)),
							previousLoop );
					openLoops.put( new Long(previousLoop.getKey(1)),
							previousLoop );
					//restart iterator
					loopsIt = openLoops.values().iterator();
					//change flag to mark loop has been merged
					mergeSuccess = true;
					//stop look
					break;
				}
			}
			// end checking other loops
			if ( !mergeSuccess ) {
				//mark loop ends as isolated
				seen.put( new Long(previousLoop.getKey(0)),
						new Boolean(true) );
				seen.put( new Long(previousLoop.getKey(1)),
						new Boolean(true) );
			}
		}
	}

	/**
	 * Splits every self-intersecting loop into simple loops.
	 */
	private void splitLoops () {
		//buffer for the created loops
		List splitParts = new ArrayList();
		//split every loop
		for ( Object loop : this.loops ) {
			// Parts beyond the first are collected and appended afterwards, because adding to
			// loops while iterating it would break the for-each.
			if ( !((SectionLoop)loop).splitLoop(splitParts) ) {
				Messages.debugMsg("Failed to split a loop");
			}
		}
		//add created loops
		this.loops.addAll(splitParts);
	}
	
	/**
	 * Uses the existing list of loops to create the geometry section. In case
	 * mesh has topology, topology will be used to estimate correct
	 * orientation of face loops.
	 * @param sectionPlane plane used to create the section
	 * @return	resulting section, or null if there are no loops
	 */
	private SectionResult buildSection ( PAN_CtlPlane sectionPlane ) {
		//make sure there is a valid loops buffer
		if ( this.loops.size() == 0 ) {
			return null;
		}
		//create section from buffers
		MeshShape resultSection = new MeshShape(0);
		resultSection.setVertexData(this.vertexData);
		resultSection.setVertexCount(this.vertexCount);
		// Capacity is reported as the used count, so the result does not expose the unused tail of
		// the growable buffers.
		resultSection.setVertexCapacity(this.vertexCount);
		resultSection.setEdgeData(this.edgeData);
		resultSection.setEdgeCount(this.edgeCount);
		resultSection.setEdgeCapacity(this.edgeCount);
		//flag raised when topology creation fails
		boolean readyMesh = false;
		//mark this wire as open
		boolean markedOpen = false;
		//produce face loops
		List trackingIndices = new ArrayList();
		//get direction for this plane
		PAN_CtlPoint sectionDirection = sectionPlane.getNormal();
		//allocate loops buffer if there is valid topology
		if ( this.getMeshTopology() != null ) {
			//create new topology
			MeshAttribute topology =
				new MeshAttribute(resultSection, this.openEdgeCount,
                        0);
			//attempt to create section topology
    		try {
    			//build topology of loops
    			Iterator iterator = this.loops.iterator();
    			//iterate while no error occurred
    			while ( !readyMesh && iterator.hasNext() ) {
    				//get loop
    				SectionLoop topologyLoop = (SectionLoop)iterator.next();
    				//check loop
    				boolean simpleLoop = true;
    				//check if loop is closed
    				if ( topologyLoop.isClosed() ) {
    					//read loop sense
        				simpleLoop = topologyLoop.hasPositiveSense();
    					//add tracking index
            			trackingIndices.add( new Integer(topology.getCount(8) + 1) );
    				} else {
    		    		// All open loops share a single tracking index, recorded at the first open
    		    		// loop.
    		    		if ( !markedOpen ) {
    		            	//add tracking index
                			trackingIndices.add( new Integer(topology.getCount(8) + 1) );
    		    			//mark open loops as tracked
    		    			markedOpen = true;
    		    		}
    				}
    				//add topology
    				if ( simpleLoop ) {
    					//add edges
        	    		Enumeration trackingEdges = topologyLoop.enumerateEdges();
        	    		// readyMesh is set as soon as one edge fails, and that stops every
        	    		// remaining edge of the section.
        	    		while ( !readyMesh && trackingEdges.hasMoreElements() ) {
        	    			//get edge
        	    			SectionEdge topologyEdge = (SectionEdge)trackingEdges.nextElement();
        	    			//add edge
        	    			readyMesh = !topologyEdge.addToTopology(
        	    					topology, sectionDirection);
        	    			//release resources
        	    			topologyEdge.release();
        	    			//remove edge from opened list
        	    			this.openEdgeCount--;
        	    		}
    				} else {
    					//create edges buffer
    					List reversedEdges = new ArrayList();
    	    			//add edges
        	    		Enumeration trackingEdges = topologyLoop.enumerateEdges();
        	    		//add all edges to list
        	    		while ( trackingEdges.hasMoreElements() ) {
        	    		    //add tracked edge
        	    		    reversedEdges.add(trackingEdges.nextElement());
        	    		}
        	    		//reverse buffer
        	    		for ( int ti = 0; ti < reversedEdges.size() / 2; ti++ ) {
        	    		    //hold value
							SectionEdge alphaEdge = (SectionEdge)reversedEdges.get(ti);
							//swap value
							reversedEdges.set(ti, reversedEdges.get(reversedEdges.size() - ti - 1));
							//store back lower element
							reversedEdges.set(reversedEdges.size() - ti - 1, alphaEdge);
        	    		}
        	    		//add inverted edges
						Iterator inverseIterator = reversedEdges.iterator();
						//iterate over this loop edges
						while ( !readyMesh && inverseIterator.hasNext() ) {
    	        			//get edge
    	        			SectionEdge topologyEdge = (SectionEdge)inverseIterator.next();
    	        			//reverse edge
    	        			topologyEdge.reverse();
    	        			//add edge
    	        			readyMesh = !topologyEdge.addToTopology(
        	    					topology, sectionDirection);
    	        			//release resources
    	        			topologyEdge.release();
    	        			//remove edge from opened list
    	        			this.openEdgeCount--;
						}
    				}
    			}
    			//add last tracking index if not done
    			if ( !markedOpen ) {
    				//add tracking index
        			trackingIndices.add( new Integer(topology.getCount(8) + 1) );
    			}
			} catch ( ArrayIndexOutOfBoundsException e ) {
				//performer was interrupted by array out of bounds exception
				Messages.debugMsg("Failed to create section wire topology", e);
				//construction was terminated
				readyMesh = true;
			}
    		//check if topology was created
    		if ( readyMesh || this.openEdgeCount > 0 ) {
    			// Leftover open edges mean that the loop bookkeeping did not balance, so the whole
    			// topology is discarded instead of being attached half built.
    			topology.dispose();
    			Messages.debugMsg("Failed to create section wire topology");
    		} else {
        		//complete loops
        		topology.complete();
        		//add topology to resultSection
            	resultSection.setTopology(topology);
        		//mark result as having topology
            	resultSection.setTopologyFlag(true);
    		}
		} else {
			//simply add edge topology
			if ( this.loops.size() > 0 ) {
				//create new topology
				MeshAttribute topology = new MeshAttribute(resultSection,
						this.loops.size(), 0);
				//add edge buffers from loops
				Iterator loopsIt = this.loops.iterator();
				//run over all loops
				while ( !readyMesh && loopsIt.hasNext() ) {
					//get next loop
					SectionLoop sectionLoop =
						(SectionLoop)loopsIt.next();
					//transform path into edge buffer
					SectionEdge sectionEdge =
						sectionLoop.toSectionEdge();
					//check if loop is closed
					if ( sectionLoop.isClosed() ) {
						//get loop direction
	    				if ( !sectionLoop.hasPositiveSense() ) {
	    					//reverse buffers for normals correction
	    					sectionEdge.reverse();
	    				}
	                	//add tracking index
	        			trackingIndices.add( new Integer(topology.getCount(8) + 1) );
					} else {
						//add tracking index
	    	    		if ( !markedOpen ) {
			    			//add tracking index
		        			trackingIndices.add( new Integer(topology.getCount(8) + 1) );
	    	    			//mark open loops as tracked
	    	    			markedOpen = true;
	    	    		}
					}
					//create wire topology
					topology.addEdge(sectionEdge.vertexIndices, true, false);
				}
				//add tracking index to last loop in flag
	    		if ( !markedOpen ) {
	    			//add tracking index to links field
        			trackingIndices.add( new Integer(topology.getCount(8) + 1) );
	    		}
	    		//check correctness of result
				if ( readyMesh || this.openEdgeCount > 0 ) {
					Messages.debugMsg("Failed to create section wire edges");
				} else {
	        		//complete loops
					topology.complete();
					//add finished topology to result
		            resultSection.setTopology(topology);
		    		//mark result as having no topology
            		resultSection.setTopologyFlag(false);
				}
			}
		}
		//add attribute for section edges tracking
		AttributeTable trackingAttribute =
			new AttributeTable(1);
		//update tracking index
		trackingAttribute.setAttribute( trackingIndices, 1);
		//set tracking index for wires
		trackingAttribute.putAttributeIndex(
				AttributeTable.SECTION_EDGES_KEY, 1, 0);
		//add to result
		resultSection.setAttributeTable(trackingAttribute);
		//set measurer
		resultSection.setMeasurer(
		        new MeshMeasurements(resultSection, false));
		//reset attributes
		this.reset();
		//return result
		return resultSection;
	}

	/**
	 * Creates a circular arc edge on a sphere between the cut points of an
	 * edge and the section plane, and snaps the end points to that circle.
	 * @param edges edges topology
	 * @param vertices vertices of the edge, given as indices of vertices
	 * in the section buffer
	 * @param sphereId surface id of the sphere
	 * @param sectionPlane normal of the section plane
	 * @return true if procedure was successful, false otherwise
	 */
	private boolean addSphereEdge(MeshAttribute edges, int[] vertices, int sphereId, PAN_CtlPoint sectionPlane) {
		try {
			//read start and end vertices from edge
			int originId = vertices[0], targetId = vertices[vertices.length - 1];
			//read sphere location
			PAN_CtlPoint sphereCenter = this.getMeshTopology().getSurfaceOrigin(sphereId, this.pointCache.get(12));
			//read vertices
	        PAN_CtlPoint vOrigin = this.readVertex(originId, this.pointCache.get(3));
	        PAN_CtlPoint vExit = this.readVertex(targetId, this.pointCache.get(4));
	        //read sphere radius
	        double sphereRadius = this.getMeshTopology().getSurfaceRadius(sphereId);
	        //compute offset of sphere center to plane
	        double planeOffset = vOrigin.dot(sectionPlane) - sphereCenter.dot(sectionPlane);
	        //copy plane normal
	        PAN_CtlPoint transBuffer = this.pointCache.get(10);
	        transBuffer.setPoint(sectionPlane);
	        //compute translation vector
	        PAN_CtlPoint centerShift = transBuffer.scale(planeOffset);
	        //move center to the section circle center
	        sphereCenter.translate(centerShift);
	        //check if plane cuts through sphere
	        double offsetVal = Math.abs(planeOffset);
			// The plane misses the sphere, so no arc is recorded and the vertices are left as they
			// are. This still counts as success.
			if ( offsetVal > sphereRadius ) {
				return true;
			}
			//compute circle radius
	        double circleRadius = Math.sqrt(sphereRadius * sphereRadius - offsetVal * offsetVal);
			//add edge
			edges.addArcEdge(vertices, sphereCenter, circleRadius);
			//snap vertices to circle
			vOrigin.offset(sphereCenter).normalize().scale(circleRadius).translate(sphereCenter);
			vExit.offset(sphereCenter).normalize().scale(circleRadius).translate(sphereCenter);
			//write back end points
			this.writeVertex(originId, vOrigin);
			this.writeVertex(targetId, vExit);
			//edge update was successful
			return true;
		} catch (NullPointerException e) {
			Messages.debugMsg("Failed to add sphere edge to section topology", e);
		}
		//failed to update edge
		return false;
	}


	/**
	 * Creates a line, circle or ellipse edge on a cylinder between the cut
	 * points of an edge and the section plane, and snaps the end points to it.
	 * @param edges edges topology
	 * @param vertices vertices of the edge, given as indices of vertices
	 * in the section buffer
	 * @param cylId surface id of the cylinder
	 * @param sectionPlane normal of the section plane
	 * @return true if procedure was successful, false otherwise
	 */
	private boolean addCylinderEdge(MeshAttribute edges, int[] vertices, int cylId, PAN_CtlPoint sectionPlane) {
		try {
			//read start and end vertices from edge
			int originId = vertices[0], targetId = vertices[vertices.length - 1];
			//read cylinder axis
			PAN_CtlPoint cylinderAxis = this.getMeshTopology().getSurfaceAxis(cylId, this.pointCache.get(11));
			//read cylinder location
			PAN_CtlPoint cylinderCenter = this.getMeshTopology().getSurfaceOrigin(cylId, this.pointCache.get(12));
			//read vertices
	        PAN_CtlPoint vOrigin = this.readVertex(originId, this.pointCache.get(3));
	        PAN_CtlPoint vExit = this.readVertex(targetId, this.pointCache.get(4));
	        //read cylinder radius
	        double cylinderRadius = cylinderAxis.norm();
	        //compute unit axis
	        cylinderAxis.normalize();
	        //compute inclination of axis to section plane
	        double axisInclination = cylinderAxis.dot(sectionPlane);
			//check if plane is almost parallel to axis
			if ( Math.abs(axisInclination) < 4e-2 ) {
				//add straight edge
				edges.addLineEdge(
						new int[] {originId, targetId});
				//read offset of origin to cylinder center
				double deltaOffset = vOrigin.dot(sectionPlane) - cylinderCenter.dot(sectionPlane);
				//align axis and plane
				cylinderCenter.add(sectionPlane, deltaOffset);
				//bail if plane results in no intersecction
				double sqareRadius = cylinderRadius * cylinderRadius - deltaOffset * deltaOffset;
				//check offset exceeds radius
				if ( sqareRadius < 0.0 ) {
					return true;
				}
				//compute distance to section line
				cylinderRadius = Math.sqrt(sqareRadius);
				//align cylinder and origin
				cylinderCenter.add(cylinderAxis, vOrigin.dot(cylinderAxis) - cylinderCenter.dot(cylinderAxis));
				//snap origin point to section line
				vOrigin.offset(cylinderCenter).normalize().scale(cylinderRadius).translate(cylinderCenter);
				//move center to final position
				cylinderCenter.add(cylinderAxis, vExit.dot(cylinderAxis) - cylinderCenter.dot(cylinderAxis));
				//snap exit vertex to section line
				vExit.offset(cylinderCenter).normalize().scale(cylinderRadius).translate(cylinderCenter);
			} else {
				//read mid point relative to origin
				PAN_CtlPoint originToMid = this.readVertex(vertices[vertices.length / 2],
						this.pointCache.get(10)).offset(vOrigin);
				//check if plane needs to be flipped for appropriate axis sense
				if ( originToMid.cross(this.readVertex(vertices[vertices.length / 2],
						this.pointCache.get(6)).offset(vExit), originToMid).dot(sectionPlane) > 0 ) {
					//flip a copy of the plane normal
					sectionPlane = new PAN_CtlPoint(sectionPlane).scale(-1.0);
					//flip inclination as well
					axisInclination *= -1.0;
				}
				//compute major axis direction
				PAN_CtlPoint rotationAxis = sectionPlane.cross(cylinderAxis, this.pointCache.get(10));
				//move center to the section plane along the axis
				cylinderCenter.translate(cylinderAxis.scale(
						( vOrigin.dot(sectionPlane) - cylinderCenter.dot(sectionPlane)) / axisInclination));
				//make vertices relative to center
				vOrigin.offset(cylinderCenter);
				vExit.offset(cylinderCenter);
				//initialize two semi axes
				double leftSemiAxis = cylinderRadius, 
						rightSemiAxis = cylinderRadius;
				//check if section is a circle
				if ( (rotationAxis.norm() < 1.0e-9) ) {
					//no change in semi axis and rotation angle
					edges.addArcEdge(vertices, cylinderCenter, cylinderRadius);
				} else {
					// For a tilted plane the section is an ellipse with a semi-major axis of
					// r/|cos| and a semi-minor axis of r. The semi-axis at each end point is the
					// polar radius of the ellipse at that point's angle from the minor axis.
					double offsetDirection = axisInclination * axisInclination;
					double absInclination = Math.abs(axisInclination);
					double axisStrength = cylinderRadius / absInclination;
					//compute minor axis direction
					PAN_CtlPoint minorAxis = rotationAxis.normalize().cross(sectionPlane, this.pointCache.get(11));
					//compute squared cosine of origin angle to minor axis
					double originProjection = vOrigin.dot(minorAxis);
	    	        double xDelta = originProjection / 
	    	        	vOrigin.dot(vOrigin) * originProjection / minorAxis.dot(minorAxis);
	    	        //compute radius for specified angle
	    	        leftSemiAxis /= Math.sqrt(1 + offsetDirection * xDelta - xDelta);
	    	        // xDelta is the squared cosine of the angle to the minor axis, so its root
	    	        // with the projection's sign gives the start angle.
	    	        double cosine = Math.sqrt(xDelta);
					double leftOffsetAngle = Math.acos((originProjection > 0) ? cosine : -cosine);
					//compute squared cosine of exit angle to minor axis
					double exitProjection = vExit.dot(minorAxis);
	    	        xDelta = exitProjection / 
	    	        	vExit.dot(vExit) * exitProjection / minorAxis.dot(minorAxis);
	    	        //compute radius for specified angle
	    	        rightSemiAxis /= Math.sqrt(1 + offsetDirection * xDelta - xDelta);
					//add elliptic edge
					edges.addEllipseEdge(vertices,
							cylinderCenter,
							axisStrength,
							absInclination,
							(vOrigin.dot(rotationAxis) < 0) ? -leftOffsetAngle : leftOffsetAngle
							);
				}
				//snap end points to section curve
				vOrigin.normalize().scale(leftSemiAxis).translate(cylinderCenter);
				vExit.normalize().scale(rightSemiAxis).translate(cylinderCenter);
			}
			//write back end points
			this.writeVertex(originId, vOrigin);
			this.writeVertex(targetId, vExit);
			//edge update was successful
			return true;
		} catch (NullPointerException e) {
			Messages.debugMsg("Failed to add cylinder edge to section topology", e);
		}
		//failed to update edge
		return false;
	}

	/**
	 * Creates the edge on a cone between the cut points of an edge and the
	 * section plane, and snaps the end points to it.
	 * @param edges edges topology
	 * @param vertices vertices of the edge, given as indices of vertices
	 * in the section buffer
	 * @param coneId surface id of the cone
	 * @param sectionPlane normal of the section plane
	 * @return true if procedure was successful, false otherwise
	 */
	private boolean addConeEdge(MeshAttribute edges, int[] vertices, int coneId, PAN_CtlPoint sectionPlane) {
		try {
			//read start and end vertices from edge
			int originId = vertices[0], targetId = vertices[vertices.length - 1];
			//read cone location
			PAN_CtlPoint coneCenter = this.getMeshTopology().getSurfaceOrigin(coneId, this.pointCache.get(11));
			//read cone axis
			PAN_CtlPoint coneAxis = this.getMeshTopology().getSurfaceAxis(coneId, this.pointCache.get(12));
			//read vertices
	        PAN_CtlPoint vOrigin = this.readVertex(originId, this.pointCache.get(3));
	        PAN_CtlPoint vExit = this.readVertex(targetId, this.pointCache.get(4));
	        //read axis length
	        double cylinderRadius = coneAxis.norm();
	        //compute unit axis
	        coneAxis.normalize();
	        //compute inclination of axis to section plane
	        double axisInclination = coneAxis.dot(sectionPlane);
	        //read intersection vertex delta offset to cone origin
	        double vOriginDelta = (axisInclination > 0) ?
	        		(vOrigin.dot(sectionPlane) - coneCenter.dot(sectionPlane)) :
	        			(coneCenter.dot(sectionPlane) - vOrigin.dot(sectionPlane));
	        double absInclination = Math.abs(axisInclination);
			//check if plane contains the cone axis
			if ( (absInclination < 1.0e-9) &&
			        (Math.abs(vOriginDelta) < 1.0e-9) ) {
			    //buffer to keep the cone center
			    PAN_CtlPoint vProjection = this.pointCache.get(10);
			    //conserve center point
			    vProjection.setPoint(coneCenter);
			    //place center at the height of the origin point
			    double originOffset = vOrigin.dot(coneAxis) - coneCenter.dot(coneAxis);
			    // A plane containing the axis cuts the cone in straight lines, and each end point
			    // is projected onto its line at the same height.
			    coneCenter.add(coneAxis, originOffset);
                //snap origin point to cone line
			    vOrigin.offset(coneCenter).normalize().scale(
			            Math.abs(originOffset) / cylinderRadius
			    ).translate(coneCenter);
                //restore center point
                coneCenter.setPoint(vProjection);
                //place center at the height of the target point
                double exitOffset = vExit.dot(coneAxis) - coneCenter.dot(coneAxis);
                coneCenter.add(coneAxis, exitOffset);
                //snap target point to cone line
                vExit.offset(coneCenter).normalize().scale(
                        Math.abs(exitOffset) / cylinderRadius
                ).translate(coneCenter);
                //restore center point
                coneCenter.setPoint(vProjection);
                //index of the vertex closest to the apex
                int apexIndex = 0;
                //compute direction across the axis on the section plane
                PAN_CtlPoint transverseAxis = coneAxis.cross(sectionPlane, coneAxis);
                //position of apex along that direction
                double apexPosition = coneCenter.dot(transverseAxis);
                //compute offset for origin point
                double originDelta = vOrigin.dot(transverseAxis) - apexPosition;
                //compute offset for end point
                double exitDelta = vExit.dot(transverseAxis) - apexPosition;
                //buffer for indices
                int gidx1, gidx2;
                //bisect edge to find the vertex at the apex
                gidx1 = 0; gidx2 = vertices.length - 1;
                // The loop bisects while the end points lie on opposite sides of the axis, and
                // narrows the search to the vertex where the straight section lines meet at the
                // apex.
                while ( exitDelta*originDelta < 0 && gidx1 < gidx2 - 1 ) {
                    //compute mid point
                    apexIndex = (gidx1 + gidx2) >>> 1;
                    //check mid point side
                    double midDelta = this.readVertex(vertices[apexIndex],
                            vProjection).dot(transverseAxis) - apexPosition;
                    if ( originDelta * midDelta > 0.0 ) {
                        //minimum 
                        gidx1 = apexIndex;
                        //set delta
                        originDelta = midDelta;
                    } else {
                        //maximum 
                        gidx2 = apexIndex;
                        //set delta
                        exitDelta = midDelta;
                    }
                }
                //check if point has been found
                if ( apexIndex > 0 ) {
                    //compute size of the head part
                    int[] headVertices =
                        new int[apexIndex + 1];
                    //compute size of the tail part
                    int[] tailVertices =
                        new int[vertices.length - apexIndex];
                    //copy buffer point to head
                    System.arraycopy(vertices, 0, headVertices, 0, headVertices.length);
                    //copy buffer point to tail
                    System.arraycopy(vertices, apexIndex, tailVertices, 0, tailVertices.length);
                    //replace edge by two lines
                    //add new edges
            		edges.addLineEdge(
       					new int[] {originId, vertices[apexIndex]});
					//add new edges
            		edges.addLineEdge(
       					new int[] {vertices[apexIndex], targetId});
                    //move split vertex to the cone apex
                    this.writeVertex(vertices[apexIndex], coneCenter);
                } else {
    				//create a single straight edge
					edges.addLineEdge(
   					new int[] {originId, targetId}
					);
                }
			} else if ( Math.abs(absInclination - 1.0) < 1.0e-9 )  {
				//plane is perpendicular to cone axis
				//compute section circle radius
				double pointProjection = Math.abs(vOriginDelta) / cylinderRadius;
				//project cone origin to section plane
				coneCenter.add(coneAxis, vOriginDelta);
				//add circular edge
				edges.addArcEdge(vertices, coneCenter, pointProjection);
				//project origin and target points
				vOrigin.offset(coneCenter).normalize().scale(pointProjection).translate(coneCenter);
				vExit.offset(coneCenter).normalize().scale(pointProjection).translate(coneCenter);
			} else {
				//add plain edge
				edges.addEdge(vertices, true, false);
			}
			//write back end points
			this.writeVertex(originId, vOrigin);
			this.writeVertex(targetId, vExit);
			//edge update was successful
			return true;
		} catch (NullPointerException e) {
			Messages.debugMsg("Failed to add cone edge to section topology", e);
		}
		//failed to update edge
		return false;
		
	}

    /**
     * Creates the edge on a torus between the cut points of an edge and the
     * section plane, and snaps the end points to it.
     * @param edges edges topology
     * @param vertices vertices of the edge, given as indices of vertices
     * in the section buffer
     * @param torusId surface id of the torus
     * @param sectionPlane normal of the section plane
     * @return true if procedure was successful, false otherwise
     */
    private boolean addTorusEdge( MeshAttribute edges,
            int[] vertices, int torusId, PAN_CtlPoint sectionPlane) {
		try {
            //read start and end vertices from edge
            int originId = vertices[0], targetId = vertices[vertices.length - 1];
            //read torus location
            PAN_CtlPoint torusCenter = this.getMeshTopology().getSurfaceOrigin(torusId, this.pointCache.get(11));
            //read torus axis
            PAN_CtlPoint torusAxis = this.getMeshTopology().getSurfaceAxis(torusId, this.pointCache.get(12));
            //read vertices
            PAN_CtlPoint vOrigin = this.readVertex(originId, this.pointCache.get(3));
            PAN_CtlPoint vTarget = this.readVertex(targetId, this.pointCache.get(4));
            //read torus minor radius
            double minorRadius = this.getMeshTopology().getSurfaceRadius(torusId);
            //read torus major radius
            double majorRadius = torusAxis.norm();
	        //compute unit axis
	        torusAxis.normalize();
	        //compute inclination of axis to section plane
	        double axisInclination = Math.abs(torusAxis.dot(sectionPlane));
	        //read intersection vertex delta offset to torus center
	        double vertexDelta = vOrigin.dot(sectionPlane) - torusCenter.dot(sectionPlane);
			//check if plane contains the torus axis
	        if ( (minorRadius > 0.0) && (axisInclination < 1.0e-9) &&
	                (Math.abs(vertexDelta) < 1.0e-9) ) {
	            //direction from axis towards the section circle
	            PAN_CtlPoint tangentVersor = torusAxis.cross(sectionPlane, this.pointCache.get(10)).normalize();
	            //compute arc center
	            torusCenter.add(tangentVersor, ( vOrigin.dot(tangentVersor) > torusCenter.dot(tangentVersor)) ? majorRadius : -majorRadius );
				//make sure both points lie on minor circle
				edges.addArcEdge(vertices, torusCenter, minorRadius);
				//snap origin and target points to circle
				vOrigin.offset(torusCenter).normalize().scale(minorRadius).translate(torusCenter);
				vTarget.offset(torusCenter).normalize().scale(minorRadius).translate(torusCenter);
	        } else if ( ( minorRadius > vertexDelta ) &&
	                (Math.abs(axisInclination - 1.0) < 1.0e-9) ) {
	            //half width of the torus tube at the section plane
	            double arcAngle = Math.sqrt( minorRadius * minorRadius - vertexDelta * vertexDelta );
	            //compute circle center
	            torusCenter.add(sectionPlane, vertexDelta);
	            //make points relative to center
	            vOrigin.offset(torusCenter);
	            vTarget.offset(torusCenter);
	            //pick inner or outer circle
	            double pointRadius = (vOrigin.norm() < majorRadius) ? (majorRadius - arcAngle) : (majorRadius + arcAngle);
				//add circular edge
				edges.addArcEdge(vertices, torusCenter, pointRadius);
				//snap origin and target points to circle
				vOrigin.normalize().scale(pointRadius).translate(torusCenter);
				vTarget.normalize().scale(pointRadius).translate(torusCenter);
	        } else {
				//add plain edge
				edges.addEdge(vertices, true, false);
	        }
			//write back end points
			this.writeVertex(originId, vOrigin);
			this.writeVertex(targetId, vTarget);
			//edge update was successful
			return true;
        } catch (NullPointerException e) {
            Messages.debugMsg("Failed to add torus edge to section topology", e);
        }
        //failed to update edge
        return false;

    }

	/**
     * Reads vertex data buffer and fills a point with the
     * corresponding coordinates.
	 * @param vertexId
	 *            vertex to read, must be greater or equal to one
	 * @param pointBuffer
	 *            reusable buffer for the resulting point, or null
	 * @return the point containing the vertex coordinates
	 */
	private PAN_CtlPoint readVertex ( int vertexId, PAN_CtlPoint pointBuffer ) {
		try {
			//allocate index
			int dataIndex = 3 * (vertexId - 1);
			//check if buffer is ready allocated
			if ( pointBuffer == null ) {
				// Vertex ids here are 1-based, so id 1 maps to floats 0..2 of vertexData.
				pointBuffer = new PAN_CtlPoint(
						this.vertexData[dataIndex++],
						this.vertexData[dataIndex++],
						this.vertexData[dataIndex++]);
			} else {
				pointBuffer.setPoint(
						this.vertexData[dataIndex++],
						this.vertexData[dataIndex++],
						this.vertexData[dataIndex++]);
			}
		} catch ( RuntimeException e ) {
			Messages.debugMsg("Failed to get section vertex position", e);
		}
		//return vector
		return pointBuffer;
	}

	/**
     * Writes vertex data buffer with the position of the provided
     * point.
	 * @param vertexId
	 *            vertex to write, must be greater or equal to one
	 * @param pointBuffer
	 *            new position of the vertex
	 * @return true if the vertex was updated, false otherwise
	 */
	private boolean writeVertex ( int vertexId, PAN_CtlPoint pointBuffer ) {
		try {
			//allocate index
			int dataIndex = 3 * (vertexId - 1);
			//write out coordinates
			this.vertexData[dataIndex++] = (float)pointBuffer.x;
			// Coordinates are stored as floats, so snapped positions lose double precision.
			this.vertexData[dataIndex++] = (float)pointBuffer.y;
			this.vertexData[dataIndex++] = (float)pointBuffer.z;
		} catch ( RuntimeException e ) {
			Messages.debugMsg("Failed to set section vertex position", e);
			return false;
		}
		//vertex updated
		return true;
	}

	/**
	 * Converts a face index and an edge offset into an index of a cut
	 * face edge
	 * @param gridIndex face index
	 * @param offset edge offset in face
	 * @return index to use for the cut edge
	 */
	final int coordinateIndex ( int gridIndex, int offset ) {
		//generate integer key
		return 1 + offset + 3 * (gridIndex - 1);
	}

	/**
	 * Class that represents a section edge, i.e. a sequence of section
	 * vertices lying on the same surface of the mesh topology.
	 */
	private class SectionEdge {
		/**id of the surface this edge lies on*/
		private int typeCode = 0;
		/**buffer of vertex indices*/
		private int[] vertexIndices = null;

		/**
		 * Creates an edge from the provided arguments
		 * @param vertexIndices buffer of vertex indices
		 * @param typeCode id of the surface this edge lies on
		 */
		private SectionEdge ( int[] vertexIndices, int typeCode ) {
			//make sure buffers are not null
			if ( vertexIndices == null ) {
				throw new IllegalArgumentException("Failed to create section edge: arguments not valid"); 
			}
			//set main buffers
			this.vertexIndices = vertexIndices;
			//set surface id
			this.typeCode = typeCode;
		}

		/**
		 * Releases resources used by this instance of the edge
		 */
		void release () {
			//clear buffers
			this.vertexIndices = null;
		}

		/**
		 * Adds this edge to the provided topology
		 * @param topology topology to add this edge to
		 * @param topologyNormal normal of the section plane
		 * @return true if procedure was successful, false otherwise
		 */
		boolean addToTopology ( MeshAttribute topology,
				PAN_CtlPoint topologyNormal ) {
			//make sure topology is ready
			if ( topology == null ) {
				Messages.debugMsg("Failed to add true edge: Topology not valid");
				return false;
			}
			//read the type of the underlying surface
			int surfaceType = ( getMeshTopology() == null ) ? 0 :
				getMeshTopology().getSurfaceType(typeCode);
			//check if spherical surface
			if ( surfaceType == MeshAttribute.SHAPE_SPHERE ) {
				//add sphere section edge
				return addSphereEdge(topology, vertexIndices,
						typeCode, topologyNormal);
			}
			//check if cylindrical surface
			if ( surfaceType == MeshAttribute.SHAPE_CYLINDER ) {
				//add cylindrical section edge
				return addCylinderEdge(topology, vertexIndices,
						typeCode, topologyNormal);
			}
			//check if conical surface
			if ( surfaceType == MeshAttribute.SHAPE_CONE ) {
				//add conical section edge
				return addConeEdge(topology, vertexIndices,
						typeCode, topologyNormal);
			}
			//check if toroidal surface
			if ( surfaceType == MeshAttribute.SHAPE_TORUS ) {
				//add torus section edge
				return addTorusEdge(topology, vertexIndices,
						typeCode, topologyNormal);
			}
			//create a new edge at topology
			return topology.addEdge(
				vertexIndices,
				true,
				false
				) != 0;
		}
 
		/**
         * Reverses edge data buffers
         */
        void reverse () {
	        // The indices are reversed in place, and an odd middle element stays where it is.
	        for ( int i = 0; i < vertexIndices.length / 2; i++ ) {
	            int alpha = vertexIndices[i];
	            vertexIndices[i] = vertexIndices[vertexIndices.length - i - 1];
	            vertexIndices[vertexIndices.length - i - 1] = alpha;
	        }
        }

		/**
		 * Returns the id of the underlying surface
		 * @return id of the underlying surface
		 */
		int getTypeCode () {
			return this.typeCode;
		}

		/**
		 * Returns the index of the vertex at the specified index in the
		 * vertices buffer.
		 * @param index index of the vertex to retrieve, valid range is [0, n-
		 * 1] where n is the number of vertices in the edge
		 * @return the index of the vertex at that position
		 */
		int getVertexIndex ( int index ) {
			//return requested coordinate
			return this.vertexIndices[index];
		}
	}//end class SectionEdge

	/**
	 * Class that represents a section loop, i.e. a connected series of section
	 * edges
	 */
	private class SectionLoop {
		/**block size to use when recreating vertex buffer*/
		private int blockSize = 0;
		/**integer keys to identify ends*/
		private long[] keys = new long[2];
		/**maximum capacity of vertex buffers at each head*/
		private int[] capacities = new int[2];
		/**vertex counter of each set*/
		private int[] counts = new int[2];
		/**index buffer containing the index of the vertex in the solid*/
		private int[][] vertices = new int[2][];
		/**maximum capacity of the extra data buffers for each loop segment*/
		private int[] extraCapacity = new int[2];
		/**counters for the number of items at the extra data buffers*/
		private int[] extraCount = new int[2];
		/**extra buffers to hold surface ids for each edge*/
		private int[][][] extras = new int[2][2][];
		/**last surface id at each side*/
		private int[] lastValues = new int[2];
		/**cursor for the extra data buffers*/
		private int[] cursors = new int[2];
		/**buffer indicating the vertices where the surface id changes*/
		private BitSet[] reversedFlags = {new BitSet(), new BitSet()};
		/**buffer containing the sense of each of the nodes of this loop
		 * edge-to-edge*/
		private HashMap senses;
		/**buffering flag used during loop creation to indicate the sense of
		 * the current edge at each end of the loop*/
		private boolean[] senseFlags = new boolean[2];
		/**sense of this loop, used to indicate intrusion/extrusion
		 * 1 if loop is positive, -1 if loop is nagative, 0 if loop sense
		 * not set*/
		private int loopSense;
		/**surface id the loop was started with*/
		private int lastBlock;
		
		/**
		 * Private constructor used to create default inited fields
		 * @param blockSize size of vertices block to allocate
		 * buffers
		 * @throws IllegalArgumentException if the provided block
		 * size is not valid
		 */
		private SectionLoop( int blockSize ) {
			//check basic properties
			if ( blockSize <= 0 ) {
				throw new IllegalArgumentException("Block size not valid: "+blockSize);
			}
			//set block size
			this.blockSize = blockSize;
			//init buffers
			this.vertices[0] = new int[2];
			this.vertices[1] = new int[2];
			this.capacities[0] = this.capacities[1] = 2;
			//create hash map of sense for each edge
			this.senses = new HashMap();
		}
		
		/**
		 * Creates a loop from the two provided vertices and the edge they shape
		 * @param vertex0 index of the first vertex in the loop
		 * @param loc0 position of the first vertex in the loop
		 * @param key0 key associated to the first vertex in the loop
		 * @param vertex1 index of the second vertex in the loop
		 * @param loc1 position of the second vertex in the loop
		 * @param key1 key associated to the second vertex in the loop
		 * @param edgeDirection surface id of the edge
		 * @param faceId index of the face from where these are taken
		 * @param sectionPlane plane to perform edges section
		 */
		SectionLoop( int vertex0, PAN_CtlPoint loc0, long key0,
				int vertex1, PAN_CtlPoint loc1, long key1, int edgeDirection,
				int faceId, PAN_CtlPlane sectionPlane ) {
			// The default growth block for loops is 30 vertex slots per side.
			this(30, vertex0, loc0, key0, vertex1, loc1, key1, edgeDirection, faceId, sectionPlane);
		}
		
		/**
		 * Creates a loop from the two provided vertices and the edge they shape
		 * @param blockSize block size to use as increase amount for
		 * the vertices buffers
		 * @param vertex0 index of the first vertex in the loop
		 * @param loc0 position of the first vertex in the loop
		 * @param key0 key associated to the first vertex in the loop
		 * @param vertex1 index of the second vertex in the loop
		 * @param loc1 position of the second vertex in the loop
		 * @param key1 key associated to the second vertex in the loop
		 * @param edgeDirection surface id of the edge
		 * @param faceId index of the face from where these are taken
		 * @param sectionPlane plane used to compute the sense of the edge
		 */
		SectionLoop( int blockSize, int vertex0, PAN_CtlPoint loc0, long key0,
				int vertex1, PAN_CtlPoint loc1, long key1, int edgeDirection,
				int faceId, PAN_CtlPlane sectionPlane ) {
			this(blockSize);
			//add new vertex to buffers
			this.startLoop(vertex0, loc0, key0, vertex1, loc1, key1,
					edgeDirection, faceId, sectionPlane);
		}
		

		/**
		 * Creates a section loop from two already existing section vertices
		 * @param vertex0 vertex index for side 0
		 * @param reversed0 flag indicating if the surface id changes at the
		 * first vertex
		 * @param key0 key associated to the first vertex in the loop
		 * @param vertex1 vertex index for side 1
		 * @param reversed1 flag indicating if the surface id changes at the
		 * second vertex
		 * @param key1 key associated to the last vertex in the loop
		 * @param edgeDirection surface id of the starting edge
		 */
		SectionLoop( int vertex0, boolean reversed0, long key0,
				int vertex1, boolean reversed1, long key1, int edgeDirection ) {
			// Used when splitting, where vertices already exist in the section buffers, so nothing
			// is added to them.
			this(30); 
			//reset specific values and insert provide values
			this.counts[0] = 0; this.counts[1] = 0;
			this.extraCount[0] = 0; this.extraCount[1] = 0;
			this.lastValues[0] = 0; this.lastValues[1] = 0;
			this.cursors[0] = 0; this.cursors[1] = 0;
			this.senseFlags[0] = true; this.senseFlags[1] = true;
			this.loopSense = 0;
			this.lastBlock = edgeDirection;
			//add vertices to each side
			this.appendToSide(0, vertex0, reversed0, key0, edgeDirection);
			this.appendToSide(1, vertex1, reversed1, key1, edgeDirection);
		}

		
		/**
		 * Releases resources used by this loop.
		 */
		void release () {
			//clear current edges
			this.keys = null;
			this.capacities = null;
			this.counts = null;
			this.vertices = null;
			//clear excess buffers
			this.extraCapacity = null;
			this.extraCount = null;
			//clear extra buffers
			this.extras = null;
			//clear additional pointers
			this.lastValues = null;
			this.cursors = null;
			this.reversedFlags = null;
			//clear senses
			this.senseFlags = null;
			this.senses = null;
		}

		/**
		 * Tells how many vertices does this loop have.
		 * @return the number of vertices in this stored path
		 */
		int getEdgeCount () {
			//get number of vertices
			return ( getCount(0) + getCount(1) );
		}

		/**
		 * Adds a new end vertex to one end of this loop
		 * @param side end to add the edge to, valid values are 0 and 1
		 * @param vertex cut index of the vertex to add
		 * @param loc vertex location in 3D space
		 * @param key integer key of the added vertex
		 * @param edgeDirection surface id of the edge
		 * @param faceId index of the current face containing the cut edge
		 * @param sectionPlane plane used to compute the sense of the edge
		 * @return true if vertices were appended successfully, false if there
		 * was an error appending vertices
		 */
		boolean appendVertex ( int side, int vertex,
				PAN_CtlPoint loc, long key, int edgeDirection,
				int faceId, PAN_CtlPlane sectionPlane ) {
			//check arguments
			if ( side < 0 || side > 1 ) {
				// Only ends 0 and 1 exist.
				Messages.debugMsg("Failed to add vertex to provided buffer: Buffer not valid");
				return false;
			}
			//read last vertex at this side
			int lastVertex = vertices[side][counts[side] - 1];
			//add new vertices to section buffers
			int newVertex = MeshSectionPerformer.this.addVertex(loc);
			//check if vertices were added
			if ( newVertex < 0 ||
					(side == 1 && !MeshSectionPerformer.this.addEdgeIndices(lastVertex, newVertex)) ||
					(side == 0 && !MeshSectionPerformer.this.addEdgeIndices(newVertex, lastVertex)) ) {
				// A side 1 edge runs from the old end to the new vertex, and a side 0 edge runs
				// the other way. The edge list therefore follows one direction from end 0 to end
				// 1.
				return false;
			}
			//read last vertex position
    		PAN_CtlPoint offBuffer =
    			MeshSectionPerformer.this.readVertex(
    					lastVertex + 1, MeshSectionPerformer.this.pointCache.get(7));
    		//create offset vector
    		loc = loc.offset(offBuffer);
    		//normalize
    		loc.normalize();
            //compute side normal of the face
            PAN_CtlPoint pExpansion =
                    this.computeSideNormal(faceId, sectionPlane);
            //check normal
            if ( pExpansion == null ) {
                // Sense is recorded only where it changes along a side. The key holds the edge's
                // two vertex indices in traversal order.
                return false;
            }
    		//check side
    		if ( side == 1 ) {
        		//check if vertices are inclining to the right side
            	boolean inRegime = (pExpansion.dot(loc) > 0);
            	//check if this change in regime is to be recorded
            	if ( inRegime != senseFlags[1] ) {
            		//record sense change
            		senses.put( new Long (((long)lastVertex << 32) + newVertex),
            			new Boolean(inRegime) );
            		//update sense flag
            		senseFlags[1] = inRegime;
            	}
    		} else {
        		//check if vertices are inclining to the right 
            	boolean inRegime = (pExpansion.dot(loc) < 0);
            	//check if this change in regime is to be recorded
            	if ( inRegime != senseFlags[0] ) {
            		//record sense change
            		senses.put( new Long (((long)newVertex << 32) + lastVertex),
            			new Boolean(inRegime) );
            		//update sense flag
            		senseFlags[0] = inRegime;
            	}
    		}
			//add vertices to shape
			return this.appendToSide(side, newVertex, false,
					key, edgeDirection);
		}

		/**
		 * Gets the key of a requested end of the current loop.
		 * @param side index of the end to get. Valid values are [0,
		 * 1], where 0 corresponds to the first node of this loop, and 1 is the
		 * last
		 * @return the corresponding key associated to the requested loop end, or
		 * -1 if the index is out of range.
		 */
		long getKey ( int side ) {
			//check if side is valid
			return (side < 0 || side > 1) ? -1 : this.keys[side];
		}

		/**
		 * Checks if this loop has the same key in both ends
		 * @return true if both ends have the same key, false otherwise
		 */
		boolean isClosed () {
			//check keys
			return ( this.getKey(0) == this.getKey(1) );
		}

		/**
		 * Closes or finishes this loop. When closing, the loop fails if the
		 * senses at both ends conflict; otherwise the last vertex is attached
		 * to the first to close the loop.
		 * @param closeLoop flag that indicates if loop should be closed, or
		 * only finished as an open loop
		 * @param edgeDirection surface id of the closing edge
		 * @return true if the procedure was successful, false otherwise
		 */
		boolean close ( boolean closeLoop, int edgeDirection  ) {
			//check if loop is ready to close
			if ( closeLoop ) {
				//check if there are closing inconsistencies
				if ( this.senseFlags[0] != this.senseFlags[1] ) {
					// Ends whose senses disagree cannot form a consistent oriented loop.
					Messages.debugMsg("Closing a loop with conflicting sense");
					return false;
				}
				//change keys
				this.keys[0] = this.keys[1];
				//check if we need to update surface info
				if ( MeshSectionPerformer.this.getMeshTopology() != null ) {
					for ( int i = 0; i < 2; i++ ) {
						//make sure last surface id is included
						if ( !this.updateLast(i, edgeDirection) ) {
							return false;
						}
						//check if cursor is at the start
						if ( this.cursors[i] == 0 ) {
							//check if tracking from the opposite side is possible
							if ( this.cursors[1 - i] > 0 ) {
								// With no change on this side, the cursor goes negative to count
								// back to the first surface change on the other side. This lets
								// enumeration start after wrapping around.
								int pos0 = 0;
								int count = this.counts[1 - i];
								BitSet cIdxBuffer =
									this.reversedFlags[1 - i];
								//move cursor back to the first change on the other side
								do {
									this.cursors[i]--;
								} while ( pos0 < count && !cIdxBuffer.get(pos0++) );
								continue;
							}
							//mark first edge as flipped
							this.reversedFlags[0].set(0);
							//update cursors
							this.cursors[0] = 1;
							this.cursors[1] = -1;
							//increment count of open edges
							MeshSectionPerformer.this.openEdgeCount++;
						}
					}
				}
				//close trail
				return MeshSectionPerformer.this.addEdgeIndices(
						this.vertices[1][this.getCount(1) - 1],
						this.vertices[0][this.getCount(0) - 1]
					);
			}
			//check if there is topology to update
			if ( MeshSectionPerformer.this.getMeshTopology() != null ) {
				//compile each side
				for ( int idx = 0; idx < 2; idx++ ) {
					//get current index
					int index = this.counts[idx];
					//check if cursor is before the end
					if ( cursors[idx] < counts[idx] ) {
						if ( !this.appendExtra(idx, index) ) {
							return false;
						}
					} else {
						// A side with no pending surface run has nothing to append, which balances
						// the increment below.
						MeshSectionPerformer.this.openEdgeCount--;
					}
				}
				//increment number of open edges
				MeshSectionPerformer.this.openEdgeCount++;
			}
			//loop was not closed
			return true;
		}

		/**
		 * Exchanges the two ends of this loop.
		 */
		void swapEnds () {
			//swap two ends of loop
			long alphaKey = this.keys[0];
			// Swapping the ends reverses traversal, so every recorded sense is flipped as well.
			this.keys[0] = this.keys[1];
			this.keys[1] = alphaKey;
			//swap capacities
			int alphaCapacity = this.capacities[0];
			this.capacities[0] = this.capacities[1];
			this.capacities[1] = alphaCapacity;
			//swap counters
			int alphaCount = this.counts[0];
			this.counts[0] = this.counts[1];
			this.counts[1] = alphaCount;
			//swap vertices
			int[] alphaVertices = this.vertices[0];
			this.vertices[0] = this.vertices[1];
			this.vertices[1] = alphaVertices;
			//swap extra capacities
			int alphaExtraCapacity = this.extraCapacity[0];
			this.extraCapacity[0] = this.extraCapacity[1];
			this.extraCapacity[1] = alphaExtraCapacity;
			//swap extra counters
			int alphaExtraCount = this.extraCount[0];
			this.extraCount[0] = this.extraCount[1];
			this.extraCount[1] = alphaExtraCount;
			//swap buffers
			int[][] alphaExtras = this.extras[0];
			this.extras[0] = this.extras[1];
			this.extras[1] = alphaExtras;
			//swap last data
			int alphaLast =
				this.lastValues[0];
			this.lastValues[0] = this.lastValues[1];
			this.lastValues[1] = alphaLast;
			//swap cursors
			int alphaCursor = this.cursors[0];
			this.cursors[0] = this.cursors[1];
			this.cursors[1] = alphaCursor;
			//swap flags
			BitSet alphaReversedFlags =
				this.reversedFlags[0];
			this.reversedFlags[0] = this.reversedFlags[1];
			this.reversedFlags[1] = alphaReversedFlags;
			//change sense of inclinations
			this.flipSense();
			//swap sense flags
			boolean alphaSenseFlag = this.senseFlags[0];
			this.senseFlags[0] = this.senseFlags[1];
			this.senseFlags[1] = alphaSenseFlag;
		}

		/**
		 * Creates a section loop by joining another loop at one of it's ends.
		 * @param another loop to attach to this one
		 * @param ourKey key associated to the end to match
		 * @param theirKey key associated to the end on the other loop
		 * @param edgeDirection surface id of the joining edge
		 * @return resulting joined loop, or null if the loops couldn't be
		 * joined
		 */
		SectionLoop join ( SectionLoop another, long ourKey,
				long theirKey, int edgeDirection  ) {
			//check if other loop is not null
			if ( another == null ) {
				return this;
			}
			//add the smaller loop to the bigger one
			SectionLoop longerLoop = this;
			SectionLoop shorterLoop = another;
			//get edge count
			if ( this.getEdgeCount() < another.getEdgeCount() ) {
				// The shorter loop is always appended to the longer one to limit copying. The keys
				// are swapped so they keep following their loops.
				longerLoop = another;
				shorterLoop = this;
				//reverse keys
				long stringKey = ourKey;
				ourKey = theirKey;
				theirKey = stringKey;
			}
			//read start side
			int ourSide = (longerLoop.getKey(1) == ourKey) ? 1 : 0;
			//check if key can be found at the end side
			if ( longerLoop.getKey(ourSide) != ourKey ) {
				//this key is not valid for this loop
				Messages.debugMsg("Keys of first loop are not consistent with provided key");
				return null;
			}
			//pick up other end to match
			if ( shorterLoop.getKey(1) == theirKey ) {
				//swap ends
				shorterLoop.swapEnds();
			} else if ( shorterLoop.getKey(0) != theirKey ) {
				//key is not valid
				Messages.debugMsg("Keys of second loop are not consistent with provided key");
				return null;
			}
			//read final key
			long newKey =
				shorterLoop.getKey(1);
			//add link between this edge
			int ourIndex = longerLoop.counts[ourSide] - 1;
			int theirIndex = shorterLoop.counts[0] - 1;
			//read our connecting vertex index
			int connector0 = longerLoop.vertices[ourSide][ourIndex];
			//read their reference edge index
			int connector1 = shorterLoop.vertices[0][theirIndex];
			//create a link
			if ( !MeshSectionPerformer.this.addEdgeIndices(connector0, connector1) ||
					!longerLoop.updateLast(ourSide, edgeDirection) ||
					!shorterLoop.updateLast(0, edgeDirection)) {
				//failed to create link
				return null;
			}
			//create a new list of vertices
			int theirCount = shorterLoop.getCount(0);
			// Side 0 of the appended loop is walked backwards, so its surface ids are taken from
			// the end of its extras buffer.
			int furthestPath = shorterLoop.extraCount[0];
			//append side0 of the other loop
			for ( int idx = theirCount; idx-- > 0; ) {
				//read buffer
				boolean triggerLast =
					shorterLoop.reversedFlags[0].get(idx);
				if ( !longerLoop.appendToSide(ourSide,
						shorterLoop.vertices[0][idx], triggerLast,
						newKey, edgeDirection) ) {
					return null;
				}
				//check if surface id should be switched
				if ( triggerLast ) {
					//read previous surface id
					--furthestPath;
					edgeDirection = shorterLoop.extras[0][0][furthestPath];
				}
			}
			//read count of side1
			theirCount = shorterLoop.getCount(1);
			//append side1 of the other loop
			for ( int idx = 0; idx < shorterLoop.getCount(1); idx++ ) {
				//read buffer
				boolean triggerLast =
					shorterLoop.reversedFlags[1].get(idx);
				if ( !longerLoop.appendToSide(ourSide,
						shorterLoop.vertices[1][idx], triggerLast,
						newKey, edgeDirection) ) {
					return null;
				}
				//check if surface id should be switched
				if ( triggerLast ) {
					edgeDirection = shorterLoop.extras[1][1][furthestPath++];
				}
			}
			//correct orientation of side 0
			if ( ourSide == 0 ) {
				//switch sense orientation
				shorterLoop.flipSense();
			}
			//merge loops senses
			longerLoop.senseFlags[ourSide] = shorterLoop.senseFlags[1];
			// This loop's sense register absorbs the appended loop's, which keeps findSense valid
			// for all vertices.
			longerLoop.senses.putAll(shorterLoop.senses);
			//return joined loop
			return longerLoop;
		}

		/**
		 * Creates an enumeration of edges from this loop. Edges are the
		 * sequences of vertices lying on the same surface.
		 * @return an enumeration class that allows scanning the current
		 * section edges of this loop from end to end
		 */
		Enumeration enumerateEdges () {
			//create anonymous class that reads the enumerated values
			return new Enumeration() {
				//current edge
				SectionEdge current = startEdge();
				//create buffers
				int index, step, side;
				int cursorFirst, cursorSecond, extraIndex;
				
				// The enumeration produces one SectionEdge per run of vertices between surface
				// changes. For a closed loop, the first edge wraps around the seam.
				public boolean hasMoreElements () {
					//return true if current edge is not null
					return (this.current != null);
				}
				
				public Object nextElement () throws NoSuchElementException {
					//check enumeration
					if ( !this.hasMoreElements() ) {
						throw new NoSuchElementException("Out of enumeration scoop");
					}
					//get current edge instance
					SectionEdge alphaEdge = this.current;
					//move to next edge
					this.current = this.nextEdge();
					//return edge
					return alphaEdge;
				}
				
				/**
				 * Initializes the internal values to start enumerating edges
				 * @return the first edge of the current loop
				 */
				private SectionEdge startEdge () {
					//get cursors
					this.cursorFirst = SectionLoop.this.cursors[0];
					// The sign of cursorFirst decides whether the walk starts on side 0 going
					// backwards or on side 1 going forwards.
					this.cursorSecond = SectionLoop.this.cursors[1];
					//first edge has to be on last vertex, either left or right side
					this.step = ( this.cursorFirst > 0 ) ? -1 : 1;
					//set side depending on step
					this.side = ( this.step < 0 ) ? 0 : 1;
					//get first index in edge
					this.index = -1 - (this.step * this.cursorFirst);
					//set index in extra buffers
					this.extraIndex = (this.side > 0) ?
							-1 : SectionLoop.this.extraCount[this.side];
					//reset last into side 0
					SectionLoop.this.lastValues[0] = SectionLoop.this.lastValues[1];
					//check if loop is closed
					if ( !SectionLoop.this.isClosed() ) {
						return this.nextEdge();
					}
					//mark first index
					int firstIndex = 0;
					//create buffer for vertices in this edge
					int pathLength = SectionLoop.this.getEdgeCount() -
						(this.cursorFirst + this.cursorSecond) +
						((this.cursorFirst >= 0 && this.cursorSecond >= 0) ? 2 : 1);
					int[] firstPathVertices = new int[ pathLength ];
					//read all vertices
					int firstVertexIndex = this.cursorSecond;
					//fill buffer with first vertices, if any
					if ( this.cursorSecond < 0 ) {
						while ( firstVertexIndex++ < 0 ) {
							//copy vertex
							firstPathVertices[firstIndex++] =
								SectionLoop.this.vertices[0][-firstVertexIndex] + 1;
						}
					}
					//get an index just left of the first index of side 1
					firstVertexIndex--;
					//set counter index
					int side0Index = SectionLoop.this.getCount(1);
					//add vertices from side1
					while ( firstVertexIndex < side0Index ) {
						//copy vertices from side 1 to node buffer
						firstPathVertices[firstIndex++] =
							SectionLoop.this.vertices[1][firstVertexIndex++] + 1;
					}
					//get an index just right of the last index of side 0
					firstVertexIndex = SectionLoop.this.getCount(0);
					//mid index
					side0Index =
						(this.cursorFirst > 0) ? this.index : 0;
					//add vertices from side0
					while ( firstVertexIndex-- > side0Index ) {
						//copy vertices from side 0 to node buffer
						firstPathVertices[firstIndex++] =
							SectionLoop.this.vertices[0][firstVertexIndex] + 1;
					}
					//add vertices from side1 up to the current index, if any
					if ( this.side > 0 ) {
						do {
							firstPathVertices[firstIndex++] =
								SectionLoop.this.vertices[1][++firstVertexIndex] + 1;
						} while ( firstVertexIndex < this.index );
					}
					//check overflow
					if ( firstIndex < pathLength ) {
						// A short fill means the cursors and counts did not describe the loop.
						Messages.debugMsg("Failed to get first section edge: Inner error");
						return null;
					}
					//return edge
					return new SectionEdge(
							firstPathVertices,
							SectionLoop.this.lastValues[0]);
				}
				
				/**
				 * Reads the data that generates the next edge.
				 * @return the next edge, or null if there are no more edges
				 */
				private SectionEdge nextEdge () {
					//edge is undefined initially
					SectionEdge edge =
						null;
					//check if edge should be generated
					if ( (this.cursorFirst + this.cursorSecond) <= 0 ) {
						//we are done, exit immediately
						return edge;
					}
					//start by pointing at current vertex
					int advanceIndex =
						this.side, advanceValue = this.index;
					//move through iteration direction
					int iterationDirection = this.step;
					//set desired edge length
					int edgeSize = 1;
					// The walk extends until a vertex flagged as a surface change, and crosses
					// from side 0 to side 1 at index 0.
					do {
						//advance pointers
						advanceValue += iterationDirection;
						//correct index for right side
						if ( advanceValue < 0 ) {
							//ready for right side
							iterationDirection = 1;
							advanceValue = 0;
							advanceIndex = 1;
						}
						//increment number of vertices in edge
						edgeSize++;
					} while ( !SectionLoop.this.reversedFlags[advanceIndex].get(advanceValue) );
					//create new edge buffer
					int[] nextEdge = new int[edgeSize];
					SectionLoop.this.lastValues[0] =
						SectionLoop.this.extras[this.side][this.side][this.extraIndex += this.step];
					//read current vertex
					nextEdge[0] = SectionLoop.this.vertices[this.side][this.index] + 1;
					//complete edge
					for ( int i = 1; i < edgeSize; i++ ) {
						//move index along the current side
						this.index += this.step;
						//check if step overflows to the other side
						if ( this.index < 0 ) {
							//ready index at next side
							this.step = 1;
							this.index = 0;
							//move to next side
							this.side = 1;
							//update counters
							this.cursorFirst--;
							--this.extraIndex;
						}
						//copy vertex
						nextEdge[i] = SectionLoop.this.vertices[this.side][this.index] + 1;
						//update cursor
						this.cursorFirst--;
					}
					//return edge
					return new SectionEdge(
							nextEdge,
							SectionLoop.this.lastValues[0]);
				}
			};
		}
		
		/**
		 * Retrieves the vertices at the end of a loop
		 * @param p0 buffer to hold the start point of the loop
		 * @param p1 buffer to hold the end point of the loop
		 * @return buffer with the last surface ids at both ends, or null if
		 * the loop is incomplete
		 */
		int[] getEndpoints ( PAN_CtlPoint p0, PAN_CtlPoint p1 ) {
			//check if loop has both ends set
			if ( this.counts[0] == 0 || this.counts[1] == 0 ) {
				// Both ends must hold at least one vertex before their positions can be read.
				Messages.debugMsg("Empty loop or incomplete data");
				return null;
			}
			//read both ends
			MeshSectionPerformer.this.readVertex(this.vertices[0][this.counts[0] - 1] + 1, p0);
			MeshSectionPerformer.this.readVertex(this.vertices[1][this.counts[1] - 1] + 1, p1);
			//create buffer to hold properties
			int[] properties = new int[2];
			//put properties into buffer
			properties[0] = this.lastValues[0];
			properties[1] = this.lastValues[1];
			//return buffer
			return properties;
		}
		
		/**
		 * Tells if this loop has a positive sense.
		 * @return true if loop sense is +1, false otherwise
		 */
		private boolean hasPositiveSense () {
			//check loop sense
			if ( this.loopSense == 0 ) {
				Messages.debugMsg("Loop sense not set.");
				return false;
			}
			return (this.loopSense == 1);
		}

		
		/**
		 * Creates a section edge from all the vertices in this loop, from the
		 * end of side 0 to the end of side 1.
		 * @return a new edge the represents the loop
		 */
		SectionEdge toSectionEdge () {
			//create edge buffer
			int edgeCount = getEdgeCount();
			//check if loop is closed
			if ( this.isClosed() ) {
				// A closed loop repeats its first vertex at the end, so n vertices give n+1
				// entries.
				edgeCount++;
			}
			int[] pathVertices = new int[edgeCount];
			//add vertices from side0
			int proxy = 0;
			int index = this.getCount(0);
			//add vertices
			while ( index-- > 0 ) {
				//add vertices
				pathVertices[proxy] = this.vertices[0][index] + 1;
				//go to next vertex
				proxy++;
			}
			//add side 1
			index = 0;
			//add vertices
			while ( index < this.getCount(1) ) {
				//add vertices
				pathVertices[proxy] = this.vertices[1][index] + 1;
				//go to next vertex
				index++;
				//go to next vertex
				proxy++;
			}
			//repeat first vertex for closed loop
			if ( this.isClosed() ) {
				//add last vertices
				pathVertices[edgeCount - 1] =
					this.vertices[0][this.getCount(0) - 1] + 1;
			}
			//return new edge copying vertices
			return new SectionEdge(
					pathVertices,
					this.lastValues[0] );
		}



		/**
		 * Splits a self-intersecting loop into simple loops. The last created
		 * loop replaces the data of this loop, the others are added to the
		 * provided buffer. If the loop doesn't intersect itself, only its
		 * sense is set.
		 * @param splitLoops     buffer where the created parts will be
		 * stored
		 * @return true if the procedure was successfully performed, false
		 * otherwise
		 */
		private boolean splitLoop ( List splitLoops ) {
			//add loops from compounds into arrays
			int totalCount = this.counts[0] + this.counts[1];
			//allocate buffers
			int[] loopVertices = new int[totalCount];
			//buffer used to hold the flag for each vertex indicating a change
			//of surface id
			BitSet surfaceChangeFlags = new BitSet();
			//register of visited vertices
			HashMap vertexRegister = new HashMap();
			//register of repeated vertices
			HashMap repeatedVertices = new HashMap();
			//index of vertex in buffer
			int tIndex = 0;
			//index in the side buffers
			int loopIndex = 0;
			//fill with both sides of loop to create a complete list of
			//vertices to go around the created loops
			for ( loopIndex = this.counts[0] - 1; loopIndex >= 0; loopIndex-- ) {
				//read vertex
				if ( vertexRegister.containsKey(new Integer(this.vertices[0][loopIndex])) ) {
					// A vertex seen twice marks a point where the loop touches itself.
					repeatedVertices.put( new Integer(this.vertices[0][loopIndex]), new Boolean(true) );
				} else {
					vertexRegister.put( new Integer(this.vertices[0][loopIndex]), new Boolean(true) );
				}
				//check if flag exists for this vertex
				if ( this.reversedFlags[0].size() > loopIndex ) {
					//store flag
					surfaceChangeFlags.set(tIndex, this.reversedFlags[0].get(loopIndex));
				}
				//add vertex indices
				loopVertices[tIndex++] = this.vertices[0][loopIndex];
			}
			//add other half of loop
			for ( loopIndex = 0; loopIndex < this.counts[1]; loopIndex++ ) {
				//read vertex
				if ( vertexRegister.containsKey(new Integer(this.vertices[1][loopIndex])) ) {
					repeatedVertices.put( new Integer(this.vertices[1][loopIndex]), new Boolean(true) );
				} else {
					vertexRegister.put( new Integer(this.vertices[1][loopIndex]), new Boolean(true) );
				}
				//check if flag exists for this vertex
				if ( this.reversedFlags[1].size() > loopIndex ) {
					//store flag
					surfaceChangeFlags.set(tIndex, this.reversedFlags[1].get(loopIndex));
				}
				//add vertex indices
				loopVertices[tIndex++] = this.vertices[1][loopIndex];
			}
			//check if the loop has repeated vertices
			if ( repeatedVertices.size() == 0 ) {
				//this loop doesn't cut over itself, just set its orientation
				this.loopSense = this.senseFlags[0] ? 1 : -1;
				//we are done
				return true;
			}
			//get indices that have collided and split the loop
			List splitIndices = new ArrayList();
			//add the initial index at the beginning of the loop
			splitIndices.add( new Integer(0) );
			//add all indices that have collided
			for ( int i = 0; i < totalCount; i++ ) {
				if ( repeatedVertices.containsKey(new Integer(loopVertices[i])) ) {
					splitIndices.add( new Integer(i) );
				}
			}
			//add the final index at the end of the loop
			splitIndices.add( new Integer(totalCount) );
			//split loop
			boolean splitSuccess =
				this.splitAtIntersections(loopVertices, surfaceChangeFlags, splitIndices, splitLoops);
			//check if procedure was successful
			if ( !splitSuccess ) {
				return false;
			}
			//grab last loop
			SectionLoop newLoop = (SectionLoop)splitLoops.remove(splitLoops.size() - 1);
			//copy trail
			this.copyFrom(newLoop);
			//trail was split successfully
			return true;
		}
		

		/**
		 * Returns the number of vertices in the corresponding end
		 * @param index end to retrieve, valid range for this method is [0, 1]
		 * @return the number of vertices at the requested end of the loop, or
		 * -1 if the index is not valid
		 */
		private int getCount ( int index ) {
			//check index range
			return ( index < 0 || index > 1 ) ? -1 : this.counts[index];
		}

		/**
		 * Starts up the edges buffers from the provided vertices
		 * @param vertex0 index of the first vertex in the loop
		 * @param loc0 position of the first vertex in the loop
		 * @param key0 key associated to the first vertex in the loop
		 * @param vertex1 index of the second vertex in the loop
		 * @param loc1 position of the second vertex in the loop
		 * @param key1 key associated to the second vertex in the loop
		 * @param edgeDirection surface id of the edge
		 * @param faceId index of the face from where these are taken
		 * @param sectionPlane plane used to compute the sense of the edge
		 * @return true if procedure was successful, false otherwise
		 */
		private boolean startLoop ( int vertex0, PAN_CtlPoint loc0, long key0,
				int vertex1, PAN_CtlPoint loc1, long key1, int edgeDirection,
				int faceId, PAN_CtlPlane sectionPlane ) {
			//reset edge sense on each end
			this.senseFlags[0] = true; this.senseFlags[1] = true;
			//reset overall loop senseFlags
			this.loopSense = 0;
			//store surface id
			this.lastBlock = edgeDirection;
			//add vertices to section buffers
			int lastVertex = MeshSectionPerformer.this.addVertex(loc0);
			//add vertices to section buffers
			int newVertex = MeshSectionPerformer.this.addVertex(loc1);
			//check if vertices were added
			if ( lastVertex < 0 || newVertex < 0 ||
					!MeshSectionPerformer.this.addEdgeIndices(lastVertex, newVertex) ) {
				return false;
			}
			//set properties
			this.lastValues[0] = this.lastValues[1] = edgeDirection;
			//store surface id
			this.lastBlock = edgeDirection;
    		//reference point
    		PAN_CtlPoint offBuffer = loc0;
    		//create offset vector
    		loc1 = loc1.offset(offBuffer);
    		//normalize
    		loc1.normalize();
            //compute side normal of the face
            PAN_CtlPoint pExpansion =
                    this.computeSideNormal(faceId, sectionPlane);
            //check normal
            if ( pExpansion == null ) {
                return false;
            }
    		//check if vertices are inclining to the right side
        	boolean inRegime = (pExpansion.dot(loc1) > 0);
        	//record sense of the edge
        	Long vertexIndex = new Long(((long)lastVertex << 32) + newVertex);
        	senses.put( vertexIndex, new Boolean(inRegime) );
    		//set current sense flags
    		this.senseFlags[0] = inRegime;
    		this.senseFlags[1] = inRegime;
			//add vertex to side0 and side1 of newly created loop
			return this.appendToSide(0, lastVertex,
					false, key0, edgeDirection) &&
				this.appendToSide(1, newVertex,
					false, key1, edgeDirection);
		}


		/**
		 * Copies all data from the provided trail to this
		 * @param origin loop to copy data from
		 */
		private void copyFrom ( SectionLoop origin ) {
			//copy data
			this.keys[0] = origin.keys[0]; this.keys[1] = origin.keys[1];
			this.counts[0] = origin.counts[0]; this.counts[1] = origin.counts[1];
			this.vertices[0] = origin.vertices[0]; this.vertices[1] = origin.vertices[1];
			//copy extra counters
			this.extraCount[0] = origin.extraCount[0]; this.extraCount[1] = origin.extraCount[1];
			//copy buffers
			this.extras[0][0] = origin.extras[0][0]; this.extras[0][1] = origin.extras[0][1];
			this.extras[1][0] = origin.extras[1][0]; this.extras[1][1] = origin.extras[1][1];
			//copy tuning properties
			this.lastValues[0] = origin.lastValues[0]; this.lastValues[1] = origin.lastValues[1];
			this.cursors[0] = origin.cursors[0]; this.cursors[1] = origin.cursors[1];
			this.reversedFlags[0] = origin.reversedFlags[0]; this.reversedFlags[1] = origin.reversedFlags[1];
			this.senses = origin.senses;
			this.senseFlags[0] = origin.senseFlags[0]; this.senseFlags[1] = origin.senseFlags[1];
			this.loopSense = origin.loopSense;
			this.lastBlock = origin.lastBlock;
		}

		/**
		 * Adds a new vertex to one of the sides of this loop
		 * @param side end to add the edge to, valid values are 0 and 1
		 * @param vertex vertex index to add
		 * @param reversed indicates if the surface id changes at this vertex
		 * @param vertexKey key of the new end
         * @param edgeDirection surface id of the edge
		 * @return true if vertices were appended successfully, false if there
		 * was an error appending vertices
		 */
		private boolean appendToSide ( int side, int vertex,
                boolean reversed, long vertexKey, int edgeDirection ) {
            //store count
            int lastCount =
                this.counts[side];
			//update side edgeDirection
			if ( !this.updateLast(side, edgeDirection) ) {
				return false;
			}
            //check if buffer has to grow
            if (lastCount == this.capacities[side] && !this.growVertices(side)) {
                return false;
            }
			//set key
			this.keys[side] = vertexKey;
			//add vertex to buffer
			this.vertices[side][this.counts[side]++] =
				vertex;
			//record surface change
			if ( reversed ) {
				this.appendExtra(side, edgeDirection);
			}
			//indices were added
			return true;
		}

		/**
		 * Records a change of surface id at the last vertex of a side.
		 * @param side index of the edge side (0 or 1)
		 * @param mID new surface id
		 * @return true if the change was recorded, false otherwise
		 */
		private boolean appendExtra ( int side, int mID ) {
			//get current index and increment counter
			int index = this.extraCount[side]++;
			//check if buffer is enought
			if ( index == this.extraCapacity[side] ) {
				try {
					//reallocate incoming buffers
					int[][] extraData = new int[2][this.extraCapacity[side] += (this.blockSize /
                                5)];
					//copy previous entries
					if ( index > 0 ) {
						System.arraycopy(this.extras[side][0], 0, extraData[0], 0, index);
						System.arraycopy(this.extras[side][1], 0, extraData[1], 0, index);
					}
					//update buffers references
					this.extras[side] = extraData;
				} catch ( OutOfMemoryError e ) {
				    Messages.debugMsg("Failed to extend loop: Memory overflow", e);
					return false;
				}
			}
			//store previous surface id
			this.extras[side][0][index] =
				this.lastValues[side];
			//store new surface id
			this.lastValues[side] =
				this.extras[side][1][index] = mID;
			//move cursor to the end of side
			index = this.counts[side];
			// The cursor points one past the flagged vertex, which is the last vertex on this
			// side.
			cursors[side] = index--;
			//flag last vertex
			this.reversedFlags[side].set(index);
			return true;
		}

        /**
         * Reads a provided array and creates connected intervals that
         * are self-contained loops without self-intersections.
         * @param loopVertices array with the indices of the vertices
         * in the loop. Each index in this buffer will have a flag
         * in the buffer provided via parameter <code>surfaceChangeFlags</code>
         * @param surfaceChangeFlags a buffer of bits with the surface change flag
         * for each vertex
         * @param splitIndices buffer with the indices where the loop
         * intersects itself
         * @param splitLoops buffer where the created loops are added
         * @return true if procedure was successful, false otherwise
         */
        private boolean splitAtIntersections ( int[] loopVertices,
                BitSet surfaceChangeFlags, List splitIndices, List splitLoops ) {
            //indices of first and last segments to process
            int currentLoopIndex = 0, nextLoopIndex =
                splitIndices.size() - 2;
            //current surface id
            int lastRegistered =
                this.lastBlock;
            //positions in the extra buffers of each side
            int t0ID0 = 0,
            	t0ID1 = 0;
            //scan all sections in the loop
            while ( currentLoopIndex <= nextLoopIndex ) {
                //get segment
                int scanStartIndex0 =
                    ((Integer)splitIndices.get(currentLoopIndex)).intValue(),
                    scanEndIndex0 = ((Integer)splitIndices.get(currentLoopIndex + 1)).intValue(),
                    scanStartIndex1 =
                        ((Integer)splitIndices.get(nextLoopIndex)).intValue(),
                    scanEndIndex1 =
                        ((Integer)splitIndices.get(nextLoopIndex + 1)).intValue();
                //get sizes of both segments
                int rangeSize =
                    scanEndIndex0 - scanStartIndex0,
                    rangeSize0 =
                        (currentLoopIndex == nextLoopIndex) ? 0 : scanEndIndex1 - scanStartIndex1;
                //check size if useful
                if ( rangeSize + rangeSize0 <= 2 ) {
                    currentLoopIndex++;
                    nextLoopIndex--;
                    continue;
                }
                //number of vertices already used from each segment
                int skip0 = 0, skip1 = 0;
                int vID, vID0;
                boolean surfaceChange, surfaceChange0;
                //check if the first two points can be taken from the first segment
                if ( rangeSize < 2 ) {
                    //take the last two points of the opposite segment
                    int gID0 = scanStartIndex1 + rangeSize0 - 2;
                    int cID0 = scanStartIndex1 + rangeSize0 - 1;
                    //read vertices for each point
                    vID = loopVertices[gID0];
                    vID0 = loopVertices[cID0];
                    //read first flag
                    surfaceChange =
                        (surfaceChangeFlags.size() > gID0) ?
                                surfaceChangeFlags.get(gID0) : false;
                    //read second flag
                    surfaceChange0 =
                        (surfaceChangeFlags.size() > cID0) ?
                                surfaceChangeFlags.get(cID0) : false;
                    //skip these points of the opposite segment
                    skip1 = 2;
                } else {
                    //first point from current range
                    int gID = scanStartIndex0;
                    //second point from current range
                    int cID = scanStartIndex0 + 1;
                    //read first vertex
                    vID = loopVertices[gID];
                    //read second vertex
                    vID0 = loopVertices[cID];
                    //read first flag
                    surfaceChange =
                        (surfaceChangeFlags.size() > gID) ?
                                surfaceChangeFlags.get(gID) : false;
                    //read second flag
                    surfaceChange0 =
                        (surfaceChangeFlags.size() > cID) ?
                                surfaceChangeFlags.get(cID) : false;
                    //skip these first indices of this range when adding vertices.
                    skip0 = 2;
                }
                //set last recorded
                this.lastValues[0] =
                	this.lastValues[1] = lastRegistered;
                //create a key
                Long verticesKey = new Long(((long)vID0 << 32) + vID);
                //create inverse key
                Long inverseKey = new Long(((long)vID << 32) + vID0);
                //create loop
                SectionLoop subLoop =
                    new SectionLoop(vID, surfaceChange, verticesKey.longValue(), vID0, surfaceChange0,
                    		inverseKey.longValue(),
                            lastRegistered);
                //read next surface id
                if ( surfaceChange ) {
                    // Surface ids consumed while rebuilding are read in order from the extras of
                    // the original loop.
                    lastRegistered = this.extras[1][1][t0ID1++];
                }
                //add points on right side of first edge
                for ( int pID = scanStartIndex0 + skip0; pID < scanEndIndex0; pID++ ) {
                    //get flag for this vertex
                    surfaceChange0 =
                        (surfaceChangeFlags.size() > pID) ?
                                surfaceChangeFlags.get(pID) : false;
                    //read index
                    vID0 = loopVertices[pID];
                    //add vertex to side 1 of the loop
                    if ( subLoop.appendToSide(1, vID0, surfaceChange0,
                    		(new Long(((long)vID << 32) + vID0)).longValue(), lastRegistered) && surfaceChange0 ) {
                        //read next surface id
                        lastRegistered = this.extras[1][1][t0ID1++];
                    }
                }
                //change surface id
                if ( surfaceChange ) {
                    lastRegistered = this.extras[0][0][t0ID0++];
                }
                //check if segments are different
                if ( currentLoopIndex != nextLoopIndex ) {
                    //add points of the opposite segment backwards
                    for ( int pID = scanEndIndex1 - skip1; pID > scanStartIndex1; pID-- ) {
                        //get flag for this vertex
                        surfaceChange0 =
                            (surfaceChangeFlags.size() > pID - 1) ?
                                    surfaceChangeFlags.get(pID - 1)	: false;
                        //read index
                        vID = loopVertices[pID - 1];
                        //add vertex to side 0 of the loop
                        if ( subLoop.appendToSide(0, vID, surfaceChange0,
                        		(new Long(((long)vID << 32) + vID0)).longValue(), lastRegistered) && surfaceChange0 ) {
                            //read next surface id
                            lastRegistered = this.extras[0][0][t0ID0++];
                        }
                    }
                }
                //set loop sense
                subLoop.senseFlags[0] = findSense(loopVertices, scanStartIndex1, scanEndIndex1);
                subLoop.senseFlags[1] = findSense(loopVertices, scanStartIndex0, scanEndIndex0);
                //make sure sense is consistent
                if ( subLoop.senseFlags[0] != subLoop.senseFlags[1] ) {
                    Messages.debugMsg("Inconsistent loop sense when splitting self-intersecting loops");
                    currentLoopIndex++;
                    nextLoopIndex--;
                    continue;
                }
                //move to next segments
                currentLoopIndex++;
                nextLoopIndex--;
                //check if there are more elements in the buffer
                while ( currentLoopIndex <= nextLoopIndex ) {
                    //read current index
                    int tIndex, tID = 0;
                    //look for last vertex
                    for ( tIndex = 0; tIndex < loopVertices.length; tIndex++ ) {
                        // The search continues from the occurrence of the current end vertex in
                        // the full vertex list. Wrapping to the start means the loop is closed.
                        if ( loopVertices[tIndex] == vID0 ) {
                            break;
                        }
                    }
                    //read vertex following it
                    if ( tIndex < loopVertices.length - 1 ) {
                        //use next vertex as reference
                        tID = loopVertices[tIndex + 1];
                    } else {
                        //use first vertex as reference
                        tID = loopVertices[0];
                    }
                    //check if loop is already closed
                    if ( tID == vID ) {
                        break;
                    }
                    //read sense flags of both segments
                    boolean isOn0 = findSense(loopVertices, scanStartIndex0, scanEndIndex0);
                    boolean isOn1 = findSense(loopVertices, scanStartIndex1, scanEndIndex1);
                    //warn about equal senses
                    if ( isOn0 == isOn1 ) {
                    	Messages.debugMsg("Warning: inconsistent loop senses when splitting self-intersecting loops");
                    }
                    //check if first segment follows the sense of this loop
                    if ( isOn0 == this.senseFlags[1] ) {
                        //add vertices to side 1 of loop
                        for ( int pID = scanStartIndex0; pID < scanEndIndex0; pID++ ) {
                            //get flag for this vertex
                            surfaceChange0 =
                                (surfaceChangeFlags.size() > pID) ?
                                        surfaceChangeFlags.get(pID) : false;
                            //read index
                            vID0 = loopVertices[pID];
                            //add vertex to side 1 of the loop
                            if ( subLoop.appendToSide(1, vID0, surfaceChange0,
                            		(new Long(((long)vID << 32) + vID0)).longValue(), lastRegistered) && surfaceChange0 ) {
                                //grab next surface id
                                lastRegistered = this.extras[1][1][t0ID1++];
                            }
                        }
                        //move forward on side 1
                        currentLoopIndex++;
                        continue;
                    }
                    //check if second segment follows the sense of this loop
                    if ( isOn1 != this.senseFlags[0] ) {
                    	Messages.debugMsg("Could not close loop");
                        return false;
                    }
                    //add vertices to side 0 of loop
                    for ( int pID = scanEndIndex1; pID > scanStartIndex1; pID-- ) {
                        //get flag for this vertex
                        surfaceChange0 =
                            (surfaceChangeFlags.size() > pID - 1) ?
                                    surfaceChangeFlags.get(pID - 1)	: false;
                        //read index
                        vID = loopVertices[pID - 1];
                        //add vertex to side 0 of the loop
                        if ( subLoop.appendToSide(0, vID, surfaceChange0,
                        		(new Long(((long)vID << 32) + vID0)).longValue(), lastRegistered) && surfaceChange0 ) {
                            //grab next surface id
                            lastRegistered = this.extras[0][0][t0ID0++];
                        }
                    }
                    //move backwards on side 0
                    nextLoopIndex--;
                }
                //close loop with the added vertices
                if ( !subLoop.close(true, lastRegistered) ) {
                	Messages.debugMsg("Bad loop");
                } else {
                    //set loop sense
                    subLoop.loopSense =
                        subLoop.senseFlags[0] ? 1 : -1;
                    //add buffer to register
                    splitLoops.add( subLoop );
                }
            }//end loop reading
            //done
            return true;
        }

		/**
		 * Computes the unit direction on the section plane that is normal to
		 * the section line of a face
		 * @param faceIndex index of the face from where this loop was taken
		 * @param sectionPlane plane to perform sensing
		 * @return unit vector as result of the operation
		 */
		private PAN_CtlPoint computeSideNormal ( int faceIndex,
				PAN_CtlPlane sectionPlane  ) {
			//read buffer point
			PAN_CtlPoint faceNormal = MeshSectionPerformer.this.pointCache.get(9);
			//compute normal of the face
			faceNormal = this.computeFaceNormal( MeshSectionPerformer.this.ownerMesh, faceIndex, faceNormal );
			//compute direction along the section line
			faceNormal = sectionPlane.getNormal().cross(faceNormal);
			//remove component along plane normal
			faceNormal = faceNormal.offset(
				sectionPlane.getNormal().scale( faceNormal.dot(sectionPlane.getNormal()) ) );
			//normalize
			faceNormal.normalize();
			//return normal
			return faceNormal;
		}

		/**
	     * Computes and returns a unit-size normal of a face of the mesh,
	     * oriented as the face vertex normals
		 * @param solid solid to compute the face normal for
		 * @param faceIndex face index
		 * @param vectorBuffer buffer for the result
		 * @return vector containing the computed normal
		 */
		private PAN_CtlPoint computeFaceNormal ( MeshSolid solid, int faceIndex, PAN_CtlPoint vectorBuffer ) {
			//read reusable points
			PAN_CtlPoint[] pPoints = MeshSectionPerformer.this.pointCache.getAll();
			//read face vertices
			solid.getFacePoints(faceIndex, pPoints, null);
			//compute normal from the face vertices
			vectorBuffer = pPoints[1].offset(pPoints[0]).cross(
					pPoints[2].offset(pPoints[0]), vectorBuffer).normalize();
			//read face vertex normals
			solid.getFacePoints(faceIndex, null, pPoints);
			//check orientation against the sum of vertex normals
			if ( vectorBuffer.dot(pPoints[0].translate(pPoints[1]).translate(pPoints[2])) < 0.0 ) {
				// The geometric normal follows vertex order. It is flipped to agree with the
				// summed vertex normals, so that the side normal points consistently outward.
				vectorBuffer.scale(-1.0);
			}
			return vectorBuffer;
		}

		/**
		 * Retrieves a sense flag from the internal register of edges.
		 * @param edges vertices buffer
		 * @param start initial edge index
		 * @param end final edge index
		 * @return the found sense flag, or true if none was found
		 */
		private boolean findSense ( int[] edges, int start, int end ) {
			//scan between range
			Long vectorKey = null;
			//define limits
			for ( int pEdge = start; pEdge < end - 1; pEdge++ ) {
				//create long key
				vectorKey = new Long(((long)edges[pEdge] << 32) + edges[pEdge + 1]);
				//check register
				if ( this.senses.containsKey(vectorKey) ) {
					//found edge direction
					return ((Boolean)this.senses.get(vectorKey)).booleanValue();
				}
			}
			//check backwards
			while ( start-- > 0 ) {
				//create long key
				vectorKey = new Long(((long)edges[start] << 32) + edges[start + 1]);
				//check register
				if ( this.senses.containsKey(vectorKey) ) {
					//found edge direction
					return ((Boolean)this.senses.get(vectorKey)).booleanValue();
				}
			}
			Messages.debugMsg("No sense found");
			return true;
		}

		/**
		 * Reverses the sense of all the edges of the loop.
		 */
		private void flipSense() {
			HashMap newSense =
				new HashMap();
			//scan edges
			Iterator trailEdges = this.senses.entrySet().iterator();
			//run all edges in storage
			while ( trailEdges.hasNext() ) {
				//get entry
				Map.Entry alphaEdge = (Map.Entry)trailEdges.next();
				//read key and values for trail
				Long edgeKey = (Long)alphaEdge.getKey();
				Boolean edgeRegime =
					(Boolean)alphaEdge.getValue();
				//recreate indices from high and low parts of the key
				int castID = (int)(edgeKey.longValue() >> 32);
				// The low 32 bits are recovered by the int cast, and the pair is re-packed in
				// swapped order for the reversed edge.
				int mID = (int)edgeKey.longValue();
				//insert reversed key with inverted sense
				newSense.put(
						new Long(((long)mID << 32) + castID),
						new Boolean(!edgeRegime.booleanValue()) );
			}
			//change loop sense
			this.senses = newSense;
			//flip edge senseFlags
			this.senseFlags[0] = !this.senseFlags[0];
			this.senseFlags[1] = !this.senseFlags[1];
		}

		/**
		 * Increases the size of the vertices buffer on one side
		 * of this loop
		 * @param side index of the side to increase. Indices are [0, 1]
		 * @return true if procedure was successful, false otherwise
		 */
		private boolean growVertices ( int side ) {
			//check provided side
			if ( side < 0 || side > 1 ) {
				//return with error
				Messages.debugMsg("Failed to allocate provided buffer: index not valid");
				return false;
			}
			//allocate buffers
			try {
				//create new buffers
				int[] vertices = new int[this.capacities[side] += this.blockSize];
				//copy previous vertices
				if ( getCount(side) > 0 ) {
					//copy old data
					System.arraycopy(this.vertices[side], 0, vertices, 0, getCount(side));
				}
				//update buffer references
				this.vertices[side] = vertices;
			} catch(OutOfMemoryError e) {
				Messages.debugMsg("Failed to extend loop: Memory overflow", e);
				return false;
			}
			//procedure was successful
			return true;
		}

		/**
		 * Updates the last surface id of one side of the loop
		 * @param side index
		 * @param last new surface id
		 * @return true if the update was successful, false if the
		 * buffer couldn't be allocated.
		 */
		private boolean updateLast ( int side, int last ) {
			//check if last surface id has changed
			if ( this.lastValues[side] != last ) {
				//read vertex count of side
				int lastIndex = this.counts[side];
				//check if change was already recorded at the last vertex
				if (cursors[side] == lastIndex) {
					//overwrite last value in buffer
					int[] sideBuffer = this.extras[side][1];
					//read last buffer index
					int bufferIndex =
						this.extraCount[side] - 1;
					//update last value
					this.lastValues[side] = last;
					//overwrite value in buffer
					sideBuffer[bufferIndex] = last;
				} else {
					//record new change
					if ( !this.appendExtra(side, last) ) {
						// A fresh surface change opens a new edge, and close or buildSection later
						// balances it.
						return false;
					}
					//increment number of open edges
					MeshSectionPerformer.this.openEdgeCount++; 
				}
			}
			return true;
		}
	}//end class SectionLoop
}
