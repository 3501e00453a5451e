package com.melsanor.smaction.dialogs;

import com.melsanor.util.Util;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * <code>MouseListener</code> of a {@link SMVueCollisionDetection} which
 * shows the details on a left double click.
 */
class CollisionClickListener extends MouseAdapter {
  /**
   * The host dialog of this listener.
   */
  private final SMVueCollisionDetection dialog;
  
  /**
   * Constructs the listener.
   * 
   * @param dialog
   * The host dialog of this listener.
   */
  CollisionClickListener(SMVueCollisionDetection dialog) {
    super();
    this.dialog = dialog;
  }
  
  /**
   * @see java.awt.event.MouseListener#mouseClicked
   */
  public void mouseClicked(MouseEvent event) {
    // Requires both the left button and exactly two clicks.
    if (Util.isLeftButtonPressed(event) && event.getClickCount() == 2)
      SMVueCollisionDetection.showDetails(dialog);
  }
}
