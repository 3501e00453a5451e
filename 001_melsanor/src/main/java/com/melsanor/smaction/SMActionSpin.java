package com.melsanor.smaction;

import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.graphics.CursorFactory;
import com.melsanor.smaction.mouseTools.MouseTool;
import com.melsanor.smaction.mouseTools.MouseToolSpin;
import com.melsanor.vuebean.VueMouseToolManager;
import com.melsanor.vuebean.event.VueEvent;

/**
 * This Action handles the spin mode on a 3D page.
 */
public final class SMActionSpin extends SMActionAbstractMouseMode {

    /**
     * Returns a mouse tool of type MouseToolSpin.
     */
    protected MouseTool createMouseTool() {
        MouseTool tool = new MouseToolSpin(getFrame());
        // Cursor 34 is the default and cursor 20 is tied to key 506; both codes are passed
        // straight to CursorFactory.
        tool.setDefaultCursor(CursorFactory.getCursor(34));
        tool.setCursor(CursorFactory.getCursor(20), 506);
        return tool;
    }

    protected String getModeKey() {
        return "SPIN";
    }

    /**
     * Called in response to a View event. When the view mouse handler changes
     * and the spin tool is no longer the active tool, the spin tool is stopped.
     */
    public void onViewEvent(VueEvent e) {
        super.onViewEvent(e);
        // Event 3030 signals a change of mouse handler; the spin tool keeps running only while it
        // still holds slot 3.
        if (e.getEvent() == VueEvent.ONMOUSEMODECHANGED) {
            Object param = e.getParameter();
            if (param != null && param instanceof VueMouseToolManager) {
                if (getMouseToolAt(3) != getMouseTool()) {
                    ((MouseToolSpin) getMouseTool()).kill();
                }
            }
        }
    }

    /**
     * Called in response to a collaboration event. The spin tool is stopped
     * when the collaboration connection is closed.
     */
    public void onCollaborationEvent(CollaborationEvent e) {
        super.onCollaborationEvent(e);
        // Event 13 closes the collaboration connection; the running spin is stopped then.
        if (e.getEvent() == CollaborationEvent.ONLOCKUNLOCKVIEW) {
            ((MouseToolSpin) getMouseTool()).kill();
        }
    }

}
