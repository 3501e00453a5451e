/*
 * Serves one view: a list of markups with one active, the template spec and class for new
 * entities, the view geometry, and an undo history shared by all markups and layers. The
 * world-to-device transform is rebuilt on each call from viewExtents (or pageSize), deviceExtents,
 * rotation and flip; projectTo2D applies the first transform of the page transform to 3D points.
 * BeanMouseHandler routes view events to captured listeners first, then an active point filter,
 * then the PolygonPointEditor tool in mode 'S', or starts creation on a press in mode 'D'. The new
 * entity reports back through entityCreationSucceeded or entityCreationAborted. Markups and layers
 * push Undoable records through recordUndoAction; undoIndex splits undo from redo, and groups and
 * a rollback point build on that.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.RenderOptions;
import com.melsanor.graphics.TransformPair;
import com.melsanor.graphics.ViewportTransform;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;
import com.melsanor.markupbean.event.MarkupBroadcaster;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.util.Messages;
import com.melsanor.util.Profile;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The markup bean of one view: it holds the markups (each with its layers and entities) shown
 * over the view, creates, edits and deletes entities, keeps the undo history across markups and
 * layers, and reads and writes markup files. World coordinates are mapped to the device through
 * the view extents, the device extents, the rotation and the flip.
 */
public class MarkupBean
{
    // action modes: 'S' select, 'D' draw (create entities), 'A' and 'F' as set by the callers
    private char actionMode = 'S';

    /**
     * Order matters: markups are painted in list order, hit tests run from the end, and deleting
     * the active markup activates the last one.
     */
    private final Vector markups = new Vector();
    /**
     * Set only to null or to an element of markups by the methods here.
     */
    private MarkupImpl activeMarkup = null;

    /**
     * Instantiated by reflection for each new entity in draw mode; it needs a public no-argument
     * constructor.
     */
    private String entityClassName = "com.melsanor.markupbean.MarkupLine";
    /**
     * Template for new entities; startCreation and getMarkupEntitySpec hand out copies, so
     * changing those never changes the template.
     */
    private MarkupEntitySpec entitySpec = null;
    private String authorName = null;

    private Component graphicsSource = null;
    private Component mouseEventsSource = null;
    /**
     * Receives the cursor changes made while listeners are captured.
     */
    private Component capturedMouseEventsSource = null;
    private Component imageCreator = null;
    private Container topContainer = null;

    /**
     * Copied on set; getScale reads only its x scale.
     */
    private PAN_CtlFileInfo.Ins baseFileInfo = new PAN_CtlFileInfo.Ins();
    private PAN_CtlRange pageSize = null;
    private PAN_CtlRange viewExtents = null;
    private Rectangle deviceExtents = null;
    /**
     * Never null after construction: the setter replaces null with an untransformed
     * ViewportTransform.
     */
    private TransformPair pageTransform = new ViewportTransform();
    private int page = 1;
    /**
     * rotate is in degrees and rotationAngle in radians; getRotationInRadians adds them.
     */
    private int rotate = 0;
    /**
     * Bit 1 mirrors x and bit 2 mirrors y in getWorldToDevice.
     */
    private int flip = 0;
    private double rotationAngle = 0.0;

    /**
     * Hashtable refuses null values, so each setter removes the key when given null.
     */
    private final Hashtable properties = new Hashtable();
    private final Hashtable userDataHandlers = new Hashtable();
    private final Hashtable fireHandlers = new Hashtable();
    private Profile profile = new Profile();
    private MarkupBroadcaster broadcaster = new MarkupBroadcaster();

    // undo history: every Undoable (markup or layer) that recorded an operation, in order
    private final Vector undoStack = new Vector();
    /**
     * Entries below undoIndex can be undone; entries at or above it can be redone.
     */
    private int undoIndex = 0;
    /**
     * Non-null while a group is open; groupUndoDepth counts nested begin calls so only the
     * outermost end pushes the group.
     */
    private UndoableList groupUndo = null;
    private int groupUndoDepth = 0;
    /**
     * -1 when no rollback point is set; otherwise an undoIndex value.
     */
    private int rollbackPoint = -1;

    // mouse handling
    private final MarkupTool tool;
    /**
     * One handler serves mouse, motion and key events.
     */
    private final BeanMouseHandler mouseHandler = new BeanMouseHandler();
    private MouseListener capturedMouseListener = null;
    private MouseMotionListener capturedMotionListener = null;
    private KeyListener capturedKeyListener = null;
    private Cursor capturedCursor = null;
    private PointEditorListener mousePointFilter = null;
    /**
     * Non-null only between startCreation and the success or abort report.
     */
    private MarkupEntityImpl creatingEntity = null;
    /**
     * Set by selectionNestEntity; the next created entity becomes its child instead of being added
     * to the layer.
     */
    private MarkupEntityImpl nestParent = null;

    // entities copied by clipboardCopy
    private Vector clipboard = null;

    /**
     * All three source components start as graphicsSource. mouseEventsSource is assigned directly,
     * so the key listener is attached only by a later setMouseEventsSource call.
     */
    public MarkupBean(Component graphicsSource, String userName)
    {
        this.graphicsSource = graphicsSource;
        this.mouseEventsSource = graphicsSource;
        this.capturedMouseEventsSource = graphicsSource;
        this.authorName = userName;
        this.entitySpec = new MarkupEntitySpec(this);
        // The editor captures the mouse when built; it is released so that draw mode can start
        // creating entities (in select mode the events reach the tool anyway).
        this.tool = new PolygonPointEditor(this);
        this.tool.releaseListeners();
    }

    /**
     * A copy for a cloned view: the markups are copied, the view settings and the properties are
     * taken over, the undo history is not.
     */
    public MarkupBean(MarkupBean original, Component graphicsSource)
    {
        // The ranges, transform and profile are assigned from the original, not copied, so the two
        // beans share those objects.
        this(graphicsSource, original.authorName);
        actionMode = original.actionMode;
        entityClassName = original.entityClassName;
        entitySpec = new MarkupEntitySpec(this, original.entitySpec);
        baseFileInfo = new PAN_CtlFileInfo.Ins(original.baseFileInfo);
        pageSize = original.pageSize;
        viewExtents = original.viewExtents;
        deviceExtents = original.deviceExtents;
        pageTransform = original.pageTransform;
        page = original.page;
        rotate = original.rotate;
        flip = original.flip;
        rotationAngle = original.rotationAngle;
        // putAll copies the table entries; the stored values are shared.
        properties.putAll(original.properties);
        userDataHandlers.putAll(original.userDataHandlers);
        fireHandlers.putAll(original.fireHandlers);
        profile = original.profile;
        imageCreator = original.imageCreator;
        topContainer = original.topContainer;
        for (int i = 0; i < original.markups.size(); i++)
        {
            MarkupImpl m = (MarkupImpl) original.markups.elementAt(i);
            MarkupImpl copy = new MarkupImpl(this, m);
            markups.addElement(copy);
            // The active markup is found by identity, so the copy of it becomes active here.
            if (m == original.activeMarkup)
            {
                activeMarkup = copy;
            }
        }
    }

    public void destroy()
    {
        // Unlike clearAll, destroy leaves the group undo state and the rollback point as they are.
        removeCapturedListeners();
        tool.clearSelection();
        markups.removeAllElements();
        activeMarkup = null;
        undoStack.removeAllElements();
        undoIndex = 0;
        broadcaster.removeAllMarkupEventListeners();
    }

