/*
 * Draws one VueEntity with OpenGL display lists that are shared through a DisplayListPool, and
 * keeps the entity's transform, colors, opacity, sectioning options, render mode and material in a
 * map keyed by private identity objects. updateEntityGeometry is the refresh step: it reloads
 * those attributes through computeFlags, compiles any missing face or line lists for the passes
 * the render mode needs, and rebuilds the highlight, section-edge and shaded-section lists. render
 * and renderFallback use what that step stored: they push the entity matrix and section clip
 * plane, replay the cached lists through renderMode, then draw the section lists and overlays.
 * applyEntityState must always be paired with restoreEntityState, because the first pushes the
 * modelview matrix and the second pops it. Cache clearing and the face pass in renderSectioned
 * hold a private lock.
 */
package com.melsanor.jvue3d.gl;

import com.melsanor.core.CompareState;
import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_Ctl3DLineStyle;
import com.melsanor.core.PAN_CtlOrientedRange;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.geom3d.GeomEntity;
import com.melsanor.geom3d.MeshEntity;
import com.melsanor.geom3d.MeshGeometry;
import com.melsanor.geom3d.StripProcessor;
import com.melsanor.geom3d.MeshPointSource;
import com.melsanor.geom3d.TriangleStrip;
import com.melsanor.geom3d.MeshSlicer;
import com.melsanor.jvue3d.EntityTypeFilter;
import com.melsanor.jvue3d.SectioningOptions;
import com.melsanor.jvue3d.VueArcInfo;
import com.melsanor.jvue3d.VueAttributeModifiers;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.VueModel;
import com.melsanor.jvue3d.strategy.ViewNode;
import com.melsanor.util.Enumerator;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.media.opengl.GL;

class EntityGlRenderer {

	/**
	 * Bit values that computeFlags combines, written there as literals: 0x1 when the transform's
	 * reflection state flipped, 0x2 when a named attribute was reloaded, and 0x4 for a color
	 * change on entity type 5 or 6. updateEntityGeometry tests 1, 4 and 0x10 against the result.
	 */
	static final int NO_FLAGS = 0x0;
	static final int FLAG_REFLECTED = 0x1;
	static final int FLAG_COLOR_CHANGED = 0x2;
	static final int FLAG_TYPE_CHANGED = 0x4;
	static final int FLAG_SECTIONED = 0x10;
	/**
	 * Pass numbers stored in the three slots that passesForMode returns and in
	 * DisplayListSettings' render mode. updateEntityGeometry compiles pass 0 with buildDisplayList
	 * and pass 1 with compileLines.
	 */
	static final short PASS_FACES = 0;
	static final short PASS_EDGES = 1;
	static final short PASS_ARCS = 2;

	/**
	 * Each key is a distinct Object, so attributeCache lookups match by identity and no two keys
	 * can collide.
	 */
	protected static final Object TRANSFORM_KEY = new Object();
	protected static final Object HIGHLIGHT_COLOR_KEY = new Object();
	protected static final Object USER_COLOR_KEY = new Object();
	protected static final Object PART_COLOR_KEY = new Object();
	protected static final Object ENTITY_COLOR_KEY = new Object();
	protected static final Object BBOX_COLOR_KEY = new Object();
	protected static final Object OPACITY_KEY = new Object();
	protected static final Object RENDER_MODE_KEY = new Object();
	protected static final Object PART_COUNT_KEY = new Object();
	protected static final Object SECTION_OPTIONS_KEY = new Object();
	protected static final Object SECTION_EDGES_KEY = new Object();
	protected static final Object SHADED_SECTION_KEY = new Object();
	protected static final Object PMI_ABOVE_MODEL_KEY = new Object();
	protected static final Object MATERIAL_KEY = new Object();
	protected static final Object COMPARE_COLOR_KEY = new Object();
	protected static final Object EXTRA_KEY = new Object();

	/**
	 * Same path as the literal that applyEnvMap falls back to when no material attribute is set.
	 */
	private static final String ENV_MAP_PATH = "/com/melsanor/vueframe/images/3d/metal_envmap.png";

	protected static final int DEFAULT_MODE = 0;

	/**
	 * Backing store for every getAttribute/setAttribute call. A null value removes the key, so an
	 * attribute that was never set and one that was cleared both read back as null.
	 */
	private final Map attributeCache;
	private final Object lock;
	/**
	 * Copies of the settings this renderer has registered with the pool, used to release or avoid
	 * duplicating them. It is null exactly when listHandle is null, that is, when the entity had
	 * no geometry at construction.
	 */
	private final List cachedHandles;
	/**
	 * Mutable lookup key for the pool. Its resolution level, render mode, transparency, reflection
	 * and lit state are overwritten before each touch, so cacheEntry stores copies rather than
	 * this instance.
	 */
	private final DisplayListSettings listHandle;
	private final HighlightRenderer fillCache;
	/**
	 * Display-list name of the compiled section-edge lines, or 0 when there is none.
	 * shadedSectionList and highlightList follow the same 0-means-none rule.
	 */
	private int sectionEdgeList;
	private final HighlightRenderer lineCache;
	private int shadedSectionList;
	private int highlightList;
	/**
	 * Arc boundaries that drawFaceEdges collects while a face list is compiled. drawArcs redraws
	 * them in immediate mode on every frame, so they are not baked into the list.
	 */
	private List arcInfos;
	/**
	 * Bounding box kept in entity-local coordinates. boundingCenter, by contrast, holds its center
	 * already multiplied by the complete entity transform.
	 */
	private final PAN_CtlOrientedRange boundingRange;
	private final PAN_CtlPoint boundingCenter;

	EntityGlRenderer(VueEntity vueentity, DisplayListPool displaylistpool) {
		attributeCache = new HashMap(11);
		lock = new Object();
		fillCache = new HighlightRenderer();
		sectionEdgeList = 0;
		lineCache = new HighlightRenderer();
		shadedSectionList = 0;
		highlightList = 0;
		arcInfos = null;
		boundingRange = new PAN_CtlOrientedRange();
		boundingCenter = new PAN_CtlPoint();

		// Only entities with geometry get a pool key and a handle list. Every later path that
		// touches lists checks listHandle for null first.
		if (vueentity.getGeometry() != null) {
			cachedHandles = new ArrayList(5);
			listHandle = new DisplayListSettings(vueentity.getGeometry(), getPartRgb(vueentity));
		} else {
			listHandle = null;
			cachedHandles = null;
		}
		// The matrix is stored as the flat double array that glMultMatrixd takes in
		// applyEntityState. The same HMatrix is then used to move the box center out of local
		// space.
		HMatrix hmatrix = vueentity.getEntityTransform().getCompleteTransform(null);
		setAttribute(TRANSFORM_KEY, hmatrix.getMatrix(null, false));

		// If there is no bounding box, boundingRange stays cleared. drawSectionRange then returns
		// false and computeFlags skips recomputing the center.
		PAN_CtlRange pan_ctlrange = vueentity.getEntityInfo().getBoundingBox(null);
		if (pan_ctlrange != null) {
			boundingRange.setRange(pan_ctlrange);
			boundingRange.getCenter(boundingCenter);
			hmatrix.transform(boundingCenter, boundingCenter);
		}
	}

	/**
	 * Wraps renderSectioned between applyEntityState and restoreEntityState. The finally block
	 * pops the matrix and disables the clip plane even when drawing throws.
	 */
	protected boolean render(RenderContext rendercontext) {
		GL gl = rendercontext.getGL();
		applyEntityState(rendercontext);
		
		int n = 0;

		try {
			return renderSectioned(rendercontext);
		} finally {
			restoreEntityState(rendercontext);
		}
	}

	protected boolean renderSectioned(RenderContext rendercontext) {
		GL gl = rendercontext.getGL();
		RenderContext2 rendercontext2 = rendercontext.getDrawState();
		SectioningOptions sectioningoptions = (SectioningOptions) getAttribute(SECTION_OPTIONS_KEY);
		// When sectioning is off, front and back both count as shown, and section edges and the
		// shaded section count as hidden, so the entity draws whole.
		boolean flag = sectioningoptions != null && sectioningoptions.isEnabled();
		boolean flag1 = !flag || sectioningoptions.getOptionShowFront();
		boolean flag2 = !flag || sectioningoptions.getOptionShowBack();
		boolean flag3 = flag && sectioningoptions.getOptionShowEdges();
		boolean flag4 = flag && sectioningoptions.getOptionShowShadedSection();


		boolean flag5 = rendercontext.isSelected();
		if (flag1 || flag2) {
			synchronized (lock) {
				int i = getRenderMode();
				boolean flag7 = isTransparent() && !isBypassed();
				// Faces draw only in the pass whose selected state matches the transparency state,
				// unless PMI is above the model or the mode is 8. For example, an opaque
				// unselected entity gives false^false, so it draws; the same entity in the
				// selected pass is skipped.
				boolean flag8 = (listHandle != null) && (!(flag5 ^ flag7) || isPmiAboveModel() || (i == 8));
				if (flag8) {
					// In a visible draw state, a solid render mode is overridden by the draw
					// state's mode. Mode 1 keeps i and changes only the shade model, draw modes 2,
					// 3, 4 and 6 replace i with 2, 4, 64 and 128, and mode 5 or any other value
					// leaves i alone.
					if (rendercontext2.isVisible() && ((i == 1) || (i == 32)
							|| (i == 16384) || (i == 32768))) {
						switch (rendercontext2.getMode()) {
						case 1: // '\001'
							gl.glShadeModel(7424);
							break;

						case 2: // '\002'
							i = 2;
							break;

						case 3: // '\003'
							i = 4;
							break;

						case 4: // '\004'
							i = 64;
							break;

						case 6: // '\006'
							i = 128;
							break;

						case 5: // '\005'
						default:
							break;
						}
					}
					// Attributes are saved around renderMode because its polygon-mode, light and
					// line-width changes would otherwise carry over to the next entity.
					gl.glPushAttrib(8268);
					try {
						renderMode(rendercontext, i);
					} finally {
						gl.glPopAttrib();
					}
				}
				// Overlays go to the opposite pass from opaque faces: transparent entities draw
				// them when selected and opaque ones when unselected. They are skipped altogether
				// while the entity is highlighted.
				boolean flag6 = isTransparent() ? flag5 : !flag5;
				if (flag6 && !rendercontext.isHighlighted())
					drawOverlays(rendercontext);
			}
		}

		// Section lists are drawn only in the unselected pass and outside the lock. They use the
		// draw state's specular color for edges and its highlight color for the shaded section.
		if (flag3 && sectionEdgeList != 0 && !flag5)
			drawListAsLines(gl, sectionEdgeList, rendercontext2
					.getSpecularColor());
		
		if (flag4 && shadedSectionList != 0 && !flag5)
			drawListWithMode(gl, shadedSectionList, rendercontext2.getHighlightColor(), getRenderMode());
		

		// Reports true only for an entity that has geometry and is not fully opaque.
		return listHandle != null && isTransparent();
	}

	/**
	 * Returns false only when there is no bounding box. With sectioning enabled it draws nothing
	 * but still returns true. Otherwise the box is drawn in entity space, between the usual state
	 * push and pop.
	 */
	boolean drawSectionRange(RenderContext rendercontext, int i, Color color) {
		if (boundingRange.isCleared())
			return false;
		SectioningOptions sectioningoptions = (SectioningOptions) getAttribute(SECTION_OPTIONS_KEY);
		if (sectioningoptions == null || !sectioningoptions.isEnabled()) {
			applyEntityState(rendercontext);
			try {
				drawRangeBox(boundingRange, rendercontext, i, color);
			} finally {
				restoreEntityState(rendercontext);
			}
		}
		return true;
	}

