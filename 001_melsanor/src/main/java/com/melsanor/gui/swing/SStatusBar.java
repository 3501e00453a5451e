/*
 * Tool bar used as a status bar, laid out with a BoxLayout along its orientation and taking
 * borders and components through CStatusBar by cast.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CComponent;
import com.melsanor.gui.CStatusBar;
import com.melsanor.gui.border.CBorder;

import java.awt.Component;

import javax.swing.BoxLayout;
import javax.swing.JToolBar;
import javax.swing.border.Border;

public class SStatusBar
	extends JToolBar
	implements CStatusBar
{
    static final long serialVersionUID = 9043482983360896423L;
    
	public SStatusBar()
	{
		super();
		// The axis is chosen once, at construction, from the default orientation: horizontal gives
		// LINE_AXIS.
		int orientation = (getOrientation() == JToolBar.HORIZONTAL ? BoxLayout.LINE_AXIS : BoxLayout.PAGE_AXIS);
		setLayout(new BoxLayout(this, orientation));
	}
	
	public void setBorder(CBorder border)
	{
		// A border that is not a Swing Border is ignored instead of failing a cast.
		if (border instanceof Border)
		{
			super.setBorder((Border)border);
		}
	}
	
    public Component add(CComponent component)
    {
    	return super.add((Component)component);
    }
    
    public void remove(CComponent component)
    {
        super.remove((Component)component);
    }
}
