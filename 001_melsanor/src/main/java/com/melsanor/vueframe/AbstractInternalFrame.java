package com.melsanor.vueframe;

import com.melsanor.gui.SContainer;
import com.melsanor.vuebean.VueBean;

import java.awt.Cursor;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * This class define the elements that any Frame must have to work with Vue.
 */
public abstract class AbstractInternalFrame extends SContainer
{

  /**
   * May be null if setFrame has not been called or was passed null.
   */
  private VueFrame m_frame = null; //Reference to the frame that contains this
                                    // View

  static final long serialVersionUID = 5362921793278568815L;

  public AbstractInternalFrame(VueFrame theFrame)
  {
    // Storing the frame reference here lets getFrame work before setFrame is ever called.
    super();
    m_frame = theFrame;
  }

  // Set the bean accociated to the frame
  public abstract void setVueBean(VueBean vueBean);

  // get the bean accociated to the frame
  public abstract VueBean getVueBean();
  
  public abstract String getFrameName();

  /**
   * Does nothing by default; subclasses override it when they need deactivation handling.
   */
  public  void onDeactivate()
  {

  }

  // Update the view
  public abstract void updateView();

  // initialize the frame
  public abstract void initialize();

  // Set the frame that contains the internal frame
  public void setFrame(VueFrame frame)
  {
    // Not synchronized, unlike getFrame, so the lock does not order this write with a read.
    m_frame = frame;
  }

  // Return the frame that contains this internal frame
  public synchronized VueFrame getFrame()
  {
    return m_frame;
  }

  /**
   * Defines a new Mouse Listener for the canvas.
   * 
   * @return previous mouse listener
   */
  public MouseListener replaceMouseListener(MouseListener newML)
  {
    // Requires a non-null bean from the subclass; the previous listener is returned so the caller
    // can restore it.
    MouseListener oldML = getVueBean().setMouseListener(newML);
    return (oldML);
  }

  /**
   * Defines a new Mouse Motion Listener for the canvas.
   * 
   * @return previous mouse motion listener
   */
  public MouseMotionListener replaceMouseMotionListener(MouseMotionListener newMML)
  {
    MouseMotionListener oldMML = getVueBean().setMouseMotionListener(newMML);

    return (oldMML);
  }

  public void clearMouseListeners()
  {
    // Passing null for each listener removes both mouse handlers from the bean.
    getVueBean().setMouseListener(null);
    getVueBean().setMouseMotionListener(null);
  }

  /**
   * Defines the mouse cursor associated with this drawing area.
   */
  public void setClientCursor(java.awt.Cursor cursor)
  {
    getVueBean().setClientCursor(cursor);
  }

}
