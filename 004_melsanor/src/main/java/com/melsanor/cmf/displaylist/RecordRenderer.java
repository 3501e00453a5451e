/*
 * Visits drawing records and turns each visible drawable into an item on the ModelAccessor, with
 * bounds mapped through the inherited state and cut to the current clip shape. Block references
 * (FillRecord, BrushRecord2 and linked models) are drawn by a lazily created child renderer. The
 * child shares the options, accessor, output builder and NestingStack with its parent, and its
 * ContextState is merged with the parent's and registered before output.buildLayers is called.
 * Visibility combines entity, layer, xref and style-flag tests. A missing block, layer or xref
 * saves a mark holding the packed origin and depth, which propagates up the parent chain;
 * requestRestore followed by takePendingMark hands it out.
 */
package com.melsanor.cmf.displaylist;

import com.melsanor.cmf.DisplayContext;
import com.melsanor.cmf.model.BlockDef;
import com.melsanor.cmf.model.RecordHandler;
import com.melsanor.cmf.model.StateRecord;
import com.melsanor.cmf.model.StateStyle;
import com.melsanor.cmf.model.TileDef;
import com.melsanor.cmf.records.AnchorRecord;
import com.melsanor.cmf.records.BitmapRecord;
import com.melsanor.cmf.records.BoxedRecord;
import com.melsanor.cmf.records.BrushRecord;
import com.melsanor.cmf.records.BrushRecord2;
import com.melsanor.cmf.records.ChordRecord;
import com.melsanor.cmf.records.ClipRecord;
import com.melsanor.cmf.records.CompressedDibRecord;
import com.melsanor.cmf.records.DibRecord;
import com.melsanor.cmf.records.EllipseRecord;
import com.melsanor.cmf.records.EscapeRecord;
import com.melsanor.cmf.records.ExtTextRecord;
import com.melsanor.cmf.records.FillRecord;
import com.melsanor.cmf.records.ImageRecord;
import com.melsanor.cmf.records.LineRecord;
import com.melsanor.cmf.records.MarkerRecord;
import com.melsanor.cmf.records.MetaRecord;
import com.melsanor.cmf.records.MetaVisitor;
import com.melsanor.cmf.records.PaletteRecord;
import com.melsanor.cmf.records.PairBasedRecord;
import com.melsanor.cmf.records.PointRecord;
import com.melsanor.cmf.records.PolyPointsRecord;
import com.melsanor.cmf.records.PolygonRecord;
import com.melsanor.cmf.records.PolygonRecord2;
import com.melsanor.cmf.records.ReadContext;
import com.melsanor.cmf.records.RegionRecord;
import com.melsanor.cmf.records.RoundRectRecord;
import com.melsanor.cmf.records.SimpleRecord;
import com.melsanor.cmf.records.StringRecord;
import com.melsanor.cmf.records.TextRecord;
import com.melsanor.cmf.records.TextRecord2;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.PAN_Shape;
import com.melsanor.core.PAN_XREF;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.util.Messages;

import java.io.IOException;

/**
 * Calling accept(this) on a record dispatches to the matching visit overload. There is one
 * renderer per nesting level: a parent reuses a single child for every block it descends into.
 */
