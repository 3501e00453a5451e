/*
 * Drives a checkbox menu of measurement tools, where entry 0 is a heading and entries 1 to 5 map
 * to dialog panels 0 to 4. Selecting an entry builds the MeasureDialog2 on first use and wires a
 * MeasureCallback as both the dialog's selection callback and the snapping-layer mouse listener.
 * It then shows the matching panel. Tab changes in the dialog come back through stateChanged,
 * which keeps the checked entry and the mouse listeners in step. Opening broadcasts operation
 * state 2 and closing broadcasts state 3, both under feature 23. File, view and markup events
 * close the dialog and recheck whether the minimum distance entry may be enabled.
 */
package com.melsanor.vueaction;

import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.gui.CChangeListener;
import com.melsanor.vueaction.dialogs.AngleDialog;
import com.melsanor.vueaction.dialogs.AreaDialog;
import com.melsanor.vueaction.dialogs.ArcDialog;
import com.melsanor.vueaction.dialogs.BaseMeasurePanel;
import com.melsanor.vueaction.dialogs.DistancePanel;
import com.melsanor.vueaction.dialogs.MeasureCallback;
import com.melsanor.vueaction.dialogs.MeasureDialog2;
import com.melsanor.vueaction.dialogs.MinDistancePanel;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.VueMouseToolManager;
import com.melsanor.vuebean.event.VueEvent;

import java.awt.event.MouseListener;
import java.util.EventObject;

public class VueActionAnalysisMeasure extends VueActionMultiMenu implements MeasureAction, CChangeListener
{  
	private static final String measureFeatureName = "ECAD_VIEW_MEASURE";
	/**
	 * Parallel arrays: index 0 is the heading entry, and index i for i of 1 or more is the entry
	 * shown by panel i - 1.
	 */
	private static final String[] measureNames = new String[]{"Measure","Distance","Area","Angle","Arc","MinDistance"};
	private static final String[] measureResourceKeys = new String[]{"VIEW_MEASURE_","VIEW_MEASURE_DISTANCE","VIEW_MEASURE_AREA","VIEW_MEASURE_ANGLE","VIEW_MEASURE_ARC","VIEW_MEASURE_MIN_DISTANCE"};
	/**
	 * Menu entry indexes, each one above the matching panel index in the dialog.
	 */
	private static final int MODE_DISTANCE = 1;
	private static final int MODE_AREA     = 2;
	private static final int MODE_ANGLE    = 3;
	private static final int MODE_ARC      = 4;
	private static final int MODE_MIN_DISTANCE = 5;
	private static final int NO_CHOICE     = -1;
	  
	private MeasureDialog2 measureDialog;
	private MouseListener customMouseListener = null;
	private MeasureCallback measureListener = null;
	/**
	 * Menu index of the checked measure entry, or NO_CHOICE when none is checked.
	 */
	private int currentChoice = NO_CHOICE;
	/**
	 * Panel index, not menu index, to show next. It is kept across closes so that checking the
	 * heading entry reopens the last panel.
	 */
	private int lastChoice = 0;



	/**
	 * The view and markup flags must be set here, before register, because addEventListeners reads
	 * them to decide which broadcasters to join.
	 */
	public VueActionAnalysisMeasure()
	{
		super(null, measureResourceKeys, measureNames);
		setCheckboxes(true);
		setViewListener(true);
		setMarkupListener(true);
	}


	/**
	 * Called when the user selects one of the measure entries. Opens the dialog on the selected panel, or closes it when
	 * the entry was unchecked.
	 * 
	 * @param index
	 *          the index of the new selection
	 * @see #setChoice(int value, boolean status)
	 * @see #getChoice(int value)
	 */
	public void choiceAction(int index)
	{
		// Unchecks the previous entry first, then takes the clicked entry only if it is now
		// checked. Example: checking Area (index 2) gives currentChoice 2 and lastChoice 1, the
		// Area panel. Checking the heading (index 0) leaves lastChoice unchanged, so the last
		// panel is reopened.
		setChoice(currentChoice,false);
		currentChoice = getChoice(index) ? index : NO_CHOICE;
		if (currentChoice > 0)
			lastChoice = currentChoice-1; // -1 is to remove the Measure option which is acting as a heading.
		
		if (currentChoice == NO_CHOICE)
			closeDialog();
		else
			openDialog(lastChoice, false);
	}

