/*
 * Pairs a leader polyline with a MarkupTextBox that sits at the leader end. Interactive creation
 * collects one point (attachment 1) or a start and a dragged end through addPoint, movePoint and
 * endMovePoint. notifyCreationSucceeded then opens the text dialog and hands the entity to the
 * base class, or aborts if the dialog is cancelled. Drawing, bounds and hit tests first call
 * updateTextPosition, which moves the box to the last polygon point; for attachments other than 1
 * that point goes through the page transform and device-to-world first. read, readLeader and write
 * share one stream layout, marked by leader type 0.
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
 * A 3D text leader: a leader from a point of the model to a framed text at its end. It is stored
 * as a 3D leader of type 0 (see Markup3DLeader): after the leader header come the text as RTF
 * (int length and bytes), the two leader points and the attachment mode. Attachment 1 keeps the
 * text alone at one world point; other values draw the leader from a page point.
 */
class Markup3DText extends MarkupPolyline implements LeaderReader, PolylineEditor {

    /**
     * Attachment mode. 1 means the text stands alone at one point used as stored. addPoint
     * replaces it with the pointer value of the first click, and readLeader replaces it with the
     * stored int; any value other than 1 draws a leader from page coordinates.
     */
    private int attachedTo = 1;
    /** The markup file version the text box is persisted with. */
    private int version = 4;
    /**
     * Null until a Text3DSpec with text, a read or a successful creation builds it; every method
     * that uses it checks for null first.
     */
    protected MarkupTextBox text = null;

    public Markup3DText() {
        autoFinish = false;
    }

    public Markup3DText(final MarkupEntitySpec spec) {
        this(spec, 4);
    }

    /**
     * Stores version before the Text3DSpec branch runs, so the text box built by setEntitySpec
     * gets the requested version rather than the default 4.
     */
    Markup3DText(final MarkupEntitySpec spec, final int version) {
        super.setEntitySpec(spec);
        this.version = version;
        autoFinish = false;
        // Only a Text3DSpec carries text and an attachment mode; other specs go only to the base
        // class.
        if (spec instanceof Text3DSpec) {
            setEntitySpec(spec);
        }
    }

    public Markup3DText(final Markup3DText text3D) {
        super(text3D);
        version = text3D.version;
        attachedTo = text3D.attachedTo;
        // The copy gets a new MarkupTextBox built from the source's box, not the same instance.
        if (text3D.text != null)
            text = new MarkupTextBox(text3D.text);
        autoFinish = false;
    }

    public void setEntitySpec(final MarkupEntitySpec arg) {
        super.setEntitySpec(arg);
        if (arg instanceof Text3DSpec) {
            final Text3DSpec text3DSpec = (Text3DSpec) arg;
            attachedTo = text3DSpec.getAttachedTo();
            final TextSpec textSpec = text3DSpec.getTextSpec();
            if (textSpec != null) {
                // The box is rebuilt from the spec's text, insertion point and alignment each time
                // a spec with text is applied.
                text = MarkupTextBox.createFromText(getEntitySpec(), version, textSpec.getInsertionPoint(),
                        textSpec.getAlignment(), getFont(), textSpec.getText());
            }
        }
        // Once points exist, the insertion point from the spec is overridden by the leader end.
        updateTextPosition();
    }

    public MarkupEntityImpl copyEntity() {
        return new Markup3DText(this);
    }

    public MarkupEntitySpec getFullEntitySpec() {
        // Without a text box the spec gets a default point, empty text and alignment 7, the
        // alignment used when boxes are created here.
        final PAN_CtlPoint position = (text != null) ? text.getInsertionPoint() : new PAN_CtlPoint();
        final TextSpec textSpec = new TextSpec(getEntitySpec(), position,
                (text != null) ? text.getText() : "", (text != null) ? text.getAlignment() : 7);
        final Text3DSpec spec = new Text3DSpec((PolyLineSpec) super.getFullEntitySpec(), textSpec);
        spec.setAttachedTo(attachedTo);
        return spec;
    }

    public int getEntityType() {
        return 25;
    }

    public String getUDEName() {
        return MarkupEntityReader.LEADER3D_UDE_FILE;
    }

