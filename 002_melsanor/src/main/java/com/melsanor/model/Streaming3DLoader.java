/*
 * Streams a 3D model from the server into a StreamModel and keeps feeding it level-of-detail
 * geometry, cursor, property and attribute data on demand. init loads OpenGL, downloads the entity
 * definitions and tree (or clones a cached model), and attaches the model's strategy to this
 * loader. UI-side callers mark geometry states and push them onto the shared request queue through
 * addPropertiesRequest and addAttributeRequest. A processor thread calls load, which uses
 * collectRequests to turn queued states into ModelDataRequests within a resolution budget and free
 * memory, and then fetches them in one server call. updateRequestStates must follow each batch so
 * that states are unmarked and waiting threads are woken. The request queue's monitor guards the
 * queue, the pending list and the attribute map.
 */
package com.melsanor.model;

import com.melsanor.core.AttributeData;
import com.melsanor.core.ModelDataRequest;
import com.melsanor.core.ModelDataResponse;
import com.melsanor.core.ObjectID;
import com.melsanor.core.RenderOptions;
import com.melsanor.core.VueRemoteException;
import com.melsanor.geom3d.Geometry;
import com.melsanor.geom3d.GeometryCursor;
import com.melsanor.geom3d.GeometryInfo;
import com.melsanor.geom3d.LodGeometry;
import com.melsanor.geom3d.LodInfo;
import com.melsanor.gui.GUIFactory;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.strategy.Strategy;
import com.melsanor.jvue3d.strategy.StrategyState;
import com.melsanor.util.IntHashtable;
import com.melsanor.util.IntSuccession;
import com.melsanor.util.JavaVendor;
import com.melsanor.util.JoglSource;
import com.melsanor.util.Messages;
import com.melsanor.util.NativeLibraries;
import com.melsanor.util.MemoryUtil;
import com.melsanor.util.StatusListener;
import com.melsanor.util.TempFileUtil;
import com.melsanor.vuebean.ImportedFile;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vueconnection.VueInputStream;

import java.awt.Rectangle;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

public class Streaming3DLoader extends AbstractLoader implements Strategy, StatusListener {
  private StreamModel  model        = null;

  /**
   * Lazily filled map from geometry ID to its GeometryState, guarded by its own monitor in
   * getGeometryState.
   */
  private final IntHashtable    geometryStates   = new IntHashtable();
  /**
   * Its monitor is the lock and wait/notify point shared by the processor thread and the threads
   * that queue requests.
   */
  private final RequestQueue    requestQueue     = new RequestQueue();
  /**
   * Requests built but not yet sent, including leftovers that the server or the memory limit did
   * not take; they lead the next batch.
   */
  private final ArrayList       pendingRequests  = new ArrayList();
  /**
   * Root ID mapped to an ArrayList of Integer attribute set IDs still to fetch; a non-empty map
   * makes collectRequests return null so attributes are served first.
   */
  public final IntHashtable     m_attrRequests   = new IntHashtable();
  /**
   * Static, so the native library is loaded at most once successfully for all loader instances.
   */
  private static boolean        openGLLoaded     = false;
  private final boolean         requestGeometry  = true;
  private final boolean         requestProperties = true;
  /**
   * Passed unchanged to fetchResponse together with the two request flags above.
   */
  private final byte            bufferMask       = 12;
  private boolean               cloningModel     = false;
  /**
   * Cleared after the first request is built, so the very first batch holds a single request.
   */
  private boolean               firstBatch       = true;

  private int              loadCounter      = 0;
  /**
   * Running total of requests the server reported as processed; used only in the one-time
   * streaming status log.
   */
  private int              processedCount   = 0;
  private boolean               needsStatusLog   = true;

  public Streaming3DLoader(LoaderContext ctx) {
    super(ctx);
  }

  @Override
  public void setFormat(String fmt) {
  }

  @Override
  public String getFormat() {
    return "Streaming3D";
  }

  private void setLoaderState(String state, String subState) {
    if (getHost() != null) {
      getHost().setState(state, subState);
    }
  }

