package com.melsanor.vuebean;

import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.collaboration.CollaborationDisabledException;
import com.melsanor.common.Configuration;
import com.melsanor.common.EcadConfiguration;
import com.melsanor.core.Authorization;
import com.melsanor.core.ClbBeanID;
import com.melsanor.core.ConvertOptions;
import com.melsanor.core.DMSInfo;
import com.melsanor.core.DMSRemoteException;
import com.melsanor.core.DocID;
import com.melsanor.core.DocumentInfo;
import com.melsanor.core.DocumentInsertionInfo;
import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_BLOCK;
import com.melsanor.core.PAN_BOOKMARK;
import com.melsanor.core.PAN_CtlDimensions;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlFileOptions;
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
import com.melsanor.core.PageInfo;
import com.melsanor.core.PrintInfo;
import com.melsanor.core.Property;
import com.melsanor.core.RenderOptions;
import com.melsanor.core.ViewState;
import com.melsanor.core.VueRemoteException;
import com.melsanor.graphics.ModelTransform;
import com.melsanor.graphics.ViewTransform;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.gui.CRootPane;
import com.melsanor.gui.GUIFactory;
import com.melsanor.job.JobGroup;
import com.melsanor.jvue2d.EDADesignInfo;
import com.melsanor.markupbean.AttributeSource;
import com.melsanor.markupbean.Markup;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.model.CachedOverlay;
import com.melsanor.model.CmfOverlay;
import com.melsanor.model.OverlayManager;
import com.melsanor.model.ViewContext;
import com.melsanor.util.JavaVendor;
import com.melsanor.util.Messages;
import com.melsanor.util.PathUtil;
import com.melsanor.util.ProductInfo;
import com.melsanor.util.Profile;
import com.melsanor.util.RenderSource;
import com.melsanor.util.RepaintHelper;
import com.melsanor.util.Resources;
import com.melsanor.util.UrlUtil;
import com.melsanor.util.Util;
import com.melsanor.view.ClientAreaFactory;
import com.melsanor.view.DefaultPageViewer;
import com.melsanor.view.PageViewer;
import com.melsanor.view.RenderEntity;
import com.melsanor.view.WatermarkPainter;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueEventBroadcaster;
import com.melsanor.vuebean.event.VueFileListener;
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
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.ImageObserver;
import java.beans.Beans;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;
import java.util.Vector;

/**
* <code>VueBean</code> is the components that renders a document on the screen.
* VueBean provides functions for customizing the rendering and the
* user interaction capabilities.
*/
public class VueBean extends ScrolledComponent implements RenderTypes {
  /**
   * Stores a <code>String<code> that indicated Product is an evaluation copy.
   */
  private static final String evaluationCopyText = "Evaluation copy";
  /**
   * Stores a <code>Dimension</code> that indicated Default size.
   */
  private static final Dimension defaultSize = new Dimension(650, 440);
  /**
   * Lock object to synchronize markup suffix counter.
   */
  private static final Object markupSuffixLock = new Object();
  /**
   * A counter used for generating unique markup suffixes. It is shared by
   * all VueBeans.
   */
  private static int markupSuffixCounter = 1;
  /**
  * Reference to the controller that is the interface to the native VUE API.
  * @serial
  */
  private VueBeanController m_controller = null;
  /**
  * Reference to the page viewer that does the actual rendering.
  */
  private PageViewer m_view = null;
  /**
  * Reference to the transformation that maps between client and world
  * coordinates.
  */
  private ViewTransform m_transform = null;
  /**
  * Reference to the document that stores the actual data for this VueBean.
  */
  private OverlayManager m_document = null;
  /**
   * Lock object to get and set document.
   */
  private final Object m_documentLock = new Object();
  /**
  * Overlay documents for this VueBean.  The main document for this VueBean
  * (i.e., the file that was set using setFile()) is not considered an overlay.
  * @serial
  */
  private final Vector m_overlays = new Vector();
  /**
   * An object controlling the server connection this VueBean uses.
   * @serial
   */
  private ServerControl m_control = null;
  /**
   * The DMS (document management system) server for this VueBean.
   */
  private DMSInfo m_dmsInfo = null;
  /**
  * In addition to transferring user input to the control, this is class is
  * also used for handling the cursor and other screen controls.
  */
  private GlassPane m_glassPane = null;
  /**
  * A common transmitter for all of this VueBeans actions (events).
  */
  private VueEventBroadcaster m_broadcaster;
  /**
   * Lock object to synchronize broadcaster.
   */
  private final Object m_broadcasterLock = new Object();
  /**
   * This VueBean root group is where all VueBean requests are processed.
   */
  private JobGroup m_jobGroup = null;
  /**
   * Represents the VueBean current state within a user command. Ex.
   * STATE_LOADING, STATE_REFRESHING, CLIENT_IDLE, etc.
   */
  private String m_state = "CLIENT_IDLE";
  /**
   * This objects holds the 2D formats that the VueBean understands, mapped
   * to their format type.
   */
  private final Hashtable m_supFormats = new Hashtable( 21 );
  /**
   * The rendering format of this VueBean. It is set at construction time and
   * defaults to "AUTO".
   */
  private String m_format = "";
  /**
   * This flag is true if emf (enhanced meta file) internal drawing is enabled.
   */
  private boolean m_emfEnabled = false;
  /**
   * This flag is true if interactive loading is enabled.
   */
  private boolean m_interactiveLoading = false;
  /**
   * A markup component that allows users to mark-up drawing files.
   */
  private MarkupBean m_markupBean = null;
  /**
   * This flag is true if a markup image is currently visible.
   */
  private boolean m_isMarkupVisible = true;
  /**
   * A Collaboration Bean for process Real Time Collaboration session with 
   * another VueBeans.
   */
  private CollaborationBean m_clbBean = null;
  /**
   * The name of the local user.
   */
  private String m_user = null;
  /**
   * A Profile bean that defines the look-and-feel, behaviour, and the way the 
   * VueBean interacts with the server.
   */
  private Profile m_profile = null;
  /**
  * Flag whether client area is heavyweight. By default client area is
  * lightweight.
  */
  private boolean m_clientAreaHeavy = false;
  /**
  * 3 dimensional view client area canvas.
  */
  private Component m_3dClientArea = null;
  /**
  * 2D data canvas that shows the document on screen.
  */
  private Component m_2dClientArea = null;
  /**
  * Manages view extents history.  The stack contains
  * <code>PAN_CtlRange</code> objects holding the history of
  * user view extents changes.
  */
  private Stack m_extentsStack = new Stack();
  /**
   * Lock object to synchronize any operation on the file of this VueBean.
   */
  private final Object m_fileLock = new Object();
  /**
   * A mouse event manager for this VueBean.
   */
  private VueMouseToolManager m_mtm;
  /**
  * Used to store the bounds of the component. Used in
  * <code>doLayout()</code> for component resizing.
  */
  private Rectangle m_bounds = null;
  /**
   * This is set to 'true' when the view extents are set.
   */
  private boolean m_viewExtentsModified = false;
  /**
   * Lock object to synchronize 3D client area.
   */
  private final Object m_3dClientAreaLock = new Object();

  /**
   * Construction of this <code>VueBean</code>. The requested render format is 
   * "AUTO", meaning that the VueBean will select the best rendering option for
   * the type of document it is rendering.
   */
  public VueBean() {
    this( "AUTO" );
  }

  /**
   * COnstruction of this <code>VueBean</code>.
   * @param format the requested render format
   */
  public VueBean( String format ) {
    // debug code for forcing tiled format
    if ( Messages.getDebugLevel() == 200 ) {
      Messages.debugMsg( "VueBean::VueBean : forcing format to tiled" );
      format = "TILED";
    }
    // create client areas
    m_2dClientArea = new ClientArea();
    // set default size
    if ( Beans.isDesignTime() ) {
      setSize( new Dimension( 210, 140 ) );
    } else {
      setSize( defaultSize );
    }
    // creates the broadcaster
    setVueEventBroadcaster( new VueEventBroadcaster() );
    // set layout
    setLayout( new BorderLayout() );
    // set client area
    setClientArea( m_2dClientArea );

    if ( !Beans.isDesignTime() ) {
      m_glassPane = new GlassPane( this );
    }

    // create formats
    initSupportedFormats();
    // set initial format
    setFormat( format );
    // create a local server
    m_control = new ServerControl();
    // creates the controller
    m_controller = new VueBeanController( this );
    // reapplies background color once the controller exists
    applyBackground( false );
    // setup viewer & transformation
    m_view = new DefaultPageViewer( this );
    // The controller, viewer and transform must exist before applyBounds and resetMouseTools,
    // which use them.
    m_transform = new ViewTransform();
    // set bounds
    applyBounds( new Rectangle( defaultSize ) );
    // setup mouse tool manager
    m_mtm = new VueMouseToolManager( this );
    resetMouseTools();
    // look-ahead stays off until a file is set
    setLookAheadEnabled( false );
  }

  /**
   * Returns the lock to use to lock to document.
   * @return the lock to use to lock to document
   */
  private final Object getDocumentLock() {
    return m_documentLock;
  }

  /**
   * Get the document for this VueBean.
   * @return the document for this VueBean; may be null.
   */
  OverlayManager getDocument() {
    synchronized( getDocumentLock() ) {
      return m_document;
    }
  }

  /**
   * Set the document for this VueBean.
   * @param doc the new document for this VueBean; may be null
   */
  protected void setDocument( OverlayManager doc ) {
    synchronized( getDocumentLock() ) {
      m_document = doc;
    }
  }

  /**
   * Sets the profile for this VueBean.
   * @param profile the profile to set, not null
   */
  public void setProfile( Profile profile ) {
    if ( profile == null ) {
      throw new NullPointerException(
          "Attempting to set a null profile" );
    }

    m_profile = profile;
  }

  /**
   * Returns the profile for this VueBean.
   * @return the profile this VueBean is currently configured with
   */
  public Profile getProfile() {
    // Without its own profile the bean uses the server control's profile.
    return ( m_profile != null ) ? m_profile :
        getServerControl().getProfile();
  }

  /**
   * Indicates what features are supported.
   * @return the product feature information
   */
  final ProductInfo getFeatureSupport() {
    return ProductInfo.getInstance();
  }

  /**
   * Returns the controller for this VueBean.
   * @return the controller that manages this VueBean; not null
   */
  public VueBeanController getController() {
    return m_controller;
  }

  /**
   * Returns the currently assigned viewer.
   * @return the assigned viewer; not null
   */
  public PageViewer getViewer() {
    return m_view;
  }

  /**
   * Sets the new viewer for this VueBean. If a viewer is already assigned,
   * the old viewer is automatically removed as a listener of the vue event
   * broadcaster for this bean, and the new viewer is automatically registered
   * as a listener of the vue event broadcaster.
   * @param view the new viewer to set; not null
   */
  protected void setViewer( PageViewer view ) {
    // Setting the same viewer does nothing, so the listener is not registered twice.
    if ( m_view == view ) {
      return;
    }

    VueEventBroadcaster bc = getVueEventBroadcaster();

    if ( ( m_view != null ) && ( bc != null ) ) {
      bc.removeModelListener( m_view );
    } // end if

    m_view = view;

    if ( ( view != null ) && ( bc != null ) ) {
      bc.addModelListener( view );
    } // end if
  }

  /**
   * Returns the internal transformation helper class for this VueBean.
   * @return the internal transformation helper class; not null
   */
  private ViewTransform getTransform() {
    return m_transform;
  }

  /**
   * Returns the internal view transformation for this VueBean.
   * @return the internal view transformation for this VueBean
   */
  private Transform2D getViewTransform() {
    return new Transform2D( getTransform().getMatrix() );
  }

  /**
   * Returns the render entity of the current page.
   * @return the render entity of the current page; may be null
   */
  private RenderEntity getPageView() {
    try {
      // Any missing link from document to render entity is treated as "no view", giving null.
      return getDocument().getCurrentView().getRenderEntity();
    } catch( NullPointerException e ) {
      return null;
    }
  }

  /**
   * Returns the model of the current page.
   * @return the model of the current page; may be null
   */
  CachedOverlay getModel() {
    try {
      return getDocument().getCurrentView().getModel();
    } catch( NullPointerException e ) {
      return null;
    }
  }

  /**
   * Returns the model transform for this VueBean.
   * @return the model transform for this VueBean; may be null
   */
  private final ModelTransform getGraphicsModel() {
    CachedOverlay mdl = getModel();

    if ( mdl instanceof ModelTransform ) {
      return (ModelTransform)mdl;
    }

    return null;
  }

  /**
   * Destructor.
   */
  public void destroy() {
    synchronized( getFileLock() ) {
      // destroy document
      if ( getDocument() != null ) {
        getDocument().destroy();
        setDocument( null );
      }

      if ( m_glassPane != null ) {
        m_glassPane.dispose();
        m_glassPane = null;
      }

      getViewer().dispose();

      if ( getCollaborationBean() != null ) {
        getCollaborationBean().destroy( false );
      }

      for ( int i = 0; i < m_overlays.size(); i++ ) {
        ( (Overlay)m_overlays.elementAt( i ) ).dispose();
      }

      m_overlays.removeAllElements();
    }
  }

  /**
   * Returns the control used for communicating with server systems.
   * @return the assigned control; not null
   */
  public ServerControl getServerControl() {
    return m_control;
  }

  /**
   * Sets the control used for communicating with server systems.
   * @param ctl the new control to set; not null
   */
  public void setServerControl( ServerControl ctl ) {
    m_control = ctl;
    // reapplies background color
    applyBackground( false );
  }

  /**
   * Returns the URL of the assigned DMS server.
   * @return the URL of the currently assigned DMS server; may be null
   */
  public String getDMS() {
    return ( getDMSInfo() != null ) ? getDMSInfo().getUrl() : null;
  }

  /**
   * Sets the new URL of the DMS server.
   * @param url the new URL of the DMS server for this VueBean; may be null
   */
  public void setDMS( String url ) {
    if ( url == null ) {
      setDMSInfo( null );
    } else if ( getDMSInfo() != null ) {
      getDMSInfo().setUrl( url );
    } else {
      setDMSInfo( new DMSInfo( url ) );
    }
  }

  /**
   * Returns the DMS server information.
   * @return the DMS server information for this VueBean; may be null
   */
  public DMSInfo getDMSInfo() {
    return m_dmsInfo;
  }

  /**
   * Sets the DMS server information for this VueBean.
   * @param dmsInfo new DMS server information for this VueBean; may be null
   */
  public void setDMSInfo( DMSInfo dmsInfo ) {
    m_dmsInfo = dmsInfo;
  }

  /**
   * Returns the lock to use to lock for broadcaster.
   * @return the lock to use to lock for broadcaster
   */
  private Object getBroadcasterLock() {
    return m_broadcasterLock;
  }

  /**
   * Returns the broadcaster associated with this VueBean. Any statemens about
   * the loading, drawing, state changes in VueBeans are sent through this
   * event broadcaster.
   * @return the broadcaster associated with this VueBean; not null
   */
  public VueEventBroadcaster getVueEventBroadcaster() {
    synchronized( getBroadcasterLock() ) {
      return m_broadcaster;
    }
  }

  /**
   * Sets the assigned event broadcaster for this VueBean. If a broadcaster is
   * already assigned, the viewer is removed as a listener of that
   * broadcaster, and registered as a listener of the new broadcaster.
   * @param broadcaster the broadcaster to set; null is ignored
   */
  public void setVueEventBroadcaster( VueEventBroadcaster broadcaster ) {
    synchronized( getBroadcasterLock() ) {
      if ( broadcaster != null ) {
        if ( m_broadcaster != null ) {
          // The viewer is moved to the new broadcaster so model events keep reaching it.
          m_broadcaster.removeModelListener( getViewer() );
        }

        m_broadcaster = broadcaster;
        m_broadcaster.addModelListener( getViewer() );
      }
    }
  }

  /**
   * Sets the assigned thread group for this VueBean. This is currently not
   * supported.
   * @param group the new thread group to set
   */
  public void setThreadGroup( ThreadGroup group ) {

  }

  /**
   * Returns the thread group associated with this VueBean.
   * @return the thread group of the root job group
   */
  public ThreadGroup getThreadGroup() {
    return getRootJobGroup().getThreadGroup();
  }

  /**
   * Sets the new root job group to this VueBean.
   * @param jobGroup the new root job group to set; null is ignored
   */
  public void setRootJobGroup( JobGroup jobGroup ) {
    if ( jobGroup != null ) {
      if ( m_jobGroup != null ) {
        Messages.debugMsg(
            "Beware: you are replacing a valid JobGroup in the bean." );
        // A replaced job group is killed.
        m_jobGroup.kill( false );
      }

      m_jobGroup = jobGroup;
    }
  }

  /**
   * Returns the root job group to this VueBean.
   * @return the root job group to this VueBean; not null
   */
  public JobGroup getRootJobGroup() {
    // The root job group is created on first use and needs a parent component. Before the bean is
    // added to a container this throws IllegalStateException.
    if ( m_jobGroup == null ) {
      if ( getParent() == null ) {
        throw new IllegalStateException(
            "VueBean does not have a parent yet" );
      }

      m_jobGroup = JobGroup.getRootJobGroup( this );
    }

    return m_jobGroup;
  }

  ////////////////////////////////////////////////////////////////////////////
  // format support
  ////////////////////////////////////////////////////////////////////////////

  /**
   * Initializes the intenal map between 2D formats.
   */
  private void initSupportedFormats() {
    m_supFormats.put( "AUTO", new Integer( 0 ) );
    m_supFormats.put( "METAFILE", new Integer( 1 ) );
    m_supFormats.put( "TILED", new Integer( 2 ) );
    m_supFormats.put( "BITMAP", new Integer( 3 ) );
    m_supFormats.put( "NATIVE", new Integer( 4 ) );
    m_supFormats.put( "JPG", new Integer( 2 ) );
    m_supFormats.put( "PNG", new Integer( 2 ) );
    m_supFormats.put( "PMF", new Integer( 1 ) );
    m_supFormats.put( "WMF", new Integer( 1 ) );
    m_supFormats.put( "CMF", new Integer( 1 ) );
  }

  /**
   * Returns the type of the current format that this VueBean is using.
   * @return the type of the current format; default value is
   * <code>AUTO</code>.
   */
  public int getFormatType() {
    // An unknown format gives a null lookup and therefore type 0, the same as AUTO.
    Integer ret = (Integer)m_supFormats.get( m_format );

    try {
      return ret.intValue();
    } catch( Exception e ) {
      return 0;
    }
  }

  /**
   * Sets the image format. This method should be called as early as
   * possible in the bean life cycle.
   * @param format the new format to set
   */
  public void setRenderingFormat( String format ) {
    setFormat( format );
  }

  /**
   * Sets the new format for this VueBean.
   * @param format the new rendering format for this VueBean
   */
  void setFormat( String format ) {
    // TILED and METAFILE are stored as PNG and CMF. An unknown name falls back to the first key of
    // the Hashtable enumeration, whose order Hashtable does not fix.
    String text = format.toUpperCase();

    // check obsolete settings
    if ( text.equals( "TILED" ) ) {
      text = "PNG";
    }

    if ( text.equals( "METAFILE" ) ) {
      text = "CMF";
    }

    if ( m_supFormats.containsKey( text ) ) {
      m_format = text;
    } else {
      Enumeration enums = m_supFormats.keys();

      if ( enums.hasMoreElements() ) {
        m_format = (String)enums.nextElement();
      } else {
        m_format = "AUTO";
      }
    }
  }

