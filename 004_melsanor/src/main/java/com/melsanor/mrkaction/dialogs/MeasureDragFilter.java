package com.melsanor.mrkaction.dialogs;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_Line;
import com.melsanor.gui.GUIFactory;
import com.melsanor.jvue3d.VueEdgeInfo;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.util.RayTraceOptionsImpl;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.MarkupInputTool;
import com.melsanor.markupbean.MarkupPointCollector;
import com.melsanor.smaction.mouseTools.SnapTool;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/**
 * This class handles the mouse picking points in the measure dialog.
 *
 */
public class MeasureDragFilter implements MarkupInputTool
{
    /**
     * the mouse handling state value - IDLE.
     */
    private static final int STATE_IDLE = 0;
    /**
     * the mouse handling state value - HOVER.
     */
    private static final int STATE_HOVER = 1;
    /**
     * the mouse handling state value - DRAG.
     */
    private static final int STATE_DRAG = 2;

    /**
     * the snap tool listener.
     */
    private SnapTool snapTool = null;

    /**
     * the markup point collector.
     */
    private MarkupPointCollector pointCollector = null;

    /**
     * the current active session for the measure points.
     */
    private MeasureSession measureSession = null;

    /**
     * the markup bean dialog that this filter is working for.
     */
    private MarkupBean markupBean = null;

    /**
     * indicates whether there is search point temp point which is created and
     * will be updated with the cursor movement event.
     */
    private boolean hasPendingPoint = false;

    /**
     * the mouse handling state. Currently supported states are IDLE, HOVER,
     * and DRAG (MOVE).
     */
    private int pointerState = STATE_IDLE;

    /**
     * the environment points.
     */
    private PAN_CtlPoint cursorPoint = new PAN_CtlPoint();
    /**
     * These hold the transformed ends of the first line selected. handleLineSelection reads them
     * again in its second stage.
     */
    private PAN_CtlPoint anchorStart = null;
    private PAN_CtlPoint anchorEnd = null;

    /**
     * the selection stage for line operation. Zero is the first stage
     * and non-zero is the second one.
     */
    private int selectionStage = 0;

    /**
     * This constructs an instance of <code>MeasureDragFilter</code>.
     *
     * @param aMarkupBean   the markup bean dialog that contains this
     *      mouse filter.
     */
    public MeasureDragFilter(MarkupBean aMarkupBean)
    {
        markupBean = aMarkupBean;
    }

    /**
     * This resets this mouse listener.
     */
    public void reset()
    {
        hasPendingPoint = false;
        pointerState = STATE_IDLE;
        selectionStage = 0;
    }

    /**
     * This method is called by the mouse tool manager to inform us that we
     * are closing.
     */
    public void close()
    {
        if (measureSession != null)
        {
            measureSession.close();
            measureSession = null;
        }
        pointCollector = null;
    }

    /**
     * This method determines if the measure session is active.
     *
     * @return  <code>true</code> if the session is currently active otherwise
     *      return <code>false</code>.
     */
    public boolean isActive()
    {
        return (measureSession != null);
    }

    /**
     * This sets the point collector for this mouse filter.
     *
     * @param aPointCollector   the markup point collector that receives the
     *      point add/change data. Can be <code>null</code>.
     */
    public void setPointCollector(MarkupPointCollector aPointCollector)
    {
        pointCollector = aPointCollector;
    }

    /**
     * This return the point collector for this mouse filter.
     *
     * @return MarkupPointCollector the markup point collector that receives
     *      the point add/change data. can be <code>null</code>.
     */
    public MarkupPointCollector getPointCollector()
    {
        return pointCollector;
    }

    /**
     * Implementation of MouseListener.  This method is called every time a
     * mouse button is pressed.
     *
     * @param aEvent    the mouse event.
     */
    public void mousePressed(MouseEvent aEvent)
    {
        if (aEvent.isConsumed()) return;

        try
        {
            handlePress(aEvent);
        }
        catch (Exception ex)
        {
            Messages.debugMsg(
                "Exception while prcessing mouse pressed event...", ex);
        }
    }

