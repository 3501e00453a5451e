/*
 * Pans the 3D view while the left or middle button drags. The previous and new client points are
 * converted to world coordinates and then through the camera's model transform. The controller
 * translates by the resulting vector. A key listener added by setAccelerators pans through
 * applyPanFor, which maps a view-space vector to world space first.
 */
package com.melsanor.smaction.mouseTools;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.util.Util;
import com.melsanor.vueframe.VueFrame;

import java.awt.Window;
import java.awt.event.MouseEvent;

public final class MouseToolPan
  extends MouseToolBase
{
  public MouseToolPan(VueFrame frame)
  {
    super(frame);
  }
  
  /**
   * The last point advances only after a significant move, so small moves add up until they pass
   * the threshold. The event is consumed whenever a panning button is held, so base handling skips
   * it.
   */
  public void mouseDragged(MouseEvent me)
  {
    if (me.isConsumed()) {
      return;
    }
    if (isSuspended()) {
      return;
    }
    if ((Util.isLeftButtonPressed(me)) || 
      (Util.isMiddleButtonPressed(me)))
    {
      PAN_CtlPoint newPoint = 
        new PAN_CtlPoint(me.getPoint());
      PAN_CtlPoint oldPoint = 
        new PAN_CtlPoint(getLastPoint());
      PAN_CtlPoint s2c = getDragVector(oldPoint, newPoint, null);
      if (isDragSignificant(s2c))
      {
        setLastPoint(newPoint);
        PAN_CtlPoint p1 = new PAN_CtlPoint(newPoint);
        PAN_CtlPoint oldPnt = 
          get3DController().clientToWorld(oldPoint, 
          oldPoint);
        PAN_CtlPoint newPnt = 
          get3DController().clientToWorld(p1, p1);
        HMatrix m = 
          get3DController().getCamera().getModelTransform(null);
        PAN_CtlPoint vOld = m.transform(oldPnt, oldPnt);
        
        PAN_CtlPoint vPan = m.transform(newPnt, newPnt).offset(vOld);
        get3DController().translate(vPan, true);
        setDragging(true);
        updateCursor(506);
      }
      me.consume();
    }
  }
  
  /**
   * Clears the dragging flag before the base class restores the cursor.
   */
  public void mouseReleased(MouseEvent me)
  {
    if (me.isConsumed()) {
      return;
    }
    if (isSuspended()) {
      return;
    }
    if ((Util.isLeftButtonPressed(me)) || 
      (Util.isMiddleButtonPressed(me))) {
      setDragging(false);
    }
    super.mouseReleased(me);
  }
  
  /**
   * Takes the view transform without its translation and transposes that rotation part to turn the
   * view-space vector into a world-space direction.
   */
  private void panCamera(PAN_CtlPoint vPan)
  {
    if (vPan != null)
    {
      HMatrix t = 
        get3DController().getCamera().getViewTransform(null);
      
      PAN_CtlPoint wPan = t.removeTranslation().transpose().transform(vPan, null);
      
      get3DController().getCamera().translate(wPan, true);
    }
  }
  
  public void setAccelerators(Window w)
  {
    w.addKeyListener(new MousePanKeyListener(this));
  }
  
  // Lets the key listener pan the camera of the given tool
  static void applyPanFor(MouseToolPan tool, PAN_CtlPoint vPan)
  {
    tool.panCamera(vPan);
  }
}
