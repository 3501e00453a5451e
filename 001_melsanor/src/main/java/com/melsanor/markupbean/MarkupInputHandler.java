package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.util.Util;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/**
 * Central input handling for markup entity operations. Functions as the event
 * presenter to the <code>PolylineEditor</code>s (aka <i>markup entity
 * editors</i>).
 */
public class MarkupInputHandler implements PointEditorListener
{
    private static final int DEFAULT_STATE = 2;

    /**
     * Distance (squared in pixels) that the mouse must travel while down
     * before we start a move operation (assuming the left button is
     * down).
     */
    protected static final int DRAG_THRESHOLD_SQ = 4;

    /**
     * Point at which the mouse was last pressed. This is also the previous
     * cursor position.
     */
    protected final Point anchorPoint = new Point();

    /**
     * Position of the current mouse event. This one differs from the <code>anchorPoint</code>
     * in that it is refreshed for each event (instead of when the button is
     * pressed).
     */
    protected final Point currentPoint = new Point();

    /**
     * Position converted into world coordinates. It is defined here to
     * avoid the overhead of repeated allocations.
     */
    protected final PAN_CtlPoint worldPoint = new PAN_CtlPoint();

    /** Markup bean associatd with this handler. */
    private final MarkupBean markupBean;

    /**
     * State tracking the left button's drag mode. This field takes on three
     * possible values:
     *<ol>
     * <li>Negative: No press has been handled since activation. The next
     * left press adds a point.</li>
     * <li>Zero: Waiting for the next mouse press or for the drag threshold
     * to be exceeded.</li>
     * <li>Positive: Button pressed, moving. Subsequent drag events
     * will move the point.</li></ol>
     */
    protected int dragState = -1;

    /** Registered (current) point editor. */
    private PolylineEditor activeHandler = null;

    /**
     * Constructs a new point editor handler to be associated with the given
     * <code>markupBean</code> instance.
     * @param markupBean non-null markup bean.
     *
     * @throws IllegalArgumentException if <code>markupBean</code> is null.
     */
    public MarkupInputHandler(MarkupBean markupBean)
    {
        if (markupBean == null)
        {
            throw new IllegalArgumentException("Markup bean cannot be null");
        }
        
        this.markupBean = markupBean;
    }

    /**
    * Returns the markup bean supplied to this handler at construction.
    *
    * @return <code>MarkupBean</code> instance, never <code>null</code>.
    */
    protected MarkupBean getMarkupBean()
    {
        return this.markupBean;
    }

    /**
     * Transforms a <i>supplied</i> PAN point using the page transform of the
     * markup bean.
     *
     * @param source non-null equivalent source point.
     *
     * @param dest non-null destination point, results of transformation are
     * placed here.
     *
     * @return the transformed point
     */
    private final PAN_CtlPoint transformPoints(final PAN_CtlPoint source,
                                               final PAN_CtlPoint dest)
    {
        return this.markupBean.getPageTransform().transformSecond(source, dest);
    }

    /**
     * Gets the registered point editor. This editor is the one assigned
     * to handle editing for the active layer.
     *
     * @return Currenly registered point editor, possibly <code>null</code>.
     */
    public PolylineEditor getPointEditor()
    {
        return this.activeHandler;
    }

    /**
     * Sets the point editor used to handle entities on the currently active
     * layer.
     *
     * @param handler Point editor to assign, possibly <code>null</code>
     */
    public void setPointEditor(PolylineEditor handler)
    {
        this.activeHandler = handler;
    }

    /**
     * Translates the supplied device coordinates to world coordinates using
     * the associated markup bean instance.
     *
     * @param xpos X-coordinate, in pixels, to convert
     * @param ypos Y-coordinate, in pixels, to convert
     *
     * @return Non-null <code>PAN_CtlPoint</code> instance containing
     * the located point in world coordinates.
     */
    protected final PAN_CtlPoint toWorldPoint(final int xpos, final int ypos)
    {
        // The returned point is the shared worldPoint field, overwritten by the next call. Callers
        // must not keep it.
        this.worldPoint.setPoint(xpos, ypos, 0.0);
        this.markupBean.deviceToWorld(this.worldPoint);
        return this.worldPoint;
    }

