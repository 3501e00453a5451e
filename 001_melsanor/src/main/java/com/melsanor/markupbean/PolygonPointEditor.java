/*
 * A MarkupTool that selects markup entities and edits them with the mouse. Clicks select one
 * target or add to the selection, and drags move a polygon, move single control points, resize
 * through bounding-box handles or rotate. Double clicks fire hyperlinks. The handlers share state:
 * mouseDownPoint is the last page-space position and is advanced after each drag step, so moves
 * are incremental. boundsPoints, boundsCorner and boundsRange are prepared by updateBoundingBox on
 * the first drag event. lastEvent lets the key handlers replay the last mouse event with Shift
 * added or removed. Hover tooltips come from a lazily created HoverTooltip.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;

// Referenced classes of package com.melsanor.markupbean:
// MarkupTool, MarkupBean, HoverTooltip, MarkupEntityImpl,
// MarkupDistance, MarkupPointer, MarkupEntity, MarkupGroup, LayerEntityPair,
// MarkupNote, MarkupHyperlink

class PolygonPointEditor extends MarkupTool
{

    public PolygonPointEditor(MarkupBean markupbean)
    {
        super(markupbean);
        mouseDownPoint = null;
        boundsPoints = new PAN_CtlPoint[2];
        boundsCorner = 0;
        boundsRange = new PAN_CtlRange();
        lastEvent = null;
        tooltip = null;
        // Listeners are captured and the selection announced only after every field is set,
        // because both calls can lead back into this tool.
        captureListeners();
        notifySelection();
    }

    public void captureListeners()
    {
        // Repaints and refreshes the controls after the base class registers the listeners.
        super.captureListeners();
        repaint();
        refreshControls();
    }

    /**
     * Maps the press point with transformFirst, offsets it by the given point and compares the
     * norm with a threshold of 4.5.
     */
    private final boolean exceedsHitRadius(Point point)
    {
        PAN_CtlPoint pan_ctlpoint = new PAN_CtlPoint(mouseDownPoint);
        PAN_CtlPoint pan_ctlpoint1 = getPageTransform().transformFirst(pan_ctlpoint, pan_ctlpoint);
        pan_ctlpoint1.offset(point.x, point.y, 0.0D);
        return pan_ctlpoint1.norm() > 4.5D;
    }

    /**
     * Aligns a dragged point horizontally or vertically with a neighbouring point and returns a
     * new point. A MarkupDistance snaps only its last two points, each to the other, and other
     * entities snap to the previous point, or to point 1 for point 0. Entities whose name contains
     * "3D" are never snapped. For example, neighbour (10,10) and cursor (50,14) give dx 40 and dy
     * 4, so the result is (50,10).
     */
    private final PAN_CtlPoint snapToAxis(PAN_CtlPoint pan_ctlpoint)
    {
        Object obj = null;
        MarkupEntityImpl markupentityimpl = getSelectedDrawEntity();
        if (markupentityimpl == null || getCurrentPolygon() == null || getPointIndex() < 0)
            return pan_ctlpoint;
        if (markupentityimpl.getName().indexOf("3D") >= 0)
            return pan_ctlpoint;
        PAN_CtlPoint apan_ctlpoint[] = getCurrentPolygon().points;
        int i = getPointIndex();
        PAN_CtlPoint pan_ctlpoint2 = null;
        if (markupentityimpl instanceof MarkupDistance)
        {
            if (i == apan_ctlpoint.length - 1)
                pan_ctlpoint2 = apan_ctlpoint[apan_ctlpoint.length - 2];
            else
            if (i == apan_ctlpoint.length - 2)
                pan_ctlpoint2 = apan_ctlpoint[apan_ctlpoint.length - 1];
            else
                return pan_ctlpoint;
        } else
        if (i == 0)
            pan_ctlpoint2 = apan_ctlpoint[1];
        else
            pan_ctlpoint2 = apan_ctlpoint[i - 1];
        if (pan_ctlpoint2 == null)
            return pan_ctlpoint;
        double d = pan_ctlpoint.x - pan_ctlpoint2.x;
        double d1 = pan_ctlpoint.y - pan_ctlpoint2.y;
        PAN_CtlPoint pan_ctlpoint1 = new PAN_CtlPoint(pan_ctlpoint.x, pan_ctlpoint.y);
        if (Math.abs(d) > Math.abs(d1))
            pan_ctlpoint1.y = pan_ctlpoint2.y;
        else
            pan_ctlpoint1.x = pan_ctlpoint2.x;
        return pan_ctlpoint1;
    }

    /**
     * Sets the rotation angle to the difference between the cursor's angle and handle i's angle
     * around the rotation point, so the angle is absolute rather than added step by step. With
     * flag set it rounds to multiples of π/4; for example, a difference of 0.9 rad gives 0.9/0.785
     * ≈ 1.15, which rounds to 1 and yields 0.785.
     */
    private final void rotateToward(int i, PAN_CtlPoint pan_ctlpoint, boolean flag)
    {
        PAN_CtlPoint pan_ctlpoint1 = new PAN_CtlPoint(getSelectedDrawEntity().getRotationPoint());
        PAN_CtlPolygon pan_ctlpolygon = getCurrentPolygon();
        PAN_CtlPoint pan_ctlpoint2 = new PAN_CtlPoint(pan_ctlpolygon.points[i]);
        double d = Math.atan2(pan_ctlpoint2.y - pan_ctlpoint1.y, pan_ctlpoint2.x - pan_ctlpoint1.x);
        double d1 = Math.atan2(pan_ctlpoint.y - pan_ctlpoint1.y, pan_ctlpoint.x - pan_ctlpoint1.x) - d;
        if (flag)
        {
            double d2 = 0.78539816339744828D;
            d1 = (double)Math.round(d1 / d2) * d2;
        }
        if (getSelectedDrawEntity().isRotationReversed())
            d1 = -d1;
        getSelectedDrawEntity().setRotationAngle(d1);
    }

    /**
     * Only left double clicks act. With a selection, control index 0 targets the entity and index
     * k targets child k-1; a hyperlink child is preferred, and the target is fired. Without a
     * selection, the entity under the cursor is looked up: one that disallows copying consumes the
     * click unfired, and a fireable one is fired.
     */
    public void mouseClicked(MouseEvent mouseevent)
    {
        boolean flag = false;
        if (mouseevent.isConsumed())
            return;
        lastEvent = mouseevent;
        tooltipHelper().hide();
        if (!Util.isLeftButtonPressed(mouseevent) || mouseevent.getClickCount() != 2)
        {
            if (flag)
                mouseevent.consume();
            return;
        }
        Object obj = getSelectedDrawEntity();
        if (obj != null)
        {
            Object obj1 = null;
            int i = getControlIndex();
            if (i > 0)
                obj1 = (MarkupEntityImpl)((MarkupEntityImpl)obj).getChild(i - 1);
            else
            if (i == 0)
                obj1 = (MarkupEntity)obj;
            if (obj1 != null)
            {
                MarkupEntity markupentity = findHyperlinkChild((MarkupEntityImpl)obj1);
                if (markupentity != null)
                    obj1 = markupentity;
                fireEntity((MarkupEntityImpl)obj1, mouseevent.getPoint());
                flag = true;
            }
        }
        if (obj == null)
        {
            Point point = mouseevent.getPoint();
            PAN_CtlPoint pan_ctlpoint = new PAN_CtlPoint(point.x, point.y);
            // Mouse coordinates are device points, and transformSecond maps them into page space
            // for hit testing.
            MarkupEntity markupentity1 = findEntityAt(getPageTransform().transformSecond(pan_ctlpoint, pan_ctlpoint));
            if (markupentity1 != null)
            {
                MarkupEntity markupentity2 = findHyperlinkChild((MarkupEntityImpl)markupentity1);
                if (markupentity2 != null)
                    markupentity1 = markupentity2;
                if (!((MarkupEntityImpl)markupentity1).isCopyAllowed())
                    flag = true;
                else
                if (((MarkupEntityImpl)markupentity1).isFireable())
                {
                    fireEntity((MarkupEntityImpl)markupentity1, mouseevent.getPoint());
                    flag = true;
                }
            }
        }
        if (flag)
            mouseevent.consume();
    }

    /**
     * Stores the page-space press point that later drag steps measure from. A left press on an
     * active control point of editable markup is consumed, so the next drag moves that point. A
     * press on the selected entity keeps the selection, unless Ctrl is down on a group, which
     * pulls the hit child out. Any other press reselects through getTargetAt.
     */
    public void mousePressed(MouseEvent mouseevent)
    {
        if (mouseevent.isConsumed())
            return;
        // Presses belonging to a double click are left to mouseClicked.
        if (mouseevent.getClickCount() >= 2)
            return;
        lastEvent = mouseevent;
        bean.focusCanvas();
        Point point = mouseevent.getPoint();
        mouseDownPoint = new PAN_CtlPoint(point);
        mouseDownPoint = getPageTransform().transformSecond(mouseDownPoint, mouseDownPoint);
        // A right press finishes any pending exchange before other handling.
        if (Util.isRightButtonPressed(mouseevent))
            finishPendingExchange();
        if (Util.isLeftButtonPressed(mouseevent))
        {
            if (hasPointIndex() && getSelectedDrawEntity() != null && getSelectedDrawEntity().getMarkup() != null && !getSelectedDrawEntity().getMarkup().isReadOnly())
            {
                Messages.debugMsg(20, "clicked on move cpoint");
                mouseevent.consume();
                return;
            }
            MarkupEntityImpl markupentityimpl = getSelectedDrawEntity();
            if (markupentityimpl != null && markupentityimpl.isHit(mouseDownPoint))
            {
                // A plain press inside the selection keeps it, so a following drag moves the whole
                // selection; read-only markup leaves the event unconsumed for other listeners.
                if (!mouseevent.isControlDown())
                {
                    if (!isActiveReadOnly())
                        mouseevent.consume();
                    return;
                }
                MarkupEntityImpl markupentityimpl1 = (MarkupEntityImpl)getCurrentEntity();
                if (markupentityimpl1 != null && (markupentityimpl1 instanceof MarkupGroup))
                {
                    int i = markupentityimpl1.getChildCount();
                    for (int j = 0; j < i; j++)
                    {
                        MarkupEntityImpl markupentityimpl2 = (MarkupEntityImpl)markupentityimpl1.getChild(j);
                        if (markupentityimpl2 == null || !markupentityimpl2.isHit(mouseDownPoint))
                            continue;
                        // The drawn state is cleared before the group is changed. The child is
                        // then removed, the reduced group reselected and the child made visible
                        // again.
                        clearDrawState();
                        removeEntities();
                        markupentityimpl1.removeChild(markupentityimpl2);
                        selectEntity(markupentityimpl1);
                        markupentityimpl2.setHiddenRecursive(false);
                        mouseevent.consume();
                        return;
                    }

                }
            }
            LayerEntityPair layerentitypair = getTargetAt(mouseDownPoint);
            boolean flag1 = false;
            if (layerentitypair == null)
            {
                if (markupentityimpl != null)
                    flag1 = true;
                clearSelectionNotify(false);
                resetIndices();
                if (flag1)
                    notifySelection();
                // Shift on empty space starts a rubber-band drag, which mouseDragged extends and
                // mouseReleased ends.
                if (mouseevent.isShiftDown())
                    beginDrag(point);
            } else
            {
                if (!mouseevent.isControlDown() && !mouseevent.isShiftDown())
                    selectSingleEntity(layerentitypair.entity);
                else
                if (layerentitypair.entity instanceof MarkupEntityImpl)
                {
                    // Pointers and read-only layers can't join a multi-selection, and nothing can
                    // be added while a pointer is selected.
                    if ((layerentitypair.entity instanceof MarkupPointer) || layerentitypair.entity.getMarkupLayer().isReadOnly() || getSelectedDrawEntity() instanceof MarkupPointer)
                    {
                        mouseevent.consume();
                        return;
                    }
                    addToSelection((MarkupEntityImpl)layerentitypair.entity);
                }
                updateControlPoints();
                hitTest(point);
                mouseevent.consume();
            }
        }
        // Resets dragging, so the first drag event after any press prepares the bounding box
        // again.
        setDragging(false);
    }

    /**
     * Commits a finished drag through exchangeEntities and refreshes the selection marks and
     * handles; a release without a drag calls removeSelectedEntity instead. Without a current
     * entity, an active rubber band ends at the release point.
     */
    public void mouseReleased(MouseEvent mouseevent)
    {
        if (mouseevent.isConsumed())
            return;
        // The release of a double click is skipped unless the previous event was a drag.
        if (lastEvent != null && lastEvent.getID() != MouseEvent.MOUSE_DRAGGED && mouseevent.getClickCount() >= 2)
            return;
        lastEvent = mouseevent;
        if (getSelectedDrawEntity() != null)
            getSelectedDrawEntity().setUpdatePendingRecursive(false);
        Point point = mouseevent.getPoint();
        if (Util.isLeftButtonPressed(mouseevent))
        {
            if (getCurrentEntity() != null)
            {
                if (getSelectedDrawEntity() != null)
                    if (isDragging())
                    {
                        Messages.debugMsg(20, "entity moved");
                        if (!getSelectedDrawEntity().isXorable())
                            removeEntities();
                        exchangeEntities();
                        markSelected();
                        updateControlPoints();
                        hitTest(point);
                    } else
                    {
                        removeSelectedEntity();
                    }
                if (!isActiveReadOnly())
                    mouseevent.consume();
            } else
            if (isMoving())
                endDrag(point);
            // Drag state is cleared in both branches, so the next press starts fresh.
            clearDragState();
            setDragging(false);
        }
    }

    /**
     * Copies the polygon bounds into boundsPoints, and boundsRange refers to the same two point
     * objects, so moving a bounds point also reshapes boundsRange. boundsCorner picks which point
     * the handle drags. Handles 1 and 3 first swap the x values; for example, bounds (0,0)-(10,5)
     * with handle 1 give points (10,0) and (0,5), and corner 0 is dragged. Indices outside 0–7 are
     * logged and use corner 0.
     */
    private void updateBoundingBox()
    {
        if (controlPolygons == null)
            return;
        PAN_Rectangle pan_rectangle = getCurrentPolygon().getBounds();
        boundsPoints[0] = pan_rectangle.getMin();
        boundsPoints[1] = pan_rectangle.getMax();
        boundsRange.min = boundsPoints[0];
        boundsRange.max = boundsPoints[1];
        boundsCorner = 0;
        switch (getPointIndex())
        {
        default:
            Messages.debugMsg(20, "bad bounding box cpoint index");
            boundsCorner = 0;
            break;

        case 0: // '\0'
            boundsCorner = 0;
            break;

        case 2: // '\002'
            boundsCorner = 1;
            break;

        case 1: // '\001'
            boundsCorner = 0;
            double d = boundsPoints[0].x;
            boundsPoints[0].x = boundsPoints[1].x;
            boundsPoints[1].x = d;
            break;

        case 3: // '\003'
            boundsCorner = 1;
            double d1 = boundsPoints[0].x;
            boundsPoints[0].x = boundsPoints[1].x;
            boundsPoints[1].x = d1;
            break;

        case 4: // '\004'
        case 7: // '\007'
            boundsCorner = 0;
            break;

        case 5: // '\005'
        case 6: // '\006'
            boundsCorner = 1;
            break;
        }
    }

    /**
     * Runs only for a selected entity on editable markup with an active control; otherwise it
     * extends a rubber band if one is active. The first event prepares the bounding box and the
     * group mode, and later events redraw first. Each event takes the page-space offset from
     * mouseDownPoint, applies it to a point, a corner or the whole shape, then stores the cursor
     * as the new mouseDownPoint.
     */
    public void mouseDragged(MouseEvent mouseevent)
    {
        if (mouseevent.isConsumed())
            return;
        lastEvent = mouseevent;
        tooltipHelper().hide();
        if (getSelectedDrawEntity() != null && getSelectedDrawEntity().getMarkup() != null && !getSelectedDrawEntity().getMarkup().isReadOnly() && hasControlIndex())
        {
            getSelectedDrawEntity().setUpdatePendingRecursive(true);
            Point point = mouseevent.getPoint();
            if (!isDragging())
            {
                updateBoundingBox();
                getSelectedDrawEntity().setEntityOrder(getPointIndex());
                // Shift at drag start sets group mode, but only when the drag is not on a single
                // point.
                setGroupMode(mouseevent.isShiftDown() && !hasPointIndex());
            } else
            {
                drawChildEntity();
                removeEntities();
            }
            if (controlPolygons == null)
            {
                mouseevent.consume();
                return;
            }
            PAN_CtlPoint pan_ctlpoint = new PAN_CtlPoint(point);
            pan_ctlpoint = getPageTransform().transformSecond(pan_ctlpoint, pan_ctlpoint);
            // Offset since the previous drag event. For example, a press at (10,10) and a drag to
            // (13,14) give (3,4).
            PAN_CtlPoint pan_ctlpoint1 = new PAN_CtlPoint(pan_ctlpoint.x - mouseDownPoint.x, pan_ctlpoint.y - mouseDownPoint.y, pan_ctlpoint.z - mouseDownPoint.z);
            boolean flag = false;
            if (hasPointIndex())
            {
                // Point offsets are mapped through the inverse transform into the entity's own
                // frame before they move handles.
                Transform2D transform2d = getInverseTransform();
                if (transform2d != null)
                    pan_ctlpoint1 = transform2d.transformRelative(pan_ctlpoint1, pan_ctlpoint1);
                int i = getPointIndex();
                Messages.debugMsg((new StringBuffer()).append("moving CPoint(").append(i).append(")").toString());
                // Corner handles (0–3) rotate instead of resize while suspended.
                flag = isSuspended() && i < 4;
                if (isControlFlagged())
                {
                    if (flag)
                    {
                        rotateToward(i, pan_ctlpoint, mouseevent.isShiftDown());
                    } else
                    {
                        // Side handles 4 and 6 move only vertically and 5 and 7 only horizontally,
                        // because the other component of the offset is zeroed.
                        switch (i)
                        {
                        case 4: // '\004'
                        case 6: // '\006'
                            pan_ctlpoint1.x = 0.0D;
                            break;

                        case 5: // '\005'
                        case 7: // '\007'
                            pan_ctlpoint1.y = 0.0D;
                            break;
                        }
                        // Shift keeps the width/height ratio when cutting is allowed and the box
                        // is not empty. A corner keeps the larger implied movement and derives the
                        // other from it; for a 20×10 box (ratio 2) and offset (4,1), 1×2 < 4, so y
                        // becomes 4/2 = 2. Handles 1 and 3 flip the sign because their x values
                        // were swapped. A side handle moves both sides in x by half of y×ratio;
                        // for example, y=2 shrinks 20×10 to 16×8.
                        if (getSelectedDrawEntity().isCutAllowed() && mouseevent.isShiftDown() && !boundsRange.isEmpty())
                        {
                            // Side handles and bad indices skip the corner aspect-ratio adjustment below
                            aspectScale:
                            {
                                double d = 1.0D;
                                double d1 = boundsRange.getWidth() / boundsRange.getHeight();
                                switch (getPointIndex())
                                {
                                default:
                                    Messages.debugMsg("bad bounding box cpoint index");
                                    break aspectScale;

                                case 0: // '\0'
                                case 2: // '\002'
                                    break;

                                case 1: // '\001'
                                case 3: // '\003'
                                    d = -1D;
                                    break;

                                case 4: // '\004'
                                case 6: // '\006'
                                    pan_ctlpoint1.x = 0.5D * pan_ctlpoint1.y * d1;
                                    boundsPoints[1 - boundsCorner].translate(-pan_ctlpoint1.x, 0.0D);
                                    break aspectScale;

                                case 5: // '\005'
                                case 7: // '\007'
                                    pan_ctlpoint1.y = 0.5D * pan_ctlpoint1.x / d1;
                                    boundsPoints[1 - boundsCorner].translate(0.0D, -pan_ctlpoint1.y);
                                    break aspectScale;
                                }
                                double d2 = pan_ctlpoint1.y * d1;
                                double d3 = pan_ctlpoint1.x / d1;
                                if (Math.abs(d2) > Math.abs(pan_ctlpoint1.x))
                                    pan_ctlpoint1.x = d * d2;
                                else
                                    pan_ctlpoint1.y = d * d3;
                            }
                        }
                    }
                    // Because boundsRange shares these point objects, this also resizes the range
                    // that applyBoundingRect receives.
                    boundsPoints[boundsCorner].translate(pan_ctlpoint1);
                    // The range is shifted back by half the offset and forward by that half mapped
                    // through the entity transform, so its centre follows the entity's transformed
                    // frame. With a null entity transform the two shifts cancel.
                    if (transform2d != null)
                    {
                        PAN_CtlPoint pan_ctlpoint2 = new PAN_CtlPoint(0.5D * pan_ctlpoint1.x, 0.5D * pan_ctlpoint1.y);
                        boundsRange.translate(-pan_ctlpoint2.x, -pan_ctlpoint2.y);
                        Transform2D transform2d1 = getSelectedDrawEntity().getEntityTransform();
                        if (transform2d1 != null)
                            pan_ctlpoint2 = transform2d1.transformRelative(pan_ctlpoint2, pan_ctlpoint2);
                        boundsRange.translate(pan_ctlpoint2.x, pan_ctlpoint2.y);
                    }
                } else
                if (mouseevent.isShiftDown())
                {
                    // The snapped point is used as mouseDownPoint for the next step, so later
                    // offsets start from the snapped position.
                    pan_ctlpoint = snapToAxis(pan_ctlpoint);
                    getCurrentPolygon().points[i].setPoint(pan_ctlpoint);
                } else
                {
                    getCurrentPolygon().points[i].translate(pan_ctlpoint1);
                }
            } else
            if (isControlFlagged())
                boundsRange.translate(pan_ctlpoint1);
            else
                getCurrentPolygon().translate(pan_ctlpoint1);
            // While rotating, the angle has already been set, so the bounding rectangle is not
            // applied.
            if (isControlFlagged())
            {
                if (!flag)
                    applyBoundingRect(boundsRange);
            } else
            {
                applyControlPoints();
            }
            if (isDragging())
            {
                drawChildEntity();
                removeEntities();
            } else
            {
                removeEntities();
            }
            mouseDownPoint = pan_ctlpoint;
            setDragging(true);
            mouseevent.consume();
        } else
        if (isMoving())
        {
            moveRubberBand(mouseevent.getPoint());
            mouseevent.consume();
        }
    }

    /**
     * A hit on the selected entity takes priority over the entity lookup. Pointers get no tooltip,
     * and the event is consumed when it is over an entity or a handle found by hitTest.
     */
    public void mouseMoved(MouseEvent mouseevent)
    {
        if (mouseevent.isConsumed())
            return;
        lastEvent = mouseevent;
        Point point = mouseevent.getPoint();
        PAN_CtlPoint pan_ctlpoint = new PAN_CtlPoint(point.x, point.y);
        pan_ctlpoint = getPageTransform().transformSecond(pan_ctlpoint, pan_ctlpoint);
        Object obj = null;
        MarkupEntity markupentity = null;
        if (getSelectedDrawEntity() != null && getSelectedDrawEntity().isHit(pan_ctlpoint))
            markupentity = getSelectedDrawEntity();
        else
            markupentity = findEntityAt(pan_ctlpoint);
        if (markupentity == null)
            tooltipHelper().hide();
        else
        if (!(markupentity instanceof MarkupPointer))
            tooltipHelper().showFor((MarkupEntityImpl)markupentity, new PAN_CtlPoint(point.x, point.y), false);
        if (markupentity != null)
            mouseevent.consume();
        if (getSelectedDrawEntity() != null)
        {
            if (hitTest(point))
                mouseevent.consume();
            clearDragState();
        }
    }

    /**
     * Pressing Shift replays the last mouse event with the Shift bit (InputEvent.SHIFT_MASK, 1)
     * set, so snapping and aspect constraints apply without moving the mouse.
     */
    public void keyPressed(KeyEvent keyevent)
    {
        if (lastEvent == null)
            return;
        if (keyevent.isShiftDown() || keyevent.getKeyCode() == KeyEvent.VK_SHIFT)
            redispatchWithModifiers(1 | lastEvent.getModifiers());
    }

    public void keyReleased(KeyEvent keyevent)
    {
        if (lastEvent == null)
            return;
        // -2 masks off bit 0, the Shift bit, so releasing Shift replays the last event
        // unconstrained.
        if (lastEvent.isShiftDown())
            redispatchWithModifiers(-2 & lastEvent.getModifiers());
    }

    /**
     * Does nothing when the modifiers already match, so auto-repeated key presses don't replay the
     * event again. Otherwise it builds a copy of the last event with the new modifiers and sends
     * it to the handler for its ID. Other IDs are ignored.
     */
    private void redispatchWithModifiers(int i)
    {
        if (lastEvent == null)
            return;
        if (lastEvent.getModifiers() == i)
            return;
        MouseEvent mouseevent = new MouseEvent((Component)lastEvent.getSource(), lastEvent.getID(), lastEvent.getWhen(), i, lastEvent.getX(), lastEvent.getY(), lastEvent.getClickCount(), lastEvent.isPopupTrigger());
        switch (lastEvent.getID())
        {
        case MouseEvent.MOUSE_PRESSED:
            mousePressed(mouseevent);
            break;

        case MouseEvent.MOUSE_RELEASED:
            mouseReleased(mouseevent);
            break;

        case MouseEvent.MOUSE_CLICKED:
            mouseClicked(mouseevent);
            break;

        case MouseEvent.MOUSE_MOVED:
            mouseMoved(mouseevent);
            break;

        case MouseEvent.MOUSE_DRAGGED:
            mouseDragged(mouseevent);
            break;
        }
    }

    /**
     * Returns null when no layer has a target at the page point.
     */
    private MarkupEntity findEntityAt(PAN_CtlPoint pan_ctlpoint)
    {
        LayerEntityPair layerentitypair = getTargetAt(pan_ctlpoint);
        if (layerentitypair == null)
            return null;
        else
            return layerentitypair.entity;
    }

    /**
     * A selected note shows its tooltip at once, at its insertion point converted to device
     * coordinates in place.
     */
    protected void onNoteSelected(MarkupNote markupnote)
    {
        PAN_CtlPoint pan_ctlpoint = markupnote.getInsertionPoint();
        bean.worldToDevice(pan_ctlpoint);
        tooltipHelper().showFor(markupnote, pan_ctlpoint, true);
    }

    protected void onNoteDeselected(MarkupNote markupnote)
    {
        tooltipHelper().hideIfShowing(markupnote);
    }

    /**
     * Created on first use with a show delay of 750 and a dismiss delay of 5000.
     */
    private HoverTooltip tooltipHelper()
    {
        if (tooltip == null)
            tooltip = new HoverTooltip(this, 750, 5000);
        return tooltip;
    }

    /**
     * The tooltip is disposed before the base reset.
     */
    protected void onReset()
    {
        tooltipHelper().dispose();
        super.onReset();
    }

    /**
     * Checks direct children only and returns the first hyperlink, or null.
     */
    private MarkupEntity findHyperlinkChild(MarkupEntityImpl markupentityimpl)
    {
        int i = markupentityimpl.getChildCount();
        for (int j = 0; j < i; j++)
        {
            MarkupEntity markupentity = markupentityimpl.getChild(j);
            if (markupentity instanceof MarkupHyperlink)
                return markupentity;
        }

        return null;
    }

    /**
     * Shared with HoverTooltip for tooltip footers; the pattern uses a 12-hour clock with an AM/PM
     * marker.
     */
    static SimpleDateFormat getDateFormat()
    {
        return dateFormat;
    }

    private static final boolean debugEnabled = false;
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aaa");
    private static final int tooltipDelay = 750;
    private static final int tooltipDismissDelay = 5000;
    /**
     * Page-space press point that mousePressed sets and each drag step advances.
     */
    private PAN_CtlPoint mouseDownPoint;
    /**
     * Two bounds corners that boundsRange also refers to; boundsCorner (0 or 1) picks the one the
     * handle moves.
     */
    private PAN_CtlPoint boundsPoints[];
    private int boundsCorner;
    private PAN_CtlRange boundsRange;
    /**
     * Last mouse event seen, replayed by the Shift key handlers.
     */
    private MouseEvent lastEvent;
    private HoverTooltip tooltip;
}
