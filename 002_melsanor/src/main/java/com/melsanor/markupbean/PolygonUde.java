package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;
import com.melsanor.util.Util;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.IOException;

/**
 * This class provides the UDE which will be used to draw a polygon.
 */
public class PolygonUde implements UDEDesigner
{

	// Private members used when creating / editing the polygon.
	private PAN_CtlPolygon polygon = null;
	private boolean filled = false;
	private Color fillColor = null;
	private MarkupBean bean = null;

	/**
	 * Default constructor for the class.
	 */
	public PolygonUde() {
		polygon = new PAN_CtlPolygon();
	}

	/**
	 * Copy constructor for the polygon UDE.
	 *
	 * @param pudSource The source of the copy.
	 */
	public PolygonUde(PolygonUde pudSource) {
		polygon = new PAN_CtlPolygon(pudSource.polygon);
		filled = pudSource.filled;
		if (pudSource.fillColor != null) {
			fillColor = new Color(pudSource.fillColor.getRGB());
		}
	}

	/**
	 * Constructor which creates a UDE with the polygon definition passed as a parameter.
	 *
	 * @param poly The polygon definition.
	 */
	public PolygonUde(PAN_CtlPolygon poly) {
		polygon = new PAN_CtlPolygon(poly);
	}

	private boolean isFilled() {
		return filled;
	}

	private Color getFillColor() {
		return fillColor;
	}

	/**
	 * Gets the name of this UDE.
	 *
	 * @return Polygon
	 */
	@Override
	public String getName() {
		return "Polygon";
	}

	/**
	 * This implementation does not handle moving itself.
	 *
	 * @return false
	 */
	@Override
	public boolean handlesMove() {
		return false;
	}

	/**
	 * This implementation does not handle editing itself.
	 *
	 * @return false
	 */
	@Override
	public boolean handlesEdit() {
		return false;
	}

	/**
	 * Accepts the graphical attributes to be associated with the entity.
	 *
	 * @param gspec The specification of the graphical attributes associated with the polygon.
	 */
	@Override
	public void setGraphicAttributes(MarkupGraphicSpec gspec) {
		filled = gspec.isFilled();
		fillColor = gspec.getFillColor();
	}

	/**
	 * Sets the entity specification. If the specification is a polygon specification, its polygon
	 * is taken over as well.
	 *
	 * @param spec The entity specification.
	 */
	@Override
	public void setEntitySpec(MarkupEntitySpec spec) {
		// spec is dereferenced here, so the later null check never protects this line.
		bean = spec.getMarkupBean();
		setGraphicAttributes(spec);
		if ((spec != null) && (spec instanceof UDEPolygonSpec)) {
			// The spec's polygon is taken by reference, so the spec and this entity share the same
			// points.
			polygon = ((UDEPolygonSpec) spec).m_polygon;
		}

	}

	/**
	 * Obtains the UDE specification associated with this entity.
	 *
	 * @return UDEPolygonSpec A specification for the polygon UDE.
	 */
	@Override
	public UDESpec getUDESpec() {
		UDEPolygonSpec pspec = new UDEPolygonSpec(bean);

		pspec.setPoints(new PAN_CtlPolygon(polygon));
		pspec.setFilled(filled);
		pspec.setFillColor(fillColor);
		return pspec;
	}

	/**
	 * Initialize the entity - called on creation. Installs a click listener on the entity, to
	 * handle input to the polygon during creation, and an implementation of a rubber band.
	 *
	 * @param spec A specification of the entity.
	 */
	@Override
	public void initEntity(MarkupEntitySpec spec) {
		if (spec == null) {
			return;
		}
		setEntitySpec(spec);
		// Creation starts from an empty polygon; the listeners below fill this very instance, so
		// it must not be replaced until creation ends.
		polygon = new PAN_CtlPolygon();
		filled = spec.isFilled();
		fillColor = spec.getFillColor();
		CGraphics2D g = GraphicUtil.getCreationGraphics(spec);
		spec.getMarkupLayer();
		PolygonRubberBand r = new PolygonRubberBand(spec.getMarkupBean(), polygon, g);
		PolygonClickListener l = new PolygonClickListener(spec.getMarkupBean(), polygon, g);
		// The rubber band and click listener share the polygon and the creation graphics, so each
		// sees the other's point edits.
		spec.getMarkupBean().registerCapturedListeners(l, r, null);
	}

