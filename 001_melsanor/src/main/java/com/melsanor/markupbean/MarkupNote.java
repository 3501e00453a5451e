/*
 * Implements a note markup: a point object drawn as an icon with its name below it, carrying RTF
 * text plus name, subject and description. All geometry starts from the stored world insertion
 * point. The point is converted to device space to size a box that is at least 32 wide and 32
 * high, and the box is grown by 12 for the name label before being mapped back to world space for
 * hit tests and bounds. Editing goes through showDialog, which also allocates a note index from
 * the owning markup and may append it to the name. read and write exchange the fields in one fixed
 * order that both must keep.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.CStroke;
import com.melsanor.graphics2d.CTextMetrics;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.gui.CRTFEditorPane;
import com.melsanor.gui.GUIFactory;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;
import com.melsanor.markupbean.dialogs.NoteDialog;
import com.melsanor.util.Messages;
import com.melsanor.util.Profile;

import java.awt.Frame;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

class MarkupNote extends MarkupPointObject {
    /**
     * Looked up in the "Markup Options" profile section, defaulting to true when absent.
     */
    private static final String AUTO_NAME_KEY = "NOTENAME_AUTOGEN";

    private static final String DEFAULT_NOTE_NAME = "NOTE";
    private static final byte[] EMPTY_RTF = new byte[0];
    /**
     * Static, so the first note that calls isAutoNameEnabled fixes the setting for every note,
     * using its own bean's profile.
     */
    private static Boolean autoNameEnabled = null;
    private Image icon = null;
    private String iconName = null;
    private String noteName = DEFAULT_NOTE_NAME;
    private String subject = null;
    private String description = null;
    /**
     * setRTF ignores null, so this field starts as the shared zero-length array and stays non-null
     * through setRTF.
     */
    private byte[] rtf = EMPTY_RTF;

    /**
     * -1 means no index yet; isValidIndex accepts only positive values, so 0 is treated as
     * unassigned too.
     */
    private int noteIndex = -1;

    public MarkupNote() {
        super();
    }

    public MarkupNote(MarkupEntitySpec spec) {
        super();
        setEntitySpec(spec);
    }

    /**
     * The RTF array and icon image are shared with the original by reference, not duplicated.
     */
    public MarkupNote(MarkupNote original) {
        super(original);

        setInsertionPoint(original.getInsertionPoint());
        setRTF(original.getRTF());
        icon = original.icon;
        iconName = original.iconName;
        noteName = original.noteName;
        subject = original.subject;
        description = original.description;
        noteIndex = original.noteIndex;
    }

    public MarkupEntityImpl copyEntity() {
        return new MarkupNote(this);
    }

    public boolean isFilled() {
        return true;
    }

    public byte[] getRTF() {
        return rtf;
    }

    public void setRTF(byte[] rtf) {
        // A null argument leaves the previous RTF in place; the array is stored by reference, so
        // later changes by the caller show through.
        if (rtf != null) this.rtf = rtf;
    }

    public boolean isFireable() {
        return true;
    }

    public boolean defaultFire() {
        Messages.debugMsg(10, "fire called");
        // isEditorPresent returns true, so this always reaches the inherited defaultFire, which
        // converts the insertion point to device space and calls showDialog.
        if (!isEditorPresent()) return false;
        return super.defaultFire();
    }

    /**
     * True if a dialog can be brought up to edit the rtf.
     */
    public static final boolean isEditorPresent() {
        return true;
    }

    /**
     * Set the class used to bring up a dialog.
     */
    public static final void setFactory(Class c) {
        RtfEditorSupport.setEditorClass(c);
    }

    /**
     * Besides what the superclass applies, a NoteSpec supplies RTF, point, icon, index and name; a
     * null name keeps the current one, initially "NOTE".
     */
    public void setEntitySpec(MarkupEntitySpec spec) {
        super.setEntitySpec(spec);
        if (spec instanceof NoteSpec) {
            NoteSpec n = (NoteSpec) spec;
            this.setRTF(n.getRTF());
            this.setInsertionPoint(n.getInsertionPoint());
            this.setIconName(n.getIconName());
            this.setRTF(n.getRTF());
            // An index of 0 still goes through setDetailLevel and gets a freshly allocated id; -1
            // leaves noteIndex untouched.
            if (n.getIndex() > -1) {
                setDetailLevel(n.getIndex());
            }
            if (n.getNoteName() != null) {
                this.setNoteName(n.getNoteName());
            }
        }
    }

    public MarkupEntitySpec getFullEntitySpec() {
        // getRTF is passed without copying, so the spec and this note share the RTF bytes.
        NoteSpec spec = new NoteSpec(getEntitySpec(),
                getInsertionPoint(),
                getIconName(),
                getRTF(),
                getEntityIndex(),
                getNoteName());

        return spec;
    }

    public PAN_CtlRange getEntitiesDeviceBoundingRect() {
        return getEntityDeviceBoundingRect();
    }

    public PAN_CtlRange getEntityDeviceBoundingRect() {
        // Adds 12 device units below the 32-high box as room for the name label;
        // setEntityBoundingRect removes the same 12.
        PAN_Rectangle myShape = getDeviceRectangleFromInsertionPoint();
        myShape.setRectangle(myShape.getX(), myShape.getY(),
                myShape.getWidth(), myShape.getHeight() + 12);
        return new PAN_CtlRange(myShape);
    }

    public PAN_Rectangle getDeviceRectangleFromInsertionPoint() {
        PAN_CtlPoint ctlPoint = getInsertionPoint();
        if (ctlPoint == null) return null;

        if (getEntitySpec() == null) return null;
        // getInsertionPoint returns a copy, so this conversion does not move the stored point.
        getEntitySpec().getMarkupBean().worldToDevice(ctlPoint);

        // Width is the larger of 32 and the name's width in the default font. Example: a 50-wide
        // name at device point (100,200) gives x=75, y=184, w=50, h=32.
        double shapeWidth = 32;
        String name = getNoteName();
        if (name != null) {
            CFont defaultCFont = Graphics2DFactory.getDefaultFont();
            CTextMetrics fm = defaultCFont.getTextMetrics(name);
            shapeWidth = Math.max(
                    shapeWidth,
                    fm.getTextDimensions().getWidth()
            );
        }
        return new PAN_Rectangle(ctlPoint.x - shapeWidth / 2, ctlPoint.y
                - 16, shapeWidth, 32);
    }

    public PAN_Rectangle getImageBounds() {
        // Icon-and-name box in world coordinates, without the 12-unit label strip.
        return toWorldRectangle(getDeviceRectangleFromInsertionPoint());
    }

    /**
     * Full world bounds including the label strip; hit testing via intersectsRect uses these.
     */
    public PAN_Rectangle getBounds() {
        PAN_Rectangle myShape = getDeviceRectangleFromInsertionPoint();
        myShape.setRectangle(myShape.getX(), myShape.getY(),
                myShape.getWidth(), myShape.getHeight() + 12);

        return toWorldRectangle(myShape);

    }

    public PAN_CtlRange getEntityBoundingRect() {
        return new PAN_CtlRange(getBounds());
    }

    public void setEntityBoundingRect(PAN_CtlRange range) {

        // Inverse of getBounds: to device, drop the 12-unit strip, back to world, then keep only
        // the centre. Example: device y=184, h=44 becomes h=32 with centre y=200. The size is
        // discarded, since the box size comes from the icon and name.
        PAN_Rectangle rect = toDeviceRectangle(new PAN_Rectangle(range));
        rect.setRectangle(rect.getX(), rect.getY(), rect.getWidth(),
                rect.getHeight() - 12);
        rect = toWorldRectangle(rect);
        setInsertionPoint(rect.getCenterX(), rect.getCenterY());
    }

    public boolean isEntityHit(PAN_CtlPoint ctlPoint) {
        // Works on a copy so projectTo2D does not change the caller's point; the handle rectangle
        // around it is tested against the full bounds, label included.
        PAN_CtlPoint p = new PAN_CtlPoint(ctlPoint);
        getMarkupBean().projectTo2D(p);
        PAN_Rectangle r = createHandleRectangle(p);
        return intersectsRect(r);
    }

    public boolean isEntityReached(PAN_CtlRange rect) {
        return intersectsRect(rangeToRectangle(rect));
    }

    protected boolean intersectsRect(PAN_Rectangle r) {
        return getBounds().intersects(r);
    }

    public void drawShape(CGraphics2D graphics) {
        // Notes without an author name are not drawn.
        if (getAuthorName() == null) return;
        Transform2D tx = graphics.getTransform();

        PAN_CtlPoint ctlPoint = getInsertionPoint();
        if (ctlPoint == null) return;
        getMarkupBean().worldToDevice(ctlPoint);
        // The icon box is always 32 by 32 around the device point, unlike the name-dependent width
        // used for bounds.
        PAN_Rectangle r = new PAN_Rectangle(ctlPoint.x - (32.0 / 2), ctlPoint.y
                - (32.0 / 2), 32.0, 32.0);

        if (r == null) {
            Messages.msg("Empty bounds: unable to draw");
            return;
        }

        String iconPath = getIconName();
        // The icon is loaded once and cached in the field; the tracker waits at most 1000 ms, and
        // load problems are only logged.
        if (icon == null && iconPath != null && iconPath.length() > 0) {
            Messages.debugMsg("loading " + iconPath + ".");
            try {
                icon = (Toolkit.getDefaultToolkit()).createImage(iconPath);
                MediaTracker tracker =
                        new MediaTracker(getMarkupBean().getImageCreator());
                tracker.addImage(icon, 0);
                tracker.waitForID(0, 1000);
                if (tracker.isErrorAny()) {
                    Messages.error("Error loading image");
                }
            } catch (Exception e) {
                Messages.error("Unable to load icon " + iconPath, e);
            }
            Messages.debugMsg(50, "Icon = " + icon);
        }
        if (icon == null) {
            // When loading failed or no icon name is set, the default image is cached in its
            // place.
            icon = IconFactory.createDefaultImage();
        }
        // An identity transform lets the icon and label be drawn in the device coordinates
        // computed above; the saved transform is restored at the end.
        graphics.setTransform(new Transform2D());

        // Now we can draw it.
        if (icon == null) {
            CStroke s = graphics.getStroke();
            graphics.setStroke(MarkupStrokes.createStroke(1.0));
            graphics.draw(r);
            graphics.setStroke(s);
        } else {
            graphics.drawImage(icon, (int) Math.rint(r.getX()),
                    (int) Math.rint(r.getY()), null);
        }

        // The name is drawn centred below the icon
        ctlPoint = new PAN_CtlPoint(r.getCenterX(), r.getMaxY());
        CFont defaultCFont = Graphics2DFactory.getDefaultFont();
        graphics.setFont(defaultCFont);
        CTextMetrics fm = defaultCFont.getTextMetrics();
        // The text sits one font height below the icon's bottom edge, at its horizontal centre.
        graphics.drawText(getNoteName(),
                ctlPoint.x,
                ctlPoint.y + fm.getHeight(),
                1);

        if (tx != null) graphics.setTransform(tx);

    }


    /**
     * The position and mode arguments are not used here. Dialog values are read as soon as
     * setVisible returns.
     */
    protected boolean showDialog(int xPos, int yPos, int mode) {
        Frame f = this.getParentFrame();

        try {
            NoteDialog dlg =
                    new NoteDialog(f, getNoteName(),
                            getSubject(), getDescription());
            dlg.setReadOnly(this.isReadOnly());
            dlg.setRtf(getRTF());
            dlg.setResizable(true);
            dlg.setVisible(true);

            // RTF is taken only when the note is editable and the dialog was accepted; name,
            // subject and description are taken on any acceptance.
            if (!isReadOnly() && dlg.getResult()) {
                this.setRTF(dlg.getRtf());
            }

            boolean accepted = false;

            if (dlg.getResult()) {
                accepted = true;
                setNoteName(dlg.getNoteName());
                // The dialog's author field feeds the subject and its keywords field feeds the
                // description.
                setSubject(dlg.getAuthor());
                setDescription(dlg.getKeywords());

                // Only a note without a positive index gets one, so later edits keep both index
                // and name. Example: a new note "NOTE" allocated id 3 becomes "NOTE3" when auto
                // naming is on.
                if (!isValidIndex(getEntityIndex())) {
                    this.resetIndex();
                    this.appendIndexToName();
                }
            }
            return accepted;
        } catch (Exception ex) {
            ex.printStackTrace();
            Messages.msg("Unable to open a Note dialog");
            return false;
        }
    }


    /**
     * True if we append the Note's index to its name.
     */
    private boolean isAutoNameEnabled() {
        if (autoNameEnabled == null) {
            Profile prof = getMarkupBean().getProfile();
            autoNameEnabled =
                    new Boolean(prof.getBoolean(
                            "Markup Options",
                            AUTO_NAME_KEY,
                            true));
        }
        return autoNameEnabled.booleanValue();
    }


    /**
     * Returns the start of the note's plain text, for use as a tooltip.
     */
    public String getTooltipText(int maxLen) {
        // The RTF editor pane is used only to extract plain text, the first maxLen characters,
        // then trimmed.
        CRTFEditorPane ed = GUIFactory.createRTFEditorPane();
        ed.setRTF(getRTF());
        String s = ed.getText(0, maxLen).trim();
        // Replace control characters with spaces
        char nl = ' ';
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // replace swaps every occurrence of that character at once and keeps the length, so
            // the index stays valid.
            if (ch < ' ') s = s.replace(ch, nl);
        }
        return s;
    }

    public int getEntityType() {
        return 9;
    }

    public void read(ConvertedInputStream cis) throws IOException {
        setInsertionPoint(cis.readPoint());
        // A length of zero or below yields the empty RTF rather than reading bytes.
        int len = cis.readInt();
        if (len > 0) {
            byte data[] = readBytes(cis, len);
            setRTF(data);
        } else {
            setRTF(EMPTY_RTF);
        }
        // Field order must match write: point, RTF length, RTF bytes, four strings, extended data.
        iconName = readString(cis);
        noteName = readString(cis);
        subject = readString(cis);
        description = readString(cis);
        readExtendedData(cis);
    }


    private static byte[] readBytes(ConvertedInputStream cis, int len) throws IOException {
        // Reads in chunks of at most 8192 bytes, so a large declared length does not allocate the
        // whole buffer up front. Example: 20000 is read as 8192, 8192 and 3616. readFully throws
        // if the stream ends early.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, 8192));
        int remaining = len;
        while (remaining > 0) {
            byte[] chunk = new byte[Math.min(remaining, 8192)];
            cis.readFully(chunk);
            out.write(chunk, 0, chunk.length);
            remaining -= chunk.length;
        }
        return out.toByteArray();
    }

    public void write(ConvertedOutputStream cos) throws IOException {
        PAN_CtlPoint pt = getInsertionPoint();
        byte[] data = getRTF();
        // Writes an int length before the bytes, which read relies on to know how many bytes to
        // consume.
        if (data == null) data = EMPTY_RTF;
        cos.writePoint(pt);
        cos.writeInt(data.length);
        cos.write(data);

        writeString(cos, iconName);
        writeString(cos, noteName);
        writeString(cos, subject);
        writeString(cos, description);
        writeExtendedData(cos);
    }

    void setNoteName(String name) {
        noteName = name;
    }

    String getNoteName() {
        return noteName;
    }

    void setIconName(String name) {
        this.iconName = name;
    }

    String getIconName() {
        return iconName;
    }

    void setSubject(String subject) {
        this.subject = subject;
    }

    String getSubject() {
        return subject;
    }

    void setDescription(String description) {
        this.description = description;
    }

    String getDescription() {
        return description;
    }

    /**
     * Null or empty input both store the shared empty array.
     */
    void setRTFOrDefault(byte[] b) {
        // Always set some RTF
        if (b != null && b.length > 0) {
            setRTF(b);
        } else {
            setRTF(EMPTY_RTF);
        }
    }

    byte[] getRTFBytes() {
        return getRTF();
    }

    public PAN_CtlPolygon getEntityControlPoints() {
        PAN_CtlPolygon poly = null;
        // Control points exist only when the page transform is active; otherwise null is returned.
        if (getMarkupBean().getPageTransform().isTransformed()) {
            poly = new PAN_CtlPolygon(4);
            if (rtf != null) {
                PAN_Rectangle myShape = getDeviceRectangleFromInsertionPoint();
                // The corners of the device icon box, label strip excluded, go clockwise from
                // top-left, then through the first page transform.
                poly.addPoint(myShape.getMinX(), myShape.getMinY());
                poly.addPoint(myShape.getMaxX(), myShape.getMinY());
                poly.addPoint(myShape.getMaxX(), myShape.getMaxY());
                poly.addPoint(myShape.getMinX(), myShape.getMaxY());
            }
            getMarkupBean().getPageTransform().applyFirst(poly);
        }
        return poly;
    }

    public void setEntityControlPoints(PAN_CtlPolygon poly, int corner) {
        if (0 <= corner && corner <= 3) {
            PAN_CtlPolygon polygon = new PAN_CtlPolygon();
            // Pair the dragged corner with the diagonally opposite one.
            int altCorner = corner + 2;
            if (altCorner > 3) altCorner -= 4;
            polygon.addPoint(poly.points[corner]);
            polygon.addPoint(poly.points[altCorner]);
            getMarkupBean().getPageTransform().applySecond(polygon);
            getMarkupBean().deviceToWorld(polygon);
            setBoundingRect(polygon.getBounds());
        } else {
            // For any other corner value the note is moved: the insertion point is taken into
            // device space and through the first page transform, shifted by o, then mapped back
            // through the second transform and into world space.
            PAN_CtlPoint o = getControlPoints().points[0];
            o.offset(poly.points[0]);
            PAN_CtlPoint wldPt = getInsertionPoint();
            getMarkupBean().worldToDevice(wldPt);
            wldPt = getMarkupBean().getPageTransform().transformFirst(wldPt, wldPt);
            wldPt.offset(o);
            wldPt = getMarkupBean().getPageTransform().transformSecond(wldPt, wldPt);
            getMarkupBean().deviceToWorld(wldPt);
            setInsertionPoint(wldPt);
        }
    }

    public boolean defineForNesting(MarkupEntity parent) {
        // The note is placed at the centre of its parent's bounding rect before the dialog decides
        // whether it is created.
        setInsertionPoint(parent.getBoundingRect().center(null));
        return showDialog(0, 0, MODE_NONE);
    }

    protected boolean scalesWithType(int type) {
        return false;
    }

    void setNoteIndex(int index) {
        this.noteIndex = index;
    }

    int getEntityIndex() {
        return noteIndex;
    }

    void setDetailLevel(int index) {
        // A positive index is kept and passed to the markup's ensureIdAbove; any other value gets
        // a fresh id from allocateId.
        boolean valid = isValidIndex(index);
        if (valid) {
            this.setNoteIndex(index);
            ((MarkupImpl) getMarkup()).ensureIdAbove(noteIndex);
        } else {
            this.resetIndex();
        }
    }

    boolean isValidIndex(int index) {
        return index > 0;
    }

    void resetIndex() {
        this.setNoteIndex(((MarkupImpl) getMarkup()).allocateId());
    }

    void appendIndexToName() {
        if (isAutoNameEnabled()) {
            // The digits are appended to the current name, so each call adds the index again.
            StringBuffer buff = new StringBuffer(getNoteName());
            buff.append(Integer.toString(getEntityIndex()));
            this.setNoteName(buff.toString());
        }
    }

    public void setEntityName(String name) {
        // The generic entity name is the note name.
        setNoteName(name);
    }

    public String getEntityName() {
        return getNoteName();
    }
}
