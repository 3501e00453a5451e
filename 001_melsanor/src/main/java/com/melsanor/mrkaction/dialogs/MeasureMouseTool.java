/*
 * Routes mouse input on a measurement page to the markup bean's point editor. A left click snaps
 * through the SnapTool. The SnapTool reports back through onSnap and onSelection, which pass the
 * result to the MeasurePage and then add points to the PolylineEditor based on the page type. When
 * the page cannot measure the hit entities and the call is on the event dispatch thread, selection
 * handling moves to an EntityUpdateThread, which re-enters through runSelection. The first
 * selection that changes the page switches the markup bean to action mode 'A' and installs this
 * tool as its mouse point filter. A click that hits an entity sets a hover flag, later moves drag
 * the editor's current point, and the next left click commits that move.
 */
package com.melsanor.mrkaction.dialogs;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.gui.GUIFactory;
import com.melsanor.jvue3d.RayTraceOptions;
import com.melsanor.jvue3d.VueEdgeInfo;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.util.RayTraceOptionsImpl;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.PointEditorListener;
import com.melsanor.markupbean.PolylineEditor;
import com.melsanor.smaction.dialogs.MeasureAnglePage;
import com.melsanor.smaction.dialogs.MeasureArcPage;
import com.melsanor.smaction.dialogs.MeasureDistancePage;
import com.melsanor.smaction.dialogs.MeasurePage;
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

/** Mouse handling for measurement pages: passes picked points
 *  of the measured entities to the point editor.
 *  <br>The class contains following listeners:
 *     PointEditorListener - controls points (PAN_CtlPoint) handling 
 *     SnapListener - forwards snap and selection events to the
 *         associated measure page
 *
 */
public class MeasureMouseTool implements PointEditorListener, SnapListener {
    //------------------------------------------
    // Data Members
    //------------------------------------------
    private SnapTool snapTool = null;
    /**
     * Receives every picked, moved or cancelled point; each use checks it for null except the
     * point-adding branches of handleSelection.
     */
    private PolylineEditor pointEditor = null;
    private MeasurePage measurePage = null;
    private MarkupBean markupBean = null;
    /**
     * Set by a left click whose snap hit at least one entity; while it is true, mouseMoved drags
     * the editor's current point. It is cleared at the start of every click and by activate.
     */
    private boolean entityHovered = false;
    /**
     * True only when the most recent mouse move was accepted by movePoint; the next left click
     * then ends the move instead of picking a new point.
     */
    private boolean pointMoving = false;
    
    /**
     * Handed to the markup bean when handleSelection switches it to action mode 'A'; it stays
     * empty until setMarkupEntityClass is called.
     */
    private String markupEntityClass = "";
    
    /**
     * When false, onSelection ignores snap selections, and setActionMode turns snapping on instead
     * of registering this tool as a listener.
     */
    private boolean selectionEnabled = true;

    //------------------------------------------
    // Constructor
    //------------------------------------------
    public MeasureMouseTool(MarkupBean markupBean) {
        this.markupBean = markupBean;
    }
    
    /**
     * Clears hover and move state so nothing left from an earlier activation drags or commits a
     * point.
     */
    public void activate() {
        entityHovered = false;
        pointMoving = false;
    }
    
    public void deactivate() {
    }

    /**
     * Active means a measure page is attached; nothing else is checked.
     */
    public boolean isActive() {
        return measurePage != null;
    }

    /* ===========================================
    *
    *     PointEditorListener implementation
    *
    * ===========================================*/
    /** Sets the point editor that receives the picked points.
     */
    public void setPointEditor(PolylineEditor editor) {
        pointEditor = editor;
    }
    
    /** Returns the instance of PointEditor set by the last 
     *  call to setPointEditor()  
     */
    public PolylineEditor getPointEditor() {
        return pointEditor;
    }

    public void mousePressed(MouseEvent event) {
    }
    
    public void mouseReleased(MouseEvent event) {
    }
    
    public void mouseEntered(MouseEvent event) {
    }
    
    public void mouseExited(MouseEvent event) {
    }
    
    public void mouseDragged(MouseEvent event) {
    }
    
