package com.melsanor.jvue3d.common;

import com.melsanor.common.PMIProfile;
import com.melsanor.common.SMConfiguration;
import com.melsanor.core.HMatrix;
import com.melsanor.core.ModelDataRequest;
import com.melsanor.core.NodeModifier;
import com.melsanor.core.PAN_CtlMinimumDistance;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.Transform;
import com.melsanor.core.VueRemoteException;
import com.melsanor.geom3d.AttributeHandler;
import com.melsanor.geom3d.GeomEntity;
import com.melsanor.geom3d.AttributeReader;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.job.JobGroup;
import com.melsanor.job.RequestHandlerJob;
import com.melsanor.job.RequestListener;
import com.melsanor.jvue3d.SectioningOptions;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueCamera;
import com.melsanor.jvue3d.VueConstraintSystem;
import com.melsanor.jvue3d.VueCoordinateSystem;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.VueEntityDefinition;
import com.melsanor.jvue3d.VueHighlight;
import com.melsanor.jvue3d.VueLighting;
import com.melsanor.jvue3d.VueMassProperties;
import com.melsanor.jvue3d.VueModel;
import com.melsanor.jvue3d.VueModelAttributes;
import com.melsanor.jvue3d.VueRayTrace;
import com.melsanor.jvue3d.VueSectioning;
import com.melsanor.jvue3d.VueSelector;
import com.melsanor.jvue3d.VueSettings;
import com.melsanor.jvue3d.constraints.ConstraintSystemImpl;
import com.melsanor.jvue3d.strategy.IncrementalStrategy;
import com.melsanor.jvue3d.strategy.PageLimitStrategy;
import com.melsanor.jvue3d.strategy.ResourceStrategy;
import com.melsanor.jvue3d.strategy.ScreenAreaStrategy;
import com.melsanor.jvue3d.strategy.StrategyManager;
import com.melsanor.jvue3d.strategy.ViewTree;
import com.melsanor.util.IntHashtable;
import com.melsanor.util.Messages;
import com.melsanor.util.Profile;
import com.melsanor.util.Util;
import com.melsanor.vuebean.event.VueModelEvent;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Abstract base VueModel implementation.
 * 
 */
