package com.melsanor.vueframe;

import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.collaboration.event.CollaborationEventBroadcaster;
import com.melsanor.collaboration.event.CollaborationEventListener;
import com.melsanor.core.Authorization;
import com.melsanor.core.ClbBeanID;
import com.melsanor.core.ClbBeanInfo;
import com.melsanor.core.CompareState;
import com.melsanor.core.DMSRemoteException;
import com.melsanor.core.DocID;
import com.melsanor.core.GUIElement;
import com.melsanor.core.OverlayInfo;
import com.melsanor.core.PAN_CtlCompareFile;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_RESOURCEINFO;
import com.melsanor.core.Property;
import com.melsanor.core.RemoteViewEvent;
import com.melsanor.core.ViewState;
import com.melsanor.core.ViewState3D;
import com.melsanor.core.VueRemoteException;
import com.melsanor.core.VueRemoteMarkupAccessException;
import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.gui.CChangeListener;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.COptionPane;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CPopupMenu;
import com.melsanor.gui.CRootPane;
import com.melsanor.gui.CStatusBar;
import com.melsanor.gui.CTabbedPane;
import com.melsanor.gui.CToolBar;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.IconCache;
import com.melsanor.gui.SFrame;
import com.melsanor.gui.STooltipManager;
import com.melsanor.gui.StackLayout;
import com.melsanor.job.Job;
import com.melsanor.job.JobGroup;
import com.melsanor.jvue.JVue;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.markupbean.Markup;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.event.MarkupBroadcaster;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.markupbean.event.MarkupEventListener;
import com.melsanor.util.Crypto;
import com.melsanor.util.DesktopCompositionUtil;
import com.melsanor.util.DocIDSupplier;
import com.melsanor.util.DocUrlUtil;
import com.melsanor.util.Encrypter;
import com.melsanor.util.HashSpec;
import com.melsanor.util.JavaVendor;
import com.melsanor.util.MailerSetup;
import com.melsanor.util.Messages;
import com.melsanor.util.PathUtil;
import com.melsanor.util.Profile;
import com.melsanor.util.ProductInfo;
import com.melsanor.util.Resources;
import com.melsanor.util.ServerFileLoader;
import com.melsanor.util.StringSplitter;
import com.melsanor.util.StringSupplier;
import com.melsanor.util.TempDirectories;
import com.melsanor.util.Util;
import com.melsanor.util.Callback;
import com.melsanor.vueaction.VueActionFileOpen;
import com.melsanor.vueaction.OfflineFileManager;
import com.melsanor.vueaction.ConnectionChecker;
import com.melsanor.vueaction.dialogs.AuthorizationDialog;
import com.melsanor.vueaction.dialogs.MissingResourceDialog;
import com.melsanor.vueaction.dialogs.PasswordDialog;
import com.melsanor.vuebean.CompareVueBean;
import com.melsanor.vuebean.Overlay;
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
import com.melsanor.vueconnection.AuthorizationHandler;
import com.melsanor.vueconnection.CredentialObtainer;
import com.melsanor.vueconnection.ServerControl;
import com.melsanor.vueframe.hotspot.HotSpotManager;
import com.melsanor.dialogs.ErrorDialog;

import java.applet.AppletContext;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Provides the desktop frame UI and logic for the JVue client.
 *
 * Menus and toolbars are built from the UI definition and delegate their commands to the
 * underlying client side Vue Bean. All server communication is over an instance of a
 * ServerControl.
 */
