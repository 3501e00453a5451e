package com.melsanor.markupbean;

import com.melsanor.core.DocID;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.CStroke;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;
import com.melsanor.io.StreamUtils;
import com.melsanor.markupbean.dialogs.HyperlinkDialog;
import com.melsanor.util.FileBrowser;
import com.melsanor.util.Messages;
import com.melsanor.util.NativeSetup;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;

import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A point entity drawn as an icon with a label below it. Its device box is fixed at 32 high and is
 * widened to fit the label, so it does not scale with the bounding range it is given.
 */
class MarkupHyperlink extends MarkupPointObject implements Hyperlink, NestableEntity {
    /** Link name. */
    private String linkName = "";
    /** DocID. */
    private String docIdString = "";
    /** Doc Name. */
    private String docName = "";
    /** Related Name. */
    private String relatedName = "";
    /** Start App. */
    private int startApp = 1;
    /** Description. */
    private String description = "";
    /** Link type. */
    private int linkType = 3;
    /** icon name. */
    private String iconName = "";
    /** Flags. */
    // Bit value 2 - open with AutoVue.
    private short flags = 2;
    /** Open URL in Applet. */
    private boolean openUrlInApplet = true;
    /** Image. */
    private Image icon = null;
    /** Whether the entity has been created and can be drawn. */
    private boolean created = false;
    /** Doc Id. */
    private DocID docID = null;
    /** Attachment Id. */
    private String attachment = "";
    /** DEFAULT SIZE FOR HYPERLINK. */
    private static final int DEFAULT_SIZE = 32;
    /** Hyperlink Label. */
    private static final String HYPERLINK_LABEL_KEY = "ENTITIES_HYPERLINK_SMALL";
    /** Attachment Label. */
    private static final String ATTACHMENT_LABEL_KEY = "ENTITIES_ATTACHMENT_SMALL";
    /** Cached Hyperlink label string from properties. */
    private String hyperlinkLabelCache = null;
    /** Cached Attachment label string from properties. */
    private String attachmentLabelCache = null;

    /** Default constructor. */
    public MarkupHyperlink() {
    }

    /**
     * Creates a hyperlink from the entity specification.
     * 
     * @param entitySpec
     *            the entity specification.
     */
    public MarkupHyperlink(final MarkupEntitySpec entitySpec) {
        setEntitySpec(entitySpec);
    }

    /**
     * Copy constructor.
     * 
     * @param other
     *            the item to copy.
     */
    public MarkupHyperlink(final MarkupHyperlink other) {
        // This is a shallow copy: icon and docID are shared with the other entity. The label
        // caches are not copied and are looked up again on first use.
        super(other);
        this.linkName = other.linkName;
        this.docIdString = other.docIdString;
        this.docName = other.docName;
        this.relatedName = other.relatedName;
        this.startApp = other.startApp;
        this.description = other.description;
        this.linkType = other.linkType;
        this.iconName = other.iconName;
        this.flags = other.flags;
        this.openUrlInApplet = other.openUrlInApplet;
        this.created = other.created;
        this.icon = other.icon;
        this.docID = other.docID;
        this.attachment = other.attachment;
    }

    /**
     * Copy self, new entity uses shallow copy of this (i.e. objects are shared between the entities).
     * 
     * @return a copy of this interface.
     */
    @Override
    public MarkupEntityImpl copyEntity() {
        return new MarkupHyperlink(this);
    }

    /**
     * Returns true if this entity is filled.
     * 
     * @return true.
     */
    @Override
    public boolean isFilled() {
        return true;
    }

    /**
     * Get the link name.
     * 
     * @return the linkName.
     */
    @Override
    public String getLinkName() {
        return linkName;
    }

    /**
     * Get the Doc ID.
     * 
     * @return the docID.
     */
    @Override
    public DocID getDocID() {
        return docID;
    }

    /**
     * Get the attachment name, full path.
     * 
     * @return the attachment.
     */
    @Override
    public String getAttachement() {
        return attachment;
    }

