package com.melsanor.vuebean;

import com.melsanor.core.CompareState;
import com.melsanor.core.HMatrix;
import com.melsanor.core.NodeModifier;
import com.melsanor.core.PAN_Configuration;
import com.melsanor.core.PAN_CtlCompareFile;
import com.melsanor.core.PAN_CtlEntityHeader;
import com.melsanor.core.PAN_CtlImportFile;
import com.melsanor.core.PAN_CtlMinimumDistance;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_CtlReleaseData;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.PAN_VIEW;
import com.melsanor.core.TreeModifier;
import com.melsanor.core.Vec3DCollision;
import com.melsanor.core.ViewState;
import com.melsanor.core.ViewState3D;
import com.melsanor.core.Vue3DShowEntity;
import com.melsanor.core.VueRemoteException;
import com.melsanor.graphics.TransformPair;
import com.melsanor.job.TaskProgressListener;
import com.melsanor.jvue3d.EntityFilter;
import com.melsanor.jvue3d.EntityTypeFilter;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueCamera;
import com.melsanor.jvue3d.VueConstraintSystem;
import com.melsanor.jvue3d.VueCoordinateSystem;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.VueEntityDefinition;
import com.melsanor.jvue3d.VueEntityTransform;
import com.melsanor.jvue3d.VueHighlight;
import com.melsanor.jvue3d.VueLighting;
import com.melsanor.jvue3d.VueMassProperties;
import com.melsanor.jvue3d.VueModel;
import com.melsanor.jvue3d.VueModelAttributes;
import com.melsanor.jvue3d.VueRayTrace;
import com.melsanor.jvue3d.VueSectioning;
import com.melsanor.jvue3d.VueSelector;
import com.melsanor.jvue3d.VueSettings;
import com.melsanor.jvue3d.util.NodeModifierFactory;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.model.DocumentControl;
import com.melsanor.model.LoadContext;
import com.melsanor.model.Page;
import com.melsanor.model.VueDocument;
import com.melsanor.model.Vue3DModel;
import com.melsanor.util.Messages;

import java.awt.Rectangle;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

public class Vue3DController
{
	private final VueBeanController beanController;

	Vue3DController(VueBeanController beanController)
	{
		if (beanController == null)
		{
			throw new IllegalArgumentException("NULL VueBeanController");
		}
		this.beanController = beanController;
	}
	
	/**
	 * Get a {@link Vue3DController} that controls a page other than the current page.
	 * @param page
	 * @return a {@link Vue3DController}. Null if the page isn't loaded, or not a 3D page.
	 */
	public final Vue3DController getPageController(int page)
	{
		PageVue3DController controller = null;
		Page p = getDocument().getCachedPage(page);
		if (p != null)
		{
			LoadContext lc = p.getModel();
			if (lc instanceof VueModel)
			{
				VueModel vm = (VueModel)lc;
				controller = new PageVue3DController(this,beanController, vm);
			}
		}
		return controller;
	}
	
	/**
	 * @return Returns the 3D engine's root entity.
	 */
	public final VueEntity getVueEntity()
	{
		return getModel();
	}
	
	/**
	 * Get Vue's LoadContext for the current page.
	 * @return may be null if no page loaded.
	 */
	private final LoadContext getCurrentContent()
	{
		LoadContext lc = null;
		VueDocument doc = getDocument();
		if (doc != null)
		{
			Page page = doc.getCurrentPage();
			if (page != null)
			{
				lc = page.getModel();
			}
		}
		return lc;
	}
	
	/**
	 * @return Get the viewer transformation for the current page. May be null
	 *         if no page loaded.
	 */
	public TransformPair getTransform()
	{
		TransformPair tp = null;
		LoadContext lc = getCurrentContent();
		if (lc instanceof Vue3DModel)
		{
			tp = ((Vue3DModel)lc).getTransformPair();
		}
		return tp;
	}

	/**
	 * Get Vue's 3D model for the current page.
	 * @return Returns the {@link VueModel}
	 * @throws IllegalStateException if no 3D page is loaded
	 */
	protected VueModel getModel()
	{
		LoadContext lc = getCurrentContent();
		if (!(lc instanceof VueModel))
		{
			throw new IllegalStateException("Current page is not 3D");			
		}
		return (VueModel)lc;
	}

	/**
	 * @return Returns the VueBean.
	 */
	private final VueBean getBean()
	{
		return beanController.getVueBean();
	}

	/**
	 * @param apReuse Space reused for the result. Pass null to create
	 *            new space
	 * @return Returns the view extents. When attempting to synchronize
	 *         current view extent with other objects such as markups,
	 *         or when initialize the boundaries of the markup view, it
	 *         is imperative to use this function to get the view
	 *         extents
	 */
	public PAN_CtlRange getViewExtents(PAN_CtlRange apReuse)
	{
		return getModel().getViewExtents(apReuse);
	}

    /**
     * @param apRangeWorld View extents object
     * @return Returns zoom factor in point/inch. For example, 0.25 means
     *         4 inches per point.
     */
    public double getZoom(PAN_CtlRange apRangeWorld)
    {
        return getBean().getZoom(apRangeWorld);
    }

	/**
	 * Center camera to view extents
	 * 
	 * @param apvRange New bounding box
	 * @see centerToViewExtents
	 */
	public void centerToViewExtents(PAN_CtlRange apvRange) {
		PAN_CtlRange range = new PAN_CtlRange(apvRange);
		//move range to origin
		PAN_CtlPoint ptTranslate = range.center();
		HMatrix m = getCamera().getModelTransform(null);
		// The center is mapped through the model transform and negated, so translating the camera
		// by it brings the range center to the view origin.
		ptTranslate = m.transform(ptTranslate, ptTranslate).scale(-1D);
		// move range
		getCamera().translate(ptTranslate, false);
		// After the translation the range is moved to where the view transform now places that
		// point, so the extents are expressed in view coordinates before they are applied.
		range.moveTo(getCamera().getViewTransform(m).getTranslation(ptTranslate));
		// set view extents
		setViewExtents(range);
	}

    /**
     * Set view extents
     * 
     * @param apvRange New bounding box
	 * @see centerToViewExtents
     */
    public void setViewExtents(PAN_CtlRange apvRange)
    {
    	// A copy is passed so the caller's range is never changed, including by the Y swap and
    	// markup offset applied below.
    	PAN_CtlRange rv = new PAN_CtlRange(apvRange);
		getModel().setViewExtents(rv);
		// The model may adjust the requested extents; reading them back makes the bean and markups
		// use what the model actually accepted rather than what was asked for.
		rv = getModel().getViewExtents(rv);
		if (rv != null)
		{
			// Swap the Y axis
			rv.swapY();
			getBean().setViewExtents(rv);
			// This call translates rv by the markup offset, so the bean must receive rv before it,
			// not after.
			setMarkupViewExtents(rv); 
		}
		else
		{
			Messages.error("Failed to set ve = " + apvRange);
		}
    }

	/**
	 * Rotates camera around w/out moving faces as short distance as
	 * possible
	 * 
	 * @param xPt Start point
	 * @param yPt End point
	 * @param dGain Rotation speed
	 * @param bGrid Enable grid constraint: true
	 */
	public void rotate(PAN_CtlPoint xPt, PAN_CtlPoint yPt, double dGain,
			boolean bGrid)
	{
		// Get view extents before the rotate command and pass them on to the markups afterwards.
		PAN_CtlRange rv = getModel().getViewExtents(null);
		// The extents are read before the rotation and are the ones handed to the bean and markups
		// afterwards; reading them after the call would change what markups see.
		getCamera().rotate(xPt, yPt, dGain, bGrid);
		if (rv != null)
		{
			// Swap the Y axis
			rv.swapY();
			getBean().setViewExtents(rv);
			setMarkupViewExtents(rv); 
		}
	}

	/**
	 * Translate camera along the x-axis and y-axis
	 * 
	 * @param apsDelta Displacement of translation
	 * @param bSlide Enable temporal and spatial coherence: true
	 */
	public void translate(PAN_CtlPoint apsDelta, boolean bSlide)
	{
		// Get view extents before the translate command and pass them on to the markups afterwards.
		PAN_CtlRange rv = getModel().getViewExtents(null);
		// As in rotate, the bean and markups receive the extents captured before the camera moved.
		getCamera().translate(apsDelta, bSlide);
		if (rv != null)
		{
			// Swap the Y axis
			rv.swapY();
			getBean().setViewExtents(rv);
			setMarkupViewExtents(rv); 
		}
	}

