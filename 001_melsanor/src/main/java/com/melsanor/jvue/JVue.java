package com.melsanor.jvue;

import com.melsanor.common.PrintProperties;
import com.melsanor.core.ConvertOptions;
import com.melsanor.core.DocID;
import com.melsanor.core.HMatrix;
import com.melsanor.core.MobilePackOptions;
import com.melsanor.core.MobilePackSyncOptions;
import com.melsanor.core.Property;
import com.melsanor.markupbean.Markup;
import com.melsanor.gui.CRootPane;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.CookieProvider;
import com.melsanor.util.FileCookieProvider;
import com.melsanor.util.JSCookieProvider;
import com.melsanor.util.JSWrapper;
import com.melsanor.util.JavaVendor;
import com.melsanor.util.MemoryCookieProvider;
import com.melsanor.util.Messages;
import com.melsanor.util.PrintWriterLogger;
import com.melsanor.util.Profile;
import com.melsanor.util.Resources;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vueframe.FrameHost;
import com.melsanor.vueframe.VueFrame;
import com.melsanor.vueframe.ScriptManager;
import com.melsanor.vueframe.ScriptStatusListener;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Applet and standalone entry point that hosts a VueFrame.
 */
public class JVue extends Applet implements CookieProvider, ScriptStatusListener {
	/**
	 * A boolean indicating whether the proxy should be used or not
	 */
	private static final String PARAM_USE_PROXY = "USEPROXY";

	/**
	 * A boolean indicating whether verbose messages should be
	 * sent to the java console.
	 */
	private static final String PARAM_VERBOSE = "VERBOSE";

	/**
	 * Address of the JVUE server.
	 */
	private static final String PARAM_JVUE_SERVER = "JVUESERVER";

	/**
	 * This allows the user to specify a DMS integration to use on the server.
	 */
	private static final String PARAM_DMS = "DMS";

	/**
	 * URL of the document to view
	 */
	private static final String PARAM_FILE_NAME = "FILENAME";

	/**
	 * The user name.
	 */
	private static final String PARAM_USER_NAME = "USERNAME";

	/**
	 * Format used to render the image.
	 */
	private static final String PARAM_FORMAT = "FORMAT";

	/**
	 * This is a boolean value which is passed to VueFrame describing whether it
	 * should be embedded.
	 */
	private static final String PARAM_EMBEDDED = "EMBEDDED";

	/**
	 * This is a boolean value which is passed to VueFrame describing whether it should
	 * attempt to use heavyweight JVue windows for faster rendering.
	 */
	private static final String PARAM_HEAVY_WEIGHT = "HEAVYWEIGHT";

	/**
	 * This specifies the GUI toolkit to be used - AWT or SWING or AUTO (default)
	 */
	private static final String PARAM_GUI_KIT = "GUIKIT";

	/**
	 * This specifies the GUI file to be used
	 */
	private static final String PARAM_GUI_FILE = "GUIFILE";

	/**
	 * This specifies the Locale to be used for providing localized strings for UI
	 */
	private static final String PARAM_LOCALE = "LOCALE";

	/**
	 * This allows users to specify a callback script that will be called
	 * on initialization.
	 */
	private static final String PARAM_ON_INIT = "ONINIT";

	/**
	 * Collaboration session information.
	 */
	private static final String PARAM_COLLABORATION = "COLLABORATION";

	/**
	 * This is a boolean value which tells whether the list of logged in users should
	 * be shown in collaboration mode.
	 */
	private static final String PARAM_LIST_USERS = "LISTUSERS";

	/**
	 * This is a boolean value which tells whether cookies should
	 * not be set on the browser.
	 */
	private static final String PARAM_NO_COOKIES = "NOCOOKIES";

	/**
	 * This is a boolean value which tells whether EMF (enhanced metafile)
	 * rendering is enabled.
	 */
	private static final String PARAM_ENABLE_EMF = "ENABLEEMF";

	/**
	 * This specifies the look and feel for Swing to be used.
	 */
	private static final String PARAM_SWING_LAF = "SWINGLAF";

	/**
	 * A ';' separated list of names of DMS arguments, whose values are
	 * passed in as applet parameters.
	 */
	private static final String PARAM_DMS_ARGS = "DMSARGS";

	/**
	 * If this is true then JVue will hold on to UI components and reuse them for
	 * future documents.  The default is false.
	 */
	private static final String PARAM_CACHE_UI = "CACHEUI";

	/**
	 * Specifies session defined Xref paths.
	 * The Xref paths are stored in the Profile.
	 */
	private static final String PARAM_SESSION_XREF_PATHS = "SESSIONXREFPATHS";

	/**
	 * Specifies session defined Xfont paths.
	 * The Xfont paths are stored in the Profile.
	 */
	private static final String PARAM_SESSION_XFONT_PATHS = "SESSIONXFONTPATHS";

	/**
	 * Name of the log file
	 */
	private static final String PARAM_LOG_FILE = "LOGFILE";

