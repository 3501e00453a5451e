package com.melsanor.geom3d.mesh;

import com.melsanor.core.PAN_CtlPlane;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.geom3d.GeomEntity;
import com.melsanor.geom3d.MeshEntity;
import com.melsanor.geom3d.MeshSlicer;
import com.melsanor.geom3d.PickContext;
import com.melsanor.geom3d.RayHit;
import com.melsanor.geom3d.StripProcessor;
import com.melsanor.geom3d.TopologyCounts;
import com.melsanor.io.TileCache;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.util.BitArray;
import com.melsanor.util.Enumerator;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

/**
 * Data storage for triangular mesh. Responsible of the memory management.
 */

class JVueMesh extends MeshBase implements MeshEntity, TopologyCounts {
	
    /** Default state flag of the triangular mesh. */
    public static final int NO_FLAGS = 0x00000000;
   
    /** number of faces */
    private int polygonCount = 0;
    
    /** smallest polygon count reached while lowering the resolution */
    private int minPolygonCount = 0;
    
    /** Normal point count. It doesn't deal with arrays filling, only counting. */
    private int normalCount = 0;
    
    /** Total polygon count. */
    private int maxVertexCount = -1;
    
    /** Total normal count consolidating all resolutions */
    private int maxNormalCount = 0;
    
    /** normal coordinates */
    private float[] coords = null;
    private BitArray compressedNormals = null; 
    private PointCodec normalCompressor = null;
    
    /** connectivity; vertex indices and, without compression, normal indices of each triangle */
    private int[][] connectivity = null;
    
    /** resolution */
    private VertexNeighborhood resolution = null;
    
    /** support for fast direct geometry traversal */
    private VoxelGrid adjacency = null;

    /** support for building sections */
    private SectionPerformer sectioner = null;
    
    /** support ray tracing */
    private GridRayTracer rayTracer = null;
    
    /** adjacent corner of each corner, negative for sharp edges */
    private int[] polyFlags = null;
    
    /** scaling factor for the incremental storage of the mesh */
    private int stepFactor = 0; 
    
    /** 
     * Releases all the mesh data and its support structures.
     */
    public void clear(){
	
	if (resolution != null)
	    resolution.dispose();

	if (adjacency != null)
	    adjacency.release();
	
	if (sectioner != null)
	    sectioner.dispose();
	
	if (rayTracer != null)
	    rayTracer.release();

	if (normalCompressor != null)
	    normalCompressor.clearTables();
	
	reset();
	
	coords = null;
		
	connectivity = null;
	polyFlags = null;
	
	resolution = null;
	adjacency = null;
	sectioner = null;
	rayTracer = null;
	normalCompressor = null;
	compressedNormals = null;
    }

    
    final BitArray getCompressedNormals() {
	
	return compressedNormals;
    }
    
    
    /**
     * Create a mesh with given flags. <code>NO_FLAGS</code> is a valid value,
     * that create a very basic <code>MeshEntity</code> instance.
     * @see MeshBase#MeshBase(int)
     * @param flags The flag interpreted if it isn't the exactly value declared
     * by the NO_FLAGS constant
     */
    public JVueMesh(int flags){	
	this(flags, 1);
	Messages.debugMsg("(JVueMesh) Don't use this constructor please");
    }

    
    /**
     * Create a mesh with given flags and incremental factor.
     * <code>NO_FLAGS</code> is a valid value, that create a very basic
     * <code>MeshEntity</code> instance.
     * @see MeshBase#MeshBase(int)
     * @param flags The flag interpreted if it isn't the exactly value declared
     * by the NO_FLAGS constant
     * @param factor The value interpreted as incremental factor for the
     * assessment of the size of the storage structures imposed by the mesh
     * needs
     */
    public JVueMesh(int flags, int factor) {
	super(flags);
	
	//incremental factor
	stepFactor = factor;
    }
    
        
    public final int getVertexCount(){	
	return polygonCount;
    }

    
    public final int getMaxVertexIndex(){
        
	int count = 0;

	if ( getResolution() == null ){
        
            count = normalCount;
        }

	else if (compressedNormals != null)
	    count = 3 * getVertexCount();
        
	else{
	    for (int poly = getVertexCount(); poly > 0; poly--){
                
		for (int vertex = 0; vertex < 3; vertex++){
                    
		    int index =  getPolygonNormalIndex(poly, vertex);
                    
		    if (index > count)
			count = index;
		}
	    }
        }
        
	return count;
    }
    
    
    public final Enumerator getVertexEnumerator(){	
	return Util.succession(1, getVertexCount());
    }

    
    public final int getPolygonVertexIndex(int index, int vertex){
	//the range must be a member of the set {0, 1, 2}
	//The value returned is one-based
	return connectivity[0][vertex + 3 * (index - 1)] + 1;
    }

    
    public final int getPolygonNormalIndex(int index, int vertex){
	//The value returned is one-based; compressed normals are stored per corner
	if (compressedNormals != null)
	    return vertex + 3 * (index - 1) + 1;
	
	return connectivity[1][vertex + 3 * (index - 1)] + 1;
    }
    
    
    /**
     * Return a plain succession when the mesh isn't dirty, otherwise an
     * enumerator of the matching faces.
     * @return An instance of the {@link Enumerator} class
     */

