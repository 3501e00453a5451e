/*
 * Wraps a CChangeListener so Swing can notify it; the ChangeEvent is passed on as is, being an
 * EventObject.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CChangeListener;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Passes Swing change events on to a <code>CChangeListener</code>.
 */
class ChangeListenerAdapter implements ChangeListener
{
    private final CChangeListener listener;

    ChangeListenerAdapter(CChangeListener listener)
    {
        this.listener = listener;
    }

    /**
     * Exposes the wrapped listener, so the adapter around a given CChangeListener can be
     * identified.
     */
    CChangeListener getListener()
    {
        return listener;
    }

    public void stateChanged(ChangeEvent e)
    {
        listener.stateChanged(e);
    }
}
