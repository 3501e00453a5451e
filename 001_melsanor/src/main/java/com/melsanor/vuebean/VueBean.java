package com.melsanor.vuebean;

import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.collaboration.CollaborationDisabledException;
import com.melsanor.common.Configuration;
import com.melsanor.common.EcadConfiguration;
import com.melsanor.core.Authorization;
import com.melsanor.core.ClbBeanID;
import com.melsanor.core.CompareState;
import com.melsanor.core.ConvertOptions;
import com.melsanor.core.DMSRemoteException;
import com.melsanor.core.DocID;
import com.melsanor.core.DocumentInfo;
import com.melsanor.core.DocumentInsertionInfo;
import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_BLOCK;
import com.melsanor.core.PAN_BOOKMARK;
import com.melsanor.core.PAN_CtlDimensions;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_CtlSearchInfo;
import com.melsanor.core.PAN_CtlShowEntity;
import com.melsanor.core.PAN_Format;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.PAN_LINK;
import com.melsanor.core.PAN_RESOURCEINFO;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.PAN_VIEW;
import com.melsanor.core.PAN_VIEWPORT;
import com.melsanor.core.PAN_XREF;
import com.melsanor.core.Property;
import com.melsanor.core.RenderOptions;
import com.melsanor.core.ViewState;
import com.melsanor.core.VueRemoteException;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.gui.GUIFactory;
import com.melsanor.job.JobGroup;
import com.melsanor.jvue2d.EDADesignInfo;
import com.melsanor.jvue2d.Vue2DModel;
import com.melsanor.markupbean.Markup;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.model.EnhancedCmfPage;
import com.melsanor.model.LoadContext;
import com.melsanor.model.Page;
import com.melsanor.model.VueDocument;
import com.melsanor.util.Messages;
import com.melsanor.util.Product;
import com.melsanor.util.Profile;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;
import com.melsanor.view.BaseViewer;
import com.melsanor.view.BufferedViewer;
import com.melsanor.view.PainterComponentFactory;
import com.melsanor.view.RenderTarget;
import com.melsanor.view.Watermark;
import com.melsanor.graphics.TransformPair;
import com.melsanor.graphics.ViewportTransform;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueEventBroadcaster;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vueconnection.ServerControl;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.Beans;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Stack;
import java.util.Vector;

/**
 * The class VueBean displays documents and provides operations for adjusting the view, panning, zooming,
 * changing pages, overlays, markups, conversions and collaboration.
 * @see ScrolledComponent 
 */