	/**
	 * boundingCenter already carries the entity transform, so the point is emitted in the current
	 * frame without applyEntityState. Hidden or sectioned entities draw nothing but still report
	 * true.
	 */
	boolean drawCenterPoint(RenderContext rendercontext, Color color) {
		if (isHidden())
			return true;
		SectioningOptions sectioningoptions = (SectioningOptions) getAttribute(SECTION_OPTIONS_KEY);
		if (sectioningoptions != null && sectioningoptions.isEnabled())
			return true;
		GL gl = rendercontext.getGL();
		if (color == null)
			color = getEntityColor(rendercontext);
		if (color != null)
			setColor(gl, color);
		// Saving the attribute group keeps the disabled lighting and the point size from
		// outlasting this one point.
		gl.glPushAttrib(64);
		gl.glDisable(2896);
		gl.glPointSize(1.0F);
		gl.glBegin(0);
		try {
			PAN_CtlPoint pan_ctlpoint = boundingCenter;
			gl.glVertex3d(pan_ctlpoint.x, pan_ctlpoint.y, pan_ctlpoint.z);
		} finally {
			gl.glEnd();
			gl.glPopAttrib();
		}
		return true;
	}

	Color getFillColor() {
		return fillCache.getHighlightColor();
	}

	/**
	 * Draws the bounding box when a box color is set, then replays the fill and line highlight
	 * lists over the faces.
	 */
	protected void drawOverlays(RenderContext rendercontext) {
		Color color = (Color) getAttribute(BBOX_COLOR_KEY);
		if (color != null) {
			PAN_CtlOrientedRange pan_ctlorientedrange = boundingRange;
			boolean flag = rendercontext.getDrawState().isInteractive();
			// In interactive drawing, a copy of the box is moved to world space, aligned with the
			// view's coordinate system, and moved back to local space. The box then follows the
			// view's axes and boundingRange itself is left unchanged.
			if (flag) {
				pan_ctlorientedrange = new PAN_CtlOrientedRange(
						pan_ctlorientedrange);
				HMatrix hmatrix = getEntityMatrix();
				pan_ctlorientedrange.transform(hmatrix);
				pan_ctlorientedrange.alignWith(rendercontext.getDrawState()
						.getCoordinateSystem());
				pan_ctlorientedrange.transform(hmatrix.invert());
			}
			drawRangeBox(pan_ctlorientedrange, rendercontext, 6913, color);
		}
		// Highlights use a negative polygon offset so that they draw over the faces they coincide
		// with. Fill highlights appear only in the active view, while line highlights appear in
		// every view.
		if (fillCache.getHighlightCount() > 0 || lineCache.getHighlightCount() > 0) {
			GL gl = rendercontext.getGL();
			gl.glPushAttrib(8200);

			try {
				gl.glEnable(32823);
				gl.glEnable(2903);
				gl.glDisable(2896);
				gl.glPolygonOffset(-1F, -1F);
				// The values queried at 2816 are saved and reissued with glColor4fv after the
				// highlight lists run, because those lists change the current color.
				float af[] = new float[4];
				gl.glGetFloatv(2816, af, 0);
				if (rendercontext.getRenderOptions().isActiveView())
					fillCache.callHighlightLists(gl);
				lineCache.callHighlightLists(gl);
				gl.glColor4fv(af, 0);
				gl.glDisable(2903);
			} finally {
				gl.glPopAttrib();
			}
		}
	}

	/**
	 * Does nothing for a name that is not a live list. Lines are drawn 2 wide with all lights off,
	 * and the color is forced to alpha 1.0 so that entity opacity does not fade them.
	 */
	private void drawListAsLines(GL gl, int i, Color color) {
		if (!gl.glIsList(i))
			return;
		gl.glPushAttrib(8260);
		try {
			gl.glLineWidth(2.0F);
			disableLights(gl);
			gl.glEnable(2903);
			setColorAlpha(gl, color, 1.0D);
			gl.glDisable(2903);
			gl.glCallList(i);
		} finally {
			gl.glPopAttrib();
		}
	}

	/**
	 * The polygon mode follows the render mode: mode 2 uses one fill mode, the four solid modes
	 * use another, and any other mode returns without drawing.
	 */
	private void drawListWithMode(GL gl, int i, Color color, int j) {
		if (!gl.glIsList(i))
			return;
		switch (j) {
		case 2:
			gl.glPolygonMode(1032, 6913);
			break;

		case 1: // '\001'
		case 16384:
		case 32:
		case 32768:
			gl.glPolygonMode(1032, 6914);
			break;
			
		default:
			return;
		}
		gl.glPushAttrib(8192);
		try {
			gl.glEnable(2903);
			setColor(gl, color);
			gl.glDisable(2903);
			gl.glCallList(i);
		} finally {
			gl.glPopAttrib();
		}
	}

	/**
	 * Refreshes cached attributes and display lists for the view node's entity and returns true
	 * when anything visible changed. A null node or draw state returns false and changes nothing.
	 */
	boolean updateEntityGeometry(GL gl, ViewNode viewnode, RenderContext2 rendercontext2, Object obj, DisplayListPool displaylistpool, boolean flag,
			boolean flag1) {
		if (viewnode == null || rendercontext2 == null)
			return false;
		VueEntity vueentity = viewnode.getEntity();
		Color color = resolveGeometryColor(vueentity);
		if (color != null)
			setAttribute(ENTITY_COLOR_KEY, color);
		PAN_CtlRange pan_ctlrange = vueentity.getEntityInfo().getBoundingBox(
				null);
		if (pan_ctlrange != null)
			boundingRange.setRange(pan_ctlrange);
		// Each call reloads every attribute because obj is passed through. A null obj means a full
		// reload, while a specific attribute key marks that attribute as changed in the returned
		// bits.
		int i = computeFlags(vueentity, rendercontext2, obj, displaylistpool);
		flag = flag || (i & 1) != 0;
		boolean flag2 = i != 0;
		short aword0[] = passesForMode(getRenderMode(), rendercontext2.getMode());
		
		// Reads the node's current resolution level and that level's full size, and compares the
		// node's count against them below.
		int j = viewnode.getCurrentLevel();
		int k = viewnode.getLevelMaxSize(j);

		int size = viewnode.getCount();
		// A node with no level data but a mesh and zero polygons borrows its shape's count as both
		// size and maximum. The level then counts as complete, so lists can still be built.
		if (k == 0 && size == 0) {
			GeomEntity k1 = viewnode.getShape();
			if (k1 != null) {
				int nShape = k1.getCount();
				
				if (nShape > 0 && viewnode.getMeshInfo() != null && viewnode.getPolygons()==0) { 
					
					k= nShape;
					size = nShape;
				}
			}
		}
		// Lists are built only once the level is fully present. For example, a count of 120
		// against a maximum of 120 proceeds, while 80 of 120 waits for a later update.
		if (listHandle != null && size > 0 && size == k) {
			listHandle.setResLevel(j);
			listHandle.setResolution(size);
			listHandle.setLit(rendercontext2.isEnabled());
			double d = getOpacity();
			// Face lists depend on opacity, because transparent faces use the indexed compile, so
			// an opacity change releases every pass-0 list before the new value is stored.
			if (d != listHandle.getTransparency())
				releaseLists(gl, displaylistpool, (short) 0, viewnode);
			// Bit 4 from computeFlags, a color change on entity type 5 or 6, releases the lists of
			// every pass.
			if((i & 4) != 0){
				releaseLists(gl, displaylistpool, (short) -1, viewnode);
			}
			listHandle.setTransparency(d);
			if (aword0 != null) {
				for (int l = 0; l < aword0.length; l++) {
					short word0 = aword0[l];
					// A slot holding -1 means passesForMode asked for no list in that slot.
					if (word0 >= 0) {
						listHandle.setRenderMode(word0);
						// touch returns the pool's list name for the current settings. A 0 result
						// or a stale name causes a rebuild, and the old entry is removed first so
						// that pool and level reference counts stay balanced.
						int i1 = displaylistpool.touch(listHandle);
						if (i1 == 0 || !gl.glIsList(i1)) {
							removeCacheEntry(gl, displaylistpool, listHandle, viewnode);
							i1 = 0;
							switch (word0) {
							case 0:
								// Passing the negated reflection flag reverses triangle vertex
								// order under a mirroring transform, so that front faces keep
								// facing out.
								i1 = buildDisplayList(gl, vueentity, !listHandle
										.getReflection(), rendercontext2, flag1);
								break;

							case 1:
								i1 = compileLines(gl, vueentity, rendercontext2);
								break;
							}
							// Only a list that compiled successfully is put in the pool, and it
							// marks the entity as changed.
							if (i1 != 0) {
								cacheEntry(displaylistpool, listHandle, i1, viewnode);
								flag2 = true;
							}
						} else {
							// The pool already holds a live list for these settings, so
							// registering with 0 only retains the shared entry without replacing
							// it.
							cacheEntry(displaylistpool, listHandle, 0, viewnode);
						}
					}
				}
			}
		}
		// The value read at 8 is treated as a part count. If any link in the geometry chain is
		// null it stays -1, and the comparison below is skipped.
		int l1 = -1;
		try {
			l1 = vueentity.getGeometry().getGeometry().getValence(8);
		} catch (NullPointerException npe) {
			
		}
		Number number = (Number) getAttribute(PART_COUNT_KEY);
		// A change in part count invalidates the highlight and section-edge lists, because they
		// were built against the old parts.
		if (l1 > 0 && number != null && number.intValue() != l1) {
			fillCache.clearHighlights(gl);
			clearSectionEdges(gl);
			lineCache.clearHighlights(gl);
			flag2 = true;
		}
		setAttribute(PART_COUNT_KEY, new Integer(l1));
		VueModel vuemodel = getOwningModel(vueentity);
		// Entities of type 5 get no fill highlights.
		if (vueentity.getType() != 5)
			flag2 = fillCache.updateHighlights(gl, vuemodel, vueentity) || flag2;
		updateSectionEdges(gl, vuemodel, vueentity, rendercontext2, (i & 0x10) != 0, displaylistpool);
		// Line highlights are refreshed for both the section-edge entity and the shaded-section
		// entity, which are stored by the calls around this point.
		VueEntity vueentity1 = (VueEntity) getAttribute(SECTION_EDGES_KEY);
		if (vueentity1 != null)
			lineCache.updateHighlights(gl, vuemodel, vueentity1);
		
		VueEntity vueentity2 = (VueEntity) getAttribute(SHADED_SECTION_KEY);
		if (vueentity2 != null)
			lineCache.updateHighlights(gl, vuemodel, vueentity2);
		
		// This must run after updateSectionEdges, because the shaded section is tessellated from
		// the SECTION_EDGES_KEY entity that call just stored.
		updateShadedSection(gl, vuemodel, vueentity, rendercontext2, (i & 0x10) != 0);
		return flag2;
	}

	/**
	 * Returns 1 when no render mode has been stored.
	 */
	int getRenderMode() {
		Object obj = getAttribute(RENDER_MODE_KEY);
		if (obj == null || !(obj instanceof Integer))
			return 1;
		else
			return ((Integer) obj).intValue();
	}

	/**
	 * An explicit render-mode attribute takes precedence. Otherwise MeshSlicer geometry defaults
	 * to 4 and all other geometry defaults to 1.
	 */
	int computeRenderMode(VueEntity vueentity) {
		Integer integer = (Integer) vueentity.getEntityAttributes()
				.getEffectiveAttribute(VueEntityAttributes.ATTRIB_RENDERMODE);
		if (integer != null)
			return integer.intValue();
		return (vueentity.getGeometry() instanceof MeshSlicer) ? 4 : 1;
	}

