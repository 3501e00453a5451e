package com.melsanor.vuebean;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvuemesh.GeometryBase;
import com.melsanor.jvuemesh.MeshGeometry;
import com.melsanor.util.Messages;
import com.melsanor.util.Profile;
import com.melsanor.util.RequestHandlerJob;
import com.melsanor.util.RequestListener;
import com.melsanor.util.TransformUtil;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vuebean.event.VueModelListener;

import java.util.Vector;

/**
 * This class is used to queue the requests to the server in order to
 * download the 3D meshes of the visible entities.
 *
 * Requests are ordered by priority; entities that cover more of the current
 * viewport and entities without a loaded mesh come first. The resolution of
 * each request depends on the screen area covered by the entity and on the
 * default mesh resolution of the profile.
 */

public class Streaming3DManager implements VueModelListener, RequestListener
{	
	/*
	 * This object causes the notifier job, if connected, to cancel itself.
	 */
	private static final Object cancelSignal = new Object();

	/**
	 * Constant set to true.
	 */
	private static final boolean alwaysTrue = true;
	/**
	 * Minimum growth of a loaded mesh for a new request
	 */
	private static final int minStep = 25;	// Minimun number of new DLs per step
	/**
	 * Fraction of a mesh's maximum used as the minimum growth for a new request of a loaded mesh.
	 */
	private static final double stepFraction = .01;	// Add x% of the maximum

	/**
	 * Minimum resolution step of the meshes.
	 */
	private static final int minResolutionStep = 100;	// Minimun number of new DLs
	/**
	 * Fraction of the maximum used as the minimum resolution step.
	 */
	private static final double resolutionFraction = .1;	// Add x% of the maximum
	/**
	 * Use only a fraction of the maximum
	 */
	private static final double cacheFraction = .5;
	/**
	 * Counting constants
	 */
	private static final int bytesPerMegabyte = 1024 * 1024;

	// List of ServerRequest
	private final Vector requests = new Vector();
	/**
	 * Object to synchronize accesses to notifierJob.
	 */
	private final Object jobLock = new Object();
	/**
	 * Set by interrupt and cleared by resume; while set, events are neither queued nor processed.
	 */
	private boolean interrupted = false;
	private int maxResolution = -1; // Maximum number of polygons
	private double resolutionScale = -1;

	/**
	 * The VueBean for this vue.
	 */
	private VueBean bean = null;
	/**
	 * Root entity that owns the mesh cache
	 */
	private MeshCache meshCache = null;
	/**
	 * Object used to calculate the memory resources
	 */
	private MemoryEstimator memoryEstimator = null;
	/**
	 * The 3D entities.
	 */
	private VueEntity[] entities = null;
	/**
	 * Vector of non-mesh geometries that have already been requested
	 */
	protected Vector pendingGeometries = null;
	/**
	 * Job that handles the model events received by this manager.
	 */
	private RequestHandlerJob notifierJob = null;
	/**
	 * The memory limit read from the profile
	 */
	private int memoryLimit = 32 * bytesPerMegabyte;


	/**
	 * Streaming3DManager constructor.
	 *
	 * @param bean The VueBean that renders this Vue.
	 * @param meshCache The root entity owning the mesh cache.
	 * @param memoryEstimator MemoryEstimator used to estimate the memory
	 *    resources used by the meshes.
	 */
	Streaming3DManager(VueBean bean, MeshCache meshCache,
		MemoryEstimator memoryEstimator)
	{
		this.bean = bean;
		this.meshCache = meshCache;
		this.memoryEstimator = memoryEstimator;

		// The fields are assigned before this check, so the error names the missing argument only
		// by message.
		if (meshCache == null || bean == null || memoryEstimator == null)
		{
			throw new NullPointerException(
				"VueBean, root and mesh cache should be non null!!");
		}
		// Set the maximum resolution and the resolution scale from the
		// default mesh resolution in the Profile
		Profile profile = getVueBean().getProfile();
		String meshResolution = profile.getString("Options",
			"DefaultMeshResolution", "medium");
		if (meshResolution == null)
		{
			meshResolution = "";
		}
		meshResolution = meshResolution.trim();
		// Unrecognised or empty settings fall back to medium: 2000 and 0.1.
		if (meshResolution.equalsIgnoreCase("low"))
		{
			maxResolution = 1000;
			resolutionScale = 0.05;
		}
		else if (meshResolution.equalsIgnoreCase("high"))
		{
			maxResolution = 3000;
			resolutionScale = 0.15;
		}
		else //  DEFAULT = "MEDIUM"
		{
			maxResolution = 2000;
			resolutionScale = 0.1;
		}

		Messages.msg("Resolution set to " + meshResolution);

		// Get memory limit from the profile
		String st = profile.getString("OPTIONS", "MAXMEMORY", "32");
		// A value that does not parse leaves the 32 default in place.
		try
		{
			memoryLimit = Integer.parseInt(st);
		}
		catch (Throwable t)
		{}
		Messages.msg("Memory limit " + memoryLimit);

		// Get the current 3D entities
		EntityGeometry eg = new EntityGeometry(this);
		entities = this.meshCache.getDescendants(eg);
		pendingGeometries = new Vector();
	}


