package com.melsanor.smaction.dialogs;

import com.melsanor.common.Configuration;
import com.melsanor.common.SMConfiguration;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CChangeListener;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CSlider;
import com.melsanor.gui.CTextComponent;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.vueaction.dialogs.DialogPage;
import com.jgoodies.forms.builder.d;
import com.jgoodies.forms.layout.e;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventObject;

/**
 * The miscellaneous options dialog page.   Note that this is for the 3D only!
 */
public class MiscOptionsPage extends DialogPage implements CChangeListener, ActionListener
{
	private CCheckBox				showAxes;
	private CSlider					axesSizeSlider;
	private CTextField				treeLevelField;
	private CCheckBox				expandOnDemand;
	private CCheckBox				manipulatorAligned;
    private CRadioButton            highlightBoundingBox;
	private CRadioButton			highlightEntity;
	private CCheckBox				walkthroughShowDialog;
	private CCheckBox				walkthroughSaveState;
	private Configuration			configuration;
	private Component				cachedPage			= null;

	/**
	 * Constructor.
	 *
	 * @param parentDlg the parent dialog
	 */
	public MiscOptionsPage(VueBasicDialog parentDlg)
	{
		super(parentDlg);
		buildControls();
	}

	/**
	 * Builds the controls shown on this page.
	 */
	protected void buildControls()
	{
		// The controls are created once here, so getPage and setConfiguration can run in any order
		// without recreating them.
		VueBasicDialog dlg = getDialog();

		//
		// Build-up the DISPLAY panel
		//
		showAxes = dlg.buildCheckBox("SHOW_GLOBAL_AXES");

		axesSizeSlider = GUIFactory.createSlider();

        manipulatorAligned = dlg.buildCheckBox("MANIPALIGNWITHUCS");

        //
    	// Build-up the MODEL TREE panel.
        //
        expandOnDemand = dlg.buildCheckBox("EXPANDONDEMAND");
        expandOnDemand.addActionListener(this);
        
        // This is a placeholder until setConfiguration replaces it with the stored expansion
        // level.
        treeLevelField = GUIFactory.createTextField(Integer.toString(3));
		treeLevelField.setColumns(8);
			
        //
		// Build-up the SELECTION HIGHLIGHTING panel
		//
		CButtonGroup groupSelHighlight = GUIFactory.createButtonGroup();

        highlightBoundingBox = getDialog().buildRadioButton("HIGHLIGHT_BBOX", groupSelHighlight, null);
		highlightEntity = getDialog().buildRadioButton("HIGHLIGHT_ENTITY", groupSelHighlight, null);

        //
        // Build-up the WALKTHROUGH panel
        //
		walkthroughShowDialog = dlg.buildCheckBox("WALKTHROUGH_SHOWDIALOG");
		walkthroughSaveState = dlg.buildCheckBox("WALKTHROUGH_SAVESTATE");
	}

