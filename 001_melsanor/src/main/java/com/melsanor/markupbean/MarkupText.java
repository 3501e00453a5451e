/*
 * Represents a text markup anchored at one insertion point, where the string lives in the entity
 * but the font, alignment and cached text width and height live in the entity spec. Bounds come
 * from measuring the string with a font sized either in world units (when the page transform is
 * active) or in device units, then placing that rectangle around the insertion point according to
 * the alignment code. Resizing through a bounding rectangle or a dragged corner scales the
 * insertion point and, when asked, the font, then refreshes the cached text size. Drawing builds a
 * temporary rotated transform around the graphics transform and restores it afterwards. Binary
 * read and write use the same field order, and a dialog edits text, font and, optionally,
 * alignment.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlDimensions;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.CTextMetrics;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;
import com.melsanor.markupbean.dialogs.TextDialog;
import com.melsanor.util.Messages;

import java.awt.Frame;
import java.io.IOException;

/**
 * Uses a spec as soon as one is set: most methods dereference spec without a null check, so only
 * the no-argument constructor leaves an entity without one.
 */
class MarkupText extends MarkupPointObject {
    public static final int ALIGN_BOTTOM_LEFT = 0;
    public static final int ALIGN_BOTTOM_CENTER = 1;
    public static final int ALIGN_BOTTOM_RIGHT = 2;
    public static final int ALIGN_MIDDLE_LEFT = 3;
    public static final int ALIGN_MIDDLE_CENTER = 4;
    public static final int ALIGN_MIDDLE_RIGHT = 5;
    public static final int ALIGN_TOP_LEFT = 6;
    public static final int ALIGN_TOP_CENTER = 7;
    public static final int ALIGN_TOP_RIGHT = 8;
    /**
     * Shares the value 7 with ALIGN_TOP_CENTER, so alignRectangle treats both the same way.
     */
    public static final int ALIGN_TOP_CENTER_LEGACY = 7;
    /**
     * Starts as null and stays null when a spec constructor gets a spec that is not a TextSpec;
     * setText turns null into the empty string.
     */
    private String text = null;
    /**
     * When true, a font resize scales both axes by the larger factor, drawing skips the
     * page-rotation correction, and creation does not adopt the page rotation.
     */
    private boolean screenOriented = false;

    public MarkupText() {
        this.text = "";
    }

    public MarkupText(MarkupEntitySpec spec) {
        this(spec, false);
    }

    public MarkupText(MarkupEntitySpec spec, boolean screenOriented) {
        this.setEntitySpec(spec);
        this.screenOriented = screenOriented;
    }

    /**
     * Copies the text into a new String and keeps the source's orientation flag; a null source
     * text becomes empty.
     */
    public MarkupText(MarkupText textShape) {
        super(textShape);
        if (textShape.getText() != null) {
            this.setText(new String(textShape.getText()));
        } else {
            this.setText("");
        }
        this.screenOriented = textShape.screenOriented;
    }

    public MarkupEntityImpl copyEntity() {
        return new MarkupText(this);
    }

    public boolean isFilled() {
        return true;
    }

    public boolean isEntityXorable() {
        return false;
    }

    public boolean isFireable() {
        return true;
    }

    /**
     * After the superclass stores the spec, this forces an absolute line width of zero, supplies
     * the default font when none is stored, and takes text and rotation from a TextSpec.
     */
    public void setEntitySpec(MarkupEntitySpec spec) {
        super.setEntitySpec(spec);
        if (this.spec != null) {
            this.spec.setLineWidth(0.0D);
            this.spec.setLineWidthAbsolute(true);
        }

        if (this.getStorageFont() == null) {
            this.setFont(Graphics2DFactory.getDefaultFont());
        }

        // A plain MarkupEntitySpec carries no text, so the current text and rotation stay as they
        // are.
        if (spec instanceof TextSpec) {
            TextSpec textSpec = (TextSpec)spec;
            this.setText(textSpec.text);
            this.setRotationAngle(textSpec.getRotation());
        }

        // A zero cached width or height means the size was never measured, so it is measured now
        // from the current text and font.
        if (spec.getTextWidth() == 0.0D || spec.getTextHeight() == 0.0D) {
            this.updateTextDimensions();
        }

    }

