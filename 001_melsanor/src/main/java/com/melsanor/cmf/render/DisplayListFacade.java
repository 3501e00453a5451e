/*
 * Wraps a DisplayList and its RecordStore for the renderer and keeps one reusable instance each of
 * header, factory, proxy, transform record, list entry, context, rectangle, index, thickness, fill
 * and style, handing them to model and display-list calls. Record lookups take one of two paths: a
 * high of -1 means a plain record found by start index, otherwise a block and entry pair in the
 * model. Styles are loaded by tag and then remapped through the slots of a TransformRecord, and
 * clip shapes are built from chained clip records and cached in the display list. Because the same
 * instances are passed on every call, a result that comes back in one of them holds only until the
 * next call that reuses it.
 */
package com.melsanor.cmf.render;

import com.melsanor.cmf.RenderContext;
import com.melsanor.cmf.model.BlockEntry;
import com.melsanor.cmf.model.BlockRange;
import com.melsanor.cmf.model.FillSetting;
import com.melsanor.cmf.model.IntMapping;
import com.melsanor.cmf.model.LineStyle;
import com.melsanor.cmf.model.ModelBlock;
import com.melsanor.cmf.model.ModelIndex;
import com.melsanor.cmf.model.PairRecord;
import com.melsanor.cmf.model.PointGrid;
import com.melsanor.cmf.model.PolygonData;
import com.melsanor.cmf.model.RecordStore;
import com.melsanor.cmf.model.ScaleSetting;
import com.melsanor.cmf.model.StyleRecord;
import com.melsanor.cmf.model.ThickPolygon;
import com.melsanor.cmf.model.Thickness;
import com.melsanor.cmf.records.MetaRecord;
import com.melsanor.cmf.records.RecordFactory;
import com.melsanor.cmf.records.RecordHeader;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.PAN_Shape;
import com.melsanor.graphics2d.CArea;
import com.melsanor.graphics2d.Graphics2DFactory;

import java.io.IOException;

/**
 * A facade for DisplayList that manages cached resources and exposes a simpler API
 * for renderer operations.  Internal use only.
 * @see DisplayList
 */
final class DisplayListFacade {
    /** The owner DisplayList. */
    private DisplayList m_owner;
    /** The cached RecordFactory for use with model. */
    private RecordFactory m_records = new RecordFactory();
    /** The cached RecordHeader for use with model. */
    private RecordHeader m_headerCache = new RecordHeader();
    /** The cached RecordProxy for use with DisplayList. */
    private RecordProxy m_proxyCache = new RecordProxy();
    /** The cached TransformRecord for use with DisplayList. */
    private TransformRecord m_transformRecord = new TransformRecord();
    /** The generic, cached ListEntry for general use with DisplayList. */
    private ListEntry m_listEntry = new ListEntry();
    /** The cached RenderContext for use with DisplayList. */
    private RenderContext m_cacheContext = new RenderContext();
    /** The cached PAN_Rectangle for general use with DisplayList. */
    private PAN_Rectangle m_boundingBox = new PAN_Rectangle();
    /** The cached ModelIndex for use with model. */
    private ModelIndex m_modelIndex = new ModelIndex();
    /** The cached Thickness for use with model. */
    private Thickness m_thickness = new Thickness();
    /** The cached FillSetting for use with model. */
    private FillSetting m_fillSetting = new FillSetting();
    /** The cached StyleRecord for use with model. */
    private StyleRecord m_attributes = new StyleRecord();