	/**
	 * Convert from world to screen coordinates. If WP is a vector, must
	 * be given a starting reference point, otherwise, use totally
	 * relative values (0,0,0)
	 * 
	 * @param apwPoint Point to convert
	 * @param apwRefVector Reference coordinate
	 * @return Returns the clientPoint
	 */
	public PAN_CtlPoint worldToClient(
		PAN_CtlPoint apwPoint,
		PAN_CtlPoint apwRefVector)
	{
		return getModel().worldToClient(apwPoint, apwRefVector);
	}

	/**
	 * Convert from screen to world coordinates. If SP is a vector, must
	 * be given a starting reference point, otherwise, use totally
	 * absolute values (0,0,0)
	 * 
	 * @param apsPoint Point to convert
	 * @param apwRefVector Reference coordinate
	 * @return Returns the worldPoint
	 */
	public PAN_CtlPoint clientToWorld(
		PAN_CtlPoint apsPoint,
		PAN_CtlPoint apwRefVector)
	{
		return getModel().clientToWorld(apsPoint, apwRefVector);
	}
	/**
	 * For 3D models, always return -1 (no layer index);
	 */
	public int getLayerIndex() {return -1;}
	
	/**
	 * @return Returns model's extents.
	 */
	public PAN_CtlRange getModelExtents()
	{
		PAN_CtlRange rv = getModel().getEntityInfo().getBoundingBox(null);
		// The bounding box is in entity space; the complete transform maps it into model space.
		// The same range object is reused as the output.
		return Vue3DUtil.transform(getModel().getEntityTransform().getCompleteTransform(null),rv, null,rv);
	}
	
	/**
	 * Re-center model without moving camera
	 * 
	 * @param userEvent slide flag passed to the camera translation
	 */
	public void recenter(boolean userEvent)
	{
		int layerIndex = getBean().getViewer().getViewState();
		PAN_CtlRange rv = computeExtents(layerIndex);
		if (rv != null)
		{
			PAN_CtlPoint ptTranslate = rv.center();
			recenter(ptTranslate, userEvent);
		}
	}

	/**
	 * Moves the camera so that the given model point lands at the view origin. The point is
	 * transformed and negated in place, so the caller's point object is modified.
	 */
	public void recenter(PAN_CtlPoint ptTranslate, boolean userEvent)
	{
		// Get view extents before the translate command and pass them on to the markups afterwards.
		PAN_CtlRange rv = getModel().getViewExtents(null);

		HMatrix m = getCamera().getModelTransform(null);
		ptTranslate = m.transform(ptTranslate, ptTranslate).scale(-1D);
		getCamera().translate(ptTranslate, userEvent);
		if (rv != null)
		{
			// Swap the Y axis
			rv.swapY();
			getBean().setViewExtents(rv);
			setMarkupViewExtents(rv); 
		}
	}
	
	/**
	 * Compute the extents of the given region.
	 * @param layerIndex 1 to 3 for a layer, any other value for the entire model.
	 * @return the extents, or null if none
	 */
	private PAN_CtlRange computeExtents(int layerIndex)
	{
		PAN_CtlRange rv = null;
		switch(layerIndex)
		{
		case 1:
		case 2:
		case 3:
			rv = computeFilteredBounds(getModel(), new LayerFilter(this, layerIndex));
			if (rv != null)
			{
				// Layers 1 to 3 use only entities accepted by the layer filter; any other index
				// uses the whole model bounding box.
				rv = rv.getMaxExtents(rv);
			}
			break;
		default:
			HMatrix m = getModel().getEntityTransform().getCompleteTransform(null);
			rv = getModel().getEntityInfo().getBoundingBox(null);
			
			if (rv != null)
			{
				double max = rv.getRadius();
		        // A NaN or infinite radius means the box is unusable, so the page size is used
		        // instead.
		        if (Double.isNaN(max) || Double.isInfinite(max))
		        {
		        	rv = getBean().getPageSize();
		        }
			}
			PAN_CtlRange n = null;
			if (rv != null)
			{
				// The max extents are taken before transforming, and the result is written into
				// that same range.
				n = rv.getMaxExtents(null);
				rv = Vue3DUtil.transform(m,n, null,n);
			}
		}

		return rv;
	}
	
	/**
	 * Zoom to fit extents of entire model.
	 */
	public void zoomFit()
	{
		PAN_CtlRange rv = computeExtents(getBean().getViewer().getViewState());
		
		if (rv != null)
		{
			HMatrix m = new HMatrix();

			PAN_CtlPoint ptTranslate = rv.center();
			// The range is centered on the view origin exactly as in centerToViewExtents, reusing
			// one matrix for the model and view transforms.
			ptTranslate = getCamera().getModelTransform(m).transform(ptTranslate, ptTranslate);
			getCamera().translate(ptTranslate.scale(-1D), false);
			rv.moveTo(getCamera().getViewTransform(m).getTranslation(ptTranslate));
			if (getBean().isMarkupModeEnabled())
			{
				// Markup extents are merged after centering, so markups are kept inside the fitted
				// view.
				PAN_CtlRange markupRange = getBean().getMarkupBean().getWorldExtents();
				if (markupRange != null)
				{
					rv.add(markupRange);
				}
			}
			//handle the case of no valid extents found.
			if ((rv.min.x == rv.max.x) || (rv.min.y == rv.max.y))
			{
				Messages.error("Model has invalid extents !!!" + rv);
				if (getViewExtents(null) != null)
				{
					return;
				}
				rv.min.x -= 1;
				rv.min.y -= 1;
				rv.max.x += 1;
				rv.max.y += 1;
				// max.z is always raised by 1 here; the z padding below applies only when z is
				// still flat after that.
				rv.max.z += 1;
				if (rv.min.z == rv.max.z)
				{
					rv.min.z -= 1;
					rv.max.z += 1;
				}
			}
			setViewExtents(rv);
		}
	}

	/**
	 * Zoom to fit extents of the specified entities.  It can be used for example,
	 * to show a partially hidden or obscured entity, etc.
	 * 
	 * @param filter the method will get the extents for all of the filter entities
	 */
	public void zoomToEntities(VueEntity[] filter)
	{
		// A null or empty array leaves the view unchanged.
		if (!((filter == null) || (filter.length <= 0)))
		{
			HMatrix m = new HMatrix();
		
			PAN_CtlRange validExtents = null;
			for(int i = 0; i < filter.length; i++)
			{
				PAN_CtlRange extents = filter[i].getEntityInfo().getBoundingBox(null);
				if (extents == null)
				{
					continue;
				}
				// Each entity's box is expanded to max extents and moved into model space by that
				// entity's complete transform before being merged.
				extents = extents.getMaxExtents(null);
				
	            m = filter[i].getEntityTransform().getCompleteTransform(m);
	
	            extents = Vue3DUtil.transform(m,extents,null,extents);
				// Ranges whose min.x is not below max.x are skipped, so empty or degenerate entity
				// boxes do not widen the union.
				if ((extents != null) && extents.min.x  < extents.max.x)  // so we skip invalid extents
				{
					if (validExtents == null)
					{
						validExtents = new PAN_CtlRange(extents);
					}
					else
					{
						validExtents = validExtents.union(extents);
					}
				}
			}
			if (validExtents != null)
			{
				// move extents to origin
				PAN_CtlPoint ptTranslate = validExtents.center();
				m = getCamera().getModelTransform(m);
				ptTranslate = m.transform(ptTranslate, ptTranslate).scale(-1D);
				
				// move view to origin
				getCamera().translate(ptTranslate, false);
				// transform extents back into view coordinates and set.
				validExtents.moveTo(getCamera().getViewTransform(m).getTranslation(ptTranslate));
				// add room for location and entities.
				validExtents.scale(1.5D);
				
				setViewExtents(validExtents);	
			}
		}
	}

	public final VueCamera getCamera()
	{
		return getModel().getCamera();
	}
	
	public final VueRayTrace getRayTrace()
	{
		return getModel().getRayTrace();
	}
	
