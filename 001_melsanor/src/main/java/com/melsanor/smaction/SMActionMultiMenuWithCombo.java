package com.melsanor.smaction;

import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vueframe.VueFrame;

/**
 * The <code>SMActionMultiMenuWithCombo</code> class is a multi-menu action
 * with a <code>SMActionCombo</code> in-built
 */
public abstract class SMActionMultiMenuWithCombo extends VueActionMultiMenu {

  /**
   * Bundle key checked by shouldAddView before a view is added to the combo.
   */
  private static final String comboName = "Combo"; //$NON-NLS-1$

  private SMActionCombo combo = null;

  private boolean forceComboView = false;
  
  public SMActionMultiMenuWithCombo(String name, String context, String[] actions) {
    this(name, context, actions, null);
  }

  public SMActionMultiMenuWithCombo(String name, String context, String[] actions, String[] texts) {
    super(name, context, actions, texts);

    // Choices are not exclusive, so several can be checked at once.
    setExclusion(false);
  }

  /**
   * Sets the combo action.
   */
  protected void setCombo(SMActionCombo combo) {
    this.combo = combo;
  }
  
  protected void setForceComboView(boolean forceView) {
	  this.forceComboView = forceView;
  }

  /**
   * Sets the frame.
   */
  public void setFrame(VueFrame frame) {
    super.setFrame(frame);

    // plug the frame into the combo
    if (combo != null) {
      combo.setFrame(frame);
    }
  }

  /**
   * Adds action to context.
   */
  public void addViewToContext(Object view, String bundle) {
    super.addViewToContext(view, bundle);
    
    // forceComboView adds the view to the combo even when shouldAddView says no; it still needs
    // setCombo to have been called first.
    if ((combo != null && shouldAddView(comboName, bundle)) || forceComboView) {
      combo.addViewToContext(view, null);
    }
  }

  /**
   * Removes action from context.
   */
  public void removeViewFromContext(Object view) {
    super.removeViewFromContext(view);

    // remove the view from the combo as well
    if (combo != null) {
      combo.removeViewFromContext(view);
    }
  }

  /**
   * Sets this action to be enabled or disabled.
   */
  public void setEnabled(boolean enabled) {
    // The combo is kept enabled or disabled together with this action.
    super.setEnabled(enabled);

    if (combo != null) {
      combo.setEnabled(enabled);
    }
  }
}
