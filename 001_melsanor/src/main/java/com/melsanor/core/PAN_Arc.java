package com.melsanor.core;

/**
 * An elliptical arc given by its center, its principal (x) and secondary (y) radii, a start
 * angle and an angular extent in degrees, and an arc type (0 open, 1 chord, 2 pie, as in
 * java.awt.geom.Arc2D). Angles run counterclockwise with y pointing up; a point at angle a lies
 * at (cx + principal * cos a, cy + secondary * sin a).
 */
public class PAN_Arc extends PAN_RectangularShape {
	static final long serialVersionUID = 5542917066372540151L;

	private static final int PIE = 2;

	private double cx, cy;
	private double principal, secondary;
	private double angleStart, angleExtent;
	private int arcType;

	public PAN_Arc() {
	}

	public PAN_Arc(PAN_Arc a) {
		setArc(a);
	}

	/**
	 * Center, full width and height, start and extent in degrees, arc type.
	 */
	public PAN_Arc(double cx, double cy, double w, double h, double start, double extent, int type) {
		setArc(cx, cy, w, h, start, extent, type);
	}

	public int getType() {
		return TYPE_ARC;
	}

	public void setArc(double cx, double cy, double w, double h, double start, double extent, int type) {
		this.cx = cx;
		this.cy = cy;
		principal = w / 2;
		secondary = h / 2;
		angleStart = start;
		angleExtent = extent;
		arcType = type;
	}

	/**
	 * The arc of the ellipse inscribed in the frame.
	 */
	public void setArc(PAN_Rectangle frame, double start, double extent, int type) {
		setArc(frame.getCenterX(), frame.getCenterY(), frame.getWidth(), frame.getHeight(), start, extent, type);
	}

	public void setArc(PAN_Arc a) {
		setArc(a.cx, a.cy, 2 * a.principal, 2 * a.secondary, a.angleStart, a.angleExtent, a.arcType);
	}

	/**
	 * The circular arc that starts at p1, passes through p2 and ends at p3. Collinear points
	 * give no circle and leave the arc unchanged.
	 */
	public void setArc(PAN_CtlPoint p1, PAN_CtlPoint p2, PAN_CtlPoint p3) {
		double ax = p1.x, ay = p1.y, bx = p2.x, by = p2.y, qx = p3.x, qy = p3.y;
		// d is zero exactly when the three points are collinear or two of them coincide. The test
		// is exact, so nearly collinear points give a huge radius.
		double d = 2 * (ax * (by - qy) + bx * (qy - ay) + qx * (ay - by));
		if (d == 0d)
			return;
		double a2 = ax * ax + ay * ay, b2 = bx * bx + by * by, q2 = qx * qx + qy * qy;
		// Circumcenter. For (1,0), (0,1), (-1,0): d = 4, u = (0,0), r = 1, a1 = 0, am = 90, ae =
		// 180, so the extent is +180. The reverse order gives a1 = 180 and an extent of -180.
		double ux = (a2 * (by - qy) + b2 * (qy - ay) + q2 * (ay - by)) / d;
		double uy = (a2 * (qx - bx) + b2 * (ax - qx) + q2 * (bx - ax)) / d;
		double r = Math.hypot(ax - ux, ay - uy);
		double a1 = Math.toDegrees(Math.atan2(ay - uy, ax - ux));
		double am = Math.toDegrees(Math.atan2(by - uy, bx - ux));
		double ae = Math.toDegrees(Math.atan2(qy - uy, qx - ux));
		double ccwToEnd = normalize360(ae - a1);
		double ccwToMid = normalize360(am - a1);
		cx = ux;
		cy = uy;
		principal = r;
		secondary = r;
		angleStart = a1;
		// Counterclockwise when the middle point comes first that way, else clockwise.
		angleExtent = (ccwToMid <= ccwToEnd) ? ccwToEnd : ccwToEnd - 360d;
	}

	private static double normalize360(double a) {
		// % keeps the sign of the dividend, so -90 stays -90 here and then becomes 270.
		a %= 360d;
		return (a < 0d) ? a + 360d : a;
	}

