package com.melsanor.smaction;

import com.melsanor.common.SMConfiguration;
import com.melsanor.core.CoordinateSystem;
import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.VueBean;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseEvent;

/**
 * Move handles drawn over the centre of a set of entities: three axis arrows (handles 0, 1, 2 for
 * x, y, z) and a centre square (handle 3). Dragging an arrow moves the entities along that axis,
 * dragging the square moves them in the view plane; the move goes into their user transforms.
 * The axes are the world axes, or those of the active coordinate system when the
 * "ManipulatorAlignwithUCS" option is on.
 */
public class EntityManipulator
{
    /** Arrow length in pixels. */
    private static final int AXIS_PIXELS = 60;
    /** Pick distance in pixels. */
    private static final double PICK_TOLERANCE = 4.0;
    /** Half size of the centre square in pixels. */
    private static final int CENTER_SIZE = 5;
    /**
     * Index of the centre square. It is also the centre's slot in AXIS_COLORS and in the client
     * handle array, after the three axes.
     */
    private static final int CENTER_HANDLE = 3;
    private static final Color[] AXIS_COLORS = { Color.red, Color.green, Color.blue, Color.white };
    private static final Color HIGHLIGHT_COLOR = Color.yellow;

    private final VueBean bean;
    private VueEntity[] entities;
    /** World position of the handles; null until recompute. */
    private PAN_CtlPoint origin = null;
    /**
     * Unit direction of each arrow handle, set by recompute. These are the world axes, or the
     * normalized axes of the active coordinate system.
     */
    private final PAN_CtlPoint[] axes = new PAN_CtlPoint[3];
    /**
     * -1 means no drag is running. While a drag runs, updateEntities ignores changes.
     */
    private int activeHandle = -1;
    private int highlightHandle = -1;
    /**
     * Client position of the previous mouse event. Each drag step moves by the difference from it,
     * not from the press point.
     */
    private final PAN_CtlPoint lastPoint = new PAN_CtlPoint();
    /** True while the last drag step moved nothing, so there is nothing new to show. */
    private boolean repaintDeferred = false;

    public EntityManipulator(VueBean bean, VueEntity[] entities)
    {
        this.bean = bean;
        setEntities(entities);
    }

    public void setEntities(VueEntity[] entities)
    {
        this.entities = entities;
        // Replacing the entities ends any drag in progress.
        this.activeHandle = -1;
        // Invalidate first, so recompute takes the origin from the new entities' bounding box.
        invalidate();
        recompute();
    }

    /**
     * Recomputes the handles when one of the changed entities is, or holds, one of ours.
     */
    public void updateEntities(VueEntity[] changed)
    {
        // During a drag the origin is moved along with the entities, so changes reported then do
        // not reset it. With no entities there is nothing to match.
        if (activeHandle != -1 || entities == null)
            return;
        for (int i = 0; i < changed.length; i++) {
            for (int j = 0; j < entities.length; j++) {
                // Walks up through the parents, so a change to any ancestor of one of our entities
                // also counts.
                for (VueEntity e = entities[j]; e != null; e = e.getParent()) {
                    if (e == changed[i]) {
                        invalidate();
                        recompute();
                        return;
                    }
                }
            }
        }
    }

    public void invalidate()
    {
        origin = null;
    }

    /**
     * Places the handles at the centre of the entities' bounding box.
     */
    public void recompute()
    {
        // Only an invalidated origin is taken from the bounding box. Otherwise the current origin,
        // possibly moved by a drag, is kept and only the axes are rebuilt.
        if (origin == null) {
            PAN_CtlRange box = Vue3DUtil.getBoundingBox(entities);
            // With no bounding box, the handles go to a default point.
            origin = (box == null) ? new PAN_CtlPoint() : box.center();
        }
        HMatrix frame = null;
        if (bean.getProfile().getBoolean(SMConfiguration.SECTION_SM_OPTIONS, SMConfiguration.ENTRY_DEF_MANIP,
                                         SMConfiguration.DEF_MANIPALIGNWITHUCS)) {
            CoordinateSystem cs = getController().getCoordinateSystem().getActiveSystem();
            if (cs != null)
                frame = cs.getMatrixData(null);
        }
        for (int i = 0; i < 3; i++) {
            PAN_CtlPoint unit = new PAN_CtlPoint(i == 0 ? 1.0 : 0.0, i == 1 ? 1.0 : 0.0, i == 2 ? 1.0 : 0.0);
            // Normalized so that a scaled frame changes neither the arrow length nor the drag
            // rate.
            axes[i] = (frame == null) ? unit : frame.transformRelative(unit, null).normalize();
        }
    }

