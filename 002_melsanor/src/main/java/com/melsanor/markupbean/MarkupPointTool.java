package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.util.Util;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/**
 * MarkupPointTool class - maintains state information for mouse
 * processing.
 * 
 * Default point tool for MarkupBean:
 *  1. Provide an internal state machine to capture mouse input for
 *     entity creation mode (MarkupBean).
 *  2. Hide all device-coordinate stuff from listeners (now they deal
 *     only with world coordinates.)
 *  3. Right mouse button cancels the current point.
 *  4. Handles all layer check - if no layer available -> noop
 */
public class MarkupPointTool implements PointTool
{
    /**
     * A release with this click count or more is not treated as a point move; mouseClicked ends
     * the point instead.
     */
    private static final int DOUBLE_CLICK_COUNT = 2;

    /**
     * Drag threshold in pixels.  If the squared distance between
     * the last pixel coordinate and the current pixel coordinate
     * is greater than this value, the mouse is assumed to be
     * in a drag state.
     */
    protected static final int DRAG_THRESHOLD = 4;

    /*
     * drag state of the mouse
     */
    protected final Point  lastPoint    = new Point();    // last pixel point
    /**
     * Both points are pixel coordinates; lastPoint anchors the drag threshold test.
     */
    protected final Point  currentPoint = new Point();    // current pixel point
    /**
     * One shared instance is reused for every conversion, so listeners must not keep the point
     * passed to them.
     */
    protected final PAN_CtlPoint workPoint   = new PAN_CtlPoint();    // temp for world-device transform
    private final MarkupBean markupBean; // MarkupBean client associated with drawing canvas
    /**
     * -1 means idle, 0 means pressed but not yet dragging, 1 means dragging.
     */
    protected int    dragState = -1;                   // mouse drag state
    
    /*
     * PointListener reference
     */
    private PointListener listener = null;

    public MarkupPointTool(MarkupBean markupBean)
    {
        if (markupBean == null)
        {
            throw new IllegalArgumentException("Markup bean cannot be null");
        }
        this.markupBean = markupBean;
    }

    /**
     * Return MarkupBean instance associated with this 
     * point tool.
     */
    protected MarkupBean getMarkupBean()
    {
		return markupBean;
    }
    
    /**
     * Helper method to transform a point with the page transform
     * of the markup bean.
     * @param src the source coordinate
     * @param dst the dest coordinate
     * @return the dst point
     */
    private final PAN_CtlPoint transformPoint(PAN_CtlPoint src, PAN_CtlPoint dst)
    {
        return markupBean.getPageTransform().transformPoint(src, dst);
    }

    /*
     * ==========================================================
     * Polyline Drawing Handling
     * ==========================================================
     */

    /**
     * Return point listener installed on this point tool
     */
    @Override
    public PointListener getListener()
    {
        return listener;
    }

    @Override
    public void setListener(PointListener listener)
    {
        this.listener = listener;
    }

    /**
     * Converts a device point to world coordinates, reusing the work point.
     */
    protected final PAN_CtlPoint toWorldPoint(int x, int y)
    {
        // Z is set to zero before the device to world conversion.
        workPoint.setPoint(x, y, 0.0);
		markupBean.deviceToWorld(workPoint);
		return workPoint;
    }

    /**
     * Add a point to internal point list
     */
    protected void addPoint(int x, int y)
    {
        if (listener != null)
        {
            listener.addPoint(toWorldPoint(x,y), 0, 0);
        }
    }

    
    private void endPoint(int x, int y)
	{
        if (listener != null)
        {
            listener.endPoint(toWorldPoint(x,y));
        }
    }
    
    /**
     * Sends a move to the point listener without modifiers.
     * @param x last x coordinate (pixels)
     * @param y last y coordinate (pixels)
     */
    protected void moveTo(int x, int y)
    {
        movePoint(x,y,0);
    }
    
    protected void movePoint(int x, int y, int modifiers)
	{
        if (listener != null)
        {
            listener.movePoint(toWorldPoint(x,y),modifiers);
        }
    }
    
    protected void endMovePoint(int x, int y, int modifiers)
	{
        if (listener != null)
        {
            listener.endMovePoint(toWorldPoint(x,y), modifiers);
        }
    }
    
