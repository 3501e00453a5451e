package com.melsanor.jvue3d.gl;

import com.melsanor.geom3d.Geometry;
import com.melsanor.geom3d.GeometryProvider;
import com.melsanor.geom3d.TextRenderStyle;
import com.melsanor.geom3d.pmi.PMIElement;
import com.melsanor.geom3d.pmi.PrimitiveFactory;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

import java.awt.Color;
import java.util.Enumeration;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;

/**
 * PmiRenderer is a <code>BaseRenderer</code> that can render PMI geometry.
 * Rendering is done directly from PMI data. 
 */
class PmiRenderer extends BaseRenderer {
	/**
	 * Geometry over which we are iterating
	 */
	private GeometryProvider geometry = null;
	/**
	 * Has this <code>PmiRenderer</code> been successfully initialized?
	 */
	private boolean valid;
	/**
	 * Silhouette mode
	 */
	private boolean silhouetteOnly = false;

	/**
	 * @see com.melsanor.jvue3d.gl.BaseRenderer#isValid()
	 */
	@Override
	protected boolean isValid() {
		return valid;
	}

	@Override
	protected boolean isEmpty() {
		return geometry == null ? true : geometry.isEmpty();
	}

	/**
	 * Create a new <code>PmiRenderer</code> to visualize PMI data
	 */
	PmiRenderer(VueEntity entity, RenderOwner owner, boolean silhouetteOnly) {
		super(entity, owner);

		// only PMI entities can be rendered here
		if (entity.getType() != 5 &&  entity.getType() != 6){	
			// Only entity types 5 and 6 are accepted; any other type leaves the renderer invalid
			// and the constructor throws after the base class has already been set up.
			geometry = null;
			throw new IllegalArgumentException("Error, " + this 
						+ " being called for entity " + entity);
		}
		else {
			geometry = (GeometryProvider) entity.getGeometry();
			valid = true;
			this.silhouetteOnly = silhouetteOnly;
		}
	}

	/**
	 * @see com.melsanor.jvue3d.gl.BaseRenderer#compileList(javax.media.opengl.GL, com.melsanor.jvue3d.VueEntity, boolean, com.melsanor.jvue3d.gl.RenderState, boolean)
	 */
	@Override
	protected int compileList(GL gl, VueEntity entity, boolean checkEntity, RenderState state, boolean canAnimate) {
		// A display list is built only when the renderer is invalid or in silhouette mode;
		// otherwise 0 is returned and everything is drawn immediately in render.
		if (!valid || silhouetteOnly) {
			return createDisplayList(gl, state);
		}

		return 0;
	}

	/**
	 * Compile the geometry into a display list
	 * @param gl
	 * @param state
	 * @return the display list id, or 0 if no list was created
	 */
	private int createDisplayList(GL gl, RenderState state) {
		GeometryProvider geometryToRender = geometry;
		// The field is read into a local once, so a null geometry yields no list (0) rather than a
		// failure partway through compiling.
		if (geometryToRender == null) {			
			return 0;
		}

		TextRenderStyle trs = TextRenderStyle.fromMode(state.getStyleMode());
		int currentList = 0;
		// A list is compiled only for static, renderable geometry that has cached features for
		// this text style; in every other case 0 is returned and nothing is allocated.
		if (!geometryToRender.isDynamic() 
					&& geometryToRender.isRenderable() 
					&& geometryToRender.hasCachedFeatures(trs)) {
			// create display list for standard sketched outlines,
			currentList = gl.glGenLists(1);
			// If glGenLists did not give a usable list, return 0 before glNewList, so no list is
			// left open.
			if (!gl.glIsList(currentList)) {				
				return 0;
			}
			gl.glNewList(currentList, GL.GL_COMPILE);

			// The session has no GL context, owner or options; drawing in here may use only the GL
			// passed in and the render state.
			RenderSession session = new RenderSession(null, state, null, null);
			// Setup the default color for sketched entities/text
			Color entityColor = state.getDefaultColor();
			try {
				// Render the PMI we can handle directly with GL
				synchronized (geometryToRender) {
					drawGeometry(gl, geometryToRender, session, null, true, getTransform(state), entityColor);
				}
			} catch (Exception e) {
				Messages.error("Error when rendering PMI", e);
			} finally {
				// glEndList runs in finally, so a failure while drawing still closes the list and
				// does not leave GL in compile mode.
				gl.glEndList();
			}
		}

		return currentList; 
	}

