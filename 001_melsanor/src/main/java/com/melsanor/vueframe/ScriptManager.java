/*
 * Queues scripted viewer commands as ScriptCommand requests and executes them in runCommand, which
 * dispatches on an integer code to the frame, its controller or its active bean. Each public
 * command method packs its arguments into an Object array and calls addRequest, which increments
 * pendingCount before handing the request to the base job. handleRequest runs the command, posts a
 * DeferredLayoutRunner to the GUI thread and blocks on idleLock until signalReady sets idle again;
 * it then decrements the counters and reports the command name and result to the status listener.
 * waitForLastMethod lets other threads block on the same idle flag.
 */
package com.melsanor.vueframe;

import com.melsanor.common.PrintProperties;
import com.melsanor.core.ConvertOptions;
import com.melsanor.core.DocID;
import com.melsanor.core.DocumentInfo;
import com.melsanor.core.HMatrix;
import com.melsanor.core.MobilePackOptions;
import com.melsanor.core.MobilePackSyncOptions;
import com.melsanor.core.Property;
import com.melsanor.gui.GUIFactory;
import com.melsanor.job.RequestHandlerJob;
import com.melsanor.jvue2d.EDADesignInfo;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.util.SyncInteger;
import com.melsanor.vuebean.UnsupportedFormatException;

import java.io.FileNotFoundException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JOptionPane;

/*
 * The following class is used to cache all script api calls because they are
 * happening in a different thread (not the event dispatch thread). This allows
 * us to force them to wait until all pending rendering events have been
 * completed. Atleast the ones marked via
 * GUIFactory.getUtilities().invokeLater(runnable).
 */
public class ScriptManager extends RequestHandlerJob {
    /**
     * Command codes stored in each ScriptCommand and matched by the switch in runCommand; a code
     * with no case leaves the result null.
     */
    private static final int SET_FILE = 1;

    private static final int SET_COMPAREFILE = 2;

    private static final int ADD_OVERLAY = 3;

    private static final int PRINT_FILE = 4;

    private static final int OPEN_MARKUP = 5;

    private static final int SET_MARKUP_MODE = 6;

    private static final int SAVE_MODIFIED_MARKUPS = 7;

    private static final int COLLABORATION_INIT = 8;

    private static final int COLLABORATION_JOIN = 9;

    private static final int COLLABORATION_END = 10;

    private static final int CONVERT_FILE = 11;

    private static final int SET_DMS = 12;

    private static final int CLOSE_DOCUMENT = 14;

    private static final int CROSS_PROBE = 15;

    private static final int SET_GUI = 16;

    private static final int IMPORT_3D_FILE = 17;

    private static final int SET_PAGE = 18;

    private static final int BATCH_PRINT = 19;

    private static final int CREATE_MOBILE_PACK = 20;

    private static final int SYNC_MOBILE_PACK = 21;

    /**
     * Frame whose applet, profile, controller and active bean the commands act on.
     */
    private VueFrame frame = null;

    /**
     * Monitor for idle; handleRequest and waitForLastMethod wait on it, and notifyReady wakes
     * them.
     */
    private final Object idleLock = new Object();

    /**
     * Status listener, read and written only under listenerLock; null means results are not
     * reported.
     */
    private ScriptStatusListener listener2 = null;

    private final Object listenerLock = new Object();

    /**
     * Starts true, so waitForLastMethod returns at once before any command has run; handleRequest
     * clears it while a command is in flight.
     */
    private boolean idle = true;

    /**
     * Incremented in addRequest and decremented only after a command has finished and the GUI
     * thread has caught up, so it counts queued plus running commands.
     */
    private SyncInteger pendingCount = new SyncInteger(0);

    /**
     * Number of print and batch print commands queued or still running.
     */
    private final SyncInteger printCount = new SyncInteger(0);

    public ScriptManager(VueFrame frame) {
        super("Script Manager");
        this.frame = frame;
    }

    /**
     * Like the other command methods, this only packages the arguments and queues them; the work
     * happens later in runCommand, and the caller learns the outcome only through the status
     * listener.
     */
    public void setFile(String fileName) {
        Object[] args = { fileName };

        addRequest(new ScriptCommand(this, SET_FILE, args, "setFile"));
    }

    public void setPage(int pageNumber) {
        Object[] args = { new Integer(pageNumber) };

        addRequest(new ScriptCommand(this, SET_PAGE, args, "setPage"));
    }

