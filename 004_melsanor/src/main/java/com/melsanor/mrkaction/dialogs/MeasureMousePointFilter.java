package com.melsanor.mrkaction.dialogs;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.gui.GUIFactory;
import com.melsanor.job.Job;
import com.melsanor.jvue3d.RayTraceOptions;
import com.melsanor.jvue3d.VueEdgeInfo;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.util.RayTraceOptionsImpl;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.MarkupInputTool;
import com.melsanor.markupbean.MarkupPointCollector;
import com.melsanor.smaction.dialogs.MeasureAnglePage;
import com.melsanor.smaction.dialogs.MeasureArcPage;
import com.melsanor.smaction.dialogs.MeasureEntity;
import com.melsanor.smaction.dialogs.MeasurePage;
import com.melsanor.smaction.dialogs.MeasurePointToPointPage;
import com.melsanor.smaction.dialogs.MinDistancePage;
import com.melsanor.smaction.dialogs.VertexCoordinatesPage;
import com.melsanor.smaction.mouseTools.SnapListener;
import com.melsanor.smaction.mouseTools.SnapTool;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;
import com.melsanor.vuebean.VueMouseToolManager;

import java.awt.EventQueue;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/**
 * This class handles the mouse picking points in the measure dialog and
 * filters out the valid selection entities to the measure page.
 *
 */
public class MeasureMousePointFilter implements MarkupInputTool, SnapListener
{
    /**
     * the snap tool used to change the selected mouse points.
     */
    private SnapTool snapTool = null;

    /**
     * the markup point collector.
     */
    private MarkupPointCollector pointCollector = null;

    /**
     * the measure page its communication with.
     */
    private MeasurePage measurePage = null;

    /**
     * the markup bean dialog contains this dialog.
     */
    private MarkupBean markupBean = null;

    /**
     * indicates whether an entity is added already.
     */
    private boolean entityAdded = false;

    /**
     * indicates whether the point is being moved.
     */
    private boolean pointMoved = false;

    /**
     * indicates the entity type of the current markup.
     */
    private String markupEntityClass = "";

    /**
     * indicates whether the mouse filter is enabled or not. if this is false,
     * selections are ignored by this filter.
     */
    private boolean filterEnabled = true;

    /**
     * This constructs an instance of <code>MeasureMousePointFilter</code>.
     *
     * @param aMarkupBean   the markup bean that uses this filter.
     */
    public MeasureMousePointFilter(MarkupBean aMarkupBean)
    {
        markupBean = aMarkupBean;
    }

    /**
     * This resets this mouse listener.
     */
    public void reset()
    {
        entityAdded = false;
        pointMoved = false;
    }

    /**
     * This method is called by the mouse tool manager to inform us that we
     * are closing.
     */
    public void close()
    {
    }

    /**
     * This method determines if the measure command is active or inactive.
     *
     * @return  <code>true</code> if the command is currently active (a measure
     *      page exists), otherwise return <code>false</code>.
     */
    public boolean isActive()
    {
        return (measurePage != null);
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
    }

    /**
     * Implementation of MouseListener.  This method is called every time a
     * mouse button is released.
     *
     * @param aEvent    the mouse event.
     */
    public void mouseReleased(MouseEvent aEvent)
    {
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
    }

