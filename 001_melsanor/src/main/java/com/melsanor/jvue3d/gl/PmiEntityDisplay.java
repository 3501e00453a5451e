/*
 * Draws mesh-backed entities of type 5 or 6, either directly through renderSectioned or compiled
 * into a display list through buildDisplayList. Both PMI paths end in drawPmi. drawPmi picks a
 * color (user color, then the mesh color attribute, then the state's diffuse color) and applies
 * transparency. It then calls drawPmiItems once or twice with different face modes. drawPmiItems
 * walks the mesh's primitives with the render context's visitor. Mesh access is synchronized on
 * the mesh object in both paths, and renderSectioned falls back to the base renderer when no mesh
 * is loaded.
 */
package com.melsanor.jvue3d.gl;

import com.melsanor.geom3d.GeomEntity;
import com.melsanor.geom3d.MeshGeometry;
import com.melsanor.geom3d.PickContext;
import com.melsanor.geom3d.pmi.Primitive;
import com.melsanor.geom3d.pmi.PrimitiveFactory;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

import java.awt.Color;
import java.util.Enumeration;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;

/**
 * Pmi Entity Gl renderer
 */
class PmiEntityDisplay extends EntityGlRenderer {

    /**
     * Taken from the entity in the constructor; a null mesh, or an empty one, makes isHidden
     * report true.
     */
    private MeshGeometry geometry;

    /**
     * The constructor sets this to true, which makes isBypassed return true and limits
     * buildDisplayList to wireframe mode.
     */
    private boolean geometryBacked;

    private boolean wireframe;

    protected boolean isBypassed () {
        return geometryBacked;
    }

    protected boolean isHidden () {
        return geometry == null? true : geometry.isEmpty();
    }

    /**
     * Only entity types 5 and 6 are accepted; any other type throws IllegalArgumentException after
     * the super constructor has already run.
     */
    PmiEntityDisplay (final VueEntity entity, final DisplayListPool pool, final boolean wireframeMode) {
        super (entity, pool);
        if (entity.getType() != 5 && entity.getType() != 6) {
            geometry = null;
            throw new IllegalArgumentException ("Error, " + this + " being called for entity " + entity);
        }
        geometry = (MeshGeometry)entity.getGeometry();
        geometryBacked = true;
        wireframe = wireframeMode;
    }

    protected int buildDisplayList (final GL gl, final VueEntity entity,
            final boolean addDisplayList, final RenderContext2 state, final boolean scale) {
        // With geometryBacked true, non-wireframe mode returns 0 (no list) and is drawn only
        // through renderSectioned.
        return geometryBacked && !wireframe ? 0 : buildPmiList (gl, state);
    }

    private int buildPmiList (final GL gl, final RenderContext2 state) {
        final MeshGeometry mesh = geometry;
        if (mesh == null) {
            return 0;
        }
        PickContext bounds = PickContext.createWithId (state.getPriority());
        // No list is built when the mesh reports valid, or when it does not contain the bounds
        // created from the state's priority.
        if (mesh.isValid() || !mesh.contains (bounds)) {
            return 0;
        }
        int list = gl.glGenLists (1);
        if (!gl.glIsList (list)) {
            return 0;
        }
        if (!mesh.isGeometryLoaded()) {
            return 0;
        }
        gl.glNewList (list, GL.GL_COMPILE);
        RenderContext context = new RenderContext (null, state, null, null);
        Color color = state.getDiffuseColor();
        try {
            synchronized (mesh) {
                // Passes a null highlight color and color2 = true; this path is reached only in
                // wireframe mode, so drawPmi draws with face mode 1.
                drawPmi (gl, mesh, context, null, true, getBoundingBox (state), color);
            }
        }
        catch (Exception e) {
            // A rendering error is logged and the list id is still returned, holding whatever was
            // recorded before the failure.
            Messages.error ("Error when rendering PMI", e);
        }
        finally {
            gl.glEndList();
        }
        return list;
    }

    protected boolean renderSectioned (final RenderContext renderContext) {
        // An unselected entity whose PMI is drawn above the model produces no output here, and
        // true is returned.
        if (!renderContext.isSelected() && isPmiAboveModel()) {
            return true;
        }
        if (geometryBacked && geometry != null && geometry.isGeometryLoaded()) {
            synchronized (geometry) {
                Object highlightColor = getAttribute (HIGHLIGHT_COLOR_KEY);
                Color color = null;
                if (highlightColor != null) {
                    color = (Color)highlightColor;
                }

                RenderContext2 state = renderContext.getDrawState();
                PickContext bounds = getBoundingBox (state);
                Color diffuseColor = state.getDiffuseColor();

                boolean overlay = true;

                // Wireframe PMI without highlight color: draw the model below it first
                if (wireframe && color == null && geometry.contains (bounds)) {
                    super.renderSectioned (renderContext);
                    overlay = false;
                }

                // Overlays are drawn only when the base model render above was skipped.
                if (overlay) {
                    drawOverlays (renderContext);
                }

                return drawPmi (renderContext.getGL(), geometry, renderContext, color, false, bounds, diffuseColor);
            }
        }
        else {
            // Without a loaded mesh, the base renderer's sectioned drawing is used instead.
            return super.renderSectioned (renderContext);
        }
    }

