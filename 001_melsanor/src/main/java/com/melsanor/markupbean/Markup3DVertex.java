/*
 * A measure entity whose label shows the x, y and z coordinates of polygon point 0, placed at the
 * end of a leader drawn to point 1. Creation puts two copies of the first click in the polygon,
 * drags point 1 in movePoint and finishes in endMovePoint or at the next addPoint.
 * notifyCreationSucceeded takes the unit from the bean's Countable when one is set. getAnchorPoint
 * maps the label point through the page transform and device-to-world. readLeader and writeMeasure
 * share the layout after the leader header: flags, unit and two points; read and write add the
 * header with leader type 2.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;

import java.io.IOException;

/**
 * A 3D vertex measure: a leader from a point of the model (point 0, page coordinates) to a label
 * (point 1) showing the point's coordinates in the measure unit. It is stored as a 3D leader of
 * type 2 (see Markup3DLeader): after the leader header come the measure flags (int), the unit
 * (short) and the two points.
 */
class Markup3DVertex extends MarkupMeasure implements LeaderReader, PolylineEditor {

    public Markup3DVertex() {
        autoFinish = true;
    }

    public Markup3DVertex(final MarkupEntitySpec spec) {
        super(spec);
        autoFinish = true;
    }

    public Markup3DVertex(final Markup3DVertex vertex) {
        super(vertex);
        autoFinish = true;
    }

    public MarkupEntityImpl copyEntity() {
        return new Markup3DVertex(this);
    }

    public MarkupEntitySpec getFullEntitySpec() {
        return new Vertex3DSpec((MeasureSpec) super.getFullEntitySpec());
    }

    public String getUDEName() {
        return MarkupEntityReader.LEADER3D_UDE_FILE;
    }

    /** The label shows three coordinates, see formatMeasure; there is no single value. */
    protected double getMeasuredValue() {
        return 0.0;
    }

    /**
     * The coordinates of the vertex, for example "10.5, 2, 0 mm".
     */
    protected String formatMeasure(final boolean useUnitSuffix) {
        // Without points the label text is empty.
        if (polygon == null || polygon.npoints == 0)
            return "";
        final PAN_CtlPoint p = polygon.points[0];
        // Only z gets the unit suffix, so the unit appears once, at the end of the three values.
        String s = convertMeasureToString(p.x, getUnit(), false, false) + ", "
                + convertMeasureToString(p.y, getUnit(), false, false) + ", "
                + convertMeasureToString(p.z, getUnit(), false, useUnitSuffix);
        return s;
    }

    /** The label point in world units. */
    protected PAN_CtlPoint getAnchorPoint() {
        // The origin when there are no points.
        PAN_CtlPoint v = new PAN_CtlPoint();
        if (polygon != null && polygon.npoints > 0) {
            // The last point, which is point 1 once creation has started.
            v.setPoint(polygon.points[polygon.npoints - 1]);
            v = getMarkupBean().getPageTransform().transformFirst(v, v);
            getMarkupBean().deviceToWorld(v);
        }
        return v;
    }

    /*
     * Creation: the first click takes the vertex, the leader end follows the mouse and the
     * release places the label.
     */
    public void addPoint(final PAN_CtlPoint point, final int tag, final int style) {
        // A further click finishes creation instead of adding a third point.
        if (polygon.npoints > 1) {
            notifyCreationSucceeded();
            return;
        }
        // Two copies of the click: point 0 is the vertex and point 1 the leader end that follows
        // the mouse.
        polygon.addPoint(point);
        polygon.addPoint(point);
        // The label is built from the new vertex right away.
        refreshText();
    }

    public boolean movePoint(final PAN_CtlPoint point, final int modifiers) {
        // Before the first click there is nothing to drag.
        if (polygon.npoints < 2)
            return false;
        final CGraphics2D g = getCreationGraphics();
        try {
            drawShape(g);
            // Only the leader end moves; the measured vertex stays put.
            polygon.points[1].setPoint(point);
            // The label follows the new end between the erasing and the redrawing draw.
            updateText(false);
            drawShape(g);
        } finally {
            // Released in finally so the creation graphics is freed even if drawing throws.
            g.dispose();
        }
        return true;
    }

    public boolean endMovePoint(final PAN_CtlPoint point, final int modifiers) {
        if (polygon.npoints > 1)
            notifyCreationSucceeded();
        return true;
    }