	/**
	 * If this is true, JVue will perform a manual cookie forwarding to 
	 * any console tunneling servlet that maybe in use.
	 */
	private static final String PARAM_DMS_PRESERVE_COOKIES = "DMS_PRESERVE_COOKIES";
	
	/**
	 * Applet parameter used in place of PARAM_JVUE_SERVER when that one is not given.
	 */
	private static final String PARAM_RMI_HOST = "RMIHOST";
	
	/**
	 * Each row is name, default, description. A null default means the parameter starts absent
	 * rather than empty. The rows also drive applet parameter loading in init, the help text in
	 * main and getParameterInfo.
	 */
	private static final String[][] PARAM_DEFAULTS =  {
	  	{ PARAM_USE_PROXY,			"false",						"Use proxy settings" },
		{ PARAM_VERBOSE, 				"false", 						"Verbose output" },
		{ PARAM_JVUE_SERVER,		"socket://localhost:5099", 	"Host name of the JVUE server" },
		{ PARAM_DMS,					null,							"DMS integration to use on the server (optional)" },
		{ PARAM_FILE_NAME, 			"", 							"URL of document to view" },
		{ PARAM_USER_NAME, 			"", 							"User name" },
		{ PARAM_FORMAT, 				"AUTO", 						"Format used to render image" },
		{ PARAM_EMBEDDED,				"true",						"Embedded property" },
		{ PARAM_HEAVY_WEIGHT,		"AUTO", 						"Use heavy weights for faster 3d rendition" },
		{ PARAM_GUI_KIT,				"AUTO", 						"The GUI toolkit to be used" },
		{ PARAM_GUI_FILE,				null, 							"The GUI file to be used" },
		{ PARAM_LOCALE,				null, 							"The Locale to be used in UI" },
		{ PARAM_ON_INIT,				null, 							"Javascript function to call on initialization" },
		{ PARAM_COLLABORATION, 		null,							"Collaboration session information" },
		{ PARAM_LIST_USERS, 			"true", 						"Show list of logged on users" },
		{ PARAM_NO_COOKIES,			"false",						"Disable setting cookies on the browser" },
		{ PARAM_ENABLE_EMF,			"false",						"Enable EMF (enhanced metafile) rendering" },
		{ PARAM_SWING_LAF,			null,							"Specify a look and feel for Swing" }, 
		{ PARAM_DMS_ARGS,				null,							"List of DMS arguments, passed in as applet parameters" },
		{ PARAM_CACHE_UI,				"false",						"Cache UI components for later reuse" },
		{ PARAM_SESSION_XREF_PATHS,	null,							"Session defined xref paths" },
		{ PARAM_SESSION_XFONT_PATHS,	null,							"Session defined xfont paths" },
		{ PARAM_LOG_FILE,				null,							"Log file for Messages (null is standard output)" },
		{ PARAM_DMS_PRESERVE_COOKIES,  "false",                   "Enable cookie forwarding to the tunneling servlet (if used)." },
	};
	
	private final Hashtable m_parameter = new Hashtable(10) ;
   private final boolean m_isStandAlone;
   private final boolean m_exitOnClose;
   private VueFrame m_vueFrame = null ;
   private CRootPane m_rootPane;	// The root pane containing the content
   private FrameHost m_frameHost = null;	// The host told when the frame is initialized
   private CookieProvider m_cookieProvider = null;
	private final Object   m_cookieProviderLock = new Object();
	private String m_statusListener = null;
	static final long serialVersionUID = -221796541064066761L;

	public JVue() {
		this(false, true);
	}

	public JVue(boolean isStandAlone, boolean embedded) {
		this(isStandAlone, embedded, false);
	}

	JVue(boolean isStandAlone, boolean embedded, boolean exitOnClose) {
		m_isStandAlone = isStandAlone;
		m_exitOnClose = exitOnClose;
		loadDefaults();
		// Set the embedded flag (use the constructor parameter rather than m_parameter)
		setValue(PARAM_EMBEDDED, "" + embedded);
	}

	/**
	 * Loads the default values for all of the parameters
	 */
	private final void loadDefaults() {
		for (int i=0; i<PARAM_DEFAULTS.length; i++)
			setValue(PARAM_DEFAULTS[i][0], PARAM_DEFAULTS[i][1]);
	}
	
	/**
	 * Gets a parameter out of the Hashtable
	 */
	final String lookupParameter(String param) {
		return (String)m_parameter.get(param.toUpperCase());
	}
	
	/**
	 * Sets the value of an parameter in the parameter Hashtable.
	 */
	public final void setValue(String parameterName, String value) {
		// Keys are stored upper-cased and lookupParameter upper-cases too, so parameter names are
		// case-insensitive. A null value removes the key, which is how the null defaults in
		// PARAM_DEFAULTS end up absent, so their getters return null.
		if (parameterName != null) {
			parameterName = parameterName.toUpperCase();
			if (value != null)
				m_parameter.put(parameterName, value);
			else
				m_parameter.remove(parameterName);
		}
	}

	public String getFormat() {
		String format = lookupParameter(PARAM_FORMAT);
		// The format value is returned in uppercase.
		if (format != null)
			format = format.toUpperCase();
		return format;
	}

