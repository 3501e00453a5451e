/*
 * A streaming 3D model that reaches its bean, document and request queue only through its
 * Streaming3DLoader. Once interrupt has released the loader and set it to null, the bean and host
 * lookups return null and checkLoaderState throws. As geometry needs more detail,
 * prepareGeometryRequest computes the next polygon range and priority for the geometry's queue
 * item, and the item is inserted into the loader's prioritized queue. applyGeometryFlags clears
 * request bits and removes items that have none left. Both hold the queue's lock while they change
 * it.
 */
package com.melsanor.model;

import com.melsanor.core.DocID;
import com.melsanor.core.ModelDataRequest;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.ViewState;
import com.melsanor.core.ViewState3D;
import com.melsanor.core.VueRemoteException;
import com.melsanor.geom3d.AttributeHandler;
import com.melsanor.geom3d.GeomEntity;
import com.melsanor.geom3d.MeshEntity;
import com.melsanor.geom3d.MeshGeometry;
import com.melsanor.geom3d.MeshSlicer;
import com.melsanor.geom3d.TopologyCounts;
import com.melsanor.graphics.TransformPair;
import com.melsanor.io.TileCache;
import com.melsanor.job.JobGroup;
import com.melsanor.job.RequestHandlerJob;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.common.AbstractVueModel;
import com.melsanor.util.Interruptable;
import com.melsanor.util.Messages;
import com.melsanor.util.Profile;
import com.melsanor.view.RenderTarget;
import com.melsanor.view.TileListenerView;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueModelEvent;

import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Vector;

public class Vue3DModel extends AbstractVueModel implements LoadContext {
    /**
     * Share of the target level used as the minimum request step in prepareGeometryRequest.
     */
    private static final double NEAR_RATIO = 0.1d;
    private static final double FAR_RATIO = 0.5d;
    /**
     * Null after interrupt, which is what the lookups below test for.
     */
    private Streaming3DLoader loader = null;
    /**
     * Created on the first call to getTransformPair and then reused.
     */
    private TransformPair transformPair = null;

    Vue3DModel(Streaming3DLoader loader) {
        this.loader = loader;
    }

    Vue3DModel(Streaming3DLoader loader, Vue3DModel st) {
        super(st);
        this.loader = loader;
    }

    final Streaming3DLoader getStreamingLoader() {
        return this.loader;
    }

    /**
     * A missing loader counts as destroyed. Otherwise the loader's own state check decides whether
     * to throw.
     */
    final void checkLoaderState() throws InterruptedException {
        Streaming3DLoader st = getStreamingLoader();
        if (st != null) {
            st.checkState();
            return;
        }
        throw new InterruptedException("Vue3DModel destroyed");
    }

    private final VueBean getBean() {
        Streaming3DLoader st = getStreamingLoader();
        if (st != null) {
            return st.getVueBean();
        }
        return null;
    }

    private final VueDocument getHost() {
        Streaming3DLoader st = getStreamingLoader();
        if (st != null) {
            return st.getDocument();
        }
        return null;
    }

    @Override
    public void interrupt() {
        // The host comes from the loader, so the request job and page properties must be released
        // before the loader is cleared below.
        VueDocument host = getHost();
        if (host != null) {
            host.removeRequestJob(this);
            // The page properties are released only while the host is still available.
            super.release(host.getPageProperties());
        }
        if (this.loader != null) {
            this.loader.release();
            this.loader = null;
        }
    }

    @Override
    protected void fireEventWithFlag(int flag, Object index, Object value, boolean fireAllToForeignViews) {
        // Events are dropped once the bean is gone.
        if (getBean() != null) {
            VueModelEvent event = new VueModelEvent(flag, this, index, value, true, fireAllToForeignViews);
            getPage().dispatchEvent(event);
        }
    }

    @Override
    public Rectangle getClientRect(Rectangle rect) {
        // Each dimension is clamped to at least 1, so a 0x0 client area is reported as 1x1. A null
        // rectangle is returned as is.
        Rectangle rect2 = getBean().getClientRect();
        if (rect2 != null) {
            rect2.width = Math.max(rect2.width, 1);
            rect2.height = Math.max(rect2.height, 1);
        }
        return rect2;
    }

