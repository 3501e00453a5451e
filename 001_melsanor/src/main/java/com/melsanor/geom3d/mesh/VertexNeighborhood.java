package com.melsanor.geom3d.mesh;

import com.melsanor.util.Messages;

import java.io.Serializable;

/**
 * Facility for building polygon mesh representations<br>
 * based on vertex split and merge operations.<br>
 * <br>
 */
class VertexNeighborhood
    implements Serializable
{
    /** Index for non-existing neighbors */
    static final int NONE = -1;

    //------------------------------------------------------------------------
    // Member variables
    //------------------------------------------------------------------------

    /** The mesh this neighborhood corresponds to */
    private transient JVueMesh mesh = null;

    /** The number of vertices in the active neighborhood */
    private int vertexCount = 0;
    /** The number of polygons in the active neighborhood */
    private int polygonCount = 0;
    /** The initial number of vertices */
    private int vertexOffset = 0;
    /** The initial number of polygons */
    private int polygonOffset = 0;

    /** Array that stores the neighbor vertex of each vertex */
    private int[] neighbors = null;

    /** Table storing split information */
    private ResHistory neighborTable = new ResHistory(this);

    /** Current resolution index into mesh array */
    private int resolutionIndex = -1;
    /** Current resolution level relative to base resolution */
    private int resolutionLevel = -1;
    /** Table index of current split */
    private int splitCount = -1;
    /** Count of changes during the current step */
    private int pendingChanges = 0;
    /** Kill count read from the stream header */
    private int killCount = 0;
    /** Change limit read from the stream header */
    private int changeLimit = 0;
    /** Array used during vertex split */
    private final int[] scratchNeighbors = {0,0,0};

    /**
     * Create a neighborhood
     * @param     owner - the owner mesh
     */
    VertexNeighborhood(JVueMesh owner)
    {
        // The mesh field is transient, so a deserialized neighborhood has no mesh until one is
        // attached.
        setMesh(owner);
    }
    /** 
     * Returns the neighbors array
     */
    final int[] getNeighbors()
    {
        return neighbors;
    }
    /**
     * Performs clearance on this neighborhood so that it can be GC-ed.<br>
     */
    void dispose()
    {
        // reset split counter and resolution level
        clearCounters();
        mesh = null;
        neighbors = null;
    }
    /**
     * Returns the mesh this neighborhood belongs to.<br>
     * @return        the mesh
     */
    final JVueMesh getMesh()
    {
        return mesh;
    }
    /**
     * Sets the owner mesh.<br>
     * @param        owner - the mesh to set
     */
    private void setMesh(JVueMesh owner)
    {
        mesh = owner;
    }
    /**
     * Attaches this neighborhood to a new mesh.<br>
     * <br>
     * @param        mesh - the new mesh
     */
    boolean attachMesh(JVueMesh mesh)
    {
        if(mesh == null) {
            return false;
        }
        // The old mesh must exist; its link back to this neighborhood is cleared before the new
        // mesh is taken.
        getMesh().setResolution((VertexNeighborhood) null);
        setMesh(mesh);
        return mesh.setResolution(this);
    }
    /**
     * Try to save neighborhood memory by refining the neighborhood (if no more
     * capacity is needed for this resolution level).
     *
     * @param        maxNeighborCount - the number of neighbors to save
     */
    void trimNeighbors(int maxNeighborCount)
    {
        int eliminated = 0, screen = 0;
        int usedVertexCount = getNeighborCount();
        // Trimming happens only when some vertices are in use and the array holds more slots than
        // that.
        if((usedVertexCount > 0)               && 
           (neighbors != null)                 && 
           (usedVertexCount < neighbors.length)) {
            
            // 1) Free unused part of the neighbor list
            Messages.debugMsg("Releasing neighbors memory");
            int[] reducedNeighbors = new int[usedVertexCount];
            System.arraycopy(neighbors, 0, reducedNeighbors, 0, usedVertexCount);
            neighbors = reducedNeighbors;
            
            // 2) Free neighbor information from resolution hierarchy
            resolutionLevel = usedVertexCount-getMeshVertexCount();
            resolutionIndex -= maxNeighborCount-usedVertexCount;
            // Only non-NONE neighbors own a table entry, so entries beyond that number are popped.
            // For example, a table of 4 with 3 such vertices drops 1.
            for(int si = getVertexOffset(); si < usedVertexCount; ++si) {
                if(getNeighbor(si) != NONE) {
                    ++screen;
                }
            }
            if((eliminated = neighborTable.getSize()-screen) > 0) {
                neighborTable.popN(eliminated);
            }
            
            // 3) Release superfluous memory from the resolution table
            neighborTable.trim();
        }
    }
    /**
     * Makes sure the neighbor array can hold the given number of vertices.<br>
     *
     * @param        capacity - the required capacity
     */
    void reserveNeighbors(int capacity)
    {
        // The capacity must lie in [0, total vertex count], otherwise an
        // ArrayIndexOutOfBoundsException is thrown. The array only grows, and existing entries
        // keep their positions.
        if((capacity >= 0) && (capacity <= getMesh().getTotalVertexCount())) {
            if((neighbors == null) || (neighbors.length < capacity)) {
                int[] enlargedNeighbors = new int[capacity];
                if((neighbors != null) && (neighbors.length > 0)) {
                    System.arraycopy(neighbors, 0, enlargedNeighbors, 0,
                                     neighbors.length);
                }
                Messages.debugMsg("Changed Neighbor capacity");
                neighbors = enlargedNeighbors;
            }
            return;
        }
        Messages.error("Cannot reserve more than MaxNumVertices");
        throw new ArrayIndexOutOfBoundsException(capacity);
    }
    /**
     * Allocates and copies the internal state information of this neighborhood.<br>
     * The method is used to allocate and manage multiple instances of an
     * original mesh. A new neighborhood is then initialized to this target
     * and the state of the two neighborhoods is set equal.
     *
     * @param        newMesh - the new updateMesh to create the neighborhood for 
     */
    VertexNeighborhood copyFor(JVueMesh newMesh)
        throws java.lang.OutOfMemoryError
    {
        VertexNeighborhood copy = new VertexNeighborhood(newMesh);
        // The copy's counts come from this neighborhood's mesh, not from its own fields.
        copy.setVertexCount(getMeshVertexCount());
        copy.setPolygonCount(getMeshPolygonCount());
        copy.setVertexOffset(getVertexOffset());
        copy.setPolygonOffset(getPolygonOffset());
        if((getNeighborCount() > 0) && (neighbors != null)) {
            // The copy sizes its array to the new mesh's capacity. A length mismatch during
            // copying returns null instead of a partial copy.
            copy.neighbors = new int[newMesh.getVertexCapacity()];
            int vi = 0;
            try {
                for(vi = 0; vi < getMeshVertexCount(); ++vi) {
                    copy.setNeighbor(vi, getNeighbor(vi));
                }
            } catch(java.lang.ArrayIndexOutOfBoundsException aie) {
                Messages.error
                    ("Can't set neighbor array: inconsistence in array length", 
                     aie);
                return null;
            }
        }
        if(getNeighborTable() != null) {
            // The split table is cloned, and the split counter is copied along with it.
            copy.neighborTable = (ResHistory) neighborTable.clone();
            copy.splitCount = splitCount;
        }
        copy.resolutionIndex = resolutionIndex;
        copy.resolutionLevel = resolutionLevel;
        return copy;
    }
    /**
     * Compares the internal state of this neighborhood.<br>
     * This method is used to test the integrity of the current neighborhood
     * relative to another one. This is particularly necessary when
     * synchronization between multiple instances of the same mesh is to be
     * ensured.
     *
     * @param        neighborhood - the neighborhood to compare this one with
     * @param        checkResolutionLevel - to check the resolution level of this neighborhood
     * @param        checkParam - to check the parameter of this neighborhood
     */
    boolean matches(VertexNeighborhood neighborhood, boolean checkResolutionLevel,
                    boolean checkParam)
    {
        // Step 1) sanity checks
        if(neighborhood == null) {
            return false;
        }
        
        // Step 2) compare static neighborhood and top opposite
        if((getVertexOffset() != neighborhood.getVertexOffset()) ||
           (getPolygonOffset() != neighborhood.getPolygonOffset())) {
            return false;
        }
        if(checkParam) {
            if((getNeighborCount() != neighborhood.getNeighborCount())   ||
               (getPolygonCount() != neighborhood.getPolygonCount())     ||
               (getResolutionIndex() != neighborhood.getResolutionIndex()) ||
               (getNeighborTable().getSize() != neighborhood.getNeighborTable().getSize())) {
                return false;
            }
        }
        try {
            // Indices past either neighbor count count as a mismatch rather than an error.
            for(int vi = getVertexOffset(); vi < neighborhood.getNeighborCount(); ++vi) {
                if(getNeighbor(vi) != neighborhood.getNeighbor(vi)) {
                    return false;
                }
            }
        } catch(java.lang.ArrayIndexOutOfBoundsException aie) {
            return false;
        }
        
        // Step 3) iterate through split information
        if(getNeighborTable().getSize() > 0) {
            SplitRecord ssplit = new SplitRecord(this);
            SplitRecord osplit = new SplitRecord(this);
            
            for(int si = 0; si < getNeighborTable().getSize(); ++si) {
                // iterate through splits
                ssplit = getNeighborTable().fillElement(si, ssplit);
                osplit = neighborhood.getNeighborTable().fillElement(si, osplit);
                if(ssplit.equals(osplit)) {
                    continue;
                }
                // not matched
                return false;
            }
        }
        // && binds tighter than ||, so without checkResolutionLevel the result is true at this
        // point.
        return !checkResolutionLevel ||
            (splitCount == neighborhood.splitCount) &&
            (getResolutionLevel() == neighborhood.getResolutionLevel());
    }

    /**
     * Performs minimal initialization on this neighborhood.<br>
     */
    void initialize()
    {
        // The mesh counts and neighbor array are reset under the mesh lock; the counters are
        // cleared after it.
        synchronized(getMesh()) {
            getMesh().setVertexCount(0);
            getMesh().setPolygonCountField(0);
            // set neighbor array to default size
            neighbors = new int[getMesh().getVertexCapacity()];
        }
        clearCounters();
    }

    /**
     * Clears the internal numeric parameters of this neighborhood.<br>
     */
    private void clearCounters()
    {
        // reset neighborhood parameters
        setVertexCount(0);
        setPolygonCount(0);
        setVertexOffset(0);
        setPolygonOffset(0);

        // reset split table
        getNeighborTable().clear();

        // reset split counter and resolution level
        splitCount = 0;
        resolutionLevel = 0;
        resolutionIndex = 0;
    }
    /**
     * Compares a neighborhood with an object.<br>
     * A neighborhood equals an object if it is a neighborhood that has the
     * same mesh.<br>
     * @param object
     */
    public boolean equals(Object object)
    {
        return (object instanceof VertexNeighborhood) ?
            getMesh().equals(((VertexNeighborhood) object).getMesh()) : false;
    }
    /**
     * Returns the current static neighborhood size.<br>
     * This method returns the number of currently active neighborhoods.
     *
     * @return       number of vertices
     */
    final int getNeighborCount()
    {
        return vertexCount;
    }
    /**
     * set the vertex count of global neighborhood.<br>
     *
     * @param     count - the number of vertices
     */
    void setVertexCount(int count)
    {
        vertexCount = count;
    }
    /**
     * Returns the current polygon neighborhood size.<br>
     * This method returns the number of polygons in the underlying polygon
     * mesh accessed by this neighborhood.
     *
     * @return       number of polygons
     */
    final int getPolygonCount()
    {
        return polygonCount;
    }
    /**
     * sets the current polygon neighborhood size.<br>
     * This method sets the number of polygons in the underlying polygon
     * mesh accessed by this neighborhood.
     *
     * @param        count - the number of polygons
     */
    void setPolygonCount(int count)
    {
        polygonCount = count;
    }
    /**
     * Returns the number of static vertices.<br>
     * The method returns the offset index array positions at which new vertex
     * splits can be stored.
     *
     * @return       the current vertex offset index
     */
    final int getVertexOffset()
    {
        return vertexOffset;
    }
    /**
     * Sets the number of static vertices.<br>
     * <br>
     * @param        offset - the vertex offset index
     */
    void setVertexOffset(int offset)
    {
        vertexOffset = offset;
    }
    /**
     * Returns the number of static polygons.
     *
     * @return       the current polygon offset index
     */
    final int getPolygonOffset()
    {
        return polygonOffset;
    }
    /**
     * Sets the number of static polygons.
     *
     * @param        offset - the polygon offset index
     */
    void setPolygonOffset(int offset)
    {
        polygonOffset = offset;
    }
    /**
     * Returns the neighbor at the given index.
     *
     * @param        index - index in the neighbor array
     * @return       the neighbor, or NONE if there is none
     */
    int getNeighbor(int index)
    {
        // The bound is the active vertex count, not the array length.
        if(index < getNeighborCount()) {
            return neighbors[index];
        }
        throw new ArrayIndexOutOfBoundsException(index);
    }
    /**
     * Sets the neighbor at the given index to the given value.
     *
     * @param        index - index in the neighbor array
     * @param        value - neighbor to set
     */
    private void setNeighbor(int index, int value)
    {
        if(index < getNeighborCount()) {
            // try to make space if necessary
            reserveNeighbors(getMesh().getVertexCapacity());
            try {
                neighbors[index] = value;
            } catch(java.lang.ArrayIndexOutOfBoundsException aie) {
                Messages.error
                    ("Can't set neighbor array: inconsistence in array length", 
                     aie);
                throw aie;
            }
        } else {
            throw new ArrayIndexOutOfBoundsException(index);
        }
    }
    /**
     * Returns the number of vertices in the current mesh.<br>
     * @return       the number of vertices in the current mesh
     */
    private int getMeshVertexCount()
    {
        return getMesh().getCount();
    }
    /**
     * Sets the number of vertices in the current mesh.<br>
     * @param count - the number of vertices in the current mesh
     */
    private void setMeshVertexCount(int count)
    {
        getMesh().setVertexCount(count);
    }
    /**
     * Returns the number of polygons in the current mesh.<br>
     * @return       the number of polygons in the current mesh
     */
    private int getMeshPolygonCount()
    {
        // The polygon count is taken from the mesh's getVertexCount(), while the setter below
        // writes setPolygonCountField().
        return getMesh().getVertexCount();
    }
    /**
     * Sets the number of polygons in the current mesh.<br>
     * @param count - the number of polygons in the current mesh
     */
    private void setMeshPolygonCount(int count)
    {
        getMesh().setPolygonCountField(count);
    }
    /** 
     * Returns the neighbor table.<br>
     * @return        current neighbor table object
     */
    final ResHistory getNeighborTable()
    {
        return neighborTable;
    }
    /** 
     * Sets the number of changes during the current split.<br>
     * @param        count
     */
    final void setPendingChanges(int count)
    {
        pendingChanges = count;
    }
    /** 
     * Returns the number of changes during the current split.<br>
     * @return        count of current changes
     */
    final int getPendingChanges()
    {
        return pendingChanges;
    }
    /** 
     * Sets the kill count.<br>
     * @param        count - the kill count
     */
    final void setKillCount(int count)
    {
        killCount = count;
    }
    /** 
     * Returns the kill count.<br>
     * @return        the kill count
     */
    final int getKillCount()
    {
        return killCount;
    }
    /**
     * Sets change limit for current split level.<br>
     * @param        maxLimit - the maximum limit
     */
    final void setChangeLimit(int maxLimit)
    {
        changeLimit = maxLimit;
    }
    /**
     * Returns change limit for current split level.<br>
     * @return        change limit previously set
     */
    final int getChangeLimit()
    {
        return changeLimit;
    }
    /**
     * Returns the current index of the resolution.<br>
     * @return        current resolution index
     */
    final int getResolutionIndex()
    {
        return resolutionIndex;
    }
    /**
     * Sets the current index of the resolution.<br>
     * @param        index - resolution index to set
     */
    final void setResolutionIndex(int index)
    {
        resolutionIndex = index;
    }
    /**
     * Returns the current resolution level of the mesh.<br>
     * @return        the current resolution level.
     */
    final int getResolutionLevel()
    {
        return resolutionLevel;
    }
    /**
     * Sets the current resolution level of the mesh.<br>
     *
     * @param        level - the resolution level
     */
    final void setResolutionLevel(int level)
    {
        resolutionLevel = level;
    }
    /**
     * Seeks a certain progressive mesh resolution.<br>
     *
     * @param        level - the resolution level to achieve.
     * @return        true if the succeed
     */
    boolean seekResolution(int level)
    {
        // make sure to continue refinement
        if(level >= getResolutionLevel()) {            
            // iterate through remaining level level
            while(level > getResolutionLevel()) {
                if(!coarsen()) {
                    return false;
                }
            }
        } else {
            while(level < getResolutionLevel()) {
                if(!refine()) {
                    return false;
                }
            }
        }
        return true;
    }
    /**
     * Adds a new vertex split to the table.<br>
     * This method sets the neighbor of the next split and, if there is one,
     * inserts a corresponding new table entry.
     *
     * @param        neighbor - the neighbor vertex, or NONE
     * @param        changesLevel - number of changed polygons
     * @param        changes - changed polygon indices
     * @param        killLevel - number of new polygons
     * @param        kills - signed values of the new polygons
     */
    boolean addSplit
        (int neighbor, int changesLevel, int[] changes, int killLevel, int[] kills)
    {

        // The slot is the vertex offset plus the resolution index. A table entry is added only for
        // a real neighbor, so table positions and vertex slots can differ. The split fails when
        // the slot is past the active vertex count.
        int idx = getVertexOffset()+getResolutionIndex();
        if(idx < getNeighborCount()) {
            // insert new split
            setNeighbor(idx, neighbor);
            if(neighbor != NONE) {
                // make neighborhood table capacity updated
                getNeighborTable().reserve
                    (getMesh().getVertexCapacity()-getVertexOffset());
                // create new split record
                SplitRecord sr = new SplitRecord(this);
                sr.setFirst(changesLevel, changes);
                sr.setSecond(killLevel, kills);
                getNeighborTable().addElement(sr);
            }
            ++resolutionIndex;
            ++resolutionLevel;
            return true;
        }
        return false;
    }
    /**
     * Removes a vertex split from the neighborhood table.<br>
     * @return        true if succeed
     */
    boolean removeSplit()
    {
        // coarsen first if the base mesh will be touched
        if((getResolutionLevel() == 0) && !coarsen()) {
            return false;
        }
        if(getNeighbor(getVertexOffset()+getResolutionIndex()-1) != NONE) {
            // remove recently added split from neighborhood table
            getNeighborTable().pop();
        }
        --resolutionIndex;
        --resolutionLevel;
        return true;
    }
    
    /**
     * Refines the mesh by one level.<br>
     * Reconnects the next vertex and re-adds the polygons recorded for its
     * split, then updates the vertices of the changed polygons.
     * @return        true if succeed
     */
    boolean refine()
    {
        // Step 1) double check side conditions
        if(getResolutionLevel() == 0) {
            return false;
        }
        // store initial number of vertices
        int ivcount = getMeshVertexCount();
        // Step 2) activate next resolution vertex and triangles
        if(getNeighbor(ivcount) != NONE) {
            try {
                // set the vertex split to be undone
                int vi = getNeighbor(ivcount), rix = splitCount++;
                // reattach the new polygons
                int nbCount = getNeighborTable().getElementCount(rix);
                for(int fi = 0; fi < nbCount; ++fi) {
                    int neighbor = getNeighborTable().getKillValue(rix, fi);
                    // check for orientation swap
                    int zsig = (neighbor > 0) ? 1 : 0;
                    if(zsig == 0) {
                        neighbor = -neighbor;
                    }
                    // A polygon is appended only when the polygon count equals the mesh's edge
                    // count; otherwise only the count advances.
                    if(getMeshPolygonCount() == getMesh().getEdgeCount()) {
                        scratchNeighbors[0] = ivcount;
                        scratchNeighbors[zsig != 0 ? 1 : 2] = neighbor-1;
                        scratchNeighbors[zsig != 0 ? 2 : 1] = vi;
                        getMesh().addPolygon(scratchNeighbors);
                    }
                    setMeshPolygonCount(getMeshPolygonCount()+1);
                }
                // reset the affected polygon vertices
                nbCount = getNeighborTable().getDataLength(rix);
                for(int fi = 0; fi < nbCount; ++fi) {
                    // Each changed polygon takes the new vertex in place of the split neighbor.
                    replaceNeighbor(getNeighborTable().getChangeValue(rix, fi), vi, ivcount);
                }
            } catch(java.lang.ArrayIndexOutOfBoundsException ex) {
                Messages.error("mesh upres failed catched ="+ex);
                return false;
            }
        }
        --resolutionLevel;
        setMeshVertexCount(++ivcount);
        getMesh().releaseComponents();
        return true;
    }
    /**
     * Downgrades the mesh by one level.<br>
     * This method will degrade the mesh by going prior one polygon split.
     * @return        true if succeed
     */
    boolean coarsen()
    {
        // Coarsening stops when the level equals the index, that is, when every recorded split has
        // been undone.
        if(getResolutionLevel() == getResolutionIndex()) {
            return false;
        }
        // remove the identified vertex and its triangles
        int ivcount = getMeshVertexCount();
        setMeshVertexCount(--ivcount);
        // replace polygon indices to eleminate recent vertex merge
        if(getNeighbor(ivcount) != NONE) {
            int vi = getNeighbor(ivcount), rix = --splitCount;
            ResHistory nbrTable = getNeighborTable();
            try {
                // This reverses refine(): the new vertex is replaced by its neighbor again, and
                // the split's polygons are dropped from the count but not from storage.
                int nbCount = nbrTable.getDataLength(rix);
                for(int ri = 0; ri < nbCount; ++ri) {
                    replaceNeighbor
                        (nbrTable.getChangeValue(rix, ri), ivcount, vi);
                }
                // remove polygons from the polygon list
                nbCount = nbrTable.getElementCount(rix);
                setMeshPolygonCount(getMeshPolygonCount()-nbCount);
            } catch(java.lang.ArrayIndexOutOfBoundsException ex) {
                Messages.error("mesh downRes failed catched ="+ex);
                return false;
            }
        }
        ++resolutionLevel;
        getMesh().releaseComponents();
        return true;
    }
    /**
     * Replaces index of neighbor polygon by new value.<br>
     * @param  polygon - index of polygon to modify
     * @param  oldValue - old neighbor value
     * @param  newValue - new neighbor value
     * @return true if replaced
     */
    private boolean replaceNeighbor(int polygon, int oldValue, int newValue)
    {
        int p = 0;
        // Connectivity is a flat array with three ints per polygon; for example, polygon 4 uses
        // entries 12 to 14. Only the first matching slot is replaced.
        int[] indices = getMesh().getConnectivity()[p];
        if(indices[3*polygon] == oldValue) {
            p = 0; 
        } else if(indices[3*polygon+1] == oldValue) {
            p = 1; 
        } else if(indices[3*polygon+2] == oldValue) {
            p = 2; 
        } else {
            return false;
        }
        indices[3*polygon + p] = newValue;
        return true;
    }
    /**
     * Obtains synchronization monitor.
     * @return        object used to synchronize this streamer.
     */
    Object sync()
    {
        // The mesh lock is held only while returning; the caller receives this object, not the
        // mesh.
        synchronized(getMesh()) {
            return this;
        }
    }
    /** 
     * Copies state according to the given object
     * @param        model - the object to copy
     */
    void copyStateFrom(Object model)
    {
        synchronized(getMesh()) {
            // A null or foreign model is ignored. The table and neighbor array are shared by
            // reference, so later changes through either neighborhood are seen by both.
            if((model != null) && (model instanceof VertexNeighborhood)) {
                VertexNeighborhood nbh = (VertexNeighborhood) model;
                splitCount = nbh.splitCount;
                resolutionIndex = nbh.resolutionIndex;
                resolutionLevel = nbh.resolutionLevel;
                neighborTable = nbh.neighborTable;
                vertexCount = nbh.vertexCount;
                polygonCount = nbh.polygonCount;
                vertexOffset = nbh.vertexOffset;
                polygonOffset = nbh.polygonOffset;
                neighbors = nbh.neighbors;
            }
        }
    }
}