	/**
	 * Returns the color of the first material group with an RGB color, or null for entity types 5
	 * and 6, non-mesh geometry, or when no group has one.
	 */
	protected Color resolveGeometryColor(VueEntity vueentity) {
		if (vueentity.getType() == 5 || vueentity.getType() == 6)
			return null;
		GeomEntity k = vueentity.getGeometry();
		
		if (!(k instanceof MeshEntity))
			return null;
		MeshEntity n1 = (MeshEntity) k;
		MeshPointSource geometry = n1.getGeometry();
		
		if (geometry == null || geometry.isValid())
			return null;
		
		VueAttributeModifiers attributemodifier = vueentity.getAttributeModifiers();
		Enumerator enumerator = geometry.enumerateNeighbors(7);
		
		while (enumerator.hasNext()) {
			int i = enumerator.next();
			
			// Enumerated values are one-based unless the mesh is dirty. For example, i = 3 looks
			// up material entry 2 and the color is taken from there.
			if (!n1.isDirty())
				i = geometry.getMaterialIndex(i - 1);
			
			int j = lookupVertexColor(i, n1, geometry, attributemodifier);
			
			if (Util.isRGB(j))
				return new Color(j);
		}
		return null;
	}

	protected Color getEntityColor(RenderContext rendercontext) {
		return resolveEntityColor(rendercontext);
	}

	protected Color getUserColor() {
		return (Color) getAttribute(USER_COLOR_KEY);
	}

	protected Color getPartColor() {
		return (Color) getAttribute(PART_COLOR_KEY);
	}

	/**
	 * Color priority is highlight, then user, then entity, then part, then the draw state's
	 * diffuse color, so a non-null result is guaranteed whenever the draw state supplies one.
	 */
	protected Color resolveEntityColor(RenderContext rendercontext) {
		Color color = (Color) getAttribute(HIGHLIGHT_COLOR_KEY);
		if (color == null) {
			color = (Color) getAttribute(USER_COLOR_KEY);
			if (color == null) {
				color = (Color) getAttribute(ENTITY_COLOR_KEY);
				if (color == null) {
					color = (Color) getAttribute(PART_COLOR_KEY);
					if (color == null)
						color = rendercontext.getDrawState().getDiffuseColor();
				}
			}
		}
		return color;
	}

	/**
	 * Missing opacity means fully opaque, 1.0.
	 */
	protected double getOpacity() {
		Double double1 = (Double) getAttribute(OPACITY_KEY);
		return double1 == null ? 1.0D : double1.doubleValue();
	}

	/**
	 * Uses a tolerance of 0.0001: an opacity of 0.99995 counts as opaque, while 0.999 counts as
	 * transparent.
	 */
	boolean isTransparent() {
		return !(Math.abs(1.0D - getOpacity()) < 0.0001D);
	}

	void releaseHighlightList(GL gl) {
		if (highlightList != 0) {
			deleteList(gl, highlightList);
			highlightList = 0;
		}
	}

	/**
	 * Rebuilds the list of edges near the draw state's center, after freeing the previous one.
	 * With no center or no geometry, highlightList is left at 0.
	 */
	void updateHighlight(GL gl, VueEntity vueentity, RenderContext2 rendercontext2) {
		releaseHighlightList(gl);
		
		long l = System.currentTimeMillis();
		PAN_CtlPoint pan_ctlpoint = rendercontext2.getCenter();
		
		if (pan_ctlpoint != null && listHandle != null) {
			double ad[] = (double[]) getAttribute(TRANSFORM_KEY);
			double ad2[][] = new double[4][4];
			
			// Fills the matrix column by column from the flat array: ad[1] goes to row 1, column
			// 0, and ad[4] goes to row 0, column 1.
			for (int i = 0; i < 16; i++)
				ad2[i % 4][i / 4] = ad[i];

			// The center is brought into entity space with the inverse transform, with translation
			// removed before it is applied.
			HMatrix hmatrix = (new HMatrix(ad2)).invert().removeTranslation();
			pan_ctlpoint = hmatrix.transform(pan_ctlpoint, null);
			highlightList = compileEdgeSegments(gl, vueentity, pan_ctlpoint, rendercontext2);
			
		}
		
		long l1 = System.currentTimeMillis() - l;
	}

	/**
	 * Empties the handle list without releasing pool entries, and deletes the highlight and
	 * section-edge lists. Nested locking on the same object in clearSectionEdges is allowed
	 * because Java monitors are reentrant.
	 */
	private void clearCaches(GL gl) {
		synchronized (lock) {
			if (cachedHandles != null)
				cachedHandles.clear();
			fillCache.clearHighlights(gl);
			clearSectionEdges(gl);
			lineCache.clearHighlights(gl);
			if (arcInfos != null) {
				arcInfos.clear();
				arcInfos = null;
			}
		}
	}

	void resetAll(GL gl) {
		synchronized (lock) {
			clearCaches(gl);
			releaseHighlightList(gl);
		}
	}

	protected Object getAttribute(Object obj) {
		return obj == null ? null : attributeCache.get(obj);
	}

	/**
	 * A null key does nothing. A null value removes the key. The previous value is returned, and
	 * updateSectionEdges relies on that.
	 */
	Object setAttribute(Object obj, Object obj1) {
		return obj == null ? null : obj1 == null ? attributeCache
				.remove(obj) : attributeCache.put(obj, obj1);
	}

	/**
	 * Copies entity attributes into the cache and returns change bits. A change counts only when
	 * obj names a specific attribute; a full reload with a null obj stores values but leaves bit 2
	 * clear.
	 */
	private int computeFlags(VueEntity vueentity, RenderContext2 rendercontext2, Object obj,
			DisplayListPool displaylistpool) {
		int j = 0;
		int k = 0;
		int l = 0;
		int i1 = 0;
		// The part color is read only once, while the cache has none.
		if (getAttribute(PART_COLOR_KEY) == null) {
			Object obj1 = vueentity.getEntityAttributes().getPartAttribute(VueEntityAttributes.ATTRIB_COLOR);
			setAttribute(PART_COLOR_KEY, obj1);
		}
		if (obj == null || obj == VueEntityAttributes.ATTRIB_COLOR) {
			Object obj2 = vueentity.getEntityAttributes().getUserAttribute(VueEntityAttributes.ATTRIB_COLOR);
			setAttribute(USER_COLOR_KEY, obj2);
			// The bit is set only when obj is non-null, so a targeted color update sets bit 2. On
			// types 5 and 6 it also sets bit 4.
			l = l != 0 || obj != null ? 1 : 0;
			if (vueentity.getType() == 5 || vueentity.getType() == 6)
				i1 = i1 != 0 || obj != null ? 1 : 0;
		}
		if (obj == null || obj == VueEntityAttributes.ATTRIB_HIGHLIGHT_COLOR) {
			Object obj3 = vueentity.getEntityAttributes().getUserAttribute(VueEntityAttributes.ATTRIB_HIGHLIGHT_COLOR);
			setAttribute(HIGHLIGHT_COLOR_KEY, obj3);
			l = l != 0 || obj != null ? 1 : 0;
		}
		if (obj == null || obj == VueEntityAttributes.ATTRIB_BBOX_COLOR) {
			Object obj4 = vueentity.getEntityAttributes().getUserAttribute(VueEntityAttributes.ATTRIB_BBOX_COLOR);
			setAttribute(BBOX_COLOR_KEY, obj4);
			l = l != 0 || obj != null ? 1 : 0;
		}
		// The compare color comes from the compare state through colorForState. With no compare
		// state, the key is removed.
		if (obj == null || obj == VueEntityAttributes.ATTRIB_COMPARE_STATE) {
			Object obj5 = null;
			CompareState comparestate = getCompareState(vueentity);
			if (comparestate != null)
				obj5 = colorForState(comparestate.getState());
			setAttribute(COMPARE_COLOR_KEY, obj5);
		}
		// A value outside [0,1] is logged and the previous opacity is kept. A null value removes
		// the key, and getOpacity then reads that as 1.0.
		if (obj == null || obj == VueEntityAttributes.ATTRIB_TRANSPARENCY) {
			Double double1 = (Double) vueentity.getEntityAttributes()
					.getEffectiveAttribute(VueEntityAttributes.ATTRIB_TRANSPARENCY);
			double d = double1 == null ? 1.0D : double1.doubleValue();
			if (d < 0.0D || d > 1.0D) {
				Messages.error("Enable to set transparency: Value out of range [0,1]");
			} else {
				
				setAttribute(OPACITY_KEY, double1);
			}
		}
		if (obj == null || obj == VueEntityAttributes.ATTRIB_SECTION) {
			Object obj6 = vueentity.getEntityAttributes().getEffectiveAttribute(VueEntityAttributes.ATTRIB_SECTION);
			setAttribute(SECTION_OPTIONS_KEY, obj6);
			l = l != 0 || obj != null ? 1 : 0;
		}
		// The render mode is always computed, but it is stored only on a full reload or a targeted
		// render-mode update.
		int i = computeRenderMode(vueentity);
		if (obj == null || obj == VueEntityAttributes.ATTRIB_RENDERMODE) {
			setAttribute(RENDER_MODE_KEY, new Integer(i));
			l = l != 0 || obj != null ? 1 : 0;
		}
		if (obj == null || obj == VueEntityAttributes.ATTRIB_MATERIAL) {
			Object obj7 = vueentity.getEntityAttributes().getUserAttribute(VueEntityAttributes.ATTRIB_MATERIAL);
			setAttribute(MATERIAL_KEY, obj7);
			l = l != 0 || obj != null ? 1 : 0;
		}
		
		if (vueentity.getType() == 5 || vueentity.getType() == 6) {
			Object obj8 = vueentity.getEntityAttributes().getEffectiveAttribute(VueEntityAttributes.ATTRIB_PMI_RENDERABOVEMODEL);
			setAttribute(PMI_ABOVE_MODEL_KEY, obj8);
		}
		// The transform is refreshed on every call. If the matrix conversion throws, the previous
		// array stays in the cache.
		HMatrix hmatrix = vueentity.getEntityTransform().getCompleteTransform(null);
		try {
			setAttribute(TRANSFORM_KEY, hmatrix.getMatrix(null, false));
		} catch (IllegalArgumentException illegalargumentexception) {
			Messages.error("Enable to set transform", illegalargumentexception);
		}
		if (!boundingRange.isCleared()) {
			boundingRange.getCenter(boundingCenter);
			hmatrix.transform(boundingCenter, boundingCenter);
		}
		// A change in mirroring flips listHandle's reflection and sets bit 1, so a differently
		// keyed face list is looked up with the opposite winding.
		if (listHandle != null) {
			boolean flag = hmatrix.isReflection();
			if (flag != listHandle.getReflection()) {
				listHandle.setReflection(flag);
				j = 1;
			}
		}
		
		int i2 = 0;
		if (j != 0)
			i2 |= 1;
		if (i1 != 0)
			i2 |= 4;
		if (l != 0)
			i2 |= 2;
		if (k != 0)
			i2 |= 0x10;
		return i2;
	}

	/**
	 * Returns the passes to compile or draw, one per slot, with -1 meaning none. For example, mode
	 * 1 with draw mode 3 gives {0, 1, -1}, mode 16 gives {-1, 1, 2}, and an unknown mode gives all
	 * -1.
	 */
	static final short[] passesForMode(int i, int j) {
		short aword0[] = { -1, -1, -1 };
		switch (i) {
		case 1:
		case 16384:
			aword0[0] = 0;
			if (j == 3) {
				aword0[1] = 1;
			}
			break;

		case 32:
		case 32768:
			aword0[0] = 0;
			aword0[1] = 1;
			break;

		case 16:
			aword0[1] = 1;
			aword0[2] = 2;
			break;

		case 8: // '\b'
			aword0[0] = 0;
			aword0[1] = 1;
			aword0[2] = 2;
			break;

		case 2: // '\002'
			aword0[0] = 0;
			break;

		case 4: // '\004'
			aword0[0] = 1;
			break;
		}
		return aword0;
	}