	public final VueSettings getSettings()
	{
		return getModel().getSettings();
	}

	public final VueSelector getSelector()
	{
		return getModel().getSelector();
	}
	
	public final VueHighlight getHighlight()
	{
		return getModel().getHighlight();
	}
	
	public final VueSectioning getSectioning()
	{
		return getModel().getSectioning();
	}
	
    public VueLighting getLighting()
    {
    	return getModel().getLighting();
    }
    
	public final VueCoordinateSystem getCoordinateSystem()
	{
		return getModel().getCoordinateSystem();
	}
	
	public final VueConstraintSystem getConstraintSystem()
	{
		return getModel().getConstraintSystem();
	}
	
	/**
	 * Compute minimum distance between two sets.
	 * @param ents1 list of objects to test
	 * @param ents2 list of objects to test
	 * @return results
	 */
	public final PAN_CtlMinimumDistance getMinimumDistance(PAN_CtlEntityHeader[] ents1, PAN_CtlEntityHeader[] ents2)
	{
		try
		{
			int page = getBean().getPage();
			return getFileService().fileGetMinimumDistance(page, ents1, ents2);
		}
		catch(Exception e)
		{
			Messages.error("Exception while computing minimum distance.", e);
		}
		return null;
	}

	/**
	 * Computes 3D collisions between two sets and returns an array of detected collisions
	 * @param ents1 list of objects to test
	 * @param ents2 list of objects to test
	 * @return results
	 */
	public final Vec3DCollision[] get3DCollisions(PAN_CtlEntityHeader[] ents1, PAN_CtlEntityHeader[] ents2,double dTolerance, boolean bExcludeCoincidence, boolean bComputeFaceFaceClashVolume, TreeModifier private_tree_mod, TaskProgressListener listener)
	{
		// One retry is allowed: the first VueRemoteException makes the document be restored and
		// the call repeated. Null is returned if both attempts fail.
		for(int i = 0; i < 2; i++)
		{
			try
			{
				int page = getBean().getPage();
				return getFileService().fileGet3DCollisions(page, ents1, ents2, dTolerance, bExcludeCoincidence, bComputeFaceFaceClashVolume, private_tree_mod, listener);
			}
			catch(VueRemoteException e)
			{
				beanController.notifyAndRestoreDoc(e);
			}
		}
		return null;
	}

    /**
     * Create a simplified 3D model, based on the given specs.
     * @param parms
     */
	public final void simplifyModel(PAN_CtlReleaseData parms)
	{
    	try
    	{
    		getFileService().fileSimplifyModel(parms);
    	}
    	catch(VueRemoteException e)
    	{
    		beanController.notifyAndRestoreDoc(e);
    	}
	}
	
	/**
	 * @param ents Entities for which to compute mass properties. To compute
	 *            mass for entire model, pass root entity in an array.
	 * @return Returns a valid Vue3DMassProperties object if entities
	 *         contain at least one geometry, null otherwise.
	 */
	public VueMassProperties getMassProperties(VueEntity[] ents)
	{
		if (ents == null)
		{
			// A null array means the whole model, taken as the root entity.
			ents = new VueEntity[] { getModel() };
		}
		return getModel().getMassProperties(ents);
	}
	
    public VueEntityTransform getEntityTransformation(VueEntity entity)
    {
    	if (entity == null)
    	{
    		entity = getModel();
    	}
        return entity.getEntityTransform();
    }
    
    public VueEntityAttributes getEntityAttributes(VueEntity entity)
    {
    	if (entity == null)
    	{
    		entity = getModel();
    	}
        return entity.getEntityAttributes();
    }

	/**
	 * @see Vue3DController#getModifiers(boolean, boolean)
	 */
	public NodeModifier[] getModifiers()
	{
		return getModifiers(true, false);
	}
	/**
	 * This function returns an array of all the modifiers set by the
	 * user.
	 * 
	 * @param bNonDefaultOnly include modifiers which are not default
	 * @param bSelectedOnly include only modifiers of selected entities
	 * @return an array of set modifiers
	 */
	public NodeModifier[] getModifiers(
		boolean bNonDefaultOnly,
		boolean bSelectedOnly)
	{
		return NodeModifierFactory.buildModifiers(
			getModel(),
			bNonDefaultOnly,
			bSelectedOnly);
	}

	/**
	 * Reset all modifiers
	 */
	public void resetAllEntities()
	{
		// A null modifier array with mask 0xFF resets every state.
		setModifiers(null, 0xFF);
	}

	/**
	 * @param apaModifiers Array of NodeModifiers to apply. Can contain
	 *            NULL elements
	 * @param aiMask Mask of what states to update
	 */
	public void setModifiers(NodeModifier[] apaModifiers, int aiMask)
	{
		getModel().setModifiers(apaModifiers, aiMask);
	}

	/**
	 * Set a single modifier
	 * 
	 * @param mod
	 */
	public void setModifier(NodeModifier mod)
	{
		// Mask 0 is passed; the modifier's own contents decide what it applies.
		getModel().setModifiers(new NodeModifier[] { mod }, 0);
	}

	/**
	 * @param aiID ID of entity to find
	 * @return Returns VueEntity corresponding to ID. This function can
	 *         return VueEntity of type other than part.
	 */
	public VueEntity getEntity(int aiID)
	{
		return getModel().getEntity(aiID);
	}

	/**
	 * @param aiID ID of entity to find
	 * @return Returns VueEntity corresponding to ID, same as
	 *         {@link #getEntity(int)}.
	 */
	public VueEntity findEntity(int aiID)
	{
		return getEntity(aiID);
	}

	/**
	 * Sets the view state.
	 * @param viewState
	 */
	public void setViewState(ViewState3D viewState)
	{
		setViewState(viewState, false);
	}
	public void setViewState(ViewState3D viewState, boolean includeModifiers)
	{
		VueCamera camera = getCamera();

	     // The camera setters pass false until the model transform call, which passes true; the
	     // last call is the one that updates the view.
	     camera.setCameraPosition(viewState.getCameraPosition(), false);
	     camera.setCameraUpDirection(viewState.getCameraUpDirection(), false);
	     camera.setCameraTargetPosition(viewState.getCameraTargetPosition(), false);
	     camera.setModelTransform(viewState.getModelTransform(), true);

		// Extents are set after the camera so they apply to the restored camera position.
		setViewExtents(viewState.getViewExtents());

		int mask=0;
		if (includeModifiers)
		{
			// Without includeModifiers the modifiers are still passed, but with mask 0.
			mask = 0xff;	// all properties
		}
		setModifiers(viewState.getModifiers(),mask);
	}

	/**
	 * Reset page to a default view. Uses the page's default view state
	 * if there is one, otherwise the view whose ID is -1, otherwise a
	 * computed view of the whole model.
	 */
	public void setDefaultView()
	{

		// The order is: the page's default view state, else the view with ID -1, else a computed
		// view of the whole model.
		ViewState state = getDocument().getCurrentPage().getImageState().getViewState();

		if (state != null)
		{
			setViewState((ViewState3D)state);
			return;
		}
		else
		{
			// if no "default" view name has been defined, pick default view.
			PAN_VIEW[] pViewNames = beanController.getViewNames();
			// The default view has pViewNames.id == -1
			PAN_VIEW vue = null;
			for (int i = 0; ((pViewNames != null)
				&& (i < pViewNames.length)); ++i)
			{
				if (pViewNames[i].getID() == -1)
				{
					vue = pViewNames[i];
					break;
				}
			}
		
			if (vue != null)
			{
				setView(vue);
			}
			else
			{
				// Use fast initialization
				VueCamera camera = getCamera();
				PAN_CtlRange maxExtents = computeBoundingBox(getModel());
				// Without a bounding box a radius of 1 is used.
				double radius =
					(maxExtents != null) ? maxExtents.getRadius() : 1.0;
		
				// The eye is placed 6 radii from the origin along the diagonal (1,1,1). Scaling
				// each component by sqrt(3/9) makes its length exactly 6·radius; for a radius of 1
				// each component is 2 and the length is sqrt(12), about 3.46… times sqrt(3),
				// giving 6 overall.
				double distToEye = 6D * radius;
		        PAN_CtlPoint up = new PAN_CtlPoint(0D,0D,1D);
		        PAN_CtlPoint target = new PAN_CtlPoint();
				PAN_CtlPoint dist =
					new PAN_CtlPoint(distToEye, distToEye, distToEye).scale(
						Math.sqrt(3D / 9D));
						
				camera.setCameraPosition(dist, false);
				camera.setCameraUpDirection(up, false);
				camera.setCameraTargetPosition(target, false);
				camera.setModelTransform(null, true);
		
				// Recentering first puts the model at the origin so that zoomFit works from the
				// new camera.
				recenter(true);
				zoomFit();
			}
		}
		// The render mode is applied on every path except an explicit default view state, which
		// returns early.
		applyRenderMode(getVueEntity(),1);
	}