	public String getEmbedded() 				{return lookupParameter(PARAM_EMBEDDED); }
	public String getHeavyWeight() 			{return lookupParameter(PARAM_HEAVY_WEIGHT); }
	public String getGuiKit() 					{return lookupParameter(PARAM_GUI_KIT); }
	public String getGuiFile() 				{return lookupParameter(PARAM_GUI_FILE); }
	public String getOnInit() 					{return lookupParameter(PARAM_ON_INIT); }
	public Locale getLocale() {
		String language = lookupParameter(PARAM_LOCALE);
		if (language == null) {
			// Stand-alone runs without LOCALE return null instead of the applet locale.
			return m_isStandAlone? null: super.getLocale();
		} else {
			// The value serves as both language and country. For example, "de" gives de_DE.
			return new Locale(language, language.toUpperCase());
		}
	}

	public String getUseProxy() 				{return lookupParameter(PARAM_USE_PROXY); }
	public String getVerbose() 				{return lookupParameter(PARAM_VERBOSE); }
	public String getJVueServer() 			{return lookupParameter(PARAM_JVUE_SERVER); }
	public String getDMS() 						{return lookupParameter(PARAM_DMS); }
	public String getFileName() 				{return lookupParameter(PARAM_FILE_NAME); }
	public String getUserName() 				{return lookupParameter(PARAM_USER_NAME); }
	public String getCollaborationInfo()	{return lookupParameter(PARAM_COLLABORATION); }
	public String getListUsers() 				{return lookupParameter(PARAM_LIST_USERS); }
	public String getNoCookies() 				{return lookupParameter(PARAM_NO_COOKIES); }
	public String getEnableEMF() 				{return lookupParameter(PARAM_ENABLE_EMF); }
	public String getLookAndFeel() 			{return lookupParameter(PARAM_SWING_LAF); }
	public String getDMSArgs() 				{return lookupParameter(PARAM_DMS_ARGS); }
	public String getCacheUI() 				{return lookupParameter(PARAM_CACHE_UI); }
	public String getLogFile()          	{return lookupParameter(PARAM_LOG_FILE); }
	public String getCookieForwarding() 	{return lookupParameter(PARAM_DMS_PRESERVE_COOKIES); }
	public String getSessionXrefPaths()	{return lookupParameter(PARAM_SESSION_XREF_PATHS); }
	public String getSessionXFontPaths()	{return lookupParameter(PARAM_SESSION_XFONT_PATHS); }

	/**
	 * Documentation for the parameters
	 */
	public String[][] getParameterInfo() {
		String[][] Result = new String[PARAM_DEFAULTS.length][3];
		for (int i=0; i<Result.length; i++) {
			Result[i][0] = PARAM_DEFAULTS[i][0] ;
			Result[i][1] = "String";
			Result[i][2] = PARAM_DEFAULTS[i][2];
		}
		return Result;
	}

	public static void main(String args[])
	{
		JVue vue = new JVueApp();
		
		String prefix = "-param";
		
		for (int i=0; i < args.length; i++)
		{
			String params = null;
			if (args[i].toLowerCase().startsWith(prefix))
			{
				// The value either follows the prefix directly or is the next argument
				if (args[i].length() > prefix.length())
				{
					params = args[i].substring(prefix.length());
				}
				else
					if (i < args.length-1)
					{
						params = args[++i];
					}
				// Accepts both "-paramKEY=VALUE" and "-param KEY=VALUE". For example, "-param
				// verbose=true" stores VERBOSE=true. Text after the first '=' is the value and may
				// be empty or contain further '='. An argument without '=', or a trailing "-param"
				// with no next argument, is ignored.
				int index = (null == params) ? -1: params.indexOf('=');
				if (null != params && -1 != index && index < params.length())
					vue.setValue(params.substring(0,index), params.substring(index+1));
			}
			else
				if (args[i].equalsIgnoreCase("-?")
				||  args[i].equalsIgnoreCase("-h")
				||  args[i].equalsIgnoreCase("-help")
				||  args[i].equalsIgnoreCase("--help"))
				{
					Messages.setVerbosity(1);
					Messages.msg("Usage: jVue [-param param1=value1] [-param param2=value2] ...");
					Messages.msg("Available parameters:");
					Messages.msg("\tParam:\t\tDefault\tDescription");
					for (int j=0; j<PARAM_DEFAULTS.length; j++)
						Messages.msg("\t" + PARAM_DEFAULTS[j][0]					// Param
									+ "\t" + (PARAM_DEFAULTS[j][0].length()<8 ? "\t" : "")	// Maybe an extra tab if less than 8 chars
									+ PARAM_DEFAULTS[j][1]						// Default Value
									+ "\t" + PARAM_DEFAULTS[j][2]				// Comment
									);
							
					// Help only prints the table and tears down without calling init, so no
					// connection is started.
					vue.destroy(true);
					return;
				}
		}
		vue.init();
	}

	/**
	 * Paints without clearing the background first.
	 */
	public void update(Graphics graphics) {
		paint(graphics);
	}

