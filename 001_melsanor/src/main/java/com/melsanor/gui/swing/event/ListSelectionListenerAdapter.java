/*
 * Wraps a CListSelectionListener so it can be registered where Swing expects a
 * ListSelectionListener; each valueChanged call is handed on with the same event object.
 */
package com.melsanor.gui.swing.event;

import com.melsanor.gui.event.CListSelectionListener;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Passes Swing list selection events on to a <code>CListSelectionListener</code>.
 */
public class ListSelectionListenerAdapter implements ListSelectionListener
{
    private final CListSelectionListener listener;

    public ListSelectionListenerAdapter(CListSelectionListener listener)
    {
        this.listener = listener;
    }

    public void valueChanged(ListSelectionEvent e)
    {
        // The listener is not checked for null in the constructor, so a null one fails here on the
        // first selection event.
        listener.valueChanged(e);
    }
}