  @Override
  public synchronized RenderContext init() throws IOException, VueRemoteException, InterruptedException {
    checkState();
    if (!initOpenGLLibrary()) {
      throw new IllegalStateException("Failed to load OpenGL libray, 3D support is disabled");
    }

    Messages.msg("Initialized OpenGL libs");
    if (!getDocument().isClone()) {
      final String[] tasks = new String[]{ "fileGetViewportsState", "fileGetXRefsState", "fileGetBlocksNames", "fileGetLinks"
                                         , "fileGet3DConfiguration" };

      getSession().getFileTasks().requestFiles(tasks, false);
      checkState();
      if (!getDocument().getModelSource().getDescriptor().isMockup()) {
        // download model data.
        byte[] entityDefinition = downloadEntityDefinition();
        checkState();

        // initialize a model instance with entity definitions data
        model = new StreamModel(this);
        model.initialize(entityDefinition, model.getID());

        byte[] tree = downloadTree();

        final String[] tasks2 = new String[]{ "fileGetViewsNames" };

        getSession().getFileTasks().requestFiles(tasks2, false);
        checkState();
        // initialize StreamModel with tree data
        model.initialize(tree, getDocument().getDocumentId());
        model.finishInit();
        // pass the client area to the model
        Rectangle clientRect = getHost().getClientRect();

        if (clientRect != null) {
          model.setClientRect(clientRect);
        }

        getStrategy().attach(this);
      } else {
        // this is a mockup case.
        model = new StreamModel(this);
      }
    } // don't re-download the model data, only clone the StreamModel
    else {
      int page = getSession().getCurrentPage();
      Document cache = getDocument().getModelCache();

      if (cache.get(page) == null) {
        try {
          cloningModel = true;
          cache.createClone(page);
        } catch (Exception e) {
          Messages.debugMsg("Failed to create the model clone!");
        }
      }

      if (cache.get(page) != null) {
        model = new StreamModel(this, (StreamModel)cache.get(page).getModel());
      }
    }

    return model;
  }

  /**
   * Fetches entity definitions for the current page and logs size and duration; a null reply is
   * logged as 0 bytes and returned as is.
   */
  private byte[] downloadEntityDefinition() throws VueRemoteException {
    long start = System.currentTimeMillis();
    byte[] data;

    data = getServer().fetchEntityDefinition(getSession().getCurrentPage(), 0);
    long stop = System.currentTimeMillis();
    int len = (data != null) ? data.length : 0;

    Messages.msg("Downloaded 3d entity definition : " + len + " bytes in " + (stop - start) + " ms.");
    return data;
  }

  private byte[] downloadTree() throws VueRemoteException {
    long start = System.currentTimeMillis();
    byte[] data;

    data = getServer().fetchTree(getSession().getCurrentPage(), 0);
    long stop = System.currentTimeMillis();
    int len = (data != null) ? data.length : 0;

    Messages.msg("Downloaded 3d tree : " + len + " bytes in " + (stop - start) + " ms.");
    return data;
  }

