/*
 * Keeps the markup editor's current selection and the handles used to edit it. The selected entity
 * stays in the markup while a working copy made by copyFamilyTree takes the edits and is drawn;
 * exchangeEntities later swaps the copy in through the bean inside one undo group. Control
 * polygons built from the copy drive hitTest, which sets controlIndex and pointIndex, and
 * updateCursor, applyControlPoints and applyBoundingRect then act on those indices. beginDrag,
 * moveRubberBand and endDrag draw a rubber-band rectangle in XOR mode and select what it encloses.
 * Most state changes run under the lock object, and the mouse and key listener methods here are
 * empty.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics.TransformPair;
import com.melsanor.graphics.TransformUtil2;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.util.Messages;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

class MarkupTool implements MouseListener, MouseMotionListener, KeyListener {
    private static final boolean ENABLED = true;
    protected MarkupBean bean = null;
    // the selected entity as stored in the markup
    private MarkupEntityImpl entity = null;
    // working copy of the selected entity that is edited and drawn
    private MarkupEntityImpl drawEntity = null;
    /**
     * Index 0 holds the working copy's own polygon and index i the polygon of child i-1;
     * updateControlPoints rebuilds the array.
     */
    protected PAN_CtlPolygon[] controlPolygons = null;
    /**
     * The polygon last hit by hitTest, or -1 when none: 0 means the entity itself and n means
     * child n-1.
     */
    protected int controlIndex = 0;
    /**
     * The point within that polygon, or -1 when the hit was on the body rather than on a handle.
     */
    protected int pointIndex = 0;
    private boolean dragging = false;
    /**
     * Runs parallel to controlPolygons: an entry is true where the polygon was built from a
     * bounding box, and updateCursor treats points 0–3 and points 4 onward of such polygons
     * differently. It starts with 16 slots and only grows.
     */
    protected boolean[] controlFlags = new boolean[16];
    /**
     * Rubber-band corners in mouse coordinates: the anchor is fixed at beginDrag, and currentPoint
     * follows moveRubberBand.
     */
    private Point anchorPoint = null;
    private Point currentPoint = null;
    /**
     * True from beginDrag until endDrag, clearDragState or a selection clear; while it is true,
     * draw() paints the rubber band.
     */
    private boolean pressed = false;
    /**
     * In group mode exchangeEntities adds the edited copy to the layer rather than exchanging it,
     * and swapGroups keeps the old group's children.
     */
    private boolean groupMode = false;
    /**
     * True when the selection is treated as a group. selectEntity sets it; selectEntityInternal
     * and clearSelectionState clear it.
     */
    private boolean grouped = false;
    private boolean suspended = false;
    public final Cursor eastResizeCursor = new Cursor(11);
    public final Cursor northResizeCursor = new Cursor(8);
    public final Cursor southeastResizeCursor = new Cursor(5);
    public final Cursor northeastResizeCursor = new Cursor(7);
    public final Cursor moveCursor = new Cursor(13);
    public final Cursor handCursor = new Cursor(12);
    /**
     * Guards entity, drawEntity, the drag state and the control data across listener and bean
     * calls.
     */
    private final Object lock = new Object();

    /**
     * Both indices start at -1, which means no handle is hit.
     */
    public MarkupTool(MarkupBean bean) {
        this.bean = bean;
        this.entity = null;
        this.drawEntity = null;
        this.controlPolygons = null;
        this.resetIndices();
    }

    protected final Object getLock() {
        return this.lock;
    }

    /**
     * Registers this object as the bean's mouse, motion and key listener; invokeEntity releases it
     * and registers it again around edit and fire.
     */
    public void captureListeners() {
        this.bean.registerCapturedListeners(this, this, this);
    }

    public void releaseListeners() {
        this.bean.removeCapturedListeners();
    }

    public TransformPair getPageTransform() {
        return this.bean.getPageTransform();
    }

    public void refreshControls() {
        this.updateControlPoints();
    }

    /**
     * Sends listeners code 4. The payload is the children as an array when a group is selected,
     * the entity otherwise, and null when nothing editable is selected, because getCurrentEntity
     * hides read-only entities.
     */
    public void notifySelection() {
        Object selection = null;
        MarkupEntityImpl current = (MarkupEntityImpl)this.getCurrentEntity();
        if (null != current) {
            if (this.isGroupSelected() && current instanceof MarkupGroup) {
                MarkupEntity[] children = new MarkupEntity[current.getChildCount()];

                for(int index = 0; index < children.length; ++index) {
                    children[index] = current.getChild(index);
                }

                selection = children;
            } else {
                selection = current;
            }
        }

        this.bean.notifyListeners(4, selection);
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    public boolean isSuspended() {
        return this.suspended;
    }

    public void draw(CGraphics2D graphics, int page) {
        // The transform is saved first and restored before the rubber band is drawn, so what the
        // entity's drawing does to it does not move the rectangle. Errors while drawing the entity
        // are logged and swallowed, and the band is still drawn.
        Transform2D transform = graphics.getTransform();
        synchronized(this.getLock()) {
            if (null != this.drawEntity) {
                try {
                    this.drawEntity.draw(graphics, page);
                } catch (Throwable error) {
                    Messages.msg("Error while drawing selected entity", error);
                }
            }
        }

        if (this.isMoving()) {
            graphics.setTransform(transform);
            this.setupXorDrawing(graphics);
            this.drawRectangle(graphics);
        }

    }

    /**
     * Only asks the bean to refresh the area covered by the working copy; nothing is removed from
     * the markup.
     */
    public void removeSelectedEntity() {
        synchronized(this.getLock()) {
            if (null != this.drawEntity) {
                this.bean.refreshEntityArea(this.drawEntity);
            }
        }
    }

    /**
     * Refreshes the areas of both the stored entity and its working copy, which covers both
     * positions after an edit.
     */
    public void removeEntities() {
        synchronized(this.getLock()) {
            this.bean.refreshEntityArea(this.entity);
            this.bean.refreshEntityArea(this.drawEntity);
        }
    }

    public CGraphics2D getDrawGraphics() {
        return this.bean.createGraphics();
    }

    /**
     * The caller owns the returned graphics and must dispose of it.
     */
    public CGraphics2D createXorGraphics() {
        CGraphics2D graphics = this.getDrawGraphics();
        this.setupXorDrawing(graphics);
        return graphics;
    }

    /**
     * Uses a solid 1-unit stroke in XOR mode, so drawing the same rectangle a second time restores
     * the pixels under it.
     */
    public void setupXorDrawing(CGraphics2D graphics) {
        MarkupEntityImpl.setContrastColor(graphics);
        graphics.setStroke(MarkupStrokes.createStrokeOfType(1.0D, 0));
        graphics.setXORMode();
    }

    /**
     * Only resets the cursor through the bean; updateCursor calls this when no handle applies.
     */
    protected void repaint() {
        this.bean.resetCursor();
    }

    public Cursor getCursor() {
        return this.bean.isMouseCaptured() ? this.bean.getCapturedCursor() : null;
    }

    /**
     * Has no effect unless the bean has captured the mouse.
     */
    protected void setCursor(Cursor cursor) {
        if (this.bean.isMouseCaptured()) {
            this.bean.setCapturedCursor(cursor);
        }

    }

    protected void setDragging(boolean dragging) {
        synchronized(this.getLock()) {
            this.dragging = dragging;
        }
    }

    protected boolean isDragging() {
        synchronized(this.getLock()) {
            return this.dragging;
        }
    }

    /**
     * Entering group mode clears the selected and hidden flags of the stored entity.
     */
    protected void setGroupMode(boolean groupMode) {
        synchronized(this.getLock()) {
            this.groupMode = groupMode;
            if (groupMode && null != this.entity) {
                this.entity.setSelected(false);
                this.entity.setHiddenRecursive(false);
            }

        }
    }

    protected boolean isGroupMode() {
        return this.groupMode;
    }

    /**
     * The anchor and the current point start equal, so the first rectangle has zero size.
     */
    protected void beginDrag(Point point) {
        synchronized(this.getLock()) {
            this.anchorPoint = point;
            this.currentPoint = point;
            this.pressed = true;
        }
    }

    /**
     * pressed is cleared first, and then the last rectangle is drawn once more to erase it. The
     * range from the anchor to the release point is mapped with applySecond, the bean collects the
     * entities inside it, and hitTest at the release point sets the indices for the new selection.
     */
    protected void endDrag(Point point) {
        synchronized(this.getLock()) {
            this.pressed = false;
            this.drawRubberBand(point);
            PAN_CtlRange range = new PAN_CtlRange(this.anchorPoint, point);
            this.getPageTransform().applySecond(range);
            this.selectEntities(this.bean.selectEntitiesInRange(range));
            this.hitTest(point);
        }
    }

    /**
     * Null entries are skipped, and read-only entities are kept only when the array has a single
     * element: [readOnlyA] passes A on, while [readOnlyA, B] passes only B. A null or empty array
     * leaves the selection as it is.
     */
    public void setSelectedEntities(MarkupEntity[] entities) {
        synchronized(this.getLock()) {
            Vector selectable = new Vector();

            for(int index = 0; entities != null && index < entities.length; ++index) {
                if (entities[index] != null && (entities.length == 1 || !((MarkupEntityImpl)entities[index]).isReadOnly())) {
                    selectable.addElement(entities[index]);
                }
            }

            this.selectEntities(selectable);
        }
    }

    /**
     * A single entity goes to selectSingleEntity. Several entities are wrapped in a new
     * MarkupGroup that reuses the first entity's spec, with its children and parent cleared, and
     * holds them all as children.
     */
    protected void selectEntities(Vector entities) {
        synchronized(this.getLock()) {
            if (entities == null || entities.size() < 1) {
                return;
            }

            MarkupEntityImpl first = (MarkupEntityImpl)entities.elementAt(0);
            MarkupEntitySpec spec = first.getEntitySpec();
            spec.getMarkupLayer();
            if (entities.size() == 1) {
                this.selectSingleEntity(first);
            } else {
                MarkupGroup group = new MarkupGroup();
                spec.setChildren(null);
                spec.setParent(null);
                group.setEntitySpec(spec);

                for(int index = 0; index < entities.size(); ++index) {
                    group.addChild((MarkupEntityImpl)entities.elementAt(index));
                }

                this.selectEntity(group);
            }

            // Refreshes the copy's area and rebuilds the handles for whatever was selected.
            this.removeSelectedEntity();
            this.updateControlPoints();
        }
    }

    /**
     * grouped is set after selectEntityInternal, which clears it, and listeners are notified
     * outside the lock.
     */
    public void selectEntity(MarkupEntityImpl entity) {
        synchronized(this.getLock()) {
            this.selectEntityInternal(entity);
            this.grouped = true;
        }

        this.notifySelection();
    }

    /**
     * With a group selected, the new entity joins that group, and clearSelectionState runs without
     * detaching so the group keeps its children. With a single entity selected, both are wrapped
     * in a new group built on the current entity's spec. Otherwise the entity is selected alone.
     */
    public void addToSelection(MarkupEntityImpl entity) {
        MarkupGroup group = null;
        MarkupEntityImpl current = (MarkupEntityImpl)this.getCurrentEntity();
        if (this.isGroupSelected()) {
            if (current != null && current instanceof MarkupGroup) {
                group = (MarkupGroup)current;
                this.clearSelectionState(false, false);
            }
        } else if (current != null) {
            MarkupEntitySpec spec = current.getEntitySpec();
            spec.setChildren(null);
            group = new MarkupGroup();
            group.setEntitySpec(spec);
            group.addChild(current);
        }

        if (group != null) {
            group.addChild(entity);
            this.selectEntity(group);
        } else {
            this.selectSingleEntity(entity);
        }

        this.removeSelectedEntity();
    }

    protected void clearDragState() {
        synchronized(this.getLock()) {
            this.pressed = false;
        }
    }

    protected boolean isMoving() {
        synchronized(this.getLock()) {
            return this.pressed;
        }
    }

    public boolean isGroupSelected() {
        synchronized(this.getLock()) {
            return this.grouped;
        }
    }

    /**
     * Under XOR the old rectangle is drawn again to erase it before the new one is drawn.
     */
    protected void moveRubberBand(Point point) {
        CGraphics2D graphics = this.createXorGraphics();

        try {
            this.drawRectangle(graphics);
            this.currentPoint = point;
            this.drawRectangle(graphics);
        } finally {
            graphics.dispose();
        }

    }

    /**
     * Draws the current rectangle once; under XOR this erases a band that is already on screen.
     */
    protected void drawRubberBand(Point point) {
        CGraphics2D graphics = this.createXorGraphics();

        try {
            this.drawRectangle(graphics);
        } finally {
            graphics.dispose();
        }

    }

    private void drawRectangle(CGraphics2D graphics) {
        this.drawRectangleBetween(graphics, this.anchorPoint, this.currentPoint);
    }

    /**
     * Normalises to a non-negative width and height: start (10,20) and end (4,25) give x 4, y 20,
     * width 6 and height 5.
     */
    private void drawRectangleBetween(CGraphics2D graphics, Point start, Point end) {
        int x = start.x;
        int y = start.y;
        int width = end.x - x;
        int height = end.y - y;
        if (width < 0) {
            x = end.x;
            width = -width;
        }

        if (height < 0) {
            y = end.y;
            height = -height;
        }

        graphics.drawRect(x, y, width, height);
    }

    /**
     * Draws the stored entity, not the copy, so entity must not be null.
     */
    protected void drawCurrentEntity() {
        CGraphics2D graphics = this.getDrawGraphics();

        try {
            this.entity.draw(graphics, this.bean.getPage());
        } finally {
            graphics.dispose();
        }

    }

    /**
     * With controlIndex above 0 only child controlIndex-1 is drawn; index 0 or -1 uses the whole
     * copy. A target that cannot be drawn in XOR mode gets its area refreshed instead.
     */
    protected void drawChildEntity() {
        MarkupEntityImpl target = this.getSelectedDrawEntity();
        if (target != null) {
            CGraphics2D graphics = this.getDrawGraphics();

            try {
                if (this.controlIndex > 0) {
                    target = (MarkupEntityImpl)target.getChild(this.controlIndex - 1);
                }

                if (target.isXorable()) {
                    target.draw(graphics, this.bean.getPage());
                } else {
                    this.removeSelectedEntity();
                }
            } finally {
                graphics.dispose();
            }

        }
    }

    protected LayerEntityPair getTargetAt(PAN_CtlPoint point) {
        return this.bean != null ? this.bean.selectEntityAt(point) : null;
    }

    protected boolean isActiveReadOnly() {
        return this.bean != null && this.bean.getActiveMarkup() != null && this.bean.getActiveMarkup().isReadOnly();
    }

    /**
     * Returns null for a read-only entity, so callers treat it as having no editable selection.
     */
    public MarkupEntity getCurrentEntity() {
        synchronized(this.getLock()) {
            if (this.entity != null && this.entity.isReadOnly()) {
                return null;
            }
            return this.entity;
        }
    }

    /**
     * Applies the same read-only rule but returns the working copy.
     */
    protected MarkupEntityImpl getSelectedDrawEntity() {
        synchronized(this.getLock()) {
            return this.entity != null && this.entity.isReadOnly() ? null : this.drawEntity;
        }
    }

    /**
     * Leaves the stored entity selected; only the copy and its handles are dropped.
     */
    protected void clearDrawState() {
        this.drawEntity = null;
        this.controlPolygons = null;
    }

    /**
     * Any unsaved edits on the old copy are lost, and the new copy is taken from the stored entity
     * together with its children.
     */
    private void resetDrawEntity() {
        this.clearDrawState();
        if (null != this.entity) {
            this.drawEntity = this.entity.copyFamilyTree();
        }

    }

    /**
     * grouped is cleared before clearSelectionNotify, so the group keeps its children. They are
     * then passed to removeGroupChildren before the group itself goes to addEntityAndSelect, and
     * both bean changes form one undo group.
     */
    public void ungroupSelected() {
        if (this.entity != null && this.isGroupSelected() && this.entity instanceof MarkupGroup) {
            this.bean.beginGroupUndo();
            MarkupGroup group = (MarkupGroup)this.entity;
            this.grouped = false;
            this.clearSelectionNotify(false);
            this.bean.removeGroupChildren(group);
            this.bean.addEntityAndSelect((MarkupEntityImpl)group);
            this.bean.endGroupUndo();
        }

    }

    /**
     * Applies only when the stored entity is a MarkupGroup that is not marked as grouped. A copy
     * of it replaces the stored entity, its children are added through the bean, and the copy is
     * selected with grouped set once the undo group closes.
     */
    public void groupSelected() {
        if (this.entity != null && !this.isGroupSelected() && this.entity instanceof MarkupGroup) {
            this.bean.beginGroupUndo();
            MarkupGroup group = (MarkupGroup)((MarkupGroup)this.entity).copyEntity();
            MarkupEntityImpl previous = this.entity;
            this.clearSelectionNotify(false);
            this.bean.removeMarkupEntity(previous);
            this.bean.addGroupChildren(group);
            this.bean.endGroupUndo();
            this.selectEntity(group);
        }

    }

    /**
     * Outside group mode the old group's children are removed before the new group's children are
     * added.
     */
    private void swapGroups(MarkupGroup oldGroup, MarkupGroup newGroup) {
        if (!this.isGroupMode()) {
            this.bean.removeGroupChildren(oldGroup);
        }

        this.bean.addGroupChildren(newGroup);
    }

    public void exchangeEntities() {
        synchronized(this.getLock()) {
            // Writes the working copy back into the markup only when both entities exist and the
            // copy's markup is not read-only; in every case dragging is cleared at the end.
            if (this.entity != null && this.drawEntity != null && this.drawEntity.getMarkup() != null && !this.drawEntity.getMarkup().isReadOnly()) {
                this.bean.beginGroupUndo();
                MarkupEntityImpl edited = this.drawEntity;
                MarkupEntityImpl original = this.entity;
                // Both fields are cleared first so the reselect below sees edited as a new entity
                // and builds a fresh working copy from it.
                this.drawEntity = null;
                this.entity = null;
                if (this.isGroupSelected() && original instanceof MarkupGroup && edited instanceof MarkupGroup) {
                    this.swapGroups((MarkupGroup)original, (MarkupGroup)edited);
                } else if (this.isGroupMode()) {
                    this.bean.addEntityToLayer(edited);
                } else {
                    // The root entities are exchanged, so an edited child replaces its whole tree;
                    // a failed exchange is only logged.
                    original.setSelected(false);
                    original.setHiddenRecursive(false);
                    MarkupEntity originalRoot = original.getRootEntity();
                    MarkupEntity editedRoot = edited.getRootEntity();
                    MarkupEntity exchanged = this.bean.exchangeMarkupEntity(originalRoot, editedRoot);
                    if (null == exchanged) {
                        Messages.msg(new StringBuffer().append("Unable to exchange entities ").append(original).append(",").append(edited).toString());
                    }
                }

                this.bean.endGroupUndo();
                // Group mode ends after every exchange, and the grouped flag, still set from
                // before, decides how edited is reselected.
                this.setGroupMode(false);
                if (this.isGroupSelected()) {
                    this.selectEntity(edited);
                } else {
                    this.selectSingleEntity(edited);
                }
            }

            this.setDragging(false);
        }
    }

    void finishPendingExchange() {
        // Only custom-draw copies are written back here, after onLayoutChanged;
        // clearSelectionState calls this so such edits are kept when the selection goes.
        if (this.drawEntity != null && this.drawEntity.isCustomDraw()) {
            this.drawEntity.onLayoutChanged();
            this.exchangeEntities();
        }

    }

    /**
     * The stored entity is hidden and the copy shown, and both are marked selected, so only the
     * copy appears while editing.
     */
    public void markSelected() {
        synchronized(this.getLock()) {
            if (null != this.entity) {
                this.entity.setHiddenRecursive(true);
                this.entity.setSelected(true);
            }

            if (null != this.drawEntity) {
                this.drawEntity.setHiddenRecursive(false);
                this.drawEntity.setSelected(true);
            }

        }
    }

    /**
     * Order matters: the old area is refreshed before the exchange replaces the entity; after
     * reselecting, the handles are rebuilt and the new area is refreshed.
     */
    public void completeEdit() {
        synchronized(this.getLock()) {
            this.bean.refreshEntityArea(this.entity);
            this.exchangeEntities();
            this.markSelected();
            this.updateControlPoints();
            this.removeSelectedEntity();
        }
    }

    /**
     * Opens the copy in edit mode, and does nothing when nothing editable is selected.
     */
    public void activateSelected() {
        this.activateEntity(this.getSelectedDrawEntity());
    }

    public void activateEntity(MarkupEntityImpl entity) {
        if (entity != null) {
            this.invokeEntity(entity, null, true);
        }
    }

    void fireSelectedEntity(Point point) {
        this.fireEntity(this.getSelectedDrawEntity(), point);
    }

    protected void fireEntity(MarkupEntityImpl entity, Point point) {
        this.invokeEntity(entity, point, false);
    }

    // Edits or fires the entity; hyperlinks that are fired only notify the listeners.
    protected void invokeEntity(MarkupEntityImpl entity, Point point, boolean editMode) {
        // Listeners are released for the call and captured again afterwards. edit() or fire()
        // reports whether the entity changed, and only then is the edit completed; a given point
        // is hit-tested again afterwards.
        if (entity != null) {
            this.releaseListeners();
            if (!editMode && entity instanceof MarkupHyperlink) {
                MarkupEvent event = new MarkupEvent(this, MarkupEvent.ONFIRED, entity);
                this.bean.getMarkupBroadcaster().notifyListeners(event);
            } else {
                boolean changed;
                if (editMode) {
                    changed = entity.edit();
                } else {
                    changed = entity.fire();
                }

                if (changed) {
                    this.completeEdit();
                }

                if (point != null) {
                    this.hitTest(point);
                }
            }

            this.captureListeners();
            if (this.bean.getActionMode() == 'A') {
                this.bean.setActionMode('A');
            }
        }
    }

    public void clearSelection() {
        this.clearSelectionNotify(true);
    }

    /**
     * Detaches a selected group's children from it.
     */
    protected void clearSelectionNotify(boolean notify) {
        this.clearSelectionState(notify, true);
    }

    /**
     * Order: a pending custom-draw exchange is finished, the child is drawn, and then the copy and
     * its handles are dropped. Listeners hear of the change only when notify is set and something
     * was selected.
     */
    private void clearSelectionState(boolean notify, boolean detachChildren) {
        synchronized(this.getLock()) {
            boolean changed = false;
            if (this.drawEntity != null) {
                this.finishPendingExchange();
                this.drawChildEntity();
                this.clearDrawState();
                changed = true;
            }

            if (this.entity != null) {
                this.entity.setSelected(false);
                this.entity.setHiddenRecursive(false);
                this.bean.refreshEntityArea(this.entity);
                if (detachChildren && this.entity instanceof MarkupGroup && this.isGroupSelected()) {
                    // Children are removed from the last index down, so each removal leaves the
                    // lower indices in place.
                    for(int index = this.entity.getChildCount() - 1; index >= 0; --index) {
                        MarkupEntity child = this.entity.getChild(index);
                        this.entity.removeChild(child);
                    }
                }

                this.entity = null;
                changed = true;
            }

            this.dragging = false;
            this.grouped = false;
            this.pressed = false;
            if (notify && changed) {
                this.notifySelection();
            }

        }
    }

    /**
     * A read-only entity is never selected: the selection is cleared silently and listeners get
     * the entity itself with code 4. Otherwise listeners are notified only when the selection
     * changed.
     */
    public void selectSingleEntity(MarkupEntity entity) {
        if (((MarkupEntityImpl)entity).isReadOnly()) {
            this.clearSelectionNotify(false);
            this.bean.notifyListeners(4, entity);
        } else if (this.selectEntityInternal(entity)) {
            this.notifySelection();
        }

    }

    /**
     * Selects without notifying listeners; false does nothing.
     */
    public void selectEntityConditionally(MarkupEntity entity, boolean select) {
        if (select) {
            this.selectEntityInternal(entity);
        }

    }

    /**
     * Returns true only when a different entity becomes selected. Reselecting the current entity
     * or its copy keeps the copy and its edits, unless there is no copy yet. grouped is always
     * cleared and the selection marks are applied again.
     */
    private boolean selectEntityInternal(MarkupEntity entity) {
        boolean changed = false;
        synchronized(this.getLock()) {
            this.dragging = false;
            if (this.entity != entity && this.drawEntity != entity) {
                this.clearSelectionNotify(false);
                this.entity = (MarkupEntityImpl)entity;
                this.refreshSelectedState();
                changed = true;
            } else if (this.drawEntity == null) {
                this.refreshSelectedState();
            }

            this.grouped = false;
            this.markSelected();
            return changed;
        }
    }

    /**
     * Discards the working copy and takes a new one, then marks the selection, refreshes the areas
     * and rebuilds the handles.
     */
    public void refreshSelectedState() {
        synchronized(this.getLock()) {
            if (null != this.entity) {
                this.resetDrawEntity();
                this.markSelected();
                this.removeEntities();
                this.updateControlPoints();
            }

        }
    }

    protected PAN_CtlPolygon getControlPolygon(PAN_CtlRange range) {
        return MarkupEntityImpl.getControlPointsFromBoundingBox(range);
    }

    /**
     * controlIndex must be a valid index, not -1.
     */
    protected boolean isControlFlagged() {
        return this.controlFlags[this.controlIndex];
    }

    protected boolean hasPointIndex() {
        return this.pointIndex >= 0;
    }

    protected boolean hasControlIndex() {
        return this.controlIndex >= 0;
    }

    protected void resetIndices() {
        this.pointIndex = -1;
        this.controlIndex = -1;
    }

    /**
     * Requires controlPolygons and a valid controlIndex.
     */
    PAN_CtlPolygon getCurrentPolygon() {
        return this.controlPolygons[this.controlIndex];
    }

    protected int getPointIndex() {
        return this.pointIndex;
    }

    protected int getControlIndex() {
        return this.controlIndex;
    }

    // Polygons built from a bounding box are flagged in controlFlags.
    protected void updateControlPoints() {
        synchronized(this.getLock()) {
            // Without a working copy the old polygons are kept.
            if (null == this.drawEntity) {
                return;
            }

            this.controlPolygons = this.drawEntity.getEntityAndChildControlPoints();
            // When the entity returns no polygons, a single flagged polygon is built from the
            // whole bounding rectangle.
            if (null == this.controlPolygons) {
                this.controlPolygons = new PAN_CtlPolygon[1];
                this.controlPolygons[0] = this.getControlPolygon(this.drawEntity.getBoundingRect());
                this.controlFlags[0] = true;
            } else {
                // The flag array only grows, so it can be longer than the polygon array.
                if (this.controlPolygons.length > this.controlFlags.length) {
                    this.controlFlags = new boolean[this.controlPolygons.length];
                }

                for(int index = 0; index < this.controlPolygons.length; ++index) {
                    this.controlFlags[index] = false;
                    // A null slot is filled from the entity's own bounding rectangle at index 0,
                    // or from child index-1's rectangle otherwise.
                    if (null == this.controlPolygons[index]) {
                        if (index == 0) {
                            this.controlPolygons[index] = this.getControlPolygon(this.drawEntity.getEntityBoundingRect());
                        } else {
                            this.controlPolygons[index] = this.getControlPolygon(this.drawEntity.getChildBoundingRect(index - 1));
                        }

                        this.controlFlags[index] = true;
                    }
                }
            }

        }
    }

    /**
     * Requires a working copy.
     */
    protected Transform2D getInverseTransform() {
        synchronized(this.getLock()) {
            return this.drawEntity.getInverseEntityTransform();
        }
    }

    protected Transform2D getEntityTransform() {
        synchronized(this.getLock()) {
            return this.drawEntity.getEntityTransform();
        }
    }

    // Returns true when a control point lies within the handle area around the point.
    protected boolean hitTest(Point point) {
        // The indices are reset first, so a miss leaves pointIndex at -1.
        this.resetIndices();
        MarkupEntityImpl target = this.getSelectedDrawEntity();
        if (target != null && this.bean.getPage() == target.getPage() && target.getMarkup() != null) {
            if (this.controlPolygons == null) {
                return false;
            } else {
                PAN_CtlPolygon hitArea = new PAN_CtlPolygon();
                PAN_Rectangle hitRect = new PAN_Rectangle();
                // The handle area is a 9-unit square centred on the point: a point at (100,50)
                // gives corners from (95.5,45.5) to (104.5,54.5).
                double halfSize = 0.5 * 9.0;
                int screenSpace;
                // For an untransformed page the square is mapped with applySecond and into the
                // entity's own space with its inverse transform, then tested against the raw
                // control points. Otherwise each polygon is mapped with applyFirst, and its points
                // are tested against the square around the mouse point.
                if (!this.getPageTransform().isTransformed()) {
                    screenSpace = 0;
                    hitArea.addPoint(point.x - halfSize, point.y - halfSize);
                    hitArea.addPoint(point.x - halfSize, point.y + halfSize);
                    hitArea.addPoint(point.x + halfSize, point.y + halfSize);
                    hitArea.addPoint(point.x + halfSize, point.y - halfSize);
                    this.getPageTransform().applySecond(hitArea);
                    Transform2D inverse = this.getInverseTransform();
                    if (inverse != null) {
                        hitArea = TransformUtil2.transformPolygon(inverse, hitArea, hitArea);
                    }
                } else {
                    screenSpace = 1;
                    hitRect.setRectangle(point.x - halfSize, point.y - halfSize, 2.0 * halfSize, 2.0 * halfSize);
                }

                // Handles count only on resizable entities, and the first hit in polygon order,
                // then point order, wins.
                if (target.isResizable()) {
                    for(int polygonIndex = 0; polygonIndex < this.controlPolygons.length; ++polygonIndex) {
                        if (this.controlPolygons[polygonIndex] != null) {
                            if (screenSpace != 0) {
                                hitArea.setPolygon(this.controlPolygons[polygonIndex]);
                                this.getPageTransform().applyFirst(hitArea);
                            }

                            for(int pointIdx = 0; pointIdx < this.controlPolygons[polygonIndex].npoints; ++pointIdx) {
                                if (screenSpace != 0 && hitRect.contains(hitArea.points[pointIdx]) || screenSpace == 0 && hitArea.contains(this.controlPolygons[polygonIndex].points[pointIdx])) {
                                    this.controlIndex = polygonIndex;
                                    this.pointIndex = pointIdx;
                                    return true;
                                }
                            }
                        }
                    }
                }

                // With no handle hit, controlIndex comes from the entity's getHitIndex at the
                // mapped point while pointIndex stays -1, and false is returned even for a body
                // hit.
                PAN_CtlPoint pagePoint = new PAN_CtlPoint(point);
                this.controlIndex = target.getHitIndex(this.getPageTransform().transformSecond(pagePoint, pagePoint));
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * A body hit (pointIndex -1) and any MarkupPointer give the hand cursor. On bounding-box
     * polygons, points 0–3 give the move cursor and later edge handles give a resize cursor chosen
     * by edge direction; other polygons give move. No hit or a read-only markup resets the cursor.
     */
    protected void updateCursor() {
        int polygonIndex = this.getControlIndex();
        if (polygonIndex >= 0 && this.getSelectedDrawEntity() != null && this.getSelectedDrawEntity().getMarkup() != null && !this.getSelectedDrawEntity().getMarkup().isReadOnly()) {
            Cursor cursor = null;
            int pointIdx = this.getPointIndex();
            if (pointIdx < 0) {
                cursor = this.handCursor;
            } else if (this.getSelectedDrawEntity() instanceof MarkupPointer) {
                cursor = this.handCursor;
            } else if (this.controlFlags[polygonIndex]) {
                if (pointIdx < 4) {
                    cursor = this.moveCursor;
                } else {
                    // direction of the edge handle decides the resize cursor
                    PAN_CtlPolygon polygon = this.controlPolygons[polygonIndex];
                    // Edge handle k spans points k-4 and (k-3)%4, so handle 7 uses points 3 and 0.
                    PAN_CtlPoint edgeStart = new PAN_CtlPoint(polygon.points[pointIdx - 4]);
                    PAN_CtlPoint edgeEnd = new PAN_CtlPoint(polygon.points[(pointIdx - 3) % 4]);
                    Transform2D transform = this.getEntityTransform();
                    if (transform != null) {
                        edgeStart = transform.transform(edgeStart, edgeStart);
                        edgeEnd = transform.transform(edgeEnd, edgeEnd);
                    }

                    // Both ends are mapped through the entity transform and then through
                    // transformFirst before being combined by offset.
                    PAN_CtlPoint direction = this.getPageTransform().transformFirst(edgeStart, edgeStart);
                    direction.offset(this.getPageTransform().transformFirst(edgeEnd, edgeEnd));
                    // ratio is |x/y|, and it stays 0 when y is 0, so such a direction never counts
                    // as diagonal.
                    double ratio = 0.0D;
                    if (direction.y != 0.0) {
                        ratio = Math.abs(direction.x / direction.y);
                    }

                    // A ratio within 0.25 of 1 counts as diagonal: (5,5) gives 1 and, with x·y
                    // positive, the northeast cursor. (5,4) gives 1.25, which is not diagonal, and
                    // |x| > |y| picks the north cursor.
                    if (Math.abs(ratio - 1.0) < 0.25D) {
                        if (direction.x * direction.y > 0.0) {
                            cursor = this.northeastResizeCursor;
                        } else {
                            cursor = this.southeastResizeCursor;
                        }
                    } else if (Math.abs(direction.x) > Math.abs(direction.y)) {
                        cursor = this.northResizeCursor;
                    } else {
                        cursor = this.eastResizeCursor;
                    }
                }
            } else {
                cursor = this.moveCursor;
            }

            this.setCursor(cursor);
        } else {
            this.repaint();
        }
    }

    /**
     * Passes a copy of the current polygon: polygon 0 goes to the copy with the dragged
     * pointIndex, and any other goes to child controlIndex-1.
     */
    public void applyControlPoints() {
        synchronized(this.getLock()) {
            if (this.controlPolygons != null && this.controlIndex < this.controlPolygons.length && this.controlPolygons[this.controlIndex] != null) {
                PAN_CtlPolygon polygon = new PAN_CtlPolygon(this.controlPolygons[this.controlIndex]);
                if (this.controlIndex == 0) {
                    this.drawEntity.setControlPoints(polygon, this.pointIndex);
                } else {
                    this.drawEntity.setChildControlPoints(this.controlIndex - 1, polygon);
                }

            }
        }
    }

    public void applyBoundingRect(PAN_CtlRange range) {
        synchronized(this.getLock()) {
            // The caller's range is left untouched because a sorted copy is applied, using the
            // same index mapping as applyControlPoints.
            PAN_CtlRange sorted = new PAN_CtlRange(range);
            sorted.sortpoints();
            if (this.controlIndex == 0) {
                this.drawEntity.setBoundingRect(sorted);
            } else {
                this.drawEntity.setChildBoundingRect(this.controlIndex - 1, sorted);
            }

        }
    }

    /**
     * Hooks and listener methods below do nothing here; subclasses may override them.
     */
    protected void onNoteSelected(MarkupNote note) {
    }

    protected void onNoteDeselected(MarkupNote note) {
    }

    protected void onReset() {
    }

    public void mousePressed(MouseEvent event) {
    }

    public void mouseReleased(MouseEvent event) {
    }

    public void mouseClicked(MouseEvent event) {
    }

    public void mouseEntered(MouseEvent event) {
    }

    public void mouseExited(MouseEvent event) {
    }

    public void mouseMoved(MouseEvent event) {
    }

    public void mouseDragged(MouseEvent event) {
    }

    public void keyPressed(KeyEvent event) {
    }

    public void keyTyped(KeyEvent event) {
    }

    public void keyReleased(KeyEvent event) {
    }

    /**
     * Requires an editable selection; the child joins the working copy, not the stored entity.
     */
    public void addChildToSelected(MarkupEntityImpl child) {
        this.getSelectedDrawEntity().addChild(child);
    }
}
