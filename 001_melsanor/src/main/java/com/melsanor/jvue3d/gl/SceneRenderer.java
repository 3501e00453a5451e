package com.melsanor.jvue3d.gl;

import com.melsanor.core.CompareState;
import com.melsanor.core.CoordinateSystem;
import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.RenderOptions;
import com.melsanor.geom3d.GeomEntity;
import com.melsanor.geom3d.PickContext;
import com.melsanor.jvue3d.EntityTypeFilter;
import com.melsanor.jvue3d.SectioningOptions;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.VueModel;
import com.melsanor.jvue3d.VueModelAttributes;
import com.melsanor.jvue3d.VueSettings;
import com.melsanor.jvue3d.common.AbstractVueModel;
import com.melsanor.jvue3d.strategy.NodeCondition;
import com.melsanor.jvue3d.strategy.PruningIterator;
import com.melsanor.jvue3d.strategy.StrategyListener;
import com.melsanor.jvue3d.strategy.StrategyManager;
import com.melsanor.jvue3d.strategy.ViewNode;
import com.melsanor.jvue3d.strategy.ViewTree;
import com.melsanor.util.JavaVendor;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;
import com.melsanor.vuebean.event.VueModelEvent;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.media.opengl.GL;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLContext;
import javax.media.opengl.GLDrawable;
import javax.media.opengl.GLEventListener;
import javax.media.opengl.GLException;
import javax.media.opengl.GLJPanel;
import javax.media.opengl.Threading;
import javax.media.opengl.glu.GLU;

/**
 * SceneRenderer renders a VueModel with OpenGL. It keeps one EntityGlRenderer for each
 * VueEntity, updates their display lists when model events arrive and draws them in the
 * display callback of the client area.
 *<p> The profile options "UsePMIPrecompiledMode", "TextBitmapRendering", "GLOneThread"
 * and "ManipulatorAlignwithUCS" are read from the model's profile.
 *</p>
 * <p> Threading: when "GLOneThread" is set (the default on systems other than Windows
 * and Mac), OpenGL work requested from other threads is run on the OpenGL thread.</p>
 */
