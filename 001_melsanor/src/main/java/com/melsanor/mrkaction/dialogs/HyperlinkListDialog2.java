/*
 * Table dialog that lists hyperlinks and has OK and FIRE buttons. The caller fills it with
 * setHyperlinks, shows it, then reads getResult and getSelectedHyperlink.
 */
package com.melsanor.mrkaction.dialogs;

import com.melsanor.dialogs.VueTableDialog;
import com.melsanor.markupbean.Hyperlink;
import com.melsanor.vueframe.VueFrame;

import java.awt.Dimension;
import java.util.Vector;

public class HyperlinkListDialog2 extends VueTableDialog{
	private HyperlinkTableModel hyperlinkModel = null;


	public HyperlinkListDialog2(VueFrame frame){
		super(frame, "LIST_HYPERLINKS", "LIST_OF_HYPERLINKS",
			new String[]{ "OK", "FIRE" }, null, true);
	}

	protected void buildDialog(){
		super.buildDialog();

		hyperlinkModel = new HyperlinkTableModel();
		table.setModel(hyperlinkModel);

		// One preferred width for each of the four columns.
		int defaultWidths[] = { 100, 120, 100, 50 };
		for(int i = 0; i < defaultWidths.length; i++){
			table.setPreferredColumnWidth(i, defaultWidths[i]);
		}

		tablePanel.setPreferredSize(new Dimension(400, 200));
	}

	/**
	 * Copies the Vector into an array for the table model, then refreshes the table so the rows
	 * show.
	 */
	public void setHyperlinks(Vector hyperlinks){
		construct();

		Hyperlink[] hyperlinkArray = new Hyperlink[hyperlinks.size()];
		hyperlinks.copyInto(hyperlinkArray);
		hyperlinkModel.setHyperlinks(hyperlinkArray);

		refreshTable();
	}

	/**
	 * Returns null when no row is selected, since getSelectedRow is then negative.
	 */
	public Hyperlink getSelectedHyperlink(){

		Hyperlink hyperlink = null;
		int selectedRow = table.getSelectedRow();

		if(selectedRow >= 0){
			hyperlink = hyperlinkModel.getRow(selectedRow).getHyperlink();
		}

		return hyperlink;
	}

	// Disables the fire button when the argument is true.
	public void setFireEnabled(boolean disabled){
		getButtons()[1].setEnabled(!disabled);
	}


	/**
	 * OK reports false and FIRE reports true, so a true result marks the FIRE choice.
	 */
	public void buttonAction(int index){

		switch(index){
		case 0:
			setResult(false);
			break;

		case 1:
			setResult(true);
			break;
		}

		close();
	}



}
