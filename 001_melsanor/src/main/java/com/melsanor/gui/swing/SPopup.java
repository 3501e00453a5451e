package com.melsanor.gui.swing;

import com.melsanor.gui.CPopup;

import java.awt.Component;

import javax.swing.Popup;
import javax.swing.PopupFactory;

/**
 * The Swing side of <code>CPopup</code>: the contents shown at x, y on the screen, above the
 * owner.
 */
class SPopup implements CPopup
{
    private final Popup popup;

    SPopup(Component owner, Component contents, int x, int y)
    {
        // x and y are screen coordinates; the popup is made once, and show and hide act on the
        // same object.
        popup = PopupFactory.getSharedInstance().getPopup(owner, contents, x, y);
    }

    public void show()
    {
        popup.show();
    }

    public void hide()
    {
        popup.hide();
    }
}
