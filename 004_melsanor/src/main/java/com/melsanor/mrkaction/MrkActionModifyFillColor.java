/*
 * Fill-color menu for markup entities: three color modes come first (by line, by layer, hide),
 * then the preset colors, then one custom entry last. choiceAction turns a menu index into a color
 * and, when apply-immediately is on, writes it to the selection and to the bean's default spec.
 * updateData maps the current spec's fill color back to a menu item.
 */
package com.melsanor.mrkaction;

import com.melsanor.gui.GUIFactory;
import com.melsanor.markupbean.MarkupEntitySpec;
import com.melsanor.markupbean.ColorCodes;
import com.melsanor.util.Resources;

import java.awt.Color;

public class MrkActionModifyFillColor extends MrkActionMultiMenuColor {

private static String[] colorModeKeys = new String[] {
			"COLOR_BY_LINE",
			"COLOR_BY_LAYER",
			"COLOR_HIDE",
		};
	private Color selectedFillColor = null;
/**
 * MrkActionModifyFillColor constructor comment.
 */
public MrkActionModifyFillColor() {
	// With N presets the items are indices 0-2 for the modes, 3 to N+2 for presets and N+3 for
	// custom.
	super("MODIFY_FILL_COLOR","MODIFY_FILL_COLOR", appendString(concatStrings(colorModeKeys, PRESET_NAMES), "COLOR_CUSTOM"));
	// Shifts preset lookups, so choice 3 reads PRESET_COLORS[0].
	choiceOffset = colorModeKeys.length;
	setExclusion(true);
	setCheckboxes(true);
	setItemView((byte)1,3);
}
/**
 * Get the selected fill color
 * @return color
 */
public Color getSelectedFillColor(){
	return selectedFillColor;
}
/**
 * Set the selected fill color
 * @param color
 */
public void setSelectedFillColor(Color color){
	selectedFillColor = color;
}
@Override
public void choiceAction(int which) {
	if(which<0)
		return;

	MarkupEntitySpec spec = getCurrentSpec();
	if (spec == null)
		return;

	// Starting from the current fill means the custom item keeps it unchanged while no fill color
	// has been remembered yet.
	Color colorValue = spec.getFillColor();

	if(which <choiceOffset ) {// color mode items
		switch (which) {
			case 0: {
				colorValue = ColorCodes.BY_LINE;
				break;
			}
			case 1:	{
				colorValue = ColorCodes.BY_LAYER;
				break;
			}
			case 2:	{
				colorValue = ColorCodes.HIDE;
				break;
			}

		}
	}
	else if(which>= getChildCount()-1) {// custom...
		if(getSelectedFillColor() !=null) {
			colorValue = GUIFactory.createColorChooser().showCDialog(getPerformersGraphicSource(), Resources.loadDialogString("FILLCOLOR"), colorValue);
			// A cancelled chooser returns null, so nothing is applied or remembered.
			if(colorValue == null)
				return;
		}
	}
	else {
		// Example: choice 5 with offset 3 picks PRESET_COLORS[2].
		colorValue = PRESET_COLORS[which-choiceOffset];
	}

	if(isApplyImmediately()==true) {
		spec.setFillColor(colorValue);
		// Mask 2 limits applySpec to the fill color; -1 restores the all-fields mask.
		spec.setMask(2);	// fill color
		applySpec(spec);
		spec.setMask(-1);	// all

		//This specifies the default settings of the fillcolor in Active or New mode
		getMarkupBean().getMarkupEntitySpec().setFillColor(colorValue);
		if(getMarkupBean().getActionMode()=='A'){
			getMarkupBean().setActionMode('A',false);	// in-place edit stop
			updateData();
		}
	}
	// Recorded even when not applied, which also lets later custom choices open the chooser.
	setSelectedFillColor(colorValue);
}
@Override
public void updateData() {
	MarkupEntitySpec spec = getCurrentSpec();
	Color linecolorValue = spec.getFillColor();
	if(ColorCodes.BY_LINE.equals(linecolorValue))
		setChoice(0);
	else if(ColorCodes.BY_LAYER.equals(linecolorValue))
		setChoice(1);
	else if(ColorCodes.HIDE.equals(linecolorValue))
		setChoice(2);
	else if(selectPresetColor(linecolorValue))
		return;
	else {
		setChoice(getChildCount()-1);
	}
}
}