    /**
     * Returns true if the Url is to be shown in AppletViewer.
     * 
     * @return the openUrlInApplet.
     */
    @Override
    public boolean isOpenUrlInApplet() {
        return openUrlInApplet;
    }

    /**
     * Returns true if the link opens in a new window.
     * 
     * @return true if startApp is 1.
     */
    @Override
    public boolean isOpenNewWindow() {
        // Any startApp value other than 1, including values read from a stream, means not in a new
        // window.
        return startApp == 1;
    }

    /**
     * Set StartApp value.
     * 
     * @param open
     *            the startApp.
     */
    private void setOpenNewWindow(final boolean open) {
        startApp = open ? 1 : 0;
    }

    /**
     * Get the type (URL/FILE/EMBEDED).
     * 
     * @return Link Type.
     */
    public int getLinkType() {
        return linkType;
    }

    /**
     * Return true if this entity is fireable (i.e. can be fired like a button).
     * 
     * @return true.
     */
    @Override
    public boolean isFireable() {
        return true;
    }

    /**
     * Set the entity specification and related fields.
     * 
     * @param entitySpec
     *            the entity specification.
     */
    @Override
    public void setEntitySpec(final MarkupEntitySpec entitySpec) {
        super.setEntitySpec(entitySpec);
        if (entitySpec instanceof HyperlinkSpec) {
            HyperlinkSpec spec = (HyperlinkSpec) entitySpec;
            // docIdString is always derived from docID, so both stay consistent when a spec is
            // applied.
            icon = null;
            iconName = spec.getIconName();
            linkName = spec.getLinkName();
            docID = spec.getDocID();
            docIdString = DocID.toDocIDString(docID);
            startApp = spec.getStartApp();
            description = spec.getDescription();
            linkType = spec.getLinkType();
            openUrlInApplet = spec.getOpenUrlInApplet();
            created = spec.isCreated();
            attachment = spec.getAttachement();
            flags = spec.getFlags();
        }
    }

    /**
     * Get the full entity specification.
     * 
     * @return the hyperlink spec.
     */
    @Override
    public MarkupEntitySpec getFullEntitySpec() {
        // docName, relatedName and docIdString are not carried in the spec. setEntitySpec rebuilds
        // docIdString from docID.
        HyperlinkSpec hypSpec = new HyperlinkSpec(getEntitySpec(), getInsertionPoint(), iconName, getLinkName());
        hypSpec.setDocID(docID);
        hypSpec.setStartApp(startApp);
        hypSpec.setDescription(description);
        hypSpec.setLinkType(linkType);
        hypSpec.setFlags(flags);
        hypSpec.setOpenUrlInApplet(openUrlInApplet);
        hypSpec.setCreated(created);
        hypSpec.setAttachement(attachment);
        return hypSpec;
    }

    /**
     * Get the device rectangle around the insertion point.
     * 
     * @return The device rectangle, or null if it cannot be computed.
     */
    public PAN_Rectangle getDeviceRectangleFromInsertionPoint() {
        PAN_CtlPoint pt = getInsertionPoint();
        PAN_Rectangle bounds = null;
        if (pt != null && getEntitySpec() != null) {
            MarkupBean markupBean = getEntitySpec().getMarkupBean();
            markupBean.worldToDevice(pt);
            bounds = getRectangleAt(pt);
        }
        return bounds;
    }

    /**
     * Gets hyperlink rectangle for the specified control point. In device coordinates.
     * 
     * @param pt
     *            control point in device coordinates.
     * @return the rectangle.
     */
    private PAN_Rectangle getRectangleAt(final PAN_CtlPoint pt) {
        // The icon occupies a square of DEFAULT_SIZE, widened to fit the label text.
        double width = DEFAULT_SIZE;
        // A null link name keeps the plain square.
        if (linkName != null) {
            double textWidth = Graphics2DFactory.getDefaultFont().getTextMetrics(linkName).getWidth();
            width = textWidth > DEFAULT_SIZE ? textWidth : DEFAULT_SIZE;
        }
        // The box is centred on pt. For example, a label 50 wide at (100, 100) gives x 75, y 84,
        // width 50 and height 32. A label narrower than 32 keeps the 32 by 32 square.
        PAN_Rectangle bounds = new PAN_Rectangle(pt.x - width / 2., pt.y - DEFAULT_SIZE / 2.,
                width, DEFAULT_SIZE);
        return bounds;
    }