  /**
   * Returns the format currently in use by this VueBean.
   * @return the format currently in use by this VueBean; not null
   */
  public String getRenderingFormat() {
    // The type is mapped back to a family name, so PNG and JPG both report TILED, and CMF, WMF and
    // PMF report METAFILE.
    switch( getFormatType() ) {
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

  /**
   * Returns current render format used for rendering.
   * @return the format; never null
   */
  String getFormat() {
    return m_format;
  }

  /**
   * Sets whether using the enhanced metafiles for rendering is enabled
   * or not for this VueBean.
   * @param enable true if EMFs should be used
   */
  public void setEMFEnabled( boolean enable ) {
    m_emfEnabled = enable;
  }

  /**
   * Returns whether using the enhanced metafiles for rendering is enabled
   * for this VueBean.
   * @return true if using the enhanced metafiles for rendering is enabled
   */
  public boolean isEMFEnabled() {
    return m_emfEnabled;
  }

  /**
   * Sets whether interactive loading is enabled or not for this VueBean.
   * @param interactiveLoading true if interactive loading is enabled
   */
  public void setInteractiveLoading( boolean interactiveLoading ) {
    m_interactiveLoading = interactiveLoading;
  }

  /**
   * Returns whether interactive loading is enabled for this VueBean.
   * @return true if interactive loading is enabled
   */
  public boolean isInteractiveLoading() {
    return m_interactiveLoading;
  }

  ////////////////////////////////////////////////////////////////////////////
  // server support
  ////////////////////////////////////////////////////////////////////////////

  /**
   * Clones this vuebean for server side use.
   * @return the clone of this VueBean
   */
  public VueBean createServerClone() {
    // create bean
    VueBean clb = new VueBean( getFormat() );
    // The clone shares the transform, job group, server control and authorization handler.
    // Documents, overlays and the markup bean are cloned only if the document clone succeeds.
    copyStateTo( clb );

    // create document
    OverlayManager doc = getDocument().createServerClone( clb );

    if ( doc != null ) {
      clb.setDocument( doc );

      // copy overlays
      Overlay[] overlays = getOverlays();

      for ( int i = 0; ( overlays != null ) && ( i < overlays.length ); i++ ) {
        clb.addOverlayInternal( overlays[ i ].createServerClone( clb ) );
      }

      // clone the markup bean
      if ( isMarkupModeEnabled() ) {
        clb.setMarkupBean( new MarkupBean( getMarkupBean(),
            clb.getClientArea() ) );
        clb.setMarkupVisibleInternal( isMarkupVisible(),
            false );
      } // end if
    }

    return clb;
  }

  /**
   * Copies this VueBeans's state to another bean, also copying
   * bean type specific state.
   * @param clb the bean to copy state to
   */
  protected final void copyStateTo( VueBean clb ) {
    clb.getTransform().copyFrom( getTransform() );
    clb.setShareableComponent( getShareableComponent() );
    clb.getClientArea().setSize( getClientArea().getSize() );
    clb.setRootJobGroup( getRootJobGroup() );
    clb.setServerControl( getServerControl() );
    clb.getController().setAuthorizationHandler(
        getController().getAuthorizationHandler() );
  }

  /**
   * Clones this vuebean for client side use.
   * @return the clone of this VueBean
   */
  public VueBean createClientClone() {
    return createClientClone( false );
  }

  /**
   * Clones this vuebean for client side use.
   * @param withAllOverlays passed to the document and overlay clones
   * @return the clone of this VueBean
   */
  public VueBean createClientClone( boolean withAllOverlays ) {
    VueBean clb = new VueBean( getFormat() );
    copyStateTo( clb );

    // create document
    OverlayManager doc = getDocument().createClientClone( clb, withAllOverlays );

    if ( doc != null ) {
      clb.setDocument( doc );

      // copy overlays
      Overlay[] overlays = getOverlays();

      for ( int i = 0; ( overlays != null ) && ( i < overlays.length ); i++ ) {
        clb.addOverlayInternal(
            overlays[ i ].createClientClone( clb, withAllOverlays ) );
      }

      if ( isMarkupModeEnabled() ) {
        clb.setMarkupBean( new MarkupBean( getMarkupBean(),
            clb.getClientArea() ) );
        clb.setMarkupVisibleInternal( isMarkupVisible(),
            false );
      } // end if
    }

    return clb;
  }

  /**
   * Destory the server side bean.
   * @param clb the server side bean to destory
   */
  public void destroyServerClone( VueBean clb ) {

    clb.destroy();
  }

  ////////////////////////////////////////////////////////////////////////////
  // rendering options
  ////////////////////////////////////////////////////////////////////////////

  /**
   * Renders onto the graphics object.
   * @param draw the graphics surface to draw onto
   * @param options the rendering options to use
   * @return true if successfully rendered
   * @throws InterruptedException if the thread is interrupted
   */
  public boolean renderOntoGraphics( Graphics draw,
      RenderOptions options ) throws InterruptedException {
    Messages.debugMsg( "VueBean.renderOntoGraphics(" + draw + ", " + options +
        ")" );

    if ( getDocument() == null ) {
      return false;
    }

    if ( options.getPrintInfo() != null ) {
      options.setSource( options.getSource() );

      return renderViaController( draw, options );
    }

    Messages.debugMsg( "VueBean.renderOntoGraphics(" +
        options.getSource() + ")" );

    return getViewer().render( draw, options ) == 3;
  }

  /**
   * Renders to the graphics surface via the controller.
   * @param graphics the graphics surface to render onto
   * @param options the rendering options
   * @return true if successfully renedered
   */
  private boolean renderViaController( Graphics graphics,
      RenderOptions options ) {
    RenderOptions options2 = new RenderOptions( options );

    return getController().print( graphics, options2 );
  }

  /**
   * Returns the current render options.
   * @return the current render options; not null
   */
  public RenderOptions getRenderOptions() {
    RenderOptions ro;
    OverlayManager manager = getDocument();

    if ( manager != null ) {
      ro = manager.getRenderOptions();
    } else {
      ro = new RenderOptions();
    }

    // set background
    int bgColor = 0;
    Color color = getBackground();

    if ( color != null ) {
      bgColor = Util.jToWinRGB( color.getRGB() );
    }

    ro.setBackground( bgColor );

    // set page size
    ro.setPageSize( getPageSize() );

    // rotate
    ro.setRotate( getRotate() );

    // flip
    ro.setFlip( getFlip() );

    // The mode bits here and below are passed to the render options unchanged.
    ro.enableMode( 134217728 );

    // set the no-force-to-black mode
    if ( getProfile().getBoolean( "Options",
        "RASNOFORCETOBLACK", false ) ) {
      ro.enableMode( 33554432 );
    } else {
      ro.disableMode( 33554432 );
    }

    // set raster image attributes
    if ( ( manager != null ) &&
        manager.getCurrentView().isRasterPage() ) {
      ro.setAntiAliasing( getImageEx( 1 ) != 0L );
      ro.setContrast( (int)getImageEx( 0 ) );
      // Brightness from the profile is clamped to -100..100. For example, 150 becomes 100.
      ro.setBrightness( Math.min( 100, Math.max( -100, getProfile().getInteger(
          "Options", "Brightness", 0 ) ) ) );
      ro.setInvert( (int)getImageEx( 2 ) != 0 );
    }

    // antialiasing
    int aaSupport = 0;

    if ( ro.isAntiAliasing() ) {
      // modify antialiasing support flags
      if ( ( manager.getDocumentInfo().getHints() & 0x800 ) != 0 ) {
        aaSupport = 7 &
            ~getProfile().getInteger( "Disable", "AntiAliasing", 0 );
      } else {
        PageInfo pageInfo = manager.getPageInfo();

        if ( pageInfo != null ) {
          PAN_CtlFileOptions options = pageInfo.getFileOptions();
          int disabled = getProfile().getInteger( "Disable", "AntiAliasing", 0 );

          aaSupport = options.getAntiAliasingSupport() & ~disabled;
        }
      }
    }

    ro.setAntiAliasingSupport( aaSupport );

    // enhance thin lines
    ro.setEnhanceThinLines( getProfile().getBoolean( "Options",
        "EnhanceThinLines", true ) );

    // set up dimming
    if ( isEcadPage() && ( getController().get2DController().
        getSelector().count() > 0 ) ) {
      EcadConfiguration ecadConfig = new EcadConfiguration();
      ecadConfig.setProfile( getProfile() );

      if ( ecadConfig.getSelectionHighlight() == 1 ) {
        ro.enableMode( 4194304 );
        ro.setDimLevel( ecadConfig.getUnselectedDimlevel() );
      }
    } // end if

    ro.setImageRenderingQuality( getProfile().getInteger( "Options",
        "ImageRenderingQuality", 0 ) );

    return ro;
  }

  /**
   * Returns the render options for the current view extents.
   * @return the render options; null if the view extents are invalid
   */
  private RenderOptions getViewRenderOptions() {
    PAN_CtlRange source = getTransform().getViewExtents();

    // Null or invalid view extents give null, and callers skip rendering.
    if ( ( source == null ) || !source.isValidRange() ) {
      Messages.debugMsg( 20,
          "Invalid view extents !!!" );

      return null;
    }

    RenderOptions ro = getRenderOptions();

    // save source and destination area
    ro.setSource( source );
    ro.setDestination( getTransform().getDeviceExtents() );

    // set the client area
    ro.setComponent( getClientArea() );

    return ro;
  }

  ////////////////////////////////////////////////////////////////////////////
  // client / device navigation
  ////////////////////////////////////////////////////////////////////////////

  /**
   * Sets the parent container. Currently does nothing.
   * @param parent the parent container to set
   */
  public void setOwner( Container parent ) {

  }

  /**
   * Returns the parent container that displays this VueBean. Currently we
   * return null.
   * @return the owner of this <code>VueBean</code>; may be null
   */
  public Container getOwner() {
    return null;
  }

  /**
  * Paints directly without clearing the background first.
  */
  @Override
  public void update( Graphics g ) {
    paint( g );
  }

  ////////////////////////////////////////////////////////////////////////////
  // Client Area
  ////////////////////////////////////////////////////////////////////////////

  /**
  * Sets the client area canvas for this VueBean. When called outside of the
  * event dispatch thread, the change is applied on that thread.
  * @param c the component reference to assign
  */
  @Override
  void setClientArea( Component c ) {
    if ( ( c == null ) || ( c == getClientArea() ) ) {
      return;
    }

    // A client area that is already installed is only replaced on the event dispatch thread. The
    // call blocks until the replacement is applied. The very first area is set directly from the
    // constructor.
    if ( ( getClientArea() != null ) && !( GUIFactory.getUtilities().
        isEventDispatchThread() ) ) {
      try {
        GUIFactory.getUtilities().invokeAndWait( new Runnable() {
          public void run() {
            applyClientArea( c );
          }
        } );
      } catch( Exception e ) {
        Messages.error( "Failed to set client area", e );
      }
    } else {
      applyClientArea( c );
    }
  }

  /**
   * Applies the new client area component.
   * @param newClientArea the new client area component to set
   */
  private final void applyClientArea( Component newClientArea ) {
    Component oldClientArea = getClientArea();
    super.setClientArea( newClientArea );

    // sets the new graphics provider for the viewer
    if ( getViewer() != null ) {
      getViewer().setClientArea( newClientArea );
    }

    if ( getGlassPane() != null ) {
      getGlassPane().updateClientArea( oldClientArea );
    }

    // Listeners are told of the change with the old area as data, so they can move listeners off
    // it.
    if ( oldClientArea != newClientArea ) {
      notifyVueEvent( VueEvent.VIEWEVENT, VueEvent.ONCLIENTAREACHANGED, oldClientArea );
    } // end if
  }

  /**
   * Creates the 3D client area.
   * @param parent the parent component to to create client areas
   * @return the client area; null if 3D support is not available
   */
  Component createClientArea( Component parent ) {
    return createClientAreaComponent( parent, isClientAreaHeavyWeight() );
  }

  /**
   * Creates the 3D client area using the OpenGL library.
   * @param parent the parent component to to create client areas
   * @param heavy true if component should be heavy weight
   * @return the client area; null if 3D support is not available
   */
  Component createClientAreaComponent( Component parent, boolean heavy ) {
    Component out = null;

    // Throwable is caught so that missing native libraries are handled too
    try {
      out = ClientAreaFactory.create( parent, new ClientAreaRenderer(), heavy );

      out.setBackground( getBackground() );
    } catch( Throwable t ) {
      getController().get3DController().disable3D( t,
          "Failed to load OpenGL libray, 3D support is disabled" );
    }

    return out;
  }

  /**
   * Returns the 3dclient area for this VueBean, creating it on first use.
   * @return the 3dclient area for this VueBean; may be null
   */
  public Component get3DClientArea() {
    synchronized( m_3dClientAreaLock ) {
      if ( m_3dClientArea == null ) {
        m_3dClientArea = createClientArea( (Component)null );
      }

      return m_3dClientArea;
    }
  }

  /**
   * Assigns a 3D client area. If the old 3D client area is in use, it is
   * replaced by the new one, or by the 2D client area if the new one is null.
   * @param clientArea the new client area to set
   */
  void set3DClientArea( Component clientArea ) {
    if ( m_3dClientArea != clientArea ) {
      Component old3dClientArea = m_3dClientArea;
      m_3dClientArea = clientArea;

      // The swap only touches the displayed area if the old 3D area was the one in use.
      if ( getClientArea() == old3dClientArea ) {
        if ( m_3dClientArea != null ) {
          setClientArea( m_3dClientArea );
        } else {
          setClientArea( m_2dClientArea );
        }
      }
    }
  }

  /**
   * Returns the lightweight client area for for 2 dimensional documents.
   * @return the lightweight client area for for 2 dimensional documents
   */
  Component get2DClientArea() {
    return m_2dClientArea;
  }

  /**
  * Selects the client area for the current page type: the 3D client area
  * for 3D pages, the 2D client area otherwise.
  */
  public final void setupClientArea() {
    Component client;

    if ( is3dPage() ) {
      client = get3DClientArea();
    } else {
      client = get2DClientArea();
    }

    setClientArea( client );
  }

  /**
  * @param heavyWeightClientArea true if the client area should be heavyweight
  */
  public void setClientAreaToHeavyWeight( boolean heavyWeightClientArea ) {
    m_clientAreaHeavy = heavyWeightClientArea;
  }

  /**
  * @return the heavyWeightClientArea
  */
  public boolean isClientAreaHeavyWeight() {
    return m_clientAreaHeavy;
  }

  ///////////////////////////////////////////////////////////////////////////
  // painting functions
  ///////////////////////////////////////////////////////////////////////////

  /**
  * Paint the client of the control, the background and the document.
  * @param graphics the graphics surface to try to render onto
  */
  private final void paintContent( Graphics graphics ) {
    notifyVueEvent( VueEvent.VIEWEVENT, VueEvent.ONBEGINPAINT );

    Dimension sz = getSize();
    Color color = getBackground();
    // interactive views paint their own background
    RenderEntity view = getPageView();
    boolean interactive = ( view != null ) && view.isInteractive();

    // Interactive views paint their own background. Filling first would show under them as
    // flicker.
    if ( color != null && !interactive ) {
      graphics.setColor( color );
      graphics.fillRect( 0, 0, sz.width, sz.height );
    }

    if ( Beans.isDesignTime() ) {
      graphics.drawRect( 0, 0, ( sz.width - 1 ), ( sz.height - 1 ) );
    }

    // Without a document, a current view or view extents, only the background is painted.
    if ( ( getDocument() == null ) ||
        ( getDocument().getCurrentView() == null ) ||
        !hasRenderRange() ) {
      return;
    }

    int rCode = 0;
    RenderOptions ro = getViewRenderOptions();

    if ( ro != null ) {
      // The state moves to refreshing only from idle, and back to idle only when the render
      // returns 3. An incomplete render leaves the state as refreshing.
      setState( "STATE_REFRESHING", "CLIENT_IDLE" );

      try {
        if ( interactive ) {
          ro.setFillBackground( false );
          rCode = getViewer().render( graphics, ro );
        } else {
          rCode = getViewer().renderFrame( graphics, ro );
        }
      } catch( Throwable exp ) {
        Messages.debugMsg( "Error in renderOntoGraphics", exp );
      }
    }

    if ( isMarkupModeEnabled() && isMarkupVisible() ) {
      getMarkupBean().paint( graphics );
    }

    notifyEvent( new VueEvent( VueEvent.VIEWEVENT, VueEvent.ONENDPAINT, this, graphics, true ) );

    if ( rCode == 3 ) {
      setState( "CLIENT_IDLE", "STATE_REFRESHING" );
      notifyEvent( new VueEvent( VueEvent.VIEWEVENT, VueEvent.ONREFRESHED, this, graphics, true ) );
    }
  }

  /**
   * Indicates wether this VueBean has any range used for rendering.
   * @return true if this VueBean has render range
   */
  private boolean hasRenderRange() {
    if ( getTransform().getViewExtents() == null ) {
      return false;
    }

    return true;
  }

  /**
   * Returns the glass panel currently used by this VueBean.
   * @return the assigned glass panel; null at design time
   */
  private GlassPane getGlassPane() {
    return m_glassPane;
  }

  /**
   * Returns the default mouse listener of the glass pane.
   * @return the default mouse listener; may be null
   */
  public MouseListener getDefaultMouseListener() {
    if (getGlassPane() != null) {
      return getGlassPane().getMouseListener();
    } else return null;
  }

  /**
   * Returns the default motion mouse listener of the glass pane.
   * @return the default motion mouse listener
   */
  public MouseMotionListener getDefaultMouseMotionListener() {
    if (getGlassPane() != null) {
      return getGlassPane().getMouseMotionListener();
    } else return null;
  }

  ///////////////////////////////////////////////////////////////////////////
  // event / mouse listeners : VueBean interest in the whole client area.
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Adds a mouse listener and notifies the event listeners.
   * @param listener the mouse listener to add
   */
  @Override
  public void addMouseListener( MouseListener listener ) {
    super.addMouseListener( listener );
    if ( listener != null ) {
      notifyVueEvent( VueEvent.VIEWEVENT, VueEvent.ONMOUSELISTENERADDED, listener );
    }

  }

  /**
   * Sets the default mouse listener on the client area.
   * @return the previous mouse listener
   */
  public MouseListener setMouseListener() {
    return setMouseListener( null );
  }

  /**
   * sets a mouse listener on the client area which will handle
   * the VueBean mouse coordinate translation.
   * @param listener the new mouse listener to set; null for the default
   * @return the previous mouse listener
   */
  public MouseListener setMouseListener( MouseListener listener ) {
    MouseListener previous = null;

    // Listener swaps are done under the glass pane lock so they do not interleave with event
    // dispatch. A null argument selects the mouse tool manager's listener.
    synchronized( m_glassPane.getLock() ) {
      // defaults to the mouse tool manager
      if ( listener == null ) {
        listener = m_mtm.getMouseListener();
      }

      previous = m_glassPane.setMouseListener( listener );
    }

    // Listeners are notified only when the listener actually changed.
    if ( previous != listener ) {
      notifyVueEvent( VueEvent.VIEWEVENT, VueEvent.ONMOUSEMODECHANGED, listener );
    }

    return previous;
  }

  /**
   * Sets the motion listener on the client area.
   * @param listener the new motion listener to set; null for the default
   * @return the previous motion listener
   */
  public MouseMotionListener setMouseMotionListener(
      MouseMotionListener listener ) {
    MouseMotionListener previous = null;

    synchronized( m_glassPane.getLock() ) {
      // defaults to the mouse tool manager
      if ( listener == null ) {
        listener = m_mtm.getMouseMotionListener();
      }

      previous = m_glassPane.setMouseMotionListener( listener );
    }

    if ( previous != listener ) {
      notifyVueEvent( VueEvent.VIEWEVENT, VueEvent.ONMOUSEMODECHANGED, listener );
    }

    return previous;
  }

  /**
   * Sets the default mouse motion listener.
   * @return the previous mouse motion listener
   */
  public MouseMotionListener setMouseMotionListener() {
    return setMouseMotionListener( null );
  }

  /**
   * Sets the default mouse and mouse motion listeners for this VueBean.
   */
  public void setDefaultMouseListeners() {
    setMouseListener( null );
    setMouseMotionListener( null );
  }

  /**
   * Adds a mouse listener to all child components of the vue bean.
   * @param listener the mouse listener to set
   */
  public void addVueBeanMouseListener( MouseListener listener ) {
    Component[] components = getComponents();

    for ( int count = 0; count < components.length; count++ ) {
      components[ count ].addMouseListener( listener );
    }
  }

  /**
   * Removes a mouse listener from all child components of the VueBean.
   * @param listener the mouse listener to remove
   */
  public void removeVueBeanMouseListener( MouseListener listener ) {
    Component[] components = getComponents();

    for ( int count = 0; count < components.length; count++ ) {
      components[ count ].removeMouseListener( listener );
    }

  }

  /**
  * Sets the mouse cursor when the cursor is over the client area.
  * @param cursor the mouse cursor to set
  */
  public void setClientCursor( Cursor cursor ) {
    try {
      m_glassPane.setClientCursor( cursor );
    } catch( NullPointerException e ) {
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  // regeneration
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Regenerates the current page.
   */
  public void refresh() {
    regenerate( false );
  }

  /**
   * Regenerates the document.
   * @param all true if the whole document should be regenerated, otherwise
   * the page buffers of the document and its overlays are cleared
   */
  public void regenerate( boolean all ) {
    if ( getDocument() == null ) {
      // no document set
      return;
    }

    synchronized( getFileLock() ) {
      try {
        // A partial regenerate clears page buffers of the document and of every overlay.
        // Interactive loading is turned off first.
        if ( !all ) {
          getDocument().setInteractiveLoading( false );
          // clear the page buffer
          getDocument().clearPageBuffer();

          Overlay[] overlays = getOverlays();

          for ( int count = 0; ( overlays != null ) &&
              ( count < overlays.length ); count++ ) {
            if ( ( overlays[ count ] != null ) &&
                ( overlays[ count ].getDocument() != null ) ) {
              overlays[ count ].getDocument().clearPageBuffer();
            } else {
              Messages.debugMsg( 10,
                  "WARNING : Found an invalid overlay" );
            }
          }

          // Multi-view 3D documents need their default view and markups reset after the buffers
          // are cleared.
          if ( is3dPage() && !getDocument().isSingleView() ) {
            // reset default view
            getController().setDefaultView();
            // sets markups
            updateMarkupBean();
          }

          getDocument().getCurrentView().setActive( true );
        } else {
          getDocument().regenerateAll();

          if ( is3dPage() && !getDocument().isSingleView() ) {
            ViewContext view = getDocument().getCurrentView();

            // After a full regeneration of a multi-view 3D page, model listeners get the new
            // model.
            getVueEventBroadcaster().notifyListeners(
                new VueModelEvent( VueModelEvent.ONMODELSTATECHANGED, view, view.getModel() ) );
          }
        }

        getViewer().onDispose();

        // fire a refresh event
        notifyVueEvent( VueEvent.FILEEVENT, VueEvent.ONREGENERATE, new Boolean( all ) );
      } catch( NullPointerException npe ) {
        Messages.error( "NullPointerException when trying to refresh", npe );
      }

      // ask for a repaint
      getViewer().requestRepaint();
    }
  }

  /**
   * Drops the rendered display lists and repaints the page.
   */
  public void redraw() {
    getViewer().onDispose();

    notifyVueEvent( VueEvent.VIEWEVENT, VueEvent.ONVIEWCHANGED );

    // ask for a repaint
    getViewer().requestRepaint();
  }

  ///////////////////////////////////////////////////////////////////////////
  // coordinates conversion
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Converts a point from client to world coordinates.
   * @param point the point to convert in place
   */
  public void clientToWorld( PAN_CtlPoint point ) {
    // Points go through the page model transform when the model provides one, for 3D pages. Ranges
    // always use the 2D view transform.
    ModelTransform model = getGraphicsModel();

    if ( model != null ) {
      model.clientToWorld( point, point );
    } else {
      getTransform().clientToWorld( point );
    }
  }

  /**
   * Converts a range from client to world coordinates.
   * @param range the range to convert in place
   */
  public void clientToWorld( PAN_CtlRange range ) {
    getTransform().clientToWorld( range );
  }

  /**
   * Converts a point from world to client coordinates.
   * @param point the point to convert in place
   */
  public void worldToClient( PAN_CtlPoint point ) {
    ModelTransform model = getGraphicsModel();

    if ( model != null ) {
      model.worldToClient( point, point );
    } else {
      getTransform().worldToClient( point );
    }
  }

  /**
   * Converts a range from world to client coordinates.
   * @param range the range to convert in place
   */
  public void worldToClient( PAN_CtlRange range ) {
    getTransform().worldToClient( range );
  }

  /**
   * Converts a client range to world coordinates ignoring rotation and flip.
   * @param range the range to convert in place
   */
  public void computeViewExtents( PAN_CtlRange range ) {
    // A copy of the transform is used, so the bean's own rotation and flip stay untouched.
    ViewTransform transform = new ViewTransform( getTransform() );
    transform.setRotation( 0.0 );
    transform.setFlip( 0 );
    transform.clientToWorld( range.min );
    transform.clientToWorld( range.max );
  }

  /**
   * Currently does nothing.
   * @param range the range
   */
  public void rotateFlip( PAN_CtlRange range ) {

  }

  /**
   * Returns the current view extents.
   * @return the view extents; a unit range if none are set
   */
  public PAN_CtlRange getViewExtents() {
    // Without extents, a unit range is returned rather than null.
    PAN_CtlRange range = getTransform().getViewExtents();

    if ( range == null ) {
      range = new PAN_CtlRange( 0.0, 0.0, 0.0, 1.0, 1.0, 1.0 );
    }

    return range;
  }

  /**
   * Moves the view extents to the given origin.
   * @param point the new origin of the view extents
   * @param checkPages true if the page may change when scrolling
   */
  void panToPoint( PAN_CtlPoint point, boolean checkPages ) {
    PAN_CtlRange range = getTransform().getViewExtents();

    if ( range == null ) {
      Messages.debugMsg( "ViewExtents not set !!" );

      return;
    }

    // Panning keeps the width and height and only moves the origin.
    double width = range.width();
    double height = range.height();

    range.min.x = point.x;
    range.min.y = point.y;
    range.max.x = point.x + width;
    range.max.y = point.y + height;

    if ( checkPages && isScrollable() && !changePageOnScroll( range ) ) {
      return;
    }

    setViewExtents( range );
  }

  /**
   * Applies the view extents to the transformation and updates the views.
   * @param range the new view extents
   */
  private final void setViewRange( PAN_CtlRange range ) {
    // An invalid range is logged and ignored. A valid one is recorded in the history even without
    // a document.
    if ( ( range != null ) && range.isValidRange() ) {
      getTransform().setViewExtents( range, getPageSize() );
      recordExtents( range );

      if ( getDocument() != null ) {
        if ( isMarkupModeEnabled() ) {
          updateMarkupExtents( range );
          getMarkupBean().setPageSize( getPageSize() );
        }

        // Scrollbar policy 2 is the one set for 3D pages. Layout is refreshed for other policies
        // only.
        if ( getScrollbarPolicy() != 2 ) {
          refreshLayout( false );
        }

        notifyVueEvent( VueEvent.VIEWEVENT, VueEvent.ONVIEWEXTENTS );
        getViewer().requestRepaint();
      }

      return;
    }

    Messages.debugMsg( 20, "Tried to set an invalid range = " + range );
  }

  /**
   * Updates the markup view extents, offsetting them for spreadsheets.
   * @param range the view extents
   */
  private void updateMarkupExtents( PAN_CtlRange range ) {
    PAN_CtlPoint offset = new PAN_CtlPoint( 0.0, 0.0 );

    // For spreadsheets (type 4) markups are drawn relative to the first row and column. The view
    // is shifted by that origin, and the negated offset is handed to the markup bean.
    if ( getFileType() == 4 ) {
      int[][] dimensions = getSpreadSheetDimensions( null );

      if ( ( dimensions != null ) && ( dimensions.length == 2 ) ) {
        int[] rows = dimensions[ 0 ];
        int[] columns = dimensions[ 1 ];

        offset.setPoint( columns[ 0 ], rows[ 0 ] );
        range.offset( offset );
        offset.setPoint( -columns[ 0 ], -rows[ 0 ] );
      }
    }

    getMarkupBean().setProperty( "SpreadsheetOffset", offset );
    getMarkupBean().setViewExtents( range );
  }

  /**
   * Computes the bounds of a component relative to its root pane.
   * @param component the component
   * @return the bounds; null if the component is not showing
   */
  private Rectangle computeRootBounds( Component component ) {
    // A component that is not showing has no screen location, and getLocationOnScreen would throw.
    if ( !component.isShowing() ) {
      return null;
    }

    Component root = component.getParent();

    // The walk stops at the first CRootPane or at the top-level container.
    while ( ( root != null ) && ( root.getParent() != null ) &&
        !( root instanceof CRootPane ) ) {
      root = root.getParent();
    }

    if ( root == null ) {
      return null;
    }

    Point rootLocation = root.getLocationOnScreen();
    Point location = component.getLocationOnScreen();
    Dimension size = component.getSize();

    return new Rectangle( location.x - rootLocation.x,
        location.y - rootLocation.y, size.width, size.height );
  }

  @Override
  public void doLayout() {
    Rectangle bounds = getViewportBounds();
    Rectangle oldClientRect = getClientRect();
    PAN_CtlRange view = null;
    Rectangle oldDevice = null;

    if ( getDocument() != null ) {
      try {
        getGlassPane().setDeviceBounds( bounds );
        view = getTransform().getViewExtents();
        oldDevice = getTransform().getDeviceExtents();
      } catch( NullPointerException e ) {
        Messages.debugMsg( 10, "Exception caught wile laying out VueBean", e );
        oldDevice = null;
      }
    }

    super.doLayout();

    Rectangle newClientRect = getClientRect();

    try {
      Rectangle rootBounds = computeRootBounds( this );

      // The device size did not change. The transform is only refreshed when the client rectangle
      // changed, and the view extents are kept.
      if ( bounds.equals( oldDevice ) && ( view != null ) ) {
        if ( ( newClientRect != null ) && !newClientRect.equals( oldClientRect ) ) {
          applyBounds( bounds );
        }
      } else {
        ViewTransform oldTransform = new ViewTransform( getTransform() );
        applyBounds( bounds );

        if ( ( oldDevice != null ) && ( view != null ) ) {
          // When the device size changed, the view is kept visually stable. For 3D pages the 3D
          // controller recomputes it. For file type 2 the window shift relative to the root pane
          // is mapped back to world coordinates. Other types scale the view by the size ratio, so
          // a device twice as wide shows a view twice as wide.
          if ( is3dPage() ) {
            view = getController().get3DController().getViewExtents( view );

            if ( view != null ) {
              view.swapY();
            }
          } else if ( getFileType() == 2 ) {
            if ( ( rootBounds != null ) && ( m_bounds != null ) ) {
              int dx = rootBounds.x - m_bounds.x;
              int dy = rootBounds.y - m_bounds.y;
              PAN_CtlRange device = new PAN_CtlRange( dx, dy,
                  dx + rootBounds.width, dy + rootBounds.height );

              oldTransform.setRotation( 0.0 );
              oldTransform.setFlip( 0 );
              view = oldTransform.clientToWorld( device, view );
              view.swapY();
            }
          } else {
            view.max.x = view.min.x +
                view.width() * bounds.width / oldDevice.width;
            view.max.y = view.min.y +
                view.height() * bounds.height / oldDevice.height;
          }

          if ( view != null ) {
            setViewRange( view );
          }
        }
      }

      // The root-relative bounds are remembered so the next layout can measure how far the window
      // moved.
      m_bounds = rootBounds;
    } catch( NullPointerException e ) {
      Messages.debugMsg( 10, "NullPointerException in doLayout()", e );
    }
  }

  /**
   * Sets the user transformation of the current page.
   * @param matrix the transformation
   */
  public void setUserTransform( HMatrix matrix ) {
    OverlayManager manager = getDocument();

    if ( manager != null ) {
      manager.getCurrentView().setUserTransform( matrix );
    }
  }

  /**
   * Returns the user transformation of the current page.
   * @return the transformation; null if no document is set
   */
  public HMatrix getUserTransform() {
    OverlayManager manager = getDocument();

    if ( manager != null ) {
      return manager.getCurrentView().getUserTransform();
    }

    return null;
  }

  /**
   * Sets the view extents, keeping the zoom within its limits.
   * @param range the new view extents
   */
  public void setViewExtents( PAN_CtlRange range ) {
    if ( getDocument() == null ) {
      return;
    }

    // Zoom clamping only applies to non-degenerate ranges. When it applies, clampZoom has already
    // set the extents.
    if ( ( range.height() != 0.0 ) && ( range.width() != 0.0 ) &&
        clampZoom( range ) ) {
      return;
    }

    applyViewExtents( range );
  }

  /**
   * Fits the view extents to the device aspect ratio and the page bounds and
   * applies them.
   * @param range the requested view extents
   */
  private void applyViewExtents( PAN_CtlRange range ) {
    long fileType = getFileType();
    Rectangle device = getTransform().getDeviceExtents();
    Rectangle clientRect = getClientRect();

    if ( isScrollable() ) {
      Component verticalScrollbar = getVerticalScrollbar();

      // The vertical scrollbar is hidden, the client fills the viewport, and the range is shorter
      // than the page. The scrollbar is about to appear, so its width is subtracted in advance.
      // Without this, the clamp below would use the wrong width.
      if ( ( verticalScrollbar != null ) && !verticalScrollbar.isVisible() &&
          ( clientRect.getWidth() == getViewportBounds().getWidth() ) &&
          ( range.getHeight() < getPageSize().getHeight() ) ) {
        clientRect.width -= m_glassPane.getScrollbarWidth();
      }
    }

    PAN_CtlRange view = new PAN_CtlRange( range );

    // A component that is not showing has no reliable client size, so the device extents are used
    // instead.
    if ( !isShowing() ) {
      clientRect.setBounds( device );
    }

    // A zero-width or zero-height range makes a scale infinite, and a 0/0 division makes it NaN.
    // The branches below replace those values so later divisions by the scale stay finite.
    double scaleX = device.width / view.width();
    double scaleY = device.height / view.height();

    if ( !Double.isNaN( scaleX ) && !Double.isNaN( scaleY ) ) {
      // If both scales are infinite the range is a point, so 1:1 is used. If only one is infinite,
      // it copies the other. For file type 2 the Y scale is negated, so the Y axis keeps its
      // inverted direction.
      if ( Double.isInfinite( scaleX ) && Double.isInfinite( scaleY ) ) {
        scaleY = 1.0;
        scaleX = 1.0;
      } else if ( Double.isInfinite( scaleX ) ) {
        scaleX = Math.abs( scaleY );
      } else if ( Double.isInfinite( scaleY ) ) {
        if ( fileType == 2L ) {
          scaleY = -scaleX;
        } else {
          scaleY = scaleX;
        }
      }
    } else {
      scaleY = 1.0;
      scaleX = 1.0;
    }

    // keep the same scale on both axes
    if ( Math.abs( scaleX ) > Math.abs( scaleY ) ) {
      if ( scaleX < 0.0 ) {
        scaleX = -Math.abs( scaleY );
      } else {
        scaleX = Math.abs( scaleY );
      }
    } else if ( scaleY < 0.0 ) {
      scaleY = -Math.abs( scaleX );
    } else {
      scaleY = Math.abs( scaleX );
    }

    // These are the world width and height that fill the whole device at the chosen scale. For
    // file type 2 the view is centred on the requested centre using these sizes.
    double width = device.width / scaleX;
    double height = device.height / scaleY;

    if ( fileType == 2L ) {
      double centerX = view.getCenterX();
      double centerY = view.getCenterY();

      view.min.x = centerX - 0.5 * width;
      view.min.y = centerY - 0.5 * height;
    }

    // The client width can be smaller than the device width when a vertical scrollbar is reserved.
    // In that case max is set from the client size first, for clamping against the page. It is
    // reset from the device size at the end.
    double clientWidth = clientRect.width / scaleX;
    double clientHeight = clientRect.height / scaleY;

    view.max.x = view.min.x + clientWidth;
    view.max.y = view.min.y + clientHeight;

    if ( ( fileType != 2L ) || isScrollable() ) {
      PAN_CtlRange pageSize = getPageSize();

      if ( pageSize == null ) {
        Messages.debugMsg( "null page size !!" );
      } else {
        ViewTransform transform = new ViewTransform();
        transform.setViewExtents( view );
        transform.setPageSize( pageSize );
        transform.setDeviceExtents( clientRect );
        transform.setRotation( (double)getRotate() );
        transform.setFlip( getFlip() );

        // The extended page includes visible overlays and, in markup mode, the markup world
        // extents. For scrollable documents Y is swapped around the union so both ranges have the
        // same Y orientation.
        PAN_CtlRange pageSizeEx = getPageSizeEx();

        if ( isMarkupModeEnabled() && ( getMarkupBean() != null ) ) {
          PAN_CtlRange worldExtents = getMarkupBean().getWorldExtents();

          if ( worldExtents != null ) {
            if ( isScrollable() ) {
              pageSizeEx.swapY();
            }

            pageSizeEx.add( worldExtents );

            if ( isScrollable() ) {
              pageSizeEx.swapY();
            }
          }
        }

        // An all-zero extended page would clamp the view to nothing, so the plain page size is
        // kept instead.
        if ( ( pageSizeEx.width() == 0.0 ) && ( pageSizeEx.height() == 0.0 ) ) {
          Messages.error( "Wrong page size ext " + pageSizeEx +
              ", using page size instead " + pageSize );
        } else {
          // page extents with rotation and flip applied
          pageSize = pageSizeEx;
          // Mapping to client coordinates with rotation and flip, then back without them, gives
          // the page extents as they appear on screen. The view is then clamped in those unrotated
          // world coordinates.
          transform.worldToClient( pageSize );
          transform.setRotation( 0.0 );
          transform.setFlip( 0 );
          transform.clientToWorld( pageSize );
        }

        // If the view is not wider than the page (or the other conditions hold), it is pushed back
        // inside the page horizontally. Otherwise it is centred on the page. For example, with
        // page x 0..100 and view width 140, min.x becomes -20.
        if ( ( fileType != 5L ) && !isScrollable() || !( view.width() > 0.0 ) ||
            !( pageSize.width() > 0.0 ) || !( view.width() > pageSize.width() ) ) {
          if ( view.max.x > pageSize.max.x ) {
            view.offsetX( pageSize.max.x - view.max.x );
          }

          if ( view.min.x < pageSize.min.x ) {
            view.offsetX( pageSize.min.x - view.min.x );
          }
        } else {
          // center the page horizontally
          view.offsetX( pageSize.min.x - view.min.x -
              ( view.width() - pageSize.width() ) / 2.0 );
        }

        if ( view.max.y > pageSize.max.y ) {
          view.offsetY( pageSize.max.y - view.max.y );
        }

        if ( view.min.y < pageSize.min.y ) {
          view.offsetY( pageSize.min.y - view.min.y );
        }
      }
    }

    // File type 5 places pages one after another along Y. The loop walks pages from the current
    // one, upward or downward depending on the sign of the Y delta, until it finds the page that
    // contains the view edge. Pages that are not yet loaded are loaded so that their size is
    // known.
    if ( getFileType() == 5 ) {
      // find the page shown by the new view extents
      OverlayManager manager = getDocument();
      int pagesNumber = manager.getDocumentInfo().getPagesNumber();
      int page = getPage();
      PAN_CtlRange pageSize = getPageSize();
      int step = 1;

      if ( ( pageSize != null ) && ( page > 0 ) ) {
        double delta = view.min.y - pageSize.min.y;

        if ( delta < 0.0 ) {
          step = -1;
        } else if ( delta == 0.0 ) {
          step = 0;
        }
      } else {
        // With no page size or no current page, the search starts at the last page and walks
        // downward.
        page = pagesNumber;
        step = -1;
      }

      if ( step != 0 ) {
        for ( ; ( page >= 1 ) && ( page <= pagesNumber ); page += step ) {
          PAN_CtlRange pageRange = manager.getPageSize( page );

          if ( pageRange == null ) {
            loadPage( page );
            pageRange = manager.getPageSize( page );
          }

          if ( pageRange != null ) {
            if ( step < 0 ) {
              if ( view.min.y >= pageRange.max.y ) {
                // When walking downward, the first page whose top lies below the view's min.y is
                // one page too far, so the search steps back by one.
                page++;

                break;
              }
            } else if ( ( pageRange.min.y <= view.min.y ) &&
                ( view.min.y <= pageRange.max.y ) ||
                ( pageRange.min.y <= view.max.y ) &&
                ( view.max.y <= pageRange.max.y ) ) {
              break;
            }
          }
        }
      }

      // The result is clamped to 1..pagesNumber, because the loop can run past either end.
      int newPage = Math.max( 1, Math.min( page, pagesNumber ) );

      if ( getPage() != newPage ) {
        loadPage( newPage );
      }
    }

    // Max is recomputed from the full device size, undoing the reduced client width used for
    // clamping.
    view.max.x = view.min.x + device.width / scaleX;
    view.max.y = view.min.y + device.height / scaleY;

    setViewRange( view );
    // This flag tells the file-loaded listener that the user has already positioned the view, so
    // the default view must not overwrite it.
    m_viewExtentsModified = true;
  }

  /**
   * Changes the page when the scrolled view extents leave the current page.
   * @param range the requested view extents; adjusted in place
   * @return always true
   */
  private boolean changePageOnScroll( PAN_CtlRange range ) {
    int page = getPage();
    PAN_CtlRange pageExtents = getController().getPageExtents( true, true, true );
    PAN_CtlRange viewExtents = getViewExtents();
    int step = 0;
    // All Y comparisons below assume Y grows upward: max.y is the top and min.y is the bottom. The
    // range height is taken as an absolute value for that reason.
    double height = Math.abs( range.height() );
    double topMargin = Math.max( 0.0, pageExtents.max.y - viewExtents.max.y );
    double bottomMargin = Math.max( 0.0, viewExtents.min.y - pageExtents.min.y );
    // A tolerance of 4 client pixels, converted to world units, keeps small scrolls from flipping
    // pages back and forth at a page edge.
    int tolerance = 4;
    PAN_CtlRange toleranceRange = new PAN_CtlRange( 0.0, 0.0, tolerance,
        tolerance );

    clientToWorld( toleranceRange );

    double toleranceHeight = Math.abs( toleranceRange.height() );

    // Scrolling upward past the current page. Step is at least -1, and larger jumps skip as many
    // pages as the scroll distance covers in page heights.
    if ( ( range.min.y > pageExtents.min.y ) &&
        ( range.min.y > viewExtents.min.y ) ) {
      step = Math.min( -1, (int)Math.ceil( ( range.max.y - viewExtents.max.y ) /
          pageExtents.height() ) );

      // On the first page, or on a single-page move that has not yet passed the tolerance, the
      // range is snapped to the page edge and no page change happens.
      if ( ( step == -1 ) &&
          ( viewExtents.min.y <= pageExtents.min.y - toleranceHeight ) ||
          ( page == 1 ) ) {
        range.min.y = pageExtents.min.y;
        range.max.y = range.min.y - height;
        step = 0;
      }
    } else if ( ( range.max.y < pageExtents.max.y ) &&
        ( range.max.y < viewExtents.max.y ) ) {
      // Scrolling downward past the current page. This mirrors the upward case with a positive
      // step.
      step = Math.max( 1, (int)Math.floor( ( range.max.y - viewExtents.max.y ) /
          pageExtents.height() ) );

      if ( ( step == 1 ) &&
          ( viewExtents.max.y >= pageExtents.max.y + toleranceHeight ) ||
          ( page == getPagesNumber() ) ) {
        range.max.y = pageExtents.max.y;
        range.min.y = range.max.y + height;
        step = 0;
      }
    }

    if ( step != 0 ) {
      int pagesNumber = getPagesNumber();
      int newPage = page + step;

      if ( newPage <= 0 ) {
        newPage = 1;
      } else if ( newPage > pagesNumber ) {
        newPage = pagesNumber;
      }

      if ( getPage() != newPage ) {
        loadPage( newPage );
        notifyVueEvent( VueEvent.FILEEVENT, VueEvent.ONSETPAGE );
        redrawView();
        getDocument().getCurrentView().setActive( true );
        updateMarkupBean();

        PAN_CtlRange newExtents = getController().getPageExtents( true, true,
            true );

        // After the page change the range keeps the same margin from the new page's edge that the
        // old view had. This makes scrolling look continuous across pages.
        if ( step > 0 ) {
          range.min.y = newExtents.min.y + bottomMargin;
          range.max.y = range.min.y - height;
        } else if ( step < 0 ) {
          range.max.y = newExtents.max.y - topMargin;
          range.min.y = range.max.y + height;
        }

        getViewer().onDispose();
        getViewer().requestRepaint();
      }
    }

    // The return value is always true, so panToPoint always goes on to apply the adjusted range.
    return true;
  }

  /**
   * Moves the view extents to the origin of the given range.
   * @param range the range whose origin is used
   */
  public void panTo( PAN_CtlRange range ) {
    panToPoint( range.min, false );
  }

  /**
   * Moves the view extents to the given origin.
   * @param point the new origin
   */
  public void panTo( PAN_CtlPoint point ) {
    panToPoint( point, false );
  }

  /**
   * Returns the page size including visible overlays.
   * @return the extended page size; may be null
   */
  public PAN_CtlRange getPageSizeEx() {
    if ( getDocument() == null ) {
      return new PAN_CtlRange( 0.0, 0.0, 0.0, 0.0, 0.0, 0.0 );
    }

    PAN_CtlRange extents;

    // Types 1 and 2 union the page with visible overlays, which are mapped into base coordinates.
    // 3D pages ignore overlays. Type 5 uses the whole document coordinates.
    switch( getFileType() ) {
      case 1:
      case 2: {
        PAN_CtlRange pageSize = getPageSize();

        if ( pageSize == null ) {
          extents = null;

          break;
        }

        extents = new PAN_CtlRange( pageSize );

        Overlay[] overlays = is3dPage() ? null : getOverlays();

        for ( int i = 0; ( overlays != null ) && ( i < overlays.length ); i++ ) {
          if ( ( overlays[ i ] != null ) && overlays[ i ].isVisible() ) {
            PAN_CtlRange overlaySize = overlays[ i ].getPageSize();

            if ( overlaySize != null ) {
              overlays[ i ].overlayToBase( overlaySize );
              extents = extents.union( overlaySize );
            } else {
              Messages.error( "Null page size in overlay!!" );
            }
          }
        }

        // The union is normalised, so the axis signs are swapped back to match the page
        // orientation. For example, a page with max.y below min.y keeps that order.
        if ( pageSize.width() * extents.width() < 0.0 ) {
          extents.swapX();
        }

        if ( pageSize.height() * extents.height() < 0.0 ) {
          extents.swapY();
        }

        break;
      }

      case 5:
        extents = getDocument().getDocumentInfo().getCoordinates();

        break;

      default:
        extents = getPageSize();

        break;
    }

    return extents;
  }

  /**
   * Indicates whether the document is a scrollable vector document.
   * @return true if the document is scrollable
   */
  boolean isScrollable() {
    PAN_CtlFileInfo fileInfo = getFileInfo();

    return ( fileInfo != null ) && fileInfo.isScrollableVector();
  }

  /**
   * Currently does nothing.
   * @param rect the client rectangle
   */
  public void setClientRect( Rectangle rect ) {

  }

  /**
   * Returns the client rectangle, sized as the client area when it has a size.
   * @return the client rectangle
   */
  public Rectangle getClientRect() {
    Rectangle rect = getViewportBounds();
    Component clientArea = getClientArea();

    if ( clientArea != null ) {
      Dimension size = clientArea.getSize();

      // A client area without a size yet leaves the viewport size in place.
      if ( ( size.width > 0 ) && ( size.height > 0 ) ) {
        rect.width = size.width;
        rect.height = size.height;
      }
    }

    return rect;
  }

  /**
   * Applies the device bounds to the transformation, the views and markups.
   * @param rect the device bounds
   */
  private void applyBounds( Rectangle rect ) {
    getTransform().setDeviceExtents( rect );

    // The device bounds are pushed to every consumer that maps coordinates: the transform, the 3D
    // controller, the page view and the markup bean.
    if ( is3dPage() ) {
      getController().get3DController().setDeviceExtents( rect );
    }

    RenderEntity view = getPageView();

    if ( view != null ) {
      view.setDeviceExtents( rect );
    }

    if ( isMarkupModeEnabled() ) {
      getMarkupBean().setDeviceExtents( rect );
    }
  }

  /**
   * Returns the viewport bounds.
   * @return the viewport bounds
   */
  public Rectangle getClientRectEx() {
    return getViewportBounds();
  }

  /**
   * Returns the zoom of the current view extents in percent.
   * @return the zoom
   */
  public double getZoom() {
    return getZoom( getTransform().getViewExtents() );
  }

  /**
   * Returns the zoom of the given view extents in percent.
   * @param range the view extents
   * @return the zoom
   */
  public double getZoom( PAN_CtlRange range ) {
    PAN_CtlPoint zoom = computeZoomPoint( range );

    return Math.max( zoom.x, zoom.y );
  }

  /**
   * Computes the horizontal and vertical zoom of the view extents in percent.
   * @param view the view extents
   * @return the zoom on each axis
   */
  private PAN_CtlPoint computeZoomPoint( PAN_CtlRange view ) {
    if ( ( getDocument() != null ) && ( view != null ) ) {
      DocumentInfo docInfo = getDocument().getDocumentInfo();
      PAN_CtlRange pageSize = getPageSize();

      if ( is3dPage() ) {
        pageSize = getController().get3DController().getModelExtents().
            getMaxExtents();
      }

      PAN_CtlRange device = getTransform().getDeviceRange();
      PAN_CtlDimensions dimensions = docInfo.getDimensions();
      int resolution = getResolution();
      // Twips per pixel at the screen resolution. For example, 1440 / 96 dpi gives 15 twips per
      // pixel.
      double twipsPerPixel = 1440.0 / resolution;
      double zoomX;
      double zoomY;

      // For type 1, zoom compares the page's world size per device pixel with its stored
      // dimensions. For types 3 to 6 it uses twips per pixel. Other types use page size over view
      // size, or a dpi ratio when the document is scrollable.
      switch( docInfo.getType() ) {
        case 1:
          zoomX = pageSize.width() * device.width() /
              ( dimensions.getWidth() * view.width() );
          zoomY = pageSize.height() * device.height() /
              ( dimensions.getHeight() * view.height() );

          break;

        case 3:
        case 4:
        case 5:
        case 6:
          zoomX = twipsPerPixel * device.width() / view.width();
          zoomY = twipsPerPixel * device.height() / view.height();

          break;

        default: {
          if ( !isScrollable() ) {
            zoomX = pageSize.width() / view.width();
            zoomY = pageSize.height() / view.height();

            break;
          }

          double dpiScale = getFileInfo().getInsertion().dpi.x / resolution;

          zoomX = dpiScale * device.width() / view.width();
          zoomY = dpiScale * device.height() / view.height();

          break;
        }
      }

      // A degenerate view can produce NaN, and then zoom 0 is reported on both axes. Results are
      // percentages and always non-negative.
      if ( !Double.isNaN( zoomX ) && !Double.isNaN( zoomY ) ) {
        return new PAN_CtlPoint( Math.abs( 100.0 * zoomX ),
            Math.abs( 100.0 * zoomY ) );
      }

      return new PAN_CtlPoint( 0.0, 0.0 );
    }

    return new PAN_CtlPoint( 0.0, 0.0 );
  }

  /**
   * Sets the zoom of the current view extents.
   * @param zoom the zoom in percent
   */
  public void setZoom( double zoom ) {
    setZoom( zoom, getTransform().getViewExtents() );
  }

  /**
   * Sets the zoom, keeping the origin of the given view extents.
   * @param zoom the zoom in percent
   * @param range the view extents to zoom
   */
  public void setZoom( double zoom, PAN_CtlRange range ) {
    PAN_CtlRange view = new PAN_CtlRange( range );

    switch( getFileType() ) {
      case 1: {
        double current = getZoom( view );

        // For type 1 the view is scaled by current/zoom about its min corner. For example, going
        // from 100% to 200% halves the width.
        view.max.x = view.min.x + view.width() * current / zoom;
        view.max.y = view.min.y + view.height() * current / zoom;

        break;
      }

      case 2: {
        if ( !isScrollable() ) {
          view.scale( getZoom( view ) / zoom );

          break;
        }

        PAN_CtlRange device = getTransform().toDeviceRange( (PAN_CtlRange)null );
        // For scrollable type 2, the world size of the device is derived from the insertion dpi,
        // the resolution and the zoom factor. Y is subtracted because max.y lies below min.y in
        // this range.
        double factor = zoom / 100.0;
        int resolution = getResolution();
        double dpiScale = getFileInfo().getInsertion().dpi.x /
            ( resolution * factor );
        double width = device.width() * dpiScale;
        double height = device.height() * dpiScale;

        view.max.x = view.min.x + width;
        view.max.y = view.min.y - height;

        break;
      }

      case 3:
      case 4:
      case 5:
      case 6: {
        PAN_CtlRange device = getTransform().toDeviceRange( (PAN_CtlRange)null );
        double factor = zoom / 100.0;

        // For types 3 to 6 the device size in pixels is converted to twips at the requested factor
        // and used directly as the view size.
        device.min.x = Util.pixelsToTwips( device.min.x, factor );
        device.min.y = Util.pixelsToTwips( device.min.y, factor );
        device.max.x = Util.pixelsToTwips( device.max.x, factor );
        device.max.y = Util.pixelsToTwips( device.max.y, factor );

        view.max.x = view.min.x + device.width();
        view.max.y = view.min.y + device.height();

        break;
      }

      default:
        return;
    }

    applyViewExtents( view );
  }

  /**
   * Returns the resolution used for zoom computations.
   * @return the resolution in dots per inch
   */
  private int getResolution() {
    // Non-scrollable documents use the screen resolution. Scrollable ones use the profile value,
    // which defaults to 110. Zero or a negative value falls back to the screen resolution. Values
    // outside 10..4800 fall back to 110.
    if ( !isScrollable() ) {
      return Toolkit.getDefaultToolkit().getScreenResolution();
    }

    int resolution = getProfile().getInteger( "Options", "PDFCustomResolution",
        110 );

    if ( resolution <= 0 ) {
      resolution = Toolkit.getDefaultToolkit().getScreenResolution();
    } else if ( ( resolution < 10 ) || ( resolution > 4800 ) ) {
      resolution = 110;
    }

    return resolution;
  }

  /**
   * Returns the lock used for all operations on the file.
   * @return the file lock
   */
  protected final Object getFileLock() {
    return m_fileLock;
  }

  ///////////////////////////////////////////////////////////////////////////
  // LOADERs / DESTRUCTION ...
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Returns the name of the current file.
   * @return the file name; empty if no file is set
   */
  public String getFile() {
    if ( getDocument() == null ) {
      return "";
    }

    return getDocument().getFile();
  }

  /**
   * Loads a file.
   * @param file the file to load
   */
  public void setFile( String file ) {
    setFile( file, null, null );
  }

  /**
   * Loads a file.
   * @param file the file to load
   * @param docId the document identifier
   */
  public void setFile( String file, String docId ) {
    setFile( new DocID( file, getDMSInfo(), docId ) );
  }

  /**
   * Loads a file.
   * @param file the file to load
   * @param doc the document identifier; may be null
   * @param auth the authorization; may be null
   */
  public void setFile( String file, DocID doc, Authorization auth ) {
    setFile( file, true, true, doc, auth );
  }

  /**
   * Loads a file.
   * @param file the file to load
   * @param showFile ignored
   * @param notify ignored
   */
  public void setFile( String file, boolean showFile, boolean notify ) {
    setFile( file, showFile, notify, null, null );
  }

  /**
   * Loads a file.
   * @param file the file to load
   * @param showFile ignored
   * @param notify ignored
   * @param doc the document identifier; may be null
   * @param auth the authorization; may be null
   */
  public void setFile( String file, boolean showFile, boolean notify,
      DocID doc, Authorization auth ) {
    if ( doc == null ) {
      doc = new DocID( file, getDMSInfo(), null );
    }

    setFile( doc, auth );
  }

  /**
   * Loads a document.
   * @param doc the document identifier
   * @return true if the document was loaded
   */
  public boolean setFile( DocID doc ) {
    return setFile( doc, null );
  }

  /**
   * Loads a document.
   * @param doc the document identifier, not null
   * @param auth the authorization; may be null
   * @return true if the document was loaded
   */
  public boolean setFile( DocID doc, Authorization auth ) {
    // A null document identifier is rejected. The local path check below fails early with a
    // FILE_NOTFOUND event when the file is missing.
    if ( doc == null ) {
      throw new IllegalArgumentException(
          "Attempt to set file with null document ID" );
    }

    String url = doc.getOriginalUrl();

    if ( PathUtil.isEnabled() && PathUtil.isLocalPath( url ) ) {
      String path = UrlUtil.hasProtocol( url ) ?
          UrlUtil.removeProtocol( url ) : url;
      String localPath = PathUtil.toLocalPath( UrlUtil.hasParameters( path ) ?
          UrlUtil.removeParameters( path ) : path );

      if ( ( localPath == null ) || !new File( localPath ).exists() ) {
        notifyVueEvent( VueEvent.STATEEVENT, VueEvent.ONFILEERROR, "FILE_NOTFOUND" );

        return false;
      }
    } else if ( PathUtil.isUploadRequired( url ) ) {
      // Files that need uploading are loaded from the URL returned by the upload. A failed upload
      // returns false.
      url = getController().uploadFile( url );

      if ( url == null ) {
        return false;
      }

      doc.setOriginalUrl( url );
    }

    long startTime = System.currentTimeMillis();
    CollaborationBean clbBean = getCollaborationBean();

    // In a collaboration session, the session can refuse the file change.
    if ( ( clbBean != null ) && !clbBean.getFileSetPermission( doc ) ) {
      return false;
    }

    // The previous file is closed before the file lock is taken. The closing events are therefore
    // sent without the close being announced.
    closeFileInternal( false );

    synchronized( getFileLock() ) {
      checkLicense();
      notifyVueEvent( VueEvent.FILEEVENT, VueEvent.ONSETTINGFILE, this );

      OverlayManager oldManager = getDocument();

      if ( oldManager != null ) {
        oldManager.stopLoading();
      }

      Messages.msg( "Creating new document for " + url );

      OverlayManager manager = null;
      Exception error = null;
      byte[] password = null;

      // At most two attempts are made. A password prompt or a new authorization decrements i, so
      // that retry does not use up an attempt. Each retry of that kind depends on the user
      // supplying something new.
      for ( int i = 0; ( manager == null ) && ( i < 2 ); i++ ) {
        setState( "STATE_LOADING", null );
        notifyStatusEvent( -50 );

        try {
          if ( 1 != 0 && url.toLowerCase().startsWith( "server://@0/" ) ) {
            // fails early if the local file does not exist
            new FileInputStream( url.substring( "server://@0/".length() ) ).
                close();
          }

          Map options = new HashMap();
          options.put( "LoadDefaultPage", Boolean.TRUE );
          options.put( "CompressBands",
              Boolean.valueOf( !getServerControl().isDirectConnection() ) );

          manager = new OverlayManager( this, doc, auth, options, password,
              getController().getFileCacher( url ) );

          CollaborationBean sessionBean = getCollaborationBean();
          boolean inSession = ( sessionBean != null ) &&
              sessionBean.isInSession();

          manager.setInteractiveLoading( isInteractiveLoading() && !inSession );
          Messages.msg( "Created new document for " + url );
          error = null;

          PAN_CtlFileInfo info = new PAN_CtlFileInfo(
              manager.getDocumentInfo() );

          // password protected file
          if ( ( info.getHints() & 0x80000000 ) != 0 ) {
            // When the file needs a password and one is supplied, the manager is destroyed and
            // rebuilt with the password. A null password leaves the unopened manager in place.
            password = getController().requestPassword();

            if ( password != null ) {
              manager.destroy();
              manager = null;
              i--;

              continue;
            }
          }

          if ( isMarkupModeEnabled() ) {
            setMarkupModeInternal( false, info );
          }

          notifyVueEvent( VueEvent.FILEEVENT, VueEvent.ONQUERYPAGE, info );
        } catch( VueRemoteException e ) {
          Messages.debugMsg( 50, "Exception in doc creation", e );

          DMSRemoteException dmsException =
              DMSRemoteException.getInnerDMSRemoteException( e );

          // A DMS error that carries GUI elements asks the user for credentials. Cancelling ends
          // loading without reporting an error.
          if ( ( dmsException != null ) &&
              ( dmsException.getGuiElements() != null ) ) {
            Authorization newAuth = getController().requestAuthorization( e );

            if ( newAuth == null ) {
              manager = null;
              error = null;

              break;
            }

            doc = DMSRemoteException.getInnerDMSRemoteException( e ).
                getDMSDocID();
            auth = newAuth;
            i--;
          } else {
            getController().notifyRemoteException( (VueRemoteException)null );

            // The first DMS-related error is kept in preference to later errors, so it is the one
            // reported.
            if ( ( error == null ) ||
                ( DMSRemoteException.getInnerDMSRemoteException( error ) ==
                null ) ) {
              error = e;
            }

            manager = null;
          }
        } catch( Exception e ) {
          Messages.debugMsg( 10, "Exception while creating document", e );
          error = e;

          if ( manager != null ) {
            manager.destroy();
            manager = null;
          }
        }
      }

      if ( manager == null ) {
        setState( "CLIENT_IDLE", "STATE_LOADING" );
        notifyStatusEvent( 0 );

        if ( error != null ) {
          getController().reportLoadError( error, url );
        }

        notifyVueEvent( VueEvent.FILEEVENT, VueEvent.ONSETFILE );

        return false;
      }

      // A page that fails to load still leaves the document set, in state ERROR_PAGE, so the file
      // stays open.
      boolean pageError = true;

      try {
        // Flag bit 1 on the DocID skips loading the default page here.
        if ( ( doc.getFlags() & 1 ) == 0 ) {
          manager.loadPage( manager.getDefaultPage() );
        }

        pageError = false;
      } catch( Throwable e ) {
        getController().reportLoadError( e, url );
      }

      if ( pageError ) {
        setState( "ERROR_PAGE", null );
        notifyStatusEvent( 0 );
      }

      // The document is installed only after the default page load has been tried. Listeners that
      // react to the event below therefore see a document.
      setLookAheadEnabled( getProfile().getBoolean( "Options", "LOOKAHEAD",
          false ) );
      setDocument( manager );
      applyBackground( false );
      updateScrollbarPolicy();
      setWatermark();

      if ( clbBean != null ) {
        clbBean.onSetFile();
      }

      resetMouseTools();
      notifyVueEvent( VueEvent.FILEEVENT, VueEvent.ONSETFILE );

      if ( !pageError ) {
        ViewContext view = manager.getCurrentView();

        if ( view != null ) {
          view.setActive( true );
        }
      }

      // The view defaults are applied later by a listener, once the page is loaded and drawn. At
      // this point the page size may not be known yet.
      addFileLoadedListener( true, false );

      long endTime = System.currentTimeMillis();
      Messages.debugMsg( 50, "SetFile() done in " + ( endTime - startTime ) +
          " ms." );

      return true;
    }
  }

  /**
   * Closes the current file.
   */
  public void closeFile() {
    closeFileInternal( true );
  }

  /**
   * Closes the current file.
   * @param notify true if listeners should be notified
   */
  private void closeFileInternal( boolean notify ) {
    synchronized( getFileLock() ) {
      OverlayManager manager = getDocument();

      if ( manager != null ) {
        // Loading is stopped before overlays and markups are torn down, so loaders do not write
        // into a disposed document.
        manager.stopLoading();

        if ( isMarkupModeEnabled() ) {
          setMarkupModeEnabled( false );
        }

        // removeOverlay removes the element from the vector, so this loop ends once all overlays
        // are gone.
        while ( !m_overlays.isEmpty() ) {
          removeOverlay( (Overlay)m_overlays.firstElement() );
        }

        m_extentsStack.removeAllElements();
        getTransform().setViewExtents( (PAN_CtlRange)null );
        setDocument( null );
        getViewer().onDispose();
        // The 2D client area is restored, so the next file starts from the lightweight canvas.
        setClientArea( get2DClientArea() );
        resetScrollbars();
        getMouseToolManager().reset();

        try {
          manager.destroy();
        } catch( Exception e ) {
          Messages.error( "Error wile destroying document", e );
        }

        getViewer().requestRepaint();

        if ( notify ) {
          notifyVueEvent( VueEvent.FILEEVENT, VueEvent.ONCLOSEFILE );
        }
      }
    }
  }

  /**
   * Enables or disables look-ahead page loading.
   * @param enable true to enable look-ahead
   */
  public void setLookAheadEnabled( boolean enable ) {
    getViewer().setLookAheadEnabled( enable );
  }

  /**
   * Notifies listeners about an event.
   * @param type the event type
   * @param event the event identifier
   */
  public final void notifyVueEvent( int type, int event ) {
    notifyVueEvent( type, event, null );
  }

  /**
   * Notifies listeners about an event.
   * @param type the event type
   * @param event the event identifier
   * @param data the event data
   */
  public final void notifyVueEvent( int type, int event, Object data ) {
    VueEvent vevent = new VueEvent( type, event, this, data );
    getVueEventBroadcaster().notifyListeners( vevent );
  }

  /**
   * Notifies listeners about an event if a broadcaster is set.
   * @param event the event
   */
  private final void notifyEvent( VueEvent event ) {
    if ( getVueEventBroadcaster() != null ) {
      getVueEventBroadcaster().notifyListeners( event );
    }
  }

  /**
  * Causes the view area that is currently in use for rendering to be redrawn.
  */
  private final void redrawView() {
    notifyVueEvent( VueEvent.VIEWEVENT, VueEvent.ONVIEWCHANGED );
  }

  /**
   * Notifies listeners about a status event.
   * @param status the requested status number
   */
  private void notifyStatusEvent( int status ) {
    notifyVueEvent( VueEvent.FILEEVENT, VueEvent.ONPROGRESS, new Integer( status ) );
  }

  /**
   * Notifies listeners about a state change.
   * @param state the new state
   */
  private void notifyStateChanged( String state ) {
    VueEvent vevent = new VueEvent( VueEvent.STATEEVENT, VueEvent.ONMESSAGE, this, state );
    getVueEventBroadcaster().notifyListeners( vevent );
  }

  /**
   * Indicates wether rotation and flip should be reset on file load.
   * @return true if rotation and flip should be reset
   */
  private boolean isResetRotateAndFlip() {
    return getProfile().getBoolean( "Options",
        "ResetRotateAndFlip", true );
  }

  /**
   * Applies the default rotation, flip and view for the current document.
   * @param fitView true if the default view for the file type should be
   * applied
   */
  public void showFile( boolean fitView ) {
    applyViewDefaults( fitView, false );
  }

  /**
   * Applies the default rotation, flip and view for the current document.
   * @param fitView true if the default view for the file type should be
   * applied
   * @param keepRotation true if the current rotation and flip are kept
   */
  private void applyViewDefaults( boolean fitView, boolean keepRotation ) {
    OverlayManager manager = getDocument();

    if ( manager == null ) {
      return;
    }

    try {
      DocumentInfo docInfo = manager.getDocumentInfo();
      int fileType = docInfo.getType();

      int rotate = (int)getTransform().getRotation();
      int flip = getTransform().getFlip();

      // Rotation and flip only apply to file types 1 and 2 on 2D pages. Everything else is reset
      // to 0.
      if ( ( fileType != 2 ) && ( fileType != 1 ) || is3dPage() ) {
        rotate = 0;
        flip = 0;
      } else if ( !keepRotation ) {
        // apply the rotation and flip of the file
        DocumentInsertionInfo fi = docInfo.getInsertion();
        Profile profile = getProfile();

        // The insertion rotation in radians is snapped to a multiple of 90 degrees within 0.0001.
        // Any other angle keeps the current rotation.
        if ( ( fi != null ) && ( fi.scale.x != 0.0 ) && ( fi.scale.y != 0.0 ) ) {
          final double epsilon = 0.0001;

          if ( Math.abs( fi.rot ) < epsilon ) {
            rotate = 0;
          } else if ( Math.abs( fi.rot - Math.PI / 2 ) < epsilon ) {
            rotate = 90;
          } else if ( Math.abs( fi.rot - Math.PI ) < epsilon ) {
            rotate = 180;
          } else if ( Math.abs( fi.rot - ( Math.PI * 3 ) / 2 ) < epsilon ) {
            rotate = 270;
          }

          flip = fi.flip;

          if ( !isResetRotateAndFlip() ) {
            // The profile rotation is added on top of the file rotation and wrapped once. For
            // example, 270 + 180 = 450 becomes 90.
            rotate += profile.getInteger( "Options", "Rotate", 0 );

            if ( rotate >= 360 ) {
              rotate -= 360;
            }

            flip = profile.getInteger( "Options", "Flip", flip );
          }
        } else if ( !isResetRotateAndFlip() ) {
          rotate = profile.getInteger( "Options", "Rotate", 0 );
          flip = profile.getInteger( "Options", "Flip", 0 );
        } else {
          rotate = 0;
          flip = 0;
        }
      }

      getTransform().setRotation( (double)rotate );
      getTransform().setFlip( flip );

      PAN_CtlRange pageSize = manager.getPageSize();

      if ( pageSize == null ) {
        Messages.msg( "Unitialized page, null page size" );
        return;
      }

      PAN_CtlRange view = new PAN_CtlRange( pageSize );
      boolean fullOpen = false;
      boolean defaultView = false;
      boolean zoomFit = false;

      if ( fitView ) {
        switch( fileType ) {
          case 1:
            fullOpen = ( getProfile().getInteger( "Options", "RASTERFIT",
                1 ) == 0 );
            defaultView = !fullOpen;

            break;

          case 2: {
            int fitDefault = ( manager.getCurrentView().getPageInfo().
                getHints() & 0x2000000 ) != 0 ? 1 : 0;

            zoomFit = isScrollable() || ( !is3dPage() &&
                ( getProfile().getInteger( "Options", "VECTORFIT",
                fitDefault ) == 1 ) );
            defaultView = !zoomFit;

            break;
          }

          case 3:
          case 4:
          case 6:
            fullOpen = true;

            break;

          case 5:
            fullOpen = true;

            break;

          default:
            defaultView = true;

            break;
        }
      }

      m_extentsStack.removeAllElements();

      if ( defaultView ) {
        getController().setDefaultView();
      } else if ( zoomFit ) {
        getController().zoomFit();
      } else if ( fullOpen ) {
        // An all-zero page size has nothing to fit, so it is set as is. Otherwise the client
        // rectangle in pixels is opened at 100%.
        if ( ( pageSize.min.x == 0.0 ) && ( pageSize.max.x == 0.0 ) &&
            ( pageSize.min.y == 0.0 ) && ( pageSize.max.y == 0.0 ) ) {
          setViewExtents( pageSize );
        } else {
          // open at 100% in the client area
          Rectangle area = getClientRect();

          setZoom( 100.0, new PAN_CtlRange( area ) );

          // The client area may be laid out during the first setZoom. If its size changed, the
          // history is cleared and 100% is reapplied to the new size.
          if ( !area.equals( getClientRect() ) ) {
            // the client area changed meanwhile
            m_extentsStack.removeAllElements();
            setZoom( 100.0 );
          }
        }
      } else {
        setViewExtents( view );
      }

      // If no view range could be set, the state is returned to idle here. No paint will ever do
      // it.
      if ( !hasRenderRange() ) {
        // no range exists yet, mark the load as finished.
        setState( "CLIENT_IDLE", "STATE_LOADING" );
        notifyStatusEvent( 0 );
      }
    } catch( NullPointerException npe ) {
      Messages.error( "NullPointerException when trying to set file", npe );
    }
  }

  /**
   * Adds a file listener that applies the view defaults once the page is
   * loaded and drawn.
   * @param applyPolicy passed to <code>applyViewDefaults</code>
   * @param retrievePageSize passed to <code>applyViewDefaults</code>
   */
  private void addFileLoadedListener( final boolean applyPolicy,
      final boolean retrievePageSize ) {
    m_viewExtentsModified = false;

    final VueEventBroadcaster broadcaster = getVueEventBroadcaster();

    broadcaster.addFileListener( new VueFileListener() {
      private boolean pendingExtentsUpdate = true;
      private boolean detachRequested = false;

      // Events from other beans are ignored, because the broadcaster can be shared.
      public void onFileEvent( VueEvent event ) {
        if ( event.getSource() != VueBean.this ) {
          return;
        }

        switch( event.getEvent() ) {
          case 8:

            // Event 8 applies the defaults only once, and only if the user has not set extents
            // meanwhile.
            if ( !m_viewExtentsModified && pendingExtentsUpdate ) {
              applyViewDefaults( applyPolicy, retrievePageSize );
              m_viewExtentsModified = false;
              pendingExtentsUpdate = false;
            }

            getGlassPane().setDeviceBounds( getTransform().getDeviceExtents() );

            break;

          case 14:

            // Event 14 reapplies the defaults unless the user moved the view. On 3D pages they are
            // also reapplied when no collaboration controller locks the view.
            if ( !m_viewExtentsModified ||
                is3dPage() && !isViewLocked() ) {
              applyViewDefaults( applyPolicy, retrievePageSize );
              m_viewExtentsModified = false;
            }

            // The listener removes itself only after event 18 requested it. Event 18 then fires
            // event 14 again so the last pass runs.
            if ( detachRequested ) {
              // remove the loader
              broadcaster.removeFileListener( this );
            }

            break;

          case 18:
            detachRequested = true;
            notifyVueEvent( VueEvent.FILEEVENT, VueEvent.ONSHOWINGFILE );

            break;

          default:
            break;
        }
      }
    } );

    // This first event 14 applies the defaults immediately if the page is already usable.
    notifyVueEvent( VueEvent.FILEEVENT, VueEvent.ONSHOWINGFILE );
  }

  /**
  * Returns the current internal file type.
  * @return the internal file type; 0 if no document is set
  */
  public int getFileType() {
    if ( ( getDocument() != null ) &&
        ( getDocument().getDocumentInfo() != null ) ) {
      return getDocument().getDocumentInfo().getType();
    }

    return 0;
  }

  /**
  * Returns the file hints.
  * @return the file hints; 0 if not available
  */
  public int getFileHints() {
    int hints = 0;

    try {
      hints = getFileInfo().getHints();
    } catch( NullPointerException ne ) {
      Messages.debugMsg( "NullPointerException when trying to get file hints" );
    }

    return hints;
  }

  /**
  * Indicates whether this file contains both 3D and 2D pages.
  * @return true if file contains both 3D and 2D pages
  */
  public boolean is2dAnd3dPages() {
    return ( getFileType() == 2 ) &&
        ( ( getFileHints() & 0x20000 ) != 0 );
  }

  /**
  * Returns the hints of the current page.
  * @return the page hints; 0 if not available
  */
  public int getPageHints() {
    int hints = 0;

    try {
      final OverlayManager manager = getDocument();
      if( manager != null ) hints = manager.getCurrentView().getPageInfo().getHints();
    } catch( NullPointerException e ) {
    }

    return hints;
  }

  /**
  * Indicates whether the current page is a 3D page.
  * @return true if the current page is a 3D page
  */
  public boolean is3dPage() {
    // A 3D page is a type 2 file whose page hints have bit 0x400 set. The ECAD checks combine the
    // same bit with two others.
    return ( ( getFileType() == 2 ) &&
        ( ( getPageHints() & 0x400 ) != 0 ) );
  }

  /**
  * Indicates whether the active file page is a 2D ECAD page.
  * @return true if the current page is a 2D ECAD page
  */
  public boolean isEcadPage() {
    return ( ( getFileType() == 2 ) &&
        ( ( getPageHints() & 0x400 ) == 0 ) &&
        ( ( ( getPageHints() & 0x80000 ) != 0 ) ||
        ( ( getPageHints() & 0x100000 ) != 0 ) ) );
  }

  /**
  * Indicates whether the active file page is a 3D ECAD page.
  * @return true if the current page is a 3D ECAD page
  */
  public boolean isEcad3dPage() {
    return ( ( getFileType() == 2 ) &&
        ( ( getPageHints() & 0x400 ) != 0 ) &&
        ( ( ( getPageHints() & 0x80000 ) != 0 ) ||
        ( ( getPageHints() & 0x100000 ) != 0 ) ) );
  }

  /**
   * Indicates wether the current page is loaded.
   * @return true if the current page is loaded
   */
  public boolean isPageLoaded() {
    if ( ( getDocument() == null ) ||
        ( getDocument().getCurrentView() == null ) ) {
      return false;
    }

    return getDocument().getCurrentView().isLoaded();
  }

  /**
  * Returns file format information for the file.
  * @return the file information; null if no document is set
  */
  public PAN_CtlFileInfo getFileInfo() {
    OverlayManager manager = getDocument();

    if ( manager == null ) {
      return null;
    }

    PAN_CtlFileInfo fi = null;

    try {
      fi = new PAN_CtlFileInfo( manager.getDocumentInfo() );
      manager.fillFileInfo( fi );
    } catch( NullPointerException npe ) {
      Messages.debugMsg( "NullPointerException when trying to get file info",
          npe );
    }

    return fi;
  }

  /**
  * Returns the file information.
  * @return the file information; null if no document is set
  */
  public PAN_CtlFileInfo reloadFileInfo() {
    return getFileInfo();
  }

  /**
  * Gets the EDA design information.
  * @return the EDA design information; null if no document is set
  */
  public EDADesignInfo getEDADesignInfo() {
    if ( getDocument() != null ) {
      return getDocument().getEDADesignInfo();
    }

    return null;
  }

  /**
  * Returns the number of contents of the main document.
  * @return the number of contents; 0 if no document is set
  */
  public int getMultiContentSize() {
    if ( getDocument() != null ) {
      return getDocument().getMultiContentSize();
    }

    return 0;
  }

  /**
  * Returns the index of the current content of the main document.
  * @return the content index; 0 if no document is set
  */
  public int getMultiContentIndex() {
    if ( getDocument() != null ) {
      return getDocument().getMultiContentIndex();
    }

    return 0;
  }

  /**
  * Loads another content of the current document.
  * @param index the content index
  */
  public void setMultiContentIndex( int index ) {
    DocID doc = getDocID();

    if ( doc != null ) {
      DocID nd = new DocID( doc );
      nd.setMultiContentIndex( index );
      setFile( nd );
    }
  }

  /**
   * Returns the number of pages of the document.
   * @return the number of pages in this document
   */
  public int getPagesNumber() {
    int pages = 0;

    try {
      pages = getDocument().getDocumentInfo().getPagesNumber();
    } catch( NullPointerException npe ) {
      Messages.error( "NullPointerException when trying to get number of pages",
          npe );
    }

    return pages;
  }

  /**
   * Gets the page size for the given document page.
   * @param iPage the page to compute page size for
   * @return the page size for the specified page; may be null
   */
  public PAN_CtlRange getPageSize( int iPage ) {
    PAN_CtlRange pageSize = null; // page size

    if ( getDocument() != null ) {
      pageSize = getDocument().getPageSize( iPage );
    }

    return pageSize;
  }

  /**
   * Returns the current page size for this VueBean.
   * @return the current page size for this VueBean; may be null
   */
  public PAN_CtlRange getPageSize() {
    PAN_CtlRange pageSize = null; // page size

    if ( getDocument() != null ) {
      pageSize = getDocument().getPageSize();
    }

    return pageSize;
  }

  /**
  * Returns the resource information state.
  */
  public PAN_RESOURCEINFO[] getResourceInfoState() {
    return getController().getResourceInfoState();
  }

  /**
  * Returns the blocks of the file.
  */
  public PAN_BLOCK[] getBlocksNames() {
    return getController().getBlocksNames();
  }

  /**
  * Returns the views of the file.
  */
  public PAN_VIEW[] getViewNames() {
    return getController().getViewNames();
  }

  /**
  * Returns a package builder for the current document.
  * @return the builder; null if no file is set
  */
  public MobilePackBuilder getMobilePackBuilder() {
    if ( getFileInfo() != null ) {
      return new MobilePackBuilder( this );
    } else {
      return null;
    }
  }

  /**
  * Performs a search in the current page.
  * @see PAN_CtlSearchInfo
  */
  public PAN_CtlSearchInfo search( PAN_CtlSearchInfo search ) {
    synchronized( getFileLock() ) {
      if ( isModelReady() ) {
        return getController().get2DController().searchModel( search );
      }

      return getController().search( search );
    }
  }

  /**
   * Loads the specified page.
   * @param page the file page number to load
   * @return true if the page was successfully set, and false otherwise
   */
  private final boolean loadPage( int page ) {
    boolean loaded = false;

    int pages = getDocument().getPageLimit();

    // Pages are 1-based. A page limit of 0 or less means no upper bound.
    if ( ( page < 1 ) || ( ( pages > 0 ) && ( page > pages ) ) ) {
      throw new IllegalArgumentException( "Invalid page number " + page );
    }

    getMouseToolManager().reset();

    int retries = 0;

    boolean is3dPage = is3dPage();
    ViewContext oldDocView = getDocument().getCurrentView();
    getPageView();

    try {
      // The page load is tried twice. A remote error is reported and the document is restored
      // before the retry.
      while ( ( retries < 2 ) && !loaded ) {
        retries++;

        try {
          getDocument().loadPage( page );
          loaded = ( getDocument().getCurrentPage() == page );
        } catch( VueRemoteException vue ) {
          getController().notifyAndRestoreDoc( vue );
        }
      }

      // dispose the view of the previous 3D page
      if ( ( oldDocView != null ) && is3dPage &&
          ( oldDocView != getDocument().getCurrentView() ) &&
          ( !getDocument().isSingleView() ||
          getDocument().isViewDisposable() ) ) {
        oldDocView.dispose();
      }

      updateScrollbarPolicy();

      if ( oldDocView != null ) {
        oldDocView.setActive( false );
      }
    } catch( Exception e ) {
      String m = e.getMessage();

      // An error mentioning opengl disables 3D instead of being logged as a page error.
      if ( ( m != null ) &&
          ( m.toLowerCase().indexOf( "opengl" ) > -1 ) &&
          !is3dPage() ) {
        getController().get3DController().disable3D( e,
            "Failed to load OpenGL libray, 3D support is disabled" );
      } else {
        Messages.msg( "Exception in setPage(" + page + ")", e );
      }
    }

    // reset mouse tools
    resetMouseTools();
    // Event 8 is sent even when loading failed, so file listeners always see the page attempt
    // finish.
    notifyVueEvent( VueEvent.FILEEVENT, VueEvent.ONFILEINFOCHANGED );

    return loaded;
  }

  /**
   * Updates the scrollbar policy and the client area after a page load.
   */
  private void updateScrollbarPolicy() {

    // disable scrollbars for 3d pages
    if ( is3dPage() ) {
      setScrollbarPolicy( 2 );
    } else {
      setScrollbarPolicy( getDefaultScrollbarPolicy() );
    }

    setupClientArea();
  }

  /**
   * Returns a list of strings on the existing page.
   * @return a list of strings on the existing page
   */
  public String[] getStrings() {
    String[] strings = null;

    if ( isModelReady() ) {
      strings = ( (CmfOverlay)getModel() ).getPageText();
    } else {
      strings = getController().getStrings();
    }

    return strings;
  }

  /**
   * Updates the markup bean for the current page.
   */
  private final void updateMarkupBean() {
    if ( !isMarkupModeEnabled() ) {
      return;
    }

    getMarkupBean().setGraphicsSource( getClientArea() );
    getMarkupBean().setMouseEventsSource( getClientArea() );
    getMarkupBean().setCapturedMouseEventsSource( getClientArea() );

    if ( isMarkupVisible() ) {
      getMarkupBean().setActionMode( 'S' );
    } else {
      getMarkupBean().setActionMode( 'D' );
    }

    updateMarkupExtents( getTransform().getViewExtents() );
    getMarkupBean().setPageSize( getTransform().getPageSize() );
    getMarkupBean().setBaseFileInfo( getFileInfo().getInsertion() );

    if ( is3dPage() ) {
      getMarkupBean().setRotate( 0 );
      getMarkupBean().setFlip( 0 );
    } else {
      getMarkupBean().setRotate( getRotate() );
      getMarkupBean().setFlip( getFlip() );
    }

    if ( getFileType() != 5 ) {
      getMarkupBean().setPage( getPage() );

      ModelTransform modelxForm = is3dPage() ?
          getController().get3DController().getTransform() : null;

      getMarkupBean().setPageTransform( modelxForm );
    } else {
      getMarkupBean().setPage( 1 );
    }
  }

  /**
   * Sets the current page.
   * @param page the page to load
   */
  public void setPage( int page ) {
    if ( getDocument() == null ) {
      Messages.msg( "Trying to set a page on empty document !!" );

      return;
    }

    int pages = getDocument().getPageLimit();

    if ( ( page < 1 ) || ( ( pages > 0 ) && ( page > pages ) ) ) {
      throw new IllegalArgumentException( "Inavlid page number " + page );
    }

    if ( isMarkupModeEnabled() ) {
      getMarkupBean().setMousePointFilter( null );
    }

    synchronized( getFileLock() ) {
      notifyVueEvent( 1, 19 );
      // update the state
      setState( "STATE_LOADING", null );
      notifyStatusEvent( -50 );

      // cache extents
      PAN_CtlRange pageExt = getPageSize();
      boolean was3dPage = is3dPage();

      // save the view state of the current page
      ViewState oldView = getController().getViewState();

      if ( !getDocument().isSingleView() ) {
        ViewContext oldView2 = getDocument().getCurrentView();

        if ( oldView2 != null ) {
          oldView2.getViewStateCache().setViewState( oldView );
        }
      }

      if ( !loadPage( page ) ) {
        setState( "CLIENT_IDLE", "STATE_LOADING" );
        notifyStatusEvent( 0 );

        return;
      }

      // A page with a different size makes the extents history meaningless, so it is cleared.
      if ( getFileType() != 5 &&
          !getPageSize().equals( pageExt, 0.01 ) ) {
        m_extentsStack.removeAllElements();
      }

      PAN_CtlFileInfo fi = getFileInfo();
      notifyVueEvent( VueEvent.FILEEVENT, VueEvent.ONQUERYPAGE, fi );
      getModel().resetTransform();

      DocumentInfo docInfo = getDocument().getDocumentInfo();

      // sets the properties and the markups
      updateMarkupBean();

      boolean addReloadListener = false;
      final ViewState newView = getDocument().getCurrentView().
          getViewStateCache().getViewState();

      if ( ( docInfo.getType() != 5 ) && ( newView != null ) &&
          !getDocument().isSingleView() ) {
        // Leaving a 3D page for a 2D one, the saved view is restored only after event 17, when the
        // 2D page is drawn.
        if ( was3dPage && !is3dPage() ) {
          // restore the view state once the page is drawn
          final VueEventBroadcaster broadcaster = getVueEventBroadcaster();

          broadcaster.addFileListener( new VueFileListener() {
            public void onFileEvent( VueEvent event ) {
              if ( event.getEvent() == VueEvent.ONSETPAGE ) {
                try {
                  getController().setViewState( newView );
                  getViewer().onDispose();
                  getViewer().requestRepaint();
                } finally {
                  broadcaster.removeFileListener( this );
                }
              }
            }
          } );
        } else {
          // Scrollable documents keep the previous view state across pages, so scrolling position
          // is preserved.
          if ( !isScrollable() ) {
            getController().setViewState( newView );
          } else {
            getController().setViewState( oldView );
          }

          getViewer().onDispose();
          getViewer().requestRepaint();
        }
      } else if ( is3dPage() && !getDocument().isSingleView() ) {
        getController().setDefaultView();

        getViewer().onDispose();
        getViewer().requestRepaint();
      } else if ( docInfo.getType() == 5 ) {
        PAN_CtlRange localSource = getTransform().getViewExtents();
        PAN_CtlRange pageSize = getPageSize();

        if ( localSource == null ) {
          localSource = new PAN_CtlRange( pageSize );
        }

        double height = localSource.height();

        // For type 5, the view moves to the new page's Y offset within the document and keeps its
        // height. It is trimmed at the document end and narrowed so the aspect ratio still fits
        // the device.
        localSource.min.y = docInfo.getCoordinates().min.y + pageSize.min.y;
        localSource.max.y = localSource.min.y + height;

        PAN_CtlRange ext2 = getPageSizeEx();

        if ( localSource.max.y > ext2.max.y ) {
          localSource.max.y = ext2.max.y;

          Rectangle deviceArea = getTransform().getDeviceExtents();

          double scalex = deviceArea.width / localSource.width();
          double scaley = deviceArea.height / localSource.height();

          if ( scalex < scaley ) {
            localSource.max.x = localSource.min.x +
                deviceArea.width / scaley;
          }
        }

        applyViewExtents( localSource );
      } else {
        if ( !isScrollable() ) {
          boolean vectorFit = false;

          if ( docInfo.getType() == 2 ) {
            int fitDefault = ( fi.getHints() & 0x2000000 ) != 0 ? 1 : 0;

            vectorFit = !is3dPage() && ( getProfile().getInteger( "Options",
                "VECTORFIT", fitDefault ) == 1 );
          }

          if ( vectorFit ) {
            getController().zoomFit();
          } else {
            PAN_CtlRange pageSize = getPageSize();

            // reset the view only if the page size changed
            if ( !pageSize.equals( pageExt, 0.01 ) ) {
              if ( docInfo.getType() == 4 ) {
                setZoom( 100.0, new PAN_CtlRange() );
              } else if ( !is3dPage() ) {
                getController().setDefaultView();
              } else {
                setViewRange( pageSize );
              }
            }
          }
        } else {
          getController().setViewState( oldView );
        }

        getViewer().onDispose();
        getViewer().requestRepaint();

        // A page still loading gets a listener that applies the view defaults once it is drawn.
        if ( !isScrollable() && getDocument().isPageLoadPending() ) {
          addReloadListener = true;
        }
      }

      // sets the properties and the markups
      updateMarkupBean();
      getGlassPane().setDeviceBounds( getTransform().getDeviceExtents() );
      notifyVueEvent( VueEvent.FILEEVENT, VueEvent.ONSETPAGE );
      redrawView();

      if ( addReloadListener ) {
        addFileLoadedListener( true, true );
      }

      getDocument().getCurrentView().setActive( true );

      // if the page is still loading, the state is updated when drawn
      if ( getDocument().getCurrentView().isLoaded() ) {
        setState( "CLIENT_IDLE", "STATE_LOADING" );
        notifyStatusEvent( 0 );
      }
    }
  }

  /**
  * Sets the current page.
  * @param page the file page to load
  * @param iterateSubPages ignored
  */
  public void setPage( int page, boolean iterateSubPages ) {
    setPage( page );
  }

  /**
  * Returns the current page number.
  * @return the current page; 0 if no document is set
  */
  public int getPage() {
    int page = 0;

    try {
      OverlayManager manager = getDocument();

      if ( manager != null ) {
        page = manager.getCurrentPage();
      }
    } catch( NullPointerException npe ) {
      Messages.error( "NullPointerException when trying to get current page",
          npe );
    }

    return page;
  }

  /**
  * Gets all viewports information at once.
  * @see #setViewportsState(PAN_VIEWPORT[])
  */
  public PAN_VIEWPORT[] getViewportsState() {
    return getController().getViewportsState();
  }

  /**
  * Sets all viewports information at once.
  */
  public void setViewportsState( PAN_VIEWPORT[] vpsState ) {
    // The transform is captured before the change. restoreTransform then keeps the same centre on
    // screen afterwards.
    Transform2D transform = getViewTransform();

    getController().setViewportsState( vpsState );

    restoreTransform( transform );
    redrawView();
  }

  /**
  * Gets the layers state of the curent page.
  * @see #setLayersState(PAN_LAYER[])
  */
  public PAN_LAYER[] getLayersState() {
    return getController().getLayersState();
  }

  /**
  * Sets all layers to a predefined state at once.
  * @see #getLayersState()
  */
  public void setLayersState( PAN_LAYER[] layersState ) {
    Transform2D transform = getViewTransform();

    getController().setLayersState( layersState );
    getTransform().setPageSize( getPageSize() );

    restoreTransform( transform );

    notifyVueEvent( VueEvent.VIEWEVENT, VueEvent.ONLAYERSCHANGED );
    redrawView();
  }

  /**
  * Gets the states of all the XREFs attached to the current page.
  * @see #setXRefsState(PAN_XREF[])
  */
  public PAN_XREF[] getXRefsState() {
    return getController().getXRefsState();
  }

  /**
  * Sets all XREFs to a predefined state at once.
  * @see #getXRefsState()
  */
  public void setXRefsState( PAN_XREF[] xrefsState ) {
    Transform2D transform = getViewTransform();

    getController().setXRefsState( xrefsState );

    restoreTransform( transform );

    notifyVueEvent( VueEvent.VIEWEVENT, VueEvent.ONXREFSCHANGED );
    redrawView();
  }

  /**
  * Gets the index of the block currently in use.
  * @see #setBlock(int)
  */
  public int getBlock() {
    return getController().getBlock();
  }

  /**
  * Sets the currently visible block given its internal index.
  * @see #getBlock()
  */
  public void setBlock( int nBlock ) {
    getController().setBlock( nBlock );

    notifyVueEvent( VueEvent.VIEWEVENT, VueEvent.ONBLOCKCHANGED );
    redrawView();
  }

  /**
  * Gets the bookmarks file information.
  */
  public PAN_BOOKMARK[] getBookmarks() {
    return getController().getBookmarks();
  }

  /**
  * Gets the link entities file information.
  */
  public PAN_LINK[] getLinks() {
    return getController().getLinks();
  }

  /**
  * Gets the spreadsheet dimensions information.
  * @return the dimensions; null if the file is not a spreadsheet
  */
  public int[][] getSpreadSheetDimensions( PrintInfo printInfo ) {
    return ( getFileType() == 4 ) ?
        (int[][])getController().getSpreadSheetDimensions( printInfo ) : null;
  }

  /**
  * Indicates if local search is possible on the page model.
  * @return true if the model is complete
  */
  private boolean isModelReady() {
    CachedOverlay obj = getModel();

    return obj instanceof CmfOverlay && ( (CmfOverlay)obj ).hasEnhancedCmf() &&
        ( (CmfOverlay)obj ).isBandListComplete();
  }

  /**
  * Checks which links lie in the specified extents.
  * @param extents the bounding box to test for
  * @param containedOnly whether only links fully contained within the
  * bounding box are to be returned
  * @return the indices of the links; may be null
  */
  public int[] linkHitTest( PAN_Rectangle extents, boolean containedOnly ) {
    PAN_LINK[] links = getLinks();
    CachedOverlay model = getDocument().getCurrentView().getModel();

    if ( ( links == null ) || ( links.length == 0 ) ||
        ( model == null ) || !( model instanceof CmfOverlay ) ) {
      return null;
    }

    return getController().get2DController().linkHitTest( links, extents,
        containedOnly );
  }

  /**
  * Highlights the entities in the drawing. The view is not modified.
  * @see #search(PAN_CtlSearchInfo)
  */
  public void addEntityHighlight( PAN_CtlShowEntity[] entities ) {
    getController().addEntityHighlight( entities );

    redrawView();
  }

  /**
  * Removes the highlight of the entities. The view is not modified.
  * @see #search(PAN_CtlSearchInfo)
  */
  public void removeEntityHighlight( PAN_CtlShowEntity[] entity ) {
    getController().removeEntityHighlight( entity );
    redrawView();
  }

  /**
   * Removes the entity highlight.
   */
  public void clearEntityHighlight() {
    getController().clearEntityHighlight();
    redrawView();
  }

  /**
  * Gets the saved view state of the current page.
  * @see #setView(PAN_VIEW, int)
  */
  public PAN_VIEW getView() {
    return getController().getView();
  }

  /**
  * Sets the current page to a predefined view.
  * @see #getView()
  */
  public void setView( PAN_VIEW view, int nBlock ) {
    getController().setView( view, nBlock );

    notifyVueEvent( VueEvent.VIEWEVENT, VueEvent.ONVIEWVIEWSCHANGED );
    redrawView();
  }

  /**
   * Returns the rotation angle for the loaded  document in degrees.
   * @return the rotation angle in degrees; 0 if no document set
   */
  public int getRotate() {
    int rotate = 0;

    if ( getDocument() != null ) {
      rotate = (int)getTransform().getRotation();
    }

    return rotate;
  }

  /**
   * Sets the rotation angle in degrees.
   * @param rotate the new rotation angle in degrees
   */
  public void setRotate( int rotate ) {
    if ( getDocument() == null ) {
      return;
    }

    // Rotation is refused for pages with hint bit 2, except for returning to 0.
    if ( ( getTransform().getRotation() != rotate ) &&
        ( ( ( getPageHints() & 2 ) == 0 ) || ( rotate == 0 ) ) ) {
      Transform2D transform = getViewTransform();
      // update rotation angle
      getTransform().setRotation( (double)rotate );

      restoreTransform( transform );

      refreshLayout( true );

      // store the rotation in the profile
      getProfile().addInteger( "Options", "Rotate", rotate );
    }
  }

  /**
   * Keeps the view centered after a view attribute has changed.
   * @param transform the transformation before the change
   */
  private final void restoreTransform( Transform2D transform ) {
    PAN_CtlRange range = getTransform().getDeviceRange();

    if ( range != null ) {
      // The device centre is mapped through the old transform to world coordinates, then through
      // the new one to client coordinates. The view is shifted by the difference, so the same
      // world point stays at the centre.
      PAN_CtlPoint center = new PAN_CtlPoint(
          range.getCenterX(), range.getCenterY(), range.getCenterZ() );

      // use old transform to compute the center of the new view
      PAN_CtlPoint oldCenter = new PAN_CtlPoint( center );
      PAN_CtlPoint translation = transform.transform( oldCenter, oldCenter );

      worldToClient( translation );

      // computes the translation
      translation.translate( -center.x, -center.y );
      range.translate( translation.x, translation.y );

      // set the new view
      computeViewExtents( range );
      setViewExtents( range );
    } // end if
  }

  /**
  * Lays out the bean again on the event dispatch thread.
  * @param bRefreshScreen true if the page should be redrawn afterwards
  */
  private final void refreshLayout( boolean bRefreshScreen ) {
    // Layout must run on the event dispatch thread. Other threads wait for it to finish.
    if ( GUIFactory.getUtilities().isEventDispatchThread() ) {
      getGlassPane().setDeviceBounds( getTransform().getDeviceExtents() );
      doLayout();
    } else {
      try {
        GUIFactory.createUtilities().invokeAndWait( new Runnable() {
          public void run() {
            getGlassPane().setDeviceBounds( getTransform().getDeviceExtents() );
            doLayout();
          }
        } );
      } catch( Exception ex ) {
        Messages.error( "Failed to revalidate client area", ex );
      }
    }

    if ( bRefreshScreen ) {
      redraw();
    }
  }

  /**
  * Returns the flip mode.
  * @return the flip mode; 0 if no document is set
  */
  public int getFlip() {
    int flipEx = 0;

    if ( getDocument() != null ) {
      flipEx = getTransform().getFlip();
    }

    return flipEx;
  }

  /**
  * Sets the flip mode.
  * @see #getFlip()
  * @param flipMode the flip mode to set
  */
  public void setFlip( int flipMode ) {
    if ( getTransform().getFlip() != flipMode ) {
      Transform2D transform = getViewTransform();
      getTransform().setFlip( flipMode );

      restoreTransform( transform );

      refreshLayout( true );

      // stores flip
      getProfile().addInteger( "Options", "Flip", flipMode );
    }
  }

  /**
  * Gets the raster submode information.
  * @see #setImageEx(int, long)
  */
  public long getImageEx( int index ) {
    return getController().getImageEx( index );
  }

  /**
  * Sets the raster submode information.
  * @see #getImageEx(int)
  */
  public void setImageEx( int index, long submode ) {
    getController().setImageEx( index, submode );

    // update background
    applyBackground( false );

    notifyVueEvent( VueEvent.VIEWEVENT, VueEvent.ONIMAGEEXCHANGED, new Object[] {
        new Integer( index ), new Long( submode )} );

    // refresh screen
    redrawView();
  }

  /**
  * Sets raster image tile mode.
  */
  public void setTileMode( int mode ) {
    getController().setTileMode( mode );

    redrawView();
  }

  /**
  * Sets the default font for text entities.
  */
  public void setBaseFont( Font font ) {
    getController().setBaseFont( font );

    redrawView();
  }

  /**
  * Enables or disables rendering modes.
  */
  public void enableModes( int modes, boolean enable ) {
    getController().enableModes( modes, enable );
  }

  /**
  * Enables or disables document rendering options.
  * @param options the options
  * @param enable true to enable the options
  * @param updateScreen ignored
  */
  public void enableOptions( int options, boolean enable, boolean updateScreen ) {
    int enableOptions = ( enable ? options : 0 );
    int disableOptions = ( enable ? 0 : options );
    getController().enableOptions( enableOptions, disableOptions );
  }

  /**
  * Enables and disables document rendering options.
  * @param modes the options to enable
  * @param options the options to disable
  */
  public void enableOptions( int modes, int options ) {
    getController().enableOptions( modes, options );
  }

  /**
  * Shows the scrollbars always.
  * @param enable ignored
  */
  public void setScrollbarsAlwaysOn( boolean enable ) {
    int alwaysOnPolicy = 1;

    setDefaultScrollbarPolicy( alwaysOnPolicy );
    setScrollbarPolicy( alwaysOnPolicy );
  }

  /**
  * Applies the background configured for the current file.
  * @param updateScreen true if the view should be redrawn when the color
  * changed
  */
  private final void applyBackground( boolean updateScreen ) {
    getFileType();
    Configuration configuration = new Configuration();
    configuration.setProfile( getProfile() );
    Color newBgColor = configuration.getBackColorConfiguration().
        getColorForFile( getFileInfo() );
    Color currentBgColor = getBackground();
    boolean colorChanged = ( currentBgColor == null ) ? true :
        !currentBgColor.equals( newBgColor );
    updateScreen = updateScreen && colorChanged;

    // sets the background
    setBackgroundInternal( newBgColor, updateScreen );

    // Force-to-black mode bits are only turned on here, never off.
    if ( configuration.isForceToBlackEnabled() ) {
      enableModes( 8388864, true );
    }
  }

  @Override
  public void setBackground( Color background ) {
    // sets the background
    setBackgroundInternal( background, true );
  }

  protected void setBackgroundInternal( Color background,
      boolean updateScreen ) {
    PAN_CtlFileInfo fileInfo = getFileInfo();

    // avoid dark backgrounds for some file types
    if ( fileInfo != null ) {
      switch( fileInfo.getType() ) {
        case 1:

          // look for one bit raster
          if ( fileInfo.getColorDepth() == 1 ) {
            // One-bit rasters and office types (3 to 6) replace a dark background with grey
            // 192,192,192. "Dark" means every channel is below 128; for example, 100,100,200 is
            // kept. One-bit rasters with antialiasing use white.
            if ( ( background.getRed() < 128 ) &&
                ( background.getGreen() < 128 ) &&
                ( background.getBlue() < 128 ) ) {
              background = new Color( 192, 192, 192 );
            }

            if ( getImageEx( 1 ) > 0L ) {
              background = Color.white;
            }
          } // end if

          break;

        case 3:
        case 4:
        case 5:
        case 6:
          // don't use a dark background
          if ( ( background.getRed() < 128 ) &&
              ( background.getGreen() < 128 ) &&
              ( background.getBlue() < 128 ) ) {
            background = new Color( 192, 192, 192 );
          }

          break;

        default:
          break;
      }
    }

    super.setBackground( background );

    // The client component gets the same color, so the area outside the rendering matches.
    if ( m_client != null ) {
      m_client.setBackground( background );
    }

    if ( updateScreen && ( getDocument() != null ) ) {
      redrawView();
    }
  }

  /**
   * Indicates if the VueBean is at the limits regarding zooming.
   * @return true if zoomed to limits
   */
  public boolean zoomedToLimits() {
    // These thresholds are just under the clampZoom trigger values. They report being at the limit
    // after a clamp.
    double zoom = getZoom();

    switch( getFileType() ) {
      case 1:

        if ( zoom > 31591.25 ) {
          return true;
        }

        break;

      case 2:

        if ( zoom > 9.950000000000001E299 ) {
          return true;
        }

        break;

      case 3:
      case 4:
      case 6:

        if ( zoom > 3056.64 ) {
          return true;
        }

        break;

      case 5:

        if ( zoom > 398.0 ) {
          return true;
        }

        break;

      default:
        break;
    } // end switch

    return false;
  }

  /**
   * Applies the zoom limit when the view extents exceed it.
   * @param view the new view extents to set
   * @return true if the zoom was limited and the view extents were set
   */
  boolean clampZoom( PAN_CtlRange view ) {
    // The current extents are moved to the requested position before zoom limits are tested. If a
    // limit is hit, setZoom is applied to this moved range, so the clamped view appears where the
    // user asked.
    PAN_CtlRange source = getTransform().getViewExtents(); // get the source

    // detect no source
    if ( ( source == null ) || !source.isValidRange() ||
        source.isEmpty( true ) ) {
      return false;
    }

    double offsetX, offsetY;

    // move the current extents to the requested position
    if ( getFileType() == 2 ) {
      // For file type 2 the ranges are aligned by their centres. For other types they are aligned
      // by their min corner.
      offsetX = ( source.min.x + source.max.x ) / 2.0 - ( view.min.x + view.max.x ) / 2.0;
      offsetY = ( source.min.y + source.max.y ) / 2.0 - ( view.min.y + view.max.y ) / 2.0;
    } else {
      offsetX = source.min.x - view.min.x;
      offsetY = source.min.y - view.min.y;
    }

    source.min.x -= offsetX;
    source.max.x -= offsetX;
    source.min.y -= offsetY;
    source.max.y -= offsetY;

    // test for zoom limits
    PAN_CtlPoint zoomPoint = computeZoomPoint( view );
    double zoom = Math.max( zoomPoint.x, zoomPoint.y );
    double minzoom = Math.min( zoomPoint.x, zoomPoint.y );

    // Each limit check uses a threshold slightly above the value it clamps to, for example
    // 31908.75 against 31750. A view that was already clamped is therefore not clamped again.
    switch( getFileType() ) {
      case 1:

        if ( zoom > 31908.749999999996 ) {
          setZoom( 31750.0, source );

          return true;
        }

        break;

      case 2:

        if ( zoom > 1.005E300 ) {
          setZoom( 1E300, source );

          return true;
        }

        // The lower bound is tested against the smaller of the two axis zooms, so neither axis can
        // shrink below the limit.
        if ( minzoom < 9.95e-301 ) {
          setZoom( 1e-300, source );

          return true;
        }

        break;

      case 3:
      case 4:
      case 6:

        if ( zoom > 3087.3599999999997 ) {
          setZoom( 3072.0, source );

          return true;
        }

        break;

      case 5:

        if ( zoom > 401.99999999999994 ) {
          setZoom( 400.0, source );

          return true;
        }

        if ( minzoom < 19.9 ) {
          setZoom( 20.0, source );

          return true;
        }

        break;

      default:
        break;
    } // end switch

    return false;
  }

  ///////////////////////////////////////////////////////////////////////////
  // overlays suport
  ///////////////////////////////////////////////////////////////////////////

  /**
  * Adds an overlay file to the current document.
  * @see #setFile(String)
  */
  public Overlay addOverlay( String overLayFileName )
      throws UnsupportedFormatException, FileNotFoundException {
    return addOverlay( overLayFileName, null, null );
  }

  /**
  * Adds an overlay file to the current document.
  * @see #setFile(String)
  */
  public Overlay addOverlay( String overLayFileUrl, DocID parent,
      Authorization auth ) throws UnsupportedFormatException,
      FileNotFoundException {
    if ( parent == null ) {
      parent = new DocID( overLayFileUrl, getDMSInfo(), null );
    }

    return addOverlay( parent, auth );
  }

  /**
  * Adds an overlay document to the current document.
  * The auth is used by DMS.
  */
  public Overlay addOverlay( DocID doc, Authorization auth )
      throws UnsupportedFormatException, FileNotFoundException {
    if ( doc == null ) {
      throw new IllegalArgumentException(
          "Attempt to add an overlay with null document ID" );
    }

    // Overlays only accept 2D files of type 1 or 2. Other types destroy the manager and throw. The
    // first page is loaded before the overlay is added, and a failure there also destroys the
    // manager.
    if ( !getFeatureSupport().isOverlaySupported() ) {
      throw new UnsupportedFeatureException( "Overlay not supported." );
    }

    String name = doc.getOriginalUrl();
    OverlayManager docManager = null;
    byte[] overlayPassword = null;

    // As in setFile, password and authorization retries decrement i. A cancelled prompt throws
    // FileNotFoundException.
    for ( int i = 0; ( docManager == null ) && ( i < 2 ); i++ ) {
      try {
        if ( ( name != null ) && PathUtil.isUploadRequired( name ) ) {
          name = getController().uploadFile( name );

          if ( name == null ) {
            // file upload failure
            throw new VueRemoteException( "Upload failed" );
          }

          doc.setOriginalUrl( name );
        }

        Map options = new HashMap();
        options.put( "LoadDefaultPage", Boolean.FALSE );
        options.put( "CompressBands",
            Boolean.valueOf( !getServerControl().isDirectConnection() ) );
        doc.setParent( getDocID() );
        doc.setOverlay( true );

        docManager = new OverlayManager( this, doc, auth, options,
            overlayPassword,
            getController().getFileCacher( name ) );

        docManager.setInteractiveLoading( false );

        // test if the file is password protected
        if ( ( new PAN_CtlFileInfo( docManager.getDocumentInfo() ).getHints() &
            0x80000000 ) != 0 ) {
          overlayPassword = getController().requestPassword();

          if ( overlayPassword == null ) {
            throw new FileNotFoundException( "Could not open overlay file" );
          }

          // dispose the manager
          docManager.destroy();

          docManager = null;
          i--; // retry with the password
        }
      } catch( VueRemoteException vue ) {
        // get the authorization
        Authorization authorization = getController().requestAuthorization( vue );

        if ( authorization == null ) {
          getController().reportLoadError( vue, name );
          throw new FileNotFoundException( "reason :" + vue );
        }

        // update document and authorization
        doc = DMSRemoteException.getInnerDMSRemoteException( vue ).getDMSDocID();
        auth = authorization;
        i--; // retry with the authorization
      }
    }

    // verify if the loaded file supports overlays
    DocumentInfo info = docManager.getDocumentInfo();

    if ( ( info.getType() != 2 ) && ( info.getType() != 1 ) ||
        ( ( info.getHints() & 0x400 ) != 0 ) ) {
      String errorString = info.getTypeString() +
          " formats are not supported for overlays";
      docManager.destroy();

      throw new UnsupportedFormatException( errorString );
    }

    try {
      docManager.loadPage( 1 );
    } catch( Exception e ) {
      Messages.msg( "Unable to load initial page !!", e );
      docManager.destroy();
      throw new UnsupportedFormatException( e.getMessage() );
    }

    Overlay overlay = new Overlay( this, docManager, null );

    // Gerber overlays on Gerber files are not rescaled
    String test = "Gerber";

    // When both descriptions start with "Gerber", the overlay gets scale 1 and offset 0.
    if ( info.getDescription().startsWith( test ) &&
        getFileInfo().getDescription().startsWith( test ) ) {
      overlay.setScale( 1.0, 1.0 );
      overlay.setOffset( 0.0, 0.0 );
    }

    addOverlayInternal( overlay );
    redraw();

    return overlay;
  }

  /**
   * Adds an overlay to this VueBean.
   * @param overlay the overlay to set
   */
  private final void addOverlayInternal( Overlay overlay ) {
    m_overlays.addElement( overlay );
    notifyOverlayChanged( overlay );
  }

  /**
   * Sets if an overlay is visible.
   * @param overlay the overlay to enable/disable
   * @param visibile true if the overlay is visible
   */
  public void setOverlayVisibile( Overlay overlay, boolean visibile ) {
    if ( overlay.isVisible() != visibile ) {
      overlay.setVisible( visibile );
      notifyOverlayChanged( overlay );
      redraw();
    }

  }

  /**
   * Removes the overlay from vue bean.
   * @param overlay the overlay to delete
   */
  public void removeOverlay( Overlay overlay ) {
    // unload overlay
    overlay.dispose();
    m_overlays.removeElement( overlay );
    redraw();
    notifyOverlayChanged( overlay );
  } // end of removeOverlay(Overlay)

  /**
   * @return the number of overlays attached to this <code>VueBean</code>
   */
  public int getOverlayCount() {
    return m_overlays.size();
  }

  /**
   * @return the overlays attached to this <code>VueBean</code>
   */
  public Overlay[] getOverlays() {
    Overlay[] elements = new Overlay[ m_overlays.size() ];
    m_overlays.copyInto( elements );

    return elements;
  }

  /**
   * Propagates an event associated with an overlay.
   * @param overlay the overlay updated
   */
  void notifyOverlayChanged( Overlay overlay ) {
    notifyEvent( new VueEvent( VueEvent.FILEEVENT, VueEvent.ONOVERLAYMODIFIED, this, overlay ) );
  }

  ///////////////////////////////////////////////////////////////////////////
  // conversion API
  ///////////////////////////////////////////////////////////////////////////

  /**
  * Generates drawing information in the requested format.
  * @param flag the requested format
  * @param clippingBox the clipping box
  * @return the drawing information
  */
  public String getDrawingInfo( String flag, PAN_CtlRange clippingBox ) {
    return getController().getDrawingInfo( flag, clippingBox );
  }

  /**
   * Returns the conversion formats available for the current file.
   * @return the list of drawing conversion formats
   */
  public PAN_Format[] getConvertFormats() {
    return getController().getConvertFormats();
  }

  /**
  * Converts the loaded file.
  * @param options the options to convert
  */
  public void convert( ConvertOptions options ) {
    synchronized ( getFileLock() ) {
      getController().convert( options );
    }
  }

  ////////////////////////////////////////////////////////////////////////////
  // state machine -
  ////////////////////////////////////////////////////////////////////////////

  /**
  * Updates control state and notifies listeners of the change.
  * @param newState the new state; null for CLIENT_IDLE
  * @param prevState the required current state; null for any
  * @return false if the current state is not the required one
  */
  public boolean setState( String newState, String prevState ) {
    // Null means CLIENT_IDLE. A non-null prevState makes the change conditional: if the current
    // state differs, nothing changes and false is returned. Setting the state it already has
    // returns true without notifying listeners.
    if ( newState == null ) {
      newState = "CLIENT_IDLE";
    }

    if ( newState.equals( m_state ) ) {
      // no change
      return true;
    }

    if ( ( prevState != null ) && !m_state.equals( prevState ) ) {
      return false;
    }

    m_state = newState;

    notifyStateChanged( m_state );

    return true;
  }

  ////////////////////////////////////////////////////////////////////////////
  // extents stack management
  ////////////////////////////////////////////////////////////////////////////

  /**
  * Adds a view extents to the extents stack.
  */
  private void recordExtents( PAN_CtlRange extents ) {
    // replace the previous extents if they differ by less than 0.1%
    if ( m_extentsStack.size() > 0 ) {
      PAN_CtlRange old = (PAN_CtlRange)m_extentsStack.peek();
      double factor = extents.width() / old.width();

      if ( Math.abs( factor - 1 ) < 0.001 ) {
        m_extentsStack.pop();
      }
    }

    // keep at most 20 extents
    if ( m_extentsStack.size() >= 20 ) {
      m_extentsStack.removeElementAt( 0 );
    }

    m_extentsStack.push( extents );
  }

  /**
  * Gets the view extents stack holding the history of view extents.
  */
  public Stack getExtentsStack() {
    return m_extentsStack;
  }

  ///////////////////////////////////////////////////////////////////////////
  // markups
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Returns the lock to use to lock to the suffix counter.
   * @return the lock to use to lock to the suffix counter
   */
  private static final Object getMarkupSuffixLock() {
    return markupSuffixLock;
  }

  /**
   * Returns a new markup suffix.
   * @return a markup suffix
   */
  public static final int getMarkupSuffix() {
    // The counter is static and shared by all beans, so suffixes are unique across beans in this
    // JVM.
    synchronized ( getMarkupSuffixLock() ) {
      return markupSuffixCounter++;
    }
  }

  /**
   * Returns the markup property.
   * @return a markup property
   */
  public Property getMarkupProperty() {
    return getMarkupProperty( false );
  }

  /**
   * Returns the markup property.
   * @param tmp true if a tmp file should be used to store the markup
   * @return a markup property
   */
  public Property getMarkupProperty( boolean tmp ) {
    return getMarkupProperty( false, tmp );
  }

  /**
   * Returns the markup property.
   * @param ruser passed to the controller
   * @param tmp true if a tmp file should be used to store the markup
   * @return a markup property; null if there is no controller
   */
  public Property getMarkupProperty( boolean ruser, boolean tmp ) {
    if ( getController() == null ) {
      return null;
    }

    return getController().getMarkupProperty( ruser, tmp );
  }

  /**
   * Indicates if the markup given by the property exists.
   * @param markup the markup property
   * @return true if markup exits
   */
  public boolean markupExists( Property markup ) {
    if ( getController() == null ) {
      return false;
    }

    return getController().markupExists(
        markup );
  }

  /**
   * Returns the markup in a inputstream.
   * @param markup the markup to read
   * @return an input stream containing the markup; may be null
   */
  public InputStream readMarkup( Property markup ) {
    if ( getController() == null ) {
      return null;
    }

    return getController().readMarkup( markup );
  }

  /**
   * Writes a markup and returns another property describing the markup.
   * @param property the property describing the markup data
   * @param markup a byte array containing the actual markup
   * @return the new property
   */
  public Property writeMarkup( Property property,
      ByteArrayOutputStream markup ) {
    return writeMarkupInternal( property, markup, true );
  }

  /**
   * Writes the markup.
   * @param property the markup property to set
   * @param markup the markup to write
   * @param updateScreen passed to the controller
   * @return the modified property; may be null
   */
  private Property writeMarkupInternal( Property property,
      ByteArrayOutputStream markup, boolean updateScreen ) {
    return getController().writeMarkup(
        property, markup, updateScreen );
  }

  /**
   * Deletes a markup.
   * @param property the markup property indicating the file to delete
   * @return the result of the controller
   */
  public boolean deleteMarkup( Property property ) {
    if ( getController() == null ) {
      return false;
    }

    return getController().deleteMarkup(
        property );
  }

  /**
   * Uploads the visible markups.
   * @return the properties describing the uploaded markups; may be null
   */
  public Property[] uploadMarkups() {
    MarkupBean markups = getMarkupBean();
    Markup[] markupNames = markups.getMarkups();

    if ( ( markupNames == null ) || ( markupNames.length < 1 ) ) {
      return null;
    }

    List uploadFileNames = new ArrayList();
    ByteArrayOutputStream data = new ByteArrayOutputStream();

    for ( int i = 0; i < markupNames.length; i++ ) {
      // upload only visible markups
      if ( markupNames[ i ].isVisible() ) {
        Messages.debugMsg( 20,
            "Uploading markup " + markupNames[ i ].getName() );

        // Upload names take the form Upload_<docID>_<markup name>. One buffer is reused and reset
        // for each markup. A markup that fails to upload is logged and skipped.
        String fileName = "Upload_" + getDocID().getDocID() + "_" +
            markupNames[ i ].getName();
        Property[] attribs = new Property[] {new Property(
            "CSI_DocName", fileName )};
        Property mprop = new Property( "Markup", attribs );
        try {
          data.reset();
          markups.setActiveMarkup( markupNames[ i ] );
          markups.writeMarkup( data );
          uploadFileNames.add( writeMarkupInternal( mprop, data, false ) );
        } catch( Exception e ) {
          Messages.msg( "Unable to upload markup " +
              markupNames[ i ], e );
        }
      }
    }

    return (Property[])uploadFileNames.toArray(
        new Property[ uploadFileNames.size() ] );
  }

  /**
   * Sets the new markup bean for the VueBean.
   * @param markupBean the new markup bean to set; null is ignored
   */
  private final void setMarkupBean( MarkupBean markupBean ) {
    if ( markupBean == null ) {
      return;
    }

    // Replacing an existing markup bean is logged, and the new bean takes over.
    if ( m_markupBean != null ) {
      Messages.error(
          "Overriding an existing markup bean" );
    }

    // set profile
    markupBean.setProfile( getProfile() );

    // sets the main drawing canvas (mouse events)
    markupBean.setMouseEventsSource( getClientArea() );
    markupBean.setCapturedMouseEventsSource( getClientArea() );
    markupBean.setTopContainer( getTopContainer() );

    // set initial viewport
    markupBean.setDeviceExtents( getTransform().getDeviceExtents() );
    markupBean.setViewExtents( getTransform().getViewExtents() );

    // set page size
    markupBean.setPageSize( getTransform().getPageSize() );

    // set current base file information
    markupBean.setBaseFileInfo( getFileInfo().getInsertion() );

    // loads the markup bean profile information
    markupBean.loadProfile();

    // Check if the document is a DMS document
    final DocID doc = getDocID();
    final boolean isDMSDocument = ( doc != null ) && doc.isDMS();

    markupBean.setProperty( "PropertyLoader",
        new AttributeSource() {
      public boolean isDMSDocument() {
        return isDMSDocument;
      }

      public Property getLocalProperty( String name ) {
        if ( "$user".equalsIgnoreCase( name ) ) {
          return new Property( name, getUserName() );
        } else {
          return null;
        }
      }

      public Property getProperty( Property ctlAttribute ) {
        return getController().getProperty( ctlAttribute );
      }

      public Property getProperty( String attributeName ) {
        return getController().getProperty( attributeName );
      }

      public Property[] getProperties( String[] attrNames ) {
        return getController().getProperties( attrNames );
      }

      public void setProperties( Property[] attribs ) {
        getController().setProperties( attribs );
      }

      public boolean canSaveMarkups() {
        DocID doc = getDocID();

        if ( doc.isPackageFile() &&
            !getController().
            isWriteableLocalFile( doc.getOriginalUrl() ) ) {
          return false;
        }

        return true;
      }

      public byte[] downloadResource( String resourceName ) {
        try {
          Object[] params = {
              "NOT_CONVERT_TO_WMF",
              getDocument().getDocID()};

          return getServerControl().sessionDownloadServerFile(
              resourceName, params );
        } catch( VueRemoteException e ) {
          Messages.error( "Failed to download " + resourceName +
              " resource from server", e );

          return null;
        }
      }
    } );

    markupBean.setProperty( "FileLoader",
        getController().getFileLoader() );

    // The markup listeners are installed in slot 1 of the mouse tool manager under the glass pane
    // lock, and the default tool is disabled. The order must stay the same as in the reverse path.
    synchronized ( m_glassPane.getLock() ) {
      // forward the mouse events to markups
      m_glassPane.setDefaultToolEnabled( false );
      getMouseToolManager().setMouseListener( 1,
          markupBean.getMouseListener() );
      getMouseToolManager().setMouseMotionListener( 1,
          markupBean.getMouseMotionListener() );

      m_markupBean = markupBean;
    }

    m_isMarkupVisible = true;

    updateMarkupBean();
    setMarkupVisible( true );
  }

  /**
   * Enables or disables markup mode for this VueBean.
   * @param enable true if markup mode should be enabled
   */
  public void setMarkupModeEnabled( boolean enable ) {
    setMarkupModeInternal( enable, null );
  }

  /**
   * Enables or disables markup mode for this VueBean.
   * @param enable true if markup mode should be enabled
   * @param userData the user data object to use in the event
   */
  private void setMarkupModeInternal( boolean enable, Object userData ) {
    if ( !getFeatureSupport().isMarkupSupported() ) {
      notifyVueEvent( 4, 9002, "ERROR_MRKP_ONLYPRO" );
      throw new UnsupportedFeatureException( "Markup mode not supported." );
    }

    // markups on office documents can be disabled in the profile,
    // except in a collaboration session
    CollaborationBean clbBean = getCollaborationBean();
    boolean isSession = ( clbBean != null ) && clbBean.isInSession();
    int ft = getFileType();

    // Office types (3, 4, 5, 6) may have markups disabled in the profile, but a collaboration
    // session overrides that.
    if ( ( ( ft == 5 ) || ( ft == 4 ) || ( ft == 3 ) || ( ft == 6 ) ) &&
        !getProfile().getBoolean( "Options", "EnableOfficeMarkups", true ) &&
        !isSession && enable ) {
      throw new UnsupportedFeatureException( "Markups not supported for file type: " +
          getFileInfo().getTypeString() );
    }

    synchronized ( getFileLock() ) {
      MarkupBean markups = getMarkupBean();

      if ( enable ) {
        if ( markups == null ) {
          setMarkupBean( new MarkupBean( getClientArea(), getUserName() ) );
          notifyVueEvent( 3, 12000, userData );
        } else
        {
          Messages.debugMsg( 10, "Markup mode already set" );
        }
      } else if ( markups != null ) {
        // m_markupBean is cleared first, so isMarkupModeEnabled is false while the old bean is
        // torn down.
        m_markupBean = null;
        this.m_isMarkupVisible = false;

        synchronized ( m_glassPane.getLock() ) {
          m_glassPane.setDefaultToolEnabled( true );

          getMouseToolManager().removeMouseListener(
              1, markups.getMouseListener() );
          getMouseToolManager().removeMouseMotionListener(
              1, markups.getMouseMotionListener() );
        } // end synchronized

        getClientArea().setVisible( true );
        markups.selectionClear();
        markups.saveProfile();
        markups.clearAll();
        markups.destroy();

        // broadcast mode change
        notifyVueEvent( 3, 12001, userData );
      }
    } // end synchronized

    redrawView();
  }

  /**
   * @return true if markup mode is enabled
   */
  public boolean isMarkupModeEnabled() {
    return m_markupBean != null;
  }

  /**
   * @return true if markup visible flag is set
   */
  public boolean isMarkupVisible() {
    return m_isMarkupVisible;
  }

  /**
   * Sets the markup visible flag when markup mode is enabled.
   * @param enable the new visible flag to set
   */
  public void setMarkupVisible( boolean enable ) {
    setMarkupVisibleInternal( enable, true );
  }

  /**
   * Sets the markup visible flag when markup mode is enabled.
   * @param enable the new visible flag to set
   * @param notifyListener currently unused
   */
  private void setMarkupVisibleInternal( boolean enable, boolean notifyListener ) {
    if ( isMarkupModeEnabled() ) {
      boolean changed = ( m_isMarkupVisible != enable );
      m_isMarkupVisible = enable;

    } // end if
  }

  /**
   * @return the markup bean associated with this VueBean
   */
  public MarkupBean getMarkupBean() {
    return m_markupBean;
  }

  ///////////////////////////////////////////////////////////////////////////
  // conferencing API
  ///////////////////////////////////////////////////////////////////////////

  /**
   * @return the active collaboration bean associated with this VueBean.
   */
  public CollaborationBean getCollaborationBean() {
    return m_clbBean;
  }

  /**
   * Sets a collaboration bean to be used by this VueBean.
   * @param clbBean the collaboration bean to set
   */
  private void setCollaborationBeanInternal( CollaborationBean clbBean ) {
    if ( !getFeatureSupport().isCollaborationSupported() ) {
      throw new UnsupportedFeatureException(
          "Real Time Collaboration not supported." );
    }

    m_clbBean = clbBean;
  }

  /**
  * Enables or disables collaboration mode together with creation and
  * destruction of the collaboration bean.
  * @param enable the new collaboration bean mode enable flag
  */
  public void setCollaborationEnabled( boolean enable ) {
    setCollaborationEnabled( null, null, enable );
  }

  /**
  * Enables or disables collaboration mode, joining the session of the given
  * collaboration bean if any.
  * @param clbBean the collaboration bean to join; null for a new session
  * @param uid the collaboration bean identifier
  * @param enable the new collaboration bean mode enable flag
  */
  public void setCollaborationEnabled( CollaborationBean clbBean,
      ClbBeanID uid, boolean enable ) {
    synchronized ( getFileLock() ) {
      if ( enable ) {
        if ( getCollaborationBean() == null ) {
          try {
            if ( clbBean == null ) {
              setCollaborationBeanInternal(
                  new CollaborationBean( this, getUserName() ) );
            } else {
              // join a collaboration session
              setCollaborationBeanInternal(
                  new CollaborationBean( this, clbBean, uid ) );
            }

            getServerControl().setCollaborationUserID(
                getCollaborationBean().getUser().getID() );

            notifyVueEvent( VueEvent.FILEEVENT, VueEvent.ONENABLECOLLABORATION );
          } catch( CollaborationDisabledException ce ) {
            Messages.debugMsg( "Collaboration disabled on server" );
          } catch( Exception e ) {
            Messages.error( "Failed to enable collaboration", e );
          }
        } else {
          Messages.debugMsg( 10,
              "Collaboration client already enabled" );
        }
      } else {
        if ( getCollaborationBean() != null ) {
          getCollaborationBean().destroy( true );

          setCollaborationBeanInternal( (CollaborationBean)null );

          notifyVueEvent( VueEvent.FILEEVENT, VueEvent.ONDISABLECOLLABORATION );
        } else {
          Messages.debugMsg( 10,
              "Collaboration client already disabled" );
        }
      }
    }
  }

  /**
   * @return true if collaboration mode is enabled, false otherwise
   */
  public boolean isCollaborationEnabled() {
    return getCollaborationBean() != null;
  }

  ///////////////////////////////////////////////////////////////////////////
  // scripting property support
  ///////////////////////////////////////////////////////////////////////////

  /**
  * Returns the current document identifier.
  * @return the document identifier; null if no document is set
  */
  public final DocID getDocID() {
    return ( getDocument() == null ) ? null :
        ( getDocument().getDocID() );
  }

  /**
  * Returns the view state for a given page.
  * @param page the page to get view state for
  * @return the view state for the specified page; may be null
  */
  public ViewState getPageViewState( int page ) {
    if ( page == getPage() ) {
      return getController().getViewState();
    }

    ViewContext ctx = getDocument().getPageView( page );

    if ( ctx != null ) {
      return ctx.getViewStateCache().getViewState();
    }

    return null;
  }

  /**
  * Saves the view state for a given page.
  * @param page the page to set view state for
  * @param state the view state to set
  */
  public void setPageViewState( int page, ViewState state ) {
    ViewContext ctx = getDocument().getPageView( page );

    if ( ctx != null ) {
      ctx.getViewStateCache().setViewState( state );
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  // attributes functions
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Gets the value object of a property.
   * @param property the property to locate
   * @return the value object; null if there is no controller
   */
  public Object getPropertyObject( Property property ) {
    if ( getController() == null ) {
      return null;
    }

    return getController().getPropertyObject( property );
  }

  /**
  * Returns a property given its name.
  */
  public Property getProperty( String attributeName ) {
    if ( getController() == null ) {
      return null;
    }

    return getController().getProperty( attributeName );
  }

  /**
  * Returns the properties matching the given properties.
  */
  public Property[] getProperties( Property[] properties ) {
    if ( getController() == null ) {
      return null;
    }

    return getController().getProperties( properties );
  }

  /**
  * Returns the properties for the given names.
  */
  public Property[] getProperties( String[] attributesNames ) {
    if ( getController() == null ) {
      return null;
    }

    return getController().getProperties( attributesNames );
  }

  /**
  * Currently not supported.
  * @return always false
  */
  public boolean setAuthorization( DocID doc, Authorization auth ) {

    return false;
  }

  ///////////////////////////////////////////////////////////////////////////
  // user support - collaboration
  ///////////////////////////////////////////////////////////////////////////

  /**
  * Sets the name of the local user.
  * @param user the user name
  */
  public void setUser( String user ) {
    m_user = user;
  }

  /**
   * Returns the current user name.
   * @return the user name
   */
  private String getUserName() {
    String userName = null;

    DocID docID = getDocID();

    // For DMS documents that are not packages, the user name comes from the server. A blank or
    // missing name falls back to setUser, then to the server control user.
    if ( ( docID != null ) && docID.isDMS() && !docID.isPackageFile() ) {
      // retrieve user name from DMS server
      Property user = getProperty( "CSI_UserName" );

      if ( user != null ) {
        userName = user.getValue();
      }
    }

    // if no user default to local name

    if ( ( userName == null ) || ( userName.trim().length() == 0 ) ) {
      return ( m_user == null ) ?
          getServerControl().getUser() :
          m_user;
    }

    return userName;
  }

  ///////////////////////////////////////////////////////////////////////////
  // notification support
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Returns the VueBean owner of the specified <code>VueModelEvent</code>.
   * @param mevent the VueModelEvent to get VueBean from
   * @return the VueBean owner of the event; may be null
   */
  public VueBean getEventSource( VueModelEvent mevent ) {
    VueBean clb = null;

    if ( mevent != null ) {
      Object srcCanvas = mevent.getSource();

      if ( srcCanvas instanceof VueBean ) {
        clb = (VueBean)srcCanvas;
      } else if ( srcCanvas instanceof ViewContext ) {
        OverlayManager doc = ( (ViewContext)srcCanvas ).getDocument();

        if ( doc != null ) {
          clb = doc.getVueBean();
        }
      } else if ( srcCanvas instanceof CachedOverlay ) {
        ViewContext view = ( (CachedOverlay)srcCanvas ).getView();

        if ( ( view != null ) && ( view.getDocument() != null ) ) {
          clb = view.getDocument().getVueBean();
        }
      }
    }

    return clb;
  }

  @Override
  public String toString() {
    return getClass().getName() + " : " + getFile();
  }

  /**
   * Returns true if this bean is contained in a splash frame.
   * @return true if this bean is contained in a splash frame
   */
  private boolean isInSplashFrame() {
    boolean isSplash = false;

    Component comp = this;
    Class splashClass = null;

    // If the class cannot be loaded, the bean is treated as not being in a splash frame.
    try {
      splashClass = Class.forName( "com.melsanor.vueframe.bs" );
    } catch( ClassNotFoundException e ) {
      Messages.debugMsg(
          "VueBean.isSplashSupported FAILED.", e );
      comp = null;
    } // end catch

    while ( comp != null ) {
      if ( splashClass.isInstance( comp ) ) {
        isSplash = true;

        break;
      }

      comp = comp.getParent();
    }

    return isSplash;
  }

  ///////////////////////////////////////////////////////////////////////////
  // evaluation and other
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Shows the license notice for evaluation and overloaded sessions.
   */
  private void checkLicense() {
    try {
      String message = null;

      String sessionType = getProfile().getString( "RunTime", "SessionType",
          "DEMO" );

      // The notice depends on the session type. DEMO builds an evaluation notice, OVERLOADED uses
      // the license notice, and other types show nothing.
      if ( sessionType.equals( "DEMO" ) ) {
        // set evaluation notice
        String expdays = getProfile().getString( "RunTime",
            "LicenseExpireDays", "30" );

        String purchaseContact = getProfile().getString( "OEM",
            "PURCHASE_CONTACT", null );

        if ( ( purchaseContact != null ) && ( purchaseContact.trim().length()
            > 0 ) ) {
          // parse the value as a property to resolve escapes
          try {
            String property = "PURCHASE_CONTACT=" + purchaseContact;
            InputStream ins = new ByteArrayInputStream( property.getBytes() );
            Properties pr = new Properties();
            pr.load( ins );
            purchaseContact = pr.getProperty( "PURCHASE_CONTACT",
                purchaseContact );
          } catch( IOException ioe ) {
            Messages.debugMsg(
                "Failed to parse PURCHASE_CONTACT property", ioe );
          }
        } else {
          purchaseContact = Resources.loadFrameString(
              "ERROR_PURCHASE_CONTACT" );
        }

        Object[] fmtObjs = new Object[] {
            expdays, purchaseContact};
        String text = Resources.loadFrameString(
            "ERROR_EVALUATIONNOTICE" );

        if ( text == null ) {
          Messages.msg(
              "Failed to load resource for ERROR_EVALUATIONNOTICE" );
          text = evaluationCopyText;
        }

        message = MessageFormat.format( text, fmtObjs );
      } else if ( sessionType.equals( "OVERLOADED" ) ) {
        message = Resources.loadFrameString(
            "ERROR_LICENSENOTICE" );
      } // end if

      if ( message != null ) {
        // no warning in a splash window unless enabled
        if ( isInSplashFrame() && !VueBeanController.isWarningEnabled() ) {
          return;
        } // end if

        getViewer().setMessage( message );
      } // end if
    } catch( Exception ex ) {
      try {
        getViewer().setMessage( evaluationCopyText );
      } catch( Exception ignoredixe ) {
        Messages.msg(
            "Unable to set default warning message" );
      }
    } // end catch
  }

  /**
   * Sets the watermark according to the user profile information.
   */
  private void setWatermark() {
    try {
      WatermarkPainter overlay = null;

      // A watermark is installed only when the profile has Watermark/Text. Otherwise the painter
      // is cleared.
      if ( getProfile().getString( "Watermark", "Text", null ) != null ) {
        overlay = new WatermarkPainter( this );
        overlay.loadProfile( getProfile() );
      } // end if

      getViewer().setOverlayPainter( overlay );
    } catch( Exception ex ) {
      Messages.msg( "Unable to set watermark" );
    } // end catch
  } // end setWatermark()

  /**
   * @return the mouse tool manager for this VueBean
   */
  public VueMouseToolManager getMouseToolManager() {
    return m_mtm;
  }

  /**
   * Resets mouse tools according to the current bean state.
   */
  private void resetMouseTools() {
    // update tools
    m_mtm.reset();

    // sets the zoom box if the case
    Profile viewProfile = getProfile();
    // Slot 4 holds the zoom box listeners, slot 8 the 2D client area, and slot 1 the markups. The
    // manager's combined listeners are then installed on the glass pane.
    boolean zoomBoxEnabled = ( viewProfile == null ) ? true :
        viewProfile.getBoolean( "Options",
        "ZoomBoxEnabled", true );

    if ( zoomBoxEnabled ) {
      m_mtm.setMouseListener( 4,
          getDefaultMouseListener() );
      m_mtm.setMouseMotionListener( 4,
          getDefaultMouseMotionListener() );
    }

    // Slot 8 is set only while the 2D area is displayed, because only ClientArea implements
    // MouseListener.
    if ( getClientArea() == m_2dClientArea ) {
      m_mtm.setMouseListener( 8,
          (ClientArea)m_2dClientArea );
    }

    // check for markup beans
    if ( m_markupBean != null ) {
      m_mtm.setMouseListener( 1,
          m_markupBean.getMouseListener() );
      m_mtm.setMouseMotionListener( 1,
          m_markupBean.getMouseMotionListener() );
    }

    // apply the manager to the glass pane, which is absent at design time
    if ( m_glassPane != null ) {
      setMouseListener( m_mtm.getMouseListener() );
      setMouseMotionListener( m_mtm.getMouseMotionListener() );
    }
  }

  /**
  * Indicates if the view is locked by a collaboration session controlled by
  * another user.
  * @return true if the view is locked
  */
  protected boolean isViewLocked() {
    CollaborationBean clbBean = getCollaborationBean();

    // The view is locked only for a session participant who is not the controller.
    return ( ( clbBean != null ) && clbBean.isInSession() &&
        !clbBean.isController() &&
        clbBean.isViewLocked() );
  }

  ////////////////////////////////////////////////////////////////////////////
  // client area renderer
  ////////////////////////////////////////////////////////////////////////////

  /**
   * Renders the document onto the 3D client area.
   */
  class ClientAreaRenderer implements RenderSource {
    /**
     * @return the current render options with the view state; may be null
     */
    public RenderOptions getCurrentRenderOptions() {
      RenderOptions options = null;

      try {
        options = getViewRenderOptions();

        if ( options != null ) {
          // The 3D renderer also needs the viewer's view state and active flag, on top of the view
          // options.
          options.setViewState( getViewer().getViewState() );
          options.setActiveView( getViewer().isActiveView() );
        }
      } catch( Exception e ) {
        Messages.debugMsg( "Error while getting  render options",
            e );
      }

      return options;
    }

    /**
     * Triggers the page load.
     * @param graphics the graphics surface to render onto
     */
    public void triggerPageLoad( Graphics graphics ) {
      notifyVueEvent( VueEvent.VIEWEVENT, VueEvent.ONBEGINPAINT );

      try {
        if ( ( getDocument() != null ) &&
            ( getDocument().getCurrentView() != null ) ) {
          getDocument().getCurrentView().setLoadRequested( true );
          getViewer().resetRepaintPending( graphics );
        } // end if
      } catch( Exception e ) {
        Messages.debugMsg(
            "Error while triggering page load!", e );
      }
    }

    /**
     * Does nothing.
     * @param img the graphics surface
     */
    public void paintBackground( Graphics img ) {
    }

    /**
     * Renders the display lists and the markups, then notifies listeners.
     * @param g the graphics surface to render onto
     */
    public void paintForeground( Graphics g ) {
      try {
        RenderOptions ro = getViewRenderOptions();

        if ( ro != null ) {
          getViewer().postRender( g, ro, 3 );
        } // end if
      } catch( Throwable exp ) {
        Messages.debugMsg(
            "Error in getViewer().playDisplayLists", exp );
      }

      // updates the markups
      if ( isMarkupModeEnabled() && isMarkupVisible() ) {
        getMarkupBean().paint( g );
      }

      notifyEvent( new VueEvent( VueEvent.VIEWEVENT, VueEvent.ONENDPAINT, VueBean.this, g, true ) );
      // paint done
      setState( "CLIENT_IDLE", "STATE_REFRESHING" );

      notifyEvent( new VueEvent( VueEvent.VIEWEVENT, VueEvent.ONREFRESHED, VueBean.this, g, true ) );
    }
  }

  /**
   * The client area used for 2D rendering.
   */
  private class ClientArea extends Component implements MouseListener {
    /**
     * Constructs this <code>ClientArea</code>.
     */
    public ClientArea() {
    }

    /**
     * @param g the graphics surface to render onto
     * @see java.awt.Component#update(java.awt.Graphics)
     */
    @Override
    public void update( Graphics g ) {
      paint( g );
    }

    /**
     * Repaints the whole client area if it has a size.
     * @param tm maximum time in milliseconds before update
     * @see java.awt.Component#repaint(long)
     */
    @Override
    public void repaint( long tm ) {
      Dimension size = getSize();

      // An area with no size is not repainted at all.
      if ( size.width > 0 && size.height > 0 ) {
        repaint( tm, 0, 0, size.width, size.height );
      }
    }

    /**
     * Repaints a part of the client area.
     * @param tm maximum time in milliseconds before update
     * @param x left coord
     * @param y top coord
     * @param width the width of the ext
     * @param height the height of the ext
     * @see java.awt.Component#repaint(long, int, int, int, int)
     */
    @Override
    public void repaint( long tm, int x, int y, int width, int height ) {
      // older java versions use the helper
      if ( "118".compareTo( JavaVendor.getVersion() ) <= 0 ) {
        super.repaint( tm, x, y, width, height );
      } else {
        RepaintHelper.repaint( this, tm, x, y, width, height );
      }
    }

    /**
     * @param img the image to update
     * @param flags the <code>ImageObserver</code> flags
     * @param x the x coord
     * @param y the y coord
     * @param w the width
     * @param h the height
     * @return the result of the default implementation
     * @see java.awt.Component#imageUpdate(java.awt.Image, int, int, int, int,
     * int)
     */
    @Override
    public boolean imageUpdate( Image img, int flags, int x, int y,
        int w, int h ) {
      boolean res = super.imageUpdate( img, flags, x, y, w, h );

      // ALLBITS, or flags equal to 0, means the image finished, so a pending refresh returns to
      // idle.
      if ( ( flags & ImageObserver.ALLBITS ) != 0 ||
          ( flags == 0 ) ) {
        // paint done
        setState( "CLIENT_IDLE", "STATE_REFRESHING" );
      }

      return res;
    }

    /**
     * @param g the graphics surface to render onto
     * @see java.awt.Component#paint(java.awt.Graphics)
     */
    @Override
    public void paint( Graphics g ) {
      paintContent( g );
    }

    /**
     * Requests focus if the event is not consumed.
     * @param e the mouse event
     * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
     */
    public void mouseClicked( MouseEvent e ) {
      // Clicks already consumed by a tool do not take focus.
      if ( !e.isConsumed() ) {
        requestFocus();
      }
    }

    /**
     * Empty implementation.
     * @param e the mouse event
     * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
     */
    public void mouseEntered( MouseEvent e ) {

    }

    /**
     * Empty implementation.
     * @param e the mouse event
     * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
     */
    public void mouseExited( MouseEvent e ) {

    }

    /**
     * Empty implementation.
     * @param e the mouse event
     * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
     */
    public void mousePressed( MouseEvent e ) {

    }

    /**
     * Empty implementation.
     * @param e the mouse event
     * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
     */
    public void mouseReleased( MouseEvent e ) {

    }
  }
}
