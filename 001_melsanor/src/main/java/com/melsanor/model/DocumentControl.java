/*
 * Wraps one document opened on a remote server. Most public methods name a server method and
 * forward it, with this document's ID, through the shared ServerControl. Quick calls go through
 * exec, which holds the server's document exec lock for the round trip and returns the single
 * reply object for the caller to cast. Long tasks use the polling exec overload: it starts the
 * method asynchronously on channel 0, fetches partial results on channel 1 at pollInterval
 * spacing, passes them to a TaskProgressListener and gathers every piece into a typed array.
 * Setters that need no reply use execAsync and drop the response. The constructor must create and
 * open the document before any other call, and restoreConnection followed by restoreDocument
 * reopens it under a new ID.
 */
package com.melsanor.model;

import com.melsanor.core.Authorization;
import com.melsanor.core.BandListData;
import com.melsanor.core.ChannelResponse;
import com.melsanor.core.ConvertOptions;
import com.melsanor.core.DRCRequest;
import com.melsanor.core.DRCViolation;
import com.melsanor.core.DocID;
import com.melsanor.core.DocumentInfo;
import com.melsanor.core.EntityListData;
import com.melsanor.core.MarkupConvertOptions;
import com.melsanor.core.MarkupPolicy;
import com.melsanor.core.MobilePackOptions;
import com.melsanor.core.MobilePackSyncOptions;
import com.melsanor.core.ModelDataRequest;
import com.melsanor.core.ModelDataResponse;
import com.melsanor.core.ObjectID;
import com.melsanor.core.PAN_BLOCK;
import com.melsanor.core.PAN_BOOKMARK;
import com.melsanor.core.PAN_Configuration;
import com.melsanor.core.PAN_CtlCompareFile;
import com.melsanor.core.PAN_CtlEntityHeader;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlImportFile;
import com.melsanor.core.PAN_CtlLineStyle;
import com.melsanor.core.PAN_CtlMinimumDistance;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_CtlReleaseData;
import com.melsanor.core.PAN_CtlSearchInfo;
import com.melsanor.core.PAN_CtlShowEntity;
import com.melsanor.core.PAN_Format;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.PAN_LINK;
import com.melsanor.core.PAN_RESOURCEINFO;
import com.melsanor.core.PAN_Snap;
import com.melsanor.core.PAN_VIEW;
import com.melsanor.core.PAN_VIEWPORT;
import com.melsanor.core.PAN_XREF;
import com.melsanor.core.PageInfo;
import com.melsanor.core.Pan2DHitInfo;
import com.melsanor.core.Property;
import com.melsanor.core.RemoteMethod;
import com.melsanor.core.RemoteMethodConstants;
import com.melsanor.core.RenderOptions;
import com.melsanor.core.SymbolLibraryRequest;
import com.melsanor.core.TaskResults;
import com.melsanor.core.TreeModifier;
import com.melsanor.core.Vec2DMinimumDistance;
import com.melsanor.core.Vec2DShowEntity;
import com.melsanor.core.Vec3DCollision;
import com.melsanor.core.Vue3DShowEntity;
import com.melsanor.core.VueRemoteException;
import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.job.TaskProgressListener;
import com.melsanor.util.Messages;
import com.melsanor.vueconnection.RemoteInputStream;
import com.melsanor.vueconnection.ServerControl;

import java.awt.Font;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Both constructors are non-public, so new instances come only from this package or from
 * fileClone. Implementing RemoteMethodConstants makes its constants usable here without
 * qualification.
 */
public class DocumentControl implements RemoteMethodConstants {
    // the fields
    private DocID docId = null;
    /**
     * Kept after the open so that restoreDocument can reopen with the same credentials. fileOpen
     * passes it to getClientAuthorization to get the per-document form actually sent to the
     * server.
     */
    private Authorization authorization = null;
    /**
     * Shared with clones. It carries every request and supplies the lock that serializes them, so
     * it must be set before anything calls getExecLock.
     */
    private ServerControl serverControl = null;

    private boolean restored = false;

    /**
     * Reused by restoreDocument to reopen the same file. A clone built by the private constructor
     * leaves it null.
     */
    private String fileName = null;
    /**
     * Fallback listener for polled calls. The polling loop uses it only when the call passed no
     * listener of its own and a batch arrives as a PAN_RESOURCEINFO array. fileSetBlock,
     * fileSetView and restoreDocument pass it on directly.
     */
    private TaskProgressListener progressListener = null;

    // The interval at which partial results are polled for from the server
    private int pollInterval = 500; // in millisec. This can be set to 0.


    /**
     * Opens the document during construction, so a constructed instance always holds the DocID the
     * server returned after a completed open. Failures surface as exceptions and no instance is
     * produced.
     */
    DocumentControl(ServerControl serverControl, DocID docId,
                           Authorization authorization, String fileName,
                           WIN_INIENTRY[] win_iniEntrys,
                           boolean abbForVueDirectMode,
                    TaskProgressListener progressListener)
            throws VueRemoteException {
        // The null checks come first because fileOpen dereferences both values. Without them the
        // failure would be a less specific NullPointerException inside the lock code.
        if (docId == null) {
            throw new IllegalArgumentException("Attempt to create document with null doc ID");
        }
        if (serverControl == null) {
            throw new IllegalArgumentException("No ServerControl available !!!");
        }
        // Must be assigned before fileOpen runs. fileOpen synchronizes on getExecLock(), which
        // reads this field, so reordering these lines would cause a NullPointerException.
        this.serverControl = serverControl;
        this.fileName = fileName;
        this.authorization = authorization;
        this.progressListener = progressListener;
        // The docId given to the constructor is only handed to the server's fileCreate as the
        // document to create from. The ID returned after a successful open replaces it through
        // setDocId.
        DocID openedDoc = fileOpen(docId, authorization, fileName, win_iniEntrys,
            abbForVueDirectMode, progressListener);
        if (openedDoc == null) {
            throw new VueRemoteException("File open failed for " + docId);
        }
        setDocId(openedDoc);
    }

    // The private constructor
    // To be used only for cloning currently
    private DocumentControl(DocumentControl dc, DocID docId) {
        // A clone needs a real ID from the server. A null base, a null ID or an ID reporting
        // isNullDocID is rejected before any field is touched.
        if (dc == null || docId == null || docId.isNullDocID()) {
            throw new IllegalArgumentException("Invalid base document control or cloned doc id");
        }
        setDocId(docId);
        this.serverControl = dc.serverControl;
        this.authorization = dc.authorization;
        // The clone polls at the same interval as its source. fileName and progressListener are
        // not copied, so they stay null here.
        this.pollInterval = dc.pollInterval;
        this.restored = false;
    }