	public void init() {
		// set default message level
		Messages.setVerbosity("100011#100");

		if (!m_isStandAlone) {
			for (int i=0; i<PARAM_DEFAULTS.length; i++) {
				String str = getParameter(PARAM_DEFAULTS[i][0]);
				// The identity comparison holds because both sides are the same constant reference
				// taken from PARAM_DEFAULTS. When JVUESERVER is not given, RMIHOST is read
				// instead, and if neither is set the default stays.
				if (PARAM_DEFAULTS[i][0] == PARAM_JVUE_SERVER 
						&& str == null)
					str = getParameter(PARAM_RMI_HOST);
				// Only parameters the page actually supplies replace the defaults. An absent
				// applet parameter never clears a value.
				if (str != null)
					setValue(PARAM_DEFAULTS[i][0], str);
			}
		}

		// The log is redirected before the platform checks below, so their messages already go to
		// the file.
		if (getLogFile() != null)
			redirectLogOutput(getLogFile());

		// Mac OS X JDK 1.3.x has focus bugs.
		if (JavaVendor.isMac() && JavaVendor.getVersion().startsWith("13")) {
			Messages.msg("Setting embedded to false to prevent Apple's JDK focus bugs.");
			setValue(PARAM_EMBEDDED, "false");

			// Mac OS 10.2 with hardware acceleration has rendering bugs with Swing.
			boolean hwAccel = true;
			// When the property is absent or cannot be read, hardware acceleration is assumed on.
			try {
				String strHwAccel = System.getProperty("com.apple.hwaccel");
				if (strHwAccel != null) {
					hwAccel = "true".equals(strHwAccel);
				}
			} catch (Exception ex) {}
			if (JavaVendor.getOSVersion().startsWith("10.2") && hwAccel) {
				Messages.msg("Disabling swing for Mac OS 10.2 and hardware accel, to prevent rendition bugs.");
				setValue(PARAM_GUI_KIT, "AWT");
			}
		}
		// VERBOSE is applied only now, so everything printed earlier in init uses the default
		// level set at the top.
		Messages.setVerbosity(this.getVerbose());
		try {
			Messages.debugMsg("Setting GUI factory to " + getGuiKit());
			// The toolkit must be set before the root pane is created, since the pane comes from
			// the factory. The look and feel is applied only when the toolkit resolves to Swing.
			GUIFactory.setToolKit(getGuiKit());
			if(GUIFactory.isSwing()) {
				GUIFactory.setLookAndFeel(getLookAndFeel());
			}
			this.setLayout(new BorderLayout());
			m_rootPane = GUIFactory.createRootPane();
			this.add((Component)m_rootPane, BorderLayout.CENTER);
			// The connection starts only after the root pane is in place. Any failure here is
			// logged and not rethrown, so the applet stays up without a frame.
			startConnection();
		} catch (Exception e) {
			Messages.error("Unable to initialize JVue", e);
		}
	}

	/**
	 * Returns the root pane used by this applet.
	 *
	 * @return  the rootPane
	 * @see     CRootPane
	 */
	public CRootPane getRootPane() {
		return m_rootPane;
	}

	/**
	 * Returns the contentPane of the root pane.
	 */
	public Container getContentPane() {
		return getRootPane().getContentPane();
	}

	private String createVueFrame() {
		// Returns null on success. Otherwise it returns the exception message, or a fixed text
		// when that message is empty. showInitError then uses the result as a resource key.
		String message = null;
		this.repaint();
		try {
			// init the document
			m_vueFrame = new VueFrame(this);

		} catch (Exception e) {
			Messages.msg("Initialization failed.", e);
			// Put exception's message as error message if existed otherwise use text.
			message = e.getMessage();
			if (message == null || message.length() < 1)
				message = "Initialization failed, turn log on";
		}
		return message;
	}
	
	/**
	 * A convenience method, so we can include a static default value in the call
	 * and avoid multiple lines of code
	 * @param resource	The resource key
	 * @param def		The default value, if the key lookup fails or is empty
	 * @return			The key value, unless the key lookup fails or the value is null or empty
	 */
	private static final String loadStringOrDefault(String resource, String def) {
		String RC=null;
		try {
			RC = Resources.loadFrameString(resource);
		} catch (Exception e) {}
		if (RC == null || RC.length() < 1)
			RC = def;
		return RC;
	}

	/**
	 * This method displays an error dialog box
	 * with the error message that occured during initialization.
	 */
	private void showInitError(String message) {
		// The message doubles as a resource key. When no string exists for it, the raw message is
		// shown after a fixed prefix.
		String errorMessage = loadStringOrDefault(message, "Initialization failed.  " + message);

		String errorTitle;
		String possibleSolution;
		if ("ERROR_LICENSEOVERLOAD".equals(message)) {
			errorTitle	= loadStringOrDefault("ERROR_VERIFY_LICENSE_TITLE", "License Limit Exceeded");
			possibleSolution = loadStringOrDefault("ERROR_VERIFY_LICENSE", "Please Verify License");
		} else {
			errorTitle	= loadStringOrDefault("ERROR_ERROR", "Error");
			String problem			= loadStringOrDefault("ERROR_CONNECTION", "Connection failed");
			String solution			= loadStringOrDefault("RESTART_APPLET", "Restart applet");
			possibleSolution = problem+"\n"+solution+"?";
		}

		// Choosing the first option retries on a new launcher thread. Any other choice ends the
		// process only when exitOnClose is set, and otherwise leaves the applet without a frame.
		if (GUIFactory.createOptionPane().showOptionDialog(this, errorMessage + "\n" + possibleSolution, errorTitle, 0, 3, null, null, null) == 0) {
			startConnection();
		} else {
			if (m_exitOnClose) {
				System.exit(0);
			}
		}
	}

