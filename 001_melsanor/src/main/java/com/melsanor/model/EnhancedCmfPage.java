/*
 * Serves one document page from an enhanced CMF display list when that is turned on, and otherwise
 * defers to PlaceholderModel. Band data reaches a Metafile store through start: it is stored right
 * away when the call is synchronous, or queued on the document's RequestHandlerJob, which later
 * calls processRequest. pendingRequests and requestLock slow down the queueing side until
 * processRequest catches up. A copy made from another page shares that page's store and display
 * list and keeps it as parent, so suspend and interrupt treat copies differently. Queries build a
 * RenderState through createRenderContext when the caller passes none.
 */
package com.melsanor.model;

import com.melsanor.cmf.DisplayList;
import com.melsanor.cmf.DistanceOptions;
import com.melsanor.cmf.IntArrayListener;
import com.melsanor.cmf.Metafile;
import com.melsanor.cmf.MetafileFactory;
import com.melsanor.cmf.ProgressListener;
import com.melsanor.cmf.RenderState;
import com.melsanor.common.Configuration;
import com.melsanor.core.BandListData;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.PAN_Snap;
import com.melsanor.core.PageInfo;
import com.melsanor.core.Pan2DHitInfo;
import com.melsanor.core.RenderOptions;
import com.melsanor.core.Vec2DMinimumDistance;
import com.melsanor.core.VueRemoteException;
import com.melsanor.graphics.ViewportTransform;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.job.RequestHandlerJob;
import com.melsanor.job.RequestListener;
import com.melsanor.util.Interruptable;
import com.melsanor.util.LongHashtable;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;
import com.melsanor.view.DisplayListRenderer;
import com.melsanor.view.RenderTarget;
import com.melsanor.vuebean.VueBean;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Enumeration;

/**
 * Implements RequestListener so that the document's request job can hand queued band lists back to
 * processRequest.
 */
public class EnhancedCmfPage extends PlaceholderModel implements RequestListener {
    /**
     * Shared by reference with any copies; only a page without a parent clears it, in interrupt.
     */
    private Metafile cmfStore;
    private DisplayList enhancedCmf;
    private EnhancedCmfPage parent = null;
    /**
     * Counts band requests handed to the job but not yet stored; it is only read or changed while
     * holding requestLock.
     */
    private int pendingRequests = 0;
    private final Object requestLock = new Object();

    /**
     * When useEnhancedCmf is false, both fields stay null, so hasEnhancedCmf is false and most
     * calls fall through to PlaceholderModel.
     */
    EnhancedCmfPage(Page page, ImageLoader loader, boolean useEnhancedCmf) {
        super(page, loader);
        if (useEnhancedCmf) {
            this.cmfStore = MetafileFactory.createMetafile(this.getPage().getDocument().getJobGroup());
            this.enhancedCmf = MetafileFactory.createDisplayList(this.cmfStore);
        } else {
            this.cmfStore = null;
            this.enhancedCmf = null;
        }

    }

    /**
     * The copy points at the same Metafile and DisplayList objects as source; parent being set
     * makes suspend and interrupt treat it as a copy.
     */
    EnhancedCmfPage(EnhancedCmfPage source, ImageLoader loader) {
        super(source.getPage(), loader);
        this.cmfStore = source.cmfStore;
        this.enhancedCmf = source.enhancedCmf;
        this.parent = source;
    }

    private Metafile getCmfStore() {
        return this.cmfStore;
    }

    public final DisplayList getEnhancedCmf() {
        return this.enhancedCmf;
    }

    public final boolean hasEnhancedCmf() {
        return this.getEnhancedCmf() != null;
    }

    /**
     * Reports the loader's isAsync flag, casting the loader to CmfBandLoader, so any other loader
     * type throws ClassCastException here.
     */
    public final boolean isCmfLoaded() {
        return ((CmfBandLoader)this.getLoader()).isAsync();
    }