	/**
	 * Set the specified PAN_VIEW.
	 * @param vue
	 */
	public void setView(PAN_VIEW vue)
	{
		VueCamera camera = getCamera();
		// The model transform is reset and the model recentered before the view matrix is applied,
		// so the view is interpreted against a clean model position.
		camera.setModelTransform(null, true);
		recenter(true);

		long ulViewFlags = vue.getViewFlags();
		// Bit 4 of the view flags selects a perspective view; the choice is also stored in the
		// profile.
		boolean bPerspective =
		( (ulViewFlags & 4L) != 0);
		getBean().getProfile().addBoolean(
			"SMView",
			"Perspective",
			bPerspective);
		getCamera().setPerspectiveView(bPerspective);

		// Get dist & rot from view matrix
		HMatrix mView = vue.getViewMatrix().invert(null);

		double[] pZero3_1 = { 0, 0, 0, 1 };

		double[] pNegZ3_1 = { 0, 0, -1, 1 };

		double[] pPosY3_1 = { 0, 1, 0, 0 };

		// Transformed axes
		pZero3_1 = mView.transform(pZero3_1, pZero3_1);

		pNegZ3_1 = mView.transform(pNegZ3_1, pNegZ3_1);

		pPosY3_1 = mView.transform(pPosY3_1, pPosY3_1);

		PAN_CtlPoint eye = new PAN_CtlPoint(pZero3_1);
		PAN_CtlPoint view = new PAN_CtlPoint(pNegZ3_1);
		PAN_CtlPoint up = new PAN_CtlPoint(pPosY3_1);

		// Flag 0x10: transform eye and target by the model transform
		if ((ulViewFlags & 0x10L) != 0)
		{
			HMatrix mInvModel = getCamera().getModelTransform(null);
	
			eye = mInvModel.transform(eye, eye);
			view = mInvModel.transform(view, view);
		}
		// Flag 1: place the eye at a distance computed from the model extents
		if ((ulViewFlags & 1L) != 0)
		{
			PAN_CtlRange rngExt = computeBoundingBox(getModel());
	
			double distToEye = 1;
	
			if (rngExt != null)
			{
				// The distance is half the height of the max extents, or 1 without a box, and is
				// then multiplied by 6.
				double dRadius = rngExt.getMaxExtents().height() / 2;
	
				distToEye = Math.abs(dRadius);
			}
	
			// dist is the same object as eye, so the changes below move the eye: it is placed
			// along the target-to-eye direction, 1 + 6·distance from the target.
			PAN_CtlPoint dist = eye;
	
			distToEye *= 6D;
			dist.add(view, -1D);
			dist.normalize();
			dist.scale(1 + distToEye).add(view, 1);
		}

		camera.setCameraPosition(eye, false);
		camera.setCameraUpDirection(up, false);
		camera.setCameraTargetPosition(view, false);

		// Flag 2: zoom to fit
		if ((ulViewFlags & 2L) != 0)
		{
			// Set up so default view fills viewer.
			zoomFit();
		}
		else
		{
			// Get view extents
			PAN_CtlRange rv = vue.getViewExtents();
			// Transform from world coords to camera coords
			HMatrix m = camera.getModelViewTransform(null);
			PAN_CtlRange boxXform = new PAN_CtlRange();

			boxXform.min = m.transform(rv.min, boxXform.min);
			boxXform.max = m.transform(rv.max, boxXform.max);
			// Bit 8 puts both z values at -1 and skips setting the clip planes; otherwise z is
			// negated into camera depth and used as the near and far clip distances.
			if ((ulViewFlags & 8L) != 0)
			{
			boxXform.min.z = -1;
			boxXform.max.z = -1;
			}
			else
			{
				boxXform.min.z *= -1;
				boxXform.max.z *= -1;
			}
			setViewExtents(boxXform);
			// Set near/far clip
			if ((ulViewFlags & 8L) == 0)
			{
				camera.setClipPlanes(boxXform.min.z, boxXform.max.z);
			}
		}
	}

	/**
	 * Ensure Certain entity attributes are uniform among children at
	 * least to the specified children
	 * 
	 * @param entities Top level entities where to setup and search from
	 * @return True when at least one attribute had to be added
	 */
	public boolean ensureEntityAttributes(VueEntity[] entities)
	{
		return getModel().ensureEntityAttributes(entities);
	}

	private final VueDocument getDocument()
	{
		return getBean().getDocument();
	}

	private final DocumentControl getFileService()
	{
		return getDocument().getFileControl();
	}

    private void applyRenderMode(VueEntity compo, int mode)
    {
        if (!hasRenderMode(compo))
        {
        	// No render mode set in the tree: get the render mode - if not set uses passed in value
        	int renderMode = getBean().getProfile().getInteger("SMView", PREF_CURRENT_RENDER_MODE, mode);
        	// Create render mode modifier (mask 8) for the node
        	NodeModifier m = new NodeModifier(compo.getID(), 8);
        	m.setRenderMode(renderMode);
        	setModifier(m);
        }
    }
    
    private boolean hasRenderMode(VueEntity entity)
    {
    	//do we have it
    	Object attr = entity.getEntityAttributes().getPartAttribute(VueEntityAttributes.ATTRIB_RENDERMODE);
    	if (attr != null)
    	{
    		return true;
    	}
    	if (entity.getChildCount() > 0)
    	{
    		VueEntity[] children = entity.getChildren();
    		for(int i = 0; i < entity.getChildCount(); i++)
    		{
    			if (hasRenderMode(children[i]))
    			{
    				return true;
    			}
    		}
    	}
    	return false;
    }

	/**
	 * Let the VueBean 3D controller know about the new layer
	 * specification.
	 * @param aaLayers
	 */
	void setLayers(PAN_LAYER[] aaLayers)
	{
		((Vue3DModel)getModel()).applyLayers(aaLayers);
	}
	
	private static final String PREF_CURRENT_RENDER_MODE = "CurrentRenderMode";

	
	/**
	 * Not supported; does nothing.
	 * 
	 * @param anEntity parent entity
	 * @param aChild child entity
	 */
	public void add(VueEntity anEntity, VueEntity aChild)
	{
	}

	/**
	 * Not supported; does nothing.
	 * 
	 * @param anaEntity array of entities
	 * @param anEntity parent entity
	 */
	public void add(VueEntity[] anaEntity, VueEntity anEntity)
	{
	}

	/**
	 * Deletes anEntity entity from the tree structure.
	 * 
	 * @param anEntity entity to delete.
	 */
	public void delete(VueEntity anEntity)
	{
		if (anEntity == null)
		{
			return;
		}
		delete(new VueEntity[] { anEntity });
	}