	/**
	 * Load the 3D meshes which haven't been loaded yet, even if the entities
	 * are not visible.
	 */
	public final void forceLoad(VueEntity[] entities)
	{
		enqueueEntities(entities, true);
	}


	/**
	 * Enqueues the given entities to the fetch thread.
	 */
	private final void enqueueEntities(VueEntity[] val, boolean force)
	{
		if (meshCache == null)
		{
			return;
		}

		synchronized(this.requests)
		{
			for (int i = 0; val != null && i < val.length; ++i)
			{
				enqueueEntity(val[i], force);
			}
		}
	}


	/**
	 * Enqueues the given entity to the fetch thread, or its children if the
	 * entity is not a 3D geometry.
	 *
	 * @param entity The entity to be fetched.
	 */
	private final void enqueueEntity(VueEntity entity, boolean forceLoad)
	{
		synchronized (this.requests)
		{
			// if it's not a 3D mesh geometry, look through its children for one
			if (entity.getType() != 4)
			{
				enqueueEntities(entity.getChildren(), false);
				return;
			}

			// if there's a geometry there
			ServerRequest request = buildRequest(entity, forceLoad);
			if (request == null)
			{
				return;
			}

			// The queue is kept in descending priority; the new request goes ahead of the first
			// element with lower priority.
			int insertPosition = -1;

			// See whether it's in the queue, and whether this is the highest
			// resolution
			for(int i = 0; i < requests.size(); ++i)
			{
				ServerRequest element = (ServerRequest)requests.elementAt(i);
				// Make sure that this is inserted to the proper place in the queue
				if (insertPosition < 0 && element.getPriority() < request.getPriority())
				{
					insertPosition = i;
				}

				// Only one request per geometry is kept; whichever has the higher priority stays,
				// and it takes the higher of the two resolutions.
				if (element.getEntityGeometry() == request.getEntityGeometry())
				{
					if (element.getPriority() < request.getPriority())
					{
						// Find the highest resolution in the queued request
						if (element.getResolution() > request.getResolution())
						{
							request.setResolution(element.getResolution());
						}
						// remove the queued request, the new one replaces it
						requests.removeElementAt(i);
						// Stepping back keeps the loop from skipping the element that moves into
						// the removed slot.
						i -= 1;
						continue;
					}
					else
					{
						// didn't beat what's currently there
						// Find the highest resolution in the queued request
						if (request.getResolution() > element.getResolution())
						{
							element.setResolution(request.getResolution());
						}
						return;
					}
				}
			}
			if (insertPosition < 0)
			{
				requests.addElement(request);
			}
			else
			{
				requests.insertElementAt(request, insertPosition);
			}
			// Threads waiting in getServerRequest are woken.
			requests.notifyAll();
		}
	}





	/**
	 * Convenience method return the notifier job for this session, creating
	 * it if necessary.
	 *
	 * @return Instance of the RequestHandlerJob that this session is using
	 *		to handle events.
	 */
	private final RequestHandlerJob getNotifierJob()
	{
		return ensureNotifierJob(true);
	}


	/**
	 * Utility method that guarantees that the notifier for this session exists
	 * and is not completed. The notifier can be used by objects in the system
	 * as a "private" event queue.
	 *
	 * @param create Indicate that the job should be created if currently null
	 *		or completed
	 *
	 * @return The current job, which may be null if the <code>create</code>
	 *		argument is false or the manager has been destroyed.
	 *
	 * @see RequestHandlerJob#isCompleted()
	 */
	private final RequestHandlerJob ensureNotifierJob(boolean create)
	{
		synchronized (jobLock)
		{
			if (create && getVueBean() != null &&
				(notifierJob == null || notifierJob.isCompleted()))
			{
				notifierJob = new RequestHandlerJob("Streaming3DManagerNotifier " +
					meshCache, this);
				getVueBean().getRootJobGroup().add(notifierJob);
			}

			return notifierJob;
		}
	}


