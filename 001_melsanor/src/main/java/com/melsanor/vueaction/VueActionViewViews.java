/*
 * Lets the user pick one of the file's named views. The dialog is filled with the performer's
 * views and the current view is preselected. A confirmed choice is queued as a SetViewsJob on the
 * root job group. Any exception on the way is reported through Messages.error instead of
 * propagating to the menu.
 */
package com.melsanor.vueaction;

import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_VIEW;
import com.melsanor.util.Messages;
import com.melsanor.vueaction.dialogs.ViewSelectDialog;
import com.melsanor.vuebean.CompareVueBean;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueFileListener;

/**
 * The action to set the sheet view in native drawing files.
 * 
 * <code>VueActionViewViews</code> prompts the user to select a view, then uses
 * Vue to set the view.
 * 
 */
public class VueActionViewViews extends VueActionMultiMenu implements VueFileListener {

	private static final String[] resourceKeys = { "VIEW_VIEWS" };

	public VueActionViewViews() {
		super(null, null, resourceKeys, null);
		setItemView((byte) 0, 3);
		setCheckboxes(false);
		setExclusion(false);
		setCollaborationEventListener(true);
	}

	public void choiceAction(int num) {
		try {
			PAN_VIEW[] views = getPerformer().getViewNames();
			PAN_VIEW currentView = getPerformer().getView();
			ViewSelectDialog vDialog = new ViewSelectDialog(getFrame());
			vDialog.setViews(views);
			vDialog.selectView(currentView);
			vDialog.show();
			if (vDialog.isConfirmed()) {
				PAN_VIEW currView = vDialog.getSelectedView();
				// The job receives both the selected view object and its index in the dialog's
				// list.
				int selView = vDialog.getSelectedViewIndex();
				VueBean performer = getPerformer();
				getPerformer().getRootJobGroup().add(
						new SetViewsJob(this, "Set View", performer,
								currView, selView));

			}

		} catch (Exception e) {
			Messages.error("Failed to set view", e);
		}

	}

	public void onFileEvent(VueEvent event) {
		switch (event.getEvent()) {
		case VueEvent.ONACTIVEVIEW:
			setEnabledByCurrentState();
			break;
		// Switching or closing a file disables the action until the next active-view event
		// re-evaluates it.
		case VueEvent.ONSETTINGFILE:
		case VueEvent.ONCLOSEFILE:
			setEnabled(false);
			break;
		}
	}

	protected void enableAll() {
		boolean setEn = false;
		// The action is enabled only for a type 2 file that lists at least one view, and not on a
		// compare bean; a null or empty view array leaves it disabled.
		PAN_CtlFileInfo fileInfo = getPerformer().getFileInfo();
		if ((fileInfo != null)
				&& (fileInfo.getType() == 2)) {
			PAN_VIEW[] views = getPerformer().getViewNames();
			if ((views != null) && (views.length > 0)) {
				setEn = true;
				 if(getPerformer() instanceof CompareVueBean)
                    setEn = false;
			}
		}
		setEnabled(setEn);
	}
}