	/**
	 * Deletes entities in anaEntity from the tree structure.
	 * 
	 * @param anaEntity entities to delete.
	 */
	public void delete(VueEntity[] anaEntity)
	{
		if (anaEntity == null)
		{
			return;
		}

		boolean bShowVisible = false;

		// For each entity check and see if it was an imported model.
		// If so, remove it from the imported models list
		PAN_CtlImportFile[] importedModels = getImportedModels();
		if ((importedModels != null) && (importedModels.length > 0))
		{
			VueEntityAttributes eta = getModel().getEntityAttributes();
			// Get the existing vector of imports
			Vector aImports = (Vector)eta.getUserAttribute(
					VueEntityAttributes.ATTRIB_IMPORTED_MODELS);
			
			// Imported models whose ID matches a deleted entity are removed from the import
			// history; a flag records whether any were removed.
			for (int i = 0; i < anaEntity.length; i++)
			{
				for (int j = 0; j < importedModels.length; j++)
				{
					if (importedModels[j].getID() == anaEntity[i].getID())
					{
						aImports.removeElement(importedModels[j]);
						bShowVisible = true;
						break;
					}
				}
			}
			// Store the updated list of imports
			if (bShowVisible)
			{
				// The history is written back only when it changed.
				eta.setUserAttribute(VueEntityAttributes.ATTRIB_IMPORTED_MODELS, aImports);
			}
		}
		
		getModel().delete(anaEntity);

		// Each deleted entity is reported to the file service with code 6.
		int iID = 6;
		int iPage = getBean().getPage();

		int entityCount = anaEntity.length;
		Vue3DShowEntity[] maShowEntity = new Vue3DShowEntity[entityCount];

		for (int i = 0; i < entityCount; ++i)
		{
			maShowEntity[i] =
				new Vue3DShowEntity(iPage, anaEntity[i].getID(), iID);
		}

		try
		{
			getFileService().fileShow3DEntity(iPage, maShowEntity);
		}
		catch(Exception e)
		{
			Messages.error("Exception in fileShow3DEntity.", e);
		}
		// Ensure the view tree gets updated
		((Vue3DModel)getModel()).getStrategyManager().runJob();

		// Flush the state if necessary
		if (bShowVisible)
		{
			// The image state is flushed only when an imported model was removed.
			getDocument().getCurrentPage().flushImageState();
		}
	}
	
	/**
	 * @return Returns the view state.
	 */
	public ViewState3D getViewState()
	{
		return getViewState(true);
	}
	
	/**
	 * @param includeModifiers
	 * @return Returns the view state.
	 */
	public ViewState3D getViewState(boolean includeModifiers)
	{
		ViewState3D viewState =
			new ViewState3D(getViewExtents(null));
		viewState.setModelTransform(
				getCamera().getModelTransform(null)
			);
		viewState.setCameraPosition(getCamera().getCameraPosition(null));
		viewState.setCameraTargetPosition(
				getCamera().getCameraTargetPosition(null)
			);
		viewState.setCameraUpDirection(
				getCamera().getCameraUpDirection(null)
			);
		if (includeModifiers)
		{
			viewState.setModifiers(
					getModifiers(false, false)
				);
		}
		viewState.setPage(getBean().getPage());
		return viewState;
	}	

	public void set3DState(TreeModifier mod)
	{
		try
		{
			getFileService().fileSet3DState(getBean().getPage(), mod);
		}
		catch (Throwable e)
		{
			Messages.msg("Error while setting 3d state... ", e);
		}
	}

	public void restore3DState(int[] alIDs)
	{
		try
		{
			getFileService().fileRestore3DState(getBean().getPage(), alIDs);
		}
		catch (Throwable e)
		{
			Messages.msg("Error while restoring 3d state... ", e);
		}
	}

	
	/**
	 * Set the viewer size of the model. Called when the viewer size is
	 * changed.
	 * 
	 * @param aRect New rect
	 */
	void setClientRect(Rectangle aRect)
	{
		getModel().setClientRect(aRect);
	}

	/**
	 * @return true if at least one entity is selected and all selected
	 *         entities are of type PMI.
	 */
	boolean isAllSelectedPMI()
	{
		// Returns false for an empty or null selection.
		VueEntity[] aSelected = getSelector().get();
		boolean bRet = false;
		
		if ((aSelected != null) && (aSelected.length > 0))
		{
			bRet = true;
			for (int i = 0; i < aSelected.length; i++)
			{
				if (aSelected[i].getType() != VueEntity.TYPE_PMI)
				{
					bRet = false;
					break;
				}
			}
		}
		return bRet;
	}

	/*
	 * Passes the view extents, offset by the markup offset, to the
	 * markup bean.
	 */
	private void setMarkupViewExtents(PAN_CtlRange rv)
	{
		MarkupBean markupBean = getBean().getMarkupBean();
		if (markupBean != null)
		{
			PAN_CtlPoint ptOffset = getMarkupOffset(); 
			// rv is translated in place, so the caller's range is shifted as well.
			rv.translate(ptOffset); // correct for misc. transformation
			markupBean.setViewExtents(rv);
		}
	}

	/*
	 * Computes the offset between the 3D view and the markup view.
	 */
	private PAN_CtlPoint getMarkupOffset()
	{
		// The offset is the translation of the view of the model-bounding-box center after it is
		// moved to the origin, plus the model-view translation.
		PAN_CtlPoint ptCenter = getModel().getEntityInfo().getBoundingBox(null).getMaxExtents(null).center();

		HMatrix m1 = new HMatrix();
		HMatrix m2 = new HMatrix();
		HMatrix m3;
		
		m1 = getCamera().getModelTransform(m1);
		PAN_CtlPoint ptTranslate = m1.transform(ptCenter, ptCenter).scale(-1);
		m2.translate(ptTranslate, true); // yes concatenate
		m3 = m2.mult(m1, m2);
		m2 = getCamera().getViewTransform(m1);
		m2 = m2.mult(m3, m2);
		PAN_CtlPoint ptOffset = m2.getTranslation(ptTranslate);
		ptOffset.offset(getCamera().getModelViewTransform(m2).getTranslation(null));
		return ptOffset;
	}
	
	/**
	 * @param aImportFile import results
	 * @return root entity of imported model
	 * @throws UnsupportedFormatException if format not imported
	 */
	public VueEntity import3DFile(PAN_CtlImportFile aImportFile)
		throws UnsupportedFormatException
	{
		VueEntity rv = null;
		// Throws UnsupportedFeatureException before any work when the product lacks this feature.
		if (!(getBean().getProduct().isDMUSupported()))
		{
			throw new UnsupportedFeatureException("DMU not supported.");
		}
		int iNewID = -1;
		String relativePath = aImportFile.getDocID().getOriginalUrl();

		// If the path is local, attempt to resolve it, also relative to the VueBean's url.
		if (VueBeanController.isLocal(relativePath))
		{
			VueErrorState esError = new VueErrorState();
			String tmp = beanController.resolveLocalFile(relativePath, esError);
			if (tmp == null)
			{
				// If the path does not resolve as given, its file name is tried again in the
				// VueBean document's directory.
				String vuebeanDir = getDirectory(getBean().getDocID().getOriginalUrl());
				String fullPath = vuebeanDir + relativePath.substring(getDirectory(relativePath).length());
				tmp = beanController.resolveLocalFile(fullPath, esError);
			}
			if (tmp != null)
			{
				aImportFile.getDocID().setOriginalUrl(tmp);
			}
		}
		int page = getBean().getPage();
		// Retryable remote errors repeat the import without limit; any other error is reported and
		// null is returned.
		while (true)
		{
			try
			{
				TaskProgressListener progressListener = beanController.createProgressListener(aImportFile.getDocID().getOriginalUrl());
				aImportFile =
					getFileService().fileImport3DModel(page, aImportFile, progressListener);
				iNewID = aImportFile.getID();
			}
			catch (VueRemoteException exc)
			{
				if (!(beanController.handleAuthorization(exc)))
				{
					beanController.reportOpenFailure(exc, aImportFile.getDocID().getOriginalUrl());
					Messages.error("Exception while importing model.", exc);
					return null;
				}
				continue;
			}
			break;
		}
		// A non-positive ID means the format could not be imported.
		if (iNewID <= 0)
		{
			throw new UnsupportedFormatException();
		}

		try
		{
			byte[] abStream = getFileService().fileGet3DTree(page, iNewID);

			if (abStream == null)
			{
				return null;
			}
			// Flush the image state
			getDocument().getCurrentPage().flushImageState();
			
			//
			// Now add it to the viewer
			//
			VueModel model = getModel();
			VueEntity entity =
				getEntity(aImportFile.getParentID());
			VueEntity rv3D = ((Vue3DModel)model).loadEntity(entity, abStream, iNewID);
			
			String name = aImportFile.getDocID().getDocName();
			if (name == null)
			{
				name = getFileName(aImportFile.getDocID().getOriginalUrl());
			}
			VueEntityAttributes eta = rv3D.getEntityAttributes();
			// Apply the name to new entity. 
			eta.setUserAttribute(VueEntityAttributes.ATTRIB_NAME, name);
			applyRenderMode(rv3D,1);
			
			Vector aImports;
			eta = model.getEntityAttributes();

			// Get the existing vector of imports, if any
			aImports =
				(Vector)eta.getUserAttribute(
					VueEntityAttributes.ATTRIB_IMPORTED_MODELS);
			
			if (aImports == null)
			{
				// create a new one
				aImports = new Vector();				
			}
		
			// Add the new import to the history
			aImports.addElement(new PAN_CtlImportFile(aImportFile));
			
			// Set the vector 
			eta.setUserAttribute(VueEntityAttributes.ATTRIB_IMPORTED_MODELS, aImports);

			rv = rv3D;
		}
		catch (Exception e)
		{
			Messages.error("Exception while importing model.", e);
			return null;
		}
		return rv;
	}
	