    // ------------------------------------------------------------------ mode and settings

    public char getActionMode()
    {
        return actionMode;
    }

    public static char getActionModeOf(MarkupBean bean)
    {
        // A null bean gives the char 0.
        return bean == null ? 0 : bean.getActionMode();
    }

    public void setActionMode(char mode)
    {
        setActionMode(mode, true);
    }

    /**
     * Changing the mode aborts an entity being created; the selection is cleared unless
     * keepSelection is set.
     */
    public void setActionMode(char mode, boolean clearSelection)
    {
        // An entity being created is aborted first, which also releases captured listeners and
        // fires ONCANCEL.
        if (creatingEntity != null)
        {
            entityCreationAborted();
        }
        if (clearSelection)
        {
            tool.clearSelection();
        }
        // the editor recaptures the mouse after editing or firing an entity; draw mode needs it free
        if (mode == 'D' && capturedMouseListener == tool)
        {
            removeCapturedListeners();
        }
        actionMode = mode;
        // Listeners get the new mode as a Character after it is stored.
        notifyListeners(MarkupEvent.ONMODECHANGED, new Character(mode));
    }

    public void setMarkupEntityClass(String className)
    {
        entityClassName = className;
    }

    /**
     * Returns the entity class name without its package.
     */
    public String getMarkupEntityName()
    {
        if (entityClassName == null)
        {
            return null;
        }
        // For example "com.melsanor.markupbean.MarkupLine" gives "MarkupLine"; a name without a
        // dot gives lastIndexOf -1, so the whole name.
        return entityClassName.substring(entityClassName.lastIndexOf('.') + 1);
    }

    public MarkupEntitySpec getMarkupEntitySpec()
    {
        return new MarkupEntitySpec(entitySpec);
    }

    public MarkupEntitySpec getMarkupEntitySpec(MarkupEntity entity)
    {
        // Entities of other implementations give null.
        if (!(entity instanceof MarkupEntityImpl))
        {
            return null;
        }
        return ((MarkupEntityImpl) entity).getFullEntitySpec();
    }

    public void setMarkupEntitySpec(MarkupEntitySpec spec)
    {
        if (spec != null)
        {
            // A null spec leaves the template unchanged; otherwise a copy bound to this bean
            // replaces it.
            entitySpec = new MarkupEntitySpec(this, spec);
        }
    }

    public String getAuthorName()
    {
        return authorName;
    }

    public void setAuthorName(String name)
    {
        authorName = name;
    }

    public void setProperty(String key, Object value)
    {
        // Null means removal, because Hashtable cannot store a null value.
        if (value == null)
        {
            properties.remove(key);
        }
        else
        {
            properties.put(key, value);
        }
    }

    public Object getProperty(String key)
    {
        return properties.get(key);
    }

    /**
     * The holder of persistent properties set as "PropertyLoader" by the view.
     */
    public PropertyHolder getPropertyHolder()
    {
        // The same "PropertyLoader" key serves getBeanContext; each getter gives null when the
        // stored object is not of its type.
        Object o = properties.get("PropertyLoader");
        return (o instanceof PropertyHolder) ? (PropertyHolder) o : null;
    }

    public MarkupBeanContext getBeanContext()
    {
        Object o = properties.get("PropertyLoader");
        return (o instanceof MarkupBeanContext) ? (MarkupBeanContext) o : null;
    }

    /**
     * The measure settings set as "DimensionSettings" by the measure dialogs.
     */
    public Countable getCountable()
    {
        Object o = properties.get("DimensionSettings");
        return (o instanceof Countable) ? (Countable) o : null;
    }

    public PAN_CtlPoint getSpreadsheetOffset()
    {
        return (PAN_CtlPoint) properties.get("SpreadsheetOffset");
    }

    public boolean isRescaleMarkupEnabled()
    {
        // Only Boolean.TRUE enables rescaling; a missing key or any other value gives false.
        return Boolean.TRUE.equals(properties.get("RescaleMarkup"));
    }

    public double getLineWidthFactor()
    {
        Object o = properties.get("LineWidthFactor");
        // Any value that is not a Double, including a missing one, gives 1.0.
        return (o instanceof Double) ? ((Double) o).doubleValue() : 1.0;
    }

    public void setProfile(Profile profile)
    {
        // A null profile keeps the current one.
        if (profile != null)
        {
            this.profile = profile;
        }
    }

    public Profile getProfile()
    {
        return profile;
    }

    public void loadProfile()
    {
        entitySpec.loadProfile(profile);
    }

    public void saveProfile()
    {
        entitySpec.saveProfile(profile);
    }

    public String getLastActiveLayerSetting()
    {
        return profile.getString("Markup Options", "LastActiveLayer", null);
    }

    /**
     * The designer class for a user defined entity file, as listed in the "UDE" profile section.
     */
    public String getUdeDesignerClassName(String udeFileName)
    {
        return profile.getString("UDE", udeFileName, null);
    }

    /**
     * The bean keeps no colour palette, so the markup writer stores an empty palette table.
     */
    public Color[] getColorPalette()
    {
        return null;
    }

    public void setUserDataHandler(String key, BytesConverter handler)
    {
        if (handler == null)
        {
            userDataHandlers.remove(key);
        }
        else
        {
            userDataHandlers.put(key, handler);
        }
    }

    public BytesConverter getUserDataHandler(String key)
    {
        return (BytesConverter) userDataHandlers.get(key);
    }

    public void setFireHandler(String specClassName, EntityFilter2 handler)
    {
        if (handler == null)
        {
            fireHandlers.remove(specClassName);
        }
        else
        {
            fireHandlers.put(specClassName, handler);
        }
    }

    public EntityFilter2 getFireHandler(String specClassName)
    {
        return (EntityFilter2) fireHandlers.get(specClassName);
    }

    public void setMarkupBroadcaster(MarkupBroadcaster broadcaster)
    {
        if (broadcaster != null)
        {
            this.broadcaster = broadcaster;
        }
    }

    public MarkupBroadcaster getMarkupBroadcaster()
    {
        return broadcaster;
    }

    public void notifyListeners(int event, Object parameter)
    {
        broadcaster.notifyListeners(new MarkupEvent(this, event, parameter));
    }

    public void notifyMarkupChanged()
    {
        notifyListeners(MarkupEvent.ONENTITIESCHANGED, activeMarkup);
    }

    public void notifyMarkupChanged(int event, Markup markup)
    {
        notifyListeners(event, markup);
    }

    // ------------------------------------------------------------------ view

    public void setGraphicsSource(Component c)
    {
        graphicsSource = c;
    }

    public Component getGraphicsSource()
    {
        return graphicsSource;
    }

    public void setMouseEventsSource(Component c)
    {
        // The key listener moves from the old component to the new one. Removing before adding
        // keeps it registered once even when the same component is set again.
        if (mouseEventsSource != null && mouseEventsSource != c)
        {
            mouseEventsSource.removeKeyListener(mouseHandler);
        }
        mouseEventsSource = c;
        if (c != null)
        {
            c.removeKeyListener(mouseHandler);
            c.addKeyListener(mouseHandler);
        }
    }

