/*
 * Converts between the PAN_ geometry types and java.awt.geom shapes and transforms, in both
 * directions, and applies a Transform2D to PAN shapes before converting them. To avoid allocation,
 * the to-AWT conversions and the line, rectangle, polygon and arc transformations write into one
 * lazily created cached AWT object per kind, staging points in scratch PAN objects. A returned
 * shape is therefore overwritten by the next call that uses the same cache, so callers must use it
 * before converting again, and one instance should not be shared between threads. The from-AWT
 * methods fill a caller-supplied target or a new object instead. appendContours is static, so it
 * can fill any GeneralPath without an instance.
 */
package com.melsanor.graphics2d.impl;

import com.melsanor.core.PAN_Arc;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_Line;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.PAN_Shape;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.util.Messages;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

/**
 *<p>AwtShapeConverter does most of the heavy lifting in PAN_Shape
 * to Java2D geom conversions, reusing cached shape instances.
 */
final class AwtShapeConverter
{
	///////////////////////////////////////////////////////////////////
	//
	// CLASS DATA
	//
	///////////////////////////////////////////////////////////////////

	private Arc2D			cachedArc				= null;
	/**
	 * The cached AWT objects are handed back by the to-AWT and transform methods, so each one
	 * holds only the most recent result of its kind.
	 */
	private Line2D			cachedLine				= null;
	private GeneralPath		cachedPath				= null;
	private Rectangle2D		cachedRectangle			= null;

	private AffineTransform cachedTransform			= null;
	private Transform2D		cachedTransform2D		= null;

	/**
	 * Scratch PAN objects hold intermediate transformed geometry. transformRectangle and
	 * transformPolygon both write into scratchPolygon, and transformArc uses both scratch points.
	 */
	private PAN_Arc			scratchArc				= null;
	private PAN_Line		scratchLine				= null;
	private PAN_Rectangle	scratchRectangle		= null;

	private PAN_CtlPolygon	scratchPolygon			= null;
	private PAN_CtlPoint	scratchPoint			= null;
	private PAN_CtlPoint	scratchPoint2			= null;

	/**
	 * A point is treated as a repeat of the last drawn point, and skipped when tolerance checking
	 * applies, only if its distance from that point is at or below this value on both axes.
	 */
	private static final float TOLERANCE			= 0.1f;


	///////////////////////////////////////////////////////////////////
	//
	// METHODS
	//
	///////////////////////////////////////////////////////////////////

	final PAN_Arc	getScratchArc()
	{
		if ( scratchArc == null )
			scratchArc = new PAN_Arc();
		return scratchArc;
	}

	final PAN_Line	getScratchLine()
	{
		if ( scratchLine == null )
			scratchLine = new PAN_Line();
		return scratchLine;
	}

	/**
	 * Copies into the shared scratch line, so the result is overwritten by the next copyLine or
	 * transformLine call.
	 */
	final PAN_Line	copyLine(PAN_Line line)
	{
		PAN_Line rtrn = getScratchLine();
		rtrn.setLine(line);
		return rtrn;
	}

	final PAN_Rectangle getScratchRectangle()
	{
		if ( scratchRectangle == null )
			scratchRectangle = new PAN_Rectangle();
		return scratchRectangle;
	}

	final PAN_Rectangle copyRectangle(PAN_Rectangle rectangle)
	{
		PAN_Rectangle rtrn = getScratchRectangle();
		rtrn.setRectangle(rectangle);
		return rtrn;
	}

	final PAN_CtlPolygon getScratchPolygon()
	{
		if ( scratchPolygon == null )
			scratchPolygon = new PAN_CtlPolygon();
		return scratchPolygon;
	}

	final PAN_CtlPolygon copyPolygon(PAN_CtlPolygon poly)
	{
		PAN_CtlPolygon rtrn = getScratchPolygon();
		rtrn.setPolygon(poly);
		return rtrn;
	}

	final PAN_CtlPoint getScratchPoint()
	{
		if ( scratchPoint == null )
			scratchPoint = new PAN_CtlPoint();
		return scratchPoint;
	}

	final PAN_CtlPoint getScratchPoint2()
	{
		if ( scratchPoint2 == null )
			scratchPoint2 = new PAN_CtlPoint();
		return scratchPoint2;
	}
                
    final Arc2D     getCachedArc2D()
    {
    	if ( cachedArc == null )
    		cachedArc = new Arc2D.Double();
    	return cachedArc;
    }

