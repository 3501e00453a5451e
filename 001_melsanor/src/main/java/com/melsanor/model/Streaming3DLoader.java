package com.melsanor.model;

import com.melsanor.core.ModelDataRequest;
import com.melsanor.core.ModelDataResponse;
import com.melsanor.core.RenderOptions;
import com.melsanor.core.VueRemoteException;
import com.melsanor.geom3d.Evaluator;
import com.melsanor.geom3d.GeomEntity;
import com.melsanor.geom3d.MeshEntity;
import com.melsanor.geom3d.MeshPointSource;
import com.melsanor.geom3d.TopologyCounts;
import com.melsanor.gui.GUIFactory;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.strategy.StrategyListener;
import com.melsanor.jvue3d.strategy.StrategyManager;
import com.melsanor.util.IntHashtable;
import com.melsanor.util.Interruptable;
import com.melsanor.util.JavaVendor;
import com.melsanor.util.Memory;
import com.melsanor.util.Messages;
import com.melsanor.util.OpenGLLibraryLoader;
import com.melsanor.vuebean.event.VueEvent;
import com.sun.opengl.impl.NativeLibLoader;

import java.awt.Rectangle;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Loader class for 3D models that implements geometry streaming.
 * 
 */
public class Streaming3DLoader extends AbstractLoader 
implements Interruptable, StrategyListener {

	/**
	 * The 3D model loaded by this loader.
	 */
	private Vue3DModel			model = null;

	/**
	 * A hashtable of model groups that are represented and managed by 
	 * this loader. The id of each group is used as the key for the hash table.
	 */
	private final IntHashtable	groups = new IntHashtable();


	/**
	 * The queue of groups waiting for data. It is also used as the lock
	 * that synchronizes the visitor's thread with the loader.
	 */
	private final PrioritizedQueue queue = new PrioritizedQueue();

	/**
	 * Pending data requests, processed in the order they are added here.
	 */
	private final java.util.ArrayList pendingRequests = new java.util.ArrayList();

	/**
	 * <code>glLoaded</code> flag is used to indicate whether GL library is 
	 * already loaded.
	 */
	private static boolean glLoaded = false;

	/**
	 * Indicates whether model data fetch is progressive or not.
	 */
	private final boolean progressive = true;

	/**
	 * Indicates whether model data should be cached or not.
	 */
	private final boolean cacheable = true;

	/**
	 *  Default vertex fetch resolution parameter.
	 */
	private final byte defaultResolution = 12;

	/**
	 * Indicates whether the base page is being loaded for a derived document.
	 */
	private boolean cloning = false;

	/**
	 * Indicates whether this is the first server call.
	 */
	private boolean firstRequest = true;

	/**
	 * Number of times no request could be selected for lack of memory.
	 */
	private int idleCount = 0;

	/**
	 * Class constructor.
	 *
	 */
	public Streaming3DLoader(Page aPage) {
		// The model, strategy and groups are created later in init; getStrategy returns null
		// until a model exists.
		super(aPage);
	}
	
	public void setFormat(String aName) {
	}
	public String getFormat() {
		return "Streaming3D";
	}
	


	private void setLoaderState(String start, String end) {
		if (getVueBean() != null) {
			getVueBean().setState(start, end);
		}
	}

	/**
	 * Initializer method for the 3d model.
	 * @return  the 3d model
	 * @throws  IOException
	 * @see com.melsanor.model.AbstractLoader#init()
	 */
	public synchronized LoadContext init() 
	throws IOException, VueRemoteException, InterruptedException {
		// State is checked between each remote step so that an interrupted page stops loading
		// between calls.
		checkState();	
		if (!loadOpenGL()) {
			throw new IllegalStateException("Failed to load OpenGL libray, 3D support is disabled");
		}	

		// initialize model data
		byte[] data = null;
		Messages.msg("Initialized OpenGL libs");
		if (!getDocument().isDerived()) {
			String[] stateList = new String[] {
				"fileGetViewportsState",
				"fileGetXRefsState",
				"fileGetBlocksNames",
				"fileGetViewsNames",
				"fileGetLinks",
				"fileGet3DConfiguration"
			};
			getPage().getImageState().init(stateList, false);
			checkState();

			data = get3DTreeData();			
			checkState();

			model = new Vue3DModel(this);
			model.loadModel(data, getDocument().getPageProperties());
			// The model is cancelled right after loading, before the client rect and strategy
			// listener are set up.
			model.cancel();

			Rectangle r = getVueBean().getClientRect();
			if (r != null) {
				model.setClientRect(r);
			}
			// From here onStrategyApplied is called back by the strategy manager to report
			// progress.
			getStrategy().addListener(this);
		} else {
			// A derived document shares geometry with its base document: the base page is loaded
			// if needed and the model is built from it.
			int pageIndex = getPage().getPageIndex();
			VueDocument base = getDocument().getBaseDocument();
			if (base.getCachedPage(pageIndex) == null) {
				try {
					cloning = true;
					base.loadPage(pageIndex);
				} catch (Exception e) {
					Messages.debugMsg("Failed to create the model clone!");
				}
			}
			if (base.getCachedPage(pageIndex) != null) {
				model = new Vue3DModel(this, (Vue3DModel)(base.getCachedPage(pageIndex).getModel()));
			}
		}

		return model;
	}
	
    /**
     * Retrieves the 3d tree data
     */
    private byte[] get3DTreeData() throws VueRemoteException {
        byte[] data = null;
        // Times the tree download so its size and duration can be logged.
        long to = System.currentTimeMillis();
        data = getRemoteService().fileGet3DTree(getPage().getPageIndex(), 0);
        long t = System.currentTimeMillis() - to;
        // A null tree is logged as 0 bytes.
        int len = data != null ? data.length : 0;
        Messages.msg(new StringBuffer().append("Downloaded 3d tree : ")
                				        .append(len)
                				        .append(" bytes in ").append(t)
                				        .append(" ms.").toString());        
        return data;
    }

	/**
	 * Get 3D model data from server.
	 * For derived documents, null is returned.
	 *
	 * @param params not used
	 * @return null if there is no strategy to collect requests from,
	 *          an empty object array if no request could be selected,
	 *          else 2 elements 
	 *          [0] the processed request array
	 *          [1] data stream
	 */
	public Object load(RenderOptions options, Object params) 
	throws VueRemoteException, InterruptedException {        
		if (getDocument().isDerived()) {
			return null;
		}
        checkState();
        setLoaderState("CLIENT_IDLE", "STATE_STREAMING");
		ModelDataRequest[] requests = collectRequests();
		if (requests == null) {
			return null;
		}
		if (requests.length == 0) {
			return new Object[0];
		}

		if (Messages.getDebugLevel() >= 10) {
			for (int i = 0; i < requests.length; i++) {
				Messages.debugMsg(
						10,
						"Model data request[" + i + "]="+ requests[i]);
			}
		}

		long to = System.currentTimeMillis();
		byte[] bytes = null;
		setLoaderState("STATE_STREAMING", null);
		try {
			ModelDataResponse response = this.getRemoteService().fileGet3DModelData(
					getPage().getPageIndex(),
					requests,
					progressive,
					cacheable,
					defaultResolution);
			
			if (response != null) {
				bytes = response.getModelData();
				int np = response.getNumProcessedRequests();				

				// The server may process fewer requests than sent; the rest go back into
				// pendingRequests and only the first np are returned as processed.
				if (requests.length > np) {
					for (int i = np; i < requests.length; i++) {
						pendingRequests.add(requests[i]);
					}
					ModelDataRequest[] unaddressed = new ModelDataRequest[np];
					System.arraycopy(requests, 0, unaddressed, 0, np);
					requests = unaddressed;
				}
			}
		} finally {
		    // Restores the idle state even when the remote call throws.
		    setLoaderState("CLIENT_IDLE", "STATE_STREAMING");
		}
		long t = System.currentTimeMillis() - to;        
		try {
		    if (bytes != null && bytes.length > 0) {
		        // Bytes divided by 16 over elapsed seconds, with 1 ms added to avoid dividing by
		        // zero: for example 160000 bytes in 999 ms gives 10000.
		        int bandwidth = (int)((bytes.length / 16.0) / (0.001 * (t + 1)));
		        if (bandwidth > getStrategy().getOptions().getLastLevel()) { // keep the highest bandwidth seen
		            getStrategy().getOptions().setLastLevel(bandwidth);
		        }
		    }
		} catch (Exception e) {
		    Messages.msg("Exception while adding bandwidth info ", e);
		}			
		if (bytes != null) {
			Messages.debugMsg(new StringBuffer().append("3D data loader downloaded ")
											    .append(bytes.length)
											    .append(" bytes in ").append(t).append(" ms.").toString());	
		} else {
			Messages.debugMsg("Null data stream from server !!");
			synchronized(this) {
				// Backs off for a second after an empty response so the loading loop does not
				// hammer the server.
				wait(1000);
			}
		}
		return new Object[] { requests, bytes };
	}

	/**
	 * Does nothing.
	 *
	 */
	public void suspend() {
	}

	/**
	 * Resumes the strategy manager.
	 *
	 */
	public void resume() {
		StrategyManager strategy = getStrategy();
		if (strategy != null) {
			strategy.resume();
		}
	}

	/**
	 * Suspends the strategy manager and wakes up the threads waiting
	 * on the lock.
	 *
	 */
	public void interrupt() {
		StrategyManager strategy = getStrategy();
		if (strategy != null) {
			strategy.suspend();
		}
		// Wakes the threads waiting on the queue so they reach checkState and see the
		// interruption.
		synchronized(getRequestQueue()) {
			getRequestQueue().notifyAll();
		}
	}

	/**
	 * Checks whether the current thread has been interrupted or not.
	 * @throws InterruptedException if the page reported that the current
	 * 		  thread has been interrupted.
	 */
	public void checkState() throws InterruptedException {
		getPage().checkState();
	}

	/* (non-Javadoc)
	 * 
	 * This is called by the strategy manager
	 */
	public void onStrategyApplied() {
		boolean p = getVueBean().getProfile().getBoolean(
				"Options",
				"GlobalProgress", 
				false);

		int values = 0;

		StrategyManager p1=getStrategy();
		if (p1 == null) 
			values = 0;
		else 
			values = p1.getRenderState().getPercentage(p);

		// Any nonzero progress is shown as at least 20 unless global progress is on, and it is
		// always capped at 100; for example 5 becomes 20.
		if (values > 0 && !p) {
			values = Math.max(values, 20);
		}
		values = Math.min(values, 100);

		getVueBean().notifyVueEvent(
				1, 
				9, 
				new Integer(values));
	}


	/**
	 * Retrieve the strategy manager from the 3d model representation.
	 * @return the strategy manager of the model
	 */
	private StrategyManager getStrategy() {
		if (model == null) {
			return null;
		}
		return model.getStrategyManager();
	}

	
	PrioritizedQueue getRequestQueue() {
		return queue;
	}

	
	Enumeration getGroupElements() {
		return groups.elements();
	}


	/**
	 * Returns the group specified by the <code>geometry</code>. If 
	 * no group exists for the specified geometry, one will be 
	 * created, added, and returned. 
	 * @param	geometry the geometry that defines the group to return. 
	 * @return	the existing or created group that has the flags set in
	 * 			<code>geometry</code>.
	 */
	QueueItem getGroup(GeomEntity geometry) {
		if (geometry == null) {
			throw new IllegalArgumentException("Geometry must not be null");
		}
		QueueItem group = null;
		synchronized(groups) {
			// Groups are keyed by geometry flags, so geometries with equal flags share one
			// QueueItem.
			group = (QueueItem)groups.get(geometry.getFlags());
			if (group == null) {
				group = new QueueItem(geometry);
				groups.put(geometry.getFlags(), group);
			}
		}
		return group;
	}


	private void waitForIdle() throws InterruptedException {
		checkState();
		synchronized (getRequestQueue()) {
			// Blocks only when the queue is empty; the wait releases the lock until notifyAll is
			// called.
			if (getRequestQueue().isEmpty()) {
				getRequestQueue().wait();
			}
		}
	}

	/**
	 * Returns null right away if the queue is empty; otherwise it waits until poll yields a group.
	 */
	private QueueItem takeGroup() throws InterruptedException {
		QueueItem group = null;
		if (!getRequestQueue().isEmpty()) {				
			while ((group = getRequestQueue().poll()) == null) {
				checkState(); // the thread could have been interrupted 
				getRequestQueue().wait(); // while waiting for work
			}
		}
		return group;
	}

	/**
	 * Collects the data requests to send to the server.
	 * 
	 * Will not return until data is available to request.
	 * @return an array of data requests, or null if there is no strategy manager.
	 * @throws InterruptedException thrown if the thread is interrupted during a wait.
	 */
	private ModelDataRequest[] collectRequests() throws InterruptedException {
		// Resolution delta already pending counts towards the polygon limit, and a positive value
		// lets the loop skip waiting for new work.
		int newDelta = 0;
		for (int i = 0; i < pendingRequests.size(); i++) {
			newDelta += ((ModelDataRequest)pendingRequests.get(i)).getResolutionDelta();
		}


		synchronized (getRequestQueue()) {
			for (;;) {
				if (newDelta > 0) {
					checkState();
				} else { // we have no items to move forward yet, we must wait
					waitForIdle();
				}

				StrategyManager strategy = getStrategy();
				if (strategy == null) {
					return null;
				}

				// take the polygon limit from the rendering strategy
				int limit = strategy.getPolygonLimit();

				// Keeps taking groups until the accumulated delta reaches the strategy's polygon
				// limit or the queue runs dry.
				while (newDelta < limit) { // collect enough geometry
					QueueItem group = takeGroup();
					if (group == null) { // the queue is empty
						break;
					} else if (!group.isActive()) { // no need to process inactive groups
						continue; // take the next group from the queue
					}

					synchronized(group) {
						GeomEntity geometry = group.getGeometry();
						double value = group.getEndValue();
						int delta = Math.max((int)(value - group.getStartValue()), 0);
						byte flags = group.getAccumulatedFlags();	        			
						// Groups flagged 2 or 4 are property requests and are sent even when they
						// add no new geometry.
						boolean iterate = (flags & 2) == 0 && 
						(flags & 4) == 0;
						if (delta <= 0 && iterate) {
							group.reset();
							continue;
						}

						ModelDataRequest request = null;
						TopologyCounts c = null;
						if (geometry instanceof MeshEntity) {
							c = ((MeshEntity)geometry).getCounts();
						}
						if (c != null) {
							int vertices = c.getFaceCount();
							int connectivity = c.getValence2((int)value);

							// Skips a mesh group when the face count does not exceed the
							// connectivity at the target value, unless a property flag forces the
							// request.
							if (vertices <= connectivity && iterate) {
								group.reset();
								continue;
							}

							request = new ModelDataRequest(
									group.getFlags(), 
									group.getDimension(), 
									vertices, connectivity);
						} else {
							request = new ModelDataRequest(
									group.getFlags(), 
									group.getDimension(), 
									delta);
						}

						pendingRequests.add(request);
						// The group stays locked until updateRequestStates marks its request
						// processed; the start value moves to the requested end value.
						group.setLocked(true);
						group.reset();
						group.setStartValue(value);

						// Priority defaults to the delta, is fixed at 10 for flag 8, and flag 4
						// adds 0.3 of the point count (or 0.3 of the value, or 100 when the value
						// is not positive).
						int priority = delta; 
						if ((flags & 8) != 0) {
							priority = 10;
						}
						if ((flags & 4) != 0) {
							if (c != null) {
								priority += c.getPointCount() * 0.3;
							} else {
								priority += value > 0 ? (value * 0.3) : 100;
							}
						}
						newDelta += priority;
						request.setResolutionDelta(priority);                		
					}
					// The first server call sends a single request so the first data arrives
					// quickly.
					if (firstRequest) {
						firstRequest = false;
						break;
					} 
				}
				// Loops again, waiting for work, until at least one request is pending.
				if (pendingRequests.size() > 0) {
					break;
				}
			}
		}

		return selectRequests(pendingRequests);        
	}

	/**
	 * Takes from the pending requests as many as the free memory allows.
	 * 
	 * @return an array of the selected data requests; empty if none could be selected.
	 * @throws InterruptedException thrown if the thread is interrupted during a wait.
	 */
	private ModelDataRequest[] selectRequests(java.util.ArrayList requests) throws InterruptedException {

		// Keeps a 10 MB reserve; each request is costed at 64 bytes per unit of resolution delta.
		long free = (Memory.getFreeMemory() - 
				(10 * Memory.MEGA_BYTE)) ;

		java.util.ArrayList selection = new java.util.ArrayList();
		for (java.util.Iterator i = pendingRequests.iterator(); i.hasNext(); ) {
			ModelDataRequest request = (ModelDataRequest)i.next();
			long cost = request.getResolutionDelta() * 64;
			// A request with start level -1 is taken whenever any free memory remains, even if its
			// cost exceeds it; selection stops at the first request that does not fit, so order is
			// preserved.
			if (free > cost || (free > 0 && 
					request.getStartResolutionLevel() == -1)) {
				free -= cost;
				selection.add(request);
				i.remove();
			} else {
				break;
			}
		}

		ModelDataRequest[] array = new ModelDataRequest[selection.size()];
		if (selection.size() > 0) {
			selection.toArray(array);
			selection.clear();
		} else {
			// With nothing selected the first time, a garbage collection is requested; the second
			// time the out of memory warning is sent; from then on each call waits 5 seconds.
			idleCount++;
			if (idleCount == 1) {
				System.gc();
			} else {
				if (idleCount == 2) {
					notifyOutOfMemory();
				}
				synchronized(this) { // try again later
					wait(5000);
				}
			}
		}
		return array;
	}

	private void touchGroups(java.util.Vector visitorGeometry) {
		for (int i = 0; visitorGeometry != null && i < visitorGeometry.size(); i++) {
			GeomEntity geometry = (GeomEntity)visitorGeometry.elementAt(i);
			getGroup(geometry).deactivate();
		}        
	}

	/**     
	 * Adds requests for fetching properties of entities.
	 * @param entities the entities to process
	 */
	public final void addPropertiesRequest(VueEntity[] entities) {
		if (entities == null) {
			return;
		}
		synchronized(getRequestQueue()) {
			Vector geometryOfDim2 = new Vector();
			for (int i = 0; i < entities.length; i++) {
				// Entities of type above 6 also get the flag 2 request; every entity gets the flag
				// 4 request.
				if (entities[i].getType() > 6) {
					geometryOfDim2.addElement(entities[i]); 
				}
			}							
			if (geometryOfDim2.size() > 0) {
				VueEntity[] dim2 = new VueEntity[geometryOfDim2.size()];
				geometryOfDim2.copyInto(dim2);
				requestProperties(dim2, (byte) 2);					
			}
			requestProperties(entities, (byte) 4);
		}
	}

	private void requestProperties(VueEntity[] entities, byte flags) {  	
		for (int i = 0; entities != null && i < entities.length; i++) {
			VueEntity entity = entities[i];
			GeomEntity geometry = entity.getGeometry();
			// An entity without its own geometry but with type above 6 uses its parent's geometry.
			if (geometry == null && entity.getType() > 6) {
				geometry = entity.getParent().getGeometry();
			}
			if (geometry != null) {
				QueueItem group = getGroup(geometry);                 
				MeshPointSource points = geometry.getGeometry();
				Evaluator topology = geometry.getTopology();
				if (group != null) {
					// A flag already accumulated on the group is not queued again; new requests
					// jump the queue at maximum priority.
					if ((group.getAccumulatedFlags() & flags) == 0) {
						boolean add = 
							(flags == 2 && points != null && points.isValid()) || 
							(flags == 4 && topology != null && topology.isDegenerate());
						if (add) {
							group.addFlags(flags);
							group.setPriority(Integer.MAX_VALUE);
							getRequestQueue().insert(group);
						}
					}
				}
			} 
			// Recurses into the children whether or not this entity was queued.
			requestProperties(entity.getChildren(), flags);
		}
	}

	/**
	 * Updates the local cache flags and data after the data have been 
	 * streamed from the server.
	 * @param requests the requests that have been processed
	 * @param visitorGeometry the geometry whose groups are deactivated
	 */
	public void updateRequestStates(ModelDataRequest[] requests, java.util.Vector visitorGeometry) {
		synchronized (getRequestQueue()) {
			for (int i = 0; i < requests.length; i++) {
				int flags = requests[i].getGroupID();
				QueueItem group = (QueueItem)groups.get(flags);
				if (group != null) {
					group.setLocked(false);
					// Groups with flag 1 or 8 accumulated move to the next index once their
					// request has been processed.
					if ((group.getAccumulatedFlags() & 9) != 0) {
						group.setIndex(group.getIndex() + 1);
					}
				}
			}


			touchGroups(visitorGeometry);


			// Wakes the loader thread only when there is queued work.
			if (!getRequestQueue().isEmpty()) {
				getRequestQueue().notifyAll();
			}
		}
	}

	@SuppressWarnings("unused")
	private int getResolution(GeomEntity geometry) {
		if (geometry == null) {
			return 0;
		}
		int value = 0;
		if (geometry instanceof MeshEntity) {
			value = ((MeshEntity)geometry).getVertexCount(); 
		} else {
			value = geometry.getCount();
		}                            
		return value;
	}  

	public byte[] get3DEntityAttributes(int[] entityIDs) throws VueRemoteException {
		byte[] data = null;
		try {
			data = getRemoteService().fileGet3DEntityAttributes(entityIDs);
		} catch (VueRemoteException e) {
			getVueBean().getController().notifyAndRestoreDoc(e);
			throw e;
		}
		return data;
	}

	public byte[] getEntityDefinitionsData() throws VueRemoteException {
		byte[] data = null;
		try {
			data = getRemoteService().fileGetEntityDefinitions();
		} catch (VueRemoteException e) {
			getVueBean().getController().notifyAndRestoreDoc(e);			
			throw e;
		}
		return data;
	}
	

	/**
	 * glLoaded is static, so a successful load is done once per JVM; a failure leaves it false and
	 * the next init tries again.
	 */
	private synchronized boolean loadOpenGL() {
		if (glLoaded) {
			return true;
		}
		String os = System.getProperty("os.name");
		String arch = System.getProperty("os.arch");
		Messages.debugMsg(new StringBuffer().append("Initialize OpenGL libs")
				.append(" for OS: ").append(os).append(" ").append(
						"").append(", architecture: ").append(arch).toString());

		JoglLibraryLoader loader = new JoglLibraryLoader(this, os, arch);

		try {
			// Native loading is disabled directly on the event dispatch thread; from other threads
			// it is handed to the event thread with invokeAndWait.
			if (GUIFactory.getUtilities().isEventDispatchThread()) {
				disableNativeLoading();
			} else {
				GUIFactory.getUtilities().invokeAndWait(new StreamingStarter(this));
			}
		    boolean applet = getVueBean().isClientAreaHeavyWeight() || JavaVendor.isUnix() || getVueBean().getProfile().getBoolean("Options", "LoadJAWT", false);
			glLoaded = OpenGLLibraryLoader.load(loader, applet);
		} catch (Exception e) {
			Messages.error(new StringBuffer().append(
			"Exception while loading OpenGL library... failed to initialize OpenGL").toString(), e);
			glLoaded = false;
		} 
		return glLoaded;
	}
	
	private void disableNativeLoading() {
	    NativeLibLoader.disableLoading();
	    com.sun.gluegen.runtime.NativeLibLoader.disableLoading();
	}
	
	private void notifyOutOfMemory() {
		VueEvent event = new VueEvent(
				4, 
				9002, 
				null, 
				"OUT_OF_MEMORY_WARNING");
		getVueBean().getVueEventBroadcaster().notifyListeners(event);
	}
	
	/**
	 * Entry point used to disable native loading from another class.
	 */
	static void disableLoadingFor(Streaming3DLoader loader) {
	    loader.disableNativeLoading();
	}
}
