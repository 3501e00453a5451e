package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CGraphics2D;

import java.awt.Color;

/**
 * Represents a MarkupPolygon in the MarkupBean.
 */
class MarkupPolygon extends MarkupPolyline {

	public MarkupPolygon(){
		super();
	}
	
	public MarkupPolygon(MarkupPolygon polygon) {
		super(polygon);
	}
	
	/** Deep copy clone method. */
	public MarkupEntityImpl copyEntity() {
		return new MarkupPolygon(this);
	}

	/** Performs any custom initializations required before we start adding points. */
	public void initEntity() {
		polygon.npoints = 0;
	}

	/**
	 * Draws the polygon onto the given CGraphics2D graphics object.
	 */
	protected void drawPolyline(CGraphics2D g2d, PAN_CtlPolygon p) {

		// With fewer than three points no area can be closed, so draw an open polyline.
		if (p.npoints < 3) {
			super.drawPolyline(g2d, p);
		}

		else {
			// Append the first point to close the ring; the npoints decrement after drawing
			// removes it again, so the stored polygon is unchanged.
			p.addPoint(p.points[0]); // need to close the polygon

			if (isFilled()){
				Color color = g2d.getColor();
				Color fillColor = getFillColor();
				boolean xor = g2d.isXORMode();
				// Fill type 2 fills in XOR mode; the earlier mode is restored after filling.
				if(this.getFillType() == 2 && !xor)
					g2d.setXORMode();
				if(fillColor != null)
					g2d.setColor(fillColor);
				g2d.fill(p);
				g2d.setColor(color);
				g2d.setMode(xor);
			}
			g2d.draw(p);
			p.npoints--;
		}
	}

	/** Defines this entity as a MarkupPolygon. */
	public int getEntityType() {
		return 4;
	}

	/**
	 * Gets the bounding rectangle for this polygon.
	 */
	public PAN_CtlRange getEntityBoundingRect() {
		return super.getEntityBoundingRect();
	}
	
	public boolean intersects(PAN_Rectangle rect) {
		// A filled polygon is also hit when the rectangle lies inside it, not only on the border.
		return polygon.intersectsBorder(rect, true) || (isFilled() && polygon.contains(rect));
	}
	
	public MarkupEntitySpec getFullEntitySpec() {
		return new PolygonSpec(getEntitySpec(), new PAN_CtlPolygon(polygon));
	}
	
	
}
