package com.melsanor.cmf.render;

import com.melsanor.cmf.RenderContext;
import com.melsanor.cmf.DistanceOptions;
import com.melsanor.cmf.Metafile;
import com.melsanor.cmf.RenderState;
import com.melsanor.cmf.model.RecordStore;
import com.melsanor.cmf.util.BandCacheManager;
import com.melsanor.cmf.util.BandTable;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.PAN_Snap;
import com.melsanor.core.Pan2DHitInfo;
import com.melsanor.core.Vec2DMinimumDistance;
import com.melsanor.graphics2d.CArea;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.util.IntHashtable;
import com.melsanor.util.LongHashtable;
import com.melsanor.util.Messages;

import java.io.IOException;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * A display list built from a metafile model, used for drawing, hit testing,
 * measuring, enumerating and snapping.
 * Internal use only.
 * @see RenderState
 */
public class DisplayList implements com.melsanor.cmf.DisplayList {

    /** The initial size for all BandTable objects used internally.
      * @see BandTable */
    private static final int MAX_INITIAL_SIZE = 512;
    /** The initial hash table size. */
    private static final int MAX_INITIAL_HASH_SIZE = 512;
    /** The maximum number of cached areas. */
    private static final int MAX_CACHED_AREAS = 1000;

    /** The model this display list is built from. */
    private RecordStore m_model;
    /** The rendering controller that manages the loading process. */
    private DisplayState m_renderer;
    /** The rendering object used to draw the display list. */
    private DisplayListRenderer m_drawer;
    /** A hit tester. */
    private SnapHitFinder m_hitTester = null;
    /** A measurer. */
    private Measurer m_measurer = null;
    /** A snapper. */
    private Snapper m_snapper = null;
    /** The current display. */
    private RenderState m_currentDisplay = null;
    // The actual display list.
    /** The list of record proxies managed by the display list. */
    private IndexedRecordStore m_proxyList = null;
    /** The BandTable that stores the list of TransformRecord objects managed by the display list. */
    private BandTable m_recordModifiers = null;
    /** The BandTable that stores the linked ListEntry objects managed by the display list. */
    private BandTable m_entryInserters = null;
    private int[] m_spareInts = null;
    /** A buffer for int arrays. */
    private int[] m_intArray = null;
    /** Storage for the start indices. */
    private LongHashtable m_startIndices = new LongHashtable();
    /** Storage for the end indices. */
    private LongHashtable m_endIndices = new LongHashtable();
    /** Cache of clip areas by index. */
    private IntHashtable m_areaCache = new IntHashtable();
    /**
     * Constructs an empty display list that renders data stored in a given metafile.
     * @param model
     *            The metafile for this display list.
     * @see #prepare(RenderState)
     */
    public DisplayList(Metafile model) {
        m_model = (RecordStore) model;
        m_drawer = new DisplayListRenderer(this);
        m_renderer = new DisplayState(this);
    }
    /**
     * Synchronizes the display list to a given renderer. If the renderer is
     * not equivalent to the current one, the display list is reset.
     * @see #draw(CGraphics2D, RenderState)
     */
    public void prepare(RenderState display) {
        // Any doubt about reusing the built list (no earlier display, invalid state, no proxies,
        // or an incomparable or different display) forces a full reset.
        if (m_currentDisplay == null || !getState().isValid() || m_proxyList == null
                || !display.isComparable() || !display.isEquivalentTo(m_currentDisplay)) {
            reset();
            getState().clearState();
        } else {
            // For an equivalent display, only the proxy cursors are reset and the built list is
            // kept.
            m_proxyList.reset();
            m_currentDisplay = display;
        }
    }
    /**
     * Evicts buffered data beyond the given offset. A negative offset means no limit.
     * @param offset
     *                The byte offset within the stream.
     * @return The value reported by the band cache manager.
     * @see com.melsanor.cmf.DisplayList#getEntryOffset(long)
     */
    public long getEntryOffset(long offset) {
        if (offset < 0) {
            // A negative offset becomes Long.MAX_VALUE, which the comment above treats as no
            // limit.
            offset = Long.MAX_VALUE;
        }
        synchronized (getModel().getLock()) {
            return getModel().getContext().evict(offset);
        }
    }
    /**
     * Obtains the total number of bytes of the band cache.
     * @return The total byte count.
     * @see com.melsanor.cmf.DisplayList#getPosition()
     */
    public long getPosition() {
        synchronized (getModel().getLock()) {
            return getModel().getContext().getTotalBytes();
        }
    }
    /**
     * Obtains the size of the DisplayList, in bytes.
     * @return The current size of the DisplayList, in bytes.
     * @see com.melsanor.cmf.DisplayList#getSize()
     */
    public long getSize() {
        synchronized (getModel().getLock()) {
            return getModel().getContext().getUsedBytes();
        }
    }
    /**
     * Sets the byte limit of the band cache.
     * @see com.melsanor.cmf.DisplayList#setPosition(long)
     */
    public void setPosition(long lowOffset) {
        synchronized (getModel().getLock()) {
            getModel().getContext().setMaxBytes(lowOffset);
        }
    }
    /**
     * Attempts to build the display list. This is done automatically by the
     * draw() method.
     * @param display
     *            The renderer.
     * @return True if the display list was built successfully.
     * @throws IOException
     * @throws InterruptedException
     * @see com.melsanor.cmf.DisplayList#isVisible(RenderState)
     */
    public boolean isVisible(RenderState display) throws IOException, InterruptedException {
        synchronized (getModel().getLock()) {
            boolean success = isReady();
            IndexedRecordStore proxies = getProxyList();
            if (!success) {
                BandCacheManager manager = getModel().getContext();
                // Band cache state is set to 0 while building, 2 once built, and 3 after a
                // successful draw.
                manager.setState(0);
                proxies.setMappingEnabled(display.isComparable());
                success = getState().update(display);
                if (success) {
                    m_currentDisplay = display;
                    manager.setState(2);
                }
                // Reset runs whether or not the update succeeded, so a failed build leaves no open
                // cursors.
                proxies.reset();
            }

            if (proxies != null) {
                // The index is built once per build, lazily on the first call after the proxies
                // change.
                if (!proxies.isIndexed()) {
                    proxies.buildIndex(display);
                    Messages.debugMsg("Generated display list record proxies: " +
                            (proxies != null ? proxies.getRecordCount() : 0));
                }
            }
            return success;
        }
    }
    /**
     * Draws the display list to the given renderer.
     * @param g2D
     *            The graphics to draw to.
     * @param renderer
     *            The renderer to use.
     * @return 1 on success, otherwise the negated record count.
     * @see com.melsanor.cmf.DisplayList#draw(com.melsanor.graphics2d.CGraphics2D,
     *      RenderState)
     */
    public int draw(CGraphics2D g2D, RenderState renderer) throws IOException, InterruptedException {
        synchronized (getModel().getLock()) {
            boolean success = isVisible(renderer);
            if (success && renderer.isComparable()) {
                // Depth is reset only for comparable renderers on success.
                renderer.setDepth(0);
            }
            // Draws even if the build failed, so whatever is built so far is still shown.
            getDrawer().drawList(g2D, renderer);
            if (success) {
                getModel().getContext().setState(3);
            }
            if (success) {
                if (renderer.isComparable()) {
                    m_proxyList.clearStates();
                }
            } else {
                // On failure the negated record count is saved and also returned, so callers can
                // track progress.
                m_proxyList.saveState(-m_proxyList.getRecordCount());
            }
            return success ? 1 : -m_proxyList.getRecordCount();
        }
    }
    /**
     * Performs a hit testing operation on the geometry described by the display list.
     * @param snap
     *            The snap settings.
     * @param display
     *            The renderer.
     * @return An array of Pan2DHitInfo objects describing the results, or null
     *         if the display list cannot be built.
     * @see com.melsanor.cmf.DisplayList#hitTest(com.melsanor.core.PAN_Snap, RenderState)
     */
    public Pan2DHitInfo[] hitTest(PAN_Snap snap, RenderState display) throws IOException, InterruptedException {
        synchronized (getModel().getLock()) {
            if (!isVisible(display)) {
                return null;
            }
            return getHitTester().findHits(snap, display);
        }
    }
    /**
     * Performs a hit testing operation on the geometry described by the display list.
     * @param fence
     *            The snap settings.
     * @param display
     *            The renderer.
     * @param linksOnly
     *            Passed on to the hit tester.
     * @return An array of Pan2DHitInfo objects describing the results, or null
     *         if the display list cannot be built.
     * @see com.melsanor.cmf.DisplayList#hitTest(com.melsanor.core.PAN_Snap, RenderState, boolean)
     */
    public Pan2DHitInfo[] hitTest(PAN_Snap fence, RenderState display, boolean linksOnly) throws IOException, InterruptedException {
        synchronized (getModel().getLock()) {
            if (!isVisible(display)) {
                return null;
            }
            return getHitTester().findLinkHits(fence, display, linksOnly);
        }
    }
    /**
     * Obtains the control ranges for the geometry described by a given array of indices.
     * @param indices
     *          The set of indices which is to be measured.
     * @param display
     *          A rendering context.
     * @return An array of PAN_CtlRange, or null if the display list cannot be built.
     * @see com.melsanor.cmf.DisplayList#getControlRanges
     */
    public PAN_CtlRange[] getControlRanges(int[] indices, RenderState display) throws IOException, InterruptedException {
        synchronized (getModel().getLock()) {
            if (!isVisible(display)) {
                return null;
            }
            return getMeasurer().getControlRanges(indices);
        }
    }
    /**
     * Obtains the layer for the given offset, or -4 if the display list cannot be built.
     * @see com.melsanor.cmf.DisplayList#getLayerAt(int, RenderState)
     */
    public int getLayerAt(int offset, RenderState context) throws IOException, InterruptedException {
        synchronized (getModel().getLock()) {
            if (!isVisible(context)) {
                return -4;
            }
            return getMeasurer().getLayerAt(offset, context);
        }
    }
    /**
     * Obtains the bounding rectangle for the entire display list.
     * @see com.melsanor.cmf.DisplayList#getRange
     */
    public PAN_CtlRange getRange(RenderState context) throws IOException, InterruptedException {
        synchronized (getModel().getLock()) {
            if (!isVisible(context)) {
                return null;
            }
            PAN_Rectangle bounds = getProxyList().getBounds();
            return (bounds != null) ? new PAN_CtlRange(bounds) : null;
        }
    }
    /**
     * Performs a measurement operation on the geometry described by the display list.
     * @param indices
     *          An array of indices to measure.
     * @param display
     *          A rendering context.
     * @see com.melsanor.cmf.DisplayList#measure(int[], RenderState)
     */
    public double measure(int[] indices, RenderState display) throws IOException, InterruptedException {
        synchronized (getModel().getLock()) {
            if (!isVisible(display)) {
                return 0;
            }
            return getMeasurer().measure(indices);
        }
    }
    /**
     * Enumerates the geometry of the display list.
     * @param display
     *            The renderer.
     * @param pass
     *            The pass to enumerate.
     * @return A new enumerator, or null if the display list cannot be built.
     * @see com.melsanor.cmf.DisplayList#enumerate(RenderState, int)
     */
    public Enumeration enumerate(RenderState display, int pass) throws IOException, InterruptedException {
        synchronized (getModel().getLock()) {
            if (!isVisible(display)) {
                return null;
            }
            return new GeometryEnumerator(this, display, pass);
        }
    }
    /**
     * Finds the nearest point in the geometry described by the model.
     * @param display
     *          The renderer.
     * @param options
     *          Options that describe the snap operation.
     * @param pass
     *          Passed on to the snapper.
     * @param inx
     *          Passed on to the snapper.
     */
    public Vec2DMinimumDistance findNearest(RenderState display, DistanceOptions options, int pass, int inx)
            throws IOException, InterruptedException {
        synchronized (getModel().getLock()) {
            if (!isVisible(display)) {
                return null;
            }
            return getSnapper().findNearest(display, options, pass, inx);
        }
    }
    /**
     * Determines if the DisplayList has been fully built and is ready for
     * drawing.
     * @return True if ready.
     */
    private boolean isReady() {
        return getState().isValid();
    }
    /**
     * @return The drawer object managed by this display list.
     */
    private DisplayListRenderer getDrawer() {
        return m_drawer;
    }
    /**
     * @return The rendering controller.
     */
    private DisplayState getState() {
        return m_renderer;
    }
    /**
     * @return The hit tester object managed by this display list.
     */
    private SnapHitFinder getHitTester() {
        if (m_hitTester == null) {
            m_hitTester = new SnapHitFinder(this);
        }
        return m_hitTester;
    }
    /**
     * @return The measurer object managed by this display list.
     */
    private Measurer getMeasurer() {
        if (m_measurer == null) {
            m_measurer = new Measurer(this);
        }
        return m_measurer;
    }
    /**
     * @return The snapper object managed by this display list.
     */
    private Snapper getSnapper() {
        if (m_snapper == null) {
            m_snapper = new Snapper(this);
        }
        return m_snapper;
    }
    final void writeEntry(RecordProxy proxy, short context) throws IOException {
        getProxyList().writeRecord(proxy, context);
    }
    /**
     * Appends a record to the record modifier list.
     * @param data The record to append.
     * @return The offset of the appended record.
     * @throws IOException
     * @see #getRecord(int, TransformRecord)
     */
    final int appendRecord(TransformRecord data) throws IOException {
        BandTable t = getRecordModifiers();
        // The offset is the count before appending, which is the new record's position.
        int offset = t.getCount();
        t.append(data);
        return offset;
    }
    /**
     * Appends an entry to the multiple inserter list.
     * @param entry
     *          The entry to append.
     * @return The offset of the appended entry.
     * @throws IOException
     * @see #getEntry(int, ListEntry)
     */
    int appendEntry(ListEntry entry) throws IOException {
        BandTable t = getEntryInserters();
        int offset = t.getCount();
        t.append(entry);
        return offset;
    }
    /**
     * Reads a record from the record modifier list.
     * @param offset The offset of the record to retrieve.
     * @param data An object into which the data is read.
     * @return The record read, or null if no record was ever appended.
     * @throws IOException
     * @see #appendRecord(TransformRecord)
     */
    final TransformRecord getRecord(int offset, TransformRecord data) throws IOException {
        BandTable t = m_recordModifiers;
        if (t == null) return null;
        return (TransformRecord) t.readAt(offset, data);
    }
    /**
     * Reads an entry from the multiple inserter list.
     * @param offset The offset of the entry.
     * @param data An object into which the data is read.
     * @return The entry read.
     * @throws IOException
     * @see #appendEntry(ListEntry)
     */
    ListEntry getEntry(int offset, ListEntry data) throws IOException {
        // Unlike getRecord, this assumes appendEntry has already created the table.
        return (ListEntry) m_entryInserters.readAt(offset, data);
    }
    final IndexedRecordStore getProxyList() {
        IndexedRecordStore list = m_proxyList;
        if (list == null) {
            // Proxies are created lazily and share the model's band cache.
            list = new IndexedRecordStore(getModel().getContext());
            m_proxyList = list;
        }
        return list;
    }
    private BandTable getRecordModifiers() {
        BandTable t = m_recordModifiers;
        if (t == null) {
            t = new BandTable(MAX_INITIAL_SIZE, TransformRecord.size(),
                    getModel().getContext(), "Record Modifier List");
            m_recordModifiers = t;
        }
        return t;
    }
    private BandTable getEntryInserters() {
        BandTable t = m_entryInserters;
        if (t == null) {
            t = new BandTable(MAX_INITIAL_SIZE, ListEntry.getNoIndex(),
                    getModel().getContext(), "Combined Multiple Inserter List");
            m_entryInserters = t;
        }
        return t;
    }
    final RecordStore getModel() {
        return m_model;
    }
    /**
     * Obtains the EntityList that represents a record proxy.
     * @param offset
     *          The record index.
     * @return The EntityList for the proxy entry.
     * @see EntityList
     */
    final EntityList getProxy(int offset) {
        EntityList c = getProxyList().openCursor(offset);
        return c;
    }
    /**
     * Obtains the EntityList that represents the root of the display list.
     * @return The EntityList for the whole display list.
     * @see EntityList
     */
    final EntityList getRootProxy() {
        EntityList c = getProxyList().openFullCursor();
        return c;
    }
    // Start and end write counts are packed into one long: start in the high 32 bits, end in the low.
    final void markStart(int index) {
        int count = getProxyList().getWriteCount();
        // Only the start count is stored here; markEnd later shifts it into the high half.
        m_startIndices.put(index, (long) count);
    }
    final void markEnd(int index) {
        LongHashtable t = m_startIndices;
        try {
            long packed = t.get(index);
            int end = getProxyList().getWriteCount() - 1;
            // When the end is before the start, no proxies were written for the block, so the mark
            // is dropped.
            if (end < packed) {
                m_startIndices.remove(index);
            } else {
                // Packed as start in the high half and end in the low: start 5, end 9 gives (5 <<
                // 32) | 9.
                t.put(index, packed << 32 | end);
            }
        } catch (Exception e) {
            // Do nothing.
        }
    }
    final void markLinkStart(int index) {
        long count = getProxyList().getWriteCount();
        // The start goes straight into the high half so markLinkEnd can OR the end into the low
        // half.
        m_endIndices.put(index, count << 32);
    }
    final void markLinkEnd(int index) {
        LongHashtable t = m_endIndices;
        try {
            long packed = t.get(index);
            long end = getProxyList().getWriteCount() - 1;
            // The end is OR'ed into the low half, so a second markLinkEnd without a new start
            // merges both ends.
            packed |= end;
            t.put(index, packed);
        } catch (Exception e) {
            // Do nothing
        }
    }
    final void markSpan(int index) {
        long count = getProxyList().getWriteCount();
        // Marks an empty span whose start and end are both the current write count.
        m_startIndices.put(index, (count << 32) | count);
    }
    final void reset() {
        getProxyList().dispose();
        // Link marks and cached clip areas are kept across a reset.
        m_startIndices.clear();
        if (m_recordModifiers != null) m_recordModifiers.clear();
        if (m_entryInserters != null) m_entryInserters.clear();
    }
    final void waitIdle() throws InterruptedException {
        getState().awaitIdle();
    }
    /**
     * Obtains the EntityList for the geometry referred to by a given block.
     * @param id
     *          The block id.
     * @return The EntityList for the block, or null if it cannot be found.
     * @see EntityList
     */
    final EntityList getStartProxy(int id) {
        EntityList c = null;
        LongHashtable arr = m_startIndices;
        if (arr != null && arr.containsKey(id)) {
            long packed = arr.get(id);
            // The arithmetic shift and int cast recover the start from the high half and the end
            // from the low half.
            int start = (int) (packed >> 32);
            int end = (int) packed;
            c = getProxyList().openRangeCursor(start, end);
        }
        return c;
    }
    final EntityList getLinkProxy(int id) {
        try {
            LongHashtable arr = m_endIndices;
            if (arr != null) {
                long packed = arr.get(id);
                int start = (int) (packed >> 32);
                int end = (int) packed;
                return getProxyList().openRangeCursor(start, end);
            }
        } catch (NoSuchElementException nsee) {
            Messages.error("Failed to find entry for link index: " + id, nsee);
        }
        return null;
    }
    private int[] newIntArray(int size) {
        return new int[size];
    }
    private int[] getIndexBuffer(int minSize) {
        int[] buf = m_intArray;
        if (buf == null || buf.length < minSize) {
            buf = new int[minSize];
            m_intArray = buf;
        }
        return buf;
    }
    final void updateBounds(PAN_Rectangle bounds, RenderContext context, PAN_Rectangle clipBounds) throws IOException {
        m_proxyList.paintRegion(bounds, context, clipBounds);
    }
    final PAN_Rectangle computeBounds(int offset, RenderContext context, PAN_Rectangle clipBounds)
            throws IOException {
        return m_proxyList.renderRecord(offset, context, clipBounds);
    }
    final CArea getCachedArea(int index) {
        return (CArea) m_areaCache.get(index);
    }
    final void cacheArea(int index, CArea area) {
        // Once 1000 areas are cached, new ones are simply not stored; nothing is evicted.
        if (m_areaCache.size() < MAX_CACHED_AREAS) {
            m_areaCache.put(index, area);
        }
    }
}