    /**
     * Implementation of MouseMotionListener.  This method is called every time
     * a mouse button is moved.
     *
     * @param aEvent    the mouse event object.
     */
    public synchronized void mouseMoved(MouseEvent aEvent)
    {
        // An event another listener has already consumed is left alone, so this filter never moves
        // a point or feeds the snap tool for it.
        if (aEvent.isConsumed()) return;

        // The flag is cleared on every move and set again only when the collector accepts the
        // move, so it records only whether the latest move changed a point.
        pointMoved = false;
        // A point is dragged along with the cursor only after a selection has added an entity. A
        // click resets entityAdded, so the next move after a click does nothing here.
        if (pointCollector != null && entityAdded)
        {
            PAN_CtlPoint p = new PAN_CtlPoint(
                aEvent.getX(), aEvent.getY(), 0.5);

            // The device position is mapped back through the page transform. The same object is
            // passed as source and result, so p is updated in place.
            p = markupBean.getPageTransform().inverseTransform(p, p);
            if (pointCollector.movePoint(p, aEvent.getModifiers()))
            {
                pointMoved = true;
                aEvent.consume();
            }
        }

        // The snap tool sees the move only when the collector did not take it. This keeps one move
        // from both dragging a point and updating the snap preview.
        if (!aEvent.isConsumed())
        {
            if (snapTool != null)
                snapTool.mouseMoved(aEvent);
        }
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

        try
        {
            // The flag is cleared before the buttons are tested, so any click, even one with
            // another button, stops the move-to-drag behaviour started by the last selection.
            entityAdded = false;
            if (Util.isLeftButtonPressed(aEvent))
            {
                handleLeftClick(aEvent);
            }
            else if (Util.isRightButtonPressed(aEvent))
            {
                handleRightClick(aEvent);
            }
        }
        catch (Exception ex)
        {
            // Any failure while handling the click is only written as a debug message and is not
            // passed on to the event dispatcher.
            Messages.debugMsg("Exception while prcessing mouse pressed event...", ex);
        }
    }

    /**
     * Handles the left mouse key click event. It is the processing when
     * the left mouse key is clicked.
     *
     * @param aEvent    the mouse event object.
     */
    private void handleLeftClick(MouseEvent aEvent)
    {
        // A click right after a successful move ends that move. Consuming the event then stops the
        // same click from also snapping or adding a new point.
        if (pointMoved && pointCollector != null)
        {
            pointCollector.endMovePoint(null, 0);
            aEvent.consume();
        }

        if (!aEvent.isConsumed())
        {
            if (snapTool != null && measurePage != null)
            {
                // Snapping is turned off before the pick, so the page's snap preview does not run
                // alongside the selection this click starts.
                if (measurePage.isSnapping())
                    measurePage.enableSnapping(false);

                // A non-null result means the snap tool picked geometry. That selection comes back
                // through onSelection, so the raw screen point is not also added.
                Object snapPointObj = snapTool.snapPoint(
                    aEvent.getX(), aEvent.getY(), true);
                if (snapPointObj != null)
                {
                    aEvent.consume();
                }
                else
                {
                    if (pointCollector != null)
                    {
                        // When nothing is snapped, the device point is converted to world
                        // coordinates and added as a plain point.
                        PAN_CtlPoint p = new PAN_CtlPoint(aEvent.getPoint());
                        markupBean.deviceToWorld(p);

                        pointCollector.addPoint(p, 1, 0);
                    }
                }
            }
        }
    }

    /**
     * Handles the right mouse key click event. It is the processing when
     * the right mouse key is clicked.
     *
     * @param aEvent    the mouse event object.
     */
    private void handleRightClick(MouseEvent aEvent)
    {
        // A right click cancels the point being placed, at the cursor's page position. Without a
        // collector the event is left for other listeners.
        if (pointCollector != null)
        {
            PAN_CtlPoint p = new PAN_CtlPoint(
                aEvent.getX(), aEvent.getY(), 0.5);

            p = markupBean.getPageTransform().inverseTransform(p, p);
            pointCollector.cancelPoint(p, 2);
            aEvent.consume();
        }
    }