    /**
     * Get the transformed device bounding box of the entity.
     * 
     * @return The device bounding box.
     */
    public PAN_Rectangle getBounds() {
        return transformRectangle(getDeviceRectangleFromInsertionPoint());
    }

    /**
     * Get the parent space (world coordinates) bounding rectangle for this entity.
     * 
     * @return the entity bounding range.
     */
    @Override
    public PAN_CtlRange getEntityBoundingRect() {
        return new PAN_CtlRange(getBounds());
    }

    /**
     * Sets a the entity's bounding range in parent coordinate space.
     * 
     * @param range
     *            the bounding range to set.
     */
    @Override
    public void setEntityBoundingRect(final PAN_CtlRange range) {
        // Only the centre of the range is used. The size always comes from the icon and label,
        // never from the range.
        double x = 0.5 * (range.getMinX() + range.getMaxX());
        double y = 0.5 * (range.getMinY() + range.getMaxY());
        setInsertionPoint(x, y);
    }

    /**
     * Determines if a point is inside the bounds of the entity.
     * 
     * @param pt
     *            the point to test.
     * @return true if the entity intersects the given point, false otherwise.
     */
    @Override
    public boolean isEntityHit(final PAN_CtlPoint pt) {
        // The point is copied so that projecting it to 2D does not change the caller's point.
        PAN_CtlPoint workpt = new PAN_CtlPoint(pt);
        getContext().projectTo2D(workpt);
        PAN_Rectangle rect = getHitRectangle(workpt);
        return intersectsBounds(rect);
    }

    /**
     * Determines if this entity is reached by, or intersects, another given range.
     * 
     * @param range
     *            the range to compare.
     * @return true if this entity intersects the given range, false otherwise.
     */
    @Override
    public boolean isEntityReached(final PAN_CtlRange range) {
        return intersectsBounds(getHitRectangle(range));
    }

    /**
     * Returns true if the entity's device bounding box intersects the rectangle given.
     * 
     * @param rect
     *            the rectangle.
     * @return true if the entity intersects the given rectangle, false otherwise.
     */
    protected boolean intersectsBounds(final PAN_Rectangle rect) {
        return getBounds().intersects(rect);
    }

