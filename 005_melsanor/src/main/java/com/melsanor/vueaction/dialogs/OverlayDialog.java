/*
 * Lets the user edit a list of overlay documents: toggle each one's visibility, remove selected
 * rows and add documents picked from a document chooser or a selection dialog. An inner table
 * model keeps the OverlayInfo references in a list. Visibility edits write straight into those
 * objects, while additions and removals change only the list, which getOverlays returns as a new
 * array. Document IDs gathered in the inherited addedDocIDs collection while an action is handled
 * are added once that action ends, and the REMOVE button's enabled state follows the table
 * selection.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.core.DocID;
import com.melsanor.core.OverlayInfo;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTable;
import com.melsanor.gui.CTableModel;
import com.melsanor.gui.CTriStateCheckBox;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Resources;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;

public class OverlayDialog extends ActionDialog
{
	/**
	 * The order matches the button IDs handled in buttonAction: 0 OK, 1 CANCEL, 2 REMOVE, 3
	 * ADD_FILE.
	 */
	private static final String[] BUTTON_LABELS =
	{"OK", "CANCEL", "REMOVE", "ADD_FILE"};

	private CTable              table      = GUIFactory.createTable();
	private OverlayTableModel   tableModel = null;
	/**
	 * Read only when the table is built; later edits live in the table model.
	 */
	private OverlayInfo[] overlays;

	public OverlayDialog( Window parent, OverlayInfo[] overlays)
	{
		super( parent, "OVERLAYS", BUTTON_LABELS, null, true);
		setMultiSelectionEnabled(true);
		this.overlays = overlays;
	}

	protected void buildDialog()
	{
		super.buildDialog();
		if( !isDialogPrepared()) {
			prepareDialog();
		}

		// build the table for the overlay information
        initTable(overlays);
		// The dialog listens to the table so that selection changes reach dialogAction and update
		// the REMOVE button.
		table.addActionListener( this);

		// place table in a scrolling container
		CScrollPane scrollPane = GUIFactory.createScrollPane();
		scrollPane.setOpaque(true);
		scrollPane.setPreferredSize( new Dimension( 470, 200));
		scrollPane.setViewportView( (Component) table);
		addToCenter( scrollPane);

		updateButtonState();
	}

    public OverlayInfo[] getOverlays() {
       return tableModel.getOverlays();
    }

	private void initTable(OverlayInfo[] overlays)
	{
        tableModel = new OverlayTableModel(overlays);
		table.setModel( tableModel);
		table.setSelectionMode( 2);
		table.setColumnReorderingAllowed( false);
		table.setHeaderAutoCheck( true);

		table.setPreferredColumnWidth( 0, 65);
		table.setPreferredColumnWidth( 1, 400);
		table.setAutoResizeMode( 0);
		table.setHeaderAutoCheck( true);
		// A tri-state header check box replaces the plain visibility title held in the model's
		// column names.
		CTriStateCheckBox headerCheck = GUIFactory.createTriStateCheckBox();
		headerCheck.setText( getResource( "ECAD_VISIBILITY"));
		Object[] columnTitles =
		{headerCheck, getResource( "NAME")};
		table.setColumnTitles( columnTitles);
	}

	private void updateButtonState()
	{
		// the REMOVE button is only enabled while rows are selected
		int rows[] = table.getSelectedRows();
		// Index 2 is the REMOVE button in BUTTON_LABELS order.
		getActionButtons()[2].setEnabled( rows.length > 0);
	}

	public void dialogAction( ActionEvent ae)
	{
		// table events may change the selection
		if( ae.getSource() == table)
			updateButtonState();

		// Cleared first so that only IDs collected during this action are added, and cleared again
		// afterwards.
		addedDocIDs.clear();
		super.dialogAction( ae);

		// add any documents that were collected while handling the action
		if( addedDocIDs.size() > 0) {
			DocID[] docIDs = new DocID[addedDocIDs.size()];
			addedDocIDs.copyInto( docIDs);
			addDocuments( docIDs);
			addedDocIDs.clear();
		}
	}

	protected void buttonAction( int buttonID)
	{
		switch( buttonID) {
			case 0: // OK
				// Only OK sets the result true; CANCEL closes without it, though visibility edits
				// have already been written into the shared OverlayInfo objects.
				setResult( true);
				close();
				break;
			case 1: // CANCEL
				close();
				break;

			case 2: // REMOVE
			{
				int[] selectedRows = table.getSelectedRows();
				// Rows are removed from the highest index down so earlier removals do not shift
				// the rest: with {1,3} selected, row 3 goes first, whereas removing row 1 first
				// would move the old row 3 to index 2.
				Arrays.sort( selectedRows);
				for( int i = selectedRows.length - 1; i >= 0; i--) {
					tableModel.removeOverlay( selectedRows[i]);
				}
				table.clearSelection();
				table.updateLayout();
				updateButtonState();
				break;
			}
			case 3:  // ADD
			{
                DocID docIDs[] = null;
				com.melsanor.dialogs.DocumentChooser docChooser = getDocumentChooser();

				// With a document chooser every selected ID is taken; otherwise a single document
				// comes from the selection dialog, and docIDs stays null if that dialog's result
				// is false.
				if( docChooser != null) {
					docIDs =  docChooser.getSelectedDocIDs();

                } else {
					DocSelectionDialog selectionDialog = new DocSelectionDialog( this);
					selectionDialog.initDialog();
					selectionDialog.show();
					if( selectionDialog.getResult() == true) {
						docIDs = new DocID[1];
						docIDs[0] = selectionDialog.getSelectedDocID();
					}
				}

                // A null array adds nothing and skips the relayout.
                addDocuments( docIDs);
				break;
			}
		}
	}

    private void addDocuments(DocID[] docIDs) {
        for( int i = 0; docIDs != null && i < docIDs.length; i++) {
					// New overlays start visible, with -1 passed to the OverlayInfo constructor.
					OverlayInfo ecad = new OverlayInfo(-1L);
					ecad.docID = docIDs[i];
					ecad.visible = true;
					tableModel.addOverlay( ecad);
				}

				if( docIDs != null)
					table.updateLayout();
    }

	private class OverlayTableModel implements CTableModel
	{
		private static final int     COL_VISIBLE = 0;
		private static final int     COL_NAME = 1;
		private String[] 						columnNames =
		{Resources.loadDialogString( "ECAD_VISIBILITY"), Resources.loadDialogString( "NAME")};
		private ArrayList            overlayRows = new ArrayList();

		public OverlayTableModel( OverlayInfo[] ecads)
		{
			for( int i = 0; ecads != null && i < ecads.length; i++) {
				overlayRows.add( ecads[i]);
			}
		}

		public int getColumnCount()
		{
			return columnNames.length;
		}

		public int getRowCount()
		{
			return overlayRows.size();
		}

		public String getColumnName( int column)
		{
			return columnNames[column];
		}

		public Object getValueAt( int row, int column)
		{
			OverlayInfo ecad = (OverlayInfo) overlayRows.get( row);

			if( column == COL_VISIBLE) {
				CCheckBox   checkbox = GUIFactory.createCheckBox();

				checkbox.setSelected( ecad.visible);
				return checkbox;
			}
			else if( column == COL_NAME) {
				String      name = null;
				DocID       docID = ecad.docID;

				// When the document has no name, the DMS ID or the original URL is shown instead.
				name = docID.getDocName();
				if( name == null)
					name = docID.isDMS() ? docID.getDMSDocID() : docID.getOriginalUrl();
				return name;
			}
			else
				return null;
		}

		public Class getColumnClass( int column)
		{
			if( column == COL_VISIBLE)
				return Boolean.class;
			else
				return String.class;
		}

		public boolean isCellEditable( int row, int column)
		{
			if( column == COL_VISIBLE)
				return true;
			else
				return false;
		}

		public void setValueAt( Object value, int row, int column)
		{
			// Only the visibility column is stored; Integer 0 means hidden and any other number
			// visible, and values of other types are ignored.
			if( column == COL_VISIBLE) {
				OverlayInfo ecad = (OverlayInfo) overlayRows.get( row);

				if( value instanceof Boolean)
					ecad.visible = ((Boolean) value).booleanValue();
				else if( value instanceof Integer)
					ecad.visible = ((Integer) value).intValue() == 0 ? false : true;
			}
		}

		public void addOverlay( OverlayInfo ecad)
		{
			overlayRows.add( ecad);
		}

		public void removeOverlay( int row)
		{
			// Later rows shift up by one, which is why REMOVE works from the highest index down.
			overlayRows.remove( row);
		}

        public OverlayInfo[] getOverlays() {
            OverlayInfo[] newecads  = new OverlayInfo[overlayRows.size()];
            // toArray fills the presized array, so callers get a new array holding the same
            // OverlayInfo objects.
            return (OverlayInfo[]) overlayRows.toArray(newecads);
        }
	}

}