    /**
     * With enhanced CMF, request must be a BandListData[]. The synchronous path stores it on the
     * calling thread and logs any Throwable instead of propagating it.
     */
    public void start(Object request, Interruptable interruptable, boolean async) {
        if (this.hasEnhancedCmf()) {
            if (!async) {
                BandListData[] bandLists = (BandListData[])request;

                try {
                    this.storeBandData(bandLists);
                } catch (Throwable t) {
                    Messages.error("Failed to process band list data", t);
                }
            } else {
                RequestHandlerJob job = this.getRequestJob();
                synchronized(this.requestLock) {
                    ++this.pendingRequests;
                    // throttle the producer while too many band requests are queued
                    if (this.pendingRequests >= 3) {
                        try {
                            // Waits at most 5000 ms for processRequest to notify. For example,
                            // with two requests still queued, a third call raises the count to 3
                            // and blocks here. An interrupt or a timeout just ends the wait, and
                            // the request is queued anyway.
                            this.requestLock.wait(5000L);
                        } catch (InterruptedException e) {
                            ;
                        }
                    }
                }

                job.addRequest(request);
            }
        } else {
            super.start(request, interruptable, async);
        }

    }

    /**
     * Goes through every list and each band from start to end inclusive, stopping that list at its
     * first band with no data. An IOException is logged per band and the loop goes on;
     * notifyLoaded runs once at the end, even when bandLists is null.
     */
    private void storeBandData(BandListData[] bandLists) {
        Metafile store = this.getCmfStore();

        for(int i = 0; bandLists != null && i < bandLists.length; ++i) {
            BandListData data = bandLists[i];

            for(int band = data.getStartBandIndex(); band <= data.getEndBandIndex(); ++band) {
                byte[] bandData = data.getBandData(band);
                if (bandData == null) {
                    break;
                }

                ConvertedInputStream stream = new ConvertedInputStream(new ByteArrayInputStream(bandData), true, true);

                try {
                    // The band count passed is the end index plus one, so a list ending at band 4
                    // loads as 5 bands.
                    store.load(data.getBandListIndex(), band, data.getEndBandIndex() + 1, stream, stream.isConverted(), this.createListener());
                } catch (IOException e) {
                    Messages.error("Failed to read band data", e);
                }
            }
        }

        this.notifyLoaded();
    }

    /**
     * Without a display list, the query goes to the file control through fileHitTest. Otherwise
     * entity types that match the snap's filters are locked in the context before hit testing, and
     * IO errors or interruption leave the result null.
     */
    protected Pan2DHitInfo[] hitTest(PAN_Snap snap) {
        DisplayList displayList = this.getEnhancedCmf();
        if (displayList == null) {
            return this.fileHitTest(snap);
        } else {
            Pan2DHitInfo[] hits = null;

            try {
                String[] typeNames = this.getEntityTypeNames();
                boolean[] typeMask = this.matchEntityTypes(typeNames, snap.getEntityTypeFilters());
                RenderState context = this.createDefaultContext();
                context.setTypeLocks(typeMask);
                hits = displayList.hitTest(snap, context);
                if (hits != null && hits.length > 0) {
                    hits = this.filterHits(snap, typeNames, hits);
                }
            } catch (IOException e) {
                Messages.error("Failed hit test", e);
            } catch (InterruptedException e) {
                Messages.debugMsg("Hit test interrupted", e);
            }

            return hits;
        }
    }

    /**
     * Builds a mask aligned with names, true where a name equals some filter; it is null if either
     * array is null. For example, names {"A","B","C"} and filters {"C","A"} give
     * {true,false,true}. Each filter marks only the first equal name.
     */
    private boolean[] matchEntityTypes(String[] names, String[] filters) {
        boolean[] matches = null;
        if (names != null && filters != null) {
            matches = new boolean[names.length];

            for(int i = 0; i < filters.length; ++i) {
                for(int j = 0; j < names.length; ++j) {
                    if (filters[i].equals(names[j])) {
                        matches[j] = true;
                        break;
                    }
                }
            }

            return matches;
        } else {
            return matches;
        }
    }

    /**
     * Ignores snap and forwards to postProcessHits, whose result replaces the hit list in hitTest.
     */
    private Pan2DHitInfo[] filterHits(PAN_Snap snap, String[] typeNames, Pan2DHitInfo[] hits) {
        return this.postProcessHits(typeNames, hits);
    }

    /**
     * Subclasses can override this to reshape the hits that hitTest returns.
     */
    protected Pan2DHitInfo[] postProcessHits(String[] typeNames, Pan2DHitInfo[] hits) {
        return null;
    }

