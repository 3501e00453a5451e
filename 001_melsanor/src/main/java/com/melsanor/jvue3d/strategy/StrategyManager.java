package com.melsanor.jvue3d.strategy;

import com.melsanor.geom3d.GeomEntity;
import com.melsanor.geom3d.MeshEntity;
import com.melsanor.geom3d.TopologyCounts;
import com.melsanor.job.JobGroup;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueModel;
import com.melsanor.jvue3d.common.AbstractVueModel;
import com.melsanor.util.Messages;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The StrategyManager coordinates how jVue3d gets data and displays it
 * <p/>
 * Please Note: This class isn't designed to be used by clients.
 */
public class StrategyManager {
    private StrategyJob job = null;
    private JobGroup jobGroup = null;
    private boolean paused = false;
    private final Vector filters = new Vector();
    private StrategyContext context = new StrategyContext();
    private NodeCondition nodeFilter = null;
    private final Vector listeners = new Vector();
    private long lastDurationMillis = 0;

    /**
     * Constructs a strategy manager for the view model.
     *
     * @param model view model to update
     */
    public StrategyManager(VueModel model) {
        context.setModel(model);
    }

    public void addFilter(Strategy filter, double targetRate) {
        // The target rate is not used
        filters.addElement(filter);
    }

    public void clearFilters() {
        filters.removeAllElements();
    }

    public ViewTree getRenderState() {
        return getContext().getNodes();
    }

    public void setNodeFilter(NodeCondition condition) {
        nodeFilter = condition;
    }

    Enumeration getFilters() {
        return filters.elements();
    }

    StrategyContext getContext() {
        return context;
    }

    JobGroup getJobGroup() {
        return jobGroup;
    }

    /**
     * Get the time for the last strategy iteration in milliseconds.
     *
     * @return time in milliseconds
     */
    public long getLastDurationMillis() {
        return lastDurationMillis;
    }

    void runUpdate() {
        // Nothing is updated while the camera has no clip volume; listeners are not notified and
        // the last duration is left unchanged.
        if (getViewer().getCamera().getClipVolume(null) == null) {
            return;
        }

        long start = System.currentTimeMillis();

        if (!filters.isEmpty()) {
            // Rendering is turned off before the filters run, and it is turned on again only when
            // some node's applied level changes.
            getRenderState().setEnabled(false);

            // Profile options are reloaded each pass so the filters and the strategy see the
            // current frame rate and mesh resolution.
            getOptions().loadFromProfile();

            for (int i = 0; i < filters.size(); i++) {
                Strategy filter = (Strategy) filters.elementAt(i);
                // A filter that fails is logged and still measured, so one bad filter never stops
                // the ones after it.
                if (filter.tryApply()) {
                    try {
                        filter.apply(getContext());
                    } catch (Exception e) {
                        Messages.error("Failed to apply filter.", e);
                    }

                    filter.measure();
                }
            }

            // The node pass runs only when filters exist; with no filters, the pass just notifies
            // listeners.
            applyStrategy(nodeFilter);
        }

        // Listeners are notified on every pass that has a clip volume, even when there are no
        // filters.
        notifyListeners();

        lastDurationMillis = System.currentTimeMillis() - start;
    }

