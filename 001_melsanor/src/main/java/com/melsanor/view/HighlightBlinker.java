/*
 * Timer callback that flashes square outlines around the centres of the given regions on a bean's
 * client area. Each tick draws under the owner's lock in XOR mode with a 3-pixel stroke, so
 * drawing the same square twice erases it. The owner's tick count sets the square size, and once
 * it reaches six the timer is stopped and cleared and the owner's state is reset.
 */
package com.melsanor.view;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.gui.CTimer;
import com.melsanor.vuebean.VueBean;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Internal convenience class used by HighlightRenderer.
 */
class HighlightBlinker
    implements ActionListener {
  VueBean bean = null;
  PAN_CtlRange[] regions = null;
  private final HighlightRenderer owner;

  public HighlightBlinker(HighlightRenderer owner,
                          VueBean vueBean,
                          PAN_CtlRange[] boundaries) {
    this.owner = owner;
    bean = vueBean;
    regions = boundaries;
  }

  public void actionPerformed(ActionEvent e) {
    synchronized (HighlightRenderer.lockOf(owner)) {
      CGraphics2D g =
          Graphics2DFactory.createGraphics2D(bean.getClientArea().getGraphics());
      try {
        g.setBackground(bean.getBackground());
        g.setStroke(Graphics2DFactory.createBasicStroke( (float) 3));
        // use a XOR mode
        g.setXORMode(HighlightRenderer.whiteColor());
        // Half side of each square: a count of 0 or 1 gives 24, 2 or 3 gives 18, and 4 or 5 gives
        // 12. Two successive ticks therefore draw the same square, and the second erases the
        // first.
        int delta = 24 - ( (HighlightRenderer.countOf(owner) / 2) * 6);
        for (int i = 0; i < regions.length; i++) {
          PAN_CtlPoint pt = regions[i].center();
          g.drawRect(pt.x - delta, pt.y - delta, 2 * delta, 2 * delta);
        }
        HighlightRenderer.incrementCount(owner);
        if (HighlightRenderer.countOf(owner) >= 3 * 2) {
          HighlightRenderer.timerOf(owner).stop();
          HighlightRenderer.setTimer(owner,
                   (CTimer) null);
          HighlightRenderer.resetState(owner);
        }
      }
      finally {
        g.dispose();
      }
    }
  }
}