	/**
	 * Angle in degrees of the point on the ellipse in the direction of p.
	 */
	private double angleOf(PAN_CtlPoint p) {
		// Dividing by the radii gives the parameter angle that toPolygon uses. With radii 2 and 1
		// around the origin, p = (2,1) gives 45, and the point at 45 lies in p's direction. A zero
		// radius uses the raw offset instead of dividing by zero.
		double dx = (principal != 0d) ? (p.x - cx) / principal : p.x - cx;
		double dy = (secondary != 0d) ? (p.y - cy) / secondary : p.y - cy;
		return Math.toDegrees(Math.atan2(dy, dx));
	}

	public void setCenter(PAN_CtlPoint c) {
		cx = c.x;
		cy = c.y;
	}

	public double getPrincipal() {
		return principal;
	}

	public void setPrincipal(double r) {
		principal = r;
	}

	public double getSecondary() {
		return secondary;
	}

	public void setSecondary(double r) {
		secondary = r;
	}

	public double getAngleStart() {
		return angleStart;
	}

	public void setAngleStart(double degrees) {
		angleStart = degrees;
	}

	/**
	 * Starts the arc in the direction of the point, seen from the center.
	 */
	public void setAngleStart(PAN_CtlPoint p) {
		angleStart = angleOf(p);
	}

	public double getAngleExtent() {
		return angleExtent;
	}

	public void setAngleExtent(double degrees) {
		angleExtent = degrees;
	}

	/**
	 * Runs the arc counterclockwise from the direction of start to the direction of end; equal
	 * directions give a full turn.
	 */
	public void setAngles(PAN_CtlPoint start, PAN_CtlPoint end) {
		angleStart = angleOf(start);
		double extent = normalize360(angleOf(end) - angleStart);
		angleExtent = (extent == 0d) ? 360d : extent;
	}

	/**
	 * Same as setAngles.
	 */
	public void setEndPoints(PAN_CtlPoint start, PAN_CtlPoint end) {
		setAngles(start, end);
	}

	public int getArcType() {
		return arcType;
	}

	public void setArcType(int type) {
		arcType = type;
	}

	// PAN_RectangularShape: the frame of the full ellipse

	public double getX() {
		return cx - principal;
	}

	public double getY() {
		return cy - secondary;
	}

	public double getWidth() {
		return 2 * principal;
	}

	public double getHeight() {
		return 2 * secondary;
	}

	public double getCenterX() {
		return cx;
	}

	public double getCenterY() {
		return cy;
	}

	public boolean isEmpty() {
		return principal <= 0d || secondary <= 0d;
	}

	public void setFrame(double x, double y, double w, double h) {
		cx = x + w / 2;
		cy = y + h / 2;
		principal = w / 2;
		secondary = h / 2;
	}

	public PAN_Rectangle getBounds() {
		return getFrame();
	}

	public void translate(double dx, double dy) {
		cx += dx;
		cy += dy;
	}

	/**
	 * Appends points along the arc from the start angle, without the end point, so consecutive
	 * arcs join up. scale converts units to device units and flatness is the largest gap between
	 * arc and chords in device units (half a unit when 0 or less). Returns p (a new polygon when
	 * null).
	 */
	public PAN_CtlPolygon toPolygon(double scale, double flatness, PAN_CtlPolygon p) {
		if (p == null)
			p = new PAN_CtlPolygon();
		double tol = (flatness > 0d) ? flatness : 0.5d;
		double r = Math.max(principal, secondary) * Math.abs(scale);
		// A chord spanning angle s leaves a gap of r(1 - cos(s/2)), which gives this step. With r
		// = 100 device units and a tolerance of 0.5, the step is about 0.2 radians, so a full turn
		// takes 32 points. A radius within tolerance uses quarter turns.
		double step = (r > tol) ? 2 * Math.acos(1d - tol / r) : Math.PI / 2;
		double sweep = Math.toRadians(angleExtent);
		int n = (int) Math.ceil(Math.abs(sweep) / step);
		// At least 2 points even for a zero extent, and at most 720 however fine the tolerance.
		n = Math.max(2, Math.min(n, 720));
		double a0 = Math.toRadians(angleStart);
		for (int i = 0; i < n; i++) {
			double a = a0 + sweep * i / n;
			p.addPoint(cx + principal * Math.cos(a), cy + secondary * Math.sin(a));
		}
		return p;
	}