    private final Authorization getAuthorization() {
        return authorization;
    }

    private final ServerControl getServerControl() {
        return this.serverControl;
    }

    public final String getFileName() {
        return fileName;
    }

    private TaskProgressListener getProgressListener() {
        return this.progressListener;
    }

    public DocID getDocId() {
        return this.docId;
    }

    private void setDocId(DocID docId) {
        this.docId = docId;
    }

    private int getPollInterval() {
        return pollInterval;
    }

    void setPollInterval(int interval) {
        pollInterval = interval;
    }

    /**
     * The lock object comes from ServerControl. exec, batchExec, fileOpen, fileClose, fileClone,
     * restoreConnection and getRemoteInputStream all synchronize on whatever it returns. Monitors
     * are reentrant, so nested calls made while the lock is held, such as cancelCurrentTask inside
     * the polling loop, do not block themselves.
     */
    private Object getExecLock() {
        return getServerControl().getDocExecLock();
    }

    private final Object exec(String methodName) throws VueRemoteException {
        // The cast to Object[] selects the array overload and sends null as the whole parameter
        // list. The single-object overload would instead send a one-element array holding null.
        return this.exec(methodName, (Object[])null);
    }

    private Object exec(String methodName, Object param) throws VueRemoteException {
        // Wraps one argument as a one-element array. A null argument becomes {null}, which differs
        // from sending no parameters.
        return this.exec(methodName, new Object[] {param});
    }

    private Object exec(String methodName, Object[] params) throws VueRemoteException {
        // The lock is held for the whole round trip, so no other call using this lock can
        // interleave between sending the request and reading the reply.
        synchronized(getExecLock()) {
            return getServerControl().exec(methodName, getDocId(), params);
        }
    }

    /*
     * Executes a method asynchronously and polls for partial results until
     * the final result is set, collecting all results into an array of the
     * given type. Returns null if there were no results.
     */
    private Object[] exec(DocID docId, String methodName, Object[] params, Class returnType, TaskProgressListener progressListener) throws VueRemoteException {
        synchronized(getExecLock()) {
            // The task starts on channel 0 with docId prepended to params. The returned
            // ChannelResponse is filled in later, when the final result arrives.
            ChannelResponse response = execAsync(docId, methodName, params);

            // Context object returned by the progress listener. It is sent back with the next
            // partial-result request, and while it is non-null the loop skips its wait so the
            // request goes out at once.
            Object datum = null;
            // Starting at 0 makes the first time difference huge, so the first pass polls
            // immediately without waiting.
            long previousPollTime = 0;
            // Local copy: a setPollInterval call made while this loop runs does not affect it.
            // With an interval of 0, timeDiff < 0 is never true, so the loop polls again without
            // ever waiting.
            long pollInterval = getPollInterval();
            boolean done = false;

            boolean interrupted = false; // true if current thread was interrupted

            // Gathers every element of every batch, partial and final, in arrival order. This list
            // becomes the returned array.
            Vector v = new Vector();

            while(!done) {
                // wait can only be called while owning the response's monitor. A notify on that
                // monitor ends the wait before its timeout.
                synchronized (response) {
                    done = response.isResultSet();
                    if (!done && datum == null) { // Only wait if we don't have a partial
                        // result to send to progress listener
                        long currentPollTime = System.currentTimeMillis();
                        long timeDiff = currentPollTime - previousPollTime;
                        // Waits only for the rest of the interval since the last poll. Example:
                        // with an interval of 500 and a poll that started 120 ms ago, it waits 380
                        // ms; if 600 ms have passed, it skips the wait and polls again.
                        if (timeDiff < pollInterval) {
                            try {
                                response.wait(pollInterval - timeDiff);
                            } catch (InterruptedException ie) { //pass through
                                // The exception is only recorded here. The check just below
                                // handles it together with an interrupt flag set on the thread by
                                // other means.
                                interrupted = true;
                            }
                        }
                    }
                }

                // Check to see if we were interrupted by an InterruptedException,
                // if not check if someone interrupted our thread. If so, cancel
                // the task and bail.
                if (interrupted || Thread.currentThread().isInterrupted()) {
                    // Asks the server to stop the task, then drops everything gathered so far. The
                    // method then returns null, which callers treat as an interrupted call. No
                    // final listener notification is sent.
                    cancelCurrentTask();

                    // empty the vector, because we cant be sure the members in the vector
                    // contain the data correctly.
                    v.removeAllElements();
                    break;
                }

                TaskResults results = null;

                // We are here because one of the following reasons, namely:
                // the response isnt set so far and it has been long enough for us
                // to go after partial results. OR because the response has been
                // completed.

                if (!done) {
                    try {
                        // The time is stamped before the request, so the interval is measured from
                        // the start of each poll rather than from its reply.
                        previousPollTime = System.currentTimeMillis();
                        results = getPartialResults(docId, datum);
                    } catch (VueRemoteException vre) {
                        // Any other failure is only logged. The loop goes around again and will
                        // either poll again or pick up the final result.
                        Messages.debugMsg("Failed to get partial results", vre);
                        // Cancel only when the failure was caused by an interruption.
                        if (vre.getDetail() instanceof InterruptedException) {
                            cancelCurrentTask();
                            v.removeAllElements();
                            break;
                        }
                    }
                } else {
                    // The final result is available.
                    Object result = response.getResult();
                    // The server's error object is rethrown as is. Leaving the synchronized block
                    // releases the exec lock.
                    if (result instanceof VueRemoteException) {
                        throw (VueRemoteException) result;
                    } else if (result instanceof TaskResults) {
                        results = (TaskResults) result;
                    } else {
                        // A bare final result is wrapped so it joins the list like any batch. For
                        // example, a single PageInfo becomes {PageInfo}, and a null result becomes
                        // {null}, which adds a null element that fileSetBlock and fileSetView read
                        // as success.
                        if (!(result instanceof Object[]))
                            result = new Object[]{result};

                        results = new TaskResults(1.0, (Object[]) result);
                    }
                }

                // Cleared so that a context is never resent; only a value returned by the listener
                // in this pass carries forward.
                datum = null; // For the next time around

                if (results != null) {
                    Object[] allOrPartialResults = results.getResults();

                    if (allOrPartialResults != null) {
                        for(int i = 0; i < allOrPartialResults.length; i++) {
                            //add to the vector, this vector will be the eventual value returned.
                            v.addElement(allOrPartialResults[i]);
                        }
                    }


                    // If the function has provided its own progress listener, then call
                    // that listener. Otherwise, if the function has sent a resource
                    // info, use this class' progress listener (if any)

                    if (progressListener != null) {
                        // Whatever the listener returns becomes the context for the next
                        // partial-result request, and a non-null value also skips the next wait.
                        datum = progressListener.onResultsUpdate(results);
                    } else {
                        // Tests the runtime type of the array the server sent, so only a batch
                        // delivered as a PAN_RESOURCEINFO array (or a subtype array) reaches the
                        // instance listener.
                        if (allOrPartialResults instanceof PAN_RESOURCEINFO[]) {
                            if (this.progressListener != null) {
                                datum = this.progressListener.onResultsUpdate(results);
                            }
                        }
                    }
                }
            }

            // We send a "done" notification to the progress listener so that it knows
            // that we are (reached close to) the end. If we were interrupted, we dont
            // bother with this.

            if (progressListener != null && done) {
                // Sent only after normal completion. The null argument tells the listener that no
                // more batches follow.
                progressListener.onResultsUpdate(null);
            }

            int nResults = v.size();

            // No elements, because of an interrupt or because the server returned an empty array,
            // gives null rather than an empty typed array. Callers such as fileOpen and pageInfo
            // turn that null into an exception.
            if (nResults <= 0) // no results, e.g. after an interruption
                return null;

            // Builds an array whose element type is returnType, so callers can cast it, for
            // example to DRCViolation[]. Every gathered element must be assignable to that type,
            // or copyInto throws ArrayStoreException.
            Object[] toReturn = (Object[]) Array.newInstance(returnType, nResults);
            v.copyInto(toReturn);
            return toReturn;
        }
    }

