/*
 * Holds a note annotation that can carry a leader line, pairing a polyline of leader points with
 * an inner MarkupNote whose insertion point follows the last leader point. Mouse events build the
 * leader one or two points at a time, then a dialog on the note decides whether creation succeeds
 * or is aborted. Bounds, hit tests and control points merge the leader's first two points with the
 * note's rectangle, converting between page, device and world coordinates. Stream reading and
 * writing use one fixed field order, with the note's strings and RTF first, then icon size, two
 * points and attachedTo.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.gui.CRTFEditorPane;
import com.melsanor.gui.GUIFactory;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;
import com.melsanor.util.Messages;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class Markup3DNote extends MarkupPolyline implements LeaderReader, PolylineEditor {

	/**
	 * When 1, the entity needs only one point and draws no leader; any other value makes it use
	 * two points, transform the last one and draw the leader with a marker.
	 */
	private int attachedTo = 1;
	/**
	 * -1 means unset; write stores 30 in its place before saving.
	 */
	private short iconSize = -1;
	protected MarkupNote note = null;

	/**
	 * Leaves note null, so the methods that check for a null note return false, null or skip their
	 * note work until a spec or stream supplies one.
	 */
	public Markup3DNote() {
		note = null;
		autoFinish = false;
	}

	public Markup3DNote(final MarkupEntitySpec spec) {
		super.setEntitySpec(spec);
		note = new MarkupNote(getEntitySpec());
		autoFinish = false;
	}

	/**
	 * Constructor for cloning this object
	 */
	public Markup3DNote(final Markup3DNote note3D) {
		super(note3D);
		// Copies the source's note when it has one, otherwise builds a fresh note from the spec
		// the superclass copy already holds.
		if (note3D.note != null)
			note = new MarkupNote(note3D.note);
		else
			note = new MarkupNote(getEntitySpec());

		autoFinish = false;
		attachedTo = note3D.attachedTo;
		iconSize = note3D.iconSize;
	}

	public void setEntitySpec(final MarkupEntitySpec arg) {
		super.setEntitySpec(arg);

		MarkupEntitySpec spec = arg;

		// A Note3DSpec also carries attachedTo, the icon size and a separate spec for the note;
		// any other spec type is passed to the note whole.
		if (arg instanceof Note3DSpec) {
			final Note3DSpec note3DSpec = (Note3DSpec) arg;
			this.attachedTo = note3DSpec.getAttachedTo();
			this.iconSize = note3DSpec.getIconSize();
			spec = note3DSpec.getNoteSpec();
		}

		if (note == null)
			note = new MarkupNote(spec);
		else
			note.setEntitySpec(spec);

		// Gives the note this entity's author only when the spec left the note without one.
		if (note.getAuthorName() == null)
			note.setAuthorName(getAuthorName());
		// Reads attachedTo after the spec has set it, so the insertion point is transformed
		// exactly when the spec marks the entity as not attached to 1.
		note.setInsertionPoint(getLastPoint(attachedTo != 1));
	}

	public MarkupEntityImpl copyEntity() {
		return new Markup3DNote(this);
	}

	public MarkupEntitySpec getFullEntitySpec() {
		NoteSpec noteSpec = null;
		if (note != null)
			noteSpec = (NoteSpec) note.getFullEntitySpec();
		// Falls back to a note spec placed at the first leader point, so the method needs at least
		// one point in the polygon.
		if (noteSpec == null)
			noteSpec = new NoteSpec(getEntitySpec(), polygon.points[0], null, null);
		final Note3DSpec spec = new Note3DSpec((PolyLineSpec) super.getFullEntitySpec(), noteSpec);
		spec.setAttachedTo(attachedTo);
		spec.setIconSize(iconSize);
		return spec;
	}

	// MarkupPolyline customization:
	/*
	 * Return the graphical part of the 3D note (polyline or polyline and note)
	 */
	public PAN_CtlRange getEntitiesDeviceBoundingRect() {
		return getEntityDeviceBoundingRect();
	}

	public PAN_CtlRange getEntityDeviceBoundingRect() {
		PAN_CtlRange boundingRect = null;
		// Only the first two leader points enter the bounds; a single point gives no leader range,
		// leaving the note's rectangle or null.
		if (polygon.npoints > 1) {
			boundingRect = new PAN_CtlRange(polygon.points[0], polygon.points[0]);
			boundingRect.add(polygon.points[1]);
		}


		if (boundingRect != null)
			getMarkupBean().getPageTransform().applyFirst(boundingRect);

		if (note != null) {
			final PAN_CtlRange noteBoundingRect = note.getEntityDeviceBoundingRect();
			if (noteBoundingRect != null) {
				if (boundingRect == null)
					boundingRect = noteBoundingRect;
				else boundingRect.add(noteBoundingRect);
			}
		}
		return boundingRect;
	}

	/**
	 * Returns without change for a null target, or when the current bounds are missing or empty,
	 * since resizing divides by their width and height.
	 */
	public void setEntityBoundingRect(final PAN_CtlRange value) {
		if (value == null)
			return;
		final PAN_CtlRange boundingRect = getEntityBoundingRect();
		if (boundingRect == null || boundingRect.isEmpty() || polygon == null)
			return;
		resizePoints(value, boundingRect);
	}

	/*
	 * Scales the leader around its first point by the larger of the two box ratios
	 */

	protected void resizePoints(final PAN_CtlRange newBox, final PAN_CtlRange oldBox) {
		// For example, an old box 10 wide and 20 high becoming 30 by 20 gives scale 3 and 1; the
		// larger, 3, stretches a leader of length 5 to length 15 along its existing direction.
		final PAN_CtlPoint scale = new PAN_CtlPoint();
		scale.x = newBox.getWidth() / oldBox.getWidth();
		scale.y = newBox.getHeight() / oldBox.getHeight();

		// A 0/0 ratio from a degenerate box gives NaN; the resize is skipped so the points stay
		// finite.
		if (Double.isNaN(scale.x) || Double.isNaN(scale.y))
			return;

		// Floors tiny ratios at 0.0001 so the leader never collapses to zero length and keeps a
		// direction to normalize.
		if (Math.abs(scale.x) < 0.0001)
			scale.x = 0.0001;
		if (Math.abs(scale.y) < 0.0001)
			scale.y = 0.0001;

		scale.z = Math.max(scale.x, scale.y);
		// Moves the second point into coordinates relative to the first, scales its length, then
		// moves it back, so the first point never moves.
		polygon.points[1].offset(polygon.points[0]);
		final double radius = polygon.points[1].norm();
		polygon.points[1].normalize().scale(radius * scale.z);
		polygon.points[1].translate(polygon.points[0]);
		// Clears the cached bounds so they are rebuilt from the moved point.
		polygon.bounds = null;
	}

	public PAN_CtlRange getEntitiesBoundingRect() {
		return getEntityBoundingRect();
	}

	public PAN_CtlRange getEntityBoundingRect() {
		final PAN_CtlRange bounds = getEntityDeviceBoundingRect();
		if (bounds != null)
			getMarkupBean().deviceToWorld(bounds);
		return bounds;
	}

	public PAN_CtlPolygon getEntityControlPoints() {
		if (polygon.npoints < 1 || note == null)
			return null;

		// The first four control points are the note rectangle's corners, clockwise from the
		// minimum corner, mapped with the page transform's second step; the fifth is the last
		// leader point, added afterwards so it is not transformed.
		final PAN_CtlPolygon polygon = new PAN_CtlPolygon(4);

		final PAN_Rectangle insertionPointRect = note.getDeviceRectangleFromInsertionPoint();
		polygon.addPoint(insertionPointRect.getMinX(), insertionPointRect.getMinY());
		polygon.addPoint(insertionPointRect.getMaxX(), insertionPointRect.getMinY());
		polygon.addPoint(insertionPointRect.getMaxX(), insertionPointRect.getMaxY());
		polygon.addPoint(insertionPointRect.getMinX(), insertionPointRect.getMaxY());
		getMarkupBean().getPageTransform().applySecond(polygon);
		polygon.addPoint(this.polygon.points[this.polygon.npoints-1]);
		return polygon;
	}

	public void setEntityControlPoints(final PAN_CtlPolygon polygon, final int idx) {
		int pointNumToMove = idx;

		switch (pointNumToMove) {
		case 0:
		case 1:
		case 2:
		case 3:
			final PAN_CtlPolygon controlPolygon = new PAN_CtlPolygon();
			// Picks the diagonally opposite corner, wrapping past 3; for example, dragging corner
			// 3 pairs it with corner 1 (3 + 2 - 4), and the two span the note's new bounds.
			int secondPointInDiagonal = pointNumToMove + 2;
			if (secondPointInDiagonal > 3)
				secondPointInDiagonal = secondPointInDiagonal - 4;
			controlPolygon.addPoint(polygon.points[pointNumToMove]);
			controlPolygon.addPoint(polygon.points[secondPointInDiagonal]);
			// The corners go through the page transform and then device-to-world before becoming
			// the note's bounding rectangle.
			getMarkupBean().getPageTransform().applyFirst(controlPolygon);
			getMarkupBean().deviceToWorld(controlPolygon);
			note.setBoundingRect(controlPolygon.getBounds());
			break;
		default:
			// Index 4 and higher move the last leader point to the fifth control point.
			this.polygon.points[this.polygon.npoints - 1].setPoint(polygon.points[4]);
		break;

		}
	}

	/*
	 * Note Creation behaves a lot like a polyline with two points
	 */
	public void addPoint(final PAN_CtlPoint origPoint, final int lastPointerDown, final int modifiers) {
		int pointerDown = lastPointerDown;
		// A negative pointer value is treated as 1, the single-point case.
		if (pointerDown < 0)
			pointerDown = 1;

		// A click after creation already has enough points, one when attachedTo is 1 or two
		// otherwise, goes straight to the creation dialog.
		if (attachedTo == 1 && polygon.npoints > 0 || polygon.npoints > 1)
			notifyCreationSucceeded();
		else {
			attachedTo = pointerDown;

			if (pointerDown == 1) {
				polygon.addPoint(origPoint);
				notifyCreationSucceeded();
			} else {
				final CGraphics2D g = getCreationGraphics();
				try {
					drawShape(g);
					// The same point is added twice, giving a fixed anchor and an end that
					// movePoint then drags with the cursor; the shape is drawn once before and
					// once after the change, a pattern movePoint repeats.
					polygon.addPoint(origPoint);
					polygon.addPoint(origPoint);
					drawShape(g);
				} finally {
					g.dispose();
				}
			}
		}
	}

	/**
	 * The Note Entity does nothing on End Point
	 */
	public void endPoint(final PAN_CtlPoint origPoint) {
	}

	/**
	 * Note Entity behaves as a polyline
	 *
	 * @param origPoint Final cursor position
	 * @param modifiers The state of the modifier keys and mouse buttons when the event occurred.
	 */
	public boolean movePoint(final PAN_CtlPoint origPoint, final int modifiers) {
		if (polygon.npoints > 0) {
			// With attachedTo 1, any movement after the first point finishes creation.
			if (attachedTo == 1)
				notifyCreationSucceeded();
			else if (polygon.npoints > 1) {
				final CGraphics2D g = getCreationGraphics();
				try {
					drawShape(g);
					polygon.points[polygon.npoints - 1].setPoint(origPoint);
					drawShape(g);
				} finally {
					g.dispose();
				}
			}
			return true;
		}
		else
			return false;
	}

	/**
	 * Behaves as a polyline on completion
	 *
	 * @param origPoint Final cursor position
	 * @param modifiers The state of the modifier keys and mouse buttons when the event occurred.
	 */
	public boolean endMovePoint(final PAN_CtlPoint origPoint, final int modifiers) {
		final int npoints = polygon.npoints;
		if (npoints > 1 || (attachedTo == 1 && npoints == 1))
			notifyCreationSucceeded();
		return true;
	}

	/**
	 * Cancels Creation of Note
	 *
	 * @param origPoint Final cursor position
	 * @param mouseButton The mouse button of the event.
	 */
	public boolean cancelPoint(final PAN_CtlPoint origPoint, final int mouseButton) {
		// Button 2 switches the bean to action mode 'S' in place of aborting; both paths return
		// false.
		if (mouseButton == 2)
			getMarkupBean().setActionMode('S');
		else notifyCreationAborted();
		return false;
	}

	public void drawShape(final CGraphics2D g) {
		final PAN_CtlPolygon polygon = new PAN_CtlPolygon();
		if (this.polygon != null && this.polygon.npoints > 0) {
			PAN_Rectangle bounds = null;
			PAN_CtlPoint newPoint = new PAN_CtlPoint();
			// A filled marker is drawn at the first point only when the entity is not attached to
			// 1, a view volume exists and it contains that point.
			if (attachedTo != 1 && getMarkupBean().getViewVolume() != null) {
				if (getMarkupBean().getViewVolume().contains(this.polygon.points[0])) { //The the point is on the object

					newPoint.setPoint(this.polygon.points[0]);
					getMarkupBean().projectTo2D(newPoint);
					bounds = createPointRectangle(newPoint);
					g.fillRect((int) bounds.getMinX(), (int) bounds.getMinY(),(int) bounds.getWidth(), (int) bounds.getHeight());
				}
			}
			bounds = null;

			if (note != null) {
				// Refreshes the insertion point before drawing so the note sits at the current end
				// of the leader.
				updateNotePosition();
				bounds = note.getDeviceRectangleFromInsertionPoint();
				getMarkupBean().getPageTransform().applySecond(bounds);
				if (attachedTo != 1) {
					polygon.setPolygon(this.polygon);
					getMarkupBean().projectTo2D(polygon);
					// The leader is drawn only when attachedTo is not 1, clipped against the
					// note's rectangle and ending with an arrow sized from the line width.
					g.drawPolyline(polygon, bounds, true, false, getArrowSize(g, getEntitySpec(), getEntityLineWidth()));
				}
				note.drawShape(g);
			}
		}
	}

	protected final PAN_Rectangle createPointRectangle(final PAN_CtlPoint point) {
		final double size = 3.0;
		// Builds a 6 by 6 box about the origin, converts it to world units, then centers it on the
		// point.
		final PAN_Rectangle bounds = new PAN_Rectangle(-size, -size, (size * 2), (size * 2));
		getMarkupBean().deviceToWorld(bounds);
		bounds.translate(point.x - bounds.getCenterX(), point.y - bounds.getCenterY());
		return bounds;
	}

	protected void notifyCreationSucceeded() {
		boolean result = false;
		final int npoints = polygon.npoints;
		// The dialog appears only when a note exists and the polygon has enough points; otherwise
		// result stays false and creation is aborted.
		if (note != null)
			if ((attachedTo == 1 && npoints == 1) || (polygon.npoints > 1)) {
				getMarkupBean().removeCapturedListeners();
				result = note.showDialog(0, 0, 0);
			}

		if (result) {
			// The note is placed before the superclass records success, and the author is set
			// afterwards.
			updateNotePosition();
			super.notifyCreationSucceeded();
			note.setAuthorName(getAuthorName());
		}
		else
			notifyCreationAborted();
	}

	private void updateNotePosition() {
		final int npoints = polygon.npoints;
		if (note != null && npoints > 0) {
			PAN_CtlPoint pt = new PAN_CtlPoint(polygon.points[npoints - 1]);
			if (attachedTo != 1) {
				// For entities not attached to 1, the last point goes through the page transform's
				// first step and then device-to-world before it becomes the insertion point.
				pt = transformPoint(pt, pt);
				getMarkupBean().deviceToWorld(pt);
			}
			note.setInsertionPoint(pt);
		}
	}

	protected final PAN_Rectangle createHandleRectangle(final PAN_CtlPoint pt) {
		// Half-size is the larger of 2 and half the line width plus 1; a line width of 6 gives 4,
		// so an 8 by 8 box.
		final double size = Math.max(2, 0.5 * getEntityLineWidth() + 1);
		final PAN_Rectangle bounds = new PAN_Rectangle(-size, -size, (2 * size), (2 * size));
		bounds.translate(pt.x - bounds.getCenterX(), pt.y - bounds.getCenterY());
		return bounds;
	}

	public boolean isEntityHit(final PAN_CtlPoint origPoint) {
		if (note == null)
			return false;
		final PAN_CtlPoint point = new PAN_CtlPoint(origPoint);
		final PAN_Rectangle hit = createHandleRectangle(transformPoint(point, point));
		updateNotePosition();

		// The note's rectangle is tested first, so a hit on the note succeeds even before a leader
		// exists.
		if (note.getDeviceRectangleFromInsertionPoint().intersects(hit))
			return true;
		if (polygon.npoints < 2)
			return false;

		// Works on a copy so the transform used for testing does not move the stored leader
		// points.
		final PAN_CtlPolygon devicePoly = new PAN_CtlPolygon(polygon);
		getMarkupBean().getPageTransform().applyFirst(devicePoly);

		return devicePoly.intersectsBorder(hit, false);
	}

	public boolean isEntityReached(final PAN_CtlRange range) {
		if (note == null)
			return false;
		// The caller's range is converted to device coordinates in place.
		getMarkupBean().getPageTransform().applyFirst(range);
		final PAN_Rectangle device = rangeToRectangle(range);

		updateNotePosition();

		if (note.getDeviceRectangleFromInsertionPoint().intersects(device))
			return true;
		if (polygon.npoints < 2)
			return false;

		final PAN_CtlPolygon devicePoly = new PAN_CtlPolygon(polygon);
		getMarkupBean().getPageTransform().applyFirst(devicePoly);

		return devicePoly.intersectsBorder(device, false);
	}

	private PAN_CtlPoint getLastPoint(final boolean draft) {
		PAN_CtlPoint point = null;
		if (polygon != null && polygon.npoints > 0) {
			point = new PAN_CtlPoint(polygon.points[polygon.npoints - 1]);
			// With draft set, the copied point is converted as in updateNotePosition; with no
			// points, the note's own insertion point is used.
			if (draft) {
				point = transformPoint(point, point);
				getMarkupBean().deviceToWorld(point);
			}
		}
		else if (note != null)
			point = note.getInsertionPoint();
		return point;
	}

	public boolean isFireable() {
		if (note != null)
			return note.isFireable();
		return false;
	}

	public boolean defaultFire() {
		if (note != null)
			return note.fire();
		return false;
	}

	public boolean isEntityXorable() {
		if (note != null)
			return note.isXorable();
		// Without a note the entity reports true here, unlike isFireable and defaultFire, which
		// report false.
		return true;
	}

	private PAN_CtlPoint transformPoint(final PAN_CtlPoint origPt, final PAN_CtlPoint cache) {
		return getMarkupBean().getPageTransform().transformFirst(origPt, cache);
	}

	private PAN_CtlPoint inverseTransformPoint(final PAN_CtlPoint origPt, final PAN_CtlPoint cache) {
		return getMarkupBean().getPageTransform().transformSecond(origPt, cache);
	}

	public int getEntityType() {
		return 25;
	}

	public String getUDEName() {
		return "ude_3dlder.dll";
	}

	/**
	 * Reads object data from a stream
	 */
	public void read(final ConvertedInputStream reader) throws IOException {
		// The size read here is passed on to readLeader, and the leader data follows only when the
		// next short is 1.
		final int dataSize = reader.readInt();
		readFont(reader);
		final int firstWord = reader.readShort();
		if (firstWord == 1)
			readLeader(reader, dataSize);
	}

	/**
	 * Read leader data
	 */
	public void readLeader(final ConvertedInputStream reader, final int openOfficeVersion) throws IOException {
		final boolean isConverted = isReadConverted();

		note = new MarkupNote(getEntitySpec());

		note.setNoteName(MarkupEntityReader.readString(reader, isConverted, false));
		note.setSubject(MarkupEntityReader.readString(reader, isConverted, false));
		note.setDescription(MarkupEntityReader.readString(reader, isConverted, false));
		note.setIconName(MarkupEntityReader.readString(reader, isConverted, false));

		// A length of zero or less stores null, leaving setRTFOrDefault to choose the content; a
		// short read is reported but the bytes read are still used.
		final int rtfSize = reader.readInt();
		byte[] rtfBytes = null;
		if (rtfSize > 0) {
			rtfBytes = readBytes(reader, rtfSize);
			final int readSize = rtfBytes.length;
			if (readSize != rtfSize)
				Messages.error("Incorrect numbers of bytes.  requested :" + rtfSize + ", read : " + readSize);
		}
		note.setRTFOrDefault(rtfBytes);

		// The field order here matches write: icon size, a skipped short, two points, then
		// attachedTo.
		iconSize = reader.readShort();
		reader.readShort(); // type, not used
		polygon.addPoint(reader.readPoint());
		polygon.addPoint(reader.readPoint());
		attachedTo = reader.readInt();
	}

	private static byte[] readBytes(final ConvertedInputStream reader, final int size) throws IOException {
		// Reads in chunks of at most 8192 bytes, shrinking the last buffer so no bytes past size
		// are consumed; for 10000 bytes, 8192 are read and then 1808. A read of zero or less ends
		// early, giving a shorter array.
		final ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, 8192));
		byte[] buffer = new byte[Math.min(size, 8192)];
		int remaining = size;
		while (remaining > 0) {
			if (remaining < buffer.length)
				buffer = new byte[remaining];
			final int count = reader.read(buffer);
			if (count <= 0)
				break;
			out.write(buffer, 0, count);
			remaining -= count;
		}
		return out.toByteArray();
	}

	public void write(final ConvertedOutputStream writer) throws IOException {
		// A zero is written for the size, and the 1 that follows makes read continue into the
		// leader data.
		writer.writeInt(0); // dataSize

		writeFont(writer);

		writer.writeShort(1);
		final boolean isConverted = getWriteFlag();

		// Write the note data
		MarkupEntityReader.writeString(writer, note.getNoteName(), isConverted, false);
		MarkupEntityReader.writeString(writer, note.getSubject(), isConverted, false);
		MarkupEntityReader.writeString(writer, note.getDescription(), isConverted, false);
		MarkupEntityReader.writeString(writer, note.getIconName(), isConverted, false);
		final byte[] rtfBytes = note.getRTFBytes();
		// The RTF bytes are length-prefixed so readLeader knows how many to read back.
		writer.writeInt(rtfBytes.length);
		writer.write(rtfBytes);

		if (iconSize == -1)
			iconSize = 30;
		writer.writeShort(iconSize);

		// Write the type:
		writer.writeShort(2);

		// Writes exactly two points, so saving needs a polygon with at least two points.
		writer.writePoint(polygon.points[0]);
		writer.writePoint(polygon.points[1]);
		writer.writeInt(attachedTo);
	}

	public String getTooltipText(final int maxLength) {
		final CRTFEditorPane pane = GUIFactory.createRTFEditorPane();
		pane.setRTF(note.getRTF());
		String tooltip = pane.getText(0, maxLength).trim();

		// Every character below a space, such as a tab or line break, is replaced with a space so
		// the tooltip stays on one line.
		final int newlineVal = ' ';
		for (int i = 0; i < tooltip.length(); i++) {
			final char ch = tooltip.charAt(i);
			if (ch < newlineVal)
				tooltip = tooltip.replace(ch, (char) newlineVal);
		}
		return tooltip;
	}

	/**
	 * This method and the ones below pass straight to the note and need it to be non-null.
	 */
	int getEntityIndex() {
		return note.getEntityIndex();
	}

	void setDetailLevel(final int indexValueToSet) {
		note.setDetailLevel(indexValueToSet);
	}

	boolean isNoteFlagSet(final int indexValueToCheck) {
		return note.isValidIndex(indexValueToCheck);
	}

	void deactivateNote() {
		note.resetIndex();
	}

	void activateNote() {
		note.appendIndexToName();
	}

	public void setEntityName(final String name) {
		note.setEntityName(name);
	}

	public String getEntityName() {
		return note.getEntityName();
	}
}