	/**
	 * @see com.melsanor.jvue3d.gl.BaseRenderer#render(com.melsanor.jvue3d.gl.RenderSession)
	 */
	@Override
	protected boolean render(RenderSession session) {
		// A session that is not highlighted skips highlight-only renderers; returning true treats
		// the call as handled even though nothing is drawn.
		if (!session.isHighlighted() && isHighlightOnly()) {
			return true;
		}

		session.getGL().glDisable(GL.GL_TEXTURE_2D);

		// Check for custom color
		Color customColor = null;
		if (valid && geometry != null && (geometry.isRenderable())) {
			synchronized (geometry) {
				customColor = getCustomColor();
				RenderState renderState = session.getRenderState();
				TextRenderStyle trs = this.getTransform(renderState);
				Color entityColor = renderState.getDefaultColor();
				boolean forceFeatures = true;
				// In silhouette mode with no custom color, the cached features come from the base
				// display list and only the rest is drawn below; a custom color forces every
				// feature to be redrawn so it can be recolored.
				if (silhouetteOnly && (customColor == null) 
							&& geometry.hasCachedFeatures(trs)) {
					super.render(session);
					forceFeatures = false;
				}				
				if (forceFeatures) {
					prepareRender(session);
				}
				return drawGeometry(session.getGL(), geometry, session, customColor, false, trs, entityColor);
			}
		} 

		// Reached when the renderer is invalid, the geometry is null or the geometry is not
		// renderable.
		return super.render(session);
	}

	/**
	 * Render the geometry/PMI using <code>GL</code>.
	 * @param gl
	 * @param geom
	 * @param session 
	 * @param customColor the custom color, or null
	 * @param calledToCache whether we are initializing display list or rendering
	 * @param trs the TextRenderStyle to use if rendering PMI
	 * @param entityColor the color for any entities we we create
	 * @return whether the geometry has highlight features that were not cached
	 */
	private boolean drawGeometry(GL gl, final GeometryProvider geom, RenderSession session, 
								Color customColor, boolean calledToCache, TextRenderStyle trs, Color entityColor) {
		if (!geom.isRenderable()) {
			return false;
		}

		// The result starts as "has highlight features"; the caching path clears it, because
		// highlight features are never stored in the list.
		boolean rendered = geom.hasHighlightFeatures(trs);
		
		// Render the PMI we can handle directly with GL
		gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL);

		try {
			Color pmiColor = getForcedColor();
			Color inheritColor = getInheritedColor();
			// Color priority: forced color, then the geometry's own color, then the entity
			// default; if all three are null, no color is applied.
			Color color = pmiColor;
			if (color == null) {
				color = getGeometryColor(geom);
				if (color == null) {
					color = entityColor;
				}
			}
			if (color != null) {
				applyColor(gl, color, getScale(geom));
			}
			gl.glPointSize(3);
			// When compiling the silhouette list, only render type 1 (the cached features) goes
			// into it.
			if (calledToCache && silhouetteOnly) {
				drawFeatures(gl, geom, trs, session, 
						1, color, null, pmiColor, inheritColor);
				rendered = false;
			} else {				
				int renderType = 3;
				boolean forceFeatures;
				if ((customColor == null) && silhouetteOnly) {
					// only the features not kept in the display list
					renderType = 2;
					forceFeatures = geom.hasDynamicFeatures(trs);
				} else {
					forceFeatures = geom.hasDynamicFeatures(trs) || geom.hasCachedFeatures(trs);
				}
				// Normal features are skipped on a highlighted pass unless this renderer is
				// highlight-only; highlight features (type 4) are drawn just on highlighted
				// passes.
				if (forceFeatures && (!session.isHighlighted() || isHighlightOnly())) {
					drawFeatures(gl, geom, trs, session,
						renderType, color, customColor, pmiColor, inheritColor);
				}
				if (geom.hasHighlightFeatures(trs) && session.isHighlighted()) {
					drawFeatures(gl, geom, trs, session,
						4, color, customColor, pmiColor, inheritColor);
				}
			}
		} catch (Exception e) {
			Messages.error("Error when rendering PMI", e);
		}

