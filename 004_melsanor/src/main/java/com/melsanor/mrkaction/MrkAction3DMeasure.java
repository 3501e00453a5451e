/*
 * Drives the 3D measuring menu. Item 0 is the parent "Measure" toggle and items 1–5 map to dialog
 * modes 0–4, so a menu index is always the dialog index plus one. choiceAction opens, retargets or
 * closes a single MrkVueMeasureDialog. openDialog creates that dialog lazily and wires it as
 * dialog, change and hotspot listener. onDialogClosing unwires it and drops the reference. File,
 * markup, view and model events either close the dialog, recompute the enabled state, or forward
 * work such as painting and selection changes to the open dialog.
 */
package com.melsanor.mrkaction;

import com.melsanor.gui.CChangeListener;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.mrkaction.dialogs.MrkVueMeasureDialog;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vueframe.hotspot.HotSpotListener;
import com.melsanor.vueframe.hotspot.HotSpotManager;

import java.awt.Graphics;
import java.util.EventObject;

/**
 * Measure Action.
 */
public class MrkAction3DMeasure extends MrkActionMultiMenu implements CChangeListener, HotSpotListener {

	private static final String markupMeasurementKey = "MARKUP_MEASUREMENT"; //$NON-NLS-1$
	/**
	 * entityNames and menuLabels run in parallel: position 0 is the parent item and positions 1–5
	 * are the measurement kinds; stateChanged relies on menuLabels.length to clear every kind
	 * item.
	 */
	private static final String[] entityNames = { "ENTITIES_MEASURE_3D", //$NON-NLS-1$
		"SMVIEW_MEASURE_DISTANCE", //$NON-NLS-1$
		"SMVIEW_MEASURE_ANGLE", //$NON-NLS-1$
		"SMVIEW_MEASURE_ARC", //$NON-NLS-1$
		"SMVIEW_MEASURE_MINDISTANCE", //$NON-NLS-1$
		"SMVIEW_MEASURE_VERTEX", //$NON-NLS-1$
	};
	private static final String[] menuLabels = {"Measure", "Distance", "Angle", "Arc", "MinDistance", "Vertex"}; //$NON-NLS-1$ //$NON-NLS-7$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

	private MrkVueMeasureDialog measureDialog = null;
	/**
	 * Holds a 0-based dialog mode kept across closes, so reopening from the parent item restores
	 * it; for example 1 (Angle) re-checks menu item 2.
	 */
	private int lastSelectedIndex = 0;


	/**
	 * Constructor.
	 */
	public MrkAction3DMeasure() {

		super(markupMeasurementKey, null, null, entityNames, menuLabels);
		setCheckboxes(true);
		setViewListener(true);
		setMarkupListener(true);
		setModelListener(true);

	}

	@Override
	public void onFileEvent(VueEvent e) {
		super.onFileEvent(e);
		switch (e.getEvent()) {
		case 1:
			MarkupBean mb = getMarkupBean();
			// A missing markup bean counts as not walkthrough; this event only disables and never
			// enables.
			boolean isWalkthrough = (mb == null) ? false : Boolean.TRUE.equals(mb.getProperty("WALKTHROUGH")); //$NON-NLS-1$
			if (isWalkthrough) {
				setEnabled(false);
			}
			break;
		// Events 6 and 19 both close any open dialog and disable the action.
		case 6:
		case 19:
			closeDialog();
			setEnabled(false);
			break;
		case 18:
			// The enabled state follows the markup bean's presence, and the dialog is closed in
			// both cases.
			if (getMarkupBean() == null) {
				setEnabled(false);
			} else {
				setEnabled(true);
			}
			closeDialog();
			break;
		default:
			break;
		}
	}

	@Override
	public void choiceAction(int index) {

		boolean lockFlag = isInClbModeAndViewLocked();

		// getChoice reports the checkbox state after the click, so true means the item was just
		// checked.
		if (getChoice(index)) {
			// new selection
			if (index == 0) {
				// Parent item checked: reopen in the remembered mode and check its item; with
				// lastSelectedIndex 3 this opens MinDistance and checks item 4.
				openDialog(lockFlag, lastSelectedIndex);
				setChoice(lastSelectedIndex + 1, true);
			} else {
				openDialog(lockFlag, index - 1);
			}
		} else {
			// Unchecking clears the active mode's item first; unchecking the parent or the active
			// mode closes the dialog, while any other item switches the dialog to that mode.
			setChoice(measureDialog.getSelectedIndex() + 1, false);
			if (index == 0 || index == measureDialog.getSelectedIndex() + 1) {
				closeDialog();
			} else {
				measureDialog.setSelectedIndex(index - 1, lockFlag);
			}
		}
	}

