/*
 * Bridges Swing document notifications to an AWT TextListener: each insert, removal and attribute
 * change becomes one TEXT_VALUE_CHANGED TextEvent.
 */
package com.melsanor.gui.swing.event;

import java.awt.event.TextEvent;
import java.awt.event.TextListener;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Tells an AWT <code>TextListener</code> of every change to a Swing document.
 */
public class TextListenerAdapter implements DocumentListener
{
    private final TextListener listener;

    public TextListenerAdapter(TextListener listener)
    {
        this.listener = listener;
    }

    public void insertUpdate(DocumentEvent e)
    {
        textChanged(e);
    }

    public void removeUpdate(DocumentEvent e)
    {
        textChanged(e);
    }

    public void changedUpdate(DocumentEvent e)
    {
        // Attribute-only changes are reported too, so the listener may hear of a change that left
        // the text as it was.
        textChanged(e);
    }

    private void textChanged(DocumentEvent e)
    {
        // The event's source is the changed Document, not the text component that shows it.
        listener.textValueChanged(new TextEvent(e.getDocument(), TextEvent.TEXT_VALUE_CHANGED));
    }
}
