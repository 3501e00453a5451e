package com.melsanor.smaction.dialogs;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * <code>MouseListener</code> of a {@link SMVueBillOfMaterialDialog} which
 * zooms to the selection on a double click.
 */
class BillOfMaterialClickListener extends MouseAdapter {
  /**
   * The host dialog of this listener.
   */
  private final SMVueBillOfMaterialDialog dialog;
  
  /**
   * Constructs the listener.
   * 
   * @param dialog
   * The host dialog of this listener.
   */
  BillOfMaterialClickListener(SMVueBillOfMaterialDialog dialog) {
    super();
    this.dialog = dialog;
  }

  /**
   * @see java.awt.event.MouseListener#mouseClicked
   */
  public void mouseClicked(MouseEvent event) {
    // Only a double click zooms; single clicks are ignored.
    if (event.getClickCount() == 2) {
      SMVueBillOfMaterialDialog.accessZoomToSelection(dialog);
    }
  }
}