	final Arc2D		toArc2D(PAN_Arc shape)
	{
		// PAN_Arc is positioned by its center while Arc2D uses the top-left of its bounding box;
		// for example a center of (50,40) with width 20 and height 10 gives x 40 and y 35.
		double	x		= shape.getCenterX() - (shape.getWidth() / 2);
		double	y		= shape.getCenterY() - (shape.getHeight() / 2);
		Arc2D   rtrn	= getCachedArc2D();
				
		// Angles are negated here and again in fromArc2D, so a round trip keeps the original sign;
		// a start of 30 becomes -30 in the Arc2D.
		rtrn.setArc
			(x,
			y,
			shape.getWidth(),
			shape.getHeight(),
			-shape.getAngleStart(),
			-shape.getAngleExtent(),
			shape.getArcType());

		return rtrn;
	}

	final PAN_Arc fromArc2D(Arc2D shape, PAN_Arc rtrn)
	{
		if ( rtrn == null )
			rtrn = new PAN_Arc();

		rtrn.setArc
			(shape.getCenterX(),
			 shape.getCenterY(),
			 shape.getWidth(),
			 shape.getHeight(),
			-shape.getAngleStart(),
			-shape.getAngleExtent(),
			 shape.getArcType());

		return rtrn;
	}

	final Line2D getCachedLine2D()
	{
		if ( cachedLine == null )
			cachedLine = new Line2D.Double();
		return cachedLine;
	}

	final Line2D toLine2D(PAN_Line shape)
	{
		return lineFrom(shape.p1.x, shape.p1.y, shape.p2.x, shape.p2.y);
	}

	final Line2D lineFrom(double x1, double y1, double x2, double y2)
	{
		Line2D rtrn = getCachedLine2D();
		rtrn.setLine(x1, y1, x2, y2);
		return rtrn; 
	}

	final PAN_Line fromLine2D(Line2D shape, PAN_Line rtrn)
	{
		if ( rtrn == null )
			rtrn = new PAN_Line();

		rtrn.setLine
			(shape.getX1(), shape.getY1(), shape.getX2(), shape.getY2());

		return rtrn;
	}

	final GeneralPath getCachedPath()
	{
		if ( cachedPath == null )
			cachedPath = new GeneralPath();
		return cachedPath;
	}

    /**
    * Converts a PAN_CtlPolygon to a java.awt.geom.GeneralPath.
    *
    * Points closer than TOLERANCE to the previous drawn point are skipped,
    * and the path is closed when the first and last points are equal.
    *
    * @param poly        a PAN_CtlPolygon
    * @return the cached GeneralPath representing the CtlPolygon; null if it has fewer than 2 points
    */
	final GeneralPath toGeneralPath(PAN_CtlPolygon poly)
	{
        if (poly.npoints < 2)
            return null;

		GeneralPath rtrn = getCachedPath();
		// The winding rule is reset because the cached path may still carry the rule set by
		// pathFromPoints.
		rtrn.setWindingRule(GeneralPath.WIND_NON_ZERO);
		rtrn.reset();

        float startX = (float)poly.points[0].x;
        float startY = (float)poly.points[0].y;

        // add the first point to the polygon
		rtrn.moveTo(startX, startY);
        
        int i;
        for (i = 1; i < poly.npoints; i++) // convert the rest of the points
        {
            float goalX = (float)poly.points[i].x;
            float goalY = (float)poly.points[i].y;

			// Distance is measured from the last point actually drawn, not from the previous input
			// point; for points (0,0), (0.05,0), (0.08,0), (5,0) the middle two are skipped and
			// one line goes to (5,0).
			if ( Math.abs(startX - goalX) > TOLERANCE
					|| Math.abs(startY - goalY) > TOLERANCE )
			{
				rtrn.lineTo(goalX, goalY);
            
				startX = goalX;
				startY = goalY;
			}
        }

		// The test compares the input points, so the path closes even when the last point was
		// itself skipped as too near the point before it.
		if ( poly.points[0].equals(poly.points[poly.npoints-1]) )
			rtrn.closePath();

		return rtrn;
	}


	final Rectangle2D toRectangle2D(PAN_Rectangle shape)
	{
		return rectangleFrom
			(shape.getX(), shape.getY(), shape.getWidth(), shape.getHeight());
	}
    
    final Rectangle2D   getCachedRectangle2D()
    {
    	if ( cachedRectangle == null )
			cachedRectangle = new Rectangle2D.Double();
		return cachedRectangle;
    }