    /**
     * color is a highlight color, and color2 marks the display-list path. Returns whether the mesh
     * lies inside the bounds, except that the wireframe list path forces false.
     */
    private boolean drawPmi (final GL gl, final MeshGeometry mesh,
            final RenderContext renderContext, final Color color, final boolean color2,
            final PickContext bounds, final Color diffuseColor) {

        if (!mesh.isGeometryLoaded()) {
            return false;
        }

        boolean isInside = mesh.isInside (bounds);

        try {
            Color userColor = getUserColor();
            Color pmiColor = userColor; // 1. User color has priority
            if (pmiColor == null) {
                pmiColor = getPmiColor (mesh); // 2. PMI color
                if (pmiColor == null) {
                    pmiColor = diffuseColor; // 3. Default PMI color
                }
            }
            if (pmiColor != null) {
                // Alpha comes from getTransparency: the OPACITY_KEY attribute when set, otherwise
                // the mesh transparency attribute, otherwise 1.0.
                setColorAlpha (gl, pmiColor, getTransparency (mesh));
            }

            gl.glPointSize (3.0f);

            // Face mode selection: list building in wireframe uses 1. Live drawing without a
            // highlight uses 2 in wireframe (only when the mesh intersects) or 3 otherwise. With a
            // highlight it uses 3. For example, a selected, highlighted, inside mesh without PMI
            // above the model skips the first pass and draws only the mode 4 pass.
            if (color2 && wireframe) {
                drawPmiItems (gl, mesh, bounds, renderContext, 1, pmiColor, null, userColor);
                isInside = false;
            }
            else {
                boolean draw;
                int mode;
                if (color == null) {
                    if (wireframe) {
                        mode = 2;
                        draw = mesh.intersects (bounds);
                    }
                    else {
                        mode = 3;
                        draw = mesh.intersects (bounds) || mesh.contains(bounds);
                    }
                }
                else {
                    mode = 3;
                    draw = mesh.intersects (bounds) || mesh.contains (bounds);
                }
                if (draw && (!renderContext.isSelected() || isPmiAboveModel())) {
                    drawPmiItems (gl, mesh, bounds, renderContext, mode, pmiColor, color, userColor);
                }

                if (mesh.isInside (bounds) && renderContext.isSelected()) {
                    drawPmiItems (gl, mesh, bounds, renderContext, 4, pmiColor, color, userColor);
                }
            }
        }
        catch (Exception e) {
            Messages.error ("Error when rendering PMI", e);
        }
        return isInside;
    }

    private void drawPmiItems (final GL gl, final MeshGeometry mesh, final PickContext bounds,
            final RenderContext renderContext, final int faceMode, final Color pmiColor,
            final Color highlightColor, final Color userColor) {
        PrimitiveFactory factory = renderContext.getModelHelper();
        PMIRenderVisitor visitor = renderContext.getHelper();
        Enumeration parts = mesh.enumerateParts (factory, visitor);
        // The visitor gets all drawing parameters before iteration starts, so each accepted
        // primitive draws with the same color, mode and bounds.
        visitor.beginRender (parts, mesh, renderContext, bounds, pmiColor, gl, new GLU(),
                false, highlightColor, userColor, faceMode, renderContext.getDrawState());
        gl.glPushAttrib (GL.GL_LIGHTING_BIT);
        // Lighting is disabled so primitives show the flat colors the visitor sets; glPopAttrib
        // restores the caller's lighting even if a primitive throws.
        gl.glDisable (GL.GL_LIGHTING);
        try {
            while (parts.hasMoreElements()) {
                Primitive primitive = (Primitive)parts.nextElement();
                if (primitive != null) {
                    primitive.accept (visitor);
                }
            }
        }
        finally {
            gl.glPopAttrib();
        }
    }

    protected Color getPmiColor (final MeshGeometry mesh) {
        // An index of 0 means the mesh has no color attribute; a missing value becomes 0, and
        // Util.isRGB then decides whether any Color is returned.
        int key = mesh.indexOf (GeomEntity.COLOR_ATTRIBUTE, 0);
        Integer value = key != 0? (Integer)mesh.getAttribute (key) : null;
        int color = value != null ? value.intValue() : 0;
        return Util.isRGB (color)? new Color (color) : null;
    }

    protected Color getEntityColor (final RenderContext renderContext) {
        MeshGeometry mesh = geometry;
        if (mesh == null) {
            return null;
        }
        Color color = getPmiColor (mesh);
        // Falls back to the first primitive with a color attribute. Unlike getPmiColor, this value
        // is not checked with Util.isRGB.
        if (color == null) { // Checks for primitive colors
            synchronized (mesh) {
                Enumeration parts = mesh.enumerateParts (renderContext.getModelHelper(), null);
                while (parts.hasMoreElements()) {
                    Primitive primitive = (Primitive)parts.nextElement();
                    Object value = primitive == null? null : mesh.lookup (MeshGeometry.COLOR_ATTRIBUTE, primitive.getId());
                    if (value != null) {
                        int colorVal = ((Integer)value).intValue();
                        color = new Color (colorVal);
                        break;
                    }
                }
            }
        }
        return color;
    }

    protected boolean hasTransparency (final MeshGeometry mesh) {
        return mesh.indexOf (GeomEntity.TRANSPARENCY_ATTRIBUTE, 0) != 0;
    }

    protected double getTransparency (final MeshGeometry mesh) {
        double transp = 1.0;
        if ((Double)getAttribute (OPACITY_KEY) != null) {
            transp = getOpacity();
        }
        else if (hasTransparency (mesh)) {
            int key = mesh.indexOf (GeomEntity.TRANSPARENCY_ATTRIBUTE, 0);
            Double value = key != 0? (Double)mesh.getAttribute (key) : null;
            transp = value != null ? value.doubleValue() : 1.0;
        }
        return transp;
    }

    /**
     * Bounds come straight from the draw state's getBounds, so every PMI culling test in this
     * class uses the state's bounds.
     */
    public PickContext getBoundingBox (final RenderContext2 context) {
        return context.getBounds();
    }

}
