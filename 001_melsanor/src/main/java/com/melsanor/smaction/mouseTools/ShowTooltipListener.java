/*
 * Timer callback that displays the owning snap tooltip when the show delay runs out, through
 * SnapTooltip.showDelayed.
 */
package com.melsanor.smaction.mouseTools;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ShowTooltipListener implements ActionListener {
  private final SnapTooltip tooltip;

  ShowTooltipListener(SnapTooltip tooltip) {
      this.tooltip = tooltip;
  }

  public void actionPerformed(ActionEvent e) {
      SnapTooltip.showDelayed(tooltip);
  }
}
