package com.melsanor.vueaction.dialogs;

import com.melsanor.common.EcadConfiguration;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.Pan2DArc;
import com.melsanor.core.Pan2DGeometry;
import com.melsanor.core.Pan2DGeometryVisitor;
import com.melsanor.core.Pan2DLine;
import com.melsanor.core.Pan2DPath;
import com.melsanor.core.Pan2DPoint;
import com.melsanor.core.Pan2DPoly;
import com.melsanor.core.Pan2DPolyPolygon;
import com.melsanor.core.Pan2DRectangle;
import com.melsanor.core.Pan2DTextBBox;
import com.melsanor.graphics2d.CBasicStroke;
import com.melsanor.graphics2d.CGeneralPath;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.CPathIterator;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.util.Maths;
import com.melsanor.vuebean.VueBean;

import java.awt.Color;
import java.awt.Point;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Draws selection marks over the drawing in XOR mode, so drawing the same mark a second time
 * erases it. Every clear or remove method below erases by repainting, and must do so before it
 * drops its reference.
 */
public class SelectionOverlay
{
	/**
	 * 5 degree steps, so a full ellipse is drawn as about 72 segments.
	 */
	protected static final double arcStep = Math.PI / 36;	// stepping angle in radians
														// for drawing arcs
	/** The selection handles currently marking selected points */
	private Vector handles;
	/** The highlighted or active point, if any */
	private PAN_CtlPoint activePoint;
	/** A temporary selected geometry */
	private Pan2DGeometry tempGeometry;
	/** The primary selection */
	private Pan2DGeometry selectedGeometry;
	/** Remember the drawing area so we know where and how to paint */
	private VueBean vueBean;
	private CBasicStroke thickStroke;
	private CBasicStroke thinStroke;
	
	public SelectionOverlay(VueBean vueBean)
	{
		super();
		this.vueBean = null;
		this.handles = new Vector();
		this.activePoint = null;
		this.tempGeometry = null;
		this.selectedGeometry = null;
		this.vueBean = vueBean;
		this.thickStroke = Graphics2DFactory.createBasicStroke(3);
		this.thinStroke = Graphics2DFactory.createBasicStroke(1);
	}
	
	private VueBean getVueBean()
	{
		return vueBean;
	}

	/** Paint a selection point
	 * @param point The selected point
	 * @param active <code>true</code> paints a filled handle, <code>false</code> an outlined one
	 */
	public void paintPoint(PAN_CtlPoint point, boolean active)
	{
		CGraphics2D g = Graphics2DFactory.createGraphics2D(getVueBean().getClientArea().getGraphics());
		try {
			paintHandle(g, point, active);
		} finally {
			g.dispose();
		}
	}

	public void paintHandle(CGraphics2D g, PAN_CtlPoint point, boolean normal)
	{
		// Copied because worldToClient converts the point in place, and the caller's point must
		// stay in world units.
		PAN_CtlPoint worldPoint = new PAN_CtlPoint(point);
		this.getVueBean().worldToClient(worldPoint);
		Point selPoint = new Point((int)worldPoint.x, (int)worldPoint.y);
		// Set explicitly because paintAll shares one graphics object with drawGeometry, which
		// leaves the thick stroke set.
		g.setStroke(thinStroke);
		g.setColor(getSelectionColor());
		g.setXORMode(this.getVueBean().getBackground());
		if (normal) {
			// Filled 7x7 square centred on the point, from x-3 to x+3.
			g.fillRect(selPoint.x - 3,selPoint.y - 3, 7, 7);
		}else {
			// With 8 the gap is 4: the outer outline spans x-4..x+4 and the inner one x-3..x+3, a
			// two-pixel ring.
			int borderWidth = 8;
			int gap = borderWidth / 2;
			int fullWidth = gap * 2;
			g.drawRect(selPoint.x - gap, selPoint.y - gap, fullWidth, fullWidth);	//outer
			g.drawRect(selPoint.x - gap + 1, selPoint.y - gap + 1, fullWidth - 2, fullWidth - 2);	//inner	
		}
	}

	/** Mark the given point as selected
	 * @param point	The point to be added
	 * @param normal <code>true</code> to add the point to the selection, <code>false</code> to make it the active point
	 */
	public void markPoint(PAN_CtlPoint point, boolean normal)
	{
		if (normal) {
			addPoint(point);
		} else {
			setActivePoint(point);
		}
	}

