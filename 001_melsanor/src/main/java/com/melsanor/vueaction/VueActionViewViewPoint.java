/*
 * Sets the view point of a 3D file. A dialog asks for a point, a view matrix is built from it, and
 * a SetViewPointJob is queued on the performer's root job group. The action is enabled only when
 * the performer's file is of type 2 and its hints have bit 0x200000 set, and never on a compare
 * bean.
 */
package com.melsanor.vueaction;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_VIEW;
import com.melsanor.vueaction.dialogs.PointDialog;
import com.melsanor.vuebean.CompareVueBean;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;

/**
 * The action to set the view point of a 3D file.
 * 
 */
public class VueActionViewViewPoint extends VueActionMultiMenu {

	private PAN_CtlPoint viewPoint = null;

	private static final String[] resourceKeys = { "VIEW_VIEWPOINT" };

	public VueActionViewViewPoint() {
		super(null, null, resourceKeys, null);
		setCheckboxes(false);
		setItemView((byte) 0, 1);
		setExclusion(false);
		setCollaborationEventListener(true);
	}

	public void choiceAction(int num) {
		PointDialog pDialog = new PointDialog(getFrame());
		pDialog.setPoint(viewPoint);
		pDialog.show();
		if (pDialog.isConfirmed()) {
			// The confirmed point is kept and becomes the dialog's default the next time, until
			// enableAll resets it.
			viewPoint = pDialog.getPoint();
			HMatrix matrix = new HMatrix();
			matrix.create_vmatrix(viewPoint.x, viewPoint.y, viewPoint.z, 0.0);
			PAN_CtlPoint min = new PAN_CtlPoint();
			PAN_CtlPoint max = new PAN_CtlPoint();
			// The new view carries only the matrix; its extent points are default-constructed.
			PAN_VIEW newView  = new PAN_VIEW(-2, "", min, max);
			newView.setViewMatrix(matrix);
			VueBean performer = getPerformer();
			getPerformer().getRootJobGroup().add(
					new SetViewPointJob(this, "ViewPoint", performer,
							newView));
		}
	}

	public void onFileEvent(VueEvent event) {
		switch (event.getEvent()) {
		case VueEvent.ONACTIVEVIEW:
		// Unlike the views and xrefs actions, a page change also re-evaluates enablement here.
		case VueEvent.ONSETPAGE:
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
		if ((getPerformer() != null) && (getPerformer().getFileInfo() != null)) {
			PAN_CtlFileInfo fileInfo = getPerformer().getFileInfo();
			if ((fileInfo.getType() == 2) &&
					((fileInfo.getHints() & 0x200000) != 0)) {
				// Each enablement check that passes resets the dialog's default view point to (0,
				// 0, 1).
				viewPoint = new PAN_CtlPoint(0.0, 0.0, 1.0);
				setEn = true;
				 if(getPerformer() instanceof CompareVueBean)
                    setEn = false;
			}
		}
		setEnabled(setEn);
	}
}
