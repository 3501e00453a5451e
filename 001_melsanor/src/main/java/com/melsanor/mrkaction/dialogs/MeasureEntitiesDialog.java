package com.melsanor.mrkaction.dialogs;

import com.melsanor.common.MeasureProfile;
import com.melsanor.core.PAN_CtlMinimumDistance;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.markupbean.Countable;
import com.melsanor.markupbean.Markup;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.PolylineEditor;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.smaction.dialogs.MeasureAnglePage;
import com.melsanor.smaction.dialogs.MeasureArcPage;
import com.melsanor.smaction.dialogs.MeasureDialog;
import com.melsanor.smaction.dialogs.MeasureDistancePage;
import com.melsanor.smaction.dialogs.MeasurePage;
import com.melsanor.smaction.dialogs.MinDistanceListener;
import com.melsanor.smaction.dialogs.MinDistancePage;
import com.melsanor.smaction.dialogs.VertexCoordinatesPage;
import com.melsanor.smaction.mouseTools.SnapTool;
import com.melsanor.util.Units;
import com.melsanor.vueframe.VueFrame;

import java.awt.Graphics;
import java.awt.event.WindowEvent;
import java.util.EventObject;

/**
 * Measures distance, angle, arc, minimum distance and vertex coordinates using a dialog and snapping.
 * It is possible to create the markup entities.
 *
 */