    /**
     * Copies the origin into result, or into a new point when result is null, so callers cannot
     * change the stored origin through it.
     */
    public PAN_CtlPoint getOrigin(PAN_CtlPoint result)
    {
        if (origin == null)
            recompute();
        if (result == null)
            result = new PAN_CtlPoint();
        return result.setPoint(origin);
    }

    public int getActiveHandle()
    {
        return activeHandle;
    }

    public boolean isRepaintDeferred()
    {
        return repaintDeferred;
    }

    public void draw(Graphics g)
    {
        PAN_CtlPoint[] ends = getClientHandles();
        if (ends == null)
            return;
        PAN_CtlPoint c = ends[CENTER_HANDLE];
        for (int i = 0; i < 3; i++) {
            // An arrow end that does not map to the screen is left out.
            if (ends[i] == null)
                continue;
            // The hovered handle and the dragged handle are both drawn in the highlight colour.
            g.setColor(i == highlightHandle || i == activeHandle ? HIGHLIGHT_COLOR : AXIS_COLORS[i]);
            g.drawLine((int) c.x, (int) c.y, (int) ends[i].x, (int) ends[i].y);
            // A 7 pixel dot centred on the arrow end: the -3 offset leaves 3 pixels on each side.
            g.fillOval((int) ends[i].x - 3, (int) ends[i].y - 3, 7, 7);
        }
        g.setColor(CENTER_HANDLE == highlightHandle || CENTER_HANDLE == activeHandle
                   ? HIGHLIGHT_COLOR : AXIS_COLORS[CENTER_HANDLE]);
        g.drawRect((int) c.x - CENTER_SIZE, (int) c.y - CENTER_SIZE, 2 * CENTER_SIZE, 2 * CENTER_SIZE);
    }

    /**
     * Returns the handle under the mouse, -1 for none. With highlight the handle is drawn
     * highlighted from now on.
     */
    public int pickHandle(MouseEvent e, boolean highlight)
    {
        int picked = -1;
        PAN_CtlPoint[] ends = getClientHandles();
        if (ends != null) {
            PAN_CtlPoint c = ends[CENTER_HANDLE];
            double best = PICK_TOLERANCE;
            // The centre square is tested first and wins within CENTER_SIZE + 1 = 6 pixels on each
            // axis, even though the arrows start under it.
            if (Math.abs(e.getX() - c.x) <= CENTER_SIZE + 1 && Math.abs(e.getY() - c.y) <= CENTER_SIZE + 1) {
                picked = CENTER_HANDLE;
            } else {
                for (int i = 0; i < 3; i++) {
                    if (ends[i] == null)
                        continue;
                    double d = segmentDistance(e.getX(), e.getY(), c, ends[i]);
                    // The nearest arrow within 4 pixels wins. On equal distances the later axis
                    // wins.
                    if (d <= best) {
                        best = d;
                        picked = i;
                    }
                }
            }
        }
        // With highlight false, the current highlight is left as it is.
        if (highlight)
            highlightHandle = picked;
        return picked;
    }

    public void mousePressed(MouseEvent e)
    {
        // A press off the handles gives -1, so the following drags move nothing.
        activeHandle = pickHandle(e, true);
        lastPoint.setPoint(e.getX(), e.getY());
        repaintDeferred = false;
    }

    public void mouseDragged(MouseEvent e)
    {
        if (activeHandle == -1)
            return;
        PAN_CtlPoint move = getWorldMove(lastPoint, new PAN_CtlPoint(e.getX(), e.getY()));
        // Updated even when nothing moved, so mouse motion across the axis is dropped rather than
        // saved up.
        lastPoint.setPoint(e.getX(), e.getY());
        repaintDeferred = (move == null || move.norm() == 0.0);
        if (!repaintDeferred) {
            moveEntities(move);
            // getWorldMove has already made origin non-null. The origin follows the entities
            // without another bounding box pass.
            origin.translate(move);
        }
    }

    public void mouseReleased(MouseEvent e)
    {
        activeHandle = -1;
        repaintDeferred = false;
    }

    public void mouseMoved(MouseEvent e)
    {
        int old = highlightHandle;
        // Repaints only when the highlighted handle changes, not on every mouse move.
        if (pickHandle(e, true) != old)
            bean.refresh();
    }

    private Vue3DController getController()
    {
        return bean.getController().get3DController();
    }

