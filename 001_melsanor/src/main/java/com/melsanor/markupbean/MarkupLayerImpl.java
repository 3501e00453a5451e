/*
 * Keeps the markup entities of one layer in a list whose order is drawing order, together with the
 * layer's PAN_LAYER record (name, colour, visibility state), and keeps the inherited line colour
 * in step with that record. It draws the entities, hit-tests them and collects them by range or
 * page. Each edit first changes the list and then pushes an undo operation onto the layer's own
 * stack, which it reports to the markup bean. An edit to an ordinary entity also clears the
 * sign-offs of the entity's markup, and these are grouped with the edit's own undo entry in one
 * group undo.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

import java.awt.Color;
import java.util.Vector;

/**
 * The layer is its own graphic spec: colour, line width and line type are the inherited fields,
 * and getGraphicSpec hands back this object itself.
 */
class MarkupLayerImpl extends MarkupGraphicSpec implements MarkupLayer, Undoable
{
    private MarkupImpl          markup          = null;
    /**
     * Entities in drawing order: index 0 is painted first, so later entries appear on top and win
     * in getEntityAt.
     */
    private Vector              entities        = new Vector();
    /**
     * Undo stack: entries below undoIndex are applied, and entries at or above it can still be
     * redone until the next pushUndo cuts them off.
     */
    private Vector              undoStack       = new Vector();
    private int                 undoIndex       = 0;
    private boolean             readOnly        = false;
    /**
     * The last MarkupPointer that insertEntity or replaceElement put into the list; removeEntityAt
     * sets it back to null.
     */
    private MarkupPointer       pointer         = null;
    private PAN_LAYER           layerInfo;
    /**
     * Red converted into the Windows RGB order that PAN_LAYER stores; used when the profile has no
     * DEF_LAYERCOLOR entry.
     */
    private static final int    DEFAULT_COLOR   = Util.jToWinRGB(Color.red.getRGB());
    /**
     * Identity of the top applied undo entry at the time captureLastUndo ran, compared by
     * reference in hasUndoChanged.
     */
    private Object              lastUndoMark    = null;
    /**
     * Snapshot taken by saveUndoState; savedUndoIndex and savedUndoTop let isDirtySinceSave tell
     * whether anything was done or undone since then.
     */
    private Vector              savedUndoStack  = null;
    private int                 savedUndoIndex  = 0;
    private Object              savedUndoTop    = null;

    public MarkupLayerImpl(MarkupImpl markup)
    {
        this(markup, (PAN_LAYER) null);
    }

    /**
     * With no layer record, a fresh one is built whose colour comes from the bean profile. The
     * markup field must be set first, because defaultLayerColor reaches the profile through
     * markup.
     */
    public MarkupLayerImpl(MarkupImpl markup, PAN_LAYER layer)
    {
        this.markup = markup;
        if (layer == null)
        {
            layer = new PAN_LAYER(0L, null, defaultLayerColor(), 1, 0);
        }
        layerInfo = layer;
        super.setColor(SpecialColor.fromWinColor((int)(layer.getColor())));
    }

    /**
     * Despite the parameter type, this resolves to the (MarkupImpl, MarkupLayerImpl) constructor,
     * so it deep-copies the layer into the same markup.
     */
    public MarkupLayerImpl(MarkupLayerImpl layer)
    {
        this(layer.markup, layer);
    }

    /**
     * Deep copy for a new owner: the graphic spec is copied by super, the layer record is
     * duplicated, and each entity is copied and rebound. The new layer starts with an empty undo
     * stack.
     */
    public MarkupLayerImpl(MarkupImpl newMarkup, MarkupLayerImpl layer)
    {
        super(layer);
        PAN_LAYER l = layer.getInformation();
        // When the source has no record, layerInfo stays null, and the name, visibility and colour
        // methods then fall back to their null branches.
        if (l != null)
        {
            layerInfo = new PAN_LAYER(l);
        }
        markup = newMarkup;
        for (int i = 0; i < layer.entities.size(); i++)
        {
            MarkupEntityImpl e = ((MarkupEntityImpl)layer.entities.elementAt(i)).copyEntity();
            MarkupEntitySpec spec = e.getEntitySpec();
            // An entity without a spec gets a fresh one bound to the new markup and this layer, so
            // the copy is still usable.
            if (spec == null)
            {
                Messages.msg("Found an entity with a empty spec!!!");
                spec = new MarkupEntitySpec(getMarkupBean(), newMarkup, this);
            }
            else
            {
	            spec.setMarkup(newMarkup);
        	    spec.setMarkupLayer(this);
	            spec.setMarkupBean(newMarkup.getMarkupBean());
    	    }
			
            e.setEntitySpec(spec);
            // Children carry their own specs, so the new bean has to be pushed down to them as
            // well.
            propagateBean(e, e.getMarkupBean());
            // Copies always start unselected and shown, whatever state the source entities were
            // in.
            e.setSelected(false);
            e.setHiddenRecursive(false);
            entities.addElement(e);
        }
    }