    final Rectangle2D   rectangleFrom(double x, double y, double w, double h)
    {
		Rectangle2D rtrn = getCachedRectangle2D();
		rtrn.setRect(x, y, w, h);

		return rtrn;
    }

	final PAN_Rectangle fromRectangle2D(Rectangle2D shape, PAN_Rectangle rtrn)
	{
		if ( rtrn == null )
			rtrn = new PAN_Rectangle();

		rtrn.setRectangle
			(shape.getX(),
			 shape.getY(),
			 shape.getWidth(),
			 shape.getHeight());

		return rtrn;
	}

	final Shape toAwtShape(PAN_Shape shape)
	{
		if ( shape == null )
			return null;

		Shape rtrn = null;

		// Codes 1, 2, 3, 4, 6 and 7 are handled; any other type reports an error through Messages
		// and yields null.
		switch ( shape.getType() )
		{
			case 2: // rectangle
				rtrn = toRectangle2D((PAN_Rectangle)shape);
				break;

			case 4: // arc
				rtrn = toArc2D((PAN_Arc)shape);
				break;

			case 3: // control polygon
				rtrn = toGeneralPath((PAN_CtlPolygon)shape);
				break;
            
			case 1: // line
				rtrn = toLine2D((PAN_Line)shape);
				break;    

			case 6: // area
				// Area and general path shapes supply their own AWT shape through getAwtShape, so
				// no cache of this converter is touched.
				rtrn = ((AwtArea)shape).getAwtShape(); 
				break;

			case 7: // general path
				rtrn = ((AwtGeneralPath)shape).getAwtShape();
				break;			    

			default:
				Messages.error("No corresponding java.awt.geom shape for " + shape);		
		}

		return rtrn;
	}

    final Shape toTransformedAwtShape(PAN_Shape shape, Transform2D transformation)
    {
    	if ( shape == null )
    		return null;

		// Unlike toAwtShape, each case returns at once. Area and general path inputs get a newly
		// built shape, while the other kinds come back in this converter's caches.
		switch ( shape.getType() )
		{
			case 1: // line
           		return transformLine((PAN_Line)shape, transformation);
			
			 case 2: // rectangle
           		return transformRectangle
           			((PAN_Rectangle)shape, transformation);
			
			case 3: // control polygon
           		return transformPolygon
           			((PAN_CtlPolygon)shape, transformation);
                                    
			case 4: // arc
           		return transformArc((PAN_Arc)shape, transformation);

			case 6: // area
           		return transformArea((AwtArea)shape, transformation);
        
			case 7: // general path
           		return transformGeneralPath
           			((AwtGeneralPath)shape, transformation);

			default:
				Messages.error("No corresponding java.awt.geom shape for " + shape);		
				return null;
		}
    }

    private Shape transformLine(PAN_Line shape, Transform2D transformation)
    {
		//handle line transformation
		PAN_Line line = getScratchLine();

		// Each endpoint is transformed into the scratch line and clamped before conversion, so the
		// cached Line2D returned describes the transformed segment.
		transformation.transform(shape.p1, line.p1);
		clampPoint(line.p1);
		transformation.transform(shape.p2, line.p2);
		clampPoint(line.p2);

		return toLine2D(line);
    }
    
    private Shape transformRectangle(PAN_Rectangle shape, Transform2D transformation)
    {
		double rotationScale = transformation.getScaleDouble();

		// If the scaled width and height are both under one unit, the rectangle collapses to a
		// zero-length line at its transformed corner. For example 0.5 by 0.6 at scale 1.5 gives
		// 0.75 by 0.9 and takes this branch, while 0.5 by 0.8 gives 0.75 by 1.2 and does not.
		if ( shape.getWidth() * rotationScale < 1.0 && shape.getHeight() * rotationScale < 1.0)
		{
			PAN_CtlPoint p = getScratchPoint();
			p.setPoint(shape.getX(), shape.getY());
			transformation.transform(p, p);
			clampPoint(p);

			return lineFrom(p.x, p.y, p.x, p.y);
		}

        // reuse the scratch polygon for the rectangle's corners
        PAN_CtlPolygon poly = shape.to2DPolygon(getScratchPolygon());

        for (int i=0; i < poly.npoints; i++)
        {
            transformation.transform(poly.points[i], poly.points[i]);
			clampPoint(poly.points[i]);
        }

        GeneralPath polygon = toGeneralPath(poly);

		// The path is closed explicitly, so the outline is closed whether or not toGeneralPath
		// already closed it; null arises only when the polygon has fewer than two points.
		if ( polygon != null )
			polygon.closePath();
        
        return polygon;
    }
    
