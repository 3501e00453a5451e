/*
 * Adds an optional companion combo action to the multi-menu action, which follows this action's
 * frame, view registration and enabled state. Subclasses attach the combo with setComboAction and
 * can make it join every view with setComboForced. Each override calls the superclass first and
 * then forwards to the combo. Exclusion is turned off in the constructor.
 */
package com.melsanor.mrkaction;

import com.melsanor.vueframe.VueFrame;

public abstract class MrkActionMultiMenuWithCombo extends MrkActionMultiMenu
{
  private MrkActionCombo comboAction = null;
  private boolean comboForced = false;
  private static final String comboKey = "Combo";

  public MrkActionMultiMenuWithCombo(String paramString1, String paramString2, String[] paramArrayOfString)
  {
    this(paramString1, paramString2, paramArrayOfString, null);
  }

  public MrkActionMultiMenuWithCombo(String paramString1, String paramString2, String[] paramArrayOfString1, String[] paramArrayOfString2)
  {
    super(paramString1, paramString2, paramArrayOfString1, paramArrayOfString2);
    setExclusion(false);
  }

  protected void setComboAction(MrkActionCombo paramMrkActionCombo)
  {
    this.comboAction = paramMrkActionCombo;
  }

  protected void setComboForced(boolean paramBoolean)
  {
    this.comboForced = paramBoolean;
  }

  public void setFrame(VueFrame paramVueFrame)
  {
    super.setFrame(paramVueFrame);
    if (this.comboAction != null)
      this.comboAction.setFrame(paramVueFrame);
  }

  public void addViewToContext(Object paramObject, String paramString)
  {
    super.addViewToContext(paramObject, paramString);
    // The combo joins a view when shouldAddView accepts "Combo" for the given string, or whenever
    // the forced flag is set. It always gets null as its second argument.
    if (((this.comboAction != null) && (shouldAddView("Combo", paramString))) || (this.comboForced))
      this.comboAction.addViewToContext(paramObject, null);
  }

  public void removeViewFromContext(Object paramObject)
  {
    super.removeViewFromContext(paramObject);
    if (this.comboAction != null)
      this.comboAction.removeViewFromContext(paramObject);
  }

  public void setEnabled(boolean paramBoolean)
  {
    super.setEnabled(paramBoolean);
    if (this.comboAction != null)
      this.comboAction.setEnabled(paramBoolean);
  }
}
