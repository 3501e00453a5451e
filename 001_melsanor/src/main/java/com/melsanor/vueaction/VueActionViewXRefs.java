/*
 * Lets the user change the states of a file's xrefs. The current states are loaded into a dialog
 * and, when confirmed, the edited array is queued as a SetXRefsJob on the performer's root job
 * group. Enablement follows the same rule as the views action: a type 2 file with at least one
 * xref, not shown in a compare bean.
 */
package com.melsanor.vueaction;

import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_XREF;
import com.melsanor.vueaction.dialogs.XrefSelectDialog;
import com.melsanor.vuebean.CompareVueBean;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;

/**
 * The action to set the xrefs state in native drawing files.
 * 
 * <code>VueActionViewXRefs</code> prompts the user to select xrefs states, then uses
 * Vue to set the xref states.
 * 
 */
public class VueActionViewXRefs extends VueActionMultiMenu  {

	private static final String[] resourceKeys = { "VIEW_XREFS" };

	public VueActionViewXRefs() {
		super(null, null, resourceKeys, null);
		setItemView((byte) 0, 3);
		setCheckboxes(false);
		setExclusion(false);
		setCollaborationEventListener(true);
	}

	public void choiceAction(int num) {
		
			PAN_XREF[] xrefs = getPerformer().getXRefsState();
			XrefSelectDialog xDialog = new XrefSelectDialog(getFrame());
			xDialog.setXrefs(xrefs);
			xDialog.show();
			// On cancel, nothing is queued and the performer's xref states stay as they were.
			if (xDialog.isConfirmed()) {
				PAN_XREF[] newXrefs = xDialog.getXrefs();
				VueBean performer = getPerformer();
				getPerformer().getRootJobGroup().add(new SetXRefsJob(this, "Set XRefs State", performer,
						newXrefs));
			}
	}

	public void onFileEvent(VueEvent event) {
		switch (event.getEvent()) {
		case VueEvent.ONACTIVEVIEW:
			setEnabledByCurrentState();
			break;
		case VueEvent.ONSETTINGFILE:
		case VueEvent.ONCLOSEFILE:
			setEnabled(false);
			break;
		}
	}

	protected void enableAll() {
		boolean setEn = false;
		PAN_CtlFileInfo fileInfo = getPerformer().getFileInfo();
		if ((fileInfo != null)
				&& (fileInfo.getType() == 2)) {
			// The xref states are fetched here only to test that the array is non-empty.
			PAN_XREF[] xrefs = getPerformer().getXRefsState();
			if ((xrefs != null) && (xrefs.length > 0)) {
				setEn = true;
				 if(getPerformer() instanceof CompareVueBean)
                    setEn = false;
			}
		}
		setEnabled(setEn);
	}
}