    protected void notifyCreationSucceeded() {
        // The unit comes from the bean's "DimensionSettings" object when one is set; otherwise the
        // current unit stays.
        final Countable counter = getMarkupBean().getCountable();
        if (counter != null)
            setUnit(counter.count());
        // Rebuilt after setUnit so the label shows the new unit.
        refreshText();
        // Reports to the bean directly rather than through the base class.
        getMarkupBean().entityCreationSucceeded();
    }

    public void drawShape(final CGraphics2D g) {
        // Nothing is drawn before both points and the label exist.
        if (polygon.npoints < 2 || valueText == null)
            return;
        updateText(false);
        final PAN_Rectangle textBounds = valueText.computeTextBounds();
        // Projected on a copy, so the stored points stay in page coordinates.
        final PAN_CtlPolygon leader = new PAN_CtlPolygon(polygon);
        getMarkupBean().projectTo2D(leader);
        g.drawPolyline(leader, textBounds, true, false, getArrowSize(g, getEntitySpec(), getEntityLineWidth()));
        drawRectangle(g, textBounds);
        valueText.drawShape(g);
    }

    public PAN_CtlRange getEntityBoundingRect() {
        if (polygon.npoints < 2 || valueText == null)
            return null;
        final PAN_CtlPolygon leader = new PAN_CtlPolygon(polygon);
        getMarkupBean().projectTo2D(leader);
        // The range starts at projected point 0 and grows with point 1 and the label box.
        final PAN_CtlRange bounds = new PAN_CtlRange(leader.points[0], leader.points[0]);
        bounds.add(leader.points[1]);
        final PAN_Rectangle textBounds = valueText.computeTextBounds();
        if (textBounds != null)
            bounds.add(new PAN_CtlRange(textBounds));
        return bounds;
    }

    public boolean isEntityHit(final PAN_CtlPoint p) {
        final PAN_CtlRange bounds = getEntityBoundingRect();
        return bounds != null && new PAN_Rectangle(bounds).intersects(createHandleRectangle(p));
    }

    public boolean isEntityReached(final PAN_CtlRange range) {
        final PAN_CtlRange bounds = getEntityBoundingRect();
        return bounds != null && new PAN_Rectangle(bounds).intersects(rangeToRectangle(range));
    }

    /**
     * Same layout as readLeader behind the leader header, so that write and Markup3DLeader agree.
     */
    public void read(final ConvertedInputStream stream) throws IOException {
        final int length = stream.readInt();
        readFont(stream);
        // Only leader type 2 is read; for any other type only the font is taken.
        if (stream.readShort() == 2)
            readLeader(stream, length);
    }

    public void readLeader(final ConvertedInputStream stream, final int length) throws IOException {
        final int flags = stream.readInt();
        // Only the display unit bit is read back from the flags.
        setDisplayUnit((flags & DISPLAY_UNIT_FLAG) != 0);
        setUnit(stream.readShort());
        // Reset first, so reading into a used entity does not append points.
        polygon.npoints = 0;
        polygon.addPoint(stream.readPoint());
        polygon.addPoint(stream.readPoint());
        // The label is rebuilt after unit and points are set.
        refreshText();
    }

    public void write(final ConvertedOutputStream stream) throws IOException {
        // The length field is written as 0.
        stream.writeInt(0); // length
        writeFont(stream);
        stream.writeShort(2); // leader type: vertex
        writeMeasure(stream);
    }

    public void readMeasure(final ConvertedInputStream stream) throws IOException {
        // The measure layout is the leader layout, so this delegates with a length of 0.
        readLeader(stream, 0);
    }

    public void writeMeasure(final ConvertedOutputStream stream) throws IOException {
        // UNIT_FLAG is always written; DISPLAY_UNIT_FLAG is added when the unit is displayed.
        stream.writeInt(isDisplayUnit() ? (UNIT_FLAG | DISPLAY_UNIT_FLAG) : UNIT_FLAG);
        stream.writeShort(getUnit());
        // Missing points are written as the first point or the origin, so two points are always
        // stored.
        final PAN_CtlPoint first = (polygon.npoints > 0) ? polygon.points[0] : new PAN_CtlPoint();
        stream.writePoint(first);
        stream.writePoint((polygon.npoints > 1) ? polygon.points[1] : first);
    }
}