	/**
	 * Delete the entity. Destroys the reference to the polygon, and allows it to be ready for
	 * garbage collection.
	 */
	@Override
	public void deleteEntity() {
		polygon = null;
	}

	/**
	 * Used to determine whether the entity is 'xorable'.
	 *
	 * @return true This method returns 'true' for the polygon UDE.
	 */
	@Override
	public boolean isXorable() {
		return true;
	}

	/**
	 * Draws the entity when necessary.
	 *
	 * @param bean The MarkupBean – used for any display parameters of importance.
	 * @param g The graphics context which is available for drawing on.
	 */
	@Override
	public void draw(MarkupBean bean, CGraphics2D g) {
		if (polygon != null) {
			// Drawing works on a copy so the graphics calls cannot alter the stored points.
			PAN_CtlPolygon poly = new PAN_CtlPolygon(polygon);

			if (isFilled()) {
				Color old_color = g.getColor();

				g.setColor(getFillColor());
				g.fill(poly);
				g.setColor(old_color);
			}
			g.draw(poly);
		}
	}

	/**
	 * Returns true if the polygon intersects the passed range.
	 *
	 * @param range The range against which the polygon is tested.
	 *
	 * @return 'true' iff the polygon intersects with the range passed as a parameter.
	 */
	@Override
	public boolean isReached(PAN_CtlRange range) {
		if (polygon != null) {
			return polygon.intersects(new PAN_Rectangle(range));
		}
		return false;
	}

	/**
	 * This method is used to determine if a given point hits the polygon.
	 *
	 * @param point The PAN_CtlPoint against which the entity is checked to see whether it falls inside
	 * of it.
	 *
	 * @return true Iff this polygon contains the point passed as a parameter.
	 */
	@Override
	public boolean isHit(PAN_CtlPoint point) {
		if (polygon != null) {
			return polygon.contains(point);
		}
		return false;
	}

	/**
	 * This implementation returns 'false', as the polygon is (potentially) non-rectangular.
	 *
	 * @return false
	 */
	@Override
	public boolean hasRectangularShape() {
		return false;
	}

	/**
	 * This implementation returns 'false', as the polygon is (potentially) non-square.
	 *
	 * @return false
	 */
	@Override
	public boolean hasSquareShape() {
		return false;
	}

	/**
	 * Obtains the bounding rectangle of the polygon, recalculated from its points.
	 *
	 * @return PAN_CtlRange A rectangle bounding this entity, or null if there is no polygon.
	 */
	@Override
	public PAN_CtlRange getBoundingRect() {
		if (polygon != null) {
			// This will force the class to calculate the bounds again.
			polygon.bounds = null;
			return new PAN_CtlRange(polygon.getBounds());
		}
		else {
			return null;
		}
	}

	/**
	 * Sets the bounding rectangle of this entity. In effect, this translates and scales the polygon
	 * to the rectangle passed as a parameter. The rectangle is scaled by the ratio of it's
	 * Height/Width to the bounding rectangle of the polygon.
	 *
	 * @param bbox The 'target' rectangle in the space of this entity.
	 */
	@Override
	public void setBoundingRect(PAN_CtlRange bbox) {
		PAN_CtlRange bounds = getBoundingRect();

		if ((bounds == null) || (bbox == null)) {
			return;
		}
		else if (bounds.isEmpty()) {
			// An empty box would make the scale below divide by a zero width or height.
			return;
		}
		else if (polygon == null) {
			return;
		}
		PAN_CtlPoint scale = new PAN_CtlPoint();

		double w = bbox.getWidth();
		double h = bbox.getHeight();

		// A zero target dimension is replaced by 1 so the polygon keeps a thin but nonzero extent,
		// e.g. a 0-wide box gives scale.x = 1 / bounds width.
		if (w == 0) {
			w = 1;
		}
		if (h == 0) {
			h = 1;
		}
		scale.x = w / bounds.getWidth();
		scale.y = h / bounds.getHeight();
		for (int i = 0; i < polygon.npoints; i++) {
			// Each point is mapped relative to the old minimum corner: with bounds x 10..20 and
			// bbox x 0..40, x=15 becomes (5 * 4) + 0 = 20.
			double x = polygon.points[i].x - bounds.getMinX();
			double y = polygon.points[i].y - bounds.getMinY();

			polygon.points[i].x = (x * scale.x) + bbox.getMinX();
			polygon.points[i].y = (y * scale.y) + bbox.getMinY();
			polygon.bounds = null;
		}
	}