    /**
     * Only direct children of e are updated; deeper descendants are not visited.
     */
    private final void propagateBean(MarkupEntityImpl e, MarkupBean newbean)
    {
        for (int i = 0; i < e.getChildCount(); i++)
        {
            MarkupEntity ch = e.getChild(i);
            if (ch instanceof MarkupEntityImpl)
            {
                ((MarkupEntityImpl)ch).spec.setMarkupBean(newbean);
            }
        }
    }

    MarkupBean getMarkupBean()
    {
        return markup.getMarkupBean();
    }

    public Markup getMarkup()
    {
        return markup;
    }

    public PAN_LAYER getInformation()
    {
        return layerInfo;
    }

    public String getName()
    {
        if (layerInfo != null)
        {
            return layerInfo.getName();
        }
        else
        {
            return null;
        }
    }

    /**
     * The undo entry holds both the old and the new record, so undo and redo can swap between
     * them. Nothing is recorded when li is null.
     */
    public void setInformation(PAN_LAYER li)
    {
        PAN_LAYER oldInfo = layerInfo;
        if (applyLayerInfo(li))
        {
            try
            {
                pushUndo(new LayerPairOperation(oldInfo, layerInfo));
            }
            catch (Exception ex)
            {
                Messages.msg("Unable to create an undo object");
            }
        }
    }

    /**
     * Replaces the record and resyncs the colour through super.setColor, bypassing this class's
     * setColor, so no undo entry is pushed. Callers such as undo operations can use it to apply a
     * record silently.
     */
    boolean applyLayerInfo(PAN_LAYER li)
    {
        if (li == null)
        {
            return false;
        }
        layerInfo = li;
        super.setColor(new Color(Util.winToJRGB((int)(li.getColor()))));
        return true;
    }

    /**
     * Goes through the overriding setColor, so filling the colour in from the record also writes
     * it back to the record and pushes a spec-change undo entry.
     */
    private Color getColorFromInfo()
    {
        setColor(new Color(Util.winToJRGB((int)layerInfo.getColor())));
        return super.getColor();
    }

    /**
     * Writes the Java colour back in Windows RGB order. It returns false and changes nothing when
     * either side is null.
     */
    private boolean pushColorToInfo()
    {
        if ((super.getColor() != null) && (layerInfo != null))
        {
            layerInfo.setColor(Util.jToWinRGB(super.getColor()));
            return true;
        }
        return false;
    }

    /**
     * The colour is filled in lazily from the layer record the first time it is found null.
     */
    public Color getColor()
    {
        if (super.getColor() == null)
        {
            return getColorFromInfo();
        }
        return super.getColor();
    }

    /**
     * Snapshots the spec before the change so the undo entry can restore it. The record update
     * keeps PAN_LAYER and the spec in step.
     */
    public void setColor(Color newColor)
    {
        if (newColor == null)
        {
            throw new NullPointerException("Null color not allowed");
        }
        MarkupGraphicSpec old = new MarkupGraphicSpec(this);
        super.setColor(newColor);
        pushColorToInfo();
        recordSpecChange(old);
    }

    private int defaultLayerColor()
    {
        return getMarkupBean().getProfile().getInteger(
            "Markup Options", "DEF_LAYERCOLOR", DEFAULT_COLOR);
    }

    /**
     * Same snapshot, change and record pattern as setColor, without touching the layer record.
     */
    public void setLineWidth(double newWidth)
    {
        MarkupGraphicSpec old = new MarkupGraphicSpec(this);
        super.setLineWidth(newWidth);
        recordSpecChange(old);
    }

    public void setLineType(int newType)
    {
        MarkupGraphicSpec old = new MarkupGraphicSpec(this);
        super.setLineType(newType);
        recordSpecChange(old);
    }

    MarkupGraphicSpec getGraphicSpec()
    {
        return this;
    }