public class RecordRenderer implements MetaVisitor {
    /**
     * Inherited state for the current group. It is null at top level, in which case drawRecord
     * applies no transform or geometry.
     */
    private ContextState state;
    /**
     * Id under which state was registered with the accessor; -1 until setGroupState changes it.
     */
    private int groupId;
    /**
     * ReadContext key that cachedModel was resolved for. The value -1 forces resolveModel to
     * resolve again.
     */
    private int cachedKey;
    private ReadContext currentRecord;
    /**
     * originX, originY and depth are passed to beginItem and packed into saved marks.
     */
    private int originX;
    private int originY;
    private int depth;
    /**
     * A child replaces this with its parent's stack, so every level pushes onto and pops from one
     * shared stack.
     */
    private NestingStack layerStack;
    private RecordRenderer childRenderer;
    private RecordRenderer parent;
    /**
     * Set only by saveMark; handed out by takePendingMark after requestRestore has set pending.
     */
    private RecordProxy pendingMark;
    private boolean pending;
    /**
     * In a child, ClipRecord raises this and RegionRecord lowers it. While it is above zero,
     * drawRecord emits nothing. A parent copies its value into the child before drawing a block
     * reference.
     */
    int nesting;
    private int viewportId;
    /**
     * Scratch head for mergeState. Once registered it is owned by the accessor, so the field is
     * set back to null.
     */
    LinkedGeometry pathCache;
    /**
     * Scratch buffers reused by every record. Their contents are overwritten on the next call, so
     * references to them must not be kept.
     */
    private PAN_CtlPolygon polygonBuffer;
    private PAN_Rectangle rectBuffer;
    private PAN_CtlRange rangeBuffer;
    private PAN_CtlRange clipRangeBuffer;
    /**
     * Passed to resolveStateRecord as the object to fill, so the same instance is returned for
     * every record.
     */
    private StateRecord cachedModel;
    private ModelAccessor context;
    private DisplayContext options;
    private DisplayListBuilder output;
    
    /**
     * Top-level renderer: there is no parent, and it owns its own NestingStack.
     */
    RecordRenderer(final DisplayContext options, final ModelAccessor context, final DisplayListBuilder output) {
        this.state = null;
        this.groupId = -1;
        this.cachedModel = new StateRecord();
        this.cachedKey = -1;
        this.currentRecord = null;
        this.originX = 0;
        this.originY = 0;
        this.depth = 0;
        this.layerStack = new NestingStack();
        this.childRenderer = null;
        this.parent = null;
        this.pendingMark = null;
        this.pending = false;
        this.nesting = 0;
        this.viewportId = -1;
        this.pathCache = null;
        this.polygonBuffer = new PAN_CtlPolygon();
        this.rectBuffer = new PAN_Rectangle();
        this.rangeBuffer = new PAN_CtlRange();
        this.clipRangeBuffer = new PAN_CtlRange();
        this.options = options;
        this.context = context;
        this.output = output;
    }
    
    /**
     * Child renderer that takes options, accessor and output from the parent and shares the
     * parent's NestingStack, so pushes made inside a block are visible to the parent.
     */
    RecordRenderer(final RecordRenderer parent) {
        this.state = null;
        this.groupId = -1;
        this.cachedModel = new StateRecord();
        this.cachedKey = -1;
        this.currentRecord = null;
        this.originX = 0;
        this.originY = 0;
        this.depth = 0;
        this.layerStack = new NestingStack();
        this.childRenderer = null;
        this.parent = null;
        this.pendingMark = null;
        this.pending = false;
        this.nesting = 0;
        this.viewportId = -1;
        this.pathCache = null;
        this.polygonBuffer = new PAN_CtlPolygon();
        this.rectBuffer = new PAN_Rectangle();
        this.rangeBuffer = new PAN_CtlRange();
        this.clipRangeBuffer = new PAN_CtlRange();
        this.options = parent.getOptions();
        this.context = parent.getContext();
        this.output = parent.getOutput();
        this.parent = parent;
        this.layerStack = parent.getLayerStack();
    }
    
    /**
     * Like most shape overloads here, this only delegates to drawRecord, which does the
     * resolution, visibility test and item output.
     */
    public void visit(final LineRecord record) throws IOException, InterruptedException {
        this.drawRecord(record);
    }
    
    public void visit(final ImageRecord record) throws IOException, InterruptedException {
        this.drawRecord(record);
    }
    
    public void visit(final PolygonRecord record) throws IOException, InterruptedException {
        this.drawRecord(record);
    }
    
    public void visit(final PolygonRecord2 record) throws IOException, InterruptedException {
        this.drawRecord(record);
    }
    
    public void visit(final BitmapRecord record) throws IOException, InterruptedException {
        this.drawRecord(record);
    }
    
    public void visit(final RoundRectRecord record) throws IOException, InterruptedException {
        this.drawRecord(record);
    }
    
    public void visit(final EllipseRecord record) throws IOException, InterruptedException {
        this.drawRecord(record);
    }
    
    public void visit(final ChordRecord record) throws IOException, InterruptedException {
        this.drawRecord(record);
    }
    
