/*
 * A dialog for picking the kind of geometry (none, vertex, edge, face, mid-edge, arc center) that
 * a new markup attaches to. Each radio button maps to a short code kept in entityType. That code
 * sets the snap type and chooses between the 2D and 3D markup class. open installs a
 * LineMeasureMouseTool as the markup bean's point filter before applyMarkupClass uses it, and
 * close detaches it. applyMarkupClass can arm skipNextClose so that the next close request is
 * ignored once.
 */
package com.melsanor.mrkaction.dialogs;

import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.mrkaction.AbstractMarkupAction;
import com.melsanor.smaction.dialogs.SMVueMeasureDialog;
import com.melsanor.smaction.mouseTools.SnapTool;
import com.melsanor.util.Resources;
import com.melsanor.vueframe.VueFrame;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

/**
 *  MrkVueAttachToDialog.java
 *
 *  Dialog Setup for Attach To Dialog
 *
**/

public class MrkVueAttachToDialog extends SMVueMeasureDialog
		implements MeasureSession {

	private CRadioButton noneButton, vertexButton, edgeButton,
		faceButton, midEdgeButton, arcCenterButton;

	private CButtonGroup buttonGroup;

	/**
	 * Codes: -1 none, 0 vertex, 1 edge, 2 mid-edge, 3 arc center, 4 face. It starts at -1, so the
	 * first open selects None.
	 */
	private short entityType = -1;
	private AbstractMarkupAction action = null;
	private LineMeasureMouseTool pointFilter = null;
	/**
	 * Set only by applyMarkupClass when None turns a 3D text class into the text box class; the
	 * next close call then just clears it.
	 */
	private boolean skipNextClose = false;

	/**
	 * Constructor.
	 *
	 * @param host associated host frame.
	 * @param aTitle dialog's title
	 * @param action associated markup action
	**/
	public MrkVueAttachToDialog(VueFrame host, String aTitle, AbstractMarkupAction action) {
		super( host, aTitle, null, null );

		createRadioButtons();
		this.action = action;
		addWindowListener(new AttachDialogCloseListener());
	}

	/**
	 * Creates the entity type radio buttons.
	**/
	protected void createRadioButtons() {
		// The labels come from the VueDialog bundle, and the caller's bundle name is restored at
		// the end so other dialogs keep their own.
		String parentDiag = Resources.getBundleName();
		Resources.setBundleName("VueDialog");

		buttonGroup = GUIFactory.createButtonGroup();

		noneButton = GUIFactory.createRadioButton();
		noneButton.setText(Resources.getText(getBundleString("NONE")));
		// The action command is the localized label, so it varies by language; dialogAction
		// compares source objects instead.
		noneButton.setActionCommand(Resources.getText(getBundleString("NONE")));
		buttonGroup.add( noneButton );

		vertexButton = GUIFactory.createRadioButton();
		vertexButton.setText(Resources.getText(getBundleString("VERTEX")));
		vertexButton.setActionCommand(Resources.getText(getBundleString("VERTEX")));
		buttonGroup.add( vertexButton );

		edgeButton = GUIFactory.createRadioButton();
		edgeButton.setText(Resources.getText(getBundleString("EDGE")));
		edgeButton.setActionCommand(Resources.getText(getBundleString("EDGE")));
		buttonGroup.add( edgeButton );

		faceButton = GUIFactory.createRadioButton();
		faceButton.setText(Resources.getText(getBundleString("FACE")));
		faceButton.setActionCommand(Resources.getText(getBundleString("FACE")));
		buttonGroup.add( faceButton );

		midEdgeButton = GUIFactory.createRadioButton();
		midEdgeButton.setText(Resources.getText(getBundleString("MIDEDGE")));
		midEdgeButton.setActionCommand(Resources.getText(getBundleString("MIDEDGE")));
		buttonGroup.add( midEdgeButton );

		arcCenterButton = GUIFactory.createRadioButton();
		arcCenterButton.setText(Resources.getText(getBundleString("ARC_CENTER")));
		arcCenterButton.setActionCommand(Resources.getText(getBundleString("ARC_CENTER")));
		buttonGroup.add( arcCenterButton );

		Resources.setBundleName(parentDiag);
	} //createRadioButtons


	/**
	 * Builds the dialog.
	**/
	protected void buildDialog() {
		super.buildDialog();
		CPanel topPanel = GUIFactory.createPanel(new StackLayout(1));
		topPanel.setBorder( null );

		CPanel radButtonPanel = GUIFactory.createPanel(new StackLayout(1));
		radButtonPanel.add( (Component) noneButton );
		radButtonPanel.add( (Component) vertexButton );
		radButtonPanel.add( (Component) edgeButton );
		radButtonPanel.add( (Component) faceButton );
		radButtonPanel.add( (Component) midEdgeButton );
		radButtonPanel.add( (Component) arcCenterButton );

		noneButton.addActionListener( this );
		vertexButton.addActionListener( this );
		edgeButton.addActionListener( this );
		faceButton.addActionListener( this );
		midEdgeButton.addActionListener( this );
		arcCenterButton.addActionListener( this );

		topPanel.add( (Component) radButtonPanel );
		addCenterComponent( topPanel );
	} //buildDialog


	/**
	 * Opens the dialog and installs the mouse point filter.
	**/
	public void open() {
		super.open( false );
		setMouseToolsActive(false);
		// The filter is built once per open cycle and reused; if something else replaced it on the
		// bean, it is reinstalled.
		if (pointFilter == null) {
			pointFilter = new LineMeasureMouseTool(getBean().getMarkupBean());
			pointFilter.setSnapTool( getSnapTool() );
			pointFilter.setMeasureSession(this);
			getBean().getMarkupBean().setMousePointFilter(pointFilter);
		}
		else if (getBean().getMarkupBean().getMousePointFilter() != pointFilter) {
			getBean().getMarkupBean().setMousePointFilter(pointFilter);
		}

		// apply the entity class of the action
		applyMarkupClass(action.getEntityClassName());

		// entityType survives close, so reopening restores the last snap type and radio selection.
		enableSnapType(entityType);

		selectEntityType(entityType);
	} //open


	/**
	 * Resets by closing the dialog.
	**/
	public void reset() {
		close();
	}


	/**
	 * @see Dialog#close
	**/
	public void close() {
		close(false);
	}


	/**
	 * Close the dialog.
	 *
	 * @param abortCreation true to abort the markup entity being created
	**/
	public void close(boolean abortCreation) {
		// A close right after the text-box swap is consumed here, so the following close really
		// closes.
		if (skipNextClose) {
			skipNextClose = false;
		}
		else {
			super.close();
			if (pointFilter != null) {
				// The filter is detached from the snap tool and this session so it stops calling
				// back into the dialog; open builds a new one.
				pointFilter.setSnapTool((SnapTool) null);
				pointFilter.setMeasureSession((MeasureSession) null);
				pointFilter = null;
			}
			setMouseToolsActive(false);
			// Creation is aborted only if the bean is still in mode 'A', which applyMarkupClass
			// sets. Cancel and window closing pass true here, because isAddDimensions always
			// returns true.
			if (abortCreation && getBean().getMarkupBean().getActionMode() == 'A' ) {
				getBean().getMarkupBean().entityCreationAborted();
			}
		}
	} //close


	/**
	 * Selects entity type of the given 'type'
	 * param short type
	**/
	protected void selectEntityType(short type) {
		// Face is code 4, not 3. Unknown codes leave the current selection as it is.
		switch (type)
		{
			case -1:
					noneButton.setSelected( true );
					break;
			case 0:
					vertexButton.setSelected( true );
					break;
			case 1:
					edgeButton.setSelected( true );
					break;
			case 4:
					faceButton.setSelected( true );
					break;
			case 2:
					midEdgeButton.setSelected( true );
					break;
			case 3:
					arcCenterButton.setSelected( true );
					break;
			default:
					break;
		}
	} //selectEntityType


	/**
	 * @see SMVueMeasureDialog#isMouseToolsActive
	 **/
	protected boolean isMouseToolsActive() {
		return true;
	}


	/**
	 * @see SMVueMeasureDialog#isAddDimensions
	 **/
	public boolean isAddDimensions() {
		return true;
	}


	/**
	 * @see SMVueMeasureDialog#setAddDimensions
	 **/
	public void setAddDimensions(boolean isAddDimensions) {
		// Turning dimensions off closes without aborting the entity, since close() passes false.
		if(!isAddDimensions) close();
	}


	/**
	 * @see SMVueMeasureDialog#draw
	 **/
	public void draw(Graphics aGraphics) {
	}


	/**
	 * @see SMVueMeasureDialog#applyCalibration
	 **/
	protected void applyCalibration(double calibration) { }


	/**
	 * @see SMVueMeasureDialog#clearMeasurement
	 **/
	protected void clearMeasurement( boolean removeSnapTool ) {
		super.clearMeasurement( removeSnapTool );
	}


	/**
	 * @see SMVueMeasureDialog#enableSnapType
	 **/
	protected boolean enableSnapType(short type) {
		// The middle argument is true for every type except face (4).
		return super.setSnapType( type, type != 4, (byte) 0 );
	}


	/**
	 * @see SMVueMeasureDialog#windowClosing
	 **/
	public void windowClosing(WindowEvent e) {
		close( isAddDimensions() );
	}


	/**
	 * This method takes the action the user requested by pressing
	 * one of the buttons
	 *
	 * @param e an ActionEvent object
	**/
	protected void dialogAction(ActionEvent e) {
		Object source = e.getSource();

		if( source == noneButton ) {
			enableSnapType( (short)-1 );
			entityType = -1;
		}
		else if( source == vertexButton ) {
			enableSnapType( (short)0 );
			entityType = 0;
		}
		else if( source == edgeButton ) {
			enableSnapType( (short)1 );
			entityType = 1;
		}
		else if( source == faceButton ) {
			enableSnapType( (short)4 );
			entityType = 4;
		}
		else if( source == midEdgeButton ) {
			enableSnapType( (short)2 );
			entityType = 2;
		}
		else if( source == arcCenterButton ) {
			enableSnapType( (short)3 );
			entityType = 3;
		}
		else{
			// Any other source goes to the parent handler and resets the type to None.
			super.dialogAction( e );
			entityType = -1;
		}
		// After every change the class is re-applied from the bean's current entity name, so the
		// 2D/3D swap follows the new type.
		applyMarkupClass(getBean().getMarkupBean().getMarkupEntityName());
	} //dialogAction


	protected void buttonAction(int which) {
		switch(which) {

			case 0:	//ok
					// OK does not close the dialog; it only selects the None button and leaves
					// entityType as it is.
					noneButton.setSelected( true );
					break;
			case 1: //cancel
					close( isAddDimensions() );
					break;
			case 2: //help
					getFrame().showHelp();
					break;
			default:
					super.buttonAction(which);
					break;
		}
	} //buttonAction

	/**
	 * Returns the current entity type used in this dialog
	 *
	 * @return current entity type
	**/
	public short getCurrentEntityType() {
		return entityType;
	}

	private void applyMarkupClass(String markupClass) {
		skipNextClose = false;
		// Example: with entityType -1 and Markup3DText the class becomes MarkupTextBox and a close
		// is skipped. With entityType 1 and MarkupNote it becomes Markup3DNote.
		if (entityType == -1) {
			if (markupClass.equals("com.melsanor.markupbean.Markup3DText")) {
				markupClass = "com.melsanor.markupbean.MarkupTextBox";
				skipNextClose = true;
			}
			else if (markupClass.equals("com.melsanor.markupbean.Markup3DNote")) {
				markupClass = "com.melsanor.markupbean.MarkupNote";
			}
		}
		else {
			if(markupClass.equals("com.melsanor.markupbean.MarkupTextBox")) {
				markupClass = "com.melsanor.markupbean.Markup3DText";
			}
			else if(markupClass.equals("com.melsanor.markupbean.MarkupNote")) {
				markupClass = "com.melsanor.markupbean.Markup3DNote";
			}
		}

		//set class to use
		getBean().getMarkupBean().setMarkupEntityClass(markupClass);
		// For the swapped text box the point filter is removed, so clicks are not snapped.
		// Otherwise the filter is put back with this session if it was replaced.
		if (skipNextClose) {
			getBean().getMarkupBean().setMousePointFilter(null);
		}
		else if (getBean().getMarkupBean().getMousePointFilter() != pointFilter) {
			pointFilter.setMeasureSession(this);
			getBean().getMarkupBean().setMousePointFilter(pointFilter);
		}
		// Mode 'A' is set on every call; close checks it before aborting creation.
		getBean().getMarkupBean().setActionMode('A');
	} //applyMarkupClass

	/** Closing the window closes the dialog (windowClosing). */
	private class AttachDialogCloseListener extends java.awt.event.WindowAdapter {
		/**
		 * Closing from the window frame follows the same path as Cancel and passes abortCreation
		 * true.
		 */
		public void windowClosing(WindowEvent e) {
			MrkVueAttachToDialog.this.windowClosing(e);
		}
	}
}