    public void setCapturedMouseEventsSource(Component c)
    {
        capturedMouseEventsSource = c;
    }

    public Component getCapturedMouseEventsSource()
    {
        return capturedMouseEventsSource;
    }

    public void setImageCreator(Component c)
    {
        imageCreator = c;
    }

    public Component getImageCreator()
    {
        // Falls back to the graphics source when no image creator is set.
        return imageCreator != null ? imageCreator : graphicsSource;
    }

    public void setTopContainer(Container c)
    {
        topContainer = c;
    }

    /** The container that holds a text box editor while it is edited in place. */
    Container getContainer()
    {
        return topContainer;
    }

    public void setBaseFileInfo(PAN_CtlFileInfo.Ins info)
    {
        if (info != null)
        {
            baseFileInfo = new PAN_CtlFileInfo.Ins(info);
        }
    }

    public PAN_CtlFileInfo.Ins getBaseFileInfo()
    {
        return baseFileInfo;
    }

    public double getScale()
    {
        // Only the x scale is used; 1.0 when the file info has no scale.
        return (baseFileInfo.scale != null) ? baseFileInfo.scale.x : 1.0;
    }

    public void setPageSize(PAN_CtlRange range)
    {
        // Stored as a copy, so later changes to the caller's range have no effect.
        pageSize = (range == null) ? null : new PAN_CtlRange(range);
    }

    public PAN_CtlRange getPageSize()
    {
        return pageSize;
    }

    public void setViewExtents(PAN_CtlRange range)
    {
        viewExtents = (range == null) ? null : new PAN_CtlRange(range);
    }

    public PAN_CtlRange getViewExtents()
    {
        return viewExtents;
    }

    /**
     * The part of the world in view (the view extents); 3D measures hide points outside it.
     */
    public PAN_CtlRange getViewVolume()
    {
        return viewExtents;
    }

    public void setDeviceExtents(Rectangle rect)
    {
        deviceExtents = (rect == null) ? null : new Rectangle(rect);
    }

    public Rectangle getDeviceExtents()
    {
        return deviceExtents;
    }

    /** A null transform (2D pages) is no page transform: the untransformed pair. */
    public void setPageTransform(TransformPair transform)
    {
        pageTransform = transform != null ? transform : new ViewportTransform();
    }

    public TransformPair getPageTransform()
    {
        return pageTransform;
    }

    public void setPage(int page)
    {
        this.page = page;
    }

    public int getPage()
    {
        return page;
    }

    public void setRotate(int rotate)
    {
        this.rotate = rotate;
    }

    public int getRotate()
    {
        return rotate;
    }

    public void setFlip(int flip)
    {
        this.flip = flip;
    }

    public int getFlip()
    {
        return flip;
    }

    public void setRotationAngle(double angle)
    {
        rotationAngle = angle;
    }

    public double getRotationAngle()
    {
        return rotationAngle;
    }

    /**
     * The rotation in degrees (rotate) plus the free rotation angle (radians), in radians.
     */
    public double getRotationInRadians()
    {
        // For example rotate 90 and rotationAngle 0.1 give about 1.5708 + 0.1 = 1.6708 radians.
        return Math.toRadians(rotate) + rotationAngle;
    }

    /**
     * Extents of the entities of all visible markups, or the page size when there are none.
     */
    public PAN_CtlRange getWorldExtents()
    {
        return getWorldExtents(page);
    }

    public PAN_CtlRange getWorldExtents(int page)
    {
        PAN_CtlRange result = null;
        for (int i = 0; i < markups.size(); i++)
        {
            MarkupImpl m = (MarkupImpl) markups.elementAt(i);
            if (!m.isVisible())
            {
                continue;
            }
            // A markup with nothing on that page gives null and is skipped.
            PAN_CtlRange r = m.getExtents(page);
            if (r == null)
            {
                continue;
            }
            if (result == null)
            {
                result = new PAN_CtlRange(r);
            }
            else
            {
                result.union(r);
            }
        }
        // Falls back to the page size, which may itself be null.
        return (result != null) ? result : pageSize;
    }

    /**
     * World to device: the view extents are mapped onto the device extents with y pointing
     * down, then rotated and flipped about the device centre.
     */
    private Transform2D getWorldToDevice()
    {
        Transform2D t = new Transform2D();
        // Without view extents the page size is the world range.
        PAN_CtlRange world = (viewExtents != null) ? viewExtents : pageSize;
        // Returns the identity when there is no range or device, or when a side is zero, so the
        // scales below never divide by zero.
        if (world == null || deviceExtents == null || world.width() == 0 || world.height() == 0)
        {
            return t;
        }
        // The scales come from the unrotated range; for example a 100 x 50 world on a 200 x 100
        // device gives sx = 2 and sy = 2.
        double sx = deviceExtents.width / world.width();
        double sy = deviceExtents.height / world.height();
        t.translate(-world.getCenterX(), -world.getCenterY());
        double angle = getRotationInRadians();
        if (angle != 0)
        {
            t.rotate(angle);
        }
        if ((flip & 1) != 0)
        {
            t.scale(-1, 1);
        }
        if ((flip & 2) != 0)
        {
            t.scale(1, -1);
        }
        // sy is negated because world y points up and device y points down.
        t.scale(sx, -sy);
        t.translate(deviceExtents.x + deviceExtents.width / 2.0, deviceExtents.y + deviceExtents.height / 2.0);
        return t;
    }

    private Transform2D getDeviceToWorld()
    {
        Transform2D inv = new Transform2D();
        // The inverse is built anew on every call, so it always matches the current view settings.
        getWorldToDevice().inverse(inv);
        return inv;
    }

    public Transform2D getViewTransform()
    {
        return getWorldToDevice();
    }

    public double getWorldToClientScale()
    {
        return getWorldToDevice().getScaleDouble();
    }

    public double getPageScale()
    {
        return getWorldToClientScale();
    }

    public void worldToDevice(PAN_CtlPoint p)
    {
        getWorldToDevice().transform(p, p);
    }

    public void deviceToWorld(PAN_CtlPoint p)
    {
        getDeviceToWorld().transform(p, p);
    }

    public void worldToDevice(PAN_CtlPolygon p)
    {
        getWorldToDevice().transform(p, p);
    }

    public void deviceToWorld(PAN_CtlPolygon p)
    {
        getDeviceToWorld().transform(p, p);
    }

    public void worldToDevice(PAN_CtlRange r)
    {
        transformRange(getWorldToDevice(), r);
    }

    public void deviceToWorld(PAN_CtlRange r)
    {
        transformRange(getDeviceToWorld(), r);
    }

    public void worldToDevice(PAN_Rectangle r)
    {
        PAN_CtlRange range = new PAN_CtlRange(r);
        worldToDevice(range);
        r.setRectangle(new PAN_Rectangle(range));
    }

    public void deviceToWorld(PAN_Rectangle r)
    {
        PAN_CtlRange range = new PAN_CtlRange(r);
        deviceToWorld(range);
        r.setRectangle(new PAN_Rectangle(range));
    }