public class VueBean extends ScrolledComponent
    implements RMBTrigger, RenderTypes
{
    private final static String EVALUATION_WARNING = "Evaluation copy";
    private final static Dimension DEFAULT_SIZE = new Dimension(650, 440);

    /**
     * Upload prefix.
     */
    public static final String UPLOAD = "upload://";

    private static final Object MARKUP_SUFFIX_LOCK = new Object();
    private static int markupSuffixCounter = 1;

    static final long serialVersionUID = 699297036032778734L;

    // bean passive parts
    private VueBeanController m_controller = null; 
    private BaseViewer m_view = null;
    private ViewportTransform m_transform = null;
    private ServerControl m_control = null;
    private VueDocument m_document = null;
    private final Object m_documentLock = new Object();
    private final Vector m_overlays = new Vector();
    private VueEventBroadcaster m_broadcaster;
    private final Object m_broadcasterLock = new Object();
    private VueMouseToolManager m_mtm;

    private ScrollbarManager m_glassPane = null;

    // the job group for all async calls, created on first request
    private JobGroup m_jobGroup = null;

    // DMS ID
    private String m_dms = null;

    // bean state formats variables
    private String m_state = "CLIENT_IDLE";
    private final Hashtable m_supFormats = new Hashtable(21);
    private String m_format = "";

    // bean settings
    private boolean m_emfEnabled = false;

    // other classes
    private MarkupBean m_markupBean = null;
    private boolean m_isMarkupVisible = true;
    // RTC class
    private CollaborationBean m_clbBean = null;

    private String m_user = null;
    private Profile m_profile = null;
    //store the password in memory only
    private String m_filePassword = null;
    private boolean m_clientAreaHeavy = false;

    private Component m_3dClientArea = null;
    private Component m_2dClientArea = null;

    // history of view extents
    private Stack m_extentsStack = new Stack ();

    /*
     * Constructor: creates a VueBean component to render/edit vector and raster files.
     */
    public VueBean()
    {
        this("AUTO");
    }

    /*
     * Constructor: creates a VueBean component using the specified format to render vector and raster files.
     */
    public VueBean(String format)
    {
        // Debug level 200 forces tiled rendering whatever format is requested.
        if (Messages.getDebugLevel() == 200)
        {
            Messages.debugMsg("VueBean::VueBean : forcing format to tiled");
            format = "TILED";
        }

        m_2dClientArea = new ClientArea(this);

        //General initialization
        if (Beans.isDesignTime())
        {
            setSize(new Dimension(210, 140));
        }
        else
        {
            setSize(DEFAULT_SIZE);
        }
        
        setVueEventBroadcaster (new VueEventBroadcaster ());
        setLayout(new BorderLayout());
        setClientArea( m_2dClientArea );

        if (!Beans.isDesignTime())
        {
            // There is no glass pane at design time, so the methods that use m_glassPane directly
            // would fail there.
            m_glassPane = new ScrollbarManager(this);
        }

        initSupportedFormats();
        applyFormat(format);

        m_controller = new VueBeanController(this);
        setServerControl(new ServerControl());

        m_view = new BufferedViewer(this);
        m_transform = new ViewportTransform();

        // The default device extents match the initial size, so that the transform has a view
        // rectangle before the first layout.
        applyDeviceExtents(new Rectangle(DEFAULT_SIZE));

        m_mtm = new VueMouseToolManager(this);
        updateMouseListeners();

        setLookAheadEnabled(false);
    }

    /*
     * Returns the lock used by the bean when synchronizing access to the document.
     */
    private final Object getDocumentLock()
    {
        return m_documentLock;
    }

    /*
     * Returns the document object.
     */
    public VueDocument getDocument()
    {
        synchronized(getDocumentLock())
        {
            return m_document;
        }
    }

    /*
     * Sets the specified document object.
     */
    protected void setDocument( VueDocument doc )
    {
        synchronized(getDocumentLock())
        {
            m_document = doc;
        }
    }

    public void setProfile( Profile p )
    {
        if (p == null)
        {
            throw new NullPointerException("Attempting to set a null profile");
        }
        m_profile = p;
    }

    public Profile getProfile()
    {
        if (m_profile != null)
        {
            return m_profile;
        }

        return getServerControl().getProfile();
    }

    final Product getProduct()
    {
        return Product.getProduct();
    }

    /*
     * Returns the VueBeanController object created for this VueBean component.
     */
    public VueBeanController getController()
    {
        return m_controller;
    }

    /*
     * Returns the BaseViewer object created for this VueBean component.
     */
    public BaseViewer getViewer()
    {
        return m_view;
    }

    /*
     * Sets the BaseViewer object for this VueBean component.
     */
    protected void setViewer(BaseViewer viewer)
    {
        if (m_view == viewer)
        {
            return;
        }
        
        VueEventBroadcaster bcaster = getVueEventBroadcaster();
        if (m_view != null && bcaster != null)
        {
            bcaster.removeModelListener( m_view );
        }
        
        m_view = viewer;
        
        if (m_view != null && bcaster != null)
        {
            bcaster.addModelListener( m_view );
        }
    }

    
    /*
     * Returns the viewport transform of this VueBean component.
     */
    private    ViewportTransform getTransform() {
        return m_transform;
    }

    
    
    /*
     * Creates a Transform2D object for this VueBean component.
     */
    private Transform2D createTransform2D()
    {
        return new Transform2D(getTransform().getInverseTransform());
    }

    /*
     * Returns the render target for this display.
     */
    private RenderTarget getDisplayModel()
    {
        // A missing document or page gives a null render target.
        try
        {
            return getDocument().getCurrentPage().getView();
        }
        catch (NullPointerException e)
        {
            return null;
        }

    }

    /*
     * Gets the model object of the current page.
     */
    LoadContext getModelObject()
    {
        try
        {
            return getDocument().getCurrentPage().getModel();
        }
        catch (NullPointerException e)
        {
            return null;
        }

    }

    /*
     * Gets the graphic model of the current page.
     */
    private final TransformPair getGraphicsModel()
    {
        LoadContext model = getModelObject();
        if (model instanceof TransformPair)
        {
            return (TransformPair)model;
        }

        return null;
    }

    
    /*
     * Releases the document, glass pane, viewer, collaboration bean and overlays.
     */
    public void destroy()
    {
        // The file lock keeps teardown from overlapping a file load or page change.
        synchronized (getFileLock())
        {
            if (getDocument() != null)
            {
                getDocument().dispose();
                setDocument( null );
            }

            if (m_glassPane != null)
            {
                m_glassPane.dispose();
                m_glassPane = null;
            }

            getViewer().dispose();

            if( getCollaborationBean() != null )
            {
                getCollaborationBean().destroy( false );
            }

            for(int i=0; i<m_overlays.size(); i++)
            {
                ((Overlay)m_overlays.elementAt(i)).release();
            }
            m_overlays.removeAllElements();
        }
    }

    /*
     * Returns the server control object for the VueBean component.
     */
    public ServerControl getServerControl()
    {
        return m_control;
    }

    /*
     * Sets the server control object for the VueBean component.
     */
    public void setServerControl(ServerControl serverControl)
    {
        m_control = serverControl;
        updateBackground( false );
    }

    /*
     * Returns the DMS ID associated with this VueBean component.
     */
    public String getDMS()
    {
        return m_dms;
    }

    /*
     * Sets the specified DMS ID with this VueBean component.
     */
    public void setDMS(String dms)
    {
        m_dms = dms;
    }

    private Object getBroadcasterLock()
    {
        return m_broadcasterLock;
    }

    /*
     * Returns the registered VueEventBroadcaster object for the VueBean component. 
     * This object is used to send/receive messages between the VueBean and its listeners (or be notified of VueEvents).
     */
    public VueEventBroadcaster getVueEventBroadcaster()
    {
        synchronized(getBroadcasterLock())
        {
            return m_broadcaster;
        }
    }

    /*
     * Registers the specified VueEventBroadcaster object for this VueBean component.
     */
    public void setVueEventBroadcaster(VueEventBroadcaster broadcaster)
    {
        synchronized(getBroadcasterLock())
        {
            // A null broadcaster is ignored so that the viewer always keeps a broadcaster to
            // listen to.
            if (broadcaster != null)
            {
                if (m_broadcaster != null)
                {
                    m_broadcaster.removeModelListener( getViewer() );
                }
                
                m_broadcaster = broadcaster;
                m_broadcaster.addModelListener( getViewer() );
            }

        }

    }

    // BEAN SPECIFIC INTERFACE

    /*
     * Does nothing.
     */
    public void setThreadGroup(ThreadGroup aGroup)
    {
    }

    /*
     * Returns the thread group
     */
    public ThreadGroup getThreadGroup()
    {
        return getRootJobGroup().getThreadGroup();
    }

    /*
     * Registers the specified JobGroup object for this VueBean component.
     */
    public void setRootJobGroup(JobGroup group)
    {
        if (group != null)
        {
            // A replaced job group is killed so that its jobs do not outlive it.
            if (m_jobGroup != null)
            {
                Messages.debugMsg("Beware: you are replacing a valid JobGroup in the bean.");
                m_jobGroup.kill(false);
            }

            m_jobGroup = group;
        }
    }

    /*
     * Returns the JobGroup object for this VueBean component.
     */
    public JobGroup getRootJobGroup()
    {
        if (m_jobGroup == null)
        {
            // The root job group is found through the parent, so it can only be created once the
            // bean is in a container.
            if (getParent() == null)
            {
                throw new IllegalStateException("VueBean does not have a parent yet");
            }

            m_jobGroup = JobGroup.getRootJobGroup(this);
        }

        return m_jobGroup;
    }

    /*
     * Initialize a hash table holding a list of supported formats for this VueBean component.
     */
    private void initSupportedFormats()
    {
        m_supFormats.put("AUTO", new Integer(0));
        m_supFormats.put("METAFILE", new Integer(1));
        m_supFormats.put("TILED", new Integer(2));
        m_supFormats.put("BITMAP", new Integer(3));
        m_supFormats.put("NATIVE", new Integer(4));

        // aliases
        m_supFormats.put("JPG" , new Integer(2));
        m_supFormats.put("PNG" , new Integer(2));
        m_supFormats.put("PMF" , new Integer(1));
        m_supFormats.put("WMF" , new Integer(1));
        m_supFormats.put("CMF" , new Integer(1));
    }

    /*
     * Returns the format type supported for this VueBean component.
     */
    public int getFormatType()
    {
        // An unknown stored name gives a null here, and the catch maps it to 0 (AUTO).
        Integer i = (Integer)m_supFormats.get(m_format);
        try
        {
            return i.intValue();
        }
        catch (Exception e)
        {
            return 0;
        }

    }

    /*
     * Sets the format type supported for this VueBean component.
     */
    public void setRenderingFormat(String level)
    {
        applyFormat(level);
    }

    /*
     * Applies the format type for this VueBean component.
     */
    void applyFormat(String level)
    {
        String formatName = level.toUpperCase();

        // TILED and METAFILE are stored under their aliases PNG and CMF.
        if (formatName.equals("TILED") )
            formatName = "PNG";
        if (formatName.equals("METAFILE") )
            formatName = "CMF";

        if (m_supFormats.containsKey(formatName))
        {
            m_format = formatName;
        }
        else
        {
            // if invalid format levels are used take one supported
            Enumeration enum2 = m_supFormats.keys();
            if (enum2.hasMoreElements())
            {
                m_format = (String) enum2.nextElement();
            }
            //default
            else
            {
                m_format = "AUTO";
            }
        }
    }

    /*
     * Returns the current format type set for this VueBean component.
     */
    public String getRenderingFormat()
    {
        switch (getFormatType())
        {
            case 0:
                return "AUTO";
            case 1:
                return "METAFILE";
            case 2:
                return "TILED";
            case 3:
                return "BITMAP";
            case 4:
                return "NATIVE";
            default:
                return "AUTO";
        }

    }

    /*
     * Returns the format supported by this VueBean component.
     */
    String getFormat()
    {
        return m_format;
    }

    // EMF
    /*
     * Enables/disables EMF metafiles.
     */
    public void setEMFEnabled(boolean e)
    {
        m_emfEnabled = e;
    }

    /*
     * Is EMF metafiles enabled?
     */
    public boolean isEMFEnabled()
    {
        return m_emfEnabled;
    }

    /**
     * Creates a server clone of the instance, including its overlays and markups.
     *
     * @return A VueBean object configured for a server clone
     */
    public VueBean createServerClone()
    {
        // This prints the current stack trace to standard error on every call.
        Thread.dumpStack();

        VueBean clone = new VueBean(getFormat());
        copyStateTo(clone);

        //clone main image
        VueDocument doc = getDocument().cloneDocument(clone);
        if (doc != null)
        {
            clone.setDocument(doc);


            Overlay[] olays = getOverlays();
            for(int i = 0; olays != null && i < olays.length; i++ )
            {
                clone.addOverlayInternal(olays[i].createServerClone(clone));
            }

            if (this.isMarkupModeEnabled())
            {
                clone.setMarkupBeanInternal(new MarkupBean (getMarkupBean (), clone.getClientArea()));
                clone.setMarkupVisibleInternal (isMarkupVisible (), false);
            }
        }
        return clone;
    }

    /*
     * Copies the state of this VueBean to the specified cloned VueBean.
     */
    protected final void copyStateTo(VueBean cloned)
    {
        //clone the current transform i.e. offset, scale etc.
        cloned.getTransform().copyFrom(getTransform());

        cloned.setShareableComponent(getShareableComponent());
        cloned.getClientArea().setSize(getClientArea().getSize());

        // The clone shares this bean's job group and server control rather than getting its own.
        cloned.setRootJobGroup(getRootJobGroup());
        cloned.setServerControl(getServerControl());
    }

    /**
     * Create a duplicate (client clone) instance of an image with all attached overlays.
     *
     * @return A new VueBean component
     */
    public VueBean createClientClone()
    {
        return createClientClone(false);
    }

    /*
     * Creates a client clone instance of an image with all attached overlays.
     */
    public VueBean createClientClone(boolean realtime)
    {
        VueBean clone = new VueBean(getFormat());

        copyStateTo(clone);

        VueDocument cloneProxy = getDocument().createDerivedDocument(clone, realtime);

        if (cloneProxy != null)
        {
            clone.setDocument(cloneProxy);

            Overlay[] olays = getOverlays();
            for(int i = 0; olays != null && i < olays.length; i++ )
            {
                clone.addOverlayInternal(olays[i].createClientClone(clone));
            }

            if (this.isMarkupModeEnabled())
            {
                clone.setMarkupBeanInternal(new MarkupBean (getMarkupBean (), clone.getClientArea()));
                clone.setMarkupVisibleInternal (isMarkupVisible (), false);
            }

        }

        return clone;
    }

    /*
     * Destroys the specified VueBean instance.
     */
    public void destroyServerClone(VueBean instance)
    {
        instance.destroy();
    }

    /**
     * Draw the file to the specified Graphics object.
     *
     * @param graphics -- <code>java.awt.Graphics</code>
     *            The object to be drawn onto
     * @param options RenderOptions object
     * @return Rendering result
     * @exception InterruptedException if rendering is interrupted
     */
    public boolean renderOntoGraphics(Graphics graphics, RenderOptions options)
        throws InterruptedException
    {
        Messages.debugMsg(new StringBuffer().append("VueBean.renderOntoGraphics(").append(graphics).append(", ").append(options).append(")").toString());
        if( getDocument() == null )
        {
            return false;
        }

         if( options.getPrintInfo() != null )
         {
             // The print path renders with a copy of the options through the controller; direct
             // rendering counts as successful only on status 3.
             options.setSource(options.getSource());
             return printHighRes(options);
         }
         else
         {
            Messages.debugMsg(new StringBuffer().append("VueBean.renderOntoGraphics(").append(options.getSource()).append(")").toString());
            return getViewer().renderFrame(graphics, options ) == 3;
        }
    }

    /*
     * Prints the VueBean instance for higher resolution.
     */
    private boolean printHighRes( RenderOptions options )
    {
        RenderOptions printOptions = new RenderOptions( options );
        return getController().printHighRes( printOptions );
    }

    // option manipulations with helpers
    /*
     * Returns the default RenderOptions object for this VueBean component.
     */
    public RenderOptions getRenderOptions()
    {
        RenderOptions options;

        if (getDocument() != null)
        {
            options = getDocument().getRenderOptions();
        }
        else
        {
            options = new RenderOptions();
        }

        int b = 0;
        Color background = getBackground();
        if (background != null)
        {
            // The background colour is passed as a Windows-style RGB value, or 0 when no
            // background is set.
            b = Util.jToWinRGB(background.getRGB());
        }
        options.setBackground(b);

        options.setPageSize(getPageSize());
        options.setRotate(getRotate());
        options.setFlip(getFlip());

        // create options for entity selection
        if (isEcadPage() && getController().get2DController().getSelector().count() > 0)
        {

            EcadConfiguration config = new EcadConfiguration();
            config.setProfile(getProfile() );

            if(config.getSelectionHighlight() == 1 )
            {
                options.enableMode(4194304);
                options.setDimLevel(config.getUnselectedDimlevel());
            }
         }

        return options;
    }

    /*
     * Returns view option settings for this VueBean component
     */
    RenderOptions createViewRenderOptions()
    {
        PAN_CtlRange clipRange = getTransform().getClipRange();
        if ( clipRange == null || !clipRange.isValidRange() )
        {
            Messages.debugMsg(20,  "Invalid view extents !!!");
            return null;
        }
        RenderOptions ro = getRenderOptions();
        ro.setSource( clipRange );
        ro.setDestination( getTransform().getViewRectangle());
        ro.setComponent( getClientArea() );

        return ro;
    }

    /*
     ***********
     * RMBTrigger
     ***********
     */

    /**
     * Does nothing.
     */
    public void setOwner(Container owner)
    {
    }

    /**
     * Always returns null.
     */
    public Container getOwner()
    {
        return null;
    }

    /**
     * Repaints by calling paint.
     */
    public void update(Graphics aGraphics)
    {
        paint(aGraphics);
    }

    /*
     * Context name used when there is an entity selection.
     */
    final private static String ENTITIES_CONTEXT = "ENTITYSELECT";

    public String getContextName( Component source )
    {
        // The order matters: PMI selection is checked before compare state, and markup annotation
        // mode (action 'A') suppresses the popup.
        if( !isMarkupModeEnabled() && is3dPage() && getController().get3DController().getSelector().get() != null )
            {
            if( getController().get3DController().isAllSelectedPMI() )
                return "PMISELECT";
            CompareState compareState = getController().get3DController().getSelectedCompareState();
            if( compareState != null
                && (compareState.getState() == 2 || compareState.getState() == 4) )
                return "COMPARESELECT";
            return "SELECT";
            }
        else if ( getMarkupBean() != null && getMarkupBean().getActionMode() == 'A' )
        {
            return null;
        }
        else if (getModelObject () instanceof Vue2DModel)
        {
            if ( ((Vue2DModel)getModelObject ()).getSelector().get() != null )
                    return ENTITIES_CONTEXT;

        }
        return "";
    }

    /**
     * Returns the component that can trigger the popup menu.
     */
    public Component getPopupComponent(int nbr)
    {
        return getClientArea();
    }

    /**
     * Number of registered context for this trigger.
     */
    public int getNumContexts()
    {
        return 1;
    }

    /**
     * Sets the client area used to render the VueBean component; off the event dispatch thread
     * the change is made through it.
     */
    void setClientArea(Component c)
    {
        // Off the event dispatch thread, once a client area exists, the switch is run
        // synchronously on the dispatch thread.
        if( c != null && c != getClientArea() )
        {
            if( getClientArea() != null && !GUIFactory.getUtilities().isEventDispatchThread() )
             {
                try{
                GUIFactory.getUtilities().invokeAndWait(new ComponentRefreshTask(this, c ));
                } catch (Exception ex ){
                     Messages.error("Failed to set client area", ex);
                }

             }
             else
                applyClientArea(c);
        }
    }

    final void applyClientArea(Component c)
    {
        Component oldCa = getClientArea();
        super.setClientArea(c);


        if( getViewer() != null )
        {
            getViewer().setComponent( c );
        }



        if (getGlassPane() != null)
        {
            getGlassPane().attachTo( oldCa);
        }

        // The event carries the previous area so that listeners can move off it.
        if (oldCa != c)
        {
            notifyVueEvent( VueEvent.VIEWEVENT, VueEvent.ONCLIENTAREACHANGED, oldCa);
        }
    }

    Component createClientArea(Component component)
    {
        return createClientAreaComponent(component, isClientAreaHeavyWeight());
    }

    Component createClientAreaComponent(Component component, boolean isHeavy)
    {
        Component cli = PainterComponentFactory.createPainterComponent( component, new RenderPainter( this ), isHeavy );
        cli.setBackground(getBackground());
        return cli;
    }

    public Component get3DClientArea()
    {
        if (m_3dClientArea == null)
        {
            // Double-checked creation under a private lock ensures only one 3D client area is
            // made.
            synchronized(m_3dClientAreaLock)
            {
                if (m_3dClientArea == null)
                {
                    m_3dClientArea = createClientArea(null);
                }
            }
        }

        return m_3dClientArea;
    }

    void setClientArea3D(Component c)
    {
        if (m_3dClientArea != c)
        {
            Component oldClient = m_3dClientArea;
            m_3dClientArea = c;
            // The shown area is swapped only when the replaced 3D area was the one being
            // displayed; a null area falls back to 2D.
            if (getClientArea() == oldClient)
            {
                if (m_3dClientArea != null)
                {
                    setClientArea(m_3dClientArea);
                }
                else
                {
                    setClientArea(m_2dClientArea);
                }

            }

        }

    }

    Component get2DClientArea()
    {
        return m_2dClientArea;
    }


    public final void setupClientArea()
    {
        Component client = null;

        if (is3dPage())
        {
            client = get3DClientArea();
        }
        else
        {
            client = get2DClientArea();
        }

        setClientArea(client);
    }


    public void setClientAreaToHeavyWeight(boolean v)
    {
        m_clientAreaHeavy = v;
    }

    public boolean isClientAreaHeavyWeight()
    {
        return m_clientAreaHeavy;
    }

    private final Object m_3dClientAreaLock = new Object();

    /*
     * Handles the painting of a VueBean component.
     */
    final void paintContents(Graphics aGraphics)
    {
        notifyVueEvent(VueEvent.VIEWEVENT, VueEvent.ONBEGINPAINT);

        Dimension dim = getSize();
        Color bck = getBackground();
        RenderTarget model = getDisplayModel();
        // An unsupported render target gets a background fill, and the viewer paints it instead of
        // rendering a frame.
        boolean supported = model == null ? false : model.isSupported();

        if (bck != null && !supported)
        {
            aGraphics.setColor(bck);
            aGraphics.fillRect(0, 0, dim.width, dim.height);
        }

        if (Beans.isDesignTime())
           aGraphics.drawRect(0, 0, dim.width - 1, dim.height - 1);

        if (getDocument() == null || getDocument().getCurrentPage() == null)
           return;
        // the view extents might not be applied to the VueBean yet
        if (!hasValidExtents())
        {
            return;
        }

        int status = 0;
		RenderOptions ro = createViewRenderOptions();
		if (ro != null)
		{
			// The state moves to refreshing only from idle.
			setState("STATE_REFRESHING", "CLIENT_IDLE");
			try
			{
				if (supported)
				{
					ro.setFillBackground(false);
					status = getViewer().renderFrame(aGraphics, ro);
				}
				else
					status = getViewer().paint(aGraphics, ro);
			}
			catch (Throwable t)
			{
				Messages.debugMsg("Error in renderOntoGraphics", t);
			}
		}

		if (isMarkupModeEnabled() && isMarkupVisible())
		{
			getMarkupBean().paint(aGraphics);
		}

        notifyListeners(new VueEvent( VueEvent.VIEWEVENT, VueEvent.ONENDPAINT, this, aGraphics, true) );

        // Status 3 means the frame finished; only then does the state return to idle and the
        // end-of-paint event fire.
        if( status == 3 )
        {
            setState("CLIENT_IDLE", "STATE_REFRESHING");
            notifyListeners(new VueEvent( VueEvent.VIEWEVENT, VueEvent.ONREFRESHED, this, aGraphics, true) );
        }
    }

    /*
     * Checks for valid view extents for this VueBean component.
     */
    private boolean hasValidExtents()
    {
        if (getTransform().getClipRange() == null)
        {
            return false;
        }
        return true;
    }

    private ScrollbarManager getGlassPane()
    {
        return m_glassPane;
    }
    
    /*
     * Returns the glass pane mouse listener, or null if there is no glass pane.
     */
    public MouseListener getDefaultMouseListener()
    {
        if (getGlassPane() != null)
        {
            return getGlassPane().getMouseListener();
        }
        return null;
    }

    public MouseMotionListener getDefaultMouseMotionListener()
    {
        if (getGlassPane() != null)
        {
            return getGlassPane().getMouseMotionListener();
        }
        return null;
    }

    public void addMouseListener(MouseListener listener)
    {
        super.addMouseListener(listener);
        
        if (listener != null)
        {
            notifyVueEvent(VueEvent.VIEWEVENT, VueEvent.ONMOUSELISTENERADDED, listener);
        }
    }
    
    /*
     * Sets the default mouse listener for this VueBean.
     */
    public MouseListener setMouseListener()
    {
        return setMouseListener(null);
    }

    /*
     * Sets the specified mouse listener for this VueBean and returns the previous one.
     */
    public MouseListener setMouseListener(MouseListener aListener)
    {
        MouseListener old = null;
        
        // Callers must have a glass pane; at design time there is none.
        synchronized (m_glassPane.getLock())
        {
            if (aListener == null)
            {
                aListener = m_mtm.getDefaultListener();
            }
            
            old = m_glassPane.swapMouseListener(aListener);
        }
        
        if (old != aListener)
        {
            notifyVueEvent(VueEvent.VIEWEVENT, VueEvent.ONMOUSEMODECHANGED, aListener);
        }
        
        return old;
    }

    /*
     * Sets the specified mouse motion listener for this VueBean and returns the previous one.
     */
    public MouseMotionListener setMouseMotionListener(MouseMotionListener aListener)
    {
        MouseMotionListener old = null;
        
        synchronized (m_glassPane.getLock())
        {
            if (aListener == null)
            {
                aListener = m_mtm.getDefaultMotionListener();
            }
            
            old = m_glassPane.swapMouseMotionListener(aListener);
        }
        
        if (old != aListener)
        {
            notifyVueEvent(VueEvent.VIEWEVENT, VueEvent.ONMOUSEMODECHANGED, aListener);
        }
        
        return old;
    }
    
    /*
     * Sets the default mouse motion listener for this VueBean instance.
     */
    public MouseMotionListener setMouseMotionListener()
    {
        return setMouseMotionListener(null);
    }

    /*
     * Sets the default mouse listeners for this VueBean instance.
     */
    public void setDefaultMouseListeners()
    {
        setMouseListener(null);
        setMouseMotionListener(null);    
    }
    /**
     * Adds a MouseListener to each child component of the VueBean.
     *
     * @param l The MouseListener to add
     */
    public void addVueBeanMouseListener(MouseListener l)
    {
        Component[] children = getComponents();
        for(int i = 0; i < children.length; i++)
        {
            children[i].addMouseListener(l);
        }
    }

    public void removeVueBeanMouseListener(MouseListener l)
    {
        Component[] children = getComponents();
        for(int i = 0; i < children.length; i++)
        {
            children[i].removeMouseListener(l);
        }
    }

    /*
     * Sets the cursor for the client area of the VueBean.
     */
    public void setClientCursor(Cursor c)
    {
        try
        {
             m_glassPane.applyCursor(c);
        }
        catch (NullPointerException e)
        {
        }

    }

    // update operations that can refresh the view window
    /**
     * Updates the content to the current page setting.
     */
    public void refresh()
    {
        regenerate(false);
    }

    /**
     * Regenerates current page.
     * @param stream - true to recalculate the current page extents instead of reloading the page.
     */
    public void regenerate( boolean stream )
    {
        if (getDocument() == null)
        {
            return;
        }

        synchronized (getFileLock())
        {
            try
            {
                if( !stream )
                {
                    // A full regenerate reloads the base page and every overlay; the stream mode
                    // only recalculates the extents of the current page.
                    getDocument().reloadCurrentPage();

                    Overlay[] olays = getOverlays();
                    for(int i = 0; olays != null && i < olays.length; i++ )
                    {
                        if( olays[i] != null && olays[i].getDocument() != null )
                            olays[i].getDocument().reloadCurrentPage();
                        else
                            Messages.debugMsg(10, "WARNING : Found an invalid overlay");
                    }

                    if( is3dPage() && !getDocument().isReadOnly() )
                    {
                        getController().setDefaultView();
                        updateMarkupBean();
                    }

                }
                else
                {
                    // The model is suspended while the extents are recalculated.
                    getModelObject().suspend();
                    try
                    {
                        getDocument().getCurrentPage().recalcPageExtents();
                    }
                    catch (Exception e)
                    {
                        Messages.error("Failed to reload the page info", e );
                    }

                    if( is3dPage() && !getDocument().isReadOnly() )
                    {
                        Page page = getDocument().getCurrentPage();
                        getVueEventBroadcaster().notifyListeners(new VueModelEvent( 10,
                                                                                page,
                                                                                page.getModel()));
                    }
                }

                // Viewer caches are discarded before the refresh so that stale tiles are not
                // reused.
                getViewer().onDispose();
                notifyVueEvent(VueEvent.FILEEVENT, VueEvent.ONREGENERATE, new Boolean( stream ));
            }
            catch (NullPointerException e)
            {
                Messages.error("NullPointerException when trying to refresh", e);
            }

            getViewer().refresh();
        }
    }

    /**
     * Forces a redraw of the entire view window.
     */
    public void redraw()
    {
        getViewer().onDispose();
        notifyVueEvent(VueEvent.VIEWEVENT, VueEvent.ONVIEWCHANGED);
        getViewer().refresh();
    }

    // pan / zoom functionality
    /**
     * Converts the specified point from client coordinates to world coordinates, in place.
     *
     * @param in point to convert
     */
    public void clientToWorld(PAN_CtlPoint in)
    {
        TransformPair model = getGraphicsModel();
        if (model != null)
        {
            model.transformSecond( in, in);
        }
        else
        {
            getTransform().clientToWorld(in);
        }

    }

    /**
     * Converts the specified range from client coordinates to world coordinates, in place.
     *
     * @param in range to convert
     */
    public void clientToWorld(PAN_CtlRange in)
    {
        getTransform().clientToWorld(in);
    }

    /**
     * Converts the specified point from world coordinates to client coordinates, in place.
     *
     * @param in point to convert
     */
    public void worldToClient(PAN_CtlPoint in)
    {
        TransformPair model = getGraphicsModel();

        if (model != null)
        {
            model.transformFirst( in, in);
        }
        else
        {
            getTransform().worldToClient(in);
        }

    }

    /**
     * Converts the specified range from world coordinates to client coordinates, in place.
     *
     * @param in range to convert
     */
    public void worldToClient(PAN_CtlRange in)
    {
        getTransform().worldToClient(in);
    }

    /**
     * Converts the <code>min</code> and <code>max</code> points of the range to world coordinates
     * with a copy of the current transform without rotation and flip.
     *
     * @param inout The range to convert
     */
    public void computeViewExtents(PAN_CtlRange inout)
    {
        // Works on a copy of the transform, so the bean's own rotation and flip are left
        // unchanged.
        ViewportTransform transform = new ViewportTransform( getTransform() );
        transform.setRotationAngle(0.0);
        transform.setFlip(0);
        transform.clientToWorld(inout.min);
        transform.clientToWorld(inout.max);
    }

    /**
     * Does nothing.
     *
     * @param inout The page range
     */
    public void rotateFlip(PAN_CtlRange inout)
    {
    }

    public PAN_CtlRange getViewExtents()
    {
        PAN_CtlRange range = getTransform().getClipRange();
        if( range == null )
        {
            // Without view extents a unit range is returned instead of null.
            range = new PAN_CtlRange(0.0, 0.0, 0.0, 1.0, 1.0, 1.0);
        }
        return range;
    }

    /*
     * Pans the view window to the specified point.
     */
    void panPoint( PAN_CtlPoint in, boolean useBounds )
    {
        PAN_CtlRange range = getTransform().getClipRange();
        if( range == null )
        {
            Messages.debugMsg("ViewExtents not set !!");
            return;
        }

        double width = range.width();
        double height = range.height();

        // Panning keeps the width and height and moves the minimum corner to the point.
        range.min.x = in.x;
        range.min.y = in.y;
        range.max.x = in.x + width;
        range.max.y = in.y + height;

        // Page clamping applies only to files with the layout hint (bit 0x800), and a refused page
        // change cancels the pan.
        if( useBounds && hasLayoutHint() )
        {
            if( !clampToPage( range ))
                return;
        }

        setViewExtents( range );
    }

    /*
     * Applies the specified view extents for this VueBean instance.
     */
    private final void applyViewExtents(PAN_CtlRange range)
    {
        if( range == null || !range.isValidRange() )
        {
           Messages.debugMsg( 20, "Tried to set an invalid range = " + range );
           return;
        }

        // The transform is updated first, so that the markup and layout code that follows sees the
        // new extents.
        getTransform().setRanges(range, getPageSize());

        pushExtents(range);

        if (getDocument() != null)
        {
            if( isMarkupModeEnabled())
            {
                offsetSpreadsheet( range );
                getMarkupBean().setPageSize(getPageSize());
            }

            // Policy 2 (3D pages) has no scrollbar layout to refresh.
            if(getScrollbarPolicy() != 2)
            {
               refreshLayout(false);
            }

            notifyVueEvent(VueEvent.VIEWEVENT, VueEvent.ONVIEWEXTENTS);

            getViewer().refresh();
        }
    }



    /*
     * Offsets the spreadsheet for this VueBean instance and passes the view extents to the markup bean.
     */
    private void offsetSpreadsheet( PAN_CtlRange range )
    {
        PAN_CtlPoint offset = new PAN_CtlPoint(0.0, 0.0);

        if( getFileType() == 4 )
        {
            int[][] dims = getSpreadSheetDimensions();

            if( dims != null && dims.length == 2 )
            {
                int[] cols = dims[0];
                int[] rows = dims[1];

                // The spreadsheet offset shifts the extents by the first row and column, and the
                // markup gets the negated offset.
                offset.setPoint( rows[0], cols[0] );
                range.offset( offset );
                offset.setPoint( -rows[0], -cols[0] );
            }
        }


        getMarkupBean().setProperty( "SpreadsheetOffset", offset );
        getMarkupBean().setViewExtents( range );
    }

    /**
     * Does the layout of the view window.
     */
    public void doLayout()
    {
        Rectangle oldSize = getInnerBounds();
        Rectangle oldClientSize = getClientRect();
        PAN_CtlRange zr = null;
        Rectangle vr = null;

        if (getDocument() != null)
        {
            try
            {
                getGlassPane().updateScrollbars(oldSize);

                zr = getTransform().getClipRange();
                vr = getTransform().getViewRectangle();

            }
            catch (NullPointerException e)
            {
                Messages.debugMsg(10, "Exception caught wile laying out VueBean", e);
                vr = null;
            }

        }

        super.doLayout();

        Rectangle newClientSize = getClientRect();
        try
        {

            // Recomputes the device extents when the inner bounds no longer match the stored view
            // rectangle, or when no view extents exist yet.
            if (!oldSize.equals(vr) || zr == null)
            {
                applyDeviceExtents(oldSize);
                if (vr != null && zr != null)
                {
                    if( is3dPage() )
                    {
                        zr = getController().get3DController().getViewExtents( zr );
                        zr.swapY();
                    }
                    else
                    {
                        // Rescales the previous view extents by the ratio of the new inner size to
                        // the old view rectangle, so the same world scale is kept and only the
                        // visible area grows or shrinks; e.g. a 200-unit wide range in a 400 px
                        // view becomes 300 units wide when the view is resized to 600 px.
                        zr.max.x = zr.min.x + zr.width() * oldSize.width / vr.width;
                        zr.max.y = zr.min.y + zr.height() * oldSize.height / vr.height;
                      }

                    // The 3D controller may return null, in which case the extents are left as
                    // they are.
                    if( zr != null )
                        applyViewExtents(zr);
                }
            }
            else if ( newClientSize != null && !newClientSize.equals(oldClientSize) )
            {
                applyDeviceExtents(oldSize);
            }

        }
        catch (NullPointerException e)
        {
            Messages.debugMsg(10, "NullPointerException in doLayout()", e);
        }

    }

    /**
     * Sets the user defined transform of the current page.
     *
     * @param newMatrix The system transformation matrix
     */
    public void setUserTransform(HMatrix newMatrix)
    {
        VueDocument vueDoc = getDocument();
        if (vueDoc != null)
        {
            vueDoc.getCurrentPage().setTransform(newMatrix);
        }
    }

    /**
     * Retrieves the user defined transform of the current page.
     *
     * @return The system transformation matrix, or null if no document is loaded
     */
    public HMatrix getUserTransform()
    {
        VueDocument vueDoc = getDocument();
        if (vueDoc != null)
        {
            return vueDoc.getCurrentPage().getTransform();
        }
        return null;
    }

    /**
     * Sets the current view extents.
     *
     * @param range The new view extents
     */
    public void setViewExtents(PAN_CtlRange range)
    {
        if (getDocument() == null)
        {
            return;
        }

        // When the requested zoom is outside the limits for the file type, adjustToLimits applies
        // a clamped zoom itself and nothing more is done here.
        if (adjustToLimits(range))
        {
            return;
        }

        fitViewExtents(range);
    }

    /*
     * Fits the requested view extents to the view rectangle and page, then applies them.
     */
    private void fitViewExtents(PAN_CtlRange newRange)
    {
        long fileType = getFileType();


        Rectangle vr = getTransform().getViewRectangle();

        Rectangle cr = getClientRect();
        PAN_CtlRange range = new PAN_CtlRange(newRange);
        // A hidden component has no real client size, so the view rectangle is used instead.
        if( !isShowing() )
        {
            cr.setBounds( vr );
        }

        // correct the desired rectangle with a zoom operation based on the proportions
        double factorWidth = ((double) vr.width) / range.width();
        double factorHeight = ((double) vr.height) / range.height();

        // A zero-width or zero-height range gives an infinite or NaN factor, so the scale falls
        // back to 1:1.
        if (Double.isNaN(factorWidth) || Double.isInfinite(factorWidth) || Double.isNaN(factorHeight)
                || Double.isInfinite(factorHeight))
        {
            factorHeight = 1;
            factorWidth = 1;
        }

        // Makes both axes use the smaller absolute scale factor so the whole requested range stays
        // visible, and keeps the sign of the mirrored axis; e.g. a 400x300 px view on a 100x100
        // range gives factors 4 and 3, and both become 3.
        if (Math.abs(factorWidth) > Math.abs(factorHeight))
        {
            if (factorWidth < 0)
            {
                //mirror on x
                factorWidth = -Math.abs(factorHeight);
            }
            else
            {
                factorWidth = Math.abs(factorHeight);
            }
        }
        else
        {
            if (factorHeight < 0)
            {
                //mirror on y
                factorHeight = -Math.abs(factorWidth);
            }
            else
            {
                factorHeight = Math.abs(factorWidth);
            }
        }

        double orgw = vr.width / factorWidth;
        double orgh = vr.height / factorHeight;

        // For file type 2 the fitted range is re-centred on the centre of the requested range, not
        // anchored at its minimum corner.
        if (fileType == 2)
        {
            double x = range.getCenterX();
            double y = range.getCenterY();
            range.min.x = x - 0.5 * orgw;
            range.min.y = y - 0.5 * orgh;
        }

        // fit the rectangle to match the client size
        orgw = cr.width / factorWidth;
        orgh = cr.height / factorHeight;

        range.max.x = range.min.x + orgw;
        range.max.y = range.min.y + orgh;
        if (fileType != 2)
        {
            PAN_CtlRange pageRect = getPageSize();

            if (pageRect == null)
            {
                Messages.debugMsg("null page size !!");
            }
            else
            {
                ViewportTransform vt = new ViewportTransform();

                vt.assignClipRange(range);
                vt.setPageSize(pageRect);
                vt.setViewRectangle(cr);
                vt.setRotationAngle( getRotate() );
                vt.setFlip( getFlip() );

                PAN_CtlRange sizeEx = getPageSizeEx();
                PAN_CtlRange actual = pageRect;

                if( isMarkupModeEnabled() && getMarkupBean() != null )
                {
                    PAN_CtlRange mkSz = getMarkupBean().getWorldExtents();
                    if( mkSz != null )
                    {
                        sizeEx.add(mkSz);
                    }
                }

                // A zero-sized extended page size cannot bound the view, so the plain page size is
                // used instead.
                if( sizeEx.width() == 0 && sizeEx.height() == 0 )
                    Messages.error("Wrong page size ext " + sizeEx + ", using page size instead " + pageRect);
                else
                {
                    // page extents without rotation and flip
                    actual = sizeEx;
                    vt.worldToClient( actual );
                    vt.setRotationAngle(0.0);
                    vt.setFlip(0);
                    vt.clientToWorld( actual );
                }

                // The max edges are clamped before the min edges, so when the view is larger than
                // the page the min edges win and the top-left corner stays on the page.
                if ( range.max.x > actual.max.x )
                {
                    range.offsetX(actual.max.x - range.max.x);
                }

                if ( range.max.y > actual.max.y)
                {
                    range.offsetY(actual.max.y - range.max.y);
                }

                if (range.min.x < actual.min.x)
                {
                    range.offsetX( actual.min.x - range.min.x);
                }

                if (range.min.y < actual.min.y)
                {
                    range.offsetY( actual.min.y - range.min.y);
                }
            }
        }

        // compute the page that resides at a specific location in a compound document
        if (getFileType() == 5)
        {
            VueDocument doc = getDocument();
            int pg = doc.getDocumentInfo().getPagesNumber();
            int pg4 = getPage();
            PAN_CtlRange pageRect = getPageSize();
            int moveDir = 1;
            if (pageRect != null && pg4 > 0)
            {
                double ty = range.min.y - pageRect.min.y;
                if (ty < 0)
                {
                    moveDir = -1;
                }
                else if (ty == 0)
                {
                    moveDir = 0;
                }
            }
            else
            {
                pg4 = pg;
                moveDir = -1;
            }

            if (moveDir != 0)
            {
                for (; pg4 >= 1 && pg4 <= pg; pg4 += moveDir)
                {
                    pageRect = doc.getPageRange(pg4);
                    // Pages whose range is not known yet are loaded first so that their range
                    // becomes available.
                    if (pageRect == null)
                    {
                        setPageInternal(pg4);
                        pageRect = doc.getPageRange(pg4);
                    }

                    if (pageRect != null)
                    {
                        if (moveDir < 0)
                        {
                            if (range.min.y >= pageRect.max.y)
                            {
                                // Moving backwards, the first page whose bottom is at or above the
                                // view top is passed over, and the page after it is the one
                                // chosen.
                                pg4++;
                                break;
                            }
                        }
                        else
                        {
                            if (pageRect.min.y <= range.min.y && range.min.y <= pageRect.max.y || pageRect.min.y <= range.max.y
                                    && range.max.y <= pageRect.max.y)
                            {
                                break;
                            }
                        }
                    }

                }
            }

            // Clamps the result to 1..pg, because the loop can leave pg4 one past either end.
            int pageNumber = Math.max(1, Math.min(pg4, pg));
            if (getPage() != pageNumber)
            {
                setPageInternal( pageNumber );
            }
        }

        orgw = vr.width / factorWidth;
        orgh = vr.height / factorHeight;

        // add the exact dimension while preserving the top-left corner
        range.max.x = range.min.x + vr.width / factorWidth;
        range.max.y = range.min.y + vr.height / factorHeight;

        applyViewExtents(range);
    }

    /*
     * Keeps the range within the page and moves to the neighbouring page when scrolling past it.
     * Returns false if the range can not be applied.
     */
    private boolean clampToPage( PAN_CtlRange range )
    {
        // shift becomes -1 or +1 when the view scrolls past the page margin and a neighbouring
        // page should be shown instead.
        int shift = 0;
        int page = getPage();

        PAN_CtlRange pageRange = getPageSizeEx();
        PAN_CtlRange viewRange = getViewExtents();

        double h = Math.abs( range.height() );
        // A 5-pixel client height converted to world units is the minimum margin that the view
        // keeps from the page edge.
        PAN_CtlRange k = new PAN_CtlRange(0.0, 0.0, 0.0, 5.0);

        clientToWorld( k );
        double thr =   Math.abs( k.height() );
        double ly0 = Math.max( thr, pageRange.max.y -  viewRange.max.y );
        double ly1 = Math.max( thr, viewRange.min.y - pageRange.min.y );
        //ly0, ly1 is the view margin to be respected

        PAN_CtlRange k4 = new PAN_CtlRange(0.0, 0.0, 0.0, 4.0);
        clientToWorld( k4 );
        double deltaY = Math.abs( k4.height() );

        if (range.min.y > pageRange.min.y + ly1)
        {
            if (viewRange.min.y > pageRange.min.y + deltaY)
            {
                shift = -1;
            }
            else
            {
                range.min.y = pageRange.min.y + ly1;
                // The y extents here are inverted: max.y lies below min.y by h.
                range.max.y = range.min.y - h;
            }
        }
        else if (range.max.y + ly0 < pageRange.max.y)
        {
            if (viewRange.max.y + deltaY < pageRange.max.y)
            {
                shift = 1;
            }
            else
            {
                range.max.y = pageRange.max.y - ly0;
                range.min.y = range.max.y + h;
            }
        }

        // A shift that would go beyond the first or last page is refused, and the caller then
        // skips the pan.
        if (shift != 0 && page + shift > 0 && page + shift <= getPagesNumber())
        {
            setPageInternal( page + shift );

            updateMarkupBean();

            pageRange = getPageSizeEx();

            // offset to an overlapping point with the previous page
            if (shift == 1)
            {
                range.min.y = pageRange.min.y + ly1;
                range.max.y = range.min.y - h;
            }
            else if (shift == -1)
            {
                range.max.y = pageRange.max.y - ly0;
                range.min.y = range.max.y + h;
            }

            // After a page change the page extents are recalculated for the new page.
            regenerate(true);
        }
        else if (shift != 0)
        {
            return false;
        }

        return true;
    }


    /**
     * Pans to the minimum point of the specified range.
     *
     */
    public void panTo( PAN_CtlRange range )
    {
        panPoint( range.min, false );
    }

    /**
     * Pans to the specified point.
     *
     *@param range point to position to
     */
    public void panTo( PAN_CtlPoint range )
    {
        panPoint( range, false );
    }


    /*
     * Returns the PAN_CtlRange of the current page, including the attached overlays for raster and vector files.
     */
    public PAN_CtlRange getPageSizeEx()
    {
        if (getDocument() == null)
        {
            return new PAN_CtlRange(0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
        }
        PAN_CtlRange result = null;
        PAN_CtlRange temp = null;
        switch(getFileType())
        {
            case 1:
            case 2:
                PAN_CtlRange pageSize = getPageSize();
                if( pageSize == null )
                    break;


                result = new PAN_CtlRange( pageSize );

                Overlay[] olays = getOverlays();
                for(int i = 0; olays != null && i < olays.length; i++ )
                 {
                     if( olays[i] != null )
                    {
                        temp = olays[i].getPageSize();
                        if( temp != null )
                        {
                            olays[i].overlayToBase( temp );
                            result = result.union( temp );
                        }
                        else
                            Messages.error("Null page size in overlay!!");
                    }
                    else
                       Messages.error("Null overlay in list!!");
                 }

                // The union may come back with its axes in the opposite order, so the original
                // orientation of the page range is restored.
                if( pageSize.width() * result.width() < 0 )
                    result.swapX();
                if( pageSize.height() * result.height() < 0 )
                    result.swapY();
                break;
            case 5:
                PAN_CtlFileInfo fi = getFileInfo();
                result = fi.getCoordinates();
                break;
            default:
                result = getPageSize();
        }
        return result;
    }


    /*
     * Checks whether the layout hint is set for the current file.
     */
    boolean hasLayoutHint()
    {
        PAN_CtlFileInfo info = getFileInfo();
        // Hint bit 0x800 marks a layout file.
        return( info != null && (info.getHints() & 0x800) != 0);
    }

    /*
     * Does nothing.
     */
    public void setClientRect(Rectangle aRect)
    {
    }

    /**
     * Returns the Java rectangle which describes the actual client area of the component.
     * The width and height are taken from the client area when it has a positive size.
     *
     * @return Java rectangle which describes the actual client area of the component
     * <code>Rectangle</code>
     */
    public Rectangle getClientRect()
    {
        Rectangle r = getInnerBounds();
        Component ca = getClientArea();

        if (ca != null)
        {
            Dimension d = ca.getSize();
            if (d.width > 0 && d.height > 0)
            {
                r.width = d.width;
                r.height = d.height;
            }

        }
        return r;
    }

    /**
     * Applies the device extents for a VueBean component
     */
    private void applyDeviceExtents(Rectangle rect)
    {
        getTransform().setViewRectangle(rect);

        if( is3dPage())
           getController().get3DController().setClientRect(rect);

        RenderTarget model = getDisplayModel();
        if (model != null)
        {
            model.setBounds( rect );
        }

        if (isMarkupModeEnabled())
        {
            getMarkupBean().setDeviceExtents(rect);
        }

    }

    /**
     * Returns the inner bounds of the component without any correction.
     *
     * @return Java rectangle with the inner bounds of the component
     * <code>Rectangle</code>
     */
    public Rectangle getClientRectEx()
    {
        return getInnerBounds();
    }

    /**
     * Determines the magnification (zoom) of the current view window.
     *
     * @return The current zoom as an equivalent percentage <code>double</code>
     * @see #setZoom
     */
    public double getZoom()
    {
        return getZoom(getTransform().getClipRange());
    }

    /**
     * Computes the zoom for the specified range.
     *
     * @param prRange where
     * @return zoom value associated
     */
    public double getZoom(PAN_CtlRange prRange)
    {
        if (getDocument() == null || prRange == null)
        {
            return 0;
        }


        DocumentInfo info = getDocument().getDocumentInfo();
        PAN_CtlRange prPageRect = getPageSize();

        if( is3dPage() )
        {
            prPageRect = getController().get3DController().getModelExtents().getMaxExtents();
        }

        PAN_CtlRange prViewRect = getTransform().getViewRange();

        double scaleFactor = 0;
        double dpiX = 0;
        double dpiY = 0;
        PAN_CtlDimensions dim = info.getDimensions();

        // twips per screen pixel
        Toolkit toolKit = Toolkit.getDefaultToolkit();
        // 1440 twips per inch divided by the screen DPI gives twips per pixel; for example 1440/96
        // = 15.
        scaleFactor = 1440.0 / toolKit.getScreenResolution();

        switch( info.getType() )
        {
            case 1:
                dpiX = ( prPageRect.width() * prViewRect.width() ) / ( dim.getWidth() * prRange.width() );
                dpiY = ( prPageRect.height() * prViewRect.height() ) / ( dim.getHeight() * prRange.height() );

                break;

            case 3:
            case 4:
            case 5:
            case 6:
                dpiX = ( scaleFactor * prViewRect.width() ) /  prRange.width();
                dpiY = ( scaleFactor * prViewRect.height() ) / prRange.height();
                break;

            default:
                dpiX = prPageRect.width() / prRange.width();
                dpiY = prPageRect.height() / prRange.height();
                break;
        }

        // A zero-sized range makes the division NaN, and that case is reported as zoom 0.
        if( Double.isNaN(dpiX) ||  Double.isNaN(dpiY) )
            return 0;

        // The zoom is the larger per-axis value in percent, using absolute values so that flipped
        // axes still count.
        return Math.max(Math.abs(100. * dpiX), Math.abs(100. * dpiY));

    }

    /**
     * Sets the magnification (zoom) of the current view window.
     *
     * @param newRatio The new zoom in percent <code>double</code>
     * @see #getZoom
     */
    public void setZoom(double newRatio)
    {
        setZoom(newRatio, getTransform().getClipRange());
    }

    public void setZoom(double aRatio, PAN_CtlRange prZoomWindow)
    {
        // work on a copy of the zoom window
        PAN_CtlRange range = new PAN_CtlRange(prZoomWindow);

        switch (getFileType())
        {
            case 1:
                {
                    double f = getZoom(range);
                    // Scales the width and height by current zoom / requested zoom while keeping
                    // the minimum corner fixed; e.g. going from 100% to 200% halves the range.
                    range.max.x = range.min.x + range.width() * f / aRatio;
                    range.max.y = range.min.y + range.height() * f / aRatio;
                }
                break;
            case 2:
                {
                    double f = getZoom(range);
                    range.scale(f / aRatio);
                }
                break;
            case 3:
            case 4:
            case 5:
            case 6:
                {
                    // For file types 3 to 6 the range size comes from the view rectangle in pixels
                    // converted to twips at aRatio/100.
                    PAN_CtlRange pr4 = getTransform().fillViewRange( (PAN_CtlRange) null);
                    double dpi4 = aRatio / 100.0;

                    pr4.min.x = Util.pixelsToTwips(pr4.min.x, dpi4);
                    pr4.min.y = Util.pixelsToTwips(pr4.min.y, dpi4);
                    pr4.max.x = Util.pixelsToTwips(pr4.max.x, dpi4);
                    pr4.max.y = Util.pixelsToTwips(pr4.max.y, dpi4);

                    range.max.x = range.min.x + pr4.width();
                    range.max.y = range.min.y + pr4.height();
                }
                break;
            // Other file types have no zoom rule, so the call does nothing.
            default:
                return;
        }

        fitViewExtents(range);
    }

    protected final Object getFileLock()
    {
        return m_fileLock;
    }

    private final Object m_fileLock = new Object();

    /**
     * Returns a string that identifies the full path name for a file opened within a session.
     *
     * @return Returns a string value that is the file name
     */
    public String getFile()
    {
        if (getDocument() == null)
        {
            return "";
        }
        return getDocument().getFileUrl();
    }

    /**
     * Determines the file for the VueBean.
     *
     * @param filePath Full path name of the file that will be opened
     */
    public void setFile(String filePath)
    {
        setFile(filePath, null, null);
    }

    /**
     * Determines the file for the VueBean.
     *
     * @param filePath Path of the document
     * @param strDocId DMS specific File ID
     */
    public void setFile(String filePath, String strDocId)
    {
        setFile( new DocID( filePath, getDMS(), strDocId ) );
    }

    /**
     * Determines the file for the VueBean.
     *
     * @param filePath Path of the document
     * @param strDocId Document id
     * @param authCredentials Authentication credentials
     */
    public void setFile(String filePath, DocID strDocId, Authorization authCredentials)
    {
        setFile(filePath, true, true, strDocId, authCredentials);
    }

    /**
     * Determines the file for the VueBean.
     *
     * @param filePath Path of the document
     * @param reOpen ignored
     * @param notifyOnClose ignored
     */
    public void setFile(String filePath, boolean reOpen, boolean notifyOnClose)
    {
        setFile(filePath, reOpen, notifyOnClose, null, null);
    }

    /**
     * Determines the file for the VueBean.
     *
     * @param filePath Path of the document, used when no document id is given
     * @param reOpen ignored
     * @param notifyOnClose ignored
     * @param strDocId Document id
     * @param authCredentials Authentication credentials
     */
    public void setFile(String filePath, boolean reOpen, boolean notifyOnClose, DocID strDocId, Authorization authCredentials)
    {
        if( strDocId == null )
            strDocId = new DocID( filePath, getDMS() );

        setFile( strDocId, authCredentials);
    }

    /**
     * Determines the file for the VueBean.
     *
     * @param strDocId Document id
     */
    public boolean setFile(DocID strDocId)
    {
        return setFile( strDocId, null);
    }

    /**
     * Determines the file for the VueBean.
     *
     * @param strDocId Document id
     * @param authCredentials Authentication credentials
     */
    public boolean setFile(DocID strDocId, Authorization authCredentials)
    {
        if (strDocId == null)
        {
            throw new IllegalArgumentException("Attempt to set file with null document ID");
        }

        String filePath = strDocId.getOriginalUrl();

        if( VueBeanController.isLocal( filePath ) )
        {
            filePath = getController().uploadLocalFile( filePath );
            if( filePath == null )
                return false;
            strDocId.setOriginalUrl( filePath );
        }

        long startTime = System.currentTimeMillis();

        CollaborationBean colBean = getCollaborationBean();


        if (colBean != null && !colBean.getFileSetPermission( strDocId ) )
        {
            return false;
        }

        synchronized (getFileLock())
        {

            showLicenseWarning();

            notifyVueEvent(VueEvent.FILEEVENT, VueEvent.ONSETTINGFILE, this);
            setState("STATE_WAIT", null);

            VueDocument oldDoc = getDocument();
            if (oldDoc != null)
            {
                oldDoc.interruptRendering();
            }

            Messages.msg(new StringBuffer().append("Creating new document for ").append(filePath).toString());

            VueDocument doc = null;
            Exception failure = null;

            // The document is created in at most two attempts; a password or credential retry runs
            // i-- so that it does not use up an attempt.
            for (int i = 0; doc == null && i < 2; i++)
            {
                setState("STATE_READING", null);

                try
                {
                    final String serverUrl =  "server://@0/";
                    // A server file is opened once up front so that a missing or unreadable file
                    // fails before any document is created.
                    if (getProfile().getBoolean("Options", "FolderPermissions", true) && filePath.toLowerCase().startsWith(serverUrl))
                    {
                        // fail early when the file can not be opened
                        String fileToTest = filePath.substring(serverUrl.length());
                        new FileInputStream(fileToTest).close();
                    }

                    doc = new VueDocument(this, strDocId, authCredentials, true, m_filePassword, getController().createProgressListener( filePath ));
                    Messages.msg(new StringBuffer().append("Created new document for ").append(filePath).toString());
                    failure = null;

                    PAN_CtlFileInfo fileInfo = new PAN_CtlFileInfo(doc.getDocumentInfo());
                    // The high bit marks an encrypted file; the document is rebuilt with the
                    // password the user enters, and a null password keeps the document as loaded.
                    if ((fileInfo.getHints() & 0x80000000) != 0)
                    {
                        m_filePassword = getController().requestPassword();
                        if (m_filePassword != null)
                        {
                           doc.dispose();
                           doc = null;
                           i--; //ignore this attempt
                           continue;
                        }

                    }
                    if (isMarkupModeEnabled())
                    {
                        setMarkupModeInternal (false, fileInfo);
                    }

                    notifyVueEvent( VueEvent.FILEEVENT, VueEvent.ONQUERYPAGE, fileInfo );

                }
                catch (VueRemoteException ex)
                {
                    Messages.debugMsg(50, "Exception in doc creation", ex);
                    DMSRemoteException cause = DMSRemoteException.getInnerDMSRemoteException(ex);

                    // When the DMS error carries GUI elements, the user is asked for credentials
                    // and the load is retried with them; cancelling ends the load without
                    // reporting an error.
                    if (cause != null && cause.getGuiElements() != null)
                    {
                        Authorization newCredentials = getController().requestAuthorization(ex);
                        if (newCredentials != null)
                        {
                            strDocId = DMSRemoteException.getInnerDMSRemoteException(ex).getDMSDocID();
                            authCredentials = newCredentials;
                        }
                        else
                        {
                            doc = null;
                            failure = null;
                            break;
                        }

                        i--;
                    }
                    else
                    {
                        getController().restoreConnection((VueRemoteException) null);

                        // A failure that holds a DMS error is kept in preference to a later,
                        // generic one.
                        if (failure == null || DMSRemoteException.getInnerDMSRemoteException(failure) == null)
                        {
                            failure = ex;
                        }
                        doc = null;

                    }

                }
                catch (Exception ex)
                {
                    Messages.debugMsg(10, "Exception while creating document", ex);
                    failure = ex;
                    if (doc != null)
                    {
                        doc.dispose();
                        doc = null;
                    }
                }

            }

            if (doc == null)
            {
                // If the load fails, the previous document stays in place and resumes rendering.
                if (oldDoc != null)
                {
                    oldDoc.resumeRendering();
                }

                if( failure != null )
                {
                    getController().reportOpenFailure(failure, filePath );
                }

                setState("CLIENT_IDLE", "STATE_READING");
                notifyVueEvent(VueEvent.FILEEVENT, VueEvent.ONSETFILE);

                return false;
            }

            int pageStatus = 1;
            try
            {
                // Flag bit 1 in the document id skips moving to the default page.
                if ((strDocId.getFlags() & 1) == 0)
                {
                    doc.setPage(doc.getDefaultPageNumber());
                }
                pageStatus = 0;
            }
            catch (Throwable e)
            {
                getController().reportOpenFailure( e, filePath );
            }

            if (pageStatus != 0)
            {
                setState("ERROR_PAGE", null);
            }
            else
            {
                setState("STATE_WAIT", "STATE_READING");
            }

            if( oldDoc != null )
            {
                Messages.debugMsg( 50, "Deleting old document: " + oldDoc );
            }

            getMouseToolManager().reset();
            // Each overlay is removed one by one so that each is released and fires its overlay
            // event.
            while (!m_overlays.isEmpty())
            {
                removeOverlay((Overlay) m_overlays.firstElement());
            }

            m_extentsStack.removeAllElements();

            setLookAheadEnabled(getProfile().getBoolean("Options", "LOOKAHEAD", false));

            //invalidate the view
            getTransform().assignClipRange(null);


            boolean infoLoaded = true;
            setDocument(doc);
            getViewer().onDispose();

            updateBackground( false );
            updateScrollPolicy();
            updateWatermark();
            if( colBean != null )
                colBean.onSetFile();
            updateMouseListeners();

            // The old document is disposed only after the new one is installed, so the viewer
            // never refers to a disposed document.
            if (oldDoc != null)
            {
                try
                {
                    oldDoc.dispose();
                }
                catch (Exception e)
                {
                    Messages.error("Error wile destroying old document", e);
                }
            }

            notifyVueEvent(VueEvent.FILEEVENT, VueEvent.ONSETFILE);

            fireFileEvent( infoLoaded );

            long endTime = System.currentTimeMillis();
            Messages.debugMsg(50,  "SetFile() done in " + (endTime - startTime) + " ms.");

            return true;
        }

    }

    public void closeFile()
    {
        synchronized (getFileLock())
        {
            VueDocument doc = getDocument();
            if (doc != null)
            {
                doc.interruptRendering();

                if (isMarkupModeEnabled())
                {
                    setMarkupModeEnabled(false);
                }

                while (!m_overlays.isEmpty())
                {
                    removeOverlay((Overlay) m_overlays.firstElement());
                }

                m_extentsStack.removeAllElements();

                getTransform().assignClipRange(null);
                setDocument((VueDocument)null);
                getViewer().onDispose();

                setClientArea(get2DClientArea());

                hideScrollbars();
                getMouseToolManager().reset();

                try
                {
                    doc.dispose();
                }
                catch (Exception e)
                {
                    Messages.error("Error wile destroying document", e);
                }


                getViewer().refresh();

                notifyVueEvent(VueEvent.FILEEVENT, VueEvent.ONCLOSEFILE);
            }

        }
    }

    // lookahead operations
    /**
     * Turns lookahead caching on or off.
     *
     * @param enable True to turn on or false to turn off look ahead
     */
    public void setLookAheadEnabled(boolean enable)
    {
        getViewer().setCacheEnabled(enable);
    }

    // MVC support
    public final void notifyVueEvent( int group, int eventId)
    {
        notifyVueEvent( group, eventId, null);
    }

    public final void notifyVueEvent( int group, int eventId, Object data )
    {
        VueEvent event = new VueEvent(group, eventId, this, data);
        getVueEventBroadcaster().notifyListeners( event );
    }

    final void notifyListeners(VueEvent event)
    {
        if( getVueEventBroadcaster() != null )
        {
            getVueEventBroadcaster().notifyListeners( event );
        }
    }

    private final void notifyRedraw()
    {
        notifyVueEvent(VueEvent.VIEWEVENT, VueEvent.ONVIEWCHANGED);
    }

    private void fireStateEvent(String newState)
    {
        // Create the event.
        VueEvent event = new VueEvent(VueEvent.STATEEVENT, VueEvent.ONMESSAGE, this, newState);
        getVueEventBroadcaster().notifyListeners( event );
    }

    private boolean isResetRotateAndFlip()
    {
        return getProfile().getBoolean("Options", "ResetRotateAndFlip", true);
    }

    /*
     * Applies the initial rotation, flip and view of the displayed file.
     */
    public void showFile(boolean bToFit)
    {
        VueDocument doc = getDocument();
        if (doc == null)
        {
            return;
        }

        try
        {
            int rotate = 0;
            int flip = 0;

            DocumentInfo info = doc.getDocumentInfo();
            int vue = info.getType();

            rotate = (int)getTransform().getRotationAngle();
            flip = getTransform().getFlip();

            // Rotation and flip apply only to 2D raster (1) and vector (2) files; any other type,
            // or a 3D page, is reset to none.
            if( vue != 2 &&
                vue != 1 || is3dPage() )
            {
                rotate = 0;
                flip = 0;
            }
            else
            {
                DocumentInsertionInfo di = info.getInsertion();
                Profile p = getProfile();
                // An insertion with a zero scale is ignored, and the profile rotation and flip are
                // used only when reset is disabled.
                if (di != null && ( di.scale.x == 0 || di.scale.y == 0))
                {
                    if (!isResetRotateAndFlip())
                    {
                        rotate = p.getInteger("Options", "Rotate", 0);
                        flip = p.getInteger("Options", "Flip", 0);
                    }
                }
                else if (di != null)
                {
                    // The insertion angle in radians is snapped to 0, 90, 180 or 270 within
                    // 0.0001; any other angle keeps the current rotation.
                    double glb = 0.0001;
                    if (Math.abs(di.rot - 0) < glb)
                    {
                        rotate = 0;
                    }
                    else if (Math.abs(di.rot - Math.PI / 2.0) < glb)
                    {
                        rotate = 90;
                    }
                    else if (Math.abs(di.rot - Math.PI) < glb)
                    {
                        rotate = 180;
                    }
                    else if (Math.abs(di.rot - Math.PI / 2.0 * 3) < glb)
                    {
                        rotate = 270;
                    }

                    flip = di.flip;

                    if (!isResetRotateAndFlip())
                    {
                        rotate += p.getInteger("Options", "Rotate", 0);
                        // Adding the profile rotation can reach 360 or more; a single subtraction
                        // is enough while both values stay below 360.
                        if (rotate >= 360)
                        {
                            rotate -= 360;
                        }

                        flip = p.getInteger("Options", "Flip", di.flip);
                    }
                }
                else
                {
                    if (!isResetRotateAndFlip())
                    {
                        rotate = p.getInteger("Options", "Rotate", 0);
                        flip = p.getInteger("Options", "Flip", 0);
                    }
                }
            }

            getTransform().setRotationAngle( rotate );
            getTransform().setFlip( flip );

            PAN_CtlRange pr = doc.getCurrentPageRange();

            if( pr == null)
            {
                Messages.msg("Unitialized page, null page size") ;
                return;
            }

            PAN_CtlRange pr4 = new PAN_CtlRange(pr);

            boolean vectorFit = false;
            boolean rasterFit = false;
            boolean absoluteFit = false;

            if( bToFit )
            {
                switch( vue )
                {
                    case 1:
                        {
                            rasterFit = getProfile().getInteger("Options", "RASTERFIT", 1) == 0;
                            absoluteFit = !rasterFit;
                        }
                        break;
                    case 2:
                        int vfHint = 0;
                        if ((info.getHints() & 0x2000000) != 0)
                        {
                            vfHint = 1;
                        }
                        vectorFit = hasLayoutHint() || (!is3dPage() && getProfile().getInteger("Options", "VECTORFIT", vfHint) == 1);
                        absoluteFit = !vectorFit;
                        break;
                    case 3:
                    case 4:
                    case 6:
                        rasterFit = true;
                        break;
                    case 5:
                        rasterFit = true;
                        break;
                    default:
                        absoluteFit = true;
                        break;
                }

            }

            if( absoluteFit )
            {
                getController().setDefaultView();
            }
            else if( vectorFit )
            {
                getController().zoomFit();
            }
            else if( rasterFit )
            {
                Rectangle r = getClientRect();
                m_extentsStack.removeAllElements();
                setZoom( 100, new PAN_CtlRange(r) );
                // zoom again if the client size changed meanwhile
                if(  !r.equals(getClientRect()))
                {
                    m_extentsStack.removeAllElements();
                    setZoom( 100 );
                }
            }
            else
            {
                setViewExtents(pr4);
            }

            if( !hasValidExtents() )
            {
                setState( "CLIENT_IDLE", "STATE_WAIT" );
                return;
            }
        }
        catch (NullPointerException e)
        {
            Messages.error("NullPointerException when trying to set file", e);
        }

    }

    private void fireFileEvent(boolean notifyOnClose)
    {
        VueEventBroadcaster broadcaster = getVueEventBroadcaster();

        // Listeners are notified through a one-shot file listener added to the broadcaster before
        // the event fires.
        broadcaster.addFileListener( new ShowFileOnceListener(this, notifyOnClose, broadcaster) );
        notifyVueEvent(VueEvent.FILEEVENT, VueEvent.ONSHOWINGFILE);
    }

    // CAD properties
    /**
     * Returns the type of the loaded file.
     *
     * @return The file type, or 0 if no file is loaded
     */
    public int getFileType()
    {
        if( getDocument() != null && getDocument().getDocumentInfo() != null )
            return getDocument().getDocumentInfo().getType();
        return 0;
    }

    /**
     * Obtains the hints of the file currently loaded.
     *
     * @return The bitwise flags that identify the file hints
     */
    public int getFileHints()
    {
        int n = 0;

        try
        {
            n = getFileInfo().getHints();
        }
        catch (NullPointerException e)
        {
            Messages.debugMsg("NullPointerException when trying to get file hints");
        }

        return n;
    }

    /**
     * Checks whether the loaded document contains both 2D and 3D pages.
     *
     * @return true if the document contains both 2D and 3D pages, and false otherwise <code>boolean</code>
     */
    public boolean is2dAnd3dPages() {
        return getFileType() == 2 &&
                    ((getFileHints() & 0x20000) != 0);
    }

    /**
     * Get page hints specific to the page currently set in an image.
     * @return integer with pages hints.
     */
     public int getPageHints()
     {
        int hints = 0;
        try
        {
            VueDocument doc = getDocument();
            if (doc != null)
            {
               Page page = doc.getCurrentPage();
               hints = page.getPageInfo().getHints();
            }
        }
        catch (NullPointerException e)
        {
        }
        return hints;
    }

    /**
     * Checks whether the current page is a 3D page.
     *
     * @return true if the page is 3d, and false otherwise <code>boolean</code>
     */
    public boolean is3dPage() {
        return getFileType() == 2 &&
                (getPageHints() & 0x400) != 0;
    }

    /**
     * Checks whether the current page is a 2D ECAD page.
     *
     * @return true if the page is ecad, and false otherwise <code>boolean</code>
     */
    public boolean isEcadPage() {
        return getFileType() == 2 &&
                (getPageHints() & 0x400) == 0 &&
                (((getPageHints() & 0x80000) != 0) ||
                        ((getPageHints() & 0x100000) != 0));
    }

    /**
     * Checks whether the current page is an ECAD page in 3D view mode.
     *
     * @return true if the page is 3d ecad, and false otherwise <code>boolean</code>
     */
    public boolean isEcad3dPage() {
        return getFileType() == 2 &&
                (getPageHints() & 0x400) != 0 &&
                (((getPageHints() & 0x80000) != 0) ||
                        ((getPageHints() & 0x100000) != 0));
    }

    /**
     * Returns a PAN_CtlFileInfo object with information about the loaded document.
     *
     * @return <code>PAN_CtlFileInfo</code> for the loaded file, or null if no file is loaded.
     */
    public PAN_CtlFileInfo getFileInfo()
    {
        VueDocument doc = getDocument();
        if (doc == null)
        {
            return null;
        }

        PAN_CtlFileInfo info = null;
        try
        {
            info = new PAN_CtlFileInfo( doc.getDocumentInfo() );
            doc.fillCurrentFileInfo(info);
        }
        catch (NullPointerException e)
        {
            Messages.debugMsg("NullPointerException when trying to get file info", e);
        }
        return info;
    }

    /**
     * Returns the same as getFileInfo.
     *
     * @return <code>PAN_CtlFileInfo</code> for the loaded file, or null if no file is loaded.
     */
    public PAN_CtlFileInfo reloadFileInfo()
    {
        return getFileInfo();
    }

    /**
     * Returns current 3D EDA design information.
     *
     * @return EDADesignInfo object, or null if no file is loaded.
     */
    public EDADesignInfo getEDADesignInfo()
    {
        if (getDocument() != null )
        {
            return getDocument().getDesignInfo();
        }

        return null;
    }

    /**
     * Returns the image count in a multi-content file.
     *
     * @return The multi-content list length, or zero if no file is loaded.
     */
    public int getMultiContentSize()
    {
        if (getDocument() != null )
        {
            return getDocument().getContentCount();
        }

        return 0;
    }

    /**
     * Returns the currently selected multi-content index.
     *
     * @return Index in multi-content list, or zero if no file is loaded.
     */
    public int getMultiContentIndex()
    {
        if (getDocument() != null )
        {
            return getDocument().getContentIndex();
        }

        return 0;
    }

    /**
     * Reloads the current document with the specified multi-content index.
     *
     * @param nIndex Index in multi-content list
     */
    public void setMultiContentIndex( int nIndex )
    {
        DocID strDocId = getDocID();
        if (strDocId != null)
        {
            strDocId = new DocID( strDocId );
            strDocId.setMultiContentIndex( nIndex );

            setFile( strDocId );
        }
    }

    // page operations
    /**
     * Returns the number of pages in the loaded document.
     *
     * @return The number of pages <code>integer</code>
     */
    public int getPagesNumber()
    {
        int n = 0;
        try
        {
            // With no document the count is 0 and an error is logged.
            n = getDocument().getDocumentInfo().getPagesNumber();
        }
        catch (NullPointerException e)
        {
            Messages.error("NullPointerException when trying to get number of pages", e);
        }

        return n;
    }

    /**
     * Returns the range of the specified page.
     *
     * @return Rectangle with the page size <code>PAN_CtlRange</code>, or null if no file is loaded
     */
    public PAN_CtlRange getPageSize(int pageIndex)
    {
        PAN_CtlRange range = null;
        if (getDocument() != null)
        {
            range = getDocument().getPageRange(pageIndex);
        }
        return range;
    }

    public PAN_CtlRange getPageSize()
    {
        PAN_CtlRange range = null;
        if (getDocument() != null)
        {
            range = getDocument().getCurrentPageRange();
        }
        return range;
    }

    /**
     * Retrieves the resource information of the document.
     */
    public PAN_RESOURCEINFO[] getResourceInfoState()
    {
        return getController().getResourceInfoState();
    }
    /**
     * Retrieves the blocks of the document.
     */
    public PAN_BLOCK[] getBlocksNames()
    {
        return getController().getBlocksNames();
    }

    /**
     * Retrieves the views of the document.
     */
    public PAN_VIEW[] getViewNames()
    {
        return getController().getViewNames();
    }

    /**
     * Returns a MobilePackBuilder for the current file.
     *
     * @return MobilePackBuilder object, or null if no file is loaded
     */
    public MobilePackBuilder getMobilePackBuilder()
    {
        if (getFileInfo() != null)
            return new MobilePackBuilder(this);

        return null;
    }

    // text specific operations
    /**
     * Searches text on a page.
     *
     * @param searchString The search information <code>PAN_CtlSearchInfo</code>
     * @return The search result <code>PAN_CtlSearchInfo</code>
     */
    public PAN_CtlSearchInfo search(PAN_CtlSearchInfo searchString)
    {
        synchronized (getFileLock())
        {
            return getController().search(searchString);
        }

    }

    // internal page setting
    private final boolean setPageInternal( int nPage )
    {
        boolean pageOk = false;
        int noPages = getDocument().getPageCount();
        // A page count of 0 means the count is unknown, so only the lower bound of 1 is checked in
        // that case.
        if (nPage < 1 || (noPages > 0 && nPage > noPages))
        {
            throw new IllegalArgumentException("Inavlid page number " + nPage);
        }

        getMouseToolManager().reset();

        int count = 0;

        boolean was3d = is3dPage();
        Page last = getDocument().getCurrentPage();
        getDisplayModel();

        try
        {
            // The page change is tried at most twice; notifyAndRestoreDoc runs between attempts
            // after a remote error.
            while (count < 2 && pageOk == false)
            {
                count++;

                try
                {
                    getDocument().setPage(nPage);

                    pageOk = (getDocument().getCurrentPageNumber() == nPage);
                }
                catch (VueRemoteException ex)
                {
                    getController().notifyAndRestoreDoc( ex );
                }

            }

            // The previous 3D page's view is closed only when the page really changed and the
            // document is writable.
            if( was3d && last != getDocument().getCurrentPage() && !getDocument().isReadOnly() )
                last.closeView();


            updateScrollPolicy();
        }
        catch (Exception e)
        {
            Messages.msg(new StringBuffer().append("Exception in setPage(").append(nPage).append(")").toString(), e);
        }

        updateMouseListeners();
        notifyVueEvent(VueEvent.FILEEVENT, VueEvent.ONFILEINFOCHANGED);

        return pageOk;
    }


    /*
     * Updates the scrollbar policy and the client area based on the page type.
     */
    private void updateScrollPolicy()
    {
        if( is3dPage() )
        {
            // 3D pages use scrollbar policy 2; other pages use the default policy.
            setScrollbarPolicy( 2 );
        }
        else
        {
           setScrollbarPolicy( getDefaultScrollbarPolicy() );
        }

        setupClientArea();
    }

    // get the strings
    /**
     * Returns the strings of the image file.
     *
     * @return An array of strings <code>string[]</code>
     */
    public String[] getStrings()
    {
        return getController().getStrings();
    }

    /*
     * Markup specific operations
     */
    private final void updateMarkupBean()
    {
        if (isMarkupModeEnabled())
        {
            getMarkupBean().setGraphicsSource(getClientArea());
            getMarkupBean().setMouseEventsSource(getClientArea());
            getMarkupBean().setCapturedMouseEventsSource(getClientArea());

            if (isMarkupVisible())
            {
                getMarkupBean().setActionMode('S');
            }
            else
            {
                getMarkupBean().setActionMode('D');
            }

            offsetSpreadsheet( getTransform().getClipRange() );

            getMarkupBean().setPageSize(getTransform().getPageSize());
            // getFileInfo is non-null whenever markup mode is on with a document loaded.
            getMarkupBean().setBaseFileInfo(getFileInfo().getInsertion());


            if( is3dPage() )
            {
                getMarkupBean().setRotate(0);
                getMarkupBean().setFlip(0);
            }
            else
            {
                getMarkupBean().setRotate(getRotate());
                getMarkupBean().setFlip(getFlip());
            }

            // Compound documents (type 5) keep all markups on page 1 with no page transform.
            if( getFileType() != 5 )
            {
                getMarkupBean().setPage(getPage());
                TransformPair modelTransform = null;

                if( is3dPage() )
                {
                    modelTransform = getController().get3DController().getTransform();
                }

                getMarkupBean().setPageTransform( modelTransform );
            }
            else
            {
                getMarkupBean().setPage(1);
            }
        }
    }

    /**
     * Sets the page of a file.
     *
     * @param nPage The requested page number
     */
    public void setPage(int nPage)
    {
         if( getDocument() == null )
         {
           Messages.msg("Trying to set a page on empty document !!");
           return;
          }

        if (isMarkupModeEnabled())
        {
            getMarkupBean().setMousePointFilter(null);
        }

        synchronized( getFileLock() )
        {
            setState("STATE_READING", null);

            PAN_CtlRange oldSize = getPageSize();
            boolean wasCad = is3dPage();

            // The view state of the page being left is saved so it can be restored when that page
            // is shown again.
            if (!getDocument().isReadOnly())
            {
                // save the current image state in the document
                Page page =getDocument().getCurrentPage();
                if (page != null)
                {
                    ViewState state = getController().getViewState();
                    page.getImageState().setViewState(state);
                }
            }

            if (!setPageInternal(nPage))
            {
                setState("CLIENT_IDLE", "STATE_READING");
                return;
            }

            if( getFileType() != 5 )
            {
                PAN_CtlRange newSize = getPageSize();
                // The zoom history is cleared only when the page size changes by more than 0.01.
                if( !newSize.equals(oldSize, 0.01 ))
                {
                    m_extentsStack.removeAllElements();
                }
            }

            PAN_CtlFileInfo info = getFileInfo();

            notifyVueEvent( VueEvent.FILEEVENT, VueEvent.ONQUERYPAGE, info );


            getModelObject().cancel();
            setState("CLIENT_IDLE", "STATE_READING");


            DocumentInfo docInfo = getDocument().getDocumentInfo();

            updateMarkupBean();

            // reapply the overlay positions
            Overlay[] olays = getOverlays();
            // Each overlay is fitted again to the new page.
            for(int i = 0; i < olays.length; i++ )
            {
                 olays[i].fitToPage();
            }

            // restore the state of the current page
            ViewState vs = getDocument().getCurrentPage().getImageState().getViewState();
            if (docInfo.getType() != 5 && vs != null && !getDocument().isReadOnly())
            {
                // When moving from a 3D page to a 2D page, restoring the view is deferred to a
                // file listener instead of being done now.
                if( wasCad && !is3dPage() )
                {
                    VueEventBroadcaster broadcaster = getVueEventBroadcaster();

                    broadcaster.addFileListener( new ViewStateRestorer(this,vs, broadcaster) );
                 }
                 else
                {
                    getController().setViewState( vs );
                    regenerate( true );
                }
            }
            else if( is3dPage() && !getDocument().isReadOnly() )
            {
                getController().setDefaultView();
                regenerate(true);
            }
            else
            {
                if( docInfo.getType() == 5 )
                {
                    PAN_CtlRange prCurrentView = getTransform().getClipRange();
                    PAN_CtlRange pr4 = getPageSize();
                    double dH = prCurrentView.height();
                    // For file type 5, the view is moved vertically to the top of the new page
                    // within the compound coordinates while keeping its height.
                    prCurrentView.min.y = docInfo.getCoordinates().min.y + pr4.min.y;
                    prCurrentView.max.y = prCurrentView.min.y + dH;
                    fitViewExtents( prCurrentView );
                }
                else
                {
                    boolean vectorFit = false;
                    if( docInfo.getType() == 2 )
                    {
                        int vfHint = 0;
                        if ((info.getHints() & 0x2000000) != 0)
                            vfHint = 1;

                        vectorFit = hasLayoutHint() || (!is3dPage() &&
                                getProfile().getInteger("Options", "VECTORFIT", vfHint) == 1);
                    }
                    if( vectorFit )
                    {
                        getController().zoomFit();
                    }
                    else
                    {
                        PAN_CtlRange newSize = getPageSize();
                        if( !newSize.equals(oldSize, 0.01 ))
                        {
                            if( docInfo.getType() == 4 )
                            {
                                setZoom( 100, new PAN_CtlRange() );
                            }
                            else if (!is3dPage())
                            {
                                getController().setDefaultView();
                            }
                            else
                            {
                                 applyViewExtents( newSize );
                            }
                        }

                    }

                    if( is3dPage())
                        regenerate(true);
                    else
                    {
                        getViewer().onDispose();
                        getViewer().refresh();
                    }
                 }
           }



            updateMarkupBean();

            getGlassPane().updateScrollbars(getTransform().getViewRectangle());
            notifyVueEvent(VueEvent.FILEEVENT, VueEvent.ONSETPAGE);
            notifyRedraw();

        }

    }

    /**
     * Sets the page of a file.
     *
     * @param thePage The requested page number
     * @param replace ignored
     */
    public void setPage(int thePage, boolean replace)
    {
        setPage( thePage );
    }

    /**
     * Returns the current page number.
     *
     * @return The number of the current page, or 0 if no file is loaded <code>integer</code>
     */
    public int getPage()
    {
        int page = 0;
        try
        {
            VueDocument doc = getDocument();
            if (doc != null)
            {
                page = doc.getCurrentPageNumber();
            }
        }
        catch (NullPointerException e)
        {
            Messages.error("NullPointerException when trying to get current page", e);
        }

        return page;
    }

    // PAN_VIEWPORT management functions
    /**
     * Returns the array of viewports in a document.
     *
     * @return array of elements <code>PAN_VIEWPORT[]</code>
     */
    public PAN_VIEWPORT[] getViewportsState()
    {
        return getController().getViewportsState();
    }

    /**
     * Sets the state of the viewports.
     *
     * @param viewportsInfo An array  PAN_VIEWPORTs objects
     */
    public void setViewportsState(PAN_VIEWPORT[] viewportsInfo)
    {
        Transform2D t = createTransform2D();
        getController().setViewportsState(viewportsInfo);
        restoreTransform(t);

        notifyRedraw();
    }

    // PAN_LAYER functions
    /**
     * Gets the layers state for a session.
     *
     * @return All layer info <code>PAN_LAYER[]</code>
     */
    public PAN_LAYER[] getLayersState()
    {
        return getController().getLayersState();
    }

    /**
     * Sets the state of the layers in the current session.
     *
     * @param layers Layers info <code>PAN_LAYER[]</code>
     */
    public void setLayersState(PAN_LAYER[] layers)
    {
        Transform2D to = createTransform2D();

        getController().setLayersState(layers);

        restoreTransform(to);

        notifyVueEvent( VueEvent.VIEWEVENT, VueEvent.ONLAYERSCHANGED );
        notifyRedraw();
    }

    // PAN_XREF functions
    /**
     * Gets the xref (Reference file) state in a session.
     *
     * @return Reference file info <code>PAN_XREF[]</code>
     */
    public PAN_XREF[] getXRefsState()
    {
        return getController().getXRefsState();
    }

    /**
     * Sets the state of the xrefs (Reference files) in a session.
     *
     * @param xrefsInfo The array of xref (Reference file) info to be set <code>PAN_XREF[]</code>
     */
    public void setXRefsState(PAN_XREF[] xrefsInfo)
    {
        Transform2D t = createTransform2D();

        getController().setXRefsState(xrefsInfo);

        restoreTransform(t);

        notifyVueEvent( VueEvent.VIEWEVENT, VueEvent.ONXREFSCHANGED );

        notifyRedraw();
    }

    // BLOCKS management
    /**
     * Returns the current block.
     *
     * @return The block number <code>integer</code>
     */
    public int getBlock()
    {
        return getController().getBlock();
    }

    /**
     * Sets the current block.
     *
     * @param viewNumber The block number
     */
    public void setBlock(int viewNumber)
    {
        getController().setBlock(viewNumber);

        notifyVueEvent( VueEvent.VIEWEVENT, VueEvent.ONBLOCKCHANGED );
        notifyRedraw();
    }

    /**
     * Array of bookmarks associated with a document.
     *
     * @return bookmarks information <code>PAN_BOOKMARK[]</code>
     */
    public PAN_BOOKMARK[] getBookmarks()
    {
        return getController().getBookmarks();
    }

    /**
     * Array of links in a document.
     *
     * @return Links information <code>PAN_LINK[]</code>
     */
    public PAN_LINK[] getLinks()
    {
        return getController().getLinks();
    }

    /**
     * Returns the dimensions of the current spreadsheet.
     *
     * @return The spreadsheet dimensions, or null if the file is not a spreadsheet
     */
    public int[][] getSpreadSheetDimensions()
    {
       if( getFileType() == 4 )
       {
            return getController().getSpreadSheetDimensions();
       }
       return (int[][])null;
    }

    /**
     * Returns the handles of the hyperlinks hit on the current page.
     * @param pr The hit rectangle <code> PAN_Rectangle </code>.
     * @param visible passed to the page model
     *
     * @return list of link handles, or null if the page model has no links.
     */
    public int[] linkHitTest(PAN_Rectangle pr, boolean visible)
    {
        int[] result = null;

        LoadContext model = getModelObject();
        if (model instanceof EnhancedCmfPage)
        {
            result = ((EnhancedCmfPage)model).getHyperlinkHandles(pr, visible);
        }

        return result;
    }

    // ECAD specific operations
    /**
     * Adds entities to the highlight entity list.
     *
     * @param entities The entities to highlight <code>PAN_CtlShowEntity []</code>
     */
    public void addEntityHighlight(PAN_CtlShowEntity[] entities)
    {
        getController().addEntityHighlight( entities );
        notifyRedraw();
    }

    /**
     * Removes entities from the highlight entity list.
     *
     * @param entities The entities that are no longer to be highlighted <code>PAN_CtlShowEntity []</code>
     */
    public void removeEntityHighlight(PAN_CtlShowEntity[] entities)
    {
        getController().removeEntityHighlight( entities );
        notifyRedraw();
    }

    /**
     * Empties the list of highlighted entities.
     */
    public void clearEntityHighlight()
    {
        getController().clearEntityHighlight();
        notifyRedraw();
    }

    /**
     * Returns the current view.
     *
     * @return The current view <code>PAN_VIEW</code>
     */
    public PAN_VIEW getView()
    {
        return getController().getView();
    }

    /**
     * Selects a view for rendering an image.
     *
     * @param viewDescr A View
     * @param index A View index
     */
    public void setView(PAN_VIEW viewDescr, int index)
    {
        getController().setView(viewDescr, index);
        notifyVueEvent( VueEvent.VIEWEVENT, VueEvent.ONVIEWVIEWSCHANGED );

        notifyRedraw();
    }

    /**
     * Gets the rotation of the displayed image.
     *
     * @return The rotation angle <code>integer</code>
     * @see #setRotate
     */
    public int getRotate()
    {
        int v = 0;

        if (getDocument() != null)
        {
            v = (int)getTransform().getRotationAngle();
        }

        return v;

    }

    /**
     * Sets the rotation of the displayed image and stores it in the profile.
     *
     * @param rotate rotation angle <code>integer</code>
     * @see #getRotate
     * @see #setFlip
     */
    public void setRotate(int rotate)
    {
        if (getDocument() == null)
        {
            return;
        }

        if (getTransform().getRotationAngle() != rotate)
        {
            // Page hint bit 2 blocks rotation; resetting the rotation to 0 is still allowed.
            if( ( getPageHints() & 2 ) == 0 || rotate == 0 )
            {
                Transform2D to = createTransform2D();
                getTransform().setRotationAngle( rotate );
                restoreTransform(to);
                refreshLayout(true);
    
                getProfile().addInteger("Options", "Rotate", rotate);
            }
        }
    }

    /*
     * Keeps the view centred after the transform changed.
     */
    private final void restoreTransform(Transform2D to)
    {
        PAN_CtlRange r = getTransform().getViewRange();

        if( r != null)
        {
            PAN_CtlPoint p = new PAN_CtlPoint( r.getCenterX(), r.getCenterY(), r.getCenterZ());
            PAN_CtlPoint p2 = new PAN_CtlPoint(p);
            // The view centre is mapped through the old inverse transform and then back to client
            // coordinates under the new transform; the difference is how far the view is moved so
            // that it stays centred.
            PAN_CtlPoint p3 = to.transform(p2, p2);
            worldToClient(p3);
            p3.translate(-p.x, -p.y);
            r.translate( p3.x, p3.y );
            computeViewExtents(r);
            setViewExtents(r);
        }
    }

    /*
     * Updates the scrollbars and the layout, optionally redrawing.
     */
    private final void refreshLayout(boolean doRedraw)
    {
        getGlassPane().updateScrollbars(getTransform().getViewRectangle());
        doLayout();

        if (doRedraw)
        {
            redraw();
        }
    }

    /**
     * Gets the flip of the displayed image.
     *
     * @return The flip value
     * @see #setFlip
     * @see #setRotate
     */
    public int getFlip()
    {
        int n = 0;
        if (getDocument() != null)
        {
            n = getTransform().getFlip();
        }
        return n;
    }

    /**
     * Sets the flip of the displayed image and stores it in the profile.
     *
     * @param flip The flip value
     * @see #getFlip
     * @see #setRotate
     * @see #getRotate
     */
    public void setFlip(int flip)
    {
        if (getTransform().getFlip() != flip)
        {
            Transform2D to = createTransform2D();
            getTransform().setFlip(flip);
            restoreTransform(to);
            refreshLayout(true);

            getProfile().addInteger("Options", "Flip", flip);
        }

    }

    /**
     * Returns the current settings of the specified image bits.
     *
     * @param whichBits The image bit(s) for which setting is requested
     * @return The requested image setting(s) <code>long</code>
     * @see #setImageEx
      */
    public long getImageEx(int whichBits)
    {
        return getController().getImageEx(whichBits);
    }

    /**
     * Sets the specified image bits.
     *
     * @param whichBits The image bit(s) to be set
     * @param theValue Image setting(s) <code>long</code>
     * @see #getImageEx
     */
    public void setImageEx(int whichBits, long theValue)
    {
        getController().setImageEx(whichBits, theValue);
        updateBackground( false );

        notifyVueEvent( VueEvent.VIEWEVENT, VueEvent.ONIMAGEEXCHANGED, new Object[]{new Integer( whichBits ), new Long( theValue )} );
        notifyRedraw();
    }

    /**
     * Sets the tile mode of the renderer.
     *
     * @param mode The bitmap render mode <code>integer</code>
     */
    public void setTileMode(int mode)
    {
        getController().setTileMode(mode);
        notifyRedraw();
    }

    /**
     * Sets the default font to be used for text.
     *
     * @param newFont The font <code>Font</code>
     */
    public void setBaseFont(Font newFont)
    {
        getController().setBaseFont(newFont);

        notifyRedraw();
    }

    /**
     * Enables or disables the specified rendering modes.
     *
     * @param mode The rendering modes to be set
     * @param enabled true to enable, false to disable
     */
    public void enableModes(int mode, boolean enabled)
    {
        getController().enableModes(mode, enabled);
    }

    /**
     * Enables/disables the specified options.
     *
     * @param options The render options
     * @param enabled true to enable the options, false to disable them
     * @param doFlush ignored
     */
    public void enableOptions(int options, boolean enabled, boolean doFlush)
    {
        // Splits a single flag into separate enable and disable masks for the controller.
        int enableOpt = enabled ? options : 0;
        int disableOpt = enabled ? 0 : options;

        getController().enableOptions(enableOpt, disableOpt);

    }

    /**
     * Enables/disables the specified options.
     *
     * @param enableOptions The render options to be enabled
     * @param disableOptions The render options to be disabled
     */
    public void enableOptions( int enableOptions, int disableOptions )
    {
        getController().enableOptions( enableOptions, disableOptions );
    }



    /**
     * Sets the default and the current scrollbar policy; the argument is ignored.
     *
     * @param on ignored
     */
    public void setScrollbarsAlwaysOn(boolean on)
    {
        setDefaultScrollbarPolicy( 1 );
        setScrollbarPolicy( 1 );
    }

    // applies the configured background color for the current file
    private final void updateBackground(boolean updateNow)
    {
        // The result is unused; the background is chosen from the file info below.
        getFileType();

        Configuration config = new Configuration();
        config.setProfile(getProfile());

        Color newBg = config.getBackColorConfiguration().getColorForFile(getFileInfo());

        Color oldc = getBackground();
        // A redraw is requested only when the colour actually changes.
        applyBackground(newBg, updateNow && (oldc == null || !oldc.equals(newBg)) );


        if (config.isForceToBlackEnabled())
        {
            // The force-to-black profile setting turns on those render modes.
            enableModes( 8388864, true );
        }
    }



    /**
    * Sets the background color for the client and redraws if a document is loaded.
    * @param aColor background color <code>java.awt.Color</code>
    */
    public void setBackground(Color aColor)
    {
        applyBackground(aColor, true);
    }

    protected void applyBackground(Color aColor, boolean updateNow)
    {
        PAN_CtlFileInfo info = getFileInfo();

        if( info != null )
        {
        switch( info.getType() )
            {
            case 1:
                if (info.getColorDepth() == 1)
                {
                    // dark backgrounds are replaced with gray
                    if( aColor.getRed() < 128 &&
                        aColor.getGreen() < 128 &&
                        aColor.getBlue() < 128 )
                    {
                        aColor = new Color(192, 192, 192);
                    }

                    if( getImageEx( 1 ) > 0 )
                    {
                        aColor = Color.white;
                    }

                }
                break;
            case 3:
            case 4:
            case 5:
            case 6:
                if (aColor.getRed() < 128 &&
                    aColor.getGreen() < 128 &&
                    aColor.getBlue() < 128)
                {

                    aColor = new Color(192, 192, 192);
                }
                break;
            default:
                break;
            }
        }
        super.setBackground(aColor);

        if( m_client != null )
            m_client.setBackground( aColor );

        if ( updateNow && getDocument() != null)
        {
            notifyRedraw();
        }
    }

    /*
     * Checks whether the current zoom exceeds the limit for the file type.
     */
    public boolean zoomedToLimits()
    {
        double zoom = getZoom();

        switch( getFileType() )
        {
            case 1:
                // These zoom ceilings match the clamp thresholds in adjustToLimits.
                if( zoom > 31591.25 ) return true;
                break;
            case 2:
                if( zoom > 9.95E23 ) return true;
                break;
            case 3:
            case 4:
            case 6:
                if( zoom > 3056.64 ) return true;
                break;
            case 5:
                if( zoom > 398.0 ) return true;
                break;
            default:
                break;
        }

        return false;
    }

    /**
     * Clamps the zoom of the specified range to the limits of the current file type.
     *
     * @param range The requested view extents <code>PAN_CtlRange</code>
     * @return true if the zoom was adjusted
     */
    boolean adjustToLimits(PAN_CtlRange range)
    {
        PAN_CtlRange viewExtents = getTransform().getClipRange();

        if( viewExtents != null )
        {
            // Without valid, non-empty current extents there is no reference to adjust against, so
            // the range is passed through unchanged.
            if( !viewExtents.isValidRange() || viewExtents.isEmpty( true ))
            {
                return false;
            }
        }
        else
        {
            return false;
        }

        // move the current extents to the requested position
        double offsetX = 0, offsetY = 0;
        if (getFileType() == 2)
        {
            // For file type 2 the current extents are re-centred on the centre of the requested
            // range; for the other types they are aligned by their minimum corners.
            offsetX = ((viewExtents.min.x + viewExtents.max.x) / 2) - ((range.min.x + range.max.x) / 2);
            offsetY = ((viewExtents.min.y + viewExtents.max.y) / 2) - ((range.min.y + range.max.y) / 2);
        }
        else
        {
            offsetX = viewExtents.min.x - range.min.x;
            offsetY = viewExtents.min.y - range.min.y;
        }

        viewExtents.min.x -= offsetX;
        viewExtents.max.x -= offsetX;

        viewExtents.min.y -= offsetY;
        viewExtents.max.y -= offsetY;

        double zoom = getZoom(range);
        switch( getFileType() )
        {
            case 1:
                // Each limit allows 0.5% above the maximum zoom before it clamps, so a zoom just
                // over the limit does not trigger another adjustment; e.g. 31750 × 1.005 =
                // 31908.75.
                if( zoom > 31908.749999999996 )
                {
                    // The setZoom call re-enters setViewExtents and fitViewExtents with the
                    // clamped zoom; returning true tells the caller not to apply the original
                    // range.
                    setZoom( 31750.0, viewExtents );
                    return true;
                }
                break;
            case 2:
                if( zoom > 1.0049999999999998E24 )
                {
                    setZoom( 1E24, viewExtents );
                    return true;
                }
                // The lower limits also allow 0.5% below the minimum, e.g. 0.05 × 0.995 = 0.04975.
                if( zoom < 0.04975 )
                {
                    setZoom( 0.05, viewExtents );
                    return true;
                }
                break;
            case 3:
            case 4:
            case 6:
                if( zoom > 3087.3599999999997 )
                {
                    setZoom( 3072.0, viewExtents );
                    return true;
                }
                break;
            case 5:
                if( zoom > 401.99999999999994 )
                {
                    setZoom( 400.0, viewExtents );
                    return true;
                }
                if( zoom < 19.9 )
                {
                    setZoom( 20.0, viewExtents );
                    return true;
                }
                break;
            default:
                break;
        }

        return false;
    }

    // overlay modifiers
    /**
     * Adds an overlay to the actual image.
     *
     * @param docID -- <code>String</code>
     *            Path of the document that is to be used as an overlay
     * @return A newly created overlay <code>Overlay</code>
     *
     * @exception UnsupportedFormatException
     *                When the overlay format is not supported
     * @exception FileNotFoundException
     *                When the overlay document can not be opened
     */
    public Overlay addOverlay(String docID)
        throws UnsupportedFormatException, FileNotFoundException
    {
        return addOverlay(docID, null, null);
    }

    /**
     * Adds an overlay to the actual image.
     *
     * @param docID -- <code>String</code>
     *            Path of the document, used when no document id is given
     * @param strDocId Document id
     * @param auth Authentication credentials
     * @return A newly created overlay <code>Overlay</code>
     *
     * @exception UnsupportedFormatException
     *                When the overlay format is not supported
     * @exception FileNotFoundException
     *                When the overlay document can not be opened
     */
    public Overlay addOverlay(String docID, DocID strDocId, Authorization auth)
        throws UnsupportedFormatException, FileNotFoundException
    {
        if( strDocId == null )
            strDocId = new DocID( docID, getDMS());

        return addOverlay( strDocId, auth);
    }

    /**
     * Adds an overlay to the actual image.
     *
     * @param strDocId Document id
     * @param auth Authentication credentials
     *
     * @return A newly created overlay <code>Overlay</code>
     *
     * @exception UnsupportedFormatException
     *                When the overlay format is not supported
     * @exception FileNotFoundException
     *                When the overlay document can not be opened
     */
    public Overlay addOverlay(DocID strDocId, Authorization auth)
        throws UnsupportedFormatException, FileNotFoundException
    {
        if (strDocId == null)
        {
            throw new IllegalArgumentException("Attempt to add an overlay with null document ID");
        }

        if(!getProduct().isOverlaySupported())
            throw new UnsupportedFeatureException("Overlay not supported.");

        String docID = strDocId.getOriginalUrl();


        VueDocument ovy = null;

        // Overlay creation is retried at most twice; password and credential retries do not count
        // as attempts.
        for (int i = 0; ovy == null && i < 2; i++)
        {
            try
            {
                if (docID != null && VueBeanController.isLocal( docID ))
                {
                    docID = getController().uploadLocalFile(docID);
                    if (docID != null)
                    {
                        strDocId.setOriginalUrl( docID );
                    }
                    else
                    {
                        throw new VueRemoteException("Upload failed");
                    }
                }

                strDocId.setParent(getDocID());
                strDocId.setOverlay(true);

                ovy = new VueDocument(this, strDocId, auth, false, m_filePassword, getController().createProgressListener( docID ));
                //check for encrypted
                PAN_CtlFileInfo fileInfo = new PAN_CtlFileInfo(ovy.getDocumentInfo());
                if ((fileInfo.getHints() & 0x80000000) != 0)
                {
                    m_filePassword = getController().requestPassword();
                    if (m_filePassword != null)
                    {
                        ovy.dispose();
                        ovy = null;
                        i--; //ignore this attempt
                    }
                }

            }
            catch (VueRemoteException ex)
            {
                Authorization newAuth = getController().requestAuthorization(ex);
                if (newAuth != null)
                {
                    strDocId = DMSRemoteException.getInnerDMSRemoteException(ex).getDMSDocID();
                    auth = newAuth;
                    i--;
                }
                else
                {
                    getController().reportOpenFailure(ex, docID);
                    throw new FileNotFoundException( "reason :" +ex );
                }

            }

        }

        // only 2D raster and vector documents are supported as overlays
        DocumentInfo infObj = ovy.getDocumentInfo();
        // Only 2D raster and vector documents can be overlays; a 3D page (hint 0x400) is rejected
        // and its document disposed.
        if( (infObj.getType() != 2 && infObj.getType() != 1)
            || ((infObj.getHints() & 0x400 ) != 0 ) )
        {
            String message = new StringBuffer().append(infObj.getTypeString()).append(" formats are not supported for overlays").toString();

            ovy.dispose(); //delete invalid document
            throw new UnsupportedFormatException(message);
        }

        try
        {
            ovy.setPage(1);
        }
        catch (Exception e)
        {
            Messages.msg("Unable to load initial page !!", e);

            ovy.dispose(); //delete invalid document
            throw new UnsupportedFormatException(e.getMessage());
        }

        Overlay overlay = new Overlay(this, ovy, null );

        String gerberDesc = "Gerber";
        // When both the base file and the overlay are Gerber, the overlay is placed 1:1 with no
        // offset.
        if(  infObj.getDescription().startsWith(gerberDesc)
           && getFileInfo().getDescription().startsWith(gerberDesc) )
        {
            overlay.setScale(1.0, 1.0);
            overlay.setOffset(0.0, 0.0);
        }

        addOverlayInternal( overlay );

        redraw();

        return overlay;
    }

    private final void addOverlayInternal(Overlay overlay)
    {
        m_overlays.addElement(overlay);
        fireOverlayEvent(overlay);

    }

    /**
     * Releases and removes the specified overlay from this <code>VueBean</code> object.
     *
     * @param overlay -- <code>Overlay</code>
     *            Overlay to be removed
     */
    public void removeOverlay(Overlay overlay)
    {
        // The overlay is released before it is removed from the list, and listeners are told after
        // the redraw.
        overlay.release();
        m_overlays.removeElement(overlay);

        redraw();
        fireOverlayEvent(overlay);
    }

    /**
     * Returns the number of current overlays assigned to this <code>VueBean</code> object.
     *
     * @return Number of current overlays <code>int</code>
     */
    public int getOverlayCount()
    {
        return m_overlays.size();
    }

    /** Returns an array containing all the current overlays for this <code>VueBean</code> object.
     * @return  Array of overlays <code>Overlay[]</code>
     */
    public Overlay[] getOverlays()
    {
        // Returns a snapshot copy, so callers may add or remove overlays while iterating over it.
        Overlay[] result = new Overlay[m_overlays.size()];
        m_overlays.copyInto(result);
        return result;
    }

    void fireOverlayEvent(Overlay overlay)
    {
        notifyListeners( new VueEvent(VueEvent.FILEEVENT, VueEvent.ONOVERLAYMODIFIED, this, overlay) );
    }

    /**
     * Obtains drawing information for the specified range.
     *
     * @param infoType The type of information requested
     * @param clickInfo The range <code>PAN_CtlRange</code>
     * @return The requested drawing information
     */
    public String getDrawingInfo(String infoType, PAN_CtlRange clickInfo)
    {
        return getController().getDrawingInfo(infoType, clickInfo);
    }

    // file conversion
    /**
     * Returns a list of the available conversion formats.
     *
     * @return Format information <code>PAN_Format []</code>
     */
    public PAN_Format[] getConvertFormats()
    {
        return getController().getConvertFormats();
    }

    /**
     * Writes a converted output file.
     *
     * @param options The converter options <code>ConvertOptions</code>
     */
    public void convert(ConvertOptions options)
    {
        synchronized (getFileLock())
        {
            getController().convert(options);
        }
    }


    /**
     * Changes the state and fires a state event.
     *
     * @param newState the new state
     * @param ifState the state required for the change, or null for any
     */
    public void setState(String newState, String ifState)
    {
        // A null or unchanged state fires no event; a non-null ifState lets the change happen only
        // from that state.
        if (newState == null || newState.equals(m_state))
        {
            return;
        }

        if (ifState == null || m_state.equals(ifState))
        {
            m_state = newState;
            fireStateEvent (m_state);
        }

    }

    //History support
    private void pushExtents(PAN_CtlRange r)
    {
        if( m_extentsStack.size() > 0 )
        {
            PAN_CtlRange prev = (PAN_CtlRange)m_extentsStack.peek();

            // Ranges whose width differs from the top entry by less than 0.1% are treated as pans
            // at the same zoom and are not recorded.
            if( Math.abs(r.width() / prev.width() - 1 ) < 0.001 )
            {
                return;
            }
        }

        // The history is capped at 20 entries by dropping the oldest.
        if( m_extentsStack.size() >= 20)
        {
            m_extentsStack.removeElementAt(0);

        }
        m_extentsStack.push( r );
    }

    public Stack getExtentsStack()
    {
        return m_extentsStack;
    }

    // Markup specific
    private static final Object getMarkupSuffixLock()
    {
        return MARKUP_SUFFIX_LOCK;
    }

    public static final int getMarkupSuffix()
    {
        synchronized (getMarkupSuffixLock())
        {
            // Suffixes are unique across all beans in the process and start at 1.
            return markupSuffixCounter++;
        }

    }

    public Property getMarkupProperty()
    {
        return getMarkupProperty(false);
    }

    public Property getMarkupProperty(boolean alwaysNew)
    {
        return getMarkupProperty(false, alwaysNew);
    }

    public Property getMarkupProperty(boolean byUrl, boolean alwaysNew)
    {
        if( getController() == null )
            return null;
        return getController().getMarkupProperty( byUrl, alwaysNew );
    }

    public boolean markupExists(Property markupProp)
    {
        if( getController() == null )
            return false;
        return getController().markupExists(markupProp);
    }

    public InputStream readMarkup(Property markupProp)
    {
        if( getController() == null )
            return null;
        return getController().readMarkup(markupProp);
    }

    /**
     * Writes a markup described by the markup property.
     *
     * @param markupProp the markup property
     * @param markupStream the markup data
     * @return the property returned by the controller
     */
    public Property writeMarkup(Property markupProp, ByteArrayOutputStream markupStream)
    {
        return writeMarkupInternal(markupProp, markupStream, true);
    }
    private Property writeMarkupInternal(Property markupProp, ByteArrayOutputStream markupStream, boolean forceRemote)
    {
        return getController().writeMarkup( markupProp, markupStream, forceRemote);
    }

    public boolean deleteMarkup(Property markupProp)
    {
        if( getController() == null )
            return false;
        return getController().deleteMarkup(markupProp);
    }

    public Property[] uploadMarkups()
    {
        MarkupBean bean = getMarkupBean();
        Markup[] markups = bean.getMarkups();

        if( markups == null || markups.length < 1 )
            return null;

        Property[] markupProps = new Property[markups.length];

        ByteArrayOutputStream w = new ByteArrayOutputStream();
        for (int i = 0; i < markups.length; i++)
        {
            Messages.debugMsg(20, new StringBuffer().append("Uploading markup ").append(markups[i].getName()).toString());

            // The upload name is built from the document id and the markup name.
            String paramValue =  new StringBuffer().append("Upload_").append(getDocID().getDocID()).append("_").append( markups[i].getName() ).toString();
            Property[] dmsdoc = new Property[]{new Property("CSI_DocName", paramValue)};

            Property prop = new Property("Markup", dmsdoc);

            try
            {
                // One buffer is reused for every markup, so it is reset before each write.
                w.reset();
                bean.setActiveMarkup(markups[i]);

                bean.writeMarkup( w );

                markupProps[i] = writeMarkupInternal(prop, w, false);

            }
            catch (Exception io)
            {
                    // A markup that fails to upload leaves a null entry in the result array at its
                    // index.
                    Messages.msg(new StringBuffer().append("Unable to upload markup ").append( markups[i]).toString(), io);
            }
        }

        return markupProps;
    }

    private final void setMarkupBeanInternal(MarkupBean bean)
    {
        if (bean != null)
        {
            if (m_markupBean != null)
            {
                Messages.error("Overriding an existing markup bean");
            }

            // set the profile for the markup
            bean.setProfile(getProfile());

            bean.setMouseEventsSource(getClientArea());
            bean.setCapturedMouseEventsSource(getClientArea());

            bean.setTopContainer( getTopContainer() );

            bean.setDeviceExtents(getTransform().getViewRectangle());
            bean.setViewExtents(getTransform().getClipRange() );

            bean.setPageSize( getTransform().getPageSize());
            bean.setBaseFileInfo( getFileInfo().getInsertion() );

            bean.loadProfile();

            DocID docID = getDocID();
            boolean inDMS = docID != null && docID.isDMS();
            bean.setProperty( "PropertyLoader", new BeanMarkupContext(this, inDMS) );
            bean.setProperty( "FileLoader", getController().getFileLoader() );

            // The markup listeners are installed under the glass-pane lock, so mouse events never
            // see a half-switched set of listeners.
            synchronized( m_glassPane.getLock() )
            {
                m_glassPane.setForwardingEnabled( false );

                getMouseToolManager().setMouseListener(1, bean.getMouseListener());
                getMouseToolManager().setMouseMotionListener(1, bean.getMouseMotionListener());

                m_markupBean = bean;
            }

            m_isMarkupVisible = true;

            updateMarkupBean();
            setMarkupVisible(true);
        }
    }



    /**
     * Enables or disables markup mode for this VueBean component.
     *
     * @param flag<code>boolean</code>
     *            flag to enable/disable markup mode
     */
    public void setMarkupModeEnabled(boolean flag)
    {
        setMarkupModeInternal(flag, null);
    }

    private void setMarkupModeInternal(boolean flag, Object markupProps)
    {
        if(!getProduct().isMarkupSupported())
        {
            notifyVueEvent(4, 9002, "ERROR_MRKP_ONLYPRO");
            throw new UnsupportedFeatureException("Markup mode not supported.");
        }

        CollaborationBean clb = getCollaborationBean();
        boolean inSession = (clb != null && clb.isInSession());

        int fileType = getFileType();
        // Markups on office-type files can be turned off in the profile, except during a
        // collaboration session.
        if( ( fileType == 5 ||
           fileType == 4 ||
           fileType == 3 ||
           fileType == 6) && !getProfile().getBoolean("Options","EnableOfficeMarkups", true) && !inSession && flag)
        {
            throw new UnsupportedFeatureException("Markups not supported for file type: "+getFileInfo().getTypeString() );
        }


        synchronized( getFileLock() )
        {
            MarkupBean bean = getMarkupBean();

            if(flag)
            {
                if (bean == null)
                {
                    bean = new MarkupBean(getClientArea(), getUserName());
                    setMarkupBeanInternal(bean);
                    notifyVueEvent( 3, 12000, markupProps);
                }
                else
                {
                    Messages.debugMsg(10, "Markup mode already set");
                }
            }
            else
            {
                if (bean != null)
                {
                    // The bean field is cleared first so that isMarkupModeEnabled is false while
                    // the bean is being torn down.
                    m_markupBean = null;
                    m_isMarkupVisible = false;

                    synchronized( m_glassPane.getLock() )
                    {
                        m_glassPane.setForwardingEnabled( true );

                        getMouseToolManager().removeMouseListener(1, bean.getMouseListener());
                        getMouseToolManager().removeMouseMotionListener(1, bean.getMouseMotionListener());
                    }

                    getClientArea().setVisible(true);
                    bean.saveProfile();
                    bean.destroy();
                    notifyVueEvent( 3, 12001, markupProps);
                }
           }
        }

        refreshLayout(true);

        notifyRedraw();
    }

    /**
     * Returns a Boolean value to indicate whether markup mode is enabled for this VueBean instance.
     *
     * @return true if Markup mode is enabled
     * @see MarkupBean
     */
    public boolean isMarkupModeEnabled()
    {
        return m_markupBean != null;
    }

    /**
     * Returns a flag to indicate if markup is visible for this VueBean instance.
     *
     * @return true if Markup is visible
     */
    public boolean isMarkupVisible()
    {
        return m_isMarkupVisible;
    }

    /**
     * Sets the markup visibility (only if markup mode is enabled).
     *
     * @param flag flag used to set markup visibility.<code>boolean</code>
     * @see MarkupBean
     */
    public void setMarkupVisible(boolean flag)
    {
        setMarkupVisibleInternal(flag, true);
    }


    private void setMarkupVisibleInternal(boolean flag,  boolean doLayout)
    {
        if (isMarkupModeEnabled())
        {
            boolean mvChanged = m_isMarkupVisible != flag;
            m_isMarkupVisible = flag;
            if (mvChanged && doLayout)
            {
                refreshLayout(true);
            }
        }
    }

    /**
     * Returns the markup bean associated with this <code>VueBean</code> object, or null if markup mode is disabled.
     *
     * @return MarkupBean object associated with this <code>VueBean</code> object.<code>MarkupBean</code>
     * @see MarkupBean
     */
    public MarkupBean getMarkupBean()
    {
        return m_markupBean;
    }

   // Collaboration specific

    /**
     * Returns the collaboration bean associated with this VueBean instance.
     *
     * @return A CollaborationBean object associated with this VueBean instance<code>CollaborationBean</code>
     * @see CollaborationBean
     */
    public CollaborationBean getCollaborationBean()
    {
        return m_clbBean;
    }

    private void setCollaborationBeanInternal(CollaborationBean bean)
    {
        if(!getProduct().isRealTimeCollaborationSupported())
            throw new UnsupportedFeatureException("Real Time Collaboration not supported.");

        m_clbBean = bean;
    }

    /**
     * Activates/deactivates the collaboration bean that is associated with this VueBean instance.
     *
     * @param b true for activate, false for deactivate
     * @see CollaborationBean
     */
    public void setCollaborationEnabled(boolean b)
    {
        setCollaborationEnabled(null, null, b);
    }

    /**
     * Activates/deactivates the collaboration bean that is associated with this VueBean instance.
     *
     * @param sourceClb collaboration bean to create the new one from, or null
     * @param source collaboration bean id used with sourceClb
     * @param b true for activate, false for deactivate
     * @see CollaborationBean
     */
    public void setCollaborationEnabled(CollaborationBean sourceClb, ClbBeanID source, boolean b)
    {
        synchronized (getFileLock())
        {
            if (b)
            {
                CollaborationBean clb = getCollaborationBean();
                if (clb == null)
                {
                    try
                    {
                        if (sourceClb == null)
                        {
                            clb = new CollaborationBean(this, getUserName());
                        }
                        else
                        {
                            clb = new CollaborationBean(this, sourceClb, source);
                        }

                        setCollaborationBeanInternal(clb);

                        getServerControl().setCollaborationUserID(getCollaborationBean().getUser().getID());
                        notifyVueEvent(VueEvent.FILEEVENT, VueEvent.ONENABLECOLLABORATION);
                    }
                    catch (CollaborationDisabledException clbe)
                    {
                        Messages.debugMsg("Collaboration disabled on server");
                    }
                    catch (Exception ex)
                    {
                        Messages.error("Failed to enable collaboration", ex);
                    }

                }
                else
                {
                    Messages.debugMsg(10,"Collaboration client already enabled");
                }

            }
            else
            {
                if (getCollaborationBean() != null)
                {
                    getCollaborationBean().destroy(true);
                    setCollaborationBeanInternal(null);
                    notifyVueEvent(VueEvent.FILEEVENT, VueEvent.ONDISABLECOLLABORATION);
                }
                else
                {
                    Messages.debugMsg(10, "Collaboration client already disabled");
                }


            }
        }
    }

    /**
     * Returns a Boolean value to indicate whether collaboration mode is enabled for this VueBean instance.
     *
     * @return true if collaboration is enabled
     * @see CollaborationBean
     */
    public boolean isCollaborationEnabled()
    {
        return getCollaborationBean() != null;
    }

    public final DocID getDocID()
    {
        if (getDocument() == null)
        {
            return null;
        }

        return getDocument().getDocId();
    }

    public ViewState getPageViewState(int page)
    {
        // For the current page the view state comes live from the controller; other pages use
        // their cached state, or null if the page is not cached.
        if (page == getPage())
        {
            return getController().getViewState();
        }
        else
        {
            Page p = getDocument().getCachedPage(page);
            if (p != null)
            {
                return p.getImageState().getViewState();
            }
        }
        return null;
    }

    public void setPageViewState( int page, ViewState vs )
    {
        Page p = getDocument().getCachedPage(page);
        if (p != null)
        {
            p.getImageState().setViewState( vs );
        }
    }

    /**
     * Returns the object of the specified property.
     *
     * @param prop The property to retrieve
     * @return The requested object, or null if there is no controller
     */
    public Object getPropertyObject(Property prop)
    {
        if( getController() == null )
            return null;
        return getController().getPropertyObject(prop);
    }

    /**
     * Returns the property with the specified name.
     *
     * @param theName The name of the property to retrieve
     * @return The requested property, or null if there is no controller
     */
    public Property getProperty( String theName )
    {
        if( getController() == null )
            return null;
        return getController().getProperty( theName );
    }

    public Property[] getProperties( Property[] props )
    {
        if( getController() == null )
            return null;
        return getController().getProperties( props );
    }

    public Property[] getProperties( String[] props )
    {
        if( getController() == null )
            return null;
        return getController().getProperties( props );
    }


    public boolean setAuthorization(DocID docId, Authorization authCredentials)
    {
        return false;
    }


    public void setUser(String user)
    {
        m_user = user;
    }

    String getUserName()
    {
        String user = null;
        DocID dmsID = getDocID();
        if (dmsID != null && dmsID.isDMS())
        {
            Property prop = getProperty( "CSI_UserName" );
            if (prop != null)
                user = prop.getValue();
        }

        // The DMS user name is used first if it is not blank, then the name set with setUser, then
        // the server control's user.
        user = (user != null && user.trim().length() != 0) ? user :
               (m_user == null) ? getServerControl().getUser() : m_user;

        return user;
    }

    public String getUserStr()
    {
        String res = "";
        try
        {
        res =  res + InetAddress.getLocalHost().getHostAddress() + "/";
        } catch (Exception e) { res = res + "UnknownHost/";}

        return res;
    }

    // MVC related stuff
    /** Returns the VueBean that is the source of the specified event, or null.
     */
    public VueBean getEventSource(VueModelEvent event)
    {
        VueBean returnSource = null;
        if (event != null)
        {
           Object source = event.getSource();

           if (source instanceof VueBean)
           {
             returnSource = (VueBean) source;
           }
           else if (source instanceof Page)
           {
             VueDocument vDoc = ((Page) source).getDocument();
             if (vDoc != null)
               returnSource = vDoc.getVueBean();
           }
           else if (source instanceof LoadContext)
           {
               Page page = ((LoadContext) source).getPage();
               if (page != null && page.getDocument() != null)
               {
                   returnSource = page.getDocument().getVueBean();
               }
           }
        }

        return returnSource;
    }

    /**
     * Returns the class name and the file name.
     */
    public String toString()
    {
         return new StringBuffer().append(this.getClass().getName()).append(" : ").append(getFile()).toString();
    }

    private boolean isInFrame()
    {
        boolean result = false;
        Component current = this;
        Class clas = null;

        try
        {
            String frameClass = "com.melsanor.vueframe.AbstractInternalFrame";

            clas = java.lang.Class.forName(frameClass);

        }
        catch (ClassNotFoundException e)
        {
            Messages.debugMsg("VueBean.isSplashSupported FAILED.", e);
            current = null;
        }


        // With the frame class missing, current is null and the loop never uses the null class.
        while(current != null)
        {
            if(clas.isInstance((Object) current))
            {
                result = true;
                break;
            }
            current = current.getParent();
        }

        return result;
    }

    private void showLicenseWarning()
    {
        try
        {
            String message = null ;

            // try to get the contact for evaluation message
            String sessionType = getProfile().getString("RunTime", "SessionType", "DEMO");
            // DEMO sessions show the evaluation notice with the days left and a contact;
            // OVERLOADED sessions show the license notice; other session types show nothing.
            if (sessionType.equals("DEMO"))
            {
                String daysText = getProfile().getString("RunTime", "LicenseExpireDays","30");
                String contact = getProfile().getString("OEM", "PURCHASE_CONTACT", null);
                if (contact != null && contact.trim().length() > 0)
                {
                    // unescape the contact with the properties format
                    try
                    {
                        String paramString = new StringBuffer().append("PURCHASE_CONTACT=").append(contact).toString();

                        ByteArrayInputStream stream = new ByteArrayInputStream (paramString.getBytes());

                        Properties props = new Properties();
                        props.load(stream);

                        contact = props.getProperty("PURCHASE_CONTACT", contact);

                    }
                    catch (IOException ex)
                    {
                        Messages.debugMsg("Failed to parse PURCHASE_CONTACT property",ex);
                    }
                }
                else
                {
                    contact = Resources.loadFrameString("ERROR_PURCHASE_CONTACT");
                }

                Object[] params =
                {
                    daysText, contact
                };

                String evalMessage = Resources.loadFrameString("ERROR_EVALUATIONNOTICE");
                if (evalMessage == null)
                {
                    Messages.msg("Failed to load resource for ERROR_EVALUATIONNOTICE");
                    evalMessage = EVALUATION_WARNING;
                }

                message = MessageFormat.format(evalMessage, params);
            }
            else if (sessionType.equals("OVERLOADED"))
            {
                message = Resources.loadFrameString("ERROR_LICENSENOTICE");
            }

            // message is null for other session types
            if (message != null && (isInFrame() == false || VueBeanController.isWarningEnabled() ))
            {
                getViewer().setOverlayText( message );
            }

        }
        catch (Exception e)
        {
            //set the default message and return
            try
            {
                getViewer().setOverlayText( EVALUATION_WARNING );
            }
            catch (Exception ex)
            {
                Messages.msg("Unable to set default warning message");
            }
        }
    }

    private void updateWatermark()
    {
        try
        {
            Watermark wm = null;

                String text = getProfile().getString("Watermark", "Text", null);
                if (text != null)
                {

                    wm = new Watermark( this );
                    wm.loadProfile( getProfile() );
                }

            getViewer().setPostRenderer( wm );
        }
        catch (Exception e)
        {
            Messages.msg("Unable to set watermark");
        }
    }


    public VueMouseToolManager getMouseToolManager()
    {
        return m_mtm;
    }

    private void updateMouseListeners()
    {
        // The tool manager is rebuilt from scratch: default listeners in slot 3, the 2D client
        // area in slot 7 only while it is the active area, and markup in slot 1.
        m_mtm.reset();

        m_mtm.setMouseListener(3, getDefaultMouseListener() );
        m_mtm.setMouseMotionListener(3, getDefaultMouseMotionListener() );

        if (getClientArea() == m_2dClientArea)
        {
            m_mtm.setMouseListener(7, (ClientArea)m_2dClientArea );
        }

        if( m_markupBean != null)
        {
            m_mtm.setMouseListener(1, m_markupBean.getMouseListener() );
            m_mtm.setMouseMotionListener(1, m_markupBean.getMouseMotionListener() );
        }

        // There is no glass pane at design time.
        if (m_glassPane != null)
        {
            setMouseListener( m_mtm.getDefaultListener());
            setMouseMotionListener( m_mtm.getDefaultMotionListener());
        }
    }

}
