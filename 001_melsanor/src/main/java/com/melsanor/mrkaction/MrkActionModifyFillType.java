/*
 * Menu action with three checkbox choices for how the selected or next-drawn markup entity is
 * filled. choiceAction converts a choice to a fill-type value and writes it to the selection and
 * default spec, saving the profile, when apply-immediately is on. For rectangles it also swaps the
 * entity class so add mode draws the matching variant. onMarkupEvent keeps the checked choice in
 * sync, and the fillType field remembers the last applied value so it can be pushed back into the
 * default spec. Choices 0 and 1 map to values 1 and 0, and 2 stays 2.
 */
package com.melsanor.mrkaction;

import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.MarkupEntity;
import com.melsanor.markupbean.MarkupEntitySpec;
import com.melsanor.markupbean.event.MarkupEvent;

public class MrkActionModifyFillType extends MrkActionModifyProperty {
	private static final String solidStr = "Solid";
	private static final String noStr = "No";
	private static final String tranparentStr = "Transparent";
	
	private int fillType = 0;
	private int selectedFillType = 0;

	public MrkActionModifyFillType() {
		super("MODIFY_FILL_TYPE_MENU", "MODIFY_FILL_TYPE",
				"MODIFY_FILL_TYPE_MENU", new String[] {"FILL_TYPE_SOLID",
						"FILL_TYPE_NO", "FILL_TYPE_TRANSPARENT" });

		setExclusion(false);
		setCheckboxes(true);
		setMarkupListener(true);
		setItemView((byte) 1, 3);
	}
	
	public void setSelectedFillType(int selectedFillType) {
		this.selectedFillType = selectedFillType;
	}

	public int getSelectedFillType() {
		return selectedFillType;
	}

	public void setFillType(int fillType) {
		this.fillType = fillType;
	}

	public int getFillType() {
		return fillType;
	}
	
	public void choiceAction(int choice) {
		if (choice < 0) return; //sanity check
		// Select the exclusive choice.
		setExclusiveChoice(choice);
		
		// Execute the select action.
		MarkupEntitySpec spec = getSelectedEntitySpec();
		if (spec == null) return;
		
		// See if the current is rectangle.
		String entityName = getMarkupBean().getMarkupEntityName();
		boolean isRectangle = false;
		if (entityName != null) {
			//is rectangle
			isRectangle = entityName.indexOf("MarkupRectangle") >= 0;
		} 
		
		// -1 survives only into the default branch, which returns before it could be applied.
		int fillTypeToSet = -1;

		// Fill types: 0 = box, 1 = solid, 2 = transparent.
		switch (choice) {
		case 0:
			fillTypeToSet = 1;
			if (isRectangle) {
				entityName = "com.melsanor.markupbean.MarkupRectangle|FilledBox";
			}
			break;
		case 1:
			fillTypeToSet = 0;
			if (isRectangle) {
				entityName = "com.melsanor.markupbean.MarkupRectangle|Box";
			}
			break;
		case 2:
			fillTypeToSet = 2;
			if (isRectangle) {
				entityName = "com.melsanor.markupbean.MarkupRectangle|Highlight";
			}
			break;
		//otherwise: don't know what the choice is, so return
		default:
			return;
		}
		
		//set fill type, if required.
		if (!isApplyImmediately()) {
			setSelectedFillType(fillTypeToSet);
		} else if (spec.getFillType() != fillTypeToSet) {
			spec.setFillType(fillTypeToSet);
			setSelectionSpec(spec);
			getMarkupBean().getMarkupEntitySpec().setFillType(fillTypeToSet);
			getMarkupBean().getMarkupEntitySpec().saveProfile(getPerformer().getProfile());
			fillType = fillTypeToSet;
			// In add mode the rectangle variant chosen above becomes the entity class, so choice 2
			// on a rectangle switches drawing to its Highlight form.
			if (getMarkupBean().getActionMode() == 'A') {
				getMarkupBean().setMarkupEntityClass(entityName);
				getMarkupBean().setActionMode('A');
				updateData();
			}
		}
		
	}