	/**
	 * @inheritDoc
	 */
	public Component getPage()
	{
		// The page is built only once. This also keeps the slider change listener added in this
		// method from being registered twice.
		if(cachedPage != null)
		{
			return cachedPage;
		}

		// construct layout
		e layout =
				new e("6dlu, default:grow, 10dlu, default:grow");
		d builder = new d(layout);
		// The builder starts on the first column of the four-column layout, leaving the 6dlu
		// leading column as an indent.
		builder.i(1);

		//
		// Build-up the DISPLAY panel
		//
		builder.C();

		// Add the panel title
		builder.g(getResource("DISPLAY"));

		// Global axes
		builder.b((Component) showAxes);

		// space
		builder.j();

		// Axes size slider.
		axesSizeSlider.addChangeListener(this);
		// The label and slider are stacked in a single panel so they take up one builder row.
		CPanel pnlAxes = GUIFactory.createPanel(new StackLayout(
				2, 0, 10, 10));
		pnlAxes.add((Component) getDialog().buildLabel("SIZE_OF_AXES"));
		pnlAxes.add((Component) axesSizeSlider);
		builder.b((Component) pnlAxes);

		// space
		builder.j();

		//
    	// Build-up the MODEL TREE panel.
        //
		builder.g(getResource("MODELTREE"));

        // Construct the panel to enter the tree level.
		CPanel panel = GUIFactory.createPanel(new StackLayout(2, 0, 20, 10));
		CPanel txtTreePanel = GUIFactory.createPanel(new StackLayout(2, 0, 10, 10));
		txtTreePanel.add((Component) getDialog().buildLabel("TREELEVEL"));
		txtTreePanel.add((Component) treeLevelField);

        // Add components to the treePanel.
        panel.add((Component) expandOnDemand);
		panel.add((Component) txtTreePanel);

        // Add the pnlTree panel to the main tree panel.
        builder.b((Component) panel);

        // space
        builder.j();

		//
		// Build-up the manipulator panel
		//
		builder.g(getResource("MANIPULATOR"));

        // space
        builder.j();

        builder.b((Component) manipulatorAligned);

		// space
        builder.j();

        //
		// Build-up the SELECTION HIGHLIGHTING panel
		//
		builder.g(getResource("SELECTION_NOACCKEY"));

        // space
        builder.j();

        // bounding box highlighting
		builder.b((Component) highlightBoundingBox);

        // space
        builder.j();

        builder.b((Component) highlightEntity);

		// space
        builder.j();

        //
		// Build-up the WALKTHROUGH panel
		//
		builder.g(getResource("WALKTHROUGH"));

        // space
        builder.j();

		builder.b((Component) walkthroughSaveState);

		// space
		builder.j();

		builder.b((Component) walkthroughShowDialog);

		// space
        builder.j();

		// cache the page for the next time
		cachedPage = builder.B();
		return cachedPage;
	}

	/**
	 * This method sets the read only status.
	 *
	 * @param readOnly <code>true</code> to set to read only, <code>false</code>
	 * to set to NOT read only
	 *
	 */
	public void setReadOnly(boolean readOnly)
	{
		showAxes.setEnabled(!readOnly);
		axesSizeSlider.setEnabled(!readOnly);
        manipulatorAligned.setEnabled(!readOnly);
        expandOnDemand.setEnabled(!readOnly);
		// The tree level stays disabled while expand-on-demand is selected, even when the page is
		// editable. This mirrors actionPerformed and setConfiguration.
		treeLevelField.setEnabled(!readOnly && !expandOnDemand.isSelected());
        highlightBoundingBox.setEnabled(!readOnly);
		highlightEntity.setEnabled(!readOnly);
		walkthroughShowDialog.setEnabled(!readOnly);
		walkthroughSaveState.setEnabled(!readOnly);
	}

	/**
	* Saves settings to Config
	*/
	private void saveSettings()
	{
		SMConfiguration sm = configuration.getSMConfiguration();

		sm.setAxesShow(showAxes.isSelected());
		sm.setAxesSize(axesSizeSlider.getIntValue());
		sm.setManipulatorAlignedWithCurUCS(manipulatorAligned.isSelected());
		sm.setConstructTreeOnDemand(expandOnDemand.isSelected());
		try
		{
			// Text that does not parse leaves the stored tree level unchanged. No error is raised
			// here, because validateProperties is expected to run first.
			sm.setExpandTreeLevel(Integer.valueOf(treeLevelField.getText()).intValue());
		}
		catch(Exception e)
		{
		}
        // Highlight mode 0 is bounding box and 1 is entity, matching the read in setConfiguration.
        // Any non-zero stored value selects the entity option.
        sm.setSelHighlight(highlightBoundingBox.isSelected() ? 0 : 1);

		sm.showWalkthroughDialog(walkthroughShowDialog.isSelected());
		sm.saveWalkthroughState(walkthroughSaveState.isSelected());

	}