	private void openDialog(boolean lockFlag, int index) {
		// The dialog and its listeners are created only on first use; later calls just retarget
		// the mode and re-show it if hidden.
		if (measureDialog == null) {
			measureDialog = new MrkVueMeasureDialog(this.getFrame());

			addDialogListener(measureDialog);
			measureDialog.addChangeListener(this);
			HotSpotManager hotSpotManager = this.getHotSpotManager();
			if (hotSpotManager != null) {
				hotSpotManager.addHotSpotListener(this);
			}
			measureDialog.open(lockFlag, index);
		} else {
			measureDialog.setSelectedIndex(index, lockFlag);
			if (!measureDialog.isShowing()) {
				measureDialog.show();
			}
		}

		// Reports operation code 2 for feature 8 and checks the parent item so the menu reflects
		// an open dialog.
		notifyOperationChanged(2, getFeature());
		setChoice(0, true);
	}

	@Override
	protected void onDialogClosing() {
		MarkupBean markupBean = getMarkupBean();
		// In action mode 'A' an entity may be half created, so it is aborted before the dialog
		// goes away.
		if (markupBean != null && markupBean.getActionMode() == 'A') {
			markupBean.entityCreationAborted();
		}

		// The mode must be read before the reference is cleared below; its item and the parent
		// item are then unchecked.
		lastSelectedIndex = measureDialog.getSelectedIndex();
		setChoice(lastSelectedIndex + 1, false);
		setChoice(0, false);
		HotSpotManager hotSpotManager = this.getHotSpotManager();
		if (hotSpotManager != null) {
			hotSpotManager.removeHotSpotListener(this);
		}
		// Clearing the reference makes the next openDialog build a new dialog and re-add the
		// hotspot listener removed above.
		measureDialog = null;

		notifyOperationChanged(3, getFeature());

	}

	private void closeDialog() {
		if (measureDialog != null) {
			measureDialog.close();
		}
	}

	public void stateChanged(EventObject e) {

		if (measureDialog == null) {
			return;
		}

		// Clears every kind item, lets the dialog handle the change, then checks only the mode the
		// dialog now reports.
		for (int i = 1; i < menuLabels.length; i++) {
			setChoice(i, false);
		}
		measureDialog.stateChanged(e);
		setChoice(measureDialog.getSelectedIndex() + 1, true);
		return;
	}

	public void onMarkupEvent(MarkupEvent e) {
		if (getMarkupBean() == null) {
			return;
		}
		// Walkthrough overrides every markup event: the dialog closes and the action is disabled.
		boolean isWalkthrough = Boolean.TRUE.equals(getMarkupBean().getProperty("WALKTHROUGH")); //$NON-NLS-1$

		if (isWalkthrough) {
			closeDialog();
			setEnabled(false);
		} else if (e.getEvent() == MarkupEvent.ONMODECHANGED) {
			// Enabled only when markup is visible, an active markup exists and is visible, and the
			// active layer is absent or visible.
			boolean enable = getPerformer().isMarkupVisible()
					&& getMarkupBean().getActiveMarkup() != null
					&& getMarkupBean().getActiveMarkup().isVisible()&&(getMarkupBean().getActiveMarkupLayer()==null||getMarkupBean().getActiveMarkupLayer().isVisible());
			setEnabled(enable);
			if (!enable) {
				closeDialog();
			} else {
				// The mode-change event carries the new action mode as a Character.
				char actionMode = ((Character) (e.getParameter())).charValue();
				if (measureDialog != null && measureDialog.isVisible()) {
					measureDialog.onActionModeChanged(actionMode);
				}
				super.onMarkupEvent(e);
			}
		} else if (e.getEvent() == MarkupEvent.ONACTIVEMARKUPCHANGED || e.getEvent() == MarkupEvent.ONMARKUPCHANGED) {
			boolean enable = true;
			if (!getMarkupBean().getActiveMarkup().isVisible()) {
				enable = false;
			} else {
				if (getMarkupBean().getActiveMarkupLayer() != null) {
					if (!getMarkupBean().getActiveMarkupLayer().isVisible()) {
						enable = false;
					}
				}
			}
			// The visibility result is pushed to an open dialog as well as to the action.
			if (measureDialog != null && measureDialog.isVisible()) {
				measureDialog.onActiveMarkupChanged(e);
				measureDialog.setEnabled(enable);
			}
			setEnabled(enable);
		} else if (e.getEvent() == 8) {
			// Event 8 markup input goes only to a visible dialog and is not passed to the
			// superclass.
			if (measureDialog != null && measureDialog.isVisible()) {
				measureDialog.onMarkupInput(e);
			}

		} else if (e.getEvent() == MarkupEvent.ONCANCEL) {
			closeDialog();
		} else {
			super.onMarkupEvent(e);
		}
	}