    /**
     * Draw myself. For Hyperlink, the icon name and label refer to an image and string with dynamic
     * position...using x and y.
     * 
     * @param g
     *            the graphics2D object to draw to.
     */
    @Override
    public void drawShape(final CGraphics2D g) {
        // Nothing is drawn until markCreated, read or an accepted nesting dialog sets created.
        if (!created) {
            return; // do not draw during creation.
        }
        // A hyperlink nested under a parent that is not a group does not draw itself.
        if(isOutsideGroup()){
            return;
        }
        PAN_CtlPoint pt = getInsertionPoint();
        if (pt != null && getEntitySpec() != null) {
            MarkupBean markupBean = getEntitySpec().getMarkupBean();
            markupBean.worldToDevice(pt);
            double zoomFactor = getContext().getZoomFactor();
            // The point is divided by the zoom here and the zoom is put back through the matrix
            // below, so the icon and label are laid out at unzoomed size and then scaled. This
            // assumes a nonzero zoom factor.
            pt.scale(1. / zoomFactor);
            PAN_Rectangle mybb = getRectangleAt(pt);
            if (mybb == null) {
                Messages.msg("Empty bounds: unable to draw");
                return;
            }
            // The icon is loaded once and cached; setEntitySpec clears it so that a new iconName
            // is picked up.
            if (icon == null && iconName != null && iconName.length() > 0) {
                try {
                    icon = Toolkit.getDefaultToolkit().getImage(iconName);
                } catch (Exception e) {
                    Messages.msg("Unable to load icon: " + iconName);
                }
            }
            if (icon == null) {
                icon = getDefaultImage();
            }
            double x1 = mybb.getCenterX();
            double y1 = mybb.getCenterY();
            Transform2D oldMatrix = g.getTransform();
            Transform2D matrix = new Transform2D();
            matrix.scale(zoomFactor);
            g.setTransform(matrix);
            // If no image could be obtained, only a 1-pixel outline of the box is drawn.
            if (icon == null) {
                PAN_Rectangle drawRect = transformRectangle(mybb);
                CStroke oldStroke = g.getStroke();
                g.setStroke(LineType.createStroke(1.0));
                g.draw(drawRect);
                g.setStroke(oldStroke);
            } else {
                double width = mybb.getWidth() - icon.getWidth(null);
                double height = mybb.getHeight() - icon.getHeight(null);
                x1 = x1 - width / 2;
                y1 = y1 - height / 2;
                Image image = icon;
                // Work around for ForceToBlack option.
                Boolean forceToBlack = (Boolean) getContext().getProperty("ForceToBlack");
                if (forceToBlack != null && forceToBlack.booleanValue()) {
                    g.setImageColorOption(1);
                    image = new BufferedImage(icon.getWidth(null), icon.getHeight(null),
                            BufferedImage.TYPE_INT_RGB);
                    Graphics imgG = ((BufferedImage) image).getGraphics();
                    imgG.drawImage(icon, 0, 0, null);
                    imgG.dispose();
                }
                g.drawImage(image, x1, y1, null);
            }
            g.setFont(Graphics2DFactory.getDefaultFont());
            // The default label is stored back into linkName, so it is also written out on the
            // next save.
            if (linkName == null || linkName.equals("")) {
                linkName = getDisplayText();
            }
            // The label is centred horizontally on the box and anchored at its bottom edge.
            g.drawText(linkName, mybb.getCenterX(), mybb.getMaxY(), 1);
            // The caller's transform is restored, because the matrix above replaced it rather than
            // being combined with it.
            g.setTransform(oldMatrix);
        }
    }

    /**
     * Returns true if this entity has a parent that is not a Group entity.
     * 
     * @return true if the parent exists and is not a Group entity.
     */
    private boolean isOutsideGroup() {
        boolean value = false;
        MarkupEntity parent = getParent();
        if (parent != null) {
            if (!isGroupEntity(parent)) {
                value = true;
            }
        }
        return value;
    }

    /**
     * Determines if the Entity passed is a Group entity or not.
     * 
     * @param entity
     *            the entity to check,
     * @return true if a group.
     */
    private boolean isGroupEntity(final MarkupEntity entity) {
        boolean yes = false;
        if (entity instanceof MarkupEntityImpl) {
            yes = ((MarkupEntityImpl) entity).getUDEName() == "ude_grop.dll";
        }
        return yes;
    }

    /**
     * Get Image.
     * 
     * @return the image.
     */
    public Image getDefaultImage() {
        byte[] buffer = null;
        // The attachment image is used only for embedded links. Other links, or a failed load,
        // fall back to the default image.
        if (isEmbeded()) {
            try {
                buffer = Resources.getBytes("/com/melsanor/markupbean/images/attach.gif");
            } catch (IOException io) {
                Messages.error("Failed to load image", io);
            }
        }
        if (buffer != null) {
            return ImageFactory.createImage(buffer);
        }
        return ImageFactory.createDefaultImage();
    }