    /*
     * Called from different methods in this module
     */
    private Object[] exec(String methodName, Object[] params, Class returnType, TaskProgressListener progressListener) throws VueRemoteException {
        // Targets the document's current ID. fileOpen calls the full form instead, because the ID
        // is not yet set during construction.
        return this.exec(getDocId(), methodName, params, returnType, progressListener);
    }

    /*
     * Pre-creates a Object[] which includes the given object as the
     * first element.
     */
    private Object[] prependArg(Object first, Object[] restOfParams) {
        // Builds the argument list for asynchronous calls with the document ID in front. Example:
        // a document ID and {a, b} give {document ID, a, b}; a null array gives {document ID}.
        int nOrigArgs;
        Object[] newArgs;

        if (restOfParams != null) {
            nOrigArgs = restOfParams.length;
            newArgs = new Object[nOrigArgs + 1];
            newArgs[0] = first;
            System.arraycopy(restOfParams, 0, newArgs, 1, nOrigArgs);
        } else {
            newArgs = new Object[] {
                first
            };
        }
        return newArgs;
    }

    private ChannelResponse execAsync(DocID docId, String methodName,
            Object[] methodArgs) throws VueRemoteException {
        // Channel 0 carries the task itself. Partial results are fetched on channel 1 so they can
        // be read while this channel's call is still running.
        return getServerControl().execAsync(
            0,
            methodName, prependArg(docId, methodArgs));
    }

    // Used to execute a method that will return values in parts that are
    // retrieved using getPartialResults.
    private ChannelResponse execAsync(String methodName,
            Object[] methodArgs) throws VueRemoteException {
        // Used directly by setter methods that return nothing. They drop the ChannelResponse and
        // never wait for it, so the caller sees no result or exception from the server task
        // itself.
        return execAsync(getDocId(), methodName, methodArgs);
    }

    public final Object[] batchExec(RemoteMethod[] remoteMethods)
            throws VueRemoteException {
        // Sends all the given methods in one exchange under this document's ID, and returns the
        // server's replies unchanged.
        synchronized(getExecLock()) {
            return getServerControl().batchExec(getDocId(), remoteMethods);
        }
    }

    // Restores the network connection used by this document.
    protected boolean restoreConnection() {
        // Holding the exec lock keeps other document calls from running while the connection is
        // rebuilt. It should run before restoreDocument, which needs a working connection.
        synchronized(getExecLock()) {
            return getServerControl().restoreVueConnection();
        }
    }

    // Reopens the document once the connection has been restored.
    boolean restoreDocument() {
        DocID newId = null;
        try {
            // The old ID serves as the document to create from. No ini entries and a false flag
            // are sent, whatever the original open used.
            newId = fileOpen(
                getDocId(),
                getAuthorization(),
                getFileName(),
                null,
                false,
                getProgressListener());
        } catch (VueRemoteException exp) {
            // Any server failure becomes false. The old ID stays in place, so the caller can
            // retry.
            return false;
        }
        if (newId == null) {
            Messages.debugMsg("Unable to restore document " + getDocId());
            return false;
        }
        // Replace the old document ID with the new one.
        setDocId(newId);
        // Success is reported only after the new ID is stored, so later calls go to the reopened
        // document.
        return true;
    }


    private DocID fileOpen(DocID tempDocID,
                           Authorization authorization,
                           String fileName,
                           WIN_INIENTRY[] win_iniEntrys,
                           boolean abbForVueDirectMode,
                           TaskProgressListener progressListener)
            throws VueRemoteException {
        synchronized(getExecLock()) {
            // Calls ServerControl directly with tempDocID. The instance exec methods use
            // getDocId(), which is still null during construction.
            DocID newDocId = (DocID) getServerControl().exec("fileCreate", tempDocID, new Object[] {
                win_iniEntrys
            });
            if (newDocId == null)
                throw new VueRemoteException("Failed to create document");

            // The credentials are adapted to the newly created document before the open request
            // that carries them.
            Authorization modifiedAuth = getServerControl().getClientAuthorization(newDocId, authorization);
            // The open is polled, so a listener can follow its progress. Object is the element
            // type because the collected list can mix progress data with the final ID or error.
            Object[] resultList = exec(newDocId, "fileOpen", new Object[] {
                modifiedAuth, fileName, new Boolean(abbForVueDirectMode)}, objectClass == null?
                (objectClass = classForName("java.lang.Object")) : objectClass, progressListener);
            // resultList is null if the open was interrupted.
            if (resultList == null)
                throw new VueRemoteException("File open interrupted for " + fileName);
            // Only the last collected element decides the outcome; earlier elements are progress
            // batches.
            Object last = resultList[resultList.length - 1];

            if (last instanceof DocID) {
                // ServerControl is told about the open before the ID is returned to the
                // constructor or to restoreDocument.
                getServerControl().onFileOpen((DocID) last, modifiedAuth);
                return (DocID) last;
            } else if (last instanceof VueRemoteException) {
                throw(VueRemoteException) last;
            } else {
                throw new VueRemoteException("Unexpected result: " + last);
            }
        }
    } // method fileOpen