	/**
	 * Return the internal polygon used for the polygon definition.
	 *
	 * @return PAN_CtlPolygon A copy of the polygon definition used for this polygon.
	 */
	@Override
	public PAN_CtlPolygon getControlPoints()
	{
		return new PAN_CtlPolygon(polygon);
	}

	/**
	 * Sets the polygon. A copy of the passed polygon is used to define this polygon. No
	 * translation is carried out.
	 *
	 * @param pointsPanel The polygon which will define the shape when it is rendered.
	 */
	@Override
	public void setControlPoints(PAN_CtlPolygon pointsPanel) {
		polygon = new PAN_CtlPolygon(pointsPanel);
	}

	/**
	 * Makes a copy of this UDE. This version of the polygon does not copy the creation listeners.
	 *
	 * @return PolygonUde A duplicate of the UDE.
	 */
	@Override
	public UDEDesigner copyEntity() {
		return new PolygonUde(this);
	}

	/**
	 * Fires the entity (never supported!).
	 *
	 * @return false This always returns false, to indicate BEAN does not support the firing of
	 * polygons.
	 */
	@Override
	public boolean fire() {
		return false;
	}

	/**
	 * Indicates whether the polygon may be edited.
	 *
	 * @return false This always returns false, to indicate BEAN does not support the editing of
	 * polygons.
	 */
	@Override
	public boolean edit() {
		return false;
	}

	/**
	 * Used to read the contents of a polygon from a stream. The point count is read as a short.
	 * This method re-initializes the contents of the polygon before reading.
	 *
	 * @param inputStream The stream from which the polygon is read.
	 *
	 * @exception IOException If the polygon cannot be read from the stream.
	 */
	@Override
	public void read(ConvertedInputStream inputStream)
		throws IOException
	{
		short count = inputStream.readShort();

		// Resetting npoints discards the old points before the stored ones are appended.
		this.polygon.npoints = 0;
		for (int i = 0; i < count; i++) {
			PAN_CtlPoint point = inputStream.readPoint();

			polygon.addPoint(point);
		}
	}

	/**
	 * Writes the polygon to a stream: first a short providing the number of points in the
	 * polygon, then each of the points.
	 *
	 * @param outputStream The stream to which the polygon is written.
	 *
	 * @exception IOException If the polygon cannot be written to the stream.
	 */
	@Override
	public void write(ConvertedOutputStream outputStream)
		throws IOException
	{
		// The count is written as a short, so it must match the short read back by read.
		outputStream.writeShort(polygon.npoints);
		for (int i = 0; i < polygon.npoints; i++) {
			outputStream.writePoint(polygon.points[i]);
		}
	}

	/**
	 * Method used during creation to determine whether the polygon has been correctly created.
	 *
	 * @return 'true' Iff the polygon has been correctly created, otherwise 'false'.
	 */
	public boolean isValid() {
		return (polygon != null) && (polygon.isValid());
	}

	//
	// This class provides a rubber banding implementation for the polygon drawing, driven by
	// mouse movement and dragging.
	//
	private class PolygonRubberBand extends MouseMotionAdapter
	{
		private PAN_CtlPolygon points = null;
		private CGraphics2D graphics = null;
		private MarkupBean bean = null;

		/**
		 * Creates the rubber band.
		 *
		 * @param bean The bean on which the polygon is to be drawn.
		 * @param userPoints The points used to define the polygon.
		 * @param g The graphics context to be used to draw the polygon.
		 */
		public PolygonRubberBand(MarkupBean bean, PAN_CtlPolygon userPoints, CGraphics2D g) {
			this.bean = bean;
			points = userPoints;
			graphics = g;
		}

