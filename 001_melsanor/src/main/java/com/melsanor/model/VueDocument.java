/*
 * Holds one open server document through a DocumentControl, caching Page objects by page number
 * and tracking the current page. The public constructor opens the file and loads its DocumentInfo.
 * The private constructor builds clones, which get their own cloned control, and derived
 * documents, which share the base control and are read-only. setPage checks the requested number
 * and then reuses a cached page or calls loadPage, which initialises the page and evicts a far
 * page once the cache is over its limit. A reference count makes dispose tear things down only
 * when the last holder releases the document, and multiHandlerLock guards the single background
 * request job.
 */
package com.melsanor.model;

import com.melsanor.common.SMColorsConfiguration;
import com.melsanor.core.Authorization;
import com.melsanor.core.DocID;
import com.melsanor.core.DocumentInfo;
import com.melsanor.core.EntityListData;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_CtlReleaseData;
import com.melsanor.core.PageInfo;
import com.melsanor.core.RenderOptions;
import com.melsanor.core.VueRemoteException;
import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.job.JobGroup;
import com.melsanor.job.MultiHandlerJob;
import com.melsanor.job.RequestHandlerJob;
import com.melsanor.job.RequestListener;
import com.melsanor.job.TaskProgressListener;
import com.melsanor.jvue2d.EDADesignInfo;
import com.melsanor.jvue2d.impl.EdaDesignInfoImpl;
import com.melsanor.util.Interruptable;
import com.melsanor.util.JavaVendor;
import com.melsanor.util.Messages;
import com.melsanor.util.Profile;
import com.melsanor.util.Util;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueEventBroadcaster;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vueconnection.ServerControl;