  @Override
  public Object load(RenderOptions options, Object data) throws VueRemoteException, InterruptedException {
    checkState();
    setLoaderState("CLIENT_IDLE", "STATE_LOADING");

    // A Boolean.TRUE argument makes collectRequests block until work arrives.
    ModelDataRequest[] requests = collectRequests(Boolean.TRUE.equals(data));

    if (requests == null) {
      AttributeData ad = loadAttributes();

      if (ad != null) {
        return ad;
      }

      // no requests
      return null;
    } else if (requests.length == 0) {
      // nothing to download yet
      return new Object[] { };
    }

    if (Messages.getDebugLevel() >= 10) {
      for (int i = 0; i < requests.length; i++) {
        Messages.debugMsg(10, "Model data request[" + i + "]=" + requests[i]);
      }
    }

    long start = System.currentTimeMillis();
    Object[] ret = null;

    setLoaderState("STATE_LOADING", null);
    try {
      // get the model source for the first request
      ModelSource source = getModelForRequest(requests[0]);

      // Every request in the batch goes to the model source and page chosen from the first
      // request.
      ModelDataResponse response = source.fetchResponse(getPageIndexForRequest(requests[0]), requests, requestGeometry, requestProperties, bufferMask);

      if (response != null) {
        ret = getModelData(source, response);

        int n = response.getNumProcessedRequests();

        // if less that the requests were processed then readd
        // the ones not processed back to the array list and shrink the
        // request we will use.
        processedCount += n;
        // Example: 5 requests sent and n = 3, so requests 3 and 4 are returned to pendingRequests
        // and only the first 3 are returned to the caller.
        if ((requests.length > n)) {
          for (int i = n; i < requests.length; i++) {
            pendingRequests.add(requests[i]);
          }

          ModelDataRequest[] tmp = new ModelDataRequest[n];

          System.arraycopy(requests, 0, tmp, 0, n);
          requests = tmp;
        }
      } // if
    } catch (Throwable t) {
      Throwable tmp = t;

      if (tmp instanceof VueRemoteException) {
        tmp = ((VueRemoteException)tmp).getDetail();
      }

      if (tmp instanceof OutOfMemoryError) {
        notifyOutOfMemory();
      }
    } finally {
      setLoaderState("CLIENT_IDLE", "STATE_LOADING");
    }

    long elapsed = System.currentTimeMillis() - start;

    try {
      if ((ret != null) && (((Integer)ret[1]).intValue() > 0)) {
        // Bytes divided by 16, then by seconds with 1 ms added to avoid dividing by zero; 160000
        // bytes in 999 ms gives 10000 / 1.0 = 10000. Only a new maximum is stored.
        int bandwith = (int)((((Integer)ret[1]).intValue() / 16.0) / (((elapsed + 1) * .001)));

        if (bandwith > getStrategy().getBandwidth().getMax()) {
          getStrategy().getBandwidth().setMax(bandwith);
        }
      }
    } catch (Exception e) {
      Messages.msg("Exception while adding bandwidth info ", e);
    }

    if (ret != null) {
      Messages.debugMsg("3D data loader downloaded " + ((Integer)ret[1]).intValue() + " bytes in " + elapsed + " ms.");
    } else {
      Messages.debugMsg("Null data stream from server !!");
      // Pauses up to a second before retrying after an empty or failed fetch, and returns all
      // requests of this batch to the pending list.
      synchronized (this) {
        wait(1000);
      }

      // keep the unserved requests for the next batch
      for (int i = 0; i < requests.length; i++) {
        pendingRequests.add(requests[i]);
      }

      return new Object[] { };
    }

    return new Object[] { requests, ret[0] };
  }

  /**
   * @return method determines how to return and retrieve byte array or file stream
   *         depending on size of data.
   */
  public Object[] getModelData(ModelSource source, ModelDataResponse response) throws VueRemoteException, IOException {
    ObjectID oid = response.getRemoteObjectID();

    if (oid == null) {
      byte[] data = response.getModelData();
      int len = (data != null) ? data.length : 0;

      return new Object[] { data, new Integer(len) };
    }

    VueInputStream stream = source.openRemoteStream(oid);
    byte[] ret = null;
    FileOutputStream fos = null;
    String outFile = TempFileUtil.createTempFile();

    if (outFile != null) {
      File f = new File(outFile);

      f.deleteOnExit();

      try {
        fos = new FileOutputStream(f);
      } catch (IOException e) {
        Messages.error("Failed to create file output stream for " + outFile, e);
      }
    }

    if (fos == null) {
      ret = new byte[(int)stream.length()];
    }

    int totalRead = 0;

    try {
      int modelBufferSize = 1048576;
      byte[] bytesRead = stream.read(modelBufferSize);

      while ((bytesRead != null) && (bytesRead.length > 0)) {
        if (fos != null) {
          fos.write(bytesRead);
        } else {
          System.arraycopy(bytesRead, 0, ret, totalRead, bytesRead.length);
        }

        totalRead += bytesRead.length;
        bytesRead = stream.read(modelBufferSize);
      } // while
    } finally {
      stream.close();
      if (fos != null) {
        fos.close();
      }
    }

    if (outFile != null) {
      return new Object[] { outFile, new Integer(totalRead) };
    } else {
      return new Object[] { ret, new Integer(totalRead) };
    }
  }

  @Override
  public void suspend() {
  }

  @Override
  public void resume() {
    StrategyState strategy = getStrategy();

    if (strategy != null) {
      strategy.resume();
    }
  }

  @Override
  public void interrupt() {
    StrategyState strategy = getStrategy();

    if (strategy != null) {
      strategy.interrupt();
    }

    synchronized (getRequestQueue()) {
      getRequestQueue().notifyAll();
    }
  }

  @Override
  public void checkState() throws InterruptedException {
    getSession().checkInterrupt();
  }

  @Override
  public void onStrategyApplied() {
    // Progress events are sent only when the profile enables Options/GlobalProgress; values are
    // capped at 100.
    boolean showAll = getHost().getProfile().getBoolean("Options", "GlobalProgress", false);

    if (!showAll) {
      return;
    }

    int progress;

    if (getStrategy() == null) {
      progress = 0;
    } else {
      progress = getStrategy().getProgressTracker().computeProgress(showAll);
    }

    if ((progress > 0) && !showAll) {
      progress = (progress < 20) ? 20 : progress;
    }

    progress = (progress < 100) ? progress : 100;
    notifyProgress(progress);
  }

