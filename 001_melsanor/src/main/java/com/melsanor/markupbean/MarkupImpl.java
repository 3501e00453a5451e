/*
 * Holds one markup document as an ordered list of layers and converts it to and from a binary
 * stream. read parses the file sections with MarkupReader and builds the layers. It then decodes
 * entities one at a time with MarkupEntityReader and places each on the layer its index names, or
 * on the active layer. write buffers the header, settings, palette, layers, entities, user data
 * and an extended version number, then puts in front of them a fixed header whose offsets point
 * into that buffer. Layer additions, removals and active-layer changes become operations on an
 * undo stack whose cursor undo and redo move. Each push is reported to the owning MarkupBean, and
 * modification is detected by comparing the stack top with a mark saved when the markup is flagged
 * unmodified.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.Property;
import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;
import com.melsanor.markupbean.convert.ConvertibleMarkup;
import com.melsanor.markupbean.convert.FontRecord;
import com.melsanor.markupbean.convert.GenericAttribute;
import com.melsanor.markupbean.convert.MarkupReader;
import com.melsanor.markupbean.convert.MarkupAttributes;
import com.melsanor.util.Messages;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Acts as the markup document, as its own undo history for layer-level operations and as the
 * converter between the in-memory layers and the binary markup format.
 */
class MarkupImpl implements Markup, Undoable, ConvertibleMarkup {
    private MarkupBean markupBean = null;
    private String name = null;
    private boolean visible = true;
    private boolean readOnly = false;
    private boolean modified = false;
    private boolean standardRotation = true;
    private String[] title = null;
    private String[] markupInformation = null;
    /**
     * Layer order is both drawing order (index 0 first) and the layer number written with each
     * entity, which read maps back by index.
     */
    private Vector layers = new Vector();
    /**
     * Is either null or one of the elements of layers, and is kept that way by
     * removeLayerInternal, which falls back to the last layer when the active one is removed.
     */
    private MarkupLayerImpl activeLayer = null;
    /**
     * Starts non-null and setBaseFileInformation ignores null, so the null branch in
     * getBaseFileInformation is never taken from the code shown here.
     */
    private PlacementInfo baseFileInfo = new PlacementInfo();
    private Property property = null;
    /**
     * Holds LayerOperation objects, oldest first; entries at indices below undoIndex have been
     * applied, and those at or above it can be redone.
     */
    private Vector undoStack = new Vector();
    /**
     * Counts the applied operations, so undoIndex - 1 is the top operation that undo reverts and
     * undoIndex is the one redo reapplies.
     */
    private int undoIndex = 0;
    /**
     * Values are either raw byte arrays or objects that a user data handler registered on the bean
     * can turn into bytes; writeUserData skips any other value.
     */
    private Hashtable userData = new Hashtable();
    /**
     * Is set only by read and stays null for markups built in memory, in which case
     * getMarkupSettings returns null.
     */
    private MarkupAttributes fileSettings = null;

    /**
     * Ids handed out by allocateId start at 1, and ensureIdAbove keeps them above any id that has
     * already been seen.
     */
    private int nextId = 1;

    /**
     * The undo stack entry that was on top when the markup was last flagged unmodified; it is
     * compared by identity, not by equality.
     */
    private Object undoMark = null;


    public MarkupImpl(MarkupBean markupBean) {
        this(markupBean, false);
    }

    /**
     * With addDefaultLayer, the new layer is appended and becomes active because no layer is
     * active yet; insertLayer pushes no undo entry, so the fresh markup has an empty history.
     */
    public MarkupImpl(MarkupBean markupBean, boolean addDefaultLayer) {
        this.markupBean = markupBean;
        if (addDefaultLayer) insertLayer(new MarkupLayerImpl(this), -1);
    }

    public MarkupImpl(MarkupImpl original) {
        this(original.markupBean, original);
    }

    /**
     * Copies the markup's state into a new instance owned by the given bean; the undo history,
     * modified flag, property, file settings and id counter start fresh and are not taken from the
     * original.
     */
    public MarkupImpl(MarkupBean markupBean, MarkupImpl original) {
        this.markupBean = markupBean;

        if (original.name != null) this.name = new String(original.name);
        this.visible = original.visible;
        this.readOnly = original.readOnly;
        this.standardRotation = original.standardRotation;

        if (original.title != null) {
            int length = original.title.length;
            this.title = new String[length];
            System.arraycopy(original.title, 0, title, 0, length);
        }

        if (original.markupInformation != null) {
            int length = original.markupInformation.length;
            this.markupInformation = new String[length];
            System.arraycopy(original.markupInformation, 0, markupInformation, 0, length);
        }

        // Each copied layer is built with this markup as its owner, so the copies belong to the
        // new markup and not to the original.
        this.layers = copyLayers(original.layers);
        // The active layer is found by position, so the copy's active layer is the copy at the
        // same index; when the original has none, indexOf returns -1 and activeLayer stays null.
        int activeIndex = original.layers.indexOf(original.activeLayer);
        if (activeIndex >= 0) this.activeLayer = (MarkupLayerImpl) this.layers.elementAt(activeIndex);
        this.baseFileInfo = new PlacementInfo(original.baseFileInfo);

        // Only the table is new: setUserData stores the same value objects, so the two markups
        // share any mutable user data values.
        for (Enumeration enumeration = original.userData.keys();
             enumeration.hasMoreElements();) {
            String key = (String) enumeration.nextElement();
            setUserData(key, original.userData.get(key));
        }
    }

    /**
     * Keeps the source order, which matters because layer indices are written into the file and
     * used by active-layer lookups.
     */
    private Vector copyLayers(Vector layers) {
        int size = layers.size();
        Vector copyLayers = new Vector(size);
        for (int i = 0; i < size; i++) {
            MarkupLayerImpl layer = (MarkupLayerImpl) layers.elementAt(i);
            copyLayers.addElement(new MarkupLayerImpl(this, layer));
        }
        return copyLayers;
    }

    MarkupBean getMarkupBean() {
        return markupBean;
    }

    /**
     * Stores a new PlacementInfo built from the argument instead of the caller's instance; a null
     * argument leaves the current info unchanged.
     */
    public void setBaseFileInformation(PlacementInfo info) {
        if (info == null) return;
        baseFileInfo = new PlacementInfo(info);
    }

    /**
     * Returns a new PlacementInfo built from the stored one, so writeHeader and other callers work
     * on their own instance.
     */
    public PlacementInfo getBaseFileInformation() {
        if (baseFileInfo != null) return new PlacementInfo(baseFileInfo);
        return null;
    }

    public String[] getTitle() {
        return title;
    }

    /**
     * Keeps the caller's array itself, and getTitle returns that same array.
     */
    public void setTitle(String[] title) {
        this.title = title;
    }


    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setMarkupInformation(String[] descriptions) {
        this.markupInformation = descriptions;
    }

    public String[] getMarkupInformation() {
        return markupInformation;
    }

    /**
     * Returns null, not an empty array, when there are no layers; otherwise the entries follow
     * layer order.
     */
    public PAN_LAYER[] getLayersInformation() {
        PAN_LAYER[] layersInfo = null;
        int layerCount = getLayersCount();
        if (layerCount > 0) {
            layersInfo = new PAN_LAYER[layerCount];
            for (int i = 0; i < layerCount; i++) {
                layersInfo[i] = ((MarkupLayerImpl)layers.elementAt(i)).getInformation();
            }
        }
        return layersInfo;
    }

    public void setLayersInformation(PAN_LAYER[] layersInformation) {

    }

