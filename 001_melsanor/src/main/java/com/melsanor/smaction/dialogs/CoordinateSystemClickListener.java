package com.melsanor.smaction.dialogs;

import com.melsanor.util.Util;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * <code>MouseListener</code> of a {@link SMVueCoordinateSystemDialog} which
 * activates the selected system on a left double click.
 */
class CoordinateSystemClickListener extends MouseAdapter {
  /**
   * The host dialog of this listener.
   */
  private final SMVueCoordinateSystemDialog dialog;
  
  /**
   * Constructs the listener.
   * 
   * @param dialog
   * The host dialog.
   */
  CoordinateSystemClickListener(SMVueCoordinateSystemDialog dialog) {
    super();
    this.dialog = dialog;
  }
  
  /**
   * @see java.awt.event.MouseListener#mouseClicked
   */
  public void mouseClicked(MouseEvent event) {
    if (Util.isLeftButtonPressed(event) && event.getClickCount() == 2) {
      CoordinateSystemEntry entry = (CoordinateSystemEntry)SMVueCoordinateSystemDialog.systemListOf(dialog).getSelectedValue();
      // A double click with nothing selected does nothing.
      if (entry != null) {
        // The active system changes first; the list, enabled states and button 5 are refreshed
        // against it afterwards.
        SMVueCoordinateSystemDialog.coordinateSystemsOf(dialog).setActiveSystem(entry.system.getID());
        SMVueCoordinateSystemDialog.refreshListOf(dialog, entry.system);
        SMVueCoordinateSystemDialog.updateEnabledStatesOf(dialog);
        // Button 5 stays disabled while the dialog is read-only.
        SMVueCoordinateSystemDialog.buttonOf(dialog, 5).setEnabled(!SMVueCoordinateSystemDialog.isReadOnly(dialog));
      }
    }
  }
}
