/*
 * Keeps an ordered list of points in a PAN_CtlPolygon and uses it for drawing, hit testing,
 * resizing, spec exchange and a binary record made of a count followed by the points. Interactive
 * creation runs through the editor methods. startMovePoint adds points until there are two and
 * then hands over to movePoint, which drags the last point. endPoint, cancelPoint or autoFinish
 * end creation. Each editing step draws the shape on a creation graphics, changes the points,
 * draws again and disposes the graphics in finally.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;
import com.melsanor.util.Messages;

import java.awt.Color;
import java.io.IOException;

/**
 * Represents a MarkupPolyline in the MarkupBean.
 */
class MarkupPolyline extends MarkupShape implements PolylineEditor {
	/**
	 * When true, the next addPoint or endMovePoint on a shape with more than one point finishes
	 * creation instead of adding a point.
	 */
	protected boolean autoFinish;
	/**
	 * The entity's own point list; npoints, not the array length, is the point count everywhere
	 * below.
	 */
	protected PAN_CtlPolygon polygon = null;

	public MarkupPolyline() {
		super();
		polygon = new PAN_CtlPolygon();
		autoFinish = false;
	}

	/** Deep copy clone constructor. */
	public MarkupPolyline(MarkupPolyline markupPolyline) {
		super(markupPolyline);
		// The points are copied, so the clone can be edited without changing the source.
		polygon = new PAN_CtlPolygon(markupPolyline.polygon);
	}
	
	/** Creates a polyline from the given spec. */
	public MarkupPolyline(MarkupEntitySpec spec) {
		// this() must run first because setEntitySpec writes into polygon.
		this();
		setEntitySpec(spec);
	}

	/** Deep copy clone method. */
	public MarkupEntityImpl copyEntity() {
		return new MarkupPolyline(this);
	}

	/** Applies the given spec and, for a polyline spec, copies its points. */
	public void setEntitySpec(MarkupEntitySpec ms) {
		super.setEntitySpec(ms);
		// Other spec types set only the shared fields and leave the points as they are.
		if(ms instanceof PolyLineSpec){
			PolyLineSpec spec =	(PolyLineSpec)ms;
			polygon.setPolygon(spec.polygon);
		}
	}
	
	public MarkupEntitySpec getFullEntitySpec() {
		PAN_CtlPolygon poly = null;
		// A copy keeps later edits to the entity out of the returned spec.
		if(polygon != null)
			poly = new PAN_CtlPolygon(polygon);
		return new PolyLineSpec(getEntitySpec(), poly);
	}

	public PAN_CtlPolygon getEntityControlPoints() {
		return new PAN_CtlPolygon(polygon);
	}

	public void setEntityControlPoints(PAN_CtlPolygon p) {
		polygon.setPolygon(p);
	}

	public PAN_CtlRange getEntityBoundingRect() {
		return new PAN_CtlRange(polygon.getBounds(null));
	}

	public void setEntityBoundingRect(PAN_CtlRange range) {
		Messages.debugMsg(100, "MarkupPolyline: setBoundingRect");
		if (range == null)
			return;

		// The current bounds are the base for scaling; with empty bounds there is nothing to
		// scale, so the call is ignored.
		PAN_CtlRange origRange = getEntityBoundingRect();
		if (origRange == null || origRange.isEmpty() || polygon == null)
			return;

		resizePoints(range, origRange);		
	}

