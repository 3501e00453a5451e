package com.melsanor.jvue;

import com.melsanor.common.PrintProperties;
import com.melsanor.core.ConvertOptions;
import com.melsanor.core.DMSInfo;
import com.melsanor.core.DocID;
import com.melsanor.core.HMatrix;
import com.melsanor.core.MobilePackOptions;
import com.melsanor.core.MobilePackSyncOptions;
import com.melsanor.core.Property;
import com.melsanor.gui.CRootPane;
import com.melsanor.gui.GUIFactory;
import com.melsanor.job.Job;
import com.melsanor.util.CookieProvider;
import com.melsanor.util.FileCookieProvider;
import com.melsanor.util.JavaVendor;
import com.melsanor.util.MemoryCookieProvider;
import com.melsanor.util.Messages;
import com.melsanor.util.PrintWriterLogger;
import com.melsanor.util.Profile;
import com.melsanor.util.Resources;
import com.melsanor.util.ScriptCookieProvider;
import com.melsanor.util.ScriptBridge;
import com.melsanor.vueaction.VueActionWorkOffline;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vueframe.VueFrame;
import com.melsanor.vueframe.VueHost;
import com.melsanor.vueframe.AppletHost;
import com.melsanor.vueframe.ScriptRunner;

import java.awt.Container;
import java.awt.Graphics;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JApplet;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

/**
 * Applet hosting the viewer. Parameters are read from the applet tag or, when run stand alone,
 * from <code>-param name=value</code> command line arguments. See {@link #getParameterInfo()} for
 * the list of supported parameters and their defaults.
 */
public class JVue extends JApplet implements CookieProvider, VueHost, AppletHost {

    private static final String USE_PROXY = "USEPROXY";
    private static final String VERBOSE = "VERBOSE";
    private static final String JVUE_SERVER = "JVUESERVER";
    private static final String ON_INIT = "ONINIT";
    private static final String ON_INIT_ERROR = "ONINITERROR";
    private static final String DMS = "DMS";
    private static final String FILE_NAME = "FILENAME";
    private static final String NEW_WINDOW = "NEWWINDOW";
    private static final String USER_NAME = "USERNAME";
    private static final String FORMAT = "FORMAT";
    private static final String EMBEDDED = "EMBEDDED";
    private static final String HEAVY_WEIGHT = "HEAVYWEIGHT";
    private static final String GUI_KIT = "GUIKIT";
    private static final String GUI_FILE = "GUIFILE";
    private static final String LOCALE = "LOCALE";
    private static final String COLLABORATION = "COLLABORATION";
    private static final String LIST_USERS = "LISTUSERS";
    private static final String NO_COOKIES = "NOCOOKIES";
    private static final String ENABLE_EMF = "ENABLEEMF";
    private static final String SWING_LAF = "SWINGLAF";
    private static final String DMS_ARGS = "DMSARGS";
    private static final String DMS_SEED = "DMSSEED";
    private static final String SESSION_XREF_PATHS = "SESSIONXREFPATHS";
    private static final String SESSION_XFONT_PATHS = "SESSIONXFONTPATHS";
    private static final String EXTRA_BUNDLES = "EXTRABUNDLES";
    private static final String CREDENTIAL_OBTAINER = "CREDENTIALOBTAINER";
    private static final String ALLOWED_FORMAT_CLASSES = "ALLOWEDFORMATCLASSES";
    private static final String LOG_FILE = "LOGFILE";
    private static final String DMS_PRESERVE_COOKIES = "DMS_PRESERVE_COOKIES";

    // Fallback applet parameter for JVUESERVER.
    private static final String RMI_HOST = "RMIHOST";

    // Parameter name, default value and description.
    private static final String[][] PARAMETER_DEFAULTS = {{USE_PROXY, "false", "Use proxy settings"},
    {VERBOSE, "false", "Verbose output"},
    {JVUE_SERVER, "socket://localhost:5099", "Host name of the JVUE server"},
    {DMS, null, "DMS integration to use on the server (optional)"},
    {FILE_NAME, "", "URL of document to view"},
    {NEW_WINDOW, "true", "Open file in a new window"},
    {USER_NAME, "", "User name"},
    {FORMAT, "AUTO", "Format used to render image"},
    {EMBEDDED, "true", "Embedded property"},
    {HEAVY_WEIGHT, "AUTO", "Use heavy weights for faster 3d rendition"},
    {GUI_KIT, "AUTO", "The GUI toolkit to be used"},
    {GUI_FILE, null, "The GUI file to be used"},
    {LOCALE, null, "The Locale to be used in UI"},
    {ON_INIT, null, "Javascript function to call on initialization"},
    {ON_INIT_ERROR, null, "Javascript function to call on initialization error"},
    {COLLABORATION, null, "Collaboration session information"},
    {LIST_USERS, "true", "Show list of logged on users"},
    {NO_COOKIES, "false", "Disable setting cookies on the browser"},
    {ENABLE_EMF, "false", "Enable EMF (enhanced metafile) rendering"},
    {SWING_LAF, null, "Specify a look and feel for Swing"},
    {DMS_ARGS, null, "List of DMS arguments, passed in as applet parameters"},
    {DMS_SEED, null, "Seed document of the DMS"},
    {SESSION_XREF_PATHS, null, "Session defined xref paths"},
    {SESSION_XFONT_PATHS, null, "Session defined xfont paths"},
    {LOG_FILE, null, "Log file for Messages (null is standard output)"},
    {DMS_PRESERVE_COOKIES, "false", "Either true/false to enable/disable forwarding of all cookies to the tunneling servlet (if used) or a semi-colon separated list of the cookies to be sent."},
    {EXTRA_BUNDLES, null, "A comma-separated list of extra resource bundles to be searched."},
    {CREDENTIAL_OBTAINER, null, "Specify plug-in class to obtain client's authentication credentials"},
    {ALLOWED_FORMAT_CLASSES, null, "A comma-separated list of supported file format classes"}

    };

    /**
     * Keys are stored upper-cased, so lookups ignore case. Values are never null, because setValue
     * removes the key when given a null value.
     */
    private final Hashtable m_parameter = new Hashtable(10);
    private final boolean m_isStandAlone;
    private final boolean m_exitOnClose;
    private VueFrame m_vueFrame = null;

    private CookieProvider m_cookieProvider = null;
    private final Object m_cookieProviderLock = new Object();

    private String m_statusListener = null;

    private AppletHost m_frameHost = this;

    // disable pixmap offscreen images on unix before java 7
    static {
        if (JavaVendor.isUnix() && !JavaVendor.isJava7()) {
            System.setProperty("sun.java2d.pmoffscreen", "false");
        }
    }

    /**
     * Default constructor for applet.
     */
    public JVue() {
        // Applet form: parameters come from the page, the viewer is embedded by default, and the
        // JVM is not exited on destroy.
        this(false, true);
    }