    public synchronized void mouseMoved(MouseEvent event) {
        if (event.isConsumed())
            return;
        // Cleared on each move so a move the editor refuses does not leave the next click thinking
        // a point is still moving.
        pointMoving = false;
        if (pointEditor != null) {
            if (entityHovered) {
                // The device position gets depth 0.5 and is mapped to world space with the page
                // transform's transformSecond, the same mapping right click uses.
                PAN_CtlPoint point = new PAN_CtlPoint(event.getX(), event.getY(), 0.5);
                PAN_CtlPoint worldPoint = markupBean.getPageTransform().transformSecond(point, point);
                // The event is consumed only when the editor accepts the move, so an accepted drag
                // hides the event from the snap tool below.
                if (pointEditor.movePoint(worldPoint, event.getModifiers())) {
                    pointMoving = true;
                    event.consume();
                }
            }
        }
        // Hover feedback from the snap tool runs only when no point drag took the event.
        if (event.isConsumed())
            return;

        if (snapTool != null) {
            snapTool.mouseMoved(event);
        }
    }

    /** Handles mouse click event causing vertex insertion.
     *  The method returns if event has been consumed by someone else. 
     */
    public void mouseClicked(MouseEvent event) {
        if (event.isConsumed())
            return;
        try {
            // Reset the hover flag before picking a point.
            entityHovered = false;
            if (Util.isLeftButtonPressed(event)) {
                handleLeftClick(event);
            } else if (Util.isRightButtonPressed(event)) {
                handleRightClick(event);
            }
        } catch (Exception exc) {
            Messages.debugMsg("Exception while prcessing mouse pressed event...", exc);
        }
    }
    
    private void handleLeftClick(MouseEvent event) {
        // A click during a drag commits the moved point and consumes the event, so the same click
        // cannot also start a new snap pick.
        if (pointMoving && pointEditor != null) {
            pointEditor.endMovePoint(null, 0);
            event.consume();
        }
        if (event.isConsumed())
            return;
            
        if (snapTool != null && measurePage != null) {
            // Continuous snapping is turned off before the explicit pick so the page stops
            // tracking hover snaps.
            if (measurePage.isSnapping()) {
               measurePage.enableSnapping(false);
            }
            RayTraceOptionsImpl options = (RayTraceOptionsImpl)snapTool.snapPoint(
                event.getX(), event.getY(), true);
            // A non-null result with hits arms entityHovered for the following moves; a null
            // result falls back to the raw click position converted with deviceToWorld and added
            // as point type 1.
            if (options != null) {
                VueEntity[] hitEntities = options.getHitEntities();
                entityHovered = hitEntities != null && hitEntities.length > 0;
                event.consume();
            } else if(pointEditor != null) {
                PAN_CtlPoint worldPoint = new PAN_CtlPoint(event.getPoint());
                markupBean.deviceToWorld(worldPoint);
                pointEditor.addPoint(worldPoint, 1, 0);
            }
        }
    }
    
    /**
     * Cancels the pending point at the clicked world position, passing 2 as the editor's flag;
     * nothing happens without an editor.
     */
    private void handleRightClick(MouseEvent event) {
        if (pointEditor != null) {
            PAN_CtlPoint point = new PAN_CtlPoint(event.getX(), event.getY(), 0.5);
            PAN_CtlPoint worldPoint = markupBean.getPageTransform().transformSecond(point, point);
            pointEditor.cancelPoint(worldPoint, 2);
            event.consume();
        }
    }
    
    /* ===========================================
    *
    *     SnapListener implementation
    *
    * ===========================================*/
    /** Adds/removes the MouseTool from mouse handling notification
     *  of the SnapTool that has been passed in the prameter.
     */
    public void setSnapTool(SnapTool snapTool) {
        // Detaches from the old tool only when a different tool replaces it.
        if (this.snapTool != null && this.snapTool != snapTool) {
            this.snapTool.removeSnapListener(this);
        }
        this.snapTool = snapTool;
        if (this.snapTool != null) {
            this.snapTool.addSnapListener(this);
        } else {
            // Passing null also unregisters this tool from mouse slot 2 of the page's manager, so
            // a measure page must already be set.
            VueMouseToolManager mouseToolManager = getMeasurePage().getMouseToolManager();
            mouseToolManager.removeMouseListener(2, this);
            mouseToolManager.removeMouseMotionListener(2, this);
        }       
    }
    