  private void notifyProgress(int value) {
    getHost().notifyVueEvent(VueEvent.FILEEVENT, VueEvent.ONPROGRESS, new Integer(value));
  }

  // **********************************************
  //
  // strategy execution
  //
  // **********************************************
  private StrategyState getStrategy() {
    return model.getStrategy();
  }

  RequestQueue getRequestQueue() {
    return requestQueue;
  }

  Enumeration getGeometryStates() {
    return geometryStates.elements();
  }

  /**
   * Looks up or creates the state under the map's monitor, so concurrent callers for the same
   * geometry ID share one instance; the level count comes from model.getGeometryIndex.
   */
  GeometryState getGeometryState(Geometry geom) {
    if (geom == null) {
      throw new IllegalArgumentException("Geometry must not be null");
    }

    GeometryState geomState;

    // geometry map is protected
    synchronized (geometryStates) {
      // lookup GeometryState for geometry
      geomState = (GeometryState)geometryStates.get(geom.getID());

      // create if doesn't exist
      if (geomState == null) {
        int levelCount = model.getGeometryIndex(geom.getID());

        geomState = new GeometryState(geom, levelCount);
        // add geometry state to map
        geometryStates.put(geom.getID(), geomState);
      }
    }

    return geomState;
  }

  /**
   * Must run while the caller holds the request queue monitor, since it calls wait on it. Returns
   * null at once when the queue is empty; otherwise it peeks at the given index and, if nothing is
   * found and waiting is allowed, blocks and polls until a state appears, sending progress 100
   * before each wait.
   */
  private GeometryState waitForGeometryState(boolean wait, int index) throws InterruptedException {
    GeometryState geomState = null;

    if (!getRequestQueue().isEmpty()) {
      geomState = getRequestQueue().peek(index);
      while ((geomState == null) && wait) {
        checkState();
        // notify client we're going to block for a while
        notifyProgress(100);
        // enter monitor
        getRequestQueue().wait();
        // get next state in queue
        geomState = getRequestQueue().poll();
        // notify client we're downloading 3D data
        if (geomState != null) {
          notifyProgress(-50);
        }
      }
    }
    // return geometry state
    return geomState;
  }