    /**
     * Creates a new facade for the given display list.
     * @param owner The owner DisplayList.
     */
    DisplayListFacade(DisplayList owner) {
        // Only the owner is set here; every cached helper comes from its field initializer, so a
        // facade is ready as soon as it is built.
        m_owner = owner;
    }
    private DisplayList getDisplayList() {
        return m_owner;
    }
    private final RecordStore getModel() {
        return getDisplayList().getModel();
    }
    final IndexedRecordStore getProxyList() {
        return getDisplayList().getProxyList();
    }
    final RecordFactory getRecordTable() {
        return m_records;
    }
    final RecordHeader getRecordHandle() {
        return m_headerCache;
    }
    final RecordProxy getLocator() {
        return m_proxyCache;
    }
    final TransformRecord getTransformRecord() {
        return m_transformRecord;
    }
    private final ListEntry getListEntry() {
        return m_listEntry;
    }
    private final RenderContext getCache() {
        return m_cacheContext;
    }
    private final PAN_Rectangle getBounds() {
        return m_boundingBox;
    }
    private final ModelIndex getModelIndex() {
        return m_modelIndex;
    }
    final RecordHeader resolveRecord(RecordProxy proxy)
            throws IOException {
        // Uses the shared header, so the result of this overload is refilled by the next lookup
        // through getRecordHandle.
        return resolveRecord(proxy.getHigh(), proxy.getLow(), proxy.getFirst(), getRecordHandle());
    }
    final RecordHeader resolveRecord(int high, int low, int start, RecordHeader records)
            throws IOException {
        // A high of -1 marks a record addressed only by its start index, and low is then not used.
        if (high == -1) {
            return findRecord(start, records);
        }
        // Otherwise high selects a model block and low an entry inside it; a missing block or
        // entry gives null rather than an exception.
        ModelBlock block = getModel().getRecord(high);
        if (block != null) {
            BlockEntry entry = block.getEntry(low);
            if (entry != null) {
                return entry.findRecord(start, records);
            }
        }
        return null;
    }
    final StyleRecord resolveStyle(RecordHeader record) {
        return getModel().loadRecordState(record.getTag(), m_attributes);
    }
    final StyleRecord resolveAttributes(RecordHeader header, TransformRecord list) {
        // Passes a null style, unlike resolveStyle, which always passes the shared m_attributes.
        return resolveAttributes(header, list, null);
    }
    final StyleRecord resolveAttributes(RecordHeader header, TransformRecord list, StyleRecord style) {
        StyleRecord result = getModel().loadRecordState(header.getTag(), style);
        // The mapping slots are applied only when a transform record is given, and applyTransforms
        // changes the loaded record in place.
        if (list != null) {
            result = applyTransforms(result, list);
        }
        return result;
    }
    final MetaRecord loadRecordData(RecordProxy proxy, RecordHeader header)
            throws IOException {
        MetaRecord record = null;
        // Same split as resolveRecord: the record is read by its start index when high is -1, and
        // the header argument is used only on the block path.
        if (proxy.getHigh() == -1) {
            record = loadRecordAt(proxy.getFirst());
        } else {
            record = getModel().getRecordElement(proxy.getHigh(),
                    proxy.getLow(), header, getRecordTable());
        }
        return record;
    }
    final EntityList getProxy(int link) {
        return getDisplayList().getProxy(link);
    }
    final EntityList getRootProxy() {
        return getDisplayList().getRootProxy();
    }
    final PAN_Shape createShape(StyleRecord state,
                                PAN_Rectangle boundingBox) {
        // A negative clip index means the state has no clip, so no shape is built.
        int index = state.getClipIndex();
        if (index < 0) return null;
        // Areas are cached by clip index in the display list; once it holds its maximum number of
        // areas, new ones are built but no longer stored, so such clips are rebuilt on each call.
        CArea clip = getDisplayList().getCachedArea(index);
        if (clip == null) {
            PairRecord cached = getModel().getClip(index);
            if (cached != null) {
                // Starting from a null area lets the innermost clip record decide whether the
                // bounding box is needed.
                clip = buildArea(null, cached, boundingBox);
                if (clip != null) {
                    // A null area is not cached, so it is rebuilt the next time the same index is
                    // asked for.
                    getDisplayList().cacheArea(index, clip);
                }
            }
        }
        return clip;
    }
    private CArea buildArea(CArea area, PairRecord flags,
                            PAN_Rectangle boundingBox) {
        // First is the index of an earlier clip record (negative for none), second the index of
        // this record's polygon and the tag the operation. Example: record B with first pointing
        // to record A (first -1, shape 5, op 0) and second 7, op 2, builds shape 5 and then
        // subtracts shape 7.
        int index1 = flags.getFirst();
        int index2 = flags.getSecond();
        int op = flags.getTag();
        CArea subArea = area;
        // The chain of first indices has to end in a negative value, since each step recurses once
        // more.
        if (index1 >= 0) {
            subArea = buildArea(subArea, getModel().getClip(index1), boundingBox);
        }
        CArea clip = combineArea(op, subArea, getModel().getClipShape(index2), boundingBox);
        return clip;
    }
    private CArea combineArea(int op, CArea area,
                              PolygonData data, PAN_Rectangle boundingBox) {
        int count = data.getCount();
        int[] counts = data.getPoints();
        PAN_CtlPolygon polys = data.getPolygon();
        // Empty polygon data leaves the incoming area as it is, which may be null.
        if (count <= 0 || counts == null || counts.length <= 0) return area;
        // Flags 2 selects winding rule 1; flags 1 and every other value give rule 0.
        int windingRule = 0;
        switch (data.getFlags()) {
        case 1:
            windingRule = 0;
            break;
        case 2:
            windingRule = 1;
            break;
        default:
            break;
        }
        CArea clip = Graphics2DFactory.createArea(count, polys, counts, windingRule);
        // op: 0 replace, 1 intersect, 2 subtract, 3 add, 4 exclusive or
        if (area == null && (op == 0 || op == 1)) {
            return clip;
        }
        // For subtract, add and exclusive or with no prior area, the bounding box stands in as the
        // starting area; for example subtract with no prior area yields the box minus the clip,
        // and with no box the result is null.
        if (area == null) {
            if (boundingBox == null) return null;
            area = Graphics2DFactory.createArea(boundingBox);
        }
        // A null clip leaves the area unchanged whatever the operation.
        if (clip != null) {
            switch (op) {
            case 0:
                // Reset and add make the area equal to the clip while keeping the same object.
                area.reset();
                area.add(clip);
                break;
            case 1:
                area.intersect(clip);
                break;
            case 2:
                area.subtract(clip);
                break;
            case 3:
                area.add(clip);
                break;
            case 4:
                area.exclusiveOr(clip);
                break;
            default:
                break;
            }
        }
        return area;
    }
    final ScaleSetting resolveLineStyleSetting(StyleRecord record) {
        return  getModel().getLineStyleSetting(record.getLineStyleSettingIndex());
    }
    final LineStyle resolvePaint(ScaleSetting setting) {
        // A missing line style setting gives no paint rather than a lookup with an absent kind.
        if (setting == null) return null;
        return getModel().getLineStyle(setting.getKind());
    }
    final Thickness resolveThickness(StyleRecord record) {
        // Fills the shared m_thickness, as resolveFillSetting fills the shared m_fillSetting.
        return getModel().loadThickness(record.getThicknessIndex(), m_thickness);
    }
    final FillSetting resolveFillSetting(StyleRecord record) {
        return getModel().loadFillSetting(record.getFillSettingIndex(), m_fillSetting);
    }
    final ThickPolygon getElement(int index) {
        // Negative indices mean no element and are not passed on to the model.
        if (index < 0) return null;
        return getModel().getThickPoly(index);
    }
    final ModelBlock getBlock(int index) {
        return getModel().getRecord(index);
    }
    final void writeEntry(int index, int flags, int bounds1, int bounds2, int bounds3, short recordId)
            throws IOException {
        RecordProxy rec = getLocator();
        // Packs the index into the high 16 bits and the flags into the low 16; masking keeps the
        // flags from overwriting the index. Example: index 3 and flags 0x12 give 0x30012, and bits
        // of the index above 16 are shifted out.
        index = index << 16 | (flags & 0xFFFF);
        // The shared locator is overwritten on each write.
        rec.set(index, bounds1, bounds2, bounds3);
        getDisplayList().writeEntry(rec, recordId);
    }
    final int appendRecord(TransformRecord record)
            throws IOException {
        return getDisplayList().appendRecord(record);
    }
    final TransformRecord getRecordAt(int offset) throws IOException {
        // A negative offset means the entry has no transform record.
        if (offset < 0) return null;
        return getDisplayList().getRecord(offset, getTransformRecord());
    }
    final PointGrid getExtension(int bounds) {
        // Only -1 means no multiple inserter; other values go to the model unchanged.
        if (bounds != -1) {
            return getModel().getMultipleInserter(bounds);
        }
        return null;
    }
    final int appendEntry(ListEntry entry)
            throws IOException {
        return getDisplayList().appendEntry(entry);
    }
    final ListEntry getEntry(int offset) {
        return putEntry(offset, (ListEntry) null);
    }
    final ListEntry putEntry(int offset, ListEntry entry) {
        // A negative offset and a read failure both give null, and the failure is printed instead
        // of thrown.
        if (offset < 0) return null;
        try {
            if (entry == null) {
                // Without a target entry the shared list entry is filled, so getEntry results are
                // reused across calls.
                entry = getListEntry();
            }
            return getDisplayList().getEntry(offset, entry);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
    final void beginBlock(int id) {
        // Records the proxy write count as the start of block id; endBlock closes it, and
        // getProxyAt opens a cursor over that range.
        getDisplayList().markStart(id);
    }
    final void endBlock(int id) {
        // If nothing was written since beginBlock the mark is removed, so getProxyAt returns null
        // for an empty block.
        getDisplayList().markEnd(id);
    }
    final void beginPass(int id) {
        // Passes are kept in a table apart from blocks, so a pass and a block may share an id.
        getDisplayList().markLinkStart(id);
    }
    final void endPass(int id) {
        getDisplayList().markLinkEnd(id);
    }
    final void resetMark(int id) {
        // Sets both start and end of block id to the current write count.
        getDisplayList().markSpan(id);
    }
    final EntityList getProxyAt(int id) {
        return getDisplayList().getStartProxy(id);
    }
    final EntityList getLinkAt(int id) {
        return getDisplayList().getLinkProxy(id);
    }
    final IntMapping getFillAt(int id) {
        return getModel().loadAttributeModifier(id, (IntMapping) null);
    }
    final IntMapping setFill(int id, IntMapping contents) {
        return getModel().loadAttributeModifier(id, contents);
    }
    final ModelIndex createModelIndex(int width, int height, int stride)
            throws IOException {
        return getModel().readFontGlyph(width, height, stride, getModelIndex());
    }
    final void clearAll() {
        getDisplayList().reset();
    }
    final void finishAll() throws InterruptedException {
        // Blocks until the display state is idle and may end early with InterruptedException.
        getDisplayList().waitIdle();
    }
    final StyleRecord applyTransforms(StyleRecord record, TransformRecord transform) {
        IntTriple list = transform.getTriple();
        // The first slot maps the colour index, the third the xref index, the second the layer;
        // a negative slot index skips that attribute.
        int index = list.getFirst();
        if (index >= 0) {
            IntMapping xform = getFillAt(index);
            if (xform != null) {
                int buffer = record.getColorIndex();
                // A colour index of -1 is left unmapped.
                if (buffer != -1) {
                    buffer = xform.map(buffer);
                    record.setColorIndex(buffer);
                }
            }
        }
        index = list.getThird();
        if (index >= 0) {
            IntMapping xform = getFillAt(index);
            if (xform != null) {
                // The mapped value is cut to a byte, and the layer below to a short, so
                // larger mapped values wrap.
                record.setXrefIndex((byte) xform.map(record.getXrefIndex()));
            }
        }
        index = list.getSecond();
        if (index >= 0) {
            IntMapping xform = getFillAt(index);
            if (xform != null) {
                record.setLayer((short) xform.map(record.getLayer()));
            }
        }
        return record;
    }
    final int applyTransform(int input, TransformRecord list) {
        // Only the first slot applies here, the one used for the colour index in applyTransforms.
        int index = list.getTriple().getFirst();
        if (index >= 0) {
            IntMapping xform = getFillAt(index);
            if (xform != null) {
                int buffer = input;
                buffer = xform.map(buffer);
                return buffer;
            }
        }
        return input;
    }
    final void writeBounds(PAN_Rectangle bounds) throws IOException {
        // Both bound methods pass the shared context and rectangle, so readBounds may hand back an
        // object the next call reuses.
        getDisplayList().updateBounds(bounds, getCache(), getBounds());
    }
    final PAN_Rectangle readBounds(int index) throws IOException {
        return getDisplayList().computeBounds(index, getCache(), getBounds());
    }
    final RecordHeader getRecordByIndex(int index) throws IOException {
        return findRecord(index, getRecordHandle());
    }
    final RecordHeader findRecord(int index, RecordHeader headers)
            throws IOException {
        // Every path that looks up a record by start index ends here, including resolveRecord when
        // high is -1.
        return getModel().getTextState(index, headers);
    }
    final MetaRecord loadRecordAt(int index) throws IOException {
        return getModel().getTextRecord(index, getRecordHandle(), getRecordTable());
    }
    final BlockRange findBlock(int type, int length) {
        return getModel().getTextCursor(type, length, getRecordTable());
    }
}