    /**
     * Returns a TextSpec snapshot holding a copy of the text, the insertion point, alignment and
     * rotation angle.
     */
    public MarkupEntitySpec getFullEntitySpec() {
        String s = null;
        if (this.getText() != null) {
            s = new String(this.getText());
        }

        return new TextSpec(this.getEntitySpec(), this.getInsertionPoint(), s, this.getAlignment(), this.getRotationAngle(), 0.0D);
    }

    /**
     * Only replaces the spec's font; callers that need the cached text size to match call
     * updateTextDimensions afterwards.
     */
    public void setFont(CFont font) {
        if (this.spec != null) {
            this.spec.setFont(font);
        }

    }

    public void setText(String text) {
        if (text == null) {
            this.text = "";
        } else {
            this.text = text;
        }

    }

    public String getText() {
        return this.text;
    }

    public void setAlignment(int alignment) {
        if (this.spec != null) {
            this.spec.setAlignment(alignment);
        }

    }

    public int getAlignment() {
        return this.spec.getAlignment();
    }

    public CFont getStorageFont() {
        return this.spec == null ? null : this.spec.getFont();
    }

    /**
     * Returns the stored font width as x and height as y, or null when there is no spec or font.
     */
    public PAN_CtlPoint getStorageFontSize() {
        if (this.spec != null && this.spec.getFont() != null) {
            CFont font = this.spec.getFont();
            return new PAN_CtlPoint(font.getWidth(), font.getHeight());
        } else {
            return null;
        }
    }

    /**
     * Keeps the stored font's name and extended style and swaps in the given width and height,
     * installing the default font first if none is stored.
     */
    private CFont createSizedFont(PAN_CtlPoint fontSize) {
        CFont font = this.getStorageFont();
        if (font == null) {
            this.setFont(Graphics2DFactory.getDefaultFont());
            font = this.getStorageFont();
        }

        if (font == null) {
            return null;
        } else {
            return Graphics2DFactory.createFont(font.getName(), font.getExtendedStyle(), fontSize.x, fontSize.y);
        }
    }

    public CFont getWorldFont() {
        return this.createSizedFont(this.getScaledFontSize(null));
    }

    /**
     * Fills and returns the given point, or a new one when null: stored font width and height (12
     * by 0 when no font is stored), multiplied by the bean scale. Example: a 10 by 12 font at
     * scale 2 gives 20 by 24.
     */
    private PAN_CtlPoint getScaledFontSize(PAN_CtlPoint fontSize) {
        if (fontSize == null) {
            fontSize = new PAN_CtlPoint(12.0D, 0.0D);
        }

        if (this.spec != null && this.spec.getFont() != null) {
            CFont font = this.spec.getFont();
            fontSize.x = font.getWidth();
            fontSize.y = font.getHeight();
        }

        fontSize.scale(this.getMarkupBean().getScale());
        return fontSize;
    }

    /**
     * Turns the world font size into device size by mapping each axis vector through worldToDevice
     * and taking its length, so a rotated view does not shrink the font.
     */
    public CFont getDeviceFont() {
        PAN_CtlPoint fontSize = this.getScaledFontSize(null);
        PAN_CtlPoint origin = new PAN_CtlPoint(0.0D, 0.0D);
        PAN_CtlPoint dxy = new PAN_CtlPoint();
        // transform the width and height vectors separately and take their lengths
        this.worldToDevice(origin);
        // The same transformed origin is applied to both axis vectors before their norms are
        // taken.
        dxy.setPoint(fontSize.x, 0.0D);
        this.worldToDevice(dxy);
        dxy.offset(origin);
        fontSize.x = dxy.norm();
        dxy.setPoint(0.0D, fontSize.y);
        this.worldToDevice(dxy);
        dxy.offset(origin);
        fontSize.y = dxy.norm();
        return this.createSizedFont(fontSize);
    }

    /**
     * On a transformed page the point is mapped through the second page transform and tested
     * against the device text rectangle; otherwise a handle-sized world rectangle is tested
     * against the text bounds.
     */
    public boolean isEntityHit(PAN_CtlPoint p) {
        PAN_CtlPoint worldPt = new PAN_CtlPoint(p);
        if (this.getMarkupBean().getPageTransform().isTransformed()) {
            PAN_CtlPoint mousePt = this.getMarkupBean().getPageTransform().transformSecond(worldPt, worldPt);
            PAN_Rectangle mouseRect = this.createHandleRectangle(mousePt);
            return this.getDeviceTextRect().intersects(mouseRect);
        } else {
            PAN_Rectangle hitRect = this.createHandleRectangle(worldPt);
            return this.intersectsTextBounds(hitRect);
        }
    }

