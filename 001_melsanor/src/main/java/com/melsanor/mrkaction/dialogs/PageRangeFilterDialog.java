/*
 * Property page for the markup filter that picks which pages to show: all pages, the current page,
 * or a from-to range. The two page fields are enabled only for the range option. setProperties
 * loads a MrkFilterProperties object into the radio buttons and fields and stores it,
 * validateProperties checks the range, and updateProperties writes the choice back into that same
 * object. updateProperties therefore needs setProperties to have stored a properties object first.
 */
package com.melsanor.mrkaction.dialogs;

import com.melsanor.common.MrkFilterProperties;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Messages;
import com.melsanor.vueaction.dialogs.PropertyPage;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PageRangeFilterDialog extends PropertyPage implements ActionListener{

	private static final int TEXT_COLUMNS = 5;
	private static final String DEFAULT_PAGE_TEXT = "1";

	private String title = null;

	/**
	 * totalPages bounds the range check; currentPage is passed through to the properties for the
	 * current-page option.
	 */
	private int totalPages = 1;
	private int currentPage = 1;

	private MrkFilterProperties properties = null;

	private CRadioButton allPagesButton, currentPageButton, pageRangeButton;
	private CButtonGroup buttonGroup = GUIFactory.createButtonGroup();
	private CTextField fromPageField, toPageField;


	public PageRangeFilterDialog(FilterEntitiesDialog parent, String title,
								int totalPages, int currentPage){

		super(parent);

		this.title = title;
		this.totalPages = totalPages;
		this.currentPage = currentPage;

		//------------------------------------------------------------
		// Create all of the components.
		allPagesButton = GUIFactory.createRadioButton();
		allPagesButton.setText(getString("ALL_PAGES"));
		buttonGroup.add(allPagesButton);
		allPagesButton.addActionListener(this);
		// All pages is selected at first, so the range fields start disabled and hold 1.
		allPagesButton.setSelected(true);

		currentPageButton = GUIFactory.createRadioButton();
		currentPageButton.setText(getString("CURRENT_PAGE"));
		buttonGroup.add(currentPageButton);
		currentPageButton.addActionListener(this);

		pageRangeButton = GUIFactory.createRadioButton();
		pageRangeButton.setText(getString("PAGE_RANGE_FROM"));
		buttonGroup.add(pageRangeButton);
		pageRangeButton.addActionListener(this);

		fromPageField = GUIFactory.createTextField();
		fromPageField.setText(DEFAULT_PAGE_TEXT);
		fromPageField.setColumns(TEXT_COLUMNS);
		fromPageField.setEnabled(false);

		toPageField = GUIFactory.createTextField();
		toPageField.setText(DEFAULT_PAGE_TEXT);
		toPageField.setColumns(TEXT_COLUMNS);
		toPageField.setEnabled(false);


		//------------------------------------------------------------
		// Lay out the page range options.
		CPanel content = GUIFactory.createPanel(new GridBagLayout());

		// Column 0 holds the three radio buttons and the to label; column 1 holds the from field
		// beside the range button and the to field below it.
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.insets.top = 10;
		constraints.insets.left = 0;
		constraints.insets.right = 12;
		constraints.insets.bottom = 0;

		setGridPosition(constraints, 0,0);
		content.add((Component)allPagesButton, constraints);
		setGridPosition(constraints, 0,1);
		content.add((Component)currentPageButton, constraints);
		setGridPosition(constraints, 0,2);
		content.add((Component)pageRangeButton, constraints);
		setGridPosition(constraints, 1,2);
		content.add((Component)fromPageField, constraints);

		CLabel label = GUIFactory.createLabel(getString("FILTER_PAGE_TO"));
		setGridPosition(constraints, 0,3);
		// Only the to label is anchored south-east; the anchor is reset for the field that
		// follows.
		constraints.anchor = GridBagConstraints.SOUTHEAST;
		content.add((Component)label, constraints);
		constraints.anchor = GridBagConstraints.NORTHWEST;
		setGridPosition(constraints, 1,3);
		content.add((Component)toPageField, constraints);

		//------------------------------------------------------------
		getPanel().setBorder(GUIFactory.createEmptyBorder(new Insets(20, 20,
																20, 20)));
		CLabel headerLabel = GUIFactory.createLabel(getString(
									"MARKUP_FILTER_SHOW_PAGES"));

		getPanel().setLayout(new BorderLayout());
		getPanel().add((Component)headerLabel, BorderLayout.NORTH);
		getPanel().add((Component)content, BorderLayout.CENTER);

		// Adds 75 pixels of empty space below the options.
		content.setBorder(GUIFactory.createEmptyBorder(
				new Insets(0, 0, 75, 0)));
	}




	/**
	 * The same constraints object is reused for every component, so each call sets a single-cell
	 * size again.
	 */
	private void setGridPosition(GridBagConstraints constraints, int x, int y){
		constraints.gridx = x;
		constraints.gridy = y;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
	}


	public void actionPerformed(ActionEvent e){

		// An event from any other source falls back to type 0, which disables the range fields.
		Object source = e.getSource();

		// Page range types: 0 all pages, 1 current page, 2 page range.
		int pageRangeType = 0;

		if(source == allPagesButton){
			pageRangeType = 0;
		}
		else if(source == currentPageButton){
			pageRangeType = 1;
		}
		else if(source == pageRangeButton){
			pageRangeType = 2;
		}

		setPageRangeFieldsEnabled(pageRangeType);
	}




	/**
	 * Only type 2 enables the fields; 0, 1 or any other value disables them.
	 */
	private void setPageRangeFieldsEnabled(int pageRangeType){

		boolean enabled = false;

		if(pageRangeType == 2){
			enabled = true;
		}

		fromPageField.setEnabled(enabled);
		toPageField.setEnabled(enabled);
	}



	public String getTitle(){
		return title;
	}


	public void setProperties(Object properties){
		// Objects of any other type are ignored, and the stored properties stay as they were.
		if(properties instanceof MrkFilterProperties){

			this.properties = (MrkFilterProperties)properties;

			//------------------------------------------------------------
			// Set the fields from the properties.
			int pageRangeTypeToShow = this.properties.getPageRangeTypeToShow();

			// All three buttons are cleared before one is set, and an unknown type falls back to
			// all pages.
			allPagesButton.setSelected(false);
			currentPageButton.setSelected(false);
			pageRangeButton.setSelected(false);

			switch(pageRangeTypeToShow){

				case 1:
					currentPageButton.setSelected(true);
					break;

				case 2:
					pageRangeButton.setSelected(true);
					break;

				default:
					allPagesButton.setSelected(true);
					break;
			}

			// Enables the fields directly to match the loaded type, and fills them from the stored
			// page bounds even when they stay disabled.
			setPageRangeFieldsEnabled(pageRangeTypeToShow);
			fromPageField.setText(this.properties.getFirstPageToShow() + "");
			toPageField.setText(this.properties.getLastPageToShow() + "");
		}
	}



	/**
	 * Checks only when the range option is selected; the other options always pass. Example with
	 * 10 total pages: 5 to 2 fails with the invalid range message and focus on the from field. 3
	 * to 12 fails with the exceeds-total message and focus on the to field. A non-numeric entry
	 * fails with the invalid range message.
	 */
	public boolean validateProperties(){

		boolean isValid = true;
		int firstPage, lastPage;
		String message = "MARKUP_FILTER_INVALID_PAGE_RANGE";
		CTextField focusField = fromPageField;

		//------------------------------------------------------------
		if(pageRangeButton.isSelected()){

			try{
				firstPage = Integer.parseInt(fromPageField.getText());
				lastPage = Integer.parseInt(toPageField.getText());

				//------------------------------------------------------------
				// Invalid if less than 1 page, if from page is after
				// to page, or if a page exceeds the total page count.
				if((firstPage <= 0) || (lastPage <= 0) ||
					(firstPage > lastPage)){
					isValid = false;
				}
				else if(firstPage > totalPages){
					isValid = false;
					message = "MARKUP_FILTER_INVALID_PAGE_EXCEEDS_TOTAL";
				}
				else if(lastPage > totalPages){
					isValid = false;
					message = "MARKUP_FILTER_INVALID_PAGE_EXCEEDS_TOTAL";
					focusField = toPageField;
				}

			}
			catch(Exception e){
				isValid = false;
			}
		}

		//------------------------------------------------------------
		if(!isValid){
			showError(getString(message), focusField);
		}

		return isValid;
	}



	public void updateProperties(){

		int firstPage, lastPage;

		// Parses the fields whatever option is selected. Unparseable text logs an error and falls
		// back to pages 1 to 1.
		try{
			firstPage = Integer.parseInt(fromPageField.getText());
			lastPage = Integer.parseInt(toPageField.getText());
		}
		catch(Exception e){
			Messages.error("FilterPageNumber.updateProperties:"
				+ "  Failed to get page range.");
			firstPage = 1;
			lastPage = 1;
		}

		int pageRangeType = 0;

		if(allPagesButton.isSelected()){
			pageRangeType = 0;
		}
		else if(currentPageButton.isSelected()){
			pageRangeType = 1;
		}
		else if(pageRangeButton.isSelected()){
			pageRangeType = 2;
		}

		// currentPage comes from the constructor, not from the fields.
		properties.setPagesToShow(pageRangeType, currentPage, firstPage, lastPage);
	}




	public void selectNotify(){ }




}
