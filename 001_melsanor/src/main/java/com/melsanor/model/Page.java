/*
 * Holds one page of a remote document and drives its life cycle. init() loads page info (and
 * document info when the document reports at most one page), sets image-state defaults, then asks
 * the document's page renderer for a LoadContext model. triggerLoad() claims the loading flag,
 * fetches the view from the model on first use, and hands off to scheduleLoad(), which queues a
 * ModelLoadJob or calls runLoad() directly. runLoad() calls load() repeatedly, passing each
 * non-null loader result to the model, until load() returns false. interrupt(), resume() and
 * dispose() reach both the page's own Interruptable and the model's loader when it is
 * Interruptable.
 */
package com.melsanor.model;

import com.melsanor.core.DocumentInfo;
import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PageInfo;
import com.melsanor.core.RemoteMethod;
import com.melsanor.core.RenderOptions;
import com.melsanor.core.VueRemoteException;
import com.melsanor.job.TaskProgressListener;
import com.melsanor.util.Interruptable;
import com.melsanor.util.Messages;
import com.melsanor.util.Profile;
import com.melsanor.view.RenderTarget;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueModelEvent;

import java.io.IOException;

public class Page
{
    /**
     * Created on first use in initPageState(); set to null by dispose(true), after which
     * getImageState() returns null.
     */
    private DocumentStateCache imageState;
    private VueDocument document;
    private int pageIndex;
    private PageInfo pageInfo;
    /**
     * Set only when init() completes; dispose() clears it. triggerLoad(), load() and
     * refreshModel() dereference it, so they need a completed init().
     */
    private LoadContext model = null;
    private RenderTarget view = null;
    private HMatrix transform = null;
    private final Interruptable interruptable;
    /**
     * Set under the lock in triggerLoad(); cleared by resetLoading(), resume(), closeView() and
     * init().
     */
    private boolean loading;
    // 0 = not initialized, 1 = initialization in progress, 2 = initialized
    private int loadState = 0;
    private TaskProgressListener progressListener = null;

    /**
     * pageIndex is 1-based. With a page count of 3, indexes 1 to 3 pass and 0 or 4 throw; a
     * negative page count skips the upper bound check.
     */
    Page(final VueDocument document, final int pageIndex) throws VueRemoteException {
        int pagesNum;

        if (document == null) {
            throw new IllegalArgumentException("A page requires a document");
        }

        pagesNum = document.getPageCount();

        if (pageIndex < 1 || (pagesNum >= 0 && pageIndex > pagesNum)) {
            throw new IllegalArgumentException("Page index out of bounds");
        }

        this.pageIndex = pageIndex;
        this.document = document;
        // Each page gets its own InterruptControl built on the document's Interruptable, which is
        // what interrupt() and checkState() act on.
        interruptable = new InterruptControl(document.getInterruptable());
        pageInfo = null;
        imageState = null;
        loading = false;
    }

    public void setTransform(final HMatrix transform) {
        this.transform = transform;
    }

    public HMatrix getTransform() {
        if (transform == null) {
            return null;
        }

        // Hands out a new HMatrix built from the stored one rather than the stored instance.
        return new HMatrix(transform);
    }

    public final VueDocument getDocument()
    {
        return document;
    }

    public final int getPageIndex()
    {
        return pageIndex;
    }

    public final PageInfo getPageInfo()
    {
        return pageInfo;
    }

    public final RenderTarget getView() {
        return view;
    }

    public final Interruptable getInterruptable()
    {
        return interruptable;
    }

    /**
     * Interrupts the page's own Interruptable first, then the loader. Without a model getBean()
     * returns null, which fails the instanceof test.
     */
    void interrupt()
    {
        Interruptable intr = getInterruptable();

        if (intr != null) {
            intr.interrupt();
        }

        Loader bean = getBean();

        if (bean instanceof Interruptable) {
            ((Interruptable)bean).interrupt();
        }
    }

    /**
     * Resumes in the same order as interrupt() and then clears the loading flag, so a later
     * triggerLoad() can start again.
     */
    void resume()
    {
        Interruptable intr = getInterruptable();

        if (intr != null) {
            intr.resume();
        }

        Loader bean = getBean();

        if (bean instanceof Interruptable) {
            ((Interruptable)bean).resume();
        }

        resetLoading();
    }

