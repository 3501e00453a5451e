/*
 * Timer callback that hides the owning snap tooltip when the hide delay runs out; hide() also
 * stops both of the tooltip's timers.
 */
package com.melsanor.smaction.mouseTools;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class HideTooltipListener implements ActionListener {
  private final SnapTooltip tooltip;

  HideTooltipListener(SnapTooltip tooltip) {
      this.tooltip = tooltip;
  }

  public void actionPerformed(ActionEvent e) {
      tooltip.hide();
  }
}