    private static void transformRange(Transform2D t, PAN_CtlRange r)
    {
        // All four corners are transformed because under rotation any corner can be the extreme
        // one; the result is the axis-aligned box around them.
        PAN_CtlPoint a = t.transform(new PAN_CtlPoint(r.min.x, r.min.y, r.min.z), null);
        PAN_CtlPoint b = t.transform(new PAN_CtlPoint(r.max.x, r.min.y, r.min.z), null);
        PAN_CtlPoint c = t.transform(new PAN_CtlPoint(r.min.x, r.max.y, r.max.z), null);
        PAN_CtlPoint d = t.transform(new PAN_CtlPoint(r.max.x, r.max.y, r.max.z), null);
        double minZ = r.min.z, maxZ = r.max.z;
        r.setRange(Math.min(Math.min(a.x, b.x), Math.min(c.x, d.x)), Math.min(Math.min(a.y, b.y), Math.min(c.y, d.y)),
                Math.max(Math.max(a.x, b.x), Math.max(c.x, d.x)), Math.max(Math.max(a.y, b.y), Math.max(c.y, d.y)));
        // Only x and y are mapped; z is put back from the original range.
        r.min.z = minZ;
        r.max.z = maxZ;
    }

    /**
     * Model (3D) to page: applies the first transform of the page transform, if one is set.
     */
    public void projectTo2D(PAN_CtlPoint p)
    {
        // An untransformed page transform leaves the point unchanged.
        if (pageTransform != null && pageTransform.isTransformed())
        {
            pageTransform.applyFirst(p);
        }
    }

    public void projectTo2D(PAN_CtlPolygon p)
    {
        if (pageTransform != null && pageTransform.isTransformed())
        {
            pageTransform.applyFirst(p);
        }
    }

    // ------------------------------------------------------------------ markups

    public Markup createMarkup()
    {
        return createMarkup(true);
    }

    /**
     * Adds a new markup with one layer; the new markup becomes the active one when activate is set
     * or when there is no active markup yet.
     */
    public Markup createMarkup(boolean activate)
    {
        // The markup is added to the list before it is activated, because setActiveMarkup ignores
        // markups that are not in the list.
        MarkupImpl markup = new MarkupImpl(this, true);
        markups.addElement(markup);
        if (activate || activeMarkup == null)
        {
            setActiveMarkup(markup);
        }
        // Listeners hear of the new markup after it has become active.
        notifyListeners(MarkupEvent.ONCREATEMARKUP, markup);
        return markup;
    }

    public boolean deleteMarkup(Markup markup)
    {
        if (!markups.contains(markup))
        {
            return false;
        }
        tool.clearSelection();
        markups.removeElement(markup);
        // History entries of the markup and its layers are dropped, so undo never reaches a
        // deleted markup.
        removeUndoEntriesOf((MarkupImpl) markup);
        if (markup == activeMarkup)
        {
            // The last remaining markup becomes active, or none when the list is empty.
            activeMarkup = markups.isEmpty() ? null : (MarkupImpl) markups.lastElement();
        }
        return true;
    }

    public void clearAll()
    {
        if (creatingEntity != null)
        {
            entityCreationAborted();
        }
        // Clears the creation state, selection, markups and the whole undo state, including open
        // groups and the rollback point.
        tool.clearSelection();
        markups.removeAllElements();
        activeMarkup = null;
        undoStack.removeAllElements();
        undoIndex = 0;
        groupUndo = null;
        groupUndoDepth = 0;
        rollbackPoint = -1;
    }

    public Markup[] getMarkups()
    {
        Markup[] result = new Markup[markups.size()];
        // A snapshot array; changing it does not change the bean.
        markups.copyInto(result);
        return result;
    }

    public int getMarkupsCount()
    {
        return markups.size();
    }

    public void setActiveMarkup(Markup markup)
    {
        // Null clears the active markup; a markup not in the list is ignored.
        if (markup == null || markups.contains(markup))
        {
            if (markup != activeMarkup)
            {
                // The selection is cleared only when the active markup changes.
                tool.clearSelection();
            }
            activeMarkup = (MarkupImpl) markup;
        }
    }

    public Markup getActiveMarkup()
    {
        return activeMarkup;
    }

    /**
     * Reads a markup file into a new markup. A file that cannot be read leaves the bean unchanged
     * and throws MarkupIOException.
     */
    public Markup readMarkup(InputStream in, boolean activate) throws IOException
    {
        // Read into a markup that is not yet listed, so a failing read leaves the bean's list
        // unchanged.
        MarkupImpl markup = new MarkupImpl(this);
        try
        {
            markup.read(new ConvertedInputStream(in));
        }
        catch (MarkupIOException e)
        {
            throw e;
        }
        catch (IOException e)
        {
            // Any other IOException is wrapped with its message, and a RuntimeException becomes a
            // "Damaged markup file" error.
            throw new MarkupIOException(e.getMessage());
        }
        catch (RuntimeException e)
        {
            throw new MarkupIOException("Damaged markup file: " + e);
        }
        // Whatever the read recorded is removed from the shared history and the markup's own, so
        // the loaded state starts with nothing to undo.
        removeUndoEntriesOf(markup);
        markup.clearUndoHistory();
        markups.addElement(markup);
        if (activate || activeMarkup == null)
        {
            setActiveMarkup(markup);
        }
        return markup;
    }

    /**
     * Writes the active markup; false when there is none or writing failed.
     */
    public boolean writeMarkup(OutputStream out) throws IOException
    {
        if (activeMarkup == null)
        {
            return false;
        }
        ConvertedOutputStream cos = new ConvertedOutputStream(out);
        // The stream is flushed even when write reports failure; the modified flag is cleared only
        // on success.
        boolean ok = activeMarkup.write(cos);
        cos.flush();
        if (ok)
        {
            activeMarkup.setModified(false);
        }
        return ok;
    }

    // ------------------------------------------------------------------ layers

    public MarkupLayer createMarkupLayer()
    {
        return (activeMarkup == null) ? null : activeMarkup.createLayer();
    }

    public MarkupLayer createMarkupLayer(boolean readOnly)
    {
        return (activeMarkup == null) ? null : activeMarkup.createLayer(readOnly);
    }

    public MarkupLayer createMarkupLayer(boolean readOnly, boolean recordUndo)
    {
        return (activeMarkup == null) ? null : activeMarkup.createLayer(readOnly, recordUndo);
    }

    public MarkupLayer createMarkupLayer(PAN_LAYER info)
    {
        return (activeMarkup == null) ? null : activeMarkup.createLayer(info);
    }

    public boolean removeMarkupLayer(MarkupLayer layer)
    {
        if (layer == null)
        {
            return false;
        }
        tool.clearSelection();
        // Removal goes through the layer's own markup, which need not be the active one.
        return ((MarkupImpl) layer.getMarkup()).removeLayer(layer);
    }

    public MarkupLayer getActiveMarkupLayer()
    {
        return (activeMarkup == null) ? null : activeMarkup.getActiveLayer();
    }

    public void setActiveMarkupLayer(MarkupLayer layer)
    {
        if (activeMarkup != null)
        {
            activeMarkup.setActiveLayer(layer);
        }
    }

    public MarkupEntity[] getMarkupEntities(MarkupLayer layer)
    {
        return (layer == null) ? new MarkupEntity[0] : layer.getEntities();
    }

    // ------------------------------------------------------------------ entities

