/*
 * Arrow style submenu with four checkbox choices that map to the arrow start and end values of a
 * MarkupEntitySpec. In apply-immediately mode a choice is written to the selected entity's spec
 * and to the bean's default spec; otherwise it is only stored as the selected style. updateData
 * reads the style back from the selection, or from every child when a group is selected, to decide
 * which item is checked.
 */
package com.melsanor.mrkaction;

import com.melsanor.markupbean.MarkupEntity;
import com.melsanor.markupbean.MarkupEntitySpec;

public class MrkActionModifyArrowStyle extends MrkActionModifyProperty {
	//Arrow Style
	//menu
	private int m_ArrowStyle = ARROW_NONE;
	//last user selected menu
	private int m_SelectedArrowStyle = ARROW_NONE;
	
	public static final int ARROW_NONE = 0;
	public final static int ARROW_START = 1;
	public final static int ARROW_END = 2;
	public final static int ARROW_START_END = 3;

	public MrkActionModifyArrowStyle() {
		super("MODIFY_ARROW_STYLE_RMB",
			  "MODIFY_ARROW_STYLE",
			  "MODIFY_ARROW_STYLE_RMB",
			  new String[]{"ARROW_STYLE_NON",
						   "ARROW_STYLE_START",
						   "ARROW_STYLE_END",
						   "ARROW_STYLE_START_END"});
		setItemView((byte) 0, 3);
		setExclusion(false);		//Not single choice
		setCheckboxes(true);
	}
	
	public void setSelectedArrowStyle(int style){
		m_SelectedArrowStyle = style;
	}
	
	public int getSelectedArrowStyle(){
		return m_SelectedArrowStyle;
	}
	
	public void setArrowStyle(int style){
		m_ArrowStyle = style;
	}
	
	public int getArrowStyle(){
		return m_ArrowStyle;
	}
	
	public void applyArrowStyle(int style){
		MarkupEntitySpec spec = getSelectedEntitySpec();
		setArrowStyleChoice(style, spec);
		setSelectionSpec(spec);
		//save style as default
		setArrowStyleChoice(style, getMarkupBean().getMarkupEntitySpec());
		//Reset the action mode
		if (getMarkupBean().getActionMode() == 'A') {
			getMarkupBean().setActionMode('A', false);
			updateData();
		}
	}
	
	// PROPERTY METHODS
	public void choiceAction(int id) {
		if (id < 0)
			return; // no need to update data on click event!

		// The choice is checked first; without immediate apply it is only stored in
		// m_SelectedArrowStyle.
		setExclusiveChoice(id);
		if (!isApplyImmediately())
			setSelectedArrowStyle(id);
		else
			applyArrowStyle(id);
	}
	
	public int getArrowStyleChoice(MarkupEntitySpec spec){
		int menu = 0;
		// For example, start 1 and end -1 give ARROW_START.
		int currStart = spec.getArrowStart();
		int currEnd = spec.getArrowEnd();
		menu = arrowStyleFromEnds(currStart, currEnd);
		return menu;
	}

	public void setArrowStyleChoice(int choice, MarkupEntitySpec spec){
		int start = -1;		//these values will cause spec's arrows to set to none
		int end = -1;
		if (choice < 0)
			return;
		// A choice above ARROW_START_END matches no case and clears both arrows, like ARROW_NONE.
		switch(choice){
		case ARROW_NONE:
			//already initialized to (-1, -1)
			break;
		
		case ARROW_START:
			start = 1;
			break;
			
		case ARROW_END:
			end = 1;
			break;
			
		case ARROW_START_END:
			start = 1;
			end = 1;
			break;
		}
		spec.setArrowStart(start);
		spec.setArrowEnd(end);
	}
	
	private int arrowStyleFromEnds(int start, int end){
		int menu = ARROW_NONE;
		// Only the four exact pairs of 1 and -1 are recognised; any other pair, such as a start of
		// 0, reads as ARROW_NONE.
		if (start == -1 && end == -1)
			menu = ARROW_NONE;
		else if (start == 1 && end == -1)
			menu = ARROW_START;
		else if (start == -1 && end == 1)
			menu = ARROW_END;
		else if (start == 1 && end == 1)
			menu = ARROW_START_END;
		
		return menu;
	}
	
	public void updateData() {
		int preChoice = -1;
		// For a group, each child's style is compared with the styles before it. At the first
		// mismatch, for example styles 1, 1, 3, stored mode keeps the earlier choice checked while
		// immediate mode clears all checks. The method then returns before the final exclusive
		// choice.
		if (getMarkupBean().selectionIsGroup()) {
			MarkupEntity[] children = getSelectedEntitySpec().getChildren();
			for (int i = 0; i < children.length; i ++) {
				MarkupEntitySpec spec = getMarkupBean().getMarkupEntitySpec(children[i]);
				if ((preChoice >= 0) && (preChoice != getArrowStyleChoice(spec))) {
					if (!isApplyImmediately())
						setChoice(preChoice);
					else
						deselectChoices();
					return;
				} else {
					preChoice = getArrowStyleChoice(spec);
				}
			}
		} else {
			MarkupEntitySpec spec = getSelectedEntitySpec();
			preChoice = getArrowStyleChoice(spec);
		}
		// The style read back is clamped to the index of the last menu item before being checked
		// exclusively.
		setExclusiveChoice(Math.min(preChoice, getChildCount() - 1));
	}
	
	protected void setEnabled(boolean enable){
		// The action can be enabled only while an active layer exists.
		super.setEnabled(enable && hasActiveLayer());
	}
}