    /** Returns the SnapTool that has been passed in the last 
     *  call to setSnapTool().  
     */
    public SnapTool getSnapTool() {
        return snapTool;
    }
    
    /** Sets the reference to associated MeasurePage instance 
     */
    public void setMeasurePage(MeasurePage measurePage) {
        this.measurePage = measurePage;
    }
    
    /** Returns the reference to associated MeasurePage instance. 
     *  Should be called after setMeasurePage() call.  
     */
    public MeasurePage getMeasurePage() {
        return measurePage;
    }

    /** Listens to snap events forwarded by the SnapTool 
     *  instance and passes them to the measure page.
     */
    public void onSnap(RayTraceOptions options) {
        // Snap hover results are only relayed; no points are added here.
        if (measurePage != null) {
            measurePage.onSnap(options);
        }
    }

    /** Listens to selection events forwarded by the SnapTool 
     *  instance. The method forwards entity selection events to 
     *  the measurePage delegate tool.
     */
    public void onSelection(RayTraceOptions options, boolean appendToSelection) {
        // Disabled selection drops the event before anything reaches the page or the editor.
        if(!isSelectionEnabled())
            return;

        RayTraceOptionsImpl optionsImpl = (RayTraceOptionsImpl)options;
        
        VueEntity[] hitEntities = optionsImpl.getHitEntities();
        if (hitEntities == null || hitEntities.length == 0) {
            return;
        }
        // Only the first hit entity is used for the added points; the full options object still
        // goes to the page.
        VueEntity hitEntity = hitEntities[0];
        MeasurePage mPage = measurePage;
        
        // Without a page this is false, so the selection is handled inline.
        boolean snapRequired = mPage != null ? !mPage.isMeasurementSupportAvailable(hitEntities) : false;
        // On the dispatch thread, work continues on an EntityUpdateThread that receives a new
        // RayTraceOptionsImpl built from these options, and snapping is switched off before it
        // starts.
        if (snapRequired && EventQueue.isDispatchThread()) {
            if (mPage != null) {
                mPage.enableSnapping(false);
            }
            // Continue selection handling on a separate thread
            RayTraceOptionsImpl updateOptions = new RayTraceOptionsImpl(optionsImpl);
            new EntityUpdateThread(this, updateOptions, hitEntity, appendToSelection).start();
        } else {
            handleSelection(optionsImpl, hitEntity, appendToSelection);
        }
    }

