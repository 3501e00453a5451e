/*
 * Color menu that sets the fill color of the selected markup entity. The menu lists three special
 * choices (by line, by layer, hidden), then the inherited palette names, then a custom entry that
 * opens a color chooser. choiceAction maps the chosen index to a color, applies it to the
 * selection and default spec when apply-immediately is on, and records it. updateData maps the
 * entity's current fill color back to a menu index.
 */
package com.melsanor.mrkaction;

import com.melsanor.gui.GUIFactory;
import com.melsanor.markupbean.MarkupEntitySpec;
import com.melsanor.markupbean.SpecialColor;
import com.melsanor.util.Resources;

import java.awt.Color;

public class MrkActionModifyFillColor extends MrkActionMultiMenuColor {
	/**
	 * The menu choice keys
	 */
	private static String[] choiceKeys = {"COLOR_BY_LINE", "COLOR_BY_LAYER", "COLOR_HIDE"};
	
	/*
	 * It is set to null at the beginning and updated on each choice.
	 */
	private Color selectedFillColor = null;

	public MrkActionModifyFillColor()
	{
		super("MODIFY_FILL_COLOR", "MODIFY_FILL_COLOR", 
				appendString(concatStrings(choiceKeys, colorNames), "COLOR_CUSTOM"));
		
		// Palette entries start after the special choices, so with three special keys menu index 3
		// maps to colorPalette[0].
		colorOffset = choiceKeys.length;
		setExclusion(true);
		setCheckboxes(true);
		setItemView((byte) 1, 3);
	}
			
	//
	// MrkActionModifyFillColor methods
	//
	public Color getSelectedFillColor() {
		return selectedFillColor;
	}

	public void setSelectedFillColor(Color selectedFillColor) {
		this.selectedFillColor = selectedFillColor;
	}

	public void choiceAction(int choice)
	{
		if (choice < 0) return;
		MarkupEntitySpec markupEntitySpec = getSelectedEntitySpec();
		if (markupEntitySpec == null) return;
		Color color = markupEntitySpec.getFillColor();
		Color oldColor = color;
		
		if (choice < colorOffset) {
			switch (choice) {
			case 0:
				color = SpecialColor.BYLINE;
				break;
			case 1:
				color = SpecialColor.BYLAYER;
				break;
			case 2:
				color = SpecialColor.HIDDEN;
				break;
			}
		} else if (choice >= getChildCount() - 1) {
			//need to bring up dialog
			color = GUIFactory.createColorChooser()
					.showCDialog(getPerformersGraphicSource(), Resources.loadDialogString("FILLCOLOR"), color);
			// A null from the chooser leaves the spec and the recorded color untouched.
			if (color == null) return;
		} else {
			color = colorPalette[choice - colorOffset];
		}
		
		//set the color
		if (!oldColor.equals(color) && isApplyImmediately()) {
			markupEntitySpec.setFillColor(color);
			setSelectionSpec(markupEntitySpec);
			getMarkupBean().getMarkupEntitySpec().setFillColor(color);
			if (getMarkupBean().getActionMode()=='A') {
				getMarkupBean().setActionMode('A', false);	
				updateData();
			}			
		}		
		setSelectedFillColor(color);
		
	}
	
	public void updateData() {
		Color color = getSelectedEntitySpec().getFillColor();
		
		if (SpecialColor.BYLINE.equals(color)) {
			setChoice(0);			
		} else if (SpecialColor.BYLAYER.equals(color)) {
			setChoice(1);
		} else if (SpecialColor.HIDDEN.equals(color)) {
			setChoice(2);
		} else if (!selectColor(color)) {
			// A color matching neither a special entry nor the palette checks the last, custom
			// entry.
			setChoice(getChildCount() - 1);
		}
	}
}
