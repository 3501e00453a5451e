/*
 * Adapts an ECAD overlay to the Vue2DModel interface by forwarding most calls to an anonymous
 * Vue2DModelImpl subclass held in delegate. That subclass routes each data request to the local
 * enhanced CMF when usesLocalData (hasEnhancedCmf) is true, and to the document's server
 * otherwise. Entity list data arrives through handleData messages of type 2. These are loaded into
 * the delegate while holding the lock2 monitor, which then wakes threads blocked in
 * forceEntityListLoad. Highlight, entity filters and type names are read from the direct parent's
 * delegate when a parent exists. The layer-to-physical-layer pen table is built on first request
 * and cached in the delegate.
 */
package com.melsanor.model;

import com.melsanor.cmf.DistanceQuery;
import com.melsanor.cmf.EnhancedCmf;
import com.melsanor.cmf.RenderContext;
import com.melsanor.common.EcadConfiguration;
import com.melsanor.core.DRCRequest;
import com.melsanor.core.DRCViolation;
import com.melsanor.core.EntityListData;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.PAN_Snap;
import com.melsanor.core.Pan2DHitInfo;
import com.melsanor.core.Vec2DMinimumDistance;
import com.melsanor.core.Vec2DShowEntity;
import com.melsanor.jvue2d.Vue2DCustomEntities;
import com.melsanor.jvue2d.Vue2DDesignRuleChecker;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DEntityDefinition;
import com.melsanor.jvue2d.Vue2DEntityDefinitionEnumerator;
import com.melsanor.jvue2d.Vue2DEntityEnumerator;
import com.melsanor.jvue2d.Vue2DHighlight;
import com.melsanor.jvue2d.Vue2DModel;
import com.melsanor.jvue2d.Vue2DSelector;
import com.melsanor.jvue2d.Vue2DSnap;
import com.melsanor.jvue2d.drc.DistanceRule;
import com.melsanor.jvue2d.impl.Vue2DEntityImpl;
import com.melsanor.jvue2d.impl.Vue2DEntityList;
import com.melsanor.jvue2d.impl.Vue2DModelImpl;
import com.melsanor.util.FileLoaderRegistry;
import com.melsanor.util.IntIterator;
import com.melsanor.util.LongHashtable;
import com.melsanor.util.MathUtil;
import com.melsanor.util.Messages;
import com.melsanor.vuebean.event.VueModelEvent;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Vector;

/**
 * Model that represents an ECAD document inside of VUE.
 */
public class EcadDesignModel extends CmfOverlay implements Vue2DModel {
	/**
	 * Monitor returned by getPageInfo; handleData loads entity data and calls notifyAll while
	 * holding it, and forceEntityListLoad waits on it until the requested lists report as loaded.
	 */
	private final Object lock2 = new Object();