    /**
     * Show modal dialog.
     * 
     * @param x
     *            offset
     * @param y
     *            offset
     * @param dialogMode
     *            the dialog mode.
     * @return true if the dialog was dismissed with the modify button.
     */
    @Override
    protected boolean showDialog(final int x, final int y, final int dialogMode) {
        Frame frame = getFrame();
        // Mode 2 always opens read-only, and so does a non-editable entity. Mode 1 is passed to
        // the dialog as a flag.
        boolean modify = (dialogMode != 2);
        if(modify && !isEditable()){
            modify = false;
        }
        try {
            HyperlinkDialog dialog = new HyperlinkDialog(frame, dialogMode == 1,
                    linkType);
            dialog.setLinkName(linkName);
            dialog.setDescription(description);
            dialog.setDocID(docID);
            dialog.setOpenWithAutovue(isOpenWithAutovue());
            dialog.setOpenUrlInApplet(openUrlInApplet);
            dialog.setOpenNewWindow(isOpenNewWindow());
            FileBrowser fileBrowser = (FileBrowser) getContext().getProperty("FileBrowser");
            dialog.setFileBrowser(fileBrowser);
            dialog.setDocumentContext(getEntitySpec().getMarkupBean().getDocumentContext());
            // A missing ATTACHMENT_MAX_SIZE option gives 0.0.
            dialog.setMaxAttachmentSize(getContext().getOptions().getDouble("Markup Options", "ATTACHMENT_MAX_SIZE", 0.0));
            dialog.setReadOnly(!modify);
            dialog.center(getContext().getGraphicsSource());
            dialog.show();
            if (dialog.getResult()) {
                // Accepting a read-only dialog changes nothing and reports false.
                if (!modify) {
                    return false;
                }
                getEntitySpec().getMarkup().setModified(true);
                linkName = dialog.getLinkName();
                description = dialog.getDescription();
                docID = dialog.getDocID();
                docIdString = DocID.toDocIDString(docID);
                // docName and attachment are taken only for embedded links that have a doc ID. For
                // other links they keep their previous values.
                if (isEmbeded() && docIdString.length() > 0) {
                    docName = docID.getDocName();
                    attachment = dialog.getAttachment();
                }
                // Only bit 2 is toggled; the other flag bits are kept as they are.
                if (dialog.isOpenWithAutovue()) {
                    flags |= 2;
                } else {
                    flags &= ~2;
                }
                openUrlInApplet = dialog.isOpenUrlInApplet();
                setOpenNewWindow(dialog.isOpenNewWindow());
                return true;
            }
        } catch (Exception up) {
            Messages.error("Unable to open Hyperlink dialog", up);
        }
        return false;
    }

    /**
     * Returns the entity type.
     * 
     * @return the entity type.
     */
    @Override
    public int getEntityType() {
        return 10;
    }

    /**
     * Read the entity from the stream.
     * 
     * @param inStream
     *            the stream.
     * @exception IOException
     *                reading from stream.
     */
    @Override
    public void read(final ConvertedInputStream inStream) throws IOException {
        // Fields are read in exactly the order write() emits them, so any change here needs the
        // same change there. The embedded file payload comes after the entity end marker, not
        // inside it.
        PAN_CtlPoint pt = inStream.readPoint();
        setInsertionPoint(pt);
        linkName = readString(inStream);
        docIdString = readString(inStream);
        docID = DocID.parseDocID(docIdString);
        docName = readString(inStream);
        relatedName = readString(inStream);
        startApp = inStream.readShort();
        description = readString(inStream);
        short tempLinkType = inStream.readShort();
        // Link type 2 is stored for a URL (type 3) that does not open in the applet.
        if (tempLinkType == 2) {
            linkType = 3;
            openUrlInApplet = false;
        } else {
            // Any stored type other than 2 reads back with openUrlInApplet true, so turning that
            // flag off only survives a save for URL links (type 3).
            linkType = tempLinkType;
            openUrlInApplet = true;
        }
        iconName = readString(inStream);
        flags = inStream.readShort();
        // The end marker is read before the optional payload, matching write().
        readEnd(inStream);
        // The embedded check depends on linkType, which is assigned just above. A length of 0 or
        // less means no file was stored.
        if (isEmbeded()) {
            int length = inStream.readInt();
            if (length > 0) {
                readEmbeddedFile(inStream, length);
            }
        }
        // Entities loaded from a stream are marked created so that they are drawn.
        created = true;
    }