    public void setCompareFile(String fileName) {
        Object[] args = { fileName };

        addRequest(new ScriptCommand(this, SET_COMPAREFILE, args,
                "setCompareFile"));
    }

    public void addOverlay(String fileName) {
        Object[] args = { fileName };

        addRequest(new ScriptCommand(this, ADD_OVERLAY, args, "addOverlay"));
    }

    public void printFile(PrintProperties p, boolean suppress) {
        Object[] args = { p, new Boolean(suppress) };

        // Counted before queueing, so isPrinting is already true while the command waits;
        // handleRequest releases it for PRINT_FILE.
        printCount.inc();
        addRequest(new ScriptCommand(this, PRINT_FILE, args, "printFile"));
    }

    public void openMarkup(String gtFileName) {
        Object[] args = { gtFileName };

        addRequest(new ScriptCommand(this, OPEN_MARKUP, args, "openMarkup"));
    }

    public void setMarkupMode(boolean b) {
        Object[] args = { new Boolean(b) };

        addRequest(new ScriptCommand(this, SET_MARKUP_MODE, args,
                "setMarkupMode"));
    }

    public void saveModifiedMarkups() {
        addRequest(new ScriptCommand(this, SAVE_MODIFIED_MARKUPS, null,
                "saveModifiedMarkups"));
    }

    public void collaborationInit(String name) {
        Object[] args = { name };

        addRequest(new ScriptCommand(this, COLLABORATION_INIT, args,
                "collaborationInit"));
    }

    public void collaborationJoin(String name) {
        Object[] args = { name };

        addRequest(new ScriptCommand(this, COLLABORATION_JOIN, args,
                "collaborationJoin"));
    }

    public void collaborationEnd() {
        addRequest(new ScriptCommand(this, COLLABORATION_END, null,
                "collaborationEnd"));
    }

    public void convertFile(ConvertOptions options) {
        Object[] args = { options };

        addRequest(new ScriptCommand(this, CONVERT_FILE, args, "convertFile"));
    }

    public void createMobilePack(MobilePackOptions options) {
        Object[] args = { options };

        addRequest(new ScriptCommand(this, CREATE_MOBILE_PACK, args,
                "createMobilePack"));
    }

    public void syncMobilePack(MobilePackSyncOptions options) {
        Object[] args = { options };

        addRequest(new ScriptCommand(this, SYNC_MOBILE_PACK, args,
                "syncMobilePack"));
    }

    public void setDMS(String dmsId) {
        Object[] args = { dmsId };

        addRequest(new ScriptCommand(this, SET_DMS, args, "setDMS"));
    }

    public void closeDocument() {
        addRequest(new ScriptCommand(this, CLOSE_DOCUMENT, null,
                "closeDocument"));
    }

    public void crossProbe(String path) {
        Object[] args = { path };

        addRequest(new ScriptCommand(this, CROSS_PROBE, args, "crossProbe"));
    }

    public void setGUI(String xmlPath) {
        Object[] args = { xmlPath };

        addRequest(new ScriptCommand(this, SET_GUI, args, "setGUI"));
    }

    public void import3DFile(String fileName, HMatrix transform) {
        Object[] args = { fileName, transform };

        addRequest(new ScriptCommand(this, IMPORT_3D_FILE, args,
                "import3DFile"));
    }

    public void batchPrint(Vector names, PrintProperties p, boolean suppress,
            boolean useScreenZoom) {
        Object[] args = { names, p, new Boolean(suppress),
                new Boolean(useScreenZoom) };

        // Same print accounting as printFile, released in handleRequest for BATCH_PRINT.
        printCount.inc();
        addRequest(new ScriptCommand(this, BATCH_PRINT, args, "batchPrint"));
    }

    public void setStatusListener(ScriptStatusListener l) {
        synchronized (listenerLock) {
            listener2 = l;
        }
    }

    private ScriptStatusListener getListener() {
        synchronized (listenerLock) {
            return listener2;
        }
    }

    public int getPendingCount() {
        return pendingCount.getValue();
    }

    /**
     * True while a print or batch print command is queued or running.
     */
    public boolean isPrinting() {
        return printCount.getValue() > 0;
    }