	/**
	 * Compiles the face list and returns its name, or 0 for types 5 and 6, non-mesh geometry, or
	 * when no list name could be reserved.
	 */
	protected int buildDisplayList(GL gl, VueEntity vueentity, boolean flag, RenderContext2 rendercontext2,
			boolean flag1) {
		if (vueentity == null)
			return 0;
		GeomEntity k = vueentity.getGeometry();
		if (vueentity.getType() == 5 || vueentity.getType() == 6)
			return 0;
		if (!(k instanceof MeshEntity))
			return 0;
		MeshEntity n1 = (MeshEntity) k;
		MeshPointSource geometry = n1.getGeometry();
		if (geometry == null || geometry.isValid())
			return 0;
		Color color = (Color) vueentity.getEntityAttributes().getPartAttribute(VueEntityAttributes.ATTRIB_COLOR);
		if (color == null)
			color = rendercontext2.getDiffuseColor();
		
		int i = gl.glGenLists(1); // reserve a single display-list name
		
		if (!gl.glIsList(i)) {
			return 0;
		}
		VueAttributeModifiers vueattributemodifiers = vueentity.getAttributeModifiers();
		Color color1 = rendercontext2.getAmbientColor();
		int j = 0;
		// Transparent entities use the per-material indexed compile, flag1 selects strips, and
		// everything else uses plain triangles. All three write into the same reserved list.
		if (isTransparent())
			j = compileIndexedTriangles(gl, i, n1, geometry, vueattributemodifiers, flag, color, color1);
		else if (flag1)
			j = compileTriangleStrips(gl, i, n1, vueattributemodifiers, flag, color, color1);
		else
		j = compileTriangles(gl, i, n1, vueattributemodifiers, geometry, flag, color, color1);
		return j;
	}

	/**
	 * The mesh is locked while it is walked. Faces are grouped by material, and the current color
	 * is reissued only when it changes. A failure inside the triangle loop is logged, and the list
	 * is still closed and returned.
	 */
	private int compileIndexedTriangles(GL gl, int i, MeshEntity n1, MeshPointSource geometry,
			VueAttributeModifiers vueattributemodifiers, boolean flag, Color color, Color color1) {
		synchronized (n1) {
			Color color2 = null;
			PAN_CtlPoint apan_ctlpoint[] = { new PAN_CtlPoint(), new PAN_CtlPoint(), new PAN_CtlPoint() };
			PAN_CtlPoint apan_ctlpoint1[] = { new PAN_CtlPoint(), new PAN_CtlPoint(), new PAN_CtlPoint() };
			gl.glNewList(i, 4864);
			try {
				gl.glBegin(4);
				try {
					Enumerator enumerator = geometry.enumerateNeighbors(7);
					while (enumerator.hasNext()) {
						int k = enumerator.next();
						int m = k;
						if (!n1.isDirty())
							m = geometry.getMaterialIndex(k - 1);
						int l = lookupVertexColor(m, n1, geometry, vueattributemodifiers);
						// The color is set for the first group, when an RGB value differs from the
						// current one, or when a non-RGB value falls back to the part color and
						// the current color is something else. Consecutive groups with the same
						// RGB value therefore issue one call.
						if (color2 == null
								|| (Util.isRGB(l) && color2.getRGB() != l)
								|| (!Util.isRGB(l) && color2 != color)) {
							color2 = Util.isRGB(l) ? new Color(l) : color;
							setColor(gl, color2);
						}
						Enumerator enumerator1 = n1.getFaceEnumerator(k);
						while (enumerator1.hasNext()) {
							n1.getFacePoints(enumerator1.next(), apan_ctlpoint,
									apan_ctlpoint1);
							for (int i1 = 0; i1 < 3; i1++) {
								// With flag false, vertex order is reversed to 2, 1, 0, which
								// flips the winding for mirrored transforms.
								int j1 = flag ? i1 : 2 - i1;
								gl.glNormal3f((float) apan_ctlpoint1[j1].x,
										(float) apan_ctlpoint1[j1].y,
										(float) apan_ctlpoint1[j1].z);
								gl.glVertex3f((float) apan_ctlpoint[j1].x,
										(float) apan_ctlpoint[j1].y,
										(float) apan_ctlpoint[j1].z);
							}
						}
					}
				} catch (Exception exception) {
					Messages.error("Error while creating DL", exception);
				} finally {
					gl.glEnd();
				}
				// Face edges are recorded inside the same list, after the triangles, so one list
				// call draws both.
				drawFaceEdges(gl, n1, geometry, color2, color1);
			} catch (Exception exception1) {
				Messages.error("Error while initializing DL", exception1);
			} finally {
				gl.glEndList();
			}
		}
		return i;
	}

	/**
	 * Like compileIndexedTriangles, but walks faces one at a time and always maps face j to
	 * material j - 1, whether or not the mesh is dirty.
	 */
	private int compileTriangles(GL gl, int i, MeshEntity n1,
			VueAttributeModifiers vueattributemodifiers, MeshPointSource geometry, boolean flag,
			Color color, Color color1) {
		synchronized (n1) {
			Color color2 = null;
			PAN_CtlPoint apan_ctlpoint[] = { new PAN_CtlPoint(), new PAN_CtlPoint(), new PAN_CtlPoint() };
			PAN_CtlPoint apan_ctlpoint1[] = { new PAN_CtlPoint(), new PAN_CtlPoint(), new PAN_CtlPoint() };
			gl.glNewList(i, 4864);
			try {
				gl.glBegin(4);
				try {
					for (Enumerator enumerator = n1.getVertexEnumerator(); enumerator
							.hasNext();) {
						int j = enumerator.next();
						int k = lookupVertexColor(
								geometry.getMaterialIndex(j - 1), n1,
								geometry, vueattributemodifiers);
						if (color2 == null
								|| (Util.isRGB(k) && color2.getRGB() != k)
								|| (!Util.isRGB(k) && color2 != color)) {
							color2 = Util.isRGB(k) ? new Color(k) : color;
							setColor(gl, color2);
						}
						n1.getFacePoints(j, apan_ctlpoint, apan_ctlpoint1);
						for (int l = 0; l < 3; l++) {
							int i1 = flag ? l : 2 - l;
							gl.glNormal3f((float) apan_ctlpoint1[i1].x,
									(float) apan_ctlpoint1[i1].y,
									(float) apan_ctlpoint1[i1].z);
							gl.glVertex3f((float) apan_ctlpoint[i1].x,
									(float) apan_ctlpoint[i1].y,
									(float) apan_ctlpoint[i1].z);
						}
					}
				} catch (Exception exception) {
					Messages.error("Error while creating DL", exception);
				} finally {
					gl.glEnd();
				}
				drawFaceEdges(gl, n1, n1.getGeometry(), color2, color1);
			} catch (Exception exception1) {
				Messages.error("Error while initializing DL", exception1);
			} finally {
				gl.glEndList();
			}
		}
		return i;
	}

	/**
	 * Emits one strip per processor step until the processor reports it is disabled. Each strip's
	 * color comes from its last pivot, with vertex C supplying the normal and vertex B the
	 * position.
	 */
	private int compileTriangleStrips(GL gl, int i, MeshEntity n1, VueAttributeModifiers vueattributemodifiers,
			boolean flag, Color color, Color color1) {
		synchronized (n1) {
			Color color2 = null;
			PAN_CtlPoint pan_ctlpoint = new PAN_CtlPoint();
			gl.glNewList(i, 4864);
			try {
				Map map = null;
				// Color modifiers, when present, are handed to the strip processor so that strip
				// pivots already carry the modified colors.
				if (vueattributemodifiers != null)
					map = vueattributemodifiers.getModifierData(GeomEntity.COLOR_ATTRIBUTE);
				StripProcessor j = n1.getAttributeMap(map);
				TriangleStrip j1 = null;
				do {
					if (!j.isEnabled())
						break;
					j1 = j.process(j1, flag);
					int k = j1.getLastPivot();
					if (color2 == null
							|| (Util.isRGB(k) && color2.getRGB() != k)
							|| (!Util.isRGB(k) && color2 != color)) {
						color2 = Util.isRGB(k) ? new Color(k) : color;
						setColor(gl, color2);
					}
					// Each strip has its own begin/end, so a strip that throws is logged and the
					// next strip still draws.
					try {
						gl.glBegin(5);
						for (int l = 0; l < j1.getCount(); l++) {
							n1.getVertexPoint(j1.getVertexC(l), pan_ctlpoint);
							gl.glNormal3f((float) pan_ctlpoint.x,
									(float) pan_ctlpoint.y,
									(float) pan_ctlpoint.z);
							n1.getPoint(j1.getVertexB(l), pan_ctlpoint);
							gl.glVertex3f((float) pan_ctlpoint.x,
									(float) pan_ctlpoint.y,
									(float) pan_ctlpoint.z);
						}
					} catch (Exception exception) {
						Messages.error("Error while creating DL", exception);
					} finally {
						gl.glEnd();
						
					}
				} while (true);
				drawFaceEdges(gl, n1, n1.getGeometry(), color2, color1);
			} catch (Exception exception1) {
				Messages.error("Error while initializing DL", exception1);
			} finally {
				gl.glEndList();
			}
		}
		return i;
	}

	/**
	 * Compiles the entity's polylines into a new list, or returns 0 for missing or MeshGeometry
	 * geometry, an unusable source, or a failed name reservation.
	 */
	private int compileLines(GL gl, VueEntity vueentity, RenderContext2 rendercontext2) {
		if (vueentity == null)
			return 0;
		GeomEntity k = vueentity.getGeometry();
		if (k == null || (k instanceof MeshGeometry))
			return 0;
		MeshPointSource geometry = k.getGeometry();
		if (geometry == null || geometry.isValid())
			return 0;
		int i = gl.glGenLists(1);
		if (!gl.glIsList(i))
			return 0;

		Color color = (Color) vueentity.getEntityAttributes().getPartAttribute(VueEntityAttributes.ATTRIB_COLOR);
		if (color == null)
			color = rendercontext2.getDiffuseColor();

		Color color3 = null;
		boolean flag = false;
		synchronized (k) {
			PAN_CtlPoint pan_ctlpoint = new PAN_CtlPoint();
			gl.glNewList(i, 4864);//4864
			PAN_Ctl3DLineStyle pan_ctl3dlinestyle = null;
			// Line styles apply only when the draw state is enabled. A solid style is dropped, a
			// pixel-space style becomes hardware stippling, and only a world-space dash pattern is
			// left for drawStyledPolyline.
			if (rendercontext2.isEnabled()) {
				pan_ctl3dlinestyle = (PAN_Ctl3DLineStyle) k.getAttribute(k.indexOf(GeomEntity.LINESTYLE_ATTRIBUTE, 0));
				if (pan_ctl3dlinestyle != null) {
					if (pan_ctl3dlinestyle.isSolid()) {
						pan_ctl3dlinestyle = null;
					} else {
						flag = true;
						if (pan_ctl3dlinestyle.isPixelSpace()) {
							try {
								gl.glLineStipple(pan_ctl3dlinestyle.pixelScale(), pan_ctl3dlinestyle.pixelPattern());
								gl.glEnable(2852);
								pan_ctl3dlinestyle = null;
							} catch (Exception exception) {
								pan_ctl3dlinestyle = null;
							}
						}
					}
				}
			}
			try {
				setColorAlpha(gl, color, 1.0D);
				Enumerator enumerator = geometry.enumerateNeighbors(8);
				while (enumerator.hasNext()) {
					int l = enumerator.next();
					// MeshSlicer polylines carry their own color attribute, and a missing
					// attribute is read as 0, which falls back to the part color.
					if (k instanceof MeshSlicer) {
						int i1 = k.indexOf(GeomEntity.COLOR_ATTRIBUTE, l);
						Integer integer = i1 == 0 ? null : (Integer) k.getAttribute(i1);
						int k1 = integer == null ? 0 : integer.intValue();
						if (color3 == null
								|| (Util.isRGB(k1)
										&& color3.getRGB() != k1)
								|| (!Util.isRGB(k1)
										&& color3 != color)) {
							color3 = Util.isRGB(k1) ? new Color(k1) : color;
							setColorAlpha(gl,color3, 1.0D);
						}
					}
					if (pan_ctl3dlinestyle == null) {
						gl.glBegin(3);
						try {
							for (Enumerator enumerator1 = k.getVerticesOf(l); enumerator1
									.hasNext();) {
								int j1 = enumerator1.next();
								pan_ctlpoint = k.getPoint(j1, pan_ctlpoint);
								gl.glVertex3f((float) pan_ctlpoint.x,
										(float) pan_ctlpoint.y,
										(float) pan_ctlpoint.z);
							}
						} finally {
							gl.glEnd();
						}
					} else {
						drawStyledPolyline(gl, k,k.getVerticesOf(l), pan_ctl3dlinestyle);
					}
				}
			} finally {
				// The stipple capability is disabled before the list ends, so the disable is
				// recorded in the list and stippling does not leak to later draws.
				gl.glDisable(2852);
				gl.glEndList();
			}
		}
		// listHandle's lit flag records whether a non-solid style was found.
		if (i != 0)
			listHandle.setLit(flag); //set lit is set based on whether it is a dashed line
		return i;
	}

