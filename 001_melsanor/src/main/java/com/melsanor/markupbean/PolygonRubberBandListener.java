/*
 * Draws rubber-band edges while the mouse moves or drags during polygon creation, working on the
 * same polygon object as the creation listener.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.graphics2d.CGraphics2D;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

class PolygonRubberBandListener extends MouseMotionAdapter
{
	public PolygonRubberBandListener(PolygonEntity owner, MarkupBean bean, PAN_CtlPolygon pol, CGraphics2D graph)
	{
		super();
		this.owner = owner;

		this.bean = bean;
		polygon = pol;
		graphics = graph;
	}

	public void drawRubberBand(MouseEvent e)
	{
		if (polygon.npoints > 1)
			{
			PAN_CtlPoint eigthPoint = null;
			PAN_CtlPoint ninethPoint = null;
			PAN_CtlPoint mousePoint = new PAN_CtlPoint(e.getX(), e.getY());

			bean.deviceToWorld(mousePoint);
			// The edge from the second-to-last point to the former cursor position is drawn first,
			// then the edge to the current cursor.
			eigthPoint = polygon.points[polygon.npoints - 2];
			ninethPoint = polygon.points[polygon.npoints - 1];
			graphics.drawLine(eigthPoint, ninethPoint);
			graphics.drawLine(eigthPoint, mousePoint);
			if (polygon.npoints > 2)
				{
				// Closing edge back to the first point
				PAN_CtlPoint firstPoint = polygon.points[0];
				graphics.drawLine(firstPoint, mousePoint);
				// With exactly three points and the last two equal, just after the second click
				// turned two points into three, the previous move drew no closing edge, so none is
				// redrawn to the former position.
				if (polygon.npoints != 3 || !eigthPoint.equals(ninethPoint))
					{
					graphics.drawLine(firstPoint, ninethPoint);
					}
				}
			// Storing the cursor as the last point makes it the former position on the next move,
			// and the point the creation listener replaces on the next click.
			polygon.points[polygon.npoints - 1] = mousePoint;
			}
	}

	public void mouseMoved(MouseEvent e)
	{
		if (e.isConsumed())
			{
			return;
			}
		drawRubberBand(e);
	}

	public void mouseDragged(MouseEvent e)
	{
		if (e.isConsumed())
			{
			return;
			}
		drawRubberBand(e);
	}

	private final PolygonEntity owner;
	private PAN_CtlPolygon polygon = null;
	private CGraphics2D graphics = null;
	private MarkupBean bean = null;
}