  // called only by the loader's processor thread. Returns null when
  // attribute requests are pending or there is no strategy; if the wait
  // characteristic is set then the method blocks until requests are available.
  private ModelDataRequest[] collectRequests(boolean wait) throws InterruptedException {
    // Pending requests count against this batch's resolution budget, and the first one's group
    // offset becomes the queue index to peek at.
    int gid = -1;
    int totalDelta = 0;

    // account for requests left over from the previous batch
    for (int i = 0; i < pendingRequests.size(); i++) {
      ModelDataRequest tmp = (ModelDataRequest)pendingRequests.get(i);

      totalDelta += tmp.getResolutionDelta();
      if (i == 0) {
        gid = tmp.getGroupIDOffset();
      }
    }

    // synchronize on request queue
    synchronized (getRequestQueue()) {
      for (;;) {
        // drain request queue while pumping data
        // to create new model data request
        // until available memory is used up or
        // there are no available geometry states
        if (totalDelta > 0) {
          // With budget already used, no waiting happens so the leftovers are sent promptly.
          checkState();
        } else {
          checkState();
          if (getRequestQueue().isEmpty()) {
            // pending attribute requests are served first
            if (!m_attrRequests.isEmpty()) {
              return null;
            }

            if (wait) {
              notifyProgress(100);
              if ((processedCount > 0) && needsStatusLog) {
                needsStatusLog = false;
                long loadTime = System.currentTimeMillis() - getDocument().getLoadStartTime();
                StringBuffer log = new StringBuffer("Streaming status: ");

                log.append("\n\tFile: " + getDocument().getFileName());
                log.append("\n\tNum requests: " + processedCount);
                log.append("\n\tInitial load time: " + loadTime);
                Messages.msg(log.toString());
              }

              getRequestQueue().wait();
            }

            if (!m_attrRequests.isEmpty()) {
              return null;
            }
          }
        }

        StrategyState strategy = getStrategy();

        if (strategy != null) {
          if (wait && strategy.isInterrupted()) {
            throw new InterruptedException("3D loading interrupted");
          }
          // notify client we're down loading 3D data
          notifyProgress(-50);
          // enter processing loop
          int resolutionMax = strategy.getResolutionLimit();

          // Each accepted request adds its weight to totalDelta, so the loop stops once the
          // strategy's resolution limit is reached or no state is available.
          while (totalDelta < resolutionMax) {
            // try to get a geometry state from state queue
            GeometryState state = waitForGeometryState(wait, gid);

            // if null, we can't block any longer
            // and there is nothing to process
            if (state == null) {
              break;
            }

            // check if geometry has geometry definition data
            // that can be used to render the model
            if (!state.isReady()) {
              continue;
            }

            if (gid == -1) {
              gid = state.getFirstGroupIndex();
            }

            // acquire geometry state monitor to get
            // state info
            int delta;
            ModelDataRequest request;

            synchronized (state) {
              Geometry geom = state.getGeometry();
              double resolution = state.getResolution();

              // Only the resolution not yet loaded is requested; e.g. target 300 with 120 loaded
              // gives delta 180, and a negative result becomes 0.
              delta = (int)(resolution - state.getLoadedResolution());
              // clamp minimum to zero
              delta = (delta > 0) ? delta : 0;

              byte flags = state.getFlags();
              // Data counts as complete only when neither flag 2 nor flag 4 (set by
              // addPropertiesRequest) is pending.
              boolean geomDataComplete = ((flags & 2) == 0 && (flags & 4) == 0);

              // avoid requesting the same resolution level again and again
              // unless there is also a pending flagged request
              if ((delta <= 0) && geomDataComplete) {
                // release geometry state and
                // notify producer threads
                state.release();
                continue;
              }

              // create request object
              LodInfo lodInfo = null;

              if (geom instanceof LodGeometry) {
                lodInfo = ((LodGeometry)geom).getLod();
              }

              if (lodInfo != null) {
                int startLevel = lodInfo.getMinLevel();
                // For LOD geometry the request spans from the minimum level to the level for the
                // target resolution, and is skipped when that span gives nothing new and no
                // flagged data is pending.
                int targetLevel = lodInfo.getLevelFor((int)resolution);

                // no need to continue to make the call
                if ((startLevel <= targetLevel) && geomDataComplete) {
                  // release geometry state and
                  // notify producer threads
                  state.release();
                  continue;
                }
                request = new ModelDataRequest(state.getGroupID(), state.getEntryId(), getPageIndex(state), startLevel, targetLevel);
              } else {
                request = new ModelDataRequest(state.getGroupID(), state.getEntryId(), getPageIndex(state), delta);
              }

              request.setCompound(state.getCompound());
              // add request to list
              pendingRequests.add(request);
              state.setRequested(true);
              state.release();

              // record last resolution value
              // that was base for delta calc
              state.setLastResolution(resolution);

              // get weight
              int weight = delta;

              // Weight drives both the budget and the memory estimate. Flag 8 replaces the delta
              // with 10; flag 4 adds 0.3 of the LOD weight, or 0.3 of the resolution (100 when
              // resolution is not positive). Example without LOD: delta 50, resolution 200, flag 4
              // gives 50 + 60 = 110; the int += double truncates fractions.
              if ((flags & 8) != 0) {
                weight = 10;
              }

              if ((flags & 4) != 0) {
                if (lodInfo != null) {
                  double factor = lodInfo.getWeight() * 0.3;

                  weight += factor;
                } else {
                  double factor = (resolution > 0) ? resolution * 0.3 : 100;

                  weight += factor;
                }
              }

              // update total
              totalDelta += weight;

              // set delta for this request
              request.setResolutionDelta(weight);
            } // synchronized geomState:1

            // the first batch holds a single request
            if (firstBatch) {
              firstBatch = false;
              break;
            }
          } // while (totalDelta <
        } else {
          return null;
        }

        // if wait is set the loop repeats after
        // waking up from queue wait otherwise
        // the loop exits.
        if (!wait || (pendingRequests.size() >= 1)) {
          // Without wait the loop runs once; with wait it repeats until at least one request is
          // pending.
          break;
        }
      } // for (;;)
    } // synchronized queue

    // take the requests that fit into available memory
    return takeRequestBatch(pendingRequests, wait);
  }

