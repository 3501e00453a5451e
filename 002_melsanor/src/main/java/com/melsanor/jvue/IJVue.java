package com.melsanor.jvue;

import com.melsanor.core.DMSInfo;
import com.melsanor.core.Property;
import com.melsanor.gui.CRootPane;
import com.melsanor.util.CookieProvider;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vueframe.VueFrame;
import com.melsanor.vueframe.FrameHost;

import java.awt.Component;
import java.awt.Container;
import java.net.URL;
import java.util.Enumeration;
import java.util.Locale;

import javax.swing.JRootPane;

public interface IJVue extends CookieProvider{
	// Properties that each AutoVue (i.e. Client Integration) instance supports
	static final String PARAM_ALLOWEDFORMATCLASSES	= "ALLOWEDFORMATCLASSES";
	static final String PARAM_COLLABORATION			= "COLLABORATION";
	static final String PARAM_COOKIES				= "COOKIES";
	static final String PARAM_CREDENTIALOBTAINER	= "CREDENTIALOBTAINER";
	static final String PARAM_DMS					= "DMS";
	static final String PARAM_DMSARGS				= "DMSARGS";
	static final String PARAM_DMSSEED				= "DMSSEED";
	static final String PARAM_DMS_PRESERVE_COOKIES	= "DMS_PRESERVE_COOKIES";
	static final String PARAM_ENCRYPTIONKEY			= "ENCRYPTIONKEY";
	static final String PARAM_EXTRABUNDLES			= "EXTRABUNDLES";
	static final String PARAM_FILENAME				= "FILENAME";
	static final String PARAM_GUIFILE				= "GUIFILE";
	static final String PARAM_HEAVYWEIGHT			= "HEAVYWEIGHT";
	static final String PARAM_JSONRPC_PORT			= "JSONRPC_PORT";
	static final String PARAM_JVUESERVER			= "JVUESERVER";
	static final String PARAM_LOAD_HIDDEN			= "LOADHIDDEN";
	static final String PARAM_LOAD_MINIMIZED		= "LOADMINIMIZED";
	static final String PARAM_LISTUSERS				= "LISTUSERS";
	static final String PARAM_LOCALE				= "LOCALE";
	static final String PARAM_LOGFILE				= "LOGFILE";
	static final String PARAM_NEWWINDOW				= "NEWWINDOW";
	static final String PARAM_SWINGLAF				= "SWINGLAF";
	static final String PARAM_RDVSERVLET			= "RDVSERVLET";
	static final String PARAM_RDVFORMAT				= "RDVFORMAT";
	static final String PARAM_TICKET				= "TICKET";
	static final String PARAM_USEPROXY				= "USEPROXY";
	static final String PARAM_VERBOSE				= "VERBOSE";
	static final String PARAM_EMBEDDED				= "EMBEDDED";
	static final String PARAM_NOCOOKIES				= "NOCOOKIES";
	static final String PARAM_ONINIT				= "ONINIT";
	static final String PARAM_ONINITERROR			= "ONINITERROR";
	static final String PARAM_ONLASTCHILDCLOSED		= "ONLASTCHILDCLOSED";
	// EMF
	static final String PARAM_ENABLEEMF				= "ENABLEEMF";
	static final String PARAM_FORMAT				= "FORMAT";
	static final String PARAM_GUIKIT				= "GUIKIT";
	/**
	 * RMIHOST, GUIKIT and FORMAT sit outside the EMF group, but only FORMAT and GUIKIT appear in
	 * PARAM_VALUES. RMIHOST gets no default or description from that table.
	 */
	static final String PARAM_RMIHOST				= "RMIHOST";

	/**
	 * Each row is {key, default value, description}. A null default means the parameter has no
	 * value unless one is supplied. FILENAME defaults to the empty string instead, so callers
	 * cannot rely on a null check alone to detect "no file".
	 */
	static final String[][] PARAM_VALUES= {
			{PARAM_ALLOWEDFORMATCLASSES, null, "A comma-separated list of supported file format classes"},
			{PARAM_COLLABORATION,		null, "Collaboration session information"},
			{PARAM_COOKIES,				null, "List of cookies forwarded by the browser"},
			{PARAM_CREDENTIALOBTAINER,	null, "Specify plug-in class to obtain client's authentication credentials"},
			{PARAM_DMS,					null, "DMS integration to use on the server (optional)"},
			{PARAM_DMSARGS,				null, "List of DMS arguments, passed in as applet parameters"},
			{PARAM_DMSSEED,				null, "Seed document of the DMS"},
			{PARAM_DMS_PRESERVE_COOKIES,
						"false",    "Either true/false to enable/disable forwarding of all cookies to the tunneling servlet (if used) or a semi-colon separated list of the cookies to be sent."},
			{PARAM_EMBEDDED,			"true", "Embedded property"},
			{PARAM_ENABLEEMF,			"false", "Enable EMF (enhanced metafile) rendering"},
			{PARAM_ENCRYPTIONKEY,		null, "Private RSA Encryption Key encoded with Base64 and HEX-serizalized. Used to decrypt the cookies sent within COOKIES paramter"},
			{PARAM_EXTRABUNDLES,		null, "A comma-separated list of extra resource bundles to be searched."},
			{PARAM_FILENAME,			"", "URL of document to view"},
			{PARAM_FORMAT,				"AUTO", "Format used to render image"},
			{PARAM_GUIFILE,				null, "The GUI file to be used"},
			{PARAM_GUIKIT,				"AUTO", "The GUI toolkit to be used"},
			{PARAM_HEAVYWEIGHT,			"AUTO", "Use heavy weights for faster 3d rendition"},
			{PARAM_JSONRPC_PORT,		null, "The port to use for JSON-RPC Server"},
			{PARAM_JVUESERVER,			"socket://localhost:5099", "Host name of the JVUE server"},
			{PARAM_LOAD_HIDDEN,			"false", "Load main window hidden"},
			{PARAM_LOAD_MINIMIZED,		"false", "Load main window minimized"},
			{PARAM_LISTUSERS,			"true", "Show list of logged on users"},
			{PARAM_LOCALE,				null, "The Locale to be used in UI"},
			{PARAM_LOGFILE,				null, "Log file for Messages (null is standard output)"},
			{PARAM_NEWWINDOW,			"true", "Open file in a new window"},
			{PARAM_NOCOOKIES,			"false", "Disable setting cookies on the browser"},
			{PARAM_ONINIT,				null, "Javascript function to call on initialization"},
			{PARAM_ONINITERROR,			null, "Javascript function to call on initialization error"},
			{PARAM_ONLASTCHILDCLOSED,	null, "Javascript function to call when all child frames have closed"},
			{PARAM_SWINGLAF,			null, "Specify a look and feel for Swing"},
			{PARAM_RDVSERVLET,			null, "URL of the Rendez-Vous Servlet used for AutoVue scripting"},
			{PARAM_RDVFORMAT,			null, "Request format used in the communication with the \"Rendez-Vous\" Servlet. Currently supported: JSon and URL-Form-Encoding"},
			{PARAM_TICKET,				null, "Ticket to control access to this Client instance"},
			{PARAM_USEPROXY,			"false", "Use proxy settings"},
			{PARAM_VERBOSE,				"false", "Verbose output"}
		};