    /**
     * Client positions of the three arrow ends and (index 3) of the origin, null when the origin
     * is not on screen.
     */
    private PAN_CtlPoint[] getClientHandles()
    {
        if (entities == null)
            return null;
        PAN_CtlPoint o = getOrigin(null);
        PAN_CtlPoint c = getController().worldToClient(o, null);
        if (c == null)
            return null;
        // Converts the arrow length from pixels to world units at the origin's depth, so arrows
        // stay 60 pixels long at any zoom. For example, 0.5 world units per pixel gives 30 units.
        double length = getWorldPerPixel(c) * AXIS_PIXELS;
        PAN_CtlPoint[] ends = new PAN_CtlPoint[4];
        for (int i = 0; i < 3; i++) {
            PAN_CtlPoint end = new PAN_CtlPoint(o).add(axes[i], length);
            // The end point object is reused as the result. It is null when the end does not map
            // to the screen.
            ends[i] = getController().worldToClient(end, end);
        }
        ends[CENTER_HANDLE] = c;
        return ends;
    }

    /**
     * World length of one pixel at the depth of the given client point.
     */
    private double getWorldPerPixel(PAN_CtlPoint client)
    {
        PAN_CtlPoint a = getController().clientToWorld(new PAN_CtlPoint(client), null);
        // One pixel to the right at the same depth.
        PAN_CtlPoint b = getController().clientToWorld(new PAN_CtlPoint(client.x + 1.0, client.y, client.z), null);
        // Gives 0 when a point cannot be mapped, which collapses the arrows onto the centre.
        return (a == null || b == null) ? 0.0 : b.offset(a).norm();
    }

    /**
     * The world move for a drag from one client point to another: along the active axis, or in
     * the view plane for the centre handle.
     */
    private PAN_CtlPoint getWorldMove(PAN_CtlPoint from, PAN_CtlPoint to)
    {
        PAN_CtlPoint c = getController().worldToClient(getOrigin(null), null);
        if (c == null)
            return null;
        // Both mouse points are placed at the origin's depth, so the centre handle moves in the
        // view plane through the origin.
        PAN_CtlPoint w1 = getController().clientToWorld(new PAN_CtlPoint(from.x, from.y, c.z), null);
        PAN_CtlPoint w2 = getController().clientToWorld(new PAN_CtlPoint(to.x, to.y, c.z), null);
        if (w1 == null || w2 == null)
            return null;
        PAN_CtlPoint move = w2.offset(w1);
        if (activeHandle == CENTER_HANDLE)
            return move;
        // Only the part of the mouse move that runs along the axis on screen counts.
        PAN_CtlPoint o = getOrigin(null);
        // A one-unit step along the axis, projected to find the axis direction and length on
        // screen.
        PAN_CtlPoint end = new PAN_CtlPoint(o).add(axes[activeHandle], 1.0);
        PAN_CtlPoint ce = getController().worldToClient(end, end);
        if (ce == null)
            return null;
        double ax = ce.x - c.x;
        double ay = ce.y - c.y;
        double len2 = ax * ax + ay * ay;
        // An axis pointing at the viewer has no length on screen, so no move is possible along it.
        if (len2 < 1e-12)
            return null;
        // The mouse delta projected onto the screen image of one world unit, in world units. For
        // example, with ax = 20, ay = 0 and a 10 pixel move in x, t = 0.5, a move of half a unit.
        double t = ((to.x - from.x) * ax + (to.y - from.y) * ay) / len2;
        return new PAN_CtlPoint(axes[activeHandle]).scale(t);
    }

    /**
     * Adds the world move to the user transform of each entity, in its parent's frame.
     */
    private void moveEntities(PAN_CtlPoint move)
    {
        for (int i = 0; i < entities.length; i++) {
            VueEntity ent = entities[i];
            PAN_CtlPoint local = new PAN_CtlPoint(move);
            if (ent.getParent() != null) {
                // The user transform lives in the parent's frame. The inverse of the parent's
                // complete transform maps the world direction into that frame.
                HMatrix toParent = ent.getParent().getEntityTransform().getCompleteTransform(null).invert();
                local = toParent.transformRelative(move, local);
            }
            HMatrix user = ent.getEntityTransform().getUserTransform(null);
            ent.getEntityTransform().setUserTransform(user.translate(local, true));
        }
    }

    /**
     * Pixel distance from a point to the segment a to b. Clamping t to [0, 1] gives the distance
     * to the nearer end for points beyond it.
     */
    private static double segmentDistance(double px, double py, PAN_CtlPoint a, PAN_CtlPoint b)
    {
        double dx = b.x - a.x;
        double dy = b.y - a.y;
        double len2 = dx * dx + dy * dy;
        // A zero-length segment gives the distance to a.
        double t = (len2 == 0.0) ? 0.0 : ((px - a.x) * dx + (py - a.y) * dy) / len2;
        t = Math.max(0.0, Math.min(1.0, t));
        double ex = a.x + t * dx - px;
        double ey = a.y + t * dy - py;
        return Math.sqrt(ex * ex + ey * ey);
    }
}