	public void addPoint(PAN_CtlPoint point)
	{
		// contains compares with equals, so a point equal to a stored one is ignored and never
		// toggled twice.
		if (handles.contains(point)) {
			return;
		}
		handles.addElement(point);
		// Erases the active outline and then draws the filled handle, so the point changes from
		// the active style to the selected style.
		if (activePoint != null && point.equals(activePoint)) {
			paintPoint(point, false);
			paintPoint(point, true);
			activePoint = null;
		} else {
			paintPoint(point, true);
		}
		clearTempGeometry(tempGeometry);
		clearSelectedGeometry(selectedGeometry);
	}

	/** Add the given geometry to the top layer
	 * @param geometry The geometry on top
	 */
	public void setSelectedGeometry(Pan2DGeometry geometry)
	{
		// Erases every handle and both geometries before the new geometry is drawn.
		clearAll();
		selectedGeometry = geometry;
		paintGeometry(selectedGeometry);
	}

	/** Clear the primary selection if it matches the given geometry
	 * @param geometry The geometry to be cleared
	 */
	public void clearSelectedGeometry(Pan2DGeometry geometry)
	{
		if (selectedGeometry != null && selectedGeometry.equals(geometry)) {
			paintGeometry(selectedGeometry);
			selectedGeometry = null;
		}
	}

	/** Paint the active point
	 * @param point The new active point
	 */
	public void setActivePoint(PAN_CtlPoint point)
	{
		if (activePoint != null) {
			paintPoint(activePoint, false);
		}
		if (tempGeometry != null) {
			clearTempGeometry(tempGeometry);
		}
		paintPoint(point, false);
		activePoint = point;
	}

	/** Set/paint a temporary geometry with the given geometry
	 * This is usually a single geometry found under cursor,
	 * @param geometry
	 */
	public void setTempGeometry(Pan2DGeometry geometry)
	{
		// geometry must not be null, since equals is called on it. Repainting the current or
		// primary geometry would erase it under XOR, so both cases return early.
		if (geometry.equals(this.tempGeometry)) {
			return;
		}
		if (geometry.equals(selectedGeometry)) {
			return;
		}
		clearTempGeometry(tempGeometry);
		clearActivePoint(activePoint);
		tempGeometry = geometry;
		paintGeometry(tempGeometry);
	}

	/** Clear the given geometry if it matches the temporary active geometry
	 * @param geometry The geometry to be cleared
	 */
	public void clearTempGeometry(Pan2DGeometry geometry)
	{
		if (tempGeometry != null && tempGeometry.equals(geometry)) {
			paintGeometry(tempGeometry);
			tempGeometry = null;
		}
	}

	/** Clear the given point
	 * @param point The point to be removed
	 * @param normal <code>true</code> to remove the given point from the stored
	 * set of selected points as well. <code>false</code> to simply erase the given point
	 */
	public void unmarkPoint(PAN_CtlPoint point, boolean normal)
	{
		if (normal) {
			removePoint(point);
		} else {
			clearActivePoint(point);
		}
	}

	public void removePoint(PAN_CtlPoint point)
	{
		// Only the first match is removed; addPoint keeps the list free of duplicates.
		for (int i = 0; i < handles.size(); i++) {
			PAN_CtlPoint p = (PAN_CtlPoint)handles.elementAt(i);
			if (p.equals(point)) {
				paintPoint(p, true);
				handles.removeElementAt(i);
				return;
			}
		}
	}

	/** Clear the given active point if it matches the current active point
	 * @param point The point to be removed
	 */
	public void clearActivePoint(PAN_CtlPoint point)
	{
		if (activePoint != null && activePoint.equals(point)) {
			paintPoint(activePoint, false);
			activePoint = null;
		}
	}

	public void clearAll()
	{
		// Handles are erased while the list is still filled, because the repaint needs the stored
		// points.
		for (int i = 0; i < handles.size(); i++) {
			PAN_CtlPoint p = (PAN_CtlPoint)handles.elementAt(i);
			paintPoint(p, true);
		}
		handles.removeAllElements();
		clearActivePoint(activePoint);
		clearTempGeometry(tempGeometry);
		clearSelectedGeometry(selectedGeometry);
	}

	/** Repaint all currently selected geometries and points
	 */
	public void paintAll(CGraphics2D g)
	{
		// Draws everything once onto a fresh graphics. Calling it on a surface that already shows
		// the marks would erase them.
		for (int i = 0; i < handles.size(); i++) {
			PAN_CtlPoint p = (PAN_CtlPoint)handles.elementAt(i);
			paintHandle(g, p, true);
		}
		if (activePoint != null) {
			paintHandle(g, activePoint, false);
		}
		if (tempGeometry != null) {
			drawGeometry(g, tempGeometry);
		}
		if (selectedGeometry != null) {
			drawGeometry(g, selectedGeometry);
		}
	}