    /**
     * Blocks the caller while a command is being handled and returns once notifyReady sets idle;
     * if idle is already true it returns immediately. An interrupt is logged and ends the wait.
     */
    public void waitForLastMethod() {
        try {
            synchronized (idleLock) {
                if (!isIdle()) {
                    idleLock.wait();
                }
            }
        } catch (InterruptedException ie) {
            Messages.debugMsg("Scripting thread got interrupted", ie);
        }
    }

    /**
     * Reports the number of commands still pending, the command name and its result; an exception
     * thrown by the listener is logged and not rethrown.
     */
    private void notifyScriptStatus(String cmd, Object result) {
        try {
            ScriptStatusListener l = getListener();

            if (l != null) {
                int pendingCount = getPendingCount();

                l.onScriptStatus(pendingCount, cmd, result);
            }
        } catch (Exception e) {
            Messages.error("Exception while notifying of script status", e);
        }
    }

    private void setIdle(boolean b) {
        synchronized (idleLock) {
            idle = b;
        }
    }

    private boolean isIdle() {
        synchronized (idleLock) {
            return idle;
        }
    }

    /**
     * Setting idle and calling notifyAll inside the same lock under which waiters check idle means
     * a waiter cannot miss the wake-up between its check and its wait.
     */
    private void notifyReady() {
        synchronized (idleLock) {
            setIdle(true);
            idleLock.notifyAll();
        }
    }

