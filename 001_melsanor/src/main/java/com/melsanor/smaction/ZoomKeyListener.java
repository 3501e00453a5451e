/*
 * Key listener that sends keypad minus to the owner as zoom choice 1 and keypad plus as choice 0.
 * Every other key is sent as -1.
 */
package com.melsanor.smaction;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class ZoomKeyListener extends KeyAdapter {
  private final SMActionZoomMod owner;

  ZoomKeyListener(SMActionZoomMod owner) {
    this.owner = owner;
  }
  
  public void keyPressed(KeyEvent e) {
    int key = e.getKeyCode();
    owner.choiceAction(key == KeyEvent.VK_SUBTRACT ? 1 
                                                  : key == KeyEvent.VK_ADD 
                                                              ? 0 
                                                              : -1);
  }
}