	protected VueBean getVueBean()
	{
		return bean;
	}


	/**
	 * Cancels the notifier job and releases the resources of this manager.
	 */
	public void destroy()
	{
		synchronized (jobLock)
		{
			RequestHandlerJob job = ensureNotifierJob(false);
			if (job != null)
			{
				job.cancel();
			}
			entities = null;
			bean = null;
			meshCache = null;
			memoryEstimator = null;
			notifierJob = null;
		}
		synchronized (requests)
		{
			requests.removeAllElements();
			requests.notifyAll();
		}
	}


	/**
	 * This method process the document model events.
	 * Relevant events on the 3D entities are queued to the notifier job.
	 *
	 * @param event	The VueModelEvent object.
	 */
	public void onModelEvent(VueModelEvent event)
	{
		if (meshCache == null)
		{
			Messages.debugMsg(50, "received and event after destroy()");
			return;
		}
		if (interrupted)
		{
			return;
		}

		if((event.getSource() instanceof Page &&
				((Page)event.getSource()).getDisplayEntity() == meshCache) ||
				event.getSource() == meshCache)
		{
			if (event.getTarget() instanceof VueEntity
				|| event.getTarget() instanceof VueEntity[])
			{
				int type = event.getType();
				if (type == 16 ||
					type == 1 ||
					type == 3 ||
					type == 4 ||
						(type == 5 &&

							VueEntityAttributes.ATTRIB_VISIBILITY ==
								event.getArgument()))
				{
					RequestHandlerJob job = getNotifierJob();
					// Events are queued only when meshCache.getEmptyDisplayList() is nonzero;
					// buildRequest and assignResolution make the same test.
					if (job != null && meshCache.getEmptyDisplayList() != 0)
					{
						job.addRequest(event);
					}
				}
			}
		}
	}


	/**
	 * Process a model event queued by onModelEvent: enqueue the entities
	 * targeted by the event.
	 */
	private void processEvent(VueModelEvent event)
		throws InterruptedException
	{
		// Can't process if is already destroyed
		if (meshCache == null)
			throw new InterruptedException("Can not process an event in a destroyed manager");

		if (event.getType() == 16)
		{
			// Remove the queued mesh requests whose mesh data is available
			synchronized (requests)
			{
				// Walking from the end allows removal during iteration without skipping elements.
				int i = this.requests.size();
				while (i-- > 0)
				{
					GeometryBase gb = ((ServerRequest) this.requests.elementAt(i)).
						getEntityGeometry();
					if (gb instanceof MeshGeometry &&
						((MeshGeometry)gb).getMeshData() != null)
					{
						this.requests.removeElementAt(i);
					}
				}
			}

			// Enqueue the initial entities again
			enqueueEntities(entities, false);
			// Pause before handling further events
			Thread t = Thread.currentThread();
			// Thread.sleep is static; this pauses the notifier thread for one second.
			t.sleep(1000);
		}
		else if (event.getType() == 32
			|| event.getType() == 7)
		{
			// Just skip it
		}
		else
		{
			Object done = event.getTarget();

			if (done instanceof VueEntity)
			{
				enqueueEntity((VueEntity)done, false);
			}
			else if (done instanceof VueEntity[])
			{
				enqueueEntities((VueEntity[])done, false);
			}
		}
	}


	/**
	 * Interrupt this manager, set its "interrupted" bit.
	 */
	public final void interrupt()
	{
		interrupted = true;
		synchronized (jobLock)
		{
			if (notifierJob != null)
			{
				// Signal notifier job to cancel itself
				notifierJob.addRequest(cancelSignal);
			}
		}
		// Wake up threads waiting for requests
		synchronized (requests)
		{
			requests.notifyAll();
		}
	}


	/**
	 * Resume this manager, clear its "interrupted" bit.
	 */
	public final void resume()
	{
		interrupted = false;
		// Wake up threads waiting for requests
		synchronized (requests)
		{
			requests.notifyAll();
		}
	}