    /**
     * Used to put back a snapshot taken before a spec change; it returns whatever copyFrom
     * reports.
     */
    boolean restoreGraphicSpec(MarkupGraphicSpec old)
    {
        return super.copyFrom(old);
    }

    /**
     * The stroke is rebuilt from the current width and type on every call, so spec changes take
     * effect on the next draw.
     */
    public void setGraphicAttributes(CGraphics2D g)
    {
        g.setColor(getColor());
        g.setStroke(MarkupStrokes.createStrokeOfType(
            getLineWidth(), getLineType()));
    }

    /**
     * Visibility lives only in the record's state (non-zero means shown), and changing it pushes
     * no undo entry. Without a record the call does nothing.
     */
    public void setVisible(boolean b)
    {
        if (layerInfo != null)
        {
            layerInfo.setState(b ? 1 : 0);
        }
    }
    public boolean isVisible()
    {
        if (layerInfo != null)
        {
            return (layerInfo.getState() != 0);
        }
        return true; // without layer info the layer cannot be turned off
    }

    /**
     * The first non-null entity rectangle becomes the accumulator and each later one is added to
     * it. The result is null when the layer is empty or no entity has a rectangle.
     */
    public PAN_CtlRange getBoundingRect()
    {
        PAN_CtlRange tempRect = null;
        PAN_CtlRange rect = null;
        PAN_CtlRange box = null;
        for (int i = 0; i < entities.size(); i++)
        {
            tempRect = ((MarkupEntityImpl)entities.elementAt(i)).getEntitiesBoundingRect();
            if (tempRect != null)
            {
                if (rect == null)
                {
                    rect = tempRect;
                }
                else
                {
                    rect.add(tempRect);
                }
            }
        }
        return rect;
    }

    /**
     * Same union as getBoundingRect, but only entities whose page equals page take part. Entities
     * placed on page -1 are not included here.
     */
    public PAN_CtlRange getPageRect(int page)
    {
        PAN_CtlRange tempRect = null;
        PAN_CtlRange rect = null;
        PAN_CtlRange box = null;
        MarkupEntityImpl entity;
        for (int i = 0; i < entities.size(); i++)
        {
            entity = (MarkupEntityImpl)entities.elementAt(i);
            if (entity.getPage() == page)
            {
                tempRect = entity.getEntitiesBoundingRect();
                if (tempRect != null)
                {
                    if (rect == null)
                    {
                        rect = tempRect;
                    }
                    else
                    {
                        rect.add(tempRect);
                    }
                }
            }
        }
        return rect;
    }

    // takes care of scaling and translation of the entity's bounding rect
    public void scaleAndOffset(PAN_CtlPoint scale, PAN_CtlPoint offset)
    {
        for (int i = 0; i < entities.size(); i++)
        {
            scaleAndOffsetEntity((MarkupEntityImpl)entities.elementAt(i), scale, offset);
        }
    }

    // a recursive function to handle a group of entities
    private void scaleAndOffsetEntity(MarkupEntityImpl entity, PAN_CtlPoint scale, PAN_CtlPoint offset)
    {
        // Children are adjusted before their parent is examined, so nested groups are handled to
        // any depth.
        if (entity.getChildCount() != 0)
        {
            for (int i = 0; i < entity.getChildCount(); i++)
            {
                scaleAndOffsetEntity((MarkupEntityImpl)entity.getChild(i), scale, offset);
            }
        }
        // Point objects move by their insertion point: it is scaled first and then offset.
        if (entity instanceof MarkupPointObject)
        {
            PAN_CtlPoint pt = ((MarkupPointObject)entity).getInsertionPoint();
            pt.scale(scale);
            pt.offset(offset);
            ((MarkupPointObject)entity).setInsertionPoint(pt);
        }
        else if (entity instanceof MarkupGroup)
        {
            // nothing to adjust for a group itself
        }
        else
        {
            // Any other entity has its bounding rectangle scaled, offset and stored back. An
            // entity with no rectangle is left unchanged.
            PAN_CtlRange rangeRect = entity.getEntityBoundingRect();
            if (rangeRect != null)
            {
                rangeRect.scale(scale);
                rangeRect.offset(offset);
                entity.setEntityBoundingRect(rangeRect);
            }
        }
    }

    /**
     * Returns null when the owner is not a MarkupImpl, because the copy constructor needs one.
     */
    public MarkupLayer copy(Markup owner)
    {
        MarkupLayerImpl result = null;
        if (owner instanceof MarkupImpl)
        {
            result = new MarkupLayerImpl((MarkupImpl)owner, this);
        }
        return result;
    }

