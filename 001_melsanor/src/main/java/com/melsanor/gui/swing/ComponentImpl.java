/*
 * Lets a plain JComponent take a CBorder by casting it to a Swing Border before setting it.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CComponent;
import com.melsanor.gui.border.CBorder;

import javax.swing.JComponent;
import javax.swing.border.Border;

class ComponentImpl extends JComponent implements CComponent {
	
	public void setBorder(CBorder border){
		super.setBorder((Border)border);
	}
	
}
