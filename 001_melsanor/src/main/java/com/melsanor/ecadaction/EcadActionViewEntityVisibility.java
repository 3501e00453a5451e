/*
 * Adds a menu action that opens a new entity visibility dialog each time it is chosen. It
 * re-evaluates its enabled state on view activation and disables itself while a file is being set.
 */
package com.melsanor.ecadaction;

import com.melsanor.ecadaction.dialogs.EntityVisibilityDialog;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.event.VueEvent;

public class EcadActionViewEntityVisibility extends VueActionMultiMenu
{
	private static final String[] entityVisibilityMenuIds = 
	{
		"ECAD_VIEW_ENTITY_VISIBILITY"
	};
	
	public EcadActionViewEntityVisibility()
	{
		super(null, null, entityVisibilityMenuIds, null);
		setItemView((byte) 0, 3);		
	}
	
	public void choiceAction(int choiceIndex)
	{
		System.out.println("show dialog");
		// No reference to the dialog is kept, so this action neither closes nor tracks it.
		EntityVisibilityDialog dialog = new EntityVisibilityDialog(getFrame());
		dialog.show();
	}
	
	public void onFileEvent(VueEvent event)
	{
		switch (event.getEvent())
		{
		case VueEvent.ONACTIVEVIEW:
			setEnabledByCurrentState();
			break;
		case VueEvent.ONSETTINGFILE:
			setEnabled(false);
			break;
		}
	}
}
