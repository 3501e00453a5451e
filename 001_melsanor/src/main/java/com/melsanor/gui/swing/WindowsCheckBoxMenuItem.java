package com.melsanor.gui.swing;

import com.melsanor.gui.CCheckBoxMenuItem;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CKeyStroke;
import com.melsanor.gui.border.CBorder;

import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.border.Border;

/** A component that represents a check box in a menu.
 */
public class WindowsCheckBoxMenuItem extends JCheckBoxMenuItem implements CCheckBoxMenuItem {

	private static final String UI_CLASS_ID = "SWindowsCheckBoxMenuItemUI";
  
	/**
	 * Sets the border of this component.
	 * @param border an object which inherits from the CBorder interface
	 */
	public void setBorder(CBorder border) { 
		// Assumes the CBorder is also a Swing Border; otherwise the cast fails.
		super.setBorder((Border)border); 
	}

	/**
	 * Sets the check box's icon.
	 * @param icon an object which inherits from the CIcon interface
	 */
	public void setIcon(CIcon icon) { 
		// Swing icons are used as is; other CIcons are wrapped for painting.
		if( icon instanceof Icon ) {
			super.setIcon( (Icon) icon );
		} else {
			super.setIcon( new IconAdapter(icon) );
		}
	}
	
	/**
	 * Returns a CIcon if one has been assigned, otherwise null.
	 */
	public CIcon getCIcon() {
		CIcon icon = null;
		Icon i = super.getIcon();
		if( i==null ) {
			// Return null (already set above)
		} else if( i instanceof CIcon ) {
			icon = (CIcon) i;
		} else {
			// Plain Swing icons are wrapped so callers always get a CIcon back.
			icon = new IconAdapter(i);
		}
		return( icon );
	}

	/**
	 * Specifies the accelerator which will be used for the check box.
	 * @param keyStroke an object which inherits from the CKeyStroke interface
	 */
	public void setAccelerator(CKeyStroke keyStroke) { 
		// Key strokes of any other type are ignored and the accelerator is left unchanged.
		if (keyStroke instanceof KeyStrokeAdapter){
			super.setAccelerator(((KeyStrokeAdapter)keyStroke).getKeyStroke()); 
		}
	}

	/**
	 * Used to specify the alignment of the check box's text label.
	 * @param alignment the alignment of the label
	 */
	public void setCHorizontalAlignment(int alignment){
	  super.setHorizontalAlignment(SLabel.toSwingHorizontalAlignment(alignment));
	}
	
	/**
	 * Fixes the preferred height to the height of a menu item.
	 */
	public Dimension getPreferredSize(){
		Dimension d = super.getPreferredSize();
		// Width follows the content; height is forced to the shared menu item height.
		d.setSize(d.width, WindowsMenuItem.HEIGHT);
		return d;
	}
	
	/**
	 * @see javax.swing.JComponent#getUIClassID()
	 * @return a string identifying this object's UI delegate.
	 */
	static String defaultUIClassId(){ return UI_CLASS_ID; }
	public String getUIClassID(){
		String ret = null;
		// The custom UI delegate is used only under the Windows look and feel.
		if (SwingObjectCreator.isWindowsLookAndFeel()){
			ret = defaultUIClassId();
		} else {
			ret = super.getUIClassID();
		}
		return ret;
	}	
}
