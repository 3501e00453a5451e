package com.melsanor.vueframe;

import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.collaboration.event.CollaborationEventBroadcaster;
import com.melsanor.collaboration.event.CollaborationEventListener;
import com.melsanor.core.Authorization;
import com.melsanor.core.ClbBeanID;
import com.melsanor.core.ClbBeanInfo;
import com.melsanor.core.DMSRemoteException;
import com.melsanor.core.DocID;
import com.melsanor.core.GUIElement;
import com.melsanor.core.OverlayInfo;
import com.melsanor.core.PAN_CtlCompareFile;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_RESOURCEINFO;
import com.melsanor.core.Property;
import com.melsanor.core.RemoteViewEvent;
import com.melsanor.core.ViewState;
import com.melsanor.core.ViewState3D;
import com.melsanor.core.VueRemoteException;
import com.melsanor.core.VueRemoteMarkupAccessException;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CPopupMenu;
import com.melsanor.gui.CRootPane;
import com.melsanor.gui.CStatusBar;
import com.melsanor.gui.CTabbedPane;
import com.melsanor.gui.CToolBar;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.SFrame;
import com.melsanor.gui.StackLayout;
import com.melsanor.job.JobGroup;
import com.melsanor.jvue.JVue;
import com.melsanor.markupbean.Markup;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.event.MarkupBroadcaster;
import com.melsanor.util.FileBrowser;
import com.melsanor.util.Java2SecAction;
import com.melsanor.util.JavaVendor;
import com.melsanor.util.LibraryLoader;
import com.melsanor.util.MailService;
import com.melsanor.util.Messages;
import com.melsanor.util.Product;
import com.melsanor.util.Profile;
import com.melsanor.util.Resources;
import com.melsanor.util.UrlParsing;
import com.melsanor.util.Util;
import com.melsanor.vueaction.dialogs.AuthorizationDialog;
import com.melsanor.vueaction.dialogs.MissingResourceDialog;
import com.melsanor.vueaction.dialogs.PasswordDialog;
import com.melsanor.vuebean.AuthorizationHandler;
import com.melsanor.vuebean.CompareVueBean;
import com.melsanor.vuebean.Overlay;
import com.melsanor.vuebean.RMBTrigger;
import com.melsanor.vuebean.ResourceLocator;
import com.melsanor.vuebean.UnsupportedFeatureException;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.VueErrorState;
import com.melsanor.vuebean.VueMouseToolManager;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueEventBroadcaster;
import com.melsanor.vuebean.event.VueFileListener;
import com.melsanor.vuebean.event.VueMarkupListener;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vuebean.event.VueStateListener;
import com.melsanor.vuebean.event.VueViewListener;
import com.melsanor.vueconnection.ServerControl;

import java.applet.AppletContext;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentListener;
import java.awt.event.WindowAdapter;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This is the main interface class for JVue.  Each VueFrame instance represents
 * a browser window maintained by JVue.
 *<p>
 * JVue Client Applet has one or more of this class.  Each VueFrame has at least
 * one VueInternalFrame, which contains the VueBean instance.  JVue can connect
 * and maintain multiple VueFrame parent-child frames.
 */