    /**
     * Read embedded file.
     * 
     * @param inStream
     *            the stream.
     * @param length
     *            the length.
     * @throws IOException
     *             if fails.
     */
    private void readEmbeddedFile(final InputStream inStream, final int length) throws IOException {
        // The payload goes to a temp file named after the last part of docName. If no temp file is
        // available, the bytes are skipped so the stream stays positioned at the next entity.
        File file = NativeSetup.getTempFile(getBaseName(docName));
        if (file != null) {
            attachment = file.getPath();
            BufferedOutputStream bOutputStream = new BufferedOutputStream(new FileOutputStream(file),
                    length);
            // The whole payload is held in memory at once, so the buffer is as large as the stored
            // length.
            byte[] bytes = new byte[length];
            StreamUtils.readFully(inStream, bytes, 0, length);
            bOutputStream.write(bytes, 0, length);
            bOutputStream.close();
        } else {
            inStream.skip(length);
        }
    }

    /**
     * Get the last component of a document name, without any folder part.
     * 
     * @param name
     *            the document name.
     * @return the file name part of the document name.
     */
    private static String getBaseName(final String name) {
        if (name == null) {
            return null;
        }
        // lastIndexOf returns -1 when there is no separator, so the whole name is kept. For
        // "a/b\c.txt" this gives "c.txt"; for "c.txt" index is -1 and the substring starts at 0.
        int index = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return name.substring(index + 1);
    }

    /**
     * Write entity to stream.
     * 
     * @param outStream
     *            the stream.
     * @exception IOException
     *                writing the entity.
     */
    @Override
    public void write(final ConvertedOutputStream outStream) throws IOException {
        // The field order here must match read().
        outStream.writePoint(getInsertionPoint());
        writeString(outStream, linkName);
        writeString(outStream, docIdString);
        writeString(outStream, docName);
        writeString(outStream, relatedName);
        outStream.writeShort(startApp);
        writeString(outStream, description);
        int tempLinkType = linkType;
        // A URL that does not open in the applet is stored as link type 2.
        if (linkType == 3 && !openUrlInApplet) {
            tempLinkType = 2;
        }
        // The stored value differs from linkType only for a URL that does not open in the applet;
        // read() maps it back to type 3.
        outStream.writeShort(tempLinkType);
        writeString(outStream, iconName);
        outStream.writeShort(flags);
        writeEnd(outStream);
        // A missing attachment file writes a length of 0, which read() treats as no payload.
        if (isEmbeded()) {
            int length = 0;
            File file = new File(attachment);
            if (file.exists()) {
                length = (int) file.length();
            }
            //
            // Read raw file and send it to the stream
            //
            outStream.writeInt(length);
            if (length > 0) {
                copyFileToStream(outStream, file, length);
            }
        }
    }

    /**
     * Copy a file to a stream.
     * 
     * @param outStream
     *            the stream.
     * @param file
     *            the file.
     * @param length
     *            the length.
     * @throws IOException
     *             if fails.
     */
    private void copyFileToStream(final OutputStream outStream, final File file, final int length)
            throws IOException {
        BufferedInputStream bInputStream = new BufferedInputStream(new FileInputStream(file), length);
        byte[] buffer = new byte[length];
        bInputStream.read(buffer, 0, length);
        outStream.write(buffer, 0, length);
        bInputStream.close();
    }

    /**
     * Mark the entity as created - to be drawn.
     */
    @Override
    protected void markCreated() {
        created = true;
        super.markCreated();
    }

    /**
     * Returns true if the linkype is Embeded.
     * 
     * @return true if embeded.
     */
    @Override
    public boolean isEmbeded() {
        // Link type 5 is the embedded attachment type. Only this type carries file bytes in the
        // stream.
        return linkType == 5;
    }