    /**
     * Propagates InterruptedException from the page's Interruptable; runLoad() uses this to abort
     * instead of restoring the document after a remote error.
     */
    void checkState() throws InterruptedException {
        getInterruptable().checkState();
    }
    public void setProgressListener(final TaskProgressListener progressListener) {
        this.progressListener = progressListener;
    }
    /**
     * Two separate remote calls, unlike loadPageInfoInBatch(). Document info is refetched whenever
     * the cached count is at most one page.
     */
    public void loadPageInfo() throws VueRemoteException {
        pageInfo = getDocument().getFileControl().pageInfo(getPageIndex(), progressListener);

        if (getDocument().getDocumentInfo().getPagesNumber() <= 1) {
            DocumentInfo di = getDocument().loadDocumentInfo();
            getDocument().setDocumentInfo(di);
        }
    }
    /**
     * Same outcome as loadPageInfo(), but the single-page case uses one batch round trip and no
     * progress listener is passed.
     */
    public void loadPageInfoInBatch() throws VueRemoteException {
        if (getDocument().getDocumentInfo().getPagesNumber() <= 1) {
            // one page only document: fetch page info and document info
            // together in a single batch call.
            loadPageDocInfo();
        } else {
            pageInfo = getDocument().getFileControl().pageInfo(getPageIndex(), null);
        }
    }

    private void loadPageDocInfo() throws VueRemoteException {
        RemoteMethod[] cmds = new RemoteMethod[2];

        cmds[0] = new RemoteMethod("pageInfo", new Object[]{new Integer(getPageIndex())});
        cmds[1] = new RemoteMethod("documentInfo", null);

        // Results come back in command order, so index 0 must be the PageInfo and index 1 the
        // DocumentInfo.
        Object[] results = getDocument().getFileControl().batchExec(cmds);

        if (results == null || results.length != 2 ||
            !(results[0] instanceof PageInfo) ||
            !(results[1] instanceof DocumentInfo)) {
            // On a malformed reply neither pageInfo nor the document info is changed.
            throw new VueRemoteException("Wrong result received when loading doc and page info");
        }

        pageInfo = (PageInfo)results[0];
        getDocument().setDocumentInfo((DocumentInfo)results[1]);
    }

    /**
     * Needs pageInfo and document info already loaded; if either is null, needsImageInit() returns
     * false and the defaults are skipped.
     */
    private void initPageState() throws VueRemoteException {
        if (imageState == null) {
            imageState = new DocumentStateCache(this);
        }

        if (needsImageInit()) {
            //init the imageEx
            imageState.initImageEx();
            // Each default reads the "Options" profile entry under the tag, falling back to the
            // given value.
            initImageExDefault(1, "AntiAlias", 1);
            initImageExDefault(2, "Invert", 0);
            initImageExDefault(0, "Contrast", 0);
        }
    }

    private boolean needsImageInit() {
        final DocumentInfo info = getDocument().getDocumentInfo();
        final PageInfo pageInfo = getPageInfo();

        if (info == null || pageInfo == null) {
            return false;
        }

        // Init is needed for document type 1, for type 2 only when the page has overlays, or when
        // hint bit 0x800 is set.
        final boolean isVector = info.getType() == 1;
        final boolean viewOverlay = ((info.getType() == 2) &&
            (pageInfo.getNumOverlays() > 0));
        final boolean hintImg0 = (info.getHints() & 0x800) != 0;

        return (isVector || viewOverlay || hintImg0);
    }

    private void initImageExDefault(final int ctlCode, final String tag, final int defaultValue)
        throws VueRemoteException {
        final VueBean bean = getDocument().getVueBean();
        final Profile profile = bean.getProfile();
        final int propVal = profile.getInteger("Options", tag, defaultValue);

        // Writes only on a difference, updating both the image state and the profile so they stay
        // equal.
        if (propVal != imageState.getImageEx(ctlCode)) {
            // update the value in the profile as well
            imageState.setImageEx(ctlCode, propVal);
            profile.addInteger("Options", tag, propVal);
        }
    }

