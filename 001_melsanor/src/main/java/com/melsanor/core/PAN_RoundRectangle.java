/*
 * Stores its own frame and corner arc sizes. Containment tests the half-open frame first, then the
 * corner ellipses. Intersection uses the frame alone, which is a looser test than containment.
 */
package com.melsanor.core;

/**
 * A rectangle with rounded corners; arc width and height are the full sizes of the corner
 * ellipses.
 */
public class PAN_RoundRectangle extends PAN_RectangularShape {
	static final long serialVersionUID = -3423150618393866922L;

	private double x, y, width, height;
	private double arcWidth, arcHeight;

	public PAN_RoundRectangle() {
	}

	public int getType() {
		return TYPE_RECTANGLE;
	}

	public void setRoundRectangle(double x, double y, double w, double h, double arcW, double arcH) {
		setFrame(x, y, w, h);
		setArc(arcW, arcH);
	}

	public void setRoundRectangle(PAN_RoundRectangle r) {
		setRoundRectangle(r.x, r.y, r.width, r.height, r.arcWidth, r.arcHeight);
	}

	public void setArc(double arcW, double arcH) {
		arcWidth = arcW;
		arcHeight = arcH;
	}

	public double getArcWidth() {
		return arcWidth;
	}

	public double getArcHeight() {
		return arcHeight;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	public boolean isEmpty() {
		return width <= 0d || height <= 0d;
	}

	public void setFrame(double x, double y, double w, double h) {
		this.x = x;
		this.y = y;
		width = w;
		height = h;
	}

	public PAN_Rectangle getBounds() {
		return getFrame();
	}

	/**
	 * True inside the frame except in the cut-off parts of the corner ellipses.
	 */
	public boolean contains(double px, double py) {
		// The frame is half-open, so a point on the right or bottom edge is outside: with x=0 and
		// w=10, px=10 fails.
		if (isEmpty() || px < x || py < y || px >= x + width || py >= y + height)
			return false;
		// Corner radii are half the arc sizes, taken by magnitude and capped at half the frame
		// side: w=10 with arcW=30 gives aw=5.
		double aw = Math.min(Math.abs(arcWidth), width) / 2, ah = Math.min(Math.abs(arcHeight), height) / 2;
		// A zero arc means square corners, so every point inside the frame counts.
		if (aw <= 0d || ah <= 0d)
			return true;
		// Clamps the point into the frame shrunk by the radii. Away from the corners the clamp
		// returns the point itself, so the offset is 0 and the test passes.
		double ex = (px < x + aw) ? x + aw : (px > x + width - aw) ? x + width - aw : px;
		double ey = (py < y + ah) ? y + ah : (py > y + height - ah) ? y + height - ah : py;
		// Normalised offset from the nearest corner centre, inside when at most 1. For frame
		// 0,0,10,10 with arcs 4, point (0.5,0.5) gives ex=ey=2 and nx=ny=-0.75; the sum 1.125 puts
		// it outside.
		double nx = (px - ex) / aw, ny = (py - ey) / ah;
		return nx * nx + ny * ny <= 1d;
	}

	public boolean contains(double px, double py, double w, double h) {
		// All four corners must be inside. Because contains is half-open, a rectangle reaching the
		// right or bottom edge is rejected.
		return contains(px, py) && contains(px + w, py) && contains(px, py + h) && contains(px + w, py + h);
	}

	public boolean contains(PAN_CtlPoint p, PAN_CtlDimensions d) {
		return contains(p.x, p.y, d.getWidth(), d.getHeight());
	}

	/**
	 * Tested against the frame.
	 */
	public boolean intersects(double px, double py, double w, double h) {
		return getFrame().intersects(px, py, w, h);
	}

	public boolean intersects(PAN_CtlPoint p, PAN_CtlDimensions d) {
		return intersects(p.x, p.y, d.getWidth(), d.getHeight());
	}

	/**
	 * Moves only the origin; width, height and arcs stay unchanged.
	 */
	public void translate(double dx, double dy) {
		x += dx;
		y += dy;
	}

	public String toString() {
		return "PAN_RoundRectangle[x=" + x + ",y=" + y + ",w=" + width + ",h=" + height + ",arcW=" + arcWidth
				+ ",arcH=" + arcHeight + "]";
	}
}