	/**
	 * Old listeners are removed first. If minimum distance mode is checked and its panel is
	 * active, the panel's snap listener is set as the mouse listener; otherwise the
	 * MeasureCallback gets both mouse and motion events.
	 */
	private void applyMouseListeners()
	{
		VueMouseToolManager mouseToolManager = getMouseToolManager();
		removeMouseListeners(mouseToolManager);
		
		customMouseListener = null;
		
		if (currentChoice == MODE_MIN_DISTANCE)
		{
			BaseMeasurePanel activePanel = measureDialog.getActivePanel();
			
			if (activePanel instanceof MinDistancePanel)
				customMouseListener = ((MinDistancePanel)activePanel).getSnapListener();
		}
			
		if (customMouseListener != null)
			mouseToolManager.setMouseListener(VueMouseToolManager.SNAPPING_LAYER, customMouseListener);
		else
		{
			mouseToolManager.setMouseListener(VueMouseToolManager.SNAPPING_LAYER, measureListener);
			mouseToolManager.setMouseMotionListener(VueMouseToolManager.SNAPPING_LAYER, measureListener);
		}
	}
	
	private void openDialog(int selectedPanel, boolean showFirst)
	{
	  setChoice(0,true);
		
	  // The dialog and its panels are built once per open period; onDialogClosing nulls
	  // measureDialog, so the next call rebuilds them.
	  if (measureDialog == null)
		{
		  measureDialog = new MeasureDialog2(getFrame());
		  measureDialog.addTabChangeListener(this);
		  
		  // The callback and the dialog refer to each other. The callback also listens for view
		  // events until onDialogClosing removes and disposes it.
		  measureListener = new MeasureCallback(getPerformer());
		  measureListener.setCallback(measureDialog);
		  measureDialog.setSelectionCallback(measureListener);
		  getFrame().getVueBroadcaster().addViewListener(measureListener);
		  addDialogListener(measureDialog);
		  // The order of addPanel calls fixes panel indexes 0 to 4 and must match measureNames
		  // from index 1.
		  DistancePanel distancePanel = new DistancePanel(measureDialog);
		  measureDialog.addPanel(distancePanel);
		  AreaDialog areaPanel = new AreaDialog(measureDialog);
		  measureDialog.addPanel(areaPanel);
		  AngleDialog anglePanel = new AngleDialog(measureDialog);
		  measureDialog.addPanel(anglePanel);
		  ArcDialog arcPanel = new ArcDialog(measureDialog);
		  measureDialog.addPanel(arcPanel);
		  
      // Same test as updateChoiceEnabled, so the panel exists only when its menu entry can be
      // enabled.
      boolean showMinimumDistance = getPerformer().isEcadPage() && isMeasureHintSet() &&  getPerformer().isEcadPage() && getPerformer().getBlock() == 0;
      // When the panel is left out, a request for panel 4 falls back to panel 0, and lastChoice
      // follows.
      if(showMinimumDistance)
		  {
        
    		  MinDistancePanel minDistancePanel = new MinDistancePanel(measureDialog);
    		  measureDialog.addPanel(minDistancePanel);
		  }
      else if(selectedPanel==MODE_MIN_DISTANCE-1)
        lastChoice = selectedPanel = 0;
		}

	  	// Mouse listeners are set before the panel is shown. Operation state 2 (performing) is
	  	// then broadcast under feature 23, and the parent's onConflictOpPerforming turns it into
	  	// setEnabled(false) for matching actions.
	  	applyMouseListeners();  
  	measureDialog.showPanel(selectedPanel,showFirst);
  
		//This is used to disable most operation to avoid doing an action at the same time.
		notifyOperationChanged(2);
	}
  
	@Override
	protected void onDialogClosing() 
	{
		setChoice(0,false); // Uncheck the heading entry.
		  
		// Must run before measureListener is nulled, since removeMouseListeners skips null
		// listeners.
		removeMouseListeners(getMouseToolManager());
		if (measureListener != null)
		{
			getFrame().getVueBroadcaster().removeViewListener(measureListener);
			measureListener.dispose();
			measureListener = null;
		}
		// Read before the dialog reference is dropped, so that reopening from the heading shows
		// the panel that was active.
		lastChoice = measureDialog.getActiveIndex();
		measureDialog = null;
		customMouseListener = null;

		setChoice(currentChoice,false);
		currentChoice = NO_CHOICE;
		
		// State 3 (performed) lets matching actions re-enable through setEnabledByCurrentState.
		notifyOperationChanged(3);
	}