	/**
	 * Sets the configuration.
	 *
	 * @param aCfg A configuration object.
	 */
	public void setConfiguration(Configuration aCfg)
	{
		configuration = aCfg;
		SMConfiguration sm = configuration.getSMConfiguration();

		showAxes.setSelected(sm.isAxesShow());
		// The range is set before the value, so a stored size up to the configured maximum is not
		// clamped by an earlier range.
		axesSizeSlider.setIntRange(0, sm.getAxesMaximumSize());
		axesSizeSlider.setIntValue(sm.getAxesSize());

		boolean alignedWithUCS = sm.isManipulatorAlignedwithCurUCS();
		manipulatorAligned.setSelected(alignedWithUCS);

		//
		// build-up the model tree flags
		//
		boolean constructOnDemand = sm.isConstructTreeOnDemand();
		expandOnDemand.setSelected(constructOnDemand);
		int treelevel = sm.getExpandTreeLevel();
		treeLevelField.setText(treelevel + "");
		// Expand-on-demand overrides the fixed level, so the field is disabled whenever on-demand
		// is stored as selected.
		treeLevelField.setEnabled(!constructOnDemand);

        // set the highlight type
        if(sm.getSelHighlight() == 0)
            highlightBoundingBox.setSelected(true);
        else
		    highlightEntity.setSelected(true);

		// set the walkthrough flags
		walkthroughShowDialog.setSelected(sm.isWalkthroughDialogShowing());
		walkthroughSaveState.setSelected(sm.isWalkthroughSaveStateEnabled());
	}

	/**
	 * @inheritDoc
	 */
	public String getName()
	{
		return getResource("MISCELLANEOUS");
	}

	/**
	 * @inheritDoc
	 */
	public String getTitle()
	{
		return getResource("3D-MISCELLANEOUS");
	}

	/**
	 * This method validates the settings in the GUI. Is issues any
	 * warnings when necessary.
	 *
	 * @return true if all is good
	 */
	public boolean validateProperties()
	{
		// Assume we will fail.
		boolean failed = true;

		try
		{
			// Try to get and validate the tree expansion level.
			int treeLevel = Integer.valueOf(treeLevelField.getText()).intValue();
			// Only integers from 0 to 19 inclusive pass. For example, "19" is accepted, while
			// "20", "-1" or "abc" leave failed true.
			if((treeLevel < 20) && (treeLevel > -1))
				failed = false;
		}
		catch(NumberFormatException nf)
		{
		}

		if(failed)
		{
			// The warning is shown with the range arguments, and focus moves to the tree level
			// field so the user can correct it.
			showValidationError("ENTERRANGEINT", new String[]
			{"1", "20"}, treeLevelField);
			return false;
		}

		return true;
	}

	/**
	 * Shows warnings in the options dialog and sets focus to the problematic
	 * textfield.
	 *
	 * @param message The message tag.
	 * @param args The arguments to the message tag.
	 * @param focusField The textfield requiring focus.
	 */
	private void showValidationError(String message, Object[] args, CTextComponent focusField)
	{
		// A null message shows nothing and skips the focus change.
		if(message != null)
		{
			getDialog().showWarning(message, args);
			if(focusField != null)
			{
				focusField.requestFocus();
				focusField.selectAll();
			}
		}
	}

	/**
	 * This method updates the properties with the new settings.
	 */
	public void updateProperties()
	{
		saveSettings();
	}

	/**
	 * Updates the axes size in the configuration based on the slider state.
	 */
	public void stateChanged(EventObject event)
	{
		// The axes size is written to the configuration as soon as the slider moves, not only when
		// updateProperties runs.
		if(event.getSource() == axesSizeSlider)
		{
			Configuration cfg = this.configuration;
			cfg.getSMConfiguration().setAxesSize(axesSizeSlider.getIntValue());
		}
	}

	/**
	 * Handles actions performed on the GUI, to take action when an event requires it.
	 * @param actionEvent the event that occurred
	 */
	public void actionPerformed(ActionEvent actionEvent)
	{
		if(actionEvent.getSource() == expandOnDemand)
		{
			// Keeps the tree level field enabled only while expand-on-demand is cleared.
			treeLevelField.setEnabled(!expandOnDemand.isSelected());
		}
	}
}
