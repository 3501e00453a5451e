package com.melsanor.gui.swing;

import com.melsanor.gui.CKeyStroke;

import javax.swing.KeyStroke;

/**
 * Holds the Swing key stroke that a menu item takes as its accelerator.
 */
class KeyStrokeAdapter implements CKeyStroke
{
    private KeyStroke keyStroke = null;

    /**
     * This instance holds no key stroke; it only makes real ones through getCKeyStroke.
     */
    KeyStrokeAdapter()
    {
    }

    private KeyStrokeAdapter(KeyStroke keyStroke)
    {
        this.keyStroke = keyStroke;
    }

    public CKeyStroke getCKeyStroke(int keyCode, int modifiers)
    {
        // Returns a new adapter and leaves this one unchanged.
        return new KeyStrokeAdapter(KeyStroke.getKeyStroke(keyCode, modifiers));
    }

    KeyStroke getKeyStroke()
    {
        return keyStroke;
    }
}