    public DocumentInfo documentInfo() throws VueRemoteException {
        // A null literal matches the Object[] overload, as the more specific type, so no
        // parameters are sent.
        return (DocumentInfo) exec("documentInfo", null);
    }

    public Object fileGetGlobalAttributeInfo(String type, Object argument)
            throws VueRemoteException {
        // Both values are passed in order, and the reply comes back uncast for the caller to
        // interpret.
        return exec("fileGetGlobalAttributeInfo", new Object[] {type, argument});
    }

    /*
     * Methods related to the open drawing
     *
     */

    public PageInfo pageInfo(int displayList, boolean markupMode,
            TaskProgressListener progressListener) throws VueRemoteException {
        // Polled call. The final PageInfo is expected as the last collected element, after any
        // progress batches.
        Object[] resultList = exec("pageInfo", new Object[] {
            new Integer(displayList), new Boolean(markupMode)},
            objectClass == null? (objectClass = classForName("java.lang.Object")): objectClass, progressListener);

        if (resultList == null)
            throw new VueRemoteException("pageInfo was interrupted");
        // Earlier elements are skipped. A VueRemoteException in last place is rethrown, and any
        // other type becomes a new exception that names it.
        Object result = resultList[resultList.length - 1];

        if (result instanceof PageInfo) {
            return (PageInfo) result;
        } else if (result instanceof VueRemoteException) {
            throw (VueRemoteException) result;
        } else {
            throw new VueRemoteException("Unexpected result: " + result);
        }
    }


    public PageInfo pageInfo(int displayList,
            TaskProgressListener progressListener) throws VueRemoteException {
        // Same request with markupMode fixed to true.
        return pageInfo(displayList, true, progressListener);
    }



    /*
     * Called to obtain definitions of available line styles
     */
    public PAN_CtlLineStyle[] fileGetLineStyleTable(int displayList)
            throws VueRemoteException {
        return (PAN_CtlLineStyle[]) exec("fileGetLineStyleTable");
    }


    /*
     * Called to get the number of display lists for the open drawing
     */
    public int fileGetNumDisplayLists(int displayList)
            throws VueRemoteException {
        // The server must reply with an Integer. A null reply would throw NullPointerException
        // when unboxed.
        return ((Integer) exec("fileGetNumDisplayLists")).intValue();
    }


    /*
     * Called to see if the drawing is loaded
     */
    public boolean fileGetState() throws VueRemoteException {
        return ((Boolean) exec("fileGetState")).booleanValue();
    }


    /*
     * fileClose:
     * Called to close a file. This method can also be called using the fileClose
     * method in ServerControl with this document's ID passed in.
     */
    public void fileClose() throws VueRemoteException {
        synchronized(getExecLock()) {
            // Closing goes through ServerControl with this ID. The ID stays stored here
            // afterwards.
            getServerControl().fileClose(getDocId());
        }
    }



    /*
     * Called to print the document associated with this docId
     */
    public void filePrint() throws VueRemoteException {
        exec("filePrint");
    }


    /*
     * Called to get information about the currently open file
     * associated with this docId
     */
    public PAN_CtlFileInfo fileInfo(boolean fileInfoOnly)
            throws VueRemoteException {
        // The boolean is boxed as the only parameter; its effect on the reply is decided by the
        // server.
        return (PAN_CtlFileInfo) exec("fileInfo", new Boolean(fileInfoOnly));
    }



    /*
     * Renders a portion of the current drawing/page on the server using
     * the specified parameters. The rendered image will be returned to the
     * client, either as a byte array, or as a reference to a buffer on the
     * server (which can then be requested as a stream).
     */
    public byte[] fileRender(RenderOptions options)
            throws VueRemoteException {
        // The reply is either the image bytes themselves or an ObjectID naming a buffer on the
        // server that must be streamed back.
        Object renderOutput = exec("fileRender", options);

        if (renderOutput instanceof byte[]) {
            return (byte[]) renderOutput;
        } else if (renderOutput instanceof ObjectID) {
            try {
                // When the server returns a buffer reference, the whole stream is read and closed
                // before returning. I/O failures are wrapped in VueRemoteException.
                RemoteInputStream in = getRemoteInputStream((ObjectID) renderOutput);
                if (in == null)
                    return null;
                return in.readAllAndClose();
            } catch (IOException ioe) {
                throw new VueRemoteException("Failed to get render output", ioe);
            }
        }
        // Any other reply type, including null, gives null.
        return null;
    }


    public DocumentControl fileClone() throws VueRemoteException {
        // The server copies the document under a new ID. The new instance shares this one's
        // ServerControl, credentials and poll interval.
        synchronized(getExecLock()) {
            DocID clonedDocId = getServerControl().fileClone(getDocId());
            return new DocumentControl(this, clonedDocId);
        }
    }


    public void fileSetBaseFont(Font fontToUse) throws VueRemoteException {
        // Sent asynchronously. The method returns as soon as the request is issued, without
        // waiting for the server's result.
        execAsync("fileSetBaseFont", new Object[] {fontToUse});
    }


    public PAN_VIEWPORT[] fileGetViewportsState() throws VueRemoteException {
        return (PAN_VIEWPORT[]) exec("fileGetViewportsState");
    }


    public void fileSetViewportsState(PAN_VIEWPORT[] viewports)
            throws VueRemoteException {
        // Asynchronous like the other setters, so a failure on the server is not reported to this
        // caller.
        execAsync(
            "fileSetViewportsState", new Object[] {
                viewports                    });
    }


    public PAN_LAYER[] fileGetLayersState() throws VueRemoteException {
        return (PAN_LAYER[]) exec("fileGetLayersState");
    }


    public void fileSetLayersState(PAN_LAYER[] layers)
            throws VueRemoteException {
        execAsync("fileSetLayersState", new Object[] {layers});

    }


    public PAN_XREF[] fileGetXRefsState() throws VueRemoteException {
        return (PAN_XREF[]) exec("fileGetXRefsState");
    }


    public void fileSetXRefsState(PAN_XREF[] xrefs)
            throws VueRemoteException {
        execAsync("fileSetXRefsState", new Object[] {xrefs});
    }


    public PAN_BLOCK[] fileGetBlocksNames() throws VueRemoteException {
        return (PAN_BLOCK[]) exec("fileGetBlocksNames");
    }


    public int fileGetBlock() throws VueRemoteException {
        return ((Integer) exec("fileGetBlock")).intValue();
    }