    /** Handles entity selection. Note, the method may be called
     *  from the AWT event dispatching thread or from EntityUpdateThread.
     */
    private void handleSelection(RayTraceOptionsImpl options, VueEntity hitEntity, boolean appendToSelection) {
        if (measurePage != null) {
            // Disable snapping if it is enabled
            if (measurePage.isSnapping()) {
               measurePage.enableSnapping(false);
            }
            Object entity = null;
            // The count and last entity are recorded before onSelection so the code can tell
            // whether the page actually took the selection.
            int count = measurePage.getEntityCount();
            if (count > 0) {
                entity = measurePage.getEntity(count - 1);
            }
            measurePage.onSelection(options, appendToSelection);
            // If the page had entities and still has the same count with the identical last
            // entity, nothing changed and no points are added. For example, two entities before
            // and after with the same object at index 1 returns here. When the count was 0, this
            // check is skipped.
            if (count > 0 && count == measurePage.getEntityCount() 
                && entity == measurePage.getEntity(count - 1)) {
                // Skip this event - nothing has been changed
                return;
            }
        }            
        // Only the first switch into mode 'A' runs this: the tool drops itself as the slot-2 mouse
        // listener, becomes the point filter and passes on the markup entity class. Later
        // selections skip it.
        if (markupBean.getActionMode() != 'A') {
            getMeasurePage().getMouseToolManager().removeMouseListener(2,this);
            markupBean.setMousePointFilter(this);
            String className = getMarkupEntityClass();
            markupBean.setMarkupEntityClass(className);
            markupBean.setActionMode('A');
        }

        // Add points for the selected entity
        if (measurePage instanceof MeasureDistancePage) {
            // Page types are tested in order: distance pages use their own rules, min-distance
            // pages add nothing, and any unlisted page gets the hit point as type 1.
            addDistancePoints(options, hitEntity);
        } else if (measurePage instanceof MeasureArcPage) {
            // Elliptical edges get the full set of arc points
            if (((MeasureArcPage)measurePage).getCurrentEntityType() == 8 
                && hitEntity.getType() == 8 
                && hitEntity.getEntityInfo() != null 
                && ((VueEdgeInfo)hitEntity.getEntityInfo()).getShape() == 3) 
            {
                // The six-point arc set is used only when the page measures type 8, the hit entity
                // is type 8, edge info exists and its shape is 3. Anything else gets the single
                // hit point.
                addArcPoints(options, hitEntity);
            } else {
                PAN_CtlPoint point = options.getHitPoint(hitEntity, null);
                pointEditor.addPoint(point, 1, 0);
            }
        } else if (measurePage instanceof MeasureAnglePage) {
            MeasureAnglePage mPage = (MeasureAnglePage)measurePage;
            // Angle points are added only for a positive angle; a null array adds none.
            if (mPage.getAngle() > 0.) {
                PAN_CtlPoint[] pnts = mPage.getAnglePoints();
                for (int i = 0; pnts != null && i < pnts.length; i++) {
                    pointEditor.addPoint(pnts[i], 2, 0);
                }
            }
        } else if (measurePage instanceof VertexCoordinatesPage) {
            PAN_CtlPoint point = options.getHitPoint(hitEntity, null);
            pointEditor.addPoint(point, 2, 0);
        } else if (!(measurePage instanceof MinDistancePage)) {
            PAN_CtlPoint point = options.getHitPoint(hitEntity, null);
            pointEditor.addPoint(point, 1, 0);
        }
    }
    
    /**
     * Three cases: in fixed-position mode with exactly two entities, both stored page points are
     * re-added as type 2; a type 7 hit adds the page's point for its last entity as type 32;
     * otherwise the hit point is added as type 2. The result is always true.
     */
    private boolean addDistancePoints(RayTraceOptionsImpl options, VueEntity hitEntity) {
        MeasureDistancePage mPage = (MeasureDistancePage)measurePage;
        if (mPage.isFixedPosition() && mPage.getEntityCount() == 2) {
            // Add the pair of existing fixed position distance points 
            PAN_CtlPoint point = mPage.getPoint(0);
            pointEditor.addPoint(point, 2, 0);
            point = mPage.getPoint(1);
            pointEditor.addPoint(point, 2, 0);
        } else if ( hitEntity.getType() == 7) {
            PAN_CtlPoint point = mPage.getPoint(mPage.getEntityCount() - 1);
            pointEditor.addPoint(point, 32, 0);
        } else {
            PAN_CtlPoint point = options.getHitPoint(hitEntity, null);
            pointEditor.addPoint(point, 2, 0);
        }
        return true;
    }