    public boolean isEntityReached(PAN_CtlRange r) {
        return this.intersectsTextBounds(this.rangeToRectangle(r));
    }

    /**
     * A font that cannot give a positive device size counts as no hit.
     */
    private boolean intersectsTextBounds(PAN_Rectangle pr) {
        if (this.isFontSizeValid()) {
            PAN_Rectangle bb = this.computeTextBounds();
            return bb.intersects(pr);
        } else {
            return false;
        }
    }

    public PAN_CtlRange getEntitiesDeviceBoundingRect() {
        return this.getEntityDeviceBoundingRect();
    }

    public PAN_CtlRange getEntityDeviceBoundingRect() {
        return new PAN_CtlRange(this.getDeviceTextRect());
    }

    /**
     * May return null only if computeTextBounds yields null from measuring.
     */
    public PAN_CtlRange getEntityBoundingRect() {
        PAN_Rectangle bbox = this.computeTextBounds();
        Messages.debugMsg(99, "BBox = " + bbox);
        return bbox == null ? null : new PAN_CtlRange(bbox);
    }

    /**
     * Without a spec the bounds are a zero-size rectangle at the insertion point. On a transformed
     * page the text is measured in world units; otherwise it is measured in device units, padded
     * and converted back to world units.
     */
    protected PAN_Rectangle computeTextBounds() {
        PAN_Rectangle bounds;
        if (this.getEntitySpec() == null) {
            PAN_CtlPoint worldInsertPoint = this.getInsertionPoint();
            bounds = new PAN_Rectangle(worldInsertPoint.x, worldInsertPoint.y, 0.0D, 0.0D);
        } else {
            boolean isWorld = this.getMarkupBean().getPageTransform().isTransformed();
            CFont font = isWorld ? this.getWorldFont() : this.getDeviceFont();
            bounds = this.measureTextRect(font);
            if (bounds != null) {
                // The aligned rectangle is moved to the insertion point, and its y is then lowered
                // by the full height.
                if (isWorld) {
                    bounds.translate(this.getInsertionPoint());
                    bounds.setY(bounds.getY() - bounds.getHeight());
                } else {
                    // Padding in device pixels: 3 on the left and top, and the height grows by 3,
                    // or 8 for underlined fonts.
                    double descenderSize = 3.0D;
                    if (font.isUnderline()) {
                        descenderSize += 5.0D;
                    }

                    // Example: a measured rectangle (0, 0, 40, 10) without underline becomes (-3,
                    // -3, 43, 13), so its right and bottom edges stay put.
                    bounds.setRectangle(bounds.getX() - 3.0D, bounds.getY() - 3.0D, bounds.getWidth() + 3.0D, bounds.getHeight() + descenderSize);
                    // deviceToWorld on the rectangle alone also moves it, so the world image of
                    // the device origin is combined with the insertion point before the final
                    // translation.
                    PAN_CtlPoint zero = new PAN_CtlPoint(0.0D, 0.0D, 0.0D);
                    this.getMarkupBean().deviceToWorld(bounds);
                    this.getMarkupBean().deviceToWorld(zero);
                    PAN_CtlPoint insPt = this.getInsertionPoint();
                    insPt.offset(zero);
                    bounds.translate(insPt);
                }
            }
        }

        return bounds;
    }

    /**
     * With null text the default PAN_CtlDimensions are used instead of measuring.
     */
    protected PAN_Rectangle measureTextRect(CFont font) {
        PAN_CtlDimensions textSize = new PAN_CtlDimensions();
        if (this.getText() != null) {
            CTextMetrics tm = font.getTextMetrics(this.getText());
            textSize = tm.getTextDimensions();
        }

        return this.createAlignedRect(textSize.getWidth(), textSize.getHeight());
    }

    private PAN_Rectangle createAlignedRect(double width, double height) {
        return this.alignRectangle(0.0D, 0.0D, width, height);
    }

