/*
 * Extends a multi-choice menu action so it can carry a companion VueActionCombo. Frame, enable and
 * remove calls are always passed on to the combo. Adding a view passes the context on only when
 * the view name accepts "Combo" or when the always-add flag is set. Subclasses supply the combo
 * through setCombo, and it has to be set before views are added for the combo to appear.
 */
package com.melsanor.vueaction;

import com.melsanor.gui.CToolBar;
import com.melsanor.vueframe.VueFrame;

public abstract class VueActionMultiMenuWithCombo extends VueActionMultiMenu
{

	/**
	 * Piece name checked with shouldAddView to decide whether the combo goes into a context.
	 */
	private static final String comboName = "Combo";

	private VueActionCombo combo = null;
	/**
	 * When true, the combo is added to every context, whatever the view name.
	 */
	private boolean allwaysAddCombo = false;

	//-----------------------------------------------------------------------------------------------
	public VueActionMultiMenuWithCombo(String label, String tooltip, String[] keys)
	{
		// Passes null names on to the full constructor.
		this(label, tooltip, keys, null);
	}

	//-----------------------------------------------------------------------------------------------
	public VueActionMultiMenuWithCombo(String label, String tooltip, String[] actionKeys, String[] names)
	{
		super(label, tooltip, actionKeys, names);
		// Exclusion is switched off for every subclass, so items are independent.
		this.setExclusion(false);
	}

	//-----------------------------------------------------------------------------------------------
	protected void setCombo(VueActionCombo combo)
	{
		this.combo = combo;
	}


	//-----------------------------------------------------------------------------------------------
	protected void setAllwaysAddCombo(boolean allways)
	{
		this.allwaysAddCombo = allways;
	}

	//-----------------------------------------------------------------------------------------------
	public void setFrame(VueFrame frame)
	{
		super.setFrame(frame);
		
		if(null != this.combo)
		{
			// The combo shares this action's frame.
			this.combo.setFrame(frame);
		}
	}


	//-----------------------------------------------------------------------------------------------
	public void addViewToContext(Object context, String viewName)
	{
		super.addViewToContext(context, viewName);
		
		// The combo receives a null view name, so its own filtering does not depend on viewName.
		if((null != this.combo && this.shouldAddView(comboName, viewName)) || this.allwaysAddCombo)
		{
		  this.combo.addViewToContext(context, null);
		}
	}


	//-----------------------------------------------------------------------------------------------
	public void addViewToContext(Object context, String viewName, boolean avoidToolbar)
	{
		// With avoidToolbar set, this action's own components stay out of toolbars only. The combo
		// is still considered, using the same rule as the two-argument version.
		if(!(avoidToolbar && (context instanceof CToolBar)))
		{
		  super.addViewToContext(context, viewName);
		}
		
		if(null != this.combo && this.shouldAddView(comboName, viewName) || this.allwaysAddCombo)
		{
		  this.combo.addViewToContext(context, null);
		}
	}


	//-----------------------------------------------------------------------------------------------
	public void removeViewFromContext(Object context)
	{
		super.removeViewFromContext(context);
		
		if(null != this.combo)
		{
			// The combo is removed from whatever context this action leaves.
			this.combo.removeViewFromContext(context);
		}
	}


	//-----------------------------------------------------------------------------------------------
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		
		if(null != this.combo)
		{
			// The combo's enabled state always follows the menu's.
			this.combo.setEnabled(enabled);
		}
	}
}