    /**
     * Prefers extents computed by an EnhancedCmfPage model. It falls back to reloading page info
     * when the model is another type, has no enhanced CMF, or returns null extents.
     */
    public void recalcPageExtents() throws VueRemoteException {
        LoadContext model = getModel();
        boolean stateOK = false;

        if (model instanceof EnhancedCmfPage) {
            EnhancedCmfPage cmfModel = (EnhancedCmfPage)model;

            if (cmfModel.hasEnhancedCmf()) {
                PAN_CtlRange ext = cmfModel.computeMaxExtents();

                if (ext != null) {
                    stateOK = true;
                    pageInfo.setPageSize(ext);
                }
            }
        }

        if (!stateOK) {
            loadPageInfo();
        }
    }

    public PAN_CtlRange getPageSize() {
        // Throws NullPointerException if page info has not been loaded.
        return getPageInfo().getPageSize(null);
    }

    public PAN_CtlRange getDefaultExtents(final PAN_CtlRange input) {
        return getPageInfo().getDefaultExtents(input);
    }

    RenderOptions createRenderOptions() {
        final RenderOptions ropt = new RenderOptions();

        ropt.setPage(getPageIndex());
        ropt.setPageSize(getPageSize());
        return ropt;
    }

    void dispatchEvent(final VueModelEvent ev) {
        if (ev != null && getDocument() != null) {
            getDocument().fireModelEvent(ev);
        }
    }

    private void postModelEvent(final int type, final Object aux) {
        dispatchEvent(new VueModelEvent(type, this, aux));
    }

    /**
     * loadState is 1 during the call, 2 on success and back to 0 through finally on any exception.
     * isInitialized() counts 1 as initialized, so a nested call while init is running returns
     * early.
     */
    void init() throws IOException, VueRemoteException, InterruptedException {
        if (this.isInitialized()) {
            Messages.debugMsg("Trying to initialize already initialized page");
            return;
        }

        loadState = 1;

        boolean completed = false;

        try {
            loadPageInfo();
            // must run after the page info is loaded
            initPageState();
            // Clears any loading flag set earlier so the first triggerLoad() after init can run.
            loading = false;

            LoadContext loadContext = getDocument().createPageRenderer(this).init();

            if (loadContext == null) {
                throw new IllegalStateException("Unable to create model for page " +
                    getPageIndex());
            }

            model = loadContext;
            completed = true;
        } finally {
            loadState = completed ? 2 : 0;
        }
    }

    /**
     * Returns true when the loader produced data, which is handed to model.start(); runLoad()
     * keeps looping while this is true. The interrupt check runs unless asyncOK is false.
     */
    boolean load(Boolean asyncOK) throws IOException, VueRemoteException, InterruptedException {
        // we are about to make remote call.
        // If we are interrupted, we should probably not make the call!
        if (asyncOK == null || asyncOK.booleanValue()) {
            getInterruptable().checkState();
        }

        Object result = this.getBean().load(getDocument().getRenderOptions(), asyncOK);

        if (result != null) {
            model.start(result, getInterruptable(), asyncOK.booleanValue());
        }

        return result != null;
    }

    /**
     * The async path queues a job named "Page N Updater" on the document's job group; with no
     * document nothing is scheduled.
     */
    final void scheduleLoad(boolean async) {
        if (async) {
            final VueDocument doc = getDocument();

            if (doc != null) {
                doc.getJobGroup().add(
                    new ModelLoadJob(
                        this, "Page " + getPageIndex() + " Updater", async));
            }
        } else {
            runLoad(async);
        }
    }