    /**
     * Handles a mouse button press: snaps the left-clicked point and adds it
     * to the point collector.
     *
     * @param aEvent    the mouse event.
     */
    private void handlePress(MouseEvent aEvent)
    {
        // Each press first drops any pending point, so a drag is tracked only when this press made
        // a new selection.
        hasPendingPoint = false;
        MarkupPointCollector c = pointCollector;
        if (Util.isLeftButtonPressed(aEvent))
        {
            // A left press while hovering ends any move that is still open before the new point is
            // placed.
            if (pointerState == STATE_HOVER && c != null)
                c.endMovePoint(null, 0);
            // The collector may have been replaced while endMovePoint ran. In that case the press
            // is consumed and processing stops.
            if (c != pointCollector)
            {
                aEvent.consume();
                return;
            }
            if (snapTool != null && c != null && measureSession != null)
            {
                RayTraceOptionsImpl rayOptions =
                    (RayTraceOptionsImpl)snapTool.snapPoint(aEvent.getX(),
                        aEvent.getY());
                // A snap with no hit falls back to placing the device point converted to world
                // coordinates, and then ends the move at once.
                if (rayOptions != null)
                {
                    // The control key is passed on as the flag that keeps the selection list. Only
                    // a selection that hit an entity starts a pending point for dragging.
                    if (handleSelection(rayOptions, aEvent.isControlDown()))
                    {
                        hasPendingPoint = true;
                        aEvent.consume();
                    }
                }
                else
                {
                    if (c != null)
                    {
                        PAN_CtlPoint p = new PAN_CtlPoint(aEvent.getPoint());
                        markupBean.deviceToWorld(p);
                        c.addPoint(p, 1, 0);
                        aEvent.consume();
                    }

                    if (c != null)
                    {
                        c.endMovePoint(null, 0);
                    }
                }
            }
        }
    }

    /**
     * Implementation of MouseListener.  This method is called every time a
     * mouse button is released.
     *
     * @param aEvent    the mouse event.
     */
    public void mouseReleased(MouseEvent aEvent)
    {
        if (aEvent.isConsumed()) return;

        // A right release cancels the current point and also resets the two-step line selection.
        if (Util.isRightButtonPressed(aEvent))
        {
            selectionStage = 0;
            if (pointCollector != null)
            {
                cursorPoint.setPoint(
                    aEvent.getX(), aEvent.getY(), 0.5);

                cursorPoint = markupBean.getPageTransform().inverseTransform(cursorPoint, cursorPoint);
                pointCollector.cancelPoint(cursorPoint, 0);
                aEvent.consume();
            }
        }
        else if (Util.isLeftButtonPressed(aEvent) && hasPendingPoint)
        {
            // A left release ends the point move only after a drag. A release without a drag just
            // consumes the event.
            if (pointerState == STATE_DRAG && pointCollector != null)
                pointCollector.endMovePoint(null, 0);
            aEvent.consume();
        }

        // Every release returns the state to idle, whatever button it was.
        pointerState = STATE_IDLE;
    }

    /**
     * Implementation of MouseListener.  This method is called every time a
     * mouse button is clicked.
     *
     * @param aEvent    the mouse event object.
     */
    public void mouseClicked(MouseEvent aEvent)
    {
        if (aEvent.isConsumed()) return;

        // A left double click cancels the point in progress, just like a right release.
        if (Util.isLeftButtonPressed(aEvent) && aEvent.getClickCount() == 2)
        {
            selectionStage = 0;
            if (pointCollector != null)
            {
                cursorPoint.setPoint(
                    aEvent.getX(), aEvent.getY(), 0.5);

                cursorPoint = markupBean.getPageTransform().inverseTransform(cursorPoint, cursorPoint);
                pointCollector.cancelPoint(cursorPoint, 0);
                aEvent.consume();
            }
        }

        // While a point is pending, every click is consumed, so the press that started the drag
        // does not also fire as a click elsewhere.
        if (hasPendingPoint)
        {
            aEvent.consume();
        }
    }

    /**
     * Implementation of MouseListener.  This method is called every time a
     * mouse enters a view component.
     *
     * @param aEvent    the mouse event.
     */
    public void mouseEntered(MouseEvent aEvent)
    {
    }

    /**
     * Implementation of MouseListener.  This method is called every time a
     * mouse exits a view component.
     *
     * @param aEvent    the mouse event.
     */
    public void mouseExited(MouseEvent aEvent)
    {
    }

    /**
     * Implementation of MouseMotionListener.  This method is called every time
     * a mouse button is dragged.
     *
     * @param aEvent    the mouse event object.
     */
    public void mouseDragged(MouseEvent aEvent)
    {
        if (aEvent.isConsumed()) return;

        // Any drag not already consumed sets the drag state, even when no point is pending.
        pointerState = STATE_DRAG;
        if (pointCollector != null)
        {
            if (hasPendingPoint)
            {
                cursorPoint.setPoint(
                    aEvent.getX(), aEvent.getY(), 0.5);

                // cursorPoint is reused for each event and transformed in place to page
                // coordinates.
                cursorPoint = markupBean.getPageTransform().inverseTransform(cursorPoint, cursorPoint);
                pointCollector.movePoint(cursorPoint, aEvent.getModifiers());
                aEvent.consume();
            }
        }
    }