    public void visit(final TextRecord2 record) throws IOException, InterruptedException {
        this.drawRecord(record);
    }
    
    public void visit(final TextRecord record) throws IOException, InterruptedException {
        this.drawRecord(record);
    }
    
    /**
     * Draws the record itself, then replays the handler's records recordA onward through this
     * renderer. The saved origins are restored in the finally block, even if a nested record
     * throws.
     */
    public void visit(final StringRecord record) throws IOException, InterruptedException {
        final int recordA = record.getExtraA();
        final int size = record.getExtraB();
        final int originX = this.getOriginX();
        final int originY = this.getOriginY();
        try {
            this.drawRecord(record);
            // Nested records are drawn with origin -1/-1. A mark saved meanwhile therefore packs
            // as -1 << 16 | 0xFFFF = 0xFFFFFFFF.
            this.setOriginX(-1);
            this.setOriginY(-1);
            final RecordHandler handler = this.getContext().getRecordHandler(recordA, size);
            int j = 0;
            // One ReadContext is reused for every nested record. setRecord points the renderer at
            // it, so resolveModel sees each new key.
            final ReadContext startContext = this.getContext().createReadContext();
            // Loops until the handler reports isEmpty(). Depth is set to the running record index,
            // recordA + j, before each record is resolved, so items and marks carry that index.
            while (!handler.isEmpty()) {
                this.setDepth(recordA + j++);
                handler.resolveRecord(startContext);
                this.setRecord(startContext);
                // readShape yields a record whose accept calls back into this renderer, so nested
                // records pass through the same visit overloads.
                handler.readShape(startContext).accept(this);
            }
        }
        finally {
            this.setOriginX(originX);
            this.setOriginY(originY);
        }
    }
    
    public void visit(final BrushRecord2 record) throws IOException, InterruptedException {
        // Origins, depth and group id are captured before the block reference is drawn so they can
        // be handed back to the accessor afterwards through restoreContext.
        final int originX = this.originX;
        final int originY = this.originY;
        final int depth = this.depth;
        final int currentId = this.groupId;
        final boolean visible = this.drawBlockRef(record, record.getBlockId());
        this.setDepth(depth);
        this.getContext().restoreContext(originX, originY, depth, this.currentRecord);
        this.setGroupState(currentId, this.getContext().getState(currentId));
        // The record is drawn only when drawBlockRef returned true, that is, the block exists, the
        // reference passed isVisible and no mark was saved. Block info is attached first.
        if (visible) {
            record.setBlockInfo(this.getContext().getBlockInfo(record.getBlockId()));
            this.drawRecord(record);
        }
    }
    
    public void visit(final FillRecord record) throws IOException, InterruptedException {
        // Draws the referenced block with viewport id -1. The visibility result is ignored.
        this.drawBlockRef(record, -1);
    }
    
