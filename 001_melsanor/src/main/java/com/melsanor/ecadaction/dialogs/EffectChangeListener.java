/*
 * Reads the owning page's dim slider and applies its value as the alpha of the FadeIcon in the
 * page's icon label, then sets that icon back on the label; the cast requires the label to hold a
 * FadeIcon.
 */
package com.melsanor.ecadaction.dialogs;

import com.melsanor.gui.CChangeListener;

import java.util.EventObject;

class EffectChangeListener implements CChangeListener {
  /**
   * Process the change event.
   * @param event The change event.
   */
  public void stateChanged(EventObject event) {
    FadeIcon fadeIcon = (FadeIcon) DisplaySettingsPage.getIconLabel(owner).getCIcon();
    fadeIcon.setAlpha(DisplaySettingsPage.getDimSlider(owner).getRealValue());
    DisplaySettingsPage.getIconLabel(owner).setIcon(fadeIcon);
  }
  
  private final DisplaySettingsPage owner;
  
  EffectChangeListener(DisplaySettingsPage owner)
  {
    this.owner = owner;
  }
}
