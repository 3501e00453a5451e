package com.melsanor.smaction;

import com.melsanor.graphics.CursorFactory;
import com.melsanor.gui.CButtonMenu;
import com.melsanor.smaction.mouseTools.MouseTool;
import com.melsanor.smaction.mouseTools.MouseToolZoomBox;

public final class SMActionZoomBox extends com.melsanor.smaction.SMActionAbstractMouseMode
{
	/**
	 * Adds an 'action context' to this action
	 *
	 * @param context      the context to use
	 * @param contextAttrs the attrs of the context
	 */
	public void addViewToContext(Object context, java.lang.String contextAttrs)
	{
		super.addViewToContext(context, contextAttrs);

		// The popup default item key is built as SMVIEW_ followed by the mode key.
		if (context instanceof CButtonMenu)
			setButtonPopupDefaultItem((CButtonMenu) context, new StringBuffer().append("SMVIEW_").append(getModeKey()).toString());
	}

	/**
	 * Creates the MouseTool
	 *
	 * @return the created mouse tool
	 */
	protected MouseTool createMouseTool()
	{
		MouseTool mtMouse = new MouseToolZoomBox(getFrame());

		mtMouse.setDefaultCursor(CursorFactory.getCursor(30));
		return mtMouse;
	}

	/**
	 * Informs this mode that it has been selected (or deselected
	 * depending on the parameter choice)
	 *
	 * @param choice true if selected
	 */
	protected void applyChoice(boolean choice)
	{
		super.applyChoice(choice);

		// While the mode is selected, the zoom box tool also listens to view events; it is removed
		// on deselect only if the current tool is still a zoom box.
		if (choice)
			getPerformer().getVueEventBroadcaster().addViewListener((MouseToolZoomBox) getMouseTool());
		else {
			MouseTool tool = getMouseTool();

			if (tool != null && tool instanceof MouseToolZoomBox)
				getPerformer().getVueEventBroadcaster().removeViewListener((MouseToolZoomBox) tool);
		}
	}
}
