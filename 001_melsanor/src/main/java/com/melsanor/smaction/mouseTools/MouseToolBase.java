/*
 * Provides shared behaviour for mouse tools in a VueFrame's active view. Presses and drags record
 * start and last points in client pixels, and a drag counts only once its vector norm exceeds 5.
 * Those two points feed the XOR rubber-band drawing, the world-space selection range and the drag
 * tests. Cursors are looked up by state id and set on the client area, unless markup mode or
 * another tool takes precedence. Events already consumed by a subclass are skipped, and
 * isSuspended reports when a collaboration session locks this participant's view.
 */
package com.melsanor.smaction.mouseTools;

import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.util.RayTraceOptionsImpl;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vueframe.VueFrame;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;

public class MouseToolBase
  implements MouseTool
{
  /**
   * isDragSignificant compares against the literal 5.0, not this constant.
   */
  protected static final int DRAG_THRESHOLD = 5;
  private VueFrame frame = null;
  /**
   * Both points are final, and their setters copy coordinates into them. Getters therefore return
   * these same mutable objects, and getSelectionRange writes their z.
   */
  private final PAN_CtlPoint startPoint = new PAN_CtlPoint();
  private final PAN_CtlPoint currentPoint = new PAN_CtlPoint();
  private Cursor defaultCursor = null;
  private Cursor secondaryCursor = null;
  private Cursor primaryCursor = null;
  private Cursor tertiaryCursor = null;
  
  MouseToolBase(VueFrame frame)
  {
    this.frame = frame;
  }
  
  public void setDefaultCursor(Cursor cursor)
  {
    this.defaultCursor = cursor;
  }
  
  public Cursor getDefaultCursor()
  {
    return this.defaultCursor;
  }
  
  /**
   * Only ids 502, 501 and 506 have slots, and any other id is ignored. getCursor falls back to the
   * default cursor for unset or unknown ids.
   */
  public void setCursor(Cursor cursor, int sid)
  {
    switch (sid)
    {
    case 502: 
      this.secondaryCursor = cursor;
      break;
    case 501: 
      this.primaryCursor = cursor;
      break;
    case 506: 
      this.tertiaryCursor = cursor;
    }
  }
  
  public Cursor getCursor(int sid)
  {
    Cursor ret = null;
    switch (sid)
    {
    case 502: 
      ret = this.secondaryCursor;
      break;
    case 501: 
      ret = this.primaryCursor;
      break;
    case 506: 
      ret = this.tertiaryCursor;
    }
    return ret != null ? ret : this.defaultCursor;
  }
  
  public void setAccelerators(Window w) {}
  
  public void reset() {}
  
  protected VueFrame getFrame()
  {
    return this.frame;
  }
  
  protected VueBean getVueBean()
  {
    return getFrame().getActiveView().getVueBean();
  }
  
  protected Vue3DController get3DController()
  {
    return getVueBean().getController().get3DController();
  }
  
  /**
   * True only while in a collaboration session where this participant is not the controller and
   * the view is locked.
   */
  protected boolean isSuspended()
  {
    CollaborationBean collaborationBean = getVueBean().getCollaborationBean();
    if ((collaborationBean != null) && (collaborationBean.isInSession()))
    {
      boolean isController = collaborationBean.isController();
      boolean isViewLocked = collaborationBean.isViewLocked();
      if ((!isController) && (isViewLocked)) {
        return true;
      }
    }
    return false;
  }
  
  protected PAN_CtlPoint getStartPoint()
  {
    return this.startPoint;
  }
  
  protected void setStartPoint(PAN_CtlPoint p)
  {
    this.startPoint.setPoint(p);
  }
  
  protected PAN_CtlPoint getLastPoint()
  {
    return this.currentPoint;
  }
  
  protected void setLastPoint(PAN_CtlPoint p)
  {
    this.currentPoint.setPoint(p);
  }
  
  private PAN_CtlPoint clientToWorld(PAN_CtlPoint p, PAN_CtlPoint ret)
  {
    return get3DController().clientToWorld(p, ret);
  }
  
  /**
   * XOR mode means drawing the same rectangle twice erases it. The old rectangle is redrawn first
   * to remove it, then the new one is drawn. A corner equal to the start point draws nothing. The
   * Graphics is disposed in finally even if drawing throws.
   */
  protected void drawDragRect(PAN_CtlPoint oldcPoint, PAN_CtlPoint cPoint)
  {
    PAN_CtlPoint startPoint = getStartPoint();
    Graphics g = getVueBean().getClientArea().getGraphics();
    try
    {
      Point pt1 = null;
      Point pt2 = null;
      if (g != null)
      {
        g.setColor(Color.red);
        g.setXORMode(getVueBean().getBackground());
        if ((startPoint != null) && (oldcPoint != null) && 
          (!startPoint.equals(oldcPoint)))
        {
          pt1 = new Point((int)startPoint.x, (int)startPoint.y);
          pt2 = new Point((int)oldcPoint.x, (int)oldcPoint.y);
          // Corners are sorted so width and height are not negative. For example, start (50,40)
          // and old (10,70) give a rectangle at (10,40) that is 40 wide and 30 high.
          if (pt2.x < pt1.x)
          {
            int i = pt1.x;
            pt1.x = pt2.x;
            pt2.x = i;
          }
          if (pt2.y < pt1.y)
          {
            int i = pt1.y;
            pt1.y = pt2.y;
            pt2.y = i;
          }
          g.drawRect(pt1.x, pt1.y, pt2.x - pt1.x, pt2.y - pt1.y);
        }
        if ((startPoint != null) && (cPoint != null) && 
          (!startPoint.equals(cPoint)))
        {
          pt1 = new Point((int)startPoint.x, (int)startPoint.y);
          pt2 = new Point((int)cPoint.x, (int)cPoint.y);
          if (pt2.x < pt1.x)
          {
            int i = pt1.x;
            pt1.x = pt2.x;
            pt2.x = i;
          }
          if (pt2.y < pt1.y)
          {
            int i = pt1.y;
            pt1.y = pt2.y;
            pt2.y = i;
          }
          g.drawRect(pt1.x, pt1.y, pt2.x - pt1.x, pt2.y - pt1.y);
        }
      }
    }
    finally
    {
      if (g != null) {
        g.dispose();
      }
    }
  }
  
  /**
   * Measures from the press point to the latest drag point, not from the previous drag event.
   */
  protected boolean isDragged()
  {
    PAN_CtlPoint ret = null;
    ret = getDragVector(getStartPoint(), getLastPoint(), ret);
    return isDragSignificant(ret);
  }
  
  /**
   * The comparison is strict, so a norm of exactly 5.0 does not count as a drag.
   */
  protected boolean isDragSignificant(PAN_CtlPoint s2c)
  {
    return (s2c != null) && (s2c.norm() > 5.0D);
  }
  
  protected double getDragDistance()
  {
    return distance(this.currentPoint, this.startPoint);
  }
  
  protected double distance(PAN_CtlPoint p1, PAN_CtlPoint p2)
  {
    double dx = p1.x - p2.x;
    double dy = p1.y - p2.y;
    return Math.sqrt(dx * dx + dy * dy);
  }
  
  /**
   * Reuses ret when given, or allocates one, and holds p2 minus p1 with z cleared so only screen
   * movement counts.
   */
  protected PAN_CtlPoint getDragVector(PAN_CtlPoint p1, PAN_CtlPoint p2, PAN_CtlPoint ret)
  {
    if (ret == null) {
      ret = new PAN_CtlPoint();
    }
    ret.x = (p2.x - p1.x);
    ret.y = (p2.y - p1.y);
    ret.z = 0.0D;
    return ret;
  }
  
  /**
   * Returns null for drags that are too small. Otherwise it zeroes z on the stored points and
   * builds the range from them.
   */
  protected PAN_CtlRange getSelectionRange()
  {
    PAN_CtlPoint startPoint = getStartPoint();
    PAN_CtlPoint currentPoint = getLastPoint();
    if (!isDragSignificant(getDragVector(startPoint, currentPoint, null))) {
      return null;
    }
    startPoint.z = 0.0D;
    currentPoint.z = 0.0D;
    PAN_CtlRange range = new PAN_CtlRange(startPoint, currentPoint);
    // Converts the corners to world coordinates in place
    clientToWorld(range.min, range.min);
    clientToWorld(range.max, range.max);
    return range;
  }
  
  /**
   * Both points start at the press location, so a following drag is measured from zero.
   */
  public void mousePressed(MouseEvent me)
  {
    if (me.isConsumed()) {
      return;
    }
    Point point = me.getPoint();
    this.startPoint.setPoint(point.x, point.y);
    this.currentPoint.setPoint(point.x, point.y);
  }
  
  public void mouseDragged(MouseEvent me)
  {
    if (me.isConsumed()) {
      return;
    }
    Point point = me.getPoint();
    this.currentPoint.setPoint(point.x, point.y);
  }
  
  public void mouseClicked(MouseEvent me) {}
  
  /**
   * Restores cursor 502 only when this tool is listener 3 in the view's mouse tool manager.
   */
  public void mouseReleased(MouseEvent me)
  {
    if (me.isConsumed()) {
      return;
    }
    if (getVueBean().getMouseToolManager().getMouseListener(3) == this) {
      updateCursor(502);
    }
  }
  
  public void mouseEntered(MouseEvent me) {}
  
  public void mouseExited(MouseEvent me) {}
  
  public void mouseMoved(MouseEvent me) {}
  
  /**
   * Strips the shared prefix from the class name, so MouseToolPan gives "Pan".
   */
  public String getModeString()
  {
    String className = getClass().getName();
    return className.substring("com.melsanor.smaction.mouseTools.MouseTool".length());
  }
  
  /**
   * Methods 1 and 2 limit ray picking to root descendants that pass CompareStateFilter. Method 3
   * clears the entity list. Any other method leaves opts unchanged.
   */
  protected void setPickFilter(RayTraceOptionsImpl opts, int method)
  {
    switch (method)
    {
    case 1: 
    case 2: 
      VueEntity 
        root = get3DController().getVueEntity();
      VueEntity[] ents = 
        root.getDescendants(new CompareStateFilter(this, method));
      opts.setEntities(ents);
      break;
    case 3: 
      opts.setEntities((VueEntity[])null);
    }
  }
  
  /**
   * Skips the change when markup action mode is 'A' or listener 2 is installed. The cursor is set
   * only when it differs from the current one.
   */
  protected void updateCursor(int sid)
  {
    MarkupBean markupBean = getVueBean().getMarkupBean();
    if ((markupBean != null) && (markupBean.getActionMode() == 'A')) {
      return;
    }
    if (getVueBean().getMouseToolManager().getMouseListener(2) != null) {
      return;
    }
    Cursor c = getCursor(sid);
    if (getVueBean().getClientArea().getCursor() != c) {
      getVueBean().getClientArea().setCursor(c);
    }
  }
  
  /**
   * Writes the 3D settings flag that marks a mouse action as active.
   */
  protected void setDragging(boolean b)
  {
    getVueBean().getController().get3DController().getSettings().setOptionMouseActionActivated(b);
  }
}