    public final Enumerator getFaceEnumerator(int type){
	// A clean mesh yields a plain succession; a dirty one filters faces through the matcher.
	return !isDirty() ? Util.succession(type, 1) :
	    new MatchEnumerator(this, type);
    }
    
    
    public final Enumeration getAdjacentEnumeration(PAN_CtlPoint referenceVertex){
	
    	// Adjacency is built only for dirty meshes; if building fails, all faces are allowed.
    	boolean allowAll = !isDirty() || !buildAdjacency();
    	
	return new FaceEnumerator(this, allowAll, referenceVertex);
    }
    
            
    public final PAN_CtlPoint getVertexPoint(int index, PAN_CtlPoint temp) {
	
        // With compression, each one-based corner index selects a packed word in the bit array,
        // which is decoded into temp.
        if (compressedNormals != null)
            
            return normalCompressor.decodePoint(compressedNormals.readWord(index - 1), temp);
        
	else {
	    
            final int coord = 3 * (index - 1); // Floating point coords
            
            final float[] array = this.coords;
            
            if (temp == null)
                
                temp = new PAN_CtlPoint();
            
            temp.setPoint(array[coord], array[coord + 1], array[coord + 2]);
            
            return temp;
        }
    }
    
    
    public final void getFacePoints(int faceId, PAN_CtlPoint[] vertex,
	    PAN_CtlPoint[] normal){
	
	for (int i = 0; i < 3; i++){
	    
	    if (vertex != null){

		vertex[i] = getPolygonVertex(faceId, i, vertex[i]);

	    }

	    if (normal != null){

		if (normal[i] != null)
		    normal[i] = getPolygonNormalPoint(faceId, i, normal[i]);
		else
		    normal[i] = getPolygonNormalPoint(faceId, i, null);
	    }
	}
    }

    
    final public PAN_CtlPoint getPolygonVertex(int index,
	    int vertex, PAN_CtlPoint temp){
	//the range must be a member of the set {0, 1, 2}
	//The triangles indices are one-based
	
	return getPoint(getPolygonVertexIndex(index, vertex), temp);
    }

    
    final public PAN_CtlPoint getPolygonNormalPoint(int index,
	    int vertex, PAN_CtlPoint temp){
	//getPolygonNormal indices are one-based

	return getVertexPoint(getPolygonNormalIndex(index, vertex),	temp);
    }
    
    
    public final int getFaceSize(int id){
	
	int size = 0;
	
	MeshTopology topo = getTopology2();
	
	if (topo != null)
	    size = topo.getFaceColor(GeomEntity.COLOR_ATTRIBUTE, 
		             topo.getMaterialIndex(id - 1));
	
	return size;
    }
    
    
    public TopologyCounts getCounts(){
	return getResolution() == null ? null : this;
    }
    
    
    /**
     * Function intended to be used by components which understand the
     * <code>MeshEntity</code>, at its meaning. It delegates its behavior to the
     * internal grid ray tracer of the current <code>JVueMesh</code> instance.
     * If the tracing support internal structures are not built then they are
     * initialized; if that fails <code>false</code> is returned.
     * @param A The first point of the input ray
     * @param B The second point of the input ray
     * @param precision The treatment in the grid geometry distribution
     * @param matches Output parameter, used in the function as reference
     * @return <code>false</code> if ray tracing is not initialized, otherwise
     * the return value depend on the result of the standard ray-grid intersections
     */
    public boolean intersect(PAN_CtlPoint A, PAN_CtlPoint B, double precision,
	    List matches, PickContext context){
	
	// The tracer is created lazily; a failed prepare makes intersect return false without touching
	// matches.
	if (getRayTracer() == null && ! initRayTracer()){
	    
	    Messages.error("Failed to initialize mesh ray tracing: Mesh "
		    + getFlags());
	    return false;
	}
	
	// Only hits added by this call are filtered, so earlier entries in matches stay.
	int initial = matches.size();
	    
	if (!getRayTracer().intersectLine(A, B, precision, new ArrayList(), matches))
	    return false;
	
	/* This code checks the fuzzy boundary vertices of a picking ray and
	 * removes the hits rejected by the topology.
	 */
	
	if (isDirty()) {
		
	    MeshTopology topology = getTopology2();
		
	    while (initial < matches.size()) {
		
		// The index advances only when a hit is kept, because removing one shifts the next into
		// the same slot.
		if (!topology.resolveHit((RayHit) matches.get(initial)))
		    matches.remove(initial);
		else
		    initial++;
	    }
	}
	
	if (!collectIntersections(A, B, precision, matches, true))
	    return false;
	
	return true;
    }
    
    
    public final MeshSlicer getPlaneRange(PAN_CtlPlane plane){
	if (getSectioner() == null && ! initSectioner())
	{
	    Messages.debugMsg("Failed to Initialize mesh sectionning");
	    return null;
	}
	
	MeshSlicer range = getSectioner().computeSection(plane);
	if (range != null)
	    ((MeshBase) range).setBounds(getBoundsOf((PAN_CtlRange) null));
	return range;
    }

    
    public boolean hasPolyFlags(){
	return polyFlags != null;
    }
    
    
    public boolean hasType(byte type){

	boolean isAdjacencyBuilt = adjacency != null && adjacency.isBuilt();
	
	return ((type & 2) == 0 || isAdjacencyBuilt) &&
	       ((type & 4) == 0 || polyFlags != null) &&
	       ((type & 1) == 0 || isAdjacencyBuilt);
    }
    
        
    public final int getPointCount(){
	return maxVertexCount;
    }
    
    
    public final int getEdgeCount(){
	
	VertexNeighborhood res = resolution;
	return res == null ? getVertexCount() : res.getPolygonCount();
    }
    
    
    public final int getPolygonCountFor(TileCache io){
	
	int faceCount = getEdgeCount();
	
	if (io != null && (io.getCache() instanceof MeshCache2))
	    faceCount = Math.max(faceCount, ((MeshCache2) io.getCache()).getNumCachedPolygons());

	return faceCount;
    }	    
    
    
    public int getIndex(int index, boolean allLevels) {
	
	return getIndexFor(index, null, allLevels);
    }
    
   
    public synchronized int getIndexFor(final int index, final TileCache io, final boolean allLevels) {
	
	if (getResolution() == null) {
	    Messages.debugMsg("Failed to set polygon number: mesh don't have multi-resolution support");
	    return getVertexCount();
	}
		    
	if (index < getVertexCount()) {
	    
	    if (io != null) {
		
		if (! (io.getCache() instanceof MeshCache2))
		    io.setCache(new MeshCache2(this));
		
		((MeshCache2) io.getCache()).cacheMesh(io);
	    }

	    while (index < getVertexCount() && getResolution().coarsen());
	    
	    // Only a drop of more than max(25, 1% of the point total) below the target updates the
	    // recorded minimum; for example with 10000 points the threshold is 100 faces.
	    final int minPolygonLimit = (int) Math.max(25.0, getPointCount() * 0.01);
	    
	    if (getVertexCount() - index > minPolygonLimit) {
		minPolygonCount = minPolygonCount == 0 ?
		    getVertexCount() : Math.min(getVertexCount(), minPolygonCount);
	    }
	    
	    if (allLevels) 
		compact();
	}
	else if (index > getVertexCount()) {
	    
	    // Refining stops at whatever the cache can restore, or else at the full face count, so a
	    // target above the total is clamped.
	    int target = io != null && (io.getCache() instanceof MeshCache2) ?
		    ((MeshCache2) io.getCache()).restoreMesh(io, index) :
			Math.min(index, getEdgeCount());
	    
	    while (target > getVertexCount() && getResolution().refine());
	    
	}
	
	return getVertexCount();
    }
      
    
    public boolean setCapacity(int pointCount, int edgeCount, int vertexCount) {
	
	int candidate = pointCount;
	
	if (candidate != getPointCount()) {
	    
	    // Size of one growth step (integer division)
	    double stepping = getPointCount() / stepFactor;
	    
	    // Rounded up to whole steps
	    candidate = (int) (Math.ceil(candidate / stepping) * (stepping + 1.0));
	    
	    if (candidate > getPointCount())
		candidate = getPointCount();
	}

	pointCount = candidate;
	
	candidate = vertexCount;

	if (candidate != getMaxNormalCount()) {
	    
	    double stepping = getMaxNormalCount() / stepFactor;
	    
	    candidate = (int) (Math.ceil(candidate / stepping) * (stepping + 1.0));
	    
	    if (candidate > getMaxNormalCount())
		candidate = getMaxNormalCount();
	}

	vertexCount = candidate;
	
	candidate = edgeCount;

	if (candidate != getTotalVertexCount()) {
	    
	    double stepping = getTotalVertexCount() / stepFactor;
	    
	    candidate = (int) (Math.ceil(candidate / stepping) * (stepping + 1.0));
	    
	    if (candidate > getTotalVertexCount())
		candidate = getTotalVertexCount();
	}
	
	edgeCount = candidate;

	// Connectivity must be sized before normals: compressed normals are stored per corner and
	// their capacity follows the connectivity capacity.
	ensureConnectivityCapacity(pointCount);
	
	if (compressedNormals != null)
	    compressedNormals.ensureWordCapacity(3 * pointCount);
        
	else
	    ensureNormalCapacity(vertexCount);
	
	super.updateEntity(pointCount, edgeCount);
	
	return true;
    }

    
    protected void compact(){
	
	Messages.debugMsg("JVueMesh::releaseMemory");
	
	int polyCount = getVertexCount(); 
	
	// Making sure connectivity and normals arrays are not larger than
	// they need to be.
	
	if (connectivity != null && connectivity[0] != null && 
		connectivity[0].length > (3 * polyCount)) {
	    
	    int[][] table = null;
	    
	    if (compressedNormals != null) {
		
		table = new int[1][3 * polyCount];
		System.arraycopy(connectivity[0], 0,
			table[0], 0, table[0].length);
	    
	    }
	    else {
		
		table = new int[2][3 * polyCount];
		System.arraycopy(getConnectivity()[0], 0,
			table[0], 0, table[0].length);
		System.arraycopy(getConnectivity()[1], 0, table[1], 0, 
			table[0].length);
	    
	    }
	    
	    connectivity = table;
	    setCurrentPolygonCount(getVertexCount());
	}
	
	// The highest normal index in use sets how many normals survive the trim.
	int normalCount = getMaxVertexIndex();

	if (compressedNormals != null) {
	    
	    if (compressedNormals.getWordCount() > normalCount) {
		
		compressedNormals.allocateWords(normalCount);
		setNormalCount(normalCount);
	    }
	}
	else if (getCoords() != null &&
		getCoords().length > (3 * normalCount)) {
	    
	    float[] coordinates = new float[3 * normalCount];
	    
	    System.arraycopy(getCoords(), 0, coordinates, 0, coordinates.length);
	    
	    setCoords(coordinates);
	    
	    setNormalCount(normalCount);
	}
	
	// The original vertex count is read before the base compact, which may change counts, and is
	// then passed to trim the neighbour table.
	polyCount = getLoadedCount();
	
	super.compact();
	
	if (getResolution() != null)
	    getResolution().trimNeighbors(polyCount);
    }

    
    public final int getValence2(int size){
	//return the resolution level matching the given polygon count
	
	if (getResolution() == null){
	    
	    Messages.debugMsg("Failed to get resolution level");
	    
	    throw new IllegalStateException("Mesh don't have multi-resolution support");	    
	}
	
	if (size > getPointCount())
	    size = getPointCount();
	
	if (size < 0)
	    return -1;
	
	// Below the full face count, collapse records are walked from the current offsets, adding each
	// record's face count until the requested size is reached; the result is the level measured
	// from the total vertex count.
	if (size < getEdgeCount()){
	    //a new level with size or more number of triangles
	    
	    VertexNeighborhood res = getResolution();
	    int numPoly = res.getPolygonOffset();
	    int numVert = res.getVertexOffset();
	    int count = 0;
	    ResHistory table = res.getNeighborTable();
	    
	    try
		{
		while (numPoly < size){
		    
		    if (res.getNeighbor(numVert) != -1){
			
			numPoly += table.getElementCount(count);
			count++;
		    }
		    numVert++;
			}
		    
		return getTotalVertexCount() - numVert;
		    }
		catch (ArrayIndexOutOfBoundsException ee){
		    Messages.error(ee + " getPolygonResLevel: " + "currentNumVert="+numVert +
			" currentNumPoly = "+numPoly);
		    }
	    }
	//a new level with size vertices (size > getCount())
	double factor = getTotalVertexCount() - getLoadedCount();
	factor /= ((double)getPointCount() - (double)getEdgeCount());
	
	return (int) (factor * (double) (getPointCount() - size));
    }

    
    public final int getFaceCount(){
	return getResolutionLevel(getLoadedCount());
    }

    
    public int getValence(int type){
	if (type == 9) return getCount();
	if (type == 7) return getVertexCount();
	if (type == 10) return getMaxVertexIndex();
	if (type == 8) return getCornerCount();
	return -1;
    }
	
    
    /**
     * For the type <code>7</code> returns the three corners of the given
     * polygon, otherwise delegates to the base implementation.
     * @param type The kind of the enumerated entities
     * @param index The one-based polygon index
     */
    public Enumerator enumerateRange(int type, int index){
	
	if (type == 7)
	    return Util.succession(getCornerIndex(index, 0), 3);
	
	return super.enumerateRange(type, index);
    }
    