  private ModelDataRequest[] takeRequestBatch(ArrayList pendingRequests, boolean wait)
                                       throws InterruptedException {
    // Keeps 10 MB of free memory in reserve and estimates each request at 64 bytes per weight
    // unit, taking requests in order and stopping at the first that does not fit. A request with
    // start level -1 is taken whenever any memory remains. Example: delta 110 costs 7040 bytes.
    // Returns null when nothing fits and wait is false.
    long availableMem = MemoryUtil.getFreeMemory() - (10 * 1024 * 1024);
    ArrayList src = pendingRequests;
    ArrayList dst = new ArrayList();
    int requestIndex = 0;

    for (Iterator i = src.iterator(); i.hasNext();) {
      ModelDataRequest tmp = (ModelDataRequest)i.next();
      long memPerGeo = tmp.getResolutionDelta() * 64;

      if ((availableMem > memPerGeo) || ((availableMem > 0) && (tmp.getStartResolutionLevel() == -1))) {
        availableMem -= memPerGeo;
        dst.add(tmp);
        i.remove();
      } else {
        break;
      }
    }

    ModelDataRequest[] requests = null;

    // variable size requests array
    if (dst.size() > 0) {
      // copy to array
      requests = new ModelDataRequest[dst.size()];
      dst.toArray(requests);
      dst.clear();
    }
    else if (wait) {
      // no request fits, so return an empty
      // array once the wait is done.
      requests = new ModelDataRequest[0];
    }

    return requests;
  }

  /**
   * Disposes the state of each geometry in the vector; a null vector does nothing.
   * getGeometryState creates a state first if none exists.
   */
  private void releaseGeometries(Vector v) {
    for (int i = 0; ((v != null) && (i < v.size())); i++) {
      getGeometryState((Geometry)v.elementAt(i)).dispose();
    }
  }

  /** 
   * Queues 3D data requests for the specified entities.
   * Cursor entities are also queued for cursor data.
   */
  public final void addPropertiesRequest(VueEntity[] e) {
    // Entities of type above 6 get the cursor flag 2 first; then all given entities and their
    // descendants get flag 4. Holding the queue monitor keeps flags and queue consistent with
    // collectRequests.
    if (e == null) {
      return;
    }

    // queue seems to be the monitor used for
    // synchronization
    synchronized (getRequestQueue()) {
      Vector buf = new Vector();

      for (int i = 0; i < e.length; i++) {
        if (e[i].getType() > 6) {
          buf.addElement(e[i]);
        }
      }

      if (buf.size() > 0) {
        VueEntity[] cursors = new VueEntity[buf.size()];
        buf.copyInto(cursors);
        markEntityRequests(cursors, (byte) 2);
      }

      markEntityRequests(e, (byte) 4);
    }
  }

  /**
   * Duplicate set IDs for a root are ignored. notify wakes one waiting thread, such as the
   * processor thread in collectRequests, which then returns null so load serves attributes.
   */
  public final void addAttributeRequest(int rootID, int[] attributeSets) {
    synchronized (getRequestQueue()) {
      ArrayList set = (ArrayList)m_attrRequests.get(rootID);

      if (set == null) {
        set = new ArrayList();
        m_attrRequests.put(rootID, set);
      }

      for (int i = 0; i < attributeSets.length; i++) {
        Integer id = new Integer(attributeSets[i]);

        if (!set.contains(id)) {
          set.add(id);
        }
      }

      getRequestQueue().notify();
    }
  }

