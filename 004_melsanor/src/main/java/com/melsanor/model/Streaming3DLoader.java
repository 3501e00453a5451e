package com.melsanor.model;

import com.melsanor.core.AttributeData;
import com.melsanor.core.ModelDataRequest;
import com.melsanor.core.ModelDataResponse;
import com.melsanor.core.ObjectID;
import com.melsanor.core.RenderOptions;
import com.melsanor.core.VueRemoteException;
import com.melsanor.geom3d.GeometrySource;
import com.melsanor.geom3d.Geometry;
import com.melsanor.geom3d.GeometryView;
import com.melsanor.geom3d.MeshLevels;
import com.melsanor.geom3d.MeshSolid;
import com.melsanor.gui.GUIFactory;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.strategy.ClientStrategy;
import com.melsanor.jvue3d.strategy.LoadStrategy;
import com.melsanor.util.IntHashtable;
import com.melsanor.util.JavaVendor;
import com.melsanor.util.Messages;
import com.melsanor.util.OpenGLLoader;
import com.melsanor.util.ServerFileLoader;
import com.melsanor.util.TempDirectories;
import com.melsanor.util.MemoryStats;
import com.melsanor.util.IndexSuccession;
import com.melsanor.util.CancelToken;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vueconnection.VueInputStream;
import com.sun.opengl.impl.NativeLibLoader;

import java.awt.Rectangle;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/**
 * Class used to download the 3d data from the vue server.
 */