    /**
     * Moves the rectangle's corner from (x, y) by the alignment code; unknown codes fall to the
     * default case and leave it as bottom-left. Example: width 40, height 10 with
     * ALIGN_MIDDLE_CENTER gives (-20, -5, 40, 10).
     */
    private PAN_Rectangle alignRectangle(double x, double y, double width, double height) {
        double xPos = x;
        double yPos = y;
        switch(this.spec.getAlignment()) {
        case ALIGN_BOTTOM_LEFT:
        default:
            break;
        case ALIGN_BOTTOM_CENTER:
            xPos = x + -0.5D * width;
            break;
        case ALIGN_BOTTOM_RIGHT:
            xPos = x - width;
            break;
        case ALIGN_MIDDLE_LEFT:
            yPos = y + -0.5D * height;
            break;
        case ALIGN_MIDDLE_CENTER:
            xPos = x + -0.5D * width;
            yPos = y + -0.5D * height;
            break;
        case ALIGN_MIDDLE_RIGHT:
            xPos = x - width;
            yPos = y + -0.5D * height;
            break;
        case ALIGN_TOP_LEFT:
            yPos = y - height;
            break;
        case ALIGN_TOP_CENTER:
            xPos = x + -0.5D * width;
            yPos = y - height;
            break;
        case ALIGN_TOP_RIGHT:
            xPos = x - width;
            yPos = y - height;
        }

        return new PAN_Rectangle(xPos, yPos, width, height);
    }

    /**
     * Uses a 1 by 1 rectangle at the origin when the font size is not valid, then moves it to the
     * insertion point in device coordinates.
     */
    protected PAN_Rectangle toDeviceRect(CFont font) {
        PAN_Rectangle bounds;
        if (this.isFontSizeValid()) {
            bounds = this.measureTextRect(font);
        } else {
            bounds = new PAN_Rectangle(0.0D, 0.0D, 1.0D, 1.0D);
        }

        PAN_CtlPoint offset = this.getInsertionPoint();
        this.getMarkupBean().worldToDevice(offset);
        bounds.translate(offset);
        return bounds;
    }

    /**
     * A null size changes nothing; otherwise the stored font must exist, and the cached text size
     * is refreshed to the new font.
     */
    private void applyFontSize(PAN_CtlPoint newSize) {
        if (newSize != null) {
            CFont curFont = this.getStorageFont();
            CFont newFont = Graphics2DFactory.createFont(curFont.getName(), curFont.getExtendedStyle(), newSize.x, newSize.y);
            this.spec.setFont(newFont);
            this.updateTextDimensions();
        }

    }

    private final CTextMetrics getFontTextMetrics(CFont font) {
        return font.getTextMetrics();
    }

    public void setEntityBoundingRect(PAN_CtlRange r) {
        this.applyBoundingRect(r, true);
    }

    /**
     * Scales and moves the insertion point so the current bounds map onto newRect, then either
     * rescales the font or only remeasures. A degenerate current rectangle gives a pure move by
     * the difference of the minimum corners.
     */
    protected void applyBoundingRect(PAN_CtlRange newRect, boolean resizeFont) {
        PAN_CtlPoint scale = new PAN_CtlPoint();
        PAN_CtlPoint newTrans = new PAN_CtlPoint();
        PAN_CtlRange curRect = this.getEntityBoundingRect();
        // A false result from computeScale leaves the entity unchanged.
        if (!(curRect.getWidth() <= 0.0D) && !(curRect.getHeight() <= 0.0D)) {
            if (!this.computeScale(curRect, newRect, scale, newTrans)) {
                return;
            }
        } else {
            scale.y = 1.0D;
            scale.x = 1.0D;
            newTrans.x = newRect.getMinX() - curRect.getMinX();
            newTrans.y = newRect.getMinY() - curRect.getMinY();
        }

        // Scaling comes before translating, matching the scale and translation that computeScale
        // produced.
        PAN_CtlPoint curInsPt = this.getInsertionPoint();
        curInsPt.scale(scale);
        curInsPt.translate(newTrans);
        this.setInsertionPoint(curInsPt);
        if (!resizeFont) {
            this.updateTextDimensions();
        } else {
            PAN_CtlPoint fontSize = this.getStorageFontSize();
            // Screen-oriented text keeps its aspect ratio: a scale of (2, 1.5) scales both font
            // axes by 2.
            if (this.screenOriented) {
                fontSize.scale(Math.max(scale.x, scale.y));
            } else {
                // At 90 or 270 degrees the screen axes are swapped relative to the font, so (2,
                // 1.5) scales font width by 1.5 and height by 2; any other rotation value leaves
                // the font size as it is.
                switch(this.getMarkupBean().getRotate()) {
                case 0:
                case 180:
                    fontSize.scale(scale.x, scale.y);
                    break;
                case 90:
                case 270:
                    fontSize.scale(scale.y, scale.x);
                }
            }

            this.applyFontSize(fontSize);
        }

    }

