package com.melsanor.vuebean;

import com.melsanor.util.JavaVendor;
import com.melsanor.util.Repainter;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/**
 * An inner class describing my client area.
 * @see VueBean
 */
class ClientArea extends java.awt.Component implements MouseListener
{

  static final long serialVersionUID = -8088092432327180414L;

	private final VueBean vueBean;
  /** A simple Component that processes my host's paint request.
   * @param vueBean the VueBean instance which owns this repainter.
   */
  public ClientArea(VueBean vueBean)
  {
    super();
    this.vueBean = vueBean;
  } // ClientArea

  /** Paints without clearing the background.
   * @param graphics the graphical context to paint on.
   */
  public void update(Graphics graphics)
  {
    // Painting without clearing avoids a flash of background before the bean repaints.
    paint(graphics);
  } // update

  /**
   * repaints the whole area if it is not empty.
   * @param ms the maximum time in milliseconds before update
   */
  public void repaint(long ms)
  {
    Dimension size = getSize();
    // An empty area is not repainted.
    if(size.width>0 && size.height>0)
      repaint(ms, 0, 0, size.width, size.height);
  } // repaint

  /**
   *
   * @param x the x coordinate
   * @param y the y coordinate
   * @param width the width to be repainted
   * @param height teh height to be repainted
   * @param tm the maximum time in milliseconds before update
   */
  public void repaint(long tm, int x, int y, int width, int height)
  {
    // Java versions before 1.1.8 repaint through the Repainter
    if ("118".compareTo(JavaVendor.getVersion()) <= 0 ) {
      // Text comparison. "15" passes because it sorts after "118", so such versions repaint
      // through AWT directly.
      super.repaint(tm, x, y, width, height);
    }
    else {
      // Versions sorting before "118" pass the same time and rectangle to Repainter.
      Repainter.repaint(this, tm, x, y, width, height);
    }
  } // repaint

  /**
   * sets the bean to client idle once the image is complete.
   */
  public boolean imageUpdate(Image img, int infoflags,
                             int x, int y, int w, int h)
  {
    // The superclass result is returned unchanged, so AWT decides whether updates continue.
    boolean doMore = super.imageUpdate(img, infoflags, x, y, w, h);
    // The bean goes idle once the image is complete, or when no flags are reported at all.
    if((infoflags&ALLBITS)!=0 || infoflags==0) {
      // Runs on every complete or flagless update, so repeated complete frames call it again.
      vueBean.setState("CLIENT_IDLE", "STATE_REFRESHING");
    }
    return doMore;
  } // imageUpdate

  /**
   * substitution method to call the host's custom paint method.
   * @param graphics the graphical context to paint on.
   */
  public void paint(java.awt.Graphics graphics)
  {
    // All drawing is done by the bean; this component paints nothing of its own.
    vueBean.paintContents(graphics);
  } // paint

  /**
   * requests focus on clicks that were not consumed.
   * @param mouseEvent captured event which we may focus upon.
   */
  public void mouseClicked(MouseEvent mouseEvent)
  {
    // Clicks consumed by other listeners do not take focus.
    if(!mouseEvent.isConsumed())
      requestFocus();
  } // mouseClicked

  /** mouseEntered does nothing. */
  public void mouseEntered(MouseEvent mouseEvent)   {}

  /** mouseExited does nothing. */
  public void mouseExited(MouseEvent mouseEvent)    {}

  /** mousePressed does nothing. */
  public void mousePressed(MouseEvent mouseEvent)   {}

  /** mouseReleased does nothing. */
  public void mouseReleased(MouseEvent mouseEvent)  {}

} // class ClientArea