    /**
     * This sets the snap tool used to change the selected mouse points.
     *
     * @param st (SnapTool) The snap tool to use.
     */
    public void setSnapTool(SnapTool st)
    {
        // The old tool is detached only when it differs from the new one, so setting the same tool
        // again does not remove this listener before adding it back.
        if (snapTool != null)
        {
            if (snapTool != st)
            {
                snapTool.removeSnapListener(this);
            }
        }

        snapTool = st;
        if (snapTool != null)
        {
            snapTool.addSnapListener(this);
        }
        else
        {
            // Clearing the tool also removes this filter from the mouse tool manager. A measure
            // page must be set first, otherwise this call fails on null.
            VueMouseToolManager mouseToolManager =
                getMeasurePage().getMouseToolManager();
            mouseToolManager.removeMouseListener(2, this);
            mouseToolManager.removeMouseMotionListener(2, this);
        }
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
     * This sets the measure page its communication with.
     *
     * @param aPage     the measure page its communication with.
     */
    public void setMeasurePage(MeasurePage aPage)
    {
        measurePage = aPage;
    }

    /**
     * This returns the measure page its communication with.
     *
     * @return  the measure page its communication with.
     */
    public MeasurePage getMeasurePage()
    {
        return measurePage;
    }

    /**
     * This method is executed whenever a snap occurs that requires filtering.
     *
     * @param aRayOptions the geometry ray trace and possibly rendition
     *      tracing information for the current snap.
     */
    public void onSnap(RayTraceOptions aRayOptions)
    {
        if (measurePage != null)
        {
            measurePage.onSnap(aRayOptions);
        }
    }

    /**
     * This method is executed whenever a selection occurs. It filters the
     * selections that can be add to the markup entity.
     *
     * @param aRayOptions the geometry ray trace and possibly rendition
     *      tracing information for the current snap.
     * @param aMaintainListFlag boolean indicates whether the selection is
     *      added or not.
     */
    public void onSelection(
        RayTraceOptions aRayOptions, final boolean aMaintainListFlag)
    {
        // While the filter is disabled, selections are ignored entirely and do not reach the
        // measure page.
        if (!isFilterEnabled()) return;

        final RayTraceOptionsImpl rayOptions = (RayTraceOptionsImpl)aRayOptions;
        final VueEntity[] rayHits = rayOptions.getEntities();
        if (rayHits == null || rayHits.length == 0)
        {
            return;
        }

        // Only the first entity hit by the ray is used to place points.
        final VueEntity rayHit = rayHits[0];
        MeasurePage mPage = measurePage;
        // Without a page, the hit is treated as supported and handled right away.
        boolean supported = (mPage != null) ? mPage.isMeasurementSupportAvailable(rayHits) : true;
        // An unsupported hit reported on the AWT event thread is handled in a background job
        // rather than on that thread.
        if (!supported && EventQueue.isDispatchThread())
        {
            // defer the selection handling to a job...
            if (mPage != null) mPage.enableSnapping(false);

            // The job gets its own copy of the ray options, because it runs after this call
            // returns.
            final RayTraceOptionsImpl rayOptionsCopy = new RayTraceOptionsImpl(rayOptions);
            // This branch runs only when mPage is non-null, since a null page makes supported
            // true.
            mPage.getDialog().getFrame().getActiveView().getJobManager().getRootJobGroup().add(
                new Job("Mouse Point 3D Filter")
                {
                    @Override
                    public void doWork()
                    {
                        handleSelection(rayOptionsCopy, rayHit, aMaintainListFlag);
                    }
                });
        }
        else
        {
            handleSelection(rayOptions, rayHit, aMaintainListFlag);
        }
    }

    /**
     * Update the measured entities using the current selected entity.
     *
     * @param aRayOptions the geometry ray trace and possibly rendition
     *      tracing information for the current snap.
     * @param aRayHit the current selected ray hit entity.
     * @param aMaintainListFlag boolean indicates whether the selection is
     *      added or not.
     */
    private void handleSelection(final RayTraceOptionsImpl aRayOptions,
        final VueEntity aRayHit, final boolean aMaintainListFlag)
    {
        if (measurePage != null)
        {
            if (measurePage.isSnapping())
                measurePage.enableSnapping(false);

            MeasureEntity prevEntity = null;
            // The count and the last entity are recorded before the page processes the selection,
            // so the code can tell afterwards whether anything changed.
            int oldCount = measurePage.getEntityCount();
            if (oldCount > 0)
                prevEntity = measurePage.getEntity(oldCount-1);

            measurePage.onSelection(aRayOptions, aMaintainListFlag);
            // When the count is unchanged and the last entity is the same object, the page did not
            // take the selection. No points are added and entityAdded is left as it was.
            if (oldCount > 0 && oldCount == measurePage.getEntityCount() &&
                prevEntity == measurePage.getEntity(oldCount-1))
            {
                return;
            }
        }

        // The first accepted selection switches the markup bean to mode 'A'. This filter stops
        // being a mouse listener on the manager and becomes the bean's point filter instead.
        if (markupBean.getActionMode() != 'A')
        {
            getMeasurePage().getMouseToolManager().removeMouseListener(
                2, this);

            markupBean.setMousePointFilter(this);
            String className = getMarkupEntityClass();
            markupBean.setMarkupEntityClass(className);
            markupBean.setActionMode('A');
        }

        if (measurePage instanceof MeasurePointToPointPage)
        {
            handlePointToPoint(aRayOptions, aRayHit);
        }
        else if (measurePage instanceof MeasureArcPage)
        {
            // Arc points are built only when the page expects type 8, the hit is type 8 with edge
            // info, and that edge's shape is 3. Every other case adds just the hit point.
            if (((MeasureArcPage)measurePage).getCurrentEntityType()
                != 8 ||
                aRayHit.getType() != 8 ||
                aRayHit.getEntityInfo() == null ||
                ((VueEdgeInfo)aRayHit.getEntityInfo()).getShape() != 3)
            {
                // use default points addition..for the cases:
                //  - selection of non-arc entity
                //  - selection of an edge of another shape
                pointCollector.addPoint(aRayOptions.getHitPoint(aRayHit, null),
                    1, 0);
            }
            else
            {
                handleArc(aRayOptions, aRayHit);
            }
        }
        else if (measurePage instanceof MeasureAnglePage)
        {
            MeasureAnglePage angPage = (MeasureAnglePage)measurePage;
            // Angle points are added only once the page reports a positive angle. Before that, the
            // selection adds no points.
            if (angPage.getAngle() > 0)
            {
                PAN_CtlPoint[] anglePoints = angPage.getAnglePoints();
                for (int i = 0; anglePoints != null && i < anglePoints.length; i++)
                {
                    pointCollector.addPoint(anglePoints[i], 2, 0);
                }
            }
        }
        else if (measurePage instanceof VertexCoordinatesPage)
        {
            pointCollector.addPoint(aRayOptions.getHitPoint(aRayHit, null),
                2, 0);
        }
        else if (measurePage instanceof MinDistancePage)
        {
            // Do nothing here...
        }
        else
        {
            pointCollector.addPoint(aRayOptions.getHitPoint(aRayHit, null),
                1, 0);
        }
        // The flag is set even when the branch added no points, so the next mouse move may still
        // try to drag a point.
        entityAdded = true;
    }

    /**
     * Handles the point to point markup for the current selection.
     *
     * @param aRayOptions the geometry ray trace and possibly rendition
     *      tracing information for the current snap.
     * @param aRayHit the first entity of the ray selection.
     *
     * @return <code>true</code> if this is new added entity or modified
     *      current entity to update, otherwise <code>false</code>.
     */
    private boolean handlePointToPoint(
        RayTraceOptionsImpl aRayOptions, VueEntity aRayHit)
    {
        boolean result = true;
        MeasurePointToPointPage ptToPage = (MeasurePointToPointPage)measurePage;
        int count = ptToPage.getEntityCount();
        // Points are added only when the page holds exactly two entities. The page is asked for
        // points 0, 1 and 2.
        if (count == 2)
        {
            PAN_CtlPoint[] points = new PAN_CtlPoint[3];
            points[0] = ptToPage.getPoint(0);
            points[1] = ptToPage.getPoint(1);
            points[2] = ptToPage.getPoint(2);

            // reuse the second point if there is no third one...
            if (points[0] != null && points[1] != null)
            {
                if (points[2] == null)
                {
                    // Three points are always passed on. When the third is missing, the second is
                    // repeated, so the collector still receives exactly three.
                    points[2] = points[1];
                }
                for (int i=0; i < points.length; i++)
                {
                    pointCollector.addPoint(points[i], 1, 0);
                }
            }
        }

        return result;
    }

    /**
     * Handles the mouse point collector for the arc entity.
     *
     * @param aRayOptions the geometry ray trace and possibly rendition
     *      tracing information for the current snap.
     * @param aRayHit the first entity of the ray selection.
     *
     * @return <code>true</code> if this is new added entity or modified
     *      current entity to update, otherwise <code>false</code>.
     */
    private boolean handleArc(
        final RayTraceOptionsImpl aRayOptions, final VueEntity aRayHit)
    {
        // The arc geometry is in entity space. Each point except the picked hit point is mapped
        // through the complete entity transform.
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
        // origin shares one object with the center, so setting it to zero overwrites the center.
        // The center has already been added, so this is harmless.
        PAN_CtlPoint origin = p3Center;
        origin.setPoint(0, 0, 0);
        origin = m.transform(origin, origin);
        // Axis vectors are shifted by the transformed origin. For example, a transform that moves
        // the origin to (5,0,0) turns a major axis point at (6,0,0) into (1,0,0).
        majorPt.offset(origin);
        pointCollector.addPoint(majorPt, 1, 1);

        // 6th point: the minor axis of the arc...
        PAN_CtlPoint normal = edgeInfo.getArcInfo().getMinorAxis(null);
        normal = m.transform(normal, normal);
        // origin is the same object that was set to zero and transformed for the major axis, so it
        // is reset to zero before it is transformed again.
        origin.setPoint(0, 0, 0);
        origin = m.transform(origin, origin);
        normal.offset(origin);
        pointCollector.addPoint(normal, 1, 1);

        return true;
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

    /**
     * This returns the markup entity class name which is associated with the
     * current markup mode.
     *
     * @return String   the markup entity class name.
     */
    public String getMarkupEntityClass()
    {
        return markupEntityClass;
    }

    /**
     * This sets the markup entity class name which is associated with the
     * current markup mode.
     *
     * @param aMarkupClass  the markup entity class name to set to.
     */
    public void setMarkupEntityClass(String aMarkupClass)
    {
        markupEntityClass = aMarkupClass;
    }

    /**
     * Determine whether this filter is working or not.
     *
     * @return  <code>true</code> if the mouse 3D filter is enabled, otherwise
     *      <code>false</code> and this filter will be bypass the selection.
     */
    public boolean isFilterEnabled()
    {
        return filterEnabled;
    }

    /**
     * Set the flag which enabled the filter of mouse 3D.
     *
     * @param aEnabledFlag  <code>true</code> will enable the mouse 3D filter;
     *      otherwise <code>false</code> for bypass to this filter.
     */
    public void setFilterEnabled(boolean aEnabledFlag)
    {
        filterEnabled = aEnabledFlag;
    }

    /**
     * Set the action mode for the current measure markup mode. In mode 'A'
     * this filter becomes the mouse point filter of the markup bean.
     * Otherwise, if the filter is enabled, it is installed again as the
     * snap mouse listener; if not, snapping is turned back on in the
     * measure page.
     *
     * @param aActionMode   the action mode set into the markup bean.
     */
    public void setActionMode(char aActionMode)
    {
        // This looks up the page before checking it for null, so a measure page must be set before
        // the action mode is changed.
        VueMouseToolManager mouseToolManager =
            getMeasurePage().getMouseToolManager();

        if (aActionMode == 'A')
        {
            if (measurePage != null)
                measurePage.enableSnapping(false);

            mouseToolManager.removeMouseListener(2, this);
            mouseToolManager.removeMouseMotionListener(2, this);

            // In mode 'A' the filter is moved from the mouse tool manager to the markup bean, so
            // each event reaches it through only one of the two.
            markupBean.setMousePointFilter(this);
        }
        else
        {
            if (isFilterEnabled())
            {
                if (measurePage != null)
                    measurePage.enableSnapping(false);

                markupBean.setMousePointFilter(null);

                // Outside mode 'A' with the filter enabled, the bean's point filter is cleared and
                // this filter is installed again as the manager's mouse listener.
                mouseToolManager.setMouseListener(2, this);
                mouseToolManager.setMouseMotionListener(2, this);
            }
            else
            {
                // With the filter disabled, snapping goes back to the measure page.
                if (measurePage != null)
                    measurePage.enableSnapping(true);
            }
        }
    }
}