	/**
	 * The arc as a fine polyline, end point included.
	 */
	private PAN_CtlPolygon curve() {
		double r = Math.max(principal, secondary);
		// The larger radius counts as 1000 device units. At the default tolerance of 0.5, a full
		// turn takes 100 points.
		PAN_CtlPolygon p = toPolygon((r > 0d) ? 1000d / r : 1d, 0d, null);
		double a = Math.toRadians(angleStart + angleExtent);
		p.addPoint(cx + principal * Math.cos(a), cy + secondary * Math.sin(a));
		return p;
	}

	/**
	 * The closed outline: the arc with its end point, plus the center for a pie; the chord and
	 * open arcs close from end back to start.
	 */
	private PAN_CtlPolygon outline() {
		PAN_CtlPolygon p = curve();
		// A full-turn pie gets no center point, so it closes like the ellipse itself.
		if (arcType == PIE && Math.abs(angleExtent) < 360d)
			p.addPoint(cx, cy);
		return p;
	}

	/**
	 * True when the point lies in the area closed by the arc (the pie for type PIE, the area cut
	 * off by the chord otherwise).
	 */
	public boolean contains(double x, double y) {
		if (isEmpty())
			return false;
		// The ellipse test runs first and rejects most points cheaply. The isEmpty check above
		// keeps both radii nonzero here.
		double nx = (x - cx) / principal, ny = (y - cy) / secondary;
		if (nx * nx + ny * ny > 1d)
			return false;
		if (Math.abs(angleExtent) >= 360d)
			return true;
		// The outline follows chords, so a point between a chord and the true curve counts as
		// outside.
		return outline().contains(x, y);
	}

	public boolean contains(double x, double y, double w, double h) {
		PAN_Rectangle r = new PAN_Rectangle(x, y, w, h);
		// Corners inside are not enough: the curve, and for a pie its radial edges, may still cut
		// through the rectangle.
		return contains(x, y) && contains(x + w, y) && contains(x + w, y + h) && contains(x, y + h)
				&& !intersectsBorder(r)
				&& !(arcType == PIE && Math.abs(angleExtent) < 360d && radii().intersectsBorder(r, false));
	}

	/**
	 * The two radial edges of a pie as a polyline: start point, center, end point.
	 */
	private PAN_CtlPolygon radii() {
		double a0 = Math.toRadians(angleStart), a1 = Math.toRadians(angleStart + angleExtent);
		PAN_CtlPolygon p = new PAN_CtlPolygon();
		p.addPoint(cx + principal * Math.cos(a0), cy + secondary * Math.sin(a0));
		p.addPoint(cx, cy);
		p.addPoint(cx + principal * Math.cos(a1), cy + secondary * Math.sin(a1));
		return p;
	}

	public boolean contains(PAN_CtlPoint p, PAN_CtlDimensions d) {
		return contains(p.x, p.y, d.getWidth(), d.getHeight());
	}

	/**
	 * True when the closed arc area and the rectangle overlap.
	 */
	public boolean intersects(double x, double y, double w, double h) {
		PAN_Rectangle r = new PAN_Rectangle(x, y, w, h);
		return outline().intersects(r);
	}

	public boolean intersects(PAN_CtlPoint p, PAN_CtlDimensions d) {
		return intersects(p.x, p.y, d.getWidth(), d.getHeight());
	}

	/**
	 * True when the curve of the arc itself meets the rectangle.
	 */
	public boolean intersectsBorder(PAN_Rectangle r) {
		return curve().intersectsBorder(r, false);
	}

	public String toString() {
		return "PAN_Arc[center=(" + cx + "," + cy + "),principal=" + principal + ",secondary=" + secondary
				+ ",start=" + angleStart + ",extent=" + angleExtent + ",type=" + arcType + "]";
	}
}