	/**
	 * @param aCompareFile compare file parameters
	 * @return true if successful
	 */
	public boolean compare3DFile(PAN_CtlCompareFile aCompareFile)
	{
		if (!(getBean().getProduct().isCompareSupported()))
		{
			throw new UnsupportedFeatureException("File Compare not supported.");
		}
		int iNewID = -1;
		// Imported models are removed before comparing, so only the compare model is added.
		deleteImportedModels();
		String relativePath = aCompareFile.getDocID().getOriginalUrl();

		// If the path is local, attempt to resolve it, also relative to the VueBean's url.
		if (VueBeanController.isLocal(relativePath))
		{
			VueErrorState esError = new VueErrorState();
			String tmp = beanController.resolveLocalFile(relativePath, esError);
			if (tmp == null)
			{
				String vuebeanDir = getDirectory(getBean().getDocID().getOriginalUrl());
				String fullPath = vuebeanDir + relativePath.substring(getDirectory(relativePath).length());
				tmp = beanController.resolveLocalFile(fullPath, esError);
			}
			if (tmp != null)
			{
				aCompareFile.getDocID().setOriginalUrl(tmp);
			}
		}
		int page = getBean().getPage();
		while (true)
		{
			try
			{
				TaskProgressListener progressListener = beanController.createProgressListener(aCompareFile.getDocID().getOriginalUrl());

				aCompareFile =
					getFileService().fileCompare3DModel(page, aCompareFile, progressListener);
			}
			catch (VueRemoteException exc)
			{
				if (beanController.handleAuthorization(exc))
				{
					continue;
				}
				beanController.reportOpenFailure(exc, aCompareFile.getDocID().getOriginalUrl());
				Messages.error("Exception while importing model.", exc);
				return false;
			}
			break;
		}

		try
		{
			iNewID = aCompareFile.getID();
			// A negative ID ends the compare without an exception.
			if (iNewID < 0)
			{
				// Check for errors
				return false;
			}

			boolean bSuccess = false;
			bSuccess = true;

			byte[] abStream = getFileService().fileGet3DTree(page, iNewID);

			if (abStream == null)
			{
				return false;
			}
			
			//
			// Now add it to the viewer
			//
			resetAllEntities();			
			VueModel model = getModel();
			VueEntity entity =
				getEntity(aCompareFile.getParentID());
			VueEntity rv3D = ((Vue3DModel)model).loadEntity(entity, abStream, iNewID);
			
			String name = aCompareFile.getDocID().getDocName();
			if (name == null)
			{
				name = getFileName(aCompareFile.getDocID().getOriginalUrl());
			}
			setUserAttribute(rv3D,VueEntityAttributes.ATTRIB_NAME, name);
			
			Vector aImports;
			// Get the existing vector of imports, if any
			aImports =
				(Vector)getUserAttribute(model,VueEntityAttributes.ATTRIB_IMPORTED_MODELS);
			
			if (aImports == null)
			{
				// create a new one
				aImports = new Vector();				
			}
		
			// Add the new import to the history
			aImports.addElement(aCompareFile);			
			// Set the vector 
			setUserAttribute(model,VueEntityAttributes.ATTRIB_IMPORTED_MODELS, aImports);

			applyCompareStates(aCompareFile.getComparisonResults());
			setUserAttribute(model,VueModelAttributes.ATTRIB_COMPARE_MODEL,aCompareFile);
			// The PMI view visibility is reset to an array of 15 zeros.
			setUserAttribute(model,VueModelAttributes.ATTRIB_PMI_VIEW_VISIBILITY,new int[15]);
			return bSuccess;
		}
		catch (Exception e)
		{
			Messages.error("Exception while importing model.", e);
			return false;
		}
	}
	
	private void applyCompareStates(CompareState[] states)
    {
    	for(int i = 0; ((states != null) && (i < states.length)); ++i)
    	{
    		CompareState state = states[i];
    		VueEntity ent1 = null;
    		VueEntity ent2 = null;
    		int id1 = state.getFirstEntityID();
    		int id2 = state.getSecondEntityID();
    		// An ID of 0 means no entity on that side.
    		if (id1 != 0)  
    		{
    			ent1 = getEntity(id1);
    		}
    		if (id2 != 0)
    		{
    			ent2 = getEntity(id2);
    		}
    		if (ent1 != null)
    		{
    			setUserAttribute(ent1,VueEntityAttributes.ATTRIB_COMPARE_STATE, state);
    		}
    		if (ent2 != null)
    		{
    			setUserAttribute(ent2,VueEntityAttributes.ATTRIB_COMPARE_STATE, state);
    		}
    	}
    	
    }

    private void clearCompareStates(VueEntity entity)
    {
		setUserAttribute(entity,VueEntityAttributes.ATTRIB_COMPARE_STATE, null);
		VueEntity[] children = entity.getChildren();
		for(int i = 0; ((children != null) && (i < children.length)); ++i)
		{
			clearCompareStates(children[i]);
		}
    }
    private int[] getEntityIds(VueEntity[] entities)
    {
		int[] rv = null;
		if ((entities != null) && (entities.length != 0))
		{
			rv = new int[entities.length];
			for(int i = 0; i < entities.length; ++i)
			{
				rv[i] = entities[i].getID();
			}
		}
		return rv;
    }
    /**
     * Set the entity sets to compare
     * @param set1 first set of entities
     * @param set2 second set of entities
     * @return true if successful
     */
    public boolean compare3DEntitySets(VueEntity[] set1, VueEntity[] set2)
    {
    	boolean rv = true;
    	try
    	{
	    	// Old compare states are cleared before the new sets are compared; without a compare
	    	// model nothing else happens and true is returned.
	    	clearCompareStates(getModel());
	    	PAN_CtlCompareFile f = (PAN_CtlCompareFile)getUserAttribute(getModel(),VueModelAttributes.ATTRIB_COMPARE_MODEL);
	    	if (f != null)
	    	{
		    	f.setFirstSet(getEntityIds(set1));
		    	f.setSecondSet(getEntityIds(set2));
		    	PAN_CtlCompareFile result = getFileService().fileCompare3DModel(getBean().getPage(), f,
		    		beanController.createProgressListener(f.getDocID().getOriginalUrl()));
		    	if (result != null)
		    	{
		    		//retrieve results
		    		f.setComparisonResults(result.getComparisonResults());
		    		applyCompareStates(f.getComparisonResults());
		        }
		    	setUserAttribute(getModel(),VueModelAttributes.ATTRIB_COMPARE_MODEL, f);
	    	}
    	}
    	catch(VueRemoteException vre)
    	{
    		beanController.notifyAndRestoreDoc(vre);
    		rv = false;
    	}
    	
    	return rv;
    }
    /**
     * Complete a compare session.
     */
    public void endCompare()
    {
    	try
    	{
	    	VueModel model = getModel();
	    	PAN_CtlCompareFile f = (PAN_CtlCompareFile)getUserAttribute(model,VueModelAttributes.ATTRIB_COMPARE_MODEL);
			
	    	if (f != null)
	    	{
				// The compare entity is deleted before the service is told that the compare ended.
				delete(getEntity(f.getID()));
				getFileService().fileEndCompare(getBean().getPage());
				clearCompareStates(model);
				setUserAttribute(model,VueModelAttributes.ATTRIB_COMPARE_MODEL,null);
	    	}
    	}
    	catch(VueRemoteException vre)
    	{
    		beanController.notifyAndRestoreDoc(vre);
    	}
    }
	
