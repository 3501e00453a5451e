/*
 * Supplies a rotate mouse tool to the abstract mouse mode base, showing one cursor while idle and
 * a different one while the mouse is dragged.
 */
package com.melsanor.smaction;

import com.melsanor.graphics.CursorFactory;
import com.melsanor.smaction.mouseTools.MouseTool;
import com.melsanor.smaction.mouseTools.MouseToolRotate;

import java.awt.event.MouseEvent;

public final class SMActionRotate extends SMActionAbstractMouseMode {

	protected MouseTool createMouseTool() {
		MouseTool mouseTool = new MouseToolRotate(getFrame());
		mouseTool.setDefaultCursor(CursorFactory.getCursor(33));
		mouseTool.setCursor(CursorFactory.getCursor(19), MouseEvent.MOUSE_DRAGGED);
		return mouseTool;
	}
}