  // this method is synchronized against request queue
  private AttributeData loadAttributes() throws VueRemoteException {
    int[] attrIds = null;
    int rootID = -1;

    // Only the first root ID in the map is served per call, with at most 2000 sets, each
    // translated through model.getAttributeId; the server fetch runs outside the lock.
    synchronized (getRequestQueue()) {
      IntSuccession sz = m_attrRequests.keys();

      if (sz.hasNext()) {
        int key = sz.next();

        if ((rootID == -1) || (rootID == key)) {
          rootID = key;

          // use the model for rootID to retrieve attributes
          ArrayList sets = (ArrayList)m_attrRequests.get(key);
          int sz2 = sets.size();
          int max = 2000;

          max = (max > sz2) ? sz2 : max;
          attrIds = new int[max];
          for (int i = 0; i < max; i++) {
            attrIds[i] = model.getAttributeId(((Integer)sets.get(i)).intValue());
          }
        } // if
      } // if
    }

    if ((attrIds == null) || (attrIds.length == 0)) {
      return null;
    }
    AttributeData data = new AttributeData(attrIds);

    // fetch attribute data from server
    data.setRootID(0);

    Document doc = getDocumentForPage(rootID);
    ModelSource source = doc.getModelSource();
    AttributeData attrData = source.fetchAttributes(data);

    // remove loaded attributes from index list
    if (attrData != null) {
      synchronized (getRequestQueue()) {
        int[] loaded = attrData.getLoadedAttributeSets();

        if (loaded != null) {
          // set attr data root ID and attr set ID offset
          // because the constructor did not know it yet
          attrData.setRootID(rootID);
          // The returned set IDs are relative, so the root's offset is added before removal; with
          // offset 100, loaded set 5 removes Integer 105. A loaded value of -1 clears the whole
          // list, and an emptied root is dropped from the map.
          attrData.setAttrSetIDOffset(model.getAttrSetIdOffset(rootID));

          ArrayList attrSet = (ArrayList)m_attrRequests.get(rootID);

          for (int i = 0; i < loaded.length; i++) {
            // -1 clears all pending attribute sets
            if (loaded[i] == -1) {
              attrSet.clear();
            } else {
              attrSet.remove(new Integer(loaded[i] + attrData.getAttrSetIDOffset()));
            }
          }

          if (attrSet.size() == 0) {
            m_attrRequests.remove(rootID);
          }
        }
      }
    }

    return attrData;
  }

  // flags the geometry states of the entities and their children
  // with the request mask and queues them.
  private void markEntityRequests(VueEntity[] e, byte rqmask) {
    // A cursor entity without geometry uses its parent's geometry. A state is flagged and queued
    // only if it lacks the mask and the matching cursor or info data is fetchable; kind-4 geometry
    // also gets flag 1. Children are always recursed into, even when the entity has no geometry.
    for (int i = 0; ((e != null) && (i < e.length)); i++) {
      VueEntity entity = e[i];
      Geometry geom = entity.getGeometry();

      if (geom == null) {
        // we have a cursor
        if (entity.getType() > 6) {
          geom = entity.getParent().getGeometry();
        }
      }

      if (geom != null) {
        GeometryState geomState = getGeometryState(geom);
        GeometryCursor cursor = geom.getCursor();
        GeometryInfo info = geom.getInfo();

        if (geomState != null && ((geomState.getFlags() & rqmask) == 0)) {
          if (((rqmask == 2) && (cursor != null) && cursor.isFetchable()) || ((rqmask == 4) && (info != null) && info.isFetchable())) {
            // mark flag for request Geometry properties data (interactive selection)
            geomState.addFlags(rqmask);
            geomState.setTargetResolution(Integer.MAX_VALUE);

            if ((geom.getKind() == 4) && ((geomState.getFlags() & 1) == 0)) {
              geomState.addFlags((byte) 1);
            }

            // mark entity's geometry
            getRequestQueue().add(geomState);
          }
        }
      }

      VueEntity[] v = entity.getChildren();

      markEntityRequests(v, rqmask);
    }
  }

  /**
   * Must be called after each batch under the queue monitor: each request's state, found by group
   * ID, stops being marked requested, and states with flag 1 or 8 get their count raised. States
   * of the geometries in v are disposed, and waiters are woken only if the queue still has work.
   */
  public void updateRequestStates(ModelDataRequest[] r, Vector v) {
    synchronized (getRequestQueue()) {
      // mark previous requests as done
      for (int i = 0; i < r.length; i++) {
        int gid = r[i].getGroupID();

        GeometryState geomState = (GeometryState)geometryStates.get(gid);

        if (geomState != null) {
          geomState.setRequested(false);

          if ((geomState.getFlags() & 9) != 0) {
            geomState.setCount(((geomState.getCount() + 1)));
          }
        }
      }

      // garbage collect
      releaseGeometries(v);

      // notify any waiting thread in queue
      if (!getRequestQueue().isEmpty()) {
        getRequestQueue().notifyAll();
      }
    }
  }

  //
  // GEOMETRY ENRICHMENT METHODS
  //

  private int getGeometryLevel(Geometry geom) {
    // LOD geometry reports its current index; other geometry its default level; null gives 0.
    if (geom == null) {
      return 0;
    }
    // pick a different level
    // if geometry is LOD
    if (geom instanceof LodGeometry) {
      return ((LodGeometry)geom).getIndex();
    }

    else {
      return geom.getDefaultLevel();
    }
  }