public class MeasureEntitiesDialog extends MeasureDialog
	implements Countable, MinDistanceListener
{
	// the snap helper
	private MeasureMouseTool snapHelper;
	
	/**
	 * Constructor.
	 * @param	frame  the frame that is the parent of this dialog
	 */
	public MeasureEntitiesDialog(VueFrame frame)
	{
		super(frame, "MEASUREMENT_ENTITIES");
	}
	
	/**
	 * Creates all the pages needed
	 */
	protected MeasurePage[] createPages()
	{
		// The order of the pages must match the index mapping in getMeasureClassName.
		MeasurePage pages[] = new MeasurePage[5];
		int pageCount = 0;
		
		// create all the pages
		pages[pageCount++] = new MeasureDistancePage(this);
		pages[pageCount++] = new MeasureAnglePage(this);
		pages[pageCount++] = new MeasureArcPage(this);
		MinDistancePage distancePage = new MinDistancePage(this);
		distancePage.addMinDistanceListener(this);
		pages[pageCount++] = distancePage;
		pages[pageCount++] = new VertexCoordinatesPage(this);
		
		return pages;
	}			

	/**
	 * Called when the visibility of the dialog changes.
	 */
	public void onVisibilityChanged(boolean visible)
	{
		// configure the snapping
		configureSnapping();
	}									

	/**
	 * Decides whether the dialog should be opened
	 */
	public boolean isAllowed()
	{
		return true;
	}
	
	/**
	 * Reopens the dialog on the first page
	 */
	public void reopen()
	{
		// Uses page 0, which is the distance page.
		open(false, 0);
	}
	
	/**
	 * Open in a specific page
	 */
	public void open(boolean checked, int pageIndex)
	{	
		super.open(checked, pageIndex);
		
		
	    // Registers this dialog with the markup bean under "DimensionSettings".
	    getCurrentMarkupBean().setProperty("DimensionSettings", this);
		

		// update the dimension state and snapping
		updateDimensionState();
		configureSnapping();
	}								   

	/**
	 * Called when markup has changed.
	 */
	public void onMarkupChanged(MarkupEvent mrkevt)
	{
		updateDimensionState();
	}									

	/**
	 * Called when markup has been selected
	 */
	public void onMarkupSelected(MarkupEvent mrkevt)
	{
		updateDimensionState();
	}								   	
	
	/**
	 * Evaluates whether the dimension pages can be active; the result is not applied.
	 */
	private void updateDimensionState()
	{
		// A missing active markup counts as not enabled. The computed flag
		// is not stored or applied.
		Markup markup = getCurrentMarkupBean().getActiveMarkup();
		boolean enabled = markup != null && !markup.isReadOnly();
		enabled = enabled && getCurrentMarkupBean().getActionMode() != 'D';
		enabled = enabled && !("".equals(getMeasureClassName()));
	}

	/**
	 * Called when the action mode has changed.
	 */
	public void onActionModeChanged(char mode)
	{
		// disable/enable
		if (mode == 'D')
		{
			// force disabled
			this.onVisibilityChanged(false);
		}

		//		if mode has changed and we are not waiting for input then reset current data (if markup not complete)
		if (mode != 'A')
		{
			MeasurePage currentPage = this.getSelectedPage();
			if (!currentPage.isMeasurementPerformed())
			{
				if ((currentPage instanceof MeasureDistancePage) && ((MeasureDistancePage)currentPage).isFixedPosition())
					((MeasureDistancePage)currentPage).clear(false, false);
				else
					this.reset();
			}
		}

		// set the snap mode
		if (snapHelper != null)
			snapHelper.setActionMode(mode);
	}
	
	/**
	 * Called when closing this dialog.
	 */
	public void close()
	{
		super.close();
		
		// free the snap helper
		if (snapHelper != null)
		{
			snapHelper.setSnapTool((SnapTool)null);
			snapHelper = null;
		}
		
		MarkupBean markupBean = getCurrentMarkupBean();
		// Leaving the dialog while in mode 'A' aborts the entity being created.
		if (markupBean != null && markupBean.getActionMode() == 'A')
			markupBean.entityCreationAborted();
	}

	/**
	 * Called by the snap parent to draw feedback
	 */
	public void draw(Graphics g)
	{
		// Feedback from the base class is drawn only on the angle page, and only before angle
		// points exist.
		if (getSelectedPage() instanceof MeasureAnglePage && ((MeasureAnglePage)getSelectedPage()).getAnglePoints() == null)
			super.draw(g);
	}

	/**
	 * Tells if this parent allows snapping by default
	 * @return <code>true</code> if this snap parent allows snapping
	 */
	protected boolean allowsSnap()
	{
		return true;
	}

	/**
	 * Returns the units in use.
	 */
	public int count()
	{
		MeasurePage currentPage = this.getSelectedPage();
		if (currentPage instanceof MeasureAnglePage)
			return currentPage.getCurrentUnit(0);
		else
		{
			int units = currentPage.getCurrentUnit(1);
			// Unit 16 is replaced by the model unit of the page.
			if (units == 16)
				units = currentPage.getModelUnit();
			return units;
		}
	}

	/**
	 * Configures the snapping based on the information available in the bean.
	 */
	private void configureSnapping()
	{
		MeasurePage currentPage = this.getSelectedPage();
		// An unfinished measurement is cleared whenever snapping is reconfigured, for example on a
		// tab change.
		if (!currentPage.isMeasurementPerformed())
			 currentPage.clear(false);
		
		// disable snapping in the current page (the dialog is taking care of it)
		currentPage.enableSnapping(false);

		MarkupBean markupBean = getCurrentMarkupBean();
		if (snapHelper == null)
			 snapHelper = new MeasureMouseTool(markupBean);
		
		// allow selection of markup entities
		snapHelper.setSelectionEnabled(true);

		// it uses the current snap tool
		snapHelper.setSnapTool(currentPage.getSnapTool());
		
		// it uses the dimension type from the measure page
		snapHelper.setMeasurePage(currentPage);
		
		// use the specified markup entity class
		snapHelper.setMarkupEntityClass(getMeasureClassName());
		
		// update the snap options
		currentPage.updateSnapOptions();

		// don't touch the action mode if disabled
		if (markupBean.getActionMode() != 'D')
			markupBean.setActionMode('S');
	}
	
	/**
	 * Called when minimum distance has been computed
	 */
	public void onMinDistanceComputed(PAN_CtlMinimumDistance minDistance)
	{
		// check for null
		if (minDistance == null)
			return;
		
		PAN_CtlPoint position1 = minDistance.getFirstPosition();
		PAN_CtlPoint position2 = minDistance.getSecondPosition();
		
		// add the points to the editor
		PolylineEditor editor = snapHelper.getPointEditor();
		// onMinDistanceComputed assumes snapHelper exists, meaning configureSnapping has already
		// run.
		editor.addPoint(position1, 1, 0);
		editor.addPoint(position2, 1, 0);
		// Both points are added and then committed in a single endMovePoint call.
		editor.endMovePoint(null, 0);
	}
	
	/**
	 * Handle changed tabs (selection).
	 */
	public void stateChanged(EventObject e)
	{
		super.stateChanged(e);
		
		// update the dimension state (because tab changed) and force snapping update
		updateDimensionState();
		configureSnapping();
	}
	
	/**
	 * Returns the markup entity class name for the selected page.
	 */
	public String getMeasureClassName()
	{
		switch(getSelectedIndex())
		{
			case 0:
				return "com.melsanor.markupbean.Markup3DDistance";
			case 1:
				return "com.melsanor.markupbean.Markup3DAngle";
			case 2:
				return "com.melsanor.markupbean.Markup3DArc";
			case 3:
				return "com.melsanor.markupbean.Markup3DDistance";
			case 4:
				return "com.melsanor.markupbean.Markup3DVertex";
		}
		return "";
	}
	
	/**
	 * Closes the dialog.
	 *
	 * @param		e  the window event that caused this to be called
	 */
	public void onWindowEvent(WindowEvent e)
	{
		close();
	}		
	/**
	 * Implements the extra button actions.
	 * @param		buttonID  primary key of the button that was pressed
	 */
	protected void buttonAction(int buttonID)
	{
		switch(buttonID)
		{
			case 0:
				reset();
				// The button with ID 0 resets the measurement and ends any pending point. All
				// other IDs go to the base class.
				if(snapHelper != null && snapHelper.getPointEditor() != null)
					snapHelper.getPointEditor().endPoint(null);
				break;
			default:
                super.buttonAction(buttonID);
				break;
		}
	}
	
	/**
	 * Applies the calibration for the given model units to the profile and,
	 * in active mode, to all markups.
	 * @param modelUnits		The model units.
	 */
	protected void applyCalibration(double modelUnits)
	{
		double factor = 1;
		// The initial value 1 is always overwritten by this result.
		factor = Units.getCalibrationFactor(1, modelUnits);
		MeasureProfile profile = new MeasureProfile();
		profile.setProfile(getBean().getProfile());
		// A zero factor is not written into the profile, although the profile is still written
		// back. In mode 'A' a zero factor is still applied to every markup.
		if (factor != 0.0)
			profile.setCalibration(factor);
							// write back
		profile.writeProfile(getBean().getProfile());
		if (getCurrentMarkupBean().getActionMode() == 'A')
		{
			Markup[] markups = getCurrentMarkupBean().getMarkups();
			for (int i = 0; i < markups.length; i++)
				markups[i].setCalibration(factor);
		}
	}
	
	private MarkupBean getCurrentMarkupBean()
	{
        return getBean().getMarkupBean();
    }
}
