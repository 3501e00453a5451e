package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;

import java.awt.Color;
import java.io.IOException;

/**
 * Entity representing a polygon.
 */
public class PolygonEntity implements UDEDesigner
{

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// Instance data
	// ///////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Polygon this entity represents.
	 */
	private PAN_CtlPolygon polygon = null;

	/**
	 * Defines whether this entity will be filled.
	 */
	private boolean filled = false;

	/**
	 * Fill color. Used only if <code>filled</code> == true.
	 */
	private Color fillColor = null;

	/**
	 * Reference to markup bean.
	 */
	private MarkupBean markupBean = null;

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// Constructors
	// ///////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Default constructor.
	 */
	public PolygonEntity()
	{
		polygon = new PAN_CtlPolygon();
	}

	/**
	 * Copy constructor.
	 *
	 * @param  other  the <code>PolygonEntity</code> to copy.
	 */
	public PolygonEntity(PolygonEntity other)
	{
		// This copies the points but not the markup bean reference, which stays null in the copy.
		this.polygon = new PAN_CtlPolygon(other.polygon);
		this.filled = other.filled;
		if (other.fillColor != null)
			{
			// The color is rebuilt from its RGB value, so the copy does not share the Color
			// instance.
			this.fillColor = new Color(other.fillColor.getRGB());
			}
	}