    /**
     * Adds six points, all type 1 with flag 1, in a fixed order: start vertex, hit point, end
     * vertex, center, major-axis point, minor-axis point. Vertices and center go from entity space
     * to world space with the entity's complete transform.
     */
    private boolean addArcPoints(RayTraceOptionsImpl options, VueEntity hitEntity) {
        HMatrix completeTransform = hitEntity.getEntityTransform().getCompleteTransform(null);
        VueEdgeInfo entityInfo = (VueEdgeInfo)hitEntity.getEntityInfo();
        // First add start vertex
        PAN_CtlPoint point = entityInfo.getStartPoint(null);
        PAN_CtlPoint worldPoint = completeTransform.transform(point, point);
        pointEditor.addPoint(worldPoint, 1, 1);
        // Then add hit point
        point = options.getHitPoint(hitEntity, null);
        pointEditor.addPoint(point, 1, 1);        
        // Then add end vertex
        point = entityInfo.getEndPoint(point);
        worldPoint = completeTransform.transform(point, point);
        pointEditor.addPoint(worldPoint, 1, 1);        
        // Then add center, major, and minor axis points
        PAN_CtlPoint center = entityInfo.getArcInfo().getCenter(worldPoint);
        center = completeTransform.transform(center, center);
        pointEditor.addPoint(center, 1, 1);        
        // Major axis point
        point = entityInfo.getArcInfo().getMajorAxis(null);
        worldPoint = completeTransform.transform(point, point);
        // The origin is reset and passed through the same transform; the transformed axis point is
        // then offset by that image of the origin before it is added.
        center.setPoint(0., 0., 0.);
        center = completeTransform.transform(center, center);
        worldPoint.offset(center);
        pointEditor.addPoint(worldPoint, 1, 1);        
        // Minor axis point
        point = entityInfo.getArcInfo().getMinorAxis(null);
        worldPoint = completeTransform.transform(point, point);
        center.setPoint(0., 0., 0.);
        center = completeTransform.transform(center, center);
        worldPoint.offset(center);
        pointEditor.addPoint(worldPoint, 1, 1);        
        return true;
    }
    
    /* ===========================================
    *
    *     KeyListener implementation
    *
    * ===========================================*/
    public void keyTyped(KeyEvent event) {
    }
    
    public void keyPressed(KeyEvent event) {
    }
    
    public void keyReleased(KeyEvent event) {
    }

    /* ===========================================
    *
    * Commnd processing methods
    * 
    * ===========================================*/
    private void showMessage(String msg) {
        // Shows the message over the markup bean's graphics source with the application's short
        // name as the title.
        GUIFactory.createOptionPane().showMessageDialog(markupBean.getGraphicsSource(), msg, Resources.loadFrameString("JVUE_SHORTNAME"), 2);
    }
    
    public String getMarkupEntityClass() {
        return this.markupEntityClass;
    }
    public void setMarkupEntityClass(String markupEntityClass) {
        // Must be set before the first selection that switches to mode 'A', since that switch
        // reads it.
        this.markupEntityClass = markupEntityClass;
    }
    
    public boolean isSelectionEnabled() {
        return selectionEnabled;
    }
    
    public void setSelectionEnabled(boolean selectionEnabled) {
        // Takes effect on the next onSelection or setActionMode call; listeners already registered
        // are not changed.
        this.selectionEnabled = selectionEnabled;
    }
    
    public void setActionMode(char newActionMode) {
        // The page is read before any null check, so a measure page must be attached before this
        // is called.
        VueMouseToolManager mouseToolManager = getMeasurePage().getMouseToolManager();
        // In mode 'A' the markup bean feeds points through this tool as filter. Otherwise, with
        // selection enabled, it takes slot 2 for mouse and motion events directly. With selection
        // disabled, only page snapping is turned on.
        if (newActionMode == 'A') {
            // disable snapping
            if (measurePage != null) {
               measurePage.enableSnapping(false);
            }
            mouseToolManager.removeMouseListener(2,this);
            mouseToolManager.removeMouseMotionListener(2,this);
            markupBean.setMousePointFilter(this);
        } else if(isSelectionEnabled()) {
            // disable snapping
            if (measurePage != null) {
               measurePage.enableSnapping(false);
            }
            markupBean.setMousePointFilter(null);
            mouseToolManager.setMouseListener(2,this);
            mouseToolManager.setMouseMotionListener(2,this);
        } else if (measurePage != null) {
            measurePage.enableSnapping(true);
        }
    }
    
    //------------------------------------------
    //    Implementation
    //------------------------------------------  
    /**
     * Called by EntityUpdateThread to continue selection handling.
     */
    static void runSelection(MeasureMouseTool mouseTool, RayTraceOptionsImpl options, 
                             VueEntity hitEntity, boolean appendToSelection) 
    {
        // Package-level static entry that lets EntityUpdateThread reach the private
        // handleSelection. When called that way, page and editor calls run on that thread, not the
        // event thread.
        mouseTool.handleSelection(options, hitEntity, appendToSelection);
    }
}