    public void fileSetBlock(int handle) throws VueRemoteException {
        // Polled call using the instance's own progress listener, so PAN_RESOURCEINFO batches
        // reach it.
        Object[] results = exec("fileSetBlock", new Object[] {
            new Integer(handle)}, objectClass == null?
                (objectClass = classForName("java.lang.Object")): objectClass, getProgressListener());
        if (results == null)
            throw new VueRemoteException("fileSetBlock was interrupted");
        Object result = results[results.length - 1];

        // A null last element means success. A bare null final result was wrapped as {null} by the
        // polling loop.
        if (result == null) {
            return;
        }
        // Any non-null last element is a failure: a server exception is rethrown as is, and
        // anything else is reported as unexpected.
        if (result instanceof VueRemoteException) {
            throw (VueRemoteException) result;
        } else {
            throw new VueRemoteException("Unexpected result: " + result);
        }
    }



    public void fileAddEntityHighlight(PAN_CtlShowEntity[] entities)
            throws VueRemoteException {
        // Synchronous, unlike the view-state setters, so the call returns only after the server
        // replies.
        exec("fileAddEntityHighlight", new Object[] {entities});
    }

    public void fileRemoveEntityHighlight(PAN_CtlShowEntity[] entities)
            throws VueRemoteException {
        exec("fileRemoveEntityHighlight", new Object[] {entities});
    }


    public void fileClearEntityHighlight() throws VueRemoteException {
        exec("fileClearEntityHighlight");
    }


    public PAN_VIEW[] fileGetViewsNames() throws VueRemoteException {
        return (PAN_VIEW[]) exec("fileGetViewsNames");
    }


    public PAN_VIEW fileGetView() throws VueRemoteException {
        return (PAN_VIEW) exec("fileGetView");
    }


    public void fileSetView(PAN_VIEW view, int viewportIdx)
            throws VueRemoteException {
        // Same polled pattern as fileSetBlock. The view and the viewport index are sent, and a
        // null last element is success.
        Object[] results = exec("fileSetView", new Object[] {
            view,
            new Integer(viewportIdx)}, objectClass == null?
                (objectClass = classForName("java.lang.Object")): objectClass, getProgressListener());
        if (results == null)
            throw new VueRemoteException("fileSetView was interrupted");
        Object result = results[results.length - 1];

        if (result == null) {
            return;
        }
        if (result instanceof VueRemoteException) {
            throw (VueRemoteException) result;
        } else {
            throw new VueRemoteException("Unexpected result: " + result);
        }
    }


    public void fileSetPage(int displayList) throws VueRemoteException {
        // The page and orientation setters below are all asynchronous and return before the server
        // finishes.
        execAsync("fileSetPage", new Object[] {new Integer(displayList)});
    }


    public void fileSetRotate(int rotation) throws VueRemoteException {
        execAsync("fileSetRotate", new Object[] {new Integer(rotation)});
    }


    public void fileSetFlip(int flip) throws VueRemoteException {
        execAsync("fileSetFlip", new Object[] {new Integer(flip)});
    }


    public long fileGetImageEx(int folderFilter) throws VueRemoteException {
        // The reply must be a Long; it is returned as a primitive long.
        return ((Long) exec("fileGetImageEx",
            new Object[] {new Integer(folderFilter)})).longValue();
    }

    public void fileSetImageEx(int folderFilter, long imageValue)
            throws VueRemoteException {
        // The folder filter and image value are boxed in this order, as the server reads them.
        execAsync("fileSetImageEx",
            new Object[] {
                new Integer(folderFilter),
                new Long(imageValue)});
    }


    public void fileSetTileMode(int tileMode)
            throws VueRemoteException {
        execAsync("fileSetTileMode", new Object[] {new Integer(tileMode)});
    }


    public void fileEnableModes(int modes, boolean enable)
            throws VueRemoteException {
        // The flag is boxed as a Boolean here, while fileEnableOptions sends its flag as an
        // Integer.
        exec("fileEnableModes", new Object[] {
            new Integer(modes),
            new Boolean(enable)});
    }


    public void fileEnableOptions(int options, int enable)
            throws VueRemoteException {
        exec("fileEnableOptions", new Object[] {
            new Integer(options), new Integer(enable)});
    }


    public PAN_RESOURCEINFO[] fileGetResourceInfoState()
            throws VueRemoteException {
        return (PAN_RESOURCEINFO[]) exec("fileGetResourceInfoState");
    }


    public PAN_BOOKMARK[] fileGetBookmarks() throws VueRemoteException {
        return (PAN_BOOKMARK[]) exec("fileGetBookmarks");
    }


    public PAN_LINK[] fileGetLinks() throws VueRemoteException {
        return (PAN_LINK[]) exec("fileGetLinks");
    }


    public int[][] fileGetSpreadSheetDimensions() throws VueRemoteException {
        return (int[][]) exec("fileGetSpreadSheetDimensions");
    }


    public PAN_CtlSearchInfo fileSearch(PAN_CtlSearchInfo searchInfo)
            throws VueRemoteException {
        // The search description is sent, and the server's filled-in copy is returned in its
        // place.
        return (PAN_CtlSearchInfo) exec("fileSearch", new Object[] {searchInfo});
    }


    public String[] fileGetStrings() throws VueRemoteException {
        return (String[]) exec("fileGetStrings");
    }


    public byte[] fileGetDrawingInfo(String type, PAN_CtlRange range)
            throws VueRemoteException {
        return (byte[]) exec("fileGetDrawingInfo", new Object[] {type, range});
    }


    public PAN_Format[] fileGetConvertFormats() throws VueRemoteException {
        return (PAN_Format[]) exec("fileGetConvertFormats");
    }


    public ObjectID fileConvert(ConvertOptions convertOptions,
            TaskProgressListener progressListener)
            throws VueRemoteException {
        // Polled with ObjectID as the element type, so every collected element must be an
        // ObjectID.
        ObjectID[] convertResults = (ObjectID[]) exec("fileConvert", new Object[] {
            convertOptions}, objectIdClass == null?
            (objectIdClass = classForName("com.melsanor.core.ObjectID")): objectIdClass, progressListener);

        // Only the first ID is returned. An interrupted call or an empty result gives null.
        return (convertResults != null && convertResults.length > 0)? convertResults[0]: null;
    }


    public RemoteInputStream fileGetMetafile(boolean gzip)
            throws VueRemoteException {
        // The server returns a stream handle; a non-null handle is opened as a RemoteInputStream,
        // and null gives null.
        ObjectID streamId = (ObjectID) exec("fileGetMetafile", new Object[] {new Boolean(gzip)});
        if (streamId != null) {
            return getRemoteInputStream(streamId);
        }
        return null;
    }


