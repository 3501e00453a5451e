package com.melsanor.mrkaction;

import com.melsanor.gui.CAbstractButton;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CMenu;
import com.melsanor.gui.GUIFactory;
import com.melsanor.vueframe.VueFrame;

/**
 * A menu action whose main menu item holds a sub-menu built from other multi-menu actions.
 * @see MrkActionMultiMenu
 */
public class MrkActionMultiAction extends MrkActionMultiMenu {

    /**
     * @serial
     */
    private MrkActionMultiMenu[] subMenus = null;

	/**
	 * @serial
	 */
	private boolean exclusive = false;

	public MrkActionMultiAction(String category, String title, MrkActionMultiMenu[] subMenus, String[] labels) {

		// The base menu gets an empty name array of the same length as the labels, or null when
		// the labels are null.
		super(category, title, blankArray(labels), labels);
		this.subMenus = subMenus;
	}

	protected MrkActionMultiMenu[] l(){
		return subMenus;
	}

	private static final String[] blankArray(String[] labels) {
		if (labels==null) return null;
		return new String[labels.length];
	}

	/**
	 * Also passes the VueFrame on to the sub-menu actions.
	 */
	public void setFrame( VueFrame vueFrame ){
		super.setFrame(vueFrame);

		// Throws if subMenus is null; null entries are skipped.
		for(int j = 0 ; j < subMenus.length ; j++) {
			if (subMenus[j] != null)
				subMenus[j].setFrame(vueFrame);
		}
	}

	/**
	 * Adds the sub-menu actions under the main menu item; when exclusion is set,
	 * their items are put into one button group.
	 */
	public void addViewToContext( Object parent, String viewType ){
		super.addViewToContext(parent, viewType);

		if ((parent instanceof CMenu) && (getMainItem(parent)!=null)) {
			CMenu mainItem = (CMenu)getMainItem(parent);
			// This runs after super adds the main item, because the main item must exist before
			// the sub-menus can be added under it.
			setContextType(mainItem, (byte) 0);
			CButtonGroup caseExcl = null;

			// One shared group makes the items of all sub-menus mutually exclusive, not only the
			// items within each sub-menu.
			if (isExclusion())
				caseExcl = GUIFactory.createButtonGroup();

			for(int j = 0 ; j < subMenus.length ; j++) {
				if (shouldAddView( j, viewType )) {
					subMenus[j].addViewToContext(mainItem, viewType);

					if (isExclusion()) {
						// The sub-menu items are looked up under the main menu item, and every
						// item is cast to CAbstractButton.
						CComponent[] subItem = subMenus[j].getMenuChildren(mainItem);
						for(int i = 0 ; subItem != null && i < subItem.length ; i++)
							caseExcl.add((CAbstractButton)subItem[i]);
					}
				}

			}
		}
	}

	public void removeViewFromContext(Object parent) {
		if (parent instanceof CMenu) {
			CComponent mainItem = getMainItem(parent);
			if (mainItem != null) {
				// Sub-menus are removed before super removes the main item they hang under; unlike
				// setFrame, this loop does not skip null entries.
				for(int j = 0 ; j < subMenus.length ; j++)
					subMenus[j].removeViewFromContext(mainItem);
			}
		}
		super.removeViewFromContext(parent);
	}

}