public abstract class AbstractVueModel extends SceneEntity implements VueModel,
		RequestListener {

	/** The client rect. */
	private Rectangle clientRect;

	/** The camera. */
	private RenderSettings camera;

	/** The selector. */
	private VueSelector selector;

	/** The ray trace. */
	private VueRayTrace rayTrace;

	/** The highlight. */
	private VueHighlight highlight;

	/** The sectioning. */
	private VueSectioning sectioning;

	/** The coordinate system. */
	private VueCoordinateSystem coordinateSystem;

	/** The strategy manager. */
	private StrategyManager strategyManager;

	/** The geometry manager. */
	private MeshCache geometryManager;

	/** The entity definitions by type. */
	private final HashMap entityDefinitionsByType = new HashMap(23);

	/** The entity definitions. */
	private final Vector entityDefinitions = new Vector();

	/** The index of all entities, hashed by ID. */
	private final IntHashtable entitiesById = new IntHashtable();

	/** The entities by geometry. */
	private final IntHashtable entitiesByGeometry = new IntHashtable();

	/** The layers. */
	private PAN_LAYER[] layers = null;

	/**
	 * Creates a new AbstractVueModel object.
	 */
	protected AbstractVueModel() {
		super(0, 1, null);
		clientRect = null;
		this.camera = new RenderSettings(this);
		this.selector = new EntitySelection(this);
		this.rayTrace = new RayTraceImpl(this);
		this.highlight = new HighlightManager(this);
		this.sectioning = new ModelSectioning(this);
		this.coordinateSystem = new CoordinateSystemManager(this);
		this.strategyManager = new StrategyManager(this);
		this.geometryManager = new MeshCache(this);
	}

	/**
	 * The copy constructor.
	 *
	 * @param src the src
	 */
	protected AbstractVueModel(AbstractVueModel src) {
		// this() creates fresh helper objects for the copy. Children are cloned for the new model
		// rather than shared with the source.
		this();
		setGeometry(getGeometry());
		entityInfo = new EntityBoundingBoxTransform(this, src.entityInfo
				.getBoundingBox(null));
		entityAttributes = new EntityAttributes(this,
				(EntityAttributes) src.entityAttributes);
		entityTransform = new EntityTransform(this, src.entityTransform
				.getPartTransform(null));
		VueEntity[] children = src.getChildren();
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				addChild(((SceneEntity) children[i]).cloneFor(this));
			}
		}

		strategyManager.initialize(src.getJobGroup());
	}

	/**
	 * Clone model.
	 *
	 * @return the vue model returns null because cloning a VueModel is not
	 * supported
	 */
	public final VueModel cloneModel() {
		return null;
	}

	/**
	 * Convenience method to extract geometry from a scene entity.
	 *
	 * @param entity the entity
	 *
	 * @return the gEOM entity
	 */
	protected final GeomEntity geometryOf(VueEntity entity) {
		return (entity instanceof SceneEntity) ? (((SceneEntity) entity)
				.getGeometry()) : null;
	}

	/**
	 * {@inheritDoc}
	 */
	public void add(VueEntity child, VueEntity parent) {
		if (parent instanceof SceneEntity) {
			((SceneEntity) parent).addChild(child);
			fireEvent(VueModelEvent.ONENTITYADDED, child,
					null);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void add(VueEntity[] children, VueEntity parent) {
		for (int i = 0; ((children != null) && (i < children.length)); i++) {
			if (children[i] != null) {
				add(children[i], parent);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void delete(VueEntity entity) {
		// Index entries and geometry registrations are removed for the whole subtree before the
		// entity is detached. Deleting an entity without a SceneEntity parent still drops it from
		// the indexes but fires no event.
		unindexEntity(entity);
		unregisterGeometryEntity(entity);
		VueEntity parent = entity.getParent();
		if (parent instanceof SceneEntity) {
			((SceneEntity) parent).removeChild(entity);
			((SceneEntity) parent).invalidateUp();
			// remove from strategy manager's render state
			ViewTree renderState = getStrategyManager().getRenderState();
			if (renderState != null) {
				renderState.removeEntity(entity);
			}
			fireEvent(VueModelEvent.ONENTITYDELETED,
					entity, null);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void delete(VueEntity[] entities) {
		for (int i = 0; ((entities != null) && (i < entities.length)); i++) {
			if (entities[i] != null) {
				delete(entities[i]);
			}
		}
	}

	/**
	 * Sets the client rect.
	 *
	 * @param newRect the new client rect
	 */
	public void setClientRect(Rectangle newRect) {
		if (newRect == null) {
			Messages.error("Can't set null client rectangle!");
			return;
		}

		// Negative sizes are flipped and zero becomes 1, so later divisions by width and height
		// never divide by zero. The caller's rectangle is modified in place and then kept as the
		// client rect.
		newRect.width = Math.max(Math.abs(newRect.width), 1);
		newRect.height = Math.max(Math.abs(newRect.height), 1);

		// Only a change in size matters; a move with the same width and height is ignored and the
		// stored rectangle is not replaced.
		if (clientRect != null && clientRect.width == newRect.width
				&& clientRect.height == newRect.height) {
			return;
		}

		// On the first call there is no old rectangle, so the ratio is 1 and the extents are not
		// shifted.
		Rectangle oldRect = (clientRect == null) ? newRect : clientRect;
		clientRect = newRect;

		// adjust view extents
		PAN_CtlRange viewExtents = getViewExtents(null);
		if (viewExtents != null && oldRect != null) {
			// Keeps the view centred while the window resizes: each side of the extents moves by
			// half the change in world size. Example: width 100 to 200 with extents 10 wide gives
			// dx = (2 - 1) * 10 / 2 = 5, so min moves by +5 and max by -5.
			double dx = ((double) newRect.width / oldRect.width - 1.0)
					* viewExtents.width() / 2.0;
			double dy = ((double) newRect.height / oldRect.height - 1.0)
					* viewExtents.height() / 2.0;

			viewExtents.min.offset(dx, dy);
			viewExtents.max.offset(-dx, -dy);

			((RenderSettings) getCamera()).applyClipVolume(viewExtents,
					false);
			// notify
			fireEvent(VueModelEvent.ONMODELVIEWTRANSFORM, this, null);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public Rectangle getClientRect(Rectangle rectangle) {
		if (clientRect == null) {
			rectangle = null;
		} else if (rectangle == null) {
			rectangle = new Rectangle(clientRect);
		} else {
			rectangle.setBounds(clientRect);
		}

		return rectangle;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setViewExtents(PAN_CtlRange range) {
		getCamera().setClipVolume(range);
		fireEvent(VueModelEvent.ONMODELVIEWTRANSFORM, this, null);
	}

	/**
	 * {@inheritDoc}
	 */
	public PAN_CtlRange getViewExtents(PAN_CtlRange range) {
		return getCamera().getClipVolume(range);
	}

	/**
	 * {@inheritDoc}
	 */
	public PAN_CtlPoint worldToClient(PAN_CtlPoint worldPoint,
			PAN_CtlPoint clientPoint) {
		HMatrix m = camera.getProjectionTransform();
		if (getCamera().isPerspectiveView()) {
			double[] in = { worldPoint.x, worldPoint.y, worldPoint.z, 1.0 };
			double[] out = m.transform(in, in);
			// A homogeneous w near zero means the point projects to infinity, so null is returned
			// instead of dividing.
			if (Math.abs(out[3]) < 1e-8) {
				return null;
			}
			out[0] /= out[3];
			out[1] /= out[3];
			out[2] /= out[3];

			if (clientPoint == null) {
				clientPoint = new PAN_CtlPoint();
			}

			// Maps normalized device coordinates in [-1, 1] to pixels, and flips y so that 0 is
			// the top edge. Example: out[0] = 0 with x = 0 and width 200 gives 100, the centre.
			// Needs a client rect to have been set.
			clientPoint.x = clientRect.x + ((out[0] * 0.5 + 0.5) * clientRect.width);
			clientPoint.y = clientRect.height - (clientRect.y + (out[1] * 0.5 + 0.5) * clientRect.height);
			// Depth is mapped from [-1, 1] to [0, 1].
			clientPoint.z = out[2] * 0.5 + 0.5;
		} else {
			clientPoint = m.transform(worldPoint, clientPoint);
		}

		return clientPoint;
	}

	/**
	 * {@inheritDoc}
	 */
	public PAN_CtlPoint clientToWorld(PAN_CtlPoint clientPoint,
			PAN_CtlPoint worldPoint) {
		HMatrix m = camera.getUnprojectionTransform();
		if (getCamera().isPerspectiveView()) {
			// Reverses worldToClient: y is flipped first, then the pixel is mapped back to [-1, 1]
			// and depth from [0, 1] to [-1, 1].
			double[] in = { clientPoint.x, clientRect.height - clientPoint.y,
					clientPoint.z, 1.0 };

			// conv to canon scr coords
			in[0] = (((in[0] - clientRect.x) / (clientRect.width)) * 2.0) - 1.0;
			in[1] = (((in[1] - clientRect.y) / (clientRect.height)) * 2.0)
					- 1.0;
			in[2] = in[2] * 2.0 - 1.0;

			double[] out = m.transform(in, in);
			// Points that unproject to w near zero have no finite world position, so null is
			// returned.
			if (Math.abs(out[3]) < 1e-8) {
				return null;
			}

			if (worldPoint == null) {
				worldPoint = new PAN_CtlPoint();
			}

			worldPoint.x = out[0] / out[3];
			worldPoint.y = out[1] / out[3];
			worldPoint.z = out[2] / out[3];
		} else {
			worldPoint = m.transform(clientPoint, worldPoint);
		}

		return worldPoint;
	}

	/**
	 * {@inheritDoc}
	 */
	public VueCamera getCamera() {
		return this.camera;
	}

	/**
	 * {@inheritDoc}
	 */
	public VueLighting getLighting() {
		return this.camera;
	}

	/**
	 * {@inheritDoc}
	 */
	public VueSettings getSettings() {
		return this.camera;
	}

	/**
	 * {@inheritDoc}
	 */
	public VueSelector getSelector() {
		return this.selector;
	}

	/**
	 * {@inheritDoc}
	 */
	public VueRayTrace getRayTrace() {
		return this.rayTrace;
	}

	/**
	 * {@inheritDoc}
	 */
	public VueHighlight getHighlight() {
		return this.highlight;
	}

	/**
	 * Clears the current selection.
	 */
	protected void clearSelection() {
		((EntitySelection) getSelector()).clear();
	}

	/**
	 * {@inheritDoc}
	 */
	public VueSectioning getSectioning() {
		return this.sectioning;
	}

	/**
	 * {@inheritDoc}
	 */
	public VueCoordinateSystem getCoordinateSystem() {
		return coordinateSystem;
	}

	/**
	 * {@inheritDoc}
	 */
	public PAN_CtlMinimumDistance getMinimumDistance(VueEntity[] entitySet1,
			VueEntity[] entitySet2) {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public VueMassProperties getMassProperties(VueEntity[] entities) {
		if (entities == null) {
			entities = new VueEntity[] { this };
		}
		prepareEntities(entities);
		EntityMassProperties mpe = new EntityMassProperties(entities);
		VueEntityAttributes modelAtt = getEntityAttributes();
		Object attValue = modelAtt
				.getEffectiveAttribute(VueModelAttributes.ATTRIB_SHEET_LOGIC);
		if (attValue != null) {
			mpe.setSheetLogic(((Integer) attValue).intValue());
		}

		attValue = modelAtt
				.getEffectiveAttribute(VueModelAttributes.ATTRIB_MESH_LOGIC);
		if (attValue != null) {
			mpe.setMeshLogic(((Integer) attValue).intValue());
		}

		return mpe;
	}

	/**
	 * {@inheritDoc}
	 */
	public VueConstraintSystem getConstraintSystem() {
		return new ConstraintSystemImpl();
	}

	/**
	 * {@inheritDoc}
	 */
	public VueEntity getEntity(int instanceId) {
		synchronized (this.entitiesById) {
			return ((VueEntity) entitiesById.get(instanceId));
		}
	}

	/**
	 * Camera-related transformations.
	 *
	 * @param from the from
	 * @param to the to
	 *
	 * @return the result
	 */
	private PAN_CtlPoint cameraTransformPoint(PAN_CtlPoint from,
			PAN_CtlPoint to) {
		return camera.worldToDevice(from, to);
	}

	/**
	 * Camera inverse transform point.
	 *
	 * @param from the from
	 * @param to the to
	 *
	 * @return the result
	 */
	private PAN_CtlPoint cameraInverseTransformPoint(PAN_CtlPoint from,
			PAN_CtlPoint to) {
		return camera.deviceToWorld(from, to);
	}

	/**
	 * Copy view matrix.
	 *
	 * @param matrix the matrix
	 *
	 * @return Returns a copy of camera view matrix.
	 */
	protected Transform copyViewMatrix(HMatrix matrix) {
		HMatrix cameraMatrix = camera.getProjectionTransform();
		if (matrix == null) {
			matrix = new HMatrix(cameraMatrix);
		} else {
			matrix.setMatrix(cameraMatrix);
		}
		return matrix;
	}

	/**
	 * Copy inverse view matrix.
	 *
	 * @param matrix the matrix
	 *
	 * @return Returns a copy of inverse camera view matrix.
	 */
	protected Transform copyInverseViewMatrix(HMatrix matrix) {
		HMatrix cameraMatrix = camera.getUnprojectionTransform();
		if (matrix == null) {
			matrix = new HMatrix(cameraMatrix);
		} else {
			matrix.setMatrix(cameraMatrix);
		}
		return matrix;
	}

	/**
	 * Fire event.
	 *
	 * @param eventType the event type
	 * @param source the source
	 * @param param the param
	 */
	protected void fireEvent(int eventType, Object source, Object param) {
		fireEventWithFlag(eventType, source, param, false);
	}

	/**
	 * Gets the profile2.
	 *
	 * @return the profile2
	 */
	public abstract Profile getProfile();

	/**
	 * Open resource.
	 *
	 * @param id the id
	 *
	 * @return the input stream
	 */
	public abstract InputStream openResource(String id);

	/**
	 * Fire event with flag.
	 *
	 * @param eventType the event type
	 * @param source the source
	 * @param param the param
	 * @param wait the wait
	 */
	protected abstract void fireEventWithFlag(int eventType, Object source,
			Object param, boolean wait);

	/**
	 * Sets the property.
	 *
	 * @param name the name
	 * @param value the value
	 */
	protected abstract void setProperty(String name, String value);

	/**
	 * Gets the layers.
	 *
	 * @return the layers
	 */
	protected abstract PAN_LAYER[] getLayers();

	/**
	 * Gets the job group.
	 *
	 * @return the job group
	 */
	protected abstract JobGroup getJobGroup();

	/**
	 * Gets the request handler.
	 *
	 * @return the request handler
	 */
	protected abstract RequestHandlerJob getRequestHandler();

	/**
	 * Apply geometry scale.
	 *
	 * @param ent the ent
	 * @param type the type
	 * @param distance the distance
	 */
	protected abstract void applyGeometryScale(GeomEntity ent, int type,
			double distance);

	/**
	 * Apply geometry flags.
	 *
	 * @param ent the ent
	 * @param flags the flags
	 */
	protected abstract void applyGeometryFlags(GeomEntity ent, byte flags);

	/**
	 * Prepare entities.
	 *
	 * @param entities the entities
	 */
	protected abstract void prepareEntities(VueEntity[] entities);

	/**
	 * Get3 d entity attributes.
	 *
	 * @param ids the ids
	 *
	 * @return the byte[]
	 *
	 * @throws VueRemoteException the vue remote exception
	 */
	protected abstract byte[] get3DEntityAttributes(int[] ids)
			throws VueRemoteException;

	/**
	 * Gets the entity definitions data.
	 *
	 * @return the entity definitions data
	 *
	 * @throws VueRemoteException the vue remote exception
	 */
	protected abstract byte[] getEntityDefinitionsData()
			throws VueRemoteException;

	/**
	 * Gets the geometry id map.
	 *
	 * @return the geometry id map
	 */
	protected abstract Map getGeometryIdMap();

	/**
	 * Checks if is layer visible.
	 *
	 * @param ent the ent
	 *
	 * @return true, if is layer visible
	 */
	private boolean isLayerVisible(VueEntity ent) {
		// Entities with no layer table, no layer index, an index out of range or no layer at that
		// slot count as visible; only a layer whose state is 0 hides them.
		boolean visible = true;
		// The table is built lazily on first use and cleared by resetLayers. If getLayers returns
		// null, a rebuild is tried on every call.
		if (layers == null) {
			buildLayerTable();
		}

		int length = (layers == null) ? 0 : layers.length;
		if (length > 0 && ent.getEntityAttributes() != null) {
			Object value = ent
					.getEntityAttributes()
					.getPartAttribute(VueEntityAttributes.ATTRIB_LAYERINDEX);
			if (value != null && (value instanceof Integer)) {
				int id = ((Integer) value).intValue();
				if (id >= 0 && id < length) {
					PAN_LAYER layer = layers[id];
					if (layer != null) {
						visible = !(layer.getState() == 0);
					}
				}
			}
		}

		return visible;
	}

	/**
	 * Resets the layers.
	 */
	protected void resetLayers() {
		this.layers = null;
	}

	/**
	 * Builds the layer table.
	 */
	private void buildLayerTable() {
		PAN_LAYER[] ls = getLayers();
		if (ls == null) {
			return;
		}

		if (ls.length == 0) {
			layers = new PAN_LAYER[0];
		} else {
			int maxId = 0;
			for (int i = 0; i < ls.length; i++) {
				maxId = Math.max(maxId, (int) ls[i].getID());
			}

			// The table is indexed by layer id, so it is sized to the largest id plus one and any
			// gaps stay null. Example: ids {0, 3} give length 4.
			layers = new PAN_LAYER[maxId + 1];
			for (int i = 0; i < ls.length; i++) {
				int layerId = (int) ls[i].getID();
				layers[layerId] = ls[i];
			}
		}
	}

	/**
	 * Checks if is any visible.
	 *
	 * @param ent the ent
	 *
	 * @return true, if is any visible
	 */
	protected boolean isAnyVisible(VueEntity ent) {
		boolean visible = false;
		// An entity with children counts as visible if any descendant is visible, or else if it
		// has its own geometry and that geometry is visible.
		if (ent.getChildCount() > 0) {
			VueEntity[] children = ent.getChildren();
			for (int i = 0; !visible && children != null && i < children.length; i++) {
				visible |= isAnyVisible(children[i]);
			}

			if (!visible && ent.getGeometry() != null) {
				visible = isEntityVisible(ent);
			}
		} else {
			visible = isEntityVisible(ent);
		}

		return visible;
	}

	/**
	 * Are ancestors visible.
	 *
	 * @param ent the ent
	 *
	 * @return true, if are ancestors visible
	 */
	private boolean areAncestorsVisible(VueEntity ent) {
		VueEntity parent = ent.getParent();
		// Goes up the chain of parents and stops at the first ancestor on a hidden layer.
		boolean visible = true;
		while (visible && parent != null) {
			visible = isLayerVisible(parent);
			parent = parent.getParent();
		}

		return visible;
	}

	/**
	 * Checks if is entity visible.
	 *
	 * @param ent the ent
	 *
	 * @return true, if is entity visible
	 */
	public boolean isEntityVisible(VueEntity ent) {
		if (ent == null) {
			Messages.debugMsg("Failed to check entity visibility: Entity not valid");
			return false;
		}

		return Vue3DUtil.isVisible(ent) && Vue3DUtil.isDisplayable(ent)
				&& isLayerVisible(ent);
	}

	/**
	 * Load model data.
	 *
	 * @param requests the requests
	 * @param buffer the buffer
	 */
	public void loadModelData(ModelDataRequest[] requests, byte[] buffer) {
		Vector results = new Vector();
		try {
			if (buffer != null) {
				final Vector entities = new Vector();
				boolean success = false;
				OutOfMemoryError oome = null;
				try {
					success = GeometryReleaser.loadMeshData(this, entities,
							buffer, results);
				} catch (OutOfMemoryError ex) {
					oome = ex;
				}

				// An OutOfMemoryError while reading is reported, and whatever entities were read
				// before it are still processed.
				if (!success) {
					Messages.error("Failed to process model data", oome);
				}

				int size = entities.size();
				if (size > 0) {
					SceneEntity[] sources = new SceneEntity[size];
					entities.copyInto(sources);

					PAN_CtlRange box = new PAN_CtlRange();
					PAN_CtlRange box_geo = new PAN_CtlRange();
					for (int i = 0; i < sources.length; i++) {
						SceneEntity ent = sources[i];
						// Entities whose stored initial box differs from the new geometry bounds
						// by more than 1/10000 get their cached bounds invalidated up the tree.
						if (ent.getGeometry() != null) {
							// check if current bounding box is valid
							boolean validBox = (ent.getEntityInfo()
									.getInitialBoundingBox(box) != null);
							boolean validGeometryBox = validBox && (ent.getGeometry()
									.getBoundsOf(box_geo) != null);
							if (validBox && validGeometryBox
									&& !box.equals(box_geo, 1 / 10000.0)) {
								ent.invalidateUp();
							}
						}
					}
					getStrategyManager().updateEntities(sources);
					// notify
					fireEvent(VueModelEvent.ONENTITYCHANGED, sources,
							null);
				}
			}
		} catch (Throwable ex) {
			Messages.error("Error while processing model data", ex);
		} finally {
			if (requests != null) {
				// notify subclasses
				onModelDataLoaded(requests, results);
			}

			getStrategyManager().runJob();
		}
	}

	/**
	 * Maps a world point to client coordinates.
	 *
	 * @param worldPoint the world point
	 * @param clientPoint the client point
	 *
	 * @return the screen position
	 */
	public PAN_CtlPoint worldToClientPoint(PAN_CtlPoint worldPoint,
			PAN_CtlPoint clientPoint) {
		return worldToClient(worldPoint, clientPoint);
	}

	/**
	 * Transforms a world polygon to screen coordinates.
	 *
	 * @param worldPoly the world poly
	 * @param clientPoly the client poly
	 *
	 * @return the pAN_CtlPolygon image
	 */
	public PAN_CtlPolygon worldToClient(PAN_CtlPolygon worldPoly,
			PAN_CtlPolygon clientPoly) {
		if (clientPoly == null) {
			clientPoly = new PAN_CtlPolygon(worldPoly.npoints);
		}

		// The target polygon is grown to fit, its cached bounds are cleared, and each point is
		// transformed into the existing point objects.
		clientPoly.ensureCapacity(worldPoly.npoints);
		clientPoly.bounds = null;
		for (int i = 0; i < worldPoly.npoints; i++) {
			worldToClient(worldPoly.points[i], clientPoly.points[i]);
		}

		clientPoly.npoints = worldPoly.npoints;
		return clientPoly;
	}

	/**
	 * Maps a client point to world coordinates.
	 *
	 * @param clientPoint the client point
	 * @param worldPoint the world point
	 *
	 * @return the world position
	 */
	public PAN_CtlPoint clientToWorldPoint(PAN_CtlPoint clientPoint,
			PAN_CtlPoint worldPoint) {
		return clientToWorld(clientPoint, worldPoint);
	}

	/**
	 * Transforms a screen polygon to world coordinates.
	 *
	 * @param clientPoly the client poly
	 * @param worldPoly the world poly
	 *
	 * @return the pAN_CtlPolygon image
	 */
	public PAN_CtlPolygon clientToWorld(PAN_CtlPolygon clientPoly,
			PAN_CtlPolygon worldPoly) {
		if (worldPoly == null) {
			worldPoly = new PAN_CtlPolygon(clientPoly.npoints);
		}

		worldPoly.ensureCapacity(clientPoly.npoints);
		worldPoly.bounds = null;
		for (int i = 0; i < clientPoly.npoints; i++) {
			clientToWorld(clientPoly.points[i], worldPoly.points[i]);
		}

		worldPoly.npoints = clientPoly.npoints;
		return worldPoly;
	}

	/**
	 * Equals.
	 *
	 * @param o the o
	 *
	 * @return true, if successful
	 */
	public boolean equals(Object o) {
		return this == o;
	}

	/**
	 * {@inheritDoc}
	 */
	public VueEntity loadChildEntity(VueEntity parent, byte[] bytes, int id,
			Map geoIdMapping) throws IOException, InterruptedException {
		VueEntity child = null;

		if (bytes == null) {
			return null;
		}

		if (parent == null) {
			parent = this;
		}

		int initialVisibility = getProfile().getInteger("Options",
				"InitialVisibility", 0);
		GeometryReleaser.buildEntityTree(this, parent, bytes, initialVisibility,
				geoIdMapping);
		((SceneEntity) parent).invalidateUp();

		// search parent for new child, by id
		for (int j = parent.getChildCount() - 1; j >= 0; j--) {
			child = ((SceneEntity) parent).getChild(j);
			if (child.getID() == id) {
				break;
			}

			child = null;
		}

		// add to render state
		if (child != null) {
			ViewTree renderState = getStrategyManager().getRenderState();
			if (renderState != null) {
				renderState.addEntity(renderState.findNode(parent), child);
			}

			// notify
			fireEvent(VueModelEvent.ONENTITYADDED, child, null);
		}

		getStrategyManager().runJob();

		// With initial visibility 0, the model's PMI view visibility array is cleared from the new
		// child's user attributes.
		if (child != null && 0 == initialVisibility) {
			int[] viewVisibility = (int[]) getEntityAttributes()
					.getUserAttribute(
							VueModelAttributes.ATTRIB_PMI_VIEW_VISIBILITY);
			((EntityAttributes) child.getEntityAttributes())
					.clearUserAttribute(viewVisibility);
		}

		return child;
	}

	/**
	 * {@inheritDoc}
	 */
	public void loadModel(byte[] buffer, Map geoIdMapping) throws IOException,
			InterruptedException {
		int initialVisibility = getProfile().getInteger("Options",
				"InitialVisibility", 0);

		GeometryReleaser.buildEntityTree(this, null, buffer, initialVisibility,
				geoIdMapping);

		// initialize strategy manager options
		getStrategyManager().getOptions().setProfile(getProfile());
		// Filters are all inserted at index 0, so the last one added ends up first in the filter
		// list.
		getStrategyManager().addFilter(new ScreenAreaStrategy(), 0);
		if (getProfile().getBoolean("Options", "3DPolicyManager", true)) {
			getStrategyManager().addFilter(new ResourceStrategy(), 0);
			getStrategyManager().addFilter(new PageLimitStrategy(), 0);
		} else {
			getStrategyManager().addFilter(new IncrementalStrategy(), 0);
		}
		getStrategyManager().initialize(getJobGroup());

		// Runs after the strategy manager is initialized because PMI visibility may read the
		// render state's counts.
		applyPmiVisibility(0 == initialVisibility);

		int logic = getProfile().getInteger("Options",
				"3DMASSPROP_MESH_BEHAVIOR", -1);
		if (EntityMassProperties.isValidLogic(logic)) {
			getEntityAttributes().setUserAttribute(
					VueModelAttributes.ATTRIB_MESH_LOGIC, new Integer(logic));
		}

		logic = getProfile().getInteger("Options",
				"3DMASSPROP_SHEET_BEHAVIOR", -1);
		if (EntityMassProperties.isValidLogic(logic)) {
			getEntityAttributes()
					.setUserAttribute(VueModelAttributes.ATTRIB_SHEET_LOGIC,
							new Integer(logic));
		}
	}

	/**
	 * Sets PMI visibility on the entities based on preferences.
	 *
	 * @param honorSettings the honor settings
	 */
	private void applyPmiVisibility(boolean honorSettings) {
		com.melsanor.common.PMIProfile pmiProfile = new com.melsanor.common.PMIProfile();
		pmiProfile.setProfile(getProfile());

		if (honorSettings) {
			int[] viewVisibility = pmiProfile.getViewVisibility();
			SMConfiguration store = new SMConfiguration();
			store.setProfile(getProfile());
			if (!store.getPmiInitialVisibility()) {

				int threshold = store.getPmiThreshold();
				// Needs a render state, so this runs only after the strategy manager has been
				// initialized in loadModel.
				int type5Count = getStrategyManager().getRenderState()
						.getType5Count();
				// Only applies when a positive threshold is configured and the render state holds
				// more type-5 entries than it; a threshold of 0 or less never hides anything. The
				// array from the profile is edited in place before being stored as a model
				// attribute.
				if (threshold > 0 && type5Count > threshold) {
					// hide all view visibility entries except index 11
					for (int i = 0; viewVisibility != null
							&& i < viewVisibility.length; i++) {
						// Entry 11 of the view visibility array is left as the profile set it;
						// every other entry is zeroed.
						if ( i != 11 ) {
							viewVisibility[i] = 0;
						}
					}
				}
			}
			getEntityAttributes().setUserAttribute(
					VueModelAttributes.ATTRIB_PMI_VIEW_VISIBILITY,
					viewVisibility);
		}

		boolean[] treeVisibility = pmiProfile.getTreeVisibility();
		getEntityAttributes().setUserAttribute(
				VueModelAttributes.ATTRIB_PMI_TREE_VISIBILITY, treeVisibility);
	}

	/**
	 * Gets the strategy manager.
	 *
	 * @return the strategy manager
	 */
	public StrategyManager getStrategyManager() {
		return strategyManager;
	}

	/**
	 * Refresh entity.
	 *
	 * @param ent the ent
	 */
	private void refreshEntity(VueEntity ent) {
		GeomEntity geo = ent.getGeometry();
		if (geo != null) {
			geometryManager.updateMesh(geo, 0, 0, true);
		}

		VueEntity[] children = ent.getChildren();
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				refreshEntity(children[i]);
			}
		}
	}

	/**
	 * Resume.
	 */
	public void resume() {
		refreshEntity(this);
	}

	/**
	 * Release.
	 *
	 * @param commonData the common data
	 */
	public void release(Map commonData) {
		super.release(commonData);

		// After release the accessors return null, so the model must not be used again.
		this.selector = null;
		this.rayTrace = null;
		this.highlight = null;
		this.sectioning = null;
		// The camera, lighting and settings are all the same RenderSettings object.
		this.camera = null;

		if (geometryManager != null) {
			this.geometryManager.dispose();
			this.geometryManager = null;
		}

		if (strategyManager != null) {
			strategyManager.resetContext();
			strategyManager = null;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void setModifiers(NodeModifier[] modifiers, int mask) {
		Vector modifiedEntities = new Vector();

		HashMap entModifiers = null;
		// map new list and ID subset
		if (modifiers != null) {
			// A load factor of 1.0 with capacity length + 1 keeps the map from rehashing.
			// Duplicate ids keep the last modifier.
			entModifiers = new HashMap(modifiers.length + 1, 1.0f);
			for (int i = 0; i < modifiers.length; i++) {
				entModifiers.put(new Integer(modifiers[i].getID()),
						modifiers[i]);
			}

		}

		applyModifiers(null, this, entModifiers, null, false, mask,
				modifiedEntities);

		if (modifiedEntities.size() > 0) {
			VueEntity[] ents = new VueEntity[modifiedEntities.size()];
			modifiedEntities.copyInto(ents);
			fireEventWithFlag(VueModelEvent.ONTREECHANGED,
					ents, null, false);
		}
	}

	/**
	 * Apply modifiers.
	 *
	 * @param parentEntity the parent entity
	 * @param curEntity the cur entity
	 * @param modifierMap the modifier map
	 * @param inheritedModifier the inherited modifier
	 * @param parentDirty the parent dirty
	 * @param defaultBehavior the default behavior
	 * @param modifiedEntities the modified entities
	 */
	private void applyModifiers(VueEntity parentEntity, VueEntity curEntity,
			Map modifierMap, NodeModifier inheritedModifier,
			boolean parentDirty, int defaultBehavior, Vector modifiedEntities) {
		NodeModifier modifier = null;
		boolean inherited = false;
		if (modifierMap != null) {
			modifier = (NodeModifier) modifierMap.get(new Integer(curEntity
					.getID()));
		}

		if (modifier == null) {
			modifier = inheritedModifier;
			inherited = true;
		}

		boolean entityDirty = false;
		if (modifier != null) {
			entityDirty = applyModifier(curEntity, modifier, inherited,
					defaultBehavior, false, false);
		} else {
			entityDirty = applyFlags(curEntity, defaultBehavior, false, false);
		}

		// A dirty parent makes every descendant count as modified too, since children inherit its
		// state.
		entityDirty |= parentDirty;

		if (entityDirty) {
			modifiedEntities.addElement(curEntity);
		}

		// recurse children
		if (curEntity.getChildCount() > 0) {
			VueEntity[] children = curEntity.getChildren();
			// The loop bound is the current child count, while the array was taken once before the
			// loop.
			for (int i = 0; i < curEntity.getChildCount(); i++) {
				applyModifiers(curEntity, children[i], modifierMap, modifier,
						entityDirty, defaultBehavior, modifiedEntities);
			}
		}
	}

	/**
	 * Apply modifier.
	 *
	 * @param entity the entity
	 * @param modifier the modifier
	 * @param pushToChildren the push to children
	 * @param defaultBehavior the default behavior
	 * @param fullReset the full reset
	 * @param noFire the no fire
	 *
	 * @return true, if applies the modifier
	 */
	private boolean applyModifier(VueEntity entity, NodeModifier modifier,
			boolean pushToChildren, int defaultBehavior, boolean fullReset,
			boolean noFire) {
		boolean dirty = false;
		if (entity == null || modifier == null) {
			return dirty;
		}

		// entity matrix
		if ((modifier.getType() & 0x80) != 0) {
			// When the modifier is inherited from an ancestor, the transform is not applied to
			// this entity again; the entity is only marked dirty.
			if (!pushToChildren) {
				dirty |= applyTransform(entity, modifier.getTransform(),
						fullReset, true);
			} else {
				dirty = true;
			}
		} else if ((defaultBehavior & 0x80) != 0) {
			dirty |= applyTransform(entity, null, fullReset, true);
		}

		// entity geometry
		if ((modifier.getType() & 0x10) != 0) {
			if (!pushToChildren) {
				int id = modifier.getGeometryID();
				// A geometry id of 0 or less clears the override.
				dirty |= applyGeometryId(entity, (id > 0) ? new Integer(id)
						: null, fullReset);
			} else {
				dirty = true;
			}
		} else if ((defaultBehavior & 0x10) != 0) {
			dirty |= applyGeometryId(entity, null, fullReset);
		}

		// entity color
		if ((modifier.getType() & 2) != 0 &&
				modifier.getColor() != -1) {
			Color color = new Color(Util.winToJRGB(modifier.getColor()));
			dirty |= setAttribute(entity, VueEntityAttributes.ATTRIB_COLOR,
					color, fullReset, noFire);
		} else if ((defaultBehavior & 2) != 0) {
			dirty |= setAttribute(entity, VueEntityAttributes.ATTRIB_COLOR,
					null, fullReset, noFire);
		}

		// entity opacity
		if ((modifier.getType() & 4) != 0 &&
				modifier.getTranslucency() != -1.0) {
			Double opacity = new Double(modifier.getTranslucency());
			dirty |= setAttribute(entity,
					VueEntityAttributes.ATTRIB_TRANSPARENCY, opacity,
					fullReset, noFire);
		} else if ((defaultBehavior & 4) != 0) {
			dirty |= setAttribute(entity,
					VueEntityAttributes.ATTRIB_TRANSPARENCY, null, fullReset,
					noFire);
		}

		// entity visibility
		if ((modifier.getType() & 1) != 0) {
			Boolean visible = modifier.getVisibility() ? Boolean.TRUE
					: Boolean.FALSE;
			dirty |= setAttribute(entity,
					VueEntityAttributes.ATTRIB_VISIBILITY, visible, fullReset,
					noFire);
		} else if ((defaultBehavior & 1) != 0) {
			dirty |= setAttribute(entity,
					VueEntityAttributes.ATTRIB_VISIBILITY, null, fullReset,
					noFire);
		}

		// entity rendering
		if ((modifier.getType() & 8) != 0 &&
				modifier.getRenderMode() != -1) {
			Integer renderMode = new Integer(modifier.getRenderMode());
			dirty |= setAttribute(entity, VueEntityAttributes.ATTRIB_RENDERMODE,
					renderMode, fullReset, noFire);
		} else if ((defaultBehavior & 8) != 0) {
			dirty |= setAttribute(entity, VueEntityAttributes.ATTRIB_RENDERMODE,
					null, fullReset, noFire);
		}

		// entity section
		{
			if ((modifier.getType() & 0x20) != 0
					&& (!pushToChildren || modifier.getOptionCreateSection())) {
				SectioningOptions so = null;
				// Without a section point the options stay null, which removes any current
				// section.
				if (modifier.getSectionPoint() != null) {
					so = new SectioningSettings();
					so.setOptionShowFront(modifier.getOptionShowFront());
					so.setOptionShowBack(modifier.getOptionShowBack());
					so.setOptionShowEdges(modifier.getOptionShowEdges());
					so.setPlaneOrigin(modifier.getSectionPoint());
					so.setPlaneNormal(modifier.getSectionNormal());
					so.setOptionCreateSection(modifier.getOptionCreateSection());
					so.setOptionShowShadedSection(modifier.isSectionShaded());
					so.enable(modifier.isEnabled());
				}
				dirty |= setAttribute(entity, VueEntityAttributes.ATTRIB_SECTION,
						so, fullReset, noFire);
			} else if ((defaultBehavior & 0x20) != 0) {
				dirty |= setAttribute(entity, VueEntityAttributes.ATTRIB_SECTION,
						null, fullReset, noFire);
			}
		}
		return dirty;
	}

	/**
	 * Apply flags.
	 *
	 * @param entity the entity
	 * @param flags the flags
	 * @param fullReset the full reset
	 * @param noFire the no fire
	 *
	 * @return true, if successful
	 */
	private boolean applyFlags(VueEntity entity, int flags,
			boolean fullReset, boolean noFire) {
		boolean dirty = false;
		if ((flags & 0x80) != 0) {
			dirty |= applyTransform(entity, null, fullReset, true);
		}
		if ((flags & 0x10) != 0) {
			dirty |= applyGeometryId(entity, null, fullReset);
		}
		if ((flags & 1) != 0) {
			dirty |= setAttribute(entity, VueEntityAttributes.ATTRIB_VISIBILITY,
					null, fullReset, noFire);
		}
		if ((flags & 4) != 0) {
			dirty |= setAttribute(entity,
					VueEntityAttributes.ATTRIB_TRANSPARENCY, null, fullReset,
					noFire);
		}
		if ((flags & 0x20) != 0) {
			dirty |= setAttribute(entity, VueEntityAttributes.ATTRIB_SECTION,
					null, fullReset, noFire);
		}
		if ((flags & 8) != 0) {
			dirty |= setAttribute(entity, VueEntityAttributes.ATTRIB_RENDERMODE,
					null, fullReset, noFire);
		}
		if ((flags & 2) != 0) {
			dirty |= setAttribute(entity, VueEntityAttributes.ATTRIB_COLOR, null,
					fullReset, noFire);
		}
		return dirty;
	}

	/**
	 * Sets the matrix.
	 *
	 * @param entity the entity
	 * @param matrix the matrix
	 * @param fullReset the full reset
	 * @param skipModelTransform the skip model transform
	 *
	 * @return true, if successful
	 */
	private boolean applyTransform(VueEntity entity, HMatrix matrix,
			boolean fullReset, boolean skipModelTransform) {
		return ((EntityTransform) entity.getEntityTransform()).updateUserTransform(
				matrix, fullReset, skipModelTransform);
	}

	/**
	 * Sets the attribute.
	 *
	 * @param entity the entity
	 * @param key the key
	 * @param value the value
	 * @param pushToChildren the push to children
	 * @param noFire the no fire
	 *
	 * @return true, if sets the attribute
	 */
	private boolean setAttribute(VueEntity entity, Object key, Object value,
			boolean pushToChildren, boolean noFire) {
		EntityAttributes attributes = (EntityAttributes) entity
				.getEntityAttributes();
		// Sections are handled through the sectioning manager instead of a plain attribute, so
		// that section geometry is added or removed.
		if (key == VueEntityAttributes.ATTRIB_SECTION) {
			ModelSectioning sectioning = (ModelSectioning) getSectioning();
			SectioningOptions currentOptions = (SectioningOptions) attributes
					.getUserAttribute(VueEntityAttributes.ATTRIB_SECTION);
			boolean optionsChanged = false;
			if (value == null) {
				optionsChanged = currentOptions != null;
				if (optionsChanged) {
					sectioning.removeSection(new VueEntity[] { entity },
							pushToChildren);
				}
			} else {
				SectioningOptions newSectioning = (SectioningOptions) value;
				// Changed options are copied field by field onto the entity's current options
				// object, or onto one taken from the sectioning manager when none exists yet.
				if (!newSectioning.equals(currentOptions)) {
					if (currentOptions == null) {
						currentOptions = sectioning
								.getSectioning(new VueEntity[] { entity });
					}
					currentOptions.setOptionShowFront(newSectioning
							.getOptionShowFront());
					currentOptions.setOptionShowBack(newSectioning
							.getOptionShowBack());
					currentOptions.setOptionShowEdges(newSectioning
							.getOptionShowEdges());
					currentOptions.setPlaneOrigin(newSectioning
							.getPlaneOrigin(null));
					currentOptions.setPlaneNormal(newSectioning
							.getPlaneNormal(null));
					currentOptions.setOptionCreateSection(newSectioning
							.getOptionCreateSection());
					currentOptions.setOptionShowShadedSection(newSectioning
							.getOptionShowShadedSection());
					currentOptions.enable(newSectioning.isEnabled());
					sectioning.applySectioning(currentOptions, pushToChildren);
					optionsChanged = true;
				}
			}
			return optionsChanged;
		} else {
			return attributes.applyAttribute(key, value, pushToChildren,
					noFire);
		}
	}

	/**
	 * Apply geometry id.
	 *
	 * @param entity the entity
	 * @param geometryId the geometry id
	 * @param pushToChildren the push to children
	 *
	 * @return true, if successful
	 */
	private boolean applyGeometryId(VueEntity entity, Object geometryId,
			boolean pushToChildren) {
		if (!(entity instanceof SceneEntity)) {
			return false;
		}
		SceneEntity sceneEntity = (SceneEntity) entity;
		boolean entityDirty = false;
		EntityAttributes attributes = (EntityAttributes) entity
				.getEntityAttributes();
		Object key = VueEntityAttributes.ATTRIB_GEOMETRY_ID;
		entityDirty = attributes.applyAttribute(key, geometryId, pushToChildren,
				false);
		// Geometry is rebuilt only when the attribute actually changed and an effective id
		// remains. A cleared id leaves the current geometry in place.
		if (entityDirty) {
			Integer newId = (Integer) attributes
					.getEffectiveAttribute(VueEntityAttributes.ATTRIB_GEOMETRY_ID);
			if (newId != null) {
				GeomEntity newGeom = GeometryReleaser.createGeometry(sceneEntity,
						newId.intValue(), getGeometryIdMap());
				sceneEntity.setGeometry(newGeom);
			}
		}
		return entityDirty;
	}

	/**
	 * Default no-op implementation.
	 *
	 * @param requests the requests
	 * @param loadedEntities the loaded entities
	 */
	protected void onModelDataLoaded(ModelDataRequest[] requests,
			Vector loadedEntities) {
	}

	/**
	 * Convenience method to add/queue a request to the associated job. If a
	 * job is not available, the request is processed directly.
	 *
	 * @param request the request
	 */
	public void submitRequest(Object request) {
		dispatchRequest(request);
	}

	/**
	 * Convenience method to add/queue a request to the associated job.
	 *
	 * @param ent the ent
	 * @param level the level
	 * @param relSize the rel size
	 * @param forceLoad the force load
	 */
	public void scheduleGeometryUpdate(GeomEntity ent, int level,
			double relSize, boolean forceLoad) {
		dispatchRequest(new CacheKey(this, ent, level, relSize, forceLoad));
	}

	/**
	 * Dispatch request.
	 *
	 * @param request the request
	 */
	private void dispatchRequest(Object request) {
		// Without a request handler the request runs at once on the caller's thread.
		RequestHandlerJob handler = getRequestHandler();
		if (handler != null) {
			// submit to job for subsequent processing
			handler.addRequest(request);
		} else {
			// process directly
			processRequest(request);
		}
	}

	/**
	 * Removes any pending update request for the geometry and applies the
	 * given flags.
	 *
	 * @param ent the ent
	 * @param flags the flags
	 */
	public void clearGeometryFlags(GeomEntity ent, byte flags) {
		RequestHandlerJob handler = getRequestHandler();
		if (handler != null) {
			// Removal relies on CacheKey equality matching a pending request for the same
			// geometry, whatever its level or distance.
			handler.removeRequest(new CacheKey(this, ent, 0, 0, false));
		}
		applyGeometryFlags(ent, flags);
	}

	/**
	 * Process request.
	 *
	 * @param request the request
	 */
	public void processRequest(Object request) {
		if (request instanceof CacheKey) {
			CacheKey meshRequest = (CacheKey) request;
			boolean updated = geometryManager.updateMesh(
					meshRequest.getElement(), meshRequest.getLevel(),
					meshRequest.getDistance(), meshRequest.isForceRefresh());
			if (updated) {
				VueEntity[] entities = getEntitiesForGeometry(meshRequest
						.getElement().getFlags());
				if (entities != null && entities.length > 0) {
					getStrategyManager().updateEntities(entities);
					fireEvent(VueModelEvent.ONENTITYCHANGED,
							entities, null);
				}
			}
		} else {
			// Any request that is not a CacheKey must be an Object[] of {ModelDataRequest[],
			// byte[]}; anything else fails with a ClassCastException.
			Object[] requestArray = (Object[]) request;
			loadModelData((ModelDataRequest[]) requestArray[0],
					(byte[]) requestArray[1]);
		}
	}

	/**
	 * Gets the geometry provider.
	 *
	 * @return the geometry provider
	 */
	public AttributeHandler getGeometryProvider() {
		return geometryManager.getCache();
	}

	/**
	 * Stores the entity definition in both Map and Vector form. The map is
	 * keyed by entity type name, whereas the vector is used for sake of
	 * iteration.
	 *
	 * @param def the def
	 */
	protected void registerEntityDefinition(EntityDefinition def) {
		entityDefinitionsByType.put(def.getType(), def);
		entityDefinitions.addElement(def);
	}

	/**
	 * Removes all entity definitions.
	 */
	protected void clearEntityDefinitions() {
		entityDefinitionsByType.clear();
		entityDefinitions.removeAllElements();
	}

	/**
	 * Gets the num entity definitions.
	 *
	 * @return the num entity definitions
	 */
	public int getEntityDefinitionsNum() {
		return entityDefinitions.size();
	}

	/**
	 * Gets the entity definition.
	 *
	 * @param i the i
	 *
	 * @return the entity definition
	 */
	public VueEntityDefinition getEntityDefinition(int i) {
		return (VueEntityDefinition) entityDefinitions.elementAt(i);
	}

	/**
	 * Gets the entity definitions.
	 *
	 * @return the entity definitions
	 */
	public Enumeration getEntityDefinitions() {
		return entityDefinitions.elements();
	}

	/**
	 * Gets the entity definition.
	 *
	 * @param type the type
	 *
	 * @return the entity definition
	 */
	public VueEntityDefinition getEntityDefinition(String type) {
		return (VueEntityDefinition) entityDefinitionsByType.get(type);
	}

	/**
	 * Repopulate entity definitions.
	 */
	public void reloadEntityDefinitions() {
		try {
			// clear existing definitions
			clearEntityDefinitions();

			byte[] data = getEntityDefinitionsData();
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			ConvertedInputStream isr = new ConvertedInputStream(bais, true,
					true);
			GeometryReleaser.readEntityDefinitions(this, isr);
		} catch (Exception ex) {
			Messages.error("Exception while reloading entity definitions.", ex);
		}
	}

	/**
	 * Reload entity attributes for entities that are not already loaded.
	 *
	 * @param entities the entities
	 *
	 * @return true, if successful
	 */
	public boolean ensureEntityAttributes(VueEntity[] entities) {
		if (entities == null) {
			// A null argument means every descendant of the model.
			entities = getDescendants(null);
		}

		Vector unloadedEntities = new Vector();
		for (int i = 0; i < entities.length; i++) {
			if (((EntityAttributes) entities[i].getEntityAttributes())
					.isFrozen() == false) {
				unloadedEntities.addElement(entities[i]);
			}
		}

		if (unloadedEntities.size() > 0) {
			int[] ids = new int[unloadedEntities.size()];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = ((VueEntity) unloadedEntities.elementAt(i)).getID();
			}

			try {
				byte[] reply = get3DEntityAttributes(ids);
				ByteArrayInputStream bais = new ByteArrayInputStream(reply);
				ConvertedInputStream isr = new ConvertedInputStream(bais, true,
						true);
				// The reply must list exactly the requested entities, in the same order. Any
				// mismatch throws, and the method returns false.
				int numReturned = isr.readInt();
				if (numReturned != unloadedEntities.size()) {
					throw new Exception("Entity count doesn't match!");
				}

				for (int i = 0; i < numReturned; i++) {
					int id = isr.readInt();
					VueEntity ent = (VueEntity) unloadedEntities.elementAt(i);
					if (id != ent.getID()) {
						throw new Exception("Entity ID doesn't match!");
					}

					Map attributeMap = AttributeReader.readShortMap(isr);
					if (attributeMap != null) {
						EntityAttributes entityAtt = (EntityAttributes) ent
								.getEntityAttributes();

						// apply all attributes; visibility only if not
						// already initialized
						for (Map.Entry entry : (Set<Map.Entry>) attributeMap.entrySet()) {
							// Visibility from the server never overwrites a value that is already
							// set locally; every other attribute is overwritten.
							if (!VueEntityAttributes.ATTRIB_VISIBILITY.equals(entry.getKey())
									|| entityAtt.getPartAttribute(entry.getKey()) == null) {
								entityAtt.setPartAttribute(entry.getKey(), entry.getValue());
							}
						}
						// Freezing marks the attributes as loaded, so later calls skip this
						// entity.
						entityAtt.freeze();
					}
				}
			} catch (Exception ex) {
				Messages.error("Exception while loading 3d entity attributes",
						ex);
				return false;
			}
		}
		return true;
	}

	/**
	 * Gets the camera distance.
	 *
	 * @return the camera distance
	 */
	public double getCameraDistance() {
		return ((RenderSettings) getCamera()).getExtentScale();
	}

	/**
	 * Sets the camera distance.
	 *
	 * @param distance the new camera distance
	 */
	public void setCameraDistance(double distance) {
		((RenderSettings) getCamera()).setExtentScale(distance);
	}

	/**
	 * Gets the default distance.
	 *
	 * @return the default distance
	 */
	public double getDefaultDistance() {
		return 0;
	}

	/**
	 * Invalidate up.
	 */
	protected void invalidateUp() {
		// After invalidating bounds the camera clip is marked clean.
		super.invalidateUp();

		((RenderSettings) getCamera()).markClipClean();
	}

	/**
	 * Rebuild entity index.
	 */
	void rebuildEntityIndex() {
		// Rebuilt under the same lock that getEntity uses, so lookups never see a half-filled
		// table.
		synchronized (this.entitiesById) {
			entitiesById.clear();
			indexEntity(this, entitiesById);
		}
	}

	/**
	 * Index entity.
	 *
	 * @param entity the entity
	 * @param table the table
	 */
	private void indexEntity(VueEntity entity, IntHashtable table) {
		table.put(entity.getID(), entity);
		VueEntity[] children = entity.getChildren();
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				indexEntity(children[i], table);
			}
		}
	}

	/**
	 * Unindex entity.
	 *
	 * @param entity the entity
	 */
	private void unindexEntity(VueEntity entity) {
		synchronized (this.entitiesById) {
			removeFromIndex(entity, entitiesById);
		}
	}

	/**
	 * Removes the from index.
	 *
	 * @param entity the entity
	 * @param table the table
	 */
	private void removeFromIndex(VueEntity entity, IntHashtable table) {
		table.remove(entity.getID());
		VueEntity[] children = entity.getChildren();
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				removeFromIndex(children[i], table);
			}
		}
	}

	/**
	 * Gets the entities for geometry.
	 *
	 * @param geometryFlags the geometry flags
	 *
	 * @return the entities for geometry
	 */
	public VueEntity[] getEntitiesForGeometry(int geometryFlags) {
		Vector entities = (Vector) entitiesByGeometry.get(geometryFlags);
		VueEntity[] result = null;
		if (entities != null && entities.size() > 0) {
			result = new VueEntity[entities.size()];
			entities.copyInto(result);
		}

		return result;
	}

	/**
	 * Register geometry entity.
	 *
	 * @param entity the entity
	 */
	void registerGeometryEntity(VueEntity entity) {
		GeomEntity geo = entity.getGeometry();
		if (geo != null) {
			// Several entities may share the same flags key, so each key maps to a list.
			// unregisterGeometryEntity removes the key once its list is empty.
			Vector entities = (Vector) entitiesByGeometry.get(geo.getFlags());
			if (entities == null) {
				entities = new Vector();
				entitiesByGeometry.put(geo.getFlags(), entities);
			}
			entities.addElement(entity);
		}
	}

	/**
	 * Unregister geometry entity.
	 *
	 * @param entity the entity
	 */
	void unregisterGeometryEntity(VueEntity entity) {
		GeomEntity geo = entity.getGeometry();
		if (geo != null) {
			Vector entities = (Vector) entitiesByGeometry.get(geo.getFlags());
			if (entities != null) {
				entities.removeElement(entity);
				if (entities.size() == 0) {
					entitiesByGeometry.remove(geo.getFlags());
				}
			}
		}

		VueEntity[] children = entity.getChildren();
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				unregisterGeometryEntity(children[i]);
			}
		}
	}
}