    public boolean fileCanCreateMetafile() throws VueRemoteException {
        return ((Boolean) exec("fileCanCreateMetafile")).booleanValue();
    }

    public int fileGetNumDisplayLists() throws VueRemoteException {
        return ((Integer) exec("fileGetNumDisplayLists")).intValue();
    }


    public PAN_CtlLineStyle[] fileGetLineStyleTable() throws VueRemoteException {
        return (PAN_CtlLineStyle[]) exec("fileGetLineStyleTable");
    }


    public Property fileMarkupGetList(Boolean bOnlyIfWriteable)
            throws VueRemoteException {
        // The Boolean is passed as is, so a null value reaches the server unchanged.
        return (Property) exec("fileMarkupGetList", new Object[] {bOnlyIfWriteable});
    }


    public boolean fileMarkupExists(Property unimplementedParam)
            throws VueRemoteException {
        return ((Boolean) exec("fileMarkupExists", new Object[] {unimplementedParam})).booleanValue();
    }


    public byte[] fileMarkupOpen(Property markupProp) throws VueRemoteException {
        return (byte[]) exec("fileMarkupOpen", new Object[] {markupProp});
    }


    public Property fileMarkupSave(Property markupProp, byte[] markupData,
            boolean activate)
            throws VueRemoteException {
        // Sends the property, the markup bytes and the activate flag in one call, and returns the
        // property the server sends back.
        return (Property)
                exec("fileMarkupSave", new Object[] {markupProp, markupData, new Boolean(activate)});
    }


    public byte[] fileConvertMarkup(String markupPath,
                                    MarkupConvertOptions options)
            throws VueRemoteException {
        return (byte[]) exec("fileConvertMarkup", new Object[] {markupPath, options});
    }


    public MarkupPolicy fileGetMarkupPolicy(HashMap pathsToProperties)
            throws VueRemoteException {
        // The map is sent whole as one parameter, and the server returns the resulting policy.
        return (MarkupPolicy)
                exec("fileGetMarkupPolicy", new Object[] {pathsToProperties});

    }


    public Property[] fileGetProperties(Property[] props)
            throws VueRemoteException {
        // Two overloads share this server method name; the server tells them apart by the
        // parameter's type, Property[] or String[].
        return (Property[])exec("fileGetProperties", new Object[] {props});
    }


    public Property[] fileGetProperties(String[] propertyNames)
            throws VueRemoteException {
        return (Property[])exec("fileGetProperties", new Object[] {propertyNames});
    }


    public Property[] fileGetPropertiesFromDMS(Property[] props)
            throws VueRemoteException {
        return (Property[])exec("fileGetPropertiesFromDMS", new Object[] {props});
    }


    public Property fileGetProperty(String propertyName)
            throws VueRemoteException {
        return (Property) exec("fileGetProperty", new Object[] {propertyName});
    }


    public Property fileGetProperty(Property prop)
            throws VueRemoteException {
        return (Property) exec("fileGetProperty", new Object[] {prop});
    }


    public Object fileGetPropertyObject(Property prop)
            throws VueRemoteException {
        return exec("fileGetPropertyObject", new Object[] {prop});
    }


    public void fileDeletePropertyObject(Property prop)
            throws VueRemoteException {
        exec("fileDeletePropertyObject", new Object[] {prop});
    }



    public void fileSetProperties(Property[] properties) throws VueRemoteException {
        exec("fileSetProperties", new Object[] {properties});
    }


    public void fileSetProperty(Property property) throws VueRemoteException {
        exec("fileSetProperty", new Object[] {property});
    }


    public byte[] fileGet3DTree(int modelNumber, int fileNumber)
            throws VueRemoteException {
        return (byte[]) exec("fileGet3DTree", new Object[] {
            new Integer(modelNumber),
            new Integer(fileNumber)});
    }


    public ModelDataResponse fileGet3DModelData(int nModelNumber,
            ModelDataRequest[] modelRequests,
            boolean compress,
            boolean readOnly,
            byte priority)
            throws VueRemoteException {
        // The priority is boxed as a Byte and the two flags as Booleans, in the order the server
        // reads them.
        return (ModelDataResponse) exec("fileGet3DModelData",
            new Object[] {
                new Integer(nModelNumber), modelRequests,
                new Boolean(compress), new Boolean(readOnly), new Byte(priority)});
    }


    public PAN_CtlCompareFile fileCompare3DModel(int modelNumber,
            PAN_CtlCompareFile details,
            TaskProgressListener progressListener)
            throws VueRemoteException {
        // Polled call. The final comparison details must be the last collected element.
        Object[] results = exec("fileCompare3DModel", new Object[] {
            new Integer(modelNumber), details},
        objectClass == null? (objectClass = classForName("java.lang.Object")) :
                objectClass, progressListener);
        if (results == null)
            throw new VueRemoteException("fileCompare3DModel was interrupted");
        Object result = results[results.length - 1];

        if (result instanceof PAN_CtlCompareFile) {
            return (PAN_CtlCompareFile) result;
        } else if (result instanceof VueRemoteException) {
            throw (VueRemoteException) result;
        } else {
            throw new VueRemoteException("Unexpected result: " + result);
        }
    }


    public void fileEndCompare(int modelNumber) throws VueRemoteException {
        // Sends only the model number, with no reply used.
        exec("fileEndCompare", new Object[] {new Integer(modelNumber)});
    }


    public PAN_CtlImportFile fileImport3DModel(int modelNumber,
            PAN_CtlImportFile details,
            TaskProgressListener progressListener)
            throws VueRemoteException {
        // Same polled pattern as fileCompare3DModel, expecting the import details last.
        Object[] results = exec("fileImport3DModel", new Object[] {
            new Integer(modelNumber), details},
            objectClass == null? (objectClass = classForName("java.lang.Object")) : objectClass, progressListener);
        if (results == null)
            throw new VueRemoteException("fileImport3DModel was interrupted");
        Object result = results[results.length - 1];

        if (result instanceof PAN_CtlImportFile) {
            return (PAN_CtlImportFile) result;
        } else if (result instanceof VueRemoteException) {
            throw (VueRemoteException) result;
        } else {
            throw new VueRemoteException("Unexpected result: " + result);
        }
    }


    public byte[] fileGet3DEntityAttributes(int[] viewSpaceIDs)
            throws VueRemoteException {
        return (byte[]) exec("fileGet3DEntityAttributes", new Object[] {viewSpaceIDs});
    }