    /**
     * Executes one command on the calling thread and returns its result: a Boolean for the open
     * and print commands, whatever addOverlay returns, or null for commands that report nothing.
     * Exceptions propagate to handleRequest, which reports them as the result.
     */
    private Object runCommand(ScriptCommand req) throws Exception {
        int command = req.getCommand();
        Object[] args = req.getArgs();
        Object result = null;

        switch (command) {
        case SET_FILE: {
            String gtFileName = (String) args[0];
            // The file name is paired with the applet's current DMS id to form the DocID; the
            // compare, cross-probe and batch-print cases build their DocIDs the same way.
            String dmsId = frame.getApplet().getDMS();
            DocID docId = new DocID(gtFileName, dmsId);

            result = (frame.getController().openDocument(docId, false)) ? Boolean.TRUE
                    : Boolean.FALSE;

            break;
        }

        case SET_COMPAREFILE: {
            String gtFileName = (String) args[0];
            String dmsId = frame.getApplet().getDMS();
            DocID compareId = new DocID(gtFileName, dmsId);

            frame.compareDocument(compareId);

            break;
        }

        case ADD_OVERLAY: {
            try {
                String gtFileName = (String) args[0];

                // A missing file leaves the result null without a message; an unsupported format
                // shows an error dialog and also leaves it null.
                result = frame.getActiveBean().addOverlay(gtFileName);
            } catch (FileNotFoundException fe) {
            } catch (UnsupportedFormatException uxs) {
                GUIFactory.createOptionPane().showMessageDialog(
                        frame, Resources.loadFrameString("FILE_FORMAT_NOT_SUPPORTED"),
                        Resources.loadFrameString("ERROR_ERROR"), JOptionPane.ERROR_MESSAGE);
            }

            break;
        }

        case PRINT_FILE: {
            PrintProperties p = (PrintProperties) args[0];
            boolean suppress = ((Boolean) args[1]).booleanValue();

            Messages.debugMsg(20, "printFile(" + p + ")");
            result = (frame.getController().printDocument(p, suppress, false)) ? Boolean.TRUE
                    : Boolean.FALSE;

            break;
        }

        case OPEN_MARKUP: {
            String gtFileName = (String) args[0];

            Messages.debugMsg(20, "openMarkup(" + gtFileName + ")");

            // "*" opens every markup; otherwise the argument is parsed as key=value pairs
            // separated by ';' and wrapped in one property named Markup, so "a=1;b=2" gives a
            // Markup property holding a=1 and b=2.
            if ("*".equals(gtFileName)) {
                frame.getController().openAllMarkups();
            } else {
                Property[] markup = parseProperties(gtFileName);

                if (markup != null) {
                    Property property = new Property("Markup", markup);

                    frame.getController().openMarkup(property);
                } else {
                    // When the string yields no pairs, openMarkups receives an empty array
                    // instead.
                    frame.getController().openMarkups(new Property[0], false);
                }
            }

            break;
        }

        case SET_MARKUP_MODE: {
            boolean b = ((Boolean) args[0]).booleanValue();

            frame.getController().setMarkupMode(b);

            break;
        }

        case SAVE_MODIFIED_MARKUPS: {
            frame.getController().hasUnsavedMarkups();

            break;
        }

        case COLLABORATION_INIT: {
            frame.getController().startSessionFromProperties((String) args[0]);

            break;
        }

        case COLLABORATION_JOIN: {
            frame.getController()
                    .joinSessionFromProperties((String) args[0]);

            break;
        }

        case COLLABORATION_END: {
            frame.getController().endCollaborationSession();

            break;
        }

        case CONVERT_FILE: {
            ConvertOptions options = (ConvertOptions) args[0];

            Messages.debugMsg(20, "convertFile(" + options + ")");
            frame.getActiveBean().convert(options);

            break;
        }

        case CREATE_MOBILE_PACK: {
            MobilePackOptions options = (MobilePackOptions) args[0];

            if (options != null) {
                Messages.debugMsg(20, "create Mobile Pack.");
                frame.getActiveBean().getController().createMobilePack(options);
            }

            break;
        }

        case SYNC_MOBILE_PACK: {
            MobilePackSyncOptions options = (MobilePackSyncOptions) args[0];

            if (options != null) {
                Messages.debugMsg(20, "sync Mobile Pack.");
                frame.getActiveBean().getController().syncMobilePack(options);
            }

            break;
        }

        case SET_DMS: {
            String dmsID = (String) args[0];

            Messages.debugMsg(20, "setDMS(" + dmsID + ")");
            frame.getActiveBean().setDMS(dmsID);

            break;
        }

        case CLOSE_DOCUMENT: {
            Messages.debugMsg(20, "closeDocument()");
            frame.getController().closeDocument();

            break;
        }

        case CROSS_PROBE: {
            String path = (String) args[0];

            Messages.debugMsg(20, "crossProbe(" + path + ")");

            VueFrame newFrame;

            VueFrame parent = frame;
            String dmsID = parent.getApplet().getDMS();
            DocID docID = new DocID(path, dmsID);
            // Automatic page handling needs both the ECAD profile setting (default true) and EDA
            // support in the product; only then is the DocID flagged and the page possibly reset
            // below.
            boolean auto_view = (parent.getProfile().getBoolean("ECAD",
                    "CROSSPROBE_AUTOMATIC_PAGETYPE", true))
                    && parent.getProduct().isEDASupported();

            if (auto_view) {
                docID.setFlags(1);
            }

            try {
                // The new frame takes the current frame as its parent; it is marked cross-probe
                // only if it has an active view.
                newFrame = new VueFrame(parent, docID);

                if (newFrame.getActiveView() != null) {
                    newFrame.setCrossProbe(true);

                    if (auto_view) {
                        EDADesignInfo info = newFrame.getActiveBean()
                                .getEDADesignInfo();

                        // With no EDA design information, or none of its designs listed, the bean
                        // is moved to the document's default page.
                        if ((info == null)
                                || !info.getDesigns().hasMoreElements()) {
                            DocumentInfo docInfo = new DocumentInfo(
                                    newFrame.getActiveBean().getFileInfo());

                            newFrame.getActiveBean()
                                    .setPage(docInfo.getDefaultPage());
                        }
                    }
                }

                // The parent is marked cross-probe even when the new frame has no active view, as
                // long as construction did not throw.
                if (!parent.isCrossProbe()) {
                    parent.setCrossProbe(true);
                }
            } catch (Exception e) {
                // Failures are logged here and not thrown, so the status listener sees a null
                // result for a failed cross-probe.
                Messages.error("Failed to cross-probe file: " + docID, e);
            }

            break;
        }

        case SET_GUI: {
            final String gui = (String) args[0];

            Messages.debugMsg(20, "setGUI(" + gui + ")");

            frame.loadGuiFile(gui);

            break;
        }

        case IMPORT_3D_FILE: {
            String fileName = (String) args[0];
            HMatrix transform = (HMatrix) args[1];

            Messages.debugMsg(20, "import3DFile(" + fileName
                    + ")");
            frame.getController().import3DFile(fileName, transform);

            break;
        }

        case SET_PAGE: {
            Integer pageNumber = (Integer) args[0];

            frame.getActiveBean().setPage(pageNumber.intValue());

            break;
        }

        case BATCH_PRINT: {
            Vector names = (Vector) args[0];
            PrintProperties p = (PrintProperties) args[1];
            boolean suppress = ((Boolean) args[2]).booleanValue();
            boolean useScreenZoom = ((Boolean) args[3]).booleanValue();

            Messages.debugMsg(20, "batchPrint(" + p + ")");

            // Null or empty names skip printing and leave the result null; the print counter is
            // still released in handleRequest.
            int count = (names != null) ? names.size() : 0;

            if (count > 0) {
                DocID[] docIDs = new DocID[count];
                String dmsID = frame.getApplet().getDMS();

                for (int i = 0; i < count; i++) {
                    Object obj = names.elementAt(i);
                    DocID docID = null;

                    // Entries may be file names, paired with the applet's DMS id, or ready DocIDs;
                    // any other type leaves a null slot in docIDs.
                    if (obj instanceof String) {
                        docID = new DocID((String) obj, dmsID);
                    } else if (obj instanceof DocID) {
                        docID = (DocID) obj;
                    }

                    docIDs[i] = docID;
                }

                result = (frame.getController().batchPrint(docIDs, p,
                        suppress, useScreenZoom, false)) ? Boolean.TRUE
                        : Boolean.FALSE;
            }

            break;
        }

        } // end switch

        return result;
    }

