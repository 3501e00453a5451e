package com.melsanor.smaction.mouseTools;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.util.Util;
import com.melsanor.vueframe.VueFrame;

import java.awt.Window;
import java.awt.event.MouseEvent;

/**
 * Pans the camera while the left or middle button drags. MousePanKeyListener pans it from the
 * keyboard.
 */
public final class MouseToolPan
  extends MouseToolBase
{
  public MouseToolPan(VueFrame frame)
  {
    super(frame);
  }
  
  public void mouseDragged(MouseEvent me)
  {
    if (me.isConsumed()) {
      return;
    }
    if (isCollaborationLocked()) {
      return;
    }
    if ((Util.isLeftButtonPressed(me)) || 
      (Util.isMiddleButtonPressed(me)))
    {
      PAN_CtlPoint newPoint = 
        new PAN_CtlPoint(me.getPoint());
      // A copy, because clientToWorld below overwrites its argument and must not touch the stored
      // point.
      PAN_CtlPoint oldPoint = 
        new PAN_CtlPoint(getCurrentPoint());
      // Measured from the last applied point, not the press point. Smaller moves add up until one
      // step passes the threshold.
      PAN_CtlPoint s2c = subtractPoints(oldPoint, newPoint, null);
      if (isBeyondThreshold(s2c))
      {
        setCurrentPoint(newPoint);
        PAN_CtlPoint p1 = new PAN_CtlPoint(newPoint);
        PAN_CtlPoint oldPnt = 
          getController3D().clientToWorld(oldPoint, 
          oldPoint);
        PAN_CtlPoint newPnt = 
          getController3D().clientToWorld(p1, p1);
        HMatrix m = 
          getController3D().getCamera().getModelTransform(null);
        PAN_CtlPoint vOld = m.transform(oldPnt, oldPnt);
        
        PAN_CtlPoint vPan = m.transform(newPnt, newPnt).offset(vOld);
        getController3D().translate(vPan, true);
        setMouseActionActivated(true);
        updateCursor(506);
      }
      // Consumed even below the threshold, so later listeners skip this drag.
      me.consume();
    }
  }
  
  public void mouseReleased(MouseEvent me)
  {
    if (me.isConsumed()) {
      return;
    }
    if (isCollaborationLocked()) {
      return;
    }
    // Clears the activated flag before the base class restores the cursor.
    if ((Util.isLeftButtonPressed(me)) || 
      (Util.isMiddleButtonPressed(me))) {
      setMouseActionActivated(false);
    }
    super.mouseReleased(me);
  }
  
  private void panCamera(PAN_CtlPoint vPan)
  {
    if (vPan != null)
    {
      HMatrix t = 
        getController3D().getCamera().getViewTransform(null);
      
      // Maps the offset with the view transform after removing its translation and transposing it.
      PAN_CtlPoint wPan = t.removeTranslation().transpose().transform(vPan, null);
      
      getController3D().getCamera().translate(wPan, true);
    }
  }
  
  public void setAccelerators(Window w)
  {
    w.addKeyListener(new MousePanKeyListener(this));
  }
  
  // Lets the key listener pan the camera of the given tool
  static void applyPan(MouseToolPan tool, PAN_CtlPoint vPan)
  {
    tool.panCamera(vPan);
  }
}
