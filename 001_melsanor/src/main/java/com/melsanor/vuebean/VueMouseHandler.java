package com.melsanor.vuebean;

import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_LINK;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.job.Job;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueEventBroadcaster;
import com.melsanor.vuebean.event.VueViewListener;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * Default mouse handling: left-drag rubber-band zoom, middle-drag pan, link hover feedback and
 * link click events.
 */
class VueMouseHandler implements MouseListener, MouseMotionListener, VueViewListener
{
  // The attached client:
  private ScrollbarManager bean;

  // Our cursors:
  private static final java.awt.Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);

  private static final java.awt.Cursor handCursor    = new Cursor(Cursor.HAND_CURSOR);

  private static final java.awt.Cursor moveCursor    = new Cursor(Cursor.MOVE_CURSOR);

  // Our runtime state:
  private transient boolean zooming = false;
  private boolean panning = false;
  private PAN_CtlPoint panStart = null;
  private transient Point dragStart = null;
  private transient Point dragEnd = null;

  private boolean dynamicLinkSearch = false;

  /**
   * Set on the first mouse move, so the link search option is read only once per handler.
   */
  private Job linkTestJob = null;
  private boolean linkTestStarted = false;

  private Object wheelListener;

  private PAN_CtlPoint scratchPoint = new PAN_CtlPoint();
  private Transform2D viewTransform = new Transform2D();

  // Auxiliary state variables:

  /** true while mouse cursor is over a link. */
  private boolean linkCursorShown = false;

  /** true when the last mouse event arrived here already consumed. */
  private boolean consumed = false;

  // Time in milliseconds to wait before each scanning for links under mouse
  private static int linkTestDelay = 100;

  /**
   * A null bean is rejected here because every handler method dereferences it.
   */
  public VueMouseHandler(final ScrollbarManager bean)
  {
    if (bean == null)
      throw new IllegalArgumentException("Attached VueBean can not be null!!");

    this.bean = bean;
    this.wheelListener = this.createWheelListener();
  }

  public void stop()
  {
    this.stopLinkTest();
  }

  /** @return An object for wheel event handling. */
  private Object createWheelListener()
  {
    return new DefaultWheelListener(this.bean);
  }

  /**
   * When DynamicLinkSearch is true, links are tested inline in mouseMoved. Otherwise the polling
   * LinkTestJob is started instead.
   */
  private void readLinkSearchOption()
  {
    this.dynamicLinkSearch = getBean().getProfile().getBoolean("Options"
                                                               , "DynamicLinkSearch"
                                                               , false
                                                               );
    if (!this.dynamicLinkSearch)
      this.startLinkTest();
  }

  /**
    * Convenience method that returns the attached VueBean.
  */
  private final VueBean getBean()
  {
    return this.bean.getBean();
  }

  /**
    * Convenience method that notifies our listeners of the specified event.
  */
  private final void fireVueEvent(final VueEvent event)
  {
    final VueEventBroadcaster broadcaster = getBean().getVueEventBroadcaster();

    if (broadcaster != null)
      broadcaster.notifyListeners(event);
  }

  /**
    * Convenience method setting a named state to its new value.
  */
  private final void setClientState(String oldState, String newState)
  {
    VueBean bean2 = getBean();
    if (bean2 != null)
    {
      bean2.setState(oldState, newState);
    }
  }

  /**
    * Convenience method fires an event of given type.
  */
  private final void fireEventOfType(final int type)
  {
    fireVueEvent(new VueEvent(VueEvent.VIEWEVENT, type, getBean()));
  }

  /**
    * Implementation of the {@link MouseListener} interface.
    * Provides mouse zooming and panning by means of dragging
    * rectangles in zooming/panning modes.
  */
  public synchronized void mousePressed(final MouseEvent event)
  {
    // The consumed flag is read by LinkTestJob, which clears the link cursor while another tool
    // owns the mouse.
    if (event.isConsumed())
    {
      this.consumed = true;
      // Leave the drag state untouched, only record the consumption:
      return;
    }
    else
      this.consumed = false;

    if (isCollaborationLocked())
    {
      return;
    }

    if (   (getBean() == null)
        || (getBean().getDocument() == null)
        || (getBean().getDocument().getCurrentPage() == null)
       )
      return;

    // dragStart is never set back to null in this class, so the view listener is added only on the
    // first press.
    if (this.dragStart == null)
    {
      // register as a view listener
      getBean().getVueEventBroadcaster().addViewListener(this);
    }

    // Check whether there was still an unfinished rubber band selection and undraw that
    // first:

    if (   !Util.isLeftButtonPressed(event)
        && this.zooming
        && (this.dragStart != null)
        && !this.dragStart.equals(this.dragEnd)
       )
      paintDragRect ( this.dragStart, this.dragEnd, null );

    // Setup new drag operation...

    this.dragStart = this.dragEnd = new Point(event.getX(), event.getY());

    // Determine whether a zoom drag will be applicable and set the
    // 'zooming' member variable accordingly for use in 'mouseDragged' below:

    final PAN_CtlFileInfo finfo = getBean().getFileInfo();

    // Zoom dragging needs the left button, a loaded file, and a view not already at its zoom
    // limits.
    this.zooming = (   Util.isLeftButtonPressed(event)
                    && (finfo != null)
                    && !getBean().zoomedToLimits()
                   );

    // Determine whether pan drag will be applicable, set 'panning'
    // variable accordingly (true whenever middle mouse button used):

    this.panning = (   Util.isMiddleButtonPressed(event)
                    && (finfo != null)
                   );

    // panStart is kept in client pixels with z fixed at 0.
    if (this.panning)
    {
      this.panStart = new PAN_CtlPoint(event.getX(), event.getY(), 0.0);

      getBean().setClientCursor(this.moveCursor);
    }
    else
      this.panStart = null;
  }


  /**
    * Implemented {@link MouseListener}
    * Notifies listeners about zooming as this will take
    * place when the mouse is released, not during drag.
  */
  public synchronized void mouseReleased(final MouseEvent event)
  {
    if (isCollaborationLocked())
    {
      return;
    }

    if (event.isConsumed())
    {
      this.consumed = true;
      return;
    }
    else
      this.consumed = false;

    final Point dragEnd = new Point(event.getX(), event.getY());
    // If we are (still) zooming finish the drag by applying the rubber band rectangle
    // to the new 'zoomed' viewport and undraw the old rectangle. Then signal the established
    // zoom operation to our listeners:

    if (this.zooming)
    {
      // The zoom applies only if the drag's x plus y distance exceeds 6 pixels. For example, 3
      // right and 3 down counts as a click. The threshold uses the last dragged end, but the range
      // uses the release point.
      if (   (this.dragStart != this.dragEnd)
          &&    Math.abs(this.dragStart.x - this.dragEnd.x)
              + Math.abs(this.dragStart.y - this.dragEnd.y)
              > 6
         )
      {
        // Erase rubber band rectangle:
        paintDragRect ( this.dragStart, this.dragEnd, null );

        final PAN_CtlRange _range = new PAN_CtlRange ( this.dragStart.x
                                                     , this.dragStart.y
                                                     , dragEnd.x
                                                     , dragEnd.y
                                                     );
        // Normalize the start and end points of the range:
        _range.sortpoints();

        // Get the PAN_CtlRange that corresponds to our dragged rectangle:
        getBean().computeViewExtents(_range);

        // Signal zoom idle:
        setClientState("CLIENT_IDLE", "STATE_ZOOMING");

        // Broadcast zoom start event:
        fireEventOfType ( VueEvent.ONZOOMING );

        // Apply the range established by the rectangle:
        applyViewExtents(_range);

        // Broadcast zoom ended event:
        fireEventOfType ( VueEvent.ONZOOMED );
      }
      else
      {
        // Erase any old rectangle if necessary
        if (this.dragStart != this.dragEnd)
          paintDragRect ( this.dragStart, this.dragEnd, null );

        // Signal zoom idle:
        setClientState("CLIENT_IDLE", "STATE_ZOOMING");
      }
    }

    // Stored even when not zooming, so the link test sees the release position.
    this.dragEnd = dragEnd;

    // Just always disable zooming now:

    this.zooming = this.panning = false;

    getBean().setClientCursor(this.defaultCursor);
  }

  /**
   * Tells whether someone else in the collaboration session locks the view.
   */
  private boolean isCollaborationLocked()
  {
    // Outside a session this always returns false. Inside one, only a participant that is not the
    // controller is blocked, and only while the view is locked.
    final VueBean bean = getBean();
    if (   (bean.getCollaborationBean() != null)
        && bean.getCollaborationBean().isInSession()
       )
    {
      final boolean controller = bean.getCollaborationBean().isController();
      final boolean viewLocked = bean.getCollaborationBean().isViewLocked();
      if (!controller && viewLocked)
        return true;
    }

    return false;
  }

  /**
   * Dispatch the view extents to the 2D or 3D view.
   * @param range the extents.
   */
  public void applyViewExtents(final PAN_CtlRange range)
  {
    // 3D pages take the extents through the 3D controller; all other pages use the bean.
    if (getBean().is3dPage())
      getBean().getController().get3DController().setViewExtents(range);
    else
    {
      getBean().setViewExtents(range);
    }
  }

  /**
    * Implemented {@link MouseMotionListener}
  */
  public void mouseMoved(final MouseEvent event)
  {
    if (event.isConsumed())
    {
      this.consumed = true;
      return;
    }
    else
      this.consumed = false;

    // The link search option is read on the first mouse move, not at construction.
    if (!this.linkTestStarted)
    {
      readLinkSearchOption();
      this.linkTestStarted = true;
    }

    final Point newDragEnd = new Point(event.getX(), event.getY());
    if (this.zooming)
      ;

    if (this.dynamicLinkSearch)
    {
      final PAN_LINK link = findLinkAt(event.getPoint());
      // The hover event reports the previous position, because dragEnd is updated only at the end
      // of this method.
      if (!this.zooming && link != null)
        showLinkCursor(this.dragEnd, link);
      else
        clearLinkCursor();
    }

    this.dragEnd = newDragEnd;
  }

  // Start the link testing job that provides
  // feedback while the mouse cursor is held over links.
  private void startLinkTest()
  {
    // At most one test job runs at a time. A completed job is replaced by a new one.
    if (   (this.linkTestJob != null)
        && !this.linkTestJob.isCompleted())
      return;

    this.linkTestJob = new LinkTestJob(this, "Link test");
    getBean().getRootJobGroup().add(this.linkTestJob);
  }

  private void stopLinkTest()
  {
    if (this.linkTestJob != null)
      this.linkTestJob.cancel();
  }

  /**
    * If we are currently in zooming or panning mode this method
    * tracks the changes of the rectangle describing the dragged area
    * and puts a rubber band around this area. We always erase the old
    * rectangle (by drawing it again in XOR mode) before drawing the new one.
  */
  public void mouseDragged(final MouseEvent event)
  {
    if (isCollaborationLocked())
    {
      return;
    }

    if (event.isConsumed())
    {
      this.consumed = true;
      return;
    }
    else
      this.consumed = false;

    final Point newDragEnd = new Point(event.getX(), event.getY());

    if (this.zooming)
    {
      // A single XOR pass both erases the band at the old end and draws it at the new end.
      paintDragRect(this.dragStart, this.dragEnd, newDragEnd);

      // Maintain the dragged zoom rubber band view state:
      setClientState("STATE_ZOOMING", "CLIENT_IDLE");

      // Consume event:
      event.consume();
    }
    else if ( this.panning )
    {
      final VueBean bean = this.getBean();
      final PAN_CtlRange range = bean.getViewExtents();

      if (range != null)
      {
        // Move the view by the offset between the panStart point
        // and the current mouse position.

        final PAN_CtlPoint panStop = new PAN_CtlPoint(event.getX(), event.getY(), 0.0);
        // The offset is start minus current in client pixels, turned to match rotation and flip,
        // so the content follows the mouse. Unrotated, dragging 10 pixels right gives (-10, 0).
        final PAN_CtlPoint offset = transformPoint(this.panStart.x - panStop.x
                                                  ,this.panStart.y - panStop.y
                                                  );

        final PAN_CtlPoint center = range.center(null);
        bean.worldToClient(center);
        center.translate(offset);
        bean.clientToWorld(center);
        range.moveTo(center);

        bean.panTo(range);
        // panStart advances so each drag event applies only the movement since the previous event.
        this.panStart = panStop;

        // Consume the event
        event.consume();
      }
    }

    this.dragEnd = newDragEnd;
  }

  private PAN_CtlPoint transformPoint(final double x
                                     ,final double y
                                     )
  {
    this.scratchPoint.setPoint(x, y);
    // The returned point is the shared scratch point, which the next call overwrites.
    this.scratchPoint = this.getViewTransform().transform(this.scratchPoint, this.scratchPoint);
    return this.scratchPoint;
  }

  private Transform2D getViewTransform()
  {
    final int rotate = getBean().getRotate();
    final int flip = getBean().getFlip();

    // The transform is rebuilt from identity on every call. For 90 and 270 an extra (-1,-1) scale
    // adds a half turn.
    this.viewTransform.identity();
    viewTransform.rotate(rotate * Math.PI / 180);
    if ((rotate == 90) || (rotate == 270 ))
      viewTransform.scale(-1, -1);
    // flip: 1 mirrors x, 2 mirrors y, 3 mirrors both
    if ( flip == 1)
      viewTransform.scale(-1, 1);
    else if ( flip == 2 )
      viewTransform.scale(1, -1);
    else if ( flip == 3 )
      viewTransform.scale(-1, -1);

    return this.viewTransform;
  }

  /**
    * Implemented {@link MouseListener}
  */
  public void mouseClicked(final MouseEvent event)
  {
    // Only left-button clicks produce link or row events.
    if (!Util.isLeftButtonPressed(event))
      return;

    if (event.isConsumed())
    {
      this.consumed = true;
      return;
    }
    else
      this.consumed = false;

    final PAN_LINK link = findLinkAt(event.getPoint());
    if (link != null)
    {
      // With clickCount 2 a different event is fired; both events carry the link as parameter.
      if (event.getClickCount() == 2)
      {
        fireVueEvent(new VueEvent(VueEvent.VIEWEVENT, VueEvent.ONLINKDOUBLECLICKED
                                 , getBean(), link
                                 )
                    );
      }
      else
      {
        fireVueEvent(new VueEvent(VueEvent.VIEWEVENT, VueEvent.ONLINKCLICKED
                                 , getBean(), link
                                 )
                    );
      }
    }

    // For file type 6, a double click is mapped to a row number.
    if (   (event.getClickCount() == 2)
        && (6 == getBean().getFileType())
       )
    {
      final PAN_CtlPoint point = new PAN_CtlPoint(event.getPoint());
      getBean().clientToWorld(point);

      final PAN_CtlFileInfo ss = getBean().getFileInfo();

      final PAN_CtlRange coords = ss.getCoordinates();
      int rows = (int) ss.getDimensions().getHeight();
      // Rows are equal bands of height max y / (rows + 1). With max y 110 and 10 rows the band is
      // 10, so y 35 gives row 3. Row 0 and rows above the count fire nothing.
      double yTrigger = coords.max.y / ( rows + 1 );
      int clickedRow = (int) ( point.y / yTrigger );
      Messages.debugMsg ( "Selected row "+clickedRow+" of "+rows );
      if (   (clickedRow > 0)
          && (clickedRow <= rows)
         )
        fireVueEvent(new VueEvent(VueEvent.VIEWEVENT, VueEvent.ONARCHIVEROWCLICKED
                                 , getBean(), new Integer(clickedRow)
                                 )
                    );
    }
  }

  /**
    * Implemented {@link MouseListener}
  */
  public void mouseEntered(final MouseEvent e)
  {
  }

  /**
    * Implemented {@link MouseListener}
  */
  public void mouseExited(final MouseEvent e)
  {
  }

  /**
   * Get link at given view position
   * @param screenPoint the position within the view.
   * @return the link or null.
   */
  private PAN_LINK findLinkAt(final Point screenPoint)
  {
    if (getBean().getDocument() == null)
    {
      return null;
    }

    try
    {
      final PAN_LINK[] links = getBean().getLinks();

      if ((links == null) || (links.length < 1))
        return null;

      final PAN_CtlPoint location = new PAN_CtlPoint(screenPoint);
      getBean().clientToWorld(location);

      // The hit test uses a 5x5 pixel box (±2) around the cursor, converted to world coordinates.
      final PAN_CtlRange linkRange = new PAN_CtlRange(screenPoint.x - 2, screenPoint.y - 2
                                                     ,screenPoint.x + 2, screenPoint.y + 2
                                                     );
      getBean().clientToWorld(linkRange);

      final PAN_Rectangle linkRect = new PAN_Rectangle(linkRange);

      final int[] linkIds = getBean().linkHitTest(linkRect, true);
      if (linkIds != null)
      {
        // Hit ids are scanned from last to first. The first id within the link array wins;
        // out-of-range ids are logged and skipped.
        for (int i = linkIds.length - 1; i >= 0; --i)
        {
          final int id = linkIds[i];

          if (   (id < links.length)
              && (id >= 0)
             )
            return links[id];
          else
            Messages.error("Link ID " + id + " is out of range");
        }
      }

      // Fallback scan when the hit test finds nothing. Links on other pages are skipped unless the
      // file type is 5. Type 0 uses range containment and type 1 uses spreadsheet cells.
      final int currentPage = getBean().getPage();
      for (int i = 0; i < links.length; ++i)
      {
        final int linkType = links[i].getType();
        if (   (links[i].getPage() != currentPage)
            && (getBean().getFileType() != 5)
           )
          continue;
        if (   (linkType == 0)
            && links[i].getRange().contains(location)
           )
          return links[i];
        if (   (linkType == 1)
            && isInCell(location, links[i].getRange())
           )
          return links[i];
      }

      return null;
    }
    catch (final Exception exception)
    {
      // Any exception results in no link, so callers, including the polling job, continue.
      Messages.debugMsg("Error getting links", exception);
      return null;
    }
  }

  /**
   * Get whether the clicked cell is part of the link range or not.
   * @param location the location of the clicked point
   * @param range the link range.
   * @return true if the clicked cell is part of the link range else false.
   */
  private boolean isInCell(final PAN_CtlPoint location
                          ,final PAN_CtlRange range
                          )
  {
    // The link range holds cell indices, truncated to int, while location is compared against
    // accumulated row and column sizes.
    final int startRow = (int) range.min.y;
    final int startColumn = (int) range.min.x;
    final int endRow = (int) range.max.y;
    final int endColumn = (int) range.max.x;

    boolean found = false;

    final int[][] spreadSheetSize = getBean().getSpreadSheetDimensions();

    // The dimensions must be exactly [rowHeights, columnWidths]; anything else means no hit.
    if ((spreadSheetSize == null) || (spreadSheetSize.length != 2))
      return found;

    final int[] rowHeights = spreadSheetSize[0];
    final int[] columnWidths = spreadSheetSize[1];

    int pos = 0;
    // Row offsets accumulate. With heights 10 and 20, row 1 spans [10, 30).
    for (int rowId = 0; rowId < rowHeights.length; ++rowId)
    {
      if (   (rowId >= startRow)
          && (rowId <= endRow)
          && (location.y >= pos)
          && (location.y < (pos + rowHeights[rowId]))
         )
      {
        found = true;
        break;
      }
      pos += rowHeights[rowId];
    }

    if (!found)
      return found;

    pos = 0;
    for (int columnId = 0; columnId < columnWidths.length; ++columnId)
    {
      if (   (columnId >= startColumn)
          && (columnId <= endColumn)
          && (location.x >= pos)
          && (location.x < (pos + columnWidths[columnId]))
         )
        return true;
      pos += columnWidths[columnId];
    }

    return false;
  }

  private void paintDragRect(final Point dragStart
                            ,final Point oldDragEnd
                            ,final Point dragEnd)
  {
    final Graphics gfx = getBean().getClientArea().getGraphics();

    try
    {
      drawDragRectOn(dragStart, oldDragEnd, dragEnd, gfx);
    }
    finally
    {
      gfx.finalize();
    }
  }

  private final void drawRubberBand ( final Graphics g, final Point start, final Point end )
  {
    g.drawRect ( Math.min(start.x,end.x)
                ,Math.min(start.y,end.y)
                ,Math.abs(start.x-end.x)
                ,Math.abs(start.y-end.y)
               );
  }

  /**
   * A background counts as dark when red and green are both below 128; blue is not considered.
   */
  private Color getDragColor()
  {
    Color color = getBean().getBackground();
    if (color != null)
    {
      int red = color.getRed();
      int green = color.getGreen();
      if (   (red < 128)
          && (green< 128))
      {
        // we have a dark background, show drag rectangle with a
        // light color
        return Color.lightGray;
      }
    }

    return Color.blue;
  }

  private void drawDragRectOn(final Point dragStart
                             ,final Point oldDragEnd
                             ,final Point dragEnd
                             ,final Graphics gfx)
  {
    final Color background = getBean().getBackground();
    if ((gfx == null) || (background == null))
      return;

    gfx.setColor(getDragColor());
    // XOR against the background means drawing the same rectangle twice restores the pixels, which
    // is how an old band is erased.
    gfx.setXORMode(background);
    if ((dragStart != null) && (oldDragEnd != null))
      drawRubberBand ( gfx, dragStart, oldDragEnd );
    if ((dragStart != null) && (dragEnd != null))
      this.drawRubberBand ( gfx, dragStart, dragEnd );
  }

  /**
   * Redraws the current band on the repaint Graphics so the band survives repaints. Nothing is
   * erased here, because no old end is passed.
   */
  public synchronized void onViewEvent(final VueEvent evt)
  {
    // Check whether we are interested.
    if (   this.zooming
        && (evt.getEvent() == VueEvent.ONENDPAINT)
        && (evt.getSource() == getBean())
        && (evt.getParameter() instanceof Graphics)
        // do not redraw the 0-sized rectangle
        && (this.dragEnd != this.dragStart)
       )
    {
      try
      {
        drawDragRectOn(this.dragStart, null, this.dragEnd
                      ,(Graphics) evt.getParameter());
      }
      catch(Throwable throwable)
      {
        Messages.debugMsg(10, "Error in drawDragRect", throwable);
      }
    }
  }

  private void showLinkCursor(final Point pos
                             ,final PAN_LINK link)
  {
    this.linkCursorShown = true;
    getBean().setClientCursor(this.handCursor);

    final PAN_CtlPoint point = new PAN_CtlPoint(pos);
    fireVueEvent(new VueEvent(VueEvent.VIEWEVENT, VueEvent.MOUSEONLINK
                             , getBean(), new Object[]{point, link}
                             )
                );
  }

  private void clearLinkCursor()
  {
    if (this.linkCursorShown)
    {
      this.linkCursorShown = false;
      getBean().setClientCursor(this.defaultCursor);

      fireVueEvent(new VueEvent(VueEvent.VIEWEVENT, VueEvent.MOUSEOFFLINK
                               , getBean()));
    }
  }

  /**
   * Static accessors that give LinkTestJob access to this handler's private state and methods.
   */
  static boolean isConsumed(final VueMouseHandler handler)
  {
    return handler.consumed;
  }

  static void clearLinkCursorOf(final VueMouseHandler handler)
  {
    handler.clearLinkCursor();
  }

  static Point getDragEnd(final VueMouseHandler handler)
  {
    return handler.dragEnd;
  }

  static PAN_LINK findLinkOf(final VueMouseHandler handler
                            ,final Point pos
                            )
  {
    return handler.findLinkAt(pos);
  }

  static boolean isZooming(final VueMouseHandler handler)
  {
    return handler.zooming;
  }

  static void showLinkCursorOf(final VueMouseHandler handler
                              ,final Point pos
                              ,final PAN_LINK link
                              )
  {
    handler.showLinkCursor(pos, link);
  }

  static boolean isPanning(final VueMouseHandler handler)
  {
    return handler.panning;
  }

  static int getLinkTestDelay()
  {
    return linkTestDelay;
  }
}
