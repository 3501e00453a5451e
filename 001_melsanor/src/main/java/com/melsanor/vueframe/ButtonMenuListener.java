/*
 * Saves a toolbar button menu's selection: on each change the selected index is written to the
 * owning frame's profile, where buildToolBar reads it back on the next build.
 */
package com.melsanor.vueframe;

import com.melsanor.gui.CButtonMenu;
import com.melsanor.gui.event.CListSelectionListener;

import java.util.EventObject;

/**
 * This class is called when a selection is made from a ButtonMenu popup.
 */
class ButtonMenuListener implements CListSelectionListener
{
  private final String  buttonName;
  private final UiBuilder owner;

  ButtonMenuListener( UiBuilder owner, String buttonName )
  {
    this.owner = owner;
    this.buttonName = buttonName;
  }

  public void valueChanged( EventObject eo )
  {
    CButtonMenu target = (CButtonMenu) eo.getSource();
    // The frame is looked up at event time, so a frame set later through setFrame is the one used.
    UiBuilder.getFrame( owner ).getProfile().addInteger( "Options",
                                                    "BUTTONPOPUP_"+buttonName, target.getSelectedIndex() );
  }
}