    public void applyRange(PAN_CtlRange range) {
    }

    public PAN_CtlRange getPageExtents() {
        return getViewExtents(null);
    }

    @Override
    protected final void setProperty(String key, String value) {
        if (getBean() != null) {
            getBean().setState(key, value);
        }
    }

    @Override
    protected RequestHandlerJob getRequestHandler() {
        VueDocument host = getHost();
        if (host != null) {
            return host.getRequestJob(this);
        }
        return null;
    }

    @Override
    protected PAN_LAYER[] getLayers() {
        return getBean().getLayersState();
    }

    protected Map getGeometryIdMap() {
        return getHost().getPageProperties();
    }

    @Override
    public Profile getProfile() {
        return getBean().getProfile();
    }

    @Override
    protected JobGroup getJobGroup() {
        return getHost().getJobGroup();
    }

    @Override
    protected void applyGeometryScale(GeomEntity geometry, int depthLevel, double priority) {
        // A null item means there is nothing left to request for this geometry.
        QueueItem item = prepareGeometryRequest(geometry, depthLevel, priority);
        if (item != null) {
            PrioritizedQueue queue = getStreamingLoader().getRequestQueue();
            // Same queue lock as in applyGeometryFlags, so an insert and a removal never
            // interleave.
            synchronized (queue) {
                queue.insert(item);
            }
        }
    }

    @Override
    protected void applyGeometryFlags(GeomEntity geometry, byte flags) {
        QueueItem item = getStreamingLoader().getGroup(geometry);
        // Unknown items, locked items and items with no flags are left alone.
        if (item == null || item.isLocked() || item.getFlags() == 0) {
            return;
        }
        PrioritizedQueue queue = getStreamingLoader().getRequestQueue();
        synchronized (queue) {
            // Clears the given bits inside the low byte. Example: with item flags 9 (8|1) and
            // flags 1, ~1 & 255 is 254 and 9 & 254 is 8, so the item stays queued. Clearing 8
            // afterwards leaves 0 and removes it.
            int newFlags = item.getFlags() & ((flags ^ (-1)) & 255);
            item.setFlags((byte) newFlags);
            if (((byte) newFlags) == 0) {
                queue.remove(item);
            }
        }
    }

