/*
 * Implements a hyperlink or embedded-attachment markup entity that is drawn as an icon with a text
 * label, centred on a single insertion point. Its state comes from a HyperlinkSpec, from the
 * hyperlink dialog, or from a stream. getFullEntitySpec and write hand that state back out. Every
 * geometric query (bounds, hit tests, control points, drawing) starts from the device rectangle
 * derived from the insertion point and the label width. The created flag gates drawing: read,
 * notifyCreationSucceeded, a successful defineForNesting, or the spec set it.
 */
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
import com.melsanor.markupbean.dialogs.HyperlinkEstablishDialog;
import com.melsanor.util.FileBrowser;
import com.melsanor.util.FileLoader;
import com.melsanor.util.LibraryLoader;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;

import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class MarkupHyperlink extends MarkupPointObject implements Hyperlink,
		HyperlinkSupport {
	private String linkName = "";

	private String docIdString = "";

	private String docName = "";

	private String auxString = "";

	/**
	 * A value of 1 means open in a new window, as isOpenNewWindow reads it; the dialog writes it
	 * back only as 1 or 0.
	 */
	private int startApp = 1;

	private String description = "";

	/**
	 * Type 5 marks an embedded attachment (see isEmbeded and setTag); on disk, type 3 combined
	 * with openUrlInApplet false is stored as 2.
	 */
	private int linkType = 3;

	private String iconName = "";

	/**
	 * The bit with value 2 is the only bit this class tests or changes, and the default of 2
	 * starts with it set.
	 */
	private short flags = 2;

	private boolean openUrlInApplet = true;

	/**
	 * Cached image, loaded lazily in drawShape from iconName and cleared by setEntitySpec so that
	 * a new icon name takes effect on the next draw.
	 */
	private Image icon = null;

	/**
	 * drawShape paints nothing while this is false.
	 */
	private boolean created = false;

	public MarkupHyperlink() {
	}

	public MarkupHyperlink(MarkupEntitySpec markupEntitySpec) {
		setEntitySpec(markupEntitySpec);
	}

	/**
	 * Copies every persisted field plus the cached icon reference; the lazily loaded default
	 * labels are not copied and are reloaded on first use.
	 */
	public MarkupHyperlink(MarkupHyperlink markupHyperlink) {
		super(markupHyperlink);
		linkName = markupHyperlink.linkName;
		docIdString = markupHyperlink.docIdString;
		docName = markupHyperlink.docName;
		auxString = markupHyperlink.auxString;
		startApp = markupHyperlink.startApp;
		description = markupHyperlink.description;
		linkType = markupHyperlink.linkType;
		iconName = markupHyperlink.iconName;
		flags = markupHyperlink.flags;
		openUrlInApplet = markupHyperlink.openUrlInApplet;
		created = markupHyperlink.created;
		icon = markupHyperlink.icon;
		docId = markupHyperlink.docId;
		attachment = markupHyperlink.attachment;
	}

	public MarkupEntityImpl copyEntity() {
		return new MarkupHyperlink(this);
	}

	public boolean isFilled() {
		return true;
	}

	public String getLinkName() {
		return linkName;
	}

	private DocID docId = null;

	public DocID getDocID() {
		return docId;
	}

	private String attachment = "";

	public String getAttachement() {
		return attachment;
	}

	public boolean isOpenUrlInApplet() {
		return openUrlInApplet;
	}

	public boolean isOpenNewWindow() {
		return startApp == 1;
	}

	private void setOpenNewWindow(boolean openNewWindow) {
		startApp = openNewWindow ? 1 : 0;
	}

	public int getLinkType() {
		return linkType;
	}

	public boolean isFireable() {
		return true;
	}

	public boolean defaultFire() {
		return true;
	}

	/**
	 * Only a HyperlinkSpec updates the hyperlink fields; any other spec updates just the base
	 * entity, and docName and auxString are never changed here.
	 */
	public void setEntitySpec(MarkupEntitySpec markupEntitySpec) {
		super.setEntitySpec(markupEntitySpec);
		if (markupEntitySpec instanceof HyperlinkSpec) {
			HyperlinkSpec hyperlinkSpec = (HyperlinkSpec) markupEntitySpec;
			this.icon = null;
			iconName = hyperlinkSpec.getIconName();
			linkName = hyperlinkSpec.getLinkName();
			docId = hyperlinkSpec.getDocID();
			docIdString = DocID.toDocIDString(docId);
			startApp = hyperlinkSpec.getStartApp();
			description = hyperlinkSpec.getDescription();
			linkType = hyperlinkSpec.getLinkType();
			openUrlInApplet = hyperlinkSpec.getOpenUrlInApplet();
			created = hyperlinkSpec.isCreated();
			attachment = hyperlinkSpec.getAttachement();
			flags = hyperlinkSpec.getFlags();
		}
	}

	/**
	 * docName and auxString are not carried into the rebuilt spec; they survive only through write
	 * and read.
	 */
	public MarkupEntitySpec getFullEntitySpec() {
		HyperlinkSpec hyperlinkSpec = new HyperlinkSpec(getEntitySpec(),
				getInsertionPoint(), iconName, getLinkName());
		hyperlinkSpec.setDocID(docId);
		hyperlinkSpec.setStartApp(startApp);
		hyperlinkSpec.setDescription(description);
		hyperlinkSpec.setLinkType(linkType);
		hyperlinkSpec.setFlags(flags);
		hyperlinkSpec.setOpenUrlInApplet(openUrlInApplet);
		hyperlinkSpec.setCreated(created);
		hyperlinkSpec.setAttachement(attachment);
		return hyperlinkSpec;
	}

	// ///////////////////////////////////////////////////////////////////////////////
	//
	// Methods to get the PAN_Rectangle of the entity
	//
	// ///////////////////////////////////////////////////////////////////////////////
	private static final int ICON_SIZE = 32;

	/**
	 * Width is the larger of ICON_SIZE and the label's text width, and height is always ICON_SIZE,
	 * centred on the device insertion point. Example: a label 80 wide at device (100, 200) gives
	 * x=60, y=184, w=80, h=32; a label 20 wide keeps width 32, giving x=84.
	 */
	public PAN_Rectangle getDeviceRectangleFromInsertionPoint() {
		PAN_CtlPoint ip = getInsertionPoint();
		if ((ip == null) || (getEntitySpec() == null)) {
			return null;
		}
		getEntitySpec().getMarkupBean().worldToDevice(ip);
		// the rectangle is at least as wide as the icon, or as wide as the label
		double width = ICON_SIZE;
		if (linkName != null) {
			double labelWidth = Graphics2DFactory.getDefaultFont()
					.getTextMetrics(linkName).getWidth();
			if (labelWidth > width) {
				width = labelWidth;
			}
		}
		PAN_Rectangle rect = new PAN_Rectangle(ip.x - width / 2.0, ip.y
				- ICON_SIZE / 2.0, width, ICON_SIZE);
		return rect;
	}

	public PAN_Rectangle getBounds() {
		return toWorldRectangle(getDeviceRectangleFromInsertionPoint());
	}

	public PAN_CtlRange getEntityBoundingRect() {
		return new PAN_CtlRange(getBounds());
	}

	/**
	 * Only the centre of the given range is kept, because the size is always derived from the icon
	 * and label; a range from (0,0) to (10,20) moves the insertion point to (5,10).
	 */
	public void setEntityBoundingRect(PAN_CtlRange rect) {
		this.setInsertionPoint(0.5 * (rect.getMinX() + rect.getMaxX()),
				0.5 * (rect.getMinY() + rect.getMaxY()));
	}

	/**
	 * The point is projected to 2D and widened into a handle-sized rectangle, so a click near the
	 * bounds still counts as a hit.
	 */
	public boolean isEntityHit(PAN_CtlPoint point) {
		PAN_CtlPoint deviceControlPoint = new PAN_CtlPoint(point);
		getMarkupBean().projectTo2D(deviceControlPoint);
		return hitsRectangle(createHandleRectangle(deviceControlPoint));
	}

	public boolean isEntityReached(PAN_CtlRange rect) {
		return hitsRectangle(rangeToRectangle(rect));
	}

	protected boolean hitsRectangle(PAN_Rectangle rect) {
		return getBounds().intersects(rect);
	}

	// ///////////////////////////////////////////////////////////////////////////////
	//
	// Methods to display the entity and deal with the icons
	//
	// ///////////////////////////////////////////////////////////////////////////////
	public void drawShape(CGraphics2D graphics) {
		// Uncreated entities are skipped, as are entities whose parent is not the group type
		// checked by isInUdeGroup.
		if (!created) {
			return;
		} else if (isOrphaned()) {
			return;
		}
		PAN_Rectangle devRect = getDeviceRectangleFromInsertionPoint();
		if (devRect == null) {
			Messages.msg("Empty bounds: unable to draw");
			return;
		}
		// A failed or empty icon name leaves icon null, so the default image below is used
		// instead.
		if (icon == null) {
			if (iconName != null) {
				if (iconName.length() > 0) {
					try {
						icon = Toolkit.getDefaultToolkit().getImage(iconName);
					} catch (Exception e) {
						Messages.msg("Unable to load icon: " + iconName);
					}
				}
			}
		}
		if (icon == null) {
			icon = getDefaultImage();
		}
		// the icon is centered on integer device coordinates
		double right = (int) devRect.getCenterX();
		double bottom = (int) devRect.getCenterY();
		double x, y;
		Transform2D oldTransform = graphics.getTransform();
		// Drawing happens in device coordinates under an identity transform; the caller's
		// transform is restored at the end of the method.
		graphics.setTransform(new Transform2D());
		if (icon == null) {
			PAN_Rectangle worldBounds = toWorldRectangle(devRect);
			CStroke oldStroke = graphics.getStroke();
			graphics.setStroke(MarkupStrokes.createStroke(1.0));
			graphics.draw(worldBounds);
			graphics.setStroke(oldStroke);
		} else {
			// Places the image centred on the truncated centre, offset by half the image size.
			x = right - icon.getWidth(null) / 2.0;
			y = bottom - icon.getHeight(null) / 2.0;
			graphics.drawImage(icon, x, y, null);
		}
		graphics.setFont(Graphics2DFactory.getDefaultFont());
		// The default label is stored into linkName itself, so it is later written out by write
		// and is used for width calculations.
		if ((linkName == null) || (linkName.equals(""))) {
			linkName = getDefaultLabel();
		}
		// The label is anchored at the rectangle's horizontal centre and bottom edge, just below
		// the icon.
		graphics.drawText(linkName, devRect.getCenterX(), devRect.getMaxY(),
				1);
		graphics.setTransform(oldTransform);
	}

	@SuppressWarnings("deprecation")
	private boolean isOrphaned() {
		boolean orphaned = false;
		if (getParent() != null) {
			MarkupEntity parent = getParent();
			if (!isInUdeGroup(parent)) {
				orphaned = true;
			}
		}
		return orphaned;
	}

	@SuppressWarnings("deprecation")
	private boolean isInUdeGroup(MarkupEntity parent) {
		boolean isInUdeGroup = false;
		if (parent instanceof MarkupEntityImpl) {
			// This compares string contents, so any String with equal text matches.
			isInUdeGroup = "ude_grop.dll".equals(((MarkupEntityImpl) parent).getUDEName());
		}
		return isInUdeGroup;
	}

	/**
	 * Embedded entities use the bundled attachment GIF; if that resource fails to load, or the
	 * link is not embedded, the factory default image is returned.
	 */
	public Image getDefaultImage() {
		byte[] imageBytes = null;
		if (isEmbeded()) {
			try {
				imageBytes = Resources
						.getBytes("/com/melsanor/markupbean/images/attach.gif");
			} catch (IOException e) {
				Messages.error("Failed to load image", e);
			}
		}
		return (imageBytes != null) ? IconFactory.createImage(imageBytes)
				: IconFactory.createDefaultImage();
	}

	public boolean edit() {
		return showDialog(0, 0, 1);
	}

	/**
	 * mode 1 makes the dialog modal. The dialog is seeded from the current fields, and values are
	 * copied back only when it returns a positive result and the entity is not read-only. In that
	 * case the owning markup is marked modified and true is returned; any exception is logged and
	 * false is returned.
	 */
	protected boolean showDialog(int x, int y, int mode) {
		Frame frame = getParentFrame();
		boolean modal = (mode == 1);
		try {
			HyperlinkEstablishDialog dlg = new HyperlinkEstablishDialog(frame,
					modal, linkType);
			dlg.setLinkName(linkName);
			dlg.setDescription(description);
			dlg.setDocID(docId);
			dlg.setOpenWithAutovue(isOpenWithAutovue());
			dlg.setOpenURLinApplet(openUrlInApplet);
			dlg.setOpenURLinNewWindow(isOpenNewWindow());
			dlg.setFileBrowser((FileBrowser) getMarkupBean().getProperty(
					"FileBrowser"));
			dlg.setFileLoader((FileLoader) getMarkupBean().getProperty("FileLoader"));
			dlg.setMaxSize(getMarkupBean().getProfile().getDouble(
					"Markup Options", "ATTACHMENT_MAX_SIZE", 0.0));
			dlg.setReadOnly(isReadOnly());
			dlg.setOwner(getMarkupBean().getGraphicsSource());
			dlg.show();
			if (dlg.getResult() && !isReadOnly()) {
				getEntitySpec().getMarkup().setModified(true);
				linkName = dlg.getLinkName();
				description = dlg.getDescription();
				docId = dlg.getDocID();
				docIdString = DocID.toDocIDString(docId);
				// docName and attachment change only for embedded links whose new document id
				// string is non-empty.
				if (isEmbeded() && docIdString.length() > 0) {
					docName = docId.getDocName();
					attachment = dlg.getEmbeddedFile();
				}
				// Sets or clears only the bit with value 2, leaving the other flag bits untouched.
				if (dlg.isOpenWithAutovue()) {
					flags |= 2;
				} else {
					flags &= (~2);
				}
				openUrlInApplet = dlg.isOpenURLinApplet();
				setOpenNewWindow(dlg.isOpenURLinNewWindow());
				return true;
			}
		} catch (Exception e) {
			Messages.error("Unable to open Hyperlink dialog", e);
		}
		return false;
	}

	public int getEntityType() {
		return 10;
	}

	// ///////////////////////////////////////////////////////////////////////////////
	//
	// Methods to save/load this entity
	//
	// ///////////////////////////////////////////////////////////////////////////////
	public void read(ConvertedInputStream convertedInputStream)
			throws IOException {
		setInsertionPoint(convertedInputStream.readPoint());
		linkName = readString(convertedInputStream);
		docIdString = readString(convertedInputStream);
		docId = DocID.parseDocID(docIdString);
		docName = readString(convertedInputStream);
		auxString = readString(convertedInputStream);
		startApp = convertedInputStream.readShort();
		description = readString(convertedInputStream);
		// Example: a stored 2 becomes linkType 3 with openUrlInApplet false, while a stored 5
		// stays 5 with openUrlInApplet true.
		short type = convertedInputStream.readShort();
		// type 2 is stored for hyperlinks that are not opened in the applet
		if (type == 2) {
			linkType = 3;
			openUrlInApplet = false;
		} else {
			linkType = type;
			openUrlInApplet = true;
		}
		iconName = readString(convertedInputStream);
		flags = convertedInputStream.readShort();
		// For embedded links, an int length follows the extended data, and then that many
		// attachment bytes.
		readExtendedData(convertedInputStream);
		if (isEmbeded()) {
			int length = convertedInputStream.readInt();
			if (length > 0) {
				readAttachment(convertedInputStream, length);
			}
		}
		// Anything loaded from a stream counts as created, so it is drawn.
		created = true;
	}

	/**
	 * Copies the bytes into a temporary file named after docName, in chunks of at most 8192 bytes;
	 * a length of 20000 is read as 8192, 8192 and 3616. If no temp file can be created, the bytes
	 * are skipped and attachment keeps its old value.
	 */
	private void readAttachment(InputStream inputStream, int length)
			throws IOException {
		File file = LibraryLoader.createTempFile(Util.getFileName(docName));
		if (file != null) {
			attachment = file.getPath();
			BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(file));
			try {
				byte[] attachmentBytes = new byte[Math.min(length, 8192)];
				int remaining = length;
				while (remaining > 0) {
					int count = Math.min(remaining, attachmentBytes.length);
					StreamUtils.readFully(inputStream, attachmentBytes, 0, count);
					bos.write(attachmentBytes, 0, count);
					remaining -= count;
				}
			} finally {
				bos.close();
			}
		} else {
			inputStream.skip(length);
		}
	}

	/**
	 * Writes the same sequence that read consumes.
	 */
	public void write(ConvertedOutputStream convertedOutputStream)
			throws IOException {
		convertedOutputStream.writePoint(getInsertionPoint());
		writeString(convertedOutputStream, linkName);
		writeString(convertedOutputStream, docIdString);
		writeString(convertedOutputStream, docName);
		writeString(convertedOutputStream, auxString);
		convertedOutputStream.writeShort(startApp);
		writeString(convertedOutputStream, description);
		int type;
		// Inverse of the mapping in read: type 3 with openUrlInApplet false is written as 2, and
		// every other type is written as is.
		if ((linkType == 3) && (!openUrlInApplet)) {
			type = 2;
		} else {
			type = linkType;
		}
		convertedOutputStream.writeShort(type);
		writeString(convertedOutputStream, iconName);
		convertedOutputStream.writeShort(flags);
		writeExtendedData(convertedOutputStream);
		if (isEmbeded()) {
			int length = 0;
			// The length comes from the file currently on disk; a missing file writes length 0 and
			// no bytes.
			File file = new File(attachment);
			if (file.exists()) {
				length = (int) file.length();
			}
			convertedOutputStream.writeInt(length);
			if (length > 0) {
				writeAttachment(convertedOutputStream, file, length);
			}
		}
	}

	private void writeAttachment(OutputStream outputStream, File file,
			int length) throws IOException {
		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(
				file), length);
		byte[] attachmentBytes = new byte[length];
		bis.read(attachmentBytes, 0, length);
		outputStream.write(attachmentBytes, 0, length);
		bis.close();
	}

	// ///////////////////////////////////////////////////////////////////////////////
	//
	// Internal methods
	//
	// ///////////////////////////////////////////////////////////////////////////////
	protected void notifyCreationSucceeded() {
		// Marks the entity drawable before the base class runs its own creation handling.
		created = true;
		super.notifyCreationSucceeded();
	}

	public boolean isOpenWithAutovue() {
		return (flags & 2) != 0;
	}

	public boolean isEmbeded() {
		return (linkType == 5);
	}

	/**
	 * Returns null unless the page transform is active. Otherwise it returns the four
	 * device-rectangle corners in the order min/min, max/min, max/max, min/max, mapped through the
	 * first stage of the page transform.
	 */
	public PAN_CtlPolygon getEntityControlPoints() {
		PAN_CtlPolygon controlPoints = null;
		if (getMarkupBean().getPageTransform().isTransformed()) {
			// four corner points of the device rectangle
			controlPoints = new PAN_CtlPolygon(4);
			if (getLinkName() != null) {
				PAN_Rectangle bounds = getDeviceRectangleFromInsertionPoint();
				controlPoints.addPoint(bounds.getMinX(), bounds.getMinY());
				controlPoints.addPoint(bounds.getMaxX(), bounds.getMinY());
				controlPoints.addPoint(bounds.getMaxX(), bounds.getMaxY());
				controlPoints.addPoint(bounds.getMinX(), bounds.getMaxY());
			}
			getMarkupBean().getPageTransform().applyFirst(controlPoints);
		}
		return controlPoints;
	}

	public void setEntityControlPoints(PAN_CtlPolygon controlPoints,
			int controlPointNumber) {
		// Indexes 0 to 3 are the corners and resize the entity; any other index moves the whole
		// entity.
		if ((controlPointNumber < 0) || (controlPointNumber > 3)) {
			// move the whole entity by the offset of the origin point
			PAN_CtlPolygon current = getControlPoints();
			// The offset is derived from the current and new first corner, applied to the
			// insertion point in first-stage page space, and then mapped back through the second
			// stage into world coordinates.
			PAN_CtlPoint originOffset = current.points[0];
			originOffset.offset(controlPoints.points[0]);
			PAN_CtlPoint pt = getInsertionPoint();
			getMarkupBean().worldToDevice(pt);
			pt = getMarkupBean().getPageTransform().transformFirst(pt, pt);
			pt.offset(originOffset);
			pt = getMarkupBean().getPageTransform().transformSecond(pt, pt);
			getMarkupBean().deviceToWorld(pt);
			setInsertionPoint(pt);
		} else { // resize from the moved corner and the opposite corner
			PAN_CtlPolygon pts = new PAN_CtlPolygon();
			// The opposite corner is index + 2 modulo 4; for example, corner 3 pairs with corner
			// 1, and the two define the new bounding rectangle.
			int rotated = controlPointNumber + 2;
			if (rotated > 3) {
				rotated -= 4;
			}
			pts.addPoint(controlPoints.points[controlPointNumber]);
			pts.addPoint(controlPoints.points[rotated]);
			getMarkupBean().getPageTransform().applySecond(pts);
			getMarkupBean().deviceToWorld(pts);
			setBoundingRect(pts.getBounds());
		}
	}

	public PAN_CtlRange getEntitiesDeviceBoundingRect() {
		return getEntityDeviceBoundingRect();
	}

	/**
	 * Adds 12 device units to the height to cover the label, which drawShape places at the
	 * rectangle's bottom edge.
	 */
	public PAN_CtlRange getEntityDeviceBoundingRect() {
		PAN_Rectangle temp = getDeviceRectangleFromInsertionPoint();
		temp.setRectangle(temp.getX(), temp.getY(), temp.getWidth(), temp
				.getHeight()
				+ 12.0);
		return new PAN_CtlRange(temp);
	}

	/**
	 * Only "Attachment", in any letter case, switches the link to the embedded type 5; any other
	 * value leaves linkType unchanged.
	 */
	void setTag(String value) {
		if ((value != null) && (value.equalsIgnoreCase("Attachment"))) {
			linkType = 5;
		}
	}

	/**
	 * Opens the dialog in non-modal mode (0) and marks the entity created only when showDialog
	 * reports success.
	 */
	public boolean defineForNesting(MarkupEntity entity) {
		// move to the center of the given entity, then show the hyperlink
		// dialog
		PAN_CtlPoint ip = entity.getBoundingRect().center(null);
		setInsertionPoint(ip);
		boolean ok = showDialog(0, 0, 0);
		if (ok)
			created = true;
		return ok;
	}

	private static final String HYPERLINK_SMALL_KEY = "ENTITIES_HYPERLINK_SMALL";

	private static final String ATTACHMENT_SMALL_KEY = "ENTITIES_ATTACHMENT_SMALL";

	/**
	 * Cached per instance on first use through getHyperlinkLabel.
	 */
	private String hyperlinkLabel = null;

	private String getDefaultLabel() {
		return isEmbeded() ? getAttachmentLabel() : getHyperlinkLabel();
	}

	private String getHyperlinkLabel() {
		if (hyperlinkLabel == null) {
			hyperlinkLabel = loadFrameString(HYPERLINK_SMALL_KEY);
		}
		return hyperlinkLabel;
	}

	private String attachmentLabel = null;

	private String getAttachmentLabel() {
		if (attachmentLabel == null) {
			attachmentLabel = loadFrameString(ATTACHMENT_SMALL_KEY);
		}
		return attachmentLabel;
	}

	/**
	 * Discards the first two parts of the resource entry and returns the third part as the label.
	 */
	private final String loadFrameString(String key) {
		StringBuffer contents = Resources.loadFrameStringBuffer(key);
		Resources.nextPart(contents);
		Resources.nextPart(contents);
		return Resources.nextPart(contents);
	}

	/**
	 * A description takes priority; otherwise the document name with a localized prefix is used,
	 * and with neither the result is empty. Text longer than maxLength is cut to its first
	 * maxLength characters. maxLength must not be negative, since substring would then throw.
	 */
	public String getTooltipText(int maxLength) {
		String text = "";
		if ((description != null) && (description.length() > 0)) {
			text = description;
		} else if (docId != null) {
			if (isEmbeded()) {
				text = loadDialogString("ATTACHMENT_FROM") + " "
						+ Util.getFileName(docId.getDocName());
			} else {
				text = loadDialogString("LINK_TO") + " " + docId.getDocName();
			}
		}
		if (maxLength < text.length()) {
			text = text.substring(0, maxLength);
		}
		return text;
	}

	/**
	 * Falls back to the key itself when no localized string exists, so the tooltip never contains
	 * null.
	 */
	private String loadDialogString(String key) {
		String ret = Resources.loadMrkDialogString(key);
		if (ret == null) {
			ret = key;
		}
		return ret;
	}

	/**
	 * Orphaned entities return null, so they expose no bounding-box control points.
	 */
	public PAN_CtlPolygon getControlPointsFromBoundingBox() {
		PAN_CtlPolygon bbPoly = null;
		if (!isOrphaned()) {
			bbPoly = super.getControlPointsFromBoundingBox();
		}
		return bbPoly;
	}
}