    protected void startMovePoint(int x, int y, int modifiers)
	{
        if (listener != null)
        {
            listener.startMovePoint(toWorldPoint(x,y), modifiers);
        }
    }

    
    protected boolean cancelPoint(int x, int y, int modifiers)
	{
        if ( listener != null )
        {
            // Returns false when no listener is installed.
            return listener.cancelPoint(toWorldPoint(x,y), modifiers);
        }
        return false;
    }

    /*
     * ==========================================================
     * Mouse Handling Section 
     *  1. Mouse Presssed    (save mouse state)
     *  2. Mouse Released    (fires single-click)
     *  3. Mouse Clicked     (fires double click)
     *  4. Mouse Dragged     (restores mouse state)
     *  5. Mouse Moved       (mouse-over event)
     * ==========================================================
     */

    /**
     * Reset point tool state.
     */
    @Override
    public void reset()
	{
        // Back to idle, so the next press starts a new point.
        dragState = -1;
    }
    
    /**
     * Called when the tool is detached; does nothing here.
     */
    @Override
    public void detach()
    {
    }

    
    @Override
    public boolean isCapturing()
    {
    	return false;
    }
    
    @Override
    public void mouseEntered(MouseEvent e)
    {
        /* Default implementation does nothing */
    }

    
    @Override
    public void mouseExited(MouseEvent e)
    {
        /* Default implementation does nothing */
    }

    /**
     * Stores mouse drag state internally.  The drag state is checked
     * in mouseDragged() and used to decide if a drag is a valid drag
     * command or just because someone single-clicked a little too
     * fast.
     */
    @Override
    public void mousePressed(MouseEvent e)
	{
        if (e.isConsumed())
            return;
    		
        // Without a usable layer the event is left unconsumed so others may handle it.
        if ( isLayerUnavailable() )
        {
            // there is no current layer, or it is hidden
            return; // no operation
        }
        
        markupBean.prepareForMouseInput();

		currentPoint.x = e.getX();
		currentPoint.y = e.getY();

		// From idle the anchor is the press point itself, so a fresh press gives zero distance.
		if (dragState < 0)
        {
            lastPoint.x = currentPoint.x;
            lastPoint.y = currentPoint.y;
    	}
        
		boolean started = false;
        // A left press starts a point when idle, or when it lands more than the threshold away
        // from the last anchor; e.g. a 2 by 1 pixel offset gives 4 + 1 = 5 > 4.
        if (Util.isLeftButtonPressed(e))
		{
			if (dragState < 0)
			{
				/* new point */
				started = true;
			}
			else
			{
				/* move start if we've moved enough */
				int delta_X = currentPoint.x - lastPoint.x;
				int delta_Y = currentPoint.y - lastPoint.y;
				if ((delta_X * delta_X + delta_Y * delta_Y) > DRAG_THRESHOLD)
				{
					started = true;
				}
            }
        }

        // reset mouse point to initial point
        lastPoint.x = currentPoint.x;
        lastPoint.y = currentPoint.y;

        // Any press, whatever the button, leaves the tool in the pressed state.
        dragState = 0;
        
        if (started)
        {
            addPoint(currentPoint.x, currentPoint.y);
		}
		// absorb this mouse event
        e.consume();    	
    }
    
    @Override
    public void mouseReleased(MouseEvent e)
	{
        if (e.isConsumed())
            return;
    		
        // With no usable layer a right release still cancels the point, then goes on below.
        if ( isLayerUnavailable() )
        {
	    	// for RIGHT_MOUSE_BUTTON, It's used to cancel
            if (!Util.isRightButtonPressed(e))
                return; // no operation

            cancelPoint(e.getX(), e.getY(), 0);
        }
        
		// A release without a matching press is ignored and left unconsumed.
		if (dragState < 0)
			return;
        
		dragState = 0;
       
		currentPoint.x = e.getX();
		currentPoint.y = e.getY();

		// Right button cancels; a left single-click release ends a move, while double clicks are
		// left to mouseClicked.
		if (Util.isRightButtonPressed(e))
		{
			// cancel
			cancelPoint(currentPoint.x, currentPoint.y, 0);
		}
		else if (Util.isLeftButtonPressed(e) && (e.getClickCount() < DOUBLE_CLICK_COUNT))
		{
			// update
			endMovePoint(currentPoint.x, currentPoint.y, e.getModifiers());
		}

		// update mouse point
		lastPoint.x = currentPoint.x;
		lastPoint.y = currentPoint.y;

		// prevent action listeners from processing event
		e.consume();		
    }
    
