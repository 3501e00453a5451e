/*
 * Builds a polygon from mouse releases during creation, sharing the polygon with the rubber-band
 * listener, which keeps moving its last, trailing point to the cursor. Left clicks fix vertices,
 * and a right click finishes or aborts.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.util.Util;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class PolygonCreationMouseListener extends MouseAdapter
{
	public PolygonCreationMouseListener(PolygonEntity owner, MarkupBean bean, PAN_CtlPolygon pol, CGraphics2D graph)
	{
		super();
		this.owner = owner;

		this.bean = bean;
		polygon = pol;
		graphics = graph;
	}

	public void mouseReleased(MouseEvent e)
	{
		if (e.isConsumed())
			{
			return;
			}

		PAN_CtlPoint newPoint = new PAN_CtlPoint(e.getPoint());
		this.bean.deviceToWorld(newPoint);

		if (Util.isRightButtonPressed(e) == true)
			{
			// With three or more points, as after two left clicks, the trailing point becomes the
			// right-click position and creation succeeds.
			if (polygon.npoints > 2)
				{
				polygon.points[polygon.npoints - 1] = newPoint;
				this.bean.entityCreationSucceeded();
				}
			else
				{
				if (polygon.npoints > 1)
					{
					graphics.drawPolyline(polygon, null, false, false);
					}
				this.bean.entityCreationAborted();
				}
			}
		else if (Util.isLeftButtonPressed(e))
			{
			// The first click stores the point twice, giving a fixed vertex plus a trailing one;
			// later clicks pin the trailing point where clicked and append a new trailing point.
			if (polygon.npoints > 0)
				{
				polygon.points[polygon.npoints - 1] = newPoint;
				}
			else
				{
				polygon.addPoint(newPoint);
				}

			polygon.addPoint(newPoint);
			}
	}

	private final PolygonEntity owner;
	private MarkupBean bean;
	private PAN_CtlPolygon polygon;
	private CGraphics2D graphics;
}