    /**
     * Adds a new point to the current geometry at the supplied
     * <i>device</i> coordinates.
     *
     * @param xpos Mouse X-position (pixels), used to locate the added point.
     * @param ypos Mouse Y-position (pixels).
     */
    protected void addPointAt(final int xpos, final int ypos)
    {
        if (this.activeHandler != null)
        {
            this.activeHandler.addPoint(this.toWorldPoint(xpos, ypos), 0, 0);
        }
    }

    /**
     * Registers an end-point event to the active point editor.
     *
     * @param xpos End point X-coordinate (pixels).
     * @param ypos End point Y-coordinate (pixels).
     */
    private void endPointAt(final int xpos, final int ypos)
    {
      if (this.activeHandler != null)
      {
         this.activeHandler.endPoint(this.toWorldPoint(xpos, ypos));
      }
    }

    /**
     * Registers a move-point event in the active point editor at the supplied
     * offset in <i>device coordinates</i>.
     *
     * @param xpos Mouse X-position (pixels), used to locate the point.
     * @param ypos Mouse Y-position (pixels).
     */
    protected void moveTo(final int xpos, final int ypos)
    {
        this.movePointAt(xpos, ypos, 0);
    }

    /**
     * Registers a move-point event in the active point editor at the supplied
     * offset in <i>device coordinates</i>.
     *
     * @param xpos Mouse X-position (pixels), used to locate the point.
     * @param ypos Mouse Y-position (pixels).
     * @param modifiers integer event state.
     */
    protected void movePointAt(final int xpos, final int ypos,
                               final int modifiers)
    {
      // Just forward this one along...
      if (this.activeHandler != null)
      {
         this.activeHandler.movePoint(this.toWorldPoint(xpos, ypos), modifiers);
      }
    }

    /**
     * Registers an end-move-point event in the active point editor at the
     * supplied offset in <i>device coordinates</i>.
     *
     * @param xpos Mouse X-position (pixels), used to locate the point.
     * @param ypos Mouse Y-position (pixels).
     * @param modifiers integer event state.
     */
    protected void endMovePointAt(final int xpos, final int ypos,
                                  final int modifiers)
    {
        // Just forward this one along...
        if (this.activeHandler != null)
        {
            this.activeHandler.endMovePoint(this.toWorldPoint(xpos, ypos), modifiers);
        }
    }

    /**
     * Registers a move-point event to start editing in the active point editor
     * at the supplied offset in <i>device coordinates</i>.
     *
     * @param xpos Mouse X-position (pixels), used to locate the point.
     * @param ypos Mouse Y-position (pixels).
     * @param modifiers integer event state.
     */
    protected void startMovePointAt(final int xpos, final int ypos,
                                    final int modifiers)
    {
        // Just forward this one along...
        if (this.activeHandler != null)
        {
            this.activeHandler.startMovePoint(this.toWorldPoint(xpos, ypos), modifiers);
        }
    }

    /**
     * Cancels the point editing at the given point.
     *
     * @param xpos Mouse X-position (pixels), used to locate the cancelled
     * point.
     * @param ypos Mouse Y-position (pixels).
     * @param modifiers Mouse modifier flags (ALT etc).
     *
     * @return Result of the active point editor, <code>false</code> if
     * there is none.
     *
     * @see PolylineEditor#cancelPoint
     */
    protected boolean cancelPointAt(final int xpos, final int ypos,
                                    final int modifiers)
    {
        // Just forward this one along...
        if (this.activeHandler != null)
        {
            return this.activeHandler.cancelPoint(this.toWorldPoint(xpos, ypos), modifiers);
        }
        return false;
    }

    // -----------------------------------------------------------------
    // PointEditorListener
    // -----------------------------------------------------------------

    /**
     * Resets the drag state.
     */
    public void activate()
    {
        // A negative state makes the next left press add a point whatever the distance.
        this.dragState = -1;
    }

    /**
     * Does nothing.
     */
    public void deactivate()
    {
    }

    /**
     * Always returns false.
     *
     * @return <code>false</code> always.
     */
    public boolean isActive()
    {
        return false;
    }

    /**
     * Does nothing.
     *
     * @param me Mouse event.
     */
    public void mouseEntered(MouseEvent me)
    {
    }

    /**
     * Does nothing.
     *
     * @param me Mouse event.
     */
    public void mouseExited(MouseEvent me)
    {
    }