    /**
     * Any failure while sizing or measuring gives a 1 by 1 rectangle at the origin, so hit tests
     * and control points still get a rectangle.
     */
    PAN_Rectangle getDeviceTextRect() {
        PAN_Rectangle deviceBounds;
        try {
            deviceBounds = this.toDeviceRect(this.getDeviceFont());
        } catch (Throwable t) {
            deviceBounds = new PAN_Rectangle(0.0D, 0.0D, 1.0D, 1.0D);
        }

        return deviceBounds;
    }

    protected int getDrawAlignment() {
        // Each code splits into row alignment/3 and column alignment%3. Example: 5 gives 1*4+2 =
        // 6, 8 gives 10, 0 stays 0.
        int alignment = this.getAlignment();
        // map the 3-column alignment grid onto a 4-column one
        alignment = alignment / 3 * 4 + alignment % 3;
        return alignment;
    }

    /**
     * Draws nothing when the font size is not valid or the text is empty.
     */
    public void drawShape(CGraphics2D graphics) {
        if (this.isFontSizeValid() && this.text != null && this.text.length() != 0) {
            // A non-xorable entity is drawn in paint mode, and the caller's XOR mode is restored
            // at the end.
            boolean retainXor = graphics.isXORMode();
            if (!this.isXorable() && retainXor) {
                graphics.setPaintMode();
            }

            CFont font = this.getWorldFont();
            if (font != null) {
                graphics.setFont(font);
                PAN_CtlPoint alignPoint = this.getInsertionPoint();
                Transform2D baseTrf = graphics.getTransform();
                graphics.setImageCreator(this.getMarkupBean().getImageCreator());
                // Rotation is applied first (minus the page rotation unless screen-oriented), then
                // the base scale and offset, so glyphs turn while the base mapping is kept.
                Transform2D t = new Transform2D();
                if (this.isRotationEnabled()) {
                    t.rotate(this.getRotationAngle());
                    if (!this.screenOriented) {
                        t.rotate(-this.getMarkupBean().getRotationInRadians());
                    }
                }

                t.scale(baseTrf.getScale());
                t.translate(baseTrf.getOffset());
                graphics.setTransform(t);
                // The insertion point goes through the base transform and back through the inverse
                // of the new one, so the text is drawn at the same device spot under the rotated
                // transform.
                Transform2D pt = new Transform2D();
                t.inverse(pt);

                PAN_CtlPoint alignDevice = new PAN_CtlPoint(alignPoint);
                PAN_CtlPoint alignScaled = baseTrf.transform(alignDevice, alignDevice);
                PAN_CtlPoint alignTrans = pt.transform(alignScaled, alignScaled);
                graphics.drawText(this.getText(), alignTrans.x, alignTrans.y, this.getDrawAlignment(), 2);

                // Restores the caller's transform so later drawing is not rotated.
                graphics.setTransform(baseTrf);
            }

            if (retainXor) {
                graphics.setXORMode();
            }

        }
    }

    /**
     * Cuts the text to maxLength characters, trims it, and turns control characters other than
     * newline into spaces. Example: "ab\tc" with maxLength 10 gives "ab c". A negative maxLength
     * makes substring throw.
     */
    public String getTooltipText(int maxLength) {
        String labelString = this.getText();
        int maxCharacters;
        if (maxLength < labelString.length()) {
            maxCharacters = maxLength;
        } else {
            maxCharacters = labelString.length();
        }

        labelString = labelString.substring(0, maxCharacters).trim();

        // String.replace swaps every occurrence of that character at once, and the loop keeps
        // scanning the new string.
        for(int i = 0; i < labelString.length(); ++i) {
            char c = labelString.charAt(i);
            if (c < ' ' && c != '\n') {
                labelString = labelString.replace(c, ' ');
            }
        }

        return labelString;
    }

    public int getEntityType() {
        return 3;
    }