    /**
     * Marks the bean as streaming and loops until load() returns false or the document has no
     * render options. It yields between iterations so other threads get a turn.
     */
    private final void runLoad(boolean asyncOK) {
        final VueDocument doc = getDocument();

        if (doc == null) {
            return;
        }

        final VueBean bean = doc.getVueBean();

        bean.setState("STATE_STREAMING", null);

        boolean finishedLoop = false;

        try {
            RenderOptions ropt = doc.getRenderOptions();

            while (ropt != null && !finishedLoop) {
                try {
                    finishedLoop = !load(new Boolean(asyncOK));
                } catch (VueRemoteException remoteEx) {
                    Messages.msg("Exception while loading page", remoteEx);
                    Messages.debugMsg(
                        10, "VueRemoteException while loading page " + getPageIndex(), remoteEx);
                    // throws if the page load has been interrupted
                    checkState();
                    // OK, let's just invalidate the document, and reopen it!
                    bean.getController().notifyAndRestoreDoc(remoteEx);

                    // Returning here still runs the finally block, so the bean goes idle and the
                    // loading flag is cleared.
                    return;
                }

                Thread.yield();
            }
        } catch (InterruptedException iex) {
            Messages.debugMsg(10, "Page load interrupted " + getPageIndex(), iex);
            dispatchEvent(
                new VueModelEvent(
                    3, this, model, null, false, true));
        } catch (Exception ex) {
            Messages.debugMsg(10, "Unexpected exception while loading page " + getPageIndex(), ex);
        } finally {
            bean.setState("CLIENT_IDLE", "STATE_STREAMING");
            bean.notifyVueEvent(1, 9, new Integer(100));
            // The loading flag stays set only when an async loop finished normally. Sync,
            // interrupted or failed runs clear it so triggerLoad() can start again.
            if (!finishedLoop || !asyncOK) {
                resetLoading();
            }
        }
    }

    final void resetLoading() {
        // Synchronized on the page, like the claim in triggerLoad(), so a reset and a claim cannot
        // interleave.
        synchronized (this) {
            loading = false;
        }
    }

    /**
     * Double-checked: the unsynchronized read skips the lock in the common busy case, and the
     * second read under the lock ensures only one caller sets loading and schedules a load.
     */
    public void triggerLoad(boolean async) {
        if (loading) {
            return;
        }

        synchronized (this) {
            if (loading) {
                return;
            }

            loading = true;

            // On first use the view comes from the model, so init() must have completed; the
            // client area is set up once per view.
            if (view == null) {
                view = model.getViewHost();

                final VueDocument doc = getDocument();

                if (doc != null) {
                    doc.getVueBean().setupClientArea();
                }
            }
        }

        Messages.debugMsg(10, "Triggering load for page " + getPageIndex() + " thread=" + async);
        scheduleLoad(async);
    }

    /**
     * True only when a loader exists and reports full scale.
     */
    public boolean isRendering() {
        Loader bean = getBean();

        return bean != null && bean.isFullScale();
    }

    public void flushImageState()
    {
        getImageState().resetState();
    }

    public final DocumentStateCache getImageState()
    {
        return imageState;
    }

    /**
     * Also true while init() is still running (loadState 1).
     */
    public boolean isInitialized() {
        return loadState != 0;
    }

    public void refreshModel() {
        getModel().resume();
    }

    /**
     * The field is cleared before invalidate() and loading is dropped, so the next triggerLoad()
     * fetches a fresh view.
     */
    public void closeView() {
        if (view != null) {
            RenderTarget v = view;

            view = null;
            loading = false;
            v.invalidate();
        }
    }

    public void close() {
        dispose(true);
    }

    public LoadContext getModel() {
        return model;
    }

    Loader getBean() {
        if (model != null) {
            return model.getLoader();
        }

        return null;
    }

    /**
     * Interrupts before tearing down. With closeState true the image state is disposed and the
     * document link dropped, so the page cannot be initialized again. With false both are kept and
     * init() can run again, since loadState returns to 0.
     */
    public void dispose(boolean closeState) {
        interrupt();

        if (closeState && imageState != null) {
            imageState.dispose();
        }

        if (model != null) {
            model.interrupt();
        }

        if (view != null) {
            view.invalidate();
        }

        if (closeState) {
            imageState = null;
            document = null;
        }

        pageInfo = null;
        model = null;
        view = null;
        loadState = 0;
    }

    /**
     * Static package-level entry to the private runLoad().
     */
    static void loadPageFor(Page page,
                            boolean asyncOK) {
        page.runLoad(asyncOK);
    }
}