    /**
     * Returns false if the block is missing (a mark is saved), the reference fails isVisible, or a
     * mark exists on the child or any ancestor after buildLayers. The id argument becomes the
     * child's viewport id.
     */
    private boolean drawBlockRef(final FillRecord record, final int id) throws IOException, InterruptedException {
        final int blockRefId = record.getBlockId();
        final BlockDef block = this.getContext().getBlock(blockRefId);
        if (block == null) {
            this.saveMark();
            return false;
        }
        final ReadContext rc = this.getRecord();
        final ContextState original = this.getState();
        final StateRecord rm = this.resolveModel(rc, original);
        // The false argument skips the layer test for block references; entity, xref and
        // style-flag tests still apply.
        if (!this.isVisible(record, rm, false)) {
            return false;
        }
        // When the resolved geometry id names a tile, the tile is wrapped in a LinkedGeometry,
        // transformed and registered, and styleId becomes the new geometry index. Otherwise the
        // raw id is kept.
        int styleId = rm.getGeometryId();
        final TileDef tile = this.getContext().getTile(styleId);
        if (tile != null) {
            final LinkedGeometry geom = new LinkedGeometry(tile);
            if (original != null) {
                // apply the inherited transform without its translation
                final Transform2D t = original.getTransform();
                final double xOff = t.getXOffset();
                final double yOff = t.getYOffset();
                // The offsets are saved first and written back after geom.transform, so t ends
                // with the translation it had before.
                t.setOffset(0.0, 0.0);
                geom.transform(t);
                t.setOffset(xOff, yOff);
            }
            styleId = this.getContext().addGeometry(geom);
        }
        final int minX = record.getMinX();
        final int minY = record.getMinY();
        final int maxX = record.getMaxX();
        int stateId = -1;
        // The single cached child is reused. It takes this renderer's clip nesting so that records
        // inside an open clip stay suppressed.
        final RecordRenderer child = this.getChildRenderer();
        child.nesting = this.nesting;
        child.setViewportId(id);
        // The child's previous state object is reused when there is one. Its index, three settings
        // values and transform are all overwritten below.
        ContextState current = child.getState();
        if (current == null) {
            current = new ContextState();
        }
        current.setIndex(styleId);
        current.getSettings().setValues(minX, minY, maxX);
        current.getTransform().setTransform(record.getTransform());
        // With an inherited state, mergeState composes transform and geometry into current before
        // registration. Either way the accessor assigns the stateId.
        if (original != null) {
            current = this.mergeState(original, current);
            stateId = this.getContext().addState(current);
        }
        else {
            stateId = this.getContext().addState(current);
        }
        // Items inside the block carry the block id as origin X, and any mark saved there packs it
        // into the high 16 bits.
        child.setOriginX(blockRefId);
        // A new stateId replaces the child's state and clears its cached model key. A repeated id
        // keeps the old state object.
        child.setGroupState(stateId, current);
        this.getOutput().buildLayers(this.getOptions(), block, child);
        // hasMark also looks up the parent chain, so a mark already held by this renderer makes
        // the result false as well.
        return !child.hasMark();
    }
    
    public void visit(final BoxedRecord record) throws IOException, InterruptedException {
        if (record.isFlagC()) {
            final int originY = record.getValue1();
            final int originZ = record.getValue2();
            this.getLayerStack().pushBlock(originY, originZ);
        }
        else if (record.isFlagD()) {
            this.getLayerStack().popBlock();
        }
        if (record.isFlagE()) {
            final int line = record.getValue1() - 1;
            this.getLayerStack().enterLine(line);
        }
        else if (record.isFlagF()) {
            this.getLayerStack().exitLine();
        }
    }
    
    public void visit(final PointRecord record) throws IOException, InterruptedException {
        this.drawRecord(record);
    }
    
    public void visit(final DibRecord record) throws IOException, InterruptedException {
        this.drawRecord(record);
    }
    
    public void visit(final PolyPointsRecord record) throws IOException, InterruptedException {
        this.drawRecord(record);
    }
    
    public void visit(final BrushRecord record) throws IOException, InterruptedException {
        final short brushId = record.getBrushId();
        // Brush and marker records only forward their ids to the accessor; nothing is drawn.
        this.getContext().setBrush(brushId);
    }
    
    public void visit(final MarkerRecord record) throws IOException, InterruptedException {
        final short markerId = record.getMarkerId();
        this.getContext().setMarker(markerId);
    }
    
    /**
     * Opens a clip bracket that a RegionRecord with the matching id closes. The entity's
     * visibility is pushed with the entity, and child renderers count the depth in nesting.
     */
    public void visit(final ClipRecord record) throws IOException, InterruptedException {
        final int clipId = record.getClipId();
        if (this.parent != null) {
            ++this.nesting;
        }
        final boolean pruned = this.getOptions().isEntityVisible(clipId);
        this.getContext().beginClip(clipId);
        this.getLayerStack().pushEntity(clipId, pruned);
    }
    
    public void visit(final RegionRecord record) throws IOException, InterruptedException {
        final int clipId = record.getClipId();
        if (this.parent != null) {
            --this.nesting;
        }
        this.getContext().endClip(clipId);
        this.getLayerStack().popEntity();
    }
    
    /**
     * SimpleRecord, PaletteRecord and PairBasedRecord are accepted and ignored.
     */
    public void visit(final SimpleRecord record) throws IOException, InterruptedException {
    }
    
    public void visit(final PaletteRecord record) throws IOException, InterruptedException {
    }
    
