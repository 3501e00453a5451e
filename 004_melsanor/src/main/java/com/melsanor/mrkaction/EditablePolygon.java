/*
 * Keeps a polygon's vertices together with one Handle per vertex, whose flags decide how dragging
 * that vertex moves it and its neighbours, and lets the mouse select the shape, drag it whole or
 * drag single vertices. The mouse listener methods turn event positions into local coordinates by
 * subtracting offsetX/offsetY, find a vertex box with findHandle or the shape with hitTest, and
 * update activeIndex, dragging and the offset. Drawing goes through draw or drawOnComponent into
 * drawContents in XOR mode against the component's background, so drawing the same picture twice
 * erases it; mouseDragged relies on this to erase the old picture and draw the new one. handles[i]
 * belongs to vertex i and moveVertex, updateMidpoints and mouseMoved index it that way, so a point
 * added with addPoint alone has no handle.
 */
package com.melsanor.mrkaction;

import com.melsanor.util.Messages;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public class EditablePolygon extends java.awt.Polygon implements MouseListener, MouseMotionListener {

    /**
     * Held as an Object; drawing casts it to java.awt.Component for its Graphics and background
     * colour, and mouseMoved sets cursors on it only when it is a Component.
     */
    private Object component = null;

    /**
     * When false, drawContents draws only the outline and leaves out the vertex boxes.
     */
    boolean handlesVisible = true;

    /**
     * Only selected polygons are drawn, and vertex boxes only react to presses while selected.
     */
    private boolean selected = false;
    private boolean editable = true;

    private Color lineColor = Color.black;

    private Color fillColor = Color.black;
    private int lineWidth = 1;
    private int hitMargin = 0;
    private boolean filled = false;
    private Color highlightColor = null;

    /**
     * Shared cursors that mouseMoved puts on the component: handle cursor over a vertex box, MOVE
     * over the body, ARROW elsewhere.
     */
    private static final Cursor ARROW_CURSOR = new Cursor(Cursor.DEFAULT_CURSOR);
    private static final Cursor MOVE_CURSOR = new Cursor(Cursor.MOVE_CURSOR);
    private static final Cursor EAST_CURSOR = new Cursor(Cursor.E_RESIZE_CURSOR);
    private static final Cursor NORTH_CURSOR = new Cursor(Cursor.N_RESIZE_CURSOR);

    // Could we hide this better?
    
    private Handle[] handles;

    /**
     * Handle flags; LOCK_X and LOCK_Y make moveVertex copy that coordinate from the drag point.
     * These values overlap with the style and hit flags below, but each set goes into a different
     * field.
     */
    public static final int LOCK_X = 0x0001;
    public static final int LOCK_Y = 0x0002;

    /**
     * An ADJUST flag makes the next or previous vertex, wrapping around the ends, take the moved
     * vertex's x or y, so right-angled edges stay axis-aligned.
     */
    public static final int ADJUST_NEXT_X = 0x0010;
    public static final int ADJUST_NEXT_Y = 0x0020;

    public static final int ADJUST_PREV_X = 0x0100;
    public static final int ADJUST_PREV_Y = 0x0200;

    /**
     * A vertex with this flag is set by updateMidpoints halfway between its two neighbours,
     * whatever it was dragged to.
     */
    public static final int MIDPOINT_FLAG = 0x1000;

    /**
     * Bit set of the FLAG_ style values below, read by drawContents.
     */
    private int styleFlags;

    /** Draw the elements of the path as a fillable polygon. */
    public static final int FLAG_FILL = 0x0001;
    /** Draw the elements of the path as just segments */
    public static final int FLAG_OUTLINE = 0x0002;
    /** Draw a faint outline around the shadow elements */
    public static final int FLAG_SHADOW = 0x0010;
    /** Draw a fat line along the elements of the path. */
    public static final int FLAG_THICK = 0x0020;
    /**
     * Draws the outline three pixels wide; drawContents tests it after FLAG_THICK, so it wins when
     * both are set.
     */
    public static final int FLAG_THICKER = 0x0040;

    /**
     * Default handles follow the drag point on both axes and get the MOVE cursor.
     */
    private static final int HANDLE_DEFAULT_FLAG = LOCK_X | LOCK_Y;
    private static final int HANDLE_BOX_SIZE = 8;
    private static final int HANDLE_DRAW_SIZE = 8;
    private static final int HANDLE_RADIUS = HANDLE_BOX_SIZE / 2;
    /**
     * 8 - 8 / 2 = 4, so getHandleRect places the 8 pixel box from x - 4 to x + 4, centred on the
     * vertex.
     */
    private static final int HANDLE_MARGIN = HANDLE_DRAW_SIZE - HANDLE_BOX_SIZE / 2;

    /**
     * Hit flags for hitTest: FILLED_FLAG counts points inside the area, CLOSED_FLAG lets
     * hitOutline test near the edge.
     */
    public static final int CLOSED_FLAG = 0x0001;
    public static final int FILLED_FLAG = 0x0002;

    private int hitFlags; 
    
    /**
     * Creates an empty polygon.
     */
    public EditablePolygon() {
        super();
        selected = false;
        editable = true;
        styleFlags = FLAG_SHADOW | FLAG_OUTLINE;
        // New polygons are hit both inside and near the outline.
        hitFlags = CLOSED_FLAG | FILLED_FLAG;
        component = null;

        // Starting handle capacity; appendHandle and insertVertex enlarge it as vertices are
        // added.
        handles = new Handle[4];

    }

    public void setComponent(Object component) {
        this.component = component;
    }

    public Object getComponent() {
        return component;
    }

    public void setHandlesVisible(boolean state) {
        handlesVisible = state;
    }

    /**
     * Sets the selection state.
     */
    public void setSelected(boolean state) {
        // A polygon that is not editable can never change its selection state, so it stays
        // unselected and undrawn unless it was selected before editing was turned off.
        if (isEditable()) {
            selected = state;
        }
    }

    /**
     * @return the selection state.
     */
    public boolean isSelected() {
        return selected;
    }

    /**
     * Sets whether the polygon may be edited.
     */
    public void setEditable(boolean state) {
        editable = state;
    }

    /**
     * @return whether the polygon may be edited.
     */
    public boolean isEditable() {
        return editable;
    }
    
    public void setLineColor(Color c) {
        lineColor = c;
    }

    public Color getLineColor() {
        return lineColor;
    }

    public void setFillColor(Color c) {
        fillColor = c;
    }

    public Color getFillColor() {
        return fillColor;
    }

    public void setLineWidth(int w) {
        lineWidth = w;
    }

    public int getLineWidth() {
        return lineWidth;
    }

    public void setHitMargin(int m) {
        hitMargin = m;
    }

    public int getHitMargin() {
        return hitMargin;
    }

    public void setFilled(boolean f) {
        filled = f;
    }

    public boolean isFilled() {
        return filled;
    }

    public void setHighlightColor(Color c) {
        highlightColor = c;
    }

    public Color getHighlightColor() {
        return highlightColor;
    }

    /**
     * Runs after addPoint, so npoints already counts the new vertex and its handle goes at npoints
     * - 1. When full the array grows to twice the point count, e.g. length 4 and a fifth point
     * gives a new array of 10 with the first 4 handles copied over.
     */
    private void appendHandle(Handle h) {
        if (handles.length < npoints) {
            Handle[] oldhandles = handles;
            handles = new Handle[2 * npoints];
            System.arraycopy(oldhandles, 0, handles, 0, npoints - 1);
        }

        handles[npoints - 1] = h;

    }

    private void addHandle(int flags) {
        appendHandle(new Handle(flags));
    }

    private void addHandleWithCursor(int flags, Cursor c) {
        appendHandle(new Handle(flags, c));
    }

    /**
     * Adds the point first so appendHandle sees the updated npoints; both arrays then hold the
     * vertex at the same index.
     */
    public void addVertex(Point p, int flags) {
        addPoint(p.x, p.y);
        addHandle(flags);
    }

    public void addVertexWithCursor(Point p, int flags, Cursor c) {
        addPoint(p.x, p.y);
        addHandleWithCursor(flags, c);
    }

    public void appendVertex(Point p) {
        addVertex(p,HANDLE_DEFAULT_FLAG);
    }

    /**
     * Only the point count is reset; the old handles stay in the array and are overwritten as new
     * vertices are appended.
     */
    public void clear() {
        setOffset(0, 0);
        npoints = 0;
    }
    
    // Moves a vertex and adjusts its neighbours according to the handle flags.

    public void moveVertex(int i, Point p) {
        // Neighbours are read before this vertex changes, so the ADJUST tests compare against
        // their old positions.
        Point nextPoint;
        if (i < npoints - 1) {
            nextPoint = new Point(xpoints[i + 1], ypoints[i + 1]);
        } else {
            nextPoint = new Point(xpoints[0], ypoints[0]);
        }

        Point prevPoint;
        if (i > 0) {
            prevPoint = new Point(xpoints[i - 1], ypoints[i - 1]);
        } else {
            prevPoint = new Point(xpoints[npoints - 1], ypoints[npoints - 1]);
        }

        if (handles[i].hasFlag(LOCK_X)) {
            xpoints[i] = p.x;
        }

        if (handles[i].hasFlag(LOCK_Y)) {
            ypoints[i] = p.y;
        }
        
        // It would be more efficient to handle these cases
        // explicitly

        if (handles[i].hasFlag(ADJUST_NEXT_X) && nextPoint.x != p.x) {
            if (i < npoints - 1) {
                moveVertex(i+1, new Point(p.x, nextPoint.y));
            } else {
                moveVertex(0, new Point(p.x, nextPoint.y));
            }
        }

        if (handles[i].hasFlag(ADJUST_NEXT_Y) && nextPoint.y != p.y) {
            if (i < npoints - 1) {
                moveVertex(i+1, new Point(nextPoint.x, p.y));
            } else {
                moveVertex(0, new Point(nextPoint.x, p.y));
            }
        }

        if (handles[i].hasFlag(ADJUST_PREV_X) && prevPoint.x != p.x) {
            if (i > 0) {
                moveVertex(i-1, new Point(p.x, prevPoint.y));
            } else {
                moveVertex(npoints-1, new Point(p.x, prevPoint.y));
            }
        }

        if (handles[i].hasFlag(ADJUST_PREV_Y) && prevPoint.y != p.y) {
            if (i > 0) {
                moveVertex(i-1, new Point(prevPoint.x, p.y));
            } else {
                moveVertex(npoints-1, new Point(prevPoint.x, p.y));
            }
        }
    }

    /**
     * Runs in index order, so a midpoint vertex moved earlier in the loop is already at its new
     * place when a later vertex reads it. Integer division truncates, e.g. neighbours (0,0) and
     * (5,10) give (2,5).
     */
    private void updateMidpoints() {
        for (int i=0; i<npoints ; i++) {
            Point nextPoint;
            if (i < npoints - 1) {
                nextPoint = new Point(xpoints[i + 1], ypoints[i + 1]);
            } else {
                nextPoint = new Point(xpoints[0], ypoints[0]);
            }
            Point prevPoint;
            if (i > 0) {
                prevPoint = new Point(xpoints[i - 1], ypoints[i - 1]);
            } else {
                prevPoint = new Point(xpoints[npoints - 1], ypoints[npoints - 1]);
            }
            if (handles[i].hasFlag(MIDPOINT_FLAG)) {
                xpoints[i] = prevPoint.x + (nextPoint.x - prevPoint.x) / 2;
                ypoints[i] = prevPoint.y + (nextPoint.y - prevPoint.y) / 2;
            }
        }
    }

    /**
     * Rebuilds the point arrays through a temporary Polygon: the first pos points, then p, then
     * the rest. For example with 3 points and pos 1 the result is p0, p, p1, p2, and the handles
     * are copied the same way with a new default handle at index 1. pos must be between 0 and
     * npoints, or the Polygon constructor or arraycopy throws.
     */
    public void insertVertex(Point p, int pos) {
        Polygon tmp = new Polygon(xpoints, ypoints, pos);
        tmp.addPoint(p.x, p.y);
        for (int i = pos; i < npoints; i++) {
            tmp.addPoint(xpoints[i], ypoints[i]);
        }
        xpoints = null;
        ypoints = null;
        xpoints = tmp.xpoints;
        ypoints = tmp.ypoints;
        npoints = tmp.npoints;
        // Keeps the current capacity when it is already large enough, otherwise sizes the array to
        // the new point count.
        Handle[] newHandles = new Handle[Math.max(handles.length, npoints)];
        System.arraycopy(handles, 0, newHandles, 0, pos);
        newHandles[pos] = new Handle(HANDLE_DEFAULT_FLAG);
        System.arraycopy(handles, pos, newHandles, pos + 1, npoints - 1 - pos);
        handles = newHandles;
    }

    /**
     * Clearing the cached bounds makes getBounds recompute them from the current points, which
     * moveVertex and updateMidpoints change without resetting the cache; the drag offset is then
     * added to the result.
     */
    public Rectangle getTranslatedBounds() {
        bounds = null;
        Rectangle result = getBounds();
        result.x += offsetX;
        result.y += offsetY;
        return result;
    }

    /**
     * Index of the vertex being dragged, or -1 when no vertex is dragged.
     */
    int activeIndex = -1;
    /**
     * Where a whole-shape drag started and where the mouse is now; mouseDragged sets the offset to
     * their difference.
     */
    Point dragOrigin = new Point();
    Point dragCurrent = new Point();
    boolean dragging;

    /**
     * Translation applied when drawing and removed from mouse positions, so vertices are stored
     * untranslated; e.g. offset (5,2) draws vertex (10,10) at (15,12).
     */
    int offsetX = 0;
    int offsetY = 0;

    public void setOffset(Point p) {
        setOffset(p.x,p.y);
    }

    public void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }
    
    /**
     * With a given Graphics, the component must be a java.awt.Component, since its background is
     * read for XOR mode; with null, the component's own Graphics is used instead.
     */
    public void draw(Graphics g) {
        if (g != null) {
            g.setColor(lineColor);
            // Use the XOR mode
            g.setXORMode(((java.awt.Component)component).getBackground());
            drawContents(g);
        } else {
            drawOnComponent();
        }
    }

    /**
     * Gets a fresh Graphics from the component and disposes it in finally even if drawing throws;
     * without a Component only an error message is reported.
     */
    public void drawOnComponent() {
        Graphics g = null;
        if (component != null && component instanceof java.awt.Component) {
            g = ((java.awt.Component) component).getGraphics();
            try {
                g.setColor(lineColor);
                // Use the XOR mode
                g.setXORMode(((java.awt.Component)component).getBackground());
                drawContents(g);
            } finally {
                g.dispose();
            }
        } else {
            Messages.error("Don't know how to draw with no graphics");
        }
    }

    /**
     * Draws nothing unless selected. Midpoints are brought up to date first so the outline and
     * boxes show their derived positions, and the translation and colour are restored afterwards
     * for the caller.
     */
    public void drawContents(Graphics g) {

        if (!isSelected()) {
            return;
        }

        updateMidpoints();

        Color tmp = g.getColor();
        g.setColor(getLineColor());
        g.translate(offsetX, offsetY);

        // The width is 1 pixel by default, 2 with FLAG_THICK and 3 with FLAG_THICKER.
        if ((styleFlags & FLAG_OUTLINE) != 0) {
            int widen = 1;
            if ((styleFlags & FLAG_THICK) != 0) widen = 2;
            if ((styleFlags & FLAG_THICKER) != 0) widen = 3;
            drawThickOutline(g, 1 * widen);
        }

        if (handlesVisible) {
            for (int i = 0; i < npoints; i++) {
                Rectangle r = getHandleRect(i);
                g.fillRect(r.x, r.y, r.width, r.height);
                if (i == npoints - 1) {
                    g.fillRect(r.x, r.y, r.width, r.height);
                    g.fillRect(r.x, r.y, r.width, r.height);
                }
            }
        }

        g.translate(-offsetX, -offsetY);
        g.setColor(tmp);

    }

    private Rectangle getHandleRect(int i) {
        Rectangle r = new Rectangle();
        r.x = xpoints[i] - HANDLE_MARGIN;
        r.y = ypoints[i] - HANDLE_MARGIN;
        r.width = HANDLE_BOX_SIZE;
        r.height = HANDLE_BOX_SIZE;
        return r;
    }
    
    /**
     * Draws the polygon w times, shifted by one pixel diagonally each time, and leaves the origin
     * where it was. For w = 3 it shifts by -2, draws at -1, 0 and +1, and the final shift of -1
     * brings the net translation back to 0.
     */
    private void drawThickOutline(Graphics g, int w) {
        g.translate(-(w+1)/ 2, -(w + 1) / 2);
        for (int i = 0; i < w; i++) {
            g.translate(1, 1);
            g.drawPolygon(this);
        }
        g.translate(-w / 2, -w / 2);
    }

    public void setStyleFlags(int flags) {
        styleFlags = flags;
    }
    
    public int getStyleFlags() {
        return styleFlags;
    }

    /**
     * Converts from component coordinates to the polygon's own coordinates by removing the drag
     * offset.
     */
    private Point toLocalPoint(MouseEvent e) {
        return new Point(e.getX() - offsetX, e.getY() - offsetY);
    }

    public void setHitFlags(int nFlags) {
        hitFlags = nFlags;
    }

    public int getHitFlags() {
        return hitFlags;
    }
    /**
     * A vertex is being dragged whenever activeIndex is not -1.
     */
    protected boolean hasActiveHandle() {
        if (activeIndex == -1) {
            return false;
        }
        return true;
    }


    /**
     * Check whether the shape contains the point.
     * This is a virtual method. It allows different shapes to implement
     * their own hit test.
     *
     * @param location In local coordinates.
     */
    public boolean hitTest(Point location) {
        // Points inside the area count only when FILLED_FLAG is set; otherwise only the outline
        // test can succeed.
        if ((getHitFlags() & FILLED_FLAG) != 0 && contains(location.x, location.y)) {
            return true;
        }
        if (hitOutline(location)) {
            return true;
        }
        return false;
    }

    /**
     * Reports a hit when any of the four points two pixels away diagonally lies inside the
     * polygon. It needs CLOSED_FLAG and at least two vertices; with fewer the loop does not run
     * and the result is false.
     */
    public boolean hitOutline(Point location) {
        // Only closed shapes are tested against their outline
        if ((getHitFlags() & CLOSED_FLAG) == 0) {
            return false;
        }
        // Check the outline
        Point p = new Point();
        for (int i = 0; i < npoints - 1; i++) {
            p.x = location.x - 2;
            p.y = location.y - 2;
            if (contains(p)) {
                return true;
            }
            p.x = location.x + 2;
            p.y = location.y - 2;
            if (contains(p)) {
                return true;
            }
            p.x = location.x + 2;
            p.y = location.y + 2;
            if (contains(p)) {
                return true;
            }
            p.x = location.x - 2;
            p.y = location.y + 2;
            if (contains(p)) {
                return true;
            }
        }
        return false;

    }

    /**
     * Returns the lowest index whose vertex box holds p, so where boxes overlap the earlier vertex
     * wins; -1 means none.
     */
    private int findHandle(Point p) {
        for (int i = 0; i < npoints; i++) {
            if (getHandleRect(i).contains(p.x, p.y)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Events already consumed by another listener are ignored. A vertex box only grabs the press
     * when the shape is selected; a press on the body of an already selected shape starts a
     * whole-shape drag, while the first press on it only selects it, and a press elsewhere
     * deselects.
     */
    public void mousePressed(MouseEvent e) {
        if (e.isConsumed()) {
            return;
        }
        Point localPoint = toLocalPoint(e);
        dragging = false;
        activeIndex = -1;

        int i = findHandle(localPoint);
        if (i != -1 && isSelected()) {
            activeIndex = i;
        } else {
            if (hitTest(localPoint)) {
                if (isSelected()) {
                    dragOrigin.x = dragCurrent.x = localPoint.x;
                    dragOrigin.y = dragCurrent.y = localPoint.y;
                    dragging = true;
                }
                setSelected(true);
            } else {
                setSelected(false);
            }
        }
        
    }

    /**
     * Ends both kinds of drag; the offset reached stays in effect.
     */
    public void mouseReleased(MouseEvent e) {
        if (e.isConsumed()) {
            return;
        }
        // All we care about is knowing we're done dragging
        dragging = false;
        activeIndex = -1;
        return;
    }

    /**
     * A click can select the shape but never deselects it.
     */
    public void mouseClicked(MouseEvent e) {
        if (e.isConsumed()) {
            return;
        }
        Point p = toLocalPoint(e);
        if (hitTest(p)) {
            setSelected(true);
        }
        dragging = false;
        activeIndex = -1;
    }

    /**
     * The first drawOnComponent erases the old XOR picture and the second draws the new one. A
     * whole-shape drag sets the offset to the mouse travel, e.g. origin (10,10) and mouse at
     * (15,12) give offset (5,2); a vertex drag moves the active vertex to the local mouse point
     * and then recomputes midpoints.
     */
    public void mouseDragged(MouseEvent e) {
        if (e.isConsumed()) {
            return;
        }
        drawOnComponent();

        dragCurrent.x = e.getX();
        dragCurrent.y = e.getY();

        if (dragging) {
            offsetX = dragCurrent.x - dragOrigin.x;
            offsetY = dragCurrent.y - dragOrigin.y;
        }

        if (activeIndex != -1) {
            dragCurrent = toLocalPoint(e);
            moveVertex(activeIndex, dragCurrent);
            updateMidpoints();
        }

        drawOnComponent();

        return;
    }

    /**
     * Shows the handle's own cursor over a vertex box, the move cursor over the body and the arrow
     * elsewhere; without a Component nothing changes.
     */
    public void mouseMoved(MouseEvent e) {
        if (e.isConsumed()) {
            return;
        }
        // Friendly Cursor Handling.
        Point p = toLocalPoint(e);
        int i = findHandle(p);
        if (i != -1) {
            if (component instanceof java.awt.Component) {
                ((java.awt.Component) component).setCursor(handles[i].getCursor());
            }
        } else {
            if (hitTest(p)) {
                if (component instanceof java.awt.Component) {
                    ((java.awt.Component) component).setCursor(MOVE_CURSOR);
                }
            } else {
                if (component instanceof java.awt.Component) {
                    ((java.awt.Component) component).setCursor(ARROW_CURSOR);
                }
            }
        }
    }


    public void mouseEntered(MouseEvent e) {
        return;
    }
    public void mouseExited(MouseEvent e) {
        return;
    }

    /**
     * Per-vertex drag rules: a bit set of the LOCK, ADJUST and MIDPOINT flags, plus the cursor
     * shown over the vertex.
     */
    private static class Handle {
        private int flags;
        private Cursor cursor;
        public Handle(int flags, Cursor c) {
            this.flags = flags;
            this.cursor = c;
        }
        // Picks the cursor from the flags.
        public Handle(int flags) {
            // Both LOCK flags give MOVE, LOCK_X alone gives the east-west cursor, LOCK_Y alone the
            // north-south one, and with neither the cursor stays null.
            this.flags = flags;
            if (((this.flags & LOCK_X) != 0) &&
                ((this.flags & LOCK_Y) != 0)) {
                cursor = MOVE_CURSOR;
            } else {
                if ((this.flags & LOCK_X) != 0) {
                    cursor = EAST_CURSOR;
                } 
                if ((this.flags & LOCK_Y) != 0) {
                    cursor = NORTH_CURSOR;
                }
            }
        }
        
        public boolean hasFlag(int flag) {
            return (flags & flag) != 0;
        }

        public Cursor getCursor() {
            return cursor;
        }

        public void setCursor(Cursor c) {
            cursor = c;
        }
    }

}