    /**
     * Returns the handles of display-list hits inside rect, or null when there is no display list,
     * no hit, or any exception (logged at debug level).
     */
    public int[] getHyperlinkHandles(PAN_Rectangle rect, boolean exactMatch) {
        DisplayList displayList = this.getEnhancedCmf();
        if (displayList == null) {
            return null;
        } else {
            // Rebuilds rect in place from its corners, so the caller's rectangle is changed. For
            // example, location (10,20) with size 30x40 gives corners (10,20) and (40,60), and the
            // snap is centred at (25,40).
            PAN_CtlPoint topLeft = new PAN_CtlPoint(rect.getLocation());
            PAN_CtlPoint bottomRight = new PAN_CtlPoint(topLeft.x + rect.getWidth(), topLeft.y + rect.getHeight());
            rect.setRectangle(topLeft.x, topLeft.y, bottomRight.x - topLeft.x, bottomRight.y - topLeft.y);
            PAN_Snap snap = new PAN_Snap(new PAN_CtlPoint(rect.getCenterX(), rect.getCenterY()), rect.getWidth(), 0.0D, 0, 0, 127, (String[])null, false);
            RenderState context = this.createDefaultContext();

            try {
                // The page's links are set on the context before the hit test runs.
                context.setLinks(this.getPage().getImageState().getLinks());
                Pan2DHitInfo[] hits = displayList.hitTest(snap, context, exactMatch);
                if (hits != null && hits.length > 0) {
                    int[] handles = new int[hits.length];

                    for(int i = 0; i < hits.length; ++i) {
                        handles[i] = hits[i].getHandle();
                    }

                    return handles;
                } else {
                    return null;
                }
            } catch (Exception e) {
                Messages.debugMsg("Failed to get hyperlink hits", e);
                return null;
            }
        }
    }

    protected final EnhancedCmfPage getParent() {
        return this.parent;
    }

    /**
     * A copy that already has its own display list, like a page without a parent, prepares it with
     * a fresh default context. A page without a display list goes to PlaceholderModel.
     */
    public void suspend() {
        if (this.parent != null && this.hasEnhancedCmf()) {
            // a copy still sharing its parent's display list gets its own one
            if (this.enhancedCmf == this.parent.enhancedCmf) {
                this.enhancedCmf = MetafileFactory.createDisplayList(this.cmfStore);
            } else {
                this.enhancedCmf.prepare(this.createDefaultContext());
            }
        } else {
            DisplayList displayList = this.getEnhancedCmf();
            if (displayList != null) {
                displayList.prepare(this.createDefaultContext());
            } else {
                super.suspend();
            }
        }

    }

    /**
     * Removes this page's request job from the document first. After that, only a page without a
     * parent resets the shared store and drops it, because copies share it.
     */
    public void interrupt() {
        VueDocument document = this.getPage().getDocument();
        if (document != null) {
            document.removeRequestJob(this);
        }

        if (this.parent == null) {
            Metafile store = this.getCmfStore();
            if (store != null) {
                store.reset();
                this.cmfStore = null;
            } else {
                super.interrupt();
            }
        }

    }

    /**
     * Each call returns a new forwarder bound to this page; it is used for store.load and as the
     * RenderState array callback.
     */
    public IntArrayListener createListener() {
        return new BandRequestForwarder(this);
    }

    public ProgressListener createUpdateHandler() {
        return new ProgressForwarder(this);
    }

    /**
     * Subclasses override these hooks; a null from getEntityTypeNames makes matchEntityTypes
     * return a null mask.
     */
    public boolean[] getFilterFlags() {
        return null;
    }

    public String[] getEntityTypeNames() {
        return null;
    }

    protected LongHashtable getHandleMap() {
        return null;
    }

    public final RenderState createDefaultContext() {
        return this.createRenderContext((RenderOptions)null);
    }