    public void visit(final CompressedDibRecord record) throws IOException, InterruptedException {
        this.drawRecord(record);
    }
    
    public void visit(final PairBasedRecord record) throws IOException, InterruptedException {
    }
    
    public void visit(final ExtTextRecord record) throws IOException, InterruptedException {
        this.drawRecord(record);
    }
    
    public void visit(final AnchorRecord record) throws IOException, InterruptedException {
        this.drawRecord(record);
    }
    
    public void visit(final EscapeRecord record) throws IOException, InterruptedException {
        this.drawRecord(record);
    }
    
    /**
     * Resolves the state model for the current ReadContext and runs the visibility tests. It then
     * opens an item and closes it with its bounds, and finally draws any linked model through the
     * child renderer.
     */
    private void drawRecord(final MetaRecord record) throws IOException, InterruptedException {
        final ReadContext rc = this.getRecord();
        final ContextState current = this.getState();
        final StateRecord rm = this.resolveModel(rc, current);
        if (!this.isVisible(record, rm, true)) {
            return;
        }
        // A child renderer skips records inside a clip bracket and records that carry their own
        // entity id.
        if (this.parent != null && (this.nesting > 0 || record.hasEntityId())) {
            return;
        }
        final int recordId = this.getGroupId();
        int entityId = Integer.MAX_VALUE;
        final ModelAccessor model = this.getContext();
        if (record.hasEntityId()) {
            // The mask clears the sign bit; for example, an entity id of -1 (0xFFFFFFFF) becomes
            // 0x7FFFFFFF.
            entityId = (record.getEntityId() & Integer.MAX_VALUE);
            model.setEntity(entityId);
        }
        else {
            // Records without their own entity id take the entity kind from the shared stack.
            entityId = this.getLayerStack().getEntityKind();
        }
        model.beginItem(this.getOriginX(), this.getOriginY(), this.getDepth(), recordId, entityId, rm.getLayerId(), this.getViewportId());
        // Without inherited state there is no transform or geometry, so computeBounds returns the
        // record's own bounds, widened only by pen width.
        final Transform2D t1 = (current != null) ? current.getTransform() : null;
        final LinkedGeometry geom = (current != null) ? model.getGeometry(current.getIndex()) : null;
        final StateStyle style = model.getStyle(rm);
        final PAN_Rectangle bounds = this.computeBounds(record, t1, geom, style);
        if (bounds != null) {
            // When a clip shape exists, its bounds and the item bounds are loaded into two range
            // buffers, and range3's min and max after intersection become the new frame of bounds.
            final PAN_Shape region = model.getClipShape(rm, null);
            if (region != null) {
                final PAN_Rectangle regionBounds = region.getBounds();
                final PAN_CtlRange range2 = this.getClipRangeBuffer();
                range2.setRange(regionBounds);
                final PAN_CtlRange range3 = this.getRangeBuffer();
                range3.setRange(bounds);
                range3.intersection(range2, range3);
                bounds.setFrameFromDiagonal(range3.min, range3.max);
            }
        }
        // Called for every item that reached beginItem, including when bounds is null because the
        // record reports none.
        model.endItem(bounds, this.getViewportId());
        // A link id of -1 means no link. Otherwise the link's target block is drawn by the child
        // after this item is closed.
        if (rm.getLinkId() != -1) {
            this.drawModelById(this.getContext().getLink(rm.getLinkId()).getTargetId());
        }
    }
    
    /**
     * Draws a linked block through the child renderer, using the block id as both viewport id and
     * origin X. A missing block saves a mark instead.
     */
    private void drawModelById(final int originRef) throws IOException, InterruptedException {
        final BlockDef block = this.getContext().getBlock(originRef);
        if (block == null) {
            this.saveMark();
            return;
        }
        final RecordRenderer child = this.getChildRenderer();
        child.setViewportId(originRef);
        child.setOriginX(originRef);
        this.getOutput().buildLayers(this.getOptions(), block, child);
    }
    