	/**
	 * Field initializers run after the superclass constructor returns, so getViewContext is
	 * already usable here; applyConfiguration in each constructor then resets this delegate and
	 * links it to the parent's.
	 */
	private Vue2DModelImpl delegate = new Vue2DModelImpl(getViewContext().getDataSource()) {
		/**
		 * Calls the show entity script command and hightlights it on the
		 * screen.
		 */
		@Override
		protected void showEntity(String entityText) {
			// Blank or null text is dropped so no empty show command reaches the session.
			if (entityText == null || entityText.trim().length() == 0)
				return;
			getCmfSession().showEntity(new String[] {entityText}, false);
		}

		/**
		 * @see Vue2DModelImpl#showEntities(Vec2DShowEntity[])
		 */
		@Override
		protected void showEntities(Vec2DShowEntity[] entities) {
			try {
				// Only the remote server is told about the highlight; the model event fires in
				// both modes, but any exception from the server call skips the event as well.
				if (usesLocalData() == false) {
					getViewContext().getDocument().getServer().showEntities(entities);
				}
				fireEvent(VueModelEvent.ONENTITYHIGHLIGHT, EcadDesignModel.this, entities);
			} catch (Exception e) {
				Messages.debugMsg("Failed to set highlight", e);
			}
		}

		/**
		 * @see Vue2DModelImpl#getHitInfo(PAN_Snap)
		 */
		@Override
		protected Pan2DHitInfo[] getHitInfo(PAN_Snap snap) {
			return hitTest(snap);
		}

		/**
		 * @see Vue2DModelImpl#getViolations(DRCRequest, com.melsanor.core.TaskProgressListener)
		 */
		@Override
		protected DRCViolation[] getViolations(DRCRequest drcReq, com.melsanor.core.TaskProgressListener tpl) {
			DRCViolation[] array;
			try {
				// A remote failure is logged and turned into a null result, so callers must accept
				// null instead of an exception.
				array = getViewContext().getDocument().getServer().getDesignRuleViolations(drcReq, tpl);
			} catch (com.melsanor.core.VueRemoteException vre) {
				Messages.debugMsg("Failed to get design rule violations", vre);
				array = null;
			}
			return array;
		}

		/**
		 * @see Vue2DModelImpl#fireEvent(int, Object, Object)
		 */
		@Override
		protected void fireEvent(int id, Object from, Object data) {
			VueModelEvent vme = new VueModelEvent(id, EcadDesignModel.this, from, data);
			// A NullPointerException anywhere along the document, bean or broadcaster chain
			// silently drops the event.
			try {
				EcadDesignModel.this.getViewContext().getDocument().getBean().getVueEventBroadcaster().notifyListeners(vme);
			} catch (NullPointerException npe) {
			}
		}

		/**
		 * @see Vue2DModelImpl#loadEntityExtents(String, String)
		 */
		@Override
		protected void loadEntityExtents(String entityType, String entityName) {
			// Linear scan for the entity's position, because extents are loaded in fixed-size
			// chunks addressed by index rather than one entity at a time.
			Vue2DEntityList list = getEntityList(entityType);
			int index = -1;
			for (int i = 0; i < list.size(); ++i) {
				if (list.get(i).getName().equals(entityName)) {
					index = i;
					break;
				}
			}
			if (index < 0) return;

			// Chunk boundaries are multiples of incr, with the end clamped to the list size.
			// Example: a non-Net entity at index 237 in a list of 250 gives start 200 and end
			// min(300, 250) = 250, so 50 extents load. A Net at the same index gives 230..240.
			int incr = "Net".equals(entityType) ? 10 : 100;
			int startIndex = (index / incr) * incr;
			int endIndex = (index / incr + 1) * incr > list.size() ? (list.size()) : (index / incr + 1) * incr;

			PAN_CtlRange[] extents = null;
			int length = endIndex - startIndex;
			if (usesLocalData()) {
				Vue2DEntityDefinition def = super.getEntityDefinition(entityType);
				// Abstract types have no stored extents, so each one is unioned from its
				// primitives; concrete types are fetched by handle from the local CMF.
				if (def.isAbstract()) {
					extents = new PAN_CtlRange[length];
					for (int i = 0; i < length; ++i) {
						extents[i] = computeRange(list.get(startIndex + i));
					}
				} else {
					int[] handles = new int[length];
					for (int i = 0; i < length; ++i) {
						handles[i] = list.get(startIndex + i).getHandle();
					}
					try {
						// A null result means that chunk is still loading, so this polls every 500
						// ms; on interruption extents stays null and no entity is updated.
						while ((extents = getEntityExtents(handles)) == null)
							// wait until the target chunk is finished loading
							Thread.sleep(500);
					} catch (InterruptedException ex) {
						Messages.debugMsg("Entity extents loading interrupted", ex);
					}
				}
			} else {
				extents = loadExtents(entityType, startIndex, endIndex);
			}

			// A null extents array leaves every entity in the chunk untouched; each list element
			// must be a Vue2DEntityImpl for the cast to succeed.
			for (int i = 0; extents != null && i < length; ++i) {
				((Vue2DEntityImpl) list.get(startIndex + i)).setExtents(extents[i]);
			}
		}

		// Returns null while any primitive's extents are still unknown, an empty range when the
		// entity has loaded primitives but none exist, and otherwise the union of all non-empty
		// primitive ranges.
		private com.melsanor.core.PAN_CtlRange computeRange(Vue2DEntity entity) {
			Vector primitives = getPrimitives(entity);
			int size = primitives.size();
			PAN_CtlRange range = null;

			if (size > 0) {
				for (int i = 0; i < size; i++) {
					PAN_CtlRange primitiveRange = ((Vue2DEntity) primitives.elementAt(i)).getExtents();

					if (primitiveRange == null) {
						return null;
					} else {
						// An empty accumulator is replaced rather than unioned, because unioning
						// with the sentinel min/max values would not yield a real box.
						if (range == null || isEmptyRange(range)) {
							range = new PAN_CtlRange(primitiveRange);
						} else if (!isEmptyRange(primitiveRange)) {
							range.union(primitiveRange, range);
						}
					}
				}
			} else if (arePrimitivesLoaded(entity)) {
				range = PAN_CtlRange.createEmptyRange();
			}

			return range;
		}

		// Empty means the sentinel values set by createEmptyRange: min at MAX_VALUE and max at
		// -MAX_VALUE, compared exactly.
		private boolean isEmptyRange(PAN_CtlRange range) {
			return range.min.x == Double.MAX_VALUE && range.min.y == Double.MAX_VALUE && range.max.x == -Double.MAX_VALUE &&
					range.max.y == -Double.MAX_VALUE;
		}

		/**
		 * @see Vue2DModelImpl#getMinAcuteAngle(String)
		 */
		@Override
		public double getMinAcuteAngle(String name) {
			// -1 means no result: the net has no primitives locally, or the remote lookup failed.
			double angle = -1.0;
			if (usesLocalData()) {
				Vector vect = getNetPrimitives(name);
				if (vect != null && vect.size() > 0) {
					int[] handles = new int[vect.size()];
					for (int i = 0; i < handles.length; ++i) {
						handles[i] = ((Vue2DEntity) vect.elementAt(i)).getHandle();
					}
					angle = computeMinAcuteAngle(handles);
				}
			} else {
				angle = fetchMinAcuteAngle(name);
			}
			return angle;
		}

		/**
		 * @see Vue2DModelImpl#setEntityAttributes(String[],Hashtable[])
		 */
		@Override
		public void setEntityAttributes(String[] names, Hashtable[] attribs) {
			try {
				// A remote failure is only logged; the attributes are then not applied and the
				// caller is not told.
				getViewContext().getDocument().getServer().setEntityAttributes(names, attribs);
			} catch (com.melsanor.core.VueRemoteException vre) {
				Messages.debugMsg("Failed to set entity attributes.");
			}
		}

		/**
		 * @see Vue2DModelImpl#forceEntityListLoad(String[])
		 */
		@Override
		public void forceEntityListLoad(String[] entityTypes) {
			// Types with no entity definition are filtered out, so only known lists are requested
			// and waited for.
			if (entityTypes == null || entityTypes.length == 0) return;
			Vector list = new Vector();

			for (int i = 0; i < entityTypes.length; ++i) {
				if (getEntityDefinition(entityTypes[i]) != null) list.addElement(entityTypes[i]);
			}

			String[] types = new String[list.size()];
			list.copyInto(types);
			try {
				// Requests the lists, then waits on the page lock until handleData has delivered
				// all of them. Checking and waiting under the same monitor that handleData
				// notifies on means a notification cannot slip in between the check and the wait.
				// The loop re-checks after partial deliveries. The wait has no timeout.
				getCmfSession().loadEntityLists(types);
				synchronized (getPageInfo()) {
					while (areEntityListsLoaded(types) == false) getPageInfo().wait();
				}
			} catch (com.melsanor.core.VueRemoteException vre) {
				Messages.debugMsg("Failed to load entity lists from server", vre);
				// A server failure becomes an IllegalStateException, whereas an interrupt restores
				// the thread's flag and returns without the lists.
				throw new IllegalStateException("Failed to load entity lists from server");
			} catch (InterruptedException e) {
				Messages.debugMsg("Entity list loading has been interrupted", e);
				Thread.currentThread().interrupt();
			}
		}

		private boolean areEntityListsLoaded(String[] entityTypes) {
			// Null or empty input counts as loaded, so an all-unknown request never waits;
			// otherwise the scan stops at the first unloaded type.
			if (entityTypes == null || entityTypes.length == 0) return true;
			boolean areLoaded = true;

			for (int i = 0; i < entityTypes.length; ++i) {
				if (isEntityListLoaded(entityTypes[i]) == false) {
					areLoaded = false;
					break;
				}
			}

			return areLoaded;
		}

		// True for an empty array, false as soon as any element is not fully loaded.
		private boolean areAllFullyLoaded(EntityListData[] entityList) {
			boolean isFullyLoaded = true;
			for (int i = 0; i < entityList.length; ++i) {
				if (entityList[i].isFullyLoaded() == false) {
					isFullyLoaded = false;
					break;
				}
			}
			return isFullyLoaded;
		}

		/**
		 * @see Vue2DModelImpl#computeMinimumDistance(Vec2DMinimumDistance)
		 */
		@Override
		public Vec2DMinimumDistance computeMinimumDistance(Vec2DMinimumDistance request) {
			try {
				// Any exception from the server yields null.
				return getViewContext().getDocument().getServer().getMinimumDistance(request);
			} catch (Exception e) {
				Messages.debugMsg("Failed to get minimum distance", e);
			}
			return null;
		}

		/**
		 * @see Vue2DModelImpl#createContext()
		 */
		@Override
		protected Object createContext() {
			// A render context exists only in local mode. Remote mode passes null, and the
			// context-taking methods below then return null or a fixed value.
			return usesLocalData() ? newRenderContext() : null;
		}

		/**
		 * @see Vue2DModelImpl#enumeratePrimitives(Vue2DEntity, Object)
		 */
		@Override
		protected Enumeration enumeratePrimitives(Vue2DEntity entity, Object context) {
			return usesLocalData() ? getEntityEnumeration(entity.getHandle(), (RenderContext) context) : null;
		}

		/**
		 * @see Vue2DModelImpl#computeDistance(DistanceRule,Object,Vue2DEntity,Vue2DEntity)
		 */
		@Override
		protected Vec2DMinimumDistance computeDistance(DistanceRule request, Object context, Vue2DEntity first, Vue2DEntity second) {
			if (usesLocalData()) {
				// Copies the rule's sides, filters and tolerance into a CMF distance query
				// measured between the two entity handles.
				DistanceQuery query = new DistanceQuery();
				query.setFirstSide(request.getFirstSide());
				query.setSecondSide(request.getSecondSide());
				query.setFirstFilter(request.getFirstFilter());
				query.setSecondFilter(request.getSecondFilter());
				query.setTolerance(request.getTolerance());
				return getMinDistance(query, (RenderContext) context, first.getHandle(), second.getHandle());
			}
			return null;
		}

		/**
		 * @see Vue2DModelImpl#getEntityLayer(Vue2DEntity, Object)
		 */
		@Override
		protected int getEntityLayer(Vue2DEntity entity, Object context) {
			// Without local data, the fixed value -4 is returned in place of a layer id.
			return usesLocalData() ? getPhysicalLayerId(entity.getHandle(), (RenderContext) context) : -4;
		}

		/**
		 * @see Vue2DModelImpl#getLayerName(int)
		 */
		@Override
		protected String getLayerName(int layerId) {
			try {
				// Linear search by id; the empty string is returned when the layer list is null,
				// the id is not found, or the lookup throws.
				PAN_LAYER[] layers = getViewContext().getLayerInfo().getLayers();
				if (layers == null) return "";
				String name = "";
				for (int i = 0; i < layers.length; i++) {
					if (layers[i].getID() == layerId) {
						name = layers[i].getName();
						break;
					}
				}
				return name;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "";
		}

		/**
		 * @see Vue2DModelImpl#usesLocalData()
		 */
		@Override
		protected boolean usesLocalData() {
			// The single switch between local CMF and server access used throughout the delegate.
			return hasEnhancedCmf();
		}

		/**
		 * @see Vue2DModelImpl#getPageNumber()
		 */
		@Override
		public int getPageNumber() {
			return getViewContext().getPageNumber();
		}

		public void releaseCachedData(int pageRef){
            // Only remote mode holds server-side cached data for the page; in local mode this does
            // nothing.
            if(!usesLocalData()){
                try{
                    getViewContext().getDocument().getServer().releaseCachedData(pageRef);
                }catch(com.melsanor.core.VueRemoteException error){
                    Messages.error("Exception while delete design error respository.", error);
                }
            }
        }
		
		/**
		 * Returns an Enumeration of all entities of the specified entity type.
		 *
		 * @param  entityType  the entity type name
		 *
		 * @return  an Enumeration object or null if no enhanced CMF is
		 *          available
		 */
		@Override
		public Enumeration getLocalEntities(String entityType) {
			// Lazily walks every handle in the enhanced CMF. For a concrete type, it yields
			// entities whose type matches. For an abstract type, it reads the attribute named
			// after the type to get the concrete name, then yields the entity looked up by type
			// and that name. The seen set ensures each entity is returned once even when many
			// handles lead to it.
			EnhancedCmf ecmf = getEnhancedCmf();
			if (ecmf == null)
				return null;

			final EnhancedCmf cmf = ecmf;
			// Requires entityType to have a definition, since isAbstract is called on it directly.
			final boolean abstractType = getEntityDefinition(entityType).isAbstract();
			final String type = entityType;
			Enumeration enm = new Enumeration() {
				private IntIterator iterator = cmf.getHandleIterator();
				private Set seen = new HashSet();
				private Vue2DEntity next = null;

				public boolean hasMoreElements() {
					// Advances until a match is buffered in next; repeated calls without
					// nextElement return the same buffered entity rather than skipping ahead.
					while (next == null && iterator.hasNext()) {
						int handle = iterator.next();
						Vue2DEntity entity = getEntity(handle);
						if (entity == null) {
							continue;
						} else if (abstractType) {
							String realType = (String) entity.getAttribute(type);
							if (realType == null) continue;
							Vue2DEntity realEntity = getEntity(type, realType);
							if (realEntity != null && seen.add(realEntity) == true) {
								next = realEntity;
							}
						} else if (type.equals(entity.getType()) && seen.add(entity) == true) {
							next = entity;
						}
					}
					return next != null;
				}

				public Vue2DEntity nextElement() {
					// Clears the buffer after handing it out, so the next call searches again and
					// throws at the end.
					if (next == null && hasMoreElements() == false) {
						throw new NoSuchElementException();
					}
					Vue2DEntity entity = next;
					next = null;
					return entity;
				}
			};
			return enm;
		}
	};
	
	
	EcadDesignModel(ViewContext context, OverlayContext overlayContext, Map attribs, boolean isLazy) {
		super(context, overlayContext, attribs, isLazy);
		// Runs after the superclass constructor so the delegate field already exists when it is
		// reset and linked.
		applyConfiguration();
	}

	EcadDesignModel(EcadDesignModel model, OverlayContext overlayContext) {
		super(model, overlayContext);
		applyConfiguration();
	}

	/**
	 * Applies the current configuration to this model.
	 */
	@Override
	public void applyConfiguration() {
		// Selection highlight type 1 selects XOR drawing, which is signalled by a null color; any
		// other type uses the configured selection color. The mode and color are written through
		// getHighlight, which targets the parent's highlight when a parent exists.
		EcadConfiguration config = new EcadConfiguration();
		config.setProfile(getViewContext().getDocument().getBean().getProfile());
		int type = config.getSelectionHighlight();
		boolean useXor = (type == 1);
		int mode = config.getHighlightMode();
		getHighlight().setMode(mode);
		java.awt.Color color;
		if (useXor)
			color = null;
		else
			color = new java.awt.Color(config.getSelectionColor());
		getHighlight().setColor(color);
		getSelector().setSnapRadius(config.getSnapRadius());
		getSelector().setSnapLimit(config.getSnapLimit());
		// The delegate is reset before the parent link is set, and the parent must be an
		// EcadDesignModel for the cast below.
		this.delegate.reset();
		EcadDesignModel model = (EcadDesignModel) getParent();
		if (model != null) {
			this.delegate.setParent(model.delegate);
		}
	}

	/**
	 * @see Vue2DModelImpl#loadData(byte[])
	 */
	void loadData(byte[] data) {
		// Loads without the page lock; the message path in handleData takes the lock itself so
		// waiters are woken.
		this.delegate.loadData(data);
	}

	/**
	 * @see Vue2DModel#enumEntityDefinitions(Vue2DEntityDefinitionEnumerator)
	 */
	public boolean enumEntityDefinitions(Vue2DEntityDefinitionEnumerator enumr) {
		return this.delegate.enumEntityDefinitions(enumr);
	}

	/**
	 * @see Vue2DModelImpl#getEntityDefinitions()
	 */
	public Enumeration getEntityDefinitions() {
		return this.delegate.getEntityDefinitions();
	}

	/**
	 * @see Vue2DModelImpl#getEntityDefinition(String)
	 */
	public Vue2DEntityDefinition getEntityDefinition(String name) {
		return this.delegate.getEntityDefinition(name);
	}

	/**
	 * @see Vue2DModel#enumEntities(Vue2DEntityEnumerator)
	 */
	public boolean enumEntities(Vue2DEntityEnumerator enumr) {
		return this.delegate.enumEntities(enumr);
	}

	/**
	 * @see Vue2DModel#getEntities(String)
	 */
	public Enumeration getEntities(String entityType) {
		return this.delegate.getEntities(entityType);
	}

	/**
	 * @see Vue2DModelImpl#getEntity(String, String)
	 */
	public Vue2DEntity getEntity(String type, String name) {
		return this.delegate.getEntity(type, name);
	}

	/**
	 * @see Vue2DModel#getEntity(int)
	 */
	public Vue2DEntity getEntity(int handle) {
		return this.delegate.getEntity(handle);
	}

	/**
	 * @see Vue2DModelImpl#getSelector()
	 */
	public Vue2DSelector getSelector() {
		return this.delegate.getSelector();
	}

	/**
	 * @see Vue2DModelImpl#getHighlight()
	 */
	public Vue2DHighlight getHighlight() {
		//  should only call getHighlight on parent
		EcadDesignModel parent = getParent() != null ? (EcadDesignModel) getParent() : this;
		// Takes the highlight from the direct parent only, so siblings under one parent draw
		// through the same highlight object.
		return parent.delegate.getHighlight();
	}

	/**
	 * @see Vue2DModelImpl#getSnap()
	 */
	public Vue2DSnap getSnap() {
		return this.delegate.getSnap();
	}
	

	/**
	 * @see Vue2DModelImpl#getDesignRuleChecker()
	 */
	public Vue2DDesignRuleChecker getDesignRuleChecker() {
		return this.delegate.getDesignRuleChecker();
	}

	public void releaseCachedData(int pageRef){
		// Has an effect only in remote mode, where the delegate forwards the page reference to the
		// server.
		this.delegate.releaseCachedData(pageRef);
	}

	/**
	 * @see Vue2DModel#getCustomEntities()
	 */
	public Vue2DCustomEntities getCustomEntities() {
		return this.delegate.getCustomEntities();
	}

	final Vec2DLoader getCmfSession (){
		// The loader must be a Vec2DLoader, or this cast throws.
		return (Vec2DLoader)getLoader();
	}

	/**
	 * @see Vue2DModel#getPageNumber()
	 */
	public int getPageNumber() {
		return this.delegate.getPageNumber();
	}

	/**
	 * Handles data sent to this overlay.
	 *
	 * @param  obj  the received data
	 * @param  token  the cancel token
	 * @param  complete  the completion flag passed on to the superclass
	 */
	@Override
	public void handleData(Object obj, com.melsanor.util.CancelToken token, boolean complete) {
		// OverlayMessage type 1 goes to the superclass handler. Type 2 carries entity data for the
		// delegate. Other message types are ignored, and non-message objects go to the superclass.
		if (obj instanceof OverlayMessage) {
			OverlayMessage message = (OverlayMessage) obj;
			if (message != null) {
				switch (message.getType()) {
				case 1: {
					
					super.handleData(message, token, complete);
					break;
					}
				case 2: {
					// Loading and notifyAll happen under the monitor that forceEntityListLoad
					// waits on; notifyDataLoaded runs only after the lock is released.
					synchronized (getPageInfo()) {
						this.delegate.loadData(message.getData());
						getPageInfo().notifyAll();
					}
					notifyDataLoaded();
					break;
					}
				}

			}
		} 
		else {
			super.handleData(obj, token, complete);
		}
	}
	
	final Object getPageInfo()
	{
			return lock2;
	}
	
	

	/**
	 * Returns a RenderEntity for this overlay.
	 *
	 * @return  a new highlight renderer
	 */
	@Override
	public com.melsanor.view.RenderEntity createView() {
		// Server-side documents register the controller's server file loader under the registry
		// key before the renderer is created.
		if (getViewContext().getDocument().isServerSide()) {
			String key = FileLoaderRegistry.getKey();
			FileLoaderRegistry.setLoader(getViewContext().getDocument().getBean().getController().getServerFileLoader(key));
		}

		return new com.melsanor.view.HighlightRenderer();
	}

	/**
	 * Returns the minimum acute angle among the primitives of the specified
	 * net.
	 *
	 * @param  name  the net name
	 *
	 * @return  the minimum acute angle, or -1 if it could not be computed
	 */
	public double getMinAcuteAngle(String name) {
		return this.delegate.getMinAcuteAngle(name);
	}

	/**
	 * Sets the user defined attributes of the specified entities.
	 *
	 * @param  entities  the entity names
	 * @param  attribs  the attribute tables
	 */
	public void setEntityAttributes(String[] entities, Hashtable[] attribs) {
		this.delegate.setEntityAttributes(entities, attribs);
	}

	/**
	 * Forces all entity lists to be completely loaded.
	 *
	 * @param  entityType  the entity types
	 */
	public void forceEntityListLoad(String[] entityType) {
		this.delegate.forceEntityListLoad(entityType);
	}

	/**
	 * Updates the renderer.
	 */
	@Override
	public void updateRenderer() {
		super.updateRenderer();
		// After the superclass refreshes its renderer, the delegate is invalidated so its cached
		// state is rebuilt against the new view.
		this.delegate.invalidate();
	}

	/**
	 * Returns the minimum distance between two primitives of given net ids.
	 *
	 * @param  request  a com.melsanor.core.Vec2DMinimumDistance object
	 *
	 * @return  a com.melsanor.core.Vec2DMinimumDistance object if the
	 *          distance was succesfully computed; null otherwise.
	 */
	public com.melsanor.core.Vec2DMinimumDistance getMinimumDistance(com.melsanor.core.Vec2DMinimumDistance request) {
		return this.delegate.getMinimumDistance(request);
	}

	/**
	 * Returns the entity type filter flags.
	 *
	 * @return  the filter flags
	 */
	@Override
	public boolean[] getEntityFilters() {
		// Filters, like type names below, come from the direct parent so a child overlay follows
		// the parent's settings.
		EcadDesignModel parent = getParent() != null ? (EcadDesignModel) getParent() : this;
		return parent.delegate.getEntityFilters();
	}

	/**
	 * Returns all entity type names.
	 *
	 * @return  the entity type names
	 */
	@Override
	public String[] getEntityTypeNames() {
		EcadDesignModel parent = getParent() != null ? (EcadDesignModel) getParent() : this;
		return parent.delegate.getEntityTypeNames();
	}

	/**
	 * Fills in the entity type, name and location of the given hits.
	 *
	 * @param  types  the entity type names
	 * @param  infos  the hits
	 *
	 * @return  the hits
	 */
	@Override
	protected Pan2DHitInfo[] postProcessHits(String[] types, Pan2DHitInfo[] infos) {
		// The insertion offset and scale map entity Location attributes into view coordinates for
		// hits that carry no hit point.
		PAN_CtlFileInfo finfo = getViewContext().getDocument().getBean().getFileInfo();
		PAN_CtlPoint offset = finfo.getInsertion().offset;
		PAN_CtlPoint scale = finfo.getInsertion().scale;

		for (int i = 0; i < infos.length; ++i) {
			int handle = infos[i].getHandle();

			// Only handles that encode an entity get a type, which is looked up in types through
			// the index packed into the handle.
			if (MathUtil.isEntityHandle(handle)) {
				int index = MathUtil.getEntityTypeIndex(handle);
				infos[i].setEntityType(types[index]);

				Vue2DEntity entity = getEntity(handle);
				if (entity != null) {
					infos[i].setEntityName(entity.getName());

					if (infos[i].getHitPoint() == null) {
						Object attr = entity.getAttribute("Location");
						if (attr != null && attr instanceof PAN_CtlPoint) {
							// The location is copied so the entity's own attribute is not changed.
							// It is scaled first and translated second, and that order changes the
							// result.
							PAN_CtlPoint location = new PAN_CtlPoint((PAN_CtlPoint) attr);
							if (scale != null) location.scale(scale);
							if (offset != null) location.translate(offset);
							infos[i].setHitPoint(location);
							infos[i].setSnappingType(0);
						}
					}
				}
			}
		}

		return infos;
	}

	/**
	 * Returns the table associating layer ids with physical layer indices.
	 *
	 * @return  the layer lookup table
	 */
	@Override
	protected com.melsanor.util.LongHashtable getPenCache() {
		// A cached table is returned as is. Otherwise, if physical layer entities exist, each
		// LAYER's id maps to its physical layer's position in that enumeration; if there are no
		// physical layer entities, buildLayerTable numbers the names itself. When the LAYER
		// enumeration is null, an empty table is returned but not cached, so the build is retried
		// on the next call.
		com.melsanor.util.LongHashtable table = this.delegate.getPenCache();

		if (table != null) return table;

		Enumeration layers = this.delegate.getEntities("LAYER");
		Enumeration physlays = this.delegate.getEntities("Physical Layer");

		if (physlays != null || layers == null) {
			table = new com.melsanor.util.LongHashtable();

			if (layers != null && physlays != null) {
				Vector names = new Vector();

				while (physlays.hasMoreElements()) {
					Vue2DEntity entity = (Vue2DEntity) physlays.nextElement();
					names.addElement(entity.getDisplayName());
				}

				while (layers.hasMoreElements()) {
					Vue2DEntity entity = (Vue2DEntity) layers.nextElement();
					String layerName = (String) entity.getAttribute("Physical Layer");
					if (layerName == null) continue;
					for (int i = 0; i < names.size(); ++i) {
						if (layerName.equals((String) names.elementAt(i))) {
							// Layers whose name is unknown all map to key -1. If display names
							// repeat, the last matching index wins.
							table.put(getLayerId(entity.getName()), i);
						}
					}
				}

				this.delegate.setPenCache(table);
			}
		} else {
			table = buildLayerTable(layers);
			this.delegate.setPenCache(table);
		}

		return table;
	}

	/**
	 * Assigns indices to physical layer names in order of first appearance. Example: A on "Top", B
	 * on "Bottom" and C on "Top" map to 0, 1 and 0. Blank names are skipped.
	 */
	private LongHashtable buildLayerTable(Enumeration layers) {
		Vector names = new Vector();
		LongHashtable table = new LongHashtable();

		while (layers.hasMoreElements()) {
			Vue2DEntity entity = (Vue2DEntity) layers.nextElement();
			String name = (String) entity.getAttribute("Physical Layer");
			if (name == null || name.trim().equals("")) continue;

			boolean isFound = false;
			int i;
			for (i = 0; i < names.size(); ++i) {
				if (((String) names.elementAt(i)).equals(name)) {
					isFound = true;
					table.put(getLayerId(entity.getName()), i);
				}
			}
			// When the loop finds no match, i equals names.size(), which is exactly the index of
			// the name appended here.
			if (!isFound) {
				names.addElement(name);
				table.put(getLayerId(entity.getName()), i);
			}
		}

		return table;
	}

	/**
	 * Returns -1 when the layer list is null, the name is absent, or the lookup throws.
	 */
	private long getLayerId(String name) {
		try {
			PAN_LAYER[] layerList = getViewContext().getLayerInfo().getLayers();
			if (layerList == null) return -1;
			long Id = -1;
			for (int i = 0; i < layerList.length; i++) {
				if (layerList[i].getName().equals(name)) {
					Id = layerList[i].getID();
					break;
				}
			}
			return Id;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	private PAN_CtlRange[] loadExtents(String entityType, int startIndex, int endIndex) {
		PAN_CtlRange[] extents = null;
		try {
			// The server returns packed ranges for the half-open index interval from startIndex to
			// endIndex. Each range is read in order and has its Y axis swapped before it is
			// stored.
			byte[] data = getViewContext().getDocument().getServer().getEntityExtents(entityType, startIndex, endIndex);
			java.io.ByteArrayInputStream in = new java.io.ByteArrayInputStream(data);
			com.melsanor.io.ConvertedInputStream cin = new com.melsanor.io.ConvertedInputStream(in, true, true);
			int length = endIndex - startIndex;
			extents = new PAN_CtlRange[length];
			for (int i = 0; i < length; ++i) {
				PAN_CtlRange extent = cin.readRange();
				extent.swapY();
				extents[i] = extent;
			}
		} catch (Exception ex) {
			Messages.error("Error getting extents for type=" + entityType + " range [" + startIndex + ", " + endIndex + "]", ex);
		}

		return extents;
	}

	private double fetchMinAcuteAngle(String name) {
		// -1 is the result whenever the server call fails.
		double angle = -1.0;
		try {
			angle = getViewContext().getDocument().getServer().getMinAcuteAngle(name);
		} catch (com.melsanor.core.VueRemoteException vre) {
			Messages.debugMsg("Failed to get min acute angle of net: " + name, vre);
		}
		return angle;
	}
}