	/**
	 * Maps each point from origRange onto range by scaling its offset from the minimum corner.
	 * Example: an origRange with min x 10 and width 20, and a range with min x 0 and width 40,
	 * give fact.x 2, so a point at x 30 (offset 20) moves to 0 + 20 * 2 = 40.
	 */
	protected void resizePoints(PAN_CtlRange range, PAN_CtlRange origRange) {
		PAN_CtlPoint fact = new PAN_CtlPoint();
		fact.x = range.getWidth() / origRange.getWidth();
		fact.y = range.getHeight() / origRange.getHeight();
		// A flat original with a flat target gives 0/0, which is NaN; a factor of 1 keeps the
		// offsets as they are.
		if(Double.isNaN(fact.x)){
			fact.x = 1.0;	
		}
		if(Double.isNaN(fact.y)){
			fact.y = 1.0;
		}
		Messages.debugMsg(100, "fact = " + fact);
		// Tiny or zero factors are raised to 0.0001, so the shape is not flattened to zero width
		// or height.
		if (Math.abs(fact.x) < 0.0001) {
			fact.x = 0.0001;
		}
		if (Math.abs(fact.y) < 0.0001) {
			fact.y = 0.0001;
		}

		Messages.debugMsg(100, "fact = " + fact);

		for (int i = 0; i < polygon.npoints; i++) {
			double remX = polygon.points[i].x - origRange.getMinX();
			double remY = polygon.points[i].y - origRange.getMinY();
			polygon.points[i].x = remX * fact.x + range.getMinX();
			polygon.points[i].y = remY * fact.y + range.getMinY();
			// Cleared so that cached bounds are not reused after the points move.
			polygon.bounds = null;
		}
	}

	public void drawShape(CGraphics2D g2d) {
		drawPolyline(g2d, polygon);
	}

	/** Draws the borders of the polygon. */
	protected void drawPolyline(CGraphics2D g2d, PAN_CtlPolygon p) {
		// An arrowhead is drawn at the start or end only when the spec's flag for that end is 1.
		g2d.drawPolyline(p, null, spec.getArrowStart() == 1, spec.getArrowEnd() == 1);
	}

	/** Draws filled rectangle and borders of rectangle. */
	protected void drawRectangle(CGraphics2D g2d, PAN_Rectangle r) {
		if(spec.isFilled()){
			Color color = g2d.getColor();
			Color fillColor = getFillColor();
			boolean xor = g2d.isXORMode();
			// With no fill color set, the current drawing color is used for the fill.
			if(fillColor == null)
				fillColor = color;
			else if ((this instanceof Markup3DAngle || this instanceof Markup3DArc || this instanceof Markup3DDistance || this instanceof Markup3DVertex || this instanceof Markup3DText) && color.equals(fillColor)) {
				// For the 3D markup types, a fill equal to the line color becomes black so the
				// border stays visible.
				fillColor = new Color(0 , 0, 0);
			}
			// Fill type 2 fills in XOR mode; the saved color and mode are restored right after, so
			// the border draws normally.
			if(this.getFillType() == 2 && !g2d.isXORMode()){
				g2d.setXORMode();
			}	
			g2d.setColor(fillColor);
			g2d.fill(r);
			g2d.setColor(color);
			g2d.setMode(xor);
		}
		g2d.draw(r);		
	}

	public boolean isEntityHit(PAN_CtlPoint p) {
		PAN_Rectangle rect = createHandleRectangle(p);
		return intersects(rect);
	}

	public boolean isEntityReached(PAN_CtlRange range) {
		PAN_Rectangle r = rangeToRectangle(range);
		return intersects(r);
	}

	/**
	 * isEntityHit and isEntityReached both go through this method; MarkupPolygon overrides it to
	 * pass true and, when filled, to also test containment.
	 */
	protected boolean intersects(PAN_Rectangle rect) {
		return polygon.intersectsBorder(rect, false);
	}

	//	##############################################################################
	//
	//	MARKUP EDITOR METHOD(S)
	//
	//	##############################################################################

	/** Performs any custom initializations required before we start adding points. */
	public void initEntity() {
		// A dashed line type is reset to 0 before creation starts; npoints is cleared and the
		// array is kept.
		if(isDashed())
			spec.setLineType(0);
		polygon.npoints = 0;
	}
	
	public void addPoint(PAN_CtlPoint p, int x, int y) {
		// With autoFinish, once two points exist the next click completes the shape and p is not
		// added.
		if (autoFinish && polygon.npoints > 1) {
			notifyCreationSucceeded();
		} 
		else {
			CGraphics2D g2d = getCreationGraphics();
			try {
				// Draw, add, draw: on an XOR-mode creation graphics the first draw removes the
				// previous outline. The x and y arguments are not used.
				drawShape(g2d);
				polygon.addPoint(p);
				drawShape(g2d);
			}
			finally {
				g2d.dispose();
			}
		}
	}

