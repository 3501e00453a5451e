/*
 * Zoom in and out menu action that scales the 3D controller's view extents, acting only on 3D
 * pages. Zoom in multiplies the range by 2/3. Zoom out multiplies it by 1.5 and applies the result
 * only if the rounded zoom stays positive. A key listener built in the constructor is added to the
 * active bean's client area in register and removed in unregister. While contexts are added it
 * keeps the menu whose text matches the localized zoom label, and setEnabled passes the enabled
 * state on to every menu context.
 */
package com.melsanor.smaction;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.gui.CMenu;
import com.melsanor.util.Resources;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.event.VueEvent;

import java.awt.event.KeyListener;
import java.util.Enumeration;

/**
 * Zoom in/out action
 */
public final class SMActionZoomMod extends com.melsanor.vueaction.VueActionMultiMenu
{
	/**
	 * Labels and ids are parallel arrays indexed by ZOOM_IN and ZOOM_OUT.
	 */
	private static final String[] itemLabels = {"In", "Out"};

	private static final String[] itemIds = {"SMVIEW_ZOOMIN", "SMVIEW_ZOOMOUT"};

	public static final int ZOOM_IN = 0;
	public static final int ZOOM_OUT = 1;
	public static final int NO_ZOOM = -1;

	private static final int[] choiceValues = {ZOOM_IN, ZOOM_OUT, NO_ZOOM};

	private java.awt.event.KeyListener keyListener = null;

	private CMenu zoomMenu = null;

	/** Creates a new instance of SMActionZoomMod */
	public SMActionZoomMod()
	{
		super(null, itemIds, itemLabels);

		setItemView((byte) 2, 3);

		// A single listener instance is created so that unregister removes the same object
		// register added.
		keyListener = new ZoomKeyListener(this);

		setCollaborationEventListener(true);
	}

	/**
	 * Returns a 3-element object array for a load of a menu
	 *
	 * @param sText   the text to load
	 * @return an object array containing the text, bitmap, and options
	 */
	private final Object[] loadParts(String sText)
	{
		// The frame resource string is split in order into text, icon (loaded from a path) and
		// options, each read with nextPart.
		Object[] ret = new Object[3];
		Object obj = null;
		StringBuffer buf = Resources.loadFrameStringBuffer(sText);

		ret[0] = Resources.nextPart(buf);
		ret[1] = getIconFromPath(Resources.nextPart(buf));
		ret[2] = Resources.nextPart(buf);
		return ret;
	}

	private final String loadText(String sText)
	{
		// Only the text part is kept.
		Object[] obj = loadParts(sText);

		return (String) obj[0];
	}

	/**
	 * @see com.melsanor.vueaction.VueAction#addViewToContext(Object, String)
	 */
	public void addViewToContext(Object context, String contextAttrs)
	{
		if (context instanceof CMenu) {
			CMenu mn = (CMenu) context;
			// The resource key resolves to a text id, which is then localized and compared with
			// the menu's text.
			String sZoom = loadText("IDS_SMVIEW_ZOOM");
			String sText = Resources.getText(sZoom);

			if (mn.getText().equals(sText))
				zoomMenu = mn;
		}
		super.addViewToContext(context, contextAttrs);
	}


	/**
	 * @see com.melsanor.vueaction.VueAction#register()
	 */
	public void register()
	{
		super.register();

		// Assumes the frame has an active bean with a client area at registration time.
		getFrame().getActiveBean().getClientArea().addKeyListener(keyListener);
	}

	/**
	 * @see com.melsanor.vueaction.VueAction#unregister()
	 */
	public void unregister()
	{
		super.unregister();

		// The frame and client area are checked before the listener is removed.
		if (getFrame() != null && getFrame().getActiveBean().getClientArea() != null)
			getFrame().getActiveBean().getClientArea().removeKeyListener(keyListener);
	}

	/**
	 * @see VueActionMultiMenu#choiceAction(int)
	 */
	public void choiceAction(int nChoice)
	{
		// Does nothing off 3D pages; any choice other than in or out is ignored.
		if (getPerformer() != null && getPerformer().is3dPage())
			switch (nChoice) {
				case ZOOM_IN:
					zoomIn();
					break;
				case ZOOM_OUT:
					zoomOut();
					break;
			}
	}

	private final Vue3DController getVue3DController()
	{
		return getPerformer().getController().get3DController();
	}

	/**
	 * Zooms into the model by a increment
	 */
	private void zoomIn()
	{
		PAN_CtlRange range = getVue3DController().getViewExtents(null);

		// Shrinks the visible range, for example an extent of 300 to 200.
		range.scale(0.6666666666666667);    // zoom in

		getVue3DController().setViewExtents(range);
	}

	/**
	 * Zooms out
	 */
	private void zoomOut()
	{
		PAN_CtlRange range = getVue3DController().getViewExtents(null);

		// Grows the range, for example 200 to 300.
		range.scale(1.5);            // zoom out

		// Adding 0.5 and truncating rounds a non-negative zoom to the nearest integer; for
		// example, 0.4 becomes 0 and the zoom out is rejected, while 0.5 becomes 1 and it is
		// applied.
		int minZoom = (int) (getVue3DController().getZoom(range) + 0.5);

		if (minZoom > 0)
			getVue3DController().setViewExtents(range);
	}

	/**
	 * @see VueAction#onFileEvent(VueEvent)
	 */
	public void onFileEvent(VueEvent event)
	{
		// An active-view change only re-evaluates the enabled state and is not passed to the base
		// class.
		if (event.getEvent() == VueEvent.ONSETTINGFILE)
			setEnabled(false);
		else if (event.getEvent() == VueEvent.ONACTIVEVIEW)
			setEnabledByCurrentState();
		else
			super.onFileEvent(event);
	}

	/**
	 * @see VueAction#setEnabled(boolean)
	 */
	protected void setEnabled(boolean state)
	{
		super.setEnabled(state);

		// The enabled state is also passed on to every CMenu context, so whole zoom menus grey out
		// with the action.
		Enumeration enumeration = getContexts();
		while (enumeration.hasMoreElements()) {
			Object context = enumeration.nextElement();

			if (context instanceof CMenu)
				((CMenu) context).setEnabled(state);
		}
	}
}
