package com.melsanor.mrkaction;

import com.melsanor.markupbean.MarkupEntitySpec;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.markupbean.ColorCodes;
import com.melsanor.util.Resources;

import java.awt.Color;

/**
 * Line colour menu: two mode items, then the presets, then a custom item. It is disabled during a
 * collaboration session.
 */
public class MrkActionModifyLineColor extends MrkActionMultiMenuColor {

	private static String[] colorModeKeys = new String[] {
				"COLOR_BY_LAYER",
				"COLOR_HIDE",
			};
	private Color selectedLineColor=null;
/**
 * MrkActionModifyLineColor constructor
 */
public MrkActionModifyLineColor() {
	super("MODIFY_LINE_COLOR", "MODIFY_LINE_COLOR", appendString(concatStrings(colorModeKeys, PRESET_NAMES), "COLOR_CUSTOM"));
	choiceOffset = colorModeKeys.length;
	setExclusion(true);
	setCheckboxes(true);
	setItemView((byte)1,3);
}
@Override
public void addViewToContext(Object view, String context) {
	super.addViewToContext(view, context);
	// Enabled state is recomputed whenever a view is attached so a new view never shows stale
	// enabling.
	setEnabledByCurrentState();
}
/**
 * Get the selected line color
 * @return color
 */
public Color getSelectedLineColor(){
	return selectedLineColor;
}
/**
 * Set the selected line color
 * @param color
 */
public void setSelectedLineColor(Color color){
	selectedLineColor = color;
}
/**
 * Get the color for the given choice
 * @param which - choice (an index into the list of choices)
 * @param colorValue - current color for this choice
 * @return the new color for the given choice
 */
public Color getColor(int which, Color colorValue) {
	if(which < choiceOffset) {//color mode items
		// Any index below choiceOffset other than 0 means HIDE.
		if(which == 0)
			colorValue = ColorCodes.BY_LAYER;
		else 
			colorValue = ColorCodes.HIDE;
	} 
	else if(which >= getChildCount()-1) {// custom...
		// Without a previously selected colour, the custom item keeps the current colour and shows
		// no dialog.
		if(getSelectedLineColor() != null)
			colorValue = showColorDialog(Resources.loadDialogString("LINECOLOR"), colorValue);
	} 
	else {
		colorValue = PRESET_COLORS[which-choiceOffset];
	}
	return colorValue;
}
@Override
public void choiceAction(int which) {
	if(which<0) return;
	MarkupEntitySpec spec = getCurrentSpec();
	if(spec == null) return;
	Color oldColorValue = spec.getColor();
	Color colorValue = getColor(which, oldColorValue);
	// A null colour, such as a cancelled dialog, leaves the spec unchanged.
	if(colorValue == null) return;
	if(isApplyImmediately()==true) {
		spec.setColor(colorValue);
		spec.setMask(1);	// color
		applySpec(spec);
		spec.setMask(-1);	// all
		//This specifies the default settings of the line color in Active or New mode
		getMarkupBean().getMarkupEntitySpec().setColor(colorValue);
		if(getMarkupBean().getActionMode()=='A') {
			getMarkupBean().setActionMode('A',false);	// in-place edit stop
			updateData();
		}
	}
	setSelectedLineColor(colorValue);
}
@Override
public void updateData() {
	MarkupEntitySpec spec = getCurrentSpec();
	// No null check is made here, so a current spec must exist whenever updateData is called.
	Color linecolorValue = spec.getColor();

	if(ColorCodes.BY_LAYER.equals(linecolorValue))
		setChoice(0);
	else if(ColorCodes.HIDE.equals(linecolorValue))
		setChoice(1);
	else if(selectPresetColor(linecolorValue))
		return;
	else {
		setChoice(getChildCount()-1);
	}
}
@Override
public void onMarkupEvent(MarkupEvent markupEvent) {
	// The parent handles the event first; a mode change then re-evaluates enabling.
	super.onMarkupEvent(markupEvent);
	if(markupEvent.getEvent() == 6) {	// action mode changed
		Object modeInfo = markupEvent.getParameter();
		boolean isDeleteActionMode = MrkActionAbstractMenu.isDeleteActionMode(modeInfo);
		boolean newEnable;
		if (!isDeleteActionMode){
			newEnable = MrkActionAbstractMenu.getDefaultEnableValue(modeInfo);
		}else{
			newEnable = false;
		}
		if (newEnable){
			// A mode that would enable the item still defers to the session check, which may
			// disable it.
			setEnabledByCurrentState();
		}else{
			setEnabled(newEnable);
		}
	}
}
@Override
public void viewActivated() {
	setEnabledByCurrentState();
}
@Override
protected void setEnabledByCurrentState() {
	if (isInClbSession()) {
		setEnabled(false);
	}
	else {
		enableAll();
	}
}
}