    /**
     * Returns false at the first failed test, in this order: entity, layer (only when layered is
     * true), xref line, then style flags. A record without its own entity id passes the entity
     * test only while the stack reports isEntityHidden() as true.
     */
    private boolean isVisible(final MetaRecord record, final StateRecord rm, final boolean layered) {
        if (!this.getLayerStack().isEntityHidden() && !record.hasEntityId()) {
            return false;
        }
        if (record.hasEntityId() && !this.getOptions().isEntityVisible(record.getEntityId())) {
            return false;
        }
        if (layered && !this.isLayerVisible(rm.getViewportId(), rm.getLayerId())) {
            return false;
        }
        // A line index of zero or more means the record sits inside a line entered by a
        // BoxedRecord. It needs xrefs shown, a known xref, and a nonzero xref state. An unknown
        // xref also saves a mark.
        final int csLayer = this.getLayerStack().getCurrentLine();
        if (csLayer >= 0) {
            if (!this.getOptions().showsXrefs()) {
                return false;
            }
            final PAN_XREF lx = this.getOptions().getXref(csLayer);
            if (lx == null) {
                this.saveMark();
                return false;
            }
            if (lx.getState() == 0) {
                return false;
            }
        }
        return this.isStyleVisible(rm.getFlags());
    }
    
    /**
     * Layer id -1, or options that ignore layers, always pass. A missing layer passes only when
     * the root block is loaded; in that case an error is logged, and otherwise a mark is saved.
     */
    private boolean isLayerVisible(final byte vportId, final short layerId) {
        final DisplayContext opts = this.getOptions();
        if (opts.ignoresLayers() || layerId == -1) {
            return true;
        }
        // Widens the short without sign extension; for example, (short)-2 becomes 65534. The value
        // -1 has already returned above.
        final int lid = layerId & 0xFFFF;
        final PAN_LAYER layer = opts.getLayer(vportId, lid);
        if (layer == null) {
            final boolean exists = this.isRootSent();
            if (!exists) {
                this.saveMark();
            }
            Messages.error("Layer #" + lid + " in viewport #" + vportId + (exists ? " was not sent" : " is not yet sent"));
            return exists;
        }
        // With frozen checking on, the layer must be thawed. So must every known layer named by a
        // block entry on the stack, checked from innermost (depth - 1) down to 0; entries of -1
        // and unknown layers are skipped.
        if (opts.checksFrozenLayers()) {
            if (!layer.getThawedState()) {
                return false;
            }
            final NestingStack stack = this.getLayerStack();
            for (int lvl = stack.getBlockDepth(); lvl > 0; --lvl) {
                final int xl = stack.getBlockLine(lvl - 1);
                if (xl != -1) {
                    final PAN_LAYER ll = opts.getLayer(vportId, xl);
                    if (ll != null && !ll.getThawedState()) {
                        return false;
                    }
                }
            }
        }
        return layer.getState() != 0;
    }
    
    /**
     * Reports whether block 0 exists on the accessor and is loaded; a null accessor counts as not
     * sent.
     */
    private boolean isRootSent() {
        final ModelAccessor model = this.getContext();
        if (model == null) {
            return false;
        }
        final BlockDef block = model.getBlock(0);
        return block != null && block.isLoaded();
    }
    
    /**
     * Tests bits 8 and 9 first. In strict mode, only the pair 0x30 is then checked: it hides the
     * record when the pair equals 0x20, and bits 0, 1 and 3 are not tested.
     */
    private boolean isStyleVisible(final short colorFlags) {
        final DisplayContext opts = this.getOptions();
        if (!opts.allowsBit8() && (colorFlags & 0x100) != 0x0) {
            return false;
        }
        if (!opts.allowsBit9() && (colorFlags & 0x200) != 0x0) {
            return false;
        }
        if (opts.isStrictMode()) {
            return (colorFlags & 0x30) != 0x20;
        }
        // Outside strict mode, any bit of 0x30 requires allowsBits4And5. Then 0x20 must be set, or
        // 0x10 if prefersBit4. For example, flags 0x20 with prefersBit4 return false, while 0x30
        // passes.
        if ((colorFlags & 0x30) != 0x0) {
            if (!opts.allowsBits4And5()) {
                return false;
            }
            if (!opts.prefersBit4()) {
                if ((colorFlags & 0x20) == 0x0) {
                    return false;
                }
            }
            else if ((colorFlags & 0x10) == 0x0) {
                return false;
            }
        }
        if (!opts.allowsBit0() && (colorFlags & 0x1) != 0x0) {
            return false;
        }
        if (!opts.allowsBit1() && (colorFlags & 0x2) != 0x0) {
            return false;
        }
        if (!opts.showsXrefs() && (colorFlags & 0x8) != 0x0) {
            return false;
        }
        return true;
    }
    
