/*
 * Component listener that makes the owning model-tree action update its tree each time the watched
 * component is shown or hidden.
 */
package com.melsanor.smaction;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class ToolBarResizeListener extends ComponentAdapter {

  private final SMActionBaseModelTree owner;

  ToolBarResizeListener(SMActionBaseModelTree owner) {
    this.owner = owner;
  }
  
  public void componentHidden(ComponentEvent e) {
    owner.updateTree();
  }
  public void componentShown(ComponentEvent e) {
    owner.updateTree();
  }
}
