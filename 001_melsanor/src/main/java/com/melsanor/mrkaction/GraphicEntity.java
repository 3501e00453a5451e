package com.melsanor.mrkaction;

import com.melsanor.util.Messages;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * Selectable polygon that gives visual feedback and can be moved or
 * reshaped with the mouse.
 *
 * FLAG_MOVE_X lets a vertex follow the mouse horizontally.
 * FLAG_MOVE_Y lets a vertex follow the mouse vertically.
 * FLAG_ALIGN_H / FLAG_ALIGN_V move the next vertex to the same x / y.
 * FLAG_LINK_X / FLAG_LINK_Y move the previous vertex to the same x / y.
 * FLAG_MIDPOINT keeps a vertex midway between its neighbours.
 *
 * HIT_BORDER indicates that the user must click near the border to select the entity.
 * HIT_INTERIOR indicates that the user may click within the region to select the entity.
 */
public class GraphicEntity
    extends Polygon
    implements MouseListener, MouseMotionListener {

    private Object m_owner;

    /** Draw the handles or not */
    boolean        m_handleVisible = true;

    /** selected or not */
    private boolean m_selected;

    /** selectable or not */
    private boolean m_selectable;

    /** The border color. */
    private Color   m_borderColor;

    private Color m_color;
    private int   m_weight;
    private int   m_style = 0;
    private boolean m_isFilled;
    private Color m_fillingColor;

    private static final Cursor DEFAULT_CURSOR   = new Cursor(
        Cursor.DEFAULT_CURSOR);
    private static final Cursor MOVE_CURSOR      = new Cursor(
        Cursor.MOVE_CURSOR);
    private static final Cursor E_RESIZE_CURSOR  = new Cursor(
        Cursor.E_RESIZE_CURSOR);
    private static final Cursor N_RESIZE_CURSOR  = new Cursor(
        Cursor.N_RESIZE_CURSOR);

    private VertexAttribute[] m_vertexAttributes;

    public static final int FLAG_MOVE_X    = 0x00000001;
    public static final int FLAG_MOVE_Y    = 0x00000002;
    public static final int FLAG_ALIGN_H   = 0x00000010;
    public static final int FLAG_ALIGN_V   = 0x00000020;
    public static final int FLAG_LINK_X    = 0x00000100;
    public static final int FLAG_LINK_Y    = 0x00000200;
    public static final int FLAG_MIDPOINT  = 0x00001000;

    /**
     * Border drawing flags (BORDER_*).
     */
    private int m_borderMask;
    public static final int BORDER_OUTLINE = 0x00000001;

    public static final int BORDER_THICK  = 0x00000002;
    public static final int BORDER_DASHED = 0x00000010;
    public static final int BORDER_DOTTED = 0x00000020;
    public static final int BORDER_EXTRA  = 0x00000040;

    private static final int HANDLE_HIT_BORDER = 1;
    private static final int HANDLE_SIZE = 8;
    private static final int HIT_SIZE = 8;
    private static final int HANDLE_HALF = HANDLE_SIZE / 2;
    private static final int HIT_HALF = HIT_SIZE / 2;

    /**
     * HIT_BORDER indicates that the user must click near the border to select
     * the entity, HIT_INTERIOR indicates that the user may click within the region
     * to select the entity
     */
    public static final int HIT_BORDER   = 1;
    public static final int HIT_INTERIOR = 0x00000002;
    private int m_hitMask;

    /** A flag indicates that the entity is moving. */
    boolean m_moving;

    /** Index of the vertice being resized */
    int     m_resizing  = -1;

    /** Starting and ending point of the mouse movement. */
    Point   m_pFrom = new Point();
    Point   m_pTo   = new Point();

    int m_xShift = 0, m_yShift = 0;

    /**
     * Construct an empty <code>GraphicEntity</code>.
     */
    public GraphicEntity() {
        super();
        m_selected = false;
        m_selectable = true;
        m_borderMask = BORDER_THICK | BORDER_DASHED;
        m_hitMask = HIT_BORDER | HIT_INTERIOR;
        m_owner   = null;
        // Starts with room for 4 vertex attributes; appendAttribute grows the array as points are
        // added.
        m_vertexAttributes = new VertexAttribute[4];
        m_borderColor = Color.black;
        m_color = Color.black;
        m_weight = 1;
        m_isFilled = false; //no fill by default
        m_fillingColor = null; //no filling color by default
    }

    public void setOwner(Object owner) {
        m_owner = owner;
    }

    public Object getOwner() {
        return m_owner;
    }

    public void setHandleVisible(boolean visible) {
        m_handleVisible = visible;
    }

    public void setSelected(boolean selected) {
        if (isSelectable()) {
            m_selected = selected;
        }
    }

    public boolean isSelected() {
        return m_selected;
    }

    public void setSelectable(boolean selectable) {
        m_selectable = selectable;
    }

    public boolean isSelectable() {
        return m_selectable;
    }

    public void setBorderColor(Color color) {
        m_borderColor = color;
    }

    public Color getBorderColor() {
        return m_borderColor;
    }

    public void setColor(Color color) {
        m_color = color;
    }

    public Color getColor() {
        return m_color;
    }

    public void setWeight(int weight) {
        m_weight = weight;
    }

    public int getWeight() {
        return m_weight;
    }

    public void setStyle(int style) {
        m_style = style;
    }

    public int getStyle() {
        return m_style;
    }

    public void setFilled(boolean isFilled) {
        m_isFilled = isFilled;
    }

    public boolean isFilled() {
        return m_isFilled;
    }

    public void setFillingColor(Color fillingColor) {
        m_fillingColor = fillingColor;
    }

    public Color getFillingColor() {
        return m_fillingColor;
    }

    /**
     * Called right after addPoint, so npoints already counts the new point. When full, the array
     * doubles to 2 * npoints and the npoints - 1 older entries are copied over.
     */
    private void appendAttribute(final VertexAttribute attr) {
        if (m_vertexAttributes.length < npoints) {
            VertexAttribute[] array = new VertexAttribute[npoints * 2];
            System.arraycopy(m_vertexAttributes, 0, array, 0, npoints-1);
            m_vertexAttributes = array;
        }
        m_vertexAttributes[npoints - 1] = attr;
    }

    private void appendVertex(final int flags) {
        appendAttribute(new VertexAttribute(flags));
    }

    private void appendVertexCursor(final int flags, final Cursor cursor) {
        appendAttribute(new VertexAttribute(flags, cursor));
    }

    public void addVertex(final Point pt, final int flags) {
        addPoint(pt.x, pt.y);
        appendVertex(flags);
    }

    public void addVertexWithCursor(final Point pt, final int flags, final Cursor cursor) {
        addPoint(pt.x, pt.y);
        appendVertexCursor(flags, cursor);
    }

    public void addMovableVertex(final Point pt) {
        addVertex(pt, FLAG_MOVE_X | FLAG_MOVE_Y);
    }

    /**
     * Points are dropped by count only, and attribute entries stay until they are overwritten. The
     * shift is reset as well.
     */
    public void clearVertices() {
        setShift(0, 0);
        npoints = 0;
    }

    /**
     * fix a vertice on one of the aligned vertices.
     * When a vertice is moved, the aligned vertices
     * are moved too or not depending on FLAG_ALIGN.
     */
    public void moveVertex(final int index, final Point pt) {
        Point prev, next;
        if (index < npoints-1) {
            next = new Point(xpoints[index+1], ypoints[index+1]);
        } else {
            next = new Point(xpoints[0], ypoints[0]);
        }
        if (index > 0) {
            prev = new Point(xpoints[index-1], ypoints[index-1]);
        } else {
            prev = new Point(xpoints[npoints-1], ypoints[npoints-1]);
        }

        if (m_vertexAttributes[index].hasFlag(FLAG_MOVE_X)) {
            xpoints[index] = pt.x;
        }

        if (m_vertexAttributes[index].hasFlag(FLAG_MOVE_Y)) {
            ypoints[index] = pt.y;
        }
        bounds = null;

        if (m_vertexAttributes[index].hasFlag(FLAG_ALIGN_H)) {
            if(next.x != pt.x) {
                if (index < npoints-1) {
                    moveVertex(index + 1, new Point(pt.x, next.y));
                } else {
                    moveVertex(0, new Point(pt.x, next.y));
                }
            }
        }
        if (m_vertexAttributes[index].hasFlag(FLAG_ALIGN_V)) {
            if (next.y != pt.y) {
                if (index < npoints-1) {
                    moveVertex(index + 1, new Point(next.x, pt.y));
                } else {
                    moveVertex(0, new Point(next.x, pt.y));
                }
            }
        }
        if (m_vertexAttributes[index].hasFlag(FLAG_LINK_X)) {
            if (prev.x != pt.x) {
                if (index > 0) {
                    moveVertex(index - 1, new Point(pt.x, prev.y));
                } else {
                    moveVertex(npoints - 1, new Point(pt.x, prev.y));
                }
            }
        }
        if (m_vertexAttributes[index].hasFlag(FLAG_LINK_Y)) {
            if (prev.y != pt.y) {
                if (index > 0) {
                    moveVertex(index - 1, new Point(prev.x, pt.y));
                } else {
                    moveVertex(npoints - 1, new Point(prev.x, pt.y));
                }
            }
        }
    }

    /**
     * Runs in index order and writes back into the arrays, so a midpoint sees neighbours that were
     * already adjusted earlier in the same pass. For example, neighbours at x = 10 and x = 21 put
     * the vertex at 10 + 11 / 2 = 15.
     */
    private void applyMidpoints() {
        Point prev, next;
        for (int i = 0; i < npoints; ++i) {
            if (i < npoints - 1) {
                next = new Point(xpoints[i + 1], ypoints[i + 1]);
            } else {
                next = new Point(xpoints[0], ypoints[0]);
            }
            if (i > 0) {
                prev = new Point(xpoints[i - 1], ypoints[i - 1]);
            } else {
                prev = new Point(xpoints[npoints - 1], ypoints[npoints - 1]);
            }

            if (m_vertexAttributes[i].hasFlag(FLAG_MIDPOINT)) {
                xpoints[i] = prev.x + (next.x - prev.x) / 2;
                ypoints[i] = prev.y + (next.y - prev.y) / 2;
            }
        }
    }

    /**
     * Inserts a point at the given index.
     */
    public void insertVertex(final Point pt, final int index) {
        int i;
        Polygon pl = new Polygon(xpoints, ypoints, index);

        pl.addPoint(pt.x, pt.y);

        for (i = index; i < npoints; i++) {
            pl.addPoint(xpoints[i], ypoints[i]);
        }

        VertexAttribute[] attrs = new VertexAttribute[Math.max(m_vertexAttributes.length, npoints + 1)];
        System.arraycopy(m_vertexAttributes, 0, attrs, 0, index);
        attrs[index] = new VertexAttribute(FLAG_MOVE_X | FLAG_MOVE_Y);
        System.arraycopy(m_vertexAttributes, index, attrs, index + 1, npoints - index);
        m_vertexAttributes = attrs;

        xpoints = null;
        ypoints = null;
        xpoints = pl.xpoints;
        ypoints = pl.ypoints;
        npoints = pl.npoints;
    }


    public Rectangle getShiftedBounds() {
        // Clears the cached bounds so that getBounds() recomputes them after the points were
        // edited directly.
        bounds = null;
        Rectangle rect = getBounds();
        rect.x += m_xShift;
        rect.y += m_yShift;
        return rect;
    }

    public void translateBy(Point delta) {
        setShift(delta.x, delta.y);
    }

    public void setShift(int xShift, int yShift) {
        m_xShift = xShift;
        m_yShift = yShift;
    }

    /**
     * With no Graphics, it draws through the owner component instead. Otherwise the owner must be
     * a Component, since its background is used as the XOR colour.
     */
    public void drawEntity(Graphics g) {
        if (g == null) {
            drawOnComponent();
        } else {
            g.setColor(m_borderColor);
            //get background color from drawing owner
            g.setXORMode( ( (Component)m_owner).getBackground());
            drawContent(g);
        }
    }

    public void drawOnComponent() {
        if ( (m_owner != null) && (m_owner instanceof Component)) {
            Component comp = (Component) m_owner;
            Graphics g = comp.getGraphics();
            try {
                g.setColor(m_borderColor);
                g.setXORMode( ( (Component)m_owner).getBackground());
                drawContent(g);
            } finally {
                g.dispose();
            }
        } else {
            Messages.error("Don't know how to draw with no graphics");
        }
    }

    /**
     * Draw the polygon.
     */
    public void drawContent(final Graphics g) {
        // Only a selected entity is drawn, so a deselected one leaves nothing behind.
        if (!isSelected()) {
            return;
        }

        applyMidpoints();
        Color oldColor = g.getColor();
        g.setColor(getBorderColor());

        // The shift is undone before return, so the caller's Graphics origin is unchanged.
        g.translate(m_xShift, m_yShift);
        if( (m_borderMask & BORDER_THICK) != 0) {
            //find greatest thickness
            int nStepsThickness = 1;
            if ( (m_borderMask & BORDER_DOTTED) != 0) {
                nStepsThickness = 2;
            }
            if ( (m_borderMask & BORDER_EXTRA) != 0) {
                nStepsThickness = 3;
            }
            drawThickOutline(g, HANDLE_HIT_BORDER * nStepsThickness);
        }

        if (m_handleVisible) {
            //draw vertices
            for (int i = 0; i < npoints; ++i) {
                Rectangle r = getHandleRect(i);
                g.fillRect(r.x, r.y, r.width, r.height);
                // The last handle is filled three times. Under XOR that is an odd count, so it
                // still shows.
                if (i == (npoints - 1)) {
                    g.fillRect(r.x, r.y, r.width, r.height);
                    g.fillRect(r.x, r.y, r.width, r.height);
                }
            }
        }

        g.translate( -m_xShift, -m_yShift);
        g.setColor(oldColor);
    }

    /**
     * Compute handle rectangle for a vertex.
     */
    private Rectangle getHandleRect(int index) {
        Rectangle rect = new Rectangle();
        int x = xpoints[index];
        int y = ypoints[index];
        rect.x = x - HANDLE_HALF;
        rect.y = y - HANDLE_HALF;
        rect.width = HANDLE_SIZE;
        rect.height = HANDLE_SIZE;
        return rect;
    }

    /**
     * Draw a Polygon with the wanted thickness.
     */
    private void drawThickOutline(final Graphics g, final int thickness) {
        // The outline is drawn thickness times, each copy offset by one pixel diagonally. For
        // thickness 3, half is 2: the copies land at -1, 0 and +1, and the origin ends at 3 - 2 -
        // 1 = 0.
        int half = (thickness + 1) / 2;
        g.translate( -half, -half);
        for (int i = 0; i < thickness; ++i) {
            g.translate(1, 1);
            g.drawPolygon(this);
        }
        g.translate( -thickness / 2, -thickness / 2);
    }

    /**
     * Sets the border drawing flags (BORDER_*).
     */
    public void setBorderMask(final int borderMask) {
        m_borderMask = borderMask;
    }

    public int getBorderMask() {
        return m_borderMask;
    }

    private Point toLocal(final MouseEvent e) {
        return new Point(e.getX() - m_xShift, e.getY() - m_yShift);
    }

    /**
     * Sets the hit flags:
     * HIT_BORDER indicates that the user must click near the border to select the entity
     * HIT_INTERIOR indicates that the user may click within the region to select the entity
     */
    public void setHitMask(final int hitMask) {
        m_hitMask = hitMask;
    }

    public int getHitMask() {
        return m_hitMask;
    }

    protected boolean isResizing() {
        if (m_resizing == -1) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Tells whether the event was in the entity based on its hit mask.
     */
    public boolean isHit(final Point pt) {
        if ( (getHitMask() & HIT_INTERIOR) != 0) {
            if (contains(pt.x, pt.y)) {
                return true;
            }
        }

        return isNearBorder(pt);
    }

    /**
     * Returns true if the Point is near the border.
     */
    public boolean isNearBorder(final Point pt) {
        if ( (getHitMask() & HIT_BORDER) == 0) {
            return false;
        }

        Point testPt = new Point();
        // The four probes do not depend on i; they test the diagonal offsets of HIT_HALF / 2 = 2
        // pixels, and the point is near the border when some probes fall inside and some outside.
        // A polygon with fewer than 2 points never reports a border hit.
        for (int i = 0; i < npoints - 1; ++i) {
            int inside = 0;
            testPt.x = pt.x - HIT_HALF / 2;
            testPt.y = pt.y - HIT_HALF / 2;
            if (contains(testPt)) {
                inside++;
            }
            testPt.x = pt.x + HIT_HALF / 2;
            testPt.y = pt.y - HIT_HALF / 2;
            if (contains(testPt)) {
                inside++;
            }
            testPt.x = pt.x + HIT_HALF / 2;
            testPt.y = pt.y + HIT_HALF / 2;
            if (contains(testPt)) {
                inside++;
            }
            testPt.x = pt.x - HIT_HALF / 2;
            testPt.y = pt.y + HIT_HALF / 2;
            if (contains(testPt)) {
                inside++;
            }
            if (inside > 0 && inside < 4) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first vertex whose 8x8 handle square contains pt, or -1 when there is none.
     */
    private int findHandle(final Point pt) {
        Rectangle r;

        for (int i = 0; i < npoints; ++i) {
            r = getHandleRect(i);
            if (r.contains(pt.x, pt.y)) {
                return i;
            }
        }

        return -1;
    }

    public void mousePressed(MouseEvent e) {
        if (e.isConsumed()) {
            return;
        }
        // The event is mapped back by the current shift, so hit tests use unshifted point
        // coordinates.
        Point pt = toLocal(e);

        //after dnd, need to reset the moving and resizing flag
        m_moving = false;
        m_resizing = -1;

        int hnum = findHandle(pt);
        if (hnum != -1 && isSelected()) {
            m_resizing = hnum;
        } else {
            if (isHit(pt)) {
                if (isSelected()) {
                    m_pFrom.x = m_pTo.x = pt.x;
                    m_pFrom.y = m_pTo.y = pt.y;
                    m_moving = true;
                }
                setSelected(true);
            } else {
                setSelected(false);
            }
        }
    }

    public void mouseReleased(MouseEvent e) {
        if (e.isConsumed()) {
            return;
        }
        m_moving = false;
        m_resizing = -1;
    }

    /**
     * Change selection if the entity is hit.
     */
    public void mouseClicked(MouseEvent e) {
        if (e.isConsumed()) {
            return;
        }
        if (isHit(toLocal(e))) {
            if (isSelected()) {
                //deselect itself
                setSelected(false);
            } else {
                setSelected(true);
            }
        }

        //clear all changes
        m_moving = false;
        m_resizing = -1;
    }

    public void mouseDragged(MouseEvent e) {
        if (e.isConsumed()) {
            return;
        }
        // Erases the old XOR image before the state changes, and the draw at the end paints the
        // new one.
        drawOnComponent();
        // The move delta uses raw event coordinates, so m_pFrom is compared against unshifted
        // mouse positions.
        m_pTo.x = e.getX();
        m_pTo.y = e.getY();
        if (m_moving) {
            m_xShift = m_pTo.x - m_pFrom.x;
            m_yShift = m_pTo.y - m_pFrom.y;
        }
        if (isResizing()) {
            m_pTo = toLocal(e);
            moveVertex(m_resizing, m_pTo);
            applyMidpoints();
        }
        drawOnComponent();
    }

    public void mouseMoved(MouseEvent e) {
        if (e.isConsumed()) {
            return;
        }

        Point pt = toLocal(e);

        int hnum = findHandle(pt);

        // Every vertex from addVertex has a null cursor; addVertexWithCursor sets one.
        if (hnum != -1) {
            if (m_owner instanceof Component) {
                ((Component)m_owner).setCursor(m_vertexAttributes[hnum].getCursor());
            }
        } else if (isHit(pt)) {
            if (m_owner instanceof Component) {
                ((Component)m_owner).setCursor(MOVE_CURSOR);
            }
        } else {
            if (m_owner instanceof Component) {
                ((Component)m_owner).setCursor(DEFAULT_CURSOR);
            }
        }
    }

    // ignored
    public void mouseEntered(MouseEvent e) {}
    public void mouseExited(MouseEvent e) {}

    static Cursor getMoveCursor() {
        return MOVE_CURSOR;
    }

    static Cursor getEResizeCursor() {
        return E_RESIZE_CURSOR;
    }

    static Cursor getNResizeCursor() {
        return N_RESIZE_CURSOR;
    }

    static final long serialVersionUID = -5598052774128526235L;

    /**
     * Flags and cursor of one vertex; without a cursor it is picked from the flags.
     */
    private static class VertexAttribute {
        private final int flags;
        private Cursor cursor;

        VertexAttribute(int flags, Cursor cursor) {
            this.flags = flags;
            this.cursor = cursor;
        }

        VertexAttribute(int flags) {
            this.flags = flags;
            if ((flags & FLAG_MOVE_X) != 0 && (flags & FLAG_MOVE_Y) != 0) {
                cursor = MOVE_CURSOR;
            } else if ((flags & FLAG_MOVE_X) != 0) {
                cursor = E_RESIZE_CURSOR;
            } else if ((flags & FLAG_MOVE_Y) != 0) {
                cursor = N_RESIZE_CURSOR;
            }
        }

        boolean hasFlag(int flag) {
            return (flags & flag) != 0;
        }

        Cursor getCursor() {
            return cursor;
        }
    }
}