	/**
	 * Cuts a polyline into dash segments using the style's world-space pattern. Positive entries
	 * are drawn, negative entries are gaps, and zero entries are skipped. d holds the length left
	 * in the current entry, and the anchor pan_ctlpoint2 is where the next piece starts.
	 */
	public static void drawStyledPolyline(GL gl, GeomEntity k, Enumerator enumerator, PAN_Ctl3DLineStyle pan_ctl3dlinestyle) { 

		PAN_CtlPoint pan_ctlpoint = new PAN_CtlPoint();
		PAN_CtlPoint pan_ctlpoint1 = new PAN_CtlPoint();
		PAN_CtlPoint pan_ctlpoint2 = new PAN_CtlPoint();
		boolean flag = false;
		int l = 0;
		double ad[] = null;
		try {
			ad = pan_ctl3dlinestyle.worldPattern();
		} catch (Exception exception) {
			return;
		}
		// Skips leading zero-length entries. If every entry is zero, nothing can be dashed and the
		// method returns without drawing.
		for (; l < ad.length && ad[l] == 0.0D; l++);
		// no non-zero dash length in the pattern
		if (l >= ad.length)
			return;
		double d = Math.abs(ad[l]);
		
		gl.glBegin(1);
		
		try {
			
			while (enumerator.hasNext()) {
				pan_ctlpoint1 = k.getPoint(enumerator.next(), pan_ctlpoint1);
					if (!flag) {
						flag = true;
						pan_ctlpoint2.setPoint(pan_ctlpoint1);
					} else {
	
					pan_ctlpoint.setPoint(pan_ctlpoint1);
					double d1 = pan_ctlpoint.offset(pan_ctlpoint2).norm();
					// An edge shorter than the remaining entry is used up whole: it is drawn if
					// the entry is a dash, and the anchor moves to its end.
					if (d1 < d) {
						d -= d1;
						if (ad[l] > 0.0D) {
							gl.glVertex3f((float) pan_ctlpoint2.x,(float) pan_ctlpoint2.y,(float) pan_ctlpoint2.z);
							gl.glVertex3f((float) pan_ctlpoint1.x,(float) pan_ctlpoint1.y,(float) pan_ctlpoint1.z);
						}
						pan_ctlpoint2.setPoint(pan_ctlpoint1);
					} else {
						// A longer edge is cut at distance d from the anchor. For example, with
						// pattern {2, -1} and an edge of length 5, the first cut emits 0 to 2, the
						// next cut skips 2 to 3, and the anchor is left at 3.
						for (; d1 > d; d1 = pan_ctlpoint.offset(pan_ctlpoint2).norm()) {
							pan_ctlpoint.setPoint(pan_ctlpoint1);
							pan_ctlpoint = pan_ctlpoint.offset(pan_ctlpoint2).normalize().scale(d).translate(pan_ctlpoint2);
							if (ad[l] > 0.0D) {
								gl.glVertex3f((float) pan_ctlpoint2.x,(float) pan_ctlpoint2.y,(float) pan_ctlpoint2.z);
								gl.glVertex3f((float) pan_ctlpoint.x,(float) pan_ctlpoint.y,(float) pan_ctlpoint.z);
							}
							pan_ctlpoint2.setPoint(pan_ctlpoint);
							// The index wraps with modulo, and the loop ends because the earlier
							// scan proved the pattern has a non-zero entry.
							do
								l = (l + 1) % ad.length;
							while (l < ad.length && ad[l] == 0.0D);
							d = Math.abs(ad[l]);
							pan_ctlpoint.setPoint(pan_ctlpoint1);
						}
					}
				}
			}
		} finally {
			gl.glEnd();
		}
	}

	/**
	 * Records, as separate line segments, the edge pairs that the mesh reports as adjacent to the
	 * given local point, in the part color or the diffuse fallback.
	 */
	private int compileEdgeSegments(GL gl, VueEntity vueentity, PAN_CtlPoint pan_ctlpoint,
			RenderContext2 rendercontext2) {
		if (vueentity == null)
			return 0;
		GeomEntity k = vueentity.getGeometry();
		if (!(k instanceof MeshEntity))
			return 0;
		MeshEntity n1 = (MeshEntity) k;
		Color color = (Color) vueentity.getEntityAttributes()
				.getPartAttribute(VueEntityAttributes.ATTRIB_COLOR);
		if (color == null)
			color = rendercontext2.getDiffuseColor();
		int i = gl.glGenLists(1);
		if (!gl.glIsList(i))
			return 0;
		Object obj = n1;
		synchronized (obj) {
			PAN_CtlPoint pan_ctlpoint1 = new PAN_CtlPoint();
			gl.glNewList(i, 4864);
			try {
				gl.glBegin(1);
				try {
					setColor(gl, color);
					for (Enumeration enumeration = n1
							.getAdjacentEnumeration(pan_ctlpoint); enumeration
							.hasMoreElements();) {
						PAN_CtlPoint apan_ctlpoint[] = (PAN_CtlPoint[]) enumeration
								.nextElement();
						gl.glVertex3f((float) apan_ctlpoint[0].x,
								(float) apan_ctlpoint[0].y,
								(float) apan_ctlpoint[0].z);
						gl.glVertex3f((float) apan_ctlpoint[1].x,
								(float) apan_ctlpoint[1].y,
								(float) apan_ctlpoint[1].z);
					}
				} finally {
					gl.glEnd();
				}
			} finally {
				gl.glEndList();
			}
		}
		return i;
	}

	/**
	 * Appended to a face list while it is being compiled. Degenerate groups are drawn as open
	 * polylines, and boundary loops are drawn in color1 with a negative polygon offset so they sit
	 * over the faces.
	 */
	private void drawFaceEdges(GL gl, MeshEntity n1, MeshPointSource geometry, Color color, Color color1) {
			if (geometry == null || geometry.isValid())return;
		gl.glPushAttrib(8192);
		gl.glDisable(2896);

		// With no face color yet, the mesh's first color attribute is used if it is an RGB value.
		if (color == null) {
			int i = n1.indexOf(GeomEntity.COLOR_ATTRIBUTE, 0);
			if (i != 0) {
				Object obj = n1.getAttribute(i);
				if (obj instanceof Integer) {
					int j = ((Integer) obj).intValue();
					if (Util.isRGB(j))
						color = new Color(j);
				}
			}
			if (color != null)
				setColor(gl, color);
		}
		PAN_CtlPoint pan_ctlpoint = new PAN_CtlPoint();
		
		for (Enumerator enumerator = geometry.enumerateNeighbors(8); enumerator.hasNext();) {
			int k = enumerator.next();
			if (geometry.isDegenerate(k)) {
				gl.glBegin(3);
				try {
					for (Enumerator enumeratorVertices = n1.getVerticesOf(k); enumeratorVertices.hasNext();) {
						int l = enumeratorVertices.next();
						pan_ctlpoint = n1.getPoint(l, pan_ctlpoint);
						gl.glVertex3f((float) pan_ctlpoint.x,
								(float) pan_ctlpoint.y,
								(float) pan_ctlpoint.z);
					}
				} finally {
					gl.glEnd();
				}
			}
		}

		gl.glEnable(32823);
		gl.glPolygonOffset(-1F, -1F);
		setColor(gl, color1);
		// Arc boundaries are gathered instead of drawn. The list is emptied first, so a rebuild
		// replaces the previous arcs rather than adding to them.
		if (arcInfos != null)
			arcInfos.clear();
		for (Enumerator enumerator1 = geometry.enumerateNeighbors(8); enumerator1.hasNext();) {
			int i1 = enumerator1.next();
			if (geometry.isBoundary(i1)) {
				VueArcInfo vuearcinfo = geometry.getArcInfo(i1);
				if (vuearcinfo != null) {
					if (arcInfos == null)
						arcInfos = new ArrayList();
					arcInfos.add(vuearcinfo);
				} else {
					gl.glBegin(9);
					try {
						for (Enumerator enumerator2 = n1.getVerticesOf(i1); enumerator2
								.hasNext();) {
							int j1 = enumerator2.next();
							pan_ctlpoint = n1.getPoint(j1, pan_ctlpoint);
							gl.glVertex3d(pan_ctlpoint.x, pan_ctlpoint.y,
									pan_ctlpoint.z);
						}
					} finally {
						gl.glEnd();
					}
				}
			}
		}
		gl.glPopAttrib();
	}

