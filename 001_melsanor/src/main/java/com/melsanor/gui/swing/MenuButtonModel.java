package com.melsanor.gui.swing;

import javax.swing.DefaultButtonModel;

/**
 * MenuButtonModel is the model for a SButtonMenu.
 * The highlight (rollover) mechanism for a menu is never initiated
 * on the virtual parent in the menu, so we listen for rollovers
 * on both parent and child, and set both of them as necessary.
 */
class MenuButtonModel extends DefaultButtonModel {

	private MenuButtonModel parentModel = null;
	private final SButtonMenu menu;
	
	/**
	 * Package-private, so the menu classes of this package create it.
	 */
	MenuButtonModel(SButtonMenu menu) {
		super();
		this.menu = menu;
	}
	
	void setParentModel(MenuButtonModel parentModel){
		this.parentModel = parentModel;
	}

	/** Makes sure that the rollover property is accurately
	 * reflected throughout the virtual and actual parents
	 * of the MenuButton for this model. 
	 */
	public void setRollover(boolean b) {
		super.setRollover(b);
		// Assumes setParentModel has been called; a null parent throws here.
		parentModel.setRolloverInternal(b);
	}
	
	/** A call to avoid the infinite loop of setRollover.  
	 * Sets this model's rollover property without checking
	 * with its parent. 
	 */
	private void setRolloverInternal(boolean b){
		super.setRollover(b);
	}
}