	public boolean endMovePoint(PAN_CtlPoint p, int buttonState) {
		if (autoFinish && polygon.npoints > 1) {
			notifyCreationSucceeded();
			return true;
		}
		if (p != null) {
			addPoint(p, 0, 0);
			return true;
		}
		return false;
	}

	public void startMovePoint(PAN_CtlPoint p, int buttonState) {
		// Until the shape has two points each press adds one; after that a press drags the last
		// point through movePoint.
		if (this.polygon.npoints < 2) {		// new shape
			addPoint(p, 0, 0);
		} 
		else {							// handle moving of endpoints
			movePoint(p, buttonState);
		}
	}

	public void endPoint(PAN_CtlPoint p) {
		if (polygon.npoints > 1) {
			// The last point is dropped before finishing, so 3 points become 2; with one point or
			// none, cancelPoint aborts creation.
			polygon.npoints = polygon.npoints - 1;
			notifyCreationSucceeded();
		} 
		else {
			cancelPoint(p, 0);
		}
	}

	public boolean cancelPoint(PAN_CtlPoint p, int buttonState) {
		// Finishing needs more than one point and buttonState 0; any other button state aborts
		// even when points exist.
		if (this.polygon.npoints > 1 && buttonState == 0) {
			CGraphics2D g2d = getCreationGraphics();
			try {
				drawShape(g2d);
			}
			finally {
				g2d.dispose();
			}
			notifyCreationSucceeded();
			return true;
		} 
		else {
			notifyCreationAborted();
			return false;
		}
	}

	public boolean movePoint(PAN_CtlPoint p, int buttonState) {
		// At least two points are required because the snapping below reads the point before the
		// last one.
		if (polygon == null || polygon.npoints <= 1) {
			return false;
		}

		CGraphics2D g2d = getCreationGraphics();

		try {
			drawShape(g2d);
			// Bit 1 of buttonState snaps p to a horizontal or vertical line from the previous
			// point, along the larger delta. For example, previous (0, 0) and p (10, 3) give (10,
			// 0). p is changed in place.
			if ((buttonState & 1) != 0) {
				// Enforce vertical / horizontal lines.
				PAN_CtlPoint prev = polygon.points[polygon.npoints - 2];
				double deltaX = p.x - prev.x;
				double deltaY = p.y - prev.y;
				if (Math.abs(deltaX) > Math.abs(deltaY)) {
					p.y = prev.y;
				} 
				else {
					p.x = prev.x;
				}
			}

			polygon.points[polygon.npoints - 1].setPoint(p);
			drawShape(g2d);
		}
		finally {
			g2d.dispose();
		}

		return true;
	}

	//	##############################################################################
	//
	//	END MARKUP EDITOR METHOD(S)
	//
	//	##############################################################################

	public void setDisplayType(int type) {
	}

	/** Defines this entity as a MarkupPolyline. */
	public int getEntityType() {
		return 11;
	}
	
	public void read(ConvertedInputStream in) throws IOException {
		// Points are replaced, not appended. A point with a NaN coordinate is still read, so the
		// stream stays aligned, but it is skipped. The non-fatal exception comes only after the
		// loop, with the valid points already loaded.
		int npoints = in.readShort();
		polygon.npoints = 0;
		boolean invalidPoints = false;
		for (int j = 0; j < npoints; j++) {
			PAN_CtlPoint point = in.readPoint();
			if (!Double.isNaN(point.x) && !Double.isNaN(point.y)) {
				polygon.addPoint(point);
			} else {
				invalidPoints = true;
			}
		}
		if (invalidPoints) {
			throw new MarkupIOException("Non fatal error in record", false);
		}
	}
	
	public void write(ConvertedOutputStream out) throws IOException {
		// Same layout that read expects: a short count, then each point in order.
		out.writeShort(polygon.npoints);
		for (int j = 0; j < polygon.npoints; j++) {
			out.writePoint(polygon.points[j]);
		}
	}

}