    /**
     * Get internationalization string for the supplied key.
     * 
     * @param key
     *            the dialog string key.
     * @return the internationalized string, or the key if none is found.
     */
    private String getLocalizedString(final String key) {
        String str = Resources.loadMrkDialogString(key);
        if (str == null) {
            str = key;
        }
        return str;
    }

    /**
     * Returns the string for a tooltip.
     * 
     * @param maxLength
     *            the maximum length of the string.
     * @return the tooltip string, empty if there is no tooltip.
     */
    @Override
    public String getTooltipText(final int maxLength) {
        String tooltip = "";
        // A description takes precedence over the document name. With neither a description nor a
        // doc ID, the tooltip is empty.
        if (description != null && description.length() > 0) {
            tooltip = description;
        } else if (docID != null) {
            if (isEmbeded()) {
                tooltip = getLocalizedString("ATTACHMENT_FROM") + " "
                        + Util.getFileName(docID.getDocName());
            } else {
                tooltip = getLocalizedString("LINK_TO") + " " + docID.getDocName();
            }
        }
        // A negative maxLength makes substring throw, so callers must pass zero or more.
        if (maxLength < tooltip.length()) {
            tooltip = tooltip.substring(0, maxLength);
        }
        return tooltip;
    }

    /**
     * Get Open with autovue.
     * 
     * @return the openWithAutovue
     */
    @Override
    public boolean isOpenWithAutovue() {
        // Bit value 2 of flags holds this setting; the other bits are left alone.
        return (flags & 2) != 0;
    }

    /**
     * Handle the dynamic handle moves.
     * 
     * @return the hyperlink current handle positions. Null if cannot provide the handle positions in 2D.
     */
    @Override
    public PAN_CtlPolygon getEntityControlPoints() {
        PAN_CtlPolygon corners = null;
        // Null is returned when the page transform cannot be inverted, since moving handles needs
        // the inverse.
        if (getContext().getPageTransform().isInvertible()) {
            corners = new PAN_CtlPolygon(4);
            // With a null link name the polygon stays empty but is still transformed.
            if (getLinkName() != null) {
                PAN_Rectangle bounds = getDeviceRectangleFromInsertionPoint();
                corners.addPoint(bounds.getMinX(), bounds.getMinY());
                corners.addPoint(bounds.getMaxX(), bounds.getMinY());
                corners.addPoint(bounds.getMaxX(), bounds.getMaxY());
                corners.addPoint(bounds.getMinX(), bounds.getMaxY());
            }
            getContext().getPageTransform().transform(corners);
        }
        return corners;
    }

    /**
     * Adjust it.
     * 
     * @param delta
     *            of the handle moved.
     * @param index
     *            of the handle moved (outside 0..3 moves the entire entity)
     */
    @Override
    public void setEntityControlPoints(final PAN_CtlPolygon delta, final int index) {
        // Handles 0 to 3 are the corners in the order built by getEntityControlPoints. Any other
        // index moves the whole entity by the first delta point.
        if (index < 0 || index > 3) {
            PAN_CtlPoint workDelta = getControlPoints().points[0];
            workDelta.offset(delta.points[0]);
            PAN_CtlPoint insertionPoint = getInsertionPoint();
            // The point goes from world to device to page coordinates, is offset there, and is
            // then taken back through the inverse page transform and then to world. The reverse
            // order matters.
            getContext().worldToDevice(insertionPoint);
            insertionPoint = getContext().getPageTransform().transform(insertionPoint,
                    insertionPoint);
            insertionPoint.offset(workDelta);
            insertionPoint = getContext().getPageTransform().inverseTransform(insertionPoint,
                    insertionPoint);
            getContext().deviceToWorld(insertionPoint);
            setInsertionPoint(insertionPoint);
        } else {
            PAN_CtlPolygon workDelta = new PAN_CtlPolygon();
            // The opposite corner of the moved handle.
            int i = index + 2;
            if (i > 3) {
                i = i - 4;
            }
            workDelta.addPoint(delta.points[index]);
            workDelta.addPoint(delta.points[i]);
            getContext().getPageTransform().inverseTransform(workDelta);
            getContext().deviceToWorld(workDelta);
            setBoundingRect(workDelta.getBounds());
        }
    }