    private ModelAccessor getContext() {
        return this.context;
    }
    
    /**
     * Acts only when the id changes. It swaps the state and clears cachedKey so the next
     * resolveModel re-resolves against the new state.
     */
    private void setGroupState(final int id, final ContextState current) {
        if (id != this.groupId) {
            this.groupId = id;
            this.state = current;
            this.cachedKey = -1;
        }
    }
    
    private ContextState getState() {
        return this.state;
    }
    
    private ReadContext getRecord() {
        return this.currentRecord;
    }
    
    void setRecord(final ReadContext context) {
        this.currentRecord = context;
    }
    
    void setOriginX(final int originX) {
        this.originX = originX;
    }
    
    private int getOriginX() {
        return this.originX;
    }
    
    void setOriginY(final int originY) {
        this.originY = originY;
    }
    
    private int getOriginY() {
        return this.originY;
    }
    
    void setDepth(final int depth) {
        this.depth = depth;
    }
    
    private int getDepth() {
        return this.depth;
    }
    
    private int getGroupId() {
        return this.groupId;
    }
    
    private DisplayContext getOptions() {
        return this.options;
    }
    
    void setOptions(final DisplayContext options) {
        this.options = options;
    }
    
    /**
     * Created on first use and then kept, so each level has exactly one child, reconfigured for
     * every block it draws.
     */
    private RecordRenderer getChildRenderer() {
        if (this.childRenderer == null) {
            this.childRenderer = new RecordRenderer(this);
        }
        return this.childRenderer;
    }
    
    private DisplayListBuilder getOutput() {
        return this.output;
    }
    
    private NestingStack getLayerStack() {
        return this.layerStack;
    }
    
    /**
     * Returns the saved mark only after requestRestore has set pending, and clears both. Otherwise
     * it returns null and leaves the mark in place.
     */
    final RecordProxy takePendingMark() {
        RecordProxy result = null;
        if (this.pending) {
            this.pending = false;
            result = this.pendingMark;
            this.pendingMark = null;
        }
        return result;
    }
    
    /**
     * Keeps only the first mark: if this renderer or any ancestor already has one, nothing is
     * saved. Origin X 5 with origin Y -1 packs to 5 << 16 | 0xFFFF = 0x5FFFF. The parent chain is
     * marked too.
     */
    final void saveMark() {
        if (!this.hasMark()) {
            final RecordProxy mark = new RecordProxy();
            // origin X in the high half, origin Y in the low 16 bits
            mark.set(this.getOriginX() << 16 | (this.getOriginY() & 0xFFFF), this.getDepth(), -1, Integer.MAX_VALUE);
            this.pendingMark = mark;
            if (this.parent != null) {
                this.parent.saveMark();
            }
        }
    }
    
    final boolean hasMark() {
        return this.pendingMark != null || (this.parent != null && this.parent.hasMark());
    }
    
    /**
     * Sets pending only when this renderer holds its own mark, then passes the request down to the
     * child, which applies the same test.
     */
    final void requestRestore() {
        if (this.pendingMark != null) {
            this.pending = true;
            if (this.childRenderer != null) {
                this.childRenderer.requestRestore();
            }
        }
    }
    
    private LinkedGeometry getPathCache() {
        if (this.pathCache == null) {
            this.pathCache = new LinkedGeometry();
        }
        return this.pathCache;
    }
    