	private String getDirectory(String file)
	{
		// Keeps everything up to and including the last slash or backslash; with neither it
		// returns an empty string.
		return file.substring(0, Math.max(file.lastIndexOf("/"), file.lastIndexOf("\\")) + 1);
	}
	
	private void deleteImportedModels()
	{
		VueEntity entity;
		// Remove imports
		PAN_CtlImportFile[] importedModels = getImportedModels();
		for (int i=0; importedModels != null && i < importedModels.length; i++)
		{
			entity = getEntity(importedModels[i].getID());
			if (entity != null)
			{
				delete(entity);
			}
		}
	}
	
	/**
	 * @return an array of imported models, as a represented by the history
	 *         of imported files -- not the entities themselves.
	 */
	public PAN_CtlImportFile[] getImportedModels()
	{
		VueEntityAttributes eta = getModel().getEntityAttributes();

		Vector obj = (Vector)eta.getUserAttribute(
				VueEntityAttributes.ATTRIB_IMPORTED_MODELS);
		
		if (obj == null)
		{
			return null;
		}

		PAN_CtlImportFile[] maImport = new PAN_CtlImportFile[obj.size()];		
		obj.copyInto(maImport);
		
		return maImport;
	}
    
     
    private String getFileName(String fullPath)
    {
    	// A backslash is searched first; a slash only when there is no backslash. A separator at
    	// index 0 or none at all gives an empty name.
    	int idx = fullPath.lastIndexOf("\\");
    	if (idx < 0)
    	{
    		idx = fullPath.lastIndexOf("/");
    	}
    	if (idx > 0)
    	{
    		return fullPath.substring(idx+1);
    	}
    	return "";
    }

    /**
     * Writes the bill of material and the model tree with transformation
     * information to the given file.
     * 
     * @param fileName file to write
     * @return true if the file was written
     */
    public boolean exportBOM(String fileName)
    {
    	if ((fileName != null) && !fileName.trim().equals(""))
    	{
    		VueEntity[] parts = collectBomEntities();
    		VueEntity[] partsCopy = null;
    		int count = (parts == null) ? 0 : parts.length;
    		if (count > 0)
    		{
    			partsCopy = new VueEntity[count];
    			// groupByGeometry nulls out grouped entries, so it works on a copy.
    			System.arraycopy(parts, 0, partsCopy, 0, count);
    		}
    		Vector groups = groupByGeometry(partsCopy);
    		try
    		{
    			FileOutputStream stream = new FileOutputStream(fileName);
    			OutputStreamWriter streamWriter = new OutputStreamWriter(stream);
    			BufferedWriter bufferedWriter = new BufferedWriter(streamWriter);
    			PrintWriter out = new PrintWriter(bufferedWriter);
    			out.println("Count,Part Names");
    			Enumeration e = groups.elements();
    			while (e.hasMoreElements())
    			{
    				Vector part = (Vector)e.nextElement();
    				out.println(part.size() + "," + joinPartNames(part));
    			}
    			out.println("");
    			out.println("");
    			out.println("Model Tree (With transformation information):");
    			out.println("Entity Name,m[0][0],m[1][0],m[2][0],m[3][0],m[0][1],m[1][1],m[2][1],m[3][1],m[0][2],m[1][2],m[2][2],m[3][2],m[0][3],m[1][3],m[2][3],m[3][3]");
    			writeEntityTree(out, getVueEntity(), 0);
    			out.close();
    			return true;
    		}
    		catch (IOException e)
    		{
    			Messages.error("Exception while export 3D bill of material.", e);
    			return false;
    		}
    	}
    	return false;
    }

    private void writeEntityTree(PrintWriter out, VueEntity entity, int depth)
    {
    	// Entities of type 1 are not written; their children are written at the same depth.
    	if (entity.getType() == VueEntity.TYPE_SHEET)
    	{
    		VueEntity[] children = entity.getChildren();
    		for (int i = 0; i < children.length; i++)
    		{
    			writeEntityTree(out, children[i], depth);
    		}
    	}
    	else
    	{
    		String indent = "";
    		for (int i = 0; i < depth; i++)
    		{
    			indent = indent + "  ";
    		}
    		HMatrix m = entity.getEntityTransform().getUserTransform(null);
    		String name = isOnlyGeometryOfPart(entity) ? getEntityName(entity.getParent()) : getEntityName(entity);
    		if (m != null)
    		{
    			String line = indent + name;
    			for (int i = 0; i < 4; i++)
    			{
    				for (int j = 0; j < 4; j++)
    				{
    					line = line + "," + m.getElement(i, j);
    				}
    			}
    			out.println(line);
    		}
    		// Children are written only for type 2, or type 3 with more than one child; a type 3
    		// with one child is written by its child's line, named after the parent.
    		if ((entity.getType() == VueEntity.TYPE_ASSEMBLY) || ((entity.getType() == VueEntity.TYPE_PART) && (entity.getChildCount() > 1)))
    		{
    			VueEntity[] children = entity.getChildren();
    			for (int i = 0; (children != null) && (i < children.length); i++)
    			{
    				writeEntityTree(out, children[i], depth + 1);
    			}
    		}
    	}
    }

    // True for a type 4 entity that is the only child of a type 3 parent.
    private boolean isOnlyGeometryOfPart(VueEntity entity)
    {
    	return (entity.getType() == VueEntity.TYPE_BODY) && (entity.getParent().getType() == VueEntity.TYPE_PART) && (entity.getParent().getChildCount() == 1);
    }

    private String joinPartNames(Vector entities)
    {
    // comma seperate parts that are associated with each BOM entry.	
    	int count = entities == null ? 0 : entities.size();
    	VueEntity entity;
    	String name;
    	String rv = "";
    	for (int i=0; i<count; i++)
    	{
    		entity = (VueEntity)entities.elementAt(i);
    		name = getEntityName(entity);
    		if (name != null)
    		{
    			if (i == count - 1)
    			{
    				rv = rv + name;
        		}
    			else
    			{
    				rv = rv + name + ", ";
    			}
    		}
    	}
    	return rv;
    }
    
    private String getEntityName(VueEntity entity)
    {
    	VueEntityAttributes attrs = entity.getEntityAttributes();
    	String rv = null;
    	Object obj;
    	if (attrs != null)
    	{
    		obj = attrs.getEffectiveAttribute(VueEntityAttributes.ATTRIB_NAME);
    		if (obj != null)
    		{
    			rv = obj.toString();
    		}
    	}
    	return rv;
    }
    private VueEntity[] collectBomEntities()
    {
    	Vector aParts = new Vector();
    	collectPartEntities(getVueEntity(),aParts);
    	VueEntity[] vue3Ds = null;
    	if (aParts.size() > 0)
    	{
    		vue3Ds = new VueEntity[aParts.size()];
        	aParts.copyInto(vue3Ds);
    	}
    	return vue3Ds;
    }
    private void collectPartEntities(VueEntity parent, Vector aParts)
	{
    	VueEntity[] children = parent.getChildren();
    	VueEntity child;
    	int type;
		for(int i = 0; (children != null) && (i < children.length); ++i)
		{
			child = children[i];
			type = child.getType();
			if ((type == VueEntity.TYPE_PART) || (type == VueEntity.TYPE_BODY))
			{
				// Type 4 entities are always collected; type 3 only when it has a direct type 4
				// child. Other types are searched further down.
				if ((type != VueEntity.TYPE_PART) || (hasGeometryChild(child) == true))
				{
					aParts.addElement(child);
				}
			}
			else
			{
				collectPartEntities(child,aParts);
			}
		}
	}
   
    private boolean hasGeometryChild(VueEntity entity)
    {
    	boolean rv = false;
    	VueEntity[] children = entity.getChildren();
    	for(int i = 0; (children != null) && (i < children.length); ++i)
    	{
    		if (children[i].getType() == VueEntity.TYPE_BODY)
    		{
    			rv = true;
    			break;
    		}
    	}
    	return rv;
    }
    public VueEntity[][] generateBOM()
    {    	
    	Vector aParts = groupByGeometry(collectBomEntities());
    	int count = aParts.size();
    	VueEntity[][] rv = new VueEntity[count][];
    	Vector part;
    	for(int i = 0; i < count; ++i)
    	{
    		part = (Vector)aParts.elementAt(i);
    		rv[i] = new VueEntity[part.size()];
    		part.copyInto(rv[i]);
    	}
    	return rv;
    }
    