import java.awt.Color;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public class VueDocument
{
    /**
     * loadPage evicts only when the cache already holds more than this many pages, so up to 11
     * pages can be cached at once; the value also sizes the job group.
     */
    private static final int MAX_CACHED_PAGES = 10;

    /**
     * Guards multiHandlerJob across getRequestJob, removeRequestJob and dispose, which can run on
     * different threads.
     */
    private final Object multiHandlerLock = new Object();

    private final transient Interruptable interruptable = new InterruptControl();
    private VueBean vueBean = null;
    private DocumentControl fileControl = null;
    private FileInfoCache docRequests = null;
    private DocumentInfo documentInfo = null;
    private EDADesignInfo designInfo = null;
    private Object designLock = new Object();
    /**
     * Maps an Integer page number to its Page; releasePages and the eviction step in loadPage lock
     * on this table.
     */
    private Hashtable pageCache = new Hashtable();
    /**
     * Stays null until the first setCurrentPageNumber call, and getCurrentPageNumber reads null as
     * page 0.
     */
    private Integer currentPage = null;
    private boolean readOnly = false;
    private boolean derived = false;
    /**
     * Set only for clones and derived documents; loadPage loads the same page in this base first.
     */
    private VueDocument baseDocument = null;
    private MultiHandlerJob multiHandlerJob = null;
    private Page activePage = null;

    private final HashMap pageProperties = new HashMap(11);
    /**
     * Starts at 1 for the creator; each sharer calls incrementRefCount, and dispose does real work
     * only once the count falls to 0.
     */
    private int refCount = 1;

    private JobGroup jobGroup;
    private TaskProgressListener progressListener = null;

    /**
     * Leaves fileControl, docRequests and jobGroup null, so a subclass using this constructor must
     * provide the control and page data through its own overrides.
     */
    protected VueDocument(VueBean vueBean, boolean readOnly)
    {
        if (vueBean == null)
        {
            throw new IllegalArgumentException("Null VueBean !!");
        }
        this.vueBean = vueBean;
        this.readOnly = readOnly;
    }

    /**
     * Copies the base document's info into a new DocumentInfo and builds a fresh request cache, so
     * the new document has no current page until setPage is called; createClone becomes the
     * read-only flag.
     */
    private VueDocument(VueBean vueBean, VueDocument baseDocument,
                        DocumentControl fileControl, boolean createClone,
                        boolean isDerived)
    {
        if ((vueBean == null) || (baseDocument == null) || (fileControl == null))
        {
            throw new IllegalArgumentException("Invalid vuebean, document or doc control in cloned document");
        }
        this.vueBean = vueBean;
        this.baseDocument = baseDocument;
        this.fileControl = fileControl;
        this.docRequests = new FileInfoCache(this);
        this.documentInfo = new DocumentInfo(baseDocument.documentInfo);
        currentPage = null;
        readOnly = createClone;
        derived = isDerived;
        createJobGroup();
    }

    //creates the objects for the entire file, not specific page
    public VueDocument(VueBean vueBean, DocID docId,
                       Authorization authorizer, boolean isTemplate,
                       String configId, TaskProgressListener ctlProgressListener)
            throws VueRemoteException
    {
        // The file control must exist before updateDocumentInfo, because loadDocumentInfo reads
        // through getFileControl.
        this(vueBean, false);
        ServerControl serverControl = vueBean.getServerControl();
        // Only the profile sections marked modified go to the server with the open request, and
        // the modified flag is cleared once the control exists.
        WIN_INIENTRY [] iniEntList = vueBean.getProfile().getModifiedSections();

        fileControl = new DocumentControl(serverControl, docId,
                authorizer, configId, iniEntList, isTemplate, ctlProgressListener);

        vueBean.getProfile().setModified(false);
        progressListener = ctlProgressListener;

        fileControl.setPollInterval(vueBean.getProfile().getInteger("Options",
                "RequestTimeout", 500));
        // Throws VueRemoteException when the server returns no info, which aborts construction.
        updateDocumentInfo();

        docRequests = new FileInfoCache(this);
        createJobGroup();
    }

    private void createJobGroup()
    {
        // The group is a child of the bean's root job group, so getRequestJob's background jobs
        // run under this document and die with it in dispose.
        jobGroup = new JobGroup(getVueBean().getRootJobGroup(), "Document",
                2, MAX_CACHED_PAGES);

    }

    JobGroup getJobGroup()
    {
        return jobGroup;
    }

    public final boolean isReadOnly()
    {
        return readOnly;
    }

    public final boolean isDerived()
    {
        return derived;
    }

    private final void updateDocumentInfo() throws VueRemoteException
    {
        documentInfo = loadDocumentInfo();
        if (documentInfo == null)
        {
            throw new VueRemoteException("Null file info");
        }
    }

    /**
     * Builds the init request names for the first page: a type 2 document asks for the resource
     * info state before the bookmarks, giving two names, while any other type gets only the
     * bookmarks request.
     */
    private final String [] getRequestedInfoNames()
    {
        Vector infoNames = new Vector();
        if (getDocumentInfo().getType() == 2)
        {
            infoNames.addElement("fileGetResourceInfoState");
        }

        infoNames.addElement("fileGetBookmarks");

        String [] requestNames = new String[infoNames.size()];
        for (int i = 0; i < infoNames.size(); i++)
        {
            requestNames[i] = (String) infoNames.elementAt(i);
        }
        return requestNames;
    }

    /**
     * A failed fileClone is logged and gives null. The clone is neither read-only nor derived, so
     * disposing it closes the cloned control and leaves this document's file open.
     */
    public VueDocument cloneDocument(VueBean vueBean)
    {
        DocumentControl cloneCtl = null;
        try
        {
            cloneCtl = getFileControl().fileClone();

        }
        catch (Exception e)
        {
            Messages.msg("Exception while creating document clone", e);
            return null;
        }
        return new VueDocument(vueBean, this, cloneCtl, false, false);
    }

    public VueDocument deriveDocument(VueBean vueBean)
    {
        return createDerivedDocument(vueBean, false);
    }

    /**
     * Shares this document's control and makes the new document read-only, so disposing it never
     * closes the shared file; isSetFlag becomes the derived flag.
     */
    public VueDocument createDerivedDocument(VueBean vueBean, boolean isSetFlag)
    {
        DocumentControl fileControl = this.fileControl;
        return new VueDocument(vueBean, this, fileControl, true, isSetFlag);
    }

    /**
     * With no current page, options start from page 0; otherwise they come from the page, with its
     * size. Modes are taken from the request cache flags, and the background is converted from the
     * bean colour.
     */
    public RenderOptions getRenderOptions()
    {
        RenderOptions options = null;
        Page currentPage = getCurrentPage();

        if (currentPage == null)
        {
            options = new RenderOptions();
            options.setPage(0);
        }
        else
        {
            options = currentPage.createRenderOptions();
            options.setPageSize(currentPage.getPageSize());
        }

        options.setDoc(this);
        if (getRequests() != null)
        {
            int flags = getRequests().getFlags();
            options.setModes(flags);
        }

        VueBean vueBean = getVueBean();
        if (vueBean != null)
        {
            Color bkcolor = vueBean.getBackground();
            if (bkcolor != null)
            {
                options.setBackground(Util.jToWinRGB(bkcolor.getRGB()));

                // With this mode bit on, the foreground is white when all three background
                // channels are below 128 and black otherwise; for example, (20,30,40) gives white
                // and (200,30,40) gives black.
                if (options.isModeEnabled(8388608))
                {
                    if ((bkcolor.getRed() < 128) && (bkcolor.getGreen() < 128) && (bkcolor.getBlue() < 128))
                    {
                        options.setForeground(0x00FFFFFF);
                    }
                    else
                    {
                        options.setForeground(0x00000000);
                    }
                }
                else
                {
                    Color fgcolor = SMColorsConfiguration.getColor(vueBean.getProfile(), 1);
                    // In a 3D page a configured colour takes precedence; otherwise the same dark
                    // or light rule as above applies.
                    if (vueBean.is3dPage() && (fgcolor != null))
                    {
                        options.setForeground(Util.jToWinRGB(fgcolor));
                    }
                    else if ((bkcolor.getRed() < 128) && (bkcolor.getGreen() < 128) && (bkcolor.getBlue() < 128))
                    {
                        options.setForeground(0x00FFFFFF);
                    }
                    else
                    {
                        options.setForeground(0x00000000);
                    }
                }
            }
        }

        return options;
    }

    public String getFileUrl()
    {
        DocumentControl fcl = getFileControl();
        String url = fcl.getDocId().getOriginalUrl();
        return url;
    }

    public final VueBean getVueBean()
    {
        return vueBean;
    }

    /**
     * Forwards to the server only when the current page model is an EnhancedCmfPage whose CMF is
     * not yet loaded; any other model makes this a no-op.
     */
    public final void simplifyModel(PAN_CtlReleaseData params) throws VueRemoteException
    {
        Page page = getCurrentPage();
        LoadContext lc = page.getModel();
        if ((lc != null) && (lc instanceof EnhancedCmfPage))
        {
            EnhancedCmfPage ecp = (EnhancedCmfPage) lc;
            if (!ecp.isCmfLoaded())
            {
                DocumentControl fc = getFileControl();
                fc.fileSimplifyModel(params);
            }
        }
    }

    protected final VueEventBroadcaster getEventBroadcaster()
    {
        return getVueBean().getVueEventBroadcaster();
    }

    /**
     * Copies the pages and clears the cache under the lock, then closes them outside it, so
     * Page.close never runs while pageCache is held.
     */
    private void releasePages()
    {
        Page pages[] = null;
        synchronized (pageCache)
        {
            int pageCacheSize = pageCache.size();
            pages = new Page[pageCacheSize];
            Enumeration elems = pageCache.elements();
            int numPage = 0;

            while (elems.hasMoreElements() && (numPage < pageCacheSize))
            {
                pages[numPage++] = (Page) elems.nextElement();
            }
            pageCache.clear();
            clearPageProperties();
        }

        for (int i = 0; i < pages.length; i++)
        {
            pages[i].close();
        }
    }

    private void clearPageProperties()
    {
        pageProperties.clear();
    }

    /**
     * After a real dispose, getVueBean and getFileControl return null and getRequestJob creates no
     * new job.
     */
    public final void dispose()
    {
        if (decrementRefCount() > 0)
        {
            return;//Document being shared by some other code
        }

        // Rendering is interrupted before pages are released, so running page work is asked to
        // stop before its pages are closed.
        getInterruptable().interrupt();

        releasePages();

        //even derived Document shouldn't close a file
        if (!isReadOnly())
        {
            try
            {
                if (getFileControl() != null)
                {
                    Messages.debugMsg(10, "Closing file " + getFileControl().getDocId());
                    getFileControl().fileClose();
                }
                else
                {
                    //If we are here, it means there is a bug in the code which disposes the file control
                    Messages.debugMsg("Trying to destroy an already disposed document");
                }
            }
            catch (VueRemoteException e)
            {
                Messages.debugMsg("Exception while closing file", e);
            }
        }

        fileControl = null;
        vueBean = null;

        synchronized (multiHandlerLock)
        {
            // The job is cancelled under multiHandlerLock, so a getRequestJob running at the same
            // time cannot hand it out after the cancel.
            if (multiHandlerJob != null)
            {
                multiHandlerJob.cancel();
                multiHandlerJob = null;
            }
        }
        if (jobGroup != null)
        {
            jobGroup.kill(false);
            jobGroup = null;
        }
    }

    /**
     * Does nothing while more than one holder shares the document, because an interrupt would stop
     * rendering for the other holders too.
     */
    public final void interruptRendering()
    {
        if (getRefCount() > 1)
        {
            return;//don't interrupt the ally. Don't create enemies
        }

        getInterruptable().interrupt();
    }

    public final void resumeRendering()
    {
        if (getRefCount() > 1)
        {
            return;//document is shared by some other code
        }

        getInterruptable().resume();
    }

    private int getRefCount()
    {
        return refCount;
    }

    public int incrementRefCount()
    {
        return ++refCount;
    }

    private int decrementRefCount()
    {
        return --refCount;
    }

    public DocumentControl getFileControl()
    {
        return fileControl;
    }

    public final FileInfoCache getRequests()
    {
        return docRequests;
    }

    public Interruptable getInterruptable()
    {
        return interruptable;
    }

    public DocID getDocId()
    {
        return getFileControl().getDocId();
    }

    /**
     * Protected, so a subclass can take its info from somewhere other than the file control.
     */
    protected DocumentInfo loadDocumentInfo() throws VueRemoteException
    {
        return getFileControl().documentInfo();
    }

    public final int getDefaultPageNumber()
    {
        return getDefaultPage(getDocumentInfo());
    }

    private final int getDefaultPage(DocumentInfo fi)
    {
        return fi.getDefaultPage();
    }

    public DocumentInfo getDocumentInfo()
    {
        return documentInfo;
    }

    /**
     * Loads design info once, under designLock. Starting from an empty EntityListData, each
     * "Design Info" reply is passed to loadEntityList, which returns the next request or null. The
     * loop also stops when the server returns null. Because designInfo is assigned before loading,
     * a remote error leaves a partly filled object that is returned and never reloaded.
     */
    public EDADesignInfo getDesignInfo()
    {
        EDADesignInfo result;
        synchronized (designLock)
        {
            if (designInfo == null)
            {
                Messages.debugMsg("Loading EDA design info for file: " + getFileUrl());
                EdaDesignInfoImpl designInfoImpl = new EdaDesignInfoImpl();
                designInfo = designInfoImpl;
                EntityListData info;
                EntityListData data = new EntityListData("", 0);
                try
                {
                    while (data != null)
                    {
                        info = (EntityListData) fileControl.fileGetGlobalAttributeInfo("Design Info", data);
                        if (info == null)
                        {
                            break;
                        }
                        data = designInfoImpl.loadEntityList(info);
                    }
                    Messages.debugMsg("EDA design info is loaded for file: " + getFileUrl());
                }
                catch (VueRemoteException re)
                {
                    Messages.error("Loading EDA design info error", re);
                }
            }
            result = designInfo;
        }
        return result;
    }

    /**
     * Drops every cached page and resource cache, then reloads the current page number; on a
     * remote failure the controller is asked to restore the document.
     */
    public void reloadCurrentPage()
    {
        releasePages();
        getRequests().clearResourceCaches();

        try
        {
            this.loadPage(getCurrentPageNumber());
        }
        catch (VueRemoteException ex)
        {
            Messages.error("Page load error", ex);

            getVueBean().getController().notifyAndRestoreDoc(ex);
        }
    }

    /**
     * Single-content documents report 1; multi-content ones report the doc id's content size.
     */
    public int getContentCount()
    {
        DocID docId = getDocId();

        if ((docId != null) && docId.isMultiContent())
        {
            return docId.getMultiContentSize();
        }

        return 1;
    }

    /**
     * Returns -1 for a document that is not multi-content, so callers can tell it apart from index
     * 0.
     */
    public int getContentIndex()
    {
        DocID docId = getDocId();

        if ((docId != null) && docId.isMultiContent())
        {
            return docId.getMultiContentIndex();
        }

        return -1;
    }

    protected void setDocumentInfo(DocumentInfo docInfo)
    {
        this.documentInfo = docInfo;
    }

    public int getPageCount()
    {
        DocumentInfo docInfo = getDocumentInfo();
        if (docInfo == null)
        {
            return 0;
        }
        return docInfo.getPagesNumber();
    }

    public int getCurrentPageNumber()
    {
        if (currentPage != null)
        {
            return currentPage.intValue();
        }

        return 0;
    }

    /**
     * Reuses the current page's Integer as the key when it matches; Hashtable compares keys with
     * equals, so a new Integer finds the same entry.
     */
    public Page getCachedPage(int pageNumber)
    {
        Integer key = null;
        if ((currentPage == null) || (currentPage.intValue() != pageNumber))
        {
            key = new Integer(pageNumber);
        }
        else
        {
            key = currentPage;
        }
        return ((Page) pageCache.get(key));
    }

    /**
     * Removing the current page sets the current number to -1, so getCurrentPage finds nothing
     * until a page is set again.
     */
    public void removeCachedPage(int pageNum)
    {
        Page page = getCachedPage(pageNum);

        if (page != null)
        {
            page.close();
            this.pageCache.remove(new Integer(page.getPageIndex()));

            if (page.getPageIndex() == getCurrentPageNumber())
            {
                setCurrentPageNumber(-1);// please reload current page number next time
            }
        }
    }

    public void setPage(int page) throws VueRemoteException
    {
        int pageCount = getPageCount();
        // Page numbers start at 1. The upper bound is checked only when the count is positive; for
        // example, with 4 pages, page 5 throws, while a count of 0 or less accepts any positive
        // page.
        if ((page <= 0) || ((pageCount > 0) && (page > pageCount)))
        {
            throw new VueRemoteException("Page number out of range: " + page);
        }

        Page currentPage = getCurrentPage();

        // With no current page yet, this is the first page set, so the first-page info requests
        // are queued on the request cache.
        if (currentPage == null)
        {
            docRequests.setPendingInitMethods(getRequestedInfoNames());
        }

        // The old page is interrupted and its model refreshed, except for type 5 documents; the
        // finally block later resumes whichever page ends up current.
        if ((currentPage != null) && (getDocumentInfo().getType() != 5))
        {
            currentPage.interrupt();
            currentPage.refreshModel();
        }

        Page newPage = getCachedPage(page);

        try
        {
            // A cached page is initialised if needed and the server is moved to it; any failure
            // clears newPage, so the page is loaded again below.
            if (newPage != null)
            {
                try
                {
                    //We got the page ready - initialize it
                    if (!newPage.isInitialized())
                    {
                        initPage(newPage);
                    }

                    getFileControl().fileSetPage(page);
                }
                catch (Exception pe)
                {
                    Messages.error("Failed to init page", pe);
                    newPage = null;
                }
            }

            if (newPage == null)
            {
                try
                {
                    loadPage(page);
                }
                catch (VueRemoteException rmtex)
                {
                    // Only when the count read at entry was negative is the document info fetched
                    // again and the old page resumed, before the load error is rethrown.
                    if (pageCount < 0)
                    {
                        Messages.debugMsg(10, "Re requesting document info to update page count");
                        updateDocumentInfo();

                        if ((currentPage != null) && (getDocumentInfo().getType() != 5))
                        {
                            currentPage.resume();
                        }
                    }
                    throw rmtex;
                }
            }
            // Resource caches are cleared before the new page becomes current, so entries from the
            // old page are not reused.
            getRequests().clearResourceCaches();

            setCurrentPageNumber(page);

            newPage = getCurrentPage();
        }
        finally
        {
            // Resumes the page that is current at the end; if loading failed, nothing is resumed
            // here.
            if (newPage != null)
            {
                newPage.resume();
            }
        }
    }

    /**
     * Creates a new Integer only when the number changes, so an unchanged current page keeps the
     * same key object.
     */
    private final void setCurrentPageNumber(int pageNum)
    {
        if ((currentPage == null) || (currentPage.intValue() != pageNum))
        {
            currentPage = new Integer(pageNum);
        }
    }

    public Page getCurrentPage()
    {
        return getCachedPage(getCurrentPageNumber());
    }

    public PAN_CtlRange getCurrentPageRange()
    {
        return getPageRange(getCurrentPageNumber());
    }

    public PAN_CtlRange getCurrentPageExtents(PAN_CtlRange extents)
    {
        return getPageExtents(getCurrentPageNumber(), extents);
    }

    public PageInfo getCurrentPageInfo()
    {
        return getPageInfo(getCurrentPageNumber());
    }

    /**
     * Returns a copy whose page size is replaced by getPageRange, so callers get the Y-swapped
     * range for type 2 documents and the cached PageInfo is not changed.
     */
    public PageInfo getPageInfo(int pageNumber)
    {
        Page page = getCachedPage(pageNumber);
        PageInfo pageinfo = null;
        if (page == null)
        {
            return null;
        }

        pageinfo = page.getPageInfo();
        if (pageinfo != null)
        {
            pageinfo = new PageInfo(page.getPageInfo());
            pageinfo.setPageSize(getPageRange(pageNumber));
        }

        return pageinfo;
    }

    public void fillCurrentFileInfo(PAN_CtlFileInfo fileInfo)
    {
        fillFileInfo(fileInfo, getCurrentPageNumber());
    }

    public void fillFileInfo(PAN_CtlFileInfo fileInfo, int pageNumber)
    {
        Page page = getCachedPage(pageNumber);
        if ((page == null) || (fileInfo == null))
        {
            return;
        }

        fileInfo.setPageInfo(page.getPageInfo());
        fileInfo.setPageSize(getPageRange(pageNumber));
    }

    public PAN_CtlRange getPageRange(int pageNumber)
    {
        Page page = getCachedPage(pageNumber);
        PAN_CtlRange range = null;

        if (page == null)
        {
            return null;
        }

        range = page.getPageSize();

        // For a type 2 document an inverted range (min.y above max.y) is replaced by an all-zero
        // range before the Y swap, so callers never get an inverted size.
        if ((range != null) && (getDocumentInfo().getType() == 2))
        {
            if (range.min.y > range.max.y)
            {
                range = new PAN_CtlRange(0d, 0d, 0d, 0d, 0d, 0d);
            }

            range.swapY();
        }

        return range;
    }

    public PAN_CtlRange getPageExtents(int pageNumber, PAN_CtlRange iExtents)
    {
        Page page = getCachedPage(pageNumber);
        PAN_CtlRange range = null;

        if (page == null)
        {
            return null;
        }

        range = page.getDefaultExtents(iExtents);

        // Unlike getPageRange, inverted default extents give null rather than a zero range.
        if ((range != null) && (getDocumentInfo().getType() == 2))
        {
            if (range.min.y > range.max.y)
            {
                Messages.debugMsg(10, "Invalid default extents(" + range + ")");
                range = null;
            }
            else
            {
                range.swapY();
            }
        }

        return range;
    }

    public Map getPageProperties()
    {
        return pageProperties;
    }

    /**
     * A derived or cloned document first makes sure its base has the same page loaded. A cached
     * Page is reused; otherwise a new Page gets the progress listener. After a successful init the
     * page is cached. An interrupt or IOException is only logged, and the page is then not cached;
     * remote errors are rethrown.
     */
    public void loadPage(int pageNumber) throws VueRemoteException
    {
        VueDocument baseDoc = getBaseDocument();
        if (baseDoc != null)
        {
            if (baseDoc.getCachedPage(pageNumber) == null)
            {
                baseDoc.loadPage(pageNumber);
            }
        }

        Messages.debugMsg(10, "loadPage(" + pageNumber + ")");
        Page page = getCachedPage(pageNumber);
        if (page == null)
        {
            page = new Page(this, pageNumber);

            page.setProgressListener(progressListener);
        }

        try
        {
            initPage(page);

            synchronized (pageCache)
            {
                // The page to evict is the cached page farthest from the one being loaded. The
                // current page is skipped, and so are pages in the same multi-page schematic
                // design. For example, loading page 7 with pages 1, 6, 8 and 12 cached and 6
                // current, distances 6, 1 and 5 pick page 1.
                if (pageCache.size() > MAX_CACHED_PAGES)
                {
                    //get another page to remove from the cache
                    int[] designPages = null;
                    designPages = findDesignPages(pageNumber);
                    boolean isDesignPage = false;

                    int axe = pageNumber;
                    Enumeration elems = pageCache.elements();
                    while (elems.hasMoreElements())
                    {
                        Page oldPage = (Page) elems.nextElement();
                        int oldPN = oldPage.getPageIndex();
                        if (designPages != null)
                        {
                            if (designPages.length > 1)
                            {
                                isDesignPage = false;
                                for (int i = 0; i < designPages.length; i++)
                                {
                                    int designPage = designPages[i];
                                    if (designPage == oldPN)
                                    {
                                        isDesignPage = true;
                                        break;
                                    }
                                }
                            }
                        }

                        if (isDesignPage)
                        {
                            continue;
                        }

                        if ((oldPN != getCurrentPageNumber()) && (Math.abs(axe - pageNumber) < Math.abs(oldPN - pageNumber)))
                        {
                            axe = oldPN;
                        }
                    }

                    // If every cached page was skipped, axe still equals pageNumber and nothing is
                    // evicted, so the cache grows by one.
                    if (axe != pageNumber)
                    {
                        removeCachedPage(axe);
                    }
                }

                pageCache.put(new Integer(pageNumber), page);
            }
        }
        catch (InterruptedException e)
        {
            Messages.debugMsg(10, "Page load interrupted", e);
        }
        catch (VueRemoteException vre)
        {
            Messages.debugMsg(10, "Page remote Exception", vre);
            throw vre;
        }
        catch (IOException ie)
        {
            Messages.debugMsg(10, "Page IOException", ie);
        }
    }

    /**
     * Returns the schematic page array of a design that contains pageNum. The inner break only
     * leaves that design's loop, so when several designs contain the page, the last one wins; null
     * means design info is missing or no design matches.
     */
    private int[] findDesignPages(int pageNum)
    {
        EDADesignInfo designInfo = getDesignInfo();
        if (designInfo == null)
        {
            return null;
        }
        Enumeration designs = designInfo.getDesigns();
        int[] designPages = null;
        int[] schemPages = null;
        while (designs.hasMoreElements())
        {
            EDADesignInfo.Design design = (EDADesignInfo.Design) designs.nextElement();
            schemPages = design.getSchematicPages();
            if (schemPages != null)
            {
                for (int i = 0; i < schemPages.length; i++)
                {
                    int page = schemPages[i];
                    if (page == pageNum)
                    {
                        designPages = schemPages;
                        break;
                    }
                }
            }
        }
        return designPages;
    }

    private void initPage(Page page) throws InterruptedException, VueRemoteException, IOException
    {
        VueBean vueBean = getVueBean();

        // For a 3D page, the "OLD" page property is removed after init whether init succeeds or
        // throws.
        if (vueBean.is3dPage())
        {
            try
            {
                page.init();
            }
            finally
            {
                getPageProperties().remove("OLD");
            }
        }
        else
        {
            page.init();
        }
    }

    /**
     * Picks the loader from the document type and page hints. For type 2, the streaming hint gives
     * Streaming3DLoader only for a writable or derived document. Other type 2 pages get
     * Vec2DLoader, tiled when CMF is not used or the page has overlays. Type 5 uses EmfLoader when
     * EMF is enabled on Windows. Anything left over uses a tiled ImageLoader.
     */
    final Loader createPageRenderer(Page page)
    {
        String format = null;
        String type = null;
        boolean useCmfRender = false;
        Loader loader = null;
        DocumentInfo fileInfo = getDocumentInfo();

        Messages.msg("File size: " + fileInfo.getFileSize() + " bytes");

        PageInfo pi = page.getPageInfo();
        PAN_CtlRange pr = pi.getPageSize(null);
        Profile profile = getVueBean().getProfile();
        if (fileInfo.getType() == 2)
        {
            // 3D Streaming check
            if ((pi.getHints() & 0x400) != 0)
            {
                // A read-only document that is not derived leaves loader null here, so it falls
                // through to the tiled PNG image loader below.
                if (!isReadOnly() || isDerived())
                {
                    loader = new Streaming3DLoader(page);
                    format = "Streaming3D";
                    type = "Streaming3D";
                }
            }
            else
            {
                useCmfRender = useCmf(fileInfo, pi, profile);
                boolean useTiledRender = !useCmfRender || hasOverlays(pi);
                loader = new Vec2DLoader(page, useCmfRender, useTiledRender);
                if (!useTiledRender)
                {
                    format = "CMF";
                    type = "METAFILE";
                }
                else
                {
                    format = "PNG";
                    type = "TILED";
                }
            }
        }

        if (loader == null)
        {
            // is EMF supported?
            if ((fileInfo.getType() == 5) && getVueBean().isEMFEnabled()
                    && JavaVendor.isWindows())
            {
                loader = new EmfLoader(page);
                format = "EMF";
                type = "NATIVE";
            }
            else
                // is bitmap file?
                if ((fileInfo.getType() == 1) && (getVueBean().getFormatType() != 2))
                {
                    int fullResLimit = 0;
                    boolean useJpeg = profile.getBoolean("Options", "USEJPEG", false);
                    if (((pi.getColorDepth() != 1) && useJpeg) ||
                            ((pi.getDescription() != null) && (pi.getDescription().indexOf("JPEG") >= 0)))
                    {
                        format = "JPG";
                    }
                    else
                    {
                        format = "PNG";
                    }
                    fullResLimit = profile.getInteger("Options",
                            "FULLRESLIMIT", 1024);
                    // A bitmap is loaded whole only when its pixel area is under the square of the
                    // limit; with 1024, 1000x1000 (1,000,000 < 1,048,576) is whole, while
                    // 1100x1000 is tiled.
                    if ((pr.width() * pr.height()) < (fullResLimit * fullResLimit))
                    {
                        loader = new ImageLoader(page, false);
                        type = "BITMAP";
                    }
                }
                else
                {
                    // PNG for all the rest.
                    format = "PNG";
                }

            if (loader == null)
            {
                loader = new ImageLoader(page, true);
                type = "TILED";
            }
        }

        Messages.msg("Rendering format: " + type + "(" + format + ")");
        if (useCmfRender)
        {
            Messages.msg("Using enhanced CMF support");
        }

        loader.setFormat(format);
        return loader;
    }

    private boolean hasOverlays(PageInfo pi)
    {
        // Check number of overlays
        if (pi.getNumOverlays() > 0)
        {
            return true;
        }
        return false;
    }

    /**
     * CMF is used only for type 2 pages with at least one display list, no more clips than
     * CLIPLIMIT (default 1500), and none of the 0xc02 hint bits set. A CMFLIMIT of 0 or more caps
     * the file size in KB; for example, 500 allows up to 512,000 bytes. A negative CMFLIMIT caps
     * the display list count instead; for example, -200 allows up to 200 lists. The default,
     * -Integer.MAX_VALUE, applies the count cap.
     */
    private boolean useCmf(DocumentInfo fileInfo, PageInfo pi, Profile profile)
    {
        // check for text formatting
        if (getVueBean().getFormatType() == 2)
        {
            return false;
        }

        // Limit on file size in KB or, if negative, on number of display lists
        int numComplexClipsLimit = profile.getInteger("OPTIONS",
                "CMFLIMIT", -Integer.MAX_VALUE);

        // Check limit on overal number of clips
        int numClipsLimit = profile.getInteger("OPTIONS",
                "CLIPLIMIT", 1500);

        // Now, do all the checks
        return ((fileInfo.getType() == 2) &&
                (pi.getNumDisplayLists() > 0) &&
                (pi.getNumClips() <= numClipsLimit) &&
                (((numComplexClipsLimit >= 0) && (fileInfo.getFileSize() <= 1024 * numComplexClipsLimit)) ||
                        ((numComplexClipsLimit < 0) && (pi.getNumDisplayLists() <= -numComplexClipsLimit))) &&
                ((pi.getHints() & 0xc02) == 0));
    }

    public void fireModelEvent(VueModelEvent modelEvent)
    {
        getVueBean().getVueEventBroadcaster().notifyListeners(modelEvent);
    }

    /**
     * Any exception from the state query counts as a lost file. Listeners then get a server error
     * event, a restore is attempted, and on success the bean is refreshed and an idle event fired;
     * the result is the final state.
     */
    public boolean checkFileState()
    {
        DocumentControl fc = getFileControl();

        boolean stat = false;
        try
        {
            stat = fc.fileGetState();
        }
        catch (Exception e)
        {
            stat = false;
        }

        if (stat == false)
        {
            fireEvent(new VueEvent(VueEvent.STATEEVENT,
                    VueEvent.ONSERVERERROR,
                    getVueBean(),
                    "FILE_RECOVER"));
            stat = fc.restoreDocument();
            if (stat)
            {
                getVueBean().refresh();
                fireEvent(new VueEvent(VueEvent.STATEEVENT,
                        VueEvent.ONSTATEIDLE,
                        getVueBean(),
                        "CLIENT_IDLE"));
            }
        }

        return stat;
    }
    
	private final void fireEvent(VueEvent theEvent)
	{
		VueBean vueBean   = getVueBean();  
              vueBean.getVueEventBroadcaster().notifyListeners(theEvent);
	}

    public VueDocument getBaseDocument()
    {
        return baseDocument;
    }

    /**
     * A new MultiHandlerJob is created and added to the job group only while the document is not
     * disposed and no live job exists; after dispose both the bean and the job are null, so null
     * is returned.
     */
    final RequestHandlerJob getRequestJob(RequestListener l)
    {
        RequestHandlerJob rhj = null;
        synchronized (multiHandlerLock)
        {
            if (vueBean != null)
            {
                if ((multiHandlerJob == null) || multiHandlerJob.isCompleted())
                {
                    multiHandlerJob = new MultiHandlerJob("Model Data Reader");
                    getJobGroup().add(multiHandlerJob);
                }
            }

            if (multiHandlerJob != null)
            {
                rhj = multiHandlerJob.getJob(l, true);
            }
        }

        return rhj;
    }

    final RequestHandlerJob removeRequestJob(RequestListener l)
    {
        RequestHandlerJob rhj = null;
        synchronized (multiHandlerLock)
        {
            // Removal runs after dispose as well, but in a live document only while the job is not
            // completed.
            if ((multiHandlerJob != null) && ((vueBean == null) || !multiHandlerJob.isCompleted()))
            {
                rhj = multiHandlerJob.removeJob(l);
            }
        }

        return rhj;
    }

}