    /**
     * Decides the next polygon range for the geometry's queue item, or returns null when no
     * request is needed. The current depth comes from getDepthLevel. The target is either derived
     * from the requested level or read from the geometry's counts.
     */
    private QueueItem prepareGeometryRequest(GeomEntity geometry, int depthLevel, double priority) {
        int maxLevel;
        QueueItem item = getStreamingLoader().getGroup(geometry);
        if (item == null || item.isLocked()) {
            return null;
        }
        // An item past index 1 whose start is still 0 is logged as an error and gets no request.
        if (item.getIndex() > 1 && item.getStartValue() == 0.0d) {
            Messages.error(new StringBuffer().append("Failed to get geometry data!!!").append(geometry).toString());
            return null;
        }
        boolean isMesh = (geometry instanceof MeshGeometry) || (geometry instanceof MeshSlicer);
        synchronized (item) {
            int lowerLimit = getStrategyManager().getOptions().getMinPolygonRequest();
            int depth = getDepthLevel(geometry);
            // On the first request, meshes target level 1 with a lower limit of 1, and other
            // geometry targets at least the configured minimum. Later requests target the full
            // count from getTargetLevel.
            if (item.getIndex() == 0) {
                if (isMesh) {
                    lowerLimit = 1;
                    maxLevel = lowerLimit;
                } else {
                    maxLevel = Math.max(depthLevel, lowerLimit);
                }
            } else {
                maxLevel = getTargetLevel(geometry);
            }
            // Nothing is requested when the target is already reached, or when the target is zero
            // or negative and something is already loaded.
            if ((maxLevel >= 0 && depth >= maxLevel) || (maxLevel <= 0 && depth > 0)) {
                return null;
            }
            int threshold = 25;
            int minDelta = lowerLimit;
            int upperLimit = getStrategyManager().getOptions().getMaxPolygonRequest() * 1000;
            if (maxLevel >= 0) {
                // Example: a target of 10000 gives threshold max(25, 100) = 100 and minDelta
                // max(lowerLimit, 1000) = 1000.
                threshold = Math.max(25, (int) (0.01d * maxLevel));
                minDelta = Math.max(lowerLimit, (int) (NEAR_RATIO * maxLevel));
                Math.min(upperLimit, (int) (FAR_RATIO * maxLevel));
            }
            int fastDepth = Integer.MAX_VALUE;
            int delta = Math.min(depthLevel - depth, fastDepth);
            // too small a step on partly loaded geometry is not worth a request
            if (getStrategyManager().getOptions().isPolicyManagerEnabled() && depthLevel != maxLevel && depth > 0 && delta <= threshold) {
                return null;
            }
            // Example: with depth 2000, requested level 2500 and target 10000, delta is 500 and is
            // raised to minDelta 1000. The remaining 7000 is not below 1000, so the request covers
            // 2000 to 3000.
            int delta2 = Math.max(delta, minDelta);
            // Prevents a leftover smaller than minDelta. For example, at depth 9500 a step of 1000
            // would leave less than 1000, so the step becomes the remaining 500.
            if (maxLevel > 0 && maxLevel - (depth + delta2) < minDelta) {
                delta2 = maxLevel - depth;
            }
            if (maxLevel >= 0) {
                delta2 = Math.min(delta2, maxLevel - depth);
            }
            // Meshes are marked with bit 8 and other geometry with bit 1; these are the bits that
            // applyGeometryFlags clears.
            if (isMesh) {
                item.addFlags((byte) 8);
            } else {
                item.addFlags((byte) 1);
            }
            item.setStartValue(depth);
            item.setEndValue(depth + delta2);
            // The first load of non-mesh geometry gets 1,000,000 added to its priority.
            if (depth <= 0 && !isMesh) {
                priority += 1000000.0d;
            }
            item.setPriority(priority);
            return item;
        }
    }

    public void applyLayers(PAN_LAYER[] deffs) {
        // Layer state is reset and the model invalidated, then ONMODELVIEWTRANSFORM is fired with
        // this model as the source.
        resetLayers();
        invalidate(false);
        fireEvent(VueModelEvent.ONMODELVIEWTRANSFORM, this, null);
    }

    @Override
    public RenderTarget getViewHost() {
        TileListenerView viewHost = new TileListenerView(this, getBean().get3DClientArea());
        // Tri-strips default to on in the profile, but they are turned off when the file-info hint
        // bit 4194304 is set.
        boolean useStrip = getProfile().getBoolean("Options", "TriStrip", true);
        if (useStrip) {
            useStrip = (getBean().getFileInfo().getHints() & 4194304) == 0;
        }
        viewHost.setUseTriStrips(useStrip);
        return viewHost;
    }

    @Override
    public void start(Object data, Interruptable source, boolean first) {
        boolean noRequests = false;
        // Only an empty Object[] skips the request; any other data, including null, is submitted.
        if ((data instanceof Object[]) && ((Object[]) data).length == 0) {
            noRequests = true;
        }
        if (!noRequests) {
            submitRequest(data);
        }
    }

    @Override
    protected final void prepareEntities(VueEntity[] e) {
        getStreamingLoader().addPropertiesRequest(e);
    }

    @Override
    protected void onModelDataLoaded(ModelDataRequest[] requests, Vector handles) {
        getStreamingLoader().updateRequestStates(requests, handles);
    }

    @Override
    public Page getPage() {
        return this.loader.getPage();
    }

    @Override
    public Loader getLoader() {
        return getStreamingLoader();
    }

    @Override
    public void cancel() {
        // Cancelling clears the selection and the highlight and restores the default lighting;
        // loading is not touched.
        clearSelection();
        getHighlight().clearHighlight();
        getLighting().restoreDefaults();
    }

    @Override
    public void suspend() {
    }

    public TransformPair getTransformPair() {
        if (this.transformPair == null) {
            this.transformPair = createTransformPair();
        }
        return this.transformPair;
    }