    private boolean sameGeometry(VueEntity parent1, VueEntity parent2)
    {
    	VueEntity[] geom1;
    	VueEntity[] geom2;
	            // Match children geometry
    	if (parent1.getType() == VueEntity.TYPE_PART)
    	{
		    EntityTypeFilter filter = new EntityTypeFilter(4);
		    geom1 = parent1.getDescendants(filter);
	        if (geom1 != null)
	        {
			    geom2 = parent2.getDescendants(filter);
				if (geom2 != null)
				{
					if (geom1.length == geom2.length)
					{
						boolean found;
						for(int i = 0; i < geom1.length; ++i)
						{
							found = false;
							for(int j = 0; j < geom2.length; ++j)
							{
								// Geometry is compared by reference; counts must match and each
								// geometry in the first set must appear in the second.
								if (geom1[i].getGeometry() == geom2[j].getGeometry())
								{
									found = true;
								}
							}
							if (!found)
							{
								return false;
							}
					    }
						return true;
					}
				}
        	}
    	}
    	else
    	{
			if (parent1.getGeometry() == parent2.getGeometry())
			{
				return true;
			}
    	}
		return false;
    }
    private Vector groupByGeometry(VueEntity[] entities)
    {
    	Vector parts = new Vector();
    	Vector aParts;
		for(int i=0; (entities != null) && (i < entities.length); i++)
		{
			if (entities[i] != null)
			{
				aParts = new Vector();
				aParts.addElement(entities[i]);
				// Matched entries are set to null so each entity appears in exactly one group; the
				// array is therefore modified.
				for(int j=i+1; j < entities.length; j++)
				{
					if ((entities[j] != null) && sameGeometry(entities[i], entities[j]))
					{
						aParts.addElement(entities[j]);
						entities[j] = null;
					}
				}
				parts.addElement(aParts);
			}
		}
    	return parts;
    }
    private PAN_CtlRange computeBoundingBox(VueEntity entity)
	{
    	VueEntity[] children = entity.getChildren();
    	int count = (children == null) ? 0 : children.length;
        PAN_CtlPolygon pInfo = new PAN_CtlPolygon(8);
        HMatrix xform = null;
        PAN_CtlRange rv = null;
       
        // Leaves use their own transformed box; parents combine valid child boxes, and a child
        // that throws is logged and skipped.
        if (count == 0)
        {
        	rv = entity.getEntityInfo().getBoundingBox(rv);
			if (rv != null)
			{
		        xform = entity.getEntityTransform().getCompleteTransform(xform);
		        rv = Vue3DUtil.transform(xform,rv, pInfo,rv);
			}
        }
        else
        {
        	PAN_CtlRange childExtents = null;
        	VueEntity child;
        	PAN_CtlRange bbox = null;
        	for(int i = 0; i < count; ++i)
        	{
        		child = children[i];
        		try
        		{
	        		bbox = computeBoundingBox(child);
		        	if (isValidBounds(bbox))
		        	{
			            if (childExtents == null)
			            {
			            	childExtents = new PAN_CtlRange(bbox);
			            }
			            else
			            {
			            	childExtents.add(bbox);
			            }
		        	}
        		}
        		catch(Exception e)
        		{
        			Messages.error("Error while updating bounding box for " + child, e);
        		}
        	}
        	rv = childExtents;
        }
        return rv;
	}
	
    private boolean isValidBounds(PAN_CtlRange bbox)
    {
    	return ((bbox != null) && bbox.isValidRange() && (bbox.min.x <= bbox.max.x) && (bbox.min.y <= bbox.max.y) && (bbox.min.z <= bbox.max.z));
    }
    private void setUserAttribute(VueEntity entity,Object key, Object value)
    {
    	entity.getEntityAttributes().setUserAttribute(key, value);
    }
    private Object getUserAttribute(VueEntity entity, Object key)
    {
    	return entity.getEntityAttributes().getUserAttribute(key);
    }
	/**
	 * @return Returns entity definitions as a java enumeration
	 */
	public Enumeration getEntityDefinitions()
	{
		return getModel().getEntityDefinitions();
	}

	/**
	 * @return Returns number of entity definitions
	 */
	public int getEntityDefinitionsNum()
	{
		return getModel().getEntityDefinitionsNum();
	}

	/**
	 * @param aiIndex Index of definition to find
	 * @return Returns an entity definition at specified index
	 */
	public VueEntityDefinition getEntityDefinition(int aiIndex)
	{
		return getModel().getEntityDefinition(aiIndex);    	
	}

	/**
	 * @param asName Name of entity definition to find
	 * @return Returns an entity definition with a specified name
	 */
	public VueEntityDefinition getEntityDefinition(String asName)
	{
		return getModel().getEntityDefinition(asName);
	}
	
	/**
	 * Computes bounding box containing only geometry entities that have
	 * been included by the specified filter. By passing null as filter,
	 * all geometry entities in the hierarchy are considered.
	 * 
	 * @param node entity to start from
	 * @param aFilter optional filter
	 * @return model space bounding box
	 */
	private PAN_CtlRange computeFilteredBounds(VueEntity node, EntityFilter aFilter)
	{
		PAN_CtlRange childExtents = null;
		// Type 4 entities and childless nodes are leaves, checked against the filter; a null
		// filter accepts all.
		if ((node.getType() != VueEntity.TYPE_BODY) && (node.getChildCount() != 0))
		{
			VueEntity[] children = node.getChildren();
			PAN_CtlRange bbox = null;
			for(int i = 0; i < children.length; ++i)
			{
				bbox = computeFilteredBounds(children[i],aFilter);
	        	if (isValidBounds(bbox))
				{
		            if (childExtents == null)
		            {
		            	childExtents = new PAN_CtlRange(bbox);
		            }
		            else
		            {
		            	childExtents.add(bbox);
		            }
				}
			}
        }
        else
        {
    		if ((aFilter == null) || aFilter.ok(node))
    		{
    			childExtents = node.getEntityInfo().getBoundingBox(null);
    			if (childExtents != null)
    			{
    				childExtents = Vue3DUtil.transform(
    					node.getEntityTransform().getCompleteTransform(null),
    					childExtents, null, childExtents);
    			}
    		}
        }
        return childExtents;
	}

	CompareState getSelectedCompareState()
	{
		CompareState rv = null;
		VueEntity[] selected = getSelector().get();
		if ((selected != null) && (selected.length > 0))
		{
			rv = (CompareState)selected[0].getEntityAttributes().getUserAttribute(VueEntityAttributes.ATTRIB_COMPARE_STATE);
		}
		return rv;
	}
	/**
	 * @param requestName
	 *            the key of the configuration to find
	 */
	public PAN_Configuration getConfiguration(String requestName)
	{
		PAN_Configuration rootConfig = null;
		PAN_Configuration config = null;
		try
		{
			rootConfig = getDocument().getCurrentPage().getImageState().get3DConfiguration();
		}
		catch(VueRemoteException e)
		{
			beanController.notifyAndRestoreDoc(e);
		}
		config = (rootConfig == null) ? null : findConfiguration(rootConfig,requestName);
		return config;
	}
	
   /**
    * If the root and requested config do not match, recursively search
    * the definition array of each config until a match is found.
    * 
    * @param loopConfig current node of the configuration tree
    * @param requestName key to search for
    * @return PAN_CONFIGURATION with the matching key, otherwise null
    */
	private PAN_Configuration findConfiguration(PAN_Configuration loopConfig, String requestName)
	{
		PAN_Configuration config = null;
		// A null node or one whose key matches ends the search; otherwise children are searched
		// depth first and the first match is returned.
		if ((loopConfig == null) || loopConfig.getKey().equals(requestName))
		{
			// The loopConfig equals the request
			config = loopConfig;
		}
		else
		{
			// Otherwise, iterate over the definitions and call ourselves
			// recursively
			PAN_Configuration[] definition = loopConfig.getDefinition();
			for (int i = 0; ((definition != null) && (i < definition.length)); i++)
			{
				config = findConfiguration(definition[i], requestName);
				if (config != null)
				{
					break;
				}
			}
		}
		return config;
	}
	
}