    private Shape transformPolygon(PAN_CtlPolygon shape, Transform2D transformation)
    {
        if (shape.npoints < 2)
            return null;

        // reuse the scratch polygon for the transformed points
        PAN_CtlPolygon poly = getScratchPolygon();
        // Capacity grows before npoints is set, so the loop can index every slot. Slots that are
        // still null are filled lazily and then reused on later calls.
        poly.ensureCapacity(shape.npoints);
		poly.npoints = shape.npoints;
        
        for (int i=0; i < shape.npoints; i++)
		{
			if ( poly.points[i] == null )
				poly.points[i] = new PAN_CtlPoint();

            transformation.transform(shape.points[i], poly.points[i]);
			clampPoint(poly.points[i]);
        }

        return toGeneralPath(poly);

    }

	private void clampPoint(PAN_CtlPoint point)
	{
		// Coordinates are held to the int range; for example an x of 3.0E9 becomes 2147483647.
		if ( point.x > Integer.MAX_VALUE )
			point.x = Integer.MAX_VALUE;
		else if ( point.x < Integer.MIN_VALUE )
			point.x = Integer.MIN_VALUE;
		if ( point.y > Integer.MAX_VALUE )
			point.y = Integer.MAX_VALUE; 
		else if ( point.y < Integer.MIN_VALUE )
			point.y = Integer.MIN_VALUE;
	}
	
    private Shape transformArc(PAN_Arc shape, Transform2D transformation)
    {
		PAN_CtlPoint p1 = getScratchPoint();
		p1.setPoint(shape.getCenterX(), shape.getCenterY());
		PAN_CtlPoint p2 = getScratchPoint2();
		p2.setPoint(shape.getPrincipal(), shape.getSecondary());

        // p2 starts out holding the arc's principal and secondary values. When they differ, p2
        // goes through the full transformation along with the center, so rotation and shear act on
        // it. When they are equal, only the x and y scale factors are applied to p2.
        if (shape.getPrincipal() != shape.getSecondary())
        {
            // For rotational analysis need to make points relative first, then readjust
            p2.translate(p1);
            transformation.transform(p1, p1);
			clampPoint(p1);
            transformation.transform(p2, p2);
			clampPoint(p2);
            p2.offset(p1);
        }
        else
        {
            // No need to rotate since circle; therefore don't realign too
            transformation.transform(p1, p1);
			clampPoint(p1);
            p2.scale(transformation.getScaleX(), transformation.getScaleY());
        }
        
        // round the center to whole units
        p1.x = Math.rint( p1.x );
        p1.y = Math.rint( p1.y );
        
		PAN_Arc arc = getScratchArc();
		arc.setArc(shape);
        arc.setCenter(p1);
        // Absolute values are taken because a reflection or negative scale can leave p2 with
        // negative components.
        arc.setPrincipal(Math.abs(p2.x));
        arc.setSecondary(Math.abs(p2.y));
        
        // Start and extent change only for a partial arc. The rotation is converted from radians
        // to degrees, and a reflection reverses the arc's direction by negating start and extent
        // before the rotation is added. For example, a rotation of π/2 with no reflection turns a
        // start of 10 into 100.
        if (arc.getAngleExtent() != 360)
        {
            double rotationAngle = transformation.getRotationAngle() * 180 / Math.PI;
            
            if (transformation.isReflected())
            {
                arc.setAngleStart(- arc.getAngleStart());
                arc.setAngleExtent(- arc.getAngleExtent());
            }
                                
            arc.setAngleStart(arc.getAngleStart() + rotationAngle);
        }
        
        // Both sizes are rounded to whole values before conversion, matching the rounded center,
        // so the cached Arc2D gets whole-unit dimensions.
        arc.setPrincipal( Math.rint( arc.getPrincipal() ) );
        arc.setSecondary( Math.rint( arc.getSecondary() ) );
        
        return toArc2D(arc);
    }

    private Shape transformArea(AwtArea shape, Transform2D transformation)
    {
        // createTransformedShape builds a new shape; only the cached AffineTransform used to build
        // it is reused.
        return toAffineTransform(transformation).createTransformedShape(shape.getAwtShape());
    }

    private Shape transformGeneralPath(AwtGeneralPath shape, Transform2D transformation)
    {
        return toAffineTransform(transformation).createTransformedShape(shape.getAwtShape());
    }
    
