/*
 * Draws a crosshair marker, a circle with four arms, at one insertion point and answers bounds,
 * control-point and hit queries for it. The position is kept in world coordinates as the inherited
 * insertion point. All sizes (radius 12, stroke 2, arm length 24, outline 0.8) are device pixels,
 * so the marker keeps its screen size at any zoom. Queries convert the point with the markup
 * bean's worldToDevice and deviceToWorld and, for control points, with the page transform's
 * transformFirst and transformSecond, applied in mirrored order in and out.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_Arc;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.Transform2D;

import java.awt.Color;

class MarkupPointer extends MarkupPointObject{ 
	/**
	 * Distance in device pixels from the center to the end of each arm; hitsRectangle uses it for
	 * the length of the hit bars.
	 */
	private int crossLength = 24;
	/**
	 * Pen width in device pixels for the circle and arms; it also enlarges the hit circle and sets
	 * how far the outline lines sit from each arm's axis.
	 */
	double strokeWidth = 2 ;
	private int radius = 12;
	/**
	 * Width of the inverted-color outline traced around the main strokes, in device pixels.
	 */
	double borderWidth = 0.8 ;
	public MarkupPointer(){
		
	}
	public MarkupPointer(MarkupEntitySpec ms) {
		super.setEntitySpec(ms);
	}
	
	public MarkupPointer(MarkupPointer mp) {
		// The size fields are not copied; the new object gets their declared defaults.
		super(mp);
	}
	
	public MarkupEntityImpl copyEntity() {
		return new MarkupPointer(this);
	}
	
	public MarkupEntitySpec getFullEntitySpec() {
		// The spec carries the current insertion point with the shared spec fields, so a full copy
		// of the marker can be rebuilt from it.
		return new PointerSpec(getEntitySpec(), this.getInsertionPoint());
	}
	
	public PAN_CtlRange getEntitiesDeviceBoundingRect() {
		return getEntityDeviceBoundingRect();
	}

	public PAN_CtlRange getEntityDeviceBoundingRect() {
		// The box is a fixed 40x40 device square and does not depend on radius or crossLength.
		PAN_Rectangle bounds = getDeviceRectangleFromInsertionPoint();
		bounds.setRectangle(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight());
		return new PAN_CtlRange(bounds);
	}
	
	public PAN_Rectangle getDeviceRectangleFromInsertionPoint() {
		PAN_CtlPoint p1 = getInsertionPoint();
		// Returns null without a point or a spec, because the conversion needs the spec's markup
		// bean.
		if(p1 == null || this.getEntitySpec() == null)
			return null;
		// worldToDevice is called for its effect on p1, which is then read as device pixels.
		// Example: a point that maps to device (100, 50) gives the rectangle (80, 30, 40, 40).
		this.getEntitySpec().getMarkupBean().worldToDevice(p1);
		return new PAN_Rectangle(p1.x - 20, p1.y - 20, 40, 40);
	}
	
	public PAN_Rectangle getBounds() {
		PAN_Rectangle bounds = getDeviceRectangleFromInsertionPoint();
		bounds.setRectangle(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight());
		// World-space form of the 40x40 device box, so its size in world units depends on the
		// current view scale.
		return this.toWorldRectangle(bounds);
	}
	
	public PAN_CtlRange getEntityBoundingRect() {
		return new PAN_CtlRange(getBounds());
	}
	
	public PAN_CtlPolygon getEntityControlPoints() {
		// Exactly one control point: the insertion point in device space, then passed through the
		// page transform's transformFirst.
		PAN_CtlPolygon poly = new PAN_CtlPolygon(1);
		// The copy keeps the in-place conversions below off the point that getInsertionPoint
		// returned.
		PAN_CtlPoint inserionPoint = new PAN_CtlPoint(this.getInsertionPoint());
		getMarkupBean().worldToDevice(inserionPoint);
		inserionPoint = getMarkupBean().getPageTransform().transformFirst(inserionPoint, inserionPoint);
		poly.addPoint(inserionPoint);
		return poly;
	}
	
	public void setEntityControlPoints(PAN_CtlPolygon poly, int k) {
		// Only points[0] is read and k is ignored; transformSecond then deviceToWorld undo
		// getEntityControlPoints in reverse order, so a handle dragged on screen lands back in
		// world coordinates.
		PAN_CtlPoint point = new PAN_CtlPoint(poly.points[0]);
		point = getMarkupBean().getPageTransform().transformSecond(point, point);
		getMarkupBean().deviceToWorld(point);
		this.setInsertionPoint(point);
	}
	
	public void setEntityBoundingRect(PAN_CtlRange range) {
		// Only the range's center is used: after the round trip through device and world space,
		// the center becomes the new insertion point, so resizing the box moves the marker without
		// changing its size.
		PAN_Rectangle rec = toDeviceRectangle(new PAN_Rectangle(range));
		rec.setRectangle(rec.getX(), rec.getY(), rec.getWidth(), rec.getHeight());
		rec = this.toWorldRectangle(rec);
		this.setInsertionPoint(rec.getCenterX(), rec.getCenterY());
	}
	
	public boolean isEntityHit(PAN_CtlPoint point) {
		PAN_CtlPoint p2 = new PAN_CtlPoint(point);
		// Points are mapped back to world space only while the page transform is active, so that
		// the handle rectangle matches the world-space rectangles built in hitsRectangle.
		if(getMarkupBean().getPageTransform().isTransformed()){
			p2 = getMarkupBean().getPageTransform().transformSecond(p2, p2);
			getMarkupBean().deviceToWorld(p2);
		}
		return hitsRectangle(createHandleRectangle(p2));
	}
	
	public boolean isEntityReached(PAN_CtlRange rect) {
		return hitsRectangle(rangeToRectangle(rect));
	}
	
	/**
	 * A hit is reported when the rectangle touches the circle or either arm bar. The circle test
	 * runs in device space with diameter (12 + 2/2 + 0.8) * 2 = 27.6 at the defaults. Each bar
	 * test builds a device rectangle, converts it to world space and compares it with the
	 * unchanged world rect.
	 */
	protected boolean hitsRectangle(PAN_Rectangle rect) {
		PAN_CtlPoint p = this.getInsertionPoint();
		this.getMarkupBean().worldToDevice(p);
		PAN_Arc a1 = new PAN_Arc(p.x, p.y, (radius + strokeWidth / 2 + this.borderWidth) * 2, (radius + strokeWidth / 2 + this.borderWidth) * 2, 0, 360, 2);
		// The copy is converted to device space, so rect itself stays in world units for the two
		// bar tests.
		PAN_Rectangle r = new PAN_Rectangle(rect);
		this.getMarkupBean().worldToDevice(r);
		
		if(a1.intersects(r))
			return true;
		
		// Horizontal bar: at the defaults it starts 24.8 left of the center and is 48.8 wide and
		// 3.6 high, which is the stroke plus the outline on both sides.
		PAN_Rectangle p1 = new PAN_Rectangle((int)p.x - crossLength - borderWidth, (int)p.y- strokeWidth / 2 - borderWidth, 2 * (crossLength + borderWidth / 2), strokeWidth + 2 * borderWidth);
		this.getMarkupBean().deviceToWorld(p1);
		if(p1.intersects(rect))
			return true;
		
		// Vertical bar: 3.6 wide and 48.8 high, starting 24.8 above the center.
		PAN_Rectangle p2 = new PAN_Rectangle((int)p.x - strokeWidth - borderWidth / 2, (int)p.y - crossLength - borderWidth, strokeWidth + 2 * borderWidth, 2 * (crossLength + borderWidth / 2));
		this.getMarkupBean().deviceToWorld(p2);
		if(p2.intersects(rect))
			return true;
		return false;
	}
		
	public void drawShape(CGraphics2D g2) {	
		Transform2D transform = g2.getTransform();	    
        PAN_CtlPoint p = getInsertionPoint();
        if(p == null)
        	return;
        PAN_CtlPoint p1;
        // With an active page transform the view transform maps the point to device pixels;
        // otherwise the graphics' own transform does. Both calls write the result into p.
        if(getMarkupBean().getPageTransform().isTransformed())
        	p1 = getMarkupBean().getViewTransform().transform(p, p);
        else
        	p1 = transform.transform(p, p);
		// An identity transform makes every coordinate below a device pixel, which keeps the
		// marker's pixel size fixed.
		g2.setTransform(new Transform2D());
		int x = (int)p1.x;
        int y = (int)p1.y;	
        Color color1 = g2.getColor();
		// The outline color is the RGB inverse of the current color; for example, red (255, 0, 0)
		// gives cyan (0, 255, 255).
		Color color2 = new Color(255 - color1.getRed(), 255 - color1.getGreen(), 255 - color1.getBlue());
				
		g2.setStroke(MarkupStrokes.createStroke(strokeWidth));
		// Main pass: a circle of radius 12, a cross inside it whose horizontal line leaves a
		// one-pixel gap at the center, and four arms running from just outside the circle (radius
		// + strokeWidth) to crossLength.
		g2.draw(new PAN_Arc(x, y, radius * 2, radius * 2, 0 , 360, 0));
		g2.drawLine(new PAN_CtlPoint(x, y - radius), new PAN_CtlPoint(x, y + radius));
		g2.drawLine(new PAN_CtlPoint(x - radius, y), new PAN_CtlPoint( x -1 , y));
		g2.drawLine(new PAN_CtlPoint(x + 1, y), new PAN_CtlPoint(x + radius, y));
		g2.drawLine(new PAN_CtlPoint(x, y - radius - strokeWidth), new PAN_CtlPoint(x, y - crossLength));
		g2.drawLine(new PAN_CtlPoint(x, y + radius + strokeWidth), new PAN_CtlPoint(x, y + crossLength));
		g2.drawLine(new PAN_CtlPoint(x - crossLength , y), new PAN_CtlPoint(x - radius - strokeWidth, y));
		g2.drawLine(new PAN_CtlPoint(x + crossLength, y), new PAN_CtlPoint(x + radius + strokeWidth, y));

		g2.setColor(color2);
		g2.setStroke(MarkupStrokes.createStroke(borderWidth));
		
		// Outer outline: four 70-degree arcs at radius + strokeWidth starting at 10, 100, 190 and
		// 280 degrees. They leave 20-degree gaps centered on 0, 90, 180 and 270 degrees, where the
		// arms cross the circle.
		g2.draw(new PAN_Arc(x, y, (radius + strokeWidth) * 2, (radius + strokeWidth) * 2, 10 , 70, 0));
		g2.draw(new PAN_Arc(x, y, (radius + strokeWidth) * 2, (radius + strokeWidth) * 2, 100 , 70, 0));
		g2.draw(new PAN_Arc(x, y, (radius + strokeWidth) * 2, (radius + strokeWidth) * 2, 190 , 70, 0));
		g2.draw(new PAN_Arc(x, y, (radius + strokeWidth) * 2, (radius + strokeWidth) * 2, 280 , 70, 0));
		
		// Outline lines run along both sides of each outer arm, strokeWidth + borderWidth/2 from
		// the arm's axis.
		g2.drawLine(new PAN_CtlPoint(x - strokeWidth - borderWidth/2, y - radius - strokeWidth - borderWidth/2), new PAN_CtlPoint(x - strokeWidth - borderWidth/2, y - crossLength));
		g2.drawLine(new PAN_CtlPoint(x - strokeWidth - borderWidth/2, y + radius + strokeWidth + borderWidth/2), new PAN_CtlPoint(x - strokeWidth - borderWidth/2, y + crossLength));
		g2.drawLine(new PAN_CtlPoint(x + strokeWidth + borderWidth/2, y + radius + strokeWidth + borderWidth/2), new PAN_CtlPoint(x + strokeWidth + borderWidth/2, y + crossLength ));
		g2.drawLine(new PAN_CtlPoint(x + strokeWidth + borderWidth/2, y - radius - strokeWidth - borderWidth/2), new PAN_CtlPoint(x + strokeWidth + borderWidth/2, y - crossLength));
		
		g2.drawLine(new PAN_CtlPoint(x - radius - strokeWidth - borderWidth/2, y - strokeWidth - borderWidth/2), new PAN_CtlPoint(x - crossLength, y - strokeWidth - borderWidth/2));
		g2.drawLine(new PAN_CtlPoint(x - radius - strokeWidth - borderWidth/2, y + strokeWidth + borderWidth/2), new PAN_CtlPoint(x - crossLength, y + strokeWidth + borderWidth/2));
		g2.drawLine(new PAN_CtlPoint(x + radius + strokeWidth + borderWidth/2, y + strokeWidth + borderWidth/2), new PAN_CtlPoint(x + crossLength, y + strokeWidth + borderWidth/2));
		g2.drawLine(new PAN_CtlPoint(x + radius + strokeWidth + borderWidth/2, y - strokeWidth - borderWidth/2), new PAN_CtlPoint(x + crossLength, y - strokeWidth - borderWidth/2));

		// End caps close each arm at crossLength.
		g2.drawLine(new PAN_CtlPoint(x - strokeWidth - borderWidth/2, y - crossLength), new PAN_CtlPoint(x + strokeWidth + borderWidth/2, y - crossLength));
		g2.drawLine(new PAN_CtlPoint(x - crossLength , y - strokeWidth - borderWidth/2), new PAN_CtlPoint(x - crossLength, y + strokeWidth + borderWidth/2));
		g2.drawLine(new PAN_CtlPoint(x - strokeWidth - borderWidth/2, y + crossLength), new PAN_CtlPoint(x + strokeWidth + borderWidth/2, y + crossLength));
		g2.drawLine(new PAN_CtlPoint(x + crossLength, y + strokeWidth + borderWidth/2), new PAN_CtlPoint(x + crossLength, y - strokeWidth - borderWidth/2));

		// Inner outline arcs at radius - strokeWidth/2 - borderWidth/2, which is 10.6 at the
		// defaults, with the same gaps for the inner cross.
		g2.draw(new PAN_Arc(x, y, (radius - strokeWidth/2 - borderWidth/2) * 2, (radius - strokeWidth/2 - borderWidth/2) * 2, 10 , 70, 0));
		g2.draw(new PAN_Arc(x, y, (radius - strokeWidth/2 - borderWidth/2) * 2, (radius - strokeWidth/2 - borderWidth/2) * 2, 100 , 70, 0));
		g2.draw(new PAN_Arc(x, y, (radius - strokeWidth/2 - borderWidth/2) * 2, (radius - strokeWidth/2 - borderWidth/2) * 2, 190 , 70, 0));
		g2.draw(new PAN_Arc(x, y, (radius - strokeWidth/2 - borderWidth/2) * 2, (radius - strokeWidth/2 - borderWidth/2) * 2, 280 , 70, 0));
		
		// Outline lines along both sides of the cross inside the circle, vertical here and
		// horizontal in the next group.
		g2.drawLine(new PAN_CtlPoint(x - strokeWidth - borderWidth/2, y - strokeWidth - borderWidth/2), new PAN_CtlPoint(x - strokeWidth - borderWidth/2, y - radius + strokeWidth/2 + borderWidth/2));
		g2.drawLine(new PAN_CtlPoint(x - strokeWidth - borderWidth/2, y + strokeWidth + borderWidth/2), new PAN_CtlPoint(x - strokeWidth - borderWidth/2, y + radius - strokeWidth/2 - borderWidth/2));
		g2.drawLine(new PAN_CtlPoint(x + strokeWidth + borderWidth/2, y + strokeWidth + borderWidth/2), new PAN_CtlPoint(x + strokeWidth + borderWidth/2, y + radius - strokeWidth/2 - borderWidth/2));
		g2.drawLine(new PAN_CtlPoint(x + strokeWidth + borderWidth/2, y - strokeWidth - borderWidth/2), new PAN_CtlPoint(x + strokeWidth + borderWidth/2, y - radius + strokeWidth/2 + borderWidth/2));
		
		g2.drawLine(new PAN_CtlPoint(x - strokeWidth - borderWidth, y - strokeWidth - borderWidth/2), new PAN_CtlPoint(x - radius + strokeWidth/2 + borderWidth/2, y - strokeWidth - borderWidth/2));
		g2.drawLine(new PAN_CtlPoint(x - strokeWidth - borderWidth, y + strokeWidth + borderWidth/2), new PAN_CtlPoint(x - radius + strokeWidth/2 + borderWidth/2, y + strokeWidth + borderWidth/2));
		g2.drawLine(new PAN_CtlPoint(x + strokeWidth + borderWidth, y + strokeWidth + borderWidth/2), new PAN_CtlPoint(x + radius - strokeWidth/2 - borderWidth/2, y + strokeWidth + borderWidth/2));
		g2.drawLine(new PAN_CtlPoint(x + strokeWidth + borderWidth, y - strokeWidth - borderWidth/2), new PAN_CtlPoint(x + radius - strokeWidth/2 - borderWidth/2, y - strokeWidth - borderWidth/2));
				
		// The caller's color and transform are put back so that later drawing is not done in
		// device space or in the outline color.
		g2.setColor(color1);
		if (transform != null) {
            	g2.setTransform(transform);
        }
	}
	
	public int getEntityType() {
		return 17;
	}
	
	/**
	 * Draws nothing, so the pointer shows no separate border.
	 */
	public void drawBorder(CGraphics2D dGraphics) {
	}
	
}