	private void storeSessionPaths()
	{
		Profile profile = m_vueFrame.getProfile();
		if (null != profile)
		{
			String section = "OPTIONS";
			String str = getSessionXrefPaths();
			// Absent paths are written as empty strings rather than skipped, so both keys are
			// always set in the OPTIONS section.
			profile.addString(section, "SESSIONXREFPATHS", (str != null) ? str : "");
			str = getSessionXFontPaths();
			profile.addString(section, "SESSIONXFONTPATHS", (str != null) ? str : "");
		}
	}
	
	private final void startConnection() {
		Messages.msg("Starting the connection");
		(new LauncherThread(this)).start();
	}

	public void start() {
		try {
			Messages.msg("Starting JVue.");
		} catch (Exception e) {}
	}

	public void destroy() {
		destroy(false);
	}

	public void destroy(boolean onDispose) {
		try {
			Messages.msg("Destroying JVue.");
		} catch (Exception e) {}
		try {
			// If initialization not yet completed, do nothing.
			if (m_vueFrame != null) {
				m_vueFrame.closeFrame(onDispose);
				m_vueFrame = null;
			}
		} catch (Throwable t) {
			Messages.error("Got Throwable when closing frame.");
			Messages.msg("Throwable: ", t);
		}
		// activeCount is only an estimate, so enumerate may fill fewer slots than allocated, and
		// the loop logs every slot.
		Thread[] threads = new Thread[Thread.activeCount()];
		Thread.enumerate(threads);
		for (int j=0; j<threads.length;j++) {
			Messages.debugMsg("Thread :" + threads[j] + " did not shut down.");
		}
		System.gc();
		// Exit happens only for the exitOnClose constructor form, after the frame is closed.
		if (m_exitOnClose) {
			System.exit(0);
		}
	}

	public void stop() {
		try {
			Messages.msg("Stopping JVue.");
		} catch (Exception e) {}
	}

	public VueFrame getVueFrame() {
		return m_vueFrame;
	}

	private final ScriptManager scriptManager() {
		return m_vueFrame.getScriptManager();
	}

	public VueBean getActiveVueBean() {
		VueBean vueBean = null;
		// Returns null when there is no frame or no active view, since the failure is swallowed.
		try {
			vueBean = m_vueFrame.getActiveView().getVueBean();
		} catch (Exception e) {
		}
		return vueBean;
	}

	public void setFileThreaded(String aDocument) {
		DocID docID = new DocID(aDocument, this.getDMS());
		m_vueFrame.getController().openDocument(docID, true);
	}

	public void setStatusListener(String callback) {
		try	{
			m_statusListener = (callback != null)? new String(callback): null; 
			// A non-null callback registers this applet as the listener, and null unregisters it.
			// The name is kept for onScriptStatus.
			scriptManager().setStatusListener((m_statusListener != null)? (ScriptStatusListener) this: null);
		}

		catch (Exception ex) {
			Messages.error("ScriptManager, exception while setting status callback.", ex);
		}
	}
	
	public void setFile(String aDocument) {
		try	{
			// Like the other script wrappers, a call made before the frame exists fails inside
			// scriptManager() and is only logged, never thrown to the caller.
			scriptManager().setFile(aDocument);
		}

		catch (Exception ex) {
			Messages.error("ScriptManager, exception received while setting file.", ex);
		}
	}

	public void setPage(int page) {
		try	{
			scriptManager().setPage(page);
		}

		catch (Exception ex) {
			Messages.error("ScriptManager, exception received while setting page.", ex);
		}
	}

	public void setCompareFile(String aDocument) {
		try	{
			scriptManager().setCompareFile(aDocument);
		}

		catch (Exception ex) {
			Messages.error("ScriptManager, exception received while setting compare file.", ex);
		}
	}

	public void addOverlay(String aDocument) {
		try	{
			scriptManager().addOverlay(aDocument);
		}

		catch (Exception ex) {
			Messages.error("ScriptManager, exception received while adding overlay.", ex);
		}
	}

	public void printFile(PrintProperties propertyBag) {
		this.printFile(propertyBag, false);
	}

	public void printFile(PrintProperties propertyBag, boolean quiet) {
		try	{
			scriptManager().printFile(propertyBag, quiet);
		}

		catch (Exception ex) {
			Messages.error("ScriptManager, exception received while printing file.", ex);
		}
	}