    /**
     * Reads fields in the order write emits them: insertion point, short alignment, two doubles, a
     * short, the font, then the string.
     */
    public void read(ConvertedInputStream istream) throws IOException {
        Messages.debugMsg("TEXT");
        PAN_CtlPoint p = istream.readPoint();
        this.setInsertionPoint(p);
        Messages.debugMsg("Ins pt  =" + p);
        // The short is passed to setAlignment; the two doubles that follow are only logged.
        short s1 = istream.readShort();
        this.setAlignment(s1);
        Messages.debugMsg("align   =" + s1);
        double s2 = istream.readDouble();
        Messages.debugMsg("rotation=" + s2);
        double s3 = istream.readDouble();
        Messages.debugMsg("oblique =" + s3);
        istream.readShort();
        this.readFont(istream);
        Messages.debugMsg("string pos = " + Long.toHexString(istream.getFilePointer()));
        String s = this.readString(istream);
        // Drops one trailing newline, but a string that is just "\n" is kept.
        if (s != null && s.length() > 1 && s.endsWith("\n")) {
            s = s.substring(0, s.length() - 1);
        }

        this.setText(s);
        Messages.debugMsg("text =" + this.getText() + "<|");
    }

    /**
     * Field order must stay in step with read; the two doubles are written as 0.0 and the short as
     * 1.
     */
    public void write(ConvertedOutputStream ostream) throws IOException {
        ostream.writePoint(this.getInsertionPoint());
        ostream.writeShort(this.getAlignment());
        ostream.writeDouble(0.0D);
        ostream.writeDouble(0.0D);
        ostream.writeShort(1);
        this.writeFont(ostream);
        this.writeString(ostream, this.getText());
    }

    public boolean showDialog(int x, int y, int operation) {
        return this.showDialog(x, y, operation, false);
    }

    public boolean showDialog(int x, int y, int operation, boolean showAlignment) {
        return this.showDialog(x, y, operation, showAlignment, false);
    }

    /**
     * Read-only entities open a read-only dialog and are never changed. On confirm, text, font
     * and, when shown, alignment are applied and the size is remeasured. The dialog's result is
     * returned, and any exception gives a message and false.
     */
    public boolean showDialog(int x, int y, int operation, boolean showAlignment, boolean doNotConfirmClose) {
        Frame f = this.getParentFrame();

        try {
            TextDialog td = new TextDialog(f, showAlignment, doNotConfirmClose);
            if (showAlignment) {
                td.setAlignment(this.getAlignment());
            }

            td.setSelectedFont(this.getStorageFont());
            td.setText(this.getText());
            td.setOwner(this.getMarkupBean().getGraphicsSource());
            if (this.isReadOnly()) {
                td.setReadOnly(true);
            }

            td.show();
            if (td.getResult() && !this.isReadOnly()) {
                if (showAlignment) {
                    this.setAlignment(td.getAlignment());
                }

                this.setText(td.getEnteredText());
                this.setFont(td.getSelectedFont());
                this.updateTextDimensions();
            }

            return td.getResult();
        } catch (Exception e) {
            e.printStackTrace();
            Messages.msg("Unable to open a text dialog");
            return false;
        }
    }

    /**
     * Returns null on an untransformed page. Otherwise it holds the device rectangle's corners in
     * the order min/min, max/min, max/max, min/max, mapped by the first page transform, so corner
     * k is diagonal to corner k+2.
     */
    public PAN_CtlPolygon getEntityControlPoints() {
        PAN_CtlPolygon rect = null;
        if (this.getMarkupBean().getPageTransform().isTransformed()) {
            rect = new PAN_CtlPolygon(4);
            if (this.text != null) {
                PAN_Rectangle bounds = this.getDeviceTextRect();
                rect.addPoint(bounds.getMinX(), bounds.getMinY());
                rect.addPoint(bounds.getMaxX(), bounds.getMinY());
                rect.addPoint(bounds.getMaxX(), bounds.getMaxY());
                rect.addPoint(bounds.getMinX(), bounds.getMaxY());
            }

            this.getMarkupBean().getPageTransform().applyFirst(rect);
        }

        return rect;
    }