    /**
     * Constructor that allows the setting of stand alone mode and the initial embedded value.
     *
     * @param isStandAlone if true the method will look for parameters in the command line only.
     * @param embedded if true the default will be to embed the jvue window in the parent frame,
     * otherwise a new frame will be created.
     */
    public JVue(boolean isStandAlone, boolean embedded) {
        this(isStandAlone, embedded, false);
    }

    /**
     * Constructor that allows the setting of stand alone mode and the initial embedded value.
     *
     * @param isStandAlone if true the method will look for parameters in the command line only.
     * @param embedded if true the default will be to embed the jvue window in the parent frame,
     * otherwise a new frame will be created.
     * @param exitOnClose - Indicates if JVM should exit when this JVue is destroyed
     */
    private JVue(boolean isStandAlone, boolean embedded, boolean exitOnClose) {

        m_isStandAlone = isStandAlone;
        m_exitOnClose = exitOnClose;

        /*
         * Initialize the parameters with their default values.
         */
        initParameters();

        /*
         * Now set the Embedded property which overrides the default value.
         */
        setValue(EMBEDDED, "" + embedded);

    } // constructor

    /**
     * Initialize the parameters with their default values.
     */
    private final void initParameters() {

        // Entries with a null default are not stored, so their getters return null until a value
        // is given.
        for (int index = 0; index < PARAMETER_DEFAULTS.length; index++) {
            setValue(PARAMETER_DEFAULTS[index][0], PARAMETER_DEFAULTS[index][1]);
        }

    }

    /**
     * Gets the value of the specified parameter. Note that the paramaters are case insesitive.
     *
     * @return the parameter value.
     * @param key the parameter key of interest.
     */
    public final String getValue(String key) {
        // Throws NullPointerException for a null key, whereas setValue ignores one.
        return (String) m_parameter.get(key.toUpperCase());
    } // getValue

    /*
     * Return all of the param keys that have been set.
     */
    public final Enumeration getParamKeys() {
        return m_parameter.keys();
    } // getParamKeys

    /**
     * Use this to set a new value or override an existing value in the parameter list. A null
     * value removes the parameter.
     *
     * @param key the parameter key of interest.
     * @param value the value to be set for the parameter of interest.
     */
    public final void setValue(String key, String value) {

        if (key != null) {
            String upperKey = key.toUpperCase();

            if (value != null) {
                m_parameter.put(upperKey, value);
            } else {
                m_parameter.remove(upperKey);
            }
        }

    } // setValue

    /**
     * Returns the Format parameter.
     *
     * @return the format.
     */
    public String getFormat() {
        // Upper-cased on read, so callers compare against upper-case format names. Null when
        // unset.
        String value = getValue(FORMAT);
        if (value != null) {
            value = value.toUpperCase();
        }

        return value;
    } // getFormat

    /**
     * Returns the embedded property.
     *
     * @return the embedded property.
     */
    public String getEmbedded() {
        return getValue(EMBEDDED);
    } // getEmbedded

    /**
     * Returns the HeavyWeight parameter.
     *
     * @return the heavy weight.
     */
    public String getHeavyWeight() {
        return getValue(HEAVY_WEIGHT);
    } // getHeavyWeight

    /**
     * Returns the GuiKit parameter.
     *
     * @return the GUI Kit.
     */
    public String getGuiKit() {
        return getValue(GUI_KIT);
    } // getGuiKit

    /**
     * Returns the GuiFile parameter.
     *
     * @return GuiFile.
     */
    public String getGuiFile() {
        return getValue(GUI_FILE);
    } // getGuiFile

    /**
     * Returns the Javascript function to call on initialization'.
     *
     * @return the OnInit parameter.
     */
    public String getOnInit() {
        return getValue(ON_INIT);
    } // getOnInit

    /**
     * Returns the Javascript function to call on initialization error'.
     *
     * @return the OnInitError parameter.
     */
    public String getOnInitError() {
        return getValue(ON_INIT_ERROR);
    } // getOnInitError

    /**
     * Returns the Locale object'.
     *
     * @return the Locale parameter.
     */
    public Locale getLocale() {
        String value = getValue(LOCALE);
        if (value == null) {
            // With no LOCALE, stand alone returns null, while an applet uses the inherited locale.
            return m_isStandAlone ? null : super.getLocale();
        }

        // The same value is used for language and country, e.g. "fr" gives fr_FR.
        return new Locale(value, value.toUpperCase());
    }

    /**
     * Returns the USEPROXY parameter.
     *
     * @return the USEPROXY parameter
     */
    public String getUseProxy() {
        return getValue(USE_PROXY);
    } // getUseProxy

    /**
     *
     * Returns the VERBOSE parameter.
     *
     * @return the VERBOSE parameter
     */
    public String getVerbose() {
        return getValue(VERBOSE);
    } // getVerbose

    /**
     * Returns the jVueServer parameter.
     *
     * @return the jVueServer parameter
     */
    public String getJVueServer() {
        return getValue(JVUE_SERVER);
    } // getJVueServer

    /**
     * Returns the DMS parameter.
     *
     * @return the DMS parameter
     */
    public String getDMS() {
        return getValue(DMS);
    } // getDMS

    /**
     * Returns the FILENAME parameter.
     *
     * @return the FILENAME parameter
     */
    public String getFileName() {
        String[] fileNames = getFileNames();
        // The first non-empty entry, or null when FILENAME lists none.
        return fileNames.length == 0 ? null : fileNames[0];
    } // getFileName

    /**
     * Returns split FILENAME parameter.
     *
     * @return the split FILENAME parameter
     */
    public String[] getFileNames() {
        String value = getValue(FILE_NAME);

        // A ';'-separated list. Empty entries are skipped, so "x;;y" gives two names and the
        // default "" gives none.
        StringTokenizer files = new StringTokenizer(value, ";");
        List fileNames = new ArrayList();
        while (files.hasMoreElements()) {
            String file = files.nextToken();
            if (file.length() != 0) {
                fileNames.add(file);
            }
        }

        String[] names = new String[fileNames.size()];
        fileNames.toArray(names);

        return names;

    }

    /**
     * Returns the NewWindow parameter.
     *
     * @return the NEWWINDOW parameter
     */
    public String getNewWindow() {
        return getValue(NEW_WINDOW);
    } // getNewWindow

    /**
     * Returns the USERNAME parameter.
     *
     * @return the USERNAME parameter
     */
    public String getUserName() {
        return getValue(USER_NAME);
    } // getUserName

    /**
     * Returns the COLLABORATION parameter.
     *
     * @return the COLLABORATION parameter
     */
    public String getCollaborationInfo() {
        return getValue(COLLABORATION);
    } // getCollaborationInfo

    /**
     * Returns the LISTUSERS parameter.
     *
     * @return the LISTUSERS parameter
     */
    public String getListUsers() {
        return getValue(LIST_USERS);
    } // getListUsers

    /**
     * Returns the NOCOOKIES parameter.
     *
     * @return the NOCOOKIES parameter
     */
    public String getNoCookies() {
        return getValue(NO_COOKIES);
    } // getNoCookies