    final PAN_Shape fromAwtShape(Shape shape)
    {
    	// Rectangles become a newly made PAN_Rectangle, and every other AWT shape is wrapped in a
    	// new AwtArea.
    	if ( shape == null )
    		return null;
    	else if ( shape instanceof Rectangle2D )
			return fromRectangle2D((Rectangle2D)shape, null);
    	else
    		return new AwtArea(shape);
    }

	final AffineTransform getCachedAffineTransform()
	{
		if ( cachedTransform == null )
			cachedTransform = new AffineTransform();
		return cachedTransform;
	}

	final AffineTransform toAffineTransform(Transform2D transform)
	{
		if ( transform == null )
			return null;

		AffineTransform rtrn = getCachedAffineTransform();

		// AffineTransform.setTransform takes its entries in column order (m00, m10, m01, m11, m02,
		// m12), so getM21 fills the m10 slot and getM12 fills the m01 slot.
		rtrn.setTransform
			(transform.getM11(),
			 transform.getM21(),
			 transform.getM12(),
			 transform.getM22(),
			 transform.getXOffset(),
			 transform.getYOffset());

		return rtrn;
	}

	final Transform2D getCachedTransform2D()
	{
		if ( cachedTransform2D == null )
			cachedTransform2D = new Transform2D();
		return cachedTransform2D;
	}

	final Transform2D fromAffineTransform
			(AffineTransform source, Transform2D rtrn)
	{
		if ( rtrn == null )
			rtrn = new Transform2D();

		// The four AWT entries are passed in row order (m00, m01, m10, m11), and the translation
		// is set separately afterwards.
		rtrn.setMatrix
			(source.getScaleX(),
			 source.getShearX(),
			 source.getShearY(),
			 source.getScaleY());

		rtrn.setOffset(source.getTranslateX(), source.getTranslateY());

		return rtrn;
	}

	/**
	 * Creates a java.awt.geom.GeneralPath from a set of PAN_CtlPoints.
	 *
	 * @param numContours	the number of contours
	 * @param numPoints		array of points per contour
	 * @param points		the array of points
	 * @param windingRule	the winding rule of the path
	 * @return				the cached GeneralPath, reset and filled with the contours
	 */
	final GeneralPath pathFromPoints
			(int numContours, int[] numPoints,
			 PAN_CtlPoint[] points, int windingRule)
	{
		// Resetting empties the cached path, including any shape previously returned from it.
		// Tolerance checking is on here, unlike in createArea.
		GeneralPath rtrn = getCachedPath();
		rtrn.reset();

		appendContours
			(rtrn, numContours, numPoints, points, windingRule, true);

		return rtrn;
	}

    /**
     * See description for pathFromPoints above.
     *
     * Adds the contours to the GeneralPath as described in numContours, numPoints and points.
     * The GeneralPath passed in is appended to, not reset.
     * 
     * @param path - an existing GeneralPath that the contours will be added to
     */
    public static void appendContours
			(GeneralPath path,
            int numContours, int[] numPoints, PAN_CtlPoint[] points, int windingRule, boolean checkTolerance)
    {
		float startX, startY, goalX, goalY;

		startX = 0;
		startY = 0;

		path.setWindingRule(windingRule);

		// The winding rule is applied before this early return, so an empty description still
		// leaves the path with the requested rule.
		if ( numContours <= 0 || numPoints == null || numPoints.length <= 0 )
			return;

		int currPoint = 0;
		for ( int i=0; i< numContours; i++ )
		{
			// A contour with a count of zero or less adds nothing and does not advance currPoint,
			// so the next contour starts at the same point index.
			if ( numPoints[i] <= 0 )
				continue;

			// goalPoint is one past this contour's last index; for counts {3,2} the first contour
			// reads points 0–2 and the second reads 3–4. Contours are left open, because no
			// closePath is issued.
			int	goalPoint = currPoint + numPoints[i];

			//move to first point in the contour
			startX = (float)points[currPoint].x;
			startY = (float)points[currPoint].y;
			path.moveTo(startX, startY);
			currPoint++;

			for ( ; currPoint<goalPoint; currPoint++ )
			{
				goalX	= (float)points[currPoint].x;
				goalY	= (float)points[currPoint].y;

				//when checking tolerance, only draw lines where the endpoints are different
				if ( !checkTolerance
					|| Math.abs(startX - goalX) > TOLERANCE
						|| Math.abs(startY - goalY) > TOLERANCE )
				{
					startX	= goalX;
					startY	= goalY;
				
					path.lineTo(startX, startY);
				}        
			}
		}
    }
}