	/**
	 * Looks up a parameter by one of the PARAM_* key strings.
	 */
	public String	getValue(String key);
	public Enumeration	getParamKeys();
	/**
	 * Stores a value under a parameter key.
	 */
	public void		setValue(String key, String value);
	public String	getFormat();
	public String	getEmbedded();
	public String	getHeavyWeight();
	public String	getGuiKit();
	public String	getGuiFile();
	public String	getOnInit();
	public String	getOnInitError();
	public String	getOnLastChildClosed();
	public Locale	getLocale();
	public String	getUseProxy();
	public String	getVerbose();
	public String	getJVueServer();
	public String	getDMS();
	public String	getFileName();
	public String[]	getFileNames();
	public String getNewWindow();
	public String getCollaborationInfo();
	public String getListUsers();
	public String getEnableEMF();
	public String getLookAndFeel();
	public String getDMSArgs();
	public String getDMSSeed();
	public String getLogFile();
	public String getCookieForwarding();
	public String getExtraResourceBundles();
	public String getCredentialObtainer();
	public String getAllowedFormatClasses();
	/**
	 * Rows follow the {key, default, description} layout of PARAM_VALUES.
	 */
	public String[][] getParameterInfo();
	public void update(java.awt.Graphics g);

	public CRootPane	getCRootPane();
	public void start();
	public void destroy();
	/**
	 * 
	 * @param force Iff true, attempts to destroy active viewable window even if it is set to not close
	 */
	public void destroy(boolean force);
	public void stop();
	public VueBean getActiveVueBean();
	public void terminate();
	public Property[] getDMSArguments();
	public DMSInfo getDMSInfo();
	
	public void onScriptStatus(int status, String message, Object object);
	
	/**
	 * Cookie access may go through the hosting browser or connection, so each accessor can throw
	 * IOException.
	 */
	public String getCookies() throws java.io.IOException;
	public String getCookie(String cookie) throws java.io.IOException;
	public void setCookie(String key, String value) throws java.io.IOException;
	
	/**
	 * Enables/disables a log file to be created when the application is initialized. 
	 * @param logFile - Setting the file path enables a log file at the setting path location.
	 * 					Setting the file path to the empty string "" enables a log file at the default
	 * 					file location. Setting the file path to null disables the logging to a file.
	 */
	public void setLogger(String logFile);
	public String[] getExtraBundles();
	/**
	 * The boolean result reports whether the host was accepted. Callers should check it rather
	 * than assume the frame host changed.
	 */
	boolean setFrameHost(FrameHost frameHost);
    /**
     * Called by the JVue application when it is done initializing itself and the first application frame
     * is about to be displayed.
     * 
     */
    public void onInitDone();
    /**
     * Receives the child frame that closed. This pairs with the ONLASTCHILDCLOSED script callback
     * parameter.
     */
    public void onChildFramesClosed(VueFrame child);
    /**
     * Called by the JVue application when the initialization fails
     * @param throwable THrowable
     */
    public void onInitError(Throwable throwable);
    
	/**
	 * Returns true if and only if the current platform supports adding an icon to the system tray
	 * 
	 * @return true if and only if the current platform supports adding an icon to the system tray
	 */
    public boolean isSupportSystemTray();
    /**
     * Returns true if and only if the current platform supports running only a single instance of
     * AutoVue at any given time
     * 
     * @return true if and only if the current platform supports running only a single instance of
     * 			AutoVue at any given time
     */
    public boolean isSupportSingleInstance();
    /**
     * Together with the methods below, this mirrors the applet and root pane container API, so one
     * implementation can run either embedded or standalone.
     */
    public java.awt.Container getContainerParent();
	public String getParameter(String key);
	public JRootPane getRootPane();
	public Container getContentPane();
	public void setContentPane(Container contentPane);
	public URL getCodeBase();
	public URL getDocumentBase();
	public Component getParent();
	public void validate();
}