    private void applyStrategy(NodeCondition condition) {
        long start = System.currentTimeMillis();
        ViewNode root = getRenderState().getRootNode();
        PruningIterator iter = getRenderState().iterator(null, root, true);

        while (iter.hasNext()) {
            ViewNode node = iter.next();
            int level = node.getRequestedLevel();

            // A node touched since this pass began was already handled, for example as a sibling
            // in pickBestNode. Only its applied level is synced here, so shared geometry is not
            // scheduled twice.
            if (node.getLastUpdateTime() >= start) {
                if (node.getLastAppliedLevel() != level) {
                    getRenderState().setEnabled(true);
                    node.setLastAppliedLevel(level);
                }
            } else {
                node.touch();
                node.markDirty();

                if (node.getShape() == null) {
                    if (node.getLastAppliedLevel() != level) {
                        getRenderState().setEnabled(true);
                        node.setLastAppliedLevel(level);
                    }
                    // A node with no shape gets current level 0. The size for level 0 is ignored,
                    // because setLevelMaxSize only accepts levels 1 to MAX_LEVEL.
                    node.setCurrentLevel(0);
                    node.setLevelMaxSize(0, 0);
                } else {
                    ViewNode shared = pickBestNode(node);
                    try {
                        applyStrategyToNode(shared, condition);
                        getRenderState().addCounts(shared);
                    } catch (Exception e) {
                        Messages.error("Failed to apply strategy.", e);
                    }
                }
            }
        }
    }

    /**
     * Chooses the entity resulting in the best geometry display.
     *
     * @param node chosen based on it's requested level of detail
     * @return best node
     */
    private ViewNode pickBestNode(ViewNode node) {
        GeomEntity entity = node.getShape();
        if (entity == null) {
            return node;
        }

        // When several entities share this geometry, the one with the highest requested level is
        // picked, so the shared mesh is loaded for the most demanding viewer. Each sibling is
        // touched so the outer walk skips it later in this pass.
        VueEntity[] entities = getViewer().getEntitiesForGeometry(entity.getFlags());
        int n = entities == null ? 0 : entities.length;
        if (n > 1) {
            for (int i = 0; i < n; ++i) {
                ViewNode vueNode = getRenderState().findNode(entities[i]);
                computeTargetLevel(vueNode);
                vueNode.touch();
                vueNode.markDirty();
                if (vueNode.getRequestedLevel() > node.getRequestedLevel()) {
                    node = vueNode;
                }
            }
        }
        return node;
    }

    /**
     * Determines the highest requested level for common geometry.
     *
     * @param entity      shared entity
     * @param ignoreThis  node to ignore
     * @return highest requested level of detail
     */
    private int maxLevelOfOthers(GeomEntity entity, ViewNode ignoreThis) {
        VueEntity[] entities = getViewer().getEntitiesForGeometry(entity.getFlags());
        int n = entities == null ? 0 : entities.length;
        VueEntity ignoreEntity = null;
        int result = 0;
        // With a node to ignore, a single entity counts only as itself and the result is 0. With
        // no node to ignore, any entity counts.
        if (n > 1 || ignoreThis == null && n > 0) {
            for (int i = 0; i < n; ++i) {
                ViewNode vueNode = getRenderState().findNode(entities[i]);
                if (vueNode != ignoreThis) {
                    result = Math.max(result, vueNode.getRequestedLevel());
                }
            }
        }
        return result;
    }

