/*
 * Dynamic zoom mouse mode: it builds a MouseToolZoomDyn on the frame, with a default cursor and a
 * separate cursor shown while the mouse is dragged.
 */
package com.melsanor.smaction;

import com.melsanor.graphics.CursorFactory;
import com.melsanor.smaction.mouseTools.MouseTool;
import com.melsanor.smaction.mouseTools.MouseToolZoomDyn;

import java.awt.event.MouseEvent;

public final class SMActionZoomDyn extends SMActionAbstractMouseMode
{

	protected MouseTool createMouseTool()
	{
		MouseTool mtMouse = new MouseToolZoomDyn(getFrame());
		mtMouse.setDefaultCursor(CursorFactory.getCursor(31));
		mtMouse.setCursor(CursorFactory.getCursor(17), MouseEvent.MOUSE_DRAGGED);
		return mtMouse;
	}
}
