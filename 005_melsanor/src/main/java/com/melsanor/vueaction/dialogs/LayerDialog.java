/*
 * Shows the given layers in a table with a check box for each layer's active state and, when the
 * performer's file hints have bit 0x200 set, a second check box column for its thawed state.
 * setLayers must be called after construction to build the table model. The ALLON, ALLOFF and
 * TOGGLE buttons only edit the model's cells. Layers are changed only when OK is pressed, which
 * copies each row back into its layer and sets the result true if any state differed.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.core.PAN_LAYER;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTable;
import com.melsanor.gui.GUIFactory;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;

/**
 * Dialog for viewing and changing the active state of layers.
 */

public class LayerDialog extends VueBasicDialog
{
	private CTable              table      = GUIFactory.createTable();
	protected int               rowCount  = 0;
	protected PAN_LAYER[]       layers    = null;
	private LayerTableModel     tableModel = null;
	/**
	 * Set once in the constructor; it decides both the model's column set and the column widths
	 * chosen in initTable.
	 */
	private boolean             showThawed = false;

	private static final int    PREFERRED_WIDTH = 320;
	private static final int    PADDING = 5;

	public LayerDialog( Window parent)
	{
		super( parent, "SELLAYER", false);
		if(( getPerformer().getFileInfo().getHints() & 0x200) != 0)
			showThawed = true;
	}

	public void buildDialog()
	{
		super.buildDialog();

		// set up the table
		CScrollPane scrollPane = GUIFactory.createScrollPane();
		scrollPane.setOpaque(true);
		scrollPane.setPreferredSize( new Dimension( 325, 200));
		table.setToolTipText( getResource( "LISTLAYER") );
		scrollPane.setViewportView( (Component) table);
		addToCenter( scrollPane);

		// build the button panel
		addButton( true, "ALLON");
		addButton( true, "ALLOFF");
		addButton( true, "TOGGLE");
		buttonPanelAutoLayout();
	}

	public void setLayers( PAN_LAYER[] layers)
	{
		this.layers = layers;
		// A null array gives zero rows, which the button actions check before touching layers.
		rowCount = this.layers == null ? 0 : this.layers.length;
		initTable();
	}

	public PAN_LAYER[] getLayers()
	{
		return layers;
	}

	private void initTable()
	{
		// A new model is built on each setLayers call, so its row order starts again as the
		// identity order.
		tableModel = new LayerTableModel( layers, showThawed);
		table.setModel( tableModel);
		table.setSelectionMode( 0);

		if( showThawed) {
			this.table.setPreferredColumnWidth( 0, 64);
			this.table.setPreferredColumnWidth( 1, 64);
			this.table.setPreferredColumnWidth( 2, 192);
		}
		else {
			this.table.setPreferredColumnWidth( 0, 64);
			this.table.setPreferredColumnWidth( 1, 256);
		}
		this.table.setAutoResizeMode( 0);
	}

	protected void buttonAction( int buttonID)
	{
		switch( buttonID) {
			case 0: // OK
			{
				boolean     resultToReturn = false;
				Integer     value = new Integer( 0);
				// Sorting permutes the model's row order, and getValueAt takes view rows, so each
				// layer's view row must be found before its cells are read.
				int[]       viewRows = tableModel.getRowOrder();
				int         viewRow;

				// update the modeled model to reflect the selected states
				for( int row = 0; row < rowCount; row++) {
					CCheckBox   checkBox;
					boolean     selected;

					// get the view row that corresponds to the current modeled row
					viewRow = 0;
					// Linear search for the view position whose row-order entry is this layer;
					// getValueAt maps that position back to the same stored row.
					while( viewRow < viewRows.length && viewRows[viewRow] != row)
						viewRow++;

					// check the first cell in the view row (regardless of where it
					// site in the model)
					checkBox = (CCheckBox) tableModel.getValueAt( viewRow, 0);
					value = checkBox.isSelected() ? new Integer( 1) : new Integer( 0);
					// The stored state is compared with 0 or 1, so a layer holding any other state
					// counts as changed and is rewritten as 0 or 1.
					if( layers[row].getState() != value.intValue()) {
						resultToReturn = true;
						layers[row].setState(( value.intValue() == 0) ? (byte) 0 : (byte) 1);
					}

					if( showThawed) {
						checkBox = (CCheckBox) tableModel.getValueAt( viewRow, 1);
						selected = checkBox.isSelected();
						if( layers[row].getThawedState() != selected) {
							resultToReturn = true;
							layers[row].setThawedState( selected);
						}
					}
				}

				// True only if at least one active or thawed state was written back to a layer.
				setResult( resultToReturn);

				// destroy dialog
				close();
				break;
			}
			case 2: // ALLON
				if( rowCount != 0) {
					for( int i = 0; i < layers.length; i++) {
						// Every row is set, so the row order does not matter here; the model
						// stores Boolean values unchanged.
						tableModel.setValueAt( new Boolean( true), i, 0);
						if( showThawed)
							tableModel.setValueAt( new Boolean( true), i, 1);
					}
				}
				refreshTable();
				break;
			case 3: // ALLOFF
				if( rowCount != 0) {
					for( int i = 0; i < layers.length; i++) {
						tableModel.setValueAt( new Boolean( false), i, 0);
						if( showThawed)
							tableModel.setValueAt( new Boolean( false), i, 1);
					}
				}
				refreshTable();
				break;
			case 4: // TOGGLE
				if( rowCount != 0) {
					// Only the active column of the selected row is flipped; its thawed column is
					// left as it is.
					int         index = table.getSelectedRow();

					if( index != -1) {
						if((( CCheckBox) tableModel.getValueAt( index, 0)).isSelected())
							tableModel.setValueAt( new Boolean( false), index, 0);
						else
							tableModel.setValueAt( new Boolean( true), index, 0);
					}
				}
				refreshTable();
				break;
			default:
				super.buttonAction( buttonID);
		}
	}

	private void refreshTable()
	{
		((Component) table).invalidate();
		table.updateLayout();
	}

}