    /**
     * Composes the inherited transform into the child state. With both geometry ids valid, the
     * inherited chain is copied into the reused path cache, the child's chain is linked after its
     * tail, and the combined chain is registered as the new index. The cache object itself is what
     * is registered, so the next merge starts a new one.
     */
    private ContextState mergeState(final ContextState up, final ContextState down) throws IOException {
        final int refInfo = down.getIndex();
        // The child's transform is composed with the inherited one before the indices are
        // combined.
        down.getTransform().applyTransform(up.getTransform());
        // A child without geometry (negative index) inherits the parent's index. The chain join
        // below runs only when both indices are zero or more.
        if (refInfo < 0) {
            down.setIndex(up.getIndex());
        }
        if (up.getIndex() >= 0 && refInfo >= 0) {
            final LinkedGeometry head = this.getPathCache();
            head.copyFrom(this.getContext().getGeometry(up.getIndex()));
            final LinkedGeometry tail = this.getContext().getGeometry(refInfo);
            // append the child's geometry chain after the last element of the inherited one
            LinkedGeometry adv;
            LinkedGeometry focus;
            // Walks to the last node of the copied inherited chain; focus ends on the node whose
            // next is null.
            for (focus = (adv = head), adv = adv.getNext(); adv != null; focus = adv, adv = adv.getNext()) {}
            focus.setNext(tail);
            down.setIndex(this.getContext().addGeometry(head));
            this.pathCache = null;
        }
        return down;
    }
    
    /**
     * Resolution happens only when the ReadContext key changes, so consecutive records with the
     * same key share one model. setGroupState clears the key whenever the inherited state changes.
     */
    private StateRecord resolveModel(final ReadContext rc, final ContextState current) {
        final int key = rc.getKey();
        if (key != this.cachedKey) {
            this.cachedModel = this.getContext().resolveStateRecord(rc, current, this.cachedModel);
            this.cachedKey = key;
        }
        return this.cachedModel;
    }
    
    private PAN_Rectangle getRectBuffer() {
        return this.rectBuffer;
    }
    
    private PAN_CtlPolygon getPolygonBuffer() {
        return this.polygonBuffer;
    }
    
    private PAN_CtlRange getRangeBuffer() {
        return this.rangeBuffer;
    }
    
    private PAN_CtlRange getClipRangeBuffer() {
        return this.clipRangeBuffer;
    }
    
    /**
     * Takes the record's bounds into the rect buffer, or returns null when the record has none.
     * With a transform, the rectangle becomes a polygon, is transformed in place and is boxed
     * again. With a geometry chain as well, that box is passed through path.getRange.
     */
    private PAN_Rectangle computeBounds(final MetaRecord record, final Transform2D t, final LinkedGeometry path, final StateStyle modes) throws IOException, InterruptedException {
        PAN_Rectangle bufStep1 = this.getRectBuffer();
        final PAN_CtlPolygon bufPoly = this.getPolygonBuffer();
        bufStep1 = record.getBounds(bufStep1);
        if (bufStep1 != null && t != null) {
            if (path != null) {
                final PAN_CtlPolygon bufStep2 = bufStep1.to2DPolygon(bufPoly);
                bufStep1 = t.transform(bufStep2, bufStep2).getBounds(bufStep1);
                final PAN_CtlRange bufStep3 = this.getRangeBuffer();
                bufStep3.setRange(bufStep1);
                final PAN_CtlRange bufStep4 = path.getRange(bufStep3);
                bufStep1.setRectangle(bufStep4.min.x, bufStep4.min.y, bufStep4.width(), bufStep4.height());
            }
            else {
                final PAN_CtlPolygon bufStep2 = bufStep1.to2DPolygon(bufPoly);
                bufStep1 = t.transform(bufStep2, bufStep2).getBounds(bufStep1);
            }
        }
        // A non-fixed pen widens each side by half its width, divided by the transform scale; for
        // example, pen 4 at scale 2 gives 2, so the box grows by 1.
        if (bufStep1 != null && modes != null && !modes.isFixedWidth()) {
            double pensize = modes.getPenWidth();
            if (t != null) {
                pensize /= t.getScaleDouble();
            }
            if (pensize > 0.0 && bufStep1 != null) {
                bufStep1.expand(pensize * 0.5);
            }
        }
        return bufStep1;
    }
    
    private int getViewportId() {
        return this.viewportId;
    }
    
    private void setViewportId(final int viewportId) {
        this.viewportId = viewportId;
    }
}