    /**
     * Creates the entity named by the spec, bound to the active markup and layer unless the spec
     * names them; the entity takes the geometry and attributes of the spec (interactive creation
     * goes through initEntity instead) and the user of the bean as author, and is not added.
     */
    public MarkupEntity createMarkupEntity(MarkupEntitySpec spec)
    {
        // Null for a class that cannot be loaded or instantiated; newEntity has already reported
        // it.
        MarkupEntityImpl entity = newEntity(spec.getEntityClassName());
        if (entity == null)
        {
            return null;
        }
        entity.setEntitySpec(bindSpec(spec));
        entity.setAuthorName(authorName);
        return entity;
    }

    public MarkupEntity addMarkupEntity(MarkupEntitySpec spec)
    {
        MarkupEntity entity = createMarkupEntity(spec);
        return (entity == null) ? null : addMarkupEntity(entity, -1);
    }

    /**
     * Adds the entity to its layer (the active layer when it names none) at position, -1 for the
     * end; the addition is recorded for undo.
     */
    public MarkupEntity addMarkupEntity(MarkupEntity entity, int position)
    {
        if (!(entity instanceof MarkupEntityImpl))
        {
            return null;
        }
        MarkupEntityImpl impl = (MarkupEntityImpl) entity;
        // The entity's own layer wins; without one it is bound to the active layer before the
        // addition.
        MarkupLayerImpl layer = (MarkupLayerImpl) impl.getMarkupLayer();
        if (layer == null)
        {
            layer = (MarkupLayerImpl) getActiveMarkupLayer();
            if (layer == null)
            {
                return null;
            }
            impl.setMarkupLayer(layer);
        }
        // A refused addition returns null and fires no ONENTITYADDED event.
        if (!layer.addEntityRecorded(impl, position, true, true))
        {
            return null;
        }
        notifyListeners(MarkupEvent.ONENTITYADDED, impl);
        return impl;
    }

    void addEntityToLayer(MarkupEntityImpl entity)
    {
        addMarkupEntity(entity, -1);
    }

    void addEntityAndSelect(MarkupEntityImpl entity)
    {
        if (addMarkupEntity(entity, -1) != null)
        {
            tool.selectEntity(entity);
        }
    }

    public boolean removeMarkupEntity(MarkupEntity entity)
    {
        if (entity == null || entity.getMarkupLayer() == null)
        {
            return false;
        }
        // The selection is cleared before the selected entity is removed, so the tool does not
        // keep it.
        if (entity == tool.getCurrentEntity())
        {
            tool.clearSelection();
        }
        boolean removed = entity.getMarkupLayer().removeEntity(entity);
        if (removed)
        {
            // The event is fired only when the layer actually removed the entity.
            notifyListeners(MarkupEvent.ONENTITYREMOVED, entity);
        }
        return removed;
    }

    /**
     * Removes the selected entity, or every entity of the active layer when nothing is selected.
     */
    public void removeMarkupEntities()
    {
        MarkupEntity selected = tool.getCurrentEntity();
        if (selected != null)
        {
            removeMarkupEntity(selected);
            return;
        }
        removeMarkupEntities(getActiveMarkupLayer());
    }

    public void removeMarkupEntities(MarkupLayer layer)
    {
        if (layer == null)
        {
            return;
        }
        tool.clearSelection();
        // One group, so clearing a whole layer undoes in one step. endGroupUndo sits in finally
        // because a group left open would swallow every later record.
        beginGroupUndo();
        try
        {
            // Iterates over an array taken before the removals start.
            MarkupEntity[] entities = layer.getEntities();
            for (int i = 0; i < entities.length; i++)
            {
                layer.removeEntity(entities[i]);
            }
        }
        finally
        {
            endGroupUndo();
        }
    }

    public MarkupEntity exchangeMarkupEntity(MarkupEntity oldEntity, MarkupEntity newEntity)
    {
        return exchangeMarkupEntity(oldEntity, newEntity, true);
    }

    /**
     * Puts newEntity in the place of oldEntity in its layer, recorded for undo when record is set.
     */
    public MarkupEntity exchangeMarkupEntity(MarkupEntity oldEntity, MarkupEntity newEntity, boolean record)
    {
        if (oldEntity == null || newEntity == null || oldEntity.getMarkupLayer() == null)
        {
            return null;
        }
        MarkupLayerImpl layer = (MarkupLayerImpl) oldEntity.getMarkupLayer();
        // The layer does the swap and records it when record is set; null on failure, with no
        // event fired.
        if (!layer.replaceEntityRecorded(oldEntity, newEntity, record))
        {
            return null;
        }
        notifyListeners(MarkupEvent.ONENTITIESCHANGED, newEntity);
        return newEntity;
    }

    void addGroupChildren(MarkupGroup group)
    {
        MarkupLayer layer = group.getMarkupLayer();
        for (int i = 0; i < group.getChildCount(); i++)
        {
            // Each child goes to its own layer, or to the active layer when it has none, and each
            // addition is recorded separately unless a group undo is open.
            addMarkupEntity(group.getChild(i), -1);
        }
        if (layer != null)
        {
            // The group is removed from the layer it had before its children were added.
            layer.removeEntity(group);
        }
    }

    void removeGroupChildren(MarkupGroup group)
    {
        for (int i = 0; i < group.getChildCount(); i++)
        {
            MarkupEntity child = group.getChild(i);
            if (child.getMarkupLayer() != null)
            {
                child.getMarkupLayer().removeEntity(child);
            }
        }
    }

    public Vector selectAllMarkupsEntities(String className)
    {
        Vector result = new Vector();
        for (int i = 0; i < markups.size(); i++)
        {
            MarkupLayer[] layers = ((MarkupImpl) markups.elementAt(i)).getLayers();
            for (int l = 0; l < layers.length; l++)
            {
                MarkupEntity[] entities = layers[l].getEntities();
                for (int e = 0; e < entities.length; e++)
                {
                    // Matches the exact class name, so subclasses are not included; hidden markups
                    // are searched too.
                    if (entities[e].getClass().getName().equals(className))
                    {
                        result.addElement(entities[e]);
                    }
                }
            }
        }
        return result;
    }

    Vector selectEntitiesInRange(PAN_CtlRange range)
    {
        return (activeMarkup == null) ? new Vector() : activeMarkup.selectEntities(range, page);
    }

    LayerEntityPair selectEntityAt(PAN_CtlPoint point)
    {
        return (activeMarkup == null) ? null : activeMarkup.selectEntity(point, page);
    }