		/**
		 * Draw the polygon.
		 *
		 * @param e The event generated by either mouse movement or dragging.
		 */
		public void drawRubberBand(MouseEvent e) {
			// The last point is a floating point that follows the mouse; at least a fixed point
			// and that floating one are needed before anything is drawn.
			if (points.npoints > 1) {
				PAN_CtlPoint p1 = points.points[points.npoints - 2];
				PAN_CtlPoint p2 = points.points[points.npoints - 1];
				PAN_CtlPoint p3 = new PAN_CtlPoint(e.getX(), e.getY());
				bean.deviceToWorld(p3);
				// Each segment is drawn once to erase the previous band position and once to show
				// the new one, which relies on XOR drawing.
				graphics.drawLine(p1, p2);
				graphics.drawLine(p1, p3);
				if (points.npoints > 2) {
					PAN_CtlPoint p4 = points.points[0];
					graphics.drawLine(p4, p3);
					// With three points where the last two coincide, the closing line to p2 would
					// repeat the line to p3, so it is skipped.
					if ((points.npoints != 3) || (!p1.equals(p2))) {
						graphics.drawLine(p4, p2);
					}
				}
				// Moving the floating last point to the cursor keeps the next erase pass in step
				// with what was just drawn.
				points.points[points.npoints - 1] = p3;
			}
		}

		/**
		 * Determine whether to draw the polygon.
		 *
		 * @param e The event generated by mouse movement.
		 */
		@Override
		public void mouseMoved(MouseEvent e) {
			if (e.isConsumed()) {
				return;
			}
			drawRubberBand(e);
		}

		/**
		 * Determine whether to draw the polygon.
		 *
		 * @param e The event triggered by mouse dragging.
		 */
		@Override
		public void mouseDragged(MouseEvent e) {
			if (e.isConsumed()) {
				return;
			}
			drawRubberBand(e);
		}
	}

	//
	// This class provides a click listener for the polygon drawing. Each left click adds a point
	// to the polygon; a right click ends the polygon.
	//
	private class PolygonClickListener extends MouseAdapter
	{
		private MarkupBean bean = null;
		private PAN_CtlPolygon polygon = null;
		private CGraphics2D graphics = null;

		/**
		 * Creates the click listener.
		 *
		 * @param inputBean The component on which the polygon is to be drawn.
		 * @param poly The polygon definition to be used to store the polygon.
		 * @param g The graphics context in which the polygon is to be drawn.
		 */
		public PolygonClickListener(MarkupBean inputBean, PAN_CtlPolygon poly, CGraphics2D g) {
			bean = inputBean;
			polygon = poly;
			graphics = g;
		}

		/**
		 * Receives information when the mouse is released. If the mouse is right-clicked then assume
		 * that the polygon definition is complete, and tell the bean so. If the left mouse button is
		 * clicked, then create a new point.
		 *
		 * @param e The event triggered when the mouse is released.
		 */
		@Override
		public void mouseReleased(MouseEvent e) {
			if (e.isConsumed()) {
				return;
			}
			PAN_CtlPoint point = new PAN_CtlPoint(e.getPoint());
			bean.deviceToWorld(point);
			if (Util.isRightButtonPressed(e)) {
				// Fewer than three points cannot form a polygon, so creation is aborted instead.
				if (polygon.npoints > 2) {
					// Right click means the end of the polygon has been reached, so end definition.
					polygon.points[polygon.npoints - 1] = point;
					bean.entityCreationSucceeded();
				}
				else {
					if (polygon.npoints > 1) {
						// The partial line still on screen is drawn again to erase it before
						// aborting.
						graphics.drawPolyline(polygon, null, false, false);
					}
					bean.entityCreationAborted();
				}
			}
			else if (Util.isLeftButtonPressed(e)) {
				// The first click adds the point twice: one fixed vertex plus the floating one the
				// rubber band moves; later clicks fix the floating point and add a new floating
				// one.
				if (polygon.npoints > 0) {
					polygon.points[polygon.npoints - 1] = point;
				}
				else {
					polygon.addPoint(point);
				}
				polygon.addPoint(point);
			}
		}
	}

 }