public class Streaming3DLoader extends LoaderBase implements LoadStrategy,
    CancelToken {

    private StreamingModel loadedModel = null;

    /**
     * Map that maps geometry IDs to geometry groups.
     */
    private final IntHashtable groupTable = new IntHashtable();

    /**
     * Our global lock, used by the loader and the strategy instances.
     */
    private final RequestQueue lock = new RequestQueue();

    /**
     * List of pending data requests.
     */
    private final ArrayList pendingRequests = new ArrayList();

    /**
     * Map attribute/properties request table.
     */
    public final IntHashtable m_attrRequests = new IntHashtable();

    /**
     * True if open GL was successfully loaded.
     */
    private static boolean openGLLoaded = false;

    /**
     * True if model streaming is enabled.
     */
    private final boolean streamingEnabled = true;

    /**
     * True if progress notify is enabled.
     */
    private final boolean progressEnabled = true;

    /**
     * The priority of the model data requests.
     */
    private final byte requestPriority = 12;

    /**
     * True if model cloning requested.
     */
    private boolean cloneRequested = false;
    
    /**
     * true until the first model data request is sent.
     */
    private boolean firstPass = true;

    /**
     * Number of times no request could be sent for lack of available memory.
     */
    private int memoryWarnings = 0;

    /**
     * Constructor of loader.
     * 
     * @param vc
     *            ViewContext.
     */
    public Streaming3DLoader(ViewContext vc) {
        super(vc);
    }

    /* (non-Javadoc)
     * @see com.melsanor.model.LoaderBase#setFormat(java.lang.String)
     */
    @Override
    public void setFormat(String format) {
        // no action needed.
    }

    /* (non-Javadoc)
     * @see com.melsanor.model.LoaderBase#getFormat()
     */
    @Override
    public String getFormat() {
        return "Streaming3D";
    }
    
    private void setLoaderState(String oldState, String newState) {
        if (getHost() != null) {
            getHost().setState(oldState, newState);
        }
    }

    /**
     * Function called to download 3D data, it will download all required data
     * regarding the 3D model.
     * 
     * @return the 3D data.
     * @throws IOException
     *             if unable to read data.
     * @throws VueRemoteException
     *             if unable to read data from server.
     * @throws InterruptedException
     *             if the load operation is interruption
     */
    @Override
    public synchronized TreeListener init() throws java.io.IOException,
        VueRemoteException, InterruptedException {
        checkState();
        
        if (!initOpenGL()) {
            throw new IllegalStateException(
                "Failed to load OpenGL libray, 3D support is disabled");
        }
        Messages.msg("Initialized OpenGL libs");

        final boolean cloned = this.getModelInfo().isCloned();
        // An original session downloads definitions and tree and registers with the strategy; a
        // clone shares the model of the overlay with the same document ID.
        if (!cloned) { // original
            // Query the session static data
            String[] names = new String[] { "fileGetViewportsState",
                "fileGetXRefsState", "fileGetBlocksNames",
                "fileGetViewsNames", "fileGetLinks", "fileGet3DConfiguration" };
            ViewContext vc = getViewContext();
            TreeStateManager manager = vc.getTreeManager();
            manager.requestState(names, false);
            checkState();

            // The entity definition must be applied before the tree, which refers to those
            // definitions.
            byte[] edPac = downloadEntityDefinition();
            checkState();
            loadedModel = new StreamingModel(this);
            loadedModel.setDefinition(edPac, loadedModel.getID());

            byte[] tPac = downloadTree();
            checkState();
            loadedModel.setDefinition(tPac, getModelInfo().getRootId());
            loadedModel.finish();

            Rectangle cr = this.getHost().getClientRect();
            if (cr != null) {
                loadedModel.setClientRect(cr);
            }

            // register this loader with the strategy
            getStrategy().addLoader(this);
        } else { // clone
            final int docID = getViewContext().getModelId();
            final OverlayManager overlays = this.getModelInfo()
                .getOverlayManager();
            // The clone is created only once per document ID; when creation fails, loadedModel
            // stays null and null is returned.
            if (overlays.get(docID) == null) {
                // Have to create the model clone.
                try {
                    cloneRequested = true;
                    overlays.createClone(docID);
                } catch (Exception e) {
                    Messages.debugMsg("Failed to create the model clone!");
                }
            }
            if (overlays.get(docID) != null) {
                loadedModel = new StreamingModel(this, (StreamingModel) overlays.get(docID)
                        .getModel());
            }
            
        }
        return loadedModel;
    }

    private byte[] downloadEntityDefinition() throws VueRemoteException {
        long tstart = System.currentTimeMillis();
        byte[] edPac = getServer().getEntityDefinition(
            getViewContext().getModelId(), 0);
        long tstop = System.currentTimeMillis();
        int size = (edPac != null) ? edPac.length : 0;
        Messages.msg("Downloaded 3d entity definition : " + size + " bytes in "
            + (tstop - tstart) + " ms.");
        return edPac;
    }

    private byte[] downloadTree() throws VueRemoteException {
        long tstart = System.currentTimeMillis();
        byte[] tPac = getServer().getTree(getViewContext().getModelId(), 0);
        long tstop = System.currentTimeMillis();        
        int size = (tPac != null) ? tPac.length : 0;
        Messages.msg("Downloaded 3d tree : " + size + " bytes in "
            + (tstop - tstart) + " ms.");
        return tPac;
    }

    /**
     * Load a chunk of data from the model for the pending geometry requests.
     * 
     * This function blocks while waiting for a response from the server.
     * 
     * @return attribute data when no geometry request remains, an empty array
     *         when no request could be sent, otherwise the sent requests and
     *         the received data.
     * @param view
     *            current view.
     * @param feedback
     * @throws VueRemoteException
     * @throws InterruptedException
     */
    @Override
    public Object load(RenderOptions view, Object feedback)
        throws VueRemoteException, InterruptedException {
        checkState();
        setLoaderState("CLIENT_IDLE", "STATE_LOADING");

        // This local shadows the firstPass field; it carries the strategy's hint that the current
        // view is visible and drives blocking in buildRequests.
        final boolean firstPass = (feedback instanceof Boolean)
            ? ((Boolean) feedback).booleanValue()
            : false;

        ModelDataRequest[] requests = buildRequests(firstPass);

        /* returning null request batch means that 
         * there are no more geometry data to load */
        if (requests == null) { // phase I
            AttributeData ad = loadAttributes();
            if (ad != null) {
                return ad;
            }

            return null;
        }
        
        /* No request could be sent in this pass. */
        if (requests.length == 0) {
            return new Object[0];
        }
        
        if (Messages.getDebugLevel() >= 10) {
            for (int i = 0; i < requests.length; i++) {
                Messages.debugMsg(10, "Model data request[" + i + "]="
                    + requests[i]);
            }
        }
        
            
        // data to return to the strategy
        Object[] data = null;

        long t = System.currentTimeMillis();
        setLoaderState("STATE_LOADING", null);
        try {
            ModelDataResponse response = getServer().requestModelData(
                getViewContext().getModelId(), requests, true,
                streamingEnabled, requestPriority);
            if (response != null) {
                data = getModelData(response);
                final int numProcessedRequests = response
                .getNumProcessedRequests();
                // The server may process only a prefix of the batch; the unprocessed tail goes
                // back to pendingRequests and the returned batch is trimmed to the executed
                // prefix, so the strategy only updates requests that really ran.
                if (requests.length > numProcessedRequests) {
                    for (int i = numProcessedRequests; i < requests.length; i++) {
                        pendingRequests.add(requests[i]);
                    }
                    ModelDataRequest[] executedRequests = new ModelDataRequest[numProcessedRequests];
                    System.arraycopy(requests, 0, executedRequests, 0,
                        numProcessedRequests);
                    requests = executedRequests;
                }
            }
        } catch (Throwable t2) {
            Throwable cause = t2;
            if (cause instanceof VueRemoteException) {
                cause = ((VueRemoteException) cause).getDetail();
            }
            if (cause instanceof OutOfMemoryError) {
                notifyOutOfMemoryError();
            }
            Messages.error("Model data request failed", t2);
            if (t2 instanceof VueRemoteException) {
                throw (VueRemoteException) t2;
            }
            if (t2 instanceof RuntimeException) {
                throw (RuntimeException) t2;
            }
            if (t2 instanceof Error) {
                throw (Error) t2;
            }
        } finally {
            // Restores the idle state even when the request throws, so the host never stays stuck
            // in the loading state.
            setLoaderState("CLIENT_IDLE", "STATE_LOADING");
        }

        final long tdelta = System.currentTimeMillis() - t;

        /* compute the bandwidth when the information is available */
        try {
            if (data != null && ((Integer) data[1]).intValue() > 0) {
                // Bandwidth estimate from the byte count divided by 16 over elapsed seconds, with
                // 1 ms added so a zero duration never divides by zero. Example: 1,600,000 bytes in
                // 999 ms gives 100000 / 1.0 = 100000.
                int b = (int) ((((Integer) data[1]).intValue() / 16.0) / ((tdelta + 1) * 0.001));
                // The strategy's limit is only ever raised here, never lowered, so one fast
                // transfer sets the ceiling for later passes.
                if (b > getStrategy().getBandwidth().getCurrentLimit()) {
                    getStrategy().getBandwidth().setCurrentLimit(b);
                }
            }
        } catch (Exception e) {
            Messages.msg("Exception while adding bandwidth info ", e);
        }

        if (data != null) {
            Messages.debugMsg("3D data loader downloaded "
                + ((Integer) data[1]).intValue() + " bytes in " + tdelta
                + " ms.");
        } else {
            Messages.debugMsg("Null data stream from server !!");
            // Wait a second before trying again.
            synchronized (this) {
                this.wait(1000);
            }
            for (int i = 0; i < requests.length; i++) {
                pendingRequests.add(requests[i]);
            }
            return new Object[0];
        }
        // Data is not null here; a null result puts the requests back as pending and returns an
        // empty array so they are sent again on a later pass.
        return new Object[] { requests, data[0] };
    }

    
    public Object[] getModelData(ModelDataResponse response)
    throws VueRemoteException, IOException {
        ObjectID remoteObject = response.getRemoteObjectID();
        if (remoteObject == null) {
            byte[] modelData = response.getModelData();
            int size = (modelData != null) ? modelData.length : 0;
            return new Object[] { modelData, new Integer(size) };
        }

        // Remote data is read in 1 MB chunks.
        int chunkSize = 1024 * 1024;
        VueInputStream strm = getServer().openStream(remoteObject);
        byte[] bytes = null;
        FileOutputStream out = null;
        // A new temporary file in the temporary directory receives the data; when the file
        // cannot be opened the data falls back to an in-memory buffer sized from the stream
        // length.
        String fileName = TempDirectories.getTempDirectory();
        if (fileName != null) {
            try {
                File f = File.createTempFile("model", null, new File(fileName));
                f.deleteOnExit();
                fileName = f.getPath();
                out = new FileOutputStream(f);
            } catch (IOException e) {
                Messages.error("Failed to create file output stream for "
                    + fileName, e);
            }
        }
        if (out == null) {
            bytes = new byte[(int) strm.getLength()];
        }
        // read the data from server
        int size = 0, t = 0;
        try {
            byte[] buf = strm.read(chunkSize);
            while (buf != null && buf.length > 0) {
                if (out != null) {
                    out.write(buf);
                } else {
                    System.arraycopy(buf, 0, bytes, t, buf.length);
                }
                t += buf.length;
                buf = strm.read(chunkSize);
            }
        } finally {
            strm.close();
            if (out != null) {
                out.close();
            }
        }
        size = t;
        // The result is a file name when the output file was opened, otherwise the bytes; the
        // second element is always the byte count read.
        if (bytes == null) {
            // Return the name for the file.
            return new Object[] { fileName, new Integer(size) };
        }
        return new Object[] { bytes, new Integer(size) };
    }

    /**
     * Suspending the transfer is not supported; this does nothing.
     */
    public void suspend() {
    }

    /**
     * Notify loader that we can start sending data again, this can be called
     * multiple times.
     */
    public void resume() {
        ClientStrategy listener = getStrategy();
        if (listener != null) {
            listener.onResume();
        }
    }

    /**
     * Interrupt the model loading. This method must be thread-safe.
     */
    public void interrupt() {
        ClientStrategy listener = getStrategy();
        if (listener != null) {
            listener.onInterrupt();
        }
        // we have to notify all the waiting condition so we don't
        // deadlock the interrupt call
        synchronized (getLock()) {
            getLock().notifyAll();
        }
    }

    /**
     * Checks if the load operation has been cancelled. 
     */
    @Override
    public void checkState() throws InterruptedException {
        getViewContext().checkInterrupt();
    }

    /**
     * Called when a strategy instance is applied to this loader; reports the
     * global loading progress if it is enabled.
     */
    public void onStrategyApplied() {
        final boolean global = getHost().getProfile()
            .getBoolean("Options", "GlobalProgress", false);
        // Progress is only reported when the GlobalProgress option is on; since global is then
        // true, the minimum-of-20 branch below never applies.
        if (!global) {
            return;
        }
        // compute percentage
        int p = getStrategy() == null
            ? 0
            : getStrategy().getProgress().computeProgress(global);

        // => progress at least 20 unless already above 20
        if (p > 0 && !global) {
            p = Math.max(p, 20);
        }

        // Progress is capped at 100 percent.
        reportProgress(Math.min(p, 100));
    }

    private void reportProgress(int p) {
        getHost()
        .notifyVueEvent(VueEvent.FILEEVENT, VueEvent.ONPROGRESS,
            new Integer(p));
    }

    /**
     * Returns the client strategy that will provide loading hints. Not to be
     * used by other tool.
     * 
     * @return the strategy.
     */
    private ClientStrategy getStrategy() {
        // Throws NullPointerException if called before init has created the model.
        return loadedModel.getTreeListener();
    }

    /**
     * Returns the lock shared by the loader and the strategy instances.
     * 
     * @return the lock mutex.
     */
    RequestQueue getLock() {
        return lock;
    }

    /**
     * Enumerate all the group objects known to this loader. The enumeration
     * object is pure read-only.
     * 
     * @return an enumeration object that iterates over the group objects.
     */
    Enumeration getGroups() {
        return groupTable.elements();
    }

    /**
     * Lookup or create a geometry group of a given geometry. The lookup is
     * based on the geometry ID. This function is synchronized and can be
     * safely called from concurrent threads.
     * 
     * @param geom
     *            the geometry for which to return group information.
     * @return group group if the given geometry.
     */
    GeometryGroup getOrCreateGroup(Geometry geom) {
        if (geom == null) {
            throw new IllegalArgumentException("Geometry must not be null");
        }

        // Lookup and insert are one step under the table lock, so concurrent callers get the same
        // group for a geometry ID.
        synchronized (groupTable) {
            GeometryGroup g = 
                (GeometryGroup) groupTable.get(geom.getId());
            if (g == null) {
                g = new GeometryGroup(geom);
                groupTable.put(geom.getId(), g);
            }
            return g;
        }
    }

    /**
     * Will block until at least one element is in the lock queue. If
     * attribute requests are pending or the queue is not empty when this
     * method is invoked it returns immediately.
     * 
     * @throws InterruptedException
     */
    private void waitForAttributes() throws InterruptedException {
        checkState();

        // Pending attribute requests mean there is already work, so no waiting.
        synchronized (m_attrRequests) {
            if (!m_attrRequests.isEmpty()) {
                return;
            }
        }

        synchronized (getLock()) {
            // Waits only once; a single notification from any producer or interrupt() ends the
            // wait.
            if (getLock().isEmpty()) {
                getLock().wait();
            }
        }
    }

    /**
     * Must be called holding the lock, since it waits on it; returns null immediately when the
     * queue is empty, so the wait loop only runs if poll yields nothing from a non-empty queue.
     */
    private GeometryGroup takeNextGroup(boolean wait)
    throws InterruptedException {
        if (getLock().isEmpty()) {
            return null;
        }
        GeometryGroup g = getLock().poll();
        while (g == null && wait) {
            checkState();
            // Fully notify progress
            reportProgress(100);
            getLock().wait();
            g = getLock().poll();
            // Restore notified progress
            if (g != null) {
                // After waking with a group, progress goes back to the in-progress report.
                reportProgress(-50);
            }
        }
        return g;
    }

    private ModelDataRequest[] buildRequests(boolean visibleView)
    throws InterruptedException {
        int reqAmount = 0;
        for (int i = 0; i < pendingRequests.size(); i++) {
            reqAmount += ((ModelDataRequest) pendingRequests.get(i))
            .getResolutionDelta();
        }
        synchronized (getLock()) {
            do {
                // Only when nothing is already pending does the loop consider waiting; with
                // reqAmount above zero the pending requests are sent without blocking.
                if (reqAmount <= 0) {
                    checkState(); 
                    if (getLock().isEmpty()) {
                        if (!m_attrRequests.isEmpty()) {
                            // Attribute requests are pending.
                            return null;
                        }
                        if (visibleView) {
                            reportProgress(100);
                            // Blocks until a group is queued, an attribute request arrives or
                            // interrupt() notifies; progress is reported as complete while idle.
                            getLock().wait();
                        }
                        // Re-checked after waking because addAttributeRequest notifies the same
                        // lock.
                        if (!m_attrRequests.isEmpty()) {
                            // Attribute requests are pending.
                            return null;
                        }
                    }
                } else {
                    checkState(); // just to make sure we keep the check
                }
                ClientStrategy listener = getStrategy();
                if (listener == null) {
                    return null;
                }
                if (visibleView && listener.isInterrupted()) {
                    throw new InterruptedException("3D loading interrupted");
                }

                // A negative value reports restored, in-progress loading after a possible 100
                // report during idle.
                reportProgress(-50);

                int q = listener.getRequestBudget();

                // Groups are taken until the accumulated resolution delta reaches the strategy
                // budget; reqAmount starts with the deltas of requests left pending from earlier
                // passes.
                while (reqAmount < q) {
                    GeometryGroup g = takeNextGroup(visibleView);
                    if (g == null) {
                        break;
                    }
                    // Groups not ready are dropped from this pass; they are not put back on the
                    // queue here.
                    if (!g.isReady()) {
                        continue;
                    }
                    synchronized (g) {

                        Geometry geom = g.getGeometry();
                        double p = g.getPriority();

                        // Target level is the priority minus the already loaded level, clamped at
                        // 0. Example: priority 12.7, loaded level 5 gives (int) 7.7 = 7.
                        int targetLevel = Math.max((int) (p - g
                            .getLoadedLevel()), 0);
                        byte f = g.getFlags();

                        // Flags 2 and 4 mark label and property requests from markEntities; such
                        // groups are requested even when their geometry level is already
                        // sufficient.
                        boolean visibleGeom = (f & 2) == 0
                        && (f & 4) == 0;

                        if (targetLevel <= 0 && visibleGeom) {
                            // nothing left to load for this geometry
                            g.markDone();
                            continue;
                        }
                        MeshLevels ml = null;
                        if (geom instanceof MeshSolid) {
                            ml = ((MeshSolid) geom).getTopology();
                        }

                        final ModelDataRequest request;
                        if (ml != null) { // MeshSolid
                            int startLevel = ml.getMinLevel();
                            int endLevel = ml.getLevelForSize((int) p);
                            // A mesh whose minimum level already reaches the level for the
                            // priority needs nothing more unless labels or properties were asked
                            // for.
                            if (startLevel <= endLevel && visibleGeom) {
                                g.markDone();
                                // the level of the geometry is acceptable
                                continue;
                            }
                            request = new ModelDataRequest(g.getGroupID(), g
                                .getLevel(), startLevel, endLevel);
                        } else {
                            request = new ModelDataRequest(g.getGroupID(), g
                                .getLevel(), targetLevel);
                        }
                        request.setCompound(g.getCompound());

                        // enqueue the geometry transfer request
                        pendingRequests.add(request);
                        g.setLoading(true);

                        g.markDone();
                        g.setLastPriority(p);

                        // raise the delta for textures and annotations
                        if ((f & 8) != 0) {
                            targetLevel = 10;
                        }
                        if ((f & 4) != 0) {
                            if (ml != null) {
                                // Property requests add 30% of the mesh weight, or 30% of the
                                // priority, or 100 when the priority is not positive, so they use
                                // more of the budget.
                                targetLevel += ml.getWeight() * 0.30;
                            } else {
                                targetLevel += p > 0 ? p * 0.30 : 100;
                            }
                        }

                        // update request size
                        reqAmount += targetLevel;
                        request.setResolutionDelta(targetLevel);
                    }
                    // Send requests to the server immediately after the first 
                    // request is made.
                    if (firstPass) {
                        firstPass = false;
                        break;
                    }
                }
            } while (visibleView && pendingRequests.size() < 1);
        }
        return selectRequests(pendingRequests, visibleView);
    }

    /**
     * Cherry-picks requests out of list so they will not cause an OOM.
     * 
     * @param pendings - list of pending requests
     * @param visibleView - if we happen to be in the visible portion of the UI
     */
    private ModelDataRequest[] selectRequests(ArrayList pendings, boolean visibleView)
    throws InterruptedException {
        // Keeps a 10 MB reserve below the reported available memory before accepting any request.
        long available = MemoryStats.getAvailable() - 10 * 1024 * 1024;
        ArrayList pending = new ArrayList();
        boolean memoryConstraint = false;

        for (Iterator itor = pendingRequests.iterator(); itor.hasNext();) {
            ModelDataRequest request = (ModelDataRequest)itor.next();

            int startLevel = request.getStartResolutionLevel();
            // Estimated memory for a request is 64 bytes per resolution delta unit. Example: a
            // delta of 1000 is counted as 64000 bytes.
            int requestedBytes = request.getResolutionDelta()
            * 64;

            // A request that does not fit is still accepted when memory remains positive and it is
            // not a mesh request (start level -1); selection stops at the first rejected request
            // so order is kept.
            if (available <= requestedBytes && 
                (available <= 0 || startLevel != -1)) {
                memoryConstraint = true;
                break;
            }
            available -= requestedBytes;
            pending.add(request);
            itor.remove();
        }

        ModelDataRequest[] sizedRequests = null;
        if (pending.size() > 0) {
            sizedRequests = new ModelDataRequest[pending.size()];
            pending.toArray(sizedRequests);
            pending.clear();
        } else if (memoryConstraint) {
            memoryWarnings++;
            // First shortage triggers a garbage collection, the second also warns listeners once,
            // and every later shortage waits up to 5 seconds before retrying.
            if (memoryWarnings == 1) {
                System.gc(); // try to free up memory
            } else {
                if (memoryWarnings == 2) {
                    notifyOutOfMemoryWarning();
                }
                synchronized (this) {
                    // Wait until some items are unlocked or after 5 seconds
                    // to re-try the request.
                    this.wait(5000);
                }
            }
        }
        // A visible view never gets null back, since null means to load attributes in load(); an
        // empty array means no request fit this pass.
        if (visibleView && sizedRequests == null) {
            sizedRequests = new ModelDataRequest[0];
        }
        return sizedRequests;
    }

    private void flushGroups(Vector updatedIDs) {
        for (int i = 0; updatedIDs != null && i < updatedIDs.size(); i++) {
            GeometryGroup g 
            = getOrCreateGroup((Geometry) updatedIDs.elementAt(i));
            g.markUpdated();
        }
    }

    /**
     * Marks the groups of the given entities for property loading; entities
     * of a type above 6 are also marked for annotation loading.
     * 
     * @param es
     *            the entities whose properties are requested.
     */
    public final void addPropertiesRequest(VueEntity[] es) {
        if (es == null) {
            return;
        }

        synchronized (getLock()) {
            Vector geoms = new Vector();

            for (int i = 0; i < es.length; i++) {
                // Entities of a type above 6 are marked for labels (flag 2) as well as for
                // properties (flag 4).
                if (es[i].getType() > 6) {
                    geoms.addElement(es[i]);
                }
            }

            if (geoms.size() > 0) {
                VueEntity[] labeledEs = new VueEntity[geoms.size()];
                geoms.copyInto(labeledEs);
                markEntities(labeledEs, (byte) 2);
            }
            markEntities(es, (byte) 4);
        }
    }

    /**
     * Queues attribute set requests for the given root ID and wakes up the
     * loader.
     * 
     * @param rootID
     *            the root of the requested attribute sets.
     * @param attrIds
     *            the attribute set IDs to load.
     */
    public final void addAttributeRequest(int rootID, int[] attrIds) {
        synchronized (getLock()) {
            ArrayList attrs = (ArrayList) m_attrRequests.get(rootID);
            if (attrs == null) {
                attrs = new ArrayList();
                m_attrRequests.put(rootID, attrs);
            }
            // Duplicate IDs are ignored so each attribute set is requested once per root.
            for (int i = 0; i < attrIds.length; i++) {
                Integer id = new Integer(attrIds[i]);
                if (!attrs.contains(id)) {
                    attrs.add(id);
                }
            }
            // Wakes one loader thread waiting on the lock, so a blocked buildRequests returns and
            // attributes get loaded.
            getLock().notify();
        }
    }

    /**
     * Loads up to 2000 pending attribute sets of one root from the server and
     * removes the loaded ones from the request table.
     * 
     * @return the loaded attribute data, or null if nothing is pending.
     */
    private AttributeData loadAttributes() throws VueRemoteException {
        int[] attrRequest = null;
        int rootID = -1;
        synchronized (getLock()) {
            IndexSuccession rootIds = m_attrRequests.keys();
            if (rootIds.hasNext()) {
                rootID = rootIds.next();
                ArrayList attrs = (ArrayList) 
                m_attrRequests.get(rootID);
                int attrSize = attrs.size();
                // At most 2000 attribute sets of a single root are requested per call; the rest
                // stay pending for later passes.
                int requested = 2000;
                if (requested > attrSize) {
                    requested = attrSize;
                }
                attrRequest = new int[requested];
                for (int i = 0; i < requested; i++) {
                    attrRequest[i] = ((Integer) attrs.get(i)).intValue();
                }
            }
        }
        if (attrRequest == null) {
            return null;
        }
        AttributeData req = new AttributeData(attrRequest);
        req.setRootID(rootID);
        // The server call is made outside the lock so producers are not blocked during the
        // request.
        AttributeData attrData 
        = getServer().requestAttributes(req);

        synchronized (getLock()) {
            int[] loadedIds = attrData.getLoadedAttributeSets();
            int ri = attrData.getRootID();
            if (loadedIds != null) {
                ArrayList attrs = (ArrayList) m_attrRequests
                .get(ri);
                for (int i = 0; i < loadedIds.length; i++) {
                    // A loaded ID of -1 means all sets of the root were loaded, so the whole list
                    // is cleared.
                    if (loadedIds[i] == -1) {
                        attrs.clear();
                    } else {
                        attrs.remove(new Integer(loadedIds[i]));
                    }
                }
                // The root entry is removed once empty, so m_attrRequests.isEmpty() means no work
                // remains.
                if (attrs.size() == 0) {
                    m_attrRequests.remove(ri);
                }
            }
        }
        return attrData;
    }

    /**
     * Mark the groups of a set of entities and their children with the given
     * flags and queue them for loading. Entities without geometry of a type
     * above 6 use the geometry of their parent.
     * 
     * @param e
     *            a group of entities whose geometries will be queued for
     *            loading.
     * @param flags
     *            2 for labels, 4 for properties.
     */
    private void markEntities(VueEntity[] e, byte flags) {
        for (int i = 0; e != null && i < e.length; i++) {
            VueEntity ve = e[i];
            Geometry geom = ve.getGeometry();
            // Entities without geometry and of a type above 6 fall back to their parent's
            // geometry.
            if (geom == null && ve.getType() > 6) {
                geom = ve.getParent().getGeometry();
            }
            if (geom != null) {
                GeometryGroup g = getOrCreateGroup(geom);
                GeometryView view = geom.getView();
                GeometrySource source = geom.getSource();
                // A group is queued only once per flag, and only when the matching view (labels)
                // or source (properties) can be loaded.
                if (g != null 
                    && (g.getFlags() & flags) == 0 
                    && ((flags == 2 
                        && view != null
                        && view.isLoadable())
                || (flags == 4 
                    && source != null 
                    && source.isLoadable()))) {
                    g.addFlags(flags);
                    // Maximum priority puts user-requested labels and properties ahead of normal
                    // loading.
                    g.setPriority(Integer.MAX_VALUE);
                    // Geometry of kind 4 also gets flag 1, which updateRequestStates counts toward
                    // retries.
                    if (geom.getKind() == 4 
                        && (g.getFlags() & 1) == 0) {
                        g.addFlags((byte) 1);
                    }
                    getLock().add(g);
                }
            }
            // Mark the sub-geometries as well.
            markEntities(ve.getChildren(), flags);
        }
    }

    /**
     * Update the request objects.
     * 
     * @param requests
     *            batch of requests.
     */
    public void updateRequestStates(ModelDataRequest[] requests,
        Vector updatedGeometries) {
        synchronized (getLock()) {
            for (int i = 0; i < requests.length; i++) {
                int id = requests[i].getGroupID();
                GeometryGroup g = 
                    (GeometryGroup) groupTable.get(id);
                if (g != null) {
                    g.setLoading(false);
                    // Groups with flag 1 or 8 have their retry count raised after each request
                    // completes.
                    if ((g.getFlags() & 9) != 0) {
                        int retryCount = g.getRetryCount();
                        g.setRetryCount(retryCount + 1);
                    }
                }
            }
            flushGroups(updatedGeometries);

            // Wakes all waiting threads only when queued groups remain.
            if (!getLock().isEmpty()) {
                getLock().notifyAll();
            }
        }
    }

    /**
     * Utility method to count the resolution levels.
     * 
     * @param geom
     *            the mesh geometry whose levels to query.
     * @return the number of levels this geometry contains.
     */
    private int getLevelCount(Geometry geom) {
        if (geom == null) {
            return 0;
        }
        if (geom instanceof MeshSolid) {
            return ((MeshSolid) geom).getLevels();
        }
        return geom.getMaxLevel();
    }

    /**
     * query attributes source for the loaded model.
     * 
     * @return the attribute source.
     */
    public byte[] get3DEntityAttributes(int[] attrList)
    throws VueRemoteException {
        try {
            return getServer().getAttributes(attrList);
        } catch (VueRemoteException ex) {
            // restore the document session and notify the user, then rethrow
            getHost().getController().notifyAndRestoreDoc(ex); 
            throw ex;
        }
    }

    public byte[] getEntityDefinitionsData() throws VueRemoteException {
        try {
            return getServer().getAllDefinitions();
        } catch (VueRemoteException ex) {
            /* See get3DEntityAttributes method */
            getHost().getController().notifyAndRestoreDoc(ex); 
            throw ex;
        }
    }

    /**
     * Try and initialize the open gl libraries.
     * 
     * @return true if OpenGL was initialized.
     */
    private synchronized boolean initOpenGL() {

        // The load result is static, so OpenGL is loaded once per JVM; a failed attempt is retried
        // on the next call.
        if (openGLLoaded) {
            return true;
        }
        final String osName = System.getProperty("os.name");
        final String osArch = System.getProperty("os.arch");
        final String osVers = "";

        Messages.debugMsg("Initialize OpenGL libs for OS: "
            + osName + " " + osVers + ", architecture: " + osArch);

        ServerFileLoader loader = new ServerFileLoader() {
            public byte[] download() {
                try {
                    return getHost().getServerControl().fileGetOpenGLLibrary(osName,
                        osVers, osArch, "");
                } catch (Exception e) {
                    Messages.error("Unable to doanload JOGL library", e);
                }
                return null;
            }
        };

        try {
            // Native loading is disabled on the event dispatch thread, running it there directly
            // if already on it to avoid an invokeAndWait deadlock.
            if (GUIFactory.getUtilities().isEventDispatchThread()) {
                disableNativeLoading();
            } else {
                GUIFactory.getUtilities().invokeAndWait(new Runnable() {
                    public void run() {
                        disableNativeLoading();
                    }
                });
            }
            // JAWT is loaded for a heavyweight client area, on Unix, or when the LoadJAWT option
            // is set.
            openGLLoaded 
            = OpenGLLoader
            .load(loader, 
                getHost().isClientAreaHeavyWeight()
                || JavaVendor.isUnix()
                || getHost().getProfile()
                .getBoolean("Options","LoadJAWT",false));
        } catch (Exception e) {
            Messages.error(
                "Exception while loading OpenGL library... failed to initialize OpenGL",
                e);
            openGLLoaded = false;
        }
        return openGLLoaded;
    }
    
    private void disableNativeLoading() {
        NativeLibLoader.disableLoading();
        com.sun.gluegen.runtime.NativeLibLoader.disableLoading();
    }

    private void notifyOutOfMemoryWarning() {
        VueEvent event = new VueEvent(VueEvent.STATEEVENT, 
            VueEvent.ONFILEERROR, 
            null,
            "OUT_OF_MEMORY_WARNING");
        getHost().getVueEventBroadcaster().notifyListeners(event);
    }
    
    private void notifyOutOfMemoryError() {
        VueEvent event = new VueEvent(VueEvent.STATEEVENT, 
            VueEvent.ONFILEERROR, 
            null,
            "OUT_OF_MEMORY_ERROR");
        getHost().getVueEventBroadcaster().notifyListeners(event);
    }
    
}