	/**
	 * Constructor.
	 *
	 * @param  polygon  polygon entity object
	 */
	public PolygonEntity(PAN_CtlPolygon polygon)
	{
		// A private copy is kept, so later changes to the caller's polygon do not affect this
		// entity.
		this.polygon = new PAN_CtlPolygon(polygon);
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// Private methods
	// //////////////////////////////////////////////////////////////////////////////////////////////////

	private boolean isFilled()
	{
		return filled;
	}

	private Color getFillColor()
	{
		return fillColor;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// UDEDesigner Interface Implementation
	// ///////////////////////////////////////////////////////////////////////////////////////////////////

	/*
	 * @see com.melsanor.markupbean.UDEDesigner#getName()
	 */
	public String getName()
	{
		return "Polygon";
	}

	/*
	 * @see com.melsanor.markupbean.UDEDesigner#handlesMove()
	 */
	public boolean handlesMove()
	{
		return false;
	}

	/*
	 * @see com.melsanor.markupbean.UDEDesigner#handlesEdit()
	 */
	public boolean handlesEdit()
	{
		return false;
	}

	/*
	 * @see com.melsanor.markupbean.UDEDesigner#setGraphicAttributes(com.melsanor.markupbean.MarkupGraphicSpec)
	 */
	public void setGraphicAttributes(MarkupGraphicSpec graphicAttributes)
	{
		this.filled = graphicAttributes.isFilled();
		this.fillColor = graphicAttributes.getFillColor();
	}

	/*
	 * @see com.melsanor.markupbean.UDEDesigner#setEntitySpec(com.melsanor.markupbean.MarkupEntitySpec)
	 */
	public void setEntitySpec(MarkupEntitySpec entitySpec)
	{
		// The spec is dereferenced before the null check further down, so a null spec throws
		// NullPointerException here.
		this.markupBean = entitySpec.getMarkupBean();
		setGraphicAttributes(entitySpec);
		if (entitySpec != null && entitySpec instanceof UDEPolygonSpec)
			{
			UDEPolygonSpec polySpec = (UDEPolygonSpec) entitySpec;
			// The spec's polygon is shared by reference, not copied.
			this.polygon = polySpec.m_polygon;
			}
	}

	/*
	 * @see com.melsanor.markupbean.UDEDesigner#getUDESpec()
	 */
	public UDESpec getUDESpec()
	{
		UDEPolygonSpec polySpec = new UDEPolygonSpec(this.markupBean);
		polySpec.setPoints(new PAN_CtlPolygon(this.polygon));
		polySpec.setFilled(filled);
		polySpec.setFillColor(fillColor);
		return polySpec;
	}

	/*
	 * @see com.melsanor.markupbean.UDEDesigner#initEntity(com.melsanor.markupbean.MarkupEntitySpec)
	 */
	public void initEntity(MarkupEntitySpec controller)
	{
		if (controller == null)
			{
			return;
			}

		setEntitySpec(controller);

		// This replaces any polygon taken from the spec with an empty one. The two listeners below
		// fill this same instance in place while the user creates the shape.
		polygon = new PAN_CtlPolygon();
		this.filled = controller.isFilled();
		this.fillColor = controller.getFillColor();

		CGraphics2D graphics = MarkupEntityImpl
			.getCreationGraphics(controller);
		// The return value is not used.
		controller.getMarkupLayer();
		PolygonRubberBandListener rubberband = new PolygonRubberBandListener(
			this, controller.getMarkupBean(), polygon, graphics);
		PolygonCreationMouseListener listener = new PolygonCreationMouseListener(
			this, controller.getMarkupBean(), polygon, graphics);

		controller.getMarkupBean().registerCapturedListeners(listener,
			rubberband, null);
	}

	public void deleteEntity()
	{
		polygon = null;
	}

	/*
	 * @see com.melsanor.markupbean.UDEDesigner#isXorable()
	 */
	public boolean isXorable()
	{
		// this ude can use XOR when repainting
		return true;
	}

	/*
	 * @see com.melsanor.markupbean.MarkupEntity#draw(com
	 * .melsanor.markupbean.MarkupBean, com.melsanor.graphics2d.CGraphics2D)
	 */
	public void draw(MarkupBean markupBean, CGraphics2D painter)
	{
		if (polygon != null)
			{

			PAN_CtlPolygon pol = new PAN_CtlPolygon(this.polygon);

			if (isFilled())
				{  // Has the filling flag?
				Color oldcol = painter.getColor();
				Color newcol = getFillColor();
				painter.setColor(newcol);
				painter.fill(pol);
				painter.setColor(oldcol);
				}
			painter.draw(pol);
			}
	}

	/*
	 * @see com.melsanor.markupbean.MarkupEntity#isReached(com.melsanor.core.PAN_CtlRange)
	 */
	public boolean isReached(PAN_CtlRange range)
	{
		if (polygon != null)
			{
			return polygon.intersects(new PAN_Rectangle(range));
			}
		return false;
	}

	/*
	 * @see com.melsanor.markupbean.MarkupEntity#isHit(com.melsanor.core.PAN_CtlPoint)
	 */
	public boolean isHit(PAN_CtlPoint point)
	{
		if (polygon != null)
			{
			return polygon.contains(point);
			}
		return false;
	}

	/*
	 * @see com.melsanor.markupbean.MarkupEntity#hasRectangularShape()
	 */
	public boolean hasRectangularShape()
	{
		return false;
	}

	/*
	 * @see com.melsanor.markupbean.MarkupEntity#hasSquareShape()
	 */
	public boolean hasSquareShape()
	{
		return false;
	}

	/*
	 * @see com.melsanor.markupbean.MarkupEntity#getBoundingRect()
	 */
	// The bounds are recalculated from the polygon each time.
	public PAN_CtlRange getBoundingRect()
	{
		if (polygon != null)
			{
			// Clearing the cached bounds makes getBounds() recompute them from the current points.
			polygon.bounds = null;
			return new PAN_CtlRange(polygon.getBounds());
			}
		return null;
	}

	/*
	 * @see com.melsanor.markupbean.MarkupEntity#setBoundingRect(com.melsanor.core.PAN_CtlRange)
	 */
	public void setBoundingRect(PAN_CtlRange newBoundingBox)
	{
		// Resizing works by mapping each point from the old bounds into the new ones. For example,
		// old x range 0..10 and new range 5..25 give scale 2, so x=3 becomes 3*2+5=11.
		PAN_CtlRange oldBoundingBox = getBoundingRect();
		// Cannot set empty range, or to a null
		if (oldBoundingBox == null || newBoundingBox == null)
			{
			return;
			}
		// An empty old box would make the scale divide by zero.
		if (oldBoundingBox.isEmpty())
			{
			return;
			}
		if (polygon == null)
			{
			return;
			}
		// From here we suppose the ude is resized rather than moved or copied.
		// Next, we calculate the scaling coefficients
		PAN_CtlPoint scaleCoeffs = new PAN_CtlPoint();
		double newWidth = newBoundingBox.getWidth(), newHeight = newBoundingBox
			.getHeight();
		// Use width of 1 for zero width (vertical line)
		if (newWidth == 0)
			{
			// A zero target size is treated as 1, so the shape collapses to a one-unit span
			// instead of a single line.
			newWidth = 1;
			}
		// Use height of 1 for zero height (horizontal line)
		if (newHeight == 0)
			{
			newHeight = 1;
			}
		scaleCoeffs.x = newWidth / oldBoundingBox.getWidth();
		scaleCoeffs.y = newHeight / oldBoundingBox.getHeight();

		// And now scale each point
		for (int i = 0; i < polygon.npoints; ++i)
			{
			// Calculate point relatively the old range
			double xCoor = polygon.points[i].x - oldBoundingBox.getMinX();
			double yCoor = polygon.points[i].y - oldBoundingBox.getMinY();
			// Scale the coordinates, then move to the new start point
			polygon.points[i].x = xCoor * scaleCoeffs.x
				+ newBoundingBox.getMinX();
			polygon.points[i].y = yCoor * scaleCoeffs.y
				+ newBoundingBox.getMinY();
			// Causes immediate recalculate of bounds
			polygon.bounds = null;
			}
	}

	/*
	 * @see com.melsanor.markupbean.MarkupEntity#getControlPoints()
	 */
	public PAN_CtlPolygon getControlPoints()
	{
		return new PAN_CtlPolygon(polygon);
	}

	/*
	 * @see com.melsanor.markupbean.MarkupEntity#setControlPoints(com.melsanor.core.PAN_CtlPolygon)
	 */
	public void setControlPoints(PAN_CtlPolygon points)
	{
		// Keep a copy of the given points
		this.polygon = new PAN_CtlPolygon(points);
	}

	/*
	 * @see com.melsanor.markupbean.UDEDesigner#copyEntity()
	 */
	public UDEDesigner copyEntity()
	{
		return new PolygonEntity(this);
	}

	// *** For firing ***

	/*
	 * @see com.melsanor.markupbean.UDEDesigner#fire()
	 */
	public boolean fire()
	{
		return false;
	}

	// *** For load and save operations ***

	/*
	 * @see com.melsanor.markupbean.MarkupEntity#read(com.melsanor.io.ConvertedInputStream)
	 */
	public void read(ConvertedInputStream inputStream) throws IOException
	{
		// The count is a signed short, so at most 32767 points are read. A negative count reads no
		// points.
		short npoints = inputStream.readShort();
		// The existing polygon is reused and emptied, which assumes polygon is not null, for
		// example after deleteEntity().
		this.polygon.npoints = 0;
		// Points with NaN coordinates are skipped and reported afterwards
		boolean skippedPoint = false;
		for (int i = 0; i < npoints; ++i)
			{
			PAN_CtlPoint ctlPoint = inputStream.readPoint();
			if (Double.isNaN(ctlPoint.x) || Double.isNaN(ctlPoint.y))
				{
				skippedPoint = true;
				continue;
				}
			polygon.addPoint(ctlPoint);
			}
		// The valid points are kept, and the exception is flagged as non-fatal so the caller can
		// still use the partly read record.
		if (skippedPoint)
			throw new MarkupIOException("Non fatal error in record", false);
	}

	/*
	 * @see com.melsanor.markupbean.MarkupEntity#write(com.melsanor.io.ConvertedOutputStream)
	 */
	public void write(ConvertedOutputStream outputStream) throws IOException
	{
		// The count is written as a short. If a polygon had more than 32767 points, the count
		// would overflow on write.
		outputStream.writeShort(polygon.npoints);
		for (int i = 0; i < polygon.npoints; ++i)
			{
			outputStream.writePoint(polygon.points[i]);
			}
	}

}