    /**
     * Implementation of MouseMotionListener.  This method is called every time
     * a mouse button is moved.
     *
     * @param aEvent    the mouse event object.
     */
    public synchronized void mouseMoved(MouseEvent aEvent)
    {
        if (aEvent.isConsumed()) return;

        // The snap tool always gets the move first. The pending point follows the cursor only
        // after a selection.
        pointerState = STATE_HOVER;
        if (snapTool != null)
            snapTool.mouseMoved(aEvent);

        if (pointCollector != null)
        {
            if (hasPendingPoint)
            {
                cursorPoint.setPoint(aEvent.getX(),
                    aEvent.getY(), 0.5);

                cursorPoint = markupBean.getPageTransform().inverseTransform(cursorPoint, cursorPoint);
                pointCollector.movePoint(cursorPoint, aEvent.getModifiers());
                aEvent.consume();
            }
        }
    }

    /**
     * This sets the snap tool used to change the selected mouse points.
     *
     * @param st (SnapTool) The snap tool to use.
     */
    public void setSnapTool(SnapTool st)
    {
        snapTool = st;
    }

    /**
     * This returns the snap tool used to change the selected mouse points.
     *
     * @return SnapTool The snap tool to use.
     */
    public SnapTool getSnapTool()
    {
        return snapTool;
    }

    /**
     * This sets the measure session for this mouse filter.
     *
     * @param aSession  the measure session object that is active currently.
     */
    public void setMeasureSession(MeasureSession aSession)
    {
        measureSession = aSession;
    }

    /**
     * This returns the active measure session.
     *
     * @return the measure session object.
     */
    public MeasureSession getMeasureSession()
    {
        return measureSession;
    }

    /**
     * Add 6 points for the arc entity. They are:
     * Start point, picked point, end point, center, major axis and
     * minor axis.
     *
     * @param aRayOptions the geometry ray trace and possibly rendition
     *      tracing information for the current snap.
     * @param aRayHit the first entity of the ray selection.
     */
    private void addArcPoints(final RayTraceOptionsImpl aRayOptions,
        final VueEntity aRayHit)
    {
        HMatrix m = aRayHit.getEntityTransform().getCompleteTransform(null);
        VueEdgeInfo edgeInfo = (VueEdgeInfo)aRayHit.getEntityInfo();

        // 1st point: the start point....
        PAN_CtlPoint p1 = edgeInfo.getStartPoint(null);
        p1 = m.transform(p1, p1);
        pointCollector.addPoint(p1, 1, 1);

        // 2nd point: the picked point...
        PAN_CtlPoint p2 = aRayOptions.getHitPoint(aRayHit, null);
        pointCollector.addPoint(p2, 1, 1);

        // 3rd point: the end point...
        p2 = edgeInfo.getEndPoint(p2);
        p2 = m.transform(p2, p2);
        pointCollector.addPoint(p2, 1, 1);

        // 4th point: the center of the arc...
        PAN_CtlPoint p3Center = edgeInfo.getArcInfo().getCenter(p2);
        p3Center = m.transform(p3Center, p3Center);
        pointCollector.addPoint(p3Center, 1, 1);

        // 5th point: the major axis of the arc...
        PAN_CtlPoint majorPt = edgeInfo.getArcInfo().getMajorAxis(null);
        majorPt = m.transform(majorPt, majorPt);
        PAN_CtlPoint origin = p3Center;
        origin.setPoint(0, 0, 0);
        origin = m.transform(origin, origin);
        majorPt.offset(origin);
        pointCollector.addPoint(majorPt, 1, 1);

        // 6th point: the minor axis of the arc...
        PAN_CtlPoint normal = edgeInfo.getArcInfo().getMinorAxis(null);
        normal = m.transform(normal, normal);
        origin.setPoint(0, 0, 0);
        origin = m.transform(origin, origin);
        normal.offset(origin);
        pointCollector.addPoint(normal, 1, 1);
    }

