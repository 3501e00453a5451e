package com.melsanor.mrkaction;

import com.melsanor.markupbean.MarkupEntity;
import com.melsanor.markupbean.MarkupEntitySpec;

/**
 * Menu action that sets which ends of the selected markup carry an arrowhead; the four styles map
 * to start/end flags of 1 (arrow) or -1 (none).
 */
public class MrkActionModifyArrowStyle extends MrkActionModifyProperty {
	private int arrowStyle=0;
	private int selectedArrowStyle = 0;	// set by choiceAction when the choice
										// is not applied immediately
	public static final int arrowStyleNone=0;
	public static final int arrowStyleStart=1;
	public static final int arrowStyleEnd=2;
	public static final int arrowStyleStartEnd=3;

public MrkActionModifyArrowStyle() {
	super("MODIFY_ARROW_STYLE_RMB","MODIFY_ARROW_STYLE","MODIFY_ARROW_STYLE_RMB",
		  new String[] {"ARROW_STYLE_NON","ARROW_STYLE_START","ARROW_STYLE_END","ARROW_STYLE_START_END"});
	
	setItemView((byte)0,3);
	setExclusion(false);
	setCheckboxes(true);
}
/**
 * Set the selected arrow style
 * @param arrowStyle
 */
public void setSelectedArrowStyle(int arrowStyle) {
	selectedArrowStyle=arrowStyle;
}
/**
 * Get the selected arrow style
 * @return the selected arrow style
 */
public int getSelectedArrowStyle() {
	return selectedArrowStyle;
}
/**
 * Set what the arrow style is
 * @param arrowStyle
 */
public void setArrowStyle(int arrowStyle) {
	this.arrowStyle=arrowStyle;
}
/**
 * Get what the arrow style is
 * @return the arrow style
 */
public int getArrowStyle() {
	return arrowStyle;
}
/**
 * Apply the chosen arrow style to the entity.
 */
public void applyArrowStyle(int i) {
	MarkupEntitySpec spec=getCurrentSpec();
	
	setArrowStyleChoice(i,spec);
	// Restricts applySpec to the arrow start and end fields so other properties of the selection
	// are left unchanged.
	spec.setMask(384);	// arrow start and arrow end
	applySpec(spec);	// apply to selection
	// The mask is reset to all so later users of this spec see every field again.
	spec.setMask(-1);	// all
	
	//This specifies the default settings of the arrows in Active or New mode
	setArrowStyleChoice(i,getMarkupBean().getMarkupEntitySpec());
	// In active mode the current entity is restarted with the new arrow defaults and the menu is
	// resynchronised.
	if(getMarkupBean().getActionMode()=='A'){
		getMarkupBean().setActionMode('A',false);	// in-place edit stop
		updateData();
	}
	
}
/**
 * Select the chosen arrow style and either remember it or apply it.
 */
@Override
public void choiceAction(int which) {
	if(which<0)
		return;

	// The choice is checked first so the menu reflects it whether or not it is applied now.
	setExclusiveChoice(which);

	if(isApplyImmediately() == false)
		setSelectedArrowStyle(which);
	else
		applyArrowStyle(which);
	
}
/**
 * Figure out what the arrow ends are so we can show the right one selected
 * @return the choice for the arrow ends
 */
public int getArrowStyleChoice(MarkupEntitySpec spec) {
	int choice=0;	// none
	int start=spec.getArrowStart();
	int end=spec.getArrowEnd();
	// Any start/end pair other than the four known combinations falls back to arrowStyleNone.
	choice=arrowStyleFromEnds(start,end);
	return choice;
}
/**
 * set spec for this arrow style
 * @param choice
 * @param spec
 */
public void setArrowStyleChoice(int choice,MarkupEntitySpec spec) {
	int start=-1;
	int end=-1;
	// Negative choices leave the spec untouched; values above 3 write -1 to both ends, the same as
	// none.
	if(choice<0)
		return;
	switch(choice) {
	case 0: // none
		start=-1;
		end=-1;
		break;
	case 1: // start
		start=1;
		end=-1;
		break;
	case 2: // end
		start=-1;
		end=1;
		break;
	case 3: // start and end
		start=1;
		end=1;
		break;
	}
	spec.setArrowStart(start);
	spec.setArrowEnd(end);
}
/**
 * Figure out what the arrow ends are so we can show the right one selected
 * @return the choice for the arrow ends
 */
private int arrowStyleFromEnds(int start,int end) {
	int arrowStyle=0;	// none
	if(start==-1 && end == -1)
		arrowStyle=arrowStyleNone;
	else if(start==1 && end==-1)
		arrowStyle=arrowStyleStart;
	else if(start==-1 && end==1)
		arrowStyle=arrowStyleEnd;
	else if(start==1 && end==1)
		arrowStyle=arrowStyleStartEnd;
	
	return arrowStyle;
}
@Override
public void updateData() {
	// For a group the choice stays -1 until the first child is read, so the first child never
	// counts as a mismatch.
	int choice=-1;
	if(getMarkupBean().selectionIsGroup()){
		// must synchronize the choice or deselect all
		MarkupEntity subEntities[]=getCurrentSpec().getChildren();
		for(int i=0;i<subEntities.length;i++) {
			MarkupEntitySpec childSpec=getMarkupBean().getMarkupEntitySpec(subEntities[i]);
			// As soon as two children differ, either the first child's style is shown or nothing
			// is checked when changes apply immediately.
			if((choice >=0)&&(choice!=getArrowStyleChoice(childSpec))) {
				if(isApplyImmediately()==false){
					setChoice(choice);
				}
				else{
					deselectChoices();
				}
				return;
			}
			choice=getArrowStyleChoice(childSpec);
		}
	}
	else {	// single entity
		choice=getArrowStyleChoice(getCurrentSpec());
	}
	// Clamps the choice so it never indexes past the last menu item.
	choice=Math.min(choice,getChildCount()-1);
	setExclusiveChoice(choice);
}

@Override
protected void setEnabled(boolean enabled) {
    // The action is enabled only when the caller asks for it and the selection can be modified.
    super.setEnabled(enabled && canModify());
}
}