    /**
     * Get this entity's device bounding range.
     * 
     * @return the entity device bounding range.
     */
    @Override
    public PAN_CtlRange getEntitiesDeviceBoundingRect() {
        return getEntityDeviceBoundingRect();
    }

    /**
     * Get this entity's device bounding range.
     * 
     * @return the entity device bounding range.
     */
    public PAN_CtlRange getEntityDeviceBoundingRect() {
        PAN_Rectangle rectangle = getDeviceRectangleFromInsertionPoint();
        // Leave room for the label below the icon.
        rectangle.setRectangle(rectangle.getX(), rectangle.getY(), rectangle.getWidth(),
                rectangle.getHeight() + 12);
        return new PAN_CtlRange(rectangle);
    }

    /**
     * Set the link type from the supplied link type name.
     * 
     * @param linkName
     *            the link type name.
     */
    @Override
    void setLinkTypeFromName(final String linkName) {
        // Only the case-insensitive name "Attachment" changes the type; any other name, or null,
        // leaves it as it is.
        if (linkName != null && linkName.equalsIgnoreCase("Attachment")) {
            linkType = 5;
        }
    }

    /**
     * Places this entity at the center of the given entity's bounds and shows the dialog.
     * 
     * @param bgPoly
     *            the bgpolygon.
     * @return true if the dialog was accepted.
     */
    @Override
    public boolean defineForNesting(final MarkupEntity bgPoly) {
        // The entity is placed at the centre of the other entity's bounds before the dialog opens.
        // It is marked created only if the dialog is accepted.
        setInsertionPoint(bgPoly.getBoundingRect().center(null));
        // make a call to the dialog
        boolean accepted = showDialog(0, 0, 0);
        if (accepted) {
            created = true;
        }
        return accepted;
    }

    /**
     * Get the label to be displayed next to the entity.
     * 
     * @return Label to be displayed
     */
    private String getDisplayText() {
        String displayText;
        if (isEmbeded()) {
            displayText = getAttachmentLabel();
        } else {
            displayText = getHyperlinkLabel();
        }
        return displayText;
    }

    /**
     * Get the text to be displayed by default next to the hyperlink icon.
     * 
     * @return The default text to be displayed for hyperlink
     */
    private String getHyperlinkLabel() {
        // The label is looked up once per instance and then reused.
        if (hyperlinkLabelCache == null) {
            hyperlinkLabelCache = getFrameString(HYPERLINK_LABEL_KEY);
        }
        return hyperlinkLabelCache;
    }

    /**
     * Get the text to be displayed by default next to the attachment icon.
     * 
     * @return The default text to be displayed for attachment
     */
    private String getAttachmentLabel() {
        if (attachmentLabelCache == null) {
            attachmentLabelCache = getFrameString(ATTACHMENT_LABEL_KEY);
        }
        return attachmentLabelCache;
    }

    /**
     * Get frame string from the properties file.
     * 
     * @param key
     *            the property key.
     * @return Returns the string value of the given property key.
     */
    private final String getFrameString(final String key) {
        StringBuffer buffer = Resources.loadFrameStringBuffer(key);
        Resources.nextPart(buffer);
        // The label is the third part.
        Resources.nextPart(buffer);
        String displayText = Resources.nextPart(buffer);
        return displayText;
    }

    /**
     * Get bounding box polygon relative parent coordinate system.
     * 
     * @return the bounding polygon, null if the entity has a parent that is not a group.
     */
    @Override
    public PAN_CtlPolygon getControlPointsFromBoundingBox() {
        PAN_CtlPolygon controlPointsFromBoundingBox = null;
        // This matches drawShape: an entity under a parent that is not a group gives no bounding
        // polygon.
        if (!isOutsideGroup()) {
            controlPointsFromBoundingBox = super.getControlPointsFromBoundingBox();
        }
        return controlPointsFromBoundingBox;
    }
}