  /**
   * On a remote failure the controller is told to restore the document before the exception is
   * rethrown to the caller.
   */
  public byte[] get3DEntityAttributes(int[] IDs) throws VueRemoteException {
    try {
      return getServer().fetchAttributeData(IDs);
    } catch (VueRemoteException e) {
      getHost().getController().notifyAndRestoreDoc(e);
      throw e;
    }
  }

  public byte[] getEntityDefinitionsData() throws VueRemoteException {
    try {
      return getServer().fetchEntityDefinitions();
    } catch (VueRemoteException e) {
      getHost().getController().notifyAndRestoreDoc(e);
      throw e;
    }
  }

  public static boolean isOpenGLInitialized() {
    return openGLLoaded;
  }

  public boolean initOpenGLLibrary() {
    // Locks on the class because the loaded flag is static. Native setup runs on the event
    // dispatch thread, through invokeAndWait when needed; the library bytes are downloaded from
    // the server only if NativeLibraries asks for them. JAWT is requested for a heavyweight client
    // area, on Unix, or when the profile option LoadJAWT is set.
    synchronized (this.getClass()) {
      if (openGLLoaded) {
        return true;
      }
      final String osName = System.getProperty("os.name");
      final String osVersion = "";
      final String osArch = System.getProperty("os.arch");
      Messages.debugMsg("Initialize OpenGL libs for OS: " + osName + " " + osVersion + ", architecture: " + osArch);

      JoglSource libSource = new JoglSource() {
        @Override
        public byte[] getLibraryBytes() {
          try {
            return getHost().getServerControl().fileGetOpenGLLibrary(osName, osVersion, osArch, "");
          } catch (Exception e) {
            Messages.error("Unable to download JOGL library", e);
            return null;
          }
        }
      };

      try {
        if (GUIFactory.getUtilities().isEventDispatchThread()) {
          initNativeLibrary();
        } else {
          GUIFactory.getUtilities().invokeAndWait(new Runnable() {
            @Override
            public void run() {
              initNativeLibrary();
            }
          });
        }

        openGLLoaded = NativeLibraries.load(libSource, (getHost().isClientAreaHeavyWeight() || JavaVendor.isUnix() || getHost().getProfile().getBoolean("Options", "LoadJAWT", false)));
        Messages.msg("Streaming3DLoader.initOpenGLLibrary(bLibInitialized = " + openGLLoaded);
      } catch (Exception e) {
        Messages.error("Exception while loading OpenGL library... failed to initialize OpenGL", e);
        openGLLoaded = false;
      }
      return openGLLoaded;
    }
  }

  private void initNativeLibrary() {
    try {
      (Class.forName("com.melsanor.model.u")).newInstance();
    } catch (Exception e) {
      Messages.error("Exception while loading OpenGL library.", e);
    }
  }

  private void notifyOutOfMemory() {
    VueEvent event = new VueEvent(VueEvent.STATEEVENT, VueEvent.ONFILEERROR, null, "OUT_OF_MEMORY_ERROR");
    getHost().getVueEventBroadcaster().notifyListeners(event);
  }

  /**
   * Positive IDs that match an imported mockup use that mockup's document; everything else falls
   * back to this loader's document.
   */
  private Document getDocumentForPage(int id) {
    if (id > 0) {
      ImportedFile file = getHost().getMockup(id);
      if (file != null) {
        return file.getDocument();
      }
    }

    return getDocument();
  }


  private ModelSource getModelForEntity(VueEntity entity) {
    return getDocumentForPage(entity.getID() - getPageIndexForEntity(entity)).getModelSource();
  }

  private ModelSource getModelForRequest(ModelDataRequest request) {
    // The group ID minus the native group ID gives the mockup ID; e.g. 3005 - 5 selects mockup
    // 3000, while 0 selects this document.
    return getDocumentForPage(request.getGroupID() - request.getNativeGroupID()).getModelSource();
  }

  private int getPageIndexForRequest(ModelDataRequest request) {
    // Uses the same mockup ID as getModelForRequest so the page index matches the chosen source.
    int id = request.getGroupID() - request.getNativeGroupID();

    if (id > 0) {
      ImportedFile file = getHost().getMockup(id);
      if (file != null) {
        return file.getCurrentPageIndex();
      }
    }

    return getSession().getCurrentPage();
  }

  private int getPageIndexForEntity(VueEntity entity) {
    return model.getEntityIndex(entity.getID());
  }

  private int getPageIndex(GeometryState geomState) {
    return geomState.getPageIndex();
  }
}