    /**
     * Splits on ';' and keeps only tokens with '=' after their first character: "a=1;=x;b" yields
     * just a=1, "k=" yields k with an empty value, and "a=b=c" yields a with value "b=c". Returns
     * null for null input or when no token qualifies.
     */
    private final Property[] parseProperties(String properties) {
        if (properties == null) {
            return null;
        }

        Vector v = new Vector();
        StringTokenizer st = new StringTokenizer(properties, ";");

        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            int eqIndex = token.indexOf("=");

            if ((eqIndex > 0) && (eqIndex < token.length())) {
                String key = token.substring(0, eqIndex);
                String value = token.substring(eqIndex + 1);

                Property p = new Property(key, value);

                v.addElement(p);
            }
        }

        if (v.size() < 1) {
            return null;
        }

        Property[] ret = new Property[v.size()];

        v.copyInto(ret);

        return ret;
    }

    /**
     * Null requests are ignored without touching the counters.
     */
    private void handleRequest(ScriptCommand req) {
        if (req == null) {
            return;
        }

        Object result = null;

        // Cleared before running, so waitForLastMethod callers block until the deferred runner marks the
        // manager ready again.
        setIdle(false);

        try {
            result = runCommand(req);
        } catch (Exception e) {
            // The exception itself becomes the result passed to the listener, so a failure can be
            // told apart from a null result.
            result = e;

            Messages.error("Exception while executing script command", e);
        } finally {
            //
            // Wait for the event dispatch thread to process pending events
            // before reporting the command status.
            //
            GUIFactory.createUtilities().invokeLater(new DeferredLayoutRunner(this));

            // idle is checked under idleLock before waiting, which covers a runner that has
            // already finished: the flag is back to true and no wait happens.
            try {
                synchronized (idleLock) {
                    if (!isIdle()) {
                        idleLock.wait();
                    }
                }
            } catch (InterruptedException ie) {
                Messages.debugMsg("Scripting thread got interrupted", ie);
            }

            // The counters drop only after the GUI thread has caught up, so the listener sees the
            // remaining count: with three commands queued, the first one reports 2.
            pendingCount.dec();
            if (req.getCommand() == PRINT_FILE || req.getCommand() == BATCH_PRINT) {
                printCount.dec();
            }

            try {
                notifyScriptStatus(req.getCommandName(), result);
            } catch (Exception e) {
                Messages.debugMsg("Exception while notifying script command status", e);
            }
        }
    }

    /**
     * Entry point for each queued object; anything other than a ScriptCommand fails the cast with
     * a ClassCastException.
     */
    public void processRequest(Object obj) {
        handleRequest((ScriptCommand) obj);
    }

    public void addRequest(Object obj) {
        // Counted before the request is handed to the base job, so a request is already included
        // in getPendingCount by the time it can be processed.
        pendingCount.inc();

        super.addRequest(obj);
    }

    // internal methods (visibility control)

    static void signalReady(ScriptManager m) {
        // Static hook that lets package classes end handleRequest's wait by marking the manager
        // idle and waking all waiters.
        m.notifyReady();
    }
}