public class VueFrame extends SFrame
	implements CollaborationEventListener, MarkupEventListener, ResourceLocator, VueFileListener, 
	VueMarkupListener, VueStateListener, VueViewListener, AuthorizationHandler, PropertyChangeListener
{
	private final static String HELP_SECTION = "HELP";
	private final static String FILE_SECTION = "FILE";

	private JVue applet;  // Core applet reference.
	private VueFrame parentFrame = null;  // refers to the parent frame if a child.
	private VueFrame topFrame = null;
	private VueController vueController = null;
	private ServerControl serverControl; // local server.
	private Vector childFrames = null;    // refers to any child frames.
	private WindowAdapter windowListener;
	private FramePositionListener componentListener;
	private VueEventBroadcaster vueEventBroadcaster;
	private MarkupBroadcaster markupBroadcaster;
	private CollaborationEventBroadcaster collaborationEventBroadcaster;
	private Profile profile = null;  // profile will be loaded from server.
	private transient CLabel connectLabel = null;
	private String format;
	private boolean embedded = false;
	private String guiFile = null;

	private static boolean heavyWeight = true;
	private static boolean heavyWeightChecked = false;

	private boolean popupEnabled;
	private PopupMouseListener popupMouseListener = new PopupMouseListener();
	private Vector views;
	private FrameView activeView;
	private final Hashtable popupTriggers = new Hashtable(11);
	private ScriptRunner scriptManager = null;
	private Object scriptLock = new Object();
	private boolean crossProbeEnabled = false;
	private final Stack historyStack = new Stack();
	private ComponentListener toolBarResizeListener = null;
	private ArrayList activeModes = new ArrayList();
	private ArrayList changeListeners = new ArrayList();
	private boolean systemTrayActive = false;

	private static MemoryReclaimer fileStateListener = null;

	private AppletHost hostApplet = null; 

	private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

	private UiDefinition uiDefinition; // UI definitions

	private CPanel centerPanel = null;
	private CPanel headerPanel = null;
	private CPanel westPanel = null;
	private CPanel eastPanel = null;
	private CPanel southPanel = null;
	private CStatusBar statusBar = null;
	private CStatusBar auxStatusBar = null;

	/**
	 * Constructs a default empty desktop frame.
	 *
	 * Options are typically set by the JVue applet instance, though some defaults are
	 * preset here.  The guts of the main job is covered in a call to initFrame().
	 */
	public VueFrame(JVue applet, AppletHost appletHost)
		throws Exception
	{
		super();
		
		this.applet = applet;
		this.hostApplet = appletHost;

		logBuildInfo();

		// Parameters in the offline profile's REMOTE PARAMS section overwrite applet values. This
		// has to happen before the proxy, locale and server settings below read those values.
		if (isHeavyVersion() && OfflineFileManager.isOfflineEnabled())
		{
			Profile offlineProfile = OfflineFileManager.getOfflineProfile();
			if (offlineProfile != null && !offlineProfile.isEmpty())
			{
				WIN_INIENTRY[] entries = offlineProfile.getAllSections();

				for (int i = 0; i < entries.length; ++i)
				{
					if (entries[i].getSection().equalsIgnoreCase("REMOTE PARAMS"))
					{
						this.applet.setValue(entries[i].getKey(), entries[i].getValue());
					}
				}
			}
		}

		if(new Boolean(this.applet.getUseProxy()).booleanValue())
		{
			configureProxy();
		}

		// Connect to the server.
		Resources.setLocale(this.applet.getLocale());
		GUIFactory.initDefaultFont(Resources.getLocale());

		CLabel text = GUIFactory.createLabel(Resources.loadFrameString("CONNECT_SERVER"), 0);
		connectLabel = GUIFactory.createLabel("... ", 0);
		Container container = (Container) GUIFactory.createPanel(new FlowLayout(FlowLayout.CENTER));
		container.add((Component) text);
		container.add((Component) connectLabel);
		text.setForeground(Color.black);
		connectLabel.setForeground(Color.green);

		this.applet.getContentPane().add(container);
		this.applet.getContentPane().validate();

		embedded = new Boolean(this.applet.getEmbedded()).booleanValue();

		// Install the prompts for the temp directory and the mailer path.
		promptTempDir();
		promptMailerPath();

		// In the desktop build with single-instance support, a primary instance hands its files to
		// the running window and then exits the JVM. Only the first file reuses the existing
		// window unless a new window is requested. The window is shown once, after the first file
		// or when there are no files.
		if (isHeavyVersion() && hostApplet != null && hostApplet.isSupportSingleInstance())
		{
			SingleInstanceManager singleInstance = SingleInstanceManager.get(this);

			if (singleInstance.isPrimary())
			{
				String[] fileList = getApplet().getFileNames();

				if (fileList.length != 0)
				{
					DocID docID;
					
					for (int i = 0; i < fileList.length; i++)
					{
						if (PathUtil.isLocalPath(fileList[i]))
						{
							docID = new DocID(fileList[i]);
						}
						else
						{
							docID = new DocID(fileList[i], getApplet().getDMSInfo());
						}

						singleInstance.openFile(docID, i > 0 || Boolean.TRUE.toString().equalsIgnoreCase(getApplet().getNewWindow()));
						
						if (i == 0)
						{
							singleInstance.showWindow();
						}
					}
				}
				else
				{
					singleInstance.showWindow();
				}

				System.exit(0);
			}
		}

		// The connecting label is removed from the applet even when connecting throws, so a failed
		// start leaves no stale progress text behind.
		try
		{
			connectToServer(); // connect to server.
		}
		finally
		{
			applet.getContentPane().remove(container);
			connectLabel = null;
		}

		// Logging is configured only after connecting, because the verbosity and log file come
		// from the server profile.
		configureLogging(); // configure messages

		// This must run after connectToServer, because initHeavyWeight may read the profile field
		// that the connection sets.
		initHeavyWeight();

		format = applet.getFormat();

		if (format == null || format.length() == 0)
		{
			format = "AUTO";
		}

		// Set up the frame's listeners.
		windowListener = new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent we)
			{
				boolean close = true;

				// The confirm dialog appears only in the desktop build, and only when child frames
				// exist. Any answer other than the cancel value (2) closes the frame.
				if (isHeavyVersion() && childFrames != null && childFrames.size() > 0)
				{
					int result = GUIFactory.createOptionPane().showConfirmDialog(VueFrame.this, 
						translateFrameString("CLOSE_CHILD_WINDOWS"), translateFrameString("JVUE_SHORTNAME"), 
						2);

					close = result != 2;
				}

				if (close)
				{
					// With an active system tray the window is only hidden and its file closed.
					// Otherwise the whole applet is destroyed.
					if (isSystemTrayActive())
					{
						closeWindow();
					}
					else
					{
						applet.destroy(true);
					}
				}
			}
			
			@Override
			public void windowStateChanged(WindowEvent we)
			{
				VueFrame.this.saveFrameState(we.getNewState());
			}
			
			// Focus makes this frame the active one for getRootFrame and persists its bounds and
			// state, so the profile follows the last used window.
			@Override
			public void windowGainedFocus(WindowEvent we)
			{
				VueFrame.this.setActiveChildFrame(VueFrame.this);
				VueFrame.this.saveFramePosition();
				VueFrame.this.saveFrameState(VueFrame.this.getExtendedState());
			}
		};
		addWindowListener(windowListener);
		addWindowStateListener(windowListener);
		addWindowFocusListener(windowListener);

		if (isHeavyVersion())
		{
			// Zero is the do-nothing close operation. Closing is left entirely to windowClosing,
			// which may cancel it.
			setDefaultCloseOperation(0);
		}

		setTitle(Resources.loadFrameString("JVUE_LONGNAME"));

		if (GUIFactory.isSwing())
		{
			VueBean.ENV_HINT = 1;
		}

		// Save the GUI file specified
		guiFile = getApplet().getGuiFile();

		// Any failure while building the first frame or opening the files is logged and turned
		// into IllegalStateException. The real cause reaches only the log.
		try
		{
			// Initialize the VueFrame. Passing null for default new file.
			initFrame((DocID) null);
		
			// Inform listeners that we now define default UI.
			getVueEventBroadcaster().notifyListeners(new VueEvent(1, 3, this, null));
			enableCollaboration();
			
			// Finally, open the given file(s).
			String[] files = getApplet().getFileNames();
			
			for (int i = 0; i < files.length; i++)
			{
				DocID docID;
				
				if (PathUtil.isLocalPath(files[i]))
				{
					docID = new DocID(files[i]);
				}
				else
				{
					docID = new DocID(files[i], getApplet().getDMSInfo());
				}
				
				// The first file opens in this frame. Every further file opens in its own child
				// frame.
				if (i == 0)
				{
					getVueController().setFile(docID, true, true, true);
				}
				else
				{
					new VueFrame(this, docID);
				}
			}
		}
		catch (Throwable ex)
		{
			Messages.error("Failed to build UI", ex);
			throw new IllegalStateException("No UI");
		}

		/*
		 * Now save the instance as a static property so we can access it later from JVue's static
		 * class.
		 */
		if (isEmbedded())
		{
			Util.putStaticProperty(applet, "VueFrame", this);
		}
		else
		{
			Util.putStaticProperty(this, "VueFrame", this);
		}
	}

	private String getBuildVersion()
	{
		String version = Resources.loadDialogString("__VERSION");

		if (version != null)
		{
			return version.replace(",", ".");
		}
		else
		{
			version = Resources.loadDialogString("_VERSION");

			if (version != null)
			{
				return version.replace(".\"", "").replace("\"", "");
			}
			else
			{
				return "Unknown";
			}
		}
	}

	private void logBuildInfo()
	{
		if (Messages.isInfoEnabled())
		{
			Messages.msg("JVM vendor : " + JavaVendor.getVendor());
			Messages.msg("JVM version: " + JavaVendor.getVersion());
			Messages.msg("OS name    : " + JavaVendor.getOSName());
			Messages.msg("OS version : " + JavaVendor.getOSVersion());
			Messages.msg("Max memory : " + Runtime.getRuntime().maxMemory() / 1024 + " K");
			Messages.msg("JVue Build : " + getBuildVersion() + " - " + Resources.loadDialogString("_BUILD") + "  (" + Resources.loadDialogString("_BUILDDATE") + ")");
		}
	}

	private void configureLogging()
	{
		if (!isHeavyVersion())
		{
			Profile p = getProfile();
			Messages.setVerbosity(p.getString("Logging", "VERBOSE", applet.getVerbose()));

			String logFile = p.getString("Logging", "LOGFILE", "");

			if ((logFile != null) && !logFile.trim().equals(""))
			{
				// Pass the applet - not the frame!
				applet.setLogger(logFile);
				logBuildInfo();
			}
		}
	}

	/*
	 * Constructs a child desktop frame that connects to the given parent frame's server
	 * and opens the given file in this new desktop frame.
	 */
	public VueFrame(VueFrame parent, DocID aDocID)
		throws Exception
	{
		super(parent.getTitle());

		this.parentFrame = parent; // parent of this child.

		// A child shares the parent's applet and server connection by reference. Only the profile
		// is copied, so option changes in the child do not leak into the parent.
		applet = parentFrame.applet; // direct share of reference.
		serverControl = parentFrame.serverControl; // direct share of server.
		// Child frames are always standalone windows, even when the parent is embedded in the
		// applet.
		embedded = false; // child is unembedded even if parent is.
		format = parentFrame.format;
		guiFile = parentFrame.guiFile;

		// Clone. Can't share profile with parent frame.
		setProfile(new Profile(parentFrame.getProfile()));

		// Set up the frame's listeners.
		this.windowListener = new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent we)
			{
				boolean close = true;

				if (isHeavyVersion() && childFrames != null && childFrames.size() > 0)
				{
					int result = GUIFactory.createOptionPane().showConfirmDialog(VueFrame.this, 
						translateFrameString("CLOSE_CHILD_WINDOWS"), translateFrameString("JVUE_SHORTNAME"),
						2);

					close = result != 2;
				}

				if (close)
				{
					// removeChildFrame also destroys the child's frame, views and broadcaster.
					parentFrame.removeChildFrame(VueFrame.this);
				}
			}

			@Override
			public void windowStateChanged(WindowEvent we)
			{
				VueFrame.this.saveFrameState(we.getNewState());
			}
			
			@Override
			public void windowGainedFocus(WindowEvent we)
			{
				VueFrame.this.setActiveChildFrame(VueFrame.this);
				VueFrame.this.saveFramePosition();
				VueFrame.this.saveFrameState(VueFrame.this.getExtendedState());
			}
		};
		addWindowListener(windowListener);
		addWindowStateListener(windowListener);
		addWindowFocusListener(windowListener);

		if (isHeavyVersion())
		{
			setDefaultCloseOperation(0);
		}

		// Initialize this new desktop frame from the parent, and add DocID to it.
		if (parentFrame != null)
		{
			initFrame(aDocID);

			parentFrame.addChildFrame(this); // add to the parent frame for tracking.

			/*
			 * If the parent's CollaborationBean is in session and we are the 
			 * controller, then enable collaboration.
			 */
			VueBean vueBean = getParentFrame().getActiveVueBean();
			
			if (vueBean != null)
			{
				CollaborationBean clbBean = vueBean.getCollaborationBean();
				
				// A new child joins an ongoing collaboration only when the parent is in session
				// and is the controller.
				if (clbBean != null && clbBean.isInSession() && clbBean.isController())
				{
					getVueController().setCollaborationEnabled(true);
				}
			}
		}
	}
	
	/*
	 * Sets the given frame as the current active child frame, propagating the setting all the
	 * way to the root frame. After this method is called, getRootFrame will return this
	 * frame as long as the parent frame is not reset or another child frame is not made
	 * the active one.
	 */
	private void setActiveChildFrame(VueFrame frame)
	{
		if (parentFrame != null)
		{
			parentFrame.setActiveChildFrame(frame);
		}
		else
		{
			this.topFrame = frame;
		}
	}
	
	/*
	 * Used internally to return the root frame.
	 */
	VueFrame getRootFrame()
	{
		if (parentFrame != null)
		{
			return parentFrame.getRootFrame();
		}
		
		return (topFrame != null) ? topFrame : this;
	}
	
	/*
	 * Load the UI from local file.
	 */
	private static final String loadUiFromFile(final String path)
	{
		// The read goes through Callback.invoke instead of being called directly. Keep that
		// wrapper when changing how the file is read.
		return (String) Callback.invoke(
				new Callback()
				{
					@Override
					public Object call()
					{
						return readLocalFile(path);
					}
				});
	}
	
	/**
	 * Returns null when the file is missing, empty or unreadable. The caller then asks the server
	 * for the UI instead. Characters are decoded with the platform default charset.
	 */
	private static final String readLocalFile(String path)
	{
		try
		{
			File localUiFile = new File(path);
			if (!localUiFile.exists())
			{
				return null;
			}
			if (localUiFile.length() > 0)
			{
				FileInputStream in = new FileInputStream(localUiFile);
				InputStreamReader r = new InputStreamReader(in);
				StringBuffer buffer = new StringBuffer();
				int c;
				while ((c = r.read()) >= 0)
				{
					buffer.append((char) c);
				}
				r.close();
				Messages.msg("Lodead local UI file " + path + " : " + buffer.length() + " chars");
				return buffer.toString();
			}
		}
		catch (Exception e)
		{
			Messages.error("Failed to open local UI file "+path, e);
			return null;
		}
		
		return null;
	}
		
	/*
	 * Change the UI loaded on the fly.
	 */
	public void setGUI(String name)
	{
		try
		{
			guiFile = name; // Save this for later.
			String xml = null;
			// If this is a local file, then get it straight from the client directory.
			if (name != null && name.startsWith("file://"))
			{
				int pre = name.lastIndexOf("\\");
				if (pre < 0)
				{
					pre = name.lastIndexOf("/");
				}
				String localUiFileName = name.substring("file://".length());
				if (pre > 0)
				{
					// The server is asked for the bare file name if the local file cannot be read.
					name = name.substring(pre + 1);
				}
				xml = VueFrame.loadUiFromFile(localUiFileName);
			}
			if (xml == null)
			{
				xml = getServerControl().sessionGetUI(name);
			}
			uiDefinition.setDefinition(xml);
			
			// Child frames get the same UI name, which may already be the stripped bare name, so
			// they may load it from the server.
			if (childFrames != null)
			{
				Enumeration e = childFrames.elements();
				
				while (e.hasMoreElements())
				{
					((VueFrame) e.nextElement()).setGUI(name);
				}
			}
		}
		catch (Exception e)
		{
			Messages.error("Error reading UI definition.", e); // Notify the trace.
		}
	}

	/*
	 * Change the existing UI part.
	 */
	void setUiPart(String xml, String part)
	{
		uiDefinition.setPart(xml, part);
	}
	
	/**
	 * The one and only place where we can construct the look and feel of the desktop.
	 */
	private void initFrame(DocID aDocID)
	{
		getContentPane().setLayout(new BorderLayout());

		setIconImage(Resources.loadImage("autovue.png"));

		// Build this desktop's event broadcasters.
		vueEventBroadcaster = new VueFrameEventBroadcaster();
		markupBroadcaster = new MarkupBroadcaster();
		collaborationEventBroadcaster = new CollaborationEventBroadcaster();

		// Locate this new VueFrame to the right and down a bit from the parent frame.
		if (parentFrame != null)
		{
			Point point = parentFrame.getLocation(); // outside the frame.

			int cx = 35, cy = 25; // shift right and down a bit for a child frame.
			point.translate(cx, cy);

			setLocation(point);
		}

		// Set up client view and controller now.
		vueController = new VueController(this);
		
		// Configure the default view:  Markup view.
		final MarkupView defaultView = new MarkupView(this);

		// Load the UI definition with broadcasting turned off.
		getVueEventBroadcaster().setBroadcast(false);
		// A frame builds its UI definition only once. Later calls keep the existing definition.
		if (uiDefinition == null)
		{
			uiDefinition = new UiDefinition(this);
			setGUI(guiFile);
		}	
		getVueEventBroadcaster().setBroadcast(true);

		enablePopupMenu(true);

		// Create VueBean for this VueFrame.
		final VueBean aBean = new VueBean(format);
		aBean.setUser(getServerControl().getUser());
		aBean.setInteractiveLoading(true);  // wants to know private file passwords if they exist.

		initVueBean(aBean);
		defaultView.setVueBean(aBean);
		// The default view is added without a refresh here. The deferred task below shows it only
		// when no file was opened.
		activateView(defaultView, false); // Set this as an active view but don't show it yet

		// Register actions and listeners.
		getVueEventBroadcaster().addFileListener(this);
		getVueEventBroadcaster().addViewListener(this);
		getVueEventBroadcaster().addMarkupListener(this);
		getVueEventBroadcaster().addStateListener(this);
		getMarkupBroadcaster().addMarkupEventListener(this);
		getClbEventBroadcaster().addCollaborationEventListener(this);
		
		setFrameProperty("TOOLTIP_MANAGER", new STooltipManager(this));

		// Time to show the file.
		if (aDocID != null)
		{
			getVueController().setFile(aDocID, false);
		}

		registerFileListeners();
		
		final String file = getActiveVueBean().getFile();

		// Showing, positioning and the single-instance ready flag are deferred to the UI thread so
		// they happen after the constructor has finished. Init errors are reported to the applet
		// and then rethrown.
		GUIFactory.getUtilities().invokeLater(
			new Runnable()
			{
				public void run()
				{
					if (file == null || file.trim().length() == 0)
					{
						try
						{
							switchToView(defaultView);
						}
						catch (RuntimeException ex) 
						{
							VueFrame.this.getApplet().onInitError(ex);
							
							throw ex;
						}
						catch (Error ex) 
						{
							VueFrame.this.getApplet().onInitError(ex);
							
							throw ex;
						}
					}
					
					if (!isEmbedded())
					{
						// Restore the last frame position if possible, else pack the frame as it is.
						if (!restoreFramePosition())
						{
							pack();
						}
						
						setVisible(true);
						
						getActiveVueBean().showFile(true);
					}
					else // hide this frame and bring the enclosing frame to the front.
					{
						setVisible(false);
						dispose();
						getTopLevelParentFrame().requestFocus();
					}
					
					if (isHeavyVersion() && getParentFrame() == null && hostApplet != null && hostApplet.isSupportSingleInstance())
					{
						SingleInstanceManager.get(VueFrame.this).setReady(true);
					}
					
					// The position listener is added only after the first layout, so the initial
					// pack or restore is not saved as a user move.
					componentListener = new FramePositionListener();
					
					addComponentListener(componentListener);
				}
			}); 
	}

	/**
	 * Simple utility method to get the frame's hands on the JVue applet.
	 */
	public JVue getApplet()
	{
		return applet;
	}

	public VueFrame getParentFrame()
	{
		return parentFrame;
	}

	/**
	 * Called by the child frame to register itself.
	 */
	private void addChildFrame(VueFrame aChildFrame)
	{
		if (childFrames == null)
		{
			childFrames = new Vector();
		}

		childFrames.addElement(aChildFrame);
	}

	/**
	 * Unregisters a child frame.
	 */
	public void removeChildFrame(VueFrame aChildFrame)
	{
		VueBean childBean = aChildFrame.getActiveVueBean();
		
		if (childBean != null)
		{
			CollaborationBean childClbBean = childBean.getCollaborationBean();
			
			if (childClbBean != null)
			{
				VueBean parentBean = getActiveVueBean();
				
				if (parentBean != null)
				{
					CollaborationBean parentClbBean = parentBean.getCollaborationBean();
					
					if (parentClbBean != null)
					{
						parentClbBean.removeChild(childClbBean);
					}
				}
			}	
		}
	
		// This assumes childFrames exists, which holds for any frame that addChildFrame
		// registered.
		childFrames.removeElement(aChildFrame);
		aChildFrame.destroyChildFrame();
	}

	public void removeAllChildFrames()
	{
		if (childFrames == null)
		{
			return;
		}

		Enumeration e = childFrames.elements();

		while (e.hasMoreElements())
		{
			((VueFrame) e.nextElement()).destroyChildFrame();
		}

		// The list is dropped after every child is destroyed. A new list is created on the next
		// addChildFrame.
		childFrames = null;
	}

	public VueFrame[] getChildFrames()
	{
		// Returns null, not an empty array, when there are no children.
		if (childFrames == null || childFrames.size() == 0)
		{
			return null;
		}

		VueFrame[] frames = new VueFrame[childFrames.size()];
		childFrames.copyInto(frames);

		return frames;
	}

	public Frame getTopLevelParentFrame()
	{
		if (!isEmbedded())  // I am the top level.
		{
			return this;
		}
		else
		{
			/*
			 * If embedded, return the outermost enclosing AWT frame, starting from the
			 * applet's (or the host's container) parent.
			 */
			Component c = getApplet().getParent();
			
			if (hostApplet != null)
			{
				c = hostApplet.getContainerParent();
			}
			
			Frame f = this;

			// Walk up the parent components and keep the last frame found.
			while (c != null)
			{
				if (c instanceof Frame)
				{
					f = (Frame) c;
				}

				c = c.getParent();
			}

			return f;
		}
	}

	private void configureProxy()
	{
		try
		{
			System.getProperties().put("proxySet", new Boolean(true));
			System.getProperties().put("proxyHost", getApplet().getCodeBase().getHost());
			System.getProperties().put("proxyPort", new Integer(getApplet().getCodeBase().getPort()));
		}
		catch (Exception e)
		{
			Messages.error("Unable to set up proxy properties. Connection may fail.");
		}
	}

	private String getConnectionString(Profile p)
	{
		String connStr = "";
		boolean isOffline = p.getBoolean("Work Offline", "IsOffline", true);
		String offlineConn = p.getString("Work Offline", "OfflineConnection", "");
		String onlineConn = p.getString("Work Offline", "OnlineConnection", "");

		if (offlineConn.length() > 0 && onlineConn.length() > 0)
		{
			if (isOffline) {
				connStr = offlineConn;
			} else {
				connStr = onlineConn + ";" + offlineConn;
			}

			return connStr;
		}
		return null;
	}

	private String getOfflineConnectionString(Profile p)
	{
		String connStr = p.getString("Work Offline", "OfflineConnection", "");
		return connStr;
	}

	public static boolean isHeavyVersion()
	{
		return "true".equalsIgnoreCase(System.getProperty("autovue.desktop"));
	}

	/**
	 * Connects to the first reachable host, trying the host list up to 5 times.
	 */
	private void connectToServer()
		throws Exception
	{
		String connStr = getApplet().getJVueServer();
		// An empty server setting falls through to the default local socket host. A missing
		// setting (null) uses the code base host instead.
		String hosts = new String(connStr == null ? getApplet().getCodeBase().getHost() : connStr);
		
		// Use default if nothing found.
		if (hosts == null || hosts.length() == 0)
		{
			hosts = "socket://localhost:5099";
		}
		
		Messages.msg("Hosts: " + hosts);
		
		String user = getApplet().getUserName();

		// The user name falls back to the OS account, then to "guest" if that is missing or empty.
		if (user == null || user.equals(""))
		{
			try
			{
				user = System.getProperty("user.name");
			}
			catch (Exception e)
			{
				user = "guest";
			}
			
			if (user == null || user.length() == 0)
			{
				user = "guest";
			}
		}
		
		// Connect to the server. Exceptions may be thrown.
		serverControl = new ServerControl();

		getServerControl().setCookieProvider(getApplet());
		getServerControl().addPropertyChangeListener(this);
		getServerControl().setJobGroup(JobGroup.getRootJobGroup(this));
		
		String cookieForwarding = getApplet().getCookieForwarding();
		
		if ("true".equalsIgnoreCase(cookieForwarding))
		{
			getServerControl().setCookieForwarding(true);
		}
		else if ("false".equalsIgnoreCase(cookieForwarding))
		{
			getServerControl().setCookieForwarding(false);
		}
		else
		{
			// true by default if nothing was set.
			getServerControl().setCookieForwarding(true);
			
			// Assume list of cookies names separated by ";".
			getServerControl().setForwardedCookies(StringSplitter.split(cookieForwarding, ";"));
		}
		
		/*
		 * Set an external credential obtainer if one has been provided.
		 */
		getServerControl().setCredentialObtainer(getCredentialObtainer());
		
		boolean good = false;
		Exception lastError = null;
		
		if (isHeavyVersion() && hosts.indexOf("direct://") != -1)
		{
			Profile offlineProfile = OfflineFileManager.getOfflineProfile();
			if (offlineProfile != null && !offlineProfile.isEmpty())
			{
				String connectionString = this.getConnectionString(offlineProfile);
				// A null connection string means the offline profile lacks either the offline or
				// the online connection, so the hosts given by the applet are kept.
				if (connectionString != null)
				{
					hosts = connectionString;
				}
			}

			// check online connection. If offline then use offline connection.
			if (!hosts.startsWith("direct://") && !new ConnectionChecker(this).isServerReachable())
			{
				String offlineConnectionString = offlineProfile != null ? this.getOfflineConnectionString(offlineProfile) : null;
				if (offlineConnectionString != null)
				{
					hosts = offlineConnectionString;
				}
			}
		}

		// Each of up to five passes walks the whole semicolon-separated host list in order. The
		// first successful connect sets good and stops both loops. A DMSRemoteException aborts
		// every remaining pass at once, because the server rejected the credentials. For example,
		// "a;b" with both hosts down makes ten attempts before the last exception is rethrown.
		loop:for (int outerTryNo = 0; outerTryNo < 5; outerTryNo++)
		{
			StringTokenizer st = new StringTokenizer(hosts, ";");

			while (st.hasMoreTokens() && good == false)
			{
				String aConnStr = st.nextToken();
				Messages.msg("Trying host: " + aConnStr);

				// Do the connection now:
				getServerControl().setHost(aConnStr);
				// connectLabel only exists during the constructor's connect phase. The constructor
				// nulls it in a finally block, so this method must not be called after
				// construction.
				connectLabel.setText(aConnStr);
				applet.getContentPane().validate();
				
				try
				{
					getServerControl().connect();
					Messages.msg("Using host: " + aConnStr);
					getServerControl().setDMSInfo(applet.getDMSInfo());
					getServerControl().setAuthorizationHandler(this);
					getServerControl().setUser(user);						

					// Inform the server of the client's UI language preference.
					Locale locale = applet.getLocale();
					if (locale == null)
					{
						locale = Locale.getDefault();
					}
					if (locale != null)
					{
						getServerControl().setClientLocale(locale.getLanguage());
					}
					getServerControl().setAllowedFormatClasses(applet.getAllowedFormatClasses());
					getServerControl().sessionOpen();
					good = true;
					// Load configuration profile from server.
					setProfile(getServerControl().getProfile());

					// Set profile in Resources.
					Resources.setProfile(getProfile());
				}
				catch (DMSRemoteException e)
				{
					Messages.msg("Failed to connect to " + aConnStr + ".  Server did not recognize credentials.", e);
					lastError = e;
					break loop;
				}
				catch (Exception e)
				{
					Messages.msg("Failed to connect to :" + aConnStr, e);
					lastError = e;
				}
			}
		}   // end outer-try loop

		// When no host was tried at all, lastError stays null, so nothing is thrown and serverControl
		// keeps its unconnected instance. Callers must not assume a connected server just because
		// no exception came back.
		if (!good && lastError != null)
		{
			// Release this pointer.
			serverControl = null;

			throw lastError;
		}
	}

	/**
	 * Simple utility method to get the frame's hands on the core VueBean controller.
	 */
	public VueController getVueController()
	{
		return this.vueController;
	}

	/**
	 * Gets the server control.
	 */
	public ServerControl getServerControl()
	{
		return this.serverControl;
	}

	/**
	 * Sets the profile used for this frame.
	 */
	private void setProfile(Profile p)
	{
		this.profile = p;
	}

	/**
	 * Returns the frame's profile, or the server's profile if none is set.
	 */
	public Profile getProfile()
	{
		// The server profile is used until this frame has its own profile.
		return (profile != null ? profile : getServerControl().getProfile());
	}

	public final ProductInfo getProduct()
	{
		return ProductInfo.get();
	}

	/**
	 * Determines if this frame is embedded in the applet.
	 */
	public boolean isEmbedded()
	{
		return embedded;
	}

	/**
	 * Gets the heavyweight flag.
	 */
	private boolean isHeavyWeight()
	{
		return heavyWeight;
	}

	/**
	 * 
	 * @see com.melsanor.gui.SFrame#getContentPane()
	 */
	@Override
	public Container getContentPane()
	{
		return getCRootPane().getContentPane();
	}

	/**
	 * 
	 * @see com.melsanor.gui.SFrame#getGlassPane()
	 */
	@Override
	public Component getGlassPane()
	{
		return getCRootPane().getGlassPane();
	}

	/**
	 * 
	 * @see com.melsanor.gui.SFrame#getCRootPane()
	 */
	@Override
	public CRootPane getCRootPane()
	{
		if (isEmbedded())
		{
			return hostApplet.getCRootPane();
		}
		else
		{
			return super.getCRootPane();
		}
	}

	/**
	 * 
	 * @see com.melsanor.gui.SFrame#getParent()
	 */
	@Override
	public Container getParent()
	{
		if (isEmbedded())
		{
			return applet != null ? applet.getParent() : null;
		}
		else
		{
			return super.getParent();
		}
	}

	/**
	 * Loads a frame resource string.
	 */
	String translateFrameString(String key)
	{
		return Resources.loadFrameString(key);
	}

	/**
	 * Returns the corresponding popup menu for the given name.
	 */
	public CPopupMenu getPopupMenu(String popupName)
	{
		CPopupMenu menu = null;
		if (popupName != null)
		{
			menu = uiDefinition.getPopupMenu(popupName);
		}
		return menu;
	}

	/**
	 * Enables or disables the GUI's popup menus at will.
	 */
	public void enablePopupMenu(boolean val)
	{
		this.popupEnabled = val;
	}

	private boolean isPopupEnabled()
	{
		return popupEnabled;
	}

	/**
	 * Adds popup trigger.
	 */
	public void addPopup(PopupTrigger trigger, Component c)
	{
		if (c == null || trigger == null)
		{
			return;
		}

		popupTriggers.put(c, trigger);

		if (trigger instanceof BeanPopupTrigger)
		{
			VueMouseToolManager mm = ((BeanPopupTrigger) trigger).getMouseToolManager();

			// The listener is removed before it is added, so calling addPopup again for the same
			// bean or component never registers it twice.
			mm.removeMouseListener(7, popupMouseListener);
			mm.setMouseListener(7, popupMouseListener);
		}
		else
		{
			c.removeMouseListener(popupMouseListener);
			c.addMouseListener(popupMouseListener);
		}
	}

	/**
	 * Removes the popup trigger from the given component.
	 */
	void removePopup(Component c)
	{
		if (c == null)
		{
			return;
		}

		PopupTrigger t = (PopupTrigger) popupTriggers.remove(c);

		if (t != null && t instanceof VueBean)
		{
			VueMouseToolManager mm = ((VueBean) t).getMouseToolManager();

			mm.removeMouseListener(7, popupMouseListener);
		}
		else
		{
			c.removeMouseListener(popupMouseListener);
		}
	}

	/**
	 * Utility method to get the Trigger from the given component.
	 */
	public PopupTrigger getTrigger(Component c)
	{
		return (PopupTrigger) ((PopupTrigger) popupTriggers.get(c));
	}

	/**
	 * Returns a list of the views associated with this desktop frame.
	 */
	public Vector getViews()
	{
		return views;
	}

	/**
	 * Adds a view for the given view.
	 */
	void addView(FrameView aView)
	{
		activateView(aView, true);
	}

	private void activateView(FrameView aView, boolean show)
	{
		if (views == null)
		{
			views = new Vector();
		}

		// The view is appended last, so removeView falls back to the most recently added remaining
		// view.
		if (aView != null)
		{
			aView.deactivate();
			showView(aView, show);  // show the new view
			views.addElement(aView); // add to this frame
			aView.activate();   // Activate new view.
		}
	}

	/**
	 * Removes the given view from the GUI's list of views.
	 */
	void removeView(FrameView aView)
	{
		views.removeElement(aView);
		aView.dispose();

		int count = views.size();

		if (count > 0)  // Switch back to last.
		{
			FrameView lastActive = (FrameView) views.elementAt(count - 1);

			switchToView(lastActive);
		}
	}

	/**
	 * Returns the currently active view.
	 */
	public FrameView getActiveView()
	{
		return activeView;
	}

	private void switchToView(FrameView aView)
	{
		showView(aView, true);
	}

	private void showView(FrameView aView, boolean refresh)
	{
		setTitle(aView.getTitle());
		aView.setVisible(true);

		// Only view containers are replaced in the center panel. A container counts as one when
		// its first child is a FrameView, so toolbars placed in the center panel stay.
		if (activeView != aView)
		{
			// Remove any view container currently in the center area.
			Component[] comps = getCenterPanel().getComponents();

			for (int mm = 0; comps != null && mm < comps.length; mm++)
			{
				if (comps[mm] instanceof Container)
				{
					Container cont = (Container) comps[mm];

					Component[] children = cont.getComponents();

					if (children.length > 0 && children[0] instanceof FrameView)
					{
						getCenterPanel().remove(comps[mm]);
					}
				}
			}

			CPanel centerContainer = GUIFactory.createPanel();
			centerContainer.setLayout(new BorderLayout());
			centerContainer.setBorder(GUIFactory.createBevelBorder(1, Color.lightGray, Color.gray));
			centerContainer.setOpaque(false);
			centerContainer.add(aView, BorderLayout.CENTER);

			getCenterPanel().add((Component) centerContainer, BorderLayout.CENTER);
		}

		activeView = aView;

		if (refresh)
		{
			refreshView();
		}

		VueEvent e = new VueEvent(VueEvent.FILEEVENT, VueEvent.ONACTIVEVIEW, this, null);
		getVueEventBroadcaster().notifyListeners(e);
	}

	/**
	 * Returns the Vue Bean of the currently active view.
	 */
	public VueBean getActiveVueBean()
	{
		// This assumes an active view. That holds once initFrame has run, and until clearViews is
		// called.
		return getActiveView().getVueBean();
	}

	/**
	 * Opens the file into the vue view.
	 */
	void openFile(DocID docID)
	{
		getVueController().setFile(docID);
	}

	/**
	 * Compare the currently loaded file with the given file.
	 */
	public void setCompareFile(DocID aNewFile)
	{
		if (!getProduct().isFileCompareSupported())  // Error out.
		{
			throw new UnsupportedFeatureException("File Compare not supported.");
		}

		// Save current view and launch the compare state.
		VueBean activeBean = getActiveVueBean();
		// Make local constants for inner-class use.
		final VueBean leftBean = activeBean;
		final VueBean rightBean = new VueBean(getFormat());
		rightBean.setInteractiveLoading(true);  // wants to know private file passwords if they exist.

		final CompareVueBean compareBean = new CompareVueBean(leftBean, rightBean);
		final CompareView compareView = new CompareView(this, leftBean, rightBean, compareBean);

		/*
		 * 1. Save overlay status to restore it when leaving compare mode.
		 * 2. For all active overlays, remove them from view during compare.
		 */
		OverlayInfo[] overs = getOverlayInfos(activeBean);

		// Remove all overlays for compare.
		Overlay[] removeOverlays = activeBean.getOverlays();
		
		if (removeOverlays != null && removeOverlays.length > 0)
		{
			for (int x = 0; x < removeOverlays.length; x++)
			{
				activeBean.removeOverlay(removeOverlays[x]);
			}
		}

		// Record history needs.
		compareView.setHistoryEntry(new HistoryEntry(activeBean.getDocID(), 
			activeBean.getController().getViewState(), null, overs));

		initVueBean(rightBean);  // register services.
		initVueBean(compareBean);    // register services.

		boolean done = false;

		// Synchronize pages between the two files if requested.
		boolean synchronizePages = 
			getProfile().getBoolean("Options", "SynchronizePages", false);

		// 3D pages are compared in the existing bean when the 3D controller accepts the file.
		// Otherwise, or for 2D pages, the file loads in the right bean.
		if (activeBean.is3dPage())
		{
			PAN_CtlCompareFile compareFile = new PAN_CtlCompareFile(aNewFile);

			if (synchronizePages)
			{
				compareFile.setPage(leftBean.getPage());
			}

			if (activeBean.getController().get3DController().compare3DFile(compareFile))
			{
				done = true;
				compareBean.setup3DCompare();
			}
		}

		if (!done) // for 2D jobs.
		{
			rightBean.setFile(aNewFile);

			if (synchronizePages)
			{
				PAN_CtlFileInfo rightInfo = rightBean.getFileInfo();
				int rightPageCount = rightInfo.getPagesNumber();

				// The page is synchronized only if the left page exists in the right file. For
				// example, page 5 against a 3-page file keeps the right bean on its own page.
				if (leftBean.getPage() <= rightPageCount)
				{
					rightBean.setPage(leftBean.getPage());
				}
			}
		}

		// Run the GUI work on the UI thread.
		Runnable uiLoader = new Runnable()
			{
				public void run()
				{
					addView(compareView);
					leftBean.getController().zoomFit();
					rightBean.getController().zoomFit();
					compareBean.getController().zoomFit();
				}
			};

		// The view is added on the UI thread. invokeAndWait is used so the frame is in compare
		// mode when this method returns, and it is skipped when already on that thread.
		try
		{
			if (GUIFactory.getUtilities().isEventDispatchThread())
			{
				uiLoader.run();
			}
			else
			{
				GUIFactory.getUtilities().invokeAndWait(uiLoader);
			}
		}
		catch (Throwable t)
		{
			Messages.error("Failed to enter compare mode", t);
		}
	}
	
	void exitCompareMode()
	{
		FrameView view = getActiveView();

		// Only a compare view can be exited. The history entry saved on entry restores the
		// original file, view and overlays.
		if (view instanceof CompareView)
		{
			closeCompareView((CompareView)view);
			
			Object entry = ((CompareView)view).getHistoryEntry();
			if (entry instanceof HistoryEntry)
			{
				restoreHistoryEntry((HistoryEntry)entry);
			}
		}
	}

	private void closeCompareView(CompareView view)
	{
		CompareVueBean compareBean = view.getCompareBean();

		if (compareBean.is3DMode())
		{
			compareBean.getController().get3DController().endCompare();		
			compareBean.reset3DCompare();
		}

		compareBean.reset3DClientArea();
		compareBean.destroy();
		view.getSecondBean().destroy();
		removeView(view);

		/*
		 * Switch back to other view saved.
		 */
		getActiveView().deactivate();
		getActiveView().setVueBean(getActiveVueBean());
		getActiveView().getVueBean().getViewer().setActive(true);

		// Reset the view of the current Vue Bean on the next main loop.
		GUIFactory.createUtilities().invokeLater(
			new Runnable()
			{
				public void run()
				{
					getActiveVueBean().getController().setDefaultView();
				}
			});
	}

	/**
	 * Returns the Vue event broadcaster for the entire GUI desktop.
	 */
	public VueEventBroadcaster getVueEventBroadcaster()
	{
		return this.vueEventBroadcaster;
	}

	/**
	 * Returns the markup event broadcaster for the entire GUI desktop.
	 */
	public MarkupBroadcaster getMarkupBroadcaster()
	{
		return this.markupBroadcaster;
	}

	/**
	 * Retrieves the collaboration event broadcaster.
	 */
	public CollaborationEventBroadcaster getClbEventBroadcaster()
	{
		return collaborationEventBroadcaster;
	}

	/**
	 * Utility method that returns the format the VueFrame is configured for.
	 */
	public String getFormat()
	{
		return format;
	}

	/**
	 * Pops out a dialog prompting the user for the DMS authorization items.
	 */
	public Authorization authorize(GUIElement[] elements)
	{
		Messages.msg("Processing authorization request");
		AuthorizationDialog dialog = new AuthorizationDialog(this);
		dialog.setElements(elements);
		Messages.msg("Showing dialog");
		dialog.show();
		Messages.msg("Response is " + dialog.getResult());

		// Returns null when the dialog is cancelled.
		return (dialog.getResult() ? dialog.getAuthorization() : null);
	}

	/**
	 * Handles prompting for secured markup files.
	 */
	public Authorization authorize(VueRemoteException e)
	{
		Authorization authorization = null;

		/*
		 * A secured markup file is being opened for which no password has been provided.
		 * We must prompt for the password of the secured markup document.
		 */
		if (e instanceof VueRemoteMarkupAccessException)
		{
			PasswordDialog dialog = new PasswordDialog(this);
			dialog.setDocName(((VueRemoteMarkupAccessException)e).getMarkupDocID().getDocName());
			dialog.setChild(HashSpec.propertyToHashSpec(((VueRemoteMarkupAccessException)e).getChild()));
			dialog.show();

			if (dialog.getResult())
			{
				authorization = dialog.getAuthorization();
			}

			dialog.close();
		}

		return authorization;
	}

	/**
	 * Pre-locate callback; no resource is located here.
	 */
	public String[] preLocate(PAN_RESOURCEINFO info, String location)
	{
		return null;
	}

	/**
	 * Prompts the user with a missing file dialog in the case a file cannot be located,
	 * if enabled in the profile.
	 */
	public String[] postLocate(PAN_RESOURCEINFO info, String location)
	{
		// Missing-resource prompting is off unless the profile turns it on.
		if (!getProfile().getBoolean("Options", "PROMPT_MISSING_RESOURCE", false))
		{
			return null;
		}

		Messages.msg("Notifying user for a missing resource");
		MissingResourceDialog missingDialog = new MissingResourceDialog(this, info, location);
		missingDialog.show();

		return (missingDialog.getResult() ?  new String[] { missingDialog.getResource() } : null);
	}

	/**
	 * Pops up a password request dialog for the current file and returns the
	 * encrypted password, or null if none was given.
	 */
	public byte[] getPasswordFromUser()
	{
		byte[] encryptedPassword = null;
		PasswordDialog passwordDialog = new PasswordDialog(this);
		passwordDialog.show();

		if (passwordDialog.getResult())
		{
			char[] password = passwordDialog.getPassword();

			if (password != null)
			{
				byte[] plainPassword = null;

				try
				{
					plainPassword = Crypto.toByteArray(password);
					encryptedPassword = Encrypter.getEncrypter().encrypt(plainPassword);
				}
				catch (Exception e)
				{
					encryptedPassword = null;
					Messages.msg("Failed to encrypt file password entered by user.", e);
					showPasswordError();
				}
				finally
				{
					// Both the typed characters and the plain bytes are wiped whatever the
					// outcome. Null is returned when encryption fails.
					Crypto.obliterate(password);
					Crypto.obliterate(plainPassword);
				}
			}
		}

		return encryptedPassword;
	}

	private void showPasswordError()
	{
		GUIFactory.createUtilities().invokeLater(
			new Runnable()
			{
				public void run()
				{
					String message = Resources.loadFrameString("ERROR_PASSWORD_PROCESSING");
					String title = Resources.loadFrameString("ERROR_ERROR");
					GUIFactory.createOptionPane().showMessageDialog(getActiveVueBean().getClientArea(), 
							message, title, 0);
				}
			});
	}

	/*
	 * Init bean.
	 */
	void initVueBean(VueBean aBean)
	{
		setupVueBean(aBean, true);
	}
	
	/*
	 * Inits a Vue Bean with this frame's server control.
	 */
	public void setupVueBean(VueBean aBean, boolean setListener)
	{
		setupVueBean(aBean, getServerControl(), setListener);
	}
	
	/*
	 * Inits a Vue Bean, per the given server control.
	 */
	public void setupVueBean(VueBean aBean, ServerControl aServerControl, boolean setListener)
	{
		// Control this bean.
		aBean.setServerControl(aServerControl);
		aBean.setDMSInfo(getApplet().getDMSInfo());
		aBean.setEMFEnabled(new Boolean(getApplet().getEnableEMF()));

		if (setListener)
		{
			aBean.setVueEventBroadcaster(vueEventBroadcaster);
		}

		aBean.setProfile(getProfile());

		if (isHeavyWeight())
		{
			Messages.msg("Using HeavyWeight client area");
			aBean.setClientAreaToHeavyWeight(true);
			GUIFactory.setHeavyWeightPopups(true);
		}
		else
		{
			GUIFactory.setHeavyWeightPopups(false);
		}
		
		// Set the popup menu for this bean:
		PopupTrigger t = new VueFrame.BeanPopupTrigger(aBean);
		// Every set-up bean gets its own popup trigger on its client area.
		addPopup(t, t.getPopupComponent(0));
		aBean.setRootJobGroup(JobGroup.getRootJobGroup(this));
		aBean.getController().setResourceLocator(this);
		aBean.getClientArea().addKeyListener(getCRootPane().getKeyListener());

		// Drag and drop target, not for the compare bean.
		if (!(aBean instanceof CompareVueBean))
		{
			getVueController().createDropTarget(aBean);
		}
	}

	/**
	 * Received on Vue file changed events.
	 */
	public void onFileEvent(VueEvent e)
	{
		updatePopupFor(e);

		switch (e.getEvent())
		{
			case VueEvent.ONSETFILE:
			{
				setTitle(getActiveView().getTitle());

				DocID docID = getActiveVueBean().getDocID();

				if (docID != null && docID.isPackageFile())
				{
					toggleMode(null, "MOBILE_PACK");
				}
				else
				{
					toggleMode("MOBILE_PACK", null);
				}
				break;
			}
			case VueEvent.ONSETTINGFILE:
			{
				getCRootPane().hideMenus();
				break;
			}
			case VueEvent.ONUPLOADWARNING:
			{
				GUIFactory.createOptionPane().showMessageDialog(getTopLevelParentFrame(),
					Resources.loadFrameString((String) e.getParameter()),
					Resources.loadFrameString("JVUE_SHORTNAME"), 2);
				break;
			}
			case VueEvent.ONQUERYPAGE:
			{
				// The button bar and menu bar may change, depending on allowed actions.
				updateToolBars(e);
				break;
			}
			case VueEvent.ONUINOTFOUND:
			{
				GUIFactory.createOptionPane().showMessageDialog(getTopLevelParentFrame(),
					Resources.loadFrameString("UI_NOTFOUND"),
					Resources.loadFrameString("JVUE_SHORTNAME"), 2);
				break;
			}
			case VueEvent.ONCLOSEFILE:
			{
				updateToolBars(e);
				setTitle(getActiveView().getTitle());
				break;
			}
			case 18:
			{
				PAN_CtlFileInfo i = getActiveVueBean().getFileInfo();
				
				if (i != null && i.getType() == 5 && "Unknown Format".equals(i.getDescription()) && 
					i.isFromMetafile() && getActiveVueBean().getDocID().isPackageFile())
				{
					GUIFactory.createOptionPane().showMessageDialog(getTopLevelParentFrame(),
						Resources.loadFrameString("ERROR_MOBILEPACK_OLD_METAFILE"),
						Resources.loadFrameString("JVUE_SHORTNAME"), 2);
				}
				break;
			}
			default:
			{
				break;
			}
		}
	}

	private void updatePopupFor(VueEvent e)
	{
		int eventCode = e.getEvent();

		// A new popup trigger is installed for the event's bean on events 4, 16 and 8, so the
		// popup follows the bean's current state.
		if (eventCode == 4 || eventCode == 16 || eventCode == 8)
		{
			Object src = e.getSource();

			if (src instanceof VueBean)   // reset the menu for this bean.
			{
				VueBean bean = (VueBean) src;
				PopupTrigger t = new BeanPopupTrigger(bean);
				addPopup(t, t.getPopupComponent(0));
			}
		}
	}

	private void refreshView()
	{
		updateToolBars((VueEvent)null);
	}
	
	private void updateToolBars(VueEvent e)
	{
		VueBean activeBean = getActiveVueBean();

		/*
		 * Events from beans other than the active view's beans are refused.
		 */
		if (e != null && e.getSource() != activeBean)
		{
			boolean processEvent = false;

			// Check Compare view special case.
			FrameView view = getActiveView();

			if (view instanceof CompareView)
			{
				CompareView cv = (CompareView) view;
				Object src = e.getSource();

				/*
				 * Event could come from one of several emitters:
				 * 1. Compare bean
				 * 2. One of the 2 sources
				 */
				if (cv.getCompareBean() == src ||
					cv.getSecondBean() == src ||
					cv.getFirstBean() == src)
				{
					processEvent = true;
				}
			}

			if (!processEvent)
			{
				Messages.debugMsg(20, "Not active view UI change refused " + e);
				return;
			}
		}

		/*
		 * See if we have a flipbook/sheetset based doc - if so, a different set of
		 * menu options exists.
		 */
		PAN_CtlFileInfo info = (e != null && e.getParameter() instanceof PAN_CtlFileInfo ? (PAN_CtlFileInfo)e.getParameter() : activeBean.getFileInfo());
		// The file hint bits choose the flipbook and sheet-set variants. A flipbook takes
		// precedence when both are set.
		boolean flipbook = (info != null && info.getType() == 2 &&
			(info.getHints() & 0x400) != 0);
		boolean sheetset = (info != null && info.getType() == 2 &&
			(info.getHints() & 0x180000) != 0);

		int mode = (flipbook ? 3 : sheetset ? 7 : 0);

		// The task oriented UI does not switch modes for markup or collaboration.
		boolean hasTaskUI = false;
		
		try 
		{ 
			hasTaskUI = isTaskOrientedUI();
		
		} 
		catch (Exception e0) 
		{
			// Do nothing
		}
		
		if (!hasTaskUI)
		{
			if (activeBean.isMarkupModeEnabled())
			{
				mode = flipbook ? 4 : sheetset ? 8 : 2;
			}
	
			CollaborationBean clb = getActiveVueBean().getCollaborationBean();

			// During a collaboration session the mode changes only in markup mode. Otherwise the
			// current toolbars are kept.
			if (clb != null && clb.isInSession())
			{ 
				if (!activeBean.isMarkupModeEnabled())
				{
					return;
				}
				else
				{
					mode = flipbook ? 6 : sheetset ? 9 : 5;
				}
			}
		}

		// Compare and preview views override every mode chosen above.
		if (getActiveView() instanceof CompareView)
		{
			if (((CompareView) getActiveView()).getCompareBean().is3DMode())
			{
				mode = 11;
			}
			else
			{
				mode = 1;
			}
		}
		else if (getActiveView() instanceof PreviewView)
		{
			mode = 10;
		}
		
		// Always change the menu bar and GUI toolbars at this central point per mode change.
		setMode(mode);
	}

	public void onMarkupEvent(VueEvent e)
	{
		switch (e.getEvent())
		{
			case VueEvent.ONENTERMARKUPMODE:
			{
				getActiveVueBean().getMarkupBean().setMarkupBroadcaster(getMarkupBroadcaster());
				// Set default user info.
				getVueController().initMarkupUserData(getActiveVueBean().getMarkupBean());
				getActiveVueBean().getMarkupBean().setProperty("FileBrowser", createFileOpenProvider());

				updateToolBars(e);

				toggleMode(null, "MARKUP");
				break;
			}
			case VueEvent.ONEXITMARKUPMODE:
			{
				updateToolBars(e);

				toggleMode("MARKUP", null);
				break;
			}
			default:
			{
				break;
			}
		}
	}
	
	public void onViewEvent(VueEvent e)
	{
		if (e.getEvent() == VueEvent.ONCLIENTAREACHANGED)
		{
			if (e.getParameter() instanceof Component)
			{
				removePopup((Component) e.getParameter());
			}
			
			if (e.getSource() instanceof VueBean)
			{
				// Set the popup menu for this bean.
				VueBean bean = (VueBean) e.getSource();
				PopupTrigger t = new BeanPopupTrigger(bean);
				addPopup(t, t.getPopupComponent(0));
			}
		}
		else if (e.getEvent() == VueEvent.ONARCHIVEROWCLICKED)
		{
			// Event 3052 carries the selected archive row. The entry opens in a new child frame in
			// a background job, and the bean stays in the opening state until that job ends.
			final int selectedLine = ((Integer) e.getParameter()).intValue();
			Messages.debugMsg("Open archive corresponding to row " + selectedLine);
			final VueBean activeBean = getActiveVueBean();
			final DocID curDocId = activeBean.getDocID();
			String archivedFileName = DocUrlUtil.getArchiveEntry(curDocId.getOriginalUrl(), selectedLine);
			final DocID archiveId = new DocID(archivedFileName);
			archiveId.setParent(curDocId);
			if (curDocId.isDMS())
			{
				String dmsDocId = DocUrlUtil.getArchiveEntry(curDocId.getDMSDocID(), selectedLine);
				archiveId.setDMSInfo(curDocId.getDMSInfo());
				archiveId.setDMSDocID(dmsDocId);
			}
			// The archive's cached entries are removed once the selected entry's id has been
			// built.
			DocUrlUtil.removeArchive(curDocId.getOriginalUrl());

			activeBean.setState("STATE_OPENING", "CLIENT_IDLE");
			Job job = new Job("Open archive file")
				{
					@Override
					public void doWork()
					{
						try
						{
							new VueFrame(VueFrame.this, archiveId);
						}
						catch (Exception ex)
						{
							Messages.error("Exception creating new frame ", ex);
						}
						finally
						{
							activeBean.setState("CLIENT_IDLE", "STATE_OPENING");
						}
					}
				};
			activeBean.getRootJobGroup().add(job);
		}		
	}

	public void onMarkupEvent(MarkupEvent e)
	{
		switch (e.getEvent())
		{
			case MarkupEvent.ONSELECTIONCHANGED:
			case MarkupEvent.ONMODECHANGED:
			{
				MarkupBean bean = getActiveVueBean().getMarkupBean();
				// Entity-edit mode is on when the markup bean's action mode is 'A' or an entity is
				// selected.
				if (bean != null && (bean.getActionMode() == 'A' || bean.selectionGetEntity() != null))
				{
					toggleMode(null, "MARKUP_ENTITY_EDIT");
				}
				else
				{
					toggleMode("MARKUP_ENTITY_EDIT", null);
				}
				break;
			}
			default:
			{
				break;
			}
		}
	}

	/*
	 * Append the message, separating messages with newlines for display on the UI's
	 * message popup dialog.
	 */
	private final static void appendMessage(StringBuffer sb, String message)
	{
		if (message != null)
		{
			// Each message is first looked up as a frame resource key. An unknown key is shown as
			// it is, and messages are joined with newlines. A null parameter gives an empty
			// string.
			String s = Resources.loadFrameString(message);
			
			if (s == null)
			{
				s = message;
			}
			
			if (sb.length() > 0)
			{
				sb.append("\n");
			}
			
			sb.append(s);
		}
	}
	
	public final static String parseStateErrorParameter(Object parameter)
	{
		StringBuffer sb = new StringBuffer();
		
		if (parameter instanceof String)
		{
			appendMessage(sb, (String) parameter);	
		}
		else if (parameter instanceof String[])
		{
			String[] msgs = (String[]) parameter;
			
			for (int i = 0; i < msgs.length; i++)
			{
				appendMessage(sb, msgs[i]);	
			}
		}
		else if (parameter instanceof VueErrorState)
		{
			VueErrorState errorState = (VueErrorState) parameter;
			
			// This error is formatted with its second entry as the argument. Every other error
			// state lists all of its entries.
			if ("ERROR_FILENOTFETCHED".equals(errorState.getError(0)))
			{
				MessageFormat format = new MessageFormat(Resources.loadFrameString(errorState.getError(0)));
				sb.append(format.format(new Object[] { errorState.getError(1) }));	
			}
			else
			{
				for (int i = 0; i < errorState.getErrorCount(); i++)
				{
					appendMessage(sb, errorState.getError(i));	
				}
			}
		}
		else
		{
			if (parameter != null)
			{
				sb.append(parameter + "");
			}
		}
		
		return sb.toString();
	}
	
	public void onStateEvent(VueEvent e)
	{
		if (e.getEvent() == VueEvent.ONFILEERROR)
		{
			final Object parameter = e.getParameter();

			String event = null;

			Throwable errorDetail = null;
			
			if (parameter instanceof String)
			{
				event = (String) parameter;
			}
			else if (parameter instanceof String[])
			{
				String[] msgs = (String[]) parameter;

				if (msgs.length > 0)
				{
					event = msgs[0];
				}
			}
			else if (parameter instanceof VueErrorState)
			{
				event = ((VueErrorState) parameter).getError(0);
				errorDetail = ((VueErrorState) parameter).getErrorDetail();
			}
			
			/*
			 * Known file errors are shown to the user, anything else is only logged.
			 */
			if ("FILE_NOTFOUND".equals(event) || "FILE_FORMAT_NOT_SUPPORTED".equals(event) ||
				"FILE_ERROR".equals(event) || "ERROR_SERVER".equals(event) || "FILE_NOTUPLOADED".equals(event) ||
				"ERROR_FILENOTFETCHED".equals(event) || "FILE_NOTSUPPORTED".equals(event) || "OUT_OF_MEMORY_WARNING".equals(event) ||
				"OUT_OF_MEMORY_ERROR".equals(event) || "FILE_ACCESS_DENIED".equals(event) || "PACKAGEFILE_IS_EXPIRED".equals(event) || 
				"ERROR_3DNOTSUPPORTED".equals(event) || "PAGE_NOTLOADED".equals(event))
			{
				final String message = parseStateErrorParameter(parameter);
				final Throwable error = errorDetail;
				final boolean warning = "OUT_OF_MEMORY_WARNING".equals(event);

				// Dialogs are deferred to the UI thread because state events may arrive from other
				// threads.
				GUIFactory.createUtilities().invokeLater(
					new Runnable()
					{
						public void run()
						{
							if (error != null)
							{
								new ErrorDialog(VueFrame.this, message, error).show();
							}
							else
							{
								VueBean bean = getActiveVueBean();

								if (bean != null)
								{
									COptionPane op = GUIFactory.createOptionPane();

									if (warning)
									{
										op.showMessageDialog(bean.getClientArea(), message,
											Resources.loadFrameString("JVUE_SHORTNAME"),
											2);
									}
									else
									{
										op.showMessageDialog(bean.getClientArea(), message,
											Resources.loadFrameString("ERROR_ERROR"),
											0);
									}
								}
							}
						}
					});
			}
			else
			{
				Messages.msg("ONFILEERROR = " + event);
			}
		}
		else if (e.getEvent() == VueEvent.ONREMOTEEXCEPTION)
		{
			final Object parameter = e.getParameter();
			
			if (parameter instanceof DMSRemoteException)
			{
				GUIFactory.createUtilities().invokeLater(
					new Runnable()
					{
						public void run()
						{
							VueBean bean = getActiveVueBean();

							if (bean != null)
							{
								GUIFactory.createOptionPane().showMessageDialog(bean.getClientArea(), 
									((DMSRemoteException) parameter).getMessage(),
									Resources.loadFrameString("ERROR_ERROR"),
									0);
							}
						}
					});
			}
		}
	}

	/**
	 * Event listener for changes in collaboration module state. Use event data to trigger menu and toolbar changes
	 * wherever possible.
	 */
	public void onCollaborationEvent(CollaborationEvent p_event)
	{
		switch (p_event.getEvent())
		{
			case CollaborationEvent.ONINITSESSION:
			{
				toggleMode(null, "COLLABORATION");
				refreshView();
				break;
			}
			case CollaborationEvent.ONJOINSESSION:
			{
				toggleMode(null, "COLLABORATION");
				refreshView();			
				break;
			}
			case CollaborationEvent.ONLEAVESESSION:
			{
				toggleMode("COLLABORATION", null);
				refreshView();
				break;
			}
			case CollaborationEvent.ONREMOTEVUEEVENT:
			{
				RemoteViewEvent remoteEvent = (RemoteViewEvent)p_event.getParameter();
				switch (remoteEvent.getEvent())
				{
					case RemoteViewEvent.ONCHILDEVENT:
					{
						Object param = remoteEvent.getParameter();
						if (param instanceof ClbBeanInfo)
						{
							ClbBeanInfo clbInfo = (ClbBeanInfo)param;
	
							ClbBeanID inClbBeanID = clbInfo.getClbBeanID();
							int state = clbInfo.getCommand();
	
							VueFrame frame2 = null;
	
							//
							// Find out if there is a Child with the incoming ClbBeanID.
							//	
							VueFrame[] vueFrames = getChildFrames();
							if (vueFrames != null && vueFrames.length > 0)
							{				
								VueFrame vueFrame = null;
								CollaborationBean collabBean = null;
	
								for (int i = 0; i < vueFrames.length; i++)
								{
									vueFrame = (VueFrame)vueFrames[i];
	
									collabBean = vueFrame.getActiveVueBean().getCollaborationBean();
	
									if (collabBean != null &&
										collabBean.getClbBeanID().equals(inClbBeanID) == true)
									{
										frame2 = vueFrame;
										break;
									}
								}
							}
	
							// For a remote bean event, command 1 opens a child frame for a new
							// collaboration bean id unless one already exists. Command 2 closes
							// the matching child.
							if (state == 1)
							{
								//
								// If frame found then don't open a new frame, else open a new frame.
								//
								if (frame2 == null)
								{
									try
									{
										VueFrame newVueFrame = new VueFrame(this, null);
										newVueFrame.getVueController().setCollaborationEnabledInternal(true, inClbBeanID);
									}
									catch (Exception e1)
									{
										Messages.error("Failed to create child frame", e1);
									}
									
								}

							}
							else if (state == 2)
							{
								//
								// If frame is found then close the frame else do nothing.
								//
								if (frame2 != null)
								{
									removeChildFrame(frame2);						
								}
							}
						}
						break;
					}
					default:
						break;
				}
				break;
			}
			default:
			{
				break;
			}
		}
	}

	/*
	 * Removes the menu bar, the toolbar panels and, if asked, the status bars.
	 */
	private void removeToolBars(boolean removeStatusBars)
	{
		getCRootPane().setCMenuBar(null);

		// Remove everything from the center area except the view containers.
		Component[] comps = getCenterPanel().getComponents();

		for (int i = 0; comps != null && i < comps.length; i++)
		{
			if (comps[i] instanceof Container)
			{
				Container cont = (Container) comps[i];
				Component[] children = cont.getComponents();

				// Only non-view containers are removed, the opposite of showView, so the view
				// survives a mode switch.
				if (children.length == 0 || !(children[0] instanceof FrameView))
				{
					getCenterPanel().remove(cont);
				}
			}
		}

		if (headerPanel != null)
		{
			getContentPane().remove((Component) headerPanel);
			headerPanel = null;
		}

		if (westPanel != null)
		{
			getContentPane().remove((Component) westPanel);
			setPanelToolBarsVisible(westPanel, false);

			// Dispose the dialogs holding visible tabbed panes.
			List toolBars = uiDefinition.getToolBars();

			if (toolBars != null)
			{
				for (CToolBar bar : (List<CToolBar>) toolBars)
				{
					if (bar instanceof CTabbedPane && ((Component) bar).isVisible())
					{
						Component parent = ((Component) bar).getParent();

						// Visible tabbed panes shown in dialogs have those dialogs disposed, so no
						// floating window outlives the toolbar.
						while (parent != null)
						{
							parent = parent.getParent();

							if (parent instanceof Dialog)
							{
								((Dialog) parent).dispose();
								break;
							}
						}
					}
				}
			}

			westPanel = null;
		}

		if (eastPanel != null)
		{
			getContentPane().remove((Component) eastPanel);
			eastPanel = null;
		}

		if (southPanel != null)
		{
			if (statusBar != null && removeStatusBars)
			{
				southPanel.remove((Component) statusBar);
			}

			if (auxStatusBar != null && removeStatusBars)
			{
				southPanel.remove((Component) auxStatusBar);
			}

			getContentPane().remove((Component) southPanel);
			southPanel = null;
		}
	}

	/*
	 * Switches the UI to the given mode. Returns false if nothing was changed.
	 */
	private boolean setMode(int mode)
	{
		if (uiDefinition == null)
		{
			return false;
		}

		// An undefined mode falls back to the current mode, or to mode 0 if none is set. Listeners
		// are told about the missing UI only outside the task UI.
		if (!uiDefinition.isModeDefined(mode))
		{
			if (!isTaskOrientedUI())
			{
				VueEvent e = new VueEvent(VueEvent.FILEEVENT, VueEvent.ONUINOTFOUND, this);
				getVueEventBroadcaster().notifyListeners(e);
			}

			// Fall back to the current mode.
			mode = uiDefinition.getMode() < 0 ? 0 : uiDefinition.getMode();
		}

		// Re-applying the mode already in use is skipped, which avoids tearing down and rebuilding
		// all toolbars.
		if (uiDefinition.getMode() == mode && uiDefinition.isApplied())
		{
			return false;
		}

		Messages.debugMsg("Changing mode to: " + uiDefinition.modeName(mode));

		getCRootPane().hideMenus();
		removeToolBars(true);

		if (isEmbedded())
		{
			getCRootPane().validate();
			getContentPane().validate();
		}

		boolean windows98 = JavaVendor.isWindows98();
		uiDefinition.applyMode(mode, windows98);
		buildToolBars();

		if (isEmbedded())
		{
			getCRootPane().validate();
			getContentPane().validate();
		}
		else
		{
			validate();
		}

		getTopLevelParentFrame().requestFocus();

		return true;
	}

	/*
	 * Adds the toolbar to the given side panel, creating the panel if needed.
	 */
	private CPanel addToolBarToPanel(CPanel panel, Object position, CToolBar bar)
	{
		if (panel == null)
		{
			panel = GUIFactory.createPanel();
			panel.setLayout(new StackLayout(1, 28, 0, 0));
			panel.setMinimumSize(new Dimension(5, 5));
			getContentPane().add((Component) panel, position);
		}

		panel.add((Component) bar);

		// The stack columns follow the toolbar count, so the bars sit side by side.
		if (panel != null && panel instanceof Container && ((Container) panel).getLayout() instanceof StackLayout)
		{
			((StackLayout) ((Container) panel).getLayout()).setColumns(panel.getComponentCount());
		}

		return panel;
	}

	private CPanel getCenterPanel()
	{
		if (centerPanel == null)
		{
			centerPanel = GUIFactory.createPanel();
			centerPanel.setLayout(new BorderLayout());
			getContentPane().add((Component) centerPanel, "Center");
		}

		return centerPanel;
	}

	private CPanel createLogoPanel()
	{
		CLabel logoLabel = GUIFactory.createLabel();
		logoLabel.setOpaque(false);
		CIcon icon = IconCache.loadIcon("/com/melsanor/vueframe/images/oracleLogo.gif");
		logoLabel.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 0, 2, 0)));
		logoLabel.setCHorizontalAlignment(0);
		logoLabel.setIcon(icon);

		CLabel nameLabel = GUIFactory.createLabel();
		nameLabel.setOpaque(false);
		nameLabel.setFont(new Font("Arial", 1, 13));
		nameLabel.setForeground(new Color(247, 244, 239));
		nameLabel.setCVerticalAlignment(4);
		nameLabel.setText(" AutoVue");

		CPanel panel = GUIFactory.createPanel(new StackLayout(2, 16, 0, 0));
		panel.setBorder(GUIFactory.createEmptyBorder(new Insets(8, 10, 6, 10)));
		panel.setOpaque(false);
		panel.add((Component) logoLabel, "Before");
		panel.add((Component) nameLabel, "After");

		return panel;
	}

	/*
	 * Lays out the menu bar, header, toolbars and status bars of the current UI mode.
	 */
	private void buildToolBars()
	{
		if (uiDefinition.getMenuBar() != null)
		{
			getCRootPane().setCMenuBar(uiDefinition.getMenuBar());
		}

		if (isTaskOrientedUI() || uiDefinition.getHeaderBar() != null)
		{
			if (headerPanel == null)
			{
				headerPanel = GUIFactory.createPanel(new StackLayout(1, 16, 0, 0));
				headerPanel.setBorder(null);
				headerPanel.setMinimumSize(new Dimension(5, 5));
				getContentPane().add((Component) headerPanel, "First");

				// Header container painted with the background image.
				Container background = new Container()
				{
					private Image image = Resources.loadImage("/com/melsanor/vueframe/images/headerBg.jpg");

					@Override
					public void update(Graphics g)
					{
						paint(g);
					}

					@Override
					public void paint(Graphics g)
					{
						g.drawImage(image, 0, 0, this);
						super.paint(g);
					}
				};
				background.setLayout(new StackLayout(1, 16, 0, 0));
				headerPanel.add(background, "Center");
			}

			// The first child of the header panel is always the background container added above.
			Container header = (Container) headerPanel.getComponents()[0];

			if (uiDefinition.getHeaderBar() != null)
			{
				CPanel barPanel = GUIFactory.createPanel(new BorderLayout());
				barPanel.setOpaque(false);
				barPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(2, 0, 2, 0)));
				barPanel.add((Component) uiDefinition.getHeaderBar(), "Center");
				barPanel.setMaximumSize(barPanel.getPreferredSize());

				Component spring = GUIFactory.createToolBarSpring(0);
				CToolBar headerBar = GUIFactory.createToolBar(this);
				headerBar.setFloatable(false);
				headerBar.setOpaque(false);
				headerBar.setBorder(null);
				headerBar.add((Component) createLogoPanel());
				headerBar.add(spring);
				headerBar.add((Component) barPanel);

				Dimension preferredSize = headerBar.getPreferredSize();
				// A 4096-pixel preferred width makes the header bar span the full width.
				preferredSize.width = 4096;
				headerBar.setPreferredSize(preferredSize);
				header.add((Component) headerBar);
			}

			if (isTaskOrientedUI())
			{
				header.add((Component) uiDefinition.getTaskPane());
			}
		}

		if (southPanel == null)
		{
			southPanel = GUIFactory.createPanel();
			southPanel.setLayout(new BorderLayout());
			southPanel.setMinimumSize(new Dimension(5, 5));
			getContentPane().add((Component) southPanel, "Last");
		}

		// The status panel height starts at 1 and grows by 25 per bar. For example, with both bars
		// it is 51 pixels.
		int statusHeight = 1;

		for (CToolBar bar : (List<CToolBar>) uiDefinition.getToolBars())
		{
			switch (bar.getPreferredLocation())
			{
				case 'e':
				{
					if (isSouthPaneMaximized() && bar instanceof CTabbedPane)
					{
						getCenterPanel().add((Component) bar, "After");
					}
					else
					{
						eastPanel = addToolBarToPanel(eastPanel, "After", bar);
					}
					break;
				}
				case 'n':
				{
					if (headerPanel == null)
					{
						headerPanel = GUIFactory.createPanel(new StackLayout(1, 16, 0, 0));
						headerPanel.setBorder(null);
						headerPanel.setMinimumSize(new Dimension(5, 5));
						getContentPane().add((Component) headerPanel, "First");
						((Component) headerPanel).addComponentListener(new ComponentAdapter()
						{
							@Override
							public void componentResized(ComponentEvent e)
							{
								VueFrame.this.relayoutHeader();
							}
						});
					}

					headerPanel.add((Component) bar);
					break;
				}
				case 's':
				{
					if (bar instanceof CTabbedPane)
					{
						getCenterPanel().add((Component) bar, "Last");
					}
					else
					{
						southPanel.add((Component) bar, "Center");
					}
					break;
				}
				case 'w':
				{
					if (isSouthPaneMaximized() && bar instanceof CTabbedPane)
					{
						getCenterPanel().add((Component) bar, "Before");
					}
					else
					{
						westPanel = addToolBarToPanel(westPanel, "Before", bar);
					}

					// Remember the width of the west tabbed pane.
					if (toolBarResizeListener == null)
					{
						toolBarResizeListener = new ComponentAdapter()
						{
							@Override
							public void componentResized(ComponentEvent e)
							{
								Object source = e.getSource();

								if (source instanceof CTabbedPane)
								{
									int width = ((Component) source).getWidth();

									if (width > 0)
									{
										VueFrame.this.getProfile().addInteger("Options_Bars", "WestTabbedPaneWidth", width);
									}
								}
							}
						};
					}

					((Component) bar).removeComponentListener(toolBarResizeListener);
					((Component) bar).addComponentListener(toolBarResizeListener);
					break;
				}
				default:
				{
					break;
				}
			}
		}

		setToolBarsVisible(uiDefinition.areToolBarsVisible());

		CPanel statusPanel = GUIFactory.createPanel();
		statusPanel.setLayout(new GridLayout(0, 1));

		// Only the root frame shows the auxiliary status bar.
		auxStatusBar = getParentFrame() != null ? null : uiDefinition.getAuxStatusBar();

		if (auxStatusBar != null)
		{
			statusHeight += 25;
			statusPanel.setPreferredSize(new Dimension(45, statusHeight));
			statusPanel.add((Component) auxStatusBar);
		}

		statusBar = uiDefinition.getStatusBar();

		if (statusBar != null)
		{
			statusHeight += 25;
			statusPanel.setPreferredSize(new Dimension(45, statusHeight));
			statusPanel.add((Component) statusBar);
		}

		southPanel.add((Component) statusPanel, "Last");
		setStatusBarVisible(isStatusBarVisible());

		if (hostApplet != null && hostApplet.isSupportSystemTray() && isHeavyVersion()
			&& !getProfile().getBoolean("Disable", "SystemTray", false))
		{
			setSystemTrayActive(initSystemTray());
		}
	}

	/*
	 * Installs the system tray icon and menu. Returns true if the tray icon was set.
	 */
	private boolean initSystemTray()
	{
		Map menus = uiDefinition.getSystemTrayMenus();

		if (menus.isEmpty())
		{
			Messages.error("System tray menu not found");
			return false;
		}

		// Find the first named menu.
		Iterator it = menus.keySet().iterator();
		String name = (String) it.next();
		CPopupMenu menu = (CPopupMenu) menus.get(name);

		// The first entry with a non-empty name and a menu wins.
		while (it.hasNext() && (name.length() == 0 || menu == null))
		{
			name = (String) it.next();
			menu = (CPopupMenu) menus.get(name);
		}

		if (name.length() != 0 && menu != null)
		{
			StringBuffer resource = Resources.loadStringBuffer(name, "VueFrame");

			if (resource == null)
			{
				Messages.error("System tray resource not found");
				return false;
			}

			// The resource is read in parts. The first part is skipped, the second names the icon
			// image and the third is the tooltip key.
			Resources.nextPart(resource);
			String imageName = Resources.nextPart(resource);

			if (imageName == null)
			{
				Messages.error("System tray icon image missing");
				return false;
			}

			Image image = Resources.loadImage(imageName);
			String tooltipKey = Resources.nextPart(resource);

			if (tooltipKey == null)
			{
				Messages.error("system tray tooltip missing");
				return false;
			}

			String tooltip = Resources.getText(tooltipKey);
			boolean result = false;

			try
			{
				Class[] types = { Image.class, String.class, PopupMenu.class, ActionListener.class };
				// The tray manager is looked up by reflection, so this frame needs no compile-time
				// dependency on it. Any failure leaves the tray inactive.
				Method method = Class.forName("com.melsanor.jvueserver.SystemTrayManager").getMethod("setTrayIcon", types);
				PopupMenu awtMenu = menu.toAWTPopupMenu();
				MenuItem firstItem = awtMenu.getItem(0);
				ActionListener[] listeners = firstItem.getActionListeners();
				ActionListener defaultAction = null;

				// The first item is the default action and is shown in bold.
				if (listeners.length > 0 && listeners[0] != null)
				{
					defaultAction = listeners[0];
					Font font = firstItem.getFont();

					if (font == null)
					{
						if (JavaVendor.isWindows())
						{
							try
							{
								font = Font.decode(ResourceBundle.getBundle("sun.awt.windows.awtLocalization").getString("menuFont"));
							}
							catch (MissingResourceException e)
							{
								font = new Font("SanSerif", 0, 11);
							}
						}
						else
						{
							font = new Font("SanSerif", 0, 11);
						}
					}

					if (font != null)
					{
						firstItem.setFont(font.deriveFont(1));
						int count = awtMenu.getItemCount();

						for (int i = 1; i < count; i++)
						{
							awtMenu.getItem(i).setFont(font);
						}
					}
				}

				result = (Boolean) method.invoke(null, image, tooltip, awtMenu, defaultAction);
			}
			catch (Exception e)
			{
				Messages.error("Failed to initialized the system tray !", e);
			}

			return result;
		}

		Messages.error("System tray menu definition not found");
		return false;
	}

	private void setSystemTrayActive(boolean active)
	{
		systemTrayActive = active;
	}

	public boolean isSystemTrayActive()
	{
		return systemTrayActive;
	}

	public String getUIDefinitions()
	{
		return uiDefinition.getDefinition();
	}

	private boolean isSouthPaneMaximized()
	{
		return getProfile().getBoolean("Options", "MaximizeSouthPane", isTaskOrientedUI());
	}

	public void setToolBarsVisible(boolean visible)
	{
		uiDefinition.setToolBarsVisible(visible);

		if (headerPanel != null)
		{
			headerPanel.setVisible(visible);
		}

		if (westPanel != null)
		{
			setPanelToolBarsVisible(westPanel, visible);
		}

		if (eastPanel != null)
		{
			setPanelToolBarsVisible(eastPanel, visible);
		}

		getContentPane().validate();
		saveUiProfile();
	}

	private void saveUiProfile()
	{
		if (uiDefinition == null)
		{
			throw new NullPointerException("Null UI - cannot write profile");
		}

		uiDefinition.saveProfile();
	}

	/*
	 * Shows or hides the toolbars of the west panel; tabbed panes get their saved width back.
	 */
	private void setPanelToolBarsVisible(CPanel panel, boolean visible)
	{
		if (panel == null)
		{
			return;
		}

		// This always acts on the west panel, whatever panel is passed in. Hidden tabbed panes
		// keep their size, and shown ones get the width saved in the profile.
		if (westPanel == null)
		{
			return;
		}

		Component[] comps = westPanel.getComponents();

		if (comps == null)
		{
			return;
		}

		for (int i = 0; i < comps.length; i++)
		{
			if (!(comps[i] instanceof CTabbedPane))
			{
				comps[i].setVisible(visible);
			}
			else if (visible)
			{
				int width = getProfile().getInteger("Options_Bars", "WestTabbedPaneWidth", -1);

				if (width != -1)
				{
					((CComponent) comps[i]).setPreferredSize(new Dimension(width, 5));
				}
			}
		}
	}

	public boolean areToolBarsVisible()
	{
		return uiDefinition.areToolBarsVisible();
	}

	public boolean isStatusBarVisible()
	{
		return uiDefinition.isStatusBarVisible();
	}

	public boolean isTaskOrientedUI()
	{
		return uiDefinition.getTaskPane() != null;
	}

	public void setStatusBarVisible(boolean visible)
	{
		uiDefinition.setStatusBarVisible(visible);

		if (statusBar != null)
		{
			statusBar.setVisible(visible);
		}

		if (auxStatusBar != null)
		{
			auxStatusBar.setVisible(visible);
		}

		getContentPane().validate();
		saveUiProfile();
	}

	public void propertyChange(PropertyChangeEvent e)
	{
		VueEvent event;

		if (e.getSource() == getServerControl())
		{
			if (e.getPropertyName().equals("ERROR"))
			{
				event = new VueEvent(VueEvent.STATEEVENT, VueEvent.ONSERVERERROR, this, (String) e.getNewValue());
			}
			else
			{
				event = new VueEvent(VueEvent.STATEEVENT, 9000, this, (String) e.getNewValue());
			}
		}
		else
		{
			event = new VueEvent(VueEvent.STATEEVENT, 9000, this, (String) e.getNewValue());
		}

		getVueEventBroadcaster().notifyListeners(event);
	}

	/*
	 * Drops the references held by this frame.
	 */
	private void releaseReferences()
	{
		applet = null;
		parentFrame = null;
		vueController = null;
		serverControl = null;
		profile = null;
		scriptManager = null;
		vueEventBroadcaster = null;
		markupBroadcaster = null;
		collaborationEventBroadcaster = null;
		historyStack.removeAllElements();
	}

	public void closeSession()
	{
		closeSession(false);
	}

	public void closeSession(boolean saveMarkups)
	{
		if (saveMarkups)
		{
			try
			{
				getVueController().saveModifiedMarkups(false);
			}
			catch (Exception e)
			{
				Messages.error("Markup save failed", e);
			}
		}

		IdleTaskQueue.get().remove(this);

		if (fileStateListener != null)
		{
			getVueEventBroadcaster().removeFileListener(fileStateListener);
		}

		// Markup settings are saved before the session closes, because the profile can no longer
		// be written afterwards.
		if (getActiveVueBean().isMarkupModeEnabled())
		{
			getActiveVueBean().getMarkupBean().saveProfile();
		}

		if (isHeavyVersion())
		{
			Profile offlineProfile = OfflineFileManager.getOfflineProfile();
			if (offlineProfile != null)
			{
				offlineProfile.addBoolean("Work Offline", "IsOffline", getServerControl().isDirectConnection());
				OfflineFileManager.saveOfflineProfile(offlineProfile);
			}
		}

		getServerControl().setRestorable(false);

		// A session already closed on the server only skips the teardown below. The offline state
		// and restorable flag are still saved.
		if (getServerControl().isSessionClosed())
		{
			return;
		}

		getVueEventBroadcaster().setBroadcast(false);
		getVueEventBroadcaster().destroy();

		try
		{
			getServerControl().sessionClose();
			Messages.msg("Session closed");
		}
		catch (Exception e)
		{
			Messages.error("Could not close session for some reason", e);
		}

		getServerControl().disconnect();

		Runnable destroyer = new Runnable()
		{
			public void run()
			{
				JobGroup.killRootJobGroup(VueFrame.this);
				VueFrame.this.clearViews();
				VueFrame.this.disposeWindow(true);
			}
		};

		// Views and the window are torn down on the UI thread. invokeAndWait lets the references
		// below be released only afterwards.
		if (GUIFactory.getUtilities().isEventDispatchThread())
		{
			destroyer.run();
		}
		else
		{
			try
			{
				GUIFactory.getUtilities().invokeAndWait(destroyer);
			}
			catch (Exception e)
			{
				Messages.error("Could not destroy views!", e);
			}
		}

		releaseReferences();
		Util.removeStaticProperties(this);
		Messages.msg("Frame closed.");
	}

	/*
	 * Destroys this child frame.
	 */
	private void destroyChildFrame()
	{
		if (this == getRootFrame())
		{
			// If this frame is the active one, the root goes back to itself as the active frame
			// before this frame is torn down.
			setActiveChildFrame(null);
		}

		IdleTaskQueue.get().remove(this);

		if (fileStateListener != null)
		{
			getVueEventBroadcaster().removeFileListener(fileStateListener);
		}

		try
		{
			getVueController().saveModifiedMarkups(false);
		}
		catch (Exception e)
		{
			Messages.error("Markup save failed", e);
		}

		getVueEventBroadcaster().setBroadcast(false);
		getVueEventBroadcaster().destroy();

		Runnable destroyer = new Runnable()
		{
			public void run()
			{
				VueFrame.this.clearViews();
				VueFrame.this.disposeWindow(false);
			}
		};

		if (GUIFactory.getUtilities().isEventDispatchThread())
		{
			destroyer.run();
		}
		else
		{
			try
			{
				GUIFactory.getUtilities().invokeAndWait(destroyer);
			}
			catch (Exception e)
			{
				Messages.error("Failed to destroy frame properly", e);
			}
		}

		releaseReferences();
		JobGroup.killRootJobGroup(this);
		Util.removeStaticProperties(this);
	}

	/**
	 * Shows the online help in a browser.
	 */
	public void help()
	{
		// The help URL is chosen from the profile entry for the current language, then the English
		// entry, then the bundled help under the code base. If the code base cannot be used, a URL
		// is built from the server host with its scheme, port and path removed.
		String helpUrl = getProfile().getString("HELP", "FILE_" + Resources.getLocale().getLanguage(), "");

		if (helpUrl == null || helpUrl.trim().length() == 0)
		{
			helpUrl = getProfile().getString("HELP", "FILE_en", "");
		}

		if (helpUrl == null || helpUrl.trim().length() == 0)
		{
			String edition = getProduct().isSmPro() ? "smpro" : "pro";
			String path = "help/en/" + edition + "/AutoVueOnLineHelp.html";

			try
			{
				helpUrl = new URL(getApplet().getCodeBase(), path).toExternalForm();
			}
			catch (Exception e)
			{
				// Build the URL from the server host name.
				String host = getServerControl().getHost();
				int index = host.indexOf("://");

				if (index >= 0)
				{
					host = host.substring(index + "://".length());
				}

				int portIndex = host.indexOf(":");

				if (portIndex >= 0)
				{
					host = host.substring(0, portIndex);
				}

				int pathIndex = host.indexOf("/");

				if (pathIndex >= 0)
				{
					host = host.substring(0, pathIndex);
				}

				helpUrl = "http://" + host + "/jvue/" + path;
			}
		}

		try
		{
			AppletContext context = null;

			try
			{
				context = getApplet().getAppletContext();
			}
			catch (Exception e)
			{
			}

			if (context != null)
			{
				context.showDocument(new URL(helpUrl), "__blank");
			}
			else if (JavaVendor.isWindows())
			{
				Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler \"" + helpUrl + "\"");
			}
		}
		catch (Exception e)
		{
			Object[] args = { "[" + helpUrl + "]" };
			MessageFormat messageFormat = new MessageFormat(Resources.loadFrameString("ERROR_FILENOTFETCHED"));
			GUIFactory.createOptionPane().showMessageDialog(getActiveVueBean().getClientArea(), 
				messageFormat.format(args), Resources.loadFrameString("ERROR_ERROR"), 0);
		}
	}

	/**
	 * Returns the script manager, creating a new one if none is running.
	 */
	public final ScriptRunner getScriptManager()
	{
		ScriptRunner manager;

		synchronized (scriptLock)
		{
			// A finished runner is replaced with a new one, so scripts always get a live runner.
			// The lock keeps two threads from each creating one.
			if (this.scriptManager == null || this.scriptManager.isCompleted())
			{
				this.scriptManager = new ScriptRunner(this);
				JobGroup.getRootJobGroup(this).add(this.scriptManager);
			}

			manager = this.scriptManager;
		}

		return manager;
	}

	/**
	 * Enables collaboration unless disabled by the profile or the applet, and if licensed.
	 */
	public void enableCollaboration()
	{
		boolean disabled = getProfile().getBoolean("Collaboration", "DONOTDISTURB", false);
		
		if (!disabled)
		{
			/*
			 * The applet parameter, if set, decides whether collaboration is disabled.
			 */
			String collabDirective = getApplet().getCollaborationInfo();
			
			if (collabDirective != null)
			{
				// An applet value starting with "disable", in any case, turns collaboration off.
				// Any other value leaves it on.
				disabled = collabDirective.toLowerCase().startsWith("disable");
			}
			
			if (!disabled && getProduct().isCollaborationLicensed())
			{
				getVueController().setCollaborationEnabled(true);
			}
		}
	}
	
	public void setCrossProbeEnabled(boolean crossProbeFlag)
	{
		crossProbeEnabled = crossProbeFlag;
		
		VueModelEvent e = new VueModelEvent(VueModelEvent.ONCROSSPROBEENABLE, this, null, new Boolean(crossProbeFlag));
		getVueEventBroadcaster().notifyListeners(e);
	}

	/**
	 * Returns the cross probe enablement status of this client GUI.  
	 */
	public boolean isCrossProbeEnabled()
	{
		return crossProbeEnabled;
	}

	/*
	 * Clear all the views, and all of their VueBeans.
	 */
	private void clearViews()
	{
		removeAllChildFrames();

		try
		{
			if (views != null)
			{
				Enumeration e = views.elements();

				while (e.hasMoreElements())
				{
					FrameView view = (FrameView) e.nextElement();
					view.setFrame(null);
					view.dispose();
				}

				views = null;
			}
		}
		catch (Exception aClientException)
		{
			Messages.error("Client VIEWS clean-up failed", aClientException);
		}

		activeView = null;
		popupMouseListener = null;
		popupTriggers.clear();
	}

	/*
	 * Disposes of all remaining UI window components.
	 */
	private void disposeWindow(boolean endAllFrames)
	{
		try
		{
			removeWindowListener(windowListener);
			removeWindowStateListener(windowListener);
			removeWindowFocusListener(windowListener);
			windowListener = null;
			removeComponentListener(componentListener);
			componentListener = null;
			
			setVisible(false);
			dispose();

			uiDefinition.dispose();
		}
		catch (Exception exp)
		{
			Messages.error("Client UI clean-up failed", exp);
		}
	}

	@Override
	public void addPropertyChangeListener(PropertyChangeListener listener)
	{
		propertyChangeSupport.addPropertyChangeListener(listener);
	}

	@Override
	public void removePropertyChangeListener(PropertyChangeListener listener)
	{
		propertyChangeSupport.removePropertyChangeListener(listener);
	}

	/*
	 * Sets a static property of this frame, removing it if the value passed is null.
	 */
	public void setFrameProperty(Object key, Object value)
	{
		Object oldValue = getFrameProperty(key);

		if (value == null)
		{
			Util.removeStaticProperty(this, key);
		}
		else
		{
			Util.putStaticProperty(this, key, value);
		}

		if (key != null)
		{
			propertyChangeSupport.firePropertyChange(key.toString(), oldValue, value);
		}
	}

	/*
	 * Utility method that gets a static property associated as the given key to this VueFrame.
	 */
	public Object getFrameProperty(Object key)
	{
		return Util.getStaticProperty(this, key);
	}

	/**
	 * Returns the product name, or AV_LONGNAME if not found.
	 */
	public String getProductName()
	{
		String key = getProfile().getString("RUNTIME", "JVUE_LONGNAME", "AV_LONGNAME");
	
		String name = Resources.loadFrameString(key);
	
		if (name == null || name.trim().length() == 0) 
		{
			name = Resources.loadFrameString("AV_LONGNAME");
		}
		
		return name;
	}
	
	/**
	 * Returns the version of this JVue runtime.
	 */
	public String getProductVersion()
	{
		String versionFormat = Resources.loadFrameString("AV_VERSION");
		
		Object[] args = new Object[] { getProfile().getString("RUNTIME", "JVUEVERSION", "") };
		MessageFormat versionForm = new MessageFormat(versionFormat);
		
		return versionForm.format(args);
	}
	
	/*
	 * Saves the position of this frame for later usage (next open).  
	 */
	private void saveFramePosition()
	{
		// Only normal-state bounds are saved, so maximizing does not overwrite the restore size.
		// They are stored as "x,y,width,height", for example "10,20,800,600".
		if (!isEmbedded() && getExtendedState() == Frame.NORMAL) // Skip embedded case.
		{
			Rectangle r = getBounds();

			String delimiter = ",";
			String value = "" + r.x + delimiter + r.y + delimiter + r.width + delimiter + r.height;

			getProfile().addString("Options", "FramePosition", value);
		}
	}

	private void saveFrameState(int state)
	{
		// The iconified state is never saved, so the window does not reopen minimized.
		if (!isEmbedded() && state != Frame.ICONIFIED)
		{
			getProfile().addInteger("Options", "FrameState", state);	
		}
	}
	
	/*
	 * Restore the frame position, size and state as last saved in the profile.
	 */
	public boolean restoreFramePosition()
	{
		if (!isEmbedded()) // Skip embedded case.
		{
			String value = getProfile().getString("Options", "FramePosition", null);
			
			if (value != null)
			{
				try
				{
					StringTokenizer t = new StringTokenizer(value, ",");
					setBounds(Integer.parseInt(t.nextToken()), Integer.parseInt(t.nextToken()),
						Integer.parseInt(t.nextToken()), Integer.parseInt(t.nextToken()));
				}
				catch (Exception exp)
				{
					Messages.debugMsg("Failed to restore frame position", exp);
				}
			}
			else
			{
				// Default position: centered, with a margin of a tenth of the screen on each side.
				try
				{
					Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
					int margin = d.width / 10;
					int marginH = d.height / 10;
					setBounds(margin, marginH, d.width - 2 * margin, d.height - 2 * marginH);
				}
				catch (Exception exp)
				{
					Messages.debugMsg("Failed to set default frame position", exp);
				}
			}
			
			setExtendedState(getProfile().getInteger("Options", "FrameState", Frame.NORMAL));
			
			return true;
		}
		
		return false;
	}

	/*
	 * Returns OverlayInfo of all the overlays for the given vueBean,
	 * or null if there are no overlays.
	 */
	private OverlayInfo[] getOverlayInfos(VueBean vueBean)
	{
		Overlay[] overlays = vueBean.getOverlays();
		OverlayInfo[] overlayInfos = null;
		
		if (overlays != null && overlays.length > 0)
		{
			overlayInfos = new OverlayInfo[overlays.length];		
			
			for (int mm = 0; mm < overlays.length; mm++)
			{
				overlayInfos[mm] = overlays[mm].getOverlayInfo();
			}
		}
		return overlayInfos;
	}

	/*
	 * Adds a history entry for the current file and view.
	 */
	public void addHistoryEntry()
	{
		Property[] properties = null;

		// Save the properties of the currently opened markups.
		if (getActiveVueBean().isMarkupModeEnabled())
		{
			Property markupGroup = getActiveVueBean().getMarkupProperty();
			Property[] properties2 = markupGroup.getChildrenWithName("Markup");
			Markup[] markups = getActiveVueBean().getMarkupBean().getMarkups(); // currently opened markups.

			// The array is sized to the open markups. Unmatched slots stay null, and any failure
			// drops all markup properties.
			properties = new Property[markups.length];

			try
			{
				for (int m = 0, size = 0; m < properties2.length; m++)
				{
					for (int m2 = 0; m2 < markups.length; m2++) // currently opened markups.
					{
						String child = properties2[m].getSinglePropertyValue("CSI_DocName"); // document name of the markup

						if (child != null && child.equals(markups[m2].getName()))
						{
							properties[size++] = properties2[m];
						}
					}
				}
			}
			catch (Exception e)
			{
				properties = null;
			}
		}

		HistoryEntry entry = new HistoryEntry(getActiveVueBean().getDocID(), 
				getActiveVueBean().getController().getViewState(), properties, 
				getOverlayInfos(getActiveVueBean()));

		historyStack.push(entry);
	}

	public boolean canGoBack()
	{
		return (!historyStack.empty());
	}

	public DocID[] getHyperlinkFiles()
	{
		if (historyStack.empty())
		{
			return null;
		}

		Vector docIds = new Vector();

		for (int i = 0; i < historyStack.size(); i++)
		{
			HistoryEntry h = (HistoryEntry) historyStack.elementAt(i);

			// Only entries with markup properties are listed.
			if (h.getProperties() != null)
			{
				docIds.addElement(h.getDocID());
			}
		}

		DocID[] d = new DocID[docIds.size()];

		docIds.copyInto(d);
		
		return d;
	}

	/*
	 * Unwind history entries and go back to the requested file.
	 */
	public void goBackTo(DocID aDocId)
	{
		// This pops every entry. Each entry whose remote name matches is restored in turn, so the
		// stack ends empty.
		while (canGoBack())
		{
			HistoryEntry h = (HistoryEntry) historyStack.pop();

			// Entries are matched by remote file name.
			if (h.getDocID().getRemoteName().equals(aDocId.getRemoteName()))
			{
				restoreHistoryEntry(h);
			}
		}
	}

	public void goBack()
	{
		if (canGoBack())
		{
			restoreHistoryEntry((HistoryEntry) historyStack.pop());
		}
	}

	/*
	 * Restores the file, page, view, markups and overlays of the given history entry.
	 */
	private void restoreHistoryEntry(HistoryEntry theHistoryEntry)
	{
		DocID docId = theHistoryEntry.getDocID();
		ViewState viewState = theHistoryEntry.getViewState();

		// Set to file doc ID from this history entry.
		if (!docId.getRemoteName().equals(getActiveVueBean().getDocID().getRemoteName()))
		{
			getActiveVueBean().setFile(docId);
		}

		// Restore page.
		if (viewState.getPage() != getActiveVueBean().getPage())
		{
			getActiveVueBean().setPage(viewState.getPage());
		}

		// Restore view state.
		if (!viewState.equals(getActiveVueBean().getController().getViewState()))
		{
			if (viewState instanceof ViewState3D)
			{
				getActiveVueBean().getController().get3DController().setViewState((ViewState3D) viewState, true);
			}
			else
			{
				getActiveVueBean().getController().setViewState(viewState);
			}
		}

		// Restore the markups.
		Property[] properties = theHistoryEntry.getProperties();

		if (properties != null)
		{
			getVueController().openMarkupsInternal(properties,true);
		}

		// Restore the overlays.
		OverlayInfo[] overlays = theHistoryEntry.getOverlayInfos();

		if (overlays != null)
		{
			for (int i = 0; i < overlays.length; i++)
			{
				try
				{
					// Overlays are added one at a time. A failing one is logged and the rest are
					// still restored.
					getActiveVueBean().addOverlay(overlays[i].docID, null).setVisible(overlays[i].visible);
				}
				catch (Exception e)
				{
					Messages.error("Failed to restore overlay, doc ID: " + overlays[i].docID, e);
				}
			}
		}
	}

	private class HistoryEntry
	{
		private DocID docID;
		private ViewState viewState;
		private Property[] properties; // markup properties
		private OverlayInfo[] overlayInfos;

		public HistoryEntry(DocID currentDocID, ViewState aViewState, Property[] theMarkupProperties, OverlayInfo[] overlayInfos)
		{
			this.docID = currentDocID;
			this.viewState = aViewState;
			this.properties = theMarkupProperties;
			this.overlayInfos = overlayInfos;
		}

		public DocID getDocID()
		{
			return docID;
		}

		public ViewState getViewState()
		{
			return viewState;
		}

		public Property[] getProperties()
		{
			return properties;
		}
		
		public OverlayInfo[] getOverlayInfos()
		{
			return overlayInfos;
		}

		@Override
		public String toString()
		{
			return "" + docID + " " + viewState;
		}
	}

	private class PopupMouseListener extends MouseAdapter
	{
		@Override
		public void mousePressed(MouseEvent evt)
		{
			if (evt.isConsumed())
			{
				return;
			}

			// A press in a compare view makes the clicked bean the active one before the popup is
			// chosen.
			if (getActiveView() instanceof CompareView) // change the active bean.
			{
				VueBean activeBean = getEventBean(evt);

				if (activeBean != null && activeBean != getActiveVueBean())
				{
					getActiveView().setVueBean(activeBean);
				}
			}

			showPopupIfTriggered(evt);
		}

		@Override
		public void mouseReleased(MouseEvent evt)
		{
			if (evt.isConsumed() == true)
			{
				return;
			}

			showPopupIfTriggered(evt);
		}

		private void showPopupIfTriggered(MouseEvent evt)
		{
			if (evt.isPopupTrigger() && isPopupEnabled())
			{
				STooltipManager m = (STooltipManager) getFrameProperty("TOOLTIP_MANAGER");

				if (m != null)
				{
					m.hideTipWindow();
				}

				Component c = evt.getComponent();

				PopupTrigger t = getTrigger(c);

				if (t != null)
				{
					CPopupMenu m2 = getPopupMenu(t.getPopupName(evt));

					if (m2 != null)
					{
						// The popup opens one pixel from the cursor.
						m2.show(c, evt.getX() + 1, evt.getY() + 1);
					}
				}
			}
		}

		/**
		 * Returns the Vue Bean containing the source component of this event, if any.
		 */
		private VueBean getEventBean(MouseEvent ev)
		{
			Component c = (Component) ev.getSource();

			VueBean bean = (c.getParent() instanceof VueBean ? (VueBean) c.getParent() : null);

			return bean;
		}
	}

	private class BeanPopupTrigger implements PopupTrigger
	{
		private VueBean bean = null;

		public BeanPopupTrigger(VueBean aBean)
		{
			bean = aBean;
		}

		public VueMouseToolManager getMouseToolManager()
		{
			return bean.getMouseToolManager();
		}

		public String getPopupName(MouseEvent ev)
		{
			HotSpotManager m = getHotSpotManager(false); // don't create one.

			if (m != null)
			{
				// The hotspot popup wins when no markup entity is under the cursor and a hotspot
				// is hit. This applies only if a hotspot manager already exists and a HOTSPOT menu
				// is defined.
				if (!bean.isMarkupModeEnabled() || 
					bean.getMarkupBean().getHitEntity(new PAN_CtlPoint(ev.getPoint())) == null) 
				{
					String popupName = "HOTSPOT";

					if (getPopupMenu(popupName) != null)
					{
						if (m.hotspotHitTest(ev.getPoint()) != null)
						{
							return popupName;
						}
					}
				}
			}

			if (bean.isMarkupModeEnabled())
			{
				return "MARKUP";
			}
			else if (!bean.isMarkupModeEnabled() && bean.is3dPage())
			{
				VueEntity[] entities = bean.getController().get3DController().getSelector().get();

				if (entities != null && entities.length > 0)
				{	
					if (isAllCompareEntities(entities))
					{
						return "PMISELECT";
					}

					// Get the specific state.
					VueEntity e = entities[0];

					if (e != null)
					{
						CompareState s = (CompareState) e.getEntityAttributes().getUserAttribute(VueEntityAttributes.ATTRIB_COMPARE_STATE);	

						if (s == null)
						{
							return "SELECT";
						}
						else
						{
							// Compare states 2 and 4 use the compare selection menu. Otherwise the
							// plain selection menu appears only on the bean that owns the entity.
							boolean isSymbolOrTrash = s != null && (s.getState() == 2 || s.getState() == 4);

							if (isSymbolOrTrash)
							{
								return "COMPARESELECT";
							}
							else if (getActiveView() instanceof CompareView)
							{
								CompareView cv = (CompareView) getActiveView();

								// The compare bean, or the source bean that holds this entity.
								if (bean == cv.getCompareBean() || 
									(e.getID() == s.getFirstEntityID() && bean == cv.getFirstBean()) || 
									(e.getID() == s.getSecondEntityID() && bean == cv.getSecondBean()))
								{
									return "SELECT";
								}
							}
						}
					}
				}
			}
			else
			{
				if (isEcadSelection())
				{
					return "ENTITYSELECT";
				}
			}

			// An empty name finds no popup, so nothing is shown.
			return "";
		}

		private boolean isAllCompareEntities(VueEntity[] entities)
		{
			boolean allComparePmi = false;

			if (entities != null && entities.length > 0)
			{
				allComparePmi = true;

				for (int i = 0; i < entities.length; i++)
				{
					// The result is true only if every selected entity has type 5.
					if (entities[i].getType() != 5)
					{
						allComparePmi = false;
					}
				}
			}

			return allComparePmi;
		}

		private boolean isEcadSelection()
		{
			boolean good = false;

			if (bean.isEcadPage())
			{
				if (bean.getController().get2DController().getSelector().get() != null)
				{
					good = true;
				}
			}

			return good;
		}


		public Component getPopupComponent(int ix)
		{
			return bean.getClientArea();
		}

		public int getNumPopupComponents()
		{
			return 1;
		}
	}

	/**
	 * Refreshes the active bean's DMS info from the applet.
	 */
	public void updateDMSInfo()
	{
		getActiveVueBean().setDMSInfo(getApplet().getDMSInfo());
	}
	
	private class FramePositionListener extends ComponentAdapter
	{
		@Override
		public void componentResized(ComponentEvent e)
		{
			saveFramePosition();
		}
		
		@Override
		public void componentMoved(ComponentEvent e)
		{
			saveFramePosition();
		}
	}
	
	private void promptTempDir()
	{
		TempDirectories.setPromptProvider(
			new StringSupplier()
			{
				@Override
				public String get()
				{
					return GUIFactory.createOptionPane().showInputDialog(VueFrame.this.getTopLevelParentFrame(), 
						Resources.loadDialogString("SELECTTMPDIR"), Resources.loadDialogString("TMPDIR"), 
						3);
				}
			});
	}
	
	private void promptMailerPath()
	{
		MailerSetup.setPromptProvider(
			new StringSupplier()
			{
				@Override
				public String get()
				{
					String result = promptPath();

					// Ask again until an existing path or nothing is entered.
					while (result != null && !result.trim().equals("") && !new File(result).exists())
					{
						result = promptPath();
					}

					return result;
				}
				
				private String promptPath()
				{
					return GUIFactory.createOptionPane().showInputDialog(VueFrame.this.getTopLevelParentFrame(), 
						Resources.loadDialogString("ENTER_MAILER_PATH"), Resources.loadFrameString("JVUE_SHORTNAME"), 
						3);
				}
			});
	}
	
	/*
	 * Re-layout the header toolbars so that they wrap when they don't fit side-by-side.
	 */
	private void relayoutHeader()
	{
		if (headerPanel != null)
		{
			Component[] comps = headerPanel.getComponents();
			
			// With one component there is nothing to wrap.
			if (comps.length < 2)
			{
				return;
			}

			Dimension d = headerPanel.getSize();
			int cols = comps.length;
			int tot = 0;
			int pc = 0;
			
			// The column count is the smallest number of components that fit on one row. For
			// example, widths 300, 300 and 300 in a 700-pixel panel give 2 columns.
			for (int i = 0; i < comps.length; i++)
			{
				Component c = comps[i];
				tot += c.getPreferredSize().width;

				if (d.width > tot) // room for next total?
				{
					pc++;	
				}
				else
				{
					tot = c.getPreferredSize().width; // reset total
					cols = Math.min(cols, pc);
					pc = 1; // initial item fit in next
				}
			}

			// At least one column.
			cols = Math.max(cols, 1);
			
			headerPanel.setLayout(new StackLayout(cols, 16, 0, 0));
			headerPanel.invalidate();
			
			validate();
		}
	}
	
	private DocIDSupplier createFileOpenProvider()
	{
		return new DocIDSupplier()
		{
			public DocID get()
			{
				return VueActionFileOpen.showFileOpenDialog(VueFrame.this);
			}
		};
	}

	/*
	 * Removes mode n1 and adds mode n2 to the active modes, notifying listeners on change.
	 */
	void toggleMode(String n1, String n2)
	{
		boolean modeChanged = false;

		synchronized (activeModes)
		{
			if (n1 != null && activeModes.contains(n1))
			{
				activeModes.remove(n1);
				
				modeChanged = true;
			}

			if (n2 != null && !activeModes.contains(n2))
			{
				activeModes.add(n2);
				
				modeChanged = true;
			}
		}
		
		if (modeChanged)
		{
			fireStateChanged();
		}
	}
	
	/*
	 * Query the list of active modes.
	 */
	boolean hasMode(String n)
	{
		synchronized (activeModes)
		{
			return activeModes.contains(n);
		}
	}
	
	/*
	 * Add a change listener.
	 */
	void addChangeListener(CChangeListener l)
	{
		synchronized (changeListeners)
		{
			if (l != null && !changeListeners.contains(l))
			{
				changeListeners.add(l);
			}
		}
	}

	String[] getExtraBundles()
	{
		return applet.getExtraBundles();
	}
	
	/*
	 * Remove a change listener.
	 */
	private void removeChangeListener(CChangeListener l)
	{
		synchronized (changeListeners)
		{
			if (l != null)
			{
				changeListeners.remove(l);
			}
		}
	}
	
	/*
	 * Let clients know the GUI's state has changed.
	 */
	private void fireStateChanged()
	{
		synchronized (changeListeners)
		{
			EventObject e = new EventObject(this);
		
			Iterator i = changeListeners.iterator();
			
			while (i.hasNext())
			{
				((CChangeListener) i.next()).stateChanged(e);
			}
		}
	}
	
	/**
	 * Gets an instance of an object for client-side prompting for server
	 * authentication credentials.
	 * 
	 * The class name is read from the JVue applet argument accessed via
	 * JVue.getCredentialObtainer().  Returns null if no implementation class
	 * is found.
	 */
	public CredentialObtainer getCredentialObtainer()
	{
		CredentialObtainer obtainer = null;
		
		String clazz = applet.getCredentialObtainer();
		
		if (clazz != null && clazz.trim().length() > 0)
		{
			Messages.debugMsg("CredentialObtainer class: " + clazz);		
			
			try
			{
				// The class is created by name with its no-argument constructor. Any failure is
				// logged, and null means no external obtainer.
				Object instance = Class.forName(clazz.trim()).newInstance();
				
				if (instance instanceof CredentialObtainer)
				{
					obtainer = (CredentialObtainer) instance;
					Messages.debugMsg("Created CredentialObtainer.");	
					
					if (obtainer instanceof UsernamePasswordObtainer)
					{
						((UsernamePasswordObtainer) obtainer).setFrame(this);
					}
				}
				else
				{
					Messages.error("Failed to load plug-in.  " + clazz + " is not a CredentialObtainer.");
				}
			}
			catch (Throwable e)
			{
				Messages.error("Failed to instantiate CredentialObtainer class " + clazz + ".  ", e);
			} // end class instantiation
		} // end CredentialObtainer class check
		
		return obtainer;
	}
	
	public void closeWindow()
	{
		try
		{
			getVueController().saveModifiedMarkups(false);
		}
		catch (Exception e)
		{
			Messages.error("Markup save failed", e);
		}
		
		if (getActiveVueBean().isMarkupModeEnabled())
		{
			getActiveVueBean().getMarkupBean().saveProfile();
		}
	
		// Child frames and compare mode are closed before the file, so the active bean is the main
		// view's bean.
		removeAllChildFrames();
		exitCompareMode();
		getActiveVueBean().closeFile();
		setVisible(false);
	}
	
	HotSpotManager getHotSpotManager(boolean createIfMissing)
	{
		HotSpotManager m = (HotSpotManager) getFrameProperty("HOTSPOT_MANAGER");

		if (m == null && createIfMissing)
		{
			m = new HotSpotManager(this, getActiveVueBean());
			setFrameProperty("HOTSPOT_MANAGER", m);
		}

		return m;
	}
	
	private void registerFileListeners()
	{
		IdleTaskQueue.get().add(this);

		if (isHeavyVersion())
		{			
			// One memory reclaimer is shared by all frames. Each frame registers it on its own
			// broadcaster.
			if (fileStateListener == null)
			{
				fileStateListener = new MemoryReclaimer();
				IdleTaskQueue.get().add(fileStateListener);
			}
			getVueEventBroadcaster().addFileListener(fileStateListener);
		}
	}
	
	private void initHeavyWeight()
	{
		if (!heavyWeightChecked)
		{
			heavyWeightChecked = true;
			
			// "auto" picks the mode from the platform and profile. Any other value is parsed as a
			// boolean, so unknown text means false. The check runs once per JVM.
			String heavyWeightProperty = applet.getHeavyWeight().toLowerCase().trim();
	
			if ("auto".equals(heavyWeightProperty))
			{
				if (JavaVendor.isMac())
				{
					heavyWeight = false;
				}
				else
				{
					/*
					 * Default value if not configured: not on Windows 7, nor when desktop
					 * composition is active.
					 */
					heavyWeight = profile.getBoolean("Options", "HeavyWeight", !JavaVendor.isWindows7Based() && !checkDesktopComposition());
				}
			}
			else
			{
				heavyWeight = new Boolean(heavyWeightProperty).booleanValue();
			}
		}
	}

	private boolean checkDesktopComposition()
	{
		// Composition is only checked on Vista and Windows 7 based systems. Its native library is
		// downloaded from the server, and any failure counts as no composition.
		if (!JavaVendor.isVistaBased() && !JavaVendor.isWindows7Based())
		{
			return false;
		}
		
		ServerFileLoader downloader = new ServerFileLoader()
		{
			public byte[] load()
			{
				String libraryName = DesktopCompositionUtil.getLibraryName();
				
				try
				{
					return getServerControl().sessionDownloadServerFile(libraryName, null);
				}
				catch (VueRemoteException e)
				{
					Messages.error("Failed to download " + libraryName + " library from server", e);
				}
				
				return null;
			}
		};	

		try
		{	
			boolean loaded = DesktopCompositionUtil.load(downloader);
			
			return loaded && DesktopCompositionUtil.isComposed();
		}
		catch (Throwable t)
		{
			Messages.msg("Failed to check Windows desktop composition", t);
		}
		
		return false;
	}
}