    public int getLayersCount() {
        if (layers == null) return 0;
        return layers.size();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setReadOnly(boolean value) {
        readOnly = value;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Setting false records the current undo position of the markup and of every layer as the new
     * baseline, so isModified turns false until another operation is pushed.
     */
    public void setModified(boolean value) {
        modified = value;
        if (!modified) {
            saveUndoMark();
            for (int i = 0; i < layers.size(); i++) {
                MarkupLayerImpl layer = (MarkupLayerImpl) layers.elementAt(i);
                layer.captureLastUndo();
            }
        }
    }

    /**
     * With undoIndex 0 there is no applied operation, so the mark is null, which hasUndoChanged
     * then compares against a null top.
     */
    void saveUndoMark() {
        undoMark = null;
        int topIndex = undoIndex - 1;
        if (topIndex >= 0)
            undoMark = undoStack.elementAt(topIndex);
    }

    /**
     * Example: push A and flag unmodified (mark = A), then push B, and the top B differs from A,
     * so this returns true; after one undo the top is A again and it returns false.
     */
    private boolean hasUndoChanged() {
        Object top = null;
        int topIndex = undoIndex - 1;
        if (topIndex >= 0)
            top = undoStack.elementAt(topIndex);
        return undoMark != top;
    }

    /**
     * The markup counts as modified when the flag is set, when its own undo position has moved
     * since the mark, or when any layer reports the same about its own history.
     */
    public boolean isModified() {
        if (modified) return true;
        if (hasUndoChanged()) return true;
        for (int i = 0; i < layers.size(); i++) {
            MarkupLayerImpl layer = (MarkupLayerImpl) layers.elementAt(i);
            if (layer.hasUndoChanged()) return true;
        }
        return false;
    }

    /**
     * Returns true for a markup with no layers, or one whose every layer reports isPointerOnly.
     */
    public boolean isEmpty() {
        boolean empty = true;

        for (int i = 0; i < layers.size(); i++) {
            MarkupLayerImpl layer = (MarkupLayerImpl) layers.elementAt(i);
            if (!layer.isPointerOnly()) {
                empty = false;
                break;
            }
        }

        return empty;
    }

    /**
     * Reads the scale from the bean's current base file info, not from this markup's own
     * baseFileInfo; getUnits does the same, while calibration uses the markup's own field.
     */
    public PAN_CtlPoint getScale() {
        return markupBean.getBaseFileInfo().scale;
    }

    public void setCalibration(double calibration) {
        baseFileInfo.calibration = calibration;
    }

    public double getCalibration() {
        return baseFileInfo.calibration;
    }

    public int getUnits() {
        return markupBean.getBaseFileInfo().units;
    }

    /**
     * Copies the given file parameters into this markup's own placement info.
     */
    public void setParameters(PAN_CtlFileInfo.Ins parameters) {
        baseFileInfo.setFromFileInfo(parameters);
    }

    public MarkupLayer createLayer() {
        return createLayer(false);
    }

    public MarkupLayer createLayer(boolean readOnly) {
        return createLayer(readOnly, true);
    }

    /**
     * recordUndo is passed down to insertLayerAt, where it only decides whether the new layer may
     * become active when none is; addLayer pushes the undo entry for any inserted layer that is
     * not read-only.
     */
    public MarkupLayer createLayer(boolean readOnly, boolean recordUndo) {
        MarkupLayer layer = new MarkupLayerImpl(this);
        layer.setReadOnly(readOnly);
        addLayer(layer, recordUndo);
        return layer;
    }

    public MarkupLayer createLayer(PAN_LAYER layerInfo) {
        return createLayer(layerInfo, true);
    }

    /**
     * The layer is built from the given layer description and then appended, the same way as the
     * other createLayer overloads.
     */
    public MarkupLayer createLayer(PAN_LAYER layerInfo, boolean recordUndo) {
        MarkupLayer layer = new MarkupLayerImpl(this, layerInfo);
        addLayer(layer, recordUndo);
        return layer;
    }

    /**
     * Returns null when the index is outside the list; the failure is logged through
     * Messages.error and nothing is thrown.
     */
    private MarkupLayerImpl getLayerAt(int index) {
        if (layers == null) return null;

        try {
            return (MarkupLayerImpl) layers.elementAt(index);
        } catch (Exception ex) {
            Messages.error("Layer index out of bounds", ex);
        }

        return null;
    }

    public void addLayer(MarkupLayer layer) {
        addLayer(layer, true);
    }

    /**
     * A layer that is not a MarkupLayerImpl leaves index at -1, so it is neither added nor
     * recorded.
     */
    public void addLayer(MarkupLayer layer, boolean recordUndo) {
        int index = -1;
        if (layer instanceof MarkupLayerImpl) {
            index = insertLayerAt((MarkupLayerImpl) layer, -1, recordUndo);
        }
        // Read-only layers are appended without an undo entry and without setting the modified
        // flag.
        if (index >= 0 && !layer.isReadOnly()) {
            try {
                EntityMembershipOperation undo = new EntityMembershipOperation((MarkupLayerImpl) layer, index);
                pushUndo(undo);
                setModified(true);
            } catch (Exception ex) {
                Messages.error("Unable to create undo object", ex);
            }
        }
    }

    int insertLayer(MarkupLayerImpl layer, int index) {
        return insertLayerAt(layer, index, true);
    }

    /**
     * Any index outside 0..size-1, including -1 or exactly size, appends the layer; the returned
     * value is its position, or -1 if the insertion threw.
     */
    int insertLayerAt(MarkupLayerImpl layer, int index, boolean recordUndo) {
        int result = -1;
        try {
            if (index >= 0 && index < layers.size()) {
                result = index;
                layers.insertElementAt(layer, index);
            } else {
                layers.addElement(layer);
                result = layers.indexOf(layer);
            }

            // The first layer inserted while none is active becomes active, except when recordUndo
            // is false.
            if (activeLayer == null && recordUndo) activeLayer = layer;
        } catch (Exception e) {
            Messages.error("Can not insert the markup layer", e);
        }

        return result;
    }

    /**
     * Null is accepted and clears the active layer; other MarkupLayer types are ignored, and
     * choosing the layer that is already active records nothing.
     */
    public void setActiveLayer(MarkupLayer layer) {
        if ((layer instanceof MarkupLayerImpl) || (layer == null)) {
            if (activeLayer != layer) {
                // The previous and new layers are captured before assignment so that the undo
                // operation can switch back and forth between them.
                MarkupLayerImpl nl = activeLayer;
                MarkupLayerImpl nr = (MarkupLayerImpl) layer;
                if (assignActiveLayer(nr)) {
                    try {
                        pushUndo(new ActiveLayerChangeOperation(nl, nr));
                        setModified(true);
                    } catch (Exception ex) {
                        Messages.error("Unable to create undo object", ex);
                    }
                }
            }
        }
    }

    /**
     * Sets the field without any checks and always reports success.
     */
    boolean assignActiveLayer(MarkupLayerImpl layer) {
        activeLayer = layer;
        return true;
    }

    public MarkupLayer getActiveLayer() {
        return activeLayer;
    }

    /**
     * Falls back to the last, topmost layer in the list, or to null when the list is empty.
     */
    private void resetActiveLayer() {
        if (layers != null) {
            int index = layers.size();
            if (index > 0) {
                activeLayer = (MarkupLayerImpl) layers.elementAt(index - 1);
                return;
            }
        }

        activeLayer = null;
    }

    /**
     * Doesn't check to see if DELETEABLE flag is set
     * Doesn't store undo information
     */
    int removeLayerInternal(MarkupLayerImpl layer) {
        // The index is taken before removal, so it is the slot the undo operation needs for
        // reinsertion; a layer not in the list yields -1 and the removal changes nothing.
        int index = -1;
        try {
            index = layers.indexOf(layer);
            layers.removeElement(layer);
            if (activeLayer == layer)
                resetActiveLayer();
        } catch (Exception ex) {
            Messages.error("Error while delete layer.", ex);
        }

        return index;
    }

    /**
     * Removes whatever layer is active; with no active layer the instanceof check fails and false
     * is returned.
     */
    public boolean removeLayer() {
        boolean success;
        success = removeLayer(getActiveLayer());
        return success;
    }

    /**
     * Returns true only when the layer was found and removed; an undo entry recording its former
     * index is pushed in that case.
     */
    public boolean removeLayer(MarkupLayer layer) {
        boolean success;
        int index = -1;

        if (layer instanceof MarkupLayerImpl) {
            index = removeLayerInternal((MarkupLayerImpl) layer);
        }
        if (index >= 0) {
            try {
                LayerRemovalOperation undo = new LayerRemovalOperation((MarkupLayerImpl) layer, index);
                pushUndo(undo);
                setModified(true);
            } catch (Exception ex) {
                Messages.error("Unable to create undo object", ex);
            }
        }
        success = (index >= 0);

        return success;
    }

    /**
     * Removes all entities from every layer that is not read-only and keeps read-only layers
     * intact; returns false only when there is no layer list.
     */
    boolean clearLayerFlags() {
        if (layers == null) return false;
        for (int i = 0; i < layers.size(); i++) {
            MarkupLayerImpl layer = (MarkupLayerImpl) layers.elementAt(i);
            if (!layer.isReadOnly())
                layer.removeAllEntities();
        }
        return true;
    }

    /**
     * Each call builds a new array that holds the same layer objects, so reordering the array does
     * not affect the markup.
     */
    public MarkupLayer[] getLayers() {
        if (layers == null) return null;

        MarkupLayer markupLayers[] = new MarkupLayer[layers.size()];
        for (int i = 0; i < layers.size(); i++) {
            markupLayers[i] = (MarkupLayer) layers.elementAt(i);
        }

        return markupLayers;
    }

    public boolean isValidLayer(MarkupLayer layer) {
        return layers.contains(layer);
    }

    /**
     * The first non-null layer range becomes the accumulator, and later ranges are merged into it
     * with add; the result is null when no layer reports a bounding rectangle.
     */
    public PAN_CtlRange getExtents() {
        PAN_CtlRange extents = null;
        for (int i = 0; i < layers.size(); i++) {
            MarkupLayerImpl layer = (MarkupLayerImpl) layers.elementAt(i);
            PAN_CtlRange layerExtents = layer.getBoundingRect();
            if (layerExtents != null) {
                if (extents == null)
                    extents = layerExtents;
                else
                    extents.add(layerExtents);
            }
        }
        return extents;
    }

    /**
     * Works like getExtents but merges only the per-page rectangles that each layer reports for
     * the given page.
     */
    public PAN_CtlRange getExtents(int page) {
        PAN_CtlRange extents = null;
        for (int i = 0; i < layers.size(); i++) {
            MarkupLayerImpl layer = (MarkupLayerImpl) layers.elementAt(i);
            PAN_CtlRange range = layer.getPageRect(page);
            if (range != null) {
                if (extents == null)
                    extents = range;
                else
                    extents.add(range);
            }
        }
        return extents;
    }

    /**
     * The vector is passed through each layer in turn, which may create it or append to it; with
     * no layers the result is null.
     */
    public Vector selectEntities(PAN_CtlRange range, int controlFlags) {
        Vector vector = null;

        for (int i = 0; i < layers.size(); i++) {
            MarkupLayerImpl layer = (MarkupLayerImpl) layers.elementAt(i);
            vector = layer.collectEntitiesInRange(range, controlFlags, vector);
        }

        return vector;
    }

    /**
     * Returns null when the markup is hidden or nothing lies under the point; otherwise the pair
     * names the layer that owns the hit entity.
     */
    public LayerEntityPair selectEntity(PAN_CtlPoint point, int controlFlags) {
        if (!isVisible()) return null;

        // A single result object is reused across both passes and is returned as soon as an entity
        // is found.
        LayerEntityPair result = new LayerEntityPair();

        // first check the editable visible layers, from top down.
        for (int i = layers.size() - 1; i >= 0; i--) {
            MarkupLayerImpl layer = (MarkupLayerImpl) layers.elementAt(i);
            if (!layer.isReadOnly() && layer.isVisible()) {
                result.layer = layer;
                result.entity = layer.getEntityAt(point, controlFlags);
                if (result.entity != null) return result;
            }
        }

        // then go through all visible layers, read-only ones included.
        for (int i = layers.size() - 1; i >= 0; i--) {
            MarkupLayerImpl layer = (MarkupLayerImpl) layers.elementAt(i);
            if (layer.isVisible()) {
                result.layer = layer;
                result.entity = layer.getEntityAt(point, controlFlags);
                if (result.entity != null) return result;
            }
        }

        return null;
    }

    public boolean isReached(PAN_CtlRange range) {
        return false;
    }

    public boolean isHit(PAN_CtlPoint point) {
        return false;
    }

    /**
     * Layers are drawn in list order, so later layers paint over earlier ones; a layer holding a
     * pointer is held back and drawn after all the others so that it ends up on top.
     */
    public void draw(CGraphics2D g2d, int controlFlags) {
        MarkupLayerImpl pointer = null;
        for (int i = 0; i < layers.size(); i++) {
            MarkupLayerImpl layer = (MarkupLayerImpl) layers.elementAt(i);
            if (layer.getPointer() != null) {
                pointer = layer;
            } else {
                layer.draw(g2d, controlFlags);
            }
        }

        if (pointer != null)
            pointer.draw(g2d, controlFlags);
    }

    /**
     * Empties this markup's stack and every layer's history, then flags the markup unmodified,
     * which leaves the undo mark at null.
     */
    void clearUndoHistory() {
        undoStack.removeAllElements();
        undoIndex = 0;
        for (int i = 0; i < getLayersCount(); i++)
            getLayerAt(i).clearUndo();
        setModified(false);
    }

    public boolean canUndo() {
        return false;
    }

    /**
     * Any entries at or above undoIndex are redo history and are discarded before the new
     * operation is appended.
     */
    void pushUndo(LayerOperation undoOp) {
        // Example: size 5 with undoIndex 3 removes indices 4 and 3, appends the new operation at
        // index 3 and leaves undoIndex at 4.
        for (int i = undoStack.size() - 1; i >= 0; i--) {
            if (i >= undoIndex) undoStack.removeElementAt(i);
            else break;
        }

        undoStack.addElement(undoOp);
        undoIndex = undoStack.size();
        // The bean is told about every push so that it can track this markup as the source of the
        // latest undoable action.
        getMarkupBean().recordUndoAction(this);
    }


    /**
     * Reverts the operation just below the cursor and moves the cursor down; with nothing applied
     * it does nothing, and it returns null in every case.
     */
    public UndoAction[] undo() {
        int topIndex = undoIndex - 1;
        if (topIndex >= 0 && topIndex < undoStack.size()) {
            LayerOperation undoOp = (LayerOperation) undoStack.elementAt(topIndex);
            undoOp.undo();
            undoIndex--;
        }
        return null;
    }

    /**
     * Reapplies the operation at the cursor; the cursor advances even when redo reports failure,
     * which is only logged.
     */
    public UndoAction[] redo() {
        int nextIndex = undoIndex;
        if (nextIndex >= 0 && nextIndex < undoStack.size()) {
            LayerOperation undoOp = (LayerOperation) undoStack.elementAt(nextIndex);
            if (!undoOp.redo()) {
                Messages.msg(new StringBuffer().append("Unable to redo ").append(undoOp).toString());
            }
            undoIndex++;
        }
        return null;
    }


    /**
     * Builds an entity and its children from the reader's decoded fields without adding it to any
     * layer; returns null when the reader produced no entity.
     */
    private MarkupEntityImpl createEntity(MarkupEntityReader reader, MarkupReader markupReader) {
        MarkupLayerImpl layer = null;
        MarkupEntityImpl entity = reader.getEntity();

        if (entity != null) {
            // The reader's arrow-size field carries the rotation angle here; text and leader
            // angles are negated, which mirrors the negation in writeEntityAttributes.
            double angle = reader.getArrowSize();

            // set the flip for strings
            boolean isFlipable = (entity instanceof MarkupText) || (entity instanceof MarkupLeader);
            if (isFlipable) angle = -angle;
            entity.setRotationAngle(angle);

            entity.setAuthorName(reader.getFontName());

            entity.setModificationDate(reader.getTimestamp());

            entity.setSessionInfo(reader.getLabel());

            entity.setViewState(reader.getViewState());

            int style = reader.getStyle();
            entity.setDetailLevel(style);
            // For type 9 the entity is treated as a MarkupNote and has its index appended to its
            // name when the style value is not a valid index for it.
            if (entity.getEntityType() == 9) {
                if (!((MarkupNote) entity).isValidIndex(style)) ((MarkupNote) entity).appendIndexToName();
            } else if ("ude_3dlder.dll".equals(entity.getUDEName()) && entity instanceof Markup3DNote) {
                if (!(((Markup3DNote) entity).isNoteFlagSet(style)))
                    ((Markup3DNote) entity).activateNote();
            }
            entity.setGenericAttributes(reader.getAttributes());

            // copy generic user info from the reader
            Enumeration enumeration = reader.getExtraData().keys();
            while (enumeration.hasMoreElements()) {
                String key = (String) enumeration.nextElement();
                entity.setUserData(key, (byte[]) reader.getExtraData().get(key));
            }

            MarkupGraphicSpec graphicSpec = reader.buildGraphicSpec(markupReader);

            Messages.debugMsg(100, "" + graphicSpec);

            // An index outside the layer list is logged and replaced by the active layer, so the
            // spec still gets a layer.
            try {
                layer = (MarkupLayerImpl) layers.elementAt(reader.getLayer());
            } catch (Exception ex) {
                Messages.error("Layer index specifed not in the layer list.  Setting entity spec layer to current layer.", ex);
            }
            if (layer == null) layer = activeLayer;

            MarkupEntitySpec entitySpec = new MarkupEntitySpec(markupBean, this, layer, graphicSpec);
            // The reader's flags value is stored as the entity's page number.
            entitySpec.setPage(reader.getFlags());

            entity.setEntitySpec(entitySpec);

            // handle children
            for (int i = 0; i < reader.getChildCount(); i++) {
                // Each child is built recursively with the same MarkupReader, so nested entities
                // get their own specs and layers the same way.
                MarkupEntityImpl child = createEntity(reader.getChild(i), markupReader);
                entity.addChild(child);
            }
        } else {
            Messages.debugMsg("empty entity");
        }

        return entity;
    }


    /**
     * Returns false only when the reader produced no entity; a failed add to the layer is logged,
     * yet true is still returned.
     */
    private boolean addEntity(MarkupEntityReader reader, MarkupReader markupReader) {
        MarkupLayerImpl layer = null;
        MarkupEntityImpl entity = createEntity(reader, markupReader);
        if (entity != null) {
            try {
                layer = (MarkupLayerImpl) layers.elementAt(reader.getLayer());
            } catch (Exception ex) {
                Messages.msg("Layer index specifed not in the layer list.  Adding entity to current layer.");
            }
            if (layer == null) layer = activeLayer;

            Messages.debugMsg(40, "Adding entity " + entity + " page = " + entity.spec.getPage() + " to layer " + layer);
            Messages.debugMsg(40, "layer entity count = " + layer.getEntityCount());
            // The layer is resolved again by index with the same fallback to the active layer,
            // because createEntity does not hand back the layer it chose.
            if (!layer.addEntityRecorded(entity, -1, false, true)) {
                Messages.msg("Unable to add entiy " + entity + " with designer = " + entity.getUDEDesigner());
            }
            Messages.debugMsg(40, "layer entity count = " + layer.getEntityCount());
        } else {
            Messages.debugMsg("empty entity");
            return false;
        }
        return true;
    }

    /**
     * Parses a whole markup stream into this instance, adding to whatever layers it already has;
     * creating the layers here goes through createLayer and so pushes undo entries.
     */
    public void read(ConvertedInputStream dis) throws IOException {
        int entitiesRead = 0;

        MarkupEntityReader reader = null;
        MarkupReader markupReader = null;
        boolean done = false;

        markupReader = new MarkupReader();
        markupReader.readSections(dis);

        Messages.debugMsg(markupReader.getBounds() + "");

        setTitle(markupReader.getFontNames());
        setMarkupInformation(markupReader.getFaceNames());
        setBaseFileInformation(markupReader.getBaseInfo());

        // load layers
        for (int i = 0; i < markupReader.getLayerCount(); i++) {
            // Each layer listed in the file is created in file order, so entity layer indices read
            // later map onto these layers by position.
            MarkupLayer layer = createLayer();
            if (layer == null)
                throw new MarkupIOException("Unable to create new markup layer");
            layer.setInformation(markupReader.getLayer(i));
        }

        // load the markup settings
        fileSettings = markupReader.getSettings();
        // Settings saved in the file choose the active layer by index; out-of-range indices are
        // ignored, and without settings the bean's last active layer name is used instead.
        if (fileSettings != null && fileSettings.isLoaded()) {
            MarkupLayer[] allLayers = getLayers();
            int activeIndex = fileSettings.getLayerIndex();
            if (activeIndex >= 0 && activeIndex < allLayers.length)
                this.setActiveLayer(allLayers[activeIndex]);
        } else {
            restoreActiveLayer();
        }

        // Guarantees at least one layer so that entities always have an active layer to fall back
        // on.
        if (getLayersCount() < 1)
            createLayer();

        reader = new MarkupEntityReader();
        Messages.debugMsg(20, "Reading entities");
        Messages.debugMsg(20, "pos = " + Long.toHexString(dis.getFilePointer()));
        // The default spec is bound to the active layer chosen above, so that choice must happen
        // before entities are read.
        MarkupEntitySpec defaultSpec = new MarkupEntitySpec(markupBean, this, getActiveLayer());
        // A non-fatal MarkupIOException skips just that entity and reading continues; a fatal one
        // or any other exception ends the entity loop, keeping what was already read.
        while (!done) {
            try {
                done = !reader.readEntity(dis, markupReader.getEntityCount(), defaultSpec);
                if (!done) {
                    entitiesRead++;
                    Messages.debugMsg(100, "adding read entity");
                    addEntity(reader, markupReader);
                }
            } catch (MarkupIOException mioe) {
                // if the fatal flag is set, then error recovery is not possible
                done = mioe.isFatal();
                Messages.debugMsg("Error reading entity", mioe);
            } catch (Exception e) {
                Messages.debugMsg("Error reading entity", e);
                done = true;
            }
        }

        // we are now at the end of the entity list; the offsets
        // tell where the user data and the extended version are.
        int[] entityOffsets = markupReader.getEntityOffsets();

        // extended ver. info follows user data
        int extVersion = 0;

        // The stream is only moved forward to each offset, so an offset behind the current
        // position means the file is inconsistent and reading stops with an IOException.
        if (entityOffsets != null && entityOffsets.length > 0) {
            long offset = entityOffsets[0] - dis.getFilePointer();
            if (offset < 0) throw new IOException("Markup : Error in user data offset");
            dis.skip(offset);
            readUserData(dis);

            if (entityOffsets.length >= 2) {
                offset = entityOffsets[1] - dis.getFilePointer();
                if (offset < 0) throw new IOException("Markup : Error in extended markup file ver. offset");
                dis.skip(offset);
                extVersion = readExtendedVersion(dis);
            }
        }
        else {
            // A file without a user data offset marks string rotation as non-standard, which makes
            // writeEntityAttributes store the page rotation for text and leader entities.
            standardRotation = false;
        }

        // When rescaling is enabled, entities are mapped from the bounds stored in the file to the
        // bean's current page size.
        if (markupBean.isRescaleMarkupEnabled()) {
            scaleMarkups(markupReader.getBounds());
        }
        // Files without an extended version of 1 or more get their bounds shifted by a non-zero
        // spreadsheet offset and are rescaled from those shifted bounds; write always stores
        // version 1, so its own files skip this.
        if (extVersion < 1) {
            PAN_CtlPoint spreadsheetOffset = markupBean.getSpreadsheetOffset();
            if (spreadsheetOffset != null &&
                    (spreadsheetOffset.x != 0 ||
                    spreadsheetOffset.y != 0)) {
                 PAN_CtlRange markupBounds = new PAN_CtlRange(markupReader.getBounds());
                 markupBounds.offset(spreadsheetOffset);
                 scaleMarkups(markupBounds);
            }
        }

        Messages.debugMsg(20, "entities read :" + entitiesRead);
    }

    /**
     * Builds a copy of the bean's default entity spec with the colors, fill, line style, width and
     * font taken from the file settings; returns null when no settings were loaded.
     */
    public MarkupEntitySpec getMarkupSettings() {
        if (fileSettings != null && fileSettings.isLoaded()) {
            MarkupEntitySpec defaultEntitySpec = new MarkupEntitySpec(markupBean.getMarkupEntitySpec());
            defaultEntitySpec.setColor(fileSettings.getLineColor());
            defaultEntitySpec.setFillType(fileSettings.getFillType());
            defaultEntitySpec.setFillColor(fileSettings.getFillColor());
            defaultEntitySpec.setLineType(fileSettings.getLineStyle());
            // Decodes the signed width that writeSettings stores: a positive value is relative, a
            // value from -1 to 0 means absolute width 0, and below -1 the magnitude is absolute.
            // Example: -2.5 gives absolute 2.5, while -0.5 gives absolute 0.
            double width = fileSettings.getLineWidth();
            if (width > 0) {
                defaultEntitySpec.setLineWidthAbsolute(false);
                defaultEntitySpec.setLineWidth(width);
            } else if (width >= -1.0) {
                defaultEntitySpec.setLineWidthAbsolute(true);
                defaultEntitySpec.setLineWidth(0);
            } else {
                defaultEntitySpec.setLineWidthAbsolute(true);
                defaultEntitySpec.setLineWidth(-width);
            }
            defaultEntitySpec.setFont(fileSettings.getFont());
            return defaultEntitySpec;
        }
        return null;
    }

    /**
     * Reads records of application id, key, int length and bytes until the end marker string; an
     * IOException stops reading and is logged, and entries read before it remain stored.
     */
    private void readUserData(ConvertedInputStream dis) {
        try {
            while (true) {
                String appid = MarkupEntityReader.readString(dis, true);
                // This marker is the terminator that writeUserData appends after its last entry.
                if (appid.equals("EndOfUserData")) return;

                String key = MarkupEntityReader.readString(dis, true);

                int datalen = dis.readInt();
                Messages.debugMsg("Reading User Data key = " + key + ", appid = " + appid + ", len = " + datalen);

                Object value;
                // a registered user data handler, if any, converts the bytes back to an object
                byte[] data = readUserDataBytes(dis, datalen);
                // A handler registered for the key rebuilds the object; a handler failure stores
                // null, and setUserData then removes the key, while keys without a handler keep
                // the raw bytes.
                BytesConverter handler = getMarkupBean().getUserDataHandler(key);
                if (handler != null) {
                    try {
                        value = handler.fromBytes(data);
                    } catch (Exception e) {
                        value = null;
                        Messages.error("Error writing user data for " + key, e);
                    }
                } else {
                    value = data;
                }
                setUserData(key, value);
            }
        } catch (IOException ex) {
            Messages.error("Error reading markup tail", ex);
        }
    }

    /**
     * Rejects a negative length and returns an empty array for zero. Data is read in blocks of at
     * most 8192 bytes, so a length of 20000 reads 8192, 8192 and then 3616 bytes.
     */
    private static byte[] readUserDataBytes(ConvertedInputStream dis, int length) throws IOException {
        if (length < 0) throw new IOException("Markup : Invalid user data length " + length);
        // read in blocks so that the buffer only grows as data is actually present
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
        int remaining = length;
        while (remaining > 0) {
            byte[] chunk = new byte[Math.min(remaining, 8192)];
            dis.readFully(chunk);
            out.write(chunk, 0, chunk.length);
            remaining -= chunk.length;
        }
        return out.toByteArray();
    }

    /**
     * A read failure is logged and reported as version 0, so the file is handled like one without
     * extended version info.
     */
    private int readExtendedVersion(ConvertedInputStream dis) {
        try {
            return dis.readInt();
        } catch (IOException ex) {
            Messages.error("Error reading extended markup file ver. info", ex);
        }
        return 0;
    }

    /**
     * This function causes all markups to be resized from the markup position
     * maximum and minimum to that of the markup bean, while retaining the
     * relative position
     **/
    private void scaleMarkups(PAN_CtlRange oldLayoutRect) {
        // Maps all entities from the given old rectangle onto the bean's page size; nothing
        // changes when the two rectangles are equal.
        PAN_CtlRange layoutRect = markupBean.getPageSize();
        PAN_CtlRange toLayoutRect = new PAN_CtlRange(layoutRect.getMinX(), layoutRect.getMinY(),
                layoutRect.getMaxX(), layoutRect.getMaxY());

        if (!oldLayoutRect.equals(toLayoutRect)) {
            PAN_CtlPoint scale = computeScaleFactor(oldLayoutRect, toLayoutRect);
            PAN_CtlPoint offset = computeScaleOffset(oldLayoutRect, toLayoutRect, scale);

            Messages.debugMsg(20, "Scaling markups with scaling factor : " + scale + " and offset " + offset);

            for (int i = 0; i < layers.size(); i++) {
                MarkupLayerImpl layer = (MarkupLayerImpl) layers.elementAt(i);
                layer.scaleAndOffset(scale, offset);
            }
            // The markup is flagged unmodified afterwards, so the rescale alone does not make
            // isModified return true.
            setModified(false);
        }
    }

    // returns the scaling factor to go from the rect1 to rect2
    private PAN_CtlPoint computeScaleFactor(PAN_CtlRange rect1, PAN_CtlRange rect2) {
        // Example: old 0..100 by 0..50 and new 0..200 by 0..200 give scale (2, 4); equal
        // rectangles keep (1, 1).
        PAN_CtlPoint scale = new PAN_CtlPoint(1.0, 1.0);
        if (!rect1.equals(rect2)) {
            double width1 = rect1.max.x - rect1.min.x;
            double width2 = rect2.max.x - rect2.min.x;
            double height1 = rect1.max.y - rect1.min.y;
            double height2 = rect2.max.y - rect2.min.y;
            scale.x = width2 / width1;
            scale.y = height2 / height1;
        }
        return scale;
    }

    // returns the translation to be applied once the scaling is done, this is
    // in the coordinates system of rect2
    private PAN_CtlPoint computeScaleOffset(PAN_CtlRange rect1, PAN_CtlRange rect2, PAN_CtlPoint scale) {
        // Example: old minimum (10, 20) with scale (2, 4) and new minimum (0, 0) gives offset (20,
        // 80); equal rectangles keep (0, 0).
        PAN_CtlPoint offset = new PAN_CtlPoint(0, 0);
        if (!rect1.equals(rect2)) {
            offset.x = rect1.min.x * scale.x - rect2.min.x;
            offset.y = rect1.min.y * scale.y - rect2.min.y;
        }
        return offset;
    }

    /**
     * Every layer whose name equals the bean's saved name is made active in turn, so when several
     * layers share the name the last one wins; each change pushes an undo entry.
     */
    private void restoreActiveLayer() {
        String name = markupBean.getLastActiveLayerSetting();

        for (int i = 0; i < layers.size(); i++) {
            MarkupLayer layer = (MarkupLayer) layers.elementAt(i);
            if (layer.getName().equals(name))
                setActiveLayer(layer);
        }
    }

    /**
     * Writes the page rectangle corners, calibration, the title and information string arrays,
     * then a version 2 placement block of offset, scale, dpi, rotation and anchor.
     */
    private void writeHeader(ConvertedOutputStream dos)
            throws IOException {
        PAN_CtlRange range = markupBean.getPageSize();
        PAN_Rectangle layoutRect = new PAN_Rectangle();
        layoutRect.setFrameFromDiagonal(range.min, range.max);

        int placementInfoVersion = 2;

        double calibration = 1.0;
        PAN_CtlPoint offset = new PAN_CtlPoint();
        PAN_CtlPoint scale = new PAN_CtlPoint(1.0, 1.0);
        PAN_CtlPoint dpi = new PAN_CtlPoint(1.0, 1.0);
        double rotation = 0.0;
        short anchor = -1;

        // The defaults above apply only when no placement info is stored.
        PlacementInfo fileInfo = getBaseFileInformation();

        if (fileInfo != null) {
            calibration = fileInfo.calibration;
            offset = fileInfo.offset;
            scale = fileInfo.scale;
            dpi = fileInfo.dpi;
            rotation = fileInfo.rotation;
            anchor = fileInfo.anchor;
        }

        if (layoutRect == null) {
            layoutRect = new PAN_Rectangle(0.0, 0.0, 1.0, 1.0);
        }
        dos.writePoint(layoutRect.getMin());
        dos.writePoint(layoutRect.getMax());
        dos.writeDouble(calibration);

        Messages.debugMsg("title at " + Long.toHexString(dos.getFilePointer()));
        MarkupEntityReader.writeStringArray(dos, getTitle(), true);

        Messages.debugMsg("description at " + Long.toHexString(dos.getFilePointer()));
        MarkupEntityReader.writeStringArray(dos, getMarkupInformation(), true);

        // The placement fields written after this version number are offset, scale, dpi, rotation
        // and anchor, in that order.
        dos.writeShort(placementInfoVersion); // we are version 2

        dos.writePoint(offset);
        dos.writePoint(scale);
        dos.writePoint(dpi);
        dos.writeDouble(rotation);
        dos.writeShort(anchor);
    }

    private void writeSettings(ConvertedOutputStream dos)
            throws IOException {
        // write out the layer index of the active layer
        MarkupLayer[] allLayers = getLayers();
        MarkupLayer activeLayer = getActiveLayer();
        // Index 0 is stored when no layer equals the active one, for example when there is no
        // active layer.
        int index = 0;
        for (int i = 0; i < allLayers.length; i++) {
            if (allLayers[i].equals(activeLayer))
                index = i;
        }
        dos.writeShort(index);

        // write out the default markup settings
        MarkupEntitySpec entitySpec = getMarkupBean().getMarkupEntitySpec();
        // Colors go through SpecialColor.toWinColor before writing; getMarkupSettings reads these
        // fields back through MarkupAttributes.
        dos.writeInt(SpecialColor.toWinColor(entitySpec.getColor()));
        dos.writeShort(entitySpec.getFillType());
        dos.writeInt(SpecialColor.toWinColor(entitySpec.getFillColor()));
        dos.writeShort(entitySpec.getLineType());
        // negative value specifies an absolute width
        dos.writeDouble(entitySpec.isLineWidthAbsolute() ? -entitySpec.getLineWidth() : entitySpec.getLineWidth());
        dos.writeShort(0);  // unused
        dos.writeShort(0);  // unused
        // write out the default font as a binary font record
        FontRecord fontRecord = new FontRecord();
        fontRecord.fromFont(entitySpec.getFont());
        fontRecord.writeTo(dos);

    }

    /**
     * Writes a short count followed by that many colors; a null palette is written as a count of
     * 0.
     */
    private void writePalette(ConvertedOutputStream dos)
            throws IOException {
        Color[] palette = markupBean.getColorPalette();
        if (palette != null) {
            int paletteSize = palette.length;
            dos.writeShort(paletteSize);
            for (int i = 0; i < paletteSize; i++) {
                dos.writeColor(palette[i]);
            }
        } else {
            dos.writeShort(0);
        }
    }

    /**
     * Writes the layer count, then one record per layer made of its byte length followed by name,
     * color, zero fill flags, black secondary color, line style and state.
     */
    private void writeLayers(ConvertedOutputStream dos)
            throws IOException {
        MarkupLayer[] allLayers = getLayers();

        int numberOfLayers = 0;
        if (allLayers != null)
            numberOfLayers = allLayers.length;

        dos.writeShort(numberOfLayers);
        if (allLayers == null) return;

        // have to marshall the layers into a separate stream in order
        // to figure out the size...
        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        ConvertedOutputStream bos = new ConvertedOutputStream(bas, dos.getConversion());
        for (int i = 0; i < numberOfLayers; i++) {
            MarkupLayerImpl layer = (MarkupLayerImpl) allLayers[i];
            PAN_LAYER layerinfo = layer.getInformation();

            // bos writes into bas, so resetting bas clears the previous layer's record before the
            // next one is built.
            bas.reset();
            int reserved = 0;
            int fillFlags = 0;
            Color secondaryColor = Color.black;
            int lineStyle = layer.getLineType();
            MarkupEntityReader.writeString(bos, layerinfo.getName(), true);
            bos.writeColor(layer.getColor());
            bos.writeShort(fillFlags);
            bos.writeColor(secondaryColor);
            bos.writeShort(lineStyle);
            bos.writeShort(layerinfo.getState());
            // The length prefix must be written before the record so that a reader can skip layer
            // records whose fields it does not know.
            dos.writeShort(bas.size());
            bas.writeTo(dos);
        }
    }

    /**
     * The size and pointer fields are written as zeros here; writeEntity puts the real size in
     * front of the whole buffered entity instead.
     */
    private void writeEntityHeader(ConvertedOutputStream dos,
                                   int layerNum,
                                   MarkupEntitySpec spec,
                                   MarkupEntityImpl me)
            throws IOException {
        short flags = 0;
        if (!me.isVisible()) flags = (short) (flags | 0x8);      // hidden
        if (me.getWriteFlag()) {
            flags = (short) (flags | 0x20);                         // write
        }
        if ((me instanceof MarkupSymbol) && !((MarkupSymbol) me).getIsotropic()) {
            flags = (short) (flags | 0x40);                         // anisotropic
        }
        if ((me instanceof MarkupFreeStyle) && ((MarkupFreeStyle) me).isMultiSegment()) {
            flags = (short) (flags | 0x80);                         // multi segment
        }
        if (me instanceof MarkupIntelliStamp) {
            MarkupIntelliStamp stamp = (MarkupIntelliStamp) me;
            // Pending read-only state is applied to the stamp before the flag is read, so writing
            // can change the stamp's state.
            stamp.applyPendingReadOnly();
            if (stamp.isStampReadOnly()) {
                flags = (short) (flags | 0x10);                     // stamped
            }
        }

        if (spec.isLineWidthZoomable()) flags = (short) (flags | 0x200);
        if (spec.isLineStyleZoomable()) flags = (short) (flags | 0x400);

        short page = (short) spec.getPage();

        // write entity header
        dos.writeShort(flags);      // flags
        dos.writeInt(0);            // size
        dos.writeInt(0);            // pointer position
        dos.writeShort(layerNum);   // layer number

        Color color = spec.getColor();
        // Hidden and by-layer colors are written as reserved codes instead of RGB values; every
        // other color goes through writeColor.
        if (SpecialColor.HIDDEN.equals(color))
            dos.writeInt(0xfffffffe);
        else if (SpecialColor.BYLAYER.equals(color))
            dos.writeInt(0xffffffff);
        else
            dos.writeColor(color);

        dos.writeShort(page);
    }

    /**
     * Each attribute is a short tag, a short payload length and the payload, and a tag of 0 ends
     * the list; the tag numbers must match what MarkupEntityReader decodes.
     */
    private void writeEntityAttributes(ConvertedOutputStream dos,
                                       MarkupEntityImpl me,
                                       MarkupGraphicSpec spec)
            throws IOException {
        // write entity attributes
        if (spec.getLineType() >= 0) {
            // Line type and line width are left out when negative, which the reader takes as no
            // stored value.
            dos.writeShort(1); // write line type info
            dos.writeShort(2);
            dos.writeShort(spec.getLineType());
        }

        if (spec.getLineWidth() >= 0) {
            dos.writeShort(2); // write line width info
            dos.writeShort(8);
            // negative value specifies absolute line width
            double width = spec.getLineWidth();
            dos.writeDouble(spec.isLineWidthAbsolute() ? -width : width);
        }

        // The fill type is always written: 0 means unfilled, and a filled spec with a type below 1
        // is written as 1 so that it still reads back as filled.
        dos.writeShort(3); // write fill type info
        dos.writeShort(2);
        if (spec.isFilled()) {
            int fillType = spec.getFillType();
            if (fillType < 1) fillType = 1;
            dos.writeShort(fillType);
        } else {
            dos.writeShort(0);
        }

        if (spec.getFillColor() != null) {
            dos.writeShort(4); // fill color
            dos.writeShort(4);  // 4 bytes for the color
            Color color = spec.getFillColor();
            if (SpecialColor.BYLAYER.equals(color))
                dos.writeInt(0xffffffff);
            else if (SpecialColor.HIDDEN.equals(color))
                dos.writeInt(0xfffffffe);
            else if (SpecialColor.BYLINE.equals(color))
                dos.writeInt(0xfffffffd);
            else
                dos.writeColor(color);
        }

        // The UDE bounding box and metafile attributes come right after the fill color and before
        // the rotation.
        writeUdeMetafile(dos, me);

        // write out text angle
        if (me.isRotationEnabled()) {
            dos.writeShort(9); // rotation
            dos.writeShort(8);

            // flip the angle for string
            double angle = me.getRotationAngle();
            if (me instanceof MarkupText || me instanceof MarkupLeader) angle = -angle;
            dos.writeDouble(angle);
        }
        else if (!isStandardRotation() &&
                (me instanceof MarkupText || me instanceof MarkupLeader)) {
            // files read without user data keep strings rotated with the page,
            // so store the page rotation explicitly for them.

            dos.writeShort(9); // rotation
            dos.writeShort(8);

            // The negated page rotation matches the sign flip applied to text and leader angles
            // when they are read.
            double angle = -getMarkupBean().getRotationInRadians();
            dos.writeDouble(angle);
        }

        if (me.getAuthorName() != null) {
            // The string follows the tag directly, with no length short, in the format
            // MarkupEntityReader.writeString produces.
            dos.writeShort(10); // author name
            MarkupEntityReader.writeString(dos, me.getAuthorName(), true);
        }

        if (me.getSessionInfo() != null) {
            dos.writeShort(12); // session info
            MarkupEntityReader.writeString(dos, me.getSessionInfo(), true);
        }

        dos.writeShort(11); // last modified date
        // Milliseconds are divided by 1000 and truncated to an int count of seconds.
        dos.writeShort(4);
        // the date is saved as the number of seconds from 1970
        dos.writeInt((int) (me.getModificationDate() / 1000));

        if (spec.getArrowStart() == 1) {
            dos.writeShort(5); // arrow start
            dos.writeShort(2);
            dos.writeShort(spec.getArrowStart());
        }

        if (spec.getArrowEnd() == 1) {
            dos.writeShort(6); // arrow end
            dos.writeShort(2);
            dos.writeShort(spec.getArrowEnd());
        }

        dos.writeShort(19); // arrow size
        dos.writeShort(8);
        dos.writeDouble(spec.getArrowSize());

        dos.writeShort(17); // zoom factor
        dos.writeShort(8);
        // The reciprocal of the world-to-client scale is stored; a scale of 0.5 is written as 2.0.
        dos.writeDouble(1 / spec.getWorldToClientScale());

        dos.writeShort(20); // text size
        dos.writeShort(16);
        dos.writeDouble(spec.getTextWidth());
        dos.writeDouble(spec.getTextHeight());

        CFont font = spec.getFont();
        if (font != null) {
            dos.writeShort(18); // font size
            dos.writeShort(16);
            dos.writeDouble(font.getWidth());
            dos.writeDouble(font.getHeight());
        }

        // Only positive entity indices are written, so an index of 0 leaves the attribute out.
        int entityIndex = me.getEntityIndex();
        if (entityIndex > 0) {
            dos.writeShort(21); // entity index
            dos.writeShort(2);
            dos.writeShort(entityIndex);
        }

        Boolean drawBoundingBox = me.getBoundingBoxVisibility(spec);
        if (drawBoundingBox != null) {
            dos.writeShort(22); // draw bounding box
            dos.writeShort(2);
            dos.writeShort(drawBoundingBox.booleanValue() ? 1 : 0);
        }

        Integer leaderAlign = me.getLeaderAlignment(spec);
        if (leaderAlign != null) {
            dos.writeShort(23); // leader alignment
            dos.writeShort(2);
            dos.writeShort(leaderAlign.intValue());
        }

        Integer entityFlip = me.getEntityFlip(spec);
        if (entityFlip != null) {
            dos.writeShort(24); // entity flip
            dos.writeShort(2);
            dos.writeShort(entityFlip.intValue());
        }

        String[] keys = me.getUserDataKeys();
        // Each chunk is built in its own buffer because the attribute length must be known before
        // it is written.
        if (keys.length > 0) {
            for (int iter = 0; iter < keys.length; iter++) {

                byte[] data = me.getUserData(keys[iter]);

                if (data != null) {
                    int flushed = 0;
                    // The attribute length is a signed short, so data that does not fit in one
                    // attribute goes out as several entries of the same key, which the reader joins.
                    do {
                        ByteArrayOutputStream bas = new ByteArrayOutputStream();
                        ConvertedOutputStream bos = new ConvertedOutputStream(bas, dos.getConversion());
                        MarkupEntityReader.writeString(bos, "AV17_2", true);
                        MarkupEntityReader.writeString(bos, keys[iter], true);
                        // A chunk's payload is capped so that the two strings, the int length and
                        // the data fit in 32767 bytes. Example: with the strings taking 20 bytes,
                        // 70000 bytes go out as 32743, 32743 and 4514; an empty array still
                        // produces one entry of length 0.
                        int dataLen = Math.min(data.length - flushed, 32767 - 4 - bas.size());
                        Messages.debugMsg("Writing out Entity User Data type = " + keys[iter] + ", data length = " + dataLen);
                        bos.writeInt(dataLen);
                        bos.write(data, flushed, dataLen);
                        flushed += dataLen;

                        dos.writeShort(16); // generic attribute
                        dos.writeShort(bas.size());
                        bas.writeTo(dos);
                    } while (flushed < data.length);
                }
            }
        }

        // Generic attributes are written back with their original type and raw data, after the
        // attributes this class encodes itself.
        if (me.getGenericAttributes() != null) {
            GenericAttribute[] attrs = me.getGenericAttributes();
            for (int i = 0; i < attrs.length; i++) {
                dos.writeShort(attrs[i].getType());
                dos.writeShort((attrs[i].getData()).length);
                dos.write(attrs[i].getData());
            }
        }

        // done
        dos.writeShort(0);
    }

    /**
     * This writes out the UDE_METAFILE_DATA_ONLY and the UDE_METAFILE_BBOX entity
     * generic attributes.
     */
    private void writeUdeMetafile(ConvertedOutputStream dos, MarkupEntityImpl me)
                                    throws IOException {
        // Symbols take precedence: only entities that are not symbols use their designer's extra
        // attributes, and an entity matching neither writes nothing here.
        PAN_CtlRange bbox = null;
        byte[] metafileData = null;
        if (me instanceof MarkupSymbol) {
            MarkupSymbol symbol = (MarkupSymbol) me;
            bbox = me.getEntityBoundingRect();
            metafileData = symbol.getMetafileData();
        } else if (me.getUDEDesigner() instanceof UDEExtraAttributes) {
            UDEExtraAttributes base = (UDEExtraAttributes) me.getUDEDesigner();
            bbox = me.getEntityBoundingRect();
            metafileData = base.getUdeMetafileData();
        }

        if (bbox != null) {
            // write out UDE_METAFILE_BBOX which is a 48 byte rectangle
            dos.writeShort(7);
            dos.writeShort(48);
            dos.writePoint(bbox.min);
            dos.writePoint(bbox.max);
        }
        if (metafileData != null) {
            int datalen = metafileData.length;
            int maximumPacketLength = 32767;
            int flushed = 0;
            // Example: 70000 bytes go out as packets of 32767, 32767 and 2466, each tagged 8; an
            // empty array writes no packet.
            while (flushed < datalen) {
                // the attribute length is a signed short, so the data
                // is written out in a series of packets.
                int remaining = (datalen - flushed);
                int size = remaining > maximumPacketLength ?
                        maximumPacketLength : remaining;
                dos.writeShort(8); // UDE_METAFILE_DATA_ONLY
                dos.writeShort(size);
                dos.write(metafileData, flushed, size);
                flushed += size;
            }
        }
    }


    /**
     * The whole entity, including attributes and children, is built in a buffer so that its total
     * size can be written in front of it.
     */
    private void writeEntity(ConvertedOutputStream dos,
                             int layerNum,
                             MarkupEntityImpl me)
            throws IOException {
        // we need to write out each entity into a separate buffer, because
        // we must calculate the length of the entity (including attributes and
        // appended data).
        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        ConvertedOutputStream bos = new ConvertedOutputStream(bas, dos.getConversion());
        MarkupEntitySpec spec = me.getEntitySpec();

        Messages.debugMsg("entity " + me.getName() + ",type " + me.getEntityType());

        writeEntityHeader(bos, layerNum, spec, me);

        int type = me.getEntityType();
        // A user-defined entity body is written first into its own buffer so that its UDE name and
        // byte length can go before it.
        if (type == 25) { // user defined entity
            ByteArrayOutputStream prebuf = new ByteArrayOutputStream();
            ConvertedOutputStream preos = new ConvertedOutputStream(prebuf, dos.getConversion());
            me.write(preos);
            String udename = me.getUDEName();
            int udelen = prebuf.size();
            Messages.debugMsg("udename = " + udename + ", ude size = " + udelen);
            MarkupEntityReader.writeString(bos, udename, false);
            bos.writeInt(udelen);
            prebuf.writeTo(bos);
        } else {
            me.write(bos);
        }

        writeEntityAttributes(bos, me, spec);

        // add children, if any
        bos.writeShort(me.getChildCount());
        // Children are written recursively into the same buffer after their count and carry the
        // parent's layer number.
        for (int i = 0; i < me.getChildCount(); i++) {
            writeEntity(bos, layerNum, (MarkupEntityImpl) me.getChild(i));
        }

        // A zero tag and zero size close this entity's child list, in the same form as the end
        // marker of the top-level entity list.
        bos.writeShort(0);
        bos.writeInt(0);

        // The size counts the type short and size int as well; a 100-byte buffer is recorded as
        // 106.
        int size = bas.size() + 6;  // includes the 6 bytes of type and size
        dos.writeShort(type);
        dos.writeInt(size);
        Messages.debugMsg("entity offset : " + Long.toHexString(dos.getFilePointer()));
        bas.writeTo(dos);
    }

    /**
     * Entities are written layer by layer, and the loop index is the layer number that read uses
     * to place each entity back on its layer.
     */
    private void writeEntities(ConvertedOutputStream dos)
            throws IOException {

        for (int layerNum = 0; layerNum < layers.size(); layerNum++) {
            Messages.debugMsg("dumping layer : " + layerNum);
            MarkupLayerImpl layer = (MarkupLayerImpl) layers.elementAt(layerNum);
            MarkupEntity[] entities = layer.getEntities();
            if (entities != null) {
                Messages.debugMsg("number of entities : " + entities.length);
                for (int i = 0; i < entities.length; i++) {
                    writeEntity(dos, layerNum, (MarkupEntityImpl) entities[i]);
                }
            }
        }

        // mark the end of entity list with a tag code and size of zero
        dos.writeShort(0);
        dos.writeInt(0);
    }

    /**
     * Returns false when any exception occurs; because every section is buffered first, a failure
     * before the final copy leaves the destination untouched.
     */
    public boolean write(ConvertedOutputStream dos) {
        boolean success = false;

        try {
            // write the sections into a buffer first, to fill out the offsets
            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            ConvertedOutputStream bos = new ConvertedOutputStream(bas, dos.getConversion());
            // Section offsets are absolute file positions, so each one is the fixed header size
            // plus the bytes already buffered before that section. Example: a 200-byte header
            // section puts settings at 248.
            int basePosition = 0x30;  // 48

            writeHeader(bos);
            int settingsPosition = basePosition + bas.size();

            writeSettings(bos);
            int palettePosition = basePosition + bas.size();

            writePalette(bos);
            int layersPosition = basePosition + bas.size();

            writeLayers(bos);
            int entitiesPosition = basePosition + bas.size();

            writeEntities(bos);
            int dataPosition = basePosition + bas.size();

            writeUserData(bos);
            int extendedPosition = basePosition + bas.size();

            writeExtendedVersion(bos);

            Messages.debugMsg("base info offset "+Integer.toHexString(basePosition));
            Messages.debugMsg("palette   offset "+Integer.toHexString(palettePosition));
            Messages.debugMsg("layer     offset "+Integer.toHexString(layersPosition));
            Messages.debugMsg("entities  offset "+Integer.toHexString(entitiesPosition));
            Messages.debugMsg("userdata  offset "+Integer.toHexString(dataPosition));
            Messages.debugMsg("extended ver offset "+Integer.toHexString(extendedPosition));

            // write the base headers
            ByteArrayOutputStream baf = new ByteArrayOutputStream();
            ConvertedOutputStream bof = new ConvertedOutputStream(baf, dos.getConversion());
            // The fixed header written here must come to exactly basePosition bytes, since every
            // offset written into it assumes the buffered sections begin there.
            bof.writeInt(-1811672147); // signature
            bof.writeInt(com.melsanor.markupbean.convert.ConvertConstants.CODE_TABLE[4]); // version
            bof.writeInt(basePosition);
            bof.writeInt(settingsPosition);
            bof.writeInt(palettePosition);
            bof.writeInt(layersPosition);
            bof.writeInt(entitiesPosition);
            bof.write(com.melsanor.markupbean.convert.ConvertConstants.SIGNATURE_BYTES);
            bof.writeInt(2); // reference version
            bof.writeInt(dataPosition);
            bof.writeInt(extendedPosition);

            // now dump everything to the final converting stream
            baf.writeTo(dos);
            // The fixed header goes out first, followed by the sections in the order their offsets
            // were computed.
            bas.writeTo(dos);
            success = true;
        } catch (Exception e){
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Writes application id, key, int length and bytes for each entry, then the end marker that
     * readUserData stops on; an IOException is logged and can leave the marker unwritten.
     */
    private void writeUserData(ConvertedOutputStream dos) {
        try {
            for (Enumeration e = userData.keys(); e.hasMoreElements();) {
                String key = (String) e.nextElement();

                // a registered user data handler, if any, converts the object to bytes
                Object value = getUserData(key);
                byte[] data;
                BytesConverter handler = getMarkupBean().getUserDataHandler(key);
                if (handler != null) {
                    try {
                        data = handler.toBytes(value);
                    } catch (Exception ex) {
                        data = null;
                        Messages.error("Error writing user data for " + key, ex);
                    }
                } else {
                    // Without a handler, only byte array values can be written; any other value is
                    // skipped.
                    if (value != null && value instanceof byte[])
                        data = (byte[]) value;
                    else {
                        Messages.debugMsg("Can't find handler for " + value);
                        continue;
                    }
                }

                // A handler failure yields null data, so that key is left out of the file.
                if (data != null) {
                    MarkupEntityReader.writeString(dos, "AV17_2", true);
                    MarkupEntityReader.writeString(dos, key, true);
                    Messages.debugMsg("Writing User Data " + key + ", appid = " + "AV17_2" + ", len = " + data.length);

                    dos.writeInt(data.length);
                    dos.write(data);
                }
            }
            MarkupEntityReader.writeString(dos, "EndOfUserData", true);

        } catch (IOException ex) {
            Messages.debugMsg("Error writing markup tail", ex);
        }
    }

    /**
     * Writes out the extended file version info.
     */
    private void writeExtendedVersion(ConvertedOutputStream dos) {
        // Always stores version 1, so read does not apply the spreadsheet offset adjustment to
        // files written here.
        try {
            int extVersion = 1;
            dos.writeInt(extVersion);
        } catch (IOException ex) {
            Messages.debugMsg("Error writing extended markup file ver. info", ex);
        }
    }

    public void setProperty(Property p) {
        property = p;
    }

    public Property getProperty() {
        return property;
    }


    public Object getUserData(String name) {
        return userData.get(name);
    }

    /**
     * A null name is ignored, and null data removes the key, so the table never holds null values.
     */
    public void setUserData(String name, Object data) {
        if (name == null) return;
        if (data == null) {
            userData.remove(name);
            return;
        }
        userData.put(name, data);
    }

    /**
     * Returns a snapshot of the keys in Hashtable enumeration order, which follows no fixed
     * ordering.
     */
    public String[] getUserDataKeys() {
        Vector keys = new Vector();
        for (Enumeration enumeration = userData.keys();
             enumeration.hasMoreElements();) {
            String key = (String) enumeration.nextElement();
            keys.addElement(key);
        }
        String result[] = new String[keys.size()];
        keys.copyInto(result);
        return result;
    }

    /**
     * False only after reading a file that had no user data offset.
     */
    boolean isStandardRotation() {
        return standardRotation;
    }

    /**
     * Returns the current counter and then increments it, so the first id is 1.
     */
    int allocateId() {
        return nextId++;
    }

    /**
     * Example: with nextId 3, ensureIdAbove(7) sets nextId to 8, so the next allocateId returns 8;
     * smaller numbers leave the counter unchanged.
     */
    void ensureIdAbove(int num) {
        if (num + 1 > nextId) nextId = num + 1;
    }
}
