package com.melsanor.jvue3d.gl;

import com.melsanor.core.PAN_CtlOrientedRange;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.RenderOptions;
import com.melsanor.geom3d.pmi.PrimitiveFactory;
import com.melsanor.jvue3d.strategy.NodeFilter;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.media.opengl.GL;
import javax.media.opengl.GLContext;

/**
 * ElementRenderers use information from the
 * RenderSession to know how to do their jobs.
 */
public class RenderSession {
	// owner of this render session
	private RenderOwner owner = null;
	// tesselator
	private TesselatorImpl tesselator = null;
	// list cache
	private PMIRenderVisitor listCache = null;
	// container for PMI objects
	private PrimitiveFactory pmiContainer = new PrimitiveFactory();
	// reusable point buffer
	private PAN_CtlPoint[] points = null;
	// currently in GL tree?
	private boolean active = false;
	// highlighted state
	private boolean highlighted = false;
	// allow us to toggle items off
	private boolean hidden = false;
	// render state
	private RenderState renderState;
	// render options
	private RenderOptions options;
	// context
	private GLContext context;
	// filter to selectively display items
	private NodeFilter filter = null;
	// color for RenderOwner to store
	private Color color = null;
	// scale factor
	private Double scaleFactor = null;
	// pending renderers
	private ArrayList pending = new ArrayList();
	// time we stored this context
	private long startTime = -1;
	// object range
	private PAN_CtlRange range = new PAN_CtlRange();
	// Oriented bbox
	private PAN_CtlOrientedRange orientedRange = new PAN_CtlOrientedRange();
	
	/**
	 * Create a new <code>RenderSession</code>
	 */
	public RenderSession(GLContext context, RenderState state, RenderOwner owner, RenderOptions options) {
		this.context = context;
		this.renderState = state;
		this.owner = owner;
		this.options = options;
	}
	
	/**
	 * Get the current <code>RenderState</code> object
	 */
	public RenderState getRenderState() {
		return renderState;
	}

	/**
	 * Get the current owner for this render session
	 */
	public RenderOwner getOwner() {
		return owner;
	}

	/**
	 * Get the current <code>ArrayList</code> of pending renderings
	 */	
	public List getPending() {
		return pending;
	}
	
	/**
	 * Reset the owner
	 * @param newOwner <code>RenderOwner</code> the new owner for this render session
	 *
	 */
	public void setOwner(RenderOwner newOwner) {
		owner = newOwner;
	}

	/**
	 * Get the <code>Tesselator</code> for this render session, creating it if needed
	 * @return a valid <code>Tesselator</code> object
	 */	
	public TesselatorImpl getTesselator() throws InstantiationException {
		if (tesselator == null) {
			tesselator = new TesselatorImpl();
		}
		
		return tesselator;
	}


	/**
	 * Get the <code>PrimitiveFactory</code> for this render session
	 */
	public PrimitiveFactory getPmiContainer() {
		return pmiContainer;	
	}

	/**
	 * Destroy any native resources for this render session
	 */
	public void release() {
		// Only the tesselator holds native resources; the list cache and PMI container are left
		// alone.
		if (tesselator != null) {
			tesselator.destroy();
		}
	}
	
	
	/**
	 * Get a point buffer holding at least <code>count</code> points
	 */
	public PAN_CtlPoint[] ensurePoints(int count) {
		// The buffer is reused and grows only when it is too small; growing replaces every point,
		// so arrays obtained earlier are no longer the current buffer.
		if ((points == null) || (points.length < count)) {
			points = new PAN_CtlPoint[count];
			// Each slot is filled in, so callers can write into the points without any null
			// checks.
			for (int i = 0; i < count; i++) {
				points[i] = new PAN_CtlPoint();
			}
		}
		
		return points;
	}

	/**
	 * Get the <code>GLContext</code> to be used for this render session
	 * @return GLContext the current <code>GLContext</code>
	 */
	public GLContext getContext() {
		return context;
	}

	/**
	 * Get the OpenGL main class
	 * @return GL the current <code>GL</code>, may be null
	 */
	GL getGL() {
		// Sessions built without a context, such as the one used for display list compilation,
		// return null here.
		return (context == null) ? null : context.getGL();
	}

	/**
	 * Set the "active in tree" state for this render session
	 * @param newActive the new active state
	 */	
	void setActive(boolean newActive) {
		active = newActive;
	}
	
	/**
	 * Is the RenderOwner for this render session active?
	 * @return boolean true if the RenderOwner for this render session is active
	 */	
	boolean isActive() {
		return active;
	}
	
	/**
	 * @param newHighlight the new highlighted state
	 */
	public void setHighlighted(boolean newHighlight) {
		highlighted = newHighlight;
	}
	
	/**
	 * @return the current highlighted state
	 */
	public boolean isHighlighted() {
		return highlighted;
	}
	

	/**
	 * Set the hidden state
	 */
	public void setHidden(boolean hide) {
		hidden = hide;
	}
	
	/**
	 * Get the current hidden state
	 */
	public boolean isHidden() {
		return hidden;
	}


	/**
	 * Get the current options found in this render session
	 */	
	public RenderOptions getOptions() {
		return options;
	}

	/**
	 * @param newFilter <code>NodeFilter</code> current view filter for this render session
	 */
	public void setFilter(NodeFilter newFilter) {
		filter = newFilter;
	}
	
	/**
	 *  @return <code>NodeFilter</code> current view filter used by this render session
	 */
	public NodeFilter getFilter() {
		return filter;
	}

	/**
	 * @param newColor <code>Color</code> to reset the current color to
	 */
	public void setColor(Color newColor) {
		color = newColor;
	}
	
	/**
	 * @return <code>Color</code> currently active color
	 */
	public Color getColor() {
		return color;
	}
	

	/**
	 * Store a scaling factor to the render session
	 * @param newScale <code>double</code> to reset the current scale factor to
	 */
	public void setScaleFactor(Double newScale) {
		scaleFactor = newScale;
	}

	/**
	 * Get the current scaling factor
	 * @return double a scaling value
	 */
	public Double getScaleFactor() {
		return scaleFactor;	
	}
	
	/**
	 * @param newTime <code>long</code> to reset the current start time to
	 */
	public void setStartTime(long newTime) {
		startTime = newTime;
	}
	
	/**
	 * @return <code>long</code> currently active time
	 */
	public long getStartTime() {
		return startTime;
	}	

	/**
	 * Get the <code>PMIRenderVisitor</code> from this render session
	 * @return <code>PMIRenderVisitor</code> an existing  PMIRenderVisitor or a newly created 
	 *         PMIRenderVistor if this render session does not have a list cache created already 
	 */	
	public PMIRenderVisitor getListCache() {
		if (listCache == null) {
			// Created lazily and then shared by every render on this session.
			listCache = new PMIRenderVisitor(true);
		}

		return listCache;
	}
	
	public PAN_CtlRange getRange() {
		return range;
	}
	
	public PAN_CtlOrientedRange getOrientedRange() {
		return orientedRange;	
	}

	/**
	*  Is this render session printing?
	*  @return boolean true if printing 
	*/
	public boolean isPrinting() {
		// Without options, the session is never considered to be printing.
		return (options != null) ? options.isPrinting() : false;
	}
}