    /**
     * Handles the selection of a line edge. The first selection stores the
     * end points of the edge; the second one adds the points joining it to
     * the stored line.
     *
     * @param aRayHit the selected edge entity.
     */
    private void handleLineSelection(final VueEntity aRayHit)
    {
        final int pointType = 101;
        HMatrix m = aRayHit.getEntityTransform().getCompleteTransform(null);
        VueEdgeInfo edgeInfo = (VueEdgeInfo)aRayHit.getEntityInfo();

        if (selectionStage == 0)
        {
            // The transform writes into the same anchor objects. On the first call they are null
            // and are created by getStartPoint and getEndPoint.
            anchorStart = m.transform(edgeInfo.getStartPoint(anchorStart), anchorStart);

            anchorEnd = m.transform(edgeInfo.getEndPoint(anchorEnd), anchorEnd);
            // Any non-zero stage means the second stage. The value 2 is only the marker used here.
            selectionStage = 2;
        }
        else
        {
            PAN_CtlPoint aStart = anchorStart;
            PAN_CtlPoint aEnd = anchorEnd;

            PAN_CtlPoint bStart = edgeInfo.getStartPoint(null);
            bStart = m.transform(bStart, null);

            PAN_CtlPoint bEnd = edgeInfo.getEndPoint(null);
            bEnd = m.transform(bEnd, null);

            PAN_CtlPoint aLine = new PAN_CtlPoint(aEnd);
            aLine = aLine.offset(aStart);
            aLine = aLine.normalize();

            PAN_CtlPoint bLine = new PAN_CtlPoint(bEnd);
            bLine = bLine.offset(bStart);
            bLine = bLine.normalize();

            // make sure the two lines are not parallel...
            PAN_CtlPoint cross = bLine.cross(aLine, bLine);
            if (cross.norm() < 0.0001)
            {
                // need to popup message dialog to let user know the lines are
                // parallel so cannot be intersected....
                selectionStage = 0;
                showError(Resources.loadDialogString("PARALLEL_LINES"));
                if (pointCollector != null)
                    pointCollector.cancelPoint(cursorPoint, 0);
                return;
            }

            PAN_Line lineA = new PAN_Line(aStart, aEnd);
            PAN_Line lineB = new PAN_Line(bStart, bEnd);
            // The direction vectors are reused as output buffers for the closest points. Their
            // direction values are no longer needed at this point.
            PAN_CtlPoint ptA = aLine;
            PAN_CtlPoint ptB = bLine;

            boolean nearest = PAN_Line.lines3DIntersect(
                lineA, lineB, ptA, ptB);
            // The lines count as meeting only when both closest points are equal.
            nearest = nearest && ptA.equals(ptB);
            if (nearest)
            {
                // need to determine which is the start and which is last...
                // which is the start point of the aStart? and aEnd?
                if (aStart.equals(ptA))
                    aStart.setPoint(aEnd);
                // aEnd is the same object as anchorEnd, so this overwrites the stored anchor with
                // the intersection.
                aEnd.setPoint(ptA);

                // which is the start point of the bStart? and bEnd?
                if (bEnd.equals(ptA))
                    bEnd.setPoint(bStart);
            }
            else
            {
                // move the vector to the proper location and draw it...
                PAN_CtlPoint newStart = ptA;
                // When the lines do not meet, the second line is moved so it starts at the first
                // line's end.
                newStart.setPoint(anchorEnd);
                newStart.offset(bStart);
                bEnd.translate(newStart);
            }

            pointCollector.addPoint(aStart, pointType, 0);
            pointCollector.addPoint(aEnd, pointType, 0);
            pointCollector.addPoint(bEnd, pointType, 0);
            // The stage always goes back to zero after three points, so the next edge starts a new
            // pair.
            selectionStage = 0;
        }
    }

    /**
     * Passes the selection to the measure session and adds its points to the
     * point collector.
     *
     * @param aRayOptions the ray trace information for the current snap.
     * @param aMaintainFlag the selection list flag passed to the session.
     *
     * @return <code>true</code> if an entity was hit, otherwise
     *      <code>false</code>.
     */
    private boolean handleSelection(
        final RayTraceOptionsImpl aRayOptions, final boolean aMaintainFlag)
    {
        VueEntity[] rayHits = aRayOptions.getEntities();
        if (rayHits == null || rayHits.length == 0)
        {
            return false;
        }

        // The session is given the selection first, so the type read just below reflects this hit.
        measureSession.onSelection(aRayOptions, aMaintainFlag);
        int pointType = 1;
        // The combined type holds the main and sub type in base 16. For example, 0x41 gives main
        // type 4 and sub type 1.
        short measureType = extractTypeNibble(
            measureSession.getCurrentEntityType(), 1);
        short subType = extractTypeNibble(
            measureSession.getCurrentEntityType(), 2);
        switch (measureType)
        {
        case 8: //arc
            // Arc type 8 adds six points. This case assumes the hit carries edge info.
            addArcPoints(aRayOptions, rayHits[0]);
            break;

        case 9:
            PAN_CtlPoint pt = aRayOptions.getHitPoint(rayHits[0], null);
            pointCollector.addPoint(pt, pointType, 0);
            break;

        case 12: //line
            handleLineSelection(rayHits[0]);
            break;

        case 11:
        {
            PAN_CtlPoint pt0 = aRayOptions.getHitPoint(rayHits[0], null);
            pointType = mapToPointType(measureType, subType);
            pointCollector.addPoint(pt0, pointType, 0);
            break;
        }

        default:
        {
            PAN_CtlPoint pt2 = aRayOptions.getHitPoint(rayHits[0], null);
            pointType = mapToPointType(measureType, subType);
            pointCollector.addPoint(pt2, pointType, 0);
            break;
        }
        }
        return true;
    }