	public void batchPrint(Vector docIDs, PrintProperties propertyBag, boolean quiet, boolean convert) {
		try	{
			scriptManager().batchPrint(docIDs, propertyBag, quiet, convert);
		}

		catch (Exception ex) {
			Messages.error("ScriptManager, exception received while printing files.", ex);
		}
	}

	public void openMarkup(String aDocument) {
		try	{
			scriptManager().openMarkup(aDocument);
		}

		catch (Exception ex) {
			Messages.error("ScriptManager, exception received while opening markup.", ex);
		}
	}

	public void saveModifiedMarkups() {
		try	{
			scriptManager().saveModifiedMarkups();
		}

		catch (Exception ex) {
			Messages.error("ScriptManager, exception received while saving modifed markups.", ex);
		}
	}

	public void saveActiveMarkup(String fileName) {
		try	{
			// A null folder means the given file name is the full path. If it is null too, the
			// markup name alone is the path.
			writeActiveMarkup(m_vueFrame, null, fileName);
		}

		catch (Exception ex) {
			Messages.error("ScriptManager, exception received while saving active markup.", ex);
		}
	}

	/**
	 * Writes the frame's active markup to the given path or, without one, into the folder under the
	 * markup's name.
	 */
	static void writeActiveMarkup(VueFrame frame, String folder, String path) {
		VueBean bean = frame.getActiveBean();
		// A missing bean, markup bean or active markup all count as no active markup.
		Markup markup = (bean == null || bean.getMarkupBean() == null) ? null : bean.getMarkupBean().getActiveMarkup();
		if (markup == null)
			throw new IllegalStateException("No active markup");
		// Without a path the markup's own name is used inside folder. For example, folder "out"
		// and name "a.xml" give "out/a.xml". With a null folder the name alone is used.
		if (path == null)
			path = new java.io.File(folder, markup.getName()).getPath();
		// A failed write is logged, not thrown, so callers cannot tell it from success.
		if (!frame.getController().writeMarkupTo(bean, markup, new Property("EXPORT", path)))
			Messages.error("Failed to save the active markup to " + path);
	}

	public void importMarkup(String fileName) {
		try	{
			m_vueFrame.getController().openMarkup(new Property("IMPORT", fileName));
		}

		catch (Exception ex) {
			Messages.error("ScriptManager, exception received while importing markup.", ex);
		}
	}

	public void exportMarkup(String fileName) {
		try	{
			VueBean bean = getActiveVueBean();
			// With no active bean the dereference throws and the failure is only logged. With no
			// active markup nothing is exported.
			if (bean.getMarkupBean() != null && bean.getMarkupBean().getActiveMarkup() != null)
				m_vueFrame.getController().saveMarkup(bean, bean.getMarkupBean().getActiveMarkup(), new Property("EXPORT", fileName));
		}

		catch (Exception ex) {
			Messages.error("ScriptManager, exception received while exporting markup.", ex);
		}
	}

	public void setMarkupMode(boolean onOff) {
		try	{
			scriptManager().setMarkupMode(onOff);
		}

		catch (Exception ex) {
			Messages.error("ScriptManager, exception received while setting markup mode.", ex);
		}
	}

	public void collaborationInit(String anOption) {
		try	{
			scriptManager().collaborationInit(anOption);
		}

		catch (Exception ex) {
			Messages.error("ScriptManager, exception received while initiating collaboration session.", ex);
		}
	}

	public void collaborationJoin(String anOption) {
		try	{
			scriptManager().collaborationJoin(anOption);
		}

		catch (Exception ex) {
			Messages.error("ScriptManager, exception received while joining collaboration session.", ex);
		}
	}
		
	public void collaborationEnd() {
		try	{
			scriptManager().collaborationEnd();
		}

		catch (Exception ex) {
			Messages.error("ScriptManager, exception received while ending collaboration session.", ex);
		}
	}

	public void convertFile(ConvertOptions options) {
		try	{
			scriptManager().convertFile(options);
		}

		catch (Exception ex) {
			Messages.error("ScriptManager, exception received while converting file.", ex);
		}
	}

	public void createMobilePack(MobilePackOptions options) {
		try	{
			scriptManager().createMobilePack(options);
		}

		catch (Exception ex) {
			Messages.error("ScriptManager, exception received while creating mobile pack.", ex);
		}
	}

	public void syncMobilePack(MobilePackSyncOptions options) {
		try	{
			scriptManager().syncMobilePack(options);
		}

		catch (Exception ex) {
			Messages.error("ScriptManager, exception received while synchronizing mobile pack.", ex);
		}
	}

	public void setDMS(String dmsName) {
		try {
			scriptManager().setDMS(dmsName);
		} catch (Exception ex) {
			Messages.error("ScriptManager, exception received in setDMS.", ex);
		}
	}

	public void closeDocument() {
		try {
			scriptManager().closeDocument();
		} catch (Exception ex) {
			Messages.error("ScriptManager, exception received in closeDocument.", ex);
		}
	}