    /**
     * Returns the identifier of the given tag. When <code>kind</code> is zero
     * the attribute table is searched, otherwise the topology. Zero is
     * returned when nothing is found.
     */
    public int indexOf(Object tag, int kind) {
	
	if (kind == 0) {
	 
	    AttributeTable table = getAttributes();
	    
	    return table != null ? table.getAttributeId(tag, 0) : 0;
	}
	
	return getTopology2().getFaceColor(tag, kind);
    }

    
    /**
     * Always eight links for this mesh.
     */
    public synchronized int countLinks(int polygon){
	return 8;
    }

    
    public synchronized PAN_CtlPoint fetchOffset(int polygon, PAN_CtlPoint offset){
	
	PAN_CtlPoint offset2 = getPolygonVertex(polygon, 0, null);
	PAN_CtlPoint second = getPolygonVertex(polygon, 1, null);
	PAN_CtlPoint third = getPolygonVertex(polygon, 2, null);
	// The offset is the centroid, the average of the three vertices.
	offset2.x += second.x + third.x;
	offset2.y += second.y + third.y;
	offset2.z += second.z + third.z;
	offset2.x /= 3.0;
	offset2.y /= 3.0;
	offset2.z /= 3.0;
	return offset2;
    }

    
    public synchronized PAN_CtlPoint fetchDirection(int polygon, PAN_CtlPoint direction){
	return computePolygonNormal(polygon, direction);
    }

    
    public synchronized int getMaterialIndex(int index){
	MeshTopology topology = getTopology2();
	
	return topology != null ? topology.getMaterialIndex(index) : 0;
    }
    
    
    /**
     * Moves the multi-resolution state until the vertex count reaches
     * <code>vnum</code>. When requested and the count is below the initial
     * one, the mesh data is replaced by a compacted copy.
     */    
    int setVertexCount(int vnum, boolean vnumChanged){
	
	if (getResolution() == null)
	    Messages.debugMsg("Failed to set vertex number: mesh don't have multi-resolution support");
	else {
	    
	    if (vnum < getCount())
		while (vnum < getCount() && getResolution().coarsen());//decrements the number of neighbours
	    
	    else 
		while (vnum > getCount() && getResolution().refine());//increments the number of neighbours
	    
	    // After coarsening below the original count, the mesh swaps its data for a compacted copy;
	    // when copyPolygons returns null the current data is kept.
	    if (vnumChanged && getCount() < getLoadedCount()) {
		JVueMesh copy = copyPolygons(getCount(), getVertexCount(), getMaxVertexIndex());
		if (copy != null)
		    indexOfVertex(copy);
	    }
	}

	return getCount();
    }

    
    //to use with caution
    final int getResolutionLevel(int count){
	
	if (getResolution() == null){
	    
	    Messages.debugMsg("Failed to get resolution level");
	    
	    throw new IllegalStateException("Mesh don't have multi-resolution support");
	}
	//return the index of the current resolution object
	if (count > getTotalVertexCount())
	    count = getTotalVertexCount();
	return getTotalVertexCount() - count;
    }
    
    
    /**
     * Get the point count initially existing in the point table. In the case
     * this mesh does not have multiresolution information, that value is equal
     * to the current count.
     */
    int getLoadedCount(){	
	return getResolution() == null ? getCount() : getResolution().getNeighborCount();
    }
    
    
    /**
     * Set the vertex count of the current object.
     */
    void assignVertexCount(int newVertexCount){
	
	if (getResolution() == null)
	    setVertexCount(newVertexCount);
	else{
	    // With a resolution object the count is kept there, bounded by the current vertex
	    // capacity.
	    if (newVertexCount < 0 || newVertexCount > getVertexCapacity())
		throw new ArrayIndexOutOfBoundsException(newVertexCount);
	    getResolution().setVertexCount(newVertexCount);
	    }
    }
    
    
    final void setMaxVertexCount(int size){
	
	maxVertexCount = size;
    }

    
    /** Vertex count of the mesh at its full resolution, as read from the stream. */
    final int getTotalVertexCount(){
	
	return getFaceCount2();
    }
    
    
    /** 
     * Gets the first dimensioned level of the connectivity table
     * reserved to the number of faces.
     */
    final int getConnectivityCapacity(){
	
	return getConnectivity() == null ? 0 :
	    (getConnectivity()[0].length / 3);
    }
    
    
    /**
     * Reserve space for the connectivity data with the given size.
     */
    final void allocateConnectivity(int polygonCount){
	// The size must not exceed the total vertex count read from the stream; zero allocates nothing
	// and leaves the old table.
	if (polygonCount < 0 || polygonCount > getPointCount())
	    throw new ArrayIndexOutOfBoundsException(polygonCount);
	if (polygonCount > 0){
	    if (compressedNormals != null)
		connectivity = new int[1][3 * polygonCount];
	    else
		connectivity = new int[2][3 * polygonCount];
	}
    }
    
    
    final void ensureConnectivityCapacity(int size){
	
	if (size < 0 || size > getPointCount())
	    
	    throw new ArrayIndexOutOfBoundsException(size);
	
	// The table only grows; existing rows are copied into the larger one, so shrinking is left to
	// compact.
	if (size > 0 && (getConnectivity() == null || getConnectivity()[0].length < (3 * size))){
	    
	    int[][] table = (int[][]) null;
	    
	    if (compressedNormals != null) {
		
		table = new int[1][3 * size];
		
		if (getConnectivity() != null && getConnectivity()[0].length > 0)
		    System.arraycopy(getConnectivity()[0], 0,
			table[0], 0, getConnectivity()[0].length); 
	    }
	    else {
		
		table = new int[2][3 * size];

		if (getConnectivity() != null && getConnectivity()[0].length > 0) {
		    
		    System.arraycopy(getConnectivity()[0], 0,
			    table[0], 0, getConnectivity()[0].length); 
		    System.arraycopy(getConnectivity()[1], 0,
			    table[1], 0, getConnectivity()[1].length); 
		}
	    }
	    
	    setConnectivity(table);
	}
    }

    
    final void ensureNormalCapacity(int size){
	
	if (compressedNormals != null)
	    return;
	
	if (size < 0 || size > getMaxNormalCount())
	    
	    throw new ArrayIndexOutOfBoundsException(size);
	
	if (getCoords() == null || getCoords().length < (3 * size)){
	    
	    float[] coordinates = (float[]) null;
	    
	    coordinates = new float[3 * size];
	    	    	    
	    if (getCoords() != null && getCoords().length > 0)
		System.arraycopy(getCoords(), 0,
			coordinates, 0, getCoords().length);
	    
	    setCoords(coordinates);
	}
    }
    
    
    /**
     * Sets the number of faces, through the resolution object when there is one.
     * @param polyCount the new number of faces.
     */
    void setCurrentPolygonCount(int polyCount){
	
	if (getResolution() == null)
	    setPolygonCountField(polyCount);
	else{
	    
	    // Counts are checked against the connectivity capacity, so capacity must be ensured before
	    // a face count is raised.
	    if (polyCount < 0 || polyCount > getConnectivityCapacity())
		throw new ArrayIndexOutOfBoundsException(polyCount);
	    getResolution().setPolygonCount(polyCount);
	}
    }
	
    
    /**
     * Set the number of faces to the given parameter.
     * @param polyCount The value represents  the number of faces
     */
    void setPolygonCountField(int polyCount){
	
	if (polyCount < 0 || polyCount > getConnectivityCapacity())
	    
	    throw new ArrayIndexOutOfBoundsException(polyCount);
	
	this.polygonCount = polyCount;
    }

    
    /** 
     * Total normals count.
     */
    final int getMaxNormalCount(){
	return maxNormalCount;
    }
    
    
    final void setMaxNormalCount(int count){
	maxNormalCount = count;
    }
    
    
    /**
     * Return the number of normals the current storage can hold.
     */
    final int getNormalCapacity(){
	if (compressedNormals != null)
	    return  3 * getConnectivityCapacity() ;
	float[] coords = getCoords();
	return coords == null ? 0 : coords.length / 3;
    }
    
    
    /**
     * Realize the allocation of the float normals array with the given size.
     */
    final void allocateNormals(int count){
	if (compressedNormals != null)
	    return;
	
	if (count < 0 || count > getMaxNormalCount())
	    throw new ArrayIndexOutOfBoundsException(count);
	
	setCoords(new float[3 * count]);
    }

    
    final int getNormalCount(){
	return normalCount;
    }
    
    
    final void setNormalCount(int count){
	
	// This limit follows getNormalCapacity, which tracks the corner capacity when compressed and
	// the float array otherwise.
	if (count < 0 || count > getNormalCapacity())
	    throw new ArrayIndexOutOfBoundsException(count);
	
	this.normalCount = count;
    }

    
    VertexNeighborhood getResolution(){	
	return resolution;
    }
    
    
    boolean setResolution(VertexNeighborhood newResolution){
	
	// Only a resolution object bound to this mesh is accepted; null detaches it.
	if (newResolution != null &&
		newResolution.getMesh() != this){
	    
	    Messages.debugMsg("Unable to set multi-resolution object: inconsistent operation!");	    
	    return false;
	}
	resolution = newResolution;
	return true;
    }
    
    
    GridRayTracer getRayTracer(){	
	return rayTracer;
    }
    
    
    boolean initRayTracer(){
	
	if (getRayTracer() == null)
	    rayTracer = new GridRayTracer(this);
	
	return rayTracer.prepare();
    }
    
    
    SectionPerformer getSectioner(){
	
	return sectioner;
    }
    
    
    boolean initSectioner(){
	if (sectioner == null)
	    sectioner = new SectionPerformer(this);
	
	return sectioner.initialize();
    }

    
    /**
     * Writes the vertex indices of a triangle, in counterclockwise order, into
     * the array vertex[]. The written values are zero-based.
     * @param index is the zero-based face number.
     * @param vertex is the array used to write back the vertices' indices.
     */    
    final int[] getPolygonVertexIndices(int index, int[] vertex){
	if (vertex == null)
	    vertex = new int[3];
	else 
	    if (vertex.length != 3)
    		throw new IllegalArgumentException("Bad array length of return argument");
	    
	for (int i = 0; i < 3; i++)
	    vertex[i] = getPolygonVertexIndex(index + 1, i) - 1;

	return vertex;
    }