public class VueFrame extends SFrame implements VueFileListener, VueViewListener,
    VueMarkupListener, VueStateListener, CollaborationEventListener,
    PropertyChangeListener, AuthorizationHandler, ResourceLocator
{
  private static final String HELP_SECTION = "HELP";
  private static final String FILE_SECTION = "FILE";
  /**
   * Applet instance where this VueFrame runs.
   */
  private JVue m_applet;
  /**
   * Parent frame, if this is a child frame.
   */
  private VueFrame m_parentFrame = null;
  /**
   * VueBean controller instance -- mainly for handling file open, close etc.
   */
  private DocumentManager m_controller = null;
  /**
   * Each main frame maintains an instance of this class for remote communication
   */
  private ServerControl m_control;
  /**
   * Database of all child frames of this frame
   */
  private Vector m_childFrames = null;
  /**
   * Windows close event listener
   */
  private WindowAdapter m_windowListener;
  /**
   * VueEvent broadcaster instance
   */
  private VueEventBroadcaster m_vueBroadcaster;
  /**
   * MarkupEvent broadcaster instance
   */
  private MarkupBroadcaster m_mrkBroadcaster;
  /**
   * Real-time collaboration instance broadcaster
   */
  private CollaborationEventBroadcaster m_clbBroadcaster;
  /**
   * profile instance
   */
  private Profile m_profile = null;
  /**
   * Temporary component for displaying host name connected to
   */
  private transient CLabel m_connectLabel = null;
  /**
   * File format parameter from applet tag (DWF|PDF|TIFF)
   */
  private String m_format;
  /**
   * Indication to the embedded mode.  "True" implies embedded within browser.
   */
  private boolean m_embedded = false;
  /**
   * Name of VueBar definition file from applet tag
   */
  private String m_guiFile = null;
  /**
   * Whether heavy-weight client areas and popups are used.
   */
  private static boolean heavyWeight = true;
  /**
   * Flag indicating initialization of heavy weight or light weight GUI components
   */
  private static boolean heavyWeightInitialized = false;
  /**
   * Popup context sensitive menu enablement flag
   */
  private boolean m_isPopupMenuEnabled;
  /**
   * Mouse listener that commands popup menu
   */
  private PopupMouseListener m_rmbListener = new PopupMouseListener(this, null);
  /**
   * Views of this frame
   */
  private Vector m_views;
  /**
   * Currently active view
   */
  private AbstractInternalFrame m_activeView;
  /**
   * Popup menu triggers keyed by component
   */
  private final Hashtable m_hashComponentTrigger = new Hashtable(11);
  /**
   * script manager
   */
  private ScriptManager m_scriptManager = null;
  /**
   * Thread lock to sync scriptManager
   */
  private Object m_scriptManagerLock = new Object();
  /**
   * Cross probing state
   */
  private boolean m_crossProbe = false;
  /** set when closeFrame or destroyChild starts */
  private boolean m_exiting = false;
  /**
   * File navigation history
   */
  private final Stack m_history = new Stack();
  /**
   * Frame GUI cache
   */
  private static final Hashtable cachedUiByKey = new Hashtable();
  /**
   * West tabbed pane listener
   */
  private ComponentListener m_westTabbedPaneListener = null;
  /**
   * Tool bars, menus and status bars of this frame
   */
  private ViewBarManager m_ui;
  /**
   * Center panel holding the active view
   */
  private CPanel m_centerPanel = null;
  /**
   * North tool bar panel
   */
  private CPanel m_northPanel = null;
  /**
   * West tool bar panel
   */
  private CPanel m_westPanel = null;
  /**
   * East tool bar panel
   */
  private CPanel m_eastPanel = null;
  /**
   * South panel holding the status bars
   */
  private CPanel m_southPanel = null;
  /**
   * Status bar instance for this frame
   */
  private CStatusBar m_statusBar = null;
  /**
   * Alternate status bar, used for real-time collaboration
   */
  private CStatusBar m_clbStatusBar = null;
  /**
   * Serialization ID
   */
  static final long serialVersionUID = 6016919834961041129L;

  /**
   * This constructor is used to create the very first frame for an JVue
   * instance.
   */
  public VueFrame(JVue applet) throws Exception
  {
    m_applet = applet;

    // ++ log version numbers
    if (Messages.isInfoEnabled())
    {
      Messages.msg("JVM vendor : "+JavaVendor.getVendor());
      Messages.msg("JVM version: "+JavaVendor.getVersion());
      Messages.msg("OS name    : "+JavaVendor.getOSName());
      Messages.msg("OS version : "+JavaVendor.getOSVersion());
      Messages.msg("Max memory : "+ (Runtime.getRuntime().maxMemory() / 1024) + " K");
      Messages.msg("JVue Build: "+ Resources.loadDialogString("_BUILD") + "  (" + Resources.loadDialogString("_BUILDDATE") + ")");
    }
    //-- log version numbers

    // check if proxy is set up
    if (new Boolean(m_applet.getUseProxy()).booleanValue())
    {
      setProxyProperties();
    }

    // set current locale
    Resources.setLocale(m_applet.getLocale());
    GUIFactory.initDefaultFont(Resources.getLocale());

    // loading status notifiers
    CLabel cp0 = GUIFactory.createLabel(Resources.loadFrameString("CONNECT_SERVER"), 1);
    m_connectLabel = GUIFactory.createLabel("... ", 1);
    Container wrap = (Container)GUIFactory.createPanel(new FlowLayout(FlowLayout.CENTER));
    wrap.add((Component)cp0);
    wrap.add((Component)m_connectLabel);
    cp0.setForeground(Color.black);
    m_connectLabel.setForeground(Color.green);
    m_applet.getContentPane().add(wrap);
    m_applet.getContentPane().validate();

    // embedded mode
    m_embedded = new Boolean(m_applet.getEmbedded()).booleanValue();

    // initialize temp dir location
    initTempDir();
    
    // initialize mailer path (for markup and doc emailing)
    initMailer();
    
    // connect to server (just once)
    try
    {
      // The wrap panel is removed in the finally block whether or not connecting succeeds, so the
      // status label never outlives the attempt.
      connectToServer();
    }
    finally
    {
      m_applet.getContentPane().remove(wrap);
      // connectToServer writes to m_connectLabel; clearing it here means any later call to
      // connectToServer would throw a NullPointerException.
      m_connectLabel = null;
    }

    // decide once between heavy-weight and light-weight client areas
    if (!heavyWeightInitialized)
    {
      heavyWeightInitialized = true;
      // Evaluated only once per JVM because heavyWeight and heavyWeightInitialized are static;
      // later frames reuse the first frame's choice. getHeavyWeight() must not return null here,
      // or toLowerCase throws.
      String heavyWeightStr = m_applet.getHeavyWeight().toLowerCase().trim();
      if ("auto".equals(heavyWeightStr))
      {
        if (JavaVendor.isMac())
          heavyWeight = false;  // never heavyweight on Mac
        else
          heavyWeight = m_profile.getBoolean("Options", "HeavyWeight", true);
      }
      else
        heavyWeight = new Boolean(heavyWeightStr).booleanValue();
    }

    m_format = m_applet.getFormat(); // AUTO,DWF,PDF,TIFF etc.
    if (m_format == null || m_format.length() == 0)
      m_format = "AUTO";             // do auto-detection

    m_windowListener = new FrameCloseListener(this);
    addWindowListener(m_windowListener);

    setTitle(Resources.loadFrameString ("JVUE_LONGNAME"));

    // vue bean's swing component
    if (GUIFactory.isSwing())
    {
      VueBean.ENV_HINT = 1;
    }

    // setup VueBars
    m_guiFile = getApplet().getGuiFile();
    try
    {
      // load any toolbars set up for this frame and package
      initViews(null);

      // real-time collaboration support
      initCollaboration();

      // check to see if a document is already loaded
      DocID id = null;
      String fileName = getApplet().getFileName();
      if (fileName != null && fileName.length()>0)
      {
        id = new DocID(fileName, getApplet().getDMS());
      }
      // Called even when id is null, so the controller must accept a missing document.
      getController().openDocument(id, true, true, true);
    }
    catch (Throwable t)
    {
      Messages.error("Failed to build UI", t);
      // The original Throwable is only logged; callers see just an IllegalStateException.
      throw new IllegalStateException("No UI");
    }
    // make callback methods work
    if (isEmbedded())
      Util.putStaticProperty(m_applet, "VueFrame", this);
    else
      Util.putStaticProperty(this, "VueFrame", this);
  }

  /**
   * This constructor is used to create a new frame to display a new document
   */
  public VueFrame(VueFrame parentFrame, DocID docId) throws Exception
  {
    super(parentFrame.getTitle());

    // parent frame
    m_parentFrame = parentFrame;
    m_applet      = parentFrame.m_applet;
    m_control     = parentFrame.m_control;
    // A child frame always has its own window, even if the parent is embedded.
    m_embedded    = false; // child frames cant be embedded
    m_format      = parentFrame.m_format; // AUTO,DWF,PDF,TIFF etc.
    m_guiFile     = parentFrame.m_guiFile;

    // copy of the parent's profile
    setProfile(new Profile(parentFrame.getProfile()));

    m_windowListener = new FrameClosingHandler(this);
    addWindowListener(m_windowListener);

    // Always true here, because parentFrame was already dereferenced above.
    if (m_parentFrame != null)
    {
      // load any toolbars set up for this frame and package
      initViews(docId);
      m_parentFrame.addChildFrame(this);

      VueBean bean = getParentFrame().getActiveBean();
      if (bean != null)
      {
        CollaborationBean clbBean = bean.getCollaborationBean();
        // A child frame joins collaboration only when the parent's bean is in a session and is its
        // controller.
        if (clbBean != null && clbBean.isInSession() && clbBean.isController())
        {
          getController().setCollaborationEnabled(true);
        }
      }
    }
  }

  private static final String getSystemProperty(final String prop)
  {
    // Reads the local GUI file under a privileged action; a missing or empty file yields null,
    // which makes loadGuiFile fall back to the server.
    return (String)Java2SecAction.doPrivileged(new UiFileAction(prop));
  }

  private static final String readLocalFile(String fileName)
  {
    try
    {
      File f = new File(fileName);
      // A missing or empty file returns null. Characters are decoded with the platform default
      // charset and read one at a time.
      if (f.exists() && f.length()>0)
      {
        FileInputStream fis = new FileInputStream(f);
        InputStreamReader isr = new InputStreamReader(fis);
        StringBuffer sb = new StringBuffer();
        int ch;
        while ((ch=isr.read()) >= 0)
        {
          sb.append((char)ch);
        }
        Messages.msg("Lodead local UI file "+ fileName +" : " + sb.length() + " chars");
        return sb.toString();
      }
    }
    catch (Exception e)
    {
      Messages.error("Failed to open local UI file "+fileName, e);
    }
    return null;
  }

  public void loadGuiFile(String guiFile)
  {
    try
    {
      m_guiFile = guiFile; // may be null
      // a 'file://' prefix selects a local UI file
      String uiDefs = null;
      if (guiFile != null && guiFile.startsWith("file://"))
      {
        // A backslash takes priority over a forward slash. An index of 0 leaves guiFile unchanged.
        int idx = guiFile.lastIndexOf("\\");
        if (idx < 0) idx = guiFile.lastIndexOf("/");
        String uiFileKeyName = guiFile.substring("file://".length());
        if (idx > 0)
          guiFile = guiFile.substring(idx + 1);
        uiDefs = getSystemProperty(uiFileKeyName);  // UI definitions for the toolbars and menus
      }
      if (uiDefs == null)
      {
        uiDefs = getServerControl().sessionGetUI(guiFile);  // UI definitions for the toolbars and menus
      }
      m_ui.parseDefinitions(uiDefs);
      if (m_childFrames != null)
      {
        Enumeration enumer = m_childFrames.elements();
        while(enumer.hasMoreElements())
        {
          VueFrame child = (VueFrame)enumer.nextElement();
          child.loadGuiFile(guiFile);
        }
      }
    }
    catch (Exception e)
    {
      Messages.error("Error reading UI definition.", e);
    }
  }

  /**
   * Create the broadcasters, the controller, the UI and the main view.
   * @param docId Document to open, may be null
   */
  private void initViews(DocID docId)
  {
    getContentPane().setLayout(new BorderLayout());
    // create vuebean broadcaster
    m_vueBroadcaster = new FilteredEventBroadcaster();
    m_mrkBroadcaster = new MarkupBroadcaster();
    m_clbBroadcaster = new CollaborationEventBroadcaster();

    if (m_parentFrame != null)
    {
      Point p = m_parentFrame.getLocation();
      // Each child is offset 35 px right and 25 px down from its parent, so stacked windows stay
      // visible.
      p.translate(35, 25);
      setLocation(p);
    }

    m_controller = new DocumentManager(this);

    VueInternalFrame iFrame = new VueInternalFrame(this);
    // Broadcasting is turned off while the UI definitions load, so listeners do not react to
    // half-built bars.
    getVueBroadcaster().setBroadcast(false);
    // cached UI may be reused
    if (isCacheUI())
    {
      // Reusing a cached UI removes it from the static cache, so two frames never share one
      // ViewBarManager.
      m_ui = (ViewBarManager)cachedUiByKey.remove(getUiCacheKey() );
    }
    if (m_ui == null)
    {
      m_ui = new ViewBarManager(this);
      loadGuiFile(m_guiFile);                    // load user interface definitions
    }
    else
    {
      m_ui.setFrame(this);   // reset to new frame
    }
    getVueBroadcaster().setBroadcast(true);
    setPopupMenuEnabled(true);

    VueBean viewBean = new VueBean(m_format);
    viewBean.setUser(getServerControl().getUser());
    configureBean(viewBean);
    iFrame.setVueBean(viewBean);
    // Passing false skips refreshMode because listeners are not registered yet; the mode is set
    // later by the deferred InitViewTask.
    addViewInternal(iFrame, false);                      // add it on the views list

    // add all listeners
    getVueBroadcaster().addFileListener(this);
    getVueBroadcaster().addViewListener(this);
    getVueBroadcaster().addMarkupListener(this);
    getVueBroadcaster().addStateListener(this);
    getCollaborationBroadcaster().addCollaborationEventListener(this);

    // show the document
    if (docId != null)
    {
      getController().openDocument(docId, false);
    }

    // getActiveBean depends on addViewInternal having set m_activeView above.
    String documentTitle = getActiveBean().getFile();
    GUIFactory.getUtilities().invokeLater(new InitViewTask(this, documentTitle, iFrame));
  }

  public JVue getApplet()
  {
    return m_applet;
  }

  public VueFrame getParentFrame()
  {
    return m_parentFrame;
  }

  public void addChildFrame(VueFrame frame)
  {
    if (m_childFrames == null)
      m_childFrames = new Vector();
    m_childFrames.addElement(frame);
  }

  public void removeChildFrame(VueFrame frame)
  {
    VueBean bean = frame.getActiveBean();
    if (bean != null)
    {
      CollaborationBean clbBean = bean.getCollaborationBean();
      if (clbBean != null)
      {
        VueBean ownBean = getActiveBean();
        if (ownBean != null)
        {
          CollaborationBean ownClbBean = ownBean.getCollaborationBean();
          if (ownClbBean != null)
          {
            ownClbBean.removeChild(clbBean);
          }
        }
      }
    }
    // Assumes m_childFrames is non-null; calling this after closeChildFrames has cleared it
    // throws.
    m_childFrames.removeElement(frame);
    frame.destroyChild();
  }

  public void closeChildFrames()
  {
    if (m_childFrames == null) return;
    Enumeration enumer = m_childFrames.elements();
    while(enumer.hasMoreElements())
    {
      VueFrame child = (VueFrame)enumer.nextElement();
      child.destroyChild();
    }
    // The list is dropped without removing each child's collaboration link, unlike
    // removeChildFrame.
    m_childFrames = null;
  }

  public VueFrame[] getChildFrames()
  {
    VueFrame[] list = null;
    // Returns null rather than an empty array when there are no children.
    if (m_childFrames == null || m_childFrames.size() == 0) return list;
    list = new VueFrame[m_childFrames.size()];
    m_childFrames.copyInto(list);
    return list;
  }

  public Frame getOwnerFrame()
  {
    if (!isEmbedded())
      return this;
    Component comp = getApplet().getParent();
    Frame frame = null;
    // Walks the whole chain and keeps the outermost Frame, not the nearest one.
    while (comp != null)
    {
      if (comp instanceof Frame)
      {
        frame = (Frame)comp;
      }
      comp = comp.getParent();
    }
    return frame;
  }

  /**
   * This method sets proxy connection settings using the server location from this applet.
   */
  private void setProxyProperties()
  {
    try {
      System.getProperties().put("proxySet", Boolean.valueOf(true));
      // The codebase host is used as the proxy; getPort() returns -1 when the codebase URL has no
      // explicit port.
      System.getProperties().put("proxyHost", getApplet().getCodeBase().getHost());
      System.getProperties().put("proxyPort", Integer.valueOf(getApplet().getCodeBase().getPort()));
    }
    catch (Exception ex)
    {
      Messages.error("Unable to set up proxy properties. Connection may fail.");
    }
  }

  /**
   * This method connects to one of the JVue servers given by the applet.
   */
  private void connectToServer() throws Exception
  {
    String host = getApplet().getJVueServer();
    // A non-null applet server parameter takes precedence over the codebase host. Only an empty
    // result falls back to the local socket default.
    String hosts = new String(host == null ? getApplet().getCodeBase().getHost() : host);
    if (hosts == null || hosts.length() == 0)
    {
      hosts = "socket://localhost:5099";
    }
    Messages.msg("Hosts: "+hosts);
    String userName = getApplet().getUserName();
    // get logged on user name...
    if (userName == null || userName.equals(""))
    {
      // read the user.name protected system property...
      try
      {
        // Reading user.name may be refused by a security manager; the exception and an empty value
        // both map to "guest".
        userName = System.getProperty("user.name");
      }
      catch (Exception e)
      {
        userName = "guest";
      }
      if (userName== null || userName.length() == 0)
      {
        userName = "guest";
      }
    }

    m_control = new ServerControl();
    getServerControl().setCookieProvider(getApplet());
    getServerControl().addPropertyChangeListener(this);
    getServerControl().setJobGroup(JobGroup.getRootJobGroup(this));

    // set up DMS arguments if any
    getServerControl().setDMSArguments(getApplet().getDMSArguments());

    // cookie forwarding mode
    if ("true".equalsIgnoreCase(getApplet().getCookieForwarding()))
    {
      getServerControl().setCookieForwarding(true);
    }
    else
    {
      getServerControl().setCookieForwarding(false);
    }

    // try the hosts in up to five rounds
    boolean success = false;
    Exception lastError = null;

    // Every host in the semicolon list is tried in order, for up to five rounds. Once success is
    // true the inner loop stops, but the outer loop still runs its remaining rounds without doing
    // anything. For "a;b", a failing "a" and a working "b" gives the trace a, b.
    for (int i=0; i<5; i++)
    {
      StringTokenizer st = new StringTokenizer(hosts, ";");
      while(st.hasMoreTokens() && success == false)
      {
        String hostName = st.nextToken();
        Messages.msg("Trying host: "+hostName);
        getServerControl().setHost(hostName);
        m_connectLabel.setText(hostName);
        m_applet.getContentPane().validate();

        // login to the server
        try
        {
          getServerControl().connect();
          Messages.msg("Using host: "+hostName);

          // Open up new session and read the external profile file
          getServerControl().setUser(userName);
          getServerControl().sessionOpen();
          success = true;
          // -- retrieve profile from server
          setProfile(getServerControl().getProfile());
          Resources.setProfile(getProfile());
        }
        catch(Exception ie)
        {
          Messages.msg("Failed to connect to :"+hostName, ie);
          lastError = ie;
        }
      }
    }
    // When every attempt fails, m_control is cleared and the last exception is rethrown. When the
    // host list yields no tokens, lastError stays null, nothing is thrown, and m_control keeps the
    // unconnected instance.
    if (!success && lastError != null)
    {
      m_control = null;
      throw lastError;
    }
  }

  /**
   * @return com.melsanor.vueframe.DocumentManager
   */
  public DocumentManager getController()
  {
    return m_controller;
  }

  /**
   * @return com.melsanor.vueconnection.ServerControl
   */
  public ServerControl getServerControl()
  {
    return m_control;
  }

  private void setProfile(Profile prof)
  {
    m_profile = prof;
  }

  /**
   * @return com.melsanor.util.Profile
   */
  public Profile getProfile()
  {
    // falls back to the server control's profile
    return (m_profile != null) ? m_profile : getServerControl().getProfile();
  }

  public final Product getProduct()
  {
    return Product.getProduct();
  }

  /**
   * @return boolean Embedded in a browser
   */
  public boolean isEmbedded()
  {
    return m_embedded;
  }

  /**
   * @return boolean heavyWeight
   */
  public boolean isHeavyWeight()
  {
    return heavyWeight;
  }

  /**
   * @return a Container
   */
  public Container getContentPane()
  {
    return getRootPane().getContentPane();
  }

  /**
   * @return a Component
   */
  public Component getGlassPane()
  {
    return getRootPane().getGlassPane();
  }

  /**
   * @return a CRootPane
   */
  public CRootPane getRootPane() {
    if (isEmbedded())
      return m_applet.getRootPane();
    else
      return super.getRootPane();
  }

  /**
   * @return a Container
   */
  public Container getParent()
  {
    if (isEmbedded())
    {
      return (m_applet != null) ? m_applet.getParent() : null;
    }
    return super.getParent();
  }

  /**
   * @return the String for the supplied key
   */
  public String loadFrameString(String key)
  {
    return Resources.loadFrameString(key);
  }

  /**
   * @return the CPopupMenu for the given key
   */
  public CPopupMenu getPopupMenu(String key)
  {
    return ((key != null) ? m_ui.getPopupMenu(key) : null);
  }

  /**
   * Enable or disable the popup menu.
   */
  public void setPopupMenuEnabled(boolean enable)
  {
    m_isPopupMenuEnabled = enable;
  }

  /**
   * Return true if the popup menu is enabled.
   */
  public boolean isPopupMenuEnabled()
  {
    return m_isPopupMenuEnabled;
  }

  public void registerRmbTrigger(RMBTrigger trigger, Component c)
  {
    if (c == null || trigger==null) return;
    m_hashComponentTrigger.put(c, trigger);
    if (trigger instanceof VueBean)
    {
      // remove all via this listener -- avoid doubles
      VueMouseToolManager vmtm = ((VueBean)trigger).getMouseToolManager();
      // Removing before setting keeps the same listener from being attached twice when a trigger
      // is registered again.
      vmtm.removeMouseListener(6, m_rmbListener);
      vmtm.setMouseListener(6, m_rmbListener);
    }
    else
    {
      c.removeMouseListener(m_rmbListener);
      c.addMouseListener(m_rmbListener);
    }
  }

  public void unregisterRmbTrigger(Component c)
  {
    if (c == null) return;
    RMBTrigger trigger = (RMBTrigger)m_hashComponentTrigger.remove(c);
    // When no trigger was stored, the else branch still detaches the listener straight from the
    // component.
    if (trigger != null && trigger instanceof VueBean)
    {
      // remove all via this listener -- avoid doubles
      VueMouseToolManager vmmTool = ((VueBean)trigger).getMouseToolManager();
      vmmTool.removeMouseListener(6, m_rmbListener);
    }
    else
    {
      c.removeMouseListener(m_rmbListener);
    }
  }

  /**
   *@return triggered by component
   */
  public RMBTrigger getRmbTrigger(Component c)
  {
    return (RMBTrigger)m_hashComponentTrigger.get(c);
  }

  /**
   * @return Vector
   */
  public Vector getViews()
  {
    return m_views;
  }

  /**
   * @param vb view to add
   */
  public void addView(AbstractInternalFrame vb)
  {
    addViewInternal(vb, true);
  }

  /**
   * @param vb view to add
   */
  private void addViewInternal(AbstractInternalFrame vb, boolean updateUI)
  {
    if (m_views == null)
      m_views = new Vector();
    if (vb != null)
    {
      // The view is activated before it is stored, and is then deactivated straight away;
      // m_activeView still points to it.
      vb.initialize();
      setActiveView(vb, updateUI);
      m_views.addElement(vb);
      vb.onDeactivate();
    }
  }

  /**
   * Remove the specified view from this document.
   */
  public void removeView(AbstractInternalFrame view)
  {
    // Assumes m_views is non-null. When the last view is removed, nothing new is activated and
    // m_activeView stays on the removed view.
    m_views.removeElement(view);
    view.updateView();

    // activate the last top document view
    int count = m_views.size();
    if (count>0)
    {
      AbstractInternalFrame last = (AbstractInternalFrame)m_views.elementAt(count-1);
      activateView(last);
    }
  }

  /**
   * @return the activeView
   */
  public AbstractInternalFrame getActiveView()
  {
    return m_activeView;
  }

  /**
   * Activate a view -- keeps track of active VueInternalFrames
   */
  public void activateView(AbstractInternalFrame view)
  {
    setActiveView(view, true);
  }

  /**
   * Activate a View -- keeps track of active VueInternalFrames
   */
  private void setActiveView(AbstractInternalFrame view, boolean updateUI)
  {
    // The title and visibility are set even when the view is already active.
    setTitle(view.getFrameName());
    view.setVisible(true);
    if (m_activeView != view)
    {
      // remove all child frame first
      Component[] children = getCenterPanel().getComponents();
      for (int i=0; children != null && i<children.length; i++)
      {
        if (children[i] instanceof Container)
        {
          // make sure only AbstractInternalFrame wrappers are removed
          Component[] temp = ((Container)children[i]).getComponents();
          // Only wrappers whose first child is a view are removed; tab panes placed in the center
          // by buildLayout stay.
          if ((temp.length > 0) && (temp[0] instanceof AbstractInternalFrame))
          {
            getCenterPanel().remove(children[i]);
          }
        }
      }
      // wrap the view in a bevelled panel in the center
      CPanel wrapper = GUIFactory.createPanel();
      wrapper.setLayout(new BorderLayout());
      wrapper.setBorder(GUIFactory.createBevelBorder(1, Color.lightGray, Color.gray));
      wrapper.setOpaque(false);
      wrapper.add(view, BorderLayout.CENTER);
      getCenterPanel().add((Component)wrapper, BorderLayout.CENTER);
    }
    m_activeView = view;
    if (updateUI)
      refreshMode();
  }

  public VueBean getActiveBean()
  {
    // Throws a NullPointerException when no view is active, for example after destroyViews.
    return getActiveView().getVueBean();
  }

  public void openDocument(DocID docId)
  {
    getController().openDocument(docId);
  }

  public void compareDocument(DocID docid)
  {
    if (!getProduct().isCompareSupported())
    {
      throw new UnsupportedFeatureException("File Compare not supported.");
    }
    VueBean bean = getActiveBean();
    VueBean first = bean;
    VueBean second = new VueBean(getFormat());
    CompareVueBean cVueBean = new CompareVueBean(first, second);
    CompareInternalFrame iFrame = new CompareInternalFrame(this, first, second, cVueBean);

    // remember and remove the overlays
    OverlayInfo[] overlays = getOverlayInfos(bean);
    // Overlays are saved in the view state before they are removed, so exitCompareMode can add
    // them back.
    Overlay[] sizExOverlays = bean.getOverlays();
    if (sizExOverlays!= null && sizExOverlays.length>0)
    {
      for (int i=0; i<sizExOverlays.length; i++)
        bean.removeOverlay(sizExOverlays[i]);
    }
    iFrame.setViewState(new DocumentViewState(this, bean.getDocID(), bean.getController().getViewState(), null, overlays));
    // set up the second bean and the comparison bean with this frame's settings
    configureBean(second);
    configureBean(cVueBean);

    boolean synchPages = getProfile().getBoolean("Options", "SynchronizePages", false);
    boolean is3DCompare = false;

    if (bean.is3dPage())
    {
      PAN_CtlCompareFile file = new PAN_CtlCompareFile(docid);
      if (synchPages)
        file.setPage(first.getPage());
      // 2D compare is used when the 3D controller refuses the file or the page is not 3D.
      if (bean.getController().get3DController().compare3DFile(file))
      {
        is3DCompare = true;
        cVueBean.setup3DCompare();
      }
    }

    // if compare isnt for 3D or cant do compare 3D fall back on 2d compare
    if (!is3DCompare)
    {
      second.setFile(docid);
      if (synchPages)
      {
        int npages = second.getFileInfo().getPagesNumber();
        // The page is synchronized only when the first bean's page exists in the second file.
        if (first.getPage() <= npages)
        {
          second.setPage(first.getPage());
        }
      }
    }

    Runnable run = new CompareRunnable(this, iFrame, first, second, cVueBean);

    try
    {
      // Runs inline on the event thread, because invokeAndWait from that thread would fail.
      if (GUIFactory.getUtilities().isEventDispatchThread())
      {
        run.run();
      }
      else
      {
        GUIFactory.getUtilities().invokeAndWait(run);
      }
    }
    catch (Throwable t)
    {
      Messages.error("Failed to enter compare mode", t);
    }
  }

  /**
   * Exit compare mode
   */
  public void exitCompareMode()
  {
    AbstractInternalFrame view = getActiveView();
    if (view instanceof CompareInternalFrame)
    {
      // The view is closed first; the saved state is then applied to the view that becomes active.
      closeCompareFrame((CompareInternalFrame)view);
      Object state = ((CompareInternalFrame)view).getViewState();
      if (state instanceof DocumentViewState)
        restoreState((DocumentViewState)state);
    }
  }

  private void closeCompareFrame(CompareInternalFrame frame)
  {
    CompareVueBean cVueBean = frame.getCompareVueBean();
    if (cVueBean.is3DMode())
    {
      cVueBean.getController().get3DController().endCompare();
      cVueBean.reset3DCompare();
    }
    cVueBean.reset3DClientArea();
    cVueBean.destroy();
    frame.getSecondVueBean().destroy();
    // removeView activates the last remaining view, which the next lines re-initialize.
    removeView(frame);         // remove the second vueBean
    getActiveView().initialize();
    getActiveView().getVueBean().getViewer().setBroadcast(true);
    GUIFactory.createUtilities().invokeLater(new CompareCleanupTask(this));
  }

  public VueEventBroadcaster getVueBroadcaster()
  {
    return m_vueBroadcaster;
  }

  public MarkupBroadcaster getMarkupBroadcaster()
  {
    return m_mrkBroadcaster;
  }

  public CollaborationEventBroadcaster getCollaborationBroadcaster()
  {
    return m_clbBroadcaster;
  }

  /**
   * Format of file that will be printed (PDF,DWF etc).
   */
  String getFormat()
  {
    return m_format;
  }

  // ================= Vue handler interfaces

  public Authorization authorize(GUIElement ifaces[])
  {
    Messages.msg("Processing authorization request");
    // Null means the user declined.
    AuthorizationDialog dialog = new AuthorizationDialog(this);
    dialog.setGuiElements(ifaces);
    Messages.msg("Showing dialog");
    dialog.show();
    Messages.msg("Response is " + dialog.getResult());
    if (dialog.getResult())
    {
      return dialog.getAuthorization();
    }
    return null;
  }

  public Authorization authorize(VueRemoteException error)
  {
    PasswordDialog dialog;

    Authorization authorization = null;

    // Only markup access errors prompt for a password; all other errors return null.
    if (error instanceof VueRemoteMarkupAccessException)
    {
      dialog = new PasswordDialog(this);
      dialog.setFileName(((VueRemoteMarkupAccessException)error).getMarkupDocID().getDocName());
      dialog.show();
      if (dialog.getResult())
      {
      authorization = dialog.getAuthorization();
      }
    }
    return authorization;
  }

  // ================= ResourceLocator interface

  public String[] preLocate(PAN_RESOURCEINFO ri, String i_sRsrcName) { return null; }

  public String[] postLocate(PAN_RESOURCEINFO ri, String oid)
  {
    // Check profile if its supposed to ask for missing resource
    if (getProfile().getBoolean("Options","PROMPT_MISSING_RESOURCE", false)==false) return null;
    Messages.msg("Notifying user for a missing resource");
    MissingResourceDialog dialog = new MissingResourceDialog(this, ri, oid);
    dialog.show();
    if (dialog.getResult())
    {
      return new String[]{dialog.getPath()};
    }
    return null;
  }

  // ================= end ResourceLocator interface

  public String getPasswordFromUser()
  {
    PasswordDialog dialog = new PasswordDialog(this);
    dialog.show();
    if (dialog.getResult())
    {
      return dialog.getPassword();
    }
    return null;
  }

  /**
   * Set up the bean with this frame's server, profile, broadcaster and handlers.
   * @param bean the bean to configure
   */
  public void configureBean(VueBean bean)
  {
    configureBeanInternal(bean, true);
  }

  void configureBeanInternal(VueBean bean, boolean registerMenuTriggers)
  {
    // always pass on the server communication instance
    bean.setServerControl(getServerControl());
    // setup dms for VueBean
    bean.setDMS(getApplet().getDMS());
    // setup EMF server rasterizer flag
    bean.setEMFEnabled(new Boolean(getApplet().getEnableEMF()));
    // broadcaster
    if (registerMenuTriggers)
      bean.setVueEventBroadcaster(getVueBroadcaster());
    // profile
    bean.setProfile(getProfile());

    // heavy weight and light weight initializations differences
    if (isHeavyWeight())
    {
      Messages.msg("Using HeavyWeight client area");
      bean.setClientAreaToHeavyWeight(true);
      // Popup weight is set on the shared GUIFactory, so the last bean configured decides it for
      // every frame.
      GUIFactory.setHeavyWeightPopups(true); // force heavy-weight popups
    }
    else
    {
      GUIFactory.setHeavyWeightPopups(false); // force light-weight popups
    }
    // register the bean's client area as popup menu trigger
    registerRmbTrigger(bean, bean.getClientArea());
    bean.setRootJobGroup(JobGroup.getRootJobGroup(this));
    bean.getController().setAuthorizationHandler(this);
    bean.getController().setResourceLocator(this);
    // forward key events to the root pane
    bean.getClientArea().addKeyListener(getRootPane().getKeyListener());
  }

  // ================= Event Broadcaster listener interfaces

  /**
   * VueEvent listener method.
   * @param event com.melsanor.vuebean.event.VueEvent
   */
  public void onFileEvent(VueEvent event)
  {
    handleCommonEvent(event);
    switch(event.getEvent())
    {
      case VueEvent.ONSETFILE:
        setTitle(getActiveView().getFrameName());
        break;
      case VueEvent.ONSETTINGFILE:
        getRootPane().hideMenus();
        break;
      case VueEvent.ONUPLOADWARNING:
        GUIFactory.createOptionPane().showMessageDialog(
            getOwnerFrame(),
            Resources.loadFrameString((String)event.getParameter()),
            Resources.loadFrameString("JVUE_SHORTNAME"),
            2);
        break;
      case VueEvent.ONQUERYPAGE:
      case VueEvent.ONCLOSEFILE:
        updateMode(event);
        break;
      case VueEvent.ONUINOTFOUND:
        GUIFactory.createOptionPane().showMessageDialog(
            getOwnerFrame(),
            Resources.loadFrameString("UI_NOTFOUND"),
            Resources.loadFrameString("JVUE_SHORTNAME"),
            2);
        break;
      default:
        break;
    }
  }

  private void handleCommonEvent(VueEvent event)
  {
    int minor = event.getEvent();
    // On these events the client area may have changed, so the right-click trigger is registered
    // again for the new component.
    if (minor == 4 ||
        minor == 16 ||
        minor == 8
       )
    {
      // re-register the bean's client area as popup menu trigger
      Object source = event.getSource();
      if (source instanceof VueBean)
      {
        VueBean bean = (VueBean)source;
        registerRmbTrigger(bean, bean.getClientArea());
      }
    }
  }

  private void refreshMode()
  {
    updateMode((VueEvent)null);
  }

  /**
   * Mode for the full variety of supported formats.
   */
  private void updateMode(VueEvent ve)
  {
    int mode;
    VueBean bean = getActiveBean();
    // Events from beans outside the active view are ignored, except those from the three beans of
    // an active compare view.
    if (ve != null && ve.getSource() != bean)
    {
      boolean accepted = false;
      AbstractInternalFrame view = getActiveView();
      if (view instanceof CompareInternalFrame)
      {
        CompareInternalFrame iFrame = (CompareInternalFrame) view;
        Object source = ve.getSource();
        // we will accept from one of the three beans only
        if (iFrame.getCompareVueBean() == source ||
            iFrame.getSecondVueBean() == source ||
            iFrame.getFirstVueBean() == source
        )
        {
          accepted = true;
        }
      }
      if (!accepted)
      {
        Messages.debugMsg(20, "Not active view UI change refused "+ve);
        return;  // not active view
      }
    }

    PAN_CtlFileInfo info = null;
    if (ve != null && (ve.getParameter() instanceof PAN_CtlFileInfo))
      info = (PAN_CtlFileInfo) ve.getParameter();
    if (info == null)
      info = bean.getFileInfo();


    // Both flags need file type 2. The hint masks decide between a CAD page and a high-resolution
    // CAD page, and a CAD page takes priority.
    boolean isCADPage = (info != null && info.getType() == 2 && (info.getHints() & 0x400) != 0);
    boolean isHiResCAD = (info != null && info.getType() == 2 && (info.getHints() & 0x180000) != 0);

    // Mode numbers: view 0, 3 or 7; markup 2, 4 or 8; collaboration 5, 6 or 9; compare 1 (2D) or
    // 11 (3D); preview 10.
    mode = isCADPage ? 3 : (isHiResCAD ? 7 : 0);
    // set markup GUI if in markups view mode
    if (bean.isMarkupModeEnabled())
    {
      mode = isCADPage ? 4 : (isHiResCAD ? 8 : 2);
    }
    // is already in collaboration mode ?
    CollaborationBean clbBean = getActiveBean().getCollaborationBean();
    if (clbBean != null && clbBean.isInSession())
    {
      // During a collaboration session without markup mode, the current UI mode is left unchanged.
      if (!bean.isMarkupModeEnabled())
        return; // not enabled in clb mode
      mode = isCADPage ? 6 : (isHiResCAD ? 9 : 5);
    }
    // switch to compare mode
    AbstractInternalFrame view = getActiveView();
    if (view instanceof CompareInternalFrame)
    {
      CompareInternalFrame iFrame = (CompareInternalFrame) view;
      if (iFrame.getCompareVueBean().is3DMode())
        mode = 11;
      else
        mode = 1;
    }
    else if (view instanceof PreviewInternalFrame)
    {
        mode = 10;
    }
    setMode(mode);
    // re-set current view's bean
    getActiveView().setVueBean(getActiveBean());
  }

  /**
   * MarkupEvent listener method.
   * @param me the markup event
   */
  public void onMarkupEvent(VueEvent me)
  {
    switch(me.getEvent())
    {
      // Deliberately falls through so that a newly created markup bean also updates the UI.
      case VueEvent.ONENTERMARKUPMODE:
        // associate status broadcaster with markup bean
        getActiveBean().getMarkupBean().setMarkupBroadcaster(getMarkupBroadcaster());
        // markup exceptions
        getController().initUserData(getActiveBean().getMarkupBean());
        // markup file browser
        getActiveBean().getMarkupBean().setProperty("FileBrowser", createFileBrowser());
        // fall through to update ui
      case VueEvent.ONEXITMARKUPMODE:
        updateMode(me);
        break;
      default:
        break;
    }
  }

  /**
   * VueViewListener method.
   */
  public void onViewEvent(VueEvent ve)
  {
    if (ve.getEvent() == VueEvent.ONCLIENTAREACHANGED)
    {
      if (ve.getParameter() instanceof Component)
      {
        unregisterRmbTrigger((Component)ve.getParameter());
      }
      if (ve.getSource() instanceof VueBean)
      {
        VueBean bean = (VueBean)ve.getSource();
        registerRmbTrigger(bean, bean.getClientArea());
      }
    }
    else if (ve.getEvent() == VueEvent.ONARCHIVEROWCLICKED)
    {
      // Unboxing throws when the parameter is null or is not an Integer.
      int Index = (Integer)ve.getParameter();
      Messages.debugMsg("Open archive corresponding to row " + Index);
      VueBean bean = getActiveBean();
      DocID currentDocID = bean.getDocID();
      String currFile = currentDocID.getOriginalUrl();
      String url =  UrlParsing.addArchiveIndex(currFile, Index);
      DocID archiveDocID = new DocID(url);
      archiveDocID.setParent(currentDocID);
      // For DMS documents the archive index is added to the DMS ID as well, so the server can
      // resolve the entry.
      if (currentDocID.isDMS())
      {
        String currDMS = currentDocID.getDMSDocID();
        String urlDMS =  UrlParsing.addArchiveIndex(currDMS, Index);
        archiveDocID.setDMSIndex(currentDocID.getDMSIndex());
        archiveDocID.setDMSDocID(urlDMS);
      }
      UrlParsing.getArchiveBaseFile(currentDocID.getOriginalUrl());

      bean.setState("STATE_OPENING", "CLIENT_IDLE");
      // re-direct file opening to job group
      bean.getRootJobGroup().add(new NewFrameJob(this, "Open archive file", archiveDocID, bean));

    }
  }

  // ============ end Event Broadcaster listener interfaces

  private static final void appendMessage(StringBuffer sb, String message)
  {
    if (message == null) return;
    String text = Resources.loadFrameString(message);
    if (text == null)
      text = message;
    // Messages are separated by newlines; a key without a resource is shown as it is.
    if (sb.length()>0) sb.append("\n");
    sb.append(text);
  }

  public static final String errorText(Object params)
  {
    StringBuffer sb = new StringBuffer();
    if (params instanceof String)
    {
      appendMessage(sb, (String)params);
    }
    else if (params instanceof String[])
    {
      String[] messages = (String[])params;
      for (int i=0; i<messages.length ; i++)
        appendMessage(sb, messages[i]);
    }
    else if (params instanceof VueErrorState)
    {
      VueErrorState state = (VueErrorState)params;
      // This error is formatted with its second entry as the argument instead of being joined line
      // by line.
      if ("ERROR_FILENOTFETCHED".equals(state.getError(0)))
      {
        sb.append(new MessageFormat(Resources.loadFrameString(state.getError(0))).format(new Object[]{state.getError(1)}));
      }
      else
      {
        for (int i=0; i<state.getErrorCount() ; i++)
          appendMessage(sb, state.getError(i));
      }
    }
    else if (params != null)
    {
      sb.append(""+params);
    }
    return sb.toString();
  }

  /**
   * VueStateListener method.
   */
  public void onStateEvent(VueEvent event)
  {
    if (event.getEvent() == VueEvent.ONFILEERROR)
    {
      Object errState = event.getParameter();
      Throwable fatalError = null;
      String error = null;
      if (errState instanceof String)
      {
        error = (String)errState;
      }
      else if (errState instanceof String[])
      {
        String[] errs = (String[])errState;
        if (errs.length>0)
          error = errs[0];
      }
      else if (event.getParameter() instanceof VueErrorState)
      {
        error = ((VueErrorState)errState).getError(0);
        fatalError = ((VueErrorState)errState).getErrorDetail();
      }

      // Only these error keys show a dialog; any other key, or a null key, is just logged.
      if ( !("FILE_NOTFOUND".equals(error) ||
          "FILE_FORMAT_NOT_SUPPORTED".equals(error) ||
          "FILE_ERROR".equals(error) ||
          "ERROR_SERVER".equals(error) ||
          "FILE_NOTUPLOADED".equals(error) ||
          "ERROR_FILENOTFETCHED".equals(error) ||
          "FILE_NOTSUPPORTED".equals(error) ||
          "OUT_OF_MEMORY_WARNING".equals(error) ||
          "FILE_ACCESS_DENIED".equals(error) ||
          "PACKAGEFILE_IS_EXPIRED".equals(error)
      ))
      {
        Messages.msg("ONFILEERROR = "+error);
        return;
      }

      final String text = errorText(errState);
      final Throwable detail = fatalError;
      // An out-of-memory warning is shown as a warning rather than an error.
      final boolean warning = "OUT_OF_MEMORY_WARNING".equals(error);
      // error dialog is displayed
      GUIFactory.createUtilities().invokeLater(new ErrorDialogTask(this, detail, text, warning));
    }
    else if (event.getEvent() == VueEvent.ONREMOTEEXCEPTION)
    {
      Object params = event.getParameter();
      if (params instanceof DMSRemoteException)
      {
        GUIFactory.createUtilities().invokeLater(new RemoteErrorDialogTask(this, params));
      }
    }
  }

  /**
   * CollaborationEvent listener method.
   */
  public void onCollaborationEvent(CollaborationEvent event)
  {
    switch(event.getEvent())
    {
      case CollaborationEvent.ONINITSESSION:
      case CollaborationEvent.ONJOINSESSION:
      case CollaborationEvent.ONLEAVESESSION:
        refreshMode();
        break;
      case CollaborationEvent.ONREMOTEVUEEVENT:
        // open the frame here
        RemoteViewEvent rve = (RemoteViewEvent)event.getParameter();
        // Only this remote event creates or removes child frames; other collaboration view events
        // are ignored.
        if (rve.getEvent() == 8000)
        {
          Object param = rve.getParameter();
          if (param instanceof ClbBeanInfo)
          {
            ClbBeanInfo info = (ClbBeanInfo)param;
            ClbBeanID beanId = info.getClbBeanID();
            int cmd = info.getCommand();
            VueFrame childFrame = null;
            // check if frame already exists for <code>bean</code> ?
            VueFrame[] list = getChildFrames();
            if (list != null && list.length>0)
            {
              for (int i=0; i<list.length ; i++)
              {
                // Throws when a child frame has no active view.
                CollaborationBean bean = list[i].getActiveBean().getCollaborationBean();
                if (bean != null && bean.getClbBeanID().equals(beanId))
                {
                  childFrame = list[i];
                  break;
                }
              }
            }
            // Command 1 opens a frame for the bean if none exists yet; command 2 closes the
            // existing frame.
            if (cmd == 1)
            {
              if (childFrame == null)
              {
                try
                {
                  childFrame = new VueFrame(this, null);
                  childFrame.getController().setCollaboration(true, beanId);
                }
                catch (Exception ex)
                {
                  Messages.error("Failed to create child frame", ex);
                }
              }
            }
            else if (cmd == 2)
            {
              if (childFrame != null)
              {
                removeChildFrame(childFrame);
              }
            }
          }
        }
        break;
      default:
        break;
    }
  }

  // ================= end Vue handler interfaces

  /**
   * Remove all existing child components (toolbars, ...etc) as they
   * become invalid once the mode has changed.  The panel holding the
   * active view is kept.
   * @param virtual also detach the status bars from the south panel
   */
  private void clearPanels(boolean virtual)
  {
    // remove the menu bar
    getRootPane().setCMenuBar(null);

    Component[] children = getCenterPanel().getComponents();
    for(int i=0; children != null && i<children.length; i++)
    {
      if (children[i] instanceof Container)
      {
        Container c = (Container)children[i];
        Component[] temp = c.getComponents();
        // This is the complement of the filter in setActiveView: everything except view wrappers
        // is removed, including wrappers that have no children.
        if ((temp.length == 0) || !(temp[0] instanceof AbstractInternalFrame))
        {
          getCenterPanel().remove(c);
        }
      }
    }

    if (m_northPanel != null)
    {
      getContentPane().remove((Component)m_northPanel);
      m_northPanel = null;
    }

    if (m_westPanel != null)
    {
      getContentPane().remove((Component)m_westPanel);
      // Runs after m_westPanel is detached but before it is cleared, because setPanelVisible reads
      // m_westPanel.
      setPanelVisible(m_westPanel, false);

      // remove modeless dialogs, if any
      Vector vctViewBars = m_ui.getToolBars();
      if (vctViewBars != null)
      {
        Enumeration enumer = vctViewBars.elements();
        while(enumer.hasMoreElements())
        {
          CToolBar cmp = (CToolBar)enumer.nextElement();
          if (cmp instanceof CTabbedPane)
          {
            Component dialog = (Component)cmp;
            if (dialog.isVisible())
            {
              Component c = dialog.getParent();
              // Starts at the grandparent of the tab pane and disposes the first Dialog above it,
              // which closes a floating tab pane.
              while (c != null)
              {
                c = c.getParent();
                if (c instanceof Dialog)
                {
                  ((Dialog)c).dispose();
                  break;
                }
              }
            }
          }
        }
      }
      m_westPanel = null;
    }

    if (m_eastPanel != null)
    {
      getContentPane().remove((Component)m_eastPanel);
      m_eastPanel = null;
    }

    if (m_southPanel != null)
    {
      // The status bars are detached only when virtual is true; otherwise they leave with the
      // south panel.
      if (m_statusBar != null && virtual)
        m_southPanel.remove((Component)m_statusBar);
      if (m_clbStatusBar != null && virtual)
        m_southPanel.remove((Component)m_clbStatusBar);
      getContentPane().remove((Component)m_southPanel);
      m_southPanel = null;
    }
  }

  /**
   * A predefined mode, so that pre-defined parameters can be set.
   *@param mode The mode
   */
  private boolean setMode(int mode)
  {
    if (m_ui == null)
      return false;
    // without a definition for the mode, keep the active one
    if (!m_ui.hasDefinition(mode))
    {
      VueEvent ve = new VueEvent(VueEvent.FILEEVENT, VueEvent.ONUINOTFOUND, this);
      getVueBroadcaster().notifyListeners(ve);
      // Falls back to the current mode, or to 0 when none is active, after notifying listeners
      // that no UI definition exists.
      mode = (m_ui.getActiveIndex()<0 ? 0 : m_ui.getActiveIndex());
    }

    // if mode hasnt changed return
    if (m_ui.getActiveIndex() == mode && m_ui.isReady())
      return false;

    Messages.debugMsg("Changing mode to: "+m_ui.getViewName(mode));

    getRootPane().hideMenus();
    // Old bars are cleared before selectView builds the new ones, and buildLayout then places
    // them.
    clearPanels(true);
    if (isEmbedded())
    {
      getRootPane().validate();
      getContentPane().validate();
    }
    boolean b98 = JavaVendor.isWindows98();
    m_ui.selectView(mode, b98);      // create the components

    // finish up
    buildLayout();
    if (isEmbedded())
    {
      getRootPane().validate();
      getContentPane().validate();
    }
    else
    {
      validate();
    }

    // close the child frames in the default mode
    if (mode == 0)
      closeChildFrames();

    // make sure focus always stays in the frame
    getOwnerFrame().requestFocus();
    return true;
  }

  private CPanel addToolBar(CPanel parent, Object constraint, CToolBar cmp)
  {
    if (parent == null)
    {
      parent = GUIFactory.createPanel();
      parent.setLayout(new StackLayout(1, 12, 0, 0));
      parent.setMinimumSize(new Dimension(5, 5));
      getContentPane().add((Component)parent, constraint);
    }
    parent.add((Component)cmp);
    // set number of tool bars -- justify
    if (parent != null && parent instanceof Container)
    {
      if (((Container)parent).getLayout() instanceof StackLayout)
      {
        ((StackLayout)((Container)parent).getLayout()).setColumns(parent.getComponentCount());
      }
    }
    return parent;
  }

  private CPanel getCenterPanel()
  {
    if (m_centerPanel == null)
    {
      m_centerPanel = GUIFactory.createPanel();
      m_centerPanel.setLayout(new BorderLayout());
      getContentPane().add((Component)m_centerPanel, BorderLayout.CENTER);
    }
    return m_centerPanel;
  }

  /**
   * Build the panels and add the tool bars
   */
  private void buildLayout()
  {
    // set the menu bar
    if (m_ui.getMenuBar() != null)
      getRootPane().setCMenuBar(m_ui.getMenuBar());

    // locate tool bars
    if (m_southPanel == null)
    {
      m_southPanel = GUIFactory.createPanel();
      m_southPanel.setLayout(new BorderLayout());
      m_southPanel.setMinimumSize(new Dimension(5, 5));
      getContentPane().add((Component)m_southPanel, BorderLayout.SOUTH);
    }

    // height starts at 1 and grows by 25 for each status bar, so with both bars the panel is 51 px
    // tall.
    int cols = 1; int height = 1;
    Enumeration enumer = m_ui.getToolBars().elements();
    while (enumer.hasMoreElements())
    {
      CToolBar cmp = (CToolBar)enumer.nextElement();
      switch (cmp.getPreferredLocation())
      {
        case 'n':
          if (m_northPanel == null)
          {
            m_northPanel = GUIFactory.createPanel(new StackLayout(1, 0, 0, 0));
            m_northPanel.setBorder(null);
            m_northPanel.setMinimumSize(new Dimension(5, 5));
            getContentPane().add((Component)m_northPanel, BorderLayout.NORTH);
            ((Component)m_northPanel).addComponentListener(new NorthPanelListener(this));
          }
          m_northPanel.add((Component)cmp);
          break;
        case 's':
          // always add the tab pane to the center
          if (cmp instanceof CTabbedPane)
          {
            getCenterPanel().add((Component)cmp, BorderLayout.SOUTH);
          }
          else
          {
            m_southPanel.add((Component)cmp, BorderLayout.CENTER);
          }
          break;
        case 'e':
          // add the tab pane to the center when the south pane is maximized
          if (isMaximizeSouthPane() && cmp instanceof CTabbedPane)
          {
            getCenterPanel().add((Component)cmp, BorderLayout.EAST);
          }
          else
          {
            m_eastPanel = addToolBar(m_eastPanel, BorderLayout.EAST, cmp);
          }
          break;
        case 'w':
          // add the tab pane to the center when the south pane is maximized
          if (isMaximizeSouthPane() && cmp instanceof CTabbedPane)
          {
            getCenterPanel().add((Component)cmp, BorderLayout.WEST);
          }
          else
          {
            m_westPanel = addToolBar(m_westPanel, BorderLayout.WEST, cmp);
          }
          // set up a listener for tabbed pane width
          if(m_westTabbedPaneListener == null)
          {
            m_westTabbedPaneListener = new TabbedPaneResizeListener(this);
          }
          ((Component)cmp).removeComponentListener(m_westTabbedPaneListener);
          ((Component)cmp).addComponentListener(m_westTabbedPaneListener);
          break;
        default:
          break;
      }
    }

    setUiVisible(m_ui.isToolBarShown());  // show/hide all panels based on user's settings

    // setup the status bar
    CPanel pane = GUIFactory.createPanel();
    pane.setLayout(new GridLayout(0, 1));
    // Only a top-level frame shows the collaboration status bar.
    m_clbStatusBar = (getParentFrame() == null) ? m_ui.getAltStatusBar() : null;
    if (m_clbStatusBar != null)
    {
      height += 25;
      pane.setPreferredSize(new Dimension(45, height));
      pane.add((Component)m_clbStatusBar);
    }

    m_statusBar = m_ui.getStatusBar();
    if (m_statusBar != null)
    {
      height += 25;
      pane.setPreferredSize(new Dimension(45, height));
      pane.add((Component)m_statusBar);
    }

    m_southPanel.add((Component)pane, BorderLayout.SOUTH);
    setStatusBarVisible(isStatusBarVisible());
  }

  private boolean isMaximizeSouthPane()
  {
    return getProfile().getBoolean("Options", "MaximizeSouthPane", false);
  }

  /**
   * Show/hide the tool bar panels
   * @param visible
   */
  public void setUiVisible(boolean visible)
  {
    m_ui.setToolBarsVisible(visible);
    if (m_northPanel != null) m_northPanel.setVisible(visible);
    if (m_westPanel != null) setPanelVisible(m_westPanel, visible);
    if (m_eastPanel != null) setPanelVisible(m_eastPanel, visible);

    getContentPane().validate();
    saveUiProfile();
  }

  private void saveUiProfile()
  {
    // Throws instead of skipping, so no show or hide call happens before the UI exists.
    if (m_ui == null) throw new NullPointerException("Null UI - cannot write profile");
    m_ui.saveBarSettings();
  }

  /**
   * Show/hide the west panel's tool bars
   * @param visible
   */
  private void setPanelVisible(CPanel pane, boolean visible)
  {
    if (pane == null) return;
    // This always works on m_westPanel; the pane argument is only checked for null.
    if (m_westPanel == null) return;
    Component[] children = m_westPanel.getComponents();
    if (children == null) return;

    for (int i = 0; i < children.length; i++)
    {
      if (!(children[i] instanceof CTabbedPane))
      {
        children[i].setVisible(visible);
      }
      else
      {
        //set pref size from profile
        if (visible)
        {
          int width = getProfile().getInteger("Options_Bars","WestTabbedPaneWidth", -1);
          // -1 means no width is stored, so the tab pane keeps its preferred size.
          if (width != -1)
           ((CComponent)children[i]).setPreferredSize(new Dimension(width, 5));
        }
      }
    }
  }

  /**
   * @return boolean
   */
  public boolean isNorthVisible()
  {
    return m_ui.isToolBarShown();
  }

  /**
   * @return boolean
   */
  public boolean isStatusBarVisible()
  {
    return m_ui.isStatusBarShown();
  }

  /**
   * Show/hide viewbar status bar
   */
  public void setStatusBarVisible(boolean visible)
  {
    m_ui.setStatusBarVisible(visible);
    if (m_statusBar != null) m_statusBar.setVisible(visible);
    if (m_clbStatusBar != null) m_clbStatusBar.setVisible(visible);

    getContentPane().validate();
    saveUiProfile();
  }

  /**
   * @param event java.beans.PropertyChangeEvent
   */
  public void propertyChange(PropertyChangeEvent event)
  {
    VueEvent ve;
    if (event.getSource() == getServerControl())
    {
      if (event.getPropertyName().equals("ERROR"))
      {
        // Only an "ERROR" property from the server control becomes an error event; everything else
        // becomes a status event. The new value must be a String.
        ve = new VueEvent(VueEvent.STATEEVENT, VueEvent.ONSERVERERROR, this, (String)event.getNewValue());
      }
      else
      {
        ve = new VueEvent(4, 9000, this, (String)event.getNewValue());
      }
    }
    else
    {
      ve = new VueEvent(4, 9000, this, (String)event.getNewValue());
    }
    getVueBroadcaster().notifyListeners(ve);
  }

  /**
   * Clear all the fields and internal references.
   * <b>DO NOT CALL UNLESS SURE ABOUT WHAT WILL BREAK</b>
   */
  private void clearReferences()
  {
    m_applet = null;
    m_parentFrame = null;
    m_controller = null;
    m_control = null;
    m_profile = null;
    m_scriptManager = null;
    m_vueBroadcaster = null;
    m_mrkBroadcaster = null;
    m_clbBroadcaster = null;
    m_history.removeAllElements();
  }

  /**
   * Closes this frame without saving markups.
   */
  public void close()
  {
    closeFrame(false);
  }

  /**
   * Close this frame and its session.
   */
  public void closeFrame(boolean virtual)
  {
    m_exiting = true;
    // save unsaved markups first
    if (virtual)
    {
      try
      {
        // With virtual set to false, unsaved markups are neither saved nor prompted for, and the
        // frame closes without them.
        getController().hasUnsavedMarkups(false);
      }
      catch (Exception e)
      {
        Messages.error("Markup save failed", e);
      }
    }

    // immediately save markup profile
    if (getActiveBean().isMarkupModeEnabled())
    {
      getActiveBean().getMarkupBean().saveProfile();
    }

    getServerControl().setRestorable(false);
    // When the session is already closed the method returns before the broadcaster, views and
    // references are cleaned up, so those steps run only once.
    if (getServerControl().isSessionClosed())
    {
      return;
    }

    // stop all vue bean events
    getVueBroadcaster().setBroadcast(false);
    // destroy vue broadcaster -- kill job listeners transitively
    getVueBroadcaster().destroy();

    // save frame settings
    saveFramePosition();
    // close the session at server
    try
    {
      // JVue close session - log off
      getServerControl().sessionClose();
      Messages.msg("Session closed");
    }
    catch (Exception e)
    {
      Messages.error("Could not close session for some reason", e);
    }

    Runnable runnable = new CloseFrameTask(this);
    if (GUIFactory.getUtilities().isEventDispatchThread())
    {
      runnable.run();
    }
    else
    {
      try
      {
        GUIFactory.getUtilities().invokeAndWait(runnable);
      }
      catch (Exception e)
      {
        Messages.error("Could not destroy views!", e);
      }
    }

    // make all its objects available for gc
    clearReferences();
    Util.removeStaticProperties(this);
    Messages.msg("Frame closed.");
  }

  /**
   * Releases all child frame resources. This is called
   * when the parent frame is about to be closed.
   */
  public void destroyChild()
  {
    m_exiting = true;
    // save unsaved markups first
    try
    {
      getController().hasUnsavedMarkups(false);
    }
    catch (Exception e)
    {
      Messages.error("Markup save failed", e);
    }

    // stop all vue bean events
    getVueBroadcaster().setBroadcast(false);
    // destroy vue broadcaster -- kill job listeners transitively
    getVueBroadcaster().destroy();

    Runnable runnable = new DestroyFrameTask(this);

    if (GUIFactory.getUtilities().isEventDispatchThread())
    {
      runnable.run();
    }
    else
    {
      try
      {
        GUIFactory.getUtilities().invokeAndWait(runnable);
      }
      catch (Exception e)
      {
        Messages.error("Failed to destroy frame properly", e);
      }
    }

    // make all its objects available for gc
    clearReferences();
    // remove the root job group instance
    JobGroup.killRootJobGroup(this);
    Util.removeStaticProperties(this);
  }

  /**
   * Show the help window.
   */
  public void showHelp()
  {
    // retrive the resource names for this product from the profile
    String helpName = getProfile().getString(HELP_SECTION,
        FILE_SECTION+"_"+Resources.getLocale().getLanguage(), "");
    // Falls back from the help file for the current locale language to the English entry.
    if (helpName == null || helpName.trim().length() == 0)
      helpName = getProfile().getString(HELP_SECTION, FILE_SECTION+"_en", "");

    // if help path is not defined in the profile, translate it to default help
    if (helpName == null || helpName.trim().length() == 0)
    {
      String product = (getProduct().is3DSupported()) ? "smpro" : "pro";
      String resName = "help/en/"+product+"/AutoVueOnLineHelp.html";
      try
      {
        // resolve path
        URL codeBaseUrl = getApplet().getCodeBase();
        URL url = new URL(codeBaseUrl, resName);
        helpName = url.toExternalForm();
      }
      catch (Exception e)
      {
        String host = getServerControl().getHost();
        int idx = host.indexOf("://");
        if (idx >= 0)
        {
          host = host.substring(idx + "://".length());
        }
        idx = host.indexOf(":");
        if (idx >= 0)
        {
          host = host.substring(0, idx);
        }
        idx = host.indexOf("/");
        if (idx >= 0)
        {
          host = host.substring(0, idx);
        }
        String url = "http://"+host+"/jvue/"+resName;
        helpName = url;
      }
    }

    try
    {
      // start the browser
      AppletContext context = null;
      try {
        context = getApplet().getAppletContext();
      }
      catch (Exception e)
      {
      }

      if (context != null)
      {
        context.showDocument(new URL(helpName),"__blank");
      }
      else if (JavaVendor.isWindows())
      {
        // Used when there is no applet context and the system is Windows; on other systems without
        // a context nothing opens.
        Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler \""+helpName+"\"");
      }
    }
    catch (Exception e)
    {
      Object[] args = {"["+helpName+"]"};
      MessageFormat mf = new MessageFormat(Resources.loadFrameString("ERROR_FILENOTFETCHED"));
      GUIFactory.createOptionPane().showMessageDialog(
          getActiveBean().getClientArea(),
          mf.format(args),
          Resources.loadFrameString("ERROR_ERROR"),
          0);
    }
  }

  /**
   * @return the script manager, created anew when missing or completed
   */
  public final ScriptManager getScriptManager()
  {
    synchronized(m_scriptManagerLock)
    {
      // A script manager that has completed is replaced and queued again; the lock keeps two
      // threads from both creating one.
      if (m_scriptManager == null || m_scriptManager.isCompleted())
      {
        m_scriptManager = new ScriptManager(this);
        JobGroup.getRootJobGroup(this).add(m_scriptManager);  // run on default group
      }
      return m_scriptManager;
    }
  }

  /**
   * @return the action the GUI definition loaded under this class name, or null
   */
  public Object getUiAction(String className)
  {
    return m_ui.getActions().get(className);
  }

  private void initCollaboration()
  {
    initCollaboration(getProfile().getBoolean("Collaboration","DONOTDISTURB", false));
  }

  /**
   * Enables collaboration unless do-not-disturb, the applet parameter or the product disables it.
   */
  void initCollaboration(boolean disableCollaboration)
  {
    // applet param may disable collaboration
    if (!disableCollaboration)
    {
      String collaboration = getApplet().getCollaborationInfo();
      if (collaboration != null)
      {
        // Any collaboration parameter starting with "disable", in any case, turns collaboration
        // off.
        disableCollaboration = collaboration.toLowerCase().startsWith("disable");
      }
      if (!disableCollaboration && getProduct().isRealTimeCollaborationSupported())
      {
        getController().setCollaborationEnabled(true);
      }
    }
  }

  public void setCrossProbe(boolean crossProbe)
  {
    m_crossProbe = crossProbe;
    VueModelEvent vme = new VueModelEvent(VueModelEvent.ONCROSSPROBEENABLE, this, null, new Boolean(crossProbe));
    getVueBroadcaster().notifyListeners(vme);
  }

  public boolean isCrossProbe()
  {
    return m_crossProbe;
  }

  private void destroyViews()
  {
    // removes all open windows (i.e. child frames)
    closeChildFrames();

    // existing views clean up
    try
    {
      if (m_views != null)
      {
        Enumeration enumer = m_views.elements();
        while (enumer.hasMoreElements())
        {
          AbstractInternalFrame frame = (AbstractInternalFrame)enumer.nextElement();
          frame.setFrame(null);
          frame.updateView();
        }
        m_views = null;
      }
    }
    catch(Exception ie)
    {
      Messages.error("Client VIEWS clean-up failed", ie);
    }
    m_activeView = null;
    m_rmbListener = null;
    m_hashComponentTrigger.clear();
  }

  private boolean isCacheUI()
  {
    return new Boolean(getApplet().getCacheUI()).booleanValue();
  }

  private String getUiCacheKey()
  {
    StringBuffer sb = new StringBuffer();
    // The cache key joins every applet setting that shapes the UI, so a frame reuses only a UI
    // built with the same settings.
    sb.append("JVUESERVER=" + m_applet.getJVueServer());
    sb.append(";GUIKIT=" + m_applet.getGuiKit());
    sb.append(";GUIFILE=" + m_applet.getGuiFile());
    sb.append(";LOCALE=" + m_applet.getLocale());
    sb.append(";SWINGLAF=" + m_applet.getLookAndFeel());
    return sb.toString();
  }

  private void disposeFrame(boolean virtual)
  {
    // UI clean up
    try
    {
      removeWindowListener(m_windowListener);
      m_windowListener = null;
      setVisible(false);
      dispose();
      // A UI is cached only when virtual is true and caching is enabled; in every other case it is
      // destroyed.
      if (virtual && isCacheUI())
      {
        m_ui.reset();     // reset
        cachedUiByKey.put(getUiCacheKey(), m_ui);
      }
      else
      {
        m_ui.destroy();   // fully destroy
      }
    }
    catch(Exception e)
    {
      Messages.error("Client UI clean-up failed", e);
    }
  }

  public void putProperty(String key, Object value)
  {
    if (value == null)
      Util.removeStaticProperty(this, key);
    else
      Util.putStaticProperty(this, key, value);
  }

  public Object getProperty(String key)
  {
    return Util.getStaticProperty(this, key);
  }

  public String getLongName()
  {
    String name = Resources.loadFrameString(getProfile().getString("RUNTIME", "JVUE_LONGNAME", "AV_LONGNAME"));
    if (name == null || name.trim().length() == 0)
      name = Resources.loadFrameString("AV_LONGNAME");
    return name;
  }

  public String getVersion()
  {
    // retrieve version number
    String verPattern = Resources.loadFrameString("AV_VERSION");
    Object[] args = new Object[1];
    args[0] = getProfile().getString("RUNTIME", "JVUEVERSION", "");
    return new MessageFormat(verPattern).format(args);
  }


  /**
   * Save frames position and size in the profile.
   */
  private void saveFramePosition()
  {
    if (!isEmbedded())
    {
      String sep = ",";
      Rectangle r = getBounds();
      // Stored as "x,y,w,h", for example "10,20,800,600"; restoreFramePosition reads it in the
      // same order.
      String value = ""+r.x+sep+r.y+sep+r.width+sep+r.height;
      getProfile().addString("Options", "FramePosition", value);
    }
  }

  /**
   * Restore frame bounds from the profile.
   */
  public boolean restoreFramePosition()
  {
    if (!isEmbedded())
    {
      String value = getProfile().getString("Options", "FramePosition", null);
      if (value != null)
      {
        try
        {
          StringTokenizer st = new StringTokenizer(value, ",");
          // Fewer than four tokens or any non-integer token throws; the error is only logged and
          // false is returned.
          int x = Integer.parseInt(st.nextToken());
          int y = Integer.parseInt(st.nextToken());
          int w = Integer.parseInt(st.nextToken());
          int h = Integer.parseInt(st.nextToken());
          setBounds(x, y, w, h);
          return true;
        }
        catch(Exception ex)
        {
          Messages.debugMsg("Failed to restore frame position", ex);
        }
      }
    }
    return false;
  }

  private OverlayInfo[] getOverlayInfos(VueBean bean)
  {
    Overlay[] sizExOverlays = bean.getOverlays();
    OverlayInfo[] overlays = null;
    if (sizExOverlays!= null && sizExOverlays.length>0)
    {
      overlays = new OverlayInfo[sizExOverlays.length];
      for (int i=0; i<sizExOverlays.length; i++)
      {
        overlays[i] = sizExOverlays[i].getOverlayInfo();
      }
    }
    return overlays;
  }

  /**
   * Trim markup set to what is really displayed and push it to the History
   */
  public void pushHistory()
  {
    Property[] trimmedMarkups = null;
    if (getActiveBean().isMarkupModeEnabled())
    {
      // get the current load set of markups and all
      Property masterProp = getActiveBean().getMarkupProperty();
      Property[] allMarkupProps = masterProp.getChildrenWithName("Markup");
      Markup[] currentMarkups = getActiveBean().getMarkupBean().getMarkups();
      // The array is sized by the markups shown now; unmatched slots stay null, and too many
      // matches overflow into the catch block, which drops the markups.
      trimmedMarkups = new Property[currentMarkups.length];
      try
      {
        int numActualMarkups = 0;
        for (int i = 0; i < allMarkupProps.length; i++)
        {
          for (int count = 0; count < currentMarkups.length; count++)
          {
            String markupName = (allMarkupProps[i].getSinglePropertyValue("CSI_DocName"));
            if (markupName != null && markupName.equals(currentMarkups[count].getName()))
            {
              trimmedMarkups[numActualMarkups] = allMarkupProps[i];
              numActualMarkups++;
            }
          }// foreach curr markup

        }// foreach of all markups

      }
      catch (Exception e)
      {
        trimmedMarkups = null;
      }
    }
    DocumentViewState st = new DocumentViewState(this,
        getActiveBean().getDocID(),
        getActiveBean().getController().getViewState(),
        trimmedMarkups, getOverlayInfos(getActiveBean()));
    m_history.push(st);
  }

  public boolean hasHistory()
  {
    return !m_history.empty();
  }

  public DocID[] getHistoryDocIDs()
  {
    if (m_history.empty()) return null;
    Vector docIDs = new Vector();
    for (int i=0; i<m_history.size(); i++)
    {
      DocumentViewState historyEntry = (DocumentViewState) m_history.elementAt(i);
      if (historyEntry.getProperties() != null)
        docIDs.addElement(historyEntry.getDocID());
    }
    DocID[] ids = new DocID[docIDs.size()];
    docIDs.copyInto(ids);
    return ids;
  }

  /**
   * Go back in this frame's navigation history to a particular document
   */
  public void popHistoryTo(DocID id)
  {
     while (hasHistory())
     {
       DocumentViewState st = (DocumentViewState)m_history.pop();
       // Pops entries until the first one whose remote name matches, and restores that entry.
       if (st.getDocID().getRemoteName().equals(id.getRemoteName()))
       {
         restoreState(st);
         break;
       } // if this is the doc
     } // while
  }

  /**
   * Go back in this frame's navigation history
   */
  public void popHistory()
  {
    if (!(hasHistory()))
      return;
    DocumentViewState st = (DocumentViewState)m_history.pop();
    restoreState(st);
  }

  private void restoreState(DocumentViewState st)
  {
    DocID docID = st.getDocID();
    ViewState viewState = st.getViewState();
    // A document or page is reloaded only when it differs from the current one, so restoring the
    // same view is cheap.
    if (!(docID.getRemoteName().equals(getActiveBean().getDocID().getRemoteName())))
      getActiveBean().setFile(docID);
    if (viewState.getPage() != getActiveBean().getPage())
      getActiveBean().setPage(viewState.getPage());
    if (!(viewState.equals(getActiveBean().getController().getViewState())))
    {
      // set the view state of the document (e.g. pan & zoom)
      if (viewState instanceof ViewState3D)
      {
        getActiveBean().getController().get3DController().setViewState((ViewState3D)viewState, true);
      }
      else
      {
        getActiveBean().getController().setViewState(viewState);
      }
    }
    Property[] markups = st.getProperties();
    if (markups != null)
      getController().openMarkups(markups, true);

    // restore overlays
    OverlayInfo[] overlays = st.getOverlays();
    if (overlays != null)
    {
      for (int i=0; i<overlays.length; i++)
      {
        try
        {
          // Overlays are added back one at a time; a failure is logged and the rest are still
          // restored.
          getActiveBean().addOverlay(overlays[i].docID, null);
        }
        catch(Exception ex)
        {
          Messages.error("Failed to restore overlay, doc ID: " + overlays[i].docID, ex);
          // ignore
        }
      }
    }
  }

  /**
   * Sets up a provider for temp directory path.
   */
  private void initTempDir()
  {
    // make the temp dir location available to the library loader
    LibraryLoader.setTempDirInput(new TempDirInput(this));
  }

  /**
   * Sets up a provider for mailer file path.
   */
  private void initMailer()
  {
    // make the mailer location available to the mail service
    MailService.setMailerPathInput(new MailerPathInput(this));
  }
  
	/**
	 * Re-layout the North panel, choosing the column count from the toolbar widths
	 */
	private void relayoutNorthPanel ()
	{
		if (m_northPanel != null)
		{
			Component children[] = m_northPanel.getComponents();
			if (children.length < 2)
				return;
			
			Dimension size = m_northPanel.getSize();
			int columns = children.length;
			int width = 0;
			int maxColumns = 0;
			
			// Sums preferred widths to find how many bars fit on one row. When one overflows, a
			// new row starts and columns becomes the smallest row count seen so far. For a 500 px
			// panel with bars of 200, 200 and 200 px the result is 2 columns.
			for (int i=0 ; i<children.length ; i++)
			{
				Component child = children[i];
				width += child.getPreferredSize().width;
				if (size.width > width)
					maxColumns++;
				else
				{
					width = child.getPreferredSize().width;
					columns = Math.min(columns, maxColumns);
					maxColumns = 1;
				}
			}
			// Never fewer than one column, even if the first bar alone is wider than the panel.
			columns = Math.max(columns, 1);
			m_northPanel.setLayout(new StackLayout(columns, 0, 0, 0));
			m_northPanel.invalidate ();
			this.validate ();
		}
	}

  /**
   * @return a com.melsanor.util.FileBrowser for markup files
   */
  private FileBrowser createFileBrowser()
  {
    return new FileBrowserImpl(this);
  }

  public void refreshDMSArguments()
  {
    getServerControl().setDMSArguments(getApplet().getDMSArguments());
  }

  /**
   * @return true once the frame has started to close
   */
  public boolean isExiting()
  {
    return m_exiting;
  }

  /**
   * @return the modal dialog showing over the frame's window, or null
   */
  public Dialog getActiveDialog()
  {
    Window[] owned = getOwnerFrame().getOwnedWindows();
    for (int i = 0; i < owned.length; i++)
    {
      if (owned[i] instanceof Dialog && owned[i].isShowing() && ((Dialog)owned[i]).isModal())
        return (Dialog)owned[i];
    }
    return null;
  }

  static JVue getAppletOf(VueFrame vue)
  {
    return vue.getApplet();
  }

  static VueFrame getParentFrameOf(VueFrame vue)
  {
    return vue.getParentFrame();
  }

  static String readLocalFileText(String fname)
  {
    return readLocalFile(fname);
  }

  static boolean restoreFramePositionOf(VueFrame vue)
  {
    return vue.restoreFramePosition();
  }

	/**
	 * Relay out the north panel of the frame
	 */
	static void relayoutNorthPanelOf(VueFrame vue)
  {
    vue.relayoutNorthPanel ();
  }
  
  static void destroyViewsOf(VueFrame vue)
  {
    vue.destroyViews();
  }

  static void disposeFrameOf(VueFrame vue, boolean virtual)
  {
    vue.disposeFrame(virtual);
  }
}