	public void crossProbe(String value) {
		try	{
			scriptManager().crossProbe(value);
		}

		catch (Exception ex) {
			Messages.error("ScriptManager, exception received while cross-probing.", ex);
		}
	}
	
	public void import3DFile(String aComponent, HMatrix aTransform) {
		try	{
			scriptManager().import3DFile(aComponent, aTransform);
		}

		catch (Exception ex) {
			Messages.error("ScriptManager, exception received while importing 3D file.", ex);
		}
	}

	public void setGUI(String gui) {
		try	{
			scriptManager().setGUI(gui);
		}

		catch (Exception ex) {
			Messages.error("ScriptManager, exception received while setting GUI.", ex);
		}
	}

	public void invokeAction(String actionName) {
		try	{
			runAction(m_vueFrame, actionName, 0);
		}

		catch (Exception ex) {
			Messages.error("ScriptManager, exception received while invoking action " + actionName + ".", ex);
		}
	}

	public void invokeAction(String actionName, String subActionName) {
		try	{
			// A non-numeric sub-action raises NumberFormatException, which is logged like any
			// other failure.
			runAction(m_vueFrame, actionName, Integer.parseInt(subActionName));
		}

		catch (Exception ex) {
			Messages.error("ScriptManager, exception received while invoking subaction " + subActionName + " of action " + actionName + ".", ex);
		}
	}

	/**
	 * Runs the given choice of the menu action the frame's GUI loaded under the given class name.
	 */
	static void runAction(VueFrame frame, String actionName, final int choice) {
		final Object action = frame.getUiAction(actionName);
		// A null lookup also fails this check, so unknown names raise an exception here.
		if (!(action instanceof VueActionMultiMenu))
			throw new IllegalArgumentException("No action " + actionName + " in the frame's GUI");
		// The choice runs later on the GUI thread, so failures inside it are not seen by the
		// caller.
		GUIFactory.createUtilities().invokeLater(new Runnable() {
			public void run() {
				((VueActionMultiMenu)action).choiceAction(choice);
			}
		});
	}

	public boolean setFrameHost(FrameHost frameHost) {
		// A host is accepted only before the frame is created, because it is told when
		// initialization finishes. Afterwards the call returns false and changes nothing.
		if (m_vueFrame == null) {
			m_frameHost = frameHost;
			return true;
		}
		return false;
	}

	public void waitForLastMethod() {
		try	{
			scriptManager().waitForLastMethod();
		}

		catch (Exception ex) {
			Messages.error("ScriptManager, exception received while waiting for last method.", ex);
		}
	}

	public void setDMSArg(String name, String value) {
		if (null == name)
			throw new IllegalArgumentException("Name should not be null");

		boolean remove = (null == value);

		boolean found = false;
		StringBuffer sb = new StringBuffer();
		String existing = this.getDMSArgs();
		if (null != existing && existing.length() > 0)
		{
			// DMSARGS is a ';' list of names whose values are stored as separate parameters. Names
			// match ignoring case and empty tokens are dropped. With "A;B", setDMSArg("b", null)
			// leaves "A" and removes B, while setDMSArg("C", "x") gives "A;B;C" with C=x.
			for (StringTokenizer st = new StringTokenizer(existing, ";"); st.hasMoreTokens();)
			{
				String arg = st.nextToken();
				if (arg.equalsIgnoreCase(name))
				{
					found = true;
					if (remove)
						continue;
				}

				if (sb.length() > 0)
					sb.append(";");
				sb.append(arg);
			}
		}

		if (!remove && !found)
		{
			if (sb.length() > 0)
				sb.append(";");
			sb.append(name);
		}

		// An emptied list removes DMSARGS instead of storing "".
		setValue(PARAM_DMS_ARGS, (sb.length() > 0) ? sb.toString() : null);
		setValue(name, value);

		// The frame is refreshed only when it already exists. Otherwise the new arguments are read
		// when it is built.
		if (null != m_vueFrame)
			m_vueFrame.refreshDMSArguments();
	}

	public Property[] getDMSArguments()
	{
		Property[] result = null;
		String dmsArguments = this.getDMSArgs();
		// Returns null when no DMS arguments are listed. An element's value is null when neither a
		// stored nor an applet parameter holds it.
		if (null != dmsArguments && dmsArguments.length() > 0)
		{
			StringTokenizer st = new StringTokenizer(dmsArguments, ";");
			result = new Property[st.countTokens()];
			String value = "";
			for (int i = 0; st.hasMoreTokens();)
			{
				String name = st.nextToken();
				value = this.lookupParameter(name);
				// applet parameters exist only when not stand-alone, as in init
				if (null == value && !m_isStandAlone)
					value = this.getParameter(name);
				result[i++] = new Property(name, value);
			}
		}
		return result;
	}

	/**
	 * This overloads Object.getClass by name and returns null when the class cannot be loaded.
	 */
	public Class getClass(String className) {
		try {	
			return Class.forName(className);
		}
		catch (Exception ex) {
			Messages.debugMsg(20, "getClass failed", ex);
			return null;
		}
	}
	
