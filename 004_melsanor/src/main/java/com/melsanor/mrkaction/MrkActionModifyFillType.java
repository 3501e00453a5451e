package com.melsanor.mrkaction;

import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.MarkupEntity;
import com.melsanor.markupbean.MarkupEntitySpec;
import com.melsanor.markupbean.event.MarkupEvent;

/**
 * Fill type menu. Choices 0, 1 and 2 map to fill types 1 (solid), 0 (none) and 2 (transparent);
 * the order differs.
 */
public class MrkActionModifyFillType extends MrkActionModifyProperty {
	private static final String solidLabel="Solid";
	private static final String noLabel="No";
	private static final String transparentLabel="Transparent";
	private int fillType=0;
	private int selectedFillType = 0;
/**
 * MrkActionModifyFillType constructor
 */
public MrkActionModifyFillType() {
	super("MODIFY_FILL_TYPE_MENU", "MODIFY_FILL_TYPE", "MODIFY_FILL_TYPE_MENU",
		  new String[] {"FILL_TYPE_SOLID","FILL_TYPE_NO","FILL_TYPE_TRANSPARENT"});
	setExclusion(false);
	setCheckboxes(true);
	setMarkupListener(true);
	setItemView((byte)1,3);

}
/**
 * Set the selected fill type
 * @param fillType
 */
public void setSelectedFillType(int fillType) {
	selectedFillType=fillType;
}
/**
 * Get the selected fill type
 * @return the selected fill type
 */
public int getSelectedFillType() {
	return selectedFillType;
}
/**
 * Set the last fill type the user specified in New mode
 * @param fillType
 */
public void setFillType(int fillType) {
	this.fillType=fillType;
}
/**
 * Get the last fill type the user specified in New mode
 * @return the fill type
 */
public int getFillType() {
	return fillType;
}
/**
 * Set the fill type for this selection
 * @param which
 */
@Override
public void choiceAction( int which) {
	if(which<0)
		return;
	setExclusiveChoice(which);
	MarkupEntitySpec spec=getCurrentSpec();
	if(spec==null)
		return;
	int fillType=-1;
	String cname = getMarkupBean().getMarkupEntityName();
	boolean isRectangle=false;
	// A rectangle changes fill by switching its entity class variant, so the class name is
	// rewritten to match.
	if(cname != null)
		isRectangle = cname.indexOf("MarkupRectangle")>=0;
	switch(which) {
		case 0:// filled
			fillType = 1;
			if(isRectangle)
				cname =  "com.melsanor.markupbean.MarkupRectangle|FilledBox";
			break;
		case 1:// no
			fillType = 0;   // no is hollow rect
			if(isRectangle)
				cname =  "com.melsanor.markupbean.MarkupRectangle|Box";
			break;
		case 2:// trans
			fillType = 2;
			if(isRectangle)
				cname =  "com.melsanor.markupbean.MarkupRectangle|Highlight";
			break;
		default:
			return;
	}
	if(isApplyImmediately() == false)
		setSelectedFillType(fillType);
	else {
		spec.setFillType(fillType);
		spec.setMask(4);	// fill type
		applySpec(spec);	// apply to selection
		spec.setMask(-1);	// all
		// also set it on the bean's default spec used for in-place editing
		getMarkupBean().getMarkupEntitySpec().setFillType(fillType);
		// The new default is saved to the performer's profile so later entities start with it.
		getMarkupBean().getMarkupEntitySpec().saveProfile(getPerformer().getProfile());	// update default without applying to markup bean
		this.fillType=fillType;
		// In active mode the entity class is reset and the mode re-entered so the next entity uses
		// the new fill variant.
		if(getMarkupBean().getActionMode()=='A'){
			// activate the new type if in active mode
			getMarkupBean().setMarkupEntityClass(cname);
			getMarkupBean().setActionMode('A');
			updateData();
		}

	}

}
@Override
public void onMarkupEvent(MarkupEvent markupEvent) {
	switch(markupEvent.getEvent()) {
		case 3:
			break;
		case 4:
			syncChoice(selectionSpec());
			return;
		case 6:	// action mode changed
			char newMode = ((Character)markupEvent.getParameter()).charValue();
			// Delete mode always disables this item.
			if(newMode=='D') { // deleting let's disable!
				setEnabled(false);
				break;
			}
			boolean newEnable = MrkActionAbstractMenu.getDefaultEnableValue(markupEvent.getParameter());
			setEnabled(newEnable);
			// if we are creating in new or active mode and there is nothing selected
			if((newEnable == true)&&(newMode=='A' || newMode=='S')) {
				String cname = getMarkupBean().getMarkupEntityName();
				// Rectangles get their fill from the class variant, so only other entities take
				// the stored default fill type.
				if(  cname != null && !cname.startsWith("com.melsanor.markupbean.MarkupRectangle")) {
					getMarkupBean().getMarkupEntitySpec().setFillType(fillType);
					setExclusiveChoice(fillTypeToChoice(fillType)); 

				}
			}
			break;
		case 8:
			// Event 8 only refreshes the stored default; the menu is not synchronised here.
			fillType = getMarkupBean().getMarkupEntitySpec().getFillType();
			return;
		case 16:
			fillType = getMarkupBean().getMarkupEntitySpec().getFillType();
			syncChoice(getCurrentSpec());
			return;
		default:
			return;
	}
	// Events 3 and 6 fall through to synchronise with the current spec.
	syncChoice(getCurrentSpec());
}
private MarkupEntitySpec selectionSpec(){
	MarkupBean bean=getMarkupBean();
	if(bean!=null){
		return bean.getMarkupEntitySpec(bean.selectionGetEntity());
	}
	else
		return null;
}
private void syncChoice(MarkupEntitySpec spec) {
	// A null spec means nothing is selected, so the defaults are shown instead.
	if(spec==null){	// changing to no entity selected mode
		updateData();
		return;
	}
	int fillType=-1;
	if(getMarkupBean().selectionIsGroup()){
		// must synchronize the choice or deselect all
		MarkupEntity subEntities[]=spec.getChildren();
		for(int i=0;i<subEntities.length;i++) {
			MarkupEntitySpec childSpec=getMarkupBean().getMarkupEntitySpec(subEntities[i]);
			// When group children disagree, the first child's type is shown, or nothing is checked
			// when changes apply immediately.
			if((fillType >=0)&&(fillType!=childSpec.getFillType())) {
				if(isApplyImmediately()==false){
					setChoice(fillTypeToChoice(fillType));
				}
				else{
					deselectChoices();
				}
				return;
			}
			fillType=(int)Math.rint(childSpec.getFillType());
		}
	}
	else {	// single entity
		fillType=(int)Math.rint(spec.getFillType());
	}
	setExclusiveChoice(fillTypeToChoice(fillType));
}
public void updateComboChoice() {
	syncChoice(selectionSpec());
}
/**
 * If no selection make sure the default state is shown when there is no selection.
 */
@Override
public void updateData() {
	MarkupEntitySpec spec=getCurrentSpec();
	MarkupBean bean =  getMarkupBean();
	if(bean == null || spec == null)
		return;
	// Active mode is skipped so the entity being created keeps its own fill state.
	if(bean.getActionMode()=='A')
		return;
	if(bean.selectionGetEntity()==null) {	// no selection show defaults!
		// With no selection, the current spec is reset to the remembered default before it is
		// shown.
		spec.setFillType(fillType);
		setExclusiveChoice(fillTypeToChoice(spec.getFillType()));
	}
	return;
}
private int fillTypeToChoice(int type){
	// Unknown fill types map to choice 0, the solid item.
	int choice=0;
	switch(type) {
		case 1:	// filled
			choice=0;
			break;
		case 0:	// no is hollow rect
			choice = 1;
			break;
		case 2:	// transparent
			choice = 2;
			break;
	}
	return choice;	
}

@Override
protected void setEnabled(boolean e) {
    super.setEnabled(e && canModify());
}
}