    /**
     * Writes the normal indices of a triangle, in counterclockwise order, into
     * the array normal[]. The written values are zero-based.
     * @param index is the zero-based face number.
     * @param normal is the array used to write back the three normal indices.
     */
    final int[] getPolygonNormalIndices(int index, int[] normal){
	if (normal == null)
	    normal = new int[3];
	else 
	    if (normal.length != 3)
    		throw new IllegalArgumentException("Bad array length of return argument");
	    
	for (int i = 0; i < 3; i++)
	    normal[i] = getPolygonNormalIndex(index + 1, i) - 1;

	return normal;
    }


    /**
     * Return the unit normal of a triangle, oriented like the sum of its
     * vertex normals.
     * @param index is the one-based triangle number
     * @param normal the point receiving the result
     */
    final PAN_CtlPoint computePolygonNormal(int index, PAN_CtlPoint normal){
	
	//assumes three points (vertices) per triangle
	PAN_CtlPoint a = getPolygonVertex(index, 0, scratch[0]),
	    b = getPolygonVertex(index, 1, scratch[1]),
	    c = getPolygonVertex(index, 2, scratch[2]);

	// Edge vectors from a give an area-weighted direction that is then normalized; degenerate
	// faces give a zero-length vector.
	normal = (b.offset(a)).cross(c.offset(a), normal).normalize();
	
	//the face normal must point to the same side as its vertex normals
	a = getPolygonNormalPoint(index, 0, scratch[0]);
	b = getPolygonNormalPoint(index, 1, scratch[1]);
	c = getPolygonNormalPoint(index, 2, scratch[2]);
	
	// The cross product's sign depends on winding, so the face normal is flipped when it points
	// against the sum of its three vertex normals.
	if (normal.dot(a.translate(b).translate(c)) < 0)
	    normal.scale(-1.);
	
	return normal;
    }
    
        
    final int getCornerCount() {
	
	return getVertexCount() * 3; 
    }

    
    /**
     * Return the identifier of the corner at the given offset of the
     * referenced polygon.
     * @param polygon The one-based polygon number
     * @param offset The offset of the vertex in the polygon, the value must
     * be between 0 and 2
     */
    final int getCornerIndex(int polygon, int offset) {

	return offset + 1 + 3 * (polygon-1);
    }

    
    /**
     * Return the one-based polygon owning the given corner.
     * @param index  The one-based identifier of the corner
     */
    final int getPolygonOfCorner(int index) {
	return (index - 1) / 3 + 1;
    }
	
    
    /** 
     * Return the identifier of the vertex at the given offset from the
     * referenced corner, inside its polygon.
     * @param corner The one-based id of a corner.
     * @param offset The offset of the vertex in the polygon, value must be
     * between 0 and 2.
     */
    public final int getEntityCount(int corner, int offset) {
	return getPolygonVertexIndex(getPolygonOfCorner(corner),
		(corner + offset - 1) % 3);
    }	

    
    /**
     * Adjacent corner of the given corner, zero for sharp or missing links.
     */
    private final int getClampedPolyFlag(int index) {
	// Negative entries mark sharp edges and are reported here as zero, the same as a corner
	// without a neighbour.
	int flag = polyFlags == null ? 0 : polyFlags[index];
	return flag < 0 ? 0 : flag;
    }
    
    
    /**
     * The absolute value gives the partner corner whether or not the edge is sharp.
     */
    final int getAbsPolyFlag(int index) {
	return Math.abs(polyFlags == null ? 0 : polyFlags[index]);
    }

    
    /**
     * Builds the corner adjacency table: each corner gets the one-based
     * corner sharing its edge, negated when the edge is sharp.
     */
    boolean buildAdjacency(){
	// The table is built once and dropped in releaseComponents, so a resolution change needs a
	// release before it is rebuilt.
	if (hasPolyFlags())
	    return true;
	int cornerCount = getCornerCount();
	// There is one entry per corner, three per current face, holding a one-based partner corner;
	// zero means not yet linked.
	polyFlags = new int[cornerCount];
	int[] flags = polyFlags;
	for (int i = 0; i < cornerCount; i++)
	    flags[i] = 0;
	// the limit is 5000, it avoids too much memory request.
	int capacity = Math.max(Math.min(cornerCount / 2, 5000), 11);
	PAN_CtlPoint first = scratch[3];
	PAN_CtlPoint second = scratch[4];
	PAN_CtlPoint sum = scratch[0];
	// Open edges wait in this map under their directed key until the reversed edge arrives; the
	// capacity is half the corner count, kept between 11 and 5000 so large meshes don't request a
	// huge table up front.
	LongHashMap revStore = new LongHashMap(this, capacity);
	MeshTopology topo =  getTopology2();
	
	for (int i = 0; i < cornerCount; i++)
	    
	    if (flags[i] == 0){
		/* Getting the current edge in the current corner, vertices indices are
                 * sorted according counter clockwise orientation of each polygon.
		 */
		int corner = i + 1;
		int p1 = getPolygonOfCorner(corner);
		int v1 = getPolygonVertexIndex(p1, i % 3);
		int v0 = getPolygonVertexIndex(p1, corner % 3);
		
		// Looking for the reversed edge, if it is found join adjacent polygon 
		int p0 = revStore.remove(((long) v0 << 32) + v1);
		
		// Zero means no partner yet, which is safe because stored corners are one-based and never
		// zero.
		if (p0 == 0)
		    revStore.put(((long) v1 << 32) + v0, corner);
		else {
		    int otherPolygon = getPolygonOfCorner(p0);
		    
		    computePolygonNormal(p1, first);
		    computePolygonNormal(otherPolygon, second);
		    
		    boolean isMarked = topo != null && topo.findEdge(8, p0) != 0;
		    
		    // Faces are linked as smooth neighbours only when their unit normals are not parallel
		    // within EPSILON and the topology hasn't marked the edge; otherwise both corners store
		    // the negated partner, so a negative flag means a sharp edge.
		    if (!isMarked && second.cross(first, sum).norm() > EPSILON) {
			flags[i] = p0;
			flags[p0 - 1] = corner;
		    }
		    else if (topo != null && ! topo.isValid() && isMarked)
			flags[i] = 0;
		    else {
			flags[i] = p0 * -1;
			flags[p0 - 1] = corner * -1;
		    }
		}
	    }
	return true;
    }

    
    /**
     * Add the normal to the object. The coordinates components always are Float values.
     * @return The one-based index of the added normal
     */    
    final int addNormal(PAN_CtlPoint normal){
	
	if (compressedNormals != null)
	    throw new IllegalStateException(
		    "Invalid call: normals are compressed");
	
	int index =  getNormalCount();

	if (normal == null)    	
    	    throw new IllegalArgumentException("Invalid normal");

	float[] d = getCoords();
        
        // Storage must be allocated first; addNormal never grows the arrays.
        if (d == null)
            throw new ArrayIndexOutOfBoundsException(index + 1);
	
        final int thisIndex = 3 * index;
        
	for (int i = 0; i < 3; i++)	
            d[thisIndex + i] = (float)normal.coord(i);

	int next = index + 1;
	setNormalCount(next);
	return next;
    }

    
    /**
     * Add a polygon to the object.
     * @param polygon An array of the three vertex indices
     * @return The one-based index of the added polygon
     * @see #setPolygonNormal(int, int[])
     */
    final int addPolygon(int[] polygon){
	
	int count = getEdgeCount();
	
	if (polygon == null || polygon.length != 3)
	    throw new IllegalArgumentException("Invalid polygon connectivity");

	int[][] table = getConnectivity();
	
	// Faces are appended at the current face count, and setCurrentPolygonCount throws once
	// capacity is full.
	if (table == null)
            throw new ArrayIndexOutOfBoundsException(count + 1);
	
	int off = 3 * count;
	
	for (int j = 0; j < 3; j++)
	    table[0][off + j] = polygon[j];

	int next = count + 1;
	setCurrentPolygonCount(next);
	return next;
    }

    
    /**
     * Put inside the normal part of the connectivity table the indexes of
     * the normals associated with the <code>index</code> mesh entry (zero-based).
     */
    final void setPolygonNormal(int index, int[] array){
	
	if (compressedNormals != null)
	    throw new IllegalStateException(
		    "Invalid call: normals are compressed");

	if (array == null || array.length != 3)
	    throw new IllegalArgumentException("Invalid polygon normal array");
	
	// Normal indices can only be set for faces already added with addPolygon.
	if (index >= getEdgeCount())
    	    throw new ArrayIndexOutOfBoundsException(index);	

	int[][] table = getConnectivity();
	
	int off = 3 * index;
	
    	for (int i = 0; i < 3; i++)
            table[1][off + i] = array[i];
    }

    
    final int[][] getConnectivity(){
	return connectivity;
    }
    
    
    private final void setConnectivity(int[][] newConnectivity){	
	connectivity = newConnectivity;
    }