    /**
     * Each call builds a new Configuration from the bean's profile and uses the page index as the
     * mode. A VueRemoteException from the image state becomes an IllegalStateException. options
     * may be null, which skips all the per-render settings below.
     */
    public final RenderState createRenderContext(RenderOptions options) {
        RenderState state = new RenderState();
        Page page = this.getPage();
        PageInfo pageInfo = page.getPageInfo();
        VueBean bean = page.getDocument().getVueBean();
        Configuration configuration = new Configuration();
        configuration.setProfile(bean.getProfile());
        state.setMode(page.getPageIndex());
        state.setConfiguration(configuration);

        try {
            // Cross-reference state is only fetched when the configuration enables it.
            if (configuration.isXRefsEnabled()) {
                state.setXrefs(page.getImageState().getXRefsState());
            }

            state.setSourceViewports(page.getImageState().getInitialViewportsState());
            state.setTargetViewports(page.getImageState().getViewportsState());
            // A page with viewports (its layers) can map records to their layers and hide those
            // switched off.
            state.setComparable(page.getImageState().getViewportsState().length > 0);
        } catch (VueRemoteException e) {
            throw new IllegalStateException("Invalid page state");
        }

        // The built RenderState has no display state, block, hint bits, view state, page-in-view or mode bit 23
        // settings (nothing in cmf reads them), so they are not copied.
        state.setColorPalette(pageInfo.getPalette());
        state.setTypeVisibility(this.getFilterFlags());
        state.setArrayCallback(this.createListener());
        state.setHook(this.createUpdateHandler());
        state.setInterruptable(page.getInterruptable());
        if (options != null) {
            PAN_CtlRange pageSize = options.getPageSize();
            PAN_CtlRange viewExtents = bean.getViewExtents();
            state.setBounds(new PAN_Rectangle(pageSize));
            state.setBackground(options.getBackgroundColor());
            // The foreground is only set when mode 256 is on; the option's colour value goes
            // through Util.winToJRGB before the Color is built.
            if (options.isModeEnabled(256)) {
                state.setForeground(new Color(Util.winToJRGB(options.getForeground())));
            }

            state.setScales(options.getPen());
            state.setWeights(options.getDGNPens());
            state.setDepth(options.getDisplayListIndex());
            state.setImageObserver(options.getComponent());
            state.setUserObject(options.getImageLock());
            state.setImage(options.getImage());
        }

        return state;
    }

    /**
     * Like the measuring methods below, this throws IllegalStateException without a display list;
     * a failure inside is logged and returns null.
     */
    protected PAN_CtlRange[] computeEntityExtents(int[] handles) {
        DisplayList displayList = this.getEnhancedCmf();
        if (displayList == null) {
            throw new IllegalStateException("No enhanced CMF support");
        } else {
            PAN_CtlRange[] ranges = null;

            try {
                ranges = displayList.getControlRanges(handles, this.createDefaultContext());
            } catch (Exception e) {
                Messages.error("failed to compute entity extents", e);
            }

            return ranges;
        }
    }

    protected double computeMinAcuteAngle(int[] handles) {
        DisplayList displayList = this.getEnhancedCmf();
        if (displayList == null) {
            throw new IllegalStateException("No enhanced CMF support");
        } else {
            // -1 stays as the result if measuring throws.
            double angle = -1.0D;

            try {
                angle = displayList.measure(handles, this.createDefaultContext());
            } catch (Exception e) {
                Messages.debugMsg("Failed to get min acute angle of net", e);
            }

            return angle;
        }
    }

    protected PAN_CtlRange computeMaxExtents() {
        DisplayList displayList = this.getEnhancedCmf();
        if (displayList == null) {
            throw new IllegalStateException("No enhanced CMF support");
        } else {
            PAN_CtlRange range = null;

            try {
                range = displayList.getRange(this.createDefaultContext());
            } catch (Exception e) {
                Messages.error("Failed to compute max extents", e);
            }

            return range;
        }
    }

    /**
     * Uses the caller's context when given, otherwise a default one; a failure is logged and
     * returns null.
     */
    protected Enumeration getEntityEnumeration(int type, RenderState context) {
        DisplayList displayList = this.getEnhancedCmf();
        if (displayList == null) {
            throw new IllegalStateException("No enhanced CMF support");
        } else {
            Enumeration enumeration = null;

            try {
                if (context == null) {
                    context = this.createDefaultContext();
                }

                enumeration = displayList.enumerate(context, type);
            } catch (Exception e) {
                Messages.debugMsg("Failed to get min acute angle of net", e);
            }

            return enumeration;
        }
    }