    public void fileShow3DEntity(int modelNumber,
            Vue3DShowEntity[] showEntities)
            throws VueRemoteException {
        exec("fileShow3DEntity", new Object[] {
            new Integer(modelNumber), showEntities});
    }

    public void fileRestore3DState(int modelNumber, int[] restoreIDs)
            throws VueRemoteException {
        exec("fileRestore3DState", new Object[] {
            new Integer(modelNumber), restoreIDs});
    }


    public void fileSet3DState(int modelNumber, TreeModifier treeModifier)
            throws VueRemoteException {
        // Asynchronous, so the tree modifier is applied on the server after this method has
        // returned.
        execAsync("fileSet3DState", new Object[] {
            new Integer(modelNumber), treeModifier});
    }


    public double[] fileGet3DModelViewTransform(int modelNumber)
            throws VueRemoteException {
        return (double[]) exec("fileGet3DModelViewTransform",
                new Object[] {new Integer(modelNumber)});
    }


    public byte[] fileGetEntityDefinitions() throws VueRemoteException {
        // A null literal selects the Object[] overload, so no parameters are sent.
        return (byte[]) exec("fileGetEntityDefinitions", null);
    }


    public double fileGetMinAcuteAngle(String btSupportPageStr)
            throws VueRemoteException {
        return ((Double) exec("fileGetMinAcuteAngle",
                new Object[] {btSupportPageStr})).doubleValue();
    }


    public EntityListData[] fileGetEntityLists(
            EntityListData[] entityListData, int numParts, int breakNumber)
            throws VueRemoteException {
        // The entity list array and both counts are sent together, and the server's array comes
        // back cast to EntityListData[].
        return (EntityListData[]) exec("fileGetEntityLists",
                new Object[] {
                    entityListData, new Integer(numParts), new Integer(breakNumber)});
    }


    public byte[] fileSetHighlight(Vec2DShowEntity[] entitiesToHighlight)
            throws VueRemoteException {
        return (byte[]) exec("fileSetHighlight",
                new Object[] {entitiesToHighlight});
    }


    public void fileSetEntityAttributes(String[] className,
            Hashtable[] pairs) throws VueRemoteException {
        // Asynchronous. The class names and attribute tables are sent as two parallel arrays.
        execAsync("fileSetEntityAttributes", new Object[] {className, pairs});
    }


    public Pan2DHitInfo fileGetHits(PAN_Snap point) throws VueRemoteException {
        return (Pan2DHitInfo) exec("fileGetHits", new Object[] {point});
    }


    public void fileReleaseCachedData(int releaseValue)
            throws VueRemoteException {
        exec("fileReleaseCachedData", new Object[] {new Integer(releaseValue)});
    }


    public DRCViolation[] fileGetDRCViolationDetails(
            DRCViolation[] drcViolations)
            throws VueRemoteException {
        return (DRCViolation[]) exec("fileGetDRCViolationDetails", new Object[] {
            drcViolations});

    }


    public DRCViolation[] fileGetDesignRuleViolations(DRCRequest drcRequest,
            TaskProgressListener progressListener)
            throws VueRemoteException {
        // Polled with DRCViolation as the element type, so each batch element must be a
        // DRCViolation for the typed copy to succeed. An interrupted run returns null.
        return (DRCViolation[]) exec("fileGetDesignRuleViolations",
                new Object[] {drcRequest},
                drcViolationClass == null? (drcViolationClass = classForName("com.melsanor.core.DRCViolation")): drcViolationClass,
                progressListener);
    }


    public byte[] fileGetExtentsForEntityRange(String type, int firstEntity,
            int lastEntity)
            throws VueRemoteException {
        return (byte[])
                exec("fileGetExtentsForEntityRange",
                new Object[] {type, new Integer(firstEntity), new Integer(lastEntity)});
    }


    public int fileGetPageForEntity(String dbClassName, String entityID)
            throws VueRemoteException {
        return ((Integer) exec("fileGetPageForEntity",
                new Object[] {dbClassName, entityID})).intValue();
    }


    public int fileGetMetafileBandCount(int captureFlags)
            throws VueRemoteException {
        return ((Integer) exec("fileGetMetafileBandCount",
                new Object[] {new Integer(captureFlags)})).intValue();
    }


    public byte[] fileGetMetafileBand(int captureFlags, int nBandNum)
            throws VueRemoteException {
        return (byte[])exec("fileGetMetafileBand", new Object[] {new Integer(captureFlags), new Integer(nBandNum)});
    }


    public BandListData[] fileGetMetafileBandListData(
            BandListData[] bandListData, int nNumParts, int nBreakNum)
            throws VueRemoteException {
        return (BandListData[])
                exec("fileGetMetafileBandListData", new Object[] {bandListData, new Integer(nNumParts), new Integer(nBreakNum)});
    }


    public Vec2DMinimumDistance fileGetMinimumDistance(
            Vec2DMinimumDistance minimum2dDistance)
            throws VueRemoteException {
        return (Vec2DMinimumDistance) exec("fileGetMinimumDistance", new Object[] {minimum2dDistance});
    }


    public final PAN_CtlMinimumDistance fileGetMinimumDistance(
            int modelNumber,
            PAN_CtlEntityHeader[] entityHeaders1,
            PAN_CtlEntityHeader[] entityHeaders2)
            throws VueRemoteException {
        // Sent under the remote name fileGet3DMinimumDistance; only the Java method name is shared
        // with the 2D overload above.
        return (PAN_CtlMinimumDistance) exec("fileGet3DMinimumDistance",
                new Object[] {new Integer(modelNumber), entityHeaders1, entityHeaders2});
    }


    public final boolean fileProcessSymbolLibrary(SymbolLibraryRequest request,
            TaskProgressListener progressListener)
            throws VueRemoteException {
        Boolean[] result = null;

        // Polled with Boolean as the element type.
        result = (Boolean[])
                exec("fileProcessSymbolLibrary", new Object[] {request},
                booleanClass == null? (booleanClass = classForName("java.lang.Boolean")) : booleanClass, progressListener);

        if (result == null) {
            return false;
        } else {
            // Only the first Boolean decides the answer; later elements are ignored. An
            // interrupted or empty run gives false.
            return result[0].booleanValue();
        }
    }


    public void cancelCurrentTask() throws VueRemoteException {
        // Also called from inside the polling loop while the exec lock is already held. This works
        // because the monitor is reentrant.
        exec("cancelCurrentTask", null);
    }


    public TaskResults getPartialResults() throws VueRemoteException {
        // Public form that always sends a null context for the current document.
        return getPartialResults(getDocId(), null);
    }