    @Override
    public void mouseClicked(MouseEvent e)
	{
        if (e.isConsumed())
            return;

        if (isLayerUnavailable())
        {
            return; // no operation
        }

        if (Util.isLeftButtonPressed(e))
		{
			// Only an exact double click ends the point; triple clicks do nothing here.
			if (e.getClickCount() == DOUBLE_CLICK_COUNT)
			{
				// current mouse point
				currentPoint.x = e.getX();
				currentPoint.y = e.getY();
                
				endPoint(currentPoint.x, currentPoint.y);
			}
        }
        
		// prevent action listeners from processing event
		e.consume();
    }
    
    /**
     * Tests pixel distance from last point and uses threshold 
     * to decide that the mouse is being dragged as a command.  If 
     * the pixel distance exceeds this value, a move of the point
     * is started.
     */
    @Override
    public void mouseDragged(MouseEvent e)
	{
        if (e.isConsumed())
            return;

        if (isLayerUnavailable())
        {
            return; // no operation
        }

        // No drag is tracked until a press has happened.
        if (dragState < 0)
            return;	// ok
        
        if (Util.isLeftButtonPressed(e))
		{
			/* Get current pixel point */
			currentPoint.x = e.getX();
			currentPoint.y = e.getY();

			// mouse distance (squared) between current point and last point
			int delta_X = currentPoint.x - lastPoint.x;
			int delta_Y = currentPoint.y - lastPoint.y;
			// The squared distance is compared with the squared threshold, so no square root is
			// needed; a drag starts past 2 pixels.
			if ( dragState == 0 && ((delta_X * delta_X + delta_Y * delta_Y) > DRAG_THRESHOLD) )
			{
				dragState = 1;
                startMovePoint(currentPoint.x, currentPoint.y, e.getModifiers());
			}
			else 
			if ( dragState == 1 )
			{
                movePoint(currentPoint.x, currentPoint.y, e.getModifiers());
			}
        }

		// The anchor follows the mouse only while dragging; in the pressed state it stays at the
		// press point so small jitter accumulates toward the threshold.
		if (dragState > 0)
		{	   
            /* update last mouse point */
            lastPoint.x = currentPoint.x;
            lastPoint.y = currentPoint.y;
		}
		
		// prevent action listeners from processing event
		e.consume();		
    }
    
    @Override
    public void mouseMoved(MouseEvent e)
	{
        if (e.isConsumed())
            return;

        // Moves reuse drag handling; the button check inside keeps a plain move from moving a
        // point.
        mouseDragged(e);
    }

    /**
     * Returns true if no markup layer is available at this time
     */
    protected boolean isLayerUnavailable()
    {
        if (markupBean.getActiveMarkupLayer() == null)
        {
            return true;    
        }
        // In action mode 'A' a hidden layer counts as unavailable; other modes accept a hidden
        // layer.
        if (markupBean.getActionMode() == 'A' && 
            !markupBean.getActiveMarkupLayer().isVisible())
        {
            // there is a current layer, but it is hidden and this action
            // requires a current visible layer
            return true;
        }        
    	return false;
    }

    /*
    ============================================================
     Keyboard Support Methods
     1. Key events are passed to PointListener as a point move
     2. Cancel action on ESCAPE key
    ============================================================
    */
    
    /**
     * Aborts entity creation on ESCAPE, otherwise passes a point
     * move to the PointListener (if any).
     */
    @Override
    public void keyPressed(KeyEvent e)
    { 
        int keyCode = e.getKeyCode();
        if (keyCode == KeyEvent.VK_ESCAPE)
        {
            markupBean.entityCreationAborted();
        }
        else
        {
            // Any key other than ESCAPE resends the last pixel point with the key's modifiers, so
            // the listener can react to modifier changes without mouse motion.
            movePoint(currentPoint.x, currentPoint.y, e.getModifiers());
        }
    }
    
    /**
     * Default implementation does nothing.
     */
    @Override
    public void keyTyped(KeyEvent e)
    { }

    /**
     * Default implementation passes a point move to
     * the PointListener (if any).
     */
    @Override
    public void keyReleased(KeyEvent e)
    {
        movePoint(currentPoint.x, currentPoint.y, e.getModifiers());
    }
}