	/**
	 * Draws the collected arcs in immediate mode on every frame so their tessellation tracks the
	 * current zoom. Arcs that are too small or lie outside the grown clip rectangle are skipped.
	 */
	private void drawArcs(GL gl, List list, RenderContext2 rendercontext2) {
		if (list == null || list.isEmpty())
			return;
		gl.glPushAttrib(8192);
		gl.glDisable(2896);
		setColor(gl, rendercontext2.getAmbientColor());
		gl.glEnable(32823);
		gl.glPolygonOffset(-1F, -1F);
		try {

			int i = 0;
			double ad[] = (double[]) getAttribute(TRANSFORM_KEY);
			double ad1[][] = new double[4][4];
			for (int j = 0; j < 16; j++)
				ad1[j % 4][j / 4] = ad[j];

			HMatrix hmatrix = new HMatrix(ad1);
			boolean flag = !hmatrix.isIdentity();
			
			Rectangle rectangle = rendercontext2.clipToRect(null);
			PAN_CtlPoint pan_ctlpoint = new PAN_CtlPoint();
			PAN_CtlPoint pan_ctlpoint1 = new PAN_CtlPoint();
			PAN_CtlPoint pan_ctlpoint2 = new PAN_CtlPoint();
			for (int k = 0; k < list.size(); k++) {
				VueArcInfo vuearcinfo = (VueArcInfo) list.get(k);
				vuearcinfo.getMajorAxis(pan_ctlpoint1);
				double d = pan_ctlpoint1.norm(); 
				// On-screen size is the diameter times the view scale times the entity matrix
				// scale. For example, radius 10, view scale 1.5 and matrix scale 1 give 30, while
				// anything under 0.5 is skipped.
				double d1 = 2D * d * rendercontext2.getScale() * hmatrix.getScale(); // arc size
				if (d1 < 0.5D)
					continue;
				int l = (int) d1;
				// The clip rectangle grows by the increase in the largest size seen so far, so an
				// arc whose center lies just outside the view but whose extent reaches into it is
				// still drawn.
				if (l > i) {
					int i1 = l - i;
					rectangle.grow(i1, i1);
					i = l;
				}
				PAN_CtlPoint pan_ctlpoint3 = vuearcinfo.getCenter(pan_ctlpoint);
				if (flag)
					pan_ctlpoint3 = hmatrix.transform(pan_ctlpoint3, pan_ctlpoint3);
				pan_ctlpoint = rendercontext2.interpolate(pan_ctlpoint3, pan_ctlpoint3);
				if (!rectangle.contains((int) pan_ctlpoint.x,
						(int) pan_ctlpoint.y))
					continue;
				
				vuearcinfo.getMinorAxis(pan_ctlpoint2);
				pan_ctlpoint1.normalize();
				pan_ctlpoint2.normalize();
				// The segment count is the screen size clamped to 3..32. A size of 30 gives 30
				// segments, 60 gives 32, and 1 gives 3.
				l = l >= 3 ? l <= 32 ? l : 32 : 3;
				double d2 = Math.abs(vuearcinfo.getEndAngle()
						- vuearcinfo.getStartAngle())
						/ (double) l;
				gl.glBegin(9);
				
				try {
					double d3 = Math.cos(d2);
					double d5 = Math.sin(d2);
					double d6 = vuearcinfo.getStartAngle();
					double d8 = Math.cos(d6);
					double d10 = Math.sin(d6);
					for (int j1 = 0; j1 <= l; j1++) {
						pan_ctlpoint = vuearcinfo.getCenter(pan_ctlpoint);
						pan_ctlpoint.x += d
								* (pan_ctlpoint1.x * d8 + pan_ctlpoint2.x
										* d10);
						pan_ctlpoint.y += d
								* (pan_ctlpoint1.y * d8 + pan_ctlpoint2.y
										* d10);
						pan_ctlpoint.z += d
								* (pan_ctlpoint1.z * d8 + pan_ctlpoint2.z
										* d10);
						gl.glVertex3d(pan_ctlpoint.x, pan_ctlpoint.y,
								pan_ctlpoint.z);
						// Advances cos and sin by one step with the angle-addition formulas, so
						// each vertex needs no new trigonometric call.
						double d9 = d10 * d3 + d5 * d8;
						d8 = d8 * d3 - d10 * d5;
						d10 = d9;
					}
				} finally {
					gl.glEnd();
				}

			}

		} finally {
			gl.glPopAttrib();
		}
	}

	/**
	 * Resolves a material's color in this order: a type-2 modifier keyed by stride, a type-1
	 * modifier keyed by attribute index, then the mesh's own attribute. The result is 0 when none
	 * applies.
	 */
	private int lookupVertexColor(int materialIndex, MeshEntity solidgeometry, MeshPointSource geometry,
			VueAttributeModifiers vueattributemodifiers) {
		if (vueattributemodifiers != null && vueattributemodifiers
				.getModifierType(GeomEntity.COLOR_ATTRIBUTE) == 2) {

			int j = geometry.getStride(7, materialIndex);
			Integer integer = ((Integer) (vueattributemodifiers.get(GeomEntity.COLOR_ATTRIBUTE, j)));
			if (integer != null)
				return integer.intValue();
		}

		int k = solidgeometry.indexOf(GeomEntity.COLOR_ATTRIBUTE,
				materialIndex);
		if (vueattributemodifiers != null && vueattributemodifiers
				.getModifierType(GeomEntity.COLOR_ATTRIBUTE) == 1) {

			Integer integer1 = (Integer) vueattributemodifiers
					.get(GeomEntity.COLOR_ATTRIBUTE, k);
			if (integer1 != null)
				return integer1.intValue();
		}
		Integer integer2 = k == 0 ? null : (Integer) solidgeometry
				.getAttribute(k);
		return integer2 == null ? 0 : integer2.intValue();
	}

	/**
	 * Returns the entity itself if it is a model, otherwise its nearest ancestor that matches type
	 * filter 1.
	 */
	private VueModel getOwningModel(VueEntity vueentity) {
		VueEntity vueentity1 = vueentity;
		if (!(vueentity instanceof VueModel))
			vueentity1 = vueentity.getAncestor(new EntityTypeFilter(1));
		return (VueModel) vueentity1;
	}

	/**
	 * Asks the model's sectioning for the edge entity, stores it under SECTION_EDGES_KEY, and
	 * recompiles the edge list from scratch whenever one exists, deleting any previous list first.
	 */
	private boolean updateSectionEdges(GL gl, VueModel vuemodel, VueEntity vueentity,
			RenderContext2 rendercontext2, boolean flag, DisplayListPool displaylistpool) {
		VueEntity vueentity1 = vuemodel.getSectioning().getSectionEdges(vueentity,
				(SectioningOptions) getAttribute(SECTION_OPTIONS_KEY), flag);
		VueEntity vueentity2 = (VueEntity) setAttribute(SECTION_EDGES_KEY, vueentity1);
		if (vueentity1 == null) {
			if (sectionEdgeList != 0) {
				deleteList(gl, sectionEdgeList);
				sectionEdgeList = 0;
			}
		} else {
			if (sectionEdgeList != 0)
				deleteList(gl, sectionEdgeList);
			sectionEdgeList = compileLines(gl, vueentity1, rendercontext2);
		}
		return true;
	}

	/**
	 * Always discards the previous shaded list. When section edges exist, it tessellates them and
	 * compiles the result with the same winding rule as the face lists. The tessellator is
	 * destroyed in finally, even if tessellation fails.
	 */
	private boolean updateShadedSection(GL gl, VueModel vuemodel, VueEntity vueentity,
			RenderContext2 rendercontext2, boolean flag) {
		if (shadedSectionList != 0){
			deleteList(gl, shadedSectionList);
			shadedSectionList = 0;
		}
		VueEntity vueentity1 = (VueEntity) getAttribute(SECTION_EDGES_KEY);
		if(vueentity1 != null){
			SectioningOptions sectioningoptions = (SectioningOptions) getAttribute(SECTION_OPTIONS_KEY);
			VueEntity vueentity2 = null;
			TesselatorImpl tesselatorimpl = null;
			try {
				tesselatorimpl = new TesselatorImpl();
				vueentity2 = vuemodel.getSectioning().getShadedSection(vueentity1,sectioningoptions,flag,tesselatorimpl);
				setAttribute(SHADED_SECTION_KEY, vueentity2);
			} catch (Exception exception){
				Messages.error("Enable to perform tesselation",exception);
			} finally{
				if(tesselatorimpl != null)
					tesselatorimpl.destroy();
			}			
			if(vueentity2 != null){
				shadedSectionList = buildDisplayList(gl,vueentity2,!listHandle.getReflection(),rendercontext2,false);
			}
		}
		return true;
	}

	private final void clearSectionEdges(GL gl) {
		synchronized (lock) {
			if (sectionEdgeList != 0) {
				deleteList(gl, sectionEdgeList);
				sectionEdgeList = 0;
			}
		}
	}

	/**
	 * Sets a single clip plane only when exactly one of front and back is shown. For example,
	 * normal (0,0,1), origin (0,0,5) and front only give the plane (0, 0, 1, -5 + 0.0001). Showing
	 * back only negates the normal first.
	 */
	private void applySectionClip(GL gl, SectioningOptions sectioningoptions) {
		if (sectioningoptions == null)
			return;
		if (!sectioningoptions.isEnabled()) {
			gl.glDisable(12289);
			return;
		}
		boolean flag = sectioningoptions.getOptionShowFront();
		boolean flag1 = sectioningoptions.getOptionShowBack();
		boolean flag2 = sectioningoptions.getOptionShowEdges();
		PAN_CtlPoint pan_ctlpoint = sectioningoptions.getPlaneNormal(null);
		PAN_CtlPoint pan_ctlpoint1 = sectioningoptions.getPlaneOrigin(null);
		if (pan_ctlpoint == null || pan_ctlpoint1 == null) {
			gl.glDisable(12289);
			return;
		}
		if (flag ^ flag1) {
			// A zero-length normal returns without touching the clip state, because it cannot
			// define a plane.
			if (Math.abs(pan_ctlpoint.norm()) < 0.0001D)
				return;
			double d = -1D;
			if (flag1)
				pan_ctlpoint.scale(d);
			double ad[] = new double[4];
			ad[0] = pan_ctlpoint.getX();
			ad[1] = pan_ctlpoint.getY();
			ad[2] = pan_ctlpoint.getZ();
			ad[3] = -pan_ctlpoint.dot(pan_ctlpoint1);
			ad[3] += 0.0001D;
			gl.glEnable(12289);
			gl.glClipPlane(12289, ad, 0);
		} else {
			gl.glDisable(12289);
		}
	}

	/**
	 * Pushes the modelview matrix, multiplies by the entity transform and sets the section clip
	 * plane. It must be followed by restoreEntityState.
	 */
	protected void applyEntityState(RenderContext rendercontext) {
		GL gl = rendercontext.getGL();
		applySectionClip(gl, (SectioningOptions) getAttribute(SECTION_OPTIONS_KEY));

		gl.glMatrixMode(5888); //5888 = "GL_MODELVIEW"
		gl.glPushMatrix();
		
		double ad[] = (double[]) getAttribute(TRANSFORM_KEY);
		
		if (ad != null)
			gl.glMultMatrixd(ad, 0); 
		// Color priority is highlight, then the context color, then the compare color (only when
		// the view state is 3), then the user color. If none is set, the current color is left as
		// it was.
		Color color = (Color) getAttribute(HIGHLIGHT_COLOR_KEY);

		if (color == null)
			color = rendercontext.getColor();
		if (color == null
				&& rendercontext.getRenderOptions().getViewState() == 3)
			color = (Color) getAttribute(COMPARE_COLOR_KEY); 
		if (color == null)
			color = (Color) getAttribute(USER_COLOR_KEY);
		if (color != null) {
			gl.glEnable(2903);
			setColor(gl, color);
			gl.glDisable(2903);
		}
	}

	/**
	 * Reverses applyEntityState: it pops the pushed matrix, disables the clip plane that
	 * applySectionClip may have enabled, and leaves capability 2903 enabled.
	 */
	protected void restoreEntityState(RenderContext rendercontext) {
		GL gl = rendercontext.getGL();
		gl.glEnable(2903);
		gl.glPopMatrix();
		gl.glDisable(12289);
	}

	/**
	 * Converts 0–255 channels to 0–1 floats with the given alpha. A null color does nothing.
	 */
	protected void setColorAlpha(GL gl, Color color, double d) {
		if (color != null)
			gl.glColor4f((float) color.getRed() / 255F,
					(float) color.getGreen() / 255F, (float) color.getBlue()
							/ 255F, (float) d);
	}

	protected void setColor(GL gl, Color color) {
		setColorAlpha(gl, color, getOpacity());
	}

	/**
	 * Turns off all eight lights and sets the light model to white values, so unlit lines keep
	 * their own color.
	 */
	private void disableLights(GL gl) {
		float af[] = { 1.0F, 1.0F, 1.0F, 1.0F };
		for (int i = 0; i < 8; i++)
			gl.glDisable(GlPrimitives.lightIndexToEnum(i));
		gl.glLightModelfv(2899, af, 0);
	}

