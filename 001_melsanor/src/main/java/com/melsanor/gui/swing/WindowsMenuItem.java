package com.melsanor.gui.swing;

import com.melsanor.gui.CIcon;
import com.melsanor.gui.CKeyStroke;
import com.melsanor.gui.CMenuItem;
import com.melsanor.gui.border.CBorder;

import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.border.Border;

/** Represents an item in a top-level menu (JMenu) or an item in
 * a popup menu (JPopupMenu).
 */
public class WindowsMenuItem extends JMenuItem implements CMenuItem {

	/** The preferred height of a menu item. */
	static final int HEIGHT = 26;
  /**
   * The custom UI delegate id is used only under the Windows look and feel.
   */
  private static final String UI_CLASS_ID = "SWindowsMenuItemUI";
  
	/**
	 * Constructs a CMenuItem with no text.
	 */
  public WindowsMenuItem() { 
  	super(); 
  }

	/**
	 * Constructs a CMenu with the specified text.
	 * @param text the text of the menu
	 */
  public WindowsMenuItem(String text) { 
  	super(text); 
  }

	/**
	 * Sets the border of this menu.
	 * @param border an object which inherits from the CBorder interface
	 */
  public void setBorder(CBorder border) { 
  	super.setBorder((Border)border); 
  }

	/**
	 * Sets the icon for this menu.
	 * @param icon an object which inherits from the CIcon interface
	 */
  public void setIcon(CIcon icon) { 
  	if( icon instanceof Icon ) {
  		super.setIcon( (Icon) icon );
  	} else {
  		// Icons that are not Swing icons are wrapped so Swing can paint them.
  		super.setIcon( new IconAdapter(icon) );
  	}
  }
	/**
	 * Returns the CIcon used by the menu item.
	 * @return CIcon an object which inherits from the CIcon interface 
	 * or null if no CIcon has been set.
	 */
  public CIcon getCIcon() {
		CIcon icon = null;
		Icon i = super.getIcon();
		if( i==null ) {
			// Return null (already set above)
		} else if( i instanceof CIcon ) {
			icon = (CIcon) i;
		} else {
			// Plain Swing icons are wrapped so callers always get a CIcon.
			icon = new IconAdapter(i);
		}
		return( icon );
  }
  
	/**
	 * Specifies the accelerator which will be used for the menu.
	 * @param keyStroke an object which inherits from the CKeyStroke interface
	 */
  public void setAccelerator(CKeyStroke keyStroke){
  	// Key strokes of other types are ignored and the accelerator is left unchanged.
  	if (keyStroke instanceof KeyStrokeAdapter){
	  super.setAccelerator(((KeyStrokeAdapter)keyStroke).getKeyStroke());
  	}
  }

	/**
	 * Used to specify the alignment of the menu item's text label.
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
		// HEIGHT is shared with WindowsCheckBoxMenuItem so all items line up.
		d.setSize(d.width, HEIGHT);
		return d;
	}

	static String defaultUIClassId(){ return UI_CLASS_ID; }	
	
	/**
	 * @see javax.swing.JComponent#getUIClassID()
	 * @return a string identifying this object's UI delegate.
	 */
	public String getUIClassID(){
		String ret = null;
		if (SwingObjectCreator.isWindowsLookAndFeel()){
			ret = defaultUIClassId();
		} else {
			ret = super.getUIClassID();
		}
		return ret;
	}	
}