    public void draw(CGraphics2D g, int page)
    {
        if (!isVisible())
        {
            return;
        }
        // Clip culling is used only when a clip exists and the page transform is off. In every
        // other case all entities are handed to draw, which gets the page to decide for itself.
        PAN_Rectangle clip = g.getClipBounds();
        if ((clip == null) || getMarkupBean().getPageTransform().isTransformed())
        {
            drawAll(g, page);
        }
        else
        {
            drawInRange(g, new PAN_CtlRange(clip),page);
        }
    }

    private void drawAll(CGraphics2D g, int page)
    {
        Transform2D saveXF = g.getTransform();
        if (entities != null)
        {
            for (int i = 0; i < entities.size(); i++)
            {
                // The saved transform is put back before each entity, so a transform one entity
                // leaves behind cannot shift the next.
                g.setTransform(saveXF);
                MarkupEntityImpl entity = (MarkupEntityImpl)entities.elementAt(i);
                try
                {
                    g.setPaintMode();
                    entity.draw(g, page);
                }
                catch (Exception ex)
                {
                    Messages.msg("Error while drawing " + entity, ex);
                }
            }
        }
    }

    private void drawInRange(CGraphics2D g, PAN_CtlRange range, int page)
    {
        Transform2D saveXF = g.getTransform();
        if (entities != null)
        {
            for (int i = 0; i < entities.size(); i++)
            {
                g.setTransform(saveXF);
                MarkupEntityImpl entity = (MarkupEntityImpl)entities.elementAt(i);
                try
                {
                    g.setPaintMode();
                    // Entities on page -1 are drawn on every page.
                    if (entity.getPage() == page || entity.getPage() == -1)
                    {
                        // If the intersection test throws, e stays true and the entity is drawn
                        // anyway, so an error never hides an entity.
                        boolean e = true;
                        try
                        {
                            e = entity.isReached(range);
                        }
                        catch (Exception ex)
                        {
                            Messages.msg("Error while computing intersection " +
                                entity, ex);
                        }
                        if (e)
                        {
                            entity.draw(g,page);
                        }
                    }
                }
                catch (Exception ex)
                {
                    Messages.msg("Error while drawing " + entity +
                        " with graphics " + g, ex);
                }
            }
        }
    }