    final float[] getCoords(){	
	return coords;
    }
    
    
    private final void setCoords(float[] newCoords){	
	coords = newCoords;
    }	

    
    /**
     * Compute the polygon bounds range.
     */    
    final boolean getPolygonRange(int polygonNum, PAN_CtlRange range){
	return computePolygonRange(polygonNum, range, null, null);
    }
    
    
    public boolean computePolygonRange(int polygonNum, PAN_CtlRange range,
	    PAN_CtlPoint vertex[], PAN_CtlPoint normal[]) {

	if (range == null)
	    return false;

	if (vertex == null)
	    vertex = new PAN_CtlPoint[3];

	if (normal == null)
	    normal = new PAN_CtlPoint[3];

	getFacePoints(polygonNum, vertex, normal);

	// Applying range
	range.setRange(vertex[0], vertex[0]);
	range.add(vertex[1]);
	range.add(vertex[2]);
	return true;	
    }
    

    VoxelGrid getAdjacency() {
	if (adjacency==null)
	    adjacency = new VoxelGrid(this);
	return adjacency;
    }
    
    
    void indexOfVertex(JVueMesh model){
	
	super.indexOfVertex(model);
	
	setConnectivity(model.getConnectivity());
	setPolygonCountField(model.getVertexCount());
	setCoords(model.getCoords());
	setNormalCount(model.getNormalCount());
	
	if (model.getResolution() != null)
	    model.getResolution().attachMesh(this);
    }
    
    
    /**
     * Release just the components addable to this mesh object, e.g.:
     * adjacency and structures and so on; not the mesh geometry data.
     */
    void releaseComponents(){
	
	if (adjacency != null)
	    adjacency.release();
	
	if (sectioner != null)
	    sectioner.dispose();
	
	if (rayTracer != null)
	    rayTracer.release();
	
	rayTracer = null;
	sectioner = null;
	adjacency = null;
	polyFlags = null;
	
	if (getTopology2() != null)
	    getTopology2().clearCache();
    }
    
    
    public final double getFaceArea(int index) {
	
	PAN_CtlPoint p0 = getPoint(getPolygonVertexIndex(index, 0), scratch[0]);
	PAN_CtlPoint p1 = getPoint(getPolygonVertexIndex(index, 1), scratch[1]).offset(p0);
	PAN_CtlPoint p2 = getPoint(getPolygonVertexIndex(index, 2), scratch[2]).offset(p0);
	
	// Half the cross-product length of two edge vectors is the triangle area.
	return p1.cross(p2).norm() / 2.;
    }
    
    
    protected MeshReader readFormat(ConvertedInputStream in)
    throws MeshFormatException
    {
	byte format;
	int version;
	MeshReader reader = null;
	
	try
	{
	    format = in.readByte();
	    version = in.readInt();
	}
	catch (IOException ie)
	{
	    throw new MeshFormatException("Failed to read 3D mesh stream format");
	}
	
	// Only stream version 10 is read; format 1 and 2 pick different progressive readers.
	if (version != 10)
	    throw new MeshFormatException("Not supported version for mesh format");
	
	if (format == 1)
	    reader = new ProgressiveMeshReader2(this);
	
	else if (format == 2)
	    reader = new ProgressiveMeshReader(this);
	
	else
	    throw new MeshFormatException("Not supported mesh format");
	
	return reader;
    }



