package com.melsanor.mrkaction;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * A rectangle edited with the mouse on a component: a press outside the rectangle drags out a new
 * one (rubber band), a press inside moves it when movable, a press on a handle resizes it when
 * resizable. The rectangle is drawn in XOR mode, so drawing it twice erases it.
 * Handles are numbered NW, N, NE, E, SE, S, SW, W; bit i of the handle mask enables handle i.
 */
public class RectEntity implements MouseListener, MouseMotionListener {

    private static final int HANDLE_SIZE = 6;
    /**
     * Edit state between press and release: NONE when idle, otherwise the kind of drag in
     * progress.
     */
    private static final int NONE = 0, CREATE = 1, MOVE = 2, RESIZE = 3;

    private Rectangle rect = null;
    private Component component = null;
    private Color color = Color.black;
    private int lineWidth = 1;
    private boolean movable = true;
    private boolean resizable = true;
    private boolean editable = true;
    private boolean filled = false;
    /**
     * All eight handles are enabled; a mask of 0x05 would keep only NW and NE.
     */
    private int handleMask = 0xFF;

    private int mode = NONE;
    private int handle = -1;
    private Point anchor = null;
    private Point last = null;

    public RectEntity() {
        super();
    }

    public void setMovable(boolean movable) {
        this.movable = movable;
    }

