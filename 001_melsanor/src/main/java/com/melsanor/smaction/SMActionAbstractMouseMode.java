package com.melsanor.smaction;

import com.melsanor.smaction.mouseTools.MouseTool;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.VueMouseToolManager;

/**
 * Base of the 3D mouse modes (pan, rotate, spin, select, zoom box, dynamic zoom). Each mode
 * creates its mouse tool once; choosing the mode puts the tool on the default mouse layer (3),
 * leaving it gives that layer back to the bean's default listeners.
 */
public abstract class SMActionAbstractMouseMode extends VueActionMultiMenu {

	/**
	 * Created on first use by getMouseTool and then kept for the life of the action.
	 */
	private MouseTool mouseTool = null;

	public SMActionAbstractMouseMode() {
		// The mode is the one menu and tool-bar item SMVIEW_<mode key>, e.g. SMVIEW_PAN.
		parseChildResource(new String[] { "SMVIEW_" + getModeKey() });
		setViewListener(true);
		setCollaborationEventListener(true);
	}

	protected abstract MouseTool createMouseTool();

	/**
	 * The mode name: the class name less "SMAction", upper case (SMActionZoomBox gives ZOOMBOX).
	 */
	protected String getModeKey() {
		// Called from the constructor, so an override must not rely on subclass fields. The
		// anchored replaceFirst removes only a leading prefix; a class name without it is kept
		// whole.
		String name = getClass().getName();
		return name.substring(name.lastIndexOf('.') + 1).replaceFirst("^SMAction", "").toUpperCase();
	}

	public MouseTool getMouseTool() {
		if (mouseTool == null) {
			mouseTool = createMouseTool();
		}
		return mouseTool;
	}

	/**
	 * @return the mouse listener the bean has on the given layer, or null
	 */
	protected Object getMouseToolAt(int layer) {
		VueMouseToolManager manager = getMouseToolManager();
		return manager != null ? manager.getMouseListener(layer) : null;
	}

	public void choiceAction() {
		// The no-argument form always selects the mode.
		applyChoice(true);
	}

	public void choiceAction(int index) {
		applyChoice(getChoice(index));
	}

	protected void applyChoice(boolean choice) {
		VueMouseToolManager manager = getMouseToolManager();
		// Without a manager the choice state is left unchanged as well.
		if (manager == null) {
			return;
		}
		if (choice) {
			// The same tool serves as both the mouse listener and the motion listener of the
			// layer.
			manager.setMouseListener(VueMouseToolManager.DEFAULT_LAYER, getMouseTool());
			manager.setMouseMotionListener(VueMouseToolManager.DEFAULT_LAYER, getMouseTool());
		}
		else if (getMouseToolAt(VueMouseToolManager.DEFAULT_LAYER) == getMouseTool()) {
			VueBean bean = getPerformer();
			manager.setMouseListener(VueMouseToolManager.DEFAULT_LAYER, bean.getDefaultMouseListener());
			manager.setMouseMotionListener(VueMouseToolManager.DEFAULT_LAYER, bean.getDefaultMouseMotionListener());
		}
		setChoice(0, choice);
	}
}
