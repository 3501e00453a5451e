package com.melsanor.gui.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.HeadlessException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Subclass of JOptionPane which enables padding of short button text. 
 */
class OptionPaneImpl extends JOptionPane {
  /**
   * Measured in characters: button text shorter than 16 is padded with spaces to 16.
   */
  private static final int MIN_BUTTON_WIDTH = 16;
  private static final int BUTTON_HEIGHT = 75;
  
	OptionPaneImpl(Object message, int messageType, int optionType, Icon icon,
	       Object[] options, Object initialValue){
	  super(message, messageType, optionType, icon,
	       options, initialValue);
	}

	/**
	 * @see javax.swing.JOptionPane#createDialog(Component, String)
	 * @param parent the parent of this option pane
	 * @param title the dialog's title
	 */
	public JDialog createDialog(Component parent, String title) throws HeadlessException{
		JDialog ret = super.createDialog(parent, title);
		// Padding runs after the dialog is built so the buttons exist, and pack resizes them to
		// the new text.
		padButtons();
		ret.pack();
		return ret;
	}
	
	/**
	 * Recursively finds any button components in this OptionPaneImpl and pads their text
	 * to have space left and right to make text look centered within them.
	 */
	 private void padButtons(){
	 	JButton[] buttons = getButtons();
	 	if (buttons != null){
	 		for (int i = 0; i < buttons.length; i++) {
				JButton button = buttons[i];
				String text = button.getText();
				int textLength = text.length();
				if (textLength < MIN_BUTTON_WIDTH){				
					// E.g. "OK" has length 2, so 7 spaces go left and 7 right; an odd gap puts the
					// extra space on the left.
					int leftSpace = (MIN_BUTTON_WIDTH - textLength + 1) / 2; // round up if not dividing evenly
					button.setText(spaces(leftSpace) + text + spaces(MIN_BUTTON_WIDTH - textLength - leftSpace)); 
				}
			}	 		
	 	}
	 }
	 
	/**
	 * Builds array of buttons present in this option pane. 
	 */
	 private JButton[] getButtons(){
	 	List buttons = new ArrayList();
	 	collectButtons(this, buttons);
	 	// Buttons from every nesting level, in tree order.
	 	return (JButton[])buttons.toArray(new JButton[buttons.size()]);	 	
	 }
	 
	/**
	 * Collects buttons in given container.  This method is called recursively for containers
	 * appearing inside container.
	 */
	private void collectButtons(Container container, List buttons){
		Component[] components = container.getComponents();
		for (int i = 0; components != null && i < components.length; i++) {
			Component comp = components[i];
			if (comp instanceof JButton){
				buttons.add(comp);				
			} else if (comp instanceof Container){
				collectButtons((Container)comp, buttons);
			}
		}		
	}
	
	/**
	 * Returns a string of n spaces.
	 */
	 private String spaces(int n){
	 	StringBuffer buf = new StringBuffer(n);
	 	for (int i = 0; i < n; i++) {
			buf.append(" ");			
		}
	 	return buf.toString();
	 }
	 
}