    public void setResizable(boolean resizable) {
        this.resizable = resizable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setFilled(boolean filled) {
        this.filled = filled;
    }

    public void setLineWidth(int lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public void setHandleMask(int handleMask) {
        this.handleMask = handleMask;
    }

    /** Sets the component the rectangle is drawn on while it is edited. */
    public void setComponent(Component component) {
        this.component = component;
    }

    public void setDrawingComponent(Component component) {
        setComponent(component);
    }

    public void setRectangle(Rectangle r) {
        // Stored as a copy, so editing never changes the caller's rectangle.
        rect = (r == null) ? null : new Rectangle(r);
    }

    /** Returns a copy of the rectangle, or null if none is set. */
    public Rectangle getRectangle() {
        return (rect == null) ? null : new Rectangle(rect);
    }

    /** True while a new rectangle is dragged out. */
    public boolean isCreating() {
        return mode == CREATE;
    }

    /** Draws the rectangle (and its handles when resizable) in XOR mode on g. */
    public void draw(Graphics g) {
        if (g == null || rect == null) {
            return;
        }
        g.setColor(color);
        // XOR against the background lets a second identical draw erase the first; without a
        // component no XOR mode is set here.
        if (component != null) {
            g.setXORMode(component.getBackground());
        }
        Rectangle r = normalized(rect);
        if (filled) {
            g.fillRect(r.x, r.y, r.width, r.height);
        } else {
            // Thick outlines are drawn as nested one-pixel rectangles, each inset by one more
            // pixel.
            for (int i = 0; i < lineWidth; i++) {
                g.drawRect(r.x + i, r.y + i, r.width - 2 * i, r.height - 2 * i);
            }
        }
        // Handles are left out while a new rectangle is dragged, so they appear only after
        // release.
        if (resizable && editable && mode != CREATE) {
            Point[] p = handlePoints(r);
            for (int i = 0; i < p.length; i++) {
                if ((handleMask & (1 << i)) != 0) {
                    g.fillRect(p[i].x - HANDLE_SIZE / 2, p[i].y - HANDLE_SIZE / 2, HANDLE_SIZE, HANDLE_SIZE);
                }
            }
        }
        // Restores paint mode so the caller's graphics is not left in XOR mode.
        g.setPaintMode();
    }

    private void drawOnComponent() {
        if (component == null) {
            return;
        }
        Graphics g = component.getGraphics();
        // getGraphics() returns null while the component is not displayable, and nothing is drawn
        // then.
        if (g == null) {
            return;
        }
        try {
            draw(g);
        } finally {
            g.dispose();
        }
    }

    private static Rectangle normalized(Rectangle r) {
        Rectangle n = new Rectangle(r);
        if (n.width < 0) {
            n.x += n.width;
            n.width = -n.width;
        }
        if (n.height < 0) {
            n.y += n.height;
            n.height = -n.height;
        }
        return n;
    }

    private static Point[] handlePoints(Rectangle r) {
        int x1 = r.x, y1 = r.y, x2 = r.x + r.width, y2 = r.y + r.height;
        int xm = r.x + r.width / 2, ym = r.y + r.height / 2;
        // The order matches the handle numbers: rectangle (10, 20, 30, 40) gives N at (25, 20) and
        // SE at (40, 60).
        return new Point[] { new Point(x1, y1), new Point(xm, y1), new Point(x2, y1), new Point(x2, ym),
                new Point(x2, y2), new Point(xm, y2), new Point(x1, y2), new Point(x1, ym) };
    }

    private int findHandle(Point p) {
        if (rect == null || !resizable) {
            return -1;
        }
        Point[] h = handlePoints(normalized(rect));
        for (int i = 0; i < h.length; i++) {
            // A press is on a handle when it lies within 3 pixels of the handle's centre on each
            // axis.
            if ((handleMask & (1 << i)) != 0 && Math.abs(h[i].x - p.x) <= HANDLE_SIZE / 2
                    && Math.abs(h[i].y - p.y) <= HANDLE_SIZE / 2) {
                return i;
            }
        }
        return -1;
    }

    public void mousePressed(MouseEvent e) {
        if (e.isConsumed() || !editable) {
            return;
        }
        Point p = e.getPoint();
        last = p;
        handle = findHandle(p);
        if (handle >= 0) {
            // Normalized first so that the handle numbers refer to the true corners during the
            // resize.
            rect = normalized(rect);
            mode = RESIZE;
        } else if (rect != null && movable && normalized(rect).contains(p)) {
            mode = MOVE;
        } else {
            // Erases the old rectangle before the new one replaces it; with none set this draws
            // nothing.
            drawOnComponent();
            anchor = p;
            rect = new Rectangle(p.x, p.y, 0, 0);
            mode = CREATE;
            drawOnComponent();
        }
    }

    public void mouseDragged(MouseEvent e) {
        if (e.isConsumed() || mode == NONE) {
            return;
        }
        Point p = e.getPoint();
        // Each drag erases the previous outline, changes the rectangle, then draws it again; the
        // two draws must stay paired.
        drawOnComponent();
        if (mode == CREATE) {
            rect.setBounds(anchor.x, anchor.y, p.x - anchor.x, p.y - anchor.y);
        } else if (mode == MOVE) {
            // Moves by the step since the last event, not since the press.
            rect.translate(p.x - last.x, p.y - last.y);
        } else {
            int x1 = rect.x, y1 = rect.y, x2 = rect.x + rect.width, y2 = rect.y + rect.height;
            // west side: NW, SW, W; east side: NE, E, SE; north: NW, N, NE; south: SE, S, SW
            if (handle == 0 || handle == 6 || handle == 7) x1 = p.x;
            if (handle == 2 || handle == 3 || handle == 4) x2 = p.x;
            if (handle == 0 || handle == 1 || handle == 2) y1 = p.y;
            if (handle == 4 || handle == 5 || handle == 6) y2 = p.y;
            // Dragging across the opposite side gives a negative size until release normalizes it.
            rect.setBounds(x1, y1, x2 - x1, y2 - y1);
        }
        last = p;
        drawOnComponent();
    }

    public void mouseReleased(MouseEvent e) {
        if (e.isConsumed() || mode == NONE) {
            return;
        }
        // Erases while the mode is unchanged, so the erase matches the last drawing, which has no
        // handles during CREATE.
        drawOnComponent();
        rect = normalized(rect);
        mode = NONE;
        handle = -1;
        // Redrawn after the mode is NONE, so the finished rectangle shows its handles.
        drawOnComponent();
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mouseMoved(MouseEvent e) {
    }
}
