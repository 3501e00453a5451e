package com.melsanor.mrkaction.dialogs;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_Line;
import com.melsanor.gui.GUIFactory;
import com.melsanor.jvue3d.VueEdgeInfo;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.util.RayTraceOptionsImpl;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.PointEditorListener;
import com.melsanor.markupbean.PolylineEditor;
import com.melsanor.smaction.mouseTools.SnapTool;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/** Mouse handling for a measure session: picked entities are
 *  passed to the session and their points to the point editor.
 *  <br>The class contains following mouse listeners:
 *     PointEditorListener - controls points (PAN_CtlPoint) handling 
 *
 */
public class LineMeasureMouseTool implements PointEditorListener {
    //------------------------------------------
    // Constants
    //------------------------------------------   
    private static final int STATE_IDLE = 0;
    private static final int STATE_MOVED = 1;
    private static final int STATE_DRAGGED = 2;

    //------------------------------------------
    // Data Members
    //------------------------------------------
    private SnapTool snapTool = null;
    private PolylineEditor pointEditor = null;
    private MeasureSession measureSession = null;
    private MarkupBean markupBean = null;
    private boolean pointPending = false;
    // Mouse action state
    private int mouseState = STATE_IDLE;

    /**
     * Shared buffer for every screen-to-world conversion in this tool; it is reset before each
     * use, so callers must not keep it.
     */
    private PAN_CtlPoint scratchPoint = new PAN_CtlPoint();

    // The two PAN_CtlPoints used in parallel-line construction.
    private PAN_CtlPoint firstPoint = null;
    /**
     * Filled by the first line pick and read by the second; the objects are reused between
     * sequences.
     */
    private PAN_CtlPoint secondPoint = null;

    // Step of the parallel-line pick sequence.
    private int pickStep = 0;

    //------------------------------------------
    // Constructor
    //------------------------------------------
    public LineMeasureMouseTool(MarkupBean markupBean) {
        this.markupBean = markupBean;
    }

    public void activate() {
        pointPending = false;
        mouseState = STATE_IDLE;        
        // Editor and session stay as they are; deactivate() is what drops them.
        pickStep = 0; // step one in parallel-line construction
    }

    /**
     * Closes and drops the session, so isActive() becomes false and presses are ignored until a
     * new session is set.
     */
    public void deactivate() {
        if (measureSession != null) {
            measureSession.close();
            measureSession = null;
        }
        pointEditor = null;
    }

