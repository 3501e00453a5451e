package com.melsanor.smaction;

import com.melsanor.smaction.mouseTools.MouseTool;
import com.melsanor.smaction.mouseTools.MouseToolSelect;
import com.melsanor.vuebean.event.VueEvent;

/**
 * The Action responsible for the Select mode on a 3D page. Any click in the
 * viewer will select a part of the model.
 */
public final class SMActionSelect extends SMActionAbstractMouseMode {

    /**
     * Called in response to a file object event. Sets the enabled state of this
     * Action. If a 3D page is currently being viewed then this Action is
     * enabled. Otherwise, this Action is disabled.
     */
    public void onFileEvent(VueEvent e) {
        // The superclass handles the event first, so the enabled state set below has the last
        // word.
        super.onFileEvent(e);
        switch (e.getEvent()) {
        case VueEvent.ONACTIVEVIEW:
        case VueEvent.ONSETFILE:
            // The action is available only on a 3D page, both when a file opens (1) and when a
            // page is shown (4).
            setEnabled(getPerformer().is3dPage());
            break;
        // There is no break, but default only breaks, so the fall-through has no effect.
        case VueEvent.ONCLOSEFILE:
            setEnabled(false);
        default:
            break;
        }
    }

    /**
     * Called to set the enabled state of this Action. The select mouse tool is
     * removed as listener and, if the Action is enabled, set again.
     * 
     * @param state
     *            <code>true</code> to enable this Action; <code>false</code> to
     *            disable it.
     */
    public void setEnabled(boolean state) {
        super.setEnabled(state);
        // The tool is always removed first, so re-enabling never registers it twice in slot 4.
        getMouseToolManager().removeMouseListener(4, getMouseTool());
        if (state) {
            getMouseToolManager().setMouseListener(4, getMouseTool());
        }
    }

    protected int getFeature() {
        return 20;
    }

    /**
     * A conflicting operation takes slot 4, so the select tool is removed from it.
     */
    protected void onConflictOpPerforming(int conflictingOp) {
        getMouseToolManager().removeMouseListener(4, getMouseTool());
    }

    protected MouseTool createMouseTool() {
        return new MouseToolSelect(getFrame());
    }

}