public class SceneRenderer implements GLEventListener,
        RenderContext2, StrategyListener
{
    /**
     * Model associated with renderer.
     */
    private VueModel model;
    
    private boolean glOneThread;


	/**
	 * Pick context describing the current view.
	 */
	private PickContext pickBoundary = null;

    /**
     * Complete transformation of the entity currently rendered.
     */
    private HMatrix accumulatedTransform;


    /**
     * Client area on which OpenGL will render the scene.
     */
    private GLAutoDrawable drawable;

    /**
     * Initial frame number.
     */
    private static final int GLES_DEFAULT_VERSION = 0;
    
    /**
     * Current frame number.
     */
    private int version = GLES_DEFAULT_VERSION;

    private boolean usePrecompiledMode;

    /**
     * Map of required graphics attributes. For example, the rectangle of
     * client area, current transformation and view port.
     */
    private final HashMap attributeCache = new HashMap(29);
    private static final Object modelTransformKey = new Object();
    private static final Object viewTransformKey = new Object();
    private static final Object clipVolumeKey = new Object();
    private static final Object perspectiveKey = new Object();
    private static final Object viewportKey = new Object();
    private static final Object showAxesKey = new Object();
    private static final Object backFaceCullKey = new Object();
    private static final Object lineStyleKey = new Object();
    private static final Object dynamicDisplayModeKey = new Object();
    private static final Object backgroundColorKey = new Object();
    private static final Object spareKey = new Object();
    private static final Object sectionEdgeColorKey = new Object();
    private static final Object sectionFillHatchColorKey = new Object();
    private static final Object sectionFillColorKey = new Object();
    private static final Object foregroundColorKey = new Object();
    private static final Object frontFaceKey = new Object();
    private static final Object scaleKey = new Object();
    private static final Object clipPlaneKey = new Object();
    private static final Object mouseActionKey = new Object();
    private static final Object pmiTextRenderStyleKey = new Object();

    /**
     * Colors used by the silhouette rendering passes.
     */
    static final Color blueColor = Color.blue;
    static final Color redColor = Color.red;
    static final Color greenColor = Color.green;

    private boolean textBitmapRendering;

    /**
     * Maps each entity to its EntityGlRenderer.
     */
    private final HashMap entityDrawables = new HashMap();
    private final ArrayList drawableEntities = new ArrayList();
    
	/**
	 * Display list cache helper.
	 */
	private DisplayListPool displayLists = new DisplayListPool();

    /**
     * Map to hold OpenGL texture IDs.
     */
    private final HashMap textureIds = new HashMap();

    /**
     * Delegate object for cutting planes.
     */
    private SectionPlaneRenderer sectionManager = new SectionPlaneRenderer();

    /**
     * Helper object to setup and restore lighting.
     */
    private LightingState lightingHelper = new LightingState();

    /**
     * Helper object to render background of the scene.
     */
    private BackgroundRenderer backgroundRenderer = new BackgroundRenderer();

    /**
     * Helper object to render axes.
     */
    private OverlayRenderer overlayRenderer = new OverlayRenderer();

    /**
     * Lock guarding the dirty flags.
     */
    private final Object lock = new Object();

    /**
     * Stores flag which indicated whether a client needs to repaint itself,
     * one per view state.
     */
    private boolean[] dirtyFlags = {true, false, false, false};

    /**
     * Geometry level of detail flag. When set to false, client always uses
     * internal geometry for rendering, instead of trying to define appropriate
     * geometry resolution.
     */
    private boolean detailEnabled = true;
    private static final int TYPE_FILTER_LEVEL = 4;

    /**
     * Scaling factor that relates pixels on the screen to length units in
     * model. At unity zoom the scale factor is one to one as a default.
     */
    private double pixelScale = 1.0;
    private static final int DEFAULT_COST = 12;
    private static final int SPEED_BUDGET_MILLIS = 1000;
    private VertexBuffers offscreenBuffers = null;

    /**
     * Creates SceneRenderer for the given model.
     * @param model VueModel created before SceneRenderer
     * @param component Default client area - can be defined programmatically as well
     */
    public SceneRenderer(VueModel model, Component component)
    {
        this.model = model;
        drawable = (GLAutoDrawable) component;
        drawable.addGLEventListener(this);
        loadOptions();
        backgroundRenderer.loadBkImages(model);
        getStrategies().addListener(this);
        getStrategies().setNodeFilter(createStrategyCallback());
    }

    /**
     * Sets new default client area.
     * @param component Rendering target area
     */
    public void setComponent(Component component)
    {
        if (!(component instanceof GLAutoDrawable))
            throw new IllegalArgumentException("Client area is not GLAutoDrawable.");
        if (drawable != component)
        {
            if (drawable != null)
            {
                drawable.removeGLEventListener(this);
                // Drawables and cached ids belong to the old drawable's context, so they are
                // dropped when switching; the old GL objects are not deleted here.
                entityDrawables.clear();
                drawableEntities.clear();
                displayLists.cleanup(true);
                textureIds.clear();
            }
            drawable = (GLAutoDrawable) component;
            drawable.addGLEventListener(this);
        }
    }

    /**
     * Initializes all rendering.
     * @param drawable Target context
     */
    public synchronized void init(GLAutoDrawable drawable)
    {
        startTime = System.currentTimeMillis();
        // The context is marked synchronized before the check below, so it applies even when this
        // callback belongs to a drawable that has since been replaced.
        drawable.getContext().setSynchronized(true);
        // Client may have changed.
        if (this.drawable != drawable)
            return;
        backgroundRenderer.loadBkImages(model);

        GL gl = drawable.getGL();
        validateContext();

        entityDrawables.clear();
        drawableEntities.clear();
        overlayRenderer.initialize(gl);
        // Resources are released before any drawables are rebuilt, because display lists and
        // textures from a previous context are not valid in the new one.
        displayListState.releaseLists(gl);
        // Delete all stored textures and display lists first.
        releaseResources(gl, true);
        // A repeated init only rebuilds geometry. The first init applies every model setting,
        // creates the drawables when view extents exist, and tessellates immediately.
        if (initialized)
        {
            updateEntityDrawable(drawable.getContext(), model, true, false);
        }
        else
        {
            if (hasViewExtents())
            {
                applyModelChanges(model, null);
                createDrawables(model);
            }
            else
            {
                applyModelChanges(model, null);
            }
            // Tessellate geometry immediately.
            updateEntityDrawable(drawable.getContext(), model, true, true);
        }
        initialized = true;
    }

    /**
     * Main display loop of OpenGL; sets up and then draws the scene for all entities.
     * @param drawable A GLAutoDrawable is an abstraction for an on-screen or offscreen
     * OpenGL rendering destination.
     */
    public synchronized void display(GLAutoDrawable drawable)
    {
        if (!initialized)
            init(drawable);
        RenderOptions options = ((RenderOptionsProvider) drawable).getRenderOptions();
        if (options != null)
        {
            // The options are copied so that changes made during this frame do not affect the
            // drawable's own options.
            options = new RenderOptions(options);
        }
        // The view state indexes dirtyFlags, so it must be in the range 0 to 3.
        int state = (options != null) ? options.getViewState() : 0;
        try
        {
            GLContext glContext = drawable.getContext();
            if (glContext != null)
            {
                // The flag is cleared before rendering, so a model event that arrives during the
                // frame can set it again. A render failure sets it back to true.
                setDirtyFlag(false, state);
                renderScene(glContext, options);
            }
            else
            {
                setDirtyFlag(true, state);
            }
        }
        catch (Exception exception)
        {
            Messages.error("Error while displaying!", exception);
            setDirtyFlag(true, state);
        }
    }

    /**
     * Marks whether all views need to repaint the client area.
     * @param needRefresh True if component needs to repaint.
     */
    protected void setAllDirty(boolean needRefresh)
    {
        synchronized (lock)
        {
            for (int i = 0; i < dirtyFlags.length; i++)
            {
                dirtyFlags[i] = needRefresh;
            }
        }
    }

    /**
     * Marks whether the given view needs to repaint the client area.
     * @param needRefresh True if view needs to repaint.
     * @param viewState Current view state
     */
    protected void setDirtyFlag(boolean needRefresh, int viewState)
    {
        synchronized (lock)
        {
            dirtyFlags[viewState] = needRefresh;
        }
    }

    /**
     * Getter method for finding out whether a client needs to repaint itself or not.
     * @param viewState Current view state
     * @return True if component needs to repaint.
     */
    private boolean isDirty(int viewState)
    {
        synchronized (lock)
        {
            return dirtyFlags[viewState];
        }
    }

    /**
     *  Method that is called by the drawable lifecycle handler whenever the size or
     *  location of the client area has changed. Nothing is done here.
     * @param drawable A GLAutoDrawable is an abstraction for an on-screen or offscreen
     * OpenGL rendering destination.
     * @param x the new X coordinate of the component
     * @param y the new Y coordinate of the component
     * @param width the new with of the component
     * @param height the new height of the component
     */
    public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height)
    {
    }

    /**
     * This method is called if the display mode or device has changed. Nothing is
     * done here.
     * @param drawable A GLAutoDrawable is an abstraction for an on-screen or offscreen
     * OpenGL rendering destination.
     * @param modeChanged Display mode changed
     * @param deviceChanged Physical device changed
     */
    public void displayChanged(GLAutoDrawable drawable, boolean modeChanged, boolean deviceChanged)
    {
    }

    // Trying to make context current.
    int makeContextCurrent(GLContext context)
    {
        int state = 0;
        try
        {
            state = context.makeCurrent();
        }
        catch (GLException exception)
        {
            Messages.debugMsg("Error while making context current", exception);
        }
        return state;
    }

    // Returns OpenGL context for current drawable.
    GLContext getGLContext2(GLAutoDrawable drawable)
    {
        try
        {
            return (drawable != null) ? drawable.getContext() : null;
        }
        catch (NullPointerException exception)
        {
            // GLContext has already been destroyed or has not been initialized
            // yet so NullPointerException was thrown.
            Messages.debugMsg("getGLContext():" +
                    " GLContext is already destroyed or not initialized yet!");
        }
        return null;
    }

    /**
     * Checks if model has view extents.
     * @return True if model has view extents
     */
    private boolean hasViewExtents()
    {
        return model.getViewExtents(null) != null;
    }

    /**
     * Loads the properties/values of the model options.
     */
    private void loadOptions()
    {
        usePrecompiledMode = ((AbstractVueModel) model).getProfile().getBoolean(
                "Options", "UsePMIPrecompiledMode", true);
        textBitmapRendering = ((AbstractVueModel) model).getProfile().getBoolean(
                "Options", "TextBitmapRendering", true);
        boolean defaultOneThread = !(JavaVendor.isWindows() || JavaVendor.isMac());
        glOneThread = ((AbstractVueModel) model).getProfile().getBoolean(
                "Options", "GLOneThread", defaultOneThread);
    }

    /**
     * Queries the stored scene attributes for the background color.
     * @return Background color
     */
    public Color getAmbientColor()
    {
        return (Color) getAttribute(backgroundColorKey);
    }

    /**
     * Queries the stored scene attributes for the default foreground color.
     * @return Default foreground color
     */
    public Color getDiffuseColor()
    {
        return (Color) getAttribute(foregroundColorKey);
    }

    /**
     * Queries the stored scene attributes for back-face culling.
     * @return True if back-face culling enabled.
     */
    private boolean isBackFaceCull()
    {
        return ((Boolean) getAttribute(backFaceCullKey)).booleanValue();
    }

    /**
     * Returns chained world transformation matrix. Basically, objects in
     * computer graphics systems are transformed to take them from modelling
     * (local) coordinate system into world coordinate system then into view
     * (eye) coordinates. The chain is constructed in following order:
     * modelToWorld -> worldToEye
     * @return Transformation matrix
     */
    private HMatrix getCombinedTransform()
    {
        HMatrix modelMatrix = (HMatrix) getAttribute(modelTransformKey);
        HMatrix viewMatrix = (HMatrix) getAttribute(viewTransformKey);
        return viewMatrix.mult(modelMatrix);
    }

    /**
     * Queries the stored scene attributes for the section edge color.
     * @return Section edge color
     */
    public Color getSpecularColor()
    {
        return (Color) getAttribute(sectionEdgeColorKey);
    }

    /**
     * Queries the stored scene attributes for the section fill hatch color.
     * @return Section fill hatch color
     */
    public Color getBackgroundColor()
    {
        return (Color) getAttribute(sectionFillHatchColorKey);
    }

    /**
     * Queries the stored scene attributes for the section fill color.
     * @return Section fill color
     */
    public Color getHighlightColor()
    {
        return (Color) getAttribute(sectionFillColorKey);
    }

    /**
     * Queries the stored scene attributes for mouse action activation status.
     * @return true if mouse action activated.
     */
    public boolean isVisible()
    {
        return Boolean.TRUE.equals(getAttribute(mouseActionKey));
    }

    /**
     * Returns the stored dynamic display mode.
     * @return Dynamic display mode
     */
    public int getMode()
    {
        return ((Integer) getAttribute(dynamicDisplayModeKey)).intValue();
    }

    /**
     * Queries the stored scene attributes for the PMI text rendering style.
     * @return PMI text rendering style
     */
    public int getPriority()
    {
        return ((Integer) getAttribute(pmiTextRenderStyleKey)).intValue();
    }

    /**
     * Checks if the camera uses a perspective view.
     * @return True if perspective view.
     */
    public boolean isDirty()
    {
        return model.getCamera().isPerspectiveView();
    }

    /**
     * Queries the camera distance of the model.
     * @return Scene camera distance
     */
    public double getZoom()
    {
        return ((AbstractVueModel) model).getCameraDistance();
    }

    /**
     * Sets the camera distance of the model.
     * @param distance Scene camera distance
     */
    public void setZoom(double distance)
    {
        ((AbstractVueModel) model).setCameraDistance(distance);
    }

    /**
     * Queries the default camera distance of the model.
     * @return Default distance
     */
    public double getAngle()
    {
        return ((AbstractVueModel) model).getDefaultDistance();
    }

    /**
     * Returns the cached view direction in world coordinates.
     * @return View direction, or null if not computed
     */
    public PAN_CtlPoint getCenter()
    {
        return (PAN_CtlPoint) getAttribute(clipPlaneKey);
    }

    /**
     * Queries the stored scene attributes for the current scale of the model.
     * @return Scene scale
     */
    public double getScale()
    {
        return pixelScale;
    }

    /**
     * Returns true if the line style option is set.
     * @return True if line style enabled.
     */
    public boolean isEnabled()
    {
        Boolean value = (Boolean) getAttribute(lineStyleKey);
        return (value != null && value.booleanValue());
    }

    /**
     * Returns the model view transformation of the camera.
     * @param M Matrix to write into, or null
     * @return Model view matrix
     */
    public HMatrix transform(HMatrix M)
    {
        return model.getCamera().getModelViewTransform(M);
    }

    /**
     * Returns the clip volume of the camera.
     * @param range Range to write into, or null
     * @return Clip volume of the camera
     */
    public PAN_CtlRange clampRange(PAN_CtlRange range)
    {
        return model.getCamera().getClipVolume(range);
    }

    /**
     * Returns the client rectangle of the model.
     * @param rect Rectangle to write into, or null
     * @return Client rectangle
     */
    public Rectangle clipToRect(Rectangle rect)
    {
        return model.getClientRect(rect);
    }

    /**
     * Returns the complete transformation of the entity currently rendered.
     * @return Matrix object representing the transformation of the entity
     */
    public HMatrix getMatrix()
    {
        return accumulatedTransform;
    }

    /**
     * Sets the complete transformation of the entity currently rendered.
     * @param matrix Transformation matrix
     */
    public void setMatrix(HMatrix matrix)
    {
        accumulatedTransform = matrix;
    }

    /**
     * Updates internal scale-factor from the size of one pixel in world coordinates.
     */
    private void updatePixelScale()
    {
        PAN_CtlPoint dC = new PAN_CtlPoint(0.0, 0.0);
        PAN_CtlPoint dW = new PAN_CtlPoint(1.0, 1.0);
        // The scale is the inverse of the world distance covered by one pixel along both axes. For
        // example, if one pixel spans 0.5 world units, the scale is 2.
        pixelScale = 1.0 / (model.clientToWorld(dC, dC).offset(model.clientToWorld(dW, dW)).norm());
    }

    /**
     * Converts a point in world coordinates into client coordinates.
     * @param dW Point in world coordinates
     * @param dOut Point where client coordinates are written out
     * @return Point in client coordinates
     */
    public PAN_CtlPoint interpolate(PAN_CtlPoint dW, PAN_CtlPoint dOut)
    {
        return model.worldToClient(dW, dOut);
    }

    /**
     * Converts a point in client coordinates into world coordinates.
     * @param dC Client coordinates
     * @param dOut Writable point
     * @return Point in world coordinates
     */
    public PAN_CtlPoint extrapolate(PAN_CtlPoint dC, PAN_CtlPoint dOut)
    {
        return model.clientToWorld(dC, dOut);
    }

    /**
     * Resets the OpenGL state of all drawables within the drawable's context
     * if the client is a GLJPanel.
     */
    protected boolean validateContext()
    {
        // A reset is needed only for an initialized renderer on a GLJPanel; every other case
        // reports success.
        if (!initialized || (!(drawable instanceof GLJPanel)))
            return true;
        GLContext glContext = getGLContext2(drawable);
        if (glContext == null)
            return false;
        // Avoid recursive call of makeCurrent().
        if (glContext == GLContext.getCurrent())
            return updateDrawables(glContext.getGL());

        // Check if we are able to make GLContext current and therefore check
        // its validity.
        if (makeContextCurrent(glContext) == 0)
            return true;
        try
        {
            return updateDrawables(glContext.getGL());
        }
        finally
        {
            // The context is released only after this method made it current itself.
            glContext.release();
        }
    }

    private boolean updateDrawables(GL gl)
    {
        Iterator generator = entityDrawables.values().iterator();
        while (generator.hasNext())
        {
            EntityGlRenderer drawable = (EntityGlRenderer) generator.next();
            if (drawable != null)
            {
                drawable.resetAll(gl);
            }
        }
        return true;
    }

    /**
     * Invalidates this renderer. If initialized it will release the OpenGL
     * resources and detach from the client area.
     */
    public void invalidate()
    {
        if (!initialized || drawable == null)
        {
            return;
        }
        // Run the destroy on the OpenGL thread when required.
        Runnable destroy = new DestroyAction(this);
        if (shouldInvokeOnGLThread())
        {
            try
            {
                Threading.invokeOnOpenGLThread(destroy);
            }
            catch (GLException exception)
            {
                Messages.error("Error in destroy!", exception);
            }
        }
        else
        {
            destroy.run();
        }
        // The drawable is cleared even when the destroy action could not be posted, so the
        // renderer is no longer attached afterwards.
        drawable = null;
    }

    // Reset all OpenGL objects associated with this context.
    synchronized void rebuildDrawables(GLContext context)
    {
        if (null == context)
            return;
        GL gl = context.getGL();
        releaseResources(gl, true);
        updateDrawables(gl);
        drawableEntities.clear();
        entityDrawables.clear();
        displayListState.releaseLists(gl);
    }

    // Return flag change of state.
    private boolean applyModelChanges(VueModel model, Object argument)
    {
        boolean flag = false;

        if (checkViewChanged(model))
        {
            flag = true;
        }
        if (null == argument || VueModelAttributes.ATTRIB_LIGHT == argument)
        {
            if (lightingHelper.updateLights(model.getLighting()))
                flag = true;
        }
        if (null == argument || VueModelAttributes.ATTRIB_SECTION_PLANE == argument)
        {
            SectioningOptions options = (SectioningOptions) model.getEntityAttributes().
                    getUserAttribute(VueModelAttributes.ATTRIB_SECTION_PLANE);
            sectionManager.setOptions(options);
            flag = true;
        }
        if (null == argument || VueEntityAttributes.ATTRIB_SECTION == argument)
        {
            SectioningOptions options = (SectioningOptions) model.getEntityAttributes().
                    getUserAttribute(VueEntityAttributes.ATTRIB_SECTION);

            flag = true;
        }
        return applySettings(model, argument) || flag;
    }

    // Update the world space view direction from the unprojected points at
    // depth 0 and depth 1 of the window origin.
    void updateViewNormal(GLContext context)
    {
        if (null == context)
            return;
        PAN_CtlPoint z1 = new PAN_CtlPoint(0.0, 0.0, 0.0);
        PAN_CtlPoint z2 = new PAN_CtlPoint(0.0, 0.0, 1.0);
        PAN_CtlPoint A = unproject(context, z1, z1);
        PAN_CtlPoint B = unproject(context, z2, z2);
        if (A != null && B != null)
        {
            // The two unprojected points lie on the line of sight through the window origin, at
            // the near and far depths; their normalized difference is the view direction.
            setAttribute(clipPlaneKey, A.offset(B).normalize());
        }
    }

    private boolean applySettings(VueModel model, Object argument)
    {
        boolean flag = false;
        VueSettings settings = model.getSettings();
        if (null == settings)
            return false;
        Boolean previous;
        if (null == argument || VueModelAttributes.ATTRIB_SHOW_AXES == argument)
        {
            boolean value = settings.getOptionShowAxes();
            previous = (Boolean) setAttribute(showAxesKey, new Boolean(value));
            // A missing previous value counts as a change, so the first full settings pass always
            // reports true.
            if (null == previous ||
                    !(value == previous.booleanValue()))
            {
                flag = true;
            }
        }
        if (null == argument || VueModelAttributes.ATTRIB_BACK_FACE_CULL == argument)
        {
            boolean value = settings.getOptionBackFaceCulling();
            previous = (Boolean) setAttribute(backFaceCullKey, new Boolean(value));
            if (null == previous ||
                    !(value == previous.booleanValue()))
            {
                flag = true;
            }
        }
        if (null == argument || VueModelAttributes.ATTRIB_LINE_STYLE == argument)
        {
            boolean value = settings.getOptionLineStyle();
            previous = (Boolean) setAttribute(lineStyleKey, new Boolean(value));
            if (null == previous ||
                    !(value == previous.booleanValue()))
            {
                flag = true;
            }
        }
        if (null == argument || VueModelAttributes.ATTRIB_SMOOTH_SHADING == argument)
        {
            boolean value = settings.getOptionSmoothShading();
            lightingHelper.setSmoothShading(value);
            // setSmoothShading is called twice. Its boolean result is only used from the second
            // call, which may already see the value as unchanged after the first call.
            if (lightingHelper.setSmoothShading(value))
            {
                flag = true;
            }
        }
        if (null == argument || VueModelAttributes.ATTRIB_DYNAMIC_DISPLAY_MODE == argument)
        {
            int value = settings.getOptionDynamicDisplayMode();
            Integer oldValue = (Integer) setAttribute(dynamicDisplayModeKey, new Integer(value));
            if (null == oldValue ||
                    !(value == oldValue.intValue()))
            {
                flag = true;
            }
        }
        if (null == argument || VueModelAttributes.ATTRIB_BACKGROUND_COLOR == argument)
        {
            Color color = settings.getOptionBackgroundColor();
            Color oldColor = (Color) setAttribute(backgroundColorKey, color);
            if (null == oldColor ||
                    !(color.equals(oldColor)))
            {
                flag = true;
            }
            backgroundRenderer.loadBkImages(model);
        }
        if (null == argument || VueModelAttributes.ATTRIB_FOREGROUND_COLOR == argument)
        {
            Color value = settings.getOptionDefaultForegroundColor();
            Color oldValue = (Color) setAttribute(foregroundColorKey, value);
            if (null == oldValue ||
                    !(value.equals(oldValue)))
            {
                flag = true;
            }
        }
        if (null == argument || VueModelAttributes.ATTRIB_SECTION_EDGE_COLOR == argument)
        {
            flag = true;
            setAttribute(sectionEdgeColorKey, settings.getOptionSectionEdgeColor());
        }
        if (null == argument || VueModelAttributes.ATTRIB_SECTION_FILL_HATCH_COLOR == argument)
        {
            flag = true;
            setAttribute(sectionFillHatchColorKey, settings.getOptionSectionFillHatchColor());
        }
        if (null == argument || VueModelAttributes.ATTRIB_SECTION_FILL_COLOR == argument)
        {
            flag = true;
            setAttribute(sectionFillColorKey, settings.getOptionSectionFillColor());
        }
        if (null == argument || VueModelAttributes.ATTRIB_MOUSE_ACTION_ACTIVATED == argument)
        {
            boolean value = settings.getOptionMouseActionActivated();
            previous = (Boolean) setAttribute(mouseActionKey, new Boolean(value));
            if (null == previous ||
                    !(value == previous.booleanValue()))
            {
                flag = true;
            }
        }
        if (null == argument || VueModelAttributes.PMI_TEXT_RENDER_STYLE == argument)
        {
            setAttribute(pmiTextRenderStyleKey, new Integer(settings.getPmiTextRenderingStyle()));
            flag = true;
        }
        return flag;
    }

    /**
     * Updates display list of specific entity.
     * @param strategy View node of the entity
     * @param argument This can be used to show that entity visibility changed or rendering mode changed
     * @param force True to force update
     * @param tessellate True to tessellate if necessary
     * @return Returns <code>true</code> if updated
     */
    private boolean updateDisplayList(ViewNode strategy, Object argument, boolean force, boolean tessellate)
    {
        if (!initialized || null == strategy)
            return false;
        VueEntity entity = strategy.getEntity();
        EntityGlRenderer drawable = getDrawable(entity);
        if (drawable == null)
        {
            drawable = createDrawable(entity);
            if (drawable == null)
                return false;
        }
        // Run the update on the OpenGL thread when required.
        Runnable update = new UpdateAction(this, strategy, argument, force, tessellate);
        boolean handled = true;
        if (shouldInvokeOnGLThread())
        {
            try
            {
                Threading.invokeOnOpenGLThread(update);
            }
            catch (GLException exception)
            {
                Messages.error("Error while updating DisplayList!", exception);
                handled = false;
            }
        }
        else
        {
            update.run();
        }
        return handled;
    }

    // Updates the geometry of the drawable within the given context.
    boolean renderDrawable(EntityGlRenderer drawable,
                                   GLContext context, ViewNode node,
                                   Object argument, boolean update)
    {
        boolean ret = false;
        GL gl = context.getGL();
        if (update && (node.getEntity() instanceof VueModel))
        {
            // A forced update on the model releases every display list and texture first.
            releaseResources(gl, true);
            ret = true;
        }

        int level = node.getLastAppliedLevel();
        int target = getStrategies().getOptions().getTriStripMinPolygons();
        // Live rendering is used only when detail is enabled and the node's last applied level is
        // above the target count.
        boolean live = (detailEnabled && level > target);
        getStrategies().refreshNode(node);
        ret = drawable.updateEntityGeometry(gl, node, this, argument,
                displayLists, update, live) || ret;
        return ret;
    }

    private int computeEntityCost(VueModel model)
    {
        HashMap applied = new HashMap();
        int total = 0;
        VueEntity[] visibleParts = model.getDescendants(
                new EntityTypeFilter(4));
        for (int i = 0; visibleParts != null && i < visibleParts.length; i++)
        {
            EntityGlRenderer ed1 = getDrawable(visibleParts[i]);
            if (ed1 != null)
            {
                int polys = ed1.getRenderGroup();
                Integer geoKey = new Integer(polys);
                // Entities that share a geometry are counted once, at the largest render group
                // among them. For example, groups of 3 and 7 on the same geometry contribute 7,
                // not 10.
                Integer counted = (Integer) applied.get(visibleParts[i].getGeometry());
                // Count each geometry once, with its largest cost.
                if (counted == null || geoKey.intValue() > counted.intValue())
                {
                    total = counted != null ? total - counted.intValue() : total;
                    applied.put(visibleParts[i].getGeometry(), geoKey);
                    total += polys;
                }
            }
        }
        return total;
    }

    // Recursively updates the display lists of the entity and its children;
    // stops at the first update that fails.
    private boolean updateEntity(VueEntity entity, boolean ancestor)
    {
        if (entity == null)
            return false;
        ViewNode strategy = getEntityStrategy(entity);
        boolean flag = updateDisplayList(strategy, null, ancestor, false);
        VueEntity[] children = entity.getChildren();
        // Recursion stops as soon as one child update fails, so later siblings are not updated.
        for (int i = 0; flag && i < entity.getChildCount(); i++)
        {
            flag = updateEntity(children[i], ancestor);
        }
        if (ancestor && (entity instanceof VueModel))
        {
            int costEstimate = computeEntityCost((VueModel) entity);
            // The cost of the model sets the minimum number of display lists that the pool keeps.
            displayLists.setMinKeep(costEstimate);
        }
        return flag;
    }

    // Recursively updates the display lists of entities of type 5 or 6 in the
    // tree; stops at the first update that fails.
    private boolean updateEntityTreeState(VueEntity entity, boolean modifiers)
    {
        boolean flag = false;
        if (entity != null)
        {
            flag = true;
            if (entity.getType() == 6 ||
                    entity.getType() == 5)
            {
                ViewNode strategy = getEntityStrategy(entity);
                flag = updateDisplayList(strategy, null, modifiers, false);
            }
            VueEntity[] children = entity.getChildren();
            for (int i = 0; flag && i < entity.getChildCount(); i++)
            {
                flag = updateEntityTreeState(children[i], modifiers);
            }
            if (modifiers && (entity instanceof VueModel))
            {
                int costEstimate = computeEntityCost((VueModel) entity);
                displayLists.setMinKeep(costEstimate);
            }
        }
        return flag;
    }

    // Remove EntityDrawable for a specific element in the model tree.
    EntityGlRenderer removeDrawable(VueEntity entity)
    {
        if (entity == null)
            return null;
        EntityGlRenderer drawable = (EntityGlRenderer)
                entityDrawables.remove(entity);
        drawableEntities.remove(entity);
        return drawable;
    }

    // Remove the drawables of the entity and its children recursively.
    private boolean pruneDrawable(VueEntity entity)
    {
        if (entity == null)
            return false;
        boolean removed = false;
        VueEntity[] children = entity.getChildren();
        for (int i = 0; i < entity.getChildCount(); i++)
        {
            removed = pruneDrawable(children[i]) ? true : removed;
        }
        return removeDrawable(entity) != null || removed;
    }

    // Checks if the view of the scene changed and stores the current client
    // rectangle, transformations, projection type and view extents.
    private boolean checkViewChanged(VueModel model)
    {
        boolean changed = false;

        // Locking on the camera keeps the client rectangle, transforms, projection flag and view
        // extents that are read here consistent with one another.
        synchronized (model.getCamera())
        {
            Rectangle rect;
            Boolean oldflag;
            Integer oldmode;
            PAN_CtlRange range;

            rect = (Rectangle) getAttribute(viewportKey);
            Rectangle clientRect = model.getClientRect(null);
            // The first call, when no viewport is stored yet, does not count as a change on its
            // own; the checks on the transforms and clip volume report that case instead.
            if (rect != null && !rect.equals(clientRect))
            {
                changed = true;
            }
            setAttribute(viewportKey, clientRect);
            try
            {
                HMatrix M = model.getCamera().getModelTransform(null);
                HMatrix tmp = (HMatrix) getAttribute(modelTransformKey);
                HMatrix view = model.getCamera().getViewTransform(null);
                HMatrix view0 = (HMatrix) getAttribute(viewTransformKey);
                if (tmp != null && view0 != null)
                {
                    if (!tmp.equals(M) || !view0.equals(view))
                    {
                        changed = true;
                    }
                }
                else
                {
                    changed = true;
                }
                setAttribute(modelTransformKey, M);
                setAttribute(viewTransformKey, view);

                oldflag = (Boolean) getAttribute(scaleKey);
                HMatrix transform = getCombinedTransform();
                Boolean scaleFlag = new Boolean(transform.isScale());
                if (oldflag == null || !oldflag.equals(scaleFlag))
                {
                    changed = true;
                }
                setAttribute(scaleKey, scaleFlag);

                oldmode = (Integer) getAttribute(frontFaceKey);
                // A reflecting combined transform reverses triangle winding, so the front face is
                // switched to clockwise to keep culling and lighting correct.
                Integer nflag = new Integer(transform.isReflection() ? GL.GL_CW : GL.GL_CCW);
                if (oldmode == null || !oldmode.equals(nflag))
                {
                    changed = true;
                }
                setAttribute(frontFaceKey, nflag);
            }
            catch (IllegalArgumentException e)
            {
                Messages.error("IllegalArgument in setTransformation()");
            }

            oldflag = (Boolean) getAttribute(perspectiveKey);
            Boolean series = new Boolean(model.getCamera().isPerspectiveView());
            if (oldflag == null || !oldflag.equals(series))
            {
                changed = true;
            }
            setAttribute(perspectiveKey, series);

            range = (PAN_CtlRange) getAttribute(clipVolumeKey);
            PAN_CtlRange vol2 = model.getViewExtents(null);
            if (range == null || !range.equals(vol2))
            {
                changed = true;
            }
            setAttribute(clipVolumeKey, vol2);

        }

        // Reset the cached view direction if the view changed.
        if (changed)
            setAttribute(clipPlaneKey, null);
        return changed;
    }

    // Converts a window point (y measured from the top of the client area) into
    // world coordinates. The result is written into far, or into a new point if
    // far is null; null is returned if the conversion fails.
    private PAN_CtlPoint unproject(GLContext ctx,
                               PAN_CtlPoint near, PAN_CtlPoint far)
    {
        if (ctx != null)
        {
            double modelMatrix[] = new double[16];
            double projMatrix[] = new double[16];
            int viewport[] = new int[4];
            GL gl = ctx.getGL();
            gl.glMatrixMode(GL.GL_MODELVIEW);
            // The model-view matrix is pushed because captureMatrices reloads it through
            // setupProjection. The projection matrix is reloaded there but not restored here.
            gl.glPushMatrix();
            try
            {
                if (captureMatrices(gl, modelMatrix, projMatrix, viewport))
                {
                    double out[] = new double[3];
                    Rectangle rect = (Rectangle) getAttribute(viewportKey);
                    // The stored viewport height flips the y coordinate, because callers measure y
                    // from the top of the client area while OpenGL window coordinates measure it
                    // from the bottom; a null viewport attribute throws here.
                    double winY = (double) rect.height - near.y;
                    if (glu.gluUnProject(near.x, winY, near.z,
                            modelMatrix, 0, projMatrix, 0, viewport, 0, out, 0))
                    {
                        if (far == null)
                            far = new PAN_CtlPoint(out[0], out[1], out[2]);
                        else
                            far.setPoint(out[0], out[1], out[2]);
                    }
                    else
                    {
                        far = null;
                    }
                }
                else
                {
                    far = null;
                }
            }
            finally
            {
                gl.glPopMatrix();
            }
        }
        return far;
    }

    // Render the 3D scene into the given context.
    private void renderScene(GLContext context, RenderOptions options)
    {
        updatePixelScale();
        RenderContext item = new RenderContext(context, this, displayLists, options);
        item.setHighlighted(isVisible() && getMode() == 5);
        GL gl = context.getGL();
        try
        {
            if (!setupGL(gl))
                return;
            if (options == null || options.getViewState() == 0)
            {
                renderNormal(model, item);
            }
            else
            {
                renderWithViewState(model, item);
            }
        }
        finally
        {
            cleanupGL(gl);
            if (item != null)
                item.releaseTesselator();
        }
    }

    // Render the 3D scene using strategy map.
    private void renderNormal(VueModel model, RenderContext item)
    {
        // When the cached frame can be drawn, the traversal of the view tree is skipped entirely.
        if (displayListState.drawCached(item))
            return;
        ViewTree renderTree = getStrategies().getRenderState();
        renderSorted(item, renderTree.iterator(ViewTree.exposedFilter,
                renderTree.getRootNode(), item.isHighlighted()));
    }

    // Render the 3D scene using the view state of the render options.
    private void renderWithViewState(VueModel model, RenderContext item)
    {
        ViewTree tree = getStrategies().getRenderState();
        ViewNode root = tree.getRootNode();
        NodeCondition strategy = ViewTree.exposedFilter;
        int viewState = item.getRenderOptions().getViewState();
        CompareStateFilter stateFilter = new CompareStateFilter(this, viewState, 0);
        item.setStrategy(stateFilter);
        if (viewState == 3)
        {
            // In view state 3 the stencil mask is built with filter mask 6, and the scene pass
            // that follows uses mask 25.
            stateFilter.setMask(6);
            renderSilhouetteMask(item);
            stateFilter.setMask(25);
        }
        renderSorted(item, tree.iterator(strategy, root, item.isHighlighted()));
    }

    /**
     * Renders the 3D scene using strategy map.
     * @param item Context of the current frame
     * @param ordered Ordered 3D scene
     */
    private void renderSorted(RenderContext item, PruningIterator ordered)
    {
        int options = getStrategies().getOptions().getPreferredFrameRate();
        long time = System.currentTimeMillis();
        long cost = 1;
        int polys = 0;
        ArrayList transparent = new ArrayList();
        ArrayList lastPass = new ArrayList();
        ArrayList deferred = new ArrayList();
        if (item.getRenderOptions() != null)
            item.getRenderOptions().getViewState();
        NodeCondition filter = item.getStrategy();
        item.setSelected(false);
        updateBoundingBox();
        PAN_CtlRange range = new PAN_CtlRange();
        GL gl = item.getGL();
        while (ordered.hasNext())
        {
            ViewNode node = ordered.next();
            if (filter != null && !filter.accept(node))
                continue;
            if (item.isHighlighted() && isSectionable(node))
                continue;

            VueEntity entity = node.getEntity();

            // The accumulated transform is updated for every accepted node before its drawable is
            // looked up, so getMatrix always reflects the entity being drawn.
            accumulatedTransform = entity.getEntityTransform()
                    .getCompleteTransform(accumulatedTransform);

            EntityGlRenderer drawable = getDrawable(entity);
            if (drawable == null)
                continue;
            if (!node.isLoaded() || node.getShape() == null)
            {
                // Entity not ready: draw its placeholder if a color is set.
                Color color = (Color)
                        drawable.getAttribute(EntityGlRenderer.BBOX_COLOR_KEY);
                if (color != null)
                {
                    drawable.drawSectionRange(item, GL.GL_LINE, color);
                }
                continue;
            }
            drawable.setDisplayFlag(node.getCurrentLevel());

            // Entities below the distance limit are drawn as a point or an outline
            // and their children are skipped.
            int lengthRatio = node.getPolygons();
            // Only nodes with zero polygons, or with more than DEFAULT_COST polygons, are tested
            // against the distance limit. Nodes below the limit are drawn as a point when their
            // distance is under 4, or as an outline otherwise, and the subtree is pruned either
            // way.
            if (lengthRatio == 0 ||
                    lengthRatio > DEFAULT_COST)
            {
                double distanceLimit = isSectionable(node) ?
                        (double) getStrategies().getOptions().getPmiLowPriority() :
                        getStrategies().getOptions().getLowPriority();
                if (node.getDistance() < distanceLimit)
                {
                    Color color = findColor(entity, true);
                    if (node.getDistance() < 4.0)
                    {
                        drawable.drawCenterPoint(item, color);
                        polys = polys + 1;
                    }
                    else
                    {
                        drawable.drawSectionRange(item, GL.GL_LINE, color);
                        polys = polys + DEFAULT_COST;
                    }
                    ordered.prune();
                    continue;
                }
            }

            // Stop when highlighting and the time budget is used up.
            if (item.isHighlighted() && ((System.currentTimeMillis() - time)
                    * options > SPEED_BUDGET_MILLIS))
            {
                break;
            }
            polys = polys +
                    (node.getShape() != null ? node.getLastAppliedLevel() : DEFAULT_COST);

            long render = System.currentTimeMillis();

            if (drawable.getRenderMode() == 8)
            {
                lastPass.add(drawable);
            }
            else
            {
                // Some drawables cannot be rendered (for example, when geometries are not available).
                if (drawable.render(item))
                {
                    if (!drawable.isBypassed() && !drawable.isPmiAboveModel())
                    {
                        node.getRange(range);
                        // Each drawable is queued twice, once at the near depth and once at the
                        // far depth of its range. After sorting, renderTransparent switches face
                        // culling between back and front depending on which of the two entries it
                        // is drawing.
                        transparent.add(new DrawItem(this, drawable, false, range.getMinZ()));
                        transparent.add(new DrawItem(this, drawable, true, range.getMaxZ()));
                    }
                    else
                        deferred.add(entity);
                }
            }
            cost = cost + (System.currentTimeMillis() - render);
        }
        gl.glDisable(GL.GL_TEXTURE_2D);
        // The frame counter is reset before the transparent, deferred and last-pass rendering.
        setFrameCount(0);
        cost = cost + renderTransparent(item, transparent);
        cost = cost + renderPlainEntities(item, deferred);
        cost = cost + renderDepthPrepass(item, lastPass);
        sectionManager.drawSectionPlane(gl);
        afterRender();
        cost = cost + renderAnnotations(item);

        boolean axes = ((Boolean) getAttribute(showAxesKey)).booleanValue();
        if (axes)
        {
            Rectangle rect = (Rectangle) getAttribute(viewportKey);
            overlayRenderer.render(gl, model, getCombinedTransform(), rect);
        }

        // This estimates polygons per second from the polygon count and the time spent drawing,
        // with the time floored at 25 ms; for example, 5000 polys in 100 ms gives 50000. The
        // target count is changed only when the estimate is higher than the current target, or
        // when it differs from the target by more than a third of the larger of the two.
        int cnt = (int) ((double) polys *
                (1000.0 / (double) Math.max(cost, 25L)));
        int angle = getStrategies().getOptions().getLastLevel();
        int avg = Math.abs(cnt - angle);
        if (cnt > angle || avg > Math.max(cnt, angle) / 3)
        {
            getStrategies().getOptions().setLastLevel(cnt);
        }
    }

    private long renderPlainEntities(RenderContext ctx, List deferred)
    {
        long cost = 0;
        if (deferred.size() > 0)
        {
            // Render the deferred entities without depth test.
            GL gl = ctx.getGL();
            gl.glPushAttrib(GL.GL_VIEWPORT_BIT | GL.GL_STENCIL_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT
                    | GL.GL_LIGHTING_BIT | GL.GL_POLYGON_STIPPLE_BIT | GL.GL_LINE_BIT | GL.GL_POINT_BIT);
            // The deferred entities are drawn with the depth test off, so they appear on top of
            // the model. The pushed attributes restore the depth test afterwards.
            gl.glDisable(GL.GL_DEPTH_TEST);
            try
            {
                ctx.setSelected(true);
                Iterator entities = deferred.iterator();
                while (entities.hasNext())
                {
                    long render = System.currentTimeMillis();
                    VueEntity entity = (VueEntity) entities.next();
                    accumulatedTransform = entity.getEntityTransform()
                            .getCompleteTransform(accumulatedTransform);
                    EntityGlRenderer drawable = getDrawable(entity);
                    if (drawable != null)
                        drawable.render(ctx);
                    cost = cost + (System.currentTimeMillis() - render);
                }
            }
            finally
            {
                gl.glPopAttrib();
            }
        }
        return cost;
    }

    // Render alpha blended items only in context of scene renderer.
    private long renderTransparent(RenderContext ctx, List items)
    {
        long cost = 0;
        if (items.size() > 0)
        {
            Util.sort(items, "QuickSort");
            boolean cull = true;
            GL gl = ctx.getGL();
            boolean wasCullEnabled = gl.glIsEnabled(GL.GL_CULL_FACE);
            gl.glEnable(GL.GL_BLEND);
            gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
            try
            {
                ctx.setSelected(true);
                gl.glEnable(GL.GL_CULL_FACE);
                gl.glCullFace(GL.GL_BACK);
                Iterator entities = items.iterator();
                while (entities.hasNext())
                {
                    long render = System.currentTimeMillis();
                    DrawItem item = (DrawItem) entities.next();
                    // Face culling is switched only when the transparency side changes from one
                    // sorted item to the next, which avoids a glCullFace call for every item.
                    if (DrawItem.isTransparent(item) != cull)
                    {
                        cull = DrawItem.isTransparent(item);
                        gl.glCullFace(cull ? GL.GL_BACK : GL.GL_FRONT);
                    }
                    DrawItem.getNode(item).render(ctx);
                    cost = cost + (System.currentTimeMillis() - render);
                }
            }
            finally
            {
                gl.glCullFace(GL.GL_BACK);
                if (!wasCullEnabled)
                    gl.glDisable(GL.GL_CULL_FACE);
                gl.glDisable(GL.GL_BLEND);
                // The depth mask is restored in the finally block so that the later passes always
                // write depth again, even if a drawable's render throws.
                gl.glDepthMask(true);
            }
        }
        return cost;
    }

    // Render the items first into the depth buffer only, then into the color buffer.
    private long renderDepthPrepass(RenderContext ctx, List items)
    {
        long cost = 0;
        if (items.size() > 0)
        {
            GL gl = ctx.getGL();
            // First pass: depth only, with color writes off. The polygon offset pushes these
            // depths back slightly so that the second, color pass at GL_LEQUAL still passes on the
            // same surfaces.
            gl.glColorMask(false, false, false, false);
            gl.glEnable(GL.GL_DEPTH_TEST);
            gl.glDepthFunc(GL.GL_LEQUAL);

            gl.glPushAttrib(GL.GL_POLYGON_BIT | GL.GL_LIGHTING_BIT);
            // Render polygons as filled.
            gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL);
            // Enable offset for polygons.
            gl.glEnable(GL.GL_POLYGON_OFFSET_FILL);
            gl.glPolygonOffset(1.0f, 1.0f);

            gl.glDisable(GL.GL_LIGHTING);
            gl.glShadeModel(GL.GL_FLAT);
            // Fill depth buffer. Color buffer shouldn't change
            ctx.setSelected(true);
            Iterator deferred = items.iterator();
            while (deferred.hasNext())
            {
                long render = System.currentTimeMillis();
                EntityGlRenderer item = (EntityGlRenderer) deferred.next();
                item.render(ctx);
                cost = cost + (System.currentTimeMillis() - render);
            }
            // Now render into color buffer.
            gl.glPopAttrib();
            gl.glColorMask(true, true, true, true);
            ctx.setSelected(false);
            deferred = items.iterator();
            while (deferred.hasNext())
            {
                long render = System.currentTimeMillis();
                EntityGlRenderer item = (EntityGlRenderer) deferred.next();
                item.render(ctx);
                cost = cost + (System.currentTimeMillis() - render);
            }
        }
        return cost;
    }

    // Hook called after the scene entities and the section plane are rendered.
    protected void afterRender()
    {
    }

    /**
     * Clears display list given by index.
     * @param gl Java binding of the OpenGL API.
     * @param index A display-list ID returned by glGenLists
     */
    private void deleteList(GL gl, int index)
    {
        if (index != 0 && gl.glIsList(index))
        {
            gl.glDeleteLists(index, 1);
        }
    }

    /**
     * Remove display lists using the given in index request.
     * @param gl Java binding of the OpenGL API.
     * @param items An array of display-list IDs returned by glGenLists
     */
    private void deleteLists(GL gl, int[] items)
    {
        for (int i = 0; items != null && i < items.length; i++)
        {
            deleteList(gl, items[i]);
        }
    }

    // Delete display lists and textures of the current OpenGL context. The
    // OpenGL context must be bound for this to work.
    private void releaseResources(GL gl, boolean unload)
    {
        deleteLists(gl, displayLists.cleanup(unload));
        deleteLists(gl, displayLists.getOutlineCache().drainSlots());
        deleteAllTextures(gl);
    }

    // Returns value of specified attribute from render context.
    Object getAttribute(Object key)
    {
        return (key == null) ? null : attributeCache.get(key);
    }

    private Object setAttribute(Object key, Object value)
    {
        // Setting a null value removes the key. Either way, the previous value is returned, which
        // callers compare with the new value to decide whether anything changed.
        return (key == null) ? null : (value == null) ?
                attributeCache.remove(key) :
                attributeCache.put(key, value);
    }

    EntityGlRenderer createDrawable(VueEntity entity)
    {
        if (entity == null || Vue3DUtil.isConfiguration(entity))
            return null;
        EntityGlRenderer drawable = null;
        int type = entity.getType();
        if (type != 6 &&
                type != 5)
        {
            drawable = new EntityGlRenderer(entity, displayLists);
        }
        else
        {
            drawable = new PmiEntityDisplay(entity, displayLists, usePrecompiledMode);
        }
        drawableEntities.add(entity);
        entityDrawables.put(entity, drawable);
        return drawable;
    }

    private boolean createDrawables(VueEntity entity)
    {
        if (null == entity)
            return false;
        boolean flag = (createDrawable(entity) != null);
        for (int i = 0; i < entity.getChildCount(); i++)
        {
            flag = createDrawables(entity.getChildren()[i]) && flag;
        }
        return flag;
    }

    EntityGlRenderer getDrawable(VueEntity entity)
    {
        return entity == null ? null : (EntityGlRenderer) entityDrawables.get(entity);
    }

    /**
     * Sets up rendering environment. This include general settings like enabling or disabling
     * back-face culling, the background, lighting and projection matrix of the OpenGL context.
     * @param gl Java binding of the OpenGL API.
     * @return Setup state
     */
    private boolean setupGL(GL gl)
    {
        gl.glEnable(GL.GL_DEPTH_TEST);
        gl.glDepthFunc(GL.GL_LEQUAL);
        gl.glClearDepth(1.0);

        if (isBackFaceCull())
        {
            gl.glCullFace(GL.GL_BACK);
            gl.glEnable(GL.GL_CULL_FACE);
        }
        else
        {
            gl.glDisable(GL.GL_CULL_FACE);
        }

        Color c = (Color) getAttribute(backgroundColorKey);
        Rectangle rect = (Rectangle) getAttribute(viewportKey);
        backgroundRenderer.render(gl, c, null, rect);

        if (!lightingHelper.applyToGl(gl) || !setupProjection(gl))
            return false;

        return true;
    }

    /**
     * Hook for restoring OpenGL state after rendering; does nothing.
     * @param gl Java binding of the OpenGL API.
     */
    private void cleanupGL(GL gl)
    {
    }

    /**
     * Sets up the projection and reads back the model-view matrix, projection matrix
     * and viewport.
     * @param gl Java binding of the OpenGL API.
     * @param modelMatrix Model view transformation.
     * @param projMatrix Projection matrix
     * @param viewport current view port
     * @return work status (success or fail)
     */
    private boolean captureMatrices(GL gl, double[] modelMatrix,
                                    double[] projMatrix, int[] viewport)
    {
        if (!setupProjection(gl))
            return false;
        gl.glGetDoublev(GL.GL_MODELVIEW_MATRIX, modelMatrix, 0);
        gl.glGetDoublev(GL.GL_PROJECTION_MATRIX, projMatrix, 0);
        gl.glGetIntegerv(GL.GL_VIEWPORT, viewport, 0);
        return true;
    }

    // Sets up viewport, projection and model-view matrices from the cached
    // attributes. Narrow perspective volumes are scaled up before use.
    private boolean setupProjection(GL gl)
    {
        // The viewport is the same as the client area.
        Rectangle rect = (Rectangle) getAttribute(viewportKey);
        try
        {
            gl.glViewport(rect.x, rect.y, rect.width, rect.height);
        }
        catch (NullPointerException exception)
        {
            Messages.debugMsg("Can't set view port: Invalid rectangle", exception);
            return false;
        }
        PAN_CtlRange vol = (PAN_CtlRange) getAttribute(clipVolumeKey);
        if (vol == null)
        {
            Messages.debugMsg("Can't set clip volume: Invalid range");
            return false;
        }
        else
            vol = new PAN_CtlRange(vol);
        HMatrix modelTransform = new HMatrix((HMatrix) getAttribute(modelTransformKey));
        HMatrix viewTransform = new HMatrix((HMatrix) getAttribute(viewTransformKey));
        gl.glMatrixMode(GL.GL_PROJECTION);

        // Set up the perspective or orthogonal projection matrix.
        gl.glLoadIdentity();
        Boolean perspective = (Boolean) getAttribute(perspectiveKey);
        boolean renormalize = false;

        try
        {
            if ((perspective != null) && (perspective.booleanValue() == true))
            {
                // For perspective views, a clip volume whose depth span is under 200 and whose
                // near plane lies closer than 1.0 is scaled by 1000 / half-span; for example, near
                // 0.5 and far 20.5 gives half-span 10 and a factor of 100. The near plane is then
                // clamped to at least 0.1, and the far plane is kept above it.
                double scale = (vol.max.z - vol.min.z) / 2;
                if (vol.min.z < 1.0)
                {
                    if (scale < 100)
                    {
                        // Scaling the volume and the transforms changes the lengths of normals, so
                        // GL_NORMALIZE is enabled further down whenever this flag is set.
                        renormalize = true;
                        vol = scaleClipVolume(1000 / scale, vol, modelTransform, viewTransform);
                    }
                    if (vol.min.z < 0.1)
                        vol.min.z = 0.1;
                }
                // glFrustum needs far greater than near, so an empty or inverted depth range is
                // widened to one unit.
                if (vol.max.z <= vol.min.z)
                    vol.max.z = vol.min.z + 1.0;
                gl.glFrustum(vol.min.x, vol.max.x, vol.min.y, vol.max.y, vol.min.z, vol.max.z);
            }
            else
            {
                gl.glOrtho(vol.min.x, vol.max.x, vol.min.y, vol.max.y, vol.min.z, vol.max.z);
            }
        }
        catch (NullPointerException exception)
        {
            Messages.debugMsg("Can't set clipping volume: Invalid clipping box", exception);
            return false;
        }
        // Set up the modelview matrix.
        gl.glMatrixMode(GL.GL_MODELVIEW);
        gl.glLoadIdentity();

        HMatrix M = viewTransform.mult(modelTransform);
        if (M != null)
        {
            gl.glMultMatrixd(M.getMatrix(null, false), 0);
            gl.glFrontFace(((Integer) getAttribute(frontFaceKey)).intValue());
            if (renormalize || ((Boolean) getAttribute(scaleKey)).booleanValue())
                gl.glEnable(GL.GL_NORMALIZE);
            else
                gl.glDisable(GL.GL_NORMALIZE);
        }
        return true;
    }

    /**
     * Scale clipping box in the projection matrix.
     * @param scale Scale factor.
     * @param vol Clipping volume to be scaled.
     * @param modelviewTransform Transformation matrix.
     * @param viewTransform Transformation matrix.
     * @return Scaled clipping volume
     */
    private PAN_CtlRange scaleClipVolume(double scale, PAN_CtlRange vol,
                                         HMatrix modelviewTransform, HMatrix viewTransform)
    {
        vol.min.x = vol.min.x * scale;
        vol.min.y = vol.min.y * scale;
        vol.max.x = vol.max.x * scale;
        vol.max.y = vol.max.y * scale;
        vol.min.z = vol.min.z * scale;
        vol.max.z = vol.max.z * scale;
        HMatrix matrix = new HMatrix();
        matrix.scale(scale, true);
        matrix.mult(modelviewTransform, modelviewTransform);

        PAN_CtlPoint trans = viewTransform.getTranslation();
        trans.x = trans.x * scale;
        trans.y = trans.y * scale;
        trans.z = trans.z * scale;
        viewTransform.translate(trans, true);
        return vol;
    }

	/**
	* Ignored by this renderer.
	*/
	public void setBounds(Rectangle newBounds)
	{
	}

    /**
     * Processes an event for one entity.
     * @param type Event type
     * @param entity Entity for which event occurred
     * @param argument Event argument, for example the changed attribute
     * @return Processed status
     */
    private final boolean processEntityEvent(int type, VueEntity entity, Object argument)
    {
        boolean changed = false;
        boolean updateGeometry = false;

        switch (type)
        {
            // Each case also resets the display list cache state: 0 for changes to single
            // entities, -1 for wider changes.
            case VueModelEvent.ONENTITYDELETED:
                changed = pruneDrawable(entity);
                displayListState.setState(0);
                break;
            case VueModelEvent.ONENTITYCHANGED:
                invalidateEntity(entity);
                if (updateDisplayList(getEntityStrategy(entity), argument, false, false))
                {
                    updateSilhouettes(entity);
                }
                changed = true;
                displayListState.setState(0);
                break;
            case VueModelEvent.ONENTITYTRANSFORM:
            // Transform and tree changes first invalidate the entity and then go through the same
            // display list rebuild as highlight changes.
            case VueModelEvent.ONTREECHANGED:
                invalidateEntity(entity);
                // Fall through.
            case VueModelEvent.ONENTITYHIGHLIGHT:
                // Recreate the display list of the entity.
                if (updateDisplayList(getEntityStrategy(entity), argument, false, false))
                {
                    updateSilhouettes(entity);
                }
                changed = true;
                displayListState.setState(0);
                break;
            case VueModelEvent.ONENTITYATTRIBUTE:
                if (entity == model)
                {
                    changed = applyModelChanges(model, argument);
                    if (argument == VueModelAttributes.ATTRIB_FOREGROUND_COLOR)
                    {
                        updateEntity(model, true);
                        changed = true;
                        displayListState.setState(-1);
                    }
                }
                if (argument == VueEntityAttributes.ATTRIB_GEOMETRY_ID)
                {
                    updateGeometry = true;
                    displayListState.setState(0);
                }
                if (argument == VueEntityAttributes.ATTRIB_VISIBILITY)
                {
                    changed = true;
                    invalidateEntity(entity);
                    displayListState.setState(-1);
                }
                if (argument == VueEntityAttributes.ATTRIB_COLOR ||
                        argument == VueEntityAttributes.ATTRIB_RENDERMODE ||
                        argument == VueEntityAttributes.ATTRIB_TRANSPARENCY ||
                        argument == VueEntityAttributes.ATTRIB_SECTION ||
                        argument == VueModelAttributes.ATTRIB_PMI_TREE_VISIBILITY ||
                        argument == VueModelAttributes.ATTRIB_PMI_VIEW_VISIBILITY ||
                        argument == VueEntityAttributes.ATTRIB_COMPARE_STATE)
                {
                    changed = true;
                    displayListState.setState(0);
                }
                if (updateDisplayList(getEntityStrategy(entity), argument, false, updateGeometry))
                    changed = true;

                if (argument == VueModelAttributes.ATTRIB_MOUSE_ACTION_ACTIVATED)
                {
                    if (!isVisible())
                    {
                        updateSilhouettes(entity);
                        if (displayListState.state == 0)
                            displayListState.setState(-1);
                    }
                }
                if (argument == VueModelAttributes.PMI_TEXT_RENDER_STYLE)
                {
                    updateEntityTreeState(model, true);
                    changed = true;
                }
                break;
            case VueModelEvent.ONMODELVIEWTRANSFORM:
                if (entity instanceof VueModel)
                {
                    invalidateEntity(entity);
                    changed = checkViewChanged((VueModel) entity);
                    if (changed)
                        updateSilhouettes(entity);
                }
                break;
            case VueModelEvent.ONMODELSTATECHANGED:
                if (updateDisplayList(getEntityStrategy(entity), argument, true, false))
                    updateSilhouettes(entity);
                changed = true;
                displayListState.setState(-1);
                break;
            case VueModelEvent.ONSETLAYERS:
                changed = true;
                displayListState.setState(-1);
                break;
            default:
                break;
        }
        return changed;
    }

    /**
     * Processes events for given array of entities. It also does so for recursive manner if
     * indicated by inherited flag.
     * @param type Type of event to be processed.
     * @param entities Entities to process.
     * @param argument Event argument
     * @param descendants True to process the children of the entities as well
     * @return Processed status
     */
    private final boolean processEntityEvents(int type, VueEntity[] entities,
                                              Object argument, boolean descendants)
    {
        boolean changed = false;
        for (int i = 0; entities != null && i < entities.length; i++)
        {
            if (null == entities[i])
                continue;
            changed = processEntityEvent(type, entities[i], argument) || changed;
            if (descendants)
            {
                VueEntity[] children = entities[i].getChildren();
                changed = processEntityEvents(type, children, argument, descendants) || changed;
            }
        }
        return changed;
    }

    /**
     * Called when a strategy was applied. Updates the cached display list if
     * initialized and requests a repaint.
     */
    public void onStrategyApplied()
    {
        if (getStrategies().getRenderState().isEnabled())
        {
            if (initialized)
                updateDisplayList();
            requestRepaint();
        }
    }

    /**
     * Marks all views dirty and repaints the client area.
     */
    public void requestRepaint()
    {
        setAllDirty(true);
        if (drawable != null) {
            drawable.repaint();
        }
    }

    /**
     * Called to process received events from a part or model.
     */
    public boolean acceptsModelEvent(VueModelEvent event)
    {
        System.currentTimeMillis();
        try
        {
            int type = event.getType();
            Object argument = event.getArgument();
            Object target = event.getTarget();
            // Model state changes, and foreground color changes on attribute events, are always applied
            // to all descendants.
            boolean descendant = event.isInheritable() ||
                    ((type == VueModelEvent.ONENTITYATTRIBUTE) &&
                            (argument == VueModelAttributes.ATTRIB_FOREGROUND_COLOR)) ||
                    (type == VueModelEvent.ONMODELSTATECHANGED);
            VueEntity[] items = null;
            if (target instanceof VueEntity[])
            {
                items = (VueEntity[]) target;
            }
            else if (target instanceof VueEntity)
            {
                items = new VueEntity[]{(VueEntity) target};
            }
            updateForEvent(event);
            if (processEntityEvents(type, items, argument, descendant))
            {
                setAllDirty(true);
            }
            // Events on the model itself regenerate bitmap lists, which needs a current context.
            if (target == model)
            {
                refreshBitmapLists();
            }
            getStrategies().runJob();
        }
        catch (Exception exception)
        {
            Messages.error(("Unable to process event ") + event, exception);
        }
        return true;
    }

    // Update internal or external state in context of received event.
    private void updateForEvent(VueModelEvent event)
    {
        switch (event.getType())
        {
            // A view change for a transform or tree event marks every view dirty, as a coordinate system event does.
            case VueModelEvent.ONENTITYTRANSFORM:
            case VueModelEvent.ONTREECHANGED:
                checkViewChanged(model);
                // Fall through.
            case VueModelEvent.ONCOORDINATESYSTEMCHANGED:
                setAllDirty(true);
                break;
            case VueModelEvent.ONENTITYATTRIBUTE:
                Object o = event.getArgument();
                if (o == VueEntityAttributes.ATTRIB_RENDERMODE)
                {
                    int costEstimate = computeEntityCost(model);
                    displayLists.setMinKeep(costEstimate);
                }
                else if (o == VueEntityAttributes.ATTRIB_VISIBILITY)
                {
                    // Visibility changes may change the view extents.
                    checkViewChanged(model);
                }
                break;
            default:
                break;
        }
    }

    private StrategyManager getStrategies()
    {
        return ((AbstractVueModel) model).getStrategyManager();
    }

    private ViewNode getEntityStrategy(VueEntity entity)
    {
        ViewTree stateMap = getStrategies().getRenderState();
        return (stateMap != null) ? stateMap.findNode(entity) : null;
    }

    // Invalidate render settings for particular part.
    private void invalidateEntity(VueEntity entity)
    {
        ViewNode strategy = getEntityStrategy(entity);
        if (null != strategy)
        {
            strategy.clearDirty();
        }
    }

    /**
     * Access to object detail filtering. If set to true then the filtering of
     * object detail is permitted.
     * @param flag True if detail enabled
     */
    public void setDetailEnabled(boolean flag)
    {
        detailEnabled = flag;
    }

    // Update any silhouette lists associated with the entity. For other entities
    // than type 4, this will search all underlying entities of type 4.
    private boolean updateSilhouettes(VueEntity entity)
    {
        // While mouse action is active, silhouettes are not updated.
        if (isVisible())
        {
            return false;
        }
        boolean flag = false;
        if (entity.getType() == 4)
        {
            flag = updateSilhouette(entity);
        }
        else
        {
            VueEntity[] parts = entity.getDescendants(
                    new EntityTypeFilter(4));
            for (int i = 0; (parts != null) &&
                    i < parts.length; i++)
            {
                int mode = Vue3DUtil.getRenderMode(parts[i]);
                if (mode == 16)
                {
                    flag = updateSilhouette(parts[i]) || flag;
                }
                else if (mode == 8)
                {
                    flag = updateSilhouette(parts[i]) || flag;
                }
            }
        }
        return flag;
    }

    // Update active silhouette nodes for only one entity.
    private boolean updateSilhouette(VueEntity entity)
    {
        if (!initialized)
            return false;
        EntityGlRenderer drawable = getDrawable(entity);
        if (drawable == null)
            return false;
        int renderMode = drawable.getRenderMode();
        if (renderMode != 16 &&
                renderMode != 8)
            return false;
        Runnable update = new UpdateSilhouetteAction(this, entity);
        if (shouldInvokeOnGLThread())
        {
            try
            {
                Threading.invokeOnOpenGLThread(update);
            }
            catch (GLException exception)
            {
                Messages.error("Error while updating silhouette!", exception);
            }
        }
        else
        {
            update.run();
        }
        return true;
    }

    // Creates the node filter registered with the strategy manager.
    private NodeCondition createStrategyCallback()
    {
        return new ClipFilter(this);
    }

    // Render the silhouette view: build a stencil mask from the depth buffers of two
    // passes, then draw the scene in different colors inside and outside the mask.
    private void renderSilhouetteMask(RenderContext item)
    {
        boolean highlight = item.isHighlighted();
        if (offscreenBuffers == null)
        {
            offscreenBuffers = new VertexBuffers(this);
        }
        GLDrawable target = item.getGLContext().getGLDrawable();
        offscreenBuffers.allocate(target.getWidth(), target.getHeight());
        int width = offscreenBuffers.width;
        int height = offscreenBuffers.height;
        FloatBuffer firstDepth = offscreenBuffers.vertices;
        FloatBuffer secondDepth = offscreenBuffers.normals;
        ByteBuffer mask = offscreenBuffers.flags;

        GL gl = item.getGL();
        gl.glPushAttrib(GL.GL_COLOR_BUFFER_BIT | GL.GL_ENABLE_BIT | GL.GL_STENCIL_BUFFER_BIT
                | GL.GL_DEPTH_BUFFER_BIT);
        gl.glClear(GL.GL_STENCIL_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
        gl.glEnable(GL.GL_STENCIL_TEST);
        gl.glEnable(GL.GL_DEPTH_TEST);
        gl.glDepthFunc(GL.GL_LEQUAL);
        // A pack alignment of 1 is set so that glReadPixels writes exactly width * height floats
        // with no row padding; the loop below relies on that count.
        gl.glPixelStorei(GL.GL_PACK_ALIGNMENT, 1);

        // 1. Generate mask
        gl.glColorMask(false, false, false, false);
        gl.glStencilMask(0x0);
        gl.glDepthMask(true);
        ViewTree tree = getStrategies().getRenderState();
        NodeCondition strategy = ViewTree.exposedFilter;
        ViewNode root = tree.getRootNode();
        CompareStateFilter compareFilter = (CompareStateFilter) item.getStrategy();
        compareFilter.setMode(1);
        item.setColor(null);
        item.setAlpha(null);
        renderStrategy(item, tree.iterator(strategy, root, highlight));
        gl.glReadPixels(0, 0, width, height, GL.GL_DEPTH_COMPONENT, GL.GL_FLOAT, firstDepth);

        compareFilter.setMode(2);
        item.setColor(null);
        item.setAlpha(null);
        gl.glClear(GL.GL_DEPTH_BUFFER_BIT);
        renderStrategy(item, tree.iterator(strategy, root, highlight));
        gl.glReadPixels(0, 0, width, height, GL.GL_DEPTH_COMPONENT, GL.GL_FLOAT, secondDepth);

        // Pixels where both passes have nearly the same depth belong to the mask.
        int count = width * height;
        float threshold = 1.E-3f;
        for (int i = 0; i < count; i++)
        {
            float z1 = firstDepth.get();
            float z2 = secondDepth.get();
            if (z1 < 1.0f && z2 < 1.0f && Math.abs(z1 - z2) < threshold)
            {
                mask.put((byte) 1);
            }
            else
            {
                mask.put((byte) 0);
            }
        }

        // 2. Draw the mask
        gl.glDisable(GL.GL_ALPHA_TEST);
        gl.glDisable(GL.GL_SCISSOR_TEST);
        gl.glDisable(GL.GL_BLEND);
        gl.glDisable(GL.GL_DITHER);
        gl.glDisable(GL.GL_COLOR_LOGIC_OP);

        gl.glColorMask(true, true, true, true);
        gl.glStencilMask(0x1);
        gl.glPixelStorei(GL.GL_UNPACK_ALIGNMENT, 1);
        // The mask buffer was filled by relative put calls, so it has to be rewound before it is
        // passed to glDrawPixels. Only stencil bit 0 is writable here because of
        // glStencilMask(0x1).
        gl.glDrawPixels(width, height, GL.GL_STENCIL_INDEX, GL.GL_UNSIGNED_BYTE, mask.rewind());

        // 3. Draw final image
        gl.glStencilMask(0x0);
        double alpha = getOutlineAlpha();
        gl.glClear(GL.GL_DEPTH_BUFFER_BIT);
        // When the outline alpha is positive, the first two colored passes do not write depth, so
        // the blended blue pass is not hidden by them. getOutlineAlpha currently always returns 0.
        if (alpha > 0)
            gl.glDepthMask(false);

        // Drawing shapes in red and green where the stencil bit is 0
        gl.glStencilFunc(GL.GL_EQUAL, 0, 0x1);
        gl.glStencilOp(GL.GL_KEEP, GL.GL_KEEP, GL.GL_KEEP);
        compareFilter.setMode(1);
        item.setColor(redColor);
        item.setAlpha(null);
        renderStrategy(item, tree.iterator(strategy, root, highlight));
        compareFilter.setMode(2);
        item.setColor(greenColor);
        item.setAlpha(null);
        renderStrategy(item, tree.iterator(strategy, root, highlight));

        if (alpha > 0)
            gl.glDepthMask(true);
        // Drawing shape in blue where the stencil bit is 1
        gl.glStencilFunc(GL.GL_EQUAL, 1, 1);
        gl.glStencilOp(GL.GL_KEEP, GL.GL_KEEP, GL.GL_KEEP);
        compareFilter.setMode(1);
        item.setColor(blueColor);
        item.setAlpha((alpha > 0) ? new Double(alpha) : null);
        renderStrategy(item, tree.iterator(strategy, root, highlight));

        // Mode 3 and the cleared color and alpha leave the filter ready for the normal pass that
        // renderWithViewState runs after this method returns.
        compareFilter.setMode(3);
        item.setColor(null);
        item.setAlpha(null);

        // Restore OpenGL state for normal rendering.
        gl.glPopAttrib();
    }

    private void renderStrategy(RenderContext item, PruningIterator prune)
    {
        NodeCondition filter = item.getStrategy();
        item.setSelected(false);
        while (prune.hasNext())
        {
            ViewNode node = prune.next();
            if (filter != null) if (!filter.accept(node))
                continue;
            EntityGlRenderer drawable = getDrawable(node.getEntity());
            if (drawable == null)
                continue;
            drawable.setDisplayFlag(node.getCurrentLevel());
            drawable.render(item);
        }
    }

    private CompareState getCompareState(ViewNode strategy)
    {
        return getEntityCompareState(strategy.getEntity());
    }

    private CompareState getEntityCompareState(VueEntity entity)
    {
        return (CompareState) entity.getEntityAttributes().
                getUserAttribute(VueEntityAttributes.ATTRIB_COMPARE_STATE);
    }

    // Alpha value of the silhouette outline.
    private double getOutlineAlpha()
    {
        return 0d;
    }

    // Returns true if the entity of the node has type 5 or 6.
    private boolean isSectionable(ViewNode node)
    {
        VueEntity entity = node.getEntity();
        int type = entity.getType();
        return (type == 5 ||
                type == 6);
    }

    // Find and return the appropriate fill color of the given entity. Returns null
    // if no fill color was found.
    private Color findColor(VueEntity entity, boolean find)
    {
        Color color = null;
        EntityGlRenderer drawable = getDrawable(entity);
        if (drawable != null)
            color = drawable.getFillColor();
        if (null == color && find && entity.getChildCount() > 0)
        {
            VueEntity[] array = entity.getChildren();
            for (int i = 0; i < array.length; i++)
            {
                color = findColor(array[i], true);
                if (color != null)
                    break;
            }
        }
        return color;
    }

    // Returns the root model of which the given entity belongs to.
    private VueModel getModel(VueEntity entity)
    {
        return (VueModel) ((entity instanceof VueModel) ? entity :
                entity.getAncestor(new EntityTypeFilter(1)));
    }

    // Update all bitmap display lists, making the drawable's context current
    // if no context is current.
    private void refreshBitmapLists()
    {
        if (!initialized)
            return;
        GLContext ctx = GLContext.getCurrent();
        if (ctx != null)
        {
            generateBitmapLists(ctx);
            return;
        }
        ctx = getGLContext2(drawable);
        if (ctx == null || makeContextCurrent(ctx) == 0)
            return;
        try
        {
            generateBitmapLists(ctx);
        }
        finally
        {
            ctx.release();
        }
    }

    // Create display lists for all bitmaps stored in the cache that have none yet.
    private void generateBitmapLists(GLContext ctx)
    {
        GL gl = ctx.getGL();
        gl.glPixelStorei(GL.GL_UNPACK_ALIGNMENT, 1);
        Iterator bitmaps = displayLists.getOutlineCache().entryIterator();
        while (bitmaps.hasNext())
        {
            TextureCacheEntry entry = (TextureCacheEntry) bitmaps.next();
            // Only entries that have no list yet and have data with a positive size get one; the
            // list id is stored in the entry before the list is compiled.
            if (entry.getSlot() == 0 && entry.getData() != null && entry.getHeight() > 0 &&
                    entry.getWidth() > 0)
            {
                int id = gl.glGenLists(1);
                if (gl.glIsList(id))
                {
                    try
                    {
                        entry.setSlot(id);
                        gl.glNewList(id, GL.GL_COMPILE);
                        gl.glBitmap(
                                entry.getWidth(), entry.getHeight(),
                                0, entry.getUsageCount(), entry.getPriority(), 0, entry.getData(), 0);
                    }
                    finally
                    {
                        gl.glEndList();
                    }
                }
            }
        }
    }

    // Renders the 2D items of the frame (frames, lines and bitmaps) in window
    // coordinates. Returns the time used.
    private long renderAnnotations(RenderContext item)
    {
        long time = System.currentTimeMillis();
        GL gl = item.getGL();
        gl.glPushAttrib(GL.GL_VIEWPORT_BIT | GL.GL_STENCIL_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT
                | GL.GL_LIGHTING_BIT | GL.GL_POLYGON_STIPPLE_BIT | GL.GL_LINE_BIT | GL.GL_POINT_BIT);
        gl.glDisable(GL.GL_LIGHTING);
        gl.glDisable(GL.GL_DEPTH_TEST);
        Rectangle rect = (Rectangle) getAttribute(viewportKey);
        gl.glViewport(rect.x, rect.y, rect.width, rect.height);
        gl.glMatrixMode(GL.GL_PROJECTION);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        // This sets a pixel-space projection, so the banners can be placed directly in client-area
        // coordinates.
        gl.glOrtho(rect.x, rect.width, rect.y, rect.height, -1, 1);
        gl.glMatrixMode(GL.GL_MODELVIEW);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        List items = item.getItems();
        try
        {
            Iterator selector = items.iterator();
            while (selector.hasNext())
            {
                RenderBatch banner = (RenderBatch) selector.next();
                Rectangle bounds = banner.getBounds();
                int x = bounds.x;
                int y = bounds.y;
                int width = bounds.width;
                int height = bounds.height;
                gl.glBegin(GL.GL_POLYGON);
                try
                {
                    setGlColor(gl, getAmbientColor(), 1);
                    gl.glVertex2d(x - 1, y - 1);
                    gl.glVertex2d(x - 1, y + height + 1);
                    gl.glVertex2d(x + width + 1, y + height + 1);
                    gl.glVertex2d(x + width + 1, y - 1);
                }
                finally
                {
                    gl.glEnd();
                }
                if (banner.getBackground() != null)
                    setGlColor(gl, banner.getBackground(), 1);

                if (banner.getVisible())
                {
                    gl.glBegin(GL.GL_LINES);
                    try
                    {
                        gl.glVertex2d(x, y - 1);
                        gl.glVertex2d(x + width, y - 1);
                    }
                    finally
                    {
                        gl.glEnd();
                    }
                }
                // Move the raster position to the item, then draw its bitmaps.
                gl.glPixelStorei(GL.GL_UNPACK_ALIGNMENT, 1);
                gl.glRasterPos2i(0, 0);
                // A zero-sized glBitmap only moves the raster position by (x, y); a plain
                // glRasterPos call with those coordinates could be clipped and make later bitmaps
                // invalid.
                gl.glBitmap(0, 0, 0, 0, x, y, null, 0);
                TextureCacheEntry[] icons = banner.getItems();
                for (int i = 0; icons != null &&
                        i < icons.length; i++)
                {
                    TextureCacheEntry bitmap = icons[i];
                    if (bitmap == null || bitmap.getData() == null)
                        continue;
                    int listID = bitmap.getSlot();
                    // A bitmap with a valid compiled display list is replayed from that list;
                    // otherwise it is drawn directly from its data.
                    if (listID != 0 && gl.glIsList(listID))
                    {
                        gl.glCallList(listID);
                        continue;
                    }
                    gl.glBitmap(
                            bitmap.getWidth(), bitmap.getHeight(),
                            0, bitmap.getUsageCount(), bitmap.getPriority(), 0, bitmap.getData(), 0);
                }
            }
        }
        finally
        {
            // Set projection & model-view matrices back and pop attribute-state.
            gl.glMatrixMode(GL.GL_PROJECTION);
            gl.glPopMatrix();
            gl.glMatrixMode(GL.GL_MODELVIEW);
            gl.glPopMatrix();
            gl.glPopAttrib();
        }
        return (System.currentTimeMillis() - time);
    }

    void setGlColor(GL gl, Color color, double alpha)
    {
        if (color == null)
            return;
        float red = (float) color.getRed() / 255.0f;
        float green = (float) color.getGreen() / 255.0f;
        float blue = (float) color.getBlue() / 255.0f;
        gl.glColor4f(red, green, blue, (float) alpha);
    }

    /**
     * Returns the pick context for this renderer, updating its matrix if it
     * already exists.
     * @return A pick context for the current view
     */
    public PickContext getBounds()
    {
        if (pickBoundary == null)
        {
            updateBoundingBox();
        }
        else
        {
            pickBoundary.setMatrix(getMatrix());
        }
        return (pickBoundary);
    }

    // Updates this context using the current state.
    private void updateBoundingBox()
    {
        pickBoundary = PickContext.create(getPriority(), clampRange(null),
                clipToRect(null), getMatrix(), transform(null), isDirty());
    }

    public boolean isReady()
    {
        return textBitmapRendering;
    }

    // Returns true if OpenGL work should be passed to the OpenGL thread: the
    // "GLOneThread" option is set, no context is current and the caller is not
    // on the OpenGL thread in single-threaded mode.
    private boolean shouldInvokeOnGLThread()
    {
        // Work is handed off only when the option is on, no context is current on this thread, and
        // the threading mode is single-threaded with the caller off the OpenGL thread. Otherwise
        // the work runs inline.
        return (glOneThread && (GLContext.getCurrent() == null) &&
                (Threading.isSingleThreaded() && !Threading.isOpenGLThread()));
    }

    //
    // GLU instance used for unprojecting points.
    //
    private GLU glu = new GLU();

    /**
     * Creates and caches an OpenGL texture from the specified image.
     * @param gl OpenGL context resource.
     * @param name File name of the texture.
     * @return OpenGL texture ID, or -1 on failure.
     */
    public int createTexture(GL gl, String name)
    {
        int id = -1;
        try
        {
            TextureData data = ImageLoader.loadTexture(name);
            if (data != null)
            {
                data.upload(gl, false);
                id = data.getTextureId();
            }
        }
        catch (Exception exception)
        {
            Messages.debugMsg("Failed to create texture", exception);
        }
        // Failures are cached as -1, so getIdByName returns -1 rather than 0 for a name that
        // failed to load, and drawLabel does not delete it.
        textureIds.put(name, new Integer(id));
        return id;

    }

    /**
     * Fetch an OpenGL texture ID by its label.
     * @param label The unique name for identifier
     * @return The identifier if available, or zero if it does not exist
     */
    public int getIdByName(String label)
    {
        Integer id = (Integer) textureIds.get(label);
        return (id == null) ? 0 : id.intValue();
    }

    /**
     * Getter method for retrieving current serial number of the frame.
     * @return Frame number
     */
    public int getFrameCount()
    {
        return version;
    }

    /**
     * Setter method for storing current serial number of the frame.
     * @param frameCount Frame number
     */
    public void setFrameCount(int frameCount)
    {
        version = frameCount;
    }

    /**
     * Removes previously cached label from the map and deletes its texture.
     * @param gl OpenGL context
     * @param label The unique name for identifier
     */
    public void drawLabel(GL gl, String label)
    {
        int id = getIdByName(label);
        if (id > 0)
        {
            textureIds.remove(label);
            int[] listIds = new int[]{id};
            gl.glDeleteTextures(1, listIds, 0);
        }
    }

    /**
     * Clears all OpenGL textures cached in the current hash-map.
     * @param gl OpenGL context
     */
    private void deleteAllTextures(GL gl)
    {
        int size = textureIds.size();
        if (size > 0)
        {
            int[] ids = new int[size];
            int j = 0;
            Iterator items = textureIds.values().iterator();
            while (items.hasNext())
            {
                ids[j++] = ((Integer) items.next()).intValue();
                // glDeleteTextures is called with the full size on every iteration, while the ids
                // array is still being filled; unfilled slots are 0, which OpenGL ignores.
                gl.glDeleteTextures(size, ids, 0);
            }
            textureIds.clear();
        }
    }

    /**
     * Getter method for returning the axis system attached to the model.
     * @return Coordinate system
     */
    public CoordinateSystem getCoordinateSystem()
    {
        return model.getCoordinateSystem().getActiveSystem();
    }

    /**
     * Returns the "ManipulatorAlignwithUCS" profile option.
     * @return Option value, false by default.
     */
    public boolean isInteractive()
    {
        return ((AbstractVueModel) model).getProfile().
                getBoolean("Options", "ManipulatorAlignwithUCS", false);
    }

    // Recursively updates the drawables of entities whose geometry is not valid.
    // If valid is set, only geometry older than the last init is updated.
    private final boolean updateEntityDrawable(GLContext context,
                                               VueEntity entity, boolean ancestor, boolean valid)
    {
        boolean flag = false;
        if (entity != null)
        {
            GeomEntity geom = entity.getGeometry();
            if (null != geom && !geom.isValid() &&
                    (!valid || geom.getTimestamp() < startTime))
            {
                EntityGlRenderer drawable = getDrawable(entity);
                if (drawable == null)
                    drawable = createDrawable(entity);
                if (drawable != null)
                    flag = renderDrawable(drawable, context, getEntityStrategy(entity), null, false);
            }

            if (ancestor && entity.getChildCount() > 0)
            {
                VueEntity[] array = entity.getChildren();
                for (int i = 0; array != null &&
                        i < array.length; i++)
                {
                    flag = updateEntityDrawable(context, array[i], ancestor, valid) || flag;
                }
            }
        }
        return flag;
    }

    private long startTime;
    private boolean initialized;

    /**
     * Cached display list state of the scene.
     */
    private DisplayListCache displayListState = new DisplayListCache(this);

    public boolean isDisplayListActive()
    {
        StrategyManager strategyManager = getStrategies();
        if (strategyManager != null)
        {
            return strategyManager.getOptions().isDisplayListGrouping();
        }
        return false;
    }

    private void updateDisplayList()
    {
        if (isDisplayListActive())
        {
            // The grouped display list is rebuilt only in dynamic display mode 5 with mouse action
            // inactive, and only when the cache is no longer valid.
            if (!displayListState.isValid() && !isVisible() &&
                    getMode() == 5)
            {
                // Run the update on the OpenGL thread when required.
                Runnable update = new GroupUpdateAction(this);
                if (shouldInvokeOnGLThread())
                {
                    try
                    {
                        Threading.invokeOnOpenGLThread(update);
                    }
                    catch (GLException exception)
                    {
                        Messages.error("Error while updating DisplayList!", exception);
                    }
                }
                else
                {
                    update.run();
                }
            }
        }
    }


    // Accessors for the helper classes of this package.
    static EntityGlRenderer findDrawable(SceneRenderer r, VueEntity entity)
    {
        return r.getDrawable(entity);
    }

    static DisplayListPool getDisplayListPool(SceneRenderer r)
    {
        return r.displayLists;
    }

    static DisplayListCache getDisplayListCache(SceneRenderer r)
    {
        return r.displayListState;
    }

    static boolean isExcluded(SceneRenderer r, ViewNode node)
    {
        return r.isSectionable(node);
    }

    static CompareState getCompareState(SceneRenderer r, ViewNode node)
    {
        return r.getCompareState(node);
    }

    static CompareState getEntityCompareState(SceneRenderer r, VueEntity entity)
    {
        return r.getEntityCompareState(entity);
    }

    static VueModel modelOf(SceneRenderer r, VueEntity entity)
    {
        return r.getModel(entity);
    }

    static GLAutoDrawable getAutoDrawable(SceneRenderer r)
    {
        return r.drawable;
    }

    static GLContext getGLContext(SceneRenderer r, GLAutoDrawable drawable)
    {
        return r.getGLContext2(drawable);
    }

    static int getPendingCount(SceneRenderer r, GLContext context)
    {
        return r.makeContextCurrent(context);
    }

    static void destroyResources(SceneRenderer r, GLContext context)
    {
        r.rebuildDrawables(context);
    }

    static void deleteList(SceneRenderer r, GL gl, int index)
    {
        r.deleteList(gl, index);
    }

    static StrategyManager getStrategies(SceneRenderer r)
    {
        return r.getStrategies();
    }

    static Object getAttribute(SceneRenderer r, Object key)
    {
        return r.getAttribute(key);
    }

    static SectionPlaneRenderer getHighlightRenderer(SceneRenderer r)
    {
        return r.sectionManager;
    }

    static OverlayRenderer getOverlayRenderer(SceneRenderer r)
    {
        return r.overlayRenderer;
    }

    static Color getBackgroundColor(SceneRenderer r)
    {
        return (Color) r.getAttribute(backgroundColorKey);
    }

    static Color getForegroundColor(SceneRenderer r)
    {
        return (Color) r.getAttribute(foregroundColorKey);
    }

    static Object getFrontFaceKey()
    {
        return showAxesKey;
    }

    static Object getViewportKey()
    {
        return viewportKey;
    }

    static Object getClipPlaneKey()
    {
        return clipPlaneKey;
    }
}