    public boolean isActive() {
        return measureSession != null;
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

    /** Handles various mouse pressed events related to point selection.
     *  The method returns if event has been consumed by someone else. 
     */
    public void mousePressed(MouseEvent event) {
        if (event.isConsumed())
            return;
        try {
            handlePress(event);
        } catch (Exception exc) {
            Messages.debugMsg("Exception while prcessing mouse pressed event...", exc);
        }
    }
    
    private void handlePress(MouseEvent event) {
        pointPending = false;
        if (Util.isLeftButtonPressed(event)) {
            // A left press after motion first ends the point that was following the cursor, so the
            // new pick starts from a fixed point.
            if (mouseState == STATE_MOVED && pointEditor != null) {
                // End a move left over from mouse motion
                pointEditor.endMovePoint(null, 0);
            }
            // Picking needs all three collaborators; a press with any of them missing is ignored
            // and not consumed.
            if (snapTool != null && pointEditor != null && measureSession != null) {
                RayTraceOptionsImpl options = (RayTraceOptionsImpl)snapTool.snapPoint(
                        event.getX(), event.getY());
                if (options != null) {
                    // Ctrl adds to the current selection. When the pick succeeds the next point
                    // trails the cursor until release.
                    if (handleSelection(options, event.isControlDown())) {
                        pointPending = true;
                        event.consume();
                    }
                } else {
                    if(pointEditor != null) {
                        PAN_CtlPoint worldPoint = new PAN_CtlPoint(event.getPoint());
                        markupBean.deviceToWorld(worldPoint);
                        pointEditor.addPoint(worldPoint, 1, 0);
                        event.consume();
                    }
                    // The free point is added and ended at once, so it does not trail the cursor.
                    if(pointEditor != null) {
                        pointEditor.endMovePoint(null, 0);
                    }
                }
            }
        }
    }
    
    public synchronized void mouseMoved(MouseEvent event) {
        if (event.isConsumed())
            return;
            
        // Set state to indicate mouse motion.
        mouseState = STATE_MOVED;
        if (snapTool != null) {
            snapTool.mouseMoved(event);
        }
        // The pending point trails the cursor while moving or dragging; the snap tool still gets
        // the move first.
        if (pointEditor != null && pointPending) {
            scratchPoint.setPoint(event.getX(), event.getY(), 0.5);
            scratchPoint = markupBean.getPageTransform().transformSecond(scratchPoint, scratchPoint);
            pointEditor.movePoint(scratchPoint, event.getModifiers());
            event.consume();
        }
    }

    public void mouseDragged(MouseEvent event) {
        if (event.isConsumed())
            return;
            
        // Set state to indicate dragging status.
        mouseState = STATE_DRAGGED;
        
        if (pointEditor != null && pointPending) {
            scratchPoint.setPoint(event.getX(), event.getY(), 0.5);
            scratchPoint = markupBean.getPageTransform().transformSecond(scratchPoint, scratchPoint);
            pointEditor.movePoint(scratchPoint, event.getModifiers());
            event.consume();
        }
    }
    
    public void mouseReleased(MouseEvent event) {
        if (event.isConsumed())
            return;

        if (Util.isRightButtonPressed(event)) {
            // Right button cancels the current point sequence
            pickStep = 0;
            if (pointEditor != null) {
                scratchPoint.setPoint(event.getX(), event.getY(), 0.5);
                scratchPoint = markupBean.getPageTransform().transformSecond(scratchPoint, scratchPoint);
                pointEditor.cancelPoint(scratchPoint, 0);
                event.consume();
            }
        } else if (Util.isLeftButtonPressed(event) && pointPending) {
            // The point is ended on release only after a drag. After a plain click it keeps
            // trailing the cursor until the next press.
            if (mouseState == STATE_DRAGGED  && pointEditor != null) {
                pointEditor.endMovePoint(null, 0);                
            }
            event.consume();
        }
        // Reset the mouse-motion state.
        mouseState = STATE_IDLE;
    }

    public void mouseClicked(MouseEvent event) {
        if (event.isConsumed())
            return;

        // A double click cancels the point under the cursor and restarts the parallel-line
        // sequence.
        if (Util.isLeftButtonPressed(event) && event.getClickCount() == 2) {
            pickStep = 0; // breaks the parallel-lines pick sequence.
            if (pointEditor != null) {
                scratchPoint.setPoint(event.getX(), event.getY(), 0.5);
                scratchPoint = markupBean.getPageTransform().transformSecond(scratchPoint, scratchPoint);
                pointEditor.cancelPoint(scratchPoint, 0);
                event.consume();
            }
        }
        // Stops other listeners from also handling the click that started a pending point.
        if (pointPending) {
            event.consume();
        }
    }

    public void mouseEntered(MouseEvent event) {
    }
    
    public void mouseExited(MouseEvent event) {
    }
    
    /** Sets the SnapTool used to pick entities.
     */
    public void setSnapTool(SnapTool snapTool) {
        this.snapTool = snapTool;
    }
    
    /** Returns the SnapTool that has been passed in the last 
     *  call to setSnapTool().  
     */
    public SnapTool getSnapTool() {
        return snapTool;
    }
    
    /** Sets the reference to associated MeasureSession instance 
     */
    public void setMeasureSession(MeasureSession measureSession) {
        this.measureSession = measureSession;
    }
    
    /** Returns the reference to associated MeasureSession instance. 
     *  Should be called after call to setMeasureSession().  
     */
    public MeasureSession getMeasureSession() {
        return measureSession;
    }

    private void addArcPoints(RayTraceOptionsImpl options, VueEntity hitEntity) {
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
    }
    
    /**
     * Two picks are needed: the first stores the transformed ends of a line, the second builds
     * three points from both lines, all sent with point type 101.
     */
    private void handleLinePick(VueEntity hitEntity) {
    	int pointType = 101;

        HMatrix completeTransform = hitEntity.getEntityTransform().getCompleteTransform(null);
        VueEdgeInfo entityInfo = (VueEdgeInfo)hitEntity.getEntityInfo();

        if (pickStep == 0 ) {
            // Start and end points are written into the kept objects where possible, so firstPoint
            // and secondPoint are reused between sequences.
            this.firstPoint = completeTransform.transform(
                entityInfo.getStartPoint(this.firstPoint), this.firstPoint);
            this.secondPoint = completeTransform.transform(
                entityInfo.getEndPoint(this.secondPoint), this.secondPoint);
            pickStep = 2;
        } else {
            // Points of the first selected line.
            PAN_CtlPoint first = this.firstPoint;
            PAN_CtlPoint second = this.secondPoint;

            // Get the end-points from the second selected entity.
            PAN_CtlPoint startPoint = completeTransform.transform(
                entityInfo.getStartPoint(null), null);
            PAN_CtlPoint endPoint = completeTransform.transform(
                entityInfo.getEndPoint(null), null);

            // Compute vectors to use in parallel-line and reference-point analysis.
            PAN_CtlPoint crossVector = new PAN_CtlPoint(second).offset(first).normalize();
            PAN_CtlPoint relationVector = new PAN_CtlPoint(endPoint).offset(startPoint).normalize();

            // Parallel line segments can not continue.
            if (relationVector.cross(crossVector, relationVector).norm() < 0.0001) {
                // Display an error message.
                pickStep = 0;
                showMessage(Resources.loadDialogString("PARALLEL_LINES"));
                // Cancel the pending point.
                if (pointEditor != null) {
                    // scratchPoint holds whatever the last cursor conversion stored, not the
                    // position of this pick.
                    pointEditor.cancelPoint(scratchPoint, 0);
                }
                return;
            } // endif the line segments are parallel.

            // Check if the two lines intersect.
            boolean doesIntersect = PAN_Line.lines3DIntersect(
                new PAN_Line(first, second), new PAN_Line(startPoint, endPoint),
                crossVector, relationVector) && crossVector.equals(relationVector);
            if (doesIntersect) {
                // The lines intersect, so generate the vertex and collapse.
                if (first.equals(crossVector)) {
                    first.setPoint(second);
                }
                second.setPoint(crossVector);
                if (endPoint.equals(crossVector)) {
                    endPoint.setPoint(startPoint);
                }
            } else {
                // The lines do not intersect, so compute the parallel line-segments.
                crossVector.setPoint(this.secondPoint);
                crossVector.offset(startPoint);
                endPoint.translate(crossVector);
            }
            // Add the resulting points.
            pointEditor.addPoint(first, pointType, 0);
            pointEditor.addPoint(second, pointType, 0);
            pointEditor.addPoint(endPoint, pointType, 0);
            pickStep = 0;
        }
    }
    
    /**
     * Forwards the selection to the measure session and adds the hit
     * point(s) of the first hit entity to the point editor.
     * 
     * @param options the ray trace result of the current selection.
     * @param appendToSelection whether the selection is appended.
     * @return false if no entity has been hit.
     */
    private boolean handleSelection(RayTraceOptionsImpl options, boolean appendToSelection) {
    	VueEntity[] hitEntities = options.getHitEntities();
        if (hitEntities == null || hitEntities.length == 0) {
            return false;
        }

		// The session sees the selection before its current entity type is read, so the type
		// reflects this pick.
		measureSession.onSelection(options, appendToSelection);

        VueEntity markupEntity = null;
        
        // The major type picks the branch: 8 sends six arc points, 9 a plain point of type 1, and
        // every other value a point type from toPointType.
        short markupType = decodeEntityType(measureSession.getCurrentEntityType(), 1);
        short entityType = decodeEntityType(measureSession.getCurrentEntityType(), 2);

    	switch (markupType) {
    	case 8:
            addArcPoints(options, hitEntities[0]);
    		break;
    	case 9:
			PAN_CtlPoint point = options.getHitPoint(hitEntities[0], null);
			pointEditor.addPoint(point, 1, 0);
			break;
    	// Case 11 has no code of its own and is handled the same as default.
    	case 11:
        default:
			point = options.getHitPoint(hitEntities[0], null);
			pointEditor.addPoint(point, toPointType(markupType, entityType), 0);
    		break;
    	}

    	return true;
    }
    
    /**
     * Returns either the major entity type or the sub-type of an entity.
     * 
     * @param measureEntityType the original encoded measure-entity type.
     * @param entityClass an integer indicating which type to extract: 1 = major, 2 = sub-type
     * @return -1 if an error occurs, else the major- or sub-type code.
     */
    private short decodeEntityType(short measureEntityType, int entityClass) {
    	// Values under 16 have no sub-type, so only class 1 returns them. Above that the value is
    	// major*16 + sub, e.g. 66 becomes major 4, sub 2. -1 means there is nothing to return.
    	short value = -1;
    	if (measureEntityType < 16) {
    		// Processing a base-type without a sub-type encoded value.
    		if (entityClass == 1) {
    			value = measureEntityType;
    		}
    	} else {
    		if (entityClass == 1) {
    			value = (short)(measureEntityType / 16);
    		} else if (entityClass == 2) {
    			value = (short)(measureEntityType % 16);
    		}
    	}
		return value;
    }
    
    /**
     * Converts the measurable entity types into the point-types
     * passed to the point editor.
     * 
     * @param markupType Major measurable entity type code
     * @param entityType Sub-type of selected entity
     * @return the point-type code
     */
    private int toPointType(int markupType, int entityType) {
    	// Unlisted major types pass through unchanged as point types. For major types 1 and 4 only
    	// the listed sub-types change the result; other sub-types keep 4 and 32.
    	int type = markupType;
    	switch (markupType) {
    	// -1 is what decodeEntityType returns for a missing value.
    	case -1:
    		type = 1;
    		break;
    	case 0:
    		type = 2;
    		break;
    	case 1:
    		type = 4;
    		switch (entityType) {
				case 1:
				    type = 102;
				    break;
				case 4:
				    type = 103;
				    break;
				case 13:
				    type = 104;
				    break;
				case 14:
				    type = 105;
				    break;
				case 15:
				    type = 106;
				    break;
    		}
    		break;
    	case 2:
    		type = 8;
    		break;
    	case 3:
    		type = 16;
    		break;
    	case 4:
    		type = 32;
			switch (entityType) {
				case 1:
				    type = 108;
				    break;
				case 4:
				    type = 107;
				    break;
				case 13:
				    type = 109;
				    break;
				case 14:
				    type = 110;
				    break;
				case 15:
				    type = 111;
				    break;
			}
    		break;
    	case 11:
    		type = 100;
    		break;
    	case 12:
    		type = 101;
    		break;
    	}
       	return type;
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
         GUIFactory.createOptionPane().showMessageDialog(markupBean.getGraphicsSource(), msg, Resources.loadFrameString("JVUE_SHORTNAME"), 2);
     }


}