	/** Get the color needed to paint selected drawing 
	 * @return Color
	 */
	private Color getSelectionColor() 
	{
		// Read on every paint, so a change to the profile's colour takes effect at once.
		// Color(int) takes the RGB bits and stays opaque.
		EcadConfiguration ecadConfig = new EcadConfiguration();
		ecadConfig.setProfile(getVueBean().getProfile());
		int value = ecadConfig.getSelectionColor();
		return new Color(value);
	}

	/** Paint the given geometry into the current drawing are
	 * @param geometry The geometry to be painted
	 */
	public void paintGeometry(Pan2DGeometry geometry)
	{
		CGraphics2D g = Graphics2DFactory.createGraphics2D(getVueBean().getClientArea().getGraphics());
		try {
			drawGeometry(g, geometry);
		} finally {
			g.dispose();
		}
	}

	/** Draw the geometry in XOR mode with the given graphics
	 * @param g
	 * @param geometry
	 */
	public void drawGeometry(CGraphics2D g, Pan2DGeometry geometry)
	{
		ShapePainter shapePainter = new ShapePainter(g);
		geometry.accept(shapePainter);
	}

/**
 * This inner class is a companion to the Drawing overlay.
 * It paints Pan2DGeometry objects
 */

private class ShapePainter implements Pan2DGeometryVisitor
{
	private CGraphics2D graphics;
	
	ShapePainter(CGraphics2D g)
	{
		super();
		setGraphics(g);
	}
	
	private CGraphics2D getGraphics()
	{
		return graphics;
	}
	
	private void setGraphics(CGraphics2D g)
	{
		graphics = g;
	}
	
	public void visitArc(Pan2DArc arc)
	{
		if (arc.getCenter() == null) {
			return;
		}
		// Scaled axis vectors: radius along the major axis, radius times ratio along the minor
		// axis.
		PAN_CtlPoint ctlPointMajor = new PAN_CtlPoint(arc.getMajorAxis());
		PAN_CtlPoint ctlPointMinor = new PAN_CtlPoint(arc.getMinorAxis());
		ctlPointMajor.scale(arc.getRadius());
		ctlPointMinor.scale(arc.getRadius()*arc.getRatio());
		//normal case arc or circle
		double startAngle = 0;
		double endAngle = 2*Math.PI;
		if (!arc.isClosed()){
			PAN_CtlPoint startPoint = new PAN_CtlPoint(arc.getStartPoint()).offset(arc.getCenter()).normalize();
			PAN_CtlPoint endPoint = new PAN_CtlPoint(arc.getEndPoint()).offset(arc.getCenter()).normalize();

			startAngle = Maths.getAngle(startPoint,arc.getMajorAxis());
			// The dot product places the point on one side of the minor axis. When it is negative
			// the angle becomes 2π minus the angle, so the result spans the full turn.
			if (startPoint.dot(arc.getMinorAxis()) < 0){
				startAngle = 2*Math.PI-startAngle;
			}
			endAngle = Maths.getAngle(endPoint,arc.getMajorAxis());
			if (endPoint.dot(arc.getMinorAxis()) < 0){
				endAngle = 2*Math.PI-endAngle;
			}
			// Equal start and end angles mean a full turn; for example 0.5 and 0.5 become 0.5 to
			// 0.5+2π.
			if (Math.abs(endAngle-startAngle)<1.0e-12){
				endAngle = endAngle + 2*Math.PI;
			}
		}
		
		Enumeration points = Maths.getArcPoints
			(arc.getCenter(), ctlPointMajor,ctlPointMinor, startAngle, endAngle,arcStep);
		
		PAN_CtlPolygon polygon = new PAN_CtlPolygon();
		
		while (points.hasMoreElements()){
			// Copied so the conversion to client units below leaves the points from ellipsePoints
			// untouched.
			polygon.addPoint(new PAN_CtlPoint( (PAN_CtlPoint)points.nextElement() ) );
		}
		Vector translatedPoints = new Vector();
		for (int i=0;i<polygon.npoints;i++) {
			getVueBean().worldToClient(polygon.points[i]);
			translatedPoints.addElement(polygon.points[i]);
		}
		CGraphics2D g = getGraphics();
		g.setColor(getSelectionColor());
		g.setStroke(thickStroke);
		g.setXORMode(getVueBean().getBackground());
		
		drawPolyline(g, translatedPoints.elements() );
	}