    private void applyStrategyToNode(ViewNode node, NodeCondition condition) {
        GeomEntity entity = node.getShape();
        double distance = node.getDistance();

        int currentLevel = node.getRequestedLevel();
        int appliedLevel = node.getCount();

        // Check if we're dealing with mesh entities
        if (getOptions().isPolicyManagerEnabled() && (entity instanceof MeshEntity)) {
            MeshEntity mesh = (MeshEntity) entity;

            // If the target level is not above the applied level and every other
            // entity sharing this geometry is at or below it, discard the higher refs.
            int targetLevel = computeTargetLevel(node);
            if (targetLevel <= appliedLevel && targetLevel >= maxLevelOfOthers(mesh, node)) {
                getViewer().clearGeometryFlags(entity, (byte) 9);
            }

            // While the mouse is acting, a node that already has geometry is left as it is, so no
            // reload is started during an interaction.
            if (targetLevel != appliedLevel && !(appliedLevel > 0 && isMouseActionActive())) {
                if (targetLevel < appliedLevel) {
                    boolean force = false;
                    int excess = 0;
                    if (getOptions().isMeshCacheEnabled()) {
                        // TODO: Adjust count based on visibility and polygon visibility
                        int memoryLimit = getContext().computeLimit();
                        // The excess is how far the total offset goes past the memory limit, never
                        // less than 0.
                        excess = Math.max(getRenderState().getTotalOffset() - memoryLimit, 0);
                    }

                    // TODO: Check if entity is in clipping volume

                    // Memory above the limit may force the unload, depending on the node state
                    if (excess > 0) {
                        switch (node.getState()) {
                            case ViewNode.STATE_EMPTY:
                                force = true;
                                break;
                            case ViewNode.STATE_LOADED:
                                // A loaded node is forced out only when the excess is more than
                                // the pending nodes could free. A pending node is forced out only
                                // when the excess is more than the empty nodes' total.
                                force = excess > getRenderState().getSizeAt(ViewNode.STATE_PENDING);
                                break;
                            case ViewNode.STATE_PENDING:
                                force = excess > getRenderState().getSizeAt(ViewNode.STATE_EMPTY);
                                break;
                            default:
                                break;
                        }
                    }
                    // Force overrides the node condition, so the memory pressure is relieved even
                    // for nodes the filter rejects.
                    if (condition == null || condition.accept(node) || force) {
                        node.setInView(false);
                        getViewer().scheduleGeometryUpdate(entity, targetLevel, distance, force);
                    }

                } else if (node.getState() == ViewNode.STATE_LOADED) {
                    // Always process reloads
                    node.setInView(false);
                    getViewer().scheduleGeometryUpdate(entity, targetLevel, distance, true);
                }
            }

        } else {
            // The condition is not applied to other cases
            if (node.isLoaded() && appliedLevel < currentLevel && node.getRequestedLevel() > 7) {
                if (node.getLastAppliedLevel() != currentLevel) {
                    getRenderState().setEnabled(true);
                    node.setLastAppliedLevel(currentLevel);
                }
                node.setInView(false);
                getViewer().scheduleGeometryUpdate(entity, currentLevel, distance, true);
            }
        }
    }

    private int computeTargetLevel(ViewNode node) {
        int MIN_POLYGONS = 7;
        int currentLevel = node.getRequestedLevel();
        int appliedLevel = node.getCount();
        MeshEntity mesh = node.getMeshGeometry();

        if (mesh == null) {
            // When there is no mesh or no counts, the applied count is kept unless the requested
            // level is above both 7 and the applied count.
            return (currentLevel <= Math.max(MIN_POLYGONS, appliedLevel)) ? appliedLevel : currentLevel;
        }

        TopologyCounts counts = mesh.getCounts();
        if (counts == null) {
            return (currentLevel <= Math.max(MIN_POLYGONS, appliedLevel)) ? appliedLevel : currentLevel;
        }

        int vertexCount = counts.getPointCount();
        int triangleCount = counts.getLoopCount();
        int meshLevel = computeMeshLevel(node);

        int resolution = computeResolution(currentLevel, vertexCount, triangleCount, meshLevel);

        // If we have a bucket for this resolution, override current level with lookup
        int meshLimit = node.getLevelMaxSize(resolution);
        if (meshLimit <= 0) {
            meshLimit = computeDesiredPolygons(resolution, vertexCount, triangleCount, meshLevel);
        }
        if (node.getLastAppliedLevel() != meshLimit) {
            getRenderState().setEnabled(true);
        }

        // Update node
        if (node.getLastAppliedLevel() != meshLimit) {
            getRenderState().setEnabled(true);
            node.setLastAppliedLevel(meshLimit);
        }

        node.setCurrentLevel(computeResolution(meshLimit, vertexCount, triangleCount, meshLevel));
        node.setStrategyLevel(meshLevel);

        // The counts are added to the render state only when the limit differs from the requested
        // level.
        if (meshLimit != node.getRequestedLevel()) {
            getRenderState().addCounts(node);
        }

        return meshLimit;
    }