    /**
     * Convert the codified <code>type</code> variable to its component measurement type in the sub-byte
     * value range.
     *
     * @param aType The combined type
     * @param aWhichType 1 for the main type, 2 for the sub-type.
     *
     * @return short The converted measurement type.
     */
    private short extractTypeNibble(short aType, int aWhichType)
    {
        short nibbleType = -1;
        // Values under 16 have no sub type, so asking for the sub type returns -1.
        if (aType < 16)
        {
            // a single-nibble value holds only the main type.
            if (aWhichType == 1)
            {
                nibbleType = aType;
            }
        }
        else
        {
            if (aWhichType == 1)
            {
                // For example, 75 gives 75 / 16 = 4 as the main type and 75 % 16 = 11 as the sub
                // type.
                nibbleType = (short) (aType / 16);
            }
            else if (aWhichType == 2)
            {
                nibbleType = (short) (aType % 16);
            }
        }
        return nibbleType;
    }

    /**
     * Convert back from the subtype constants to the corresponding markup point type.
     *
     * @param aMeasureType  the measure type value.
     * @param aSubType  the sub type value.
     *
     * @return              The markup point type value.
     */
    private int mapToPointType(int aMeasureType, int aSubType)
    {
        // Types that are not listed map to themselves. -1, meaning no type, maps to point type 1.
        int ptType = aMeasureType;
        switch (aMeasureType)
        {
            case -1:
                ptType = 1;
                break;
            case 0:
                ptType = 2;
                break;
            case 1:
                ptType = 4;
                // A sub type that is not listed keeps the base value 4.
                switch (aSubType)
                {
                    case 1:
                        ptType = 102;
                        break;
                    case 4:
                        ptType = 103;
                        break;
                    case 13:
                        ptType = 104;
                        break;
                    case 14:
                        ptType = 105;
                        break;
                    case 15:
                        ptType = 106;
                        break;
                }
                break;
            case 2:
                ptType = 8;
                break;
            case 3:
                ptType = 16;
                break;
            case 4:
                ptType = 32;
                // Sub types 1 and 4 map here in the opposite order to main type 1, giving 108 and
                // 107.
                switch (aSubType)
                {
                    case 1:
                        ptType = 108;
                        break;
                    case 4:
                        ptType = 107;
                        break;
                    case 13:
                        ptType = 109;
                        break;
                    case 14:
                        ptType = 110;
                        break;
                    case 15:
                        ptType = 111;
                        break;
                }
                break;
            case 11:
                ptType = 100;
                break;
            case 12:
                ptType = 101;
                break;
        }
        return ptType;
    }

    /**
     * Implementation of KeyListener.  This method is called whenever a key is
     * typed.
     *
     * @param aEvent the KeyEvent object.
     */
    public void keyTyped(KeyEvent aEvent)
    {
    }

    /**
     * Implementation of KeyListener.  This method is called whenever a key is
     * pressed.
     *
     * @param aEvent the KeyEvent object.
     */
    public void keyPressed(KeyEvent aEvent)
    {
    }

    /**
     * Implementation of KeyListener.  This method is called whenever a key is
     * released.
     *
     * @param aEvent the KeyEvent object.
     */
    public void keyReleased(KeyEvent aEvent)
    {
    }

    /**
     * Display the error message onto the screen to inform user.
     *
     * @param aMsg  the error message to show on screen.
     */
    private void showError(String aMsg)
    {
        GUIFactory.createOptionPane().showMessageDialog(
            markupBean.getGraphicsSource(), aMsg,
            Resources.loadFrameString("JVUE_SHORTNAME"), 2);
    }
}