	/**
	 * Get a request from the Server manager or null if one is not available.
	 * If waitForRequest is true and the queue is empty, wait once until
	 * notified.
	 *
	 * @param waitForRequest Wait for a request if none is queued
	 *
	 * @return An Object corresponding to the next request to serve. If the
	 *		returned value is null, no request is available.
	 *
	 * @exception InterruptedException If the thread is interrupted while in
	 * 		Object.wait()
	 */
	public ServerRequest getServerRequest(boolean waitForRequest)
		throws InterruptedException
	{
		// See whether we have any requests to process
		synchronized(requests)
		{
			// A single wait; the queue may still be empty after a wakeup by interrupt, resume or
			// destroy, in which case null is returned.
			if (waitForRequest && requests.size() == 0)
			{
				requests.wait();
			}

			MeshCache cache = this.meshCache;
			if (cache != null)
			{
				cache.validate();
			}

			if (requests.size() == 0)
			{
				return null;
			}

			ServerRequest ret = (ServerRequest)requests.elementAt(0);
			requests.removeElementAt(0);
			return ret;
		}
	}


	/**
	 * Create a request for the given entity if it is visible.
	 *
	 * @param entity Entity whose geometry needs be loaded
	 * @return The newly created request
	 */
	private final ServerRequest createRequest(VueEntity entity)
	{
		return buildRequest(entity, false);
	}


	/**
	 * Create a request for the given entity.
	 *
	 * @param entity Entity whose geometry needs be loaded
	 * @param force true if the request should be created even if the
	 *        entitiy is not visible
	 *
	 * @return The newly created request, or null if no request is needed.
	 */
	private final ServerRequest buildRequest(VueEntity entity, boolean force)
	{
		// Nothing can be requested without a transform
		if ( meshCache.getEmptyDisplayList() == 0)
		{
			Messages.debugMsg("Unable to process request, transform not available");
			return null;
		}

		if (!force && !Vue3DUtil.isVisible(entity))
		{
			return null;
		}

		// See if this geometry already has a mesh
		GeometryBase gb = meshCache.getGeometry(entity);

		if (gb instanceof MeshGeometry)
		{
			MeshGeometry mg = (MeshGeometry)gb;
			if (mg == null)
			{
				return null;
			}


			// See if it's too big
			if (mg != null)
			{
				int memorySize = (int)memoryEstimator.estimateSize(mg);
				// max memory size
				int maximum = (mg.getMeshData() == null) ? 0 :
					mg.getMeshData().getMaximum();

				// A mesh at or past its maximum is not requested; when no maximum is known, any
				// mesh with a nonzero size estimate is not requested either.
				if ((maximum > 0 &&	memorySize >= maximum) ||
					(maximum <= 0 && memorySize > 0))
				{
					return null;
				}
			}
		}
		// Other geometries are requested only once
		else if (gb != null)
		{
			// A loadable non-mesh geometry is requested only once; it stays in pendingGeometries
			// after that.
			if (gb.isLoadable() && (pendingGeometries.indexOf(gb) < 0))
			{
				pendingGeometries.addElement(gb);
			}
			else
			{
				return null;
			}
		}

		GeometryRequest ret = new GeometryRequest(this, entity, gb);
		if (assignResolution(ret))
		{
			return ret;
		}
		if (gb != null && !(gb instanceof MeshGeometry))
		{
			pendingGeometries.removeElement(gb);
		}
		return null;
	}


	/**
	 * Query the view3d layer for the bounding rectangle of the entity on the
	 * client device.
	 */
	private final PAN_Rectangle getEntityBounds(VueEntity entity)
	{
		if (meshCache == null || entity == null)
		{
			return null;
		}

		// use the group's hierarchical transform to convert the local bbox to root/world space
		HMatrix transform = entity.getEntityTransform().getCompleteTransform(null);
		PAN_CtlPolygon poly = Vue3DUtil.getPolygon(
			entity.getEntityInfo().getBoundingBox(null),
				new PAN_CtlPolygon(8));
		PAN_CtlPolygon worldCoordinates =
			TransformUtil.transform(transform, poly, poly);
		// transform from world space to device coordinates
		worldCoordinates = meshCache.toDevice(
					worldCoordinates, worldCoordinates);

		PAN_CtlRange rect = Vue3DUtil.getBoundingBox(worldCoordinates, null);

		return rect == null ? null : new PAN_Rectangle(rect);
	}


