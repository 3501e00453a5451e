/*
 * A node in the view tree that binds one VueEntity to the data the strategy code reads and writes:
 * requested and applied levels, distance, load state, per-level size and reference tables, a dirty
 * flag, a last-touch time, and a screen polygon and range. The constructor keeps the entity's
 * geometry only when it is a MeshEntity, and the count getters prefer that mesh's topology counts,
 * otherwise falling back to the entity's current geometry. StrategyManager compares
 * getLastUpdateTime with a pass's start time to skip nodes already handled, and syncStats copies
 * live values into the NodeStats snapshot.
 */
package com.melsanor.jvue3d.strategy;

import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.geom3d.GeomEntity;
import com.melsanor.geom3d.MeshEntity;
import com.melsanor.geom3d.TopologyCounts;
import com.melsanor.jvue3d.VueEntity;

import java.util.ArrayList;

/**
 * ViewNodes describe elements of an optimization tree. They can be used to model
 * hierarchical relationships among components or the geometries of compound
 * assemblies.
 */
@SuppressWarnings({ "FieldCanBeLocal" })
public class ViewNode {
    // Load states; reset starts every node as STATE_LOADED, and StrategyManager weighs memory
    // excess against getSizeAt for these states when deciding a forced unload.
    static final int STATE_EMPTY = 0;
    static final int STATE_LOADED = 1;
    static final int STATE_PENDING = 2;

    private static final int MAX_LEVEL = StrategyOptions.MAX_LEVEL;
    private VueEntity entity = null;
    // Captured once in the constructor, while getShape asks the entity again on each call, so the
    // two can differ if the entity's geometry changes later.
    private MeshEntity geometry = null;
    private ViewNode parent = null;
    private final ArrayList children = new ArrayList();
    private int state;
    // Backs getRequestedLevel and setRequestedLevel.
    private int maxLevel;
    private int lastAppliedLevel;
    private double distance;
    private int currentLevel;
    private int strategyLevel;
    // Both arrays are read and written only at indexes 1 through MAX_LEVEL; the accessors ignore
    // or reject any other index.
    private int[] levelMaxSizes;
    private int[] levelRefCounts;
    private boolean dirty;
    private boolean inView;
    private NodeStats stats;
    // Set at construction, so a node created after a pass began already counts as touched and
    // StrategyManager.applyStrategy only syncs its applied level.
    private long lastUpdateTime = System.currentTimeMillis();
    // Guarded by synchronizing on itself in clearDirty, copyPolygon and setPolygon.
    private final PAN_CtlPolygon polygon = new PAN_CtlPolygon(8); // TODO: Create only when needed
    private PAN_CtlRange range = null;
    private boolean pinned = false;

    public ViewNode(ViewNode parentNode, VueEntity associated) {
        parent = parentNode;
        entity = associated;

        if ( entity != null ) {
            GeomEntity result = entity.getGeometry();
            geometry = (result instanceof MeshEntity) ? (MeshEntity) result : null;
        }
        reset();
    }

    void reset() {
        dirty = false;

        // Starts far away until setDistance supplies a real value.
        distance = 100000.0;
        state = STATE_LOADED;
        currentLevel = -1;
        strategyLevel = 1;
        // Fresh arrays on every reset; -1 marks a level with no stored size, and StrategyManager
        // falls back to computeDesiredPolygons for any value of 0 or less.
        levelMaxSizes = new int[MAX_LEVEL + 1];
        levelRefCounts = new int[MAX_LEVEL + 1];
        for ( int i = 0; i <= MAX_LEVEL; i++ ) {
            levelMaxSizes[i] = -1;
            levelRefCounts[i] = 0;
        }

        // Clear all node data
        lastAppliedLevel = 0;
        maxLevel = 0;
        // A new snapshot holds only defaults until syncStats fills it.
        stats = new NodeStats(this);
    }

    public ViewNode getParent() {
        return parent;
    }

    public int getChildCount() {
        return children.size();
    }

    public NodeIterator iterateChildren() {
        return new ListNodeIterator(children, null);
    }

    public boolean addChild(ViewNode child) {
        // contains uses equals, which ViewNode does not override, so the same node object is never
        // added twice; the check scans the whole list.
        if ( ! children.contains(child) ) {
            children.add(child);
            return true;
        }
        return false;
    }

    public void ensureChildCapacity(int len)
    {
        children.ensureCapacity(len);
    }

    public boolean removeChild(ViewNode child) {
        return children.remove(child);
    }

    public VueEntity getEntity() {
        return entity;
    }

    public boolean isLoaded() {
        return state == STATE_LOADED;
    }

    public boolean isEmpty() {
        return state == STATE_EMPTY;
    }

    void setState(int nodeState) {
        state = nodeState;
    }