    private void notifyListeners() {
        for (int i = 0; i < listeners.size(); i++) {
            StrategyListener listener = (StrategyListener) listeners.elementAt(i);
            listener.onStrategyApplied();
        }
    }

    public void initialize(JobGroup jobGroup) {
        // Initialization can happen only once and needs a non-null job group.
        if (this.jobGroup != null) {
            throw new IllegalStateException("Strategy manager already initialized");
        }

        if (jobGroup == null) {
            throw new IllegalArgumentException("Job group must not be null");
        }

        this.jobGroup = jobGroup;

        context.refresh();

        // Create and schedule a strategy job
        if (this.jobGroup != null) {
            job = new StrategyJob(this);
            this.jobGroup.add(job);
        }
    }

    public void suspend() {
        // Suspending drops the job. resume creates a new one, so a cancelled job is never reused.
        this.paused = true;
        if (job != null) {
            job.cancel();
            job = null;
        }
    }

    public void resume() {
        this.paused = false;
        if (this.jobGroup != null) {
            if (job == null) {
                job = new StrategyJob(this);
                this.jobGroup.add(job);
            }
            // This schedules a fresh job when needed and runs it at once.
            runJob();
        }
    }

    public void runJob() {
        // Throws when called before initialize or after suspend.
        if (job == null) {
            throw new IllegalStateException("Strategy job is null");
        }

        job.applyStrategies();
    }

    public StrategyOptions getOptions() {
        return getContext().getStats();
    }

    public void addListener(StrategyListener listener) {
        listeners.addElement(listener);
    }

    public void removeListener(StrategyListener listener) {
        listeners.removeElement(listener);
    }

    public void resetContext() {
        context.reset();
    }

    /**
     * Computes the current polygon limit for a geometric entity.
     *
     * @return computed polygon limit
     */
    public int getPolygonLimit() {
        // The order is: an explicit maximum request, then last level times download time, then the
        // default. For example, last level 4 with download time 5 gives a limit of 20.
        if (getOptions().getMaxPolygonRequest() > 0) {
            return getOptions().getMaxPolygonRequest();
        }
        if (getOptions().getLastLevel() > 0) {
            return getOptions().getLastLevel() * getOptions().getMaxDownloadTime();
        }
        return StrategyOptions.MAX_POLYGONS_DEFAULT;
    }

    /**
     * Returns trues iff mouse action is active.
     *
     * @return true iff mouse action is active
     */
    private boolean isMouseActionActive() {
        return getContext().getModel().getSettings().getOptionMouseActionActivated();
    }

    AbstractVueModel getViewer() {
        return getContext().getViewModel();
    }