	@Override
	public void unregister() {
		super.unregister();
	}

	protected MrkVueMeasureDialog getMeasureDialog() {
		return measureDialog;
	}

	@Override
	public void onViewEvent(VueEvent e) {
		switch (e.getEvent()) {
		case VueEvent.ONREFRESHED: {
			// paint the measurement overlay
			if (getMeasureDialog() != null && getMeasureDialog().isShowing()) {
				// The overlay is painted only when the refresh event supplies a Graphics.
				if (e.getParameter() instanceof Graphics) {
					getMeasureDialog().draw((Graphics) e.getParameter());
				}
			}
			break;
		}
		default:
			super.onViewEvent(e);
		}

	}

	@Override
	protected int getFeature() {
		return 8;
	}

	@Override
	protected void onConflictOpInvoked(int feature) {
		this.closeDialog();
	}

	@Override
	protected void onConflictOpPerforming(int feature) {
		// Conflicting feature 29 also disables the action; every conflicting operation closes the
		// dialog.
		if (feature == 29) {
			this.setEnabled(false);
		}
		this.closeDialog();
	}

	@Override
	protected void setEnabledByCurrentState() {
		if (!getPerformer().isMarkupVisible()) {
			this.setEnabled(false);
		} else {
			super.setEnabledByCurrentState();
		}
	}

	@Override
	public void onModelEvent(VueModelEvent e) {
		// Outside a 3D page model events are ignored; while the dialog shows, only types 21, 9 and
		// 3 are routed to it and nothing reaches the superclass.
		if (getPerformer() == null || !getPerformer().is3dPage()) {
			return;
		}

		if (measureDialog != null && measureDialog.isShowing()) {
			switch (e.getType()) {
			case 21:
				measureDialog.onCoordinateSystemChanged();
				break;
			case 9:
				measureDialog.onSelectionChanged();
				break;
			case 3:
				measureDialog.onEntityChanged();
				break;
			default:
				break;
			}
		} else {
			super.onModelEvent(e);
		}
	}

	@Override
	public void onMarkupEvent(VueEvent e) {
		switch (e.getEvent()) {
		case VueEvent.ONENTERMARKUPMODE:
			if (getPerformer().is3dPage()) {
				// A clipper is created only once per markup bean, on entering markup mode on a 3D
				// page.
				if (getMarkupBean().getProperty("VueClipper") == null) { //$NON-NLS-1$
					getMarkupBean().setProperty("VueClipper", new MrkVueClipper(getFrame())); //$NON-NLS-1$
				}
			}
			break;
		case VueEvent.ONEXITMARKUPMODE:
			closeDialog();
			break;
		default:
			break;
		}
		super.onMarkupEvent(e);
	}

	private Vue3DController get3DController() {
		return getFrame().getActiveView().getModel().getController().get3DController();
	}

	public String getEntityClassName() {
		// Empty when no dialog is open.
		String entityClassName = "";
		if (measureDialog != null) {
			entityClassName = measureDialog.getEntityClassName();
		}
		return entityClassName;
	}

	@Override
	protected void setEnabled(boolean b) {
		// A missing or read-only active layer forces false whatever the caller passes; every
		// enable call in this class goes through here.
		if (getMarkupBean() != null && (getMarkupBean().getActiveMarkupLayer() == null || getMarkupBean().getActiveMarkupLayer().isReadOnly())) {
			b = false;
		}
		super.setEnabled(b);
	}

	public void onHotSpotEvent() {
		// A hotspot event resets the open dialog's measurement.
		if (this.measureDialog != null) {
			measureDialog.reset();
		}
	}

	private HotSpotManager getHotSpotManager() {
		return (HotSpotManager) this.getFrame().getFrameProperty("HOTSPOT_MANAGER");
	}
}
