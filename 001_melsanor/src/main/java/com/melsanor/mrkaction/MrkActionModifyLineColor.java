/*
 * Color menu that sets the line color of the selected markup entity, laid out as by-layer and
 * hidden entries, then the inherited palette, then a custom entry. getColor turns a menu index
 * into a color. choiceAction applies that color to the selection and default spec when
 * apply-immediately is on and records it, and updateData maps the entity's color back to an index.
 * Enabling follows the action mode and is switched off during collaboration sessions.
 */
package com.melsanor.mrkaction;

import com.melsanor.markupbean.MarkupEntitySpec;
import com.melsanor.markupbean.SpecialColor;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.util.Resources;

import java.awt.Color;

public class MrkActionModifyLineColor extends MrkActionMultiMenuColor {
	/**
	 * The menu choice keys
	 */
	private static String[] choiceKeys = {"COLOR_BY_LAYER", "COLOR_HIDE"};
	
	/*
	 * It is set to null at the beginning and updated on each choice.
	 */
	private Color selectedLineColor = null;

	public MrkActionModifyLineColor()
	{
		super("MODIFY_LINE_COLOR", "MODIFY_LINE_COLOR", 
				appendString(concatStrings(choiceKeys, colorNames), "COLOR_CUSTOM"));
		
		// With two special keys, menu index 2 is colorPalette[0].
		colorOffset = choiceKeys.length;
		setExclusion(true);
		setCheckboxes(true);
		setItemView((byte) 1, 3);
	}
			
	//
	// MrkActionModifyLineColor methods
	//
	public Color getSelectedLineColor() {
		return selectedLineColor;
	}

	public void setSelectedLineColor(Color selectedLineColor) {
		this.selectedLineColor = selectedLineColor;
	}


	public Color getColor(int choice, Color color) {
		if (choice < colorOffset) {
			if (choice == 0) {
				color = SpecialColor.BYLAYER;
			} else {
				color = SpecialColor.HIDDEN;
			}
		} else if (choice >= getChildCount() - 1) {
			//need to bring up dialog
			if (getSelectedLineColor() != null) {
				// The chooser opens only once a color has been recorded by an earlier choice;
				// before that the custom entry returns the passed color unchanged.
				color = chooseColor(Resources.loadDialogString("LINECOLOR"), color);
			}
		} else {
			color = colorPalette[choice - colorOffset];
		}
		return color;
	}

	public void choiceAction(int choice)
	{
		if (choice < 0) return;
		MarkupEntitySpec markupEntitySpec = getSelectedEntitySpec();
		if (markupEntitySpec == null) return;
		
		Color color = getColor(choice, markupEntitySpec.getColor());
		
		// A null color stops the action before the spec or the recorded color change.
		if (color==null) {
			return;
		}
		
		//set the color
		if (isApplyImmediately()) {
			markupEntitySpec.setColor(color);
			setSelectionSpec(markupEntitySpec);
			getMarkupBean().getMarkupEntitySpec().setColor(color);
			if (getMarkupBean().getActionMode()=='A') {
				getMarkupBean().setActionMode('A', false);
				updateData();
			}
		}		
		setSelectedLineColor(color);
	}

	public void updateData() {
		Color color = getSelectedEntitySpec().getColor();
		
		if (SpecialColor.BYLAYER.equals(color)) {
			setChoice(0);
		} else if (SpecialColor.HIDDEN.equals(color)) {
			setChoice(1);
		} else if (!selectColor(color)) {
			setChoice(getChildCount() - 1);
		}
	}
	
	public void onMarkupEvent(MarkupEvent event) {
		super.onMarkupEvent(event);
		if (event.getEvent() == MarkupEvent.ONMODECHANGED) { 
			// Get the new client mode identifier.
			Object parameter = event.getParameter();
			boolean enable;
			if(MrkActionAbstractMenu.isDeleteMode(parameter))
			{
				enable = false;	
			}
			else 
			{
				enable = MrkActionAbstractMenu.getDefaultEnableValue(parameter);	
			}
			// Delete mode always disables; otherwise an enabled default is still overridden by the
			// collaboration-session check.
			if (enable)
				setEnabledByCurrentState();
			else
				setEnabled(enable);
		}
	}
	
	public void viewActivated() {
		setEnabledByCurrentState();
	}
	
	protected void setEnabledByCurrentState() {
		if (isInClbSession()) {
			setEnabled(false);
		} else {
			enableAll();
		}
	}
}