    private TaskResults getPartialResults(DocID doc, Object context) throws VueRemoteException {
        // Partial results are requested on channel 1, not on channel 0 used by execAsync.
        Object[] params = new Object[]{doc, context};
        // Calls ServerControl without taking the exec lock itself. Inside the polling loop the
        // lock is already held by that thread.
        return (TaskResults) getServerControl().exec(1, "getPartialResults", params);
    }


    public Object execLengthyTask(long seed, long milliseconds) throws VueRemoteException {
        // Returns the ChannelResponse as an Object right after starting the task, without waiting
        // for its result.
        return execAsync("execLengthyTask", new Object[] {new Long(seed), new Long(milliseconds)});
    }

    public Vec3DCollision[] fileGet3DCollisions(int modelNumber,
            PAN_CtlEntityHeader[] entityHeaders1,
            PAN_CtlEntityHeader[] entityHeaders2,
            double nTolerance, boolean bCheckHardClash,
            boolean bCheckSoftClash,
            TreeModifier treeModifier,
            TaskProgressListener progressListener)
            throws VueRemoteException {
        // The two clash flags are sent as the shared Boolean constants. The call is polled with
        // Vec3DCollision as the element type.
        return (Vec3DCollision[]) exec("fileGet3DCollisions",
                new Object[] {
                    new Integer(modelNumber),
                    entityHeaders1, entityHeaders2,
                    new Double(nTolerance),
                    (bCheckHardClash ? Boolean.TRUE : Boolean.FALSE),
                    (bCheckSoftClash ? Boolean.TRUE : Boolean.FALSE),
                    treeModifier}, vec3DCollisionClass == null?
                        (vec3DCollisionClass = classForName("com.melsanor.core.Vec3DCollision")) : vec3DCollisionClass,
                        progressListener);
    }

    public void fileSimplifyModel(PAN_CtlReleaseData releaseData)
            throws VueRemoteException {
        exec("fileSimplifyModel", new Object[] {
            releaseData});
    }


    public RemoteInputStream getRemoteInputStream(
            ObjectID inputStreamId) throws VueRemoteException {
        synchronized(getExecLock()) {
            // Opening a stream uses the same lock as other calls, so it cannot interleave with a
            // running request.
            return getServerControl().getRemoteInputStream(inputStreamId);
        }
    }


    /*
     * Gets BOM attributes for entities in the drawing
     */
    public Object[] fileGetBOMAttributes(boolean includeHiddenEntities,
            TaskProgressListener progressListener)
            throws VueRemoteException {
        // The remote method name differs in case from this method's name. The reply is polled into
        // an Object array and then filtered.
        Object[] rv = exec("fileGetBomAttributes",
            new Object[] {new Boolean(includeHiddenEntities)}, (objectClass == null?
                (objectClass = classForName("java.lang.Object")): objectClass), progressListener);

        // Progress items are removed so the caller gets only the attribute data.
        return withoutResourceInfo(rv);
    }


    // Removes resource info entries from the given results.
    private Object[] withoutResourceInfo(Object[] rv) {
        // Keeps every element that is not a PAN_RESOURCEINFO, in order. Example: {info, a, info,
        // b} gives {a, b}. A null input stays null.
        if (rv != null) {
            Vector v = new Vector();
            for(int i = 0; i < rv.length; i++) {
                if (! (rv[i] instanceof PAN_RESOURCEINFO)) {
                    v.addElement(rv[i]);
                }
            }
            // The result is a plain Object array whatever the input's element type, sized to the
            // kept elements.
            rv = new Object[v.size()];
            v.copyInto(rv);
        }
        return rv;
    }


    /*
     * Gets entity BOM and/or attributes for given entities to the drawing
     */
    public Object[] fileGetBOM(String[] entityPrefixes,
            boolean includeHiddenEntities,
            TaskProgressListener progressListener)
            throws VueRemoteException {
        // Same polling and filtering as fileGetBOMAttributes, with the prefixes sent first.
        Object[] rv = exec("fileGetBom", new Object[] {
            entityPrefixes, new Boolean(includeHiddenEntities)},
            (objectClass == null? (objectClass = classForName("java.lang.Object")): objectClass),
            progressListener);

        return withoutResourceInfo(rv);
    }


    public RemoteInputStream fileCreatePackageFile(MobilePackOptions packOptions)
            throws VueRemoteException {
        // A non-null package ID is opened as a stream; null gives null.
        ObjectID packFileID = (ObjectID) exec("fileCreatePackageFile",
                new Object[] {packOptions});

        if (packFileID != null)
            return getRemoteInputStream(packFileID);
        return null;
    }


    public RemoteInputStream fileGetPackageFile()
            throws VueRemoteException {
        // A null literal selects the Object[] overload, so no parameters are sent.
        ObjectID packFileID = (ObjectID) exec("fileGetPackageFile", null);

        if (packFileID != null)
            return getRemoteInputStream(packFileID);
        return null;
    }


    public MobilePackSyncOptions fileSyncPackageFile(MobilePackSyncOptions packSyncOptions)
            throws VueRemoteException {
        return (MobilePackSyncOptions) exec("fileSyncPackageFile",
                new Object[] {packSyncOptions});
    }


    public boolean fileIsPrintingUsesDIB() throws VueRemoteException {
        return ((Boolean) exec("fileIsPrintingUsesDIB")).booleanValue();
    }


    public PAN_Configuration fileGet3DConfiguration()
            throws VueRemoteException {
        return (PAN_Configuration) exec("fileGet3DConfiguration");
    }

     /**
      * Class objects cached on first use by the polled calls. If two threads race to fill one,
      * both resolve the same name through classForName and get the same class.
      */
     static Class objectClass;
     static Class objectIdClass;
     static Class drcViolationClass;
     static Class booleanClass;
     static Class vec3DCollisionClass;
        /**
         * Resolves a class by name. A ClassNotFoundException becomes a NoClassDefFoundError whose
         * cause is the original exception.
         */
        static Class classForName(String s) {
        try {
            try {
                return Class.forName(s);
            }
            catch (ClassNotFoundException x) {
                // initCause returns Throwable, hence the cast back to NoClassDefFoundError before
                // throwing.
                throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(x);
            }
        }
        catch (Throwable throwable) {
            // The outer catch rethrows whatever was thrown. Writing throw before the call lets the
            // compiler accept that the method ends without returning.
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * Lets any Throwable leave without a throws clause. T is inferred as RuntimeException at the
     * call site, and the generic cast is erased, so no check happens at run time.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T) t;
    }
}
