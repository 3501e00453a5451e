package com.melsanor.gui.swing;

import com.melsanor.gui.CMenu;
import com.melsanor.gui.CMenuBar;
import com.melsanor.gui.border.CBorder;

import java.awt.Component;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.border.Border;

/**
* An implementation of the CMenuBar interface binding it to a JMenuBar.
*/
public class MenuBarImpl extends JMenuBar implements CMenuBar {

	/**
	 * Sets the menu bar's border.
	 * @param border an object which inherits from the CBorder interface
	 */
	public void setBorder(CBorder border) { 
		super.setBorder((Border)border); 
	}
	
    /**
     * Appends the specified CMenu to the end of the menu bar. 
     *
     * @param menu an object which inherits from the CMenu interface 
     */
	public void add(CMenu menu) {
		// Non-JMenu menus are added as plain components and so are not registered as menus.
		if (menu instanceof JMenu){
			this.add((JMenu)menu);
		} else {
			this.add((Component)menu);
		}
	}
	
}