    /**
     * Handles the initial press and nested press events required for adding
     * point under mouse operation.
     *
     * @param me Mouse event to respond to.
     */
    public void mousePressed(MouseEvent me)
    {
        // Each handler returns early on consumed events, so only the first one to consume an event
        // acts on it.
        if (me.isConsumed())
        {
            return;
        }

        if (this.isInactive())
        {
          return;
        }

        // Always grab the focus when we press the mouse.
        this.markupBean.focusCanvas();

        // Save event position.
        this.currentPoint.x = me.getX();
        this.currentPoint.y = me.getY();

        // We need to set the initial anchor point.

        if (this.dragState < 0)
        {
            this.anchorPoint.x = this.currentPoint.x;
            this.anchorPoint.y = this.currentPoint.y;
        }

        boolean addPoint = false;

        // Only the left button adds points. Any other button still resets the anchor and the state
        // below.
        if (Util.isLeftButtonPressed(me))
        {
            // We create a new point in one of two scenarios. Either this is
            // the first press since activation (state < 0) or the cursor has
            // moved sufficiently from the anchor point.
            if (this.dragState < 0)
            {
                addPoint = true;
            }
            else
            {
                // Compare the distance between the current position and the
                // anchor point.
                final int dx = this.currentPoint.x - this.anchorPoint.x;
                final int dy = this.currentPoint.y - this.anchorPoint.y;
                // We make the comparison with distance-squared (avoids sqrt calls).
                addPoint = ((dx * dx + dy * dy) > DRAG_THRESHOLD_SQ);
            }
        }

        // Update the anchor point.
        this.anchorPoint.x = this.currentPoint.x;
        this.anchorPoint.y = this.currentPoint.y;
        // Every handled press leaves the state at 0, so a later drag must cross the threshold
        // again before moving anything.
        this.dragState = 0;

        if (addPoint)
        {
          this.addPointAt(this.currentPoint.x, this.currentPoint.y);
        }

        // Consumed so later handlers that check isConsumed ignore it.
        me.consume();
    }

    /**
     * Handles mouse release events to follow the mouse press event. A right
     * button release cancels the point, a left button release ends the move.
     *
     * @param me Mouse event to be handled.
     */
    public void mouseReleased(MouseEvent me)
    {
        if (me.isConsumed())
        {
            return;
        }

        // When inactive, only a right release is acted on. It cancels, then carries on to the
        // state checks below.
        if (this.isInactive())
        {
            if (!Util.isRightButtonPressed(me))
            {
                return;
            }
            this.cancelPointAt(me.getX(), me.getY(), 0);
        }

        // No press was handled since activation, so there is nothing to end or cancel.
        if (this.dragState < 0)
        {
            return;
        }

        // Back to 0 so the next drag must cross the threshold again.
        this.dragState = 0;
        this.currentPoint.x = me.getX();
        this.currentPoint.y = me.getY();

        // A right release cancels. A left release of a single click ends the current move. A
        // release from a double-click is left to mouseClicked, which sends endPoint instead.
        if (Util.isRightButtonPressed(me))
        {
            // The right button aborts edit operations.
            this.cancelPointAt(this.currentPoint.x, this.currentPoint.y, 0 /* modifiers */);
        }
        else if (Util.isLeftButtonPressed(me) && me.getClickCount() < 2)
        {
            // Release the last point at the given position.
            this.endMovePointAt(this.currentPoint.x, this.currentPoint.y, me.getModifiers());
        }

        // Save the anchor point. This one represents the old cursor
        // position.
        this.anchorPoint.x = this.currentPoint.x;
        this.anchorPoint.y = this.currentPoint.y;

        me.consume();
    }

    /**
     * Handles mouse click events for the input handler. This method
     * only responds to double-click events.
     *
     * @param me Mouse event to respond to.
     */
    public void mouseClicked(final MouseEvent me)
    {
        if (me.isConsumed())
        {
            return;
        }

        if (this.isInactive())
        {
            return;
        }

        // endPoint is sent only for a left double-click. Single clicks are consumed with no
        // effect.
        if (Util.isLeftButtonPressed(me) && me.getClickCount() == 2)
        {
            // We are left with a double-click event. We force an end to anything
            // that we are doing.
            this.currentPoint.x = me.getX();
            this.currentPoint.y = me.getY();
            this.endPointAt(this.currentPoint.x, this.currentPoint.y);
        }

        me.consume();
    }