	public void onMarkupEvent(MarkupEvent event) {
		int e = event.getEvent();

		switch (e) {

		case 3:
			updateChoiceFromSpec(getSelectedEntitySpec());
			break;

		case 4:
			updateChoiceFromSpec(getCurrentEntitySpec());
			break;

		case 6: {
			// This event's parameter is a Character holding the new action mode, and mode 'D'
			// always disables the menu.
			char mode = ((Character) event.getParameter()).charValue();
			if (mode == 'D') {
				setEnabled(false);
			} else {
				boolean status = MrkActionAbstractMenu
						.getDefaultEnableValue(event.getParameter());
				setEnabled(status);
				if (status) {
					if (mode == 'A' || mode == 'S') {
						String entityName = getMarkupBean().getMarkupEntityName();
						// Rectangles are skipped here, as their fill variant follows the entity
						// class set in choiceAction; other entities get the remembered fillType
						// restored into the default spec.
						if (entityName != null
								&& !entityName
										.startsWith("com.melsanor.markupbean.MarkupRectangle")) {
							getMarkupBean().getMarkupEntitySpec().setFillType(
									fillType);
							setExclusiveChoice(mapFillTypeToChoice(fillType));
						}
					}
				}
			}
			updateChoiceFromSpec(getSelectedEntitySpec());
			break;
		}

		case 8:
			fillType = getMarkupBean().getMarkupEntitySpec().getFillType();
			break;

		case 16:
			fillType = getMarkupBean().getMarkupEntitySpec().getFillType();
			updateChoiceFromSpec(getSelectedEntitySpec());
			break;
		}

	}

	private MarkupEntitySpec getCurrentEntitySpec()
	{
		MarkupEntitySpec rtnValue = null;
		MarkupBean markupBean = getMarkupBean();
		if (markupBean != null) {
			MarkupEntity markupEntity = markupBean.selectionGetEntity();
			rtnValue = markupBean.getMarkupEntitySpec(markupEntity);
		}
		return rtnValue;
	}

	private void updateChoiceFromSpec(MarkupEntitySpec spec)
	{
		if (spec == null) {
			updateData();
			return;
		}

		int fillType = -1;

		// For a group all children must share one fill type: children with 1, 1, 0 stop at the
		// third child, then either check choice 0 (for value 1) or clear every check when
		// apply-immediately is on.
		if (getMarkupBean().selectionIsGroup()) {
			MarkupEntity[] childList = spec.getChildren();
			for (int i = 0; i < childList.length; i++) {
				MarkupEntitySpec childSpec = getMarkupBean().getMarkupEntitySpec(childList[i]);
				if (fillType >= 0 && fillType != childSpec.getFillType()) {
					if (!isApplyImmediately())
						setChoice(mapFillTypeToChoice(fillType));
					else
						deselectChoices();
					return;
				}
				fillType = (int) Math.rint(childSpec.getFillType());
			}
		} else {
			fillType = (int) Math.rint(spec.getFillType());
		}

		setExclusiveChoice(mapFillTypeToChoice(fillType));

	}

	public void updateComboChoice()
	{
		updateChoiceFromSpec(getCurrentEntitySpec());
	}

	public void updateData()
	{
		// Only with no selection and outside add mode does the remembered fillType overwrite the
		// selected spec and set the check.
		MarkupEntitySpec spec = getSelectedEntitySpec();
		MarkupBean markupBean = getMarkupBean();
		if (markupBean != null && spec != null
				&& markupBean.getActionMode() != 'A'
				&& markupBean.selectionGetEntity() == null) {
			spec.setFillType(fillType);
			setExclusiveChoice(mapFillTypeToChoice(spec.getFillType()));
		}
	}

	/**
	 * This is the inverse of the choice-to-value switch in choiceAction; unknown values fall back
	 * to choice 0.
	 */
	private int mapFillTypeToChoice(int fillType)
	{
		int choice;
		switch (fillType) {
		case 0:
			choice = 1;
			break;
		case 1:
			choice = 0;
			break;
		case 2:
			choice = 2;
			break;
		default:
			choice = 0;
			break;
		}
		return choice;
	}
	
	protected void setEnabled(boolean status)
	{
		// Even when asked to enable, the menu stays disabled without an active layer or when that
		// layer is read-only.
		super.setEnabled(status && hasActiveLayer() && !getMarkupBean().getActiveMarkupLayer().isReadOnly());
	}
}