	public void onScriptStatus(int percent, String message, Object document)
	{
		// With no registered callback, status updates are dropped.
		if (null == m_statusListener)
			return;

		try
		{
			Object[] args = new Object[]{new Integer(percent), message, document};

			JSWrapper jsWrapper = new JSWrapper(this);
			// This invokes the window's call with the callback name and the argument array. For
			// example, percent 50 arrives as the boxed Integer 50. Failures are logged only and
			// never reach the script manager.
			jsWrapper.jsInvoke("call", jsWrapper.jsGetWindow(), new Object[]{m_statusListener, args});
		}
		catch (Exception ex)
		{
			Messages.msg("Status notification call to [" + m_statusListener + "] failed !!!");
			Messages.debugMsg(20, "javascript exception ", ex);
			if (ex instanceof InvocationTargetException)
			{
				Messages.debugMsg(20, "invocation exception ", ((InvocationTargetException) ex).getTargetException());
			}
		}
	}

   /**
	 * This will return the correct CookieProvider depending on the applet context.
	 * It will use the JSCookieProvider if possible, and only resort to the File
	 * Cookie provider when all else fails.  If the 'NoCookies' parameter is passed
	 * JVue will not persist any cookies on the client and use an in memory Cookie provider
	 */
	private final CookieProvider getCookieProvider() {
		synchronized(m_cookieProviderLock) {
			// The provider is chosen once and cached under the lock. A JavaScript probe that fails
			// once is never retried.
			if (m_cookieProvider == null) {
				// With NOCOOKIES set, cookies live only in memory for this instance.
				if (getNoCookies().equalsIgnoreCase("true")) {
					m_cookieProvider = new MemoryCookieProvider();
				} else {
					CookieProvider cp = null;

					// Try the JSCookieProvider
					if(!m_isStandAlone) {
						try {
							JSWrapper jsWrapper = new JSWrapper(this);
							cp = new JSCookieProvider(jsWrapper);
							// Do a dummy get to see if it works.
							cp.getCookies();
						} catch(Exception ex) {
							// first use of jsCookie provider failed.
							Messages.msg("Unable to use javascript for cookies");
							// Null out the jSCookieProvider
							cp = null;
						}
					}

					if(cp != null) {
						m_cookieProvider = cp;
					} else {
						m_cookieProvider = new FileCookieProvider();
					}
				}
			}
			return m_cookieProvider;
		}
	}

	public String getCookies() throws IOException {
		String Result="";
		CookieProvider cp = this.getCookieProvider();
		if(cp != null) {
			Result = cp.getCookies();
		}
		return Result;
	}

	public String getCookie(String param) throws IOException {
		String Result="";
		CookieProvider cp = this.getCookieProvider();
		if(cp != null) {
			Result = cp.getCookie(param);
		}
		return Result;
	}

	public void setCookie(String param, String cookieVal) throws IOException {
		CookieProvider cp = this.getCookieProvider();
		if(cp != null) {
			cp.setCookie(param, cookieVal);
		} else {
			Messages.error("Unable to set cookie !!");
		}
	}

	/**
	 * Evaluates the given script in the browser window. A function called this way
	 * may also be declared in an external java script file, as long as it is
	 * accessible through the window object.
	 */
	private void runInitScript(String funcName) {
		try {
			JSWrapper jsWrapper = new JSWrapper(this);
			// The ONINIT value is evaluated as script text in the window, so it may be a full call
			// expression, not only a function name.
			jsWrapper.jsInvoke("eval", jsWrapper.jsGetWindow(), funcName);
		} catch (Exception ex) {
			Messages.msg("Initialization script failed !!");
			Messages.debugMsg(20, "javascript exception ", ex);
			if (ex instanceof InvocationTargetException) {
				Messages.debugMsg(20, "invocation exception ", ((InvocationTargetException) ex).getTargetException());
			}
		}
	}
	
	private void redirectLogOutput(String logFile) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(logFile);
			// The stream stays open for as long as the logger is in use. If opening the file
			// fails, logging stays where it was.
			PrintWriterLogger logger = new PrintWriterLogger(new PrintStream(fos));
			Messages. setOutLogger(logger);
			Messages. setErrLogger(logger);
		} catch (IOException ioe) {
			Messages. error("Unable to open file " + logFile + " for writing");
		}
	} 

	/////////////////////////////////////////////////////////////////
	// The following methods are "Package friendly" and used by the launcher
	// thread only . DO NOT CALL THEM FROM ANYWHERE ELSE.
	////////////////////////////////////////////////////////////////
	static String getFrameInitError(JVue jVue) { return jVue.createVueFrame(); }
	static void showInitErrorFor(JVue jVue, String errorMessage) { jVue.showInitError(errorMessage); }
	static void storeSessionPathsFor(JVue jVue) { jVue.storeSessionPaths(); }
	static void runInitScriptFor(JVue jVue, String funcName){ jVue.runInitScript(funcName); }
	/**
	 * The host is notified only if one was set before the frame was created.
	 */
	static void onInitDoneFor(JVue jVue) { if (jVue.m_frameHost != null) jVue.m_frameHost.onInitDone(); }
}