    protected void readBody(ConvertedInputStream in)
	throws MeshFormatException
    {
	try
	{
	    setFaceCount(in.readInt());
	    setMaxVertexCount(in.readInt());
	    setMaxNormalCount(in.readInt());
	}
	catch (IOException ie){
	    throw new MeshFormatException("Failed to read mesh size");
	}
	MeshStreamReader reader;
	try
	{
	    byte normCompress;
	    
	    // A positive byte gives the code length for packed normals and switches the stream reader
	    // to decode into the bit array.
	    if ((normCompress = in.readByte()) > 0)
	    {
		normalCompressor = new PointCodec(normCompress);
		compressedNormals = new BitArray(normCompress, 0);
		reader = new MeshStreamReader(this, compressedNormals);
	    }
	    else
		reader = new MeshStreamReader(this);
	}
	catch (IOException e){
	    throw new MeshFormatException
		("Failed to read normal compression options");
	    }
	
	getFormat().attach(reader);
    }	
    
    
    /**
     * Returns all the counters of the mesh to zero and drops its data.
     */
    protected void reset()
    {
	super.reset();
	
	// Counts are zeroed before arrays are dropped, because the setters check against current
	// capacity and setNormalCount would otherwise fail.
	setPolygonCountField(0);
	setMaxVertexCount(0);
	setNormalCount(0);
	setMaxNormalCount(0);

	setCoords((float[]) null);
	setConnectivity((int[][]) null);
	setResolution((VertexNeighborhood) null);
	
	releaseComponents();
    }
    
    
    /**
     * Creates a copy of this mesh limited to the given counts, or
     * <code>null</code> when the copy fails.
     */
    JVueMesh copyPolygons(int vertexCount, int polyCount, int normalCount)
    throws OutOfMemoryError
    {
	JVueMesh clone = new JVueMesh(getFlags());
	
	clone.maxVertexCount = maxVertexCount;
	clone.maxNormalCount = maxNormalCount ;
	
	// Capacity is reserved for the requested count, but only faces that exist are copied.
	clone.ensureConnectivityCapacity(polyCount);
	
	polyCount = polyCount > getEdgeCount() ? getEdgeCount() : polyCount;
	
	int[] triangle = new int[3];
	
	for (int i = 0; i < polyCount; i++)
	{
	    clone.addPolygon(getPolygonVertexIndices(i, triangle));
	    if (compressedNormals == null)
		clone.setPolygonNormal(i, getPolygonNormalIndices(i, triangle));
	}
	
	clone.allocateNormals(normalCount);
	
	normalCount = normalCount > getNormalCount() ? getNormalCount() : normalCount;

	
	if (compressedNormals != null)
	{
	    // The whole packed-normal array is copied, so normalCount does not cut it.
	    clone.compressedNormals = new BitArray(compressedNormals);
	    clone.normalCompressor = new PointCodec(normalCompressor.getCodeLength());
	}
	else
	{
	    PAN_CtlPoint normal = new PAN_CtlPoint();
	    
	    // Normals are copied with one-based indices 1 through normalCount.
	    for (int i = 0; i++ < normalCount;)
		clone.addNormal(getVertexPoint(i, normal));
	}
	
	if (!copyPrefixTo(clone, vertexCount)) 
	{
	    	clone.clear();
	    	return null;
	}
	if (getResolution() != null && !clone.setResolution(getResolution().copyFor(clone)))
	    {
	    	clone.clear();
	    	return null;
	    }
	// The clone is checked against this mesh and discarded when any copied data differs.
	if (!compareWith(clone, true, false, false))
	    {
	    	Messages.debugMsg("Created clone is wrong");
	    	clone.clear();
	    	return null;
	    }
	return clone;
    }
    
    
    public boolean equalsMesh(Object model)
    {
	if (model instanceof JVueMesh)
	    return compareWith((JVueMesh)model, true, true, true);
	return false;
    }
    
    
    private static final double ZERO2 = 0.0;
    private static final double EPSILON = 0.001;
    
    
    boolean compareWith(JVueMesh model, boolean deepCopy, boolean containResolution, boolean doAttribute){
	if (model == null)
	    return false;

	if (getTopology() == null && getConnectivity() == null && getCoords() == null)
	    return containResolution ? model.getTopology() == null && model.getConnectivity() == null &&
		model.getCoords() == null : model.getLoadedCount() == 0 && model.getEdgeCount() == 0 &&
		model.getNormalCount() == 0;

	if (containResolution && (getTotalVertexCount() != model.getTotalVertexCount() ||
	    getPointCount() != model.getPointCount() ||
	    getLoadedCount() != model.getLoadedCount() ||
	    getEdgeCount() != model.getEdgeCount() ||
	    getNormalCount() != model.getNormalCount() ||
	    getVertexCapacity() != model.getVertexCapacity() ||
	    getConnectivityCapacity() != model.getConnectivityCapacity() ||
	    getNormalCapacity() != model.getNormalCapacity()))
	    return false;
	
	PAN_CtlPoint point = new PAN_CtlPoint(),
	    point0 = new PAN_CtlPoint();
	int i = 0;
	// Points are compared over the original count of the model, not the current level.
	for (; i++ < model.getLoadedCount();)
	    if (!getPoint(i, point).equals(model.getPoint(i, point0)))
		return false;
	for (i = 0; i++ < model.getNormalCount();)
	    if (!getVertexPoint(i, point).equals(model.getVertexPoint(i, point0)))
		return false;
	int[] face = new int[3],
	    face0 = new int[3];
	for (i = 0; i < model.getEdgeCount(); i++)
	    {
	    if (getPolygonVertexIndices(i, face).length !=
		model.getPolygonVertexIndices(i, face0).length)
		return false;
	    for (int j = 0; j < face.length; j++)
		if (face[j] != face0[j])
		    return false;
	    if (getPolygonNormalIndices(i, face).length !=
		model.getPolygonNormalIndices(i, face0).length)
		return false;
	    for (int j = 0; j < face.length; j++)
		if (face[j] != face0[j])
		    return false;
	    }
	if (doAttribute){
	    Messages.debugMsg("Mesh attributes still are not compared");
	    }
	if (getTopology2() == null && model.getTopology2() != null ||
	    getTopology2() != null && !getTopology2().isCompatible(model.getTopology2(),
	    containResolution))
	    return false;
	if (getMeasurement() == null && model.getMeasurement() != null ||
	    getMeasurement() != null && !getMeasurement().matches(model.getMeasurement(),
	    containResolution))
	    return false;
	// Counts differ only when both the point count and the face count disagree.
	if (deepCopy && getCount() != model.getCount() &&
	    getVertexCount() != model.getVertexCount())
	    return false;
	if (getResolution() == null)
	    return model.getResolution() == null;
	return getResolution().matches(model.getResolution(), deepCopy,
	    containResolution);
    }
    
    
    private final void setPolyFlags(int[] flags) {
	polyFlags = flags;
    }
    
    
    final int[] getPolyFlags() {
	return polyFlags;
    }
    
    
    public StripProcessor getAttributeMap(Map ordered){
	SurfaceWalker map = new SurfaceWalker(this);
	map.reset(ordered);
	return map;
    }
    
    
    public int getLoopCount() {
	return minPolygonCount;
    }
    
    
    static int getPolyFlagOf(JVueMesh object, int id){
	return object.getClampedPolyFlag(id);
    }
}
