/*
 * Lets the user drag and resize an outline rectangle over the client area. On a right-button
 * release, it converts that rectangle to world coordinates and makes it the current overlay's
 * bounds. The constructor draws the outline once, saves the client area's cursor and subscribes to
 * view events, so the outline is painted again after every repaint. The right-button release ends
 * the tool's life: it unsubscribes from view events and default-layer mouse events, restores the
 * saved cursor and clears overlays.warpTool. Any other unconsumed release is handed to the
 * inherited RectEntity handling.
 */
package com.melsanor.vueaction;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.mrkaction.RectEntity;
import com.melsanor.util.Util;
import com.melsanor.vuebean.VueMouseToolManager;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueViewListener;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

class OverlayWarpTool extends RectEntity implements VueViewListener {
	Color color = Color.black;
	Cursor savedCursor = null;
	private final VueActionFileOverlays overlays;

	  public OverlayWarpTool(VueActionFileOverlays overlays, Rectangle rect) {
		    super();
		    this.overlays = overlays;
		    setEditable(true);
		    setFilled(false);
		    setHandleMask(18);
		    setColor(color);
		    setDrawingComponent(overlays.getFrame().getActiveView().getVueBean().getClientArea());
		    savedCursor = overlays.getFrame().getActiveView().getVueBean().getClientArea().getCursor();
		    overlays.getFrame().getActiveBean().getVueEventBroadcaster().addViewListener(this);

		    setRectangle(rect);

		    // This first draw uses a Graphics obtained here, which is disposed in finally even if
		    // drawing throws; later draws use the Graphics that comes with each paint event.
		    Graphics gc = overlays.getFrame().getActiveView().getVueBean().getClientArea().getGraphics();
		    try {
		      draw(gc);
		    } finally {
		      gc.dispose();
		    }
		  }

		  public void mouseReleased(MouseEvent e) {

		    // A consumed release was already handled by another listener and is ignored.
		    if (e.isConsumed())

		      return;
		    if (Util.isRightButtonPressed(e)) {

		      // The corners are truncated to int before conversion, so a corner at 10.7 becomes
		      // 10.
		      com.melsanor.core.PAN_CtlRange cntlRange = new com.melsanor.core.PAN_CtlRange(getRectangle());
		      Point min = new Point((int) cntlRange.min.x, (int) cntlRange.min.y);
		      Point max = new Point((int) cntlRange.max.x, (int) cntlRange.max.y);
		      PAN_CtlRange clickRect = new PAN_CtlRange(min.x, min.y, max.x, max.y);
		      overlays.getPerformer().clientToWorld(clickRect);
		      PAN_CtlRange page = overlays.getPerformer().getPageSize();
		      // The product is negative only when the converted range and the page run in opposite
		      // directions on an axis. For example, a width of -40 against a page width of 500
		      // gives -20000, so the x ends are swapped to match the page.
		      if (clickRect.width() * page.width() < 0.) {
		        clickRect.swapX();
		      }
		      if (clickRect.height() * page.height() < 0.) {
		        clickRect.swapY();
		      }
		      overlays.getFrame().getActiveBean().getVueEventBroadcaster().removeViewListener(this);

		      VueMouseToolManager manager = overlays.getMouseToolManager();
		      manager.removeMouseListener(VueMouseToolManager.DEFAULT_LAYER, this);
		      manager.removeMouseMotionListener(VueMouseToolManager.DEFAULT_LAYER, this);
		      overlays.getFrame().getActiveView().getVueBean().getClientArea().setCursor(savedCursor);

		      // The bounds are set before redraw so that the redraw shows the overlay at its new
		      // place.
		      VueActionFileOverlays.getOverlay(overlays).setBounds(clickRect);

		      overlays.getPerformer().redraw();
		      overlays.getFrame().setPopupMenuEnabled(true);
		      overlays.warpTool = null;
		    } else {
		      super.mouseReleased(e);
		    }
		  }
	/**
	 * The outline is drawn at the end of every paint, using the paint's own Graphics, so a repaint
	 * of the view does not erase it.
	 */
	public void onViewEvent(VueEvent event) {
		if (event.getEvent() == VueEvent.ONENDPAINT) {
		      Graphics gc = (Graphics) event.getParameter();
		      draw(gc);
		    }

	}

}