    private TransformPair createTransformPair() {
        // The pair combines a world-to-client transform with a client-to-world transform, and this
        // model supplies both.
        MinCornerTransform minCorner = new MinCornerTransform(this);
        MaxCornerTransform maxCorner = new MaxCornerTransform(this);
        return new ViewStateTransform(this, minCorner, maxCorner, this);
    }

    public ViewState getViewState() {
        // A snapshot of the current extents plus the camera's model transform, position, target
        // and up direction.
        ViewState3D viewStateBase = new ViewState3D(getViewExtents(null));
        viewStateBase.setModelTransform(getCamera().getModelTransform(null));
        viewStateBase.setCameraPosition(getCamera().getCameraPosition(null));
        viewStateBase.setCameraTargetPosition(getCamera().getCameraTargetPosition(null));
        viewStateBase.setCameraUpDirection(getCamera().getCameraUpDirection(null));
        return viewStateBase;
    }

    public VueEntity loadEntity(VueEntity entity, byte[] data, int offset) throws IOException, InterruptedException {
        return loadChildEntity(entity, data, offset, getHost().getPageProperties());
    }

    @Override
    public String toString() {
        return new StringBuffer().append("Page ").append(getPageIndex()).toString();
    }

    @Override
    public int hashCode() {
        // Hashes by page index, which is -1 once the loader or the page is gone.
        return getPageIndex();
    }

    private int getPageIndex() {
        return (getLoader() == null || getPage() == null) ? -1 : getPage().getPageIndex();
    }

    /**
     * Current detail of a geometry node. For meshes it is the polygon count read through the
     * geometry provider's attribute cache, for other nodes it is their count, and for null it is
     * 0.
     */
    private int getDepthLevel(GeomEntity node) {
        if (node == null) {
            return 0;
        }
        if (node instanceof MeshEntity) {
            AttributeHandler provider = getGeometryProvider();
            TileCache openAttribute = provider == null ? null : provider.openAttribute(node, false);
            return ((MeshEntity) node).getPolygonCountFor(openAttribute);
        }
        return node.getCount();
    }

    private int getTargetLevel(GeomEntity node) {
        // Target detail of a node. For meshes it is the point count from their topology counts,
        // otherwise the node's count. Null and empty nodes give 0.
        if (node != null && !node.isEmpty()) {
            TopologyCounts nodeCounts = getBoundsNode(node);
            return nodeCounts != null ? nodeCounts.getPointCount() : node.getCount();
        }
        return 0;
    }

    private TopologyCounts getBoundsNode(GeomEntity node) {
        if (node instanceof MeshEntity) {
            return ((MeshEntity) node).getCounts();
        }
        return null;
    }

    @Override
    protected byte[] get3DEntityAttributes(int[] handles) throws VueRemoteException {
        return getStreamingLoader().get3DEntityAttributes(handles);
    }

    @Override
    protected byte[] getEntityDefinitionsData() throws VueRemoteException {
        return getStreamingLoader().getEntityDefinitionsData();
    }

    @Override
    public void reloadEntityDefinitions() {
        super.reloadEntityDefinitions();
    }

    @Override
    public InputStream openResource(String item) {
        InputStream input = null;
        IOException lastError = null;
        try {
            // a leading '$' marks a file stored on the server
            if (item.startsWith("$")) {
                // The marker is stripped before the server download. A null download leaves the
                // input null.
                item = item.substring(1);
                byte[] data = getBean().getServerControl().sessionDownloadServerFile(item, null);
                if (data != null) {
                    input = new ByteArrayInputStream(data);
                }
            } else {
                // Other names are opened through the controller's file loader as a DocID.
                input = getBean().getController().getFileLoader().getInputStream(new DocID(item));
            }
        } catch (VueRemoteException e) {
            lastError = e;
        } catch (IOException e2) {
            lastError = e2;
        }
        // Remote and I/O failures are logged, and null is returned instead of throwing.
        if (lastError != null) {
            Messages.error(new StringBuffer().append("Failed to download ").append(item).append(" resource from server").toString(), lastError);
        }
        return input;
    }
}