	public void visitLine(Pan2DLine line)
	{
		PAN_CtlPoint start = new PAN_CtlPoint(line.getStartPoint());
		PAN_CtlPoint end = new PAN_CtlPoint(line.getEndPoint());
		getVueBean().worldToClient(start);
		getVueBean().worldToClient(end);
		CGraphics2D g = getGraphics();
		g.setColor(getSelectionColor());
		g.setStroke(thickStroke);
		g.setXORMode(getVueBean().getBackground());
		g.drawLine(start, end);
	}

	/**
	 * These geometry kinds draw nothing, so marking them and clearing them both leave the screen
	 * unchanged.
	 */
	public void visitPoint(Pan2DPoint point)
	{
	}

	public void visitPoly(Pan2DPoly poly)
	{
		PAN_CtlPolygon polygon = new PAN_CtlPolygon();
		for (int i = 0; i < poly.npoints; i++) {
			polygon.addPoint(poly.points[i]);
			getVueBean().worldToClient(polygon.points[i]);
		}
		CGraphics2D g = getGraphics();
		g.setColor(getSelectionColor());
		g.setStroke(thickStroke);
		g.setXORMode(getVueBean().getBackground());
		g.draw(polygon);
	}

	public void visitPolyPolygon(Pan2DPolyPolygon polyPolygon)
	{
	}

	public void visitRectangle(Pan2DRectangle rect)
	{
	}

	public void visitTextBBox(Pan2DTextBBox textBBox)
	{
	}
	
	/**
	 * Draws open segments between consecutive points. With fewer than two points nothing is drawn.
	 * pointTo is reused, so no point is allocated per segment.
	 */
	protected void drawPolyline(CGraphics2D graphics, Enumeration points){
		
		if (points == null) {
			return;
		}
		
		PAN_CtlPoint pointFrom = null;
		PAN_CtlPoint pointTo = new PAN_CtlPoint(0.0, 0.0);
		int i = 1;	
		while (points.hasMoreElements()){
			if (pointFrom == null) {
				pointFrom = (PAN_CtlPoint) points.nextElement();
			}else{
				pointTo.setPoint(pointFrom);
				pointFrom = (PAN_CtlPoint) points.nextElement();
				graphics.drawLine(pointTo,pointFrom);

			}
		}
	}

	public void visitPath(Pan2DPath path)
	{
		CGraphics2D g = getGraphics();
		g.setColor(getSelectionColor());
		g.setStroke(thickStroke);
		g.setXORMode(getVueBean().getBackground());
		
		// Each segment is copied into a new path with client coordinates; the path's own shape is
		// left as it was.
		CGeneralPath	shape = (CGeneralPath)path.GetInternalShape();
		CGeneralPath transformedPath = Graphics2DFactory.createGeneralPath(shape.getWindingRule());

		CPathIterator pi = shape.getPathIterator(null);
		double coords[] = new double[6];
		double newcoords[] = new double[6];
		PAN_CtlPoint pt = new PAN_CtlPoint();
	    while ( ! pi.isDone ()) 
	    {
	    	int type = pi.currentSegment (coords);
	    	int nPts = 1;
	    	switch (type)
	    	{
	    		// Segment codes follow the java.awt.geom PathIterator values: 0 move, 1 line, 2
	    		// quad, 3 cubic, 4 close. Other codes are skipped.
	    		case 4:	// close
	    			transformedPath.closePath ();
	    			break;
	    		// Falls through to the cubic case on purpose. A quad has 2 coordinate pairs
	    		// (control point and end) and a cubic has 3.
	    		case 2:	// quadratic
	    			nPts = 2;
	    		case 3:	// cubic
	    			if (type == 3)
	    				nPts = 3;
					for (int p=0; p<nPts; p++)
					{
						pt.setPoint (coords[2*p], coords[2*p+1]);
						getVueBean().worldToClient(pt); 
						newcoords[2*p] = pt.x;
						newcoords[2*p+1] = pt.y;
					}
	    			if (nPts == 2)
	    	    		transformedPath.quadTo (newcoords[0], newcoords[1],
	    	    					newcoords[2], newcoords[3]);
	    			else
	    	    		transformedPath.curveTo (newcoords[0], newcoords[1],
	    	    			newcoords[2], newcoords[3], newcoords[4], newcoords[5]);
	    			break;
	    		case 1:	// line
					pt.setPoint (coords[0], coords[1]);
					getVueBean().worldToClient(pt); 
					transformedPath.lineTo (pt.x, pt.y);
	    			break;
	    		case 0:	// move
					pt.setPoint (coords[0], coords[1]);
					getVueBean().worldToClient(pt); 
					transformedPath.moveTo (pt.x, pt.y);
	    			break;
	    	}
	        pi.next();
	    }
	    g.draw (transformedPath);
	}

	
}
}