    int getState() {
        return state;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void markDirty() {
        dirty = true;
    }

    public void clearDirty() {
        dirty = false;
        // Clearing the dirty flag also empties the screen polygon, under the polygon's lock.
        synchronized (polygon) {
            polygon.npoints = 0;
        }
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public double getDistance() {
        return distance;
    }

    public void setRequestedLevel(int level) {
        maxLevel = level;
    }

    public int getRequestedLevel() {
        return maxLevel;
    }

    public int getLastAppliedLevel() {
        return lastAppliedLevel;
    }

    public void setLastAppliedLevel(int level) {
        lastAppliedLevel = level;
    }

    // Uses the mesh loop count when topology counts exist; otherwise the shape's count, or 0 for a
    // missing or empty shape.
    public int getMaxPolygons() {
        TopologyCounts info = getMeshInfo();
        if ( info == null ) {
            GeomEntity geom = getShape();
            return (geom == null || geom.isEmpty()) ? 0 : geom.getCount();
        }
        return info.getLoopCount();
    }

    // Uses the mesh point count when topology counts exist, with the same fallback as
    // getMaxPolygons.
    public int getPolygons() {
        TopologyCounts info = getMeshInfo();
        if ( info != null ) {
            return info.getPointCount();
        }
        GeomEntity geom = getShape();
        return (geom == null || geom.isEmpty()) ? 0 : geom.getCount();
    }

    // Prefers the stored mesh's vertex count; the fallback returns the shape count without the
    // isEmpty check the other count getters make.
    public int getCount() {
        if ( geometry != null ){
            return geometry.getVertexCount();
        }
        GeomEntity geom = getShape();
        return (geom == null) ? 0 : geom.getCount();
    }

    // Uses the mesh edge count when topology counts exist.
    public int getTotalCount() {
        TopologyCounts info = getMeshInfo();
        if ( info != null ) {
            return info.getEdgeCount();
        }
        GeomEntity geom = getShape();
        return (geom == null) ? 0 : geom.getCount();
    }

    public int getCurrentLevel() {
        return currentLevel;
    }

    void setCurrentLevel(int level) {
        currentLevel = level;
    }

    public int getStrategyLevel() {
        return strategyLevel;
    }

    void setStrategyLevel(int level) {
        // Clamped to 1..MAX_LEVEL, so 0 becomes 1 and 9 becomes 5.
        strategyLevel = Math.min(Math.max(level,1), MAX_LEVEL);
    }

    public void incrementLevelRef(int level) {
        // Out-of-range levels are ignored, leaving the counts unchanged.
        if (level < 1 || level > MAX_LEVEL) return;
        levelRefCounts[level]++;
    }

    public void decrementLevelRef(int level) {
        if (level < 1 || level > MAX_LEVEL) return;
        levelRefCounts[level]--;
    }

    public int getLevelRefCount(int level) {
        if ( (level >= 1) && (level <= MAX_LEVEL) )
            return levelRefCounts[level];
        // -1 marks an out-of-range level, apart from a real count of 0.
        return -1;
    }

    public int getLevelMaxSize(int level) {
        // Also -1 for an out-of-range level, which StrategyManager treats like an unset entry.
        return ( (level >= 1) && (level <= MAX_LEVEL) ) ? levelMaxSizes[level] : -1;
    }

    void setLevelMaxSize(int level, int mesh) {
        if (level < 1 || level > MAX_LEVEL) return;
        levelMaxSizes[level] = mesh;
    }

    public GeomEntity getShape() {
        VueEntity model = entity;
        return ( model != null ) ? model.getGeometry() : null;
    }

    MeshEntity getMeshGeometry() {
        return geometry;
    }

    public TopologyCounts getMeshInfo() {
        return ( geometry != null ) ? geometry.getCounts() : null;
    }

    void setInView(boolean cull) {
        inView = cull;
    }

    boolean isInView() {
        return inView;
    }

    NodeStats getStats() {
        return stats;
    }

    // Copies the current values from the live getters into the snapshot, overwriting its earlier
    // contents.
    void syncStats() {
        stats.state = getState();
        stats.count = getCount();
        stats.polygonCount = getPolygons();
        stats.totalCount = getTotalCount();
        stats.appliedLevel = getLastAppliedLevel();
        stats.requestedLevel = getRequestedLevel();
    }

    long getLastUpdateTime() {
        return lastUpdateTime;
    }

    void touch() {
        lastUpdateTime = System.currentTimeMillis();
    }

    public boolean isPinned() {
        return pinned;
    }

    // Fills the caller's polygon when one is given, so callers can reuse an object; otherwise it
    // builds a new one from the node's polygon, all under its lock.
    PAN_CtlPolygon copyPolygon(PAN_CtlPolygon poly) {
        synchronized (polygon) {
            if ( poly == null ) {
                poly = new PAN_CtlPolygon(polygon);
            } else {
                poly.setPolygon(polygon);
            }
        }
        return poly;
    }

    void setPolygon(PAN_CtlPolygon poly) {
        synchronized (polygon) {
            // A null argument clears the polygon instead of copying one.
            if ( poly == null ) {
                polygon.npoints = 0;
            } else {
                polygon.setPolygon(poly);
            }
        }
    }

    void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    void setRange(PAN_CtlRange r) {
        // A null argument drops the range; the first non-null value builds a new PAN_CtlRange from
        // r, and later calls update that object through setRange.
        if ( r == null ) {
            range = null;
        } else if ( range == null ) {
            range = new PAN_CtlRange(r);
        } else {
            range.setRange(r);
        }
    }

    public PAN_CtlRange getRange(PAN_CtlRange r) {
        // Returns null when no range is set; otherwise fills r or a new PAN_CtlRange from the
        // stored range.
        if ( range == null ) {
            return null;
        }
        if ( r == null ) {
            r = new PAN_CtlRange(range);
        } else {
            r.setRange(range);
        }
        return r;
    }
}
