/*
 * Adds an ADD_DIMENSIONS check box to the base arc dialog, switching between creating dimension
 * markup entities (checked) and plain arc measuring (unchecked). updateMeasureFilter is the shared
 * step: it installs a DimensionPointFilter on the markup bean and aligns the bean's entity class,
 * action mode and measuring state with the box. open registers the dialog as the bean's dimension
 * settings provider. close releases the filter, stops measuring and clears the owning action's
 * tool selection.
 */
package com.melsanor.mrkaction.dialogs;

import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.GUIFactory;
import java.awt.GridLayout;
import com.melsanor.gui.CPanel;
import com.melsanor.markupbean.DimensionSettingsProvider;
import com.melsanor.mrkaction.MarkupDialogSettings;
import com.melsanor.smaction.dialogs.SMVueArcDialog;
import com.melsanor.vueframe.VueFrame;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

public class MrkVueArcDialog extends SMVueArcDialog implements
		MarkupDialogListener, DimensionSettingsProvider {

	/**
	 * Its state picks dimension creation (checked) over base-dialog measuring (unchecked).
	 */
	private CCheckBox addDimensionsBox;

	/**
	 * Owning action: source of the entity class to create and receiver of tool deselection on
	 * close.
	 */
	private MarkupDialogSettings markupAction;

	/**
	 * Built lazily in updateMeasureFilter and released in close.
	 */
	private DimensionPointFilter measureFilter;

	public MrkVueArcDialog(VueFrame frame, MarkupDialogSettings mrk) {
		super(frame, null);
		markupAction = null;
		measureFilter = null;
		markupAction = mrk;
	}

	protected void initComponents() {
		super.initComponents();
		addDimensionsBox = createCheckBox("ADD_DIMENSIONS");
		// Checked by default; a non-edit open re-checks it.
		addDimensionsBox.setSelected(true);
		addDimensionsBox.addActionListener(this);
		CPanel checkBoxPanel = GUIFactory
				.createPanel(new GridLayout(1, 0, 5, 5));
		checkBoxPanel.setTitle(null);
		checkBoxPanel.add((Component) addDimensionsBox);
		// Placed on the content panel, where the angle dialog uses its main panel.
		getContentPanel().add((Component) checkBoxPanel);
	}

	public void setAddDimensions(boolean addDimensions) {
		addDimensionsBox.setSelected(addDimensions);
		// clearSelection is false here, so the bean's entity class and mode stay as they are.
		updateMeasureFilter(false);
	}

	public boolean isAddDimensions() {
		return addDimensionsBox.isSelected();
	}

	public void open() {
		open('B');
	}

	public void open(char mode) {
		super.open();
		// For 'E' the box ends unchecked and disabled, and the re-check below is skipped.
		setMarkupMode(mode);
		if (mode != 'E') {
			addDimensionsBox.setSelected(true);
			updateMeasureFilter(true);
		}
		updateSnapOptions();
		getViewContext().getMarkupBean()
				.setDimensionSettings(this);
	}

	/**
	 * 'E' unchecks and disables the box, then refreshes the filter through setAddDimensions. Other
	 * modes enable the box, and 'C' unchecks it if checked, turning measuring on without touching
	 * the entity class.
	 */
	public void setMarkupMode(char mode) {
		if (mode == 'E') {
			addDimensionsBox.setSelected(false);
			if (addDimensionsBox.isEnabled())
				addDimensionsBox.setEnabled(false);
			setAddDimensions(false);
		} else {
			if (!addDimensionsBox.isEnabled())
				addDimensionsBox.setEnabled(true);
			if (mode == 'C' && isAddDimensions()) {
				addDimensionsBox.setSelected(false);
				updateMeasureFilter(false);
			}
		}
	}

	/**
	 * Base drawing runs only in measuring mode, not while dimensions are added.
	 */
	public void draw() {
		if (!isAddDimensions())
			super.draw();
	}

	protected void handleAction(ActionEvent evt) {
		// A click on the box updates with clearSelection true, so it may set the entity class or
		// abort creation.
		if (evt.getSource() == addDimensionsBox)
			updateMeasureFilter(true);
		else
			super.handleAction(evt);
	}

	/**
	 * Resets the measurement and ensures the filter is the bean's mouse point filter, reinstalling
	 * it if replaced. When checked, measuring stops and, with clearSelection, the bean gets the
	 * action's entity class and mode 'B'. When unchecked, creation in mode 'B' is aborted only
	 * with clearSelection, and measuring starts.
	 */
	private void updateMeasureFilter(boolean clearSelection) {
		resetMeasure(false);
		if (measureFilter == null) {
			measureFilter = new DimensionPointFilter(getViewContext()
					.getMarkupBean());
			measureFilter.setSnapTool(getSnapTool());
			measureFilter.setDialogListener(this);
			getViewContext().getMarkupBean().setMousePointFilter(
					measureFilter);
		} else if (getViewContext().getMarkupBean()
				.getMousePointFilter() != measureFilter)
			getViewContext().getMarkupBean().setMousePointFilter(
					measureFilter);
		if (addDimensionsBox.isSelected()) {
			setMeasuring(false);
			if (clearSelection) {
				getViewContext().getMarkupBean().setMarkupEntityClass(
						markupAction.getEntityClassName());
				getViewContext().getMarkupBean().setActionMode('B');
			}
		} else {
			if (getViewContext().getMarkupBean().getActionMode() == 'B' && clearSelection)
				getViewContext().getMarkupBean().entityCreationAborted();
			setMeasuring(true);
		}
	}

	public void reset() {
		super.resetMeasure(false);
	}

	public void close() {
		close(false);
	}

	/**
	 * Detaches snap tool and listener from the filter before dropping it; creation in mode 'B' is
	 * aborted only when forceAbort is set.
	 */
	public void close(boolean forceAbort) {
		super.close();
		if (measureFilter != null) {
			measureFilter.setSnapTool(null);
			measureFilter.setDialogListener(null);
			measureFilter = null;
		}
		setMeasuring(false);
		markupAction.setToolSelected(false);
		if (forceAbort && getViewContext().getMarkupBean().getActionMode() == 'B')
			getViewContext().getMarkupBean().entityCreationAborted();
	}

	protected boolean isMarkupDialog() {
		return true;
	}

	public void windowClosing(WindowEvent e) {
		// The window close aborts unfinished creation only while dimensions are on.
		close(isAddDimensions());
	}

	protected void handleButton(int stateMask) {
		// Mask 0 resets and, with dimensions on, ends the target's point entry with null, ignoring
		// exceptions. Mask 1 closes like the window, mask 2 opens help, and the rest go to the
		// base dialog.
		switch (stateMask) {
		case 0:
			resetMeasure(false);
			try {
				if (isAddDimensions() && measureFilter != null)
					measureFilter.getTarget().endPoint(null);
			} catch (Exception e2) {
			}
			break;

		case 1:
			close(isAddDimensions());
			break;

		case 2:
			getHelpHandler().showHelp();
			break;

		default:
			super.handleButton(stateMask);
			break;
		}
	}

	/**
	 * Reads the unit for selector 1; the angle dialog uses 0.
	 */
	public int getDimensionUnits() {
		return getCurrentUnit((short) 1);
	}
}