    /**
     * Only visible entities count here, and the page is not checked, so entities on any page can
     * match.
     */
    public boolean intersects(PAN_CtlRange range)
    {
        if (isVisible())
        {
            for (int i = 0; i < entities.size(); i++)
            {
                MarkupEntityImpl entity = (MarkupEntityImpl)entities.elementAt(i); //- Every entity -//
                if(entity.isVisible() && entity.isReached(range))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns null when the layer is hidden, because no vector is created in that case.
     */
    public Vector getEntitiesInRange(PAN_CtlRange range, int page)
    {
        return collectEntitiesInRange(range, page, null);
    }

    /**
     * Appends to v so one vector can gather hits from several layers. For a hidden layer, v comes
     * back unchanged, or null if it was null. Entity visibility is not tested here.
     */
    public Vector collectEntitiesInRange(PAN_CtlRange range, int page, Vector v)
    {
        if (isVisible())
        {
            if (v == null)
            {
                v = new Vector();
            }
            for (int i = 0; i < entities.size(); i++)
            {
                MarkupEntityImpl entity = (MarkupEntityImpl)entities.elementAt(i);
                if( (entity.getPage() == page) && entity.isReached(range))
                {
                	v.addElement(entity);
                }
            }
        }
        return v;
    }

    public MarkupEntity getEntityAt(PAN_CtlPoint pt, int page)
    {
        if (isVisible())
        {
            // Walks backwards so the topmost entity (the last one drawn) under the point wins.
            for (int i = entities.size() - 1; i >= 0; i--)
            {
                MarkupEntityImpl entity = (MarkupEntityImpl)entities.elementAt(i);
                if (entity.isVisible())
                {
                	if( (entity.getPage() == page) && entity.isHit(pt) )
                	{
                		return entity;
                	}
                }
            }
        }
        return null;
    }

    public boolean isHitAny(PAN_CtlPoint pt)
    {
        if (isVisible())
        {
            for (int i = 0; i < entities.size(); i++)
            {
                MarkupEntityImpl entity = (MarkupEntityImpl)entities.elementAt(i);
                if (entity.isVisible())
                {
                    if (entity.isHit(pt))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean addEntity(MarkupEntity entity)
    {
        return addEntityAt(entity, -1);
    }

    /**
     * During a hidden-entity operation both sign-off clearing and undo recording are turned off.
     */
    public boolean addEntityAt(MarkupEntity entity, int position)
    {
        boolean signOffDrop = !isHiddenEntityOperation();
        return addEntityRecorded(entity, position, signOffDrop, signOffDrop);
    }

    /**
     * Order matters: the entity is inserted first, then sign-offs are cleared (which may open a
     * group undo), then this edit's undo entry is pushed into that group, and only then is the
     * group closed. Pointers are never recorded. It returns false for null or for a type other
     * than MarkupEntityImpl.
     */
    boolean addEntityRecorded(MarkupEntity entity, int position, boolean signOffDrop, boolean create)
    {
        if ((entity != null) && (entity instanceof MarkupEntityImpl))
        {
            MarkupEntityImpl entityImpl = (MarkupEntityImpl)entity;
            int where = insertEntity(entityImpl, position);
            if (where >= 0)
            {
                boolean closeUndo = false;
                if (signOffDrop)
                {
                    closeUndo = dropSignOffs(entity);
                }
                try
                {
                    if (create && !(entityImpl instanceof MarkupPointer))
                    {
                        pushUndo(new SingleEntityOperation(entityImpl, position));
                    }
                }
                catch (Exception ex)
                {
                    Messages.msg("Unable to create an undo object");
                }
                if (closeUndo)
                {
                    getMarkupBean().endGroupUndo();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * The bean property must be a Boolean; when it is absent, the operation counts as a normal
     * one.
     */
    private boolean isHiddenEntityOperation()
    {
        Boolean b = (Boolean)getMarkupBean().getProperty(
            "HIDDEN_ENTITY_OPERATION");
        return (b != null) && b.booleanValue();
    }

    boolean replaceEntity(MarkupEntity entity, MarkupEntity newEntity)
    {
        return replaceEntityRecorded(entity, newEntity, true);
    }

    /**
     * Unlike addEntityRecorded, sign-offs are cleared even when create is false. Only the undo
     * entry depends on create.
     */
    boolean replaceEntityRecorded(MarkupEntity entity, MarkupEntity newEntity, boolean create)
    {
        if (entity instanceof MarkupEntityImpl)
        {
            if ((newEntity != null) && (newEntity instanceof MarkupEntityImpl))
            {
                boolean closeUndo = false;
                MarkupEntityImpl old = (MarkupEntityImpl)entity;
                MarkupEntityImpl replacement = (MarkupEntityImpl)newEntity;
                if (replaceElement(old, replacement))
                {
                    closeUndo = dropSignOffs(old);
                    try
                    {
                        if (!(entity instanceof MarkupPointer) && create)
                        {
                            pushUndo(new EntityPairOperation(old, replacement));
                        }
                    }
                    catch (Exception ex)
                    {
                        Messages.msg("Unable to create an undo object");
                    }
                    if (closeUndo)
                    {
                        getMarkupBean().endGroupUndo();
                    }
                    return true;
                }
                else
                {
                    Messages.msg("Unable to swap entities");
                }
            }
        }
        return false;
    }

    /**
     * The replacement takes the old entity's slot, keeping its drawing order. The pointer field
     * follows only when a pointer is replaced by another pointer.
     */
    boolean replaceElement(MarkupEntityImpl old, MarkupEntityImpl replacement)
    {
        int where = indexOfEntity(old);
        if (where < 0)
        {
            return false;
        }
        try
        {
            entities.setElementAt(replacement, where);
        }
        catch (Exception ex)
        {
            return false;
        }
        if (old instanceof MarkupPointer && replacement instanceof MarkupPointer)
        {
            pointer = (MarkupPointer)replacement;
        }
        return true;
    }

    /**
     * moveType -2 sends the entity to the bottom (index 0), -1 moves it one step down, 1 one step
     * up, and 2 to the top (last index). Any other value, or -1 at index 0, gives out = -1 and
     * returns false. For example, with size 3, in = 2 and moveType 1 gives out = 3; relocateEntity
     * appends it back at index 2, and a move is still recorded.
     */
    boolean moveEntity(MarkupEntityImpl entity, int moveType)
    {
        int in = indexOfEntity(entity);
        if (in < 0)
        {
            return false;
        }
        int out = -1;
        switch (moveType)
        {
            case -2:
                out = 0;
                break;
            case -1:
                out = in - 1;
                break;
            case 1:
                out = in + 1;
                break;
            case 2:
                out = entities.size() - 1;
                break;
        }
        if (out < 0)
        {
            return false;
        }
        else if (in == out)
        {
            return true; // nothing to do
        }
        if (relocateEntity(in, out))
        {
            boolean closeUndo = dropSignOffs(entity);
            try
            {
                // The undo entry stores only the two indices, so undo depends on the list being
                // otherwise unchanged.
                pushUndo(new PositionPairOperation(in, out));
            }
            catch (Exception ex)
            {
                Messages.msg("Unable to create an undo object");
            }
            if (closeUndo)
            {
                getMarkupBean().endGroupUndo();
            }
            return true;
        }
        else
        {
            Messages.msg("Unable to swap entities");
            return false;
        }
    }

    /**
     * The entity is removed before it is inserted, so moveTo is read against the shortened list. A
     * moveTo at or past that length appends the entity.
     */
    boolean relocateEntity(int moveFrom, int moveTo)
    {
        try
        {
            MarkupEntityImpl entity = (MarkupEntityImpl)entities.elementAt(moveFrom);
            entities.removeElementAt(moveFrom);
            insertEntity(entity, moveTo);
        }
        catch (Exception ex)
        {
            Messages.msg("Unable to move entity from " + moveFrom + " to " + moveTo);
            return false;
        }
        return true;
    }

    /**
     * A negative or too-large position appends the entity. The returned index is where the entity
     * really ended up, for example 4 when position is -1 and the list held 4 entities.
     */
    int insertEntity(MarkupEntityImpl entity, int position)
    {
        if (entity instanceof MarkupPointer)
        {
            pointer = (MarkupPointer)entity;
        }
        if ((position < 0) || (position >= entities.size()))
        {
            position = entities.size();
            entities.addElement(entity);
        }
        else
        {
            entities.insertElementAt(entity, position);
        }
        return position;
    }

    int indexOfEntity(MarkupEntity entity)
    {
        int result = -1;
        if (entities != null)
        {
            result = entities.indexOf(entity);
        }
        return result;
    }

    /**
     * Returns {index, size}, with index -1 when the entity is not in this layer.
     */
    int[] indexAndSize(MarkupEntity entity)
    {
        int[] a = new int[2];
        a[0] = indexOfEntity(entity);
        a[1] = entities.size();
        return a;
    }

    /**
     * indexOfRemovable has already taken the entity out of the list. The former index goes into
     * the undo entry so undo can put the entity back in the same slot.
     */
    public boolean removeEntity(MarkupEntity entity)
    {
        boolean closeUndo = false;
        int where = indexOfRemovable(entity);
        if (where < 0)
        {
            return false;
        }
        boolean signOffDrop = !isHiddenEntityOperation();
        if (signOffDrop)
        {
            closeUndo = dropSignOffs(entity);
        }
        try
        {
            if (signOffDrop && !(entity instanceof MarkupPointer))
            {
                pushUndo(new ReversedEntityOperation(
                    (MarkupEntityImpl)entity, where));
            }
        }
        catch (Exception ex)
        {
            Messages.msg("Unable to create an undo object");
        }
        if (closeUndo)
        {
            getMarkupBean().endGroupUndo();
        }
        return true;
    }

    /**
     * Looks up the entity and removes it in one step, returning the index it had, or -1 if it was
     * absent or the removal failed.
     */
    int indexOfRemovable(MarkupEntity entity)
    {
        int index = indexOfEntity(entity);
        if (index < 0)
        {
            return -1;
        }
        return removeEntityAt(index) ? index : -1;
    }

    boolean removeEntityAt(int index)
    {
        boolean result = true;
        try
        {
            MarkupEntity entity = (MarkupEntity)entities.elementAt(index);
            entities.removeElementAt(index);
            if (entity instanceof MarkupPointer)
            {
                pointer = null;
            }
        }
        catch (Exception r)
        {
            result = false;
        }
        return result;
    }

    /**
     * Walks from the end so that removals do not shift entries that have not been visited yet.
     * Pointers, sign-offs and read-only stamps are kept but counted as handled, so the result is
     * true when every entity was either kept on purpose or removed. For example, with 4 entities,
     * one of them a pointer, and one failed removal, count is 3 and the result is false.
     */
    boolean removeAllEntities()
    {
        int count = 0;
        int total = entities.size();
        for (int i = total - 1; i >= 0; i--)
        {
            MarkupEntity entity = (MarkupEntity)entities.elementAt(i);
            if (entity instanceof MarkupPointer ||
                entity instanceof MarkupSignOff)
            {
                count++; // skipping these
            }
            else if ((entity instanceof MarkupIntelliStamp) &&
                ((MarkupIntelliStamp)entity).isStampReadOnly())
            {
                count++; // skipping these
            }
            else
            {
                if (removeEntity(entity))
                {
                    count++;
                }
            }
        }
        return (count == total);
    }

    public void dumpEntities()
    {
        if (entities == null)
        {
            return;
        }
        for (int i = 0; i < entities.size(); i++)
        {
            Messages.debugMsg("" + entities.elementAt(i));
        }
    }

    public int getEntityCount()
    {
        if (entities == null)
        {
            return 0;
        }
        return entities.size();
    }

    /**
     * The returned array is a snapshot; changing it does not change the layer's list.
     */
    public MarkupEntity[] getEntities()
    {
        MarkupEntity[] entityList= new MarkupEntity[getEntityCount()];
        if (entities != null)
        {
            entities.copyInto(entityList);
        }
        return entityList;
    }

    public MarkupPointer getPointer()
    {
        return pointer;
    }

    public void selectIndices(int[] a)
    {
    }

    /**
     * Pairs with hasUndoChanged: take a mark before an action, then ask afterwards whether the top
     * applied entry is a different object.
     */
    void captureLastUndo()
    {
        lastUndoMark = null;
        int i = undoIndex - 1;
        if (i >= 0)
        {
            lastUndoMark = undoStack.elementAt(i);
        }
    }

    boolean hasUndoChanged()
    {
        Object test = null;
        int i = undoIndex - 1;
        if (i >= 0)
        {
            test = undoStack.elementAt(i);
        }
        return (lastUndoMark != test);
    }

    // true when the layer holds nothing but a pointer, or nothing at all
    boolean isPointerOnly()
    {
        if (entities.size() > 1)
        {
            return false;
        }
        else if (entities.size() == 1)
        {
            if (entities.elementAt(0) instanceof MarkupPointer)
            {
                return true;
            }
            return false;
        }
        return true;
    }

    private void recordSpecChange(MarkupGraphicSpec old)
    {
        try
        {
            pushUndo(new GraphicSpecPairOperation(old, new MarkupGraphicSpec(this)));
        }
        catch (Exception ex)
        {
            Messages.msg("Unable to create an undo object");
        }
    }
				void clearUndo()
    {
        undoStack.removeAllElements();
        undoIndex = 0;
    }

		public boolean canUndo()
		{
			return (false);
		}

    /**
     * Everything at or above undoIndex is the redo tail and is cut off. For example, with size 5
     * and undoIndex 3, the entries at 4 and 3 are dropped, op becomes entry 3, and undoIndex
     * becomes 4. The bean hears of the change only when the layer is writable.
     */
    void pushUndo(UndoOperation op)
    {
        int i = undoStack.size() - 1;
        while ((i >= 0) && (i >= undoIndex))
        {
            undoStack.removeElementAt(i);
            i--;
        }
        undoStack.addElement(op);
        undoIndex = undoStack.size();
        if (!isReadOnly())
        {
            getMarkupBean().recordUndoAction(this);
        }
    }

    /**
     * The entry just below undoIndex is applied backwards, and the index steps down so a later
     * redo finds it.
     */
    public UndoAction[] undo()
    {
        int x1 = undoIndex - 1;
        if ((x1 < 0) || (x1 >= undoStack.size()))
        {
            return null;
        }
        UndoOperation op = (UndoOperation)undoStack.elementAt(x1);
        op.canUndoOn(this);
        undoIndex--;
        return new UndoAction[]{op.getUndoAction()};
    }

    /**
     * If the entry cannot be redone, that is only logged: the index still advances and the redo
     * action is still returned.
     */
    public UndoAction[] redo()
    {
        int x2 = undoIndex;
        if ((x2 < 0) || (x2 >= undoStack.size()))
        {
            return null;
        }
        UndoOperation op = (UndoOperation)undoStack.elementAt(x2);
        if (!op.canRedoOn(this))
        {
            Messages.msg("Unable to redo " + op);
        }
        undoIndex++;
        return new UndoAction[]{op.getRedoAction()};
    }

    public void setReadOnly(boolean ro)
    {
        readOnly = ro;
    }

    /**
     * The layer is read-only when either its own flag or its markup's flag says so.
     */
    public boolean isReadOnly()
    {
        return getMarkup().isReadOnly() || readOnly;
    }

    /**
     * The clone is shallow, so the saved top entry can be compared by identity with the live one.
     */
    void saveUndoState()
    {
        savedUndoStack = (Vector)undoStack.clone();
        savedUndoIndex = undoIndex;
        if ((undoIndex > 0) && (undoStack.size() > 0))
        {
            savedUndoTop = undoStack.elementAt(undoIndex - 1);
        }
    }

    void restoreUndoState()
    {
        if (savedUndoStack != null)
        {
            undoStack = savedUndoStack;
            savedUndoStack = null;
            savedUndoIndex = 0;
            savedUndoTop = null;
        }
    }

    void discardUndoState()
    {
        savedUndoStack = null;
    }

    boolean hasSavedUndo()
    {
        return (savedUndoStack != null);
    }

    /**
     * Dirty when the index moved since the save, or when the same index now points at a different
     * entry object. For example, after save at index 2, an undo followed by a new push leaves the
     * index at 2 but with a new top, which counts as dirty. An empty stack is never dirty.
     */
    boolean isDirtySinceSave()
    {
        if (undoStack.size() <= 0)
        {
            return false;
        }
        else if (savedUndoIndex != undoIndex)
        {
            return true;
        }
        else if (undoIndex <= 0)
        {
            return false;
        }
        else if (savedUndoTop != undoStack.elementAt(undoIndex - 1))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Resets every sign-off of markup m whose state is not 2 to state 2, with one undo pair per
     * sign-off. It returns true only if it opened the group undo itself, so the caller knows to
     * close the group after pushing its own entry.
     */
    private boolean clearSignOffs(Markup m)
    {
    	boolean closeUndo = false;
        Vector v = getMarkupBean().selectAllMarkupsEntities(MarkupSignOff.class.getName());
    	for(int i=0;v != null && i < v.size();++i)
    	{
    		MarkupSignOff sign_off = (MarkupSignOff)v.elementAt(i);
    		
    		if( sign_off.getMarkup().equals(m) && sign_off.getState() != 2)
    		{
    	        try
    			{
    	            if (!getMarkupBean().isGroupUndoActive())
    				{
    	                getMarkupBean().beginGroupUndo();
    					closeUndo = true;
    				}
    				MarkupSignOff old = new MarkupSignOff(sign_off);
 		            sign_off.setState(2); //- Clear it -//
 		            pushUndo(new EntityPairOperation(old, sign_off));
   	            }
            catch (Exception ex)
    			{
                Messages.msg("Unable to create an undo object");
            }
    		}
    	}
    	// The repaint happens whether or not any sign-off changed.
    	getMarkupBean().repaint();
        return closeUndo;
   }

    /**
     * Sign-offs and pointers never clear sign-offs. For other entities, the markup is taken from
     * the entity's own layer, and any failure is logged and treated as "no group opened".
     */
    private boolean dropSignOffs(MarkupEntity e)
    {
        try
        {
            if ((e instanceof MarkupSignOff) || (e instanceof MarkupPointer))
			{
                return false;
			}
			else
			{
                return clearSignOffs( e.getMarkupLayer().getMarkup());
			}
        }
        catch (Exception ex)
        {
            Messages.msg("Unable to drop signoffs entities");
        }
        return false;
    }
    
    /**
     * Works on a snapshot array. Notes get a page suffix and a reset index, and entities whose UDE
     * name matches get the suffix and are deactivated.
     */
    public void reIndexEntities (String pageNum)
    {
    	MarkupEntity[] a = getEntities();
    	for (int i = 0; i < a.length; i++)
    	{
    		MarkupEntityImpl entity = (MarkupEntityImpl)a[i];
    		if (entity.getEntityType() == 9)
    		{
    			appendEntityNameSuffix(entity, pageNum);
    			((MarkupNote)entity).resetIndex();
    		}
    		else if ("ude_3dlder.dll".equals(entity.getUDEName()))
    		{
    			appendEntityNameSuffix(entity, pageNum);
    			((Markup3DNote)entity).deactivateNote();
    		}
    	}
    }

    /**
     * Appends an underscore and the page text to the name; for example, "N1" with page "3" becomes
     * "N1_3".
     */
    private static void appendEntityNameSuffix(MarkupEntityImpl entity, String pageNum)
    {
    	StringBuffer sb = new StringBuffer(entity.getEntityName());
    	sb.append("_");
    	sb.append(pageNum);
    	entity.setEntityName(sb.toString());
    }

}