    /**
     * The entity under the device point in any visible markup, or null.
     */
    public Object getHitEntity(PAN_CtlPoint devicePoint)
    {
        // A copy, so the caller's device point stays unchanged.
        PAN_CtlPoint p = new PAN_CtlPoint(devicePoint);
        deviceToWorld(p);
        // Searches from the last markup back, so the one painted on top wins; hidden markups are
        // skipped.
        for (int i = markups.size() - 1; i >= 0; i--)
        {
            MarkupImpl m = (MarkupImpl) markups.elementAt(i);
            if (!m.isVisible())
            {
                continue;
            }
            LayerEntityPair pair = m.selectEntity(p, page);
            if (pair != null && pair.entity != null)
            {
                return pair.entity;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ selection

    public MarkupEntity selectionGetEntity()
    {
        return tool.getCurrentEntity();
    }

    public void selectionClear()
    {
        tool.clearSelection();
    }

    public void selectionNotify()
    {
        tool.notifySelection();
    }

    public void selectionSetEntity(MarkupEntity entity)
    {
        tool.selectSingleEntity(entity);
    }

    public void selectionSetEntity(MarkupEntity entity, boolean select)
    {
        tool.selectEntityConditionally(entity, select);
    }

    public void selectionSetEntity(MarkupEntity[] entities)
    {
        tool.setSelectedEntities(entities);
    }

    public boolean selectionIsGroup()
    {
        return tool.getCurrentEntity() instanceof MarkupGroup;
    }

    public boolean selectionIsMultiple()
    {
        return tool.isGroupSelected();
    }

    public void selectionGroup()
    {
        tool.groupSelected();
    }

    public void selectionUnGroup()
    {
        tool.ungroupSelected();
    }

    public boolean selectionEdit()
    {
        MarkupEntity entity = tool.getCurrentEntity();
        return entity != null && entity.edit();
    }

    public boolean nonSelectionEdit(MarkupEntityImpl entity)
    {
        return entity != null && entity.edit();
    }

    public void selectionAllowRotation(boolean allow)
    {
        // the editor rotates the selection by its corner handles while suspended
        tool.setSuspended(allow);
        repaint();
    }

    /**
     * Index of the selected entity in its layer and the number of entities of that layer.
     */
    public int[] selectionGetEntityIndexInLayer()
    {
        MarkupEntity entity = tool.getCurrentEntity();
        if (entity == null || entity.getMarkupLayer() == null)
        {
            return null;
        }
        return ((MarkupLayerImpl) entity.getMarkupLayer()).indexAndSize(entity);
    }

    /**
     * Moves the selected entity in its layer: -2 to the back, 2 to the front, -1 and 1 one step.
     */
    public boolean selectionChangeOrder(int moveType)
    {
        MarkupEntity entity = tool.getCurrentEntity();
        if (entity == null || entity.getMarkupLayer() == null)
        {
            return false;
        }
        // The layer reorders the entity; the view is repainted whether or not it moved.
        boolean moved = ((MarkupLayerImpl) entity.getMarkupLayer()).moveEntity((MarkupEntityImpl) entity, moveType);
        repaint();
        return moved;
    }

    /**
     * Applies the spec to the selected entity as an undoable exchange.
     */
    public void selectionSetSpec(MarkupEntitySpec spec)
    {
        MarkupEntity entity = tool.getCurrentEntity();
        if (!(entity instanceof MarkupEntityImpl) || spec == null)
        {
            return;
        }
        // The spec goes to a copy, and the copy replaces the original through an undoable
        // exchange, so undo brings back the original entity.
        MarkupEntityImpl copy = ((MarkupEntityImpl) entity).copyEntity();
        copy.setEntitySpec(spec);
        tool.clearSelection();
        if (exchangeMarkupEntity(entity, copy) != null)
        {
            // The copy is selected only if the exchange succeeded.
            tool.selectEntity(copy);
        }
        repaint();
    }

    /**
     * Starts creation of an entity of the given class that becomes a child of the selected entity.
     */
    public void selectionNestEntity(String className)
    {
        MarkupEntity selected = tool.getCurrentEntity();
        // With no entity selected, or an entity of another implementation, nestParent is null and
        // the new entity is added normally.
        nestParent = (selected instanceof MarkupEntityImpl) ? (MarkupEntityImpl) selected : null;
        entityClassName = className;
        // the editor recaptures the mouse after editing or firing an entity; draw mode needs it free
        if (capturedMouseListener == tool)
        {
            removeCapturedListeners();
        }
        // The mode is set directly: no ONMODECHANGED event is fired and no creation in progress is
        // aborted, unlike setActionMode.
        actionMode = 'D';
    }

    // ------------------------------------------------------------------ clipboard

    public boolean clipboardCanCopy()
    {
        return tool.getCurrentEntity() != null;
    }

    public boolean clipboardCanPaste()
    {
        return clipboard != null && !clipboard.isEmpty() && getActiveMarkupLayer() != null;
    }

    public void clipboardCopy()
    {
        MarkupEntity selected = tool.getCurrentEntity();
        if (!(selected instanceof MarkupEntityImpl))
        {
            return;
        }
        clipboard = new Vector();
        // Copied at copy time, so later edits to the selected entity do not reach the clipboard;
        // the clipboard holds one entity.
        clipboard.addElement(((MarkupEntityImpl) selected).copyEntity());
    }

    public void clipboardPaste()
    {
        if (!clipboardCanPaste())
        {
            return;
        }
        MarkupLayer layer = getActiveMarkupLayer();
        // One group, so a paste undoes in one step.
        beginGroupUndo();
        try
        {
            for (int i = 0; i < clipboard.size(); i++)
            {
                // Each paste copies again, so the clipboard can be pasted many times. The spec is
                // rebound to this bean, the active markup and the active layer, whatever the
                // copy's spec named.
                MarkupEntityImpl copy = ((MarkupEntityImpl) clipboard.elementAt(i)).copyEntity();
                MarkupEntitySpec spec = copy.getFullEntitySpec();
                spec.setMarkupBean(this);
                spec.setMarkup(activeMarkup);
                spec.setMarkupLayer(layer);
                copy.setEntitySpec(spec);
                copy.setMarkupLayer(layer);
                addMarkupEntity(copy, -1);
            }
        }
        finally
        {
            endGroupUndo();
        }
        repaint();
    }

    // ------------------------------------------------------------------ undo

    /**
     * Called by a markup or a layer after it pushed an operation on its own stack; inside a
     * group the undoable joins the group, otherwise any redo tail is dropped.
     */
    void recordUndoAction(Undoable undoable)
    {
        // Inside a group the record only joins the group; the redo tail is not touched until the
        // group is pushed.
        if (groupUndo != null)
        {
            groupUndo.add(undoable);
            return;
        }
        pushUndoable(undoable);
    }

    private void pushUndoable(Undoable undoable)
    {
        // A new change drops every redoable entry above undoIndex.
        while (undoStack.size() > undoIndex)
        {
            undoStack.removeElementAt(undoStack.size() - 1);
        }
        undoStack.addElement(undoable);
        undoIndex = undoStack.size();
        // a change after undoing past the rollback point rolls back to where the history was cut
        if (rollbackPoint >= undoIndex)
        {
            // For example, with a rollback point at 3, undoing to 1 and making a change gives
            // undoIndex 2, so the rollback point becomes 1.
            rollbackPoint = undoIndex - 1;
        }
    }

    public void beginGroupUndo()
    {
        // Only the outermost begin creates the list; nested begins only count.
        if (groupUndoDepth++ == 0)
        {
            groupUndo = new UndoableList();
        }
    }

    public void endGroupUndo()
    {
        // An end without a matching begin is ignored.
        if (groupUndoDepth == 0)
        {
            return;
        }
        if (--groupUndoDepth == 0)
        {
            UndoableList group = groupUndo;
            groupUndo = null;
            // An empty group is not pushed, so it adds no undo step.
            if (!group.isEmpty())
            {
                pushUndoable(group);
            }
        }
    }

    public boolean isGroupUndoActive()
    {
        return groupUndo != null;
    }

    public boolean canUndo()
    {
        return undoIndex > 0;
    }

    public boolean canRedo()
    {
        return undoIndex < undoStack.size();
    }

    public int getUndoDepth()
    {
        return undoIndex;
    }

    public void undo()
    {
        if (!canUndo())
        {
            return;
        }
        // The selection is cleared because the undone operation may replace or remove selected
        // entities.
        tool.clearSelection();
        // Undoes the entry just below undoIndex; redo takes the entry at undoIndex.
        Undoable u = (Undoable) undoStack.elementAt(--undoIndex);
        u.undo();
        notifyListeners(MarkupEvent.ONENTITIESCHANGED, null);
        repaint();
    }

    public void undo(int steps)
    {
        // Stops early when the history runs out.
        for (int i = 0; i < steps && canUndo(); i++)
        {
            undo();
        }
    }

    public void redo()
    {
        if (!canRedo())
        {
            return;
        }
        tool.clearSelection();
        Undoable u = (Undoable) undoStack.elementAt(undoIndex++);
        u.redo();
        notifyListeners(MarkupEvent.ONENTITIESCHANGED, null);
        repaint();
    }

    public void clearUndoStack()
    {
        // Also clears each markup's own history, not only the shared stack.
        undoStack.removeAllElements();
        undoIndex = 0;
        rollbackPoint = -1;
        for (int i = 0; i < markups.size(); i++)
        {
            ((MarkupImpl) markups.elementAt(i)).clearUndoHistory();
        }
    }

    private void removeUndoEntriesOf(MarkupImpl markup)
    {
        // Runs backwards so removals do not shift entries not yet visited. undoIndex drops for
        // each removed entry below it; for example a stack [A,B,M,C] with undoIndex 3 and M
        // removed becomes [A,B,C] with undoIndex 2.
        for (int i = undoStack.size() - 1; i >= 0; i--)
        {
            Object u = undoStack.elementAt(i);
            if (u == markup || (u instanceof MarkupLayerImpl && ((MarkupLayerImpl) u).getMarkup() == markup))
            {
                undoStack.removeElementAt(i);
                if (i < undoIndex)
                {
                    undoIndex--;
                }
            }
        }
    }

    public void setRollbackPoint()
    {
        rollbackPoint = undoIndex;
    }

    public void clearRollbackPoint()
    {
        rollbackPoint = -1;
    }

    public boolean isModifiedAfterRollbackPoint()
    {
        // For example, a point set at 4 and undoIndex 5 gives true; -1 always gives false.
        return rollbackPoint >= 0 && undoIndex != rollbackPoint;
    }

    /**
     * Undoes every change made since the rollback point.
     */
    public void rollback()
    {
        if (rollbackPoint < 0)
        {
            return;
        }
        // Undoes back to the rollback point, then drops the redo tail so the rolled-back changes
        // cannot be redone; the point itself stays set.
        while (undoIndex > rollbackPoint)
        {
            undo();
        }
        while (undoStack.size() > undoIndex)
        {
            undoStack.removeElementAt(undoStack.size() - 1);
        }
    }

    // ------------------------------------------------------------------ interactive creation

    public void setMousePointFilter(PointEditorListener filter)
    {
        // A replaced filter is deactivated; the new one is activated even when it is the same
        // filter.
        if (mousePointFilter != null && mousePointFilter != filter)
        {
            mousePointFilter.deactivate();
        }
        mousePointFilter = filter;
        if (filter != null)
        {
            filter.activate();
        }
    }

    public PointEditorListener getMousePointFilter()
    {
        return mousePointFilter;
    }

    public void registerCapturedListeners(MouseListener ml, MouseMotionListener mml, KeyListener kl)
    {
        capturedMouseListener = ml;
        capturedMotionListener = mml;
        capturedKeyListener = kl;
    }

    /**
     * Points of the editor come from the active mouse point filter (a measure tool snaps them),
     * else from a plain input handler.
     */
    public void registerPolylineEditor(PolylineEditor editor)
    {
        // Without an active filter, a new MarkupInputHandler is made and activated for each
        // registration.
        PointEditorListener handler = mousePointFilter;
        if (handler == null || !handler.isActive())
        {
            handler = new MarkupInputHandler(this);
            handler.activate();
        }
        handler.setPointEditor(editor);
        // The one handler takes mouse, motion and key events.
        registerCapturedListeners(handler, handler, handler);
    }

    public void removeCapturedListeners()
    {
        capturedMouseListener = null;
        capturedMotionListener = null;
        capturedKeyListener = null;
        // The cursor is reset along with the listeners.
        resetCursor();
    }

    boolean isMouseCaptured()
    {
        // A captured key listener alone does not count as capture.
        return capturedMouseListener != null || capturedMotionListener != null;
    }

    void setCapturedCursor(Cursor cursor)
    {
        capturedCursor = cursor;
        if (capturedMouseEventsSource != null)
        {
            capturedMouseEventsSource.setCursor(cursor);
        }
    }

    Cursor getCapturedCursor()
    {
        return capturedCursor;
    }

    void resetCursor()
    {
        capturedCursor = null;
        if (capturedMouseEventsSource != null)
        {
            capturedMouseEventsSource.setCursor(Cursor.getDefaultCursor());
        }
    }

    public void setCursorPoint(Point p)
    {
        // Only the null test uses the point; the whole captured source is repainted.
        if (p != null && capturedMouseEventsSource != null)
        {
            capturedMouseEventsSource.repaint();
        }
    }

    void prepareForMouseInput()
    {
        tool.clearSelection();
        focusCanvas();
    }

    public void focusCanvas()
    {
        if (mouseEventsSource != null)
        {
            mouseEventsSource.requestFocus();
        }
    }

    private MarkupEntityImpl newEntity(String className)
    {
        try
        {
            // Needs a public no-argument constructor; any failure is logged and gives null.
            return (MarkupEntityImpl) Class.forName(className).newInstance();
        }
        catch (Exception e)
        {
            Messages.error("Unable to create markup entity " + className, e);
            return null;
        }
    }

    private MarkupEntitySpec bindSpec(MarkupEntitySpec spec)
    {
        // Only missing fields are filled, and the spec itself is changed, not copied.
        if (spec.getMarkupBean() == null)
        {
            spec.setMarkupBean(this);
        }
        if (spec.getMarkup() == null)
        {
            spec.setMarkup(activeMarkup);
        }
        if (spec.getMarkupLayer() == null)
        {
            spec.setMarkupLayer(getActiveMarkupLayer());
        }
        return spec;
    }

    /**
     * Starts the creation of an entity of the current class at a mouse press in draw mode.
     */
    private boolean startCreation()
    {
        MarkupLayer layer = getActiveMarkupLayer();
        // No creation on a missing or read-only layer.
        if (layer == null || layer.isReadOnly())
        {
            return false;
        }
        MarkupEntityImpl entity = newEntity(entityClassName);
        if (entity == null)
        {
            return false;
        }
        // The template is copied and bound to this bean, the active markup and layer, and the
        // current page.
        MarkupEntitySpec spec = new MarkupEntitySpec(entitySpec);
        spec.setMarkupBean(this);
        spec.setMarkup(activeMarkup);
        spec.setMarkupLayer(layer);
        spec.setPage(page);
        // Set before initEntity, so a success or abort reported during initialisation finds the
        // entity.
        creatingEntity = entity;
        entity.setAuthorName(authorName);
        entity.initEntity(spec);
        // The entity takes the mouse itself only if nothing captured it during initialisation, for
        // example through registerPolylineEditor.
        if (!isMouseCaptured() && entity instanceof MouseListener && entity instanceof MouseMotionListener)
        {
            registerCapturedListeners((MouseListener) entity, (MouseMotionListener) entity, null);
        }
        return true;
    }

    /**
     * Called by the entity being created when it is complete: it is added to the active layer (or
     * nested in the entity selected by selectionNestEntity) and selected.
     */
    public void entityCreationSucceeded()
    {
        MarkupEntityImpl entity = creatingEntity;
        // Cleared before anything else, so a second report finds no entity and returns.
        creatingEntity = null;
        removeCapturedListeners();
        if (entity == null)
        {
            return;
        }
        if (nestParent != null)
        {
            MarkupEntityImpl parent = nestParent;
            nestParent = null;
            // The parent is selected so the tool can attach the new entity to it as a child.
            tool.selectEntity(parent);
            tool.addChildToSelected(entity);
        }
        else
        {
            addMarkupEntity(entity, -1);
        }
        repaint();
    }

    public void entityCreationAborted()
    {
        creatingEntity = null;
        // Also clears a pending nest parent, so the next creation is added normally.
        nestParent = null;
        removeCapturedListeners();
        notifyListeners(MarkupEvent.ONCANCEL, null);
        repaint();
    }

    public MouseListener getMouseListener()
    {
        return mouseHandler;
    }

    public MouseMotionListener getMouseMotionListener()
    {
        return mouseHandler;
    }

    /**
     * Mouse and key events of the view: captured listeners first, then the point filter, then
     * the selection tool in select mode or entity creation in draw mode.
     */
    private class BeanMouseHandler implements MouseListener, MouseMotionListener, KeyListener
    {
        /**
         * Presses in mode 'D' start a creation and go to whatever listener the new entity
         * captured; if it captured none, the press goes nowhere.
         */
        private MouseListener target(boolean press)
        {
            if (capturedMouseListener != null)
            {
                return capturedMouseListener;
            }
            if (mousePointFilter != null && mousePointFilter.isActive())
            {
                return mousePointFilter;
            }
            if (actionMode == 'S')
            {
                return tool;
            }
            if (actionMode == 'D' && press && startCreation())
            {
                return capturedMouseListener;
            }
            return null;
        }

        private MouseMotionListener motionTarget()
        {
            if (capturedMotionListener != null)
            {
                return capturedMotionListener;
            }
            if (mousePointFilter != null && mousePointFilter.isActive())
            {
                return mousePointFilter;
            }
            // Motion never starts a creation; in draw mode without a captured listener it goes
            // nowhere.
            return (actionMode == 'S') ? tool : null;
        }

        public void mousePressed(MouseEvent e)
        {
            MouseListener l = target(true);
            if (l != null) l.mousePressed(e);
        }

        public void mouseReleased(MouseEvent e)
        {
            MouseListener l = target(false);
            if (l != null) l.mouseReleased(e);
        }

        public void mouseClicked(MouseEvent e)
        {
            MouseListener l = target(false);
            if (l != null) l.mouseClicked(e);
        }

        public void mouseEntered(MouseEvent e)
        {
            MouseListener l = target(false);
            if (l != null) l.mouseEntered(e);
        }

        public void mouseExited(MouseEvent e)
        {
            MouseListener l = target(false);
            if (l != null) l.mouseExited(e);
        }

        public void mouseMoved(MouseEvent e)
        {
            MouseMotionListener l = motionTarget();
            if (l != null) l.mouseMoved(e);
        }

        public void mouseDragged(MouseEvent e)
        {
            MouseMotionListener l = motionTarget();
            if (l != null) l.mouseDragged(e);
        }

        private KeyListener keyTarget()
        {
            if (capturedKeyListener != null)
            {
                return capturedKeyListener;
            }
            // Keys skip the point filter: captured key listener first, then the tool in select
            // mode.
            return (actionMode == 'S') ? tool : null;
        }

        public void keyPressed(java.awt.event.KeyEvent e)
        {
            KeyListener l = keyTarget();
            if (l != null) l.keyPressed(e);
        }

        public void keyReleased(java.awt.event.KeyEvent e)
        {
            KeyListener l = keyTarget();
            if (l != null) l.keyReleased(e);
        }

        public void keyTyped(java.awt.event.KeyEvent e)
        {
            KeyListener l = keyTarget();
            if (l != null) l.keyTyped(e);
        }
    }

    // ------------------------------------------------------------------ painting

    /**
     * A graphics on the graphics source with the world to device transform set, or null when the
     * source cannot give one.
     */
    public CGraphics2D createGraphics()
    {
        if (graphicsSource == null)
        {
            return null;
        }
        Graphics g = graphicsSource.getGraphics();
        if (g == null)
        {
            return null;
        }
        CGraphics2D cg = Graphics2DFactory.createGraphics2D(g);
        // Entities draw in world units; the transform maps them to the device.
        cg.setTransform(getWorldToDevice());
        // selected entities and rubber bands are XOR-drawn against the background of the view
        cg.setBackground(graphicsSource.getBackground());
        return cg;
    }

    public void paint(Graphics g)
    {
        if (g == null)
        {
            return;
        }
        // Paints the current page with the current view transform.
        paint(g, getWorldToDevice(), page);
    }

    public void paint(Graphics g, Transform2D transform, int page)
    {
        CGraphics2D cg = Graphics2DFactory.createGraphics2D(g);
        cg.setTransform(transform);
        if (graphicsSource != null)
        {
            cg.setBackground(graphicsSource.getBackground());
        }
        // Markups are painted in list order, so later ones cover earlier ones; the tool draws
        // last, over all markups.
        for (int i = 0; i < markups.size(); i++)
        {
            MarkupImpl m = (MarkupImpl) markups.elementAt(i);
            if (m.isVisible())
            {
                m.draw(cg, page);
            }
        }
        tool.draw(cg, page);
    }

    public void renderOntoGraphics(Graphics g, RenderOptions options)
    {
        paint(g);
    }

    public void repaint()
    {
        if (graphicsSource != null)
        {
            graphicsSource.repaint();
        }
    }

    void refreshEntityArea(MarkupEntityImpl entity)
    {
        if (graphicsSource == null || entity == null)
        {
            return;
        }
        // Without bounds the whole view is repainted.
        PAN_CtlRange r = entity.getBoundingRect();
        if (r == null)
        {
            repaint();
            return;
        }
        r = new PAN_CtlRange(r);
        worldToDevice(r);
        // The device box is padded by 8 pixels on each side; for example min (10,20) with size 30
        // x 40 repaints (2,12) with size 46 x 56.
        graphicsSource.repaint((int) r.min.x - 8, (int) r.min.y - 8, (int) r.width() + 16, (int) r.height() + 16);
    }

    public void showToolTipWindow(MarkupEntity entity)
    {
        // The text is limited to 80 characters by the entity's getTooltipText.
        if (graphicsSource instanceof javax.swing.JComponent && entity != null)
        {
            ((javax.swing.JComponent) graphicsSource).setToolTipText(entity.getTooltipText(80));
        }
    }

    public void unshowToolTipWindow(MarkupEntity entity)
    {
        if (graphicsSource instanceof javax.swing.JComponent)
        {
            ((javax.swing.JComponent) graphicsSource).setToolTipText(null);
        }
    }
}
