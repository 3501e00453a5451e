package com.melsanor.vuebean;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JToolTip;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.Timer;
import javax.swing.ToolTipManager;

/**
 * Tool tips of a mouse tool over the (AWT) components registered with it: when the mouse rests on
 * one for the Swing initial delay, the tool's getToolTipText(MouseEvent) is asked and a text is
 * shown until the mouse moves, is pressed or leaves.
 */
public class VueToolTipManager extends MouseAdapter implements ActionListener
{
  private final VueMouseToolManager.VueMouseAdapter tool;
  private final Vector components = new Vector();
  private final Timer timer;
  private boolean enabled = true;
  private MouseEvent restEvent;
  private Popup popup;

  VueToolTipManager ( VueMouseToolManager.VueMouseAdapter tool )
  {
    this.tool = tool;
    // The Swing initial delay is read only here. Later changes to the shared manager are not
    // picked up.
    timer = new Timer(ToolTipManager.sharedInstance().getInitialDelay(), this);
    // One-shot, so a tip appears once per rest and not again while the mouse stays still.
    timer.setRepeats(false);
  }

  /** Registering a component twice does nothing. */
  public void registerComponent ( Component component )
  {
    // Null and already registered components are ignored, so listeners are never added twice.
    if (component == null || components.contains(component))
    {
      return;
    }
    components.addElement(component);
    component.addMouseListener(this);
    component.addMouseMotionListener(this);
  }

  public void unregisterComponent ( Component component )
  {
    // A component that was never registered is ignored; the tip is hidden only when one is
    // removed.
    if (components.removeElement(component))
    {
      component.removeMouseListener(this);
      component.removeMouseMotionListener(this);
      hideTip();
    }
  }

  public void setEnabled ( boolean enabled )
  {
    this.enabled = enabled;
    if (!enabled)
    {
      hideTip();
    }
  }

  public void mouseMoved ( MouseEvent e )
  {
    // Each move hides any tip and restarts the delay, so only a mouse at rest gets a tip.
    hideTip();
    if (enabled)
    {
      // Only the latest move is kept; its position is what the tool is asked about.
      restEvent = e;
      timer.restart();
    }
  }

  public void mousePressed ( MouseEvent e )
  {
    hideTip();
  }

  public void mouseExited ( MouseEvent e )
  {
    hideTip();
  }

  /** The mouse has rested: show the tool's text, if any. */
  public void actionPerformed ( ActionEvent e )
  {
    MouseEvent event = restEvent;
    // Nothing shows when tips are disabled, the rest was cleared, or the component is not showing.
    if (!enabled || event == null || !event.getComponent().isShowing())
    {
      return;
    }
    String text = tool.getToolTipText(event);
    if (text == null)
    {
      return;
    }
    JToolTip tip = new JToolTip();
    tip.setTipText(text);
    Point origin = event.getComponent().getLocationOnScreen();
    // Placed below the cursor, as Swing places its tips.
    popup = PopupFactory.getSharedInstance().getPopup(event.getComponent(), tip,
        origin.x + event.getX(), origin.y + event.getY() + 20);
    popup.show();
  }

  private void hideTip()
  {
    timer.stop();
    // Cleared together with the timer stop, so a fired action finds no event to show.
    restEvent = null;
    if (popup != null)
    {
      popup.hide();
      popup = null;
    }
  }
}
