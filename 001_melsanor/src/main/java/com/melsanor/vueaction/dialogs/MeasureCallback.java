package com.melsanor.vueaction.dialogs;

import com.melsanor.common.EcadConfiguration;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.Pan2DGeometry;
import com.melsanor.core.Pan2DHitInfo;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.util.Util;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueViewListener;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

/**
 * Mouse tool of the measure dialog: each left click picks a point (the snap point when the
 * snapper holds one, else the clicked point in world coordinates) and hands all picked points to
 * the active panel of the dialog (getCallback). The input ends when the panel's required point
 * count is reached; area input goes on until a double or right click. The picked points and the
 * rubber band to the mouse are drawn on the view.
 */
public class MeasureCallback extends GeometrySnapper
        implements MouseListener, MouseMotionListener, VueViewListener {

    public static final int TYPE_DISTANCE = 0;
    public static final int TYPE_AREA = 1;
    public static final int TYPE_ANGLE = 2;
    public static final int TYPE_ARC = 3;
    public static final int TYPE_CDISTANCE = 4;
    public static final int TYPE_THREE_POINT = 5;

    protected PAN_CtlPolygon pickedPoints = new PAN_CtlPolygon();

    private int markupType = TYPE_DISTANCE;
    private boolean pickEnabled = true;
    private boolean activeState = true;
    private Pan2DGeometry firstEntity = null;
    private Pan2DGeometry secondEntity = null;
    private PAN_CtlPoint movePoint = null;

    public MeasureCallback(VueBean vueBean) {
        super(vueBean);
    }

    // -- modes

    /**
     * The measure type of the input (TYPE_ constants); set from the active panel when an input
     * starts.
     */
    public void setMarkupType(int markupType) {
        this.markupType = markupType;
    }

    /**
     * Picks make markups while this tool is the markup bean's point filter.
     */
    protected boolean isMarkupMode() {
        MarkupBean markupBean = getVueBean().getMarkupBean();
        return (markupBean != null) && (markupBean.getMousePointFilter() == (Object) this);
    }

    protected boolean is3D() {
        return getVueBean().is3dPage();
    }

    protected boolean isAreaMode() {
        return markupType == TYPE_AREA;
    }

    protected boolean isAngleMode() {
        return markupType == TYPE_ANGLE;
    }

    protected boolean isArcMode() {
        return markupType == TYPE_ARC;
    }

    protected boolean isCDistanceMode() {
        return markupType == TYPE_CDISTANCE;
    }

    protected boolean isThreePointMode() {
        return markupType == TYPE_THREE_POINT;
    }

    /**
     * Area and continuous distance take points until a double or right click.
     */
    private boolean isContinuous() {
        return isAreaMode() || isCDistanceMode();
    }

    private static int typeOf(BaseMeasurePanel panel) {
        if (panel instanceof AreaDialog)
            return TYPE_AREA;
        if (panel instanceof AngleDialog)
            return TYPE_ANGLE;
        if (panel instanceof ArcDialog)
            return TYPE_ARC;
        return TYPE_DISTANCE;
    }

    // -- state

    public void setPickEnabled(boolean enabled) {
        pickEnabled = enabled;
    }

    public void setActiveState(boolean active) {
        activeState = active;
        if (!active)
            resetState();
    }

    protected Pan2DGeometry getFirstEntity() {
        return firstEntity;
    }

    protected Pan2DGeometry getSecondEntity() {
        return secondEntity;
    }

    /**
     * Drops the picked points and entities; the next pick starts a new input.
     */
    public void resetState() {
        pickedPoints.reset();
        firstEntity = null;
        secondEntity = null;
        movePoint = null;
        setSnapState(0);
        repaint();
    }

    // -- input

    /**
     * Adds a picked point and measures again with all points picked so far.
     *
     * @return false while picking is disabled or the tool is inactive
     */
    protected boolean handlePoint(PAN_CtlPoint point, int buttonID, int modCode) {
        if (!pickEnabled || !activeState || (getCallback() == null))
            return false;

        if (pickedPoints.npoints == 0)
            setMarkupType(typeOf(getCallback().getActivePanel()));

        pickedPoints.addPoint(new PAN_CtlPoint(point));
        setSnapState(pickedPoints.npoints);

        Vector points = new Vector(pickedPoints.npoints);
        for (int i = 0; i < pickedPoints.npoints; i++)
            points.addElement(new PAN_CtlPoint(pickedPoints.points[i]));
        getCallback().loadPoints(points);
        repaint();
        return true;
    }

    protected void handleMove(PAN_CtlPoint point) {
        movePoint = point;
        if (pickedPoints.npoints > 0)
            repaint();
    }

    /**
     * The measurement is complete; the dialog keeps its result and the next pick starts anew.
     */
    protected void finishInput() {
        resetState();
    }

    private PAN_CtlPoint pickPoint(MouseEvent e) {
        PAN_CtlPoint snap = getSnapPoint();
        return (snap != null) ? new PAN_CtlPoint(snap) : toWorldPoint(clientPoint(e));
    }

    public void mouseClicked(MouseEvent e) {
        if (e.isConsumed() || (getCallback() == null))
            return;

        if (Util.isRightButtonPressed(e)) {
            if (!isMarkupMode() && isContinuous() && (pickedPoints.npoints > 0))
                finishInput();
            return;
        }
        if (!Util.isLeftButtonPressed(e))
            return;

        Point clientPt = clientPoint(e);
        Pan2DHitInfo hit = findHit(clientPt);
        if (pickedPoints.npoints == 0)
            firstEntity = (hit == null) ? null : hit.getGeometry();
        else if (pickedPoints.npoints == 1)
            secondEntity = (hit == null) ? null : hit.getGeometry();

        if (!handlePoint(pickPoint(e), 1, e.getModifiers()))
            return;
        e.consume();

        if (isMarkupMode())
            return;
        BaseMeasurePanel panel = getCallback().getActivePanel();
        if (isContinuous() ? (e.getClickCount() > 1)
                : ((panel != null) && (pickedPoints.npoints >= panel.getRequiredPointCount())))
            finishInput();
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
        setPendingQuery(null);
    }

    public void mouseDragged(MouseEvent e) {
        handleMove(toWorldPoint(clientPoint(e)));
    }

    public void mouseMoved(MouseEvent e) {
        super.mouseMoved(e);
        handleMove(pickPoint(e));
    }

    // -- drawing

    private void repaint() {
        if (getVueBean().getClientArea() != null)
            getVueBean().getClientArea().repaint();
    }

    /**
     * Paint event 3012: draws the picked points joined by lines and the rubber band to the mouse.
     */
    public void onViewEvent(VueEvent event) {
        if ((event.getEvent() != VueEvent.ONREFRESHED) || !(event.getParameter() instanceof Graphics)
                || (pickedPoints.npoints == 0))
            return;

        CGraphics2D g = Graphics2DFactory.createGraphics2D((Graphics) event.getParameter());
        EcadConfiguration config = new EcadConfiguration();
        config.setProfile(getVueBean().getProfile());
        g.setColor(new Color(config.getMeasureColor()));

        PAN_CtlPoint last = null;
        for (int i = 0; i <= pickedPoints.npoints; i++) {
            PAN_CtlPoint pt = (i < pickedPoints.npoints) ? pickedPoints.points[i] : movePoint;
            if (pt == null)
                break;
            pt = new PAN_CtlPoint(pt);
            getVueBean().worldToClient(pt);
            if (last != null)
                g.drawLine(last, pt);
            last = pt;
        }
    }

    public void dispose() {
        resetState();
        super.dispose();
    }
}