    /*
     * Creation: attachment 1 takes one point; otherwise the leader gets a start and an end that
     * is dragged, as for Markup3DNote.
     */
    public void addPoint(final PAN_CtlPoint origPoint, final int lastPointerDown, final int modifiers) {
        // A negative pointer value is treated as 1, a single-point attachment.
        final int pointerDown = (lastPointerDown < 0) ? 1 : lastPointerDown;
        // && binds tighter than ||. Creation is complete once a single-point attachment has its
        // point, or once any leader has two points. For example, a first click with pointer 2 sets
        // attachedTo to 2 and adds the point twice; the next call sees two points and finishes.
        if (attachedTo == 1 && polygon.npoints > 0 || polygon.npoints > 1)
            notifyCreationSucceeded();
        else {
            // The first click decides the attachment mode.
            attachedTo = pointerDown;
            polygon.addPoint(origPoint);
            if (pointerDown == 1)
                notifyCreationSucceeded();
            else
                polygon.addPoint(origPoint);
        }
    }

    public boolean movePoint(final PAN_CtlPoint origPoint, final int modifiers) {
        if (polygon.npoints == 0)
            return false;
        // With a single point there is nothing to drag, but the move still counts as handled.
        if (polygon.npoints > 1) {
            final CGraphics2D g = getCreationGraphics();
            try {
                // The first draw erases the old XOR outline; the second draws it at the new end.
                drawShape(g);
                polygon.points[polygon.npoints - 1].setPoint(origPoint);
                drawShape(g);
            } finally {
                // Released in finally so the creation graphics is freed even if drawing throws.
                g.dispose();
            }
        }
        return true;
    }

    public boolean endMovePoint(final PAN_CtlPoint origPoint, final int modifiers) {
        // Returns true either way; creation ends only when the leader or the single point is in
        // place.
        if (polygon.npoints > 1 || (attachedTo == 1 && polygon.npoints == 1))
            notifyCreationSucceeded();
        return true;
    }

    public boolean cancelPoint(final PAN_CtlPoint origPoint, final int mouseButton) {
        // Returns false after telling the bean that creation was aborted.
        notifyCreationAborted();
        return false;
    }

    /**
     * The text dialog opens once the leader is placed; a cancelled dialog aborts the creation.
     */
    protected void notifyCreationSucceeded() {
        // Made lazily at the leader end with empty text and alignment 7, so the dialog has a box
        // to edit.
        if (text == null)
            text = MarkupTextBox.createFromText(getEntitySpec(), version, getTextPoint(), 7, getFont(), "");
        // Clears the bean's captured listeners and cursor before the dialog opens, so view events
        // no longer go to this entity's input handler.
        getMarkupBean().removeCapturedListeners();
        // The position is updated before the base class is told, so the added entity already has
        // its text at the leader end.
        if (text.showDialog(0, 0, 0)) {
            updateTextPosition();
            super.notifyCreationSucceeded();
        } else
            notifyCreationAborted();
    }

    public boolean defaultFire() {
        // Firing reopens the same dialog; the result tells whether the text changed.
        final boolean changed = (text != null) && text.showDialog(0, 0, 0);
        if (changed)
            updateTextPosition();
        return changed;
    }

    public boolean isFireable() {
        return text != null;
    }

    public void drawShape(final CGraphics2D g) {
        if (polygon.npoints == 0 || text == null)
            return;
        // The text point depends on the current page and view transforms, so it is recomputed on
        // every draw.
        updateTextPosition();
        final PAN_Rectangle bounds = text.computeTextBounds();
        if (attachedTo != 1 && polygon.npoints > 1) {
            // The leader is projected on a copy, so the stored points stay as they are.
            final PAN_CtlPolygon leader = new PAN_CtlPolygon(polygon);
            getMarkupBean().projectTo2D(leader);
            g.drawPolyline(leader, bounds, true, false, getArrowSize(g, getEntitySpec(), getEntityLineWidth()));
        }
        // The frame is drawn only when the text has bounds and the spec asks for a visible box.
        if (bounds != null && getEntitySpec().isBoundingBoxVisible())
            drawRectangle(g, bounds);
        text.drawShape(g);
    }