    /**
     * Returns the EnableEMF parameter.
     *
     * @return the EnableEMF parameter
     */
    public String getEnableEMF() {
        return getValue(ENABLE_EMF);
    } // getEnableEMF

    /**
     * Returns the SwingLAF parameter.
     *
     * @return the SwingLAF parameter
     */
    public String getLookAndFeel() {
        return getValue(SWING_LAF);
    } // getLookAndFeel

    /**
     * Returns the DMSArgs parameter.
     *
     * @return the DMSArgs parameter
     */
    public String getDMSArgs() {
        return getValue(DMS_ARGS);
    } // getDMSArgs

    /**
     * Gets the DMS Seed document for the current DMS.
     *
     * @return the DMS Seed document, null if DMS Seed is not provided.
     */
    public String getDMSSeed() {
        return getValue(DMS_SEED);
    } // getDMSSeed

    /**
     * Get name of the log file for Messages. null indicates redirection to stdout of the process
     *
     * @return name of the log file for Messages or null
     */
    public String getLogFile() {
        return getValue(LOG_FILE);
    } // getLogFile

    /**
     * Get value of the cookie forwarding parameter.
     *
     * @return true/false or a semi-colon separated list of the cookies to be forwarded to the
     * tunneling servlet (if used).
     */
    public String getCookieForwarding() {
        return getValue(DMS_PRESERVE_COOKIES);
    } // getCookieForwarding

    /**
     * Gets the SessionXrefPaths parameter.
     *
     * @return the SessionXrefPathsparameter
     */
    public String getSessionXrefPaths() {
        return getValue(SESSION_XREF_PATHS);
    } // getSessionXrefPaths

    /**
     * Gets the SessionXFontPaths parameter.
     *
     * @return the SessionXFontPaths parameter
     */
    public String getSessionXFontPaths() {
        return getValue(SESSION_XFONT_PATHS);
    } // getSessionXFontPaths

    /**
     * Gets the Extra Resource Bundles parameter.
     *
     * @return the Extra Resource Bundles parameter
     */
    public String getExtraResourceBundles() {
        return getValue(EXTRA_BUNDLES);
    }

    public String getCredentialObtainer() {
        return getValue(CREDENTIAL_OBTAINER);
    }

    public String getAllowedFormatClasses() {
        return getValue(ALLOWED_FORMAT_CLASSES);
    }

    /**
     * Returns the Parameter information for the applet: name, type and description of each
     * supported parameter.
     *
     * @return the parameter information.
     */
    public String[][] getParameterInfo() {

        String[][] info = new String[PARAMETER_DEFAULTS.length][3];

        for (int index = 0; index < PARAMETER_DEFAULTS.length; index++) {
            info[index][0] = PARAMETER_DEFAULTS[index][0];
            // Every parameter is reported with type String. The default column of the table is not
            // included.
            info[index][1] = "String";
            info[index][2] = PARAMETER_DEFAULTS[index][2];
        }

        return info;

    } // getParameterInfo()

    /**
     * Stand alone main routine - this is where we start if this routine is run stand alone.
     *
     * @param args the command line arguments.
     */
    public static void main(String[] args) {
        // Stand alone, opening in a new frame by default, and exiting the JVM when destroyed.
        JVue vue = new JVue(true, false, true);

        for (int index = 0; index < args.length; index++) {
            String param = null;
            // arguments of the form "-param name=value" or "-param" "name=value"
            final String PARAM_IDENTIFIER = "-param";
            // The flag is matched case-insensitively. Both "-paramNAME=value" and "-param"
            // "NAME=value" are accepted. A trailing "-param" with nothing after it, an entry
            // without '=', and any other argument are ignored.
            if (args[index].toLowerCase().startsWith(PARAM_IDENTIFIER)) {
                if (args[index].length() > PARAM_IDENTIFIER.length()) {
                    param = args[index].substring(PARAM_IDENTIFIER.length());
                } else {
                    if (index < (args.length - 1)) {
                        param = args[++index];
                    }
                }

                // Look for first occurrence of '=' sign, so values may contain '='
                int parmToken = (param == null ? -1 : param.indexOf('='));
                if (param != null && parmToken != -1 && parmToken < param.length()) {
                    // Splits at the first '=', so "-param" "DMSARGS=a=b" sets DMSARGS to "a=b".
                    vue.setValue(param.substring(0, parmToken), param.substring(parmToken + 1));
                }

            } else if (args[index].equalsIgnoreCase("-?") || args[index].equalsIgnoreCase("-h") || args[index].equalsIgnoreCase("-help")
                    || args[index].equalsIgnoreCase("--help")) {
                Messages.setVerbosity(1);

                Messages.msg("Usage: jVue [-param param1=value1] [-param param2=value2] ...");
                Messages.msg("Available parameters:");
                Messages.msg("\tParam:\t\tDefault\tDescription");

                for (int i = 0; i < PARAMETER_DEFAULTS.length; i++) {
                    // Names shorter than 8 characters get a second tab so the default column lines
                    // up; for example "DMS" gets two tabs and "FILENAME" gets one.
                    Messages.msg("\t" + PARAMETER_DEFAULTS[i][0]
                            + "\t"
                            + (PARAMETER_DEFAULTS[i][0].length() < 8
                            ? "\t"
                            : "") + PARAMETER_DEFAULTS[i][1] + "\t" + PARAMETER_DEFAULTS[i][2]);
                }

                // Help ends through destroy(true), which exits the JVM because main constructs
                // with exitOnClose set. init is never reached.
                vue.destroy(true);
                return;

            }
        }

        vue.init();

    }

    /**
     * Paints without clearing the background first.
     *
     * @param g the graphics object.
     */
    public void update(Graphics g) {
        paint(g);
    }