    /**
     * Handles dragged events to produce point-move events. The method moves
     * the final point to the current pointer position.
     *
     * @param me Mouse event to reposition active point at the given
     * position.
     */
    public void mouseDragged(MouseEvent me)
    {
        if (me.isConsumed())
        {
            return;
        }

        if (this.isInactive())
        {
            return;
        }

        // Drags before any press since activation are ignored.
        if (this.dragState < 0)
        {
            return;
        }

        if (Util.isLeftButtonPressed(me))
        {
            this.currentPoint.x = me.getX();
            this.currentPoint.y = me.getY();
            final int dx = this.currentPoint.x - this.anchorPoint.x;
            final int dy = this.currentPoint.y - this.anchorPoint.y;
            // In state 0 the distance is measured from the press point. The event that crosses the
            // threshold sends startMovePoint, and later events send movePoint.
            if (this.dragState == 0 && dx * dx + dy * dy > DRAG_THRESHOLD_SQ)
            {
                this.dragState = 1;
                this.startMovePointAt(this.currentPoint.x, this.currentPoint.y, me.getModifiers());
            }
            else if (dragState == 1)
            {
                this.movePointAt(this.currentPoint.x, this.currentPoint.y, me.getModifiers());
            }
        }

        // Save the anchor point. This one represents the old cursor
        // position.
        if (dragState > 0)
        {
            // The anchor follows the cursor only while moving, so in state 0 it stays at the press
            // point.
            this.anchorPoint.x = this.currentPoint.x;
            this.anchorPoint.y = this.currentPoint.y;
        }

        me.consume();
    }

    /**
     * Handles mouse move events the same way as dragged events.
     *
     * @param me Mouse event to reposition active point at the given
     * position.
     *
     */
    public void mouseMoved(MouseEvent me)
    {
        if (me.isConsumed())
        {
            return;
        }

        // Moves pass the same checks as drags. mouseDragged acts only when
        // Util.isLeftButtonPressed reports the left button.
        this.mouseDragged(me);
    }

    // -----------------------------------------------------------------
    // Private Methods
    // -----------------------------------------------------------------

    /**
     * Checks to see if the markup bean has an active layer and (if in
     * action mode <code>'A'</code>) if the layer is visible.
     *
     * @return Flag set <code>true</code> if operations should be
     * ignored, <code>false</code> otherwise.
     */
    protected boolean isInactive()
    {
        // Start by checking for a valid layer.
        if (this.markupBean.getActiveMarkupLayer() == null)
        {
            // With no active layer every mouse handler returns early. A right release still
            // cancels.
            return true;
        }
        // If the action mode is 'A' and the layer is not visible, we skip
        // the operation.
        if (this.markupBean.getActionMode() == 'A' &&
            !this.markupBean.getActiveMarkupLayer().isVisible())
        {
            return true;
        }
        return false;
    }

    // -----------------------------------------------------------------
    // KeyListener
    // -----------------------------------------------------------------

    /**
     * Aborts the entity creation on escape, otherwise notifies the active
     * point editor that the key state has changed.
     *
     * @param ke Key event to handle.
     */
    public void keyPressed(KeyEvent ke)
    {
      // Escape is handled even when inactive and with no point editor. Other keys resend the last
      // cursor position with the new modifiers, so the editor sees a modifier change without a
      // mouse move.
      if (ke.getKeyCode() == KeyEvent.VK_ESCAPE)
      {
          this.markupBean.entityCreationAborted();
      }
      else
      {
         // Update the key state for anybody else listening.
         this.movePointAt(this.currentPoint.x, this.currentPoint.y, ke.getModifiers());
      }
    }

    /**
     * Does nothing.
     *
     * @param ke Key event which is ignored.
     */
    public void keyTyped(KeyEvent ke)
    {
    }

    /**
     * Notifies the active point editor that the key state has changed.
     *
     * @param ke Key event to handle.
     */
    public void keyReleased(KeyEvent ke)
    {
      // Update the key state for anybody else listening.
      this.movePointAt(this.currentPoint.x, this.currentPoint.y, ke.getModifiers());
    }
}
