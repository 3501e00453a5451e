/*
 * Supplies a pan mouse tool to the abstract mouse mode base. On each active-view event it
 * registers that tool as mouse and motion listener at slot 5 of the mouse tool manager on 3D
 * pages, and removes it from that slot on other pages.
 */
package com.melsanor.smaction;

import com.melsanor.graphics.CursorFactory;
import com.melsanor.smaction.mouseTools.MouseTool;
import com.melsanor.smaction.mouseTools.MouseToolPan;
import com.melsanor.vuebean.event.VueEvent;

import java.awt.event.MouseEvent;

public final class SMActionPan extends SMActionAbstractMouseMode {

	/**
	 * Registers the pan tool with the mouse tool manager on 3D pages and
	 * removes it otherwise.
	 */
	public void onFileEvent(VueEvent event) {
		super.onFileEvent(event);
		if (event.getEvent() == VueEvent.ONACTIVEVIEW) {
			if (getPerformer().is3dPage()) {
				getMouseToolManager().setMouseListener(5, getMouseTool());
				getMouseToolManager().setMouseMotionListener(5, getMouseTool());
			}
			else {
				getMouseToolManager().removeMouseListener(5, getMouseTool());
				getMouseToolManager().removeMouseMotionListener(5, getMouseTool());
			}
		}
	}

	/**
	 * One cursor is shown while idle and another only while the mouse is dragged, so the pointer
	 * changes during a pan drag.
	 */
	protected MouseTool createMouseTool() {
		MouseTool mouseTool = new MouseToolPan(getFrame());
		mouseTool.setDefaultCursor(CursorFactory.getCursor(32));
		mouseTool.setCursor(CursorFactory.getCursor(18), MouseEvent.MOUSE_DRAGGED);
		return mouseTool;
	}
}
