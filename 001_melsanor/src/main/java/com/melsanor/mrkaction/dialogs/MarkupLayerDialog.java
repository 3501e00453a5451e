/*
 * Layer manager dialog. Its table lists the layers of several markups, but only the layers of the
 * active markup can be edited, and a combo below the table picks that markup's active layer.
 * showMarkups loads the table and the combo; updateButtons then enables each button from the
 * selected row, the read-only flags and the number of layers in the row's markup. buttonAction
 * handles indices 2 through 9 in the same order as BUTTON_KEYS and changes the MarkupLayerItem
 * objects shared by the model and the combo. Indices 0 and 1 close the dialog.
 */
package com.melsanor.mrkaction.dialogs;

import com.melsanor.dialogs.VueTableDialog;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.COptionPane;
import com.melsanor.gui.GUIFactory;
import com.melsanor.markupbean.Markup;
import com.melsanor.markupbean.MarkupLayer;
import com.melsanor.markupbean.SpecialColor;
import com.melsanor.mrkaction.MarkupColors;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;
import com.melsanor.vueframe.VueFrame;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.MessageFormat;

/**
 * Dialog to modify markup layers.
 */
public class MarkupLayerDialog
		extends VueTableDialog
		implements KeyListener{

	protected LayerTableModel layerModel = null;
	/**
	 * The active markup; updateButtons and populateLayerCombo compare layers against it by
	 * reference.
	 */
	protected Markup markup = null;

	private Object[] okCancelOptions = null;
	/**
	 * Holds the ACTIVE_LAYER_OFF resource. buildDialog reads its first part as the prompt title
	 * and its second as the confirm message pattern, in that order.
	 */
	private StringBuffer statusText = null;
	private CComboBox activeLayerCombo = GUIFactory.createComboBox();
	/**
	 * Parallel to layerColorNames and colorNames: the same index gives a palette color and its
	 * name.
	 */
	private static final Color[] layerColors = MarkupColors.getColors();
	private static final String[] layerColorNames = MarkupColors.getColorNameKeys();
	private String[] colorNames = null;

	//------------------------------------------------------------
	// Restrict which layer edits are allowed.
	private boolean newLabelAllowed = true;
	private boolean editAllowed = true;
	private boolean readOnly = false;

	private static final String[] BUTTON_KEYS = {
			"COLOR_LABEL",
			"ALLON",
			"ALLOFF",
			"TOGGLE",
			"NEW_LABEL",
			"SET_ACTIVE",
			"RENAME",
			"DELETE",
	};

	private String optionTitle = "";
	private MessageFormat confirmFormat;





	public MarkupLayerDialog(VueFrame frame){
		super(frame, "MARKUP_LAYERS", "MARKUP_LAYERS", BUTTON_KEYS);

		addKeyListener(this);
	}




	protected void buildDialog(){

		super.buildDialog();

		okCancelOptions = getTexts(new String[]{"OK", "CANCEL"});

		statusText = Resources.loadStringBuffer("ACTIVE_LAYER_OFF",
			getBundleName());
		optionTitle = Resources.nextPart(statusText);
		confirmFormat = new MessageFormat(Resources.nextPart(statusText));

		//------------------------------------------------------------
		String strs[] = new String[]{"MARKUP_NAME", "LAYER_NAME", "COLOR" };

		strs = getBundleStrings(strs);

		//------------------------------------------------------------
		// Active layer selection below the table.
		Object c = createRowPanel("ACTIVE_LAYER", activeLayerCombo, true);
		addCenterComponentAt((CComponent)c, (Object)"South");

		layerModel = new LayerTableModel(strs);
		tablePanel.setPreferredSize(new Dimension(400, 250));
		table.setModel(layerModel);

		table.addActionListener(new LayerTableActionListener(this));

		//------------------------------------------------------------
		int defaultWidths[] = { 25, 110, 125, 110 };
		for(int i = 0; i < defaultWidths.length; i++){
			table.setPreferredColumnWidth(i, defaultWidths[i]);
		}

		colorNames = getBundleStrings(layerColorNames);
	}


	public void setNewLabelAllowed(boolean b){
		newLabelAllowed = b;
	}


	public void setEditAllowed(boolean b){
		editAllowed = b;
	}



	/**
	 * Linear search of the palette by equals. Returns null for a null color, for a color outside
	 * the palette, or when called before buildDialog has loaded colorNames.
	 */
	private String getColorName(Color color){

		if(color == null || colorNames == null){
			return null;
		}

		for(int i = 0; i < layerColors.length; i++){
			if(color.equals(layerColors[i])){
				return colorNames[i];
			}
		}

		return null;
	}




	/**
	 * Keeps a layer's color and its localized color name in step.
	 */
	public void setLayerColor(MarkupLayerItem layer, Color color){

		layer.setColorAndName(color, getColorName(color));
	}




	/**
	 * Applies each layer's own color again so its name matches the palette names.
	 */
	public void refreshLayerColors(){

		MarkupLayerItem[] layers = getLayers();

		if(layers == null){
			return;
		}

		for(int i = 0; i < layers.length; i++){
			setLayerColor(layers[i], layers[i].getColor());
		}
	}



	/**
	 * Loads the layers of the given markups into the table.
	 */
	public void showMarkups(Markup mrk[], Markup activeMrk){

		construct();

		// Must be set before populateLayerCombo and updateButtons, which both read it.
		markup = activeMrk;

		layerModel.setMarkups(mrk, true);
		refreshLayerColors();

		populateLayerCombo();

		refreshTable();

		updateButtons();
	}



	/**
	 * Button indices follow buttonAction: 2 color, 5 toggle, 6 new, 7 set active, 8 rename, 9
	 * delete. Example: selecting a row of another markup makes markupActive false, so only index 5
	 * stays enabled and the combo is disabled.
	 */
	private void updateButtons(){

		Markup activeMarkup = getMarkup();

		int selectedRow = table.getSelectedRow();
		boolean rowSelected = (selectedRow >= 0);
		boolean markupActive = false;
		boolean labelIsInUse = false;
		boolean isEditAllowed = true;
		MarkupLayerItem[] layers;
		Markup layerMarkup = null;

		//------------------------------------------------------------
		// Editing is limited to layers of the active markup.

		if(rowSelected){
			layerMarkup = layerModel.getLayerAt(selectedRow).getMarkup();
			markupActive = (layerMarkup == activeMarkup);

			//------------------------------------------------------------
			// Deleting requires more than one layer in the markup.
			int layersInUse = 0;
			// Counts the layers that share the row's markup. Delete is enabled only when at least
			// two do, so a markup keeps at least one layer.
			layers = getLayers();

			for(int i = 0; i < layers.length; i++){
				if(layers[i].getMarkup() == layerMarkup){
					layersInUse++;
				}
			}

			labelIsInUse = (layersInUse > 1) ? true : false;
		}

		//------------------------------------------------------------
		// Cannot edit layers of a read-only markup.

		if(activeMarkup != null){
			isEditAllowed = activeMarkup.isReadOnly() ? false : true;
		}

		//------------------------------------------------------------
		boolean enable = (!readOnly && rowSelected && markupActive &&
			isEditAllowed && editAllowed);
		getButtons()[2].setEnabled(enable);

		enable = rowSelected;
		getButtons()[5].setEnabled(enable);

		// New label needs no selection, but a selected row must belong to the active markup.
		enable = (!readOnly && (!rowSelected || markupActive) &&
			isEditAllowed && editAllowed && newLabelAllowed);
		getButtons()[6].setEnabled(enable);

		enable = (!readOnly && rowSelected && markupActive);
		getButtons()[7].setEnabled(enable);

		enable = (!readOnly && rowSelected && markupActive && isEditAllowed
			&& editAllowed);
		getButtons()[8].setEnabled(enable);


		enable = (!readOnly && rowSelected && markupActive && labelIsInUse);
		getButtons()[9].setEnabled(enable);

		//------------------------------------------------------------
		// The active layer can only be changed for the active markup.
		activeLayerCombo.setEnabled(!readOnly ? (rowSelected ? markupActive :
			true) : false);
	}




	private Markup getMarkup(){

		return markup;
	}




	/**
	 * Array of all markup layers in the table.
	 * @return a array of layer info for each table row.
	 * @see MarkupLayerItem
	 */
	public MarkupLayerItem[] getLayers(){
		return layerModel.getLayerItems();
	}




	/**
	 * Returns the combo's choice of active layer, not the selected table row.
	 */
	public MarkupLayerItem getSelectedLayer(){

		return (MarkupLayerItem)activeLayerCombo.getCSelectedItem();
	}



	/**
	 * Populate the layer combo selection with the layer manager row info.
	 */
	private void populateLayerCombo(){

		Markup mrk = getMarkup();

		MarkupLayerItem layers[] = layerModel.getLayerItems();

		// A markup without an active layer returns here before any item is added.
		MarkupLayer layer = mrk.getActiveLayer();
		MarkupLayerItem defaultLayer = null;

		if(layer == null){
			return;
		}

		//------------------------------------------------------------
		// Build the list of layers for a markup.
		for(int i = 0; layers != null && (i < layers.length); i++){

			// Only the active markup's layers can become its active layer.
			if(layers[i].getMarkup() != mrk){
				continue;
			}

			activeLayerCombo.addItem(layers[i]);

			// Set the current if it is set.
			if(layers[i].getLayer() == layer){
				defaultLayer = layers[i];
			}
		}

		if(defaultLayer != null){
			activeLayerCombo.setSelectedItem(defaultLayer);
		}
		else{
			// No layer matched by reference, so the first entry is chosen instead.
			Messages.msg("unable to find active layer"
				+ " setting default");
			activeLayerCombo.setSelectedIndex(0);
		}
	}




	/**
	 * Only true has an effect; false leaves the dialog unchanged. updateButtons also applies
	 * readOnly on later refreshes.
	 */
	public void setReadOnly(boolean b){

		if(b){
			this.readOnly = true;

			getButtons()[2].setEnabled(false);
			getButtons()[6].setEnabled(false);
			getButtons()[7].setEnabled(false);
			getButtons()[8].setEnabled(false);
			getButtons()[9].setEnabled(false);

			activeLayerCombo.setEnabled(false);
		}
	}




	public void buttonAction(int i){

		// selectedLayer is the table row's layer, or null when no row is selected; case 6 reuses
		// the variable for the new layer.
		int selectedRow = table.getSelectedRow();
		MarkupLayerItem selectedLayer = null;

		if(selectedRow >= 0){
			selectedLayer = layerModel.getLayerAt(selectedRow);
		}

		switch(i){

		// Indices 0 and 1 return without refreshTable because the dialog is closing.
		case 0:

				// Closes with a true result only when confirmReadOnlyChange agrees.
				if(confirmReadOnlyChange()){
					setResult(true);
					close();
				}

			return;

		case 1:

			setResult(false);
			close();

			//------------------------------------------------------------
			return;

			//------------------------------------------------------------
		case 2:
			if(selectedLayer != null){

				LayerColorDialog colDialog = new LayerColorDialog(m_frame);
				colDialog.setColor(selectedLayer.getColor());
				colDialog.show();

				// Update color in table view.
				if(colDialog.getResult() && isLayerEditable(selectedLayer)){

					// Applied only on OK and only when the layer is editable. The color is then
					// saved as the profile's DEF_LAYERCOLOR, which case 6 gives to new layers.
					setLayerColor(selectedLayer, colDialog.getColor());

					// Update profile value.
					getFrame().getProfile().addInteger("Markup Options",
						"DEF_LAYERCOLOR",
						SpecialColor.toWinColor(colDialog.getColor()));

					selectedLayer.markChanged();
				}
			}
			break;

			//------------------------------------------------------------
		case 3:
			layerModel.setAllVisible(true, true);
			break;

		case 4:
			layerModel.setAllVisible(false, true);
			break;

		case 5:
			if(selectedLayer != null){
				selectedLayer.setVisible(!selectedLayer.isVisible());
				selectedLayer.markChanged();
			}
			break;

			//------------------------------------------------------------
		case 6:
			String layerName = promptLayerName();

			// A cancelled prompt gives null and a blank name is ignored; no layer is created.
			if((layerName == null) || (layerName.trim().equals(""))){
				break;
			}

			// New layers belong to the active markup and take the profile's DEF_LAYERCOLOR,
			// falling back to red when the profile has none.
			selectedLayer = new MarkupLayerItem(getMarkup(), layerName,
				SpecialColor.fromWinColor(getFrame().getProfile().getInteger(
				"Markup Options", "DEF_LAYERCOLOR", Util.jToWinRGB(Color.red
				.getRGB()))), true);

			layerModel.addLayer(selectedLayer);

			// The same item goes into the model and the combo, so later edits show in both.
			activeLayerCombo.addItem(selectedLayer);

			// Set the correct color and color name.
			setLayerColor(selectedLayer, selectedLayer.getColor());

			selectedLayer.markChanged();
			break;

			//------------------------------------------------------------
		case 7:
			if(selectedLayer != null){

				// Makes the row's layer the combo's chosen active layer.
				activeLayerCombo.setSelectedItem(selectedLayer);
			}
			break;

			//------------------------------------------------------------
		case 8:
			if(selectedLayer != null){

				layerName = promptLayerName();

				if((layerName == null) || (layerName.equals(""))){
					break;
				}

				if(isLayerEditable(selectedLayer)){
					selectedLayer.setName(layerName);
					selectedLayer.markChanged();
					activeLayerCombo.invalidate();
				}
			}
			break;

			//------------------------------------------------------------
		case 9:
			// Deleting is refused for read-only layers.
			if((selectedLayer == null) || !isLayerEditable(selectedLayer)){
				break;
			}

			Markup layerMarkup = selectedLayer.getMarkup();
			MarkupLayerItem[] layers = layerModel.getLayerItems();
			int layersInsideMarkup = 0;

			// Stops counting at two, which is enough to show that one layer may be removed.
			for(int j = 0; j < layers.length; j++){
				if(layers[j].getMarkup() == layerMarkup){

					layersInsideMarkup++;

					// If the markup has at least two layers,
					// one can be deleted.
					if(layersInsideMarkup > 1){
						break;
					}
				}
			}

			// With a single layer the method returns without refreshing the table.
			if(layersInsideMarkup <= 1){
				return;
			}

			// Removed from both the model and the combo so the two lists stay in step.
			layerModel.removeLayer(selectedLayer);
			activeLayerCombo.removeItem(selectedLayer);

			activeLayerCombo.invalidate();
			activeLayerCombo.validate();
			break;

		}

		refreshTable();
	}




	/**
	 * Returns false only for an item whose layer is read-only; a null item or a null layer counts
	 * as editable.
	 */
	private boolean isLayerEditable(MarkupLayerItem layerItem){

		if(layerItem != null){

			//------------------------------------------------------------
			MarkupLayer layer = layerItem.getLayer();

			if(layer != null){
				return !layer.isReadOnly();
			}
		}

		return true;
	}




	/**
	 * Update the layer manager table.
	 */
	protected void refreshTable(){

		table.setModel(layerModel);
		super.refreshTable();
	}




	/**
	 * New layer naming dialog.
	 */
	private String promptLayerName(){

		// Returns the trimmed name on OK, or null when the naming dialog is cancelled.
		NewLayerDialog dialog = new NewLayerDialog(m_frame);

		dialog.setOwner(this);
		dialog.show();

		if(dialog.getResult()){

			return dialog.getLayerName().trim();
		}

		return null;
	}




	/**
	 * Asks for confirmation only when the layer chosen in the combo is hidden, and proceeds only
	 * if the first option, OK, is picked. Returns true when no layer is chosen or the chosen layer
	 * is visible.
	 */
	private boolean confirmReadOnlyChange(){

		MarkupLayerItem layer = this.getSelectedLayer();
		int response;
		if(layer != null){

			if(!layer.isVisible()){

				COptionPane optionPane = GUIFactory.createOptionPane();

				Object[] objs = new Object[] { layer.getName() };

				response = optionPane.showOptionDialog(this.getClientArea(),
					confirmFormat.format(objs), optionTitle,
					0, 3,
					null, okCancelOptions, okCancelOptions[0]);

				switch(response){

				case 0:
					return true;

				default:
					return false;
				}
			}
		}

		return true;
	}




	public void keyPressed(KeyEvent ev){

		// Enter in the table toggles the selected row's visibility, as button 5 does, and the
		// event is consumed.
		if((ev.getKeyCode() == KeyEvent.VK_ENTER) && table.hasFocus()){

			buttonAction(5);
			ev.consume();
		}
	}




	public void keyReleased(KeyEvent e){}

	public void keyTyped(KeyEvent e){}

	// Updates the buttons of the given dialog.
	static void refreshButtons(MarkupLayerDialog dialog){
		// Gives other classes in this package a way to rerun the private updateButtons.
		dialog.updateButtons();
	}
}