	/**
	 * Replays the cached lists that match render mode i, after applyEnvMap has enabled or disabled
	 * the environment texture for that mode.
	 */
	private void renderMode(RenderContext rendercontext, int i) {
		RenderContext2 rendercontext2 = rendercontext.getDrawState();
		DisplayListPool displaylistpool = rendercontext.getDisplayListPool();
		boolean flag = rendercontext.isHighlighted();
		boolean flag1 = rendercontext2.isVisible();
		GL gl = rendercontext.getGL();
		applyEnvMap(gl, rendercontext2, i);
		switch (i) {
		case 2: // '\002'
			disableLights(gl);
			gl.glPolygonMode(1032, 6913);
			drawCachedList(gl, (short) 0, displaylistpool, false);
			break;

		case 4: // '\004'
			disableLights(gl);
			drawCachedList(gl, (short) 1, displaylistpool, false);
			break;

		// Draws faces first, then edges with all lights off and the light model set to zeros, 1.5
		// wide. Arcs are skipped only when the entity is both highlighted and visible.
		case 32: // ' '
		case 32768:
			gl.glPolygonMode(1032, 6914);
			drawCachedList(gl, (short) 0, displaylistpool, flag);
			float af[] = { 0.0F, 0.0F, 0.0F, 0.0F };
			for (int j = 0; j < 8; j++)
				gl.glDisable(GlPrimitives.lightIndexToEnum(j));

			gl.glLightModelfv(2899, af, 0);

			gl.glLineWidth(1.5F);
			drawCachedList(gl, (short) 1, displaylistpool, false);
			if (flag && flag1)
				break;
			else
				drawArcs(gl, arcInfos, rendercontext2);
			break;

		case 1: // '\001'
		case 16384:
			gl.glPolygonMode(1032, 6914);
			drawCachedList(gl, (short) 0, displaylistpool, flag);
			if (flag && flag1)
				break;
			else
				drawArcs(gl, arcInfos, rendercontext2);
			break;

		// The near-edge highlightList from updateHighlight is drawn only when the draw state is
		// not visible.
		case 16: // '\020'
			disableLights(gl);
			drawCachedList(gl, (short) 1, displaylistpool, false);
			if (!rendercontext2.isVisible() && gl.glIsList(highlightList))
				gl.glCallList(highlightList);
			break;

		case 128: // '\200'
			if (boundingRange != null)
				drawRangeBox(boundingRange, rendercontext,
						6914, null);
			break;

		case 64: // '@'
			gl.glPolygonMode(1032, 6912);
			drawCachedList(gl, (short) 0, displaylistpool, false);
			break;

		// A selected entity in mode 8 draws faces only, while an unselected one draws edges and
		// the near-edge list.
		case 8: // '\b'
			if (rendercontext.isSelected()) {
				drawCachedList(gl, (short) 0, displaylistpool, false);
				break;
			}
			disableLights(gl);
			drawCachedList(gl, (short) 1, displaylistpool, false);
			if (!rendercontext2.isVisible() && gl.glIsList(highlightList))
				gl.glCallList(highlightList);
			break;

		default:
			break;
		}
	}

	/**
	 * Uses a copy of listHandle so the shared key is not changed. When flag is set, levels 0 to 3
	 * are tried in turn and the first cached list wins; otherwise the pool's findAvailableLevel
	 * supplies the name.
	 */
	private void drawCachedList(GL gl, short word0, DisplayListPool displaylistpool, boolean flag) {
		DisplayListSettings displaylistsettings = new DisplayListSettings(
				listHandle);
		displaylistsettings.setRenderMode(word0);
		int i = 0;
		if (flag) {
			int j = displaylistsettings.getResLevel();
			for (int k = 0; k < 4; k++) {
				displaylistsettings.setResLevel(k);
				i = displaylistpool.touch(displaylistsettings);
				if (i != 0)
					break;
			}
			displaylistsettings.setResLevel(j);
		}
		if (i == 0)
			i = displaylistpool.findAvailableLevel(displaylistsettings);
		if (gl.glIsList(i))
			gl.glCallList(i);
	}

	/**
	 * Leaves listHandle set to the tested mode and level, so it no longer holds the values it had
	 * before.
	 */
	private boolean setAndTest(short word0, DisplayListPool displaylistpool, int i) {
		listHandle.setRenderMode(word0);
		listHandle.setResLevel(i);
		return displaylistpool.touch(listHandle) != 0;
	}

	/**
	 * Returns true when every requested pass has a list at level i, and stops at the first missing
	 * one.
	 */
	boolean testAll(short aword0[], DisplayListPool displaylistpool, int i) {
		for (int j = 0; j < aword0.length; j++)
			if (aword0[j] >= 0 && !setAndTest(aword0[j], displaylistpool, i))
				return false;

		return true;
	}

	/**
	 * Returns 0 with no geometry or an unlisted mode. Group 2 covers exactly the modes for which
	 * passesForMode always includes both pass 0 and pass 1.
	 */
	int getRenderGroup() {
		if (listHandle == null)
			return 0;
		switch (getRenderMode()) {
		case 1: // '\001'
		case 2: // '\002'
		case 4: // '\004'
		case 16: // '\020'
		case 64: // '@'
		case 16384:
			return 1;

		case 8: // '\b'
		case 32: // ' '
		case 32768:
			return 2;
		}
		return 0;
	}

	private void deleteList(GL gl, int i) {
		if (gl.glIsList(i))
			gl.glDeleteLists(i, 1);
	}

	void setDisplayFlag(int i) {
		if (listHandle != null)
			listHandle.setResLevel(i);
	}

	/**
	 * Draws the box as six faces, each with the positive or negative box axis as its normal, in
	 * polygon mode i. Lighting is turned off unless i is 6914, the value renderMode passes for
	 * mode 128.
	 */
	protected void drawRangeBox(PAN_CtlOrientedRange pan_ctlorientedrange, RenderContext rendercontext, int i, Color color) {
		GL gl = rendercontext.getGL();
		gl.glPushAttrib(8204);
		gl.glPolygonMode(1032, i);
		if (i != 6914)
			gl.glDisable(2896);
		gl.glLineWidth(2.0F);
		if (color == null)
			color = getEntityColor(rendercontext);
		setColor(gl, color);
		gl.glBegin(7);
		PAN_CtlPoint pan_ctlpoint = new PAN_CtlPoint();
		try {
			try {
				PAN_CtlPoint pan_ctlpoint3 = pan_ctlorientedrange.getAxis(2,pan_ctlpoint);
				gl.glNormal3d(pan_ctlpoint3.x, pan_ctlpoint3.y, pan_ctlpoint3.z);
				PAN_CtlPoint pan_ctlpoint2 = pan_ctlorientedrange.getCorner(0, pan_ctlpoint3);
				gl.glVertex3d(pan_ctlpoint2.x, pan_ctlpoint2.y, pan_ctlpoint2.z);
				pan_ctlpoint2 = pan_ctlorientedrange.getCorner(1, pan_ctlpoint2);
				gl.glVertex3d(pan_ctlpoint2.x, pan_ctlpoint2.y, pan_ctlpoint2.z);
				pan_ctlpoint2 = pan_ctlorientedrange.getCorner(3, pan_ctlpoint2);
				gl.glVertex3d(pan_ctlpoint2.x, pan_ctlpoint2.y, pan_ctlpoint2.z);
				pan_ctlpoint2 = pan_ctlorientedrange.getCorner(2, pan_ctlpoint2);
				gl.glVertex3d(pan_ctlpoint2.x, pan_ctlpoint2.y, pan_ctlpoint2.z);
				pan_ctlpoint3 = pan_ctlorientedrange.getAxis(2, pan_ctlpoint2).scale(-1D);
				gl.glNormal3d(pan_ctlpoint3.x, pan_ctlpoint3.y, pan_ctlpoint3.z);
				pan_ctlpoint2 = pan_ctlorientedrange.getCorner(6, pan_ctlpoint3);
				gl.glVertex3d(pan_ctlpoint2.x, pan_ctlpoint2.y, pan_ctlpoint2.z);
				pan_ctlpoint2 = pan_ctlorientedrange.getCorner(7, pan_ctlpoint2);
				gl.glVertex3d(pan_ctlpoint2.x, pan_ctlpoint2.y, pan_ctlpoint2.z);
				pan_ctlpoint2 = pan_ctlorientedrange.getCorner(5, pan_ctlpoint2);
				gl.glVertex3d(pan_ctlpoint2.x, pan_ctlpoint2.y, pan_ctlpoint2.z);
				pan_ctlpoint2 = pan_ctlorientedrange.getCorner(4, pan_ctlpoint2);
				gl.glVertex3d(pan_ctlpoint2.x, pan_ctlpoint2.y, pan_ctlpoint2.z);
				pan_ctlpoint3 = pan_ctlorientedrange.getAxis(1, pan_ctlpoint2);
				gl.glNormal3d(pan_ctlpoint3.x, pan_ctlpoint3.y, pan_ctlpoint3.z);
				pan_ctlpoint2 = pan_ctlorientedrange.getCorner(0, pan_ctlpoint3);
				gl.glVertex3d(pan_ctlpoint2.x, pan_ctlpoint2.y, pan_ctlpoint2.z);
				pan_ctlpoint2 = pan_ctlorientedrange.getCorner(2, pan_ctlpoint2);
				gl.glVertex3d(pan_ctlpoint2.x, pan_ctlpoint2.y, pan_ctlpoint2.z);
				pan_ctlpoint2 = pan_ctlorientedrange.getCorner(6, pan_ctlpoint2);
				gl.glVertex3d(pan_ctlpoint2.x, pan_ctlpoint2.y, pan_ctlpoint2.z);
				pan_ctlpoint2 = pan_ctlorientedrange.getCorner(4, pan_ctlpoint2);
				gl.glVertex3d(pan_ctlpoint2.x, pan_ctlpoint2.y, pan_ctlpoint2.z);
				pan_ctlpoint3 = pan_ctlorientedrange.getAxis(1, pan_ctlpoint2).scale(-1D);
				gl.glNormal3d(pan_ctlpoint3.x, pan_ctlpoint3.y, pan_ctlpoint3.z);
				pan_ctlpoint2 = pan_ctlorientedrange.getCorner(1, pan_ctlpoint3);
				gl.glVertex3d(pan_ctlpoint2.x, pan_ctlpoint2.y, pan_ctlpoint2.z);
				pan_ctlpoint2 = pan_ctlorientedrange.getCorner(5, pan_ctlpoint2);
				gl.glVertex3d(pan_ctlpoint2.x, pan_ctlpoint2.y, pan_ctlpoint2.z);
				pan_ctlpoint2 = pan_ctlorientedrange.getCorner(7, pan_ctlpoint2);
				gl.glVertex3d(pan_ctlpoint2.x, pan_ctlpoint2.y, pan_ctlpoint2.z);
				pan_ctlpoint2 = pan_ctlorientedrange.getCorner(3, pan_ctlpoint2);
				gl.glVertex3d(pan_ctlpoint2.x, pan_ctlpoint2.y, pan_ctlpoint2.z);
				pan_ctlpoint3 = pan_ctlorientedrange.getAxis(0, pan_ctlpoint2);
				gl.glNormal3d(pan_ctlpoint3.x, pan_ctlpoint3.y, pan_ctlpoint3.z);
				pan_ctlpoint2 = pan_ctlorientedrange.getCorner(7, pan_ctlpoint3);
				gl.glVertex3d(pan_ctlpoint2.x, pan_ctlpoint2.y, pan_ctlpoint2.z);
				pan_ctlpoint2 = pan_ctlorientedrange.getCorner(6, pan_ctlpoint2);
				gl.glVertex3d(pan_ctlpoint2.x, pan_ctlpoint2.y, pan_ctlpoint2.z);
				pan_ctlpoint2 = pan_ctlorientedrange.getCorner(2, pan_ctlpoint2);
				gl.glVertex3d(pan_ctlpoint2.x, pan_ctlpoint2.y, pan_ctlpoint2.z);
				pan_ctlpoint2 = pan_ctlorientedrange.getCorner(3, pan_ctlpoint2);
				gl.glVertex3d(pan_ctlpoint2.x, pan_ctlpoint2.y, pan_ctlpoint2.z);
				pan_ctlpoint3 = pan_ctlorientedrange.getAxis(0, pan_ctlpoint2).scale(-1D);
				gl.glNormal3d(pan_ctlpoint3.x, pan_ctlpoint3.y, pan_ctlpoint3.z);
				pan_ctlpoint2 = pan_ctlorientedrange.getCorner(0, pan_ctlpoint3);
				gl.glVertex3d(pan_ctlpoint2.x, pan_ctlpoint2.y, pan_ctlpoint2.z);
				pan_ctlpoint2 = pan_ctlorientedrange.getCorner(4, pan_ctlpoint2);
				gl.glVertex3d(pan_ctlpoint2.x, pan_ctlpoint2.y, pan_ctlpoint2.z);
				pan_ctlpoint2 = pan_ctlorientedrange.getCorner(5, pan_ctlpoint2);
				gl.glVertex3d(pan_ctlpoint2.x, pan_ctlpoint2.y, pan_ctlpoint2.z);
				pan_ctlpoint2 = pan_ctlorientedrange.getCorner(1, pan_ctlpoint2);
				gl.glVertex3d(pan_ctlpoint2.x, pan_ctlpoint2.y, pan_ctlpoint2.z);
			} finally {
				gl.glEnd();
			}
		} finally {
			gl.glPopAttrib();
		}
	}