    /**
     * Get the effective mesh LOD for a given node based on its polygon count.
     *
     * @param node view node
     * @return level of detail between 1 and the number of thresholds inclusive
     */
    private int computeMeshLevel(ViewNode node) {
        int result = 1;
        TopologyCounts counts = node.getMeshInfo();
        if (counts != null) {
            int[] buckets = StrategyOptions.LEVEL_POLYGON_THRESHOLDS;
            int n = counts.getPointCount();
            // The search stops at index 1, so index 0 is never tested. For example, 1500 points
            // reach threshold 1000 at index 1 and give level 2, 250000 points give level 5, and
            // fewer than 1000 points stay at 1.
            for (int i = buckets.length - 1; i > 0; --i) {
                int m = buckets[i];
                if (n >= m) {
                    result = i + 1;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Compute the resolution of a mesh for a given LOD and maximum mesh LOD.
     *
     * @param meshLOD     specified mesh LOD
     * @param vertexCount total number of vertices
     * @param triangleCount total number of triangles
     * @param maxLevel    maximum mesh LOD
     * @return effective mesh resolution
     */
    private int computeResolution(int meshLOD, int vertexCount, int triangleCount, int maxLevel) {
        // When the triangle count equals the vertex count, the mesh is treated as being at full
        // resolution.
        if (triangleCount == vertexCount) {
            return maxLevel;
        }
        int q = Math.max(maxLevel, 1);
        // This is integer division before widening to double. For example, 1000 vertices with
        // level 3 gives c = 333, and a mesh LOD of 700 then gives round(2.1) = 2.
        double c = vertexCount / q;
        int result = c == 0.0 ? 0 : (int) Math.round(meshLOD / c);
        if (result == 0 && triangleCount == 0 || result > 1 && triangleCount == meshLOD) {
            result = 1;
        }
        // The result is capped at maxLevel. It is 0 only when the vertex count is below the level
        // count.
        return Math.min(result, maxLevel);
    }

    private int computeDesiredPolygons(int resolution, int vertexCount, int triangleCount, int maxLevel) {
        if (resolution == 0) {
            // At resolution 0, small meshes keep all their vertices, and otherwise the triangle
            // count is used when there is one. Failing both, about 5% of the vertices is clamped
            // to between 25 and 100000, and then capped at vertices per level.
            if (vertexCount < StrategyOptions.MIN_DETAIL_POLYGONS * 2) {
                return vertexCount;
            } else if (triangleCount > 0) {
                return triangleCount;
            } else {
                int q = Math.max(maxLevel, 1);
                double c = vertexCount / q;
                return (int) Math.min(Math.max(Math.min(0.05 * vertexCount, StrategyOptions.MAX_POLYGONS_DEFAULT),
                        StrategyOptions.MIN_DETAIL_POLYGONS), c);
            }
        } else {
            int q = Math.max(maxLevel, 1);
            // For example, resolution 2 with 9000 vertices and 3 levels gives max(triangles,
            // 6000).
            return Math.max(triangleCount, vertexCount * resolution / q);
        }
    }

    /**
     * Refresh state in response to a finished upload.
     *
     * @param entities array of entities
     */
    public void updateEntities(VueEntity[] entities) {
        // A null array is a no-op. Each entity must have a node, because findNode's result is
        // dereferenced.
        for (int i = 0; entities != null && i < entities.length; ++i) {
            refreshNode(getRenderState().findNode(entities[i]));
        }
    }

    /**
     * Update the state of a view node from its current geometry.
     *
     * @param node associated node
     */
    public void refreshNode(ViewNode node) {
        int meshLODCurrent = 1;
        int resolutionRequested = 1;
        int appliedCount = node.getCount();
        boolean reloadNeeded = true;
        TopologyCounts info = node.getMeshInfo();
        if (info != null) {
            int n = info.getPointCount();
            int m = info.getLoopCount();
            meshLODCurrent = computeMeshLevel(node);
            resolutionRequested = computeResolution(appliedCount, n, m, meshLODCurrent);
            int meshLimit = node.getLevelMaxSize(resolutionRequested);
            if (meshLimit <= 0) {
                int maxCount = computeDesiredPolygons(resolutionRequested, n, m, meshLODCurrent);
                // For example, with n = 10000 points, minCount is max(25, 100) = 100.
                int minCount = Math.max(StrategyOptions.MIN_DETAIL_POLYGONS, (int) (StrategyOptions.MIN_DETAIL_RATIO * n));
                // A large gap between the desired count and the applied count means the geometry
                // still changes, so the bucket is not recorded.
                if (n > minCount && Math.abs(maxCount - appliedCount) > minCount) {
                    reloadNeeded = false;
                }
            }
            // When the node is at its top level but holds fewer vertices than the mesh, it is
            // still partial, so nothing is cached.
            if (meshLODCurrent == resolutionRequested && appliedCount < n) {
                reloadNeeded = false;
            }
        }
        // The applied count is recorded as the size for this resolution, and computeTargetLevel
        // reuses that value later.
        if (reloadNeeded) {
            node.setStrategyLevel(meshLODCurrent);
            node.setCurrentLevel(resolutionRequested);
            node.setLevelMaxSize(resolutionRequested, appliedCount);
            node.markDirty();
        }
    }
}