    /**
     * Vertices 0 to 3 resize from the dragged corner and its diagonal opposite; any other value
     * moves the text by pts.points[0] without resizing.
     */
    public void setEntityControlPoints(PAN_CtlPolygon pts, int vertexToDrag) {
        if (vertexToDrag >= 0 && vertexToDrag <= 3) {
            PAN_CtlPolygon wpoly = new PAN_CtlPolygon();
            short oppositeVertex;
            // Example: vertex 1 pairs with 3, vertex 2 with 0.
            if (vertexToDrag < 2) {
                oppositeVertex = (short)(vertexToDrag + 2);
            } else {
                oppositeVertex = (short)(vertexToDrag - 2);
            }

            // Both corners go back through the second page transform and deviceToWorld, so the new
            // bounds are in world units.
            wpoly.addPoint(pts.points[vertexToDrag]);
            wpoly.addPoint(pts.points[oppositeVertex]);
            this.getMarkupBean().getPageTransform().applySecond(wpoly);
            this.getMarkupBean().deviceToWorld(wpoly);
            PAN_CtlPoint insPt = this.getInsertionPoint();
            this.setBoundingRect(wpoly.getBounds());
            this.setInsertionPoint(insPt);
        } else {
            // The move offset is applied in the space after the first page transform and undone
            // afterwards, so the insertion point follows the dragged handle on a transformed page.
            PAN_CtlPoint wpt = this.getControlPoints().points[0];
            wpt.offset(pts.points[0]);
            PAN_CtlPoint insPt = this.getInsertionPoint();
            this.getMarkupBean().worldToDevice(insPt);
            insPt = this.getMarkupBean().getPageTransform().transformFirst(insPt, insPt);
            insPt.offset(wpt);
            insPt = this.getMarkupBean().getPageTransform().transformSecond(insPt, insPt);
            this.getMarkupBean().deviceToWorld(insPt);
            this.setInsertionPoint(insPt);
        }

    }

    /**
     * Any exception while building the device font counts as an invalid size.
     */
    boolean isFontSizeValid() {
        boolean validSize = false;

        try {
            validSize = this.getDeviceFont().getSize() > 0;
        } catch (Exception e) {
            validSize = false;
        }

        return validSize;
    }

    /**
     * Without a markup rotation is off; otherwise the markup's standard-rotation flag decides.
     */
    public boolean isRotationEnabled() {
        MarkupImpl impl = (MarkupImpl)this.getMarkup();
        return impl == null ? false : impl.isStandardRotation();
    }

    public boolean isFreeRotationEnabled() {
        return this.isRotationEnabled();
    }

    /**
     * On an untransformed page, text that is not screen-oriented takes the page rotation so it
     * reads along the page; the size is measured before the superclass is notified.
     */
    protected void notifyCreationSucceeded() {
        if (!this.getMarkupBean().getPageTransform().isTransformed() && !this.screenOriented) {
            this.setRotationAngle(this.getMarkupBean().getRotationInRadians());
        }

        this.updateTextDimensions();
        super.notifyCreationSucceeded();
    }

    public PAN_CtlPoint getRotationPoint() {
        return this.getInsertionPoint();
    }

    protected void setScreenOriented(boolean screenOriented) {
        this.screenOriented = screenOriented;
    }

    /**
     * Caches the width and height of computeTextBounds in the spec, which must already be set.
     */
    void updateTextDimensions() {
        PAN_Rectangle textBounds = this.computeTextBounds();
        this.spec.setTextWidth(textBounds.getWidth());
        this.spec.setTextHeight(textBounds.getHeight());
    }

    /**
     * True when the page range's minimum y lies above its maximum y.
     */
    protected boolean isRotationReversed() {
        PAN_CtlRange pageRange = this.getMarkupBean().getPageSize();
        return pageRange.min.y > pageRange.max.y;
    }

    /**
     * Centres the text in the nesting entity's bounds with alignment 4 (ALIGN_MIDDLE_CENTER) and
     * returns whether the dialog was confirmed.
     */
    public boolean defineForNesting(MarkupEntity nestingEntity) {
        PAN_CtlRange tmpRange = nestingEntity.getBoundingRect();
        PAN_CtlPoint center = tmpRange.center(null);
        this.setInsertionPoint(center);
        this.setAlignment(4);
        return this.showDialog(0, 0, 0);
    }

    /**
     * Returns false only for range type 2.
     */
    protected boolean scalesWithType(int rangeType) {
        return rangeType != 2;
    }
}