	private int getPartRgb(VueEntity vueentity) {
		Color color = (Color) vueentity.getEntityAttributes()
				.getPartAttribute(VueEntityAttributes.ATTRIB_COLOR);
		// Returns -1 when there is no part color.
		return color == null ? -1 : color.getRGB();
	}

	/**
	 * Walks backwards so that removals do not shift unvisited entries. A pass of -1 matches every
	 * entry. A list is deleted, and its level references undone, only when the pool's release
	 * result is 0.
	 */
	private void releaseLists(GL gl, DisplayListPool displaylistpool, short word0, ViewNode viewnode) {
		for (int i = cachedHandles.size() - 1; i >= 0; i--) {
			DisplayListSettings displaylistsettings = (DisplayListSettings) cachedHandles
					.get(i);
			if (word0 == -1 || displaylistsettings.getRenderMode() == word0) {
				cachedHandles.remove(i);
				if (displaylistpool.release(displaylistsettings) == 0) {
					int j = displaylistpool.remove(displaylistsettings);
					if (j != 0) {
						deleteList(gl, j);
						unmarkGroup(viewnode, displaylistsettings.getResLevel());
					}
				}
			}
		}
	}

	/**
	 * Registers at most one copy per equal settings value. A copy is stored because listHandle
	 * keeps changing. A non-zero name is put in the pool and counted up the node chain, while 0
	 * only retains the existing entry.
	 */
	private void cacheEntry(DisplayListPool displaylistpool, DisplayListSettings displaylistsettings, int i, ViewNode viewnode) {
		if (!cachedHandles.contains(displaylistsettings)) {
			displaylistsettings = displaylistsettings.copy();
			cachedHandles.add(displaylistsettings);
			if (i != 0) {
				displaylistpool.put(displaylistsettings, i);
				markGroup(viewnode, displaylistsettings.getResLevel());
			} else {
				displaylistpool.retain(displaylistsettings);
			}
		}
	}

	/**
	 * Mirrors cacheEntry: the entry must be in this renderer's list and released to 0 in the pool
	 * before its display list is deleted.
	 */
	private void removeCacheEntry(GL gl, DisplayListPool displaylistpool, DisplayListSettings displaylistsettings, ViewNode viewnode) {
		if (cachedHandles.remove(displaylistsettings)
				&& displaylistpool.release(displaylistsettings) == 0) {
			int i = displaylistpool.remove(displaylistsettings);
			if (i != 0) {
				deleteList(gl, i);
				unmarkGroup(viewnode, displaylistsettings.getResLevel());
			}
		}
	}

	/**
	 * Adds a reference for level i on this node and every ancestor. Each call must be matched by
	 * unmarkGroup when the list goes away.
	 */
	private void markGroup(ViewNode viewnode, int i) {
		for (; viewnode != null; viewnode = viewnode.getParent())
			viewnode.incrementLevelRef(i);

	}

	private void unmarkGroup(ViewNode viewnode, int i) {
		for (; viewnode != null; viewnode = viewnode.getParent())
			viewnode.decrementLevelRef(i);

	}

	private CompareState getCompareState(VueEntity vueentity) {
		return (CompareState) vueentity.getEntityAttributes().getUserAttribute(
				VueEntityAttributes.ATTRIB_COMPARE_STATE);
	}

	/**
	 * State 8 maps to red, 16 to green, and every other state to blue.
	 */
	private Color colorForState(int i) {
		switch (i) {
		case 8: // '\b'
			return SceneRenderer.redColor;

		case 16: // '\020'
			return SceneRenderer.greenColor;
		}
		return SceneRenderer.blueColor;
	}

	/**
	 * Overridable hook. Here it returns false, so transparency alone decides the face-pass check
	 * in renderSectioned.
	 */
	protected boolean isBypassed() {
		return false;
	}

	protected PAN_CtlOrientedRange getBoundingRange() {
		return boundingRange;
	}

	protected boolean isHidden() {
		return false;
	}

	/**
	 * A missing or non-Boolean attribute reads as false.
	 */
	boolean isPmiAboveModel() {
		return Boolean.TRUE.equals(getAttribute(PMI_ABOVE_MODEL_KEY));
	}

	private boolean isEnvMapMode(int i) {
		return i == 16384 || i == 32768;
	}

	/**
	 * Texturing is turned on only for modes 16384 and 32768 on opaque entities. The texture named
	 * by the material, or the default path, is looked up by name, created if missing or stale, and
	 * bound only when it differs from the id stored in the draw state's frame count.
	 */
	private void applyEnvMap(GL gl, RenderContext2 rendercontext2, int i) {
		if (!isEnvMapMode(i) || isTransparent()) {
			gl.glDisable(3553);
			return;
		}
		int j = 0;
		Object obj = getAttribute(MATERIAL_KEY);
		if (obj == null)
			obj = "/com/melsanor/vueframe/images/3d/metal_envmap.png";
		if (obj != null && (obj instanceof String)) {
			j = rendercontext2.getIdByName((String) obj);
			if (j == 0 || !gl.glIsTexture(j))
				j = rendercontext2.createTexture(gl, (String) obj);
		}
		if (j > 0) {
			gl.glEnable(3553);
			gl.glTexGeni(8192, 9472, 9218);
			gl.glTexGeni(8193, 9472, 9218);
			gl.glEnable(3168);
			gl.glEnable(3169);
			if (rendercontext2.getFrameCount() != j) {
				gl.glBindTexture(3553, j);
				rendercontext2.setFrameCount(j);
			}
		} else {
			gl.glDisable(3553);
		}
	}

	private boolean isSolidMode(int i) {
		return i == 1 || i == 32 || i == 16384 || i == 32768;
	}

	/**
	 * Hands a string material to the draw state's drawLabel. Other material values are ignored.
	 */
	private void loadEnvTexture(GL gl, RenderContext2 rendercontext2) {
		Object obj = getAttribute(MATERIAL_KEY);
		if (obj instanceof String)
			rendercontext2.drawLabel(gl, (String) obj);
	}

	/**
	 * Rebuilds the HMatrix from the stored flat array in the same column order as updateHighlight.
	 * Returns null when no transform is cached.
	 */
	private HMatrix getEntityMatrix() {
		double ad[] = (double[]) getAttribute(TRANSFORM_KEY);
		if (ad != null) {
			double ad1[][] = new double[4][4];
			for (int i = 0; i < 16; i++)
				ad1[i % 4][i / 4] = ad[i];

			return new HMatrix(ad1);
		} else {
			return null;
		}
	}

	/**
	 * Does the same lookup as drawCachedList but returns the list name instead of calling it, or 0
	 * when there is no geometry.
	 */
	int resolveListFor(short word0, DisplayListPool displaylistpool, boolean flag) {
		if (listHandle == null)
			return 0;
		DisplayListSettings displaylistsettings = new DisplayListSettings(
				listHandle);
		displaylistsettings.setRenderMode(word0);
		int i = 0;
		if (flag) {
			int j = displaylistsettings.getResLevel();
			for (int k = 0; k < 4; k++) {
				displaylistsettings.setResLevel(k);
				i = displaylistpool.touch(displaylistsettings);
				if (i != 0)
					break;
			}

			displaylistsettings.setResLevel(j);
		}
		if (i == 0)
			i = displaylistpool.findAvailableLevel(displaylistsettings);
		return i;
	}

	/**
	 * Draws the entity without the selection and transparency pass checks and without overlays. It
	 * does the state setup and teardown inline rather than through applyEntityState, and returns
	 * false only when there is no geometry.
	 */
	boolean renderFallback(RenderContext rendercontext) {
		if (listHandle == null)
			return false;
		RenderContext2 rendercontext2 = rendercontext.getDrawState();
		GL gl = rendercontext.getGL();
		applySectionClip(gl, (SectioningOptions) getAttribute(SECTION_OPTIONS_KEY));
		gl.glMatrixMode(5888);
		gl.glPushMatrix();
		double ad[] = (double[]) getAttribute(TRANSFORM_KEY);
		if (ad != null)
			gl.glMultMatrixd(ad, 0);

		// Applies only the highlight and user colors, skipping the context color and the compare
		// color that applyEntityState also considers.
		Color color = (Color) getAttribute(HIGHLIGHT_COLOR_KEY);
		if (color == null)
			color = (Color) getAttribute(USER_COLOR_KEY);
		if (color != null) {
			gl.glEnable(2903);
			setColor(gl, color);
			gl.glDisable(2903);
		}
		try {
			SectioningOptions sectioningoptions = (SectioningOptions) getAttribute(SECTION_OPTIONS_KEY);
			boolean flag = sectioningoptions != null
					&& sectioningoptions.isEnabled();
			boolean flag1 = !flag || sectioningoptions.getOptionShowFront();
			boolean flag2 = !flag || sectioningoptions.getOptionShowBack();
			boolean flag3 = flag && sectioningoptions.getOptionShowEdges();
			boolean flag4 = flag && sectioningoptions.getOptionShowShadedSection();

			if (flag1 || flag2) {
				
				gl.glPushAttrib(8268); 
				
				try {
					renderMode(rendercontext, getRenderMode());
				} finally {
					gl.glPopAttrib();
				}
			}
			// Section lists are drawn here whatever the selection state, because this path ignores
			// selection.
			if (flag3 && sectionEdgeList != 0)
				drawListAsLines(gl, sectionEdgeList, rendercontext2
						.getSpecularColor());
			if (flag4 && shadedSectionList != 0)
				drawListWithMode(gl, shadedSectionList, rendercontext2.getHighlightColor(),
						getRenderMode());
		} finally {
			gl.glEnable(2903);
			gl.glPopMatrix();
			gl.glDisable(12289);
		}
		return true;
	}
}
