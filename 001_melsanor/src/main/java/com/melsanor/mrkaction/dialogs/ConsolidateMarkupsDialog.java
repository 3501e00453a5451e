package com.melsanor.mrkaction.dialogs;

import com.melsanor.core.Property;
import com.melsanor.dialogs.InformationDialog;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTable;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.markupbean.Markup;
import com.melsanor.markupbean.MarkupLayer;
import com.melsanor.vueframe.VueFrame;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Vector;

/**
 * Dialog for selecting visible markup layers to consolidate.
 */
public class ConsolidateMarkupsDialog extends InformationDialog {
	
	private boolean openAsActive = true;
	
	protected CCheckBox openCheckBox = null;
	
	protected CTable markupTable = null;
	
	protected LayerTableModel tableModel = null;
	
	protected String[] columnNames = null;
	
	/**
	 * Keys for column header names for the markup layers table.
	 */
	private static final String[] columnKeys = {
		"MARKUP",
		"LAYER_NAME"
	};
	
	private static final String[] buttonKeys = { 
		"OK", "CANCEL", "SELECT_ALL", "UNSELECT_ALL" 
	};
	
	/**
	 * Code for the consolidate action when the user hits OK, and only the 
	 * markups should be consolidated.
	 */
	public static final int ACTION_CONSOLIDATE_ONLY = 0;
	
	/**
	 * Code for the consolidate action when the user hits OK, and the 
	 * consolidate markup must be opened as the active markup.
	 */
	public static final int ACTION_CONSOLIDATE_OPEN = 3;

	/**
	 * Constructor for the <code>ConsolidateMarkupsDialog</code> class.
	 * 
	 * @param frame the specified frame.
	 */
	public ConsolidateMarkupsDialog(VueFrame frame) {
		super(frame, "CONSOLIDATE_MARKUPS", buttonKeys, null, true);
		// Close operation code 2 is passed to the window.
		setDefaultCloseOperation(2);
		setResizable(true);
		
		columnNames = getBundleStrings(columnKeys);
		tableModel = new LayerTableModel(columnNames);
	}
	
	public void setOpenAsActive(boolean openAsActive) {
		this.openAsActive = openAsActive;
	}
	
	protected void buildDialog() {
		super.buildDialog();
		
		CPanel dialogPanel = GUIFactory.createPanel(
			new StackLayout(1, 0, 10, 10, true));
		
		markupTable = GUIFactory.createTable();
		CPanel markupTablePanel = createScrollPanel(markupTable, "SELECT_TO_CONSOLIDATE"); //$NON-NLS-1$

		markupTable.setSelectionMode(0);
		markupTable.setAutoResizeMode(0);
		markupTable.setModel(tableModel);
		markupTablePanel.setPreferredSize(new Dimension(400, 200));
		int boxColumnWidth = 25;
		int nameColumnWidth = 165;
		markupTable.setPreferredColumnWidth(0, boxColumnWidth);
		markupTable.setPreferredColumnWidth(1, nameColumnWidth);
		// Column 2 is sized although columnKeys lists two headers; the model may add the check-box
		// column at index 0.
		markupTable.setPreferredColumnWidth(2, nameColumnWidth);
		
		dialogPanel.add(markupTablePanel);

		openCheckBox = GUIFactory.createCheckBox();
		openCheckBox.setText(getBundleString("CONSOLIDATE_ACTION_OPEN_AS_ACTIVE"));
		openCheckBox.setSelected(openAsActive);
		dialogPanel.add(openCheckBox);
		
		addCenterComponentAt(dialogPanel, BorderLayout.SOUTH);
	}
	
	/**
	 * Returns the property selected by the user. 
	 */
	public Property getMarkupProperty() {
		return new Property("Markup", getProperties());
	}
	
	private void refreshTable() {
		if(markupTable != null) {
			markupTable.invalidate();
			markupTable.updateLayout();
		}
	}
	
	/**
	 * Set the markups for which the visible layers must be collected and set
	 * as the data to be used by the table and it's model.
	 * 
	 * @param markups The markups.
	 */
	public void setMarkups(Markup[] markups) {
		tableModel.setLayers(collectVisibleLayers(markups), false);
		refreshTable();
	}
	
	/**
	 * Returns all the layers which are currently selected in the dialog's 
	 * table. 
	 * 
	 * @return The selected layers.
	 */
	public MarkupLayer[] getSelectedLayers() {
		return tableModel.getLayers();
	}
	
	/**
	 * This method is called when one of the dialog button is pressed.
	 * 
	 * @param nb
	 *            The index in the dialog's buttons array corresponding to
	 *            the button pressed by the user. 
	 */
	protected void buttonAction(int nb) {
		switch(nb) {
			// OK
			case 0:
				// OK does nothing while no layer is selected, so the dialog stays open and a
				// caller never sees an empty confirmed selection.
				if (getSelectedLayers().length <= 0) {
					return;
				}   
				setResult(true);
				close();
				break;
			
			// Cancel
			case 1:
				setResult(false); 
				close();
				break;
		
			// Select all
			case 2:
				tableModel.setAllSelected(true);
				refreshTable();
				break;
		
			// Unselect all
			case 3:
				tableModel.setAllSelected(false);
				refreshTable();
				break;
		}
	}
	
	/**
	 * Returns the code corresponding to the consolidate action to 
	 * be performed on the selected layers.
	 * 
	 * @return {@link #ACTION_CONSOLIDATE_ONLY} or 
	 * {@link #ACTION_CONSOLIDATE_OPEN}.
	 */
	public int getConsolidateAction() {
		// Reads the check box, so it must be called only after buildDialog has created it.
		if(openCheckBox.isSelected()) {
			return ACTION_CONSOLIDATE_OPEN;
		} else {
			return ACTION_CONSOLIDATE_ONLY;
		}
	}
	
	/**
	 * Fills a <code>MarkupLayer[]</code> with all the layers
	 * that are currently visible from an array of markups.
	 * A layer can only be visible if the layer's visibility flag is 
	 * set <code>true</code>, but also if the markup's visibility is 
	 * also set <code>true</code>.
	 * 
	 * @param markup the array of markups to process.
	 * 
	 * @return the <code>MarkupLayer[]</code> corresponding to the 
	 * array of visible layers. If no visible layer was found, an 
	 * empty array is returned.
	 */
	private static MarkupLayer[] collectVisibleLayers(Markup[] markup) {
		Vector layers = new Vector();
		if (markup != null) {
			Markup currentMrk = null; // The current markup we're processing
			MarkupLayer[] markupLayers = null; // The layers for the current markup
			
			// Process each markup sequentially.
			for (int nbMarkup = 0; nbMarkup < markup.length; nbMarkup++) {
				currentMrk = markup[nbMarkup];
				// Only process those markups, which are visible, ie are drawn
				if (currentMrk.isVisible()) {
					// Layers count only if both the layer and its markup are visible. A null entry
					// in the markup array would throw here. The result keeps markup order, then
					// layer order.
					markupLayers = currentMrk.getLayers();
					// Process each layer of the array
					for (int nbLayer = 0; nbLayer < markupLayers.length; nbLayer++) {
						// Only process those layers, which are visible, ie are drawn
						if (markupLayers[nbLayer].isVisible()) {
							layers.addElement(markupLayers[nbLayer]);
						}
					}
				}
			}
		}
		// An empty array, not null, is returned when nothing is visible, so callers can use length
		// directly.
		MarkupLayer[] lyrs = new MarkupLayer[layers.size()];
		layers.copyInto(lyrs);
		return lyrs;
	}

}