    protected Vec2DMinimumDistance computeMinDistance(DistanceOptions options, RenderState context, int first, int second) {
        DisplayList displayList = this.getEnhancedCmf();
        if (displayList == null) {
            throw new IllegalStateException("No enhanced CMF support");
        } else {
            Vec2DMinimumDistance distance = null;

            try {
                if (context == null) {
                    context = this.createDefaultContext();
                }

                // The handle map is attached only when snapping to the grid.
                if (options.isSnapToGrid()) {
                    context.setIdMap(this.getHandleMap());
                }

                distance = displayList.findNearest(context, options, first, second);
            } catch (Exception e) {
                Messages.debugMsg("Failed to get min distance", e);
            }

            return distance;
        }
    }

    protected int getPhysicalLayerId(int handle, RenderState context) {
        DisplayList displayList = this.getEnhancedCmf();
        if (displayList == null) {
            throw new IllegalStateException("No enhanced CMF support");
        } else {
            // -4 stays as the result if the lookup throws.
            int layerId = -4;

            try {
                if (context == null) {
                    context = this.createDefaultContext();
                }

                // Unlike computeMinDistance, the handle map is always attached here.
                context.setIdMap(this.getHandleMap());
                layerId = displayList.getLayerAt(handle, context);
            } catch (Exception e) {
                Messages.debugMsg("Failed to get physical layer id", e);
            }

            return layerId;
        }
    }

    /**
     * Each call returns a new renderer.
     */
    public RenderTarget getViewHost() {
        return new DisplayListRenderer();
    }

    /**
     * Both bounds are 0 when there is no display list.
     */
    long getMinHandle() {
        DisplayList displayList = this.getEnhancedCmf();
        return displayList != null ? displayList.getPosition() : 0L;
    }

    long getMaxHandle() {
        DisplayList displayList = this.getEnhancedCmf();
        return displayList != null ? displayList.getSize() : 0L;
    }

    protected long lookupCmfValue(long key) {
        DisplayList displayList = this.getEnhancedCmf();
        return displayList != null ? displayList.getEntryOffset(key) : 0L;
    }

    /**
     * Does nothing without a display list.
     */
    protected void setCmfValue(long value) {
        DisplayList displayList = this.getEnhancedCmf();
        if (displayList != null) {
            displayList.setPosition(value);
        }

    }

    /**
     * Looks up key -1 and discards the offset; without a display list nothing happens.
     */
    public void resume() {
        this.lookupCmfValue(-1L);
    }

    /**
     * Returns null when the page has no document.
     */
    protected RequestHandlerJob getRequestJob() {
        VueDocument document = this.getPage().getDocument();
        return document != null ? document.getRequestJob(this) : null;
    }

    /**
     * Called by the request job; request must be a BandListData[]. notify wakes one thread that
     * may be waiting in start.
     */
    public void processRequest(Object request) {
        try {
            this.storeBandData((BandListData[])request);
        } finally {
            // Decrement and notify happen after the bands are stored, also when storing throws.
            synchronized(this.requestLock) {
                --this.pendingRequests;
                this.requestLock.notify();
            }
        }
    }

    /**
     * Applies the current view scale to snap before asking the file control, and wraps the single
     * hit in an array; any exception is logged and returns null.
     */
    protected Pan2DHitInfo[] fileHitTest(PAN_Snap snap) {
        try {
            snap.setViewScaleFactor(this.getViewScale());
            Pan2DHitInfo hit = this.getPage().getDocument().getFileControl().fileGetHits(snap);
            return new Pan2DHitInfo[]{hit};
        } catch (Exception e) {
            Messages.debugMsg("Failed to get hits", e);
            return null;
        }
    }

    /**
     * Maps the client rectangle onto the page size and takes the length of the vector (m11, m12)
     * as the scale. For example, m11 0.6 and m12 0.8 give 1.0. Without a client rectangle the
     * scale is 0.
     */
    private double getViewScale() {
        VueBean bean = this.getPage().getDocument().getVueBean();
        Rectangle clientRect = bean.getClientRect();
        if (clientRect != null) {
            Transform2D transform = ViewportTransform.mapRange(new Transform2D(), new PAN_CtlRange(clientRect), bean.getFileInfo().getPageSize());
            double m11 = transform.getM11();
            double m12 = transform.getM12();
            return Math.sqrt(m11 * m11 + m12 * m12);
        } else {
            return 0.0D;
        }
    }
}
