/*
 * A thin separator that resizes its parent container when dragged with the mouse. A press records
 * the press point and its offset along the drag axis. Each drag event XOR-paints a line on an
 * ancestor large enough to hold it, erasing the previous line and drawing the new one. A release
 * turns the movement into a change of the parent's width or height, clamped at 5 pixels, and
 * revalidates the hierarchy. The forward flag flips the sign of that movement, and entering or
 * leaving the component swaps in and restores a resize cursor.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CResizer;
import com.melsanor.gui.border.CBorder;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

class ResizerSeparator extends JSeparator implements CResizer, MouseListener, MouseMotionListener {
	/**
	 * Sign of the resize: when false, the measured movement is negated before it is applied to the
	 * parent.
	 */
	private boolean forward = true;
	/**
	 * Cursor that was in place before the resize cursor was set on entry; it is restored on exit.
	 */
	private Cursor savedCursor = null;
  /**
   * Non-null only between a press and its release (or the next plain mouse move). It holds the
   * last position where a drag line was drawn, in this component's coordinates.
   */
  private Point dragStart = null;
  /**
   * Coordinate along the drag axis at which the press landed; it is subtracted on release so that
   * only the movement counts.
   */
  private int dragOffset = 0;
  private static final Cursor eastResizeCursor = new Cursor(Cursor.E_RESIZE_CURSOR);
  private static final Cursor northResizeCursor = new Cursor(Cursor.N_RESIZE_CURSOR);
  /**
   * Orientation read by the mouse handlers; the constructor stores its argument here as given.
   */
  private int orientation = SwingConstants.VERTICAL;

  ResizerSeparator() {
    this(SwingConstants.VERTICAL);
  }
  
  ResizerSeparator(int orientation) {
    // Any value other than HORIZONTAL gives the JSeparator a vertical orientation, and the 5-by-5
    // preferred size keeps the grip small in both directions.
    super.setOrientation(orientation == SwingConstants.HORIZONTAL ? SwingConstants.HORIZONTAL : SwingConstants.VERTICAL);
		super.setPreferredSize(new Dimension(5, 5));
    addMouseMotionListener(this);
    addMouseListener(this);
    this.orientation = orientation;
  }

	public void setForward(boolean forward) {
		this.forward = forward;
	}

  public void setBorder(CBorder border) {
	// a null border is accepted as well as any Swing border
	if (null == border || border instanceof Border)
		super.setBorder((Border)border);
  }

  public void mouseDragged(MouseEvent event) {
    if (dragStart != null) {
			int where;
      Container parent = getParent();
      // The drag lines are drawn using bounds that may be shifted into the coordinates of a higher
      // ancestor, so the graphics are taken from that same ancestor once it has been found.
      Graphics graphics;
      Rectangle bounds = getBounds();
      Insets insets = getInsets();
      boolean needAdjusting = true;
      if (orientation == SwingConstants.VERTICAL) {
				where = event.getX();
				bounds.width -= (insets.left + insets.right);
				bounds.height -= (insets.top + insets.bottom);
        // Make sure we find a parent that can handle this.
        while (needAdjusting && parent.getParent() != null) {
          Rectangle parentsBounds = parent.getBounds();
          // Example: a separator at x=300 in a parent 310 wide, dragged to where=20, gives 320,
          // which exceeds 310. The search then climbs one level and shifts bounds by the parent's
          // own x and y, putting the line in the grandparent's coordinates. The loop stops at the
          // topmost ancestor in any case.
          if (bounds.x + where <= parentsBounds.width && bounds.x + dragStart.x <= parentsBounds.width) {
            needAdjusting = false;
          } else {
						parent = parent.getParent();
            bounds.x += parentsBounds.x;
            bounds.y += parentsBounds.y;
          }
        }
      } else {
				where = event.getY();
				bounds.width -= (insets.left + insets.right);
				bounds.height -= (insets.top + insets.bottom);
        while (needAdjusting && parent.getParent() != null) {
          Rectangle parentsBounds = parent.getBounds();
          if (bounds.y + where <= parentsBounds.height &&
              bounds.y + dragStart.y <= parentsBounds.height) {
            needAdjusting = false;
          } else {
						parent = parent.getParent();
            bounds.x += parentsBounds.x;
            bounds.y += parentsBounds.y;
          }
        }
      }
      graphics = parent.getGraphics();
      try {
        // In XOR mode, painting the same rectangle twice restores the pixels. The first fillRect
        // therefore erases the line drawn at the previous dragStart, and the second draws it at
        // the new position.
        graphics.setXORMode(Color.white);
        graphics.setColor(Color.black);
        if (orientation == SwingConstants.VERTICAL) {
      	  graphics.fillRect(dragStart.x + bounds.x, bounds.y, bounds.width, bounds.height);
		      graphics.fillRect(where + bounds.x, bounds.y, bounds.width, bounds.height);
          // Remembers this position so that the next drag event erases exactly this line.
          dragStart.x = where;
        } else {
      	  graphics.fillRect(bounds.x, dragStart.y + bounds.y, bounds.width, bounds.height);
		      graphics.fillRect(bounds.x, where + bounds.y, bounds.width, bounds.height);
          dragStart.y = where;
        }
      } finally {
        // The Graphics obtained from getGraphics is released here even if painting throws.
        graphics.dispose();
      }
    }
  }

  public void mouseMoved(MouseEvent event) {
    // A move with no button held ends any leftover drag state, so a later drag event draws nothing
    // until a new press.
    dragStart = null;
  }

  public void mouseEntered(MouseEvent event) {
		savedCursor = getCursor();
    setCursor(orientation == SwingConstants.HORIZONTAL  ?  northResizeCursor : eastResizeCursor);
  }

  public void mouseExited(MouseEvent event) {
    // While a drag is in progress, the resize cursor stays even if the pointer leaves the
    // separator.
    if (dragStart != null) {
      return;
    }
		if (savedCursor == null)
			savedCursor = Cursor.getDefaultCursor();
		setCursor(savedCursor);
  }

  public void mouseClicked(MouseEvent event) {
  }

  public void mousePressed(MouseEvent event) {
		dragStart = event.getPoint();
		dragOffset = orientation == SwingConstants.VERTICAL ? dragStart.x : dragStart.y;
  }

  public void mouseReleased(MouseEvent event) {
    if (dragStart != null) {
      Container parent = getParent();
      Dimension size = parent.getSize();
			int delta;
			/* correct for the position of the cursor relative to the edge of the ResizerSeparator */
			delta = (-dragOffset)
			/* add the location of the cursor */
			+ (orientation == SwingConstants.VERTICAL ? event.getX() : event.getY());
			/* take into account where the ResizerSeparator is in relation to the resizable component */
			if (!forward)
				delta = -delta;
			// Example: a press at x=2 and a release at x=42 give delta 40. With forward true, a
			// vertical separator widens the parent by 40; with forward false it narrows it by 40.
			// In the horizontal case the delta is subtracted from the height instead, and neither
			// dimension drops below 5.
			if (orientation == SwingConstants.VERTICAL) {
				size.width += delta;
	      if (size.width < 5) {
	        size.width = 5;
	      }
	    } else {
				size.height -= delta;
	      if (size.height < 5) {
	        size.height = 5;
	      }
    	}
      // Setting the preferred size as well lets a layout manager that reads preferred sizes keep
      // the new size after validation.
      parent.setSize(size);
			if (parent instanceof JComponent)
      	((JComponent)parent).setPreferredSize(size);
      /* invalidate this component */
      invalidate();
      /* invalidate its parent */
      parent.invalidate();
      /* and invalidate each ancestor up to, but not including, the top-level one */
      while (parent.getParent() != null) {
        parent.invalidate();
        parent = parent.getParent();
      }
      parent.validate();   // validate it, so changes take effect.
      // Ends the drag so that later drag events draw nothing.
      dragStart = null;
    }
  }

  /**
   * Only VERTICAL or HORIZONTAL are accepted, and only the field read by the mouse handlers
   * changes; the JSeparator orientation set in the constructor stays as it was.
   */
  public void setOrientation(int orientation) {
	if (orientation == SwingConstants.VERTICAL || orientation == SwingConstants.HORIZONTAL)
		this.orientation = orientation;
  }
}