    public PAN_CtlRange getEntityBoundingRect() {
        PAN_CtlRange bounds = null;
        if (text != null) {
            updateTextPosition();
            bounds = text.getEntityBoundingRect();
        }
        if (attachedTo != 1 && polygon.npoints > 1) {
            final PAN_CtlPolygon leader = new PAN_CtlPolygon(polygon);
            getMarkupBean().projectTo2D(leader);
            // Only the first two leader points enter the bounds, starting from a range of zero
            // size at point 0.
            final PAN_CtlRange leaderBounds = new PAN_CtlRange(leader.points[0], leader.points[0]);
            leaderBounds.add(leader.points[1]);
            if (bounds == null)
                bounds = leaderBounds;
            else
                bounds.add(leaderBounds);
        }
        return bounds;
    }

    public boolean isEntityHit(final PAN_CtlPoint p) {
        final PAN_CtlRange bounds = getEntityBoundingRect();
        // Hit testing uses the whole bounding box, so a click anywhere inside the text frame or
        // the leader's box counts.
        return bounds != null && new PAN_Rectangle(bounds).intersects(createHandleRectangle(p));
    }

    public boolean isEntityReached(final PAN_CtlRange range) {
        final PAN_CtlRange bounds = getEntityBoundingRect();
        return bounds != null && new PAN_Rectangle(bounds).intersects(rangeToRectangle(range));
    }

    /** The text sits at the leader end, in world units. */
    private PAN_CtlPoint getTextPoint() {
        if (polygon.npoints == 0)
            return (text != null) ? text.getInsertionPoint() : new PAN_CtlPoint();
        // A copy, so the transforms below leave the polygon point unchanged.
        PAN_CtlPoint pt = new PAN_CtlPoint(polygon.points[polygon.npoints - 1]);
        // Attachment 1 uses the stored point as world coordinates; otherwise the page point is
        // mapped to device and then to world coordinates.
        if (attachedTo != 1) {
            pt = getMarkupBean().getPageTransform().transformFirst(pt, pt);
            getMarkupBean().deviceToWorld(pt);
        }
        return pt;
    }

    private void updateTextPosition() {
        if (text != null && polygon.npoints > 0)
            text.setInsertionPoint(getTextPoint());
    }

    /**
     * The leader entity is read through Markup3DLeader; read and write here keep the same layout,
     * so an entity written here loads back through Markup3DLeader.readLeader.
     */
    public void read(final ConvertedInputStream reader) throws IOException {
        // The size is only passed on to readLeader.
        final int dataSize = reader.readInt();
        readFont(reader);
        // Only leader type 0 is read; for any other type the entity keeps its state after the
        // font.
        if (reader.readShort() == 0)
            readLeader(reader, dataSize);
    }

    public void readLeader(final ConvertedInputStream reader, final int length) throws IOException {
        final byte[] rtf = MarkupTextBox.readRtfBytes(reader);
        // Reset first, so reading into a used entity does not append points.
        polygon.npoints = 0;
        polygon.addPoint(reader.readPoint());
        polygon.addPoint(reader.readPoint());
        attachedTo = reader.readInt();
        // A single-point attachment drops the second stored point, which write fills with a copy
        // of the first.
        if (attachedTo == 1)
            polygon.npoints = 1;
        // Built only after the points and attachedTo are set, because getTextPoint depends on
        // both.
        text = MarkupTextBox.createFromRtf(getEntitySpec(), version, getTextPoint(), 7, rtf);
    }

    public void write(final ConvertedOutputStream writer) throws IOException {
        // The size field is written as 0.
        writer.writeInt(0); // dataSize
        writeFont(writer);
        writer.writeShort(0); // leader type: text
        if (text != null)
            text.writeRtf(writer);
        else
            writer.writeInt(0);
        // Missing points are written as the first point or the origin, so the layout always holds
        // two points.
        final PAN_CtlPoint first = (polygon.npoints > 0) ? polygon.points[0] : new PAN_CtlPoint();
        writer.writePoint(first);
        writer.writePoint((polygon.npoints > 1) ? polygon.points[1] : first);
        writer.writeInt(attachedTo);
    }

    public String getTooltipText(final int maxLength) {
        return (text != null) ? text.getTooltipText(maxLength) : "";
    }
}