		return rendered;
	}

	/**
	 * Render the PMI elements of the geometry using <code>GL</code>.
	 * @param gl
	 * @param geometry
	 * @param trs
	 * @param session
	 * @param renderType the render type passed to the list cache
	 * @param color the Note or StringSymbol color
	 * @param customColor
	 * @param forcePMIColor
	 * @param inheritColor
	 */
	private void drawFeatures(GL gl, GeometryProvider geometry,
			TextRenderStyle trs, RenderSession session, int renderType, 
			Color color, Color customColor, Color forcePMIColor, Color inheritColor) {
		PrimitiveFactory factory = session.getPmiContainer();
		PMIRenderVisitor listCache 
				= session.getListCache();	
		Enumeration pmiElements 
				= geometry.getElements(factory, listCache);	
		PMIElement element = null;
		// The visitor is primed with this pass's settings before any element visits it, so the
		// loop below draws with these colors and this render type.
		listCache.render(pmiElements, geometry, session, 
						trs, color, gl, 
						new GLU(), false, customColor, 
						forcePMIColor, inheritColor, 
						renderType, session.getRenderState());
		// draw the PMI elements unlit
		gl.glDisable(GL.GL_LIGHTING);
		try { 
			while (pmiElements.hasMoreElements()) {
				element = (PMIElement) pmiElements.nextElement();
				if (element != null) {
					element.accept(listCache);	
				}
			}
		} finally {
			// Lighting is turned back on in finally, even if a visit throws; this assumes lighting
			// was on when the method was called.
			gl.glEnable(GL.GL_LIGHTING);	
		}
	}


	protected Color getGeometryColor(GeometryProvider geometry) {
		Integer providerColor = (Integer)
					geometry.getProperty(Geometry.COLOR, 0);	
		// A missing color property becomes 0, and the result depends on whether Util.isRGB accepts
		// that value.
		int colorRGB = (providerColor != null) ? providerColor.intValue() : 0;

		return (Util.isRGB(colorRGB)) ? new Color(colorRGB) : null;
	}

	/**
	 * @see com.melsanor.jvue3d.gl.BaseRenderer#getColor(com.melsanor.jvue3d.gl.RenderSession)
	 */
	@Override
	protected Color getColor(RenderSession session) {
		Color ret = null;

		GeometryProvider geometry = this.geometry;
		if (null == geometry) {
			return ret;
		}

		ret = getGeometryColor(geometry);
		if (ret == null) {
			// fall back to the color of the first PMI element that has one
			synchronized (geometry) {
				PrimitiveFactory factory 
					= session.getPmiContainer();
				Enumeration pmiElements 
					= geometry.getElements(factory, null);
				while (pmiElements.hasMoreElements()) {
					PMIElement element 
						= (PMIElement) pmiElements.nextElement();
					Object o = geometry.getElementProperty(
										GeometryProvider.COLOR, 
										element.getKey());
					if (o != null) {
						Integer i = (Integer) o;
						int colorRGB = i.intValue();
						ret = new Color(colorRGB);					
						break;
					}
				}
			}
		}

		return ret;
	}
	
	protected boolean hasScaleOverride(GeometryProvider geometry) {
		boolean hasScale 
						= geometry.getProperty(
						Geometry.SCALE, 
						0) != null;
		
		return hasScale;
	}

	protected double getScale(GeometryProvider geometry) {
		double scalePercent = getScaleFactor();
		
		// check to see if a PMI's scale has been set.
		if (scalePercent == 1.0) {			
			Double scaleOverride = (Double) geometry.getProperty(
				Geometry.SCALE, 0);
			if (scaleOverride != null) {
				scalePercent = scaleOverride.doubleValue();
			}
		}
		
		return scalePercent;
	}
	
	/**
	 * Return the transform as stored in the render state.
	 */
	public TextRenderStyle getTransform(RenderState state) {
		return state.getTextRenderStyle();
	}
	
}