	/**
	 * A null manager is ignored, and each listener is removed only if it is set.
	 */
	private void removeMouseListeners(VueMouseToolManager mouseToolManager)
	{
		if (mouseToolManager != null)
		{
			if (customMouseListener != null)
				mouseToolManager.removeMouseListener(VueMouseToolManager.SNAPPING_LAYER, customMouseListener);
			if (measureListener != null)
			{
				mouseToolManager.removeMouseListener(VueMouseToolManager.SNAPPING_LAYER, measureListener);
				mouseToolManager.removeMouseMotionListener(VueMouseToolManager.SNAPPING_LAYER, measureListener);
			}
		}
	}

	/**
	 * Returns the feature id needed to be checked.
	 * 
	 * @return the feature id of this action
	 * @see com.melsanor.vueaction.FeatureChecker
	 */
	protected int getFeature()
	{
		// Id sent by notifyOperationChanged(int) and compared through FeatureChecker in
		// onOperationChanged.
		return 23;
	}

	/**
	 * Closes the dialog
	 */
	public void closeDialog()
	{
		// Does nothing when no dialog is open, since onDialogClosing nulls the field.
		if (measureDialog != null)
			measureDialog.close();
	}

	/**
	 * Enables/disables the action and refreshes the enabled entries when enabled.
	 * 
	 * @param enabled
	 *          turns the action on/off
	 */
	protected void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		// Rechecks the minimum distance entry only when enabling.
		if (enabled)
			updateChoiceEnabled();
	}

	/**
	 * Handles view events. A view change refreshes which entries are enabled.
	 * 
	 * @param event
	 *          a non-null object of event activity.
	 * @see com.melsanor.vuebean.event.VueEvent#getEvent()
	 */
	public void onViewEvent(VueEvent event)
	{
		// Only ONVIEWCHANGED is handled; ONOPERATIONCHANGED, which the parent routes to
		// onOperationChanged, is not handled here.
		switch (event.getEvent())
		{
			// A view change rechecks whether minimum distance is allowed.
			case VueEvent.ONVIEWCHANGED:
				updateChoiceEnabled();
				break;
		}
	}

	public void onFileEvent(VueEvent event)
	{
		switch (event.getEvent())
		{
			case VueEvent.ONACTIVEVIEW:
				// The parameter is the newly active VueBean. Its mouse manager is cleared before
				// the dialog closes, and the action re-enables only if the product supports
				// measuring.
				VueBean vueBean = (VueBean)event.getParameter();
				if (vueBean != null)
					removeMouseListeners(vueBean.getMouseToolManager());
				closeDialog();
				if (getProduct().isMeasureSupported())
					setEnabled(true);
				
				break;
			case VueEvent.ONSETTINGFILE:
				// No break: this falls through to ONSETPAGE, so the dialog is also closed and the
				// entries are refreshed.
				setEnabled(false);
			case VueEvent.ONSETPAGE:
				closeDialog();
				updateChoiceEnabled();
				break;
		}
	}
  
	private void updateChoiceEnabled()
	{
		VueBean vueBean = getPerformer();
		// Example: an ECAD page at block 0 whose hints include bit 0x100000 enables entry 5; any
		// other block disables it.
		setEnabledChoice(MODE_MIN_DISTANCE,isMeasureHintSet() && vueBean.isEcadPage() && vueBean.getBlock()==0);
	}

	private boolean isMeasureHintSet()
	{
		PAN_CtlFileInfo fileInfo = getPerformer().getFileInfo();
		if (fileInfo != null)
			return (fileInfo.getHints() & 0x100000) != 0;
		
		return false;
	}
  
	public void onMarkupEvent(VueEvent event)
	{
		 switch (event.getEvent())
		 {
		 	case VueEvent.ONENTERMARKUPMODE:
		 	case VueEvent.ONEXITMARKUPMODE:
		 		closeDialog();
		 		updateChoiceEnabled();
		 		break;
		 }
	}
  
	/**
	 * Runs on dialog tab changes, registered in openDialog. Panel index i maps to menu entry i +
	 * 1; for example, switching to the Angle tab (index 2) checks entry 3. Listeners are reapplied
	 * so that the snap listener follows the minimum distance tab.
	 */
	public void stateChanged(EventObject e)
	{
		if (measureDialog != null)
		{
			if (currentChoice > 0)
				setChoice(currentChoice,false); // Uncheck old choice
			measureDialog.stateChanged(e);
			int oldChoice = currentChoice;
			currentChoice = measureDialog.getActiveIndex()+1;
			applyMouseListeners();
			setChoice(currentChoice,true); // Check new choice
		}
	}
  
}