    /**
     * Init routine - called by browser on first load applet execution. Leads to creation of
     * vueFrame routine.
     */
    public void init() {

        // Set the initial verbose level.
        Messages.setVerbosity("100011#100");

        // In an applet, page parameters override the defaults. Stand alone keeps what main parsed
        // from the command line.
        if (!m_isStandAlone) {

            /*
             * Initialize from applet parameters provided in the web page. JVUESERVER falls back to
             * the RMIHOST parameter when it is not given.
             */
            for (int i = 0; i < PARAMETER_DEFAULTS.length; i++) {
                String value = getParameter(PARAMETER_DEFAULTS[i][0]);
                // Compared by reference, which holds because the table entry is the JVUE_SERVER
                // constant itself. RMIHOST is read only when the page gives no JVUESERVER. If
                // neither is present, the table default stays in place.
                if (PARAMETER_DEFAULTS[i][0] == JVUE_SERVER && value == null) {
                    value = getParameter(RMI_HOST);
                }
                // if the current parameter is found then set the information.
                if (value != null) {
                    setValue(PARAMETER_DEFAULTS[i][0], value);
                }

            } // for
        }

        // Set up right after the parameters are read, so messages from the rest of init already go
        // to the log file.
        if (getLogFile() != null) {
            setLogger(getLogFile());
        }

        // This runs after the applet parameters are copied in. On a matching Mac runtime it forces
        // EMBEDDED, and possibly GUIKIT, whatever the page or command line asked for.
        if (JavaVendor.isMac() && JavaVendor.getVersion().startsWith("13")) {
            Messages.msg("Setting embedded to false to prevent Apple's JDK focus bugs.");
            setValue(EMBEDDED, "false");

            boolean hwAccel = true;
            try {
                String hwValue = System.getProperty("com.apple.hwaccel");
                // An absent property counts as enabled, and so does an exception while reading it,
                // because hwAccel starts as true. Any value other than exactly "true" counts as
                // disabled.
                hwAccel = hwValue == null ? true : (hwValue.equals("true"));
            } catch (Exception ex) {
            }

            if (JavaVendor.getOSVersion().startsWith("10.2") && hwAccel) {
                Messages.msg("Disabling swing for Mac OS 10.2 and hardware accel, to prevent rendition bugs.");
                setValue(GUI_KIT, "AWT");
            }

        }

        // VERBOSE is applied only in the heavy version. Otherwise debug output is fixed whatever
        // the parameter says.
        if (VueFrame.isHeavyVersion()) {

            /*
             * Set verbosity level as defined in the parameters.
             */
            Messages.setVerbosity(this.getVerbose());
        } else {
            Messages.setVerbosity("debug");
        }

        // initialize messages on server (heavy version only)
        JVue.initServerMessages();

        try {

            GUIFactory.setToolKit(this.getGuiKit());

            if (GUIFactory.isSwing()) {
                // The look and feel and the component orientation are set synchronously on the
                // event dispatch thread before scheduleLaunch queues frame creation. The frame is
                // therefore built with them already applied. An exception here skips the launch
                // and is only logged.
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        GUIFactory.setLookAndFeel(getLookAndFeel());
                        GUIFactory.setLocaleComponentOrientation(getLocale());
                    }
                });
            }

            // launch the frame on the event dispatch thread
            scheduleLaunch();

        } catch (Exception ex) {
            Messages.error("Unable to initialize JVue", ex);
        }

    } // init

    /**
     * Creates the correct root pane.
     *
     * @see javax.swing.JApplet#createRootPane()
     * @return the JRootPane.
     */
    protected JRootPane createRootPane() {
        // JApplet calls createRootPane from its own constructor, before this class's fields are
        // initialized, so this method can rely only on static state. getCRootPane casts the
        // result, so the factory has to return a CRootPane.
        return (JRootPane) GUIFactory.createRootPane();
    } // createRootPane

    /**
     * Gets the CRootPane - only used by the Applet.
     *
     * @return the resultant CRootPane.
     */
    public CRootPane getCRootPane() {
        // Valid only if GUIFactory.createRootPane returned a CRootPane; otherwise this throws
        // ClassCastException.
        return (CRootPane) super.getRootPane();
    } // getCRootPane

    /**
     * Creates the VueFrame hosted by the current frame host.
     */
    private void createVueFrame() throws Exception {
        repaint();
        this.m_vueFrame = new VueFrame(this, this.m_frameHost);
    } // createVueFrame

    private static final String loadStringOrDefault(String key, String def) {
        String result = null;
        try {
            result = Resources.loadFrameString(key);
        } catch (Exception e) {
        }
        // An empty resource string falls back to the default, as does any exception from the
        // lookup.
        if (result == null || result.length() < 1) {
            result = def;
        }
        return result;
    }

    private void showDemoExpiredDialog() {
        String message = loadStringOrDefault("ERROR_DEMO_EXPIRED", "Your demonstration copy of AutoVue has expired.");
        String title = loadStringOrDefault("JVUE_SHORTNAME", "AutoVue");
        int options = JOptionPane.WARNING_MESSAGE;

        GUIFactory.createOptionPane().showMessageDialog(this, message, title, options);
        if (m_exitOnClose) {
            System.exit(0);
        }
    }

    private void showInitFailure(String error) {
        String message;
        String title;
        String prompt;
        // An expired demo gets a plain warning with no retry offer. The JVM exits afterwards only
        // when exitOnClose is set.
        if ("ERROR_DEMO_EXPIRED".equals(error)) {
            showDemoExpiredDialog();
            return;
        }

        // The error text is first looked up as a resource key. When no resource has that name, the
        // raw text follows a generic prefix, e.g. "Initialization failed.  Connection refused".
        message = loadStringOrDefault(error, "Initialization failed.  " + error);
        if ("ERROR_LICENSEOVERLOAD".equals(error)) {
            title = loadStringOrDefault("ERROR_VERIFY_LICENSE_TITLE", "License Limit Exceeded");
            prompt = loadStringOrDefault("ERROR_VERIFY_LICENSE", "Please Verify License");
        } else {
            title = loadStringOrDefault("ERROR_ERROR", "Error");
            String connectionFailed = loadStringOrDefault("ERROR_CONNECTION", "Connection failed");
            String restartApplet = loadStringOrDefault("RESTART_APPLET", "Restart applet");
            prompt = connectionFailed + "\n" + restartApplet + "?";
        }

        int option = GUIFactory.createOptionPane().showOptionDialog(this, message + "\n" + prompt, title, JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE, null, null, null);
        // Yes queues a fresh launch, which creates a new frame. There is no retry limit: the user
        // can retry for as long as launching fails.
        if (option == JOptionPane.YES_OPTION) {
            scheduleLaunch();
        } else if (m_exitOnClose) {
            System.exit(0);
        }
    }

    /**
     * Save the setting of SessionXref/XFontPaths in the options
     */
    private void saveSessionPaths() {
        // Reached only after createVueFrame succeeded, so m_vueFrame is set here.
        Profile prof = this.m_vueFrame.getProfile();

        if (prof != null) {
            String sect = "OPTIONS";
            String value;

            /*
             * Set the session XREF and XFONT paths from the parameters into the profile. An unset
             * value is stored as an empty string.
             */
            value = getSessionXrefPaths();
            prof.addString(sect, "SESSIONXREFPATHS", value != null
                    ? value
                    : "");

            value = getSessionXFontPaths();
            prof.addString(sect, "SESSIONXFONTPATHS", value != null
                    ? value
                    : "");

        }

    } // saveSessionPaths

    /**
     * This method is used to schedule the launch of the jvue frame on the dispatch thread. This
     * means that it will be executed as soon as any other event have been finished processing.
     */
    private final void scheduleLaunch() {

        // invokeLater returns at once, so init finishes before the frame exists. Launch failures
        // surface through the launcher's dialog, not through the catch in init.
        SwingUtilities.invokeLater(new LaunchThread());
    }

    /**
     * Passed to SwingUtilities.invokeLater as a plain Runnable, so run() executes on the event
     * dispatch thread. The Thread object is never started, so its name and thread group do not
     * decide where the work runs.
     */
    private class LaunchThread extends Thread {

        LaunchThread() {
            super(Thread.currentThread().getThreadGroup(), "JVue Launcher");
        }

        public void run() {

            String error = null;
            Exception ex = null;
            // create the frame and retrieve the success/failure
            // messages that need to be shown.
            try {
                createVueFrame();

            } catch (Exception ex1) {
                ex = ex1;
                Messages.msg("Initialization failed.", ex1);
                error = ex1.getMessage();
                // A failure with no message gets a text here so that error is non-null and the
                // failure dialog is still shown.
                if (error == null || error.length() < 1) {
                    error = "Initialization failed, turn log on";
                }
            }

            // show the failure message.
            if (error != null) {

                repaint();
                // The exception message also serves as a resource key for the dialog text. The
                // dialog blocks until the user answers. By the time onInitError below runs, a
                // retry may already be queued, or the JVM may have exited when the user declined
                // and exitOnClose is set.
                showInitFailure(error);
            } else {
                // save the session paths in the profile.
                saveSessionPaths();
                // By default the host is this applet, whose onInitDone runs the ONINIT script.
                if (m_frameHost != null) {
                    m_frameHost.onInitDone();
                }
            }
            if (ex != null) {
                onInitError(ex);
            }

        }

    }

    /**
     * Start routine - called by browsers on first start.
     */
    public void start() {

        try {
            Messages.msg("Starting JVue.");

        } catch (Exception ex) {
        }

    } // start

    /**
     * Destroy routine - called when browsers destroys applet.
     */
    public void destroy() {
        destroy(false);
    }

    /*
     * Destroy the JVue Frame, updating offline files first when needed.
     */
    public void destroy(boolean closeSession) {
        // The offline-file update runs only in the heavy version, with a non-direct server
        // connection and an active view. In that case shutdown waits until the queued job has
        // finished. The finally block makes shutdown run even when the update throws, posted
        // through GUIFactory's invokeLater.
        if (VueActionWorkOffline.isHeavyVersion() && this.m_vueFrame != null && !m_vueFrame.getServerControl().isDirectConnection()
                && getActiveVueBean() != null) {
            // Copied to a final local so the job can use it from its own thread.
            final VueFrame vueFrame = this.m_vueFrame;
            getActiveVueBean().getRootJobGroup().add(new Job("Update Offline Files Upon Exit") {
                public void doWork() {
                    try {
                        VueActionWorkOffline.updateOfflineFiles(vueFrame);
                    } catch (Exception ex) {
                        Messages.error("Update offline files failed upon exit", ex);
                    } finally {
                        GUIFactory.createUtilities().invokeLater(new Runnable() {
                            public void run() {
                                shutdown(closeSession);
                            }
                        });
                    }

                }
            });
        } else {
            shutdown(closeSession);
        }

    }

    private void shutdown(boolean closeSession) {
        try {
            Messages.msg("Destroying JVue.");
        } catch (Exception ex) {
        }

        // A Throwable from closing the session is caught so that the thread report and the
        // optional JVM exit still happen. m_vueFrame stays set when closeSession throws.
        try {
            if (this.m_vueFrame != null) {
                this.m_vueFrame.closeSession(closeSession);
                this.m_vueFrame = null;

            } // if

        } catch (Throwable th) {

            Messages.error("Got Throwable when closing frame.");
            Messages.msg("Throwable: ", th);
        }

        // activeCount is an estimate, so slots that enumerate leaves unfilled stay null and are
        // logged as "null". Every live thread in the caller's group is reported, including the
        // calling thread.
        Thread[] list = new Thread[Thread.activeCount()];
        Thread.enumerate(list);

        for (int i = 0; i < list.length; i++) {
            Messages.debugMsg("Thread :" + list[i] + " did not shut down.");
        }

        System.gc();
        // Exit the JVM when requested at construction
        if (m_exitOnClose) {
            System.exit(0);
        }
    }

    /**
     * Stop routine - called by browsers on stop execution of applet.
     */
    public void stop() {

        try {
            Messages.msg("Stopping JVue.");

        } catch (Exception ex) {
        }

    } // stop

    /**
     * Throws NullPointerException before the frame is created and after shutdown clears it. Every
     * script method below catches and logs that like any other failure.
     */
    private final ScriptRunner getScriptManager() {
        return this.m_vueFrame.getScriptManager();
    } // getScriptManager

    /**
     * Any failure, including no frame or no active view, yields null instead of an exception.
     */
    public VueBean getActiveVueBean() {
        try {
            return this.m_vueFrame.getActiveView().getVueBean();
        } catch (Exception ex) {
            return null;
        }
    }

    public void setFileThreaded(String fileName) {
        // Stored before building the DocID so that getDMSInfo, which falls back to the first
        // FILENAME entry as the DMS seed, sees the new file.
        setValue(FILE_NAME, fileName);
        DocID docId = new DocID(fileName, getDMSInfo());
        this.m_vueFrame.getVueController().setFile(docId, true);
    }

    // ----- Script Functions List -----
    /**
     * set the status callback function. This object receives the status and forwards it to the
     * named callback; a null name removes it.
     */
    public void setStatusListener(String callbackName) {
        try {
            // A null name also unregisters this object with the script manager, so onScriptStatus
            // is no longer called.
            m_statusListener = callbackName != null ? new String(callbackName) : null;
            getScriptManager().setStatusListener(m_statusListener != null ? this : null);
        } catch (Exception ex) {
            Messages.error("ScriptManager, exception while setting status callback.", ex);
        }

    } // setStatusListener

    public void setFile(String fileName) {
        try {
            // FILENAME is updated even when the script manager call then fails. setDMS behaves the
            // same way for DMS.
            setValue(FILE_NAME, fileName);
            getScriptManager().setFile(fileName);
        } catch (Exception ex) {
            Messages.error("ScriptManager, exception received while setting file.", ex);
        }

    } // setFile

    /**
     * Sets the page number in the active view.
     */
    public void setPage(int pageNo) {
        try {
            getScriptManager().setPage(pageNo);
        } catch (Exception ex) {
            Messages.error("ScriptManager, exception received while setting page.", ex);
        }

    } // setPage

    public void setCompareFile(String fileName) {
        try {
            getScriptManager().setCompareFile(fileName);
        } catch (Exception ex) {
            Messages.error("ScriptManager, exception received while setting compare file.", ex);
        }

    } // setCompareFile

    public void addOverlay(String fileName) {
        try {
            this.getScriptManager().addOverlay(fileName);
        } catch (Exception ex) {
            Messages.error("ScriptManager, exception received while adding overlay.", ex);
        }

    } // addOverlay

    /**
     * Initiate printing of file.
     *
     * @param prop (PrintProperties) print properties or null for the defaults.
     */
    public void printFile(PrintProperties prop) {
        printFile(prop, false);
    }

    public void printFile(PrintProperties prop, boolean convertAnnotations) {
        try {
            getScriptManager().printFile(prop, convertAnnotations);
        } catch (Exception ex) {
            Messages.error("ScriptManager, exception received while printing file.", ex);
        }

    } // printFile

    /**
     * Initiate batch printing.<br>
     * NOTE: fileList should be a vector of Strings
     *
     * @param fileList (Vector) vector of doc. IDs.
     * @param prop (PrintProperties) print properties or null for the defaults.
     * @param stripMarkups (boolean) strip markups, or not.
     * @param convertMarkups (boolean) convert markups, if <code>stripMarkups</code> = false.
     */
    public void batchPrint(Vector fileList, PrintProperties prop, boolean stripMarkups,
            boolean convertMarkups) {
        try {
            getScriptManager().batchPrint(fileList, prop, stripMarkups, convertMarkups);
        } catch (Exception ex) {
            Messages.error("ScriptManager, exception received while printing files.", ex);
        }

    } // batchPrint

    /**
     * action method for opening a markup file
     *
     * @param fileName String file name to open a markup from.
     */
    public void openMarkup(String fileName) {
        try {
            getScriptManager().openMarkup(fileName);
        } catch (Exception ex) {
            Messages.error("ScriptManager, exception received while opening markup.", ex);
        }

    } // openMarkup

    /**
     * Save active markup.
     *
     * @param fileName String file name to save active markup.
     */
    public void saveActiveMarkup(String fileName) {
        try {
            getScriptManager().saveActiveMarkup(fileName);
        } catch (Exception ex) {
            Messages.error("ScriptManager, exception received while saving active markup.", ex);
        }

    } // saveActiveMarkup

    /**
     * save modified markups (the active is a subset of modified)
     */
    public void saveModifiedMarkups() {
        // Saves all modified markups, the active one included.
        this.saveModifiedMarkups(true);
    }

    /**
     * Save modified markups.
     *
     * @param saveAll - (true) save all modified, (false) save all but the active
     */
    public void saveModifiedMarkups(boolean saveAll) {
        try {
            getScriptManager().saveModifiedMarkups(saveAll);
        } catch (Exception ex) {
            Messages.error("ScriptManager, exception received while saving modifed markups.", ex);
        }

    } // saveModifiedMarkups

    /**
     * Set the markup mode
     */
    public void setMarkupMode(boolean state) {
        try {
            getScriptManager().setMarkupMode(state);
        } catch (Exception ex) {
            Messages.error("ScriptManager, exception received while setting markup mode.", ex);
        }

    } // setMarkupMode

    /**
     * Import markup file.
     *
     * @param fileName (String) Path to the file of Markups.
     */
    public void importMarkup(String fileName) {
        try {
            getScriptManager().importMarkup(fileName);
        } catch (Exception ex) {
            Messages.error("ScriptManager, exception received while importing markup.", ex);
        }

    } // importMarkup

    public void exportMarkup(String fileName) {
        try {
            getScriptManager().exportMarkup(fileName);
        } catch (Exception ex) {
            Messages.error("ScriptManager, exception received while exporting markup.", ex);
        }

    } // exportMarkup

    /**
     * Collaboration - Start (initiate) Collaboration Session.
     *
     * @param config String collaboration session information.
     */
    public void collaborationInit(String config) {
        try {
            getScriptManager().collaborationInit(config);
        } catch (Exception ex) {
            Messages.error("ScriptManager, exception received while initiating collaboration session.", ex);
        }

    } // collaborationInit

    /**
     * join collaboration session when one already exists.
     *
     * @param config String collaboration session information.
     */
    public void collaborationJoin(String config) {
        try {
            getScriptManager().collaborationJoin(config);
        } catch (Exception ex) {
            Messages.error("ScriptManager, exception received while joining collaboration session.", ex);
        }

    } // collaborationJoin

    /**
     * End collaboration session.
     */
    public void collaborationEnd() {
        try {
            getScriptManager().collaborationEnd();
        } catch (Exception ex) {
            Messages.error("ScriptManager, exception received while ending collaboration session.", ex);
        }

    } // collaborationEnd

    /**
     * Convert file (as specified in the give options) to desired output format.
     *
     * @param options ConvertOptions
     */
    public void convertFile(ConvertOptions options) {
        try {
            getScriptManager().convertFile(options);
        } catch (Exception ex) {
            Messages.error("ScriptManager, exception received while converting file.", ex);
        }

    } // convertFile

    /**
     * Create a mobile pack.
     *
     * @param options MobilePackOptions
     */
    public void createMobilePack(MobilePackOptions options) {
        try {
            getScriptManager().createMobilePack(options);
        } catch (Exception ex) {
            Messages.error("ScriptManager, exception received while creating mobile pack.", ex);
        }

    } // createMobilePack

    /**
     * Sync a mobile pack.
     *
     * @param options MobilePackSyncOptions
     */
    public void syncMobilePack(MobilePackSyncOptions options) {
        try {
            getScriptManager().syncMobilePack(options);
        } catch (Exception ex) {
            Messages.error("ScriptManager, exception received while synchronizing mobile pack.", ex);
        }

    } // syncMobilePack

    /**
     * Script method for setting DMS.
     *
     * @param dms String DMS identifier.
     */
    public void setDMS(String dms) {
        try {
            setValue(DMS, dms);
            getScriptManager().setDMS(dms);
        } catch (Exception ex) {
            Messages.error("ScriptManager, exception received in setDMS.", ex);
        }

    } // setDMS

    /**
     * Closes open documents.
     */
    public void closeDocument() {
        try {
            getScriptManager().closeDocument();
        } catch (Exception ex) {
            Messages.error("ScriptManager, exception received in closeDocument.", ex);
        }

    } // closeDocument

    /**
     * Script method for cross-probing.
     *
     * @param crossProbeStr String cross probing identifier.
     */
    public void crossProbe(String crossProbeStr) {
        try {
            getScriptManager().crossProbe(crossProbeStr);
        } catch (Exception ex) {
            Messages.error("ScriptManager, exception received while cross-probing.", ex);
        }

    } // crossProbe

    /**
     * Import a 3d file.
     *
     * @param fileName String new filename.
     * @param mat HMatrix new transformation matrix.
     */
    public void import3DFile(String fileName, HMatrix mat) {
        try {
            getScriptManager().import3DFile(fileName, mat);
        } catch (Exception ex) {
            Messages.error("ScriptManager, exception received while importing 3D file.", ex);
        }

    } // import3DFile

    /**
     * Set the GUI file.
     *
     * @param lamFile String.
     */
    public void setGUI(String lamFile) {
        try {
            getScriptManager().setGUI(lamFile);
        } catch (Exception ex) {
            Messages.error("ScriptManager, exception received while setting GUI.", ex);
        }

    } // setGUI

    /**
     * Invoke the given action.
     *
     * @param actionName String name of action
     */
    public void invokeAction(String actionName) {
        try {
            // The single-name form passes a null subaction.
            getScriptManager().invokeAction(actionName, (String) null);
        } catch (Exception ex) {
            Messages.error("ScriptManager, exception received while invoking action " + actionName + ".", ex);
        }

    } // invokeAction

    /**
     * Invoke the given action.
     *
     * @param actionName String name of action
     * @param subActionName String name of subaction
     */
    public void invokeAction(String actionName, String subActionName) {
        try {
            getScriptManager().invokeAction(actionName, subActionName);
        } catch (Exception ex) {
            Messages.error("ScriptManager, exception received while invoking subaction "
                    + subActionName
                    + " of action "
                    + actionName
                    + ".", ex);
        }

    } // invokeAction

    /**
     * Waits for the last script method to finish.
     */
    public void waitForLastMethod() {
        try {
            getScriptManager().waitForLastMethod();
        } catch (Exception ex) {
            Messages.error("ScriptManager, exception received while waiting for last method.", ex);
        }

    } // waitForLastMethod

    /**
     * Set the given arg name with the given value. If "value" is null, this method will remove the
     * DMS arg "name"
     *
     * @param name name of the DMS argument
     * @param value value for that DMS argument
     */
    public void setDMSArg(String name, String value) {
        if (name == null) {
            throw new IllegalArgumentException("Name should not be null");
        }

        // DMSARGS holds only the ';'-separated argument names. Each value is kept as an ordinary
        // parameter under its own name. Example: with DMSARGS "a;b", setDMSArg("c", "1") gives
        // DMSARGS "a;b;c" and parameter C = "1". A following setDMSArg("a", null) gives "b;c" and
        // removes A.
        boolean removeIt = value == null;

        boolean foundName = false;

        StringBuffer newValue = new StringBuffer();
        String oldValue = getDMSArgs();
        if (oldValue != null && oldValue.length() > 0) {

            StringTokenizer tokenizer = new StringTokenizer(oldValue, ";");
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                // Names match case-insensitively, and the existing token keeps its original
                // spelling. If the name is listed more than once, all copies are kept or all are
                // dropped.
                if (token.equalsIgnoreCase(name)) {
                    foundName = true;

                    // if requested, remove this arg by simply not adding
                    // it back into the newValue. Otherwise, keep it.
                    if (!removeIt) {
                        if (newValue.length() > 0) {
                            newValue.append(";");
                        }
                        newValue.append(token);
                    }
                } else {
                    if (newValue.length() > 0) {
                        newValue.append(";");
                    }
                    newValue.append(token);
                }
            }
        }

        // if we were asked to add a new arg (by name and value)
        // then append that arg at the end
        if (!removeIt && !foundName) {
            if (newValue.length() > 0) {
                newValue.append(";");
            }
            newValue.append(name);
        }

        // if there are no more DMS args, set value to null
        String val = newValue.length() > 0
                ? newValue.toString()
                : null;
        setValue(DMS_ARGS, val);

        // now, just update the actual value
        setValue(name, value);

        // updated the DMS Info object
        if (this.m_vueFrame != null) {
            // Before the frame exists, the change is only recorded in the parameters.
            this.m_vueFrame.updateDMSInfo();
        }
    }

    public Property[] getDMSArguments() {
        Property[] dmsParameters = null;
        StringTokenizer st = null;
        String dmsArgs = getDMSArgs();
        // Returns null, not an empty array, when DMSARGS is unset or empty. StringTokenizer skips
        // empty tokens, so "a;;b" gives exactly two entries, matching countTokens().
        if (dmsArgs != null && dmsArgs.length() != 0) {
            st = new StringTokenizer(dmsArgs, ";");

            dmsParameters = new Property[st.countTokens()];
            String name = "";
            String value = "";
            int i = 0;

            while (st.hasMoreTokens()) {
                name = st.nextToken();
                value = getValue(name);
                // when running as an applet, also look in the applet parameters
                if ((value == null) && !this.m_isStandAlone) {
                    value = getParameter(name);
                }
                // The Property value is null when the argument is set nowhere.
                dmsParameters[i++] = new Property(name, value);
            }
        }
        return dmsParameters;
    }

    public DMSInfo getDMSInfo() {
        String viewer = getDMS();
        DMSInfo result = null;

        // Returns null when no DMS parameter is set, whatever the DMS arguments hold.
        if (viewer != null) {
            String version = null;
            Property[] dmsArguments = getDMSArguments();

            // The seed is the first FILENAME entry unless DMSSEED is non-empty. It is null when
            // neither supplies one. The version is always passed as null.
            String dmsSeed = getFileName();

            if (getDMSSeed() != null && getDMSSeed().length() > 0) {
                dmsSeed = getDMSSeed();
            }

            result = new DMSInfo(viewer, version, dmsArguments, dmsSeed);
        }

        return result;
    }

    public Class getClass(String name) {
        try {
            // Returns null instead of throwing when the class cannot be loaded. This overloads
            // Object.getClass() and does not replace it.
            return Class.forName(name);
        } catch (Exception ex) {
            Messages.debugMsg(20, "getClass failed", ex);
            return null;
        }
    }

    // ----- Hot Spots -------------------------------------------------------
    public void setHotSpotHandler(String id, String event, String handlerFunction) {
        try {
            this.getScriptManager().setHotSpotHandler(id, event, handlerFunction);
        } catch (Exception ex) {
            Messages.error("ScriptManager, exception received while setting hotspot handler.", ex);
        }

    } // setHotSpotHandler

    public void performHotSpot(String id, String event, String type, String info) {
        try {
            this.getScriptManager().performHotSpot(id, event, type, info);
        } catch (Exception ex) {
            Messages.error("ScriptManager, exception received while performing hotspot action.", ex);
        }

    } // performHotSpot

    public void onScriptStatus(int statusCode, String statusMsg, Object params) {
        // Nothing is sent unless setStatusListener registered a function name.
        if (m_statusListener == null) {
            return;
        }

        try {
            Object[] p = new Object[]{
                        new Integer(statusCode), statusMsg, params
                    };

            // execute callback function.
            ScriptBridge sb = new ScriptBridge(this);
            // Passes the function name and an array holding the status code, the message and
            // params.
            sb.execute("call", sb.getWindow(), new Object[]{m_statusListener, p});

        } catch (Exception ex) {
            Messages.msg("Status notification call to [" + m_statusListener + "] failed !!!");
            Messages.debugMsg(20, "javascript exception ", ex);
            if (ex instanceof InvocationTargetException) {
                Messages.debugMsg(20, "invocation exception ", ((InvocationTargetException) ex).getTargetException());
            }
        }
    }

    // ----- Cookie Manager methods ---------------------------------------------------
    /*
     * Create the CookieProvider (only if needed) using a synchronized block to ensure that only one provider is
     * created.
     */
    private final CookieProvider getCookieProvider() {

        // The provider is chosen once, under the lock, and kept for the life of this object.
        // NOCOOKIES and the scripting probe are consulted only on first use. NOCOOKIES "true", in
        // any letter case, selects an in-memory store.
        synchronized (m_cookieProviderLock) {
            if (this.m_cookieProvider == null) {
                if (getNoCookies().equalsIgnoreCase("true")) {
                    this.m_cookieProvider = new MemoryCookieProvider();
                } else {
                    CookieProvider cp = null;

                    // Browser scripting is tried only in applet mode. Stand alone always uses the
                    // file store unless cookies are disabled.
                    if (!m_isStandAlone) {

                        // First try using scripts to get cookie provider.
                        try {
                            ScriptBridge sb = new ScriptBridge(this);
                            cp = new ScriptCookieProvider(sb);

                            // This will cause the exception to show up here
                            // if it is not supported.
                            cp.getCookies();
                        } catch (Exception ex) {
                            Messages.msg("Unable to use javascript for cookies");
                            cp = null;
                        }
                    }

                    // If there is a scripting provider, use that, otherwise
                    // use the local flat file.
                    if (cp != null) {

                        this.m_cookieProvider = cp;
                    } else {

                        this.m_cookieProvider = new FileCookieProvider();
                    }
                }
            }

            return this.m_cookieProvider;
        }

    } // getCookieProvider

    /**
     * get all of the cookies stored in the cookie map. This is of the form: key1=value1; key2=value2; etc.
     *
     * @return the resultant cookie string.
     * @exception IOException the exception thrown if this method failed.
     * @see CookieProvider#getCookies
     */
    public String getCookies() throws IOException {

        CookieProvider cp = getCookieProvider();
        return cp != null
                ? cp.getCookies()
                : "";

    } // getCookies

    /**
     * get the value of the cookie stored under the given key.
     *
     * @param key the key for which the value is to be returned.
     * @return the resultant cookie value.
     * @throws IOException if this method fails for whatever reason.
     * @see CookieProvider#getCookie
     */
    public String getCookie(String key) throws IOException {

        CookieProvider cp = getCookieProvider();
        return cp != null
                ? cp.getCookie(key)
                : "";

    } // getCookie

    /**
     * set the value of the cookie stored under the given key.
     *
     * @param key the key to be used as the index.
     * @param value the value of interest.
     * @throws IOException if this method fails for whatever reason.
     * @see CookieProvider#setCookie
     */
    public void setCookie(String key, String value) throws IOException {

        CookieProvider cp = getCookieProvider();
        if (cp != null) {
            cp.setCookie(key, value);
        } else {
            Messages.error("Unable to set cookie !!");
        }

    } // setCookie


    /**
     * Evaluate the given script in the browser window after the initialization is complete.
     */
    private void runInitScript(String script) {

        try {
            ScriptBridge sb = new ScriptBridge(this);
            sb.execute("eval", sb.getWindow(), script);

        } catch (Exception ex) {
            Messages.msg("Initialization script failed !!");
            Messages.debugMsg(20, "javascript exception ", ex);
            if (ex instanceof InvocationTargetException) {
                Messages.debugMsg(20, "invocation exception ", ((InvocationTargetException) ex).getTargetException());
            }
        }

    }

    /**
     * Set logging for the client to a file.
     */
    public void setLogger(String fileName) {

        FileOutputStream fo = null;
        try {
            // FileOutputStream truncates an existing file. On failure the current loggers stay in
            // place. The normal and error loggers both write to this one stream.
            fo = new FileOutputStream(fileName);
        } catch (IOException ex) {
            Messages.error("Unable to open file " + fileName + " for writing");
            return;
        }
        PrintStream ps = new PrintStream(fo);

        PrintWriterLogger logger = new PrintWriterLogger(ps);
        Messages.setOutLogger(logger);
        Messages.setErrLogger(logger);

    }

    public String[] getExtraBundles() {
        String extraBundles = getExtraResourceBundles();
        List strings = new ArrayList();
        if (extraBundles != null) {
            StringTokenizer st = new StringTokenizer(extraBundles, ",");
            while (st.hasMoreTokens()) {
                String s = st.nextToken().trim();
                strings.add(s);
                Messages.debugMsg("Setting extra resource bundle " + s);
            }
        }
        // Never null: with no EXTRABUNDLES the result is an empty array. Entries are trimmed, so
        // "a, b" gives "a" and "b".
        String result[] = new String[0];
        if (strings.size() > 0) {
            result = new String[strings.size()];
            for (int i = 0; i < strings.size(); i++) {
                result[i] = (String) strings.get(i);
            }
        }
        return result;

    }

    /**
     * The host can be replaced only before the frame exists, because createVueFrame hands it to
     * the VueFrame constructor. Afterwards the call is refused with false. A null host is
     * accepted, and the launcher then skips onInitDone.
     */
    public boolean setFrameHost(AppletHost frameHost) {
        if (m_vueFrame == null) {
            this.m_frameHost = frameHost;
            return true;
        }
        return false;

    }

    public void onInitDone() {
        String initScript = getOnInit();

        if (initScript != null) {
            // Runs on a separate thread so the script does not block the event dispatch thread,
            // where the launcher reaches onInitDone. ONINIT is read again inside the thread, so a
            // change made in between is what runs.
            new Thread("Init Script Thread") {
                public void run() {
                    runInitScript(getOnInit());
                }
            }.start();
        }
    }

    public void onInitError(Throwable t) {
        final String errorHandler = getOnInitError();
        if (errorHandler != null) {
            // Only the text before the first '(' is used as the function name. For example,
            // "onFail(x)" calls onFail with one argument: the failure's stack trace as text.
            int parenIndex = errorHandler.indexOf('(');
            final String function = parenIndex >= 0
                    ? errorHandler.substring(0, parenIndex)
                    : errorHandler;
            final Throwable error = t;

            // Runs on its own thread so the script call does not hold up the caller, which for a
            // launch failure is the event dispatch thread.
            new Thread("Init Error Script Thread") {
                public void run() {
                    try {
                        ScriptBridge sb = new ScriptBridge(JVue.this);
                        Object win = sb.getWindow();
                        ByteArrayOutputStream bout = new ByteArrayOutputStream();
                        PrintStream pw = new PrintStream(bout);
                        error.printStackTrace(pw);
                        pw.close();
                        sb.execute("call", win, new Object[]{function, new Object[]{bout.toString()}});
                    } catch (Exception ex) {
                        Messages.error("Java script function " + function + " execution failed.", ex);
                    }

                }
            }.start();
        }
    }

    public boolean isSupportSystemTray() {
        return true;
    }

    public boolean isSupportSingleInstance() {
        return true;
    }

    public Container getContainerParent() {
        return this.getParent();
    }

    /**
     * initialize messages used by the server
     */
    private static void initServerMessages() {

        /*
         * Load resource only from heavy version.
         */
        if (VueFrame.isHeavyVersion()) {
            try {
                // Looked up by name so this class needs no server classes to compile. Any failure,
                // including an absent class, is ignored.
                Class cls = Class.forName("com.melsanor.jvueserver.JVueServer");
                cls.getMethod("initMessages").invoke(null);
            } catch (Throwable th) {
            }
        }

    } // initServerMessages
} // JVue