	/**
	 * Assign a resolution and a priority to the request, from the screen
	 * area covered by the entity and the size of its loaded mesh.
	 *
	 * @param request Request to which a resolution is assigned.
	 *
	 * @return true if the request should be sent.
	 */
	private final boolean assignResolution(ServerRequest request)
	{
		if (request == null || meshCache.getEmptyDisplayList() == 0)
		{
			return false;
		}

		int currentSize = 0;
		int minDelta = minStep;
		int minResolutionDelta = minResolutionStep;
		int resolutionLimit = this.maxResolution;
		int maximum;

		GeometryBase gb = request.getEntityGeometry();
		if (gb instanceof MeshGeometry)
		{
			MeshGeometry g = (MeshGeometry)gb;
			// Estimate the memory used by this mesh
			currentSize = (int)memoryEstimator.estimateSize(g);
			maximum = (g.getMeshData() == null) ? 0 :
				g.getMeshData().getMaximum();
			if (maximum > 0)
			{
				if (currentSize >= maximum)
				{
					return false;
				}
				minDelta = Math.max(minStep, (int)(stepFraction * maximum));
				minResolutionDelta = Math.max(minResolutionStep,
					(int)(resolutionFraction * maximum));
				resolutionLimit = Math.min(this.maxResolution, (int)(cacheFraction * maximum));
			}
		}
		else
		{
			// Non-mesh geometries use a maximum of 1, so their resolution never exceeds 1.
			maximum = 1;
		}

		PAN_Rectangle vp = new PAN_Rectangle(this.meshCache.getClientRect(null));
		PAN_Rectangle bbox = getEntityBounds(request.getEntity());
		// An entity with no loaded data is considered even outside the viewport, and a loaded one
		// only when it meets the viewport.
		if (bbox != null && (currentSize <= 0 || vp.intersects(bbox)))
		{
			PAN_Rectangle overlap = new PAN_Rectangle();
			PAN_Rectangle.intersect(vp, bbox, overlap);

			double objectArea = 0;
			double viewportArea = 0;

			if (!bbox.isEmpty())
			{
				objectArea = bbox.getWidth() * bbox.getHeight();
			}
			if (!overlap.isEmpty())
			{
				viewportArea = overlap.getWidth() * overlap.getHeight();
			}

			// The part of the entity inside the viewport weighs most
			int batchSize = (int)(resolutionScale * (.3 * objectArea + .7 *
				viewportArea)) - currentSize;

			// A loaded mesh is requested again only for a large enough step
			if (currentSize > 0 && batchSize <= minDelta)
			{
				return false;
			}

			// The step is clamped between minResolutionDelta and resolutionLimit, so a small
			// object still gets at least minResolutionDelta.
			batchSize = Math.max(Math.min(batchSize, resolutionLimit), minResolutionDelta);
			// no need to over shoot if we know the maximum
			if (maximum > 0 && (maximum - (currentSize + batchSize)) <
				minResolutionDelta)
			{
				batchSize = (maximum - currentSize);
			}
			// Never go beyond the maximum
			if (maximum != 0)
			{
				batchSize = Math.min(batchSize, maximum - currentSize);
			}
			request.setResolution(currentSize + batchSize);
			// Give visible unloaded objects more priority
			final double boost = 1000000;
			// Unloaded entities get an extra million so they always rank above loaded ones of any
			// visible area below that.
			request.setPriority((currentSize == 0) ? boost + viewportArea :
				viewportArea);
			return true;
		}
		return false;
	}


	/**
	 * This method is used to process all the incoming requests included in
	 * notifier jobs.
	 */
	public void processRequest(Object request)
	{
		// The cancel signal arrives through the job's own queue, so the job cancels from its own
		// thread after earlier requests.
		if (request == cancelSignal)
		{
			try
			{
				getNotifierJob().cancel();
			}
			catch (NullPointerException npe)
			{
				// Ignore here
			}
		}
		else if (!interrupted)
		{
			try
			{
				VueModelEvent event = (VueModelEvent)request;

				processEvent((VueModelEvent)request);
			}
			catch (InterruptedException ex)
			{
				Messages.debugMsg(50, "VueModelEvent processing interrupted in Streaming3DManager", ex);
			}
		}
	}

} // Streaming3DManager
